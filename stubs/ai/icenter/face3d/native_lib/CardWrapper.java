// Stand-in for the on-device face/card engine (ai.icenter.face3d.native_lib), which no package
// registry serves. Cards are judged and cropped with the simple pixel statistics of Utils.Scan.
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import util.StringUtils;

/**
 * Card engine: scores document preview frames, crops captured cards and checks a back side.
 */
public class CardWrapper {
    /** Seconds a document session may last before g reports TIME_EXCEED. */
    public static final int TIME_LIMIT_SECONDS = 120;

    private static volatile long startTime;

    /**
     * A cropped card: a() is the crop as base64 JPEG, b() a short description of it.
     */
    public static class a_2 {
        private final String image;
        private final String info;

        a_2(String image, String info) {
            this.image = image;
            this.info = info;
        }

        public String a() {
            return image;
        }

        public String b() {
            return info;
        }
    }

    /** Starts a document session; the time budget of g counts from here. */
    public static void c(Context context) {
        startTime = SystemClock.elapsedRealtime();
    }

    /** Ends the session. A later g starts a new one. */
    public static void d() {
        startTime = 0;
    }

    /**
     * Decodes the image, crops it to its content box (plus the configured margin) and returns the
     * re-encoded crop; null when the image is missing or blank.
     */
    public static a_2 e(String encodedImage, CardConfig config) {
        Bitmap bitmap = StringUtils.toBitmap(encodedImage);
        if (bitmap == null) {
            return null;
        }
        Utils.Scan scan = new Utils.Scan(bitmap);
        if (scan.blank()) {
            return null;
        }
        int left = Math.max(0, scan.left - config.margin);
        int top = Math.max(0, scan.top - config.margin);
        int right = Math.min(scan.width, scan.right + config.margin);
        int bottom = Math.min(scan.height, scan.bottom + config.margin);
        Bitmap crop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        Utils.Scan cropScan = new Utils.Scan(crop);
        String info = "width=" + crop.getWidth() + ";height=" + crop.getHeight()
                + ";mean=" + Math.round(cropScan.mean);
        return new a_2(StringUtils.prepareImage(crop), info);
    }

    /**
     * Checks a captured card side: false for a blank image, and with a strict config also for a
     * card that is not placed well.
     */
    public static boolean f(Bitmap bitmap, CardConfig config) {
        Utils.Scan scan = new Utils.Scan(bitmap);
        if (scan.blank()) {
            return false;
        }
        return !config.strict || status(scan) == Utils.a_2.FIT;
    }

    /**
     * Scores one document preview frame. TIME_EXCEED is reported once the time budget since c()
     * has passed, and the budget then starts over.
     */
    public static Utils.a_2 g(Bitmap frame) {
        long now = SystemClock.elapsedRealtime();
        if (startTime == 0) {
            startTime = now;
        }
        if (now - startTime > TIME_LIMIT_SECONDS * 1000L) {
            startTime = now;
            return Utils.a_2.TIME_EXCEED;
        }
        return status(new Utils.Scan(frame));
    }

    /**
     * No card for a blank frame; a dark frame reads as unclear (CARD_BLUR), as the card statuses
     * have no dark value; then position, sharpness and size.
     */
    static Utils.a_2 status(Utils.Scan scan) {
        if (scan.blank()) {
            return Utils.a_2.NO_CARD;
        }
        if (scan.dark()) {
            return Utils.a_2.CARD_BLUR;
        }
        switch (scan.offCentre()) {
            case 0:
                return Utils.a_2.CARD_LEFT;
            case 1:
                return Utils.a_2.CARD_TOP;
            case 2:
                return Utils.a_2.CARD_RIGHT;
            case 3:
                return Utils.a_2.CARD_BOTTOM;
            default:
                break;
        }
        if (scan.blurred()) {
            return Utils.a_2.CARD_BLUR;
        }
        if (scan.fill() < 0.45) {
            return Utils.a_2.CARD_FAR;
        }
        if (scan.fill() > 0.95) {
            return Utils.a_2.CARD_NEAR;
        }
        return Utils.a_2.FIT;
    }
}
