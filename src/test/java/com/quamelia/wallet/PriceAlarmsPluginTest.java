/*
 * Calls PriceAlarmsPlugin methods through Host.call the way the page does and checks three things:
 * AlarmStore preferences, the service starts the shadow records, and the answer each call resolves
 * or rejects. A content provider registered under the media authority supplies alarm sounds for
 * the ringtone picker. The language tests read AppLocale's translations and the picker's layout
 * direction.
 */
package com.quamelia.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class PriceAlarmsPluginTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own MainActivity with the
     * Host shadow in place.
     */
    private final MainActivity activity = Host.start().get();

    /**
     * A minimal alarm that syncAlarms keeps. Its instId is the symbol followed by -USDT-SWAP, so
     * BTC gives BTC-USDT-SWAP, the form AlarmStore.active accepts.
     */
    static JSObject alarm(String id, String symbol, double target) { return new JSObject().put("id", id).put("symbol", symbol).put("instId", symbol + "-USDT-SWAP").put("marketType", "SWAP").put("enabled", true).put("target", target); }
    /**
     * Searches the stored list by id and returns null when no entry matches.
     */
    private JSONObject stored(String id) { JSONArray alarms = AlarmStore.alarms(activity); for (int i = 0; i < alarms.length(); i++) if (alarms.optJSONObject(i).optString("id").equals(id)) return alarms.optJSONObject(i); return null; }
    private void sync(JSObject... upserts) throws Exception { sync(new JSArray(), upserts); }
    /**
     * Upserts and deletes go together in one syncAlarms call.
     */
    private void sync(JSArray deletes, JSObject... upserts) throws Exception { JSArray list = new JSArray(); for (JSObject upsert : upserts) list.put(upsert); Host.call(activity, "PriceAlarms", "syncAlarms", new JSObject().put("upserts", list).put("deletes", deletes)); }

    @Test public void syncAlarmsKeepsValidAlarmsOnly() throws Exception {
        // Alarm b is dropped because its symbol makes instId BTC/ETH-USDT-SWAP, and c because its
        // target is 0. Only a is kept, marked to take a baseline first.
        sync(alarm("a", "BTC", 110), alarm("b", "BTC/ETH", 110), alarm("c", "ETH", 0));
        assertEquals(1, AlarmStore.alarms(activity).length());
        assertTrue(stored("a").getBoolean("pendingBaseline"));
        assertTrue(AlarmStore.hasActive(activity));
    }

    @Test public void reArmingSetsABaselineAndADeletedIdThatIsUpsertedSurvives() throws Exception {
        sync(alarm("a", "BTC", 110).put("armedAt", 1), alarm("b", "ETH", 5));
        // Evaluating at 100 takes a's baseline and clears its pendingBaseline.
        AlarmStore.evaluate(activity, java.util.Collections.singletonMap("BTC-USDT-SWAP", 100.0));
        // Sending the same armedAt again keeps the cleared flag.
        sync(alarm("a", "BTC", 110).put("armedAt", 1));
        assertFalse(stored("a").optBoolean("pendingBaseline"));
        // A new armedAt sets the baseline flag again.
        sync(alarm("a", "BTC", 110).put("armedAt", 2));
        assertTrue(stored("a").getBoolean("pendingBaseline"));
        // An id that is both deleted and upserted survives with the upserted target, while b,
        // which is only deleted, is gone.
        sync((JSArray) new JSArray().put("a").put("b"), alarm("a", "BTC", 120));
        assertEquals(120, stored("a").getDouble("target"), 0);
        assertNull(stored("b"));
    }

    @Test public void setMonitoringStartsTheServiceAndStopTurnsItOff() throws Exception {
        Host.call(activity, "PriceAlarms", "setMonitoring", new JSObject().put("enabled", true));
        assertTrue(AlarmStore.prefs(activity).getBoolean("monitorEnabled", false));
        assertEquals(PriceAlarmService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // The plugin writes only true itself; STOP reaches the service, which clears
        // monitorEnabled and stops itself.
        Host.call(activity, "PriceAlarms", "setMonitoring", new JSObject().put("enabled", false));
        ServiceController<PriceAlarmService> service = Robolectric.buildService(PriceAlarmService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertFalse(AlarmStore.prefs(activity).getBoolean("monitorEnabled", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test public void testAlarmRingsFifteenSecondsLaterAsATest() throws Exception {
        // The alarm is saved as testAlarm and the service's TEST action rings it; at 14 s nothing
        // is ringing yet.
        Host.call(activity, "PriceAlarms", "testAlarm", new JSObject().put("alarm", alarm("t", "BTC", 110).put("ringtone", "无铃声")));
        ServiceController<PriceAlarmService> service = Robolectric.buildService(PriceAlarmService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(AlarmStore.prefs(activity).getString("ringing", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject ringing = new JSONObject(AlarmStore.prefs(activity).getString("ringing", null));
        // The rung alarm keeps the given target, but its symbol and note are replaced by test
        // text.
        assertEquals("Test", ringing.getString("symbol"));
        assertEquals("Lock screen ring test · No trade, no alarm change", ringing.getString("note"));
        assertEquals(110, ringing.getDouble("target"), 0);
        service.destroy();
    }

    @Test public void getStatusReportsWhatTheServiceWrote() throws Exception {
        // The sync sets initialized, and the other values are written by hand; running is false
        // because no service was started in this test.
        sync(alarm("a", "BTC", 110));
        AlarmStore.prefs(activity).edit().putBoolean("monitorEnabled", true).putLong("heartbeat", 5).putLong("lastSuccess", 4).putString("lastError", "offline").putString("audioWarning", "muted").commit();
        JSObject status = Host.call(activity, "PriceAlarms", "getStatus", new JSObject());
        assertFalse(status.getBoolean("running"));
        assertTrue(status.getBoolean("monitorEnabled") && status.getBoolean("initialized"));
        assertEquals(5, status.getLong("heartbeat"));
        assertEquals(4, status.getLong("lastSuccess"));
        assertEquals("offline", status.getString("lastError"));
        assertEquals("muted", status.getString("audioWarning"));
        assertEquals("a", status.getJSONArray("alarms").getJSONObject(0).getString("id"));
    }

    /**
     * The host's media provider, as a stand-in: alarm sounds as rows of id, title and base uri.
     */
    public static class Sounds extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only a uri containing "internal" returns a row (id 7, Dawn, with its base uri); any
         * other uri gets no rows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"}); if (uri.toString().contains("internal")) rows.addRow(new Object[]{7, "Dawn", "content://media/internal/audio/media", "dawn"}); return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test public void pickRingtoneAnswersWithWhatApplyReturned() throws Exception {
        Robolectric.setupContentProvider(Sounds.class, "media");
        JSObject answer = Host.call(activity, "PriceAlarms", "pickRingtone", new JSObject().put("uri", "content://music/1").put("name", "Mine"));
        // pickRingtone starts AlarmRingtoneActivity for a result, and the call stays open until
        // that result is delivered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        AlarmRingtoneActivity picker = Robolectric.buildActivity(AlarmRingtoneActivity.class, request.intent).setup().get();
        // The radio group is the only child of a ScrollView that is child 5 of the picker's root
        // layout.
        RadioGroup list = (RadioGroup) ((android.widget.ScrollView) ((android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(5)).getChildAt(0);
        // The rows fill in asynchronously, so the test waits up to about 10 s for four rows.
        for (int i = 0; i < 500 && list.getChildCount() < 4; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        // The custom sound passed in, Mine, is row 3 and starts checked; the provider's Dawn is
        // row 2.
        assertEquals("Mine", ((RadioButton) list.getChildAt(3)).getText().toString());
        assertTrue(((RadioButton) list.getChildAt(3)).isChecked());
        RadioButton dawn = (RadioButton) list.getChildAt(2);
        assertEquals("Dawn", dawn.getText().toString());
        dawn.performClick();
        Button apply = (Button) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(6)).getChildAt(1);
        assertEquals("Apply", apply.getText().toString());
        apply.performClick();
        assertTrue(picker.isFinishing());
        // The call has no answer until the picker's result is delivered.
        assertEquals(0, answer.length());
        // The shadow hands the picker's result back to MainActivity, which routes it to the
        // plugin's ringtonePicked callback.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://media/internal/audio/media/7", answer.getString("uri"));
        assertEquals("Dawn", answer.getString("name"));
        answer = Host.call(activity, "PriceAlarms", "pickRingtone", new JSObject());
        // A cancel result rejects with the message "cancelled", which Host.call stores under
        // error.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", answer.getJSONObject("error").getString("message"));
    }

    @Test public void setLanguageChangesTheLocaleAndItsText() throws Exception {
        // Before any setLanguage call the locale resolves to en under the test configuration.
        assertEquals("en", AppLocale.locale(activity));
        Host.call(activity, "PriceAlarms", "setLanguage", new JSObject().put("language", "ja"));
        assertEquals("ja", AppLocale.locale(activity));
        // Under ja this template still comes back in English.
        assertEquals("BTC price alert", AppLocale.text(activity, "{0} 价格提醒", "BTC"));
        // An unknown template comes back unchanged, and only the placeholders that have arguments
        // are filled, so {1} stays when one argument is given.
        assertEquals("未知 {0} {1}", AppLocale.text(activity, "未知 {0} {1}"));
        assertEquals("未知 7 {1}", AppLocale.text(activity, "未知 {0} {1}", 7));
        Host.call(activity, "PriceAlarms", "setLanguage", new JSObject().put("language", "zh-CN"));
        // Under zh-CN the template's own text is returned, with the argument filled in.
        assertEquals("BTC 价格提醒", AppLocale.text(activity, "{0} 价格提醒", "BTC"));
        Host.call(activity, "PriceAlarms", "setLanguage", new JSObject().put("language", "ar"));
        // Arabic lays out the picker's root view right to left.
        android.view.View root = ((android.view.ViewGroup) Robolectric.buildActivity(AlarmRingtoneActivity.class).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(android.view.View.LAYOUT_DIRECTION_RTL, root.getLayoutDirection());
        Host.call(activity, "PriceAlarms", "setLanguage", new JSObject().put("language", "auto"));
        assertEquals("en", AppLocale.locale(activity));
    }

    /**
     * With the system locale set to Chinese (Hong Kong), the default language resolves to zh-TW.
     */
    @Test @Config(qualifiers = "zh-rHK") public void systemChineseMapsToTraditionalOrSimplified() {
        assertEquals("zh-TW", AppLocale.locale(activity));
    }
}
