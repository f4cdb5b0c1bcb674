/*
 * Returns a plain-text list of one person's own bookcorr requests, either still open or finished
 * within the last 180 days, chosen by a request body of the form appid, tab, type. processRequest
 * reads the body through getBody, splits it into the appid and requesttype fields and calls
 * postRequest. postRequest checks the licence row, resolves appid to persid with getPersidByAppID
 * and writes the result of getStatus. getStatus picks a query by requesttype, builds a header for
 * each row, resolves person names from persstam and joins fields with <#> and records with <CR>.
 * The helpers share instance fields, so processRequest is synchronized.
 */
package ConnectionHandling.app;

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

public class GetRequestStatus extends HttpServlet {

    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;

    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String, String[]> params;
    private String persid;
    private String appid;
    private String packageBody;
    /**
     * 0 lists open requests and 1 lists finished ones from the last 180 days. Any other value runs
     * no query, and the client gets an empty line.
     */
    private int requesttype;
    
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;
        getBody();
        
        params = cRequest.getParameterMap();
        // Reset for each call so that a body without a tab falls back to type 0. For example, a
        // body of 4711, tab, 1 gives appid 4711 and requesttype 1, while a plain 4711 gives appid
        // 4711 and requesttype 0. Tab-separated fields after the second are ignored.
        requesttype=0;
        appid=packageBody;
        String explode[] = appid.split("\t");
        if (explode.length >= 2) {
            appid = explode[0];
            String sType = explode[1];
            requesttype = Integer.parseInt(sType);
        }

        try {
                postRequest();

        } catch (SQLException ex) {
            Logger.getLogger(GetRequestStatus.class.getName()).log(Level.SEVERE, null, ex);
        }

        
    }
    
    /**
     * Reads the whole body line by line, joining the lines with CRLF, and trims the result, so a
     * single-line body with a trailing newline arrives unchanged. A read error is printed to
     * stderr, and packageBody keeps whatever was read before it.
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
        packageBody = sB.toString().trim();
    }
 
    
    private void postRequest() throws IOException, SQLException {
        try (Connection conn = dataSource.getConnection()) {

        Statement statement = conn.createStatement();
        persid = "";
        String sql = "select ll from lctmp";
        boolean fctsupported = false;
        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {
            String licence = rs.getString("ll");
            // The same licence check as the other request servlets: character 8 of ll must be C
            // and characters 27 and 28 must be Z;. Only the first lctmp row is considered.
            if (licence.length() > 27) {
                String version = licence.substring(8, 9);
                if (version.equals("C")) {
                    version = licence.substring(27, 29);
                    if (version.equals("Z;")) {
                        fctsupported = true;
                    }
                }
            }
        }

        rs.close();

        conn.close();
        // Content type is set before getWriter so that it takes effect on the response.
        cResponse.setContentType("text/plain");
        try (PrintWriter out = cResponse.getWriter()) {
            if (fctsupported) {
                getPersidByAppID();
                // An appid with no persstam row gets <unknown appid> instead of a list.
                if (!persid.isEmpty()) {
                    out.println(getStatus());
                }
                else out.println("<unknown appid>");
            }
            else out.println("<not supported function>");
            
        }
        }
    }

    private void getPersidByAppID() throws SQLException {
        try (Connection conn = dataSource.getConnection()) {

        String sql = "select filenr from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        persid = "";
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            persid = rs.getString("filenr");
        }

        rs.close();
        conn.close();

        }
    }

    private String getStatus() throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        String returnString = "";
        String sql = "";
        
        // Computes today minus 180 days in the default time zone as yyyy-MM-dd. Only the type 1
        // query uses it, as the lower bound timestamp >= earliest 00:00:00.
        Date datetoday=new Date();
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        cal.setTime(datetoday);
        
        cal.add(Calendar.DAY_OF_MONTH, -180);
        
        String earliest="";
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        earliest=simpleDateFormat.format(cal.getTime());
        
        switch (requesttype) {
            case 0:
                // Type 0 selects this person's rows with finished "0" and flevel other than "1",
                // oldest timestamp first. The rows are left-joined to mcdef entries with chlog F
                // on fct = code, so a row with no matching code gets a null mcname.
                sql = "SELECT datefrom,dateto,timefrom,name as mcname,type,clevel,level1,level2,level3,level4,level5,info,finished"
                        + " FROM (SELECT datefrom,dateto,timefrom,fct,type,clevel,level1,level2,level3,level4,level5,info,finished "
                        + "FROM `bookcorr` where persid=" + persid + " and finished=\"0\" and flevel<>\"1\" ORDER BY TIMESTAMP)booktmp "
                        + "left join (select * from mcdef where chlog=\"F\")mctmp on booktmp.fct=mctmp.code";
                break;

            case 1:
                // Type 1 selects this person's rows with finished above 0 and a timestamp no older
                // than earliest, newest first, with the same mcdef join as type 0.
                sql = "SELECT datefrom,dateto,timefrom,name as mcname,type,clevel,level1,level2,level3,level4,level5,info,finished"
                        + " FROM (SELECT datefrom,dateto,timefrom,fct,type,clevel,level1,level2,level3,level4,level5,info,finished "
                        + "FROM `bookcorr` where persid=" + persid + " and finished >0 and timestamp >=\""+earliest+" 00:00:00\" ORDER BY TIMESTAMP DESC)booktmp "
                        + "left join (select * from mcdef where chlog=\"F\")mctmp on booktmp.fct=mctmp.code";
                break;
        }
        if (!sql.isEmpty()) {

            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                String type = rs.getString("type");
                String from = rs.getString("datefrom");
                String to = rs.getString("dateto");
                String timefrom = rs.getString("timefrom");
                String clevel = rs.getString("clevel");
                String level1 = rs.getString("level1");
                String level2 = rs.getString("level2");
                String level3 = rs.getString("level3");
                String level4 = rs.getString("level4");
                String level5 = rs.getString("level5");
                String finished=rs.getString("finished");
                String mc = rs.getString("mcname");
                String header = "";
                String info = rs.getString("info");
                String user="";
                // A missing mcdef name becomes empty so that the header concatenation below does
                // not insert the text null.
                if (mc == null) {
                    mc = "";
                }
                
                // Only types 0 and 3 produce a header. Types 7 and 9, and any other type, leave
                // the header empty, and the row is skipped. Type 0 with mcname Leave gives date -
                // time Leave, with a space on each side of the name. Type 3 gives Leave date -
                // date. Each date and time is formatted by Tools.
                switch (type) {
                    case "0":
                        if ((timefrom != null) && (from != null)) {
                            if (!mc.isEmpty()) {
                                mc = " " + mc + " ";
                            }
                            header = Tools.parseDBDate(from) + " - " + Tools.parseDBTime(timefrom) + mc;
                        }
                        break;
                    case "3":
                        if ((from != null) && (to != null)) {
                            if (!mc.isEmpty()) {
                                mc = mc + " ";
                            }
                            header = mc + Tools.parseDBDate(from) + " - " + Tools.parseDBDate(to);
                        }
                        break;
                    case "7":
                        break;
                    case "9":
                        break;
                }
                if (!header.isEmpty()) {
                    if (requesttype==0) {
                        // clevel is split on asterisks and its non-empty parts are joined with
                        // commas, so *12*34* becomes 12,34. That list fills the IN clause, and the
                        // names found are joined with " / ".
                        String[] idfield = clevel.split("\\*");
                        String idstring = "";
                        for (String id : idfield) {
                            if (!id.isEmpty()) {
                                if (!idstring.isEmpty()) {
                                    idstring += ",";
                                }
                                idstring += id;
                            }
                        }
                        if (!idstring.isEmpty()) {
                            sql = "select name from persstam where filenr in (" + idstring + ")";
                            Statement statementnames = conn.createStatement();
                            ResultSet rsnames = statementnames.executeQuery(sql);
                            String names = "";
                            while (rsnames.next()) {
                                if (!names.isEmpty()) {
                                    names += " / ";
                                }
                                String name = rsnames.getString("name");
                                names += name;

                            }
                            rsnames.close();
                            user = names;

                        }
                    }
                    else if (requesttype==1) {
                        // For finished rows, the ids come from the last non-empty column among
                        // level1 to level4, with level1 as the default; level5 is not considered.
                        // For example, level1 12, level2 34 and an empty level3 give 34. The value
                        // goes into the IN clause as it is, so it can hold a comma list.
                        String idstring="";
                        idstring=level1;
                        if ((level2!=null) && !level2.isEmpty()) idstring=level2;
                        if ((level3!=null) && !level3.isEmpty()) idstring=level3;
                        if ((level4!=null) && !level4.isEmpty()) idstring=level4;
                        
                        if (!idstring.isEmpty()) {
                            sql = "select name from persstam where filenr in (" + idstring + ")";
                            Statement statementnames = conn.createStatement();
                            ResultSet rsnames = statementnames.executeQuery(sql);
                            String names = "";
                            while (rsnames.next()) {
                                if (!names.isEmpty()) {
                                    names += " / ";
                                }
                                String name = rsnames.getString("name");
                                names += name;

                            }
                            rsnames.close();
                            user = names;

                        }
                    }
                    // Felder-Trenner: <#>
                    // Datensatz-Trenner: <CR>
                    String retval = type + "<#>" + header + "<#>" + user + "<#>"+ finished + "<#>"+ info+ "<#><CR>";
                    
                    try {
                        // The record is re-encoded by reading its UTF-8 bytes as ISO-8859-1
                        // characters, so each non-ASCII character becomes two or more characters
                        // before the writer encodes it.
                        retval = new String (retval.getBytes("UTF-8"),"ISO-8859-1");
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(GetRequestStatus.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    returnString+=retval;
                }
            }
            // <empty> marks a query that ran but produced no record with a header. An unsupported
            // requesttype never gets here and returns an empty string instead.
            if (returnString.isEmpty()) {
                returnString="<empty>";
            }
            rs.close();
            
            conn.close();
        }
        return returnString;
        }
    }
    
    /**
     * GET and POST take the same path, and both read the parameters from the request body.
     */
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
