/*
 * Checks MainActivity's screen states and WebViewClient handling by calling the client's callbacks
 * directly instead of loading real pages. The screen is judged by three views in a fixed order
 * (page, progress bar and reload button) through assertScreen, and by the last URL the WebView
 * loaded. The back-press dialog leads to the close and minimize paths. Close is expected to stop
 * the service, remove location listeners and finish the activity.
 */
package ru.obsator.taxiv2clientmain;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A regex: dots and the question mark are escaped to match literally, and the timestamp may be
     * any run of digits, so it matches e.g. widget.php?timestamp=42&ver=2.06.
     */
    static final String WIDGET = "http://localhost/APPv2/widgets/device/widget\\.php\\?timestamp=\\d+&ver=2\\.06";
    MainActivity a;
    WebViewClient client;

    @Before
    public void launch() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(a.webView).getWebViewClient();
    }

    /**
     * Builds a WebResourceRequest through a dynamic proxy: getUrl returns the parsed Uri,
     * isForMainFrame returns true, and any other method gets the raw url string back.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("isForMainFrame") ? (Object) true : url);
    }

    void assertScreen(int page, int progress, int reload) {
        assertEquals(page, a.webView.getVisibility());
        assertEquals(progress, a.findViewById(R.id.pb1).getVisibility());
        assertEquals(reload, a.btReload.getVisibility());
    }

    String lastUrl() {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    @Test
    public void launchStartsServiceAndLoadsWidget() {
        // On launch the action bar is hidden and the first started service is MyService with
        // action cmdSend. Only the progress bar is visible, and the widget URL has been loaded.
        assertFalse(a.getSupportActionBar().isShowing());
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(new ComponentName(a, MyService.class), service.getComponent());
        assertEquals("cmdSend", service.getAction());
        assertScreen(View.GONE, View.VISIBLE, View.GONE);
        assertTrue(lastUrl(), lastUrl().matches(WIDGET));
    }

    @Test
    public void pageFinishedTellsDeviceReady() {
        client.onPageFinished(a.webView, "http://localhost/");
        // The page is told the device details as JSON; SDK is taken from the running platform
        // level, so the expectation holds on any Robolectric SDK.
        assertEquals("javascript:deviceReady('{\"DEV_OS\":\"android\",\"DEV_SDK\":" + Build.VERSION.SDK_INT
                + ",\"APP_VER\":\"2.06\",\"APP_NAME\":\"ru.obsator.taxi_client_33333\"}')", lastUrl());
    }

    @Test
    public void failedPageShowsReloadThatLoadsAgain() {
        // The error is followed by onPageFinished, after which only the reload button shows; a
        // click reloads the widget and brings the progress bar back.
        client.onReceivedError(a.webView, -2, "offline", "http://localhost/");
        client.onPageFinished(a.webView, "http://localhost/");
        assertScreen(View.GONE, View.GONE, View.VISIBLE);
        a.btReload.performClick();
        assertScreen(View.GONE, View.VISIBLE, View.GONE);
        assertTrue(lastUrl().matches(WIDGET));
    }

    @Test
    public void httpErrorFailsPageButFaviconIsIgnored() {
        // A favicon failure must not fail the page, so deviceReady is still sent; a failure on the
        // page's own URL leads to the reload screen.
        client.onReceivedHttpError(a.webView, request("http://localhost/favicon.ico"), null);
        client.onPageFinished(a.webView, "http://localhost/");
        assertTrue(lastUrl().startsWith("javascript:deviceReady"));
        client.onReceivedHttpError(a.webView, request("http://localhost/"), null);
        client.onPageFinished(a.webView, "http://localhost/");
        assertScreen(View.GONE, View.GONE, View.VISIBLE);
    }

    @Test
    public void ownLinksStayOthersOpenOutside() {
        // A browser activity that handles VIEW for http and tel is registered so the package
        // manager can resolve the outside links the client opens.
        ComponentName browser = new ComponentName("b", "b.Browser");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("tel");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(a).clearNextStartedActivities();

        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("http://localhost/APPv2/a.php")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("http://example.org/x")));
        assertEquals("http://example.org/x", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("tel:70000000000")));
        assertEquals("tel:70000000000", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("example.org")));
        assertEquals("http://example.org/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * Presses back and returns the dialog that appears, after checking its title through the
     * appcompat alertTitle view.
     */
    AlertDialog backDialog() {
        a.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Закрыть приложение?",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void closeStopsServiceLocationAndActivity() {
        shadowOf(a.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        // Permission is granted first so locationPrepare registers listeners, which the close path
        // must then remove.
        a.locationPrepare();
        ShadowLocationManager location = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        assertFalse(location.getLocationUpdateListeners().isEmpty());
        // Cleared so the next started service is the stop request, not the one from launch.
        shadowOf(a).clearStartedServices();
        backDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STOPFOREGROUND_ACTION", shadowOf(a).getNextStartedService().getAction());
        assertTrue(shadowOf(a.webView).getLastLoadData().data.contains("<title>Taxi</title>"));
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test
    public void minimizeMovesTaskToBack() {
        // The positive button minimizes: the task moves back and the activity keeps running.
        backDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }
}
