/*
 * Plays an alarm's attention signals and tears them down again: a repeating vibration, a looping
 * ringtone played with alarm usage and transient audio focus, and an optional spoken announcement.
 * start always calls stop first, so the shared handle fields only ever hold the outputs from one
 * start. play gets focus and prepares the player, and stop releases each handle. A playback
 * failure is reported through the audioWarning preference, not by throwing.
 */
package com.quamelia.wallet;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.json.JSONObject;

final class AlarmSound {
    /**
     * These handles let stop release whatever start created. Each one stays null until its feature
     * is used.
     */
    private MediaPlayer player; private Vibrator vibrator; private TextToSpeech speech; private AudioManager audio; private AudioFocusRequest focus;
    /**
     * The old warning is cleared first, so a stale one never outlives a new start. Vibration is on
     * by default and uses a 0/600/400 ms waveform that repeats from index 0. Sound is skipped only
     * when ringtone equals one fixed literal. If the chosen URI fails, the system default alarm is
     * tried, and a second failure overwrites the first warning. The speech callback checks that
     * speech is not null because stop may shut it down before initialisation finishes.
     */
    void start(Context ctx, JSONObject a) { stop(); AlarmStore.prefs(ctx).edit().remove("audioWarning").apply(); if (a.optBoolean("vibrate", true)) { vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE); if (vibrator != null) if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 600, 400}, 0), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()); else vibrator.vibrate(new long[]{0, 600, 400}, 0); } if (!a.optString("ringtone").equals("无铃声")) { Uri source = Uri.parse(a.optString("ringtoneUri", Settings.System.DEFAULT_ALARM_ALERT_URI.toString())); if (!play(ctx, source)) { AlarmStore.prefs(ctx).edit().putString("audioWarning", "所选音乐无法读取，已尝试使用系统默认闹钟铃声").apply(); if (!play(ctx, Settings.System.DEFAULT_ALARM_ALERT_URI)) AlarmStore.prefs(ctx).edit().putString("audioWarning", "无法播放闹钟铃声，请重新选择并测试").apply(); } } if (a.optBoolean("announce", false)) { speech = new TextToSpeech(ctx, status -> { if (status == TextToSpeech.SUCCESS && speech != null) { speech.setLanguage(Locale.forLanguageTag(AppLocale.locale(ctx))); speech.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); speech.speak(AppLocale.text(ctx, "{0}，已到达目标价格 {1} USDT。{2}", a.optString("symbol"), a.optString("target"), a.optString("note")), TextToSpeech.QUEUE_FLUSH, null, "price-alarm"); } }); } }
    /**
     * prepare runs synchronously, so a source that can't be read fails here. The method returns
     * false instead of throwing, which lets start try its fallback URI.
     */
    private boolean play(Context ctx, Uri uri) { try { audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(); if (Build.VERSION.SDK_INT >= 26) { focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs).setOnAudioFocusChangeListener(change -> {}).build(); audio.requestAudioFocus(focus); } else audio.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT); player = new MediaPlayer(); player.setAudioAttributes(attrs); player.setDataSource(ctx, uri); player.setLooping(true); player.prepare(); player.start(); return true; } catch (Exception e) { if (player != null) { player.release(); player = null; } return false; } }
    /**
     * Each handle is set to null after it is released, so calling stop again does nothing more.
     * Focus is abandoned with the same API-level branch that play used to request it.
     */
    void stop() { if (player != null) { player.release(); player = null; } if (vibrator != null) { vibrator.cancel(); vibrator = null; } if (speech != null) { speech.stop(); speech.shutdown(); speech = null; } if (audio != null && Build.VERSION.SDK_INT >= 26 && focus != null) audio.abandonAudioFocusRequest(focus); else if (audio != null && Build.VERSION.SDK_INT < 26) audio.abandonAudioFocus(null); }
}
