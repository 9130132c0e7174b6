package flow;

/**
 * Receives the portrait screen's switch-camera button (CaptureFragment.modeListener).
 */
public interface ModeListener {
    /**
     * Called on the UI thread when the user asks for the other camera.
     */
    void onSwitchCamera();
}
