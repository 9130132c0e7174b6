/*
 * Paths arrive near first, then far, then 3D, unlike imagePaths' far, near, 3D order.
 */
package listener;

/**
 * Receives the saved face images of an ADVANCED capture. All three paths are null when the
 * capture produced no images, which the host treats as a failed capture.
 */
public interface CaptureCallback {
    void onImagesCaptured(String nearPath, String farPath, String scan3dPath);
}
