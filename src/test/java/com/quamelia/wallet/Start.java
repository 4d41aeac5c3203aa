package com.quamelia.wallet;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, not a test: Robolectric is the Android host here, so this launches MainActivity as
 * Android does (create, start, resume) and prints what it shows: the bridge's URL and its plugins.
 * Run by `mvn -q test-compile exec:exec@start`.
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
    }
}
