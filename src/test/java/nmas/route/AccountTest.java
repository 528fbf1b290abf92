/*
 * Robolectric tests of logging in and out through the app's screens against the API server that
 * AppTestBase starts. They check LoginActivity's static login fields, the owner row in the local
 * database, the sensors in DeviceListActivity.databaseSensors, token renewal by
 * RefreshTokenService and which services start. Sensors are registered directly over HTTP with a
 * fresh token before the app logs in, so each user has something to load. Background work is
 * awaited with waitUntil, and timers are driven with idleFor.
 */
package nmas.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

public class AccountTest extends AppTestBase {

    @Test
    public void job06_logInSetsTokenOwnerAndLoadsUsersSensors() throws Exception {
        // This registers demo's sensor on the server before the app logs in.
        http("POST", "sensor", token("demo", "demo123"), "{\"mac\":\"aa:bb:cc:dd:ee:07\",\"name\":\"Pump 7\",\"details\":\"\"}");
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        logIn("demo", "demo123");
        // keyOwner holds "Demo", not the typed "demo".
        assertEquals("Demo", LoginActivity.keyOwner);
        // http asserts a 200, so this passes only if the server accepts the token the app stored.
        http("GET", "sensor", LoginActivity.accessKey, null); // answers 200 to the token
        // getOwnerIDByName stays 0 until the owner row is written. It runs off the main thread
        // because Room refuses that thread.
        waitUntil("owner stored", () -> offMain(() -> db().ownerDao().getOwnerIDByName("Demo")) != 0);
        waitUntil("sensors loaded", () -> DeviceListActivity.databaseSensors.contains("aa:bb:cc:dd:ee:07"));
    }

    @Test
    public void emptyFieldRefusedOrUnansweredLoginShowsMessageAndStaysLoggedOut() {
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // An empty password is refused at once with a toast, and the login screen stays open.
        Activity login = attempt("demo", "");
        assertEquals("Enter user name and password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        attempt("", "demo123");
        // A count of 2 shows that both empty-field attempts toasted.
        assertEquals(2, ShadowToast.shownToastCount());
        attempt("demo", "wrong");
        waitUntil("refusal", () -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing listens on loopback port 1, so this attempt gets no answer at all rather than a
        // refusal.
        RestRequests.url = "http://127.0.0.1:1/";
        attempt("demo", "demo123");
        waitUntil("no answer", () -> "Login failed: no answer from the server".equals(ShadowToast.getTextOfLatestToast()));
        // None of the four attempts left any login state behind.
        assertFalse(LoginActivity.loggedIn);
        assertNull(LoginActivity.accessKey);
        assertNull(LoginActivity.keyOwner);
    }

    @Test
    public void job07_logoutMenuReturnsToLoggedOutState() throws Exception {
        http("POST", "sensor", token("demo", "demo123"), "{\"mac\":\"aa:bb:cc:dd:ee:07\",\"name\":\"Pump 7\",\"details\":\"\"}");
        http("POST", "sensor", token("other", "other123"), "{\"mac\":\"aa:bb:cc:dd:ee:08\",\"name\":\"Fan 8\",\"details\":\"\"}");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        logIn("demo", "demo123");
        waitUntil("demo's sensors", () -> DeviceListActivity.databaseSensors.contains("aa:bb:cc:dd:ee:07"));
        // The logout item is selected directly, without inflating a menu first.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        assertFalse(LoginActivity.loggedIn);
        assertNull(LoginActivity.accessKey);
        assertNull(LoginActivity.keyOwner);
        // Logging out also empties the loaded sensor list.
        assertTrue(DeviceListActivity.databaseSensors.isEmpty());
        // A menu built after logout must show login and hide logout.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_login).isVisible());
        assertFalse(menu.findItem(R.id.menu_logout).isVisible());
        logIn("other", "other123");
        // equals rather than contains: after the switch, only other's sensor may be listed, so
        // demo's must be gone.
        waitUntil("other's sensors", () -> DeviceListActivity.databaseSensors.equals(java.util.List.of("aa:bb:cc:dd:ee:08")));
    }

    @Test
    public void job08_tokenRenewedBeforeItExpires() throws Exception {
        // With a 70 s lifetime and renewal 60 s before expiry, the new token is due about 10 s
        // after login. After 9 s it must be unchanged; after 10.5 s it must have changed.
        api.setTokenLifetimeSeconds(70);
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        logIn("demo", "demo123");
        String first = LoginActivity.accessKey;
        // startCommand(0, 1) passes flags 0 and startId 1.
        Robolectric.buildService(RefreshTokenService.class).create().startCommand(0, 1);
        idleFor(9000);
        assertEquals("not before 60 s ahead of expiry", first, LoginActivity.accessKey);
        idleFor(1500);
        waitUntil("token renewed", () -> !first.equals(LoginActivity.accessKey));
        http("GET", "sensor", LoginActivity.accessKey, null); // answers 200 to the token
    }

    @Test
    public void appInForegroundWhileLoggedInStartsTokenRefresh() {
        DeviceListActivity.databaseSensors = new java.util.ArrayList<>();
        logIn("demo", "demo123");
        // This drains the services started by logging in, so only those started by the device list
        // are counted below.
        while (shadowOf(app).getNextStartedService() != null) { }
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Exactly these two services must start, no more and no fewer.
        assertEquals(Set.of(NetworkService.class.getName(), RefreshTokenService.class.getName()), startedServices());
    }

    /**
     * Pops every queued started-service intent. The set collapses repeated starts of the same
     * class.
     */
    private Set<String> startedServices() {
        Set<String> names = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Unlike logIn, this does not wait for loggedIn, and it returns the screen so a refused
     * attempt can be inspected.
     */
    private static Activity attempt(String user, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }
}
