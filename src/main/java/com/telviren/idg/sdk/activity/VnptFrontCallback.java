/*
 * Dialog callback for its capture activity. Cancelling releases resources before finishing, so
 * onDestroy skips a second release; confirming asks again for every permission in the activity's
 * permissions array.
 */
package com.telviren.idg.sdk.activity;

import androidx.core.app.ActivityCompat;

import config.Dialogs;

public class VnptFrontCallback implements Dialogs.Callback {
    public final VnptFrontActivity activity;

    public VnptFrontCallback(VnptFrontActivity activity) {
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
