/*
 * A touch listener that toggles CardScanFragment.guideLayout once per finished touch and logs the
 * tap.
 */
package app.camera;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the card area of the front screen: a tap hides the guide texts so the card can be seen
 * without them, and the next tap shows them again. The whole gesture is consumed, so it does not
 * reach the views below.
 */
public class GuideTouchListener implements View.OnTouchListener {
    public final CardScanFragment fragment;

    public GuideTouchListener(CardScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger lift toggles, so one tap changes visibility once; DOWN and MOVE are
        // consumed without effect.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (fragment.guideLayout != null) {
                fragment.guideLayout.setVisibility(fragment.guideLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
            // Because this listener handles the touch itself, it calls performClick so click
            // handling such as accessibility still runs.
            v.performClick();
            fragment.logClick(v);
        }
        return true;
    }
}
