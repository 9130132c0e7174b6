/*
 * Moves a VideoFragment on when clicked: calls onContinue on the host's callback if one is set,
 * then always passes the clicked view to logClick.
 */
package face.capture;

import android.view.View;

public class FragmentBackClickListener
        implements View.OnClickListener {
    public final VideoFragment host;

    public FragmentBackClickListener(VideoFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        VideoFragment.Callback c = host.callback;
        if (c != null) c.onContinue();
        host.logClick(view);
    }
}
