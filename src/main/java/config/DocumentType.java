/*
 * Codes 0 to 4 follow declaration order; AppConfig.documentType starts at IDENTITY_CARD's 0.
 */
package config;

/**
 * Document the user is asked to capture, passed as the DOCUMENT_TYPE extra.
 */
public enum DocumentType {
    IDENTITY_CARD(0),
    IDENTITY_CARD_CHIP(1),
    MILITARY_CARD(2),
    PASSPORT(3),
    DRIVER_LICENSE(4);

    private final int value;

    DocumentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
