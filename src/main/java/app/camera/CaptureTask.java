/*
 * Runs one still capture on a Camera2 fragment from a worker thread. It pauses frame scoring,
 * takes the current preview bitmap, and stores that bitmap and its centred card crop on the
 * fragment. It then posts submitCapture to the camera thread. Every early exit puts scoring back
 * to its saved value, so a failed attempt leaves the live screen as it was.
 */
package app.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import res.Strings;
import util.ShowMessageRunnable;
import util.StringUtils;

/**
 * Still capture of a document on the Camera2 fragment, run on its own thread from the card
 * screen's camera button. The current preview frame becomes primaryBitmap (full image) and the
 * card area in its middle secondaryBitmap (preview); the still capture started then hands both
 * to the fragment of the current step.
 */
public class CaptureTask implements Runnable {
    /**
     * Width over height of an ID-1 card (85.6 x 54 mm).
     */
    public static final float CARD_RATIO = 85.6f / 54f;

    /**
     * All capture state lives in this fragment; the task only reads and writes its fields.
     */
    public final CameraFragment camera;

    public CaptureTask(CameraFragment camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        // A still capture already in progress is left to finish.
        if (camera.captureState != CameraFragment.STATE_PREVIEW) {
            return;
        }
        // Frames are not scored while the picture is taken; the card screen turns detection on
        // again.
        boolean detection = camera.detectionEnabled;
        camera.setDetectionEnabled(false);
        Bitmap frame = camera.getPreviewBitmap();
        // A null or recycled frame leaves nothing to capture. Scoring is restored, and the error
        // is shown through runOnUiThread because this code is not on the UI thread.
        if (StringUtils.isNullOrRecycled(frame)) {
            camera.setDetectionEnabled(detection);
            Activity activity = camera.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new ShowMessageRunnable(activity, camera.getString(Strings.cameraError)));
            }
            return;
        }
        // The still request runs on the camera thread; without one (the camera is closed) no
        // picture is taken and detection goes on.
        Handler handler = camera.cameraHandler;
        if (handler == null) {
            camera.setDetectionEnabled(detection);
            return;
        }
        // The bitmaps of an earlier capture are released first, so both fields are replaced
        // together from the same frame.
        camera.releaseBitmaps();
        camera.primaryBitmap = frame;
        camera.secondaryBitmap = cropCard(frame);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is posted only after both bitmaps are stored, so submitCapture finds them
                // in place on the camera thread.
                camera.submitCapture();
            }
        });
    }

    /**
     * The card area in the middle of a frame: 90 % of its width at the card's ratio, no higher
     * than the frame. E.g. a 1080x1920 frame gives 972x613 from (54, 653).
     */
    public static Bitmap cropCard(Bitmap frame) {
        int width = (int) (frame.getWidth() * 0.9f);
        // The cap matters for wide frames: 1920x1080 gives width 1728, whose card height of 1090
        // is cut to 1080, with top 0.
        int height = Math.min(frame.getHeight(), Math.round(width / CARD_RATIO));
        int left = (frame.getWidth() - width) / 2;
        int top = (frame.getHeight() - height) / 2;
        return Bitmap.createBitmap(frame, left, top, width, height);
    }
}
