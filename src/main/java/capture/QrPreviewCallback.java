/*
 * Sits between the Camera1 preview and DocumentFragment. onPreviewFrame stores each frame under
 * this object's lock and then calls onFrameAvailable. decodeFrame, on the background thread, reads
 * the frame through getImageData and freezes it with keepFrame once a code is read. getFramingRect
 * reads the fragment's preview and window views to crop the frame, and the fragment sets and
 * clears the camera field without a lock.
 */
package capture;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;

/**
 * Preview callback of the QR screen's Camera1 preview: keeps the last raw frame (NV21), hands
 * each frame to DocumentFragment.onFrameAvailable, and maps the on-screen scan window into preview
 * coordinates. After keepFrame the kept frame no longer changes.
 */
public class QrPreviewCallback implements Camera.PreviewCallback {
    /**
     * Clockwise degrees the preview is turned by on screen (Camera.setDisplayOrientation).
     */
    public static final int DISPLAY_ORIENTATION = 90;

    public final DocumentFragment owner;
    public Camera camera;
    /**
     * Guarded by this object's lock, because the preview thread writes it and the background
     * thread reads it.
     */
    private byte[] imageData;
    /**
     * Once true it stays true for this instance; the fragment creates a new callback for each
     * view.
     */
    private boolean frameKept;

    public QrPreviewCallback(DocumentFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            // A kept frame is never replaced, and the fragment is no longer told about new frames.
            if (frameKept) {
                return;
            }
            imageData = data;
        }
        // Called outside the lock, so the fragment's work does not hold it.
        owner.onFrameAvailable();
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The last frame, or the kept one after keepFrame.
     */
    public synchronized byte[] getImageData() {
        return imageData;
    }

    /**
     * Makes frame the one getImageData returns from now on; later preview frames are dropped.
     */
    public synchronized void keepFrame(byte[] frame) {
        imageData = frame;
        frameKept = true;
    }

    /**
     * Maps the scan window, as it lies over the preview view, into the coordinates of a
     * previewWidth x previewHeight frame. The preview is shown turned 90 degrees clockwise and
     * stretched over the view, so the view's top-to-bottom axis is the frame's left-to-right one
     * and the view's right-to-left axis the frame's top-to-bottom one; e.g. on a 1080x1920 view
     * of a 1280x720 preview the window (240, 660, 840, 1260) gives (440, 160, 840, 560). Before
     * the views are laid out the whole frame is returned.
     */
    public Rect getFramingRect(int previewWidth, int previewHeight) {
        View previewView = owner.previewView;
        View scanWindow = owner.scanWindow;
        int viewWidth = previewView.getWidth();
        int viewHeight = previewView.getHeight();
        Rect frame = new Rect(0, 0, previewWidth, previewHeight);
        // Zero sizes mean layout has not happened yet. The check also keeps the divisions below
        // from dividing by zero.
        if (viewWidth == 0 || viewHeight == 0 || scanWindow.getWidth() == 0) {
            return frame;
        }
        int[] viewLocation = new int[2];
        int[] windowLocation = new int[2];
        previewView.getLocationInWindow(viewLocation);
        scanWindow.getLocationInWindow(windowLocation);
        int left = windowLocation[0] - viewLocation[0];
        int top = windowLocation[1] - viewLocation[1];
        int right = left + scanWindow.getWidth();
        int bottom = top + scanWindow.getHeight();

        // Integer division truncates, and a window reaching past the view is clipped by intersect.
        // For example, a window bottom of 2000 on a 1920-high view over a 1280-wide frame gives
        // right = 2000*1280/1920 = 1333, which is cut to 1280.
        Rect rect = new Rect(top * previewWidth / viewHeight,
                (viewWidth - right) * previewHeight / viewWidth,
                bottom * previewWidth / viewHeight,
                (viewWidth - left) * previewHeight / viewWidth);
        // When there is no overlap, intersect returns false and leaves rect unchanged, so the
        // whole frame is decoded instead.
        if (!rect.intersect(frame)) {
            return frame;
        }
        return rect;
    }
}
