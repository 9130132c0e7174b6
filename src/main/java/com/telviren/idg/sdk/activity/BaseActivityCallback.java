/*
 * Dialog callback that closes its activity on confirm and does nothing on cancel; onCreate passes
 * it to the emulator warning.
 */
package com.telviren.idg.sdk.activity;

import config.Dialogs;

public class BaseActivityCallback implements Dialogs.Callback {
    public final BaseIdgActivity activity;

    public BaseActivityCallback(BaseIdgActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        activity.finish();
    }
}
