package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.melnoto.pcon.core.gdpr.GdprService;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Public enforcement and export APIs, invoices, GDPR, permit extension and ticket
 * RTRs, mail images. Area 107: machine 7001 in the LPN zone, 7002 in a PSN zone, both zones with
 * permit extension; payments are sent by the machine link.
 */
class PublicApiTest extends AppTestBase {

    private static final AtomicInteger TRC = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 400000) * 2);
    private static boolean areaReady;
    private static int lpnZone;
    private static int psnZone;

    @Autowired
    JdbcTemplate db;

    @Autowired
    ApplicationContext context;

    @Autowired
    GdprService gdprService;

    @BeforeEach
    void area() throws Exception {
        if (areaReady) {
            return;
        }
        tcp("PSA07001;GAC107;KAI60;", "PSA07002;GAC107;KAI60;");
        get("/api/pcon/ui/system/user", token("admin"));
        get("/api/pcon/ui/system/user", token("viewer"));
        lpnZone = db.queryForObject("SELECT pdm_zone_id FROM control.pdm p JOIN control.zone z ON z.zon_id = p.pdm_zone_id "
                + "WHERE pdm_number = 7001 AND zon_area_id = 107", Integer.class);
        db.update("UPDATE control.zone SET zon_enforcement = 1 WHERE zon_id = ?", lpnZone);
        psnZone = db.queryForObject("INSERT INTO control.zone (zon_name, zon_enforcement, zon_default, zon_area_id) "
                + "VALUES ('PSN', 2, false, 107) RETURNING zon_id", Integer.class);
        db.update("UPDATE control.pdm SET pdm_zone_id = ? WHERE pdm_number = 7002 AND pdm_zone_id = ?", psnZone, lpnZone);
        db.update("INSERT INTO control.zone__perm_ext VALUES (?, true, 10, 30, 1.50, 3, 240, 20.00), "
                + "(?, true, 10, 30, 1.50, 3, 240, 20.00) ON CONFLICT DO NOTHING", lpnZone, psnZone);
        db.update("INSERT INTO control.user_x_area (user_id, area_id) SELECT id, 107 FROM control.app_user "
                + "WHERE login IN ('admin', 'viewer') ON CONFLICT DO NOTHING");
        areaReady = true;
    }

    private static ZoneId areaZone(JdbcTemplate db) {
        return ZoneId.of(db.queryForObject("SELECT time_zone_name FROM control.area WHERE id = 107", String.class));
    }

    /** Now in the area's time zone, at whole minutes, as the machine writes its time. */
    private LocalDateTime now() {
        return LocalDateTime.now(areaZone(db)).truncatedTo(ChronoUnit.MINUTES);
    }

    /** A payment of 2.50 (or amount cents) sold now, valid 2 hours, with LCN or PAN. */
    private String pay(int pdm, LocalDateTime at, int cents, int ticket, String lcnOrPan) {
        var d = DateTimeFormatter.ofPattern("ddMMyy");
        var t = DateTimeFormatter.ofPattern("HHmm");
        LocalDateTime end = at.plusHours(2);
        return "PSA0" + pdm + ";GAC107;TRC%06d;DAT%s;TIM%s;BET%d;DPA2;BZA1;STP0;WKZEUR;PED%s;PET%s;TIN%d;%s;".formatted(
                TRC.incrementAndGet(), d.format(at), t.format(at), cents, d.format(end), t.format(end), ticket, lcnOrPan);
    }

    private HttpResponse<String> getAccept(String path, String accept) throws Exception {
        String basic = java.util.Base64.getEncoder().encodeToString("admin:admin".getBytes());
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", "Basic " + basic).header("Accept", accept).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<byte[]> getBytes(String path, String bearer) throws Exception {
        var b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (bearer != null) {
            b.header("Authorization", "Bearer " + bearer);
        }
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String pdfText(byte[] pdf) throws Exception {
        return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
    }

    @Test
    void enforcementV1() throws Exception {
        tcp(pay(7001, now(), 250, 11, "LCNFA1107"), pay(7002, now(), 300, 12, "PAN4101"));
        String v1 = "/api/enforcement/v1/";
        assertThat(getBasic(v1 + "zones/tree", "admin", "admin").body())
                .contains("\"id\":107", "\"id\":" + lpnZone, "\"id\":" + psnZone);
        var byLpn = getBasic(v1 + "zones/" + lpnZone + "/permits/FA1107", "admin", "admin");
        assertThat(byLpn.statusCode()).isEqualTo(200);
        assertThat(byLpn.body()).contains("\"lpn\":\"FA1107\"");
        assertThat(getBasic(v1 + "zones/" + lpnZone + "/permits/NONE107", "admin", "admin").statusCode()).isEqualTo(204);
        var byPsn = getBasic(v1 + "zones/" + psnZone + "/permits/4101", "admin", "admin");
        assertThat(byPsn.statusCode()).isEqualTo(200);
        assertThat(byPsn.body()).contains("\"psn\":\"4101\"");
        assertThat(getBasic(v1 + "zones/" + psnZone + "/permits/4199", "admin", "admin").statusCode()).isEqualTo(204);
        assertThat(getBasic(v1 + "zones/" + lpnZone + "/permits/propose/lpns?lpnPart=FA11", "admin", "admin").body())
                .contains("\"lpn\":\"FA1107\"");
        assertThat(getBasic(v1 + "zones/" + lpnZone + "/permits/active", "admin", "admin").body()).contains("FA1107");
        assertThat(getBasic(v1 + "areas/107/permits/active", "admin", "admin").body()).contains("FA1107", "\"psn\":\"4101\"");
        // Without ROLE_ENFORCEMENT_VIEW the API is closed.
        assertThat(getBasic(v1 + "zones/tree", "viewer", "viewer").statusCode()).isEqualTo(403);
        // With it but without ROLE_PCON_VIEW_LPN the proposals come without their plates.
        String viewerId = "(SELECT id FROM control.app_user WHERE login = 'viewer')";
        db.update("INSERT INTO control.user_role (user_id, role) SELECT " + viewerId + ", 'ROLE_ENFORCEMENT_VIEW'");
        try {
            assertThat(getBasic(v1 + "zones/" + lpnZone + "/permits/propose/lpns?lpnPart=FA11", "viewer", "viewer").body())
                    .contains("\"remains\":").doesNotContain("FA1107");
        } finally {
            db.update("DELETE FROM control.user_role WHERE role = 'ROLE_ENFORCEMENT_VIEW' AND user_id = " + viewerId);
        }
    }

    @Test
    void aims() throws Exception {
        tcp(pay(7001, now(), 250, 21, "LCNFA2107"));
        String aims = "/api/enforcement/aims2/";
        assertThat(getAccept(aims + "scopes.xml?client=107", "application/xml").body())
                .startsWith("<scopes>").contains("<scope id=\"" + lpnZone + "\"").doesNotContain("id=\"" + psnZone + "\"");
        assertThat(getAccept(aims + "validLicensePlates.xml?client=107&scope=" + lpnZone, "application/xml").body())
                .startsWith("<plates>").contains("scope=\"" + lpnZone + "\">FA2107</plate>");
        String validate = aims + "validateLicensePlates.xml?client=107&licensePlate=FA2107&licensePlate=NONE107&scope=" + lpnZone;
        assertThat(getAccept(validate, "application/xml").body())
                .contains("valid=\"true\">FA2107</plate>", "<plate valid=\"false\">NONE107</plate>");
        assertThat(getAccept(validate, "application/json").body())
                .contains("\"licenseNumber\":\"FA2107\"", "\"valid\":true", "\"licenseNumber\":\"NONE107\"", "\"valid\":false");
        // A scope that is not an LPN zone of the area.
        var unknown = getAccept(aims + "validLicensePlates.xml?client=107&scope=" + lpnZone + "&scope=" + psnZone,
                "application/xml");
        assertThat(unknown.statusCode()).isEqualTo(412);
        // The same with a token of the sign-in server instead of HTTP Basic.
        assertThat(get(aims + "scopes.xml?client=107", token("admin")).body()).contains("\"id\":" + lpnZone);
    }

    @Test
    void exportPagingAndMoney() throws Exception {
        var at = now();
        tcp(pay(7001, at, 250, 31, "LCNFA3107"), pay(7001, at, 260, 32, "LCNFB3107"),
                "PSA07001;GAC107;TRC%06d;DAT%s;TIM%s;ABN31;BZA1;KIN510;TOB50000;ABT40;DPA2;WKZEUR;".formatted(
                        TRC.incrementAndGet(), DateTimeFormatter.ofPattern("ddMMyy").format(at),
                        DateTimeFormatter.ofPattern("HHmm").format(at)));
        String ex = "/api/export/v1/";
        long before = db.queryForObject("SELECT max(id) - 2 FROM control.payment_recent", Long.class);
        var page1 = getBasic(ex + "payments/byOrder?pageSize=1&continuationToken=" + before, "admin", "admin").body();
        assertThat(page1).contains("\"hasMore\":true", "\"carLicense\":\"FA3107\"", "\"val\":2.50");
        String next = page1.replaceAll(".*\"continuationToken\":\"(\\d+)\".*", "$1");
        var page2 = getBasic(ex + "payments/byOrder?pageSize=1&continuationToken=" + next, "admin", "admin").body();
        assertThat(page2).contains("\"carLicense\":\"FB3107\"").doesNotContain("FA3107");
        // Polled past the end, the export keeps the client's token instead of starting again at 0.
        long last = db.queryForObject("SELECT max(id) FROM control.payment_recent", Long.class);
        assertThat(getBasic(ex + "payments/byOrder?continuationToken=" + last, "admin", "admin").body())
                .contains("\"continuationToken\":\"" + last + "\"", "\"hasMore\":false");
        // Without ROLE_PCON_ECONOMIST no money, without ROLE_PCON_VIEW_LPN no plate.
        var viewer = getBasic(ex + "payments/byOrder?pageSize=1&continuationToken=" + before, "viewer", "viewer").body();
        assertThat(viewer).contains("\"price\":null", "\"carLicense\":null");
        assertThat(getBasic(ex + "payments/findToken?date=2000-01-01T00:00:00", "admin", "admin").body())
                .contains("\"continuationToken\":");
        assertThat(getBasic(ex + "status/byOrder", "admin", "admin").statusCode()).isEqualTo(200);
        assertThat(getBasic(ex + "status/findToken?date=2000-01-01T00:00:00", "admin", "admin").statusCode()).isEqualTo(200);
        assertThat(getBasic(ex + "clearings/findToken?date=2000-01-01T00:00:00", "admin", "admin").statusCode()).isEqualTo(200);
        String clearingsXml = getAccept(ex + "clearings/byOrder", "application/xml").body();
        assertThat(clearingsXml).startsWith("<clearings>").contains("<clearing ", "<clearingNr>31</clearingNr>")
                .doesNotContain("<payments>");
        assertThat(getBasic(ex + "project", "admin", "admin").body()).contains("\"id\":107", "\"number\":7001");
        assertThat(getBasic(ex + "cashBoxes", "admin", "admin").body()).contains("\"cashBoxes\"");
    }

    @Test
    void invoicesShowThePayment() throws Exception {
        var at = now();
        tcp(pay(7001, at, 250, 41, "LCNFA4107"));
        db.update("UPDATE control.area_company SET name = 'Parking d.o.o.', contact = E'Ilica 1\\n10000 Zagreb', "
                + "vat_percent = 25, download_invoice_after = now() - interval '1 day' WHERE id = 107");
        String q = "pdm=7001&gac=107&tin=41&tim=" + at + ":00";
        var hr = getBytes("/legal/invoice.pdf?" + q, null);
        assertThat(hr.headers().firstValue("Content-Type")).hasValue("application/pdf");
        assertThat(pdfText(hr.body())).contains("Račun", "FA4107", "Parking d.o.o.", "Ilica 1", "2,50", "Coins");
        var mr = getBytes("/legal_mr/invoice.pdf?" + q, null);
        assertThat(pdfText(mr.body())).contains("Invoice 41", "FA4107", "Parking d.o.o.");
        // By machine id, tracer and time in the user's time zone, for a signed-in user of the area.
        int pdmId = db.queryForObject("SELECT pdm_id FROM control.payment WHERE lpn = 'FA4107'", Integer.class);
        int trc = db.queryForObject("SELECT tracer FROM control.payment WHERE lpn = 'FA4107'", Integer.class);
        var userTime = at.atZone(areaZone(db)).withZoneSameInstant(ZoneId.of("Europe/Berlin")).toLocalDateTime();
        var byId = getBytes("/legal_mr/invoice.pdf?pdmId=" + pdmId + "&tracer=" + trc + "&time=" + userTime + ":00", token("admin"));
        assertThat(pdfText(byId.body())).contains("FA4107");
        assertThat(get("/legal_mr/invoice.pdf?pdmId=" + pdmId + "&tracer=" + trc + "&time=" + userTime + ":00", null)
                .statusCode()).isEqualTo(401);
        // Unknown ticket and a ticket before the company's cut-off give the error view.
        var unknown = get("/legal_mr/invoice.pdf?pdm=7001&gac=107&tin=4199&tim=" + at + ":00", null);
        assertThat(unknown.body()).contains("NOT_FOUND");
        db.update("UPDATE control.area_company SET download_invoice_after = now() + interval '1 day' WHERE id = 107");
        assertThat(get("/legal_mr/invoice.pdf?" + q, null).body()).contains("TOO_OLD");
        db.update("UPDATE control.area_company SET download_invoice_after = now() - interval '1 day' WHERE id = 107");
    }

    @Test
    void gdprEvictionAndPlateVisibility() throws Exception {
        tcp(pay(7001, now().minusDays(5), 250, 61, "LCNFA6107"), pay(7001, now(), 250, 62, "LCNFB6107"));
        db.update("UPDATE control.area SET clean_lpn_after_days = 2 WHERE id = 107");
        try {
            // The nightly job itself (package-private, run by the scheduler).
            ReflectionTestUtils.invokeMethod(context.getBean("gdprSchedulerService"), "evictGdprRelatedData");
        } finally {
            db.update("UPDATE control.area SET clean_lpn_after_days = NULL WHERE id = 107");
        }
        assertThat(db.queryForList("SELECT coalesce(lpn, '-') FROM control.payment WHERE ticket_nr IN (61, 62) "
                + "AND pdm_id = (SELECT pdm_id FROM control.payment WHERE lpn = 'FB6107') ORDER BY ticket_nr", String.class))
                .containsExactly("-", "FB6107");
        // The by-name check reads the user's stored roles.
        assertThat(gdprService.isLpnProtected("viewer")).isTrue();
        assertThat(gdprService.isLpnProtected("admin")).isFalse();
        // A user without ROLE_PCON_VIEW_LPN sees no plate.
        long before = db.queryForObject("SELECT max(id) - 1 FROM control.payment_recent", Long.class);
        assertThat(getBasic("/api/export/v1/payments/byOrder?continuationToken=" + before, "viewer", "viewer").body())
                .contains("\"carLicense\":null").doesNotContain("FB6107");
    }

    @Test
    void permitExtensionRtrs() throws Exception {
        var at = now();
        tcp(pay(7001, at, 250, 71, "LCNFA7107"), pay(7002, at, 300, 72, "PAN4107"));
        var byLpn = tcp("PSA07001;GAC107;DPA2;MRQ[{\"REQ\":3,\"LCN\":\"FA7107\"}];").get(0);
        assertThat(byLpn).contains("REQ:3", "price:250", "pen:150", "tol:10", "parts:1", "mparts:3", "mdur:240", "tnum:71");
        // RTR 5 scales the penalty like RTR 3.
        var byPsn = tcp("PSA07002;GAC107;DPA2;MRQ[{\"REQ\":5,\"PAN\":4107}];").get(0);
        assertThat(byPsn).contains("REQ:5", "price:300", "pen:150", "tnum:72");
        // An extension paid at the machine adds its price and a part.
        int pdm = db.queryForObject("SELECT pdm_id FROM control.payment WHERE lpn = 'FA7107'", Integer.class);
        long payTs = db.queryForObject("SELECT extract(epoch FROM pay_ts)::bigint FROM control.payment WHERE lpn = 'FA7107'",
                Long.class);
        int trc = db.queryForObject("SELECT tracer FROM control.payment WHERE lpn = 'FA7107'", Integer.class);
        tcp(pay(7001, at, 100, 73, "LCNFA7107;EID{\"pdm\":" + pdm + ",\"pay\":" + payTs + ",\"trc\":" + trc + "}"));
        var extended = tcp("PSA07001;GAC107;DPA2;MRQ[{\"REQ\":3,\"LCN\":\"FA7107\"}];").get(0);
        assertThat(extended).contains("price:350", "parts:2", "tnum:71").doesNotContain("tnum:73");
        // Unknown plate, and a zone without permit extension, give no permits.
        assertThat(tcp("PSA07001;GAC107;DPA2;MRQ[{\"REQ\":3,\"LCN\":\"NONE107\"}];").get(0)).contains("TIC:[]");
        db.update("UPDATE control.zone__perm_ext SET pex_enabled = false WHERE pex_id = ?", psnZone);
        try {
            assertThat(tcp("PSA07002;GAC107;DPA2;MRQ[{\"REQ\":5,\"PAN\":4107}];").get(0)).contains("TIC:[]");
        } finally {
            db.update("UPDATE control.zone__perm_ext SET pex_enabled = true WHERE pex_id = ?", psnZone);
        }
    }

    @Test
    void ticketInfo() throws Exception {
        var at = now().minusMinutes(17);
        tcp(pay(7001, at, 250, 81, "LCNFA8107"));
        var reply = tcp("PSA07001;GAC107;MRQ[{\"REQ\":32,\"time\":\"" + at + ":00\",\"pdm\":7001,\"area\":107}];").get(0);
        assertThat(reply).contains("REQ:32", "end:\"" + at.plusHours(2));
        assertThat(tcp("PSA07001;GAC107;MRQ[{\"REQ\":32,\"time\":\"2001-01-01T00:00:00\",\"pdm\":7001,\"area\":107}];")
                .get(0)).contains("MRQ[{REQ:32}]");
    }

    @Test
    void mailImage() throws Exception {
        var image = getBytes("/res/notification/logo.png", null);
        assertThat(image.statusCode()).isEqualTo(200);
        assertThat(image.headers().firstValue("Content-Type")).hasValue("image/png");
        assertThat(getBytes("/res/notification/none.png", null).statusCode()).isEqualTo(404);
    }
}
