/*
 * Servlet that answers GET or POST with the employees related to the caller's appid and a status
 * chosen by the request. processRequest splits the body into an appid and an optional numeric
 * request type. postRequest checks the lctmp licence row and resolves the appid to a persid;
 * getStatus then builds the list of visible persids and queries today's and yesterday's ct tables
 * for records matching the status. Replies are plain-text name<#>status<#>mc<#>persid<CR> rows, or
 * a marker for an empty result, an unknown appid or an unsupported licence. The per-request values
 * live in instance fields shared by these methods, so processRequest is synchronized.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.IclockException;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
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

public class GetEmplStatus extends HttpServlet {

    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String, String[]> params;
    private String persid;
    private String appid;
    private String packageBody;
    /**
     * Values 0 to 3 pick the status query in getStatus; any other value produces no query.
     */
    private int requesttype;


    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;



        getBody();
        //Retrieve all parameters from the http-request
        params = cRequest.getParameterMap();
                
        // Reset on every call because the field outlives the request, so a body without a tab
        // always means type 0.
        requesttype = 0;
        appid = packageBody;

        //explode the appid to check for additional parameters
        String[] explode = appid.split("\t");
        if (explode.length >= 2) {
            appid = explode[0];
            String sType = explode[1];
            // Example: body "abc\t2" gives appid abc and type 2. A non-numeric second field such
            // as "x" throws NumberFormatException, which the SQLException handler below does not
            // catch.
            requesttype = Integer.parseInt(sType);
        }
       
        
          try {
            // SQL failures are only logged, so the client may receive an empty response.
            postRequest();
        } catch (SQLException ex) {
            Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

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
        // Trimming drops the CRLF the loop appended after the last line, and with it any trailing
        // tab, so "abc\t" arrives as plain "abc".
        packageBody = sB.toString().trim();
    }

    private void postRequest() throws IOException, SQLException {
        //do database stuff
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        //Check if the licence supports this function
        String sql = "select ll from lctmp";
        boolean fctsupported = false;
        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            String licence = rs.getString("ll");
            // Only index 8 of the first lctmp row is tested here, with no length check and no test
            // of later characters.
            String version = licence.substring(8, 9);
            if (version.equals("C")) {
                fctsupported = true;
            }
        }
        cResponse.setContentType("text/plain");

        try (PrintWriter out = cResponse.getWriter()) {
                if (fctsupported){
                    // The licence connection is still open here, while getPersidByAppID and
                    // getStatus each borrow a further connection.
                    getPersidByAppID();
                 // An appid with no persstam row and one whose atm is 0 both leave persid empty
                 // and get the same <unknown appid> reply.
                 if (!persid.isEmpty()) {
                    out.println(getStatus());
                } else {
                    //appid is unknown
                    out.println("<unknown appid>");
                }
                }else{
                //          Function not supported
                    out.println("<not support function>");
                }
        }

        statement.close();
        conn.close();
        }
    }

    private void getPersidByAppID() throws SQLException {
        //do database stuff
        try (Connection conn = dataSource.getConnection()) {
        // Cleared first so an appid with no persstam row cannot reuse the persid from an earlier
        // request.
        persid = "";

        String sql = "select filenr,atm from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            //if atm is 0 the appid is not a mobile appid
            String mobile = rs.getString("atm");
            // A non-numeric atm throws NumberFormatException out of the servlet instead of being
            // treated as non-mobile.
            int isMobile = Integer.parseInt(mobile);
            if (isMobile == 0) {
                persid = "";
            } else {
                persid = rs.getString("filenr");
            }
        }

        rs.close();
        conn.close();
        }
    }

    private String getStatus() throws SQLException {



        //do database stuff
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();


        //Retrieve employees that are currently together with the appid
        String returnString = "";
        String sql = "";

        //get the current time & convert it to minutes
        String timeStamp = new SimpleDateFormat("HH:mm").format(new Date());
        Tools tools = new Tools();
        int time = 0;
        try {
            // If parsing fails, the error is logged and time stays 0, so the queries then compare
            // against 0 and 1440.
            time = tools.parseTime(timeStamp);
        } catch (IclockException ex) {
           Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
        }
        String timemorning = Integer.toString(time);
        //add 24h for the night processes
        String timeaftermidnight = Integer.toString(time + 1440);

        //get current date/time;
        Date datetoday = new Date();
        String today = new SimpleDateFormat("yyyyMMdd").format(datetoday);
        //get previous date (yesterday);
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        // Stepping back through the calendar rolls the month and year over, so on the first of a
        // month yesterday falls in a different ct table than today.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        //convert to string
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
        // Seeds the comma-separated IN list with the caller's own persid, so the caller is always
        // a candidate even when no other persid is found.
        String persids = persid;



        boolean receptionisset = false;
        //If reception = 1, we return all enabled employees from the database
        sql = "select reception from persstam where filenr=" + persid + " and reception=1";
        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            sql = "select filenr as persid from persstam where disabled=\"F\"";
            // Remembered so that, for the full employee list, the result rows carry a blank persid
            // field.
            receptionisset = true;
        } else {
        //select only the unique employees under the selected adgroups
        sql = "select persid from adgroup_employee where instance=0 and adgroup_id in (select * from (select adgroup_id from adgroup_employee where instance > 0 and persid="+persid+")AS subquery)";
        }
        // In the other branch, the list holds every persid with instance 0 in the adgroups where
        // the caller has an instance above 0. Both branches set sql, so this query always runs.
        if (!sql.isEmpty()) {
        // Executing again on the same Statement closes the reception ResultSet opened above, as
        // JDBC requires.
        rs = statement.executeQuery(sql);
        while (rs.next()) {
            // Example: persid 12 with rows 7 and 12 gives "12,7,12"; the duplicate does no harm
            // inside the IN lists below.
            persids = persids + "," + rs.getString("persid");
        }
        rs.close();
        }
        //Select the employees matching the requested status
        sql = "";
        // Each case unions two sources. From today's month table (ct plus yyyyMM) it takes rows
        // dated today with hard12 at or before now; from yesterday's month table it takes rows
        // dated yesterday whose hard11 exceeds now plus 1440. It then joins persstam for names and
        // drops unnamed rows. The cases differ only in the status test: 0 wants odd hard15; 1 even
        // hard15 above 0; 2 hard15 of 0 with mc equal to -1; 3 hard15 of 0 with mc above 0.
        switch (requesttype) {
            
            //In employees that doesn't have badged out, 
            //check if they are out because of overnight or because they did not badge out
            case 0:
                //We check today's entries and yesterday's entries that run past midnight
                sql = "select filenr,name,mc,hard15 from (select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + 
                        " where datum = " + today + " and hard12 <= " + timemorning + " and MOD(hard15, 2) = 1 and cardnr in (" + persids + 
                        ") union select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + 
                        yesterday + " and " + timeaftermidnight + "< hard11  and MOD(hard15, 2) = 1 and cardnr in (" + persids +
                        "))cttable left join persstam on cttable.cardnr = filenr where name is not null order by name";
                break;
            //out employees
            case 1:
                sql = "select filenr,name,mc,hard15 from (select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + 
                        " where datum = " + today + " and hard12 <= " + timemorning + " and hard15 > 0 AND MOD(hard15, 2) = 0 and cardnr in (" + 
                        persids + ") union select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + 
                        yesterday + " and " + timeaftermidnight + " < hard11 and hard15 > 0 AND MOD(hard15, 2) = 0 and cardnr in (" + 
                        persids + "))cttable left join persstam on cttable.cardnr = filenr where name is not null order by name";
                break;
                
            //Employees that are present by default(starting time of the shift has ended)
            case 2:
                sql = "select filenr,name,mc,hard15 from (select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + 
                        " where datum = " + today + " and hard12 <= " + timemorning + " and hard15 = 0 AND mc=-1 and cardnr in (" + persids + 
                        ") union select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + 
                        yesterday + " and " + timeaftermidnight + " < hard11 and hard15 =0 AND mc=-1 and cardnr in (" + persids + 
                        "))cttable left join persstam on cttable.cardnr = filenr where name is not null  order by name";
                break;

            //In employees that didn't badge out and are overnight
            case 3:
                sql = "select filenr,name,mc,hard15 from (select cardnr, mc, hard12, hard11, hard15 from ct" + today.substring(0, 6) + 
                        " where datum = " + today + " and hard12 <=" + timemorning + " and hard15 = 0 AND mc > 0 and cardnr in (" + persids + 
                        ") union select cardnr, mc, hard12, hard11, hard15 from ct" + yesterday.substring(0, 6) + " where datum = " + 
                        yesterday + " and " + timeaftermidnight + "< hard11  and hard15 =0 AND mc > 0 and cardnr in (" + persids + 
                        "))cttable left join persstam on cttable.cardnr = filenr where name is not null  order by name";
                break;
        }

        // For a requesttype outside 0 to 3 this block is skipped, so the method returns "" rather
        // than <empty> and the client gets a blank line.
        if (!sql.isEmpty()) {
            //do querying again
        rs = statement.executeQuery(sql);
        while (rs.next()) {
            String name = rs.getString("name");
            String persid = "";
            if (!receptionisset) {
                // This local persid shadows the field and stays blank when the reception list was
                // used.
                persid = rs.getString("filenr");
            }
            try {
                // Maps each UTF-8 byte to one char, so é becomes Ã©; if the charset lookup fails,
                // the error is logged and the name is left unchanged.
                name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(GetEmplStatus.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The status column just echoes the requested type, for example 3 on every row that
            // case 3 returns.
            String status = Integer.toString(requesttype);
            String mc = rs.getString("mc");
            returnString = returnString + name + "<#>" + status + "<#>" + mc + "<#>" + persid + "<CR>";
        }
        if ( returnString.isEmpty()){
            // Lets the client tell a query that matched nothing apart from an unknown appid or an
            // unsupported function.
            returnString = "<empty>";
        }
        rs.close();
        conn.close();
        }
        return returnString;
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
