/*
 * Bitmap scale alignment: each constant names a fit mode, value() packs a horizontal and a
 * vertical mode into one int, and the getAlign methods turn the names left, right, top, bottom,
 * center, start and end into modes.
 */
package com.evbetia.player.ui.view;

/**
 * Scale align properties for bitmap rendering
 *
 */
public enum ScaleAlignment {
    FIT_CENTER(0),
    FIT_START(1),
    FIT_END(2),
    FIT_XY(3);

    // default vertical alignment is center
    public static final int TOP_LEFT = 0x00010001;
    /**
     * Horizontal mode sits in the high 16 bits (0 centre, 1 left, 2 right) and vertical mode in
     * the low 16 bits (0 centre, 1 top, 2 bottom), matching value(); so CENTER is 0 and
     * BOTTOM_RIGHT is 0x00020002.
     */
    public static final int TOP_CENTER = 0x00000001;
    public static final int TOP_RIGHT = 0x00020001;
    public static final int CENTER_LEFT = 0x00010000;
    public static final int CENTER = 0x00000000;
    public static final int CENTER_RIGHT = 0x00020000;
    public static final int BOTTOM_LEFT = 0x00010002;
    public static final int BOTTOM_CENTER = 0x00000002;
    public static final int BOTTOM_RIGHT = 0x00020002;

    public static final String NAME_FIT_LEFT = "left";
    public static final String NAME_FIT_RIGHT = "right";
    public static final String NAME_FIT_TOP = "top";
    public static final String NAME_FIT_BOTTOM = "bottom";
    public static final String NAME_FIT_CENTER = "center";
    public static final String NAME_FIT_START = "start";
    public static final String NAME_FIT_END = "end";

    /**
     * Each equals the value field of the enum constant with the same suffix.
     */
    public static final int SFIT_CENTER = 0;
    public static final int SFIT_START = 1;
    public static final int SFIT_END = 2;
    public static final int SFIT_XY = 3;


    public final int value;

    ScaleAlignment(int val) {
         value = val;
    }

    public static int value(ScaleAlignment a1, ScaleAlignment a2) {
        // a1 goes into the high half and a2 into the low half, e.g. value(FIT_START, FIT_END) = 2
        // | (1 << 16) = 0x00010002, which equals BOTTOM_LEFT; a null argument throws
        // NullPointerException.
        return a2.value | (a1.value << 16);
    }

    public static ScaleAlignment getAlignH(String v) {
        if (v == null)
            return null;
        if (NAME_FIT_CENTER.equals(v))
            return ScaleAlignment.FIT_CENTER;
        if (NAME_FIT_LEFT.equals(v) ||  NAME_FIT_START.equals(v))
            return ScaleAlignment.FIT_START;
        if (NAME_FIT_RIGHT.equals(v)  || NAME_FIT_END.equals(v))
            return ScaleAlignment.FIT_END;
        return  null;
    }

    public static ScaleAlignment getAlignV(String v) {
        if (v == null)
            return null;
        if (NAME_FIT_CENTER.equals(v))
            return ScaleAlignment.FIT_CENTER;
        if (NAME_FIT_TOP.equals(v) || NAME_FIT_START.equals(v))
            return ScaleAlignment.FIT_START;
        if (NAME_FIT_BOTTOM.equals(v)  || NAME_FIT_END.equals(v))
            return ScaleAlignment.FIT_END;
        return  null;
    }

    // tries the horizontal names first, then the vertical ones
    public static ScaleAlignment getAlign(String v) {
        // For example "center" resolves in getAlignH to FIT_CENTER, "top" falls through to
        // getAlignV and gives FIT_START, and an unknown or null name gives null.
        ScaleAlignment align = getAlignH(v);
        if (align == null)
            align = getAlignV(v);
        return align;
    }
}
