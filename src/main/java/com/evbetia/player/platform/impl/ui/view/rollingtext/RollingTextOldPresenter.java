/*
 * Drives a RollingTextView for the old rolling text path and exposes it through a ViewBridge. Text
 * passed to updateText is only staged, and it replaces the shown text when the view reports the
 * end of an animation cycle, so a scroll is not cut off midway. The paused flag starts true and
 * decides whether the view is paused again after that restart.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext;

import android.content.Context;
import android.view.ViewGroup;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

public class RollingTextOldPresenter implements IRollingTextPresenter {

  private RollingTextView marquee;
  private CharSequence pendingContent = null;
  private boolean terminated = false;
  private boolean paused = true;
  private int viewWidth;
  private int viewHeight;
  private RollingTextFormatData rollingFormat;
  private Context context;
  private ViewGroup.MarginLayoutParams layoutParams;
  private IView viewBridge;

  public RollingTextOldPresenter(IView ctxView, CharSequence text, int width, int height, PointF scale, ViewGroup.MarginLayoutParams layoutParams,
                                 RollingTextFormatData rollingTextFormatData) {

    ViewBridge bridge = (ViewBridge) ctxView;
    context = bridge.getContext();
    viewWidth = width;
    viewHeight = height;

    rollingFormat = rollingTextFormatData;

    this.layoutParams = layoutParams;

    marquee = new RollingTextView(context, viewWidth, viewHeight, rollingFormat);
    layoutParams.width = viewWidth;
    layoutParams.height = viewHeight;
    layoutParams.setMargins(0, 0, -100000, -100000);

    marquee.setLayoutParams(layoutParams);
    marquee.setContent(text);
    marquee.start();
    // The listener runs on each repeat of the animation, so staged text waits at most one full
    // cycle.
    marquee.setOnCycleEndListener(new RollingTextView.OnCycleEndListener() {
      @Override
      public void onCycleEnd(RollingTextView marqueeView) {
        updateContent();
      }
    });

    viewBridge = new ViewBridge(marquee);
  }

  private void updateContent() {
    // Once terminated, staged text is dropped and the view keeps its last content.
    if (pendingContent != null && !terminated) {
      CharSequence content = pendingContent;
      pendingContent = null;
      marquee.stop();
      marquee.setContent(content);
      marquee.start();

      // start begins a fresh running animation, so a paused presenter has to pause it again here.
      if (!paused) {
        return;
      }
      marquee.pause();
    }
  }

  public void updateText(CharSequence text) {
    // Null or empty text becomes a single space, so after any call pendingContent is non-null and
    // the next cycle end swaps the content.
    pendingContent = (text == null || text.length() == 0) ? " " : text;
  }

  /**
   * Scaling is not applied on this path, and calls have no effect.
   */
  public void updateScale(float scaleX, float scaleY) {
  }

  public IView getView() {
    return viewBridge;
  }

  @Override
  public void terminate() {
    if (!terminated) {
      terminated = true;
      if(marquee != null) {
        marquee.pause();
      }
    }
  }

  @Override
  public void resume() {
    paused = false;
    if (marquee != null) {
      marquee.resume();
    }
  }

  @Override
  public void pause() {
    paused = true;
    if (marquee != null) {
      marquee.pause();
    }
  }
}
