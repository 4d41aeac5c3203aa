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
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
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

    @After public void stop() { if (service != null) service.destroy(); if (feed != null) feed.stop(0); }

    /**
     * Serves the tickers feed on this machine: the feed's https address is pointed at it.
     */
    private void serve(String body) throws IOException {
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> { byte[] bytes = body.getBytes(StandardCharsets.UTF_8); exchange.sendResponseHeaders(200, bytes.length); exchange.getResponseBody().write(bytes); exchange.close(); });
        feed.start();
        System.setProperty("quamelia.feed", "http://127.0.0.1:" + feed.getAddress().getPort());
        try { URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() { @Override protected URLConnection openConnection(URL url) throws IOException { return new URL(System.getProperty("quamelia.feed") + url.getFile()).openConnection(); } } : null); } catch (Error alreadySet) { }
    }

    private static String ticker(String instId, double last, long ts) { return "{\"code\":\"0\",\"data\":[{\"instId\":\"" + instId + "\",\"last\":\"" + last + "\",\"ts\":\"" + ts + "\"}]}"; }

    private void start(String action) { service = Robolectric.buildService(PriceAlarmService.class, new Intent(app, PriceAlarmService.class).setAction(action)).create().startCommand(0, 1); }

    private Notification waitFor(int id, String text) throws InterruptedException { for (int i = 0; i < 600; i++) { shadowOf(Looper.getMainLooper()).idle(); Notification n = shadowOf(notifications).getNotification(id); if (n != null && (text == null || text.equals(n.extras.getString(Notification.EXTRA_TEXT)))) return n; Thread.sleep(25); } throw new AssertionError(id + ": " + AlarmStore.prefs(app).getString("lastError", null)); }

    private void monitor(JSONObject... alarms) throws Exception { JSONArray list = new JSONArray(); for (JSONObject alarm : alarms) list.put(alarm); AlarmStore.patch(app, list, new JSONArray()); AlarmStore.prefs(app).edit().putBoolean("monitorEnabled", true).commit(); }

    private static JSONObject alarm(String id, String symbol, double target) throws Exception { return new JSONObject(PriceAlarmsPluginTest.alarm(id, symbol, target).put("ringtone", "无铃声").toString()); }

    @Test public void aPollThatCrossesTheTargetRingsTheAlarmScreenUntilDismissed() throws Exception {
        monitor(alarm("a", "BTC", 110));
        AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 100.0));
        AlarmStore.enqueue(app, alarm("q", "ETH", 5).put("announce", true));
        serve(ticker("BTC-USDT-SWAP", 111, System.currentTimeMillis()));
        start("START");
        // The queued ETH alarm rings first; the crossing BTC alarm waits behind it.
        Notification ring = waitFor(1002, "Target 5 USDT · Tap to dismiss the alarm");
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("ETH has reached the target price of 5 USDT. ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(PriceAlarmActivity.class.getName(), shadowOf(ring.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        waitFor(1001, "OKX connected · Checking every 15 s · Keeps monitoring on the lock screen");
        assertTrue(AlarmStore.prefs(app).getLong("lastSuccess", 0) > 0);
        assertEquals("", AlarmStore.prefs(app).getString("lastError", null));
        assertFalse(AlarmStore.alarms(app).getJSONObject(0).getBoolean("enabled"));
        ActivityController<PriceAlarmActivity> screen = Robolectric.buildActivity(PriceAlarmActivity.class, shadowOf(ring.fullScreenIntent).getSavedIntent()).setup();
        assertTrue(shadowOf(screen.get()).getShowWhenLocked() && shadowOf(screen.get()).getTurnScreenOn());
        LinearLayout root = (LinearLayout) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("ETH price alert", ((TextView) root.getChildAt(0)).getText().toString());
        root.getChildAt(3).performClick();
        assertTrue(screen.get().isFinishing());
        Intent dismiss = shadowOf(app).getNextStartedService();
        assertEquals("DISMISS", dismiss.getAction());
        service.withIntent(dismiss).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject next = new JSONObject(AlarmStore.prefs(app).getString("ringing", null));
        assertEquals("BTC", next.getString("symbol"));
        assertEquals(111, next.getDouble("triggeredPrice"), 0);
        assertEquals("BTC price alert", shadowOf(notifications).getNotification(1002).extras.getString(Notification.EXTRA_TITLE));
        // Five minutes on, the ring dismisses itself and, with nothing left, the screen closes at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(AlarmStore.prefs(app).getString("ringing", null));
        assertNull(shadowOf(notifications).getNotification(1002));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(Robolectric.buildActivity(PriceAlarmActivity.class).setup().get().isFinishing());
    }

    @Test public void aStaleQuoteIsAFailedPoll() throws Exception {
        monitor(alarm("a", "BTC", 110));
        serve(ticker("BTC-USDT-SWAP", 111, System.currentTimeMillis() - 60000));
        start("RESUME");
        waitFor(1001, "Market connection failed · Retrying, please check the network");
        assertEquals(0, AlarmStore.prefs(app).getLong("lastSuccess", 0));
        assertTrue(AlarmStore.prefs(app).getLong("heartbeat", 0) > 0);
        assertTrue(AlarmStore.alarms(app).getJSONObject(0).getBoolean("pendingBaseline"));
    }

    @Test public void evaluateFiresOnceOnCrossingAndHonoursRepeatAndDeleteAfter() throws Exception {
        monitor(alarm("once", "BTC", 110), alarm("again", "BTC", 110).put("repeat", true), alarm("gone", "BTC", 110).put("deleteAfter", true), alarm("spot", "BTC", 110).put("marketType", "SPOT"));
        assertEquals(0, AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 100.0)).length());
        assertEquals(3, AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 110.0)).length());
        assertEquals(0, AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 112.0)).length());
        JSONArray alarms = AlarmStore.alarms(app);
        assertEquals(3, alarms.length());
        assertFalse(alarms.getJSONObject(0).getBoolean("enabled"));
        assertEquals("spot", alarms.getJSONObject(2).getString("id"));
        AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 100.0));
        JSONArray again = AlarmStore.evaluate(app, Collections.singletonMap("BTC-USDT-SWAP", 111.0));
        assertEquals("again", again.getJSONObject(0).getString("id"));
        assertEquals(4, AlarmStore.pending(app).length());
    }

    @Test public void takeRingIsFirstInFirstOutAndHoldsTheRingingAlarmForFiveMinutes() throws Exception {
        AlarmStore.enqueue(app, alarm("1", "BTC", 1));
        AlarmStore.enqueue(app, alarm("2", "ETH", 2));
        assertEquals("1", AlarmStore.takeRing(app).getString("id"));
        AlarmStore.prefs(app).edit().putLong("ringStarted", System.currentTimeMillis() - 290000).commit();
        assertEquals("1", AlarmStore.takeRing(app).getString("id"));
        AlarmStore.prefs(app).edit().putLong("ringStarted", System.currentTimeMillis() - 300000).commit();
        assertEquals("2", AlarmStore.takeRing(app).getString("id"));
        AlarmStore.prefs(app).edit().remove("ringing").commit();
        assertNull(AlarmStore.takeRing(app));
    }
}
