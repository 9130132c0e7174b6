package face.capture;

import android.view.View;

/**
 * Click handler that keeps a VideoPlayerFragment but performs no action.
 */
public class NoOpClickListener
        implements View.OnClickListener {
    public final VideoPlayerFragment owner;

    public NoOpClickListener(VideoPlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Clicks are intentionally ignored.
    }
}
