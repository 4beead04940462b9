/*
 * Serves as both the widget gallery and the configuration screen for one placed widget, choosing
 * between them by whether the launching intent carries a widget id. Without an id, gallery renders
 * every widget kind with a live preview and, where the launcher allows it, a button to pin that
 * kind. With an id that BrivevoWidget owns, spinners built by select edit the theme, language and,
 * for the daily kind, content fields, and showPreview redraws after each change. Settings live in
 * the "widgets" preferences under keys prefixed by the widget id. Save commits the choices,
 * refreshes the widget and returns the id to the host.
 */
package com.brivevo.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

public class WidgetSettingsActivity extends Activity {
  /**
   * root holds every view on the screen. preview is only created in configuration mode, so it
   * stays null in gallery mode.
   */
  LinearLayout root, preview;
  /**
   * onCreate overwrites this from the intent. A missing extra gives -1, which selects gallery
   * mode.
   */
  int id = AppWidgetManager.INVALID_APPWIDGET_ID;
  /**
   * kind comes from the widget's provider info. The other three start from the stored values, or
   * the defaults "dark", "app" and "verse", and the spinner callbacks replace them.
   */
  String kind, theme, language, content;
  /**
   * building is true only while onCreate runs its select calls. A selection callback in that span
   * updates its field but skips showPreview, and one showPreview afterwards draws the initial
   * state.
   */
  boolean rtl, building;

  /**
   * Each select call passes a lambda that assigns the chosen value to one field, such as
   * v->theme=v.
   */
  interface Choice { void set(String value); }
  /**
   * For "en" the English text is returned directly. For every other language the Arabic string is
   * handed to UiLocale.text to produce the shown text.
   */
  String t(String ar,String en){ return UiLocale.language(this).equals("en") ? en : UiLocale.text(this,ar); }
  /**
   * sp is the text size in scaled pixels. Every label also loads the Arabic UI font from assets.
   */
  TextView label(String s,int sp){ TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(0xFFF4EFE6); v.setTypeface(Typeface.createFromAsset(getAssets(),"ui-arabic.ttf")); v.setPadding(8,14,8,14); return v; }

  @Override public void onCreate(Bundle b){
    // The theme must be set before super.onCreate so it takes effect before the window content is
    // created.
    setTheme(R.style.BrivevoDarkSurfaceTheme);
    super.onCreate(b);
    getWindow().setStatusBarColor(0xFF101013); getWindow().setNavigationBarColor(0xFF101013);
    getWindow().getDecorView().setSystemUiVisibility(0);
    // Setting RESULT_CANCELED first means any exit other than Save, including back or the early
    // finish below, reports cancellation to the widget host.
    setResult(RESULT_CANCELED); rtl=UiLocale.rtl(this);
    id=getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,-1);
    // An id that BrivevoWidget does not own ends the screen here, before any settings are read or
    // written, with the result still cancelled.
    if(id!=-1 && !BrivevoWidget.owns(this,id)){ finish(); return; }
    ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xFF101013);
    root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(20,20,20,24); root.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR); scroll.addView(root); setContentView(scroll);
    // Pads the scroll view by the system bar insets so content stays clear of the status and
    // navigation bars. API 30 and later read them through WindowInsets.Type, and older versions
    // use the per-side getters. The insets are returned unconsumed.
    scroll.setOnApplyWindowInsetsListener((view,insets)->{
      if(Build.VERSION.SDK_INT>=30){ Insets bars=insets.getInsets(WindowInsets.Type.systemBars()); view.setPadding(bars.left,bars.top,bars.right,bars.bottom); }
      else view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
      return insets;
    }); scroll.requestApplyInsets();
    root.addView(label(t("ويدجت مصحفي","Brivevo widgets"),27));
    // Gallery mode returns before any preferences are read, so kind, theme, language and content
    // stay null there.
    if(id==-1){ gallery(); return; }
    // kind must be non-null, because the check below calls kind.equals.
    AppWidgetProviderInfo info=AppWidgetManager.getInstance(this).getAppWidgetInfo(id); kind=BrivevoWidget.kind(info);
    // Keys are built as id plus suffix, so widget 12 reads "12.theme", "12.language" and
    // "12.content".
    SharedPreferences p=getSharedPreferences("widgets",MODE_PRIVATE); theme=p.getString(id+".theme","dark"); language=p.getString(id+".language","app"); content=p.getString(id+".content","verse");
    // The height is converted from 240 dp to pixels. At density 2.0 the preview is 480 px tall.
    preview=new LinearLayout(this); root.addView(preview,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.round(240*getResources().getDisplayMetrics().density)));
    // Calls run top to bottom in screen order, and each values array is parallel to its labels. A
    // stored language of "tr" selects index 5, "Türkçe".
    building=true; select(t("الخلفية","Background"),new String[]{t("ليلية","Night"),t("فاتحة","Light"),t("شفافة · نص فاتح","Transparent · light text")},new String[]{"dark","light","clear"},theme,v->theme=v); select(t("اللغة","Language"),new String[]{t("مثل التطبيق","Follow app"),"العربية","English","اردو","বাংলা","Türkçe"},new String[]{"app","ar","en","ur","bn","tr"},language,v->language=v);
    // Only the daily kind offers a content choice. Other kinds still save content, normally the
    // "verse" default.
    if(kind.equals("daily")) select(t("المحتوى","Content"),new String[]{t("آية اليوم","Daily verse"),t("ذكر اليوم","Daily remembrance")},new String[]{"verse","dhikr"},content,v->content=v);
    // Clearing building before the single showPreview lets later spinner changes redraw the
    // preview.
    building=false; showPreview();
    // commit() writes synchronously, so BrivevoWidget.update reads the new values. The returned id
    // tells the host that configuration succeeded.
    Button save=new Button(this); styleAction(save); save.setText(t("حفظ الويدجت","Save widget")); save.setOnClickListener(v->{ getSharedPreferences("widgets",MODE_PRIVATE).edit().putString(id+".theme",theme).putString(id+".language",language).putString(id+".content",content).commit(); BrivevoWidget.update(this,id); BrivevoWidget.refresh(this); setResult(RESULT_OK,new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id)); finish(); }); root.addView(save);
    // Notes that prayer times depend on the last saved app location and on the precise alarm
    // permission.
    root.addView(label(t("المواقيت من آخر موقع محفوظ في التطبيق. فعّل إذن التنبيهات الدقيقة من إعدادات الصلاة لإظهار العدّاد. قد يؤخر النظام تحديث الخلفية أثناء توفير الطاقة.","Prayer times use your last saved app location. Enable precise alarms in prayer settings to show the countdown. Battery saving may delay background refresh."),13));
  }
  /**
   * Gives action buttons the gold tint, dark text and Arabic font, and keeps the label's letter
   * case by turning off all caps.
   */
  void styleAction(Button button){ button.setTextColor(0xFF211B12); button.setBackgroundTintList(ColorStateList.valueOf(0xFFE6CF9A)); button.setAllCaps(false); button.setTypeface(Typeface.createFromAsset(getAssets(),"ui-arabic.ttf")); }
  /**
   * Adds a title label and a 52 dp spinner. The adapter overrides both the closed view and the
   * dropdown rows so the text stays light on dark. The preselection loop ends on the last entry
   * equal to current; with no match the first entry shows. The listener maps the position back
   * through values, so the field receives the stored code, for example "clear", not the label.
   */
  void select(String title,String[] labels,String[] values,String current,Choice c){ root.addView(label(title,18)); Spinner s=new Spinner(this); ArrayAdapter<String> a=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,labels){@Override public View getDropDownView(int position,View convertView,ViewGroup parent){TextView v=(TextView)super.getDropDownView(position,convertView,parent);v.setTextColor(0xFFF4EFE6);v.setBackgroundColor(0xFF1B1B20);v.setPadding(24,24,24,24);return v;}@Override public View getView(int position,View convertView,ViewGroup parent){TextView v=(TextView)super.getView(position,convertView,parent);v.setTextColor(0xFFF4EFE6);v.setBackgroundColor(0xFF1B1B20);return v;}}; s.setAdapter(a); for(int i=0;i<values.length;i++) if(values[i].equals(current)) s.setSelection(i); s.setPopupBackgroundDrawable(new ColorDrawable(0xFF1B1B20)); s.setBackgroundTintList(ColorStateList.valueOf(0xFFE6CF9A)); s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long i){ c.set(values[pos]); if(!building) showPreview(); } public void onNothingSelected(AdapterView<?> p){}}); root.addView(s,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.round(52*getResources().getDisplayMetrics().density))); }
  // The renderer reads settings by widget id, so the preview's choices are stored briefly under id -99.
  void showPreview(){ SharedPreferences p=getSharedPreferences("widgets",MODE_PRIVATE); p.edit().putString("-99.theme",theme).putString("-99.language",language).putString("-99.content",content).commit(); try{ preview.removeAllViews(); View v=BrivevoWidget.views(this,-99,kind,300,210,System.currentTimeMillis()).apply(this,preview); preview.addView(v,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)); }catch(Exception ignored){} finally{ p.edit().remove("-99.theme").remove("-99.language").remove("-99.content").apply(); } }
  /**
   * names, kinds and BrivevoWidget.TYPES are parallel by index, so their order must stay the same.
   * A preview that throws is skipped, but its title and pin button are still added. Preview
   * heights are 320 dp for calendar, 150 dp for date, 190 dp for kinds WidgetArt handles, and 220
   * dp for the rest.
   */
  void gallery(){ root.addView(label(t("أضف ويدجات الصلاة والعدّاد والتاريخ والقمر والمناسبات والأذكار والآيات وصفحة المصحف إلى شاشتك الرئيسية. غيّر الحجم بالضغط المطوّل على الويدجت، واختر خلفية ليلية أو فاتحة أو شفافة من إعداداته.","Add prayer, counter, date, moon, occasions, adhkar, verse and Mushaf page widgets to your home screen. Long press a widget to resize it, and choose a night, light or transparent background in its settings."),16)); String[] names={t("الصلاة القادمة","Next prayer"),t("التاريخ الهجري والميلادي","Hijri and Gregorian date"),t("آية وذكر","Verse and remembrance"),t("مواقيت الصلاة","Prayer times"),t("عدّاد الصلاة","Prayer counter"),t("أذكار الوقت","Adhkar for now"),t("أدعية من القرآن","Quranic duas"),t("صفحة المصحف","Mushaf page"),t("اسم اليوم بخط جميل","Day in calligraphy"),t("أطوار القمر","Moon phase"),t("رمضان والمناسبات","Ramadan & occasions"),t("التقويم الهجري","Hijri calendar")}; String[] kinds={"prayer","date","daily","times","counter","adhkar","dua","page","dayname","moon","occasions","calendar"}; for(int i=0;i<kinds.length;i++){ Class<?> cls=BrivevoWidget.TYPES[i]; root.addView(label(names[i],20)); try{ LinearLayout h=new LinearLayout(this); int dp=kinds[i].equals("calendar")?320:kinds[i].equals("date")?150:WidgetArt.handles(kinds[i])?190:220; View v=BrivevoWidget.views(this,-99,kinds[i],300,dp,System.currentTimeMillis()).apply(this,h); h.addView(v,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)); root.addView(h,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.round(dp*getResources().getDisplayMetrics().density))); }catch(Exception ignored){} if(Build.VERSION.SDK_INT>=26&&AppWidgetManager.getInstance(this).isRequestPinAppWidgetSupported()){ Button b=new Button(this); styleAction(b); b.setText(t("إضافة للشاشة الرئيسية","Add to home screen")); b.setOnClickListener(v->AppWidgetManager.getInstance(this).requestPinAppWidget(new ComponentName(this,cls),null,null)); root.addView(b);} } root.addView(label(t("أو اضغط مطوّلًا على مساحة فارغة بالشاشة الرئيسية ← الأدوات / Widgets ← مصحفي. شاشة القفل حسب دعم جهازك.","Or long press a blank home screen area → Widgets → Brivevo. Lock screen support depends on your device."),14)); } }
