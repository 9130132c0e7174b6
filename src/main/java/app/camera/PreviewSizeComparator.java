/*
 * A comparator that orders camera sizes in descending order, by width first and then by height.
 */
package app.camera;

import android.util.Size;

import java.util.Comparator;

/**
 * Sorts the preview sizes of a camera largest first: by width, then by height. setUpCameraOutputs
 * then takes the first 16:9 size that fits in 1280x720.
 */
public class PreviewSizeComparator implements Comparator<Size> {
    /**
     * The camera whose sizes are sorted.
     */
    public final CameraFragment fragment;

    public PreviewSizeComparator(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        if (lhs.getWidth() != rhs.getWidth()) {
            // The arguments are swapped to sort largest first, e.g. 1920x1080 before 1280x960, and
            // 1280x960 before 1280x720.
            return Integer.compare(rhs.getWidth(), lhs.getWidth());
        }
        return Integer.compare(rhs.getHeight(), lhs.getHeight());
    }
}
