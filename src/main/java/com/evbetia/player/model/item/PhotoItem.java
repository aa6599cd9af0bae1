/*
 * Media item that reports the PHOTO type and adds nothing else.
 */
package com.evbetia.player.model.item;

public class PhotoItem extends MediaItem<PhotoItem> {

    @Override
    public Type getType() {
        return Type.PHOTO;
    }

}
