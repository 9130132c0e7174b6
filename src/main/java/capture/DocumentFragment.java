/*
 * Runs a QR scan over a Camera1 preview. onResume starts the background thread of
 * BaseCaptureFragment and opens the camera with QrPreviewCallback attached. Each preview frame
 * then calls onFrameAvailable on the UI thread, which queues at most one decodeFrame on the
 * background handler. decodeFrame crops the frame to the scan window, decodes it with zxing, and
 * on the first hit freezes that frame, stores the text, runs DecodeTask and notifies the
 * CardListener on the UI thread. The scanned and decoding flags are shared by the UI and
 * background threads, and onPause must stop the background thread before the camera is released.
 */
package capture;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import app.camera.BaseCaptureFragment;
import app.camera.DecodeTask;
import config.AppConfig;
import res.Ids;
import res.Layouts;
import res.Strings;

/**
 * QR screen of the chip-based identity card: shows a Camera1 preview with a scan window and reads
 * the QR code inside the window. On the first code read it stores the text in
 * AppConfig.qrCodeResult, saves the frame through DecodeTask ("qr_code" and "qr_code_cropped")
 * and then calls listener.onQrCodeScanned on the UI thread, once per shown view.
 */
public class DocumentFragment extends BaseCaptureFragment implements SurfaceHolder.Callback {
    private static final String TAG = DocumentFragment.class.getSimpleName();

    /**
     * May stay null; a read code is then still stored and saved, but nobody is told.
     */
    public CardListener listener;
    /**
     * Built anew in each onCreateView. openCamera and closeCamera set its camera field, and
     * decodeFrame reads that field to learn whether the camera is still open.
     */
    public QrPreviewCallback previewCallback;
    public SurfaceView previewView;
    public View scanWindow;
    public TextView messageText;
    public Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed. openCamera starts the preview only while
     * it is set; otherwise surfaceCreated starts the preview once the surface exists.
     */
    public boolean hasSurface;
    /**
     * Set on the background thread once a code is read; no frame is decoded after it.
     */
    public volatile boolean scanned;
    /**
     * True while a frame waits for or runs its decode, so at most one frame is queued.
     */
    public volatile boolean decoding;
    /**
     * One reader is reused for every frame. In this code only decodeFrame, on the background
     * thread, touches it, and it is reset after each attempt.
     */
    private final QRCodeReader qrReader = new QRCodeReader();

    /**
     * The Bundle is empty because the fragment reads no arguments.
     */
    public static DocumentFragment newInstance() {
        Bundle args = new Bundle();
        DocumentFragment fragment = new DocumentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.qr_scan, container, false);
        previewView = rootView.findViewById(Ids.qrPreview);
        scanWindow = rootView.findViewById(Ids.qrWindow);
        messageText = rootView.findViewById(Ids.qrMessage);
        // A new view scans again, also when the fragment is shown a second time.
        scanned = false;
        decoding = false;
        hasSurface = false;
        // A new callback per view means a frame kept by an earlier scan, with its frameKept flag,
        // does not carry over into the new scan.
        previewCallback = new QrPreviewCallback(this);
        // surfaceCreated may arrive before or after openCamera. In either order the preview ends
        // up started once both the camera and the surface exist.
        previewView.getHolder().addCallback(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread is started before the camera. Until a handler exists, onFrameAvailable drops
        // the frames.
        startBackgroundThread();
        openCamera();
    }

    @Override
    public void onPause() {
        // The background thread is joined first, so a running decode and DecodeTask still find
        // the camera open.
        stopBackgroundThread();
        closeCamera();
        super.onPause();
    }

    /**
     * Opens the first back camera. Without one (or when it cannot be opened) the message view
     * says so and the screen stays without preview.
     */
    public void openCamera() {
        // A failing open throws a RuntimeException. It is caught, so a device without a back
        // camera and a failed open both take the same null path below.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open the camera", e);
            camera = null;
        }
        if (camera == null) {
            messageText.setText(Strings.qrNoCamera);
            messageText.setVisibility(View.VISIBLE);
            return;
        }
        messageText.setVisibility(View.GONE);
        // Continuous-picture focus is set only when the camera lists it, because setParameters
        // with an unsupported mode throws.
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // getFramingRect assumes this same rotation when it maps the scan window into frame
        // coordinates, so the two must change together.
        camera.setDisplayOrientation(QrPreviewCallback.DISPLAY_ORIENTATION);
        // The callback learns the camera before frames start, so the first decodeFrame can read
        // the preview size.
        previewCallback.camera = camera;
        camera.setPreviewCallback(previewCallback);
        if (hasSurface) {
            startPreview(previewView.getHolder());
        }
    }

    /**
     * Binds the preview to holder and starts it. If binding fails, the preview stays stopped and
     * no frames arrive to decode.
     */
    public void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Cannot show the camera preview", e);
            return;
        }
        camera.startPreview();
    }

    public void closeCamera() {
        if (camera != null) {
            // The callback is removed before stopPreview and release, so no frame is delivered for
            // a released camera. Clearing previewCallback.camera below makes a queued decodeFrame
            // return early.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewCallback != null) {
            previewCallback.camera = null;
        }
    }

    /**
     * Called by the preview callback for each new frame on the UI thread. Queues a decode of the
     * latest frame on the background thread unless one is already queued or a code was read.
     */
    public void onFrameAvailable() {
        // A frame that arrives while a decode is queued is not queued again. Its data has already
        // replaced the callback's latest frame, so the queued decode reads the newest frame.
        if (scanned || decoding || backgroundHandler == null) {
            return;
        }
        // Set on the UI thread before posting and cleared in the runnable's finally, so a decode
        // that throws still lets the next frame through.
        decoding = true;
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    decodeFrame();
                } finally {
                    decoding = false;
                }
            }
        });
    }

    /**
     * Reads a QR code inside the framing rectangle of the latest frame. On success it keeps that
     * frame for DecodeTask, runs DecodeTask here on the background thread and posts
     * onQrCodeScanned to the UI thread.
     */
    public void decodeFrame() {
        // The camera and data are read once here. A null camera means closeCamera has run, and a
        // null array means no frame has arrived yet.
        Camera currentCamera = previewCallback.getCamera();
        byte[] data = previewCallback.getImageData();
        if (scanned || currentCamera == null || data == null) {
            return;
        }
        Camera.Size size = currentCamera.getParameters().getPreviewSize();
        // getFramingRect always returns a rectangle inside the frame. PlanarYUVLuminanceSource
        // requires this and throws when the crop runs past the data's width or height.
        Rect rect = previewCallback.getFramingRect(size.width, size.height);
        // Only the luminance (Y) plane, the first width x height bytes of NV21, is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                rect.left, rect.top, rect.width(), rect.height(), false);
        Result result;
        try {
            result = qrReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No readable code in this frame; the next frame is tried.
            return;
        } finally {
            // Reset runs on both the failing and the succeeding path, before the result is used.
            qrReader.reset();
        }

        // Set before the slow work below, so onFrameAvailable stops queuing decodes while
        // DecodeTask runs.
        scanned = true;
        // Freezing this very array means DecodeTask and later getImageData calls see the frame the
        // code was read from, not a newer preview frame.
        previewCallback.keepFrame(data);
        // Stored before DecodeTask and the listener, as the CardListener contract requires.
        AppConfig.qrCodeResult = result.getText();
        // Runs synchronously on this background thread, so the listener call is posted only after
        // the images are saved.
        new DecodeTask(this, result).run();

        // A detached fragment has no activity. The code is then still stored and saved, but the
        // listener is not called.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onQrCodeScanned();
                    }
                }
            });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A repeated surfaceCreated while a surface is already held does nothing.
        if (!hasSurface) {
            hasSurface = true;
            if (camera != null) {
                startPreview(holder);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps its size and is stretched over the view; getFramingRect accounts
        // for the stretch.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is not stopped here; closeCamera in onPause does that. Only a later
        // surfaceCreated with an open camera restarts it.
        hasSurface = false;
    }

    /**
     * Receives the QR code read on this screen.
     */
    public interface CardListener {
        /**
         * A QR code was read: AppConfig.qrCodeResult holds its text and the "qr_code" images
         * are saved.
         */
        void onQrCodeScanned();
    }
}
