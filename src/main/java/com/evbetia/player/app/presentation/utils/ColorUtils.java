/*
 * Loads a drawable resource and tints it with a color through an SRC_ATOP filter. mutate() gives
 * this drawable its own state, so the tint does not spread to other drawables from the same
 * resource.
 */
package com.evbetia.player.app.presentation.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class ColorUtils {

    public static Drawable getColoredDrawable(Context context, Integer drawRes, Integer colorInt) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawRes);
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP));
        }
        return drawable;
    }

}
