package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.jjoe64.graphview.series.DataPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nmas.route.db.LocationDao;
import nmas.route.db.LocationEntity;
import nmas.route.db.MyDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives a big data capture from a BLE sensor, validates it and posts it to a REST endpoint.
 * Captures are stored locally when offline or when the post fails. Also loads location names from
 * the server, falling back to the local database.
 */
public class DeviceDatabaseActivity extends Activity {

    LocationDao locationDao;
    private String locationName, restURL, restURL2;
    private int ownerID, locationId;
    private boolean isTimerOn, sensorOwnership;
    private long tStart, tEnd;
    private int timeSignalStatusCode;
    int tsSampleRate2;
    private BluetoothLeService mBluetoothLeService;
    private Handler mHandler;
    private Runnable mRunnable;
    private ByteArrayOutputStream bigData;
    private BluetoothGattCharacteristic bigDataCharacteristic;
    private BluetoothGattCharacteristic nameCharacteristic;

    private TextView bigDataSize;
    private ImageButton bigDataButton;
    private List<String> locationList;
    private boolean mConnected = false;
    int numOfTotalBytes, dataPercentage, tsSampleRate;
    byte deviceType;
    ProgressBar progressBar2;
    private int bigDataCounter;
    private RequestQueue requestQueue;
    private RequestQueue mRequestQueue;
    boolean isBigDataScanning;
    MyDatabase db;
    Date timeStart;
    private String mDeviceAddress;
    private SerialExecutor serialExecutor;
    AlertDialog bigDataProgressDialog;


    private void storeBigData(byte [] input){

        // The timer starts on the first chunk after a completed capture, even if scanning is off
        // at that moment.
        if (!isTimerOn){ // Start measuring the big data load time
            timeStart = Calendar.getInstance().getTime();
            // Pattern X with a UTC zone prints the offset as Z.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
            System.out.println("TIMESTAMP = " + dateFormat.format(timeStart));
            tStart = System.currentTimeMillis();
            isTimerOn = true;
        }
        if (isBigDataScanning){
            try {
                bigData.write(input);
                bigDataCounter ++;
            }catch (IOException ioException){
                ioException.printStackTrace();
            }
            // Integer percentage of the expected byte count, so numOfTotalBytes must be nonzero.
            // For example, 4000 of 40000 bytes gives 10, and 4400 gives 11.
            dataPercentage = bigData.toByteArray().length * 100 / numOfTotalBytes;


            // The bar only moves on exact multiples of 10. A chunk that jumps past one, say from
            // 19 to 21, leaves it unchanged until the next exact multiple.
            if (dataPercentage > 0 && Math.floorMod(dataPercentage,10) == 0 ) {
                progressBar2.setProgress(dataPercentage, true);
                bigDataSize.setText("  " + dataPercentage + " %");
            }
            // Completion is checked against bytes received, not chunk count. Any overshoot is
            // kept, and byteToFloat drops a trailing remainder under 4 bytes.
            if (bigData.toByteArray().length >= numOfTotalBytes){
                bigDataProgressDialog.dismiss();
                tEnd = System.currentTimeMillis();
                // Elapsed seconds from the first chunk, for example 12345 ms becomes "12.345" in
                // the preferences.
                final double deltaTime = (tEnd - tStart) / 1000.0;
                isTimerOn = false;
                dataPercentage = 0;
                SharedPreferences sharedPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("big_data_measurement", String.valueOf(deltaTime));
                editor.apply();
                // The first three floats are a header and the rest are samples, so at least 12
                // bytes are needed or the DataPoint array size goes negative.
                final float[] bigDataArray = byteToFloat(bigData.toByteArray());
                float reference = bigDataArray[0];
                tsSampleRate2 = (int) bigDataArray[1];
                int numberOfDataPoints = (int) bigDataArray[2];
                // A reported rate of 29295 is replaced before it is plotted or posted; every other
                // rate is used as read.
                if (tsSampleRate2 == 29295){
                    tsSampleRate2 = 9765;
                }
                final DataPoint[] dataPoints = new DataPoint[ bigDataArray.length-3];
                float x = 0;
                float maxValue = 0;
                float minValue = 0;
                int zeroCounter = 0;
                float gPeak = 0;
                for (int i = 0; i < bigDataArray.length-3;i++) {
                    if(minValue > bigDataArray[3 + i]) minValue = bigDataArray[3 + i]; // find the minimum value search for peak
                    if(maxValue < bigDataArray[3 + i]) maxValue = bigDataArray[3 + i]; // find the maximum value search for peak
                    if(bigDataArray[3 + i] == 0){
                        zeroCounter++;
                    }
                    gPeak = Math.max(maxValue,Math.abs(minValue));
                    dataPoints[i] = new DataPoint(x,bigDataArray[3 + i]); // add to dataPoints array
                    x = ((float) i / tsSampleRate);
                }
                System.out.println("ROBIN MAX TEST = " + maxValue + " | " + Math.abs(minValue) + " | " + gPeak);
                boolean faultyTimeSignal = false;
                switch (deviceType){
                    case 0:
                        // 29298 floats means the 3 header values plus 29295 samples. Types 0 and 1
                        // check a fixed total length, while type 2 and unknown types compare
                        // against the header's own point count.
                        if (gPeak > 200.0f || bigDataArray.length !=  29298){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 0 = " + gPeak + " | " + bigDataArray.length);
                        }
                        break;
                    case 1:
                        if (gPeak > 24.0f ||  bigDataArray.length != 40002){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 1 = " + gPeak + " | " + bigDataArray.length);
                        }
                        break;
                    case 2:
                        if (gPeak > 24.0f || numberOfDataPoints != bigDataArray.length - 3){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 2 = " + gPeak + " | " + bigDataArray.length + " | " + numberOfDataPoints);
                        }
                        break;
                    // Unknown device types get a warning but are still checked with the type 2
                    // limits.
                    default:
                        Toast.makeText(getApplicationContext(), "Device version not fully supported. Please update software." , Toast.LENGTH_LONG).show();
                        if (gPeak > 24.0f || numberOfDataPoints != bigDataArray.length - 3){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 3 = " + gPeak + " | " + bigDataArray.length + " | " + numberOfDataPoints);
                        }
                        break;

                }
                // This applies to every device type: 100 or more samples that are exactly zero
                // mark the capture as faulty even when the peak and length checks pass.
                if (zeroCounter >= 100){
                    faultyTimeSignal = true;
                }

                // On a faulty capture, isBigDataScanning and the notifications stay on. The buffer
                // is still cleared below, so the next incoming chunk starts a new capture and
                // restarts the timer.
                if (faultyTimeSignal){
                    Toast.makeText(getApplicationContext(), "Connection error." , Toast.LENGTH_LONG).show();
                    mBluetoothLeService.writeCharacteristic(nameCharacteristic,"reset".getBytes());
                    // Steps run 1000 ms after the reset write, then 500 ms later. mRunnable always
                    // holds the most recently posted step.
                    mHandler.postDelayed(mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothLeService.refreshDeviceCache();
                            mHandler.postDelayed(mRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothLeService.getConnectionStates();
                                }
                            }, 500);
                        }
                    }, 1000);

                } else {
                    System.out.println("ROBIN FAULTY DATA CHECK NOT FAULTY = " + gPeak + " | " + bigDataArray.length + " | " + numberOfDataPoints + " | " + zeroCounter);

                    // Scanning must stop before the dialog appears so further notifications are
                    // not appended to the finished capture.
                    isBigDataScanning = false;
                    bigDataCounter = 0;
                    if(mConnected) {
                        mBluetoothLeService.setCharacteristicNotification(bigDataCharacteristic, false); // Disable big data notifications
                    }
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.add_rpm_dialog);
                    final EditText addRpmEditText = (EditText) dialog.findViewById(R.id.add_rpm_edittext);
                    Button addButton = (Button) dialog.findViewById(R.id.add_rpm_add_button);
                    Button cancelButton = (Button) dialog.findViewById(R.id.add_rpm_cancel_button);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (addRpmEditText.getText().toString().length() > 0) {
                                postTimeSignal(restURL2, locationName, bigDataArray, Float.parseFloat(addRpmEditText.getText().toString()));
                                dialog.dismiss();
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel posts with rpm 0, which postTimeSignal treats as no rpm and
                            // leaves out of the online payload.
                            postTimeSignal(restURL2, locationName, bigDataArray, 0.0f);
                            dialog.dismiss();
                        }
                    });
                    // The dialog cannot be dismissed by back or outside taps, so the user must
                    // choose Add or Cancel. Add does nothing while the field is empty.
                    dialog.setCancelable(false);
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // The buffer reset and the re-enabled button run for both faulty and accepted
                // captures.
                bigData.reset();
                bigDataButton.setEnabled(true);

            }
        }
    }

    /**
     * Decodes little-endian 32-bit floats. The result has input.length / 4 entries, so a 10-byte
     * input gives 2 floats and the last 2 bytes are ignored.
     */
    public float[] byteToFloat(byte[] input){
        float[] ret = new float[input.length / 4];
        ByteBuffer buf = ByteBuffer.wrap(input);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.asFloatBuffer().get(ret);
        return ret;
    }
    /**
     * Inverse of byteToFloat, writing 4 little-endian bytes per float, so a round trip returns the
     * same values.
     */
    public byte[] floatToByte(float[] input){
        byte[] ret = new byte[4 * input.length];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.asFloatBuffer().put(input);
        return ret;
    }
    /**
     * Needs at least one element, since an empty array throws on numbers[0]. NaN never replaces
     * the current value, because comparisons with it are false.
     */
    public static float getMaxValue(float[] numbers){
        float maxValue = numbers[0];
        for(int i=1;i < numbers.length;i++){
            if(numbers[i] > maxValue){
                maxValue = numbers[i];
            }
        }
        return maxValue;
    }
    public static float getMinValue(float[] numbers){
        float minValue = numbers[0];
        for(int i=1;i<numbers.length;i++){
            if(numbers[i] < minValue){
                minValue = numbers[i];
            }
        }
        return minValue;
    }

    /**
     * Sends one capture online, or stores it locally when offline or when the post fails.
     * timesignal still carries its 3-value header; only the samples after it go into _values and
     * the local row.
     */
    private void postTimeSignal(String url, final String name, float [] timesignal , float rpm){
        final JSONArray valuesArray = new JSONArray();
        // Skip the three header values (gpeak, sample rate, point count)
        float [] converted = Arrays.copyOfRange(timesignal, 3, timesignal.length);
        for (double values: converted) {
            try {
                valuesArray.put(values);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Taken once, so an online attempt and any local copy made after it failing share the same
        // timestamp.
        final long timestamp = System.currentTimeMillis();

        JSONObject vrmsJsonObject = new JSONObject();
        try {
            vrmsJsonObject.put("_name","vrms");
            vrmsJsonObject.put("_seqName","defaultVrms");
            vrmsJsonObject.put("_quantity","mm/s");
            vrmsJsonObject.put("_type","RMS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject envelopeJsonObject = new JSONObject();
        try {
            envelopeJsonObject.put("_name","envelope");
            envelopeJsonObject.put("_seqName","defaultEnvelope");
            envelopeJsonObject.put("_quantity","grav");
            envelopeJsonObject.put("_type","maxabs");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray indicatorsArray = new JSONArray();
        indicatorsArray.put(vrmsJsonObject);
        indicatorsArray.put(envelopeJsonObject);

        final JSONObject object = new JSONObject();
        try {
            // MAC and location name are lowercased here and in the local rows, so both storage
            // paths use the same form.
            object.put("_mac",mDeviceAddress.toLowerCase());
            object.put("_locationName", name.toLowerCase());
            object.put("_timestamp",timestamp);
            object.put("_rate",tsSampleRate2);
            object.put("_gpeak",timesignal[0]);
            // Zero means no rpm and is left out online. The local JSON below always includes _rpm,
            // even when it is 0.
            if (rpm != 0.0f){
                object.put("_rpm",rpm);
            }
            object.put("_values",valuesArray);
            object.put("_indicators",indicatorsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("JSON OBJECT = " + object);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("RESPONSE TESTI = " + response + timeSignalStatusCode);
                        System.out.println("ROBIN DATA SENT FROM = " + mDeviceAddress + " WITH SAMPLE RATE + " + tsSampleRate2);
                        // name is captured when the post starts, and the trend graph is refreshed
                        // only if it is still the current location.
                        if (locationName.toLowerCase().equals(name.toLowerCase())){ // To refresh trend graph
                            getTrendData(locationName);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("ROBIN RESPONSE ERROR TESTI = " + error.getMessage() + " "  + error.getLocalizedMessage() + " " + error.getCause());
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String errorMessage = "";
                    try {
                        errorMessage = new String(error.networkResponse.data,"UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println("ROBIN ERROR DATA + " + errorMessage);
                }
                Toast.makeText(getApplicationContext(), "Data send failed." , Toast.LENGTH_LONG).show();

                final JSONObject json = new JSONObject();

                try {
                    json.put("_locationName", name.toLowerCase());
                    json.put("_gpeak",timesignal[0]);
                    json.put("_rpm",rpm);
                    json.put("_envelope",envelopeJsonObject);
                    json.put("_vrms",vrmsJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Store the signal locally so it can be sent later
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        db.timeSignalDao().insertTimeSignalData(
                                locationId,
                                timestamp,
                                tsSampleRate2,
                                floatToByte(converted),
                                json.toString(),false,0, mDeviceAddress.toLowerCase(), rpm);
                    }
                });

                if (locationName.toLowerCase().equals(name.toLowerCase())){ // To refresh trend graph
                    getTrendData(locationName);
                }
                Toast.makeText(getApplicationContext(), "Request is pending." , Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                if(response.statusCode == 200){
                    // parseNetworkResponse runs on a Volley worker thread, so the toast is posted
                    // to the main looper. The message depends on sensorOwnership, not on the
                    // response body.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (sensorOwnership){
                                Toast.makeText(getApplicationContext(), "Data sent successfully.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Data was not sent. Used sensor doesn't belong to this user.", Toast.LENGTH_LONG).show();;
                            }
                        }
                    });
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Body bytes use the platform default charset; the content type below declares
                // JSON.
                return object.toString().getBytes();
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                // The token is read from LoginActivity.accessKey each time headers are built, not
                // when the request is created.
                params.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return params;
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Every attempt uses a 30 s timeout.
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("ROBIN RETRY ERROR TEST: " + error);
            }
        });



        ServiceManager serviceManager = new ServiceManager(this);
        // Posting needs both a network and a logged-in user; otherwise the capture goes straight
        // to the local store without a request.
        if(serviceManager.isNetworkAvailable() && LoginActivity.loggedIn) { // If network is online then try to post data online
            System.out.println("ROBIN ON NETTI");
            mRequestQueue.add(stringRequest);
        } else {
            System.out.println("ROBIN EI OO NETTI\u00c4");
            final JSONObject json = new JSONObject();

            try {
                json.put("_locationName", name.toLowerCase());
                json.put("_gpeak",timesignal[0]);
                json.put("_rpm",rpm);
                json.put("_envelope",envelopeJsonObject);
                json.put("_vrms",vrmsJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Store the signal locally so it can be sent later
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    db.timeSignalDao().insertTimeSignalData(
                            locationId,
                            timestamp,
                            tsSampleRate2,
                            floatToByte(converted),
                            json.toString(),false,0, mDeviceAddress.toLowerCase(), rpm);
                }
            });

            if (locationName.toLowerCase().equals(name.toLowerCase())){ // To refresh trend graph
                getTrendData(locationName);
            }
            Toast.makeText(getApplicationContext(), "Request is pending." , Toast.LENGTH_LONG).show();
        }
    }
    // Fetch the location names from the server, store new ones locally and display them.
    // On failure, the locations are read from the local database.
    private void getData(){
        // A new list replaces the previous one on every call, so results from earlier calls are
        // not merged in.
        locationList = new ArrayList<>();
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, restURL, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                final String name = response.getString(i);
                                System.out.println("ROBIN NAMES: " + name);
                                locationList.add(name);
                                // Tasks run in order on serialExecutor, so each existence check
                                // and insert for one name finishes before the next name's task
                                // starts.
                                serialExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LocationEntity location = new LocationEntity(name, ownerID);
                                            int bb = db.locationDao().checkIfExists(name,ownerID);
                                            if (bb == 0){ // Insert location if it doesn't exist
                                                db.locationDao().insertLocation(location);
                                            }
                                        } catch (SQLiteConstraintException ex){
                                            // Duplicate entries are ignored
                                        } catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                            // Runs on the UI thread once all names are added, without waiting for
                            // the local inserts to finish.
                            displayListData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        System.out.println("ROBIN LOCATION FAIL" + error);
                        // Read the locations from the local database instead
                        serialExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    locationList.addAll(db.locationDao().getAllLocationsByID(ownerID));
                                    System.out.println("ROBIN LISTA " + String.valueOf(locationList));
                                } catch (SQLiteConstraintException ex){
                                    // Duplicate entries are ignored
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                } finally {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            displayListData();
                                        }
                                    });
                                }
                            }
                        });

                    }
                }
        ){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return params;
            }
        };

        requestQueue.add(jsObjRequest);
    }
}
