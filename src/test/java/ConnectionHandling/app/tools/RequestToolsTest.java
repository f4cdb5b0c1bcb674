/*
 * Checks RequestTools against the real database in two ways. It tests which language column
 * supplies the staticid texts. It also tests that a bookcorr row read by column position and
 * CorrRequest's short arrays give identical info arrays. setUp empties every table the methods
 * read and inserts employee 7 and function code 4 twice, with chlog 'F' and with 'T', so the
 * function name must come from the 'F' row.
 */
package ConnectionHandling.app.tools;

import static ConnectionHandling.TestApp.clear;
import static ConnectionHandling.TestApp.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ConnectionHandling.TestApp;


import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestToolsTest {

    private final RequestTools reqTools = new RequestTools();

    @BeforeEach
    void setUp() throws Exception {
        // RequestTools exposes its data source as a public field, so the test sets it directly.
        reqTools.dataSource = TestApp.dataSource();
        clear("generaloptions", "staticid", "persstam", "mcdef", "bookcorr");
        sql("insert into persstam (filenr, name) values ('7', 'Erika Muster')",
            "insert into mcdef (code, name, chlog) values (4, 'Urlaub', 'F'), (4, 'Alt', 'T')");
    }

    @Test
    void appNamesComeFromTheSelectedLanguage() throws Exception {
        sql("insert into staticid (id, text, lang1, lang2) values ('ID000444', 'Kommen', 'Kommen', 'In')");
        // Without a Language row, lang stays -1, so the text column is used.
        assertEquals("Kommen", reqTools.getAppNames().get("ID000444"));
        sql("insert into generaloptions (id, buffer) values ('Language', '2')");
        // Language '2' selects column lang2.
        assertEquals("In", reqTools.getAppNames().get("ID000444"));
    }

    @Test
    void bookcorrRowAndShortArraysGiveTheSameInfo() throws Exception {
        // The type '0' row is a time lock at 510 minutes; the type '3' row is an absence over a
        // period. Both belong to employee 7 and function 4.
        sql("insert into bookcorr (datefrom, persid, timefrom, fct, clevel, info, type) values ('20261212', '7', 510, 4, '*1*', 'Arzt', '0')",
            "insert into bookcorr (datefrom, dateto, persid, fct, clevel, info, type) values ('20261228', '20270102', '7', 4, '*1*', 'Ski', '3')");
        String[] timeLock = reqTools.generateHumanReadableAppInfo(new String[]{"0", "20261212", "7", "510", "4", "Arzt"}, 0, false);
        // 510 minutes gives 08:30 (510 / 60 = 8, remainder 30), and 20261212 becomes 12.12.2026.
        assertArrayEquals(new String[]{"Erika Muster", "Buchungsantrag", "12.12.2026 08:30", "Urlaub", "Arzt"}, timeLock);
        // With fromDB, the row is read at fixed positions (2 date, 3 dateto, 4 persid, 5 time, 7
        // fct, 14 info), so this assertion depends on the column order of bookcorr.
        assertArrayEquals(timeLock, reqTools.generateHumanReadableAppInfo(bookcorrRow("0"), 0, true));

        String[] absence = reqTools.generateHumanReadableAppInfo(new String[]{"0", "20261228", "20270102", "7", "0", "4", "Ski"}, 3, false);
        assertArrayEquals(new String[]{"Erika Muster", "Abwesenheitsantrag", "28.12.2026 - 02.01.2027", "Urlaub", "Ski"}, absence);
        assertArrayEquals(absence, reqTools.generateHumanReadableAppInfo(bookcorrRow("3"), 3, true));
    }

    /** The row as ManageRequest reads it: every column by position, NULL as "". */
    private String[] bookcorrRow(String type) throws Exception {
        try (Connection conn = TestApp.connect(); Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery("select * from bookcorr where type=" + type)) {
            rs.next();
            // Every column is taken by position, so the array indexes match the ones
            // generateHumanReadableAppInfo reads.
            String[] row = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // NULL columns, such as dateto of the time lock row, become "", as ManageRequest
                // reads them.
                row[i] = rs.getString(i + 1) == null ? "" : rs.getString(i + 1);
            }
            return row;
        }
    }
}
