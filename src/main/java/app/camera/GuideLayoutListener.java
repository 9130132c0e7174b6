/*
 * A layout listener that, on every layout pass, writes the guide rectangle's size relative to the
 * fragment's root view into the shared static cropParams array.
 */
package app.camera;

import android.view.View;
import android.view.ViewTreeObserver;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

/**
 * Measures the card guide rectangle after each layout pass and stores its size as fractions of the
 * card screen in BaseIdgActivity.cropParams (width share, height share), the crop parameters that the
 * results and the OCR request send. Example: a 900 x 600 guide on a 1080 x 2340 card screen gives
 * {0.833, 0.256}. A pass where either size is still 0 keeps the last values.
 */
public class GuideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CardScanFragment fragment;

    public GuideLayoutListener(CardScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        View guide = fragment.guideRectView;
        View root = fragment.getView();
        // Before the views exist, or after they are gone, there is nothing to measure.
        if (guide == null || root == null) {
            return;
        }
        // A zero root size would make the shares infinite or NaN, so such a pass is skipped.
        if (guide.getWidth() == 0 || guide.getHeight() == 0 || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        BaseIdgActivity.cropParams[0] = (double) guide.getWidth() / root.getWidth();
        BaseIdgActivity.cropParams[1] = (double) guide.getHeight() / root.getHeight();
    }
}
