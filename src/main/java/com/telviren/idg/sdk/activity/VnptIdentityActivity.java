/*
 * Drives an identity check from the document scan through face capture and returns every result to
 * the caller in one Intent. setupComponents builds the camera and screen fragments and shows the
 * first one. Listener callbacks then swap screens in the "UIFragment" slot and the camera in the
 * "CameraFragment" slot. Each captured image is saved, uploaded and checked by tasks posted to
 * backgroundHandler, which write hashes and results into the public fields. Whichever flagged task
 * sets the last of the four done flags calls finishActivity, which packs the fields into the
 * result and closes the activity.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.idg.api.IdgApi;

import app.camera.BaseCaptureFragment;
import camera.BasicCameraFragment;
import app.camera.CameraFragment;
import app.camera.CaptureFragment;
import app.camera.CardScanFragment;
import capture.ControlFragment;
import capture.DocumentFragment;
import capture.HeaderFragment;
import camera.UiFragment;

import config.AppConfig;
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
import face.FaceInstructionFragment;
import face.FaceLivenessFragment;
import face.FaceVideoFragment;
import face.HelpFragment;
import face.capture.VideoFragment;

import flow.FlowListener;
import flow.ModeListener;

import listener.ActionListener;
import listener.CaptureCallback;
import listener.DataListener;
import listener.ResultListener;

import res.Anims;
import res.Ids;
import res.Layouts;
import res.Strings;

import util.FileUtils;
import util.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements the callback interfaces of each fragment it creates and sets itself as their
 * listener, so every screen change and every background task starts from one of the methods below.
 */
public class VnptIdentityActivity extends BaseIdgActivity implements
        CardScanFragment.CardImageListener,
        UiFragment.ImageListener,
        CaptureFragment.CaptureCallback,
        CaptureCallback,
        ResultListener,
        ControlFragment.ControlListener,
        ModeListener,
        ActionListener,
        FlowListener,
        DocumentFragment.CardListener,
        VideoFragment.Callback,
        HelpFragment.HelpListener,
        DataListener {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Set in setupComponents and cleared in onDestroy; showUiFragment and showFragments fetch it
     * again when it is null.
     */
    public FragmentManager fragmentManager;
    /**
     * Completion flags, one per final task: runOcr, runCompare, runMaskCheck and runLiveness each
     * set theirs in a finally block, and isTaskDone needs all four true. The shown code only ever
     * sets them to true.
     */
    public boolean ocrDone = false;
    public boolean compareDone = false;
    public boolean livenessDone = false;
    public boolean maskDone = false;
    /**
     * Only the camera permission is asked for: setupComponents and showHelpInfo check element 0,
     * and the same array is passed to requestPermissions with request code 20190.
     */
    public final String[] permissions = {"android.permission.CAMERA"};
    /**
     * Results and hashes start as empty strings, so the result Intent carries "" for a step that
     * was skipped or failed; the background tasks overwrite them.
     */
    public String ocrResult = "";
    public String compareResult = "";
    public String livenessFaceResult = "";
    public String hashQrCode = "";
    public String hashFront = "";
    public String hashRear = "";
    public String maskedFaceResult = "";
    public String hashPortrait = "";
    public String hashNearPortrait = "";
    public String hashFarPortrait = "";
    public String hashScan3dPortrait = "";
    public String livenessCardFrontResult = "";
    public String livenessCardRearResult = "";
    /**
     * Set by any task that catches InterruptedIOException; once it is true, the tasks that test it
     * skip their IdgApi calls but still mark themselves done. setDataResult reports it as
     * NETWORK_PROBLEM "timeout" and clears it.
     */
    public boolean timedOut = false;
    /**
     * Tells showUiFragment to add the document camera fragment in the same transaction as the next
     * screen. It is set where no camera is attached yet (after the intro or the QR screen) and
     * cleared once the camera is added.
     */
    public boolean cameraPending = false;
    /**
     * Makes the camera help dialog in showHelpInfo appear at most once per activity instance.
     */
    public boolean cameraHelpShown = false;

    /**
     * Runs the face compare on the background handler; useGeneralCompare picks compareGeneral over
     * compareFaces. compareDone is set in finally, so a failed or skipped compare still lets the
     * flow finish with compareResult unchanged.
     */
    public static void runCompare(VnptIdentityActivity activity) {
        try {
            if (!activity.timedOut) {
                activity.compareResult = !AppConfig.useGeneralCompare ? IdgApi.compareFaces() : IdgApi.compareGeneral();
            }
        } catch (InterruptedIOException e) {
            // A timeout is recorded rather than just logged, so the tasks that run after it skip
            // their network calls.
            activity.timedOut = true;
        } catch (Exception e) {
            Log.e("IDG_VNPTIdentity", "Cannot compare -> " + e);
        } finally {
            activity.compareDone = true;
        }

        // Whichever flagged task ends last sees all four flags true and starts the finish. For
        // example, with OCR, compare and mask already done, the liveness task is the one whose
        // check passes.
        if (activity.isTaskDone()) {
            activity.finishActivity();
        }
    }

    /**
     * Calls faceMask only when checkMaskedFace is on; otherwise maskedFaceResult stays "" and
     * maskDone is still set, so turning the check off does not hold up completion.
     */
    public static void runMaskCheck(VnptIdentityActivity activity) {
        try {
            if (!activity.timedOut && AppConfig.checkMaskedFace) {
                activity.maskedFaceResult = IdgApi.faceMask();
            }
        } catch (InterruptedIOException e) {
            activity.timedOut = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            activity.maskDone = true;
        }

        if (activity.isTaskDone()) {
            activity.finishActivity();
        }
    }

    /**
     * Picks the liveness call from livenessType, captureMode and faceMode. NONE skips it, and
     * STANDARD calls faceLiveness. ADVANCED calls faceLiveness for FACE_FAR and faceLiveness3d for
     * any other face mode. Any other capture mode leaves livenessFaceResult as "" but still sets
     * livenessDone.
     */
    public static void runLiveness(VnptIdentityActivity activity) {
        try {
            if (!activity.timedOut) {
                if (AppConfig.livenessType != Environment.NONE.getValue()) {
                    if (AppConfig.captureMode == CaptureMode.STANDARD.getValue()) {
                        activity.livenessFaceResult = IdgApi.faceLiveness();
                    } else if (AppConfig.captureMode == CaptureMode.ADVANCED.getValue()) {
                        if (AppConfig.faceMode == FaceMode.FACE_FAR.getValue()) {
                            activity.livenessFaceResult = IdgApi.faceLiveness();
                        } else {
                            activity.livenessFaceResult = IdgApi.faceLiveness3d();
                        }
                    }
                }
            }
        } catch (InterruptedIOException e) {
            activity.timedOut = true;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            activity.livenessDone = true;
        }

        if (activity.isTaskDone()) {
            activity.finishActivity();
        }
    }

    /**
     * Runs OCR once per flow. It is posted after the upload tasks for the last document image:
     * after the rear for two-sided cards, after the front for passports and driver licenses.
     */
    public static void runOcr(VnptIdentityActivity activity) {
        try {
            if (!activity.timedOut) {
                activity.ocrResult = IdgApi.ocrId();
            }
        } catch (InterruptedIOException e) {
            activity.timedOut = true;
            e.printStackTrace();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        } finally {
            activity.ocrDone = true;
        }
        if (activity.isTaskDone()) {
            activity.finishActivity();
        }
    }

    /**
     * Lets an anonymous Runnable set the flag through the activity and returns the value given,
     * e.g. setTimedOut(a, true) returns true.
     */
    public static boolean setTimedOut(VnptIdentityActivity activity, boolean timedOut) {
        activity.timedOut = timedOut;
        return timedOut;
    }

    /**
     * Called on TIME_EXCEED. It removes the old document camera fragment and builds a fresh one,
     * but does not attach it here. qrCodeFragment is rebuilt only when it exists and has lost its
     * listener.
     */
    public void restartDocumentCapture() {
        // The old camera is removed in its own committed transaction, and the new instance gets
        // its listener before it is ever attached.
        if (StringUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction().remove(ocrController).commit();
            ocrController = CameraFragment.newInstance();
            ocrController.captureListener = this;
        } else {
            fragmentManager.beginTransaction().remove(captureModule).commit();
            captureModule = new BasicCameraFragment();
            captureModule.captureListener = this;
        }
        if (AppConfig.scanQrEnabled) {
            DocumentFragment document = qrCodeFragment;
            // An existing QR fragment that still has its listener is reused, and a null one stays
            // null.
            if (document != null && document.listener == null) {
                qrCodeFragment = DocumentFragment.newInstance();
                qrCodeFragment.listener = this;
            }
        }
        showUiFragment(documentIntroFragment);
    }

    /**
     * Called from the card scan screen's help link. It brings the intro screen (documentIntroFragment)
     * back the way a capture timeout does, with a fresh document camera that onGuideCompleted
     * attaches again.
     */
    public void openHelp() {
        restartDocumentCapture();
    }

    /**
     * Rebuilds the face flow after a failed or empty capture. The active face camera fragment is
     * removed and replaced by a fresh instance with all its listeners set, and guideFragment is
     * rebuilt. Then the help screen for helpVersion is shown. The new camera is attached later by
     * showFaceCapture. An unknown helpVersion returns before anything is shown.
     */
    public final void restartFaceCapture() {
        FragmentTransaction transaction;
        BaseCaptureFragment faceFragment;
        if (StringUtils.isFace3dSupported()) {
            transaction = fragmentManager.beginTransaction();
            faceFragment = faceVideoFragment;
        } else {
            transaction = fragmentManager.beginTransaction();
            faceFragment = faceCaptureFragment;
        }
        transaction.remove(faceFragment).commit();
        if (StringUtils.isFace3dSupported()) {
            fragmentManager.beginTransaction().remove(faceVideoFragment).commit();
            FaceVideoFragment video = FaceVideoFragment.newInstance();
            faceVideoFragment = video;
            video.callback = this;
            video.listener = this;
            video.dataListener = this;
        } else {
            fragmentManager.beginTransaction().remove(faceCaptureFragment).commit();
            FaceCaptureFragment capture = FaceCaptureFragment.newInstance();
            faceCaptureFragment = capture;
            capture.captureCallback = this;
            capture.resultListener = this;
        }
        guideFragment = FaceLivenessFragment.newInstance();
        guideFragment.listener = this;

        BaseCaptureFragment helpFragment;
        if (AppConfig.helpVersion == HelpVersion.HELP_V1.getValue() || AppConfig.helpVersion == HelpVersion.DEFAULT.getValue()) {
            helpFragment = tutorialController;
        } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getValue()) {
            helpFragment = faceHelpFragment;
        } else {
            return;
        }
        showUiFragment(helpFragment);
    }

    /**
     * STANDARD uses faceModule on API 24+ and captureModule below, with CaptureFragment as UI; the
     * Camera1 captureModule that scanned the documents turns to the front camera for the face.
     * ADVANCED uses the 3D video fragment when supported, else FaceCaptureFragment, with
     * FaceLivenessFragment as UI. Other modes show nothing.
     */
    public final void showFaceCapture() {
        BaseCaptureFragment cameraFragment;
        BaseCaptureFragment uiFragment;
        if (AppConfig.captureMode == CaptureMode.STANDARD.getValue()) {
            cameraFragment = StringUtils.isCamera2Supported() ? faceModule : captureModule;
            uiFragment = portraitCapture;
            // The facing check keeps a second call from flipping an already front-facing Camera1
            // fragment back to the rear.
            if (cameraFragment == captureModule && captureModule.cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                onSwitchCamera();
            }
        } else if (AppConfig.captureMode == CaptureMode.ADVANCED.getValue()) {
            cameraFragment = StringUtils.isFace3dSupported() ? faceVideoFragment : faceCaptureFragment;
            uiFragment = guideFragment;
        } else {
            return;
        }
        // Both slots change in one transaction, so the document camera gives way to the face
        // camera at the same time as the screen.
        showFragments(cameraFragment, uiFragment);
    }

    @Override
    public int getLayoutId() {
        return Layouts.vnpt_activity_identity;
    }

    @Override
    public void setupComponents() {
        String permission = permissions[0];
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a dialog explains first; otherwise the system
            // prompt is requested at once, and its answer arrives in onRequestPermissionsResult.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                Dialogs.showPermissionDialog(this, getResources().getString(Strings.vnpt_error),
                        getResources().getString(Strings.vnpt_camera_access_required),
                        new VnptIdentityCallback(this));
            } else {
                ActivityCompat.requestPermissions(this, permissions, 20190);
            }
        }

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // These enter and exit animations apply only to this first transaction; later screen
        // changes in showUiFragment and showFragments set none.
        transaction.setCustomAnimations(Anims.enter, Anims.exit);

        frontCapture = CardScanFragment.newInstance();
        frontCapture.cardImageListener = this;

        rearCapture = UiFragment.newInstance();
        rearCapture.imageListener = this;

        // STANDARD uses CaptureFragment as the face screen; any other mode gets
        // FaceLivenessFragment as guideFragment instead.
        if (AppConfig.captureMode == CaptureMode.STANDARD.getValue()) {
            Bundle args = new Bundle();
            CaptureFragment capture = new CaptureFragment();
            capture.setArguments(args);
            portraitCapture = capture;
            capture.modeListener = this;
            capture.listener = this;
        } else {
            guideFragment = FaceLivenessFragment.newInstance();
            guideFragment.listener = this;
        }

        // The instruction fragment is built but not kept
        Bundle instructionArgs = new Bundle();
        new FaceInstructionFragment().setArguments(instructionArgs);

        qrCodeFragment = DocumentFragment.newInstance();
        qrCodeFragment.listener = this;

        // Only one help fragment is built and the other field stays null. showFaceIntro and
        // restartFaceCapture use the same helpVersion test, so they pick the built one. A
        // helpVersion outside these values builds neither.
        if (AppConfig.helpVersion == HelpVersion.HELP_V1.getValue() || AppConfig.helpVersion == HelpVersion.DEFAULT.getValue()) {
            Bundle guideArgs = new Bundle();
            VideoFragment guide = new VideoFragment();
            guide.setArguments(guideArgs);
            tutorialController = guide;
            guide.callback = this;
        } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getValue()) {
            Bundle helpArgs = new Bundle();
            HelpFragment help = new HelpFragment();
            help.setArguments(helpArgs);
            faceHelpFragment = help;
            help.listener = this;
        }

        // The document camera is the Camera2 fragment when supported, else the Camera1 fragment;
        // showUiFragment and restartDocumentCapture use the same test to pick it.
        if (StringUtils.isCamera2Supported()) {
            ocrController = CameraFragment.newInstance();
            ocrController.captureListener = this;
        } else {
            captureModule = new BasicCameraFragment();
            captureModule.captureListener = this;
        }

        // STANDARD on Camera2 gets a separate face camera; on Camera1 the document captureModule
        // is reused for the face. ADVANCED builds the 3D video fragment when supported, else
        // FaceCaptureFragment.
        if (AppConfig.captureMode == CaptureMode.STANDARD.getValue()) {
            if (StringUtils.isCamera2Supported()) {
                Bundle faceArgs = new Bundle();
                CameraFragment faceCamera = new CameraFragment();
                faceCamera.setArguments(faceArgs);
                faceModule = faceCamera;
            }
        } else if (AppConfig.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (StringUtils.isFace3dSupported()) {
                FaceVideoFragment video = FaceVideoFragment.newInstance();
                faceVideoFragment = video;
                video.callback = this;
                video.listener = this;
                video.dataListener = this;
            } else {
                FaceCaptureFragment capture = FaceCaptureFragment.newInstance();
                faceCaptureFragment = capture;
                capture.captureCallback = this;
                capture.resultListener = this;
            }
        }

        Bundle headerArgs = new Bundle();
        HeaderFragment header = new HeaderFragment();
        header.setArguments(headerArgs);
        faceIntroFragment = header;
        header.listener = this;

        ControlFragment control = ControlFragment.newInstance();
        documentIntroFragment = control;
        control.listener = this;

        //Check step index
        if (AppConfig.showTutorial) {
            // With the tutorial on, only the intro screen is added. The camera comes later through
            // onGuideCompleted, and showHelpInfo waits until then.
            transaction.add(Ids.uiHolder, control, "UIFragment");
        } else {
            // A chip card with QR scanning starts on the QR screen with no camera, and
            // onQrCodeScanned adds the camera through cameraPending. Every other case adds the
            // document camera and the front screen together.
            if (AppConfig.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue() && AppConfig.scanQrEnabled) {
                transaction.add(Ids.uiHolder, qrCodeFragment, "UIFragment");
            } else {
                if (StringUtils.isCamera2Supported()) {
                    transaction.add(Ids.cameraHolder, ocrController, "CameraFragment");
                } else {
                    transaction.add(Ids.cameraHolder, captureModule, "CameraFragment");
                }
                transaction.add(Ids.uiHolder, frontCapture, "UIFragment");
            }
            showHelpInfo();
        }
        transaction.commit();

        IdgApi.resetState();
    }

    /**
     * True only once all four flagged tasks have run. The document and portrait upload tasks have
     * no flag, so they never take part in this check.
     */
    public final boolean isTaskDone() {
        return ocrDone && compareDone && livenessDone && maskDone;
    }

    /**
     * Tasks call this from the background handler, so dismissing the loading view and building the
     * result are posted to the UI thread.
     */
    public final void finishActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                setDataResult();
            }
        });
    }

    @SuppressLint("NewApi")
    public final void setDataResult() {
        releaseResources();
        Log.d("IDG_VNPTIdentity", "setDataResult");
        Intent data = new Intent();
        data.putExtra("INFO_RESULT", ocrResult);
        data.putExtra("COMPARE_RESULT", compareResult);
        data.putExtra("LIVENESS_FACE_RESULT", livenessFaceResult);
        data.putExtra("MASKED_FACE_RESULT", maskedFaceResult);
        data.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessCardFrontResult);
        data.putExtra("LIVENESS_CARD_REAR_RESULT", livenessCardRearResult);
        data.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);
        // No connection takes precedence over a timeout. Offline, NETWORK_PROBLEM is
        // "no_connected" and timedOut stays set. Online after a timeout, it is "timeout" and the
        // flag is cleared. Online without a timeout, the extra is absent.
        if (!StringUtils.isNetworkConnected(this)) {
            data.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (timedOut) {
            data.putExtra("NETWORK_PROBLEM", "timeout");
            timedOut = false;
        }
        data.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
        data.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
        data.putExtra("HASH_FRONT", hashFront);
        // The whole QR frame and its cropped code, as FRONT_IMAGE_FULL and FRONT_IMAGE.
        data.putExtra("QRCODE_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "qr_code"));
        data.putExtra("QRCODE_IMAGE", FileUtils.getImagePath(getApplicationContext(), "qr_code_cropped"));
        data.putExtra("HASH_QRCODE", hashQrCode);
        // Rear extras are added only for the two-sided card types; passports and driver licenses
        // never show the rear screen.
        if (AppConfig.documentType.intValue() == DocumentType.IDENTITY_CARD.getValue() || AppConfig.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue() || AppConfig.documentType.intValue() == DocumentType.MILITARY_CARD.getValue()) {
            data.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
            data.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
            data.putExtra("HASH_REAR", hashRear);
        }

        // cropParams must hold at least two values. For example, {0.5, 0.25} gives "0.5,0.25".
        double[] crop = cropParams;
        // Only the first two entries are used; any further values in cropParams are ignored.
        data.putExtra("CROP_PARAM", crop[0] + "," + crop[1]);
        // STANDARD returns one portrait pair. ADVANCED returns near, far and 3D paths, each hash
        // only when it is non-empty, e.g. a FACE_FAR run whose near and 3D hashes were never set
        // gives only HASH_FAR_PORTRAIT.
        if (AppConfig.captureMode == CaptureMode.STANDARD.getValue()) {
            if (!StringUtils.isEmpty(hashPortrait)) {
                data.putExtra("HASH_PORTRAIT", hashPortrait);
            }
            data.putExtra("PORTRAIT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "portrait_preview"));
            data.putExtra("PORTRAIT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "portrait_full"));
        } else if (AppConfig.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (!StringUtils.isEmpty(hashNearPortrait)) {
                data.putExtra("HASH_NEAR_PORTRAIT", hashNearPortrait);
            }
            data.putExtra("PORTRAIT_NEAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "near_portrait_preview"));
            if (!StringUtils.isEmpty(hashFarPortrait)) {
                data.putExtra("HASH_FAR_PORTRAIT", hashFarPortrait);
            }
            data.putExtra("PORTRAIT_FAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "far_portrait_preview"));

            if (!StringUtils.isEmpty(hashScan3dPortrait)) {
                data.putExtra("HASH_SCAN3D_PORTRAIT", hashScan3dPortrait);
            }
            // The 3D scan path is built with createFilePath and the "3dobj" extension rather than
            // through getImagePath.
            data.putExtra("PORTRAIT_SCAN3D", FileUtils.createFilePath(getApplicationContext(), "3DFace_portrait", "3dobj"));
        }

        if (!StringUtils.isEmpty(AppConfig.qrCodeResult)) {
            data.putExtra("QR_CODE_RESULT", AppConfig.qrCodeResult);
        }

        if (AppConfig.recordVideo) {
            data.putExtra("VIDEO_RECORDING_PATH", FileUtils.getVideoPath(this, "video_face.mp4"));
        }

        if (AppConfig.recordOcr) {
            data.putExtra("VIDEO_RECORDING_OCR_PATH", FileUtils.getVideoPath(this, "video_ocr.mp4"));
        }

        // LAST_STEP is Done here even when some tasks failed or were skipped; failures show only
        // in the empty result fields and NETWORK_PROBLEM.
        AppConfig.lastStep = ProcessStatus.Done.getValue();
        data.putExtra("LAST_STEP", AppConfig.lastStep);

        // for Watermark payload
        if (AppConfig.enableWatermark) {
            data.putExtra("TOKEN_WATERMARK_RESULT", AppConfig.watermarkToken);
        }

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Without the camera permission the call returns without showing anything;
     * onRequestPermissionsResult calls it again after a grant. Cancel ends the flow through
     * finishWithResult. Confirm enables capture on the Camera2 document camera; on Camera1,
     * ocrController is null and nothing is enabled.
     */
    public final void showHelpInfo() {
        //Check camera permission
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (AppConfig.showCameraHelp && !cameraHelpShown) {
            cameraHelpShown = true;
            //Show camera help info once
            Dialogs.showMessage(this, getString(Strings.vnpt_camera_help_request),
                    new Dialogs.Callback() {
                        @Override
                        public void onCancel() {
                            finishWithResult();
                        }

                        @Override
                        public void onConfirm() {
                            CameraFragment camera = ocrController;
                            if (camera != null) {
                                camera.setCaptureEnabled(true);
                            }
                        }
                    });
        }
    }

    /**
     * Shows the screen that comes before face capture: the HeaderFragment in STANDARD, or the help
     * fragment for helpVersion in ADVANCED. Any other mode or help version returns and leaves the
     * current screen in place.
     */
    public final void showFaceIntro() {
        BaseCaptureFragment next;
        if (AppConfig.captureMode == CaptureMode.STANDARD.getValue()) {
            next = faceIntroFragment;
        } else if (AppConfig.captureMode == CaptureMode.ADVANCED.getValue()) {
            if (AppConfig.helpVersion == HelpVersion.HELP_V1.getValue() || AppConfig.helpVersion == HelpVersion.DEFAULT.getValue()) {
                next = tutorialController;
            } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getValue()) {
                next = faceHelpFragment;
            } else {
                return;
            }
        } else {
            return;
        }
        showUiFragment(next);
    }

    @Override
    public void onGuideCompleted() {
        BaseCaptureFragment resUI;
        if (AppConfig.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue() && AppConfig.scanQrEnabled) {
            resUI = qrCodeFragment;
        } else {
            cameraPending = true;
            resUI = frontCapture;
        }

        showUiFragment(resUI);
        showHelpInfo();
    }

    @Override
    public void onFaceResult(Utils.a_2 status) {
        // guideFragment is built only outside STANDARD mode, and here it receives each face status
        // unchanged.
        guideFragment.updateStatus(status);
    }

    @Override
    public void onFrameStatus(Utils.a_2 status, boolean valid, int side) {
        if (status == Utils.a_2.TIME_EXCEED) {
            restartDocumentCapture();
            return;
        }
        if (AppConfig.flipMode == FlipMode.Advance.getValue()) {
            if (side == 0) {
                frontCapture.onCardStateChanged(status, valid);
            } else if (side == 1) {
                rearCapture.onCardStateChanged(status, valid);
            }
        } else if (AppConfig.flipMode == FlipMode.MediumFlip.getValue() && side == 0) {
            frontCapture.showCardStatus(status);
        }
    }

    @Override
    public void onSwitchCamera() {
        if (AppConfig.cameraType == CameraType.CAMERA1.getValue()) {
            BasicCameraFragment camera = captureModule;
            camera.closeCamera();
            camera.cameraFacing = (camera.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            camera.openCamera();
        } else if (AppConfig.cameraType == CameraType.CAMERA2.getValue()) {
            faceModule.switchCamera();
        }
    }

    @Override
    public void onContinue() {
        showFaceCapture();
    }

    @Override
    public void onImagesCaptured(final String nearPath, final String farPath, final String scan3dPath) {
        if (StringUtils.isEmpty(nearPath) && StringUtils.isEmpty(farPath) && StringUtils.isEmpty(scan3dPath)) {
            restartFaceCapture();
        } else {
            AppConfig.lastStep = ProcessStatus.Processing.getValue();
            BaseCaptureFragment.currentStep = ResultStep.RESULT.getValue();
            showLoading();

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!timedOut) {
                            String farHash;
                            // With apiDisabled the hash is null and the shared IdgApi field is left
                            // untouched.
                            if (AppConfig.apiDisabled) {
                                farHash = null;
                            } else {
                                farHash = IdgApi.uploadImageFile(farPath, "far_portrait");
                                IdgApi.farImage = farHash;
                            }
                            hashFarPortrait = farHash;
                            // Only FACE_FULL uploads the near and 3D images; other face modes
                            // upload just the far one, so hashNearPortrait and hashScan3dPortrait
                            // keep their earlier value.
                            if (AppConfig.faceMode == FaceMode.FACE_FULL.getValue()) {
                                String nearHash;
                                if (AppConfig.apiDisabled) {
                                    nearHash = null;
                                } else {
                                    nearHash = IdgApi.uploadImageFile(nearPath, "near_portrait");
                                    IdgApi.nearImage = nearHash;
                                }
                                hashNearPortrait = nearHash;
                                String scan3dHash = null;
                                if (!AppConfig.apiDisabled) {
                                    scan3dHash = IdgApi.uploadImageFile(scan3dPath, "3d_portrait");
                                    IdgApi.scan3d = scan3dHash;
                                }
                                hashScan3dPortrait = scan3dHash;
                            }
                        }
                    } catch (InterruptedIOException e) {
                        // The upload task has no done flag, so a failed upload does not stop the
                        // four flagged tasks from finishing the flow.
                        setTimedOut(VnptIdentityActivity.this, true);
                        e.printStackTrace();
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    runCompare(VnptIdentityActivity.this);
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    runMaskCheck(VnptIdentityActivity.this);
                }
            });

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    runLiveness(VnptIdentityActivity.this);
                }
            });
        }
    }

    @Override
    public void onRearImages(final Bitmap full, final Bitmap preview) {
        if (StringUtils.isInvalid(full, preview)) return;

        if (ocrController != null) ocrController.stopCapture();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptIdentityActivity.this, preview, "rear_preview");
                FileUtils.saveBitmap(VnptIdentityActivity.this, full, "rear_full");
                // The bitmaps are recycled right after saving, so every later step works from the
                // saved files, not from these objects.
                preview.recycle();
                full.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // uploadFullImage picks which saved file is sent, e.g. true sends "rear_full" and
                // false sends "rear_preview".
                String rearFileName = AppConfig.uploadFullImage ? "rear_full" : "rear_preview";
                try {
                    if (!timedOut) {
                        hashRear = IdgApi.uploadBackImage(getApplicationContext(), rearFileName);
                    }
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.checkLivenessCard) {
                    try {
                        if (!timedOut) {
                            // Uses the hashRear left by the upload posted just before; if that
                            // upload failed or was skipped, the earlier value is passed.
                            livenessCardRearResult = IdgApi.cardLiveness(hashRear);
                        }
                    } catch (InterruptedIOException e) {
                        timedOut = true;
                        e.printStackTrace();
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                runOcr(VnptIdentityActivity.this);
            }
        });

        // Rear capture ends document capture, so the flow moves on to the face intro or face
        // capture.
        if (AppConfig.showTutorial) {
            showFaceIntro();
        } else {
            showFaceCapture();
        }
    }

    @Override
    public void onFaceHelpClosed() {
        showFaceCapture();
    }

    @Override
    public void onRetry() {
        BaseCaptureFragment next;
        if (AppConfig.captureMode == CaptureMode.STANDARD.getValue()) {
            next = faceIntroFragment;
        } else if (AppConfig.captureMode == CaptureMode.ADVANCED.getValue()) {
            next = guideFragment;
        } else {
            return;
        }
        showUiFragment(next);
    }

    @Override
    public void onCountdown(int seconds) {
        guideFragment.updateCountdown(seconds);
    }

    @Override
    public void onQrCodeScanned() {
        cameraPending = true;
        showUiFragment(frontCapture);
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    hashQrCode = IdgApi.resetAndUploadImage(getApplicationContext(), "qr_code");
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    @Override
    public void onFaceCaptureFailed(String reason) {
        restartFaceCapture();
    }

    @Override
    public void onHelpClosed() {
        showFaceCapture();
    }

    @Override
    public void onCardImages(final Bitmap full, final Bitmap preview) {
        if (StringUtils.isInvalid(full, preview)) return;

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptIdentityActivity.this, preview, "front_preview");
                FileUtils.saveBitmap(VnptIdentityActivity.this, full, "front_full");

                preview.recycle();
                full.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // uploadFullImage chooses the saved file to send, e.g. false sends
                // "front_preview".
                String frontFileName = AppConfig.uploadFullImage ? "front_full" : "front_preview";
                try {
                    hashFront = IdgApi.uploadFrontImage(getApplicationContext(), frontFileName);
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.checkLivenessCard) {
                    try {
                        if (!timedOut) {
                            livenessCardFrontResult = IdgApi.cardLiveness(hashFront);
                        }
                    } catch (InterruptedIOException e) {
                        timedOut = true;
                        e.printStackTrace();
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (AppConfig.documentType.intValue() == DocumentType.IDENTITY_CARD.getValue() || AppConfig.documentType.intValue() == DocumentType.IDENTITY_CARD_CHIP.getValue() || AppConfig.documentType.intValue() == DocumentType.MILITARY_CARD.getValue()) {
            showUiFragment(rearCapture);
        } else if (AppConfig.documentType.intValue() == DocumentType.PASSPORT.getValue() || AppConfig.documentType.intValue() == DocumentType.DRIVER_LICENSE.getValue()) {
            if (ocrController != null) ocrController.stopCapture();

            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    runOcr(VnptIdentityActivity.this);
                }
            });

            if (AppConfig.showTutorial) {
                showFaceIntro();
            } else {
                showFaceCapture();
            }
        }
    }

    @Override
    public void onCaptureResult(final Bitmap full, final Bitmap preview) {
        if (StringUtils.isInvalid(full, preview)) return;
        AppConfig.lastStep = ProcessStatus.Processing.getValue();
        BaseCaptureFragment.currentStep = ResultStep.RESULT.getValue();
        showLoading();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptIdentityActivity.this, full, "portrait_full");
                FileUtils.saveBitmap(VnptIdentityActivity.this, preview, "portrait_preview");

                preview.recycle();
                full.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!timedOut) {
                        String portraitHash;
                        // With apiDisabled, hashPortrait becomes null and IdgApi.liveImage is left
                        // unchanged.
                        if (AppConfig.apiDisabled) {
                            portraitHash = null;
                        } else {
                            portraitHash = IdgApi.uploadImage(getApplicationContext(), "portrait_full");
                            IdgApi.liveImage = portraitHash;
                        }
                        hashPortrait = portraitHash;
                    }
                } catch (InterruptedIOException e) {
                    timedOut = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                runCompare(VnptIdentityActivity.this);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                runMaskCheck(VnptIdentityActivity.this);
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                runLiveness(VnptIdentityActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (BaseCaptureFragment.currentStep == ResultStep.RESULT.getValue()) {
            setDataResult();
            return;
        }
        if (ocrController != null)
            ocrController.setCaptureEnabled(false);
        if (faceVideoFragment != null)
            faceVideoFragment.captureEnabled = false;
        Dialogs.showExitConfirm(this, new Dialogs.Callback() {
            @Override
            public void onCancel() {
                Fragment uiF = fragmentManager.findFragmentByTag("UIFragment");
                if (uiF instanceof VideoFragment) {
                    VideoView videoView = tutorialController.videoView;
                    if (videoView != null) {
                        videoView.start();
                    }
                }
                if (ocrController != null)
                    ocrController.setCaptureEnabled(true);
                if (uiF instanceof FaceLivenessFragment) {
                    FaceVideoFragment video = faceVideoFragment;
                    if (video != null)
                        video.captureEnabled = true;
                }
            }

            @Override
            public void onConfirm() {
                finishWithResult();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy; a later call to showUiFragment or showFragments would
        // fetch the manager again.
        fragmentManager = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 20190) {

            Map<String, Integer> notGranted = new HashMap<>();
            int denied = 0;

            // grantResults and permissions share indexes, so index i ties each result to its
            // permission name.
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_DENIED) {
                    notGranted.put(permissions[i], result);
                    denied++;
                }
            }
            if (denied == 0) {
                if (ocrController != null && !AppConfig.showTutorial) {
                    ocrController.startCapture();
                    showHelpInfo();
                }
            } else {
                // Only the first denied permission is handled
                for (Map.Entry<String, Integer> item : notGranted.entrySet()) {
                    String permission = item.getKey();
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (showRationale) {
                        Dialogs.showPermissionDialog(this, getResources().getString(Strings.vnpt_error),
                                getResources().getString(Strings.vnpt_camera_access_required),
                                new Dialogs.Callback() {
                                    @Override
                                    public void onCancel() {
                                        releaseResources();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        ActivityCompat.requestPermissions(VnptIdentityActivity.this, permissions, 20190);
                                    }
                                });
                    } else {
                        Dialogs.showPermissionDialog(this, getResources().getString(Strings.vnpt_error),
                                getResources().getString(Strings.vnpt_camera_access_request),
                                new Dialogs.Callback() {
                                    @Override
                                    public void onCancel() {
                                        releaseResources();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", VnptIdentityActivity.this.getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });
                    }
                    // Stops after the first entry; HashMap order is not defined, but only the
                    // camera permission is requested.
                    break;
                }
            }
        }
    }

    /**
     * Puts fragment in the UI slot: it replaces the current "UIFragment", or adds one if the slot
     * is empty. When cameraPending is set, it also adds the document camera in the same commit and
     * clears the flag. The camera slot is otherwise untouched, so an attached document camera
     * keeps running under the new screen.
     */
    public final void showUiFragment(BaseCaptureFragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment uiFragment = fragmentManager.findFragmentByTag("UIFragment");
        if (cameraPending) {
            if (StringUtils.isCamera2Supported()) {
                transaction.add(Ids.cameraHolder, ocrController, "CameraFragment");
            } else {
                transaction.add(Ids.cameraHolder, captureModule, "CameraFragment");
            }
            cameraPending = false;
        }
        if (uiFragment != null) {
            transaction.replace(Ids.uiHolder, fragment, "UIFragment");
        } else {
            transaction.add(Ids.uiHolder, fragment, "UIFragment");
        }
        transaction.commit();
    }

    /**
     * Fills both slots in one commit, replacing the tagged fragment in each slot where one exists
     * and adding it otherwise; showFaceCapture uses it to swap in the face camera and its screen
     * together.
     */
    public final void showFragments(BaseCaptureFragment resCam, BaseCaptureFragment resUI) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment cameraFragment = fragmentManager.findFragmentByTag("CameraFragment");
        Fragment uiFragment = fragmentManager.findFragmentByTag("UIFragment");
        if (cameraFragment != null) {
            transaction.replace(Ids.cameraHolder, resCam, "CameraFragment");
        } else {
            transaction.add(Ids.cameraHolder, resCam, "CameraFragment");
        }
        if (uiFragment != null) {
            transaction.replace(Ids.uiHolder, resUI, "UIFragment");
        } else {
            transaction.add(Ids.uiHolder, resUI, "UIFragment");
        }
        transaction.commit();
    }

}
