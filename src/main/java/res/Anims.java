/*
 * Gathers the two animation resource ids under one class of named int constants that cannot be
 * instantiated.
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Anims {
    public static final int enter = R.anim.enter;
    public static final int exit = R.anim.exit;

    private Anims() {
    }
}
