/*
 * Takes the LayoutScale the implementer should now follow.
 */
package com.evbetia.player.ui.widget.base;

/**
 * Something that follows the layout scale of its container.
 */
public interface IScalable {
	void updateScale(LayoutScale scale);
}
