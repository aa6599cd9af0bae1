/*
 * Shows a live capture feed from the platform inside the widget. The view is created on the first
 * update, sized by the model and the compound layout scale, and started at once if the widget is
 * already running. Start, stop and destroy are forwarded to it, and updateScale resizes it.
 * Capture warnings, status and errors come back through one listener, which shows notices, debug
 * info or a view error.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.VideoCaptureWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;
import com.evbetia.player.ui.widget.base.IScalable;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class VideoCaptureWidget extends WidgetBase<VideoCaptureWidgetModel> implements IScalable, IWidgetChild
{
    InputCaptureView captureView;
    LayoutScale layoutScale = LayoutScale.noScale();

    @Override
    public void updateItemView(ModelUpdateInfo<? extends VideoCaptureWidgetModel> udpateInfo)
    {
        // The layout scale is fetched only on the first update; after that only updateScale
        // changes it.
        if (layoutScale.isNotInitialized())
        {
            layoutScale = getLayoutScale();
        }
        super.updateItemView(udpateInfo);
        // The view is made once; later updates neither rebuild it nor pass it new capture
        // parameters.
        if (captureView == null)
        {
            VideoCaptureWidgetModel model = getModel();
            captureView = Platform.UI.createVideoCaptureView(getPresenterView(), model.getCaptureParams());

            if (captureView != null)
            {
                captureView.updateSize(model.width, model.height, layoutScale.getCompoundScaleX(), layoutScale.getCompoundScaleY());
                captureView.setNotifyListener(notifyListener);
                getPresenterView().addView(captureView);
                // If start() ran before the view existed, it found no view to start, so the new
                // view is started here.
                if (isStarted())
                {
                    captureView.start();
                }
            }
            else
            {
                // On platforms without capture no view is added, and the widget shows this error
                // instead.
                setViewError("Capture is not suppoted on this device/platform");
            }
        }
    }

    /**
     * A single listener instance, held in a field and handed to the capture view when it is
     * created.
     */
    final InputCapture.CaptureNotifyListener notifyListener = new InputCapture.CaptureNotifyListener()
    {
        @Override
        public void onWarning(String msgLog, Throwable exc)
        {
            showNotificationIfEnabled(msgLog);
        }

        @Override
        public void onStatusInfo(String infoMsg, int infoLevel)
        {
            // Status messages are shown only when the model enables debug info.
            if (getModel().isShowDebugInfo())
            {
                showDebugInfo(infoMsg, infoLevel);
            }
        }

        @Override
        public void onError(String msgLog, Throwable exc)
        {
            logError(msgLog, exc);
            // For example, "Open failed" with the exception message "busy" becomes "Open failed
            // (busy)"; with no exception, only the log message is shown.
            setViewError(msgLog + (exc != null ? " (" + exc.getMessage() + ")" : ""));
        }
    };

    @Override
    public void start()
    {
        // The isStarted guard keeps repeated start calls from starting the capture view again.
        if (!isStarted())
        {
            super.start();
            if (captureView != null)
            {
                captureView.start();
            }
        }
    }

    @Override
    public void stop()
    {
        if (isStarted())
        {
            super.stop();
            if (captureView != null)
            {
                captureView.stop();
            }
        }
    }

    @Override
    public void destroy()
    {
        super.destroy();
        if (captureView != null)
        {
            captureView.destroy();
        }
    }

    @Override
    public void updateScale(LayoutScale newScale)
    {
        // The view is resized only when the scale differs. Before the view exists, the new scale
        // is just stored, and it is applied when the view is created.
        if (layoutScale.notEquals(newScale))
        {
            layoutScale = newScale;
            VideoCaptureWidgetModel model = getModel();
            if (captureView != null && model != null)
            {
                captureView.updateSize(model.width, model.height, layoutScale.getCompoundScaleX(), layoutScale.getCompoundScaleY());
            }
        }
    }
}
