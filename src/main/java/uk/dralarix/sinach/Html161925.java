/*
 * Shows pages in a WebView inside an activity and routes each clicked link either to the WebView
 * or to another app, chosen by its scheme. onCreate configures the WebView, installs
 * LinkWebViewClient and ChromeClient, and picks the first page from an intent extra, saved state
 * or a string resource. LinkWebViewClient records lastUrl on every non-blank page start and keeps
 * currentUrl per link, so that a later about:blank can be re-routed; handleLoadError relies on
 * lastUrl and on the resumed flag that onResume and onPause maintain. ChromeClient parks a pending
 * geolocation callback and origin in fields that onRequestPermissionsResult later answers and
 * clears.
 */
package uk.dralarix.sinach;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * The WebView is created in onCreate and can be destroyed and set to null by onRenderProcessGone,
 * which is why the later users of webView check it for null first.
 */
public class Html161925 extends AndromoActivity {

    /**
     * Decides for each link whether the WebView loads it (return false) or the link is consumed
     * here (return true), and keeps the activity's lastUrl and loading fields in step with page
     * starts and finishes.
     */
    final class LinkWebViewClient extends WebViewClient {
        /**
         * Target of the most recently handled link. Most branches of handleUrl overwrite it, and
         * it is read back when the WebView lands on about:blank.
         */
        String currentUrl = "";

        // Replaces the failed page with a blank one and offers to retry the last URL.
        private void handleLoadError(WebView view, String failingUrl) {
            // Only an error for the page last started counts. Errors for subresources or older
            // URLs differ from lastUrl and are ignored.
            String openUrl = Html161925.this.lastUrl;
            if (openUrl != null && openUrl.equals(failingUrl)) {
                // The blank page replaces the browser's error page. onPageStarted skips
                // about:blank, so lastUrl still names the failed page for Retry and refresh.
                view.loadUrl("about:blank");

                // The dialog needs a live window, so it is shown only between onResume and onPause
                // and never while the activity is finishing.
                if (Html161925.this.resumed && !Html161925.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html161925.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // lastUrl is read again at click time, so a page that starts between
                            // showing the dialog and clicking Retry changes what gets retried.
                            String openUrl = Html161925.this.lastUrl;
                            if (openUrl != null) {
                                view.loadUrl(openUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * currentUrl is recorded before the launch, so even a failed launch is what a later
         * about:blank re-routes. Any exception from building or starting the intent gives a toast
         * and false.
         */
        private boolean launchExternalApp(Uri uri, String scheme) {
            this.currentUrl = uri.toString();

            try {
                Intent intent = ActivityLauncher.createIntent(uri, scheme);
                Html161925.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html161925.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Branches are tried in order: app links, fixed schemes, openExternally mode, the asset
         * page, then plain loading. Example: with openExternally true, "sms:123" fails its own
         * branch's !openExternally test and reaches the openExternally branch. There it is
         * converted by IntentFactory.toExternalUri unless UriUtils.isWebLink accepts it. "tel:123"
         * goes to the dialer in either mode.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            Uri intentUri = null;
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // A failed launch still consumes the link; only a toast reports it.
                if (!ActivityLauncher.launch(Html161925.this, uri)) {
                    Toast.makeText(Html161925.this.getApplicationContext(), Html161925.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // The dial action opens the dialer with the number filled in rather than placing a
                // call; a failure shows dialer_not_available.
                launchIntent("android.intent.action.DIAL", IntentFactory.toLaunchUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html161925.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalApp(IntentFactory.toLaunchUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.toLaunchUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.toLaunchUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.toLaunchUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentFactory.toLaunchUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html161925.this.openExternally) {
                // intentUri and intentUrl are declared outside the try so that the catch can tell
                // how far the conversion got.
                String intentUrl = null;
                try {
                    // When openExternally is set, a web link returns false so the WebView loads it
                    // itself. Every other link is converted to an external URI and handed out.
                    if (UriUtils.isWebLink(uri)) {
                        this.currentUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        // A missing handler is caught here with its own toast. The outer catch
                        // then sees only exceptions from the conversion or other failures.
                        ActivityLauncher.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html161925.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.currentUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    // Every case in this catch shows a toast and returns true, so the WebView
                    // never loads a link whose hand-off threw. Only the converted-URI case records
                    // intentUrl as currentUrl.
                    if (UriUtils.isWebLink(uri)) {
                        Toast.makeText(Html161925.this.getApplicationContext(), Html161925.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(Html161925.this.getApplicationContext(), Html161925.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        this.currentUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(Html161925.this.getApplicationContext(), Html161925.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    this.currentUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                String currentScheme;
                // A blank page after an external link: hand that link out again or reload the last page.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // This branch is reached only when openExternally is off.
                    // currentUrl holds the target of the previous link, so a blank page after an
                    // external hand-off can be turned back into that hand-off or a reload.
                    intentUri = Uri.parse(this.currentUrl);

                    boolean isAppUrl = false;

                    // The listed schemes are the ones routed to other apps above, plus andromo. A
                    // previous target with one of them is handed out again through handleUrl
                    // instead of being loaded in the WebView.
                    if (intentUri != null) {
                        currentScheme = intentUri.getScheme();
                        if ("andromo".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) || "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme) || "sms".equals(currentScheme) || "smsto".equals(currentScheme)) isAppUrl = true;
                    }
                    if (isAppUrl) {
                        // intentUri is not about:blank, so this recursive call cannot come back
                        // into this branch.
                        handleUrl(view, intentUri);
                    } else {
                        // Any other previous target is loaded in the WebView. Returning true keeps
                        // about:blank itself from loading.
                        view.loadUrl(this.currentUrl);
                    }
                    return true;
                }

                // A plain link loads in the WebView and becomes the target for a later
                // about:blank.
                this.currentUrl = url;

                return false;
            }
        }

        /**
         * Works like launchExternalApp but with an explicit action. An errorMessageId of 0
         * suppresses the toast, and the result reports whether startActivity succeeded.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.currentUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);

                Html161925.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) Toast.makeText(Html161925.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing the flag means a menu created after this point does not start the loading
            // indicator.
            Html161925.this.loading = false;

            if (Html161925.this.refreshItem != null) {
                // Collapsing the refresh action view undoes the expand done by
                // showLoadingIndicator.
                android.support.v4.view.MenuItemCompat.collapseActionView(Html161925.this.refreshItem);
            }
            // Cookies are synced to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Once the error blank page finishes, history is cleared, so canGoBack turns false
                // and Back in onKeyDown leaves the activity.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that lastUrl keeps the page the retry dialog and refresh
            // should load.
            if (!url.equals("about:blank")) {
                Html161925.this.lastUrl = url;
            }
            Html161925.this.loading = true;
            Html161925.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks reduce to handleLoadError with the failing URL as a string.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This callback also fires for subresource requests; the comparison with lastUrl
            // inside handleLoadError filters them out.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView the crash was handled, so the activity survives.
            // The dead view is destroyed and nulled, and later uses check for null.
            if (Html161925.this.webView != null) {
                Html161925.this.webView.destroy();
                Html161925.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrl; the string overload deals with null or empty URLs
            // first.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything and is stored as
            // currentUrl.
            if (url == null || url.equals("")) {
                this.currentUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }

    /**
     * Grants database quota growth and answers geolocation prompts. When a location permission is
     * missing, the answer is deferred to onRequestPermissionsResult.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {}

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request gets twice the estimated size, and the total quota is not
            // consulted. Example: an estimate of 5,000,000 bytes is granted 10,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied without asking the user.
            if (Html161925.this.geolocationEnabled) {
                // If either location permission is missing, the origin and callback are kept for
                // onRequestPermissionsResult.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html161925.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Html161925.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Html161925.this.geoCallback = callback;
                    Html161925.this.geoOrigin = origin;
                    // When the system says a rationale should be shown, a dialog explains first.
                    // Both Cancel and backing out of the dialog deny the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html161925.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html161925.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the request; OK asks the system.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html161925.this.geoCallback.invoke(Html161925.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the code onRequestPermissionsResult
                                        // matches to find the stored callback.
                                        ActivityCompat.requestPermissions(Html161925.this, Html161925.locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html161925.this)
                                .setMessage(Html161925.this.getString(R.string.location_permission_request))
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Html161925.this.geoCallback.invoke(Html161925.this.geoOrigin, false, false);
                                    }
                                }).create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Html161925.this, Html161925.locationPermissions, 1);
                    return;
                }
                // Both permissions are already held, so the origin is allowed. retain is false, so
                // the WebView asks again on the next request.
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * access only if every result is granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static AndromoActivity.ConfigChecker configChecker = new AndromoActivity.ConfigChecker();

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1 if
     * the class is not listed.
     */
    int activityIndex = -1;

    private int pendingIndex = -1;

    /**
     * Selects the openExternally branch of handleUrl; nothing in this class changes it after
     * initialization.
     */
    private boolean openExternally = true;

    /**
     * Set by page start and finish so that a menu built while a page is loading still shows the
     * indicator.
     */
    private boolean loading  = false;

    /**
     * Read in onCreate to enable WebView geolocation and by ChromeClient to decide prompts.
     * zoomEnabled drives the zoom and viewport settings in onCreate.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * The pending geolocation request, stored while a permission request is in flight and cleared
     * by onRequestPermissionsResult after it answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * URL of the most recent non-blank page start, used by the error filter, the retry dialog and
     * refresh.
     */
    private String lastUrl;

    /**
     * True between onResume and onPause; it gates the retry dialog.
     */
    private boolean resumed;

    /**
     * Null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;

    WebView webView;

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods. An exception thrown by the method itself
                // arrives wrapped in InvocationTargetException and is dropped.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        // Returns the same array that onCreate scans to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html161925_activity_title);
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
    }

    /**
     * Does nothing until the menu exists and refreshItem is set.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The index is computed once per instance. A match needs the class name to equal package
        // name, dot and entry; for example package "p" with entry "Html161925" matches
        // "p.Html161925".
        if (this.activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            this.activityIndex = -1;
            for (int i = 0; i < activityClasses.length; i++) {
                if (className.equals(prefix + activityClasses[i])) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        setActivityTitle(R.string.Html161925_activity_title);

        // The instance must exist before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies are set only on API 21 and above, where these
        // calls exist.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled switches pinch zoom, overview mode and wide viewport together; the on-screen
        // zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to any app that can view the URL with its MIME type. If
                // none exists, the URL is opened through ActivityLauncher instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html161925.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ActivityLauncher.openUrl(Html161925.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("uk.dralarix.sinach.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html161925" + navigationPage);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html161925_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Indicator state is re-applied because the menu can be created after a page has already
        // started loading.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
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
        // Back steps back through web history first and leaves the activity only when there is
        // none.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Refresh loads lastUrl, so after the error blank page it retries the failed page instead
        // of reloading about:blank. reload() is the fallback before any page has started.
        if (this.webView != null) {
            if (this.lastUrl != null) {
                this.webView.loadUrl(this.lastUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // WebView work and cookie syncing pause while the activity is in the background, and
        // onResume restarts both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the geolocation request code with a pending callback and origin is handled here;
        // everything else goes to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only if there is at least one result and every result is granted.
        boolean granted = grantResults.length > 0;
        int length = grantResults.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            } else {
                i++;
            }
        }
        // retain is false, so the origin will be asked again. The fields are then cleared so a
        // stale callback cannot be answered twice.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // The WebView's history is saved into the bundle that onCreate passes to restoreState.
            this.webView.saveState(outState);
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
}
