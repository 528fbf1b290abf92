/*
 * Keeps the access token in LoginActivity's static fields current with a timer on the main looper
 * that schedules itself again. onStartCommand cancels any pending run and calls scheduleRefresh,
 * which posts refreshRunnable with a delay taken from the stored receipt time and lifetime. The
 * runnable sends the refresh request, and a valid answer stores the new key, lifetime and receipt
 * time and schedules the next run.
 */
package nmas.route;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While it runs and the user is logged in, renews LoginActivity.accessKey through POST refresh
 * 60 s before the token expires (at least MIN_DELAY_MS from now), and again after each renewal.
 * A failed renewal is not retried until the service is started again.
 */
public class RefreshTokenService extends Service {

    private static final long MARGIN_MS = 60 * 1000L;
    /**
     * Floor on the delay, so a token already inside the margin or past expiry is renewed 5 s from
     * now rather than with a zero or negative delay.
     */
    private static final long MIN_DELAY_MS = 5 * 1000L;

    private Handler handler;
    /**
     * Volley's listener can still run after onDestroy, and scheduleRefresh checks this flag so it
     * posts nothing then.
     */
    private boolean running;

    /**
     * A single instance, so removeCallbacks in onStartCommand and onDestroy cancels exactly the
     * pending post.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshToken();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the pending renewal, so starting twice schedules it once.
        handler.removeCallbacks(refreshRunnable);
        if (LoginActivity.loggedIn) {
            scheduleRefresh();
        }
        return START_NOT_STICKY;
    }

    private void scheduleRefresh() {
        if (!running) {
            return;
        }
        // tokenReceivedAt and elapsedRealtime are milliseconds since boot and expiresIn is
        // seconds. Example: received at 100000 with expiresIn 3600 gives expiresAt 3700000; at now
        // 100000 the delay is 3700000 - 60000 - 100000 = 3540000 ms, while at now 3690000 it would
        // be -50000 and becomes 5000.
        long expiresAt = LoginActivity.tokenReceivedAt + LoginActivity.expiresIn * 1000L;
        long delay = Math.max(expiresAt - MARGIN_MS - SystemClock.elapsedRealtime(), MIN_DELAY_MS);
        handler.postDelayed(refreshRunnable, delay);
    }

    private void refreshToken() {
        if (!LoginActivity.loggedIn) {
            return;
        }
        // Captured once so the Authorization header and the staleness check both use the key in
        // force when this request was built.
        final String sentKey = LoginActivity.accessKey;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, RestRequests.url + "refresh", new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dropped if the user logged out or logged in again meanwhile.
                        if (!LoginActivity.loggedIn || sentKey == null || !sentKey.equals(LoginActivity.accessKey)) {
                            return;
                        }
                        try {
                            // Both values are read before any field is written, so a response
                            // lacking either leaves the old key, lifetime and time untouched.
                            String newKey = response.getString("access_token");
                            int newExpiresIn = response.getInt("expires_in");
                            LoginActivity.accessKey = newKey;
                            LoginActivity.expiresIn = newExpiresIn;
                            LoginActivity.tokenReceivedAt = SystemClock.elapsedRealtime();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // No reschedule here, so renewal stops just as on a network error.
                            return;
                        }
                        scheduleRefresh();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("TOKEN REFRESH FAILED " + error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sentKey);
                return headers;
            }
        };
        LoginActivity.getRequestQueue(getApplicationContext()).add(request);
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
