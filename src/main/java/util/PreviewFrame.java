/*
 * Holds a raw YUV preview buffer and turns it into an upright Bitmap through YuvImage, JPEG
 * compression and a rotation matrix. getCropData maps the crop rectangle through the same
 * rotation, so the crop and the bitmap line up.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * One raw camera preview frame (NV21 or YUY2, as the camera reports it) with the clockwise
 * rotation that turns it upright on screen, and the part of it to crop.
 */
public class PreviewFrame {
    /**
     * The constructor keeps the caller's array itself, so the camera buffer must not be refilled
     * while this frame still has to be converted.
     */
    public final byte[] data;
    public final int width;
    public final int height;
    public final int format;
    public final int rotation;
    /**
     * Crop in frame coordinates (before rotation); null means the whole frame.
     */
    public Rect cropRect;

    public PreviewFrame(byte[] data, int width, int height, int format, int rotation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
        this.rotation = rotation;
    }

    /**
     * Converts the whole frame to an upright bitmap: the raw data goes through a JPEG of quality
     * 90 and is then rotated by rotation degrees, so a 1280x720 frame with rotation 90 gives a
     * 720x1280 bitmap.
     */
    public Bitmap getImageData() {
        // YuvImage accepts only NV21 and YUY2 and throws IllegalArgumentException for other
        // formats.
        YuvImage yuvImage = new YuvImage(data, format, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out);
        byte[] jpeg = out.toByteArray();
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // decodeByteArray can return null; a rotation of 0, 360 or -360 needs no matrix, so the
        // decoded frame is returned as it is.
        if (frame == null || rotation % 360 == 0) {
            return frame;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        frame.recycle();
        return upright;
    }

    /**
     * The crop in the coordinates of the upright bitmap of getImageData; e.g. with rotation 90
     * the crop (100, 200, 300, 400) of a 1280x720 frame becomes (320, 100, 520, 300).
     */
    public Rect getCropData() {
        Rect crop = cropRect != null ? cropRect : new Rect(0, 0, width, height);
        // The angle is first brought into 0..359, so -90 is handled as 270; angles that are not a
        // multiple of 90 fall to default and get the crop unrotated.
        switch ((rotation % 360 + 360) % 360) {
            case 90:
                return new Rect(height - crop.bottom, crop.left, height - crop.top, crop.right);
            case 180:
                // For 180 on a 1280x720 frame, (100, 200, 300, 400) becomes (980, 320, 1180, 520).
                return new Rect(width - crop.right, height - crop.bottom, width - crop.left, height - crop.top);
            case 270:
                return new Rect(crop.top, width - crop.right, crop.bottom, width - crop.left);
            default:
                return new Rect(crop);
        }
    }
}
