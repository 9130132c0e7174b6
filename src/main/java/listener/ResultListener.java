/*
 * One call per scored frame, carrying only the engine's status value.
 */
package listener;

import ai.icenter.face3d.native_lib.Utils;

/**
 * Receives the face engine's verdict for each scored preview frame.
 */
public interface ResultListener {
    void onFaceResult(Utils.a_2 status);
}
