package nmas.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import nmas.route.db.LocationEntity;
import nmas.route.db.TimeSignalEntity;

/** Job 20: unsent time signals are posted when the network comes back, and the rules behind it. */
public class PendingUploadsTest extends AppTestBase {
    private static final String MAC = "aa:bb:cc:dd:ee:01";

    @Test
    public void job20_networkBackPostsPendingMeasurement() throws Exception {
        String token = registerSensor();
        DeviceListActivity.databaseSensors = new ArrayList<>();
        storePending(MAC, "pump 1", 1000, 1); // measured while logged out: the login's sensor reload sends it
        logIn("demo", "demo123");
        waitUntil("login's upload", () -> "1/1 of pending requests sent.".equals(ShadowToast.getTextOfLatestToast())
                && unsent().isEmpty());
        Robolectric.buildService(NetworkService.class).create().startCommand(0, 1);
        setNetwork(false);
        storePending(MAC, "pump 1", 1000, 1); // measured offline

        int shown = ShadowToast.shownToastCount();
        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("summary toast", () -> ShadowToast.shownToastCount() > shown
                && "1/1 of pending requests sent.".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("row marked sent, older sent row dropped", () -> unsent().isEmpty()
                && offMain(() -> db().timeSignalDao().selectAll(1)).size() == 1);
        assertEquals(2, trendPoints(token, "pump 1"));
    }

    /** A 500 deletes the row at once; the toast counts successes over the whole batch. */
    @Test
    public void serverErrorDeletesRowAndToastCountsBatch() throws Exception {
        signedInWithSensor();
        storePending(MAC, "good", 1000, 1);
        storePending(MAC, "bad rate", 0, 2); // the API refuses a rate of 0 with 500
        flush("1/2 of pending requests sent.");
        waitUntil("bad row deleted, good row sent",
                () -> offMain(() -> db().timeSignalDao().selectAll(2)).isEmpty() && unsent().isEmpty());
        assertEquals(1, offMain(() -> db().timeSignalDao().selectAll(1)).size());
    }

    /** Any other failure (here no connection) counts an attempt; the third one deletes the row. */
    @Test
    public void otherFailuresAreCountedAndThirdDeletes() throws Exception {
        DeviceListActivity.databaseSensors = new ArrayList<>(List.of(MAC));
        try (ServerSocket closed = new ServerSocket(0)) {
            RestRequests.url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        storePending(MAC, "pump", 1000, 1);
        for (int attempts = 1; attempts <= 2; attempts++) {
            flush("0/1 of pending requests sent.");
            final int expected = attempts;
            waitUntil("attempt " + attempts + " counted", () -> Integer.valueOf(expected)
                    .equals(offMain(() -> db().timeSignalDao().getSendAttempts(rowId()))));
            assertEquals(1, unsent().size());
        }
        flush("0/1 of pending requests sent.");
        waitUntil("row deleted on third failure", () -> unsent().isEmpty());
        assertEquals(0, offMain(() -> db().timeSignalDao().count(1)).intValue());
    }

    /** A row of a sensor the user doesn't own is warned about and still posted; the API keeps nothing. */
    @Test
    public void foreignSensorRowIsWarnedAndStillSent() throws Exception {
        String token = signedInWithSensor();
        String foreign = "aa:bb:cc:dd:ee:99";
        storePending(foreign, "other pump", 1000, 1);
        flush("1/1 of pending requests sent.");
        assertTrue(ShadowToast.showedToast("Sensor with MAC-address " + foreign
                + " does not belong to this user. Data was not sent."));
        waitUntil("row marked sent", () -> unsent().isEmpty());
        assertEquals(0, trendPoints(token, "other pump"));
    }

    /** A refused token (e.g. expired) counts one failed attempt, like any other failure; it is not retried. */
    @Test
    public void refusedTokenCountsAnAttempt() throws Exception {
        signedInWithSensor();
        LoginActivity.accessKey = "expired";
        storePending(MAC, "pump 1", 1000, 1);
        flush("0/1 of pending requests sent.");
        waitUntil("attempt counted", () -> Integer.valueOf(1).equals(offMain(() -> db().timeSignalDao().getSendAttempts(rowId()))));
    }

    /** Dropping a location's oldest row leaves another location's row with the same timestamp. */
    @Test
    public void deleteOldestKeepsOtherLocationsRowAtSameTime() {
        offMain(() -> {
            db().timeSignalDao().insertTimeSignalData(1, 1000L, 1000, null, "{}", true, 0, MAC, 0f);
            db().timeSignalDao().insertTimeSignalData(2, 1000L, 1000, null, "{}", true, 0, MAC, 0f);
            db().timeSignalDao().deleteOldest(1);
            return null;
        });
        assertEquals(0, offMain(() -> db().timeSignalDao().count(1)).intValue());
        assertEquals(1, offMain(() -> db().timeSignalDao().count(2)).intValue());
    }

    @Test
    public void locationNamesAreUniquePerOwner() {
        offMain(() -> {
            db().locationDao().insertLocation(new LocationEntity("pump", 1));
            db().locationDao().insertLocation(new LocationEntity("pump", 2));
            return null;
        });
        assertThrows(SQLiteConstraintException.class, () -> {
            try {
                offMain(() -> {
                    db().locationDao().insertLocation(new LocationEntity("pump", 1));
                    return null;
                });
            } catch (RuntimeException e) { // offMain wraps the ExecutionException
                throw e.getCause().getCause();
            }
        });
        assertEquals(1, offMain(() -> db().locationDao().checkIfExists("pump", 1)).intValue());
        assertEquals(1, offMain(() -> db().locationDao().checkIfExists("pump", 2)).intValue());
    }

    // --- helpers ---

    /** Posts the unsent rows as the sensor-list reload does, and waits for the batch's summary toast. */
    private void flush(String summary) {
        int shown = ShadowToast.shownToastCount();
        List<TimeSignalEntity> rows = unsent();
        RequestStorage.fetchRequest(app, rows);
        waitUntil(summary, () -> ShadowToast.shownToastCount() > shown
                && summary.equals(ShadowToast.getTextOfLatestToast()));
    }

    private int rowId() {
        return unsent().get(0).getTimeSignalId();
    }

    /** Logged-in state of the app for the demo user, whose sensor MAC is registered on the API. */
    private String signedInWithSensor() throws Exception {
        String token = registerSensor();
        LoginActivity.accessKey = token;
        LoginActivity.keyOwner = "Demo";
        LoginActivity.loggedIn = true;
        DeviceListActivity.databaseSensors = new ArrayList<>(List.of(MAC));
        return token;
    }

    private String registerSensor() throws Exception {
        String token = token("demo", "demo123");
        http("POST", "sensor", token, "{\"mac\": \"" + MAC + "\"}");
        return token;
    }

    /** Points the API holds for a location today (its VRMS series). */
    private int trendPoints(String token, String location) throws Exception {
        JSONArray trend = new JSONArray(http("GET", "locations/custom?name="
                + location.replace(" ", "%20") + "&num=10&days=1", token, null));
        return trend.getJSONObject(0).getJSONArray("_magnitudes").length();
    }
}
