// Stand-in for an S3-compatible object store (path-style): create bucket, put/get/head/delete object, list keys.
// Usage: java stubs/S3Stub.java [port] [storage dir] [bucket ...]   (defaults: 9000, stubs/s3-store)
// Objects are files <dir>/<bucket>/<key>; signatures are not checked; aws-chunked uploads are decoded.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public class S3Stub {

    private static Path root;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        root = Path.of(args.length > 1 ? args[1] : "stubs/s3-store").toAbsolutePath();
        Files.createDirectories(root);
        for (int i = 2; i < args.length; i++) {
            Files.createDirectories(root.resolve(args[i]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", S3Stub::handle);
        server.start();
        System.out.println("S3 stand-in on 127.0.0.1:" + port + ", storing in " + root);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            String[] parts = path.replaceFirst("^/", "").split("/", 2);
            String bucket = parts[0];
            String key = parts.length > 1 ? parts[1] : "";
            // A key containing ".." is refused with 400 here, though S3 accepts such keys; a
            // request to the root path, which S3 answers with a list of buckets, also gets 400.
            if (bucket.isEmpty() || bucket.contains("..") || key.contains("..")) {
                error(ex, 400, "InvalidRequest", "bad bucket or key");
                return;
            }
            Path bucketDir = root.resolve(bucket);
            String method = ex.getRequestMethod();
            if (key.isEmpty()) {
                bucketRequest(ex, method, bucket, bucketDir);
                return;
            }
            if (!Files.isDirectory(bucketDir)) {
                error(ex, 404, "NoSuchBucket", bucket);
                return;
            }
            Path file = bucketDir.resolve(key);
            switch (method) {
                // Only the body bytes are stored: Content-Type and x-amz-meta-* headers sent with
                // the PUT are dropped, while S3 keeps them and returns them on GET and HEAD.
                case "PUT" -> {
                    byte[] body = readBody(ex);
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                    ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                    send(ex, 200, null, new byte[0]);
                }
                case "GET", "HEAD" -> {
                    if (!Files.isRegularFile(file)) {
                        error(ex, 404, "NoSuchKey", key);
                        return;
                    }
                    byte[] body = Files.readAllBytes(file);
                    ex.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                    if (method.equals("HEAD")) {
                        ex.getResponseHeaders().add("Content-Length", Integer.toString(body.length));
                        ex.sendResponseHeaders(200, -1);
                        ex.close();
                    } else {
                        // GET always answers with application/octet-stream and the whole body; a
                        // Range header is ignored, whereas S3 returns the stored content type and
                        // honours ranges.
                        send(ex, 200, "application/octet-stream", body);
                    }
                }
                case "DELETE" -> {
                    Files.deleteIfExists(file);
                    send(ex, 204, null, null);
                }
                default -> error(ex, 405, "MethodNotAllowed", method);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "InternalError", String.valueOf(e.getMessage()));
        }
    }

    private static void bucketRequest(HttpExchange ex, String method, String bucket, Path bucketDir) throws IOException {
        switch (method) {
            case "PUT" -> {
                readBody(ex);
                Files.createDirectories(bucketDir);
                send(ex, 200, null, new byte[0]);
            }
            case "HEAD" -> {
                ex.sendResponseHeaders(Files.isDirectory(bucketDir) ? 200 : 404, -1);
                ex.close();
            }
            case "GET" -> {
                if (!Files.isDirectory(bucketDir)) {
                    error(ex, 404, "NoSuchBucket", bucket);
                    return;
                }
                String query = ex.getRequestURI().getQuery();
                String prefix = "";
                if (query != null) {
                    for (String p : query.split("&")) {
                        if (p.startsWith("prefix=")) {
                            prefix = URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8);
                        }
                    }
                }
                // The listing always returns every matching key with IsTruncated false, ignoring
                // delimiter, max-keys and continuation parameters, whereas S3 pages at 1000 keys;
                // each entry also lacks the LastModified and ETag that S3 includes.
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + bucket
                        + "</Name><Prefix>" + prefix + "</Prefix><IsTruncated>false</IsTruncated>");
                List<Path> files;
                try (Stream<Path> s = Files.walk(bucketDir)) {
                    files = s.filter(Files::isRegularFile).sorted().toList();
                }
                int count = 0;
                for (Path f : files) {
                    String k = bucketDir.relativize(f).toString().replace('\\', '/');
                    if (k.startsWith(prefix)) {
                        count++;
                        xml.append("<Contents><Key>").append(k).append("</Key><Size>").append(Files.size(f))
                                .append("</Size></Contents>");
                    }
                }
                xml.append("<KeyCount>").append(count).append("</KeyCount></ListBucketResult>");
                send(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            // DELETE on a bucket gives 405 here, while S3 deletes an empty bucket.
            default -> error(ex, 405, "MethodNotAllowed", method);
        }
    }

    /** Reads the body; decodes aws-chunked framing ("<hex size>[;ext]\r\n<data>\r\n ... 0\r\n<trailers>"). */
    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        boolean chunked = (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
        if (!chunked) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < raw.length) {
            int eol = indexOfCrlf(raw, pos);
            if (eol < 0) {
                throw new IOException("bad aws-chunked framing");
            }
            String header = new String(raw, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
            pos = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(raw, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrlf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static String md5(byte[] body) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>";
        send(ex, status, "application/xml", ex.getRequestMethod().equals("HEAD") ? null : xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
