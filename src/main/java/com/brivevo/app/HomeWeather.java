/*
 * Fetches a compact location forecast from the met.no weather service over HTTPS and reduces it to
 * the current temperature and a weather symbol. load checks the coordinates, rounds them into the
 * query, and reads the body with timeouts and a size cap. parse then picks the newest forecast
 * entry that is not in the future, and rejects it if it is stale or out of range.
 */
package com.brivevo.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeWeather {
    static JSONObject load(double latitude, double longitude, String key)throws Exception{
        if(Double.isNaN(latitude)||Double.isInfinite(latitude)||Math.abs(latitude)>90||Double.isNaN(longitude)||Double.isInfinite(longitude)||Math.abs(longitude)>180)throw new IllegalArgumentException();
        // Locale.US keeps the decimal point regardless of device locale, so 24.7136 becomes
        // "24.71" and not "24,71". Two decimals is roughly a kilometre of precision.
        String lat=String.format(Locale.US,"%.2f",latitude),lon=String.format(Locale.US,"%.2f",longitude);
        HttpURLConnection connection=(HttpURLConnection)new URL("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat="+lat+"&lon="+lon).openConnection();
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        connection.setConnectTimeout(10000);connection.setReadTimeout(10000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("User-Agent","Brivevo/3.0.95 https://brivevo-support.example/");
        // The cap is checked after each write, so the body can exceed 512 KiB by up to one
        // 4096-byte chunk before the exception.
        try{if(connection.getResponseCode()!=200)throw new IOException("weather unavailable");ByteArrayOutputStream output=new ByteArrayOutputStream();try(InputStream input=connection.getInputStream()){byte[]buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1){output.write(buffer,0,read);if(output.size()>512*1024)throw new IOException("response too large");}}return parse(new JSONObject(output.toString("UTF-8")),key,System.currentTimeMillis());}finally{connection.disconnect();}
    }
    static JSONObject parse(JSONObject data,String key,long now)throws Exception{
        JSONArray series=data.getJSONObject("properties").getJSONArray("timeseries");
        // Entry times are parsed as UTC because of the literal 'Z'.
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US);format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject selected=null;long selectedAt=0;
        // Latest forecast entry that is not in the future.
        for(int index=0;index<series.length();index++){JSONObject entry=series.getJSONObject(index);long time=format.parse(entry.getString("time")).getTime();if(time<=now&&time>selectedAt){selected=entry;selectedAt=time;}}
        // Entries more than two hours old count as outdated, so a newest past entry from 3 h ago
        // throws.
        if(selected==null||now-selectedAt>2*60*60_000L)throw new IOException("outdated forecast");
        JSONObject payload=selected.getJSONObject("data"),instant=payload.getJSONObject("instant").getJSONObject("details");
        double temperature=instant.getDouble("air_temperature");if(Double.isNaN(temperature)||Double.isInfinite(temperature)||temperature<-100||temperature>70)throw new IOException("invalid temperature");
        // Falls back to the six-hour summary, and uses an empty symbol when neither period is
        // present.
        JSONObject next=payload.optJSONObject("next_1_hours");if(next==null)next=payload.optJSONObject("next_6_hours");
        String symbol=next==null?"":next.getJSONObject("summary").getString("symbol_code");
        return new JSONObject().put("key",key).put("temperature",temperature).put("symbol",symbol).put("forecastAt",selectedAt).put("fetchedAt",now);
    }
}
