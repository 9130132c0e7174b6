package listener;

import ai.icenter.face3d.native_lib.Utils;

/**
 * Receives the card engine's status for each scored preview frame of the document camera.
 */
public interface ActionListener {
    /**
     * @param status  the engine's status for the frame (a card status, FIT or TIME_EXCEED)
     * @param hasCard false only when the frame shows no card (NO_CARD)
     * @param index   document side of the frame: 0 front, 1 rear
     */
    void onFrameStatus(Utils.a_2 status, boolean hasCard, int index);
}
