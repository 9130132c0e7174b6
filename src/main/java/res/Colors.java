/*
 * The constants are ids, not ARGB values: passing one straight to a setter that expects a colour
 * int would paint with the id's bits, so resolve it with Context.getColor first.
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Colors {
    public static final int errorFrame = R.color.errorFrame;
    public static final int errorText = R.color.errorText;
    public static final int icon_tint = R.color.icon_tint;
    public static final int loadingTint = R.color.loadingTint;
    public static final int navigationBar = R.color.navigationBar;
    public static final int successFrame = R.color.successFrame;
    public static final int successText = R.color.successText;
    public static final int windowBackground = R.color.windowBackground;

    private Colors() {
    }
}
