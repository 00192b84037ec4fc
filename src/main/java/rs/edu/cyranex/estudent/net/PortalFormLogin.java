/*
 * Signs a user into the portal with its HTML login form and fills a MobileApi.LoginResult with the
 * outcome. login fetches /login, pulls a CSRF token from the page and posts the credentials to
 * /perform_login. applySessionRedirect then judges success and role only from the URL the post
 * response ends at. For teacher and student accounts, issueBearerToken asks /api/mobile/login for
 * a token and profile data, and enrichFromMe reads /api/mobile/me when that call fails.
 */
package rs.edu.cyranex.estudent.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Prijava formom: GET /login, izvuci CSRF, POST /perform_login.
 */
public final class PortalFormLogin {

    /**
     * The token may sit in a meta tag or a hidden input, with name before or after the value, so
     * there is one pattern per attribute order; group 1 holds the token.
     */
    private static final Pattern META_CSRF = Pattern.compile(
            "<meta[^>]*name=[\"']_csrf[\"'][^>]*content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_CSRF_ALT = Pattern.compile(
            "<meta[^>]*content=[\"']([^\"']+)[\"'][^>]*name=[\"']_csrf[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT_CSRF = Pattern.compile(
            "<input[^>]*name=[\"']_csrf[\"'][^>]*value=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT_CSRF_ALT = Pattern.compile(
            "<input[^>]*value=[\"']([^\"']+)[\"'][^>]*name=[\"']_csrf[\"']", Pattern.CASE_INSENSITIVE);

    private PortalFormLogin() {}

    /**
     * Never returns null. The initial page failure, bad credentials and rejected roles are
     * reported through r.ok and r.poruka, while network failures on the form requests throw
     * IOException to the caller.
     */
    public static MobileApi.LoginResult login(String username, String password) throws IOException {
        MobileApi.LoginResult r = new MobileApi.LoginResult();
        r.username = username;
        Request getLogin = new Request.Builder()
                .url(ApiClient.baseUrl() + "/login")
                .header("Accept", "text/html")
                .get()
                .build();
        try (Response pageResp = ApiClient.client().newCall(getLogin).execute()) {
            ResponseBody pageBody = pageResp.body();
            // The body is read before the status check so the try-with-resources closes a fully
            // consumed response; a missing body becomes an empty page with no token.
            String html = pageBody != null ? pageBody.string() : "";
            // Only a response that is both unsuccessful and not 200 stops the login here; a
            // non-2xx error page otherwise goes on to token extraction.
            if (!pageResp.isSuccessful() && pageResp.code() != 200) {
                r.ok = false;
                r.poruka = "Ne mogu da otvorim /login (" + pageResp.code() + ")";
                return r;
            }
            // A null or empty token is not fatal; the form is still posted, only without the _csrf
            // field and header.
            String csrf = extractCsrf(html);
            FormBody.Builder fb = new FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .add("remember-me", "off");
            if (csrf != null && !csrf.isEmpty()) {
                fb.add("_csrf", csrf);
            }
            Request.Builder pb = new Request.Builder()
                    .url(ApiClient.baseUrl() + "/perform_login")
                    .header("Accept", "text/html,application/xhtml+xml")
                    .header("Referer", ApiClient.baseUrl() + "/login");
            // The same token goes both in the form field and in the header, so the server finds it
            // whichever one it checks.
            if (csrf != null && !csrf.isEmpty()) {
                pb.header("X-CSRF-TOKEN", csrf);
                Request postForm = pb.post(fb.build()).build();
                try (Response postResp = ApiClient.client().newCall(postForm).execute()) {
                    // The URL comes from the request of the final response, so it is the address
                    // reached after any redirects the client followed, which is what identifies
                    // the outcome.
                    String finalUrl = postResp.request().url().toString();
                    if (postResp.body() != null) {
                        postResp.body().close();
                    }
                    applySessionRedirect(r, username, password, finalUrl);
                    return r;
                }
            } else {
                Request postForm = pb.post(fb.build()).build();
                try (Response postResp = ApiClient.client().newCall(postForm).execute()) {
                    String finalUrl = postResp.request().url().toString();
                    if (postResp.body() != null) {
                        postResp.body().close();
                    }
                    applySessionRedirect(r, username, password, finalUrl);
                    return r;
                }
            }
        }
    }

    private static void applySessionRedirect(MobileApi.LoginResult r, String username, String password, String finalUrl) {
        // Lowercasing makes every substring test case-insensitive, so "/Student" and "/student"
        // land in the same branch.
        String u = finalUrl.toLowerCase();
        if (u.contains("login") && (u.contains("error") || u.contains("?error"))) {
            r.ok = false;
            r.poruka = "Pogrešno korisničko ime ili lozinka";
            return;
        }
        if (u.contains("/nastavnik")) {
            r.ok = true;
            r.role = "NASTAVNIK";
            // "SESSION" stays in token unless issueBearerToken gets a non-empty token from the
            // mobile login call.
            r.token = "SESSION";
            r.displayName = username;
            issueBearerToken(r, username, password);
            return;
        }
        // The exclusion matters because "/studentskasluzba" also contains "/student"; without it a
        // student services account would be let in as STUDENT instead of being rejected below.
        if (u.contains("/student") && !u.contains("/studentskasluzba")) {
            r.ok = true;
            r.role = "STUDENT";
            r.token = "SESSION";
            r.displayName = username;
            issueBearerToken(r, username, password);
            return;
        }
        // Other portal areas and access_denied count as a successful login of a role the app does
        // not serve, so the cookies from that login are cleared.
        if (u.contains("/studentskasluzba") || u.contains("/biblioteka") || u.contains("/admin")
                || u.contains("/dbms") || u.contains("/operativa") || u.contains("access_denied")) {
            r.ok = false;
            r.poruka = "Aplikacija je samo za nastavnike i studente.";
            ApiClient.clearCookies();
            return;
        }
        // A plain return to /login without "error" still fails, but cookies are kept here, unlike
        // the unknown-role case below.
        if (u.contains("/login")) {
            r.ok = false;
            r.poruka = "Prijava nije uspela";
            return;
        }
        r.ok = false;
        r.poruka = "Nepoznata uloga nakon prijave";
        ApiClient.clearCookies();
    }

    /**
     * Tries the four patterns in order and keeps the first hit, so a meta tag wins over a hidden
     * input when a page has both.
     */
    private static String extractCsrf(String html) {
        if (html == null) {
            return null;
        }
        String v = firstGroup(META_CSRF, html);
        if (v == null) {
            v = firstGroup(META_CSRF_ALT, html);
        }
        if (v == null) {
            v = firstGroup(INPUT_CSRF, html);
        }
        if (v == null) {
            v = firstGroup(INPUT_CSRF_ALT, html);
        }
        if (v != null) {
            try {
                // Percent-escapes are undone, so "abc%3D" becomes "abc="; if decoding throws, the
                // raw match is returned unchanged.
                return URLDecoder.decode(v, StandardCharsets.UTF_8.name());
            } catch (Exception ignored) {
                return v;
            }
        }
        return null;
    }

    /**
     * Only the first match in the text counts; later tokens on the same page are ignored.
     */
    private static String firstGroup(Pattern p, String text) {
        Matcher m = p.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Posle uspesne prijave formom: zatrazi token od /api/mobile/login; ako ne uspe, dopuni podatke sa /api/mobile/me. */
    private static void issueBearerToken(MobileApi.LoginResult r, String username, String password) {
        // Every failure path ends in enrichFromMe, so role and display name can still come from
        // the session even without a bearer token.
        try {
            JsonObject body = new JsonObject();
            body.addProperty("username", username);
            body.addProperty("password", password);
            MediaType json = MediaType.get("application/json; charset=utf-8");
            Request req = new Request.Builder()
                    .url(ApiClient.baseUrl() + "/api/mobile/login")
                    .header("Accept", "application/json")
                    .post(RequestBody.create(body.toString(), json))
                    .build();
            try (Response resp = ApiClient.client().newCall(req).execute()) {
                String text = resp.body() != null ? resp.body().string() : "";
                // An HTML or empty reply, for example a redirect to a login page, is treated as a
                // failed call rather than passed to the JSON parser.
                if (text == null || !text.trim().startsWith("{")) {
                    enrichFromMe(r);
                    return;
                }
                JsonObject env = JsonParser.parseString(text).getAsJsonObject();
                // A missing or false "ok" means no token was issued; a non-boolean "ok" throws and
                // reaches the outer catch, which gives the same result.
                if (!env.has("ok") || !env.get("ok").getAsBoolean()) {
                    enrichFromMe(r);
                    return;
                }
                // Each field overwrites the value set from the URL only when present, not JSON
                // null and, for strings, non-empty.
                if (env.has("token") && !env.get("token").isJsonNull()) {
                    String t = env.get("token").getAsString();
                    if (t != null && !t.isEmpty()) {
                        r.token = t;
                    }
                }
                if (env.has("displayName") && !env.get("displayName").isJsonNull()) {
                    String dn = env.get("displayName").getAsString();
                    if (dn != null && !dn.isEmpty()) {
                        r.displayName = dn;
                    }
                }
                if (env.has("role") && !env.get("role").isJsonNull()) {
                    String role = env.get("role").getAsString();
                    if (role != null && !role.isEmpty()) {
                        r.role = role;
                    }
                }
                // A non-numeric id is skipped alone and keeps whatever value r already had, rather
                // than aborting the rest of the update.
                if (env.has("nastavnikId") && !env.get("nastavnikId").isJsonNull()) {
                    try {
                        r.nastavnikId = env.get("nastavnikId").getAsInt();
                    } catch (Exception ignored) {
                    }
                }
                if (env.has("studentId") && !env.get("studentId").isJsonNull()) {
                    try {
                        r.studentId = env.get("studentId").getAsInt();
                    } catch (Exception ignored) {
                    }
                }
                // Unlike the ids, a value here that is not a string throws to the outer catch, so
                // enrichFromMe then runs on a partly filled result.
                if (env.has("brojIndeksa") && !env.get("brojIndeksa").isJsonNull()) {
                    r.brojIndeksa = env.get("brojIndeksa").getAsString();
                }
                if (env.has("skolskaGodina") && !env.get("skolskaGodina").isJsonNull()) {
                    r.skolskaGodina = env.get("skolskaGodina").getAsString();
                }
            }
        } catch (Exception ignored) {
            enrichFromMe(r);
        }
    }

    /** Dopunjuje podatke o korisniku sa /api/mobile/me, bez novog tokena. */
    private static void enrichFromMe(MobileApi.LoginResult r) {
        // Relies on the session from the form login, not a token. Any failure, including a parse
        // error, is swallowed and leaves r with whatever fields were already set.
        try {
            Request req = new Request.Builder()
                    .url(ApiClient.baseUrl() + "/api/mobile/me")
                    .header("Accept", "application/json")
                    .get()
                    .build();
            try (Response resp = ApiClient.client().newCall(req).execute()) {
                String text = resp.body() != null ? resp.body().string() : "";
                // A reply that is not JSON leaves r unchanged.
                if (text == null || !text.trim().startsWith("{")) {
                    return;
                }
                JsonObject m = JsonParser.parseString(text).getAsJsonObject();
                // Only an explicit true "ok" lets the fields below overwrite the values from the
                // URL branch.
                if (!m.has("ok") || !m.get("ok").getAsBoolean()) {
                    return;
                }
                if (m.has("displayName") && !m.get("displayName").isJsonNull()) {
                    String dn = m.get("displayName").getAsString();
                    if (dn != null && !dn.isEmpty()) {
                        r.displayName = dn;
                    }
                }
                if (m.has("role") && !m.get("role").isJsonNull()) {
                    String role = m.get("role").getAsString();
                    if (role != null && !role.isEmpty()) {
                        r.role = role;
                    }
                }
                // A bad id is skipped and the previous value is kept, the same rule as in
                // issueBearerToken.
                if (m.has("nastavnikId") && !m.get("nastavnikId").isJsonNull()) {
                    try {
                        r.nastavnikId = m.get("nastavnikId").getAsInt();
                    } catch (Exception ignored) {
                    }
                }
                if (m.has("studentId") && !m.get("studentId").isJsonNull()) {
                    try {
                        r.studentId = m.get("studentId").getAsInt();
                    } catch (Exception ignored) {
                    }
                }
                if (m.has("brojIndeksa") && !m.get("brojIndeksa").isJsonNull()) {
                    r.brojIndeksa = m.get("brojIndeksa").getAsString();
                }
                if (m.has("skolskaGodina") && !m.get("skolskaGodina").isJsonNull()) {
                    r.skolskaGodina = m.get("skolskaGodina").getAsString();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
