/*
 * Shows a web page and, once the page has loaded, injects a bundled JavaScript file plus a few
 * globals into it; on stop it pauses and removes the page's video elements. When the view's own
 * URL starts loading, a fresh PageHandler is bound as the "nvPageHandler" JavaScript object and
 * probes the page every 500 ms. The page answers through update, which is posted to the WebView's
 * thread. The first answer with a matching location and a ready state other than "uninitialized"
 * marks the handler ready and runs initVideoPage. Only after that are the page's play and reload
 * requests passed on.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class WebVideoPageView extends WebpageView {
	/**
	 * Shared by all instances and read from assets once. If reading fails the flag is still set,
	 * so the value keeps its initializer and is not retried.
	 */
	public static String externalScript = "";
	public static boolean isExternalScriptInitialized = false;
	public PageHandler pageHandler;
	public boolean showDebugBox = false;
	public boolean isPageInitialized = false;
	/**
	 * Passed to the page as window.nvPageReloadCount before being incremented, so the first
	 * initialization sends 0 and the next sends 1.
	 */
	public int pageReloadCount = 0;

    public WebVideoPageView(Context context, boolean showDebugBox) {
        super(context);
		this.showDebugBox = showDebugBox;
    }

    @Override
    public IWebPageView createWebPageBridge() {
        return new WebVideoPageViewBridge(this);
    }

    public IWebVideoPageView getWebVideoPageBridge() {
        // The cast relies on createWebPageBridge returning a WebVideoPageViewBridge.
        return (WebVideoPageViewBridge) super.getWebPageBridge();
    }

    @Override
	public WebView createWebView(Context context) {
		setSoftwareLayer(false);
		
		WebView webView = super.createWebView(context);
		webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		return webView;
	}

	public final void resetHandlers(){
		if(pageHandler != null){
			pageHandler.stop();
			pageHandler = null;
		}
	}

	@Override
    public void onPageStarted(String url) {
		super.onPageStarted(url);
		// Only loads of the view's own URL get a new handler. The old handler is stopped first, so
		// a late answer from it is ignored.
		if(webView != null && getPageUrl().equals(url)){
			resetHandlers();
			webView.removeJavascriptInterface("nvPageHandler");
			pageHandler = new PageHandler();
			webView.addJavascriptInterface(pageHandler, "nvPageHandler");
			webView.postDelayed(pageHandler, 100);
			AppContext.logger().debug(this, "js onPageStarted " + url);
		}
	}

	@Override
    public void onPageFinished(String url) {
		super.onPageFinished(url);
		AppContext.logger().debug(this, "js onPageFinished " + url);
	}

	public void initVideoPage(){
		// Once this is set, handlers count as active only while the view is not stopped.
		isPageInitialized = true;
		String script = initExternalScript(getContext());

		AppContext.logger().debug("WebVideoPageView", "initializing js");
		
		String jsInit = "javascript:window.nvPageReloadCount="+pageReloadCount+";"+
				"var SHOW_DEBUG_BOX="+showDebugBox+";";
		pageReloadCount++;
		// The globals are loaded before the script so the script can read them.
		webView.loadUrl(jsInit);
		webView.loadUrl(script);
	}

	@Override
    public void stop(){
		// isStopped keeps this from running twice. The video-stopping script is sent only if
		// initVideoPage ran, and it is sent before the base stop runs. Trace-only console lines
		// are included when isTrace is set.
		if(!isStopped){
			resetHandlers();
			if(isPageInitialized){
				isPageInitialized = false;
				StringBuilder js = new StringBuilder();
				js.append("javascript:");
				js.append("videoTestActive=false;");
				
				js.append("var videos=document.getElementsByTagName('video');");
				if (isTrace) {
					js.append("console.debug('VideoPage stopping videos');");
				}
				js.append("if(videos && videos.length){");
				if (isTrace) {
					js.append("console.debug('VideoPage stopping video');");
				}
				js.append("for(var i=0; i<videos.length; i++){ ");
				js.append("var video = videos[i];");
				if (isTrace) {
					js.append("console.debug('VideoPage stopping video ' + video.currentSrc);");
				}
				js.append("video.pause();");
				js.append("if(null !== video.parentNode){");
				js.append("    video.parentNode.removeChild(video);");
				js.append("}");
				js.append("}");
				js.append("}else{");
				if (isTrace) {
					js.append("console.debug('VideoPage stopping video: no video');");
				}
				js.append("}");
				String jsStr = js.toString();
				
				AppContext.logger().debug(this, "Js stop video");
				
				webView.loadUrl(jsStr);
			}
			super.stop();
		}
	}
	
	public static class WebVideoPageViewBridge extends WebPageViewBridge implements IWebVideoPageView{

		public WebVideoPageViewBridge(WebVideoPageView view) {
			super(view);
		}

	}
	
    public static String initExternalScript(Context context){
        if(!isExternalScriptInitialized){
            isExternalScriptInitialized = true;

    		try{
                InputStream is = context.getAssets().open("com/evbetia/player/ui/component/WebVideoPageView.js");
                try{
                    List<String> scriptLines = IOUtils.readLines(is, Charset.defaultCharset());
                    StringBuilder scriptBuf = new StringBuilder();
                    scriptBuf.append("javascript:");
                    // Lines are joined with newlines so a line comment in the script ends at its
                    // own line instead of swallowing the code after it.
                    for(String l : scriptLines){
                        scriptBuf.append(l).append('\n');
                    }
                    externalScript = scriptBuf.toString();
                }catch (Exception err){
                    AppContext.logger().error("WebVideoPageView", "error reading js", err);
                }finally {
        			try {
        				is.close();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
                }
            }catch (IOException err){
                AppContext.logger().error(WebVideoPageView.class, "error loading external script", err);
            }
        }
        return externalScript;
    }
	
	public class PageHandler implements Runnable{
		public boolean isReady = false;
		public boolean isActive = true;
		
		public boolean isReady(){
			return isReady;
		}

		public boolean isActive(){
			// Active only while this handler is not stopped and is still the view's current
			// handler. Before initialization the view's stopped state is not consulted; after it,
			// that state must be false.
			return isActive && (!isPageInitialized || !isStopped) && pageHandler == this;
		}

		public void run(){
			// A ready or inactive handler skips without rescheduling, which ends the probe loop.
			if(!isReady() && isActive()){
				AppContext.logger().debug(this, "js probe run");
				// The nvPageInitialized guard lets the page call update at most once per page
				// load until a report that is not ready clears it, although probes keep coming.
				String js = "javascript:if(document.body!=null && typeof nvPageHandler!='undefined' && typeof window.nvPageInitialized=='undefined'){ window.nvPageInitialized=true;nvPageHandler.update(document.readyState, window.location+'');"
						+ "} else console.log('no probe nvPageHandler=' + (typeof nvPageHandler) + ' nvPageInitialized=' + (typeof window.nvPageInitialized));";
				webView.loadUrl(js);
				webView.postDelayed(this, 500);
			}else{
				AppContext.logger().debug(this, "js probe skip");
			}
		}

		@JavascriptInterface
		public void invokePlayVideo(){
			// Called from page JavaScript on a WebView background thread. The call is posted so
			// loadUrl runs on the WebView's thread, and the invoker checks the state again there.
			if(isReady() && isActive()){
				webView.post(new VideoPlayInvoker("__onPlayVideo"));
			}
		}

		@JavascriptInterface
		public void invokeReloadVideo(){
			if(isReady() && isActive()){
				webView.post(new VideoPlayInvoker("__onReloadVideo"));
			}
		}
		
		public class VideoPlayInvoker implements Runnable{
			public String fcn;
			
			public VideoPlayInvoker(String fcn){
				this.fcn = fcn;
			}
			public void run(){
				if(isReady() && isActive()){
					webView.loadUrl("javascript:" + fcn + "();");
				}
			}
		}

		@JavascriptInterface
		public void update(String state, String location){
			webView.post(new StateUpdater(state, location));
		}
		
		public class StateUpdater implements Runnable{
			public String readyState;
			public String location;
			public StateUpdater(String state, String location){
				this.readyState = state;
				this.location = location;
			}
			
			public void run(){
				// Any ready state but "uninitialized" counts, so "loading" with a location equal
				// to the page URL already triggers initialization.
				if(isActive() && !"uninitialized".equals(readyState) && getPageUrl().equals(location)){
					if(AppContext.logger().isDebug(WebVideoPageView.this)){
						AppContext.logger().debug(WebVideoPageView.this, "js window probe update ready " + readyState + " " + location);
					}
					// Setting isReady makes the next scheduled probe skip, which ends the loop.
					isReady = true;
					webView.removeCallbacks(this);
					initVideoPage();
				}else{
					if(isActive()){
						// Clearing the page guard lets a later probe call update again.
						webView.loadUrl("javascript:window.nvPageInitialized=undefined;void(0);");
					}
					if(AppContext.logger().isDebug(WebVideoPageView.this)){
						AppContext.logger().debug(WebVideoPageView.this, "js window probe: not ready yet ");
					}
				}
			}
		}
		
		public void stop(){
			if(webView != null){
				webView.removeCallbacks(this);
			}
			// Clearing isActive turns every queued probe, invoker and updater from this handler
			// into a no-op.
			isActive = false;
		}
		
	}
}
