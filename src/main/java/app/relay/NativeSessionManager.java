/*
 * Keeps one "xm_access" session cookie in private preferences as JSON holding its origin, value
 * and expiry, and builds the Cookie header value for requests. A generation counter acts as an
 * epoch. snapshot reports it, and storeSession, update and invalidate act only when the caller's
 * epoch still matches, so a response that started before a reset or invalidation cannot write its
 * cookie back. Every method synchronizes on the instance, so the nested calls inside update stay
 * atomic.
 */
package app.relay;

import android.content.Context;
import android.content.SharedPreferences;

import app.ximei.rent.MainActivity;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public final class NativeSessionManager {
    public final SharedPreferences preferences;
    public final HttpUrl baseUrl;
    /**
     * Only resetSession and a matching invalidate bump this counter, and nothing here ever lowers
     * it.
     */
    public long generation;
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    /**
     * MODE_PRIVATE keeps the "native_session" file readable only by this app.
     */
    public NativeSessionManager(MainActivity mainActivity) {
        this.preferences = mainActivity.getSharedPreferences("native_session", Context.MODE_PRIVATE);
        HttpUrl httpUrl = null;
        try {
            // If the configured base URL does not parse, baseUrl stays null and snapshot never
            // returns a cookie.
            httpUrl = HttpUrl.get(MainActivity.baseUrl());
        } catch (IllegalArgumentException unused) {
        }
        this.baseUrl = httpUrl;
    }

    public final synchronized Snapshot snapshot(HttpUrl httpUrl) {
        Object result;
        Intrinsics.checkNotNullParameter(httpUrl, "url");
        String stored = this.preferences.getString("session", null);
        try {
            // A missing entry makes this parse "", which throws; any parse error or missing key
            // falls to the catch and yields an empty cookie.
            JSONObject json = new JSONObject(stored != null ? stored : "");
            if (Intrinsics.areEqual(json.getString("origin"), MainActivity.baseUrl()) && json.getLong("expiresAt") > System.currentTimeMillis()) {
                // The session cookie is only sent to /api/ paths of the configured origin
                HttpUrl origin = this.baseUrl;
                result = (origin == null || !Intrinsics.areEqual(origin.scheme(), httpUrl.scheme()) || !Intrinsics.areEqual(origin.host(), httpUrl.host()) || origin.port() != httpUrl.port() || !StringsKt.startsWith(httpUrl.encodedPath(), "/api/", false)) ? "" : "xm_access=" + json.getString("value");
            } else {
                result = "";
            }
        } catch (Throwable error) {
            result = new Result.Failure(error);
        }
        if (result instanceof Result.Failure) {
            result = "";
        }
        return new Snapshot(this.generation, (String) result);
    }

    public final synchronized void storeSession(HttpUrl httpUrl, List headers, long expectedGeneration) throws JSONException {
        Object found;
        Intrinsics.checkNotNullParameter(headers, "headers");
        // A stale epoch means the session was reset or invalidated after the caller's snapshot, so
        // its cookies are dropped.
        if (this.generation != expectedGeneration) {
            return;
        }
        ArrayList cookies = new ArrayList();
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            // Headers that fail to parse are skipped.
            Cookie parsed = Cookie.parse(httpUrl, (String) it.next());
            if (parsed != null) {
                cookies.add(parsed);
            }
        }
        // The last "xm_access" cookie in the response wins
        ListIterator listIterator = cookies.listIterator(cookies.size());
        do {
            if (!listIterator.hasPrevious()) {
                found = null;
                break;
            }
            found = listIterator.previous();
        } while (!((Cookie) found).name().equals("xm_access"));
        Cookie cookie = (Cookie) found;
        if (cookie != null) {
            // A cookie lacking Secure or HttpOnly, or not matching the URL, is ignored and leaves
            // the stored session unchanged.
            if (cookie.secure() && cookie.httpOnly() && cookie.matches(httpUrl)) {
                // An expiry at or before now, as a deleting Set-Cookie gives, clears the session
                // and bumps the generation instead of storing it.
                if (cookie.expiresAt() <= System.currentTimeMillis()) {
                    invalidate(expectedGeneration);
                    return;
                }
                JSONObject session = new JSONObject().put("origin", MainActivity.baseUrl()).put("value", cookie.value()).put("expiresAt", cookie.expiresAt());
                // commit writes synchronously, so a snapshot taken right after sees the new value.
                this.preferences.edit().putString("session", session.toString()).commit();
            }
        }
    }

    public final synchronized Snapshot resetSession(HttpUrl httpUrl) {
        // The bump is unconditional, so any in-flight storeSession holding an older epoch does
        // nothing.
        this.generation += 1L;
        this.preferences.edit().remove("session").commit();
        // The entry was just removed, so this cookie is "".
        return new Snapshot(this.generation, snapshot(httpUrl).cookie);
    }

    public final synchronized Snapshot update(HttpUrl httpUrl, Snapshot expected, boolean clear, List headers) throws JSONException {
        // Returns null when the session changed since the caller took expected, leaving state
        // untouched.
        if (!snapshot(httpUrl).equals(expected)) {
            return null;
        }
        if (clear && expected.cookie.length() > 0) {
            // After this, generation no longer equals expected.epoch, so the storeSession
            // below does nothing.
            invalidate(expected.epoch);
        }
        if (headers != null) {
            storeSession(httpUrl, headers, expected.epoch);
        }
        return snapshot(httpUrl);
    }

    /**
     * Only the matching epoch clears the session; a stale one does nothing, and null throws
     * NullPointerException.
     */
    public final synchronized void invalidate(Long expected) {
        long current = this.generation;
        if (expected != null) {
            if (expected.longValue() == current) {
                this.generation = current + 1;
                this.preferences.edit().remove("session").commit();
                return;
            }
            return;
        }
        throw null;
    }
}
