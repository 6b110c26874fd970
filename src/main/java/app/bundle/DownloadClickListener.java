/*
 * Dialog button handler that reads the downloadUrl string from the update metadata and passes it
 * to the activity to start the download. If the key is missing or not a string, getString throws
 * JSONException, which goes out unchecked through sneakyThrow.
 */
package app.bundle;

import android.content.DialogInterface;

import app.ximei.rent.MainActivity;

import org.json.JSONObject;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JSONObject metadata;

    public DownloadClickListener(MainActivity activity, JSONObject metadata) {
        this.activity = activity;
        this.metadata = metadata;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            String url = this.metadata.getString("downloadUrl");
            activity.startDownload(url);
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
