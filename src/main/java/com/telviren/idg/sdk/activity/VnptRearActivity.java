/*
 * Runs a rear-only card capture. The camera and the rear scan screen are attached at once, and a
 * valid rear image is saved, uploaded and optionally liveness-checked on backgroundHandler before
 * the rear paths, hash and results go back to the caller. The tasks run in posting order, so the
 * upload reads the file the save task wrote, the liveness check reads the rearHash the upload set,
 * and the final task builds the result on the UI thread. networkTimeout is set by any task that
 * hits an InterruptedIOException, skips the later guarded requests and is reported in the result.
 * Permission handling follows VnptOcrActivity, with request code 20210 and no guide dialog.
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
import androidx.fragment.app.FragmentTransaction;

import camera.BasicCameraFragment;
import app.camera.CameraFragment;
import camera.UiFragment;

import app.idg.api.IdgApi;

import config.AppConfig;
import config.Dialogs;
import config.FlipMode;
import listener.ActionListener;

import util.FileUtils;
import util.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VnptRearActivity extends BaseIdgActivity implements UiFragment.ImageListener, ActionListener {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Only the camera permission; setupComponents checks index 0, and request code 20210 pairs the
     * request with onRequestPermissionsResult.
     */
    public String[] permissions = {Manifest.permission.CAMERA};

    /**
     * Starts empty, so the result carries an empty string when the upload does not set it.
     */
    public String rearHash = "";
    /**
     * Set from background tasks on an InterruptedIOException, which includes socket timeouts; it
     * is reported and cleared when the result is built.
     */
    public boolean networkTimeout = false;
    public String livenessRearResult = "";
    /**
     * Used only during setupComponents.
     */
    public FragmentTransaction transaction;

    public VnptRearActivity() {}

    @Override
    public void setupComponents() {
        // After an earlier denial a dialog from VnptRearCallback explains the need; otherwise the
        // system prompt is shown. The fragments below are set up either way.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                        getResources().getString(R.string.permissionRationale),
                        new VnptRearCallback(this));
            } else {
                ActivityCompat.requestPermissions(this, permissions, 20210);
            }
        }

        // With no intro or QR step, the camera (Camera2 when supported, otherwise the basic
        // camera) and the rear screen are committed together in one transaction.
        transaction = getSupportFragmentManager().beginTransaction();
        rearCapture = UiFragment.newInstance();
        rearCapture.imageListener = this;

        if (StringUtils.isCamera2Supported()) {
            ocrController = CameraFragment.newInstance();
            ocrController.captureListener = this;
            transaction.add(R.id.cameraContainer, ocrController, "CameraFragment");
        } else {
            captureModule = new BasicCameraFragment();
            captureModule.captureListener = this;
            transaction.add(R.id.cameraContainer, captureModule, "CameraFragment");
        }

        transaction.add(R.id.uiContainer, rearCapture, "UIFragment");
        transaction.commit();
        // IdgApi state is reset on every setup, before any upload can be queued.
        IdgApi.resetState();
    }

    @Override
    public int getLayoutId() {
        return R.layout.idg_activity;
    }

    /**
     * The camera's status of each scored frame. This screen shows only the rear side, so in
     * Advance mode every card status goes to it, whatever side index the camera gives. TIME_EXCEED
     * is no card status: there is no intro to go back to, and the engine starts its time over.
     */
    @Override
    public void onFrameStatus(Utils.a_2 status, boolean hasCard, int index) {
        // MediumFlip and other modes show no status on this screen.
        if (status != Utils.a_2.TIME_EXCEED && AppConfig.flipMode == FlipMode.Advance.getValue()) {
            rearCapture.onCardStateChanged(status, hasCard);
        }
    }

    @Override
    public void onRearImages(Bitmap full, Bitmap preview) {
        // Invalid bitmaps are ignored and capture keeps running.
        if (StringUtils.isInvalid(full, preview)) {
            return;
        }

        // Unlike VnptOcrActivity, the camera is not stopped here and lastStep is left unchanged.
        showLoading();
        // Saved and recycled first; the bitmaps must not be used after this task runs, and the
        // later tasks read the saved files.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptRearActivity.this, preview, "rear_preview");
                FileUtils.saveBitmap(VnptRearActivity.this, full, "rear_full");
                preview.recycle();
                full.recycle();
            }
        });

        // uploadFullImage picks the full or the preview file; the request is skipped once a
        // timeout has been seen.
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
                            // livenessRearResult stays empty when liveness is disabled or skipped.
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

        // Last in the queue, so the result holds every value set above; the loading view is closed
        // and the intent is built on the UI thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        releaseResources();

                        Intent intent = new Intent();
                        // No connection takes precedence over a timeout, so at most one
                        // NETWORK_PROBLEM value is set, and the flag is cleared once reported.
                        if (!StringUtils.isNetworkConnected(VnptRearActivity.this)) {
                            intent.putExtra("NETWORK_PROBLEM", "no_connected");
                        } else if (networkTimeout) {
                            intent.putExtra("NETWORK_PROBLEM", "timeout");
                            networkTimeout = false;
                        }
                        // Only the rear extras and the client session are returned: no OCR info,
                        // front data or LAST_STEP.
                        intent.putExtra("LIVENESS_CARD_REAR_RESULT", livenessRearResult);
                        intent.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
                        intent.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
                        intent.putExtra("HASH_REAR", rearHash);
                        intent.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // onCancel only closes the dialog and capture continues; onConfirm leaves the flow.
        Dialogs.showExitConfirm(this, new Dialogs.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                finishWithResult();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes go only to the superclass; an empty grantResults from an interrupted
        // request counts as no denial.
        if (requestCode == 20210) {
            HashMap<String, Integer> deniedPermissions = new HashMap<>();
            int deniedCount = 0;

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }
            }

            if (deniedCount == 0) {
                // Only the Camera2 controller is started here, and only when showTutorial is off.
                if (ocrController != null && !AppConfig.showTutorial) ocrController.startCapture();
            } else {
                // Only the first denied permission gets a dialog, because of the break at the end
                // of the loop.
                for (Map.Entry<String, Integer> entry : deniedPermissions.entrySet()) {
                    String nextPermission = entry.getKey();
                    // If a rationale is due, confirming asks again; otherwise confirming opens
                    // this app's settings screen. In both dialogs, declining releases resources
                    // and finishes without calling setResult.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, nextPermission)) {
                        Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                                getResources().getString(R.string.permissionRationale),
                                new Dialogs.Callback() {
                                    @Override
                                    public void onCancel() {
                                        releaseResources();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        ActivityCompat.requestPermissions(VnptRearActivity.this, permissions, 20210);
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
}
