/*
 * Starts the VideoFragment progress animation once layout gives the bar a width: the bar's max
 * becomes that pixel width, and a linear five-second animator runs from 0 to it with a
 * ProgressUpdateListener attached.
 */
package face.capture;

import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

public class ProgressLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    public final VideoFragment owner;

    public ProgressLayoutListener(VideoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        int progressMax = owner.progressBar.getWidth();
        owner.progressBar.setMax(progressMax);
        owner.progressAnimator = ValueAnimator.ofInt(0, progressMax);
        owner.progressAnimator.setInterpolator(new LinearInterpolator());
        owner.progressAnimator.setStartDelay(0);
        owner.progressAnimator.setDuration(5000);
        owner.progressAnimator.addUpdateListener(new ProgressUpdateListener(owner));
        owner.progressAnimator.start();
        // Removing itself keeps later layout passes from creating and starting a second animator.
        owner.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
