/*
 * Plays a YouTube video through a web page shown in WebpageView's WebView, as an alternative
 * IYoutubeView. The bridge's start() loads the page with the video id as a query parameter. At
 * each page start, a YoutubeHost object is added under the name "playerHost" so the page's script
 * can ask about the OS it runs on.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.util.OsUtil;

public class YoutubeWebView extends WebpageView {

    private String videoId;
    private YoutubeHost hostObj = new YoutubeHost();

    public YoutubeWebView(Context context, String videoId) {
        super(context);

        this.videoId = videoId;
    }

    private void loadYoutube() {
        // Called only from the bridge's start(); the id is appended as is.
        webView.loadUrl("https://static.example/playerapp/youtube/v4/youtube.html?videoId=" + videoId);
    }

    @Override
    public IWebPageView createWebPageBridge() {
        return new YoutubeWebViewBridge(this);
    }

    public IYoutubeView getYouTubeViewBridge() {
        return (YoutubeWebViewBridge) super.getWebPageBridge();
    }

    @Override
    public WebView createWebView(Context context) {
        setSoftwareLayer(false);

        return super.createWebView(context);
    }

    @Override
    public void setupWebView(WebView webView) {
        super.setupWebView(webView);
        WebSettings settings = webView.getSettings();

        // Lets script in pages loaded from file URLs reach any origin.
        settings.setAllowUniversalAccessFromFileURLs(true);
    }

    @Override
    public void onPageStarted(String url) {
        super.onPageStarted(url);

        if (webView != null) {
            AppContext.logger().trace(this, "onPageStarted, setting host object");
            // Added again at every page start under the same name, so each load gets the host
            // object.
            webView.addJavascriptInterface(hostObj, "playerHost");
        }
    }

    @SuppressWarnings("unused")
    public static class YoutubeHost {
        @JavascriptInterface
        public boolean isChromeOS() {
            return OsUtil.isChromeOS();
        }

        @JavascriptInterface
        public boolean isAndroid() {
            return OsUtil.isAndroid();
        }
    }


    //
    // YoutubeWebViewBridge
    //

    static class YoutubeWebViewBridge extends WebPageViewBridge implements IYoutubeView {
        private YoutubeWebView view;

        public YoutubeWebViewBridge(YoutubeWebView view) {
            super(view);

            this.view = view;
        }

        @Override
        public void setErrorListener(YoutubeErrorListener errorListener) {
        }

        @Override
        public void start() {
            // Every start() call loads the page again from the beginning.
            view.loadYoutube();
        }

        @Override
        public String videoId() {
            return view.videoId;
        }
    }

}
