package de.melnoto.pcon;

import static org.assertj.core.api.Assertions.assertThat;

import de.melnoto.pcon.core.runtime_monitor.AliveMonitorService;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Machine messages over TCP, UDP and HTTP, their effects, and the REST jobs on them.
 * Each test uses its own machine number in area 7.
 */
class MachineLinkTest extends AppTestBase {

    @Autowired
    JdbcTemplate db;

    @Autowired
    AliveMonitorService aliveMonitor;

    private int pdmId(int number) {
        return db.queryForObject("SELECT pdm_id FROM control.pdm p JOIN control.zone z ON z.zon_id = p.pdm_zone_id "
                + "WHERE pdm_number = ? AND zon_area_id = 7", Integer.class, number);
    }

    private String adminOfArea7() throws Exception {
        String tok = token("admin");
        get("/api/pcon/ui/system/user", tok);
        db.update("INSERT INTO control.user_x_area (user_id, area_id) SELECT id, 7 FROM control.app_user "
                + "WHERE keycloak_id = '8f3c2a10-0000-4000-8000-000000000001' ON CONFLICT DO NOTHING");
        return token("admin");
    }

    @Test
    void tcpKeepAliveBadCrcAndError() throws Exception {
        var replies = tcp("PSA00101;GAC7;KAI60;", "PSA00101;GAC7;KAI60;CRC0000;", "GAC7;KAI60;");
        assertThat(replies.get(0)).startsWith("PSA00101;").contains(";GAC7;", ";ROK;", ";UEZ90000;");
        // CRC0000 stands where the code looks for the CRC, so it is checked and found wrong.
        assertThat(replies.get(1)).startsWith("PSA00101;GAC7;NOK;CRC");
        // A message without machine number is answered with an error.
        assertThat(replies.get(2)).startsWith("ERM");
        // Firmware versions with more than four parts are answered as usual.
        assertThat(tcp("PSA00101;GAC7;KAI60;VER7.1.2.3.4;").get(0)).contains(";ROK;", ";TIL");
        assertThat(db.queryForObject("SELECT online FROM control.pdm_runtime WHERE pdm_id = ?", Boolean.class,
                pdmId(101))).isTrue();
    }

    @Test
    void udpKeepAlive() throws Exception {
        try (var socket = new java.net.DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] frame = de.melnoto.pcon.core.integration.ServerResponseJson.makeBinaryMessage("PSA00102;GAC7;KAI60;", true);
            socket.send(new java.net.DatagramPacket(frame, frame.length, java.net.InetAddress.getLoopbackAddress(), PDM_PORT));
            var packet = new java.net.DatagramPacket(new byte[1024], 1024);
            socket.receive(packet);
            assertThat(new String(packet.getData(), 0, packet.getLength())).startsWith("\u0001PSA00102;").contains(";ROK;");
            // Junk before the start marker, even an end-marker byte, is dropped.
            byte[] junkFirst = new byte[frame.length + 1];
            junkFirst[0] = 3;
            System.arraycopy(frame, 0, junkFirst, 1, frame.length);
            socket.send(new java.net.DatagramPacket(junkFirst, junkFirst.length, java.net.InetAddress.getLoopbackAddress(), PDM_PORT));
            socket.receive(packet);
            assertThat(new String(packet.getData(), 0, packet.getLength())).startsWith("\u0001PSA00102;").contains(";ROK;");
        }
    }

    @Test
    void httpDispatchWithRealTimeRequests() throws Exception {
        var r = postJson("/pdm/control/dispatch-s95/json",
                "{\"PSA\":103,\"GAC\":7,\"KAI\":60,\"MRQ\":[{\"REQ\":999,\"message\":\"x;y\"}]}", null);
        assertThat(r.statusCode()).isEqualTo(200);
        assertThat(r.body()).contains("\"PSA\":\"00103\"", "message:\\\"x;y\\\"");
    }

    @Test
    void aliveMonitorMarksOfflineAndOnline() throws Exception {
        tcp("PSA00104;GAC7;KAI1;");
        int pdm = pdmId(104);
        db.update("UPDATE control.pdm_runtime SET kal_time = now() - interval '1 hour' WHERE pdm_id = ?", pdm);
        aliveMonitor.evaluateAliveStatus();
        assertThat(db.queryForList("SELECT log_msg_nr FROM control.logbook WHERE log_pdm_id = ?", Integer.class, pdm))
                .containsExactly(1300);
        assertThat(db.queryForList("SELECT pds_msg_nr FROM control.pdm_status WHERE pds_pdm_id = ?", Integer.class, pdm))
                .containsExactly(1300);
        tcp("PSA00104;GAC7;KAI1;");
        aliveMonitor.evaluateAliveStatus();
        assertThat(db.queryForList("SELECT log_msg_nr FROM control.logbook WHERE log_pdm_id = ? ORDER BY log_id",
                Integer.class, pdm)).containsExactly(1300, 1301);
        assertThat(db.queryForList("SELECT pds_msg_nr FROM control.pdm_status WHERE pds_pdm_id = ?", Integer.class, pdm))
                .isEmpty();
    }

    @Test
    void statusMessageIsLoggedAndOpenUntilSolved() throws Exception {
        tcp("PSA00105;GAC7;KAI60;");
        db.update("INSERT INTO control.message_config_default (mcd_number, mcd_alert, mcd_impact, mcd_manual, mcd_important, "
                + "mcd_essential) VALUES (77, 'ERROR', 'NEGATIVE', true, false, true) ON CONFLICT DO NOTHING");
        tcp("PSA00105;GAC7;TRC000001;MNR7700;DTM2024-05-06T14:05:09;IIE{\"r\":1,\"a\":[5]};");
        int pdm = pdmId(105);
        assertThat(db.queryForObject("SELECT log_reason FROM control.logbook WHERE log_pdm_id = ? AND log_msg_nr = 77",
                String.class, pdm)).isEqualTo("{\"r\":1,\"a\":[5]}");
        String tok = adminOfArea7();
        assertThat(get("/api/pcon/ui/pdms/" + pdm + "/msg/list", tok).body()).contains("\"number\":77");
        assertThat(postJson("/api/pcon/ui/pdms/" + pdm + "/msg/acquire/77", "", tok).statusCode()).isEqualTo(200);
        assertThat(postJson("/api/pcon/ui/pdms/" + pdm + "/msg/solve/77", "", tok).statusCode()).isEqualTo(200);
        assertThat(db.queryForObject("SELECT count(*) FROM control.pdm_status WHERE pds_pdm_id = ?", Integer.class, pdm))
                .isZero();
    }

    @Test
    void paymentsAreStoredOnceAndExtended() throws Exception {
        tcp("PSA00106;GAC7;TRC000001;DAT060524;TIM1405;BET250;DPA2;BZA1;STP0;WKZEUR;PED060524;PET1605;TIN17;LCNAB123;SKE1F;",
            "PSA00106;GAC7;TRC000001;DAT060524;TIM1405;BET250;DPA2;BZA1;STP0;WKZEUR;PED060524;PET1605;TIN17;LCNAB123;SKE1F;");
        int pdm = pdmId(106);
        long payTs = db.queryForObject("SELECT extract(epoch FROM pay_ts)::bigint FROM control.payment WHERE pdm_id = ?",
                Long.class, pdm);
        tcp("PSA00106;GAC7;TRC000002;DAT060524;TIM1500;BET120;DPA2;BZA1;STP0;WKZEUR;PED060524;PET1705;TIN18;LCNAB123;"
                + "EID{\"pdm\":" + pdm + ",\"pay\":" + payTs + ",\"trc\":1};");
        assertThat(db.queryForList("SELECT amount || ' ' || pay_reason || ' ' || coalesce(card_code, 0) FROM control.payment "
                + "WHERE pdm_id = ? ORDER BY tracer", String.class, pdm))
                .containsExactly("2.50 PURCHASE 31", "1.20 PERMIT_EXTENSION 0");
        assertThat(db.queryForObject("SELECT level FROM control.cash_box_level WHERE pdm_id = ?", String.class, pdm))
                .isEqualTo("3.70");
        // Real-time parking: the log-on takes the amount and end of its log-off (same plate and PTI).
        tcp("PSA00106;GAC7;TRC000003;DAT060524;TIM1600;BET100;DPA2;BZA1;STP2;WKZEUR;PED060524;PET1700;TIN19;LCNRT106;PTI42;",
            "PSA00106;GAC7;TRC000004;DAT060524;TIM1700;BET250;DPA2;BZA1;STP4;WKZEUR;PED060524;PET1900;TIN20;LCNRT106;PTI42;");
        assertThat(db.queryForList("SELECT amount || ' ' || pay_reason || ' ' || to_char(expiration_ts AT TIME ZONE 'UTC', "
                + "'HH24:MI') FROM control.payment WHERE pdm_id = ? AND tracer > 2 ORDER BY tracer", String.class, pdm))
                .containsExactly("2.50 RTP 19:00", "0 RTP_LOGOFF 19:00");
    }

    @Test
    void clearingsResetCashBoxAndKeepItemsOnce() throws Exception {
        tcp("PSA00107;GAC7;TRC000001;DAT060524;TIM1405;BET250;DPA2;BZA1;STP0;WKZEUR;TIN1;",
            "PSA00107;GAC7;TRC000002;DAT060524;TIM1800;ABN12;BZA1;KIN250;TOB50000;ABT40;DPA2;WKZEUR;CCH{\"EUR\":{\"50\":5}};",
            "PSA00107;GAC7;TRC000003;DAT060524;TIM1830;ABN13;KIN100;BIN500;DPA2;WKZEUR;CCH{\"EUR\":{\"10\":2,\"20\":4}};");
        int pdm = pdmId(107);
        assertThat(db.queryForList("SELECT clr_pay_type || ' ' || clr_value FROM control.clearing WHERE clr_pdm_id = ? "
                + "ORDER BY clr_id", String.class, pdm)).containsExactly("COINS 2.50", "COINS 1.00", "BANK_NOTES 5.00");
        assertThat(db.queryForObject("SELECT count(*) FROM control.cash_box_item i JOIN control.clearing c "
                + "ON c.clr_id = i.cbi_clearing_id WHERE c.clr_pdm_id = ?", Integer.class, pdm)).isEqualTo(3);
        assertThat(db.queryForObject("SELECT count(*) FROM control.cash_box_item i JOIN control.clearing c "
                + "ON c.clr_id = i.cbi_clearing_id WHERE c.clr_pdm_id = ? AND c.clr_pay_type = 'BANK_NOTES'", Integer.class, pdm))
                .isZero();
        assertThat(db.queryForObject("SELECT count(*) FROM control.cash_box_item WHERE cbi_clearing_id IS NULL",
                Integer.class)).isZero();
        assertThat(db.queryForObject("SELECT level = 0 FROM control.cash_box_level WHERE pdm_id = ? AND payment_type = 'COINS'",
                Boolean.class, pdm)).isTrue();
    }

    @Test
    void sideReportsAreStored() throws Exception {
        tcp("PSA00108;GAC7;DTM2024-05-06T14:05:09;KAI60;RDM{sig:21,net:\"LTE\",ip:\"10.0.0.1\"};"
                + "RDH{p:\"240506T140509\",pow:{bat:{u:{n:11900,a:12100,x:12500}}},pap:{cnt:10,len:{last:25,tot:100}}};"
                + "MDL{cpu:{dev:{name:\"X1\",ver:\"7.1\",sn:\"123\",up:1}}};SDL{fan:{rpm:1200}};"
                + "TSI[{n:\"Day\",v:1,e:0}];PPR{len:12.5,use:3.5,tic:20};DBG[{cat:\"boot\",level:3,time:\"14:05:09\",msg:\"up\"}];");
        int pdm = pdmId(108);
        assertThat(db.queryForObject("SELECT mlg_signal || mlg_net_type::text FROM control.modem_login WHERE mlg_pdm_id = ?",
                String.class, pdm)).isEqualTo("21LTE");
        assertThat(db.queryForObject("SELECT al_voltage_avg FROM control.accu_level WHERE al_pdm_id = ?", Float.class, pdm))
                .isEqualTo(12100f);
        assertThat(db.queryForObject("SELECT part_model FROM control.hw_device WHERE pdm_id = ?", String.class, pdm))
                .isEqualTo("X1");
        assertThat(db.queryForObject("SELECT status::text FROM control.pdm_hw_status WHERE pdm_id = ?", String.class, pdm))
                .contains("1200");
        assertThat(db.queryForObject("SELECT t.tai_name FROM control.pdm_x_tariff_info x JOIN control.tariff_info t "
                + "ON t.tai_id = x.pti_tariff_info_id WHERE x.pti_pdm_id = ?", String.class, pdm)).isEqualTo("Day");
        assertThat(db.queryForObject("SELECT length FROM control.paper_role WHERE pdm_id = ?", Float.class, pdm))
                .isEqualTo(12.5f);
        assertThat(db.queryForObject("SELECT text FROM control.pdm_log_message WHERE pdm_id = ?", String.class, pdm))
                .isEqualTo("up");
        // A payment with tariff id 0 on a machine with tariffs is stored without a tariff.
        tcp("PSA00108;GAC7;TRC000001;DAT060524;TIM1405;BET250;DPA2;BZA1;STP0;WKZEUR;PED060524;PET1605;TIN17;TID0;");
        assertThat(db.queryForObject("SELECT count(*) FROM control.payment WHERE pdm_id = ? AND tariff_info_id IS NULL",
                Integer.class, pdm)).isEqualTo(1);
    }

    @Test
    void realTimeRequestEcho() throws Exception {
        var replies = tcp("PSA00109;GAC7;MRQ[{\"REQ\":999,\"message\":\"a%3Bb\"}];", "PSA00109;GAC7;REQ999;");
        // The ';' inside the echoed text is escaped once.
        assertThat(replies.get(0)).contains("MRQ[{", "message:\"a%3Bb\"", "REQ:999");
        assertThat(replies.get(1)).contains("REQ999;", "ERM");
    }

    @Test
    void remoteActionRoundTrip() throws Exception {
        tcp("PSA00110;GAC7;KAI60;");
        int pdm = pdmId(110);
        String tok = adminOfArea7();
        assertThat(postJson("/api/pcon/ui/pdms/" + pdm + "/actions", "{\"code\":7,\"parameters\":\"a;b\"}", tok)
                .statusCode()).isEqualTo(201);
        assertThat(tcp("PSA00110;GAC7;KAI60;").get(0)).contains(";CMD7;CARa%3Bb;WTS");
        tcp("PSA00110;GAC7;TRC000001;MNR5700;CMD7;DTM2024-05-06T14:20:09;IIE{\"r\":0,\"a\":[]};");
        assertThat(get("/api/pcon/ui/pdms/" + pdm + "/actions", tok).body()).contains("\"state\":2", "\"number\":57");
        assertThat(get("/api/pcon/ui/pdms/" + pdm + "/actions", token("viewer")).statusCode()).isEqualTo(403);
        // An action of a machine left without a zone is refused, not a server error.
        String queued = postJson("/api/pcon/ui/pdms/" + pdm + "/actions", "{\"code\":8,\"parameters\":\"\"}", tok).body();
        db.update("UPDATE control.pdm SET pdm_zone_id = NULL WHERE pdm_id = ?", pdm);
        assertThat(delete("/api/pcon/ui/pdms/actions/" + queued.replaceAll(".*\"id\":(\\d+),\"owner\".*", "$1"), tok)
                .statusCode()).isEqualTo(403);
    }

    @Test
    void forwardingRuleMailsAndTextsStatus() throws Exception {
        tcp("PSA00111;GAC7;KAI60;");
        String tok = adminOfArea7();
        var created = putJson("/api/pcon/ui/msg-fws", "{\"area\":7,\"name\":\"Errors\",\"enabled\":true,"
                + "\"receivers\":\"ops@example.test,+491701234567\",\"pdmNumbers\":[111],\"messageNumbers\":[78],"
                + "\"alerts\":[],\"days\":[]}", tok);
        assertThat(created.statusCode()).isEqualTo(201);
        assertThat(get("/api/pcon/ui/msg-fws?area=7", tok).body()).contains("\"name\":\"Errors\"", "\"own\":true");
        tcp("PSA00111;GAC7;TRC000001;MNR7800;DTM2024-05-06T14:05:09;IIE{\"r\":1,\"a\":[5]};");
        File sms = new File(SMS_OUT, "messages.log");
        for (int i = 0; i < 50 && !(sms.exists() && Objects.requireNonNull(MAIL_OUT.list()).length > 0); i++) {
            Thread.sleep(200);
        }
        assertThat(Files.readString(sms.toPath())).contains("+491701234567");
        assertThat(Files.readString(Objects.requireNonNull(MAIL_OUT.listFiles())[0].toPath())).contains("To: ops@example.test");
    }
}
