/*
 * Wraps a FrameLayout so layout requests can be held back while a flag is set, and pairs the view
 * with a bridge object built during construction. Subclasses choose the bridge type by overriding
 * createBridge.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.view.IContainerView;

public class ContainerView extends FrameLayout{
	public IContainerView bridge;
	public boolean suspendRequestLayout = false;

	public ContainerView(Context context) {
		super(context);
		// Runs from the constructor, so an override runs before the subclass's own field
		// initializers.
		bridge = createBridge();
	}

	/**
	 * Creates bridge to this view.
	 * @return container bridge
	 */
	public IContainerView createBridge(){
		return new ContainerViewBridge(this);
	}

	/**
	 * Bridge to this container
	 * @return bridge
	 */
	public IContainerView getContainerBridge(){
		return bridge;
	}

	/**
	 * Suspends layout operations
	 */
	public void suspendLayout(boolean suspend){
		suspendRequestLayout = suspend;
	}
	
	@Override
	public void requestLayout() {
		if(!suspendRequestLayout){
			super.requestLayout();
		}
	}

}
