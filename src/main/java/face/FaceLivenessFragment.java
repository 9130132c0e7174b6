/*
 * Looks up the overlay's views once in onViewCreated and keeps them in public fields that the face
 * camera reads and resizes directly. The overlay must therefore exist before the camera lays out
 * its preview; if it does not, that resizing throws and is only logged. Verdicts arrive as a_2
 * values and are mapped to string resources, and the countdown arrives in whole seconds. listener
 * is set from outside and is used only to report a timeout.
 */
package face;

import ai.icenter.face3d.native_lib.Utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.BaseCaptureFragment;
import listener.DataListener;
import res.Ids;
import res.Layouts;
import res.Strings;

/**
 * Overlay of the ADVANCED face cameras. The face camera sizes topView, previewView and bottomView
 * (children of one vertical LinearLayout) and bottomPanel around its preview, and moves guideView
 * (the oval, in previewView) by its bottom margin. Statuses and the countdown are shown as text.
 */
public class FaceLivenessFragment
        extends BaseCaptureFragment {
    /**
     * Receives onFaceCaptureFailed when a TIME_EXCEED verdict is shown; it may stay null.
     */
    public DataListener listener;

    public View topView;
    public View previewView;
    public View bottomView;
    public View bottomPanel;
    public View guideView;
    public TextView hintView;
    public TextView statusView;
    public TextView countdownView;

    /**
     * The arguments are an empty Bundle; nothing is passed in, and listener has to be set after
     * creation.
     */
    public static FaceLivenessFragment newInstance() {
        Bundle args = new Bundle();
        FaceLivenessFragment fragment = new FaceLivenessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.faceLiveness, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fields stay null until this runs, which is why updateStatus and updateCountdown test
        // their view first.
        super.onViewCreated(view, savedInstanceState);
        topView = view.findViewById(Ids.faceTopView);
        previewView = view.findViewById(Ids.facePreviewView);
        bottomView = view.findViewById(Ids.faceBottomView);
        bottomPanel = view.findViewById(Ids.faceBottomPanel);
        guideView = view.findViewById(Ids.faceGuideView);
        hintView = view.findViewById(Ids.faceHintView);
        statusView = view.findViewById(Ids.faceStatusText);
        countdownView = view.findViewById(Ids.faceCountdownText);
    }

    /**
     * Shows the hint for the engine's latest verdict. Results can arrive before the view exists
     * or after it is gone; those are dropped. TIME_EXCEED also ends the capture through listener.
     */
    public void updateStatus(Utils.a_2 status) {
        if (statusView == null) return;
        int text;
        // The four position verdicts share one move hint, so FACE_LEFT and FACE_BOTTOM show the
        // same text. Any verdict not listed falls through to the general guide hint.
        switch (status) {
            case FIT:
                text = Strings.faceHintFit;
                break;
            case NO_FACE:
                text = Strings.faceHintNoFace;
                break;
            case FACE_DARK:
                text = Strings.faceHintDark;
                break;
            case FACE_BLUR:
                text = Strings.faceHintBlur;
                break;
            case FACE_NEAR:
                text = Strings.faceHintNear;
                break;
            case FACE_FAR:
                text = Strings.faceHintFar;
                break;
            case FACE_LEFT:
            case FACE_TOP:
            case FACE_RIGHT:
            case FACE_BOTTOM:
                text = Strings.faceHintMove;
                break;
            case TIME_EXCEED:
                text = Strings.faceHintTimeout;
                break;
            default:
                text = Strings.faceGuideHint;
                break;
        }
        statusView.setText(text);
        // The text is set first, and getString turns the same resource into the reported reason,
        // so the user sees exactly the reason passed on.
        if (status == Utils.a_2.TIME_EXCEED && listener != null) {
            listener.onFaceCaptureFailed(getString(text));
        }
    }

    /**
     * Shows the seconds left of the capture session.
     */
    public void updateCountdown(int seconds) {
        if (countdownView == null) return;
        // The number fills the format argument of the faceCountdown resource and is shown as
        // given, zero included.
        countdownView.setText(getString(Strings.faceCountdown, seconds));
    }
}
