/*
 * Releases the Surface objects held in SurfaceView's private mSurface and mNewSurface fields
 * through reflection, and returns false if any lookup or release throws, true otherwise.
 */
package com.evbetia.player.platform.impl.ui.view.render.util;

import android.view.Surface;
import android.view.SurfaceView;

public class SurfaceViewUtil {
  // Workaround for Android SurfaceView bug
  public static boolean releaseSurfaceFix(SurfaceView surfaceView) {
    try {
      Class classSurfaceView = SurfaceView.class;
      java.lang.reflect.Field field_mSurface;
      field_mSurface = classSurfaceView.getDeclaredField("mSurface");
      field_mSurface.setAccessible(true);
      Surface surface = (Surface)field_mSurface.get(surfaceView);
      if (surface != null) {
        surface.release();
      }
      // If this lookup fails, mSurface has already been released, yet the method still returns
      // false.
      java.lang.reflect.Field field_mNewSurface;
      field_mNewSurface = classSurfaceView.getDeclaredField("mNewSurface");
      field_mNewSurface.setAccessible(true);
      Surface newSurface = (Surface)field_mNewSurface.get(surfaceView);
      if (newSurface != null) {
        newSurface.release();
      }
    } catch (Exception ex) {
      return false;
    }
    return true;
  }
}
