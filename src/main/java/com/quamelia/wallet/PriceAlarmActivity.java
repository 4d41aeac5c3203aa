/*
 * Shows a ringing price alarm over the lock screen and can wake the screen to do so. onCreate
 * reads the alarm JSON from the "ringing" preference and builds the layout in code through the
 * text and dp helpers. The page shows the symbol, target and note, with a button that sends
 * DISMISS to PriceAlarmService and closes the page.
 */
package com.quamelia.wallet;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen of a ringing alarm, shown over the lock screen. The service's intent carries no
 * extras: the alarm is the ringing preference that AlarmStore.takeRing saved.
 */
public class PriceAlarmActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // API 27 and later use the Activity methods, and older versions get the same effect
        // through window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // With nothing ringing (already dismissed) the screen closes.
        String ringing = AlarmStore.prefs(this).getString("ringing", null);
        JSONObject alarm;
        try {
            // A null preference becomes "", which the JSONObject constructor rejects, so a missing
            // value and a malformed value both reach the catch and finish before any view is
            // built.
            alarm = new JSONObject(ringing == null ? "" : ringing);
        } catch (JSONException e) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Right-to-left layout only for the Arabic locale.
        root.setLayoutDirection(AppLocale.locale(this).equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(22), dp(22), dp(22), dp(20));
        root.setBackgroundColor(0xFFF6F1FF);
        // optString returns "" for an absent key, so a missing field shows blank text instead of
        // throwing.
        root.addView(text(AppLocale.text(this, "{0} 价格提醒", alarm.optString("symbol")), 28));
        root.addView(text(AppLocale.text(this, "目标 {0} USDT · 点击关闭闹钟", alarm.optString("target")), 16));
        root.addView(text(alarm.optString("note"), 14));
        Button dismiss = new Button(this);
        dismiss.setText(AppLocale.text(this, "关闭闹钟"));
        // Dismisses as the notification's action does, then closes the screen.
        dismiss.setOnClickListener(view -> {
            PriceAlarmService.launch(this, "DISMISS");
            finish();
        });
        root.addView(dismiss, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        setContentView(root);
    }

    private TextView text(String value, int size) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(0xFF76638D);
        t.setTextSize(size);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    private int dp(int value) {
        // Converts dp to whole pixels, for example density 2.75 × 22 = 60.5, which rounds to 61
        // pixels.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
