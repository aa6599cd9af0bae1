package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.AndroidUtil;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public class QbicHdmiCaptureView extends CameraCaptureView  {

	public static Boolean isQbicHdmi;
	
	public QbicHdmiCaptureView(CaptureViewParams captureParams, Context ctx, IView bridge) {
		super(captureParams, ctx, bridge);
		// Seeds the connection flag from the properties so that isConnected is meaningful before
		// the first monitor run.
		isConnected = isHdmiInActive(getHdmiInResolution());
	}
	
	
	@Override
	public boolean isConnected() {
		return isConnected && super.isConnected();
	}
	
	
	@Override
	public Point getResolution(ICameraController device, int width, int height, int rotation){
		// The frame size comes from the property code, not from the requested width and height.
		// The code is stored so the monitor can spot a change. For example, "2" gives 1280x720,
		// and any code other than "1", "2" or "3" falls back to 1920x1080.
		String res = getHdmiInResolution();
		lastResolution = res;
		if(res.equals("1"))	{
			return new Point(1920, 1080);
		}
		else if(res.equals("2")){
			return new Point(1280, 720);
		}
		else if(res.equals("3")){
			return new Point(720, 480);
		}
		else{
			return new Point(1920, 1080);
		}
	}

	@Override
	public int getDisplayOrientation(){
		return CameraUtil.getCameraDisplayOrientationNoMirror(getContext(), deviceId);
	}
	
	@Override
	public boolean useTextureView() {
		// The texture-view path and the horizontal flip below both apply only when Build.MODEL
		// matches QBIC_BXP_350_MODEL, ignoring case.
		return QBIC_BXP_350_MODEL.equalsIgnoreCase(Build.MODEL);
	}
	
	@Override
	public boolean shouldFlipPreviewHorizontally() {
		return QBIC_BXP_350_MODEL.equalsIgnoreCase(Build.MODEL);
	}
	

	public boolean isConnected;
	
	@Override
	public void startChangeMonitor(){
		// The first check runs 2000 ms after start, and each run then schedules the next one
		// itself.
		this.postDelayed(detectChanges, 2000);		
	}
	
	@Override
	public void stopChangeMonitor(){
		// Removing the pending post ends the loop, because every run schedules its successor.
		this.removeCallbacks(detectChanges);
	}
	
	public String lastResolution;
	public final String QBIC_BXP_350_MODEL = "BXP-350";


	/** Runnable that monitors the HDMI-in connection state and resolution changes */
	public final Runnable detectChanges = new Runnable(){
		// Counts disconnected checks since the last reopen. It is reset only when the device is
		// reopened.
		public int checkResCount;

		@Override
		public void run() {
			String res = getHdmiInResolution();
			boolean hdmiIn = isHdmiInActive(res);
			
			// An open device with a running preview counts as connected even when the properties
			// say otherwise.
			if(!hdmiIn && device!=null && isPreviewStarted) hdmiIn = true;
			
			long sendDelay = 2000l;
			
			if(hdmiIn){
				isConnected = true;
				// A different resolution code clears the status, forgets the stored code and
				// restarts rendering.
				if(!res.equals(lastResolution)){
					log.trace("hdmi in resolution change");
					onStatusInfo(null, 0, false);
					lastResolution = null;
					startRender();
				}
				else{
					if(device!=null && isPreviewStarted){
						if(isConnected()){
							String stat = device.getStatusInfo();
							onStatusInfo(stat, Color.GREEN, false);
						}
					}
					else{
						onStatusInfo(null, 0, false);
					}
				}
			}
			else{
				isConnected = false;
				// Counts 0 through 5 each show the message and wait 400 ms. The seventh
				// disconnected check, with count 6, reopens the device, and the next check then
				// waits the default 2000 ms.
				if(checkResCount>5){
					checkResCount = 0;
					lastResolution = null;
					reopenDevice();
				}
				else{
					sendDelay = 400;
					
					if(checkResCount==0){
						if(log.isLogTrace()) log.trace("hdmi disconnected");
					}
					
					String st = "";
					// On even counts the text is wrapped in " o ", so the red message alternates
					// between two forms on every 400 ms check.
					if(checkResCount%2==0) st = " o ";
					onStatusInfo(st+"HDMI in is disconnected "+st, Color.RED, false);
					
					checkResCount++;
				}
			}
			
			
			postDelayed(detectChanges, sendDelay );
		}
	};

	public String getHdmiInResolution(){
		return AndroidUtil.getSystemProperty("persist.sys.hdmiin.resolution");	
	}
	
	public boolean isHdmiInActive(String resolution){
		String done = AndroidUtil.getSystemProperty("sys.hdmiin.display");
		// HDMI-in is inactive when the display property is "0", when the resolution code is null
		// or empty, or when it is "99".
		if("0".equals(done)) return false;
		if(StringUtils.isEmpty(resolution)) return false;
		if("99".equals(resolution)) return false;
		return true;
	}
	
	
	public static boolean deviceMatches(){
		if(isQbicHdmi==null){
			isQbicHdmi = "true".equals(AndroidUtil.getSystemProperty("ro.qbic.hdmiin"));
			if(isQbicHdmi) AppContext.getInstance().getLogger().info("CameraCaptureView|Qbic","qbic capture support detected");
		}
		return isQbicHdmi;
	}
	
}
