/*
 * Launches VnptRearActivity, VnptFrontActivity and VnptPortraitActivity with the extras a host app
 * passes, pointing CHANGE_BASE_URL at a VerificationServer started for each test. Pictures drawn
 * here are handed to the screen's fragment or capture module as the camera would hand them over.
 * The test then presses the confirm button and checks the RESULT_OK intent, the saved files and
 * each request the server recorded. Camera1 paths run with the SDK level lowered to 23 and
 * restored in finally; Camera2 paths use the Camera2Device shadows. Permission and exit flows are
 * driven by finding the shown dialog by its message and pressing its button.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.camera.CaptureFragment;
import app.camera.CardScanFragment;
import camera.UiFragment;
import config.ProcessStatus;
import res.Strings;
import server.VerificationServer;
import testing.Camera2Device;
import testing.Flows;
import testing.ShadowYuvImage;

/**
 * VnptRearActivity, VnptFrontActivity and VnptPortraitActivity launched as a host app does, against
 * the verification server stand-in: pictures made here go in through the screen's fragment the way
 * the camera hands them over, the user confirms, and the result intent, the saved files and what
 * the server received are checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleSideFlowTest {
    /**
     * Each test starts a fresh server, so its request list holds only that test's requests.
     */
    private VerificationServer server;

    @Before
    public void setUp() throws Exception {
        Flows.grantCamera();
        // Sets a fixed ANDROID_ID, which is expected back as the mac-address header and inside the
        // generated client session.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = VerificationServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rearUploadsTheRearSideAndReturnsItsCardLiveness() throws Exception {
        // IS_CHECK_LIVENESS_CARD adds the card liveness call after the upload; the host's session
        // is expected on that call and in the result.
        Intent result = rear(intent(VnptRearActivity.class)
                .putExtra("IS_CHECK_LIVENESS_CARD", true).putExtra("INPUT_CLIENT_SESSION", "host-session"));

        String hash = result.getStringExtra("HASH_REAR");
        assertSent("/file-service/v1/addFile", hash, result.getStringExtra("REAR_IMAGE"));
        assertTrue(new File(result.getStringExtra("REAR_IMAGE_FULL")).isFile());
        JSONObject liveness = sent("/ai/v1/card/liveness");
        assertEquals(hash, liveness.getString("img"));
        assertEquals("host-session", liveness.getString("client_session"));
        assertEquals("success", answer(result, "LIVENESS_CARD_REAR_RESULT").getString("liveness"));
        assertEquals("host-session", result.getStringExtra("CLIENT_SESSION_RESULT"));
        // NETWORK_PROBLEM appears only when a call failed, so a clean run must not carry it.
        assertFalse(result.hasExtra("NETWORK_PROBLEM"));
    }

    /**
     * A server that never answers: the upload times out, the card liveness call is skipped and the
     * screen still returns, with NETWORK_PROBLEM "timeout".
     */
    @Test
    public void rearReportsATimedOutServer() throws Exception {
        // The never-accepted socket keeps the upload waiting until the one-second TIMEOUT_CALL_API
        // runs out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Intent result = rear(intent(VnptRearActivity.class).putExtra("IS_CHECK_LIVENESS_CARD", true)
                    .putExtra("CHANGE_BASE_URL", "http://127.0.0.1:" + silent.getLocalPort()).putExtra("TIMEOUT_CALL_API", 1));
            assertEquals("timeout", result.getStringExtra("NETWORK_PROBLEM"));
            // After the timeout, the hash and liveness extras come back empty, but the captured
            // image file was still saved.
            assertEquals("", result.getStringExtra("HASH_REAR"));
            assertEquals("", result.getStringExtra("LIVENESS_CARD_REAR_RESULT"));
            assertTrue(new File(result.getStringExtra("REAR_IMAGE")).isFile());
        }
    }

    /**
     * TYPE_VALIDATE_DOCUMENT 3 on Camera2: the rear screen hides its camera icon until the
     * camera's preview shows a card that fits, then captures it.
     */
    @Test
    @Config(shadows = {Camera2Device.Preview.class, Camera2Device.Session.class})
    public void rearInAdvanceModeShowsTheCameraIconOnceTheCardFits() throws Exception {
        // Registers one back-facing camera under id "0" so the Camera2 path finds a camera to
        // open.
        Camera2Device.add("0", CameraCharacteristics.LENS_FACING_BACK);
        // Preview frame holding a card that fills 0.3 of the frame, too small: the hint says the
        // card is far and the camera icon stays hidden.
        Camera2Device.Preview.picture = Flows.card(480, 640, 0.3f, 0);
        VnptRearActivity activity = launch(VnptRearActivity.class, intent(VnptRearActivity.class).putExtra("TYPE_VALIDATE_DOCUMENT", 3));
        UiFragment rear = activity.rearCapture;
        TextureView.SurfaceTextureListener preview = activity.ocrController.surfaceTextureListener;
        // Calling the listener by hand makes the controller grab and check the current preview
        // picture, as it would for a new frame.
        preview.onSurfaceTextureUpdated(null);
        Flows.settle();
        assertEquals(activity.getString(Strings.hintCardFar), rear.hintText.getText().toString());
        assertEquals(View.GONE, rear.cameraIcon.getVisibility());

        // At 0.6 the card fits, so the hint switches to success and the icon can be pressed.
        Camera2Device.Preview.picture = Flows.card(480, 640, 0.6f, 0);
        preview.onSurfaceTextureUpdated(null);
        Flows.settle();
        assertEquals(activity.getString(Strings.hintCardSuccess), rear.hintText.getText().toString());
        Flows.click(rear.cameraIcon);
        // Waits up to 200 rounds of 25 ms (five seconds), running posted UI work each round, until
        // the capture thread re-enables the confirm button.
        for (int i = 0; i < 200 && !rear.captureButton.isEnabled(); i++) { // CaptureTask's thread
            Thread.sleep(25);
            Flows.settle();
        }
        Intent result = confirm(activity, rear.captureButton);
        assertSent("/file-service/v1/addFile", result.getStringExtra("HASH_REAR"), result.getStringExtra("REAR_IMAGE"));
    }

    /**
     * A Camera2 device without a camera: the rear screen says so, and its camera can still be
     * closed, as when the screen pauses.
     */
    @Test
    @Config(shadows = {Camera2Device.Preview.class, Camera2Device.Session.class})
    public void rearWithoutACameraSaysSoAndStillCloses() {
        // No camera is registered with Camera2Device in this test, so opening the camera finds
        // none.
        Camera2Device.Preview.picture = Flows.card(480, 640, 0.6f, 0);
        VnptRearActivity activity = launch(VnptRearActivity.class, intent(VnptRearActivity.class));
        Flows.settle();
        assertEquals(activity.getString(Strings.noCameraFound), ShadowToast.getTextOfLatestToast());
        // One free permit means the open/close lock was released after the failed open, so closing
        // the camera on pause will not block.
        assertEquals(1, activity.ocrController.cameraOpenCloseLock.availablePermits());
    }

    /**
     * TYPE_VALIDATE_DOCUMENT 3 on Camera1: the front screen shows the hint of each preview frame
     * and its camera icon only once the card fits, then captures it.
     */
    @Test
    @Config(shadows = ShadowYuvImage.class)
    public void frontInAdvanceModeShowsTheCameraIconOnceTheCardFits() throws Exception {
        // Lowers the SDK level to 23 to take the Camera1 path; the returned level is restored in
        // finally even if an assertion fails.
        int sdk = Flows.sdk(23);
        Intent result;
        try {
            VnptFrontActivity activity = launch(VnptFrontActivity.class, intent(VnptFrontActivity.class).putExtra("TYPE_VALIDATE_DOCUMENT", 3));
            CardScanFragment front = activity.frontCapture;
            // Feeds one preview frame with the card at 0.3 of the frame; each frame updates the
            // hint right away.
            Flows.frame(activity.captureModule, 0.3f, 0);
            assertEquals(activity.getString(Strings.hintCardFar), front.hintText.getText().toString());
            assertEquals(View.GONE, front.cameraIcon.getVisibility());
            // Moves the clock 121 seconds ahead so the next frame hits the time limit and leaves
            // the icon hidden even though its card fits.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
            Flows.frame(activity.captureModule, 0.6f, 0); // TIME_EXCEED is no card status
            assertEquals(View.GONE, front.cameraIcon.getVisibility());
            // The following frame is judged normally, so the fitted card now shows the success
            // hint.
            Flows.frame(activity.captureModule, 0.6f, 0);
            assertEquals(activity.getString(Strings.hintCardSuccess), front.hintText.getText().toString());
            Flows.click(front.cameraIcon);
            result = confirm(activity, front.captureButton);
        } finally {
            Flows.sdk(sdk);
        }
        assertSent("/file-service/v1/addFile", result.getStringExtra("HASH_FRONT"), result.getStringExtra("FRONT_IMAGE"));
    }

    /**
     * TYPE_VALIDATE_DOCUMENT 2 on Camera1: the front screen shows its camera icon once the card
     * has been turned over.
     */
    @Test
    @Config(shadows = ShadowYuvImage.class)
    public void frontInMediumFlipShowsTheCameraIconOnceTheCardIsTurnedOver() {
        int sdk = Flows.sdk(23);
        try {
            VnptFrontActivity activity = launch(VnptFrontActivity.class, intent(VnptFrontActivity.class).putExtra("TYPE_VALIDATE_DOCUMENT", 2));
            Flows.frame(activity.captureModule, 0.6f, 0);
            assertEquals(View.GONE, activity.frontCapture.cameraIcon.getVisibility());
            // A frame at 0 is expected to hold no card, between the front side and the turned-over
            // back, before the back frame is drawn at the module's own frame size.
            Flows.frame(activity.captureModule, 0, 0);
            Flows.frame(activity.captureModule, Flows.back(activity.captureModule.frameWidth, activity.captureModule.frameHeight));
            assertTrue(activity.frontCapture.flipDone);
            assertEquals(View.VISIBLE, activity.frontCapture.cameraIcon.getVisibility());
        } finally {
            Flows.sdk(sdk);
        }
    }

    @Test
    public void backOnTheRearAsksThenReturnsTheLastStep() {
        VnptRearActivity activity = launch(VnptRearActivity.class, intent(VnptRearActivity.class));
        activity.onBackPressed();
        // Back press asks first; only confirming the exit message finishes the screen.
        press(dialogSaying(activity.getString(resources.R.string.exitMessage)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Leaving before any step completes reports ProcessStatus.None as LAST_STEP, and the
        // result code is still RESULT_OK.
        assertEquals(ProcessStatus.None.getValue(), shadowOf(activity).getResultIntent().getIntExtra("LAST_STEP", -1));
    }

    /**
     * On the Camera1 path (SDK 23): the camera fragment hands the picture to the front screen.
     */
    @Test
    public void frontUploadsTheFrontSideAndReturnsItsOcrAndCardLiveness() throws Exception {
        int sdk = Flows.sdk(23);
        Intent result;
        try {
            VnptFrontActivity activity = launch(VnptFrontActivity.class, intent(VnptFrontActivity.class)
                    .putExtra("DOCUMENT_TYPE", 1).putExtra("IS_CHECK_LIVENESS_CARD", true));
            // Two pictures, the second about 90 percent of the size and 20 lighter, so the saved
            // full and cropped files can be told apart.
            activity.captureModule.deliver(picture(640, 400, 0), picture(576, 363, 20));
            result = confirm(activity, activity.frontCapture.captureButton);
        } finally {
            Flows.sdk(sdk);
        }

        String hash = result.getStringExtra("HASH_FRONT");
        assertSent("/file-service/v1/addFile", hash, result.getStringExtra("FRONT_IMAGE"));
        assertTrue(new File(result.getStringExtra("FRONT_IMAGE_FULL")).isFile());
        assertEquals(hash, sent("/ai/v1/card/liveness").getString("img"));
        assertEquals("success", answer(result, "LIVENESS_CARD_FRONT_RESULT").getString("liveness"));
        JSONObject ocr = sent("/ai/v1/ocr/id/front");
        assertEquals(hash, ocr.getString("img_front"));
        assertEquals(1, ocr.getInt("type"));
        assertEquals(hash, answer(result, "INFO_RESULT").getJSONObject("front").getString("hash"));
        // No session came in: the SDK made one and returns the one it sent.
        assertEquals(ocr.getString("client_session"), result.getStringExtra("CLIENT_SESSION_RESULT"));
        // The generated session embeds the ANDROID_ID set in setUp between underscores.
        assertTrue(ocr.getString("client_session").contains("_device-1_"));
    }

    @Test
    public void portraitUploadsTheFaceAndReturnsCompareMaskAndLiveness() throws Exception {
        // Uploaded outside the screen, the reference hash stands for an earlier step's image
        // passed in as HASH_IMAGE_COMPARE.
        String reference = upload(picture(640, 480, 15));
        Intent result = portrait(intent(VnptPortraitActivity.class)
                .putExtra("IS_COMPARE_FACES", true).putExtra("HASH_IMAGE_COMPARE", reference)
                .putExtra("IS_CHECK_MASKED_FACE", true).putExtra("CHECK_LIVENESS_FACE", 1));

        String hash = result.getStringExtra("HASH_PORTRAIT");
        assertSent("/file-service/v1/addFile", hash, result.getStringExtra("PORTRAIT_IMAGE_FULL"));
        assertTrue(new File(result.getStringExtra("PORTRAIT_IMAGE")).isFile());
        JSONObject compare = sent("/ai/v1/face/compare");
        assertEquals(reference, compare.getString("img_front"));
        assertEquals(hash, compare.getString("img_face"));
        assertTrue(answer(result, "COMPARE_RESULT").getBoolean("match"));
        assertEquals(hash, sent("/ai/v1/face/mask").getString("img"));
        assertEquals("no", answer(result, "MASKED_FACE_RESULT").getString("masked"));
        assertEquals(hash, sent("/ai/v1/standard/face/liveness").getString("img"));
        assertEquals("success", answer(result, "LIVENESS_FACE_RESULT").getString("liveness"));
    }

    /**
     * On Camera1 the portrait opens the front camera, and its switch-camera button swaps it.
     */
    @Test
    public void portraitSwitchesTheCamera1Facing() {
        int sdk = Flows.sdk(23);
        try {
            VnptPortraitActivity activity = launch(VnptPortraitActivity.class,
                    intent(VnptPortraitActivity.class).putExtra("IS_SHOW_SWITCH_CAMERA", true));
            assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, activity.captureModule.cameraFacing);
            // The switch-camera action sits on the fragment's torchButton; one click flips the
            // facing from front to back.
            Flows.click(activity.portraitCapture.torchButton);
            assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, activity.captureModule.cameraFacing);
        } finally {
            Flows.sdk(sdk);
        }
    }

    /**
     * Without a network the portrait comes back with NETWORK_PROBLEM "no_connected".
     */
    @Test
    public void portraitReportsAMissingConnection() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection before it calls the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("no_connected", portrait(intent(VnptPortraitActivity.class)).getStringExtra("NETWORK_PROBLEM"));
    }

    /**
     * Without the camera permission and with the rationale due, the screen explains and asks again
     * with its own request code; a second denial sends the user to the app's settings page.
     */
    @Test
    public void deniedCameraAsksAgainThenOpensTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Denies the camera and makes the rationale due, so the launch shows the explanation
        // dialog instead of the system request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        VnptRearActivity activity = launch(VnptRearActivity.class, intent(VnptRearActivity.class));
        press(dialogSaying(activity.getString(resources.R.string.permissionRationale)), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen asks again under its own request code 20210, which is also the code passed
        // back in onRequestPermissionsResult below.
        assertEquals(20210, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // With no rationale due, a second denial leads to the dialog that opens the app's details
        // settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(20210, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        press(dialogSaying(activity.getString(resources.R.string.permissionDeniedMessage)), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /**
     * The rear screen: the camera's pictures go to the rear UI, the user confirms.
     */
    private Intent rear(Intent intent) {
        VnptRearActivity activity = launch(VnptRearActivity.class, intent);
        // The rear fragment gets the pictures directly, bypassing the camera module.
        activity.rearCapture.onImagesCaptured(picture(640, 400, 0), picture(576, 363, 20));
        return confirm(activity, activity.rearCapture.captureButton);
    }

    /**
     * The portrait screen: as the face camera hands over a picture (the face crop to setFaceImage,
     * the frame as card bitmap), then the user confirms.
     */
    private Intent portrait(Intent intent) {
        VnptPortraitActivity activity = launch(VnptPortraitActivity.class, intent);
        CaptureFragment capture = activity.portraitCapture;
        // The face crop goes through setFaceImage and the full frame into cardBitmap, which hold
        // the two images the confirm step uploads and saves.
        capture.setFaceImage(picture(640, 448, 0));
        capture.cardBitmap = picture(640, 480, 0);
        Intent result = confirm(activity, capture.captureLayout);
        // The face the preview still shows is not the one the upload recycled.
        assertFalse(((BitmapDrawable) capture.avatarImage.getDrawable()).getBitmap().isRecycled());
        return result;
    }

    private static <T extends FragmentActivity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Drains queued main-looper work so the fragments the activity adds exist before the test
        // uses them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The launch intent of a host app that points the SDK at the server stand-in.
     */
    private Intent intent(Class<?> type) {
        // Every launch carries CHANGE_BASE_URL so the screen's calls reach this test's server.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("CHANGE_BASE_URL", server.url());
    }

    /**
     * Once the preview is laid out on screen, presses its confirm button, lets the jobs it starts
     * finish and returns what the screen, now closed with RESULT_OK, gave back.
     */
    private static Intent confirm(BaseIdgActivity activity, View button) {
        // Running the looper for a virtual second gives the layout and posted preview work time to
        // enable the button; the assertion after it fails if they did not.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(button.isEnabled());
        // The click is expected to run the uploads and server calls to completion before
        // returning, since the screen must already be finishing at the next line.
        Flows.click(button);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * The file at path went to the server once under the given hash.
     */
    private void assertSent(String path, String hash, String file) throws Exception {
        List<VerificationServer.Request> uploads = requests(path);
        // Exactly one request at the path: a repeated upload, or the reference upload if it were
        // not cleared, would fail here.
        assertEquals(1, uploads.size());
        assertEquals(hash, uploads.get(0).hash);
        assertEquals("device-1", uploads.get(0).headers.get("mac-address"));
        // The bytes stored under the hash must equal the file the result intent names, proving
        // that file is the one that was sent.
        assertArrayEquals(Files.readAllBytes(new File(file).toPath()), server.file(hash));
    }

    /**
     * The JSON body of the one request the server received at path.
     */
    private JSONObject sent(String path) {
        List<VerificationServer.Request> found = requests(path);
        assertEquals(1, found.size());
        return found.get(0).json;
    }

    /**
     * Filters in arrival order by exact path; an empty list makes the callers' size checks fail.
     */
    private List<VerificationServer.Request> requests(String path) {
        List<VerificationServer.Request> found = new ArrayList<>();
        for (VerificationServer.Request request : server.requests) {
            if (request.path.equals(path)) found.add(request);
        }
        return found;
    }

    /**
     * The "object" of a server answer the screen returned under key.
     */
    private static JSONObject answer(Intent result, String key) throws Exception {
        // Throws if the key is missing or not JSON, and the assertion rejects any non-success
        // answer.
        JSONObject answer = new JSONObject(result.getStringExtra(key));
        assertEquals(VerificationServer.SUCCESS, answer.getString("message"));
        return answer.getJSONObject("object");
    }

    /**
     * Uploads a picture to the server the way a host app's earlier step would; returns its hash.
     */
    private String upload(Bitmap bitmap) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG close to the drawn picture for the comparison the screen runs
        // later.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "reference.jpg", RequestBody.create(jpeg.toByteArray(), MediaType.get("image/jpeg")))
                .build();
        Request request = new Request.Builder().url(server.url() + "/file-service/v1/addFile").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String hash = new JSONObject(response.body().string()).getJSONObject("object").getString("hash");
            // Clears the recorded requests so this setup upload is not counted by assertSent's
            // one-upload check.
            server.requests.clear();
            return hash;
        }
    }

    /**
     * A grey picture with structure and fine texture: a diagonal gradient under a 4-pixel
     * checkerboard; shade lightens it without changing its layout.
     */
    private static Bitmap picture(int width, int height, int shade) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Base 40 plus shade, a diagonal ramp of 0 to 99 and 40 more on alternate 4-pixel
                // squares; for 640x400 at (639,399) the ramp is 1038*100/1040 = 99 and the square
                // adds 0, giving 139, and the largest value is 40+20+99+40 = 199 with shade 20.
                int v = 40 + shade + (x + y) * 100 / (width + height) + ((x / 4 + y / 4) % 2) * 40;
                pixels[y * width + x] = Color.rgb(v, v, v);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static Dialog dialogSaying(String message) {
        // Searches every dialog shown so far, but only one still showing with exactly this message
        // counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) return dialog;
        }
        throw new AssertionError("no dialog shows: " + message);
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs the click's queued follow-up work, such as dismissing the dialog or starting the
        // next request, before the test checks its effects.
        ShadowLooper.idleMainLooper();
    }
}
