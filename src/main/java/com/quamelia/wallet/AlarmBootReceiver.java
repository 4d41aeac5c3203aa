/*
 * Restarts price-alarm monitoring after a device boot or an app update, but only when the
 * monitorEnabled preference is set and AlarmStore reports an active alarm.
 */
package com.quamelia.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean resumeAction = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
        if (resumeAction && AlarmStore.prefs(context).getBoolean("monitorEnabled", false) && AlarmStore.hasActive(context)) {
            try {
                PriceAlarmService.launch(context, "RESUME");
            } catch (Exception error) {
                // Any exception from the launch is swallowed and recorded under lastError, so the
                // receiver still returns normally.
                AlarmStore.prefs(context).edit().putString("lastError", "\u7cfb\u7edf\u9650\u5236\u81ea\u52a8\u6062\u590d\uff0c\u8bf7\u6253\u5f00 App \u6062\u590d\u76d1\u6d4b").apply();
            }
        }
    }
}
