package face.capture;

import android.view.View;

/**
 * Click handler that keeps a VideoFragment but performs no action.
 */
public class NoOpClickListener
        implements View.OnClickListener {
    public final VideoFragment owner;

    public NoOpClickListener(VideoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Clicks are intentionally ignored.
    }
}
