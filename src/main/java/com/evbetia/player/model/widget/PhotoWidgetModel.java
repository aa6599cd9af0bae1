package com.evbetia.player.model.widget;

import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.widget.base.MediaWidgetModel;

/**
 * Photo of a creative: the image is downloaded by mediaKey like every media widget.
 */
public class PhotoWidgetModel extends MediaWidgetModel<PhotoWidgetModel> implements IMediaFile {
}
