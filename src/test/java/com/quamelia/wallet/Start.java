package com.quamelia.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, not a test: Robolectric is the Android host here, so this launches MainActivity as
 * Android does (create, start, resume) and prints what it shows: the bridge's URL and its plugins.
 * Run by `mvn -q test-compile exec:exec@start`. With `-Dtickers=<feed URL>` (stubs/TickerFeed.java
 * serves one) it then points the app at that feed and keeps monitoring, see monitor().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class Start {
    public static void main(String[] args) { System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1); }

    @Test @SuppressWarnings("unchecked") public void start() throws Exception {
        MainActivity activity = Host.start().get();
        Bridge bridge = activity.getBridge();
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + ", resumed: " + activity.getLifecycle().getCurrentState());
        System.out.println("Bridge loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        for (PluginHandle plugin : new TreeMap<>((Map<String, PluginHandle>) plugins.get(bridge)).values()) System.out.println("Plugin " + plugin.getId() + ": " + plugin.getPluginClass().getName());
        if (!System.getProperty("tickers", "").isEmpty()) monitor(activity, System.getProperty("tickers"));
    }

    /**
     * Sets the feed's address (the tickersUrl preference); the page's part is one alarm, BTC at
     * 100000, and monitoring on; Android's part is starting the service it asks for. Runs until
     * stopped, printing the monitoring notification and each ring as they change.
     */
    private static void monitor(MainActivity activity, String tickers) throws Exception {
        AlarmStore.prefs(activity).edit().putString("tickersUrl", tickers).commit();
        Host.call(activity, "PriceAlarms", "syncAlarms", new JSObject().put("upserts", new JSArray().put(new JSObject().put("id", "start").put("symbol", "BTC").put("instId", "BTC-USDT-SWAP").put("marketType", "SWAP").put("enabled", true).put("target", 100000))));
        Host.call(activity, "PriceAlarms", "setMonitoring", new JSObject().put("enabled", true));
        Robolectric.buildService(PriceAlarmService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (String shown = ""; ; Thread.sleep(500)) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification monitoring = shadowOf(notifications).getNotification(1001), ring = shadowOf(notifications).getNotification(1002);
            String now = "Monitoring: " + monitoring.extras.getString(Notification.EXTRA_TEXT) + (ring == null ? "" : " | Ringing: " + ring.extras.getString(Notification.EXTRA_TITLE) + ", " + ring.extras.getString(Notification.EXTRA_TEXT));
            if (!now.equals(shown)) System.out.println(shown = now);
        }
    }
}
