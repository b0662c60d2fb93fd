/*
 * Exercises the management REST back end against a running application: `machine` sends framed
 * texts over TCP to `PDM_PORT`, which creates a machine in area 105 on first contact.
 * `adminWithMachine` then has the admin's user row created by calling `/system/user`, links that
 * user to area 105 in the database, and fetches a fresh token. Tests call the HTTP helpers of
 * `AppTestBase` and check status codes, bodies and rows read through `db`. All tests share one
 * database, so setup steps use `ON CONFLICT DO NOTHING` or delete first. Machine numbers differ
 * per test, so rows do not mix. `s3ObjectWith` polls the exported configuration object at
 * `S3_PORT` until the expected text appears.
 */
package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import de.melnoto.pcon.core.integration.ServerResponseJson;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Management back end (areas, zones, machines, look-ups, map, overview, dashboard,
 * cloud export, status texts). Machines 5001-5099 in area 105; areas 10501/10502 made by the area test.
 * The cloud export goes to the S3 stand-in (stubs/S3Stub.java).
 */
class ManagementTest extends AppTestBase {

    /**
     * Only `areaSettingsZonesTeamGdprCompany` builds its paths from this constant; every other
     * place writes 105 as a literal (`GAC105`, `zon_area_id = 105`, the area URLs), so changing
     * this value alone would not move them.
     */
    static final String AREA = "105";
    /**
     * Sign-in id of the `admin` login, which `member` casts to uuid to find that user's `app_user`
     * row.
     */
    private static final String ADMIN_ID = "8f3c2a10-0000-4000-8000-000000000001";

    /**
     * Used both for setup writes that no endpoint offers and for checking stored rows directly.
     */
    @Autowired
    JdbcTemplate db;

    // ---------------------------------------------------------------- helpers

    /** Machine messages to this class's program (replies read and dropped). */
    static void machine(String... texts) throws Exception {
        // One connection carries all texts, and each reply is awaited before the next text is
        // written, so the server handles them in the given order.
        try (var socket = new java.net.Socket("127.0.0.1", PDM_PORT)) {
            // A missing reply ends in a `SocketTimeoutException` after 10 s instead of blocking
            // the test.
            socket.setSoTimeout(10000);
            for (String text : texts) {
                socket.getOutputStream().write(ServerResponseJson.makeBinaryMessage(text, true));
                // Reads byte by byte until byte 3 (end of reply frame) or -1 (stream closed); the
                // reply content is dropped, but waiting for it means the message was processed
                // before the test goes on to query.
                for (int b = socket.getInputStream().read(); b >= 0 && b != 3; b = socket.getInputStream().read()) {
                    // until the end of the reply frame
                }
            }
        }
    }

    /**
     * The join through the zone limits the lookup to machines whose zone is in area 105; once a
     * test sets `pdm_zone_id` to NULL, the machine is no longer found, and `queryForObject` throws
     * on an empty result.
     */
    private int pdmId(int number) {
        return db.queryForObject("SELECT pdm_id FROM control.pdm p JOIN control.zone z ON z.zon_id = p.pdm_zone_id "
                + "WHERE pdm_number = ? AND zon_area_id = 105", Integer.class, number);
    }

    /** A machine of area 105 (made on first contact) and a token of admin as member of area 105. */
    private String adminWithMachine(int number) throws Exception {
        // Every number used is four digits, so "PSA0" pads it to five, e.g. 5010 gives `PSA05010`;
        // `GAC105` places the machine in area 105, and `KAI60` is the keep-alive that makes the
        // first contact.
        machine("PSA0" + number + ";GAC105;KAI60;");
        get("/api/pcon/ui/system/user", token("admin"));
        // Must follow the `/system/user` call, because the insert selects from `app_user` and
        // would silently insert nothing while the admin's row does not yet exist.
        member("admin", ADMIN_ID);
        return token("admin");
    }

    /**
     * The `login` argument is not used in the statement. Matching uses only the sign-in id. A
     * repeat call is absorbed by `ON CONFLICT DO NOTHING`.
     */
    private void member(String login, String keycloakId) {
        db.update("INSERT INTO control.user_x_area (user_id, area_id) SELECT id, 105 FROM control.app_user "
                + "WHERE keycloak_id = ?::uuid ON CONFLICT DO NOTHING", keycloakId);
    }

    /**
     * The machine texts below use this for `DAT` (pattern `ddMMyy`, six digits) and `DTM`
     * (`yyyy-MM-dd`). Yesterday in Berlin time keeps the data inside the last-week charts and away
     * from a day that is still running.
     */
    private static String yesterday(String pattern) {
        return LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(1).format(DateTimeFormatter.ofPattern(pattern));
    }

    // ---------------------------------------------------------------- areas

    @Test
    void areaAdministrationCreatesListsAndDeletes() throws Exception {
        String tok = token("admin");
        // Both deletes clear what an earlier run may have left; their status is ignored because
        // they answer 404 when the area is absent.
        delete("/api/pcon/ui/admin/areas/10501", tok);
        delete("/api/pcon/ui/admin/areas/10502", tok);
        String props = "{\"name\":\"Adm %s\",\"timeZone\":\"Europe/Berlin\"}";
        assertThat(putJson("/api/pcon/ui/admin/areas/10501", props.formatted("A"), tok).statusCode()).isEqualTo(200);
        assertThat(putJson("/api/pcon/ui/admin/areas/10502", props.formatted("B"), tok).statusCode()).isEqualTo(200);
        // PUT on an existing area id is refused with 409 rather than updating it.
        assertThat(putJson("/api/pcon/ui/admin/areas/10502", props.formatted("B"), tok).statusCode()).isEqualTo(409);
        // A new token is taken after creating the areas; the detail check below expects the
        // creating admin listed as member with `def` true.
        tok = token("admin");
        assertThat(get("/api/pcon/ui/admin/areas", tok).body()).contains("\"id\":10501,\"name\":\"Adm A\"", "\"id\":10502");
        assertThat(get("/api/pcon/ui/admin/areas/10501/detail", tok).body()).contains("\"login\":\"admin\"", "\"def\":true");
        // `available` answers false for an id that is in use and true once the area is deleted, as
        // the check after the second delete shows.
        assertThat(get("/api/pcon/ui/admin/areas/10501/available", tok).body()).contains("false");
        assertThat(delete("/api/pcon/ui/admin/areas/10502", tok).statusCode()).isEqualTo(204);
        // A second delete of the same area gives 404, not 204.
        assertThat(delete("/api/pcon/ui/admin/areas/10502", tok).statusCode()).isEqualTo(404);
        assertThat(get("/api/pcon/ui/admin/areas/10502/available", tok).body()).contains("true");
        assertThat(get("/api/pcon/ui/admin/areas/10502/detail", tok).statusCode()).isEqualTo(404);
        assertThat(get("/api/pcon/ui/admin/areas", token("viewer")).statusCode()).isEqualTo(403);
    }

    // ---------------------------------------------------------------- user pull

    @Test
    void serverAdminPullsUsersFromSignIn() throws Exception {
        String tok = token("admin");
        get("/api/pcon/ui/system/user", token("viewer"));
        // Clears the fields so the pull must restore them; the expected text at the end shows the
        // values coming back from the sign-in service.
        db.update("UPDATE control.app_user SET email = NULL, first_name = NULL, found_in_keycloak = false WHERE login = 'viewer'");
        // Only the server admin may pull; the viewer is refused with 403.
        assertThat(postJson("/api/pcon/ui/admin/system/kc/pull", "", token("viewer")).statusCode()).isEqualTo(403);
        assertThat(postJson("/api/pcon/ui/admin/system/kc/pull", "", tok).statusCode()).isEqualTo(200);
        assertThat(db.queryForObject("SELECT email || ' ' || first_name || ' ' || found_in_keycloak FROM control.app_user "
                + "WHERE login = 'viewer'", String.class)).isEqualTo("viewer@example.test Vera true");
    }

    // ---------------------------------------------------------------- area properties, zones, team and GDPR

    @Test
    void areaSettingsZonesTeamGdprCompany() throws Exception {
        String tok = adminWithMachine(5010);
        String a = "/api/pcon/ui/areas/" + AREA;
        assertThat(putJson(a + "/properties", "{\"name\":\"Area 105\",\"timeZone\":\"Europe/Vienna\"}", tok).statusCode())
                .isEqualTo(200);
        assertThat(get(a + "/properties", tok).body()).contains("\"name\":\"Area 105\"", "Europe/Vienna");
        assertThat(postJson(a + "/zones", "{\"name\":\"D3 zone\",\"color\":\"#ff0000\"}", tok).body())
                .contains("\"name\":\"D3 zone\"", "\"def\":false");
        assertThat(get(a + "/zones", tok).body()).contains("D3 zone");
        assertThat(get(a + "/pdms", tok).body()).contains("\"nr\":5010");
        assertThat(get(a + "/team", tok).body()).contains("\"login\":\"admin\"");
        // GDPR days: at least one day, null clears
        putJson(a + "/gdpr", "{\"cleanLpnAfter\":0}", tok);
        assertThat(get(a + "/gdpr", tok).body()).isEqualTo("{\"cleanLpnAfter\":1}");
        putJson(a + "/gdpr", "{\"cleanLpnAfter\":null}", tok);
        assertThat(get(a + "/gdpr", tok).body()).isEqualTo("{\"cleanLpnAfter\":null}");
        // invoiceFrom is stored as the area-local midnight and read back as that date
        putJson(a + "/company", "{\"name\":\"ACME\",\"companyNr\":\"7\",\"vat\":19,\"invoiceFrom\":\"2026-03-01\"}", tok);
        assertThat(get(a + "/company", tok).body()).contains("\"name\":\"ACME\"", "\"invoiceFrom\":\"2026-03-01\"");
        // The area was set to Europe/Vienna above; midnight on 1 March there is UTC+01:00, so
        // exactly one row holds that instant.
        assertThat(db.queryForObject("SELECT count(*) FROM control.area_company WHERE download_invoice_after = "
                + "'2026-03-01T00:00:00+01:00'::timestamptz", Integer.class)).isEqualTo(1);
        assertThat(putJson(a + "/properties", "{\"name\":\"x\"}", token("viewer")).statusCode()).isEqualTo(403);
        assertThat(get("/api/pcon/ui/areas/99999", tok).statusCode()).isEqualTo(404);
        // A non-member gets 404 for the area, not 403, unlike the 403 on the write just above.
        assertThat(get(a, token("viewer")).statusCode()).isEqualTo(404);
    }

    // ---------------------------------------------------------------- zone edit and machine link

    @Test
    void zoneSettingsExtensionsAndMachineLink() throws Exception {
        String tok = adminWithMachine(5020);
        int pdm = pdmId(5020);
        String zoneJson = postJson("/api/pcon/ui/areas/105/zones", "{\"name\":\"D4 zone\"}", tok).body();
        // The greedy leading `.*` makes the capture take the last `"id":` digits in the body.
        String zone = zoneJson.replaceAll(".*\"id\":(\\d+).*", "$1");
        String z = "/api/pcon/ui/zones/" + zone;
        assertThat(putJson(z, "{\"name\":\"D4 zone b\",\"description\":\"north\",\"color\":\"#00ff00\"}", tok).statusCode())
                .isEqualTo(200);
        assertThat(get(z, tok).body()).contains("\"name\":\"D4 zone b\"", "north");
        assertThat(get(z + "/extensions", tok).body()).contains("\"enabled\":false");
        putJson(z + "/extensions", "{\"enabled\":true,\"tolerance\":{\"duration\":5},\"penalty\":{\"duration\":10,"
                + "\"price\":2.5},\"limits\":{\"count\":3,\"duration\":60,\"price\":9}}", tok);
        assertThat(get(z + "/extensions", tok).body()).contains("\"enabled\":true", "\"count\":3", "\"price\":2.5");
        assertThat(putJson(z + "/pdm/link/" + pdm, "", tok).statusCode()).isEqualTo(200);
        assertThat(get(z + "/pdms/status", tok).body()).contains("\"id\":" + pdm);
        // a zone of another area takes no machine of area 105
        putJson("/api/pcon/ui/admin/areas/10503", "{\"name\":\"Other\",\"timeZone\":\"Europe/Berlin\"}", tok);
        // Token fetched again after area 10503 was created by the previous call.
        tok = token("admin");
        // The new area already lists a zone, whose id is taken the same way as above.
        String other = get("/api/pcon/ui/areas/10503/zones", tok).body().replaceAll(".*\"id\":(\\d+).*", "$1");
        // Linking a machine to a zone of another area is a conflict (409).
        assertThat(putJson("/api/pcon/ui/zones/" + other + "/pdm/link/" + pdm, "", tok).statusCode()).isEqualTo(409);
        assertThat(putJson(z, "{\"name\":\"x\"}", token("viewer")).statusCode()).isEqualTo(403);
        // a machine left without a zone belongs to no area
        db.update("UPDATE control.pdm SET pdm_zone_id = NULL WHERE pdm_id = ?", pdm);
        // After `pdm_zone_id` is set to NULL the machine belongs to no area, so the link answers
        // 404 instead of 409 or 200.
        assertThat(putJson(z + "/pdm/link/" + pdm, "", tok).statusCode()).isEqualTo(404);
        assertThat(get("/api/pcon/ui/zones/999999", tok).statusCode()).isEqualTo(404);
    }

    // ---------------------------------------------------------------- look-ups

    @Test
    void filterLookupsAndMachineLists() throws Exception {
        String tok = adminWithMachine(5030);
        int pdm = pdmId(5030);
        assertThat(get("/api/pcon/ui/project/filter/pdms", tok).body()).contains("\"id\":105", "\"nr\":5030");
        assertThat(get("/api/pcon/ui/project/filter/payments", tok).body()).contains("\"area\":105");
        assertThat(get("/api/pcon/ui/project/filter/status/all", tok).statusCode()).isEqualTo(200);
        assertThat(get("/api/pcon/ui/areas/zones", tok).body()).contains("\"id\":105");
        assertThat(get("/api/pcon/ui/pdms?area=105", tok).body()).contains("\"nr\":5030");
        // `startsWith` checks that filtering by `pdm` puts exactly this machine at the head of the
        // array.
        assertThat(get("/api/pcon/ui/pdms?pdm=" + pdm, tok).body()).startsWith("[{\"id\":" + pdm + ",");
        assertThat(get("/api/pcon/ui/pdms/geo?pdm=" + pdm, tok).body()).contains("\"id\":" + pdm, "\"latitude\"");
        // a viewer who is no member sees nothing of area 105
        assertThat(get("/api/pcon/ui/pdms?area=105", token("viewer")).body()).isEqualTo("[]");
    }

    // ---------------------------------------------------------------- map

    @Test
    void mapGeoJsonForAreaZoneAndMachine() throws Exception {
        String tok = adminWithMachine(5040);
        int pdm = pdmId(5040);
        int zone = db.queryForObject("SELECT pdm_zone_id FROM control.pdm WHERE pdm_id = ?", Integer.class, pdm);
        // `geoLocation` is given as latitude, longitude.
        putJson("/api/pcon/ui/pdms/" + pdm + "/properties", "{\"name\":\"Geo\",\"geoLocation\":\"48.25, 11.75\","
                + "\"parkingZone\":" + zone + ",\"opMode\":0}", tok);
        // GeoJSON stores longitude first, so "48.25, 11.75" becomes `[11.75,48.25]`.
        String point = "\"coordinates\":[11.75,48.25]},\"properties\":{\"id\":" + pdm + "}";
        assertThat(get("/api/pcon/ui/gis/area/105/pdms", tok).body()).contains("FeatureCollection", point);
        assertThat(get("/api/pcon/ui/gis/zone/" + zone + "/pdms", tok).body()).contains(point);
        assertThat(get("/api/pcon/ui/gis/pdm/" + pdm, tok).body()).contains(point);
        assertThat(get("/api/pcon/ui/gis/pdms?pdm=" + pdm, tok).body()).contains(point);
        assertThat(get("/api/pcon/ui/gis/pdm/999999", tok).statusCode()).isEqualTo(404);
        assertThat(get("/api/pcon/ui/gis/pdm/" + pdm, token("viewer")).statusCode()).isEqualTo(403);
    }

    // ---------------------------------------------------------------- overview and dashboard

    @Test
    void overviewCountsAndDashboardCharts() throws Exception {
        String tok = adminWithMachine(5050);
        int pdm = pdmId(5050);
        db.update("INSERT INTO control.message_config_default (mcd_number, mcd_alert, mcd_impact, mcd_manual, mcd_important, "
                + "mcd_essential) VALUES (505, 'WARNING', 'NEGATIVE', true, false, true) ON CONFLICT DO NOTHING");
        // `MNR50500` is listed as message number 505, just as `MNR7700` appears as 77 in the table
        // test, so the config row for 505 inserted above applies; `BET750` is a 7.50 payment dated
        // yesterday.
        machine("PSA05050;GAC105;TRC000001;MNR50500;DTM" + yesterday("yyyy-MM-dd") + "T11:05:09;IIE{\"r\":1,\"a\":[5]};",
                "PSA05050;GAC105;TRC000002;DAT" + yesterday("ddMMyy") + ";TIM1005;BET750;DPA2;BZA1;STP0;WKZEUR;TIN1;");
        // Only checks that the warnings count starts with a non-zero digit.
        assertThat(get("/api/pcon/ui/overview2/issues", tok).body()).matches(".*\"warnings\":[1-9].*");
        assertThat(get("/api/pcon/ui/overview2/open_messages/list", tok).body()).contains("\"nr\":5050", "\"number\":505");
        assertThat(get("/api/pcon/ui/openMessages?pdm=" + pdm, tok).body()).startsWith("{\"" + pdm + "\":[");
        assertThat(get("/api/pcon/ui/pdms/issues", tok).body()).contains("\"nr\":5050");
        assertThat(get("/api/pcon/ui/overview/alerts.json", tok).body()).contains("\"warning\":");
        String byDay = get("/api/pcon/ui/overview/revenue/lastWeek/byDay", tok).body();
        assertThat(byDay).contains("\"label\":\"EUR\"");
        // Cuts out the contents of the `labels` array and expects seven comma-separated entries,
        // one per day of the last week.
        assertThat(byDay.replaceAll(".*\"labels\":\\[([^]]*)].*", "$1").split(",")).hasSize(7);
        // The top-10 data must start with a non-zero value, which the 7.50 payment provides.
        assertThat(get("/api/pcon/ui/overview/revenue/lastWeek/byDay/top10", tok).body()).matches(".*\"data\":\\[[1-9].*");
        // Coin-box levels are labelled machine number, `@`, area, e.g. `5050@105`.
        assertThat(get("/api/pcon/ui/overview/revenue/coinBoxLevels", tok).body()).contains("5050@105");
        assertThat(get("/api/pcon/ui/overview/purchase/byHour/all", tok).body()).contains("\"labels\":[0,1,2");
        assertThat(get("/api/pcon/ui/overview/revenue/lastWeek/byDay", token("viewer")).statusCode()).isEqualTo(403);
    }

    // ---------------------------------------------------------------- machine details

    @Test
    void machineDetails() throws Exception {
        String tok = adminWithMachine(5060);
        int pdm = pdmId(5060);
        machine("PSA05060;GAC105;TRC000001;DAT" + yesterday("ddMMyy") + ";TIM1005;BET250;DPA2;BZA1;STP0;WKZEUR;TIN1;",
                "PSA05060;GAC105;DTM" + yesterday("yyyy-MM-dd") + "T10:06:09;KAI60;RDM{sig:21,net:\"LTE\",ip:\"10.0.0.1\"};"
                + "RDH{p:\"240506T140509\",pow:{bat:{u:{n:11900,a:12100,x:12500}}},pap:{cnt:10,len:{last:25,tot:100}}};"
                + "MDL{cpu:{dev:{name:\"X1\",ver:\"7.1\",sn:\"123\",up:1}}};SDL{fan:{rpm:1200}};TSI[{n:\"Day\",v:1,e:0}];"
                + "PPR{len:12.5,use:3.5,tic:20};");
        String p = "/api/pcon/ui/pdms/" + pdm;
        assertThat(get(p, tok).body()).contains("\"nr\":5060");
        int zone = db.queryForObject("SELECT pdm_zone_id FROM control.pdm WHERE pdm_id = ?", Integer.class, pdm);
        assertThat(putJson(p + "/properties", "{\"name\":\"D8\",\"phoneNumber\":\"+49 1\",\"taxBpdn\":\"B1\",\"taxEdid\":\"E1\","
                + "\"parkingZone\":" + zone + ",\"opMode\":0}", tok).statusCode()).isEqualTo(200);
        // A location that is not a coordinate pair is rejected with 400.
        assertThat(putJson(p + "/properties", "{\"name\":\"D8\",\"parkingZone\":" + zone + ",\"geoLocation\":\"north\"}",
                tok).statusCode()).isEqualTo(400);
        assertThat(get(p + "/properties", tok).body()).contains("\"name\":\"D8\"", "\"taxBpdn\":\"B1\"", "\"taxEdid\":\"E1\"");
        assertThat(get(p + "/connection", tok).body()).contains("\"signal\":21", "\"networkMode\":\"LTE\"");
        assertThat(get(p + "/components", tok).body()).contains("\"name\":\"X1\"");
        // `BET250` from the first text appears as a coin value of 2.50 EUR.
        assertThat(get(p + "/runtime", tok).body()).contains("\"coinValue\":[{\"value\":2.50,\"currency\":\"EUR\"}]");
        assertThat(get(p + "/hw-runtime", tok).body()).contains("1200");
        // The tariff list holds only the name sent in `TSI`.
        assertThat(get(p + "/tariffs", tok).body()).isEqualTo("[\"Day\"]");
        assertThat(get(p + "/revenue", tok).body()).contains("2.50");
        // `printedTickets` comes from `pap:{cnt:10}` in the `RDH` report.
        assertThat(get(p + "/printer", tok).body()).contains("\"printedTickets\":10");
        assertThat(get(p + "/hw-runtime", token("viewer")).statusCode()).isEqualTo(403);
        // Whole machine details answer 404 to a non-member, while `/hw-runtime` above answers 403.
        assertThat(get(p, token("viewer")).statusCode()).isEqualTo(404);
        assertThat(get("/api/pcon/ui/pdms/999999", tok).statusCode()).isEqualTo(404);
        // delete: nothing blocks a machine with payments and status, then it is gone
        machine("PSA05061;GAC105;TRC000001;DAT" + yesterday("ddMMyy") + ";TIM1005;BET250;DPA2;BZA1;STP0;WKZEUR;TIN1;",
                "PSA05061;GAC105;TRC000002;MNR7700;DTM" + yesterday("yyyy-MM-dd") + "T10:05:09;IIE{\"r\":1,\"a\":[5]};");
        int gone = pdmId(5061);
        assertThat(delete("/api/pcon/ui/pdms/" + gone, token("viewer")).statusCode()).isEqualTo(403);
        // Deletion answers with the references that would block it; both lists are empty here
        // despite the payment and open status.
        assertThat(delete("/api/pcon/ui/pdms/" + gone, tok).body()).contains("\"forwardings\":[]", "\"plans\":[]");
        assertThat(get("/api/pcon/ui/pdms/" + gone, tok).statusCode()).isEqualTo(404);
    }

    // ---------------------------------------------------------------- machine tables

    @Test
    void machineStatusAndPaymentTables() throws Exception {
        String tok = adminWithMachine(5070);
        int pdm = pdmId(5070);
        machine("PSA05070;GAC105;TRC000001;MNR7700;DTM" + yesterday("yyyy-MM-dd") + "T10:05:09;IIE{\"r\":1,\"a\":[5]};",
                "PSA05070;GAC105;TRC000002;DAT" + yesterday("ddMMyy") + ";TIM1005;BET250;DPA2;BZA1;STP0;WKZEUR;TIN1;",
                "PSA05070;GAC105;TRC000003;DAT" + yesterday("ddMMyy") + ";TIM1105;BET300;DPA2;BZA1;STP0;WKZEUR;TIN1;");
        // Paging request whose `draw` is echoed back; `start` 0 and `length` 1 ask for the first
        // row only.
        String page = "{\"draw\":3,\"start\":0,\"length\":1}";
        String statutes = postJson("/api/pcon/ui/pdms/" + pdm + "/statutes", page, tok).body();
        // `MNR7700` shows as number 77, with the `IIE` text returned as the reason object.
        assertThat(statutes).contains("\"number\":77", "\"reason\":{\"r\":1,\"a\":[5]}", "\"draw\":3");
        // one row per page and one more row: the total offers a next page
        String payments = postJson("/api/pcon/ui/pdms/" + pdm + "/payments", page, tok).body();
        // The one row shown is the later 3.00 payment (`TIM1105`), while `recordsTotal` counts
        // both.
        assertThat(payments).contains("\"amount\":\"3.00 EUR\"", "\"recordsTotal\":2");
        assertThat(payments).doesNotContain("2.50");
        // a member without the economist role sees no amounts
        get("/api/pcon/ui/system/user", token("noemail"));
        member("noemail", "8f3c2a10-0000-4000-8000-000000000003");
        assertThat(postJson("/api/pcon/ui/pdms/" + pdm + "/payments", "{\"draw\":1,\"start\":0,\"length\":10}",
                token("noemail")).body()).contains("\"amount\":null").doesNotContain("EUR");
        // Payments of an unknown machine give 404.
        assertThat(postJson("/api/pcon/ui/pdms/999999/payments", page, tok).statusCode()).isEqualTo(404);
    }

    // ---------------------------------------------------------------- cloud export

    @Test
    void areaChangeUploadsConfigToS3() throws Exception {
        String tok = adminWithMachine(5080);
        // a deleted zone leaves its machine without zone; the export goes on without it
        machine("PSA05081;GAC105;KAI60;");
        String zone = postJson("/api/pcon/ui/areas/105/zones", "{\"name\":\"D10 zone\"}", tok).body()
                .replaceAll(".*\"id\":(\\d+).*", "$1");
        putJson("/api/pcon/ui/zones/" + zone + "/pdm/link/" + pdmId(5081), "", tok);
        // Deleting a zone that still holds a machine succeeds and leaves the machine without a
        // zone.
        assertThat(delete("/api/pcon/ui/zones/" + zone, tok).statusCode()).isEqualTo(200);
        // `nanoTime` makes the name unique to this run, so the poll does not match an export from
        // an earlier run.
        String name = "S3 export " + System.nanoTime();
        putJson("/api/pcon/ui/areas/105/properties", "{\"name\":\"" + name + "\",\"timeZone\":\"Europe/Vienna\"}", tok);
        // The exported object is expected to begin with `H:2,` and to hold the new area name.
        assertThat(s3ObjectWith(name)).startsWith("H:2,").contains(name);
        // A partner config is exported as committed by its save.
        postJson("/api/pcon/ui/areas/105/partners/pago-pa/config", "{\"enabled\":true,\"apiUser\":\"" + name
                + "-pagopa\",\"apiPassword\":\"p\",\"pagoPaDomainId\":\"D1\"}", tok);
        assertThat(s3ObjectWith(name + "-pagopa")).contains(name + "-pagopa");
    }

    /** The exported object once it holds text, or as it is after 20 s. */
    private static String s3ObjectWith(String text) throws Exception {
        // Starts empty so that at least one fetch is made.
        String object = "";
        // At most 100 tries 200 ms apart, about 20 s in all; it stops as soon as the text is
        // found.
        for (int i = 0; i < 100 && !object.contains(text); i++) {
            Thread.sleep(200);
            HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + S3_PORT
                    + "/pcon-cfg/configuration/project.mv.db")).build(), HttpResponse.BodyHandlers.ofByteArray());
            // ISO-8859-1 maps every byte to one char, so a binary object can still be searched for
            // text; any status other than 200 counts as empty and polling goes on.
            object = r.statusCode() == 200 ? new String(r.body(), StandardCharsets.ISO_8859_1) : "";
        }
        // Returns the last fetched content even without the text, so the failing assertion shows
        // what was there.
        return object;
    }

    // ---------------------------------------------------------------- status texts

    @Test
    void statusTexts() throws Exception {
        String tok = token("viewer");
        // Message number followed by the reason JSON; it is URL-encoded below because of the
        // braces and quotes.
        String withReason = "1300{\"r\":1,\"a\":[5]}";
        assertThat(get("/api/pcon/ui/text/mnr/" + URLEncoder.encode(withReason, StandardCharsets.UTF_8), tok).body())
                .isEqualTo("PDM is offline: no contact for 5 minutes");
        assertThat(get("/api/pcon/ui/text/mnrs?mnr=1300&mnr=abc", tok).body())
                .contains("\"1300\":\"PDM is offline\"", "\"abc\":\"abc\"");
        // Without a token the text endpoint answers 401.
        assertThat(get("/api/pcon/ui/text/mnr/1300", null).statusCode()).isEqualTo(401);
    }
}
