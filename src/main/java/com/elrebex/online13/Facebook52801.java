/*
 * An activity that shows one web page in a WebView with a toolbar, a refresh item and a content
 * ad, and decides for each link whether the page loads it or another app opens it. onCreate
 * configures the WebView, attaches the inner view client and chrome client, and picks the first
 * page from an intent extra, saved state or a string resource. The view client's handleUrl routes
 * each navigation by scheme and remembers the last URL so that an about:blank result can be
 * retried. Page start and finish toggle pageLoading, which the options menu reads to show its
 * refresh indicator. Geolocation prompts from the chrome client park their callback and origin in
 * fields until the runtime permission result arrives in onRequestPermissionsResult.
 */
package com.elrebex.online13;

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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook52801 extends AndromoActivity {
    ///////////////////////
    //       FIELDS      //
    ///////////////////////

    WebView webView;
    /**
     * Set when the options menu is created and null before that, so each use checks it first.
     */
    MenuItem refreshMenuItem;

    /**
     * Starts at -1, so onCreate fills it from AppNames once for each new instance.
     */
    int startupFlag = -1;

    private static ActivityHelper activityHelper = new ActivityHelper();
    private int requestCode = -1;
    /**
     * When true, handleUrl opens links the WebView shouldn't load in an external app, and sms
     * links go that way instead of through their own branch.
     */
    private boolean useExternalBrowser = false;
    /**
     * True from onPageStarted until onPageFinished.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handling; when false, every prompt
     * is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Hold a pending geolocation prompt between the permission request and its result;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    ///////////////////////
    // PROTECTED METHODS //
    ///////////////////////


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook52801_activity_title);
    }

    //region Overrides

    //////////////////////////////
    // AndromoActivity OVERRIDES//
    //////////////////////////////

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView () {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    //////////////////////////////
    // ACTIVITY OVERRIDES       //
    //////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (startupFlag == -1) {
            startupFlag = AppNames.getAppNameId(this);
        }
        //region Initialize webview
        setToolbarTitle(R.string.Facebook52801_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which throw if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());

        // JavaScript, script-opened windows, database storage and DOM storage are all enabled;
        // database files go under the app's own data folder.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed content is handled in compatibility mode and third-party
        // cookies are accepted for this WebView; older versions keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom is on while its on-screen buttons stay hidden, so zooming works by gesture
        // only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to whichever app can view the URL with its MIME type; if none can, the
        // URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The navigation extra wins over saved state: a non-empty value is appended with no
        // separator to a fixed asset folder prefix, so "/index.html" loads that folder's
        // index.html. Otherwise saved state is restored, and only a fresh start loads the URL from
        // the string resource.
        String startPage = "";
        Intent i = getIntent();
        if (i != null) {
            startPage = i.getStringExtra("com.elrebex.online13.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals("")) {
            final String pathToAsset = "file:///android_asset/"+"Facebook52801" + startPage;
            webView.loadUrl(pathToAsset);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook52801_webview_content));
            }
        }
        //endregion

        //region Ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        //endregion
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // A load that began before the menu existed already ran onPageStarted while the item was
        // null, so its indicator is shown here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same layout that onCreate filled.
        super.onDelayedAdLoad();
        //region load content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        //endregion
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through the WebView history first, and the key reaches the base class
            // only when there is no history left.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Reloading fires onPageStarted and with it the indicator; the item counts as handled
            // even when the WebView is null.
            case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
            return true;
            default:
                return super        .onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection before cookie syncing stops; a failed lookup or
        // call does not prevent the stop.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the one the geolocation requests use; a result with no prompt pending goes
            // to the base class.
            case 1: {
                if (geolocationCallback == null || geolocationOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
                boolean granted = false;
                // The result is granted only if at least one entry came back and every entry is
                // granted: [GRANTED, DENIED] gives false, and so does an empty array, as after an
                // interrupted request.
                if (grantResults.length > 0) {
                    granted = true;
                    for (int result: grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }
                // Passing false for retain means the WebView keeps no memory of the decision, so
                // the origin's next prompt asks again.
                geolocationCallback.invoke(geolocationOrigin, granted, false);
                geolocationCallback = null;
                geolocationOrigin = null;

            }
            break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView through reflection, then restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView's state goes into the bundle; onCreate restores it when no navigation
        // extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    //endregion

    //////////////////////////////
    // PRIVATE METHODS          //
    //////////////////////////////

    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name; if the method is missing or the
        // call fails, the WebView is left unchanged and nothing is reported.
        if (webView != null) {
            try {
                @SuppressWarnings("rawtypes")
                Class webViewClass = WebView.class;
                @SuppressWarnings("unchecked")
                Method method = webViewClass.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    //////////////////////////////
    // PROTECTED METHODS        //
    //////////////////////////////

    protected final void showRefreshIndicator() {
        // Does nothing until onCreateOptionsMenu has stored the refresh item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    ///////////////////////////////
    // AppWebViewClient     //
    ///////////////////////////////

    private final class AppWebViewClient extends WebViewClient {

        /**
         * The URL last routed by handleUrl or by one of the intent helpers, which the about:blank
         * branch retries or reloads.
         */
        String lastUrl = "";

        /**
         * Builds the intent through IntentUtils with the scheme to report and starts it; any
         * exception shows a generic toast and returns false, but lastUrl is already updated.
         */
        private boolean startExternalIntent(Uri uri, String protocolToReport) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, protocolToReport);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts an intent defined by an action and uri
         * @param scheme Action of the intent being triggered
         * @param uri URI of intent being triggered
         * @param toastMessageResourceId Message to be displayed to the user if intent fails
         * @return true if intent was launched, false if it failed
         */
        private boolean startIntentWithFallback(String scheme, Uri uri, int toastMessageResourceId) {
            // The first argument is used as the intent action, such as ACTION_DIAL for tel links;
            // a message id of zero suppresses the toast on failure.
            lastUrl = uri.toString();
            boolean res = false;
            try {
                Intent intent = new Intent(scheme, uri);
                startActivity(intent);
                res = true;
            } catch (Exception ex) {
                if (toastMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), toastMessageResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return res;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. The
         * branches are tried in order: activity URIs, then the tel, sms, mailto, geo, market and
         * vnd.youtube schemes, then external browser mode, then the asset page, about:blank and
         * finally ordinary loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String protocol = uri.getScheme();
            String urlString = uri.toString();
            // The toast appears only if the activity could not be started, but the load is
            // cancelled either way.
            if (UriUtils.isActivityUri(uri)) {
                if (!IntentUtils.startActivityForUri(Facebook52801.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(protocol)) {
                // These scheme branches return true whether or not the intent started, so the
                // WebView never tries to load such links.
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.cleanUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalBrowser && ("sms".equals(protocol)|| "smsto".equals(protocol))) {
                startExternalIntent(UriConverter.convert(uri, 5432), protocol);
                return true;
            } else if ("mailto".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(protocol)) {

                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalBrowser) {
                // Declared outside the try so that the catch can report the converted form when
                // conversion got that far.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // URIs the WebView should load stay in it even in this mode, and all others
                    // are converted and opened externally.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Normal WebView URL
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = UriConverter.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try
                    {
                        // A missing handler only shows a toast; the load is still cancelled and
                        // lastUrl records the external URL.
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    // Every other failure also cancels the load. The toast shows the converted URI
                    // only when conversion succeeded and the URI is not one the WebView loads, and
                    // lastUrl follows whichever URL the toast shows.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrlForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    // Abort load
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // Normal WebView URL
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // If the previous URL had one of the special schemes below, handleUrl runs on it
                // again; otherwise the WebView reloads it in place of the blank page.
                Uri lastUri = Uri.parse(lastUrl);
                boolean isLastUriSpecial = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isLastUriSpecial = ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme));
                }

                if (isLastUriSpecial) {
                    // If we clicked on a special URI that generated about:blank, try again
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }

            } else {
                // Any other URL loads normally in the WebView and becomes the new lastUrl.
                lastUrl = urlString;
                return false;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older callback: a null or empty URL is stored and cancelled rather than parsed.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later pass the request's URI straight to handleUrl, without the empty
            // check of the older overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks a load as in progress so that a menu created later still shows the indicator.
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag, collapses the indicator if the menu exists, and syncs cookies to
            // storage.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }


        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Every request gets the default handling, so no response is replaced.
                return super.shouldInterceptRequest(view, url);


        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }
    }

    /*********************/
    /* AppWebChromeClient  */
    /*********************/
    private final class AppWebChromeClient extends WebChromeClient {

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Answers at once when geolocation is off (deny) or when both location permissions are
            // held (allow). Otherwise the callback and origin are parked, and the user either sees
            // a rationale dialog or goes straight to the system request; both paths end in
            // onRequestPermissionsResult with code 1 unless the dialog is declined or cancelled.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Facebook52801.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Facebook52801.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geolocationCallback = callback;
                    geolocationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook52801.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook52801.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Declining or cancelling the dialog denies the origin without
                                    // retaining the decision.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook52801.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Facebook52801.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Facebook52801.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

    }

}
