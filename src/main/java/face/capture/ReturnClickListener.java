/*
 * Continues the VideoFragment flow on click: the host's callback, if set, gets onContinue, and the
 * clicked view then always goes to logClick.
 */
package face.capture;

import android.view.View;

public class ReturnClickListener
        implements View.OnClickListener {
    public final VideoFragment host;

    public ReturnClickListener(VideoFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {

        VideoFragment.Callback callback = host.callback;
        if (callback != null) callback.onContinue();
        host.logClick(view);
    }
}
