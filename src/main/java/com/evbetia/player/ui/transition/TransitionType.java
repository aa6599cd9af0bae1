package com.evbetia.player.ui.transition;

/**
 * Kind of a transition between two presenters.
 */
public enum TransitionType {
	/** the presenter's own default transition */
	DEFAULT,
	/** the new view covers the old one (old one may keep showing its last frame) */
	COVER,
	/** a transition with animated in and out views */
	COMPLEX
}
