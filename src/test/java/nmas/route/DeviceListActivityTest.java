/*
 * Drives the launcher screen, DeviceListActivity, under Robolectric. Each test builds the
 * activity, feeds it Bluetooth LE scan results, and reads back its rows, options menu, dialogs,
 * toasts and the next started intent. Sensors are heard through SensorStandIn.advertise(). Other
 * advertisers go through deliver(), which hands a ScanResult straight to every callback registered
 * on the shadow LE scanner. rows() idles the main looper before counting the laid-out ListView
 * children, so posted list updates land first. Login, the request queues, the API and the waits
 * come from AppTestBase.
 */
package nmas.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.SensorStandIn;

public class DeviceListActivityTest extends AppTestBase {

    /**
     * The package's launcher intent must resolve to this screen, which stays open while it starts
     * the login screen over itself; nextStarted returns that login intent.
     */
    @Test
    public void job01_startOpensListAndLoginOverIt() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DeviceListActivity.class.getName(), launch.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, launch).setup().get();
        assertFalse(list.isFinishing());
        assertTrue(list.findViewById(R.id.device_list).isShown());
        assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void loginOpensOnlyOnFirstStartWhileLoggedOut() {
        // The first start consumes the login, and the second start in the same test opens nothing,
        // because firstTime is static on DeviceListActivity and stays cleared for later instances.
        nextStarted(start());
        assertNull("second start", nextStarted(start()));
        // Setting firstTime back to true while loggedIn is true isolates the other condition: a
        // logged-in user gets no login screen even on a first start.
        ReflectionHelpers.setStaticField(DeviceListActivity.class, "firstTime", true);
        LoginActivity.loggedIn = true;
        assertNull("logged in", nextStarted(start()));
    }

    @Test
    public void job02_scanListsSensorsStrongestFirstAndRefreshEmptiesList() {
        DeviceListActivity list = start();
        // A fresh screen is already scanning, so only Stop shows; each menu() call rebuilds the
        // menu, so visibility reflects the state at that moment.
        assertTrue(menu(list).findItem(R.id.menu_stop).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_stop));
        assertTrue(menu(list).findItem(R.id.menu_scan).isVisible());
        assertFalse(menu(list).findItem(R.id.menu_stop).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
        assertTrue(menu(list).findItem(R.id.menu_stop).isVisible());
        assertFalse(menu(list).findItem(R.id.menu_scan).isVisible());

        // The fourth argument is the sensor type, which job04 shows arriving as the DEVICE_TYPE
        // extra.
        SensorStandIn weak = new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -80, 1);
        weak.advertise();
        new SensorStandIn("Fan 2", "AA:BB:CC:DD:EE:02", -45, 2).advertise();
        deliver("AA:BB:CC:DD:EE:12", "Headset", -1); // no manufacturer data, heard after a sensor
        // Hearing Pump 1 again updates its row instead of adding one, which is why the count stays
        // at two; the Headset heard in between leaves no row.
        weak.advertise();
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        // Fan 2 at -45 dBm sorts above Pump 1 at -80 dBm; its address was advertised in upper case
        // but the row shows it lowercased.
        assertEquals("Fan 2", text(rows.get(0), R.id.device_name));
        assertEquals("aa:bb:cc:dd:ee:02", text(rows.get(0), R.id.device_address));
        // With percent = (rssi + 90) * 2, -45 gives 90 percent, above the 85 step, so signal6; -80
        // gives 20, between 10 and 25, so signal1.
        assertEquals(R.drawable.signal6, icon(rows.get(0)));
        assertEquals("Pump 1", text(rows.get(1), R.id.device_name));
        assertEquals(R.drawable.signal1, icon(rows.get(1)));

        SwipeRefreshLayout swipe = list.findViewById(R.id.refreshLayout);
        // The refresh listener is read by reflection from the field mListener and called directly,
        // as a pull gesture would call it; the screen must then empty the list and end the spinner
        // that was switched on above.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(0, rows(list).size());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void scanWithoutPermissionsOnlyShowsMessage() {
        // With scan, connect and fine location denied and the permission request answered with
        // empty arrays, Scan only shows the toast: an advertising sensor adds no row and Scan
        // stays visible.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceListActivity list = start();
        list.onRequestPermissionsResult(DeviceListActivity.MY_PERMISSIONS_REQUEST_LOCATION, new String[0], new int[0]); // cancelled
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
        assertEquals("Required application permissions for this function have not been enabled.",
                ShadowToast.getTextOfLatestToast());
        new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -60, 1).advertise();
        assertEquals(0, rows(list).size());
        assertTrue(menu(list).findItem(R.id.menu_scan).isVisible());
    }

    /** percent = (rssi + 90) * 2; icons change at 85, 70, 55, 40, 25 and 10 percent. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void rssiBandsPickSignalIcon() {
        // Each band's lower edge is inclusive. -55 gives 70 percent and keeps signal5, while -56
        // gives 68 and drops to signal4; -85 gives 10 and keeps signal1, while -86 gives 8 and
        // gets signal0. Values outside 0 to 100, such as -30 (120) and -100 (-20), take the top
        // and bottom icons. The h2000dp height lets all 14 rows be laid out, since rows() only
        // sees on-screen children.
        DeviceListActivity list = start();
        int[][] rssiIcon = {{-47, R.drawable.signal6}, {-48, R.drawable.signal5}, {-55, R.drawable.signal5},
                {-56, R.drawable.signal4}, {-62, R.drawable.signal4}, {-63, R.drawable.signal3},
                {-70, R.drawable.signal3}, {-71, R.drawable.signal2}, {-77, R.drawable.signal2},
                {-78, R.drawable.signal1}, {-85, R.drawable.signal1}, {-86, R.drawable.signal0},
                {-30, R.drawable.signal6}, {-100, R.drawable.signal0}};
        for (int i = 0; i < rssiIcon.length; i++) {
            // Addresses end in the hex index, 00 to 0D, so each sensor is distinct, and names S0
            // to S13 carry the index back because rows come out in RSSI order, not table order.
            new SensorStandIn("S" + i, String.format("AA:BB:CC:DD:EE:%02X", i), rssiIcon[i][0], 1).advertise();
        }
        List<View> rows = rows(list);
        assertEquals(rssiIcon.length, rows.size());
        for (View row : rows) {
            int i = Integer.parseInt(text(row, R.id.device_name).substring(1));
            assertEquals("rssi " + rssiIcon[i][0], rssiIcon[i][1], icon(row));
        }
    }

    @Test
    public void onlyNamedAdvertisersWithId2262AreListed() {
        // An unnamed advertiser with id 2262 and a named one with id 76 are both dropped, so only
        // the sensor gets a row.
        DeviceListActivity list = start();
        deliver("AA:BB:CC:DD:EE:10", null, 2262);
        deliver("AA:BB:CC:DD:EE:11", "Phone", 76);
        new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -60, 1).advertise();
        List<View> rows = rows(list);
        assertEquals(1, rows.size());
        assertEquals("Pump 1", text(rows.get(0), R.id.device_name));
    }

    @Test
    public void reheardSensorReplacesItsRowAndSmallRssiGapsKeepOrder() {
        // Pump 1 is heard first at -60 and Fan 2 at -41; after each is heard twice, Pump 1 still
        // leads. A 19 dB gap therefore keeps the first-heard order, unlike the 35 dB gap in job02.
        DeviceListActivity list = start();
        SensorStandIn first = new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -60, 1);
        SensorStandIn second = new SensorStandIn("Fan 2", "AA:BB:CC:DD:EE:02", -41, 1);
        first.advertise();
        second.advertise();
        second.advertise();
        first.advertise();
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals("Pump 1", text(rows.get(0), R.id.device_name));
        assertEquals("Fan 2", text(rows.get(1), R.id.device_name));
    }

    @Test
    public void job03_registerSensorFromRowAddButton() throws Exception {
        DeviceListActivity list = start();
        // Clearing the static queue lets the wait below recognise the login's flush by the new
        // queue it creates; the pending row is stored only afterwards.
        ReflectionHelpers.setStaticField(RequestStorage.class, "mRequestQueue", null);
        logIn("demo", "demo123");
        // The login's sensor reload flushes the pending rows (none yet); the row below is for the add's reload.
        waitUntil("login's flush", () -> ReflectionHelpers.getStaticField(RequestStorage.class, "mRequestQueue") != null);
        storePending("aa:bb:cc:dd:ee:01", "pump 1", 1000, 1);
        SensorStandIn sensor = new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -60, 1);
        sensor.advertise();
        // A sensor not yet in databaseSensors shows its add button.
        View add = rows(list).get(0).findViewById(R.id.add_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        // The tap opens the add dialog with the lowercased MAC. Yes posts the sensor, and the
        // reload that follows fills databaseSensors and sends the stored pending row, reported by
        // the 1/1 toast.
        touch(add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("aa:bb:cc:dd:ee:01", ((TextView) dialog.findViewById(R.id.addSensorMac)).getText().toString());
        dialog.findViewById(R.id.addSensorYesButton).performClick();
        waitUntil("sensor list reloaded", () -> DeviceListActivity.databaseSensors.contains("aa:bb:cc:dd:ee:01"));
        waitUntil("pending row sent", () -> ShadowToast.showedToast("1/1 of pending requests sent.") && unsent().isEmpty());
        String token = token("demo", "demo123");
        // The API now lists the sensor under Demo's token, and once the sensor is heard again its
        // row hides the add button.
        assertTrue(http("GET", "sensor", token, null).contains("aa:bb:cc:dd:ee:01"));
        sensor.advertise();
        assertEquals(View.GONE, rows(list).get(0).findViewById(R.id.add_button).getVisibility());
    }

    @Test
    public void addSensorNeedsLoginAndNoPostsNothing() throws Exception {
        DeviceListActivity list = start();
        new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -60, 1).advertise();
        // While logged out, tapping add opens no dialog at all. After login the dialog appears,
        // and No closes it within 500 ms without posting, so the API's sensor list stays [].
        touch(rows(list).get(0).findViewById(R.id.add_button));
        assertNull(ShadowDialog.getLatestDialog());
        logIn("demo", "demo123");
        touch(rows(list).get(0).findViewById(R.id.add_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.addSensorNoButton).performClick();
        idleFor(500);
        assertFalse(dialog.isShowing());
        assertEquals("[]", http("GET", "sensor", token("demo", "demo123"), null));
    }

    /** A refused token ends the add and the list reload in their error listeners; they are not retried. */
    @Test
    public void refusedTokenEndsSensorRequests() {
        start();
        LoginActivity.accessKey = "expired";
        List<Request<?>> finished = new ArrayList<>();
        // Volley calls the finished listener once a request is done, whether it was answered or
        // failed, so both requests must reach this list.
        DeviceListActivity.requestQueue.addRequestFinishedListener(finished::add);
        Request<?> add = DeviceListActivity.requestQueue.add(RestRequests.postSensor("aa:bb:cc:dd:ee:01", "Pump 1", "", app));
        Request<?> reload = DeviceListActivity.requestQueue.add(RestRequests.getSensors(app));
        waitUntil("both requests ended", () -> finished.contains(add) && finished.contains(reload));
    }

    /** Recreating the screen (e.g. on rotation) leaves one observer on the process lifecycle, not one per instance. */
    @Test
    public void recreatedListLeavesOneLifecycleObserver() {
        // The count is taken after the first setup, so only the recreate is measured: whatever
        // observer the old instance added must go away with it.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        int observers = process.getObserverCount();
        controller.recreate();
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void job04_rowButtonOpensSensorScreen() {
        DeviceListActivity list = start();
        // Type 2 travels as a byte extra, and the address keeps the case it was advertised in,
        // unlike the lowercased row text; opening the sensor screen also stops the scan, so Scan
        // shows again.
        new SensorStandIn("Pump 1", "AA:BB:CC:DD:EE:01", -60, 2).advertise();
        touch(rows(list).get(0).findViewById(R.id.settings_button));
        Intent open = nextStarted(list);
        assertEquals(DeviceDatabaseActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Pump 1", open.getStringExtra("DEVICE_NAME"));
        assertEquals("AA:BB:CC:DD:EE:01", open.getStringExtra("DEVICE_ADDRESS"));
        assertEquals(2, open.getByteExtra("DEVICE_TYPE", (byte) -1));
        assertTrue("scan stopped", menu(list).findItem(R.id.menu_scan).isVisible());
    }

    @Test
    public void job05_menuOpensScreensAndFollowsLoginState() {
        DeviceListActivity list = start();
        // Drops the login intent from the first start, so clickToScreen reads the intents started
        // by the menu items.
        nextStarted(list);
        assertTrue(menu(list).findItem(R.id.menu_login).isVisible());
        assertFalse(menu(list).findItem(R.id.menu_logout).isVisible());
        // While logged out, Login shows and Logout is hidden; after logIn the two swap.
        assertEquals(DataAnalysisActivity.class.getName(), clickToScreen(list, R.id.menu_data_analysis));
        assertEquals(InfoActivity.class.getName(), clickToScreen(list, R.id.menu_info));
        assertEquals(LoginActivity.class.getName(), clickToScreen(list, R.id.menu_login));
        logIn("demo", "demo123");
        assertFalse(menu(list).findItem(R.id.menu_login).isVisible());
        assertTrue(menu(list).findItem(R.id.menu_logout).isVisible());
    }

    @Test
    public void job22_infoScreenShowsNameVersionAndDescription() {
        DeviceListActivity list = start();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
        // The info screen is built from the exact intent the menu item started.
        Activity info = Robolectric.buildActivity(InfoActivity.class, nextStarted(list)).setup().get();
        assertEquals("Route", ((TextView) info.findViewById(R.id.info_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.info_description)).getText().toString()
                .startsWith("Scans for vibration sensors over Bluetooth LE"));
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    private static DeviceListActivity start() {
        return Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    }

    /**
     * Each call fills a fresh RoboMenu through onCreateOptionsMenu, so item visibility matches the
     * screen's current state.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Selects the item and returns the class name of the activity it started.
     */
    private static String clickToScreen(Activity activity, int item) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        return nextStarted(activity).getComponent().getClassName();
    }

    /** The list's rows as laid out on screen. */
    private static List<View> rows(Activity activity) {
        // Idling first lets list updates posted by scan callbacks run before the children are
        // read.
        idleFor(100);
        ListView listView = activity.findViewById(R.id.device_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            rows.add(listView.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Compares rows by the resource id the background drawable was created from, read through its
     * shadow.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.device_rssi_image)).getBackground()).getCreatedFromResId();
    }

    /**
     * A down and an up event at (1, 1), 10 ms apart, form a tap.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** An advertiser that is not a sensor: its name (or none) and one manufacturer id with 24 bytes, or none if negative. */
    private void deliver(String address, String name, int manufacturerId) {
        // The remote device comes from the real Bluetooth service's adapter, and its shadow takes
        // the name; a null name leaves it unnamed.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        // Builds one manufacturer-specific structure. The length byte 27 covers the 0xFF type
        // byte, the two id bytes written low byte first, and 24 zero data bytes; for 2262 the id
        // bytes are 0xD6 then 0x08.
        byte[] record = new byte[4 + 24];
        record[0] = 27;
        record[1] = (byte) 0xFF;
        record[2] = (byte) manufacturerId;
        record[3] = (byte) (manufacturerId >> 8);
        // A negative id swaps in a record holding a single flags structure with no manufacturer
        // data; every result is reported at -50 dBm.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(manufacturerId < 0 ? new byte[] {2, 1, 6} : record), -50, 0);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Every callback the screen registered on the shadow scanner gets the result, as if it had
        // been heard during a scan.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
    }
}
