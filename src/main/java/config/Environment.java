/*
 * AppConfig.livenessType holds one of these codes and starts at NONE, so no check runs until a
 * launch changes it.
 */
package config;

/**
 * Face liveness check: NONE skips it, iBETA selects the certified endpoints, STANDARD the others.
 */
public enum Environment {
    NONE(0),
    STANDARD(1),
    iBETA(2);

    private final int value;

    Environment(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
