/*
 * Runs a foreground service that polls a tickers endpoint every 15 seconds on a single worker
 * thread, passes fresh prices to AlarmStore.evaluate, and rings queued alarms one at a time.
 * Ringing uses AlarmSound, a full-screen notification and PriceAlarmActivity. The fields ringing
 * and testPending are changed only on the main looper, so worker-side decisions about them are
 * posted through the main Handler. The service stops itself once monitoring is off or no alarm is
 * active, provided nothing is ringing, queued or waiting as a test.
 */
package com.quamelia.wallet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceAlarmService extends Service {
    public static final String MONITOR = "price_monitor_v1", RING = "price_ring_v1";
    /**
     * Static so other classes can ask through running() whether an instance exists; set in
     * onCreate and cleared in onDestroy.
     */
    private static volatile boolean running = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AlarmSound sound = new AlarmSound();
    private ScheduledExecutorService worker; private PowerManager.WakeLock wake;
    private volatile boolean destroyed = false;
    private boolean ringing = false, testPending = false;
    /**
     * Time of the last wake-lock acquire, written from both onCreate and the worker thread.
     */
    private long lastRenew = 0;

    static boolean running(){return running;}
    /**
     * From API 26 the service must be started with startForegroundService, which is why
     * onStartCommand calls startForeground first.
     */
    static void launch(Context c,String action){Intent i=new Intent(c,PriceAlarmService.class).setAction(action);if(Build.VERSION.SDK_INT>=26)c.startForegroundService(i);else c.startService(i);}
    /**
     * Both channels turn off channel sound and vibration, because the audible alarm comes from
     * AlarmSound. Below API 26 there are no channels, so nothing is created.
     */
    public static void channels(Context c){if(Build.VERSION.SDK_INT<26)return;NotificationManager m=c.getSystemService(NotificationManager.class);NotificationChannel s=new NotificationChannel(MONITOR,AppLocale.text(c,"闹钟运行状态"),NotificationManager.IMPORTANCE_LOW);s.setDescription(AppLocale.text(c,"静默运行状态；可单独关闭显示，不影响价格闹钟提醒"));s.setSound(null,null);s.enableVibration(false);s.setShowBadge(false);m.createNotificationChannel(s);NotificationChannel r=new NotificationChannel(RING,AppLocale.text(c,"价格闹钟 · 锁屏提醒"),NotificationManager.IMPORTANCE_HIGH);r.setSound(null,null);r.enableVibration(false);r.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);m.createNotificationChannel(r);}
    @Override public void onCreate(){super.onCreate();channels(this);running=true;wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Acme:PriceMonitor");wake.setReferenceCounted(false);renewWake();}
    /**
     * Re-acquires for 10 minutes whenever more than 4 minutes have passed or the lock was lost, so
     * a lock that keeps being renewed never times out. Because it is not reference-counted,
     * repeated acquires do not stack, and the single release in onDestroy frees it.
     */
    private void renewWake(){if(destroyed)return; if(System.currentTimeMillis()-lastRenew>240000||!wake.isHeld()){wake.acquire(10*60*1000L);lastRenew=System.currentTimeMillis();}}
    /**
     * The distinct request codes (2 for STOP, 4 for DISMISS) stop FLAG_UPDATE_CURRENT from merging
     * the two action intents.
     */
    private android.app.PendingIntent serviceAction(String a,int code){Intent i=new Intent(this,PriceAlarmService.class).setAction(a);return android.app.PendingIntent.getService(this,code,i,android.app.PendingIntent.FLAG_IMMUTABLE|android.app.PendingIntent.FLAG_UPDATE_CURRENT);}
    private android.app.Notification monitoring(String text){android.app.PendingIntent open=android.app.PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class),android.app.PendingIntent.FLAG_IMMUTABLE|android.app.PendingIntent.FLAG_UPDATE_CURRENT);return new NotificationCompat.Builder(this,MONITOR).setSmallIcon(R.drawable.ic_price_alarm).setContentTitle(AppLocale.text(this,"QUAMELIA 价格闹钟已开启")).setContentText(AppLocale.text(this,text)).setSilent(true).setShowWhen(false).setPriority(NotificationCompat.PRIORITY_LOW).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).addAction(0,AppLocale.text(this,"停止监测"),serviceAction("STOP",2)).build();}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // startForeground runs before any action is handled, on every start. A null intent, as on
        // a sticky restart, is treated as RESUME.
        if(Build.VERSION.SDK_INT>=34)startForeground(1001,monitoring("正在连接 OKX…"),android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);else startForeground(1001,monitoring("正在连接 OKX…"));String action=intent==null?"RESUME":intent.getAction();
        // Clearing monitorEnabled also makes a poll still in flight choose to stop rather than
        // continue.
        if("STOP".equals(action)){AlarmStore.prefs(this).edit().putBoolean("monitorEnabled",false).remove("ringing").remove("pending").apply();stopSelf();return START_NOT_STICKY;}
        if("DISMISS".equals(action)){dismiss();return START_STICKY;}
        // testPending debounces repeated TEST requests. After 15 s, a copy of the stored testAlarm
        // is relabelled and queued, and it rings through nextRing. Any failure is swallowed, but
        // the flag is cleared first.
        if("TEST".equals(action)&&!testPending){testPending=true;main.postDelayed(()->{testPending=false;try{JSONObject a=new JSONObject(AlarmStore.prefs(this).getString("testAlarm","{}"));a.put("note",AppLocale.text(this,"锁屏响铃测试 · 不会交易或修改闹钟")).put("symbol",AppLocale.text(this,"测试"));AlarmStore.enqueue(this,a);nextRing();}catch(Exception ignored){}},15000);}
        // Only one executor is ever created. Fixed delay means polls start immediately and never
        // overlap: the next starts 15 s after the previous one finishes.
        nextRing(); if(worker==null){worker=Executors.newSingleThreadScheduledExecutor();worker.scheduleWithFixedDelay(this::poll,0,15,TimeUnit.SECONDS);}
        return START_STICKY;
    }
    /**
     * The heartbeat is written on every poll, even when the service is about to stop. The stop
     * check is posted to the main thread because ringing and testPending live there.
     */
    private void poll(){if(destroyed)return;try{renewWake();AlarmStore.prefs(this).edit().putLong("heartbeat",System.currentTimeMillis()).apply();
        if(!AlarmStore.prefs(this).getBoolean("monitorEnabled",false)||!AlarmStore.hasActive(this)){main.post(()->{if(!ringing&&!testPending&&AlarmStore.pending(this).length()==0)stopSelf();});return;}
        // Response body is capped to guard against oversized payloads
        HttpURLConnection c=(HttpURLConnection)new URL(AlarmStore.prefs(this).getString("tickersUrl","https://api.acme.example/api/v5/market/tickers?instType=SWAP")).openConnection();c.setConnectTimeout(10000);c.setReadTimeout(15000);String text;try{if(c.getResponseCode()!=200)throw new IOException();try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]chunk=new byte[8192];int n;while((n=in.read(chunk))!=-1){out.write(chunk,0,n);if(out.size()>4_000_000)throw new IOException();}text=out.toString("UTF-8");}}finally{c.disconnect();}
        // The response counts as a success only if code is "0" and at least one ticker passes
        // AlarmThreshold.fresh. Otherwise an IOException routes it to the failure branch, which
        // records lastError.
        JSONObject root=new JSONObject(text);if(!"0".equals(root.optString("code")))throw new IOException();JSONArray data=root.getJSONArray("data");java.util.Map<String,Double>prices=new java.util.HashMap<>();long now=System.currentTimeMillis();for(int i=0;i<data.length();i++){JSONObject t=data.getJSONObject(i);long ts=t.optLong("ts");double p=t.optDouble("last",0);if(AlarmThreshold.fresh(p,ts,now))prices.put(t.optString("instId"),p);}if(prices.isEmpty())throw new IOException();
        // Evaluation runs on the worker. The notification update and nextRing are posted back to
        // the main thread.
        AlarmStore.evaluate(this,prices);AlarmStore.prefs(this).edit().putLong("lastSuccess",now).putString("lastError","").apply();main.post(()->{if(destroyed)return;getSystemService(NotificationManager.class).notify(1001,monitoring("OKX 已连接 · 每 15 秒检查 · 锁屏继续监测"));nextRing();});
    }catch(Exception e){if(destroyed)return;AlarmStore.prefs(this).edit().putString("lastError","行情连接失败，正在重试；离线期间无法判断价格").apply();main.post(()->{if(!destroyed)getSystemService(NotificationManager.class).notify(1001,monitoring("行情连接失败 · 正在重试，请检查网络"));});}}
    private final Runnable autoDismiss=this::dismiss;
    /**
     * Only one alarm rings at a time. The auto-dismiss delay is what remains of 5 minutes since
     * ringStarted, with a floor of 1 s. For example, a ring that started 120000 ms ago is
     * dismissed after 180000 ms, and a missing ringStarted gives the full 300000 ms. On API 35 and
     * later the creator opt-in lets the full-screen intent start the activity from the background.
     */
    private void nextRing(){if(ringing||destroyed)return;JSONObject a=AlarmStore.takeRing(this);if(a==null)return;ringing=true;sound.start(this,a);Intent intent=new Intent(this,PriceAlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);android.app.ActivityOptions ao=android.app.ActivityOptions.makeBasic();if(Build.VERSION.SDK_INT>=35)ao.setPendingIntentCreatorBackgroundActivityStartMode(android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);android.app.PendingIntent pi=android.app.PendingIntent.getActivity(this,3,intent,android.app.PendingIntent.FLAG_IMMUTABLE|android.app.PendingIntent.FLAG_UPDATE_CURRENT,ao.toBundle());android.app.Notification n=new NotificationCompat.Builder(this,RING).setSmallIcon(R.drawable.ic_price_alarm).setContentTitle(AppLocale.text(this,"{0} 价格提醒",a.optString("symbol"))).setContentText(AppLocale.text(this,"目标 {0} USDT · 点击关闭闹钟",a.optString("target"))).setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true).setFullScreenIntent(pi,true).setContentIntent(pi).addAction(0,AppLocale.text(this,"关闭闹钟"),serviceAction("DISMISS",4)).build();getSystemService(NotificationManager.class).notify(1002,n);if(MainActivity.visible)try{startActivity(intent);}catch(Exception ignored){}main.postDelayed(autoDismiss,Math.max(1000,300000L-(System.currentTimeMillis()-AlarmStore.prefs(this).getLong("ringStarted",System.currentTimeMillis()))));}
    /**
     * Calling nextRing before the stop check lets queued alarms play back to back. The service
     * stops only if nothing new started ringing.
     */
    private void dismiss(){main.removeCallbacks(autoDismiss);sound.stop();ringing=false;AlarmStore.prefs(this).edit().remove("ringing").apply();getSystemService(NotificationManager.class).cancel(1002);nextRing();if(!ringing&&!testPending&&(!AlarmStore.prefs(this).getBoolean("monitorEnabled",false)||!AlarmStore.hasActive(this)))stopSelf();}
    /**
     * destroyed is set first so that a poll already running drops its results. shutdownNow
     * interrupts the worker, and all main-thread callbacks, including autoDismiss, are removed.
     */
    @Override public void onDestroy(){destroyed=true;running=false;if(worker!=null)worker.shutdownNow();main.removeCallbacksAndMessages(null);sound.stop();if(wake!=null&&wake.isHeld())wake.release();getSystemService(NotificationManager.class).cancel(1002);super.onDestroy();}
    @Override public IBinder onBind(Intent i){return null;}
}
