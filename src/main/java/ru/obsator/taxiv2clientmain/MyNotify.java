/*
 * Builds and posts app notifications that reopen MainActivity when tapped. JavaScript notify
 * requests arrive as JSON and go through notifyDo, and a title-only ongoing notification can also
 * be posted. Clearing either removes one id, or cancels everything and then reposts that
 * title-only notification under the foreground-service id.
 */
package ru.obsator.taxiv2clientmain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNotify {

    static final String tag = "MyNotify";
    public static class notifyData {
        int id;
        String text;
        int badge;

        /**
         * Parses JSON such as {"id":7,"text":"...","badge":0}; a missing or mistyped key throws
         * JSONException.
         */
        public notifyData(String inStr) throws JSONException {
            JSONObject dataJson = new JSONObject(inStr);
            id = dataJson.getInt("id");
            text = dataJson.getString("text");
            badge = dataJson.getInt("badge");
        }
    }

    static Notification notifyClearText( Context ctx, int ID) {
        String appName = ctx.getApplicationContext().getString(R.string.app_name);
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one; request code 0 with FLAG_UPDATE_CURRENT means both builders here share and
        // refresh one PendingIntent.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(ctx, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, MyService.chanelID);
        // Ongoing with only a title, so the user cannot swipe it away; it is posted under ID and
        // also returned to the caller.
        builder.setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setContentTitle(appName);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = builder.build();

        nm.notify(ID, notif);
        return notif;
    }


    static Notification notify( Context ctx, int ID, String text) {
        String appName = ctx.getApplicationContext().getString(R.string.app_name);
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(ctx, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, MyService.chanelID)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .setContentIntent(intent)
                .setVibrate(new long[]{500, 1000})
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(appName)
                .setContentText(text)
                .setTicker(text);

        Notification notif = nb.build();
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        nm.notify(ID, notif);
        return notif;
    }

    /**
     * Posts only when showIfShow is true; the same id is posted first with empty text and then
     * with the real text, so the second replaces the first.
     */
    public static void notifyDo(Context mainActivity, int id, String strFromJS, boolean showIfShow) {
        if (showIfShow) {
            Log.v(tag, "notifiDo showIfShow= true id=" + id);
            notify(mainActivity, id, "");
            notify(mainActivity, id, strFromJS);
        }
    }
    public static void notifyDo(Context mainActivity, int id, String strFromJS) {
        // Uses the activity's static lifecycle flags: a notification when it is paused or stopped,
        // otherwise only a two-second vibration.
        if (MainActivity.isPaused || MainActivity.isStop) {
            notify(mainActivity, id, "");
            notify(mainActivity, id, strFromJS);
        } else {
            Vibrator v = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(2000);
        }

    }

    /**
     * Cancels every notification of the app and then reposts the title-only one under
     * Tags.NOTY.FOREGROUND_SERVICE.
     */
    public static void notifiClear(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        notifyClearText(ctx, Tags.NOTY.FOREGROUND_SERVICE);
    }

    public static void notifiClear(Context ctx,int id) {
        Tags.LOG_V(tag, "notifiClear2 id=" + id);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
