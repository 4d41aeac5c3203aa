/*
 * Chooses the app language and fills in translated message templates from a bundled JSON catalog.
 * locale uses a saved supported choice first and the device locale list after that. text looks the
 * key up in the catalog, which is loaded once and cached, and then replaces the numbered
 * placeholders.
 */
package com.quamelia.wallet;

import android.content.Context;

import androidx.core.os.LocaleListCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class AppLocale {
    private static JSONObject catalog; private static final List<String> SUPPORTED = Arrays.asList("en", "zh-CN", "zh-TW", "vi", "es", "ru", "fr", "pt-PT", "id", "ja", "ar", "uk", "pt-BR");
    static boolean supported(String tag) { return SUPPORTED.contains(tag); }
    /**
     * Chinese is mapped by script first, then by TW, HK or MO region to zh-TW, and otherwise to
     * zh-CN. Portuguese from Brazil becomes pt-BR and all other Portuguese becomes pt-PT. The
     * first supported device language wins, and en is the last resort.
     */
    static String locale(Context ctx) { String selected = AlarmStore.prefs(ctx).getString("language", "auto"); if (supported(selected)) return selected; LocaleListCompat locales = LocaleListCompat.getDefault(); for (int i = 0; i < locales.size(); i++) { Locale locale = locales.get(i); String language = locale.getLanguage(); if (language.equals("zh")) return locale.getScript().equals("Hant") ? "zh-TW" : locale.getScript().equals("Hans") ? "zh-CN" : Arrays.asList("TW", "HK", "MO").contains(locale.getCountry()) ? "zh-TW" : "zh-CN"; if (language.equals("pt")) return locale.getCountry().equals("BR") ? "pt-BR" : "pt-PT"; if (supported(language)) return language; } return "en"; }
    /**
     * A read or parse failure caches an empty catalog. Later calls then don't retry, and text
     * returns keys untranslated.
     */
    private static synchronized JSONObject catalog(Context ctx) { if (catalog != null) return catalog; try (InputStream input = ctx.getAssets().open("public/native-locales.json")) { ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; int read; while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read); catalog = new JSONObject(buffer.toString("UTF-8")); } catch (Exception e) { catalog = new JSONObject(); } return catalog; }
    /**
     * The template falls back from the chosen locale to en and then to the key itself. A
     * placeholder with no matching value stays literal; for example, {2} with two values remains
     * {2}. quoteReplacement keeps any $ or backslash in a value literal.
     */
    static String text(Context ctx, String key, Object... values) { JSONObject item = catalog(ctx).optJSONObject(key); String template = item == null ? key : item.optString(locale(ctx), item.optString("en", key)); Matcher matcher = Pattern.compile("\\{(\\d+)\\}").matcher(template); StringBuffer output = new StringBuffer(); while (matcher.find()) { int index = Integer.parseInt(matcher.group(1)); matcher.appendReplacement(output, Matcher.quoteReplacement(index < values.length ? String.valueOf(values[index]) : matcher.group())); } matcher.appendTail(output); return output.toString(); }
}
