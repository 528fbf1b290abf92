package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import nmas.route.db.MyDatabase;
import nmas.route.db.TimeSignalEntity;
import nmas.route.db.TrendDataEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Activity for graphing the local database sensor data, or requesting it from the cloud server
 *
 */
public class DeviceDatabaseActivity extends Activity {

    double maxY;
    double minY;
    private int locationId;
    private RequestQueue requestQueue;
    private SerialExecutor serialExecutor;
    MyDatabase db;
    AlertDialog loadDataDialog;

    private String restURL;

    LineChart trendGraph;
    LineChart timeSignalGraph;
    LineChart fftGraph;

    /**
     * Requests up to 300 trend points from the last 365 days for the sensor and graphs the gpeak,
     * envelope and vrms series. New points are kept in the local database, and when the request
     * fails the graph is filled from that stored data instead.
     */
    private void getTrendData(final String sensorName){

        // The old trend is cleared before the request, so a previous sensor's data is not left on
        // screen while loading.
        trendGraph.clear();
        // These lists are shared by the response handler and the fallback tasks, and both append
        // to them.
        final List<Entry> signalGpeakDataPoint = new ArrayList<>();
        final List<Entry> envelopeDataPoint = new ArrayList<>();
        final List<Entry> vrmsDataPoint = new ArrayList<>();

        Uri.Builder uri = new Uri.Builder();
        // The name is lowercased before it is sent. Uri.Builder encodes the query values, and
        // restURL is prefixed as it is, with no separator added here.
        uri.appendPath("custom")
                .appendQueryParameter("name", sensorName.toLowerCase())
                .appendQueryParameter("num","300")
                .appendQueryParameter("days","365");
        String url = uri.build().toString();
        StringRequest jsonArrayRequest = new StringRequest(
                Request.Method.GET,
                restURL + url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            double maxMagnitude =0;
                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject device = jsonArray.getJSONObject(i);

                                String sensorType = device.getString("_type");

                                if (sensorType.contains("signal gpeak")) {

                                    JSONArray magnitudes = device.getJSONArray("_magnitudes");
                                    JSONArray stamps = device.getJSONArray("_stamps");

                                    Date currentTime = Calendar.getInstance().getTime();
                                    // The last stamp is treated as the newest reading, and its
                                    // time selects which time signal to load. An empty stamps
                                    // array makes getString(-1) throw, which ends the whole
                                    // response in the JSONException handler.
                                    currentTime.setTime(Long.parseLong(stamps.getString(stamps.length()-1)));

                                    getTimeSignalData(sensorName, currentTime);

                                    for( int j=0; j < magnitudes.length(); j++) {
                                        // NaN magnitudes are neither stored nor plotted.
                                        if(!Double.isNaN(magnitudes.getDouble(j))){

                                            // The loop index is copied into a final local so the
                                            // queued task can read it after the loop has moved on.
                                            final  int k = j;
                                            // The duplicate check, insert and trim must not
                                            // interleave with other tasks for the same type. This
                                            // code relies on serialExecutor running its tasks one
                                            // at a time, off the main thread.
                                            serialExecutor.execute(new Runnable(){
                                                @Override
                                                public void run() {
                                                    try {
                                                        int type = db.GPEAK;
                                                        // Only a stamp newer than the newest stored one for
                                                        // this location and type is inserted. Fetching the
                                                        // same history again therefore adds no duplicate
                                                        // rows, and any point older than the stored newest
                                                        // is skipped.
                                                        if(db.trendDao().findNewest(locationId,type) < stamps.getLong(k)){
                                                            db.trendDao().insertTrendData(locationId,type,(float)magnitudes.getDouble(k),stamps.getLong(k));
                                                        }
                                                        // Each accepted insert is followed by at most one
                                                        // trim, so the table holds 30 rows per location and
                                                        // type. A 31st row brings the count to 31, and the
                                                        // oldest row is then deleted.
                                                        if(db.trendDao().count(locationId,type) > 30){
                                                            db.trendDao().deleteOldest(locationId,type);
                                                        }
                                                    } catch (SQLiteConstraintException | JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });

                                            if(maxMagnitude < magnitudes.getDouble(j)){
                                                maxMagnitude = magnitudes.getDouble(j);
                                            }

                                            Date date = Calendar.getInstance().getTime();
                                            date.setTime(Long.parseLong(stamps.getString(j)));
                                            signalGpeakDataPoint.add(new Entry(Long.parseLong(stamps.getString(j)), (float)magnitudes.getDouble(j)));

                                            System.out.println("DEVLOG DATE "+date+" GPEAK "+magnitudes.getDouble(j));

                                        }
                                    }

                                }else{
                                    // Clearing here empties the charts but not the point lists.
                                    // fillTrendGraph after the loop redraws whatever the lists
                                    // hold.
                                    loadDataDialog.dismiss();
                                    trendGraph.clear();
                                    timeSignalGraph.clear();
                                    fftGraph.clear();
                                }

                                // This check is separate from the gpeak branch above, so a type
                                // string is matched against gpeak and then against envelope or
                                // vrms independently, by substring.
                                if(sensorType.contains("envelope")){

                                    JSONArray magnitudes = device.getJSONArray("_magnitudes");
                                    JSONArray stamps = device.getJSONArray("_stamps");

                                    for( int j=0; j < magnitudes.length(); j++) {
                                        if(!Double.isNaN(magnitudes.getDouble(j))){
                                            final  int k = j;
                                            serialExecutor.execute(new Runnable(){
                                                @Override
                                                public void run() {
                                                    try {
                                                        int type = db.ENVELOPE;
                                                        if(db.trendDao().findNewest(locationId,type) < stamps.getLong(k)){
                                                            db.trendDao().insertTrendData(locationId,type,(float)magnitudes.getDouble(k),stamps.getLong(k));
                                                        }
                                                        if(db.trendDao().count(locationId,type) > 30){
                                                            db.trendDao().deleteOldest(locationId,type);
                                                        }
                                                    } catch (SQLiteConstraintException | JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });

                                            if(maxMagnitude < magnitudes.getDouble(j)){
                                                maxMagnitude = magnitudes.getDouble(j);
                                            }

                                            Date date = Calendar.getInstance().getTime();
                                            date.setTime(Long.parseLong(stamps.getString(j)));
                                            envelopeDataPoint.add(new Entry(Long.parseLong(stamps.getString(j)), (float)magnitudes.getDouble(j)));

                                            System.out.println("DEVLOG DATE "+date+" ENVELOPE "+magnitudes.getDouble(j));

                                        }
                                    }
                                }else if(sensorType.contains("vrms")){

                                    JSONArray magnitudes = device.getJSONArray("_magnitudes");
                                    JSONArray stamps = device.getJSONArray("_stamps");

                                    for( int j=0; j < magnitudes.length(); j++) {
                                        if(!Double.isNaN(magnitudes.getDouble(j))){
                                            final  int k = j;
                                            serialExecutor.execute(new Runnable(){
                                                @Override
                                                public void run() {
                                                    try {
                                                        int type = db.VRMS;
                                                        if(db.trendDao().findNewest(locationId,type) < stamps.getLong(k)){
                                                            db.trendDao().insertTrendData(locationId,type,(float)magnitudes.getDouble(k),stamps.getLong(k));
                                                        }
                                                        if(db.trendDao().count(locationId,type) > 30){
                                                            db.trendDao().deleteOldest(locationId,type);
                                                        }
                                                    } catch (SQLiteConstraintException | JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });

                                            if(maxMagnitude < magnitudes.getDouble(j)){
                                                maxMagnitude = magnitudes.getDouble(j);
                                            }

                                            Date date = Calendar.getInstance().getTime();
                                            date.setTime(Long.parseLong(stamps.getString(j)));
                                            vrmsDataPoint.add(new Entry(Long.parseLong(stamps.getString(j)), (float)magnitudes.getDouble(j)));

                                            System.out.println("DEVLOG DATE "+date+" VRMS "+magnitudes.getDouble(j));

                                        }
                                    }
                                }

                            }

                            // Volley delivers this callback on the main thread, so the charts can
                            // be drawn directly. The lists are complete here, but the queued
                            // database writes may still be running.
                            fillTrendGraph(signalGpeakDataPoint,envelopeDataPoint,vrmsDataPoint);
                            loadDataDialog.dismiss();

                        } catch (JSONException e) {
                            loadDataDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        System.out.println("DEVLOG LOCATION FAIL"+error);
                        // Fall back to the trend data stored in the local database
                        serialExecutor.execute(new Runnable(){
                            @Override
                            public void run() {
                                double maxMagnitude=0;
                                try {
                                    List<TrendDataEntity> trendDataAll = db.trendDao().selectAll(locationId,db.GPEAK);
                                    List<TrendDataEntity> envelopeDataAll = db.trendDao().selectAll(locationId,db.ENVELOPE);
                                    List<TrendDataEntity> vrmsDataAll = db.trendDao().selectAll(locationId,db.VRMS);
                                    for(int i = 0; i<trendDataAll.size();i++){
                                        signalGpeakDataPoint.add(new Entry(trendDataAll.get(i).getTrendTimeStamp(),trendDataAll.get(i).getTrendValue()));
                                        if(maxMagnitude < trendDataAll.get(i).getTrendValue()){
                                            maxMagnitude = trendDataAll.get(i).getTrendValue();
                                        }
                                    }

                                    for(int i = 0; i<envelopeDataAll.size();i++){
                                        envelopeDataPoint.add(new Entry(envelopeDataAll.get(i).getTrendTimeStamp(),envelopeDataAll.get(i).getTrendValue()));
                                        if(maxMagnitude < envelopeDataAll.get(i).getTrendValue()){
                                            maxMagnitude = envelopeDataAll.get(i).getTrendValue();
                                        }
                                    }

                                    for(int i = 0; i<vrmsDataAll.size();i++){
                                        vrmsDataPoint.add(new Entry(vrmsDataAll.get(i).getTrendTimeStamp(),vrmsDataAll.get(i).getTrendValue()));
                                        if(maxMagnitude < vrmsDataAll.get(i).getTrendValue()){
                                            maxMagnitude = vrmsDataAll.get(i).getTrendValue();
                                        }
                                    }
                                }catch (Exception e){
                                    loadDataDialog.dismiss();
                                }finally {
                                    // Posting from finally draws the graph even when reading the
                                    // database throws, with whatever points were collected.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fillTrendGraph(signalGpeakDataPoint,envelopeDataPoint,vrmsDataPoint);
                                            loadDataDialog.dismiss();
                                        }
                                    });
                                }

                            }
                        });
                        // The time signal and FFT charts are cleared on the main thread right
                        // away, and are filled again only if a stored time signal exists.
                        timeSignalGraph.clear();
                        fftGraph.clear();

                        // Fall back to the newest time signal stored in the local database
                        serialExecutor.execute(new Runnable(){
                            @Override
                            public void run() {
                                final List<Entry> timeSignalDataPoints = new ArrayList<>();
                                final List<Float> floatList = new ArrayList<Float>();
                                double magnitudeMin = 0;
                                double magnitudeMax = 0;
                                float xPostion =0;
                                float[] xPos;
                                long timeSignalTimeStamp =0;
                                float rpm =0;

                                try{
                                    // If no time signal is stored, this or the next line throws,
                                    // the catch below logs it, and the point list stays empty.
                                    TimeSignalEntity timeSignalAll = db.timeSignalDao().selectNewest(locationId);
                                    float[] timeSignalValues = byteToFloat(timeSignalAll.getTimeSignalValues());
                                    int timeSignalSampleRate = timeSignalAll.getTimeSignalSampleRate();
                                    timeSignalTimeStamp = timeSignalAll.getTimeSignalTimeStamp();
                                    rpm = timeSignalAll.getTimeSignalRpm();

                                    for(int i=0; i< timeSignalValues.length;i++){
                                        floatList.add(timeSignalValues[i]);
                                        // Both bounds start at 0, so the range passed to the graph
                                        // always includes zero, even for an all-positive signal.
                                        if(magnitudeMin > timeSignalValues[i]){
                                            magnitudeMin = timeSignalValues[i];
                                        }
                                        if(magnitudeMax < timeSignalValues[i]){
                                            magnitudeMax = timeSignalValues[i];
                                        }
                                        timeSignalDataPoints.add(new Entry(xPostion,timeSignalValues[i]));
                                        xPos=new float[]{i, 0};
                                        // The x axis is in seconds and advances by 1/sampleRate
                                        // per sample. At 1000 Hz, 1000 samples span about one
                                        // second.
                                        xPostion=(xPos[0]/(float)timeSignalSampleRate);
                                    }

                                }catch(Exception e){
                                    System.out.println("DEVLOG LOCATION FAIL 2"+e);
                                }finally {
                                    // The double array is built in finally, so the values read
                                    // before any failure are still passed on.
                                    final double[] timeSignalData=new double[floatList.size()];
                                    for(int i=0; i < floatList.size();i++){
                                        timeSignalData[i]=floatList.get(i);
                                    }
                                    // The final copies let the UI runnable capture values that
                                    // were assigned inside the try block.
                                    final double finalMagnitudeMin = magnitudeMin;
                                    final double finalMagnitudeMax = magnitudeMax;
                                    final long finalTimeSignalTimeStamp = timeSignalTimeStamp;
                                    final float finalRpm = rpm;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                // An empty point list throws here, and the catch
                                                // below skips drawing the time signal.
                                                double timeSignalXmin = timeSignalDataPoints.get(0).getX();
                                                double timeSignalXmax = timeSignalDataPoints.get( timeSignalDataPoints.size() -1 ).getX();

                                                fillTimeSignalGraph(timeSignalDataPoints, timeSignalXmin, timeSignalXmax, finalMagnitudeMin, finalMagnitudeMax, finalTimeSignalTimeStamp, timeSignalData, finalRpm);
                                            }catch (Exception e){
                                                // no stored time signal to show
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError{
                Map<String, String> params = new HashMap<>();
                params.put("Authorization","Bearer "+LoginActivity.accessKey);
                return params;
            }
        };
        // The request is asynchronous. This method returns at once, and the dialog is dismissed in
        // the callbacks.
        requestQueue.add(jsonArrayRequest);
    }
}
