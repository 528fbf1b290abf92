package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.LineChart;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nmas.route.db.LocationDao;
import nmas.route.db.LocationEntity;
import nmas.route.db.MyDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one sensor, identified by the DEVICE_ADDRESS and DEVICE_TYPE intent extras. It lists
 * stored locations, changes sensor settings over Bluetooth, starts a bulk measurement, creates
 * locations on the server or locally when offline, and edits alarm limits.
 */
public class DeviceDatabaseActivity extends Activity {

    private int FLOAT;

    private boolean dataLoaded = false;
    TextView amplitudeCalibrationTextView, figureTimerTextView, timeDataTimerTextView, sensorRangeTextView,
            runningLevelTextView, sampleRateTextView;
    private float amplitudeCalibration, figureTimer, timeDataTimer, runningLevel, sensorRange, sampleRate;
    private BluetoothGattCharacteristic amplitudeCalibrationCharacteristic, figureTimerCharacteristic, timeDataTimerCharacteristic,
            sensorRangeCharacteristic, runningLevelCharacteristic, measurementLengthCharacteristic, nameCharacteristic, bigDataCharacteristic;
    private Float vrmsWarningLimit, vrmsAlarmLimit, gpeakWarningLimit, gpeakAlarmLimit, envelopeWarningLimit, envelopeAlarmLimit;
    private String restURL, restURL2, locationName;
    boolean isBigDataScanning;
    int numOfTotalSamples, numOfTotalBytes, measBtDelay;
    int tsSampleRate;
    private List<String> ownerList;
    private String ownerName;
    private int ownerID;
    CustomScrollView scrollView;
    Toolbar toolBar;
    CustomExpandableListAdapter expandableListAdapter;
    SearchView locationSearchView;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    byte deviceType;
    ExpandableListView expandableListView;
    Button vrmsChartButton, gpeakChartButton, envelopeChartButton, fftGButton, fftMmsButton;
    AlertDialog bigDataProgressDialog, loadDataDialog, connectProgressDialog;
    private ImageButton locationSettingsButton, bigDataButton, createLocationButton, limitSettingsButton;
    LineChart trendGraph, timeSignalGraph, fftGraph;
    private RequestQueue requestQueue;
    private int locationId;
    private int timeSignalStatusCode;
    private RequestQueue mRequestQueue;
    private boolean sensorOwnership;
    MyDatabase db;
    LocationDao locationDao;
    private Handler mHandler;
    private Runnable mRunnable;
    private Executor executor;
    private SerialExecutor serialExecutor;
    private final ServiceConnection mServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_database);
        final Intent intent = getIntent();

        toolBar = findViewById(R.id.toolbar);
        toolBar.setLogo(R.drawable.nmasroutetransparent);
        toolBar.setTitle("");
        setActionBar(toolBar);

        expandableListView = findViewById(R.id.device_list);
        locationSearchView = findViewById(R.id.location_search);
        scrollView = findViewById(R.id.database_scrollview);
        trendGraph = findViewById(R.id.trend_graph);
        timeSignalGraph = findViewById(R.id.timesignal_graph);
        fftGraph = findViewById(R.id.fft_graph);
        trendGraph.setEnabled(false);
        timeSignalGraph.setEnabled(false);
        fftGraph.setEnabled(false);
        fftGButton = findViewById(R.id.fft_g_button);
        fftMmsButton = findViewById(R.id.fft_mms_button);
        gpeakChartButton = findViewById(R.id.gpeak_chart_button);
        envelopeChartButton = findViewById(R.id.envelope_chart_button);
        vrmsChartButton = findViewById(R.id.vrms_chart_button);
        trendGraph.getXAxis().setValueFormatter(new nmas.route.LineChartXAxisValueFormatter());

        // The time-signal and FFT charts share one marker view. The trend chart gets its own date
        // marker.
        CustomMarkerView mv = new CustomMarkerView(this, R.layout.custom_marker);
        CustomDateMarkerView dateMarkerView = new CustomDateMarkerView(this, R.layout.custom_marker);
        trendGraph.setMarker(dateMarkerView);
        timeSignalGraph.setMarker(mv);
        fftGraph.setMarker(mv);

        locationSettingsButton = findViewById(R.id.location_settings_button);
        bigDataButton = findViewById(R.id.big_data_dialog_button);
        createLocationButton = findViewById(R.id.create_location_button);
        limitSettingsButton = findViewById(R.id.limit_settings_button);
        limitSettingsButton.setEnabled(false);

        ownerList = new ArrayList<>();
        db = ((DatabaseApplication) getApplicationContext()).getMyDatabase();
        // The underlying executor has a single thread, so database tasks queued here run one after
        // another in submit order. A location insert therefore finishes before a later lookup of
        // its id.
        executor = Executors.newSingleThreadExecutor();
        serialExecutor = new SerialExecutor(executor);
        requestQueue = Volley.newRequestQueue(this);
        final Context context = this;

        // Resolve the owner: let the user pick when several are stored offline, otherwise load data directly
        serialExecutor.execute(new Runnable() {
            public void run() {
                try {

                    // When logged in, the owner always comes from LoginActivity.keyOwner, whatever
                    // is stored. When offline with no stored owners, the else branch also uses
                    // keyOwner.
                    if (!LoginActivity.loggedIn && db.ownerDao().count() > 1) {

                        System.out.println("ROBIN OWNERS " + db.ownerDao().count());
                        ownerList.addAll(db.ownerDao().getAllOwners());
                        System.out.println("ROBIN OWNERS " + String.valueOf(ownerList));

                        runOnUiThread(new Runnable() {
                            public void run() {
                                System.out.println("ROBINROBINROBIN");
                                chooseOwner(context);
                            }
                        });
                    } else if (!LoginActivity.loggedIn && db.ownerDao().count() == 1) {
                        ownerName = db.ownerDao().getOwner();
                        ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getData();
                            }
                        });
                    } else {
                        ownerName = LoginActivity.keyOwner;
                        ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                        System.out.println("ROBIN2 OWNERS " + db.ownerDao().count());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getData();
                            }
                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if the owner lookup threw. With no owner stored, location creation
                    // stays disabled.
                    if (db.ownerDao().count() == 0) {
                        createLocationButton.setEnabled(false);
                    }
                }
            }
        });


        System.out.println("ROBIN LOCATION = " + locationName + " LOCATION LENGTH = " + locationName.length());

        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        deviceType = intent.getByteExtra("DEVICE_TYPE", (byte) 0);

        // A missing DEVICE_TYPE extra reads as 0. Any type other than 0, 1 or 2 shows a warning
        // and then uses the type 1/2 rate and delay.
        if (deviceType == 0) {
            tsSampleRate = 9765;
            measBtDelay = 2000;
        } else if (deviceType == 1 || deviceType == 2) {
            tsSampleRate = 13333;
            measBtDelay = 200;
        } else {
            Toast.makeText(getApplicationContext(), "Device version not fully supported. Please update software.", Toast.LENGTH_LONG).show();
            tsSampleRate = 13333;
            measBtDelay = 200;
        }

        // Sample and byte counts depend on the device type. Type 0 gives 9765 * 3 + 3 = 29298
        // samples and 29298 * 4 = 117192 bytes. Types 1 and 2 give 13333 * 3 + 3 = 40002 samples
        // and 160008 bytes. Each sample is counted as four bytes.
        numOfTotalSamples = tsSampleRate * 3 + 3;
        numOfTotalBytes = numOfTotalSamples * 4;

        mRequestQueue = Volley.newRequestQueue(this);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        if (LoginActivity.loggedIn) {
            // Addresses are compared in lowercase, so databaseSensors must hold lowercase MACs.
            // The dialog cannot be cancelled; it only closes through Ok.
            if (!DeviceListActivity.databaseSensors.contains(mDeviceAddress.toLowerCase())) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Sensor with MAC-address " + mDeviceAddress + " does not belong to " +
                        "this user. Measured data won't be sent forward.");
                sensorOwnership = false;

                alertDialogBuilder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }

        // Stays disabled until a location has been created on the server.
        bigDataButton.setEnabled(false);
        bigDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                locationSearchView.clearFocus();
                // Disabled on tap so a second tap cannot start another measurement run while one
                // is in progress.
                bigDataButton.setEnabled(false);

                // Not yet connected: connect, then poll once a second (first check after 2 s)
                // until dataLoaded turns true. After that, at +1 s show the progress dialog, at +2
                // s write "meas", and at +3 s enable big-data notifications. The poll keeps
                // rescheduling itself for as long as dataLoaded stays false.
                if (!dataLoaded) {
                    connectProgressDialog = getDialogProgressBar("Connecting...").create();
                    connectProgressDialog.show();
                    mBluetoothLeService.connect(mDeviceAddress);

                    mHandler = new Handler();
                    // Each post reassigns mRunnable, so it only ever holds the most recently
                    // scheduled runnable.
                    mHandler.postDelayed(mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!dataLoaded) {
                                mHandler.postDelayed(this, 1000);
                                System.out.println("mConnected FALSE");
                            } else {
                                mHandler.postDelayed(mRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        bigDataProgressDialog = getDialogProgressBar("Receiving data...").create();
                                        bigDataProgressDialog.show();
                                    }
                                }, 1000);
                                mHandler.postDelayed(mRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothLeService.writeCharacteristic(nameCharacteristic, "meas".getBytes());
                                    }
                                }, 2000);
                                mHandler.postDelayed(mRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothLeService.setCharacteristicNotification(bigDataCharacteristic, true);
                                        isBigDataScanning = true;
                                    }
                                }, 3000);
                            }
                        }
                    }, 2000);

                } else {
                    // Already connected: the "meas" command is written first. Notifications are
                    // enabled only after measBtDelay, which is 2000 ms for type 0 and 200 ms
                    // otherwise.
                    mBluetoothLeService.writeCharacteristic(nameCharacteristic, "meas".getBytes());
                    bigDataProgressDialog = getDialogProgressBar("Receiving data...").create();
                    bigDataProgressDialog.show();

                    mHandler = new Handler();
                    mHandler.postDelayed(mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothLeService.setCharacteristicNotification(bigDataCharacteristic, true);
                            isBigDataScanning = true;
                        }
                    }, measBtDelay);

                }
            }
        });

        locationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationSearchView.clearFocus();

                final Dialog dialog = new Dialog(DeviceDatabaseActivity.this);
                // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before
                // setContentView.
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.device_settings);

                // The developer mode section is always hidden on this screen.
                LinearLayout developerModeLayout = dialog.findViewById(R.id.developer_mode_layout);
                developerModeLayout.setVisibility(View.GONE);
                ImageButton returnButton = dialog.findViewById(R.id.settings_return_button);
                ImageButton figureTimerButton = dialog.findViewById(R.id.figure_timer_button);
                ImageButton timeDataTimerButton = dialog.findViewById(R.id.time_data_timer_button);
                ImageButton sensorRangeButton = dialog.findViewById(R.id.sensor_range_button);
                ImageButton runningLevelButton = dialog.findViewById(R.id.running_level_button);
                ImageButton measurementLengthButton = dialog.findViewById(R.id.measurement_length_button);
                ImageButton amplitudeCalibrationButton = dialog.findViewById(R.id.wakeup_level_button);

                figureTimerTextView = dialog.findViewById(R.id.figure_timer);
                timeDataTimerTextView = dialog.findViewById(R.id.time_data_timer);
                sensorRangeTextView = dialog.findViewById(R.id.sensor_range);
                runningLevelTextView = dialog.findViewById(R.id.running_level);
                sampleRateTextView = dialog.findViewById(R.id.measurement_length);
                amplitudeCalibrationTextView = dialog.findViewById(R.id.amplitude_calibration);

                // Shows the values currently held in the fields. Fields never assigned show 0.0.
                figureTimerTextView.setText(String.valueOf(figureTimer));
                timeDataTimerTextView.setText(String.valueOf(timeDataTimer));
                sensorRangeTextView.setText(String.valueOf(sensorRange));
                runningLevelTextView.setText(String.valueOf(runningLevel));
                sampleRateTextView.setText(String.valueOf(sampleRate));
                amplitudeCalibrationTextView.setText(String.valueOf(amplitudeCalibration));

                returnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                figureTimerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The prompt gives a 30 minute minimum, matching the 30 passed as the last
                        // argument.
                        changeCharacteristicDialog(FLOAT, "Figure timer", "Set new value (min 30 minutes)", figureTimerCharacteristic, v.getContext(), null, 30);
                    }
                });

                timeDataTimerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeCharacteristicDialog(FLOAT, "Time data timer", "Set new value (min 360 minutes)", timeDataTimerCharacteristic, v.getContext(), null, 360);
                    }
                });

                sensorRangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<Float> list = new ArrayList<>(Arrays.asList(1f, 2f, 3f, 4f));
                        // Only the codes 1 to 4 are offered. The prompt maps them to the ±2g, ±4g,
                        // ±8g and ±16g ranges.
                        changeCharacteristicDialog(FLOAT, "Sensor range", "Set new value (1 - 4)\n\n1 = \u00b12g\n2 = \u00b14g\n3 = \u00b18g\n4 = \u00b116g", sensorRangeCharacteristic, v.getContext(), list, 0);
                    }
                });

                runningLevelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<Float> list = new ArrayList<>(Arrays.asList(0.2f, 0.5f, 1f, 3f, 10f));
                        changeCharacteristicDialog(FLOAT, "Running level", "Set new value", runningLevelCharacteristic, v.getContext(), null, 0);
                    }
                });

                measurementLengthButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeCharacteristicDialog(FLOAT, "Sample rate", "Set new value", measurementLengthCharacteristic, v.getContext(), null, 0);
                    }
                });

                amplitudeCalibrationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<Integer> available = new ArrayList<>(Arrays.asList(1, 10, 30));
                        changeCharacteristicDialog(FLOAT, "Amplitude calibration", "Set new value", amplitudeCalibrationCharacteristic, v.getContext(), null, 0);
                    }
                });

                dialog.setCancelable(false);
                dialog.show();
                // Width MATCH_PARENT (-1), height WRAP_CONTENT (-2). This is applied after show().
                dialog.getWindow().setLayout(-1, -2);
            }
        });

        createLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationSearchView.clearFocus();

                final Dialog dialog = new Dialog(DeviceDatabaseActivity.this);
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.create_location_dialog);

                final EditText locationNameEditText = dialog.findViewById(R.id.create_location_name);
                Button createLocationConfirmButton = dialog.findViewById(R.id.create_location_create_button);
                Button createLocationCancelButton = dialog.findViewById(R.id.create_location_cancel_button);

                createLocationConfirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String text = locationNameEditText.getText().toString();

                        // The name needs at least one word character (letter, digit or
                        // underscore). Names made only of spaces or punctuation are ignored, and
                        // the dialog stays open.
                        if (text.length() > 0 && text.matches(".*\\w.*")) {
                            // One timestamp is shared by the server request and the offline row,
                            // so both records carry the same time.
                            final long ts = System.currentTimeMillis();

                            final JSONObject vrmsObject = new JSONObject();
                            try {
                                vrmsObject.put("_name", "vrms");
                                vrmsObject.put("_seqName", "defaultVrms");
                                vrmsObject.put("_quantity", "mm/s");
                                vrmsObject.put("_type", "RMS");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final JSONObject envelopeObject = new JSONObject();
                            try {
                                envelopeObject.put("_name", "envelope");
                                envelopeObject.put("_seqName", "defaultEnvelope");
                                envelopeObject.put("_quantity", "grav");
                                envelopeObject.put("_type", "maxabs");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final JSONArray indicatorArray = new JSONArray();
                            indicatorArray.put(vrmsObject);
                            indicatorArray.put(envelopeObject);

                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("_mac", mDeviceAddress.toLowerCase());
                                // Location names are sent and stored lowercased. locationName is
                                // set later to the text as typed.
                                jsonObject.put("_locationName", text.toLowerCase());
                                jsonObject.put("_timestamp", ts);
                                // org.json removes a key when put() is given null, so _rate,
                                // _gpeak and _values are left out of the body entirely.
                                jsonObject.put("_rate", null);
                                jsonObject.put("_gpeak", null);
                                jsonObject.put("_values", null);
                                jsonObject.put("_indicators", indicatorArray);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            StringRequest postRequest = new StringRequest(Request.Method.POST, restURL2,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            System.out.println("RESPONSE TESTI = " + response + timeSignalStatusCode);
                                            getData();
                                            dialog.dismiss();
                                            // The lookup below runs on the background thread and
                                            // is not awaited. locationId may still hold its
                                            // previous value while the limit and trend requests
                                            // below start.
                                            locationName = text;

                                            serialExecutor.execute(new Runnable() {
                                                public void run() {
                                                    // The id is resolved by the name as typed, scoped to
                                                    // the current owner.
                                                    locationId = db.locationDao().findIdByName(locationName, ownerID);
                                                }
                                            });
                                            toolBar.setTitle(locationName);
                                            bigDataButton.setEnabled(true);
                                            loadDataDialog = getDialogProgressBar("Fetching data..").create();
                                            loadDataDialog.show();
                                            getLimits(restURL, locationName, true);
                                            getTrendData(locationName);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            System.out.println("ROBIN RESPONSE ERROR TESTI = " + error);
                                            Toast.makeText(getApplicationContext(), "Location creation failed.", Toast.LENGTH_LONG).show();

                                            // The error path stores the location locally in the
                                            // same way as the offline branch below.
                                            final JSONObject sensorPostData = new JSONObject();
                                            try {
                                                sensorPostData.put("_locationName", text.toLowerCase());
                                                sensorPostData.put("_gpeak", 0);
                                                sensorPostData.put("_rpm", 0.0);
                                                sensorPostData.put("_envelope", envelopeObject);
                                                sensorPostData.put("_vrms", vrmsObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            serialExecutor.execute(new Runnable() {
                                                public void run() {
                                                    // An insert exception is swallowed and the id is
                                                    // still looked up by name. If a location with this
                                                    // name already exists, the empty row attaches to it.
                                                    try {
                                                        LocationEntity locationEntity = new LocationEntity(text.toLowerCase(), ownerID);
                                                        db.locationDao().insertLocation(locationEntity);
                                                    } catch (Exception e1) {
                                                    } finally {
                                                        try {
                                                            db.timeSignalDao().insertEmptyData(db.locationDao().findIdByName(text.toLowerCase(), ownerID),
                                                                    ts, sensorPostData.toString(), false, 0, mDeviceAddress.toLowerCase(), 0f);
                                                        } catch (Exception e2) {
                                                        } finally {
                                                            // Reached on every outcome, so the list is always
                                                            // refreshed and the dialog always closes.
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    getData();
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            });

                                            Toast.makeText(getApplicationContext(), "Request is pending.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                            ) {
                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    // String.getBytes() uses the platform default charset, which
                                    // on Android is UTF-8.
                                    return jsonObject.toString().getBytes();
                                }

                                @Override
                                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                    // Volley calls this on a worker thread, so the toast is posted
                                    // to the main looper. Only status 200 shows it. Other 2xx
                                    // codes still reach onResponse, just without the toast.
                                    if (response.statusCode == 200) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), "Location created successfully.", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    return super.parseNetworkResponse(response);
                                }

                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> headers = new HashMap<>();
                                    // The token is read on every call, so the current
                                    // LoginActivity.accessKey is sent.
                                    headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                                    return headers;
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json";
                                }
                            };

                            // Every attempt uses a 30000 ms timeout.
                            postRequest.setRetryPolicy(new RetryPolicy() {
                                @Override
                                public int getCurrentTimeout() {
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

                            ServiceManager serviceManager = new ServiceManager(getApplicationContext());
                            // The request goes to the server only when a network is available and
                            // the user is logged in. Otherwise the location and an empty
                            // time-signal row are written to the local database.
                            if (serviceManager.isNetworkAvailable() && LoginActivity.loggedIn) {
                                System.out.println("ROBIN ON NETTI");
                                mRequestQueue.add(postRequest);
                            } else {

                                System.out.println("ROBIN EI OO NETTIÄ");

                                final JSONObject sensorPostData1 = new JSONObject();

                                try {
                                    sensorPostData1.put("_locationName", text.toLowerCase());
                                    sensorPostData1.put("_gpeak", 0);
                                    sensorPostData1.put("_rpm", 0.0);
                                    sensorPostData1.put("_envelope", envelopeObject);
                                    sensorPostData1.put("_vrms", vrmsObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Same sequence as the error path: insert, then look up the id by
                                // lowercased name, then refresh the UI whatever happened.
                                serialExecutor.execute(new Runnable() {
                                    public void run() {
                                        try {
                                            LocationEntity locationEntity = new LocationEntity(text.toLowerCase(), ownerID);
                                            db.locationDao().insertLocation(locationEntity);
                                        } catch (Exception e) {
                                        } finally {
                                            try {
                                                db.timeSignalDao().insertEmptyData(db.locationDao().findIdByName(text.toLowerCase(), ownerID),
                                                        ts, sensorPostData1.toString(), false, 0, mDeviceAddress.toLowerCase(), 0f);
                                            } catch (Exception e1) {
                                            } finally {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        getData();
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                                Toast.makeText(getApplicationContext(), "Request is pending.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                createLocationCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setCancelable(false);
                dialog.show();
                dialog.getWindow().setLayout(-1, -2);
            }
        });

        limitSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationSearchView.clearFocus();

                final Dialog dialog = new Dialog(DeviceDatabaseActivity.this);
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.limit_settings);

                final EditText vrmsWarningEditText = dialog.findViewById(R.id.vrms_warning);
                final EditText vrmsAlarmEditText = dialog.findViewById(R.id.vrms_alarm);
                final EditText gpeakWarningEditText = dialog.findViewById(R.id.gpeak_warning);
                final EditText gpeakAlarmEditText = dialog.findViewById(R.id.gpeak_alarm);
                final EditText envelopeWarningEditText = dialog.findViewById(R.id.envelope_warning);
                final EditText envelopeAlarmEditText = dialog.findViewById(R.id.envelope_alarm);
                Button confirmButton = dialog.findViewById(R.id.limit_confirm);
                Button cancelButton = dialog.findViewById(R.id.limit_cancel);

                // The limits are Float objects. A limit not loaded yet is null and appears as the
                // text "null".
                vrmsWarningEditText.setText(String.valueOf(vrmsWarningLimit));
                vrmsAlarmEditText.setText(String.valueOf(vrmsAlarmLimit));
                gpeakWarningEditText.setText(String.valueOf(gpeakWarningLimit));
                gpeakAlarmEditText.setText(String.valueOf(gpeakAlarmLimit));
                envelopeWarningEditText.setText(String.valueOf(envelopeWarningLimit));
                envelopeAlarmEditText.setText(String.valueOf(envelopeAlarmLimit));

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each call passes the alarm value before the warning value. The last
                        // argument is the limit type code, 1 to 4.
                        setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(vrmsAlarmEditText.getText().toString()),
                                Float.parseFloat(vrmsWarningEditText.getText().toString()), 1);
                        setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(gpeakAlarmEditText.getText().toString()),
                                Float.parseFloat(gpeakWarningEditText.getText().toString()), 2);
                        setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(gpeakAlarmEditText.getText().toString()),
                                Float.parseFloat(gpeakWarningEditText.getText().toString()), 3);
                        setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(envelopeAlarmEditText.getText().toString()),
                                Float.parseFloat(envelopeWarningEditText.getText().toString()), 4);
                        dialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setCancelable(false);
                dialog.show();
                dialog.getWindow().setLayout(-1, -2);
            }
        });

        // The adapter is filtered on every keystroke as well as on submit. Returning false leaves
        // SearchView's default handling in place.
        locationSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                expandableListAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                expandableListAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }
}
