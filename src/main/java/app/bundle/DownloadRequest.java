/*
 * Holds a download waiting for its target document: URL, cookie and user agent, compared by value
 * over all three fields.
 */
package app.bundle;

import kotlin.jvm.internal.Intrinsics;

/**
 * A download waiting for its target document: URL, cookie and user agent.
 */
public final class DownloadRequest {
    public final String url;
    public final String cookie;
    public final String userAgent;

    public DownloadRequest(String url, String cookie, String userAgent) {
        // A null cookie makes this check throw, so the field is never null.
        Intrinsics.checkNotNullParameter(cookie, "cookie");
        this.url = url;
        this.cookie = cookie;
        this.userAgent = userAgent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadRequest)) {
            return false;
        }
        DownloadRequest downloadRequest = (DownloadRequest) obj;
        if (!Intrinsics.areEqual(this.url, downloadRequest.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cookie, downloadRequest.cookie)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.userAgent, downloadRequest.userAgent)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as ((url hash × 31) + cookie hash) × 31 + userAgent hash, matching
        // the field order used by equals.
        return this.userAgent.hashCode() + ((this.cookie.hashCode() + (this.url.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Download(url=" + this.url + ", cookie=" + this.cookie + ", userAgent=" + this.userAgent + ")";
    }
}
