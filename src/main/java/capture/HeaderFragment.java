/*
 * Shows the face intro layout. A start click is reported to the FlowListener through
 * onFaceHelpClosed, and the host uses that call to swap the portrait UI back in.
 */
package capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.camera.BaseCaptureFragment;
import flow.FlowListener;
import res.Ids;
import res.Layouts;

/**
 * Intro of the standard face capture: tells the user how to take the portrait and waits for the
 * start button.
 */
public class HeaderFragment extends BaseCaptureFragment {
    public FlowListener listener;
    public Button startButton;

    /**
     * The public constructor is empty; the host sets listener directly after creating the
     * fragment.
     */
    public HeaderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.face_intro, container, false);
        startButton = rootView.findViewById(Ids.faceIntroStartButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks within a second of the last one are dropped, so the face capture is
                // started once.
                if (isDoubleClick()) {
                    return;
                }
                // Only clicks that pass the double-click check are logged and forwarded. With no
                // listener, the click does nothing more.
                logClick(v);
                if (listener != null) {
                    listener.onFaceHelpClosed();
                }
            }
        });
        return rootView;
    }
}
