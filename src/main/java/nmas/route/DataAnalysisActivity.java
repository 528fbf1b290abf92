/*
 * Shows measurement data for one monitored location at a time: a searchable list of location
 * names, a trend chart with three switchable series, the newest time signal and its frequency
 * spectrum. onCreate settles which owner applies and calls getData, which fills the list from the
 * server or, on failure, from the local database. A list click resets and fetches the alarm limits
 * through getLimits; the envelope limit answer starts getTrendData, and a trend answer with stamps
 * starts getTimeSignalData for the newest one. Each server answer is also written to the database
 * so a later failure can fall back to it. Database work is queued on serialExecutor while Volley
 * callbacks and chart changes run on the UI thread, so fields such as ownerID, locationId,
 * locationName and the six limit values are shared between the two threads.
 */
package nmas.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nmas.route.db.LocationDao;
import nmas.route.db.LocationEntity;
import nmas.route.db.MyDatabase;
import nmas.route.db.TimeSignalEntity;
import nmas.route.db.TrendDataEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every piece of screen state lives in instance fields rather than being passed along, and each
 * handler reads whatever the latest answer or click left there. A second location click while a
 * first load is still running therefore overwrites locationName, locationId and the limits in
 * place.
 */
public class DataAnalysisActivity extends Activity{

    ProgressBar progressBar2;
    SearchView locationSearchView;
    Button gpeakChartButton;
    Button envelopeChartButton;
    Button vrmsChartButton;
    Button fftGButton;
    Button fftMmsButton;
    Toolbar toolBar;
    /**
     * Created anew on every list click and dismissed by whichever trend or time-signal path
     * finishes. Its only button closes the activity, so each normal end of a load has to dismiss
     * it.
     */
    AlertDialog loadDataDialog;
    ExpandableListView expandableListView;
    List<String> expandableListTitle;
    /**
     * Null until displayListData first runs, which is why the search listener checks it before
     * filtering.
     */
    CustomExpandableListAdapter expandableListAdapter;
    /**
     * Trend x values are millisecond stamps, time-signal x values are seconds from the first
     * sample, and spectrum x values are hertz. Each chart's formatter and marker are chosen to
     * match.
     */
    LineChart trendGraph;
    LineChart timeSignalGraph;
    LineChart fftGraph;
    /**
     * Carries the location list, trend and time-signal requests. Limit reads and writes go through
     * mRequestQueue, which onCreate creates separately.
     */
    private RequestQueue requestQueue;
    private RequestQueue mRequestQueue;
    CustomScrollView scrollView;
    static ArrayList<String> names = new ArrayList<>();
    private ImageButton limitSettingsButton;
    /**
     * Warning and alarm thresholds per measurement kind for the selected location. A value is
     * drawn as a limit line only when it is above 0 and finite, so 0.0 also means no line, and
     * getLimits resets all six to 0.0 before asking the server.
     */
    private Float gpeakWarningLimit = 0.0f, gpeakAlarmLimit = 0.0f, vrmsWarningLimit = 0.0f, vrmsAlarmLimit = 0.0f,
    envelopeWarningLimit = 0.0f, envelopeAlarmLimit = 0.0f;
    /**
     * Every DAO call on this database is made from a task on serialExecutor, never directly in a
     * UI callback.
     */
    MyDatabase db;
    private ByteArrayOutputStream bigData = new ByteArrayOutputStream();
    private boolean firstTrendGraphDraw = true;
    private LineGraphSeries<DataPoint> warningSeries;
    private LineGraphSeries<DataPoint> alarmSeries;
    private LineGraphSeries<DataPoint> gpeakSeries;
    /**
     * Name of the clicked list entry in the list's own case. Requests lowercase it, while
     * findIdByName is given it unchanged.
     */
    private String locationName;
    /**
     * Set by a background lookup queued on the list click, so it keeps the previous location's id
     * until that task runs. The database tasks queued by later answers for the same click are
     * submitted after that lookup.
     */
    private int locationId;
    /**
     * Chosen before getData runs, in onCreate or chooseOwner. It scopes every location row read or
     * written here.
     */
    private int ownerID;
    private String ownerName;
    LocationDao locationDao;
    private Executor executor;
    /**
     * Base of every request in this activity: the location list is fetched from it directly, and
     * trend, signal and limit calls append their own path and query to it.
     */
    private String restURL = RestRequests.url + "locations";
    private String restURL2 = RestRequests.url + "sensorData";
    boolean isBigDataScanning = false;
    /**
     * Names shown in the list. getData replaces it with a new list on each call, and
     * displayListData sorts it in place.
     */
    private List<String> list;
    private boolean isTimerOn = false;
    private int bigDataCounter = 0;
    double maxY = 0;
    double minY = 0;
    double maxX = 0;
    double minX = 0;
    /**
     * Wraps the single-thread executor created in onCreate. All database tasks are handed to it,
     * and any UI follow-up is posted back with runOnUiThread.
     */
    private SerialExecutor serialExecutor;
    private boolean mReturn = false;
    /**
     * Owner names offered by chooseOwner. They are filled in the background only when not logged
     * in with more than one stored owner, before the dialog is posted.
     */
    private List<String> ownerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_analysis);

        toolBar = findViewById(R.id.toolbar);
        toolBar.setLogo(R.drawable.nmasroutetransparent);
        toolBar.setTitle("");
        setActionBar(toolBar);

        // Hook list and searchview
        expandableListView = findViewById(R.id.device_list);
        locationSearchView = findViewById(R.id.location_search);
        scrollView = findViewById(R.id.database_scrollview);

        // Hook graphs
        trendGraph = findViewById(R.id.trend_graph);
        timeSignalGraph = findViewById(R.id.timesignal_graph);
        fftGraph = findViewById(R.id.fft_graph);
        // Charts stay disabled until fillTrendGraph or fillTimeSignalGraph has given them data and
        // enabled them again.
        trendGraph.setEnabled(false);
        timeSignalGraph.setEnabled(false);
        fftGraph.setEnabled(false);

        fftGButton = findViewById(R.id.fft_g_button);
        fftMmsButton = findViewById(R.id.fft_mms_button);

        gpeakChartButton = findViewById(R.id.gpeak_chart_button);
        envelopeChartButton = findViewById(R.id.envelope_chart_button);
        vrmsChartButton = findViewById(R.id.vrms_chart_button);

        // Hook limit button
        limitSettingsButton = findViewById(R.id.limit_settings_button);
        // Enabled only by fillTrendGraph and only for a logged-in user, so limits can be edited
        // only once a trend is shown.
        limitSettingsButton.setEnabled(false);

        // The database instance comes from the application object, so this screen shares it with
        // the rest of the app instead of opening its own.
        db = ((DatabaseApplication) getApplicationContext()).getMyDatabase();

        // create executor service
        executor = Executors.newSingleThreadExecutor();
        // All database tasks in this activity pass through serialExecutor, which is built on this
        // one background thread.
        serialExecutor = new SerialExecutor(executor);

        // Queue for the location list, trend and time-signal requests.
        requestQueue = Volley.newRequestQueue(this);

        // Hook x-axis values and markers
        trendGraph.getXAxis().setValueFormatter(new LineChartXAxisValueFormatter());
        // Trend points use a date marker and a date axis formatter because their x values are
        // millisecond stamps. The time-signal and spectrum charts share one plain marker instance.
        final CustomMarkerView mv = new CustomMarkerView(this, R.layout.custom_marker);
        final CustomDateMarkerView dmv = new CustomDateMarkerView(this, R.layout.custom_marker);
        trendGraph.setMarker(dmv);
        timeSignalGraph.setMarker(mv);
        fftGraph.setMarker(mv);

        ownerList = new ArrayList<String>();

        // Captured as a final local so the background runnable can hand this activity to
        // chooseOwner, which needs a context for its dialog builder.
        final Context context = this;

        // There are three cases. Not logged in with more than one stored owner asks the user; not
        // logged in with exactly one uses that owner; otherwise the logged-in owner from
        // LoginActivity.keyOwner is used. Not logged in with zero stored owners also lands in the
        // last branch. Counting and lookups run here because they are database calls.
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(!LoginActivity.loggedIn && db.ownerDao().count() > 1){
                    ownerList.addAll(db.ownerDao().getAllOwners());
                    // chooseOwner builds and shows a dialog, so it is posted to the UI thread.
                    // After a choice it calls getData itself.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chooseOwner(context);
                        }
                    });
                } else if(!LoginActivity.loggedIn && db.ownerDao().count() == 1){
                    // With a single stored owner, its name and id are read here and the list is
                    // loaded without asking.
                    ownerName = db.ownerDao().getOwner();
                    ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getData();
                        }
                    });
                } else {
                    // Reached when logged in, and also when not logged in with no stored owner. In
                    // both cases the name comes from LoginActivity.keyOwner.
                    ownerName = LoginActivity.keyOwner;
                    ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getData();
                        }
                    });
                }
            }
        });
        // Separate queue for the limit requests made by setLimits and getLimits.
        mRequestQueue = Volley.newRequestQueue(this);

        // A fresh dialog is built on each click and pre-filled from the current limit fields, so
        // it shows what was last read or saved for the selected location.
        limitSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                final Dialog settingsDialog = new Dialog(DataAnalysisActivity.this);
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.limit_settings);
                final EditText vrmsWarningEditText = settingsDialog.findViewById(R.id.vrms_warning);
                final EditText vrmsAlarmEditText = settingsDialog.findViewById(R.id.vrms_alarm);
                final EditText gpeakWarningEditText = settingsDialog.findViewById(R.id.gpeak_warning);
                final EditText gpeakAlarmEditText = settingsDialog.findViewById(R.id.gpeak_alarm);
                final EditText envelopeWarningEditText = settingsDialog.findViewById(R.id.envelope_warning);
                final EditText envelopeAlarmEditText = settingsDialog.findViewById(R.id.envelope_alarm);
                Button confirmButton = settingsDialog.findViewById(R.id.limit_confirm);
                Button cancelButton = settingsDialog.findViewById(R.id.limit_cancel);
                // String.valueOf on a Float prints 0.0 for an unset limit and Infinity for an
                // infinite one. Either text parses back with Float.parseFloat when confirmed
                // unchanged.
                vrmsWarningEditText.setText(String.valueOf(vrmsWarningLimit));
                vrmsAlarmEditText.setText(String.valueOf(vrmsAlarmLimit));
                gpeakWarningEditText.setText(String.valueOf(gpeakWarningLimit));
                gpeakAlarmEditText.setText(String.valueOf(gpeakAlarmLimit));
                envelopeWarningEditText.setText(String.valueOf(envelopeWarningLimit));
                envelopeAlarmEditText.setText(String.valueOf(envelopeAlarmLimit));

                confirmButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        // An empty or non-numeric field stops at that pair with a message and keeps
                        // the dialog open; pairs before it have been sent. Type codes: 1 vrms,
                        // 2 signal gpeak, 3 gpeak, 4 envelope. locationName is lowercased to match
                        // the names used on the server.
                        try {
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(vrmsAlarmEditText.getText().toString()),
                                    Float.parseFloat(vrmsWarningEditText.getText().toString()), 1);
                            // Type 2 sends the gpeak fields under the signal gpeak name, which is
                            // the name getLimits reads back into gpeakWarningLimit and
                            // gpeakAlarmLimit.
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(gpeakAlarmEditText.getText().toString()),
                                    Float.parseFloat(gpeakWarningEditText.getText().toString()), 2);
                            // Type 3 sends the same gpeak pair under the plain gpeak name.
                            // setLimits' success handler has no branch for type 3, so this request
                            // changes no field and no cached row here.
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(gpeakAlarmEditText.getText().toString()),
                                    Float.parseFloat(gpeakWarningEditText.getText().toString()), 3);
                            setLimits(restURL, locationName.toLowerCase(), Float.parseFloat(envelopeAlarmEditText.getText().toString()),
                                    Float.parseFloat(envelopeWarningEditText.getText().toString()), 4);
                            // The four requests are only queued at this point. They finish after
                            // the dialog has closed, and each failure shows its own toast.
                            settingsDialog.dismiss();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Invalid value!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        settingsDialog.dismiss();
                    }
                });

                // Not cancelable, so back or an outside tap cannot close it. Only Confirm with all
                // values parsed, or Cancel, closes it.
                settingsDialog.setCancelable(false);
                settingsDialog.show();
                // Stretches the dialog to the screen width while its height follows the content.
                settingsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // set searchview listener
        locationSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is passed to the adapter's filter on both submit and every keystroke.
                // Returning false leaves the SearchView's default handling in place. Before the
                // list has loaded there is no adapter yet, and the text is not applied.
                if (expandableListAdapter != null)
                    expandableListAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (expandableListAdapter != null)
                    expandableListAdapter.getFilter().filter(newText);
                return false;
            }
        });

    }

    /**
     * Rebuilds the list from the list field: one group, LOCATIONS, holding every name sorted
     * case-insensitively, with a new adapter and a new click listener each time. Both getData
     * paths call it on the UI thread, and list must be non-null by then.
     */
    private void displayListData() {
        HashMap<String, List<String>> expandableListDetail = new HashMap<String, List<String>>();
        // Sorts the field itself, so the stored order changes too: b, A, c becomes A, b, c.
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        expandableListDetail.put("LOCATIONS", list);

        // Titles come from the map's key set. With a single key the iteration order of a HashMap
        // does not matter.
        expandableListTitle = new ArrayList<String>(expandableListDetail.keySet());
        expandableListAdapter = new CustomExpandableListAdapter(getApplicationContext(), expandableListTitle, expandableListDetail);
        expandableListView.setAdapter(expandableListAdapter);
        // Each group is expanded so the names are visible without tapping the header.
        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }

        // set listview item click listener
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            locationName = expandableListAdapter.getChild(groupPosition, childPosition).toString();
            // The id lookup runs in the background, so locationId still holds the previous value
            // until this task runs. Database work triggered by the answers for this click is
            // queued after it.
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    locationId = db.locationDao().findIdByName(locationName, ownerID);
                }
            });
            toolBar.setTitle(locationName);
            // A new dialog is made per click. The trend and time-signal paths dismiss it, and its
            // Cancel button closes the whole activity.
            loadDataDialog = getDialogProgressBar("Fetching data..").create();
            loadDataDialog.show();
            getLimits(restURL, locationName);
            // Returning false reports the click as not consumed by this listener.
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                db.rawDao().vacuumDb(new SimpleSQLiteQuery("VACUUM"));
                System.out.println("ROBIN VACUUM");
            }
        });
    }

    /**
     * Reads consecutive 4-byte little-endian floats, the layout floatToByte writes, so cached time
     * signals round-trip bit for bit. The count is input.length / 4 rounded down, so 10 bytes give
     * 2 floats and the last 2 bytes are ignored.
     */
    public float[] byteToFloat(byte[] input)
    {
        float[] ret = new float[input.length/4];
        ByteBuffer buffer = ByteBuffer.wrap(input);
        // The order must be set before asFloatBuffer(), because the float view takes the buffer's
        // byte order when it is created; otherwise ByteBuffer's default big-endian order would
        // apply.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().get(ret);

        return ret;
    }

    /**
     * Writes each float as 4 little-endian bytes, so n floats become 4n bytes. For example, 1.0f
     * becomes 00 00 80 3F.
     */
    public byte[] floatToByte(float[] input)
    {
        byte[] ret = new byte[input.length*4];
        ByteBuffer buffer = ByteBuffer.wrap(ret);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(input);

        return ret;
    }

    /**
     * A linear scan seeded with the first element, so an empty array throws
     * ArrayIndexOutOfBoundsException. NaN never wins a comparison: {1, NaN, 3} gives 3, but a NaN
     * first element stays the result.
     */
    public static float getMaxValue(float[] numbers){
        float maxValue = numbers[0];
        for(int i=1;i < numbers.length;i++){
            if(numbers[i] > maxValue){
                maxValue = numbers[i];
            }
        }
        return maxValue;
    }

    /**
     * Mirrors getMaxValue with the same empty-array and NaN behaviour; for example, {2, -1, 5}
     * gives -1.
     */
    public static float getMinValue(float[] numbers){
        float minValue = numbers[0];
        for(int i=1;i<numbers.length;i++){
            if(numbers[i] < minValue){
                minValue = numbers[i];
            }
        }
        return minValue;
    }

    /**
     * Fetches the location names as a JSON array of strings. On success, each name goes into list
     * and is queued for insertion into the database if it is not yet stored for this owner. On any
     * Volley error, the names stored for ownerID are shown instead. Either way, displayListData
     * ends the path.
     */
    private void getData() {
        // A fresh list per call, so names from an earlier load or another owner are not kept.
        list = new ArrayList<>();
        String url = restURL;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        // Elements are read as strings, so a non-string element is converted to
                        // its text rather than skipped.
                        String name = response.getString(i);
                        System.out.println("ROBIN NAMES: " + name);
                        list.add(name);
                        // One background task per name. name is a new local in each iteration, so
                        // each task inserts its own value.
                        serialExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LocationEntity locationEntity = new LocationEntity(name, ownerID);
                                    // Existence is checked before inserting. A constraint failure
                                    // on insert is swallowed, so a name that is already stored
                                    // does not disturb the other tasks.
                                    if (db.locationDao().checkIfExists(name, ownerID) == 0) {
                                        db.locationDao().insertLocation(locationEntity);
                                    }
                                } catch (SQLiteConstraintException sqlex) {

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    }
                    // The list is shown straight from the server names, without waiting for the
                    // queued inserts.
                    displayListData();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Any network, HTTP or response-parsing error takes this path and falls back to the
            // cached names for this owner.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                System.out.println("ROBIN LOCATION FAIL" + error);
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            System.out.println("ROBIN DB " + db);
                            // The list is filled on the background thread and only then shown on
                            // the UI thread. The finally block shows it even when the query
                            // throws, in which case the list stays empty.
                            list.addAll(db.locationDao().getAllLocationsByID(ownerID));
                            System.out.println("ROBIN LISTA " + list);
                        } catch (SQLiteConstraintException sqlex) {

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayListData();
                                }
                            });
                        }
                    }
                });
            }
        }){
            // Each request here sends this header, built from LoginActivity.accessKey at send time
            // rather than when the request was created.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Requests the custom endpoint with num=300 and days=365 for one location and expects a JSON
     * array of objects, each with _type, _magnitudes and _stamps. Readings are sorted into three
     * point lists by type, cached in the database, and drawn by fillTrendGraph. On a Volley error,
     * the cached trend rows and the newest cached time signal are drawn instead.
     */
    private void getTrendData(final String name) {
        // Cleared first so the previous location's trend is not left on screen while this request
        // is pending.
        trendGraph.clear();
        List<Entry> signalGpeakDataPoints = new ArrayList<>();
        List<Entry> envelopeDataPoints = new ArrayList<>();
        List<Entry> vrmsDataPoints = new ArrayList<>();
        // Uri.Builder percent-encodes the query values, so a name with spaces stays one parameter.
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("custom")
                .appendQueryParameter("name", name.toLowerCase())
                .appendQueryParameter("num", "300")
                .appendQueryParameter("days", "365");
        String query = builder.build().toString();
        String url = restURL + query;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray data = new JSONArray(response);
                    double max = 0;
                    for(int i = 0; i < data.length(); i++) {
                        JSONObject arrayObject = data.getJSONObject(i);
                        String sensorType = arrayObject.getString("_type");

                        // Types are matched with contains(), so any type text that includes signal
                        // gpeak counts as the gpeak series.
                        if(sensorType.contains("signal gpeak")){
                            final JSONArray magnitudes = arrayObject.getJSONArray("_magnitudes");
                            final JSONArray dates = arrayObject.getJSONArray("_stamps");
                            // d only holds the newest stamp. Its initial current time is
                            // overwritten before use.
                            final Date d = Calendar.getInstance().getTime();
                            // The last element of "_stamps" is taken as the newest measurement,
                            // and its time signal is fetched; with no stamps there is none to
                            // fetch. _magnitudes and _stamps are read as parallel arrays indexed by j.
                            if (dates.length() > 0) {
                                d.setTime(Long.parseLong(dates.getString(dates.length()-1)));
                                // The time-signal request is started while this answer is still
                                // being read, so it runs alongside the rest of the trend
                                // processing.
                                getTimeSignalData(name, d);
                            }
                            for(int j = 0; j < magnitudes.length(); j++){
                                if(!Double.isNaN(magnitudes.getDouble(j))){
                                    final int index = j;
                                    // Each non-NaN sample is cached by its own background task,
                                    // which captures the JSON arrays and the index and reads them
                                    // again when it runs.
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int type = db.GPEAK;
                                                // A sample is stored only when its stamp is later
                                                // than what findNewest returns for this location and
                                                // kind, so fetching the same readings again adds
                                                // nothing. Samples are queued in array order, so
                                                // ascending stamps each pass the test in turn.
                                                if(db.trendDao().findNewest(locationId, type) < dates.getLong(index)){
                                                    db.trendDao().insertTrendData(locationId, type, (float)magnitudes.getDouble(index),
                                                            dates.getLong(index));
                                                }
                                                // When more than 30 rows are counted, deleteOldest
                                                // is called. The check runs after every sample, so a
                                                // kind reaching 31 rows triggers it once.
                                                if(db.trendDao().count(locationId, type) > 30){
                                                    db.trendDao().deleteOldest(locationId, type);
                                                }
                                            } catch (SQLiteConstraintException | JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    if (max < magnitudes.getDouble(j))
                                        max = magnitudes.getDouble(j);

                                    Date date = Calendar.getInstance().getTime();
                                    date.setTime(Long.parseLong(dates.getString(j)));

                                    // Entry stores x as a float, so a millisecond stamp between
                                    // 2^40 and 2^41 is rounded to a multiple of 131072 ms, about
                                    // 2.2 minutes. Nearby readings can therefore share an x
                                    // position.
                                    signalGpeakDataPoints.add(new Entry(Long.parseLong(dates.getString(j)), (float)magnitudes.getDouble(j)));
                                }
                            }
                        }else{
                            // For every object that is not the gpeak kind, including envelope and
                            // vrms objects, the dialog is dismissed and all three charts are
                            // cleared before the object is read below.
                            loadDataDialog.dismiss();
                            trendGraph.clear();
                            timeSignalGraph.clear();
                            fftGraph.clear();
                        }

                        // This is a separate if rather than else-if. A gpeak object was already
                        // handled above, and every other object is tested here for envelope and
                        // then vrms.
                        if(sensorType.contains("envelope")){
                            final JSONArray magnitudes = arrayObject.getJSONArray("_magnitudes");
                            final JSONArray dates = arrayObject.getJSONArray("_stamps");
                            for(int j = 0; j < magnitudes.length(); j++){
                                if(!Double.isNaN(magnitudes.getDouble(j))){
                                    final int index = j;
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int type = db.ENVELOPE;
                                                if(db.trendDao().findNewest(locationId, type) < dates.getLong(index)){
                                                    db.trendDao().insertTrendData(locationId, type, (float)magnitudes.getDouble(index),
                                                            dates.getLong(index));
                                                }
                                                if(db.trendDao().count(locationId, type) > 30){
                                                    db.trendDao().deleteOldest(locationId, type);
                                                }
                                            } catch (SQLiteConstraintException | JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    if (max < magnitudes.getDouble(j))
                                        max = magnitudes.getDouble(j);

                                    Date date = Calendar.getInstance().getTime();
                                    date.setTime(Long.parseLong(dates.getString(j)));

                                    envelopeDataPoints.add(new Entry(Long.parseLong(dates.getString(j)), (float)magnitudes.getDouble(j)));
                                }
                            }
                        }else if(sensorType.contains("vrms")){
                            final JSONArray magnitudes = arrayObject.getJSONArray("_magnitudes");
                            final JSONArray dates = arrayObject.getJSONArray("_stamps");
                            for(int j = 0; j < magnitudes.length(); j++){
                                if(!Double.isNaN(magnitudes.getDouble(j))){

                                    final int index = j;
                                    serialExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int type = db.VRMS;
                                                if(db.trendDao().findNewest(locationId, type) < dates.getLong(index)){
                                                    db.trendDao().insertTrendData(locationId, type, (float)magnitudes.getDouble(index),
                                                            dates.getLong(index));
                                                }
                                                if(db.trendDao().count(locationId, type) > 30){
                                                    db.trendDao().deleteOldest(locationId, type);
                                                }
                                            } catch (SQLiteConstraintException | JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    if (max < magnitudes.getDouble(j))
                                        max = magnitudes.getDouble(j);

                                    Date date = Calendar.getInstance().getTime();
                                    date.setTime(Long.parseLong(dates.getString(j)));

                                    vrmsDataPoints.add(new Entry(Long.parseLong(dates.getString(j)), (float)magnitudes.getDouble(j)));
                                    // The date built just above serves only this log line. The
                                    // chart uses the raw stamp.
                                    System.out.println("ROBIN DATE " + date + " VRMS " + magnitudes.getDouble(j));
                                }
                            }
                        }
                    }
                    // Drawn once after all objects are read. fillTrendGraph draws nothing unless
                    // all three lists have points.
                    fillTrendGraph(signalGpeakDataPoints, envelopeDataPoints, vrmsDataPoints);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // On any error, the trend falls back to cached rows and the time signal to the newest
            // cached one, in two tasks queued one after the other.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                System.out.println("ROBIN LOCATION FAIL" + error);
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            double max = 0;
                            // Rows are read per kind for locationId in the order selectAll returns
                            // them, and then mapped to entries of stamp and value.
                            List<TrendDataEntity> gpeakTrend = db.trendDao().selectAll(locationId, db.GPEAK);
                            List<TrendDataEntity> envelopeTrend = db.trendDao().selectAll(locationId, db.ENVELOPE);
                            List<TrendDataEntity> vrmsTrend = db.trendDao().selectAll(locationId, db.VRMS);
                            for(int i = 0; i < gpeakTrend.size(); i++){
                                signalGpeakDataPoints.add(new Entry(gpeakTrend.get(i).getTrendTimeStamp(), gpeakTrend.get(i).getTrendValue()));
                                if (max < gpeakTrend.get(i).getTrendValue())
                                    max = gpeakTrend.get(i).getTrendValue();
                            }
                            for(int i = 0; i < envelopeTrend.size(); i++){
                                envelopeDataPoints.add(new Entry(envelopeTrend.get(i).getTrendTimeStamp(), envelopeTrend.get(i).getTrendValue()));
                                if (max < envelopeTrend.get(i).getTrendValue())
                                    max = envelopeTrend.get(i).getTrendValue();
                            }
                            for(int i = 0; i < vrmsTrend.size(); i++){
                                vrmsDataPoints.add(new Entry(vrmsTrend.get(i).getTrendTimeStamp(), vrmsTrend.get(i).getTrendValue()));
                                if (max < vrmsTrend.get(i).getTrendValue())
                                    max = vrmsTrend.get(i).getTrendValue();
                            }
                        }
                        catch(Exception ex)
                        {

                        }
                        finally
                        {
                            // The finally block still draws and closes the loading dialog when
                            // reading the cache failed. In that case the lists are partly filled
                            // or empty, and fillTrendGraph then draws nothing.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fillTrendGraph(signalGpeakDataPoints, envelopeDataPoints, vrmsDataPoints);
                                    loadDataDialog.dismiss();
                                }
                            });
                        }
                    }
                });
                // Cleared here on the UI thread before the cached signal is read, so an older
                // signal does not stay visible when none is cached.
                timeSignalGraph.clear();
                fftGraph.clear();
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<Entry> timeSignalDataPoints = new ArrayList<>();
                        List<Float> values = new ArrayList<>();
                        long date = 0;
                        float rpm = 0;
                        int samplingRate = 0;
                        try
                        {
                            // Any failure reading or unpacking the newest cached signal lands in
                            // the catch below, leaving values and points empty.
                            TimeSignalEntity timeSignalEntity = db.timeSignalDao().selectNewest(locationId);
                            float[] samples = byteToFloat(timeSignalEntity.getTimeSignalValues());
                            samplingRate = timeSignalEntity.getTimeSignalSampleRate();
                            date = timeSignalEntity.getTimeSignalTimeStamp();
                            rpm = timeSignalEntity.getTimeSignalRpm();

                            double min = 0, max = 0;
                            float value = 0;
                            for (int i = 0; i < samples.length; i++) {
                                values.add(samples[i]);
                                if (min > samples[i])
                                    min = samples[i];
                                if (max < samples[i])
                                    max = samples[i];
                                // x is seconds from the first sample; at 1000 samples per second,
                                // sample 250 sits at 0.25 s.
                                value = (float)i/samplingRate;
                                timeSignalDataPoints.add(new Entry(value, samples[i]));
                            }
                        }
                        catch(Exception ex)
                        {
                            System.out.println("ROBIN LOCATION FAIL 2" + ex);
                        }
                        finally
                        {
                            // Copies the Float list into a double array for the FFT in
                            // fillTimeSignalGraph. The array is empty if the read failed.
                            double[] sigVals = new double[values.size()];
                            for(int i = 0; i < values.size(); i++){
                                sigVals[i] = values.get(i);
                            }
                            // Final copies let the UI runnable capture the values read in the
                            // background.
                            final long finalDate = date;
                            final int finalSamplingRate = samplingRate;
                            final float finalRpm = rpm;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // get(0) throws on an empty list, and the catch then skips
                                        // drawing, leaving both signal charts cleared.
                                        float minX = timeSignalDataPoints.get(0).getX();
                                        float maxX = timeSignalDataPoints.get(timeSignalDataPoints.size()-1).getX();
                                        fillTimeSignalGraph(timeSignalDataPoints, finalDate, sigVals, finalSamplingRate, finalRpm);
                                    }catch(Exception ex){

                                    }
                                }
                            });
                        }
                    }
                });
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Fetches the raw signal recorded at one stamp as a JSON object with _values, _rate and _rpm.
     * It is drawn with its spectrum through fillTimeSignalGraph and cached in the database, where
     * a newly stored stamp triggers cleanup of older signals.
     */
    private void getTimeSignalData(String name, final Date date) {
        System.out.println("ROBIN DATE = " + date);
        timeSignalGraph.clear();
        fftGraph.clear();
        List<Entry> timeSignalDataPoints = new ArrayList<>();
        // The stamp in milliseconds, kept for the chart description.
        final long finalDate = date.getTime();
        Uri.Builder builder = new Uri.Builder();
        // The signal endpoint is asked for the lowercased name and the stamp as a decimal
        // millisecond count.
        builder.appendPath("signal")
                .appendQueryParameter("name", name.toLowerCase())
                .appendQueryParameter("stamp", String.valueOf(date.getTime()));

        String query = builder.build().toString();
        String url = restURL + query;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // initialize json objects
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray values = jsonObject.getJSONArray("_values");
                    // A missing _rate or _rpm throws JSONException, which the catch below handles
                    // by logging.
                    final int samplingRate = jsonObject.getInt("_rate");
                    final float rpm = (float) jsonObject.getDouble("_rpm");

                    float value = 0;
                    // add data to datapoints
                    double min = 0, max = 0;
                    // Two copies of each value are kept: the floats are packed into bytes for the
                    // cache, and the doubles feed the FFT.
                    float[] signalValues = new float[values.length()];
                    double[] signalDoubles = new double[values.length()];
                    for(int i = 0; i < values.length(); i++){
                        if (min > values.getDouble(i))
                            min = values.getDouble(i);
                        if (max < values.getDouble(i))
                            max = values.getDouble(i);
                        // x is in seconds; at 2048 samples per second, index 1024 sits at 0.5 s.
                        value = i / (float) samplingRate;
                        timeSignalDataPoints.add(new Entry(value, (float) values.getDouble(i)));
                        signalValues[i] = (float)values.getDouble(i);
                        signalDoubles[i] = values.getDouble(i);
                    }
                    serialExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // A signal whose stamp is already cached is not stored again. The id
                            // for the insert is looked up afresh by name and owner, while the
                            // duplicate check and the cleanup use locationId.
                            if(!db.timeSignalDao().GetAllTimeStamps(locationId).contains(date.getTime())){
                                db.timeSignalDao().insertTimeSignalData(db.locationDao().findIdByName(locationName, ownerID),
                                        date.getTime(), samplingRate, floatToByte(signalValues), null,
                                        true, null, null, rpm);
                                // After an insert, deleteAllOldData runs when more than one signal
                                // is stored for this location. The offline path reads back only
                                // the newest through selectNewest.
                                if(db.timeSignalDao().count(locationId) > 1){
                                    db.timeSignalDao().deleteAllOldData(locationId);
                                }
                            }
                        }
                    });
                    // An empty "_values" leaves the graphs cleared.
                    if (timeSignalDataPoints.isEmpty()) {
                        loadDataDialog.dismiss();
                        return;
                    }
                    fillTimeSignalGraph(timeSignalDataPoints, finalDate, signalDoubles, samplingRate, rpm);
                    loadDataDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                System.out.println("ROBIN LOCATION FAIL" + error);
                // Errors only close the loading dialog, and both signal charts stay as they were
                // cleared at the start of this call.
                loadDataDialog.dismiss();

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };
        // Each attempt waits up to 10000 ms. retry() rethrows, so a timeout or auth failure is not
        // resent and goes to the error listener; the retry count always reads 1.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("ROBIN RETRY ERROR TEST");
                throw error;
            }
        });
        requestQueue.add(request);
    }

    /**
     * Sends one warning and one alarm threshold for one measurement kind as JSON. The _name field
     * is the name plus a kind suffix, and _limit holds level 1 with the warning and level 3 with
     * the alarm as _limit_high. Both levels carry _limit_low as the text -Infinity. On success,
     * kinds 1, 2 and 4 also update the matching fields and replace the cached limit rows; a
     * failure shows a toast.
     */
    private void setLimits(final String url, final String name, final float alarm, final float warning, final int type) {
        String limitName = name;
        // For a name such as line a, type 1 gives line a vrms and type 2 gives line a signal
        // gpeak. Any type outside 1 to 4 leaves the name without a suffix.
        if(type == 1)
            limitName = name + " vrms";
        else if(type == 2)
            limitName = name + " signal gpeak";
        else if(type == 3)
            limitName = name + " gpeak";
        else if(type == 4)
            limitName = name + " envelope";
        JSONObject warningObject = new JSONObject();
        try {
            warningObject.put("_level", 1);
            // _limit_low is put as a string, while _limit_high is a number.
            warningObject.put("_limit_low", "-Infinity");
            // The float is widened to double. JSONObject rejects NaN and infinities, which
            // Float.parseFloat accepts from input such as Infinity; the exception is then logged
            // and _limit_high is left out.
            warningObject.put("_limit_high", warning);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject alarmObject = new JSONObject();
        try {
            alarmObject.put("_level", 3);
            alarmObject.put("_limit_low", "-Infinity");
            alarmObject.put("_limit_high", alarm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray limitsArray = new JSONArray();
        limitsArray.put(warningObject);
        limitsArray.put(alarmObject);
        final JSONObject limitObject = new JSONObject();

        try {
            limitObject.put("_name", limitName);
            limitObject.put("_limit", limitsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("ROBIN LIMIT OBJECT = " + limitObject);
        // POSTs to url + /setlimits/, with the body, content type and headers coming from the
        // overrides below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/setlimits/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("ROBIN RESPONSE = " + response);
                        // Kinds map to fields as 1 vrms, 2 gpeak and 4 envelope. The fields change
                        // only after the server accepts, so a failed send keeps the old lines on
                        // the chart.
                        if(type == 1){
                            vrmsWarningLimit = warning;
                            vrmsAlarmLimit = alarm;
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Delete-then-insert keeps one cached row per limit kind,
                                    // stored as trend data with a null stamp. The task reads the
                                    // fields when it runs, not when it is queued.
                                    db.trendDao().deleteLimit(locationId, db.VRMS_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.VRMS_WARNING, vrmsWarningLimit, null);
                                    db.trendDao().deleteLimit(locationId, db.VRMS_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.VRMS_ALARM, vrmsAlarmLimit, null);
                                }
                            });
                        }else if(type == 2){
                            gpeakWarningLimit = warning;
                            gpeakAlarmLimit = alarm;
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.GPEAK_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.GPEAK_WARNING, gpeakWarningLimit, null);
                                    db.trendDao().deleteLimit(locationId, db.GPEAK_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.GPEAK_ALARM, gpeakAlarmLimit, null);
                                }
                            });
                        }else if(type == 4){
                            envelopeWarningLimit = warning;
                            envelopeAlarmLimit = alarm;
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.ENVELOPE_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.ENVELOPE_WARNING, envelopeWarningLimit, null);
                                    db.trendDao().deleteLimit(locationId, db.ENVELOPE_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.ENVELOPE_ALARM, envelopeAlarmLimit, null);
                                }
                            });
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("RESPONSE ERROR TESTI = " + error);
                        Toast toast = Toast.makeText(getApplicationContext(), "Limit update to database failed.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
        ) {
            // Logs the status code and defers to StringRequest's own parsing. Volley reports
            // non-2xx codes to the error listener instead of calling this.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                System.out.println("ROBIN LIMIT RESPONSE CODE = " + response.statusCode);
                return super.parseNetworkResponse(response);
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Encoded with the platform default charset, which is UTF-8 on Android.
                return limitObject.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };
        // Each send waits up to 30000 ms. retry() rethrows, so a timeout goes straight to the
        // error toast without a resend.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                System.out.println("ROBIN RETRY ERROR TEST");
                throw error;
            }
        });

        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }

    /**
     * Starts three GET requests to url + getlimits, one each for the location's vrms, signal gpeak
     * and envelope names. Each answer is a JSON array of levels: level 1 sets the warning field,
     * level 3 sets the alarm field, and each replaces its cached row. On error, both fields for
     * that kind are read back from the cache. Only the envelope request continues to getTrendData.
     */
    private void getLimits(String url, final String name) {
        // Each location starts with no limits: only its own answers, or its cache when offline, set them.
        vrmsWarningLimit = vrmsAlarmLimit = gpeakWarningLimit = gpeakAlarmLimit = envelopeWarningLimit = envelopeAlarmLimit = 0.0f;
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("getlimits")
                .appendQueryParameter("name", name.toLowerCase() + " vrms");

        String query = builder.build().toString();
        // For the vrms limits, an empty array keeps both vrms fields at 0.0.
        StringRequest request = new StringRequest(Request.Method.GET, url + query, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray data = new JSONArray(response);
                    for(int i = 0; i < data.length(); i++) {
                        JSONObject arrayObject = data.getJSONObject(i);
                        final int level = arrayObject.getInt("_level");
                        // Only levels 1 and 3 are used. Entries with any other level are ignored.
                        if(level == 1){
                            final String limit = arrayObject.getString("_limit_high");
                            // Float.valueOf accepts -Infinity and Infinity, and drawing skips
                            // infinite limits. Non-numeric text throws NumberFormatException,
                            // caught below, which stops reading the rest of this answer.
                            vrmsWarningLimit = Float.valueOf(limit);
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.VRMS_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.VRMS_WARNING, vrmsWarningLimit, null);
                                }
                            });

                        }else if(level == 3){
                            final String limit = arrayObject.getString("_limit_high");
                            vrmsAlarmLimit = Float.valueOf(limit);
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.VRMS_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.VRMS_ALARM, vrmsAlarmLimit, null);
                                }
                            });

                        }
                    }
                    System.out.println("ROBIN WARNING = " + String.valueOf(vrmsWarningLimit) + " ALARM = " + String.valueOf(vrmsAlarmLimit));

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // get limits from database
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Both fields are read and assigned on the background thread. The chart
                        // reads them later, when it draws or a button is clicked.
                        vrmsWarningLimit = db.trendDao().findLimit(locationId, db.VRMS_WARNING);
                        vrmsAlarmLimit = db.trendDao().findLimit(locationId, db.VRMS_ALARM);
                    }
                });
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        Uri.Builder builder2 = new Uri.Builder();
        builder2.appendPath("getlimits")
                .appendQueryParameter("name", name.toLowerCase() + " signal gpeak");

        String query2 = builder2.build().toString();
        // The gpeak limits are read under signal gpeak, the name setLimits uses for type 2.
        StringRequest request2 = new StringRequest(Request.Method.GET, url + query2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray data = new JSONArray(response);
                    for(int i = 0; i < data.length(); i++) {
                        JSONObject arrayObject = data.getJSONObject(i);
                        final int level = arrayObject.getInt("_level");
                        if(level == 1){
                            final String limit = arrayObject.getString("_limit_high");
                            gpeakWarningLimit = Float.valueOf(limit);
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.GPEAK_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.GPEAK_WARNING, gpeakWarningLimit, null);
                                }
                            });
                        }else if(level == 3){
                            final String limit = arrayObject.getString("_limit_high");
                            gpeakAlarmLimit = Float.valueOf(limit);
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.GPEAK_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.GPEAK_ALARM, gpeakAlarmLimit, null);
                                }
                            });
                        }
                    }
                    System.out.println("ROBIN WARNING = " + String.valueOf(gpeakWarningLimit) + " ALARM = " + String.valueOf(gpeakAlarmLimit));

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // get limits from database
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        gpeakWarningLimit = db.trendDao().findLimit(locationId, db.GPEAK_WARNING);
                        gpeakAlarmLimit = db.trendDao().findLimit(locationId, db.GPEAK_ALARM);
                    }
                });
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };

        Uri.Builder builder3 = new Uri.Builder();
        builder3.appendPath("getlimits")
                .appendQueryParameter("name", name.toLowerCase() + " envelope");

        String query3 = builder3.build().toString();
        // The envelope request is the only one whose every outcome leads on to the trend load.
        StringRequest request3 = new StringRequest(Request.Method.GET, url + query3, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray data = new JSONArray(response);
                    for(int i = 0; i < data.length(); i++) {
                        JSONObject arrayObject = data.getJSONObject(i);
                        final int level = arrayObject.getInt("_level");
                        if(level == 1){
                            final String limit = arrayObject.getString("_limit_high");
                            envelopeWarningLimit = Float.valueOf(limit);
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.ENVELOPE_WARNING);
                                    db.trendDao().insertTrendData(locationId, db.ENVELOPE_WARNING, envelopeWarningLimit, null);
                                }
                            });
                        }else if(level == 3){
                            final String limit = arrayObject.getString("_limit_high");
                            envelopeAlarmLimit = Float.valueOf(limit);
                            // push to db
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    db.trendDao().deleteLimit(locationId, db.ENVELOPE_ALARM);
                                    db.trendDao().insertTrendData(locationId, db.ENVELOPE_ALARM, envelopeAlarmLimit, null);
                                }
                            });
                        }
                    }
                    System.out.println("ROBIN WARNING = " + String.valueOf(envelopeWarningLimit) + " ALARM = " + String.valueOf(envelopeAlarmLimit));
                    // The trend load is chained here on success, in the catch below on an
                    // unreadable answer, and in the error branch below, so it happens exactly once
                    // per click whichever way the envelope limits resolve.
                    getTrendData(locationName);

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    getTrendData(locationName);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // get limits from database
                serialExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Whether or not the cache read succeeds, the finally block posts
                        // getTrendData, so the trend load still happens.
                        try {
                            envelopeWarningLimit = db.trendDao().findLimit(locationId, db.ENVELOPE_WARNING);
                            envelopeAlarmLimit = db.trendDao().findLimit(locationId, db.ENVELOPE_ALARM);
                        }catch(Exception ex){

                        }finally{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getTrendData(locationName);
                                }
                            });
                        }
                    }
                });

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + LoginActivity.accessKey);
                return headers;
            }
        };
        // The three requests are added together and may be answered in any order. Only the
        // envelope answer starts the trend, so the vrms lines drawn at fill time show the vrms
        // fields as they stand at that moment.
        mRequestQueue.add(request);
        mRequestQueue.add(request2);
        mRequestQueue.add(request3);
    }

    /**
     * Draws vrms, gpeak and envelope as three series of one LineData, with only one visible at a
     * time, starting with vrms. Each of the three buttons swaps the visible series together with
     * its limit lines, axis range and legend. Nothing happens unless all three lists have points.
     */
    private void fillTrendGraph(List<Entry> dataPoints, List<Entry> envDataPoints, List<Entry> vrmsDataPoints) {
        // With any list empty, the chart keeps its cleared state and the buttons keep their
        // previous listeners.
        if(dataPoints.isEmpty() || envDataPoints.isEmpty() || vrmsDataPoints.isEmpty()){

        }else{
            LineDataSet dataSet = new LineDataSet(dataPoints, "Gpeak");
            LineDataSet env = new LineDataSet(envDataPoints, "Envelope");
            LineDataSet vrmsDataSet = new LineDataSet(vrmsDataPoints, "VRMS");
            dataSet.setColor(Color.parseColor("#000000"));
            env.setColor(Color.parseColor("#8a2ad5"));
            vrmsDataSet.setColor(Color.parseColor("#0f71b9"));

            // Custom legend entries replace the generated legend so only the visible series is
            // labelled. NaN sizes tell the legend to use its default form size and line width.
            LegendEntry gpeak = new LegendEntry("Gpeak (g)", Legend.LegendForm.DEFAULT,
                    Float.NaN, Float.NaN, null, Color.parseColor("#000000"));
            LegendEntry envelope = new LegendEntry("Envelope (g)", Legend.LegendForm.DEFAULT,
                    Float.NaN, Float.NaN, null, Color.parseColor("#8a2ad5"));
            LegendEntry vrms = new LegendEntry("VRMS (mm/s)", Legend.LegendForm.DEFAULT,
                    Float.NaN, Float.NaN, null, Color.parseColor("#0f71b9"));

            dataSet.setDrawCircles(false);
            env.setDrawCircles(false);
            vrmsDataSet.setDrawCircles(false);

            LineData gpeakData = new LineData(dataSet);
            LineData envData = new LineData(env);
            LineData vrmsData = new LineData(vrmsDataSet);

            // All three sets go into one LineData in this order, and visibility, not swapping
            // data, decides which one is drawn.
            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(vrmsDataSet);
            dataSets.add(dataSet);
            dataSets.add(env);
            LineData data = new LineData(dataSets);
            dataSet.setVisible(false);
            env.setVisible(false);
            vrmsDataSet.setVisible(true);

            trendGraph.getLegend().setCustom(new LegendEntry[] {vrms});

            trendGraph.getAxisLeft().removeAllLimitLines();
            // A line is added only for a positive, finite limit, so 0.0 and infinities give no
            // line. With a warning of 4.5 and an alarm of 0.0, only the warning line at 4.5 is
            // drawn.
            if(vrmsWarningLimit > 0 && !Float.isInfinite(vrmsWarningLimit) ) {
                LimitLine ll1 = new LimitLine(vrmsWarningLimit, "Warning limit");
                ll1.setLineColor(Color.parseColor("#eee51e"));
                trendGraph.getAxisLeft().addLimitLine(ll1);
            }

            if(vrmsAlarmLimit > 0 && !Float.isInfinite(vrmsAlarmLimit)) {
                LimitLine ll2 = new LimitLine(vrmsAlarmLimit, "Alarm limit");
                ll2.setLineColor(Color.parseColor("#ee1e1e"));
                trendGraph.getAxisLeft().addLimitLine(ll2);
            }

            // Both y-axes span exactly the visible series' minimum to maximum. With vrms values
            // from 1.2 to 3.8, the axes run from 1.2 to 3.8, and an alarm line at 7.1 lies beyond
            // the drawn range.
            trendGraph.getAxisLeft().setAxisMinimum(vrmsDataSet.getYMin());
            trendGraph.getAxisLeft().setAxisMaximum(vrmsDataSet.getYMax());
            trendGraph.getAxisRight().setAxisMinimum(vrmsDataSet.getYMin());
            trendGraph.getAxisRight().setAxisMaximum(vrmsDataSet.getYMax());
            // fitScreen resets any zoom or pan carried over from the previous series.
            trendGraph.fitScreen();
            trendGraph.invalidate();

            trendGraph.getDescription().setEnabled(false);
            // The axis ranges are set explicitly above, so setting the data afterwards does not
            // rescale them.
            trendGraph.setData(data);

            // Listeners are replaced on every draw and capture this draw's data sets, so each
            // button acts on the latest trend.
            gpeakChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Old limit lines are removed first, otherwise lines of the previously shown
                    // kind would remain.
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if(gpeakWarningLimit > 0 && !Float.isInfinite(gpeakWarningLimit)) {
                        LimitLine gpeakWarning = new LimitLine(gpeakWarningLimit, "Warning limit");
                        gpeakWarning.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(gpeakWarning);
                    }
                    if(gpeakAlarmLimit > 0 && !Float.isInfinite(gpeakAlarmLimit)) {
                        LimitLine gpeakAlarm = new LimitLine(gpeakAlarmLimit, "Alarm limit");
                        gpeakAlarm.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(gpeakAlarm);
                    }
                    dataSet.setVisible(true);
                    env.setVisible(false);
                    vrmsDataSet.setVisible(false);
                    trendGraph.getAxisLeft().setAxisMinimum(dataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(dataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(dataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(dataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.refreshDrawableState();
                    trendGraph.getLegend().setCustom(new LegendEntry[] {gpeak});
                }
            });

            envelopeChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if(envelopeWarningLimit > 0 && !Float.isInfinite(envelopeWarningLimit)) {
                        LimitLine envelopeWarning = new LimitLine(envelopeWarningLimit, "Warning limit");
                        envelopeWarning.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(envelopeWarning);
                    }
                    if(envelopeAlarmLimit > 0 && !Float.isInfinite(envelopeAlarmLimit)) {
                        LimitLine envelopeAlarm = new LimitLine(envelopeAlarmLimit, "Alarm limit");
                        envelopeAlarm.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(envelopeAlarm);
                    }
                    dataSet.setVisible(false);
                    env.setVisible(true);
                    vrmsDataSet.setVisible(false);
                    trendGraph.getAxisLeft().setAxisMinimum(env.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(env.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(env.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(env.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.refreshDrawableState();
                    trendGraph.getLegend().setCustom(new LegendEntry[] {envelope});
                }
            });

            vrmsChartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trendGraph.getAxisLeft().removeAllLimitLines();
                    if(vrmsWarningLimit > 0 && !Float.isInfinite(vrmsWarningLimit)) {
                        LimitLine vrmsWarning = new LimitLine(vrmsWarningLimit, "Warning limit");
                        vrmsWarning.setLineColor(Color.parseColor("#eee51e"));
                        trendGraph.getAxisLeft().addLimitLine(vrmsWarning);
                    }
                    if(vrmsAlarmLimit > 0 && !Float.isInfinite(vrmsAlarmLimit)) {
                        LimitLine vrmsAlarm = new LimitLine(vrmsAlarmLimit, "Alarm limit");
                        vrmsAlarm.setLineColor(Color.parseColor("#ee1e1e"));
                        trendGraph.getAxisLeft().addLimitLine(vrmsAlarm);
                    }
                    dataSet.setVisible(false);
                    env.setVisible(false);
                    vrmsDataSet.setVisible(true);
                    trendGraph.getAxisLeft().setAxisMinimum(vrmsDataSet.getYMin());
                    trendGraph.getAxisLeft().setAxisMaximum(vrmsDataSet.getYMax());
                    trendGraph.getAxisRight().setAxisMinimum(vrmsDataSet.getYMin());
                    trendGraph.getAxisRight().setAxisMaximum(vrmsDataSet.getYMax());
                    trendGraph.fitScreen();
                    trendGraph.invalidate();
                    trendGraph.refreshDrawableState();
                    trendGraph.getLegend().setCustom(new LegendEntry[] {vrms});
                }
            });

            // Tells the chart its data changed so it recomputes before the next draw.
            trendGraph.notifyDataSetChanged();

            trendGraph.setEnabled(true);

            // The limit editor is offered only to a logged-in user, and only once a trend exists.
            if (LoginActivity.loggedIn){
                limitSettingsButton.setEnabled(true);
            }

            // Lets the chart take drag gestures without the outer scroll view taking them over.
            disableScrollOnTouch(trendGraph);
        }

    }

    /**
     * Draws the signal against seconds, with its stamp as the description. It then runs
     * Utilities.fft on values and plots the lower half of the result, up to 1000 Hz, in two forms:
     * g magnitudes and mm/s. The spectrum and its two buttons are rebuilt on every call. Callers
     * pass points, values, samplingRate and rpm that all come from the same signal.
     */
    private void fillTimeSignalGraph(List<Entry> dataPoints, long date, double[] values, int samplingRate, float rpm) {
        LineDataSet dataSet = new LineDataSet(dataPoints, "Time signal (g)");
        dataSet.setColor(Color.parseColor("#0f71b9"));
        dataSet.setDrawCircles(false);

        Date d = Calendar.getInstance().getTime();
        // Formats the stamp as day.month.year - hour:minute:second in the device's default locale
        // and time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy' - 'HH:mm:ss");
        d.setTime(date);

        LineData data = new LineData(dataSet);

        timeSignalGraph.setData(data);

        Description description = new Description();
        description.setText(format.format(d));
        timeSignalGraph.setDescription(description);
        timeSignalGraph.notifyDataSetChanged();

        timeSignalGraph.invalidate();

        timeSignalGraph.refreshDrawableState();

        // do fft for the values of the time signal
        System.out.println("ROBIN FFT TEST " + values.length);
        System.out.println("ROBIN VALUES " + Arrays.toString(values));
        final double[] fftValues = Utilities.fft(values);
        List<Entry> magnitudeDataPoints = new ArrayList<>();
        List<Entry> fftDataPoints = new ArrayList<>();
        List<Entry> velocityDataPoints = new ArrayList<>();

        double fftValue = 0;

        double min = 0, max = 0;
        System.out.println("ROBIN FFT SAMPLET " + fftValues.length);
        // Only the first half of the result is read, and index i is taken as frequency i ×
        // samplingRate / N, where N = fftValues.length. With a rate of 2048 and N = 4096, bins are
        // 0.5 Hz apart.
        for(int i =0; i < fftValues.length/2; i++){
            fftValue = (double) i * samplingRate / fftValues.length;
            // Bins below 0.5 Hz are left out of both spectra, which also keeps the 0 Hz bin out of
            // the velocity formula, since that formula divides by frequency.
            if(fftValue >= 0.5){
                // Velocity is computed as the g value × 9810 / (2π × f). At f = 10 Hz and 0.01 g
                // this gives 9810 × 0.01 / 62.83, about 1.56.
                fftDataPoints.add(new Entry((float)fftValue, (float)fftValues[i]));
                // calculate fft g to mm/s
                velocityDataPoints.add(new Entry((float)fftValue, (float)(9810.0 * (fftValues[i] / (fftValue * 2 * Math.PI)))));
            }
            double magVal = fftValues[i];
            if(min > magVal)
                min = magVal;
            if(max < magVal)
                max = magVal;
            // The loop ends after the first bin at or above 1000 Hz, which is itself plotted, by
            // pushing i past the end. At 0.5 Hz per bin, that happens after index 2000.
            if(fftValue >=1000) {
                i += fftValues.length;
            }
        }

        LineDataSet fftdataSet = new LineDataSet(fftDataPoints, "VRMS");
        fftdataSet.setColor(Color.parseColor("#0f71b9"));
        fftdataSet.setDrawCircles(false);
        LineData ffdata = new LineData(fftdataSet);

        LineDataSet mmsFftdataSet = new LineDataSet(velocityDataPoints, "mm/s");
        mmsFftdataSet.setColor(Color.parseColor("#000000"));
        mmsFftdataSet.setDrawCircles(false);

        // The RPM appears as a marker-less legend entry in a transparent colour only when it is
        // positive. Otherwise the signal chart's legend is hidden.
        if(rpm > 0){
            LegendEntry rpmLegend = new LegendEntry( "RPM: " + rpm, Legend.LegendForm.NONE,
                    Float.NaN, Float.NaN, null, Color.parseColor("#00000000"));
            timeSignalGraph.getLegend().setCustom(new LegendEntry[] {rpmLegend});
            timeSignalGraph.getLegend().setEnabled(true);
        }else
            timeSignalGraph.getLegend().setEnabled(false);


        LegendEntry fftLegend = new LegendEntry( "FFT (g)", Legend.LegendForm.DEFAULT,
                Float.NaN, Float.NaN, null, Color.parseColor("#0f71b9"));
        LegendEntry mmsLegend = new LegendEntry( "VRMS (mm/s)", Legend.LegendForm.DEFAULT,
                Float.NaN, Float.NaN, null, Color.parseColor("#000000"));

        // Both spectra share one LineData, and visibility selects which one is drawn, starting
        // with g.
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(fftdataSet);
        dataSets.add(mmsFftdataSet);
        LineData mmsffdata = new LineData(dataSets);

        fftdataSet.setVisible(true);
        mmsFftdataSet.setVisible(false);

        // Axis labels append units to the raw float text, so 0.25 becomes 0.25 s.
        timeSignalGraph.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value + " s";
            }
        });

        fftGraph.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return value + " Hz";
            }
        });

        fftGraph.getLegend().setCustom(new LegendEntry[] {fftLegend});
        // The axes are fitted to the g spectrum before setData, and the buttons refit them when
        // switching.
        fftGraph.getAxisLeft().setAxisMaximum(fftdataSet.getYMax());
        fftGraph.getAxisLeft().setAxisMinimum(fftdataSet.getYMin());
        fftGraph.getAxisRight().setAxisMaximum(fftdataSet.getYMax());
        fftGraph.getAxisRight().setAxisMinimum(fftdataSet.getYMin());
        fftGraph.fitScreen();
        fftGraph.invalidate();
        // The spectrum reuses the signal's stamp description.
        fftGraph.setDescription(description);
        fftGraph.setData(mmsffdata);


        timeSignalGraph.setEnabled(true);
        fftGraph.setEnabled(true);

        // Listeners are replaced on every call and capture this call's data sets.
        fftGButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fftdataSet.setVisible(true);
                mmsFftdataSet.setVisible(false);
                fftGraph.getAxisLeft().setAxisMaximum(fftdataSet.getYMax());
                fftGraph.getAxisLeft().setAxisMinimum(fftdataSet.getYMin());
                fftGraph.getAxisRight().setAxisMaximum(fftdataSet.getYMax());
                fftGraph.getAxisRight().setAxisMinimum(fftdataSet.getYMin());
                fftGraph.fitScreen();
                fftGraph.invalidate();
                fftGraph.refreshDrawableState();
                fftGraph.getLegend().setCustom(new LegendEntry[] {fftLegend});
            }
        });

        fftMmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fftdataSet.setVisible(false);
                mmsFftdataSet.setVisible(true);
                fftGraph.getAxisLeft().setAxisMaximum(mmsFftdataSet.getYMax());
                fftGraph.getAxisLeft().setAxisMinimum(mmsFftdataSet.getYMin());
                fftGraph.getAxisRight().setAxisMaximum(mmsFftdataSet.getYMax());
                fftGraph.getAxisRight().setAxisMinimum(mmsFftdataSet.getYMin());
                fftGraph.fitScreen();
                fftGraph.invalidate();
                fftGraph.refreshDrawableState();
                fftGraph.getLegend().setCustom(new LegendEntry[] {mmsLegend});
            }
        });

        fftGraph.notifyDataSetChanged();
        // Both charts pause the outer scroll while touched.
        disableScrollOnTouch(timeSignalGraph);
        disableScrollOnTouch(fftGraph);
    }

    /**
     * While a finger is down on v, the outer CustomScrollView has scrolling turned off. It is
     * turned back on at ACTION_UP or ACTION_CANCEL, so a gesture taken by another view does not
     * leave scrolling off. Returning false lets the chart's own touch handling run. A later call
     * replaces the previous listener.
     */
    private void disableScrollOnTouch(View v){
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Disallow ScrollView to intercept touch events.
                    scrollView.setScrollingEnabled(false);

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Allow ScrollView to intercept touch events.
                    scrollView.setScrollingEnabled(true);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Allow ScrollView to intercept touch events.
                    scrollView.setScrollingEnabled(true);
                }
                // Handle graph touch events.
                return false;
            }
        });

    }
    /**
     * Returns a builder for a non-cancelable dialog, titled with title, whose content is a single
     * indeterminate spinner. The caller creates and shows it.
     */
    public AlertDialog.Builder getDialogProgressBar(String title) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // progressbar
        ProgressBar progressBar1 = new ProgressBar(this, null);
        // A horizontal bar with range 0 to 100 starting at 0, kept in the progressBar2 field.
        progressBar2 = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

        // params
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen._100sdp), getResources().getDimensionPixelSize(R.dimen._15sdp));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        lp2.setMargins(lp2.leftMargin, getResources().getDimensionPixelSize(R.dimen._10sdp), lp2.rightMargin, lp2.bottomMargin);

        progressBar1.setLayoutParams(lp);
        progressBar2.setLayoutParams(lp2);

        progressBar2.setIndeterminate(false);
        progressBar2.setMin(0);
        progressBar2.setMax(100);

        progressBar2.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.nome_blue), PorterDuff.Mode.SRC_IN);

        progressBar2.setProgress(0);

        alertDialog.setView(progressBar1);
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    // Cancel calls finish(), so abandoning a load leaves the whole screen. Because
                    // the dialog is not cancelable, this is the only way to close it before the
                    // data arrives.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        // Exit activity
                        finish();
                    }
                });

        alertDialog.setCancelable(false);

        return alertDialog;
    }

    /**
     * Asks which stored owner's data to show, using a spinner over ownerList. Confirm looks up
     * that owner's id in the background and then calls getData on the UI thread. There is no
     * cancel, so the screen waits here until a choice is made.
     */
    public void chooseOwner(final Context context){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        System.out.println("ROBIIIIIIIIIIIIIIIIIIIIIIN");
        alertDialog.setTitle("Choose database.");

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // dropdown
        LinearLayout.LayoutParams lpdropdown = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final Spinner dropdown = new Spinner(this, null, android.R.attr.spinnerStyle, Spinner.MODE_DROPDOWN);
        dropdown.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, ownerList));

        dropdown.setLayoutParams(lpdropdown);

        linearLayout.addView(dropdown);

        alertDialog.setView(linearLayout);
        alertDialog.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Proceed.
                        if (dropdown.getSelectedItem() != null) {
                            ownerName = dropdown.getSelectedItem().toString();
                            serialExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A failed lookup is ignored and ownerID keeps its
                                        // previous value, while the finally block still calls
                                        // getData.
                                        ownerID = db.ownerDao().getOwnerIDByName(ownerName);
                                    } catch (Exception ex) {

                                    } finally {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getData();
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });



        // Not cancelable, so back or an outside tap cannot skip the owner choice.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

}
