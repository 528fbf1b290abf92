/*
 * Robolectric tests that drive the sensor screen, DeviceDatabaseActivity, against a SensorStandIn
 * that advertises, connects and answers through BluetoothLeService, and that check results on the
 * API over HTTP and in the Room database. Each test reaches the screen the way a user does.
 * openScreen builds or reuses DeviceListActivity, taps the sensor row's settings button, picks the
 * started intent and builds the activity from it. connected() then waits for the link and for the
 * settings read. The fields mac, sensor, list and controller are shared by the helpers within one
 * test, and a test may replace them to open a second sensor. Looper time is advanced explicitly,
 * because connect retries, reads, dialogs and writes are all scheduled with delays.
 */
package nmas.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import nmas.route.db.MyDatabase;
import nmas.route.db.TimeSignalEntity;
import stubs.SensorStandIn;

/** The sensor screen over BluetoothLeService and the sensor stand-in: jobs 9, 10, 14 and 17. */
public class SensorConnectionTest extends AppTestBase {
    /**
     * Upper-case on purpose: the list rows, the API and the stored rows hold the lower-case form,
     * so every comparison uses MAC.toLowerCase().
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Action of the broadcasts carrying what the sensor notifies back; sensorGot filters the app's
     * sent broadcasts on it.
     */
    private static final String LOCATION_CHANGED = "com.example.bluetooth.le.LOCATION_CHANGED";
    /**
     * Address of the sensor currently under test, matched by openScreen against the list rows;
     * storeBigDataPeakLimitDependsOnDeviceType switches it together with sensor.
     */
    private String mac = MAC;
    /**
     * The -55 is the signal strength that the RSSI icon test reads, and the last argument is the
     * device type (1 here, 0 for the second sensor in the peak-limit test).
     */
    private SensorStandIn sensor = new SensorStandIn("Pump 1", MAC, -55, 1);
    /**
     * Created lazily and reused by later openScreen calls in the same test; setting it to null
     * makes the next call build a fresh list.
     */
    private DeviceListActivity list;
    /**
     * Kept so a test can pause, stop and destroy the screen it opened.
     */
    private ActivityController<DeviceDatabaseActivity> controller;

    @Test
    public void job09_connectRetriesAndMenuAndRssiIconFollowTheLink() {
        DeviceDatabaseActivity screen = openScreen();
        connected();
        assertTrue(visible(screen, R.id.menu_disconnect));
        assertFalse(visible(screen, R.id.menu_connect));
        // -55 dBm is 70 % of the -90..-40 span
        assertEquals(R.drawable.signal5, rssiIcon(screen));

        // The 100 ms let the disconnect reach the screen, which then swaps the menu items and
        // drops the icon to signal0.
        sensor.dropConnection();
        idleFor(100);
        assertTrue(visible(screen, R.id.menu_connect));
        assertFalse(visible(screen, R.id.menu_disconnect));
        assertEquals(R.drawable.signal0, rssiIcon(screen));

        // The retry 5 s after opening finds the link down and connects again.
        idleFor(4000);
        // connected() already idled 1500 ms, so with the 100 and 4000 here the clock is at least
        // 5600 ms past opening, beyond the 5 s retry.
        assertTrue(sensor.isConnected());
        assertTrue(visible(screen, R.id.menu_disconnect));

        sensor.dropConnection();
        idleFor(100);
        // A manual connect from the menu; the following 1500 ms cover the link and the settings
        // read.
        shadowOf(screen).clickMenuItem(R.id.menu_connect);
        idleFor(1500);
        assertTrue(sensor.isConnected());
        assertTrue(visible(screen, R.id.menu_disconnect));
        assertFalse(visible(screen, R.id.menu_connect));
    }

    @Test
    public void job10_settingsDialogShowsSensorValuesAndWritesValidatedChanges() {
        // Set before the screen opens so that the settings read after connecting picks these
        // values up.
        sensor.setFloat(SensorStandIn.RUNNING_LEVEL, 0.7f);
        sensor.setFloat(SensorStandIn.SENSOR_RANGE, 3f);
        sensor.setFloat(SensorStandIn.FIGURE_TIMER, 45f);
        sensor.setFloat(SensorStandIn.TIME_DATA_TIMER, 400f);
        sensor.setFloat(SensorStandIn.SAMPLE_RATE, 12000f);
        sensor.setFloat(SensorStandIn.AMPLITUDE_CALIBRATION, 1.5f);
        DeviceDatabaseActivity screen = openScreen();
        connected();

        Dialog settings = openSettings(screen);
        // Fields show each float's string form, which is why 3f reads "3.0" and 12000f reads
        // "12000.0".
        assertEquals("0.7", text(settings, R.id.running_level));
        assertEquals("3.0", text(settings, R.id.sensor_range));
        assertEquals("45.0", text(settings, R.id.figure_timer));
        assertEquals("400.0", text(settings, R.id.time_data_timer));
        // The measurement_length field shows the SAMPLE_RATE value.
        assertEquals("12000.0", text(settings, R.id.measurement_length));
        assertEquals("1.5", text(settings, R.id.amplitude_calibration));

        // Figure timer: at least 30 minutes.
        save(settings, R.id.figure_timer_button, "20");
        assertEquals("Invalid value!!", ShadowToast.getTextOfLatestToast());
        // A refused value must leave the sensor's stored value untouched.
        assertEquals(45f, sensor.getFloat(SensorStandIn.FIGURE_TIMER), 0f);
        save(settings, R.id.figure_timer_button, "90");
        assertEquals("Value successfully changed!!", ShadowToast.getTextOfLatestToast());
        assertEquals(90f, sensor.getFloat(SensorStandIn.FIGURE_TIMER), 0f);

        // Sensor range: only the codes 1 - 4.
        save(settings, R.id.sensor_range_button, "5");
        assertEquals("Invalid value!!", ShadowToast.getTextOfLatestToast());
        assertEquals(3f, sensor.getFloat(SensorStandIn.SENSOR_RANGE), 0f);
        save(settings, R.id.sensor_range_button, "4");
        assertEquals(4f, sensor.getFloat(SensorStandIn.SENSOR_RANGE), 0f);
    }

    @Test
    public void job14_measureTakesCaptureWithProgressAsksRpmAndPostsIt() throws Exception {
        // Needed so the later post has a token and the MAC is in
        // DeviceListActivity.databaseSensors.
        registerSensorAndLogIn();
        // A non-zero signal; with none set every sample is 0 and the capture is refused, as the
        // faulty-capture test shows.
        sensor.setSignal(new double[]{1.0}, new double[]{50});
        DeviceDatabaseActivity screen = openScreen();
        connected();
        // Setting the name on the sensor is what gives the screen its location, and the 100 ms let
        // that notification arrive.
        sensor.setLocationName("pump 1");
        idleFor(100);

        measure(screen);
        // 800 ms into streaming: the progress dialog is open and progressBar2 has moved, but the
        // capture has not finished.
        idleFor(800);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Receiving data...", shadowOf(progress).getTitle().toString());
        assertTrue(progress.isShowing());
        assertTrue(screen.progressBar2.getProgress() > 0);

        // rpmDialog keeps advancing looper time until the capture completes, and by then the
        // progress dialog has closed.
        Dialog rpm = rpmDialog();
        assertFalse(progress.isShowing());
        ((EditText) rpm.findViewById(R.id.add_rpm_edittext)).setText("1500");
        rpm.findViewById(R.id.add_rpm_add_button).performClick();
        waitUntil("post answered", () -> "Data sent successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // The space in "pump 1" is sent as %20, and one magnitude in the trend means exactly one
        // capture was stored.
        JSONArray trend = new JSONArray(http("GET", "locations/custom?name=pump%201&num=10&days=1",
                LoginActivity.accessKey, null));
        assertEquals(1, trend.getJSONObject(0).getJSONArray("_magnitudes").length());
        assertEquals(1, sensor.getCapturesSent());
    }

    @Test
    public void job17_locationNameSetOnSensorBecomesScreenLocation() throws Exception {
        String token = registerSensorAndLogIn();
        // Links the lower-case MAC to "pump 1" on the API and sets limits on "pump 1 vrms": the
        // level 1 high of 3.5 is expected back as VRMS_WARNING and the level 3 high of 7.5 as
        // VRMS_ALARM.
        http("POST", "sensorData", token, new JSONObject().put("_mac", MAC.toLowerCase()).put("_locationName", "pump 1")
                .toString());
        http("POST", "locations/setlimits", token, "{\"_name\":\"pump 1 vrms\",\"_limit\":[{\"_level\":1,\"_limit_high\":3.5},"
                + "{\"_level\":3,\"_limit_high\":7.5}]}");
        DeviceDatabaseActivity screen = openScreen();
        connected();
        // Room queries run through offMain so they stay off the main looper.
        int owner = offMain(() -> db().ownerDao().getOwnerIDByName("Demo"));
        waitUntil("locations cached", () -> offMain(() -> db().locationDao().findIdByName("pump 1", owner)) > 0);
        int location = offMain(() -> db().locationDao().findIdByName("pump 1", owner));

        sensor.setLocationName("pump 1");
        idleFor(100);
        assertEquals("pump 1", screen.toolBar.getTitle().toString());
        assertTrue(screen.findViewById(R.id.big_data_dialog_button).isEnabled());
        // Waiting on the alarm limit first; the warning limit is then read once without waiting.
        waitUntil("limits loaded", () ->
                offMain(() -> db().trendDao().findLimit(location, MyDatabase.VRMS_ALARM)) == 7.5f);
        assertEquals(3.5f, offMain(() -> db().trendDao().findLimit(location, MyDatabase.VRMS_WARNING)), 0f);
    }

    /** Job 14's error paths: a faulty capture is refused and reset; offline a good one is kept pending. */
    @Test
    public void measureRefusesFaultyCaptureAndStoresPendingWhenOffline() {
        registerSensorAndLogIn();
        DeviceDatabaseActivity screen = openScreen();
        connected();
        sensor.setLocationName("pump 1");
        idleFor(100);

        // No signal: every sample is 0.
        measure(screen);
        // The all-zero capture is refused with this toast, "reset" is written to the sensor, no
        // RPM dialog appears and the measure button is enabled again.
        runUntil("refusal", () -> "Connection error.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sensorGot("reset"));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.add_rpm_edittext));
        assertTrue(screen.findViewById(R.id.big_data_dialog_button).isEnabled());

        sensor.setSignal(new double[]{1.0}, new double[]{50});
        // Offline, the post cannot be sent, so the capture must end up as an unsent row.
        setNetwork(false);
        measure(screen);
        Dialog rpm = rpmDialog();
        // An rpm that is no number keeps the dialog and the capture.
        ((EditText) rpm.findViewById(R.id.add_rpm_edittext)).setText(".");
        rpm.findViewById(R.id.add_rpm_add_button).performClick();
        assertEquals("Invalid value!!", ShadowToast.getTextOfLatestToast());
        assertTrue(rpm.isShowing());
        ((EditText) rpm.findViewById(R.id.add_rpm_edittext)).setText("1200");
        rpm.findViewById(R.id.add_rpm_add_button).performClick();
        assertEquals("Request is pending.", ShadowToast.getTextOfLatestToast());
        waitUntil("pending row", () -> offMain(() -> db().timeSignalDao().selectAllNotSent()).size() == 1);
        TimeSignalEntity row = offMain(() -> db().timeSignalDao().selectAllNotSent()).get(0);
        // The stored row carries the lower-case MAC and the RPM typed into the dialog.
        assertEquals(MAC.toLowerCase(), row.timeSignalMacAddress);
        assertEquals(1200f, row.timeSignalRpm, 0f);
        assertEquals(13333 * SensorStandIn.CAPTURE_SECONDS * 4, row.timeSignalValues.length);

        // Online, a post the API refuses (expired token) is kept pending too.
        setNetwork(true);
        // With an expired token the API refuses the post, so a second unsent row joins the offline
        // one.
        LoginActivity.accessKey = "expired";
        measure(screen);
        rpm = rpmDialog();
        ((EditText) rpm.findViewById(R.id.add_rpm_edittext)).setText("1300");
        rpm.findViewById(R.id.add_rpm_add_button).performClick();
        waitUntil("refused post kept", () -> offMain(() -> db().timeSignalDao().selectAllNotSent()).size() == 2);
        assertTrue(ShadowToast.showedToast("Data send failed."));
    }

    /** Measuring while the link is down connects first; closing the screen meanwhile cancels what is still due. */
    @Test
    public void closingTheScreenWhileAMeasurementWaitsForTheLinkCancelsIt() {
        DeviceDatabaseActivity screen = openScreen();
        connected();
        sensor.setLocationName("pump 1");
        idleFor(100);
        // The link is dropped before measuring so that the measurement has to connect first.
        sensor.dropConnection();
        idleFor(100);
        measure(screen);
        idleFor(2100); // linked again and polled: the dialog, "meas" and notifications are due
        // The screen goes away while steps are still scheduled; the next 4000 ms let any leftover
        // delayed work run, and "meas" must never reach the sensor.
        controller.pause().stop().destroy();
        idleFor(4000);
        assertFalse(sensorGot("meas"));
    }

    /** Bluetooth that can't start finishes the screen; a service that never connects still lets it close. */
    @Test
    public void screenWithoutAWorkingServiceFinishesAndCloses() {
        // Built by hand with the same extras the list passes, so the screen can open without a
        // scanned row.
        Intent intent = new Intent(app, DeviceDatabaseActivity.class).putExtra("DEVICE_ADDRESS", MAC)
                .putExtra("DEVICE_TYPE", (byte) 1);
        // With no Bluetooth support the screen is expected to finish itself right after setup.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bindSensorService();
        controller = Robolectric.buildActivity(DeviceDatabaseActivity.class, intent).setup();
        idleFor(100);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        // Binding to BluetoothLeService now fails, so the screen never gets a service and
        // destroying it must still go through.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        controller = Robolectric.buildActivity(DeviceDatabaseActivity.class, intent).setup();
        idleFor(100);
        controller.pause().stop().destroy();
    }

    /** storeBigData: the peak limit depends on the device type (24 g for type 1, 200 g for type 0). */
    @Test
    public void storeBigDataPeakLimitDependsOnDeviceType() {
        // With 30.0 as the signal, a type 1 sensor exceeds its 24 g limit and is refused, while a
        // type 0 sensor stays under its 200 g limit and gets the RPM dialog.
        sensor.setSignal(new double[]{30.0}, new double[]{50});
        DeviceDatabaseActivity screen = openScreen();
        connected();
        sensor.setLocationName("pump 1");
        idleFor(100);
        measure(screen);
        runUntil("refusal", () -> "Connection error.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sensorGot("reset"));
        idleFor(1600); // the refusal's follow-up steps need the service
        controller.pause().stop().destroy();
        // A fresh list scans again, so it sees the second sensor's advertisement.
        list = null; // back on a list that scans again

        // openScreen finds the row by this address, so it must change along with sensor.
        mac = "AA:BB:CC:DD:EE:00";
        sensor = new SensorStandIn("Pump 0", mac, -55, 0);
        sensor.setSignal(new double[]{30.0}, new double[]{50});
        screen = openScreen();
        connected();
        sensor.setLocationName("pump 0");
        idleFor(100);
        measure(screen);
        assertNotNull(rpmDialog());
    }

    /** The settings checks for a value with no minimum or list: it must parse, start with a digit; 0 is allowed. */
    @Test
    public void settingsValidationBranches() {
        DeviceDatabaseActivity screen = openScreen();
        connected();
        Dialog settings = openSettings(screen);

        // "." does not parse as a number, so it is rejected.
        save(settings, R.id.running_level_button, ".");
        assertEquals("Invalid value!!", ShadowToast.getTextOfLatestToast());
        save(settings, R.id.running_level_button, ".5");
        assertEquals("Invalid value!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0.5f, sensor.getFloat(SensorStandIn.RUNNING_LEVEL), 0f);
        // Without a minimum, zero is allowed.
        save(settings, R.id.running_level_button, "0");
        assertEquals(0f, sensor.getFloat(SensorStandIn.RUNNING_LEVEL), 0f);
    }

    /** Opens the sensor screen as the app does: the list row's button, then the started intent. */
    private DeviceDatabaseActivity openScreen() {
        // The same list instance serves every openScreen call in a test until list is reset to
        // null.
        if (list == null) {
            list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        }
        // Advertise and attach before idling, so that the list's scan shows the sensor as a row.
        sensor.advertise();
        sensor.attach();
        ListView rows = list.findViewById(R.id.device_list);
        idleFor(200);
        View button = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // List rows show the lower-case address, so the row is matched against
            // mac.toLowerCase().
            if (text(rows.getChildAt(i), R.id.device_address).equals(mac.toLowerCase())) {
                button = rows.getChildAt(i).findViewById(R.id.settings_button);
            }
        }
        // A DOWN then an UP at the same point and time, so a touch listener on the button sees a
        // whole tap.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent intent;
        // The list may start other activities first; this skips intents until the sensor screen's,
        // and fails if the queue runs dry.
        do {
            intent = nextStarted(list);
            assertNotNull("sensor screen started", intent);
        } while (!intent.getComponent().getClassName().equals(DeviceDatabaseActivity.class.getName()));
        bindSensorService();
        // The started intent carries the list's extras into the screen, which is built and set up
        // with it.
        controller = Robolectric.buildActivity(DeviceDatabaseActivity.class, intent).setup();
        return controller.get();
    }

    /** Link up, services discovered and the settings read (read 1 s after discovery). */
    private void connected() {
        // Once the link is up, 1500 ms covers discovery and the settings read that follows it 1 s
        // later.
        waitUntil("connected", sensor::isConnected);
        idleFor(1500);
    }

    /** Registers the stand-in's MAC for "Demo" over HTTP, then logs in through the app. */
    private String registerSensorAndLogIn() {
        // The list must exist before logging in; the login's sensor reload is awaited through
        // databaseSensors.
        if (list == null) {
            list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        }
        try {
            String token = token("demo", "demo123");
            // Registered in lower case, as the app compares it.
            http("POST", "sensor", token, new JSONObject().put("mac", MAC.toLowerCase()).toString());
            logIn("demo", "demo123");
            waitUntil("owner stored", () -> offMain(() -> db().ownerDao().getOwnerIDByName("Demo")) > 0);
            waitUntil("sensors loaded", () -> DeviceListActivity.databaseSensors.contains(MAC.toLowerCase()));
            return token;
        } catch (Exception e) {
            // Wraps checked exceptions so that callers without a throws clause can use this
            // helper.
            throw new RuntimeException(e);
        }
    }

    private static boolean visible(DeviceDatabaseActivity screen, int id) {
        return screen.toolBar.getMenu().findItem(id).isVisible();
    }

    private static int rssiIcon(DeviceDatabaseActivity screen) {
        MenuItem item = screen.toolBar.getMenu().findItem(R.id.menu_signal_strength);
        // The icon is compared by the drawable resource it was created from, such as
        // R.drawable.signal5.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static Dialog openSettings(DeviceDatabaseActivity screen) {
        screen.findViewById(R.id.location_settings_button).performClick();
        // Assumes the click has just shown the settings dialog as the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a setting's input dialog from the settings dialog, types the value and presses Save. */
    private static void save(Dialog settings, int button, String value) {
        settings.findViewById(button).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // Walks the whole input dialog and types the value into each AutoCompleteTextView it
        // finds.
        for (View v : allViews(input.getWindow().getDecorView())) {
            if (v instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) v).setText(value);
            }
        }
        // The positive button saves; the 100 ms let the write and its toast happen before the
        // caller checks them.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    private static void measure(DeviceDatabaseActivity screen) {
        View button = screen.findViewById(R.id.big_data_dialog_button);
        // Fails at once when measuring is disabled, for example when the screen has no location
        // yet.
        assertTrue("measure enabled", button.isEnabled());
        button.performClick();
    }

    /** Lets the capture stream in (looper time) until the RPM dialog shows. */
    private static Dialog rpmDialog() {
        // Requires the add_rpm_edittext field, so a showing progress dialog does not count as the
        // RPM dialog.
        runUntil("RPM dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.add_rpm_edittext) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void runUntil(String what, BooleanSupplier condition) {
        // At most 60 steps of 100 ms, or 6 s of looper time; the final check turns a timeout into
        // a message that names what was missing.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            idleFor(100);
        }
        assertTrue("no " + what, condition.getAsBoolean());
    }

    /** Whether the sensor answered a write of text to its name characteristic (it notifies each back). */
    private boolean sensorGot(String text) {
        // Scans every broadcast the app has sent so far, so a matching write from earlier in the
        // same test also counts.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
            if (LOCATION_CHANGED.equals(intent.getAction()) && data != null
                    && text.equals(new String(data, StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }
}
