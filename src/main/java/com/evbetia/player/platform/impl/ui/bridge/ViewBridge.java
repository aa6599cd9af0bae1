/*
 * Wraps an Android View behind the player's view interface and stores itself as the view's tag, so
 * getParent can recover the bridge from a parent ViewGroup. Geometry calls write into the view's
 * layout params, creating FrameLayout params when none exist, while visibility, scaling and
 * posting go straight to the view. Click and size listeners live in lazily created collections:
 * one touch listener fans events out to every click listener, and each size listener gets its own
 * layout-change listener held in a map so it can be removed later. Static helpers turn alignment
 * enums into Gravity bit masks.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewBridge extends Loggable implements IView {

    /**
     * The wrapped view; subclasses and callers reach it directly.
     */
    public View view;

    /**
     * Stays null until the first click listener is added, and creating it is what installs the
     * single touch listener.
     */
    public List<OnClickListener> onClickListeners;

    /**
     * Maps each size listener to the layout-change listener made for it, so removal can find that
     * exact instance.
     */
    public Map<SizeChangeListener, View.OnLayoutChangeListener> layoutListeners;

    public ViewBridge(View view) {
        this.view = view;
        // getParent reads this tag back, and setting it replaces any tag the view had before.
        view.setTag(this);
    }

    public View getView() { return view; }

    public Context getContext() {
        return view.getContext();
    }

    @Override
    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    @Override
    public IContainerView getParent() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            Object bridgeObj = parent.getTag();
            // A parent wrapped by a ContainerViewBridge points back to it through its tag;
            // otherwise a new bridge is built on each call and the mismatch is logged.
            if (bridgeObj instanceof ContainerViewBridge) {
                return (ContainerViewBridge) bridgeObj;
            } else {
                logError("parent tag is not a view bridge");
                return new ContainerViewBridge(parent);
            }
        }
        return null;
    }

    @Override
    public void removeFromParent() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    @Override
    public void setPosition(float x, float y) {
        view.setX(x);
        view.setY(y);
    }

    @Override
    public void setRotation(float rotation) {
        view.setRotation(rotation);
    }

    @Override
    public void setDimensions(float width, float height) {
        // Width and height are rounded to whole pixels, e.g. 10.5 becomes 11. Existing params are
        // changed in place and keep their type; only a view with none gets FrameLayout params.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
        } else {
            layoutParams.width = Math.round(width);
            layoutParams.height = Math.round(height);
        }
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void setMargins(float left, float top, float right, float bottom) {
        // Margins need MarginLayoutParams; a view with no params gets MATCH_PARENT FrameLayout
        // params, and any other params type is logged and left unchanged.
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        ViewGroup.MarginLayoutParams layoutParams = null;
        if (viewParams instanceof ViewGroup.MarginLayoutParams) {
            layoutParams = (ViewGroup.MarginLayoutParams) viewParams;
        } else if (viewParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (layoutParams != null) {
            layoutParams.setMargins(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            view.setLayoutParams(layoutParams);
        } else {
            logError("can't set margins to layout params " + viewParams);
        }
    }

    @Override
    public boolean post(Runnable action) {
        return view.post(action);
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMs) {
        return view.postDelayed(action, delayMs);
    }

    @Override
    public boolean removeCallbacks(Runnable action) {
        return view.removeCallbacks(action);
    }

    public void setLayoutGravitiy(int gravitiy) {
        // Gravity can only be set on FrameLayout and LinearLayout params; other types are logged,
        // yet setLayoutParams still runs and requests a new layout.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = gravitiy;
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).gravity = gravitiy;
        } else {
            logError("can't assign gravitiy in " + layoutParams);
        }
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void setPositionAlign(Alignment alignment) {
        setLayoutGravitiy(alignToGravity(alignment));
    }


    /**
     * Null or an unmatched value returns 0, which sets no gravity bits.
     */
    public static int alignToGravity(Alignment alignment) {
        if (Alignment.CENTER.equals(alignment)) {
            return Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        } else if (alignment != null) {
            switch (alignment) {
                case TOP_LEFT:
                    return Gravity.TOP | Gravity.LEFT;
                case BOTTOM_LEFT:
                    return Gravity.BOTTOM | Gravity.LEFT;
                case CENTER_LEFT:
                    return Gravity.CENTER_VERTICAL | Gravity.LEFT;

                case TOP_RIGHT:
                    return Gravity.TOP | Gravity.RIGHT;
                case BOTTOM_RIGHT:
                    return Gravity.BOTTOM | Gravity.RIGHT;
                case CENTER_RIGHT:
                    return Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                case TOP_CENTER:
                    return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                case BOTTOM_CENTER:
                    return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                case CENTER:
                    return Gravity.CENTER | Gravity.CENTER_VERTICAL;

            }
        }
        return 0;
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding uses INVISIBLE, which keeps the view's space, and only when it is VISIBLE, so a
        // GONE view stays GONE; showing always sets VISIBLE, even from GONE.
        if (!visible) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isDisplayed() {
        return view.getVisibility() != View.GONE;
    }

    @Override
    public void setDisplayed(boolean displayed) {

        // Showing only lifts GONE, so a view hidden by setVisible(false) stays INVISIBLE; hiding
        // sets GONE, which also frees its space.
        if (displayed) {
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void setScale(float sx, float sy) {
        view.setScaleX(sx);
        view.setScaleY(sy);
    }

    @Override
    public void setUnresctrictedMargins() {
        // Left and top margins are 0, while right and bottom are -1024 cubed, which is -1073741824
        // and still fits an int after rounding.
        setMargins(0, 0, -1024f * 1024 * 1024, -1024f * 1024 * 1024);
    }

    @Override
    public void dispose() {

    }

    @Override
    public void bringToFront() {
        view.bringToFront();
    }

    @Override
    public boolean prepare(Runnable readyCallback) {
        // Reports ready at once, and readyCallback is never invoked.
        return true;
    }

    @Override
    public void addOnClickListener(OnClickListener listener) {
        if (onClickListeners == null) {
            onClickListeners = new ArrayList<>(1);

            // The touch listener is installed once and receives every touch event of any action,
            // not only completed clicks, with coordinates local to the view.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean stop = false;
                    TouchEvent touchEvent = new TouchEvent(ViewBridge.this, event.getX(), event.getY());
                    // Iterating over an array copy lets handlers add or remove listeners during
                    // dispatch; every handler runs even after one returns true, and the event is
                    // consumed if any of them did.
                    for (OnClickListener handler: onClickListeners.toArray(new OnClickListener[onClickListeners.size()])) {
                        if (handler.onClick(touchEvent)) {
                            stop = true;
                        }
                    }
                    return stop;
                }
            });
        }
        onClickListeners.add(listener);
    }

    @Override
    public void removeOnClickListener(OnClickListener listener) {
        if (onClickListeners != null) {
            // Removing the last listener leaves the touch listener installed, and it then returns
            // false for every event.
            onClickListeners.remove(listener);
        }
    }

    @Override
    public void setIsOverlay() {
    }

    @Override
    public void addSizeChangeListener(SizeChangeListener listener) {
        View.OnLayoutChangeListener layoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int w = right - left, h = bottom - top;
            // Fires only when width or height changes, not on a move: shifting left and right from
            // 0 and 100 to 50 and 150 keeps width 100, so no call is made.
            if (oldRight - oldLeft != w || oldBottom - oldTop != h) {
                listener.onSizeChange(ViewBridge.this, w, h);
            }
        };
        if (layoutListeners == null) {
            layoutListeners = new HashMap<>();
        }
        // The map entry is the only record of the wrapper, and removeSizeChangeListener needs it
        // to detach the listener from the view.
        layoutListeners.put(listener, layoutListener);
        view.addOnLayoutChangeListener(layoutListener);
    }

    @Override
    public void removeSizeChangeListener(SizeChangeListener listener) {
        if (layoutListeners != null) {
            View.OnLayoutChangeListener layoutListener = layoutListeners.remove(listener);
            view.removeOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public PointF getSize() {
        // Size comes from the current layout bounds, so it is 0 by 0 before the view's first
        // layout.
        return new PointF(view.getRight() - view.getLeft(),  view.getBottom() - view.getTop());
    }

    public static int scaleTypeToGravityX(ScaleAlignment type) {
        // FIT_END maps to the layout-direction END while FIT_START maps to absolute LEFT; every
        // other value centers.
        switch (type) {
            case FIT_START:
                return Gravity.LEFT;
            case FIT_END:
                return Gravity.END;
            default:
                return Gravity.CENTER_HORIZONTAL;
        }
    }

    public static int scaleTypeToGravityY(ScaleAlignment type) {
        switch (type) {
            case FIT_START:
                return Gravity.TOP;
            case FIT_END:
                return Gravity.BOTTOM;
            default:
                return Gravity.CENTER_VERTICAL;
        }
    }

    public static int scaleTypeToGravity(ScaleAlignment typeX, ScaleAlignment typeY) {
        // Combines the two axes, e.g. FIT_START with FIT_END gives LEFT | BOTTOM.
        return scaleTypeToGravityX(typeX) | scaleTypeToGravityY(typeY);
    }
}
