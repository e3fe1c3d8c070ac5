/*
 * Runs a started, unbound Android service that keeps itself alive. On creation it records the app
 * version, may ask the user to exempt the app from battery optimization, enters the foreground
 * with a notification showing that version, and loops a silent sound under a partial wake lock.
 * Start commands arrive as intents built by createIntent: a resume action clears the notification
 * text and a stop action ends the service. The public static serviceStatus is true from onCreate
 * until onDestroy.
 */
package ru.obsator.taxiv2clientmain;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

public class MyService extends Service {
    private final String tag = "MyService";
    public static String chanelID = "ch_Taxi";
    private MediaPlayer mMediaPlayer;
     /**
      * Set true in onCreate and false in onDestroy, so it tells whether an instance currently
      * exists.
      */
     public static Boolean serviceStatus = false;
    private static int alarmTime = 0;
    public static boolean mIsRecording = false;
    private String dataLocalHTML = "";
    /**
     * Becomes 1 once startForegraundMy puts the service in the foreground and 0 once stopForegar
     * leaves it.
     */
    private int isRun = 0;
    private int cntDis = 0;
    /**
     * Creating a channel whose ID already exists only updates it, so both onCreate and
     * startForegroundNotification can call this.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Taxi";
            String description = "Taxi";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(chanelID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
@Override
    public void onCreate() {
        super.onCreate();
        Tags.LOG_V(tag,"onCreate");
        // The version must be read before startForegraundMy below, because verSTR becomes the
        // notification text; versionName 2.1 gives v.2.1, and a package lookup failure gives
        // v.0.0.
        ver = getVer();
        verSTR = "v." + ver;
        serviceStatus = true;
        createNotificationChannel();
        try {
            PowerManager pwr =  (PowerManager) getSystemService(POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String pkgName = this.getPackageName();
                // The settings dialog opens only while the app is not yet exempt.
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service, and any
                // exception is swallowed so the foreground start still runs.
                if (!pwr.isIgnoringBatteryOptimizations(pkgName)) {
                    Tags.LOG_V(tag, "do request battery...");
                    @SuppressLint("BatteryLife")
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + this.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        } catch (Exception ex) { }
        startForegraundMy();
        try {
            // silent looping playback keeps the service awake
            mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ringin);
            mMediaPlayer.setLooping(true);

            mMediaPlayer.setVolume(0f, 0f);
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.start();

        } catch (Exception ex) {
            Tags.LOG_E(tag, "on Create media err ",ex);
        }
    }
    String ver; String verSTR;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a START_STICKY service with a null intent, so a cmdSend intent
        // asking for getStatus with empty params takes its place and the code below always has an
        // intent.
        if (intent == null) {
            Tags.LOG_E(tag, "onStartCommand Intent = null",null);
            intent = new Intent(Tags.ACTION.cmdSend.name());
            intent.putExtra("cmd", Tags.CMD.getStatus);
            intent.putExtra("params", "");
        }
        Tags.LOG_V(tag,"onStartCommand");
        if (intent.getAction() == null) {
            Tags.LOG_V(tag,"action == null");
        }
        if (intent.getAction() != null) {
          if( intent.getAction().equals(Tags.ACTION.ON_MAIN_ACTIVITY_RESUME.name()) ) {
                Tags.LOG_V(tag,"action = ON_MAIN_ACTIVITY_RESUME");
                if (!isShowoingDisconn) {
                    MyNotify.notifyClearText(this, Tags.NOTY.FOREGROUND_SERVICE);
                }
            }
            // Stops only when the action equals the STOPFOREGROUND_ACTION enum name and differs
            // from Constants.ACTION.STARTFOREGROUND_ACTION.
            if (!intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)
                    && intent.getAction().equals(Tags.ACTION.STOPFOREGROUND_ACTION.name())) {
                Tags.LOG_I(tag, "DO STOP ACTION stopSelf");
               stopSelf();
            }
            intent.getAction().equals(Tags.ACTION.START_LOC.name());
        }


        // Asks the system to recreate the service after it is killed, which produces the
        // null-intent case handled above.
        return START_STICKY;
    }

    /**
     * Builds an explicit intent for this service, using the same cmd and params extra keys as the
     * fallback intent in onStartCommand.
     */
    public static Intent createIntent(Context context, String action, String cmd, String params) {
        Intent intent = new Intent(context, MyService.class);
        intent.setAction(action);
        intent.putExtra("cmd", cmd);
        intent.putExtra("params", params);
        return intent;
    }
     /**
      * Uses the same FOREGROUND_SERVICE ID that onStartCommand clears on resume, so both act on
      * one notification.
      */
     private void startForegroundNotification(){
         createNotificationChannel();
         startForeground(Tags.NOTY.FOREGROUND_SERVICE, MyNotify.notify(this, Tags.NOTY.FOREGROUND_SERVICE, verSTR));
     }



    private void startForegraundMy() {
        Tags.LOG_I(tag, "startForegraundMy ");
        startForegroundNotification();
        isRun=1;
    }

    private void stopForegar() {
        Tags.LOG_I(tag, "stopForegar Received Stop Foreground Intent");
        isRun=0;
        stopForeground(true);
        stopSelf();
    }
    boolean isShowoingDisconn = false;
    @Override
    public void onDestroy() {
        // Resets the static state so a later start begins clean, and releases the player, which
        // also drops its wake lock; the null check covers a failed create.
        super.onDestroy();
        Tags.LOG_I(tag, "In onDestroy");
        serviceStatus = false;
        alarmTime = 0;
        stopForeground(true);
        if (mMediaPlayer != null){ mMediaPlayer.release(); }
    }

    private String getVer(){
        try {
            return  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; clients reach the service only through start intents.
        return null;
    }
}
