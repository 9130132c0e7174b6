/*
 * FIRST is 0 and SECOND is 1. Layout code compares those getValue() codes with the resource
 * integers.
 */
package config;

/**
 * Which of the two back buttons a layout shows; compared with the integer resources
 * backButtonPosition, back_icon_position and viewMode.
 */
public enum ButtonPosition {
    FIRST(0),
    SECOND(1);

    private final int value;

    ButtonPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
