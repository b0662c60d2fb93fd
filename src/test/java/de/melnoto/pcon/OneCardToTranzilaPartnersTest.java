package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Config endpoints of OneCard, PagoPA, Payzee, RAO, RAO2, Satispay,
 * Smart Parking and Tranzila, Satispay key management, and the partner requests (MRQ) against
 * stubs/PartnerStub.java. Area 110, machine 10001.
 */
class OneCardToTranzilaPartnersTest extends AppTestBase {

    static final String STUB = "http://127.0.0.1:" + PARTNER2_PORT;

    static final String CFG = "/api/pcon/ui/areas/110/partners/";

    @Autowired
    JdbcTemplate db;

    String tok;
    int zoneId;

    @BeforeEach
    void areaAndAdmin() throws Exception {
        assertThat(tcp("PSA10001;GAC110;KAI60;").get(0)).contains(";ROK;");
        get("/api/pcon/ui/system/user", token("admin"));
        db.update("INSERT INTO control.user_x_area (user_id, area_id) SELECT id, 110 FROM control.app_user "
                + "WHERE keycloak_id = '8f3c2a10-0000-4000-8000-000000000001' ON CONFLICT DO NOTHING");
        tok = token("admin");
        zoneId = db.queryForObject("SELECT min(zon_id) FROM control.zone WHERE zon_area_id = 110", Integer.class);
    }

    private void config(String partner, String json) throws Exception {
        assertThat(postJson(CFG + partner + "/config", json, tok).statusCode()).isEqualTo(200);
    }

    private static String mrq(String locals) throws Exception {
        return tcp("PSA10001;GAC110;DPA2;MRQ[" + locals + "];").get(0);
    }

    @Test
    void configsAreStoredAndReadThroughTheirEndpoints() throws Exception {
        config("one-card", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/onecard/\",\"operatorId\":\"op1\",\"operatorPassword\":\"1234\"}");
        config("pago-pa", "{\"enabled\":true,\"apiUser\":\"u\",\"apiPassword\":\"p\",\"pagoPaDomainId\":\"D1\"}");
        int version = Integer.parseInt(get(CFG + "payzee/config", tok).body().replaceAll(".*\"version\":(\\d+).*", "$1"));
        config("payzee", "{\"enabled\":true,\"auth\":{\"clientId\":\"c\",\"clientSecret\":\"s\",\"tokenUri\":\"" + STUB
                + "/payzee/token\"},\"apiBase\":\"" + STUB + "/payzee\",\"version\":4,\"zones\":[{\"rtbId\":" + zoneId + ",\"parId\":\"P7\"}]}");
        config("rao", "{\"enabled\":true,\"townProperty\":\"disabled\",\"zoneIdProperty\":\"zone\",\"reseller\":\"R1\",\"zones\":[]}");
        config("rao2", "{\"enabled\":true,\"apiBase\":\"" + STUB + "/rao2\",\"apiToken\":\"rao2-token\",\"companyId\":\"C1\",\"sellerId\":\"S1\",\"zones\":[]}");
        config("smart-parking", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/smp/\",\"userName\":\"smp\",\"password\":\"smp\",\"zones\":[{\"rtbId\":" + zoneId + ",\"parId\":\"7\"}]}");
        config("tranzila", "{\"enabled\":true,\"supplier\":\"sup\",\"company\":\"co\",\"domain\":\"\",\"apiKey\":\"k\",\"apiSecret\":\"s\"}");
        String env = get(CFG + "satispay/config", tok).body().replaceAll(".*\"environment\":(\\d).*", "$1");
        assertThat(putJson(CFG + "satispay/config", "{\"enabled\":true,\"environment\":" + (1 - Integer.parseInt(env)) + "}", tok)
                .statusCode()).isEqualTo(200);

        // OneCard cuts the trailing slash; Payzee counts the version up from the stored one.
        assertThat(get(CFG + "one-card/config", tok).body()).contains("\"baseUrl\":\"" + STUB + "/onecard\"", "\"operatorId\":\"op1\"");
        assertThat(get(CFG + "pago-pa/config", tok).body()).contains("\"pagoPaDomainId\":\"D1\"");
        assertThat(get(CFG + "payzee/config", tok).body()).contains("\"parId\":\"P7\"", "\"version\":" + (version + 1) + ",");
        config("payzee", get(CFG + "payzee/config", tok).body());
        assertThat(get(CFG + "payzee/config", tok).body()).contains("\"version\":" + (version + 2) + ",");
        assertThat(get(CFG + "rao/config", tok).body()).contains("\"reseller\":\"R1\"", "\"rtbId\":" + zoneId);
        assertThat(get(CFG + "rao2/config", tok).body()).contains("\"sellerId\":\"S1\"");
        assertThat(get(CFG + "smart-parking/config", tok).body()).contains("\"userName\":\"smp\"");
        assertThat(get(CFG + "tranzila/config", tok).body()).contains("\"supplier\":\"sup\"");
        // Only the enabled flag is taken over; the environment stays with the key endpoints.
        assertThat(get(CFG + "satispay/config", tok).body()).contains("\"enabled\":true", "\"environment\":" + env);
        assertThat(get(CFG + "status", tok).body()).contains("{\"enabled\":true,\"partner\":7}");

        // Deleting gives the default back; a viewer may not change configs.
        assertThat(delete(CFG + "tranzila/config", tok).statusCode()).isEqualTo(200);
        assertThat(get(CFG + "tranzila/config", tok).body()).contains("\"enabled\":false", "\"supplier\":\"\"");
        assertThat(postJson(CFG + "rao/config", "{\"enabled\":false}", token("viewer")).statusCode()).isEqualTo(403);
    }

    @Test
    void satispayKeyGenerateRegisterAndShopRegistration() throws Exception {
        var gen = get(CFG + "satispay/key/generate", tok);
        assertThat(gen.statusCode()).isEqualTo(200);
        // The private key is returned as private, the public one as public.
        assertThat(gen.body()).contains("\"privateKey\":\"-----BEGIN PRIVATE KEY-----", "\"publicKey\":\"-----BEGIN PUBLIC KEY-----");
        var reg = get(CFG + "satispay/key/register?token=satispay-token", tok);
        assertThat(reg.statusCode()).isEqualTo(200);
        assertThat(reg.body()).contains("\"key_id\":\"key-", "\"status\":200");
        assertThat(get(CFG + "satispay/config", tok).body()).contains("\"keyId\":\"key-");
        // A refused token stores nothing.
        String before = get(CFG + "satispay/config", tok).body();
        assertThat(get(CFG + "satispay/key/register?token=bad", tok).statusCode()).isEqualTo(500);
        assertThat(get(CFG + "satispay/config", tok).body()).isEqualTo(before);

        var shop = postJson(CFG + "satispay/register-shop",
                "{\"enabled\":true,\"shopToken\":\"satispay-token\",\"appn\":\"pcon\",\"environment\":1}", tok);
        assertThat(shop.statusCode()).isEqualTo(200);
        assertThat(get(CFG + "satispay/config", tok).body()).contains("\"environment\":1", "\"keyId\":\"key-");
        var refused = postJson(CFG + "satispay/register-shop",
                "{\"enabled\":true,\"shopToken\":\"nope\",\"appn\":\"pcon\",\"environment\":0}", tok);
        assertThat(refused.statusCode()).isEqualTo(428);
        assertThat(refused.body()).contains("\"httpStatus\":403");
        assertThat(postJson(CFG + "satispay/register-shop", "{\"enabled\":true,\"appn\":\"pcon\",\"environment\":0}", tok)
                .body()).contains("Please provide shop token");
        assertThat(get(CFG + "satispay/config", tok).body()).contains("\"environment\":1");
    }

    @Test
    void raoV1SaleAndPayByAmount() throws Exception {
        config("rao", "{\"enabled\":true,\"townProperty\":\"disabled\",\"zoneIdProperty\":\"zone\",\"reseller\":\"R1\",\"zones\":[]}");
        String r = mrq("{\"REQ\":55,\"body\":{\"companyId\":\"C1\",\"articleId\":\"A1\",\"quantity\":2,\"lpn\":\"ZG1\",\"transactionId\":\"t1\"}},"
                + "{\"REQ\":55,\"body\":{\"companyId\":\"C1\",\"articleId\":\"XX\",\"quantity\":1,\"lpn\":\"ZG1\",\"transactionId\":\"t2\"}},"
                + "{\"REQ\":64,\"payment\":{\"lpn\":\"ZG1\",\"zoneId\":\"Z1\",\"companyId\":\"C1\",\"amount\":3}},"
                + "{\"REQ\":64,\"payment\":{\"lpn\":\"ZG1\",\"zoneId\":\"Z9\",\"companyId\":\"C1\",\"amount\":3}},"
                + "{\"REQ\":62,\"filter\":{\"companyId\":\"C1\"}},{\"REQ\":62,\"filter\":{\"companyId\":\"C9\"}}");
        assertThat(r).contains("price:3.0", "ticketNumber:\"T", "transactionId:\"t1\"", "unknown article", "httpStatus:404",
                "minutes:90", "unknown zone", "Data-Hash:\"h2\"", "unknown company");
        config("rao", "{\"enabled\":false,\"townProperty\":\"disabled\",\"zoneIdProperty\":\"zone\",\"reseller\":\"R1\",\"zones\":[]}");
        assertThat(mrq("{\"REQ\":64,\"payment\":{\"lpn\":\"ZG1\",\"zoneId\":\"Z1\",\"companyId\":\"C1\",\"amount\":3}}"))
                .contains("ERC:1").doesNotContain("httpStatus");
    }

    @Test
    void rao2ArticlesAndSale() throws Exception {
        config("rao2", "{\"enabled\":true,\"apiBase\":\"" + STUB + "/rao2\",\"apiToken\":\"rao2-token\",\"companyId\":\"C1\",\"sellerId\":\"S1\",\"zones\":[]}");
        String r = mrq("{\"REQ\":92},{\"REQ\":93,\"payment\":{\"paymentType\":\"CARD\",\"currencyCode\":\"EUR\",\"lpn\":\"ZG1\",\"articleId\":\"A2\",\"articleSeasonId\":\"S1\",\"quantity\":1}},"
                + "{\"REQ\":93,\"payment\":{\"paymentType\":\"CARD\",\"currencyCode\":\"EUR\",\"lpn\":\"ZG1\",\"articleId\":\"NOPE\",\"articleSeasonId\":\"S1\",\"quantity\":1}}");
        assertThat(r).contains("Stream-Size:2", "articleId:\"A1\"", "articleId:\"A2\"", "unitPrice:4.0",
                "unknown article", "httpStatus:404");
        assertThat(mrq("{\"REQ\":96,\"transactionId\":\"TX1\"}")).contains("invoiceLink:\"https://invoices.example/TX1.pdf\"");
        config("rao2", "{\"enabled\":true,\"apiBase\":\"" + STUB + "/rao2\",\"apiToken\":\"wrong\",\"companyId\":\"C1\",\"sellerId\":\"S1\",\"zones\":[]}");
        assertThat(mrq("{\"REQ\":92}")).contains("httpStatus:401");
    }

    @Test
    void scsPaymentLinkStatus() throws Exception {
        String r = mrq("{\"REQ\":104,\"language\":\"de\",\"body\":{\"paymentLinkId\":\"PL-PAID\"}},{\"REQ\":104,\"body\":{\"paymentLinkId\":\"PL-X\"}}");
        assertThat(r).contains("status:\"PAID\"", "message:\"bezahlt\"", "unknown payment link", "httpStatus:404");
    }

    @Test
    void smartParkingRegister() throws Exception {
        config("smart-parking", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/smp/\",\"userName\":\"smp\",\"password\":\"smp\",\"zones\":[{\"rtbId\":" + zoneId + ",\"parId\":\"7\"}]}");
        String r = mrq("{\"REQ\":85,\"smartPark\":{\"start\":\"2026-12-17T10:00:00\",\"end\":\"2026-12-17T11:30:00\",\"lpn\":\"ZG1\"}},"
                + "{\"REQ\":85,\"smartPark\":{\"start\":\"2026-12-17T10:00:00\",\"end\":\"2026-12-17T09:30:00\",\"lpn\":\"ZG1\"}},"
                + "{\"REQ\":85,\"smartPark\":{\"start\":\"2026-12-17T10:00:00\",\"end\":\"2026-12-17T11:00:00\"}}");
        assertThat(r).contains("Minutes:90", "ZoneId:7", "TimeStop must be after TimeStart", "httpStatus:400",
                "httpStatus:202", "Skipped, LPN is not available");
    }

    @Test
    void paymentGatewaysAnswerUnpaid() throws Exception {
        postJson(CFG + "satispay/register-shop", "{\"enabled\":true,\"shopToken\":\"satispay-token\",\"appn\":\"pcon\",\"environment\":1}", tok);
        config("pago-pa", "{\"enabled\":true,\"apiUser\":\"u\",\"apiPassword\":\"p\",\"pagoPaDomainId\":\"D1\"}");
        config("tranzila", "{\"enabled\":true,\"supplier\":\"sup\",\"company\":\"co\",\"domain\":\"\",\"apiKey\":\"k\",\"apiSecret\":\"s\"}");
        config("one-card", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/onecard\",\"operatorId\":\"op1\",\"operatorPassword\":\"1234\"}");
        String r = mrq("{\"REQ\":69,\"amount\":250,\"idempotencyKey\":\"k1\",\"parkStart\":\"2026-12-17T10:00:00\",\"parkEnd\":\"2026-12-17T11:00:00\"},"
                + "{\"REQ\":70,\"paymentId\":\"pay-1\"},{\"REQ\":71,\"paymentId\":\"pay-1\"},"
                + "{\"REQ\":69,\"amount\":250,\"idempotencyKey\":\"k2\",\"parkStart\":\"bad\",\"parkEnd\":\"x\"}");
        assertThat(r).contains("amount_unit:250", "status:\"PENDING\"", "status:\"CANCELED\"", "DateTimeParseException");
        r = mrq("{\"REQ\":76,\"pago\":{\"terminalCode\":\"T1\",\"navCode\":\"N1\",\"debitAmount\":250,\"pagoPaDomainId\":\"D1\"}},"
                + "{\"REQ\":78,\"pago\":{\"paymentId\":\"PP1\"}},{\"REQ\":79,\"pago\":{\"paymentId\":\"PP1\",\"format\":\"PDF\"}}");
        assertThat(r).contains("status:\"UNPAID\"", "no receipt for an unpaid payment", "httpStatus:404");
        // The amount reaches the gateway with two decimals whatever the machine's DPA.
        assertThat(tcp("PSA10001;GAC110;DPA3;MRQ[{\"REQ\":76,\"pago\":{\"terminalCode\":\"T1\",\"navCode\":\"N1\","
                + "\"debitAmount\":12345,\"pagoPaDomainId\":\"D1\"}}];").get(0)).containsPattern("debitAmount:1234[,}]");
        assertThat(mrq("{\"REQ\":74,\"posId\":\"P1\",\"amount\":250}")).contains("statusCode:4", "statusMessage:\"Declined\"");
        assertThat(mrq("{\"REQ\":75,\"terminalName\":\"t\",\"referenceTxnId\":5,\"authorizationNumber\":\"a\",\"expireMonth\":1,"
                + "\"expireYear\":30,\"cardNumber\":\"4580\",\"amount\":100,\"nonce\":\"n\"}")).contains("errorCode:1", "message:\"Declined\"");
        r = mrq("{\"REQ\":43,\"terminalId\":\"T1\"},{\"REQ\":44,\"sessionId\":\"S1\"}");
        assertThat(r).contains("sessionId:\"SESSION-", "ERM:\"Declined\"", "ERV:5");
        config("one-card", "{\"enabled\":true,\"baseUrl\":\"" + STUB + "/onecard\",\"operatorId\":\"op1\",\"operatorPassword\":\"0000\"}");
        assertThat(mrq("{\"REQ\":43,\"terminalId\":\"T1\"}")).contains("Invalid operator");
    }

    @Test
    void payzeeConditionsAndDeclinedOnStreetPayment() throws Exception {
        config("payzee", "{\"enabled\":true,\"auth\":{\"clientId\":\"payzee-client\",\"clientSecret\":\"payzee-secret\",\"tokenUri\":\"" + STUB
                + "/payzee/token\"},\"apiBase\":\"" + STUB + "/payzee\",\"zones\":[{\"rtbId\":" + zoneId + ",\"parId\":\"P7\"}]}");
        String r = tcp("PSA10001;GAC110;DPA2;DTM2026-12-17T10:00:00;MRQ[{\"REQ\":72,\"lpn\":\"ZG1\",\"locale\":\"de\"},"
                + "{\"REQ\":80,\"lpn\":\"ZG1\",\"transactionId\":\"t1\",\"startTime\":\"2026-12-17T10:00:00\",\"endTime\":\"2026-12-17T11:00:00\",\"amount\":280},"
                + "{\"REQ\":80,\"lpn\":\"ZG1\",\"transactionId\":\"t2\",\"startTime\":\"bad\",\"endTime\":\"x\",\"amount\":280},"
                + "{\"REQ\":73,\"lpn\":\"ZG1\",\"bookingId\":\"PZ-ZG1-1\",\"transactionId\":\"t3\",\"transactionTime\":\"2026-12-17T10:01:00\",\"amount\":280}];").get(0);
        // Area 110 keeps UTC: 10:00 is day rate, 2.50 plus 0.30 fee; payments are declined; a bad time is refused.
        assertThat(r).contains("httpStatus:200", "bookingId:\"PZ-ZG1-", "startTime:\"2026-12-17T10:00:00\"",
                "endTime:\"2026-12-17T11:00:00\"", "parkingFee:250", "transactionFee:30", "totalCost:280",
                "status:\"DECLINED\"", "httpStatus:402", "DateTimeParseException", "transactionId:\"t3\"");
    }
}
