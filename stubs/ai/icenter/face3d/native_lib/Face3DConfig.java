// Stand-in for the on-device face/card engine (ai.icenter.face3d.native_lib), which no package
// registry serves.
package ai.icenter.face3d.native_lib;

/**
 * Options for Face3DWrapper.c.
 */
public class Face3DConfig {
    /** Seconds a face session may last before Face3DWrapper.g reports TIME_EXCEED. */
    public final int seconds;

    public Face3DConfig(int seconds) {
        this.seconds = seconds;
    }
}
