/*
 * Shows a failed item: any incoming update is turned into one whose source is an ErrorItem, a
 * display error fills in a missing error text, and no views are added.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.ScreenPresenter;

public class ErrorItemPresenter extends PlaylistItemPresenter<ErrorItem> {

    /**
     * Optional text used when the item carries no error of its own; the one-argument constructor
     * leaves it null.
     */
    String displayError = null;

    public ErrorItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    public ErrorItemPresenter(ScreenPresenter screenPresenter, String displayError) {
        super(screenPresenter);

        this.displayError = displayError;
    }

    @Override
    public void update(ModelUpdateInfo<? extends ErrorItem> updateInfo) {
        // A source that is not an ErrorItem is wrapped in a LOAD_ERROR update; a playlist item
        // keeps its creative key and error text, while any other object uses its class simple
        // name, so a source of class Foo gives key "Foo" and text "Foo: unknown item type".
        if (!(updateInfo.getRawSource() instanceof  ErrorItem)) {
            if (updateInfo.getRawSource() instanceof PlaylistItem) {
                PlaylistItem<?> item = (PlaylistItem<?>) updateInfo.getRawSource();
                updateInfo = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_ERROR, new ErrorItem(item.getCreativeKey(), item.getErrorText()));
            } else {
                updateInfo = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_ERROR, new ErrorItem(updateInfo.getRawSource().getClass().getSimpleName(), updateInfo.getRawSource().getClass().getSimpleName() + ": unknown item type"));
            }
        }
        // displayError only fills an item that has no error of its own; an existing error text is
        // kept.
        if (!updateInfo.getSource().hasError()) {
            updateInfo.getSource().setErrorText(displayError);
        }
        super.update(updateInfo);
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends ErrorItem> udpateInfo) { }
}
