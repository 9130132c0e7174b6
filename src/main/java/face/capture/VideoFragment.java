/*
 * Hands each of the tutorial's views to a small listener class that takes this fragment, and keeps
 * the views and the animator in public fields so those classes can reach them. Sizing is deferred:
 * the aspect resizer is posted to the view's queue and the progress listener hooks global layout.
 * Playback starts in onViewCreated only when the resource lookup succeeds, and onDestroyView
 * cancels the animator and stops playback.
 */
package face.capture;

import android.animation.ValueAnimator;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import app.camera.BaseCaptureFragment;
import config.AppConfig;
import res.Ids;
import res.Layouts;
import util.StringUtils;

/**
 * Face tutorial: plays the host app's help video (AppConfig.faceHelpVideoName, a raw resource of
 * the host) when there is one, under a 5 second progress bar. Continue, skip and the end of the
 * video go on through callback; back and close pause the video and leave like the Back key.
 * Without a video the progress still runs and continue still works.
 */
public class VideoFragment
        extends BaseCaptureFragment {
    public interface Callback {
        void onContinue();
    }

    public Callback callback;
    public VideoView videoView;
    public ProgressBar progressBar;
    public ValueAnimator progressAnimator;
    public View videoContainer;
    /**
     * Height of the video area over its width; 0.5625 is 16:9.
     */
    public float aspectRatio = 0.5625f;

    public VideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.faceVideo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoContainer = view.findViewById(Ids.videoContainer);
        videoView = view.findViewById(Ids.videoView);
        progressBar = view.findViewById(Ids.videoProgress);

        // Taps on the video area are swallowed so they reach no view below the tutorial.
        videoContainer.setOnClickListener(new NoOpClickListener(this));
        // Each button gets its own listener object holding this fragment, through which it reaches
        // callback and videoView.
        view.findViewById(Ids.videoContinueButton).setOnClickListener(new ReturnClickListener(this));
        view.findViewById(Ids.videoSkipText).setOnClickListener(new FragmentBackClickListener(this));
        view.findViewById(Ids.videoBackButton).setOnClickListener(new VideoPauseBackClickListener(this));
        view.findViewById(Ids.videoCloseButton).setOnClickListener(new VideoCloseClickListener(this));

        view.post(new VideoAspectResizer(this, view));
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ProgressLayoutListener(this));

        // The video is looked up by name among the host app's raw resources; 0 means none.
        String packageName = requireContext().getPackageName();
        // A configured name with no matching raw resource also yields 0, so it is handled like an
        // empty name and no playback starts.
        int videoId = StringUtils.isEmpty(AppConfig.faceHelpVideoName) ? 0
                : getResources().getIdentifier(AppConfig.faceHelpVideoName, "raw", packageName);
        if (videoId != 0) {
            videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + videoId));
            videoView.setOnCompletionListener(new VideoCompletionListener(this));
            videoView.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both checks guard fields that may still be null, since the animator is set only if
        // progress ever started and the views only once onViewCreated ran.
        if (progressAnimator != null) progressAnimator.cancel();
        if (videoView != null) videoView.stopPlayback();
    }
}
