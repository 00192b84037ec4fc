// Stand-in for the college e-student portal, written for local runs and tests (HTTP server, login, sessions).
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import portal.PortalData.Korisnik;

/**
 * Local portal: web form login (/login, /perform_login, /logout, role home pages) and the mobile
 * JSON API (/api/mobile/**), authenticated by Bearer token or by the signed-in session cookie.
 */
public final class PortalStub {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String COOKIE = "JSESSIONID";
    private static final Map<String, String> AREAS = Map.of(
            "NASTAVNIK", "/nastavnik/pocetna",
            "STUDENT", "/student/pocetna",
            "STUDENTSKA_SLUZBA", "/studentskasluzba/pocetna",
            "BIBLIOTEKA", "/biblioteka/pocetna");

    /** A web session: its CSRF token and, once signed in, the username. */
    private static final class WebSession {
        final String id = randomHex(16);
        final String csrf = UUID.randomUUID().toString();
        volatile String username;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final MobileRoutes routes;
    private final Map<String, WebSession> sessions = new ConcurrentHashMap<>();
    /**
     * Sessions and Bearer tokens exist only in these two maps and have no expiry. Only a logout
     * removes one, and a restart signs everyone out.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        PortalStub stub = start(Integer.getInteger("portal.port", 0));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Portal stand-in: " + stub.baseUrl());
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with data loaded fresh from portal.data. */
    public static PortalStub start(int port) throws IOException {
        Path file = Path.of(System.getProperty("portal.data", "stubs/portal-data.json"));
        return new PortalStub(port, PortalData.load(file));
    }

    private PortalStub(int port, PortalData data) throws IOException {
        server = bind(port);
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "portal-stub-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        routes = new MobileRoutes(data, baseUrl());
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds, retrying briefly so a restart on the same port works. */
    private static HttpServer bind(int port) throws IOException {
        // The server listens only on the loopback address, so only clients on the same machine can
        // reach it.
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(addr, 50);
            } catch (BindException e) {
                // With port 0 a new free port is chosen, so a retry could not help. A fixed port
                // is retried every 100 ms, up to about 5 seconds, while an earlier run releases
                // it.
                if (port == 0 || attempt >= 50) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException e) {
            Map<String, Object> m = MobileRoutes.fail("Greška servera: " + e);
            send(ex, 500, "application/json;charset=UTF-8", GSON.toJson(m));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/login")) {
            loginPage(ex);
        } else if (path.equals("/perform_login") && method.equals("POST")) {
            performLogin(ex, body);
        } else if (path.equals("/logout")) {
            WebSession s = session(ex);
            if (s != null) sessions.remove(s.id);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; HttpOnly");
            redirect(ex, "/login?logout");
        } else if (AREAS.containsValue(path)) {
            areaPage(ex, path);
        } else if (path.equals("/api/mobile/login")) {
            apiLogin(ex, body);
        } else if (path.equals("/api/mobile/logout")) {
            apiLogout(ex);
        } else if (path.startsWith("/api/")) {
            Korisnik u = caller(ex);
            if (u == null) {
                redirect(ex, "/login");
            } else if (path.equals("/api/mobile/me")) {
                json(ex, 200, routes.profil(u));
            } else if (path.startsWith("/api/mobile/")) {
                MobileRoutes.Reply r = routes.handle(u, method, path.substring("/api/mobile/".length()),
                        query(ex.getRequestURI().getRawQuery()), body, ex.getRequestHeaders().getFirst("Content-Type"));
                json(ex, r.status(), r.body());
            } else {
                json(ex, 404, MobileRoutes.fail("Nepoznata putanja."));
            }
        } else {
            send(ex, 404, "text/html;charset=UTF-8", page("Stranica nije pronađena", "<p>Nepoznata stranica: " + esc(path) + "</p>"));
        }
    }

    // ---- web login ----

    private void loginPage(HttpExchange ex) throws IOException {
        WebSession s = session(ex);
        if (s == null) {
            s = newSession(ex);
        }
        String q = ex.getRequestURI().getRawQuery();
        String msg = q == null ? "" : q.contains("error") ? "<p class=\"greska\">Pogrešno korisničko ime ili lozinka.</p>"
                : q.contains("logout") ? "<p>Uspešno ste se odjavili.</p>" : "";
        String csrf = esc(s.csrf);
        String head = "<meta name=\"_csrf\" content=\"" + csrf + "\">\n";
        String form = msg
                + "<form method=\"post\" action=\"/perform_login\">\n"
                + "<input type=\"hidden\" name=\"_csrf\" value=\"" + csrf + "\">\n"
                + "<label>Korisničko ime <input type=\"text\" name=\"username\"></label>\n"
                + "<label>Lozinka <input type=\"password\" name=\"password\"></label>\n"
                + "<label><input type=\"checkbox\" name=\"remember-me\"> Zapamti me</label>\n"
                + "<button type=\"submit\">Prijava</button>\n</form>";
        send(ex, 200, "text/html;charset=UTF-8", page("e-Student - prijava", head, form));
    }

    private void performLogin(HttpExchange ex, byte[] body) throws IOException {
        WebSession s = session(ex);
        Map<String, List<String>> form = query(new String(body, StandardCharsets.UTF_8));
        List<String> csrf = new ArrayList<>(form.getOrDefault("_csrf", List.of()));
        String header = ex.getRequestHeaders().getFirst("X-CSRF-TOKEN");
        if (header != null) csrf.add(header);
        boolean csrfOk = s != null && !csrf.isEmpty() && csrf.stream().allMatch(s.csrf::equals);
        Korisnik u = routes.proveriLozinku(MobileRoutes.first(form, "username"), MobileRoutes.first(form, "password"));
        if (!csrfOk || u == null) {
            redirect(ex, "/login?error");
            return;
        }
        // A new session id on sign-in, as the real portal does.
        sessions.remove(s.id);
        WebSession signed = newSession(ex);
        signed.username = u.username;
        redirect(ex, AREAS.getOrDefault(u.role, "/login?error"));
    }

    private void areaPage(HttpExchange ex, String path) throws IOException {
        Korisnik u = sessionUser(ex);
        if (u == null) {
            redirect(ex, "/login");
        } else {
            send(ex, 200, "text/html;charset=UTF-8", page("e-Student - početna",
                    "<h1>Dobro došli, " + esc(u.ime + " " + u.prezime) + "</h1>\n<p>Uloga: " + esc(u.role)
                            + "</p>\n<p><a href=\"/logout\">Odjava</a></p>"));
        }
    }

    // ---- mobile login / logout ----

    private void apiLogin(HttpExchange ex, byte[] body) throws IOException {
        JsonObject b;
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            b = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            b = null;
        }
        if (b == null) {
            json(ex, 400, MobileRoutes.fail("Neispravan JSON zahtev."));
            return;
        }
        String username = b.has("username") && b.get("username").isJsonPrimitive() ? b.get("username").getAsString() : null;
        String password = b.has("password") && b.get("password").isJsonPrimitive() ? b.get("password").getAsString() : null;
        Korisnik u = routes.proveriLozinku(username, password);
        if (u == null) {
            json(ex, 200, MobileRoutes.fail("Pogrešno korisničko ime ili lozinka."));
            return;
        }
        String token = randomHex(24);
        tokens.put(token, u.username);
        Map<String, Object> m = routes.profil(u);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        out.put("token", token);
        m.forEach(out::putIfAbsent);
        json(ex, 200, out);
    }

    private void apiLogout(HttpExchange ex) throws IOException {
        String token = bearer(ex);
        if (token != null) tokens.remove(token);
        WebSession s = session(ex);
        if (s != null) {
            sessions.remove(s.id);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; HttpOnly");
        }
        json(ex, 200, MobileRoutes.ok());
    }

    // ---- auth helpers ----

    /** The Bearer token decides when present; otherwise the signed-in session cookie. */
    private Korisnik caller(HttpExchange ex) {
        String token = bearer(ex);
        if (token != null) {
            String username = tokens.get(token);
            return username == null ? null : routes.korisnik(username);
        }
        return sessionUser(ex);
    }

    private Korisnik sessionUser(HttpExchange ex) {
        WebSession s = session(ex);
        return s == null || s.username == null ? null : routes.korisnik(s.username);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String t = h.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    private WebSession session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    private WebSession newSession(HttpExchange ex) {
        WebSession s = new WebSession();
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=/; HttpOnly");
        return s;
    }

    // ---- HTTP helpers ----

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", GSON.toJson(body));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String page(String title, String content) {
        return page(title, "", content);
    }

    private static String page(String title, String head, String content) {
        return "<!DOCTYPE html>\n<html lang=\"sr\">\n<head>\n<meta charset=\"UTF-8\">\n" + head
                + "<title>" + esc(title) + "</title>\n</head>\n<body>\n" + content + "\n</body>\n</html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
