/*
 * Shows the saved or failed message for a download when run, usually after being posted to the
 * main thread.
 */
package app.bundle;

import app.ximei.rent.MainActivity;
import app.ximei.rent.R;

/**
 * Shows the download result message unless the activity is already destroyed.
 */
public final class DownloadResultRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean success;

    public DownloadResultRunnable(MainActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public final void run() {
        // The runnable may run after the activity has been destroyed, and then it shows nothing.
        if (!activity.isDestroyed()) {
            activity.showMessage(this.success ? R.string.download_saved : R.string.download_failed);
        }
    }
}
