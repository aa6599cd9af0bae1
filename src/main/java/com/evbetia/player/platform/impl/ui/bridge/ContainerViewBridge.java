/*
 * Wraps an Android ViewGroup behind the container view interface. It keeps a list of child bridges
 * next to the ViewGroup's own child list, and the add and remove methods update both at the same
 * position. getChildCount and getChildAt read the ViewGroup itself, and getChildAt recovers each
 * child's bridge from the view tag.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

import java.util.ArrayList;
import java.util.List;

public class ContainerViewBridge extends RegionViewBridge implements IContainerView {

    public ViewGroup containerView;
    /**
     * Matches the ViewGroup's child order only while every change goes through the methods of this
     * class.
     */
    public List<IView> children = new ArrayList<IView>();

    public ContainerViewBridge(ViewGroup container) {
        super(container);
        containerView = container;
    }

    @Override
    public void addView(IView child) {
        // The cast requires every child to be a ViewBridge.
        containerView.addView(((ViewBridge) child).getView());
        children.add(child);
    }

    @Override
    public void addView(IView child, int index) {
        containerView.addView(((ViewBridge) child).getView(), index);
        children.add(index, child);
    }

    @Override
    public int getChildCount() {
        return containerView.getChildCount();
    }

    @Override
    public IView getChildAt(int index) {
        // Returns null when the index holds no child. An untagged view is logged and wrapped in a
        // new ViewBridge that is not added to children.
        IView child = null;
        View childView = containerView.getChildAt(index);
        if (childView != null) {
            Object tag = childView.getTag();
            if (tag instanceof ViewBridge) {
                child = (ViewBridge) tag;
            } else {
                logError("view has no attached bridge in the tag");
                child = new ViewBridge(childView);
            }
        }
        return child;
    }

    @Override
    public void removeAllViews() {
        containerView.removeAllViews();
        children.clear();
    }

    @Override
    public void removeView(IView child) {
        if (child != null) {
            containerView.removeView(((ViewBridge) child).getView());
            // This removes by object equality, taking the first matching entry.
            children.remove(child);
        } else {
            logWarning("removeView child is null", new Exception("stacktrace"));
        }
    }

    @Override
    public void removeViewAt(int index) {
        containerView.removeViewAt(index);
        // With an int argument List.remove takes the overload that removes by position.
        children.remove(index);
    }

    public ViewGroup getViewGroup() {
        return containerView;
    }

    @Override
    public void setClipChildren(boolean flag) {
        containerView.setClipChildren(flag);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom) {
        // Each float is rounded to the nearest pixel, so 2.5 becomes 3 and 2.4 becomes 2.
        containerView.setPadding(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    @Override
    public void suspendLayout(boolean suspend) {
        // Only ContainerView supports suspending layout; other groups ignore it and log only when
        // suspending with debug logging on.
        if (containerView instanceof ContainerView) {
            ((ContainerView) containerView).suspendLayout(suspend);
        } else if (suspend) {
            if (isLogDebug()) {
                logWarning("suspendLayout(" + false + ") has no effect on " + containerView);
            }
        }
    }
}
