/*
 * The cast needs an animator that yields Integer values, as one built with ofInt does; a Float
 * value would throw ClassCastException on the first update.
 */
package face.capture;

import android.animation.ValueAnimator;

/**
 * Moves the tutorial's progress bar with the animator's current value.
 */
public class ProgressUpdateListener
        implements ValueAnimator.AnimatorUpdateListener {
    public final VideoFragment owner;

    public ProgressUpdateListener(VideoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        owner.progressBar.setProgress((Integer) animation.getAnimatedValue());
    }
}
