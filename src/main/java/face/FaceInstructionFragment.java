/*
 * Inflates Layouts.faceInstruction without attaching it, leaving that to the fragment manager. All
 * other behaviour comes from BaseCaptureFragment.
 */
package face;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.camera.BaseCaptureFragment;
import res.Layouts;

/**
 * Short written instructions for the face capture.
 */
public class FaceInstructionFragment
        extends BaseCaptureFragment {
    /**
     * Public and empty, so the system can recreate the fragment.
     */
    public FaceInstructionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.faceInstruction, container, false);
    }
}
