/*
 * Launches the activity, builds the service from the intent the activity started and runs its
 * create and start steps, then prints whether each view is shown, the URL the WebView loaded and
 * the foreground notification's title and text. Nothing is asserted; the output is there to be
 * read.
 */
package ru.obsator.taxiv2clientmain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric and prints what it shows: `mvn test -Dtest=AppStart`. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startCommand(0, 1) passes no flags and start id 1; the foreground notification is read
        // only after this start step has run.
        MyService service = Robolectric.buildService(MyService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("page: " + shown(activity.webView) + ", progress: " + shown(activity.findViewById(R.id.pb1))
                + ", reload: " + shown(activity.btReload));
        System.out.println("page URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
