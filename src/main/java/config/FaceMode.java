/*
 * getValue() gives the int kept in AppConfig.faceMode, which starts at FACE_FULL's 0.
 */
package config;

/**
 * Face oval version: FACE_FULL takes the near, far and 3D portraits, FACE_FAR only the far one.
 */
public enum FaceMode {
    FACE_FULL(0),
    FACE_FAR(1);

    private final int value;

    FaceMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
