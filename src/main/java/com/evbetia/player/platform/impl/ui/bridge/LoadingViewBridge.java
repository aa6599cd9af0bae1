/*
 * Builds a full-size loading overlay from the loadingview layout and keeps its text label.
 * setProgress fills that label with a percentage, a byte-scaled size or a queued message,
 * depending on the sizes it is given.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IView;

class LoadingViewBridge extends ContainerViewBridge implements ILoadingView {

    public TextView labelView;

    public LoadingViewBridge(ViewGroup containerView, TextView labelView) {
        super(containerView);
        this.labelView = labelView;
    }

    @SuppressLint("InflateParams")
    public static ILoadingView createLoadingView(IView parent) {
        Context context = ((ViewBridge) parent).getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout loadingViewBox = (RelativeLayout) inflater.inflate(R.layout.loadingview, null);
        loadingViewBox.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingViewBox.setLayoutParams(rootParams);
        TextView messageText = (TextView) loadingViewBox.findViewById(R.id.tvLoading);

        messageText.setTextSize(16);
        messageText.setShadowLayer(.5f, 1, 1, Color.DKGRAY);

        return new LoadingViewBridge(loadingViewBox, messageText);
    }

    @Override
    public void setProgress(String modelName, long contentSize, long loadedSize) {
        String loadingMessage;
        // A negative loadedSize means loading has not started, and the label reads "Queued" with
        // the model name.
        if (loadedSize >= 0) {
            final String measureUnit;
            float value = loadedSize;
            // With a known size the label shows a percentage: 50 of 200 gives 25.0%. Without one,
            // 3145728 gives 3.0Mb, 2048 gives 2.0Kb and 500 gives 500.0. String.format uses the
            // default locale, so the decimal mark can be a comma.
            if (contentSize > 0) {
                measureUnit = "%";
                value = value * 100 / contentSize;
            } else if (value > 1024) {
                if (value > 1024 * 1024) {
                    measureUnit = "Mb";
                    value = value / 1024 / 1024;
                } else {
                    measureUnit = "Kb";
                    value = value / 1024;
                }
            } else {
                measureUnit = "";
            }
            loadingMessage = "Loading " + modelName + " " + String.format("%.1f", value) + measureUnit;
            logDebug("presenter displaying progress " + value);
        } else {
            loadingMessage = "Queued " + modelName;
        }
        labelView.setText(loadingMessage);
    }
}
