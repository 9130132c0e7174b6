/*
 * Ids of two dimension resources; resolve them with Resources.getDimensionPixelSize to get pixels
 * for the current screen density.
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Dimens {
    public static final int cardHorizontalMargin = R.dimen.cardHorizontalMargin;
    public static final int guideBottomMargin = R.dimen.guideBottomMargin;

    private Dimens() {
    }
}
