/*
 * Drives the app-facing endpoints of the running application over HTTP and checks both their text
 * answers and the rows they write. Monthly tables are named by a prefix plus the yyyyMM of today
 * or yesterday, for example bk202612 and ct202612. setUp clears these together with the lookup
 * tables, then inserts employee 1 bound to APP00001 with atm '1' and injob 'T'. Tests that need
 * account data build a ct row through ctDay. The clocking test runs a second thread that plays the
 * back office, answering the calcta row.
 */
package ConnectionHandling.iclock;

import static ConnectionHandling.TestApp.TODAY;
import static ConnectionHandling.TestApp.YESTERDAY;
import static ConnectionHandling.TestApp.clear;
import static ConnectionHandling.TestApp.get;
import static ConnectionHandling.TestApp.post;
import static ConnectionHandling.TestApp.query;
import static ConnectionHandling.TestApp.request;
import static ConnectionHandling.TestApp.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConnectionHandling.app.tools.Tools;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The app's jobs: handshake, clocking, status query and day overview. */
class AppJobsTest {

    /**
     * On the first day of a month, yesterday lies in the previous month's tables, which setUp
     * clears too.
     */
    private static final String BK = "bk" + TODAY.substring(0, 6);
    private static final String CT = "ct" + TODAY.substring(0, 6);
    /**
     * Today in yyyy-MM-dd form, the date form that the posted clocking lines carry.
     */
    private static final String DAY = TODAY.substring(0, 4) + "-" + TODAY.substring(4, 6) + "-" + TODAY.substring(6);
    /**
     * The serial number carries the app id after MACTEL, as the unknown-id case with
     * MACTELAPP00009 shows.
     */
    private static final String CLOCKING = "/iclock/cdata?SN=MACTELAPP00001&table=ATTLOG_MOBILE&Stamp=1";

    @BeforeEach
    void setUp() throws Exception {
        clear("persstam", "mcdef", "generaloptions", "staticid", "cntnames", "projects", "works", "cost", "calcta", "oclocks", "badbooks",
              BK, CT, "bk" + YESTERDAY.substring(0, 6), "ct" + YESTERDAY.substring(0, 6));
        sql("insert into persstam (filenr, appid, atm, injob, name) values ('1', 'APP00001', '1', 'T', 'Max Muster')");
    }

    /** A ct row of employee 1 for a whole day (start 0, end 1440), every time and count account 0 unless given. */
    private static void ctDay(String date, String columns, String values) throws Exception {
        StringBuilder names = new StringBuilder("cardnr, datum, hard12, hard11");
        StringBuilder data = new StringBuilder("'1', '" + date + "', '0', '1440'");
        // Each of the 40 time and count columns not named in columns gets '0', so the insert lists
        // every column exactly once.
        for (int i = 1; i <= 40; i++) {
            // Commas around both sides make the check match whole names only: "time1" in columns
            // gives ", time1," and does not hide time10 to time19.
            if (!(", " + columns + ",").contains(", time" + i + ",")) {
                names.append(", time").append(i);
                data.append(", '0'");
            }
            if (!(", " + columns + ",").contains(", count" + i + ",")) {
                names.append(", count").append(i);
                data.append(", '0'");
            }
        }
        // The table comes from the date's yyyyMM, so a row for yesterday in the previous month
        // lands in that month's table.
        sql("insert into ct" + date.substring(0, 6) + " (" + names + ", " + columns + ") values (" + data + ", " + values + ")");
    }

    @Test
    void handshakeAnswersOptionsFunctionKeysAndStatus() throws Exception {
        // Five codes with different function and chlog values are inserted, but the expected
        // function key block lists only codes 1 and 2.
        sql("insert into mcdef (code, name, short, color, `function`, chlog) values (1, 'Urlaub', 'U', '255', 0, 'F'), (2, 'Dienstgang', 'D', 'blau', 1, 'F'),"
            + " (3, 'Pause', 'P', '1', 3, 'F'), (4, 'Alt', 'A', '1', 0, 'T'), (11, 'Krank', 'K', '1', 0, 'F')");
        // Today's ct row is written before the handshake, whose answer is expected to contain
        // UserStatus=1.
        ctDay(TODAY, "hard15, mc", "'1', -1");
        String answer = get("/iclock/cdata?SN=MACTELAPP00001&options=all&pushver=2.4.1&language=69");
        assertTrue(answer.startsWith("GET OPTION FROM:APP00001\r\n"), answer);
        assertTrue(answer.contains("\r\nProjectEnabled\r\n") && answer.contains("\r\nMobileEnabled\r\nUserStatus=1\r\n"), answer);
        assertTrue(answer.contains("#function_keys\r\n1#8#Urlaub#U#255#\r\n2#9#Dienstgang#D#10000000#\r\n#end_function_keys\r\n"), answer);
        // A known app id gets no ukapid line; the unknown one below does.
        assertFalse(answer.contains("ukapid"), answer);

        String unknown = get("/iclock/cdata?SN=MACTELAPP00009&options=all&pushver=2.4.1&language=69");
        // An unknown serial gets ukapid and none of the mobile options.
        assertTrue(unknown.contains("\r\nukapid\r\n") && !unknown.contains("MobileEnabled"), unknown);
    }

    @Test
    void clockingWaitsForCalculationThenRepeatLockAndOfflineRecord() throws Exception {
        // Waits up to 40 times 100 ms for the clocking's calcta row, then writes the reply that
        // the pending POST returns.
        Thread backOffice = new Thread(() -> {
            try {
                for (int i = 0; i < 40 && query("select rec_num from calcta").isEmpty(); i++) {
                    Thread.sleep(100);
                }
                sql("update calcta set returnmsg=2, message='Gebucht\r08:00'");
            } catch (Exception ex) {
                // An exception here ends only this thread, and join does not rethrow it, so the
                // failure shows up as a wrong answer below.
                throw new IllegalStateException(ex);
            }
        });
        backOffice.start();
        // With the closing field 0, this POST waits for the calcta reply; the later lines, which
        // end in 1, are answered at once.
        String answer = post(CLOCKING, "1\t" + DAY + " 08:00:00\t1\t8.1\t50.2\tP1<#>W1<#>C1\t0\r\n");
        backOffice.join();
        // The carriage return in the calcta message comes back as <BR>.
        assertEquals("<>OK<1>#Gebucht<BR>08:00", answer.trim());
        String project = query("select rec_num from projects where code='P1' and name='P1'");
        String work = query("select rec_num from works where code='W1'");
        String cost = query("select rec_num from cost where code='C1'");
        // 08:00 is stored as 480 minutes (8 × 60). Rows for projects, works and cost are created
        // from the codes P1, W1 and C1, and the project is also named P1.
        assertEquals("1:" + TODAY + ":480:999:1:8.1:50.2:" + project + ":" + work + ":" + cost,
            query("select concat(persid, ':', date, ':', time, ':', gstn, ':', mc, ':', geolong, ':', geolat, ':', project, ':', work, ':', cost) from " + BK));
        // The calcta row covers today only, in both date and todate.
        assertEquals(TODAY + ":" + TODAY, query("select concat(date, ':', todate) from calcta"));

        // The same clocking three seconds later is refused, and no second bk row is written.
        assertEquals("OK<1>#Wiederholsperre!", post(CLOCKING, "1\t" + DAY + " 08:00:03\t1\t8.1\t50.2\tP1<#>W1<#>C1\t1\r\n").trim());
        assertEquals("1", query("select count(*) from " + BK));

        assertEquals("OK<1>#", post(CLOCKING, "1\t" + DAY + " 12:00:00\t2\t8.1\t50.2\t\t1\r\n").trim());
        // The 12:00 clocking is stored with time 720 (12 × 60), and its table name and record id
        // are noted in oclocks.
        assertEquals(BK + ":" + query("select rec_num from " + BK + " where time=720"), query("select concat(tblname, ':', recordid) from oclocks"));
    }

    @Test
    void clockingRulesRefuseOrDivert() throws Exception {
        String line = "1\t" + DAY + " 08:00:00\t1\t\t\t\t1\r\n";
        // An unknown app id is refused before any other rule is checked.
        assertEquals("OK<1>#Unknown app ID!", post("/iclock/cdata?SN=MACTELAPP00009&table=ATTLOG_MOBILE&Stamp=1", line).trim());
        sql("insert into persstam (filenr, appid, atm) values ('2', 'APP00002', '0')");
        // atm '0' refuses mobile clocking even though APP00002 is a known app id.
        assertEquals("OK<1>mobile clocking not enabled", post("/iclock/cdata?SN=MACTELAPP00002&table=ATTLOG_MOBILE&Stamp=1", line).trim());

        // With createNP '0', the unknown project P9 is refused instead of being created, as P1 was
        // in the test above.
        sql("insert into generaloptions (id, buffer) values ('createNP', '0')");
        assertTrue(post(CLOCKING, "1\t" + DAY + " 08:00:00\t1\t8.1\t50.2\tP9<#><#>\t1\r\n").startsWith("OK<1>#Diese Projekt kann nicht bebucht werden."));
        assertEquals("0", query("select count(*) from " + BK));

        // With mobilegps '1', a line without coordinates is an error: it goes to badbooks with
        // error code 1 instead of bk.
        sql("insert into generaloptions (id, buffer) values ('mobilegps', '1')");
        assertEquals("OK<1>#Fehler! <BR>Fehlende GPS-Daten!", post(CLOCKING, line).trim());
        assertEquals("1:" + TODAY + ":480:1", query("select concat(persid, ':', date, ':', time, ':', errorcode) from badbooks"));
        assertEquals("0", query("select count(*) from " + BK));
    }

    @Test
    void statusQueryShowsNameStatusAndAccounts() throws Exception {
        // staticid supplies the texts the status page shows; the bk row is today's only clocking,
        // at 480 minutes, with project Neubau.
        sql("insert into projects (code, name) values ('P1', 'Neubau')",
            "insert into staticid (id, text) values ('ID000352', 'Noch keine Buchung'), ('ID000444', 'Kommen'), ('ID000445', 'Gehen')",
            "insert into " + BK + " (persid, date, time, sec, mc, project, work, cost) values ('1', '" + TODAY + "', 480, 0, 0, (select rec_num from projects), '', '')");
        // The accounts are in minutes: 480, 240, -240 and 90 appear as 08:00, 04:00, -04:00 and
        // 01:30.
        ctDay(TODAY, "soll, ist, dsaldo, saldo, mc, hard15", "480, 240, -240, 90, -1, '1'");
        String answer = post(CLOCKING, "1\t" + DAY + " 12:00:00\tI\t0\t0\t\t0\r\n");
        assertTrue(answer.startsWith("OK<1>#<HTML><font face=\"Arial\" size=\"+2\"><b>Max Muster</b><BR><BR>08:00 <b>Kommen</b><BR><BR>Projekt: Neubau<BR>"), answer);
        assertTrue(answer.contains("<b>Soll:</b> 08:00<BR><b>Ist:</b> 04:00<BR><b>T-Saldo:</b> -04:00<BR><b>Saldo:</b> 01:30<BR>"), answer);
        assertEquals("0", query("select count(*) from " + BK + " where time=720"));
    }

    @Test
    void statusQueryWithoutDayRecordSaysNoClockingYet() throws Exception {
        // With neither a ct nor a bk row for today, the page shows only the name and the ID000352
        // text.
        sql("insert into staticid (id, text) values ('ID000352', 'Noch keine Buchung')");
        String answer = post(CLOCKING, "1\t" + DAY + " 12:00:00\tI\t0\t0\t\t0\r\n");
        assertTrue(answer.startsWith("OK<1>#<HTML><font face=\"Arial\" size=\"+2\"><b>Max Muster</b><BR><BR><b>Noch keine Buchung</b><BR>"), answer);
    }

    @Test
    void dayOverviewOfADayWithoutAccountRowListsItsClockings() throws Exception {
        // Today's clocking at 420 minutes must be listed as 07:00, although today has no ct row.
        sql("insert into " + BK + " (persid, date, time, mc) values ('1', '" + TODAY + "', 420, 0)");
        ctDay(YESTERDAY, "ist, soll, dsaldo, saldo, mc, hard13, hard14", "0, 0, 0, 0, 0, '0', '0'");
        // Yesterday's ct row is changed after the insert, so hard12 is '600' instead of ctDay's
        // '0'.
        sql("update ct" + YESTERDAY.substring(0, 6) + " set hard12='600'");
        // The request carries no SN parameter, only a JSESSIONID cookie that ends in the app id.
        String answer = request("/getclocks.html?start=" + YESTERDAY + "&end=" + TODAY, null, "JSESSIONID=0123APP00001");
        assertTrue(answer.contains("<#TIMESTAMP#><#TIME#>07:00<#COLOR#>"), answer);
    }

    @Test
    void dayOverviewListsAccountsAndClockingsOfEachDay() throws Exception {
        sql("insert into mcdef (code, name, short, color, chlog) values (1, 'Dienstgang', 'D', '255', 'F')",
            "insert into cntnames (code, type, name) values (1, 'T', 'Reisezeit'), (2, 'F', 'Essen')",
            "insert into staticid (id, text) values ('ID000012', 'Soll'), ('ID000013', 'Ist'), ('ID000014', 'Tagessaldo'), ('ID000036', 'Saldo'), ('ID000182', 'Pause')",
            "insert into bk" + YESTERDAY.substring(0, 6) + " (persid, date, time, mc, geolat, geolong) values ('1', '" + YESTERDAY + "', 450, 0, '50.2', '8.1')",
            "insert into " + BK + " (persid, date, time, mc) values ('1', '" + TODAY + "', 420, 1)");
        // Yesterday's ist 450, soll 480, dsaldo -30 and saldo 120 appear as 07:30, 08:00, -00:30
        // and 02:00; hard13 30 and hard14 15 appear together as Pause 00:45 (30 + 15).
        ctDay(YESTERDAY, "ist, soll, dsaldo, saldo, mc, hard13, hard14", "450, 480, -30, 120, 0, '30', '15'");
        // With today's mc 1, the Dienstgang entry with color 255 is added. time1 90 appears as
        // Reisezeit 01:30 (cntnames type 'T', code 1), and count2 3 appears unformatted as Essen 3
        // (type 'F', code 2).
        ctDay(TODAY, "ist, soll, dsaldo, saldo, mc, hard13, hard14, time1, count2", "60, 480, 0, 120, 1, '0', '0', '90', '3'");
        String answer = request("/getclocks.html?start=" + YESTERDAY + "&end=" + TODAY, null, "JSESSIONID=0123APP00001");
        // The accounts come in a fixed order: Ist, Soll, DSaldo, Brk, Saldo, then the named time
        // and count accounts. The day's clockings follow, each with time, color, mc short name and
        // coordinates.
        assertEquals("<#DATE# " + Tools.parseDBDate(YESTERDAY) + "><#ACCOUNTS#>"
            + "<#ACCOUNTID#>Ist<#ACCOUNTNAME#>Ist<#ACCOUNTVALUE#>07:30<#ACCOUNTID#>Soll<#ACCOUNTNAME#>Soll<#ACCOUNTVALUE#>08:00"
            + "<#ACCOUNTID#>DSaldo<#ACCOUNTNAME#>Tagessaldo<#ACCOUNTVALUE#>-00:30<#ACCOUNTID#>Brk<#ACCOUNTNAME#>Pause<#ACCOUNTVALUE#>00:45"
            + "<#ACCOUNTID#>Saldo<#ACCOUNTNAME#>Saldo<#ACCOUNTVALUE#>02:00</#ACCOUNTS#>"
            + "<#TIMESTAMP#><#TIME#>07:30<#COLOR#><#MCSHORT#><#LATITUDE#>50.2<#LONGITUDE#>8.1</#TIMESTAMP#></#DATE#>"
            + "<#DATE# " + Tools.parseDBDate(TODAY) + "><#ACCOUNTS#><#DAILYMC#>Dienstgang<#DMCCOLOR#>255"
            + "<#ACCOUNTID#>Ist<#ACCOUNTNAME#>Ist<#ACCOUNTVALUE#>01:00<#ACCOUNTID#>Soll<#ACCOUNTNAME#>Soll<#ACCOUNTVALUE#>08:00"
            + "<#ACCOUNTID#>DSaldo<#ACCOUNTNAME#>Tagessaldo<#ACCOUNTVALUE#>00:00<#ACCOUNTID#>Brk<#ACCOUNTNAME#>Pause<#ACCOUNTVALUE#>00:00"
            + "<#ACCOUNTID#>Saldo<#ACCOUNTNAME#>Saldo<#ACCOUNTVALUE#>02:00"
            + "<#ACCOUNTID#>T1<#ACCOUNTNAME#>Reisezeit<#ACCOUNTVALUE#>01:30<#ACCOUNTID#>C2<#ACCOUNTNAME#>Essen<#ACCOUNTVALUE#>3</#ACCOUNTS#>"
            + "<#TIMESTAMP#><#TIME#>07:00<#COLOR#><#MCSHORT#>D<#LATITUDE#><#LONGITUDE#></#TIMESTAMP#></#DATE#>", answer.trim());
    }
}
