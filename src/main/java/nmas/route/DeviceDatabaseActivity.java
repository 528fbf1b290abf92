/*
 * Runs the screen for one sensor from three asynchronous sources, all of which end on the main
 * thread: broadcasts from BluetoothLeService, Volley responses from the REST service, and Room
 * work queued one task at a time on serialExecutor. At startup the owner is resolved on the
 * executor, and getData then fills the location list. Opening a location (by list click, by a name
 * the sensor pushes, or by creating one) sets locationName, queues the locationId lookup and fires
 * getLimits and getTrendData; the trend response then calls getTimeSignalData, whose result
 * fillTimeSignalGraph plots together with its FFT. A capture starts when the measure button writes
 * "meas" and enables notifications; storeBigData collects the chunks into bigData until
 * numOfTotalBytes is reached, checks the result and passes a good capture to postTimeSignal.
 * Capture and location posts that fail or cannot be sent are written to the database, and failed
 * reads fall back to the cached rows.
 */
package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.sqlite.db.SimpleSQLiteQuery;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nmas.route.db.LocationDao;
import nmas.route.db.LocationEntity;
import nmas.route.db.MyDatabase;
import nmas.route.db.TimeSignalEntity;
import nmas.route.db.TrendDataEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one sensor, identified by the DEVICE_ADDRESS and DEVICE_TYPE intent extras. It
 * connects through BluetoothLeService, shows the connection state, reads the sensor's settings from
 * known GATT characteristics and changes them. It lists the owner's locations from the REST
 * service, or from the local database when offline, and creates, opens and deletes them. A big
 * data capture from the sensor is validated and posted, or stored locally when offline or when the
 * post fails. For the open location it edits the alarm limits and shows a trend chart that
 * switches between VRMS, Gpeak and Envelope with per-metric warning and alarm lines, and a
 * time-signal chart that feeds an FFT chart shown either in g or in mm/s.
 */
public class DeviceDatabaseActivity extends Activity {
    /**
     * Intent extra keys. onCreate reads the address and the type byte; a missing type reads as 0
     * and is handled like the first device type.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_TYPE = "DEVICE_TYPE";

    private int timeSignalStatusCode;
    // defines the info from the active location
    private int ownerID;
    /**
     * Filled on the executor from the owner table, from LoginActivity.keyOwner, or by the
     * chooseOwner dialog. ownerID is then looked up from it, and ownerID scopes every location
     * query and insert in this class.
     */
    private String ownerName;
    /**
     * Room id of the open location. It is resolved on serialExecutor from locationName and
     * ownerID, so database tasks queued after the lookup see the new id. Main-thread code that
     * runs right after a location is opened may still see the previous id.
     */
    private int locationId;
    /**
     * Static, so the list is shared by every instance of this activity. It is read only by the
     * STRING branch of changeCharacteristicDialog, which sorts it and offers it as drop-down
     * suggestions.
     */
    static ArrayList<String> names = new ArrayList<String>();

    private Button timeStampRefresh;

    /**
     * Used as the action bar. Its title shows the open location's name and is set back to empty
     * after that location is deleted.
     */
    Toolbar toolBar;

    /**
     * Assigned in onCreateOptionsMenu, which invalidateOptionsMenu re-runs. The RSSI and
     * disconnect branches of the receiver set its icon directly, so they rely on the menu already
     * having been created.
     */
    private MenuItem rssiStrengthBar;

    /**
     * MAC address from the intent. It is lowercased wherever it goes into JSON or the database,
     * and passed as given to connect().
     */
    private String mDeviceAddress;
    /**
     * Set in onServiceConnected and cleared on service loss or in onDestroy. Button and menu
     * handlers call it directly, so they rely on the binding having completed first.
     */
    private BluetoothLeService mBluetoothLeService;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Set by the connected broadcast and cleared by the disconnected one. The five-second retry
     * loop stops once it is true, and onCreateOptionsMenu uses it to show either Connect or
     * Disconnect.
     */
    private boolean mConnected = false;
    /**
     * Turns true when displayGattServices reaches the last characteristic of the settings service,
     * and false again on disconnect. The measure button reads it to decide whether it must connect
     * and wait before writing "meas".
     */
    private boolean dataLoaded = false;
    /**
     * Created by the measure button. storeBigData also posts its reset sequence on this handler,
     * and onDestroy clears every message on it.
     */
    private Handler mHandler;
    /**
     * Holds the most recently posted step; each new postDelayed overwrites it, so only the last
     * step is reachable through this field.
     */
    private Runnable mRunnable;

    // defines the limits the user has set
    private Float vrmsWarningLimit = 0.0f, vrmsAlarmLimit = 0.0f, gpeakWarningLimit = 0.0f, gpeakAlarmLimit = 0.0f, envelopeWarningLimit = 0.0f, envelopeAlarmLimit = 0.0f;

    private LineData warningSeries, alarmSeries;

    // Charts
    LineChart timeSignalGraph;
    /**
     * The trend chart x values are epoch-millisecond stamps. The FFT chart x values are
     * frequencies in Hz.
     */
    LineChart fftGraph, trendGraph;
    private GraphView timeSignalGraphView;
    LineGraphSeries<DataPoint> dPoint;
    private boolean firstTrendGraphDraw = true;
    /**
     * Signal fetches go through requestQueue and limit updates through mRequestQueue, so both must
     * be initialised before either method is called.
     * The queue, locationId, db and serialExecutor must all be set before getLimits is called. The
     * listeners use them without a null check.
     */
    private RequestQueue mRequestQueue;
    /**
     * Of these, only bigDataSize is assigned in this class: getDialogProgressBar builds a new one
     * for each dialog, and storeBigData writes the capture percentage into it.
     */
    private TextView lastTimeStamp, chosenPoint, bigDataTime, lastBigDataTime, bigDataSize, bigDataPackets;
    /**
     * The measure button stays disabled until a location is open. It is disabled again while a
     * capture runs and after a location is deleted.
     */
    private ImageButton bigDataButton, locationSettingsButton, limitSettingsButton, createLocationButton;
    private LinearLayout developerMode;
    private LinearLayout calibrationLayout;
    /**
     * Assigned each time the settings dialog opens. Until the dialog has opened once they are
     * null; displayData's try blocks absorb the resulting exception, and the value is still cached
     * in its float field.
     */
    TextView runningLevelTextView, amplitudeCalibrationTextView, sampleRateTextView, figureTimerTextView, sensorRangeTextView, timeDataTimerTextView;
    String lastStamp;
    /**
     * runnable drives the five-second connection retry and runnable2 the delayed service scan.
     * onDestroy removes both when they were created.
     */
    Runnable runnable, runnable2;
    int retryCounter = 0;
    Handler handler, handler2;
    /**
     * Time the first chunk of the current capture arrived; it is only logged.
     */
    Date timeStart;
    SearchView locationSearchView;
    // defines the request queue for the REST requests
    private RequestQueue requestQueue;
    // defines the REST url for the server
    private String restURL = RestRequests.url +"locations";
    /**
     * Endpoint for captures. It receives full time signals from postTimeSignal and an empty
     * measurement when a location is created.
     */
    private String restURL2 = RestRequests.url +"sensorData";
    /**
     * Empty until a location is opened; the delete menu item acts only when its length is above 0.
     * Names from the list keep the server's case, and requests lowercase them.
     */
    private String locationName = "";
    /**
     * Replaced with a new list on every getData call. displayListData sorts it in place before
     * handing it to the adapter.
     */
    private List<String> locationList;
    /**
     * Filled from the owner table on the executor only when offline with more than one stored
     * owner, and then shown in chooseOwner's spinner.
     */
    private List<String> ownerList;
    // defines the database access objects for the Android Room database
    MyDatabase db;
    LocationDao locationDao;
    /**
     * A single worker thread, wrapped by serialExecutor, so queued database tasks run one after
     * another off the main thread in the order they were queued.
     */
    private Executor executor;
    // defines the SerialExecutor that runs the database work in the background
    private SerialExecutor serialExecutor;
    /**
     * storeBigData appends chunks only while this is true. It is set once notifications are
     * enabled and cleared after a capture passes the checks; after a faulty capture it stays set.
     */
    boolean isBigDataScanning = false;
    /**
     * True between the first chunk of a capture and its completion, so tStart marks the first
     * chunk rather than every chunk.
     */
    private boolean isTimerOn = false;
    /**
     * Counts the chunks appended in the current capture; it is reset to 0 after a good capture.
     */
    private int bigDataCounter = 0;
    /**
     * Integer percent of numOfTotalBytes received so far. getDialogProgressBar resets it when it
     * builds the "Receiving data..." dialog.
     */
    int dataPercentage = 0;
    /**
     * Delay in ms between writing "meas" and enabling notifications when the sensor is already
     * loaded: 2000 for device type 0 and 200 otherwise.
     */
    int measBtDelay = 200;
    CheckBox deviceCheckBox, databaseCheckBox;
    /**
     * Each of these is replaced by a new dialog whenever its flow starts again. Only the latest
     * instance is dismissed by the code that finishes that flow.
     */
    AlertDialog connectProgressDialog, bigDataProgressDialog, loadDataDialog;
    ExpandableListView expandableListView;
    /**
     * Last values read from the sensor, little-endian floats parsed in displayData. They are 0.0
     * until their reads arrive.
     */
    private float runningLevel, amplitudeCalibration, sampleRate, figureTimer, sensorRange, timeDataTimer;
    /**
     * Filled by displayGattServices when a discovered characteristic has a matching UUID. A
     * characteristic the sensor does not expose stays null.
     */
    private BluetoothGattCharacteristic runningLevelCharacteristic, amplitudeCalibrationCharacteristic, sensorRangeCharacteristic, timeDataTimerCharacteristic;
    private BluetoothGattCharacteristic alarmLimitCharacteristic, warningLimitCharacteristic;
    private BluetoothGattCharacteristic notifyTestCharacteristic;
    private BluetoothGattCharacteristic figureTimerCharacteristic;
    private BluetoothGattCharacteristic bigDataCharacteristic;
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattCharacteristic measurementLengthCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Null until displayListData first runs, which is why the search listener checks it before
     * filtering.
     */
    CustomExpandableListAdapter expandableListAdapter;
    List<String> expandableListTitle;
    ProgressBar progressBar2;
    // Chart buttons
    Button envelopeChartButton, vrmsChartButton, gpeakChartButton, fftGButton, fftMmsButton;
    /**
     * Custom scroll view whose scrolling disableScrollOnTouch switches off while a chart is
     * pressed.
     */
    CustomScrollView scrollView;
    /**
     * Start and end in ms of a capture; their difference, in seconds, is saved to shared
     * preferences.
     */
    private long tStart, tEnd;
    ArrayAdapter<String> adapter;
    /**
     * Device generation from the intent. Types 0, 1 and 2 have their own capture checks; any other
     * value triggers a warning toast and uses the same rate as 1 and 2.
     */
    byte deviceType;
    double maxY = 0, minY = 0, maxX = 0, minX = 0;
    /**
     * Type codes for changeCharacteristicDialog, which selects the input type, validation and byte
     * encoding from them.
     */
    private int STRING = 0, INT = 1, FLOAT = 2;
    /**
     * RSSI range in dBm mapped linearly onto 0-100 %: -90 maps to 0, -65 to 50 and -40 to 100.
     */
    private int rssiMax = -40;
    private int rssiMin = -90;
    /**
     * Cleared when a logged-in user opens a sensor that is not in
     * DeviceListActivity.databaseSensors. postTimeSignal's success toast reads it.
     */
    private boolean sensorOwnership = true;
    /**
     * tsSampleRate comes from the device type and sets the x spacing of captures and the FFT bin
     * frequencies. tsSampleRate2 is the rate found in a capture's header; it is posted and stored
     * with that capture.
     */
    int tsSampleRate, tsSampleRate2;
    boolean dPointExists = false;
    private boolean mReturn = false;
    /**
     * Collects notification chunks until numOfTotalBytes is reached. It is reset after every
     * complete capture, whether good or faulty.
     */
    private ByteArrayOutputStream bigData = new ByteArrayOutputStream();
    int offset = 0;
    int numOfTotalBytes;
    /**
     * Three seconds of samples plus a three-float header.
     */
    int numOfTotalSamples;

    /**
     * Bound in onCreate. Once the service is up, it initialises Bluetooth, shows a progress
     * dialog, connects, and keeps retrying every five seconds until the connected broadcast sets
     * mConnected.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            System.out.println("ALEX TEST 1");
            // The binder is the service's LocalBinder, so the service object is called directly,
            // with no IPC.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If Bluetooth cannot be initialised, the activity closes. Any open connect dialog is
            // dismissed first so it does not outlive the window.
            if (!mBluetoothLeService.initialize()) {
                Log.e("ContentValues", "Unable to initialize Bluetooth");

                if (connectProgressDialog != null) {
                    connectProgressDialog.dismiss();
                }
                finish();
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            connectProgressDialog = getDialogProgressBar("Connecting...").create();
            // This dialog is dismissed in displayGattServices after services are found, or it
            // closes the activity through its Cancel button.
            connectProgressDialog.show();
            // The first attempt is made at once; the retry below starts 5 s later.
            mBluetoothLeService.connect(mDeviceAddress);

            // Retries the connection every five seconds until connected.
            handler = new Handler();
            // Each run re-posts itself before calling connect, so exactly one retry is pending
            // while disconnected. An exception from connect closes the activity.
            handler.postDelayed(runnable = new Runnable() {
                @Override
                public void run() {
                    // mConnected is flipped by the receiver on the main thread, the same thread
                    // this runnable runs on, so the check sees the latest value.
                    if(!mConnected){
                        try{
                            handler.postDelayed(this, 5000);
                            mBluetoothLeService.connect(mDeviceAddress);

                            System.out.println("mConnected FALSE");
                        }catch(Exception e){finish();}
                    }
                    else{
                        // Reached once connected. The current run has not re-posted, so the loop
                        // ends here.
                        handler.removeCallbacks(runnable);
                    }
                }
            }, 5000);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only reached if the service process goes away. Later handlers that dereference the
            // service then rely on a new binding.
            mBluetoothLeService = null;
        }
    };


    /**
     * Registered in onResume and unregistered in onPause, so it handles the service's broadcasts
     * only while the screen is in the foreground. Each action updates shared state that buttons
     * and callbacks read later.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // Setting this stops the five-second retry loop at its next run.
                mConnected = true;
                updateConnectionState(R.string.connected);
                invalidateOptionsMenu();
                // RSSI polling starts only on connect and is stopped on disconnect and in
                // onDestroy.
                mBluetoothLeService.updateRssi(true);

            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // The service is told to disconnect even on an unsolicited drop. The later connect
                // from the menu, the measure button or onResume then starts from a closed link.
                mBluetoothLeService.disconnect();
                mBluetoothLeService.updateRssi(false);
                mConnected = false;
                // The next measure press then takes the connect-and-poll path, because
                // characteristics must be rediscovered before "meas" can be written.
                dataLoaded = false;
                // The icon goes back to the empty signal at once, without waiting for an RSSI
                // broadcast.
                rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal0));
                updateConnectionState(R.string.disconnected);
                invalidateOptionsMenu();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // The MTU request is sent first and the service list is read 1 s later. handler2
                // and runnable2 are kept so onDestroy can cancel a scan that has not run yet.
                mBluetoothLeService.requestMtuSize();
                handler2 = new Handler();
                handler2.postDelayed(runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    }
                }, 1000);

            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The value bytes and the characteristic they came from travel together, and
                // displayData picks the field to update from the characteristic's UUID.
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                BluetoothGattCharacteristic dataChar = intent.getParcelableExtra(BluetoothLeService.EXTRA_DATA2);

                displayData(data, dataChar);


            } else if (BluetoothLeService.BIG_DATA_AVAILABLE.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Each notification chunk is appended to bigData. storeBigData ignores chunks
                // unless a capture is in progress.
                storeBigData(data);


            } else if (BluetoothLeService.LOCATION_CHANGED.equals(action)) {
                // The sensor reports the name written to its name characteristic.
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                BluetoothGattCharacteristic dataChar = intent.getParcelableExtra(BluetoothLeService.EXTRA_DATA2);
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                System.out.println("ALEX NIMEN P\u00c4IVITYS: " + new String(data));
                // "meas" and "reset" are the two command strings this class writes to
                // nameCharacteristic, so they are not taken as location names.
                if(!new String(data).equals("meas") && !new String(data).equals("reset")) {
                    // The bytes are decoded with the platform default charset, and the name keeps
                    // the case the sensor sent.
                    locationName = new String(data);
                    // The id lookup is queued and the title is set without waiting for it; the
                    // cache writes of the getLimits call below queue after it, so they use the new
                    // id.
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            locationId = db.locationDao().findIdByName(locationName, ownerID);
                        }
                    });
                    toolBar.setTitle(locationName);
                    bigDataButton.setEnabled(true);

                    // Only the limits are fetched here; no trend or time-signal load is started
                    // for a name that comes from the sensor.
                    getLimits(restURL, locationName, true);
                }


            } else if (BluetoothLeService.RSSI_UPDATE_AVAILABLE.equals(action)) {

                // A missing extra reads as 0 dBm, which maps to 180 % and shows the full-signal
                // icon.
                int rssi = intent.getIntExtra(BluetoothLeService.EXTRA_DATA, 0);
                // Integer arithmetic. Worked example: rssi -60 gives (30 * 100) / 50 = 60, which
                // falls in the 55-70 band and shows signal4. Values below -90 give negative
                // percentages and show signal0.
                int percentage = ((rssi-rssiMin) * 100) / (rssiMax - rssiMin);
                System.out.println("Percentage = " + percentage);
                System.out.println("RSSI = " + rssi);
                // Stands apart from the else-if chain below, but every branch of that chain
                // requires a value under 85, so exactly one icon is set for any percentage.
                if(percentage >= 85){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal6));
                }
                if(percentage < 85 && percentage >= 70){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal5));
                }
                else if(percentage < 70 && percentage >= 55){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal4));
                }
                else if(percentage < 55 && percentage >= 40){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal3));
                }
                else if(percentage < 40 && percentage >= 25){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal2));
                }
                else if(percentage < 25 && percentage >= 10){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal1));
                }
                else if(percentage < 10){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal0));
                }
            }
        }
    };

    /**
     * Wires up the views and charts, sets up the database, executor and both request queues,
     * resolves the owner in the background, reads the device type, binds the service and installs
     * the button handlers. db, serialExecutor and requestQueue must exist before the owner task
     * runs, because that task ends in getData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_database);
        final Intent intent = getIntent();

        // The toolbar takes the place of the action bar; its title stays empty until a location is
        // opened.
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
        // All three charts stay disabled until their fill methods have data, and those methods
        // enable them.
        trendGraph.setEnabled(false);
        timeSignalGraph.setEnabled(false);
        fftGraph.setEnabled(false);
        fftGButton = findViewById(R.id.fft_g_button);
        fftMmsButton = findViewById(R.id.fft_mms_button);
        gpeakChartButton = findViewById(R.id.gpeak_chart_button);
        envelopeChartButton = findViewById(R.id.envelope_chart_button);
        vrmsChartButton = findViewById(R.id.vrms_chart_button);
        // Trend entries use epoch-millisecond stamps as x values, and this formatter turns them
        // into axis labels.
        trendGraph.getXAxis().setValueFormatter(new LineChartXAxisValueFormatter());

        // One marker instance is shared by the time-signal and FFT charts; the trend chart has its
        // own date marker.
        CustomMarkerView mv = new CustomMarkerView(this, R.layout.custom_marker);
        CustomDateMarkerView dateMarkerView = new CustomDateMarkerView(this, R.layout.custom_marker);
        trendGraph.setMarker(dateMarkerView);
        timeSignalGraph.setMarker(mv);
        fftGraph.setMarker(mv);

        locationSettingsButton = findViewById(R.id.location_settings_button);
        bigDataButton = findViewById(R.id.big_data_dialog_button);
        createLocationButton = findViewById(R.id.create_location_button);
        limitSettingsButton = findViewById(R.id.limit_settings_button);
        // Enabled only at the end of fillTrendGraph, and only when logged in, so limits can be
        // edited only once a trend has been drawn.
        limitSettingsButton.setEnabled(false);
        // The trend and time-signal loads dismiss it, also for a location the sensor named.
        loadDataDialog = new AlertDialog.Builder(this).create();

        // Filled by the owner task below before chooseOwner shows it.
        ownerList = new ArrayList<>();
        // The database instance lives in the Application, so it outlives this activity.
        db = ((DatabaseApplication) getApplicationContext()).getMyDatabase();
        executor = Executors.newSingleThreadExecutor();
        // Every database task in this class goes through this one executor, so the tasks never
        // overlap and run in the order they were queued.
        serialExecutor = new SerialExecutor(executor);
        // requestQueue carries the list, trend, time-signal and delete requests. mRequestQueue,
        // created below, carries the posts and limit requests.
        requestQueue = Volley.newRequestQueue(this);
        // Kept so the background task can pass the activity to chooseOwner.
        final Context context = this;

        // Resolve the owner: let the user pick when several are stored offline, otherwise load data directly
        serialExecutor.execute(new Runnable() {
            // Runs on the executor because the owner DAO calls must stay off the main thread; all
            // UI work is posted back with runOnUiThread.
            public void run() {
                try {

                    // Three cases. Offline with several stored owners, the user picks one. Offline
                    // with exactly one, that owner is used. Otherwise, logged in or offline with
                    // none stored, LoginActivity.keyOwner is used.
                    if (!LoginActivity.loggedIn && db.ownerDao().count() > 1) {

                        System.out.println("ROBIN OWNERS " + db.ownerDao().count());
                        ownerList.addAll(db.ownerDao().getAllOwners());
                        System.out.println("ROBIN OWNERS " + String.valueOf(ownerList));

                        // The chooser is a dialog, so it is built on the UI thread. getData runs
                        // only after the user confirms.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                System.out.println("ROBINROBINROBIN");
                                chooseOwner(context);
                            }
                        });
                    } else if (!LoginActivity.loggedIn && db.ownerDao().count() == 1) {
                        // With one stored owner, its name is read and its id looked up, and the
                        // list is loaded at once.
                        ownerName = db.ownerDao().getOwner();
                        ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getData();
                            }
                        });
                    } else {
                        // When logged in, the owner comes from the login; its id is still read
                        // from the local owner table.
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
                    // An exception in the lookups is only printed, and the finally block still
                    // runs.
                    e.printStackTrace();
                } finally {
                    // With no stored owner there is no ownerID to file new locations under, so
                    // creating a location is switched off.
                    if (db.ownerDao().count() == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                createLocationButton.setEnabled(false);
                            }
                        });
                    }
                }
            }
        });


        System.out.println("ROBIN LOCATION = " + locationName + " LOCATION LENGTH = " + locationName.length());

        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        // The type byte is read before the rates below are chosen.
        deviceType = intent.getByteExtra(EXTRAS_DEVICE_TYPE, (byte) 0);

        // Device table: type 0 samples at 9765 Hz and waits 2000 ms before notifications; types 1
        // and 2 sample at 13333 Hz and wait 200 ms; other types get the 1/2 values plus a warning.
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

        // Worked numbers: type 0 gives 9765 * 3 + 3 = 29298 floats, or 117192 bytes; types 1 and 2
        // give 13333 * 3 + 3 = 40002 floats, or 160008 bytes. These lengths are what storeBigData
        // waits for and checks.
        numOfTotalSamples = tsSampleRate * 3 + 3;
        numOfTotalBytes = numOfTotalSamples * 4;

        // Created after the owner task was queued. It is used only by getLimits, setLimits and the
        // posts, which all run later from user actions or responses.
        mRequestQueue = Volley.newRequestQueue(this);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. Connecting continues in
        // mServiceConnection once the binding completes.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Only logged-in users are checked. The MAC is lowercased to match the stored sensor list.
        if (LoginActivity.loggedIn) {
            if (!DeviceListActivity.databaseSensors.contains(mDeviceAddress.toLowerCase())) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Sensor with MAC-address " + mDeviceAddress + " does not belong to " +
                        "this user. Measured data won't be sent forward.");
                // The flag is set before the notice is shown; postTimeSignal reads it when a post
                // succeeds.
                sensorOwnership = false;

                alertDialogBuilder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                // Not cancelable, so the user must tap Ok.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }

        // Enabled later by a list click, a name pushed by the sensor, or a newly created location.
        bigDataButton.setEnabled(false);
        bigDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Takes focus off the search field before any dialog opens.
                locationSearchView.clearFocus();
                // Kept disabled for the whole capture; storeBigData enables it again when the
                // capture completes.
                bigDataButton.setEnabled(false);

                // Not yet connected: connect, then poll once a second (first check after 2 s)
                // until dataLoaded turns true. After that, at +1 s show the progress dialog, at +2
                // s write "meas", and at +3 s enable big-data notifications. The poll keeps
                // rescheduling itself for as long as dataLoaded stays false, until onDestroy.
                if (!dataLoaded) {
                    // Built each time; displayGattServices dismisses it when it reaches the last
                    // characteristic.
                    connectProgressDialog = getDialogProgressBar("Connecting...").create();
                    connectProgressDialog.show();
                    mBluetoothLeService.connect(mDeviceAddress);

                    // A new handler replaces any earlier one, and storeBigData later posts its
                    // reset steps on this one.
                    mHandler = new Handler();
                    mHandler.postDelayed(mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Re-posts itself each second while services are still loading.
                            if (!dataLoaded) {
                                mHandler.postDelayed(this, 1000);
                                System.out.println("mConnected FALSE");
                            } else {
                                // The three steps are timed from the moment loading is seen to be
                                // done: dialog at +1 s, "meas" at +2 s, notifications at +3 s.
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
                                        // Chunks count only from here on, because storeBigData
                                        // appends only while isBigDataScanning is set.
                                        mBluetoothLeService.setCharacteristicNotification(bigDataCharacteristic, true);
                                        isBigDataScanning = true;
                                    }
                                }, 3000);
                            }
                        }
                    }, 2000);

                } else {
                    // Already loaded: the command goes out at once and notifications follow after
                    // measBtDelay, e.g. 2000 ms for a type 0 sensor.
                    mBluetoothLeService.writeCharacteristic(nameCharacteristic, "meas".getBytes());
                    bigDataProgressDialog = getDialogProgressBar("Receiving data...").create();
                    bigDataProgressDialog.show();

                    // storeBigData's faulty-capture handling posts on this handler, so a capture
                    // is always started through this button.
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

        // Shows the cached sensor settings. Each Set button opens changeCharacteristicDialog for
        // its characteristic with its own allowed values or minimum.
        locationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationSearchView.clearFocus();

                final Dialog dialog = new Dialog(DeviceDatabaseActivity.this);
                // The feature must be requested before setContentView.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.device_settings);

                // The developer section of the layout is hidden here.
                LinearLayout developerModeLayout = dialog.findViewById(R.id.developer_mode_layout);
                developerModeLayout.setVisibility(View.GONE);
                ImageButton returnButton = dialog.findViewById(R.id.settings_return_button);
                ImageButton figureTimerButton = dialog.findViewById(R.id.figure_timer_button);
                ImageButton timeDataTimerButton = dialog.findViewById(R.id.time_data_timer_button);
                ImageButton sensorRangeButton = dialog.findViewById(R.id.sensor_range_button);
                ImageButton runningLevelButton = dialog.findViewById(R.id.running_level_button);
                ImageButton measurementLengthButton = dialog.findViewById(R.id.measurement_length_button);
                ImageButton amplitudeCalibrationButton = dialog.findViewById(R.id.wakeup_level_button);

                // The TextView fields are pointed at this dialog's views, so later reads from the
                // sensor update the open dialog.
                figureTimerTextView = dialog.findViewById(R.id.figure_timer);
                timeDataTimerTextView = dialog.findViewById(R.id.time_data_timer);
                sensorRangeTextView = dialog.findViewById(R.id.sensor_range);
                runningLevelTextView = dialog.findViewById(R.id.running_level);
                sampleRateTextView = dialog.findViewById(R.id.measurement_length);
                amplitudeCalibrationTextView = dialog.findViewById(R.id.amplitude_calibration);

                // These values were read when services were discovered; before that they show 0.0.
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
                        // minV 30 makes changeCharacteristicDialog reject anything under 30, e.g.
                        // 25. The FLOAT type writes the value as four little-endian bytes.
                        changeCharacteristicDialog(FLOAT, "Figure timer", "Set new value (min 30 minutes)", figureTimerCharacteristic, v.getContext(), null, 30);
                    }
                });

                timeDataTimerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same path with a minimum of 360, so 300 is rejected and 360 is accepted.
                        changeCharacteristicDialog(FLOAT, "Time data timer", "Set new value (min 360 minutes)", timeDataTimerCharacteristic, v.getContext(), null, 360);
                    }
                });

                sensorRangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<Float> list = new ArrayList<>(Arrays.asList(1f, 2f, 3f, 4f));
                        // Only 1, 2, 3 or 4 pass. arr.contains compares Float objects, so "2"
                        // parses to 2.0f and matches, while "2.5" does not.
                        changeCharacteristicDialog(FLOAT, "Sensor range", "Set new value (1 - 4)\n\n1 = \u00b12g\n2 = \u00b14g\n3 = \u00b18g\n4 = \u00b116g", sensorRangeCharacteristic, v.getContext(), list, 0);
                    }
                });

                runningLevelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<Float> list = new ArrayList<>(Arrays.asList(0.2f, 0.5f, 1f, 3f, 10f));
                        // Passed with no list and minV 0, so any value of 0 or more whose text
                        // starts with a digit is written.
                        changeCharacteristicDialog(FLOAT, "Running level", "Set new value", runningLevelCharacteristic, v.getContext(), null, 0);
                    }
                });

                measurementLengthButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same rule as running level: any value of 0 or more that starts with a
                        // digit is written.
                        changeCharacteristicDialog(FLOAT, "Sample rate", "Set new value", measurementLengthCharacteristic, v.getContext(), null, 0);
                    }
                });

                amplitudeCalibrationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<Integer> available = new ArrayList<>(Arrays.asList(1, 10, 30));
                        // No list reaches the dialog, so the minV-0 rule applies here too.
                        changeCharacteristicDialog(FLOAT, "Amplitude calibration", "Set new value", amplitudeCalibrationCharacteristic, v.getContext(), null, 0);
                    }
                });

                // Not cancelable, so the return button is the only way to close it.
                dialog.setCancelable(false);
                dialog.show();
                // Applied after show().
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // Creates a location by posting an empty measurement for it to the sensorData endpoint.
        // When offline or on failure, the location and a placeholder row are stored locally
        // instead.
        createLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationSearchView.clearFocus();

                final Dialog dialog = new Dialog(DeviceDatabaseActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.create_location_dialog);

                final EditText locationNameEditText = dialog.findViewById(R.id.create_location_name);
                Button createLocationConfirmButton = dialog.findViewById(R.id.create_location_create_button);
                Button createLocationCancelButton = dialog.findViewById(R.id.create_location_cancel_button);

                createLocationConfirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The raw text is kept for the title; JSON and database copies are
                        // lowercased.
                        final String text = locationNameEditText.getText().toString();

                        // Requires at least one word character: "  " and "--" are rejected, "a-1"
                        // is accepted.
                        if (text.length() > 0 && text.matches(".*\\w.*")) {
                            // One timestamp is shared by the post and by any local placeholder
                            // row.
                            final long ts = System.currentTimeMillis();

                            // The two default indicators sent with every new location and capture,
                            // one in mm/s and one in grav.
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

                            // The new location is identified by the lowercased MAC and name.
                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("_mac", mDeviceAddress.toLowerCase());
                                jsonObject.put("_locationName", text.toLowerCase());
                                jsonObject.put("_timestamp", ts);
                                // org.json removes a key when null is put, so _rate, _gpeak and
                                // _values are left out of the body.
                                jsonObject.put("_rate", null);
                                jsonObject.put("_gpeak", null);
                                jsonObject.put("_values", null);
                                jsonObject.put("_indicators", indicatorArray);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Goes on mRequestQueue with the retry policy set below, and only when
                            // online and logged in.
                            StringRequest postRequest = new StringRequest(Request.Method.POST, restURL2,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Runs on the main thread, as Volley delivers
                                            // responses there.
                                            System.out.println("RESPONSE TESTI = " + response + timeSignalStatusCode);
                                            // The list is reloaded from the server, which also
                                            // caches each returned name locally.
                                            getData();
                                            dialog.dismiss();
                                            // The new location becomes the open one, exactly as a
                                            // list click would make it.
                                            locationName = text;

                                            // The lookup is queued ahead of the cache writes from
                                            // the getLimits and getTrendData calls below, so those
                                            // writes use the new id.
                                            serialExecutor.execute(new Runnable() {
                                                public void run() {
                                                    // The list reload above caches the new name only after
                                                    // this task, so it is cached here first; the id is then
                                                    // resolved by the name, scoped to the current owner.
                                                    if (db.locationDao().checkIfExists(text.toLowerCase(), ownerID) == 0) {
                                                        db.locationDao().insertLocation(new LocationEntity(text.toLowerCase(), ownerID));
                                                    }
                                                    locationId = db.locationDao().findIdByName(locationName, ownerID);
                                                }
                                            });
                                            toolBar.setTitle(locationName);
                                            bigDataButton.setEnabled(true);
                                            // getTrendData and getTimeSignalData dismiss this
                                            // dialog on success or failure.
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
                                            // The failure is reported and the location is then
                                            // kept locally, so the user still sees it in the list.
                                            Toast.makeText(getApplicationContext(), "Location creation failed.", Toast.LENGTH_LONG).show();

                                            // The summary stored with the placeholder: zero gpeak
                                            // and rpm plus the two default indicators.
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

                                            // The insert is allowed to fail, for instance when the
                                            // name already exists for this owner. The placeholder
                                            // row is still attempted in finally, under whatever id
                                            // the name resolves to.
                                            serialExecutor.execute(new Runnable() {
                                                public void run() {
                                                    try {
                                                        LocationEntity locationEntity = new LocationEntity(text.toLowerCase(), ownerID);
                                                        db.locationDao().insertLocation(locationEntity);
                                                    } catch (Exception e1) {
                                                    } finally {
                                                        try {
                                                            // Stored with the boolean false and 0, the same
                                                            // values postTimeSignal stores for unsent captures.
                                                            db.timeSignalDao().insertEmptyData(db.locationDao().findIdByName(text.toLowerCase(), ownerID),
                                                                    ts, sensorPostData.toString(), false, 0, mDeviceAddress.toLowerCase(), 0f);
                                                        } catch (Exception e2) {
                                                        } finally {
                                                            // The list refresh and dialog close run even if both
                                                            // inserts failed.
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
                                    // The body is serialised with the platform default charset.
                                    return jsonObject.toString().getBytes();
                                }

                                @Override
                                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                    // parseNetworkResponse runs on a Volley worker thread, so the
                                    // toast is posted to the main looper.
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
                                    // The access key is read when the request is sent, not when it
                                    // is built.
                                    headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                                    return headers;
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json";
                                }
                            };

                            // 30 s timeout. retry() rethrows, so a timeout or auth failure goes
                            // straight to the error listener without a second attempt.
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
                                    throw error;
                                }
                            });

                            // Without a network or a login nothing is sent; the location and its
                            // placeholder are stored as on a failed post.
                            ServiceManager serviceManager = new ServiceManager(getApplicationContext());
                            if (serviceManager.isNetworkAvailable() && LoginActivity.loggedIn) {
                                System.out.println("ROBIN ON NETTI");
                                mRequestQueue.add(postRequest);
                            } else {

                                System.out.println("ROBIN EI OO NETTIÄ");

                                // Same summary as the failure path, built again for the offline
                                // branch.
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

                                // Same insert-then-placeholder sequence as the error listener,
                                // with failures swallowed and the UI refreshed either way.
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
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // Edits warning and alarm limits for the open location. Each Confirm sends the new pairs
        // to the server through setLimits.
        limitSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationSearchView.clearFocus();

                final Dialog dialog = new Dialog(DeviceDatabaseActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.limit_settings);

                final EditText vrmsWarningEditText = dialog.findViewById(R.id.vrms_warning);
                final EditText vrmsAlarmEditText = dialog.findViewById(R.id.vrms_alarm);
                final EditText gpeakWarningEditText = dialog.findViewById(R.id.gpeak_warning);
                final EditText gpeakAlarmEditText = dialog.findViewById(R.id.gpeak_alarm);
                final EditText envelopeWarningEditText = dialog.findViewById(R.id.envelope_warning);
                final EditText envelopeAlarmEditText = dialog.findViewById(R.id.envelope_alarm);
                Button confirmButton = dialog.findViewById(R.id.limit_confirm);
                Button cancelButton = dialog.findViewById(R.id.limit_cancel);

                // The limits are Float objects. A limit not loaded yet is 0.0 and appears as the
                // text "0.0".
                vrmsWarningEditText.setText(String.valueOf(vrmsWarningLimit));
                vrmsAlarmEditText.setText(String.valueOf(vrmsAlarmLimit));
                gpeakWarningEditText.setText(String.valueOf(gpeakWarningLimit));
                gpeakAlarmEditText.setText(String.valueOf(gpeakAlarmLimit));
                envelopeWarningEditText.setText(String.valueOf(envelopeWarningLimit));
                envelopeAlarmEditText.setText(String.valueOf(envelopeAlarmLimit));

                // Each parse runs as the arguments of its own call are evaluated. If the gpeak
                // text is invalid, the vrms post is already queued and the dialog stays open.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Type 1 posts the vrms pair under "<name> vrms".
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(vrmsAlarmEditText.getText().toString()),
                                    Float.parseFloat(vrmsWarningEditText.getText().toString()), 1);
                            // Type 2 posts the gpeak pair under "<name> signal gpeak", the name
                            // getLimits reads back.
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(gpeakAlarmEditText.getText().toString()),
                                    Float.parseFloat(gpeakWarningEditText.getText().toString()), 2);
                            // Type 3 sends the same gpeak pair under "<name> gpeak"; setLimits'
                            // success handler has no branch for type 3.
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(gpeakAlarmEditText.getText().toString()),
                                    Float.parseFloat(gpeakWarningEditText.getText().toString()), 3);
                            // Type 4 posts the envelope pair under "<name> envelope".
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(envelopeAlarmEditText.getText().toString()),
                                    Float.parseFloat(envelopeWarningEditText.getText().toString()), 4);
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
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
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // The adapter is filtered on every keystroke as well as on submit. Returning false leaves
        // SearchView's default handling in place. Before the list has loaded there is no adapter
        // yet, and the text is not applied.
        locationSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (expandableListAdapter != null)
                    expandableListAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (expandableListAdapter != null)
                    expandableListAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    /**
     * Posts a runnable with an empty body to the UI thread; resourceId is not read.
     */
    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    // Parses the little-endian float values read from the device and shows them.
    private void displayData(byte[] data, BluetoothGattCharacteristic chara) {
        System.out.println("DATA = " + data + " CHARA = " + chara.getUuid());
        // The uuid was already dereferenced above, so only data is null-checked.
        if (data != null) {
            if (chara.getUuid().toString().equals("7750db82-83ba-11ea-bc55-0242ac130003")) {
            }
            if (chara.getUuid().toString().equals("d28c27c2-8de2-11ea-bc55-0242ac130003")) {
                // The first four bytes are read as a little-endian IEEE float; e.g. 00 00 80 3F
                // gives 1.0.
                runningLevel = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                // The TextView is null until the settings dialog has opened; the exception is
                // printed and the cached float is kept.
                try {
                    runningLevelTextView.setText(runningLevel + "");
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            if (chara.getUuid().toString().equals("140d8f5c-8f9a-11ea-bc55-0242ac130003")) {
                figureTimer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                try {
                    figureTimerTextView.setText(figureTimer + "");
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            if (chara.getUuid().toString().equals("282d238c-9f2e-11ea-bb37-0242ac130002")) {
                timeDataTimer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                try {
                    timeDataTimerTextView.setText(timeDataTimer + "");
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            // This UUID is stored as measurementLengthCharacteristic in displayGattServices, and
            // its value is cached in sampleRate and shown in the sample-rate view.
            if (chara.getUuid().toString().equals("3c5fb95a-9f2e-11ea-bb37-0242ac130002")) {
                sampleRate = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                try {
                    sampleRateTextView.setText(sampleRate + "");
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            if (chara.getUuid().toString().equals("ebef253e-8de2-11ea-bc55-0242ac130003")) {
                amplitudeCalibration = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                try {
                    amplitudeCalibrationTextView.setText(amplitudeCalibration + "");
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            if (chara.getUuid().toString().equals("41f1fb62-9f2e-11ea-bb37-0242ac130002")) {
                sensorRange = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                try {
                    sensorRangeTextView.setText(sensorRange + "");
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }

    // Picks the known characteristics out of the discovered GATT services and requests their values.
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // Null when the service has no GATT connection.
        if (gattServices == null) {
            System.out.println("display NULL");
            return;
        }
        System.out.println("display TOIMII");


        // Two services are scanned by fixed UUID: one holds the settings characteristics, the
        // other the capture characteristic.
        for (int i = 0; i < gattServices.size(); i++) {
            System.out.println("EKA FOR LOOPPI =" + gattServices.get(i).getUuid());
            // Each known characteristic is stored in its field and, apart from the name one, read
            // at once. The values come back through the receiver to displayData.
            if (gattServices.get(i).getUuid().toString().equals("6d7add2e-83ba-11ea-bc55-0242ac130003")) {
                System.out.println("EKA IF");
                List<BluetoothGattCharacteristic> charas = gattServices.get(i).getCharacteristics();
                System.out.println(gattServices.get(i).getUuid() + " LISTAN KOKO = " + charas.size());
                for (int x = 0; x < charas.size(); x++) {
                    System.out.println("CHARACTERISTICS = " + charas.get(x).getUuid());
                    // Runs on the last index before that index's UUID checks. dataLoaded becomes
                    // true and the connect dialog closes as soon as the list has been walked,
                    // without waiting for the reads.
                    if(x == charas.size() - 1) {
                        dataLoaded = true;
                        connectProgressDialog.dismiss();
                    }
                    if (charas.get(x).getUuid().toString().equals("7750db82-83ba-11ea-bc55-0242ac130003")) {
                        // Only stored: "meas" and "reset" are written to it, and the sensor's own
                        // name updates arrive as LOCATION_CHANGED.
                        nameCharacteristic = charas.get(x);
                    }
                    if (charas.get(x).getUuid().toString().equals("d28c27c2-8de2-11ea-bc55-0242ac130003")) {
                        runningLevelCharacteristic = charas.get(x);
                        // The value is not read here; displayData receives it later.
                        mBluetoothLeService.customReadCharacteristic(runningLevelCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("19976fb0-8f9a-11ea-bc55-0242ac130003")) {
                        warningLimitCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(warningLimitCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("1efe7584-8f9a-11ea-bc55-0242ac130003")) {
                        alarmLimitCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(alarmLimitCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("140d8f5c-8f9a-11ea-bc55-0242ac130003")) {
                        figureTimerCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(figureTimerCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("282d238c-9f2e-11ea-bb37-0242ac130002")) {
                        timeDataTimerCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(timeDataTimerCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("3c5fb95a-9f2e-11ea-bb37-0242ac130002")) {
                        measurementLengthCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(measurementLengthCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("ebef253e-8de2-11ea-bc55-0242ac130003")) {
                        amplitudeCalibrationCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(amplitudeCalibrationCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("41f1fb62-9f2e-11ea-bb37-0242ac130002")) {
                        sensorRangeCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(sensorRangeCharacteristic);
                    }
                    if (charas.get(x).getUuid().toString().equals("ff91f5bc-9427-11ea-bb37-0242ac130002")) {
                        notifyTestCharacteristic = charas.get(x);
                        mBluetoothLeService.customReadCharacteristic(notifyTestCharacteristic);
                    }

                }
            }
            // The capture service is matched separately. Its characteristic is only stored, and
            // the measure button enables its notifications.
            if (gattServices.get(i).getUuid().toString().equals("12345678-1234-5678-1234-56789abcdef0")) {
                System.out.println("EKA IF");
                List<BluetoothGattCharacteristic> charas = gattServices.get(i).getCharacteristics();
                System.out.println(gattServices.get(i).getUuid() + " LISTAN KOKO = " + charas.size());
                for (int x = 0; x < charas.size(); x++) {
                    System.out.println("CHARACTERISTICS = " + charas.get(x).getUuid());
                    // Captures arrive as BIG_DATA_AVAILABLE chunks once notifications are on.
                    if (charas.get(x).getUuid().toString().equals("12345678-1234-5678-1234-56789abcdef1")) {
                        bigDataCharacteristic = charas.get(x);
                    }

                }
            }
        }
    }

    /**
     * Builds the one-group list view and the click handler that opens a location.
     */
    private void displayListData() {
        HashMap<String, List<String>> hashMapList = new HashMap<>();
        // Sorts locationList in place, ignoring case, e.g. "Beta", "alpha" becomes "alpha",
        // "Beta".
        Collections.sort(locationList, String.CASE_INSENSITIVE_ORDER);
        hashMapList.put("LOCATIONS", locationList);
        // The one key "LOCATIONS" is the group title.
        expandableListTitle = new ArrayList<>(hashMapList.keySet());
        expandableListAdapter = new CustomExpandableListAdapter(getApplicationContext(), expandableListTitle, hashMapList);
        expandableListView.setAdapter(expandableListAdapter);

        // Groups are expanded at once so the locations show without a tap.
        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++)
            expandableListView.expandGroup(i);


        // Opening a location sets locationName, queues the id lookup, updates the title and
        // measure button, and starts the limit and trend loads behind a progress dialog.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            locationName = expandableListAdapter.getChild(groupPosition, childPosition).toString();

            // Queued now, before any response can queue a cache write, so the trend, limit and
            // time-signal tasks that follow use this location's id.
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    locationId = db.locationDao().findIdByName(locationName, ownerID);
                }
            });
            toolBar.setTitle(locationName);
            bigDataButton.setEnabled(true);

            // A new dialog replaces the field; the trend and time-signal handlers dismiss
            // whichever is current.
            loadDataDialog = getDialogProgressBar("Fetching data..").create();
            loadDataDialog.show();
            // Limits are fetched before the trend, so they are usually in place when
            // fillTrendGraph draws the lines. The VRMS lines are drawn once, when the chart is
            // filled; the gpeak and envelope lines are drawn when their buttons are clicked.
            getLimits(restURL, locationName, true);
            getTrendData(locationName);

            // Returning false leaves the list's default child-click handling in place.
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume to pair with the unregister in onPause.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Null on the first resume, because the binding completes later; afterwards this
        // reconnects on return to the screen.
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            Log.d("ContentValues", "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are not delivered, including capture chunks and connection
        // changes.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending callbacks, queues a VACUUM behind any pending database work, stops
        // RSSI updates and releases the service.
        super.onDestroy();
        // runnable and runnable2 are null if their flows never started.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        // handler2 exists only after a services-discovered broadcast.
        if (runnable2 != null) {
            handler2.removeCallbacks(runnable2);
        }
        // The measure button's connection poll and its pending steps need the service.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Runs after every database task already queued on the executor.
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                db.rawDao().vacuumDb(new SimpleSQLiteQuery("VACUUM"));
                System.out.println("ALEX VACUUM");
            }
        });
        // RSSI updates stop before unbinding and disconnecting. The service is null if it never
        // connected; the binding made in onCreate is released either way.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.updateRssi(false);
        }
        // The binding is released even when the service never connected.
        unbindService(mServiceConnection);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        mBluetoothLeService = null;
    }

    /**
     * Re-run after every invalidateOptionsMenu, so the Connect and Disconnect items follow
     * mConnected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gatt_services, menu);
        // The signal icon item is taken again from the new menu each time.
        rssiStrengthBar = menu.findItem(R.id.menu_signal_strength);
        if (mConnected) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(true);
        } else {
            menu.findItem(R.id.menu_connect).setVisible(true);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
        }
        // Deleting a location talks to the server, so the item is shown only when logged in.
        menu.findItem(R.id.menu_delete_location).setVisible(LoginActivity.loggedIn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // The dialog closes at once if connect returns false; otherwise its Cancel button or
            // the service scan closes it.
            case R.id.menu_connect:
                connectProgressDialog = getDialogProgressBar("Connecting...").create();
                connectProgressDialog.show();
                // Calls the service without a null check, so it relies on the binding having
                // completed.
                if (!mBluetoothLeService.connect(mDeviceAddress)) {
                    connectProgressDialog.dismiss();
                }
                return true;
            // Needs an open location and two confirmations. A successful server delete then
            // removes the local row and resets the screen.
            case R.id.menu_delete_location:
                if (locationName.length() > 0) {
                    System.out.println("ALEX LOCATION = " + locationName + " LOCATION LENGTH = " + locationName.length());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Do you want to delete location " + locationName + " from the database?");
                    // The first Yes only opens the second question; nothing is sent yet.
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            // Ask a second time before deleting
                            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(DeviceDatabaseActivity.this);
                            confirmBuilder.setMessage("Are you sure?");
                            confirmBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which) {
                                    // The path is "delete" with the lowercased name as a query
                                    // parameter, appended to restURL.
                                    Uri.Builder uriBuilder = new Uri.Builder();
                                    uriBuilder.appendPath("delete")
                                            .appendQueryParameter("name", locationName.toLowerCase());
                                    String path = uriBuilder.build().toString();
                                    StringRequest request = new StringRequest(Request.Method.DELETE, restURL + path,
                                            new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Taken now: locationName is cleared below, maybe before the task runs.
                                            final String deletedName = locationName;
                                            // The local row is removed on the executor after the
                                            // server has confirmed.
                                            serialExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The row is deleted only if the deleted name still
                                                    // resolves to the current locationId; if the id
                                                    // points elsewhere, nothing local is removed.
                                                    if (db.locationDao().findIdByName(deletedName, ownerID) == locationId) {
                                                        db.locationDao().deleteLocation(locationId);
                                                        System.out.println("ALEX LOCATION " + locationName + " WITH ID "
                                                                + locationId + " DELETED FROM LOCAL DATABASE");
                                                    }
                                                }
                                            });
                                            Toast.makeText(getApplicationContext(), "Location deleted.", Toast.LENGTH_LONG).show();
                                            dialog2.dismiss();
                                            dialog1.dismiss();
                                            // The list reloads from the server while the charts
                                            // and buttons are reset to the state before any
                                            // location was opened.
                                            getData();
                                            timeSignalGraph.clear();
                                            fftGraph.clear();
                                            trendGraph.clear();
                                            bigDataButton.setEnabled(false);
                                            limitSettingsButton.setEnabled(false);
                                            // Clearing the name disables the delete item's action
                                            // until another location is opened.
                                            locationName = "";
                                            toolBar.setTitle(locationName);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            error.printStackTrace();
                                            System.out.println(error);
                                            Toast.makeText(getApplicationContext(), "Location delete failed.", Toast.LENGTH_LONG).show();
                                            dialog2.dismiss();
                                            dialog1.dismiss();
                                        }
                                    }) {
                                        @Override
                                        public Map<String, String> getHeaders() throws AuthFailureError {
                                            Map<String, String> headers = new HashMap<>();
                                            headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                                            return headers;
                                        }
                                    };
                                    // 10 s timeout; rethrowing in retry() sends failures straight
                                    // to the error listener.
                                    request.setRetryPolicy(new RetryPolicy() {
                                        @Override
                                        public void retry(VolleyError error) throws VolleyError {
                                            System.out.println("ALEX RETRY ERROR TEST");
                                            throw error;
                                        }

                                        @Override
                                        public int getCurrentRetryCount() {
                                            return 1;
                                        }

                                        @Override
                                        public int getCurrentTimeout() {
                                            return 10000;
                                        }
                                    });
                                    // Uses requestQueue, the same queue as the list and trend
                                    // requests.
                                    requestQueue.add(request);
                                }
                            });
                            confirmBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which) {
                                    dialog2.dismiss();
                                    dialog1.dismiss();
                                }
                            });
                            // The second question opens on top of the first, and each path closes
                            // both.
                            confirmBuilder.create().show();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            dialog1.dismiss();
                        }
                    });
                    builder.create().show();
                }
                return true;
            case R.id.menu_disconnect:
                // The service is asked to disconnect; the disconnected broadcast then updates the
                // flags and menu.
                mBluetoothLeService.disconnect();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lists every broadcast action the receiver listens for.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.BIG_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.RSSI_UPDATE_AVAILABLE);
        // Registered by string literal instead of a service constant; the receiver has no branch
        // for it.
        intentFilter.addAction("com.example.bluetooth.le.LIMIT_CHANGED");
        intentFilter.addAction(BluetoothLeService.LOCATION_CHANGED);
        return intentFilter;
    }

    /**
     * Called for every capture chunk. It appends while scanning, reports progress, and once the
     * expected size is reached it validates the capture and either resets the sensor or asks for
     * RPM and posts.
     */
    private void storeBigData(byte [] input){

        // The clock starts on the first chunk to arrive, and isTimerOn keeps later chunks from
        // restarting it.
        if (!isTimerOn){ // Start measuring the big data load time
            timeStart = Calendar.getInstance().getTime();
            // The formatted UTC stamp is only printed.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
            System.out.println("TIMESTAMP = " + dateFormat.format(timeStart));
            tStart = System.currentTimeMillis();
            isTimerOn = true;
        }
        // Chunks that arrive while not scanning are dropped.
        if (isBigDataScanning){
            try {
                bigData.write(input);
                bigDataCounter ++;
            }catch (IOException ioException){
                ioException.printStackTrace();
            }
            // Integer percent of the expected bytes. For type 0, 58596 of 117192 bytes gives 50.
            dataPercentage = bigData.toByteArray().length * 100 / numOfTotalBytes;


            // The bar moves only on exact multiples of 10. A chunk that jumps from 49 to 51 %
            // leaves the previous value showing.
            if (dataPercentage > 0 && Math.floorMod(dataPercentage,10) == 0 ) {
                progressBar2.setProgress(dataPercentage, true);
                bigDataSize.setText("  " + dataPercentage + " %");
            }
            // Bytes past the expected count stay in the buffer and become extra floats below.
            if (bigData.toByteArray().length >= numOfTotalBytes){
                bigDataProgressDialog.dismiss();
                tEnd = System.currentTimeMillis();
                // Elapsed seconds, e.g. 4250 ms gives 4.25; saved as a string under
                // "big_data_measurement".
                final double deltaTime = (tEnd - tStart) / 1000.0;
                isTimerOn = false;
                dataPercentage = 0;
                // apply() writes asynchronously; the value is only stored here.
                SharedPreferences sharedPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("big_data_measurement", String.valueOf(deltaTime));
                editor.apply();
                // The buffer is read as little-endian floats, with a three-float header ahead of
                // the samples.
                final float[] bigDataArray = byteToFloat(bigData.toByteArray());
                // Header float 0, posted later as _gpeak.
                float reference = bigDataArray[0];
                // Header float 1 is the sample rate; it is truncated to an int.
                tsSampleRate2 = (int) bigDataArray[1];
                int numberOfDataPoints = (int) bigDataArray[2];
                // A header rate of 29295 is stored and posted as 9765.
                if (tsSampleRate2 == 29295){
                    tsSampleRate2 = 9765;
                }
                // One point per sample after the header.
                final DataPoint[] dataPoints = new DataPoint[ bigDataArray.length-3];
                float x = 0;
                float maxValue = 0;
                float minValue = 0;
                int zeroCounter = 0;
                float gPeak = 0;
                // A single pass finds the minimum, the maximum, the number of exact zeros and
                // gPeak.
                for (int i = 0; i < bigDataArray.length-3;i++) {
                    if(minValue > bigDataArray[3 + i]) minValue = bigDataArray[3 + i]; // find the minimum value search for peak
                    if(maxValue < bigDataArray[3 + i]) maxValue = bigDataArray[3 + i]; // find the maximum value search for peak
                    if(bigDataArray[3 + i] == 0){
                        zeroCounter++;
                    }
                    // Both extremes start at 0, so gPeak is the largest magnitude either way:
                    // samples -3.2 and 1.5 give 3.2.
                    gPeak = Math.max(maxValue,Math.abs(minValue));
                    dataPoints[i] = new DataPoint(x,bigDataArray[3 + i]); // add to dataPoints array
                    x = ((float) i / tsSampleRate);
                }
                System.out.println("ROBIN MAX TEST = " + maxValue + " | " + Math.abs(minValue) + " | " + gPeak);
                boolean faultyTimeSignal = false;
                // The acceptance rule depends on the device generation.
                switch (deviceType){
                    case 0:
                        // Type 0: 29298 floats (9765 * 3 + 3) and a peak of at most 200.
                        if (gPeak > 200.0f || bigDataArray.length !=  29298){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 0 = " + gPeak + " | " + bigDataArray.length);
                        }
                        break;
                    case 1:
                        // Type 1: 40002 floats (13333 * 3 + 3) and a peak of at most 24.
                        if (gPeak > 24.0f ||  bigDataArray.length != 40002){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 1 = " + gPeak + " | " + bigDataArray.length);
                        }
                        break;
                    case 2:
                        // Type 2: the header count must match the samples, e.g. a header of 40000
                        // with 40003 floats, and the peak must be at most 24.
                        if (gPeak > 24.0f || numberOfDataPoints != bigDataArray.length - 3){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 2 = " + gPeak + " | " + bigDataArray.length + " | " + numberOfDataPoints);
                        }
                        break;
                    default:
                        // Unknown types use the type 2 rule and also show a warning.
                        Toast.makeText(getApplicationContext(), "Device version not fully supported. Please update software." , Toast.LENGTH_LONG).show();
                        if (gPeak > 24.0f || numberOfDataPoints != bigDataArray.length - 3){
                            faultyTimeSignal = true;
                            System.out.println("ROBIN FAULTY DATA CHECK 3 = " + gPeak + " | " + bigDataArray.length + " | " + numberOfDataPoints);
                        }
                        break;

                }
                // 100 or more samples that are exactly 0 also mark the capture faulty, whatever
                // the type.
                if (zeroCounter >= 100){
                    faultyTimeSignal = true;
                }

                // A faulty capture is dropped. The sensor gets "reset", the device cache is
                // refreshed 1 s later, and the connection states are queried 0.5 s after that.
                if (faultyTimeSignal){
                    Toast.makeText(getApplicationContext(), "Connection error." , Toast.LENGTH_LONG).show();
                    // "reset" goes through the name characteristic; the receiver ignores the name
                    // update it causes.
                    mBluetoothLeService.writeCharacteristic(nameCharacteristic,"reset".getBytes());
                    // Posted on mHandler, which the measure button created.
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

                    // A good capture ends scanning and clears the chunk count before the RPM
                    // dialog opens.
                    isBigDataScanning = false;
                    bigDataCounter = 0;
                    // Notifications are switched off only while connected.
                    if(mConnected) {
                        mBluetoothLeService.setCharacteristicNotification(bigDataCharacteristic, false); // Disable big data notifications
                    }
                    // Asks for the machine RPM; both buttons post the capture.
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.add_rpm_dialog);
                    final EditText addRpmEditText = dialog.findViewById(R.id.add_rpm_edittext);
                    Button addButton = dialog.findViewById(R.id.add_rpm_add_button);
                    Button cancelButton = dialog.findViewById(R.id.add_rpm_cancel_button);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty input does nothing and the dialog stays open.
                            if (addRpmEditText.getText().toString().length() > 0) {
                                try {
                                    // locationName is read when the button is pressed, so the
                                    // capture is filed under whichever location is open then.
                                    postTimeSignal(restURL2, locationName, bigDataArray, Float.parseFloat(addRpmEditText.getText().toString()));
                                    dialog.dismiss();
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getApplicationContext(), "Invalid value!!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel still posts, with rpm 0, which leaves _rpm out of the online
                            // body.
                            postTimeSignal(restURL2, locationName, bigDataArray, 0.0f);
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Cleared for both outcomes, so the next capture starts from an empty buffer.
                bigData.reset();
                // The button comes back for both good and faulty captures.
                bigDataButton.setEnabled(true);

            }
        }
    }

    /**
     * Reads input as little-endian floats. length / 4 values are produced, so 1 to 3 trailing
     * bytes are ignored; 10 bytes give 2 floats.
     */
    public float[] byteToFloat(byte[] input){
        float[] ret = new float[input.length / 4];
        ByteBuffer buf = ByteBuffer.wrap(input);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // asFloatBuffer uses the order set on buf, so the little-endian setting applies.
        buf.asFloatBuffer().get(ret);
        return ret;
    }
    /**
     * Inverse of byteToFloat: 4 bytes per float, little-endian, so a round trip returns the same
     * values.
     */
    public byte[] floatToByte(float[] input){
        byte[] ret = new byte[4 * input.length];
        ByteBuffer buf = ByteBuffer.wrap(ret);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.asFloatBuffer().put(input);
        return ret;
    }
    /**
     * Linear scan. An empty array throws ArrayIndexOutOfBoundsException at numbers[0].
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
    /**
     * Mirror of getMaxValue, with the same empty-array rule.
     */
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
     * Posts one capture as JSON to sensorData, with samples, header rate and gpeak, optional RPM
     * and the default indicators. On failure, or when offline or logged out, the samples are
     * stored locally instead.
     */
    private void postTimeSignal(String url, final String name, float [] timesignal , float rpm){
        final JSONArray valuesArray = new JSONArray();
        // Skip the three header values (gpeak, sample rate, point count)
        float [] converted = Arrays.copyOfRange(timesignal, 3, timesignal.length);
        // Each float is widened to double. org.json rejects NaN and infinite doubles, so such
        // samples are skipped and the stack trace printed.
        for (double values: converted) {
            try {
                valuesArray.put(values);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // One timestamp is shared by the post and any local copy.
        final long timestamp = System.currentTimeMillis();

        // The same default indicators that location creation sends.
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

        // Keys sent online: _mac, _locationName, _timestamp, _rate, _gpeak, optional _rpm, _values
        // and _indicators.
        final JSONObject object = new JSONObject();
        try {
            object.put("_mac",mDeviceAddress.toLowerCase());
            object.put("_locationName", name.toLowerCase());
            object.put("_timestamp",timestamp);
            // The rate from the capture header, not the device-type rate.
            object.put("_rate",tsSampleRate2);
            // Header float 0 travels as _gpeak.
            object.put("_gpeak",timesignal[0]);
            // An RPM of 0 is left out of the body; the local summary always records rpm.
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
                        // The trend is reloaded only if the user is still on the location the
                        // capture was posted for, compared without case.
                        if (locationName.toLowerCase().equals(name.toLowerCase())){ // To refresh trend graph
                            getTrendData(locationName);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("ROBIN RESPONSE ERROR TESTI = " + error.getMessage() + " "  + error.getLocalizedMessage() + " " + error.getCause());
                // The error body is decoded as UTF-8 only for logging.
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

                // Summary stored beside the samples: name, gpeak, rpm and both indicators.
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
                        // Stored under locationId as it is when the task runs, with the
                        // header-less samples packed little-endian.
                        db.timeSignalDao().insertTimeSignalData(
                                locationId,
                                timestamp,
                                tsSampleRate2,
                                floatToByte(converted),
                                json.toString(),false,0, mDeviceAddress.toLowerCase(), rpm);
                    }
                });

                // The trend chart reloads as it would after a successful post.
                if (locationName.toLowerCase().equals(name.toLowerCase())){ // To refresh trend graph
                    getTrendData(locationName);
                }
                Toast.makeText(getApplicationContext(), "Request is pending." , Toast.LENGTH_LONG).show();
            }
        }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread, so the toast is posted to the main looper; which
                // toast appears depends on sensorOwnership.
                if(response.statusCode == 200){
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
                return object.toString().getBytes();
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return params;
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // 30 s timeout, with no second attempt.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
                throw error;
            }
        });



        ServiceManager serviceManager = new ServiceManager(this);
        // Without a network or a login, the capture goes straight to local storage and is never
        // queued.
        if(serviceManager.isNetworkAvailable() && LoginActivity.loggedIn) { // If network is online then try to post data online
            System.out.println("ROBIN ON NETTI");
            mRequestQueue.add(stringRequest);
        } else {
            System.out.println("ROBIN EI OO NETTI\u00c4");
            // Same summary as the error path.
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
                    // Same insert as on a failed post.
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
        // A fresh list each call; the adapter built by displayListData keeps a reference to the
        // old one.
        locationList = new ArrayList<>();
        // A GET to restURL; the response is a JSON array of location name strings.
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, restURL, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                final String name = response.getString(i);
                                System.out.println("ROBIN NAMES: " + name);
                                // Names keep the server's case in the list and in the cache.
                                locationList.add(name);
                                // Each name gets its own cache task, so the list shows before the
                                // inserts finish.
                                serialExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LocationEntity location = new LocationEntity(name, ownerID);
                                            int count = db.locationDao().checkIfExists(name,ownerID);
                                            // The count check avoids duplicate rows for this
                                            // owner; a constraint violation from a concurrent
                                            // insert is ignored below.
                                            if (count == 0){ // Insert location if it doesn't exist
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
                            // Drawn at once from the server names; the caching continues in the
                            // background.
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
                                    // Offline list: every cached location of the current owner.
                                    locationList.addAll(db.locationDao().getAllLocationsByID(ownerID));
                                    System.out.println("ROBIN LISTA " + String.valueOf(locationList));
                                } catch (SQLiteConstraintException ex){
                                    // Duplicate entries are ignored
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                } finally {
                                    // The list is drawn even if the read failed, in which case it
                                    // is empty.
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

        // Goes on requestQueue with Volley's default retry policy.
        requestQueue.add(jsObjRequest);
    }

    /**
     * Loads up to 300 trend points from the last 365 days for the named location. It caches them
     * per metric, starts the time-signal load for the newest gpeak stamp and fills the trend
     * chart; offline it draws the cached trends and the newest cached time signal.
     */
    private void getTrendData(final String sensorName){

        // Cleared now so the old location's trend does not show while loading.
        trendGraph.clear();
        final List<Entry> signalGpeakDataPoint = new ArrayList<>();
        final List<Entry> envelopeDataPoint = new ArrayList<>();
        final List<Entry> vrmsDataPoint = new ArrayList<>();

        // Query: name lowercased, num 300, days 365.
        Uri.Builder uri = new Uri.Builder();
        uri.appendPath("custom")
                .appendQueryParameter("name", sensorName.toLowerCase())
                .appendQueryParameter("num","300")
                .appendQueryParameter("days","365");
        String url = uri.build().toString();
        // The body is parsed by hand as a JSON array.
        StringRequest jsonArrayRequest = new StringRequest(
                Request.Method.GET,
                restURL + url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            double maxMagnitude =0;
                            JSONArray jsonArray = new JSONArray(response);

                            // Each element has _type, _magnitudes and _stamps arrays of the same
                            // length.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject device = jsonArray.getJSONObject(i);

                                // Types are matched by substring, so the name prefix of each type
                                // string does not matter.
                                String sensorType = device.getString("_type");

                                // Only the gpeak series triggers the time-signal load.
                                if (sensorType.contains("signal gpeak")) {

                                    JSONArray magnitudes = device.getJSONArray("_magnitudes");
                                    JSONArray stamps = device.getJSONArray("_stamps");

                                    // Replaced below by the last stamp, which is treated as the
                                    // newest.
                                    Date currentTime = Calendar.getInstance().getTime();
                                    // The last stamp is treated as the newest reading, and its
                                    // time selects which time signal to load. With no stamps
                                    // there is no time signal to load.
                                    if (stamps.length() > 0) {
                                        // Stamps arrive as millisecond strings and are parsed as
                                        // longs.
                                        currentTime.setTime(Long.parseLong(stamps.getString(stamps.length()-1)));

                                        getTimeSignalData(sensorName, currentTime);
                                    }

                                    for( int j=0; j < magnitudes.length(); j++) {
                                        // NaN magnitudes are skipped: no point and no cache row.
                                        if(!Double.isNaN(magnitudes.getDouble(j))){

                                            final  int k = j;
                                            // j is copied to k because the runnable captures it.
                                            // Each task inserts the point if it is newer than the
                                            // newest cached one and trims when more than 30 rows
                                            // exist.
                                            serialExecutor.execute(new Runnable(){
                                                @Override
                                                public void run() {
                                                    try {
                                                        int type = db.GPEAK;
                                                        // With cached newest 1000 and incoming stamps 900
                                                        // and 1100, only 1100 is inserted. Stamps that
                                                        // arrive in ascending order are each inserted in
                                                        // turn.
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
                                            // x is the millisecond stamp and y the magnitude in g.
                                            signalGpeakDataPoint.add(new Entry(Long.parseLong(stamps.getString(j)), (float)magnitudes.getDouble(j)));

                                            System.out.println("DEVLOG DATE "+date+" GPEAK "+magnitudes.getDouble(j));

                                        }
                                    }

                                }else{
                                    // For any element whose type lacks "signal gpeak" the dialog
                                    // is dismissed and all three charts are cleared. The
                                    // time-signal response comes later on the main thread, so a
                                    // plot it draws is not wiped by this.
                                    loadDataDialog.dismiss();
                                    trendGraph.clear();
                                    timeSignalGraph.clear();
                                    fftGraph.clear();
                                }

                                // Envelope and vrms follow the same pattern as gpeak: cache task,
                                // point and maximum, under their own type code.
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

                            // Drawn only if all three series have points; otherwise the chart
                            // stays cleared.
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
                                    // Offline fallback: the cached series of the open location, in
                                    // whatever order selectAll returns them.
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
                                    // Runs even if the reads failed, in which case fillTrendGraph
                                    // finds empty lists and draws nothing.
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
                        // Cleared before the cached time signal is loaded.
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
                                float xPosition =0;
                                long timeSignalTimeStamp =0;
                                float rpm =0;

                                try{
                                    // The newest cached signal of the location. If none is cached
                                    // the access throws, the lists stay empty, and the UI step
                                    // below plots nothing.
                                    TimeSignalEntity newestTimeSignal = db.timeSignalDao().selectNewest(locationId);
                                    float[] timeSignalValues = byteToFloat(newestTimeSignal.getTimeSignalValues());
                                    int timeSignalSampleRate = newestTimeSignal.getTimeSignalSampleRate();
                                    timeSignalTimeStamp = newestTimeSignal.getTimeSignalTimeStamp();
                                    rpm = newestTimeSignal.getTimeSignalRpm();

                                    // x positions are sample index over the stored rate, e.g.
                                    // index 9765 at 9765 Hz is 1.0 s.
                                    for(int i=0; i< timeSignalValues.length;i++){
                                        floatList.add(timeSignalValues[i]);
                                        if(magnitudeMin > timeSignalValues[i]){
                                            magnitudeMin = timeSignalValues[i];
                                        }
                                        if(magnitudeMax < timeSignalValues[i]){
                                            magnitudeMax = timeSignalValues[i];
                                        }
                                        xPosition=((float)i/timeSignalSampleRate);
                                        timeSignalDataPoints.add(new Entry(xPosition,timeSignalValues[i]));
                                    }

                                }catch(Exception e){
                                    System.out.println("DEVLOG LOCATION FAIL 2"+e);
                                }finally {
                                    final double[] timeSignalData=new double[floatList.size()];
                                    for(int i=0; i < floatList.size();i++){
                                        timeSignalData[i]=floatList.get(i);
                                    }
                                    final double finalMagnitudeMin = magnitudeMin;
                                    final double finalMagnitudeMax = magnitudeMax;
                                    final long finalTimeSignalTimeStamp = timeSignalTimeStamp;
                                    final float finalRpm = rpm;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                // get(0) throws on an empty list, which the catch
                                                // turns into showing nothing.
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
        requestQueue.add(jsonArrayRequest);
    }

    // This methods gets time signal data from the server
    private void getTimeSignalData(String sensorName, final Date date){
        // clear the old graphs to get ready
        System.out.println("JESSE DATE = " + date);
        // Both charts are cleared before the request so stale data does not show while loading.
        timeSignalGraph.clear();
        fftGraph.clear();

        // build a list of data points for the time signal graph to hold the newly received data
        final List<Entry> timeSignalDataPoints = new ArrayList<>();

        // build the URL to get the data
        Uri.Builder builder = new Uri.Builder();
        // Query: lowercased name and the stamp in ms, as taken from the trend's last stamp.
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
                        try{
                            // get the JSON object containing the response and pull the data from it
                            JSONObject jsonObject = new JSONObject(response);
                            // _values, _rate and _rpm are all required; a missing key throws
                            // JSONException, and the catch below dismisses the dialog without
                            // plotting.
                            JSONArray jsonArray = jsonObject.getJSONArray("_values");
                            int sampleRate = jsonObject.getInt("_rate");
                            float rpm = (float) jsonObject.getDouble("_rpm");

                            // define the variables for the position and limits of the time signal
                            // graph data
                            double minPos = 0.0;
                            // Both extremes start at 0, so an all-positive signal keeps 0 as its
                            // minimum.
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
                                // maxPos is updated by its own check, separate from the minPos
                                // check.
                                if (maxPos < jsonArray.getDouble(i))
                                    maxPos = jsonArray.getDouble(i);

                                timeStamp = (float) i / sampleRate;
                                // add the data to the time signal graph data point list
                                timeSignalDataPoints.add(new Entry(timeStamp, (float) jsonArray.getDouble(i)));
                                // timeArray feeds the cache, valuesArray the FFT.
                                timeArray[i] = (float) jsonArray.getDouble(i);
                                valuesArray[i] = jsonArray.getDouble(i);
                                System.out.println("JESSEEEEE");
                            }

                            // use the serial executor to store the data in the device database
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // only store the timeStamp if the timeStamp doesn't already exist in the database
                                    List<Long> allTimeStamps = db.timeSignalDao().GetAllTimeStamps(locationId);
                                    // A signal whose stamp is already cached for this location is
                                    // not stored again. After an insert, older rows are pruned
                                    // once more than one exists.
                                    if (!allTimeStamps.contains(date.getTime())){
                                        // Stored with no summary JSON and the boolean true, unlike
                                        // the false used for unsent captures.
                                        db.timeSignalDao().insertTimeSignalData(db.locationDao().findIdByName(locationName, ownerID),  date.getTime(), sampleRate, floatToByte(timeArray), null, true, null, null, rpm);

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
                            // An empty _values array makes these throw IndexOutOfBoundsException.
                            // The handler below catches it too, so nothing is plotted and the
                            // dialog is closed.
                            double maxTime = timeSignalDataPoints.get((timeSignalDataPoints.size() - 1)).getX();

                            // plot the time signal data
                            fillTimeSignalGraph(timeSignalDataPoints, minTime, maxTime, minPos, maxPos, date.getTime(), valuesArray, rpm);

                            // close out the load data dialog now that the data has been received
                            loadDataDialog.dismiss();

                        } catch (JSONException | IndexOutOfBoundsException e) {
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
                // is picked up by later requests.
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        // 10 s timeout, with no second attempt.
        locationRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("JESSE RETRY ERROR TEST");
                throw error;
            }
        });

        // fire off the request
        requestQueue.add(locationRequest);
    }

    /**
     * Posts one warning and alarm pair for one metric. typeName selects the name suffix: 1 vrms, 2
     * signal gpeak, 3 gpeak, 4 envelope, otherwise none; e.g. "pump a" with 4 becomes "pump a
     * envelope".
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
            warningLimitObject.put("_level", 1);
            // The lower bound is sent as the string "-Infinity" and the upper bound as a number;
            // warning is level 1 and alarm level 3.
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
        JSONObject limitObject = new JSONObject();
        try {
            limitObject.put("_name", finalTypeName);
            limitObject.put("_limit", limitsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("JESSE LIMIT OBJECT = " + limitObject);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/setlimits/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Runs on the main thread after the server accepts the update.
                        System.out.println("JESSE RESPONSE = " + response);

                        // Fields and cache change only after the server accepts, so the chart
                        // lines reflect confirmed values on their next draw.
                        if (typeName == 1){
                            vrmsWarningLimit = warningLimitTotal;
                            vrmsAlarmLimit = alarmLimitTotal;
                            // use the serial executor to update the database on the device
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // delete then insert the new warning trend data
                                    db.trendDao().deleteLimit(locationId, db.VRMS_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.VRMS_WARNING, vrmsWarningLimit, null);
                                    // delete then insert the new alarm trend data
                                    db.trendDao().deleteLimit(locationId, db.VRMS_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.VRMS_ALARM, vrmsAlarmLimit, null);

                                    return;
                                }
                            });
                        } else if (typeName == 2) {
                            // Type 2 updates the gpeak fields and their cache rows the same way,
                            // with delete-then-insert keeping one row per limit type.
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
                // On failure the fields and cache keep their previous values.
                Toast.makeText(getApplicationContext(), "Limit update to database failed.", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return limitObject.toString().getBytes();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                System.out.println("JESSE LIMIT RESPONSE CODE = " + response.statusCode);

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

        // 30 s timeout, with no second attempt.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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
                System.out.println("JESSE RETRY ERROR TEST");
                throw error;
            }
        });

        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }

    // Fetches the warning (level 1) and alarm (level 3) limits for vrms, gpeak and envelope,
    // caching them in the database; on a request error the cached limits are loaded instead.
    private void getLimits(String uri, String locationName, boolean prefsSet) {
        // Each location starts with no limits: only its own answers, or its cache when offline, set them.
        vrmsWarningLimit = vrmsAlarmLimit = gpeakWarningLimit = gpeakAlarmLimit = envelopeWarningLimit = envelopeAlarmLimit = 0.0f;
        // Three GETs, one per metric, each with "<lowercased name> <metric>" as the name
        // parameter.
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("getlimits").appendQueryParameter("name", locationName.toLowerCase() + " vrms");
        String query = builder.build().toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                uri + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // An empty array sets nothing, so the fields stay at 0 (no limit).
                            JSONArray limits = new JSONArray(response);

                            // Each element carries _level and _limit_high.
                            for (int i = 0; i < limits.length(); i++) {
                                JSONObject limit = limits.getJSONObject(i);
                                // Level 1 is the warning and level 3 the alarm; other levels are
                                // ignored.
                                final int level = limit.getInt("_level");
                                if (level == 1) {
                                    // Read as a string and parsed, so "Infinity" gives an infinite
                                    // float, which fillTrendGraph does not draw. A non-numeric
                                    // value throws and skips the rest of the array.
                                    String vrms_warning = limit.getString("_limit_high");
                                    vrmsWarningLimit = Float.valueOf(vrms_warning);
                                    // The task caches the field value as it is when the task runs,
                                    // under the current locationId.
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            db.trendDao().deleteLimit(locationId, db.VRMS_WARNING);
                                            db.trendDao().insertTrendData(locationId, db.VRMS_WARNING, vrmsWarningLimit, null);
                                        }
                                    });
                                }
                                else if (level == 3) {
                                    String vrms_alarm = limit.getString("_limit_high");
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


                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The cached limits are read off the main thread, so the fields stay at 0 until
                // this task has run. locationId must already be set when it runs.
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Offline, the cached warning and alarm for vrms are read back into the
                        // fields.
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

        builder = new Uri.Builder();
        // The gpeak limits are read under "signal gpeak", the name setLimits uses for type 2.
        builder.appendPath("getlimits").appendQueryParameter("name", locationName.toLowerCase() + " signal gpeak");
        query = builder.build().toString();
        StringRequest stringRequest2 = new StringRequest(Request.Method.GET,
                uri + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray limits = new JSONArray(response);

                            for (int i = 0; i < limits.length(); i++) {
                                JSONObject limit = limits.getJSONObject(i);
                                final int level = limit.getInt("_level");
                                if (level == 1) {
                                    String gpeak_warning = limit.getString("_limit_high");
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
                                    String gpeak_alarm = limit.getString("_limit_high");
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


                        } catch (JSONException | NumberFormatException e) {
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
        // The envelope request mirrors the vrms one.
        builder.appendPath("getlimits").appendQueryParameter("name", locationName.toLowerCase() + " envelope");
        query = builder.build().toString();
        StringRequest stringRequest3 = new StringRequest(Request.Method.GET,
                uri + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray limits = new JSONArray(response);

                            for (int i = 0; i < limits.length(); i++) {
                                JSONObject limit = limits.getJSONObject(i);
                                final int level = limit.getInt("_level");
                                if (level == 1) {
                                    String envelope_warning = limit.getString("_limit_high");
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
                                    String envelope_alarm = limit.getString("_limit_high");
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


                        } catch (JSONException | NumberFormatException e) {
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


        // All three are sent together and may answer in any order; each sets only its own pair of
        // fields.
        mRequestQueue.add(stringRequest);
        mRequestQueue.add(stringRequest2);
        mRequestQueue.add(stringRequest3);
    }

    /**
     * Puts all three trend series into one chart, showing VRMS first. The metric buttons switch
     * which series is visible, its limit lines, axis range and legend. Nothing happens unless all
     * three series have points.
     */
    private void fillTrendGraph(final List<Entry> signalGpeakDataPoints, final List<Entry> envelopeDataPoints, final List<Entry> vrmsDataPoints) {
        if (!signalGpeakDataPoints.isEmpty() && !envelopeDataPoints.isEmpty() && !vrmsDataPoints.isEmpty()) {
            final LineDataSet signalGpeakDataSet = new LineDataSet(signalGpeakDataPoints, "Gpeak");
            final LineDataSet envelopeDataSet = new LineDataSet(envelopeDataPoints, "Envelope");
            final LineDataSet vrmsDataSet = new LineDataSet(vrmsDataPoints, "VRMS");
            signalGpeakDataSet.setColor(Color.parseColor("#000000"));
            envelopeDataSet.setColor(Color.parseColor("#8a2ad5"));
            vrmsDataSet.setColor(Color.parseColor("#0f71b9"));
            final LegendEntry gpeakLegendEntry = new LegendEntry("Gpeak (g)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#000000"));
            final LegendEntry envelopeLegendEntry = new LegendEntry("Envelope (g)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#8a2ad5"));
            final LegendEntry vrmsLegendEntry = new LegendEntry("VRMS (mm/s)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#0f71b9"));
            signalGpeakDataSet.setDrawCircles(false);
            envelopeDataSet.setDrawCircles(false);
            vrmsDataSet.setDrawCircles(false);

            LineData signalGpeakDataLine = new LineData(signalGpeakDataSet);
            LineData envelopeDataLine = new LineData(envelopeDataSet);
            LineData vrmsDataLine = new LineData(vrmsDataSet);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // One LineData holds every series; switching metrics only toggles visibility and
            // highlighting.
            dataSets.add(vrmsDataSet);
            dataSets.add(signalGpeakDataSet);
            dataSets.add(envelopeDataSet);
            LineData dataLines = new LineData(dataSets);
            signalGpeakDataSet.setVisible(false);
            signalGpeakDataSet.setHighlightEnabled(false);
            envelopeDataSet.setVisible(false);
            envelopeDataSet.setHighlightEnabled(false);
            vrmsDataSet.setVisible(true);
            vrmsDataSet.setHighlightEnabled(true);
            trendGraph.getLegend().setCustom(new LegendEntry[]{vrmsLegendEntry});

            trendGraph.getAxisLeft().removeAllLimitLines();
            // A limit is drawn only when positive and finite, so 0 (not loaded or not set) draws
            // no line.
            if (vrmsWarningLimit > 0 && !Float.isInfinite(vrmsWarningLimit)) {
                LimitLine warninglimit = new LimitLine(vrmsWarningLimit, "Warning limit");
                warninglimit.setLineColor(Color.parseColor("#eee51e"));
                trendGraph.getAxisLeft().addLimitLine(warninglimit);
            }
            if (vrmsAlarmLimit > 0 && !Float.isInfinite(vrmsAlarmLimit)) {
                LimitLine alarmlimit = new LimitLine(vrmsAlarmLimit, "Alarm limit");
                alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                trendGraph.getAxisLeft().addLimitLine(alarmlimit);
            }

            // Both y axes are pinned to the visible series' range, e.g. VRMS values from 1.2 to
            // 3.4 give an axis from 1.2 to 3.4.
            trendGraph.getAxisLeft().setAxisMinimum(vrmsDataSet.getYMin());
            trendGraph.getAxisLeft().setAxisMaximum(vrmsDataSet.getYMax());
            trendGraph.getAxisRight().setAxisMinimum(vrmsDataSet.getYMin());
            trendGraph.getAxisRight().setAxisMaximum(vrmsDataSet.getYMax());
            // Resets any zoom left from the previous location.
            trendGraph.fitScreen();
            trendGraph.invalidate();
            trendGraph.getDescription().setEnabled(false);
            // The axis settings are applied before the data is set.
            trendGraph.setData(dataLines);

            // The listeners are replaced on every fill so they act on the newest data sets. They
            // read the limit fields when clicked, so limits that arrive after the fill show on the
            // next click.
            gpeakChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if (gpeakWarningLimit > 0 && !Float.isInfinite(gpeakWarningLimit)) {
                        LimitLine warninglimit = new LimitLine(gpeakWarningLimit, "Warning limit");
                        warninglimit.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(warninglimit);
                    }
                    if (gpeakAlarmLimit > 0 && !Float.isInfinite(gpeakAlarmLimit)) {
                        LimitLine alarmlimit = new LimitLine(gpeakAlarmLimit, "Alarm limit");
                        alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(alarmlimit);
                    }
                    signalGpeakDataSet.setVisible(true);
                    signalGpeakDataSet.setHighlightEnabled(true);
                    envelopeDataSet.setVisible(false);
                    envelopeDataSet.setHighlightEnabled(false);
                    vrmsDataSet.setVisible(false);
                    vrmsDataSet.setHighlightEnabled(false);
                    trendGraph.getAxisLeft().setAxisMinimum(signalGpeakDataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(signalGpeakDataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(signalGpeakDataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(signalGpeakDataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.getLegend().setCustom(new LegendEntry[]{gpeakLegendEntry});
                }
            });

            envelopeChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if (envelopeWarningLimit > 0 && !Float.isInfinite(envelopeWarningLimit)) {
                        LimitLine warninglimit = new LimitLine(envelopeWarningLimit, "Warning limit");
                        warninglimit.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(warninglimit);
                    }
                    if (envelopeAlarmLimit > 0 && !Float.isInfinite(envelopeAlarmLimit)) {
                        LimitLine alarmlimit = new LimitLine(envelopeAlarmLimit, "Alarm limit");
                        alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(alarmlimit);
                    }
                    signalGpeakDataSet.setVisible(false);
                    signalGpeakDataSet.setHighlightEnabled(false);
                    envelopeDataSet.setVisible(true);
                    envelopeDataSet.setHighlightEnabled(true);
                    vrmsDataSet.setVisible(false);
                    vrmsDataSet.setHighlightEnabled(false);
                    trendGraph.getAxisLeft().setAxisMinimum(envelopeDataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(envelopeDataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(envelopeDataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(envelopeDataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.getLegend().setCustom(new LegendEntry[]{envelopeLegendEntry});
                }
            });

            vrmsChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if (vrmsWarningLimit > 0 && !Float.isInfinite(vrmsWarningLimit)) {
                        LimitLine warninglimit = new LimitLine(vrmsWarningLimit, "Warning limit");
                        warninglimit.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(warninglimit);
                    }
                    if (vrmsAlarmLimit > 0 && !Float.isInfinite(vrmsAlarmLimit)) {
                        LimitLine alarmlimit = new LimitLine(vrmsAlarmLimit, "Alarm limit");
                        alarmlimit.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(alarmlimit);
                    }
                    signalGpeakDataSet.setVisible(false);
                    signalGpeakDataSet.setHighlightEnabled(false);
                    envelopeDataSet.setVisible(false);
                    envelopeDataSet.setHighlightEnabled(false);
                    vrmsDataSet.setVisible(true);
                    vrmsDataSet.setHighlightEnabled(true);
                    trendGraph.getAxisLeft().setAxisMinimum(vrmsDataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(vrmsDataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(vrmsDataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(vrmsDataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.getLegend().setCustom(new LegendEntry[]{vrmsLegendEntry});
                }
            });

            // The chart is enabled only after data and listeners are in place.
            trendGraph.notifyDataSetChanged();
            trendGraph.setEnabled(true);
            // Limit settings are only available when logged in
            if (LoginActivity.loggedIn)
                limitSettingsButton.setEnabled(true);
            // Touching the chart stops the scroll view from taking the drag.
            disableScrollOnTouch(trendGraph);
        }
    }

    /**
     * timeMs is a millisecond timestamp used only for the chart description. rpm is shown in
     * the time-signal legend only when it is above zero.
     */
    private void fillTimeSignalGraph(final List<Entry> timeSignalDataPoints, final double minTime, final double maxTime, final double minValue, final double maxValue,
                                     final long timeMs, final double[] gData, final float rpm) {
        // The time-signal chart shows the given entries in g; the FFT is computed from gData, not
        // from the entries.
        final LineDataSet tsDataSet = new LineDataSet(timeSignalDataPoints, "Time signal (g)");
        tsDataSet.setColor(Color.parseColor("#0f71b9"));
        tsDataSet.setDrawCircles(false);
        Date timedate = Calendar.getInstance().getTime();
        // The description shows the signal's time in the device's default time zone.
        SimpleDateFormat timedateformat = new SimpleDateFormat("dd.MM.yyyy' - 'HH:mm:ss");
        timedate.setTime(timeMs);
        LineData tsdata = new LineData(tsDataSet);
        timeSignalGraph.setData(tsdata);
        Description tsdatadesc = new Description();
        tsdatadesc.setText(timedateformat.format(timedate));
        timeSignalGraph.setDescription(tsdatadesc);
        timeSignalGraph.notifyDataSetChanged();
        timeSignalGraph.invalidate();
        timeSignalGraph.refreshDrawableState();

        System.out.println("JESSE FFT TEST " + gData.length);
        System.out.println("JESSE VALUES " + Arrays.toString(gData));
        // Only the first half of the returned array is scanned, as magnitudes per bin.
        final double[] fftval = Utilities.fft(gData);
        List<Double> fftFreqs = new ArrayList<>();
        List<Entry> fftGData = new ArrayList<>();
        List<Entry> fftMmsData = new ArrayList<>();
        System.out.println("JESSE FFT SAMPLET " + fftval.length);
        // x is the frequency in Hz of the current bin
        double x = 0.0;
        double amp;
        double maxLimit = 0.0;
        double minLimit = 0.0;
        // i runs over the first half; the assignment below can end the loop early.
        for (int i = 0; i < fftval.length / 2; i++) {
            // The bin frequency uses tsSampleRate from the device type. With 13333 Hz and 65536
            // values each bin is about 0.203 Hz wide, so bins 0 to 2 fall below 0.5 Hz and are
            // dropped.
            x = ((double) tsSampleRate * (double) i / (double) fftval.length);
            // Bins under 0.5 Hz are left out of both series, which also keeps the mm/s division
            // away from x = 0.
            if (x >= 0.5) { // 0.5 Hz lowest frequency for measurement
                fftGData.add(new Entry((float) x, (float) fftval[i]));
                // g to mm/s: 9810 mm/s^2 per g, divided by the angular frequency
                fftMmsData.add(new Entry((float) x, (float) (9810.0 * (fftval[i] / (2 * Math.PI * x)))));
            }
            // The extremes are tracked over every scanned bin, including those below 0.5 Hz.
            amp = fftval[i];
            if (minLimit > amp) {
                minLimit = amp;
            }
            if (maxLimit < amp) {
                maxLimit = amp;
            }
            // The first bin at or above 1000 Hz is still added; setting i to the length ends the
            // loop after it.
            if (x >= 1000) {
                i = fftval.length;
            }
        }

        // Legends are replaced with custom entries below, so the data set labels are not what
        // appears on screen.
        final LineDataSet fftGDataSet = new LineDataSet(fftGData, "VRMS");
        fftGDataSet.setColor(Color.parseColor("#0f71b9"));
        fftGDataSet.setDrawCircles(false);
        LineData fftGdata = new LineData(fftGDataSet);

        final LineDataSet fftMmsDataSet = new LineDataSet(fftMmsData, "mm/s");
        fftMmsDataSet.setColor(Color.parseColor("#000000"));
        fftMmsDataSet.setDrawCircles(false);
        // RPM is shown as a legend line only when above 0; otherwise the legend is hidden.
        if (rpm > 0) {
            LegendEntry rpmentry = new LegendEntry("RPM: " + rpm, Legend.LegendForm.NONE, Float.NaN, Float.NaN, null, Color.parseColor("#00000000"));
            timeSignalGraph.getLegend().setCustom(new LegendEntry[]{rpmentry});
            timeSignalGraph.getLegend().setEnabled(true);
        } else {
            timeSignalGraph.getLegend().setEnabled(false);
        }
        final LegendEntry fftGlegend = new LegendEntry("FFT (g)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#0f71b9"));
        final LegendEntry fftMmsLegend = new LegendEntry("VRMS (mm/s)", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.parseColor("#000000"));

        // Both FFT series go into one LineData, with only the g series visible at first.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(fftGDataSet);
        dataSets.add(fftMmsDataSet);
        LineData dataLines = new LineData(dataSets);
        fftGDataSet.setVisible(true);
        fftGDataSet.setHighlightEnabled(true);
        fftMmsDataSet.setVisible(false);
        fftMmsDataSet.setHighlightEnabled(false);

        // Axis labels get their unit appended, e.g. 0.5 becomes "0.5 s" and 120.0 becomes "120.0
        // Hz".
        timeSignalGraph.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value + " s";
            }
        });
        fftGraph.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value + " Hz";
            }
        });

        // The FFT axes are pinned to the g series' range until the mm/s button is pressed.
        fftGraph.getLegend().setCustom(new LegendEntry[]{fftGlegend});
        fftGraph.getAxisLeft().setAxisMaximum(fftGDataSet.getYMax());
        fftGraph.getAxisLeft().setAxisMinimum(fftGDataSet.getYMin());
        fftGraph.getAxisRight().setAxisMaximum(fftGDataSet.getYMax());
        fftGraph.getAxisRight().setAxisMinimum(fftGDataSet.getYMin());
        fftGraph.fitScreen();
        fftGraph.invalidate();
        fftGraph.setDescription(tsdatadesc);
        fftGraph.setData(dataLines);

        // Both charts are enabled once they have data.
        timeSignalGraph.setEnabled(true);
        fftGraph.setEnabled(true);

        // Shows the g series, with axes re-pinned to its range.
        fftGButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fftGDataSet.setVisible(true);
                fftGDataSet.setHighlightEnabled(true);
                fftMmsDataSet.setVisible(false);
                fftMmsDataSet.setHighlightEnabled(false);
                fftGraph.getAxisLeft().setAxisMaximum(fftGDataSet.getYMax());
                fftGraph.getAxisLeft().setAxisMinimum(fftGDataSet.getYMin());
                fftGraph.getAxisRight().setAxisMaximum(fftGDataSet.getYMax());
                fftGraph.getAxisRight().setAxisMinimum(fftGDataSet.getYMin());
                fftGraph.fitScreen();
                fftGraph.invalidate();
                fftGraph.refreshDrawableState();
                fftGraph.getLegend().setCustom(new LegendEntry[]{fftGlegend});
            }
        });

        // Shows the mm/s series with its own range; the time-signal chart is unchanged.
        fftMmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fftGDataSet.setVisible(false);
                fftGDataSet.setHighlightEnabled(false);
                fftMmsDataSet.setVisible(true);
                fftMmsDataSet.setHighlightEnabled(true);
                fftGraph.getAxisLeft().setAxisMaximum(fftMmsDataSet.getYMax());
                fftGraph.getAxisLeft().setAxisMinimum(fftMmsDataSet.getYMin());
                fftGraph.getAxisRight().setAxisMaximum(fftMmsDataSet.getYMax());
                fftGraph.getAxisRight().setAxisMinimum(fftMmsDataSet.getYMin());
                fftGraph.fitScreen();
                fftGraph.invalidate();
                fftGraph.refreshDrawableState();
                fftGraph.getLegend().setCustom(new LegendEntry[]{fftMmsLegend});
            }
        });
        fftGraph.notifyDataSetChanged();

        // Both charts get the same scroll lock as the trend chart.
        disableScrollOnTouch(timeSignalGraph);
        disableScrollOnTouch(fftGraph);
    }

    /**
     * While a chart is pressed the scroll view stops scrolling, so drags pan the chart; release or
     * cancel turns scrolling back on.
     */
    private void disableScrollOnTouch(View graph) {
        graph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each action is compared on its own; other actions leave the setting unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollView.setScrollingEnabled(false);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.setScrollingEnabled(true);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    scrollView.setScrollingEnabled(true);
                }
                // Returning false lets the chart still receive the touch.
                return false;
            }
        });
    }

    /**
     * Builds a progress dialog whose layout and buttons depend on the exact title. It also
     * replaces the progressBar2 and bigDataSize fields, so storeBigData updates the most recently
     * built dialog.
     */
    public AlertDialog.Builder getDialogProgressBar(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDatabaseActivity.this);
        builder.setTitle(title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        // The spinning indicator used by the connect and fetch dialogs.
        ProgressBar progressBar = new ProgressBar(this, null);
        // The 0 to 100 bar that storeBigData fills.
        progressBar2 = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        bigDataSize = new TextView(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams prog2 = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen._100sdp),
                getResources().getDimensionPixelSize(R.dimen._15sdp));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        prog2.gravity = Gravity.CENTER_HORIZONTAL;
        prog2.setMargins(prog2.leftMargin,
                getResources().getDimensionPixelSize(R.dimen._10sdp),
                prog2.rightMargin,
                prog2.bottomMargin);

        progressBar.setLayoutParams(lp);
        progressBar2.setLayoutParams(prog2);
        progressBar2.setIndeterminate(false);
        progressBar2.setMin(0);
        progressBar2.setMax(100);
        progressBar2.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.nome_blue), PorterDuff.Mode.SRC_IN);
        bigDataSize.setLayoutParams(lp);


        progressBar2.setProgress(0);
        // The titles must match exactly. "Connecting..." and "Fetching data.." get a spinner and a
        // Cancel that closes the activity; "Receiving data..." gets the bar and percentage with a
        // Cancel that disconnects; any other title gets a spinner and no button.
        if (title.equals("Connecting...") || title.equals("Fetching data..")) {
            builder.setView(progressBar);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        } else if (title.equals("Receiving data...")) {
            // The bar and the percentage text are stacked vertically.
            layout.addView(progressBar2);
            layout.addView(bigDataSize);
            builder.setView(layout);
            // The percentage starts again from 0 for each capture dialog.
            dataPercentage = 0;
            bigDataSize.setText("  " + dataPercentage + " %");

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mBluetoothLeService.disconnect();
                }
            });
        } else {
            builder.setView(progressBar);
        }

        // Back and outside taps cannot close it; its buttons or the code must.
        builder.setCancelable(false);

        return builder;
    }

    /**
     * Asks for a new value for one characteristic and writes it when it passes validation. STRING
     * writes the text bytes, INT four big-endian bytes, FLOAT four little-endian bytes. arr limits
     * the accepted values and minV sets a lower bound for FLOAT.
     */
    private void changeCharacteristicDialog(final int type, String title, String message, final BluetoothGattCharacteristic characteristic, final Context context, final ArrayList arr, final int minV) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        // An AutoCompleteTextView, so the STRING type can offer suggestions.
        final AutoCompleteTextView input = new AutoCompleteTextView(context);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Only STRING input gets suggestions from names and a 28-character limit.
        if (type == STRING) {
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_dropdown_item_1line, names);
            input.setAdapter(adapter);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            input.setDropDownWidth(width);
            input.setDropDownHeight(height / 4);
            // Text typed past 28 characters is cut off.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
            input.setVerticalScrollBarEnabled(true);

            // Any touch opens the suggestion list; returning false keeps normal editing.
            input.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    input.showDropDown();
                    return false;
                }
            });
        } else if (type == INT) {
            // Digits only; no decimal point or sign.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (type == FLOAT) {
            // Decimal allowed but no sign flag, so the keyboard offers no minus.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        dialog.setView(input);


        // Validates on Save. An invalid value shows a toast and writes nothing, and an unparseable
        // number returns early.
        dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                int value = 0;
                byte[] valueBytes = null;
                // Text needs at least one word character, e.g. "  " is rejected.
                if (type == STRING) {
                    String address = input.getText().toString();
                    if (address.length() > 0 && address.matches(".*\\w.*")) {
                        Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();

                        byte[] bytes = address.getBytes();
                        mBluetoothLeService.writeCharacteristic(characteristic, bytes);

                    } else {
                        Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                    }
                } else if (type == INT) {
                    try {
                        value = Integer.parseInt(input.getText().toString());
                        // ByteBuffer defaults to big-endian, so 1 is written as 00 00 00 01,
                        // unlike the little-endian FLOAT bytes.
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        buffer.putInt(value);

                        valueBytes = buffer.array();
                    } catch (Exception e) {
                        Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With a list, only listed values are written; contains compares Integer
                    // objects here.
                    if (arr != null) {
                        if (arr.contains(value)) {
                            Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                            mBluetoothLeService.writeCharacteristic(characteristic, valueBytes);
                        } else {
                            Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Without a list the value must be above 0 and the text must start with a
                        // digit.
                        if (input.getText().toString().length() > 0 && value > 0 && String.valueOf(input.getText().toString().charAt(0)).matches("[0-9]+") ) {
                            Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                            mBluetoothLeService.writeCharacteristic(characteristic, valueBytes);
                        } else {
                            Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (type == FLOAT) {
                    float newValue;
                    try {
                        // A parse failure shows the toast and leaves before any write.
                        newValue = Float.parseFloat(input.getText().toString());

                        float[] values = {Float.parseFloat(input.getText().toString())};

                        valueBytes = floatToByte(values);
                        System.out.println("ROBIN: FLOAT: " + newValue);
                    } catch (Exception e) {
                        Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // List check for floats: "4" gives 4.0f, which matches the sensor-range list.
                    if (arr != null) {
                        if (arr.contains(newValue)) {
                            Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                            mBluetoothLeService.writeCharacteristic(characteristic, valueBytes);
                        } else {
                            Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // With a minimum, anything below it is rejected first; then the value must
                        // be above 0 and start with a digit, e.g. "45" passes for minV 30.
                        if  (minV > 0)
                        {
                            if (newValue < minV){
                                Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                            } else if (input.getText().toString().length() > 0 && newValue > 0 && String.valueOf(input.getText().toString().charAt(0)).matches("[0-9]+") ) {
                                Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                                System.out.println("ROBIN BYTE FLOAT ARRAY: " + Arrays.toString(valueBytes));
                                mBluetoothLeService.writeCharacteristic(characteristic, valueBytes);
                            } else {
                                Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Without a minimum, 0 is allowed, but text starting with "." or "-"
                            // is rejected.
                            if (input.getText().toString().length() > 0 && newValue >= 0 && String.valueOf(input.getText().toString().charAt(0)).matches("[0-9]+") ) {
                                Toast.makeText(context, "Value successfully changed!!", Toast.LENGTH_SHORT).show();
                                System.out.println("ROBIN BYTE FLOAT ARRAY: " + Arrays.toString(valueBytes));
                                mBluetoothLeService.writeCharacteristic(characteristic, valueBytes);
                            } else {
                                Toast.makeText(context, "Invalid value!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }
            }
        });

        // AlertDialog closes itself on any button, so Cancel needs no code.
        dialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // canceled.
                    }
                });

        dialog.setCancelable(false);

        dialog.show();


    }

    /**
     * Lets an offline user with several stored owners pick one. The choice sets ownerName, its id
     * is looked up on the executor, and the location list then loads.
     */
    public void chooseOwner(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        System.out.println("ROBIIIIIIIIIIIIIIIIIIIIIIN");
        builder.setTitle("Choose database.");
        LinearLayout layout = new LinearLayout(DeviceDatabaseActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // A drop-down spinner over ownerList, which was filled before this dialog was shown.
        final Spinner ownerSpin= new Spinner(DeviceDatabaseActivity.this, null, android.R.style.Widget_Spinner, Spinner.MODE_DROPDOWN);

        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(DeviceDatabaseActivity.this,android.R.layout.simple_spinner_dropdown_item,ownerList);
        ownerSpin.setAdapter(arrayAdapter);


        ownerSpin.setLayoutParams(lp);
        layout.addView(ownerSpin);

        builder.setView(layout);
        builder.setPositiveButton("Confirm",  new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // With a non-empty list the spinner preselects the first owner, so Confirm works
                // without a pick.
                if (ownerSpin.getSelectedItem() != null) {

                    ownerName = ownerSpin.getSelectedItem().toString();

                    // The id lookup runs off the main thread, and getData waits for it by being
                    // posted from the finally block.
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // If the lookup fails, ownerID keeps its previous value and
                                // getData still runs with it.
                                ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                            } catch (Exception e){

                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getData();
                                        dialog.dismiss();

                                    }
                                });
                            }

                        }
                    });

                }
            }
        });

        // Not cancelable, so the screen always gets an owner before loading locations.
        builder.setCancelable(false);
        builder.show();

    }
}
