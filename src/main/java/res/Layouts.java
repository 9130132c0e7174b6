/*
 * Ids of layout resources, for LayoutInflater.inflate or Activity.setContentView; the view ids in
 * Ids only resolve to views inside a layout that declares them.
 */
package res;

import resources.R;

/**
 * Resource ids by name; each constant is the generated R value.
 */
public final class Layouts {
    public static final int activityWebView = R.layout.activityWebView;
    public static final int basicCameraFragment = R.layout.basicCameraFragment;
    public static final int cameraFragment = R.layout.cameraFragment;
    public static final int capture_fragment = R.layout.capture_fragment;
    public static final int card_scan = R.layout.card_scan;
    public static final int dialogLoading = R.layout.dialogLoading;
    public static final int document_intro = R.layout.document_intro;
    public static final int error_dialog = R.layout.error_dialog;
    public static final int faceCapture = R.layout.faceCapture;
    public static final int faceHelp = R.layout.faceHelp;
    public static final int faceInstruction = R.layout.faceInstruction;
    public static final int faceLiveness = R.layout.faceLiveness;
    public static final int faceVideo = R.layout.faceVideo;
    public static final int face_intro = R.layout.face_intro;
    public static final int qr_scan = R.layout.qr_scan;
    public static final int rear_scan = R.layout.rear_scan;
    /**
     * This constant's name does not match its resource: it reads R.layout.idg_activity, so
     * renaming or searching for that layout has to go by the right-hand side.
     */
    public static final int vnpt_activity_identity = R.layout.idg_activity;

    private Layouts() {
    }
}
