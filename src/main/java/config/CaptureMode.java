/*
 * getValue() gives the int kept in AppConfig.captureMode, which starts at STANDARD's 0.
 */
package config;

/**
 * Face capture flow: the STANDARD still portrait or the ADVANCED guided face camera.
 */
public enum CaptureMode {
    STANDARD(0),
    ADVANCED(1);

    private final int value;

    CaptureMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
