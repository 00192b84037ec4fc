package rs.edu.cyranex.estudent.net;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import rs.edu.cyranex.estudent.BuildConfig;
import rs.edu.cyranex.estudent.data.SessionManager;

public final class ApiClient {

    /**
     * volatile lets the double-checked locking in ensureInit publish the built client safely to
     * other threads.
     */
    private static volatile OkHttpClient client;

    /** Cookies per host, shared by the OkHttp jar and the WebView sync. */
    private static final java.util.concurrent.ConcurrentHashMap<String, List<Cookie>> cookieStore =
        new java.util.concurrent.ConcurrentHashMap<>();

    private ApiClient() {}

    public static void ensureInit(Context ctx) {
        // This is the lock-free fast path. The second check inside the lock stops two threads from
        // building two clients.
        if (client != null) {
            return;
        }
        synchronized (ApiClient.class) {
            if (client != null) {
                return;
            }
            CookieJar jar = new CookieJar() {
                @Override
                public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    // Cookies are keyed by host only. Path and domain play no part in what
                    // loadForRequest returns. Merges run one at a time, so none is lost.
                    List<Cookie> prev = cookieStore.get(url.host());
                    List<Cookie> merged = prev == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(prev);
                    for (Cookie c : cookies) {
                        // A new cookie replaces any stored one with the same name, whatever its
                        // path or domain; one that comes already expired only removes it.
                        // Iterating backwards keeps indices valid while removing.
                        for (int i = merged.size() - 1; i >= 0; i--) {
                            if (merged.get(i).name().equals(c.name())) {
                                merged.remove(i);
                            }
                        }
                        if (c.expiresAt() > System.currentTimeMillis()) merged.add(c);
                    }
                    // A new list is stored instead of mutating the old one, so a list already
                    // handed out by loadForRequest never changes.
                    cookieStore.put(url.host(), merged);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = cookieStore.get(url.host());
                    return cookies != null ? cookies : Collections.emptyList();
                }
            };

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .cookieJar(jar)
                .addInterceptor(chain -> {
                    Request.Builder nb = chain.request().newBuilder();
                    // The token is read on every request, so a new login applies without
                    // rebuilding the client. A null, empty or "SESSION" token sends no
                    // Authorization header, and only cookies go out.
                    String token = SessionManager.getToken();
                    if (token != null && !token.isEmpty() && !"SESSION".equals(token)) {
                        nb.header("Authorization", "Bearer " + token);
                    }
                    return chain.proceed(nb.build());
                });

            client = builder.build();
        }
    }

    public static OkHttpClient client() {
        // ensureInit must have run first.
        if (client == null) {
            throw new IllegalStateException("ApiClient nije inicijalizovan");
        }
        return client;
    }

    public static String baseUrl() {
        String u = BuildConfig.API_BASE_URL;
        // Strips trailing slashes so callers can append paths that start with "/".
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Push cached OkHttp cookies into the Android system cookie manager so WebView can reuse the
     * server session.
     */
    public static void syncCookiesToWebView() {
        try {
            if (client == null) return;
            android.webkit.CookieManager mgr = android.webkit.CookieManager.getInstance();
            mgr.setAcceptCookie(true);
            // The trailing slash gives a parseable root URL for the cookie lookup. A failed parse
            // exits silently.
            HttpUrl baseUrl = HttpUrl.parse(baseUrl() + "/");
            if (baseUrl == null) return;
            List<Cookie> cookies = client.cookieJar().loadForRequest(baseUrl);
            for (Cookie c : cookies) {
                StringBuilder sb = new StringBuilder();
                sb.append(c.name()).append("=").append(c.value());
                // Expiry and HttpOnly are not carried over, so WebView holds these as session
                // cookies.
                sb.append("; Path=").append(c.path() != null ? c.path() : "/");
                if (c.secure()) sb.append("; Secure");
                if (c.domain() != null) sb.append("; Domain=").append(c.domain());
                mgr.setCookie(baseUrl(), sb.toString());
            }
            // flush writes the cookies to persistent storage.
            mgr.flush();
        } catch (Exception ignored) {
        }
    }

    /** Clear OkHttp jar and system WebView cookies. */
    public static void clearCookies() {
        try {
            cookieStore.clear();
            android.webkit.CookieManager mgr = android.webkit.CookieManager.getInstance();
            // With a null callback the removal runs asynchronously and gives no completion notice.
            mgr.removeAllCookies(null);
            mgr.flush();
        } catch (Exception ignored) {}
    }
}
