/*
 * Shows a dialog about the outcome of a web bundle update, but only when showDialog is set and the
 * activity is still alive. The title is "applied" when the bundle was reloaded and is current, or
 * when the pending version is already active. It is "staged" when a pending version exists but is
 * not active. Otherwise it is "failed" or "unchanged", depending on updateStatus. The dialog body
 * comes from webUpdateDetails.
 */
package app.bundle;

import android.app.AlertDialog;

import app.ximei.rent.MainActivity;
import app.ximei.rent.R;

import kotlin.jvm.internal.Intrinsics;

public final class WebUpdateNotifier implements Runnable {
    public final MainActivity activity;
    public final boolean showDialog;
    public final Diagnostics state;

    public WebUpdateNotifier(MainActivity activity, boolean showDialog, Diagnostics state) {
        this.activity = activity;
        this.showDialog = showDialog;
        this.state = state;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // This is computed before the showDialog check, so isBundleCurrent runs even when no
        // dialog follows.
        boolean appliedDuringStartup = activity.bundleReloaded && activity.isBundleCurrent();
        if (!showDialog) {
            return;
        }
        int message;
        if (!appliedDuringStartup) {
            String pendingVersion = state.pending;
            if (pendingVersion != null) {
                BundleManager manager = activity.bundleManager;
                // A null bundleManager means the lateinit property was never set, so
                // UninitializedPropertyAccessException is thrown.
                if (manager != null) {
                    String active = manager.snapshot().active;
                    // areEqual accepts a null active version, which never matches the non-null
                    // pending one.
                    if (Intrinsics.areEqual(active, pendingVersion)) {
                        message = R.string.web_update_applied;
                    } else {
                        message = pendingVersion != null ? R.string.web_update_staged : (state.updateStatus == UpdateState.FAILED || state.updateStatus == UpdateState.DISABLED) ? R.string.web_update_failed : R.string.web_update_unchanged;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("bundleManager");
                    throw null;
                }
            } else {
                message = pendingVersion != null ? R.string.web_update_staged : (state.updateStatus == UpdateState.FAILED || state.updateStatus == UpdateState.DISABLED) ? R.string.web_update_failed : R.string.web_update_unchanged;
            }
        } else {
            message = R.string.web_update_applied;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(message)
            .setMessage(activity.webUpdateDetails())
            .setPositiveButton(android.R.string.ok, null);
        activity.presentDialog(builder);
    }
}
