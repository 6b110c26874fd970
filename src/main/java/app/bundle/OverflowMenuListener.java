/*
 * Dispatches overflow menu items 1 through 5: refresh after a confirmation dialog, open the
 * current URL externally, check for an app update, show an about dialog, or start a manual web
 * bundle check. Every click is reported as handled.
 */
package app.bundle;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.ximei.rent.MainActivity;
import app.ximei.rent.R;

public final class OverflowMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public OverflowMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Before the WebView exists, refresh does nothing.
                if (activity.web == null) break;
                activity.presentDialog(new AlertDialog.Builder(activity)
                        .setMessage(R.string.refresh_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(
                                R.string.refresh,
                                new ReloadDialogListener(activity)));
                break;
            case 2:
                activity.openExternal(activity.currentUrl);
                break;
            case 3:
                activity.checkForAppUpdate(true);
                break;
            case 4:
                activity.presentDialog(new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(
                                activity.getString(R.string.about_message, "1.0.2")
                                        + "\n\n"
                                        + activity.aboutDetails())
                        .setPositiveButton(android.R.string.ok, null));
                break;
            case 5:
                // The checking message is shown before the check is requested.
                activity.showMessage(R.string.web_update_checking);
                activity.checkForWebUpdate(true);
                break;
        }
        // Returns true for every id, unknown ones included.
        return true;
    }
}
