/*
 * Holds a presenter's prepared and suspended flags and one pending listener for each. A listener
 * set when its flag is already true is called at once; otherwise it is stored until onPrepared or
 * onSuspended sets the flag, calls it and clears it.
 */
package com.evbetia.player.ui;

import com.evbetia.player.ui.transition.ITransitionable;

public class ModelPresenterState {
   boolean isPrepared;
   boolean isSuspended;
   ITransitionable.OnPrepareListener onPrepareListener;
   ITransitionable.OnSuspendListener onSuspendListener;
   IModelPresenter<?> presenter;

   public ModelPresenterState(IModelPresenter<?> presenter) {
      this.presenter = presenter;
   }

   public void setOnPreparedListener(ITransitionable.OnPrepareListener preparedListener) {
      // When already prepared, the new listener is called at once and not stored; a listener
      // stored earlier is left untouched.
      if (isPrepared && preparedListener != null) {
         preparedListener.onPrepared(presenter);
      } else {
         this.onPrepareListener = preparedListener;
      }
   }

   public void setOnSuspendedListener(ITransitionable.OnSuspendListener suspendedListener) {
      // When already suspended, the listener is called at once and the stored slot is cleared.
      if (isSuspended && suspendedListener != null) {
         suspendedListener.onSuspended(presenter);
         this.onSuspendListener = null;
      } else {
         this.onSuspendListener = suspendedListener;
      }
   }

   public void onPrepared() {
      isPrepared = true;
      if (onPrepareListener != null) {
         onPrepareListener.onPrepared(presenter);
         onPrepareListener = null;
      }
   }

   public void onSuspended() {
      isSuspended = true;
      if (onSuspendListener != null) {
         onSuspendListener.onSuspended(presenter);
         onSuspendListener = null;
      }
   }

   /**
    * Changes only the flag; no listener is called.
    */
   public void setPrepared(boolean isPrepared) {
      this.isPrepared = isPrepared;
   }

   public void setSuspended(boolean isSuspended) {
      this.isSuspended = isSuspended;
   }

   public boolean isPrepared() {
      return isPrepared;
   }

   public boolean isSuspended() {
      return isSuspended;
   }
}
