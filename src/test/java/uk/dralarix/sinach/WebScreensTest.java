/*
 * Exercises the app's web screens, two website sections and an HTML archive section, through what
 * they install on R.id.webView1: the WebViewClient, download listener, menu and key handlers.
 * Shadows expose the client, so tests call its callbacks directly instead of rendering pages. They
 * then read the last URL loaded, the activities started, toasts and dialogs. follow feeds a URL to
 * shouldOverrideUrlLoading. There, true means the screen dealt with the link itself by starting
 * another activity or showing a toast, and false means the WebView should load it.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static WebView webView(AndromoActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /**
     * Returns the client's decision for url: true if the screen took the link, false if the
     * WebView is left to load it.
     */
    private static boolean follow(AndromoActivity activity, String url) {
        WebView view = webView(activity);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void eachScreenShowsItsStartPageAndNavigationPage() {
        // Each website screen loads its start page from its own string resource, while the archive
        // loads index.html from its asset folder.
        assertEquals(app.getString(R.string.Facebook70342_webview_content),
                shadowOf(webView(Robolectric.buildActivity(Facebook70342.class).setup().get())).getLastLoadedUrl());
        assertEquals(app.getString(R.string.Facebook70343_webview_content),
                shadowOf(webView(Robolectric.buildActivity(Facebook70343.class).setup().get())).getLastLoadedUrl());
        Html161925 html = Robolectric.buildActivity(Html161925.class).setup().get();
        assertEquals("file:///android_asset/Html161925/index.html", shadowOf(webView(html)).getLastLoadedUrl());

        // A NAVIGATION_PAGE extra is a path joined to the archive's asset folder, so "/index.html"
        // yields the same URL as the default start page.
        Intent page = new Intent(app, Html161925.class).putExtra("uk.dralarix.sinach.NAVIGATION_PAGE", "/index.html");
        assertEquals("file:///android_asset/Html161925/index.html",
                shadowOf(webView(Robolectric.buildActivity(Html161925.class, page).setup().get())).getLastLoadedUrl());
    }

    /** True while the refresh item shows its spinner in the action bar. */
    static boolean spinnerShown(android.app.Activity activity) {
        return find(activity.getWindow().getDecorView()) != null;
    }

    /**
     * Depth-first search of the view tree for a ProgressBar that has the refresh id and is
     * currently shown; returns the first match, or null if none.
     */
    private static View find(View view) {
        if (view instanceof android.widget.ProgressBar && view.getId() == R.id.refresh && view.isShown()) {
            return view;
        }
        // Putting the instanceof test in the loop condition ends the loop at once for views that
        // are not groups, so leaves are checked only by the test above.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View spinner = find(((ViewGroup) view).getChildAt(i));
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }

    @Test
    public void refreshReloadsStartedPageWithSpinnerAndBackWalksHistory() {
        Facebook70343 activity = Robolectric.buildActivity(Facebook70343.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Starting a page should show the spinner and finishing it should hide it; idling the main
        // looper first lets posted menu updates run before each check.
        client.onPageStarted(view, "https://m.facebook.com/page", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinnerShown(activity));
        client.onPageFinished(view, "https://m.facebook.com/page");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinnerShown(activity));
        // Loading a blank page before refreshing shows that refresh reloads the page last started,
        // not whatever the WebView loaded last.
        view.loadUrl("about:blank");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("https://m.facebook.com/page", shadowOf(view).getLastLoadedUrl());

        // With history available, back is consumed (onKeyDown returns true) and leads to exactly
        // one goBack call on the WebView.
        shadowOf(view).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // Back after the page's renderer has gone, which drops the WebView.
        Facebook70342 crashed = Robolectric.buildActivity(Facebook70342.class).setup().get();
        WebView gone = webView(crashed);
        // The client reports it handled the renderer loss. The back press that follows only has to
        // return without throwing, since nothing after it is asserted.
        assertTrue(shadowOf(gone).getWebViewClient().onRenderProcessGone(gone, null));
        crashed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void appLinksGoToOtherAppsOrToastWhenNoneTakesThem() {
        Facebook70342 activity = Robolectric.buildActivity(Facebook70342.class).setup().get();
        // Each row is the link followed, the expected action and the expected data: tel links
        // become dial intents with the "//" dropped, and the other schemes become VIEW intents
        // with the link unchanged.
        String[][] links = {{"tel://0123", Intent.ACTION_DIAL, "tel:0123"}, {"mailto:a@b.uk", Intent.ACTION_VIEW, "mailto:a@b.uk"},
                {"geo:51.5,0.1", Intent.ACTION_VIEW, "geo:51.5,0.1"}, {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"}};
        for (String[] link : links) {
            assertTrue(follow(activity, link[0]));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // Once activities are checked, a start that no app resolves fails, so the map link falls
        // back to the no-map-app toast while still returning true.
        shadowOf(app).checkActivities(true);
        assertTrue(follow(activity, "geo:51.5,0.1"));
        assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppLinkOpensSectionAndExternalLinksFollowScreenFlag() {
        Html161925 html = Robolectric.buildActivity(Html161925.class).setup().get();
        // An app link names the target section class as its host and passes the rest of the URL as
        // the NAVIGATION_PAGE path.
        assertTrue(follow(html, "andromo://Facebook70343/about.html"));
        Intent section = shadowOf(app).getNextStartedActivity();
        assertEquals(Facebook70343.class.getName(), section.getComponent().getClassName());
        assertEquals("/about.html", section.getStringExtra("uk.dralarix.sinach.NAVIGATION_PAGE"));

        // The archive loads web and asset pages itself and hands other links to other apps.
        assertFalse(follow(html, "file:///android_asset/Html161925/index.html"));
        // The archive returns false for web and asset URLs and true for other schemes, which it
        // starts in another app with the link as data.
        assertFalse(follow(html, "https://example.org/"));
        assertTrue(follow(html, "ftp://example.org/file"));
        assertEquals("ftp://example.org/file", shadowOf(app).getNextStartedActivity().getDataString());
        // The website screen loads every web link itself.
        assertFalse(follow(Robolectric.buildActivity(Facebook70342.class).setup().get(), "https://example.org/"));
        // The website screen started nothing for the web link, confirming it loaded the link in
        // place.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsDialogWhoseRetryReloadsAndDownloadsAreHandedOn() {
        Html161925 activity = Robolectric.buildActivity(Html161925.class).setup().get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://example.org/news", null);
        // A load error replaces the page with about:blank and opens a dialog whose positive button
        // reloads the URL that failed.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/news");
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/news", shadowOf(view).getLastLoadedUrl());

        // A download goes to another app as a started intent whose data is the file's URL and
        // whose type is the reported MIME type.
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 10);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.org/a.pdf", download.getDataString());
        assertEquals("application/pdf", download.getType());
    }
}
