/*
 * FRONT (1) is declared before BACK (0), so ordinal() and getValue() differ; use getValue().
 */
package config;

/**
 * Camera facing; the values match android.hardware.Camera.CameraInfo.CAMERA_FACING_*.
 */
public enum CameraPosition {
    FRONT(1),
    BACK(0);

    private final int value;

    CameraPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
