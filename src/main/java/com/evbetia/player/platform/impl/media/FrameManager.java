/*
 * Creates FrameLoaders for video files and loads a previously cached frame image off the UI
 * thread. The resulting Bitmap is handed back on the UI thread. loadCachedFrame submits a
 * LoadCachedFrameTask to the thread manager. That task reads the cached cover, releases the loader
 * and passes the bitmap to PostFeedbackAction. PostFeedbackAction posts itself to the UI thread
 * and calls the listener there, unless a view detached from its window first and cleared the
 * listener.
 */
package com.evbetia.player.platform.impl.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.IThreadManager;

import java.io.File;

public class FrameManager extends Loggable {
    public FrameManager() {
    }

    public static boolean isFrameSupported(String cacheName) {
        return MediaType.isVideoFileName(cacheName);
    }

    public FrameLoader createFrameLoader(File filePath, long showAt) {
        return new FrameLoader(filePath,showAt);
    }

    /**
     * Returns true only when the cache image file exists and a thread manager is given. Otherwise
     * the listener is called at once, on the caller's thread, with null, and the method returns
     * false.
     */
    public boolean loadCachedFrame(FrameLoader fl, View resultHolder, IThreadManager threadManager, OnFrameReady frameAction) {
        File fimg = fl.getCacheImage();
        if (fimg.exists() && threadManager != null) {
            Runnable readAction = new LoadCachedFrameTask(fl, resultHolder, frameAction);
            threadManager.execute(-1, readAction);
            return true;
        } else {
            frameAction.onFrameReady(null);
            return false;
        }
    }


    public interface OnFrameReady {
        /**
         * @param bm null if no frame
         */
        void onFrameReady(Bitmap bm);
    }

    public static class LoadCachedFrameTask implements Runnable {
        public FrameLoader loader;
        public OnFrameReady readyListener;
        public View view;

        public LoadCachedFrameTask(FrameLoader loader, View view, OnFrameReady readyListener) {
            this.loader = loader;
            this.readyListener = readyListener;
            this.view = view;
        }

        @Override
        public void run() {
            // The bitmap is read from the loader before release, so it stays available to hand
            // over after the loader is released on the worker thread.
            loader.loadCachedCover();
            Bitmap bitmap = loader.getBitmap();
            loader.release();
            new PostFeedbackAction(bitmap, view, readyListener).execute();
        }
    }

    /**
     * Watches both the result view and the activity's decor view. If either one detaches before
     * run, release clears the listener and the bitmap, and run then delivers nothing.
     */
    public static class PostFeedbackAction implements Runnable, View.OnAttachStateChangeListener {

        public View feedbackView;
        public View mainView;

        public Bitmap bitmap;
        public OnFrameReady readyListener;

        public PostFeedbackAction(Bitmap bitmap, View feedbackView, OnFrameReady readyListener) {
            this.bitmap = bitmap;
            this.readyListener = readyListener;
            this.feedbackView = feedbackView;
        }

        public void execute() {
            // The listeners are registered before posting, so a detach that happens between
            // posting and running is still noticed.
            feedbackView.addOnAttachStateChangeListener(this);
            Context context = feedbackView.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                mainView = activity.getWindow().getDecorView();
                mainView.addOnAttachStateChangeListener(this);
                activity.runOnUiThread(this);
            } else {
                // If the view's context is not an Activity, the app context's own UI-thread runner
                // is used instead.
                AndroidAppContext.getInstance().runOnUIThread(this);
            }
        }

        @Override
        public void run() {
            // The fields are copied to locals before release clears them. If there is no listener,
            // the bitmap is recycled here because nothing else will receive it.
            Bitmap bm = bitmap;
            OnFrameReady frameDataListener = readyListener;
            release();
            if (frameDataListener != null) {
                frameDataListener.onFrameReady(bm);
            } else if (bm!=null) bm.recycle();
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            release();
        }

        /**
         * Can be called more than once, from run and from a detach. The null checks make every
         * call after the first do nothing.
         */
        public final void release() {
            bitmap = null;
            if (feedbackView != null) {
                feedbackView.removeOnAttachStateChangeListener(this);
                feedbackView = null;
            }
            if (mainView != null) {
                mainView.removeOnAttachStateChangeListener(this);
                mainView = null;
            }
            readyListener = null;
        }
    }
}
