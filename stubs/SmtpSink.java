// Stand-in for the mail server (SMTP); not a real mail server. For local development and tests only.
// Accepts every message without auth or TLS and saves it as a .eml file; nothing is delivered.
// Run: java stubs/SmtpSink.java [port] [folder]   (or env SMTP_PORT, SMTP_OUT; defaults 2525, stubs/mail-out)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves each loopback connection on its own virtual thread, keeps the sender and recipients of
 * the current transaction per session, and writes each DATA body, with leading dots unstuffed, to
 * a file named by timestamp and shared counter.
 */
public class SmtpSink {
    static final AtomicInteger COUNTER = new AtomicInteger();
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    static Path out;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : env("SMTP_PORT", "2525"));
        out = Files.createDirectories(Path.of(args.length > 1 ? args[1] : env("SMTP_OUT", "stubs/mail-out")));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("SMTP sink on 127.0.0.1:" + port + ", saving to " + out.toAbsolutePath());
            while (true) {
                Socket s = server.accept();
                Thread.ofVirtual().start(() -> session(s));
            }
        }
    }

    static String env(String name, String dflt) { String v = System.getenv(name); return v == null || v.isBlank() ? dflt : v; }

    static void session(Socket socket) {
        // ISO-8859-1 passes every byte through unchanged, so 8-bit message bodies are saved as sent.
        try (socket;
             var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
             var w = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1), true)) {
            reply(w, "220 localhost SMTP sink ready");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                // Commands are matched on their first four characters only, with arguments
                // unchecked, so "MAILBOX" counts as MAIL; a real SMTP server answers malformed
                // commands with 501.
                String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase(Locale.ROOT) : line.toUpperCase(Locale.ROOT);
                switch (cmd) {
                    case "EHLO" -> reply(w, "250-localhost\r\n250-8BITMIME\r\n250-SMTPUTF8\r\n250 HELP");
                    case "HELO" -> reply(w, "250 localhost");
                    case "MAIL" -> { from = address(line); to.clear(); reply(w, "250 OK"); }
                    case "RCPT" -> {
                        if (from == null) { reply(w, "503 MAIL first"); continue; }
                        to.add(address(line));
                        reply(w, "250 OK");
                    }
                    case "DATA" -> {
                        if (from == null || to.isEmpty()) { reply(w, "503 MAIL and RCPT first"); continue; }
                        reply(w, "354 End data with <CR><LF>.<CR><LF>");
                        StringBuilder msg = new StringBuilder();
                        while ((line = in.readLine()) != null && !line.equals(".")) {
                            msg.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                        }
                        if (line == null) return;
                        save(from, to, msg.toString());
                        reply(w, "250 OK queued");
                        from = null;
                        to.clear();
                    }
                    case "RSET" -> { from = null; to.clear(); reply(w, "250 OK"); }
                    case "NOOP" -> reply(w, "250 OK");
                    case "QUIT" -> { reply(w, "221 Bye"); return; }
                    default -> reply(w, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            System.out.println("session error: " + e);
        }
    }

    static void reply(PrintWriter w, String text) { w.print(text + "\r\n"); w.flush(); }

    /** Text between the angle brackets of "MAIL FROM:<a@b> SIZE=1", or the text after the colon. */
    static String address(String line) {
        int lt = line.indexOf('<'), gt = line.indexOf('>', lt + 1);
        if (lt >= 0 && gt > lt) return line.substring(lt + 1, gt);
        return line.substring(line.indexOf(':') + 1).trim();
    }

    static void save(String from, List<String> to, String msg) throws IOException {
        String name = STAMP.format(LocalDateTime.now()) + "-" + String.format("%04d", COUNTER.incrementAndGet()) + ".eml";
        // The body is saved exactly as received, whereas a real SMTP server prepends a Received
        // trace header.
        Files.write(out.resolve(name), msg.getBytes(StandardCharsets.ISO_8859_1));
        String subject = msg.lines().takeWhile(l -> !l.isEmpty())
                .filter(l -> l.regionMatches(true, 0, "Subject:", 0, 8)).map(l -> l.substring(8).trim()).findFirst().orElse("");
        System.out.println(LocalDateTime.now() + " mail " + name + " from=" + from + " to=" + to + " subject=" + subject);
    }
}
