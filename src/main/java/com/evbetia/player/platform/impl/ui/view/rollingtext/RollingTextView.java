/*
 * Scrolls one TextView inside a FrameLayout by running an infinitely repeating view Animation from
 * RollingAnimationFactory, moving horizontally or vertically as the format says. start and stop
 * toggle isStarted and create or clear the animation, and setContent always stops first, so new
 * text needs another start call. Each repeat is reported to the OnCycleEndListener while the
 * animation is marked started, and pause and resume act on the current animation only if it
 * implements IPausable.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.view.animation.IPausable;
import com.evbetia.player.platform.impl.ui.view.animation.RollingAnimationFactory;

// Rolling Text view for the old rolling text renderer
public class RollingTextView extends FrameLayout {
  private TextView view;
  private boolean isStarted;
  private int width;
  private int height;
  private float speedPixelPerSec = 0;
  private boolean isAnimationStarted = false;
  private RollingTextFormatData format;

  /**
   * Calls startAnimation again once the text view gets a non-zero size while started but not
   * animating.
   */
  private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      if (isStarted && !isAnimationStarted) {
        if ((right - left) > 0 && (bottom - top) > 0) {
          startAnimation();
        }
      }
    }
  };

  public RollingTextView(Context context) {
    this(context, 200, 700, new RollingTextFormatData());
  }

  public RollingTextView(Context context, int width, int height, RollingTextFormatData rollingTextFormat) {
    super(context);

    this.width = width;
    this.height = height;
    this.format = rollingTextFormat;

    if (format.speed > 0) {
      // Turns the format speed into pixels per second: speed 10 gives 10 / (10 + 10) * 60 = 30,
      // and speed 50 gives 50 / 12 * 60 = 250. A speed of zero or less leaves the rate at 0, and
      // startAnimation then never starts anything.
      speedPixelPerSec = format.speed / ((100.f / format.speed) + 10.f) * 60.f;
    }

    view = new TextView(context);

    view.setHorizontalScrollBarEnabled(false);
    view.setVerticalScrollBarEnabled(false);
    view.setScrollContainer(false);
    view.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(false);
    setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    LayoutParams viewParams = null;
    viewParams = new LayoutParams(this.width, ViewGroup.LayoutParams.WRAP_CONTENT);
    viewParams.setMargins(0, 0, -100000, -100000);
    view.setBackgroundColor(Color.TRANSPARENT);

    view.setLayoutParams(viewParams);

    this.addView(view, viewParams);
    view.addOnLayoutChangeListener(layoutListener);
    view.setGravity(Gravity.CENTER);

    if (format.isHorizontal()) {
      view.setMaxLines(1);
    }
  }

  /**
   * Consumes every touch so none reaches the views behind it.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }

  public void setContent(CharSequence content) {
    reset();
    view.setText(content);
  }

  public void start() {
    if (!isStarted) {
      isStarted = true;

      startAnimation();
    }
  }

  public void stop() {
    if (isStarted) {
      isStarted = false;

      stopAnimation();
    }
  }

  public void pause(){
    if(view.getAnimation()instanceof IPausable){
      ((IPausable) view.getAnimation()).pause();
    }
  }

  public void resume(){
    if(view.getAnimation() instanceof IPausable){
      ((IPausable) view.getAnimation()).resume();
      System.out.println("here");
    }
  }

  public void reset() {
    stop();
  }

  public boolean isStarted() {
    return isStarted;
  }

  public void setOnCycleEndListener(OnCycleEndListener listener) {
    onCycleEndListener = listener;
  }

  /**
   * Sets isAnimationStarted before building the animation, so a repeat call, such as one from the
   * layout listener, is ignored until stopAnimation clears the flag.
   */
  private void startAnimation() {
    if (speedPixelPerSec > 0 && view != null && !isAnimationStarted) {
      {
        isAnimationStarted = true;
        Animation anim = createAnimation();

        anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
            // The isAnimationStarted check drops callbacks that arrive after stopAnimation has
            // cleared the flag.
            if (onCycleEndListener != null && isAnimationStarted) {
              onCycleEndListener.onCycleEnd(RollingTextView.this);
            }
          }

          @Override
          public void onAnimationEnd(Animation animation) {
          }
        });

        view.startAnimation(anim);
      }
    }
  }

  private void stopAnimation() {
    if (view != null) {
      view.clearAnimation();
    }
    isAnimationStarted = false;
  }

  public boolean isAnimationStarted() {
    return isAnimationStarted;
  }

  private Animation createAnimation() {
    Animation anim = null;

    int animWidth = 0;
    int animHeight = 0;
    long animDist = 0;
    FrameLayout.LayoutParams viewParams = null;
    // Vertical scrolling measures the text at the view width with free height, and horizontal
    // scrolling measures it at the view height with free width. The text view is then resized to
    // exactly that measured content.
    if (format.isVertical()) {
      view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      animWidth = width;
      animHeight = view.getMeasuredHeight();
      // The travel distance is the content size plus the viewport size, so one cycle covers both.
      animDist = animHeight + height;
      viewParams = new FrameLayout.LayoutParams(width, animHeight);
      viewParams.setMargins(0, 0, -100000, -100000);
    } else {
      view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      animWidth = view.getMeasuredWidth();
      animHeight = height;
      animDist = animWidth + width;
      viewParams = new FrameLayout.LayoutParams(animWidth, height);
      viewParams.setMargins(0, 0, -100000, -100000);
    }

    view.setLayoutParams(viewParams);

    RollingAnimationFactory.IAnimationFactory animationFactory =
      getAnimationFactory(format.animationType);

    anim = animationFactory.createAnimation(format.getDirection(), animWidth, animHeight);
    anim.setRepeatCount(Animation.INFINITE);
    anim.setRepeatMode(Animation.RESTART);
    // Duration is distance over speed in milliseconds: text 400 wide in a 200-wide view at 30 px/s
    // travels 600 pixels in 20000 ms.
    anim.setDuration((long) (1000L * animDist / speedPixelPerSec));
    anim.setInterpolator(new LinearInterpolator());
    anim.setFillAfter(true);

    return anim;
  }

  public RollingAnimationFactory.IAnimationFactory getAnimationFactory(String effect){
    RollingAnimationFactory rollingAnimationFactory = RollingAnimationFactory.getInstance();
    return rollingAnimationFactory.getAnimationFactory(effect);
  }

  private OnCycleEndListener onCycleEndListener = null;

  public interface OnCycleEndListener {
    void onCycleEnd(RollingTextView marqueeView);
  }
}
