/*
 * Receives the string result of a page script in the activity's WebView. Unless the page answered
 * "true" or the activity is destroyed, it steps the WebView back through its history, or finishes
 * the activity when there is no history left.
 */
package app.bundle;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.ximei.rent.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class BackNavigationCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String consumed) {
        if (activity.isDestroyed() || Intrinsics.areEqual(consumed, "true")) {
            return;
        }
        
        WebView webView = activity.web;
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
            activity.finish();
            return;
        }
        // Reached only when activity.web was never set, so the Kotlin-style uninitialized-property
        // error is thrown.
        Intrinsics.throwUninitializedPropertyAccessException("web");
        throw null;
    }
}
