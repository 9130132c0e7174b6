/*
 * On a click while the fragment is attached to a BaseIdgActivity, pauses the video view if there
 * is one and then calls that activity's onBackPressed; otherwise the click does nothing.
 */
package face.capture;

import android.view.View;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

public class VideoCloseClickListener
        implements View.OnClickListener {
    public final VideoFragment fragment;

    public VideoCloseClickListener(VideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getActivity() != null && fragment.getActivity() instanceof BaseIdgActivity) {
            if (fragment.videoView != null) fragment.videoView.pause();
            ((BaseIdgActivity) fragment.getActivity()).onBackPressed();
        }
    }
}
