package nmas.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nmas.route.db.MyDatabase;
import nmas.route.db.OwnerEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. Holds the login state the whole app reads: loggedIn, accessKey (the Bearer token
 * of every request) and keyOwner (the owner whose data the screens show).
 */
public class LoginActivity extends Activity {

    public static boolean loggedIn = false;
    public static String accessKey = null;
    public static String keyOwner = null;
    /** Lifetime of accessKey in seconds, as the API gave it. */
    public static int expiresIn = 0;
    /** SystemClock.elapsedRealtime() when accessKey was received. */
    public static long tokenReceivedAt = 0;

    Toolbar toolBar;
    private EditText usernameText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolBar = findViewById(R.id.toolbar);
        toolBar.setLogo(R.drawable.nmasroutetransparent);
        toolBar.setTitle("");
        setActionBar(toolBar);

        usernameText = findViewById(R.id.login_username);
        passwordText = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameText.getText().toString();
                String password = passwordText.getText().toString();
                if (username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.login_empty_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                logIn(username, password);
            }
        });
    }

    /**
     * Posts the credentials. On success the login state is set, the owner recorded locally, the
     * user's sensors loaded (which also sends pending uploads), the token refresh started and the
     * screen closed. Otherwise a message is shown and the state is left as it was.
     */
    private void logIn(String username, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Context appContext = getApplicationContext();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, RestRequests.url + "login", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final String owner;
                        String token;
                        int lifetime;
                        try {
                            token = response.getString("access_token");
                            owner = response.getString("owner");
                            lifetime = response.getInt("expires_in");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(appContext, R.string.login_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        accessKey = token;
                        expiresIn = lifetime;
                        tokenReceivedAt = SystemClock.elapsedRealtime();
                        keyOwner = owner;
                        loggedIn = true;

                        final MyDatabase db = ((DatabaseApplication) appContext).getMyDatabase();
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (db.ownerDao().getOwnerIDByName(owner) == 0) {
                                    db.ownerDao().insertOwner(new OwnerEntity(owner));
                                }
                            }
                        });
                        executor.shutdown();

                        getRequestQueue(appContext).add(RestRequests.getSensors(appContext));
                        appContext.startService(new Intent(appContext, RefreshTokenService.class));
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No network response means no answer at all (no connection, timeout).
                        if (error.networkResponse == null) {
                            Toast.makeText(appContext, R.string.login_no_answer, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(appContext, R.string.login_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        getRequestQueue(appContext).add(request);
    }

    static RequestQueue getRequestQueue(Context context) {
        return DeviceListActivity.requestQueue != null
                ? DeviceListActivity.requestQueue : Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Back to the logged-out state: no token, no owner, and no token refresh.
     */
    public static void logOut(Context context) {
        loggedIn = false;
        accessKey = null;
        keyOwner = null;
        expiresIn = 0;
        tokenReceivedAt = 0;
        // No user's sensors are held once logged out; the next login loads its own.
        DeviceListActivity.databaseSensors = new ArrayList<String>();
        context.stopService(new Intent(context, RefreshTokenService.class));
    }
}
