/*
 * Shows a web page in an overlay added to the player's container view, with an optional title bar
 * holding a caption and a close button above the page. create must run once before show, hide or
 * updateSize, because it builds the views those methods use. show applies the properties, lays out
 * the bar and page, loads the URL and may start an inactivity timer; hide, reached from the close
 * button, the timers or cleanup, blanks the page and notifies the listener once per show.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

public class WebpagePopup {

    private IContainerView container;
    private IWebPageView webView;
    protected ScreenPlayerPresenter playerPresenter;
    private float width;
    private float height;
    private boolean popupShown;
    /**
     * Height reserved for the title bar while it is displayed; updateSize uses 0 when it is
     * hidden.
     */
    final int controlBarHeight = 40;
    ITextView caption;
    ITextView closeBtn;
    IBoxView controlBar;

    public interface WebPopupListener {
        void onDismiss();
    }

    private WebPopupProperties popupProperties;
    private WebPopupListener popupListener;

    /**
     * Inactivity dismiss delay in milliseconds, set by show from the properties; null means no
     * inactivity timer.
     */
    private Long dismissDelay = null;

    /**
     * Kept as a field so removeCallbacks can cancel a pending hide.
     */
    private Runnable popupDismissHandler = new Runnable() {
        public void run() {
            hide();
        }
    };

    public void setPopupListener(WebPopupListener popupListener) {
        this.popupListener = popupListener;
    }

    /**
     * Replaces any pending delayed hide with a new one after the given delay.
     */
    public void dismissPopupIn(long delay) {
        container.removeCallbacks(popupDismissHandler);
        container.postDelayed(popupDismissHandler, delay);
    }

    /**
     * Re-posts itself until dismissDelay has passed since the last touch: with a 10000 ms delay
     * and the last touch 4000 ms ago it re-posts for 6000 ms, and hides once the time left reaches
     * 0.
     */
    private Runnable popupDismissOnInactivityHander = new Runnable() {
        @Override
        public void run() {
            if (webView != null && dismissDelay != null) {
                long timeLeft = webView.getLastTouchTimestamp() + dismissDelay - System.currentTimeMillis();
                if (timeLeft > 0) {
                    //still time left until next dismiss request
                    container.removeCallbacks(this);
                    container.postDelayed(this, timeLeft);
                } else {
                    //dismiss
                    hide();
                }
            }
        }
    };

    /**
     * Starts the first inactivity check after the given delay, replacing any pending one.
     */
    public void dismissPopupOnInactivity(long delay) {
        container.removeCallbacks(popupDismissOnInactivityHander);
        container.postDelayed(popupDismissOnInactivityHander, delay);
    }


    public WebpagePopup() {

    }

    /**
     * Builds a hidden container holding the title bar, made of caption, spacer and close button,
     * and a blank web view, then attaches the container to the presenter's view last.
     */
    public void create(final ScreenPlayerPresenter playerPresenter, int width, int height) {
        this.width = width;
        this.height = height;

        container = Platform.UI.createContainerView(playerPresenter.getPresenterView());
        container.setVisible(false);
        container.setDisplayed(false);
        container.setDimensions(width, height);

        controlBar = Platform.UI.createHBox(container);
        controlBar.setDimensions(width, controlBarHeight);
        controlBar.setPosition(0, 0);
        caption = Platform.UI.createUITextView(controlBar);
        caption.setTextSize(22);
        caption.setContent("Caption");
        caption.setPositionAlign(IView.Alignment.CENTER_LEFT);
        caption.setDimensions(-2, -2);
        caption.setPadding(10, 0, 0, 0);
        controlBar.addView(caption);

        //--spacer
        IView spacer = Platform.UI.createContainerView(controlBar);
        controlBar.addView(spacer);
        spacer.setPositionAlign(IView.Alignment.CENTER);
        // The spacer is set as the bar's space fill, between the caption and the close button.
        controlBar.setSpaceFill(spacer);

        //--close button
        closeBtn = Platform.UI.createUITextView(controlBar);
        closeBtn.setContent("❌");
        closeBtn.setTextSize(22);
        closeBtn.setPadding(2, 2, 10, 2);
        closeBtn.setPositionAlign(IView.Alignment.CENTER_RIGHT);
        closeBtn.setDimensions(-2, -2);
        closeBtn.addOnClickListener(new IView.OnClickListener() {
            public boolean onClick(IView.TouchEvent event) {
                // The close button hides the popup and consumes the click.
                hide();
                return true;
            }
        });
        controlBar.addView(closeBtn);

        container.addView(controlBar);

        webView = Platform.UI.createWebPageView(container, "");
        webView.setDisableEvents(false);
        webView.setEnableHardwareLayer(true);
        webView.setEnableTransitionIn(false);
        webView.setDisableScrollbars(false);
        webView.setBackgroundColor(0xFFFFFFFF);
        webView.setDimensions(width, height);
        webView.loadUrl("about:blank");


        container.addView(webView);
        playerPresenter.getPresenterView().addView(container);
    }


    public void show(WebPopupProperties props) {
        popupShown = true;
        popupProperties = props;
        // dismiss delay is given in seconds
        dismissDelay = popupProperties.dismissDelay != null ? popupProperties.dismissDelay.longValue() * 1000L : null;

        boolean hasControlBar = props.titleBar != null;

        controlBar.setDisplayed(hasControlBar);
        controlBar.setVisible(hasControlBar);

        if (hasControlBar) {
            // With no title bar color, opaque black is used, and the text color is picked by
            // GraphicsUtil to suit that background.
            int color = props.titleBar.color != null ? props.titleBar.color : 0xFF000000;
            int textColor = GraphicsUtil.getTextColorForBg(color);
            controlBar.setBackgroundColor(GraphicsUtil.getColorValue(color, 1f));
            if (props.titleBar.caption != null) {
                caption.setContent(props.titleBar.caption);
                caption.setDisplayed(true);
                caption.setVisible(true);
                caption.setTextColor(textColor);
            } else {
                caption.setDisplayed(false);
                caption.setVisible(false);
            }
            if (props.titleBar.closeButton) {
                closeBtn.setVisible(true);
                closeBtn.setTextColor(textColor);
            } else {
                closeBtn.setVisible(false);
            }

        }
        // Runs after the bar's display state is set, so the page is offset by the bar height only
        // when the bar is shown.
        updateSize(width, height);
        container.setVisible(true);
        container.setDisplayed(true);
        webView.loadUrl(props.url);

        if (dismissDelay != null) {
            dismissPopupOnInactivity(dismissDelay);
        }
    }

    /**
     * Every call hides the container and cancels both timers, but blanking the page, calling the
     * listener and clearing the properties happen only once per show.
     */
    public void hide() {
        if (container != null) {
            container.removeCallbacks(popupDismissHandler);
            container.removeCallbacks(popupDismissOnInactivityHander);
            container.setVisible(false);
            container.setDisplayed(false);
        }

        if (popupShown) {
            popupShown = false;
            webView.loadUrl("about:blank");
            if (popupListener != null) {
                popupListener.onDismiss();
            }
            popupProperties = null;
        }

    }

    public void cleanup() {
        hide();
    }

    /**
     * With a height of 1080 and the bar displayed, the bar gets 40 and the page 1040 placed at y
     * 40; without the bar the page fills all 1080 from y 0.
     */
    public void updateSize(float width, float height) {
        this.width = width;
        this.height = height;
        if (container != null) {
            container.setDimensions(width, height);
            int barHeight = controlBar.isDisplayed() ? controlBarHeight : 0;
            controlBar.setDimensions(width, barHeight);
            webView.setDimensions(width, height - barHeight);
            webView.setPosition(0, barHeight);
        }
    }

    /**
     * Null before the first show and again after hide.
     */
    public WebPopupProperties getProperties() {
        return popupProperties;
    }

}
