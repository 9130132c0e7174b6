// Stand-in for the on-device face/card engine (ai.icenter.face3d.native_lib), which no package
// registry serves. Faces are judged with the simple pixel statistics of Utils.Scan.
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

/**
 * Face engine: scores the face crop of each preview frame during a timed session.
 */
public class Face3DWrapper {
    private static volatile int limitSeconds = 120;
    private static volatile long startTime;

    /** Starts a face session with the config's time budget. */
    public static void c(Context context, Face3DConfig config) {
        limitSeconds = config.seconds;
        startTime = SystemClock.elapsedRealtime();
    }

    /** Ends the session. A later g starts a new one. */
    public static void d() {
        startTime = 0;
    }

    /** Restarts the time budget; called when a capture starts after a run of FIT frames. */
    public static void f() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Scores one face crop. TIME_EXCEED is reported once the budget since c() or f() has passed,
     * and the budget then starts over.
     */
    public static Utils.a_2 g(Bitmap frame) {
        long now = SystemClock.elapsedRealtime();
        if (startTime == 0) {
            startTime = now;
        }
        if (now - startTime > limitSeconds * 1000L) {
            startTime = now;
            return Utils.a_2.TIME_EXCEED;
        }
        Utils.Scan scan = new Utils.Scan(frame);
        if (scan.blank()) {
            return Utils.a_2.NO_FACE;
        }
        if (scan.dark()) {
            return Utils.a_2.FACE_DARK;
        }
        switch (scan.offCentre()) {
            case 0:
                return Utils.a_2.FACE_LEFT;
            case 1:
                return Utils.a_2.FACE_TOP;
            case 2:
                return Utils.a_2.FACE_RIGHT;
            case 3:
                return Utils.a_2.FACE_BOTTOM;
            default:
                break;
        }
        if (scan.blurred()) {
            return Utils.a_2.FACE_BLUR;
        }
        if (scan.fill() < 0.45) {
            return Utils.a_2.FACE_FAR;
        }
        if (scan.fill() > 0.95) {
            return Utils.a_2.FACE_NEAR;
        }
        return Utils.a_2.FIT;
    }
}
