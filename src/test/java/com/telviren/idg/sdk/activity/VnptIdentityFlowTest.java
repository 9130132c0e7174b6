/*
 * Drives the identity activity end to end under Robolectric, the way a host app would launch it.
 * Each test builds an intent for one capture mode and launches the activity. It then feeds
 * document images and camera frames through the fragments the activity places in its
 * "CameraFragment" and "UIFragment" slots. Finally it checks the result intent against the
 * requests a local VerificationServer recorded. setUp registers front and back cameras for both
 * Camera1 and Camera2 and starts the server; tearDown stops it and restores the SDK level that
 * tests lower through Flows.sdk. Because uploads run on the activity's threads, result() keeps
 * advancing the looper until the activity finishes before any assertion reads its extras.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.camera.CameraFragment;
import app.camera.CaptureFragment;
import app.camera.CardScanFragment;
import camera.UiFragment;
import capture.ControlFragment;
import capture.HeaderFragment;
import face.FaceLivenessFragment;
import face.FaceVideoFragment;
import face.HelpFragment;
import face.capture.FaceCaptureFragment;
import face.capture.VideoFragment;
import res.Ids;
import res.Strings;
import server.VerificationServer;
import testing.Camera2Device;
import testing.Flows;
import testing.ShadowYuvImage;
import util.FileUtils;

/**
 * VnptIdentityActivity as a host app launches it: the documents, then the face capture of each
 * capture mode, against the verification-server stand-in, to the result intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowYuvImage.class, Camera2Device.Preview.class, Camera2Device.Session.class})
public class VnptIdentityFlowTest {
    // The 3D liveness endpoint is this path with "-3d" appended, so tests that must tell the two
    // apart match either path exactly.
    private static final String LIVENESS = "/ai/v1/standard/face/liveness";
    // Read when the test instance is constructed, before any test calls Flows.sdk. JUnit builds a
    // fresh instance per test, so tearDown always restores the level the runner started with.
    private final int sdk = Build.VERSION.SDK_INT;
    // Recreated in setUp for each test; its requests list holds every call in arrival order, which
    // requests() and sent() filter by path.
    private VerificationServer server;

    @Before
    public void setUp() throws Exception {
        // Permission, the camera feature and the camera list are all in place before any test
        // builds the activity, because every test launches after setUp.
        Flows.grantCamera();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // The Camera1 id equals the facing value: id 0 is the back camera and id 1 the front one.
        // This is why the standard test expects cameraId 1 once the flow has turned to the front
        // camera.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // The Camera2 ids mirror the Camera1 ones, so the Camera2 test sees "1" for the face and
        // "0" after switching cameras.
        Camera2Device.add("0", CameraCharacteristics.LENS_FACING_BACK);
        Camera2Device.add("1", CameraCharacteristics.LENS_FACING_FRONT);
        server = VerificationServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        Flows.sdk(sdk);
    }

    // VERSION_SDK picks the capture mode. The tests use 0 for the picture-and-preview portrait and
    // 1 for the guided face capture that produces far, near and scan3d images.
    private Intent intent(int captureMode) {
        return Flows.intent(VnptIdentityActivity.class, server).putExtra("VERSION_SDK", captureMode)
                .putExtra("LANGUAGE_SDK", "en");
    }

    // setup() takes the activity through create, start and resume. Settling afterwards lets posted
    // work run, so the first screen is attached before tests look fragments up by tag.
    private static VnptIdentityActivity launch(Intent intent) {
        VnptIdentityActivity activity = Robolectric.buildActivity(VnptIdentityActivity.class, intent).setup().get();
        Flows.settle();
        return activity;
    }

    // Screen changes are asserted through whichever fragment occupies a tagged slot. It returns
    // null while the slot is empty.
    private static Fragment slot(VnptIdentityActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Waits (at most ten seconds, letting timers run) for the result and returns its extras.
     */
    private static Bundle result(Activity activity) throws InterruptedException {
        // Up to 100 rounds of run(100) give ten seconds of looper time. The loop stops as soon as
        // the activity is finishing, so a fast flow returns early.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) run(100);
        assertTrue("the activity returns its result", activity.isFinishing());
        // Every finished flow here reports RESULT_OK, including the timeout and refused-connection
        // flows; failures surface only as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    /**
     * Lets the screens' timers run for the given time, with the work they hand to their threads.
     */
    private static void run(int millis) throws InterruptedException {
        // Each 100 ms step advances the main looper clock and then sleeps 10 ms of real time, so
        // background threads can post back before settling. For example, run(1000) takes ten
        // steps.
        for (int t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            Flows.settle();
        }
    }

    /**
     * The document part: front and rear pictures as the card screens deliver them.
     */
    private static void documents(VnptIdentityActivity activity) {
        // The card callbacks are called directly, skipping the card screens. The front pair uses
        // fill 0.8 and the rear pair 0.7, and settling after each lets the activity move to the
        // next screen before the following call.
        activity.onCardImages(Flows.card(640, 400, 0.8f, 0), Flows.card(640, 400, 0.8f, 0));
        Flows.settle();
        activity.onRearImages(Flows.card(640, 400, 0.7f, 0), Flows.card(640, 400, 0.7f, 0));
        Flows.settle();
    }

    /**
     * The document part as the user goes through it on Camera1 (launched with
     * TYPE_VALIDATE_DOCUMENT 3, so the camera icon waits for the card): the intro, then for each
     * side a card in front of the camera, the camera icon, and the capture button.
     */
    private static void scanDocuments(VnptIdentityActivity activity) {
        // Before the intro start button is pressed, the UI slot holds the document intro as a
        // ControlFragment.
        assertTrue(slot(activity, "UIFragment") instanceof ControlFragment);
        Flows.click(activity.documentIntroFragment.requireView().findViewById(Ids.introStartButton));
        assertSame(activity.captureModule, slot(activity, "CameraFragment"));
        CardScanFragment front = activity.frontCapture;
        assertSame(front, slot(activity, "UIFragment"));
        // The camera icon stays hidden until a card is seen. One card frame turns the hint into
        // the success text and shows the icon.
        assertEquals(View.GONE, front.cameraIcon.getVisibility());
        card(activity);
        assertEquals(activity.getString(Strings.hintCardSuccess), front.hintText.getText().toString());
        assertEquals(View.VISIBLE, front.cameraIcon.getVisibility());
        // The icon comes before the capture button. After the front capture the UI slot holds
        // rearCapture, which repeats the same card, icon and button steps.
        Flows.click(front.cameraIcon);
        Flows.click(front.captureButton);
        UiFragment rear = activity.rearCapture;
        assertSame(rear, slot(activity, "UIFragment"));
        card(activity);
        assertEquals(View.VISIBLE, rear.cameraIcon.getVisibility());
        Flows.click(rear.cameraIcon);
        Flows.click(rear.captureButton);
    }

    private static void card(VnptIdentityActivity activity) {
        // One frame with content filling 0.6 of it, centred (dx 0), is enough for the card screens
        // to report a card.
        Flows.frame(activity.captureModule, 0.6f, 0);
    }

    /**
     * The preview surface appears, as on a device once the view is on screen.
     */
    private static void surface(TextureView view) {
        // The fragment's own listener is called with a new texture and the view's current size.
        // advanced() does this before any frame is fed to the face capture.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        Flows.settle();
    }

    /**
     * A 320x240 front-camera frame with content in the middle: fill 0.4 fills the far crop the
     * way the face engine calls FIT.
     */
    private static byte[] face(float fill, float dx) {
        // A dx of 0 keeps the content centred. With dx 0.3 the content moves off-centre, which the
        // guide reports as faceHintMove and which resets the fit-frame count.
        return Flows.nv21(Flows.card(320, 240, fill, dx));
    }

    private static void frames(FaceCaptureFragment fragment, byte[] frame, int count) {
        // Frames go through the Camera1 shadow's preview callback one at a time, settling after
        // each, so the fragment scores them strictly in order.
        for (int i = 0; i < count; i++) {
            shadowOf(fragment.camera).invokePreviewCallback(frame);
            Flows.settle();
        }
    }

    private static JSONObject object(String answer) throws Exception {
        // The raw answer is the failure message if the server's message is not SUCCESS. Only the
        // "object" payload is returned, so callers assert on its fields.
        JSONObject json = new JSONObject(answer);
        assertEquals(answer, VerificationServer.SUCCESS, json.getString("message"));
        return json.getJSONObject("object");
    }

    private List<VerificationServer.Request> requests(String path) {
        List<VerificationServer.Request> found = new ArrayList<>();
        // Paths are compared exactly, so LIVENESS and LIVENESS + "-3d" never count as each other.
        for (VerificationServer.Request request : server.requests) if (request.path.equals(path)) found.add(request);
        return found;
    }

    private JSONObject sent(String path) {
        List<VerificationServer.Request> found = requests(path);
        // Exactly one request must exist at the path, so a missing or repeated call fails the test
        // here.
        assertEquals(path, 1, found.size());
        return found.get(0).json;
    }

    /**
     * The file exists and the server stored it under the hash.
     */
    private void assertUploaded(String hash, String path) throws Exception {
        // The local file at the returned path must match, byte for byte, what the server holds
        // under the returned hash.
        assertArrayEquals(path, Files.readAllBytes(new File(path).toPath()), server.file(hash));
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or has been dismissed. A
        // caller then fails on getButton instead of clicking an old dialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void standardCaptureRunsFromTheFaceIntroThroughPictureAndPreviewToTheResult() throws Exception {
        // Lowered to 23 before launch, as in the other Camera1 flows; the Camera2 flows keep the
        // runner's default level.
        Flows.sdk(23);
        // CHECK_LIVENESS_FACE 1 and IS_CHECK_MASKED_FACE true are what produce the liveness and
        // mask requests asserted below.
        VnptIdentityActivity activity = launch(intent(0).putExtra("CHECK_LIVENESS_FACE", 1)
                .putExtra("IS_CHECK_MASKED_FACE", true).putExtra("TYPE_VALIDATE_DOCUMENT", 3));
        scanDocuments(activity);
        assertTrue(slot(activity, "UIFragment") instanceof HeaderFragment);
        Flows.click(activity.findViewById(Ids.faceIntroStartButton));

        CaptureFragment portrait = activity.portraitCapture;
        assertSame(portrait, slot(activity, "UIFragment"));
        assertSame(activity.captureModule, slot(activity, "CameraFragment"));
        // The documents' back camera has turned to the front one for the face.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, activity.captureModule.cameraFacing);
        assertEquals(1, activity.captureModule.cameraId); // the front camera of setUp
        // The confirm layout stays disabled until a picture exists. The single 640x480 preview
        // frame at fill 0.5 is what the capture button then takes.
        assertFalse(portrait.captureLayout.isEnabled());
        shadowOf(activity.captureModule.camera).invokePreviewCallback(Flows.nv21(Flows.card(640, 480, 0.5f, 0)));
        Flows.click(portrait.captureButton);
        assertEquals(View.VISIBLE, portrait.faceLayout.getVisibility());
        assertNotNull(portrait.avatarImage.getDrawable());
        assertTrue(portrait.captureLayout.isEnabled());

        // Confirming starts the uploads and checks, so result() must wait for them before the
        // extras exist.
        Flows.click(portrait.captureLayout);
        Bundle result = result(activity);
        assertFalse(activity.loadingDialog.isShowing());
        String hash = result.getString("HASH_PORTRAIT");
        assertUploaded(hash, result.getString("PORTRAIT_IMAGE_FULL"));
        assertTrue(new File(result.getString("PORTRAIT_IMAGE")).isFile());
        // The compare request pairs the portrait hash with the hash of the front document from the
        // document part.
        assertEquals(hash, sent("/ai/v1/face/compare").getString("img_face"));
        assertEquals(result.getString("HASH_FRONT"), sent("/ai/v1/face/compare").getString("img_front"));
        assertTrue(object(result.getString("COMPARE_RESULT")).has("match"));
        assertEquals(hash, sent("/ai/v1/face/mask").getString("img"));
        assertTrue(object(result.getString("MASKED_FACE_RESULT")).has("masked"));
        assertEquals(hash, sent(LIVENESS).getString("img"));
        assertEquals("standard", object(result.getString("LIVENESS_FACE_RESULT")).getString("mode"));
        assertTrue(object(result.getString("INFO_RESULT")).has("back"));
        assertEquals(2, result.getInt("LAST_STEP"));
        // On success the key is absent altogether rather than set to an empty value.
        assertNull(result.get("NETWORK_PROBLEM"));
    }

    @Test
    public void advancedCaptureRunsFromTheFaceHelpThroughSixFitFramesToTheResult() throws Exception {
        Flows.sdk(23);
        VnptIdentityActivity activity = launch(intent(1).putExtra("CHECK_LIVENESS_FACE", 1)
                .putExtra("TYPE_VALIDATE_DOCUMENT", 3));
        scanDocuments(activity);
        // In mode 1 the documents lead to the help video in the UI slot, and its progress animator
        // is already running.
        VideoFragment help = (VideoFragment) slot(activity, "UIFragment");
        assertNotNull(help.progressAnimator);
        Flows.click(activity.findViewById(Ids.videoBackButton));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(help.videoView).getCurrentVideoState());
        // The back button paused the video and opened a dialog. Its negative button closes the
        // dialog and restarts the video.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowVideoView.START, shadowOf(help.videoView).getCurrentVideoState());
        Flows.click(activity.findViewById(Ids.videoContinueButton));

        FaceCaptureFragment camera = activity.faceCaptureFragment;
        assertSame(camera, slot(activity, "CameraFragment"));
        assertSame(activity.guideFragment, slot(activity, "UIFragment"));
        surface(camera.textureView);
        // Six frames at fill 0.4, centred, are the run of fit frames that starts the capture; the
        // status then shows faceHintFit.
        frames(camera, face(0.4f, 0), 6);
        assertEquals(activity.getString(Strings.faceHintFit), activity.guideFragment.statusView.getText().toString());
        Bundle result = result(activity);

        String far = result.getString("HASH_FAR_PORTRAIT");
        String near = result.getString("HASH_NEAR_PORTRAIT");
        String scan = result.getString("HASH_SCAN3D_PORTRAIT");
        assertUploaded(far, result.getString("PORTRAIT_FAR_IMAGE"));
        assertUploaded(near, result.getString("PORTRAIT_NEAR_IMAGE"));
        assertUploaded(scan, result.getString("PORTRAIT_SCAN3D"));
        // The 3D liveness call carries all three uploaded hashes under far_img, near_img and
        // scan3d.
        JSONObject liveness = sent(LIVENESS + "-3d");
        assertEquals(far, liveness.getString("far_img"));
        assertEquals(near, liveness.getString("near_img"));
        assertEquals(scan, liveness.getString("scan3d"));
        assertTrue(object(result.getString("LIVENESS_FACE_RESULT")).has("far_near_similarity"));
        assertEquals(far, sent("/ai/v1/face/compare").getString("img_face"));
        assertTrue(object(result.getString("COMPARE_RESULT")).has("match"));
        // Without IS_CHECK_MASKED_FACE no mask check runs, and the result carries an empty string
        // for it.
        assertEquals("", result.getString("MASKED_FACE_RESULT"));
        assertEquals(2, result.getInt("LAST_STEP"));
    }

    @Test
    public void standardCaptureOnCamera2SwitchesCamerasRetakesRetriesAndReturnsTheDataOnBackAtTheResultStep() throws Exception {
        // Whatever Preview.picture holds is what the Camera2 preview delivers. Here it is a
        // 480x640 frame at fill 0.5.
        Camera2Device.Preview.picture = Flows.card(480, 640, 0.5f, 0);
        // With the tutorial off, the documents lead straight to the portrait capture on the front
        // camera "1". With switching shown, the torch button changes to camera "0", as asserted
        // below.
        VnptIdentityActivity activity = launch(intent(0).putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("IS_SHOW_SWITCH_CAMERA", true));
        documents(activity);
        CameraFragment camera = activity.faceModule;
        CaptureFragment portrait = activity.portraitCapture;
        assertSame(camera, slot(activity, "CameraFragment"));
        assertEquals("1", camera.cameraId);

        Flows.click(portrait.torchButton);
        assertEquals("0", camera.cameraId);
        // Tapping the hint opens the face intro as a HeaderFragment; its start button returns to
        // the same portrait fragment.
        Flows.click(portrait.hintText);
        assertTrue(slot(activity, "UIFragment") instanceof HeaderFragment);
        Flows.click(activity.findViewById(Ids.faceIntroStartButton));
        assertSame(portrait, slot(activity, "UIFragment"));

        Flows.click(portrait.captureButton);
        assertTrue(portrait.captureLayout.isEnabled());
        // The back layout is the retake: it drops the bitmap and disables confirm until the
        // capture button takes a new picture.
        Flows.click(portrait.backLayout);
        assertNull(portrait.faceBitmap);
        assertFalse(portrait.captureLayout.isEnabled());
        Flows.click(portrait.captureButton);
        assertNotNull(portrait.faceBitmap);

        // The calls queue behind a job that holds the activity's background thread.
        CountDownLatch hold = new CountDownLatch(1);
        activity.backgroundHandler.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        portrait.captureLayout.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.loadingDialog.isShowing());
        // Back is pressed while the calls are still pending. The activity finishes at once with
        // the data it has, and no exit dialog appears.
        activity.onBackPressed();
        hold.countDown();
        assertSame("no exit dialog", activity.loadingDialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(2, result.getInt("LAST_STEP"));
        // The full portrait path and the front hash from the document part are already in the
        // result, although the face calls never ran.
        assertEquals(FileUtils.getImagePath(activity, "portrait_full"), result.getString("PORTRAIT_IMAGE_FULL"));
        assertNotNull(result.getString("HASH_FRONT"));
        // After the latch is released, settling lets the queued work drain before tearDown stops
        // the server.
        Flows.settle();
    }

    @Test
    public void threeDimensionalCaptureCountsDownScoresTheVideoAndPausesForTheExitDialog() throws Exception {
        // At fill 0.3 the face is too small, so the guide asks the user to come closer with
        // faceHintFar.
        Camera2Device.Preview.picture = Flows.card(240, 320, 0.3f, 0);
        // CHECK_LIVENESS_FACE 2 in mode 1 puts FaceVideoFragment in the camera slot, with a
        // countdown overlay.
        VnptIdentityActivity activity = launch(intent(1).putExtra("CHECK_LIVENESS_FACE", 2));
        documents(activity);
        Flows.click(activity.findViewById(Ids.videoContinueButton));
        FaceVideoFragment video = activity.faceVideoFragment;
        FaceLivenessFragment overlay = activity.guideFragment;
        assertSame(video, slot(activity, "CameraFragment"));
        run(1000);
        // One second of looper time takes the countdown to 119.
        assertEquals(activity.getString(Strings.faceCountdown, 119), overlay.countdownView.getText().toString());
        assertEquals(activity.getString(Strings.faceHintFar), overlay.statusView.getText().toString());

        activity.onBackPressed();
        // While the exit dialog is open, capture is off and two more seconds leave the countdown
        // at 119. The negative button turns capture back on.
        run(2000);
        assertFalse(video.captureEnabled);
        assertEquals(activity.getString(Strings.faceCountdown, 119), overlay.countdownView.getText().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(video.captureEnabled);

        // A fill of 0.6 lets the flow move on from the far hint and finish, so result() can
        // return.
        Camera2Device.Preview.picture = Flows.card(240, 320, 0.6f, 0);
        Bundle result = result(activity);
        JSONObject liveness = sent("/ai/v1/face/liveness-3d");
        assertEquals(result.getString("HASH_FAR_PORTRAIT"), liveness.getString("far_img"));
        assertEquals(result.getString("HASH_NEAR_PORTRAIT"), liveness.getString("near_img"));
        assertEquals("iBETA", object(result.getString("LIVENESS_FACE_RESULT")).getString("mode"));
    }

    /**
     * Documents, then the face help is skipped to the Camera1 face capture with its surface up.
     */
    private FaceCaptureFragment advanced(VnptIdentityActivity activity) {
        documents(activity);
        // showFaceCapture skips the help video and goes straight to the Camera1 face capture. The
        // surface is then raised so frames can be scored.
        activity.showFaceCapture();
        Flows.settle();
        surface(activity.faceCaptureFragment.textureView);
        return activity.faceCaptureFragment;
    }

    /**
     * Without a front camera the face capture says so in a dialog that only its OK button leaves.
     */
    @Test
    public void withoutAFrontCameraTheErrorDialogOutlastsBack() {
        Flows.sdk(23);
        // With no Camera1 infos registered, there is no front camera for the face capture to open.
        ShadowCamera.clearCameraInfo();
        VnptIdentityActivity activity = launch(intent(1));
        advanced(activity);
        AlertDialog error = dialog();
        assertEquals(activity.getString(Strings.noFrontCamera), ((TextView) error.findViewById(Ids.error_text)).getText().toString());
        // Back leaves the error dialog showing.
        error.onBackPressed();
        assertTrue(error.isShowing());
    }

    /**
     * A camera with 4:3 picture sizes only (its default is 1280x960): it refuses 1280x720, as a
     * device that lacks a size does.
     */
    @Implements(Camera.class)
    public static class NoLargePictures extends ShadowCamera {
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            Camera.Size size = parameters.getPictureSize();
            // Only an exact 4:3 ratio passes. For 1280x960, 1280*3 = 3840 = 960*4 and the call
            // goes through; for 1280x720, 3840 is not 2880 and the call throws.
            if (size.width * 3 != size.height * 4) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    @Test
    @Config(shadows = NoLargePictures.class)
    public void aFrontCameraWithoutThePictureSizeStillScoresFrames() throws Exception {
        Flows.sdk(23);
        FaceCaptureFragment camera = advanced(launch(intent(1)));
        frames(camera, face(0.4f, 0), 2);
        // The refused picture size does not stop preview scoring: two fit frames still count as
        // two.
        assertEquals(2, camera.fitFrameCount);
    }

    @Test
    public void onlySixFitFramesInARowStartTheCapture() throws Exception {
        Flows.sdk(23);
        VnptIdentityActivity activity = launch(intent(1));
        FaceCaptureFragment camera = advanced(activity);
        // Five fit frames leave the count at five, one short of starting the capture.
        frames(camera, face(0.4f, 0), 5);
        assertEquals(5, camera.fitFrameCount);
        // One off-centre frame (dx 0.3) resets the run to zero and shows faceHintMove.
        frames(camera, face(0.4f, 0.3f), 1);
        assertEquals(0, camera.fitFrameCount);
        assertEquals(activity.getString(Strings.faceHintMove), activity.guideFragment.statusView.getText().toString());
        frames(camera, face(0.4f, 0), 5);
        // After the reset, five more fit frames still capture nothing. The sixth in a row does.
        assertTrue(camera.imagePaths.isEmpty());
        frames(camera, face(0.4f, 0), 1);
        // A finished capture returns three HASH_*_PORTRAIT keys: far, near and scan3d.
        assertEquals(3, result(activity).keySet().stream().filter(k -> k.startsWith("HASH_") && k.endsWith("_PORTRAIT")).count());
    }

    @Test
    public void timeExceededWithNothingCapturedStartsTheFaceCaptureAgain() throws Exception {
        Flows.sdk(27);
        VnptIdentityActivity activity = launch(intent(1));
        FaceCaptureFragment first = advanced(activity);
        frames(first, face(0.4f, 0), 2);
        // With only two fit frames scored, the clock jumps 121 seconds. The next frame sees the
        // time exceeded with nothing captured.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        frames(first, face(0.4f, 0), 1);

        // The flow goes back to the help VideoFragment, and the old capture fragment is removed.
        // Continuing places a new capture fragment, and the activity keeps running.
        assertTrue(slot(activity, "UIFragment") instanceof VideoFragment);
        assertNotSame(first, activity.faceCaptureFragment);
        assertFalse(first.isAdded());
        Flows.click(activity.findViewById(Ids.videoContinueButton));
        assertSame(activity.faceCaptureFragment, slot(activity, "CameraFragment"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTimeoutIsReportedAsNetworkProblemAndARefusedConnectionIsNot() throws Exception {
        // The socket is bound with a backlog of 1 and never accepted. The connection is still
        // queued by the system, so the compare call connects but no answer ever arrives and the
        // call times out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Flows.sdk(23);
            // IS_USE_EXTERNAL_SERVER with URL_COMPARE sends only the compare call to the silent
            // socket, with TIMEOUT_CALL_API set to 1.
            VnptIdentityActivity activity = launch(intent(1).putExtra("TIMEOUT_CALL_API", 1)
                    .putExtra("IS_USE_EXTERNAL_SERVER", true)
                    .putExtra("URL_COMPARE", "http://127.0.0.1:" + silent.getLocalPort() + "/ai/v1/face/compare")
                    .putExtra("CHECK_LIVENESS_FACE", 1));
            frames(advanced(activity), face(0.4f, 0), 6);
            Bundle result = result(activity);
            // The timeout is reported as "timeout". The 3D liveness call is never sent, and its
            // result is left as an empty string.
            assertEquals("timeout", result.getString("NETWORK_PROBLEM"));
            assertTrue(requests(LIVENESS + "-3d").isEmpty());
            assertEquals("", result.getString("LIVENESS_FACE_RESULT"));
        }

        // The server goes down after the documents: the face uploads find it refusing connections.
        VnptIdentityActivity activity = launch(intent(1));
        FaceCaptureFragment camera = advanced(activity);
        // Stopping the server after the documents makes the face uploads meet a refused
        // connection, which leaves NETWORK_PROBLEM unset. The far image is still saved locally.
        server.stop();
        frames(camera, face(0.4f, 0), 6);
        Bundle result = result(activity);
        assertNull(result.get("NETWORK_PROBLEM"));
        assertTrue(new File(result.getString("PORTRAIT_FAR_IMAGE")).isFile());
    }

    @Test
    public void faceFarUploadsOnlyTheFarPortraitAndChecksItsLiveness() throws Exception {
        Flows.sdk(23);
        // MODE_VERSION_FACE_OVAL 1 captures only the far portrait. With CHECK_LIVENESS_FACE 1 it
        // is checked by the standard liveness call instead of the 3D one.
        VnptIdentityActivity activity = launch(intent(1).putExtra("MODE_VERSION_FACE_OVAL", 1)
                .putExtra("CHECK_LIVENESS_FACE", 1));
        frames(advanced(activity), face(0.4f, 0), 6);
        Bundle result = result(activity);

        String far = result.getString("HASH_FAR_PORTRAIT");
        // Three files are added in total, and the third is far_portrait.jpg; no near or scan3d
        // file follows.
        assertEquals(3, requests("/file-service/v1/addFile").size());
        assertEquals("far_portrait.jpg", requests("/file-service/v1/addFile").get(2).fields.get("file"));
        assertEquals(far, sent(LIVENESS).getString("img"));
        assertTrue(requests(LIVENESS + "-3d").isEmpty());
        assertFalse(result.containsKey("HASH_NEAR_PORTRAIT"));
        assertFalse(result.containsKey("HASH_SCAN3D_PORTRAIT"));
        assertEquals("standard", object(result.getString("LIVENESS_FACE_RESULT")).getString("mode"));
    }

    @Test
    public void helpVersionTwoShowsTheHelpScreenBeforeTheFaceCapture() throws Exception {
        Flows.sdk(23);
        // With MODE_HELP_OVAL 2 there is no tutorial controller. After the documents the UI slot
        // holds a HelpFragment, whose button opens the face capture with its guide.
        VnptIdentityActivity activity = launch(intent(1).putExtra("MODE_HELP_OVAL", 2));
        assertNull(activity.tutorialController);
        documents(activity);
        assertSame(activity.faceHelpFragment, slot(activity, "UIFragment"));
        assertTrue(activity.faceHelpFragment instanceof HelpFragment);
        Flows.click(activity.findViewById(Ids.faceHelpButton));
        assertSame(activity.faceCaptureFragment, slot(activity, "CameraFragment"));
        assertSame(activity.guideFragment, slot(activity, "UIFragment"));
    }

    @Test
    public void recordingHandsEveryScoredFrameToTheRecorderAndReturnsTheVideoPath() throws Exception {
        Flows.sdk(23);
        VnptIdentityActivity activity = launch(intent(1).putExtra("IS_ENABLE_RECORDING_VIDEO", true));
        FaceCaptureFragment camera = advanced(activity);
        assertNotNull(camera.videoRecorder);
        // Off-centre frames come first, so the recorder is handed frames that did not count as fit
        // as well as the six fit ones.
        frames(camera, face(0.4f, 0.3f), 2);
        frames(camera, face(0.4f, 0), 6);
        Bundle result = result(activity);

        // Robolectric's MediaCodec gives the recorder no input images, so nothing is encoded here
        // and the file the muxer opened stays empty; the end of the recording still delivers.
        String video = FileUtils.getVideoPath(activity, "video_face.mp4");
        // The recorder writes to the video path for "video_face.mp4", and that same path is
        // returned as VIDEO_RECORDING_PATH.
        assertEquals(video, camera.videoRecorder.outputFile);
        assertEquals(video, result.getString("VIDEO_RECORDING_PATH"));
        assertTrue(camera.capturedFrames.isEmpty());
        assertTrue(new File(video).isFile());
    }
}
