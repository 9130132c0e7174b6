/*
 * Replaces YuvImage.compressToJpeg in Robolectric. It reads the NV21 bytes the YuvImage holds,
 * converts each pixel of the requested rectangle to RGB, and compresses the result with Bitmap's
 * JPEG encoder. It pairs with Flows.nv21, so a card drawn there comes back close to its original
 * colours after the round trip.
 */
package testing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the platform's native YUV-to-JPEG encoder, which Robolectric lacks (there
 * YuvImage.compressToJpeg writes nothing and returns false). It converts the NV21 pixels of the
 * rectangle to colours (JFIF full-range formulas, the inverse of Flows.nv21) and writes them as a
 * JPEG of the given quality. Other formats are left unsupported (false). Use it with
 * {@code @Config(shadows = ShadowYuvImage.class)} and {@code @GraphicsMode(NATIVE)}.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = image.getYuvData();
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Each chroma pair serves a 2x2 block, and x & ~1 rounds x down to even, so x 4
                // and x 5 both read the pair at offset 4 of their chroma row.
                int uv = w * h + (y / 2) * w + (x & ~1);
                float lum = data[y * w + x] & 0xff;
                // The first byte of the pair is V and the second is U (the NV21 order); masking
                // with 0xff reads them as unsigned.
                float v = (data[uv] & 0xff) - 128;
                float u = (data[uv + 1] & 0xff) - 128;
                // Pixels are stored relative to the rectangle, so with a rect whose left is 10,
                // column 10 of the image goes to index 0.
                argb[(y - rect.top) * rect.width() + (x - rect.left)] = Color.rgb(clamp(lum + 1.402f * v),
                        clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // The conversion can overshoot, so the value is rounded and then clamped to 0..255. For
        // example, luma 250 with v 20 gives a red of about 278, which is kept at 255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
