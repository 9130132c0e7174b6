/*
 * Runs a camera2 preview in a TextureView, scores preview frames and takes still captures whose
 * bitmaps go to the hosting capture activity. Opening flows from onResume or setupTextureListener
 * to openCamera, which checks the permission, lets setUpCameraOutputs pick a camera and sizes, and
 * opens the device with callbacks on cameraThread; stateCallback then builds the session and
 * startPreview starts the repeating request. Texture updates reach scheduleDetection through
 * surfaceTextureListener, which posts detectFrame to cameraThread and reports its status to
 * captureListener on the UI thread. A still capture goes from submitCapture through
 * captureCallback's focus and exposure states to captureStillPicture, then unlockFocus returns to
 * preview. The camera objects, captureState and the flags are shared between the UI thread and
 * cameraThread, and cameraOpenCloseLock orders opening against closing.
 */
package app.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.FaceDetector;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.view.AutoFitTextureView;

import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import res.Ids;
import res.Layouts;
import res.Strings;
import config.AppConfig;
import config.CaptureMode;
import config.ResultStep;
import util.BitmapUtils;
import util.FileUtils;
import util.ShowMessageRunnable;
import util.StringUtils;
import listener.ActionListener;

public class CameraFragment
        extends BaseCaptureFragment
{
    /**
     * The permissions openCamera checks before opening; the same array and request code 1 are used
     * by the direct request and by PermissionDialogFragment.
     */
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    public AutoFitTextureView textureView;
    /**
     * Device, session and image-reader callbacks and detectFrame run on this thread's looper
     * through cameraHandler. onPause stops it and onResume starts a new one.
     */
    public HandlerThread cameraThread;
    /**
     * stopCameraThreads sets this to null; scheduleDetection reads it into a local and skips the
     * frame while it is null.
     */
    public Handler cameraHandler;

    /**
     * Started in onViewCreated and stopped with cameraThread, but onResume does not start it
     * again.
     */
    public HandlerThread previewThread;
    /**
     * Names the facing that setUpCameraOutputs skips, not the one it opens. It also decides the
     * size rules in setUpCameraOutputs and chooseOptimalSize and whether submitCapture waits for
     * focus.
     */
    public int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Set by setUpCameraOutputs to the chosen camera; openCamera runs the setup a second time
     * while it is null.
     */
    public String cameraId;
    /**
     * Non-null only between stateCallback.onOpened and closeCamera, onDisconnected or onError;
     * startPreview, createCameraPreviewSession and captureStillPicture return early while it is
     * null.
     */
    public CameraDevice cameraDevice;
    /**
     * Set by setUpCameraOutputs to at least 640x480; used as the SurfaceTexture buffer size and
     * for the view's aspect ratio.
     */
    public Size previewSize;
    /**
     * One permit: openCamera takes it before asking the system to open the device, and
     * stateCallback, or a failed open, gives it back. closeCamera takes and returns it, so it
     * waits out an open still in progress.
     */
    public final Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * Maps the display rotation from getRotation (0 to 3) to degrees used for the JPEG orientation
     * in captureStillPicture.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Built by createCameraPreviewSession for the preview surface. The focus and precapture
     * triggers that submitCapture, runPrecaptureSequence and unlockFocus set on it stay in it for
     * every later build until they are set again.
     */
    public CaptureRequest.Builder previewRequestBuilder = null;
    public CameraCaptureSession captureSession;
    /**
     * JPEG reader made by setUpCameraOutputs; its surface is the second session output and the
     * target of captureStillPicture.
     */
    public ImageReader imageReader;
    public boolean autoFocusSupported = false;
    /**
     * With secondaryBitmap, this must be set and not recycled when a still capture completes;
     * otherwise the capture hands on no images and only unlocks focus.
     */
    public Bitmap primaryBitmap;
    /**
     * The image checkFace searches for a face and captureStillPicture passes on as the cropped
     * image.
     */
    public Bitmap secondaryBitmap;
    /**
     * Read from SENSOR_ORIENTATION by setUpCameraOutputs and added into the JPEG orientation in
     * captureStillPicture.
     */
    public Integer sensorOrientation;

    // States of the still capture sequence.
    static final int STATE_PREVIEW = 0;
    /**
     * Entered from submitCapture for lenses other than BACK; captureCallback leaves it for
     * STATE_PICTURE_TAKEN or, through runPrecaptureSequence, for STATE_WAITING_PRECAPTURE.
     */
    private static final int STATE_WAITING_LOCK = 1;
    /**
     * Set by runPrecaptureSequence; left for STATE_WAITING_NON_PRECAPTURE once AE reports
     * PRECAPTURE, FLASH_REQUIRED or no state.
     */
    private static final int STATE_WAITING_PRECAPTURE = 2;
    /**
     * Waits for AE to leave PRECAPTURE before the still is taken.
     */
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    /**
     * Set just before captureStillPicture; scheduleDetection scores no frame until unlockFocus
     * returns to STATE_PREVIEW.
     */
    private static final int STATE_PICTURE_TAKEN = 4;
    /**
     * Written and read on cameraThread in captureCallback and read on the UI thread in
     * scheduleDetection.
     */
    public int captureState = STATE_PREVIEW;

    /**
     * Receives the card status of each scored preview frame (see detectFrame).
     */
    public ActionListener captureListener;
    /**
     * Document side the frames belong to, 0 front and 1 rear. It is passed on as the index of
     * onFrameStatus.
     */
    public int captureStep = 0;
    /**
     * Cleared while the activity holds capture, e.g. during its exit dialog. No frame is scored
     * then.
     */
    public boolean captureEnabled = true;
    /**
     * Preview frames go to the card engine only while this is set. newInstance sets it for the
     * document camera. A still capture through CaptureTask clears it and the card screen sets it
     * again.
     */
    public boolean detectionEnabled = false;
    /**
     * Set while one frame is scored on the camera thread. Frames that arrive meanwhile are
     * skipped.
     */
    public volatile boolean detecting = false;
    /**
     * True once the repeating preview request runs. previewReadyListener is told at that moment.
     */
    public boolean previewReady = false;
    /**
     * Told through notifyPreviewReady, on the UI thread, each time startPreview starts the
     * repeating request.
     */
    public PreviewReadyListener previewReadyListener;
    /**
     * Set by pausePreview and cleared when the repeating request runs again.
     */
    public boolean previewPaused = false;
    /**
     * When set, the face capture looks for a face in secondaryBitmap first (checkFace).
     */
    public boolean checkFaceEnabled = false;

    /**
     * Tag for the Log calls, built from the class's simple name.
     */
    public static final String logTag = "Face3D_" + CameraFragment.class.getSimpleName();

    static {
        SparseIntArray inverseOrientations = new SparseIntArray();
        // Example: display rotation 0 maps to 90 degrees and rotation 1 to 0.
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
        inverseOrientations.append(0, 270);
        inverseOrientations.append(1, 180);
        inverseOrientations.append(2, 90);
        inverseOrientations.append(3, 0);
    }

    /**
     * Registered on imageReader with cameraHandler. It leaves each image in the reader; the
     * bitmaps passed on by captureStillPicture come from primaryBitmap and secondaryBitmap
     * instead.
     */
    public final ImageReader.OnImageAvailableListener onImageAvailableListener
            = new ImageReader.OnImageAvailableListener()
    {

        @Override
        public void onImageAvailable(ImageReader _reader)
        {
            // nothing
        }

    };
    /**
     * Created in openCamera for each open and released by closeCamera; onDestroy also tries to
     * stop and reset it.
     */
    public MediaRecorder mediaRecorder;

    /**
     * The document camera. lensFacing holds the facing that setUpCameraOutputs skips, so FRONT
     * here opens the back camera, while a fragment made with the constructor keeps BACK and opens
     * the front camera for faces. Frame detection is on from the start.
     */
    public static CameraFragment newInstance()
    {
        Bundle args = new Bundle();
        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(args);
        fragment.lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
        fragment.detectionEnabled = true;
        return fragment;
    }

    /**
     * Flips lensFacing between FRONT and BACK, which flips the camera setUpCameraOutputs picks,
     * then closes the current camera and opens again through setupTextureListener. Any other
     * facing value is left as it is.
     */
    public void switchCamera()
    {
        if (this.lensFacing == CameraCharacteristics.LENS_FACING_BACK)
        {
            this.lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
        } else if (this.lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
        {
            this.lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        }
        // closeCamera runs first: it waits on cameraOpenCloseLock and clears the session, device
        // and reader before the new open.
        closeCamera();
        setupTextureListener();
    }

    public final void releaseBitmaps()
    {
        // Each bitmap is recycled and cleared only when StringUtils.isNullOrRecycled reports it as not
        // invalid.
        if (!StringUtils.isNullOrRecycled(this.primaryBitmap))
        {
            // The field is cleared after recycle, so the checks in captureStillPicture and
            // checkFace find no image.
            this.primaryBitmap.recycle();
            this.primaryBitmap = null;
        }
        if (!StringUtils.isNullOrRecycled(this.secondaryBitmap))
        {
            this.secondaryBitmap.recycle();
            this.secondaryBitmap = null;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater _inflater, ViewGroup container,
            Bundle _savedInstanceState)
    {
        // attachToRoot is false; the fragment manager adds the returned view to container.
        return _inflater.inflate(Layouts.cameraFragment, container, false);
    }

    @Override
    public void onViewCreated(View _view, Bundle _savedInstanceState)
    {
        super.onViewCreated(_view, _savedInstanceState);
        // cameraThread's handler receives camera device, session and image callbacks.
        cameraThread = new HandlerThread("CameraBackground");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        // Both threads carry the same name.
        previewThread = new HandlerThread("CameraBackground");
        previewThread.start();
        // A handler is created on the preview thread but not kept.
        new Handler(previewThread.getLooper());

        // onResume and setupTextureListener use this view to decide between opening now and
        // waiting for its surface.
        this.textureView = _view.findViewById(Ids.cameraTextureView);
    }

    /**
     * Picks the first camera, in getCameraIdList order, whose facing differs from lensFacing and
     * that has a stream configuration map, sets autoFocusSupported, imageReader, previewSize,
     * sensorOrientation, the view's aspect ratio and cameraId, and returns. If no camera fits,
     * cameraId keeps its old value. A NullPointerException anywhere inside shows
     * ErrorDialogFragment, whose OK finishes the activity.
     */
    public final void setUpCameraOutputs()
    {
        Activity activity = getActivity();
        // getActivity() is used without a null check; openCamera calls this only after seeing an
        // activity that is not finishing.
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            for (String cameraId : manager.getCameraIdList())
            {
                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraId);

                // Skip cameras facing the direction held in lensFacing.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing is not skipped here.
                if (facing != null && facing == this.lensFacing)
                {
                    continue;
                }
                int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                // Worked: modes {OFF} give false, {OFF, AUTO} give true and an empty array gives
                // false.
                this.autoFocusSupported = (afModes.length != 0) && (afModes.length != 1 || afModes[0] != CameraMetadata.CONTROL_AF_MODE_OFF);

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null)
                {
                    continue;
                }
                // For still image captures, we use the largest available size (area-capped for front lensFacing).
                Size largest;
                // With lensFacing FRONT the camera being set up is not front-facing, and
                // chooseOptimalSize caps the JPEG area; when it returns null the largest JPEG size
                // is taken below.
                if (this.lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    largest = chooseOptimalSize(map);
                } else
                {
                    largest = null;
                }
                if (largest == null)
                {
                    // AreaComparator orders by width times height, so max gives the largest area,
                    // e.g. 4000x3000 (12,000,000) over 3840x2160 (8,294,400).
                    largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                            new AreaComparator());
                }

                // Holds at most 2 JPEG images at a time. Its listener runs on cameraHandler.
                this.imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                        ImageFormat.JPEG, 2);
                this.imageReader.setOnImageAvailableListener(this.onImageAvailableListener, this.cameraHandler);
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

                // The order comes from PreviewSizeComparator, so the loop below takes the first
                // match in that order.
                Arrays.sort(sizes, new PreviewSizeComparator(this));

                Size size = null;
                if (sizes != null && sizes.length > 0)
                {
                    for (int i = 0, sizesLength = sizes.length; i < sizesLength; i++)
                    {
                        Size option = sizes[i];
                        // This test looks only at sizes[0] and lensFacing, not at option: with
                        // lensFacing BACK and a first size no wider than 800, the preview is fixed
                        // at 640x480 on the first pass.
                        if (sizes[0].getWidth() <= 800 && this.lensFacing == CameraCharacteristics.LENS_FACING_BACK)
                        {
                            size = new Size(640, 480);
                            break;
                        } else
                        {
                            int w = option.getWidth();
                            int h = option.getHeight();

                            // Otherwise the first size within 1280x720 whose float ratio equals
                            // 1.7777778F exactly is taken, e.g. 1280x720 gives 1280/720 =
                            // 1.7777778 and matches, while 960x720 gives 1.3333334 and is passed
                            // over.
                            if (w <= 1280 && h <= 720)
                            {
                                float ratio = ((float) w) / h;
                                if (ratio == 1.7777778F)
                                {
                                    size = new Size(w, h);
                                    break;
                                }
                            }
                        }
                    }
                }
                // With no match, previewSize keeps the value of an earlier call, if any.
                if (size != null)
                {
                    this.previewSize = size;
                }


                // Floor: a missing or smaller size becomes 640x480, e.g. 320x240 is replaced, and
                // so is 1280x400 because its height is below 480.
                if (this.previewSize == null || this.previewSize.getWidth() < 640 || this.previewSize.getHeight() < 480)
                {
                    this.previewSize = new Size(640, 480);
                }

                this.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // In portrait the ratio is passed height first, e.g. a 1280x720 preview calls
                // setAspectRatio(720, 1280).
                if (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE)
                {
                    textureView.setAspectRatio(this.previewSize.getWidth(), this.previewSize.getHeight());
                } else
                {
                    textureView.setAspectRatio(this.previewSize.getHeight(), this.previewSize.getWidth());
                }
                // Set last, once the fields above hold values for this camera.
                this.cameraId = cameraId;
                return;
                // We've found a viable camera and finished setting up member variables,
                // so we don't need to iterate through other available cameras.
            }
        } catch (CameraAccessException e)
        {
            // An access error leaves cameraId as it was; openCamera then runs the setup again and
            // shows noCameraFound if it is still null.
            e.printStackTrace();
        } catch (NullPointerException e)
        {
            // The dialog is added as a child of this fragment; its OK button finishes the
            // activity.
            String msgErr = getString(Strings.cameraError);
            CameraFragment.ErrorDialogFragment dialog = new CameraFragment.ErrorDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("message", msgErr);
            dialog.setArguments(arguments);
            dialog.show(getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Returns the JPEG size with the largest area not above PIC_MAX_AREA, or null when every size
     * is above it. Only called here with lensFacing FRONT, which sets the 1843200 cap. Worked:
     * with 1920x1080 (2,073,600) and 1280x960 (1,228,800), the first is over the cap and 1280x960
     * is returned.
     */
    public final Size chooseOptimalSize(StreamConfigurationMap map)
    {

        Size[] allSizes = map.getOutputSizes(ImageFormat.JPEG);
        long PIC_MAX_AREA;
        if (this.lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
        {
            PIC_MAX_AREA = 1843200L;
        } else
        {
            PIC_MAX_AREA = 921600L;
        }

        long largestArea = 0;
        Size largestSize = null;
        for (Size size : allSizes)
        {
            long area = (long) size.getWidth() * (long) size.getHeight();
            // Strictly greater keeps the first of two sizes with equal area.
            if (area <= PIC_MAX_AREA && area > largestArea)
            {
                largestSize = new Size(size.getWidth(), size.getHeight());
                largestArea = area;
            }
        }
        return largestSize;
    }

    /**
     * Checks the permission, runs setUpCameraOutputs on the calling thread and posts the rest to
     * the view's message queue, so configureTransform and the open run on the UI thread. Without
     * permission it shows PermissionDialogFragment when a rationale is due, otherwise requests
     * directly with code 1, and returns without opening.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera(final int width, final int height)
    {
        boolean hasPermissions = true;
        for (String perm : CAMERA_PERMISSIONS)
        {
            // The first missing permission ends the loop; CAMERA_PERMISSIONS holds one entry, so
            // this checks CAMERA alone.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), perm) != PackageManager.PERMISSION_GRANTED)
            {
                hasPermissions = false;
                break;
            }
        }

        if (!hasPermissions)
        {
            boolean shouldShowRequestPermissionRationale = false;
            for (String perm : CAMERA_PERMISSIONS)
            {
                if (this.shouldShowRequestPermissionRationale(perm))
                {
                    shouldShowRequestPermissionRationale = true;
                    break;
                }
            }
            if (shouldShowRequestPermissionRationale)
            {
                // Show permission explanation dialog...
                new CameraFragment.PermissionDialogFragment().show(getChildFragmentManager(), "dialog");
            } else
            {
                // Request the permissions directly.
                this.requestPermissions(CAMERA_PERMISSIONS, 1);
            }
            return;
        }
        Activity activity = getActivity();
        // A detached or finishing activity opens nothing.
        if (activity != null && !activity.isFinishing())
        {
            setUpCameraOutputs();
            this.textureView.post(new Runnable()
            {
                @Override
                @SuppressLint("MissingPermission")
                public void run()
                {
                    // width and height are the texture size from the caller, not previewSize.
                    configureTransform(CameraFragment.this, width, height);
                    Activity activity = getActivity();
                    CameraManager manager = (CameraManager) (activity != null ? activity
                            .getSystemService(Context.CAMERA_SERVICE) : null);
                    try
                    {
                        // Waits up to 2500 ms for a close or an earlier open to hand the permit
                        // back; the RuntimeException on timeout is not caught in this method.
                        if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
                        {
                            throw new RuntimeException("Time out waiting to lock camera opening.");
                        }
                        // The permit is released on each early return, since no state callback
                        // will follow.
                        if (manager == null)
                        {
                            cameraOpenCloseLock.release();
                            return;
                        }
                        // A second setup attempt is made if the first found no camera. If it still
                        // finds none, a message is shown on the UI thread. Nothing was opened, so the
                        // permit goes back at once and a later closeCamera does not wait for it.
                        if (CameraFragment.this.cameraId == null)
                        {
                            setUpCameraOutputs();
                            if (CameraFragment.this.cameraId == null && getActivity() != null)
                            {
                                cameraOpenCloseLock.release();
                                getActivity().runOnUiThread(new ShowMessageRunnable(getActivity(), getResources().getString(Strings.noCameraFound)));
                                return;
                            }
                        }
                        // A new recorder is made for each open; closeCamera releases it.
                        mediaRecorder = new MediaRecorder();
                        // The permit stays taken here; stateCallback on cameraHandler releases it
                        // in onOpened, onDisconnected or onError.
                        manager.openCamera(cameraId, stateCallback, cameraHandler);
                        //wait 200ms before check camera
                        Thread.sleep(200);
                        try
                        {
                            //check if reopen camera success -> need have flash OFF
                            if (CameraFragment.this.previewRequestBuilder != null)
                            {
                                // closeCamera does not clear previewRequestBuilder, so it can be
                                // the one from an earlier session; the repeating request, without
                                // a listener, restarts only if a session exists by now.
                                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                                //restart preview
                                if (captureSession != null)
                                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } catch (CameraAccessException e)
                    {
                        // The device did not open, so no state callback will hand the permit back.
                        cameraOpenCloseLock.release();
                        e.printStackTrace();
                    } catch (InterruptedException e)
                    {
                        // An interrupt while waiting for the permit becomes an unchecked
                        // exception.
                        throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
                    }
                }
            });
        }
    }

    /**
     * Closes and forgets the session; the device stays open.
     */
    public final void closePreviewSession()
    {
        if (CameraFragment.this.captureSession != null)
        {
            CameraFragment.this.captureSession.close();
            CameraFragment.this.captureSession = null;
        }
    }

    public void closeCamera()
    {
        try
        {
            // Waits without a time limit until any open in progress has returned the permit.
            this.cameraOpenCloseLock.acquire();
            closePreviewSession();
            if (null != this.mediaRecorder)
            {
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        } finally
        {
            this.cameraOpenCloseLock.release();
        }

        try
        {
            // The device and reader are closed outside the lock; a Throwable from either close is
            // logged.
            if (null != this.cameraDevice)
            {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            // setUpCameraOutputs makes a new reader on the next open.
            if (null != this.imageReader)
            {
                this.imageReader.close();
                this.imageReader = null;
            }
        } catch (Throwable t)
        {
            Log.e(logTag, "Error closing camera", t);
        }
    }

    /**
     * quitSafely lets messages already due run before the looper ends, and join waits for the
     * thread; the fields are nulled only when the join completes.
     */
    public final void stopCameraThreads()
    {
        if (CameraFragment.this.cameraThread != null)
        {
            CameraFragment.this.cameraThread.quitSafely();
            try
            {
                CameraFragment.this.cameraThread.join();
                CameraFragment.this.cameraThread = null;
                CameraFragment.this.cameraHandler = null;
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if (CameraFragment.this.previewThread != null)
        {
            CameraFragment.this.previewThread.quitSafely();
            try
            {
                CameraFragment.this.previewThread.join();
                CameraFragment.this.previewThread = null;
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onPause stops the camera thread, so it is started again when the fragment comes back.
        if (cameraThread == null)
        {
            cameraThread = new HandlerThread("CameraBackground");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
        // Without a surface yet, surfaceTextureListener opens the camera once
        // onSurfaceTextureAvailable fires.
        if (textureView.isAvailable())
        {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else
        {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * The camera is closed before the thread that runs its callbacks is stopped.
     */
    @Override
    public void onPause()
    {
        closeCamera();
        stopCameraThreads();
        super.onPause();
    }

    /**
     * Repeats onPause's steps; after onPause they find no session, device, reader or thread left
     * to close.
     */
    @Override
    public void onStop()
    {
        closeCamera();
        stopCameraThreads();
        super.onStop();
    }

    /**
     * stopCameraThreads and closeCamera run again here. mediaRecorder is already null after an
     * earlier closeCamera, and stop on a recorder that never started throws into the catch, which
     * only prints.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopCameraThreads();
        try
        {
            if (null != this.mediaRecorder)
            {
                this.mediaRecorder.stop();
                this.mediaRecorder.reset();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        closeCamera();
        closePreviewSession();
    }

    /**
     * Called from onConfigured on cameraThread after captureSession is set. This repeating request
     * passes no listener, so captureCallback sees only results of requests that pass it: the
     * captures in submitCapture, runPrecaptureSequence and unlockFocus, and the repeating requests
     * set by getPreviewBitmap, unlockFocus and resumePreview.
     */
    public final void startPreview()
    {
        if (CameraFragment.this.cameraDevice == null)
        {
            return;
        }

        try
        {
            // CONTROL_MODE_AUTO makes the request's own AE, AF and AWB settings take effect.
            this.previewRequestBuilder.set(
                    CaptureRequest.CONTROL_MODE,
                    CameraMetadata.CONTROL_MODE_AUTO);

            CaptureRequest previewRequest = this.previewRequestBuilder.build();
            // Finally, we start displaying the camera preview.
            captureSession.setRepeatingRequest(previewRequest, null,
                    CameraFragment.this.cameraHandler);
            // Reached only when setRepeatingRequest did not throw.
            notifyPreviewReady();
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on cameraHandler. Each callback hands back the permit openCamera took; on disconnect or
     * error the device is closed and cleared, so no session is created for it.
     */
    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback()
    {

        @Override
        public void onOpened(CameraDevice currentCameraDevice)
        {
            cameraOpenCloseLock.release();
            cameraDevice = currentCameraDevice;
            // cameraDevice is set before the session is built, since createCameraPreviewSession
            // returns early while it is null.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice currentCameraDevice)
        {
            cameraOpenCloseLock.release();
            currentCameraDevice.close();
            CameraFragment.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice currentCameraDevice, int error)
        {
            cameraOpenCloseLock.release();
            currentCameraDevice.close();
            CameraFragment.this.cameraDevice = null;
        }
    };

    /**
     * Replaces any session with one holding the TextureView surface and the imageReader surface,
     * with a new previewRequestBuilder that targets only the preview surface. It returns without a
     * session while the device, the texture or previewSize is missing. captureStillPicture can
     * target imageReader only because its surface is part of this session.
     */
    public final void createCameraPreviewSession()
    {
        if (CameraFragment.this.cameraDevice == null || !CameraFragment.this.textureView.isAvailable() || CameraFragment.this.previewSize == null)
        {
            return;
        }
        try
        {
            //close existing session first
            closePreviewSession();
            SurfaceTexture texture = CameraFragment.this.textureView.getSurfaceTexture();
            assert texture != null;
            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(CameraFragment.this.previewSize.getWidth(),
                    CameraFragment.this.previewSize.getHeight());

            // TEMPLATE_PREVIEW supplies the defaults for a preview stream; startPreview adds
            // CONTROL_MODE and the capture methods add the triggers.
            CameraFragment.this.previewRequestBuilder = CameraFragment.this.cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
            // This is the output Surface we need to start preview.
            Surface surface = new Surface(texture);

            // We set up a CaptureRequest.Builder with the output Surface.
            CameraFragment.this.previewRequestBuilder.addTarget(surface);

            // Here, we create a CameraCaptureSession for camera preview.
            CameraFragment.this.cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback()
                    {

                        @Override
                        public void onConfigured
                                (
                                        CameraCaptureSession cameraCaptureSession)
                        {
                            // Runs on cameraHandler; startPreview needs captureSession set first.
                            captureSession = cameraCaptureSession;
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession)
                        {
                            Activity activity = getActivity();
                            if (activity != null)
                            {
                                Toast.makeText(activity, "Failed", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onClosed(CameraCaptureSession session)
                        {
                            // Only the current session is cleared, so an older session closing
                            // after createCameraPreviewSession replaced it leaves the new one in
                            // place.
                            if (captureSession != null && captureSession.equals(session))
                            {
                                captureSession = null;
                            }
                        }
                    }, CameraFragment.this.cameraHandler);
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }


    public final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener()
    {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
        {
            // Opens with the texture size the view reports.
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
        {
            // Only the transform is redone; the camera and previewSize stay as they are.
            configureTransform(CameraFragment.this, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
        {
            // Returning true tells the TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture)
        {
            // Fires on the UI thread for each new frame, so detection is paced by the preview.
            scheduleDetection();
        }

    };

    public Bitmap getPreviewBitmap()
    {
        boolean available = StringUtils.isCamera2Supported();
        if (!available)
        {
            return null;
        }

        Bitmap bmp = null;
        try
        {
            CameraCaptureSession session = CameraFragment.this.captureSession;
            if (session != null && CameraFragment.this.textureView != null)
            {
                // Repeating is stopped while the TextureView is read. It is then restarted with
                // captureCallback, so the state machine keeps receiving results. Returns null when
                // StringUtils.isCamera2Supported() is false or no session exists.
                session.stopRepeating();

                TextureView textureView = CameraFragment.this.textureView;
                if (textureView != null)
                {
                    // getBitmap copies the frame shown now; bmp stays null if anything in the try
                    // throws, as both catches only print.
                    bmp = textureView.getBitmap();
                }
                // The field is read again, since the session callbacks on cameraThread can clear
                // it while the bitmap is read.
                if (captureSession != null)
                {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(),
                            captureCallback, cameraHandler);
                }
            }
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Starts a still capture, e.g. from checkFace once a face was found. captureState is set
     * before the request is queued, so the result arrives while captureCallback already expects
     * it.
     */
    public final void submitCapture()
    {
        try
        {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The back lens skips waiting for focus and captures straight away. Only other lenses
            // go through the STATE_WAITING_LOCK sequence in captureCallback. The AF start trigger
            // stays in previewRequestBuilder until unlockFocus cancels it.
            if (CameraFragment.this.lensFacing == CameraCharacteristics.LENS_FACING_BACK)
            {
                captureState = STATE_PICTURE_TAKEN;
                captureStillPicture();
                return;
            }

            // Tell #captureCallback to wait for the lock.
            captureState = STATE_WAITING_LOCK;
            if (this.captureSession != null)
            {
                // One capture with captureCallback; its result drives the state machine, since the
                // repeating preview from startPreview has no listener.
                this.captureSession.capture(previewRequestBuilder.build(), captureCallback,
                        cameraHandler);
            }
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same choice as onResume: open now if the surface exists, otherwise wait for
     * onSurfaceTextureAvailable.
     */
    public final void setupTextureListener()
    {
        if (textureView.isAvailable())
        {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else
        {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Called from captureCallback when focus is locked but AE has not converged. The START trigger
     * stays in previewRequestBuilder until unlockFocus sets it to IDLE.
     */
    public final void runPrecaptureSequence()
    {
        try
        {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            // Tell #captureCallback to wait for the precapture sequence to be set.
            this.captureState = STATE_WAITING_PRECAPTURE;
            if (this.captureSession != null)
                this.captureSession.capture(previewRequestBuilder.build(), captureCallback,
                        cameraHandler);
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on cameraHandler and moves captureState through STATE_WAITING_LOCK,
     * STATE_WAITING_PRECAPTURE and STATE_WAITING_NON_PRECAPTURE. Each path that captures sets
     * STATE_PICTURE_TAKEN first, so a later result falls to the default case and takes no second
     * still.
     */
    public final CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureCompleted(
                CameraCaptureSession session,
                CaptureRequest request,
                TotalCaptureResult result)
        {
            switch (captureState)
            {
                // Either branch leaves a preview result without action.
                case STATE_PREVIEW:
                {
                    if (BaseCaptureFragment.currentStep == ResultStep.INIT.getValue())
                    {
                        // the running preview needs no handling
                    } else
                    {
                        return;
                    }
                    break;
                }
                case STATE_WAITING_LOCK:
                {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A null AF state means the device reports none, so the still is taken without
                    // waiting.
                    if (afState == null)
                    {
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else if (CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)
                    {
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Worked: AF FOCUSED_LOCKED with AE CONVERGED captures now; with AE
                        // SEARCHING it runs the precapture sequence first.
                        if (aeState == null
                                || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED)
                        {
                            captureState = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else
                        {
                            runPrecaptureSequence();
                        }
                    } else
                    {
                        // Any other AF state, e.g. ACTIVE_SCAN or INACTIVE, also captures at once
                        // instead of waiting for another result.
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE:
                {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any other AE state leaves captureState as it is, so a further result
                    // delivered to captureCallback is needed to move on.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
                    {
                        captureState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }

                case STATE_WAITING_NON_PRECAPTURE:
                {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // A precapture still running here keeps waiting for a later result.
                    if (aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
                    {
                        Log.d(CameraFragment.logTag, "precapture still running");
                    } else
                    {
                        // Any AE state other than PRECAPTURE, null included, lets the still be
                        // taken.
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * Stops the repeating preview and sends one TEMPLATE_STILL_CAPTURE request into imageReader.
     * The completion callback does not read that JPEG; it copies primaryBitmap and
     * secondaryBitmap, may shrink the full copy, hands both to the step named by
     * BaseCaptureFragment.currentStep and calls unlockFocus. Returns early with no activity or no
     * device.
     */
    public final void captureStillPicture()
    {
        try
        {
            Activity activity = getActivity();
            if (null == activity || null == this.cameraDevice)
            {
                return;
            }
            final CaptureRequest.Builder captureBuilder =
                    this.cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_STILL_CAPTURE);
            // imageReader's surface is an output of the current session, as a request target must
            // be.
            captureBuilder.addTarget(this.imageReader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Worked: display rotation 0 maps to 90, so with sensorOrientation 90 the value is (90
            // + 90 + 270) % 360 = 90; rotation 1 with sensorOrientation 270 gives (0 + 270 + 270)
            // % 360 = 180.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    (ORIENTATIONS.get(rotation) + this.sensorOrientation + 270) % 360);

            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback()
            {

                @Override
                public void onCaptureCompleted(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        final TotalCaptureResult result)
                {

                    Bitmap fullImage;
                    Bitmap croppedImage;
                    // The copies are what is handed on, so releaseBitmaps can recycle the fields
                    // without touching them.
                    if (primaryBitmap != null && !primaryBitmap.isRecycled() &&
                            secondaryBitmap != null && !secondaryBitmap.isRecycled())
                    {
                        fullImage = primaryBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        croppedImage = secondaryBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    } else
                    {
                        unlockFocus();
                        return;
                    }

                    try
                    {
                        if (AppConfig.compressLargeImage)
                        {
                            // The bitmap is written to a temporary file only to measure its
                            // encoded size, and the file is deleted afterwards. Any exception here
                            // leaves fullImage unresized.
                            String primaryPath = FileUtils.saveBitmap(requireContext(),
                                    fullImage, "temp");
                            File tempFile = new File(primaryPath);
                            long fileSize = tempFile.length();
                            double sizeMb;
                            // An empty or missing file gives length 0.
                            if (fileSize <= 0)
                            {
                                sizeMb = 0;
                            } else
                            {
                                // Worked: 3,145,728 bytes / 1024^2 = 3.0, over 2.0, so
                                // BitmapUtils.resize(fullImage, 1280, true) replaces the image;
                                // 1,048,576 bytes gives 1.0 and keeps it.
                                sizeMb = fileSize
                                        / Math.pow(1024, 2);
                            }

                            if (sizeMb > 2.0)
                            {
                                fullImage = BitmapUtils.resize(fullImage, 1280, true);
                            }
                            tempFile.delete();
                        }
                    } catch (Exception ignore)
                    {
                    }
                    // FRONT and REAR hand both images to their capture, PORTRAIT acts only in
                    // STANDARD capture mode, and any other step hands on nothing; focus is
                    // unlocked in every case.
                    if (getCaptureActivity() != null)
                    {
                        if (BaseCaptureFragment.currentStep == ResultStep.FRONT.getValue())
                            getCaptureActivity().frontCapture.onImagesCaptured(fullImage, croppedImage);
                        else if (BaseCaptureFragment.currentStep == ResultStep.REAR.getValue())
                            getCaptureActivity().rearCapture.onImagesCaptured(fullImage, croppedImage);
                        else if (BaseCaptureFragment.currentStep == ResultStep.PORTRAIT.getValue())
                        {
                            if (AppConfig.captureMode == CaptureMode.STANDARD.getValue())
                            {
                                getCaptureActivity().portraitCapture.setFaceImage(croppedImage);
                                CaptureFragment portraitCapture = getCaptureActivity().portraitCapture;
                                if (!StringUtils.isNullOrRecycled(fullImage))
                                {
                                    // The card bitmap keeps its own copy, so fullImage can be recycled
                                    // right after. croppedImage is handed over as the face image without
                                    // copying.
                                    portraitCapture.cardBitmap = fullImage.copy(Bitmap.Config.ARGB_8888, false);
                                    fullImage.recycle();
                                }
                            }
                        }
                    }
                    unlockFocus();
                }

                @Override
                public void onCaptureFailed(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        CaptureFailure failure)
                {
                    super.onCaptureFailed(session, request, failure);
                    if (getActivity() != null)
                    {
                        // Focus is unlocked and the camera opened again on the UI thread;
                        // setupTextureListener calls openCamera if the surface exists, otherwise
                        // waits for it.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                unlockFocus();
                                setupTextureListener();
                            }
                        });
                    }

                }
            };

            // The preview stops repeating for the still and unlockFocus restarts it. The null
            // handler makes the camera deliver the callback on the calling thread's looper.
            if (this.captureSession != null)
            {
                this.captureSession.stopRepeating();
                this.captureSession.capture(captureBuilder.build(), CaptureCallback, null);
            }
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends one request with AF_TRIGGER_CANCEL and the precapture trigger IDLE to end the lock,
     * then returns to STATE_PREVIEW and restarts the repeating preview with captureCallback and
     * AF_TRIGGER_IDLE. Called after each still completes, lacks its bitmaps or fails.
     */
    public final void unlockFocus()
    {
        try
        {
            // Reset the auto-focus trigger
            this.previewRequestBuilder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            if (this.captureSession != null)
            {
                this.captureSession.capture(previewRequestBuilder.build(), captureCallback,
                        cameraHandler);
            }
            // After this, the camera will go back to the normal state of preview, whose repeating
            // request carries no focus or precapture trigger.
            captureState = STATE_PREVIEW;
            // IDLE is set before the repeating request is built, so the CANCEL trigger goes out
            // only with the single capture above.
            this.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            if (this.captureSession != null)
            {
                this.captureSession.setRepeatingRequest(CameraFragment.this.previewRequestBuilder.build(), captureCallback,
                        CameraFragment.this.cameraHandler);
            }
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pauses or resumes capture for the activity, e.g. around its exit dialog. While disabled no
     * preview frame is scored.
     */
    public void setCaptureEnabled(boolean enabled)
    {
        this.captureEnabled = enabled;
    }

    /**
     * Called once the activity holds the camera permission. A resumed fragment opens the camera
     * now; otherwise onResume opens it.
     */
    public void startCapture()
    {
        this.captureEnabled = true;
        // Opens here only for a resumed fragment with a created view and no open device.
        if (isResumed() && this.cameraDevice == null && this.textureView != null)
        {
            setupTextureListener();
        }
    }

    /**
     * Ends capture on this fragment: detection stops and the camera is closed. onResume opens it
     * again.
     */
    public void stopCapture()
    {
        this.detectionEnabled = false;
        this.previewReady = false;
        closeCamera();
    }

    /**
     * The last side of the document is taken: detection stops and the preview holds its last
     * frame until the activity closes the camera.
     */
    public void finishCapture()
    {
        this.detectionEnabled = false;
        pausePreview();
    }

    /**
     * Unlike finishCapture this leaves the preview running; scheduleDetection and detectFrame read
     * the flag.
     */
    public void setDetectionEnabled(boolean enabled)
    {
        this.detectionEnabled = enabled;
    }

    /**
     * Stops the repeating preview request, so the preview shows its last frame.
     */
    public void pausePreview()
    {
        try
        {
            if (this.captureSession != null)
            {
                this.captureSession.stopRepeating();
                // previewPaused is set only when a session existed to stop.
                this.previewPaused = true;
            }
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the repeating preview request again after pausePreview.
     */
    public void resumePreview()
    {
        try
        {
            if (this.captureSession != null && this.previewRequestBuilder != null)
            {
                // Uses captureCallback, unlike startPreview, so the state machine receives preview
                // results afterwards.
                this.captureSession.setRepeatingRequest(this.previewRequestBuilder.build(), captureCallback,
                        this.cameraHandler);
                this.previewPaused = false;
            }
        } catch (CameraAccessException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Makes the TextureView show a current frame before getPreviewBitmap reads it: a preview that
     * pausePreview stopped runs again.
     */
    public void updatePreviewBitmap()
    {
        if (this.previewPaused)
        {
            resumePreview();
        }
    }

    /**
     * Called by startPreview once frames flow. previewReadyListener runs on the UI thread because
     * it resizes views.
     */
    public final void notifyPreviewReady()
    {
        // previewPaused is cleared because a new repeating request is running.
        this.previewReady = true;
        this.previewPaused = false;
        // The listener is read once, so a later change to the field does not affect the posted
        // call.
        final PreviewReadyListener listener = this.previewReadyListener;
        Activity activity = getActivity();
        if (listener != null && activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onReady();
                }
            });
        }
    }

    /**
     * Runs on the UI thread for every new preview frame. The frame is scored on the camera thread
     * only while detection and capture are on, the preview runs, no still capture is in progress
     * and no other frame is being scored.
     */
    public final void scheduleDetection()
    {
        // The handler is read once, since stopCameraThreads can null the field meanwhile.
        Handler handler = this.cameraHandler;
        if (!this.detectionEnabled || !this.captureEnabled || this.detecting || this.previewPaused
                || this.captureState != STATE_PREVIEW || this.captureListener == null || handler == null)
        {
            return;
        }
        // detecting is set before posting, so frames arriving before detectFrame runs are skipped;
        // detectFrame clears it in finally.
        this.detecting = true;
        handler.post(detectFrame);
    }

    /**
     * Scores the current preview frame with the card engine and passes the status to
     * captureListener on the UI thread, with hasCard = (status != NO_CARD) and the current
     * captureStep.
     */
    public final Runnable detectFrame = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                AutoFitTextureView view = CameraFragment.this.textureView;
                // getBitmap runs here on cameraThread; a null frame ends the run and the finally
                // still clears detecting.
                Bitmap frame = view != null ? view.getBitmap() : null;
                if (frame == null)
                {
                    return;
                }
                final Utils.a_2 status = CardWrapper.g(frame);
                // The frame is recycled right after CardWrapper.g returns, so only the status
                // leaves this method.
                frame.recycle();
                final ActionListener listener = CameraFragment.this.captureListener;
                // captureStep is read now, so the status carries the side in force when the frame
                // was taken.
                final int step = CameraFragment.this.captureStep;
                Activity activity = getActivity();
                if (status != null && listener != null && activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A status that arrives after detection was switched off is dropped.
                            if (detectionEnabled)
                            {
                                listener.onFrameStatus(status, status != Utils.a_2.NO_CARD, step);
                            }
                        }
                    });
                }
            } finally
            {
                CameraFragment.this.detecting = false;
            }
        }
    };

    /**
     * Looks for a face in secondaryBitmap before the still capture. With a face the capture
     * starts (submitCapture); without one a message is shown and nothing is captured.
     */
    public void checkFace()
    {
        // Without a usable secondaryBitmap nothing happens: no capture and no message.
        if (StringUtils.isNullOrRecycled(this.secondaryBitmap))
        {
            return;
        }
        // FaceDetector takes RGB_565 bitmaps of even width only.
        int width = this.secondaryBitmap.getWidth() - this.secondaryBitmap.getWidth() % 2;
        // Worked: a 641x480 image gives width 640, and drawing it at 0,0 drops its last column.
        Bitmap face = Bitmap.createBitmap(width, this.secondaryBitmap.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(face).drawBitmap(this.secondaryBitmap, 0, 0, null);
        // At most one face is searched for; any face found starts the capture.
        int found = new FaceDetector(width, face.getHeight(), 1).findFaces(face, new FaceDetector.Face[1]);
        face.recycle();
        if (found > 0)
        {
            submitCapture();
            return;
        }
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new ShowMessageRunnable(activity, getString(Strings.noFaceFound)));
        }
    }

    /**
     * Orders sizes by area. The products are taken in long so large sizes do not overflow int, and
     * Long.signum turns the difference into -1, 0 or 1, e.g. 4000x3000 against 1920x1080 gives 1.
     */
    public static class AreaComparator
            implements Comparator<Size>
    {

        @Override
        public int compare(Size _lhs, Size _rhs)
        {
            return Long.signum(
                    (long)_lhs.getWidth() * _lhs.getHeight() - (long)_rhs.getWidth() * _rhs.getHeight());
        }

    }

    /**
     * Sets a matrix on textureView that maps the view onto the buffer rectangle and rotates it for
     * ROTATION_90 and ROTATION_270; for other rotations an identity matrix is set, undoing an
     * earlier transform. width and height are the size from the caller, while bufferRect takes the
     * view's own height and width swapped.
     */
    public static void configureTransform(CameraFragment fragment, int width, int height)
    {
        Activity activity = fragment.getActivity();
        if (fragment.textureView == null || activity == null)
        {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        RectF bufferRect = new RectF(0, 0, fragment.textureView.getHeight(), fragment.textureView.getWidth());

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if ((Surface.ROTATION_90 == rotation) || (Surface.ROTATION_270 == rotation))
        {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger of the two ratios is kept, so the scaled image covers the view in both
            // directions.
            float scale = Math.max(
                    (float) height / fragment.textureView.getHeight(),
                    (float) width / fragment.textureView.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // Worked: ROTATION_90 (1) gives 90 * (1 - 2) = -90 degrees and ROTATION_270 (3) gives
            // 90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        fragment.textureView.setTransform(matrix);
    }

    /**
     * Shows the text from the "message" argument; OK finishes the activity that hosted the
     * fragment when the dialog was made.
     */
    public static class ErrorDialogFragment
            extends DialogFragment
    {

        @Override
        public Dialog onCreateDialog(Bundle _savedInstanceState)
        {
            final Activity hostActivity = getActivity();
            return new AlertDialog.Builder(hostActivity)
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (hostActivity != null)
                            {
                                hostActivity.finish();
                            }
                        }

                    })
                    .create();
        }

    }

    /**
     * Shown by openCamera when a rationale is due. OK asks again through the parent fragment with
     * request code 1, so the answer goes to that fragment's onRequestPermissionsResult; Cancel
     * finishes the parent's activity.
     */
    public static class PermissionDialogFragment
            extends DialogFragment
    {

        @Override
        public Dialog onCreateDialog(Bundle _savedInstanceState)
        {
            // The parent is the CameraFragment, since openCamera shows this dialog through
            // getChildFragmentManager.
            final Fragment parent = this.getParentFragment();
            return new AlertDialog.Builder(this.getActivity())
                    .setMessage(Strings.cameraPermissionRationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            parent.requestPermissions(
                                    CameraFragment.CAMERA_PERMISSIONS,
                                    1);
                        }

                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            parent.getActivity().finish();
                        }

                    })
                    .create();
        }

    }
}
