/*
 * Shows a web page in a WebView on an AndromoActivity screen and decides, link by link, whether
 * the page loads in the view or goes to another app. onCreate sets up the view and attaches two
 * clients: ChromeClient handles storage quota and geolocation prompts, and PageClient handles
 * navigation and errors. It then loads a navigation-page asset, the restored state or the default
 * content URL. PageClient and the activity share lastUrl, loading and resumed: the page callbacks
 * write them, and the refresh item, retry dialog and error handling read them. A geolocation
 * prompt that waits on the system permission dialog is held in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it.
 */
package uk.dralarix.sinach;

import android.Manifest;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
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

public class Facebook70342 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, and
     * onRequestPermissionsResult answers a pending geolocation prompt only for that code.
     */
    private final static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final static ConfigChecker configChecker = new ConfigChecker();

    WebView webView;

    MenuItem refreshItem;

    /**
     * Last URL that started loading other than about:blank. The error handler compares failures
     * against it, and both Retry and Refresh reload it.
     */
    private String lastUrl;
    /**
     * True only between onResume and onPause, so the connection-error dialog is shown only while
     * the activity is in the foreground.
     */
    private boolean resumed;

    int activityIndex = -1;

    private int lockedState = -1;

    /**
     * When true, web URIs still load here and other URIs are converted and opened in another app.
     * In that case sms and smsto skip launchExternalApp and take that generic branch.
     */
    private boolean openExternally = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show the loading indicator.
     */
    private boolean loading = false;

    /** If true ask Android OS to supply geolocation data to webpages. */
    private boolean geolocationEnabled = false;

    /** A boolean value defining whether a user can zoom web page content. */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt while the system permission dialog is open. It is answered and
     * reset to null in onRequestPermissionsResult, or answered directly from the rationale dialog.
     */
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs, so a database estimated at 5 MB
            // gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            // While geolocationEnabled is false, every prompt goes to the else branch and is
            // denied without asking the user.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70342.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70342.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already granted, so the origin is allowed at once; the
                    // last argument is false, so WebView does not remember the choice.
                    callback.invoke(origin, true, false);
                } else {
                // The answer arrives asynchronously through the permission flow, so the callback
                // and origin are kept for later.
                geoCallback = callback;
                geoOrigin = origin;

                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook70342.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Facebook70342.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Provide an additional rationale to the user. This is called if the user denied the
                    // permission before, but didn't check the "Don't ask again" checkbox, and displays a
                    // UI with an explanation to confirm or cancel system permission dialog.
                    String permissionRequestRationale = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK button pressed - launch system permissions request
                                    ActivityCompat.requestPermissions(Facebook70342.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel button pressed - pass false to the JS callback API
                                    geoCallback.invoke(geoOrigin, false, false);
                            }
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Facebook70342.this)
                            .setMessage(permissionRequestRationale)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the rationale with Back or by tapping outside it
                                    // counts as a denial, just like Cancel.
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            }).create().show();
                } else {
                    // No rationale available to supply - just launch system permissions request
                    ActivityCompat.requestPermissions(Facebook70342.this, locationPermissions, 1);
                }
                }
            } else {
                // Geolocation is off for this screen, so the page receives a denial.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Last URL this client let load or handed to another app. An about:blank navigation
         * replays it.
         */
        String currentUrl = "";

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later pass a request object; both overloads end in handleUrl so they
            // apply the same rules.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is never parsed: it is stored as currentUrl and consumed, so
            // nothing loads.
            if (url != null && !url.equals("")) return handleUrl(view, Uri.parse(url));
            currentUrl = url;
            return true;
        }

        /**
         * Returns true when the URL is consumed here (another app, a toast or a replay), and false
         * to let the WebView load it. Checks run in order, so a URI matching isAppLink never
         * reaches the scheme checks.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links go to ActivityLauncher.launch. If that fails the user sees a toast, but
            // the URL is still recorded and consumed so the WebView does not try to load it.
            if(UriUtils.isAppLink(uri)) {
                if(!ActivityLauncher.launch(Facebook70342.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = uri.toString();
                return true;
            }
            if("tel".equals(scheme)) {
                // Phone links are normalized before they go to the dialer; ACTION_DIAL opens the
                // dialer with the number filled in instead of placing the call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.toLaunchUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto use launchExternalApp only when openExternally is off.
            if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalApp(IntentFactory.toLaunchUri(uri, 5432), scheme);
                return true;
            }
            // The mailto, geo, market and vnd.youtube branches each open a VIEW intent with their
            // own not-found message. They all return true because the launchIntent result is
            // ignored, so a failed launch still keeps the link out of the WebView.
            if("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.toLaunchUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Any scheme not handled above reaches this branch when openExternally is on. Web
            // links load in the view, and everything else is converted and opened outside.
            if(openExternally) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isWebLink(uri)) { //Let the WebView load this URL itself.
                        currentUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);

                    intentUrl = intentUri.toString();
                    try {
                        // ActivityNotFoundException is caught here so a missing handler only shows
                        // a toast. Any other exception goes to the outer catch.
                        ActivityLauncher.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebLink(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = url;
                    return true;
                }
            }
            // This asset directory URL is left for the WebView to load itself.
            if("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if("about:blank".equalsIgnoreCase(url)) { //If the previous URL was an external app link, run it again; otherwise load the previous URL again.
                Uri currentUri = Uri.parse(currentUrl);
                if(currentUri != null) {
                    String currentScheme = currentUri.getScheme();
                    // For a scheme in this list, handleUrl is re-entered with the stored URI so
                    // the external app launches again; any other stored URL loads in the view.
                    // Either way the method returns true, so about:blank is not loaded through
                    // this path.
                    boolean isAppUrl = ("andromo".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) ||
                            "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme) || "sms".equals(currentScheme) || "smsto".equals(currentScheme));
                    if(isAppUrl) {
                        handleUrl(view, currentUri);
                    } else {
                        view.loadUrl(currentUrl);
                    }
                } else {
                    view.loadUrl(currentUrl);
                }

                return true;
            }

            // Ordinary URLs are recorded and returned as false, which tells the WebView to load
            // them itself.
            currentUrl = url;
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // Collapsing the refresh action view ends the loading indicator that
            // showLoadingIndicator expanded.
            if(refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Flushes cookies to persistent storage after each page finishes.
            CookieSyncManager.getInstance().sync();

            //Clear history when the current is page is a blank page.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page loaded after an error is skipped, so lastUrl keeps the page that
            // failed and Retry or Refresh can reload it.
            if(!url.equals("about:blank")) lastUrl = url;

            loading = true;
            // If the menu is not yet created, refreshItem is null and nothing shows.
            // onCreateOptionsMenu catches up by checking loading.
            showLoadingIndicator();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            //Only look at failed URL for main frame.
            if(lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // The dialog is skipped when the activity is paused or closing, since it would
                // have no visible window to attach to.
                if(resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Facebook70342.this);
                    alertDialog.setTitle("No Internet connection");
                    alertDialog.setMessage("Please check your connection and try again.");
                    alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(lastUrl != null) {
                                // Retry reloads the failed page, because onPageStarted did not
                                // overwrite lastUrl when about:blank loaded.
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            }
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // Passes the request URL on to the same main-frame check as the older callback.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView can no longer be used once its renderer is gone, so it is destroyed and
            // cleared. Returning true keeps the app process alive, and the later null checks on
            // webView turn the back key, refresh, pause, resume and state saving into no-ops.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Records the URI in currentUrl before launching, so a following about:blank relaunches it.
         * An errorMessageId of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                if(errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Records currentUrl before launching, like launchIntent. Any failure to start the activity
         * shows the same toast.
         */
        private boolean launchExternalApp(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = ActivityLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method,
     * access failure or exception thrown by the method is caught and ignored, so the lifecycle
     * methods go on either way.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public String[] getActivityClassNames() {
        // Reads the class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityName() {
        return "Website";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Facebook70342_activity_title);
    }

    @Override
    protected boolean checkConfiguration() {
        // Delegates to the shared static ConfigChecker with the argument "none".
        return configChecker.check(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();

        // Load ads into Content Ad space.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    protected void showLoadingIndicator() {
        if(refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Facebook70342_activity_title);

        // CookieSyncManager must exist before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled is false here, so this call is skipped and ChromeClient denies every
        // location prompt.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The zoomEnabled flag drives the zoom controls, pinch support and the overview or
        // wide-viewport layout together; setDisplayZoomControls(false) still hides the on-screen
        // buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to any app that can view its URL with the server's MIME
                // type. If no app can, the URL is opened as a link instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //No app can handle the download, open the URL instead
                    ActivityLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if(intent != null) {
            navigationPage = intent.getStringExtra("uk.dralarix.sinach.NAVIGATION_PAGE");
        }
        if(navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Facebook70342" + navigationPage);
        } else if(savedInstanceState != null) {
            // Restores the history and page that onSaveInstanceState stored, for example after a
            // configuration change.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook70342_webview_content));
        }

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has already started loading, so the indicator is
        // turned on here if a load is still running.
        if(loading) showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Return to the previous page
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if(webView != null) {
                    // Loads lastUrl rather than the view's own URL, so after an error the real
                    // page is retried instead of about:blank.
                    if(lastUrl != null)
                        webView.loadUrl(lastUrl);
                    else
                        webView.reload();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing together with the activity, and clears
        // resumed so that no error dialog opens while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or those arriving when no prompt is pending, go to the
        // base class untouched.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;

        // Access is granted only if the array is non-empty and every entry is granted. An empty
        // array from an interrupted request means denial, and [GRANTED, DENIED] also gives false.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                } else {
                    granted = true;
                }
            }
        }

        geoCallback.invoke(geoOrigin, granted, false);
        // Both fields are cleared so a later, unrelated result with code 1 reaches the base class
        // instead of answering this prompt again.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Resumes the WebView and cookie syncing, and sets resumed so load errors may show the
        // retry dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is saved here too. onCreate restores it when no navigation extra is
        // given.
        if(webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
