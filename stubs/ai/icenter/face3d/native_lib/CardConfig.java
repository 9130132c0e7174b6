// Stand-in for the on-device face/card engine (ai.icenter.face3d.native_lib), which no package
// registry serves.
package ai.icenter.face3d.native_lib;

/**
 * Options for CardWrapper.e and CardWrapper.f.
 */
public class CardConfig {
    /** When set, f accepts only a card that is placed well (FIT), not merely present. */
    public final boolean strict;
    /** Pixels kept around the content box when e crops a card. */
    public final int margin;

    public CardConfig(boolean strict, int margin) {
        this.strict = strict;
        this.margin = margin;
    }
}
