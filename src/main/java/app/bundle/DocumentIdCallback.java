/*
 * Runs after an earlier script evaluation and ignores its value. While the bundle is still marked
 * ready, it asks the page whether window.__ximeiDocumentId equals this document id. The answer
 * goes to a DocumentCallback together with the activity's current load generation.
 */
package app.bundle;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.ximei.rent.MainActivity;

import org.json.JSONObject;

/**
 * Once the bundle has reported ready, checks the document id in the page again.
 */
public final class DocumentIdCallback implements ValueCallback {
    public final MainActivity activity;
    public final WebView webView;
    public final String documentId;

    public DocumentIdCallback(MainActivity activity, WebView webView, String documentId) {
        this.activity = activity;
        this.webView = webView;
        this.documentId = documentId;
    }

    @Override
    public final void onReceiveValue(Object result) {
        if (activity.bundleReady) {
            // The generation is read at the moment the check is issued and passed along with it.
            long generation = activity.loadGeneration;
            // JSONObject.quote makes the id a quoted, escaped string literal, so quotes inside it
            // cannot change the expression.
            webView.evaluateJavascript("window.__ximeiDocumentId === " + JSONObject.quote(documentId), new DocumentCallback(activity, webView, generation, documentId));
        }
    }
}
