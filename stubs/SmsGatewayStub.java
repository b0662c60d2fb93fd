// Stand-in for the SMS gateway (an outside service); not the real service.
// For local development and tests only. Takes the form POST that Lox24SmsService sends (at any path), checks
// it and answers in the XML shape GwXmlResponseRoot reads; nothing is delivered, each accepted message is
// appended to messages.log.
// Run: java stubs/SmsGatewayStub.java [port] [account] [password] [folder]
//      (or env SMS_PORT, SMS_ACCOUNT, SMS_PASSWORD, SMS_OUT; defaults 8190, pcon, secret, stubs/sms-out)
// Answer codes: 100 sent (with info: msgId, cost, text); 200 account, password or service wrong;
// 201 no text; 202 recipient missing or not a phone number (digits, optional leading +);
// 203 text longer than 1520 characters; 290 not a POST with action=send.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

public class SmsGatewayStub {
    static final AtomicLong MSG_ID = new AtomicLong();
    static String account, passwordMd5;
    static Path log;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(arg(args, 0, "SMS_PORT", "8190"));
        account = arg(args, 1, "SMS_ACCOUNT", "pcon");
        passwordMd5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest(arg(args, 2, "SMS_PASSWORD", "secret").getBytes(StandardCharsets.UTF_8)));
        log = Files.createDirectories(Path.of(arg(args, 3, "SMS_OUT", "stubs/sms-out"))).resolve("messages.log");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/", SmsGatewayStub::handle);
        server.start();
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + port + ", account " + account + ", log " + log.toAbsolutePath());
    }

    static String arg(String[] args, int i, String env, String dflt) {
        if (args.length > i && !args[i].isBlank()) return args[i];
        String v = System.getenv(env);
        return v == null || v.isBlank() ? dflt : v;
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String to = f.getOrDefault("to", ""), text = f.getOrDefault("text", ""), service = f.getOrDefault("service", "");
            String answer;
            if (!"POST".equals(ex.getRequestMethod()) || !"send".equals(f.get("action"))) answer = error(290, "Unsupported request: only POST with action=send");
            else if (!account.equals(f.get("konto")) || !passwordMd5.equalsIgnoreCase(f.getOrDefault("password", ""))
                    || service.isBlank()) answer = error(200, "Account, password or service wrong");
            else if (text.isEmpty()) answer = error(201, "No text");
            else if (!to.matches("\\+?\\d+")) answer = error(202, "Recipient missing or not a phone number");
            else if (text.length() > 1520) answer = error(203, "Text too long (>1520 characters)");
            else {
                long id = MSG_ID.incrementAndGet();
                String line = LocalDateTime.now().withNano(0) + "\t" + to + "\t" + service + "\t" + text.replace("\r", "\\r").replace("\n", "\\n");
                synchronized (SmsGatewayStub.class) { Files.writeString(log, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
                System.out.println(line);
                answer = "<code>100</code><description>SMS accepted</description><info><msgId>" + id
                        + "</msgId><cost>0.00</cost><text>" + xml(text) + "</text></info>";
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<answer>" + answer + "</answer>\n").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    static String error(int code, String description) {
        System.out.println("rejected: " + code + " " + description);
        return "<code>" + code + "</code><description>" + description + "</description>";
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
