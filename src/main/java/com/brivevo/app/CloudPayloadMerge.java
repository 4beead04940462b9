/*
 * Merges three versions of a backup payload, each a JSON object whose "data" member maps keys to
 * JSON text, and tracks which device operations a payload already holds. merge decodes each data
 * value, resolves it with mergeValue and stores it back as text; mergeValue compares values
 * through same and canonical and recurses into objects. applied and record read and write a
 * "syncSeen" object mapping a device name to the highest operation counter folded in, and
 * nextOperation issues those "device:counter" ids from SharedPreferences.
 */
package com.brivevo.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Three-way merge of backup payloads used by the background sync job. Keys and array entries are
 * compared through a canonical string form; unresolved conflicts keep the local value.
 */
final class CloudPayloadMerge {
    /**
     * Read by merge when the base or remote payload is null or empty, and by the sync job as the
     * last-resort base; merge reads only its empty "data" object.
     */
    static final String EMPTY = "{\"format\":\"mushafi-backup\",\"version\":1,\"data\":{}}";

    static boolean same(Object left, Object right) {
        return canonical(left).equals(canonical(right));
    }

    /**
     * Equal content gives equal strings: object keys are sorted, so key order is ignored, while
     * array order is kept. Scalars carry their class name, so Integer 1, Long 1 and the string "1"
     * all differ, and a missing value (null) has its own marker, distinct from JSONObject.NULL.
     */
    static String canonical(Object value) {
        if (value == null) return "<missing>";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) out.append(JSONObject.quote(key)).append(':').append(canonical(object.opt(key))).append(',');
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder out = new StringBuilder("[");
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) out.append(canonical(array.opt(i))).append(',');
            return out.append(']').toString();
        }
        return value.getClass().getName() + ":" + value.toString();
    }

    /**
     * Non-strings pass through unchanged; a string that the tokener rejects comes back as the
     * original string.
     */
    static Object decode(Object value) {
        if (!(value instanceof String)) return value;
        try { return new JSONTokener((String) value).nextValue(); }
        catch (Exception ignored) { return value; }
    }

    static Set<String> keys(JSONObject... objects) {
        Set<String> out = new TreeSet<>();
        for (JSONObject object : objects) if (object != null) {
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) out.add(iterator.next());
        }
        return out;
    }

    /**
     * A side that still equals base yields the other side, so a change made on only one side wins;
     * a null result means the key was removed and is left out of the parent object.
     */
    static Object mergeValue(Object base, Object ours, Object theirs, String path) throws JSONException {
        if (same(ours, base)) return theirs;
        if (same(theirs, base) || same(ours, theirs)) return ours;
        if (ours instanceof JSONObject && theirs instanceof JSONObject) {
            JSONObject oursObject = (JSONObject) ours;
            JSONObject theirsObject = (JSONObject) theirs;
            JSONObject baseObject = base instanceof JSONObject ? (JSONObject) base : new JSONObject();
            // A different id means a different plan, so the local plan is kept whole rather than
            // mixing fields of two plans.
            if (path.equals("khatmaPlan") && !same(oursObject.opt("id"), theirsObject.opt("id"))) return ours;
            JSONObject out = new JSONObject();
            // If the local side changed any of position, progressPage, wardIndex or read, all four
            // come from ours together, so they stay consistent with each other.
            boolean progressMoved = path.equals("khatmaPlan") && (!same(oursObject.opt("position"), baseObject.opt("position")) ||
                    !same(oursObject.opt("progressPage"), baseObject.opt("progressPage")) ||
                    !same(oursObject.opt("wardIndex"), baseObject.opt("wardIndex")) ||
                    !same(oursObject.opt("read"), baseObject.opt("read")));
            for (String key : keys(baseObject, oursObject, theirsObject)) {
                boolean progress = progressMoved && Arrays.asList("position", "progressPage", "wardIndex", "read").contains(key);
                Object value = progress ? oursObject.opt(key) : mergeValue(
                        baseObject.opt(key), oursObject.opt(key), theirsObject.opt(key), path + "/" + key);
                if (value != null) out.put(key, value);
            }
            return out;
        }
        // Only these paths merge as sets; "wardData/" matches arrays one level under a top-level
        // wardData object, because nested paths are built as parent/key.
        if (ours instanceof JSONArray && theirs instanceof JSONArray && (path.equals("bookmarks") || path.equals("duaFavorites") || path.startsWith("wardData/"))) {
            JSONArray oursArray = (JSONArray) ours;
            JSONArray theirsArray = (JSONArray) theirs;
            JSONArray baseArray = base instanceof JSONArray ? (JSONArray) base : new JSONArray();
            JSONArray out = new JSONArray();
            Map<String, Object> values = new TreeMap<>();
            Set<String> baseKeys = new HashSet<>(), oursKeys = new HashSet<>(), theirsKeys = new HashSet<>();
            for (JSONArray[] group : new JSONArray[][]{{baseArray}, {oursArray}, {theirsArray}}) {
                JSONArray source = group[0];
                Set<String> keysSet = group[0] == baseArray ? baseKeys : (group[0] == oursArray ? oursKeys : theirsKeys);
                for (int i = 0; i < source.length(); i++) {
                    Object value = source.opt(i);
                    String key = canonical(value);
                    keysSet.add(key);
                    values.put(key, value);
                }
            }
            for (String key : values.keySet()) {
                // Entries come out sorted by canonical string with duplicates collapsed. An entry
                // whose local membership differs from base follows ours; otherwise it follows
                // theirs. Example: base [a,b], ours [a,c], theirs [a,b,d] keeps a, drops b
                // (removed locally) and keeps c and d.
                boolean oursLive = oursKeys.contains(key) != baseKeys.contains(key) ? oursKeys.contains(key) : theirsKeys.contains(key);
                if (oursLive) out.put(values.get(key));
            }
            return out;
        }
        return ours;
    }

    /**
     * oursJson must parse and contain "data", or a JSONException propagates. The output holds only
     * format, version and data, so syncSeen is dropped here and added back by record.
     */
    static String merge(String baseJson, String oursJson, String theirsJson) throws JSONException {
        JSONObject baseData = new JSONObject(baseJson == null || baseJson.isEmpty() ? EMPTY : baseJson).getJSONObject("data");
        JSONObject oursData = new JSONObject(oursJson).getJSONObject("data");
        JSONObject theirsData = new JSONObject(theirsJson == null || theirsJson.isEmpty() ? EMPTY : theirsJson).getJSONObject("data");
        JSONObject out = new JSONObject();
        // If the local side changed either last or lastPage, both keys take ours, so a remote
        // position is never paired with a local page.
        boolean locationConflict = !same(oursData.opt("lastPage"), baseData.opt("lastPage")) || !same(oursData.opt("last"), baseData.opt("last"));
        for (String key : keys(baseData, oursData, theirsData)) {
            Object value = locationConflict && (key.equals("last") || key.equals("lastPage")) ? oursData.opt(key)
                    : mergeValue(decode(baseData.opt(key)), decode(oursData.opt(key)), decode(theirsData.opt(key)), key);
            // Merged objects and arrays are stored back as JSON text, and a decoded string quoted
            // again; text that never parsed is the stored value itself and goes back unchanged.
            if (value != null) out.put(key, !(value instanceof String) ? value.toString() : value == baseData.opt(key)
                    || value == oursData.opt(key) || value == theirsData.opt(key) ? value : JSONObject.quote((String) value));
        }
        return new JSONObject().put("format", "brivevo-backup").put("version", 1).put("data", out).toString();
    }

    /**
     * The id is split at its last colon, so a device name may contain colons. A missing colon, an
     * empty device, an unparseable payload or a non-numeric counter gives false.
     */
    static boolean applied(String payload, String operation) {
        try {
            int split = operation.lastIndexOf(':');
            if (split < 1) return false;
            JSONObject seen = new JSONObject(payload).optJSONObject("syncSeen");
            return seen != null && seen.optLong(operation.substring(0, split), 0) >= Long.parseLong(operation.substring(split + 1));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Starts from the remote syncSeen and raises the device entry with max, so it never goes back:
     * {phone: 7} stays 7 for "phone:5" and becomes 9 for "phone:9". An unreadable remote starts a
     * fresh map.
     */
    static String record(String payload, String remotePayload, String operation) throws JSONException {
        JSONObject seen = null;
        try { seen = new JSONObject(remotePayload).optJSONObject("syncSeen"); } catch (Exception ignored) {}
        if (seen == null) seen = new JSONObject();
        int split = operation.lastIndexOf(':');
        if (split > 0) try {
            String device = operation.substring(0, split);
            long value = Long.parseLong(operation.substring(split + 1));
            seen.put(device, Math.max(seen.optLong(device, 0), value));
        } catch (NumberFormatException ignored) {}
        return new JSONObject(payload).put("syncSeen", seen).toString();
    }

    /**
     * The counter is committed synchronously before the id is returned, so a stored 4 yields
     * "device:5" and the next call "device:6", even after a restart.
     */
    static String nextOperation(SharedPreferences prefs) {
        long next = prefs.getLong("operationCounter", 0) + 1;
        prefs.edit().putLong("operationCounter", next).commit();
        return prefs.getString("device", "background") + ":" + next;
    }
}
