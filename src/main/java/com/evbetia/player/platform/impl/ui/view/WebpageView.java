/*
 * Hosts an Android WebView in a frame layout with its own error panel, and exposes both to the
 * player through the web page region contract. WebpageViewClient receives WebView navigation
 * callbacks. It records an internal error code and shows or hides the panel, then forwards page
 * start and finish to WebpageView. WebpageView injects a JavaScript API and an optional autoscroll
 * script, then reports a one-time site-load-ready event to the registered listener. The same
 * client fetches media-like requests itself through HttpURLConnection, following same-host
 * redirects, syncing cookies with CookieManager, adding CORS headers and remembering hosts where
 * this failed. WebPageViewBridge is the outward interface: it writes this view's public fields and
 * forwards load, stop and destroy, which must come last because it nulls the WebView.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.util.AssetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

public class WebpageView extends FrameLayout {

    /**
     * Preference key read in onPermissionRequest; when true, a page's request for camera capture
     * is granted.
     */
    public static final String WEB_PAGE_GRANT_CAPTURE_VIDEO = "webPageGrantCaptureVideo";

    /**
     * Preference key read in onPermissionRequest; when true, a page's request for microphone
     * capture is granted.
     */
    public static final String WEB_PAGE_GRANT_CAPTURE_AUDIO = "webPageGrantCaptureAudio";
    /**
     * Internal error codes. The active one lives in lastInternalErrorCode, is shown in the panel
     * through a formatted string and is turned into a log label by getErrorLabel. Network covers
     * transport failures and form resubmission, HTTP covers main-frame error statuses, SSL covers
     * refused certificates, and unknown is the value hideErrorView resets to.
     */
    public static final int ERROR_CODE_NETWORK = 101;
    public static final int ERROR_CODE_HTTP = 201;
    public static final int ERROR_CODE_SSL = 301;
    public static final int ERROR_CODE_UNKNOWN = 999;
    public static final String ERROR_LABEL_NETWORK = "Network/transport issue";
    public static final String ERROR_LABEL_HTTP = "HTTP error response";
    public static final String ERROR_LABEL_SSL = "SSL/TLS issue";
    public static final String ERROR_LABEL_UNKNOWN = "Unknown/unclassified error";
    /**
     * Static, so the one-time user agent console log in onPageFinished happens once per process
     * across all instances, not once per view.
     */
    public static boolean uaLogged = false;

    public WebView webView;
    public TextView errorTitleView;
    public TextView errorTextView;
    public TextView errorCodeView;
    public ImageView errorImageView;
    public View errorView;
    /**
     * Raised by showErrorView while the custom panel is enabled and cleared by hideErrorView; the
     * client's onPageFinished checks it so the blank page loaded after an error does not hide the
     * panel again.
     */
    public boolean hasMainFrameError = false;
    public boolean customErrorViewEnabled = false;
    /**
     * True while a shown error panel must survive the about:blank navigation that follows it; the
     * client's onPageStarted still hides the panel for any other URL.
     */
    public boolean keepErrorViewOnBlank = false;
    /**
     * Must be assigned before showErrorView is called, because hideErrorView resets it to unknown;
     * every client callback sets it first and then shows the panel.
     */
    public int lastInternalErrorCode = ERROR_CODE_UNKNOWN;

    public boolean disableScrollbars;
    public boolean enableTransitionIn;

    /**
     * Read only by setupWebView while the WebView is built during construction, so changing it
     * later through setSoftwareLayer does not alter the existing WebView's layer type.
     */
    public boolean _setSoftwareLayer = true;
    public String currentUrl = "";

    /**
     * Built by a field initializer before the constructor body runs createView, so the bridge
     * exists before the WebView does; isAutoscrollEnabled also checks this object's type.
     */
    public final IWebPageView viewBridge = createWebPageBridge();

    /**
     * Defaults to true, so onInterceptTouchEvent swallows all touches until the bridge turns
     * events on or WebView debugging is enabled.
     */
    public boolean disableEvents = true;
    public boolean overlay = true;

    /**
     * Basic auth credentials set through the bridge; onReceivedHttpAuthRequest answers a challenge
     * only when both are non-null.
     */
    public String authLogin;
    public String authPassword;

    public IWebPageView.WebPageListener pageListener;
    public IWebPageView.WebPageLoadListener loadListener;
    /**
     * Registered for page scripts under the name nvPlayerApi at every non-blank page start, and
     * consulted by onSiteReady to decide whether to wait for a load-finish signal from the page.
     */
    public WebPageApi webPageApi = new WebPageApi();

    public IAppContext appContext = AppContext.getInstance();
    public ObjectLogger logger = new ObjectLogger(appContext.getLogger(), this);
    /**
     * Sampled once at construction, so later changes to the shared store setting are not seen by
     * this view.
     */
    public boolean isWebViewDebugEnabled = appContext.getSharedStore().isWebViewDebugEnabled();

    /**
     * Latches on the first non-blank page that reaches onSiteReady, so later navigations never
     * repeat the readiness sequence.
     */
    public boolean isInitialPageReady = false;
    /**
     * Together with siteLoadUrl this holds the one-time readiness result, so a listener installed
     * later through the bridge can still receive it.
     */
    public boolean isSiteLoadReady;
    public String siteLoadUrl;
    public boolean isStopped = false;
    /**
     * Milliseconds of the last key event, intercepted touch or bridge loadUrl, reported by the
     * bridge's getLastTouchTimestamp.
     */
    public long touchTimestamp;

    /**
     * Autoscroll asset text, read on first use in onPageFinished and then shared by all instances.
     */
    public static String autoscrollScript;
    /**
     * Assigned after createView in the constructor, so nothing reached from WebView setup may use
     * it; only loadUrl reads it.
     */
    public final ConnectivityManager connectivityManager;
    /**
     * Log levels are sampled once per view, and every trace and debug guard in this class and its
     * nested clients reads these copies.
     */
    public final boolean isTrace = logger.isLogTrace();
    public final boolean isDebug = logger.isLogDebug();

    public WebpageView(Context context) {
        super(context);
        // Field initializers such as appContext, logger and the log flags have already run here,
        // which setupWebView depends on; connectivityManager is still null at this point.
        createView(context);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Shows scrollbars only when they are not disabled, and then also restores the inside-overlay
     * style and default position that setupWebView replaced with outside-overlay on the left.
     */
    public void setDisableScrollbars(boolean disableScrollbars) {
        this.disableScrollbars = disableScrollbars;
        boolean show = !disableScrollbars;
        webView.setVerticalScrollBarEnabled(show);
        webView.setHorizontalScrollBarEnabled(show);
        webView.setScrollbarFadingEnabled(show);
        webView.setScrollContainer(show);
        if (!disableScrollbars) {
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_DEFAULT);
        }
    }

    /**
     * Overridable factory called from a field initializer, so an override runs before the
     * subclass's own fields and constructor body have run.
     */
    public IWebPageView createWebPageBridge() {
        return new WebPageViewBridge(this);
    }

    public IWebPageView getWebPageBridge() {
        return viewBridge;
    }

    /**
     * Disabling hides any shown panel and resets the error state. Enabling sizes the error image
     * from the panel's current layout parameters, which setLayoutParams keeps equal to this view's
     * size; while they are still MATCH_PARENT the resize is skipped.
     */
    public void setCustomErrorViewEnabled(boolean enabled) {
        this.customErrorViewEnabled = enabled;
        if (isDebug) {
            logger.debug("WebpageView === custom error view enabled=" + enabled);
        }
        if (!enabled) {
            hideErrorView();
        } else if (errorView != null && errorView.getLayoutParams() != null) {
            updateErrorImageForSize(
                errorView.getLayoutParams().width,
                errorView.getLayoutParams().height
            );
        }
    }

    public void setSoftwareLayer(boolean set) {
        this._setSoftwareLayer = set;
    }

    /**
     * Returns the URL last passed to loadUrl, not the WebView's current location after redirects
     * or in-page navigation.
     */
    public String getPageUrl() {
        return currentUrl;
    }

    /**
     * Clears any previous error before navigating so an old panel does not linger, records the URL
     * for getPageUrl and getLogUrl, and chooses the cache mode from connectivity.
     */
    public void loadUrl(String url) {
        // Decided by the autoscroll render mode preference alone; only the exact value Hardware
        // switches the layer before loading.
        if (isHardwareForced(url)) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }

        hideErrorView();

        if (isDebug) {
            logger.debug("WebpageView === Loading webpage url " + url);
        }

        currentUrl = url;

        // With no active network, or one that is not connected, LOAD_CACHE_ONLY lets a cached copy
        // display offline; otherwise normal HTTP caching applies. The mode stays in the settings
        // until the next loadUrl.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        webView.loadUrl(url);
    }

    /**
     * Returns an empty suffix when url equals currentUrl and " url <url>" otherwise, so log lines
     * name the URL only when it differs from the requested one, for example after a redirect.
     */
    public final String getLogUrl(String url) {
        return StringUtils.equals(currentUrl, url) ? StringUtils.EMPTY : " url " + url;
    }

    /**
     * Loads inline HTML as UTF-8 text/html; unlike loadUrl it leaves currentUrl, the cache mode
     * and the error state untouched.
     */
    public void loadDataWithBaseURL(String _baseUrl, String html) {
        if (isDebug) {
            logger.debug("WebpageView === Loading webpage data");
        }
        webView.loadDataWithBaseURL(_baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * Add order matters: the error panel is added after the WebView, so it draws on top of it when
     * visible.
     */
    public void createView(Context context) {
        removeAllViews();

        webView = createWebView(context);
        addView(webView);

        errorView = createErrorView(context);
        addView(errorView);

    }

    /**
     * Assigns the webView field as well as returning it, and gives each WebView its own chrome and
     * navigation clients bound to this view. The initial 320 by 200 pixel size lasts until
     * setLayoutParams copies this view's size onto it.
     */
    public WebView createWebView(Context context) {
        webView = new WebView(context);
        setupWebView(webView);

        webView.setWebChromeClient(createWebChromeClient());
        webView.setWebViewClient(createWebViewClient());

        LayoutParams viewParams = new LayoutParams(320, 200);
        webView.setLayoutParams(viewParams);
        return webView;
    }

    /**
     * Builds a full-size white panel, hidden by default, with a vertically centred image, title,
     * body text and code line. The image and text views are stored in fields so showErrorView and
     * updateErrorImageForSize can change them later. The image has no drawable until
     * updateErrorImageForSize picks one from the size.
     */
    public final View createErrorView(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ));
        root.setBackgroundColor(0xFFFFFFFF);
        root.setVisibility(View.GONE);

        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        );
        // Margins and padding are given in dp and converted with the display density; for example
        // 16 dp at density 2.0 is 32 px.
        imageParams.bottomMargin = dpToPx(context, 16);
        image.setLayoutParams(imageParams);
        container.addView(image);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.embed_webpage_error_title));
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.parseColor("#3C3C3C"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        );
        titleParams.bottomMargin = dpToPx(context, 6);
        title.setLayoutParams(titleParams);
        container.addView(title);

        TextView text = new TextView(context);
        text.setText(context.getString(R.string.embed_webpage_error_body));
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.parseColor("#8C8C8C"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = dpToPx(context, 24);
        text.setPadding(padding, 0, padding, 0);
        container.addView(text);

        TextView code = new TextView(context);
        // Starts with the unknown code so the line already has text before the first error.
        code.setText(context.getString(R.string.embed_webpage_error_code_format, ERROR_CODE_UNKNOWN));
        code.setGravity(Gravity.CENTER);
        code.setTextColor(Color.parseColor("#B0B0B0"));
        code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        );
        codeParams.topMargin = dpToPx(context, 6);
        code.setLayoutParams(codeParams);
        container.addView(code);

        root.addView(container);

        errorImageView = image;
        errorTitleView = title;
        errorTextView = text;
        errorCodeView = code;

        return root;
    }

    /**
     * Does nothing while the custom panel is disabled, so WebView's own error page stays in
     * charge. Otherwise it marks a main-frame error, logs the code and label, writes the code from
     * lastInternalErrorCode into the panel, and stops and hides the WebView. keepErrorViewOnBlank
     * is set so the about:blank navigation that callers start right afterwards does not hide the
     * panel in onPageStarted.
     */
    public final void showErrorView(String message, String failingUrl) {
        if (!customErrorViewEnabled) {
            return;
        }
        hasMainFrameError = true;
        if (errorView == null) {
            return;
        }
        logger.warn("WebpageView === embed error code=" + lastInternalErrorCode
            + " label=" + getErrorLabel(lastInternalErrorCode)
            + (TextUtils.isEmpty(failingUrl) ? StringUtils.EMPTY : " url=" + failingUrl));
        if (isDebug && !TextUtils.isEmpty(message)) {
            logger.debug("WebpageView === embed error detail: " + message);
        }
        if (errorCodeView != null) {
            errorCodeView.setText(getContext().getString(
                R.string.embed_webpage_error_code_format,
                lastInternalErrorCode
            ));
        }
        keepErrorViewOnBlank = true;
        errorView.setVisibility(View.VISIBLE);
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all three error fields, including the code back to unknown, so a caller that wants a
     * specific code must set it after this call and before showErrorView.
     */
    public final void hideErrorView() {
        hasMainFrameError = false;
        keepErrorViewOnBlank = false;
        lastInternalErrorCode = ERROR_CODE_UNKNOWN;
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    public final void updateTouchTimestamp() {
        this.touchTimestamp = System.currentTimeMillis();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        updateTouchTimestamp();
        super.dispatchKeyEvent(event);

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        updateTouchTimestamp();
        if (disableEvents && !isWebViewDebugEnabled()) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(WebView _webView) {
        if (_setSoftwareLayer) {
            _webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        _webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        _webView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);
        _webView.setScrollbarFadingEnabled(false);
        _webView.setScrollContainer(false);
        // A fully transparent background lets whatever is behind this view show through until the
        // page paints.
        _webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        final WebSettings webSettings = _webView.getSettings();

        if (isTrace) {
            logger.trace("WebpageView === default UA: " + webSettings.getUserAgentString());
        }

        // Lets pages served over https load subresources over plain http.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webSettings.setAllowFileAccess(false);
        webSettings.setDefaultFontSize(12);
        webSettings.setDefaultFixedFontSize(12);
        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setBuiltInZoomControls(false);
        // Zoom is supported but without built-in controls, so it changes only through page code or
        // setInitialScale.
        webSettings.setSupportZoom(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(_webView, true);

        // Resolved by reflection, so any failure is only logged and the settings stay as they
        // were. Turning the gesture requirement off lets page media start without a tap. The
        // getter's result is not used.
        try {
            Method method = webSettings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
            method.invoke(webSettings, false);

            method = webSettings.getClass().getMethod("getMediaPlaybackRequiresUserGesture");
            method.invoke(webSettings);
        } catch (Exception e) {
            logger.error("WebpageView === setMediaPlaybackRequiresUserGesture is not supported");
        }

        // The shared store's debug flag decides whether page contents can be inspected remotely;
        // resolved by reflection on the WebView class, with failures only logged.
        try {
            Method method = _webView.getClass().getMethod("setWebContentsDebuggingEnabled", boolean.class);
            method.invoke(_webView, isWebViewDebugEnabled());
        } catch (Exception e) {
            logger.error("WebpageView === setWebContentsDebuggingEnabled is not supported");
        }

        File geoPath = appContext.getCacheManager().getCachedFile("jsgeo/");
        // mkdir returns false both on failure and when the directory already exists, so the
        // warning appears only when it is still absent afterwards.
        if (!geoPath.mkdir() && !geoPath.exists()) {
            logger.warn("WebpageView === can't create geo path " + geoPath);
        }

        webSettings.setGeolocationDatabasePath(geoPath.getAbsolutePath());
        webSettings.setGeolocationEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        setupCustomUserAgent(_webView);
        setupDesktopMode(_webView);
    }

    /**
     * Applies the preferred agent unconditionally; a null or empty preference leaves WebView's
     * default agent in effect, and only a non-empty agent is logged.
     */
    private void setupCustomUserAgent(WebView _webView) {
        WebSettings ws = _webView.getSettings();
        SharedStore ss = appContext.getSharedStore();
        String customUa = ss.getPrefWebViewCustomUserAgent();
        ws.setUserAgentString(customUa);

        if (!TextUtils.isEmpty(customUa)) {
            logger.info("WebpageView === custom UA: " + customUa);
        }
    }

    /**
     * Reads four environment preferences. Desktop mode swaps in a fixed desktop agent, raises the
     * fonts to 16 and 13, and hides the WebView from accessibility services. Overview mode and
     * wide viewport are only ever switched on here. For scale, -1 means unset and becomes 100 when
     * desktop mode is on, and any value above zero is applied. Example: desktop on with no scale
     * key gives setInitialScale(100); desktop off with 150 gives 150; 0 leaves WebView's default.
     */
    public void setupDesktopMode(WebView _webView) {
        WebSettings webSettings = _webView.getSettings();
        SharedStore ss = appContext.getSharedStore();
        boolean useDesktopUA = ss.getEnvConf().getPreferences().getBoolean("webPageUseDesktopUA", false);
        if (useDesktopUA) {
            String desktopUA = "Mozilla/5.0 (X11; CrOS x86_64 7520.67.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.110 Safari/537.36";

            webSettings.setUserAgentString(desktopUA);
            webSettings.setDefaultFontSize(16);
            webSettings.setDefaultFixedFontSize(13);
            _webView.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        boolean useOverviewMode = ss.getEnvConf().getPreferences().getBoolean("webPageUseOverviewMode", false);
        if (useOverviewMode) {
            webSettings.setLoadWithOverviewMode(true);
        }

        boolean useWideViewport = ss.getEnvConf().getPreferences().getBoolean("webPageUseWideViewport", false);
        if (useWideViewport) {
            webSettings.setUseWideViewPort(true);
        }

        int scaleP = ss.getEnvConf().getPreferences().getInt("webPageInitialScaleP", -1);

        if (scaleP == -1 && useDesktopUA) {
            scaleP = 100;
        }

        if (scaleP > 0) {
            _webView.setInitialScale(scaleP);
        }
    }

    public boolean isWebViewDebugEnabled() {
        return isWebViewDebugEnabled;
    }

    public WebChromeClient createWebChromeClient() {
        return new WebpageChromeClient(this);
    }

    public WebViewClient createWebViewClient() {
        return new WebpageViewClient(this);
    }

    /**
     * All conditions must hold: a real URL that is neither empty nor about:blank, a live WebView,
     * the enable preference, a URL containing the configured match text, and a bridge that is not
     * an IYoutubeView.
     */
    public final boolean isAutoscrollEnabled(String url) {
        IPropertyStore ps = appContext.getEnvConf().getPreferences();

        return !StringUtils.isEmpty(url)
            && !"about:blank".equals(url)
            && webView != null
            && ps.getBoolean("webAutoscroll_enabled", false)
            && url.contains(ps.getString("webAutoscroll_Match", ""))
            && !(viewBridge instanceof IYoutubeView);

    }

    public final boolean isHardwareForced(String _url) {
        IPropertyStore ps = appContext.getEnvConf().getPreferences();
        return "Hardware".equals(ps.getString("webAutoscroll_renderMode", "Software"));
    }

    /**
     * about:blank is what this class navigates to after errors and in stop, so it is kept out of
     * readiness, autoscroll, JavaScript interface registration and error handling.
     */
    public static boolean isBypassPage(String url) {
        return "about:blank".equals(url);
    }

    /**
     * Called by the client after every finished navigation. The page listener hears about every
     * URL, including about:blank, before the bypass check. For real pages it may log the agent
     * once, injects autoscroll when enabled, and schedules onSiteReady 100 ms later on the
     * WebView's handler.
     */
    public void onPageFinished(String url) {
        if (pageListener != null) {
            pageListener.onLocationChange(url);
        }

        if (isBypassPage(url)) {
            return;
        }

        if (webView == null) return;

        if (!uaLogged && isWebViewDebugEnabled()) {
            uaLogged = true;
            // Writes the agent to the page console, which onConsoleMessage then logs when debug
            // logging is on.
            webView.loadUrl("javascript:console.log(window.navigator.userAgent);");
        }

        IPropertyStore ps = appContext.getEnvConf().getPreferences();
        if (isAutoscrollEnabled(url)) {

            String element = "body";
            // Defaults of 15 for the speeds and 10 for the delays apply when the keys are absent;
            // any render mode other than Software counts as accelerated.
            float upSpeed = ps.getFloat("webAutoscroll_upSpeed", 15f);
            float upDelay = ps.getFloat("webAutoscroll_upDelay", 10f);
            float downSpeed = ps.getFloat("webAutoscroll_downSpeed", 15f);
            float downDelay = ps.getFloat("webAutoscroll_downDelay", 10f);
            String renderMode = ps.getString("webAutoscroll_renderMode", "Software");
            boolean accelerated = !"Software".equals(renderMode);

            if (accelerated) {
                webView.setDrawingCacheEnabled(true);
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            }

            try {
                // The javascript: URL first defines the __nvAutoScroll object from these values,
                // for example upSpeed: 15.0 because floats print with a decimal, and the asset
                // script appended after it can read that object. Failure to read or inject is
                // logged and page handling continues.
                StringBuilder sb = new StringBuilder();
                sb.append("javascript:var __nvAutoScroll = { ")
                    .append("element: '").append(element).append("', ")
                    .append("upSpeed: ").append(upSpeed).append(", ")
                    .append("upDelay: ").append(upDelay).append(", ")
                    .append("downSpeed: ").append(downSpeed).append(", ")
                    .append("downDelay: ").append(downDelay)
                    .append("};\n");

                if (autoscrollScript == null) {
                    autoscrollScript = AssetUtil.readTextAsset(getContext(), "widget/webpage/autoscroll.js", StringUtils.EMPTY);
                }

                sb.append(autoscrollScript);

                webView.loadUrl(sb.toString());
            } catch (Exception e) {
                logger.error("WebpageView === can't initialize autoscroll", e);
            }
        }

        // The delay runs even when autoscroll injection failed, and readiness is always evaluated
        // on the WebView's handler thread.
        webView.postDelayed(() -> onSiteReady(url), 100);

    }

    /**
     * Acts once, on the first non-blank URL, and only while the WebView still exists. If
     * webPageApi says the page will signal load finish and has not done so yet, readiness waits
     * for that callback plus another 100 ms; otherwise it is reported at once. Both paths end in
     * onSiteLoadReady.
     */
    public void onSiteReady(String url) {
        if (!isInitialPageReady) {
            if (isBypassPage(url)) {
                return;
            }

            if (webView == null) return;

            isInitialPageReady = true;
            if (isTrace) {
                logger.trace("WebpageView === page ready" + getLogUrl(url));
            }
            if (webPageApi.willDispatchLoadFinish() && !webPageApi.isLoadFinishDispatched()) {
                webPageApi.setLoadFinishListener(e -> {
                    webView.postDelayed(() -> {
                        if (isTrace) {
                            logger.trace("WebpageView === initial page ready, api dispatched");
                        }
                        onSiteLoadReady(url);
                    }, 100);

                });
            } else {
                if (isTrace) {
                    logger.trace("WebpageView === initial page ready, is api dispatched: " + webPageApi.isLoadFinishDispatched());
                }
                onSiteLoadReady(url);
            }
        }
    }

    /**
     * The first call wins; the URL is stored so dispatchSiteLoadIfReady can replay it for a
     * listener installed later.
     */
    public void onSiteLoadReady(String url) {
        if (!isSiteLoadReady) {
            siteLoadUrl = url;
            isSiteLoadReady = true;
            if (isDebug) {
                logger.debug("WebpageView === onSiteLoadReady" + getLogUrl(url));
            }
            dispatchSiteLoadIfReady();
        }
    }

    /**
     * Called both when readiness arrives and when the bridge installs a new listener, so whichever
     * happens second delivers the event; a replacement listener installed after readiness is
     * called with the same URL.
     */
    public final void dispatchSiteLoadIfReady() {
        if (loadListener != null && isSiteLoadReady) {
            loadListener.onInitialLoadReady(siteLoadUrl);
        }
    }

    /**
     * The same webPageApi object is registered as nvPlayerApi at every real page start;
     * about:blank is skipped.
     */
    public void onPageStarted(String url) {
        if (webView != null && !isBypassPage(url)) {
            if (isTrace) {
                logger.trace("WebpageView === page started" + getLogUrl(url));
            }
            webView.addJavascriptInterface(webPageApi, "nvPlayerApi");
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        webView.getLayoutParams().width = params.width;
        webView.getLayoutParams().height = params.height;
        webView.setLayoutParams(webView.getLayoutParams());

        if (errorView != null && errorView.getLayoutParams() != null) {
            errorView.getLayoutParams().width = params.width;
            errorView.getLayoutParams().height = params.height;
            errorView.setLayoutParams(errorView.getLayoutParams());
            updateErrorImageForSize(params.width, params.height);
        }
    }

    /**
     * Picks one of three drawables by the smaller side in dp: under 360 gives small at 120 by 90
     * dp, under 720 gives medium at 180 by 135 dp, otherwise big at 240 by 180 dp. Example: 1920
     * by 1080 px at density 2.0 gives a minimum of 540 dp, so medium at 360 by 270 px.
     * Non-positive sizes such as MATCH_PARENT keep the previous image.
     */
    public final void updateErrorImageForSize(int widthPx, int heightPx) {
        if (errorImageView == null || widthPx <= 0 || heightPx <= 0) {
            return;
        }
        float density = getContext().getResources().getDisplayMetrics().density;
        int minDp = (int) (Math.min(widthPx, heightPx) / density);
        int resId;
        int imageWidthDp;
        int imageHeightDp;
        if (minDp < 360) {
            resId = R.drawable.webpage_error_small;
            imageWidthDp = 120;
            imageHeightDp = 90;
        } else if (minDp < 720) {
            resId = R.drawable.webpage_error_medium;
            imageWidthDp = 180;
            imageHeightDp = 135;
        } else {
            resId = R.drawable.webpage_error_big;
            imageWidthDp = 240;
            imageHeightDp = 180;
        }
        errorImageView.setImageResource(resId);
        ViewGroup.LayoutParams imageParams = errorImageView.getLayoutParams();
        // The image size is set only for LinearLayout parameters, which are the ones
        // createErrorView installs.
        if (imageParams instanceof LinearLayout.LayoutParams) {
            imageParams.width = dpToPx(getContext(), imageWidthDp);
            imageParams.height = dpToPx(getContext(), imageHeightDp);
            errorImageView.setLayoutParams(imageParams);
        }
    }

    /**
     * Any code other than the three known ones, including the unknown code itself, maps to the
     * unknown label.
     */
    public final String getErrorLabel(int code) {
        switch (code) {
            case ERROR_CODE_NETWORK:
                return ERROR_LABEL_NETWORK;
            case ERROR_CODE_HTTP:
                return ERROR_LABEL_HTTP;
            case ERROR_CODE_SSL:
                return ERROR_LABEL_SSL;
            default:
                return ERROR_LABEL_UNKNOWN;
        }
    }

    /**
     * Rounds to the nearest pixel; for example 24 dp at density 2.625 gives 63 px.
     */
    public final int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Leaves the WebView blank, hidden and detached from this layout but not destroyed, so destroy
     * must still follow to release it. The WebView is read without a check, so stop must come
     * before destroy.
     */
    public void stop() {
        isStopped = true;
        hideErrorView();
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        webView.clearView();
        webView.loadUrl("about:blank");
        removeView(webView);

        if (isTrace) {
            logger.trace("WebpageView === stopped");
        }
    }

    /**
     * Releases the WebView and nulls the field. Methods that check webView, such as
     * onPageFinished, onSiteReady, isAutoscrollEnabled and openConnection, tolerate this; loadUrl,
     * stop and setLayoutParams do not.
     */
    public void destroy() {
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }

    /**
     * Chrome client that suppresses JavaScript dialogs, mirrors console output to the debug log
     * and decides page permission requests from preferences.
     */
    public static class WebpageChromeClient extends WebChromeClient {

        public final WebpageView webpageView;
        public final ObjectLogger logger;

        public WebpageChromeClient(WebpageView webpageView) {
            this.webpageView = webpageView;
            this.logger = new ObjectLogger(webpageView.logger, this.getClass().getSimpleName());
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (webpageView.isTrace) {
                logger.trace("WebpageView === onJsConfirm disabled, msg: " + message);
            }
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (webpageView.isTrace) {
                logger.trace("WebpageView === onJsAlert disabled, msg: " + message);
            }
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (webpageView.isTrace) {
                logger.trace("WebpageView === onJsPrompt disabled, msg: " + message);
            }
            result.cancel();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (webpageView.isDebug) {
                StringBuilder sb = new StringBuilder();
                sb.append("onJsConsole ");
                sb.append("[").append(consoleMessage.messageLevel().name()).append("] ");
                sb.append(consoleMessage.message());
                sb.append(" (at ");
                if (consoleMessage.sourceId() != null) {
                    sb.append(consoleMessage.sourceId());
                }
                sb.append(" line ").append(consoleMessage.lineNumber()).append(")");

                logger.debug("WebpageView === " + sb.toString());
            }
            return false;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            webpageView.getRootView().post(() -> {
                IPropertyStore ps = webpageView.appContext.getEnvConf().getPreferences();
                for (String reqResource : request.getResources()) {
                    // && binds tighter than ||, so this reads as video with video allowed, or
                    // audio with audio allowed.
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(reqResource) && ps.getBoolean(WEB_PAGE_GRANT_CAPTURE_VIDEO, false) ||
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(reqResource) && ps.getBoolean(WEB_PAGE_GRANT_CAPTURE_AUDIO, false)) {
                        String perm[] = {reqResource};
                        request.grant(perm);
                        continue;
                    }

                    webpageView.appContext.displaySystemMessage(null, "Rejecting webpage request for " + reqResource.substring(reqResource.lastIndexOf('.')), Color.RED);
                }
            });
        }

    }

    /**
     * Navigation client: it turns main-frame failures into the error panel, forwards page start
     * and finish to WebpageView, answers auth and certificate challenges, and proxies
     * streaming-like requests through HttpURLConnection. Per-host state sits in concurrent
     * collections because shouldInterceptRequest is called on WebView's background threads.
     */
    public static class WebpageViewClient extends WebViewClient {
        /**
         * Applied to every hop that openConnection opens, including each redirect.
         */
        public static final int CONNECT_TIMEOUT_MS = 15_000;
        public static final int READ_TIMEOUT_MS = 60_000;
        /**
         * With a threshold of 1, the first exception for a host puts it in streamingBypassHosts,
         * and its later requests go straight to WebView for as long as this client lives.
         */
        public static final int STREAMING_FAILURE_THRESHOLD = 1;
        /**
         * Counts followed redirects: hops 0 to 5 are opened, and a redirect received on hop 5
         * makes the next call return null.
         */
        public static final int MAX_REDIRECTS = 5;
        public final WebpageView webpageView;
        /**
         * Failure count per host, raised by registerStreamingFailure and removed by
         * registerStreamingSuccess.
         */
        public final ConcurrentMap<String, Integer> streamingFailureCounts = new ConcurrentHashMap<>();
        /**
         * Hosts whose streaming requests are left to WebView; entries are only ever added.
         */
        public final Set<String> streamingBypassHosts = Collections.newSetFromMap(new ConcurrentHashMap<>());
        public final ObjectLogger logger;

        public WebpageViewClient(WebpageView webpageView) {
            this.webpageView = webpageView;
            this.logger = new ObjectLogger(webpageView.logger, this.getClass().getSimpleName());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!isBypassPage(failingUrl)) {
                webpageView.lastInternalErrorCode = ERROR_CODE_NETWORK;
                webpageView.showErrorView(description, failingUrl);
                if (webpageView.customErrorViewEnabled && view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                    return;
                }
            }

            super.onReceivedError(view, errorCode, description, failingUrl);

            if (webpageView.isTrace) {
                logger.trace("WebpageView === onPageError " + description);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            boolean isMainFrame = request != null && request.isForMainFrame();
            if (isMainFrame) {
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : null;
                CharSequence desc = error != null
                    ? error.getDescription()
                    : null;
                webpageView.lastInternalErrorCode = ERROR_CODE_NETWORK;
                webpageView.showErrorView(desc != null ? desc.toString() : null, failingUrl);
                if (webpageView.customErrorViewEnabled && view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                    return;
                }
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            boolean isMainFrame = request != null && request.isForMainFrame();
            if (isMainFrame) {
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : null;
                String detail = null;
                if (errorResponse != null) {
                    detail = "HTTP " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase();
                }
                webpageView.lastInternalErrorCode = ERROR_CODE_HTTP;
                webpageView.showErrorView(detail, failingUrl);
                if (webpageView.customErrorViewEnabled && view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                    return;
                }
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            webpageView.lastInternalErrorCode = ERROR_CODE_NETWORK;
            webpageView.showErrorView("Form resubmission (ERR_CACHE_MISS)", view != null ? view.getUrl() : null);
            if (webpageView.customErrorViewEnabled) {
                if (dontResend != null) {
                    dontResend.sendToTarget();
                }
                if (view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                }
                return;
            }
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (!isBypassPage(url)) {
                view.scrollTo(0, 0);
            }

            if (!webpageView.hasMainFrameError) {
                webpageView.hideErrorView();
            }

            if (webpageView.isTrace) {
                logger.trace("WebpageView === onPageFinished" + webpageView.getLogUrl(url));
            }

            webpageView.onPageFinished(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (!webpageView.keepErrorViewOnBlank || !isBypassPage(url)) {
                webpageView.hideErrorView();
            }

            webpageView.onPageStarted(url);

            if (webpageView.isTrace && !isBypassPage(url)) {
                logger.trace("WebpageView === onPageStarted" + webpageView.getLogUrl(url));
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (webpageView.authLogin != null && webpageView.authPassword != null) {
                handler.proceed(webpageView.authLogin, webpageView.authPassword);
            }
        }

        @Override
        @SuppressLint("WebViewClientOnReceivedSslError")
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SharedStore ss = webpageView.appContext.getSharedStore();
            boolean trustAll = ss.getPrefWebViewTrustAllSSL();
            if (trustAll) {
                handler.proceed();
                return;
            }

            logger.warn("WebpageView === onReceivedSslError " + error);
            handler.cancel();
            webpageView.lastInternalErrorCode = ERROR_CODE_SSL;
            webpageView.showErrorView("SSL error", view != null ? view.getUrl() : null);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String host = getHost(url);

            // Bypass youtube
            if (url.contains("youtube.com") || url.contains("youtu.be") || url.contains("googlevideo.com")) {
                return super.shouldInterceptRequest(view, request);
            }

            // Only intercept if streaming and not bypassed
            if (isStreamingRequest(url)) {
                if (shouldProxyUrl(url) && !shouldBypassProxy(host)) {
                    if (webpageView.isDebug) {
                        logger.debug("WebpageView === Proxy intercept attempt host=" + host + " url=" + url);
                    }
                    WebResourceResponse response = handleStreamingRequest(url, request);
                    if (response != null) {
                        return response;
                    }

                    if (webpageView.isDebug) {
                        logger.debug("WebpageView === Proxy intercept failed, falling back host=" + host);
                    }
                } else if (webpageView.isDebug) {
                    logger.debug("WebpageView === Proxy skipped host=" + host
                        + " (bypass=" + shouldBypassProxy(host)
                        + ", proxyable=" + shouldProxyUrl(url) + ")");
                }
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Substring match anywhere in the lowercased URL without its fragment, including the query
         * string, so both a path ending in seg001.ts and a query such as list=playlist1 count.
         */
        public final boolean isStreamingRequest(String url) {
            String normalized = stripFragment(url).toLowerCase();
            return normalized.contains(".m3u8")
                || normalized.contains(".ts")
                || normalized.contains(".mp4")
                || normalized.contains(".webm")
                || normalized.contains(".mkv")
                || normalized.contains(".flv")
                || normalized.contains("/hls/")
                || normalized.contains("/dash/")
                || normalized.contains("manifest")
                || normalized.contains("playlist");
        }

        /**
         * Only mp4 links are excluded: a.mp4 and a.mp4?t=5 give false, while a.m3u8 gives true.
         */
        public final boolean shouldProxyUrl(String url) {
            String normalized = stripFragment(url).toLowerCase();
            return !normalized.endsWith(".mp4") && !normalized.contains(".mp4?");
        }

        /**
         * Returns a response carrying the remote status, message, headers, MIME type and body, or
         * null so the caller falls back to WebView. Null comes from aborted redirect chains (too
         * many, cross-host or empty Location), which count no failure, and from exceptions, which
         * count a failure and may bypass the host. Non-2xx statuses are passed to the page and
         * count as neither success nor failure.
         */
        public final WebResourceResponse handleStreamingRequest(String url, WebResourceRequest originalRequest) {
            HttpURLConnection conn = null;
            // The thread's stats tag is swapped for this fetch and restored in finally, so sockets
            // opened here carry this tag and the calling thread keeps its own tag afterwards.
            int previousTag = TrafficStats.getThreadStatsTag();
            int trafficTag = 0xF00D;
            TrafficStats.setThreadStatsTag(trafficTag);
            // Copied once so every hop and the CORS step read the same request headers.
            Map<String, String> requestHeaders = new HashMap<>(originalRequest.getRequestHeaders());

            try {
                if (webpageView.isDebug) {
                    logger.debug("WebpageView === Intercepting streaming request: " + url);
                }

                String normalizedUrl = upgradeSchemeIfNeeded(url);
                conn = openConnectionFollowingRedirects(normalizedUrl, requestHeaders, 0);
                if (conn == null) {
                    if (webpageView.isDebug) {
                        logger.debug("WebpageView === Streaming connection aborted (null) for " + url);
                    }
                    return null;
                }

                int code = conn.getResponseCode();
                if (webpageView.isDebug) {
                    logger.debug("WebpageView === Streaming response " + code + " for " + conn.getURL()
                        + formatResponseHeaders(conn));
                }

                String finalUrl = conn.getURL() != null ? conn.getURL().toString() : url;
                String mimeType = getContentType(finalUrl, conn);
                Map<String, String> responseHeaders = buildResponseHeaders(conn, requestHeaders);
                syncResponseCookies(conn);

                boolean isSuccess = isSuccessfulStreamingCode(code);
                String statusMessage = conn.getResponseMessage();
                String encoding = getContentEncoding(conn);

                // For error statuses the error body is preferred, with getInputStream as a second
                // try; any exception just leaves the stream null.
                InputStream stream = null;
                try {
                    if (isSuccess) {
                        stream = conn.getInputStream();
                    } else {
                        stream = conn.getErrorStream();
                        if (stream == null) {
                            stream = conn.getInputStream();
                        }
                    }
                } catch (Exception ignored) {
                }
                WebResourceResponse response;
                if (stream != null) {
                    // Wrapping ties the connection's lifetime to WebView closing the body, so the
                    // connection is disconnected when reading ends rather than here.
                    stream = new ConnectionClosingInputStream(conn, stream);
                    response = new WebResourceResponse(
                        mimeType,
                        encoding,
                        code,
                        statusMessage,
                        responseHeaders,
                        stream
                    );
                } else {
                    // Without a body the connection is closed at once and an empty body is sent,
                    // keeping the status and headers.
                    closeConnectionQuietly(conn);
                    response = new WebResourceResponse(
                        mimeType,
                        encoding,
                        code,
                        statusMessage,
                        responseHeaders,
                        new ByteArrayInputStream(new byte[0])
                    );
                }

                // Success clears the failure count of the final URL's host, which equals the
                // original host because cross-host redirects are aborted earlier.
                if (isSuccess) {
                    registerStreamingSuccess(finalUrl);
                } else if (webpageView.isDebug) {
                    logger.debug("WebpageView === Propagating HTTP " + code + " without disabling proxy for " + getHost(finalUrl));
                }
                return response;
            } catch (Exception e) {
                registerStreamingFailure(url);
                closeConnectionQuietly(conn);
                if (webpageView.isDebug) {
                    logger.debug("WebpageView === Failed to intercept streaming request: " + e.getMessage());
                }
                return null;
            } finally {
                TrafficStats.setThreadStatsTag(previousTag);
            }
        }

        /**
         * Only 200 through 206 count as success; anything else, such as 304 or 404, is propagated
         * but not recorded.
         */
        public final boolean isSuccessfulStreamingCode(int code) {
            return code >= 200 && code <= 206;
        }

        /**
         * Opens one hop and returns it unless its status is a redirect. A redirect stores cookies,
         * closes the hop, resolves Location and recurses with redirectCount plus one. It returns
         * null when the limit is passed, when Location is empty, or when the target host differs,
         * which also bypasses the original host. IO errors propagate to handleStreamingRequest.
         */
        public final HttpURLConnection openConnectionFollowingRedirects(String url, Map<String, String> requestHeaders, int redirectCount) throws Exception {
            if (redirectCount > MAX_REDIRECTS) {
                if (webpageView.isDebug) {
                    logger.debug("WebpageView === Too many redirects for " + url);
                }
                return null;
            }

            HttpURLConnection conn = openConnection(url, requestHeaders);
            int code = conn.getResponseCode();
            String currentHost = getHost(url);

            if (isRedirect(code)) {
                String location = conn.getHeaderField("Location");
                if (webpageView.isDebug) {
                    logger.debug("WebpageView === Redirect " + code + " from " + url + " -> " + location
                        + formatResponseHeaders(conn));
                }
                // Cookies from each hop are stored before closing it, so the next hop's
                // openConnection sends them.
                syncResponseCookies(conn);
                closeConnectionQuietly(conn);
                if (TextUtils.isEmpty(location)) {
                    return null;
                }
                // A relative Location is resolved against the current URL, so /v2/a.m3u8 received
                // from host h keeps the same scheme and host with that path.
                URL redirectUrl = new URL(new URL(url), location);
                String nextUrl = upgradeSchemeIfNeeded(redirectUrl.toString());
                String redirectHost = redirectUrl.getHost();
                // Only hosts are compared, so a redirect that changes just the scheme is followed;
                // a cross-host redirect leaves this and all later requests for the original host
                // to WebView.
                if (!TextUtils.isEmpty(currentHost) && !TextUtils.equals(currentHost, redirectHost)) {
                    disableStreamingProxyForHost(currentHost, "redirected to different host " + redirectHost);
                    closeConnectionQuietly(conn);
                    return null;
                }
                return openConnectionFollowingRedirects(nextUrl, requestHeaders, redirectCount + 1);
            }
            return conn;
        }

        /**
         * Builds one hop: the fragment is removed, redirects are handled by the caller, timeouts
         * are set, and headers come from the page request with a few replaced or dropped. Cookies
         * are added from CookieManager.
         */
        public final HttpURLConnection openConnection(String url, Map<String, String> requestHeaders) throws Exception {
            String normalizedUrl = stripFragment(url);
            URL u = new URL(normalizedUrl);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            // The page request's agent is reused; if it is absent, the WebView's configured agent
            // is used, so the server sees the same agent as WebView's own requests.
            String userAgent = requestHeaders.get("User-Agent");
            if (TextUtils.isEmpty(userAgent) && webpageView.webView != null) {
                userAgent = webpageView.webView.getSettings().getUserAgentString();
            }
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (!requestHeaders.containsKey("Accept")) {
                conn.setRequestProperty("Accept", "*/*");
            }
            conn.setRequestProperty("Connection", "keep-alive");
            String acceptEncoding = requestHeaders.get("Accept-Encoding");
            // Without an Accept-Encoding from the page, identity is requested so the body is not
            // compressed; otherwise the page's value is forwarded.
            if (TextUtils.isEmpty(acceptEncoding)) {
                conn.setRequestProperty("Accept-Encoding", "identity");
            } else {
                conn.setRequestProperty("Accept-Encoding", acceptEncoding);
            }

            // Copy remaining headers, skipping those set above and browser-specific ones
            for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                String key = e.getKey();
                if (key == null) continue;
                String lower = key.toLowerCase();
                if ("user-agent".equals(lower)
                    || "accept-encoding".equals(lower)
                    || "origin".equals(lower)
                    || "referer".equals(lower)
                    || lower.startsWith("sec-fetch")
                    || lower.startsWith("sec-ch-ua")) {
                    continue;
                }
                conn.setRequestProperty(e.getKey(), e.getValue());
            }

            // Read from CookieManager for the exact URL, which includes cookies stored by
            // syncResponseCookies on earlier hops.
            String cookie = CookieManager.getInstance().getCookie(normalizedUrl);
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }

            if (webpageView.isDebug) {
                // The cookie value is masked in the log, while the page's request headers are
                // printed in full.
                logger.debug("WebpageView === Opening streaming connection to " + normalizedUrl
                    + ", cookies=" + (TextUtils.isEmpty(cookie) ? "<none>" : "<hidden>")
                    + ", headers=" + requestHeaders);
            }

            return conn;
        }

        /**
         * 300, 301, 302, 303, 305, 307 and 308 are all followed alike; 304 is not a redirect here.
         */
        public final boolean isRedirect(int responseCode) {
            return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == HttpURLConnection.HTTP_MULT_CHOICE
                || responseCode == HttpURLConnection.HTTP_USE_PROXY
                || responseCode == 307
                || responseCode == 308;
        }

        /**
         * Copies Set-Cookie and Set-Cookie2 values into CookieManager under the connection's
         * current URL and flushes them to storage; any exception is ignored, so cookie sync never
         * aborts a fetch.
         */
        public final void syncResponseCookies(HttpURLConnection conn) {
            if (conn == null) {
                return;
            }
            try {
                Map<String, List<String>> headers = conn.getHeaderFields();
                if (headers == null) {
                    return;
                }
                List<String> setCookies = headers.get("Set-Cookie");
                List<String> setCookies2 = headers.get("Set-Cookie2");
                CookieManager manager = CookieManager.getInstance();
                String url = conn.getURL() != null ? conn.getURL().toString() : null;
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                if (setCookies != null) {
                    for (String cookie : setCookies) {
                        manager.setCookie(url, cookie);
                    }
                }
                if (setCookies2 != null) {
                    for (String cookie : setCookies2) {
                        manager.setCookie(url, cookie);
                    }
                }
                manager.flush();
            } catch (Exception ignored) {
            }
        }

        /**
         * An empty encoding becomes null so the response carries no encoding at all.
         */
        public final String getContentEncoding(HttpURLConnection conn) {
            String encoding = conn.getContentEncoding();
            if (TextUtils.isEmpty(encoding)) {
                encoding = null;
            }
            return encoding;
        }

        /**
         * Keeps only the first value of each header and skips the null-key status line entry, so
         * repeated headers such as Set-Cookie collapse to one value; the cookies themselves were
         * already synced. CORS defaults are added afterwards.
         */
        public final Map<String, String> buildResponseHeaders(HttpURLConnection conn, Map<String, String> requestHeaders) {
            Map<String, String> headers = new HashMap<>();
            if (conn != null) {
                Map<String, List<String>> rawHeaders = conn.getHeaderFields();
                if (rawHeaders != null) {
                    for (Map.Entry<String, List<String>> entry : rawHeaders.entrySet()) {
                        String key = entry.getKey();
                        List<String> values = entry.getValue();
                        if (key == null || values == null || values.isEmpty()) {
                            continue;
                        }
                        headers.put(key, values.get(0));
                    }
                }
            }

            applyCorsHeaders(headers, requestHeaders);
            return headers;
        }

        /**
         * Each CORS header is added only when the server did not send it, compared without case.
         * Allow-Origin echoes the request Origin or uses * when there is none, Allow-Headers
         * echoes Access-Control-Request-Headers or uses Content-Type, and Allow-Credentials is
         * true.
         */
        public final void applyCorsHeaders(Map<String, String> headers, Map<String, String> requestHeaders) {
            if (!hasHeader(headers, "Access-Control-Allow-Origin")) {
                String origin = requestHeaders.get("Origin");
                if (TextUtils.isEmpty(origin)) {
                    origin = "*";
                }
                headers.put("Access-Control-Allow-Origin", origin);
            }

            if (!hasHeader(headers, "Access-Control-Allow-Methods")) {
                headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            }

            if (!hasHeader(headers, "Access-Control-Allow-Headers")) {
                String requested = requestHeaders.containsKey("Access-Control-Request-Headers")
                    ? requestHeaders.get("Access-Control-Request-Headers")
                    : "Content-Type";
                headers.put("Access-Control-Allow-Headers", requested);
            }

            if (!hasHeader(headers, "Access-Control-Allow-Credentials")) {
                headers.put("Access-Control-Allow-Credentials", "true");
            }
        }

        /**
         * A linear case-insensitive scan, needed because server header names keep their original
         * case.
         */
        public final boolean hasHeader(Map<String, String> headers, String name) {
            for (String key : headers.keySet()) {
                if (key != null && key.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Null or empty gives empty, and a.m3u8#t=3 gives a.m3u8.
         */
        public final String stripFragment(String url) {
            if (TextUtils.isEmpty(url)) {
                return StringUtils.EMPTY;
            }
            int hash = url.indexOf('#');
            return hash >= 0 ? url.substring(0, hash) : url;
        }

        public final String upgradeSchemeIfNeeded(String url) {
            if (TextUtils.isEmpty(url)) {
                return url;
            }
            if (!url.startsWith("http://")) {
                return url;
            }
            try {
                URL parsed = new URL(url);
                String host = parsed.getHost();
                if (shouldUpgradeHost(host)) {
                    // The prefix check above guarantees the match is at the start, and the pattern
                    // contains no regex metacharacters.
                    return url.replaceFirst("http://", "https://");
                }
            } catch (Exception ignored) {
            }
            return url;
        }

        public final boolean shouldUpgradeHost(String host) {
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            String lower = host.toLowerCase(Locale.US);
            if ("localhost".equals(lower) || lower.endsWith(".local")) {
                return false;
            }
            // URL.getHost returns IPv6 literals in brackets, which contain colons.
            if (host.contains(":")) {
                // IPv6 literal host
                return false;
            }
            if (isPrivateIpv4(host)) {
                return false;
            }
            return true;
        }

        public final boolean isPrivateIpv4(String host) {
            String[] parts = host.split("\\.");
            if (parts.length != 4) {
                return false;
            }
            int first;
            int second;
            try {
                first = Integer.parseInt(parts[0]);
                second = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
                return false;
            }
            if (first == 10) {
                return true;
            }
            if (first == 172 && second >= 16 && second <= 31) {
                return true;
            }
            if (first == 192 && second == 168) {
                return true;
            }
            if (first == 127) {
                return true;
            }
            return false;
        }

        /**
         * Returns an empty string unless debug logging is on, so callers can append it to log text
         * without building it needlessly.
         */
        public final String formatResponseHeaders(HttpURLConnection conn) {
            if (!webpageView.isDebug || conn == null) {
                return StringUtils.EMPTY;
            }
            Map<String, List<String>> headers = conn.getHeaderFields();
            if (headers == null || headers.isEmpty()) {
                return " headers=<none>";
            }
            StringBuilder sb = new StringBuilder(" headers={");
            boolean first = true;
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(entry.getKey()).append("=").append(entry.getValue());
            }
            sb.append("}");
            return sb.toString();
        }

        /**
         * A null connection is ignored; otherwise any error stream is closed and the connection is
         * always disconnected, with exceptions swallowed.
         */
        public final void closeConnectionQuietly(HttpURLConnection conn) {
            if (conn == null) {
                return;
            }
            try {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    errorStream.close();
                }
            } catch (Exception ignored) {
            } finally {
                conn.disconnect();
            }
        }

        /**
         * A null host, from an unparsable URL, is never bypassed.
         */
        public final boolean shouldBypassProxy(@Nullable String host) {
            boolean bypass = host != null && streamingBypassHosts.contains(host);
            if (bypass && webpageView.isDebug) {
                logger.debug("WebpageView === Bypassing streaming proxy for host " + host);
            }
            return bypass;
        }

        /**
         * merge adds one atomically per host; URLs whose host cannot be parsed are ignored.
         */
        public final void registerStreamingFailure(String url) {
            String host = getHost(url);
            if (host == null) {
                return;
            }
            int count = streamingFailureCounts.merge(host, 1, (oldValue, value) -> oldValue + value);
            if (count >= STREAMING_FAILURE_THRESHOLD) {
                disableStreamingProxyForHost(host, count + " failure(s)");
            }
        }

        /**
         * Removing the count does not take the host out of streamingBypassHosts.
         */
        public final void registerStreamingSuccess(String url) {
            String host = getHost(url);
            if (host == null) {
                return;
            }
            streamingFailureCounts.remove(host);
        }

        /**
         * Null when the URL, with its fragment stripped, cannot be parsed.
         */
        @Nullable
        public final String getHost(String url) {
            try {
                return new URL(stripFragment(url)).getHost();
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * add returns false for a host already present, so each host's disable is logged once.
         */
        public final void disableStreamingProxyForHost(String host, String reason) {
            if (TextUtils.isEmpty(host)) {
                return;
            }
            if (streamingBypassHosts.add(host) && webpageView.isDebug) {
                logger.debug("WebpageView === Disabling streaming proxy for host " + host + " (" + reason + ")");
            }
        }

        /**
         * The server's Content-Type wins, including any parameters; otherwise the type is guessed
         * by substring in the listed order, falling back to application/octet-stream.
         */
        @NonNull
        public static String getContentType(String url, HttpURLConnection conn) {
            String mimeType = conn.getContentType();
            if (mimeType == null) {
                if (url.contains(".m3u8")) mimeType = "application/vnd.apple.mpegurl";
                else if (url.contains(".ts")) mimeType = "video/mp2t";
                else if (url.contains(".mp4")) mimeType = "video/mp4";
                else if (url.contains(".webm")) mimeType = "video/webm";
                else mimeType = "application/octet-stream";
            }
            return mimeType;
        }

        /**
         * Body stream handed to WebView; disconnect runs even when closing the wrapped stream
         * throws.
         */
        public static class ConnectionClosingInputStream extends FilterInputStream {
            public final HttpURLConnection connection;

            public ConnectionClosingInputStream(HttpURLConnection connection, InputStream inputStream) {
                super(inputStream);
                this.connection = connection;
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Outward IWebPageView for the player; most calls read or write WebpageView fields directly,
     * and the actions forward to its methods.
     */
    public static class WebPageViewBridge extends RegionViewBridge implements IWebPageView {

        /**
         * The same capabilities object is returned on every call.
         */
        public final WebLoadCapabilities loadOptions = new WebLoadCapabilities(true, true);
        public WebpageView view;

        public WebPageViewBridge(WebpageView view) {
            super(view);
            this.view = view;
        }

        @Override
        public WebLoadCapabilities getLoadCapabilities() {
            return loadOptions;
        }

        /**
         * The timestamp is updated after the load, so a programmatic load counts as activity for
         * getLastTouchTimestamp.
         */
        @Override
        public void loadUrl(String url) {
            if (view.isTrace) {
                view.logger.trace("WebpageView === <-" + ObjectLogger.getTraceTag(this, true) + "loadUrl");
            }

            view.loadUrl(url);
            view.updateTouchTimestamp();
        }

        @Override
        public boolean isOverlay() {
            return view.overlay;
        }

        @Override
        public void destroy() {
            view.destroy();
        }

        @Override
        public void stop() {
            view.stop();
        }

        @Override
        public void updateScale(LayoutScale scale) {

        }

        /**
         * Replaces the previous listener; only one is held at a time.
         */
        @Override
        public void addPageListener(IWebPageView.WebPageListener listener) {
            view.pageListener = listener;
        }

        /**
         * Compared by identity, so passing the current listener again does not re-dispatch, while
         * a new one receives readiness at once if it was already reached.
         */
        @Override
        public void setSiteLoadListener(IWebPageView.WebPageLoadListener listener) {
            if (listener != view.loadListener) {
                view.loadListener = listener;
                view.dispatchSiteLoadIfReady();
            }
        }

        @Override
        public boolean isDisableScrollbars() {
            return view.disableScrollbars;
        }

        @Override
        public void setDisableScrollbars(boolean disableScrollbars) {
            view.setDisableScrollbars(disableScrollbars);
        }

        @Override
        public boolean isEnableTransitionIn() {
            return view.enableTransitionIn;
        }

        @Override
        public void setEnableTransitionIn(boolean enableTransitionIn) {
            view.enableTransitionIn = enableTransitionIn;
        }

        /**
         * Overrides whatever layer type setupWebView or loadUrl chose; requires a live WebView.
         */
        @Override
        public void setEnableHardwareLayer(boolean set) {
            view.webView.setLayerType(set ?
                WebView.LAYER_TYPE_HARDWARE : WebView.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        public void setDisableEvents(boolean disableEvents) {
            view.disableEvents = disableEvents;
        }

        @Override
        public long getLastTouchTimestamp() {
            return view.touchTimestamp;
        }

        @Override
        public void setOverlay(boolean overlay) {
            view.overlay = overlay;
        }

        /**
         * Applies to later auth challenges; setting either value to null stops automatic answers.
         */
        @Override
        public void setHttpBasicAuth(String login, String password) {
            view.authLogin = login;
            view.authPassword = password;
        }

        @Override
        public void setCustomErrorViewEnabled(boolean enabled) {
            view.setCustomErrorViewEnabled(enabled);
        }

    }


}
