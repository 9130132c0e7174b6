/*
 * Abstract base for a frame-by-frame video encoder: the owner sets outputFile, the size and the
 * listener, calls start(), then appends Bitmaps to frames from any thread while the recorder's own
 * thread drains the list. A recording ends through finish(), which drains what is already queued
 * and then tells the listener, or through release(), which stops at once without telling it.
 * Because frames is volatile and read again for every frame, swapping the list takes effect on the
 * next frame taken.
 */
package recorder;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the frames put in {@link #frames} to {@link #outputFile}. Frames are taken out of the
 * list, oldest first, as they are encoded, so the list only holds the frames still waiting.
 */
public abstract class VideoRecorder {
    public String outputFile;
    public int videoWidth;
    public int videoHeight;
    /**
     * Told once, on the main thread, when finish() has written the last frame and closed the file.
     * release() does not call it.
     */
    public Listener listener;
    /**
     * Frames waiting to be encoded. The owner may replace the list with its own synchronized list
     * after start(); the recorder reads this field every time it takes a frame.
     */
    public volatile List<Bitmap> frames = Collections.synchronizedList(new ArrayList<Bitmap>());

    public interface Listener {
        void onFinished();
    }

    /**
     * Starts the recording thread. Frames are encoded as they arrive in {@link #frames}.
     */
    public abstract void start();

    /**
     * Ends the recording after the frames already in the list: later frames are left out. The
     * listener is told when the file is complete.
     */
    public abstract void finish();

    /**
     * Stops at once and frees the encoder, closing the file with what it has. The listener is not
     * told. Does nothing after the recording has ended.
     */
    public abstract void release();
}
