/*
 * Codes 0 to 4 follow declaration order: INIT, then FRONT, REAR, PORTRAIT and RESULT.
 */
package config;

/**
 * Step whose fragment receives the next captured images (BaseCaptureFragment.currentStep).
 */
public enum ResultStep {
    INIT(0),
    FRONT(1),
    REAR(2),
    PORTRAIT(3),
    RESULT(4);

    private final int value;

    ResultStep(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
