/*
 * Dialog callback for the rear capture activity: cancel releases resources and finishes, and
 * confirm requests the activity's permissions again under its own request code.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import config.Dialogs;

public class VnptRearCallback implements Dialogs.Callback {
    public final VnptRearActivity activity;

    public VnptRearCallback(VnptRearActivity activity) {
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
                20210);
    }
}
