/*
 * Drives the activity's APIDevice JavaScript interface directly, the way page script would, and
 * checks what each call leaves behind: views, toasts, notifications, started activities, media
 * players and URLs loaded back into the WebView. Each test launches a fresh activity after
 * clearing the static location fix, which outlives a single test. Location tests call
 * answerPermissions first and then feed fixes through simulateFix, which runs the main looper so
 * the activity has handled each fix before any assertion.
 */
package ru.obsator.taxiv2clientmain;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The page's calls through APIDevice, and the location they rest on. */
@RunWith(RobolectricTestRunner.class)
public class APIDeviceTest {
    /**
     * Order matters: answerPermissions compares the requested array element by element against
     * this one.
     */
    static final String[] LOCATION = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    MainActivity a;
    MainActivity.JavaScriptInterface api;
    ShadowLocationManager location;

    @Before
    public void launch() {
        // MyGPSLocation.myLocation is static, so without this reset a fix from an earlier test
        // would make getLocation answer with stale data.
        MyGPSLocation.myLocation.latlon = new String[]{"", ""};
        MyGPSLocation.myLocation._date = 0;
        MyGPSLocation.myLocation._lastPROVIDER = "";
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        api = (MainActivity.JavaScriptInterface) shadowOf(a.webView).getJavascriptInterface("APIDevice");
        location = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        // The network provider starts enabled, and the granted-permission test expects a request
        // on it as well as on GPS.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    String lastUrl() {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // The activity callback does not change what the shadow application reports for
        // checkSelfPermission, so a grant is mirrored there; a denial leaves the permissions
        // unset.
        if (result == PERMISSION_GRANTED) shadowOf(a.getApplication()).grantPermissions(LOCATION);
        a.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{result, result});
    }

    void simulateFix(String provider, double lat, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(37.5);
        fix.setTime(time);
        // Milliseconds times 1,000,000 gives nanoseconds and keeps elapsed realtime in step with
        // the fix time, e.g. 1000 ms becomes 1,000,000,000 ns.
        fix.setElapsedRealtimeNanos(time * 1_000_000);
        location.simulateLocation(fix);
        // Runs queued main-thread work so the activity's listener has handled the fix before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jsReadyShowsPage() {
        api.jsReady("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pb1).getVisibility());
        assertEquals(View.GONE, a.btReload.getVisibility());
    }

    @Test
    public void showToastIsLong() {
        api.showToast("Машина подана");
        assertEquals("Машина подана", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void notifyPostsTextUnderIdAndRejectsMissingField() throws JSONException {
        NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a badge field the call throws JSONException and posts nothing; with it, the text
        // is posted under the given id on channel ch_Taxi.
        assertThrows(JSONException.class, () -> api.notify("{\"id\":7,\"text\":\"Машина подана\"}"));
        assertEquals(0, shadowOf(manager).size());
        api.notify("{\"id\":7,\"text\":\"Машина подана\",\"badge\":1}");
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Машина подана", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ch_Taxi", posted.getChannelId());
    }

    @Test
    public void getLocationAnswersEmptyThenLastFix() throws JSONException {
        // Before permission and any fix the page is answered with an empty string; after a GPS fix
        // at 55.75, 37.5 with time 1000 the answer carries both coordinates and the time as
        // strings.
        api.getLocation("");
        assertEquals("javascript:setMyLocation('')", lastUrl());
        answerPermissions(PERMISSION_GRANTED);
        simulateFix(LocationManager.GPS_PROVIDER, 55.75, 1000);
        api.getLocation("");
        assertEquals("javascript:setMyLocation('{\"latlon\":[\"55.75\",\"37.5\"],\"time\":\"1000\"}')", lastUrl());
    }

    @Test
    public void grantedLocationListensToGpsAndNetwork() {
        answerPermissions(PERMISSION_GRANTED);
        // GPS is expected at 5000 ms and 1 m, network at 10000 ms and 10 m; only the first request
        // per provider is checked.
        assertEquals(5000, location.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(1f, location.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        assertEquals(10000, location.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        assertEquals(10f, location.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void refusedLocationShowsToast() {
        assertNull(ShadowToast.getLatestToast());
        answerPermissions(PERMISSION_DENIED);
        assertEquals("Нет разрешения на локацию...", ShadowToast.getTextOfLatestToast());
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void networkFixReplacesGpsOnlyWhenOver20sNewer() {
        answerPermissions(PERMISSION_GRANTED);
        // Trace: the GPS fix at 100000 ms is stored; the network fix at 110000 ms is only 10 s
        // newer and 55.0 stays; the network fix at 130001 ms is 30.001 s newer than the stored GPS
        // time and replaces it.
        simulateFix(LocationManager.GPS_PROVIDER, 55.0, 100_000);
        simulateFix(LocationManager.NETWORK_PROVIDER, 56.0, 110_000);
        assertEquals("55.0", MyGPSLocation.myLocation.latlon[0]);
        simulateFix(LocationManager.NETWORK_PROVIDER, 57.0, 130_001);
        assertEquals("57.0", MyGPSLocation.myLocation.latlon[0]);
    }

    @Test
    public void doUpdateOpensMarket() throws JSONException {
        // Cleared so the next started activity is the one doUpdate opens, not anything queued
        // during launch.
        shadowOf(a).clearNextStartedActivities();
        api.doUpdate("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=ru.obsator.taxi_client_33333", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void playMusicPlaysRawSound() throws JSONException {
        // ShadowMediaPlayer fails on sources it has no media info for, so every source gets an
        // empty MediaInfo; the create listener captures the player built inside playMusic.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        api.playMusic("ringin");
        assertEquals(R.raw.ringin, shadowOf(created[0]).getSourceResId());
        assertTrue(created[0].isPlaying());
    }
}
