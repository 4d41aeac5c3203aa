/*
 * Hosts the Capacitor web app. It registers the two native plugins, tracks whether the activity is
 * in the foreground, and lets the web page decide what the back button does.
 */
package com.quamelia.wallet;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private boolean alarmVolumeKeys; static volatile boolean visible;
    public void setAlarmVolumeKeys(boolean active) { alarmVolumeKeys = active; setVolumeControlStream(active ? AudioManager.STREAM_ALARM : AudioManager.USE_DEFAULT_STREAM_TYPE); }
    /**
     * Reapplies the stored choice so the volume keys still control the right stream after the
     * activity returns.
     */
    @Override public void onResume() { super.onResume(); visible = true; setAlarmVolumeKeys(alarmVolumeKeys); }
    @Override public void onPause() { visible = false; super.onPause(); }
    /**
     * Plugins are registered before super.onCreate so the bridge it builds includes them.
     * dispatchEvent returns true unless a listener cancels the event. Only then is the task moved
     * to the background instead of the activity finishing.
     */
    @Override public void onCreate(Bundle savedInstanceState) { registerPlugin(PriceAlarmsPlugin.class); registerPlugin(WalletSecurityPlugin.class); super.onCreate(savedInstanceState); if (Build.VERSION.SDK_INT >= 31) getSplashScreen().setOnExitAnimationListener(splashScreen -> splashScreen.remove()); getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('quamelia-back',{cancelable:true}))", value -> { if ("true".equals(value)) moveTaskToBack(true); }); } }); }
}
