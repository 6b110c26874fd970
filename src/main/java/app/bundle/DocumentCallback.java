/*
 * Handles the result of a readiness evaluation in the page. A "true" result counts only for the
 * current WebView, load generation and document token. Then, if the served trial still matches the
 * stored trial, active version and trialId, it removes trial and trialId so the version stays
 * active, and calls onTrialConfirmed. readinessPending is cleared only when the result is current.
 */
package app.bundle;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.ximei.rent.MainActivity;

import org.json.JSONObject;

public final class DocumentCallback implements ValueCallback<String> {
	public final MainActivity activity;
	public final WebView webView;
	/**
	 * The load generation captured when the evaluation started, compared against
	 * activity.loadGeneration.
	 */
	public final long generation;
	/**
	 * The document token, compared against manager.sessionId.
	 */
	public final String document;

	public DocumentCallback(MainActivity activity, WebView webView, long generation, String document) {
		this.activity = activity;
		this.webView = webView;
		this.generation = generation;
		this.document = document;
	}

	@Override
	public void onReceiveValue(String result) {
		if (activity.isDestroyed()) {
			return;
		}
		WebView web = activity.web;
		if (web == null) {
			throw new IllegalStateException("lateinit property web has not been initialized");
		}
		// A result from an earlier WebView or load, one that arrives when no readiness check is
		// pending, or any value other than "true" is ignored, leaving readinessPending as it is.
		if (webView != web || generation != activity.loadGeneration || !activity.readinessPending
				|| !"true".equals(result)) {
			return;
		}
		BundleManager manager = activity.bundleManager;
		if (manager == null) {
			throw new IllegalStateException("lateinit property bundleManager has not been initialized");
		}
		// After a rejection or promotion the token no longer matches, so nothing is confirmed, but
		// readinessPending is still cleared.
		if (!manager.released && document.equals(manager.sessionId)) {
			BundleStore store = manager.store;
			String version = manager.activeVersion;
			String trial = manager.trialId;
			boolean confirmed;
			synchronized (store.lock) {
				JSONObject object;
				// The same three-way match as reportFailure, read under store.lock.
				if (version != null && trial != null
						&& version.equals((object = store.load()).optString("trial"))
						&& version.equals(object.optString("active"))
						&& trial.equals(object.optString("trialId"))) {
					// The served trial proved ready: it stays as the active version.
					object.remove("trial");
					object.remove("trialId");
					store.save(object);
					confirmed = true;
				} else {
					confirmed = false;
				}
			}
			if (confirmed) {
				// Runs outside the store lock.
				activity.onTrialConfirmed();
			}
		}
		activity.readinessPending = false;
	}
}
