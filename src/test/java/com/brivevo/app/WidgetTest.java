/*
 * Renders the app's home-screen widgets through Robolectric's AppWidgetManager shadow and reads
 * back the views each widget would show. place() binds a widget id to a provider class, and text()
 * reads a TextView from the views the shadow holds for that id. Per-widget preferences in the
 * widgets file, keyed as the id plus a suffix, hold a widget's language and content. The app
 * language stored under launch-style applies where no per-widget language is set.
 */
package com.brivevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private final Context c = RuntimeEnvironment.getApplication();
  /**
   * The shadow records the bound widgets and the views last pushed to each one.
   */
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));

  /**
   * Every assertion below compares against Arabic text, and exact alarms must be allowed for the
   * re-render alarm that the first test reads.
   */
  @Before public void arabic() {
    c.getSharedPreferences("launch-style", Context.MODE_PRIVATE).edit().putString("language", "ar").commit();
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
  }

  /**
   * Binds an id to a provider class so that update calls render into it, and returns the id so it
   * can be stored in a variable.
   */
  private int place(int id, Class<?> type) {
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(c, type);
    widgets.addBoundWidget(id, info);
    return id;
  }

  private String text(int id, int view) {
    return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
  }

  // Placed widgets ask for the location until prayer settings are saved; saving re-renders them
  // with the times and arms the next re-render, which follows the widget's own language.
  @Test public void savedPrayerSettingsReachPlacedWidgets() throws Exception {
    // Two placed widgets of different kinds, both rendered before any settings exist.
    int prayer = place(11, BrivevoWidget.class), times = place(12, BrivevoWidget.TimesWidget.class);
    BrivevoWidget.updateAll(c);
    assertEquals("افتح مصحفي لمراجعة الموقع والمواقيت", text(prayer, R.id.widget_prayer_row));

    // Saving the settings is what re-renders the placed widgets, without any further update call.
    new PrayerSettings(new JSONObject().put("confirmed", true).put("city", "مكة")
        .put("latitude", 21.4225).put("longitude", 39.8262).put("timezone", "Asia/Riyadh")).save(c);
    // Computes the expected next prayer and today's list in Arabic at the current time.
    WidgetArt.Prayers s = WidgetArt.prayers(c, "ar", System.currentTimeMillis());
    assertEquals("متبقي على " + s.next.name, text(prayer, R.id.widget_prayer_row));
    assertTrue(text(prayer, R.id.widget_footer).endsWith(" · مكة"));
    assertEquals(View.VISIBLE, widgets.getViewFor(prayer).findViewById(R.id.widget_countdown).getVisibility());
    // The times widget draws its art, so the prayer names are checked through its content
    // description.
    String drawn = widgets.getViewFor(times).findViewById(R.id.widget_art).getContentDescription().toString();
    for (WidgetArt.Prayer p : s.today) assertTrue(drawn, drawn.contains(p.name));

    ShadowAlarmManager alarms = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    long at = alarms.peekNextScheduledAlarm().triggerAtTime;
    // The re-render alarm lies after now and no later than the next prayer.
    assertTrue(at + " " + s.next.at, at > System.currentTimeMillis() && at <= s.next.at);
    // A widget-level language under the id's .language key, which takes effect at the next
    // re-render.
    c.getSharedPreferences("widgets", Context.MODE_PRIVATE).edit().putString(prayer + ".language", "en").commit();
    // Firing the armed alarm and then idling the main looper runs the re-render.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(text(prayer, R.id.widget_prayer_row).startsWith("Until "));
  }

  // The page's language choice redraws at once the widgets that follow the app's language.
  @Test public void appLanguageRedrawsPlacedWidgets() {
    int prayer = place(13, BrivevoWidget.class);
    // Building the activity provides a WebView with the Native bridge, whose language call must
    // redraw the widgets at once.
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    BrivevoWidget.updateAll(c);
    assertEquals("افتح مصحفي لمراجعة الموقع والمواقيت", text(prayer, R.id.widget_prayer_row));
    ((MainActivity.Bridge) shadowOf(OutsideHostsTest.find(a.getWindow().getDecorView(), WebView.class))
        .getJavascriptInterface("Native")).language("en");
    // The expected English comes from the same table the widget uses rather than being written
    // out.
    assertEquals(UiLocale.textIn(c, "en", "افتح مصحفي لمراجعة الموقع والمواقيت"), text(prayer, R.id.widget_prayer_row));
  }

  @Test public void dateWidgetShowsBothCalendars() throws Exception {
    int date = place(21, BrivevoWidget.DateWidget.class);
    BrivevoWidget.update(c, date);
    // The first row ends with the Hijri-era suffix; the footer shows the date formatted by
    // BrivevoWidget.date.
    assertTrue(text(date, R.id.widget_prayer_row).endsWith("هـ"));
    assertEquals(BrivevoWidget.date(System.currentTimeMillis(), new Locale("ar"), TimeZone.getDefault(), false),
        text(date, R.id.widget_footer));
  }

  // Settings of a placed widget: Save keeps the chosen content and re-renders the widget; an id
  // the app does not own closes the screen, and a removed widget's settings are dropped.
  @Config(qualifiers = "xhdpi")
  @Test public void settingsSaveRerendersPlacedWidget() throws Exception {
    int daily = place(31, BrivevoWidget.DailyWidget.class);
    // The stored content is preselected, so Save keeps dhikr.
    c.getSharedPreferences("widgets", Context.MODE_PRIVATE).edit().putString(daily + ".content", "dhikr").commit();
    Activity a = Robolectric.buildActivity(WidgetSettingsActivity.class,
        new Intent(c, WidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, daily)).setup().get();
    // The first choice, after the title, the preview and its label, stands 52 dp tall.
    ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    // At xhdpi one dp is two pixels, so 52 dp gives 104.
    assertEquals(104, root.getChildAt(3).getLayoutParams().height);
    // The last Button in depth-first order is the one clicked.
    List<View> buttons = find(a.getWindow().getDecorView(), -1);
    ((Button) buttons.get(buttons.size() - 1)).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals("ذكر اليوم", text(daily, R.id.widget_prayer_row));
    String dhikr = WidgetArt.verses(c).getJSONArray("dhikr").toString();
    // The footer's first line must be one of the dhikr entries.
    assertTrue(dhikr.contains(text(daily, R.id.widget_footer).split("\n")[0]));

    // onDeleted on a fresh provider instance clears the .content key for the id.
    new BrivevoWidget.DailyWidget().onDeleted(c, new int[] {daily});
    assertFalse(c.getSharedPreferences("widgets", Context.MODE_PRIVATE).contains(daily + ".content"));
    // An id that was never bound, 99, makes the settings screen finish at once.
    assertTrue(Robolectric.buildActivity(WidgetSettingsActivity.class,
        new Intent(c, WidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99)).setup().get().isFinishing());
  }

  @Test public void galleryPreviewsEveryKind() {
    Activity a = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
    // Without a widget id the screen shows one preview per widget type, counted by its widget_root
    // views.
    assertEquals(BrivevoWidget.TYPES.length, find(a.getWindow().getDecorView(), R.id.widget_root).size());
  }

  // Views with the id, or Buttons when id is -1.
  private static List<View> find(View v, int id) {
    // Collects matching views in depth-first preorder, each view before its children.
    List<View> out = new java.util.ArrayList<>();
    if (id == -1 ? v instanceof Button : v.getId() == id) out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), id));
    return out;
  }
}
