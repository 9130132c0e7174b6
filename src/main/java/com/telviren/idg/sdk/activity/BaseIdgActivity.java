/*
 * Abstract base for the SDK's capture screens. onCreate copies the launching Intent's extras into
 * static AppConfig, ApiUrls and IdgApi fields, which later screens and fragments read for the rest
 * of the process. It then applies the chosen locale and resets per-session state before calling
 * the subclass's setupComponents. After that it starts a background HandlerThread, warns when
 * running on an emulator, and deletes files left by an earlier session. finishWithResult and the
 * dialog callbacks call releaseResources before finishing, and onDestroy stops the thread and
 * drops the fragment references.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.CardWrapper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

import app.idg.api.IdgApi;

import app.camera.BaseCaptureFragment;
import capture.ControlFragment;
import app.camera.CameraFragment;
import app.camera.CaptureFragment;
import camera.BasicCameraFragment;
import app.camera.CardScanFragment;
import capture.HeaderFragment;
import capture.DocumentFragment;
import camera.UiFragment;

import com.airbnb.lottie.LottieAnimationView;

import config.AppConfig;
import config.CameraPosition;
import config.CameraType;
import config.CaptureMode;
import config.Dialogs;
import config.DocumentType;
import config.Environment;
import config.FaceMode;
import config.FlipMode;
import config.HelpVersion;
import config.ProcessStatus;
import config.ResultStep;

import face.capture.FaceCaptureFragment;
import face.FaceVideoFragment;
import face.HelpFragment;
import face.capture.VideoFragment;
import face.FaceLivenessFragment;

import java.io.File;
import java.util.Locale;

import res.Colors;
import res.Ids;
import res.Layouts;

import startup.SdkInitializer;

import util.ApiUrls;
import util.FileUtils;
import util.StringUtils;

public abstract class BaseIdgActivity extends AppCompatActivity {
    /**
     * Set by releaseResources so that onDestroy does not call CardWrapper.d a second time after an
     * explicit release.
     */
    public boolean released = false;
    /**
     * Created on the first showLoading call and reused after that; dismissLoading does nothing
     * while it is still null.
     */
    public AlertDialog loadingDialog;
    public UiFragment rearCapture;
    public CaptureFragment portraitCapture;
    public FaceLivenessFragment guideFragment;
    public ControlFragment documentIntroFragment;
    public HeaderFragment faceIntroFragment;
    public DocumentFragment qrCodeFragment;
    public VideoFragment tutorialController;
    public HelpFragment faceHelpFragment;
    public BasicCameraFragment captureModule;
    public CameraFragment faceModule;
    public CameraFragment ocrController;
    public FaceCaptureFragment faceCaptureFragment;
    public FaceVideoFragment faceVideoFragment;
    public CardScanFragment frontCapture;
    /**
     * Started near the end of onCreate and stopped in onDestroy; backgroundHandler posts work onto
     * this thread's looper, and both are null until onCreate reaches that point.
     */
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    /**
     * Static, so every instance shares it; onCreate replaces it with a fresh zeroed four-element
     * array so crop values from a previous screen do not carry over.
     */
    public static int[] cropInfo = new int[4];
    public static double[] cropParams = new double[2];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkInitializer.init();
        // The subclass supplies the layout through getLayoutId, and it is set before
        // setupComponents runs.
        setContentView(getLayoutId());
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppConfig.packageName = getApplicationContext().getPackageName();

        Intent callingIntent = getIntent();
        // Each extra below overwrites a static field that outlives this activity. Fields written
        // only when their extra is non-null or non-empty, such as the tokens, challenge code,
        // language and threshold, keep the previous session's value when the caller leaves them
        // out.
        if (callingIntent != null) {
            AppConfig.documentType = callingIntent.getIntExtra("DOCUMENT_TYPE", DocumentType.IDENTITY_CARD.getValue());

            String accessToken = callingIntent.getStringExtra("ACCESS_TOKEN");
            if (accessToken != null)
                AppConfig.authorization = accessToken;

            String tokenId = callingIntent.getStringExtra("TOKEN_ID");
            if (tokenId != null)
                AppConfig.tokenId = tokenId;

            String tokenKey = callingIntent.getStringExtra("TOKEN_KEY");
            if (tokenKey != null)
                AppConfig.tokenKey = tokenKey;

            callingIntent.getIntExtra("CAMERA_POSITION_FOR_PORTRAIT", CameraPosition.FRONT.getValue());

            // The capture mode is read from the VERSION_SDK extra and defaults to the standard
            // mode.
            AppConfig.captureMode = callingIntent.getIntExtra("VERSION_SDK", CaptureMode.STANDARD.getValue());

            // The torch button flag comes from the IS_SHOW_SWITCH_CAMERA extra.
            AppConfig.showTorchButton = callingIntent.getBooleanExtra("IS_SHOW_SWITCH_CAMERA", false);

            String challengeCode = callingIntent.getStringExtra("CHALLENGE_CODE");
            if (challengeCode != null)
                AppConfig.challengeCode = challengeCode;

            AppConfig.compareFlow = callingIntent.getBooleanExtra("IS_COMPARE_FLOW", false);

            String imageCompare = callingIntent.getStringExtra("HASH_IMAGE_COMPARE");
            // Unlike the token fields, a missing or empty hash is stored as "", so a compare hash
            // from an earlier launch is never reused.
            if (!StringUtils.isEmpty(imageCompare))
                AppConfig.compareImageHash = imageCompare;
            else
                AppConfig.compareImageHash = "";

            // The liveness type defaults to Environment.NONE when the extra is absent.
            AppConfig.livenessType = callingIntent.getIntExtra("CHECK_LIVENESS_FACE", Environment.NONE.getValue());

            AppConfig.scanQrEnabled = callingIntent.getBooleanExtra("IS_ENABLE_SCAN_QR", false);

            AppConfig.useCustomUrls = callingIntent.getBooleanExtra("IS_USE_EXTERNAL_SERVER", false);

            // The URLs are read only when the external-server flag is true, and each missing URL
            // is stored as "" instead of null. When the flag is false, the ApiUrls fields keep
            // whatever values they already hold.
            if (AppConfig.useCustomUrls) {
                String uploadUrl = callingIntent.getStringExtra("URL_UPLOAD_IMAGE");
                if (uploadUrl == null)
                    uploadUrl = "";
                ApiUrls.uploadFileUrl = uploadUrl;

                String ocrUrl = callingIntent.getStringExtra("URL_OCR");
                if (ocrUrl == null)
                    ocrUrl = "";
                ApiUrls.ocrUrl = ocrUrl;

                String compareUrl = callingIntent.getStringExtra("URL_COMPARE");
                if (compareUrl == null)
                    compareUrl = "";
                ApiUrls.compareUrl = compareUrl;

                String livenessUrl = callingIntent.getStringExtra("URL_LIVENESS_FACE");
                if (livenessUrl == null)
                    livenessUrl = "";
                ApiUrls.livenessUrl = livenessUrl;

                callingIntent.getStringExtra("URL_ADD_FACE");

                String checkMaskedUrl = callingIntent.getStringExtra("URL_CHECK_MASKED_FACE");
                if (checkMaskedUrl == null)
                    checkMaskedUrl = "";
                ApiUrls.faceMaskUrl = checkMaskedUrl;

                String cardLivenessUrl = callingIntent.getStringExtra("URL_LIVENESS_CARD");
                if (cardLivenessUrl == null)
                    cardLivenessUrl = "";
                ApiUrls.cardLivenessUrl = cardLivenessUrl;

                callingIntent.getStringExtra("URL_MAPPING_ADDRESS");

                String frontOcrUrl = callingIntent.getStringExtra("URL_OCR_FRONT");
                if (frontOcrUrl == null)
                    frontOcrUrl = "";
                ApiUrls.ocrFrontUrl = frontOcrUrl;

                callingIntent.getStringExtra("URL_VERIFY_FACE");
            }

            AppConfig.checkMaskedFace = callingIntent.getBooleanExtra("IS_CHECK_MASKED_FACE", false);

            AppConfig.checkLivenessCard = callingIntent.getBooleanExtra("IS_CHECK_LIVENESS_CARD", false);

            // The camera API follows the device, not the caller: CAMERA2 when StringUtils reports
            // it is supported, otherwise CAMERA1.
            AppConfig.cameraType = StringUtils.isCamera2Supported() ? CameraType.CAMERA2.getValue() : CameraType.CAMERA1.getValue();

            AppConfig.showTutorial = callingIntent.getBooleanExtra("IS_SHOW_TUTORIAL", true);

            AppConfig.enableGotIt = callingIntent.getBooleanExtra("IS_ENABLE_GOT_IT", false);

            AppConfig.enableWatermark = callingIntent.getBooleanExtra("IS_ENABLE_WATERMARK", false);

            // The flip mode comes from the TYPE_VALIDATE_DOCUMENT extra and defaults to
            // FlipMode.None.
            AppConfig.flipMode = callingIntent.getIntExtra("TYPE_VALIDATE_DOCUMENT", FlipMode.None.getValue());

            if (!AppConfig.enableWatermark)
                AppConfig.secretKey = "YOUR_SECRET_KEY";
            else
                AppConfig.secretKey = "";

            String language = callingIntent.getStringExtra("LANGUAGE_SDK");
            // An empty or missing language leaves AppConfig.language unchanged, and the locale set
            // up after this block uses that value.
            if (!StringUtils.isEmpty(language)) {
                AppConfig.language = language;
            }

            // The logo is stored even when null, so later readers must allow for no logo.
            AppConfig.logo = callingIntent.getStringExtra("LOGO");
            AppConfig.validatePostcode = callingIntent.getBooleanExtra("IS_VALIDATE_POSTCODE", false);

            String baseUrl = callingIntent.getStringExtra("CHANGE_BASE_URL");
            // The IdgApi base URL is replaced only by a non-empty value.
            if (!StringUtils.isEmpty(baseUrl))
                IdgApi.baseUrl = baseUrl;

            // When this is true, showLoading returns without showing a dialog.
            AppConfig.apiDisabled = callingIntent.getBooleanExtra("IS_TURN_OFF_CALL_SERVICE", false);
            // The header name and value are stored as given and may be null when the caller omits
            // them.
            AppConfig.customHeaderName = callingIntent.getStringExtra("KEY_HEADER_REQUEST");
            AppConfig.customHeaderValue = callingIntent.getStringExtra("VALUE_HEADER_REQUEST");

            // Read here but stored further down, after the recording flags; a null session becomes
            // "".
            String clientSession = callingIntent.getStringExtra("INPUT_CLIENT_SESSION");
            AppConfig.compareFaces = callingIntent.getBooleanExtra("IS_COMPARE_FACES", false);

            String thresholdLevel = callingIntent.getStringExtra("THRES_LEVEL");
            // The threshold is replaced only by a non-empty string, so a missing extra keeps the
            // current level.
            if (!StringUtils.isEmpty(thresholdLevel))
                AppConfig.thresholdLevel = thresholdLevel;

            AppConfig.enableAuthenticate = callingIntent.getBooleanExtra("IS_ENABLE_AUTHENTICATE", false);
            AppConfig.recordVideo = callingIntent.getBooleanExtra("IS_ENABLE_RECORDING_VIDEO", false);
            AppConfig.recordOcr = callingIntent.getBooleanExtra("IS_ENABLE_RECORDING_OCR", false);
            AppConfig.tutorialCardAdvance = callingIntent.getBooleanExtra("IS_ENABLE_TUTORIAL_CARD_ADVANCE", false);

            // Single-side capture screens never record the OCR step
            if (this instanceof VnptFrontActivity || this instanceof VnptRearActivity)
                AppConfig.recordOcr = false;

            // A missing session is stored as "" so that later code always sees a non-null string.
            if (clientSession != null)
                AppConfig.clientSession = clientSession;
            else
                AppConfig.clientSession = "";

            AppConfig.helpVersion = callingIntent.getIntExtra("MODE_HELP_OVAL", HelpVersion.DEFAULT.getValue());

            // The step ID and video resolution mode both default to 0 when absent.
            AppConfig.stepId = callingIntent.getIntExtra("STEP_ID", 0);
            AppConfig.videoResolutionMode = callingIntent.getIntExtra("MODE_RESOLUTION_VIDEO", 0);
            AppConfig.hideDiplomaIbeta = callingIntent.getBooleanExtra("IS_HIDDEN_DIPLOMA_IBETA", false);

            AppConfig.faceMode = callingIntent.getIntExtra("MODE_VERSION_FACE_OVAL", FaceMode.FACE_FULL.getValue());

            // The API timeout defaults to 60 when the caller gives none.
            AppConfig.timeoutSeconds = callingIntent.getIntExtra("TIMEOUT_CALL_API", 60);

            AppConfig.showRequiredPermissionDecree = callingIntent.getBooleanExtra("IS_SHOW_REQUIRED_PERMISSION_DECREE", false);

            AppConfig.faceHelpVideoName = callingIntent.getStringExtra("NAME_HELP_VIDEO_FACE");
            AppConfig.documentHelpVideoName = callingIntent.getStringExtra("NAME_HELP_VIDEO_DOCUMENT");

            // Image metadata is added by default; it stays off only when the extra is explicitly
            // false.
            AppConfig.addImageMetadata = callingIntent.getBooleanExtra("IS_ADD_METADATA_IMAGE", true);
        }

        // The locale is built from AppConfig.language, whether it came from this intent or was
        // already set, and is applied to the base context's resources. Strings loaded afterwards,
        // including those in setupComponents, use it.
        final String lang = AppConfig.language;
        final Locale locale = new Locale(lang);
        final Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Stores the Settings.Secure ANDROID_ID in the field named macAddress.
        AppConfig.macAddress = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        getWindow().setNavigationBarColor(getResources().getColor(Colors.navigationBar));
        cropInfo = new int[4];
        // Resets the shared capture step to INIT, because the fragments read this static value
        // across screens.
        BaseCaptureFragment.currentStep = ResultStep.INIT.getValue();

        // Paired with CardWrapper.d, which releaseResources or onDestroy calls when the screen
        // ends.
        CardWrapper.c(this);

        // Cleared at the start of each session; finishWithResult returns whatever value the flow
        // has set by the time it finishes.
        AppConfig.lastStep = ProcessStatus.None.getValue();

        // Runs after configuration and locale are applied but before the background thread exists,
        // so subclass setup sees backgroundHandler as null on a fresh instance.
        setupComponents();

        backgroundThread = new HandlerThread("OkHttpBackground");
        backgroundThread.start();
        // The handler is bound to the new thread's looper, so posted work runs off the UI thread.
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // Any failure in emulator detection is only printed and setup continues. On a detected
        // emulator, confirming the warning finishes the activity through BaseActivityCallback.
        try {
            AppConfig.isSimulator = StringUtils.isEmulator();
            if (AppConfig.isSimulator) {
                Dialogs.showEmulatorWarning(this, new BaseActivityCallback(this));
            }
            Log.d("IDG_BaseActivity", "Running on emulator --> " + AppConfig.isSimulator);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clear recordings left over from a previous session
        if (AppConfig.recordVideo || AppConfig.recordOcr) {
            try {
                // getDir returns a private app directory and creates it if missing; its contents
                // are wiped so recordings from an earlier session are not picked up, and any
                // failure is only logged.
                ContextWrapper cw = new ContextWrapper(BaseIdgActivity.this);
                File directory = cw.getDir("vidDir", Context.MODE_PRIVATE);
                if (directory.isDirectory()) {
                    FileUtils.clearDirectory(directory);
                }
            } catch (Exception e) {
                Log.d("ImageSavingUtils", e.getMessage());
            }
        }

        // Clear images left over from a previous session
        if (BaseIdgActivity.this instanceof VnptOcrActivity || BaseIdgActivity.this instanceof VnptIdentityActivity) {
            // Only the OCR and identity screens clear the image directory.
            try {
                ContextWrapper cw = new ContextWrapper(BaseIdgActivity.this);
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                if (directory.isDirectory()) {
                    FileUtils.clearDirectory(directory);
                }
            } catch (Exception e) {
                Log.d("ImageSavingUtils", e.getMessage());
            }
        }
    }

    public abstract void setupComponents();

    public abstract int getLayoutId();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already queued run before the looper stops, and join blocks
        // until the thread ends. If the join is interrupted, the fields stay set.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Drops every fragment and dialog reference so the destroyed activity no longer holds
        // them.
        captureModule = null;
        faceModule = null;
        ocrController = null;
        faceCaptureFragment = null;
        faceVideoFragment = null;
        frontCapture = null;
        rearCapture = null;
        portraitCapture = null;
        guideFragment = null;
        documentIntroFragment = null;
        faceIntroFragment = null;
        qrCodeFragment = null;
        tutorialController = null;
        faceHelpFragment = null;
        loadingDialog = null;
        // Skipped when releaseResources has already made the call, so onDestroy does not repeat
        // it.
        if (!released) {
            CardWrapper.d();
        }
    }

    /**
     * Called by finishWithResult and by the dialog callbacks just before finish. The flag it sets
     * stops onDestroy from releasing again.
     */
    public void releaseResources() {
        CardWrapper.d();
        released = true;
    }

    public void dismissLoading() {
        // Posts to the UI thread, so this method may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });
    }

    public void showLoading() {
        // Does nothing when service calls are turned off, so no loading dialog appears in that
        // mode.
        if (AppConfig.apiDisabled)
            return;
        // A new builder and view are made on every call, but only the first call turns them into
        // the dialog; later calls show that same dialog and discard the new builder.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(Layouts.dialogLoading, null);
        LottieAnimationView animationView = v.findViewById(Ids.loadingAnimation);
        // Tint every layer of the loading animation
        animationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                        return new PorterDuffColorFilter(
                                ContextCompat.getColor(BaseIdgActivity.this, Colors.loadingTint),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                });
        builder.setView(v);
        builder.setCancelable(false);
        runOnUiThread(new Runnable() {
            // The dialog is created and shown on the UI thread. Its transparent window background
            // leaves only the inflated view visible.
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = builder.create();
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                loadingDialog.show();
            }
        });
    }

    /**
     * Ends the screen with RESULT_OK and the current AppConfig.lastStep in the LAST_STEP extra.
     */
    public void finishWithResult() {
        // Only the OCR screen stops its capture controller, and it does so before resources are
        // released.
        if (this instanceof VnptOcrActivity) {
            if (ocrController != null)
                ocrController.stopCapture();
        }
        releaseResources();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("LAST_STEP", AppConfig.lastStep);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
