// Stand-in for the partner servers of AWC, Brain Behind, EasyPark, Feratel, FTT, HKS, IPC and WES (one path prefix each); not a rebuild of them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Usage: java stubs/AwcToWesPartnerStub.java [port]. Base URLs (port P):
 * AWC http://127.0.0.1:P/awc/api/pass/scan/ (X-API-Key awc-key); Brain Behind http://127.0.0.1:P/bb/
 * (provider pdm-user, password web-pass, password3 qr-pass, encryption key api-pass/salt-1234);
 * EasyPark http://127.0.0.1:P/easypark (gateway .../easypark/api/get-jwt, refresh token ep-refresh, areas 4711 4712);
 * Feratel http://127.0.0.1:P/feratel (token .../feratel/token: pcon-client/client-secret, pdm/pdm-pass; tenant t1, checkpoint cp1,
 * services bonus100 bonus50); FTT http://127.0.0.1:P/ftt/register (Authorization ftt-key, provider PRV-1, zones Z-100 Z-200);
 * HKS http://127.0.0.1:P/hks (Basic hks/hks-pass); IPC http://127.0.0.1:P/ipc (Bearer ipc-token, zones IPC-Z1 IPC-Z2);
 * WES http://127.0.0.1:P/wes/validate. Each request line and body is printed.
 */
@SuppressWarnings("unchecked")
public class AwcToWesPartnerStub {

    record Reply(int status, Object body) {}

    static final AtomicInteger SEQ = new AtomicInteger(1000);
    // AWC passes: holder and the locations they are valid at (empty = everywhere)
    static final Map<String, List<String>> AWC_PASSES = Map.of("AWC-1001", List.of(), "AWC-2002", List.of("LOC-OBERSTDORF"));
    static final Map<String, Integer> AWC_SCANS = new HashMap<>();
    // Brain Behind: card -> balance in cents (null = blocked); QR codes -> uses left
    static final Map<String, Integer> BB_BALANCE = new HashMap<>(Map.of("BB-100", 1250, "BB-300", 80));
    static final Set<String> BB_BLOCKED = Set.of("BB-666");
    static final Map<String, Integer> BB_QR = new HashMap<>(Map.of("QR-7", 1));
    // EasyPark: issued tokens, known areas, parkings per plate
    static final Set<String> EP_TOKENS = new HashSet<>();
    static final Set<Integer> EP_AREAS = Set.of(4711, 4712);
    static final Map<String, List<Map<String, Object>>> EP_PARKINGS = new HashMap<>();
    static final Set<String> EP_IDS = new HashSet<>();
    // Feratel: card -> services assigned ("" = card valid at the checkpoint); used services
    static final Set<String> FER_TOKENS = new HashSet<>();
    static final Map<String, Set<String>> FER_CARDS = Map.of("FC-1", Set.of("", "bonus100"), "FC-2", Set.of("", "bonus50"),
            "FC-3", Set.of(""));
    static final Set<String> FER_USED = new HashSet<>();
    // FTT: registered PayIDs
    static final Set<String> FTT_PAYIDS = new HashSet<>();
    // HKS: catalog and receipts
    static final List<Map<String, Object>> HKS_CATALOG = List.of(
            Map.of("Id", "1", "Number", "A-100", "UnitPrice", 2.5, "ShortText", "Tageskarte", "Description", "Parken 1 Tag",
                    "VATSplitting", "none", "VATRates", List.of(19)),
            Map.of("Id", "2", "Number", "A-200", "UnitPrice", 12.0, "ShortText", "Wochenkarte", "Description", "Parken 7 Tage",
                    "VATSplitting", "none", "VATRates", List.of(19)));
    static final Map<String, List<Map<String, Object>>> HKS_RECEIPTS = new HashMap<>();
    // IPC: registered (terminal, request id)
    static final Set<String> IPC_REQUESTS = new HashSet<>();
    static final Set<String> IPC_ZONES = Set.of("IPC-Z1", "IPC-Z2");
    // WES: user -> [fare, first bay, last bay]; occupied bays
    static final Map<String, List<Object>> WES_USERS = Map.of("WES-1", List.of("Anwohner", 1, 50), "WES-2", List.of("Gewerbe", 100, 120));

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8231;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AwcToWesPartnerStub::handle);
        server.start();
        System.out.println("Partner stand-in on port " + port);
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        Reply r;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] p = path.substring(1).split("/");
            r = switch (p[0]) {
                case "awc" -> awc(ex, q);
                case "bb" -> brainBehind(ex, p[p.length - 1], (Map<String, Object>) unwrap(parse(body)));
                case "easypark" -> easyPark(ex, path, p, body);
                case "feratel" -> feratel(ex, p, q, body);
                case "ftt" -> ftt(ex, (Map<String, Object>) parse(body));
                case "hks" -> hks(ex, path, body);
                case "ipc" -> ipc(ex, (Map<String, Object>) parse(body));
                case "wes" -> wes((Map<String, Object>) parse(body));
                default -> new Reply(404, Map.of("error", "unknown path " + path));
            };
        } catch (RuntimeException e) {
            r = new Reply(400, Map.of("error", String.valueOf(e)));
        }
        byte[] out = json(r.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static Object unwrap(Object o) {
        return o instanceof Map<?, ?> m && m.size() == 1 && m.get("req") != null ? m.get("req") : o;
    }

    // ---- AWC: GET ?pass&mode&location_code
    static Reply awc(HttpExchange ex, Map<String, String> q) {
        if (!"awc-key".equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
            return new Reply(401, Map.of("error", "invalid API key"));
        }
        List<String> locations = AWC_PASSES.get(q.get("pass"));
        if (locations == null) {
            return new Reply(404, Map.of("error", "pass not found"));
        }
        String location = q.get("location_code");
        boolean valid = locations.isEmpty() || locations.contains(location);
        int scans = AWC_SCANS.merge(q.get("pass"), 1, Integer::sum);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("pass", q.get("pass"));
        res.put("valid", valid);
        res.put("location_code", location);
        res.put("mode", q.getOrDefault("mode", "check"));
        res.put("scans", scans);
        return new Reply(200, res);
    }

    // ---- Brain Behind
    static Reply brainBehind(HttpExchange ex, String service, Map<String, Object> req) throws RuntimeException {
        var h = ex.getRequestHeaders();
        if (service.equals("CU_Service")) {
            if (!"qr-pass".equals(h.getFirst("password"))) {
                return new Reply(500, Map.of("Message", "Authentication failed", "StackTrace", "", "ExceptionType", "AuthException"));
            }
            String code = String.valueOf(req.get("CardId"));
            Integer left = BB_QR.get(code);
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("IntegratorID", String.valueOf(req.get("IntegratorId")));
            d.put("RequestID", req.get("RequestId"));
            if (left == null) {
                d.put("StatusCode", 2);
                d.put("StatusText", "Unknown code");
            } else if (left == 0) {
                d.put("StatusCode", 3);
                d.put("StatusText", "Code already used");
            } else {
                BB_QR.put(code, left - 1);
                d.put("StatusCode", 0);
                d.put("StatusText", "OK");
                d.put("ProgramName", "Kino-Bonus");
                d.put("Message", b64("Freie Ausfahrt", StandardCharsets.UTF_8));
                d.put("Receipt", b64("Kino-Bonus " + code + " eingelöst", StandardCharsets.UTF_8));
            }
            return new Reply(200, Map.of("d", d));
        }
        if (!"pdm-user".equals(h.getFirst("provider")) || !"web-pass".equals(h.getFirst("password"))) {
            return new Reply(500, Map.of("Message", "Authentication failed", "StackTrace", "", "ExceptionType", "AuthException"));
        }
        String card = String.valueOf(req.get("CardID"));
        Map<String, Object> d = new LinkedHashMap<>();
        if (service.equals("CU_Check_Balance_Array")) {
            Integer balance = BB_BALANCE.get(card);
            d.put("PIN", false);
            if (balance == null || BB_BLOCKED.contains(card)) {
                d.put("status", "ERROR");
                d.put("errorMessage", balance == null ? "Card unknown" : "Card blocked");
                d.put("errorCode", balance == null ? "17" : "18");
                d.put("CU_Guthaben_Array", List.of());
            } else {
                d.put("status", "OK");
                d.put("CU_Guthaben_Array", List.of(Map.of("TerminalgroupID", "TG1", "value", balance, "valueType", "amount",
                        "description", "Guthaben", "Currency", "EUR", "config", "1|2")));
            }
            return new Reply(200, Map.of("d", d));
        }
        // CU_Consume_Voucher_Terminalgroup: Value in cents, Encryption = AES(provider + Value)
        int value = Integer.parseInt(String.valueOf(req.get("Value")));
        Integer balance = BB_BALANCE.get(card);
        d.put("RequestID", "BB-" + SEQ.incrementAndGet());
        String expected = "pdm-user" + ("add".equals(req.get("UseCase")) && value != 0 ? "-" : "") + value;
        String error = null;
        if (!expected.equals(decrypt(String.valueOf(req.get("Encryption"))))) {
            error = "Encryption check failed";
        } else if (balance == null) {
            error = "Card unknown";
        } else if ("redeem".equals(req.get("UseCase")) && balance < value) {
            error = "Insufficient balance";
        }
        if (error != null) {
            d.put("status", "ERROR");
            d.put("error", error);
        } else {
            balance += "redeem".equals(req.get("UseCase")) ? -value : value;
            BB_BALANCE.put(card, balance);
            d.put("status", "OK");
            d.put("message", b64("Neuer Stand: %d,%02d EUR".formatted(balance / 100, balance % 100), StandardCharsets.UTF_16));
            d.put("receipt", b64("Karte " + card + ": " + req.get("UseCase") + " " + value, StandardCharsets.UTF_16));
        }
        return new Reply(200, Map.of("d", d));
    }

    static String decrypt(String b64) {
        try {
            byte[] kiv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec("api-pass".toCharArray(),
                    "salt-1234".getBytes(StandardCharsets.UTF_16LE), 1000, 48 * 8)).getEncoded();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kiv, 0, 32, "AES"), new IvParameterSpec(kiv, 32, 16));
            byte[] plain = c.doFinal(Base64.getDecoder().decode(b64));
            return new String(plain, 2, plain.length - 2, StandardCharsets.UTF_16LE);
        } catch (Exception e) {
            return "undecryptable";
        }
    }

    static String b64(String s, java.nio.charset.Charset cs) {
        return Base64.getEncoder().encodeToString(s.getBytes(cs));
    }

    // ---- EasyPark
    static Reply easyPark(HttpExchange ex, String path, String[] p, String body) {
        if (path.endsWith("/api/get-jwt")) {
            if (!"ep-refresh".equals(((Map<?, ?>) parse(body)).get("refreshToken"))) {
                return new Reply(401, Map.of("error", "invalid refresh token"));
            }
            String token = "ep-jwt-" + SEQ.incrementAndGet();
            EP_TOKENS.add(token);
            return new Reply(200, Map.of("idToken", token, "validUntilDate", OffsetDateTime.now().plusHours(1).toString()));
        }
        String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("X-Authorization"), "");
        if (!EP_TOKENS.contains(auth.replaceFirst("^Bearer\\s+", ""))) {
            return new Reply(401, Map.of("status", "UNAUTHORIZED"));
        }
        if (path.endsWith("/parkings/import")) {
            Map<String, Object> req = (Map<String, Object>) parse(body);
            Object areaNo = req.get("areaNo");
            String plate = (String) req.get("licenseNumber");
            String error = !(areaNo instanceof Number n && EP_AREAS.contains(n.intValue())) ? "Unknown area " + areaNo
                    : plate == null || plate.isBlank() ? "License number missing"
                    : !EP_IDS.add(String.valueOf(req.get("externalParkingId"))) ? "Parking already imported" : null;
            if (error != null) {
                return new Reply(200, Map.of("status", "FAILED", "userErrorString", error, "techErrorString", error));
            }
            EP_PARKINGS.computeIfAbsent(plate + "/" + areaNo, k -> new ArrayList<>()).add(Map.of("id", SEQ.incrementAndGet(),
                    "startDate", req.get("startDate"), "endDate", req.get("endDate"), "onGoing", false,
                    "areaNr", areaNo, "price", req.get("parkingFeeInclusiveVAT")));
            return new Reply(200, Map.of("status", "SUCCESS_OK"));
        }
        // .../previous/v2/licenseplate/{lpn}/country/{cc}/areano/{n}: free time 60 min a day, less today's minutes
        String plate = p[8];
        int areaNo = Integer.parseInt(p[12]);
        if (!EP_AREAS.contains(areaNo)) {
            return new Reply(200, Map.of("status", "FAILED", "userErrorString", "Unknown area " + areaNo, "transactions", List.of()));
        }
        List<Map<String, Object>> parkings = EP_PARKINGS.getOrDefault(plate + "/" + areaNo, List.of());
        if (parkings.isEmpty()) {
            return new Reply(200, Map.of("status", "NO_PREVIOUS_PARKING", "userErrorString", "No previous parking found",
                    "transactions", List.of(), "freeTime", Map.of("remainingFreeTime", 60, "totalFreeTimeForArea", 60)));
        }
        long minutes = 0;
        for (var t : parkings) {
            minutes += Duration.between(OffsetDateTime.parse((String) t.get("startDate")),
                    OffsetDateTime.parse((String) t.get("endDate"))).toMinutes();
        }
        return new Reply(200, Map.of("status", "SUCCESS_OK", "transactions", parkings,
                "freeTime", Map.of("remainingFreeTime", Math.max(0, 60 - minutes), "totalFreeTimeForArea", 60)));
    }

    // ---- Feratel
    static Reply feratel(HttpExchange ex, String[] p, Map<String, String> q, String body) {
        if (p[1].equals("token")) {
            Map<String, String> f = query(body);
            if (!"pcon-client".equals(f.get("client_id")) || !"client-secret".equals(f.get("client_secret"))
                    || !"pdm".equals(f.get("username")) || !"pdm-pass".equals(f.get("password"))) {
                return new Reply(401, Map.of("error", "invalid_grant"));
            }
            String token = "fer-" + SEQ.incrementAndGet();
            FER_TOKENS.add(token);
            return new Reply(200, Map.of("access_token", token, "expires_in", 300, "refresh_expires_in", 1800,
                    "refresh_token", "r" + token, "token_type", "Bearer"));
        }
        String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
        if (!FER_TOKENS.contains(auth.replaceFirst("^Bearer ", ""))) {
            return new Reply(401, Map.of("error", "invalid token"));
        }
        // /feratel/v1/{tenant}/secure/checkpoints/{checkpoint}/check[/{service}]
        if (!p[2].equals("t1") || !p[5].equals("cp1")) {
            return new Reply(404, Map.of("error", "unknown tenant or checkpoint"));
        }
        String service = p.length > 7 ? p[7] : "";
        String card = q.get("identifier");
        Set<String> services = FER_CARDS.getOrDefault(card, Set.of());
        boolean assigned = services.contains(service);
        String name = service.isEmpty() ? (assigned ? "Karte gültig" : "Karte ungültig")
                : assigned ? "Bonus " + service : "Kein Bonus";
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("valid", assigned);
        res.put("checkState", Map.of("translations", List.of(Map.of("language", "de", "name", name),
                Map.of("language", "en", "name", name.replace("Karte gültig", "Card valid").replace("Kein", "No")))));
        if (ex.getRequestMethod().equals("POST")) {
            if (service.isEmpty() && assigned) {
                res.put("identification", Map.of("idNumber", new java.math.BigInteger("90000000000000000" + card.substring(3))));
            }
            if (!service.isEmpty() && assigned && !FER_USED.add(card + "/" + service)) {
                return new Reply(409, Map.of("valid", false, "checkState", Map.of("translations",
                        List.of(Map.of("language", "de", "name", "Bonus bereits verwendet")))));
            }
            return new Reply(200, res);
        }
        return new Reply(assigned ? 200 : 401, res);
    }

    // ---- FTT
    static Reply ftt(HttpExchange ex, Map<String, Object> req) {
        if (!"ftt-key".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return new Reply(401, Map.of("Status", "ERR", "ErrorCode", "401", "ErrorCommand", "Not authorized"));
        }
        String error = !"PRV-1".equals(req.get("ProviderID")) ? "Unknown provider"
                : !Set.of("Z-100", "Z-200").contains(req.get("Zone")) ? "Unknown zone '" + req.get("Zone") + "'"
                : !FTT_PAYIDS.add(String.valueOf(req.get("PayID"))) ? "Duplicate PayID " + req.get("PayID") : null;
        if (error != null) {
            return new Reply(200, Map.of("Status", "ERR", "ErrorCode", "E" + (10 + error.length() % 10), "ErrorCommand", error));
        }
        return new Reply(200, Map.of("Status", "OK", "UPPID", SEQ.incrementAndGet()));
    }

    // ---- HKS
    static Reply hks(HttpExchange ex, String path, String body) {
        String expected = "Basic " + Base64.getEncoder().encodeToString("hks:hks-pass".getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return new Reply(401, Map.of("Message", "Unauthorized"));
        }
        if (path.endsWith("/catalog")) {
            return new Reply(200, Map.of("CatalogArticles", HKS_CATALOG));
        }
        Map<String, Object> req = (Map<String, Object>) parse(body);
        if (path.endsWith("/pos/sale")) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) req.get("ItemsToSale");
            if (items == null || items.isEmpty()) {
                return new Reply(400, Map.of("Message", "No items to sell"));
            }
            String receipt = "R-" + SEQ.incrementAndGet();
            List<Map<String, Object>> responses = new ArrayList<>();
            List<Map<String, Object>> booked = new ArrayList<>();
            for (var item : items) {
                var article = HKS_CATALOG.stream().filter(a -> a.get("Number").equals(item.get("ArticleId"))).findAny();
                Map<String, Object> res = new LinkedHashMap<>();
                res.put("Id", item.get("Id"));
                res.put("HardwareSerial", item.get("HardwareSerial"));
                if (article.isPresent()) {
                    int amount = ((Number) item.get("Amount")).intValue();
                    res.put("ResultCode", 0);
                    res.put("MediumNumber", SEQ.incrementAndGet());
                    booked.add(Map.of("ArticleNumber", article.get().get("Number"), "ShortText", article.get().get("ShortText"),
                            "Amount", amount, "OriginalAmount", amount,
                            "Price", amount * ((Number) article.get().get("UnitPrice")).doubleValue()));
                } else {
                    res.put("ResultCode", 2);
                    res.put("ErrorMessage", "Unknown article " + item.get("ArticleId"));
                }
                responses.add(res);
            }
            if (booked.isEmpty()) {
                return new Reply(422, Map.of("Message", "No article sold", "SaleItemResponses", responses));
            }
            HKS_RECEIPTS.put(receipt, booked);
            return new Reply(200, Map.of("ReceiptNumber", receipt, "SaleItemResponses", responses));
        }
        // /pos/cancellation/receipt
        String receipt = String.valueOf(req.get("ReceiptNumber"));
        List<Map<String, Object>> booked = HKS_RECEIPTS.remove(receipt);
        if (booked == null) {
            return new Reply(404, Map.of("Message", "Receipt " + receipt + " not found or already cancelled"));
        }
        return new Reply(200, Map.of("ReceiptNumber", receipt, "CancelMode", 1, "CanceledBookings", booked));
    }

    // ---- IPC
    static Reply ipc(HttpExchange ex, Map<String, Object> req) {
        if (!"Bearer ipc-token".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return new Reply(401, Map.of("error", "Unauthorized"));
        }
        if (!IPC_ZONES.contains(req.get("Zone"))) {
            return new Reply(422, Map.of("error", "Unknown zone '" + req.get("Zone") + "'"));
        }
        OffsetDateTime start = OffsetDateTime.parse((String) req.get("TicketTime"));
        OffsetDateTime end = OffsetDateTime.parse((String) req.get("TicketExpiration"));
        if (!end.isAfter(start)) {
            return new Reply(422, Map.of("error", "TicketExpiration must be after TicketTime"));
        }
        if (!IPC_REQUESTS.add(req.get("TerminalId") + "/" + req.get("RequestId"))) {
            return new Reply(409, Map.of("error", "RequestId already registered"));
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("transactionId", SEQ.incrementAndGet());
        res.put("zone", req.get("Zone"));
        res.put("durationMinutes", Duration.between(start, end).toMinutes());
        res.put("price", req.get("TicketPrice"));
        res.put("registrationNumber", req.get("RegistrationNumber"));
        return new Reply(201, res);
    }

    // ---- WES: pass of the user, valid today, for its bay range
    static Reply wes(Map<String, Object> req) {
        List<Object> user = WES_USERS.get(req.get("idUser"));
        if (user == null) {
            return new Reply(404, Map.of("errorType", "USER_NOT_FOUND"));
        }
        int bay = Integer.parseInt(String.valueOf(req.get("numParkingBay")));
        boolean inRange = bay >= (int) user.get(1) && bay <= (int) user.get(2);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("idUser", req.get("idUser"));
        res.put("numParkingBay", String.valueOf(bay));
        res.put("validityTimestamp", LocalDateTime.now().toLocalDate().atStartOfDay().atOffset(java.time.ZoneOffset.UTC).toString());
        res.put("expirationTimestamp", LocalDateTime.now().toLocalDate().plusDays(1).atStartOfDay().atOffset(java.time.ZoneOffset.UTC).toString());
        res.put("passValid", true);
        res.put("available", inRange);
        res.put("parkingFare", user.get(0));
        res.put("errorType", inRange ? null : "BAY_NOT_IN_PASS");
        return new Reply(200, res);
    }

    // ---- small JSON reader/writer and query parser
    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static Object parse(String s) {
        if (s == null || s.isBlank()) {
            return new HashMap<String, Object>();
        }
        int[] pos = {0};
        return value(s, pos);
    }

    static Object value(String s, int[] pos) {
        skip(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            pos[0]++;
            for (skip(s, pos); s.charAt(pos[0]) != '}'; skip(s, pos)) {
                String k = (String) value(s, pos);
                skip(s, pos);
                pos[0]++; // ':'
                m.put(k, value(s, pos));
                skip(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            pos[0]++;
            for (skip(s, pos); s.charAt(pos[0]) != ']'; skip(s, pos)) {
                l.add(value(s, pos));
                skip(s, pos);
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
                char ch = s.charAt(pos[0]);
                if (ch == '\\') {
                    ch = s.charAt(++pos[0]);
                    switch (ch) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16)); pos[0] += 4; }
                        default -> b.append(ch);
                    }
                } else {
                    b.append(ch);
                }
            }
            pos[0]++;
            return b.toString();
        }
        int start = pos[0];
        while (pos[0] < s.length() && ",}] \n\r\t".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String t = s.substring(start, pos[0]);
        return switch (t) {
            case "true" -> true;
            case "false" -> false;
            case "null" -> null;
            default -> t.contains(".") || t.contains("e") || t.contains("E") ? (Object) Double.parseDouble(t) : (Object) Long.parseLong(t);
        };
    }

    static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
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
        return "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
