/*
 * Reloads the activity's current page when a dialog button is pressed, whichever button it was.
 */
package app.bundle;

import android.content.DialogInterface;
import android.webkit.WebView;

import app.ximei.rent.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reloads the activity's current URL when the dialog button is clicked.
 */
public final class ReloadDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ReloadDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // An unset web field makes the helper throw instead of loading.
        WebView webView = activity.web;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        // The current URL is loaded as it stands, without the asset-origin check the toolbar
        // reload applies.
        webView.loadUrl(activity.currentUrl);
    }
}
