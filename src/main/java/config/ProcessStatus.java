/*
 * Codes 0 to 6 follow declaration order. AppConfig.lastStep starts at None's 0 and keeps a code
 * from this list.
 */
package config;

/**
 * Last step reached in a launch, reported with the result.
 */
public enum ProcessStatus {
    None(0),
    Processing(1),
    Done(2),
    Capture_Front(3),
    Preview_Front(4),
    Capture_Face_Basic(5),
    Preview_Face_Basic(6);

    private final int value;

    ProcessStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
