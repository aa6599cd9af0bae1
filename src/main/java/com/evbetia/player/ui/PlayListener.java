/*
 * Counts playback events through plain int counters: screens started, main playlist rounds
 * completed and items started. The item starting and completing callbacks are ignored. The
 * counters have no synchronization and are read through the getters.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.item.PlaylistItemPresenter;

public class PlayListener implements IPlayListener {
   int screenCount;
   int mainPlaylistRoundCount;
   int mainPlaylistItemCount;

   @Override
   public void onScreenStart(ScreenPlayerPresenter presenter) {
      // Counts every screen start, whichever presenter is passed.
      screenCount++;
   }

   @Override
   public void onPlayListRoundComplete(ScreenPresenter presenter) {
      this.mainPlaylistRoundCount++;
   }

   @Override
   public void onItemStarted(ScreenPlayerPresenter playerPresenter, ScreenPresenter presenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {
      // Counts every onItemStarted call, whichever screen or item presenter is passed.
      this.mainPlaylistItemCount++;
   }

   @Override
   public void onItemCompleting(ScreenPlayerPresenter playerPresenter, ScreenPresenter presenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {
   }

   @Override
   public void onItemStarting(ScreenPlayerPresenter playerPresenter, ScreenPresenter presenter, PlaylistItemPresenter<? extends PlaylistItem<?>> itemPresenter) {
   }

   public int getScreenCount() {
      return screenCount;
   }

   public int getMainPlaylistRoundCount() {
      return mainPlaylistRoundCount;
   }

   public int getMainPlaylistItemCount() {
      return mainPlaylistItemCount;
   }
}
