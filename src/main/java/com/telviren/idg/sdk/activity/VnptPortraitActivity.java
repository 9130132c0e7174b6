/*
 * Runs the portrait-only capture. setupComponents asks for the camera permission, forces STANDARD
 * capture mode and attaches a face camera (Camera2, or Camera1 on the front camera) with
 * CaptureFragment, keeping a HeaderFragment ready as the intro. onRetry and onFaceHelpClosed swap
 * the UI slot between the portrait UI and the intro through showUiFragment. onCaptureResult saves
 * the images, uploads portrait_full and runs the face checks that AppConfig enables, and a final
 * job returns every result as the activity result. The result fields and networkTimeout are shared
 * by these background jobs and read on the UI thread at the end.
 */
package com.telviren.idg.sdk.activity;

import resources.R;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import camera.BasicCameraFragment;
import app.camera.CameraFragment;
import app.camera.CaptureFragment;
import capture.HeaderFragment;

import app.idg.api.IdgApi;

import config.AppConfig;
import config.CaptureMode;
import config.Dialogs;
import config.Environment;
import config.ProcessStatus;

import flow.FlowListener;
import flow.ModeListener;

import util.FileUtils;
import util.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Captures only a portrait and returns its upload hash and images, with the face compare, masked
 * face and face liveness results that the launch extras ask for.
 */
public class VnptPortraitActivity extends BaseIdgActivity implements CaptureFragment.CaptureCallback, FlowListener, ModeListener {
    public String[] permissions = {Manifest.permission.CAMERA};

    /**
     * Results start empty and stay empty when their check is off, skipped after a timeout, or
     * failed.
     */
    public String hashPortrait = "";
    public String compareResult = "";
    public String maskedFaceResult = "";
    public String livenessFaceResult = "";
    /**
     * Set by any step that times out; later network steps check it and skip their call.
     */
    public boolean networkTimeout = false;
    public FragmentTransaction transaction;

    @Override
    public void setupComponents() {
        // Setup continues whether or not the permission is held, and the fragments are attached
        // either way.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                        getResources().getString(R.string.permissionRationale),
                        new VnptPortraitCallback(this));
            } else {
                // This request code must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 20190);
            }
        }

        // The face camera and the portrait UI are attached at once.
        transaction = getSupportFragmentManager().beginTransaction();
        portraitCapture = new CaptureFragment();
        portraitCapture.listener = this;
        portraitCapture.modeListener = this;
        // This screen always shows the standard face UI, whose picture the camera hands on only in
        // STANDARD mode.
        AppConfig.captureMode = CaptureMode.STANDARD.getValue();

        // The face intro is built here and shown only from the portrait screen's hint.
        faceIntroFragment = new HeaderFragment();
        faceIntroFragment.listener = this;

        // onSwitchCamera chooses its path by whether faceModule was set in this branch.
        if (StringUtils.isCamera2Supported()) {
            faceModule = new CameraFragment();
            transaction.add(R.id.cameraContainer, faceModule, "CameraFragment");
        } else {
            captureModule = new BasicCameraFragment();
            // The Camera1 fallback starts on the front camera for the portrait.
            captureModule.cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            transaction.add(R.id.cameraContainer, captureModule, "CameraFragment");
        }

        transaction.add(R.id.uiContainer, portraitCapture, "UIFragment");
        transaction.commit();
        IdgApi.resetState();
    }

    @Override
    public int getLayoutId() {
        return R.layout.idg_activity;
    }

    /**
     * The switch-camera button: the Camera1 device is closed before its facing changes and it is
     * reopened, as in VnptIdentityActivity.
     */
    @Override
    public void onSwitchCamera() {
        // On the Camera2 path, switching is left to CameraFragment.
        if (faceModule != null) {
            faceModule.switchCamera();
        } else {
            captureModule.closeCamera();
            // Back becomes front, and any other facing becomes back.
            captureModule.cameraFacing = (captureModule.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            captureModule.openCamera();
        }
    }

    /**
     * The portrait screen's hint opens the face intro in place of the portrait UI.
     */
    @Override
    public void onRetry() {
        // The portrait UI is replaced rather than hidden, so returning to it goes through
        // onFaceHelpClosed.
        showUiFragment(faceIntroFragment);
    }

    /**
     * Closing the face intro brings the portrait UI back.
     */
    @Override
    public void onFaceHelpClosed() {
        showUiFragment(portraitCapture);
    }

    /**
     * Invalid bitmaps are ignored. The jobs run one after another on the background thread:
     * save, upload, compare, masked face check and liveness, then the result is returned.
     */
    @Override
    public void onCaptureResult(final Bitmap full, final Bitmap preview) {
        if (StringUtils.isInvalid(full, preview)) {
            return;
        }

        // lastStep is marked Processing before the loading dialog and the jobs start.
        AppConfig.lastStep = ProcessStatus.Processing.getValue();
        showLoading();

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtils.saveBitmap(VnptPortraitActivity.this, full, "portrait_full");
                FileUtils.saveBitmap(VnptPortraitActivity.this, preview, "portrait_preview");
                // Recycled only after both files are saved. The upload and result read the files
                // instead.
                preview.recycle();
                full.recycle();
            }
        });

        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!networkTimeout) {
                        // The portrait upload always sends portrait_full. Its hash is the face
                        // image that the compare, mask and liveness calls read.
                        hashPortrait = IdgApi.uploadImage(getApplicationContext(), "portrait_full");
                        // liveImage is updated only after a successful upload; after a failure
                        // this job leaves it unchanged.
                        IdgApi.liveImage = hashPortrait;
                    }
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
                try {
                    // The three checks share one try. A timeout, IOException or JSONException from
                    // one call skips the calls after it in this job, and their results stay empty.
                    if (!networkTimeout && AppConfig.compareFaces) {
                        // useGeneralCompare picks compareGeneral over compareFaces; neither runs
                        // while compareFaces is off.
                        compareResult = !AppConfig.useGeneralCompare ? IdgApi.compareFaces() : IdgApi.compareGeneral();
                    }
                    if (!networkTimeout && AppConfig.checkMaskedFace) {
                        maskedFaceResult = IdgApi.faceMask();
                    }
                    // Face liveness runs for every livenessType except NONE.
                    if (!networkTimeout && AppConfig.livenessType != Environment.NONE.getValue()) {
                        livenessFaceResult = IdgApi.faceLiveness();
                    }
                } catch (InterruptedIOException exception) {
                    networkTimeout = true;
                    exception.printStackTrace();
                } catch (IOException | JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });

        // Posted last, so it runs after the upload and checks have finished or been skipped.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog dismissal, setResult and finish are moved to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        releaseResources();

                        Intent intent = new Intent();
                        // A missing connection takes precedence over a recorded timeout, which is
                        // cleared once reported.
                        if (!StringUtils.isNetworkConnected(VnptPortraitActivity.this)) {
                            intent.putExtra("NETWORK_PROBLEM", "no_connected");
                        } else if (networkTimeout) {
                            intent.putExtra("NETWORK_PROBLEM", "timeout");
                            networkTimeout = false;
                        }
                        // Every key is always present in the result; skipped or failed steps give
                        // empty strings.
                        intent.putExtra("HASH_PORTRAIT", hashPortrait);
                        intent.putExtra("PORTRAIT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "portrait_preview"));
                        // Both image paths refer to the files the first job saved, whether or not
                        // the upload worked.
                        intent.putExtra("PORTRAIT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "portrait_full"));
                        intent.putExtra("COMPARE_RESULT", compareResult);
                        intent.putExtra("LIVENESS_FACE_RESULT", livenessFaceResult);
                        intent.putExtra("MASKED_FACE_RESULT", maskedFaceResult);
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
        // A grant needs no step here: the face camera opens when the screen resumes.
        if (requestCode == 20190) {
            HashMap<String, Integer> deniedPermissions = new HashMap<>();

            // Denied entries are collected by permission name; with only CAMERA requested there is
            // at most one.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.put(permissions[i], grantResults[i]);
                }
            }

            // Only the first denied permission gets a dialog; with the rationale it offers to ask
            // again, otherwise it opens the app's system settings page.
            for (Map.Entry<String, Integer> entry : deniedPermissions.entrySet()) {
                String nextPermission = entry.getKey();
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, nextPermission)) {
                    Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                            getResources().getString(R.string.permissionRationale),
                            new VnptPortraitCallback(this));
                } else {
                    Dialogs.showPermissionDialog(this, getResources().getString(R.string.permissionDeniedTitle),
                            getResources().getString(R.string.permissionDeniedMessage),
                            new Dialogs.Callback() {
                                @Override
                                public void onCancel() {
                                    // Declining the settings dialog finishes the screen without
                                    // setting a result here.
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
                // The loop stops after its first entry, so at most one dialog is shown.
                break;
            }
        }
    }

    /**
     * Puts fragment in the "UIFragment" slot in place of the one shown there.
     */
    public final void showUiFragment(Fragment fragment) {
        // replace removes whatever fragment sits in uiContainer. The same instance, with its
        // listeners, is reused when it is shown again, and its view is built anew. The commit runs
        // asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.uiContainer, fragment, "UIFragment")
                .commit();
    }
}
