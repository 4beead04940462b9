package com.brivevo.app;

import android.content.Context;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * UI language, text and digits. The Arabic text is the key: another language looks it up in the
 * asset ui-<lang>.json (an object arabic -> text, read once) and keeps the Arabic when it has no
 * entry. The language chosen in the app is "language" in the "launch-style" preferences; without
 * one the device language is used when the app offers it, else Arabic.
 */
public final class UiLocale {
    private static final List<String> LANGUAGES = Arrays.asList("ar", "en", "ur", "bn", "tr");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");
    private static final Map<String, Map<String, String>> TABLES = new HashMap<>();

    private UiLocale() {}

    public static String language(Context c) {
        String chosen = c.getSharedPreferences("launch-style", Context.MODE_PRIVATE).getString("language", "");
        if (LANGUAGES.contains(chosen)) return chosen;
        String device = Locale.getDefault().getLanguage();
        return LANGUAGES.contains(device) ? device : "ar";
    }

    public static boolean rtl(Context c) {
        String lang = language(c);
        return lang.equals("ar") || lang.equals("ur");
    }

    public static String text(Context c, String arabic, Object... args) {
        return textIn(c, "app", arabic, args);
    }

    /** lang is a widget's own language; "app" means language(c). */
    public static String textIn(Context c, String lang, String arabic, Object... args) {
        if (lang == null || lang.equals("app")) lang = language(c);
        String text = table(c, lang).get(arabic);
        if (text == null) text = arabic;
        // One pass, so an argument that itself holds "{1}" is left as it is.
        StringBuilder out = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(text);
        int end = 0;
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            out.append(text, end, m.start()).append(i < args.length ? String.valueOf(args[i]) : m.group());
            end = m.end();
        }
        return out.append(text, end, text.length()).toString();
    }

    /** Digits of the language: 12 is ١٢ in ar, ۱۲ in ur, ১২ in bn, 12 in en and tr. */
    public static String number(Context c, int value) {
        String lang = language(c);
        char zero = lang.equals("ar") ? '٠' : lang.equals("ur") ? '۰' : lang.equals("bn") ? '০' : '0';
        StringBuilder out = new StringBuilder(String.valueOf(value));
        for (int i = 0; i < out.length(); i++) {
            char d = out.charAt(i);
            if (d >= '0' && d <= '9') out.setCharAt(i, (char) (zero + d - '0'));
        }
        return out.toString();
    }

    private static synchronized Map<String, String> table(Context c, String lang) {
        Map<String, String> table = TABLES.get(lang);
        if (table != null) return table;
        table = new HashMap<>();
        // Arabic is the source text; a language without an asset keeps an empty table.
        if (!lang.equals("ar")) {
            try {
                JSONObject json = BrivevoWidget.read(c, "ui-" + lang + ".json");
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    table.put(key, json.getString(key));
                }
            } catch (Exception ignored) {
            }
        }
        TABLES.put(lang, table);
        return table;
    }
}
