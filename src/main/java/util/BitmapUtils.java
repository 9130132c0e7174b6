/*
 * Geometry helpers for bitmaps: resize bounds the longer edge, and createCroppedBitmap clips a
 * rectangle to the image, trims it to a ratio, then scales, mirrors and rotates it in one Matrix
 * pass through Bitmap.createBitmap.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Static helpers that scale and crop bitmaps. Every method returns a new bitmap (or the source
 * itself when nothing changes) and leaves the source for the caller to recycle.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Scales the bitmap down so that its longer edge is at most maxEdge, keeping the aspect
     * ratio; e.g. 2560x1440 with maxEdge 1280 gives 1280x720. A bitmap that already fits is
     * returned as it is.
     */
    public static Bitmap resize(Bitmap source, int maxEdge, boolean filter) {
        int width = source.getWidth();
        int height = source.getHeight();
        int longEdge = Math.max(width, height);
        if (longEdge <= maxEdge) {
            return source;
        }
        float ratio = (float) maxEdge / longEdge;
        // Math.max keeps a very thin image from rounding to nothing: 4000x1 with maxEdge 1000 has
        // ratio 0.25 and height round(0.25) = 0, raised to 1, since createScaledBitmap rejects a
        // zero width or height.
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, filter);
    }

    /**
     * Cuts crop out of source and turns the piece into a new bitmap.
     *
     * @param rotation       clockwise degrees the piece is rotated by
     * @param filter         whether scaling and rotation are filtered
     * @param aspectX        with aspectY, the aspect ratio the crop is trimmed to about its
     *                       centre (e.g. 1 and 1 make a 400x300 crop 300x300); 0 keeps the
     *                       crop's own ratio
     * @param scale          factor the piece is scaled by
     * @param flipHorizontal whether the piece is mirrored left to right
     * @param flipVertical   whether the piece is mirrored top to bottom
     */
    public static Bitmap createCroppedBitmap(Bitmap source, Rect crop, int rotation, boolean filter,
                                             int aspectX, int aspectY, float scale,
                                             boolean flipHorizontal, boolean flipVertical) {
        Rect rect = new Rect(crop);
        // intersect clips the copy to the image, so (-50, 0, 100, 100) on a 200x200 image becomes
        // (0, 0, 100, 100); a crop with no overlap makes it return false and is rejected.
        if (!rect.intersect(0, 0, source.getWidth(), source.getHeight())) {
            throw new IllegalArgumentException("Crop " + crop + " lies outside the "
                    + source.getWidth() + "x" + source.getHeight() + " image");
        }
        if (aspectX > 0 && aspectY > 0) {
            int width = rect.width();
            int height = rect.height();
            if (width * aspectY > height * aspectX) {
                int newWidth = Math.max(1, height * aspectX / aspectY);
                rect.left += (width - newWidth) / 2;
                rect.right = rect.left + newWidth;
            } else {
                // Integer division rounds down: a 100x70 crop at 3:2 is not wider than the ratio
                // (200 <= 210), so it gets height 100*2/3 = 66 and its top moves down by (70-66)/2
                // = 2.
                int newHeight = Math.max(1, width * aspectY / aspectX);
                rect.top += (height - newHeight) / 2;
                rect.bottom = rect.top + newHeight;
            }
        }
        Matrix matrix = new Matrix();
        // Scaling comes before rotation and a negative factor mirrors that axis; createBitmap
        // moves the result back to the origin, so a 300x200 piece with scale 0.5 and rotation 90
        // comes out 100x150.
        matrix.postScale(flipHorizontal ? -scale : scale, flipVertical ? -scale : scale);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height(), matrix, filter);
    }
}
