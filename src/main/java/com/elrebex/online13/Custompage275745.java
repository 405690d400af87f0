/*
 * Shows one page in a WebView and keeps navigation, geolocation and the refresh indicator in step
 * with it. onCreate configures the view and loads, in order of preference, a bundled asset page
 * named by an intent extra, saved WebView state, or a URL from a string resource.
 * PageWebViewClient sends every navigation through handleUrl, which hands special schemes to other
 * apps and tracks lastUrl so that an about:blank can return to it. PageChromeClient answers
 * geolocation prompts, parking the callback and origin until onRequestPermissionsResult settles
 * request code 1. The lifecycle methods pause and resume the WebView and stop and start cookie
 * syncing.
 */
package com.elrebex.online13;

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

/**
 * Custom page activity utilizing WebView
 */

public class Custompage275745 extends AndromoActivity {

	/**
	 * Assigned in onCreate from R.id.webView1; invokeWebViewMethod and the refresh handler check
	 * it for null before use.
	 */
	WebView webView;

	/**
	 * Null until onCreateOptionsMenu runs, so every caller checks it. Its action view is expanded
	 * while a page loads and collapsed in onPageFinished.
	 */
	MenuItem refreshMenuItem;

	/**
	 * -1 means not yet resolved; onCreate resolves it once from the toolbar_theme attribute.
	 */
	int themeResId = -1;

	private int       savedState    = -1;
	/**
	 * When true, sms and smsto links and ordinary links go through the external-handler branch of
	 * handleUrl instead of loading in the WebView.
	 */
	private boolean   useExternalHandler = false;
	/**
	 * True from onPageStarted to onPageFinished, so a menu built mid-load can show the indicator
	 * at once.
	 */
	private boolean   isLoading     = false;
	private boolean 				geolocationEnabled 			= true;
	/**
	 * Drives four settings together in onCreate: built-in zoom, zoom support, overview mode and
	 * wide viewport.
	 */
	private boolean 				zoomEnabled 				= true;
	/**
	 * Holds a geolocation prompt across the asynchronous permission request. It is set together
	 * with pendingGeoOrigin and cleared after the answer is delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Both location permissions are requested together, always with request code 1.
	 */
	private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/* Invoke if available */
	private void invokeWebViewMethod(String method) {
		// Looks up a public no-argument WebView method by name and calls it, for example
		// "onPause". A missing or failing method is ignored, so the call becomes a no-op.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException e ) {
				//ignore
			}
		}
	}


	protected final void showRefreshIndicator() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage275745_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * lastUrl records the last link handled or loaded; it starts empty and is read back when
	 * about:blank is reached.
	 */
	private final class PageWebViewClient extends WebViewClient {
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The Uri-based callback delegates to the same handleUrl as the string overload.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and blocked, since returning true keeps the WebView
			// from loading it.
			if ( url == null || url.equals("") ) {
				lastUrl = url;
				return true;
			} else {
				final Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}

		/**
		 * Records the URI before trying, so about:blank can later find it. Any exception shows a
		 * toast and returns false.
		 */
		private boolean launchIntent(Uri uri, String action) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, action);
				startActivity(intent);
				return true;
			} catch ( Exception e2 ) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A noAppErrorMessage of 0 suppresses the toast when no activity can take the intent.
		 */
		private boolean launchActivityAction(String action, Uri uri, int noAppErrorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch ( Exception e2 ) {
				if ( noAppErrorMessage != 0 ) {
					Toast.makeText(getApplicationContext(), noAppErrorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Checks if the Uri is for another activity of the app, and if it is,
		 * starts that activity. Special schemes are handed to other applications,
		 * and when the external handler is on, other links are opened outside.
		 *
		 * @param view WebView
		 * @param uri Uri to load
		 * @return boolean true if the WebView should not load the Uri itself
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			// Order matters: in-app activity URIs win first, then fixed schemes, then the external
			// handler, then the two special URLs. A true result tells the WebView not to load the
			// URI.
			final String scheme = uri.getScheme();
			final String parsedUrl = uri.toString();
			boolean aURLWasLoaded;
			if ( UriUtils.isActivityUri(uri) ) {
				if ( !IntentUtils.startActivityForUri(Custompage275745.this, uri) ) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ( "tel".equals(scheme) ) {
				// The tel URI is cleaned before conversion. Both outcomes give true, so a tel link
				// never loads in the WebView.
				if ( !launchActivityAction(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.cleanUri(uri), 5432), R.string.dialer_not_available) ) {
					aURLWasLoaded = true;
				} else {
					aURLWasLoaded = true;
				}
			} else if ( !useExternalHandler && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
				// This will attempt to launch the message app
				if ( !launchIntent(UriConverter.convert(uri, 5432), scheme) ) {
					aURLWasLoaded = true;
				} else {
					aURLWasLoaded = true;
				}
			} else if ( "mailto".equals(scheme) ) {
				if ( !launchActivityAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured) ) {
					aURLWasLoaded = true;
				} else {
					aURLWasLoaded = true;
				}
			} else if ( "geo".equals(scheme) ) {
				if ( !launchActivityAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location) ) {
					aURLWasLoaded = true;
				} else {
					aURLWasLoaded = true;
				}
			} else if ( "market".equals(scheme) ) {
				if ( !launchActivityAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link) ) {
					aURLWasLoaded = true;
				} else {
					aURLWasLoaded = true;
				}
			} else if ( "vnd.youtube".equals(scheme) ) {
				if ( !launchActivityAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url) ) {
					aURLWasLoaded = true;
				} else {
					aURLWasLoaded = true;
				}
			} else if ( useExternalHandler ) {
				// Starts as true; only URIs that shouldLoadInWebView accepts are switched back to
				// false and loaded inside.
				aURLWasLoaded = true;
				Uri parsedUri = null;
				String urlToLoad = null;

				try {
					if ( UriUtils.shouldLoadInWebView(uri) ) {
						aURLWasLoaded = false;
						lastUrl = parsedUrl;
					} else {
						parsedUri = UriConverter.toExternalUri(uri);
						urlToLoad = parsedUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), urlToLoad);
						} catch ( ActivityNotFoundException ane ) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = urlToLoad;
					}
				} catch ( Exception e2 ) {

					// The toast shows the furthest form reached: the original URI if it belonged
					// in the WebView, the converted one if conversion succeeded (parsedUri
					// non-null), otherwise the original.
					if ( UriUtils.shouldLoadInWebView(uri) ) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrlForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = parsedUrl;
					} else if ( parsedUri != null ) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlToLoad;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = parsedUrl;
					}

				}
			} else if ( "file:///android_asset/webkit/".equals(parsedUrl) ) {
				// This asset URL loads in the WebView without updating lastUrl.
				aURLWasLoaded = false;
			} else if ( "about:blank".equalsIgnoreCase(parsedUrl) ) {
				// Go back to the previously loaded url
				Uri lastUriLoaded = Uri.parse(lastUrl);
				// lastUrl may hold a scheme link that was sent to another app. Such a link is
				// handled again rather than loaded; for example, a "mailto:" lastUrl relaunches
				// the mail intent.
				if ( lastUriLoaded != null ) {
					String previousScheme = lastUriLoaded.getScheme();
					boolean isInvalidScheme = ("andromo".equals(previousScheme)
							|| "tel".equals(previousScheme)
							|| "mailto".equals(previousScheme)
							|| "geo".equals(previousScheme)
							|| "market".equals(previousScheme)
							|| "vnd.youtube".equals(previousScheme)
							|| "sms".equals(previousScheme)
							|| "smsto".equals(previousScheme));
					if ( isInvalidScheme ) {
						handleUrl(view, lastUriLoaded);
						return true;
					}
				}

				// Any other previous URL is reloaded in place of the blank page, and true stops
				// the blank load.
				view.loadUrl(lastUrl);
				aURLWasLoaded = true;
			} else {
				// Ordinary links are recorded and left to the WebView.
				lastUrl = parsedUrl;
				aURLWasLoaded = false;
			}

			return aURLWasLoaded;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag, collapses the indicator and flushes cookies to storage
			// after each page.
			isLoading = false;
			if ( refreshMenuItem != null ) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			isLoading = true;
			showRefreshIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class PageChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB raises the quota
			// to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The boolean arguments are allow and retain; retain is false on every path, so each
			// prompt is answered afresh.
			if ( !geolocationEnabled ) {
				// No geolocation at all for you.
				callback.invoke(origin, false, false);
			} else {
				// Both permissions must already be granted to allow at once; otherwise the request
				// path below runs.
				if ( ContextCompat.checkSelfPermission(Custompage275745.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage275745.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
					// We already have permission - just notify the callback and get out of the way.
					callback.invoke(origin, true, false);
				} else {
					// We need permission - show dialog explaining what is going on, then request permission.
					pendingGeoCallback = callback;
					// Saved because the answer arrives later, from the dialog listeners or
					// onRequestPermissionsResult.
					pendingGeoOrigin = origin;

					// Display rationale if necessary
					if ( ActivityCompat.shouldShowRequestPermissionRationale(Custompage275745.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage275745.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ) {
						// The rationale dialog appears only when the system asks for it: OK
						// requests the permissions, while Cancel or dismissing it denies the
						// prompt directly.
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch ( button ) {
									case DialogInterface.BUTTON_POSITIVE:
										// User clicked OK
										ActivityCompat.requestPermissions(Custompage275745.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// User declined.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Custompage275745.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// Without a rationale the permissions are requested straight away.
						ActivityCompat.requestPermissions(Custompage275745.this, locationPermissions, 1);
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if ( webView != null ) {
				// Refresh reloads the current page; the item is consumed even if the WebView is
				// not yet created.
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// Handle return from permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only code 1 while a prompt is pending; every other result goes to the base
		// class.
		if ( requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null ) {
			// If request is cancelled, the result arrays are empty.
			boolean permissionGranted = true;
			// Empty results mean the request was cancelled, which counts as a denial. One denial
			// among several denies all; for example, {GRANTED, DENIED} gives false.
			if ( grantResults.length > 0 ) {
				// If we have any deny, deny all.
				for ( int value : grantResults ) {
					if ( value != PackageManager.PERMISSION_GRANTED ) {
						permissionGranted = false;
						break;
					}
				}
			} else {
				permissionGranted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
			// Cleared so a later result cannot invoke the same callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captures the refresh item; if a load already started before the menu existed, the
		// indicator is shown now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if ( isLoading ) {
			showRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( themeResId == -1 ) {
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		}

		setToolbarTitle(R.string.Custompage275745_activity_title);

		// Creates the cookie sync instance that onPageFinished, onPause and onResume later fetch
		// with getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are set before any loadUrl below, so the first navigation already passes
		// through them.
		webView.setWebChromeClient(new PageChromeClient());
		if ( geolocationEnabled ) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Allow HTTPS/HTTP mixed content and third-party cookies on Lollipop and up.
		if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered first as a view intent with its MIME type, then as a plain URL,
		// and finally answered with a toast when no app takes either.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent anIntent = new Intent(Intent.ACTION_VIEW);
				anIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(anIntent);
				} catch ( android.content.ActivityNotFoundException e ) {
					// No app for the type; hand the url over instead
					try {
						IntentUtils.openUrl(webView.getContext(), url);
					} catch ( ActivityNotFoundException ane ) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		final String EXTRA_PAGE = "com.elrebex.online13.NAVIGATION_PAGE";
		String nav_page = "";
		Intent intent = getIntent();
		if ( intent != null ) {
			// getStringExtra may return null when the extra is absent; the check below handles
			// both null and empty.
			nav_page = intent.getStringExtra(EXTRA_PAGE);
		}
		if ( nav_page != null && !nav_page.equals("")) {
			String pageUrl = "file:///android_asset/Custompage275745" + nav_page;
			webView.loadUrl(pageUrl);
		} else {
			// Restore the state
			if ( savedInstanceState != null ) {
				// Saved state is used only when no page was named by the intent.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage275745_webview_content));
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing together; onResume reverses both in the same
		// order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the WebView's state is written to outState, which onCreate restores when no page
		// extra is given.
		webView.saveState(outState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Runs the same ad load as onCreate, into the same layout.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
