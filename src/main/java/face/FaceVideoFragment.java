/*
 * Sets up the engine and texture listener when the view is created. The camera opens once both the
 * surface and the background thread exist. After the capture session is configured, two
 * main-thread runnables reschedule themselves: frameTick hands frames to the background thread,
 * and countdownTick counts seconds. Results come back to onFrameResult, which keeps the FIT
 * streak, and capture saves the files in the background. onPause stops both loops and closes the
 * camera, so a resume starts a new session unless a capture already happened. The flags here are
 * written only on the main thread.
 */
package face;

import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.telviren.idg.sdk.activity.BaseIdgActivity;
import com.telviren.idg.sdk.view.AutoFitTextureViewV2;

import app.camera.BaseCaptureFragment;
import config.AppConfig;
import face.capture.FaceCaptureTask;
import listener.CaptureCallback;
import listener.DataListener;
import listener.ResultListener;
import recorder.Mp4VideoRecorder;
import recorder.VideoRecorder;
import res.Ids;
import res.Layouts;
import res.Strings;
import util.FileUtils;

import java.util.Collections;
import java.util.List;

/**
 * 3D face camera on Camera2 (API 28 and up). Ten times a second an upright 240x320 copy of the
 * front camera's preview is scored by Face3DWrapper.g on the background thread; each verdict goes
 * to listener, and six FIT frames in a row capture the far and near portraits and the 3D file
 * from the latest FIT frame, like FaceCaptureFragment. The session lasts Face3DConfig's seconds,
 * counted down through dataListener; running out, or TIME_EXCEED from the engine, fails it.
 */
public class FaceVideoFragment
        extends BaseCaptureFragment {
    public static final String TAG = "Face3D_FaceVideoFragment";
    /**
     * The gap between frame grabs. A grab is skipped while the previous frame is still being
     * scored, so the real rate can be lower.
     */
    public static final long FRAME_INTERVAL_MS = 100L;

    /**
     * Gets the near, far and 3D paths, or three nulls.
     */
    public CaptureCallback callback;
    /**
     * Gets every verdict except TIME_EXCEED.
     */
    public ResultListener listener;
    /**
     * Gets the countdown and the failure reason.
     */
    public DataListener dataListener;
    /**
     * Frames are scored and the countdown runs only while set. The preview sets it when it starts;
     * capture and failure clear it.
     */
    public boolean captureEnabled = false;

    public AutoFitTextureViewV2 textureView;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public Size previewSize;
    /**
     * Built with 120 and passed to Face3DWrapper.c; its seconds field sets the session length.
     */
    public Face3DConfig config = new Face3DConfig(120);
    /**
     * Runs the ticks, engine results and delivery on the main thread; onPause removes every
     * message queued on it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public VideoRecorder videoRecorder;
    /**
     * The latest frame that scored FIT, which capture crops from. It is replaced on each FIT and
     * not cleared when a frame misses.
     */
    public Bitmap lastFitFrame;
    /**
     * Counts consecutive FIT verdicts; any other verdict resets it to zero.
     */
    public int fitFrameCount = 0;
    public int secondsLeft = 0;
    /**
     * True while a frame is on the background thread. frameTick sends no new frame until
     * onFrameResult clears it, so at most one frame is scored at a time.
     */
    public boolean scoring = false;
    /** Set once the far, near and 3D files are taken; the fragment makes one capture. */
    public boolean captured = false;

    public static FaceVideoFragment newInstance() {
        Bundle args = new Bundle();
        FaceVideoFragment fragment = new FaceVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.faceCapture, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called before the camera can open, so no frame is scored first; onDestroyView pairs it
        // with Face3DWrapper.d.
        Face3DWrapper.c(requireContext(), config);
        textureView = view.findViewById(Ids.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Layout comes first, so the view's ratio and margin are set before frames arrive.
                // openCamera returns early if the background thread is not running yet, and
                // onResume opens the camera later in that case.
                layoutPreview(view);
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets TextureView release the SurfaceTexture; the camera itself is
                // closed in onPause, not here.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread is started first because openCamera does nothing while backgroundHandler is
        // null. If the surface is not ready yet, onSurfaceTextureAvailable opens the camera
        // instead.
        startBackgroundThread();
        if (textureView.isAvailable()) openCamera();
    }

    @Override
    public void onPause() {
        // Scoring is disabled and queued ticks are removed before the camera closes. A frame
        // already on the background thread still posts its result, and onFrameResult drops it
        // because captureEnabled is false.
        captureEnabled = false;
        mainHandler.removeCallbacksAndMessages(null);
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The recorder survives pause and resume and is released only when the view goes.
        if (videoRecorder != null) videoRecorder.release();
        Face3DWrapper.d();
    }

    /**
     * A 4:3 preview as wide as the screen, a quarter of the height left over above it; the
     * overlay's views are sized to match, as FaceCaptureFragment does.
     */
    public void layoutPreview(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // For a 1080 x 2340 view: preview 1440, top (2340 - 1440) / 4 = 225, bottom 2340 - 1440 -
        // 225 = 675. The bottom panel gets the same 675. Measured sizes are used, so this must run
        // after the root view is measured.
        int previewHeight = (int) (width * 1.3333334f);
        int topHeight = Math.max((height - previewHeight) / 4, 0);
        int bottomHeight = Math.max(height - previewHeight - topHeight, 0);
        // Passed long edge first, so a portrait width of 1080 measures 1080 x 1440, matching
        // previewHeight.
        textureView.setAspectRatio(previewHeight, width);
        textureView.setTopMargin(topHeight);
        // The host must be a BaseIdgActivity; this cast sits outside the try below.
        FaceLivenessFragment guide = ((BaseIdgActivity) getActivity()).guideFragment;
        // Layout failures are only logged, so the camera still opens.
        try {
            setHeight(guide.topView, topHeight);
            setHeight(guide.previewView, previewHeight);
            setHeight(guide.bottomView, bottomHeight);
            setHeight(guide.bottomPanel, bottomHeight);
            guide.hintView.animate().alpha(0.0f).setDuration(3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the height into the view's existing params and sets them again, which triggers a new
     * layout. A view without params throws, and layoutPreview's catch takes it.
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Opens the first front camera. Without one the error dialog is shown, as on the Camera1
     * path.
     */
    public void openCamera() {
        // Returns when a camera is already open or the background thread is missing, so the two
        // callers (surface ready, resume) open it only once.
        if (cameraDevice != null || backgroundHandler == null) return;
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            // Stops at the first id whose lens faces front; the preview size comes from the sizes
            // offered for SurfaceTexture output.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class));
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                showErrorDialog(getResources().getString(Strings.noFrontCamera));
                return;
            }
            // The callbacks run on backgroundHandler, so startPreview runs there too.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The field is cleared so that a later openCamera, for example from onResume,
                    // can open the camera again.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.d(TAG, "camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            // A missing camera permission or an access error is only logged; no dialog is shown.
            Log.d(TAG, "openCamera: " + e.getMessage());
        }
    }

    /**
     * The largest 4:3 size up to 1280 wide, else the first size offered.
     */
    public static Size choosePreviewSize(Size[] sizes) {
        Size best = null;
        for (Size size : sizes) {
            // From 1920x1440, 1280x960, 1280x720 and 640x480, 1280x960 wins. 1920 is too wide, and
            // 1280x720 is not 4:3 (1280*3 = 3840, 720*4 = 2880).
            if (size.getWidth() * 3 == size.getHeight() * 4 && size.getWidth() <= 1280
                    && (best == null || size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        // With no 4:3 size up to 1280 wide, the first offered size is used, whatever its ratio.
        return best != null ? best : sizes[0];
    }

    /**
     * Reached only from onOpened, and the camera is opened only once the surface texture is
     * available, so getSurfaceTexture has a texture here.
     */
    public void startPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer takes the camera size, and TextureView scales the frames to the size set
            // by layoutPreview.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // Focus adjusts on its own for the whole preview; no separate focus request is sent.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have closed during configuration (onPause); the session is
                    // then left unused.
                    if (cameraDevice == null) return;
                    captureSession = session;
                    try {
                        // Frames only feed the texture. They reach the engine through getBitmap in
                        // frameTick, not through a capture callback, which is null here.
                        session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                        // Posted to the main thread because startSession reads the context and
                        // schedules the main-thread ticks.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startSession();
                            }
                        });
                    } catch (CameraAccessException e) {
                        Log.d(TAG, "preview: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d(TAG, "preview session failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.d(TAG, "startPreview: " + e.getMessage());
        }
    }

    public void closeCamera() {
        // The session is closed before the device. Both fields are cleared so that openCamera can
        // run again after a resume.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Starts scoring, the countdown and, with AppConfig.recordVideo, the recording of the scored
     * frames.
     */
    public void startSession() {
        // One capture per fragment: a resume after it starts no second session.
        if (getContext() == null || captured) return;
        // Reset for each session: a session restarted after a pause begins with the full time and
        // no FIT streak.
        captureEnabled = true;
        scoring = false;
        fitFrameCount = 0;
        secondsLeft = config.seconds;
        // Created once per fragment, so a session restarted after a pause adds its frames to the
        // same recorder.
        if (AppConfig.recordVideo && videoRecorder == null) {
            videoRecorder = new Mp4VideoRecorder();
            videoRecorder.outputFile = FileUtils.getVideoPath(requireContext(), "video_face.mp4");
            // 240 x 320 is the size frameTick grabs, so recorded frames need no scaling.
            videoRecorder.videoWidth = 240;
            videoRecorder.videoHeight = 320;
            videoRecorder.start();
        }
        // The full count shows at once, and the first decrement comes one second later.
        if (dataListener != null) dataListener.onCountdown(secondsLeft);
        mainHandler.postDelayed(countdownTick, 1000L);
        mainHandler.postDelayed(frameTick, FRAME_INTERVAL_MS);
    }

    public final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // With 3 seconds, 3 shows at start, then 2, 1 and 0; at 0, fail runs and this runnable
            // stops rescheduling. While disabled, it reschedules without counting until onPause
            // clears the handler.
            if (captureEnabled) {
                secondsLeft--;
                if (dataListener != null) dataListener.onCountdown(secondsLeft);
                if (secondsLeft <= 0) {
                    fail(getString(Strings.faceHintTimeout));
                    return;
                }
            }
            mainHandler.postDelayed(this, 1000L);
        }
    };

    public final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            // A frame is grabbed only when none is in flight and the background thread runs.
            // Otherwise this tick is skipped, but the next one is still scheduled.
            if (captureEnabled && !scoring && backgroundHandler != null) {
                // getBitmap scales the view's current content to 240 x 320, so the engine gets the
                // preview as it is shown.
                final Bitmap frame = textureView.getBitmap(240, 320);
                if (frame != null) {
                    scoring = true;
                    // The recorder gets its own copy; the original goes to the engine and may
                    // become lastFitFrame.
                    if (videoRecorder != null) videoRecorder.frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
                    backgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final Utils.a_2 result = Face3DWrapper.g(frame);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onFrameResult(frame, result);
                                }
                            });
                        }
                    });
                }
            }
            // Rescheduled every time; only removeCallbacksAndMessages in onPause ends the loop.
            mainHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public void onFrameResult(Bitmap frame, Utils.a_2 result) {
        // Cleared first, so the next tick may send a frame even when this result is dropped.
        scoring = false;
        // Results that arrive after capture, failure or a pause are ignored here.
        if (!captureEnabled) return;
        if (result == Utils.a_2.TIME_EXCEED) {
            // The engine's timeout ends the session with the verdict's name as the reason, and
            // listener does not see it.
            fail(result.name());
            return;
        }
        if (listener != null) listener.onFaceResult(result);
        if (result == Utils.a_2.FIT) {
            ++fitFrameCount;
            lastFitFrame = frame;
        } else {
            fitFrameCount = 0;
        }
        // FIT, FIT, NO_FACE and then six FITs counts 1, 2, 0, 1 ... 6, and the sixth FIT starts
        // capture from that frame.
        if (fitFrameCount >= 6) {
            // Face3DWrapper.f is called and the streak reset before capture begins.
            Face3DWrapper.f();
            fitFrameCount = 0;
            capture();
        }
    }

    public void fail(String reason) {
        // Stops scoring and the countdown's decrements. The reason is the timeout string for the
        // countdown, or the a_2 name for the engine's own timeout.
        captureEnabled = false;
        if (dataListener != null) dataListener.onFaceCaptureFailed(reason);
    }

    /**
     * Crops far (the middle 58 % x 65 %) and near (88 % x 100 %) from the latest FIT frame, the
     * upright counterparts of FaceCaptureFragment's crop rects, and saves them with the 3D file on
     * the background thread. The callback gets near, far, 3D on the main thread, after the
     * recording is finished when there is one; a failed save gives three nulls.
     */
    public void capture() {
        // Both flags are set before the background work is posted, so later results are ignored
        // and a resume starts no new session.
        captureEnabled = false;
        captured = true;
        final Bitmap frame = lastFitFrame;
        // Taken here, while the fragment is attached; on the background thread the fragment may be
        // detached, and requireContext would throw.
        final Context context = requireContext().getApplicationContext();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                List<String> paths = null;
                try {
                    Bitmap far = cropCenter(frame, 0.58f, 0.65f);
                    Bitmap near = cropCenter(frame, 0.88f, 1.0f);
                    // saveImages gets far first and near second. The returned list is read below
                    // as index 1, 0, 2 to give near, far and 3D.
                    paths = FaceCaptureTask.saveImages(context, far, near);
                } catch (Exception e) {
                    Log.d(TAG, "capture: " + e.getMessage());
                }
                final List<String> saved = paths;
                final Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) return;
                        if (saved != null) {
                            callback.onImagesCaptured(saved.get(1), saved.get(0), saved.get(2));
                        } else {
                            callback.onImagesCaptured(null, null, null);
                        }
                    }
                };
                // With a recorder, delivery waits for finish() and runs from its onFinished;
                // without one, it is posted to the main thread.
                if (videoRecorder != null) {
                    videoRecorder.listener = new VideoRecorder.Listener() {
                        @Override
                        public void onFinished() {
                            deliver.run();
                        }
                    };
                    videoRecorder.finish();
                } else {
                    mainHandler.post(deliver);
                }
            }
        });
    }

    public static Bitmap cropCenter(Bitmap frame, float widthShare, float heightShare) {
        // Shares must lie in 0..1 and give at least one pixel, or createBitmap throws. Near on a
        // 240 x 320 frame: 0.88*240 truncates to 211 and 1.0*320 gives 320, so the origin is ((240
        // - 211)/2, 0) = (14, 0).
        int w = (int) (frame.getWidth() * widthShare);
        int h = (int) (frame.getHeight() * heightShare);
        return Bitmap.createBitmap(frame, (frame.getWidth() - w) / 2, (frame.getHeight() - h) / 2, w, h);
    }
}
