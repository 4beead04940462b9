/*
 * Checks how the app picks its interface language and digits: a stored choice under launch-style,
 * otherwise the device locale when the app offers it, otherwise Arabic. Prayer notices, the
 * translated text tables, the format helpers and number rendering are each compared with fixed
 * strings.
 */
package com.brivevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiLocaleTest {
  private final Context c = RuntimeEnvironment.getApplication();

  /**
   * Stores the choice the app reads; commit() is synchronous, so the next call already sees it.
   */
  private void choose(String lang) {
    c.getSharedPreferences("launch-style", Context.MODE_PRIVATE).edit().putString("language", lang).commit();
  }

  private String[] adhanNotice() throws Exception {
    // Builds the Fajr adhan notice for the current time from settings with every field left at its
    // default; the default delay shows as 20 minutes in the text.
    Notification n = PrayerScheduler.notification(c, new PrayerSettings(new JSONObject()), "fajr", "adhan",
        System.currentTimeMillis(), false, false, false, false);
    return new String[] {n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT)};
  }

  @Test public void prayerNoticeFollowsChosenLanguage() throws Exception {
    choose("ar");
    assertEquals("حان وقت صلاة الفجر|الإقامة بعد ٢٠ دقيقة", String.join("|", adhanNotice()));
    choose("en");
    assertEquals("Time for Fajr|Iqama in 20 min", String.join("|", adhanNotice()));
  }

  // No choice: the device language when offered, else Arabic, each with its own digits; a text
  // without an entry stays Arabic; a widget's own language wins over the app's.
  // Every language the app offers has every text that English has.
  @Test public void everyLanguageHasEveryText() throws Exception {
    // English is the reference: each of its keys must be present in every other table, while extra
    // keys in those tables still pass.
    JSONObject en = BrivevoWidget.read(c, "ui-en.json");
    for (String lang : new String[] {"ur", "bn", "tr"}) {
      JSONObject table = BrivevoWidget.read(c, "ui-" + lang + ".json");
      for (Iterator<String> keys = en.keys(); keys.hasNext(); ) {
        String key = keys.next();
        assertTrue(lang + " lacks " + key, table.has(key));
      }
    }
  }

  @Test public void deviceLanguageDigitsAndFallback() {
    // The default locale is JVM-wide, so it is restored in finally for the tests that run later.
    Locale device = Locale.getDefault();
    try {
      Locale.setDefault(new Locale("ur"));
      assertEquals("ur", UiLocale.language(c));
      assertTrue(UiLocale.rtl(c));
      // Urdu has an entry for this text and shows Extended Arabic-Indic digits; the next text has
      // no entry, so it stays Arabic but keeps the Urdu digits.
      assertEquals("صفحہ ۱۲", UiLocale.text(c, "صفحة {0}", UiLocale.number(c, 12)));
      assertEquals("نص ۱۲", UiLocale.text(c, "نص {0}", UiLocale.number(c, 12)));
      // textIn fills the integer arguments into {0} and {1} in the named language, whatever the
      // current language is.
      assertEquals("Page 3 · Juz 1", UiLocale.textIn(c, "en", "صفحة {0} · الجزء {1}", 3, 1));
      Locale.setDefault(Locale.FRENCH);
      // French is not offered, so the fallback is Arabic with Arabic-Indic digits, until a stored
      // choice of English overrides it.
      assertEquals("ar", UiLocale.language(c));
      assertEquals("٦٠٤", UiLocale.number(c, 604));
      choose("en");
      assertFalse(UiLocale.rtl(c));
      assertEquals("604", UiLocale.number(c, 604));
    } finally {
      Locale.setDefault(device);
    }
  }
}
