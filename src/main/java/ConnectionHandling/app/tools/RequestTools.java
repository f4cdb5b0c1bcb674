package ConnectionHandling.app.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.sql.DataSource;

/**
 * Reads the language texts of the app and puts a booking or absence request into readable words.
 */
public class RequestTools {

    /**
     * Must be assigned before any method runs; there is no constructor that sets it.
     */
    public DataSource dataSource;

    /**
     * Every text of staticid keyed by its id, in the language that generaloptions "Language"
     * selects (column lang&lt;N&gt;, or text when N &lt; 1).
     */
    public HashMap<String, String> getAppNames() throws SQLException {
        HashMap<String, String> names = new HashMap<>();
        Connection conn = dataSource.getConnection();
        Statement statement = conn.createStatement();
        int lang = -1;
        // With no Language row, lang stays -1 and the plain text column is read; a non-numeric
        // buffer throws NumberFormatException.
        ResultSet rs = statement.executeQuery("select buffer from generaloptions where id=\"Language\"");
        if (rs.next()) {
            lang = Integer.parseInt(rs.getString("buffer"));
        }
        rs.close();
        // Example: buffer "2" selects column lang2, while "0" or a missing row selects text.
        String languageSelect = (lang < 1 ? "text" : "lang" + lang);
        rs = statement.executeQuery("select id, " + languageSelect + " from staticid");
        while (rs.next()) {
            // An empty language column is stored as a null value under its id.
            names.put(rs.getString("id"), rs.getString(languageSelect));
        }
        rs.close();
        statement.close();
        conn.close();
        return names;
    }

    /**
     * The texts that the e-mails about a request show: employee name, kind of request, date(s) and
     * time, function name and info.
     *
     * @param request a whole bookcorr row (fromDB) or the short array CorrRequest builds:
     *                appswitch 0 {"0", date, persid, time, fct, info},
     *                appswitch 3 {"0", from, to, persid, "0", fct, info}
     * @param appswitch 0 time lock, 3 absence, 7 time unlock, 9 absence delete
     * @return {name, kind, dates, function name, info}
     */
    public String[] generateHumanReadableAppInfo(String[] request, int appswitch, boolean fromDB) throws SQLException {
        // The indexes follow the bookcorr column order: 2 datefrom, 3 dateto, 4 persid, 5 time, 7
        // fct, 14 info. A change to that table's columns must be mirrored here.
        String datefrom = fromDB ? request[2] : request[1];
        String dateto = "";
        String persid;
        String time = "";
        String fct;
        String info;
        if (fromDB) {
            dateto = request[3];
            persid = request[4];
            time = request[5];
            fct = request[7];
            info = request[14];
        } else if (appswitch == 0) {
            persid = request[2];
            time = request[3];
            fct = request[4];
            info = request[5];
        } else {
            dateto = request[2];
            persid = request[3];
            fct = request[5];
            info = request[6];
        }

        String kind;
        switch (appswitch) {
            case 0:
                kind = "Buchungsantrag";
                break;
            case 7:
                kind = "Antrag auf Buchungsloeschung";
                break;
            case 9:
                kind = "Antrag auf Abwesenheitsloeschung";
                break;
            // Covers 3 and every value not listed above.
            default:
                kind = "Abwesenheitsantrag";
                break;
        }
        // time lock and unlock name a day and time, absences a period
        String dates = Tools.parseDBDate(datefrom)
                + (appswitch == 0 || appswitch == 7 ? " " + Tools.parseDBTime(time) : " - " + Tools.parseDBDate(dateto));
        // The function name comes only from the mcdef row with chlog 'F'. A missing name gives "",
        // as does null info. Example: date "20261212" with time "510" and appswitch 0 gives
        // "12.12.2026 08:30"; "20261228" to "20270102" gives "28.12.2026 - 02.01.2027".
        return new String[]{
            selectName("select name from persstam where filenr=?", persid),
            kind,
            dates,
            selectName("select name from mcdef where code=? and chlog='F'", fct),
            info == null ? "" : info};
    }

    /**
     * The SQL must take one parameter and select a column called name. Only the first row counts;
     * no row or NULL gives "".
     */
    private String selectName(String sql, String key) throws SQLException {
        String name = "";
        Connection conn = dataSource.getConnection();
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, key);
        ResultSet rs = statement.executeQuery();
        if (rs.next() && rs.getString("name") != null) {
            name = rs.getString("name");
        }
        rs.close();
        conn.close();
        return name;
    }
}
