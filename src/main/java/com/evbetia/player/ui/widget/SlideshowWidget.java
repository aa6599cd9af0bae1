/*
 * Builds a slideshow over the model's child widgets on each view update, then passes the update to
 * the base slideshow. It also runs slide text through the Facebook Graph message filter and reads
 * the skip-incomplete-slides setting from the shared store.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.base.ListWidgetModelIterator;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

import java.util.Collections;

public class SlideshowWidget extends SlideshowWidgetBase<SlideshowWidgetModel> {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends SlideshowWidgetModel> udpateInfo) {
        SlideshowWidgetModel model = getModel();
        if (model != null) {
            // A new iterator is built on every update. When shuffle is set, the children list
            // itself is reordered in place before the iterator gets it, so the model keeps the
            // shuffled order.
            ListWidgetModelIterator iterator = new ListWidgetModelIterator(true);
            iterator.setShuffle(model.shuffle);
            if (iterator.isShuffle()) {
                Collections.shuffle(model.getChildren());
            }
            iterator.setItems(model.getChildren());
            // init runs before the base update, so the base works with the iterator built here.
            init(iterator, true, model.playCount);
        }
        super.updateItemView(udpateInfo);
    }

    @Override
    public String getSafeMessage(String message) {
        return super.getSafeMessage(FacebookGraph.getSafeMessage(message));
    }

    @Override
    public boolean skipIncompleteSlides() {
        return appContext.getSharedStore().isSkipSlideshowIncompleteSlides();
    }
}
