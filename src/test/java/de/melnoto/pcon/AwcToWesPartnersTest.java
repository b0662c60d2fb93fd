package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Partner configs, forwarded payments and the machine requests of AWC, Brain Behind, EasyPark,
 * Feratel, HKS, IPC and WES, against
 * stubs/AwcToWesPartnerStub.java. Area 109; machines 9001-9099 in zone 109001 (an id above the Integer cache).
 */
class AwcToWesPartnersTest extends AppTestBase {

    static final File PARTNER_LOG = new File("target/AwcToWesPartnerStub.log");
    static final String STUB = "http://127.0.0.1:" + PARTNER1_PORT;
    /**
     * Configs map this zone through rtbId. An rtbId that is not a zone of area 109, such as 4 in
     * the CRUD test, is dropped on save.
     */
    static final int ZONE = 109001;

    @Autowired
    JdbcTemplate db;

    /** Machine 9000+n of area 109, moved to zone 109001. */
    private void machine(int n) throws Exception {
        // For n = 1 the text is "PSA09001;GAC109;KAI60;". The machine first reports itself, and
        // the UPDATE below then finds it by pdm_number.
        tcp("PSA0%d;GAC109;KAI60;".formatted(9000 + n));
        // ON CONFLICT DO NOTHING lets every test call machine() again without failing on the
        // existing zone.
        db.update("INSERT INTO control.zone (zon_id, zon_name, zon_area_id) VALUES (?, 'Partners', 109) ON CONFLICT DO NOTHING", ZONE);
        // The move applies only while the machine sits in some zone of area 109, so a machine of
        // the same number in another area is left alone.
        db.update("UPDATE control.pdm SET pdm_zone_id = ? WHERE pdm_number = ? AND pdm_zone_id IN "
                + "(SELECT zon_id FROM control.zone WHERE zon_area_id = 109)", ZONE, 9000 + n);
    }

    /**
     * The GET comes first because the INSERT ... SELECT grants area 109 only when an app_user row
     * with that keycloak_id already exists; otherwise it inserts nothing. A fresh token is fetched
     * after the grant.
     */
    private String admin() throws Exception {
        get("/api/pcon/ui/system/user", token("admin"));
        db.update("INSERT INTO control.user_x_area (user_id, area_id) SELECT id, 109 FROM control.app_user "
                + "WHERE keycloak_id = '8f3c2a10-0000-4000-8000-000000000001' ON CONFLICT DO NOTHING");
        return token("admin");
    }

    private static final String P = "/api/pcon/ui/areas/109/partners/";

    private void configure(String partner, String json) throws Exception {
        String tok = admin();
        // EasyPark takes its config by PUT, while every other partner takes POST; each must answer
        // 200.
        var r = partner.equals("easy-park") ? putJson(P + partner + "/config", json, tok) : postJson(P + partner + "/config", json, tok);
        assertThat(r.statusCode()).as(partner).isEqualTo(200);
    }

    /** One real-time request of machine 9001 as MRQ; returns the reply text. */
    private String rtr(String globals, String request) throws Exception {
        // The globals go between the header and MRQ. For example, rtr("DPA2;", "{...}") sends
        // "PSA09001;GAC109;DPA2;MRQ[{...}];", and only the first reply is returned.
        return tcp("PSA09001;GAC109;" + globals + "MRQ[" + request + "];").get(0);
    }

    @Test
    void configCrudStatusListAndBlankConfig() throws Exception {
        machine(1);
        String tok = admin();
        configure("wes", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/wes/validate/\"}");
        configure("ftt", "{\"enabled\":false,\"url\":\"x\",\"authorization\":\"a\",\"providerId\":\"p\",\"errorEmail\":\"\","
                + "\"zones\":[{\"rtbId\":" + ZONE + ",\"fttId\":\"Z-1\"},{\"rtbId\":4,\"fttId\":\"Z-4\"}]}");
        // Stored and read back: trailing '/' cut, zones aligned to the area's zones.
        assertThat(get(P + "wes/config", tok).body()).isEqualTo("{\"enabled\":true,\"baseUrl\":\"" + STUB + "/wes/validate\"}");
        assertThat(get(P + "ftt/config", tok).body()).contains("{\"rtbId\":" + ZONE + ",\"fttId\":\"Z-1\"}").doesNotContain("Z-4");
        // The status list names partners by number: 3 for the WES config and 4 for the FTT config
        // stored above.
        assertThat(get(P + "status", tok).body()).contains("{\"enabled\":true,\"partner\":3}", "{\"enabled\":false,\"partner\":4}");
        // Deleting the FTT config removes partner 4 from the status list, as the next line checks.
        assertThat(send("DELETE", P + "ftt/config", tok)).isEqualTo(200);
        assertThat(get(P + "status", tok).body()).doesNotContain("\"partner\":4}");
        // A viewer may not read partner status.
        assertThat(get(P + "status", token("viewer")).statusCode()).isEqualTo(403);
        // A blank stored config reads as a disabled default and leaves the other partners working.
        db.update("INSERT INTO control.area_partner (area_id, type, config) VALUES (109, 'IPC', '') "
                + "ON CONFLICT (area_id, type) DO UPDATE SET config = ''");
        assertThat(get(P + "status", tok).body()).contains("{\"enabled\":false,\"partner\":14}", "{\"enabled\":true,\"partner\":3}");
        assertThat(get(P + "ipc/config", tok).body()).startsWith("{\"enabled\":false");
        // REQ 81 is the IPC request. With IPC disabled by the blank config, the reply carries
        // ERC:1.
        assertThat(rtr("", "{\"REQ\":81,\"ipc\":{}}")).contains("ERC:1");
    }

    /**
     * Sends a request of any method with an empty body and returns only the status code.
     */
    private int send(String method, String path, String tok) throws Exception {
        return HTTP.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", "Bearer " + tok).method(method, java.net.http.HttpRequest.BodyPublishers.noBody()).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void paymentsForwardedToEasyParkAndFttAndRefusalMailed() throws Exception {
        machine(2);
        machine(3);
        configure("ftt", "{\"enabled\":true,\"url\":\"" + STUB + "/ftt/register\",\"authorization\":\"ftt-key\",\"providerId\":\"PRV-1\","
                + "\"errorEmail\":\"ftt9@example.test\",\"zones\":[{\"rtbId\":" + ZONE + ",\"fttId\":\"Z-100\"}]}");
        configure("easy-park", easyParkConfig());
        // Two machines, same time and tracer: FTT takes both (PayID names the machine); EasyPark imports both.
        String pay = ";GAC109;TRC000007;DAT170526;TIM0930;BET250;DPA2;BZA1;STP0;WKZEUR;PED170526;PET1130;TIN17;LCNM-H2";
        // The shared text ends in "LCNM-H2", so the suffixes make the plates M-H2A and M-H2B.
        tcp("PSA09002" + pay + "A;");
        tcp("PSA09003" + pay + "B;");
        // A payment without plate is refused by EasyPark (error mail); FTT takes it.
        tcp("PSA09002;GAC109;TRC000008;DAT170526;TIM1000;BET100;DPA2;BZA1;STP0;WKZEUR;PED170526;PET1100;TIN18;");
        // Waits until EasyPark's refusal of the plateless payment produces a mail to its
        // errorEmail.
        String mail = waitForMail("ep9@example.test");
        assertThat(mail).contains("EasyPark rejected payment registration", "License number missing");
        String log = Files.readString(PARTNER_LOG.toPath());
        // PayID joins machine number, payment time and tracer 7 (TRC000007), so the two machines'
        // payments stay distinct.
        assertThat(log).contains("\"PayID\":\"9002,2026-05-17T09:30Z,7\"", "\"PayID\":\"9003,2026-05-17T09:30Z,7\"");
        // No mail reached the FTT error address, which shows FTT accepted every payment.
        assertThat(noMailFor("ftt9@example.test")).isTrue();
        // Other classes read the shared mail folder: leave no mail of this class there.
        for (File f : Objects.requireNonNullElse(MAIL_OUT.listFiles(), new File[0])) {
            if (Files.readString(f.toPath()).contains("9@example.test")) {
                Files.delete(f.toPath());
            }
        }
        // Plate M-H2A of machine 9003's payment is now known to EasyPark, with no free time left.
        assertThat(rtr("", "{\"REQ\":42,\"LCN\":\"M-H2A\"}")).contains("status:\"SUCCESS_OK\"", "remainingFreeTime:0");
    }

    private String easyParkConfig() {
        return "{\"enabled\":true,\"general\":{\"urlBase\":\"" + STUB + "/easypark\",\"countryCode\":\"DE\","
                + "\"errorEmail\":\"ep9@example.test\",\"vat\":19},\"auth\":{\"authGateway\":\"" + STUB
                + "/easypark/api/get-jwt\",\"refreshToken\":\"ep-refresh\"},\"zones\":[{\"rtbId\":" + ZONE + ",\"areaNo\":4711}]}";
    }

    /**
     * Polls up to 100 times, 200 ms apart (20 s in all), and returns the first mail file with a
     * matching To header. listFiles gives null while the folder is absent, which is read as no
     * files.
     */
    private String waitForMail(String to) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (File f : Objects.requireNonNullElse(MAIL_OUT.listFiles(), new File[0])) {
                String m = Files.readString(f.toPath());
                if (m.contains("To: " + to)) {
                    return m;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no mail to " + to);
    }

    /**
     * Checks the folder once, without waiting.
     */
    private boolean noMailFor(String to) throws Exception {
        for (File f : Objects.requireNonNullElse(MAIL_OUT.listFiles(), new File[0])) {
            if (Files.readString(f.toPath()).contains("To: " + to)) {
                return false;
            }
        }
        return true;
    }

    @Test
    void awcScan() throws Exception {
        machine(1);
        configure("awc", "{\"enabled\":true,\"apiKey\":\"awc-key\",\"vendorKey\":\"v\",\"zones\":[{\"rtbId\":" + ZONE
                + ",\"awcLocationId\":\"LOC-OBERSTDORF\"}]}");
        // The pass is valid only at the zone's location, so the location must be found for zone 109001.
        assertThat(rtr("", "{\"REQ\":59,\"KNN\":\"AWC-2002\"}")).contains("ERC:0", "valid:true", "location_code:\"LOC-OBERSTDORF\"");
        assertThat(rtr("", "{\"REQ\":59,\"KNN\":\"AWC-404\"}")).contains("ERC:8", "ERM:\"404 - Not Found\"");
    }

    @Test
    void brainBehindBalancePayAndQrCode() throws Exception {
        machine(1);
        configure("brain-behind", "{\"enabled\":true,\"user\":\"pdm-user\",\"passwordApi\":\"api-pass\",\"passwordWeb\":\"web-pass\","
                + "\"cipher\":1,\"salt\":\"salt-1234\",\"timeZone\":\"Europe/Berlin\",\"terminalGroup\":\"TG1\",\"password3\":\"qr-pass\","
                + "\"integratorId\":5,\"serviceId\":9,\"url\":\"" + STUB + "/bb/\"}");
        // REQ 22 reads the card balance, 80 for BB-300.
        assertThat(rtr("DPA2;", "{\"REQ\":22,\"KNN\":\"BB-300\"}")).contains("bet:80", "wkz:\"EUR\"", "cfg:[1,2]");
        assertThat(rtr("DPA2;", "{\"REQ\":22,\"KNN\":\"BB-999\"}")).contains("ERC:4", "Card unknown [17].");
        // Paying needs the encrypted user+value check of the stand-in to pass (PBKDF2 key and IV).
        assertThat(rtr("BET250;DPA2;", "{\"REQ\":23,\"KNN\":\"BB-300\"}")).contains("ERC:3", "Insufficient balance");
        // The first payment of 250 exceeds the 80 balance and fails. This payment of 50 leaves 80
        // - 50 = 30, shown as 0,30 EUR and read back as bet:30 below.
        assertThat(rtr("BET50;DPA2;", "{\"REQ\":23,\"KNN\":\"BB-300\"}")).contains("PAY:{", "Neuer Stand: 0,30 EUR");
        assertThat(rtr("DPA2;", "{\"REQ\":22,\"KNN\":\"BB-300\"}")).contains("bet:30");
        assertThat(rtr("", "{\"REQ\":31,\"KNN\":\"QR-7\"}")).contains("statusCode:0", "program:\"Kino-Bonus\"", "Freie Ausfahrt");
        // The same QR code sent again is reported as already used.
        assertThat(rtr("", "{\"REQ\":31,\"KNN\":\"QR-7\"}")).contains("statusCode:3", "Code already used");
    }

    @Test
    void easyParkPreviousParking() throws Exception {
        machine(4);
        configure("easy-park", easyParkConfig());
        // A payment for plate M-EP42 parked from 08:00 to 08:20.
        tcp("PSA09004;GAC109;TRC000003;DAT170526;TIM0800;BET100;DPA2;BZA1;STP0;WKZEUR;PED170526;PET0820;TIN3;LCNM-EP42;");
        String reply = "";
        // Polls up to 50 times, 200 ms apart, until the reply holds SUCCESS_OK.
        for (int i = 0; i < 50 && !reply.contains("SUCCESS_OK"); i++) {
            Thread.sleep(200);
            reply = rtr("", "{\"REQ\":42,\"LCN\":\"M-EP42\"}");
        }
        // 20 minutes parked of 60 free.
        assertThat(reply).contains("ERC:0", "status:\"SUCCESS_OK\"", "remainingFreeTime:40", "totalFreeTimeForArea:60");
        // A plate with no payment gets NO_PREVIOUS_PARKING.
        assertThat(rtr("", "{\"REQ\":42,\"LCN\":\"M-NONE1\"}")).contains("status:\"NO_PREVIOUS_PARKING\"", "No previous parking found");
    }

    @Test
    void feratelCheckOfferAndUse() throws Exception {
        machine(1);
        configure("feratel", "{\"enabled\":true,\"version\":5,\"auth\":{\"clientId\":\"pcon-client\",\"clientSecret\":\"client-secret\","
                + "\"username\":\"pdm\",\"password\":\"pdm-pass\"},\"tenantId\":\"t1\",\"checkPointId\":\"cp1\","
                + "\"cardBonus100Id\":\"bonus100\",\"cardBonus50Id\":\"bonus50\"}");
        assertThat(rtr("", "{\"REQ\":24,\"KNN\":\"FC-1\"}")).contains("cardValid:\"1\"", "900000000000000001");
        assertThat(rtr("", "{\"REQ\":24,\"KNN\":\"FC-9\"}")).contains("cardValid:\"0\"");
        assertThat(rtr("", "{\"REQ\":90,\"KNN\":\"FC-2\",\"language\":\"en\"}")).contains("bonusName:\"bonus_50\"", "httpStatus:200");
        assertThat(rtr("", "{\"REQ\":90,\"KNN\":\"FC-9\"}")).contains("bonusName:\"invalid\"", "httpStatus:401", "Karte ungültig");
        assertThat(rtr("", "{\"REQ\":91,\"KNN\":\"FC-2\",\"bonusName\":\"bonus_50\"}")).contains("valid:true", "httpStatus:200");
        // Using the same bonus a second time gives 409.
        assertThat(rtr("", "{\"REQ\":91,\"KNN\":\"FC-2\",\"bonusName\":\"bonus_50\"}")).contains("httpStatus:409");
    }

    @Test
    void hksCatalogSellAndCancel() throws Exception {
        machine(1);
        configure("hks", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/hks/\",\"user\":\"hks\",\"password\":\"hks-pass\"}");
        assertThat(rtr("", "{\"REQ\":38}")).contains("httpStatus:200", "Number:\"A-100\"", "ShortText:\"Tageskarte\"");
        String sale = rtr("", "{\"REQ\":39,\"ItemsToSale\":[{\"ArticleId\":\"A-100\",\"Amount\":2,\"HardwareSerial\":\"HS1\",\"Id\":\"1\"}],"
                + "\"PaymentInfo\":{\"PaymentType\":1,\"BrandName\":\"VISA\"}}");
        // The receipt number of the sale is kept for the cancel request below.
        Matcher receipt = Pattern.compile("ReceiptNumber:\"(R-\\d+)\"").matcher(sale);
        assertThat(receipt.find()).as(sale).isTrue();
        assertThat(sale).contains("httpStatus:200", "ResultCode:0");
        assertThat(rtr("", "{\"REQ\":39,\"ItemsToSale\":[{\"ArticleId\":\"X-1\",\"Amount\":1,\"Id\":\"2\"}]}"))
                .contains("httpStatus:422", "Unknown article X-1");
        String cancel = "{\"REQ\":40,\"ReceiptNumber\":\"" + receipt.group(1) + "\",\"CancelDate\":\"2026-05-17T10:00:00\"}";
        assertThat(rtr("", cancel)).contains("httpStatus:200", "ArticleNumber:\"A-100\"", "Price:5");
        // Cancelling the same receipt again gives 404.
        assertThat(rtr("", cancel)).contains("httpStatus:404");
    }

    @Test
    void ipcRegisterParking() throws Exception {
        machine(1);
        configure("ipc", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/ipc\",\"password\":\"ipc-token\",\"zones\":[{\"rtbId\":" + ZONE
                + ",\"parId\":\"IPC-Z1\"}]}");
        // From 10:00 to 12:00 gives durationMinutes 120, and the price of 250 is sent as 2.5.
        assertThat(rtr("DPA2;", "{\"REQ\":81,\"ipc\":{\"requestId\":1,\"start\":\"2026-05-17T10:00:00\",\"end\":\"2026-05-17T12:00:00\","
                + "\"ticketNumber\":17,\"price\":250,\"lpn\":\"M-IPC1\"}}"))
                .contains("httpStatus:201", "zone:\"IPC-Z1\"", "durationMinutes:120", "price:2.5", "registrationNumber:\"M-IPC1\"");
        // An end before the start is refused with 422.
        assertThat(rtr("DPA2;", "{\"REQ\":81,\"ipc\":{\"requestId\":2,\"start\":\"2026-05-17T10:00:00\",\"end\":\"2026-05-17T09:00:00\","
                + "\"ticketNumber\":18,\"price\":250}}")).contains("httpStatus:422", "TicketExpiration must be after TicketTime");
    }

    @Test
    void wesOfferUsedAndDisabled() throws Exception {
        machine(1);
        configure("wes", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/wes/validate\"}");
        assertThat(rtr("", "{\"REQ\":18,\"WSB\":\"WES-1\",\"PAN\":12}")).contains("valid:true", "available:true", "tariffName:\"Anwohner\"");
        assertThat(rtr("", "{\"REQ\":18,\"WSB\":\"WES-1\",\"PAN\":99}")).contains("available:false", "errorCode:\"BAY_NOT_IN_PASS\"");
        assertThat(rtr("", "{\"REQ\":18,\"WSB\":\"WES-9\",\"PAN\":12}")).contains("errorCode:\"SERVICE_ERROR\"");
        // REQ 19 is answered by echoing the request back.
        assertThat(rtr("", "{\"REQ\":19}")).contains("MRQ[{REQ:19}]");
        // After the config is disabled, the same REQ 18 that was valid above returns ERC:1.
        configure("wes", "{\"enabled\":false,\"baseUrl\":\"" + STUB + "/wes/validate\"}");
        assertThat(rtr("", "{\"REQ\":18,\"WSB\":\"WES-1\",\"PAN\":12}")).contains("ERC:1");
    }
}
