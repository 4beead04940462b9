/*
 * Computes the coming prayer events and keeps one exact alarm armed for the earliest one still
 * due, then turns that event into a notification or adhan playback. schedule builds the list
 * through events, cancels the earlier alarm, arms the first eligible event and records it as JSON
 * under "next" in the "prayer_times" preferences. deliver takes an intent carrying the event
 * extras, checks it against a freshly built list and the "delivered" set in the same preferences,
 * then calls notifyEvent. schedule and deliver are both synchronized on the class, so their reads
 * and writes of that set do not interleave. status reports permissions, volume and channel state
 * as JSON.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * جدولة الحدث القادم للأذان والإقامة، مع إعادة حساب يومية بعد منتصف الليل.
 * تحافظ على سجل الإشعارات المُسلَّمة لمنع التكرار عند إعادة الجدولة.
 */
public final class PrayerScheduler {
    /**
     * Action set on every alarm intent, both in pending and in the catch-up intent that schedule
     * builds for a missed event.
     */
    public static final String ACTION="com.brivevo.app.PRAYER_EVENT";
    /**
     * All events share this request code, so they occupy one PendingIntent slot. With
     * FLAG_UPDATE_CURRENT a newer event replaces the extras of the older one. Because matching
     * ignores extras, pending(c,null) finds that slot for cancelling.
     */
    static final int REQUEST=7031;

    static AlarmManager alarms(Context c){return(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);}

    /**
     * exact treats versions below Android 12 as allowed without asking AlarmManager. notifications
     * requires the POST_NOTIFICATIONS grant on Android 13 and later, and from Android 7 that the
     * app's notifications are switched on. Older versions pass each check.
     */
    public static boolean exact(Context c){return Build.VERSION.SDK_INT<Build.VERSION_CODES.S||alarms(c).canScheduleExactAlarms();}public static boolean notifications(Context c){return(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==android.content.pm.PackageManager.PERMISSION_GRANTED)&&(Build.VERSION.SDK_INT<Build.VERSION_CODES.N||((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled());}

    /**
     * A null event yields the same broadcast without extras, which schedule uses only to cancel
     * the armed alarm.
     */
    static PendingIntent pending(Context c,Event e){Intent i=new Intent(c,PrayerAlarmReceiver.class).setAction(ACTION);
        if(e!=null)i.putExtra("at",e.at).putExtra("key",e.key).putExtra("kind",e.kind).putExtra("id",e.id);
        return PendingIntent.getBroadcast(c,REQUEST,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}

    /** حدث مجدول: وقته ومفتاح الصلاة ونوعه ومعرّف فريد منها. */
    public static class Event{public long at;public String key;public String kind;public String id;Event(long at,String k,String d){this.at=at;key=k;kind=d;id=at+"|"+k+"|"+d;}}

    /** أحداث أربعة أيام مرتبة زمنيًا؛ يُتجاهل تذكير الإقامة وموعدها إذا بلغت الإقامة وقت الصلاة التالية. */
    public static List<Event> events(PrayerSettings s,long now)throws org.json.JSONException{
        // adhan collects every prayer time of the four days, while out receives only the enabled
        // events plus one refresh entry.
        List<Event>out=new ArrayList<>();List<Event>adhan=new ArrayList<>();
        // Covers the day before through two days after now, so events built from yesterday's times
        // that still lie ahead stay in the list.
        for(int d=-1;d<=2;d++){JSONObject day=PrayerCalculator.calculate(s,PrayerCalculator.day(s,now,d));
            for(String k:PrayerSettings.KEYS)adhan.add(new Event(day.getLong(k),k,"adhan"));}
        // Sorting first makes each entry's successor the next prayer even across day boundaries,
        // which the iqama bound below relies on.
        java.util.Collections.sort(adhan,(a,b)->Long.compare(a.at,b.at));
        // Iqama delay comes from the prayer's own row, e.g. adhan at 12:00 with iqama 15 gives iq
        // 12:15. A missing value reads as 0, so iq equals the adhan time.
        for(int i=0;i<adhan.size();i++){Event a=adhan.get(i);JSONObject o=s.row(a.key);long iq=a.at+o.optInt("iqama")*60000L;
            // The adhan is added before the bound test, so it is kept even when its iqama is
            // dropped. The last entry gets Long.MAX_VALUE and is never bounded. If iq reaches the
            // next prayer, the reminder and iqama events are both skipped.
            long next=i+1<adhan.size()?adhan.get(i+1).at:Long.MAX_VALUE;if(o.optBoolean("adhan"))out.add(a);if(iq>=next)continue;
            // A reminder needs a delay longer than the reminder lead, so it falls strictly after
            // the adhan: iqama 15 with lead 5 gives 12:10, while iqama 5 with lead 5 gives no
            // reminder.
            if(o.optBoolean("reminder")&&o.optInt("iqama")>s.json.optInt("reminderMinutes"))out.add(new Event(iq-s.json.optInt("reminderMinutes")*60000L,a.key,"reminder"));
            // A zero delay would put the iqama event on the adhan itself, so a positive delay is
            // required.
            if(o.optBoolean("atIqama")&&o.optInt("iqama")>0)out.add(new Event(iq,a.key,"iqama"));}
        // The refresh entry is set to 00:02 of the next day in the calculator's calendar. schedule
        // arms it only when it is the earliest eligible event, and deliver returns without acting
        // on it.
        Calendar t=PrayerCalculator.day(s,now,1);t.set(Calendar.HOUR_OF_DAY,0);t.set(Calendar.MINUTE,2);t.set(Calendar.SECOND,0);t.set(Calendar.MILLISECOND,0);
        out.add(new Event(t.getTimeInMillis(),"day","refresh"));
        // The final sort interleaves all kinds. Collections.sort is stable, so events at equal
        // times keep the order they were added in.
        java.util.Collections.sort(out,(a,b)->Long.compare(a.at,b.at));return out;}

    public static synchronized void schedule(Context c){
        // The other schedulers and the remote refresh run before any early return, so they proceed
        // even when prayer alerts are off.
        DailyReminderScheduler.schedule(c);KhatmaScheduler.schedule(c);PrayerSettings s=PrayerSettings.load(c);
        PrayerRemoteSource.refresh(c,s,null);SharedPreferences p=c.getSharedPreferences("prayer_times",Context.MODE_PRIVATE);
        // The previously armed event is read before its record is removed. The shared alarm is
        // cancelled up front, so every return below leaves no stale alarm.
        try{String previous=p.getString("next","");alarms(c).cancel(pending(c,null));p.edit().remove("next").remove("error").apply();
            // With alerts off or notifications blocked, shown prayer notifications and playback
            // are cleared too. Without exact-alarm permission nothing is armed and "next" stays
            // empty, which status then reports.
            if(!s.enabled()||!notifications(c)){cancelPrayerNotifications(c);return;}AdhanPlaybackService.reconcile(c);if(!exact(c))return;channels(c,s);
            // If the previously recorded event's time passed no more than 120000 ms ago, it is
            // delivered now, so one cancelled right around its time is not lost. deliver's
            // delivered set blocks a second notification if the alarm had already fired.
            long now=System.currentTimeMillis();if(!previous.isEmpty()){JSONObject j=new JSONObject(previous);long at=j.optLong("at");if(at<=now&&now-at<=120000){String key=j.optString("key"),kind=j.optString("kind");deliver(c,new Intent(ACTION).putExtra("at",at).putExtra("key",key).putExtra("kind",kind).putExtra("id",at+"|"+key+"|"+kind));}}
            // Skips past events, ids already delivered and events whose target channel is
            // disabled. The refresh entry has no channel and bypasses that test.
            java.util.Set<String>delivered=p.getStringSet("delivered",Collections.emptySet());for(Event e:events(s,now)){if(e.at<=now||delivered.contains(e.id)||!e.kind.equals("refresh")&&!channelEnabled(c,notificationChannel(c,s,e.kind)))continue;
                // Prayer events use setAlarmClock, whose info intent opens the prayer screen. The
                // refresh uses a plain exact alarm that may fire while idle.
                if(e.kind.equals("refresh"))alarms(c).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,e.at,pending(c,e));else alarms(c).setAlarmClock(new AlarmManager.AlarmClockInfo(e.at,PendingIntent.getActivity(c,7033,new Intent(c,MainActivity.class).putExtra("openPrayer",true),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE)),pending(c,e));
                // Only the first eligible event is armed and recorded, and then the method
                // returns. Later events are picked when schedule runs again.
                p.edit().putString("next",new JSONObject().put("at",e.at).put("key",e.key).put("kind",e.kind).toString()).apply();return;}
        }catch(Exception error){p.edit().putString("error","تعذر حساب المواقيت أو جدولة التنبيه؛ راجع الموقع وصلاحية التنبيه الدقيق").apply();}
    }

    /**
     * Below Android 8 there are no channels, so every id counts as enabled. A channel that was
     * never created counts as disabled.
     */
    public static boolean channelEnabled(Context c,String id){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)return true;NotificationChannel x=((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(id);return x!=null&&x.getImportance()!=NotificationManager.IMPORTANCE_NONE;}
    /**
     * Ids match those used by notifyEvent: the absolute hashCode of key plus kind for each prayer
     * and kind, 7099 for previews, and the playback notice.
     */
    public static void cancelPrayerNotifications(Context c){AdhanPlaybackService.cancel(c);NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);for(String k:PrayerSettings.KEYS)for(String d:new String[]{"adhan","reminder","iqama"})m.cancel(Math.abs((k+d).hashCode()));m.cancel(7099);m.cancel(AdhanPlaybackService.NOTICE);}
    /**
     * The adhan channel id embeds the chosen voice, giving each voice its own channel and sound.
     * Reminder and iqama share one channel.
     */
    static String channel(PrayerSettings s,String kind){return kind.equals("adhan")?"prayer_adhan_"+s.json.optString("voice")+"_v1":"prayer_iqama_v1";}

    /**
     * Creating a channel that already exists keeps the user's sound and importance settings, so
     * the sound and vibration set here apply only on first creation.
     */
    public static void channels(Context c,PrayerSettings s){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)return;NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Labels are matched to VOICES by index and must stay in the same order with at least as
        // many entries.
        String[]labels={"مشاري العفاسي","أحمد النفيس","منصور الزهراني","مصطفى أوزجان","صامت"};
        // Sound comes from raw/adhan_<voice>; the silent voice gets no sound and no vibration.
        for(int i=0;i<PrayerSettings.VOICES.length;i++){String voice=PrayerSettings.VOICES[i];NotificationChannel a=new NotificationChannel("prayer_adhan_"+voice+"_v1",UiLocale.text(c,"الأذان المختصر")+" · "+UiLocale.text(c,labels[i]),NotificationManager.IMPORTANCE_HIGH);a.setDescription(UiLocale.text(c,"تكبيرات قصيرة عند دخول وقت الصلاة؛ يمكن التحكم بالصوت من إعدادات النظام"));a.setSound(voice.equals("silent")?null:Uri.parse("android.resource://"+c.getPackageName()+"/raw/adhan_"+voice),new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());a.enableVibration(!voice.equals("silent"));m.createNotificationChannel(a);}
        // The alarm-audio channel is silent and does not vibrate; per its description, the audible
        // level follows alarm volume instead. The iqama channel keeps the default sound and
        // vibrates.
        NotificationChannel alarm=new NotificationChannel("prayer_alarm_audio_v1",UiLocale.text(c,"الأذان بصوت المنبّه"),NotificationManager.IMPORTANCE_HIGH);alarm.setDescription(UiLocale.text(c,"إشعار تشغيل الأذان؛ مستوى الصوت من المنبّهات داخل إعدادات الصوت"));alarm.setSound(null,null);alarm.enableVibration(false);m.createNotificationChannel(alarm);NotificationChannel iq=new NotificationChannel("prayer_iqama_v1",UiLocale.text(c,"تذكير الإقامة"),NotificationManager.IMPORTANCE_HIGH);iq.setDescription(UiLocale.text(c,"قبل الإقامة وعند حلول موعدها الشخصي"));iq.enableVibration(true);m.createNotificationChannel(iq);}

    /**
     * When AdhanPlaybackService.enabled is true, adhan notifications target the alarm-audio
     * channel; every other case uses channel.
     */
    public static String notificationChannel(Context c,PrayerSettings s,String kind){return kind.equals("adhan")&&AdhanPlaybackService.enabled(c)?"prayer_alarm_audio_v1":channel(s,kind);}
    /** يُسلّم الحدث مرة واحدة خلال دقيقتين من موعده بعد التحقق من أنه ما زال ضمن الجدول، ويحذف من السجل ما مضى عليه أسبوع. */
    public static synchronized void deliver(Context c,Intent intent){PrayerSettings s=PrayerSettings.load(c);if(!s.enabled()||!notifications(c))return;long now=System.currentTimeMillis(),at=intent.getLongExtra("at",0);if(at>now+2000||now-at>120000)return;String id=intent.getStringExtra("id"),kind=intent.getStringExtra("kind"),key=intent.getStringExtra("key");if("refresh".equals(kind))return;try{boolean valid=false;for(Event e:events(s,now))if(e.id.equals(id)){valid=true;break;}if(!valid)return;if("reminder".equals(kind)&&now>=at+s.json.optInt("reminderMinutes")*60000L)return;if("adhan".equals(kind)&&PrayerMute.muted(c,key,at)){JSONObject j=new JSONObject(s.json.toString());j.put("voice","silent");s=new PrayerSettings(j);}SharedPreferences p=c.getSharedPreferences("prayer_times",Context.MODE_PRIVATE);java.util.Set<String>done=new java.util.HashSet<>(p.getStringSet("delivered",Collections.emptySet()));if(done.contains(id))return;java.util.Iterator<String>it=done.iterator();while(it.hasNext())try{if(now-Long.parseLong(it.next().split("\\|")[0])>7L*86400_000)it.remove();}catch(Exception x){it.remove();}if(!channelEnabled(c,notificationChannel(c,s,kind)))return;notifyEvent(c,s,key,kind,at,false);done.add(id);p.edit().putStringSet("delivered",done).commit();}catch(Exception ignored){}}

    /**
     * Unknown keys, such as the refresh entry's "day", fall back to a generic label.
     */
    static String prayerName(String key){for(int i=0;i<PrayerSettings.KEYS.length;i++)if(PrayerSettings.KEYS[i].equals(key))return PrayerSettings.NAMES[i];return"الصلاة";}
    /**
     * Maps ASCII digits to Arabic-Indic ones by code offset and picks the word form by count: 5
     * gives "٥ دقائق", 15 gives "١٥ دقيقة".
     */
    private static String minutes(int m){String x=String.valueOf(m);for(int i=0;i<10;i++)x=x.replace((char)('0'+i),(char)('٠'+i));return x+(m>=3&&m<=10?" دقائق":" دقيقة");}
    /**
     * A non-silent adhan that is allowed and audible starts the playback service (foreground from
     * API 26) and returns without posting here. If the start throws, an error state is recorded
     * and reliable becomes false, so the voice channel's notification is used. Previews share id
     * 7099, so each replaces the last.
     */
    public static void notifyEvent(Context c,PrayerSettings s,String key,String kind,long at,boolean preview){channels(c,s);boolean reliable=kind.equals("adhan")&&AdhanPlaybackService.enabled(c);if(kind.equals("adhan")&&!s.json.optString("voice").equals("silent")&&AdhanPlaybackService.allowed(c,s)&&AdhanPlaybackService.audible(c))try{Intent i=new Intent(c,AdhanPlaybackService.class).putExtra("key",key).putExtra("at",at).putExtra("test",preview);if(Build.VERSION.SDK_INT>=26)c.startForegroundService(i);else c.startService(i);return;}catch(Exception error){reliable=false;AdhanPlaybackService.state(c,"error","تعذر تشغيل الأذان في الخلفية؛ استُخدم إشعار النظام وفق إعدادات الصوت. راجع قيود البطارية وأعد التجربة.");}if(kind.equals("adhan")&&!reliable&&!AdhanPlaybackService.audible(c))AdhanPlaybackService.state(c,"stopped","الهاتف صامت أو صوت التنبيهات مكتوم؛ استُخدم إشعار النظام.");((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(preview?7099:Math.abs((key+kind).hashCode()),notification(c,s,key,kind,at,preview,reliable,false));}

    /**
     * quiet defaults to playing.
     */
    public static Notification notification(Context c,PrayerSettings s,String key,String kind,long at,boolean preview,boolean reliable,boolean playing){return notification(c,s,key,kind,at,preview,reliable,playing,playing);}

    /**
     * Remaining minutes are rounded up: adhan 12:00, iqama 15, now 12:03:30 gives 11.5, shown as
     * 12. For a reminder, adding the lead to at recovers the iqama time. Once it is reached, the
     * reminder reads as the iqama itself. A preview replaces both title and text.
     */
    public static Notification notification(Context c,PrayerSettings s,String key,String kind,long at,boolean preview,boolean reliable,boolean playing,boolean quiet){channels(c,s);String text;String title;String label=UiLocale.text(c,prayerName(key));if(kind.equals("adhan")){title=UiLocale.text(c,"حان وقت صلاة {0}",label);int wait=(int)Math.max(0,Math.ceil((at+s.row(key).optInt("iqama")*60000L-System.currentTimeMillis())/60000.0));text=wait>0?UiLocale.text(c,"الإقامة بعد {0}",UiLocale.text(c,"{0} دقيقة",UiLocale.number(c,wait))):UiLocale.text(c,"حيّ على الصلاة");}else if(kind.equals("reminder")){int wait=(int)Math.max(0,Math.ceil((at+s.json.optInt("reminderMinutes")*60000L-System.currentTimeMillis())/60000.0));title=wait>0?UiLocale.text(c,"اقتربت إقامة صلاة {0}",label):UiLocale.text(c,"موعد إقامة صلاة {0}",label);text=wait>0?UiLocale.text(c,"متبقي {0} على إقامة صلاة {1}",UiLocale.text(c,"{0} دقيقة",UiLocale.number(c,wait)),label):UiLocale.text(c,"حان وقت إقامة صلاة {0}",label);}else{title=UiLocale.text(c,"موعد إقامة صلاة {0}",label);text=UiLocale.text(c,"حان وقت إقامة صلاة {0}",label);}if(preview){title=UiLocale.text(c,"تجربة تنبيه الصلاة");text=UiLocale.text(c,"تنبيه تجريبي، وليس دخول وقت الصلاة");}Intent open=new Intent(c,MainActivity.class).putExtra("openPrayer",true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);PendingIntent pi=PendingIntent.getActivity(c,7032,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(c,reliable?"prayer_alarm_audio_v1":channel(s,kind)):new Notification.Builder(c);
        // A playing notification is ongoing, not auto-cancelled, carries a stop action and never
        // times out. Others vanish after 300000 ms on Android 8 and later. Quiet adhans use
        // GROUP_ALERT_SUMMARY, so the children do not alert. Before Android 8 sound and priority
        // are set per notification.
        AppIdentity.decorate(c,b).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pi).setAutoCancel(!playing).setOngoing(playing).setCategory(reliable?Notification.CATEGORY_ALARM:Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PUBLIC).setWhen(at).setShowWhen(true).setColor(AppIdentity.notificationColor(c)).setOnlyAlertOnce(true);if(kind.equals("adhan")&&quiet&&Build.VERSION.SDK_INT>=26)b.setGroup("brivevo_adhan_audio").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);if(playing){PendingIntent stop=PendingIntent.getBroadcast(c,7911,new Intent(c,AdhanStopReceiver.class).setAction("com.brivevo.app.STOP_ADHAN"),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);b.addAction(android.R.drawable.ic_media_pause,UiLocale.text(c,"إيقاف الأذان"),stop);}if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){if(!playing)b.setTimeoutAfter(300000);} else {b.setPriority(Notification.PRIORITY_HIGH);if(kind.equals("adhan")){if(!playing&&!reliable&&!s.json.optString("voice").equals("silent"))b.setSound(Uri.parse("android.resource://"+c.getPackageName()+"/raw/adhan_"+s.json.optString("voice")));}else b.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);}return b.build();}

    /**
     * In alarm-audio mode, adhanSound and each voice's sound mean a non-silent voice with alarm
     * volume above zero, and every voice checks the same alarm channel. Otherwise they require a
     * channel of at least default importance that has a sound.
     */
    public static JSONObject status(Context c)throws org.json.JSONException{PrayerSettings s=PrayerSettings.load(c);channels(c,s);JSONObject j=new JSONObject();AudioManager audio=(AudioManager)c.getSystemService(Context.AUDIO_SERVICE);boolean reliable=AdhanPlaybackService.enabled(c);j.put("adhanOnSilent",reliable);j.put("alarmVolume",audio.getStreamVolume(AudioManager.STREAM_ALARM));j.put("alarmMax",audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));j.put("adhanAudioError",c.getSharedPreferences("prayer_audio",Context.MODE_PRIVATE).getString("error",""));j.put("notifications",notifications(c));j.put("exact",exact(c));j.put("enabled",s.enabled());j.put("batteryRestricted",Build.VERSION.SDK_INT>=28&&((android.app.ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted());String next=c.getSharedPreferences("prayer_times",Context.MODE_PRIVATE).getString("next","");j.put("next",next.isEmpty()?JSONObject.NULL:new JSONObject(next));j.put("error",c.getSharedPreferences("prayer_times",Context.MODE_PRIVATE).getString("error",""));if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){NotificationManager m=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);NotificationChannel a=m.getNotificationChannel(notificationChannel(c,s,"adhan"));NotificationChannel iq=m.getNotificationChannel("prayer_iqama_v1");j.put("adhanChannel",a!=null&&a.getImportance()!=NotificationManager.IMPORTANCE_NONE);j.put("adhanSound",reliable?!s.json.optString("voice").equals("silent")&&audio.getStreamVolume(AudioManager.STREAM_ALARM)>0:a!=null&&a.getImportance()>=NotificationManager.IMPORTANCE_DEFAULT&&a.getSound()!=null);j.put("iqamaChannel",iq!=null&&iq.getImportance()!=NotificationManager.IMPORTANCE_NONE);JSONObject voices=new JSONObject();for(String v:PrayerSettings.VOICES){NotificationChannel x=m.getNotificationChannel(reliable?"prayer_alarm_audio_v1":"prayer_adhan_"+v+"_v1");voices.put(v,new JSONObject().put("enabled",x!=null&&x.getImportance()!=NotificationManager.IMPORTANCE_NONE).put("sound",reliable?!v.equals("silent")&&audio.getStreamVolume(AudioManager.STREAM_ALARM)>0:x!=null&&x.getImportance()>=NotificationManager.IMPORTANCE_DEFAULT&&x.getSound()!=null));}j.put("voices",voices);}return j;}
}
