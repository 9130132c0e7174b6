/*
 * Runs the card capture flow for identity documents. It can show an intro screen, then a QR scan
 * for chip cards, then front capture and, for two-sided cards, rear capture, and it returns paths,
 * hashes and server results to the caller in an Intent. A camera fragment sits in cameraContainer:
 * CameraFragment when Camera2 is supported, otherwise BasicCameraFragment. Meanwhile showFragment
 * swaps each step's screen into uiContainer under the tag "UIFragment". Captured bitmaps arrive
 * through onCardImages and onRearImages, which queue save, upload, liveness and OCR tasks on
 * backgroundHandler; these run in posting order, so each can use the file or hash the previous one
 * produced. The string fields and networkTimeout are written by those tasks and read by
 * finishWithOcrResult when it builds the result.
 */
package com.telviren.idg.sdk.activity;

import resources.R;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.camera.BaseCaptureFragment;
import camera.BasicCameraFragment;
import app.camera.CameraFragment;
import app.camera.CardScanFragment;
import capture.ControlFragment;
import capture.DocumentFragment;
import camera.UiFragment;

import app.idg.api.IdgApi;

import config.AppConfig;
import config.Dialogs;
import config.DocumentType;
import config.FlipMode;
import config.ProcessStatus;
import config.ResultStep;

import listener.ActionListener;

import util.FileUtils;
import util.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VnptOcrActivity extends BaseIdgActivity
        implements CardScanFragment.CardImageListener, UiFragment.ImageListener, ControlFragment.ControlListener, DocumentFragment.CardListener, ActionListener {
    /**
     * Side index reported by the camera: 0 is the front, and onFrameStatus treats 0 + 1 as the
     * rear.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Only the camera permission is requested; setupComponents and showGuideDialog check index 0,
     * and request code 20190 pairs the request with onRequestPermissionsResult.
     */
    public final String[] permissions = {Manifest.permission.CAMERA};

    /**
     * Results start as empty strings, so when a step never sets one the caller still receives an
     * empty extra rather than a missing one.
     */
    public String infoResult = "";
    public String frontHash = "";
    public String rearHash = "";
    public String qrCodeHash = "";
    public String livenessFrontResult = "";
    public String livenessRearResult = "";
    /**
     * Set by any background task that hits an InterruptedIOException, which includes socket
     * timeouts. While it is true, the rear upload, both liveness checks and loadInfoResult skip
     * their requests; finishWithOcrResult reports it and clears it.
     */
    public boolean networkTimeout = false;
    /**
     * When true, the next showFragment call also attaches the camera fragment and then clears the
     * flag.
     */
    public boolean cameraPending = false;
    /**
     * Keeps showGuideDialog from showing the help message more than once.
     */
    public boolean guideShown = false;
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;

    /**
     * Static helper run on the background handler that fills infoResult from IdgApi.ocrId unless a
     * timeout has already been seen. An InterruptedIOException marks the timeout; other IO or JSON
     * errors are only logged and leave infoResult at its previous value.
     */
    public static void loadInfoResult(VnptOcrActivity activity) {
        try {
            if (!activity.networkTimeout) activity.infoResult = IdgApi.ocrId();
        } catch (InterruptedIOException exception) {
            activity.networkTimeout = true;
            exception.printStackTrace();
        } catch (JSONException | IOException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void setupComponents() {
        // The fragments below are built and committed whether or not the permission is granted
        // yet; once the grant arrives, onRequestPermissionsResult starts capture.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a dialog explains the need first; otherwise the system
            // prompt is shown directly with request code 20190.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                        getResources().getString(R.string.permissionRationale),
                        new VnptOcrCallback(this));
            } else {
                ActivityCompat.requestPermissions(this, permissions, 20190);
            }
        }

        // Kept in a field for showFragment and restartCapture; onDestroy clears it.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Each step screen gets this activity as its listener, so its callbacks come back here.
        frontCapture = CardScanFragment.newInstance();
        frontCapture.cardImageListener = this;
        rearCapture = UiFragment.newInstance();
        rearCapture.imageListener = this;
        qrCodeFragment = DocumentFragment.newInstance();
        qrCodeFragment.listener = this;
        documentIntroFragment = ControlFragment.newInstance();
        documentIntroFragment.listener = this;

        // Only one camera implementation is created, and the same Camera2 check later picks which
        // field showFragment and restartCapture use.
        if (StringUtils.isCamera2Supported()) {
            ocrController = CameraFragment.newInstance();
            ocrController.captureListener = this;
        } else {
            captureModule = new BasicCameraFragment();
            captureModule.captureListener = this;
        }

        // In skip-capture mode only the document fragment is shown and no camera fragment is
        // attached here. On the chip-reader path the camera is attached later through
        // cameraPending in onGuideCompleted.
        if (AppConfig.showTutorial) {
            fragmentTransaction.add(R.id.uiContainer, documentIntroFragment, "UIFragment");
        } else {
            if (AppConfig.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue() && AppConfig.scanQrEnabled) {
                fragmentTransaction.add(R.id.uiContainer, qrCodeFragment, "UIFragment");
            } else {
                if (StringUtils.isCamera2Supported()) {
                    fragmentTransaction.add(R.id.cameraContainer, ocrController, "CameraFragment");
                } else {
                    fragmentTransaction.add(R.id.cameraContainer, captureModule, "CameraFragment");
                }
                fragmentTransaction.add(R.id.uiContainer, frontCapture, "UIFragment");
            }
            // The help message is offered here only when the tutorial is off; with the tutorial
            // on, onGuideCompleted offers it after the intro.
            showGuideDialog();
        }

        fragmentTransaction.commit();
        // IdgApi state is reset on every setup, before any capture can queue an upload.
        IdgApi.resetState();
    }

    /**
     * Called on a capture timeout and from openHelp. The old camera fragment is removed and a new
     * one is created but not attached. It is attached only by a later showFragment with
     * cameraPending set, which onGuideCompleted or onQrCodeScanned arranges after the intro shown
     * here.
     */
    public void restartCapture() {
        if (StringUtils.isCamera2Supported()) {
            fragmentManager.beginTransaction().remove(ocrController).commit();
            ocrController = CameraFragment.newInstance();
            ocrController.captureListener = this;
        } else {
            fragmentManager.beginTransaction().remove(captureModule).commit();
            captureModule = new BasicCameraFragment();
            captureModule.captureListener = this;
        }

        // The QR screen is rebuilt only when it has lost its listener; an existing one with a
        // listener is reused.
        if (AppConfig.scanQrEnabled && qrCodeFragment != null) {
            if (qrCodeFragment.listener == null) {
                qrCodeFragment = DocumentFragment.newInstance();
                qrCodeFragment.listener = this;
            }
        }

        // Returns to the intro screen, replacing whichever step screen is under "UIFragment".
        showFragment(documentIntroFragment);
    }

    /**
     * Called from the card scan screen's help link. It brings the intro screen (documentIntroFragment)
     * back the way a capture timeout does, with a fresh camera that onGuideCompleted attaches
     * again.
     */
    public void openHelp() {
        restartCapture();
    }

    @Override
    public int getLayoutId() {
        return R.layout.idg_activity;
    }

    /**
     * Builds the caller's result from the state gathered by the background tasks, then finishes.
     * It runs on the UI thread after the last queued task, or directly from onBackPressed at the
     * result step.
     */
    public final void finishWithOcrResult() {
        releaseResources();
        Intent intent = new Intent();
        intent.putExtra("INFO_RESULT", infoResult);

        // No connection takes precedence over a timeout, so at most one NETWORK_PROBLEM value is
        // set, and the timeout flag is cleared once reported.
        if (!StringUtils.isNetworkConnected(this)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (networkTimeout) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            networkTimeout = false;
        }

        intent.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessFrontResult);
        intent.putExtra("LIVENESS_CARD_REAR_RESULT", livenessRearResult);
        // Image extras are paths built from the fixed names used by FileUtils.saveBitmap and the
        // QR step; they are added whether or not that image was captured.
        intent.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
        intent.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
        intent.putExtra("HASH_FRONT", frontHash);
        intent.putExtra("QRCODE_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "qr_code"));
        intent.putExtra("QRCODE_IMAGE", FileUtils.getImagePath(getApplicationContext(), "qr_code_cropped"));
        intent.putExtra("HASH_QRCODE", qrCodeHash);

        // Rear image and hash are reported only for the two-sided types that onCardImages sends on
        // to rear capture.
        if (AppConfig.documentType == DocumentType.IDENTITY_CARD.getValue() || AppConfig.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()
                || AppConfig.documentType == DocumentType.MILITARY_CARD.getValue()) {
            intent.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
            intent.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
            intent.putExtra("HASH_REAR", rearHash);
        }

        // The two crop values are joined with a comma; for example, 12 and 34 give "12,34".
        intent.putExtra("CROP_PARAM", cropParams[0] + "," + cropParams[1]);

        if (AppConfig.recordOcr) {
            intent.putExtra("VIDEO_RECORDING_OCR_PATH", FileUtils.getVideoPath(this, "video_ocr.mp4"));
        }

        intent.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);

        if (!StringUtils.isEmpty(AppConfig.qrCodeResult)) {
            intent.putExtra("QR_CODE_RESULT", AppConfig.qrCodeResult);
        }

        // LAST_STEP always reports Done here, overwriting the Processing value set when the
        // uploads began.
        AppConfig.lastStep = ProcessStatus.Done.getValue();
        intent.putExtra("LAST_STEP", AppConfig.lastStep);
        if (AppConfig.enableWatermark) {
            intent.putExtra("TOKEN_WATERMARK_RESULT", AppConfig.watermarkToken);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Shown only once the camera permission is granted, and at most once per activity because of
     * guideShown. onCancel ends the flow; onConfirm re-enables capture.
     */
    public final void showGuideDialog() {
        // Without the permission nothing is shown and guideShown stays false, so a later call
        // after the grant can still show the message.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            if (AppConfig.showCameraHelp && !guideShown) {
                guideShown = true;
                Dialogs.showMessage(this, getString(R.string.guideMessage), new Dialogs.Callback() {
                    @Override
                    public void onCancel() {
                        finishWithResult();
                    }

                    @Override
                    public void onConfirm() {
                        // Only the Camera2 controller is re-enabled; with the basic camera,
                        // confirming has no effect here.
                        if (ocrController != null) {
                            ocrController.setCaptureEnabled(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onGuideCompleted() {
        // Front scan is the default next step. Chip cards with QR scanning go to the QR screen
        // first without a camera, and onQrCodeScanned attaches it later. Every other case sets
        // cameraPending, so showFragment attaches the camera built in setupComponents or
        // restartCapture in the same transaction.
        BaseCaptureFragment nextFragment = frontCapture;
        if (AppConfig.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue() && AppConfig.scanQrEnabled) {
            nextFragment = qrCodeFragment;
        } else {
            cameraPending = true;
        }

        showFragment(nextFragment);
        // On the tutorial path this is the first chance to offer the help message.
        showGuideDialog();
    }

    @Override
    public void onFrameStatus(Utils.a_2 status, boolean hasCard, int index) {
        // A timeout sends the user back to the intro with a new camera instead of updating any
        // card status.
        if (status == Utils.a_2.TIME_EXCEED) {
            restartCapture(); // card capture is timeout, retry
            return;
        }

        // Advance mode routes status by index, 0 to the front screen and 1 to the rear. MediumFlip
        // shows it only on the front screen for index 0. Other modes and indexes are ignored.
        if (AppConfig.flipMode == FlipMode.Advance.getValue()) {
            // display current status
            if (index == DEFAULT_INDEX) {
                frontCapture.onCardStateChanged(status, hasCard);
            } else if (index == DEFAULT_INDEX + 1) {
                rearCapture.onCardStateChanged(status, hasCard);
            }
        } else if (AppConfig.flipMode == FlipMode.MediumFlip.getValue() && index == DEFAULT_INDEX) {
            frontCapture.showCardStatus(status);
        }
    }

    @Override
    public void onRearImages(Bitmap full, Bitmap preview) {
        // Invalid bitmaps are ignored, leaving capture as it is.
        if (StringUtils.isInvalid(full, preview)) {
            return;
        }

        // Marks processing and stops the Camera2 capture so that no more frames are handled while
        // the rear side is processed.
        AppConfig.lastStep = ProcessStatus.Processing.getValue();
        showLoading();
        if (ocrController != null) {
            ocrController.stopCapture();
        }

        // The bitmaps are saved and recycled on the background thread, so they must not be touched
        // after this task runs; the later tasks read the saved files instead.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptOcrActivity.this, preview, "rear_preview");
                FileUtils.saveBitmap(VnptOcrActivity.this, full, "rear_full");
                preview.recycle();
                full.recycle();
            }
        });

        // Runs after the save task because posts on the same handler run in order; uploadFullImage
        // picks which saved file is sent.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                String input = AppConfig.uploadFullImage ? "rear_full" : "rear_preview";
                try {
                    if (!networkTimeout) {
                        rearHash = IdgApi.uploadBackImage(getApplicationContext(), input);
                    }
                } catch (InterruptedIOException exception) {
                    networkTimeout = true;
                    exception.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

        // Reads the rearHash left by the upload task queued just before it.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.checkLivenessCard) {
                    try {
                        if (!networkTimeout) {
                            livenessRearResult = IdgApi.cardLiveness(rearHash);
                        }
                    } catch (InterruptedIOException exception) {
                        networkTimeout = true;
                        exception.printStackTrace();
                    } catch (IOException | JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });

        // Queued after the front upload from onCardImages and the rear upload above, so OCR is
        // requested once both uploads have finished.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                loadInfoResult(VnptOcrActivity.this);
            }
        });

        // Last in the queue, so finishWithOcrResult sees every value set by the earlier tasks; the
        // finish itself is moved to the UI thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                // return result when complete the ocr step
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithOcrResult();
                    }
                });
            }
        });
    }

    @Override
    public void onQrCodeScanned() {
        // The camera is attached together with the front scan screen, which replaces the QR
        // screen.
        cameraPending = true;
        showFragment(frontCapture);

        // The upload runs after 2000 ms on the background handler. With apiDisabled set, the hash
        // becomes null rather than staying empty.
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String hash;
                    if (AppConfig.apiDisabled) {
                        hash = null;
                    } else {
                        IdgApi.resetState();
                        hash = IdgApi.uploadImage(getApplicationContext(), "qr_code");
                    }
                    qrCodeHash = hash;
                } catch (InterruptedIOException exception) {
                    networkTimeout = true;
                    exception.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 2000);
    }

    @Override
    public void onCardImages(Bitmap full, Bitmap preview) {
        if (StringUtils.isInvalid(full, preview)) {
            return;
        }

        // Same order as the rear side: save and recycle, then upload the chosen file, then run
        // liveness on the resulting frontHash.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptOcrActivity.this, preview, "front_preview");
                FileUtils.saveBitmap(VnptOcrActivity.this, full, "front_full");
                preview.recycle();
                full.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                String input = AppConfig.uploadFullImage ? "front_full" : "front_preview";
                try {
                    // Unlike the rear upload, this request is sent even when networkTimeout is
                    // already set.
                    frontHash = IdgApi.uploadFrontImage(getApplicationContext(), input);
                } catch (InterruptedIOException exception) {
                    networkTimeout = true;
                    exception.printStackTrace();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.checkLivenessCard) {
                    try {
                        if (!networkTimeout) {
                            livenessFrontResult = IdgApi.cardLiveness(frontHash);
                        }
                    } catch (InterruptedIOException exception) {
                        networkTimeout = true;
                        exception.printStackTrace();
                    } catch (IOException | JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        });

        // Two-sided types move to the rear screen and keep the camera running. Passports and
        // driver licences end here with OCR and the result. Any other type stays on the current
        // screen after the uploads.
        if (AppConfig.documentType == DocumentType.IDENTITY_CARD.getValue() || AppConfig.documentType == DocumentType.IDENTITY_CARD_CHIP.getValue()
                || AppConfig.documentType == DocumentType.MILITARY_CARD.getValue()) {
            showFragment(rearCapture);
        } else if (AppConfig.documentType == DocumentType.PASSPORT.getValue() || AppConfig.documentType == DocumentType.DRIVER_LICENSE.getValue()) {
            if (ocrController != null) {
                ocrController.stopCapture();
            }

            AppConfig.lastStep = ProcessStatus.Processing.getValue();
            showLoading();

            // Queued after the front upload and liveness tasks, so OCR runs once the front upload
            // has finished.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadInfoResult(VnptOcrActivity.this);
                }
            });

            // Closes the loading view and finishes on the UI thread after the OCR task, as on the
            // rear path.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishWithOcrResult();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // At the result step, back returns the gathered result instead of asking whether to exit.
        if (BaseCaptureFragment.currentStep == ResultStep.RESULT.getValue()) {
            finishWithOcrResult();
            return;
        }
        // Capture is paused while the exit dialog is open. onCancel resumes it and onConfirm
        // leaves the flow.
        if (ocrController != null)
            ocrController.setCaptureEnabled(false);
        Dialogs.showExitConfirm(this, new Dialogs.Callback() {
            @Override
            public void onCancel() {
                if (ocrController != null)
                    ocrController.setCaptureEnabled(true);
            }

            @Override
            public void onConfirm() {
                finishWithResult();
            }
        });
    }

    @Override
    public void onDestroy() {
        // showFragment fetches the manager again if it is called after this.
        super.onDestroy();
        fragmentManager = null;
        fragmentTransaction = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes go only to the superclass.
        if (requestCode == 20190) {
            // An empty grantResults, which Android gives when the request is interrupted, counts
            // as no denial.
            HashMap<String, Integer> deniedPermissions = new HashMap<>();
            int deniedCount = 0;

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }
            }

            if (deniedCount == 0) {
                // Capture starts here only for the Camera2 controller and only when the tutorial
                // is off; with the tutorial on, onGuideCompleted attaches the camera later.
                if (ocrController != null && !AppConfig.showTutorial) {
                    ocrController.startCapture();
                    showGuideDialog();
                }
            } else {
                // Only the first denied permission gets a dialog, because of the break at the end
                // of the loop.
                for (Map.Entry<String, Integer> entry : deniedPermissions.entrySet()) {
                    String nextPermission = entry.getKey();
                    // If a rationale is due, confirming repeats the request; otherwise confirming
                    // opens this app's system settings screen so the permission can be granted
                    // there.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, nextPermission)) {
                        Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                                getResources().getString(R.string.permissionRationale),
                                new Dialogs.Callback() {
                                    @Override
                                    public void onCancel() {
                                        // Declining ends the activity without calling setResult.
                                        releaseResources();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        ActivityCompat.requestPermissions(VnptOcrActivity.this, permissions, 20190);
                                    }
                                });
                    } else {
                        Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                                getResources().getString(R.string.permissionDeniedMessage),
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
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                });
                    }
                    break;
                }
            }
        }
    }

    /**
     * Swaps the step screen in uiContainer under the tag "UIFragment". When cameraPending is set,
     * it also adds the camera fragment to cameraContainer in the same transaction.
     */
    public final void showFragment(BaseCaptureFragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment uiFragment = fragmentManager.findFragmentByTag("UIFragment");

        // The flag is cleared so the same camera instance is added only once, since
        // FragmentManager rejects adding a fragment that is already added.
        if (cameraPending) {
            if (StringUtils.isCamera2Supported()) {
                transaction.add(R.id.cameraContainer, ocrController, "CameraFragment");
            } else {
                transaction.add(R.id.cameraContainer, captureModule, "CameraFragment");
            }
            cameraPending = false;
        }

        // Replace is used when a screen already holds the tag; the first screen is added instead.
        if (uiFragment != null) {
            transaction.replace(R.id.uiContainer, fragment, "UIFragment");
        } else {
            transaction.add(R.id.uiContainer, fragment, "UIFragment");
        }

        transaction.commit();
    }
}
