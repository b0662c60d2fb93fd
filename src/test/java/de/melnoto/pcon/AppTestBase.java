package de.melnoto.pcon;

import de.melnoto.pcon.boot_app.PdmControlApp;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the program on a random port against the PostgreSQL database pcon_test, with the sign-in
 * stand-in of stubs/ started as its own process, and the roles of stubs/signin-roles.sql.
 */
@SpringBootTest(classes = PdmControlApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTestBase {

    static final int SIGNIN_PORT = freePort();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    private static boolean rolesSeeded;

    static {
        try {
            String java = ProcessHandle.current().info().command().orElse("java");
            Process signin = new ProcessBuilder(java, "stubs/SigninStub.java", String.valueOf(SIGNIN_PORT))
                    .redirectErrorStream(true).redirectOutput(new File("target/signin-stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(signin::destroy));
            for (int i = 0; i < 100 && !answers("http://127.0.0.1:" + SIGNIN_PORT + "/realms/pcon/protocol/openid-connect/certs"); i++) {
                Thread.sleep(200);
            }
        } catch (Exception e) {
            throw new IllegalStateException("sign-in stand-in did not start", e);
        }
    }

    @LocalServerPort
    int port;

    @Autowired
    DataSource dataSource;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("pcon.keycloak.url", () -> "http://127.0.0.1:" + SIGNIN_PORT);
        registry.add("spring.datasource.url", () -> "jdbc:postgresql://127.0.0.1:5432/pcon_test");
    }

    @BeforeEach
    void seedRoles() {
        if (!rolesSeeded) {
            new ResourceDatabasePopulator(new FileSystemResource("stubs/signin-roles.sql")).execute(dataSource);
            rolesSeeded = true;
        }
    }

    /** An access token of a user of the stand-in, by password grant. */
    static String token(String user) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + SIGNIN_PORT
                + "/realms/pcon/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=pcon-ui&username=" + user
                        + "&password=" + user)).build(), HttpResponse.BodyHandlers.ofString());
        Matcher m = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"").matcher(r.body());
        if (!m.find()) {
            throw new IllegalStateException("no token: " + r.body());
        }
        return m.group(1);
    }

    HttpResponse<String> get(String path, String bearer) throws Exception {
        return send(request(path).GET(), bearer == null ? null : "Bearer " + bearer);
    }

    HttpResponse<String> getBasic(String path, String user, String password) throws Exception {
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return send(request(path).GET(), "Basic " + basic);
    }

    HttpResponse<String> putJson(String path, String json, String bearer) throws Exception {
        return send(request(path).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(json)), "Bearer " + bearer);
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    private static HttpResponse<String> send(HttpRequest.Builder b, String authorization) throws Exception {
        if (authorization != null) {
            b.header("Authorization", authorization);
        }
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static boolean answers(String url) {
        try {
            return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding())
                    .statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
