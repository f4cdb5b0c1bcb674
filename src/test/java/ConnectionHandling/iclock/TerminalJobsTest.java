/*
 * Tests the terminals' push endpoints end to end. Each test sends HTTP requests through the
 * TestApp helpers and then reads the resulting rows back with raw SQL. setUp empties every table
 * involved, so each test builds its own state. knownTerminal seeds terminal TERM1 for the tests
 * that need an existing device. The tests cover handshake registration, attendance and user
 * uploads, and command polling.
 */
package ConnectionHandling.iclock;

import static ConnectionHandling.TestApp.TODAY;
import static ConnectionHandling.TestApp.clear;
import static ConnectionHandling.TestApp.get;
import static ConnectionHandling.TestApp.post;
import static ConnectionHandling.TestApp.query;
import static ConnectionHandling.TestApp.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The terminals' push protocol: handshake, uploads and command poll. */
class TerminalJobsTest {

    /**
     * BK is the monthly booking table: "bk" plus TODAY's first six characters, its year-month
     * part.
     */
    private static final String BK = "bk" + TODAY.substring(0, 6);
    /**
     * DAY turns TODAY's yyyyMMdd into yyyy-MM-dd, the form used in upload bodies and returned
     * timestamps.
     */
    private static final String DAY = TODAY.substring(0, 4) + "-" + TODAY.substring(4, 6) + "-" + TODAY.substring(6);

    @BeforeEach
    void setUp() throws Exception {
        // BK is cleared too, because the upload test counts rows in it.
        clear("termdef", "persstam", "badbooks", BK, "calcta", "clockings", "commandq", "ndsuserd", "enrollsud", "generaloptions");
    }

    private void knownTerminal() throws Exception {
        // Code 3 is what the upload assertions expect in the gstn column.
        sql("insert into termdef (code, termnr, name, gueltig, mc, `interval`, timezone) values (3, 'TERM1', 'TERM1', 'T', '', '60', '*')");
    }

    @Test
    void handshakeRegistersUnknownTerminal() throws Exception {
        // With code 4 already taken, the new terminal is expected to receive code 5.
        sql("insert into termdef (code, termnr) values (4, 'OLD')");
        String answer = get("/iclock/cdata?SN=TERM1&options=all&pushver=2.4.1&language=69");
        // Stamp and OpStamp are empty because nothing has been uploaded yet; after an upload the
        // handshake echoes the stored stamp.
        assertTrue(answer.startsWith("GET OPTION FROM:TERM1\r\nStamp=\r\nOpStamp=\r\n"), answer);
        assertTrue(answer.contains("\r\nDelay=60\r\n") && answer.contains("\r\nTimeZone="), answer);
        assertEquals("5:TERM1:NDS:60:*", query("select concat(code, ':', name, ':', interface, ':', `interval`, ':', timezone) from termdef where termnr='TERM1'"));
        assertTrue(query("select l_access from termdef where termnr='TERM1'").startsWith(DAY));
    }

    @Test
    void attlogUploadStoresClockingsOnce() throws Exception {
        knownTerminal();
        sql("insert into persstam (filenr, cardnr, name) values ('1', '5', 'Max Muster')");
        // PIN 5 matches cardnr 5 of person 1, while PIN 99 matches no one; the third field is 0
        // and 1 respectively.
        String body = "5\t" + DAY + " 08:00:00\t0\t1\t0\t0\t0\r\n99\t" + DAY + " 08:01:30\t1\t1\t0\t0\t0\r\n";
        assertTrue(post("/iclock/cdata?SN=TERM1&table=ATTLOG&Stamp=777", body).startsWith("OK"));
        // 08:00:00 becomes time 480 (minutes) and sec 0; gstn is the terminal's code 3.
        assertEquals("1:" + TODAY + ":480:0:3:0", query("select concat(persid, ':', date, ':', time, ':', sec, ':', gstn, ':', mc) from " + BK));
        // The unmatched PIN lands in badbooks as persid 99; 08:01:30 gives 481 minutes and 30
        // seconds.
        assertEquals("99:" + TODAY + ":481:30:3:1", query("select concat(persid, ':', date, ':', time, ':', sec, ':', gstn, ':', mc) from badbooks"));
        assertEquals("1|99", query("select persid from calcta order by persid"));
        // Both records, matched and unmatched, are kept as clock strings in upload order.
        assertEquals("PERSID:1\t" + TODAY + "\t480\t0\t3\t0\t\t\t|PERSID:99\t" + TODAY + "\t481\t30\t3\t1\t\t\t", query("select clockstr from clockings order by rec_num"));
        assertEquals("777", query("select l_clockid from termdef"));
        assertTrue(get("/iclock/cdata?SN=TERM1&options=all&pushver=2.4.1&language=69").contains("\r\nStamp=777\r\n"));

        // Resending the same body under a new stamp adds no bookings and no clock strings.
        post("/iclock/cdata?SN=TERM1&table=ATTLOG&Stamp=778", body);
        assertEquals("1", query("select count(*) from " + BK));
        assertEquals("2", query("select count(*) from clockings"));
    }

    @Test
    void userDataUploadsStoreUsersAndTemplates() throws Exception {
        knownTerminal();
        // An OPERLOG upload only advances l_userid to its OpStamp.
        assertEquals("OK", post("/iclock/cdata?SN=TERM1&table=OPERLOG&OpStamp=11", "OPLOG 4\t0\t" + DAY + " 08:00:00\t0\t0\t0\t0\r\n").trim());
        assertEquals("11", query("select l_userid from termdef"));

        post("/iclock/cdata?SN=TERM1&table=USERINFO&OpStamp=12", "USER PIN=5\tName=Max\tPri=0\tPasswd=\tCard=\tGrp=1\r\n");
        // A second USERINFO for the same PIN replaces the stored line, leaving one row for user 5.
        assertEquals("OK", post("/iclock/cdata?SN=TERM1&table=USERINFO&OpStamp=13", "USER PIN=5\tName=Moritz\tPri=0\tPasswd=\tCard=\tGrp=1\r\n").trim());
        assertEquals("5:USER PIN=5\tName=Moritz\tPri=0\tPasswd=\tCard=\tGrp=1:0", query("select concat(userid, ':', line1, ':', imported) from ndsuserd"));
        // OpStamp 13 is reused, yet the new user is still stored, with its quotes intact.
        post("/iclock/cdata?SN=TERM1&table=USERINFO&OpStamp=13", "USER PIN=6\tName=Max \"Maxi\" Muster\tPri=0\tPasswd=\tCard=\tGrp=1\r\n");
        assertEquals("USER PIN=6\tName=Max \"Maxi\" Muster\tPri=0\tPasswd=\tCard=\tGrp=1", query("select line1 from ndsuserd where userid='6'"));

        // A 300-character template is expected split into 254 plus 46 characters across enroll30
        // and enroll31, with enroll32 empty.
        String template = "A".repeat(254) + "B".repeat(46);
        assertEquals("OK", post("/iclock/cdata?SN=TERM1&table=FINGERTMP&OpStamp=14", "FP PIN=5\tFID=3\tSize=300\tValid=1\tTMP=" + template + "\r\n").trim());
        assertEquals("5:" + "A".repeat(254) + ":" + "B".repeat(46) + ":", query("select concat(id, ':', enroll30, ':', enroll31, ':', enroll32) from enrollsud"));
        assertEquals("14", query("select l_userid from termdef"));
    }

    @Test
    void commandPollHandsOutQueuedCommandOnce() throws Exception {
        knownTerminal();
        sql("insert into commandq (jobid, sn, command1, command2) values ('10', 'TERM1', 'C:10:REBOOT', ''), ('9', 'TERM1', 'C:9:DATA USER ', 'PIN=5')");
        // Job 9 comes first although inserted second, and command1 and command2 are joined into
        // one line.
        assertTrue(get("/iclock/getrequest?SN=TERM1").startsWith("C:9:DATA USER PIN=5\nC:10:REBOOT\n"));
        // Every handed-out job must be marked executed with a timestamp from today.
        assertEquals("0", query("select count(*) from commandq where executed <> 'T' or exec_ts not like '" + DAY + "%'"));
        assertTrue(query("select l_access from termdef").startsWith(DAY));
        // Once nothing is pending, a poll answers OK.
        assertEquals("OK", get("/iclock/getrequest?SN=TERM1").trim());
        // An unregistered serial number gets C:0:CHECK.
        assertEquals("C:0:CHECK", get("/iclock/getrequest?SN=UNKNOWN").trim());
    }
}
