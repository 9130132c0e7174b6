/*
 * Runs the document OCR activity end to end under Robolectric, with native graphics and a YUV
 * image shadow. Each test grants or denies the camera and may set the SDK level, then launches the
 * activity with document-type and token extras. It then feeds synthetic card frames, camera
 * results or dialog clicks, and checks the fragments in the "CameraFragment" and "UIFragment"
 * slots. A verification server started for every test records each request, so the tests can match
 * request order, paths, headers, hashes and JSON bodies against the extras of the result intent.
 * Flows.settle follows each step so queued main-thread work has run before anything is asserted.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import ai.icenter.face3d.native_lib.Utils;
import app.camera.CameraFragment;
import app.camera.CaptureTask;
import app.camera.CardScanFragment;
import camera.BasicCameraFragment;
import camera.UiFragment;
import capture.ControlFragment;
import capture.DocumentFragment;
import config.AppConfig;
import config.FlipMode;
import config.ProcessStatus;
import res.Colors;
import res.Ids;
import res.Strings;
import server.VerificationServer;
import testing.Camera2Device;
import testing.Flows;
import testing.ShadowYuvImage;
import util.FileUtils;

/**
 * VnptOcrActivity as a host app runs it: launch extras, the intro, the QR step of a chip card,
 * frames through the Camera1 module and the card engine stand-in, captures, uploads to the
 * verification-server stand-in, and the result intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class VnptOcrFlowTest {
    /**
     * Read when the test object is built, before any test calls Flows.sdk(23), so stop() can put
     * the level back and later tests in the same run see the original value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private VerificationServer server;

    @Before
    public void start() throws Exception {
        // A new server for each test keeps server.requests empty at the start, which the exact
        // request counts below depend on.
        server = VerificationServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
        Flows.sdk(sdk);
    }

    /**
     * setup() drives the activity through create, start and resume; the settle then runs work the
     * activity posted while starting, such as its first fragment transactions, so the slots are
     * filled when this returns.
     */
    private VnptOcrActivity launch(Intent intent) {
        VnptOcrActivity activity = Robolectric.buildActivity(VnptOcrActivity.class, intent).setup().get();
        Flows.settle();
        return activity;
    }

    /**
     * DOCUMENT_TYPE 0 is the two-sided card, 1 the chip card with a QR step and 3 the passport in
     * these tests. TOKEN_ID comes back as the "token-id" header of every request.
     */
    private Intent intent(int documentType) {
        return Flows.intent(VnptOcrActivity.class, server).putExtra("DOCUMENT_TYPE", documentType)
                .putExtra("TOKEN_ID", "token-id-1").putExtra("TOKEN_KEY", "token-key-1")
                .putExtra("ACCESS_TOKEN", "Bearer access-1").putExtra("LANGUAGE_SDK", "en");
    }

    /**
     * The activity keeps a camera module under the "CameraFragment" tag and a screen under
     * "UIFragment"; this returns null when a slot is empty, as the camera slot is during the QR
     * step.
     */
    private static Fragment slot(VnptOcrActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * One preview frame of a card (see Flows.card) from the Camera1 module's camera.
     */
    private static void frame(VnptOcrActivity activity, float fill, float dx) {
        // In these tests a fill of 0.6 scores as a fitting card, 0.3 as too far and 0 as no card;
        // dx is always 0.
        Flows.frame(activity.captureModule, fill, dx);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Takes whichever dialog was shown last, so callers must act on it before another dialog
     * appears; the cast holds for the confirm and permission dialogs used here.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The settle lets the button's listener finish what it starts, such as a new permission
     * request or a finish, before the next assertion.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        Flows.settle();
    }

    /**
     * Leaving through the back dialog or through denial also returns RESULT_OK, so this helper
     * serves the early exits as well as the normal end; LAST_STEP tells them apart.
     */
    private static Intent result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    /**
     * A missing extra gives new File(null), which throws NullPointerException, so a missing path
     * fails the test as surely as an empty file does.
     */
    private static void assertSaved(Intent result, String... extras) throws Exception {
        for (String extra : extras) {
            File file = new File(result.getStringExtra(extra));
            assertTrue(extra, file.isFile() && file.length() > 0);
        }
    }

    @Test
    public void twoSidedCardRunsFromIntroToResult() throws Exception {
        // SDK level 23 puts the Camera1 module, captureModule, in the camera slot; at the default
        // level that slot holds ocrController instead.
        Flows.grantCamera();
        Flows.sdk(23);
        VnptOcrActivity activity = launch(intent(0).putExtra("TYPE_VALIDATE_DOCUMENT", 3)
                .putExtra("IS_CHECK_LIVENESS_CARD", true));
        // The intro fills the UI slot first; only its start button brings in the camera module and
        // the front screen.
        assertTrue(slot(activity, "UIFragment") instanceof ControlFragment);
        Flows.click(activity.documentIntroFragment.requireView().findViewById(Ids.introStartButton));
        assertSame(activity.captureModule, slot(activity, "CameraFragment"));
        CardScanFragment front = activity.frontCapture;
        assertSame(front, slot(activity, "UIFragment"));

        // A fitting frame sets the success hint and shows the camera icon, the only way to take a
        // picture.
        frame(activity, 0.6f, 0);
        assertEquals(activity.getString(Strings.hintCardSuccess), text(front.hintText));
        assertEquals(View.VISIBLE, front.cameraIcon.getVisibility());
        // Taking the picture enables the confirm button; clicking the card frame below drops the
        // picture and disables it again.
        Flows.click(front.cameraIcon);
        assertTrue(front.captureButton.isEnabled());
        frame(activity, 0.3f, 0); // not scored while the picture is on screen
        assertEquals(activity.getString(Strings.hintCardSuccess), text(front.hintText));
        Flows.click(front.frontCardFrame);
        assertFalse(front.captureButton.isEnabled());
        Flows.click(front.cameraIcon);
        Flows.click(front.captureButton);

        // The rear screen is held as UiFragment, so only the hint and button members it shares
        // with the front are used.
        UiFragment rear = activity.rearCapture;
        assertSame(rear, slot(activity, "UIFragment"));
        frame(activity, 0.3f, 0);
        // A far card gets the far hint and hides the icon, so a poor frame cannot be captured.
        assertEquals(activity.getString(Strings.hintCardFar), text(rear.hintText));
        assertEquals(View.GONE, rear.cameraIcon.getVisibility());
        // Cancelling the leave dialog must keep the flow on the rear step, with frames still
        // scored afterwards.
        activity.onBackPressed();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        frame(activity, 0.6f, 0);
        assertEquals(activity.getString(Strings.hintCardSuccess), text(rear.hintText));
        Flows.click(rear.cameraIcon);
        Flows.click(rear.captureButton);

        // Five requests are expected: each side's upload followed by its liveness check, then one
        // OCR call that carries both hashes.
        Intent result = result(activity);
        List<VerificationServer.Request> requests = server.requests;
        assertEquals(5, requests.size());
        String[] paths = {"/file-service/v1/addFile", "/ai/v1/card/liveness", "/file-service/v1/addFile",
                "/ai/v1/card/liveness", "/ai/v1/ocr/id"};
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], requests.get(i).path);
            assertEquals("token-id-1", requests.get(i).headers.get("token-id"));
        }
        // Each upload's hash is the key that ties the server's stored bytes, the OCR body and the
        // result extras together.
        String frontHash = requests.get(0).hash;
        String rearHash = requests.get(2).hash;
        assertEquals(frontHash, result.getStringExtra("HASH_FRONT"));
        assertEquals(rearHash, result.getStringExtra("HASH_REAR"));
        assertSaved(result, "FRONT_IMAGE", "FRONT_IMAGE_FULL", "REAR_IMAGE", "REAR_IMAGE_FULL");
        // The bytes the server holds equal the saved FRONT_IMAGE, the cropped card, so the cropped
        // image is the one uploaded, not the full frame.
        assertArrayEquals(server.file(frontHash), Files.readAllBytes(new File(result.getStringExtra("FRONT_IMAGE")).toPath()));
        assertArrayEquals(server.file(rearHash), Files.readAllBytes(new File(result.getStringExtra("REAR_IMAGE")).toPath()));

        JSONObject ocr = requests.get(4).json;
        assertEquals(frontHash, ocr.getString("img_front"));
        assertEquals(rearHash, ocr.getString("img_back"));
        JSONObject info = new JSONObject(result.getStringExtra("INFO_RESULT")).getJSONObject("object");
        assertEquals(frontHash, info.getJSONObject("front").getString("hash"));
        assertEquals(rearHash, info.getJSONObject("back").getString("hash"));
        // The rear liveness body names the rear hash as img, showing that each liveness check
        // follows its own upload.
        assertEquals(rearHash, requests.get(3).json.getString("img"));
        // The server's liveness reply is passed through unchanged into the result extra.
        assertEquals("real card", new JSONObject(result.getStringExtra("LIVENESS_CARD_REAR_RESULT"))
                .getJSONObject("object").getString("liveness_msg"));
        assertTrue(result.getStringExtra("LIVENESS_CARD_FRONT_RESULT").contains("liveness"));
        assertEquals(ocr.getString("client_session"), result.getStringExtra("CLIENT_SESSION_RESULT"));
        // CROP_PARAM is a comma-separated list; only its first value being positive and its second
        // being at most 1 is checked.
        String[] crop = result.getStringExtra("CROP_PARAM").split(",");
        assertTrue(Double.parseDouble(crop[0]) > 0 && Double.parseDouble(crop[1]) <= 1);
        assertEquals(ProcessStatus.Done.getValue(), result.getIntExtra("LAST_STEP", -1));
    }

    /**
     * TYPE_VALIDATE_DOCUMENT 2: the front waits for the card to be turned over. The same side shown
     * again shows no camera icon; the other side, after frames without the card, does.
     */
    @Test
    public void mediumFlipCapturesOnceTheCardIsTurnedOver() throws Exception {
        // TYPE_VALIDATE_DOCUMENT 2 sets the flip mode; the tutorial is skipped, so the front
        // screen comes up at once.
        Flows.grantCamera();
        Flows.sdk(23);
        VnptOcrActivity activity = launch(intent(0).putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("TYPE_VALIDATE_DOCUMENT", 2));
        CardScanFragment front = activity.frontCapture;
        // Showing the front side and then an empty frame, twice, must never reveal the icon,
        // because the same side again is not a flip.
        for (int shown = 0; shown < 2; shown++) {
            frame(activity, 0.6f, 0);
            assertEquals(View.GONE, front.cameraIcon.getVisibility());
            frame(activity, 0, 0);
        }
        BasicCameraFragment module = activity.captureModule;
        // Flows.back builds the other side of the card at the module's own frame size; that frame
        // sets flipDone and reveals the icon.
        Flows.frame(module, Flows.back(module.frameWidth, module.frameHeight));
        assertTrue(front.flipDone);
        assertEquals(View.VISIBLE, front.cameraIcon.getVisibility());

        Flows.click(front.cameraIcon);
        Flows.click(front.captureButton);
        // The rear screen needs only one fitting frame before its icon can be used.
        frame(activity, 0.6f, 0);
        Flows.click(activity.rearCapture.cameraIcon);
        Flows.click(activity.rearCapture.captureButton);
        Intent result = result(activity);
        assertEquals(server.requests.get(0).hash, result.getStringExtra("HASH_FRONT"));
        assertSaved(result, "FRONT_IMAGE", "REAR_IMAGE");
    }

    @Test
    public void passportFinishesAfterTheFront() throws Exception {
        // No SDK level is set, so ocrController, not the Camera1 module, holds the camera slot.
        Flows.grantCamera();
        VnptOcrActivity activity = launch(intent(3).putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("IS_CHECK_LIVENESS_CARD", true));
        assertSame(activity.ocrController, slot(activity, "CameraFragment"));
        CardScanFragment front = activity.frontCapture;
        assertSame(front, slot(activity, "UIFragment"));
        // What CameraFragment's still capture hands over after CaptureTask: the frame and its card area.
        Bitmap frame = Flows.card(720, 1280, 0.6f, 0);
        // Handing the frame and its cropped card straight to onImagesCaptured skips the camera;
        // after the settle the confirm button works without a click on the icon.
        front.onImagesCaptured(frame, CaptureTask.cropCard(frame));
        Flows.settle();
        Flows.click(front.captureButton);

        Intent result = result(activity);
        List<VerificationServer.Request> requests = server.requests;
        // A passport has no rear side: one upload, one liveness check and an OCR call with no
        // img_back.
        assertEquals(3, requests.size());
        assertEquals("/ai/v1/card/liveness", requests.get(1).path);
        // Type 5 is sent in the liveness body, and the same type comes back inside INFO_RESULT.
        assertEquals(5, requests.get(1).json.getInt("type"));
        JSONObject ocr = requests.get(2).json;
        assertEquals("/ai/v1/ocr/id", requests.get(2).path);
        assertEquals(requests.get(0).hash, ocr.getString("img_front"));
        assertFalse(ocr.has("img_back"));
        assertEquals(requests.get(0).hash, result.getStringExtra("HASH_FRONT"));
        assertEquals(5, new JSONObject(result.getStringExtra("INFO_RESULT")).getJSONObject("object").getInt("type"));
        assertSaved(result, "FRONT_IMAGE", "FRONT_IMAGE_FULL");
        assertFalse(result.hasExtra("HASH_REAR"));
        assertFalse(result.hasExtra("REAR_IMAGE"));
        assertEquals(ProcessStatus.Done.getValue(), result.getIntExtra("LAST_STEP", -1));
    }

    @Test
    public void frameStatusesShowHintsAndColours() {
        Flows.grantCamera();
        VnptOcrActivity activity = launch(intent(0).putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("TYPE_VALIDATE_DOCUMENT", 3));
        CardScanFragment front = activity.frontCapture;
        // No hint before the first frame that shows something.
        activity.onFrameStatus(Utils.a_2.NO_CARD, false, 0);
        Flows.settle();
        assertEquals("", text(front.hintText));
        // Each row lists the status, the boolean passed with it, the expected hint and the hint
        // colour. CARD_LEFT and CARD_BOTTOM share one move hint, NO_CARD gives a different hint
        // for true and false, and only FIT uses the success colour.
        Object[][] cases = {
                {Utils.a_2.CARD_FAR, true, Strings.hintCardFar, Colors.errorText},
                {Utils.a_2.CARD_NEAR, true, Strings.hintCardNear, Colors.errorText},
                {Utils.a_2.CARD_BLUR, true, Strings.hintCardBlur, Colors.errorText},
                {Utils.a_2.CARD_TILT, true, Strings.hintCardTilt, Colors.errorText},
                {Utils.a_2.CARD_LEFT, true, Strings.hintCardMove, Colors.errorText},
                {Utils.a_2.CARD_BOTTOM, true, Strings.hintCardMove, Colors.errorText},
                {Utils.a_2.NO_CARD, true, Strings.hintNoCard, Colors.errorText},
                {Utils.a_2.NO_CARD, false, Strings.hintWaiting, Colors.errorText},
                {Utils.a_2.FIT, true, Strings.hintCardSuccess, Colors.successText},
        };
        for (Object[] c : cases) {
            activity.onFrameStatus((Utils.a_2) c[0], (Boolean) c[1], 0);
            Flows.settle();
            assertEquals(c[0].toString(), activity.getString((Integer) c[2]), text(front.hintText));
            assertEquals(c[0].toString(), activity.getColor((Integer) c[3]), front.hintText.getCurrentTextColor());
            // The icon's expected visibility comes from the colour column: visible only on the
            // success colour.
            assertEquals(c[3].equals(Colors.successText) ? View.VISIBLE : View.GONE, front.cameraIcon.getVisibility());
        }
        // MediumFlip: the front screen only learns when the card has been flipped.
        AppConfig.flipMode = FlipMode.MediumFlip.getValue();
        // The icon is hidden first so that the assertion proves CARD_FLIPPING_DONE reveals it; no
        // settle is needed, as the flag and the icon change during the call.
        front.cameraIcon.setVisibility(View.GONE);
        activity.onFrameStatus(Utils.a_2.CARD_FLIPPING_DONE, true, 0);
        assertTrue(front.flipDone);
        assertEquals(View.VISIBLE, front.cameraIcon.getVisibility());
    }

    /**
     * A status the camera thread hands on as the front screen is replaced arrives after its view
     * is gone, and is dropped.
     */
    @Test
    public void aStatusAfterTheFrontScreenLeftIsDropped() throws Exception {
        Flows.grantCamera();
        VnptOcrActivity activity = launch(intent(0).putExtra("IS_SHOW_TUTORIAL", false));
        CardScanFragment front = activity.frontCapture;
        // setResultColors runs on a thread other than the main one and is joined, so whatever it
        // hands on to the main thread is already queued before the screen is replaced.
        Thread camera = new Thread(() -> front.setResultColors(false));
        camera.start();
        camera.join();
        // restartCapture swaps in the intro; the settle then runs the queued status against the
        // removed front screen, which must not fail.
        activity.restartCapture();
        activity.getSupportFragmentManager().executePendingTransactions();
        Flows.settle();
        assertNull(front.getView());
        assertTrue(slot(activity, "UIFragment") instanceof ControlFragment);
    }

    /**
     * The Camera2 still capture of a document: focus locks, the precapture runs over several
     * results and is waited for, the picture (under 2 MB, so with compressLargeImage kept as it
     * is) goes to the front screen, and the preview runs on with no trigger and no extra thread.
     */
    @Test
    @Config(shadows = {Camera2Device.Preview.class, Camera2Device.Session.class})
    public void camera2CaptureWaitsForThePrecaptureAndKeepsASmallPicture() {
        Flows.grantCamera();
        // Registers one back-facing camera with id "0" so the Camera2 controller can open it and
        // start a session at launch.
        Camera2Device.add("0", CameraCharacteristics.LENS_FACING_BACK);
        // The picture the shadowed still capture returns; the front screen ends up with the
        // 1920-wide primaryBitmap, not this one.
        Camera2Device.Preview.picture = Flows.card(720, 1280, 0.6f, 0);
        VnptOcrActivity activity = launch(intent(3).putExtra("IS_SHOW_TUTORIAL", false));
        CameraFragment camera = activity.ocrController;
        CameraDevice device = camera.cameraDevice;
        assertTrue(device != null && camera.captureSession != null);
        // What the card screen's capture leaves for the still capture (see CaptureTask).
        camera.primaryBitmap = Flows.card(1920, 1080, 0.6f, 0);
        camera.secondaryBitmap = CaptureTask.cropCard(camera.primaryBitmap);
        AppConfig.compressLargeImage = true;
        try {
            // Each complete call delivers a result with focus locked. From state 1 the first
            // result, exposure still searching, starts the precapture. The two PRECAPTURE results
            // then leave the state at 3, waiting for the precapture to end, with the same device
            // still open. CONVERGED finally takes the picture and returns the state to 0.
            camera.captureState = 1; // submitCapture: waiting for the focus lock
            complete(camera, CaptureResult.CONTROL_AE_STATE_SEARCHING); // runs the precapture
            complete(camera, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
            complete(camera, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
            assertEquals(3, camera.captureState);
            assertSame(device, camera.cameraDevice);
            complete(camera, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        } finally {
            // The finally resets the static even when an assertion above fails, so later tests
            // start with it off.
            AppConfig.compressLargeImage = false;
        }
        assertEquals(1920, activity.frontCapture.lastFrontBitmap.getWidth());
        assertEquals(0, camera.captureState);
        // Both triggers must be back at IDLE, or the repeating preview would restart focus or
        // precapture on every frame.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) camera.previewRequestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, (int) camera.previewRequestBuilder.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        // No thread named "CameraPreview" may be left running once the capture has finished.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("CameraPreview")));
    }

    /**
     * One capture result of the camera, with focus locked and the given exposure state, and what
     * it starts.
     */
    private static void complete(CameraFragment camera, int exposure) {
        // Focus is always reported as locked, so only the exposure state decides each step; the
        // request argument is not needed and is passed as null.
        camera.captureCallback.onCaptureCompleted(camera.captureSession, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, exposure).build());
        Flows.settle();
    }

    @Test
    public void timeExceededRestartsTheCamera() {
        Flows.grantCamera();
        Flows.sdk(23);
        VnptOcrActivity activity = launch(intent(0).putExtra("IS_SHOW_TUTORIAL", false)
                .putExtra("TYPE_VALIDATE_DOCUMENT", 3));
        BasicCameraFragment first = activity.captureModule;
        assertSame(first, slot(activity, "CameraFragment"));
        // The clock moves 121 seconds, and the next frame is what makes the activity notice the
        // elapsed time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        frame(activity, 0.6f, 0);

        // After that frame the camera slot is empty, the intro is back and a new captureModule
        // exists; starting again scores frames as before.
        assertNull(slot(activity, "CameraFragment"));
        assertTrue(slot(activity, "UIFragment") instanceof ControlFragment);
        assertNotSame(first, activity.captureModule);
        Flows.click(activity.documentIntroFragment.requireView().findViewById(Ids.introStartButton));
        assertSame(activity.captureModule, slot(activity, "CameraFragment"));
        frame(activity, 0.6f, 0);
        assertEquals(activity.getString(Strings.hintCardSuccess), text(activity.frontCapture.hintText));
    }

    @Test
    public void backAsksBeforeLeaving() {
        Flows.grantCamera();
        VnptOcrActivity activity = launch(intent(0).putExtra("IS_SHOW_TUTORIAL", false));
        // Opening the leave dialog pauses capture; cancelling resumes it, and confirming ends the
        // flow with LAST_STEP Capture_Front and released set.
        activity.onBackPressed();
        assertFalse(activity.ocrController.captureEnabled);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.ocrController.captureEnabled);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent result = result(activity);
        assertEquals(ProcessStatus.Capture_Front.getValue(), result.getIntExtra("LAST_STEP", -1));
        assertTrue(activity.released);
    }

    @Test
    public void deniedCameraAsksAgainThenOffersSettings() {
        // The camera was not granted, so launching asks for it with request code 20190.
        VnptOcrActivity activity = launch(intent(0));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(20190, request.requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        PackageManager packageManager = activity.getPackageManager();

        // When a rationale may be shown, a denial brings up the rationale dialog, and its positive
        // button asks again with a new request.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(20190, camera, denied);
        assertEquals(activity.getString(resources.R.string.permissionRationale),
                text((TextView) dialog().findViewById(android.R.id.message)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(20190, shadow.getLastRequestedPermission().requestCode);

        // Without a rationale the dialog's positive button opens this app's details in system
        // settings and keeps the activity open.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(20190, camera, denied);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertFalse(activity.isFinishing());

        // A third denial answered with the negative button finishes the activity and releases it.
        activity.onRequestPermissionsResult(20190, camera, denied);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(activity.released);
    }

    @Test
    public void chipCardReadsItsQrCodeFirst() throws Exception {
        Flows.grantCamera();
        // DOCUMENT_TYPE 1 with IS_ENABLE_SCAN_QR puts the QR screen after the intro; it owns its
        // Camera1 camera, so the camera slot stays empty.
        VnptOcrActivity activity = launch(intent(1).putExtra("IS_ENABLE_SCAN_QR", true));
        Flows.click(activity.documentIntroFragment.requireView().findViewById(Ids.introStartButton));
        DocumentFragment qr = activity.qrCodeFragment;
        assertSame(qr, slot(activity, "UIFragment"));
        assertNull(slot(activity, "CameraFragment"));

        // A frame with a QR code in its middle, as the QR screen's Camera1 preview delivers it.
        String code = "079123456789|123456789|NGUYEN VAN A|01011990";
        // The code is drawn at its natural size, then scaled so it spans about half the preview's
        // shorter side. For example, a 480-pixel side and a 29-module matrix give 480 / 2 / 29 = 8
        // pixels per module, with at least 1.
        Camera.Size size = qr.camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0);
        int module = Math.max(1, Math.min(size.width, size.height) / 2 / matrix.getWidth());
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // Left and top centre the code; a 640-wide frame and a 232-pixel code give a left edge of
        // 204.
        int left = (size.width - matrix.getWidth() * module) / 2;
        int top = (size.height - matrix.getHeight() * module) / 2;
        for (int y = 0; y < matrix.getHeight() * module; y++) {
            for (int x = 0; x < matrix.getWidth() * module; x++) {
                // Integer division maps each pixel back to its module, so every module becomes a
                // solid block of module × module pixels.
                if (matrix.get(x / module, y / module)) {
                    picture.setPixel(left + x, top + y, Color.BLACK);
                }
            }
        }
        // Flows.nv21 turns the picture into the NV21 bytes a Camera1 preview delivers, and the
        // shadow camera hands them to the QR screen's callback.
        shadowOf(qr.camera).invokePreviewCallback(Flows.nv21(picture));
        Flows.settle();

        // A decoded code is stored in AppConfig.qrCodeResult, both images are saved, and the flow
        // moves straight on to the front screen with ocrController.
        assertEquals(code, AppConfig.qrCodeResult);
        File saved = new File(FileUtils.getImagePath(activity, "qr_code"));
        assertTrue(saved.isFile());
        assertTrue(new File(FileUtils.getImagePath(activity, "qr_code_cropped")).isFile());
        assertSame(activity.frontCapture, slot(activity, "UIFragment"));
        assertSame(activity.ocrController, slot(activity, "CameraFragment"));

        // The upload of qr_code waits 2 s, time for the files to be written.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Flows.settle();
        assertEquals(1, server.requests.size());
        // The upload names its file qr_code.jpg, and the hash the server returns is kept in
        // qrCodeHash for the result.
        assertEquals("qr_code.jpg", server.requests.get(0).fields.get("file"));
        assertEquals(server.requests.get(0).hash, activity.qrCodeHash);
        assertArrayEquals(server.file(activity.qrCodeHash), Files.readAllBytes(saved.toPath()));
        // What the result intent, built at the end of the flow, returns of the QR step.
        activity.finishWithOcrResult();
        Intent result = result(activity);
        assertEquals(code, result.getStringExtra("QR_CODE_RESULT"));
        assertEquals(activity.qrCodeHash, result.getStringExtra("HASH_QRCODE"));
        assertEquals(FileUtils.getImagePath(activity, "qr_code_cropped"), result.getStringExtra("QRCODE_IMAGE"));
        assertEquals(saved.getPath(), result.getStringExtra("QRCODE_IMAGE_FULL"));
    }
}
