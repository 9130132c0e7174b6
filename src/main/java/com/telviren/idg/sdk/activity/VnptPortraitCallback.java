/*
 * Dialog callback for the portrait activity. Cancel releases resources before finish, which stops
 * onDestroy from releasing twice, and confirm re-requests every permission the activity lists.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import config.Dialogs;

public class VnptPortraitCallback implements Dialogs.Callback {
    public final VnptPortraitActivity activity;

    public VnptPortraitCallback(VnptPortraitActivity activity) {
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
