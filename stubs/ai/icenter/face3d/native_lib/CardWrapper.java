// Stand-in for the on-device face/card engine (ai.icenter.face3d.native_lib), which no package
// registry serves. Cards are judged and cropped with the simple pixel statistics of Utils.Scan.
// A flip is seen when, after frames without a fitting card, a fitting card comes back whose
// coarse layout (Utils.Scan.layout) clearly differs from the session's first fitting card.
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

    /** Mean difference of two cards' layouts (0 to 255) above which they are other sides. */
    public static final int FLIP_DIFFERENCE = 16;

    private static volatile long startTime;
    /** Layout of the session's first fitting card; whether a frame without one came after it. */
    private static int[] firstSide;
    private static boolean cardAway;
    private static boolean flipped;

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

    /**
     * Starts a document session; the time budget of g counts from here, and the card seen so far
     * is forgotten.
     */
    public static synchronized void c(Context context) {
        startTime = SystemClock.elapsedRealtime();
        firstSide = null;
        cardAway = false;
        flipped = false;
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
     * has passed, and the budget then starts over. CARD_FLIPPING_DONE is reported once a session,
     * in place of FIT, for the card's other side (see the header).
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
        Utils.Scan scan = new Utils.Scan(frame);
        Utils.a_2 status = status(scan);
        return side(status, status == Utils.a_2.FIT ? scan.layout() : null);
    }

    /**
     * Keeps the layout of the session's first fitting card. A later fitting card like it is the
     * same side again; one that differs, after a frame without a fitting card, is the flip. Other
     * statuses pass through and mark the card as away.
     */
    private static synchronized Utils.a_2 side(Utils.a_2 status, int[] layout) {
        if (layout == null) {
            if (firstSide != null) {
                cardAway = true;
            }
            return status;
        }
        if (firstSide == null) {
            firstSide = layout;
            return status;
        }
        int difference = 0;
        for (int i = 0; i < layout.length; i++) {
            difference += Math.abs(layout[i] - firstSide[i]);
        }
        if (difference <= FLIP_DIFFERENCE * layout.length) {
            cardAway = false;
        } else if (cardAway && !flipped) {
            flipped = true;
            return Utils.a_2.CARD_FLIPPING_DONE;
        }
        return status;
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
