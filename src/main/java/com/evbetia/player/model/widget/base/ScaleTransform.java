/*
 * Maps layout coordinates through horizontal and vertical scale factors, with integer helpers that
 * floor, ceil or round the scaled value. The int overloads return their input unchanged when
 * hasScale is false; the float overloads always scale. The two nested implementations treat a zero
 * factor as 1.
 */
package com.evbetia.player.model.widget.base;

public interface ScaleTransform
{
    boolean hasScale();

    float sx(float  x);
    float sy(float y);

    default int sxFloor(float x)
    {
        // The int cast truncates toward zero, so 4.5 becomes 4 and -2.5 becomes -2.
        return (int)sx(x);
    }

    default int sxCeil(float x)
    {
        return (int)Math.ceil(sx(x));
    }

    default int sxRound(float x)
    {
        // Math.round rounds halves up: with scale 1.5, an input of 3 gives 4.5 and returns 5.
        return Math.round(sx(x));
    }

    default int sxFloor(int x)
    {
        // Skipping the multiply when there is no scale returns x exactly, with no float round
        // trip.
        if(hasScale())
            return (int)sx(x);
        else
            return x;
    }
    default int sxCeil(int x)
    {
        if(hasScale())
            return (int)Math.ceil(sx(x));
        else
            return x;
    }

    default int syFloor(float y)
    {
        return (int)sy(y);
    }

    default int syCeil(float y)
    {
        return (int)Math.ceil(sy(y));
    }

    default int syRound(float y)
    {
        return Math.round(sy(y));
    }

    default int syFloor(int y)
    {
        if(hasScale())
            return (int)sy(y);
        else
            return y;
    }

    default int syCeil(int y)
    {
        if(hasScale())
            return (int)Math.ceil(sy(y));
        else
            return y;
    }

    class SimpleScaleTransform implements ScaleTransform {
        public final float scaleX, scaleY;
        public final boolean hasScale;
        public SimpleScaleTransform(float scaleX, float scaleY) {
            // A zero factor would collapse every coordinate to 0, so it is replaced with 1, which
            // also makes hasScale false for that axis.
            if (scaleX == 0f) scaleX = 1f;
            if (scaleY == 0f) scaleY = 1f;
            this.scaleX = scaleX; this.scaleY = scaleY;
            // Compared once here and cached, so hasScale() is a field read.
            hasScale = scaleX != 1 || scaleY != 1;
        }

        public float sx(float x) { return scaleX * x; }
        public float sy(float y) { return scaleY * y; }
        
        public boolean hasScale()
        {
            return hasScale;
        }
    }

    class UniformScaleTransform implements ScaleTransform {
        public final float scale;
        public final boolean hasScale;
        public UniformScaleTransform(float scale) {
            // Same zero guard as above, with one factor shared by both axes.
            if (scale == 0f) scale = 1f;
            this.scale = scale;
            hasScale  = scale != 1f;
        }

        public float sx(float x) { return scale * x; }
        public float sy(float y) { return scale * y; }
        
        @Override
        public boolean hasScale()
        {
            return hasScale;
        }
    }

}
