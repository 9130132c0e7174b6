/*
 * Supplies the Camera2 behavior that Robolectric tests need. add registers a camera with preset
 * characteristics in the shadow CameraManager. Preview makes every TextureView become available
 * and render one shared bitmap. Session completes each capture with an empty result. The static
 * picture drives all Preview instances at once, and reset clears it between tests so one test's
 * picture does not make the next test's views available.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * Stand-ins for the parts of a Camera2 device that Robolectric leaves out: its TextureView never
 * gets a surface nor pixels, and its capture session never completes a capture. With
 * {@code @Config(shadows = {Camera2Device.Preview.class, Camera2Device.Session.class})} every
 * TextureView shows {@link Preview#picture} (scaled to the size asked for) once it is set, and each
 * capture request is answered on its handler (the caller's looper without one) with an empty
 * TotalCaptureResult. Cameras are added with {@link #add}.
 */
public final class Camera2Device {
    private Camera2Device() {
    }

    /**
     * A camera with the characteristics the SDK's Camera2 fragments read: facing
     * (CameraCharacteristics.LENS_FACING_FRONT or _BACK), a 4:3 and a 16:9 size for JPEG and for
     * the preview, continuous-picture focus, sensor turned by 270 degrees.
     */
    public static void add(String id, int facing) {
        // newCameraCharacteristics gives an empty object; its shadow then answers get() with only
        // the keys set below.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // 0x21 is the internal format of JPEG (HAL_PIXEL_FORMAT_BLOB); the format-less sizes are
        // those of a SurfaceTexture.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(1280, 720)).addOutputSize(0x21, new Size(640, 480))
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
        // Cameras added here stay registered in the application's CameraManager for the rest of
        // the test.
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        /** What the camera sees; null (no surface yet) until a test sets it. */
        public static Bitmap picture;
        /**
         * Created once per shadowed TextureView and then kept, so repeated getSurfaceTexture calls
         * return the same texture.
         */
        private SurfaceTexture texture;

        @Resetter
        public static void reset() {
            picture = null;
        }

        @Implementation
        protected boolean isAvailable() {
            // The view reports itself available only once a test has set picture.
            return picture != null;
        }

        @Implementation
        protected SurfaceTexture getSurfaceTexture() {
            // The texture is created lazily on the first call after picture is set; before that,
            // this returns null.
            if (picture != null && texture == null) texture = new SurfaceTexture(0);
            return texture;
        }

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            if (picture != null && bitmap != null) {
                // A null source rect stretches the whole picture into the destination, so a
                // 640x480 picture drawn into a 320x240 bitmap is halved on both sides. A null
                // bitmap is returned unchanged.
                new Canvas(bitmap).drawBitmap(picture, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            }
            return bitmap;
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;

        @Implementation
        protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
            final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.myLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCaptureCompleted(session, request, result);
                    }
                });
            }
            // The returned sequence id is always 1; nothing ties it to the result given to the
            // callback.
            return 1;
        }
    }
}
