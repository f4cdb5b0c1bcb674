/*
 * Serves a per-day report of accounts and bookings for the employee linked to the caller's app id,
 * as plain text built from #TAG# markers. processRequest first loads the account labels and the
 * account count and builds the column lists. It takes the app id from the cookie header and
 * resolves it to a personnel id through persstam. It then walks day by day from start to end,
 * appending each day's account block from the ct monthly table and its booking rows from the bk
 * monthly table. All methods share request state in instance fields, so createAccountInfo must run
 * before createBookingInfo for each day.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

@WebServlet(name = "AppRequests", urlPatterns = {"/getclocks.html"})
public class getClocks extends HttpServlet {

    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;

    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;

    private Map<String, String[]> params;

    private String output = "";
    private String appid;
    private String persid;
    private int accountNumber = 40;
    String[] accountnames;

    private String taccounts;
    private String caccounts;

    // Shift bounds for the current day, set by createAccountInfo and read by createBookingInfo.
    // Bookings with a time above daystart count for the day, and a positive dayend pulls in
    // next-day bookings up to that time.
    private int daystart ;
    private int dayend;

    // Synchronized because the request, response, output and personnel id are kept in fields of
    // the servlet instance; without it, concurrent requests would mix their data.
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;
        cResponse.setContentType("text/plain");
        cResponse.setBufferSize(60000);
        accountnames = getLangSpecificAccNames();
        // prepare string for select statement
        accountNumber = getNoAccounts();
        taccounts = initAccounts("time");
        caccounts = initAccounts("count");
        
        // extract header and parameters

        Map<String, String> header = getHeaderKeyMap();

        params = cRequest.getParameterMap();
        // Both parameters are required; they are parsed as numbers, and the report covers start
        // through end inclusive.
        String start = params.get("start")[0];
        String end = params.get("end")[0];
        int istart = Integer.parseInt(start);
        int iend = Integer.parseInt(end);
        String cookie = header.get("cookie");
        // The app id is the last eight characters of the cookie header, which is found under its
        // lower-cased name.
        appid = cookie.substring(cookie.length() - 8);

        try (PrintWriter out = cResponse.getWriter()) {
            output = "";
            persid = "";
            // get employeeid
            getPersid();
            if (!persid.isEmpty()) {
                // This is a do-while, so the start day is always reported, even when start is
                // after end. When start equals end, exactly one day block is written.
                do {
                    output +="<#DATE# " + Tools.parseDBDate(start) + ">";
                    createAccountInfo(start);
                    createBookingInfo(start);
                    output +="</#DATE#>";
                    // set for next day
                    istart = Tools.advanceDay(start);
                    start = String.valueOf(istart);
                } while (istart <= iend);
                // re-encode the UTF-8 bytes as ISO-8859-1 text
                output = new String(output.getBytes("UTF-8"), "ISO-8859-1");
                // send result to client
                out.println(output);
            }
            output = "";
        } catch (IOException | SQLException ex) {
            System.err.println(ex);
        }
    }

    // Appends one TIMESTAMP block per booking of the given day, but only for days up to today,
    // since currentdate and date are compared as yyyyMMdd strings.
    private void createBookingInfo(String date) throws SQLException {

        try (Connection conn = dataSource.getConnection()) {
        // only if requested date is not later than current date
        String currentdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (currentdate.compareTo(date) >= 0) {
            // we have to use here the booking table
            String dbtable = monthTable("bk", date);
            
            // Default query: the day's bookings after the shift start, from the monthly table
            // named by monthTable, which is bk followed by the date's first six digits.
            String sql = "select time, mc, geolong, geolat from " + dbtable 
                         + " where persid=? and date=? AND time > ? order by date,time,sec";
            Object[] values = {persid, date, daystart};

            // A positive dayend means the shift runs past midnight, so next-day bookings up to
            // dayend also belong to this day.
            if (dayend > 0) {
                //night shift check 
                String nextday = String.valueOf(Tools.advanceDay(date));
                // A difference in the first six characters means the month changes, so the next
                // day's rows live in a different monthly table.
                if (!date.substring(0, 6).equals(nextday.substring(0, 6))) {
                    //month change has occurred 
                    String dbtable2 = monthTable("bk", nextday);
                    // For today, the next-month table is not read, and the single-table query
                    // below is used instead.
                    if (date.equals(currentdate)) {
                        // no need to read from next month
                        dbtable2 = "";
                    }
                    if (!dbtable2.isEmpty()) {
                        // The UNION reads this day's rows after daystart from one table and the
                        // next day's rows up to dayend from the other, ordered together by date,
                        // time and sec.
                        sql = "(SELECT date, time, sec, mc, geolong, geolat from "
                                + dbtable + " where persid= ? and date=? AND time > ?) "
                                + "UNION "
                                + "(SELECT date, time, sec, mc, geolong, geolat from " + dbtable2 + " where persid= ? and date=? AND time <= ?) "
                                + "order by date,time,sec";
                        values = new Object[]{persid, date, daystart, persid, nextday, dayend};
                    } else {
                        sql = "SELECT date, time, sec, mc, geolong, geolat from " + dbtable + " where persid= ? and date=? AND time > ?";
                        values = new Object[]{persid, date, daystart};
                    }

                } else {
                    // In the same month, one table holds both days, so an OR of the two date and
                    // time ranges selects them.
                    sql = "select time, mc, geolong, geolat from " + dbtable 
                           + " where persid= ? and ((date=? AND time >?) or (date=? and time <=?)) order by date,time,sec";
                    values = new Object[]{persid, date, daystart, nextday, dayend};
                }
            }

            PreparedStatement statement = conn.prepareStatement(sql);
            // values are bound to the placeholders in order, so each SQL variant must come with an
            // array of matching length and order.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            ResultSet rs = statement.executeQuery();

            while (rs.next()) {
                // Per-booking template: each PH_ placeholder is replaced with a value, while the
                // other #TAG# markers stay in the output.
                String formatrow ="<#TIMESTAMP#><#TIME#><#PH_TIME#><#COLOR#><#PH_COLOR#><#MCSHORT#><#PH_MCSHORT#><#LATITUDE#><#PH_LATITUDE#><#LONGITUDE#><#PH_LONGITUDE#></#TIMESTAMP#>";
                int mc = rs.getInt("mc");
                String latitude = rs.getString("geolat");
                String longitude = rs.getString("geolong");
                String time = rs.getString("time");
                // A positive mc code adds its short name from mcdef; otherwise the short name is
                // empty. The colour placeholder is emptied in both cases.
                if (mc > 0) {
                    String[] mcinfo = getMCInfo(mc);
                    formatrow = formatrow.replace("<#PH_MCSHORT#>", mcinfo[0]);
                    formatrow = formatrow.replace("<#PH_COLOR#>", "");
                   
                } else {
                    formatrow = formatrow.replace("<#PH_MCSHORT#>", "");
                    formatrow = formatrow.replace("<#PH_COLOR#>", "");
                   
                }

                // A null replacement would make String.replace throw, so missing coordinates
                // become empty strings.
                String geolat = latitude == null ? "" : latitude;
                String geolong = longitude == null ? "" : longitude;
                
                
                formatrow = formatrow.replace("<#PH_TIME#>", Tools.parseDBTime(time));
                formatrow = formatrow.replace("<#PH_LATITUDE#>", geolat);
                formatrow = formatrow.replace("<#PH_LONGITUDE#>", geolong);
                output += formatrow;
            }
            rs.close();
        }
        conn.close();
        }
    }

    // Appends the ACCOUNTS block for a day: the daily mc name and colour if any, the five base
    // accounts, then each time and count account with a positive value. It also sets daystart and
    // dayend for createBookingInfo.
    private void createAccountInfo(String date) throws SQLException {

        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();

        
        // initialize variables
        long dist = 0;
        long dsoll = 0;
        long dsaldo = 0;
        long saldo = 0;
        long mc = -1;
        long brktime = 0;
        // Reset for each day, so a day without a ct row, or a future day, has no shift bounds and
        // reports zero for all five base accounts.
        daystart = 0;
        dayend = 0;

        output +="<#ACCOUNTS#>";
        // read daily calculated account values 
        String sql = "";
       String dbtable ="";
        String currentdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (currentdate.compareTo(date) >= 0) {
            dbtable = monthTable("ct", date);
            sql = "select hard11,hard12, ist, soll, dsaldo, saldo, absent, mc,hard13,hard14 from " + dbtable 
                                            + " where cardnr= ? and datum=? LIMIT 1";

            PreparedStatement query = conn.prepareStatement(sql);
            query.setString(1, persid);
            query.setString(2, date);
            ResultSet rs = query.executeQuery();

            if (rs.next()) {

                String dstart = rs.getString("hard12");
                daystart = Integer.parseInt(dstart);
                // 1440 is the number of minutes in a day. For example, a hard11 of 1560 gives a
                // dayend of 120, while a value of 1440 or less leaves dayend at or below zero,
                // which means no night shift.
                dayend =  Integer.parseInt(rs.getString("hard11")) - 1440; 
 
                String sIst = rs.getString("ist");
                // Only the part before the first # is used; for example, 480#x gives 480.
                if (sIst.contains("#")) {
                    int pos = sIst.indexOf("#");
                    dist = Integer.parseInt(sIst.substring(0, pos));

                } else {
                    dist = Integer.parseInt(sIst);
                }
                dsoll = Integer.parseInt(rs.getString("soll"));
                dsaldo = Integer.parseInt(rs.getString("dsaldo"));
                saldo = Integer.parseInt(rs.getString("saldo"));
                mc = Integer.parseInt(rs.getString("mc"));    
                // hard13 and hard14 may hold decimals; each is truncated toward zero before the
                // two are added into the break time.
                brktime = (long)Float.parseFloat(rs.getString("hard13"));
                brktime += (long)Float.parseFloat(rs.getString("hard14"));                
            }
            rs.close();
            query.close();
        }

        if (mc > 0) {
            sql = "select name,color from mcdef where code=" + mc + " and chlog='F'";
            ResultSet rs = statement.executeQuery(sql);

            if (rs.next()) {
                output +="<#DAILYMC#>" + rs.getString("name");
                output +="<#DMCCOLOR#>" + rs.getString("color");
            }
            rs.close();
        }

           // The labels arrive in sorted staticid order, which is why Soll uses index 0, Ist 1,
           // DSaldo 2, Saldo 3 and Brk 4.
           output +="<#ACCOUNTID#>Ist<#ACCOUNTNAME#>" +accountnames[1] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dist);
           output +="<#ACCOUNTID#>Soll<#ACCOUNTNAME#>" +accountnames[0] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dsoll);
           output +="<#ACCOUNTID#>DSaldo<#ACCOUNTNAME#>" +accountnames[2] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dsaldo);
           output +="<#ACCOUNTID#>Brk<#ACCOUNTNAME#>" +accountnames[4] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(brktime);
           output +="<#ACCOUNTID#>Saldo<#ACCOUNTNAME#>" +accountnames[3] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(saldo);
        
        // get values of counted and time accounts
        
            if (currentdate.compareTo(date) >= 0) {
               
                // first time accounts
                sql = "select " + taccounts + " from " + dbtable 
                        + " where cardnr= ? and datum=? LIMIT 1";
                // Column i of this result is time i, because taccounts lists time1 to timeN in
                // order. A value is written only if it is above zero after its dots are removed
                // (for example, 1.50 is tested as 150), and it is formatted from the original
                // text.
                PreparedStatement query = conn.prepareStatement(sql);
                query.setString(1, persid);
                query.setString(2, date);
                ResultSet rs = query.executeQuery();
                String accountName = "";
                if (rs.next()) {

                    for (int i = 1; i <= accountNumber; i++) {

                        if (Integer.parseInt(rs.getString(i).replace(".", "")) > 0) {
                            accountName = getNameForAccount(i, 'T');
                            String timeValue = Tools.parseDBTime(rs.getString(i));
                            output +="<#ACCOUNTID#>T" + String.valueOf(i) + "<#ACCOUNTNAME#>" + accountName + "<#ACCOUNTVALUE#>" + timeValue;
                        }
                    }

                }
                rs.close();
                query.close();
                // now counted accounts
                sql = "select " + caccounts + " from " + dbtable 
                                  + " where cardnr= ? and datum=? LIMIT 1";
                // Count accounts use the same column scheme with count1 to countN and ids C1, C2
                // and so on, but their values are written as read, without time formatting.
                query = conn.prepareStatement(sql);
                query.setString(1, persid);
                query.setString(2, date);
                rs = query.executeQuery();

                if (rs.next()) {
                    for (int i = 1; i <= accountNumber; i++) {
                       
                        if (Integer.parseInt(rs.getString(i).replace(".", "")) > 0) {
                            accountName = getNameForAccount(i, 'F');

                            String timeValue = rs.getString(i);
                            output +="<#ACCOUNTID#>C" + String.valueOf(i) + "<#ACCOUNTNAME#>" + accountName + "<#ACCOUNTVALUE#>" + timeValue;
                        }
                    }

                }
                rs.close();
                query.close();
            }
            statement.close();
            conn.close();

       
        
output +="</#ACCOUNTS#>";        
        }
    }

    // Builds a monthly table name from a prefix and the date's first six characters; for example,
    // ct with YYYYMMDD gives ctYYYYMM. Anything other than six digits is rejected with an
    // SQLException before it reaches the SQL text.
    private static String monthTable(String prefix, String date) throws SQLException {
        String month = date.substring(0, 6);
        if (!month.matches("[0-9]{6}")) {
            throw new SQLException("Invalid date: " + date);
        }
        return prefix + month;
    }

    // Returns the mcdef short name and colour for a code, or two empty strings when no row
    // matches.
    private String[] getMCInfo(int code) throws SQLException {

        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        String[] retArray = new String[2];
        String sql = "select short, color from mcdef where code=" + code + " and chlog='F'";
        ResultSet rs = statement.executeQuery(sql);
        if (rs.next()) {

            // The colour integer is zero-padded to six digits and its three digit pairs are
            // reversed; for example, 255 becomes 000255 and then 550200.
            String color = String.format("%6s",rs.getInt("color")).replace(' ', '0');
            color = color.substring(4,6) + color.substring(2,4) + color.substring(0,2);
            retArray[0] = rs.getString("short");
            retArray[1] = color;
        } else {
            retArray[0] = "";
            retArray[1] = "";
        }

        rs.close();
        statement.close();
        conn.close();
        return retArray;

        }
    }

    // Leaves persid unchanged when no row matches, which is why processRequest resets it to empty
    // first.
    private void getPersid() throws SQLException{

        try (Connection conn = dataSource.getConnection()) {
        String sql = "select filenr from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            persid=rs.getString("filenr");
        }
        rs.close();
        statement.close();
        conn.close();

        }
    }

    // Falls back to the type letter plus the code when no cntnames row matches or the query fails;
    // for example, T and 7 give T7.
    private String getNameForAccount(int code, char type) {

        String returnString = type + String.valueOf(code);
        Connection conn;
        try {
            conn = dataSource.getConnection();

            Statement statement = conn.createStatement();

            String sql = "select name from cntnames where code=" + code + " and type=\"" + type + "\" LIMIT 1";
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                returnString = rs.getString("name");
            }

            rs.close();
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnString;

    }

    // Builds a comma-separated column list; for example, time with 3 accounts gives
    // time1,time2,time3, and the last character is cut to drop the trailing comma.
    private String initAccounts(String prefix) {

        String returnString = "";
        for (int i = 1; i <= accountNumber; i++) {
            returnString += prefix + String.valueOf(i)+",";
        }
        returnString = returnString.substring(0, returnString.length()-1);

        return returnString;
    }


    // Reads the ext_accounts option: a buffer of 1 gives 99 accounts, while any other value, a
    // missing row or an SQLException gives 40.
    private int getNoAccounts() {
        int noAccounts = 40;
        Connection conn;
        try {
            conn = dataSource.getConnection();
            Statement statement = conn.createStatement();
            int extaccounts = 0;
            String sql = "select buffer from generaloptions where id=\"ext_accounts\"";
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                extaccounts = Integer.parseInt(rs.getString("buffer"));
            }
            
            rs.close();
            if (extaccounts == 1) {
                noAccounts = 99;
            }
            
            statement.close();
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return noAccounts;
    }
    
    // Picks the column from the Language option: text when lang is missing or below 1, otherwise
    // lang plus the number, such as lang2. Rows fill the array in id order, and slots stay null if
    // fewer than five ids are found.
    private String[] getLangSpecificAccNames() {
        int lang = -1;
        String language_select = "";
        // id sequence  numerical for string ids
        String language_ids = "(\"ID000013\", \"ID000012\",\"ID000014\",\"ID000036\",\"ID000182\")";
        String[] returnValue = new String[5];      
                      
        Connection conn;
        try {
            conn = dataSource.getConnection();
            Statement statement = conn.createStatement();
                  
            String sql = "select buffer from generaloptions where id=\"Language\"";
            ResultSet rs = statement.executeQuery(sql);
            if (rs.next()) {
                lang = Integer.parseInt(rs.getString("buffer"));
            }
            
            rs.close();
            language_select= (lang < 1 ? "text" : "lang" + String.valueOf(lang));
            
            sql = "select "+language_select+" from staticid where id in "+ language_ids + " order by id";
            rs = statement.executeQuery(sql);
            int i=0;
            while (rs.next()) {
                returnValue[i] = rs.getString(language_select);
                i++;
            }
            
            rs.close();
            statement.close();
            conn.close();
            
            return returnValue;
        } catch (SQLException ex) {
            Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
            return returnValue;
        } 
    }

    

    // Header names are lower-cased so that processRequest finds the cookie whatever case the
    // client used. A NullPointerException is printed, and the map is returned as far as it was
    // filled.
    private Map<String, String> getHeaderKeyMap() {
        Map<String, String> map = new HashMap<>();
        try {
            for (Enumeration headerNames = cRequest.getHeaderNames(); headerNames.hasMoreElements();) {
                String key = (String) headerNames.nextElement();
                String value = cRequest.getHeader(key);
                map.put(key.toLowerCase(), value);
            }
        } catch (NullPointerException ex) {
            System.err.println(ex);
        }

        return map;
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Wochenuebersicht";
    }// </editor-fold>
}
