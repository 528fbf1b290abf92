/*
 * Tests the sensor screen's location features end to end. Each test seeds the API over HTTP
 * (seedLocation, setLimits), logs in, opens DeviceDatabaseActivity through sensorScreen(), and
 * checks the list, charts, dialogs and toasts against the API's answers. It also checks the Room
 * cache, read through offMain. Offline paths are reached by stopping the API or switching the
 * network off, after which the screen must work from what it cached earlier. Because requests and
 * database work finish asynchronously, most checks poll through waitUntil. The static helpers take
 * an AppTestBase argument wherever they need http or the database.
 */
package nmas.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import nmas.route.db.MyDatabase;

/** The sensor screen's locations (DeviceDatabaseActivity): jobs 11, 12, 13, 15, 16 and 21. */
public class LocationsTest extends AppTestBase {
    /**
     * Upper case, as the launcher passes it; API bodies and local lookups use MAC.toLowerCase().
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    // A type 1 sensor samples at 13333 Hz; the seeded signals are sines on FFT bin 10 of 1024.
    static final int RATE = 13333, N = 1024, BIN = 10;
    /**
     * Two stamps an hour apart, the newest one hour ago, fixed for each test instance; both lie
     * inside the days=365 window of the trend query.
     */
    final long t2 = System.currentTimeMillis() - 3600_000L, t1 = t2 - 3600_000L;
    /**
     * Kept so a test can drive the lifecycle itself, as job11 does by creating only and job21 by
     * destroying.
     */
    private ActivityController<DeviceDatabaseActivity> controller;

    @Before
    public void launcherState() {
        // databaseSensors is static on DeviceListActivity, so each test starts with an empty list
        // of known sensors.
        DeviceListActivity.databaseSensors = new ArrayList<>();
    }

    @Test
    public void job11_locationsListedSearchedAndOfflineFromCacheWithOwnerChooser() throws Exception {
        // Other's location is seeded before Other logs in, and the screen is only created, so no
        // list exists yet and locations() returns null.
        seedLocation(this, token("other", "other123"), "other x", RATE, BIN);
        logInAs("other", "other123", "Other");
        DeviceDatabaseActivity first = sensorScreen().create().get();
        assertNull(locations(first));
        ((SearchView) first.findViewById(R.id.location_search)).setQuery("x", false);
        // The query set before start still filters the list once it is first shown, so only "other
        // x" matches.
        controller.start().postCreate(null).resume().visible();
        waitUntil("Other's locations", () -> List.of("other x").equals(locations(first)));

        String demo = token("demo", "demo123");
        for (String name : new String[]{"pump b", "fan c", "pump a"}) {
            // The three names are seeded out of order and listed sorted, so the sorting is done by
            // the screen.
            seedLocation(this, demo, name, RATE, BIN);
        }
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("Demo's locations", () -> List.of("fan c", "pump a", "pump b").equals(locations(screen)));
        SearchView search = screen.findViewById(R.id.location_search);
        // An upper-case query matches lower-case names, so the filter ignores case, and the empty
        // query brings all three back.
        search.setQuery("PUMP", false);
        waitUntil("filtered", () -> List.of("pump a", "pump b").equals(locations(screen)));
        search.setQuery("", false);
        waitUntil("all again", () -> locations(screen).size() == 3);

        // Logged out with the API stopped, the screen can't fetch and asks which cached owner to
        // show; the Spinner lists Other then Demo, matching the order of the two logins above.
        LoginActivity.logOut(app);
        api.stop();
        DeviceDatabaseActivity offline = openSensorScreen();
        AlertDialog chooser = waitForChooser();
        Spinner owners = (Spinner) allViews(chooser.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof Spinner).findFirst().get();
        assertEquals(Arrays.asList("Other", "Demo"), Arrays.asList(owners.getItemAtPosition(0), owners.getItemAtPosition(1)));
        owners.setSelection(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("Demo's cached locations", () -> List.of("fan c", "pump a", "pump b").equals(locations(offline)));
    }

    @Test
    public void job12_createLocationOnlinePostedAndOpened_offlineStoredPending() throws Exception {
        String demo = token("demo", "demo123");
        // The sensor is posted for Demo first, so the new location has Demo's sensor to belong to.
        http("POST", "sensor", demo, "{\"mac\":\"" + MAC.toLowerCase() + "\"}");
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("empty list", () -> List.of().equals(locations(screen)));

        // The typed "Pump A" is posted lowercased, while the opened location's title keeps the
        // typed case.
        Dialog dialog = createLocation(screen, "Pump A");
        waitUntil("posted", () -> apiLocations(this, demo).contains("pump a"));
        waitUntil("opened and listed", () -> title(screen).equals("Pump A") && locations(screen).contains("pump a"));
        assertFalse(dialog.isShowing());

        // With the network off, the same dialog stores the location for Demo locally plus one
        // unsent time signal row pointing at it, and the API never gets it.
        setNetwork(false);
        createLocation(screen, "Tank B");
        int demoId = offMain(() -> db().ownerDao().getOwnerIDByName("Demo"));
        waitUntil("stored locally", () -> offMain(() -> db().locationDao().findIdByName("tank b", demoId)) != 0
                && offMain(() -> db().timeSignalDao().selectAllNotSent()).size() == 1);
        assertEquals((int) offMain(() -> db().locationDao().findIdByName("tank b", demoId)),
                offMain(() -> db().timeSignalDao().selectAllNotSent()).get(0).getTimeSignalLocationId());
        assertEquals("Request is pending.", ShadowToast.getTextOfLatestToast());
        assertFalse(apiLocations(this, demo).contains("tank b"));
    }

    /** Online but the POST fails (API unreachable): stored locally as pending, as offline. */
    @Test
    public void createLocationFailingOnlineIsStoredPending() throws Exception {
        // The network flag is left on, so only the POST's failure sends the screen down the
        // pending path, with its own toast.
        http("POST", "sensor", token("demo", "demo123"), "{\"mac\":\"" + MAC.toLowerCase() + "\"}");
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("empty list", () -> List.of().equals(locations(screen)));
        api.stop();
        Dialog dialog = createLocation(screen, "Tank C");
        int demoId = offMain(() -> db().ownerDao().getOwnerIDByName("Demo"));
        waitUntil("stored locally", () -> offMain(() -> db().locationDao().findIdByName("tank c", demoId)) != 0
                && offMain(() -> db().timeSignalDao().selectAllNotSent()).size() == 1 && !dialog.isShowing());
        assertTrue(ShadowToast.showedToast("Location creation failed."));
    }

    @Test
    public void job13_openLocationShowsLimitsTrendSignalAndFft_andFromCacheOffline() throws Exception {
        // pump a gets two measurements (t1, t2) and limits of all three kinds; pump b gets one
        // measurement and no limits.
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        seedLocation(this, demo, "pump b", RATE, BIN, t2);
        setLimits(this, demo, "pump a vrms", 2.5, 4.5);
        setLimits(this, demo, "pump a signal gpeak", 1.5, 2.0);
        setLimits(this, demo, "pump a envelope", 0.8, 0.9);
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("list", () -> List.of("pump a", "pump b").equals(locations(screen)));
        open(screen, "pump a");
        // Polls until the screen has cached pump a for Demo and returns its nonzero id.
        int id = cachedLocationId(db(), "pump a", "Demo");
        // The cache must hold both VRMS trend points, one time signal row, and all six limits in
        // VRMS, Gpeak, Envelope order, warning before alarm.
        waitUntil("trend, signal, limits and cache", () -> drawn(screen) && offMain(() -> db().trendDao().count(id, MyDatabase.VRMS)) == 2
                && offMain(() -> db().timeSignalDao().count(id)) == 1 && offMain(() -> cachedLimits(db(), id)).equals(List.of(2.5f, 4.5f, 1.5f, 2.0f, 0.8f, 0.9f)));
        assertEquals("pump a", title(screen));
        waitForLimitLines(screen);
        assertOpened(screen, t2, RATE, BIN);
        // Opening pump b afterwards checks that pump a's limits don't stay on screen for a
        // location without any.
        assertOpenedWithoutLimits(screen, "pump b");

        // With the API stopped, the same assertions must pass from the cache alone.
        api.stop();
        DeviceDatabaseActivity offline = openSensorScreen();
        waitUntil("cached list", () -> locations(offline).contains("pump a"));
        open(offline, "pump a");
        waitUntil("cached trend and signal", () -> drawn(offline));
        waitForLimitLines(offline);
        assertOpened(offline, t2, RATE, BIN);
    }

    /** Answers the screen can't use are skipped: a limit that is no number, a measurement without samples. */
    @Test
    public void limitWithoutNumberAndSignalWithoutSamplesAreSkipped() throws Exception {
        String demo = token("demo", "demo123");
        // A full measurement at t1, then one at t2 with an empty _values array; the envelope alarm
        // is sent as JSON null.
        seedLocation(this, demo, "pump a", RATE, BIN, t1);
        http("POST", "sensorData", demo, new JSONObject().put("_mac", MAC.toLowerCase()).put("_locationName", "pump a")
                .put("_timestamp", t2).put("_rate", RATE).put("_gpeak", 1.0).put("_values", new JSONArray()).toString());
        setLimits(this, demo, "pump a envelope", 0.8, JSONObject.NULL);
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        int id = cachedLocationId(db(), "pump a", "Demo");
        // Waits for the trend, one cached envelope warning and one cached signal row.
        waitUntil("trend, envelope warning and the empty signal", () -> chart(screen, R.id.trend_graph).getData() != null
                && offMain(() -> db().trendDao().count(id, MyDatabase.ENVELOPE_WARNING)) == 1
                && offMain(() -> db().timeSignalDao().count(id)) == 1);
        // The envelope shows only its warning line, and the time signal chart gets no data because
        // the newest measurement has no samples.
        screen.findViewById(R.id.envelope_chart_button).performClick();
        assertEquals(List.of(0.8f), limitLines(chart(screen, R.id.trend_graph)));
        assertEquals(null, chart(screen, R.id.timesignal_graph).getData());
    }

    /** With the token refused, the signal, limit, delete and create requests end in their errors; a limit that is no number is refused. */
    @Test
    public void refusedTokenEndsEachRequestAndBadLimitIsRefused() throws Exception {
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        AtomicBoolean trendAnswered = new AtomicBoolean(), signalEnded = new AtomicBoolean();
        // The screen's own queue is read by reflection so its request events can be watched.
        RequestQueue queue = ReflectionHelpers.getField(screen, "requestQueue");
        queue.addRequestEventListener((request, event) -> {
            // The trend request's URL contains /custom and the signal's /signal;
            // REQUEST_NETWORK_DISPATCH_FINISHED fires when the network answer is in,
            // REQUEST_FINISHED when the request ends.
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED && request.getUrl().contains("/custom")) {
                trendAnswered.set(true);
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("/signal")) {
                signalEnded.set(true);
            }
        });
        open(screen, "pump a");
        // The trend's answer waits on the main looper; the signal request it starts then meets a refused token.
        for (int i = 0; i < 2000 && !trendAnswered.get(); i++) {
            Thread.sleep(10);
        }
        // The loop allows 2000 polls of 10 ms, about 20 s, before this fails.
        assertTrue(trendAnswered.get());
        LoginActivity.accessKey = "expired";
        waitUntil("signal request ended", signalEnded::get);

        // An empty Gpeak warning is rejected with a toast and the dialog stays open; once 1.5 is
        // filled in, confirm closes it and the refused post shows its own toast.
        Dialog dialog = enterLimits(screen, "3", "6", "", "2.5", "0.75", "1.25");
        assertEquals("Invalid value!!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.gpeak_warning)).setText("1.5");
        dialog.findViewById(R.id.limit_confirm).performClick();
        assertFalse(dialog.isShowing());
        waitUntil("limit post refused", () -> ShadowToast.showedToast("Limit update to database failed."));

        // The refused delete leaves pump a on the API.
        askDelete(screen, "pump a").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("delete refused", () -> ShadowToast.showedToast("Location delete failed."));
        assertTrue(apiLocations(this, demo).contains("pump a"));

        // A refused create still closes its dialog and stores the location locally, just as an
        // unreachable API does.
        Dialog create = createLocation(screen, "Tank D");
        int demoId = offMain(() -> db().ownerDao().getOwnerIDByName("Demo"));
        waitUntil("creation refused, stored pending", () -> !create.isShowing()
                && offMain(() -> db().locationDao().findIdByName("tank d", demoId)) != 0);
        assertTrue(ShadowToast.showedToast("Location creation failed."));
    }

    @Test
    public void job15_editLimitsPostedShownAndCached() throws Exception {
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        waitUntil("trend", () -> drawn(screen));
        // Warning and alarm pairs: VRMS 3 and 6, Gpeak 1.5 and 2.5, Envelope 0.75 and 1.25.
        Dialog dialog = enterLimits(screen, "3", "6", "1.5", "2.5", "0.75", "1.25");
        assertEnteredLimitsSaved(this, screen, demo);
        assertFalse(dialog.isShowing());
    }

    /** After enterLimits(3, 6, 1.5, 2.5, 0.75, 1.25) on Demo's pump a: cached, posted under each name and shown. */
    static void assertEnteredLimitsSaved(AppTestBase t, Activity screen, String token) throws Exception {
        // The values must be in the cache, on the API and on the trend buttons.
        int id = cachedLocationId(t.db(), "pump a", "Demo");
        waitUntil("cached", () -> offMain(() -> cachedLimits(t.db(), id)).equals(List.of(3f, 6f, 1.5f, 2.5f, 0.75f, 1.25f)));
        // Level 1 holds the warning and level 3 the alarm, giving "{1=3.0, 3=6.0}"; the Gpeak pair
        // must be stored under both "pump a signal gpeak" and "pump a gpeak".
        assertEquals("{1=3.0, 3=6.0}", apiLimits(t, token, "pump a vrms"));
        assertEquals("{1=1.5, 3=2.5}", apiLimits(t, token, "pump a signal gpeak"));
        assertEquals("{1=1.5, 3=2.5}", apiLimits(t, token, "pump a gpeak"));
        assertEquals("{1=0.75, 3=1.25}", apiLimits(t, token, "pump a envelope"));
        assertTrendButtons(screen, 3f, 6f, 1.5f, 2.5f, 0.75f, 1.25f);
    }

    @Test
    public void job16_deleteLocationAfterTwoConfirmations() throws Exception {
        String demo = token("demo", "demo123");
        // Both locations are seeded without measurements.
        seedLocation(this, demo, "pump a", RATE, BIN);
        seedLocation(this, demo, "pump b", RATE, BIN);
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("list", () -> List.of("pump a", "pump b").equals(locations(screen)));
        open(screen, "pump a");
        int demoId = offMain(() -> db().ownerDao().getOwnerIDByName("Demo"));
        // After the delete, the title is empty, the list reloads without pump a, and pump b stays
        // cached.
        deleteOpened(screen, "pump a", demo, demoId);
        waitUntil("list reloaded", () -> List.of("pump b").equals(locations(screen)));
        assertNotEquals(0, (int) offMain(() -> db().locationDao().findIdByName("pump b", demoId)));
        assertEquals("", title(screen));

        // A location created on the screen is deleted the same way; its confirmation uses the
        // typed "Dryer Belt", while the API and cache hold "dryer belt".
        createLocation(screen, "Dryer Belt");
        waitUntil("created and cached", () -> title(screen).equals("Dryer Belt") && locations(screen).contains("dryer belt")
                && offMain(() -> db().locationDao().findIdByName("dryer belt", demoId)) != 0);
        deleteOpened(screen, "Dryer Belt", demo, demoId);
    }

    /** Deletes the opened location from the menu after both confirmations, on the API and locally. */
    private void deleteOpened(DeviceDatabaseActivity screen, String name, String token, int ownerId) {
        AlertDialog sure = askDelete(screen, name);
        // The API still lists the name before the final Yes, so the first Yes alone deletes
        // nothing.
        assertTrue(apiLocations(this, token).contains(name.toLowerCase()));
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the API list and the owner-scoped local lookup must drop the name; a lookup result
        // of 0 means not cached.
        waitUntil("deleted on the API and locally", () -> !apiLocations(this, token).contains(name.toLowerCase())
                && offMain(() -> db().locationDao().findIdByName(name.toLowerCase(), ownerId)) == 0);
    }

    /** The delete menu item and its first "Yes": returns the second confirmation. */
    private static AlertDialog askDelete(DeviceDatabaseActivity screen, String name) {
        // A fresh menu filled by onCreateOptionsMenu shows whether the delete item is currently
        // offered.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_delete_location).isVisible());
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_delete_location));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete location " + name + " from the database?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the second confirmation appear, and assertNotSame proves it
        // is a new dialog, not the first one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, sure);
        return sure;
    }

    @Test
    public void job21_screensVacuumTheDatabaseWhenTheyClose() {
        // Records the page count with half-empty pages; closing the screen must VACUUM and bring
        // the count below it.
        int pages = leaveHalfEmptyPages();
        openSensorScreen();
        controller.pause().stop().destroy();
        waitUntil("sensor screen VACUUM", () -> pageCount() < pages);

        int pages2 = leaveHalfEmptyPages();
        // DataAnalysisActivity goes through the same close check with a fresh set of half-empty
        // pages.
        Robolectric.buildActivity(DataAnalysisActivity.class).setup().pause().stop().destroy();
        waitUntil("data analysis VACUUM", () -> pageCount() < pages2);
    }

    /** Series by _type, and which limit lines each trend button shows (none for 0 or infinite). */
    @Test
    public void trendSeriesFollowTheirTypeAndOnlySetFiniteLimitsDrawLines() throws Exception {
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        // "Infinity" as the VRMS warning and 0 as the Gpeak warning leave only the alarm lines,
        // 4.5 and 2.0; the envelope has no limits and no lines.
        setLimits(this, demo, "pump a vrms", "Infinity", 4.5);
        setLimits(this, demo, "pump a signal gpeak", 0, 2.0);
        logInAs("demo", "demo123", "Demo");
        DeviceDatabaseActivity screen = openSensorScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        int id = cachedLocationId(db(), "pump a", "Demo");
        // Cached rows for both alarms show that the limits have arrived.
        waitUntil("trend and limits", () -> drawn(screen) && offMain(() -> db().trendDao().count(id, MyDatabase.GPEAK_ALARM)) == 1
                && offMain(() -> db().trendDao().count(id, MyDatabase.VRMS_ALARM)) == 1);

        // The API's own trend answer for pump a is the reference for every series.
        JSONArray trendApi = new JSONArray(http("GET", "locations/custom?name=pump+a&num=300&days=365", demo, null));
        LineChart trend = chart(screen, R.id.trend_graph);
        String[] buttons = {"pump a vrms", "pump a signal gpeak", "pump a envelope"};
        int[] ids = {R.id.vrms_chart_button, R.id.gpeak_chart_button, R.id.envelope_chart_button};
        List<List<Float>> lines = List.of(List.of(4.5f), List.of(2.0f), List.of());
        for (int b = 0; b < ids.length; b++) {
            screen.findViewById(ids[b]).performClick();
            ILineDataSet shown = visibleSet(trend);
            JSONObject series = null;
            // Picks the series whose _type equals the button's name; if several match, the last
            // one wins.
            for (int i = 0; i < trendApi.length(); i++) {
                if (trendApi.getJSONObject(i).getString("_type").equals(buttons[b])) {
                    series = trendApi.getJSONObject(i);
                }
            }
            assertEquals(2, shown.getEntryCount());
            for (int j = 0; j < 2; j++) {
                // Each point's y is the series magnitude and its x the stamp as a float; the y
                // axis must span exactly the set's minimum and maximum.
                assertEquals((float) series.getJSONArray("_magnitudes").getDouble(j), shown.getEntryForIndex(j).getY(), 0f);
                assertEquals((float) series.getJSONArray("_stamps").getLong(j), shown.getEntryForIndex(j).getX(), 0f);
            }
            assertEquals(shown.getYMin(), trend.getAxisLeft().getAxisMinimum(), 0f);
            assertEquals(shown.getYMax(), trend.getAxisLeft().getAxisMaximum(), 0f);
            assertEquals(buttons[b], lines.get(b), limitLines(trend));
        }
    }

    // --- what the user sees ---

    /** Limits, trend (seeded by seedLocation at two stamps), newest signal and its FFT as shown. */
    static void assertOpened(Activity screen, long newestStamp, int rate, int bin) {
        // The six limits are those job13 sets through setLimits.
        assertTrendButtons(screen, 2.5f, 4.5f, 1.5f, 2.0f, 0.8f, 0.9f);
        LineChart trend = chart(screen, R.id.trend_graph);
        // Gpeak points are the seeded 1.1 * (m + 1): 1.1 at t1 and 2.2 at t2.
        screen.findViewById(R.id.gpeak_chart_button).performClick();
        assertEquals(1.1f, visibleSet(trend).getEntryForIndex(0).getY(), 0f);
        assertEquals(2.2f, visibleSet(trend).getEntryForIndex(1).getY(), 0f);

        LineChart signal = chart(screen, R.id.timesignal_graph);
        ILineDataSet samples = signal.getData().getDataSetByIndex(0);
        // The time chart holds all 1024 samples of the newest measurement, with entry i at i /
        // rate seconds: 1/13333 s for entry 1 and 1023/13333 ≈ 0.0767 s for the last.
        assertEquals(N, samples.getEntryCount());
        assertEquals(1f / rate, samples.getEntryForIndex(1).getX(), 0f);
        assertEquals((N - 1f) / rate, samples.getEntryForIndex(N - 1).getX(), 0f);
        // The description is the newest stamp in local time, formatted as dd.MM.yyyy - HH:mm:ss.
        String newest = new SimpleDateFormat("dd.MM.yyyy' - 'HH:mm:ss").format(new Date(newestStamp));
        assertEquals(newest, signal.getDescription().getText());
        LineChart fft = chart(screen, R.id.fft_graph);
        assertEquals("FFT (g)", fft.getLegend().getEntries()[0].label);
        // Computed in double and then cast to float: 10 * 13333 / 1024 ≈ 130.2 Hz, matched
        // exactly.
        float peakHz = (float) ((double) bin * rate / N);
        assertEquals(peakHz, peak(visibleSet(fft)).getX(), 0f);
        // The newest measurement is the m = 1 sine with amplitude 1.0, and its FFT peak must read
        // 0.03125 g.
        assertEquals(0.03125f, peak(visibleSet(fft)).getY(), 1e-6f);
        screen.findViewById(R.id.fft_mms_button).performClick();
        assertEquals("VRMS (mm/s)", fft.getLegend().getEntries()[0].label);
        assertEquals(peakHz, peak(visibleSet(fft)).getX(), 0f);
        // The mm/s view turns the g peak into velocity at the same frequency: 9810 * 0.03125 / (2π
        // * 130.2) ≈ 0.375 mm/s. Switching back to g restores 0.03125.
        assertEquals(9810 * 0.03125 / (2 * Math.PI * peakHz), peak(visibleSet(fft)).getY(), 1e-5);
        screen.findViewById(R.id.fft_g_button).performClick();
        assertEquals(0.03125f, peak(visibleSet(fft)).getY(), 1e-6f);
    }

    /** The limits arrive one kind at a time: waits until every trend button shows its lines. */
    static void waitForLimitLines(Activity screen) {
        // Reruns the whole assertTrendButtons check on each poll, treating any AssertionError as
        // not yet.
        waitUntil("limit lines", () -> {
            try {
                assertTrendButtons(screen, 2.5f, 4.5f, 1.5f, 2.0f, 0.8f, 0.9f);
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
    }

    /** Each trend button shows its own set with its warning and alarm lines (none for a limit of 0). */
    static void assertTrendButtons(Activity screen, float... limits) {
        // limits[2b] and limits[2b + 1] are the warning and alarm of button b, in VRMS, Gpeak,
        // Envelope order.
        LineChart trend = chart(screen, R.id.trend_graph);
        int[] ids = {R.id.vrms_chart_button, R.id.gpeak_chart_button, R.id.envelope_chart_button};
        String[] labels = {"VRMS", "Gpeak", "Envelope"};
        for (int b = 0; b < ids.length; b++) {
            screen.findViewById(ids[b]).performClick();
            assertEquals(labels[b], visibleSet(trend).getLabel());
            List<Float> lines = new ArrayList<>();
            for (int k = 2 * b; k < 2 * b + 2; k++) {
                // Only positive limits are expected as lines, warning first; the label check runs
                // only when a warning exists, since otherwise the first line is the alarm.
                if (limits[k] > 0) {
                    lines.add(limits[k]);
                }
            }
            assertEquals(labels[b], lines, limitLines(trend));
            if (limits[2 * b] > 0) {
                assertEquals("Warning limit", trend.getAxisLeft().getLimitLines().get(0).getLabel());
            }
        }
    }

    /** Opens a location with a one-measurement trend and no limits on the API: no lines, and 0 in the dialog. */
    static void assertOpenedWithoutLimits(Activity screen, String name) {
        open(screen, name);
        // Waiting for a one-point trend proves the chart now shows pump b rather than the location
        // opened before it.
        waitUntil(name + "'s trend", () -> drawn(screen) && visibleSet(chart(screen, R.id.trend_graph)).getEntryCount() == 1);
        // All zeros: no lines on any button, and each of the six dialog fields reads 0.0.
        assertTrendButtons(screen, 0, 0, 0, 0, 0, 0);
        screen.findViewById(R.id.limit_settings_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int field : LIMIT_FIELDS) {
            assertEquals("0.0", ((EditText) dialog.findViewById(field)).getText().toString());
        }
        dialog.dismiss();
    }

    /**
     * The same order as the limits lists: VRMS warning, alarm, Gpeak warning, alarm, Envelope
     * warning, alarm.
     */
    static final int[] LIMIT_FIELDS = {R.id.vrms_warning, R.id.vrms_alarm, R.id.gpeak_warning, R.id.gpeak_alarm, R.id.envelope_warning, R.id.envelope_alarm};

    /** Fills the limit dialog (VRMS, Gpeak, Envelope: warning, alarm) and confirms. */
    static Dialog enterLimits(Activity screen, String... values) {
        // The limit button must already be enabled when this is called.
        View button = screen.findViewById(R.id.limit_settings_button);
        assertTrue(button.isEnabled());
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // values[i] goes into LIMIT_FIELDS[i], so at least six values are required.
        for (int i = 0; i < LIMIT_FIELDS.length; i++) {
            ((EditText) dialog.findViewById(LIMIT_FIELDS[i])).setText(values[i]);
        }
        dialog.findViewById(R.id.limit_confirm).performClick();
        return dialog;
    }

    static boolean drawn(Activity screen) {
        // All three charts must have data; a chart that was never given data returns null from
        // getData.
        return chart(screen, R.id.trend_graph).getData() != null && chart(screen, R.id.fft_graph).getData() != null
                && chart(screen, R.id.timesignal_graph).getData() != null;
    }

    static LineChart chart(Activity screen, int id) {
        return screen.findViewById(id);
    }

    static ILineDataSet visibleSet(LineChart chart) {
        // Fails if more than one set is visible, and returns null if none is.
        ILineDataSet shown = null;
        for (int i = 0; i < chart.getData().getDataSetCount(); i++) {
            if (chart.getData().getDataSetByIndex(i).isVisible()) {
                assertTrue("one set visible", shown == null);
                shown = chart.getData().getDataSetByIndex(i);
            }
        }
        return shown;
    }

    static com.github.mikephil.charting.data.Entry peak(ILineDataSet set) {
        com.github.mikephil.charting.data.Entry best = set.getEntryForIndex(0);
        for (int i = 1; i < set.getEntryCount(); i++) {
            // Strict > keeps the first of equal maxima.
            best = set.getEntryForIndex(i).getY() > best.getY() ? set.getEntryForIndex(i) : best;
        }
        return best;
    }

    static List<Float> limitLines(LineChart chart) {
        List<Float> values = new ArrayList<>();
        // The values of every limit line on the left axis, in the order they were added.
        for (LimitLine line : chart.getAxisLeft().getLimitLines()) {
            values.add(line.getLimit());
        }
        return values;
    }

    /** The names listed under LOCATIONS, or null before the list is first shown. */
    static List<String> locations(Activity screen) {
        // Only group 0, the LOCATIONS group, is read, and its children are returned as strings.
        ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.device_list)).getExpandableListAdapter();
        if (adapter == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            names.add(adapter.getChild(0, i).toString());
        }
        return names;
    }

    static void open(Activity screen, String name) {
        // Flat position 1 + child skips group 0's header row, which assumes the group is expanded;
        // the id passed is the child index.
        int child = locations(screen).indexOf(name);
        ((ExpandableListView) screen.findViewById(R.id.device_list)).performItemClick(null, 1 + child, child);
    }

    static String title(Activity screen) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
    }

    /** The owner chooser ("Choose database." with a Spinner of the stored owners). */
    static AlertDialog waitForChooser() {
        AlertDialog[] chooser = new AlertDialog[1];
        waitUntil("owner chooser", () -> {
            // Scans all shown dialogs on each poll and keeps the last showing one titled "Choose
            // database.".
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && "Choose database.".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    chooser[0] = (AlertDialog) d;
                }
            }
            return chooser[0] != null;
        });
        return chooser[0];
    }

    private Dialog createLocation(Activity screen, String name) {
        // Types the name and presses Create; the dialog is returned so callers can check whether
        // it closed.
        screen.findViewById(R.id.create_location_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.create_location_name)).setText(name);
        dialog.findViewById(R.id.create_location_create_button).performClick();
        return dialog;
    }

    /** Opens the sensor screen as DeviceListActivity does, with BluetoothLeService bound. */
    private DeviceDatabaseActivity openSensorScreen() {
        return sensorScreen().setup().get();
    }

    private ActivityController<DeviceDatabaseActivity> sensorScreen() {
        // The service is bound before the screen is built, so the screen finds it bound as it
        // would after the launcher.
        bindSensorService();
        // The extras mirror what the launcher's settings button sends: the name, the upper-case
        // address and type 1 as a byte.
        Intent intent = new Intent(app, DeviceDatabaseActivity.class).putExtra("DEVICE_NAME", "Pump sensor")
                .putExtra("DEVICE_ADDRESS", MAC).putExtra("DEVICE_TYPE", (byte) 1);
        return controller = Robolectric.buildActivity(DeviceDatabaseActivity.class, intent);
    }

    // --- local database ---

    /** The id of a location once the screen has cached it for the owner. */
    static int cachedLocationId(MyDatabase db, String name, String owner) {
        int[] id = new int[1];
        // Resolves the owner id by name, then the location by name and owner; 0 counts as not
        // cached, so it polls until the result is nonzero.
        waitUntil(name + " cached", () -> (id[0] = offMain(() -> db.locationDao().findIdByName(name, db.ownerDao().getOwnerIDByName(owner)))) != 0);
        return id[0];
    }

    /** Cached warning and alarm limits of VRMS, Gpeak and Envelope. */
    static List<Float> cachedLimits(MyDatabase db, int locationId) {
        List<Float> limits = new ArrayList<>();
        // Walks the type constants from VRMS_WARNING through ENVELOPE_ALARM in numeric order, one
        // findLimit each.
        for (int type = MyDatabase.VRMS_WARNING; type <= MyDatabase.ENVELOPE_ALARM; type++) {
            limits.add(db.trendDao().findLimit(locationId, type));
        }
        return limits;
    }

    /** SQLite here auto-vacuums empty pages; deleting every other row leaves pages only VACUUM packs. */
    private int leaveHalfEmptyPages() {
        offMain(() -> {
            // 3000 VRMS rows alternate between location ids 7 and 8 (i % 2), each with value and
            // stamp i, so removing location 8's rows clears every other row across all pages.
            for (int i = 0; i < 3000; i++) {
                db().trendDao().insertTrendData(7 + i % 2, MyDatabase.VRMS, i, (long) i);
            }
            db().trendDao().deleteLimit(8, MyDatabase.VRMS);
            return null;
        });
        return pageCount();
    }

    private int pageCount() {
        return offMain(() -> {
            try (Cursor c = db().getOpenHelper().getReadableDatabase().query("PRAGMA page_count")) {
                c.moveToFirst();
                return c.getInt(0);
            }
        });
    }

    // --- the API stand-in over HTTP ---

    /** Creates the location with the owner's sensor, and a sine measurement (bin of 1024) per stamp. */
    static void seedLocation(AppTestBase t, String token, String name, int rate, int bin, long... stamps) throws Exception {
        // Posting the sensor gives the token's owner this MAC; the first sensorData, carrying only
        // MAC and name, creates the location even when no stamps follow.
        t.http("POST", "sensor", token, new JSONObject().put("mac", MAC.toLowerCase()).toString());
        t.http("POST", "sensorData", token, new JSONObject().put("_mac", MAC.toLowerCase()).put("_locationName", name).toString());
        for (int m = 0; m < stamps.length; m++) {
            JSONArray values = new JSONArray();
            for (int i = 0; i < N; i++) {
                // Measurement m is a sine completing bin cycles over the N samples, with amplitude
                // (m + 1) * 0.5 and _gpeak 1.1 * (m + 1); with stamps t1 and t2 that gives
                // amplitudes 0.5 and 1.0 and gpeaks 1.1 and 2.2.
                values.put((m + 1) * 0.5 * Math.sin(2 * Math.PI * bin * i / N));
            }
            t.http("POST", "sensorData", token, new JSONObject().put("_mac", MAC.toLowerCase()).put("_locationName", name)
                    .put("_timestamp", stamps[m]).put("_rate", rate).put("_gpeak", 1.1 * (m + 1)).put("_rpm", 1480)
                    .put("_values", values).toString());
        }
    }

    static void setLimits(AppTestBase t, String token, String name, Object warning, Object alarm) throws Exception {
        // The warning is posted at level 1 and the alarm at level 3; the Object parameters let
        // callers pass numbers, the string "Infinity" or JSONObject.NULL.
        JSONArray limits = new JSONArray().put(new JSONObject().put("_level", 1).put("_limit_high", warning))
                .put(new JSONObject().put("_level", 3).put("_limit_high", alarm));
        t.http("POST", "locations/setlimits/", token, new JSONObject().put("_name", name).put("_limit", limits).toString());
    }

    static List<String> apiLocations(AppTestBase t, String token) {
        // Checked exceptions are rethrown as RuntimeException so the method can be called inside
        // waitUntil lambdas.
        try {
            JSONArray names = new JSONArray(t.http("GET", "locations", token, null));
            List<String> list = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                list.add(names.getString(i));
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The stored limits of a name as {level=_limit_high, ...}. */
    static String apiLimits(AppTestBase t, String token, String name) throws Exception {
        // The name is URL-encoded, so "pump a vrms" is sent as "pump+a+vrms".
        JSONArray entries = new JSONArray(t.http("GET", "locations/getlimits?name=" + URLEncoder.encode(name, "UTF-8"), token, null));
        // The TreeMap sorts by level, so level 1 always prints before level 3; a repeated level
        // keeps its last value.
        TreeMap<Integer, Double> levels = new TreeMap<>();
        for (int i = 0; i < entries.length(); i++) {
            levels.put(entries.getJSONObject(i).getInt("_level"), entries.getJSONObject(i).getDouble("_limit_high"));
        }
        return levels.toString();
    }
}
