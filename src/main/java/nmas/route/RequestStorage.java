/*
 * Turns stored time-signal records into JSON upload requests and counts how the uploads end.
 * fetchRequest resets the static counters, builds one message per record, and queues a request
 * from RestRequests.postTimeSignal on one shared Volley queue. That request's listeners call
 * updateResult, which shows a summary toast once every record of the batch has reported back.
 */
package nmas.route;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import nmas.route.db.TimeSignalEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestStorage {
    public static ArrayList<RequestForm> rfList = new ArrayList<RequestForm>();
    private static RequestQueue mRequestQueue;
    /**
     * resultCount counts finished uploads and success counts the successful ones; listSize is the
     * number of records in the batch started by the latest fetchRequest.
     */
    private static int resultCount = 0;
    private static int success = 0;
    private static int listSize = 0;

    public static void storeRequest(RequestForm request) { rfList.add(request); }

    public static void fetchRequest(Context context, List<TimeSignalEntity> timeSignalList) {
        // One queue serves every batch.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(context);
        resultCount = 0;
        success = 0;
        listSize = timeSignalList.size();
        String locationName;
        float gpeak;
        float rpm = 0;
        for (int i = 0; i < timeSignalList.size(); i++) {
            JSONObject messageBody = new JSONObject();
            try {
                // The record's stored JSON must hold _locationName, _gpeak, _rpm, _envelope and
                // _vrms. If one is missing, an exception is thrown before anything is put into
                // messageBody, so the catch below leaves it empty.
                JSONObject dataJSON = new JSONObject(timeSignalList.get(i).getTimeSignalJsonData());
                locationName = dataJSON.getString("_locationName");
                gpeak = (float) dataJSON.getDouble("_gpeak");
                rpm = (float) dataJSON.getDouble("_rpm");
                JSONObject envelope = dataJSON.getJSONObject("_envelope");
                JSONObject vrms = dataJSON.getJSONObject("_vrms");
                JSONArray _indicators = new JSONArray();
                _indicators.put(envelope);
                _indicators.put(vrms);

                JSONArray _values = null;
                float[] timeSignalValues = null;

                try {
                    // Samples are decoded as little-endian floats. Any failure here, such as null
                    // bytes, leaves _values null, and putting null removes the key in org.json, so
                    // the message then has no _values field.
                    timeSignalValues = Utilities.byteToFloat(timeSignalList.get(i).getTimeSignalValues());
                    _values = new JSONArray();

                    for (double value : timeSignalValues) {
                        // JSONArray.put(double) rejects NaN and infinite values, so such samples
                        // are skipped rather than failing the whole record.
                        try {
                            _values.put(value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    _values = null;
                }
                System.out.println("ROBIIIIIIIIIIIIN " + _values);
                messageBody.put("_mac", timeSignalList.get(i).getTimeSignalMacAddress());
                messageBody.put("_locationName", locationName);
                messageBody.put("_timestamp", timeSignalList.get(i).getTimeSignalTimeStamp());
                try { messageBody.put("_rate", timeSignalList.get(i).getTimeSignalSampleRate()); }
                catch (Exception e) { messageBody.put("_rate", null); }

                // Zero counts as no reading: a null put removes _gpeak, and _rpm is not added, so
                // neither key is sent when its value is 0.
                if (gpeak == 0) messageBody.put("_gpeak", null);
                else messageBody.put("_gpeak", gpeak);
                if (rpm != 0) messageBody.put("_rpm", rpm);
                messageBody.put("_values", _values);
                messageBody.put("_indicators", _indicators);
                System.out.println("ROBIN "  + messageBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // This block runs whether or not parsing succeeded, so one request is queued per
                // record. The toast is shown only when the MAC is missing from
                // DeviceListActivity.databaseSensors.
                System.out.println("Sensor MAC-address " + timeSignalList.get(i).getTimeSignalMacAddress());
                System.out.println("SENSORS " + DeviceListActivity.databaseSensors);
                if (!DeviceListActivity.databaseSensors.contains(timeSignalList.get(i).getTimeSignalMacAddress())) {
                    Toast.makeText(context, "Sensor with MAC-address " + timeSignalList.get(i).getTimeSignalMacAddress() + " does not belong to this user. Data was not sent.", Toast.LENGTH_LONG).show();
                }

                StringRequest request = RestRequests.postTimeSignal(messageBody, context, timeSignalList.get(i).getTimeSignalId(), timeSignalList.get(i).getTimeSignalLocationId());
                mRequestQueue.add(request);
            }
        }
    }

    /**
     * The toast fires when resultCount reaches listSize; for example, 3 records with one failure
     * show "2/3 of pending requests sent.". An empty list sends nothing, so no toast appears.
     */
    public static void updateResult(boolean result, Context context) {
        resultCount += 1;
        if(result){ success += 1;}
        if(resultCount == listSize){
            Toast.makeText(context, success + "/" + listSize + " of pending requests sent.",Toast.LENGTH_LONG).show();
        }
    }
}
