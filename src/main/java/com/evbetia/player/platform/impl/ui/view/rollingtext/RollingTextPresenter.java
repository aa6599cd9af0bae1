/*
 * Builds a renderer and a matching render view from the render type in RollingTextRenderParams and
 * wraps the view in a FrameLayout container exposed through a ViewBridge. The container is laid
 * out at the target size times the scale and then drawn scaled by the inverse, so it appears at
 * the target size on screen while the renderer draws at the scaled resolution. Text updates go to
 * the renderer. Pause, resume and terminate go to the render view, and terminate also detaches the
 * container from its parent.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.render.IRenderer;
import com.evbetia.player.platform.impl.ui.view.render.IRendererView;
import com.evbetia.player.platform.impl.ui.view.render.RenderViewFactory;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderFactory;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderParams;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

import java.util.function.Function;

public class RollingTextPresenter implements IRollingTextPresenter {

  protected View displayView;
  protected IRenderer.ITextRenderer renderer;
  private IRendererView rendererView;
  protected FrameLayout containerView;
  /**
   * The same PointF object as presenterParams.scale, and updateScale changes it in place, so any
   * other holder of that object sees the new values.
   */
  private final PointF scale;
  private float targetViewHeight;
  private float targetViewWidth;
  private boolean terminated = false;
  private ViewBridge viewBridge;

  public RollingTextPresenter(IView ctxView, RollingTextRenderParams presenterParams) {
    ViewBridge bridge = (ViewBridge) ctxView;
    Context context = bridge.getContext();
    scale = presenterParams.scale;
    targetViewWidth = presenterParams.targetViewWidth;
    targetViewHeight = presenterParams.targetViewHeight;
    // Its return value is ignored because createRender sets the renderer, displayView and
    // rendererView fields, and they must be set before displayView is used below.
    createRendererView(ctxView, presenterParams);

    containerView = new FrameLayout(context);
    // A pivot at the top left keeps the scaled-down container anchored at its layout position
    // instead of shrinking it toward its center.
    containerView.setPivotX(0);
    containerView.setPivotY(0);
    containerView.setLayoutParams(presenterParams.layoutParams);
    this.viewBridge = new ViewBridge(containerView);

    FrameLayout.LayoutParams displayViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    displayViewParams.gravity = Gravity.NO_GRAVITY;
    displayView.setLayoutParams(displayViewParams);
    containerView.addView(displayView);
    updateViewScale();
  }

  private IRenderer.ITextRenderer createRendererView(IView ctxView, RollingTextRenderParams presenterParams) {
    RollingTextRenderFactory rollingTextRenderFactory = new RollingTextRenderFactory();
    RenderViewFactory renderViewFactory = new RenderViewFactory(ctxView);

    // Types without a case of their own fall to default and get the default view and renderer.
    switch (presenterParams.renderType) {
      case DRAW_SURFACE:
        return createRender(renderViewFactory::createDrawSurface, rollingTextRenderFactory::createDrawRenderer, presenterParams);
      case BITMAP_SURFACE:
        return createRender(renderViewFactory::createBitmapSurface, rollingTextRenderFactory::createBitmapRenderer, presenterParams);
      case BITMAP_TEXTURE:
        return createRender(renderViewFactory::createBitmapTexture, rollingTextRenderFactory::createBitmapRenderer, presenterParams);
      case DRAW_TEXTURE:
        return createRender(renderViewFactory::createDrawTexture, rollingTextRenderFactory::createDrawRenderer, presenterParams);
      default:
        return createRender(renderViewFactory::createDefaultView, rollingTextRenderFactory::createDefaultRenderer, presenterParams);
    }
  }

  private <RenderType extends IRenderer.ITextRenderer, ViewType extends View & IRendererView> RenderType createRender(
    Function<RenderType, ViewType> createView, Function<RollingTextRenderParams, RenderType> createRenderer, RollingTextRenderParams presenterParams) {

    // The renderer is built first because the view factory takes it as input.
    RenderType renderer = createRenderer.apply(presenterParams);
    ViewType view = createView.apply(renderer);
    RollingTextPresenter.this.renderer = renderer;
    RollingTextPresenter.this.displayView = view;
    RollingTextPresenter.this.rendererView = (IRendererView) view;
    return renderer;
  }

  protected void updateViewScale() {
    ViewGroup.LayoutParams containerLayoutParams = containerView.getLayoutParams();
    // With a target width of 300 and scale.x of 2, the container is laid out 600 wide and scaled
    // by 0.5, so it covers 300 pixels on screen.
    containerLayoutParams.width = Math.round(targetViewWidth * scale.x);
    containerLayoutParams.height = Math.round(targetViewHeight * scale.y);
    containerView.setScaleX(1.0f / scale.x);
    containerView.setScaleY(1.0f / scale.y);
    containerView.setLayoutParams(containerLayoutParams);

    ViewGroup.LayoutParams displayViewParams = displayView.getLayoutParams();
    displayViewParams.width = Math.round(targetViewWidth * scale.x);
    displayViewParams.height = Math.round(targetViewHeight * scale.y);
    displayView.setLayoutParams(displayViewParams);
  }

  @Override
  public void updateText(CharSequence text) {
    this.renderer.updateText(text);
  }

  @Override
  public void updateScale(float x, float y) {
    // The new scale is stored even after terminate, but the layout is only updated while the
    // presenter is live.
    scale.set(x, y);
    if (!terminated && containerView != null) {
      updateViewScale();
    }
  }

  @Override
  public IView getView() {
    return this.viewBridge;
  }

  @Override
  public void terminate() {
    if (!terminated) {
      terminated = true;
      if (rendererView != null) {
        rendererView.terminate();
      }
      if(containerView != null && containerView.getParent() != null) {
        ViewGroup parent = (ViewGroup)containerView.getParent();
        parent.removeView(containerView);
      }
    }
  }

  /**
   * Unlike updateScale, this method and pause do not check terminated and go straight to the
   * render view.
   */
  @Override
  public void resume() {
    rendererView.resume();
  }

  @Override
  public void pause() {
    rendererView.pause();
  }
}
