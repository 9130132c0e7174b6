/*
 * A one-method callback for when the preview is ready.
 */
package app.camera;

/**
 * Told once the camera preview runs and CameraFragment.previewSize holds its final value.
 */
public interface PreviewReadyListener {
    void onReady();
}
