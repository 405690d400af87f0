/*
 * Checks the app's web screens from the outside under Robolectric. Each test builds a fresh
 * Custompage275745 or Facebook52801 with setup, then feeds URLs straight to the WebViewClient the
 * screen installed instead of loading real pages. The outcome is read from shadows: the next
 * started intent, the latest toast, the last URL handed to the WebView, and its reload and back
 * counts. Started intents queue on the activity's shadow, so a test that clicks several links
 * reads them back in click order.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * True means the screen dealt with the URL itself; false leaves the WebView to load it.
     */
    private static boolean clickLink(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void customPageLoadsItsPageAndHandsLinksToOtherApps() {
        Custompage275745 page = Robolectric.buildActivity(Custompage275745.class).setup().get();
        assertEquals("file:///android_asset/Custompage275745.html", shadowOf(page.webView).getLastLoadedUrl());

        assertTrue(clickLink(page.webView, "tel:+1 555 0100"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces are stripped on the way to the dialer: tel:+1 555 0100 arrives as
        // tel:+15550100.
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(clickLink(page.webView, "sms:+15550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(page).getNextStartedActivity().getAction());
        assertTrue(clickLink(page.webView, "mailto:info@example.com"));
        assertEquals("mailto:info@example.com", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void linkWithNoAppShowsTheToast() {
        Custompage275745 page = Robolectric.buildActivity(Custompage275745.class).setup().get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, which leads to the map toast; the click is still reported as handled.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(clickLink(page.webView, "geo:0,0?q=Main+Street"));
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkStartsTheScreenWithItsPage() {
        Custompage275745 page = Robolectric.buildActivity(Custompage275745.class).setup().get();
        assertTrue(clickLink(page.webView, "andromo://Custompage275745/page2.html"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage275745.class.getName(), started.getComponent().getClassName());
        assertEquals("/page2.html", started.getStringExtra("com.elrebex.online13.NAVIGATION_PAGE"));

        Custompage275745 second = Robolectric.buildActivity(Custompage275745.class, started).setup().get();
        assertEquals("file:///android_asset/Custompage275745/page2.html", shadowOf(second.webView).getLastLoadedUrl());

        // A host that names no screen is still reported as handled, and the toast quotes the whole
        // URL.
        assertTrue(clickLink(page.webView, "andromo://NoSuchScreen"));
        assertEquals(page.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPageReturnsToTheLastPage() {
        Custompage275745 page = Robolectric.buildActivity(Custompage275745.class).setup().get();
        // The web link is left to the WebView, yet the screen keeps it: about:blank then loads it
        // again instead of a blank page.
        assertFalse(clickLink(page.webView, "https://example.com/news"));
        assertTrue(clickLink(page.webView, "about:blank"));
        assertEquals("https://example.com/news", shadowOf(page.webView).getLastLoadedUrl());

        clickLink(page.webView, "market://details?id=x");
        // Drains the market intent, so the next read gets only what about:blank starts, which is
        // the same intent again.
        shadowOf(page).getNextStartedActivity();
        assertTrue(clickLink(page.webView, "about:blank"));
        assertEquals("market://details?id=x", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshReloadsAndBackWalksTheHistory() {
        Custompage275745 page = Robolectric.buildActivity(Custompage275745.class).setup().get();
        ShadowWebView web = shadowOf(page.webView);
        // Counts from the value after setup, so the test holds however many reloads setup made.
        int reloads = web.getReloadInvocations();
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(reloads + 1, web.getReloadInvocations());

        // Forced true, so the screen sees history to go back through.
        web.setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void locationRequestAnswersThePageWithTheUsersChoice() {
        Custompage275745 page = Robolectric.buildActivity(Custompage275745.class).setup().get();
        // A one-element array lets the lambda store the answer; null means the page has not been
        // answered yet.
        final Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // Without the permission, the prompt leaves the page waiting and asks for the permission
        // first.
        assertNull(allowed[0]);
        assertNotNull(shadowOf(page).getLastRequestedPermission());

        // Fine granted but coarse denied reaches the saved callback as a refusal.
        page.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(allowed[0]);

        // With both permissions granted beforehand, a new prompt answers the page at once.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        assertTrue(allowed[0]);
    }

    @Test
    public void facebookPageLoadsItsUrlAndHandlesLinks() {
        Facebook52801 page = Robolectric.buildActivity(Facebook52801.class).setup().get();
        // This screen loads the address held in a string resource rather than an asset page.
        assertEquals(page.getString(R.string.Facebook52801_webview_content), shadowOf(page.webView).getLastLoadedUrl());

        assertTrue(clickLink(page.webView, "vnd.youtube:abc"));
        assertEquals("vnd.youtube:abc", shadowOf(page).getNextStartedActivity().getDataString());
        // App links work from this screen too and open Custompage275745.
        assertTrue(clickLink(page.webView, "andromo://Custompage275745"));
        assertEquals(Custompage275745.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
