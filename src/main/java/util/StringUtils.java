/*
 * Static helpers with no shared state: base64 JPEG encoding and decoding of images, bitmap
 * validity and equality checks, dp conversion and view backgrounds from display density, and
 * device checks based on Build values and the connectivity service.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Small static helpers: string and bitmap checks, base64 image encoding, device checks.
 */
public class StringUtils {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String value) {
        // Only null and zero length count; a string of spaces is not empty.
        return value == null || value.length() == 0;
    }

    /**
     * The Camera2 fragments are used from API 24 on; older devices get the Camera1 fragment.
     */
    public static boolean isCamera2Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The 3D face camera needs API 28.
     */
    public static boolean isFace3dSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isNullOrRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * True when either bitmap is null or recycled.
     */
    public static boolean isInvalid(Bitmap first, Bitmap second) {
        return isNullOrRecycled(first) || isNullOrRecycled(second);
    }

    /**
     * Encodes a bitmap as base64 JPEG (no line breaks), the form the card engine takes.
     */
    public static String prepareImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 JPEG, so a round trip through toBitmap is lossy and any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes a base64 image; null when the text is empty or not an image.
     */
    public static Bitmap toBitmap(String encoded) {
        if (isEmpty(encoded)) {
            return null;
        }
        // Text that is not valid base64 makes Base64.decode throw IllegalArgumentException; valid
        // base64 that is not an image reaches decodeByteArray, which returns null.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Gives the view a rounded background in the colour "#RRGGBB" or "#AARRGGBB".
     */
    public static void applyBackground(View view, Context context, String colour) {
        GradientDrawable background = new GradientDrawable();
        // Color.parseColor throws IllegalArgumentException for an unknown or malformed colour; the
        // 8dp radius is 16px at density 2.
        background.setColor(Color.parseColor(colour));
        background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        view.setBackground(background);
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics rather than an activity's, so no Context is needed; 16dp
        // at density 3 gives 48px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * True when both are the same object or have the same size and pixels.
     */
    public static boolean sameBitmaps(Bitmap first, Bitmap second) {
        if (first == second) {
            return true;
        }
        // Two nulls count as equal through the first check; sameAs also compares the bitmap
        // config, so equal pixels stored in different configs do not match.
        return first != null && second != null && first.sameAs(second);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both yield false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Recognises the usual emulator build values (SDK images, Genymotion, goldfish and ranchu).
     */
    public static boolean isEmulator() {
        // Any single match is enough; the brand and device pair only counts when both start with
        // generic.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk_gphone")
                || "google_sdk".equals(Build.PRODUCT)
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
    }
}
