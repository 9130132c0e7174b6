/*
 * Dialog callback for the identity activity. Cancel calls releaseResources and then finish, so
 * onDestroy skips the release. Confirm requests the activity's permissions array once more.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import config.Dialogs;

public class VnptIdentityCallback implements Dialogs.Callback {
    public final VnptIdentityActivity activity;

    public VnptIdentityCallback(VnptIdentityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.releaseResources();
        activity.finish();
    }

    @Override
    public void onConfirm() {
        // Ask for the required permissions again
        ActivityCompat.requestPermissions(activity, activity.permissions,
                20190);
    }
}
