/*
 * Runnable that, given a decode result, takes the owner's latest preview frame and saves two
 * images of it: one cropped around the result within the framing rectangle, and the full frame
 * resized with a 1280 target. Preview size and format come from the camera parameters, so the
 * camera must still be open when the task runs. Failures while building or saving the images are
 * logged and not rethrown.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.Result;

import capture.DocumentFragment;
import util.BitmapUtils;
import util.FileUtils;
import util.FrameSource;
import util.PreviewFrame;

public class DecodeTask implements Runnable {
    public final Result result;
    public final DocumentFragment owner;

    public DecodeTask(DocumentFragment owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        Camera.Size size = owner.previewCallback.getCamera().getParameters().getPreviewSize(); //获取预览大小
        final int width = size.width;  //宽度
        final int height = size.height; //高度

        Rect rect = owner.previewCallback.getFramingRect(width, height);
        int imageFormat = owner.previewCallback.getCamera().getParameters().getPreviewFormat();
        PreviewFrame previewFrame = new PreviewFrame(owner.previewCallback.getImageData(), width, height, imageFormat, 90);
        try {
            previewFrame.cropRect = rect; //截取下其中的部分YUV数据
            FrameSource source = new FrameSource(result, previewFrame);
            Bitmap croppedBitmap = BitmapUtils.createCroppedBitmap(source.getImageData(), source.getCropData(), 0,
                    true, 1, 1, 1.0F, false, false);

            Bitmap newBitmap = BitmapUtils.resize(source.getImageData(), 1280, false);
            FileUtils.saveBitmap(owner.getActivity(), newBitmap, "qr_code");
            FileUtils.saveBitmap(owner.getActivity(), croppedBitmap, "qr_code_cropped");
            newBitmap.recycle();
        } catch (Exception e) {
            Log.e(DocumentFragment.class.getSimpleName(), e.getMessage(), e);
        }
    }
}
