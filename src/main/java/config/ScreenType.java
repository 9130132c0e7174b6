/*
 * Each constant carries a lowercase string that getValue() returns. That string, not the
 * constant's name, is what is stored and logged, so renaming a constant leaves the logs unchanged
 * while editing a string changes them.
 */
package config;

/**
 * Screen name written to AppConfig.currentScreen and prefixed to each click log line.
 */
public enum ScreenType {
    FRONT_SCREEN("front_screen"),
    PREVIEW_FRONT_SCREEN("preview_front_screen"),
    PORTRAIT_BASIC_SCREEN("portrait_basic_screen"),
    PREVIEW_PORTRAIT_BASIC_SCREEN("preview_portrait_basic_screen");

    private final String value;

    ScreenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
