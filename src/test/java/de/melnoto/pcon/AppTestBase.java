package de.melnoto.pcon;

import de.melnoto.pcon.boot_app.PdmControlApp;
import de.melnoto.pcon.core.integration.ServerResponseJson;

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
 * Runs the program on a random port against the PostgreSQL database pcon_test (or the system
 * property pcon.test.db), with the stand-ins of stubs/ started as processes and the settings
 * pointing at them, and the roles of stubs/signin-roles.sql. All test classes share this program.
 */
@SpringBootTest(classes = PdmControlApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTestBase {

    static final int SIGNIN_PORT = freePort();
    static final int SMTP_PORT = freePort();
    static final int SMS_PORT = freePort();
    static final int PDM_PORT = freePort();
    static final int S3_PORT = freePort();
    static final int PARTNER1_PORT = freePort();
    static final int PARTNER2_PORT = freePort();
    static final File MAIL_OUT = new File("target/test-mail");
    static final File SMS_OUT = new File("target/test-sms");
    static final HttpClient HTTP = HttpClient.newHttpClient();
    private static boolean rolesSeeded;

    static {
        try {
            stub("SigninStub", SIGNIN_PORT);
            stub("SmtpSink", SMTP_PORT, MAIL_OUT.getPath());
            stub("SmsGatewayStub", SMS_PORT, "pcon", "secret", SMS_OUT.getPath());
            stub("S3Stub", S3_PORT, "target/test-s3", "pcon-cfg");
            stub("AwcToWesPartnerStub", PARTNER1_PORT);
            stub("PartnerStub", PARTNER2_PORT);
            for (int i = 0; i < 100 && !answers("http://127.0.0.1:" + SIGNIN_PORT + "/realms/pcon/protocol/openid-connect/certs"); i++) {
                Thread.sleep(200);
            }
            for (int port : new int[] {S3_PORT, PARTNER1_PORT, PARTNER2_PORT}) {
                for (int i = 0; i < 100 && !listens(port); i++) {
                    Thread.sleep(200);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    private static void stub(String name, Object... args) throws Exception {
        var cmd = new java.util.ArrayList<>(java.util.List.of(
                ProcessHandle.current().info().command().orElse("java"), "stubs/" + name + ".java"));
        for (Object a : args) {
            cmd.add(String.valueOf(a));
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target/" + name + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }

    @LocalServerPort
    int port;

    @Autowired
    DataSource dataSource;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("pcon.keycloak.url", () -> "http://127.0.0.1:" + SIGNIN_PORT);
        registry.add("spring.datasource.url",
                () -> "jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("pcon.test.db", "pcon_test"));
        registry.add("spring.mail.port", () -> SMTP_PORT);
        registry.add("pcon.sms-gateway.url", () -> "http://127.0.0.1:" + SMS_PORT + "/");
        registry.add("pcon.pdm.input.tcp-port", () -> PDM_PORT);
        registry.add("pcon.pdm.input.udp-port", () -> PDM_PORT);
        registry.add("pcon.cloud.features.enable-s95-over-http", () -> "true");
        registry.add("spring.cloud.aws.s3.enabled", () -> "true");
        registry.add("spring.cloud.aws.s3.endpoint", () -> "http://127.0.0.1:" + S3_PORT);
        registry.add("spring.cloud.aws.s3.path-style-access-enabled", () -> "true");
        registry.add("spring.cloud.aws.region.static", () -> "eu-central-1");
        registry.add("spring.cloud.aws.credentials.access-key", () -> "pcon");
        registry.add("spring.cloud.aws.credentials.secret-key", () -> "secret");
        registry.add("pcon.cloud.s3.bucket-name", () -> "pcon-cfg");
        String partner1 = "http://127.0.0.1:" + PARTNER1_PORT;
        registry.add("pcon.partner.awc.url", () -> partner1 + "/awc/api/pass/scan/");
        registry.add("pcon.partner.feratel.api-base", () -> partner1 + "/feratel");
        registry.add("pcon.partner.feratel.auth-uri", () -> partner1 + "/feratel/token");
        String partner2 = "http://127.0.0.1:" + PARTNER2_PORT;
        registry.add("pcon.partner.rao.url", () -> partner2 + "/rao");
        registry.add("pcon.partner.satispay.url", () -> partner2 + "/satispay/");
        registry.add("pcon.partner.pagopa.url", () -> partner2 + "/pagopa");
        registry.add("pcon.partner.scs.url", () -> partner2 + "/scs");
        registry.add("pcon.partner.tranzila.pay-url", () -> partner2 + "/tranzila/pay");
        registry.add("pcon.partner.tranzila.refund-url", () -> partner2 + "/tranzila/refund");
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

    /** Sends framed messages as a machine does, over one TCP connection, and returns the reply texts. */
    static java.util.List<String> tcp(String... texts) throws Exception {
        var replies = new java.util.ArrayList<String>();
        try (var socket = new java.net.Socket("127.0.0.1", PDM_PORT)) {
            socket.setSoTimeout(10000);
            for (String text : texts) {
                socket.getOutputStream().write(ServerResponseJson.makeBinaryMessage(text, true));
                var reply = new java.io.ByteArrayOutputStream();
                for (int b = socket.getInputStream().read(); b >= 0 && b != 3; b = socket.getInputStream().read()) {
                    reply.write(b);
                }
                replies.add(reply.toString(StandardCharsets.UTF_8).replace("\u0001", ""));
            }
        }
        return replies;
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

    HttpResponse<String> postJson(String path, String json, String bearer) throws Exception {
        return send(request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)), bearer == null ? null : "Bearer " + bearer);
    }

    HttpResponse<String> delete(String path, String bearer) throws Exception {
        return send(request(path).DELETE(), "Bearer " + bearer);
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

    private static boolean listens(int port) {
        try (var socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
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
