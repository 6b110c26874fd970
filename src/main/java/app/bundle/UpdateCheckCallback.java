/*
 * Finishes an update check on the activity: it clears the running flag, records the check time
 * after a fetch that produced metadata, and offers a newer version in a dialog. Only a manual
 * check reports a failure or that the app is up to date, so automatic checks stay silent in both
 * cases.
 */
package app.bundle;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import app.ximei.rent.MainActivity;
import app.ximei.rent.R;

import org.json.JSONObject;

/**
 * Applies the outcome of an update check on the activity. The result is either metadata JSON or a
 * kotlin.Result.Failure value, and a failure is handled like missing metadata.
 */
public final class UpdateCheckCallback implements Runnable {
    public final MainActivity activity;
    public final boolean manual;
    public final Object result;
    public final SharedPreferences prefs;
    public final long checkTime;

    public UpdateCheckCallback(MainActivity activity, Object result, boolean manual, SharedPreferences prefs, long checkTime) {
        this.activity = activity;
        this.result = result;
        this.manual = manual;
        this.prefs = prefs;
        this.checkTime = checkTime;
    }

    @Override
    public final void run() {
        try {
            // The flag is cleared before the finishing check, so a new check can start even when
            // this result is dropped.
            activity.updateCheckRunning = false;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            Object result = this.result;
            if (result instanceof kotlin.Result.Failure) {
                result = null;
            }
            JSONObject metadata = (JSONObject) result;
            if (metadata == null) {
                if (manual) {
                    activity.showMessage(R.string.update_failed);
                    return;
                }
                return;
            }
            // Only a result carrying metadata updates lastSuccessfulCheck, and apply() writes it
            // asynchronously.
            prefs.edit().putLong("lastSuccessfulCheck", this.checkTime).apply();
            // Any versionCode above 3 counts as newer. A missing versionCode or versionName throws
            // JSONException, which is rethrown unchecked.
            if (metadata.getInt("versionCode") > 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + metadata.getString("versionName"))
                    .setMessage("下载后按手机提示安装，即可升级青柚助手。")
                    .setNegativeButton(R.string.later, null);
                // The later button only dismisses the dialog, while the download button hands the
                // metadata to DownloadClickListener.
                activity.presentDialog(builder.setPositiveButton(R.string.download_update, new DownloadClickListener(activity, metadata)));
                return;
            }
            if (this.manual) {
                activity.showMessage(R.string.up_to_date);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
