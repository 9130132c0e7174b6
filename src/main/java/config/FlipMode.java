/*
 * Codes rise from None (0) to Advance (3) in declaration order; AppConfig.flipMode starts at None.
 */
package config;

/**
 * How the back side of a card is checked while the card is flipped in front of the camera.
 */
public enum FlipMode {
    None(0),
    Basic(1),
    MediumFlip(2),
    Advance(3);

    private final int value;

    FlipMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
