package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import com.android.volley.RequestQueue;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import nmas.route.db.LocationDao;
import nmas.route.db.MyDatabase;

/**
 * Activity that connects to one sensor through BluetoothLeService and shows its measurements and
 * connection state. It also reads location names and limits from the local database and the REST
 * service.
 */
public class DeviceDatabaseActivity extends Activity {
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_TYPE = "DEVICE_TYPE";

    private int timeSignalStatusCode;
    private int ownerID;
    private String ownerName;
    private int locationId;
    static ArrayList<String> names = new ArrayList<String>();

    private Button timeStampRefresh;

    Toolbar toolBar;

    private MenuItem rssiStrengthBar;

    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;

    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private boolean mConnected = false;
    private boolean dataLoaded = false;
    private Handler mHandler;
    private Runnable mRunnable;

    private Float vrmsWarningLimit = 0.0f, vrmsAlarmLimit = 0.0f, gpeakWarningLimit = 0.0f, gpeakAlarmLimit = 0.0f, envelopeWarningLimit = 0.0f, envelopeAlarmLimit = 0.0f;

    private LineData warningSeries, alarmSeries;

    LineChart timeSignalGraph;
    LineChart fftGraph, trendGraph;
    private GraphView timeSignalGraphView;
    LineGraphSeries<DataPoint> dPoint;
    private boolean firstTrendGraphDraw = true;
    private RequestQueue mRequestQueue;
    private TextView lastTimeStamp, chosenPoint, bigDataTime, lastBigDataTime, bigDataSize, bigDataPackets;
    private ImageButton bigDataButton, locationSettingsButton, limitSettingsButton, createLocationButton;
    private LinearLayout developerMode;
    private LinearLayout calibrationLayout;
    TextView runningLevelTextView, amplitudeCalibrationTextView, sampleRateTextView, figureTimerTextView, sensorRangeTextView, timeDataTimerTextView;
    String lastStamp;
    Runnable runnable, runnable2;
    int retryCounter = 0;
    Handler handler, handler2;
    Date timeStart;
    SearchView locationSearchView;
    private RequestQueue requestQueue;
    private String restURL = RestRequests.url +"locations";
    private String restURL2 = RestRequests.url +"sensorData";
    private String locationName = "";
    private List<String> locationList;
    private List<String> ownerList;
    MyDatabase db;
    LocationDao locationDao;
    private Executor executor;
    private SerialExecutor serialExecutor;
    boolean isBigDataScanning = false;
    private boolean isTimerOn = false;
    private int bigDataCounter = 0;
    int dataPercentage = 0;
    int measBtDelay = 200;
    CheckBox deviceCheckBox, databaseCheckBox;
    AlertDialog connectProgressDialog, bigDataProgressDialog, loadDataDialog;
    ExpandableListView expandableListView;
    private float runningLevel, amplitudeCalibration, sampleRate, figureTimer, sensorRange, timeDataTimer;
    private BluetoothGattCharacteristic runningLevelCharacteristic, amplitudeCalibrationCharacteristic, sensorRangeCharacteristic, timeDataTimerCharacteristic;
    private BluetoothGattCharacteristic alarmLimitCharacteristic, warningLimitCharacteristic;
    private BluetoothGattCharacteristic notifyTestCharacteristic;
    private BluetoothGattCharacteristic figureTimerCharacteristic;
    private BluetoothGattCharacteristic bigDataCharacteristic;
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattCharacteristic measurementLengthCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    CustomExpandableListAdapter expandableListAdapter;
    List<String> expandableListTitle;
    ProgressBar progressBar2;
    Button envelopeChartButton, vrmsChartButton, gpeakChartButton, fftGButton, fftMmsButton;
    CustomScrollView scrollView;
    private long tStart, tEnd;
    ArrayAdapter<String> adapter;
    byte deviceType;
    double maxY = 0, minY = 0, maxX = 0, minX = 0;
    private int STRING = 0, INT = 1, FLOAT = 2;
    /**
     * rssiMax and rssiMin are the dBm bounds for the signal-bar percentage. Readings at or above
     * rssiMax show the full icon.
     */
    private int rssiMax = -40;
    private int rssiMin = -90;
    private boolean sensorOwnership = true;
    int tsSampleRate, tsSampleRate2;
    boolean dPointExists = false;
    private boolean mReturn = false;
    /**
     * Buffer that collects the incoming big-data chunks.
     */
    private ByteArrayOutputStream bigData = new ByteArrayOutputStream();
    int offset = 0;
    int numOfTotalBytes;
    int numOfTotalSamples;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Binding to BluetoothLeService starts the connection to mDeviceAddress. A progress
            // dialog stays on screen while the connection is made.
            System.out.println("ALEX TEST 1");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("ContentValues", "Unable to initialize Bluetooth");

                connectProgressDialog.dismiss();
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            connectProgressDialog = getDialogProgressBar("Connecting...").create();
            connectProgressDialog.show();
            mBluetoothLeService.connect(mDeviceAddress);

            // Retries the connection every five seconds until connected.
            handler = new Handler();
            // The first retry fires 5 s after the initial connect call. The runnable then reposts
            // itself every 5 s for as long as mConnected is false.
            handler.postDelayed(runnable = new Runnable() {
                @Override
                public void run() {
                    if(!mConnected){
                        try{
                            // The next retry is posted before connect(), so an exception thrown by
                            // connect() ends the activity and no further attempt is made.
                            handler.postDelayed(this, 5000);
                            mBluetoothLeService.connect(mDeviceAddress);

                            System.out.println("mConnected FALSE");
                        }catch(Exception e){finish();}
                    }
                    else{
                        // Once the connected broadcast has set mConnected, the retry loop stops
                        // here.
                        handler.removeCallbacks(runnable);
                    }
                }
            }, 5000);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };


    /**
     * Handles the actions broadcast by BluetoothLeService: connection state, service discovery,
     * characteristic data, big-data chunks, location name changes and RSSI readings. All of them
     * run on the main thread.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                updateConnectionState(R.string.connected);
                invalidateOptionsMenu();
                // Turns on the periodic RSSI updates, which come back as RSSI_UPDATE_AVAILABLE
                // broadcasts.
                mBluetoothLeService.updateRssi(true);

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mBluetoothLeService.disconnect();
                // RSSI polling is stopped and the bar is reset to empty, so a stale signal level
                // is not shown while disconnected.
                mBluetoothLeService.updateRssi(false);
                mConnected = false;
                // Clearing dataLoaded makes the next connection treat the device data as not yet
                // loaded.
                dataLoaded = false;
                rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal0));
                updateConnectionState(R.string.disconnected);
                invalidateOptionsMenu();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The MTU is requested first. The GATT services are processed one second later
                // rather than immediately.
                mBluetoothLeService.requestMtuSize();
                handler2 = new Handler();
                handler2.postDelayed(runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        displayGattServices(mBluetoothLeService.getSupportedGattServices());
                    }
                }, 1000);

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                BluetoothGattCharacteristic dataChar = intent.getParcelableExtra("com.example.bluetooth.le.EXTRA_DATA2");

                displayData(data, dataChar);


            } else if ("com.example.bluetooth.le.BIG_DATA_AVAILABLE".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Each big-data broadcast carries one chunk. storeBigData is called once per
                // chunk, in the order the chunks arrive.
                storeBigData(data);


            } else if ("com.example.bluetooth.le.LOCATION_CHANGED".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                BluetoothGattCharacteristic dataChar = intent.getParcelableExtra("com.example.bluetooth.le.EXTRA_DATA2");
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                System.out.println("ALEX NIMEN P\u00c4IVITYS: " + new String(data));
                // The strings "meas" and "reset" arrive on this same action but are not location
                // names. They are ignored so that the title and limits are kept.
                if(!new String(data).equals("meas") && !new String(data).equals("reset")) {
                    locationName = new String(data);
                    // The id lookup runs on the serial executor instead of the main thread. It
                    // finishes after the title and limits below have been updated, so locationId
                    // may still hold the previous value for a short time.
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            locationId = db.locationDao().findIdByName(locationName, ownerID);
                        }
                    });
                    toolBar.setTitle(locationName);
                    bigDataButton.setEnabled(true);

                    // Limits are fetched by location name, not by locationId, so they do not wait
                    // for the lookup above.
                    getLimits(restURL, locationName, true);
                }


            } else if ("com.example.bluetooth.le.RSSI_UPDATE_AVAILABLE".equals(action)) {

                int rssi = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA", 0);
                // Maps RSSI linearly onto rssiMin..rssiMax as a percentage, using integer
                // division. For example, -60 dBm gives (30*100)/50 = 60. Readings outside that
                // range are not clamped: -95 gives -10 and -30 gives 120. If the extra is missing,
                // rssi is 0, which gives 180 and shows full bars.
                int percentage = ((rssi-rssiMin) * 100) / (rssiMax - rssiMin);
                System.out.println("Percentage = " + percentage);
                System.out.println("RSSI = " + rssi);
                if(percentage >= 85){
                    rssiStrengthBar.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.signal6));
                }
                // This chain is separate from the check above, but each band requires percentage <
                // 85, so only one icon is ever set.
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

}
