/*
 * Defines callbacks for a screen's play progress: screen start, completion of a playlist round,
 * and each item's starting, started and completing stages. Listeners receive the player, the
 * screen and the item presenter.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

/**
 * Receives the play progress of a screen.
 */
public interface IPlayListener {
	void onScreenStart(ScreenPlayerPresenter presenter);

	/**
	 * Called when the playlist of the screen has played one full round.
	 */
	void onPlayListRoundComplete(ScreenPresenter presenter);

	void onItemStarting(ScreenPlayerPresenter playerPresenter, ScreenPresenter presenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);

	void onItemStarted(ScreenPlayerPresenter playerPresenter, ScreenPresenter presenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);

	void onItemCompleting(ScreenPlayerPresenter playerPresenter, ScreenPresenter presenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter);
}
