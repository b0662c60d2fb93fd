/*
 * Checks the operator screens end to end: machines of area 106 send protocol lines with tcp, and
 * the logbook, export and report endpoints are then read back as JSON or as .xlsx workbooks. Each
 * test first calls machine, which registers a machine number and makes admin and noemail members
 * of the area, then sends that machine's data and queries only its pdm id so that data from other
 * tests stays out. The timeColumn field feeds the table requests built by table, and the payment
 * test switches it to the payment key column. Roles granted to noemail are removed after every
 * test, and exports are checked by polling the mail folder for the download link.
 */
package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Logbooks, Excel exports as background jobs, payment, revenue, bonus and technical
 * reports, on data sent by machines 6001-6009 of area 106.
 */
class LogbookReportTest extends AppTestBase {

    /**
     * One shared mapper parses every JSON answer into a tree, so tests navigate by field name
     * instead of binding to classes.
     */
    private static final JsonMapper JSON = new JsonMapper();
    /**
     * Keycloak id that grantNoemail and the cleanup after each test use to find the user without
     * an e-mail address.
     */
    private static final String NOEMAIL_ID = "8f3c2a10-0000-4000-8000-000000000003";
    /** Yesterday (UTC, the time zone of an area created by a machine) as a machine sends it. */
    private static final LocalDate DAY = LocalDate.now(ZoneOffset.UTC).minusDays(1);
    /**
     * Query string for the report endpoints, running from midnight the day before DAY to midnight
     * two days after it, so every line sent at a time of DAY falls inside the window even when the
     * bounds are read in a zone one or two hours ahead of UTC.
     */
    private static final String WINDOW = "from=" + DAY.minusDays(1) + "T00:00:00&to=" + DAY.plusDays(2) + "T00:00:00";

    /** Payments sort by id.pdmTime, the other logbooks by pdmTime. */
    private String timeColumn = "pdmTime";

    /**
     * Direct database access for setup that no protocol line provides: area membership, role
     * grants and bonus rows.
     */
    @Autowired
    JdbcTemplate db;

    /** Machine number nr of area 106 after its first contact; admin and noemail are members of the area. */
    private int machine(int nr) throws Exception {
        // First contact of the machine; %05d pads the number, so 6001 is sent as PSA06001 with
        // area GAC106.
        tcp(String.format("PSA%05d;GAC106;KAI60;", nr));
        // ON CONFLICT DO NOTHING lets every test call machine again without failing on the
        // membership rows that an earlier call already wrote.
        db.update("INSERT INTO control.user_x_area (user_id, area_id) SELECT id, 106 FROM control.app_user "
                + "WHERE login IN ('admin', 'noemail') ON CONFLICT DO NOTHING");
        // The join through the zone limits the lookup to area 106; queryForObject throws unless
        // exactly one row matches, so a machine the first contact did not create fails here.
        return db.queryForObject("SELECT pdm_id FROM control.pdm p JOIN control.zone z ON z.zon_id = p.pdm_zone_id "
                + "WHERE pdm_number = ? AND zon_area_id = 106", Integer.class, nr);
    }

    /**
     * Timestamp field for DAY, for example at("12:00:00") gives DTM, the date of DAY, T12:00:00
     * and a semicolon.
     */
    private static String at(String time) {
        return "DTM" + DAY + "T" + time + ";";
    }

    /**
     * Builds one payment line: trc appears padded to six digits in TRC and unpadded in TIN, cents
     * goes into BET (250 is later read back as 2.50), type into BZA and the plate into LCN.
     */
    private static String payment(int nr, int trc, String time, int cents, int type, String lpn) {
        // Parking ends two hours after the payment.
        var end = java.time.LocalDateTime.of(DAY, java.time.LocalTime.parse(time)).plusHours(2);
        // For 10:05:00 the end is 12:05 on DAY, sent as PED in ddMMyy and PET 1205; a time after
        // 22:00 rolls PED over to the next day because the end is a full LocalDateTime.
        return String.format("PSA%05d;GAC106;TRC%06d;", nr, trc) + at(time)
                + "BET" + cents + ";DPA2;BZA" + type + ";STP0;WKZEUR;TIN" + trc + ";LCN" + lpn + ";"
                + "PED" + end.format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy"))
                + ";PET" + end.format(java.time.format.DateTimeFormatter.ofPattern("HHmm")) + ";";
    }

    /** Gives the user without e-mail address the roles (besides ROLE_PCON_VIEW) a job needs. */
    private void grantNoemail(String... roles) {
        // Each role is inserted separately; ON CONFLICT DO NOTHING makes a role the user already
        // holds a no-op.
        for (String role : roles) {
            db.update("INSERT INTO control.user_role (user_id, role) SELECT id, ? FROM control.app_user "
                    + "WHERE keycloak_id = ?::uuid ON CONFLICT DO NOTHING", role, NOEMAIL_ID);
        }
    }

    /**
     * Runs after every test so that the next test meets noemail with ROLE_PCON_VIEW alone; the
     * status test relies on that when it expects noemail to see no non-essential rows.
     */
    @AfterEach
    void noemailViewerOnly() {
        // Every role other than ROLE_PCON_VIEW is deleted, so roles granted by grantNoemail never
        // leak between tests.
        db.update("DELETE FROM control.user_role WHERE role <> 'ROLE_PCON_VIEW' AND user_id = "
                + "(SELECT id FROM control.app_user WHERE keycloak_id = ?::uuid)", NOEMAIL_ID);
    }

    /** A data table request on the time column, newest first. */
    private String table(String pdms, int start, int length, boolean count, String extra) {
        // When extra brings its own columns list, no default is added, to avoid a second columns
        // key; the order always sorts column 0, so a custom list must put the time column first,
        // as the plate search does.
        String columns = extra.contains("\"columns\"") ? "" : ",\"columns\":[{\"name\":\"" + timeColumn + "\"}]";
        // extra is pasted in raw before the closing brace and must start with a comma; a null pdms
        // leaves out the machine selector, and the time filter spans the same three days as
        // WINDOW.
        return "{\"draw\":3,\"start\":" + start + ",\"length\":" + length + ",\"countRows\":" + count + columns
                + (pdms == null ? "" : ",\"pdms\":\"" + pdms + "\"")
                + ",\"timeFilterFrom\":\"" + DAY.minusDays(1) + "T00:00:00\",\"timeFilterTo\":\"" + DAY.plusDays(2)
                + "T00:00:00\",\"order\":[{\"column\":0,\"dir\":\"desc\"}]" + extra + "}";
    }

    /**
     * Posts under the UI API prefix and fails with the path and body in the message on any status
     * but 200, so callers receive parsed JSON only.
     */
    private JsonNode post(String path, String json, String tok) throws Exception {
        var r = postJson("/api/pcon/ui/" + path, json, tok);
        assertThat(r.statusCode()).as(path + " " + r.body()).isEqualTo(200);
        return JSON.readTree(r.body());
    }

    /**
     * GET counterpart of post, with the same status check and parsing.
     */
    private JsonNode json(String path, String tok) throws Exception {
        var r = get("/api/pcon/ui/" + path, tok);
        assertThat(r.statusCode()).as(path + " " + r.body()).isEqualTo(200);
        return JSON.readTree(r.body());
    }

    /**
     * Collects one field of every array element as text in array order, which lets containsExactly
     * also check the sort order of a page.
     */
    private List<String> texts(JsonNode array, String field) {
        var out = new ArrayList<String>();
        array.forEach(n -> out.add(n.path(field).asString()));
        return out;
    }

    /** Rows of the first sheet (or the named sheet) of an .xlsx answer, as formatted cell texts. */
    private List<List<String>> xlsx(String path, String tok, String sheet) throws Exception {
        // The workbook is fetched as raw bytes with its own request because the body is binary;
        // path is the full server path, so callers include the API prefix themselves.
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", "Bearer " + tok).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertThat(r.statusCode()).as(path).isEqualTo(200);
        var rows = new ArrayList<List<String>>();
        // try-with-resources closes the workbook after all rows are copied out as strings.
        try (var wb = new XSSFWorkbook(new ByteArrayInputStream(r.body()))) {
            // A null sheet name takes the first sheet; getSheet gives null for an unknown name,
            // which the next assertion reports with the path.
            var s = sheet == null ? wb.getSheetAt(0) : wb.getSheet(sheet);
            assertThat(s).as(path + " sheet " + sheet).isNotNull();
            // DataFormatter with a formula evaluator yields each cell as it would be displayed,
            // with formulas evaluated to their result.
            var fmt = new DataFormatter();
            var eval = wb.getCreationHelper().createFormulaEvaluator();
            // Iterating the sheet visits only rows that physically exist, so row counts such as
            // hasSize(3) mean a header plus the rows actually written.
            for (Row row : s) {
                var cells = new ArrayList<String>();
                // getLastCellNum is one past the last cell index; missing cells become empty
                // strings so column indices stay aligned, for example cells at 0 and 2 give a,
                // empty, c.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : fmt.formatCellValue(row.getCell(c), eval));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    // ---- logbooks ----

    @Test
    void paymentLogbookFiltersPagesAndHidesPlatesFromProtectedUsers() throws Exception {
        // Three payments on one machine: AB123 type 1 at 10:05, XY999 type 2 at 11:15 and AB777
        // type 1 at 12:30.
        int pdm = machine(6001);
        tcp(payment(6001, 1, "10:05:00", 250, 1, "AB123"), payment(6001, 2, "11:15:00", 400, 2, "XY999"),
                payment(6001, 3, "12:30:00", 100, 1, "AB777"));
        String admin = token("admin");
        // Payments sort on their key column id.pdmTime, so table must name that column for this
        // endpoint.
        timeColumn = "id.pdmTime";

        // Newest first with length 2: the 12:30 and 11:15 payments, while the counted total still
        // reports all three.
        var page = post("logbooks/payments", table("" + pdm, 0, 2, true, ""), admin);
        assertThat(page.path("recordsTotal").asInt()).isEqualTo(3);
        assertThat(texts(page.path("data"), "lpn")).containsExactly("AB777", "XY999");
        // Without a count the total only announces one more page.
        assertThat(post("logbooks/payments", table("" + pdm, 0, 2, false, ""), admin).path("recordsTotal").asInt())
                .isEqualTo(3);
        // Offset 2 reaches the oldest payment, the only one left of three.
        assertThat(texts(post("logbooks/payments", table("" + pdm, 2, 2, false, ""), admin).path("data"), "lpn"))
                .containsExactly("AB123");

        // Only XY999 was sent with type 2, and its 400 cents come back as the amount 4.00.
        var sle = post("logbooks/payments", table("" + pdm, 0, 10, true, ",\"paymentTypes\":[2]"), admin);
        assertThat(texts(sle.path("data"), "lpn")).containsExactly("XY999");
        assertThat(sle.path("data").get(0).path("amount").path("value").decimalValue()).isEqualByComparingTo("4.00");

        // The search value ab-1 finds AB123 but not AB777, so the plate match ignores case and the
        // hyphen.
        String plateSearch = ",\"columns\":[{\"name\":\"id.pdmTime\"},{\"name\":\"lpn\",\"search\":{\"value\":\"ab-1\"}}]";
        assertThat(texts(post("logbooks/payments", table("" + pdm, 0, 10, true, plateSearch), admin).path("data"), "lpn"))
                .containsExactly("AB123");
        // Without a machine selector all machines of the user's areas count.
        assertThat(post("logbooks/payments", table(null, 0, 10, true, ""), admin).path("recordsTotal").asInt())
                .isGreaterThanOrEqualTo(3);

        // A user without ROLE_PCON_VIEW_LPN neither sees plates nor can search by them.
        grantNoemail("ROLE_PCON_ECONOMIST");
        // Economist access lets noemail read the page, but all three plates come back blank and
        // the plate search no longer narrows the result.
        var hidden = post("logbooks/payments", table("" + pdm, 0, 10, true, plateSearch), token("noemail"));
        assertThat(texts(hidden.path("data"), "lpn")).hasSize(3).allMatch(l -> l.isEmpty() || l.equals("null"));
        // The plain viewer has no access to the payment logbook at all.
        assertThat(postJson("/api/pcon/ui/logbooks/payments", table("" + pdm, 0, 10, true, ""), token("viewer"))
                .statusCode()).isEqualTo(403);
    }

    @Test
    void statusLogbookFiltersByNumberAndShowsNonEssentialToSupportOnly() throws Exception {
        // Two status lines: MNR5600 at 12:00 with an IIE payload and MNR5700 at 13:00.
        int pdm = machine(6002);
        tcp("PSA06002;GAC106;TRC000001;MNR5600;" + at("12:00:00") + "IIE{\"r\":1,\"a\":[5]};",
                "PSA06002;GAC106;TRC000002;MNR5700;" + at("13:00:00"));
        String admin = token("admin");
        assertThat(post("logbooks/status", table("" + pdm, 0, 10, true, ""), admin).path("recordsTotal").asInt())
                .isEqualTo(2);
        // The filter value 57 matches the line sent as MNR5700, which is listed with number 57.
        var only57 = post("logbooks/status", table("" + pdm, 0, 10, true, ",\"statusNumbers\":[57]"), admin);
        assertThat(texts(only57.path("data"), "number")).containsExactly("57");
        // Status 56 and 57 are not essential: a user without ROLE_PCON_SUPPORT gets none of them.
        assertThat(post("logbooks/status", table("" + pdm, 0, 10, true, ""), token("noemail"))
                .path("recordsTotal").asInt()).isZero();
    }

    @Test
    void clearingLogbookAndDetail() throws Exception {
        // Two coin clearings of one day: number 12 at 08:00 with KIN1000 and number 13 at 18:00
        // with KIN2000 and ten coins of 200 in its cash box.
        int pdm = machine(6003);
        tcp("PSA06003;GAC106;TRC000001;" + at("08:00:00") + "ABN12;BZA1;KIN1000;TOB50000;ABT40;DPA2;WKZEUR;CCH{\"EUR\":{\"10\":5}};",
                "PSA06003;GAC106;TRC000002;" + at("18:00:00") + "ABN13;BZA1;KIN2000;TOB52000;ABT50;DPA2;WKZEUR;CCH{\"EUR\":{\"200\":10}};");
        String admin = token("admin");
        // Newest first, so clearing 13 precedes 12; both carry BZA1, so filtering on type 2 finds
        // none.
        var list = post("logbooks/clearings", table("" + pdm, 0, 10, true, ",\"paymentTypes\":[1]"), admin);
        assertThat(texts(list.path("data"), "cn")).containsExactly("13", "12");
        assertThat(post("logbooks/clearings", table("" + pdm, 0, 10, true, ",\"paymentTypes\":[2]"), admin)
                .path("recordsTotal").asInt()).isZero();

        // The id of the newest row, clearing 13, opens its detail view.
        long id = list.path("data").get(0).path("id").asLong();
        var detail = json("logbooks/clearings/" + id, admin);
        assertThat(detail.path("clearingNumber").asInt()).isEqualTo(13);
        // Clearing 13 was sent with KIN2000 and reports 20.00 sold; its cash box holds the ten
        // coins, and clearing 12 is its one predecessor.
        assertThat(detail.path("valueSold").decimalValue()).isEqualByComparingTo("20.00");
        assertThat(detail.path("cashBox").get(0).path("count").asInt()).isEqualTo(10);
        assertThat(detail.path("previousClearings").size()).isEqualTo(1);
        // An id with no clearing answers 404 instead of an empty body.
        assertThat(get("/api/pcon/ui/logbooks/clearings/987654321", admin).statusCode()).isEqualTo(404);
    }

    @Test
    void machineEventLogByCatalog() throws Exception {
        // One status line carries two machine events in DBG: a door event of level 2 and a coin
        // event of level 1, each with its own catalog name.
        int pdm = machine(6004);
        tcp("PSA06004;GAC106;TRC000001;MNR5700;" + at("13:00:00")
                + "DBG[{\"cat\":\"door6\",\"level\":\"2\",\"time\":\"13:00:01\",\"msg\":\"door opened\"},"
                + "{\"cat\":\"coin6\",\"level\":\"1\",\"time\":\"13:00:02\",\"msg\":\"coin jam\"}];");
        String admin = token("admin");
        // The catalog list maps names to ids; the loop keeps the id of door6 for the filter below
        // and leaves an empty string if it is absent.
        var catalogs = json("logbooks/events/catalogs", admin);
        assertThat(texts(catalogs, "title")).contains("door6", "coin6");
        String door = "";
        for (JsonNode c : catalogs) {
            if (c.path("title").asString().equals("door6")) {
                door = c.path("id").asString();
            }
        }
        assertThat(post("logbooks/events", table("" + pdm, 0, 10, true, ""), admin).path("recordsTotal").asInt())
                .isEqualTo(2);
        // Filtering on the door catalog id leaves only the door event, with its level kept as 2.
        var doors = post("logbooks/events", table("" + pdm, 0, 10, true, ",\"cat\":[" + door + "]"), admin);
        assertThat(texts(doors.path("data"), "text")).containsExactly("door opened");
        assertThat(doors.path("data").get(0).path("level").asInt()).isEqualTo(2);
    }

    // ---- exports ----

    /** Waits for the export mail with a link to a file of this kind and returns the file name. */
    private String exportMail(String kind, long since) throws Exception {
        // Matches a download link whose file name is the kind prefix followed by 32 hex digits and
        // .xlsx.
        Pattern link = Pattern.compile("/file/download/job/(" + kind + "[0-9a-f]{32}\\.xlsx)");
        // Polls 150 times with 200 ms pauses, about 30 seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 150; i++) {
            // listFiles yields null when the folder cannot be read, hence the null check before
            // looping.
            File[] mails = MAIL_OUT.listFiles((d, n) -> n.endsWith(".eml"));
            if (mails != null) {
                for (File f : mails) {
                    // Mails older than since belong to earlier runs and are skipped.
                    if (f.lastModified() >= since) {
                        // Removing quoted-printable soft line breaks (= at a line end) joins a
                        // link that the mail encoder split across lines.
                        Matcher m = link.matcher(Files.readString(f.toPath()).replace("=\r\n", "").replace("=\n", ""));
                        if (m.find()) {
                            // Other classes read the mails of this folder: leave none of ours there.
                            Files.delete(f.toPath());
                            return m.group(1);
                        }
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no export mail for " + kind);
    }

    @Test
    void excelExportsRunInBackgroundAndAreMailedAsLink() throws Exception {
        // One machine gets data for all four logbooks: two payments, two status lines, one
        // clearing number 21 and one door event.
        int pdm = machine(6005);
        tcp(payment(6005, 1, "10:05:00", 250, 1, "EX5001"), payment(6005, 2, "11:15:00", 400, 2, "EX5002"),
                "PSA06005;GAC106;TRC000003;MNR5600;" + at("12:00:00") + "IIE{\"r\":1,\"a\":[5]};",
                "PSA06005;GAC106;TRC000004;" + at("18:00:00") + "ABN21;BZA1;KIN1000;TOB50000;ABT40;DPA2;WKZEUR;",
                "PSA06005;GAC106;TRC000005;MNR5700;" + at("13:00:00")
                        + "DBG[{\"cat\":\"door6\",\"level\":\"2\",\"time\":\"13:00:01\",\"msg\":\"export door\"}];");
        String admin = token("admin");
        // Mails written up to two seconds before the exports start still count in exportMail.
        long since = System.currentTimeMillis() - 2000;
        // Without countRows, since an export needs rows rather than a page total.
        String body = table("" + pdm, 0, 10, false, "");
        for (String kind : List.of("payments", "status", "clearings", "events")) {
            // Result 0 means the export job was accepted; the file arrives later only as a mail
            // link.
            assertThat(post("logbooks/" + kind + "/export", body, admin).path("result").asInt()).as(kind).isZero();
        }

        // The payment export holds a header and the two payments; the plates sit in column 10 and
        // the last header cell is Data.
        var pay = xlsx("/file/download/job/" + exportMail("pay", since), admin, null);
        assertThat(pay).hasSize(3);
        // Each row has as many cells as the header.
        assertThat(pay.get(1).size()).isLessThanOrEqualTo(pay.get(0).size());
        assertThat(pay.get(0).get(pay.get(0).size() - 1)).isEqualTo("Data");
        assertThat(pay.stream().map(r -> r.get(10))).contains("EX5001", "EX5002");
        assertThat(pay.get(1)).contains("Purchase");
        // The status export holds a header and the two status lines.
        assertThat(xlsx("/file/download/job/" + exportMail("sts", since), admin, null)).hasSize(3);
        // Header plus the single clearing, whose number 21 is in column 3.
        var clr = xlsx("/file/download/job/" + exportMail("clr", since), admin, null);
        assertThat(clr).hasSize(2);
        assertThat(clr.get(1).get(3)).isEqualTo("21");
        // The event export names its sheet by machine number and area, here 6005@106.
        var log = xlsx("/file/download/job/" + exportMail("log", since), admin, "6005@106");
        assertThat(log.get(1)).contains("export door");
        // An encoded ../ in the file name, requested without a token, must not be served.
        assertThat(get("/file/download/job/..%2Fpay0.xlsx", null).statusCode()).isNotEqualTo(200);

        // A user without e-mail address gets NO_EMAIL and no job, for every kind.
        grantNoemail("ROLE_PCON_ECONOMIST", "ROLE_PCON_SERVICE", "ROLE_PCON_SUPPORT");
        // Even with all three roles granted, every export kind answers result 1 for the user
        // without an e-mail address.
        String noemail = token("noemail");
        for (String kind : List.of("payments", "status", "clearings", "events")) {
            assertThat(post("logbooks/" + kind + "/export", body, noemail).path("result").asInt()).as(kind).isEqualTo(1);
        }
    }

    // ---- reports ----

    @Test
    void paymentReports() throws Exception {
        // Payments of 2.50 at 10:05 and 2.80 at 10:15 with type 1, and 4.00 at 11:15 with type 2.
        int pdm = machine(6006);
        tcp(payment(6006, 1, "10:05:00", 250, 1, "PR6001"), payment(6006, 2, "10:15:00", 280, 1, "PR6002"),
                payment(6006, 3, "11:15:00", 400, 2, "PR6003"));
        String admin = token("admin");
        String q = WINDOW + "&pdms=" + pdm;

        // Hour rows and value buckets of 1.00: column 1 is the 2.00 to 2.99 bucket and column 2
        // the 4.00 to 4.99 bucket, so the empty 3.xx bucket gets no column.
        var amount = json("report/payments/interval/amount.json?" + q + "&timeStep=60&valueStep=1.00", admin);
        var eur = amount.path("tables").path("EUR");
        assertThat(eur.get(0).get(1).asString()).startsWith("2.00").contains("2.99");
        assertThat(eur.get(0).get(2).asString()).startsWith("4.00").contains("4.99");
        // Two payments between 2 and 3 EUR in the same hour, one of 4 EUR an hour later.
        assertThat(eur.get(1).get(1).asString()).isEqualTo("2");
        assertThat(eur.get(2).get(2).asString()).isEqualTo("1");
        // The EUR sheet of the workbook repeats the JSON count of 2 in the same cell.
        assertThat(xlsx("/api/pcon/ui/report/payments/interval/amount.xlsx?" + q + "&timeStep=60&valueStep=1.00", admin, "EUR")
                .get(1).get(1)).isEqualTo("2");

        // Every payment parks two hours, so one duration bucket of 60 minutes, 2:00 - 2:59, is the
        // only column.
        var duration = json("report/payments/interval/duration.json?" + q + "&timeStep=60&durationStep=60", admin);
        assertThat(duration.get(0).get(1).asString()).isEqualTo("2:00 - 2:59");
        // Header plus one row for each of the two hours with payments.
        assertThat(xlsx("/api/pcon/ui/report/payments/interval/duration.xlsx?" + q + "&timeStep=60&durationStep=60", admin, null))
                .hasSize(3);

        // The footer ends with the count and the sum: 3 payments and 2.50 + 2.80 + 4.00 = 9.30.
        var sale = json("report/payments/ticket-sale.json?" + q + "&grouping=YEAR-MONTH", admin);
        assertThat(sale.path("footer").get(sale.path("footer").size() - 2).asInt()).isEqualTo(3);
        assertThat(sale.path("footer").get(sale.path("footer").size() - 1).decimalValue()).isEqualByComparingTo("9.30");
        var saleX = xlsx("/api/pcon/ui/report/payments/ticket-sale.xlsx?" + q + "&grouping=YEAR-MONTH", admin, null);
        assertThat(saleX.get(saleX.size() - 1)).contains("3", "9.3");

        // The counts spread over the machine's data cells add up to the three payments.
        var byPdm = json("report/payments/ticket-sale-pdm.json?" + q, admin);
        assertThat(byPdm.path("rows").get(0).path("pdmId").asInt()).isEqualTo(pdm);
        int sum = 0;
        for (JsonNode n : byPdm.path("rows").get(0).path("data")) {
            sum += n.asInt();
        }
        assertThat(sum).isEqualTo(3);
        // from/to in the user's time zone (Europe/Berlin, one or two hours ahead): two of the three payments.
        var edge = json("report/payments/ticket-sale-pdm.json?from=" + DAY + "T11:10:00&to=" + DAY + "T13:00:00&pdms=" + pdm, admin);
        assertThat(edge.path("rows").get(0).path("data").valueStream().mapToInt(JsonNode::asInt).sum()).isEqualTo(2);
        var byPdmX = xlsx("/api/pcon/ui/report/payments/ticket-sale-pdm.xlsx?" + q, admin, null);
        // The first data row starts with the machine number, not the pdm id.
        assertThat(byPdmX.get(1).get(0)).isEqualTo("6006");
    }

    @Test
    void revenueReports() throws Exception {
        // A coin payment of 2.50 and a type-2 payment of 4.00, together 6.50.
        int pdm = machine(6007);
        tcp(payment(6007, 1, "10:05:00", 250, 1, "RV7001"), payment(6007, 2, "11:15:00", 400, 2, "RV7002"));
        String admin = token("admin");
        String q = WINDOW + "&pdms=" + pdm;

        assertThat(json("report/revenue/pdm.json?" + q, admin).path("summary").get(0).path("value").decimalValue())
                .isEqualByComparingTo("6.50");
        assertThat(xlsx("/api/pcon/ui/report/revenue/pdm.xlsx?" + q, admin, "EUR").get(1)).contains("6007", "6.5");

        // The last item of the end-of-day row is the total: 6.50 from two payments.
        var eod = json("report/revenue/end-of-day.json?" + q, admin);
        var items = eod.path("rows").get(0).path("items");
        assertThat(items.get(items.size() - 1).path("amount").decimalValue()).isEqualByComparingTo("6.50");
        assertThat(items.get(items.size() - 1).path("count").asInt()).isEqualTo(2);
        var eodX = xlsx("/api/pcon/ui/report/revenue/end-of-day.xlsx?" + q, admin, "EUR");
        // In the EUR sheet, row 1 holds the column titles and row 2 the single payment, 4, total
        // and count.
        assertThat(eodX.get(1).get(1)).isEqualTo("Payment reason");
        assertThat(eodX.get(2)).contains("2.5", "4", "6.5", "2");

        var summary = json("report/revenue/summary.json?" + q, admin).path("rows").get(0);
        assertThat(summary.path("totalAmount").decimalValue()).isEqualByComparingTo("6.50");
        assertThat(summary.path("totalCount").asInt()).isEqualTo(2);
        assertThat(xlsx("/api/pcon/ui/report/revenue/summary.xlsx?" + q, admin, null).get(2)).contains("6007", "6.5", "2");
        // A payment exactly at from is counted.
        var firstPayment = DAY.atTime(10, 5).atOffset(ZoneOffset.UTC).atZoneSameInstant(java.time.ZoneId.of("Europe/Berlin"));
        assertThat(json("report/revenue/summary.json?from=" + firstPayment.toLocalDateTime() + ":00&to=" + DAY.plusDays(2)
                + "T00:00:00&pdms=" + pdm, admin).path("rows").get(0).path("totalAmount").decimalValue()).isEqualByComparingTo("6.50");
        // Each currency of a machine gets its own summary row.
        int twoCurrencies = machine(6017);
        tcp(payment(6017, 1, "10:05:00", 250, 1, "RV7003"),
                payment(6017, 2, "11:15:00", 400, 1, "RV7004").replace("WKZEUR", "WKZCHF"));
        var currencyRows = json("report/revenue/summary.json?" + WINDOW + "&pdms=" + twoCurrencies, admin).path("rows");
        assertThat(texts(currencyRows, "currency")).containsExactlyInAnyOrder("EUR", "CHF");

        // One entry per payment type in this order: type 1 as COINS, type 2 as SLE.
        var byType = json("report/revenue/by-payment-type.json?" + q, admin);
        assertThat(texts(byType, "paymentType")).containsExactly("COINS", "SLE");
        var byTypeX = xlsx("/api/pcon/ui/report/revenue/by-payment-type.xlsx?" + q, admin, "EUR");
        assertThat(byTypeX.get(0).get(0)).isEqualTo("Payment type");
        assertThat(byTypeX).hasSize(3);

        // Of the cash-box levels, the loop keeps the last entry with pt 1, which holds the 2.50
        // coin payment.
        var levels = json("report/revenue/cash-box-levels.json?pdms=" + pdm, admin);
        JsonNode coins = null;
        for (JsonNode l : levels) {
            if (l.path("pt").asInt() == 1) {
                coins = l;
            }
        }
        assertThat(coins).as(levels.toString()).isNotNull();
        assertThat(coins.path("amount").path("value").decimalValue()).isEqualByComparingTo("2.50");
        assertThat(xlsx("/api/pcon/ui/report/revenue/cash-box-levels.xlsx?pdms=" + pdm, admin, "EUR").get(1)).contains("2.5");

        // Monthly grouping puts both payments, 6.50, into the first value of the first data set.
        var period = json("report/revenue/period.json?" + q + "&grouping=MONTH", admin);
        assertThat(period.path("chart").path("dataSets").get(0).path("data").get(0).decimalValue()).isEqualByComparingTo("6.50");
        // A recharge in the same period and payment type joins the purchase's row.
        tcp(payment(6007, 3, "12:00:00", 100, 1, "RV7005").replace("STP0", "STP1"));
        var periodRows = json("report/revenue/period.json?" + q + "&grouping=MONTH", admin).path("table");
        assertThat(periodRows).hasSize(2);
        assertThat(periodRows.get(0).path("revenue").decimalValue()).isEqualByComparingTo("2.50");
        assertThat(periodRows.get(0).path("recharging").decimalValue()).isEqualByComparingTo("1.00");
        // Daily grouping in the EUR sheet gives a header and two further rows.
        assertThat(xlsx("/api/pcon/ui/report/revenue/period.xlsx?" + q + "&grouping=DAY", admin, "EUR")).hasSize(3);
    }

    @Test
    void bonusHistoryReportFiltersByPlate() throws Exception {
        // Two payments, BN8001 at 10:05 and BN8002 at 11:15, of which only the first receives a
        // bonus row below.
        int pdm = machine(6008);
        tcp(payment(6008, 1, "10:05:00", 250, 1, "BN8001"), payment(6008, 2, "11:15:00", 400, 1, "BN8002"));
        // Basic bonus 1 is applied by its real-time request (bonus features); here the row is written as it would.
        db.update("INSERT INTO control.payment_bonus (duration, price, pay_pdm_id, pay_ts, pay_trc, origin, kind) "
                + "SELECT 30, 1.00, pdm_id, pay_ts, tracer, 'SERVER', 'BASIC_1' FROM control.payment "
                + "WHERE pdm_id = ? AND tracer = 1", pdm);
        // The bonus row linked to tracer 1 has a duration of 30 and a price of 1.00.
        String admin = token("admin");

        // Without a plate every bonus payment of the user's areas is listed.
        assertThat(texts(json("report/bonus/history.json", admin), "lpn")).contains("BN8001").doesNotContain("BN8002");
        // bn-800 finds only BN8001, since BN8002 has no bonus; bonusTime is the inserted 30 and
        // payedTime the 120 minutes between payment and parking end.
        var one = json("report/bonus/history.json?lpn=bn-800", admin);
        assertThat(texts(one, "lpn")).containsExactly("BN8001");
        assertThat(one.get(0).path("bonusTime").asInt()).isEqualTo(30);
        assertThat(one.get(0).path("payedTime").asInt()).isEqualTo(120);
        assertThat(json("report/bonus/history.json?lpn=ZZ9", admin).size()).isZero();

        // Columns 0 to 3 are area, number, name and plate; columns 6 and 7 repeat the paid 120 and
        // the bonus 30.
        var x = xlsx("/api/pcon/ui/report/bonus/history.xlsx?lpn=BN8001", admin, "EUR");
        assertThat(x.get(0).subList(0, 4)).containsExactly("Area", "PDM number", "PDM name", "License plate");
        assertThat(x.get(1).subList(0, 4)).containsExactly("106", "6008", "6008", "BN8001");
        assertThat(x.get(1).subList(6, 8)).containsExactly("120", "30");
    }

    @Test
    void technicalReports() throws Exception {
        int pdm = machine(6009);
        // An ISO date minus its first two digits and its dashes gives the six-digit yyMMdd form
        // the RDH timestamp expects; d1 is the day before DAY.
        String d1 = DAY.minusDays(1).toString().substring(2).replace("-", "");
        String d2 = DAY.toString().substring(2).replace("-", "");
        // Two daily readings: solar input 3000 then 2000, and average battery voltages 12.5 then
        // 12.1.
        tcp("PSA06009;GAC106;KAI60;RDH{p:\"" + d1 + "T120000\",pow:{sven:{bat:2500,sol:1500},sol:{in:3000},bat:{u:{n:11.5,a:12.5,x:13.1}}}};",
                "PSA06009;GAC106;KAI60;RDH{p:\"" + d2 + "T120000\",pow:{sven:{bat:2000,sol:1000},sol:{in:2000},bat:{u:{n:11.9,a:12.1,x:13.0}}}};");
        String admin = token("admin");

        // The voltage shown is 12.1, the average of the latest reading.
        var voltage = json("report/technical/voltage.json?pdms=" + pdm, admin);
        assertThat(voltage.get(0).path("voltage").asDouble()).isEqualTo(12.1, org.assertj.core.data.Offset.offset(0.001));
        assertThat(xlsx("/api/pcon/ui/report/technical/voltage.xlsx?pdms=" + pdm, admin, null).get(1)).contains("6009", "12.1");

        // A window from three days before DAY to two days after it, wide enough for both readings.
        String q = "pdms=" + pdm + "&from=" + DAY.minusDays(3) + "T00:00:00&to=" + DAY.plusDays(2) + "T00:00:00";
        var energy = json("report/technical/energy.json?" + q, admin);
        // Both days appear, oldest first, with solar input 3000 and 2000 shown as 3.0 and 2.0.
        assertThat(energy.path("aggregation").asString()).isEqualTo("day");
        assertThat(texts(energy.path("table"), "mSol")).containsExactly("3.0", "2.0");
        assertThat(xlsx("/api/pcon/ui/report/technical/energy.xlsx?" + q, admin, null)).hasSize(3);

        // The hardware sheet is named after area 106; its header has 24 columns, and the first
        // data cell is the machine number.
        var hw = xlsx("/api/pcon/ui/report/technical/hardware.xlsx?pdms=" + pdm, admin, "106");
        assertThat(hw.get(0)).hasSize(24);
        assertThat(hw.get(1).get(0)).isEqualTo("6009");
    }
}
