/*
 * Runs a front-camera face capture screen: when the preview texture appears it fits a 4:3 preview
 * band into the fragment view, sizes the guide fragment's top, preview and bottom views to match,
 * and opens the first front-facing camera at a fixed 320x240 preview. Each frame goes to a
 * FramePreviewCallback bound to this fragment. The callback reads mode, the crop rectangles,
 * rotationDegrees and mirrorScale from here, and writes back fitFrameCount, lastFitFrame and, when
 * recording, capturedFrames. processCapturedImages turns the collected imagePaths into the
 * captureCallback result, and runs when the recorder finishes or a frame scores TIME_EXCEED. The
 * camera and recorder are released in onDestroyView, and the wrappers' d calls run at teardown.
 */
package face.capture;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telviren.idg.sdk.activity.BaseIdgActivity;
import com.telviren.idg.sdk.view.AutoFitTextureViewV2;

import app.camera.BaseCaptureFragment;
import config.AppConfig;
import face.FaceLivenessFragment;
import listener.CaptureCallback;
import listener.ResultListener;
import recorder.Mp4VideoRecorder;
import recorder.VideoRecorder;
import res.Dimens;
import res.Layouts;
import res.Strings;
import res.Ids;
import util.FileUtils;
import util.PreviewDimensions;
import util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceCaptureFragment
        extends BaseCaptureFragment {
    public String logTag = "Face3D_" + FaceCaptureFragment.class.getSimpleName();
    public static final int DEFAULT_INDEX = Camera.CameraInfo.CAMERA_FACING_BACK;

    public AutoFitTextureViewV2 textureView;
    public Camera camera;
    /**
     * FramePreviewCallback crops with farCropRect for 0, nearCropRect for 1, and uses the whole
     * rotated frame for any other value; getImageFile names files "far" for 0 and "near" for
     * anything else.
     */
    public int mode = 0; // far capture
    /**
     * All three rectangles are set by computeCropRects and are in the coordinates of the unrotated
     * 320x240 preview frame, not of the screen.
     */
    public Rect previewRect;
    public Rect farCropRect;
    public Rect nearCropRect;

    /**
     * Only startVideoRecording creates this list, so it stays null unless AppConfig.recordVideo is
     * set; FramePreviewCallback appends to it only under that same flag.
     */
    public List<Bitmap> capturedFrames;
    /**
     * The unrotated preview frame of the latest FIT result. FaceCaptureTask crops the far and
     * near images from it.
     */
    public Bitmap lastFitFrame;
    public VideoRecorder videoRecorder;
    public CaptureCallback captureCallback;
    public ResultListener resultListener;
    public CardWrapper.a_2 frontCard;
    public CardWrapper.a_2 backCard;
    /**
     * processCapturedImages reads entry 0 as the far image path and entry 1 as the near one, and
     * passes entry 2 through as the third callback argument.
     */
    public List<String> imagePaths;
    /**
     * FramePreviewCallback rotates each frame by rotationDegrees and then scales x by mirrorScale,
     * so -1 mirrors the rotated frame horizontally.
     */
    public float rotationDegrees = 270;
    public float mirrorScale = -1;
    /**
     * Counts consecutive frames scored FIT; any other score resets it to zero, and a run of six
     * starts a FaceCaptureTask.
     */
    public int fitFrameCount = 0;
    /**
     * Set from the fragment view's measured size the first time a texture appears, then kept for
     * any later texture.
     */
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;

    public static FaceCaptureFragment newInstance() {
        Bundle args = new Bundle();
        FaceCaptureFragment inst = new FaceCaptureFragment();
        inst.setArguments(args);
        return inst;
    }

    public FaceCaptureFragment() {
        imagePaths = new ArrayList<>();
    }

    public static boolean setBusy(FaceCaptureFragment fragment, boolean busy) {
        return busy;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both wrappers are set up before the texture listener is installed, so this runs before
        // any preview frame reaches Face3DWrapper.g.
        Face3DWrapper.c(
                requireContext(),
                new Face3DConfig(120)
        );
        CardWrapper.c(requireContext());
        textureView = view.findViewById(Ids.textureView);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Only the first texture measures the view; a recreated texture reuses the stored
                // size and ignores the width and height passed in.
                if (surfaceWidth == 0 || surfaceHeight == 0) {
                    surfaceWidth = view.getMeasuredWidth();
                    surfaceHeight = view.getMeasuredHeight();
                }
                PreviewDimensions.width = surfaceWidth;
                // The band is as wide as the view and 4:3 tall, so a 1080-wide view gives 1440;
                // setAspectRatio is passed height first, then width.
                PreviewDimensions.height = (int) (PreviewDimensions.width * 1.3333334f);
                textureView.setAspectRatio(PreviewDimensions.height, PreviewDimensions.width);

                // Since the preview width equals the surface width, this works out to a quarter of
                // the spare height: a 1080x2160 view with a 1440 preview leaves 720, so about 180
                // goes above and about 540 below.
                int topViewHeight = (int) ((((float) surfaceHeight / surfaceWidth) - ((float) PreviewDimensions.height / PreviewDimensions.width)) * surfaceWidth *
                        (1 / 4f));
                textureView.setTopMargin(topViewHeight);
                int textureHeight = PreviewDimensions.height;
                // Negative when the view is shorter than the preview band; only bottomPanel clamps
                // it at zero.
                int bottomViewHeight = surfaceHeight - textureHeight - topViewHeight;
                FaceLivenessFragment guideFragment = ((BaseIdgActivity) getActivity()).guideFragment;
                // A missing guide view or layout params of another type are only printed, and the
                // camera is still started below.
                try {
                    LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) guideFragment.topView.getLayoutParams();
                    topParams.height = topViewHeight;
                    guideFragment.topView.setLayoutParams(topParams);
                    LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) guideFragment.previewView.getLayoutParams();
                    previewParams.height = textureHeight;
                    guideFragment.previewView.setLayoutParams(previewParams);
                    LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) guideFragment.bottomView.getLayoutParams();
                    bottomParams.height = bottomViewHeight;
                    guideFragment.bottomView.setLayoutParams(bottomParams);
                    guideFragment.bottomPanel.getLayoutParams().height = Math.max(bottomViewHeight, 0);
                    guideFragment.bottomPanel.requestLayout();
                    RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) guideFragment.guideView.getLayoutParams();
                    guideParams.bottomMargin = guideFragment.getResources().getDimensionPixelSize(Dimens.guideBottomMargin);
                    guideFragment.guideView.setLayoutParams(guideParams);
                    guideFragment.hintView.animate().alpha(0.0f).setDuration(3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Deferred to a later UI-thread message, after the layout changes above have been
                // requested.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stays -1 when the device reports no camera or none faces front;
                        // otherwise the first front-facing index is used.
                        int index = -1;
                        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            int cameraCount = Camera.getNumberOfCameras();
                            for (int c = 0; c < cameraCount; ++c) {
                                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                                Camera.getCameraInfo(c, cameraInfo);
                                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    index = c;
                                    break;
                                }
                            }
                        }

                        // With no front camera, or a failed open, camera stays null and a dialog
                        // says so. The calls below then fail inside their try blocks and are only
                        // logged. A camera this fragment already holds stays in use.
                        if (index == -1) {
                            showErrorDialog(getResources().getString(Strings.noFrontCamera));
                        } else {
                            try {
                                camera = Camera.open(index);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                if (camera == null)
                                    showErrorDialog(getResources().getString(Strings.cameraError));
                            }
                        }

                        // Stops a preview that may already be running on this camera before the
                        // texture and parameters are reset; a failure here is only printed.
                        if (textureView.getSurfaceTexture() != null) {
                            try {
                                camera.stopPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            // setDisplayOrientation turns only the on-screen preview; preview
                            // frame bytes stay in sensor orientation, so FramePreviewCallback
                            // rotates each frame itself.
                            camera.setDisplayOrientation(90);
                            camera.setPreviewTexture(textureView.getSurfaceTexture());

                            Camera.Parameters parameters = camera.getParameters();
                            // This fixed 320x240 size must match the constants in
                            // computeCropRects, which lay out the crop rectangles in a frame of
                            // exactly that size.
                            parameters.setPreviewSize(320, 240);
                            Log.d(logTag, "openCamera() preview size: 320x240");
                            camera.setParameters(parameters);
                            // Recording starts before the preview callback is set, so
                            // capturedFrames already exists when the first frame is appended.
                            if (AppConfig.recordVideo)
                                startVideoRecording(parameters.getPreviewSize().width,
                                        parameters.getPreviewSize().height);
                            // Must run before setPreviewCallback, because in modes 0 and 1 the
                            // callback reads farCropRect or nearCropRect on every frame.
                            computeCropRects();
                            camera.setPreviewCallback(new FramePreviewCallback(FaceCaptureFragment.this));
                            camera.startPreview();
                        } catch (Exception e) {
                            Log.d(logTag, "Error starting camera preview: " + e.getMessage());
                        }
                        if (camera != null) {
                            // A camera without this picture size refuses it; the preview frames
                            // that are scored do not depend on it.
                            try {
                                Camera.Parameters parameters = camera.getParameters();
                                parameters.setPictureSize(1280, 720);
                                Log.d(logTag, "openCamera() picture size: "
                                        + "$STILL_READER_MAX_EDGE x $STILL_READER_MIN_EDGE");
                                camera.setParameters(parameters);
                            } catch (RuntimeException e) {
                                Log.d(logTag, "Picture size not set: " + e.getMessage());
                            }
                        }
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The texture is released; a new one starts the preview again when it is available.
                // A camera that onDestroyView released already refuses the stop.
                try {
                    if (camera != null) camera.stopPreview();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    /**
     * A "jpg" request gets a mode-specific name, e.g. "near_portrait_preview" in mode 1; any other
     * type gets a path that FileUtils.createFilePath builds from "3DFace_portrait" and the type.
     */
    public final File getImageFile(String imageType) {
        String modeString = (mode == 0) ? "far" : "near";
        if (imageType.equals("jpg")) {
            String imageName = modeString + "_portrait_preview";
            return new File(FileUtils.getImagePath(getContext(), imageName));
        } else {
            return new File(FileUtils.createFilePath(getContext(), "3DFace_portrait", imageType));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.faceCapture, container, false);
    }

    /**
     * Sets up an Mp4VideoRecorder for frames of the given size, writing to the "video_face.mp4"
     * path from FileUtils.getVideoPath; when the recorder finishes it calls processCapturedImages.
     */
    public final void startVideoRecording(int videoWidth, int videoHeight) {
        videoRecorder = new Mp4VideoRecorder();
        videoRecorder.outputFile = FileUtils.getVideoPath(getCaptureActivity(),
                "video_face.mp4");
        videoRecorder.videoHeight = videoHeight;
        videoRecorder.videoWidth = videoWidth;
        videoRecorder.start();
        videoRecorder.listener = new VideoRecorder.Listener() {
            @Override
            public void onFinished() {
                processCapturedImages(FaceCaptureFragment.this);
            }
        };
        // Synchronized because FramePreviewCallback appends frames to this list while the recorder
        // consumes them.
        capturedFrames = Collections.synchronizedList(new ArrayList<Bitmap>());
        capturedFrames.clear();
        // The recorder takes its frames from this list as they come, and recycles each one once
        // encoded.
        videoRecorder.frames = capturedFrames;
    }

    /**
     * Does nothing when captureCallback is null. Otherwise the callback receives paths in the
     * order near, far, third. With AppConfig.verifyCardImages set, the near and far images each go
     * through StringUtils.prepareImage and CardWrapper.e first, into frontCard and backCard.
     */
    public static void processCapturedImages(FaceCaptureFragment fragment) {
        CardConfig currentConfig = new CardConfig(false, 0);
        if (fragment.captureCallback != null) {
            if (fragment.imagePaths != null && fragment.imagePaths.size() >= 3) {
                if (fragment.captureCallback != null) {
                    if (AppConfig.verifyCardImages) {
                        Bitmap nearBitmap = BitmapFactory.decodeFile(fragment.imagePaths.get(1));
                        Bitmap farBitmap = BitmapFactory.decodeFile(fragment.imagePaths.get(0));
                        fragment.frontCard = CardWrapper.e(
                                StringUtils.prepareImage(nearBitmap),
                                currentConfig
                        );
                        fragment.backCard = CardWrapper.e(
                                StringUtils.prepareImage(farBitmap),
                                currentConfig);

                        // Only the first non-null frontCard fills AppConfig.cardInfo; a value
                        // already present is kept.
                        if (StringUtils.isEmpty(AppConfig.cardInfo) && fragment.frontCard != null) {
                            AppConfig.cardInfo = fragment.frontCard.b();
                        }
                        if (fragment.frontCard != null && fragment.backCard != null) {
                            nearBitmap = StringUtils.toBitmap(fragment.frontCard.a());
                            farBitmap = StringUtils.toBitmap(fragment.backCard.a());
                            // The files at paths 1 and 0 are overwritten with the a() bitmaps only
                            // when both results exist and the two bitmaps differ; otherwise the
                            // originals stay.
                            if (!StringUtils.sameBitmaps(nearBitmap, farBitmap)) {
                                FileUtils.saveBitmap(fragment.getActivity(),
                                        fragment.imagePaths.get(1),
                                        nearBitmap);
                                FileUtils.saveBitmap(fragment.getActivity(),
                                        fragment.imagePaths.get(0),
                                        farBitmap);
                            }
                        }
                    }
                    fragment.captureCallback.onImagesCaptured(
                            fragment.imagePaths.get(1),
                            fragment.imagePaths.get(0),
                            fragment.imagePaths.get(2));
                }
            } else if (fragment.captureCallback != null) {
                // With fewer than three paths, or a null list, leftover entries are dropped and
                // the callback gets three nulls.
                if (fragment.imagePaths != null) fragment.imagePaths.clear();
                fragment.captureCallback.onImagesCaptured(null, null, null);
            }

        }
    }

    /**
     * For a 1080x1440 band, previewRect is 320 wide, so it covers the whole 0..320 x 0..240 frame.
     * The far crop is its centred 65% by 58%, 208x139 at (56,50)-(264,189). The near crop is its
     * full width by 88% height, 320x211 at (0,14)-(320,225).
     */
    public final void computeCropRects() {
        try {
            // Used as the horizontal span of previewRect, centred in the 320 columns, while the
            // rectangle always takes all 240 rows.
            int previewRectHeight = (int) ((float) PreviewDimensions.height / PreviewDimensions.width * 240f);
            previewRect = new Rect(
                    (320 - previewRectHeight) / 2,
                    0,
                    (320 + previewRectHeight) / 2,
                    240);

            int farRectWidth = (int) ((previewRect.width()) * 0.65f);
            int farRectHeight = (int) ((previewRect.height()) * 0.58f);
            int nearRectWidth = (int) ((previewRect.width()) * 1.0f);
            int nearRectHeight = (int) ((previewRect.height()) * 0.88f);

            farCropRect = new Rect(
                    previewRect.left + (previewRect.width() - farRectWidth) / 2,
                    previewRect.top + (previewRect.height() - farRectHeight) / 2,
                    previewRect.left + (previewRect.width() + farRectWidth) / 2,
                    previewRect.top + (previewRect.height() + farRectHeight) / 2);

            nearCropRect = new Rect(
                    previewRect.left + (previewRect.width() - nearRectWidth) / 2,
                    previewRect.top + (previewRect.height() - nearRectHeight) / 2,
                    previewRect.left + (previewRect.width() + nearRectWidth) / 2,
                    previewRect.top + (previewRect.height() + nearRectHeight) / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (camera != null) {
            // Clearing the callback before release means no further frame reaches
            // FramePreviewCallback, which reads and writes this fragment's fields.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
        }

        // Only a recording session created a recorder, so there is nothing to release otherwise.
        if (AppConfig.recordVideo) {
            if (videoRecorder != null) videoRecorder.release();
        }

        Face3DWrapper.d();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Face3DWrapper.d();
        CardWrapper.d();
    }
}
