/*
 * Tracks a page's load-finished signal, which page JavaScript sends through the two
 * JavascriptInterface methods, and hands it to one listener registered from Java. A listener
 * registered after the signal is called at once instead of being stored, so it does not miss the
 * event. The methods are synchronized because JavaScript interface calls arrive on a WebView
 * background thread rather than the thread that registers the listener.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.webkit.JavascriptInterface;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.function.Consumer;

public class WebPageApi {
	public boolean willDispatchLoadFinish = false;
    // indicates that page call dispatchLoadFinish
    public boolean isLoadFinishDispatched = false;
    public Consumer<Void> loadFinishListener;
    
    /**
     * Registers callback which would be notified on in page event "loadfinished"
     * @param loadFinishListener listener
     */
    public synchronized void setLoadFinishListener(Consumer<Void> loadFinishListener) {
    	// Setting the same listener again does nothing. Once the signal has been dispatched,
    	// passing null leaves the stored listener as it is.
    	if(this.loadFinishListener != loadFinishListener){
    		if(isLoadFinishDispatched){
    			if(loadFinishListener != null){
    				// there is already dispatched state, notify 
    				loadFinishListener.accept(null);
    				// clean
    				this.loadFinishListener = null;
    			}
    		}else{
    			// registers to get notified later
    			this.loadFinishListener = loadFinishListener;
    		}
    	}
	}
    
    @JavascriptInterface
    public synchronized void setWillDispatchLoadFinish(){
    	AppContext.logger().trace(this, "setWillDispatchLoadFinish");
    	this.willDispatchLoadFinish = true;
    }
	
    @JavascriptInterface
    public synchronized void dispatchLoadFinish(){
    	if(!isLoadFinishDispatched){
        	AppContext.logger().trace(this, "dispatchLoadFinish");
    		isLoadFinishDispatched = true;
    		if(loadFinishListener != null){
    			// The listener runs on the calling thread while this object's lock is held, and it
    			// stays registered after the call.
    			loadFinishListener.accept(null);
    		}
    	}else{
    		AppContext.logger().warn(this, "dispatchLoadFinish called twice");
    	}
    }
    
    public synchronized boolean isLoadFinishDispatched(){
    	return isLoadFinishDispatched;
    }
    
    public synchronized boolean willDispatchLoadFinish(){
    	return willDispatchLoadFinish;
    }

}
