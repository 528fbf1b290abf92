package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.mikephil.charting.charts.LineChart;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nmas.route.db.LocationDao;
import nmas.route.db.MyDatabase;

/**
 * Shows a device's data per location. It connects through BluetoothLeService, reads values from
 * known GATT characteristics, and can delete a location from the server and the local database.
 */
public class DeviceDatabaseActivity extends Activity {
    TextView sampleRateTextView, timeDataTimerTextView, runningLevelTextView, amplitudeCalibrationTextView,
            figureTimerTextView;
    Handler handler, handler2;
    Runnable runnable, runnable2;
    AlertDialog loadDataDialog, connectProgressDialog;

    MyDatabase db;
    private int ownerID;
    LocationDao locationDao;
    private String mDeviceAddress, restURL, locationName;
    Toolbar toolBar;
    private int locationId;

    private SerialExecutor serialExecutor;

    private BluetoothLeService mBluetoothLeService;
    private boolean mConnected = false;
    private boolean dataLoaded = false;
    private MenuItem rssiStrengthBar;

    private BluetoothGattCharacteristic notifyTestCharacteristic, bigDataCharacteristic, nameCharacteristic, runningLevelCharacteristic, warningLimitCharacteristic, alarmLimitCharacteristic,
            figureTimerCharacteristic, timeDataTimerCharacteristic, sensorRangeCharacteristic, amplitudeCalibrationCharacteristic, measurementLengthCharacteristic;
    private ImageButton bigDataButton, limitSettingsButton;
    private float figureTimer, timeDataTimer, runningLevel, amplitudeCalibration, sampleRate;

    LineChart fftGraph, timeSignalGraph, trendGraph;
    CustomExpandableListAdapter expandableListAdapter;
    ExpandableListView expandableListView;
    List<String> expandableListTitle;
    private List<String> locationList;

    private RequestQueue requestQueue;

    private final ServiceConnection mServiceConnection;

    // Handles the events broadcast by BluetoothLeService.
    private final BroadcastReceiver mGattUpdateReceiver;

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
        // A null value changes nothing. The UUID checks are independent ifs, so each one only
        // decides which field and view are updated.
        if (data != null) {
            if (chara.getUuid().toString().equals("7750db82-83ba-11ea-bc55-0242ac130003")) {
            }
            if (chara.getUuid().toString().equals("d28c27c2-8de2-11ea-bc55-0242ac130003")) {
            }
            if (chara.getUuid().toString().equals("140d8f5c-8f9a-11ea-bc55-0242ac130003")) {
                // getFloat reads the first four bytes as little-endian, e.g. 00 00 80 3F gives
                // 1.0. Fewer than four bytes throw BufferUnderflowException, and the try below
                // covers only setText.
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
                runningLevel = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                try {
                    runningLevelTextView.setText(runningLevel + "");
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }

    // Picks the known characteristics out of the discovered GATT services and requests their values.
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null list means nothing is stored and no reads are requested.
        if (gattServices == null) {
            System.out.println("display NULL");
            return;
        }
        System.out.println("display TOIMII");


        for (int i = 0; i < gattServices.size(); i++) {
            System.out.println("EKA FOR LOOPPI =" + gattServices.get(i).getUuid());
            if (gattServices.get(i).getUuid().toString().equals("6d7add2e-83ba-11ea-bc55-0242ac130003")) {
                System.out.println("EKA IF");
                List<BluetoothGattCharacteristic> charas = gattServices.get(i).getCharacteristics();
                System.out.println(gattServices.get(i).getUuid() + " LISTAN KOKO = " + charas.size());
                for (int x = 0; x < charas.size(); x++) {
                    System.out.println("CHARACTERISTICS = " + charas.get(x).getUuid());
                    // The progress dialog closes and dataLoaded turns true when the loop reaches
                    // the last characteristic, before that characteristic is matched, so its read
                    // is requested after the dialog is gone. An empty list never reaches this
                    // index, and connectProgressDialog must already exist or dismiss() throws.
                    if(x == charas.size() - 1) {
                        dataLoaded = true;
                        connectProgressDialog.dismiss();
                    }
                    if (charas.get(x).getUuid().toString().equals("7750db82-83ba-11ea-bc55-0242ac130003")) {
                        nameCharacteristic = charas.get(x);
                    }
                    if (charas.get(x).getUuid().toString().equals("d28c27c2-8de2-11ea-bc55-0242ac130003")) {
                        runningLevelCharacteristic = charas.get(x);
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
            // For this service, only the characteristic is kept. No read is requested for it.
            if (gattServices.get(i).getUuid().toString().equals("12345678-1234-5678-1234-56789abcdef0")) {
                System.out.println("EKA IF");
                List<BluetoothGattCharacteristic> charas = gattServices.get(i).getCharacteristics();
                System.out.println(gattServices.get(i).getUuid() + " LISTAN KOKO = " + charas.size());
                for (int x = 0; x < charas.size(); x++) {
                    System.out.println("CHARACTERISTICS = " + charas.get(x).getUuid());
                    if (charas.get(x).getUuid().toString().equals("12345678-1234-5678-1234-56789abcdef1")) {
                        bigDataCharacteristic = charas.get(x);
                    }

                }
            }
        }
    }

    private void displayListData() {
        HashMap<String, List<String>> hashMapList = new HashMap<>();
        // The list is sorted in place, ignoring case, so "b" and "B" sort together. All names go
        // into one group that is expanded below.
        Collections.sort(locationList, String.CASE_INSENSITIVE_ORDER);
        hashMapList.put("LOCATIONS", locationList);
        expandableListTitle = new ArrayList<>(hashMapList.keySet());
        expandableListAdapter = new CustomExpandableListAdapter(getApplicationContext(), expandableListTitle, hashMapList);
        expandableListView.setAdapter(expandableListAdapter);

        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++)
            expandableListView.expandGroup(i);


        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            locationName = expandableListAdapter.getChild(groupPosition, childPosition).toString();

            // The id lookup runs on serialExecutor, so locationId may still hold the previous
            // location's id while the dialog, getLimits and getTrendData run below; those calls
            // take the name, not the id.
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    locationId = db.locationDao().findIdByName(locationName, ownerID);
                }
            });
            toolBar.setTitle(locationName);
            bigDataButton.setEnabled(true);

            loadDataDialog = getDialogProgressBar("Fetching data..").create();
            loadDataDialog.show();
            getLimits(restURL, locationName, true);
            getTrendData(locationName);

            // Returning false leaves the click unconsumed, so the list view's default handling
            // still runs.
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so GATT broadcasts reach this
        // activity only while it is in the foreground. The service is null until it is bound, and
        // then no reconnect is tried.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(mDeviceAddress);
            Log.d("ContentValues", "Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (runnable2 != null) {
            handler2.removeCallbacks(runnable2);
        }
        // VACUUM is queued on the same serial executor as the other database work, so it runs
        // after any lookup or delete already queued.
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                db.rawDao().vacuumDb(new SimpleSQLiteQuery("VACUUM"));
                System.out.println("ALEX VACUUM");
            }
        });
        // RSSI updates stop before unbinding and disconnecting. The field is then set to null, so
        // onDestroy needs a bound, non-null service.
        mBluetoothLeService.updateRssi(false);
        unbindService(mServiceConnection);
        mBluetoothLeService.disconnect();
        mBluetoothLeService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gatt_services, menu);
        rssiStrengthBar = menu.findItem(R.id.menu_signal_strength);
        // Connect and disconnect are never visible at the same time. Which one shows depends on
        // mConnected when the menu is built.
        if (mConnected) {
            menu.findItem(R.id.menu_connect).setVisible(false);
            menu.findItem(R.id.menu_disconnect).setVisible(true);
        } else {
            menu.findItem(R.id.menu_connect).setVisible(true);
            menu.findItem(R.id.menu_disconnect).setVisible(false);
        }
        // The delete item shows only while LoginActivity.loggedIn is true.
        menu.findItem(R.id.menu_delete_location).setVisible(LoginActivity.loggedIn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_connect:
                connectProgressDialog = getDialogProgressBar("Connecting...").create();
                connectProgressDialog.show();
                // If the connect request is refused, the dialog closes here. Otherwise it stays
                // open until displayGattServices reaches the last characteristic of the first
                // service.
                if (!mBluetoothLeService.connect(mDeviceAddress)) {
                    connectProgressDialog.dismiss();
                }
                return true;
            case R.id.menu_delete_location:
                // Deletion needs two confirmations. The request is sent only after the second
                // "Yes".
                if (locationName.length() > 0) {
                    System.out.println("ALEX LOCATION = " + locationName + " LOCATION LENGTH = " + locationName.length());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Do you want to delete location " + locationName + " from the database?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1, int which) {
                            // Ask a second time before deleting
                            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(DeviceDatabaseActivity.this);
                            confirmBuilder.setMessage("Are you sure?");
                            confirmBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which) {
                                    Uri.Builder uriBuilder = new Uri.Builder();
                                    uriBuilder.appendPath("delete")
                                            .appendQueryParameter("name", locationName.toLowerCase());
                                    String path = uriBuilder.build().toString();
                                    StringRequest request = new StringRequest(Request.Method.DELETE, restURL + path,
                                            new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            serialExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The row is deleted only if the name still resolves
                                                    // to the id saved at selection time, so a locationId
                                                    // left stale by a later or unfinished lookup never
                                                    // removes another row.
                                                    if (db.locationDao().findIdByName(locationName, ownerID) == locationId) {
                                                        db.locationDao().deleteLocation(locationId);
                                                        System.out.println("ALEX LOCATION " + locationName + " WITH ID "
                                                                + locationId + " DELETED FROM LOCAL DATABASE");
                                                    }
                                                }
                                            });
                                            Toast.makeText(getApplicationContext(), "Location deleted.", Toast.LENGTH_LONG).show();
                                            dialog2.dismiss();
                                            dialog1.dismiss();
                                            getData();
                                            timeSignalGraph.clear();
                                            fftGraph.clear();
                                            trendGraph.clear();
                                            bigDataButton.setEnabled(false);
                                            limitSettingsButton.setEnabled(false);
                                            // An empty name makes the length check on the delete
                                            // menu skip the dialog until another location is
                                            // picked. The name must not be null when that item is
                                            // selected.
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
                                    request.setRetryPolicy(new RetryPolicy() {
                                        @Override
                                        public void retry(VolleyError error) throws VolleyError {
                                            System.out.println("ALEX RETRY ERROR TEST");
                                        }

                                        @Override
                                        public int getCurrentRetryCount() {
                                            return 1;
                                        }

                                        @Override
                                        public int getCurrentTimeout() {
                                            // Each attempt gets a 10000 ms (10 s) timeout.
                                            return 10000;
                                        }
                                    });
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
                mBluetoothLeService.disconnect();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The receiver gets only these actions, and each string must exactly match the action the
     * broadcaster sends.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.BIG_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.RSSI_UPDATE_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.LIMIT_CHANGED");
        intentFilter.addAction("com.example.bluetooth.le.LOCATION_CHANGED");
        return intentFilter;
    }
}
