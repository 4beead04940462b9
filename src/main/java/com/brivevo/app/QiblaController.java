/*
 * Sends live compass headings to the WebView page. start validates the coordinates, computes the
 * magnetic declination for the current time, marks the compass requested and calls resume. resume
 * registers either a rotation-vector sensor or an accelerometer and magnetometer pair on the main
 * looper, then tells the page it is waiting. pause unregisters but keeps requested set so a later
 * resume restarts it, while stop clears it. Each sensor event becomes a rotation matrix, is
 * throttled to one update per 90 ms, is turned into a true heading and is passed as JSON to
 * window.onNativeQibla.
 */
package com.brivevo.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class QiblaController implements SensorEventListener {
    private final Activity activity; private final SensorManager manager; private final WebView web;
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * requested means start has run and stop has not, running means listeners are registered, and
     * vector marks the rotation-vector path.
     */
    private boolean requested,running,vector,haveGravity,haveMagnetic;
    private final float[] gravity=new float[3],magnetic=new float[3],rotation=new float[9];
    private float declination;
    private int accuracy=-1;
    private long lastUpdate;
    public QiblaController(Activity activity,WebView web){ this.activity=activity; this.web=web; manager=(SensorManager)activity.getSystemService(Context.SENSOR_SERVICE); }

    public void start(double latitude,double longitude){
        // Invalid coordinates return silently and leave any earlier request untouched.
        if(!Double.isFinite(latitude)||!Double.isFinite(longitude)||Math.abs(latitude)>90||Math.abs(longitude)>180) return;
        // Declination is computed once per start at altitude 0 and added to every later heading.
        declination=new GeomagneticField((float)latitude,(float)longitude,0f,System.currentTimeMillis()).getDeclination();
        requested=true; resume();
    }
    public void resume(){
        // Resets accuracy, the throttle and the filter flags so readings from before a pause are
        // not blended into new ones.
        if(!requested||running)return; accuracy=-1; lastUpdate=0; haveGravity=haveMagnetic=false;
        if(manager==null) { unavailable(); return; }
        // Falls back to the geomagnetic rotation vector when the standard one is absent.
        Sensor sensor=manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR); if(sensor==null)sensor=manager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        vector=sensor!=null; boolean registered=false;
        if(vector) registered=manager.registerListener(this,sensor,SensorManager.SENSOR_DELAY_UI,main);
        else {
            Sensor acceleration=manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), magnetic=manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // If the first registration fails the second is skipped, and the unregister below
            // drops any registration that did succeed.
            registered=acceleration!=null&&magnetic!=null&&manager.registerListener(this,acceleration,SensorManager.SENSOR_DELAY_UI,main)&&manager.registerListener(this,magnetic,SensorManager.SENSOR_DELAY_UI,main);
        }
        if(!registered){ manager.unregisterListener(this); unavailable(); return; }
        running=true; emit(newMessage().put("available",true).put("waiting",true));
    }
    public void pause(){ running=false; if(manager!=null)manager.unregisterListener(this); }
    public void stop(){ requested=false; pause(); }
    /**
     * Remaps the axes for the display rotation so the azimuth follows the screen's top edge, then
     * adds declination and wraps into [0, 360), e.g. azimuth -10° with declination 3° gives 353°.
     */
    public static double trueHeading(float[] rotation,int displayRotation,float declination){
        float[] adjusted=new float[9],orientation=new float[3]; int x=SensorManager.AXIS_X,y=SensorManager.AXIS_Y;
        switch(displayRotation){case Surface.ROTATION_90:x=SensorManager.AXIS_Y;y=SensorManager.AXIS_MINUS_X;break;case Surface.ROTATION_180:x=SensorManager.AXIS_MINUS_X;y=SensorManager.AXIS_MINUS_Y;break;case Surface.ROTATION_270:x=SensorManager.AXIS_MINUS_Y;y=SensorManager.AXIS_X;break;}
        SensorManager.remapCoordinateSystem(rotation,x,y,adjusted); SensorManager.getOrientation(adjusted,orientation);
        return (Math.toDegrees(orientation[0])+declination+360d)%360d;
    }
    private void unavailable(){ running=false; emit(newMessage().put("available",false).put("error","لا يتوفر حساس بوصلة على هذا الجهاز. يمكنك قراءة اتجاه القبلة من الشمال.")); }
    private Message newMessage(){return new Message();}
    private void emit(JSONObject data){ web.evaluateJavascript("window.onNativeQibla&&window.onNativeQibla("+data.toString()+")",null); }
    /**
     * In the two-sensor path only the magnetometer's accuracy is kept.
     */
    @Override public void onAccuracyChanged(Sensor sensor,int value){ if(vector||sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD)accuracy=value; }
    @Override public void onSensorChanged(SensorEvent event){
        if(!running)return; try{
            if(vector){ SensorManager.getRotationMatrixFromVector(rotation,event.values); accuracy=event.accuracy; }
            else {
                boolean gravitySensor=event.sensor.getType()==Sensor.TYPE_ACCELEROMETER; float[] target=gravitySensor?gravity:magnetic;
                boolean seen=gravitySensor?haveGravity:haveMagnetic;
                // Low-pass filter: the first reading is taken as is, and each later one moves the
                // stored value 18% of the way, e.g. 10 with a new 20 becomes 11.8.
                for(int i=0;i<3;i++) target[i]=seen?target[i]+0.18f*(event.values[i]-target[i]):event.values[i];
                if(gravitySensor)haveGravity=true; else{haveMagnetic=true; accuracy=event.accuracy;}
                // Waits until both sensors have reported and a rotation matrix can be computed.
                if(!haveGravity||!haveMagnetic||!SensorManager.getRotationMatrix(rotation,null,gravity,magnetic))return;
            }
            // Emits at most one heading per 90 ms of elapsed time.
            long now=SystemClock.elapsedRealtime(); if(now-lastUpdate<90)return; lastUpdate=now;
            double heading=trueHeading(rotation,activity.getWindowManager().getDefaultDisplay().getRotation(),declination);
            JSONObject data=new JSONObject().put("available",true).put("heading",heading).put("accuracy",accuracy);
            emit(data);
        }catch(Exception ignored){}
    }
    /**
     * put swallows JSONException and returns the same Message, so status messages can be chained
     * without try blocks.
     */
    private static final class Message extends JSONObject{@Override public Message put(String name,Object value){try{super.put(name,value);}catch(Exception ignored){}return this;}@Override public Message put(String name,boolean value){try{super.put(name,value);}catch(Exception ignored){}return this;}}
}
