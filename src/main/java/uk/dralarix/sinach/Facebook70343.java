/*
 * Hosts one WebView screen. It opens a bundled asset page named by an intent extra, a restored
 * saved state, or the configured start URL, and keeps the view in step with the activity
 * lifecycle. PageClient watches each navigation: onPageStarted records lastUrl and shows the
 * refresh item's loading state, onPageFinished clears it, and handleUrl decides by scheme whether
 * the WebView loads a link or another app gets it. ChromeClient answers storage quota and
 * geolocation prompts. A pending geolocation answer is held in geoCallback and geoOrigin until
 * onRequestPermissionsResult or the rationale dialog settles it.
 */
package uk.dralarix.sinach;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

@SuppressWarnings("all")
public class Facebook70343 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ConfigChecker configChecker = new AndromoActivity.ConfigChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Most recent page start other than about:blank. Refresh, the load error filter and the Retry
     * button all read it.
     */
    private String lastUrl;
    private boolean resumed;
    int activityIndex = -1;
    private int savedRequestCode = -1;
    /**
     * When true, handleUrl leaves web links to the WebView and sends other URIs out through
     * IntentFactory.toExternalUri; it also turns off the separate sms branch.
     */
    private boolean openExternally = false;
    /**
     * Set at page start and cleared at page finish, so a menu created in the middle of a load can
     * still show the indicator.
     */
    private boolean loading = false;
    /**
     * Starts false; while it stays false, onCreate leaves WebView geolocation off and ChromeClient
     * denies every geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer while a rationale dialog or system permission request is open.
     * Both fields are set together, and onRequestPermissionsResult clears them together after
     * answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * the view is gone or when the method cannot be found, cannot be accessed or throws. onPause
     * and onResume use it so the view pauses and resumes with the activity.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityName() {
        return "Website";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook70343_activity_title);
    }

    @Override
    protected final boolean checkConfiguration() {
        return configChecker.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
    }

    /**
     * Expanding the refresh item's action view is the loading indicator. Before
     * onCreateOptionsMenu has set refreshItem, this does nothing.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Facebook70343_activity_title);

        // CookieSyncManager.getInstance in onResume, onPause and onPageFinished depends on this
        // instance being created first.
        CookieSyncManager.createInstance(this);

        // Clients and settings are all applied before any loadUrl below, so the first page already
        // runs with them.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name; a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 21) {
            // This is required for pages that contain both HTTP and HTTPS content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        // Enable/disable zooming with fingers
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // With zoomEnabled, wide viewport and overview mode make pages laid out for wide screens
        // start zoomed out to fit.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloadable files to an external app, falling back to opening the URL
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Reached when no activity accepts this URL and MIME type pair.
                    ActivityLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("uk.dralarix.sinach.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Facebook70343" + navigationPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook70343_webview_content));
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks WebView history first and only falls through to the default handling
        // when there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads lastUrl rather than calling reload. After a load error the view shows
        // about:blank, and reload would only reload that blank page.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Stops the periodic cookie sync started in onResume; onPageFinished still forces a sync
        // after each page.
        CookieSyncManager.getInstance().stopSync();
        // resumed keeps the error dialog from being shown while the activity is not in the
        // foreground.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here; every other
        // result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;

            // Access counts as granted only when at least one result came back and every result is
            // granted. An empty array, which Android delivers when the request is interrupted,
            // counts as denied. For example, fine granted and coarse denied gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // retain false means the WebView asks again for this origin next time. Clearing the
            // fields makes a later result with code 1 fall through to super.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null here after onRenderProcessGone dropped it.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Sets the new quota to twice the estimated size, so an estimate of 5 MB yields 10 MB;
            // the 2L keeps the multiplication in long.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Answers at once when both location permissions are already held. Otherwise it stores
            // the callback and either shows a rationale dialog first or asks the system directly.
            // The answer then arrives through onRequestPermissionsResult, or through the dialog's
            // negative or cancel paths.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Facebook70343.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook70343.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before either request path, because onRequestPermissionsResult
                    // ignores the result when these fields are null.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook70343.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Facebook70343.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The grant or denial comes back in
                                        // onRequestPermissionsResult, which answers the stored
                                        // callback.
                                        ActivityCompat.requestPermissions(Facebook70343.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Facebook70343.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Facebook70343.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Last link target seen by handleUrl or by the string overload. Starts empty; when the
         * WebView is sent to about:blank, handleUrl uses it to reload or re-dispatch that target.
         */
        String currentUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
            // Intentionally empty
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                // Undoes the expansion done by showLoadingIndicator.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history once about:blank has finished makes canGoBack false, so the back
            // key leaves the activity instead of stepping back from the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so lastUrl still names the page that failed and Retry
            // can load it again.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This callback also fires for subresources. handleLoadError filters these out by
            // comparing the URL against lastUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroying the crashed view and nulling the field lets the null checks elsewhere
            // skip it. Returning true tells the system the crash was handled, so the app process
            // is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }


        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from trying to
            // load it.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * Records the target in currentUrl before launching. Any failure to build or start the
         * intent shows a toast and returns false.
         */
        private boolean launchExternalApp(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = ActivityLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as launchExternalApp with a plain action intent; an errorMessageId of 0
         * suppresses the failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the link was handled here, so the WebView will not load it, and false
         * to let the WebView load it. Checks run in a fixed order and the first match wins: app
         * links, then the fixed schemes, then the openExternally branch, then the asset path and
         * about:blank. Most branches also update currentUrl.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!ActivityLauncher.launch(Facebook70343.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.toLaunchUri(UriUtils.normalizeTelUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // When openExternally is true, sms and smsto skip this branch and are handled by the
            // openExternally branch below.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalApp(IntentFactory.toLaunchUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Web links still load in the view, and everything else is converted and opened
            // elsewhere. Any exception in the try lands in the catch, which picks its toast by how
            // far the conversion got.
            if (openExternally) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isWebLink(uri)) {
                        currentUrl = url;
                        return false;
                    } else {
                        intentUri = IntentFactory.toExternalUri(uri);
                        intentUrl = intentUri.toString();
                        try {
                            ActivityLauncher.openUrl(view.getContext(), intentUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        currentUrl = intentUrl;
                        return true;
                    }
                } catch (Exception e) {
                    // Web links and URIs that failed before conversion get a toast naming the
                    // original link; a converted URI gets a toast naming the converted form.
                    if (UriUtils.isWebLink(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                                Toast.LENGTH_SHORT).show();
                        currentUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = url;
                    return true;
                }
            }

            // This exact asset path is left to the WebView and does not touch currentUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A navigation to about:blank is replaced. If currentUrl has one of the listed
            // schemes, it is dispatched through handleUrl again; otherwise currentUrl is loaded in
            // the view. If currentUrl is an http page, that page loads again instead of the blank
            // one.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri currentUri = Uri.parse(currentUrl);
                boolean isAppUrl = false;
                if (currentUri != null) {
                    String currentScheme = currentUri.getScheme();
                    isAppUrl = "andromo".equals(currentScheme)
                            || "tel".equals(currentScheme)
                            || "mailto".equals(currentScheme)
                            || "geo".equals(currentScheme)
                            || "market".equals(currentScheme)
                            || "vnd.youtube".equals(currentScheme)
                            || "sms".equals(currentScheme)
                            || "smsto".equals(currentScheme);
                }
                if (isAppUrl) {
                    handleUrl(view, currentUri);
                } else {
                    view.loadUrl(currentUrl);
                }
                return true;
            } else {
                // Every other URL loads in the WebView and becomes the new currentUrl.
                currentUrl = url;
                return false;
            }
        }

        private void handleLoadError(WebView view, String failingUrl) {
            // Check if the error is related to the last web page requested. If it isn't, ignore it.
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                // The failed page is replaced by about:blank; onPageStarted skips about:blank, so
                // lastUrl keeps the failed URL for the Retry button.
                view.loadUrl("about:blank");
                // isFinishing also blocks the dialog once the activity is closing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook70343.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // lastUrl is read when Retry is tapped, not when the dialog is built,
                            // so a newer page start in between changes what is retried.
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create()
                            .show();
                }
            }
        }
    }
}
