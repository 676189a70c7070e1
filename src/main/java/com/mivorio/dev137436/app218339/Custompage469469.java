/*
 * Shows one web page in a WebView, taken from an asset path given by an intent extra, from saved
 * WebView state, or from a default URL string resource. Every navigation passes through
 * UrlClient.handleUrl, which sends special schemes to other apps through intents. It either lets
 * the WebView load ordinary URLs or opens them in a browser, depending on externalHandling.
 * UrlClient.lastUrl records the previous target so a later about:blank load can be redirected.
 * ChromeClient handles storage quota and geolocation prompts, and it parks the WebView callback in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult answers request code 1.
 * Lifecycle methods pause and resume the WebView and cookie sync, and page start and finish drive
 * the refresh menu item.
 */
package com.mivorio.dev137436.app218339;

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

public class Custompage469469 extends MivorioActivity 
{	
	/**
	 * Both permissions are always requested together under request code 1, which is the only code
	 * onRequestPermissionsResult handles itself.
	 */
	public static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

	/**
	 * -1 means not yet set; onCreate replaces it with AppTitles.getDefaultId on first creation.
	 */
	int appTitleId = -1;
	
	WebView webView;
	MenuItem refreshItem;
	private int lastStatus = -1;
	/**
	 * While true, sms and smsto links skip their own branch, and other unregistered URLs go to a
	 * browser through a fallback URI instead of loading in the WebView.
	 */
	private boolean externalHandling = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
	 * refresh indicator for a load that began before the menu existed.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the permission prompt; while it stays false,
	 * as initialised, every page request for location is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation answer callback while a permission request or rationale
	 * dialog is open, paired with pendingOrigin.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;		
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage469469_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Before the menu is inflated refreshItem is null, so nothing happens here;
	 * onCreateOptionsMenu later checks loading and catches up.
	 */
	protected void showRefreshing() {
		if (refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView pause call goes through reflection, so a missing method is ignored rather
		// than failing; cookie syncing stops in the background and onResume restarts it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();	
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Reflection failures are
	 * swallowed so the lifecycle callback still completes, and nothing happens before onCreate
	 * sets webView.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name, new Class[0]);
				m.invoke(webView, new Object[0]);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultId(this);
		}

		setToolbarTitle(R.string.Custompage469469_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new UrlClient());	
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content uses compatibility mode and the WebView accepts
		// third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Version Lollipop
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all zoom settings together; on-screen zoom buttons stay hidden while
		// pinch zoom follows zoomEnabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are offered to any app that views this URL and MIME type; if none exists, the
		// URL opens in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Open URL using browser
					PlayStoreLinks.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String url = "";
		Intent intent = getIntent();
		if (intent!=null) {
			url = intent.getStringExtra("com.mivorio.dev137436.app218339.NAVIGATION_PAGE");
		}
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Custompage469469" + url;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Custompage469469_webview_content));
			}
		}
	
		// onDelayedAdLoad repeats this same banner load later.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout, AdOptions.Placement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can expand and collapse the refresh action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			showRefreshing();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout, AdOptions.Placement.NONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the WebView history in the bundle; onCreate restores it only when no navigation
		// extra is present.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and falls through to the default handling
		// only on the first page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// Returns true even when webView is null, so the refresh item always counts as handled.
		if (id == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A result is granted only if every entry is granted, and an empty result array counts as
		// denied. The third argument false keeps the WebView from remembering the decision, and
		// the pending pair is cleared so a later prompt starts fresh.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			pendingCallback.invoke(pendingOrigin, allGranted, false);
			pendingCallback = null;
			pendingOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Routes every navigation through handleUrl, where returning true stops the WebView load and
	 * false lets it proceed.
	 */
	private final class UrlClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		/**
		 * From API 24 the request object supplies a Uri; older platforms use the String overload
		 * below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is blocked and recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showRefreshing();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies set by the finished page to storage.
			CookieSyncManager.getInstance().sync();
		}
		
		/**
		 * The order of checks matters: app links first, then fixed schemes, then the
		 * externalHandling split. Each intent branch returns true whether or not an app was found.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// If no handler opens the app link, a toast shows its display form; lastUrl is updated
			// either way.
			if (EligibilityUtils.isAppLink(uri)) {
				if (!PlayStoreLinks.openLink(Custompage469469.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, EligibilityUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is converted for dialing before the dial intent is built.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildIntent(EligibilityUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.launchIntentForUri(IntentFactory.buildIntent(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandling) {
				Uri fallbackTarget = null;
				String fallback = null;
				try {
					// Ignore custom schemas already registered by app
					if (EligibilityUtils.isRegisteredScheme(uri)) {
						lastUrl = url;
						return false;
					}

					// The fallback is opened in a browser and becomes lastUrl; a missing browser
					// gives a toast but the load is still blocked.
					fallbackTarget = IntentFactory.fallbackUri(uri);
					fallback = fallbackTarget.toString();
					try {
						PlayStoreLinks.openInBrowser(view.getContext(), fallback);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallback;
					return true;
				} catch (Exception e) {
					// The toast names the most specific known target: the original URI for a
					// registered scheme, the fallback if one was computed, else the original URI.
					if (EligibilityUtils.isRegisteredScheme(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, EligibilityUtils.formatForDisplay(EligibilityUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (fallbackTarget != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, EligibilityUtils.toDisplayString(fallbackTarget)), Toast.LENGTH_SHORT).show();
						lastUrl = fallback;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, EligibilityUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					return true;
				}
			} else { // Internal Handling and no custom scheme, proceed with loading page in webview
				if ("file:///android_asset/webkit/".equals(url)) { // Allow load but do not change lastUrl
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// lastUrl is parsed again, e.g. "tel:123" followed by about:blank dials again,
					// while an ordinary page URL is simply reloaded.
					uri = Uri.parse(lastUrl);
					boolean eligible = false;
					if (uri != null) {
						String lastScheme = uri.getScheme();
						// Only these schemes count as handled navigations worth repeating.
						if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
							eligible = true;
						}
					}
					if (eligible) { // Repeat the previous navigation action for a handled scheme
						this.handleUrl(view, uri);
						return true;
					} else { // Bounce about:blank back to the previous url
						view.loadUrl(lastUrl);
						return true;
					}
				} else { // Otherwise allow the load and save the URL
					lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * Records the URI as lastUrl before starting, so a later about:blank can repeat it. Any
		 * failure is caught, and an errorStringResId of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorStringResId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorStringResId != 0) {
					Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntent, but the intent comes from PlayStoreLinks.createIntent and failure
		 * always shows the generic toast.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = PlayStoreLinks.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifer, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {
                // Missing either location permission starts the request flow; both must be granted
                // to answer immediately.
                if (ContextCompat.checkSelfPermission(Custompage469469.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Custompage469469.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingCallback = callback;
                    pendingOrigin = origin;
					// A rationale dialog appears first when the system says the user should get an
					// explanation.
					boolean showWarning = ActivityCompat.shouldShowRequestPermissionRationale(Custompage469469.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage469469.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
					if (showWarning) {

						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE: // "Allow" choice
										// The result arrives in onRequestPermissionsResult, which
										// answers pendingCallback.
										ActivityCompat.requestPermissions(Custompage469469.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE: // "Deny" choice
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog counts as a denial.
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage469469.this);
						builder.setMessage(message).setPositiveButton(R.string.allow, onClickListener).setNegativeButton(R.string.deny, onClickListener).setOnCancelListener(onCancelListener).create().show();
					} else {
						// With no rationale needed, the system permission request starts directly.
						ActivityCompat.requestPermissions(Custompage469469.this, locationPermissions, 1);
					}
                } else {
                    // Both permissions are held, so the origin is allowed without the WebView
                    // remembering the choice.
                    callback.invoke(origin, true, false);
                }
            } else {
				// Geolocation disabled: deny the request
                callback.invoke(origin, false, false);
            }
        }
	}
}
