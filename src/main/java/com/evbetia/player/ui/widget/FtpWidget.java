/*
 * Runs a slideshow over an FTP model's media and swaps in new listings only at the end of a pass.
 * The first update starts the slideshow on currentItems; later updates park a fresh iterator in
 * pendingItems. assignNextItem promotes that iterator once the current list is on its last item
 * and the pending one has finished loading. With auto-adjusted duration, looping is off and the
 * widget asks its parent for the next slide after the last item.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.ftp.FtpMedia;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;

public class FtpWidget extends SlideshowWidgetBase<FtpWidgetModel> {

    ListWidgetModelIterator currentItems;
    ListWidgetModelIterator pendingItems;

    @Override
    public void updateItemView(ModelUpdateInfo<? extends FtpWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            FtpWidgetModel model = getModel();

            WebMediaCollection media = (model != null ? model.getMedia() : null);

            if (media != null) {
                if (currentItems != null) {
                    pendingItems = new ListWidgetModelIterator(media.getListIterator());
                    // A pending list starts from its first item when it is promoted.
                    pendingItems.resetIndex();
                    pendingItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                } else {
                    currentItems = new ListWidgetModelIterator(media.getListIterator());
                    currentItems.setLoopEnabled(!model.isAutoAdjustCreativeDuration());
                    init(currentItems, !model.isAutoAdjustCreativeDuration(), 0);
                }
                approximateDuration();
            }

        }

    	super.updateItemView(updateInfo);
    }

    private void approximateDuration() {
        // do nothing
    }

    @Override
    public boolean skipIncompleteSlides() {
        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }

    boolean isFinished = false;

    @Override
    public boolean assignNextItem(boolean backward) {
        resetIfAlreadyFinished();
        // The swap happens before the last-item check below, so that check applies to the newly
        // promoted list.
        if (pendingItems != null && itemIterator.isLastItem() && pendingItems.isLoadingFinished()) {
            currentItems = pendingItems;
            pendingItems = null;
            itemIterator = currentItems;
            approximateDuration();
        }
        if (itemIterator.isLastItem()) {
            isFinished = true;
            // Returning false here hands control to the parent; without a parent presenter, the
            // base assignNextItem runs as usual.
            if (getModel().isAutoAdjustCreativeDuration() && getRoot().getParentPresenter() != null) {
                getParent().switchToNextSlide();
                return false;
            }
        }
        return super.assignNextItem(backward);
    }

    private void resetIfAlreadyFinished() {
        // After a finished pass, the next advance rewinds to the first item.
        if (isFinished) {
            isFinished = false;
            itemIterator.resetIndex();
        }
    }

    @Override
    public long getAutoDuration() {
        // Long.MAX_VALUE keeps an auto-adjusting slide open until the last item is reached; 0 is
        // returned once finished or when auto-adjust is off.
        if (!getModel().isAutoAdjustCreativeDuration() || isFinished) {
            return 0;
        } else {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public void deactivateOnStop() {
    }

    @Override
    public void destroy() {
        // Update deactivation is done here, since deactivateOnStop is left empty.
        deactivateUpdate();
        super.destroy();
    }

    @Override
    public void start() {
        super.start();
    }

    public static class FtpImageWidget extends ImageWidgetBase<FtpMedia> {}
    public static class FtpVideoWidget extends VideoWidgetBase<FtpMedia> {}
}
