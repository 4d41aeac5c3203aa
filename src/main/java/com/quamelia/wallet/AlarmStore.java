/*
 * Keeps price alarms and a queue of triggered alarm payloads as JSON strings in one private
 * preferences file. patch merges edits into the alarm list, evaluate checks alarms against fresh
 * prices and appends crossings to the pending queue, and takeRing hands queued entries out one at
 * a time. The read-modify-write methods are synchronized on the class, so within this process one
 * can't overwrite another's changes, and commit means the data is written when they return.
 */
package com.quamelia.wallet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AlarmStore {
    static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("price_alarms", Context.MODE_PRIVATE); }
    /**
     * Missing or unparsable data reads as an empty list instead of throwing, so a corrupt entry
     * acts like no alarms until the next save replaces it.
     */
    static synchronized JSONArray alarms(Context ctx) { try { return new JSONArray(prefs(ctx).getString("alarms", "[]")); } catch (Exception e) { return new JSONArray(); } }
    static synchronized void save(Context ctx, JSONArray alarms) { prefs(ctx).edit().putString("alarms", alarms.toString()).putBoolean("initialized", true).commit(); }
    /**
     * Deletes apply only to stored alarms. Upserts then replace an id in its old position or are
     * appended, so an id that is both deleted and upserted moves to the end. Upserts are dropped
     * silently if they lack an id, have a symbol outside 1–50 letters, digits, underscores or
     * hyphens, or have a target not above zero. An enabled alarm that is new, was disabled, or has
     * a changed armedAt gets pendingBaseline, so evaluate records its starting side before it can
     * fire.
     */
    static synchronized void patch(Context ctx, JSONArray upserts, JSONArray deletes) throws JSONException { Set<String> remove = new HashSet<>(); for (int i = 0; i < deletes.length(); i++) remove.add(deletes.getString(i)); LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>(); JSONArray old = alarms(ctx); for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i); if (!remove.contains(item.optString("id"))) map.put(item.optString("id"), item); } for (int i = 0; i < upserts.length(); i++) { JSONObject item = upserts.getJSONObject(i); if (!item.optString("id").isEmpty() && item.optString("symbol").matches("[A-Za-z0-9_-]{1,50}") && item.optDouble("target", 0) > 0) { JSONObject previous = map.get(item.getString("id")); if (item.optBoolean("enabled") && (previous == null || !previous.optBoolean("enabled") || item.optLong("armedAt") != previous.optLong("armedAt"))) item.put("pendingBaseline", true); map.put(item.getString("id"), item); } } JSONArray result = new JSONArray(); for (JSONObject item : map.values()) result.put(item); save(ctx, result); }
    /**
     * Only USDT perpetual swaps count: for example, symbol BTC needs instId BTC-USDT-SWAP. A
     * missing push flag counts as on.
     */
    static boolean active(JSONObject alarm) { return alarm != null && alarm.optBoolean("enabled") && alarm.optBoolean("push", true) && alarm.optString("marketType").equals("SWAP") && alarm.optString("instId").equals(alarm.optString("symbol") + "-USDT-SWAP"); }
    static synchronized boolean hasActive(Context ctx) { JSONArray alarms = alarms(ctx); for (int i = 0; i < alarms.length(); i++) if (active(alarms.optJSONObject(i))) return true; return false; }
    static synchronized JSONArray pending(Context ctx) { try { return new JSONArray(prefs(ctx).getString("pending", "[]")); } catch (Exception e) { return new JSONArray(); } }
    static synchronized void enqueue(Context ctx, JSONObject payload) { JSONArray queue = pending(ctx); queue.put(payload); prefs(ctx).edit().putString("pending", queue.toString()).commit(); }
    // The alarm already ringing is returned again for up to five minutes before the queue advances.
    static synchronized JSONObject takeRing(Context ctx) { try { String ringing = prefs(ctx).getString("ringing", null); if (ringing != null && System.currentTimeMillis() - prefs(ctx).getLong("ringStarted", 0) < 300000) return new JSONObject(ringing); JSONArray queue = pending(ctx); if (queue.length() == 0) { prefs(ctx).edit().remove("ringing").apply(); return null; } JSONObject next = queue.getJSONObject(0); JSONArray remaining = new JSONArray(); for (int i = 1; i < queue.length(); i++) remaining.put(queue.get(i)); prefs(ctx).edit().putString("pending", remaining.toString()).putString("ringing", next.toString()).putLong("ringStarted", System.currentTimeMillis()).commit(); return next; } catch (Exception e) { return null; } }
    /**
     * An alarm fires only when it goes from unmatched to matched, so a price that stays past the
     * target fires once. A baseline pass only records direction and wasMatched. The triggered copy
     * is made before enabled is set to repeat, and deleteAfter alarms are left out of the saved
     * list. Alarms with no price in the map are kept unchanged.
     */
    static synchronized JSONArray evaluate(Context ctx, Map<String, Double> prices) throws JSONException { JSONArray updated = new JSONArray(); JSONArray triggered = new JSONArray(); JSONArray alarms = alarms(ctx); for (int i = 0; i < alarms.length(); i++) { JSONObject alarm = alarms.getJSONObject(i); Double price = prices.get(alarm.optString("instId")); if (active(alarm) && price != null) if (alarm.optBoolean("pendingBaseline")) { alarm.put("direction", AlarmThreshold.armDirection(price, alarm.optDouble("target"))).put("wasMatched", AlarmThreshold.armMatched(price, alarm.optDouble("target"))).put("pendingBaseline", false); } else { boolean matched = AlarmThreshold.matches(alarm.optString("direction"), price, alarm.optDouble("target")); if (matched && !alarm.optBoolean("wasMatched")) { triggered.put(new JSONObject(alarm.toString()).put("triggeredPrice", price).put("triggeredAt", System.currentTimeMillis())); alarm.put("triggered", true).put("enabled", alarm.optBoolean("repeat")); if (alarm.optBoolean("deleteAfter")) continue; } alarm.put("wasMatched", matched); } updated.put(alarm); } JSONArray queue = pending(ctx); for (int i = 0; i < triggered.length(); i++) queue.put(triggered.get(i)); prefs(ctx).edit().putString("alarms", updated.toString()).putString("pending", queue.toString()).putBoolean("initialized", true).commit(); return triggered; }
}
