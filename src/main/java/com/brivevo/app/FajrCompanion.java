/*
 * Keeps a validated JSON set of Fajr call lists in private SharedPreferences, turns the enabled
 * lists into timed events, and keeps at most one alarm-clock alarm armed for the earliest event
 * not yet fired. save validates and commits the config, then calls schedule. schedule cancels the
 * previous alarm and arms the next one. When that broadcast arrives, deliver records a "list|at"
 * fired marker and a pending launch id, then posts a full-screen alarm notification.
 * consumeLaunch, markLaunch and dismiss read, set and clear that launch id, which MainActivity can
 * pick up through the "fajrRun" extra.
 */
package com.brivevo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FajrCompanion {
    static final String PREFS = "fajr_companion", CHANNEL = "fajr_companion_v1";
    static final String ACTION = "com.brivevo.app.FAJR_EVENT", DISMISS = "com.brivevo.app.FAJR_DISMISS";
    /**
     * Distinct request codes keep the alarm, show, open and skip PendingIntents from replacing one
     * another. Every alarm broadcast shares REQUEST, so arming a new event overwrites the old one,
     * and a bare intent can cancel it.
     */
    static final int REQUEST = 8130, NOTICE = 8131, OPEN = 8132, SKIP = 8133, SHOW = 8134;
    static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE); }
    /**
     * Rejects text that is null or over 80000 chars, and rejects a "lists" array that is missing
     * or holds more than 20 entries. Each list needs all of these: an id of 1–16 lowercase letters
     * or digits, mode "adhan" or "manual", a 24-hour "HH:MM" time (even in adhan mode), an offset
     * of -30..60 minutes, up to 7 day numbers in 0..6, and up to 30 members whose ids are 6–128
     * letters or digits. Unlisted fields such as "enabled" and "name" pass through unchecked.
     */
    static JSONObject validate(String text)throws JSONException{
        if(text==null || text.length()>80000)throw new JSONException("size");
        JSONObject root=new JSONObject(text);JSONArray data=root.optJSONArray("lists");
        if(data==null || data.length()>20)throw new JSONException("lists");
        for(int i=0;i<data.length();i++){
            JSONObject l=data.getJSONObject(i);
            if(!l.optString("id").matches("[a-z0-9]{1,16}"))throw new JSONException("id");
            if(!"adhan".equals(l.optString("mode"))&&!"manual".equals(l.optString("mode")))throw new JSONException("mode");
            if(!l.optString("time").matches("([01][0-9]|2[0-3]):[0-5][0-9]"))throw new JSONException("time");
            int o=l.optInt("offset",0); if(o<-30||o>60)throw new JSONException("offset");
            JSONArray d=l.optJSONArray("days"); if(d==null||d.length()>7)throw new JSONException("days");
            for(int j=0;j<d.length();j++){int x=d.getInt(j); if(x<0||x>6)throw new JSONException("day");}
            JSONArray m=l.optJSONArray("members"); if(m==null||m.length()>30)throw new JSONException("members");
            for(int j=0;j<m.length();j++) if(!m.getJSONObject(j).optString("id").matches("[A-Za-z0-9]{6,128}"))throw new JSONException("member");
        }
        return root;
    }
    /**
     * Returns null when the stored config is absent or no longer passes validate, so callers treat
     * both as having no configuration.
     */
    public static JSONObject load(Context c){try{return validate(prefs(c).getString("config",""));}catch(Exception e){return null;}}
    /**
     * Stores the re-serialized validated object rather than the raw text. It uses commit rather
     * than apply so that schedule reads the new config. A failed write throws and skips
     * rescheduling.
     */
    public static void save(Context c,String text)throws JSONException{JSONObject v=validate(text);if(!prefs(c).edit().putString("config",v.toString()).commit())throw new JSONException("storage");schedule(c);} 
    // Upcoming events of all enabled lists over the next nine days, earliest first.
    static List<Event> events(Context c,long now){
        // A list is skipped when it is disabled, has no members, or has no days.
        List<Event> out=new ArrayList<>(); JSONObject root=load(c); if(root==null)return out; PrayerSettings settings=PrayerSettings.load(c); JSONArray lists=root.optJSONArray("lists");
        for(int i=0;lists!=null&&i<lists.length();i++){JSONObject l=lists.optJSONObject(i); if(l==null||!l.optBoolean("enabled")||l.optJSONArray("members").length()==0)continue; Set<Integer> days=new HashSet<>(); JSONArray d=l.optJSONArray("days"); for(int x=0;d!=null&&x<d.length();x++)days.add(d.optInt(x)); if(days.isEmpty())continue;
            // Weekday is Calendar.DAY_OF_WEEK minus 1, so Sunday (1) maps to 0 and Saturday to 6.
            // Manual lists fire at their HH:MM in the default time zone. Adhan lists stop for
            // every day if the prayer settings lack "confirmed"; otherwise they fire at the
            // computed fajr time plus the offset, so an offset of -10 gives 600000 ms earlier. A
            // failure on one day is swallowed, so other days still count. Times at or before now
            // are dropped.
            for(int n=0;n<9;n++)try{Calendar day=Calendar.getInstance();day.setTimeInMillis(now);day.add(Calendar.DATE,n);int weekday=day.get(Calendar.DAY_OF_WEEK)-1;if(!days.contains(weekday))continue;long at;if("manual".equals(l.optString("mode"))){String[]t=l.optString("time").split(":");day.set(Calendar.HOUR_OF_DAY,Integer.parseInt(t[0]));day.set(Calendar.MINUTE,Integer.parseInt(t[1]));day.set(Calendar.SECOND,0);day.set(Calendar.MILLISECOND,0);at=day.getTimeInMillis();}else{if(!settings.json.optBoolean("confirmed"))break;JSONObject times=PrayerCalculator.calculate(settings,PrayerCalculator.day(settings,now,n));at=times.getLong("fajr")+l.optInt("offset",0)*60_000L;}if(at>now)out.add(new Event(at,l.optString("id")));}catch(Exception ignore){}}
        Collections.sort(out,(a,b)->Long.compare(a.at,b.at)); return out;
    }
    static AlarmManager alarms(Context c){return (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);} static NotificationManager notes(Context c){return (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);}
    /**
     * A null event builds an intent that matches every armed alarm, which lets schedule cancel it.
     * Extras do not take part in that match.
     */
    static PendingIntent pending(Context c,Event e){Intent i=new Intent(c,FajrAlarmReceiver.class).setAction(ACTION);if(e!=null)i.putExtra("at",e.at).putExtra("list",e.list);return PendingIntent.getBroadcast(c,REQUEST,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}    
    /**
     * The code argument separates the alarm-clock show intent (SHOW) from the notification tap
     * intent (OPEN), although both open MainActivity with the list id.
     */
    static PendingIntent open(Context c,String list,int code){Intent i=new Intent(c,MainActivity.class).putExtra("fajrRun",list).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);return PendingIntent.getActivity(c,code,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
    /**
     * Applies only on API 26+. The vibration pattern is 0 ms delay, 600 on, 400 off, 600 on.
     */
    static void channel(Context c){if(Build.VERSION.SDK_INT<26)return;NotificationChannel ch=new NotificationChannel(CHANNEL,UiLocale.text(c,"صحبة الفجر"),NotificationManager.IMPORTANCE_HIGH);ch.setDescription(UiLocale.text(c,"منبّه بدء الاتصال بقائمتك وقت الفجر"));ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());ch.enableVibration(true);ch.setVibrationPattern(new long[]{0,600,400,600});ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);notes(c).createNotificationChannel(ch);}
    /**
     * Synchronized with deliver so the two do not interleave their preference updates. The alarm
     * is cancelled and "next" cleared first, so a disabled config or lost exact-alarm permission
     * leaves nothing armed. It arms only the first unfired event: if "fired" holds "a|1000", the
     * event with list "a" at 1000 is passed over for the next one.
     */
    public static synchronized void schedule(Context c){
        channel(c); alarms(c).cancel(pending(c,null)); prefs(c).edit().remove("next").remove("nextList").apply();
        if(!PrayerScheduler.exact(c))return; long now=System.currentTimeMillis(); Set<String> fired=prefs(c).getStringSet("fired",Collections.emptySet());
        for(Event e:events(c,now))if(!fired.contains(e.id())){alarms(c).setAlarmClock(new AlarmManager.AlarmClockInfo(e.at,open(c,e.list,SHOW)),pending(c,e));prefs(c).edit().putLong("next",e.at).putString("nextList",e.list).apply();break;}
    }
    public static synchronized void deliver(Context c,Intent in){
        // The broadcast is accepted only when "at" is at most 5 s in the future and at most 15
        // minutes late, so one arriving 20 minutes late is dropped. The list must still exist and
        // be enabled. If several lists share the id, the last match supplies the name.
        long now=System.currentTimeMillis(),at=in.getLongExtra("at",0);String id=in.getStringExtra("list");if(id==null||at>now+5000||now-at>15*60_000L)return;JSONObject root=load(c);if(root==null)return;String name=null;JSONArray lists=root.optJSONArray("lists");for(int i=0;lists!=null&&i<lists.length();i++){JSONObject l=lists.optJSONObject(i);if(l!=null&&id.equals(l.optString("id"))&&l.optBoolean("enabled"))name=l.optString("name");}if(name==null)return;
        // Drop fired markers older than three days (or unreadable ones) before recording this one.
        Set<String> fired=new HashSet<>(prefs(c).getStringSet("fired",Collections.emptySet()));String key=id+"|"+at;if(fired.contains(key))return;for(Iterator<String> it=fired.iterator();it.hasNext();){String old=it.next();try{long t=Long.parseLong(old.substring(old.indexOf('|')+1));if(now-t>72*3600L*1000L)it.remove();}catch(Exception e){it.remove();}}fired.add(key);prefs(c).edit().putStringSet("fired",fired).putString("launch",id).putLong("launchAt",now).commit();
        // The launch id stays recorded even when notifications are not allowed.
        if(!PrayerScheduler.notifications(c))return;channel(c);PendingIntent open=open(c,id,OPEN);PendingIntent skip=PendingIntent.getBroadcast(c,SKIP,new Intent(c,FajrAlarmReceiver.class).setAction(DISMISS),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        String text=UiLocale.text(c,"حان وقت صحبة الفجر");String body=UiLocale.text(c,"اضغط لبدء الاتصال بـ «{0}»",name.isEmpty()?UiLocale.text(c,"قائمة الفجر"):name);
        // On API 26+ the notification times out after 20 minutes, the same window consumeLaunch
        // accepts. Older versions get maximum priority and the alarm sound on the notification
        // itself, because there is no channel.
        Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(c,CHANNEL):new Notification.Builder(c);AppIdentity.decorate(c,b).setContentTitle(text).setContentText(body).setContentIntent(open).setFullScreenIntent(open,true).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true).setOngoing(true).setColor(AppIdentity.notificationColor(c)).addAction(new Notification.Action.Builder(null,UiLocale.text(c,"ابدأ الآن"),open).build()).addAction(new Notification.Action.Builder(null,UiLocale.text(c,"تخطَّ اليوم"),skip).build());if(Build.VERSION.SDK_INT>=26)b.setTimeoutAfter(20*60_000L);else b.setPriority(Notification.PRIORITY_MAX).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));notes(c).notify(NOTICE,b.build());
    }
    /**
     * Clears the pending launch so a later consumeLaunch returns an empty string.
     */
    public static void dismiss(Context c){notes(c).cancel(NOTICE);prefs(c).edit().remove("launch").remove("launchAt").apply();}
    /**
     * Works as a one-shot read: the launch is always cleared, and its id is returned only if it
     * was set within 20 minutes, so an entry from 25 minutes ago is discarded.
     */
    public static String consumeLaunch(Context c){SharedPreferences s=prefs(c);String v=s.getString("launch","");long at=s.getLong("launchAt",0);s.edit().remove("launch").remove("launchAt").apply();return !v.isEmpty()&&System.currentTimeMillis()-at<=20*60_000L?v:"";}
    /**
     * Ignores ids that could not be list ids under validate's pattern.
     */
    public static void markLaunch(Context c,String id){if(id!=null&&id.matches("[a-z0-9]{1,16}"))prefs(c).edit().putString("launch",id).putLong("launchAt",System.currentTimeMillis()).commit();}
    /**
     * "next" is 0 and "nextList" is empty when schedule armed nothing. "fullScreen" appears only
     * on API 34+.
     */
    public static JSONObject status(Context c)throws JSONException{JSONObject o=new JSONObject().put("platform","android").put("notifications",PrayerScheduler.notifications(c)).put("exact",PrayerScheduler.exact(c)).put("next",prefs(c).getLong("next",0)).put("nextList",prefs(c).getString("nextList",""));if(Build.VERSION.SDK_INT>=34)o.put("fullScreen",notes(c).canUseFullScreenIntent());return o;}
    /**
     * Keeps only digits and '+', then requires an optional leading '+' and 3–18 digits. "+12
     * 345-678" becomes "+12345678", while "1+2" keeps an inner '+' and yields null.
     */
    public static String number(String raw){if(raw==null)return null;String v=raw.replaceAll("[^0-9+]","");return v.matches("\\+?[0-9]{3,18}")?v:null;}
    /**
     * id() uses the same "list|at" format as the fired markers in deliver.
     */
    static final class Event{final long at;final String list;Event(long a,String l){at=a;list=l;}String id(){return list+"|"+at;}}
}
