/*
 * Shared helpers for the capture fragments. Each accepted click is appended as one line to the
 * global action log, and a one-second guard keeps handlers from running twice. raiseBrightness and
 * restoreBrightness work as a pair: the first saves the system level in savedBrightness and forces
 * this window bright, and the second reads that value back. A background HandlerThread is started
 * and stopped by the subclass lifecycle, and its handler exists only between those two calls.
 * showErrorDialog blocks the screen until OK is pressed, which ends the process.
 */
package app.camera;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.activity.BaseIdgActivity;

import config.AppConfig;
import config.EventType;
import config.ResultStep;
import res.Ids;
import res.Layouts;

public class BaseCaptureFragment extends Fragment {
    public Handler backgroundHandler;
    public HandlerThread backgroundThread;
    /**
     * Static, so one value is shared by every instance; subclasses set it to the step they show.
     */
    public static int currentStep = ResultStep.INIT.getValue();
    public long lastClickTime = 0L;
    public int savedBrightness = 0;

    public Toast toast;

    public void logClick(View v) {
        if (getActivity() == null)
            return;

        // The line is screen, millis, event and the view's entry name joined by underscores; the
        // view must have a resource id, since its entry name is looked up.
        String logLine = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + EventType.ON_CLICK.getValue() + "_" + getActivity().getResources().getResourceEntryName(v.getId()) + "\n";
        AppConfig.actionLog.append(logLine);
    }

    public void raiseBrightness() {
        if (getActivity() == null)
            return;
        try {
            // The system setting is on a 0 to 255 scale; it is kept so restoreBrightness can
            // return to it, and 0 is stored when it cannot be read or the brightness is adaptive.
            savedBrightness = getActivity() != null ? Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) : 0;
            if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                savedBrightness = 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            savedBrightness = 0;
        }
        // Overrides only this window's brightness, on the 0 to 1 scale; the system setting itself
        // is left as it was read.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = 0.8f;
        getActivity().getWindow().setAttributes(lp);
    }

    public void showErrorDialog(String error) {
        if (getActivity() == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(Layouts.error_dialog, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // With both cancel paths off, the OK button is the only way out, and it stops the whole
        // process.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        TextView err = dialogView.findViewById(Ids.error_text);
        Button btnOK = dialogView.findViewById(Ids.ok_button);
        // The message is parsed as HTML; on N and later, compact mode is used with list items
        // separated by line breaks.
        err.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(error, Html.FROM_HTML_MODE_COMPACT|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST) : Html.fromHtml(error));

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                System.exit(0);
            }
        });
    }

    public boolean isDoubleClick() {
        try {
            long diff = SystemClock.elapsedRealtime() - lastClickTime;
            // Only accepted clicks move lastClickTime, so the window counts from the last accepted
            // click: with one accepted at 5000 ms, a click at 5600 is rejected and one at 6100 is
            // accepted.
            if (diff < 1000L) {
                Log.d("IDG_BaseActivity", "double click");
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when detached or when hosted by another activity type, so callers check the result.
     */
    public BaseIdgActivity getCaptureActivity() {
        if (getActivity() instanceof BaseIdgActivity) {
            return (BaseIdgActivity) getActivity();
        }
        return null;
    }

    public void showToast(String message) {
        // The previous toast is cancelled first so repeated messages replace each other instead of
        // queuing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void restoreBrightness() {
        if (getActivity() == null)
            return;
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Converts the 0 to 255 setting to the window's 0 to 1 range; e.g. 204 gives 0.8. With 0
        // (adaptive or unread) the window goes back to the system's brightness.
        lp.screenBrightness = savedBrightness > 0 ? savedBrightness / 255f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getActivity().getWindow().setAttributes(lp);
    }

    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("OkHttpBackgroundFragment");
        backgroundThread.start();
        // Runnables posted to backgroundHandler run one at a time on this thread, off the main
        // thread.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (this.backgroundThread != null) {
            // quitSafely lets messages that are already due finish, and join waits for that; the
            // fields are cleared only if the join is not interrupted.
            this.backgroundThread.quitSafely();
            try {
                this.backgroundThread.join();
                this.backgroundThread = null;
                this.backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
