/*
 * Builds the Volley requests the app sends to a REST API, each carrying a bearer token from
 * LoginActivity.accessKey. postTimeSignal uploads one time-signal message and then updates its
 * database row on a background thread: the row is marked sent on success, deleted on a 500 reply,
 * or given one more send attempt otherwise, up to three. getSensors refreshes
 * DeviceListActivity.databaseSensors and then triggers sending of stored requests. postSensor
 * registers a sensor and on success queues getSensors, so the new sensor is in the list before
 * stored data goes out. Every request gets a 30-second timeout and a single attempt.
 */
package nmas.route;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nmas.route.db.MyDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestRequests {
    /**
     * Endpoint names such as sensorData and sensor are appended directly to this base, so it must
     * end with a slash.
     */
    public static String url = "https://api.sensorcloud.example/v1/";
    public static StringRequest postTimeSignal(final JSONObject jsonObject, final Context context, final int databaseId, final int locationId) {
        // The database handle is taken once, when the request is built, and captured by both
        // listeners below.
        final MyDatabase db = DatabaseApplication.getContext().getMyDatabase();
        final StringRequest sr = new StringRequest(Request.Method.POST, url + "sensorData", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                RequestStorage.updateResult(true, context);
                // Database work is moved off the thread Volley delivers callbacks on. Each
                // response gets its own executor, shut down once its one task is queued.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                SerialExecutor mSerialExecutor = new SerialExecutor(executor);
                mSerialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Marking the row sent and pruning old data for the location run in
                            // that order on one worker. The pruning sits in finally, so it runs
                            // even if marking fails.
                            db.timeSignalDao().setIsSentTrue(databaseId);
                            System.out.println(databaseId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                db.timeSignalDao().deleteAllOldData(locationId);
                            } catch (Exception e) {
                                System.out.println(e);
                            }
                        }
                    }
                });
                // shutdown still lets the already submitted task finish but accepts no new ones,
                // so the worker thread ends once the database work is done.
                executor.shutdown();

                System.out.println("ROBIN DATA SENT");
            }
        },
        new Response.ErrorListener() { @Override
        public void onErrorResponse(VolleyError error) {
            // Timeouts and connection errors come without a network response
            int responseCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            System.out.println("ROBIN RESPONSE ERRORR TESTI = " + error + " " + responseCode);
            // A 500 reply drops the record at once without counting attempts. Every other failure,
            // including a timeout reported as code 0, goes through the attempt counter below.
            if(responseCode == 500) {
                System.out.println("ROBIN RESPONSE ERROR TESTI = " + responseCode);
                RequestStorage.updateResult(false, context);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            System.out.println(databaseId);
                            db.timeSignalDao().deleteById(databaseId);

                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                });
                executor.shutdown();
            } else {
                RequestStorage.updateResult(false, context);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                SerialExecutor mSerialExecutor = new SerialExecutor(executor);
                mSerialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        int sendAttempts;
                        try {
                            sendAttempts = db.timeSignalDao().getSendAttempts(databaseId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Counter could not be read, start it over
                            try {
                                db.timeSignalDao().setSendAttempts(0, databaseId);
                                System.out.println("ROBIN SIGNAL " + databaseId + " SEND ATTEMPTS 0");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            // Returning here means a row whose counter could not be read is not
                            // deleted on this failure, whatever its count was.
                            return;
                        }
                        try {
                            // Three failed sends in total remove the row. A stored count of 2
                            // becomes 3 and the row is deleted, while 0 or 1 is raised to 1 or 2
                            // and the row is kept.
                            if (sendAttempts + 1 >= 3) {
                                db.timeSignalDao().deleteById(databaseId);
                                System.out.println("ROBIN SIGNAL " + databaseId + " DELETED!");
                            } else {
                            int attempts = sendAttempts + 1;
                                db.timeSignalDao().setSendAttempts(attempts, databaseId);
                                System.out.println("ROBIN SIGNAL " + databaseId + " SEND ATTEMPTS " + (attempts));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                executor.shutdown();
            }
        }}) {
            // The body is the message JSON as text, sent with the application/json content type
            // declared below.
            @Override
            public byte[] getBody() throws AuthFailureError {
                return jsonObject.toString().getBytes();
            }

            // Headers are built on each call, so the access key current when Volley performs the
            // request is used, not the one present when the request was created.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return params;
            }

            @Override
            public String getBodyContentType() { return "application/json"; }
        };
        // Volley consults retry before repeating a failed attempt such as a timeout. Rethrowing
        // ends the request there, so each request gets one attempt with a 30000 ms timeout before
        // its error listener runs.
        sr.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() { return 30000; }

            @Override
            public int getCurrentRetryCount() { return 1; }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("ROBIN RETRY ERROR TEST");
                throw error;
            }
        });
        return sr;
    }

    /**
     * Downloads the sensor list; the reply must be a JSON array of objects, each holding a mac
     * string.
     */
    public static StringRequest getSensors(final Context context) {
        StringRequest getSensors = new StringRequest(Request.Method.GET, url + "sensor",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray sensorJSON = new JSONArray(response);
                            for (int i = 0; i < sensorJSON.length(); i++) {
                                String MAC = sensorJSON.getJSONObject(i).getString("mac");
                                // This listener only adds MACs and skips duplicates, so repeated
                                // calls merge into the same list.
                                if (!DeviceListActivity.databaseSensors.contains(MAC)) {
                                    DeviceListActivity.databaseSensors.add(MAC);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Stored requests are sent from finally, after the list is updated, so
                            // they go out even when the reply could not be parsed. A failed
                            // request only logs and sends nothing.
                            try {
                                new NetworkChangeReceiver().sendStoredRequests(context);
                            } catch (Exception e) {
                                System.out.println(e);
                            }
                        }
                        System.out.println("ROBIN DATABASE SENSORS = " + DeviceListActivity.databaseSensors);
                    }
                },
                new Response.ErrorListener() { @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println("GET SENSORS FAILED " + error);
                }}) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return params;
            }
        };
        getSensors.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() { return 30000; }

            @Override
            public int getCurrentRetryCount() { return 1; }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("ROBIN RETRY ERROR TEST");
                throw error;
            }
        });
        return getSensors;
    }

    /**
     * Registers a sensor with the given mac, name and details. On success, getSensors is queued on
     * DeviceListActivity.requestQueue, which refreshes the sensor list and then sends stored
     * requests.
     */
    public static StringRequest postSensor(String mac, String name, String details, final Context context) {
        //Push new sensor to API
        JSONObject sensorBody = new JSONObject();
        try {
            sensorBody.put("mac", mac);
            sensorBody.put("name", name);
            sensorBody.put("details", details);
        } catch (JSONException e) {
            // A JSON failure here is only logged, and the request is still built with whatever
            // fields were already put.
            e.printStackTrace();
        }
        StringRequest postSensor = new StringRequest(Request.Method.POST, url + "sensor",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("ROBIN ADD SENSOR WORKED");
                        DeviceListActivity.requestQueue.add(getSensors(context));
                    }
                },
                new Response.ErrorListener() { @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println("ROBIN ADD SENSOR FAILED " + error);
                }}) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                return sensorBody.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return params;
            }

            @Override
            public String getBodyContentType() { return "application/json"; }
        };
        postSensor.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() { return 30000; }

            @Override
            public int getCurrentRetryCount() { return 1; }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("ROBIN RETRY ERROR TEST");
                throw error;
            }
        });
        return postSensor;
    }
}
