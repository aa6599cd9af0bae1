/*
 * Base for playlist item presenters: it keeps the screen presenter used for play reports and
 * popups, logs an item's first start, and decides whether play reports are enabled.
 * getAutoDuration and onFinish default to 0 and to doing nothing for subclasses to override.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

public abstract class PlaylistItemPresenter<Model extends PlaylistItem<Model>> extends ModelPresenterBase<Model> {

    /**
     * Set by the constructor and cleared by destroy; the subclasses' report paths check it for
     * null.
     */
    ScreenPresenter screenPresenter;

    public PlaylistItemPresenter(ScreenPresenter screenPresenter) {
        this.screenPresenter = screenPresenter;
    }

    public ScreenPresenter getPlaylistPresenter() {
        return screenPresenter;
    }

    @Override
    public IView createView(IView contextView, Model model) {
        // The base view is created first, then the item's touch popup is handed to the player
        // presenter.
        IView view = super.createView(contextView, model);
        // let the player presenter prepare the item's web page popup
        screenPresenter.getPlayerPresenter().prepareWebPagePopup(model.getTouchPopup());
        return view;
    }

    @Override
    public void start() {
        // The start line is logged only when not already started, while super.start is called in
        // every case.
        if (!isStarted()) {
            Model item = getModel();
            if (getModel() != null) {
                logInfo("playlist item start " + item.getLogCreativeKey() + " '" + (!StringUtils.isEmpty(item.creativeLabel) ? item.creativeLabel : "") + "'");
            } else {
                logError("playlist item start no model");
            }
        }
        super.start();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after base teardown, so reports attempted after destroy are skipped by the null
        // checks.
        screenPresenter = null;
    }

    public boolean isPlayReportEnabled() {
        // Both the app-wide reporting switch and the item's collectStatistics flag must be true; a
        // missing model gives false.
        if (AppContext.getInstance().isReportingEnabled()) {
            Model model = getModel();
            return model != null ? model.collectStatistics : false;
        } else {
            return false;
        }
    }

    public Rect getFullScreenPixelRect() {
        return Platform.UI.getFullScreenPixelRect(getView());
    }

    public long getAutoDuration() {
        return 0;
    }

    public void onFinish() { }
}
