/*
 * Runs MyService from a cmdSend intent and checks its foreground notification, the
 * battery-optimization request and the silent looping player. It also checks how onStartCommand
 * reacts to null, stop and resume intents. Each test works on the service created and started once
 * in create.
 */
package ru.obsator.taxiv2clientmain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    ServiceController<MyService> controller;
    MyService service;

    @Before
    public void create() {
        // Set before the service starts so its player finds media info for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildService(MyService.class, new Intent("cmdSend")).create().startCommand(0, 1);
        service = controller.get();
    }

    @Test
    public void keepsAliveInForegroundWithSilentLoop() {
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(Tags.NOTY.FOREGROUND_SERVICE, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Taxi", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("v.2.06", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ch_Taxi", foreground.getChannelId());
        assertNotNull(((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("ch_Taxi"));

        // The service asks for its own package to be exempt from battery optimization; starting an
        // activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        Intent battery = shadowOf(service).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:ru.obsator.taxi_client_33333", battery.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, battery.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The private player is read by reflection: it loops ringin at left volume 0, and
        // destroying the service must bring it to the END state.
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        assertEquals(R.raw.ringin, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void restartWithNullIntentKeepsRunning() {
        // A system restart delivers a null intent; START_STICKY and no stopSelf mean the service
        // stays up.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopActionStopsService() {
        service.onStartCommand(new Intent("STOPFOREGROUND_ACTION"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void activityResumeClearsNotificationText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first service the activity starts is the cmdSend one and is skipped. The second
        // carries the resume action, which re-posts the foreground notification with no text.
        shadowOf(activity).getNextStartedService();
        Intent resume = shadowOf(activity).getNextStartedService();
        assertEquals("ON_MAIN_ACTIVITY_RESUME", resume.getAction());
        service.onStartCommand(resume, 0, 2);
        Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Tags.NOTY.FOREGROUND_SERVICE);
        assertEquals("Taxi", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("ch_Taxi", shown.getChannelId());
    }
}
