// Stand-in for a parking machine (PDM): frames one S95 message text and sends it over TCP, UDP or HTTP, then prints the reply.
// Usage:
//   java stubs/PdmClient.java [--bad-crc] tcp|udp HOST:PORT 'PSA00042;GAC5;KAI60;' ['TEXT2;' ...]
//   java stubs/PdmClient.java http http://HOST:PORT/pdm/control/dispatch-s95/json '{"PSA":42,"GAC":5,"KAI":60}' [...]
//   java stubs/PdmClient.java --print [--bad-crc] 'PSA00042;GAC5;KAI60;' ...   (only prints the frames, sends nothing)
// Frame: 0x01 + text (UTF-8, ';' appended if missing) + "CRC" + 4 upper-case hex CRC-16 digits over the text + 0x03.
// TCP reads a reply up to 0x03, or FSI (hex) bytes for a file part, or what came before 10 s of silence; UDP prints
// every datagram until 2 s of silence. Non-text bytes print as \xNN. Exit 0 if every message got a reply, else 1.
import java.io.*; import java.net.*; import java.net.http.*; import java.nio.ByteBuffer; import java.nio.charset.*;
import java.time.Duration; import java.util.*;

public class PdmClient {
    static boolean badCrc;
    public static void main(String[] args) throws Exception {
        var opts = new HashSet<String>(); var pos = new ArrayList<String>();
        for (String a : args) (a.startsWith("--") ? opts : pos).add(a);
        badCrc = opts.remove("--bad-crc");
        boolean print = opts.remove("--print");
        if (print && pos.size() > 2 && List.of("tcp", "udp").contains(pos.get(0))) pos.subList(0, 2).clear();
        if (!opts.isEmpty() || pos.size() < (print ? 1 : 3) || !print && !List.of("tcp", "udp", "http").contains(pos.get(0))) {
            System.err.println("usage: java stubs/PdmClient.java [--bad-crc] [--print] tcp|udp|http HOST:PORT|URL TEXT|JSON ...");
            System.exit(2);
        }
        if (print) { for (String t : pos) System.out.println(escape(frame(t))); return; }
        String mode = pos.get(0), target = pos.get(1);
        List<String> msgs = pos.subList(2, pos.size());
        try { System.exit((mode.equals("tcp") ? tcp(target, msgs) : mode.equals("udp") ? udp(target, msgs) : http(target, msgs)) ? 0 : 1); }
        catch (Exception e) { System.err.println("error: " + e); System.exit(1); }
    }
    static int crc16(byte[] data) { // as Crc16Calculator: init 0xFFFF, no final XOR ("123456789" -> 6F91)
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            int t = (crc ^ (crc << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (t << 8) ^ (t << 3) ^ (t >> 4)) & 0xFFFF;
        }
        return crc;
    }
    static byte[] frame(String text) {
        byte[] b = (text.endsWith(";") ? text : text + ";").getBytes(StandardCharsets.UTF_8);
        var out = new ByteArrayOutputStream();
        out.write(1); out.writeBytes(b);
        out.writeBytes(String.format("CRC%04X", crc16(b) ^ (badCrc ? 0x5A5A : 0)).getBytes(StandardCharsets.US_ASCII)); out.write(3);
        return out.toByteArray();
    }
    static String escape(byte[] b) {
        String s; boolean utf8 = true;
        try { s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString(); }
        catch (CharacterCodingException e) { s = new String(b, StandardCharsets.ISO_8859_1); utf8 = false; }
        var sb = new StringBuilder();
        for (char c : s.toCharArray())
            if (c == '\\') sb.append("\\\\");
            else if (c < 0x20 || c == 0x7F || (!utf8 && c >= 0x80)) sb.append(String.format("\\x%02X", (int) c));
            else sb.append(c);
        return sb.toString();
    }
    static InetSocketAddress addr(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
    }
    static int fileLength(String text) { // FSI (hex length of a requested file part) or -1
        for (String tok : text.split(";"))
            if (tok.length() > 3 && tok.substring(0, 3).equalsIgnoreCase("FSI")) return Integer.parseInt(tok.substring(3), 16);
        return -1;
    }
    static boolean tcp(String target, List<String> msgs) throws IOException {
        boolean all = true;
        try (var s = new Socket()) {
            s.connect(addr(target), 5000); s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            for (String m : msgs) {
                System.out.println(">>> " + escape(frame(m)));
                s.getOutputStream().write(frame(m));
                int want = fileLength(m), b = 0;
                var reply = new ByteArrayOutputStream(); String end;
                try {
                    while ((want < 0 ? b != 3 : reply.size() < want) && (b = in.read()) != -1) reply.write(b);
                    end = b == -1 ? "connection closed" : want < 0 ? "0x03" : want + " bytes";
                } catch (SocketTimeoutException e) { end = "timeout"; }
                System.out.println("<<< " + escape(reply.toByteArray()) + "   [" + end + "]");
                all &= reply.size() > 0;
                if (b == -1) return false;
            }
        }
        return all;
    }
    static boolean udp(String target, List<String> msgs) throws IOException {
        boolean all = true;
        try (var s = new DatagramSocket()) {
            s.setSoTimeout(2000);
            for (String m : msgs) {
                byte[] f = frame(m);
                if (f.length > 1024) System.err.println("warning: frame is " + f.length + " B, the server reads only 1024 B");
                System.out.println(">>> " + escape(f));
                s.send(new DatagramPacket(f, f.length, addr(target)));
                int n = 0;
                try {
                    for (var p = new DatagramPacket(new byte[65535], 65535); ; n++, p.setLength(65535)) {
                        s.receive(p);
                        System.out.println("<<< [" + p.getSocketAddress() + ", " + p.getLength() + " B] "
                                + escape(Arrays.copyOf(p.getData(), p.getLength())));
                    }
                } catch (SocketTimeoutException e) { if (n == 0) { System.out.println("<<< no reply within 2 s"); all = false; } }
            }
        }
        return all;
    }
    static boolean http(String url, List<String> bodies) throws IOException, InterruptedException {
        var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        for (String body : bodies) {
            var req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            System.out.println(">>> POST " + url + " " + body);
            var resp = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
            System.out.println("<<< " + resp.statusCode() + " " + resp.headers().firstValue("Content-Type").orElse("(no content type)"));
            resp.headers().map().forEach((k, v) -> { if (k.toLowerCase().startsWith("rtb-")) System.out.println("<<< " + k + ": " + v); });
            System.out.println("<<< " + escape(resp.body()));
        }
        return true;
    }
}
