/*
 * Codes start at 1, so a zero in AppConfig.cameraType matches neither constant.
 */
package config;

/**
 * Camera API in use: the Camera1 fallback or Camera2.
 */
public enum CameraType {
    CAMERA1(1),
    CAMERA2(2);

    private final int value;

    CameraType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
