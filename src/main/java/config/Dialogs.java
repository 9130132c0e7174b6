/*
 * Builds each dialog on the spot from the given activity with AlertDialog.Builder and shows it at
 * once. No dialog object is returned or kept, so code cannot dismiss one. Button texts come from
 * Strings. Two private helpers turn a Callback into click listeners and check it for null at click
 * time, so with a null callback each button only closes the dialog.
 */
package config;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import res.Strings;

/**
 * The SDK's alert dialogs. None of them can be dismissed without a button, so the caller's
 * callback always decides what happens next. The positive button calls onConfirm, the negative
 * button onCancel.
 */
public class Dialogs {

    /**
     * Two-button outcome. Which button calls which method is fixed per dialog; showEmulatorWarning
     * reverses the usual order.
     */
    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    /**
     * For the single-button dialog, which can never lead to a cancel.
     */
    public interface FlowCallback {
        void onConfirm();
    }

    /**
     * Explains why the camera permission is needed; confirming asks again (or opens settings),
     * cancelling ends the flow.
     */
    public static void showPermissionDialog(Activity activity, String title, String message, final Callback callback) {
        // The builder needs an activity that can still show a window, and show() must run on the
        // main thread.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Strings.dialogAllow, confirmListener(callback))
                .setNegativeButton(Strings.dialogCancel, cancelListener(callback))
                .show();
    }

    /**
     * A message with a continue and a close button.
     */
    public static void showMessage(Activity activity, String message, final Callback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Strings.dialogContinue, confirmListener(callback))
                .setNegativeButton(Strings.dialogClose, cancelListener(callback))
                .show();
    }

    /**
     * Asks whether to leave the capture; confirming exits, cancelling resumes.
     */
    public static void showExitConfirm(Activity activity, final Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(Strings.exitTitle)
                .setMessage(Strings.exitMessage)
                .setCancelable(false)
                .setPositiveButton(Strings.exitConfirm, confirmListener(callback))
                .setNegativeButton(Strings.exitStay, cancelListener(callback))
                .show();
    }

    /**
     * Warns that the SDK runs on an emulator; confirming closes the screen.
     */
    public static void showEmulatorWarning(Activity activity, final Callback callback) {
        // The buttons are reversed compared with showMessage: close is the positive button and
        // calls onConfirm, and continue calls onCancel. A caller that lets the user go on must do
        // so in onCancel.
        new AlertDialog.Builder(activity)
                .setTitle(Strings.emulatorTitle)
                .setMessage(Strings.emulatorMessage)
                .setCancelable(false)
                .setPositiveButton(Strings.dialogClose, confirmListener(callback))
                .setNegativeButton(Strings.dialogContinue, cancelListener(callback))
                .show();
    }

    /**
     * Tells the user the card was not turned over as expected; the only button retries.
     */
    public static void showFlowDialog(Activity activity, final FlowCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(Strings.flowTitle)
                .setMessage(Strings.flowMessage)
                .setCancelable(false)
                .setPositiveButton(Strings.flowRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null callback, the dialog just closes.
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .show();
    }

    /**
     * Makes a new listener for each dialog, holding that dialog's callback; the null test runs at
     * each click, not when the dialog is built.
     */
    private static DialogInterface.OnClickListener confirmListener(final Callback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        };
    }

    private static DialogInterface.OnClickListener cancelListener(final Callback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };
    }
}
