/*
 * Runs each IdgApi call against a VerificationServer started in-process on a free port, and checks
 * two things: the request the server recorded (path, query, headers, multipart fields or JSON
 * body) and the JSON answer the call returned. Before each test the base URL is pointed at that
 * server, and every static IdgApi and AppConfig field the calls read is reset, because that static
 * state carries over from one test to the next. After each test the server stops and the base URL
 * and custom URLs are put back. Images are drawn as 64x64 grey JPEGs and uploaded first, since the
 * later calls carry only the hashes those uploads return.
 */
package app.idg.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.telviren.idg.sdk.activity.VnptPortraitActivity;

import config.AppConfig;
import config.DocumentType;
import config.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.VerificationServer;
import util.ApiUrls;
import util.FileUtils;

/**
 * Every IdgApi call against the verification-server stand-in started in-process: what the server
 * received and what the call returned, and the error paths the activities rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class IdgApiTest {
    /**
     * Smooth sine pattern centred on 128 with amplitude 70, so every pixel falls between 58 and
     * 198; the tests use it as the face that matches itself.
     */
    private static final IntBinaryOperator FACE = (x, y) -> (int) (128 + 70 * Math.sin(x / 5.0) * Math.cos(y / 7.0));
    /**
     * Same kind of pattern with slightly shorter periods (4 and 5.5 instead of 5 and 7), close to
     * FACE but not identical; the 3D liveness test needs near and far images that differ.
     */
    private static final IntBinaryOperator NEAR_FACE = (x, y) -> (int) (128 + 70 * Math.sin(x / 4.0) * Math.cos(y / 5.5));
    /**
     * Hard checkerboard of 8-pixel columns and 16-pixel rows at 200 and 60, unlike FACE, so
     * comparing it with FACE is expected to give no match.
     */
    private static final IntBinaryOperator OTHER = (x, y) -> (x / 8 + y / 16) % 2 == 0 ? 200 : 60;
    private static final IntBinaryOperator FLAT = (x, y) -> 128;
    /**
     * FACE scaled down to a tenth and lifted by 20: a pixel of 58 becomes 25 and one of 198
     * becomes 39, so the whole image stays very dark.
     */
    private static final IntBinaryOperator DARK = (x, y) -> 20 + FACE.applyAsInt(x, y) / 10;
    /**
     * Keeps FACE in the top 32 rows and fills the lower half with a flat 150, which the mask check
     * is expected to report as masked.
     */
    private static final IntBinaryOperator MASKED = (x, y) -> y < 32 ? FACE.applyAsInt(x, y) : 150;

    private VerificationServer server;
    private Context context;
    /**
     * Holds the base URL as it was before the test, so stopServer and the launch-extras test can
     * restore it.
     */
    private String savedBaseUrl;

    /**
     * Runs before every test, because each test changes the static configuration that IdgApi
     * reads.
     */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; server.url() then reports the address actually
        // bound.
        server = VerificationServer.start(0);
        context = RuntimeEnvironment.getApplication();
        savedBaseUrl = IdgApi.baseUrl;
        IdgApi.baseUrl = server.url();
        // Clears the image hashes held from an earlier test; the compare, mask and liveness calls
        // read those fields directly.
        IdgApi.resetState();
        IdgApi.clientSession = "";
        AppConfig.clientSession = "";
        AppConfig.apiDisabled = false;
        AppConfig.useCustomUrls = false;
        // Ten seconds is long enough for the local server; only the silent-server test lowers it
        // to 1 so its timeout arrives quickly.
        AppConfig.timeoutSeconds = 10;
        AppConfig.livenessType = Environment.STANDARD.getValue();
        AppConfig.documentType = DocumentType.IDENTITY_CARD.getValue();
        AppConfig.compareImageHash = "";
        // These values are checked back in the request headers by
        // uploadImageFileSendsTheFileWithTheHeadersAndReturnsItsHash.
        AppConfig.authorization = "Bearer abc";
        AppConfig.tokenId = "id-1";
        AppConfig.tokenKey = "key-1";
        AppConfig.macAddress = "device-1";
        AppConfig.customHeaderName = "X-Partner";
        AppConfig.customHeaderValue = "p1";
        AppConfig.challengeCode = "c-42";
    }

    @After
    public void stopServer() {
        // Stopping the server frees its port; the down-server test has already stopped it, and
        // stop is called again here.
        server.stop();
        IdgApi.baseUrl = savedBaseUrl;
        AppConfig.useCustomUrls = false;
        // The chained assignment clears all three custom URLs at once, so no test inherits
        // another's override.
        ApiUrls.ocrUrl = ApiUrls.compareUrl = ApiUrls.livenessUrl = "";
    }

    /** Writes a 64x64 grey JPEG as imageDir/name.jpg, the way the SDK saves its captures. */
    private String jpeg(String name, IntBinaryOperator grey) throws IOException {
        // Writes each grey value v into all three channels as v<<16 | v<<8 | v; a v of 128 becomes
        // 0x808080.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Clamps the pattern to 0..255 before packing, so a shifted pattern such as
                // FACE+20 (up to 218) cannot spill into the neighbouring colour channel.
                int v = Math.max(0, Math.min(255, grey.applyAsInt(x, y)));
                image.setRGB(x, y, v << 16 | v << 8 | v);
            }
        }
        // Saves under the SDK's image directory so the name-based upload calls (uploadFrontImage
        // and the like) find the file by name.
        String path = FileUtils.getImagePath(context, name);
        ImageIO.write(image, "jpg", new File(path));
        return path;
    }

    /**
     * Writes the image and uploads it in one step, returning the hash the server assigned.
     */
    private String upload(String name, IntBinaryOperator grey) throws Exception {
        return IdgApi.uploadImageFile(jpeg(name, grey), name);
    }

    private VerificationServer.Request last() {
        // Most recent request the server recorded; it throws if nothing was received, which would
        // fail the test.
        return server.requests.get(server.requests.size() - 1);
    }

    /**
     * Accepts only a success answer and returns its "object" payload, so each assertion that
     * follows reads the result fields directly.
     */
    private static JSONObject object(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertEquals(VerificationServer.SUCCESS, json.getString("message"));
        return json.getJSONObject("object");
    }

    /**
     * The server's header map is looked up by lower-case names, so the custom header configured as
     * "X-Partner" is found under "x-partner".
     */
    @Test
    public void uploadImageFileSendsTheFileWithTheHeadersAndReturnsItsHash() throws Exception {
        String path = jpeg("far_portrait", FACE);
        String hash = IdgApi.uploadImageFile(path, "far_portrait");

        VerificationServer.Request request = last();
        assertEquals("/file-service/v1/addFile", request.path);
        assertEquals(request.hash, hash);
        // Compares the stored bytes with the file on disk, proving the upload sent the JPEG
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), server.file(hash));
        assertEquals("far_portrait.jpg", request.fields.get("file"));
        // The title field is expected to be "ocr front" even though this image is named
        // far_portrait.
        assertEquals("ocr front", request.fields.get("title"));
        assertEquals("Bearer abc", request.headers.get("authorization"));
        assertEquals("device-1", request.headers.get("mac-address"));
        assertEquals("id-1", request.headers.get("token-id"));
        assertEquals("key-1", request.headers.get("token-key"));
        assertEquals("p1", request.headers.get("x-partner"));
        assertTrue(request.headers.get("content-type").startsWith("multipart/form-data"));
    }

    /**
     * The front and back hashes stay in IdgApi for the OCR call that follows; resetAndUploadImage
     * clears both, and each upload makes exactly one request, so three in total.
     */
    @Test
    public void frontAndBackUploadsKeepTheirHashesAndTheQrUploadClearsThem() throws Exception {
        jpeg("front", FACE);
        jpeg("rear", OTHER);
        jpeg("qr_code", NEAR_FACE);
        String front = IdgApi.uploadFrontImage(context, "front");
        String rear = IdgApi.uploadBackImage(context, "rear");
        assertEquals(front, IdgApi.frontImageHash);
        assertEquals(rear, IdgApi.backImageHash);
        assertEquals("rear.jpg", last().fields.get("file"));

        String qr = IdgApi.resetAndUploadImage(context, "qr_code");
        assertEquals(last().hash, qr);
        assertEquals("", IdgApi.frontImageHash);
        assertEquals("", IdgApi.backImageHash);
        assertEquals(3, server.requests.size());
    }

    @Test
    public void ocrIdSendsBothSidesWithTheTypeCodeAndGetsWhatWasReadOfThem() throws Exception {
        // With PASSPORT as the document type, ocrId is expected to send type code 5.
        AppConfig.documentType = DocumentType.PASSPORT.getValue();
        jpeg("front", FACE);
        jpeg("rear", OTHER);
        String front = IdgApi.uploadFrontImage(context, "front");
        String rear = IdgApi.uploadBackImage(context, "rear");

        JSONObject answer = object(IdgApi.ocrId());
        VerificationServer.Request request = last();
        assertEquals("/ai/v1/ocr/id", request.path);
        // ocrId appends the configured challenge code (c-42 from setUp) as the query string.
        assertEquals("challenge_code=c-42", request.query);
        assertEquals(5, request.json.getInt("type"));
        assertEquals(front, request.json.getString("img_front"));
        assertEquals(rear, request.json.getString("img_back"));
        // crop_param goes out as an empty string rather than being left out.
        assertEquals("", request.json.getString("crop_param"));
        assertEquals(IdgApi.clientSession, request.json.getString("client_session"));
        assertTrue(request.headers.get("content-type").startsWith("application/json"));
        assertEquals(5, answer.getInt("type"));
        assertEquals(front, answer.getJSONObject("front").getString("hash"));
        assertEquals(64, answer.getJSONObject("front").getInt("width"));
        assertEquals(rear, answer.getJSONObject("back").getString("hash"));
    }

    /**
     * ocrFront takes its type code from the caller (3 here) instead of the document type, and it
     * drops the back hash even though one is held.
     */
    @Test
    public void ocrFrontSendsTheCallersTypeAndOnlyTheFront() throws Exception {
        jpeg("front", FACE);
        jpeg("rear", OTHER);
        String front = IdgApi.uploadFrontImage(context, "front");
        IdgApi.uploadBackImage(context, "rear");

        JSONObject answer = object(IdgApi.ocrFront(3));
        VerificationServer.Request request = last();
        assertEquals("/ai/v1/ocr/id/front", request.path);
        assertEquals(3, request.json.getInt("type"));
        assertFalse(request.json.has("img_back"));
        assertEquals(front, answer.getJSONObject("front").getString("hash"));
        assertFalse(answer.has("back"));
    }

    /**
     * compareFaces sends liveImage as img_face when it is set and falls back to farImage once
     * liveImage is emptied; FACE against FACE gives a match with a probability of 100.
     */
    @Test
    public void compareFacesSaysWhetherTheCardAndTheFaceMatch() throws Exception {
        jpeg("front", FACE);
        String front = IdgApi.uploadFrontImage(context, "front");
        IdgApi.liveImage = upload("portrait_full", FACE);
        JSONObject same = object(IdgApi.compareFaces());
        assertEquals("/ai/v1/face/compare", last().path);
        assertEquals(front, last().json.getString("img_front"));
        assertEquals(IdgApi.liveImage, last().json.getString("img_face"));
        assertTrue(same.getBoolean("match"));
        assertEquals(100, same.getDouble("prob"), 0.01);

        IdgApi.liveImage = "";
        IdgApi.farImage = upload("far_portrait", OTHER);
        JSONObject other = object(IdgApi.compareFaces());
        assertEquals(IdgApi.farImage, last().json.getString("img_face"));
        assertFalse(other.getBoolean("match"));

        // A compare hash from the host replaces the card as the reference.
        AppConfig.compareImageHash = IdgApi.farImage;
        // With the compare hash set to the far image itself, both sides are the same upload, so
        // the comparison matches.
        assertTrue(object(IdgApi.compareFaces()).getBoolean("match"));
        assertEquals(IdgApi.farImage, last().json.getString("img_front"));
    }

    /**
     * compareGeneral compares the host's compare hash (img_face1) with liveImage (img_face2). The
     * live face is FACE brightened by 20 and still matches at level "0.9", which the answer
     * reports back as a threshold of 90.
     */
    @Test
    public void compareGeneralComparesTheHostsImageWithTheFaceAtItsThreshold() throws Exception {
        AppConfig.compareImageHash = upload("reference", FACE);
        IdgApi.liveImage = upload("portrait_full", (x, y) -> FACE.applyAsInt(x, y) + 20);
        AppConfig.thresholdLevel = "0.9";

        JSONObject answer = object(IdgApi.compareGeneral());
        VerificationServer.Request request = last();
        assertEquals("/ai/v1/face/compare-general", request.path);
        assertEquals(AppConfig.compareImageHash, request.json.getString("img_face1"));
        assertEquals(IdgApi.liveImage, request.json.getString("img_face2"));
        assertEquals("0.9", request.json.getString("thres_level"));
        assertTrue(answer.getBoolean("match"));
        assertEquals(90, answer.getDouble("threshold"), 0.01);

        // Without a compare hash img_face1 is left out, and the server refuses the request.
        AppConfig.compareImageHash = "";
        // Parses the answer without object(), because this answer carries the server's bad-request
        // message instead of success.
        assertEquals(VerificationServer.BAD_REQUEST, new JSONObject(IdgApi.compareGeneral()).getString("message"));
        assertFalse(last().json.has("img_face1"));
    }

    /**
     * faceMask sends farImage while liveImage is empty and liveImage once it is set, never with a
     * face_bbox field; MASKED is judged masked and FACE is not.
     */
    @Test
    public void faceMaskChecksTheFarImageWhenThereIsNoLiveImage() throws Exception {
        IdgApi.farImage = upload("far_portrait", MASKED);
        assertEquals("yes", object(IdgApi.faceMask()).getString("masked"));
        assertEquals("/ai/v1/face/mask", last().path);
        assertEquals(IdgApi.farImage, last().json.getString("img"));
        assertFalse(last().json.has("face_bbox"));

        IdgApi.liveImage = upload("portrait_full", FACE);
        assertEquals("no", object(IdgApi.faceMask()).getString("masked"));
        assertEquals(IdgApi.liveImage, last().json.getString("img"));
    }

    /**
     * The liveness type picks the path: STANDARD goes under /ai/v1/standard, iBETA uses
     * /ai/v1/face/liveness. The flat image fails with the message "flat image".
     */
    @Test
    public void faceLivenessPathFollowsTheLivenessTypeAndTheVerdictTheImage() throws Exception {
        IdgApi.liveImage = upload("portrait_full", FACE);
        assertEquals("success", object(IdgApi.faceLiveness()).getString("liveness"));
        assertEquals("/ai/v1/standard/face/liveness", last().path);
        assertEquals(IdgApi.liveImage, last().json.getString("img"));

        AppConfig.livenessType = Environment.iBETA.getValue();
        IdgApi.liveImage = upload("flat", FLAT);
        JSONObject flat = object(IdgApi.faceLiveness());
        assertEquals("/ai/v1/face/liveness", last().path);
        assertEquals("failure", flat.getString("liveness"));
        assertEquals("flat image", flat.getString("liveness_msg"));
    }

    /**
     * The 3D call sends far, near and scan hashes. Different far and near patterns pass; making
     * near the same hash as far makes the server answer failure.
     */
    @Test
    public void faceLiveness3dSendsFarNearAndScanAndNeedsThemToDiffer() throws Exception {
        IdgApi.farImage = upload("far_portrait", FACE);
        IdgApi.nearImage = upload("near_portrait", NEAR_FACE);
        IdgApi.scan3d = upload("3d_portrait", NEAR_FACE);
        assertEquals("success", object(IdgApi.faceLiveness3d()).getString("liveness"));
        VerificationServer.Request request = last();
        assertEquals("/ai/v1/standard/face/liveness-3d", request.path);
        assertEquals(IdgApi.farImage, request.json.getString("far_img"));
        assertEquals(IdgApi.nearImage, request.json.getString("near_img"));
        assertEquals(IdgApi.scan3d, request.json.getString("scan3d"));

        AppConfig.livenessType = Environment.iBETA.getValue();
        // Using the far hash as the near image leaves the two images identical, which turns the
        // result into failure.
        IdgApi.nearImage = IdgApi.farImage;
        assertEquals("failure", object(IdgApi.faceLiveness3d()).getString("liveness"));
        assertEquals("/ai/v1/face/liveness-3d", last().path);
    }

    @Test
    public void cardLivenessSendsTheHashWithTheTypeCodeAndJudgesTheCard() throws Exception {
        // DRIVER_LICENSE is expected to go out as type code 6.
        AppConfig.documentType = DocumentType.DRIVER_LICENSE.getValue();
        String card = upload("front", FACE);
        assertEquals("success", object(IdgApi.cardLiveness(card)).getString("liveness"));
        assertEquals("/ai/v1/card/liveness", last().path);
        assertEquals(card, last().json.getString("img"));
        assertEquals(6, last().json.getInt("type"));

        // For IDENTITY_CARD_CHIP the type field is left out altogether, and the very dark DARK
        // card is rejected as "too dark".
        AppConfig.documentType = DocumentType.IDENTITY_CARD_CHIP.getValue();
        JSONObject dark = object(IdgApi.cardLiveness(upload("rear", DARK)));
        assertFalse(last().json.has("type"));
        assertEquals("too dark", dark.getString("liveness_msg"));
    }

    /**
     * With the API switched off, every call returns null before building a request; the image file
     * is still written, but the server records nothing.
     */
    @Test
    public void apiDisabledReturnsNullWithoutARequest() throws Exception {
        AppConfig.apiDisabled = true;
        assertNull(IdgApi.uploadImageFile(jpeg("front", FACE), "front"));
        assertNull(IdgApi.uploadImage(context, "front"));
        assertNull(IdgApi.uploadFrontImage(context, "front"));
        assertNull(IdgApi.uploadBackImage(context, "front"));
        assertNull(IdgApi.resetAndUploadImage(context, "front"));
        assertNull(IdgApi.ocrId());
        assertNull(IdgApi.ocrFront(0));
        assertNull(IdgApi.compareFaces());
        assertNull(IdgApi.compareGeneral());
        assertNull(IdgApi.faceMask());
        assertNull(IdgApi.faceLiveness());
        assertNull(IdgApi.faceLiveness3d());
        assertNull(IdgApi.cardLiveness("h"));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aServerThatIsDownOrSilentMakesTheCallThrow() throws Exception {
        // With the server stopped, the connection is refused, so the call throws IOException
        // instead of returning an answer.
        server.stop();
        assertThrows(IOException.class, IdgApi::faceLiveness);

        // A server that takes the connection and never answers runs into the timeout, which the
        // activities catch as InterruptedIOException.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket has a backlog of 1 and is never accepted or read, so the connection opens
            // but no answer ever comes; the one-second timeout then raises InterruptedIOException,
            // and try-with-resources closes the socket afterwards.
            IdgApi.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            AppConfig.timeoutSeconds = 1;
            assertThrows(InterruptedIOException.class, IdgApi::ocrId);
        }
    }

    @Test
    public void anUnknownHashGivesTheServersErrorAnswer() throws Exception {
        // Only the front hash is set, and no upload produced it, so the server answers with its
        // unknown-hash message and no object.
        IdgApi.frontImageHash = "0000";
        JSONObject answer = new JSONObject(IdgApi.ocrId());
        assertEquals(VerificationServer.UNKNOWN_HASH, answer.getString("message"));
        assertFalse(answer.has("object"));
    }

    /**
     * With custom URLs switched on, only the OCR and liveness URLs are set. Those two calls go to
     * the partner paths, with the challenge query still appended, while compareFaces falls back to
     * the default path on the base URL.
     */
    @Test
    public void customUrlsReplaceTheDefaultPathsOnlyWhereTheyAreSet() throws Exception {
        AppConfig.useCustomUrls = true;
        ApiUrls.ocrUrl = server.url() + "/partner/ai/v1/ocr/id";
        ApiUrls.livenessUrl = server.url() + "/partner/ai/v1/face/liveness";
        IdgApi.frontImageHash = upload("front", FACE);
        // Reuses the front upload as the live face so the liveness and compare calls below need no
        // second upload.
        IdgApi.liveImage = IdgApi.frontImageHash;

        object(IdgApi.ocrId());
        assertEquals("/partner/ai/v1/ocr/id", last().path);
        assertEquals("challenge_code=c-42", last().query);
        object(IdgApi.faceLiveness());
        assertEquals("/partner/ai/v1/face/liveness", last().path);
        object(IdgApi.compareFaces());
        assertEquals("/ai/v1/face/compare", last().path);
    }

    /**
     * Launches the portrait screen with host extras and then checks that IdgApi's later requests
     * carry them: base URL, token, header pair, challenge code, compare hash, threshold, step id,
     * timeout and external compare URL.
     */
    @Test
    public void theLaunchExtrasAreWhatTheCallsSend() throws Exception {
        String reference = upload("reference", FACE);
        // The device id under ANDROID_ID is what the request is expected to carry as mac-address.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        // Grants the camera permission first; without it the screen would first go through its
        // permission dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(context, VnptPortraitActivity.class)
                .putExtra("CHANGE_BASE_URL", server.url())
                .putExtra("ACCESS_TOKEN", "Bearer launch")
                .putExtra("TOKEN_ID", "id-launch")
                .putExtra("KEY_HEADER_REQUEST", "X-Host")
                .putExtra("VALUE_HEADER_REQUEST", "h1")
                .putExtra("CHALLENGE_CODE", "c-7")
                .putExtra("HASH_IMAGE_COMPARE", reference)
                .putExtra("THRES_LEVEL", "85")
                .putExtra("STEP_ID", 4)
                .putExtra("TIMEOUT_CALL_API", 7)
                .putExtra("IS_USE_EXTERNAL_SERVER", true)
                .putExtra("URL_COMPARE", server.url() + "/host/ai/v1/face/compare-general");
        IdgApi.baseUrl = savedBaseUrl;
        Robolectric.buildActivity(VnptPortraitActivity.class, intent).setup();
        // Uses the reference as the live face too, so the comparison is of one image with itself
        // and is expected to match.
        IdgApi.liveImage = reference;

        assertTrue(object(IdgApi.compareGeneral()).getBoolean("match"));
        VerificationServer.Request request = last();
        assertEquals("/host/ai/v1/face/compare-general", request.path);
        assertEquals("challenge_code=c-7", request.query);
        assertEquals("Bearer launch", request.headers.get("authorization"));
        assertEquals("id-launch", request.headers.get("token-id"));
        // The device id set above arrives as mac-address, not the "device-1" value from setUp.
        assertEquals("android-7", request.headers.get("mac-address"));
        assertEquals("h1", request.headers.get("x-host"));
        assertEquals(reference, request.json.getString("img_face1"));
        assertEquals("85", request.json.getString("thres_level"));
        assertEquals(4, request.json.getInt("step_id"));
        // TIMEOUT_CALL_API 7 from the launch replaced the 10 seconds set in setUp.
        assertEquals(7, AppConfig.timeoutSeconds);

        // With the custom compare URL cleared, compareFaces uses the default path on the base URL
        // the launch set.
        ApiUrls.compareUrl = "";
        object(IdgApi.compareFaces());
        assertEquals(server.url(), IdgApi.baseUrl);
        assertEquals("/ai/v1/face/compare", last().path);

        // Relaunching with IS_TURN_OFF_CALL_SERVICE turns the API off, so the next call returns
        // null.
        Robolectric.buildActivity(VnptPortraitActivity.class, intent.putExtra("IS_TURN_OFF_CALL_SERVICE", true)).setup();
        assertNull(IdgApi.compareFaces());
    }
}
