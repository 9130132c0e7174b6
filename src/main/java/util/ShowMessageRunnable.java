/*
 * Wraps a Toast call so a worker thread can hand it to runOnUiThread or a Handler; it keeps a
 * reference to the Activity until it has run.
 */
package util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a message as a short Toast; post it to the UI thread.
 */
public class ShowMessageRunnable implements Runnable {
    public final Activity activity;
    public final String message;

    public ShowMessageRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
