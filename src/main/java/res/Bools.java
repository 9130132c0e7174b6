/*
 * Each constant is an id, not the flag itself: the true or false value comes from
 * Resources.getBoolean, so it can differ with the device configuration.
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Bools {
    public static final int adjust_preview_width = R.bool.adjust_preview_width;
    public static final int applyRootBackground = R.bool.applyRootBackground;
    public static final int foldableLayout = R.bool.foldableLayout;
    public static final int showTipsFrame = R.bool.showTipsFrame;
    public static final int show_guide = R.bool.show_guide;
    public static final int show_side_icons = R.bool.show_side_icons;

    private Bools() {
    }
}
