/*
 * Robolectric tests of DataAnalysisActivity against the API server. They cover the owner's
 * location list and its search filter, and opening a location to draw trend, time-signal and FFT
 * charts. They also cover editing alarm limits and the offline path that reads the local cache
 * after a cached owner is chosen. Failure cases include a stopped server, a rejected token,
 * malformed limits and an empty signal. Seeding and most assertions come from static helpers in
 * LocationsTest, which receive this test so they can reach the server and database. Each test uses
 * logInAs, so the owner row exists before the screen opens.
 */
package nmas.route;

import static nmas.route.LocationsTest.MAC;
import static nmas.route.LocationsTest.N;
import static nmas.route.LocationsTest.assertEnteredLimitsSaved;
import static nmas.route.LocationsTest.assertOpened;
import static nmas.route.LocationsTest.assertOpenedWithoutLimits;
import static nmas.route.LocationsTest.assertTrendButtons;
import static nmas.route.LocationsTest.cachedLimits;
import static nmas.route.LocationsTest.cachedLocationId;
import static nmas.route.LocationsTest.chart;
import static nmas.route.LocationsTest.drawn;
import static nmas.route.LocationsTest.enterLimits;
import static nmas.route.LocationsTest.limitLines;
import static nmas.route.LocationsTest.locations;
import static nmas.route.LocationsTest.open;
import static nmas.route.LocationsTest.peak;
import static nmas.route.LocationsTest.seedLocation;
import static nmas.route.LocationsTest.setLimits;
import static nmas.route.LocationsTest.title;
import static nmas.route.LocationsTest.waitForLimitLines;
import static nmas.route.LocationsTest.waitForChooser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nmas.route.db.MyDatabase;

/** DataAnalysisActivity: jobs 18 and 19, and the FFT figures. */
public class DataAnalysisTest extends AppTestBase {
    // Bins of 4000/1024 = 3.90625 Hz; bin 25 is 97.65625 Hz.
    static final int RATE = 4000, BIN = 25;
    /**
     * t2 is one hour ago and t1 two hours ago. Seeding both gives two trend points per location.
     */
    final long t2 = System.currentTimeMillis() - 3600_000L, t1 = t2 - 3600_000L;

    /**
     * JUnit runs this after AppTestBase.startHost, replacing its null sensor list with an empty
     * one.
     */
    @Before
    public void launcherState() {
        DeviceListActivity.databaseSensors = new ArrayList<>();
    }

    @Test
    public void job18_ownersLocationsSearchAndOpenedLocation_alsoFromCacheOffline() throws Exception {
        // Other's location is seeded first; Demo's list later must not include it.
        seedLocation(this, token("other", "other123"), "other x", RATE, BIN);
        logInAs("other", "other123", "Other");
        DataAnalysisActivity first = openScreen();
        waitUntil("Other's locations", () -> List.of("other x").equals(locations(first)));

        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        seedLocation(this, demo, "fan c", RATE, BIN, t2);
        // The six values are later cached in the order vrms, signal gpeak, envelope, each as low
        // then high. That gives [2.5, 4.5, 1.5, 2.0, 0.8, 0.9].
        setLimits(this, demo, "pump a vrms", 2.5, 4.5);
        setLimits(this, demo, "pump a signal gpeak", 1.5, 2.0);
        setLimits(this, demo, "pump a envelope", 0.8, 0.9);
        logInAs("demo", "demo123", "Demo");
        DataAnalysisActivity screen = openScreen();
        waitUntil("Demo's locations", () -> List.of("fan c", "pump a").equals(locations(screen)));
        SearchView search = screen.findViewById(R.id.location_search);
        // "Pum" still matches "pump a", so the filter ignores case.
        search.setQuery("Pum", false);
        waitUntil("filtered", () -> List.of("pump a").equals(locations(screen)));
        search.setQuery("", false);
        waitUntil("all again", () -> locations(screen).size() == 2);

        open(screen, "pump a");
        int id = cachedLocationId(db(), "pump a", "Demo");
        // GPEAK count 2 is one trend point each for t1 and t2. The time-signal count is 1, so a
        // single signal is cached.
        waitUntil("limits, trend, signal and cache", () -> drawn(screen) && offMain(() -> db().trendDao().count(id, MyDatabase.GPEAK)) == 2
                && offMain(() -> db().timeSignalDao().count(id)) == 1 && offMain(() -> cachedLimits(db(), id)).equals(List.of(2.5f, 4.5f, 1.5f, 2.0f, 0.8f, 0.9f)));
        assertEquals("pump a", title(screen));
        waitForLimitLines(screen);
        assertOpened(screen, t2, RATE, BIN);
        // Fan c was given no limits.
        assertOpenedWithoutLimits(screen, "fan c");

        // After logging out and stopping the server, the screen must fall back to the cache and
        // ask which owner to show.
        LoginActivity.logOut(app);
        api.stop();
        DataAnalysisActivity offline = openScreen();
        AlertDialog chooser = waitForChooser();
        Spinner owners = (Spinner) allViews(chooser.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof Spinner).findFirst().get();
        // Demo sits at position 1 of the owner spinner.
        assertEquals("Demo", owners.getItemAtPosition(1));
        owners.setSelection(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("Demo's cached locations", () -> List.of("fan c", "pump a").equals(locations(offline)));
        open(offline, "pump a");
        waitUntil("cached trend and signal", () -> drawn(offline));
        waitForLimitLines(offline);
        // The cached view must match what was shown online.
        assertOpened(offline, t2, RATE, BIN);
    }

    @Test
    public void job19_editLimitsPostedShownAndCached() throws Exception {
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        logInAs("demo", "demo123", "Demo");
        DataAnalysisActivity screen = openScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        waitUntil("trend", () -> drawn(screen));
        // The six values follow the same vrms, gpeak, envelope, low-then-high order as the cache.
        enterLimits(screen, "3", "6", "1.5", "2.5", "0.75", "1.25");
        assertEnteredLimitsSaved(this, screen, demo);
    }

    /** A failed limit update shows a message and leaves the shown and cached limits as they were. */
    @Test
    public void failedLimitUpdateKeepsShownAndCachedLimits() throws Exception {
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        setLimits(this, demo, "pump a vrms", 2.5, 4.5);
        logInAs("demo", "demo123", "Demo");
        DataAnalysisActivity screen = openScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        int id = cachedLocationId(db(), "pump a", "Demo");
        waitUntil("trend and limits", () -> drawn(screen) && offMain(() -> db().trendDao().findLimit(id, MyDatabase.VRMS_ALARM)) == 4.5f);
        // The server stops only after the limits were loaded, so the update cannot be delivered.
        api.stop();
        enterLimits(screen, "3", "6", "1.5", "2.5", "0.75", "1.25");
        waitUntil("four failures", () -> ShadowToast.shownToastCount() == 4);
        assertEquals("Limit update to database failed.", ShadowToast.getTextOfLatestToast());
        // Vrms keeps its seeded 2.5 and 4.5. The other limits stay 0 because they were never set.
        assertEquals(List.of(2.5f, 4.5f, 0f, 0f, 0f, 0f), offMain(() -> cachedLimits(db(), id)));
        assertTrendButtons(screen, 2.5f, 4.5f, 0, 0, 0, 0);
    }

    /** Bin i is drawn at i*rate/N Hz from 0.5 Hz up to the first bin at 1000 Hz; mm/s = 9810 g / (2 pi f). */
    @Test
    public void fftPointsSitOnTrueBinFrequenciesInGAndMmPerSecond() throws Exception {
        seedLocation(this, token("demo", "demo123"), "pump a", RATE, BIN, t2);
        logInAs("demo", "demo123", "Demo");
        DataAnalysisActivity screen = openScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        waitUntil("signal", () -> chart(screen, R.id.fft_graph).getData() != null);

        LineChart fft = chart(screen, R.id.fft_graph);
        ILineDataSet g = fft.getData().getDataSetByIndex(0);
        ILineDataSet mms = fft.getData().getDataSetByIndex(1);
        // 4000 / 1024 gives 3.90625 Hz per bin.
        double hz = (double) RATE / N;
        // 1000 / 3.90625 = 256 points: bins 1 through 256, the last exactly at 1000 Hz. Bin 0 at 0
        // Hz lies below 0.5 Hz and is not drawn.
        assertEquals(1000 / hz, g.getEntryCount(), 0);
        for (int k = 0; k < g.getEntryCount(); k++) {
            // Entry k is bin k + 1; for example, entry 24 sits at 25 × 3.90625 = 97.65625 Hz.
            float x = (float) ((k + 1) * hz);
            assertEquals(x, g.getEntryForIndex(k).getX(), 0f);
            assertEquals(x, mms.getEntryForIndex(k).getX(), 0f);
            // For example, 1 g at 97.65625 Hz gives 9810 / 613.59 ≈ 15.99 mm/s. The tolerance is
            // relative, 1e-5.
            assertEquals(9810 * g.getEntryForIndex(k).getY() / (2 * Math.PI * x), mms.getEntryForIndex(k).getY(),
                    1e-5 * Math.abs(mms.getEntryForIndex(k).getY()) + 1e-9);
        }
        assertEquals(97.65625f, peak(g).getX(), 0f);
        // 0.5 × 1024 / 2 / 16384 = 0.015625.
        assertEquals(0.5 * N / 2 / 16384, peak(g).getY(), 1e-6);
        assertTrue(g.isVisible() && !mms.isVisible());
        // The left axis top equals the visible set's peak, and it follows the switch to mm/s
        // below.
        assertEquals(peak(g).getY(), fft.getAxisLeft().getAxisMaximum(), 0f);
        screen.findViewById(R.id.fft_mms_button).performClick();
        assertTrue(!g.isVisible() && mms.isVisible());
        assertEquals(peak(mms).getY(), fft.getAxisLeft().getAxisMaximum(), 0f);
        assertEquals("RPM: 1480.0", chart(screen, R.id.timesignal_graph).getLegend().getEntries()[0].label);
    }

    /** Typing in the search box before the list has loaded, and a cleared limit field, do not crash the screen. */
    @Test
    public void earlySearchAndEmptyLimitFieldKeepTheScreenUsable() throws Exception {
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN, t1, t2);
        logInAs("demo", "demo123", "Demo");
        // Only onCreate runs here, so the search can be typed before any list exists.
        ActivityController<DataAnalysisActivity> controller = Robolectric.buildActivity(DataAnalysisActivity.class).create();
        DataAnalysisActivity screen = controller.get();
        assertNull(locations(screen));
        ((SearchView) screen.findViewById(R.id.location_search)).setQuery("pum", false);
        // The remaining lifecycle steps then start loading the list.
        controller.start().postCreate(null).resume().visible();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        waitUntil("trend", () -> drawn(screen));
        // The empty second field triggers "Invalid value!!". The dialog must stay open so the
        // value can be corrected and confirmed.
        Dialog dialog = enterLimits(screen, "3", "", "1.5", "2.5", "0.75", "1.25");
        assertEquals("Invalid value!!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.vrms_alarm)).setText("6");
        dialog.findViewById(R.id.limit_confirm).performClick();
        assertEnteredLimitsSaved(this, screen, demo);
    }

    /** A rejected token ends the time-signal and limit requests with their error handling instead of resending them. */
    @Test
    public void rejectedTokenEndsSignalAndLimitRequests() throws Exception {
        seedLocation(this, token("demo", "demo123"), "pump a", RATE, BIN, t2);
        logInAs("demo", "demo123", "Demo");
        DataAnalysisActivity screen = openScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        waitUntil("trend", () -> drawn(screen));
        // The server rejects this token, so both the signal request and the limit requests fail.
        LoginActivity.accessKey = "expired";
        // The loading dialog is shown by hand; its dismissal marks the signal request as ended.
        AlertDialog loading = ReflectionHelpers.getField(screen, "loadDataDialog");
        loading.show();
        // getTimeSignalData is private, so it is called by reflection with the location name and
        // t2.
        ReflectionHelpers.callInstanceMethod(screen, "getTimeSignalData",
                ClassParameter.from(String.class, "pump a"), ClassParameter.from(Date.class, new Date(t2)));
        waitUntil("signal request given up", () -> !loading.isShowing());
        enterLimits(screen, "3", "6", "1.5", "2.5", "0.75", "1.25");
        waitUntil("four failures", () -> ShadowToast.shownToastCount() == 4);
        assertEquals("Limit update to database failed.", ShadowToast.getTextOfLatestToast());
    }

    /** Envelope limits without an upper bound, a VRMS limit that is no number and a signal without samples still end in a drawn trend. */
    @Test
    public void limitWithoutUpperBoundAndEmptySignalStillLoad() throws Exception {
        String demo = token("demo", "demo123");
        seedLocation(this, demo, "pump a", RATE, BIN);
        // The signal is posted with an empty _values array and the MAC in lower case.
        http("POST", "sensorData", demo, new JSONObject().put("_mac", MAC.toLowerCase()).put("_locationName", "pump a")
                .put("_timestamp", t2).put("_rate", RATE).put("_gpeak", 1.1).put("_values", new JSONArray()).toString());
        http("POST", "locations/setlimits/", demo, new JSONObject().put("_name", "pump a envelope")
                .put("_limit", new JSONArray().put(new JSONObject().put("_level", 1).put("_limit_low", 0.2))).toString());
        http("POST", "locations/setlimits/", demo, new JSONObject().put("_name", "pump a vrms")
                .put("_limit", new JSONArray().put(new JSONObject().put("_level", 1).put("_limit_high", JSONObject.NULL))).toString());
        logInAs("demo", "demo123", "Demo");
        DataAnalysisActivity screen = openScreen();
        waitUntil("list", () -> List.of("pump a").equals(locations(screen)));
        open(screen, "pump a");
        int id = cachedLocationId(db(), "pump a", "Demo");
        waitUntil("trend and empty signal", () -> chart(screen, R.id.trend_graph).getData() != null
                && offMain(() -> db().timeSignalDao().count(id)) == 1);
        // A signal with no samples leaves the time-signal chart without data.
        assertNull(chart(screen, R.id.timesignal_graph).getData());
        // Loading still ends with the dialog dismissed.
        assertFalse(((AlertDialog) ReflectionHelpers.getField(screen, "loadDataDialog")).isShowing());
    }

    /**
     * setup() runs the whole lifecycle through onResume and makes the screen visible.
     */
    private DataAnalysisActivity openScreen() {
        return Robolectric.buildActivity(DataAnalysisActivity.class).setup().get();
    }
}
