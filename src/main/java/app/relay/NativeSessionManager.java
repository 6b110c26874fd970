package app.relay;

import android.content.SharedPreferences;

import app.ximei.rent.MainActivity;

import h0.e_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import o0.k_2;

import org.json.JSONException;
import org.json.JSONObject;

import p0.i_2;
import p0.n_2;
import p0.o_2;

import app.tls.l_2;

import y.b_2;

public final class NativeSessionManager {
    public final SharedPreferences preferences;
    public final o_2 baseUrl;
    public long generation;
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the "native_session" file is readable only by this app.
     */
    public NativeSessionManager(MainActivity mainActivity) {
        this.preferences = mainActivity.getSharedPreferences("native_session", 0);
        o_2 httpUrl = null;
        try {
            n_2 urlBuilder = new n_2();
            // A malformed URL here throws IllegalArgumentException, which is swallowed and leaves
            // baseUrl null.
            urlBuilder.c(null, "https://203.0.113.10:58080");
            httpUrl = urlBuilder.a();
        } catch (IllegalArgumentException unused) {
        }
        this.baseUrl = httpUrl;
    }

    public final synchronized Snapshot snapshot(o_2 httpUrl) {
        Object result;
        e_2.e(httpUrl, "url");
        String string = this.preferences.getString("session", null);
        try {
            // With no stored session the empty string fails to parse, so the catch below yields an
            // empty cookie.
            JSONObject json = new JSONObject(string != null ? string : "");
            // A stored entry is used only if it names this exact origin and its expiresAt lies in
            // the future.
            if (e_2.a(json.getString("origin"), "https://203.0.113.10:58080") && json.getLong("expiresAt") > System.currentTimeMillis()) {
                // The session cookie is only sent to /api/ paths of the configured origin
                o_2 origin = this.baseUrl;
                // A null baseUrl means no cookie is ever returned.
                result = (origin == null || !e_2.a(origin.a, httpUrl.a) || !e_2.a(origin.d, httpUrl.d) || origin.e != httpUrl.e || !k_2.E(httpUrl.b(), "/api/")) ? "" : "xm_access=" + json.getString("value");
            } else {
                result = "";
            }
        } catch (Throwable error) {
            result = new b_2(error);
        }
        if (result instanceof b_2) {
            result = "";
        }
        return new Snapshot(this.generation, (String) result);
    }

    /**
     * Writes are dropped when expectedGeneration is stale, so a response started before a reset
     * cannot restore the old session.
     */
    public final synchronized void storeSession(o_2 httpUrl, List headers, long expectedGeneration) throws JSONException {
        Object obj;
        e_2.e(headers, "headers");
        if (this.generation != expectedGeneration) {
            return;
        }
        ArrayList cookies = new ArrayList();
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            Pattern pattern = i_2.j;
            i_2 parsed = l_2.p(httpUrl, (String) it.next());
            if (parsed != null) {
                cookies.add(parsed);
            }
        }
        // The last "xm_access" cookie in the response wins
        ListIterator listIterator = cookies.listIterator(cookies.size());
        do {
            if (!listIterator.hasPrevious()) {
                obj = null;
                break;
            }
            obj = listIterator.previous();
        } while (!((i_2) obj).a.equals("xm_access"));
        i_2 cookie = (i_2) obj;
        if (cookie != null) {
            if (cookie.f && cookie.g && cookie.a(httpUrl)) {
                // An already expired cookie clears the stored session instead; generation equals
                // expectedGeneration here, so invalidate always bumps it.
                if (cookie.c_2 <= System.currentTimeMillis()) {
                    invalidate(expectedGeneration);
                    return;
                }
                JSONObject put = new JSONObject().put("origin", "https://203.0.113.10:58080").put("value", cookie.b).put("expiresAt", cookie.c_2);
                SharedPreferences.Editor edit = this.preferences.edit();
                String json = put.toString();
                // commit() writes synchronously, so a snapshot taken right after sees the new
                // value.
                edit.putString("session", json).commit();
            }
        }
    }

    public final synchronized Snapshot resetSession(o_2 httpUrl) {
        long current;
        // Bumps generation unconditionally, so every in-flight storeSession with an older
        // generation becomes a no-op.
        this.generation += 1L;
        this.preferences.edit().remove("session").commit();
        current = this.generation;
        return new Snapshot(current, snapshot(httpUrl).cookie);
    }

    public final synchronized Snapshot update(o_2 httpUrl, Snapshot expected, boolean clear, List headers) throws JSONException {
        // Returns null when the state changed since the caller took expected.
        if (!snapshot(httpUrl).equals(expected)) {
            return null;
        }
        if (clear && expected.cookie.length() > 0) {
            // After this, generation no longer equals expected.generation, so the storeSession
            // below does nothing.
            invalidate(expected.generation);
        }
        if (headers != null) {
            storeSession(httpUrl, headers, expected.generation);
        }
        return snapshot(httpUrl);
    }

    public final synchronized void invalidate(Long expected) {
        long current = this.generation;
        if (expected != null) {
            long longValue = expected.longValue();
            // Only the holder of the current generation can clear the session; stale callers are
            // ignored.
            if (longValue == current) {
                this.generation = current + 1;
                SharedPreferences.Editor edit = this.preferences.edit();
                edit.remove("session").commit();
                return;
            }
            return;
        }
        throw null;
    }
}
