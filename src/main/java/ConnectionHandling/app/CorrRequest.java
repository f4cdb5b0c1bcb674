/*
 * This servlet takes correction requests from a client device, identified by the "SN" parameter,
 * and stores each line of the request body as a row in the bookcorr table. It also emails the
 * approvers for each stored row. processRequest copies the request and response into instance
 * fields and reads the body. If a "type" parameter is present, postBookingRequest checks a licence
 * row, maps the app id to a personnel number, parses the body and hands the whole list to one of
 * two writers. Absence requests also mark every day of their range in monthly ct tables and queue
 * a calcta row, which is polled briefly for a result message. The methods pass state through
 * instance fields, so the order of calls in processRequest matters.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.EmailCenter;
import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.RequestTools;
import ConnectionHandling.app.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * Per-request state lives in the instance fields below, not in parameters. processRequest is
 * synchronized so that one request's fields are not overwritten by another request to the same
 * servlet instance while it runs.
 */
public class CorrRequest extends HttpServlet {

    /**
     * The container injects this from the JNDI resource name. Every database method opens its own
     * connection from it rather than sharing one.
     */
    @Resource(name="jdbc/novachron")
    private DataSource dataSource;

    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    /**
     * This is filled from the request's parameter map. Each value is an array, and the code uses
     * only the first element of each array.
     */
    private Map<String, String[]> params;
    /**
     * getPersidByAppID sets this to the filenr of the matching persstam row, or to "" when none
     * matches. Both writers treat null or "" as an unknown app id.
     */
    private String persid;
    private String appid;
    /**
     * This holds the raw body, with every line ending normalised to CRLF by getBody.
     */
    private String packageBody;
    /**
     * Zero selects the booking writer and 1 selects the absence writer. parseAppBody rewrites it
     * for every line of type "0" or "1", so the last such line decides.
     */
    private int requesttype;
    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Both must be stored before getBody, because getBody reads through cRequest.
        cRequest = request;
        cResponse = response;
        // The body is read through the reader before parameters are fetched. Under the servlet
        // spec, a body consumed this way is no longer parsed as form data, so SN and type are
        // expected in the query string.
        getBody();
        params = cRequest.getParameterMap();
        // SN is required: if it is missing, get returns null and indexing it throws. Every
        // occurrence of "MACTEL" is removed, not only a prefix, so "MACTEL42" becomes "42".
        appid = params.get("SN")[0].replace("MACTEL", "");
        
        // This is reset on every request, so a value left over from the previous request cannot
        // pick the writer when the body has no line of type "0" or "1".
        requesttype = 0;
        // Without a "type" parameter, nothing is written to the response body.
        if(!params.isEmpty() && params.containsKey("type")){
                try {
                    postBookingRequest();
                } catch (SQLException ex) {
                    // Database errors are only logged, so the client receives no body for that
                    // request.
                    Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
    }
    //Read the body of the request into packageBody
    private void getBody(){
        // Each line is appended followed by CRLF whatever its original ending, so "a\nb" becomes
        // "a\r\nb\r\n". This lets parseAppBody split on CRLF alone.
        StringBuilder body = new StringBuilder();
        BufferedReader reader = null;
        String line = null;
        try {
            reader = cRequest.getReader();
            while((line = reader.readLine()) != null){
                body = body.append(line);
                body = body.append("\r\n");
            }
        } catch (IOException ex) {
            // On a read error the body keeps whatever was collected before the failure, and
            // processing continues with it.
            System.err.println(ex);
        } finally{
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        }
        packageBody = body.toString();
    }
    
    private void postBookingRequest() throws IOException, SQLException{
        // The content type is set before getWriter is called.
        cResponse.setContentType("text/plain");
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        // Only the first row of lctmp is examined. Function support is granted when its ll value
        // is longer than 27 characters, has "C" at index 8, and has "Z;" at indexes 27 and 28.
        String sql = "select ll from lctmp";
        boolean fctsupported = false;
        ResultSet rs = statement.executeQuery(sql);
        if(rs.next()){
            String licence = rs.getString("ll");
            if(licence.length() > 27){
                String version = licence.substring(8, 9);
                if (version.equals("C")){
                    version = licence.substring(27, 29);
                    if(version.equals("Z;")){
                         fctsupported = true;
                    }
                }
            }
        }
        // Try-with-resources closes the writer, and so ends the response, after exactly one
        // println on every branch.
        try (PrintWriter out = cResponse.getWriter()) {
            if(fctsupported){
                String type = params.get("type")[0];
                List<HashMap<String, String>> data = null;
                sql = "";
                switch(type){
                    // This case has no break, so "Clocking" falls through to the "Absence" branch.
                    // The two types share one path, and the writer is chosen by requesttype from
                    // the body, not by this parameter.
                    case "Clocking":
                        
                    case "Absence":
                        String returnString = null;
                        // persid has to be resolved before either writer runs, because both check
                        // it first.
                        getPersidByAppID();
                        try {
                            // If parsing fails, data stays null and the else branch answers with
                            // an empty line.
                            data = parseAppBody();
                        } catch (IclockException ex) {
                            Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if(data != null && data.size() > 0){
                            try {
                                // The whole list goes to one writer, chosen by the type of the
                                // last parsed line of type "0" or "1".
                                switch(requesttype){
                                    case 0:
                                        returnString = writeBookingRequestToDB(data);
                                        break;
                                    case 1:
                                        returnString = writeAbsenceRequestToDB(data);
                                        break;
                                }
                            } catch (IclockException ex) {
                                // If a writer throws IclockException, returnString stays null and
                                // println sends the text "null".
                                Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }else{
                            // An empty or blank body produces an empty line.
                            returnString = "";
                        }
                        out.println(returnString);
                        break;
                    default:
                        out.println("");
                        break;
                }
            }else{
                // This branch is taken when the licence row is missing or does not match.
                out.println("<not support function>");
            }
        }
        // The explicit closes run before try-with-resources closes the connection again. Closing a
        // connection twice has no effect.
        statement.close();
        conn.close();
        }
    }
    
    /**
     * Each non-empty line is split on tabs. Field 0 is ignored and field 1 is the type. For
     * example, "x\t1\tS\tE\t4" gives type "1", start "S", end "E", mc "4" and info "". Types "0"
     * and "1" need at least five fields, or indexing throws. Any other type value yields a map
     * holding only "type", which is still added to the list.
     */
    private List<HashMap<String, String>> parseAppBody() throws IOException, IclockException{
        List<HashMap<String, String>> bookings = new ArrayList<>();
        // String.split drops trailing empty strings, so the final CRLF added by getBody does not
        // create an extra line.
        String[] lines = packageBody.split("\r\n");
        for(String line : lines){
            if(!line.isEmpty()){
                String[] explode = line.split("\t");
                HashMap<String, String> booking = new HashMap<>();
                booking.put("type", explode[1]);
                switch(explode[1]){
                    case "0":
                        booking.put("date", explode[2]);
                        booking.put("time", explode[3]);
                        booking.put("mc", explode[4]);
                        if(explode.length > 5){
                            booking.put("info", explode[5]);
                        }else{
                            booking.put("info", "");
                        }
                        requesttype = 0;
                        break;
                    case "1":
                        booking.put("start", explode[2]);
                        booking.put("end", explode[3]);
                        booking.put("mc", explode[4]);
                        if(explode.length > 5){
                            booking.put("info", explode[5]);
                        }else{
                            booking.put("info", "");
                        }
                        requesttype = 1;
                        break;
                }
                bookings.add(booking);
            }
        }
        return bookings;
    }
    
    /**
     * Returns "OK<1>" once any insert affects a row, "" if none does, and "OK<1>#Unknown app ID!"
     * when no personnel number was found. All rows share one connection, but each row gets its own
     * approver lookup and email.
     */
    private String writeBookingRequestToDB(List<HashMap<String, String>> bookings) throws SQLException, IclockException{
        String returnString = "";
        Tools tool = new Tools();
        if(persid != null && !persid.isEmpty()){
            try (Connection conn = dataSource.getConnection()) {
            for(HashMap<String, String> booking : bookings){
                // parseAppBody never stores cost, work or project, so these three always default
                // to "" here.
                String cost = booking.get("cost");
                if(cost == null){cost = "";}
                String work = booking.get("work");
                if(work == null){work = "";}
                String project = booking.get("project");
                if(project == null){project = "";}
                String info = booking.get("info");
                try {
                    // Each string is re-encoded as ISO-8859-1 bytes and decoded as UTF-8. Text
                    // sent as UTF-8 but read as Latin-1 is restored this way, so "Ã¤" becomes "ä".
                    project= new String(project.getBytes("ISO-8859-1"), "UTF-8");
                    work= new String(work.getBytes("ISO-8859-1"), "UTF-8");
                    cost= new String(cost.getBytes("ISO-8859-1"), "UTF-8");
                    info = new String(info.getBytes("ISO-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Literal question marks are stripped from project, work and cost only; info keeps
                // its own.
                project = project.replace("?", "");
                work = work.replace("?", "");
                cost = cost.replace("?", "");
                String localdate = booking.get("date");
                // The result of Tools.parseTime is stored in its string form.
                String localtime = ""+tool.parseTime(booking.get("time"));
                // Codes above 6 are reduced by 7 exactly once, so 9 becomes 2, 7 becomes 0, 6
                // stays 6 and 14 becomes 7. A non-numeric mc throws NumberFormatException.
                int mc = Integer.parseInt(booking.get("mc"));
                if(mc > 6){
                    mc = mc - 7;
                }
                String idstring = "";
                // Approvers for bookings are always looked up with the code -100, whatever the
                // row's mc. The ids are joined with stars on both sides, so ["12","34"] gives
                // "*12*34*" and an empty list gives "*".
                List<String> ids = getResponsablePerson(persid, -100 );
                for(String id : ids){
                    idstring = idstring.concat("*"+id);
                }
                idstring = idstring+"*";
                // Booking rows use type '0'. standin is empty and finished and flevel are '0';
                // clevel holds the star-joined approver list.
                String sql = "INSERT INTO `bookcorr` (`datefrom`, `persid` , `timefrom` , `fct` , `clevel` , `info` , `type` , `standin` , `finished` ,`flevel` )VALUES ( ?, ?, ?, ?, ?, ?, '0', '', '0', '0')";
                PreparedStatement insert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                insert.setString(1, localdate);
                insert.setString(2, persid);
                insert.setString(3, localtime);
                insert.setString(4, Integer.toString(mc));
                insert.setString(5, idstring);
                insert.setString(6, info);
                int rows = insert.executeUpdate();
                insert.close();
                if(rows > 0){
                    returnString="OK<1>";
                }
                
                /*eMail-Benachrichtigung für APP_Anträge*/
                
                int appswitch = 0;               
                // The first element "0" is a fixed value. This array layout, together with
                // appswitch 0, is what generateHumanReadableAppInfo receives for a booking; the
                // absence writer passes a different layout.
                String[] request = new String[]{"0", localdate, persid, localtime, Integer.toString(mc),info};
                String[] appinfo = null;
                RequestTools reqTools = new RequestTools();
                reqTools.dataSource = dataSource;
                appinfo = reqTools.generateHumanReadableAppInfo(request, appswitch, false);
                
		// One email round is sent per booking row, addressed to that row's approver ids.
		EmailCenter emc = new EmailCenter(dataSource);
                emc.setAppInfo(appinfo);
                emc.generateEditorEmails(ids);
                
            }
            conn.close();
            }
        }else{
            // Without a personnel number, nothing is written and no email is sent.
            returnString = "OK<1>#Unknown app ID!";
        }
        return returnString;
    }

    /**
     * Each row is inserted into bookcorr with type '3'. Its days are then marked in the monthly
     * tables and a calcta row is queued. rec_num keeps only the generated key of the last queued
     * calcta row, so only that row is polled after the loop.
     */
    private String writeAbsenceRequestToDB(List<HashMap<String, String>> bookings) throws SQLException, IclockException{
        String returnString = "";
        long rec_num = -1;
        
        if(persid != null && !persid.isEmpty()){
            try (Connection conn = dataSource.getConnection()) {
            Statement statement = conn.createStatement();
            for(HashMap<String, String> booking : bookings){
                String localstart = booking.get("start");
                String localend = booking.get("end");
                String info = booking.get("info");
                try {
                    // The same Latin-1 to UTF-8 recoding as in the booking writer, applied only to
                    // info.
                    info = new String(info.getBytes("ISO-8859-1"), "UTF-8");  //Umwandeln von ISO-Codierung 8859-1 in UTF-8
                } catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Unlike bookings, the absence code is not reduced and is used directly as the
                // approver lookup code.
                int  mc = Integer.parseInt(booking.get("mc"));
                String idstring = "";
                List<String> ids = getResponsablePerson(persid, mc);
                for(String id : ids){
                    idstring = idstring.concat("*"+id);
                }
                idstring = idstring+"*";
                String sql = "INSERT INTO `bookcorr` (`datefrom`, `dateto`,`persid` , `fct` , `clevel` , `info` , `type` , `standin` , `finished` ,`flevel` )VALUES ( ?, ?, ?, ?, ?, ?, '3', '', '0', '0')";
                PreparedStatement insert = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                insert.setString(1, localstart);
                insert.setString(2, localend);
                insert.setString(3, persid);
                insert.setString(4, Integer.toString(mc));
                insert.setString(5, idstring);
                insert.setString(6, info);
                int rows = insert.executeUpdate();
                long reqid = 0;
                if(rows > 0){
                    returnString="OK<1>";                   
                    // The generated bookcorr key becomes reqid, which links the calcta row below
                    // to this request. It stays 0 if the insert affected no row.
                    try (ResultSet generatedKeys = insert.getGeneratedKeys()) {
                             if (generatedKeys.next()) {
                                    reqid = generatedKeys.getLong(1);
                             }
                             else {
                                  // The SQLException propagates out of postBookingRequest, so the
                                  // client gets no answer line.
                                  throw new SQLException("Creating user failed, no ID obtained.");
                                 }
                         }                   
                }
                insert.close();
                
                // The raw mc string from the map is passed as the value written into hard18 for
                // each day.
                addPlannedEntries(localstart,localend,booking.get("mc"),persid);
                
                // returnmsg starts at 1. The polling loop below waits for this value to rise above
                // 1, together with a message.
                String sqlCalcTA = "insert into calcta (persid, date, todate,returnmsg,reqid) values (?, ?, ?, 1, ?)";
                PreparedStatement calcInsert = conn.prepareStatement(sqlCalcTA, Statement.RETURN_GENERATED_KEYS);
                calcInsert.setString(1, persid);
                calcInsert.setString(2, localstart);
                calcInsert.setString(3, localend);
                calcInsert.setLong(4, reqid);
                int retval = calcInsert.executeUpdate();             
                if(retval > 0){
                    try (ResultSet generatedKeys = calcInsert.getGeneratedKeys()) {
                             if (generatedKeys.next()) {
                                    rec_num = generatedKeys.getLong(1);
                             }
                             else {
                                  throw new SQLException("Creating user failed, no ID obtained.");
                                 }
                         }                   
                }
                calcInsert.close();
                
                /*eMail-Benachrichtigung für APP_Anträge*/
                
                int appswitch = 3;   
                // The absence layout carries both start and end dates and a fixed "0" before the
                // code. appswitch 3 tells generateHumanReadableAppInfo to read it that way.
                String[] request = new String[]{"0", localstart, localend, persid, "0", Integer.toString(mc), info};
                String[] appinfo = null;
                
                RequestTools reqTools = new RequestTools();
                reqTools.dataSource = dataSource;
                appinfo = reqTools.generateHumanReadableAppInfo(request, appswitch, false);
                
		EmailCenter emc = new EmailCenter(dataSource);
                emc.setAppInfo(appinfo);
                emc.generateEditorEmails(ids);
                
            }
            // The row is read at most twice. If returnmsg is still 1 or less on the first read,
            // the loop sleeps 500 ms; on the second read it gives up. In that case returnString
            // keeps "OK<1>" from the insert. A finished row replaces it with "OK<1>#" followed by
            // the message, with each CR turned into "<BR>", or with plain "OK<1>" when the message
            // is empty.
            if(rec_num > 0){
                boolean quit = false;
                String checkSQL = "select returnmsg,message from calcta where rec_num="+rec_num;
                ResultSet rsmc;
                int maxdelay = 0;
                int retmsg;
                while (!quit){                
                        
                    rsmc = statement.executeQuery(checkSQL);
                    if(rsmc.next()){
                        // returnmsg is read as a string and parsed, so a non-numeric value throws
                        // NumberFormatException.
                        retmsg = Integer.parseInt(rsmc.getString("returnmsg"));                                
                        if(retmsg > 1){                            
                            quit = true;
                            returnString = rsmc.getString("message");                            
                            if(returnString != null && !returnString.isEmpty()){
                                returnString = returnString.replace("\r", "<BR>");
                                returnString="OK<1>#"+returnString;
                            }else{
                                returnString="OK<1>";
                            }
                        }else{
                            if(++maxdelay == 2){                     
                                quit = true;
                            }else{
                                try {
                                    Thread.sleep(500); //wait for half a second to give the calculation the possibility to be finished
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(CorrRequest.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    }else{
                        // If the calcta row is gone, polling stops and the current answer is kept.
                        quit = true;
                    }
                }
            }
            statement.close();
            conn.close();
            }
        }else{
            returnString = "OK<1>#Unknown app ID!";
        }
        return returnString;
    }
    
    /**
     * persid is reset to "" first, so a request with an app id that is not found never keeps the
     * previous request's personnel number. Only the first matching row is used.
     */
    private void getPersidByAppID() throws SQLException{
        try (Connection conn = dataSource.getConnection()) {
        persid = "";
        String sql = "select filenr from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if(rs.next()){
            persid = rs.getString("filenr");
        }
        rs.close();
        conn.close();
        }
    }
    
    /**
     * Looks up the approval group of the mcdef row with chlog 'F' and the given code; the text
     * becomes, for example, "code=+-100", where the plus is a unary sign that leaves the value
     * unchanged. If no row matches, the group id stays "" and the member query runs with it.
     * Duplicate ids are not removed.
     */
    public List<String> getResponsablePerson(String ownerofrequest, int mccode) throws SQLException{
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        String sql = "select apgroup_id from mcdef where chlog='F' and code=+"+mccode;
        ResultSet rs = statement.executeQuery(sql);
        String apgroup_id = "";
        if(rs.next()){
            apgroup_id = rs.getString("apgroup_id");
        }
        rs.close();
        sql = "select persid from apgroup_employee where apgroup_id=? and instance=1";
        PreparedStatement groupquery = conn.prepareStatement(sql);
        groupquery.setString(1, apgroup_id);
        rs = groupquery.executeQuery();
        List<String> persids = new ArrayList<>();
        while(rs.next()){
            String persid = rs.getString("persid");
            /*Sonderstatus 0: die Approver werden über die Gruppe des Antragstellers ermittelt*/
            if (persid.equals("0")) {                           
                List<String> idfield = getInstanceForGroup(ownerofrequest, "1");                
                for(String id : idfield){
                    persids.add(id);                   
                }              
               
            }else{
            persids.add(persid);
            }
        }
        rs.close();
        conn.close();
        return persids;
        }
    }
    
    /*Ermittelt die Approver aus der Gruppe des Antragstellers; ohne Gruppe wird der Antragsteller selbst geliefert*/
       
    public List<String> getInstanceForGroup(String persid, String instance) throws SQLException{
        // Only the first group in which the person has instance 0 is used. If that group has no
        // members with the requested instance, the result is an empty list, not the requester.
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        List<String> persids = new ArrayList<>();
        String sql = "select adgroup_id from adgroup_employee where persid="+persid+ " and instance=0";
        ResultSet rs = statement.executeQuery(sql);
        String apgroup_id = "";
        if(rs.next()){
            apgroup_id = rs.getString("adgroup_id");
            rs.close();
            sql = "select persid from adgroup_employee where adgroup_id="+apgroup_id+ " and instance="+instance;
            rs = statement.executeQuery(sql);
            while(rs.next()){
            persids.add(rs.getString("persid"));
            }
            rs.close();
        }else{
        persids.add(persid);
        rs.close();
        }
        conn.close();
        return(persids);       
        }
    }
    
    /**
     * Table names are "ct" followed by the first six characters of each date. The fct and maid
     * arguments arrive in the opposite order from addPlannedEntriesDayHandler, which this method
     * calls with them swapped back. The result is always true; failures surface as exceptions.
     */
    public boolean addPlannedEntries(String beginn, String ende,String fct, String maid) throws SQLException
    {       
		String begym = yearMonth(beginn);
		String endym = yearMonth(ende);

		String sql;
		if (!dbTableExists("ct" + begym)){
		// The begin-month and end-month statements are identical apart from the table name. When
		// both dates fall in the same month, the second existence check finds the table already
		// created.
		sql = "CREATE TABLE `ct"+begym+"` (`rec_num` int(11) NOT NULL auto_increment,`cardnr` char(9) default NULL,`datum` char(8) default NULL,`cost` char(7) default NULL,`project` char(10) default NULL,`ist` int(11) default NULL,`soll` int(11) default NULL,`dsaldo` int(11) default NULL,`saldo` int(11) default NULL,`mc` int(11) default NULL,`mcex` char(15) default NULL,`absent` int(11) default NULL, `cholidays` char(3) default NULL, `cillness` char(3) default NULL, `count1` char(6) default NULL,`count2` char(6) default NULL,`count3` char(6) default NULL,`count4` char(6) default NULL,`count5` char(6) default NULL,`count6` char(6) default NULL,`count7` char(6) default NULL,`count8` char(6) default NULL,`count9` char(6) default NULL,`count10` char(6) default NULL,`count11` char(6) default NULL,`count12` char(6) default NULL,`count13` char(6) default NULL,`count14` char(6) default NULL,`count15` char(6) default NULL,`count16` char(6) default NULL,`count17` char(6) default NULL,`count18` char(6) default NULL,`count19` char(6) default NULL,`count20` char(6) default NULL,`count21` char(6) default NULL,`count22` char(6) default NULL,`count23` char(6) default NULL, `count24` char(6) default NULL,`count25` char(6) default NULL,`count26` char(6) default NULL,`count27` char(6) default NULL,`count28` char(6) default NULL,`count29` char(6) default NULL,`count30` char(6) default NULL,`count31` char(6) default NULL,`count32` char(6) default NULL,`count33` char(6) default NULL,`count34` char(6) default NULL,`count35` char(6) default NULL,`count36` char(6) default NULL,`count37` char(6) default NULL,`count38` char(6) default NULL,`count39` char(6) default NULL,`count40` char(6) default NULL,`time1` char(6) default NULL,`time2` char(6) default NULL,`time3` char(6) default NULL,`time4` char(6) default NULL,`time5` char(6) default NULL,`time6` char(6) default NULL,`time7` char(6) default NULL,`time8` char(6) default NULL, `time9` char(6) default NULL,`time10` char(6) default NULL,`time11` char(6) default NULL,`time12` char(6) default NULL,`time13` char(6) default NULL, `time14` char(6) default NULL,`time15` char(6) default NULL,`time16` char(6) default NULL,`time17` char(6) default NULL,`time18` char(6) default NULL, `time19` char(6) default NULL, `time20` char(6) default NULL, `time21` char(6) default NULL, `time22` char(6) default NULL, `time23` char(6) default NULL, `time24` char(6) default NULL, `time25` char(6) default NULL, `time26` char(6) default NULL, `time27` char(6) default NULL, `time28` char(6) default NULL, `time29` char(6) default NULL, `time30` char(6) default NULL, `time31` char(6) default NULL, `time32` char(6) default NULL, `time33` char(6) default NULL, `time34` char(6) default NULL, `time35` char(6) default NULL, `time36` char(6) default NULL, `time37` char(6) default NULL, `time38` char(6) default NULL, `time39` char(6) default NULL, `time40` char(6) default NULL, `hard1` char(6) default NULL, `hard2` char(6) default NULL, `hard3` char(6) default NULL,  `hard4` char(6) default NULL, `hard5` char(6) default NULL, `hard6` char(6) default NULL, `hard7` char(6) default NULL, `hard8` char(6) default NULL, `hard9` char(6) default NULL, `hard10` char(6) default NULL, `hard11` char(6) default NULL, `hard12` char(6) default NULL, `hard13` char(6) default NULL, `hard14` char(6) default NULL, `hard15` char(6) default NULL, `hard16` char(6) default NULL, `hard17` char(6) default NULL, `hard18` char(6) default NULL, `hard19` char(6) default NULL, `hard20` char(6) default NULL, `sall` char(1) default NULL, `correction` char(1) default NULL, PRIMARY KEY  (`rec_num`), KEY `searchstring` (`cardnr`,`datum`)) ENGINE=MyISAM DEFAULT CHARSET=latin1;";
		executeInsert(sql);
		}
		
		if(!dbTableExists("ct" + endym)){
		sql = "CREATE TABLE `ct"+endym+"` (`rec_num` int(11) NOT NULL auto_increment,`cardnr` char(9) default NULL,`datum` char(8) default NULL,`cost` char(7) default NULL,`project` char(10) default NULL,`ist` int(11) default NULL,`soll` int(11) default NULL,`dsaldo` int(11) default NULL,`saldo` int(11) default NULL,`mc` int(11) default NULL,`mcex` char(15) default NULL,`absent` int(11) default NULL, `cholidays` char(3) default NULL, `cillness` char(3) default NULL, `count1` char(6) default NULL,`count2` char(6) default NULL,`count3` char(6) default NULL,`count4` char(6) default NULL,`count5` char(6) default NULL,`count6` char(6) default NULL,`count7` char(6) default NULL,`count8` char(6) default NULL,`count9` char(6) default NULL,`count10` char(6) default NULL,`count11` char(6) default NULL,`count12` char(6) default NULL,`count13` char(6) default NULL,`count14` char(6) default NULL,`count15` char(6) default NULL,`count16` char(6) default NULL,`count17` char(6) default NULL,`count18` char(6) default NULL,`count19` char(6) default NULL,`count20` char(6) default NULL,`count21` char(6) default NULL,`count22` char(6) default NULL,`count23` char(6) default NULL, `count24` char(6) default NULL,`count25` char(6) default NULL,`count26` char(6) default NULL,`count27` char(6) default NULL,`count28` char(6) default NULL,`count29` char(6) default NULL,`count30` char(6) default NULL,`count31` char(6) default NULL,`count32` char(6) default NULL,`count33` char(6) default NULL,`count34` char(6) default NULL,`count35` char(6) default NULL,`count36` char(6) default NULL,`count37` char(6) default NULL,`count38` char(6) default NULL,`count39` char(6) default NULL,`count40` char(6) default NULL,`time1` char(6) default NULL,`time2` char(6) default NULL,`time3` char(6) default NULL,`time4` char(6) default NULL,`time5` char(6) default NULL,`time6` char(6) default NULL,`time7` char(6) default NULL,`time8` char(6) default NULL, `time9` char(6) default NULL,`time10` char(6) default NULL,`time11` char(6) default NULL,`time12` char(6) default NULL,`time13` char(6) default NULL, `time14` char(6) default NULL,`time15` char(6) default NULL,`time16` char(6) default NULL,`time17` char(6) default NULL,`time18` char(6) default NULL, `time19` char(6) default NULL, `time20` char(6) default NULL, `time21` char(6) default NULL, `time22` char(6) default NULL, `time23` char(6) default NULL, `time24` char(6) default NULL, `time25` char(6) default NULL, `time26` char(6) default NULL, `time27` char(6) default NULL, `time28` char(6) default NULL, `time29` char(6) default NULL, `time30` char(6) default NULL, `time31` char(6) default NULL, `time32` char(6) default NULL, `time33` char(6) default NULL, `time34` char(6) default NULL, `time35` char(6) default NULL, `time36` char(6) default NULL, `time37` char(6) default NULL, `time38` char(6) default NULL, `time39` char(6) default NULL, `time40` char(6) default NULL, `hard1` char(6) default NULL, `hard2` char(6) default NULL, `hard3` char(6) default NULL,  `hard4` char(6) default NULL, `hard5` char(6) default NULL, `hard6` char(6) default NULL, `hard7` char(6) default NULL, `hard8` char(6) default NULL, `hard9` char(6) default NULL, `hard10` char(6) default NULL, `hard11` char(6) default NULL, `hard12` char(6) default NULL, `hard13` char(6) default NULL, `hard14` char(6) default NULL, `hard15` char(6) default NULL, `hard16` char(6) default NULL, `hard17` char(6) default NULL, `hard18` char(6) default NULL, `hard19` char(6) default NULL, `hard20` char(6) default NULL, `sall` char(1) default NULL, `correction` char(1) default NULL, PRIMARY KEY  (`rec_num`), KEY `searchstring` (`cardnr`,`datum`)) ENGINE=MyISAM DEFAULT CHARSET=latin1;";
		executeInsert(sql);
		}

		addPlannedEntriesDayHandler(beginn, ende, maid, fct);
		return true;
	}
    
    /**
     * beginn and ende are treated as eight-digit numbers and each day is reached by adding 1. Each
     * day is looked up by datum and cardnr. Existing days are collected into one UPDATE that sets
     * hard18 to fct, and missing days into one multi-row INSERT.
     */
    public boolean addPlannedEntriesDayHandler(String beginn, String ende, String maid, String fct) throws SQLException
    {
		String[][] dayindb;
		String date;
                String sqlquery;
		
		String begym = yearMonth(beginn);
		String endym = yearMonth(ende);

		String updatedays = "";
		ArrayList<String> insertdays = new ArrayList<String>();
	 
		// A non-numeric date throws NumberFormatException here, after yearMonth has already
		// accepted its first six characters.
		int num_beginn = Integer.parseInt(beginn);
		int num_ende = Integer.parseInt(ende);
		
		if(begym.equals(endym)){//Beginndatum und Endedatum befinden sich gleichen Monat
		for(int i = num_beginn; i <= num_ende; i++) {
	        // "%-8s" left-justifies to eight characters and the padding spaces become zeros. An
	        // eight-digit value passes through unchanged, while "1234567" would become "12345670".
	        date = String.format("%-8s", i).replace(' ', '0');
	        sqlquery = "select rec_num from ct"+begym+" where datum = "+date+" and cardnr = "+ maid;
		dayindb = executeStaticSelectQuery(sqlquery);
		if(dayindb.length > 0){
			updatedays = updatedays.concat(date+",");
		}else{
			insertdays.add(date);
		}
		}
		if(updatedays.length() > 0)
		{
			// This removes the trailing comma left by the last concatenation.
			updatedays = updatedays.substring(0, updatedays.length()-1);
			sqlquery = "update ct"+begym+" set hard18 = "+fct+" where cardnr = "+maid+" and datum in ("+updatedays+")";	
			executeInsert(sqlquery);
		}
		if(insertdays.isEmpty() == false)
		{
			sqlquery = "insert into ct"+begym+" (cardnr, datum, hard18) values ";
			for(String datum : insertdays) {
				sqlquery = sqlquery.concat("("+maid+", "+datum+", "+fct+"),");//Angabe der Tage, an denen keine Termine vorhanden sind
			}
			// This removes the comma after the last value tuple, so the statement ends on ")".
			sqlquery = sqlquery.substring(0, sqlquery.length()-1);
			executeInsert(sqlquery);
		}	
		}else{// Beginndatum und Endedatum befinden sich nicht im gleichen Monat
		// The begin month's length comes from its month and year digits. Appending it to begym
		// gives the last day of that month, for example begym followed by "30".
		int endday = Tools.getDaysofMonth(Integer.parseInt(beginn.substring(4, 6)),Integer.parseInt(beginn.substring(0, 4)));
		int dateendday = Integer.parseInt(begym.concat(String.valueOf(endday)));
  
		for(int i = num_beginn; i <= dateendday; i++) {
	        date = String.format("%-8s", i).replace(' ', '0');
	        sqlquery = "select rec_num from ct"+begym+" where datum = "+date+" and cardnr = "+ maid;
		dayindb = executeStaticSelectQuery(sqlquery);
		if(dayindb.length > 0){
			updatedays = updatedays.concat(date+",");
		}else{
			insertdays.add(date);
		}
		}
		if(updatedays.length() > 0)
		{
			updatedays = updatedays.substring(0, updatedays.length()-1);
			sqlquery = "update ct"+begym+" set hard18 = "+fct+" where cardnr = "+maid+" and datum in ("+updatedays+")";	
			executeInsert(sqlquery);
		}
		if(insertdays.isEmpty() == false)
		{
			sqlquery = "insert into ct"+begym+" (cardnr, datum, hard18) values ";
			for(String datum : insertdays) {
				sqlquery = sqlquery.concat("("+maid+", "+datum+", "+fct+"),");//Angabe der Tage, an denen keine Termine vorhanden sind
			}
			sqlquery = sqlquery.substring(0, sqlquery.length()-1);
			executeInsert(sqlquery);
		}
		//Beginndatum erreicht Ende des Monats
		//////////////////////////////////////Hier endet der erste Monat und fängt der nächste Monat an//////////////////////////////////////////////////////
		// months between the first and the last one are handled from the first day of the next month on
		String nextym = String.valueOf(Tools.advanceDay(String.valueOf(dateendday))).substring(0, 6);
		// When the following month is not the end month, the recursion runs through
		// addPlannedEntries. That creates the next month's table and splits again from day 01, and
		// its result is returned, so the end-month block below runs only when the end month
		// directly follows.
		if (!nextym.equals(endym)) {
			return addPlannedEntries(nextym.concat("01"), ende, fct, maid);
		}
		// The end month is filled from day 01 up to the end date.
		int monthstart = Integer.parseInt(endym.concat("01"));
		updatedays = "";
		insertdays = null;
		// A fresh list keeps the first month's missing days from being inserted into the end-month
		// table.
		insertdays = new ArrayList<String>();
		for(int i = monthstart; i <= num_ende; i++) {
	        date = String.format("%-8s", i).replace(' ', '0');
	        sqlquery = "select rec_num from ct"+endym+" where datum = "+date+" and cardnr = "+ maid;
		dayindb = executeStaticSelectQuery(sqlquery);
		if(dayindb.length > 0){
			updatedays = updatedays.concat(date+",");
		}else{
			insertdays.add(date);
		}
		}
		if(updatedays.length() > 0)
		{
			updatedays = updatedays.substring(0, updatedays.length()-1);
			sqlquery = "update ct"+endym+" set hard18 = "+fct+" where cardnr = "+maid+" and datum in ("+updatedays+")";	
			executeInsert(sqlquery);
		}
		if(insertdays.isEmpty() == false)
		{
			sqlquery = "insert into ct"+endym+" (cardnr, datum, hard18) values ";
			for(String datum : insertdays) {
				sqlquery = sqlquery.concat("("+maid+", "+datum+", "+fct+"),");//Angabe der Tage, an denen keine Termine vorhanden sind
			}
			sqlquery = sqlquery.substring(0, sqlquery.length()-1);
			executeInsert(sqlquery);
		}
		//Endedatum erreicht Ende des zweiten Monats
		}
		
		return true;
	}
    
    /**
     * Throws NumberFormatException, naming the whole input, unless the first six characters are
     * all digits. Input shorter than six characters throws from substring first.
     */
    private static String yearMonth(String date) {
        String ym = date.substring(0, 6);
        if (!ym.matches("\\d{6}")) {
            throw new NumberFormatException("For input string: \"" + date + "\"");
        }
        return ym;
    }

    /**
     * Used for CREATE TABLE, UPDATE and INSERT alike. It returns 1 only when rows were affected,
     * so DDL returns 0; no caller reads the value.
     */
    int executeInsert(String sqlquery) throws SQLException
	{
		int retval = 0;
		try (Connection conn = dataSource.getConnection()) {
        	Statement statement = conn.createStatement();
        	int rows = statement.executeUpdate(sqlquery,Statement.RETURN_GENERATED_KEYS);
		if(rows > 0)retval = 1;
		conn.close();
		return retval;
		}
	}

    /**
     * Every column is read as a string and SQL NULL becomes "". With no matching row the result is
     * a zero-length array, which the day handler reads as "day not present".
     */
    public String[][] executeStaticSelectQuery(String sqlquery) throws SQLException
		{
			try (Connection conn = dataSource.getConnection()) {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sqlquery);
			ResultSetMetaData resultmd = rs.getMetaData();
			int columnCount = resultmd.getColumnCount();
			ArrayList<String[]> rows = new ArrayList<String[]>();
			while(rs.next()) {
				String[] row = new String[columnCount];
				for(int i = 1 ; i <= columnCount ; ++i) {
					if(rs.getString(i) == null) {
						row[i-1] = "";
					}else{
						row[i-1] = rs.getString(i);
					}
				}
				rows.add(row);
			}
			rs.close();
			conn.close();
			String[][] queryData = rows.toArray(new String[rows.size()][columnCount]);
	
			return queryData;
			}
	}
    
    /**
     * getTables takes a name pattern in which "_" and "%" are wildcards. The "ct" plus digits
     * names used here contain neither, so only an exact name can match.
     */
    public boolean dbTableExists(String tableName) throws SQLException{
    	try (Connection conn = dataSource.getConnection()) {
    	boolean exists = false;
    	DatabaseMetaData meta = conn.getMetaData();
    	ResultSet tables = meta.getTables(null, null, tableName, null);
    	if (tables.next()) {
    		exists = true;
    	}
    	conn.close();
    	return exists;
    	}
    }
      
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
        // GET and POST take the same path.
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
        // POST shares the same handling as GET.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // This placeholder is all that getServletInfo reports.
        return "Short description";
    }

}
