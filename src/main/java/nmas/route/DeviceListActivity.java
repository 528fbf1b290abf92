/*
 * Lists nearby Bluetooth LE devices whose advertisements carry manufacturer-specific data under
 * key 2262, ordered by signal strength, and lets the user open a device's detail screen or
 * register it as a sensor. onResume checks the permissions for the running Android release and,
 * when they are granted, starts an unfiltered low-latency scan. The scan callback filters results
 * and hands them on the UI thread to the list adapter, which merges repeat reports by device and
 * redraws. scanLeDevice keeps the scanner, the mScanning flag, swipe-to-refresh and the menu in
 * step, and scanning stops in onPause and before the login, info, analysis and detail screens
 * open. A process-wide lifecycle observer starts and stops the network and token services as the
 * app enters and leaves the foreground.
 */
package nmas.route;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Process foreground and background events reach the lifecycleEventObserver field, which onCreate
 * registers with ProcessLifecycleOwner.
 */
public class DeviceListActivity extends Activity implements DefaultLifecycleObserver {


    /**
     * Holds the scan results shown in listView and is created once in onCreate.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a started and a stopped scan. onCreateOptionsMenu reads it to choose between
     * Scan and Stop, and the row touch listeners read it to decide whether a press pauses
     * scanning.
     */
    private boolean mScanning;
    private Handler mHandler;
    private TextView title;
    private Toolbar toolBar;
    private ImageButton settingsButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static RequestQueue requestQueue;
    /**
     * Holds MAC strings. getView hides a row's add button when the lower-cased address of that row
     * is in this list, so only lower-case entries can match.
     */
    public static ArrayList<String> databaseSensors;
    private Dialog addSensorDialog;
    public BroadcastReceiver mNetworkReceiver;

    /**
     * Request code passed to each requestPermissions call in onCreate and matched in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Written by the scan callback for each result, so it holds the last manufacturer key of the
     * most recent record.
     */
    int manID;

    int count = 1;

    /**
     * Request code for the system prompt that turns Bluetooth on. onActivityResult finishes the
     * activity when that prompt comes back cancelled.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    int STARTUP_SETTINGS = 2;


    private static final long SCAN_PERIOD = 20000;

    Context context;

    /**
     * Static, so it survives activity recreation within the process. The automatic trip to the
     * login screen therefore happens at most once per process, and only if the user is logged out
     * at that first onCreate.
     */
    private static boolean firstTime = true;

    // Starts the background services while the app is in the foreground and stops them when it leaves
    LifecycleEventObserver lifecycleEventObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            // ProcessLifecycleOwner reports ON_RESUME when the first activity of the app resumes
            // and ON_PAUSE after the last one pauses, so the services follow the app's foreground
            // state rather than each switch between activities.
            if(event == Lifecycle.Event.ON_RESUME){
                startService(new Intent(getBaseContext(), NetworkService.class));

                if(LoginActivity.loggedIn){
                    startService(new Intent(getBaseContext(), RefreshTokenService.class));
                }
            }
            else if(event == Lifecycle.Event.ON_PAUSE){
                // A failure while stopping either service is printed and swallowed, so the
                // lifecycle callback still returns normally.
                try{
                    stopService(new Intent(getBaseContext(), NetworkService.class));

                    if(LoginActivity.loggedIn){
                        stopService(new Intent(getBaseContext(), RefreshTokenService.class));
                    }
                }

                catch (Exception e){
                    System.out.println(e);
                }

            }
        }
    };


    /**
     * Sets up the views, the static request state and the Bluetooth adapter, asks for any missing
     * permissions, and on the first logged-out launch opens the login screen. Scanning itself
     * starts in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Registered with the process lifecycle rather than this activity's, so the observer sees
        // app-wide foreground changes. onDestroy decides whether to remove it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleEventObserver);

        listView = findViewById(R.id.device_list);
        swipeRefreshLayout = findViewById(R.id.refreshLayout);
        mNetworkReceiver = new NetworkChangeReceiver();

        toolBar = findViewById(R.id.toolbar);
        // The logo stands in for the title, which is blanked before the toolbar becomes the action
        // bar.
        toolBar.setLogo(R.drawable.nmasroutetransparent);
        toolBar.setTitle("");
        setActionBar(toolBar);

        // Static like databaseSensors and shared with the login and the network receiver, so one
        // queue serves every instance of this activity.
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(this);
        }

        // Static, so only the first onCreate in a process creates the list and a recreated
        // activity keeps the earlier contents.
        if(databaseSensors == null){
            databaseSensors = new ArrayList<String>();
        }

        mHandler = new Handler(Looper.myLooper());
        // Assigned before the adapter is built, because the adapter's own getApplicationContext
        // returns this field.
        context = getApplicationContext();
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        listView.setAdapter(mLeDeviceListAdapter);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which the check below handles.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The permissions checked depend on the running release: Android 12 (API 31) and later
        // check scan, connect and fine location, Android 10 and 11 check fine location, and
        // earlier releases check coarse location. Any missing permission leads to a request that
        // is answered in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            System.out.println("ROBIN PERMISSION 1");
            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted
                System.out.println("ROBIN PERMISSION 11");
                // The requested set comes from getRequiredPermissions, which also looks at
                // targetSdkVersion, so it can differ from the set checked here.
                ActivityCompat.requestPermissions(this, getRequiredPermissions(), MY_PERMISSIONS_REQUEST_LOCATION);

            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            System.out.println("ROBIN PERMISSION 2");
            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // permission is not granted
                System.out.println("ROBIN PERMISSION 22");
                ActivityCompat.requestPermissions(this, getRequiredPermissions(), MY_PERMISSIONS_REQUEST_LOCATION);

            }
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            System.out.println("ROBIN PERMISSION 3");
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted
                System.out.println("ROBIN PERMISSION 33");
                ActivityCompat.requestPermissions(this, getRequiredPermissions(), MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }

        // Pulling down empties the list and stops the spinner at once. Rows come back as the
        // running scan reports devices again, and swipe is enabled only while scanning (see
        // scanLeDevice).
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mLeDeviceListAdapter.clear();
            }
        });
        // On the first creation in a logged-out process, any scan is stopped before the login
        // screen opens.
        if(!LoginActivity.loggedIn && firstTime){
            firstTime = false;
            final Intent intent = new Intent(this, LoginActivity.class);
            scanLeDevice(false, false);
            startActivity(intent);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so getView looks them up only when it inflates
     * a new row.
     */
    static class ViewHolder {

        TextView deviceAddress;

        TextView deviceName;

        ImageView deviceRssi;

        ImageButton addButton;

        Button deviceButton;

    }

    /**
     * Counts the distinct devices addDevice has appended. clear() does not reset it.
     */
    int deviceCount = 0;

    /**
     * Backs listView with the latest ScanResult for each device. The scan callback adds entries on
     * the UI thread, and getView reads them there.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<ScanResult> mLeDevices;

        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<ScanResult>();
            mInflator = getLayoutInflater();
        }

        /**
         * Shadows the activity's method inside the adapter. Calls from the adapter's listeners
         * resolve here and get the context captured in onCreate.
         */
        private Context getApplicationContext(){
            return context;
        }

        /**
         * A device whose name is null is never appended, though an entry already listed is still
         * refreshed. A new device is appended at the end, while a known device has its entry
         * replaced and the whole list re-sorted, so the order changes only when a known device
         * reports again. Example: A at -80 is listed and B at -50 is appended after it; on A's
         * next report the sort moves B ahead, since -50 beats -80 by 30 dBm.
         */
        public void addDevice(ScanResult result) {
            if (mLeDevices.size() < 1 && result.getDevice().getName() != null) {
                mLeDevices.add(result);
                deviceCount = deviceCount + 1;

            } else {
                // Devices are compared with BluetoothDevice.equals, which matches on address, so
                // repeat results from one device collapse into a single entry.
                ArrayList<BluetoothDevice> devices = new ArrayList<>();
                for (int ii = 0; ii < mLeDevices.size(); ii++) {
                    devices.add(ii, mLeDevices.get(ii).getDevice());
                }
                if (!devices.contains(result.getDevice()) && result.getDevice().getName() != null) {
                    mLeDevices.add(result);
                    deviceCount = deviceCount + 1;
                } else {
                    for (int i = 0; i < mLeDevices.size(); i++) {
                        if (result.getDevice().equals(mLeDevices.get(i).getDevice())) {
                            mLeDevices.set(i, result);
                            // Strongest signal first, ignoring differences under 20 dBm
                            Collections.sort(mLeDevices, new Comparator<ScanResult>() {
                                @Override
                                public int compare(ScanResult lhs, ScanResult rhs) {
                                    if(Math.abs(rhs.getRssi() - lhs.getRssi()) >= 20) {
                                        return Integer.compare(rhs.getRssi(), lhs.getRssi());
                                    }
                                    else {
                                        return 0;
                                    }
                                }
                            });

                        }

                    }
                }
            }
        }

        public ScanResult getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Called from the swipe gesture. Calling setRefreshing(false) here ends the pull
         * animation.
         */
        public void clear() {
            mLeDevices.clear();
            notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, so after a re-sort an id no longer points to the same device.
            return i;
        }

        /**
         * Binds one row: name, lower-cased address, signal icon and the two buttons. Listeners are
         * attached on every bind and replace those left by the device the recycled row showed
         * before.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // New rows are inflated without a parent and tagged with their holder, and recycled
            // rows take the holder back from the tag.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = view.findViewById(R.id.device_address);
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                viewHolder.deviceRssi = view.findViewById(R.id.device_rssi_image);
                viewHolder.deviceButton = view.findViewById(R.id.settings_button);
                viewHolder.addButton = view.findViewById(R.id.add_button);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ScanResult device = mLeDevices.get(i);

            // The payload under key 2262 must hold 3 floats, 5 shorts and 2 bytes: 3×4 + 5×2 + 2×1
            // = 24 bytes. If the payload is shorter or absent, the row is returned without being
            // bound.
            byte[] data = device.getScanRecord().getManufacturerSpecificData(2262);
            if (data == null || data.length < 3 * Float.BYTES + 5 * Short.BYTES + 2 * Byte.BYTES) {
                return view;
            }

            ByteBuffer bb = ByteBuffer.wrap(data);

            // Fields are read one after another from offset 0 in little-endian order: floats at 0,
            // 4 and 8, shorts at 12, 14, 16, 18 and 20, and bytes at 22 and 23.
            bb.order(ByteOrder.LITTLE_ENDIAN);

            float xAcc = bb.getFloat();

            float yAcc = bb.getFloat();

            float zAcc = bb.getFloat();

            short totalX = bb.getShort();

            short totalY = bb.getShort();

            short totalZ = bb.getShort();

            short interval = bb.getShort();

            short voltage = bb.getShort();

            byte testByte = bb.get();

            // deviceType goes on to the detail screen's intent through deviceTypeF.
            byte deviceType = bb.get();



            DecimalFormat accFormat = new DecimalFormat("#.##");

            // rssi is a single field shared by all rows. It is set here before each row's
            // percentage is computed.
            rssi = device.getRssi();

            BluetoothDevice bluetoothDevice = device.getDevice();

            final String deviceName = bluetoothDevice.getName();

            final String deviceAddress = bluetoothDevice.getAddress();

            final byte deviceTypeF = deviceType;

            // The address is matched in lower case, the same form the add dialog posts.
            if(databaseSensors.contains(deviceAddress.toLowerCase())){
                viewHolder.addButton.setVisibility(View.GONE);
            }
            else {
                viewHolder.addButton.setVisibility(View.VISIBLE);
            }

            viewHolder.deviceName.setText(deviceName);

            viewHolder.deviceAddress.setText(deviceAddress.toLowerCase());



            // With rssiMin -90 and rssiMax -40 the span is 50 dB, so -65 dBm gives (25×100)/50 =
            // 50, drawn as signal3. Integer division truncates: -89 gives 2. Readings outside the
            // range give values below 0 or above 100, which fall into signal0 or signal6.
            int percentAndroid;
            // Signal strength as a percentage between rssiMin and rssiMax
            percentAndroid = (((rssi- rssiMin) * 100) / (rssiMax - rssiMin));

            // The bands are 15 points wide from 10 up: 85 and above is signal6, 70–84 signal5,
            // 55–69 signal4, 40–54 signal3, 25–39 signal2, 10–24 signal1, and below 10 signal0.
            if(percentAndroid >= 85){

                viewHolder.deviceRssi.setBackgroundResource(R.drawable.signal6);

            }

            if(percentAndroid < 85 && percentAndroid >= 70){

                viewHolder.deviceRssi.setBackgroundResource(R.drawable.signal5);

            }

            else if(percentAndroid < 70 && percentAndroid >= 55){

                viewHolder.deviceRssi.setBackgroundResource(R.drawable.signal4);

            }

            else if(percentAndroid < 55 && percentAndroid >= 40){

                viewHolder.deviceRssi.setBackgroundResource(R.drawable.signal3);

            }

            else if(percentAndroid < 40 && percentAndroid >= 25){

                viewHolder.deviceRssi.setBackgroundResource(R.drawable.signal2);

            }

            else if(percentAndroid < 25 && percentAndroid >= 10){

                viewHolder.deviceRssi.setBackgroundResource(R.drawable.signal1);

            }

            else if(percentAndroid < 10) {

                viewHolder.deviceRssi.setBackgroundResource(R.drawable.signal0);

            }
            // A press pauses a running scan so the list stops moving under the finger. A cancelled
            // gesture resumes it, and a release opens the detail screen with the row's name,
            // address and type. Returning false leaves the event to the button's own handling.
            viewHolder.deviceButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        if (mScanning){
                            scanLeDevice(false, true);
                            scanPaused = true;}
                        System.out.println("ROBIN ACTION DOWN");
                    }
                    if(event.getAction() == MotionEvent.ACTION_CANCEL){
                        if (scanPaused) {
                            scanLeDevice(true, true);
                            scanPaused = false;
                        }
                        System.out.println("ROBIN ACTION MOVE");
                    }
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        scanPaused = false;
                        System.out.println("ROBIN ACTION UP");
                        // After a press has paused the scan, mScanning is already false. The stop
                        // below then runs only if scanning was restarted in between.
                        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        final Intent intent = new Intent(v.getContext(), DeviceDatabaseActivity.class);
                        intent.putExtra(DEVICE_NAME, deviceName);
                        intent.putExtra(DEVICE_ADDRESS, deviceAddress);
                        intent.putExtra(DEVICE_TYPE, deviceTypeF);
                        if (mScanning) {
                            bluetoothLeScanner.stopScan(mLeScanCallback);
                            mScanning = false;
                        }
                        startActivity(intent);
                    }
                    return false;
                }
            });



            // Reacts only while logged in. Unlike the detail button, a release resumes the paused
            // scan before showing the confirmation dialog, because this screen stays in front.
            viewHolder.addButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(LoginActivity.loggedIn) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (mScanning) {
                                scanLeDevice(false, true);
                                scanPaused = true;
                            }

                        }
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (scanPaused) {
                                scanLeDevice(true, true);
                                scanPaused = false;
                            }
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (scanPaused) {
                                scanLeDevice(true, true);
                                scanPaused = false;
                            }
                            // A fresh dialog is built for each release. This local shadows the
                            // field of the same name.
                            final Dialog addSensorDialog = new Dialog(DeviceListActivity.this);
                            addSensorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            addSensorDialog.setContentView(R.layout.add_sensor_dialog);
                            TextView addSensorMac = addSensorDialog.findViewById(R.id.addSensorMac);
                            TextView addSensorLocation = addSensorDialog.findViewById(R.id.addSensorLocation);
                            EditText addSensorDetails = addSensorDialog.findViewById(R.id.addSensorDetails);
                            Button addSensorYesButton = addSensorDialog.findViewById(R.id.addSensorYesButton);
                            Button addSensorNoButton = addSensorDialog.findViewById(R.id.addSensorNoButton);
                            LinearLayout addSensorDevMode = addSensorDialog.findViewById(R.id.addSensorDevMode);

                            // The developer section of the dialog stays visible only when devMode
                            // is true.
                            if(!devMode){
                                addSensorDevMode.setVisibility(View.GONE);
                            }

                            addSensorMac.setText(deviceAddress.toLowerCase());
                            addSensorLocation.setText(deviceName);

                            addSensorYesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Posts the lower-cased address, the advertised name as
                                    // location and the typed details through the shared Volley
                                    // queue. The dialog closes without waiting for the response,
                                    // and getApplicationContext here resolves to the adapter's
                                    // method.
                                    requestQueue.add(RestRequests.postSensor(deviceAddress.toLowerCase(), deviceName, addSensorDetails.getText().toString(), getApplicationContext()));
                                    addSensorDialog.dismiss();
                                }
                            });
                            addSensorNoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addSensorDialog.dismiss();
                                }
                            });
                            // Because the dialog is not cancelable, back presses and outside
                            // touches leave it open, so only the two buttons close it.
                            addSensorDialog.setCancelable(false);
                            addSensorDialog.show();
                            Window addSensorDialogWindow = addSensorDialog.getWindow();
                            // Widened to full width after show, once the dialog's window holds its
                            // content.
                            addSensorDialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    return false;
                }
            });

            return view;
        }
    }

    // Device scan callback.
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            // Called for every advertisement, since the scan runs without filters.
            ScanRecord scanRecord = result.getScanRecord();
            SparseArray<byte[]> manSpecific = scanRecord.getManufacturerSpecificData();
            // manID ends up as the key of the last manufacturer-specific entry, and only that key
            // is tested below. It is reset for each result, so a record without one is not listed.
            manID = 0;
            for (int i = 0; i < manSpecific.size(); i++) {
                manID = manSpecific.keyAt(i);
            }


            // Only key 2262 passes. The adapter is changed and notified together on the UI thread,
            // so the list view is never handed a size it has not been told about.
            if (manID == 2262) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLeDeviceListAdapter.addDevice(result);
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };



    /**
     * Set by getView before each row's percentage is computed, so it holds the RSSI of the row
     * bound last.
     */
    Integer rssi;



    /**
     * Intent extra keys under which the tapped device's name, address and type are put.
     */
    private final static String DEVICE_NAME = "DEVICE_NAME";

    private final static String DEVICE_ADDRESS = "DEVICE_ADDRESS";

    private final static String DEVICE_TYPE = "DEVICE_TYPE";

    private ListView listView;

    /**
     * Bounds in dBm for the signal percentage in getView: -40 maps to 100 and -90 to 0.
     */
    private int rssiMax = -40;

    private int rssiMin = -90;

    private int batteryMax = 1;

    private int batteryMin = 17520;

    /**
     * Controls whether the add-sensor dialog shows its developer section. It starts false.
     */
    public boolean devMode = false;

    private int devModeClicks = 0;

    /**
     * Set when a touch on a row button paused a running scan, so that a cancelled touch knows to
     * resume it.
     */
    private boolean scanPaused = false;

    /**
     * Runs again after each invalidateOptionsMenu call, so the Scan/Stop pair, the progress
     * spinner and Login/Logout follow mScanning and LoginActivity.loggedIn.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        if (!mScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        }

        if(LoginActivity.loggedIn){
            menu.findItem(R.id.menu_login).setVisible(false);
            menu.findItem(R.id.menu_logout).setVisible(true);
        }

        else{
            menu.findItem(R.id.menu_login).setVisible(true);
            menu.findItem(R.id.menu_logout).setVisible(false);
        }
        return true;
    }

    /**
     * Each item that opens another screen stops the scan first. Scan is refused with a toast while
     * menuEnabled is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                if(menuEnabled) {
                    scanLeDevice(true, false);
                }
                else{
                    Toast.makeText(this, "Required application permissions for this function have not been enabled.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_stop:
                scanLeDevice(false, false);
                break;
            case R.id.menu_data_analysis:
                final Intent intent2 = new Intent(this, DataAnalysisActivity.class);
                scanLeDevice(false, false);
                startActivity(intent2);
                break;
            case R.id.menu_info:
                final Intent intent3 = new Intent(this, InfoActivity.class);
                scanLeDevice(false, false);
                startActivity(intent3);
                break;
            case R.id.menu_login:
                final Intent intent4 = new Intent(this, LoginActivity.class);
                scanLeDevice(false, false);
                startActivity(intent4);
                break;
            case R.id.menu_logout:
                // The menu is rebuilt so that Login replaces Logout.
                LoginActivity.logOut(this);
                invalidateOptionsMenu();
                break;



        }
        return true;
    }

    /**
     * Set in onResume from the permission check, and false until the first onResume.
     */
    private boolean menuEnabled;
    /**
     * Re-checks permissions each time the activity comes to the front, so changes made in the
     * settings take effect on return. With the permissions granted it asks to turn Bluetooth on if
     * needed and starts scanning. Without them it stops any scan and disables the Scan menu item.
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("ROBIN: ON RESUME");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            )  {
                // permission is granted
                if (!mBluetoothAdapter.isEnabled()) {
                    // While Bluetooth is off the scanner is null, so the scanLeDevice call below
                    // only clears mScanning. Scanning begins on a later resume once Bluetooth is
                    // on.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                scanLeDevice(true, false);
                menuEnabled = true;

            } else {
                scanLeDevice(false, false);
                menuEnabled = false;
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted
                scanLeDevice(false, false);
                menuEnabled = false;
            } else {
                // permission is granted
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                scanLeDevice(true, false);
                menuEnabled = true;
            }
        }
        else {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted
                scanLeDevice(false, false);
                menuEnabled = false;
            } else {
                // permission is granted
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
                scanLeDevice(true, false);
                menuEnabled = true;
            }
        }

        // Only the GPS provider is checked. While it is off, each resume shows a non-cancelable
        // dialog that offers the system location settings.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Location services are required for application functionality. \n\nLocation can be turned on from the location settings page. \n\nProceed to the location settings page?");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
            System.out.println("ROBIN LOCATION OFF");
        }
    }

    /**
     * Picks the permission set from both the running release and targetSdkVersion. Example: on
     * Android 12 with targetSdkVersion 30 the first test fails and the second passes, which gives
     * only ACCESS_FINE_LOCATION.
     */
    private String[] getRequiredPermissions() {
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S)
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q)
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated activity leaves the process lifecycle to its new instance. A finishing one
        // keeps its observer, which still stops the services when the app leaves the foreground.
        if(!isFinishing()){
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleEventObserver);
        }
    }

    /**
     * Scanning runs only while this activity is in front, and onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        scanLeDevice(false, false);
    }

    /**
     * Starting scans every advertiser with no filter, in low-latency, aggressive-match mode, and
     * leaves the filtering to the callback. Stopping disables swipe-to-refresh again. In both
     * cases the menu is invalidated so its items follow mScanning.
     */
    private void scanLeDevice(final boolean enable, boolean buttonPress) {
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // The scanner is unavailable while Bluetooth is turned off
        if (bluetoothLeScanner == null) {
            mScanning = false;
            invalidateOptionsMenu();
            return;
        }
        if (enable) {
            mScanning = true;
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            ScanSettings scanSettings = builder.build();
            swipeRefreshLayout.setEnabled(true);
            // startScan and stopScan receive the same callback object, and stopScan uses that
            // object to find this scan.
            bluetoothLeScanner.startScan(null, scanSettings, mLeScanCallback);
        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(mLeScanCallback);
            swipeRefreshLayout.setEnabled(false);
        }
        invalidateOptionsMenu();
    }



    /**
     * Each byte becomes two lower-case hex digits, with negative bytes shown as their unsigned
     * value: {0x0A, (byte) 0xFF} gives "0aff". The builder is sized for exactly 2 characters per
     * byte.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // when permission checkup requested
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Walks each requested permission. A denied fine-location or Bluetooth-scan permission
        // gets its own non-cancelable dialog pointing to this app's settings page, so two denials
        // stack two dialogs, while other denied permissions get no dialog.
        System.out.println("ROBIN PERMISSIONS = " + Arrays.toString(permissions));
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                for (int i = 0; i < permissions.length; i++) {
                    System.out.println("ROBIN PERMISSION " + permissions[i]);
                    if (grantResults.length > 0
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        System.out.println("ROBIN PERMISSION GRANT RESULTS = " + grantResults.length);
                        System.out.println("ROBIN PERMISSION GRANT RESULT = " + grantResults[i]);
                        System.out.println("ROBIN PERMISSION OK");
                        // permission was granted
                    } else {
                        System.out.println("ROBIN PERMISSION GRANT RESULT = " + grantResults[i]);
                        System.out.println("ROBIN PERMISSIONS NOT OK " + Arrays.toString(permissions));
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                                builder.setMessage("Precise location usage permission is required for application functionality. \n\nYou can enable precise location usage permission from the application settings page. \n\nProceed to the application settings page?");
                            }
                            else{
                                builder.setMessage("Location usage permission is required for application functionality. \n\nYou can enable location usage permission from the application settings page. \n\nProceed to the application settings page?");
                            }
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The package URI makes the intent open this app's own details
                                    // page.
                                    Uri uri = Uri.fromParts("package",getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.show();

                        }
                        else if(permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN)){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Nearby devices permission is required for application functionality. \n\nYou can enable nearby devices permission from the application settings page. \n\nProceed to the application settings page?");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package",getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                }
                // Scanning starts only if results came back and no requested permission was denied;
                // a cancelled request has none.
                if(grantResults.length > 0 && Arrays.stream(grantResults).noneMatch(value -> value == PackageManager.PERMISSION_DENIED)){
                    scanLeDevice(true, false);
                }
                else {
                    scanLeDevice(false, false);

                }

            }
        }
    }



    /**
     * Stops NetworkService directly and then finishes, without calling super.
     */
    @Override
    public void onBackPressed(){
        stopService(new Intent(getBaseContext(), NetworkService.class));
        finish();
    }
}
