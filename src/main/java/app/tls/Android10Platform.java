/*
 * Supplies OkHttp's TLS platform hooks for Android. The constructor builds an ordered list of
 * socket adapters once and keeps only those that report support. configureTlsExtensions and
 * getSelectedProtocol each hand the socket to the first adapter in that list whose matchesSocket
 * accepts it. Certificate chain cleaning uses the platform's trust manager extensions when they
 * accept the trust manager, and a basic cleaner otherwise. Cleartext permission defers to the
 * platform network security policy.
 */
package app.tls;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.platform.android.Android10SocketAdapter;
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;
import okhttp3.internal.tls.BasicCertificateChainCleaner;
import okhttp3.internal.tls.CertificateChainCleaner;

public final class Android10Platform extends Platform {
    public static final boolean isSupported;
    /**
     * Raw list of SocketAdapter in candidate order; it is set once in the constructor and only
     * read afterwards.
     */
    public final ArrayList socketAdapters;

    static {
        // Same condition the constructor uses to add the first candidate.
        isSupported = Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= 29;
    }

    public Android10Platform() {
        Android10SocketAdapter builtInAdapter = null;
        // Below API 29, or off Android, this stays null and the null filter below drops it, so at
        // most the three deferred adapters remain.
        if (Platform.Companion.isAndroid() && Build.VERSION.SDK_INT >= 29) {
            builtInAdapter = new Android10SocketAdapter();
        }
        // Each deferred adapter wraps a factory for a provider-specific adapter, in the order Play
        // provider, Conscrypt, BouncyCastle.
        DeferredSocketAdapter deferredFirst = new DeferredSocketAdapter(AndroidSocketAdapter.Companion.getPlayProviderFactory());
        DeferredSocketAdapter deferredSecond = new DeferredSocketAdapter(ConscryptSocketAdapter.Companion.getFactory());
        DeferredSocketAdapter deferredThird = new DeferredSocketAdapter(BouncyCastleSocketAdapter.Companion.getFactory());
        // Order matters: both adapter lookups below take the first match, so the first candidate takes
        // precedence over the deferred ones.
        SocketAdapter[] candidates = {builtInAdapter, deferredFirst, deferredSecond, deferredThird};
        ArrayList present = new ArrayList();
        // Drops the null slot left when the built-in adapter was not created.
        for (int index = 0; index < candidates.length; index++) {
            SocketAdapter candidate = candidates[index];
            if (candidate != null) {
                present.add(candidate);
            }
        }
        // Keep only the adapters available on this device
        ArrayList supported = new ArrayList();
        Iterator it = present.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            // An adapter whose provider is absent on the device is dropped here, so the lookups
            // never reach it.
            if (((SocketAdapter) next).isSupported()) {
                supported.add(next);
            }
        }
        this.socketAdapters = supported;
    }

    @Override
    public final void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
        Object match;
        Intrinsics.checkNotNullParameter(protocols, "protocols");
        // The first adapter whose matchesSocket accepts the socket configures it; if none does, the socket
        // is left unchanged.
        Iterator it = this.socketAdapters.iterator();
        // A linear scan that stops at the first match; with an empty list it ends at once with
        // match null.
        while (true) {
            if (!it.hasNext()) {
                match = null;
                break;
            }
            match = it.next();
            if (((SocketAdapter) match).matchesSocket(sslSocket)) {
                break;
            }
        }
        SocketAdapter adapter = (SocketAdapter) match;
        // With no matching adapter, ALPN and other extensions are left as the socket already has
        // them.
        if (adapter != null) {
            adapter.configureTlsExtensions(sslSocket, hostname, protocols);
        }
    }

    @Override
    public final CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager x509TrustManager) {
        X509TrustManagerExtensions x509TrustManagerExtensions;
        try {
            // The constructor throws IllegalArgumentException for an unsupported trust manager,
            // and we then fall back to BasicCertificateChainCleaner.
            x509TrustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
        } catch (IllegalArgumentException unused) {
            x509TrustManagerExtensions = null;
        }
        if (x509TrustManagerExtensions != null) {
            // The Android cleaner builds the chain through the platform's own trust manager
            // extensions.
            return new AndroidCertificateChainCleaner(x509TrustManager, x509TrustManagerExtensions);
        }
        // Without those extensions, the chain is cleaned against the trust manager's accepted
        // issuers, indexed by buildTrustRootIndex.
        return new BasicCertificateChainCleaner(buildTrustRootIndex(x509TrustManager));
    }

    @Override
    public final boolean isCleartextTrafficPermitted(String hostname) {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        // Cleartext permission follows the platform network security policy for this hostname.
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
    }

    @Override
    public final String getSelectedProtocol(SSLSocket sslSocket) {
        Object match;
        // The same first-match scan as in configureTlsExtensions, so both methods pick the same
        // adapter for a given socket.
        Iterator it = this.socketAdapters.iterator();
        while (true) {
            if (!it.hasNext()) {
                match = null;
                break;
            }
            match = it.next();
            if (((SocketAdapter) match).matchesSocket(sslSocket)) {
                break;
            }
        }
        SocketAdapter adapter = (SocketAdapter) match;
        if (adapter != null) {
            return adapter.getSelectedProtocol(sslSocket);
        }
        // Null when no adapter accepts the socket.
        return null;
    }
}
