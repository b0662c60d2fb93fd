// Stand-in for the sign-in server (Keycloak); not the real server. For local development and tests only.
// Serves just what the app calls: token endpoint (password and client_credentials grants),
// OpenID discovery, JWKS and a read-only slice of the admin users API. Any realm name is accepted.
// Users and clients come from stubs/signin-users.properties. A new RSA key is made on every start.
// Run: java stubs/SigninStub.java [port] [users-file]   (or env SIGNIN_PORT, SIGNIN_USERS)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class SigninStub {
    static final Properties CONF = new Properties();
    static KeyPair keys;
    static final String KID = UUID.randomUUID().toString();
    static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    static final Pattern TOKEN = Pattern.compile("/realms/([^/]+)/protocol/openid-connect/token");
    static final Pattern CERTS = Pattern.compile("/realms/([^/]+)/protocol/openid-connect/certs");
    static final Pattern DISCOVERY = Pattern.compile("/realms/([^/]+)/\\.well-known/openid-configuration");
    static final Pattern ADMIN_USERS = Pattern.compile("/admin/realms/([^/]+)/users(?:/([^/]+))?");
    static int port;

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args.length > 0 ? args[0] : env("SIGNIN_PORT", "8180"));
        String file = args.length > 1 ? args[1] : env("SIGNIN_USERS", "stubs/signin-users.properties");
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { CONF.load(r); }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SigninStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("sign-in stub on http://127.0.0.1:" + port + " users=" + users() + " (users file " + file + ")");
    }

    static String env(String name, String dflt) { String v = System.getenv(name); return v == null || v.isBlank() ? dflt : v; }

    static void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
        }
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    static int route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Matcher m;
        if ((m = TOKEN.matcher(path)).matches() && method.equals("POST")) return token(ex, m.group(1));
        // Every realm gets the same single signing key here, whereas Keycloak keeps separate keys
        // per realm.
        if ((m = CERTS.matcher(path)).matches()) return send(ex, 200, Map.of("keys", List.of(jwk())));
        if ((m = DISCOVERY.matcher(path)).matches()) {
            // The discovery document advertises auth and logout endpoints that route never serves
            // (they fall through to 404), whereas Keycloak serves them; only the password and
            // client_credentials grants work.
            String iss = issuer(ex, m.group(1)), oidc = iss + "/protocol/openid-connect";
            var d = new LinkedHashMap<String, Object>();
            d.put("issuer", iss); d.put("authorization_endpoint", oidc + "/auth"); d.put("token_endpoint", oidc + "/token");
            d.put("jwks_uri", oidc + "/certs"); d.put("end_session_endpoint", oidc + "/logout");
            d.put("grant_types_supported", List.of("password", "client_credentials"));
            d.put("response_types_supported", List.of("code", "token", "id_token"));
            d.put("subject_types_supported", List.of("public"));
            d.put("id_token_signing_alg_values_supported", List.of("RS256"));
            d.put("token_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
            return send(ex, 200, d);
        }
        if ((m = ADMIN_USERS.matcher(path)).matches() && method.equals("GET")) return admin(ex, m.group(1), m.group(2));
        return send(ex, 404, Map.of("error", "not_found"));
    }

    // ---- token endpoint ----
    static int token(HttpExchange ex, String realm) throws Exception {
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = form.get("client_id"), secret = form.get("client_secret");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] cs = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = URLDecoder.decode(cs[0], StandardCharsets.UTF_8);
            secret = cs.length > 1 ? URLDecoder.decode(cs[1], StandardCharsets.UTF_8) : null;
        }
        String knownSecret = clientId == null ? null : CONF.getProperty("client." + clientId + ".secret");
        boolean publicClient = clientId != null && "true".equals(CONF.getProperty("client." + clientId + ".public"));
        if (knownSecret == null && !publicClient || secret != null && !secret.equals(knownSecret))
            return send(ex, 401, Map.of("error", "unauthorized_client", "error_description", "Invalid client or Invalid client credentials"));
        var claims = new LinkedHashMap<String, Object>();
        switch (String.valueOf(form.get("grant_type"))) {
            case "password" -> {
                String user = form.getOrDefault("username", "");
                if (!users().contains(user) || !CONF.getProperty(user + ".password").equals(form.get("password")))
                    return send(ex, 401, Map.of("error", "invalid_grant", "error_description", "Invalid user credentials"));
                claims.put("sub", CONF.getProperty(user + ".id"));
                claims.put("preferred_username", user);
                claims.put("given_name", CONF.getProperty(user + ".firstName", ""));
                claims.put("family_name", CONF.getProperty(user + ".lastName", ""));
                claims.put("name", (CONF.getProperty(user + ".firstName", "") + " " + CONF.getProperty(user + ".lastName", "")).trim());
                if (CONF.getProperty(user + ".email") != null) {
                    claims.put("email", CONF.getProperty(user + ".email"));
                    claims.put("email_verified", true);
                }
                claims.put("realm_access", Map.of("roles", roles(user)));
            }
            case "client_credentials" -> {
                // Any client with a configured secret gets a service-account token here, with no
                // check that service accounts are enabled for it, which Keycloak requires before
                // issuing one.
                if (knownSecret == null || secret == null)
                    return send(ex, 401, Map.of("error", "unauthorized_client", "error_description", "Client secret required"));
                claims.put("sub", CONF.getProperty("client." + clientId + ".serviceAccountId",
                        UUID.nameUUIDFromBytes(clientId.getBytes(StandardCharsets.UTF_8)).toString()));
                claims.put("preferred_username", "service-account-" + clientId);
                claims.put("client_id", clientId);
                claims.put("realm_access", Map.of("roles", List.of("offline_access", "uma_authorization")));
            }
            default -> { return send(ex, 400, Map.of("error", "unsupported_grant_type", "error_description", "Unsupported grant_type")); }
        }
        long now = Instant.now().getEpochSecond();
        var jwt = new LinkedHashMap<String, Object>();
        // Token lifetime is fixed at 3600 s and any scope sent in the request is ignored; Keycloak
        // uses the realm's configured lifespan and the requested scopes.
        jwt.put("exp", now + 3600); jwt.put("iat", now); jwt.put("jti", UUID.randomUUID().toString());
        jwt.put("iss", issuer(ex, realm)); jwt.put("aud", "account"); jwt.put("typ", "Bearer");
        jwt.put("azp", clientId); jwt.put("scope", "openid profile email");
        jwt.putAll(claims);
        var resp = new LinkedHashMap<String, Object>();
        // No refresh_token or id_token is issued, unlike Keycloak, which returns a refresh token
        // for the password grant and an id_token when openid is among the scopes.
        resp.put("access_token", sign(jwt)); resp.put("expires_in", 3600); resp.put("refresh_expires_in", 0);
        resp.put("token_type", "Bearer"); resp.put("not-before-policy", 0); resp.put("scope", "openid profile email");
        return send(ex, 200, resp);
    }

    static String sign(Map<String, Object> claims) throws GeneralSecurityException {
        String header = b64(json(Map.of("alg", "RS256", "typ", "JWT", "kid", KID)));
        String input = header + "." + b64(json(claims));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(keys.getPrivate());
        s.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + B64.encodeToString(s.sign());
    }

    static Map<String, Object> jwk() {
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        var k = new LinkedHashMap<String, Object>();
        k.put("kid", KID); k.put("kty", "RSA"); k.put("alg", "RS256"); k.put("use", "sig");
        k.put("n", B64.encodeToString(unsigned(pub.getModulus())));
        k.put("e", B64.encodeToString(unsigned(pub.getPublicExponent())));
        return k;
    }

    static byte[] unsigned(BigInteger i) {
        byte[] b = i.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    // Issuer follows the Host header so it matches the address the caller configured.
    static String issuer(HttpExchange ex, String realm) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port : host) + "/realms/" + realm;
    }

    // ---- admin API (read-only users) ----
    static int admin(HttpExchange ex, String realm, String idOrCount) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String payload = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? verify(auth.substring(7).trim()) : null;
        if (payload == null || !payload.contains("\"iss\":\"http://") || !payload.contains("/realms/" + realm + "\""))
            return send(ex, 401, Map.of("error", "HTTP 401 Unauthorized"));
        // Any service-account token passes regardless of its roles, whereas Keycloak requires a
        // realm-management role such as view-users for this API.
        if (!payload.contains("\"client_id\":\"")) // a user token is valid but lacks admin rights, as in Keycloak
            return send(ex, 403, Map.of("error", "HTTP 403 Forbidden"));
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        // Only the search parameter filters users; other Keycloak filters such as username, email
        // or exact are ignored.
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT).replace("*", "");
        List<String> found = users().stream().filter(u -> (u + " " + CONF.getProperty(u + ".email", "") + " "
                + CONF.getProperty(u + ".firstName", "") + " " + CONF.getProperty(u + ".lastName", ""))
                .toLowerCase(Locale.ROOT).contains(search)).toList();
        if ("count".equals(idOrCount)) return send(ex, 200, found.size());
        if (idOrCount != null) {
            for (String u : users()) if (CONF.getProperty(u + ".id").equals(idOrCount)) return send(ex, 200, rep(u));
            return send(ex, 404, Map.of("error", "User not found"));
        }
        int first = Integer.parseInt(q.getOrDefault("first", "0")), max = Integer.parseInt(q.getOrDefault("max", "100"));
        return send(ex, 200, found.stream().skip(Math.max(first, 0)).limit(Math.max(max, 0)).map(SigninStub::rep).toList());
    }

    static Map<String, Object> rep(String u) {
        var r = new LinkedHashMap<String, Object>();
        r.put("id", CONF.getProperty(u + ".id")); r.put("username", u);
        r.put("firstName", CONF.getProperty(u + ".firstName", "")); r.put("lastName", CONF.getProperty(u + ".lastName", ""));
        if (CONF.getProperty(u + ".email") != null) r.put("email", CONF.getProperty(u + ".email"));
        r.put("emailVerified", CONF.getProperty(u + ".email") != null); r.put("enabled", true);
        // The creation time is one fixed value and enabled is always true, not per-user data as
        // Keycloak returns.
        r.put("createdTimestamp", 1700000000000L);
        return r;
    }

    /** Returns the JWT payload JSON if the signature is ours and the token has not expired, else null. */
    static String verify(String jwt) {
        try {
            String[] p = jwt.split("\\.");
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(keys.getPublic());
            s.update((p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII));
            if (!s.verify(Base64.getUrlDecoder().decode(p[2]))) return null;
            String payload = new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
            Matcher exp = Pattern.compile("\"exp\":(\\d+)").matcher(payload);
            return exp.find() && Long.parseLong(exp.group(1)) > Instant.now().getEpochSecond() ? payload : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- helpers ----
    static List<String> users() {
        return CONF.stringPropertyNames().stream().filter(k -> k.endsWith(".password") && !k.startsWith("client."))
                .map(k -> k.substring(0, k.length() - ".password".length())).sorted().toList();
    }

    static List<String> roles(String user) {
        return Arrays.stream(CONF.getProperty(user + ".roles", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static String b64(String s) { return B64.encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static int send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = json(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        return status;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }
}
