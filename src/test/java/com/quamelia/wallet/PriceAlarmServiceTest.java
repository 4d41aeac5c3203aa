/*
 * Exercises the price alarm path under Robolectric. Alarms are stored with AlarmStore, a local
 * HTTP server answers the tickers request, and the service is started with an action. Because the
 * service's result arrives asynchronously, the test polls the notification shadow until the
 * expected text shows up. The service writes its state (lastSuccess, lastError, heartbeat,
 * ringing, the pending queue) to the same preferences the assertions read. Other tests call
 * AlarmStore and AlarmThreshold directly to pin down the freshness, crossing, rearm and queue
 * rules.
 */
package com.quamelia.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PriceAlarmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ServiceController<PriceAlarmService> service;
    private HttpServer feed;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread
     * changes them between polls.
     */
    private volatile int status;
    private volatile String body;

    /**
     * Runs after each test so no service or server outlives it; stop(0) does not wait for open
     * exchanges.
     */
    @After public void stop() { if (service != null) service.destroy(); if (feed != null) feed.stop(0); }

    /**
     * Serves the tickers feed on this machine, the answer read at each request, and points the app at it.
     */
    private void serve(int status, String body) throws IOException {
        this.status = status;
        this.body = body;
        // Later calls in the same test reuse the running server and its stored URL and change only
        // the answer.
        if (feed != null) return;
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> { byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(this.status, bytes.length); exchange.getResponseBody().write(bytes); exchange.close(); });
        feed.start();
        AlarmStore.prefs(app).edit().putString("tickersUrl", "http://127.0.0.1:" + feed.getAddress().getPort() + "/api/v5/market/tickers?instType=SWAP").commit();
    }

    /**
     * Builds one answer with code "0" and a single ticker whose last and ts are strings; for
     * example a last of 100 is written as "100.0".
     */
    private static String ticker(String instId, double last, long ts) { return "{\"code\":\"0\",\"data\":[{\"instId\":\"" + instId + "\",\"last\":\"" + last + "\",\"ts\":\"" + ts + "\"}]}"; }

    /**
     * Each start destroys the previous service, so a new instance handles the action, delivered
     * with start id 1.
     */
    private void start(String action) { if (service != null) service.destroy(); service = Robolectric.buildService(PriceAlarmService.class, new Intent(app, PriceAlarmService.class).setAction(action)).create().startCommand(0, 1); }

    /**
     * Tries up to 600 times at 25 ms intervals, about 15 s, running the main looper each round.
     * Only a notification with this id and exactly this text ends the wait. On a timeout the
     * failure message carries lastError.
     */
    private Notification waitFor(int id, String text) throws InterruptedException { for (int i = 0; i < 600; i++) { shadowOf(Looper.getMainLooper()).idle(); Notification n = shadowOf(notifications).getNotification(id); if (n != null && text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n; Thread.sleep(25); } throw new AssertionError(id + ": " + AlarmStore.prefs(app).getString("lastError", null)); }

    /**
     * Stores the alarms as upserts with no deletes and sets monitorEnabled.
     */
    private void monitor(JSONObject... alarms) throws Exception { JSONArray list = new JSONArray(); for (JSONObject alarm : alarms) list.put(alarm); AlarmStore.patch(app, list, new JSONArray()); AlarmStore.prefs(app).edit().putBoolean("monitorEnabled", true).commit(); }

    /**
     * Copies the plugin test's alarm through its string so the result is a plain JSONObject, then
     * adds a ringtone value.
     */
    private static JSONObject alarm(String id, String symbol, double target) throws Exception { return new JSONObject(PriceAlarmsPluginTest.alarm(id, symbol, target).put("ringtone", "无铃声").toString()); }

    @Test public void aPollThatCrossesTheTargetRingsTheAlarmScreenUntilDismissed() throws Exception {
        // Both alarms target 110 on the same instrument; announce turns on the spoken text, and
        // deleteAfter makes the second alarm go away once it fires.
        monitor(alarm("a", "BTC", 110).put("announce", true), alarm("gone", "BTC", 110).put("deleteAfter", true));
        serve(200, ticker("BTC-USDT-SWAP", 100, System.currentTimeMillis()));
        start("START");
        // The first price only records the baseline.
        waitFor(1001, "OKX connected · Checking every 15 s · Keeps monitoring on the lock screen");
        // After the baseline poll the flag is cleared, nothing is queued and notification 1002 is
        // not showing.
        assertFalse(AlarmStore.alarms(app).getJSONObject(0).getBoolean("pendingBaseline"));
        assertEquals(0, AlarmStore.pending(app).length());
        assertNull(shadowOf(notifications).getNotification(1002));
        serve(200, ticker("BTC-USDT-SWAP", 111, System.currentTimeMillis()));
        // A fresh service polls again, and 111 crosses the 110 target from the 100 baseline.
        start("RESUME");
        // Both alarms cross; the first rings, the second waits behind it.
        Notification ring = waitFor(1002, "Target 110 USDT · Tap to dismiss the alarm");
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // The shadow speech engine speaks only after the test reports a successful init by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("BTC has reached the target price of 110 USDT. ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // The full-screen intent of the ring notification opens PriceAlarmActivity.
        assertEquals(PriceAlarmActivity.class.getName(), shadowOf(ring.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(AlarmStore.prefs(app).getLong("lastSuccess", 0) > 0);
        assertEquals("", AlarmStore.prefs(app).getString("lastError", null));
        // Alarm "gone" has been removed, "a" is disabled because it does not repeat, and the
        // second crossing waits in the pending queue.
        JSONArray alarms = AlarmStore.alarms(app);
        assertEquals(1, alarms.length());
        assertFalse(alarms.getJSONObject(0).getBoolean("enabled"));
        assertEquals(1, AlarmStore.pending(app).length());
        ActivityController<PriceAlarmActivity> screen = Robolectric.buildActivity(PriceAlarmActivity.class, shadowOf(ring.fullScreenIntent).getSavedIntent()).setup();
        assertTrue(shadowOf(screen.get()).getShowWhenLocked() && shadowOf(screen.get()).getTurnScreenOn());
        LinearLayout root = (LinearLayout) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("BTC price alert", ((TextView) root.getChildAt(0)).getText().toString());
        // Child 3 is the dismiss button, after the three text views.
        root.getChildAt(3).performClick();
        assertTrue(screen.get().isFinishing());
        Intent dismiss = shadowOf(app).getNextStartedService();
        assertEquals("DISMISS", dismiss.getAction());
        // Delivers the recorded DISMISS intent to the running service as start id 2. The queued
        // alarm then becomes the ringing one, carrying the price it crossed at.
        service.withIntent(dismiss).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject next = new JSONObject(AlarmStore.prefs(app).getString("ringing", null));
        assertEquals("gone", next.getString("id"));
        assertEquals(111, next.getDouble("triggeredPrice"), 0);
        assertEquals(0, AlarmStore.pending(app).length());
        // Five minutes on, the ring dismisses itself and, with nothing left, the screen closes at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(AlarmStore.prefs(app).getString("ringing", null));
        assertNull(shadowOf(notifications).getNotification(1002));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // With ringing cleared, the activity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(PriceAlarmActivity.class).setup().get().isFinishing());
    }

    @Test public void aFeedThatFailsOrIsStaleSetsLastErrorAndQueuesNothing() throws Exception {
        monitor(alarm("a", "BTC", 110));
        // Takes the baseline at 100 directly, so an accepted answer of 111 would cross the target.
        AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 100.0));
        long now = System.currentTimeMillis();
        String crossing = ticker("BTC-USDT-SWAP", 111, now);
        // Three rejected answers: an HTTP 500, a body whose code is not "0", and a ticker stamped
        // 60 s old, which fails the freshness rule tested below.
        Object[][] feeds = {{500, crossing}, {200, crossing.replace("\"code\":\"0\"", "\"code\":\"50011\"")}, {200, ticker("BTC-USDT-SWAP", 111, now - 60000)}};
        for (Object[] answer : feeds) {
            // lastError and the notifications are cleared each round, so waitFor cannot match what
            // an earlier round left.
            AlarmStore.prefs(app).edit().putString("lastError", "").commit();
            notifications.cancelAll();
            serve((Integer) answer[0], (String) answer[1]);
            start("RESUME");
            waitFor(1001, "Market connection failed · Retrying, please check the network");
            // lastError keeps the untranslated text while the notification shows the English one.
            assertEquals("行情连接失败，正在重试；离线期间无法判断价格", AlarmStore.prefs(app).getString("lastError", null));
            assertEquals(0, AlarmStore.pending(app).length());
        }
        // No poll succeeded, so lastSuccess is still 0, while heartbeat shows the service did run.
        assertEquals(0, AlarmStore.prefs(app).getLong("lastSuccess", 0));
        assertTrue(AlarmStore.prefs(app).getLong("heartbeat", 0) > 0);
    }

    @Test public void freshnessTargetAndActiveRules() throws Exception {
        long now = 1_800_000_000_000L;
        // A ticker counts as fresh when it is less than 60000 ms old and at most 10000 ms ahead:
        // now-59999 passes, now-60000 fails, now+10000 passes, now+10001 fails.
        assertTrue(AlarmThreshold.fresh(1, now - 59999, now));
        assertFalse(AlarmThreshold.fresh(1, now - 60000, now));
        assertTrue(AlarmThreshold.fresh(1, now + 10000, now));
        assertFalse(AlarmThreshold.fresh(1, now + 10001, now));
        // Reaching the target exactly counts in both directions; 0.01 short does not.
        assertTrue(AlarmThreshold.matches("above", 110, 110) && AlarmThreshold.matches("below", 110, 110));
        assertFalse(AlarmThreshold.matches("above", 109.99, 110) || AlarmThreshold.matches("below", 110.01, 110));
        assertTrue(AlarmStore.active(alarm("a", "BTC", 110)));
        // active accepts only the SWAP id built from the alarm's own symbol, so a spot-style id or
        // another coin's id makes the alarm inactive.
        assertFalse(AlarmStore.active(alarm("a", "BTC", 110).put("instId", "BTC-USDT")));
        assertFalse(AlarmStore.active(alarm("a", "BTC", 110).put("instId", "ETH-USDT-SWAP")));
    }

    @Test public void evaluateFiresOnceOnCrossingAndRearmsARepeatingAlarm() throws Exception {
        monitor(alarm("once", "BTC", 110), alarm("again", "BTC", 110).put("repeat", true), alarm("spot", "BTC", 110).put("marketType", "SPOT"));
        assertEquals(0, AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 100.0)).length());
        // The 100 call only takes the baseline. At 110 "once" and "again" fire, and the SPOT alarm
        // never does.
        assertEquals(2, AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 110.0)).length());
        // Staying above the target fires nothing more, so a non-repeating alarm fires only once.
        assertEquals(0, AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 112.0)).length());
        // Dropping back below the target rearms only the repeating alarm.
        AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 100.0));
        JSONArray again = AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 111.0));
        assertEquals(1, again.length());
        assertEquals("again", again.getJSONObject(0).getString("id"));
        // The queue holds all three firings: two at 110 and one at 111.
        assertEquals(3, AlarmStore.pending(app).length());
    }

    @Test public void takeRingIsFirstInFirstOutAndHoldsTheRingingAlarmForFiveMinutes() throws Exception {
        AlarmStore.enqueue(app, alarm("1", "BTC", 1));
        AlarmStore.enqueue(app, alarm("2", "ETH", 2));
        // takeRing returns the queue's head and keeps returning the ringing alarm for 300000 ms
        // from ringStarted. At 290000 ms it is still alarm 1; at 300000 ms it moves on to alarm 2.
        assertEquals("1", AlarmStore.takeRing(app).getString("id"));
        AlarmStore.prefs(app).edit().putLong("ringStarted", System.currentTimeMillis() - 290000).commit();
        assertEquals("1", AlarmStore.takeRing(app).getString("id"));
        AlarmStore.prefs(app).edit().putLong("ringStarted", System.currentTimeMillis() - 300000).commit();
        assertEquals("2", AlarmStore.takeRing(app).getString("id"));
        // With ringing removed and the queue empty, takeRing returns null.
        AlarmStore.prefs(app).edit().remove("ringing").commit();
        assertNull(AlarmStore.takeRing(app));
    }
}
