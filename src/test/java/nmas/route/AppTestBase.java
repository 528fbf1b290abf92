/*
 * Base class for the app's Robolectric tests. Before each test it starts the API server from
 * stubs/users.txt, points RestRequests.url at it, resets LoginActivity and DeviceListActivity
 * static fields, runs the androidx startup initializers and fakes the phone's hardware state.
 * After each test it stops the server. Its helpers let tests wait for background work by idling
 * the main looper, and run Room calls on pool threads. They also log in through LoginActivity,
 * call the server over plain HttpURLConnection, bind BluetoothLeService and store unsent captures.
 * Subclass @Before methods run after startHost, so they can override its resets.
 */
package nmas.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.startup.InitializationProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import nmas.route.db.MyDatabase;
import nmas.route.db.TimeSignalEntity;
import stubs.ApiServer;

/**
 * Shared set-up: the API stand-in on loopback with RestRequests.url pointed at it, the host's part
 * that a phone does (Bluetooth LE present and on, location on, permissions granted, Wi-Fi), and the
 * app's static state back to a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new server is started for every test.
     */
    protected ApiServer api;
    protected Application app;
    /**
     * This counter makes each storePending timestamp distinct within a test.
     */
    private int stored;

    @Before
    public void startHost() throws Exception {
        api = ApiServer.start(new File("stubs/users.txt"));
        // This is set before any screen is built, so the app's requests reach this server.
        RestRequests.url = api.baseUrl();
        LoginActivity.loggedIn = false;
        LoginActivity.accessKey = null;
        LoginActivity.keyOwner = null;
        // Left null here; tests that need a list set it themselves.
        DeviceListActivity.databaseSensors = null;
        // firstTime is a private static field, so it is reset through reflection.
        ReflectionHelpers.setStaticField(DeviceListActivity.class, "firstTime", true);
        app = RuntimeEnvironment.getApplication();
        // Runs the androidx.startup initializers as app launch would. The authority is the
        // application id followed by ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider.class, "nmas.route.androidx-startup");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Turns the default adapter on, as an enabled phone would have it.
        BluetoothAdapter.getDefaultAdapter().enable();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        setNetwork(true);
    }

    @After
    public void stopHost() {
        api.stop();
    }

    /** Wi-Fi on or no transport at all, as ServiceManager.isNetworkAvailable() sees it. */
    protected void setNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A capabilities object with no transport stands for offline.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        // The capabilities are attached to the active network, which is what the app queries.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper (and lets HTTP and executor threads work) until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The limit is 20 s. On timeout, assertTrue fails with "timed out waiting for" plus the
        // description.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs tasks that HTTP and executor threads posted to the main looper, so their
            // callbacks run on the test thread before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                // The 10 ms sleep leaves time for background threads between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the main looper's clock run on, e.g. for postDelayed work. */
    protected static void idleFor(long millis) {
        // The clock advances in 100 ms steps, rounding up. 1500 gives 15 steps; 150 gives 2 steps,
        // which is 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    protected MyDatabase db() {
        // The application object must be a DatabaseApplication for this cast to work.
        return ((DatabaseApplication) app).getMyDatabase();
    }

    /**
     * Daemon threads keep the pool from holding the JVM open after the tests finish.
     */
    private static final ExecutorService DB_THREADS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    /** Room refuses the main thread, which is the test's thread here; pooled threads serve the polls. */
    protected static <T> T offMain(Callable<T> work) {
        try {
            // get blocks until the work finishes. An ExecutionException from the work, or an
            // interruption, is rethrown as a RuntimeException.
            return DB_THREADS.submit(work).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in through LoginActivity's screen as a user would. */
    protected void logIn(String user, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.login_username)).setText(user);
        ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // This waits only for loggedIn, not for the owner row or sensors; logInAs adds the owner
        // wait.
        waitUntil("login", () -> LoginActivity.loggedIn);
    }

    /** Logs in, then waits until the owner is stored locally. */
    protected void logInAs(String user, String password, String owner) {
        logIn(user, password);
        // The lookup returns 0 until the row exists.
        waitUntil("owner stored", () -> offMain(() -> db().ownerDao().getOwnerIDByName(owner)) != 0);
    }

    /** The body of one request to the API stand-in, which must answer 200. */
    protected String http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            // The Bearer header is sent only when a token is given, as for the login call itself.
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // For codes of 400 and up, the error stream is read so the failed assertion shows the
        // server's body next to the method and path.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(method + " " + path + ": " + text, 200, code);
            return text;
        }
    }

    /** A token for the user, taken from the API over HTTP. */
    protected String token(String user, String password) throws Exception {
        String body = new JSONObject().put("username", user).put("password", password).toString();
        // The token is taken from the access_token field of the login reply.
        return new JSONObject(http("POST", "login", null, body)).getString("access_token");
    }

    /** Robolectric hands bindService no binder of its own; this is what the phone binds for the sensor screen. */
    protected void bindSensorService() {
        Intent bind = new Intent(app, BluetoothLeService.class);
        // create() runs onCreate. Its onBind binder is then registered for this intent, so the
        // app's bindService receives it.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
    }

    /** Stores a capture the way DeviceDatabaseActivity.postTimeSignal does when it can't post. */
    protected void storePending(String mac, String location, int rate, int locationId) throws Exception {
        // The same rpm value goes into the JSON and into the stored row.
        JSONObject vrms = new JSONObject().put("_name", "vrms").put("_seqName", "defaultVrms")
                .put("_quantity", "mm/s").put("_type", "RMS");
        JSONObject envelope = new JSONObject().put("_name", "envelope").put("_seqName", "defaultEnvelope")
                .put("_quantity", "grav").put("_type", "maxabs");
        float rpm = 1500f;
        JSONObject json = new JSONObject().put("_locationName", location).put("_gpeak", 0.5f).put("_rpm", rpm)
                .put("_envelope", envelope).put("_vrms", vrms);
        float[] samples = {0.1f, -0.3f, 0.5f, -0.2f, 0.05f, 0.4f};
        // Each stamp is a minute in the past plus the counter, so successive calls differ by at
        // least 1 ms.
        long stamp = System.currentTimeMillis() - 60000 + (++stored);
        offMain(() -> {
            // Samples are packed to bytes with Utilities.floatToByte before storing.
            db().timeSignalDao().insertTimeSignalData(locationId, stamp, rate, Utilities.floatToByte(samples),
                    json.toString(), false, 0, mac, rpm);
            return null;
        });
    }

    /**
     * Captures the database still lists as not sent.
     */
    protected List<TimeSignalEntity> unsent() {
        return offMain(() -> db().timeSignalDao().selectAllNotSent());
    }

    protected static Intent nextStarted(Activity activity) {
        // Pops the next activity the given one started, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Collects views depth-first, with each parent before its children.
     */
    protected static List<View> allViews(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(allViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
