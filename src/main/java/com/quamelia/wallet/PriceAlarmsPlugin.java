package com.quamelia.wallet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONException;

/**
 * The page's way into the native price alarm. The page asks for the notifications alias with
 * Capacitor's requestPermissions, since the ring needs it on Android 13 and later.
 */
@CapacitorPlugin(name = "PriceAlarms", permissions = @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}))
public class PriceAlarmsPlugin extends Plugin {
    /**
     * The channels exist before the service first runs.
     */
    @Override public void load() { PriceAlarmService.channels(getContext()); }
    @PluginMethod public void syncAlarms(PluginCall call) { try { AlarmStore.patch(getContext(), call.getArray("upserts", new JSArray()), call.getArray("deletes", new JSArray())); call.resolve(); } catch (JSONException e) { call.reject(e.getMessage(), e); } }
    /**
     * Turning monitoring off goes through the service's STOP, as the notification's action does.
     */
    @PluginMethod public void setMonitoring(PluginCall call) { boolean enabled = call.getBoolean("enabled", false); if (enabled) AlarmStore.prefs(getContext()).edit().putBoolean("monitorEnabled", true).commit(); PriceAlarmService.launch(getContext(), enabled ? "START" : "STOP"); call.resolve(); }
    /**
     * The service's TEST action rings the saved testAlarm 15 seconds later.
     */
    @PluginMethod public void testAlarm(PluginCall call) { AlarmStore.prefs(getContext()).edit().putString("testAlarm", call.getObject("alarm", new JSObject()).toString()).commit(); PriceAlarmService.launch(getContext(), "TEST"); call.resolve(); }
    @PluginMethod public void getStatus(PluginCall call) { SharedPreferences p = AlarmStore.prefs(getContext()); call.resolve(new JSObject().put("running", PriceAlarmService.running()).put("monitorEnabled", p.getBoolean("monitorEnabled", false)).put("initialized", p.getBoolean("initialized", false)).put("heartbeat", p.getLong("heartbeat", 0)).put("lastSuccess", p.getLong("lastSuccess", 0)).put("lastError", p.getString("lastError", "")).put("audioWarning", p.getString("audioWarning", "")).put("alarms", AlarmStore.alarms(getContext()))); }
    @PluginMethod public void pickRingtone(PluginCall call) { startActivityForResult(call, new Intent(getContext(), AlarmRingtoneActivity.class).putExtra("uri", call.getString("uri")).putExtra("name", call.getString("name")), "ringtonePicked"); }
    /**
     * Apply answers OK with uri and name; anything else is a cancel.
     */
    @ActivityCallback private void ringtonePicked(PluginCall call, ActivityResult result) { Intent data = result.getData(); if (result.getResultCode() == Activity.RESULT_OK && data != null) call.resolve(new JSObject().put("uri", data.getStringExtra("uri")).put("name", data.getStringExtra("name"))); else call.reject("cancelled"); }
    @PluginMethod public void setAlarmVolumeKeys(PluginCall call) { boolean active = call.getBoolean("active", false); getActivity().runOnUiThread(() -> { ((MainActivity) getActivity()).setAlarmVolumeKeys(active); call.resolve(); }); }
    /**
     * The channels are created again so their names follow the new language.
     */
    @PluginMethod public void setLanguage(PluginCall call) { AlarmStore.prefs(getContext()).edit().putString("language", call.getString("language", "auto")).commit(); PriceAlarmService.channels(getContext()); call.resolve(); }
}
