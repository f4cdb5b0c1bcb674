/*
 * Serves clock terminals and a mobile app over HTTP. Each GET or POST goes through processRequest,
 * which routes it either to a handshake that answers with a plain-text option block, or to an
 * upload handler that stores bookings, user records or fingerprint templates in the database.
 * Per-request state (request, response, parameters, body text, app id and person id) is held in
 * instance fields, so processRequest is synchronized and getBody fills packageBody before any
 * parser runs. Uploads flow from a parse*Body method, which builds a list of string maps, into a
 * write*ToDB method, which checks for repeats, inserts rows and queues calcta rows. Mobile
 * bookings may then poll calcta for a result message.
 */
package ConnectionHandling.iclock;

import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.RequestTools;
import ConnectionHandling.app.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class iClock extends HttpServlet {

    /**
     * Connection pool injected by the container from the named JNDI resource; every helper below
     * opens its own connection from it instead of sharing one across calls.
     */
    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;    
    /**
     * Parameter map of the current request; each value is an array, so lookups take element 0, and
     * a missing key yields null.
     */
    private Map<String, String[]> params;
    /**
     * Person number for the current request, written by initConnection, getPersidByAppID,
     * writeTerminalBookingToDB and the status branch of writeAppBookingToDB; besides a filenr or
     * an empty string it can hold the fixed text that getPersidByAppID sets when mobile clocking
     * is off.
     */
    private String persid;
    /**
     * Device or app identifier: the SN parameter with every "MACTEL" removed; used as termnr for
     * terminals and as appid for the app.
     */
    private String appid;
    /**
     * Whole request body with its lines re-joined by CRLF, filled by getBody and split again by
     * the parse*Body methods.
     */
    private String packageBody;

    /**
     * Entry point for both GET and POST. It is synchronized because the fields above carry this
     * request's state, and a second request running at the same time would overwrite them
     * mid-call. An SN parameter is required, because it is read before any other check.
     */
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException {
        cRequest = request;
        cResponse = response;
        // The body is consumed before the parameter map is read; a body that has already been read
        // is not parsed as form data, so SN, table and the stamps are expected in the query
        // string.
        this.getBody();
        params = cRequest.getParameterMap();
        // Example: SN=MACTEL42 gives appid "42", while a terminal serial without the marker is
        // kept as it is.
        appid = params.get("SN")[0].replace("MACTEL", "");
        if (!params.isEmpty()) {
            // A request with exactly 1 or 4 parameters is a handshake and gets the option block;
            // any other count is an upload, handled only when it names a table. Example: SN alone
            // (1 parameter) reaches initConnection, while SN, table and Stamp (3 parameters) reach
            // postBooking.
            if (params.size() != 1 && params.size() != 4) {
                if (params.containsKey("table")) {
                    postBooking();
                }
            } else {
                initConnection();
            }
        }

    }

    /**
     * Builds the handshake reply. A serial containing MACTEL is an app client and gets person
     * flags, a licence-derived version and the function-key list. Any other serial is a terminal:
     * it is registered in termdef on first contact and told its stamps, delay and time zone.
     */
    private void initConnection() throws IOException, SQLException {
        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter()) {
            String sn = params.get("SN")[0];
            if (sn.contains("MACTEL")) {
                Connection conn = dataSource.getConnection();
                String inclProject = "";
                String mobileEnabled = "";                
                Statement statement = conn.createStatement();
                String sql = "select * from persstam where appid=?";
                PreparedStatement appStatement = conn.prepareStatement(sql);
                appStatement.setString(1, appid);
                ResultSet rsIP = appStatement.executeQuery();
                String unknownappid = "";
                String currentuserstatus = "";

                // A known app id stores the person's filenr in the persid field and may add
                // ProjectEnabled, MobileEnabled and UserStatus lines; an unknown id adds the
                // ukapid line instead.
                if (rsIP.next()) {
                    persid = rsIP.getString("filenr");
                    String test = rsIP.getString("injob");
                    // contentEquals is called on the column value, so injob and atm must be
                    // non-null for a matching row.
                    if (test.contentEquals("T")) {
                        inclProject = "ProjectEnabled\r\n";
                    }
                    test=rsIP.getString("atm");
                    if (test.contentEquals("1")) {
                        mobileEnabled = "MobileEnabled\r\n"; 
                    }                    
                    currentuserstatus = getStatus(persid);
                } else {
                    unknownappid = "ukapid\r\n";
                }
                // iClockVers defaults to 1. It becomes 4 only when the single licence string is
                // longer than 27 characters and has 'C' at index 8. reqsup is added only when, in
                // addition, indexes 27 and 28 hold "Z;".
                sql = "select ll from lctmp";
                String iclockversion = "1";
                String requestssupported = "";
                ResultSet rs = statement.executeQuery(sql);
                if (rs.next()) {
                    String licence = rs.getString("ll");
                    if (licence.length() > 27) {
                        String version = licence.substring(4, 5);
                        version = licence.substring(8, 9);
                        if (version.equals("C")) {
                            iclockversion = "4";
                            version = licence.substring(27, 29);
                            if (version.equals("Z;")) {
                                requestssupported = "reqsup";
                            }
                        }
                    }
                }

                String returnString = String.format("GET OPTION FROM:%s\r\n", appid);
                // Every reply line ends in CRLF. Optional lines are empty strings when they do not
                // apply, and a blank line separates this block from the function-key section.
                returnString = returnString.concat("Stamp=\r\nOpStamp=\r\nPhotoStamp=\r\nErrorDelay=60\r\nDelay=60\r\nTransTimes=00:00;14:05\r\nTransInterval=1\r\nTransFlag=1111000000\r\nRealtime=1\r\nEncrypt=0\r\nTimeZoneClock=2\r\n" + inclProject + "TimeZone=1\r\niClockVers=" + iclockversion + "\r\n"+requestssupported+unknownappid+mobileEnabled+currentuserstatus+"\r\n\r\n");
                returnString = returnString.concat("#function_keys\r\n");
                statement = conn.createStatement();
                // Function keys are the mcdef codes 1 to 10 with chlog 'F' and a function other
                // than 3.
                sql = "select code, name, short, color from mcdef where code>0 and code<=10 and chlog='F' and `function` <>3";
                ResultSet rsmc = statement.executeQuery(sql);
                int count = 0;
                while (rsmc.next()) {
                    try {
                        // Each key line is code#code+7#name#short#color#. Example: code 2 with
                        // color "255" gives "2#9#name#short#255#". A color that is not numeric, or
                        // is null, makes parseLong throw, and the catch writes 10000000 instead.
                        // Bookings later arrive with the +7 offset, which is undone by the mc>6
                        // checks.
                        returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", rsmc.getInt("code"), rsmc.getInt("code") + 7, rsmc.getString("name"), rsmc.getString("short"), Long.parseLong(rsmc.getString("color"))));
                    } catch (NumberFormatException nex) {
                        returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", rsmc.getInt("code"), rsmc.getInt("code") + 7, rsmc.getString("name"), rsmc.getString("short"), 10000000));
                    }
                    count++;
                }
                // With no keys defined, two all-zero placeholder lines keep the section from being
                // empty.
                if (count == 0) {
                    returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", 0, 0, "", "", 10000000));
                    returnString = returnString.concat(String.format("%d#%d#%s#%s#%d#\r\n", 0, 0, "", "", 10000000));
                }
                returnString = returnString.concat("#end_function_keys\r\n");

                // Reads the UTF-8 bytes back as ISO-8859-1, one char per byte, so a writer using
                // ISO-8859-1 (the servlet default when no charset is set) sends the original UTF-8
                // bytes. For example, 'ü' (bytes C3 BC) becomes the two chars 'Ã¼' here.
                returnString = new String(returnString.getBytes("UTF-8"), "ISO-8859-1");
                out.println(returnString);
                rsmc.close();
                conn.close();
            } else {
                String returnString = "";
                try (Connection conn = dataSource.getConnection()) {
                Statement statement = conn.createStatement();
                String sql = "select * from termdef where termnr=?";
                PreparedStatement termStatement = conn.prepareStatement(sql);
                termStatement.setString(1, appid);
                ResultSet rsIP = termStatement.executeQuery();
               // Defaults for an unknown terminal: '*' makes the server's own UTC offset be sent
               // below, and 60 fills both Delay and ErrorDelay.
               String timezone = "*";
               String interval = "60";
               String lUserID = "";
               String lClockID = "";
                if (rsIP.next()) {
                    timezone = rsIP.getString("timezone");
                    interval = rsIP.getString("interval");
                    lUserID = rsIP.getString("l_userid");
                    lClockID = rsIP.getString("l_clockid");
                    // Null stamps become empty strings so the reply reads "Stamp=" rather than
                    // "Stamp=null".
                    if (lUserID == null) {
                        lUserID = "";
                    }
                    if (lClockID == null) {
                        lClockID = "";
                    }
                } else {
                    // First contact from an unknown terminal inserts a row with termnr and name
                    // both set to the identifier, interval 60 and time zone '*'.
                    timezone = "*";
                    interval = "60";
                    sql = "SELECT code FROM `termdef` ORDER BY `code` DESC limit 0,1";
                    rsIP = statement.executeQuery(sql);
                    String code = "0";
                    if (rsIP.next()) {
                        code = rsIP.getString("code");
                    }
                    // The new code is the highest existing code plus one: with "41" on top the row
                    // gets "42", and an empty table gives "1". The top code must parse as an
                    // integer.
                    code = Integer.toString((Integer.parseInt(code)) + 1);
                    sql = "INSERT INTO `termdef` ( `code` , `termnr` , `door` , `name` , `termtype` , `interface` , `gueltig` , `cardnr` , `userid` , `port` , `extaccess` ,  `mc` , `password` , `l_access` , `l_clockid` , `l_userid` , `interval` , `timezone`, `door1`, `door2`, `door3`, `door4` )VALUES ('" + code + "', ?, '1', ?, 16, 'NDS', 'T', '1', '0', '',  '' , '' , ''  , '', '', '', '60', '*', '', '', '', '')";
                    PreparedStatement insertStatement = conn.prepareStatement(sql);
                    insertStatement.setString(1, appid);
                    insertStatement.setString(2, appid);
                    insertStatement.executeUpdate();
                }
                // '*' resolves to the server's current offset in whole hours, daylight saving
                // included. Math.abs drops the sign, so +2 h (7200000 ms) and -2 h both give "2".
                if (timezone.equals("*")) {
                    TimeZone tz = TimeZone.getDefault();
                    Calendar cal = GregorianCalendar.getInstance(tz);
                    int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
                    timezone = String.format("%d", Math.abs(offsetInMillis / 3600000));
                }
                returnString = String.format("GET OPTION FROM:%s\r\n", appid);
                // Stamp and OpStamp carry the l_clockid and l_userid that postBooking stored from
                // this terminal's last ATTLOG and user-data uploads.
                returnString = returnString.concat("Stamp=" + lClockID + "\r\nOpStamp=" + lUserID + "\r\nPhotoStamp=\r\nErrorDelay=" + interval + "\r\nDelay=" + interval + "\r\nTransTimes=00:00;14:05\r\nTransInterval=1\r\nTransFlag=1111000000\r\nRealtime=1\r\nEncrypt=0\r\nTimeZoneClock=2\r\nTimeZone=" + timezone);
                out.println(returnString);
                String timestamp = Tools.getTimeStamp();
                // Records the time of this handshake in l_access; for a terminal registered a
                // moment ago, this updates the row just inserted.
                sql = "update termdef set l_access=\"" + timestamp + "\" where termnr=?";
                PreparedStatement accessStatement = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                accessStatement.setString(1, appid);
                accessStatement.executeUpdate();
                }
            }
        } catch (SQLException | IOException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Handles uploads by dispatching on the table parameter. On success, each branch writes one
     * text reply; unknown tables are answered with OK and leave the database untouched.
     */
    private void postBooking() {
        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter()) {
            String table = params.get("table")[0];
            Connection conn = dataSource.getConnection();
            Statement statement = conn.createStatement();
            String sql = "";
            switch (table) {
                case "ATTLOG_MOBILE": {
                    String returnString=null;
                    // Must run before writeAppBookingToDB. It resets persid, and that method
                    // answers "Unknown app ID" when persid is left empty.
                    getPersidByAppID();
                    List<HashMap<String, String>> data=parseAppBody();
                    // An upload with no usable lines is still acknowledged with OK.
                    if (data.size() > 0) {
                        returnString = writeAppBookingToDB(data);
                    } else {
                        returnString = "OK";
                    }
                    out.println(returnString);  
                    break;
                }
                case "ATTLOG": {
                    // Stamp is required for ATTLOG. It is saved as l_clockid only after the
                    // bookings are written, and not at all for a disabled terminal.
                    String stamp = params.get("Stamp")[0];
                    List<HashMap<String, String>> data = parseTerminalBody();
                    sql = "select code,mc,gueltig from termdef where termnr=?";
                    PreparedStatement termStatement = conn.prepareStatement(sql);
                    termStatement.setString(1, appid);
                    ResultSet rs = termStatement.executeQuery();
                    int termcode = 0;
                    int defaultmc = 0;
                    boolean enabled = true;
                    // Without a termdef row, bookings are stored with terminal code 0 and default
                    // function code 0. A gueltig of 'F' disables the terminal, and its uploads are
                    // acknowledged but dropped.
                    if (rs.next()) {
                        String sterm = rs.getString("code");
                        if (sterm != null) {
                            termcode = Integer.parseInt(sterm);
                        }
                        String sMC = rs.getString("mc");
                        if (sMC != null && !sMC.isEmpty()) {
                            defaultmc = Integer.parseInt(sMC);
                        }
                        String sEnabled = rs.getString("gueltig");
                        if (sEnabled != null && sEnabled.equals("F")) {
                            enabled = false;
                        }
                    }
                    rs.close();
                    if (enabled) {
                        // The reply is whatever the last booking in the body produced.
                        out.println(writeTerminalBookingToDB(data, termcode, defaultmc));
                        sql = "update termdef set l_clockid=? where termnr=?";
                        PreparedStatement stampStatement = conn.prepareStatement(sql);
                        stampStatement.setString(1, stamp);
                        stampStatement.setString(2, appid);
                        stampStatement.executeUpdate();
                    } else {
                        out.println("OK\r\n");
                    }
                    break;
                }
                // OPERLOG bodies are parsed but their content is not written anywhere; only the
                // OpStamp is saved.
                case "OPERLOG": {
                    String opstamp = params.get("OpStamp")[0];
                    parseUserDataBody();
                    sql = "update termdef set l_userid=? where termnr=?";
                    PreparedStatement stampStatement = conn.prepareStatement(sql);
                    stampStatement.setString(1, opstamp);
                    stampStatement.setString(2, appid);
                    stampStatement.executeUpdate();
                    out.println("OK");
                    break;
                }
                // User records and fingerprint templates share one path; writeUserDataToDB tells
                // them apart by the type prefix of each line.
                case "USERINFO":
                case "FINGERTMP": {
                    String opstamp = params.get("OpStamp")[0];
                    List<HashMap<String, String>> data = parseUserDataBody();
                    writeUserDataToDB(data);
                    sql = "update termdef set l_userid=? where termnr=?";
                    PreparedStatement stampStatement = conn.prepareStatement(sql);
                    stampStatement.setString(1, opstamp);
                    stampStatement.setString(2, appid);
                    stampStatement.executeUpdate();
                    out.println("OK");
                    break;
                }                
                default:
                    out.println("OK");
                    break;
            }
            statement.close();
            conn.close();
        } catch (SQLException | IOException | IclockException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Stores app bookings and builds the app's reply. Settings from generaloptions (repeat window,
     * auto-creation of projects, works and cost centres, GPS requirement, server-time use) are
     * read once. Each booking is then either a status request (mc "I") or a clocking that is
     * resolved, checked for repeats, inserted and queued in calcta. Afterwards the method may poll
     * calcta for the last online booking's result. Replies start with OK<1>, except NOOP when an
     * insert affects no rows.
     */
    private String writeAppBookingToDB(List<HashMap<String, String>> bookings) throws SQLException, IclockException, IOException {
        String returnString = "";
        String dbtable = "";
        Tools tool = new Tools();
        long rec_num;
        int time;
        int sec;
        int inclGPS = 0;
        int nMinute = 0;
        int usesrvtime = 0;
        // Auto-creation defaults to on when its option row is missing, while GPS enforcement and
        // server time default to off.
        int createNewCostCenters = 1;
        int createNewWorks = 1;
        int createNewProjects = 1;

        // persid comes from getPersidByAppID: empty means no persstam row, and the fixed text
        // means atm is 0.
        if (persid != null && !persid.isEmpty()) {
            if (persid.equals("mobile clocking not enabled")) {
                returnString = "OK<1>"+persid;
            } else {
                try (Connection conn = dataSource.getConnection()) {
                Statement statement = conn.createStatement();
                String sql = "select buffer from generaloptions where id=\"NMINUTE\"";
                ResultSet rs = statement.executeQuery(sql);
                if (rs.next()) {
                    String sNMinute = rs.getString("buffer");
                    nMinute = Integer.parseInt(sNMinute);
                }
                rs.close();

                // NMINUTE is in minutes and is turned into seconds for the window; 0 or a missing
                // row gives 5 seconds. Example: NMINUTE 2 gives 120, so a booking at 08:30:00
                // blocks any other between 08:28:00 and 08:32:00 on that date.
                nMinute *= 60;
                if (nMinute == 0) {
                    nMinute = 5;
                }

                sql = "select buffer from generaloptions where id=\"createNP\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewProjects = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();

                sql = "select buffer from generaloptions where id=\"createNW\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewWorks = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();

                sql = "select buffer from generaloptions where id=\"createNC\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    createNewCostCenters = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();
                
                sql = "select buffer from generaloptions where id=\"mobilegps\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    inclGPS = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();  
                
                sql = "select buffer from generaloptions where id=\"ndsusesrvtime\"";
                rs = statement.executeQuery(sql);
                if (rs.next()) {
                    usesrvtime = Integer.parseInt(rs.getString("buffer"));
                }
                rs.close();                
                // rec_num stays -1 unless an online booking gets a calcta key, and -1 means
                // nothing is polled after the loop.
                rec_num=-1;
                String checkSQL;
                ResultSet rsmc;
                // booksize and count let the loop recognise the last booking of the upload.
                int booksize = bookings.size();
                int count = 0;
                for (HashMap<String, String> booking : bookings) {
                    count++;
                    String sMC = booking.get("mc");
                    
                    // mc "I" is a status request, not a clocking. A person field of the form
                    // "<PID>n" switches persid to n, so later bookings in the same upload also use
                    // n, and the reply becomes the HTML status page.
                    if (sMC.compareTo("I") == 0) {
                        String spersid = booking.get("persid");
                        
                        if(spersid.contains("<PID>")) {
                           persid = spersid.replace("<PID>", "");   
                        }
                       
                        returnString = getStatusInformation(persid);
                    } else {
                        int mc = 0;
                        // An empty code is stored as function code 0.
                        if (!sMC.isEmpty()) {
                            mc = Integer.parseInt(sMC);
                        }
                        dbtable = booking.get("dbtable");
                        String geolong = booking.get("geolong");
                        if (geolong == null) {
                            geolong = "";
                        }                        
                        // A coordinate of "0" is treated the same as a missing one.
                        if(geolong.equals("0")) {
                           geolong = "";
                        }
                        String geolat = booking.get("geolat");
                        if(geolat == null) {
                          geolat = "";
                        }
                        if(geolat.equals("0")) {
                           geolat = "";
                        }
                        
                        String errorcode = "0";
                        // When mobilegps is 1, a booking that lacks either coordinate is sent to
                        // badbooks with errorcode 1 instead of its monthly table.
                        if(((inclGPS==1) & (geolong.isEmpty() || geolat.isEmpty() || geolong.equals("0") || geolat.equals("0")))) {
                            dbtable="badbooks";
                            errorcode="1";
                        }
                        
                        String cost=booking.get("cost");
                        if (cost == null) {
                            cost = "";
                        }
                        String work = booking.get("work");
                        if (work == null) {
                            work = "";
                        }

                        String project = booking.get("project");
                        if (project == null) {
                            project = "";
                        }
                        try {
                            // Takes the chars decoded from the request as ISO-8859-1 bytes and
                            // decodes those bytes as UTF-8, which recovers text the app sent in
                            // UTF-8; every '?' is then removed from the three values.
                            project = new String(project.getBytes("ISO-8859-1"), "UTF-8");
                            work = new String(work.getBytes("ISO-8859-1"), "UTF-8");
                            cost = new String(cost.getBytes("ISO-8859-1"), "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        project = project.replace("?", "");
                        work = work.replace("?", "");
                        cost = cost.replace("?", "");
                        
                        // offline comes from the last tab field. Every booking except the last one
                        // is forced to offline with getresult "0", so only the last booking of an
                        // upload can be awaited below.
                        int offline=Integer.parseInt(booking.get("offline"));
                        String getresult = "1";
                        if (count != booksize) {
                            offline=1;
                            getresult = "0";                            
                        }                        
                        String localdate = booking.get("date");
                        String localtime = booking.get("time");
                        String localsecs = booking.get("sec");
                        
                        boolean error = false;
                        
                        // For an online booking with ndsusesrvtime 1, the device's date and time
                        // are replaced by the server clock. In the pattern yyyyMMddHH:mm:ss the
                        // date sits at 0-7, HH:mm at 8-12 and the seconds at 14-15.
                        if(offline==0 && usesrvtime==1) {
                            String timeStamp = new SimpleDateFormat("yyyyMMddHH:mm:ss").format(Calendar.getInstance().getTime());
                            localdate = timeStamp.substring(0,8);
                            localtime = timeStamp.substring(8,13);
                            localsecs = timeStamp.substring(14,16);
                        }
                        
                        // time is parseTime's value times 60 plus seconds, the same scale as
                        // time*60+sec in the repeat query below.
                        time = tool.parseTime(localtime) * 60;
                        sec = Integer.parseInt(localsecs);
                        time += sec;  
                        
                        // A project given by code or name is replaced by its rec_num. If none
                        // matches, it is created when createNP is 1; otherwise the booking is
                        // refused with a message and error is set. Works and cost centres follow
                        // the same pattern with createNW and createNC.
                        if (!project.isEmpty()) {
                            sql = "select rec_num from `projects` where code=? or name=? and active=1";
                            PreparedStatement projectStatement = conn.prepareStatement(sql);
                            projectStatement.setString(1, project);
                            projectStatement.setString(2, project);
                            ResultSet rsproject = projectStatement.executeQuery();
                            long projectrecord=-1;
                            if (rsproject.next()) {
                                projectrecord = Integer.parseInt(rsproject.getString("rec_num"));
                            }
                            rsproject.close();
                            if (projectrecord < 0) {
                                if (createNewProjects == 1) {
                                    sql = "INSERT INTO `projects` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                PreparedStatement insertProject = conn.prepareStatement(sql,
                                     Statement.RETURN_GENERATED_KEYS);
                                insertProject.setString(1, project);
                                insertProject.setString(2, project);
                                int rows = insertProject.executeUpdate();
                                if(rows > 0)
                                {
                                    try (ResultSet generatedKeys = insertProject.getGeneratedKeys()) {
                                        if (generatedKeys.next()) {
                                            projectrecord=generatedKeys.getLong(1);
                                        }
                                        else {
                                            throw new SQLException("Creating new project failed.");
                                        }
                                    }
                                }
                                } else {
                                    returnString = "OK<1>#Diese Projekt kann nicht bebucht werden.\rProjekt existiert nicht oder ist nicht mehr aktiv!";
                                    error=true;
                                }
                            }
                            // From here on project holds a record number, or "-1" when creation
                            // was refused, in which case error keeps the booking out.
                            project = Long.toString(projectrecord);
                        }
                        if (!work.isEmpty()) {
                            sql = "select rec_num from `works` where code=? or name=?";
                            PreparedStatement workStatement = conn.prepareStatement(sql);
                            workStatement.setString(1, work);
                            workStatement.setString(2, work);
                            ResultSet rswork = workStatement.executeQuery();
                            long workrecord=-1;
                            if (rswork.next()) {
                                workrecord = Integer.parseInt(rswork.getString("rec_num"));
                            }
                            rswork.close();
                            if (workrecord < 0) {
                                if (createNewWorks == 1) {
                                    sql = "INSERT INTO `works` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                PreparedStatement insertWork = conn.prepareStatement(sql,
                                     Statement.RETURN_GENERATED_KEYS);
                                insertWork.setString(1, work);
                                insertWork.setString(2, work);
                                int rows = insertWork.executeUpdate();
                                if(rows > 0)
                                {
                                    try (ResultSet generatedKeys = insertWork.getGeneratedKeys()) {
                                        if (generatedKeys.next()) {
                                            workrecord=generatedKeys.getLong(1);
                                        }
                                        else {
                                            throw new SQLException("Creating new work failed.");
                                        }
                                    }
                                }
                                } else {
                                    returnString = "OK<1>#Dieser Arbeitsgang darf nicht bebucht werden!";
                                    error=true;
                                }
                            }
                            work = Long.toString(workrecord);
                        }
                        if (!cost.isEmpty()) {
                            sql = "select rec_num from `cost` where code=? or name=?";
                            PreparedStatement costStatement = conn.prepareStatement(sql);
                            costStatement.setString(1, cost);
                            costStatement.setString(2, cost);
                            ResultSet rscost = costStatement.executeQuery();
                            long costrecord=-1;
                            if (rscost.next()) {
                                costrecord = Integer.parseInt(rscost.getString("rec_num"));
                            }
                            rscost.close();
                            if (costrecord < 0) {
                                if (createNewCostCenters == 1) {
                                    sql = "INSERT INTO `cost` ( `code` , `name` , `produktiv`)VALUES (?, ?, 'T')";
                                    PreparedStatement insertCost = conn.prepareStatement(sql,
                                         Statement.RETURN_GENERATED_KEYS);
                                    insertCost.setString(1, cost);
                                    insertCost.setString(2, cost);
                                    int rows = insertCost.executeUpdate();
                                    if(rows > 0)
                                    {
                                        try (ResultSet generatedKeys = insertCost.getGeneratedKeys()) {
                                            if (generatedKeys.next()) {
                                                costrecord=generatedKeys.getLong(1);
                                            }
                                            else {
                                                throw new SQLException("Creating new costcenter failed");
                                            }
                                        }
                                    }
                                } else {
                                    returnString = "OK<1>#Diese Kostenstelle darf nicht bebucht werden!";
                                    error=true;
                                }
                            }
                            cost = Long.toString(costrecord);
                        }
                        
                        // Repeat check: any booking of the same person and date in the target
                        // table whose time*60+sec lies within nMinute seconds either side refuses
                        // this one with a repeat message.
                        if(!error & nMinute!=0) {
                            checkSQL = "select rec_num from " + dbtable + " where persid = ? AND date = ? AND time*60+sec >= " + (time-nMinute) + " AND time*60+sec <= " + (time+nMinute);
                            PreparedStatement repeatStatement = conn.prepareStatement(checkSQL);
                            repeatStatement.setString(1, persid);
                            repeatStatement.setString(2, localdate);
                            rsmc = repeatStatement.executeQuery();
                            if (rsmc.next()) {
                                returnString = "OK<1>#Wiederholsperre!";
                                error = true;
                            }
                        }
                        if(!error) {
                            // Codes above 6 arrive with the +7 offset from the function-key list
                            // and are shifted back, so 10 becomes 3.
                            if(mc>6) {
                               mc-=7;
                            }
                            // time and orgtime both get the parsed time, gstn is 999 for every app
                            // booking, and errorcode is "1" only for rows diverted for missing
                            // GPS.
                            sql = "insert into " + dbtable + " (persid, date, time,orgtime, sec, gstn,mc, geolong, geolat, cost, work, project,errorcode) values (?, ?, " + tool.parseTime(localtime) + ", " + tool.parseTime(localtime) + ", " + Integer.parseInt(localsecs) + ", 999, " + mc + ", ?, ?, ?, ?, ?, ? )";
                            PreparedStatement bookingStatement = conn.prepareStatement(sql,
                                Statement.RETURN_GENERATED_KEYS);
                            bookingStatement.setString(1, persid);
                            bookingStatement.setString(2, localdate);
                            bookingStatement.setString(3, geolong);
                            bookingStatement.setString(4, geolat);
                            bookingStatement.setString(5, cost);
                            bookingStatement.setString(6, work);
                            bookingStatement.setString(7, project);
                            bookingStatement.setString(8, errorcode);
                            int rows = bookingStatement.executeUpdate();
                            if(rows > 0)
                            {
                                returnString = "";
                                // Rows outside badbooks go on: offline ones are also logged in
                                // oclocks with their new rec_num, and each gets a calcta row for
                                // that person and date, with getresult as returnmsg.
                                if(dbtable!="badbooks") {
                                if(offline==1) {
                                    try (ResultSet generatedKeys = bookingStatement.getGeneratedKeys()) {
                                        if (generatedKeys.next()) {
                                            rec_num=generatedKeys.getLong(1);
                                        }
                                        else {
                                            throw new SQLException("Creating user failed, no ID obtained.");
                                        }
                                    }
                                    sql = "insert into oclocks (msgtype, tblname,recordid) values (\"1\", \"" + dbtable + "\", \"" + rec_num + "\")";
                                    statement.executeUpdate(sql);
                                }
                                // Cleared so that only the calcta key of an online booking reaches
                                // the poll; offline bookings leave it at -1.
                                rec_num=-1;
                                String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, ?, ?, \""+getresult + "\")";
                                PreparedStatement calcStatement = conn.prepareStatement(sqlCalcTA,
                                Statement.RETURN_GENERATED_KEYS);
                                calcStatement.setString(1, persid);
                                calcStatement.setString(2, booking.get("date"));
                                calcStatement.setString(3, booking.get("date"));
                                int retval = calcStatement.executeUpdate();
                                    if(retval>0 && offline==0) {
                                        try (ResultSet generatedKeys = calcStatement.getGeneratedKeys()) {
                                        if (generatedKeys.next()) {
                                            rec_num=generatedKeys.getLong(1);
                                        }
                                        else {
                                            throw new SQLException("Creating user failed, no ID obtained.");
                                        }
                                    }
                                }
                                returnString = "OK<1>#"+returnString;
                                
                            } else {
                                    // Rows diverted to badbooks are stored, but the reply is an
                                    // error text about missing GPS data.
                                    returnString = "OK<1>#Fehler! <BR>Fehlende GPS-Daten!"+returnString;
                                }
                            } else {
                                // NOOP is the reply when the insert reports no affected rows.
                                returnString = "NOOP";
                            }
                        }
                    }
                }
                // Wait up to ten polls for the calculation result of the last online booking
                if(rec_num>0) {
                    boolean quit = false;
                    checkSQL = "select returnmsg,message from calcta where rec_num="+rec_num;
                    int maxdelay=0;
                    while(!quit) {
                       rsmc = statement.executeQuery(checkSQL);
                        if(rsmc.next()) {
                          // A returnmsg above 1 means the calculation has left a message. Its CRs
                          // become <BR>, and it is prefixed with the person's UserStatus lines in
                          // angle brackets before OK<1>#.
                          int retmsg = Integer.parseInt(rsmc.getString("returnmsg"));
                          if(retmsg>1) {
                              quit=true;
                              returnString = rsmc.getString("message");
                              returnString = returnString.replace("\r", "<BR>");
                              returnString = "<"+getStatus(persid)+">OK<1>#"+returnString;
                          } else {
                              // After ten unfinished reads the loop's own reply is kept; pauses of
                              // 500 ms run between reads, nine at most (4.5 s). A missing calcta
                              // row ends polling at once.
                              maxdelay++;
                              if(maxdelay==10) {
                                  quit = true;
                              } else {
                                  try {
                                      Thread.sleep(500);
                                  } catch (InterruptedException ex) {
                                      Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
                                  }
                              }
                          }
                        } else {
                            quit = true;
                        }
                    }
                }                
                statement.close();
                conn.close();
                }
            }
        } else {
            // No persstam row matched the app id.
            returnString = "OK<1>#Unknown app ID!";
        }
        return returnString;
    }

    /**
     * Stores terminal bookings for one termdef code. A booking counts as already received if the
     * same person has a booking in its table within the NMINUTE window, or if an identical
     * clockings string exists. Otherwise it is logged in clockings, inserted into its table and
     * queued in calcta with returnmsg 0. The returned text is that of the last booking.
     */
    private String writeTerminalBookingToDB(List<HashMap<String,String>> bookings, int termcode, int defaultmc) throws SQLException, IclockException, IOException {
       String returnString = "";
        String dbtable = "";
        Tools tool = new Tools();
        int time;
        int sec;
        ResultSet rs;
        int nMinute = 0;
        Connection conn = dataSource.getConnection();
        Statement statement = conn.createStatement();
        String sql = "select buffer from generaloptions where id=\"NMINUTE\"";
        rs = statement.executeQuery(sql);
        if (rs.next()) {
            String sNMinute = rs.getString("buffer");
            nMinute = Integer.parseInt(sNMinute);
        }
        rs.close();

        // Same window rule as for app bookings: minutes are turned into seconds, and 0 becomes 5.
        nMinute *= 60;
        if (nMinute == 0) {
            nMinute = 5;
        }
        for (HashMap<String, String> booking : bookings) {
            dbtable = booking.get("dbtable");
            boolean bioadmin=false;
            boolean badclocking=false;
            // Overwrites the persid field with each booking's person, or with the raw terminal
            // user id for badbooks rows.
            persid = booking.get("persid");
            String cost=booking.get("cost");
            if (cost == null) {
                cost = "";
            }
            String work = booking.get("work");
            if (work == null) {
                work = "";
            }

            String project = booking.get("project");
            if (project == null) {
                project = "";
            }

            boolean found = false;

            String checkSQL;
            ResultSet rsmc;
            time = tool.parseTime(booking.get("time")) * 60;
            sec = Integer.parseInt(booking.get("sec"));
            time += sec;
            checkSQL = "select rec_num from " + dbtable + " where persid = ? AND date = ? AND time*60+sec >= " + (time-nMinute) + " AND time*60+sec <= " + (time+nMinute);
            PreparedStatement repeatStatement = conn.prepareStatement(checkSQL);
            repeatStatement.setString(1, persid);
            repeatStatement.setString(2, booking.get("date"));
            rsmc = repeatStatement.executeQuery();
            
            if(rsmc != null && rsmc.next()) {
                found = true;
            }
            int iTime = tool.parseTime(booking.get("time"));
            // Codes follow the same +7 shift as app bookings, and 0 then falls back to the
            // terminal's default; for example, 7 becomes 0 and then defaultmc.
            int mc=Integer.parseInt(booking.get("mc"));
            if(mc>6) {
                mc-=7;
            }
            if(mc==0) {
                mc = defaultmc;
            }
            // clockstr is a tab-joined record of person, date, time, seconds, terminal, code,
            // project, work and cost. An exact match in clockings counts as already received, even
            // outside the time window.
            String clockingstr = "PERSID:"+persid+"\t"+booking.get("date")+"\t"+iTime+"\t"+sec+"\t"+termcode+"\t"+mc+"\t"+project+"\t"+work+"\t"+cost;
            if(!found) {
                checkSQL = "select rec_num from clockings where clockstr = ?";
                 PreparedStatement clockingStatement = conn.prepareStatement(checkSQL);
                 clockingStatement.setString(1, clockingstr);
                 ResultSet rsmctest = clockingStatement.executeQuery();
                 if(rsmctest != null && rsmctest.next()) {
                     found = true;
                 }
            }
            // Only new bookings are logged, with imported "0"; bookings already received still
            // answer OK.
            if(!found) {
                String clockingSQL="insert into clockings (clockstr, imported) values (?, \"0\")";
                PreparedStatement insertClocking = conn.prepareStatement(clockingSQL);
                insertClocking.setString(1, clockingstr);
                int rows = insertClocking.executeUpdate();
                if(rows > 0)
                {
                    returnString = "OK";
                }
            } else {
                returnString = "OK";
            }
            if(!bioadmin) {
                if(!found) {                
                  // gstn holds the terminal code, and unlike app bookings, no GPS or errorcode
                  // columns are written.
                  sql="insert into "+dbtable+" (persid, date, time,sec,orgtime, gstn,mc, cost, work, project) values (?, ?, "+iTime+", "+sec+", " + iTime + ", "+termcode+", "+mc+", ?, ?, ?)";
                  PreparedStatement bookingStatement = conn.prepareStatement(sql);
                  bookingStatement.setString(1, persid);
                  bookingStatement.setString(2, booking.get("date"));
                  bookingStatement.setString(3, cost);
                  bookingStatement.setString(4, work);
                  bookingStatement.setString(5, project);
                  int rows = bookingStatement.executeUpdate();
                  if(rows > 0)
                  {
                       if(!badclocking) {                   
                         // calcta rows from terminals start with returnmsg 0 and are not polled
                         // here.
                         String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg) values (?, ?, ?, 0)";
                         PreparedStatement calcStatement = conn.prepareStatement(sqlCalcTA,
                           Statement.RETURN_GENERATED_KEYS);
                         calcStatement.setString(1, persid);
                         calcStatement.setString(2, booking.get("date"));
                         calcStatement.setString(3, booking.get("date"));
                         calcStatement.executeUpdate();
                        returnString = "OK\r\n";
                       } else {
                           returnString = "";
                       }
                  } else {
                      returnString = "";
                  }
                }
            }
        }
        statement.close();
        conn.close();
        return returnString;
    }

    /**
     * Upserts user data line by line: USER lines into ndsuserd keyed by userid, FP lines into
     * enrollsud keyed by id; other types are skipped. For users, an existing row gets the new
     * data, imported=0 and a new receive time; for templates, all seven columns of that finger are
     * overwritten.
     */
    private String writeUserDataToDB(List<HashMap<String, String>> data) throws SQLException, IclockException {
        String returnString = "";
        Connection conn = dataSource.getConnection();
        Statement statement = conn.createStatement();
        String sql = "";
        for (HashMap<String, String> ud : data) {
            String type=ud.get("type");
            String userid = ud.get("id");
            String userdata = ud.get("data");            
            String checkSQL;
            ResultSet rsmc;
            int recnum=-1;
            String[] args = {};
            switch(type) {
                case "USER": {
                       // The whole raw line is stored as line1, together with the time of receipt.
                       String timestamp = Tools.getTimeStamp();
                       checkSQL = "select rec_num from ndsuserd where userid = ?";
                       PreparedStatement userStatement = conn.prepareStatement(checkSQL);
                       userStatement.setString(1, userid);
                       rsmc = userStatement.executeQuery();
                       if(rsmc != null && rsmc.next()) {
                           recnum=Integer.parseInt(rsmc.getString("rec_num"));
                       }                       
                       if(recnum>0) {
                           sql = "update ndsuserd set line1=?,imported=0,received=? where rec_num=" + recnum;
                           args = new String[]{userdata, timestamp};
                       } else {
                            sql = "insert into ndsuserd (userid, line1, imported,received) values (?, ?, \"0\", ?)";
                            args = new String[]{userid, userdata, timestamp};
                       }
               } break;
               case "FP": {
                       checkSQL = "select rec_num from enrollsud where id = ?";
                       PreparedStatement fpStatement = conn.prepareStatement(checkSQL);
                       fpStatement.setString(1, userid);
                       rsmc = fpStatement.executeQuery();
                       if(rsmc != null && rsmc.next()) {
                           recnum=Integer.parseInt(rsmc.getString("rec_num"));
                       }                       
                       
                       // Split the template into chunks of 254 characters, one per enroll column
                       String[] explode = userdata.split("\t");
                       // FP lines are tab-separated: field 1 is FID=n, and field 4 is the template
                       // after a four-character prefix. The FID goes through parseInt, so "FID=03"
                       // gives "3" and targets columns enroll30 to enroll36.
                       String fid = explode[1];
                       fid = String.valueOf(Integer.parseInt(fid.replace("FID=", "")));
                       String[] template = {"","","","","","",""};
                       explode[4] = explode[4].substring(4);
                       int i=0;
                       // The seven slots hold at most 7 × 254 = 1778 characters. Unused slots stay
                       // empty strings, and on update they replace whatever those columns held.
                       while(!explode[4].isEmpty()) {
                          int length = explode[4].length();
                          if(length>254) {
                             length=254;
                          }
                          template[i] = explode[4].substring(0,length);
                          if(explode[4].length()>254) {
                              explode[4] = explode[4].substring(254);
                          } else {
                              explode[4] = "";
                          }
                          i++;
                       }
                       if(recnum>0) {
                           sql="update enrollsud ";
                           for(i=0;i<7;i++) {
                               if(i==0) {
                                   sql+="set ";
                               } else {
                                   sql+=",";
                               }
                               sql+="enroll"+fid+""+i+"=?";
                           }
                           sql+=" where rec_num="+recnum;
                           args = template;
                       } else {
                        sql = "insert into enrollsud (id, enroll"+fid+"0,enroll"+fid+"1,enroll"+fid+"2,enroll"+fid+"3,enroll"+fid+"4,enroll"+fid+"5,enroll"+fid+"6) values (?, ?, ?, ?, ?, ?, ?, ?)";
                        args = new String[]{userid, template[0], template[1], template[2], template[3], template[4], template[5], template[6]};
                       }
               } break;
               default:
                   break;
            }
            // sql is reset after each statement, so a line of another type, which leaves it empty,
            // issues nothing.
            if(!sql.isEmpty()) {
               PreparedStatement update = conn.prepareStatement(sql);
               for (int i = 0; i < args.length; i++) {
                   update.setString(i + 1, args[i]);
               }
               update.executeUpdate();
               sql="";
            }
        }
        returnString="OK";
        statement.close();
        conn.close();
        return returnString;
    }

    /**
     * Resolves the app id to a person: empty when there is no persstam row, the fixed text "mobile
     * clocking not enabled" when atm is 0, otherwise filenr. atm must parse as an integer.
     */
    private void getPersidByAppID() throws SQLException {
        Connection conn = dataSource.getConnection();
        persid = "";
        String sql = "select filenr,atm from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            String enabledmobile = rs.getString("atm");
            int isEnabledMobile = Integer.parseInt(enabledmobile);
            if(isEnabledMobile==0) {
                persid = "mobile clocking not enabled";                
            } else {
                persid = rs.getString("filenr");
            }
        }
        rs.close();
        conn.close();
    }
    
    /**
     * Returns one "UserStatus=" line per ct row covering the current time: today's row once its
     * hard12 has passed, or yesterday's row while its hard11 still lies ahead. The value is 1 when
     * hard15 is odd; for example, hard15 3 gives UserStatus=1.
     */
    private String getStatus(String persid) throws SQLException {
        Connection conn = dataSource.getConnection();
        String returnString = "";
        String sql = "";
        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
        Tools tools = new Tools();
        int time = 0;
        try {
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        String timemorning = Integer.toString(time);
        // Adding 1440, the minutes in a day, puts the current time on yesterday's scale. For
        // example, 60 becomes 1500, which still counts as earlier than a yesterday row whose
        // hard11 is 1560.
        String timeaftermidnight = Integer.toString(time + 1440);
        Date datetoday = new Date();

        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        cal.add(Calendar.DATE, -1);

        String yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        String persids = persid;
        // Day tables are monthly, named ct plus yyyyMM, so across a month boundary yesterday's row
        // is read from the previous month's table.
        sql = "select mc,hard15 from (select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + " where datum = " + today + " and hard12 <= " + timemorning + "  and cardnr in (?) union select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and cardnr in (?))cttable";
        if (!sql.isEmpty()) {

            PreparedStatement dayStatement = conn.prepareStatement(sql);
            dayStatement.setString(1, persids);
            dayStatement.setString(2, persids);
            ResultSet rs = dayStatement.executeQuery();

            while (rs.next()) {
                int cntclockings = Integer.parseInt(rs.getString("hard15"));
                int status = 0;
                if (cntclockings % 2 == 1) {
                    status = 1;
                }
                returnString += "UserStatus=" + status + "\r\n";
            }
            rs.close();
            conn.close();
        }
        return returnString;        
    }

    /**
     * Maps a terminal user id to filenr through persstam.cardnr. The result is empty when the id
     * is unknown, which makes parseTerminalBody send the booking to badbooks.
     */
    private String getPersidByUserID(String userid) throws SQLException {
        Connection conn = dataSource.getConnection();
        String persid="";
        String sql = "select filenr from persstam where cardnr=?";
        PreparedStatement query = conn.prepareStatement(sql);
        query.setString(1, userid);
        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            persid = rs.getString("filenr");
        }
        rs.close();
        conn.close();
        return persid;
    }

    /**
     * Reads the request body line by line and appends CRLF after every line read, so any original
     * line endings become CRLF. A read error keeps whatever was collected up to that point.
     */
    private void getBody() {
        StringBuilder sB = new StringBuilder();
        BufferedReader bR = null;
        String line = null;
        try {
            bR = cRequest.getReader();
            while ((line = bR.readLine()) != null) {
                sB = sB.append(line);
                sB = sB.append("\r\n");
            }
        } catch (IOException ex) {
            System.err.println(ex);
        } finally {
            if (bR != null) {
                try {
                    bR.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }
        packageBody = sB.toString();
    }

    /**
     * Parses app upload lines, each tab-separated as: person, date-time, code, longitude,
     * latitude, project<#>work<#>cost, offline flag. Empty lines are skipped; a line with fewer
     * than seven fields or a malformed date throws.
     */
    private List<HashMap<String, String>> parseAppBody() throws IOException, IclockException {
        List<HashMap<String, String>> bookings = new ArrayList<>();
        String[] lines = packageBody.split("\r\n");
        for (String line : lines) {
            if(!line.isEmpty()) {
            String[] explode = line.split("\t");
            String[] dateinfo = parseDate(explode[1]);
            String[] projInfo = parseWork(explode[5]);

            HashMap<String, String> booking = new HashMap<>();
            booking.put("persid", explode[0]);
            booking.put("date", dateinfo[0]);
            booking.put("time", dateinfo[1]);
            booking.put("sec", dateinfo[2]);
            booking.put("dbtable", dateinfo[3]);
            booking.put("mc", explode[2]);
            booking.put("geolong", explode[3]);
            booking.put("geolat", explode[4]);
            booking.put("cost", projInfo[2]);
            booking.put("work", projInfo[1]);
            booking.put("project", projInfo[0]);
            booking.put("offline", explode[6]);
            bookings.add(booking);
            }
        }
        return bookings;
    }
    
    /**
     * The first tab field of each line is "TYPE PIN=id". For example, "USER PIN=12" gives type
     * USER and id 12, and the whole line is kept as data.
     */
    private List<HashMap<String, String>> parseUserDataBody() throws IOException, IclockException, SQLException {
        List<HashMap<String, String>> userdata = new ArrayList<>();
        
        String[] lines = packageBody.split("\r\n");
        for (String line : lines) {
            String[] explode = line.split("\t");
            HashMap<String, String> ud = new HashMap<>();
            String[] tabledata=explode[0].split(" ");
            ud.put("type", tabledata[0]);
            String userid = tabledata[1];
            userid = userid.replace("PIN=","");

            ud.put("id", userid);
            ud.put("data", line);
            userdata.add(ud);
        }
        return userdata;
    }    

    /**
     * Terminal lines carry the user id, date-time, code and the <#>-joined work info in fields 0,
     * 1, 2 and 5. Each line costs one persstam lookup, and an unknown user keeps the raw id and
     * goes to badbooks. Unlike parseAppBody, this method does not skip empty lines.
     */
    private List<HashMap<String, String>> parseTerminalBody() throws IOException, IclockException, SQLException {
        List<HashMap<String, String>> bookings = new ArrayList<>();
        String[] lines = packageBody.split("\r\n");
        for (String line : lines) {
            String[] explode = line.split("\t");
            String[] dateinfo = parseDate(explode[1]);
            String[] projInfo = parseWork(explode[5]);

            HashMap<String, String> booking = new HashMap<>();
            String persid = this.getPersidByUserID(explode[0]);
            booking.put("date", dateinfo[0]);
            booking.put("time", dateinfo[1]);
            booking.put("sec", dateinfo[2]);
            if (persid.isEmpty()) {
                booking.put("dbtable", "badbooks");
                booking.put("persid", explode[0]);
            } else {
                booking.put("persid", persid);
                booking.put("dbtable", dateinfo[3]);
            }
            booking.put("mc", explode[2]);
            booking.put("cost", projInfo[2]);
            booking.put("work", projInfo[1]);
            booking.put("project", projInfo[0]);
            bookings.add(booking);
        }
        return bookings;
    }    

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss" or the same with dots, and a 16-character value gets ":00"
     * appended. It returns the date as 8 digits, HH:mm, the seconds, and the monthly booking table
     * "bk" plus year and month. For example, "yyyy-MM-dd 08:30" yields time "08:30" and seconds
     * "00".
     */
    private String[] parseDate(String value) throws IclockException {
        String[] retArray = new String[4];
        String date = value;
            if (date.length() == 16) {
                date += ":00";
            }
            if (date == null || date.isEmpty() || date.length() < 19) {
                throw new IclockException("Invalid date value received.");
            }            
            retArray[0] = date.substring(0, 10).replace(".", "");
            retArray[0] = retArray[0].replace("-", "");
            if (!retArray[0].matches("[0-9]{8}")) {
                throw new IclockException("Invalid date value received.");
            }
            retArray[1] = date.substring(11, 16);
            retArray[2] = date.substring(17, 19);
            retArray[3] = "bk" + retArray[0].substring(0, 6);
        return retArray;
    }

    /**
     * Splits "project<#>work<#>cost", leaving missing parts empty, so "P1<#>W2" gives P1, W2 and
     * "". A value without "<#>" yields three empty strings.
     */
    private String[] parseWork(String pString) throws IclockException {
        String[] retArray = new String[3];

        retArray[0] = "";
        retArray[1] = "";
        retArray[2] = "";
        if (pString == null || pString.isEmpty() || pString.equals("<#><#>")) {
            retArray[0] = "";
            retArray[1] = "";
            retArray[2] = "";
        } else if (pString.contains("<#>")) {
            String[] splitstr = pString.split("<#>");
            retArray[0] = splitstr[0];
            if (splitstr.length > 1) {
                retArray[1] = splitstr[1];
            }
            if (splitstr.length > 2) {
                retArray[2] = splitstr[2];
            }
        }
        return retArray;
    }
    
    /**
     * Builds the HTML status page for the app. It shows the person's name, the last clocking time
     * with an in or out label chosen by hard15 parity, and the project, work and cost names of the
     * latest booking. It also shows the function code's name and four account values from the ct
     * row. The day used is the one getDBDateforCurrentTime finds, or today's date when that is
     * empty.
     */
    String getStatusInformation(String persid) throws SQLException {
        Tools tool=new Tools();
        String date = getDBDateforCurrentTime(persid);
        if (date.isEmpty()) {
            date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        }
        String nextdate = tool.nextday(date);
        String stime="";
        String returnstring = "";
        String fctinfo = "";
        String accounts = "";
        int noclockings=0;
        String name = "";
        String project="";
        String work="";
        String cost ="";
        Connection conn = dataSource.getConnection();
                Statement statement = conn.createStatement();
                String sql = "select name from persstam where filenr=?";
                PreparedStatement nameStatement = conn.prepareStatement(sql);
                nameStatement.setString(1, persid);
                ResultSet rsIP = nameStatement.executeQuery();

                if (rsIP.next()) {
                    name = rsIP.getString("name");
                }
                rsIP.close();

            String sqlquery="select datum, hard9, soll,ist,dsaldo,saldo, mc, hard11, hard12,hard15 from ct"+date.substring(0,6)+" where datum=? AND ct"+date.substring(0,6)+".cardnr=?";
            PreparedStatement dayStatement = conn.prepareStatement(sqlquery);
            dayStatement.setString(1, date);
            dayStatement.setString(2, persid);
            rsIP = dayStatement.executeQuery();

            if (rsIP.next()) {
                int daystart = Integer.parseInt(rsIP.getString("hard12"));
                int dayend = Integer.parseInt(rsIP.getString("hard11"));
                String sNoClockings = rsIP.getString("hard15");
                // An empty hard15 counts as no clockings.
                if(sNoClockings.isEmpty()) {
                    sNoClockings="0";
                }
                noclockings = Integer.parseInt(sNoClockings);
                String norm = rsIP.getString("soll");
                String reg = rsIP.getString("ist");
                String dbal = rsIP.getString("dsaldo");
                String bal = rsIP.getString("saldo");
                accounts += "<b>Soll:</b> "+tool.convertToTime(norm)+"<BR>";
                accounts += "<b>Ist:</b> "+tool.convertToTime(reg)+"<BR>";
                accounts += "<b>T-Saldo:</b> "+tool.convertToTime(dbal)+"<BR>";
                accounts += "<b>Saldo:</b> "+tool.convertToTime(bal)+"<BR>";
                String fctcode = rsIP.getString("mc");
                rsIP.close();
                if(noclockings>0) {
                    String[] values = {persid, date};
                    // Picks the bookings of the working day: those after daystart on the day
                    // itself, plus, when hard11 is above 1440, next-day bookings up to dayend -
                    // 1440. For example, dayend 1560 takes next-day bookings up to 120. For such a
                    // late-ending day, the next-day part is added only when both days share a
                    // month table. A negative daystart adds the next day's part regardless of the
                    // month.
                    if(dayend>1440) {
                                sqlquery = "select date,time,sec,project,work,cost from bk"+date.substring(0, 6);
                                sqlquery = sqlquery + " where persid=? and date = ? and time > " + Integer.toString(daystart);
                                if (date.substring(0, 6).contentEquals(nextdate.substring(0, 6))) {
                                    sqlquery = sqlquery + " union select date,time,sec,project,work,cost from bk" + nextdate.substring(0, 6) + " where persid=? and date = ?";
                                    sqlquery = sqlquery + " and time <= " + Integer.toString(dayend - (24 * 60));
                                    values = new String[]{persid, date, persid, nextdate};
                                }
                                sqlquery = sqlquery + " order by date,time,sec";
                    } else if(daystart<0) {
                                sqlquery = "select date,time,sec,project,work,cost from bk"+date.substring(0, 6);
                                sqlquery = sqlquery + " where persid=? and date = ? and time > " + Integer.toString(daystart);                                
                                sqlquery = sqlquery + " union select date,time,sec,project,work,cost from bk" + nextdate.substring(0, 6) + " where persid=? and date = ?";
                                sqlquery = sqlquery + " and time <= " + Integer.toString(dayend - (24 * 60))+" order by date,time,sec";
                                values = new String[]{persid, date, persid, nextdate};
                    } else {
                                sqlquery = "select date,time,sec,project,work,cost from bk"+date.substring(0, 6);
                                sqlquery = sqlquery + " where persid=? and date = ? and time > " + Integer.toString(daystart);
                                sqlquery = sqlquery + " order by date,time,sec";
                    }
                    PreparedStatement bookingStatement = conn.prepareStatement(sqlquery);
                    for (int i = 0; i < values.length; i++) {
                        bookingStatement.setString(i + 1, values[i]);
                    }
                    rsIP = bookingStatement.executeQuery();
                    // Rows are ordered by date, time and seconds, so after the loop these
                    // variables hold the latest booking's values.
                    while (rsIP.next()) {
                        stime = rsIP.getString("time");
                        cost = rsIP.getString("cost");
                        project = rsIP.getString("project");
                        work = rsIP.getString("work");
                    }
                    rsIP.close();
                }

                // A code of -1 or 0 shows no function name.
                if(fctcode.equals("-1")) {
                   fctcode="0";
                }
                if(!fctcode.equals("0") && !fctcode.isEmpty()) {
                    sqlquery = "select name, color from mcdef where code="+fctcode;
                    rsIP = statement.executeQuery(sqlquery);
                    if (rsIP.next()) {
                        fctinfo=rsIP.getString("name") + "<BR>";
                    }
                    rsIP.close();
                }
                // Project, work and cost hold record numbers from the booking and are replaced
                // with labelled names. 0, empty or null shows nothing, and if no row matches, the
                // bare number remains.
                if(project!=null && !project.equals("0") && !project.isEmpty()) {
                    sqlquery = "select name from projects where rec_num="+project;
                    rsIP = statement.executeQuery(sqlquery);
                    if(rsIP.next()) {
                        project = "Projekt: "+rsIP.getString("name")+"<BR>";
                    }
                    rsIP.close();
                } else {
                    project="";
                }
                if(work!=null && !work.equals("0") && !work.isEmpty()) {
                    sqlquery = "select name from works where rec_num="+work;
                    rsIP = statement.executeQuery(sqlquery);
                    if(rsIP.next()) {
                        work = "Arbeitsgang: "+rsIP.getString("name")+"<BR>";
                    }
                    rsIP.close();
                } else {
                    work="";
                }
                if(cost!=null && !cost.equals("0") && !cost.isEmpty()) {
                    sqlquery = "select name from cost where rec_num="+cost;
                    rsIP = statement.executeQuery(sqlquery);
                    if(rsIP.next()) {
                        cost="Kostenstelle: "+rsIP.getString("name")+"<BR>";
                    }
                    rsIP.close();
                } else {
                    cost="";
                }                
            }
            else {
                rsIP.close();
            }
            conn.close();

        RequestTools reqtools=new RequestTools();
        reqtools.dataSource=this.dataSource;
        // Status labels come from the UI text map keyed by ID codes: one key for no clockings, and
        // one of two others for an even or odd hard15 count.
        HashMap<String,String> UILang=reqtools.getAppNames();
        String currentstatus = "";
        if(noclockings==0) {
            currentstatus = "<b>"+UILang.get("ID000352")+"</b>";
            currentstatus+="<BR>";
        } else {
            currentstatus=tool.convertToTime(stime);
            if (noclockings % 2 == 0) {
                currentstatus += " <b>"+UILang.get("ID000445")+"</b>";
            } else {
                currentstatus += " <b>"+UILang.get("ID000444")+"</b>";
            }
            currentstatus+="<BR>";
            String workstring = project+work+cost;
            if(!workstring.isEmpty()) {
                currentstatus+="<BR>";
                currentstatus+=workstring;
            }
        }
        // The page uses the same OK<1># prefix as booking replies and is re-encoded the same way
        // as the handshake reply.
        returnstring = "OK<1>#<HTML><font face=\"Arial\" size=\"+2\"><b>"+name+"</b><BR><BR>" + currentstatus + fctinfo + "<BR>" + accounts+"<BR></font>";
        
        try {
            returnstring = new String(returnstring.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return returnstring;
    }    

    
    /**
     * Returns the datum of the ct row covering the current time, using the same today and
     * yesterday rule as getStatus. With several rows the last one read wins, and with none the
     * result is empty.
     */
    private String getDBDateforCurrentTime(String persid) throws SQLException {

        Connection conn = dataSource.getConnection();

        String sql = "";

        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
        Tools tools = new Tools();
        int time = 0;
        try {
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
        String timemorning = Integer.toString(time);
        String timeaftermidnight = Integer.toString(time + 1440);

        Date datetoday = new Date();

        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        cal.add(Calendar.DATE, -1);

        String yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        String persids = persid;
        String dbdate = "";
        sql = "select datum from (select datum,cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + " where datum = " + today + " and hard12 <= " + timemorning + "  and cardnr in (?) union select datum,cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + yesterday + " and " + timeaftermidnight + "< hard11  and cardnr in (?))cttable";
        if (!sql.isEmpty()) {

            PreparedStatement dayStatement = conn.prepareStatement(sql);
            dayStatement.setString(1, persids);
            dayStatement.setString(2, persids);
            ResultSet rs = dayStatement.executeQuery();

            while (rs.next()) {
                dbdate = rs.getString("datum");
            }
            rs.close();
            conn.close();
        }
        return dbdate;
    }    

    /**
     * GET and POST are handled the same way; SQL errors reaching this point are logged, and no
     * further output is written.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (SQLException ex) {
            Logger.getLogger(iClock.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet created for Example Timing Ltd - NDS Server 0.4";
    }

}
