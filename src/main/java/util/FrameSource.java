/*
 * Pairs a ZXing decode Result with its preview frame and caches the frame's conversion to a
 * bitmap, which costs a JPEG round trip.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.Result;

/**
 * A decoded code together with the preview frame it was read from. The upright frame bitmap is
 * built once, on the first getImageData call, and shared by later calls.
 */
public class FrameSource {
    public final Result result;
    public final PreviewFrame frame;
    private Bitmap image;

    public FrameSource(Result result, PreviewFrame frame) {
        this.result = result;
        this.frame = frame;
    }

    /**
     * The upright frame (see PreviewFrame.getImageData), the same bitmap on every call.
     */
    public Bitmap getImageData() {
        // A null from a failed decode is not cached, so the next call tries again; a caller that
        // recycles the returned bitmap spoils it for later calls too.
        if (image == null) {
            image = frame.getImageData();
        }
        return image;
    }

    /**
     * The frame's crop in the coordinates of getImageData.
     */
    public Rect getCropData() {
        return frame.getCropData();
    }
}
