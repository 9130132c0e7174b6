/*
 * Runs off the UI thread against one FaceCaptureFragment, reading its lastFitFrame, crop rects,
 * rotationDegrees and mirrorScale and writing its imagePaths. The steps run in a fixed order: the
 * preview callback is dropped, imagePaths is cleared, the crops are saved, and only then is
 * delivery started, either by the recorder or by a post to the UI thread. The static helpers work
 * on bitmaps alone and share nothing but the two crops.
 */
package face.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import config.AppConfig;
import util.FileUtils;
import util.StringUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Started after six FIT frames in a row. It crops the far and near portraits from the latest FIT
 * frame (farCropRect and nearCropRect, rotated and mirrored like FramePreviewCallback), saves them
 * with the 3D file computed from both, and fills imagePaths as far, near, 3D. Results are then
 * delivered with processCapturedImages on the UI thread; while recording, the recorder is finished
 * first and its listener delivers them once the video file is complete.
 */
public class FaceCaptureTask
        implements Runnable {
    /**
     * Vertices per side of the grid written to the 3D file.
     */
    public static final int GRID = 16;

    public final FaceCaptureFragment fragment;

    public FaceCaptureTask(FaceCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final Activity activity = fragment.getActivity();
        // A fragment already gone has nobody to deliver to.
        if (activity == null) return;
        // One capture per screen: later FIT runs must not start a second task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.camera != null) fragment.camera.setPreviewCallback(null);
            }
        });

        // Cleared before anything else so no path from an earlier run survives; with a null or
        // recycled frame nothing is cropped and the list stays empty.
        fragment.imagePaths.clear();
        Bitmap frame = fragment.lastFitFrame;
        if (!StringUtils.isNullOrRecycled(frame)) {
            try {
                // postRotate then postScale rotates first and mirrors second: with rotationDegrees
                // 90 and mirrorScale -1 a crop is turned a quarter turn and then flipped left to
                // right, while mirrorScale 1 leaves it unflipped.
                Matrix matrix = new Matrix();
                matrix.postRotate(fragment.rotationDegrees);
                matrix.postScale(fragment.mirrorScale, 1);
                Bitmap far = crop(frame, fragment.farCropRect, matrix);
                Bitmap near = crop(frame, fragment.nearCropRect, matrix);
                fragment.imagePaths.addAll(saveImages(activity, far, near));
            } catch (Exception e) {
                // imagePaths stays short, so processCapturedImages reports a failed capture.
                Log.d(fragment.logTag, "FaceCaptureTask: " + e.getMessage());
                fragment.imagePaths.clear();
            }
        }

        // Either branch starts only after imagePaths holds its final contents; when recording,
        // nothing is posted here and delivery waits for the recorder.
        if (AppConfig.recordVideo && fragment.videoRecorder != null) {
            fragment.videoRecorder.finish();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FaceCaptureFragment.processCapturedImages(fragment);
                }
            });
        }
    }

    /**
     * The rect is cut from the frame in camera coordinates and only then transformed; a rect
     * reaching outside the frame makes createBitmap throw IllegalArgumentException, which run()
     * catches as a failed capture.
     */
    public static Bitmap crop(Bitmap frame, Rect rect, Matrix matrix) {
        return Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
    }

    /**
     * Saves far and near as "far_portrait_preview" and "near_portrait_preview" JPEGs and writes
     * the 3D file; returns the three paths in the order far, near, 3D.
     */
    public static List<String> saveImages(Context context, Bitmap far, Bitmap near) throws IOException {
        List<String> paths = new ArrayList<>();
        paths.add(FileUtils.saveBitmap(context, far, "far_portrait_preview"));
        paths.add(FileUtils.saveBitmap(context, near, "near_portrait_preview"));
        paths.add(save3dFile(context, far, near));
        return paths;
    }

    /**
     * A depth grid as OBJ-style text: GRID x GRID vertices "v x y z" over the near portrait, x and
     * y from 0 to 1, z the change of brightness between the far and the near view at that point
     * (the same place in both, scaled to each image) in -1..1. The header names the two image
     * sizes.
     */
    public static String save3dFile(Context context, Bitmap far, Bitmap near) throws IOException {
        String path = FileUtils.createFilePath(context, "3DFace_portrait", "3dobj");
        // The finally block closes the writer even when a write fails, and the IOException still
        // reaches the caller.
        Writer writer = new FileWriter(path);
        try {
            writer.write("# 3DFace_portrait far " + far.getWidth() + "x" + far.getHeight()
                    + " near " + near.getWidth() + "x" + near.getHeight() + "\n");
            for (int j = 0; j < GRID; j++) {
                for (int i = 0; i < GRID; i++) {
                    // Sample points are cell centres: with GRID 16, i 0 gives 0.03125 and i 15
                    // gives 0.96875, so neither edge is sampled exactly.
                    float x = (i + 0.5f) / GRID;
                    float y = (j + 0.5f) / GRID;
                    // Example: near luma 200 and far luma 100 give z 100/255, written as 0.3922; a
                    // darker near view gives a negative z.
                    float z = (luma(near, x, y) - luma(far, x, y)) / 255f;
                    writer.write(String.format(Locale.US, "v %.4f %.4f %.4f\n", x, y, z));
                }
            }
        } finally {
            writer.close();
        }
        return path;
    }

    public static float luma(Bitmap bitmap, float x, float y) {
        // Truncation plus the clamp keeps the pixel in range: x 1.0 on a 640 wide bitmap would be
        // column 640, so column 639 is read.
        int c = bitmap.getPixel(Math.min((int) (x * bitmap.getWidth()), bitmap.getWidth() - 1),
                Math.min((int) (y * bitmap.getHeight()), bitmap.getHeight() - 1));
        return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
    }
}
