/*
 * Helpers shared by the flow tests, roughly in the order a test calls them. grantCamera and intent
 * prepare a launch, and sdk picks the Camera1 or Camera2 screens. card and back draw the pictures
 * the card engine scores, and nv21 and frame feed them to a Camera1 preview. click and settle
 * drive the UI and drain the loopers. card, back and nv21 only compute; frame and click end with
 * settle, so the caller sees the state after all the work they started. sdk changes a global
 * static that outlives the test.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import camera.BasicCameraFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import server.VerificationServer;

/**
 * Shared helpers of the flow tests: the camera permission, pictures and preview frames that the
 * card engine stand-in scores, clicks past the screens' double-click guard, and waiting for the
 * work the screens hand to their threads. Pixels need @GraphicsMode(NATIVE) on the test class.
 */
public final class Flows {
    private Flows() {
    }

    public static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * The launch intent of a screen that talks to the server stand-in: CHANGE_BASE_URL points at
     * it, and an ANDROID_ID is set, since BaseIdgActivity copies it into the mac-address header.
     */
    public static Intent intent(Class<?> screen, VerificationServer server) {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives every request the same header value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a7e01d3b844");
        return new Intent(app, screen).putExtra("CHANGE_BASE_URL", server.url());
    }

    /**
     * Sets Build.VERSION.SDK_INT and returns the former value; 23 selects the Camera1 fragments
     * (StringUtils.isCamera2Supported is SDK_INT >= 24). Restore it after the test.
     */
    public static int sdk(int value) {
        int former = Build.VERSION.SDK_INT;
        // SDK_INT is final, so it is set by reflection. The change holds for the whole JVM until
        // it is set back, which is why the former value is returned.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", value);
        return former;
    }

    /**
     * A w x h picture of a card on a grey background: a card of light and mid-grey squares whose
     * sides are the share fill of the picture's, its centre moved right by dx (a share of the
     * width). fill 0.6 and dx 0 is a card the engine calls FIT; fill 0 an empty picture.
     */
    public static Bitmap card(int w, int h, float fill, float dx) {
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(60, 60, 60));
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        // Each side is rounded separately: w 640, h 480 and fill 0.6 give a 384x288 card.
        int cw = Math.round(w * fill);
        int ch = Math.round(h * fill);
        // Continuing the example with dx 0.1: left is round(128 + 64) = 192 and top is 96. A large
        // dx pushes the card past the edge, where drawing is clipped.
        int left = Math.round((w - cw) / 2f + dx * w);
        int top = (h - ch) / 2;
        // Squares are a sixteenth of the longer side, at least 2 pixels: a 640-wide picture gives
        // 40, and a 20x10 picture gives 2.
        int cell = Math.max(2, Math.max(w, h) / 16);
        for (int y = top; y < top + ch; y += cell) {
            for (int x = left; x < left + cw; x += cell) {
                // The checkerboard is counted from the card's own corner, so the pattern moves
                // with the card.
                boolean light = ((x - left) / cell + (y - top) / cell) % 2 == 0;
                paint.setColor(light ? Color.rgb(235, 235, 235) : Color.rgb(150, 150, 150));
                // The last row and column of squares are cut at the card's edge, so the card keeps
                // its exact size.
                canvas.drawRect(x, y, Math.min(x + cell, left + cw), Math.min(y + cell, top + ch), paint);
            }
        }
        return picture;
    }

    /**
     * The picture as an NV21 preview frame (the Camera1 preview format) of the same size, with the
     * JFIF full-range formulas that ShadowYuvImage inverts.
     */
    public static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, w, 0, 0, w, h);
        // NV21 holds a full luma plane of w*h bytes, followed by interleaved V and U at half
        // resolution (w*h/2 bytes). This layout assumes w and h are even.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                frame[y * w + x] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                // Chroma is taken from the top-left pixel of each 2x2 block. Each chroma row holds
                // w bytes as V,U pairs, so x itself is the byte offset: with w 4 and h 4, pixel
                // (2, 2) writes bytes 16+4+2 = 22 and 23.
                if (y % 2 == 0 && x % 2 == 0) {
                    int vu = w * h + (y / 2) * w + x;
                    // V is stored first and then U, which is the NV21 order. The +128 moves both
                    // into 0..255, and they are read back as unsigned bytes.
                    frame[vu] = (byte) Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128);
                    frame[vu + 1] = (byte) Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
        return frame;
    }

    /**
     * One preview frame of a card (see card) from the Camera1 module's camera, and the work it
     * starts.
     */
    public static void frame(BasicCameraFragment module, float fill, float dx) {
        frame(module, card(module.frameWidth, module.frameHeight, fill, dx));
    }

    public static void frame(BasicCameraFragment module, Bitmap picture) {
        // The shadow camera hands the frame to the preview callback the fragment registered;
        // settle then runs the work that callback posted.
        shadowOf(module.camera).invokePreviewCallback(nv21(picture));
        settle();
    }

    /**
     * The other side of card(w, h, 0.6f, 0): the same card with a darker photo area over its left
     * part, a layout the card engine stand-in tells from the front.
     */
    public static Bitmap back(int w, int h) {
        Bitmap back = card(w, h, 0.6f, 0);
        Paint photo = new Paint();
        photo.setColor(Color.rgb(100, 100, 100));
        // The darker rectangle spans 20% to 45% of the width and 20% to 80% of the height, which
        // is the left part of a card that spans 20% to 80%.
        new Canvas(back).drawRect(w * 0.2f, h * 0.2f, w * 0.45f, h * 0.8f, photo);
        return back;
    }

    /**
     * Clicks the view one second after the last click, so BaseCaptureFragment.isDoubleClick lets
     * it through, then lets the work it starts settle.
     */
    public static void click(View view) {
        // Robolectric's clock moves only when advanced, so without this, consecutive clicks would
        // share one timestamp.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        settle();
    }

    /**
     * Runs what the screens posted to the UI thread and to their background threads (the
     * activity's "OkHttpBackground", the fragments' threads) until a few rounds find nothing more.
     */
    public static void settle() {
        // Six rounds let work handed back and forth between the main and background loopers chain
        // up to that many hops; a deeper chain needs another settle.
        for (int round = 0; round < 6; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Dead threads are skipped, and a looper that quits in the meantime makes idle
                // throw IllegalStateException, which is caught below.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // The thread was stopped meanwhile.
                    }
                }
            }
        }
        // A last main-looper pass runs whatever the final background round posted.
        ShadowLooper.idleMainLooper();
    }
}
