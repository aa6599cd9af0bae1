/*
 * Adds a call that clears a container's collected layout statistics.
 */
package com.evbetia.player.ui.view;

/**
 * A container that collects layout statistics for debugging.
 */
public interface IContainerDebugView extends IContainerView {
	void resetLayoutStat();
}
