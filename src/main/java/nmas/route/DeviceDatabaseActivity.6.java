package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nmas.route.db.LocationDao;
import nmas.route.db.MyDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDatabaseActivity extends Activity {
    // defines the request queue for the REST requests
    private RequestQueue requestQueue;
    /**
     * Signal fetches go through requestQueue and limit updates through mRequestQueue, so both must
     * be initialised before either method is called.
     */
    private RequestQueue mRequestQueue;

    // defines the SerialExecutor that runs the database work in the background
    private SerialExecutor serialExecutor;

    // defines the REST url for the server
    private String restURL;

    // defines the info from the active location
    private int ownerID;
    private String locationName;
    private int locationId;

    // defines the limits the user has set
    private Float vrmsWarningLimit = null;
    private Float vrmsAlarmLimit = null;
    private Float gpeakWarningLimit = null;
    private Float gpeakAlarmLimit = null;
    private Float envelopeWarningLimit = null;
    private Float envelopeAlarmLimit = null;

    // defines the database access objects for the Android Room database
    MyDatabase db;
    LocationDao locationDao;

    // defines the sample rate
    private float sampleRate;

    // defines the dialog box that pops up when receiving data
    AlertDialog loadDataDialog;

    // defines the main time signal and FFT spectrum graphs
    LineChart timeSignalGraph;
    LineChart fftGraph;

    // This methods gets time signal data from the server
    private void getTimeSignalData(String sensorName, final Date date){
        // clear the old graphs to get ready
        System.out.println("JESSE DATE = " + date);
        // The graphs are cleared before the request is sent, so they stay empty if the request
        // fails.
        timeSignalGraph.clear();
        fftGraph.clear();

        // build a list of data points for the time signal graph to hold the newly received data
        final List<Entry> timeSignalDataPoints = new ArrayList<>();

        // build the URL to get the data
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("signal")
                .appendQueryParameter("name", sensorName.toLowerCase())
                .appendQueryParameter("stamp", String.valueOf(date.getTime()));
        String url = builder.build().toString();
        System.out.println("JESSE TIME SIGNAL URL: " + restURL + url);

        // assemble the REST request to get the data
        StringRequest locationRequest = new StringRequest(Request.Method.GET, restURL + url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers this callback on the main thread, which is why the
                        // graphs and dialog can be touched directly here.
                        try{
                            // get the JSON object containing the response and pull the data from it
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("_values");
                            // This local rate shadows the sampleRate field. The field is not
                            // updated here.
                            int sampleRate = jsonObject.getInt("_rate");
                            // _rpm is read as a double and narrowed to float. The same value goes
                            // to both the database row and the graph.
                            float rmpBSON = (float) jsonObject.getDouble("_rpm");

                            // define the variables for the position and limits of the time signal
                            // graph data
                            double minPos = 0.0;
                            // Both bounds start at 0.0 rather than at the first sample, so the
                            // scaled range always includes zero. For example, samples 2..5 give a
                            // range of 0..5.
                            double maxPos = 0.0;
                            float timeStamp = 0;
                            float[] timeArray = new float[jsonArray.length()];
                            double[] valuesArray = new double[jsonArray.length()];

                            // pull the time signal data out of the JSON array and get the max
                            // and min values so the graph can be scaled to display the data
                            // well
                            for (int i = 0; i < jsonArray.length(); i++){
                                // determines the max and min time signal values
                                if (minPos > jsonArray.getDouble(i))
                                    minPos = jsonArray.getDouble(i);
                                if (maxPos < jsonArray.getDouble(i))
                                    maxPos = jsonArray.getDouble(i);

                                // add the data to the time signal graph data point list
                                timeSignalDataPoints.add(new Entry(timeStamp, (float) jsonArray.getDouble(i)));
                                // Despite its name, timeArray holds the sample values as floats,
                                // not times. These floats are the ones packed to bytes for
                                // storage.
                                timeArray[i] = (float) jsonArray.getDouble(i);
                                valuesArray[i] = jsonArray.getDouble(i);
                                // The cast applies to i before the division, so this is float
                                // division. At a rate of 1000, i = 500 gives 0.5 s.
                                timeStamp = (float) i / sampleRate;
                                System.out.println("JESSEEEEE");
                            }

                            // use the serial executor to store the data in the device database
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // only store the timeStamp if the timeStamp doesn't already exist in the database
                                    List<Long> allTimeStamps = db.timeSignalDao().GetAllTimeStamps(locationId);
                                    // Duplicates are detected by epoch milliseconds, so fetching
                                    // the same stamp again stores nothing and leaves the existing
                                    // row alone.
                                    if (!allTimeStamps.contains(date.getTime())){
                                        db.timeSignalDao().insertTimeSignalData(db.locationDao().findIdByName(locationName, ownerID),  date.getTime(), sampleRate, floatToByte(timeArray), null, true, null, null, rmpBSON);

                                        // delete the old time signal data if there is more
                                        // than one time signal in the database for this device
                                        if (db.timeSignalDao().count(locationId) > 1)
                                            db.timeSignalDao().deleteAllOldData(locationId);
                                    }

                                    return;
                                }
                            });

                            // get the first and last time values to scale the graph
                            double minTime = timeSignalDataPoints.get(0).getX();
                            // An empty _values array makes this throw IndexOutOfBoundsException.
                            // That is not a JSONException, so it escapes the handler below and the
                            // dialog stays open.
                            double maxTime = timeSignalDataPoints.get((timeSignalDataPoints.size() - 1)).getX();

                            // plot the time signal data
                            fillTimeSignalGraph(timeSignalDataPoints, minTime, maxTime, minPos, maxPos, date.getTime(), valuesArray, rmpBSON);

                            // close out the load data dialog now that the data has been received
                            loadDataDialog.dismiss();

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // close out the load data dialog now that the data has failed to be
                            // received
                            loadDataDialog.dismiss();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                System.out.println("JESSE LOCATION FAIL" + error);

                // close out the load data dialog now that the data has failed to be received
                loadDataDialog.dismiss();
            }
        }){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The access key is read each time headers are built, so a key changed after login
                // is picked up by later attempts.
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        locationRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Every attempt uses a fixed 10000 ms timeout.
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("JESSE RETRY ERROR TEST");
            }
        });

        // fire off the request
        requestQueue.add(locationRequest);
    }

    /**
     * typeName picks the server-side name suffix: 1 vrms, 2 signal gpeak, 3 gpeak, 4 envelope. Any
     * other value sends componentName unchanged. On success, only 1, 2 and 4 update local limits.
     * Type 2 writes the gpeak fields, and type 3 stores nothing on the device.
     */
    private void setLimits(String url, String componentName, float alarmLimitTotal, float warningLimitTotal, int typeName) {
        String finalTypeName;
        if (typeName == 1){
            finalTypeName = componentName + " vrms";
        } else if (typeName == 2){
            finalTypeName = componentName +  " signal gpeak";
        } else if (typeName == 3){
            finalTypeName = componentName + " gpeak";
        } else if (typeName == 4){
            finalTypeName = componentName + " envelope";
        } else {
            finalTypeName = componentName;
        }

        JSONObject warningLimitObject = new JSONObject();
        try {
            // The warning entry uses level 1 and the alarm entry uses level 3. The two must stay
            // in this order within the array.
            warningLimitObject.put("_level", 1);
            // The low limit is sent as the string "-Infinity" because JSONObject.put rejects
            // non-finite doubles with a JSONException.
            warningLimitObject.put("_limit_low", "-Infinity");
            warningLimitObject.put("_limit_high", warningLimitTotal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject alarmLimitObject = new JSONObject();
        try {
            alarmLimitObject.put("_level", 3);
            alarmLimitObject.put("_limit_low", "-Infinity");
            alarmLimitObject.put("_limit_high", alarmLimitTotal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray limitsArray = new JSONArray();
        limitsArray.put(warningLimitObject);
        limitsArray.put(alarmLimitObject);
        JSONObject JSONObjectResponseString = new JSONObject();
        try {
            JSONObjectResponseString.put("_name", finalTypeName);
            JSONObjectResponseString.put("_limit", limitsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("JESSE LIMIT OBJECT = " + JSONObjectResponseString);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/setlimits/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("JESSE RESPONSE = " + response);

                        // Local limits change only after the server has accepted the POST, so a
                        // failed request leaves the cached values and the database untouched.
                        if (typeName == 1){
                            vrmsWarningLimit = warningLimitTotal;
                            vrmsAlarmLimit = alarmLimitTotal;
                            // use the serial executor to update the database on the device
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // delete then insert the new warning trend data
                                    db.trendDao().deleteLimit(locationId, db.VRMS_WARNING);
                                    // The runnable reads the fields when it runs, not when it is
                                    // queued. If a later response has already overwritten them,
                                    // the newer value is what gets stored.
                                    db.trendDao().insertTrendData(locationId, db.VRMS_WARNING, vrmsWarningLimit, null);
                                    // delete then insert the new alarm trend data
                                    db.trendDao().deleteLimit(locationId, db.VRMS_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.VRMS_ALARM, vrmsAlarmLimit, null);

                                    return;
                                }
                            });
                        } else if (typeName == 2) {
                            gpeakWarningLimit = warningLimitTotal;
                            gpeakAlarmLimit = alarmLimitTotal;

                            // use the serial executor to update the database on the device
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // delete then insert the new warning trend data
                                    db.trendDao().deleteLimit(locationId, db.GPEAK_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.GPEAK_WARNING, gpeakWarningLimit, null);
                                    // delete then insert the new alarm trend data
                                    db.trendDao().deleteLimit(locationId, db.GPEAK_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.GPEAK_ALARM, gpeakAlarmLimit, null);

                                    return;
                                }
                            });
                        } else if (typeName == 4) {
                            envelopeWarningLimit = warningLimitTotal;
                            envelopeAlarmLimit = alarmLimitTotal;

                            // use the serial executor to update the database on the device
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // delete then insert the new warning trend data
                                    db.trendDao().deleteLimit(locationId, db.ENVELOPE_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.ENVELOPE_WARNING, envelopeWarningLimit, null);
                                    // delete then insert the new alarm trend data
                                    db.trendDao().deleteLimit(locationId, db.ENVELOPE_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.ENVELOPE_ALARM, envelopeAlarmLimit, null);

                                    return;
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("RESPONSE ERROR TESTI = " + error);
                // The error listener runs on the main thread, so showing a Toast here is allowed.
                Toast.makeText(getApplicationContext(), "Limit update to database failed.", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
                return JSONObjectResponseString.toString().getBytes();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                System.out.println("JESSE LIMIT RESPONSE CODE = " + response.statusCode);

                // The status code is only logged here; parsing is left to StringRequest unchanged.
                return super.parseNetworkResponse(response);
            }

            /**
             * Passing the User's access key that gives permission for the API calls
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Limit updates get a longer fixed timeout of 30000 ms per attempt than the signal
                // fetch.
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("JESSE RETRY ERROR TEST");
            }
        });

        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }
}
