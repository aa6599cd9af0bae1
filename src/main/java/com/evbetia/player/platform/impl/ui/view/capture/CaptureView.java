/*
 * Abstract base for capture views that copies its settings from CaptureViewParams and reports
 * errors, warnings and status to an optional listener. The constructor copies the source and
 * aspect flag, and keeps the resolution override only when both of its coordinates are positive.
 * createCapture picks the HDMI-in subclass when its device check matches, and the camera subclass
 * otherwise. onError, onWarning and onStatusInfo log the message and forward it to the listener
 * set through setNotifyListener. Anything thrown while reporting is caught and logged.
 */
package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.ui.bridge.CaptureViewBridge;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

public abstract class CaptureView extends ContainerView implements  InputCapture{
	
	
	public ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
	
	public final CaptureViewParams captureParams; 
	
	public final String source;
	public final boolean keepAspectRatio;
	public final PointF overrideResolution;

	public CaptureNotifyListener notifyListener;
	

	public CaptureView(CaptureViewParams captureParams, Context ctx) {
		super(ctx);
		this.captureParams = captureParams;
		this.source = captureParams.source;
		this.keepAspectRatio = captureParams.keepAspectRatio;
		// An override such as (0, 1080) fails the check and becomes null, which means no override.
		if( captureParams.overrideResolution!=null && captureParams.overrideResolution.x>0 && captureParams.overrideResolution.y>0)
			overrideResolution = captureParams.overrideResolution;
		else
			overrideResolution = null;
	}
	
	@Override
	public IContainerView createBridge() {
		return new CaptureViewBridge(this, this);
	}
	
	public InputCaptureView getCaptureBridge(){
		// The cast relies on the container bridge implementing InputCaptureView, which is the case
		// for the bridge built in createBridge.
		return (InputCaptureView)super.getContainerBridge();
	}
	
	
	public static CaptureView createCapture(CaptureViewParams params, Context activity, IView bridge){
		// deviceMatches caches its property lookup statically, so only the first call reads the
		// system property.
		if (QbicHdmiCaptureView.deviceMatches()) {
			return new QbicHdmiCaptureView(params, activity, bridge);
		}
		else{
			return new CameraCaptureView(params, activity, bridge);
		}
	}
	
	
	public void onError(String message, Throwable ex){
		try{
		// With a listener, only the message is logged and the exception goes to the listener.
		// Without one, the exception is logged with the message.
		if(this.notifyListener!=null){
				log.error(message);
				notifyListener.onError(message, ex);
			}
			else
				log.error(message, ex);
		}
		catch(Throwable ex2){
			log.error("onError error", ex2);
		}
	}

	public void onWarning(String message, Throwable ex){
		try{
			if(this.notifyListener!=null){
				log.warning(message);
				notifyListener.onWarning(message, ex);
			}
			else
				log.warning(message, ex);
		}
		catch(Throwable ex2){
			log.error("onWarning error", ex2);
		}
	}
	
	
	public void onStatusInfo(String statInfo, int color, boolean dolog){
		try{
			// A null statInfo is skipped only for logging. It is still forwarded to the listener,
			// which the monitor uses to clear the status.
			if(statInfo!=null && dolog)
				log.info(statInfo);
			notifyListener.onStatusInfo(statInfo, color);
		}
		catch(Throwable ex2){
			log.error("onStatusInfo error", ex2);
		}
	}
	
	@Override
	public void setNotifyListener(CaptureNotifyListener eventListener)
	{
		this.notifyListener = eventListener;
	}
	
}
