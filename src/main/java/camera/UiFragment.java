/*
 * The rear-side card screen. Detector statuses arrive through onCardStateChanged and set the hint,
 * the frame colour and the camera icon. The camera icon starts a capture on Camera2 or Camera1,
 * whose result returns through onImagesCaptured and switches the screen to its preview state. The
 * screen keeps its own copies of the pair; confirm hands them to imageListener, and retake
 * recycles them, turns detection back on and returns to live capture. View fields are nulled in
 * onDestroyView, so posted UI runnables check them first.
 */
package camera;

import ai.icenter.face3d.native_lib.Utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.camera.BaseCaptureFragment;
import app.camera.CaptureTask;
import com.telviren.idg.sdk.activity.BaseIdgActivity;
import config.AppConfig;
import config.FlipMode;
import config.ResultStep;
import res.Colors;
import res.Ids;
import res.Layouts;
import res.Strings;
import util.StringUtils;

/**
 * Back-side card screen, the twin of CardScanFragment for the rear image. State 1 is live capture:
 * detector statuses drive the hint and the frame colour, and the camera icon takes the picture.
 * State 2 previews the captured image; confirm hands it to ImageListener, retake returns to state 1.
 */
public class UiFragment extends BaseCaptureFragment {
    public TextView hintText;
    public LinearLayout cardBox;
    public ImageView cameraIcon;
    public RelativeLayout previewContainer;
    public ImageView previewImage;
    public LinearLayout captureButton;
    public LinearLayout retakeButton;
    /**
     * Copies of the last captured pair; the full one is handed over on confirm, the preview one
     * stays on screen until a retake or onDestroy recycles it.
     */
    public Bitmap lastFullBitmap;
    public Bitmap lastPreviewBitmap;

    /**
     * Receives the rear images once the user confirms them. The receiver owns both bitmaps.
     */
    public interface ImageListener {
        void onRearImages(Bitmap full, Bitmap preview);
    }

    /**
     * This may be null; confirm then only disables the button.
     */
    public ImageListener imageListener;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeated clicks are dropped first, for all three buttons.
            if (isDoubleClick()) {
                return;
            }
            int id = v.getId();
            if (id == Ids.captureButton) {
                // Disabled until the next preview, so one capture is confirmed only once.
                captureButton.setEnabled(false);
                Bitmap full = lastFullBitmap;
                // The field is cleared before the hand-over, so recycleBitmaps can no longer
                // recycle a bitmap the receiver now owns.
                lastFullBitmap = null;
                // The preview on screen keeps its own bitmap; the receiver gets a copy it may
                // recycle.
                Bitmap preview = StringUtils.isNullOrRecycled(lastPreviewBitmap) ? null : lastPreviewBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (imageListener != null) {
                    imageListener.onRearImages(full, preview);
                }
            } else if (id == Ids.retakeButton) {
                // The image view is cleared before its bitmap is recycled, so it never draws a
                // recycled bitmap.
                previewImage.setImageDrawable(null);
                recycleBitmaps();
                BaseIdgActivity activity = getCaptureActivity();
                // Camera2 detects through its controller, Camera1 through its module.
                if (activity != null && activity.ocrController != null) {
                    activity.ocrController.setDetectionEnabled(true);
                } else if (activity != null && activity.captureModule != null) {
                    activity.captureModule.detectionEnabled = true;
                }
                setScreenState(1);
            } else if (id == Ids.cameraIcon) {
                if (getCaptureActivity() != null) {
                    // Same capture paths as the front screen: CaptureTask on Camera2, the Camera1
                    // module otherwise. The images come back through onImagesCaptured.
                    if (StringUtils.isCamera2Supported()) {
                        // Each tap starts a new thread. CaptureTask returns at once unless the
                        // camera is in preview, so a tap during a capture does nothing.
                        new Thread(new CaptureTask(getCaptureActivity().ocrController)).start();
                    } else {
                        // false asks for the card crop as the preview, not the face crop.
                        getCaptureActivity().captureModule.takePicture(false);
                    }
                }
            }
            logClick(v);
        }
    };

    /**
     * The arguments bundle is empty; the screen takes its settings from AppConfig and currentStep.
     */
    public static UiFragment newInstance() {
        Bundle args = new Bundle();
        UiFragment fragment = new UiFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.rear_scan, container, false);
        // The camera delivers its next pictures to this screen.
        currentStep = ResultStep.REAR.getValue();
        hintText = rootView.findViewById(Ids.hintText);
        cardBox = rootView.findViewById(Ids.cardBox);
        cameraIcon = rootView.findViewById(Ids.cameraIcon);
        previewContainer = rootView.findViewById(Ids.previewContainer);
        previewImage = rootView.findViewById(Ids.previewImage);
        captureButton = rootView.findViewById(Ids.captureButton);
        retakeButton = rootView.findViewById(Ids.retakeButton);
        // The views are found first because setScreenState uses them.
        setScreenState(1);
        cameraIcon.setOnClickListener(clickListener);
        captureButton.setOnClickListener(clickListener);
        retakeButton.setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are nulled so UI runnables posted later see null and skip. The bitmaps live
        // on until onDestroy.
        hintText = null;
        cardBox = null;
        cameraIcon = null;
        previewContainer = null;
        previewImage = null;
        captureButton = null;
        retakeButton = null;
    }

    @Override
    public void onDestroy() {
        // This frees the copies still held, whether shown or waiting for confirm.
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * 1 is live capture, 2 the preview of the captured image; other values change nothing. Must run
     * on the UI thread.
     */
    public final void setScreenState(int state) {
        switch (state) {
            case 1:
                // Capture stays disabled until a new image is shown in state 2.
                captureButton.setEnabled(false);
                previewContainer.setVisibility(View.GONE);
                // The hint stays empty until the first detector status arrives.
                hintText.setText("");
                // In Advance flip mode the icon waits for a good detector status.
                cameraIcon.setVisibility(AppConfig.flipMode == FlipMode.Advance.getValue() ? View.GONE : View.VISIBLE);
                break;
            case 2:
                captureButton.setEnabled(true);
                cameraIcon.setVisibility(View.GONE);
                previewContainer.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Detector output for the back side: a hint for each problem, success colours otherwise. May be
     * called from any thread; the views are updated on the UI thread.
     */
    public void onCardStateChanged(Utils.a_2 cardStatus, boolean hasCard) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final int hint;
        // With no card, the waiting hint wins whatever the status says.
        if (!hasCard) {
            hint = Strings.hintWaiting;
        } else if (cardStatus == Utils.a_2.NO_CARD) {
            hint = Strings.hintNoCard;
        } else if (cardStatus == Utils.a_2.CARD_BLUR) {
            hint = Strings.hintCardBlur;
        } else if (cardStatus == Utils.a_2.CARD_NEAR) {
            hint = Strings.hintCardNear;
        } else if (cardStatus == Utils.a_2.CARD_FAR) {
            hint = Strings.hintCardFar;
        } else if (cardStatus == Utils.a_2.CARD_TILT) {
            hint = Strings.hintCardTilt;
        } else if (cardStatus == Utils.a_2.CARD_LEFT || cardStatus == Utils.a_2.CARD_TOP
                || cardStatus == Utils.a_2.CARD_RIGHT || cardStatus == Utils.a_2.CARD_BOTTOM) {
            // The four direction statuses share one hint.
            hint = Strings.hintCardMove;
        } else {
            // Any other status counts as success, so it lights the success colours and shows the
            // camera icon.
            hint = Strings.hintCardSuccess;
        }
        // Comparing resource ids tells success apart without a separate flag per branch.
        final boolean success = hint == Strings.hintCardSuccess;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may be gone by the time this runs.
                if (hintText == null) {
                    return;
                }
                hintText.setText(hint);
                hintText.setTextColor(ContextCompat.getColor(activity, success ? Colors.successText : Colors.errorText));
                int frameColor = ContextCompat.getColor(activity, success ? Colors.successFrame : Colors.errorFrame);
                if (cardBox.getBackground() != null) {
                    // mutate gives this box its own drawable state, so the colour filter does not
                    // tint other views that share the same background.
                    cardBox.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(frameColor, PorterDuff.Mode.SRC_ATOP));
                }
                // While the captured image is shown, the camera icon stays hidden whatever the
                // status.
                if (previewContainer.getVisibility() != View.VISIBLE) {
                    cameraIcon.setVisibility(success ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * The captured pair (full, preview). Both are copied and then recycled, so callers must not use
     * them afterwards; invalid input is ignored.
     */
    public void onImagesCaptured(Bitmap full, Bitmap preview) {
        if (StringUtils.isInvalid(full, preview)) {
            return;
        }
        // The old preview may still be on screen, so it is recycled on the UI thread only after
        // the new one replaces it. The old full bitmap is not shown and is recycled at once.
        final Bitmap oldPreview = lastPreviewBitmap;
        if (!StringUtils.isNullOrRecycled(lastFullBitmap)) {
            lastFullBitmap.recycle();
        }
        // Copies are taken before the inputs are recycled below; the screen keeps only these
        // copies.
        lastFullBitmap = full.copy(Bitmap.Config.ARGB_8888, false);
        lastPreviewBitmap = preview.copy(Bitmap.Config.ARGB_8888, false);
        final Bitmap shown = lastPreviewBitmap;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewImage == null) {
                        return;
                    }
                    setScreenState(2);
                    previewImage.setImageBitmap(shown);
                    // The former preview is off screen now.
                    if (!StringUtils.isNullOrRecycled(oldPreview)) {
                        oldPreview.recycle();
                    }
                }
            });
        }
        // The inputs are recycled even if no UI update was posted.
        full.recycle();
        preview.recycle();
    }

    /**
     * Each field is cleared after recycling, so nothing is recycled twice.
     */
    public final void recycleBitmaps() {
        if (!StringUtils.isNullOrRecycled(lastFullBitmap)) {
            lastFullBitmap.recycle();
        }
        lastFullBitmap = null;
        if (!StringUtils.isNullOrRecycled(lastPreviewBitmap)) {
            lastPreviewBitmap.recycle();
        }
        lastPreviewBitmap = null;
    }
}
