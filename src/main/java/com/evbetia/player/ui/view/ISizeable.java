/*
 * Lets a parent pass an integer width and height to its child.
 */
package com.evbetia.player.ui.view;

/**
 * Receives the size a view is given by its parent.
 */
public interface ISizeable {
	void setSize(int width, int height);
}
