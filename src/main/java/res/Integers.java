/*
 * Each constant is the id, not the number: the configured value comes from Resources.getInteger
 * and, like any resource, can vary with the device configuration.
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Integers {
    public static final int backButtonPosition = R.integer.backButtonPosition;
    public static final int back_icon_position = R.integer.back_icon_position;
    public static final int guide_height = R.integer.guide_height;
    public static final int guide_width = R.integer.guide_width;
    public static final int tipHeight = R.integer.tipHeight;
    public static final int tipWidth = R.integer.tipWidth;
    public static final int viewMode = R.integer.viewMode;

    private Integers() {
    }
}
