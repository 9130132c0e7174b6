/*
 * Sizes the VideoFragment's video container to the view's measured width and to that width times
 * aspectRatio, truncated; for example, 1080 with 0.5625 gives 607. The view must already be
 * measured, or both sizes come out zero.
 */
package face.capture;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

public class VideoAspectResizer
        implements Runnable {
    public final VideoFragment layoutOwner;
    public final View view;

    public VideoAspectResizer(VideoFragment layoutOwner, View view) {
        this.layoutOwner = layoutOwner;
        this.view = view;
    }

    @Override
    public void run() {
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) this.layoutOwner.videoContainer.getLayoutParams();
        params.width = view.getMeasuredWidth();
        params.height = (int) (view.getMeasuredWidth() * layoutOwner.aspectRatio);
        layoutOwner.videoContainer.setLayoutParams(params);
    }
}
