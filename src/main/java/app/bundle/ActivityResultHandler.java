/*
 * Routes the results of launched activities back into MainActivity state, picking the path from
 * the kind given at construction. Kind 0 turns a file-chooser result into URIs, keeps only
 * content-scheme ones and completes the WebView's pending file-chooser callback. Every other kind
 * takes the pending download and pending export off the activity, clearing both. When the result
 * is OK and the chosen document has a content URI, it hands them to a ProxyRequestTask on the
 * activity's executor. The payload must be the MainActivity and the result an ActivityResult, or
 * the casts throw.
 */
package app.bundle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import app.ximei.rent.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * Handles activity results: kind 0 hands file-chooser picks to the WebView, any other kind
 * saves the pending download or export into the chosen document.
 */
public final class ActivityResultHandler {
    public final int kind;
    public final Object payload;

    public ActivityResultHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Handles the activity result according to the handler's kind.
     */
    public void handleResult(Object result) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) payload;
                ActivityResult chooserResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(chooserResult, "result");
                // The parsed array may be null, and then the callback receives null instead of an
                // array.
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(chooserResult.getResultCode(), chooserResult.getData());
                ValueCallback callback = activity.fileChooserCallback;
                if (callback != null) {
                    Uri[] contentUris = null;
                    if (uris != null) {
                        ArrayList list = new ArrayList();
                        for (Uri uri : uris) {
                            // Picks with other schemes are dropped, so a file URI and a content
                            // URI together reach the page as a one-element array.
                            if (Intrinsics.areEqual(uri.getScheme(), "content")) {
                                list.add(uri);
                            }
                        }
                        contentUris = (Uri[]) list.toArray(new Uri[0]);
                    }
                    // The callback is completed even with null or an empty array, so the page's
                    // chooser request always gets an answer when a callback is set.
                    callback.onReceiveValue(contentUris);
                }
                // The callback is cleared on every path, so the next chooser starts with no stale
                // callback.
                activity.fileChooserCallback = null;
                return;
            default:
                MainActivity saveActivity = (MainActivity) payload;
                ActivityResult saveResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(saveResult, "result");
                DownloadRequest downloadRequest = saveActivity.pendingDownload;
                // Both pending fields are cleared before the result is checked, so a cancelled or
                // rejected pick discards the download or export.
                saveActivity.pendingDownload = null;
                byte[] exportBytes = saveActivity.pendingExport;
                saveActivity.pendingExport = null;
                Intent intent = saveResult.getData();
                Uri data = intent != null ? intent.getData() : null;
                // Work goes on only when the result is OK and a download or an export was pending.
                if (saveResult.getResultCode() == Activity.RESULT_OK && (downloadRequest != null || exportBytes != null)) {
                    // A missing or non-content target URI ends the flow without any message.
                    if (!Intrinsics.areEqual(data != null ? data.getScheme() : null, "content")) {
                        return;
                    }
                    // The write runs on the executor, not the calling thread; either the download
                    // request or the export bytes may be null here.
                    saveActivity.executor.execute(new ProxyRequestTask(saveActivity, downloadRequest, data, exportBytes, 0));
                    return;
                }
                return;
        }
    }
}
