/*
 * Runs one SDK activity, chosen by system properties, inside Robolectric. It prints the activity's
 * fragments, its visible texts and any dialog that is showing, then presses back. If a
 * confirmation dialog appears, it accepts it, and finally prints whether the activity finished,
 * with its result code and result extras. launch drives the whole sequence; printTexts walks the
 * view tree depth-first, and printDialog applies it to the latest dialog's window. The main looper
 * is idled after each step, so posted work has run before anything is read.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches one SDK screen the way a host app does, in Robolectric, and prints what it shows and
 * what it returns when the user backs out of it. Not part of the test suite; run it with
 * {@code mvn -B -ntp test -Dtest=HostAppExample -Dactivity=VnptOcrActivity -Dextras=DOCUMENT_TYPE=5,IS_SHOW_TUTORIAL=false}
 * (extras: comma-separated KEY=VALUE; whole numbers go in as int, true/false as boolean, the rest as String).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "VnptOcrActivity");
        // The name is resolved only inside the SDK's activity package; an unknown name throws
        // ClassNotFoundException and fails the run.
        Class<?> type = Class.forName("com.telviren.idg.sdk.activity." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // With no extras the property is empty, so splitting gives one empty string, which the
        // contains check skips.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("=")) continue;
            // Only the first '=' splits the pair, so a value may itself contain '='. For example,
            // DOCUMENT_TYPE=5 yields key DOCUMENT_TYPE and value "5".
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            // A whole number beyond int range still matches the pattern, but then makes parseInt
            // throw NumberFormatException.
            if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        // Permission is granted before launch, so screens that check the camera permission find it
        // already granted.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);

        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name + " shows:");
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                System.out.println("  fragment " + fragment.getTag() + ": " + fragment.getClass().getName());
        }
        printTexts(activity.getWindow().getDecorView(), "  ");
        printDialog();

        // Back may show a dialog instead of finishing the activity; the latest dialog is looked at
        // only after the looper has run.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("== Back asks:");
            printDialog();
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== finished: " + activity.isFinishing() + ", result code: " + shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // With no result intent, or one without extras, nothing more is printed.
        Bundle extras = result == null ? null : result.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                System.out.println("  " + key + " = " + extras.get(key));
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            printTexts(dialog.getWindow().getDecorView(), "  dialog: ");
    }

    private static void printTexts(View view, String prefix) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden text
        // never prints.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(prefix + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), prefix);
    }
}
