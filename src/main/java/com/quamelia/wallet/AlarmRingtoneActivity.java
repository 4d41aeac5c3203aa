/*
 * Lets the user pick a system alarm ringtone, preview it and set the alarm stream volume, then
 * returns the chosen uri and name as the activity result. onCreate builds the UI and seeds the
 * list with the default-alarm and silent choices. It then queries the system alarm ringtones on a
 * single background thread, which hands the rows back to showRingtones on the main thread. Every
 * radio button is registered in choices, and selectChoice uses that map to update the selection
 * and play a preview of up to 8 seconds. While the activity is resumed, syncVolume polls the alarm
 * stream volume. The closed flag and shutdownNow keep late background or delayed work from
 * touching the UI after onDestroy.
 */
package com.quamelia.wallet;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AlarmRingtoneActivity extends Activity {
    private AudioManager audio;
    private RadioGroup list;
    private String selectedName;
    private String selectedUri;
    private TextView status;
    private SeekBar volume;
    private TextView volumeLabel;
    /**
     * Main-thread handler that carries both the preview timeout and the volume polling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so only one ringtone query runs at a time; onDestroy interrupts it with
     * shutdownNow.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final AlarmSound preview = new AlarmSound();
    /**
     * True while the user holds the seek bar, so polling does not move the thumb under their
     * finger.
     */
    private boolean dragging = false;
    /**
     * Set in onDestroy and checked by syncVolume and showRingtones before they touch views.
     */
    private boolean closed = false;
    /**
     * Maps each radio button's generated view id to {name, uri}; insertion order matches screen
     * order, and addChoice keeps uri values unique.
     */
    private final Map<Integer, String[]> choices = new LinkedHashMap<>();
    /**
     * selectChoice posts this with an 8000 ms delay so a preview stops by itself.
     */
    private final Runnable endPreview = new Runnable() {
        @Override
        public final void run() {
            AlarmRingtoneActivity.this.stopPreview();
        }
    };
    /**
     * Reschedules itself every 400 ms, so volume changes made with hardware keys or elsewhere show
     * up; onPause removes it and closed ends it.
     */
    private final Runnable syncVolume = new Runnable() {
        @Override
        public void run() {
            if (AlarmRingtoneActivity.this.closed) {
                return;
            }
            int value = AlarmRingtoneActivity.this.audio.getStreamVolume(AudioManager.STREAM_ALARM);
            if (!AlarmRingtoneActivity.this.dragging) {
                AlarmRingtoneActivity.this.volume.setProgress(value);
            }
            // The label always shows the real stream value, even while dragging, e.g. "3 / 7" when
            // the maximum is 7.
            AlarmRingtoneActivity.this.volumeLabel.setText(AppLocale.text(AlarmRingtoneActivity.this, "\u95f9\u949f\u97f3\u91cf {0} / {1}", value, AlarmRingtoneActivity.this.volume.getMax()));
            AlarmRingtoneActivity.this.handler.postDelayed(this, 400L);
        }
    };

    private void stopPreview() {
        this.preview.stop();
        this.status.setText(AppLocale.text(this, "试听已停止"));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Hardware volume keys adjust the alarm stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        this.audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Saved state takes precedence over the launch extras, so a selection made before
        // recreation survives; a missing uri falls back to the system default alarm URI.
        this.selectedUri = state == null ? getIntent().getStringExtra("uri") : state.getString("uri");
        if (this.selectedUri == null) {
            this.selectedUri = Settings.System.DEFAULT_ALARM_ALERT_URI.toString();
        }
        this.selectedName = state == null ? getIntent().getStringExtra("name") : state.getString("name");
        if (this.selectedName == null) {
            this.selectedName = "\u5f53\u524d\u94c3\u58f0";
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left layout only for the Arabic locale.
        root.setLayoutDirection(AppLocale.locale(this).equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(22), dp(22), dp(22), dp(20));
        root.setBackgroundColor(0xFFF6F1FF);
        // applyInsets replaces the padding set above once the system bar sizes are known.
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                return AlarmRingtoneActivity.this.applyInsets(view, windowInsets);
            }
        });
        root.addView(text("系统闹钟铃声", 23));
        root.addView(text("来自本机系统铃声库 · 点击试听，应用后保存", 12));
        this.volumeLabel = text("闹钟音量", 14);
        root.addView(this.volumeLabel);
        this.volume = new SeekBar(this);
        // The seek bar range is the device's own alarm volume range, so progress maps one-to-one
        // onto stream volume steps.
        this.volume.setMax(this.audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        this.volume.setProgress(this.audio.getStreamVolume(AudioManager.STREAM_ALARM));
        this.volume.setContentDescription(AppLocale.text(this, "系统闹钟音量"));
        this.volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int value, boolean fromUser) {
                // syncVolume's setProgress also triggers this callback; the fromUser check keeps
                // those calls from writing the volume back. Flags of 0 show no system volume UI.
                if (fromUser) {
                    try {
                        AlarmRingtoneActivity.this.audio.setStreamVolume(AudioManager.STREAM_ALARM, value, 0);
                    } catch (SecurityException e) {
                        AlarmRingtoneActivity.this.status.setText(AppLocale.text(AlarmRingtoneActivity.this, "系统限制音量调整，请在声音设置中允许闹钟"));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                AlarmRingtoneActivity.this.dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                AlarmRingtoneActivity.this.dragging = false;
            }
        });
        root.addView(this.volume);
        this.status = text("正在读取手机闹钟铃声…", 12);
        root.addView(this.status);
        ScrollView scroll = new ScrollView(this);
        this.list = new RadioGroup(this);
        this.list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(this.list);
        // Zero height with weight 1 makes the list take the remaining space and keeps the buttons
        // at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Added before loading finishes so these two are always available; an empty uri means no
        // ringtone, and whichever entry matches selectedUri is checked silently by addChoice.
        addChoice("系统默认闹钟铃声", Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
        addChoice("无铃声", "");
        // addChoice may replace this listener with an equivalent one after checking a button.
        this.list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                AlarmRingtoneActivity.this.onListChecked(radioGroup, checkedId);
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(AppLocale.text(this, "取消"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AlarmRingtoneActivity.this.onCancelClicked(view);
            }
        });
        Button apply = new Button(this);
        apply.setText(AppLocale.text(this, "应用铃声"));
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AlarmRingtoneActivity.this.onApplyClicked(view);
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        buttons.addView(apply, new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        root.addView(buttons);
        setContentView(root);
        this.loader.execute(new Runnable() {
            @Override
            public final void run() {
                AlarmRingtoneActivity.this.loadRingtones();
            }
        });
    }

    private WindowInsets applyInsets(View view, WindowInsets insets) {
        // Example: with density 2 and a 48 px status bar, top padding is 24 + 48 = 72 px.
        view.setPadding(dp(22) + insets.getSystemWindowInsetLeft(), dp(12) + insets.getSystemWindowInsetTop(), dp(22) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
        return insets;
    }

    private void onListChecked(RadioGroup g, int id) {
        selectChoice(id);
    }

    private void onCancelClicked(View v) {
        finish();
    }

    private void onApplyClicked(View v) {
        // An empty uri in the result means the user chose no ringtone.
        setResult(RESULT_OK, new Intent().putExtra("uri", this.selectedUri).putExtra("name", this.selectedName));
        finish();
    }

    /**
     * Runs on the loader thread and touches no views. It collects {title, uri} rows and posts them
     * to the main thread; any Exception while querying becomes the status message instead.
     */
    private void loadRingtones() {
        final List<String[]> rows = new ArrayList<>();
        String message = "";
        RingtoneManager manager = new RingtoneManager(getApplicationContext());
        manager.setType(RingtoneManager.TYPE_ALARM);
        try {
            Cursor cursor = manager.getCursor();
            boolean interrupted = false;
            try {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // shutdownNow only interrupts the thread, so the loop checks for that on each
                    // row.
                    if (Thread.currentThread().isInterrupted()) {
                        interrupted = true;
                        break;
                    }
                    cursor.moveToPosition(i);
                    Uri uri = manager.getRingtoneUri(i);
                    if (uri != null) {
                        // Rows without a URI are skipped.
                        rows.add(new String[]{cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), uri.toString()});
                    }
                }
            } catch (Throwable failure) {
                // The cursor is closed here before rethrowing; an Exception then reaches the outer
                // catch, and rows gathered before the failure are still shown.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                }
                throw failure;
            }
            if (cursor != null) {
                cursor.close();
            }
            // the loader was shut down, so nothing is shown
            if (interrupted) {
                return;
            }
        } catch (Exception e) {
            message = "系统未开放完整铃声库；可使用默认铃声或返回选择本地音乐。";
        }
        // A final copy is needed for capture by the Runnable.
        final String error = message;
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlarmRingtoneActivity.this.showRingtones(rows, error);
            }
        });
    }

    /**
     * Appends the loaded rows; addChoice drops duplicate uris and silently checks the one matching
     * the selection.
     */
    private void showRingtones(List<String[]> rows, String error) {
        if (this.closed || isFinishing()) {
            return;
        }
        Iterator<String[]> it = rows.iterator();
        while (it.hasNext()) {
            String[] row = it.next();
            addChoice(row[0], row[1]);
        }
        boolean selected = false;
        Iterator<String[]> listed = this.choices.values().iterator();
        while (listed.hasNext()) {
            if (listed.next()[1].equals(this.selectedUri)) {
                selected = true;
            }
        }
        // A non-empty selection that is not in the system list, such as a uri passed in by the
        // caller, is added as an extra choice so it stays visible and checked.
        if (!selected && !this.selectedUri.isEmpty()) {
            addChoice(this.selectedName, this.selectedUri);
        }
        // The count is rows.size(), which includes rows that addChoice dropped as duplicates.
        this.status.setText(error.isEmpty() ? AppLocale.text(this, "共 {0} 款系统闹钟铃声 · 可用音量键调节闹钟音量", rows.size()) : AppLocale.text(this, error));
    }

    /**
     * Deduplicates by uri, so the first name added for a uri wins.
     */
    private void addChoice(String name, String uri) {
        Iterator<String[]> it = this.choices.values().iterator();
        while (it.hasNext()) {
            if (it.next()[1].equals(uri)) {
                return;
            }
        }
        RadioButton button = new RadioButton(this);
        button.setId(View.generateViewId());
        button.setText(AppLocale.text(this, name));
        button.setTextColor(0xFF34254F);
        button.setTextSize(16.0f);
        button.setPadding(dp(8), dp(13), dp(8), dp(13));
        this.choices.put(button.getId(), new String[]{name, uri});
        this.list.addView(button);
        // The listener is detached while checking so that restoring the selection does not run
        // selectChoice and start a preview; selectedName takes the listed name.
        if (uri.equals(this.selectedUri)) {
            this.selectedName = name;
            this.list.setOnCheckedChangeListener(null);
            button.setChecked(true);
            this.list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    AlarmRingtoneActivity.this.onChoiceChecked(radioGroup, checkedId);
                }
            });
        }
    }

    private void onChoiceChecked(RadioGroup g, int id) {
        selectChoice(id);
    }

    /**
     * Ignores ids not in choices. It always cancels the pending timeout and stops the current
     * sound before anything else, so only one preview plays at a time.
     */
    private void selectChoice(int id) {
        String[] choice = this.choices.get(id);
        if (choice == null) {
            return;
        }
        this.selectedName = choice[0];
        this.selectedUri = choice[1];
        this.handler.removeCallbacks(this.endPreview);
        this.preview.stop();
        if (this.selectedUri.isEmpty()) {
            this.status.setText(AppLocale.text(this, "已选择无铃声"));
            return;
        }
        try {
            // The preview runs with vibrate and announce off, so only the sound plays.
            this.preview.start(this, new JSONObject().put("ringtone", this.selectedName).put("ringtoneUri", this.selectedUri).put("vibrate", false).put("announce", false));
            String warning = AlarmStore.prefs(this).getString("audioWarning", "");
            // A non-empty audioWarning preference replaces the normal "now previewing" message.
            this.status.setText(warning.isEmpty() ? AppLocale.text(this, "正在试听：{0}", AppLocale.text(this, this.selectedName)) : AppLocale.text(this, warning));
            this.handler.postDelayed(this.endPreview, 8000L);
        } catch (Exception e) {
            this.status.setText(AppLocale.text(this, "无法播放所选铃声"));
        }
    }

    private TextView text(String value, int size) {
        TextView t = new TextView(this);
        t.setText(AppLocale.text(this, value));
        t.setTextColor(0xFF76638D);
        t.setTextSize(size);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }

    private int dp(int value) {
        // Example: at density 2.75, dp(22) = round(60.5) = 61 px.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        // Polling starts immediately, so the label is current as soon as the screen resumes.
        this.handler.post(this.syncVolume);
    }

    @Override
    protected void onPause() {
        // Stops polling and any preview so no sound continues while the activity is in the
        // background.
        this.handler.removeCallbacks(this.syncVolume);
        this.handler.removeCallbacks(this.endPreview);
        this.preview.stop();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // onCreate reads these keys back in preference to the intent extras.
        out.putString("uri", this.selectedUri);
        out.putString("name", this.selectedName);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onDestroy() {
        // Set first, so a showRingtones post that is already queued finds it and returns; the null
        // argument clears every pending handler callback, and shutdownNow interrupts the ringtone
        // query.
        this.closed = true;
        this.handler.removeCallbacksAndMessages(null);
        this.loader.shutdownNow();
        this.preview.stop();
        super.onDestroy();
    }
}
