package x0;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public final class a_2 extends n_2 {
    public static final boolean d;
    public final ArrayList c;

    static {
        // Same condition the constructor uses to add the first candidate.
        d = a1.a_2.h() && Build.VERSION.SDK_INT >= 29;
    }

    public a_2() {
        y0.a_2 builtInAdapter = null;
        if (a1.a_2.h() && Build.VERSION.SDK_INT >= 29) {
            builtInAdapter = new y0.a_2();
        }
        y0.l_2 deferredFirst = new y0.l_2(y0.f_2.f);
        y0.l_2 deferredSecond = new y0.l_2(y0.j_2.a);
        y0.l_2 deferredThird = new y0.l_2(y0.h_2.a);
        // Order matters: d and f use the first matching adapter, so the first candidate takes
        // precedence over the deferred ones.
        y0.m_2[] candidates = {builtInAdapter, deferredFirst, deferredSecond, deferredThird};
        ArrayList provideAll = new ArrayList();
        // The bound 4 must match the length of candidates.
        for (int index = 0; index < 4; index++) {
            y0.m_2 candidate = candidates[index];
            if (candidate != null) {
                provideAll.add(candidate);
            }
        }
        // Keep only the adapters available on this device
        ArrayList supported = new ArrayList();
        Iterator it = provideAll.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            if (((y0.m_2) next).c()) {
                supported.add(next);
            }
        }
        this.c = supported;
    }

    @Override
    public final void d(SSLSocket sslSocket, String hostname, List protocols) throws IOException, NoSuchMethodException {
        Object obj;
        h0.e_2.e(protocols, "protocols");
        // The first adapter whose a() accepts the socket configures it; if none does, the socket
        // is left unchanged.
        Iterator it = this.c.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((y0.m_2) obj).a(sslSocket)) {
                break;
            }
        }
        y0.m_2 adapter = (y0.m_2) obj;
        if (adapter != null) {
            adapter.d(sslSocket, hostname, protocols);
        }
    }

    @Override
    public final l_2 b(X509TrustManager x509TrustManager) {
        X509TrustManagerExtensions x509TrustManagerExtensions;
        try {
            // The constructor throws IllegalArgumentException for an unsupported trust manager,
            // and we then fall back to b1.a_2.
            x509TrustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
        } catch (IllegalArgumentException unused) {
            x509TrustManagerExtensions = null;
        }
        if (x509TrustManagerExtensions != null) {
            return new y0.b_2(x509TrustManager, x509TrustManagerExtensions);
        }
        return new b1.a_2(c(x509TrustManager));
    }

    @Override
    public final boolean h(String hostname) {
        h0.e_2.e(hostname, "hostname");
        // Cleartext permission follows the platform network security policy for this hostname.
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
    }

    @Override
    public final String f(SSLSocket sslSocket) throws NoSuchMethodException {
        Object obj;
        Iterator it = this.c.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((y0.m_2) obj).a(sslSocket)) {
                break;
            }
        }
        y0.m_2 adapter = (y0.m_2) obj;
        if (adapter != null) {
            return adapter.b(sslSocket);
        }
        // Null when no adapter accepts the socket.
        return null;
    }
}
