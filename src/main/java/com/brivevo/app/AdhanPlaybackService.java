/*
 * Plays the adhan for one prayer alert as a foreground service, then leaves a final notification
 * in place of the ongoing one. onStartCommand resets state, posts the foreground notification, and
 * checks settings, Do Not Disturb, ringer, volume and call state before it requests transient
 * audio focus and prepares a MediaPlayer asynchronously. The prepared listener starts playback and
 * arms stopping by volume key or media button. Completion, errors, focus loss, unplugged
 * headphones, volume changes, the 60-second cap and STOP intents all end in finishPlayback, which
 * the finished flag limits to one run per start. Outcome text is stored in the "prayer_audio"
 * preferences under "playback" and "error", and the static active field lets other components
 * reach the running instance.
 */
package com.brivevo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;

public class AdhanPlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    public static final String CHANNEL = "prayer_alarm_audio_v1";
    /**
     * NOTICE is the foreground notification id, and finishPlayback reuses it so the final
     * notification replaces the ongoing one; an intent with the STOP action ends playback instead
     * of starting it.
     */
    public static final String STOP = "com.brivevo.app.STOP_ADHAN"; static final int NOTICE = 7910;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audio; private MediaPlayer player; private BroadcastReceiver noisy; private BroadcastReceiver volumeChanges;
    private MediaSession volumeSession;
    /**
     * finished guards finishPlayback; played marks a successful start; systemFallback asks for a
     * standard notification because the audio failed before playing; discardFinal suppresses any
     * final notification; alarmMode is the onSilent setting captured at start; lastStartId goes to
     * stopSelf.
     */
    private AudioFocusRequest focusRequest; private PrayerSettings settings; private String key="dhuhr"; private long at; private boolean test,finished,systemFallback,played,discardFinal,alarmMode; private int lastStartId;
    /**
     * Volatile because the static helpers read it from other threads; it is set at start and
     * cleared in release only while it still points at this instance.
     */
    private static volatile AdhanPlaybackService active;
    /**
     * When "onSilent" is true, playback uses the alarm stream and ignores the ringer mode.
     */
    public static boolean enabled(Context c) { return c.getSharedPreferences("prayer_audio",0).getBoolean("onSilent",false); }
    static void state(Context c,String state,String error){c.getSharedPreferences("prayer_audio",0).edit().putString("playback",state).putString("error",error).apply();}
    /**
     * Needs app notifications on, and from API 26 a channel CHANNEL that exists and is not
     * blocked; older versions have no channels to check.
     */
    static boolean allowed(Context c){if(!PrayerScheduler.notifications(c))return false;if(Build.VERSION.SDK_INT<26)return true;NotificationChannel ch=((NotificationManager)c.getSystemService(NOTIFICATION_SERVICE)).getNotificationChannel(CHANNEL);return ch!=null&&ch.getImportance()!=NotificationManager.IMPORTANCE_NONE;}
    /**
     * Returns false when nothing is playing, so the caller can let the key act normally; finishing
     * is posted to the main handler, where the player is managed.
     */
    public static boolean stopFromVolumeKey(){AdhanPlaybackService s=active;if(s==null||s.finished)return false;s.handler.post(s::finishPlayback);return true;}
    /**
     * True in alarm mode, or when the ringer is normal and notification volume is above zero.
     */
    static boolean audible(Context c){AudioManager a=(AudioManager)c.getSystemService(AUDIO_SERVICE);return enabled(c)||(a.getRingerMode()==AudioManager.RINGER_MODE_NORMAL&&a.getStreamVolume(AudioManager.STREAM_NOTIFICATION)>0);}
    /**
     * cancel sets discardFinal before stopping, so the finishPlayback run from onDestroy posts no
     * final notification. reconcile re-checks on the main thread after a change. stillAllowed
     * fails if onSilent was toggled since start, the voice changed, the channel no longer
     * qualifies, or (outside tests) prayers are disabled or this prayer's row lacks adhan.
     */
    public static void cancel(Context c){AdhanPlaybackService s=active;if(s!=null)s.discardFinal=true;c.stopService(new Intent(c,AdhanPlaybackService.class));}public static void reconcile(Context c){AdhanPlaybackService s=active;if(s!=null)s.handler.post(()->{if(!s.stillAllowed()){s.discardFinal=true;s.finishPlayback();}});}private boolean stillAllowed(){PrayerSettings latest=PrayerSettings.load(this);return alarmMode==enabled(this)&&allowed(this,settings)&&latest.json.optString("voice").equals(settings.json.optString("voice"))&&(test||(latest.enabled()&&latest.row(key)!=null&&latest.row(key).optBoolean("adhan")));}
    /**
     * Called only after playback starts. A remote volume provider sends volume keys to this
     * session instead of the stream, so any nonzero adjustment or direct set ends playback; max
     * volume is kept at least 1. The VOLUME_CHANGED_ACTION receiver ends it whenever new and
     * previous stream values differ.
     */
    private void armVolumeStop(){active=this;volumeSession=new MediaSession(this,"BrivevoAdhan");volumeSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS|MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);volumeSession.setCallback(new MediaSession.Callback(){@Override public void onPause(){finishPlayback();}@Override public void onStop(){finishPlayback();}@Override public boolean onMediaButtonEvent(Intent i){KeyEvent e=(KeyEvent)i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);if(e!=null&&e.getAction()==KeyEvent.ACTION_DOWN){finishPlayback();return true;}return super.onMediaButtonEvent(i);}},handler);int stream=alarmMode?AudioManager.STREAM_ALARM:AudioManager.STREAM_NOTIFICATION;volumeSession.setPlaybackToRemote(new VolumeProvider(VolumeProvider.VOLUME_CONTROL_RELATIVE,Math.max(1,audio.getStreamMaxVolume(stream)),audio.getStreamVolume(stream)){@Override public void onAdjustVolume(int direction){if(direction!=0)handler.post(AdhanPlaybackService.this::finishPlayback);}@Override public void onSetVolumeTo(int volume){handler.post(AdhanPlaybackService.this::finishPlayback);}});volumeSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_STOP).setState(PlaybackState.STATE_PLAYING,0,1f).build());volumeSession.setActive(true);volumeChanges=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(i.hasExtra("android.media.EXTRA_VOLUME_STREAM_VALUE")&&i.hasExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE")&&i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE",-1)!=i.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE",-1))finishPlayback();}};IntentFilter f=new IntentFilter("android.media.VOLUME_CHANGED_ACTION");if(Build.VERSION.SDK_INT>=33)registerReceiver(volumeChanges,f,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(volumeChanges,f);}
    /**
     * In alarm mode this defers to the one-argument check; otherwise the prayer's adhan channel
     * needs at least default importance and a sound.
     */
    static boolean allowed(Context c,PrayerSettings s){if(enabled(c))return allowed(c);if(!PrayerScheduler.notifications(c))return false;if(Build.VERSION.SDK_INT<26)return true;NotificationManager m=(NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);NotificationChannel ch=m.getNotificationChannel(PrayerScheduler.notificationChannel(c,s,"adhan"));return ch!=null&&ch.getImportance()>=NotificationManager.IMPORTANCE_DEFAULT&&ch.getSound()!=null;}
    public IBinder onBind(Intent i) { return null; }
    /**
     * Registered once per service lifetime and removed only in onDestroy, unlike the per-playback
     * receivers that release drops.
     */
    public void onCreate() { super.onCreate(); audio=(AudioManager)getSystemService(AUDIO_SERVICE); noisy=new BroadcastReceiver(){public void onReceive(Context c, Intent i){finishPlayback();}}; if(Build.VERSION.SDK_INT>=33) registerReceiver(noisy,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisy,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); }
    public int onStartCommand(Intent i,int flags,int startId) {
        // A null intent is treated as STOP. release tears down any earlier playback so a new start
        // replaces it before the flags reset; key defaults to "dhuhr" and at to now.
        lastStartId=startId; if(i==null||STOP.equals(i.getAction())){finishPlayback();return START_NOT_STICKY;} release(); finished=false;discardFinal=false;systemFallback=false;played=false;active=this; settings=PrayerSettings.load(this); key=i.getStringExtra("key"); if(key==null)key="dhuhr"; at=i.getLongExtra("at",System.currentTimeMillis()); test=i.getBooleanExtra("test",false); alarmMode=enabled(this);
        // The foreground notification goes up before any check, so every early exit below still
        // follows startForeground; channels are created first so its channel exists.
        PrayerScheduler.channels(this,settings); startForeground(NOTICE,PrayerScheduler.notification(this,settings,key,"adhan",at,test,alarmMode,true));
        // A "silent" voice or a failed check sets discardFinal, so no final notification remains.
        if("silent".equals(settings.json.optString("voice")) || !stillAllowed()) { discardFinal=true; finishPlayback(); return START_NOT_STICKY; }
        // Total silence always blocks; in notification mode any filter other than ALL blocks too,
        // while alarm mode passes priority filters. discardFinal stays false, so the final
        // notification still appears.
        NotificationManager notices=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(notices.getCurrentInterruptionFilter()==NotificationManager.INTERRUPTION_FILTER_NONE||(!alarmMode&&notices.getCurrentInterruptionFilter()!=NotificationManager.INTERRUPTION_FILTER_ALL)){state(this,"stopped","وضع عدم الإزعاج يمنع صوت المنبّهات حاليًا.");finishPlayback();return START_NOT_STICKY;}
        // For example, ringer on vibrate with alarmMode false stops here; with alarmMode true the
        // ringer is ignored, but alarm volume 0 still stops.
        if((!alarmMode&&audio.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL)||(audio.getStreamVolume(alarmMode?AudioManager.STREAM_ALARM:AudioManager.STREAM_NOTIFICATION)==0)){state(this,"stopped",alarmMode?"صوت المنبّهات مكتوم. ارفعه من إعدادات الصوت لتسمع الأذان.":"الهاتف صامت أو صوت التنبيهات مكتوم؛ لم يُشغّل الأذان.");finishPlayback();return START_NOT_STICKY;}
        if(audio.getMode()==AudioManager.MODE_IN_COMMUNICATION || audio.getMode()==AudioManager.MODE_IN_CALL){state(this,"stopped","لم يُشغّل الأذان أثناء المكالمة.");finishPlayback();return START_NOT_STICKY;}
        try{
            // Refused focus is thrown into the catch, which sets systemFallback because nothing
            // has played. The bundled raw resource adhan_<voice> is the default, but in
            // notification mode on API 26+ the channel's sound takes its place.
            AudioAttributes attrs=new AudioAttributes.Builder().setUsage(alarmMode?AudioAttributes.USAGE_ALARM:AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();int granted;if(Build.VERSION.SDK_INT>=26){focusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs).setOnAudioFocusChangeListener(this).build();granted=audio.requestAudioFocus(focusRequest);}else granted=audio.requestAudioFocus(this,alarmMode?AudioManager.STREAM_ALARM:AudioManager.STREAM_NOTIFICATION,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);if(granted!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)throw new IllegalStateException("focus");player=new MediaPlayer();player.setAudioAttributes(attrs);player.setWakeMode(this,PowerManager.PARTIAL_WAKE_LOCK);String voice=settings.json.optString("voice");Uri sound=Uri.parse("android.resource://"+getPackageName()+"/raw/adhan_"+voice);if(!alarmMode&&Build.VERSION.SDK_INT>=26){NotificationChannel ch=notices.getNotificationChannel(PrayerScheduler.notificationChannel(this,settings,"adhan"));if(ch!=null&&ch.getSound()!=null)sound=ch.getSound();}player.setDataSource(this,sound);
            // The player!=p check ignores callbacks from a player released by a newer start;
            // settings are re-checked because they may change during preparation.
            player.setOnPreparedListener(p->{ if(player!=p)return; if(!stillAllowed()){discardFinal=true;finishPlayback();return;} try{p.start();played=true;armVolumeStop();state(this,"playing","");}catch(Exception e){systemFallback=!played;state(this,"error","تعذر تشغيل ملف الأذان؛ استُخدم إشعار النظام وفق إعداداته.");finishPlayback();} });
            player.setOnCompletionListener(p->{ if(player==p)finishPlayback(); });
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((p,what,extra)->{if(player==p){systemFallback=!played;state(this,"error","تعذر تشغيل الأذان الآن؛ جرّب الصوت من إعدادات الصلاة.");finishPlayback();}return true;});
            // The 60-second cap covers preparation and playback; release removes it along with
            // every other pending handler task.
            state(this,"loading",""); player.prepareAsync(); handler.postDelayed(this::finishPlayback,60000);
        }catch(Exception e){systemFallback=!played;state(this,"error","تعذر بدء صوت الأذان؛ استُخدم إشعار النظام وفق إعداداته.");finishPlayback();}
        return START_NOT_STICKY;
    }
    public void onAudioFocusChange(int change){if(change==AudioManager.AUDIOFOCUS_LOSS||change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT||change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)finishPlayback();}
    /**
     * Safe to call repeatedly. player is cleared before release, so late callbacks from the old
     * player fail their player==p checks.
     */
    private void release() {
        if(active==this)active=null;
        if(volumeChanges!=null){try{unregisterReceiver(volumeChanges);}catch(Exception ignored){}volumeChanges=null;}
        if(volumeSession!=null){volumeSession.setActive(false);volumeSession.release();volumeSession=null;}
        handler.removeCallbacksAndMessages(null); MediaPlayer p=player;player=null; if(p!=null)try{p.release();}catch(Exception ignored){}
        if(audio!=null){if(Build.VERSION.SDK_INT>=26&&focusRequest!=null)audio.abandonAudioFocusRequest(focusRequest);else audio.abandonAudioFocus(this);}focusRequest=null;
    }
    /**
     * The stored error is re-read so the "stopped" state keeps its message. Detaching leaves the
     * notification visible until it is replaced or cancelled. On fallback, a standard notification
     * is posted under 7099 for tests, else the absolute hash of key+"adhan"; otherwise NOTICE gets
     * the final variant unless discarded or prayers are off. A STOP before settings load posts
     * nothing.
     */
    private void finishPlayback(){if(finished)return;finished=true;release();String err=getSharedPreferences("prayer_audio",0).getString("error","");state(this,"stopped",err);stopForeground(STOP_FOREGROUND_DETACH);if(settings!=null){NotificationManager n=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);if(systemFallback&&!discardFinal&&stillAllowed()){n.cancel(NOTICE);int r=test?7099:Math.abs((key+"adhan").hashCode());n.cancel(r);n.notify(r,PrayerScheduler.notification(this,settings,key,"adhan",at,test,false,false));}else if(!discardFinal&&(test||PrayerSettings.load(this).enabled()))n.notify(NOTICE,PrayerScheduler.notification(this,settings,key,"adhan",at,test,alarmMode,false,true));else n.cancel(NOTICE);}stopSelf(lastStartId);}
    /**
     * Covers stops through stopService, which skip finishPlayback otherwise.
     */
    public void onDestroy(){if(!finished)finishPlayback();try{unregisterReceiver(noisy);}catch(Exception ignored){}super.onDestroy();}
}
