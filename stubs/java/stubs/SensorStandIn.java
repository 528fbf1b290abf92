// Stand-in for the Bluetooth LE vibration sensor, used by the tests and the start command (see below).
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A stand-in for the BLE vibration sensor, used by the tests and the start command. It plays the
 * sensor through Robolectric's Bluetooth shadows: its advertisement goes to the app's scan, and
 * the GATT client the app creates with connectGatt is answered by it (connection, discovery,
 * reads, writes, MTU, RSSI, big-data notifications). Usage, on the test thread:
 *   SensorStandIn sensor = new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -55, 1);
 *   sensor.setSignal(new double[]{2.0, 0.5}, new double[]{50, 1200});   // optional settings first
 *   sensor.advertise();   // listed by any scan, running or started later
 *   sensor.attach();      // answers connectGatt of the app (before or after it is called)
 * Everything it sends is posted on the main looper, so it arrives when the test idles the looper
 * (a capture streams one chunk every CHUNK_INTERVAL_MS of looper time). The address must be a
 * valid uppercase MAC.
 */
public class SensorStandIn {

    public static final String MAIN_SERVICE = "6d7add2e-83ba-11ea-bc55-0242ac130003";
    public static final String BIG_DATA_SERVICE = "12345678-1234-5678-1234-56789abcdef0";
    public static final String BIG_DATA = "12345678-1234-5678-1234-56789abcdef1";
    public static final String NAME = "7750db82-83ba-11ea-bc55-0242ac130003";
    public static final String RUNNING_LEVEL = "d28c27c2-8de2-11ea-bc55-0242ac130003";
    public static final String WARNING_LIMIT = "19976fb0-8f9a-11ea-bc55-0242ac130003";
    public static final String ALARM_LIMIT = "1efe7584-8f9a-11ea-bc55-0242ac130003";
    public static final String FIGURE_TIMER = "140d8f5c-8f9a-11ea-bc55-0242ac130003";
    public static final String TIME_DATA_TIMER = "282d238c-9f2e-11ea-bb37-0242ac130002";
    public static final String SAMPLE_RATE = "3c5fb95a-9f2e-11ea-bb37-0242ac130002";
    public static final String AMPLITUDE_CALIBRATION = "ebef253e-8de2-11ea-bc55-0242ac130003";
    public static final String SENSOR_RANGE = "41f1fb62-9f2e-11ea-bb37-0242ac130002";
    public static final String NOTIFY_TEST = "ff91f5bc-9427-11ea-bb37-0242ac130002";
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int MANUFACTURER_ID = 2262;
    /** Looper time between two big-data notifications. */
    public static final long CHUNK_INTERVAL_MS = 5;
    /** A capture lasts this many seconds at the device type's sampling rate. */
    public static final int CAPTURE_SECONDS = 3;
    private static final int DEFAULT_MTU = 23;

    private final String name;
    private final String address;
    private final int rssi;
    private final byte deviceType;
    private final int captureRate;

    private String locationName = "";
    private double[] amplitudes = new double[0];
    private double[] frequencies = new double[0];

    private final Map<String, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final BluetoothGattService mainService;
    private final BluetoothGattService bigDataService;
    private final BluetoothGattCharacteristic nameCharacteristic;
    private final BluetoothGattCharacteristic bigDataCharacteristic;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private Link current;

    private int mtu = DEFAULT_MTU;
    private boolean bigDataNotifying = false;
    /** The capture taken on "meas", waiting for big-data notifications to be enabled. */
    private byte[] capture;
    private byte[] streamBytes;
    private int streamOffset;
    private int capturesSent = 0;

    private final Runnable streamRunnable = new Runnable() {
        @Override
        public void run() {
            if (streamBytes == null || current == null || !current.isUp()) {
                streamBytes = null;
                return;
            }
            int chunkSize = Math.min(mtu - 3, streamBytes.length - streamOffset);
            byte[] chunk = Arrays.copyOfRange(streamBytes, streamOffset, streamOffset + chunkSize);
            streamOffset += chunkSize;
            if (streamOffset >= streamBytes.length) {
                streamBytes = null;
                capturesSent++;
            } else {
                handler.postDelayed(this, CHUNK_INTERVAL_MS);
            }
            current.notifyApp(bigDataCharacteristic, chunk);
        }
    };

    /**
     * @param name       advertised device name
     * @param address    MAC address, uppercase ("AA:BB:CC:DD:EE:01")
     * @param rssi       signal strength in dBm, for the scan result and the GATT RSSI reads
     * @param deviceType last payload byte: 0 samples at 9765 Hz, other types at 13333 Hz
     */
    public SensorStandIn(String name, String address, int rssi, int deviceType) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.deviceType = (byte) deviceType;
        this.captureRate = deviceType == 0 ? 9765 : 13333;

        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

        mainService = new BluetoothGattService(UUID.fromString(MAIN_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        nameCharacteristic = addCharacteristic(mainService, NAME, readWrite | notify);
        nameCharacteristic.setValue(new byte[0]);
        addFloat(RUNNING_LEVEL, 0.5f);
        addFloat(WARNING_LIMIT, 4.5f);
        addFloat(ALARM_LIMIT, 7.1f);
        addFloat(FIGURE_TIMER, 60f);
        addFloat(TIME_DATA_TIMER, 720f);
        addFloat(SAMPLE_RATE, captureRate);
        addFloat(AMPLITUDE_CALIBRATION, 1f);
        addFloat(SENSOR_RANGE, 2f);
        BluetoothGattCharacteristic notifyTest = addCharacteristic(mainService, NOTIFY_TEST, readWrite | notify);
        notifyTest.setValue(floatBytes(0f));

        bigDataService = new BluetoothGattService(UUID.fromString(BIG_DATA_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bigDataCharacteristic = addCharacteristic(bigDataService, BIG_DATA, notify);
    }

    /** The vibration it measures: a sum of sines, amplitudes in g and frequencies in Hz. */
    public void setSignal(double[] amplitudes, double[] frequencies) {
        if (amplitudes.length != frequencies.length) {
            throw new IllegalArgumentException("one frequency per amplitude");
        }
        this.amplitudes = amplitudes.clone();
        this.frequencies = frequencies.clone();
    }

    /** Sets a float setting (one of the UUID constants above), as held by the sensor. */
    public void setFloat(String uuid, float value) {
        BluetoothGattCharacteristic characteristic = floatCharacteristic(uuid);
        characteristic.setValue(floatBytes(value));
    }

    /** The float setting the sensor holds now, including values the app wrote. */
    public float getFloat(String uuid) {
        byte[] value = floatCharacteristic(uuid).getValue();
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Sets the location name held by the name characteristic. While connected the sensor notifies
     * it, so the app takes it as its location.
     */
    public void setLocationName(String locationName) {
        this.locationName = locationName;
        final byte[] bytes = locationName.getBytes(StandardCharsets.UTF_8);
        nameCharacteristic.setValue(bytes);
        postNotify(nameCharacteristic, bytes);
    }

    public String getLocationName() {
        return locationName;
    }

    /** Number of captures streamed to the end. */
    public int getCapturesSent() {
        return capturesSent;
    }

    /** Whether a GATT client of the app is connected to it. */
    public boolean isConnected() {
        return current != null && current.isUp();
    }

    /**
     * Makes the sensor seen by BLE scans: the result is kept for every scan started later and is
     * also delivered to the scans running now.
     */
    public void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("no BluetoothLeScanner (Bluetooth LE is off)");
        }
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Makes the sensor answer the app's GATT clients for its address: the ones connectGatt
     * creates from now on and the open ones already created. Each gets connected on the next
     * looper idle.
     */
    public void attach() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device());
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                hook(gatt);
            }
        });
        for (BluetoothGatt gatt : new ArrayList<>(shadowDevice.getBluetoothGatts())) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            if (!shadowGatt.isClosed()) {
                hook(gatt);
            }
        }
    }

    /** The link drops, as when the sensor goes out of range. */
    public void dropConnection() {
        for (Link link : links) {
            if (link.isUp()) {
                link.shadowGatt.notifyDisconnection(address);
            }
        }
    }

    private void hook(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        if (shadowGatt.getGattCallback() instanceof Link) {
            return;
        }
        Link link = new Link(gatt, shadowGatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(link);
        shadowGatt.addDiscoverableService(mainService);
        shadowGatt.addDiscoverableService(bigDataService);
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.setRssi(rssi);
        links.add(link);
        current = link;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shadowGatt.isConnected() && !shadowGatt.isClosed()) {
                    shadowGatt.notifyConnection(address);
                }
            }
        });
    }

    /** What the sensor does with a value the app wrote to one of its characteristics. */
    private void written(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic != nameCharacteristic || value == null) {
            // Float settings keep the written value in the characteristic itself.
            return;
        }
        String text = new String(value, StandardCharsets.UTF_8);
        if (text.equals("meas")) {
            capture = takeCapture();
            if (bigDataNotifying) {
                startStream();
            }
        } else if (text.equals("reset")) {
            capture = null;
            stopStream();
        } else {
            locationName = text;
        }
        // The name characteristic keeps the location name; every write to it is notified back.
        nameCharacteristic.setValue(locationName.getBytes(StandardCharsets.UTF_8));
        postNotify(nameCharacteristic, value.clone());
    }

    private void descriptorWritten(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic() != bigDataCharacteristic || !CLIENT_CONFIG.equals(descriptor.getUuid())) {
            return;
        }
        bigDataNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!bigDataNotifying) {
            stopStream();
        } else if (capture != null) {
            startStream();
        }
    }

    private void startStream() {
        stopStream();
        streamBytes = capture;
        capture = null;
        streamOffset = 0;
        handler.postDelayed(streamRunnable, CHUNK_INTERVAL_MS);
    }

    private void stopStream() {
        handler.removeCallbacks(streamRunnable);
        streamBytes = null;
    }

    /**
     * One capture: the header floats gpeak, sampling rate and sample count, then the samples,
     * all float32 little-endian. gpeak is the largest absolute sample.
     */
    private byte[] takeCapture() {
        int count = captureRate * CAPTURE_SECONDS;
        float[] samples = new float[count];
        float gPeak = 0;
        for (int i = 0; i < count; i++) {
            double t = (double) i / captureRate;
            double sum = 0;
            for (int k = 0; k < amplitudes.length; k++) {
                sum += amplitudes[k] * Math.sin(2 * Math.PI * frequencies[k] * t);
            }
            samples[i] = (float) sum;
            gPeak = Math.max(gPeak, Math.abs(samples[i]));
        }
        ByteBuffer buffer = ByteBuffer.allocate((3 + count) * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(gPeak);
        buffer.putFloat(captureRate);
        buffer.putFloat(count);
        for (float sample : samples) {
            buffer.putFloat(sample);
        }
        return buffer.array();
    }

    private void postNotify(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current != null && current.isUp()) {
                    current.notifyApp(characteristic, value);
                }
            }
        });
    }

    /**
     * Advertising data: flags, complete local name and the manufacturer-specific data (id 2262,
     * then 3 floats, 5 shorts and 2 bytes, little-endian). The floats are the RMS acceleration of
     * the signal on the measuring axis and 0 on the other two; the shorts carry no counts, the
     * figure timer as interval, and no voltage reading; the last byte is the device type.
     */
    private byte[] advertisement() {
        double meanSquare = 0;
        for (double amplitude : amplitudes) {
            meanSquare += amplitude * amplitude / 2;
        }
        ByteBuffer payload = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        payload.putFloat((float) Math.sqrt(meanSquare));
        payload.putFloat(0f);
        payload.putFloat(0f);
        payload.putShort((short) 0);
        payload.putShort((short) 0);
        payload.putShort((short) 0);
        payload.putShort((short) getFloat(FIGURE_TIMER));
        payload.putShort((short) 0);
        payload.put((byte) 0);
        payload.put(deviceType);

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 2 + nameBytes.length + 4 + 24).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        record.put((byte) (3 + 24)).put((byte) 0xFF).putShort((short) MANUFACTURER_ID).put(payload.array());
        return record.array();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /** The app's BluetoothDevice for this address (the adapter caches one per address). */
    private BluetoothDevice device() {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        return device;
    }

    private BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
        return characteristic;
    }

    private void addFloat(String uuid, float value) {
        addCharacteristic(mainService, uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE)
                .setValue(floatBytes(value));
    }

    private BluetoothGattCharacteristic floatCharacteristic(String uuid) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (characteristic == null || characteristic == nameCharacteristic || characteristic == bigDataCharacteristic) {
            throw new IllegalArgumentException("not a float setting: " + uuid);
        }
        return characteristic;
    }

    private static byte[] floatBytes(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    /**
     * Sits between one GATT client of the app and the callback the app gave it: the sensor sees
     * what the shadow reports (writes, descriptor writes, MTU) before the app does.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadowGatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadowGatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadowGatt = shadowGatt;
            this.app = app;
        }

        boolean isUp() {
            return shadowGatt.isConnected() && !shadowGatt.isClosed();
        }

        /** A notification from the sensor, as the framework delivers it. */
        void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.onCharacteristicChanged(gatt, characteristic, value);
            } else {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && this == current) {
                // A new link starts with the default MTU and notifications off.
                mtu = DEFAULT_MTU;
                bigDataNotifying = false;
                stopStream();
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                written(characteristic, characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && this == current) {
                descriptorWritten(descriptor);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && this == current) {
                SensorStandIn.this.mtu = mtu;
            }
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            app.onServiceChanged(gatt);
        }
    }
}
