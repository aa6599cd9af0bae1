/*
 * Creates render views bound to the Android Context that it takes from a ViewBridge. The surface
 * and texture methods come in named pairs that build the same view type. createGLView returns a
 * GLRenderView subclass whose error callback only acts when notifications are on. It then shows
 * the usual toast and, when the context view is a container, also adds a text view with the
 * message.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.content.Context;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

public class RenderViewFactory {
	public final Context context;
	public final IView contextView;
	
	public RenderViewFactory(IView contextView) {
		super();
		this.contextView = contextView;
		// contextView must be a ViewBridge, or this cast throws ClassCastException.
		this.context = ((ViewBridge)contextView).getContext();
	}

	public SurfaceRenderView createSurfaceView(ICanvasRenderer canvasRenderer) {
		return new SurfaceRenderView(this.context, canvasRenderer);
	}
	
	public TextureRenderView createTextureView(ICanvasRenderer canvasRenderer) {
		return new TextureRenderView(this.context, canvasRenderer);
	}
	
	/**
	 * The draw and bitmap variants currently build identical views.
	 */
	public SurfaceRenderView createDrawSurface(ICanvasRenderer renderer) {
		return createSurfaceView(renderer);
	}

	public SurfaceRenderView createBitmapSurface(ICanvasRenderer renderer) {
		return createSurfaceView(renderer);
	}

	public TextureRenderView createBitmapTexture(ICanvasRenderer renderer) {
		return createTextureView(renderer);
	}

	public TextureRenderView createDrawTexture(ICanvasRenderer renderer) {
		return createTextureView(renderer);
	}

	public GLRenderView createDefaultView(IGlRenderer renderer) {
		return createGLView(renderer);
	}

	public GLRenderView createGLView(IGlRenderer glRenderer) {
		return new GLRenderView(this.context, glRenderer) {
			@Override
			public void onRenderError(CharSequence errorText, String errorSource, Throwable errorToShow) {
				// print error only if notifications are enabled
				if (AppContext.getInstance().getSharedStore().isNotifyOn()) {
					// print error on screen
					super.onRenderError(errorText, errorSource, errorToShow);
					// display message if possible
					if (contextView instanceof IContainerView) {
						// onRenderError is posted to the main looper, so the text view is created
						// and added on the UI thread.
						ITextView uiText = Platform.UI.createUITextView(contextView) ;
						uiText.setContent(errorText);
						((IContainerView) contextView).addView(uiText);
					}
				}
			}
		};
	}
}
