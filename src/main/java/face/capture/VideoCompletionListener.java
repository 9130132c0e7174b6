/*
 * When playback completes, calls onContinue on the VideoFragment's callback, but only if a
 * callback has been set.
 */
package face.capture;

import android.media.MediaPlayer;

public class VideoCompletionListener
        implements MediaPlayer.OnCompletionListener {
    public final VideoFragment fragment;

    public VideoCompletionListener(VideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        VideoFragment.Callback c = fragment.callback;
        if (c != null) c.onContinue();
    }
}
