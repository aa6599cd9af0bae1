package com.evbetia.player.ui.view;

/**
 * A container that lays its children out in one row (HBox) or one column (VBox).
 */
public interface IBoxView extends IContainerView {
	/**
	 * Aligns all children together inside the box
	 */
	void setAlign(Alignment align);

	/**
	 * Marks a child as the one taking the free space
	 */
	void setSpaceFill(IView view);
}
