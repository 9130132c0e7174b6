/*
 * Handles each camera preview frame for the face capture screen. The frame is turned into a Bitmap
 * via JPEG, rotated and mirrored by the fragment's settings, cropped according to mode, and passed
 * to Face3DWrapper.g. FIT results extend a run count in the fragment and keep the newest unrotated
 * frame in lastFitFrame. On the UI thread, TIME_EXCEED hands off to processCapturedImages, other
 * results go to resultListener, and a run of six FIT frames restarts the count and starts a
 * FaceCaptureTask on a new thread.
 */
package face.capture;

import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import config.AppConfig;

import java.io.ByteArrayOutputStream;

public class FramePreviewCallback
        implements Camera.PreviewCallback {
    public final FaceCaptureFragment fragment;

    public FramePreviewCallback(FaceCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Size and format are read back from the camera on every frame, so the conversion follows
        // whatever preview size is actually set.
        Camera.Parameters params = camera.getParameters();
        int previewWidth = params.getPreviewSize().width;
        int previewHeight = params.getPreviewSize().height;
        Log.d(fragment.logTag, "onPreviewFrame: " + previewWidth + "x" + previewHeight);
        YuvImage yuv = new YuvImage(data, params.getPreviewFormat(), previewWidth, previewHeight, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG at quality 50 is only an intermediate step to get a decodable Bitmap from the
        // raw preview bytes.
        yuv.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 50, out);
        byte[] imgByte = out.toByteArray();
        Bitmap src = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);

        Matrix matrix = new Matrix();
        matrix.postRotate(fragment.rotationDegrees);
        matrix.postScale(fragment.mirrorScale, 1); // flip 'horizontal'
        // The whole frame, rotated and then mirrored; it feeds the recording and serves as the
        // face image for modes other than 0 and 1.
        Bitmap rotatedFlippedPreviewBitmap = Bitmap.createBitmap(
                src,
                0,
                0,
                src.getWidth(),
                src.getHeight(),
                matrix,
                true);

        Bitmap faceBitmap;
        switch (fragment.mode) {
            case 0:
                // The crop is cut from the unrotated src with rectangles in sensor coordinates,
                // then rotated and mirrored in the same step.
                faceBitmap = Bitmap.createBitmap(
                        src,
                        fragment.farCropRect.left,
                        fragment.farCropRect.top,
                        fragment.farCropRect.width(),
                        fragment.farCropRect.height(),
                        matrix,
                        true);
                break;
            case 1:
                faceBitmap = Bitmap.createBitmap(
                        src,
                        fragment.nearCropRect.left,
                        fragment.nearCropRect.top,
                        fragment.nearCropRect.width(),
                        fragment.nearCropRect.height(),
                        matrix,
                        true);
                break;
            default:
                faceBitmap = rotatedFlippedPreviewBitmap;
                break;
        }
        Utils.a_2 faceResult = Face3DWrapper.g(faceBitmap);
        // Only an unbroken run of FIT frames counts toward the six checked below.
        if (faceResult == Utils.a_2.FIT) {
            ++fragment.fitFrameCount;
            // src is not recycled below, so the task can crop from it later.
            fragment.lastFitFrame = src;
        } else {
            fragment.fitFrameCount = 0;
        }
        if (AppConfig.recordVideo) {
            // The recorder gets a copy because rotatedFlippedPreviewBitmap is recycled at the end
            // of this method.
            Bitmap preview = rotatedFlippedPreviewBitmap.copy(Bitmap.Config.ARGB_8888, false);
            fragment.capturedFrames.add(preview);
        }
        FaceCaptureFragment.setBusy(fragment, false);
        fragment.requireActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (faceResult == Utils.a_2.TIME_EXCEED) {
                            FaceCaptureFragment.processCapturedImages(fragment);
                        } else {
                            if (fragment.resultListener != null)
                                fragment.resultListener.onFaceResult(faceResult);
                            // The count restarts at six, so another full run of six FIT frames is
                            // needed before a second task starts.
                            if (fragment.fitFrameCount >= 6) {
                                Face3DWrapper.f();
                                fragment.fitFrameCount = 0;
                                new Thread(new FaceCaptureTask(fragment)).start();
                            } else {
                                FaceCaptureFragment.setBusy(fragment, true);
                            }
                        }
                    }
                });
        // The posted runnable reads only faceResult and fragment fields, never these two bitmaps,
        // so they can be freed here.
        faceBitmap.recycle();
        rotatedFlippedPreviewBitmap.recycle();
    }
}
