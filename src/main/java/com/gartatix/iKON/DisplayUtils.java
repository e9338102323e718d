package com.gartatix.iKON;

import android.content.Context;

/**
 * Layout settings read from resources, so a configuration qualifier can change them.
 */
public class DisplayUtils {

    /**
     * Whether grids adapt their span count to the width they get.
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * The width in pixels for which a grid's given span count is the right one.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
