/*
 * Wraps the HTTP calls of an identity-check flow: document images are uploaded to get back a
 * server hash, and those hashes plus face images are then sent to OCR, liveness, mask and
 * face-comparison endpoints. Static fields carry the state between calls: uploadFrontImage and
 * resetAndUploadImage clear it through resetState, the upload methods store hashes that ocrId,
 * ocrFront and compareFaces read later, and liveImage, farImage, nearImage and scan3d are read by
 * the face calls. Each call method returns null without touching the network when
 * AppConfig.apiDisabled is set. Otherwise it builds its own pinned OkHttpClient, chooses either a
 * custom URL from ApiUrls or a default path under baseUrl, and blocks the calling thread until the
 * response arrives. JSON bodies go through buildAuthRequest and multipart uploads through
 * buildBasicRequest. The analysis calls return the raw response text, or "" when there is no body.
 */
package app.idg.api;

import android.content.Context;
import android.os.Build;

import config.DocumentType;
import config.Environment;
import config.AppConfig;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import util.StringUtils;
import util.ApiUrls;
import util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IdgApi {
    /**
     * Each default endpoint is appended to this mutable value at call time, so a change takes
     * effect on the next request.
     */
    public static String baseUrl = "https://api.ekyc-service.example";


    /**
     * Cached session string, where "" means not built yet. getClientSession fills it lazily, and
     * resetState copies AppConfig.clientSession back into it rather than clearing it.
     */
    public static String clientSession = "";

    /**
     * Set by uploadFrontImage. ocrId and ocrFront send it as img_front, and compareFaces sends it
     * when AppConfig.compareImageHash is empty.
     */
    public static String frontImageHash = "";

    /**
     * ocrId sends this as img_back only when it is non-empty. It must not be null, because ocrId
     * calls equals on it.
     */
    public static String backImageHash = "";
    /**
     * The face calls send this image, and they fall back to farImage when it is empty.
     */
    public static String liveImage = "";
    public static String nearImage = "";
    /**
     * Has no initializer, so it holds null until resetState or outside code assigns it.
     */
    public static String farImage;
    /**
     * Read only by faceLiveness3d, which sends it as the scan3d field.
     */
    public static String scan3d = "";

    /**
     * Builds the session once and then returns the cached value. The parts are joined with
     * underscores in this order: prefix, cleaned model name, SDK level, Simulator or Device, a
     * fixed client-version literal, MAC address, millisecond timestamp and device sign. If
     * building throws, the stack trace is printed and the current value, possibly "", is returned.
     */
    public static String getClientSession() {
        if (StringUtils.isEmpty(clientSession)) {
            try {

                String macAddress = AppConfig.macAddress;
                String deviceOS = String.valueOf(Build.VERSION.SDK_INT);
                // Removes every run of brackets, punctuation characters and spaces, but keeps
                // hyphens and underscores. For example, "SM-G991B (US)" becomes "SM-G991BUS".
                String deviceName = Build.MODEL.replaceAll("[\\[\\]^/,'*:!><~@#$%+=?|\"\\\\() ]+", "");
                String deviceCheck = AppConfig.isSimulator ? "Simulator" : "Device";
                // The timestamp makes each newly built session distinct. Since the result is
                // cached and resetState restores it, a new session is built only when
                // AppConfig.clientSession is empty at reset time.
                String clientTimeStamp = String.valueOf(System.currentTimeMillis());
                String deviceSign = AppConfig.deviceSign;
                String sessionPrefix = AppConfig.sessionPrefix;
                String cliSession = sessionPrefix + "_" + deviceName + "_" + deviceOS + "_" + deviceCheck + "_3.4.6_" + macAddress + "_" + clientTimeStamp + "_" + deviceSign;
                clientSession = cliSession;
                // Also stored in AppConfig so that resetState can put the same session back after
                // clearing the image state.
                AppConfig.clientSession = cliSession;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return clientSession;
    }

    /**
     * Clears every image hash and image so a new document flow starts empty, but keeps the session
     * by reloading it from AppConfig.
     */
    public static void resetState() {
        frontImageHash = "";
        backImageHash = "";
        liveImage = "";
        clientSession = AppConfig.clientSession;
        nearImage = "";
        farImage = "";
        scan3d = "";
    }

    /**
     * Shared by all JSON calls; buildAuthRequest also sets a Content-Type header of its own.
     */
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Uploads the file at a full path instead of resolving a name through FileUtils. Otherwise it
     * matches uploadImage, and it returns the hash or "" when the body is missing, is not JSON, or
     * lacks object.hash.
     */
    public static String uploadImageFile(String imagePath, final String fileName) throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }
        // The file is not checked here. OkHttp opens it while writing the body, so a missing file
        // surfaces as an IOException from execute.
        final File file = new File(imagePath);
        //ssl
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();

        // A new client is built for every call. The 1000L keeps the product a long, so for example
        // timeoutSeconds 30 gives 30000 ms for call, connect, read and write alike.
        final OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        // The part is named "<fileName>.jpg". The title and description are the same literals for
        // every upload, front or back.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName + ".jpg",
                        RequestBody.create(MediaType.get("image/jpg"), file))
                .addFormDataPart("title", "ocr front")
                .addFormDataPart("description", "ocr front old type")
                .build();

        URL url;
        // The custom URL is used only when custom mode is on and the URL is non-empty; otherwise
        // the default path under baseUrl is used.
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.uploadFileUrl)) {
            url = new URL(ApiUrls.uploadFileUrl);
        } else {
            url = new URL(baseUrl + "/file-service/v1/addFile");
        }
        Request request = buildBasicRequest(url, requestBody);

        // Blocks until the response arrives. A non-2xx status is not checked, so an error body is
        // parsed the same way as a success body.
        Response response = client.newCall(request).execute();
        String hash = "";
        try {
            if (response.body() != null) {
                // string() consumes the body, so it can be read only once.
                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);
                // The has check lets a body without "object" fall through to the empty hash. A
                // missing "hash" key makes getString throw JSONException, and the catch below
                // turns that into "".
                if (jsonObject.has("object") && jsonObject.getJSONObject("object") != null
                        && jsonObject.getJSONObject("object").getString("hash") != null) {
                    hash = jsonObject.getJSONObject("object").getString("hash");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns "" rather than null when no hash was found. null comes only from the apiDisabled
        // check.
        return hash;
    }

    /**
     * Resolves the file name to a path through FileUtils.getImagePath, then uploads it the same
     * way uploadImageFile does.
     */
    public static String uploadImage(Context context, final String fileName) throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }

        String path = FileUtils.getImagePath(context, fileName);
        final File file = new File(path);

        //ssl
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();

        final OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName + ".jpg",
                        RequestBody.create(MediaType.get("image/jpg"), file))
                .addFormDataPart("title", "ocr front")
                .addFormDataPart("description", "ocr front old type")
                .build();

        URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.uploadFileUrl)) {
            url = new URL(ApiUrls.uploadFileUrl);
        } else {
            url = new URL(baseUrl + "/file-service/v1/addFile");
        }
        Request request = buildBasicRequest(url, requestBody);

        Response response = client.newCall(request).execute();
        String hash = "";
        try {
            if (response.body() != null) {
                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);
                // Without a has check, a missing "object" key makes getJSONObject throw
                // JSONException. The catch then leaves the hash as "".
                if (jsonObject.getJSONObject("object") != null
                        && jsonObject.getJSONObject("object").getString("hash") != null) {
                    hash = jsonObject.getJSONObject("object").getString("hash");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Resets the stored state, uploads the front image and keeps its hash.
     *
     * @param file name resolved through FileUtils
     * @return hash string
     */
    public static String uploadFrontImage(Context context, String file) throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }
        // The reset must run before the upload, or it would wipe the hash just stored. This also
        // clears any back hash left from an earlier document.
        resetState();
        frontImageHash = uploadImage(context, file);
        return frontImageHash;
    }

    /**
     * Uploads the back image and keeps its hash.
     *
     * @param file name resolved through FileUtils
     * @return hash string
     */
    public static String uploadBackImage(Context context, String file) throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }
        // No reset here, so the front hash from uploadFrontImage survives for ocrId.
        backImageHash = uploadImage(context, file);
        return backImageHash;
    }

    /**
     * Resets the stored state and uploads an image without keeping its hash.
     *
     * @param file name resolved through FileUtils
     * @return hash string
     */
    public static String resetAndUploadImage(Context context, String file) throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }
        // The returned hash is not stored, so after this call frontImageHash and backImageHash
        // stay empty.
        resetState();
        return uploadImage(context, file);
    }

    /**
     * Sends one face image for a liveness check and returns the raw response text.
     */
    public static String faceLiveness() throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }

        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.livenessUrl)) {
            // In custom mode only the challenge code is appended. The livenessType check below
            // applies only to the default URLs.
            url = new URL(ApiUrls.livenessUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else if (AppConfig.livenessType == Environment.iBETA.getValue()) {
            url = new URL(baseUrl + "/ai/v1/face/liveness" + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/standard/face/liveness" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();
        // An empty liveImage falls back to farImage, so the 3D capture's far image can stand in
        // for a single live image.
        jsonObject.put("img", StringUtils.isEmpty(liveImage) ? farImage : liveImage);
        jsonObject.put("token", AppConfig.token);
        // May build the session on its first use, so the first call of a flow can set
        // AppConfig.clientSession as a side effect.
        jsonObject.put("client_session", getClientSession());
        jsonObject.put("step_id", AppConfig.stepId);

        final Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));
        final Response response = client.newCall(request).execute();

        String livenessRes = "";
        if (response.body() != null) {
            livenessRes = response.body().string();
        }

        return livenessRes;
    }

    /**
     * Sends the face image to the mask endpoint. In custom mode it uses ApiUrls.faceMaskUrl, and
     * it returns the raw response text.
     */
    public static String faceMask() throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }

        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.faceMaskUrl)) {
            url = new URL(ApiUrls.faceMaskUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/face/mask" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("face_bbox", null);
        jsonObject.put("face_lmark", null);
        // Uses the same liveImage-to-farImage fallback as faceLiveness.
        jsonObject.put("img", StringUtils.isEmpty(liveImage) ? farImage : liveImage);
        jsonObject.put("client_session", getClientSession());
        jsonObject.put("token", AppConfig.token);
        jsonObject.put("step_id", AppConfig.stepId);
        final Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));
        final Response response = client.newCall(request).execute();

        String maskRes = "";
        if (response.body() != null) {
            maskRes = response.body().string();
        }

        return maskRes;
    }

    /**
     * Sends the far image, near image and scan3d data for a 3D liveness check. In custom mode it
     * posts to the same ApiUrls.livenessUrl as faceLiveness.
     */
    public static String faceLiveness3d() throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }

        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();
        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.livenessUrl)) {
            url = new URL(ApiUrls.livenessUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else if (AppConfig.livenessType == Environment.iBETA.getValue()) {
            url = new URL(baseUrl + "/ai/v1/face/liveness-3d" + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/standard/face/liveness-3d" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();
        // Unlike the single-image calls, these fields are sent as stored, with no fallback between
        // them.
        jsonObject.put("far_img", farImage);
        jsonObject.put("near_img", nearImage);
        jsonObject.put("scan3d", scan3d);
        jsonObject.put("token", AppConfig.token);
        jsonObject.put("client_session", getClientSession());
        jsonObject.put("step_id", AppConfig.stepId);

        final Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));

        final Response response = client.newCall(request).execute();

        String livenessRes = "";
        if (response.body() != null) {
            livenessRes = response.body().string();
        }

        return livenessRes;
    }

    /**
     * Runs OCR on the uploaded front hash and, when present, the back hash. The stored hashes must
     * be set beforehand by uploadFrontImage and uploadBackImage.
     */
    public static String ocrId() throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }
        //ssl
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.ocrUrl)) {
            url = new URL(ApiUrls.ocrUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/ocr/id" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();
        // Passport maps to 5, driver license to 6, military card to 7 and chip identity card to 9.
        // Any other documentType sends no type field.
        if (AppConfig.documentType == DocumentType.PASSPORT.getValue()) {
            jsonObject.put("type", 5);
        } else if (AppConfig.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
            jsonObject.put("type", 6);
        } else if (AppConfig.documentType == DocumentType.MILITARY_CARD.getValue()) {
            jsonObject.put("type", 7);
        } else if (AppConfig.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()) {
            jsonObject.put("type", 9);
        }

        jsonObject.put("img_front", frontImageHash);
        // Leaving img_back out lets a front-only document go through the same call.
        if (!backImageHash.equals("")) {
            jsonObject.put("img_back", backImageHash);
        }
        // Joins the first two cropParams entries with a comma, for example {12, 40} becomes
        // "12,40". When cropping is on, the array must hold at least two entries; when it is off,
        // an empty string is sent.
        if (AppConfig.cropEnabled) {
            jsonObject.put("crop_param", BaseIdgActivity.cropParams[0] + "," + BaseIdgActivity.cropParams[1]);
        } else {
            jsonObject.put("crop_param", "");
        }
        jsonObject.put("validate_postcode", AppConfig.validatePostcode);
        jsonObject.put("client_session", getClientSession());
        jsonObject.put("token", AppConfig.token);
        jsonObject.put("step_id", AppConfig.stepId);

        Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));

        Response response = client.newCall(request).execute();

        String idOcr = "";
        if (response.body() != null) {
            idOcr = response.body().string();
        }
        return idOcr;
    }


    /**
     * Compares a document image with the user's face image and returns the raw response text.
     */
    public static String compareFaces() throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }


        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.compareUrl)) {
            url = new URL(ApiUrls.compareUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/face/compare" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();
        // A non-empty AppConfig.compareImageHash takes the place of the uploaded front hash as the
        // document-side image.
        jsonObject.put("img_front", StringUtils.isEmpty(AppConfig.compareImageHash) ? frontImageHash : AppConfig.compareImageHash);
        jsonObject.put("img_face", StringUtils.isEmpty(liveImage) ? farImage : liveImage);
        jsonObject.put("client_session", getClientSession());
        jsonObject.put("token", AppConfig.token);
        jsonObject.put("step_id", AppConfig.stepId);

        final Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));
        final Response response = client.newCall(request).execute();

        String compareRes = "";
        if (response.body() != null) {
            compareRes = response.body().string();
        }

        return compareRes;
    }

    /**
     * Compares two face images. In custom mode it posts to the same ApiUrls.compareUrl as
     * compareFaces, and only the default path differs.
     */
    public static String compareGeneral() throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }

        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.compareUrl)) {
            url = new URL(ApiUrls.compareUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/face/compare-general" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();

        // Unlike compareFaces, there is no fallback to frontImageHash; without a compare hash,
        // img_face1 is left out entirely.
        if (!StringUtils.isEmpty(AppConfig.compareImageHash)) {
            jsonObject.put("img_face1", AppConfig.compareImageHash);
        }
        jsonObject.put("img_face2", StringUtils.isEmpty(liveImage) ? farImage : liveImage);
        // Passes AppConfig.thresholdLevel through unchanged.
        jsonObject.put("thres_level", AppConfig.thresholdLevel);
        jsonObject.put("client_session", getClientSession());
        jsonObject.put("token", AppConfig.token);
        jsonObject.put("step_id", AppConfig.stepId);

        final Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));
        final Response response = client.newCall(request).execute();

        String compareRes = "";
        if (response.body() != null) {
            compareRes = response.body().string();
        }
        return compareRes;
    }

    //Don't perform network on UI thread
    public static String ocrFront(int type) throws IOException, JSONException {
        // The caller supplies the type code directly, instead of having it mapped from
        // AppConfig.documentType as in ocrId. Only the front hash is sent.
        if (AppConfig.apiDisabled) {
            return null;
        }
        //ssl
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.ocrFrontUrl)) {
            url = new URL(ApiUrls.ocrFrontUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/ocr/id/front" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", type);
        jsonObject.put("img_front", frontImageHash);
        jsonObject.put("client_session", getClientSession());
        jsonObject.put("token", AppConfig.token);
        jsonObject.put("step_id", AppConfig.stepId);
        // Builds crop_param the same way as ocrId, with the same two-entry requirement when
        // cropping is on.
        if (AppConfig.cropEnabled) {
            jsonObject.put("crop_param", BaseIdgActivity.cropParams[0] + "," + BaseIdgActivity.cropParams[1]);
        } else {
            jsonObject.put("crop_param", "");
        }
        jsonObject.put("validate_postcode", AppConfig.validatePostcode);

        Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));
        Response response = client.newCall(request).execute();

        String idOcr = "";
        if (response.body() != null) {
            idOcr = response.body().string();
        }
        return idOcr;
    }

    /**
     * Posts a card image supplied by the caller, rather than a stored hash, to the card liveness
     * endpoint and returns the raw response text.
     */
    public static String cardLiveness(String cardImage) throws IOException, JSONException {
        if (AppConfig.apiDisabled) {
            return null;
        }
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.ekyc-service.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();
        final OkHttpClient client = new OkHttpClient().newBuilder().certificatePinner(certificatePinner)
                .callTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .connectTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .readTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS)
                .writeTimeout(AppConfig.timeoutSeconds * 1000L, TimeUnit.MILLISECONDS).build();

        final URL url;
        if (AppConfig.useCustomUrls && !StringUtils.isEmpty(ApiUrls.cardLivenessUrl)) {
            url = new URL(ApiUrls.cardLivenessUrl + "?challenge_code=" + AppConfig.challengeCode);
        } else {
            url = new URL(baseUrl + "/ai/v1/card/liveness" + "?challenge_code=" + AppConfig.challengeCode);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("img", cardImage);
        // Only passport, driver license and military card set type here. Any other documentType,
        // including IDENTITY_CARD_CHIP, sends no type field.
        if (AppConfig.documentType == DocumentType.PASSPORT.getValue()) {
            jsonObject.put("type", 5);
        } else if (AppConfig.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
            jsonObject.put("type", 6);
        } else if (AppConfig.documentType == DocumentType.MILITARY_CARD.getValue()) {
            jsonObject.put("type", 7);
        }
        jsonObject.put("client_session", getClientSession());
        if (AppConfig.cropEnabled) {
            jsonObject.put("crop_param", BaseIdgActivity.cropParams[0] + "," + BaseIdgActivity.cropParams[1]);
        } else {
            jsonObject.put("crop_param", "");
        }
        jsonObject.put("token", AppConfig.token);
        jsonObject.put("step_id", AppConfig.stepId);

        Request request = buildAuthRequest(url, RequestBody.create(jsonMediaType, jsonObject.toString()));
        Response response = client.newCall(request).execute();

        String strCardLiveness = "";
        if (response.body() != null) {
            strCardLiveness = response.body().string();
        }
        return strCardLiveness;
    }

    /**
     * Build request with authentication headers for APIs
     *
     * @return okhttp Request
     */
    public static Request buildAuthRequest(URL url, RequestBody body) {
        // header() replaces any earlier value with the same name. OkHttp rejects null header
        // values, so AppConfig.authorization and AppConfig.macAddress must be non-null.
        Request.Builder reqBuilder = new Request.Builder()
                .header("Content-Type", "application/json")
                .header("Authorization", AppConfig.authorization)
                .header("mac-address", AppConfig.macAddress)
                .url(url)
                .post(body);
        // When skipTokenHeaders is false, both token headers are added. Neither is validated here,
        // so they must be non-null as well.
        if (!AppConfig.skipTokenHeaders) {
            reqBuilder.header("Token-id", AppConfig.tokenId)
                    .header("Token-key", AppConfig.tokenKey);
        }
        // The custom header is added last and only when both its name and value are non-empty.
        // Because header() replaces, a custom name such as Authorization overrides the value set
        // above.
        if (!StringUtils.isEmpty(AppConfig.customHeaderName) && !StringUtils.isEmpty(AppConfig.customHeaderValue)) {
            reqBuilder.header(AppConfig.customHeaderName, AppConfig.customHeaderValue);
        }
        return reqBuilder.build();
    }

    /**
     * Carries the same headers as buildAuthRequest except Content-Type, so the multipart body's
     * own content type and boundary reach the server.
     */
    public static Request buildBasicRequest(URL url, RequestBody body) {
        Request.Builder reqBuilder = new Request.Builder()
                .header("Authorization", AppConfig.authorization)
                .header("mac-address", AppConfig.macAddress)
                .url(url)
                .post(body);
        if (!AppConfig.skipTokenHeaders) {
            reqBuilder.header("Token-id", AppConfig.tokenId)
                    .header("Token-key", AppConfig.tokenKey);
        }
        // The same rule applies as in buildAuthRequest: added last, only when both name and value
        // are set, and replacing any same-named header.
        if (!StringUtils.isEmpty(AppConfig.customHeaderName) && !StringUtils.isEmpty(AppConfig.customHeaderValue)) {
            reqBuilder.header(AppConfig.customHeaderName, AppConfig.customHeaderValue);
        }
        return reqBuilder.build();
    }
}
