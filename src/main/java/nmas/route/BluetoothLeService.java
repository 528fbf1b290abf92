/*
 * Runs the GATT client for one BLE device and turns its callbacks into broadcasts. Clients bind
 * through LocalBinder, call initialize() before connect(), and get connection changes, service
 * discovery, read values, notifications and RSSI readings as broadcast intents. Reads, writes,
 * descriptor writes, MTU requests and RSSI reads each go into mOperations through enqueue().
 * nextOperation() starts them one at a time, and the matching callback calls operationDone() to
 * start the next. A disconnect or close() empties the queue.
 */
package nmas.route;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Manages the connection and data exchange with the GATT server of one BLE sensor. The results
 * are broadcast with the actions below, which DeviceDatabaseActivity listens for.
 *
 * A GATT link runs one operation at a time, so reads, writes, descriptor writes, the MTU request
 * and RSSI reads are queued; the next one starts when the callback of the previous one arrives.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    /**
     * Receivers match on these action strings, so changing one means changing every registered
     * filter that uses it.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String BIG_DATA_AVAILABLE = "com.example.bluetooth.le.BIG_DATA_AVAILABLE";
    public final static String RSSI_UPDATE_AVAILABLE = "com.example.bluetooth.le.RSSI_UPDATE_AVAILABLE";
    public final static String LOCATION_CHANGED = "com.example.bluetooth.le.LOCATION_CHANGED";
    /**
     * EXTRA_DATA carries either a copy of the characteristic's bytes or, for
     * RSSI_UPDATE_AVAILABLE, the RSSI as an int; EXTRA_DATA2 carries the characteristic itself.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_DATA2 = "com.example.bluetooth.le.EXTRA_DATA2";

    /**
     * Standard client characteristic configuration descriptor; writing it is what turns
     * notifications on or off on the device.
     */
    public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Notifications from this characteristic are broadcast as BIG_DATA_AVAILABLE, and those from
     * NAME_CHARACTERISTIC as LOCATION_CHANGED; all others go out as ACTION_DATA_AVAILABLE.
     */
    public final static UUID BIG_DATA_CHARACTERISTIC = UUID.fromString("12345678-1234-5678-1234-56789abcdef1");
    public final static UUID NAME_CHARACTERISTIC = UUID.fromString("7750db82-83ba-11ea-bc55-0242ac130003");

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Requested MTU; the device may settle on a smaller value, which onMtuChanged only logs.
     */
    private static final int MTU_SIZE = 517;
    /**
     * Milliseconds between RSSI reads while updateRssi(true) is in effect.
     */
    private static final long RSSI_PERIOD = 1000;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address passed to the last connectGatt; connect() compares against it to decide whether the
     * existing client can be reused.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * Main-looper handler, so the RSSI runnable and its enqueue() calls run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** One pending GATT operation; start() returns false when the request could not be sent. */
    private abstract static class GattOperation {
        abstract boolean start();
    }

    /**
     * FIFO of waiting operations; it and mOperationBusy are only touched while holding its
     * monitor.
     */
    private final LinkedList<GattOperation> mOperations = new LinkedList<GattOperation>();
    /**
     * True while a started operation still waits for its callback; nextOperation starts nothing
     * new until it is cleared.
     */
    private boolean mOperationBusy = false;
    /**
     * Guards nextOperation against re-entry from a callback that fires inside start().
     */
    private boolean mDraining = false;

    private final Runnable mRssiRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling keeps rescheduling itself while disconnected but only queues a read once
            // connected.
            if (mConnectionState == STATE_CONNECTED) {
                enqueue(new GattOperation() {
                    @Override
                    boolean start() {
                        // A false return means no onReadRemoteRssi will arrive, so nextOperation
                        // frees the queue at once.
                        return mBluetoothGatt != null && mBluetoothGatt.readRemoteRssi();
                    }
                });
            }
            mHandler.postDelayed(this, RSSI_PERIOD);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery is started right after connecting; its result comes through
                // onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only connected and disconnected states are handled; other states leave
                // mConnectionState as it was.
                mConnectionState = STATE_DISCONNECTED;
                // Operations still pending will never get an answer on this link.
                synchronized (mOperations) {
                    mOperations.clear();
                    mOperationBusy = false;
                }
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicRead(characteristic, characteristic.getValue(), status);
        }

        // The value-carrying variant is the one newer Android releases call; both forms lead to
        // characteristicRead.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristicRead(characteristic, value, status);
        }

        // Notifications are not queued operations, so this path never calls operationDone.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            characteristicChanged(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristicChanged(characteristic, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Completes the queued write whatever its status; a failed write is not retried.
            operationDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            operationDone();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "MTU changed to " + mtu + ", status " + status);
            operationDone();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed RSSI read sends nothing but still frees the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final Intent intent = new Intent(RSSI_UPDATE_AVAILABLE);
                intent.putExtra(EXTRA_DATA, rssi);
                sendBroadcast(intent);
            }
            operationDone();
        }
    };

    private void characteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // A failed read broadcasts nothing, but operationDone still runs so the queue keeps
        // moving.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, value);
        }
        operationDone();
    }

    private void characteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (BIG_DATA_CHARACTERISTIC.equals(characteristic.getUuid())) {
            broadcastUpdate(BIG_DATA_AVAILABLE, characteristic, value);
        } else if (NAME_CHARACTERISTIC.equals(characteristic.getUuid())) {
            broadcastUpdate(LOCATION_CHANGED, characteristic, value);
        } else {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, value);
        }
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, byte[] value) {
        final Intent intent = new Intent(action);
        // The clone keeps the broadcast bytes fixed even if the stack or caller later changes the
        // array.
        intent.putExtra(EXTRA_DATA, value == null ? null : value.clone());
        intent.putExtra(EXTRA_DATA2, characteristic);
        sendBroadcast(intent);
    }

    private void enqueue(GattOperation operation) {
        synchronized (mOperations) {
            // Appending only; if an operation is already in flight, nextOperation leaves this one
            // waiting.
            mOperations.add(operation);
        }
        nextOperation();
    }

    private void operationDone() {
        synchronized (mOperations) {
            // Called from every queued operation's callback, including failed ones, so the queue
            // cannot stall on an error status.
            mOperationBusy = false;
        }
        nextOperation();
    }

    /**
     * Starts queued operations until one is in flight. The callbacks may arrive while start() is
     * still running (on the same thread), so a nested call leaves the work to the outer loop.
     */
    private void nextOperation() {
        synchronized (mOperations) {
            if (mDraining) {
                return;
            }
            mDraining = true;
            try {
                // Loops instead of starting one item, so operations whose start() fails are
                // skipped in one pass until one is really in flight.
                while (!mOperationBusy && !mOperations.isEmpty()) {
                    GattOperation operation = mOperations.poll();
                    // Set before start() so that a callback firing inside start() clears it, and
                    // the loop can go on to the next item.
                    mOperationBusy = true;
                    boolean started = false;
                    try {
                        started = operation.start();
                    } catch (RuntimeException e) {
                        Log.w(TAG, "GATT operation failed", e);
                    }
                    // No callback will come for an operation that was not sent, so the busy flag
                    // is cleared and the operation dropped.
                    if (!started) {
                        mOperationBusy = false;
                    }
                }
            } finally {
                mDraining = false;
            }
        }
    }

    /**
     * Binding works only in-process: the caller casts the IBinder from onBind to LocalBinder and
     * calls getService().
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT client once the activity is gone.
        close();
        return super.onUnbind(intent);
    }

    /**
     * @return false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The adapter is fetched on every call, while the manager is cached after the first
        // success.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server of the device. The result arrives later through
     * onConnectionStateChange.
     *
     * @return true if the connection request went out.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // A known device is reconnected through its existing GATT client; an open link is kept.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            if (mConnectionState == STATE_CONNECTED) {
                return true;
            }
            // BluetoothGatt.connect() only requests the reconnection; success or failure arrives
            // later in onConnectionStateChange.
            if (mBluetoothGatt.connect()) {
                if (mConnectionState != STATE_CONNECTED) {
                    mConnectionState = STATE_CONNECTING;
                }
                return true;
            }
            return false;
        }
        final BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // reported as false.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        // The old client is closed first, so at most one GATT client is held and its callbacks
        // stop.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect false asks for a direct connection attempt instead of waiting for the device
        // to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        // connectGatt can return null, in which case the state is still set to connecting and
        // false is returned.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // The client stays open, so connect() with the same address can reuse it; the queue is
        // cleared only when the disconnect callback arrives.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        // Stops RSSI polling even when there is no client to close.
        updateRssi(false);
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBluetoothDeviceAddress = null;
        mConnectionState = STATE_DISCONNECTED;
        // Pending operations belonged to the closed client and would never get callbacks.
        synchronized (mOperations) {
            mOperations.clear();
            mOperationBusy = false;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connect(), and the list stays empty until service discovery has
        // finished.
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    public void requestMtuSize() {
        enqueue(new GattOperation() {
            @Override
            boolean start() {
                // The MTU request goes through the queue like any read or write, so it waits its
                // turn.
                return mBluetoothGatt != null && mBluetoothGatt.requestMtu(MTU_SIZE);
            }
        });
    }

    public void customReadCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        enqueue(new GattOperation() {
            @Override
            boolean start() {
                // The characteristic must come from the current client's services, or the read
                // request is refused and skipped.
                return mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(characteristic);
            }
        });
    }

    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (characteristic == null) {
            return;
        }
        enqueue(new GattOperation() {
            @Override
            boolean start() {
                if (mBluetoothGatt == null) {
                    return false;
                }
                // The value is set when the operation starts, not when it is queued, so two queued
                // writes to the same characteristic each send their own bytes.
                characteristic.setValue(value);
                return mBluetoothGatt.writeCharacteristic(characteristic);
            }
        });
    }

    /**
     * Turns notifications of the characteristic on or off, locally and on the device through its
     * client configuration descriptor.
     */
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // The local switch takes effect at once, while the descriptor write waits its turn in the
        // queue.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without a configuration descriptor only the local switch is changed.
        if (descriptor == null) {
            return;
        }
        enqueue(new GattOperation() {
            @Override
            boolean start() {
                if (mBluetoothGatt == null) {
                    return false;
                }
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return mBluetoothGatt.writeDescriptor(descriptor);
            }
        });
    }

    /**
     * While on, the remote RSSI is read every second and broadcast as RSSI_UPDATE_AVAILABLE.
     */
    public void updateRssi(boolean on) {
        // Removing first means repeated calls with true never stack two polling loops.
        mHandler.removeCallbacks(mRssiRunnable);
        if (on) {
            mHandler.post(mRssiRunnable);
        }
    }

    /**
     * Clears the device's cached GATT database through the hidden BluetoothGatt.refresh().
     *
     * @return false when it is not available or fails.
     */
    public boolean refreshDeviceCache() {
        if (mBluetoothGatt == null) {
            return false;
        }
        try {
            // getMethod finds only public methods; any reflection failure or false result gives
            // false.
            Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(mBluetoothGatt);
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device", e);
        }
        return false;
    }

    /**
     * @return the devices with a GATT connection, as the system reports them.
     */
    public List<BluetoothDevice> getConnectionStates() {
        // Null until initialize() has obtained the manager.
        if (mBluetoothManager == null) {
            return null;
        }
        // The system's list, which can include devices connected by other apps; mConnectionState
        // is only logged beside it.
        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        Log.i(TAG, "Connected GATT devices: " + devices + ", own state " + mConnectionState);
        return devices;
    }
}
