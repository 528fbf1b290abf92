// Stand-in for the sensor cloud REST API, used by the tests and the start command (through ApiServer):
// what one owner posted (sensors, locations with their measurements, limits) and the answers computed
// from it. ApiServer calls it while holding its lock.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.ApiServer.error;
import static stubs.ApiServer.ok;

class ApiData {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    // Trend series, in the order they are listed, and the limit name suffixes a location owns.
    private static final String[] SERIES = {"vrms", "envelope", "signal gpeak"};
    private static final String[] LIMIT_SUFFIXES = {"vrms", "envelope", "signal gpeak", "gpeak"};
    private static final double G_MM_S2 = 9810;

    // lowercased MAC -> MAC as posted
    private final Map<String, String> sensors = new LinkedHashMap<>();
    // location name -> its measurements in the order they were posted
    private final Map<String, List<Measurement>> locations = new LinkedHashMap<>();
    // limit name (e.g. "pump a vrms") -> entries {_level, _limit_low, _limit_high} as posted
    private final Map<String, List<JSONObject>> limits = new HashMap<>();

    private static class Measurement {
        long stamp;
        double rate;
        double gpeak;
        double rpm;
        double[] values;
        double vrms;
        double envelope;
    }

    JSONArray sensors() throws JSONException {
        JSONArray answer = new JSONArray();
        for (String mac : sensors.values()) {
            answer.put(new JSONObject().put("mac", mac));
        }
        return answer;
    }

    ApiServer.Reply addSensor(String body) throws JSONException {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return error(400, "Body is not a JSON object");
        }
        String mac = text(json, "mac");
        if (mac == null || mac.isEmpty()) {
            return error(400, "mac is required");
        }
        sensors.put(mac.toLowerCase(), mac);
        return ok(new JSONObject().put("mac", mac).toString());
    }

    /**
     * Creates the location when new; a body with _values also stores a measurement. A sensor not
     * registered to the owner is answered 200 and nothing is kept.
     */
    ApiServer.Reply postSensorData(String body) throws JSONException {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return error(500, "Body is not a JSON object");
        }
        String mac = text(json, "_mac");
        String name = text(json, "_locationName");
        if (mac == null || mac.isEmpty() || name == null || name.isEmpty()) {
            return error(500, "_mac and _locationName are required");
        }
        JSONObject answer = new JSONObject().put("_locationName", name);
        if (!sensors.containsKey(mac.toLowerCase())) {
            return ok(answer.put("stored", false).put("reason", "Sensor is not registered to this owner").toString());
        }
        Measurement measurement = null;
        JSONArray values = json.optJSONArray("_values");
        if (values != null) {
            try {
                measurement = new Measurement();
                measurement.rate = number(json, "_rate", Double.NaN);
                if (!(measurement.rate > 0)) {
                    throw new IllegalArgumentException("_rate must be a positive number");
                }
                measurement.values = new double[values.length()];
                for (int i = 0; i < values.length(); i++) {
                    measurement.values[i] = finite(values.getDouble(i), "_values");
                }
                measurement.gpeak = number(json, "_gpeak", 0);
                measurement.rpm = number(json, "_rpm", 0);
                measurement.stamp = stamp(json.opt("_timestamp"));
                measurement.vrms = vrms(measurement.values, measurement.rate);
                measurement.envelope = envelope(measurement.values);
            } catch (Exception e) {
                return error(500, "Unusable measurement: " + e.getMessage());
            }
        }
        List<Measurement> measurements = locations.get(name);
        if (measurements == null) {
            measurements = new ArrayList<>();
            locations.put(name, measurements);
        }
        if (measurement != null) {
            measurements.add(measurement);
        }
        return ok(answer.put("stored", measurement != null).toString());
    }

    JSONArray locationNames() {
        JSONArray answer = new JSONArray();
        for (String name : locations.keySet()) {
            answer.put(name);
        }
        return answer;
    }

    /** The newest num measurements of the last days days, oldest first, as three series. */
    ApiServer.Reply trend(String name, String num, String days) throws JSONException {
        if (name == null) {
            return error(400, "name is required");
        }
        int max;
        long since;
        try {
            max = num == null ? Integer.MAX_VALUE : Math.max(0, Integer.parseInt(num.trim()));
            since = days == null ? Long.MIN_VALUE : System.currentTimeMillis() - Long.parseLong(days.trim()) * DAY_MS;
        } catch (NumberFormatException e) {
            return error(400, "num and days must be whole numbers");
        }
        List<Measurement> chosen = new ArrayList<>();
        List<Measurement> measurements = locations.get(name);
        if (measurements != null) {
            for (Measurement m : measurements) {
                if (m.stamp >= since) {
                    chosen.add(m);
                }
            }
        }
        chosen.sort(Comparator.comparingLong(m -> m.stamp));
        if (chosen.size() > max) {
            chosen = chosen.subList(chosen.size() - max, chosen.size());
        }
        JSONArray answer = new JSONArray();
        for (String series : SERIES) {
            JSONArray magnitudes = new JSONArray();
            JSONArray stamps = new JSONArray();
            for (Measurement m : chosen) {
                magnitudes.put(series.equals("vrms") ? m.vrms : series.equals("envelope") ? m.envelope : m.gpeak);
                stamps.put(m.stamp);
            }
            answer.put(new JSONObject().put("_type", name + " " + series)
                    .put("_magnitudes", magnitudes).put("_stamps", stamps));
        }
        return ok(answer.toString());
    }

    /** The measurement of location name taken at stamp (epoch ms); the last posted one on a tie. */
    ApiServer.Reply signal(String name, String stamp) throws JSONException {
        long wanted;
        try {
            wanted = Long.parseLong(stamp.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return error(400, "name and stamp (epoch ms) are required");
        }
        Measurement found = null;
        List<Measurement> measurements = name == null ? null : locations.get(name);
        if (measurements != null) {
            for (Measurement m : measurements) {
                if (m.stamp == wanted) {
                    found = m;
                }
            }
        }
        if (found == null) {
            return error(404, "No measurement of " + name + " at " + stamp);
        }
        JSONArray values = new JSONArray();
        for (double v : found.values) {
            values.put(v);
        }
        return ok(new JSONObject().put("_values", values).put("_rate", found.rate).put("_rpm", found.rpm).toString());
    }

    /** Stores the posted entries under _name, replacing stored entries of the same _level. */
    ApiServer.Reply setLimits(String body) throws JSONException {
        String name;
        JSONArray entries;
        try {
            JSONObject json = new JSONObject(body);
            name = (String) json.get("_name");
            entries = json.getJSONArray("_limit");
            for (int i = 0; i < entries.length(); i++) {
                entries.getJSONObject(i).getInt("_level");
            }
        } catch (JSONException | ClassCastException e) {
            return error(400, "Body must be {\"_name\": text, \"_limit\": [{\"_level\": number, ...}, ...]}");
        }
        List<JSONObject> stored = limits.get(name);
        if (stored == null) {
            stored = new ArrayList<>();
            limits.put(name, stored);
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            int level = entry.getInt("_level");
            boolean replaced = false;
            for (int j = 0; j < stored.size() && !replaced; j++) {
                if (stored.get(j).getInt("_level") == level) {
                    stored.set(j, entry);
                    replaced = true;
                }
            }
            if (!replaced) {
                stored.add(entry);
            }
        }
        return ok(new JSONObject().put("_name", name).put("_limit", limitArray(stored)).toString());
    }

    ApiServer.Reply getLimits(String name) {
        if (name == null) {
            return error(400, "name is required");
        }
        return ok(limitArray(limits.get(name)).toString());
    }

    /** Removes the location, its measurements and the limits stored under its name. */
    ApiServer.Reply deleteLocation(String name) throws JSONException {
        if (name == null) {
            return error(400, "name is required");
        }
        if (locations.remove(name) == null) {
            return error(404, "No location " + name);
        }
        limits.remove(name);
        for (String suffix : LIMIT_SUFFIXES) {
            limits.remove(name + " " + suffix);
        }
        return ok(new JSONObject().put("deleted", name).toString());
    }

    /** Largest absolute sample, in g. */
    static double envelope(double[] g) {
        double max = 0;
        for (double v : g) {
            max = Math.max(max, Math.abs(v));
        }
        return max;
    }

    /**
     * RMS velocity in mm/s: acceleration (g × 9810 mm/s²) without its mean, integrated with step
     * 1/rate as a cumulative sum, then the RMS of the velocity without its mean.
     */
    static double vrms(double[] g, double rate) {
        int n = g.length;
        if (n == 0) {
            return 0;
        }
        double meanAcc = 0;
        for (double v : g) {
            meanAcc += v * G_MM_S2;
        }
        meanAcc /= n;
        double dt = 1 / rate;
        double[] velocity = new double[n];
        double sum = 0;
        double meanVel = 0;
        for (int i = 0; i < n; i++) {
            sum += (g[i] * G_MM_S2 - meanAcc) * dt;
            velocity[i] = sum;
            meanVel += sum;
        }
        meanVel /= n;
        double squares = 0;
        for (double v : velocity) {
            squares += (v - meanVel) * (v - meanVel);
        }
        return Math.sqrt(squares / n);
    }

    private static JSONArray limitArray(List<JSONObject> entries) {
        JSONArray answer = new JSONArray();
        if (entries != null) {
            for (JSONObject entry : entries) {
                answer.put(entry);
            }
        }
        return answer;
    }

    private static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        return value instanceof String ? (String) value : null;
    }

    private static double number(JSONObject json, String key, double fallback) throws JSONException {
        return json.has(key) ? finite(json.getDouble(key), key) : fallback;
    }

    private static double finite(double value, String key) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(key + " must be a finite number");
        }
        return value;
    }

    /** Epoch ms, sent by the app as a number; a numeric string is read too; none means now. */
    private static long stamp(Object value) {
        if (value == null) {
            return System.currentTimeMillis();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.parseLong(((String) value).trim());
        }
        throw new IllegalArgumentException("_timestamp must be epoch ms");
    }
}
