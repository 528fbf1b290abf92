package nmas.route;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import java.util.HashMap;
import java.util.Map;
import nmas.route.db.MyDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDatabaseActivity extends Activity {

    MyDatabase db;

    // Fetches the warning (level 1) and alarm (level 3) limits for vrms, gpeak and envelope,
    // caching them in the database; on a request error the cached limits are loaded instead.
    private void getLimits(String uri, String locationName, boolean prefsSet) {
        Uri.Builder builder = new Uri.Builder();
        // appendQueryParameter encodes the space in the name, e.g. "Pump A" becomes "pump a vrms"
        // before encoding. The lower-cased name plus the " vrms" suffix must match the server's
        // naming.
        builder.appendPath("getlimits").appendQueryParameter("name", locationName.toLowerCase() + " vrms");
        String query = builder.build().toString();
        // The relative query is appended directly to uri, so uri must supply the scheme, host and
        // any base path.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                uri + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty array changes nothing, so the fields keep their previous
                            // values, which may be null.
                            JSONArray jsonObject = new JSONArray(response);

                            for (int i = 0; i < jsonObject.length(); i++) {
                                JSONObject doors = jsonObject.getJSONObject(i);
                                // Only levels 1 (warning) and 3 (alarm) are used; other levels are
                                // skipped. Only _limit_high is read for either level.
                                final int level = doors.getInt("_level");
                                if (level == 1) {
                                    String vrms_warning = doors.getString("_limit_high");
                                    vrmsWarningLimit = Float.valueOf(vrms_warning);
                                    // The task reads vrmsWarningLimit when it runs, not when it is
                                    // queued, so it stores whatever value the field holds at that
                                    // moment. Volley calls this listener on the main thread, so
                                    // the database work is handed to serialExecutor.
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Deleting before inserting leaves one VRMS_WARNING
                                            // row per locationId, even if the response holds
                                            // several level 1 entries.
                                            db.trendDao().deleteLimit(locationId, db.VRMS_WARNING);
                                            db.trendDao().insertTrendData(locationId, db.VRMS_WARNING, vrmsWarningLimit, null);
                                        }
                                    });
                                }
                                else if (level == 3) {
                                    String vrms_alarm = doors.getString("_limit_high");
                                    vrmsAlarmLimit = Float.valueOf(vrms_alarm);
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            db.trendDao().deleteLimit(locationId, db.VRMS_ALARM);
                                            db.trendDao().insertTrendData(locationId, db.VRMS_ALARM, vrmsAlarmLimit, null);
                                        }
                                    });
                                }
                            }
                            System.out.println("DEBUG1 VRMS WARNING = " + vrmsWarningLimit + " ALARM = " + vrmsAlarmLimit);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The cached limits are read off the main thread, so the fields stay at their old
                // values until this task has run. locationId must already be set when it runs.
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The result of findLimit is stored as the new warning limit, so whatever
                        // the cache returns replaces the current value.
                        vrmsWarningLimit = db.trendDao().findLimit(locationId, db.VRMS_WARNING);
                        vrmsAlarmLimit = db.trendDao().findLimit(locationId, db.VRMS_ALARM);

                    }
                });

            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        // A fresh builder is needed here. Reusing the previous one would append a second path
        // segment and a second name parameter.
        builder = new Uri.Builder();
        // The gpeak limits are stored under the name suffix " signal gpeak", not " gpeak".
        builder.appendPath("getlimits").appendQueryParameter("name", locationName.toLowerCase() + " signal gpeak");
        query = builder.build().toString();
        StringRequest stringRequest2 = new StringRequest(Request.Method.GET,
                uri + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonObject = new JSONArray(response);

                            for (int i = 0; i < jsonObject.length(); i++) {
                                JSONObject doors = jsonObject.getJSONObject(i);
                                final int level = doors.getInt("_level");
                                if (level == 1) {
                                    String gpeak_warning = doors.getString("_limit_high");
                                    gpeakWarningLimit = Float.valueOf(gpeak_warning);
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            db.trendDao().deleteLimit(locationId, db.GPEAK_WARNING);
                                            db.trendDao().insertTrendData(locationId, db.GPEAK_WARNING, gpeakWarningLimit, null);
                                        }
                                    });
                                }
                                else if (level == 3) {
                                    String gpeak_alarm = doors.getString("_limit_high");
                                    gpeakAlarmLimit = Float.valueOf(gpeak_alarm);
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            db.trendDao().deleteLimit(locationId, db.GPEAK_ALARM);
                                            db.trendDao().insertTrendData(locationId, db.GPEAK_ALARM, gpeakAlarmLimit, null);
                                        }
                                    });
                                }
                            }
                            System.out.println("DEBUG1 GPEAK WARNING = " + gpeakWarningLimit + " ALARM = " + gpeakAlarmLimit);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        gpeakWarningLimit = db.trendDao().findLimit(locationId, db.GPEAK_WARNING);
                        gpeakAlarmLimit = db.trendDao().findLimit(locationId, db.GPEAK_ALARM);

                    }
                });

            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        builder = new Uri.Builder();
        // The envelope request follows the same rules as vrms: level 1 is the warning limit, level
        // 3 is the alarm limit, and the envelope fields are cached under locationId.
        builder.appendPath("getlimits").appendQueryParameter("name", locationName.toLowerCase() + " envelope");
        query = builder.build().toString();
        StringRequest stringRequest3 = new StringRequest(Request.Method.GET,
                uri + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonObject = new JSONArray(response);

                            for (int i = 0; i < jsonObject.length(); i++) {
                                JSONObject doors = jsonObject.getJSONObject(i);
                                final int level = doors.getInt("_level");
                                if (level == 1) {
                                    String envelope_warning = doors.getString("_limit_high");
                                    envelopeWarningLimit = Float.valueOf(envelope_warning);
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            db.trendDao().deleteLimit(locationId, db.ENVELOPE_WARNING);
                                            db.trendDao().insertTrendData(locationId, db.ENVELOPE_WARNING, envelopeWarningLimit, null);
                                        }
                                    });
                                }
                                else if (level == 3) {
                                    String envelope_alarm = doors.getString("_limit_high");
                                    envelopeAlarmLimit = Float.valueOf(envelope_alarm);
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            db.trendDao().deleteLimit(locationId, db.ENVELOPE_ALARM);
                                            db.trendDao().insertTrendData(locationId, db.ENVELOPE_ALARM, envelopeAlarmLimit, null);
                                        }
                                    });
                                }
                            }
                            System.out.println("DEBUG1 ENVELOPE WARNING = " + envelopeWarningLimit + " ALARM = " + envelopeAlarmLimit);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        envelopeWarningLimit = db.trendDao().findLimit(locationId, db.ENVELOPE_WARNING);
                        envelopeAlarmLimit = db.trendDao().findLimit(locationId, db.ENVELOPE_ALARM);

                    }
                });

            }
        })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };


        // The three requests are independent, and their responses may arrive in any order. Each
        // one writes only its own pair of fields and database kinds.
        mRequestQueue.add(stringRequest);
        mRequestQueue.add(stringRequest2);
        mRequestQueue.add(stringRequest3);
    }

    /**
     * The queue, locationId, db and serialExecutor must all be set before getLimits is called. The
     * listeners use them without a null check.
     */
    private RequestQueue mRequestQueue;
    private int locationId;
    /**
     * Each limit field stays null until a response or a cache read assigns it.
     */
    private Float vrmsWarningLimit;
    private Float vrmsAlarmLimit;
    private Float gpeakWarningLimit;
    private Float gpeakAlarmLimit;
    private Float envelopeWarningLimit;
    private Float envelopeAlarmLimit;
    private SerialExecutor serialExecutor;

}
