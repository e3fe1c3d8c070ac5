/*
 * Shows a server web page in a WebView and links it to device features. onCreate starts the
 * service, sets up the WebView and loads the server widget page. When that page finishes without
 * error, the activity calls its deviceReady function. The page then answers through the APIDevice
 * bridge with jsReady, location, notification, update and sound requests. Lifecycle callbacks keep
 * the static isPaused and isStop flags that MyNotify reads, and each resume asks for location
 * permission and starts GPS updates once it is granted.
 */
package ru.obsator.taxiv2clientmain;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private String tag = "My";
    Button btReload;
    WebView webView;
    Intent intent;
    /**
     * Static so MyNotify can read them: it posts a notification when either is true and only
     * vibrates otherwise.
     */
    public static boolean isPaused = true;
    public static boolean isStop = true;
    MyGPSLocation gps;
    String appTitle = "Taxi";
    /**
     * Set by the WebViewClient error callbacks and read in onPageFinished; loadWebStart resets it
     * before each load.
     */
    boolean errOnRecive = false;
    String urlServer;
    SharedPreferences settings;
    void showToast(String txt) {
        Toast.makeText(this,txt, Toast.LENGTH_LONG).show();
    }

    public void onClickLocationSettings(View view) {
        startActivity(new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must exist before onResume, which calls locationPrepare and may start its updates.
        gps = new MyGPSLocation(this);
        getSupportActionBar().hide();
        startServiceMy(Tags.ACTION.cmdSend,"","");
        // prepareWebView and the btReload lookup must both come before loadWebStart, which uses
        // webView and btReload.
        prepareWebView();
        btReload = findViewById(R.id.btReload);
        btReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadWebStart();
            }
        });
        loadWebStart();
    }

    /**
     * Replaces the loaded page with an empty document titled appTitle, so the remote page is
     * unloaded when the app closes.
     */
    public void clearWebView() {
        webView.loadData("<html>\n" +
                "<head>\n" +
                "<title>"+appTitle+"</title>\n" +
                "</head>\n" +
                "</html>", "text/html", "UTF-8");
    }

    void dialogExit() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Закрыть приложение?")
                .setItems(null, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Neutral button: moves the service out of the foreground, blanks the
                        // page, stops location updates and closes the activity.
                        startServiceMy(Tags.ACTION.STOPFOREGROUND_ACTION,"","");
                        clearWebView();
                        gps.stopLocation();
                        finish();
                    }
                })
        .setPositiveButton("Свернуть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive button only sends the task to the background; the activity and
                        // the page stay alive.
                        moveTaskToBack (true);
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }


    /**
     * The enum constant's name becomes the intent action; f travels as extra "cmd" and params as
     * extra "params", and the intent is kept in the intent field.
     */
    private void startServiceMy(Tags.ACTION cmd, String f, String params) {
        intent = new Intent(this, MyService.class).setAction(cmd.name()).putExtra("params", params).putExtra("cmd", f);
        startService(intent);
    }

    void loadWebStart() {
        urlServer = getString(R.string.urlServer);
        // Appends the current time in milliseconds and the app version name, so each call requests
        // a distinct URL of the form widget.php?timestamp=<ms>&ver=<versionName>.
        urlServer  += "APPv2/widgets/device/widget.php?timestamp="+System.currentTimeMillis()+"&ver="+getVer();
        errOnRecive = false;
        // Hides the page and shows the progress bar; only jsReady from the page makes the WebView
        // visible again.
        btReload.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        ProgressBar pbar = findViewById(R.id.pb1);
        pbar.setVisibility(View.VISIBLE);
        webView.loadUrl(urlServer);
        Log.v(tag, "loadWebStart " + urlServer);
    }

    /**
     * Shown after a failed load: the reload button becomes the only visible control.
     */
    private void loadWebStop() {
        Log.v(tag, "loadWebStop");
        btReload.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        ProgressBar pbar = findViewById(R.id.pb1);
        pbar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        // Back never closes directly; it asks whether to close or minimise.
        dialogExit();
    }

    private void prepareWebView() {

        webView = findViewById(R.id.wv1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Allows inspecting the page with remote debugging tools on API 19 and above.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Page scripts reach JavaScriptInterface as window.APIDevice; its methods run off the UI
        // thread.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "APIDevice");

        WebViewClient webViewClient = new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                errOnRecive = true;
                Log.v(tag, "onReceivedError");

            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request ) {
                try {
                    Uri uriAPP = Uri.parse(getString(R.string.urlServer));
                    String hostAPP = uriAPP.getHost();
                    String url = request.toString();
                    String host = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        host = request.getUrl().getHost();
                        url = request.getUrl().toString();
                        // Schemes such as tel: have no host, so the whole URL is compared; for
                        // tel:123 it never matches the server host and goes to the external
                        // branch.
                        if (host == null) {
                            host = request.getUrl().toString();
                        }
                    }
                    // Links on the server's own host load inside the WebView; any other link is
                    // handed to an external app, and the WebView stays on the current page.
                    if (host.equalsIgnoreCase(hostAPP)) {
                        // Обрабатываем как обычно
                        return false;
                    } else {
                        // tel: links are passed unchanged; other invalid strings are turned into a
                        // URL by guessUrl before an app is sought.
                        if ((!URLUtil.isValidUrl(url)) && (!url.startsWith("tel:"))) {
                                url = URLUtil.guessUrl(url);
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Without a matching app the link is silently ignored.
                        if (i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Only a clean load gets deviceReady, carrying JSON like
                // {"DEV_OS":"android","DEV_SDK":28,"APP_VER":"2.06","APP_NAME":"<package>"}.
                if (!errOnRecive) {
                    Log.v(tag, "onPageFinished OK");
                    JSONObject data = new JSONObject();
                    try {
                        data.put("DEV_OS", "android");
                        data.put("DEV_SDK", Build.VERSION.SDK_INT);
                        data.put("APP_VER", getVer());
                        data.put("APP_NAME",getPacketName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    runJS(Api.deviceReady, data.toString());
                }
                else {
                    Log.v(tag, "onPageFinished err = true");
                    loadWebStop();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e(tag,"onReceivedHttpError request: " + request + " errorResponse:" + errorResponse);
                // Errors for favicon.ico or any sub-resource are ignored; only a main-frame HTTP
                // error marks the load as failed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        (request.getUrl().toString().contains("favicon.ico") || !request.isForMainFrame())) {
                    Log.e(tag, "onReceivedHttpError favicon.ico or sub-resource ignore... ");
                    return;
                }
                errOnRecive = true;

                super.onReceivedHttpError(view, request, errorResponse);
            }
            };
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.e(tag,"onReceivedTitle " + title);
                if (title.equalsIgnoreCase(appTitle)) {
                }
            }

            public void onProgressChanged(WebView view, int progress) {
            }
        });
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Falls back to "0.0" if the package info cannot be read; the value goes into the page URL and
     * the deviceReady data.
     */
    private String getVer(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }

    }
    /**
     * Returns "" on failure, which makes doUpdate skip opening the store.
     */
    private String getPacketName(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStop = true;
    }


    @Override
    protected void onStop() {
        isStop = true;
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        isStop = false;
        // Notifies the service on every resume, then re-checks location permission, so a refused
        // request is asked again next time.
        startServiceMy(Tags.ACTION.ON_MAIN_ACTIVITY_RESUME,"","");
        locationPrepare();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_COARSE_FINE:
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // both coarse and fine were granted; 0 + -1 gives -1 and shows the toast.
                if ((grantResults.length > 1)
                        && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED
                        ) {
                    gps.startLocationUp();
                } else {
                    showToast("Нет разрешения на локацию...");
                }
        }
    }

    /**
     * Returns true only when both coarse and fine location are granted; otherwise it starts the
     * system request and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    boolean myRequestPermission() {
        boolean isPermissionOK = false;
        isPermissionOK = (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        if (isPermissionOK) {
            isPermissionOK = (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
        }

        if (!isPermissionOK) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                            },
                    Constants.REQUEST_COARSE_FINE);
            isPermissionOK = false;
        }
        return isPermissionOK;

    }

    public void locationPrepare() {
        if (myRequestPermission()) {
            gps.startLocationUp();
        }

    }

    /**
     * Defines a page-level variable win2 that points at the window object of iframeTaxi.
     */
    void prepareWin2() {
        String script = "javascript:";
        script += "var " + Api.win2 + " = " + Api.apiDOM;
        webView.loadUrl(script);
    }

    /**
     * Calls a page function with value as one single-quoted string argument; for example
     * runJS("setMyLocation", "{...}") loads javascript:setMyLocation('{...}'). It is posted to the
     * UI thread because its callers include bridge methods that run off it.
     */
    public void runJS(final String strFunc, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = strFunc;
                script += "('" + value + "')";
                Tags.LOG_V(tag, "runJS script= " + script);
                webView.loadUrl("javascript:" + script);
            }
        });


    }
    /**
     * Returns the saved telephone from settings when it is non-empty, and "" otherwise, including
     * when reading settings throws; the checks on telTmp and smsKod only decide which branch
     * returns the empty string.
     */
    private String registarion2oldvariant() {
        try {
            String telTmp = "";
            String tel = "";
            String smsKod = "";
            String kartaNom = "";
            smsKod = settings.getString(Tags.REG.smsKod, "");
            tel = settings.getString(Tags.REG.tel, "");
            telTmp = settings.getString(Tags.REG.telTmp, "");
            kartaNom = settings.getString(Tags.REG.kartaNom, "");

            if ((tel.equals("") && (telTmp.equals("") || smsKod.equals("")))) {
                return "";
            }

            if (tel.equals("") && (!smsKod.equals(""))) {
                return "";
            }

            // сохранённый телефон отдаём как есть
            if (!tel.equals("")) {
                return tel;
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    @SuppressWarnings("unused")
    public void printMethods(Class<?> root) {
        for (Method method : root.getDeclaredMethods()) {
            String returnType = method.getReturnType().toString();
            String methodName = method.getName();
            StringBuilder sb = new StringBuilder();
            Class<?>[] paramTypes = method.getParameterTypes();
            for (Class<?> p : paramTypes) {
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(p.getName());
            }
            System.out.printf("%s %s(%s)\n", returnType, methodName, sb);
        }
    }

    /**
     * Bridge exposed to page scripts as APIDevice; the page calls these methods by the names also
     * listed in Api.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            MainActivity.this.showToast(toast);
        }

        @JavascriptInterface
        public void notify(String inStr) throws JSONException {
            // Expects JSON with id, text and badge; passing true to notifyDo makes it post whether
            // or not the activity is visible.
            MyNotify.notifyData notifyData = new MyNotify.notifyData(inStr);
            MyNotify.notifyDo(mContext, notifyData.id, notifyData.text, true);
        }

        @JavascriptInterface
        public void getLocation(String inStr) throws JSONException {
            // Returns the last stored fix at once, not a fresh one; before any fix the page
            // receives an empty string.
            locationPrepare();
            runJS(Api.setMyLocation, gps.getLocationString());
        }
        @JavascriptInterface
        public void jsReady(String inStr) {
            Tags.LOG_V(tag,"jsReady");
            // View changes must run on the UI thread; this is the only place that reveals the
            // WebView after loadWebStart hid it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                    btReload.setVisibility(View.GONE);
                    ProgressBar pbar = findViewById(R.id.pb1);
                    pbar.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void doUpdate(String inStr) throws JSONException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opens the store listing for this package; ActivityNotFoundException,
                        // thrown when no app handles market: links, is ignored.
                        if (getPacketName().equals("")==false) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPacketName())));
                        }
                    } catch (ActivityNotFoundException anfe) {
                    }
                }
            });
        }


        @JavascriptInterface
        public void playMusic(String id) throws JSONException {
            // id is the name of a raw resource, looked up at run time; each call creates a new
            // MediaPlayer.
            MediaPlayer.create(mContext, getResources().getIdentifier(id, "raw", getPackageName())).start();
        }
    }

}
