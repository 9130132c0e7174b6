/*
 * A Camera1 fragment that runs the preview and capture. onResume starts the background thread and
 * opens the camera. openCamera and surfaceCreated both call startPreview, so the preview starts
 * when the later of camera and surface is ready. onPreviewFrame keeps each NV21 frame and, one at
 * a time, converts and scores it on the background thread. takePicture converts the kept frame
 * into a full and a preview bitmap, and deliver routes them to the activity's fragment for
 * currentStep.
 */
package camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import java.io.IOException;
import java.util.List;

import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;
import app.camera.BaseCaptureFragment;
import app.camera.CaptureTask;
import config.ResultStep;
import listener.ActionListener;
import res.Ids;
import res.Layouts;
import res.Strings;
import util.PreviewFrame;

/**
 * Camera1 (android.hardware.Camera) fragment, used where the Camera2 CameraFragment is not, for
 * documents and for the standard face capture. The preview runs on a SurfaceView. Each preview
 * frame is kept for takePicture and, outside the portrait step, scored by the card engine for
 * captureListener.
 */
public class BasicCameraFragment extends BaseCaptureFragment
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String logTag = "IDG_" + BasicCameraFragment.class.getSimpleName();

    /**
     * Facing of the camera to open: Camera.CameraInfo.CAMERA_FACING_BACK (documents) or
     * CAMERA_FACING_FRONT. Changed between closeCamera and openCamera to switch cameras.
     */
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Receives the card status of each scored preview frame, like CameraFragment.captureListener.
     */
    public ActionListener captureListener;
    /**
     * Preview frames are scored only while this is set.
     */
    public boolean detectionEnabled = true;
    /**
     * The open device, or null. openCamera and closeCamera test it, so calling either twice does
     * nothing the second time.
     */
    public Camera camera;
    /**
     * Id of the open camera, or -1 when no camera has the wanted facing and Camera.open() chose
     * the first back camera.
     */
    public int cameraId = -1;
    public SurfaceView surfaceView;
    /**
     * This is true between surfaceCreated and surfaceDestroyed. openCamera starts the preview only
     * while it is set; otherwise surfaceCreated starts it.
     */
    public boolean surfaceReady = false;
    /**
     * Degrees the preview is turned clockwise on screen (Camera.setDisplayOrientation).
     */
    public int displayOrientation = 90;
    /**
     * Degrees a frame is turned clockwise to stand upright. It equals displayOrientation for a
     * back camera; the front preview is mirrored, so there the two differ.
     */
    public int frameRotation = 90;
    /**
     * The width and height are read back from the camera after setParameters, so they are the size
     * frames really have; toBitmap needs them to decode NV21.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Last NV21 preview frame; takePicture turns it into the picture.
     */
    public volatile byte[] lastFrame;
    /**
     * Set while one frame is scored. Frames that arrive meanwhile are skipped.
     */
    public volatile boolean detecting = false;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public BasicCameraFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.basicCameraFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        surfaceView = view.findViewById(Ids.cameraSurfaceView);
        // The surface callbacks drive surfaceReady and the start and stop of the preview.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Frames are converted and scored on this thread.
        startBackgroundThread();
        // Opening the camera after the thread exists lets the first frames be scored.
        openCamera();
    }

    @Override
    public void onPause() {
        // The camera is closed before the thread stops, so its preview callback is removed first.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * Opens the camera of cameraFacing and starts its preview once the surface exists. Without
     * the camera permission nothing is opened: the activity asks for it, and onResume runs again
     * after its dialog. A camera that cannot be opened only shows a message.
     */
    public void openCamera() {
        // An open camera or a detached fragment returns at once, so repeated onResume calls do not
        // open a second camera.
        if (camera != null || getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Camera.open throws a RuntimeException when the camera is in use or cannot be connected.
        try {
            cameraId = findCamera(cameraFacing);
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            Log.e(logTag, "Cannot open camera", e);
            // The field is left null so the next onResume tries again.
            camera = null;
            showToast(getString(Strings.cameraError));
            return;
        }
        // Camera.open() without an id returns null on a device with no back camera.
        if (camera == null) {
            showToast(getString(Strings.noCameraFound));
            return;
        }
        try {
            setupParameters();
        } catch (RuntimeException e) {
            // The camera keeps its default parameters.
            Log.e(logTag, "Cannot set camera parameters", e);
        }
        // From here every frame reaches onPreviewFrame; closeCamera removes the callback.
        camera.setPreviewCallback(this);
        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (surfaceReady) {
            startPreview();
        }
    }

    /**
     * Stops the preview and releases the camera. Safe to call when no camera is open.
     */
    public void closeCamera() {
        if (camera == null) {
            return;
        }
        // The callback is removed before release so no frame arrives for a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // Clearing the kept frame makes takePicture show the camera error instead of using a frame
        // from a closed camera.
        lastFrame = null;
    }

    /**
     * Index of the first camera with the given facing, or -1 when there is none.
     */
    public static int findCamera(int facing) {
        // One CameraInfo object is reused for every index.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turns the preview upright for the current display rotation and picks the largest preview
     * size within 1280x720, which keeps frames small enough to score often.
     */
    public final void setupParameters() {
        // With cameraId -1 the rotations keep their former values, which are 90 at first.
        if (cameraId >= 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // getRotation gives 0 to 3 for 0, 90, 180 and 270 degrees, so multiplying by 90 gives
            // degrees.
            int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front preview is mirrored, so its turn is counted the other way.
                frameRotation = (info.orientation + degrees) % 360;
                displayOrientation = (360 - frameRotation) % 360;
            } else {
                // Adding 360 keeps the result non-negative: a back sensor at 90 gives 90 in
                // portrait and 0 when the display is turned 90 degrees.
                frameRotation = (info.orientation - degrees + 360) % 360;
                displayOrientation = frameRotation;
            }
        }
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        // The size with the largest area within the bounds wins, e.g. 1280x720 from 1920x1080,
        // 1280x720 and 640x480. If none fits, the camera's default size stays.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= 1280 && size.height <= 720
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        // NV21 is the format toBitmap decodes.
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The focus mode is set only if it is supported, since setParameters throws on an
        // unsupported value and the whole setup would then fall back to defaults.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // The size is read back rather than taken from best, so it also holds when no size fit.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
    }

    /**
     * Binds the preview to the SurfaceView and starts it. A failure only shows the camera error,
     * and the camera stays open.
     */
    public final void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(logTag, "Cannot start preview", e);
            showToast(getString(Strings.cameraError));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before the check, so an openCamera that runs later also starts the
        // preview.
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview size is fixed in openCamera; the SurfaceView scales the preview to its size.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview must stop before the surface goes away. The camera stays open, and the next
        // surfaceCreated restarts the preview on it.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Keeps each frame for takePicture. Outside the portrait and result steps the frame is also
     * scored on the background thread, one at a time, and the status goes to captureListener on
     * the UI thread with index 1 on the rear step and 0 otherwise.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // The frame is stored before any check, so takePicture has a recent frame even while
        // scoring is off or busy.
        lastFrame = data;
        Handler handler = backgroundHandler;
        // currentStep is shared by all capture fragments, so the step of the screen now shown
        // decides the scoring.
        int step = BaseCaptureFragment.currentStep;
        if (!detectionEnabled || detecting || captureListener == null || handler == null
                || step == ResultStep.PORTRAIT.getValue() || step == ResultStep.RESULT.getValue()) {
            return;
        }
        // The flag is set before posting and cleared in the finally block, so at most one frame is
        // queued or scored at a time, even when conversion fails.
        detecting = true;
        final int index = step == ResultStep.REAR.getValue() ? 1 : 0;
        // The size is copied now, so the posted work decodes with the values that match this
        // frame.
        final int width = frameWidth;
        final int height = frameHeight;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap frame = toBitmap(data, width, height);
                    if (frame == null) {
                        return;
                    }
                    final Utils.a_2 status = CardWrapper.g(frame);
                    // The frame is recycled right after scoring; only the status leaves this
                    // thread.
                    frame.recycle();
                    // The listener and activity are read once here, because the fragment may
                    // detach or the listener may change before the UI runnable runs.
                    final ActionListener listener = captureListener;
                    Activity activity = getActivity();
                    if (status != null && listener != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // hasCard is true for every status except NO_CARD.
                                listener.onFrameStatus(status, status != Utils.a_2.NO_CARD, index);
                            }
                        });
                    }
                } finally {
                    detecting = false;
                }
            }
        });
    }

    /**
     * Takes the last preview frame as the picture. The upright frame is the full image; the
     * preview image is its upper 70 % for a face (where the face guide is) or the card area in
     * its middle for a document. Both go to the fragment of the current step on the background
     * thread.
     */
    public void takePicture(final boolean isFace) {
        // Frames are not scored once the picture is taken; the card screens turn detection on
        // again for the next side or a retake.
        detectionEnabled = false;
        // The frame and size are copied now, so a newer preview frame cannot replace the one being
        // captured.
        final byte[] frame = lastFrame;
        final int width = frameWidth;
        final int height = frameHeight;
        if (frame == null) {
            showToast(getString(Strings.cameraError));
            return;
        }
        Runnable capture = new Runnable() {
            @Override
            public void run() {
                Bitmap full = toBitmap(frame, width, height);
                if (full == null) {
                    return;
                }
                // For a face, a 720x1280 upright frame gives a 720x896 preview.
                Bitmap preview = isFace
                        ? Bitmap.createBitmap(full, 0, 0, full.getWidth(), (int) (full.getHeight() * 0.7f))
                        : CaptureTask.cropCard(full);
                deliver(full, preview);
            }
        };
        Handler handler = backgroundHandler;
        if (handler != null) {
            handler.post(capture);
        } else {
            // Without a background handler, the capture runs on the calling thread.
            capture.run();
        }
    }

    /**
     * Hands (full, preview) to the fragment of the current step, as CameraFragment's still
     * capture does: front card, rear card, or the portrait screen (preview as the face image, a
     * copy of full as its card bitmap). At any other step both are recycled.
     */
    public final void deliver(Bitmap full, Bitmap preview) {
        BaseIdgActivity activity = getCaptureActivity();
        int step = BaseCaptureFragment.currentStep;
        if (activity != null && step == ResultStep.FRONT.getValue() && activity.frontCapture != null) {
            activity.frontCapture.onImagesCaptured(full, preview);
        } else if (activity != null && step == ResultStep.REAR.getValue() && activity.rearCapture != null) {
            activity.rearCapture.onImagesCaptured(full, preview);
        } else if (activity != null && step == ResultStep.PORTRAIT.getValue() && activity.portraitCapture != null) {
            // setFaceImage keeps its own copy of the face image.
            activity.portraitCapture.setFaceImage(preview);
            // The copy lets full be recycled at once while the portrait screen keeps its own
            // bitmap.
            activity.portraitCapture.cardBitmap = full.copy(Bitmap.Config.ARGB_8888, false);
            full.recycle();
        } else {
            // With no receiving fragment, nothing else holds the pair, so both are recycled here.
            full.recycle();
            preview.recycle();
        }
    }

    /**
     * NV21 frame to an upright ARGB bitmap (through a JPEG of quality 90), or null when the frame
     * cannot be decoded.
     */
    public final Bitmap toBitmap(byte[] nv21, int width, int height) {
        // A missing frame or an unset size gives null before any decoding.
        if (nv21 == null || width <= 0 || height <= 0) {
            return null;
        }
        // frameRotation is passed so the bitmap comes out upright for the camera in use.
        return new PreviewFrame(nv21, width, height, ImageFormat.NV21, frameRotation).getImageData();
    }
}
