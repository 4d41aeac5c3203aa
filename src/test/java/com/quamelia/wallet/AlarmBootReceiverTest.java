/*
 * Checks under Robolectric that system broadcasts start PriceAlarmService with the RESUME action
 * only while monitorEnabled is set and an active alarm is stored. Boot and package replacement
 * both resume the service, and a timezone change starts nothing.
 */
package com.quamelia.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmBootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast and runs the main looper so the receiver handles it, then returns the
     * next service start the shadow recorded, or null if none was recorded.
     */
    private Intent broadcast(String action) { app.sendBroadcast(new Intent(action)); shadowOf(Looper.getMainLooper()).idle(); return shadowOf(app).getNextStartedService(); }

    @Test public void bootResumesMonitoringOnlyWhenEnabledWithAnActiveAlarm() throws Exception {
        AlarmStore.patch(app, new JSONArray().put(new JSONObject("{id:'a',symbol:'BTC',instId:'BTC-USDT-SWAP',marketType:'SWAP',enabled:true,target:110}")), new JSONArray());
        // A stored active alarm alone starts nothing while monitorEnabled is still unset.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        AlarmStore.prefs(app).edit().putBoolean("monitorEnabled", true).commit();
        Intent started = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("RESUME", started.getAction());
        assertEquals(PriceAlarmService.class.getName(), started.getComponent().getClassName());
        assertEquals("RESUME", broadcast(Intent.ACTION_MY_PACKAGE_REPLACED).getAction());
        assertNull(broadcast(Intent.ACTION_TIMEZONE_CHANGED));
        // Deleting alarm a leaves no active alarm, so boot starts nothing even with monitorEnabled
        // still true.
        AlarmStore.patch(app, new JSONArray(), new JSONArray().put("a"));
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }
}
