/*
 * Shows the face help layout and turns a tap on its one button into an onHelpClosed call on
 * whatever listener the host stored in the public field.
 */
package face;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.camera.BaseCaptureFragment;
import res.Ids;
import res.Layouts;

/**
 * Face help of HELP_V2: how to hold the phone for the face capture, and a button that closes it.
 */
public class HelpFragment
        extends BaseCaptureFragment {
    public interface HelpListener {
        void onHelpClosed();
    }

    public HelpListener listener;

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.faceHelp, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(Ids.faceHelpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that isDoubleClick flags returns here, so it is neither logged nor passed
                // on; with no listener set, a tap is only logged.
                if (isDoubleClick()) return;
                logClick(v);
                if (listener != null) listener.onHelpClosed();
            }
        });
    }
}
