/*
 * Its one constant carries on_click, the string getValue() returns instead of the enum name.
 */
package config;

/**
 * Event name written into the click log.
 */
public enum EventType {
    ON_CLICK("on_click");

    private final String value;

    EventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
