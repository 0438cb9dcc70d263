/*
 * STAND-IN for the employer's server, which can't be had. It speaks what the app's HTTPClient and
 * models send and read (base: the Employer URL the user types + /restAPI), holds the employer's data
 * in memory, seeded from src/main/resources/seed.json, and computes every answer from that data and
 * the request. It also serves the pages the app opens (web sign-in, sign-out, help, menu pages, the
 * day-note page of the custom day button) and small generated PNG images.
 *
 * Run: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args=PORT   (listens on 127.0.0.1)
 * Tests: EmployerServer server = EmployerServer.start(0); ... server.getPort(); ... server.stop();
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.imageio.ImageIO;

import static standin.server.State.i;
import static standin.server.State.s;

public class EmployerServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final State state = State.load();
    private final Api api = new Api(state);
    private boolean log;

    public static void main(String[] args) throws IOException {
        EmployerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log = true;
        Map<String, String> modes = Map.of("username", "username, then password", "legacy", "LegacyMode: username and password together",
                "none", "MobileAuthenticationMode 404: username and password together; an older Version reply", "web", "web sign-in page");
        StringBuilder text = new StringBuilder("Stand-in employer server. Employer URLs:");
        server.state.seed.getAsJsonObject("Sites").entrySet().forEach(site -> text.append("\n  http://127.0.0.1:").append(server.getPort())
                .append(site.getKey().isEmpty() ? "" : "/" + site.getKey()).append("  (").append(modes.get(site.getValue().getAsString())).append(")"));
        for (JsonElement user : server.state.users) {
            text.append("\n  user ").append(s(user.getAsJsonObject(), "Username")).append(" / ").append(s(user.getAsJsonObject(), "Password"))
                    .append(" (").append(s(user.getAsJsonObject(), "SignIn")).append(" sign-in)");
        }
        System.out.println(text);
    }

    /** Starts a server on 127.0.0.1 at port (0 = any free port), with the state fresh from seed.json. */
    public static EmployerServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new EmployerServer(port);
    }

    private EmployerServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests: the push registration the server keeps for a user (sent as DeviceToken at sign-in), or null. */
    public String deviceToken(int userID) {
        synchronized (state) {
            return s(state.user(userID), "DeviceToken");
        }
    }

    /** The stored records of one kind, e.g. "UserSkills", as JSON (for tests). */
    public String records(String kind) {
        synchronized (state) {
            return GSON.toJson(state.seed.get(kind));
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        String path = ex.getRequestURI().getPath();
        try {
            Req r = new Req(ex, state.seed.getAsJsonObject("Sites"));
            synchronized (state) {
                res = route(r);
            }
        } catch (Fail f) {
            res = path.contains("/restAPI/") ? Res.json(new JsonPrimitive(f.getMessage())).status(f.status)
                    : Res.html(f.getMessage(), "<p>" + esc(f.getMessage()) + "</p>").status(f.status);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.json(new JsonPrimitive("The stand-in server failed: " + e)).status(500);
        }
        if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.status);
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", res.type);
        headers.set("Cache-Control", "no-store");
        if (res.status == 200 && res.type.startsWith("application/json")) headers.set("ETag", etag(res.body));
        if (res.location != null) headers.set("Location", res.location);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    /** [/site]/restAPI/... goes to Api; the rest are the pages and images the app opens. */
    private Res route(Req r) {
        String p = r.path;
        if (p.equals("restAPI") || p.startsWith("restAPI/")) {
            r.path = p.equals("restAPI") ? "" : p.substring("restAPI/".length());
            return api.handle(r);
        }
        String employer = s(state.seed, "EmployerName");
        switch (p) {
            case "":
                return Res.html(employer, "<p>This is a stand-in for the employer's server of " + esc(employer) + ".</p>"
                        + "<p>Type <b>" + esc(r.base()) + "</b> as the Employer URL in the app.</p>");
            case "login":
                return login(r);
            case "login/signedout":
                return Res.html("Signed out", "<p>You have signed out of " + esc(employer) + ".</p><p><a href=\"t2wappcmd://close\">Close</a></p>");
            case "help/mobileApp":
                return Res.html("Help", "<h2>" + esc(employer) + " mobile app</h2>" + s(state.seed, "Help"));
            case "pages/daynote":
                return dayNote(r);
        }
        if (p.startsWith("images/") && p.endsWith(".png")) {
            return new Res(200, "image/png", png(p, s(state.seed.getAsJsonObject("WhiteLabeling"), "MainColour")), null);
        }
        JsonObject page = p.startsWith("pages/") ? state.seed.getAsJsonObject("Pages").getAsJsonObject(p.substring(6)) : null;
        if (page == null) throw new Fail(404, "Page not found.");
        Integer userID = pageUser(r.header("AuthenticationToken"), r.header("UserID"));
        String who = userID == null ? "<p><i>Not signed in.</i></p>" : "<p><i>Signed in as " + esc(State.fullName(state.user(userID))) + ".</i></p>";
        return Res.html(s(page, "Title"), who + s(page, "Body"));
    }

    /** Web sign-in: on success, redirects to the app's t2wappcmd://authenticated with the token. */
    private Res login(Req r) {
        String error = "";
        if (r.method.equals("POST")) {
            JsonObject user = api.signIn(r.param("Username"), r.param("Password"));
            if (user != null) {
                int userID = i(user, "UserID");
                return new Res(302, "text/html; charset=UTF-8", new byte[0], "t2wappcmd://authenticated?AuthenticationToken="
                        + state.issueToken(userID) + "&UserID=" + userID);
            }
            error = "<p style=\"color:#C8443B\">Invalid username or password.</p>";
        }
        String username = r.param("Username") == null ? "" : r.param("Username");
        return Res.html("Sign in", "<h2>Sign in to " + esc(s(state.seed, "EmployerName")) + "</h2>" + error
                + "<form method=\"post\" action=\"login\">"
                + "<p><label>Username<br><input name=\"Username\" value=\"" + esc(username) + "\"></label></p>"
                + "<p><label>Password<br><input name=\"Password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>"
                + "<p><a href=\"t2wappcmd://unauthenticated?error=" + URLEncoder.encode("Sign in was cancelled.", StandardCharsets.UTF_8) + "\">Cancel</a></p>");
    }

    /** The custom day button's page: a note on a date, shown in that day's calendar entry. */
    private Res dayNote(Req r) {
        Integer userID = pageUser(r.param("AuthenticationToken") != null ? r.param("AuthenticationToken") : r.header("AuthenticationToken"),
                r.param("UserID") != null ? r.param("UserID") : r.header("UserID"));
        if (userID == null) throw new Fail(401, "Please sign in to the app to add a day note.");
        LocalDate date;
        try {
            date = LocalDate.parse(r.param("date"));
        } catch (RuntimeException e) {
            throw new Fail(400, "The page needs a date (yyyy-MM-dd).");
        }
        String key = userID + "/" + date;
        if (r.method.equals("POST")) {
            String note = r.param("Note") == null ? "" : r.param("Note").trim();
            if (note.isEmpty()) state.dayNotes.remove(key);
            else state.dayNotes.put(key, note);
            return new Res(302, "text/html; charset=UTF-8", new byte[0], "t2wappcmd://closerefresh");
        }
        String token = r.param("AuthenticationToken") != null ? r.param("AuthenticationToken") : r.header("AuthenticationToken");
        String note = state.dayNotes.getOrDefault(key, "");
        return Res.html("Day note", "<h2>Note for " + date + "</h2>"
                + "<form method=\"post\" action=\"daynote?date=" + date + "\">"
                + "<input type=\"hidden\" name=\"AuthenticationToken\" value=\"" + esc(token) + "\">"
                + "<input type=\"hidden\" name=\"UserID\" value=\"" + userID + "\">"
                + "<p><textarea name=\"Note\" rows=\"4\" cols=\"30\">" + esc(note) + "</textarea></p>"
                + "<p><button type=\"submit\">Save</button> <a href=\"t2wappcmd://close\">Cancel</a></p></form>");
    }

    /** The signed-in user of a page request (token and user ID from the URL headers or the form), or null. */
    private Integer pageUser(String token, String userID) {
        Integer owner = token == null ? null : state.tokens.get(token);
        return owner != null && String.valueOf(owner).equals(userID) ? owner : null;
    }

    /** A small icon: a disc in the employer's colour (shifted in hue by name) with a white mark. */
    static byte[] png(String name, String mainHex) {
        int size = name.contains("launch") ? 320 : name.contains("logo") ? 160 : 64;
        float[] hsb = Color.RGBtoHSB(Integer.parseInt(mainHex.substring(0, 2), 16), Integer.parseInt(mainHex.substring(2, 4), 16),
                Integer.parseInt(mainHex.substring(4, 6), 16), null);
        int hash = name.hashCode();
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(hsb[0] + (name.contains("logo") ? 0 : (hash & 7) / 16f), hsb[1], hsb[2]));
        g.fillOval(1, 1, size - 2, size - 2);
        g.setColor(Color.WHITE);
        int q = size / 4;
        switch (Math.abs(hash) % 3) {
            case 0: g.fillRect(q, size / 2 - size / 16, 2 * q, size / 8); break;
            case 1: g.fillRect(q + q / 2, q + q / 2, q, q); break;
            default: g.fillOval(q + q / 3, q + q / 3, q + q / 3, q + q / 3); break;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String etag(byte[] body) {
        try {
            return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A request: method, path below the site (no leading slash), the site's sign-in mode, query, form or JSON body, headers. */
    static final class Req {
        final String method, host, site, siteMode;
        String path;
        final Map<String, String> params = new HashMap<>();
        final JsonObject json;
        final Headers headers;

        Req(HttpExchange ex, JsonObject sites) throws IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            host = headers.getFirst("Host") != null ? headers.getFirst("Host") : "127.0.0.1:" + ex.getLocalAddress().getPort();
            String p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String first = p.contains("/") ? p.substring(0, p.indexOf('/')) : p;
            boolean known = !first.isEmpty() && sites.has(first);
            site = known ? first : "";
            siteMode = sites.get(site).getAsString();
            path = known ? p.substring(first.length()).replaceAll("^/", "") : p;
            decode(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = headers.getFirst("Content-Type") == null ? "" : headers.getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8);
            JsonObject parsed = null;
            if (type.startsWith("application/x-www-form-urlencoded")) {
                decode(text);
            } else if (!text.isBlank()) {
                try {
                    JsonElement element = JsonParser.parseString(text);
                    if (element.isJsonObject()) parsed = element.getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Fail(400, "The body is not JSON.");
                }
            }
            json = parsed == null ? new JsonObject() : parsed;
        }

        private void decode(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        /** A query or form parameter. */
        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** The Employer URL this request came through, e.g. http://127.0.0.1:8080/sso. */
        String base() {
            return "http://" + host + (site.isEmpty() ? "" : "/" + site);
        }
    }

    /** An answer: status, content type, body and, for redirects, the location. */
    static final class Res {
        int status;
        final String type, location;
        final byte[] body;

        Res(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Res json(JsonElement json) {
            return new Res(200, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8), null);
        }

        static Res html(String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif;margin:16px\">" + body + "</body></html>";
            return new Res(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), null);
        }

        Res status(int status) {
            this.status = status;
            return this;
        }
    }
}

/** Ends a request with an HTTP status and a message (for 406, the text the app shows). */
final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) {
        super(message);
        this.status = status;
    }
}
