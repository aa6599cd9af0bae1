/*
 * Counts measure, layout and layout-request passes of a FrameLayout-based container, on top of
 * ContainerView's ability to hold back layout requests. The constructor's createBridge call lands
 * on the override here, so the container's bridge is a ContainerDebugViewBridge whose
 * resetLayoutStat reaches back into this view. The counters only grow until resetLayoutStat prints
 * them and zeroes them.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.view.IContainerDebugView;
import com.evbetia.player.ui.view.IContainerView;

public class ContainerDebugView extends ContainerView{
	public long measureCount = 0;
	public long layoutCount = 0;
	public long requestLayoutCount = 0;
	public boolean suspendRequestLayout = false;
	
	public ContainerDebugView(Context context) {
		super(context);
	}
	
    @Override
    public IContainerView createBridge(){
    	return new ContainerDebugViewBridge(this);
    }
    

    @Override
    public void dispatchDraw(Canvas canvas) {
    	super.dispatchDraw(canvas);
    }
	
    public void resetLayoutStat(){
    	// Prints only when at least one measure happened since the last reset. With 3 measures, 2
    	// layouts and 5 requests, the line ends "measure=3 layout=2 request5".
    	if(measureCount > 0){
    		System.out.println("slideshowm slid measure=" + measureCount + " layout=" + layoutCount +" request" + requestLayoutCount);
    	}
    	measureCount = 0;
    	layoutCount = 0;
    	requestLayoutCount = 0;
    }
    
    @Override
    public void requestLayout(){
    	// Counts every request, including those held back while suspended.
    	requestLayoutCount++;
    	if(!suspendRequestLayout){
    		super.requestLayout();
    	}
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	measureCount++;
    }
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
 		super.onLayout(changed, l, t, r, b);
 		layoutCount++;
    }
    

    @Override
    public void suspendLayout(boolean suspend){
    	// Sets this class's own flag, which the requestLayout here checks before delegating; the
    	// flag of the same name in ContainerView is left untouched.
    	suspendRequestLayout = suspend;
    }
	
	public static class ContainerDebugViewBridge extends ContainerViewBridge implements IContainerDebugView{
		
		public ContainerDebugViewBridge(ViewGroup containerView){
			super(containerView);
		}

		@Override
		public void resetLayoutStat() {
			((ContainerDebugView)getView()).resetLayoutStat();
		}
	}
	
}
