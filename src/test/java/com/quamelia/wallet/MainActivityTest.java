/*
 * Starts MainActivity through Host's WebView setup and checks what the activity wires up. Both
 * plugins are registered with the bridge, the app URL is loaded and the window carries
 * FLAG_SECURE. Back presses are handed to the page as a cancelable event, and the page can switch
 * the volume keys to the alarm stream.
 */
package com.quamelia.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class MainActivityTest {
    @Test public void startOpensTheBridgeWithBothPluginsAndASecureWindow() {
        MainActivity activity = Host.start().get();
        assertNotNull(activity.getBridge().getPlugin("PriceAlarms"));
        assertNotNull(activity.getBridge().getPlugin("WalletSecurity"));
        // The shadow WebView records the last URL it loaded, so this shows the WebView opened the
        // bridge's own app URL.
        assertEquals(activity.getBridge().getAppUrl(), ((ShadowWebView) shadowOf(activity.getBridge().getWebView())).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test public void backGoesToThePageAndLeavesOnlyOnItsTrue() {
        MainActivity activity = Host.start().get();
        ShadowWebView page = shadowOf(activity.getBridge().getWebView());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The page's answer comes back as the string result of evaluating this script, handed to
        // the recorded callback.
        assertEquals("window.dispatchEvent(new Event('quamelia-back',{cancelable:true}))", page.getLastEvaluatedJavascript());
        // A "false" answer keeps the task in front; the task moves to the back only after the
        // "true" answer below.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void volumeKeysFollowThePageAndSurviveAResume() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        // Host.call idles the main looper, so the plugin's UI-thread work has run before the
        // pause.
        Host.call(controller.get(), "PriceAlarms", "setAlarmVolumeKeys", new JSObject().put("active", true));
        controller.pause().resume();
        // The alarm stream must still be selected after the pause and resume cycle.
        assertEquals(AudioManager.STREAM_ALARM, controller.get().getVolumeControlStream());
        Host.call(controller.get(), "PriceAlarms", "setAlarmVolumeKeys", new JSObject().put("active", false));
        // Turning the keys off restores the default stream type.
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, controller.get().getVolumeControlStream());
    }
}
