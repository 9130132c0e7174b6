/*
 * Codes 0 to 2 are kept in AppConfig.helpVersion, which starts at DEFAULT's 0.
 */
package config;

/**
 * Which face help screen is shown; DEFAULT behaves like HELP_V1.
 */
public enum HelpVersion {
    DEFAULT(0),
    HELP_V1(1),
    HELP_V2(2);

    private final int value;

    HelpVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
