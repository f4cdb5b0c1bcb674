package ConnectionHandling.app;

import ConnectionHandling.app.tools.EmailCenter;
import ConnectionHandling.app.tools.IclockException;
import ConnectionHandling.app.tools.RequestTools;
import ConnectionHandling.app.tools.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Lets an editor, identified by appid, approve or reject a booking application. The reply is
 * "<OK>" when the decision was stored and an empty line when it was refused. Per-request values
 * live in fields, hence the synchronized processRequest.
 */
public class ManageRequest extends HttpServlet {

    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String, String[]> params;
    private String persid;
    private String appid;
    private String packageBody;
    private int status;
    private String reqid;
    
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
        cRequest = request;
        cResponse = response;
        this.getBody();
        params = cRequest.getParameterMap();

                status = 0;
                appid = packageBody;

                 // The body is appid, reqid and decision, separated by tabs: "A17\t4711\t1"
                 // rejects application 4711 as the editor with appid A17. A non-numeric third
                 // field throws NumberFormatException before any database access.
                 String explode [] = appid.split("\t");

            // With fewer than three fields, status stays 0 (approve) and reqid is not assigned
            // here.
            if (explode.length >=3 ) {
                appid = explode[0];

                reqid = explode[1];
                String sType = explode[2];
                status = Integer.parseInt(sType);
            }
            
            
        
            
        


        try {
            this.postRequest();
        } catch (SQLException ex) {
            Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex);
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
        packageBody = sB.toString().trim();
    }

    private void postRequest() throws IOException, SQLException {
        Connection conn = dataSource.getConnection();
        Statement statement = conn.createStatement();
        
        this.persid = "";
        
        // check licence
        String sql = "select ll from lctmp";

        boolean fctsupported = false;

        ResultSet rs = statement.executeQuery(sql);

        if ( rs.next() ) {
            String licence = rs.getString("ll");
            if (licence.length() > 27){
                String version = licence.substring(8,9);
                if (version.equals("C") ) {
                   version = licence.substring(27, 29);
                    // Unlike GetWorks, only "Z;" enables this function; "V;" does not.
                    if (version.equals("Z;")){
                        fctsupported = true;
                    }
                }
            }
        }

        rs.close();
        conn.close();
        
        cResponse.setContentType("text/plain");
        
        try ( PrintWriter out = cResponse.getWriter()) {
                
            if(fctsupported){
                
                
                
                
            // check application id ...
            this.getPersidByAppID();
            
            if ( !persid.isEmpty() ) {
               
               
                String returnString = this.manageRequest();
               
                out.println(returnString);
            }
            else{out.println("<unknown appid>");}
            
            
            
            
                
                
            } else { out.println("<not supported function>"); }
            
            
        }
    }

    private void getPersidByAppID() throws SQLException {

         Connection conn = dataSource.getConnection();

         persid = "";
         String sql = "select filenr from persstam "
                + "where appid=?";
         PreparedStatement statement = conn.prepareStatement(sql);
         statement.setString(1, appid);
         
         ResultSet rs = statement.executeQuery();

         if ( rs.next() ) {persid = rs.getString("filenr");}
         rs.close();
         conn.close();
    }

    private String manageRequest() throws SQLException {

         try (Connection conn = dataSource.getConnection()) {
         Statement statement = conn.createStatement();

         String returnString = "";
         boolean retval = false;

        // set application status
        switch(status){

            case 0:

             try {
                 // reqid must parse as an int. NumberFormatException is not caught by the
                 // IclockException handler.
                 retval = decideApplication(Integer.parseInt(reqid), true, persid,"");
             } catch (IclockException ex) {
                 Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex);
             }
            break;

            case 1:
                
                try {
                    retval = decideApplication(Integer.parseInt(reqid), false, persid,"");
                } catch (IclockException ex) {
                    Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex);
                }
                
        }

        

        if (retval)
                   returnString = "<OK>";
        
        return returnString;
         }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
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
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

    /**
     * deicides about an application, sends emails to next editors, launches calculation of additional info if needed
     * @param rec_num id of the booking application to be decided
     * @param dec boolean determining if the application is decided positive or negative (false == negative)
     * @param editorID id of the person who is editing the application
     * @param info remark stored with the decision, empty for none
     * @return true on success, else false
     */
    public boolean decideApplication(int rec_num, boolean dec, String editorID, String info) throws SQLException, IclockException {
    	
        //Application stored in app
        String sqlquery = "select * from bookcorr where rec_num = " + rec_num;
        // rec_num must exist: an empty result makes apps[0] throw ArrayIndexOutOfBoundsException.
        // All app[n] indices below depend on the column order of bookcorr because of select *.
        String[][] apps = this.executeStaticSelectQuery(sqlquery);
        String[] app = apps[0];
        String[] appinfo = null;
       
        
        // need a couple of information from the application
        RequestTools reqTools = new RequestTools();
        reqTools.dataSource =this.dataSource;
        appinfo = reqTools.generateHumanReadableAppInfo(app, Integer.valueOf(app[15]), true);
        String[] apppath = {app[9],app[10],app[11],app[12],app[13]};
        // A clevel string "*1*2*" splits into "", "1", "2". The leading empty element never
        // matches a non-empty editorID.
        String[] actEditors = app[8].split("\\*");
        String status = app[17];
        String deleted = app[22];
        
        //check if the person is allowed to decide the application (status of the application and if the employee is allowed to)
        if (!(Arrays.asList(actEditors).contains(editorID) || this.isSubstitution(editorID, actEditors)))
            {return false;}
        
        // Applications already finished with 1 or 2 (the values setApplicationStatus writes below
        // for accepted and rejected) cannot be decided again.
        if (status!=null) {if (status.equals("1") || status.equals("2")) {return false;}}
        
        if (deleted!=null) {if (deleted.equals("1")) {return false;}}
        
        // determine which editor we are
        int count = 1;
        // count is 1 plus the number of filled path levels, where null, empty and "0" count as
        // unfilled. For levels {"12","0","",null,null}, count is 2: this editor is written to
        // level2, and the next editors are looked up at instance 3.
        for (String id : apppath) {if (id==null) {continue;} if (id.isEmpty() || id.equals("") || id.equals("0")) {continue;} count++;}
        String instance = String.valueOf(count);
        String nextinstance = String.valueOf(count + 1);
        String fct;
        if (app[15].equals("0") || app[15].equals("7")) {fct = "-100";} else {fct=app[7];}// time lock and unlock use the fixed code -100
        List<String> nextids = this.personLastInLine(editorID, fct, app[4], nextinstance);
        List<String> ownid = new ArrayList<String>(); ownid.add(app[4]);
        
        //Case: All editors agree
        if (dec==true){
            //We are not last in line
            if (!(nextids.isEmpty() || nextids.equals(ownid))){
                //Put the next editors into the table
                String nextid = this.generateClevelString(nextids);
                // Argument order must follow the placeholders: level, clevel, optional info, then
                // rec_num last.
                String sql = "update bookcorr set level"+ instance + " = ?, clevel = ?";
                String [] args  = null;
                if (!info.isEmpty()){sql = sql + ", info=?"; String[] args1 = {editorID,nextid,info, String.valueOf(rec_num)}; args=args1;}
                else{ String[] args2 = {editorID,nextid,String.valueOf(rec_num)}; args=args2; }
                sql = sql + " where rec_num=?";
                this.safeDBUpdateQuery(sql, args);
                //Get the new editors informed
                String[] ids = nextid.split("\\*");
                List<String> sendToIDList = Arrays.asList(ids);
                int appswitch = Integer.valueOf(app[15]);
                appinfo = reqTools.generateHumanReadableAppInfo(app, appswitch, true);
                EmailCenter emc = new EmailCenter(dataSource);
                emc.setAppInfo(appinfo);
                emc.generateEditorEmails(sendToIDList);
            }
            //We are last in line!
            else{
                //Depending on the type of the application we have to:
                //Set the booked values into bkXXXXXX/absent, remove planned entries
            	
                int type = Integer.parseInt(app[15]);
                // The first six characters (yyyymm) of the from date select the monthly booking
                // table, so a period is always booked into the table of its start month.
                String bktable = "bk" + app[2].substring(0, 6);
                String sql;
                // Types other than 0, 3, 7 and 9 write nothing here, but they still get the
                // calculation flag, finished status and e-mail below.
                switch (type){
                    case(0)://time lock
                    	
                    	
                        //Sets the element into the bk-table
                        sql = "insert into " + bktable + " (`persid`,`id`,`mc`,`date`,`time`,`gstn`,`gttn`) values (?, 31, ?, ?, ?, 0, 0)";
                        this.safeDBUpdateQuery(sql, new String[] {app[4], app[7], app[2], app[5]});
                        break;
                        
                    case(3)://absence
                    	
                    	
                        // An empty time is stored as "0".
                        if (app[5].isEmpty()){app[5]="0";}
                        //Sets the element into the absent-table
                        sql = "insert into absent (`persid`,`abscode`,`fromdate`,`todate`,`time`) values (?, ?, ?, ?, ?)";
                        this.safeDBUpdateQuery(sql, new String[] {app[4], app[7], app[2], app[3], app[5]});
                        
                        //delete planned entries
                        this.removePlannedEntries(app[2], app[3], app[4]);
                        break;
                    case(7)://time unlock
                        // limit 1 removes a single matching booking even when identical rows
                        // exist.
                        sql = "delete from " + bktable + " where persid=? and date=? and time=? and mc=? limit 1";
                        this.safeDBUpdateQuery(sql, new String[] {app[4], app[2], app[5], app[7]});
                        break;
                    case(9)://absence delete
                    	
                    	
                        //Removes the element from the absent-table
                        sql = "delete from absent where persid=? and fromdate=? and todate=? and abscode=? limit 1";
                        this.safeDBUpdateQuery(sql, new String[] {app[4], app[2], app[3], app[7]});
                        this.removePlannedEntries(app[2], app[3], app[4]);
                        break;
                }

                // Here reqid comes from app[0]; the rejection branch passes rec_num instead.
                this.setCalculationFlag(app[4], app[2], app[3], app[0]);
                this.setApplicationStatus(rec_num, "1");
               
                sql = "update bookcorr set level"+ instance + " = ?";
                String [] args  = null;if (!info.isEmpty()){sql = sql + ", info=?"; String[] args1 = {editorID,info, String.valueOf(rec_num)}; args=args1;}
                else{ String[] args2 = {editorID,String.valueOf(rec_num)}; args=args2; }
                sql = sql + " where rec_num=?";
                this.safeDBUpdateQuery(sql, args);

                // This re-reads the row after the update, so info1 holds the info just written, or
                // the earlier stored info if none was given.
                sql = "select persid,info,datefrom,dateto from bookcorr where rec_num="+rec_num;
                String[][] result = this.executeStaticSelectQuery(sql);
                String maid = result[0][0];
                String info1 = result[0][1];
                String date = result[0][2];
                String enddate = result[0][3];
                // An empty dateto means a single-day application.
                if (enddate.isEmpty()) {enddate = date;}
                
                // One remark row is written per day from date to enddate inclusive, into the
                // yearly table chmsgYYYY of that day. Because the name is recomputed each pass, a
                // period crossing a year end writes into both tables. do-while writes at least one
                // row even if enddate precedes date.
                if ( !info1.isEmpty() ){
                	do {
	                	String tablename;
	                	
	                	// The yearly table is created on first use, so the insert below never
	                	// targets a missing table.
	                	if (!(this.dbTableExists("chmsg" + date.substring(0, 4)))){
	    	                sql =
	    			    		"CREATE TABLE `chmsg" + date.substring(0, 4) + "` (" +
	    			    		"`rec_num` int(11) NOT NULL auto_increment," +
	    			    		"`persid` varchar(9) default NULL," +
	    			    		"`cmtdate` varchar(8) default NULL," +
	    			    		"`cmtfrom` varchar(30) default NULL," +
	    			    		"`remark` varchar(240) default NULL," +
	    			    		"`stat` varchar(5) default NULL," +
	    			    		"PRIMARY KEY  (`rec_num`)" +
	    			    		")";
	    			    this.executeInsert(sql);                             		
		                             		
	                	}
	                	
	                    tablename = "chmsg" + date.substring(0, 4);
	                	 
	                    String[] saveargs = {maid,editorID,date, info1};
	                    sql = "insert into "+ tablename +" (persid, cmtfrom, cmtdate, remark) values (?, ?, ?, ?)";
	                	this.safeDBUpdateQuery(sql, saveargs);
	                	Tools tool = new Tools();
	                	date=tool.nextday(date);
                	} while (date.compareTo(enddate) <=0);
                }
                
                // send email to employee that booking request was accepted
                
                EmailCenter emc = new EmailCenter(dataSource);
                emc.setAppInfo(appinfo);
                emc.generateEmployeeEmails(app[4], 1);
            }
            
        //Case: application is rejected
        }else{
        	
        	
            // On rejection, an absence (3) also clears planned entries and flags recalculation. An
            // absence delete (9) only flags recalculation. Other types do neither.
            if(app[15].equals("3")) { this.removePlannedEntries(app[2], app[3], app[4]);
                this.setCalculationFlag(app[4], app[2], app[3], String.valueOf(rec_num));
            }
            else if(app[15].equals("9")) {this.setCalculationFlag(app[4], app[2], app[3], String.valueOf(rec_num));}
            //Finishes the request with negative status
            this.setApplicationStatus(rec_num, "2");
            //Puts the id and info into the table of the negative one
           
            
            String sql = "update bookcorr set level"+ instance + " = ?";
            String [] args  = null;
            if (!info.isEmpty()){sql = sql + ", info=?"; String[] args1 = {editorID,info, String.valueOf(rec_num)}; args=args1;}
            else{ String[] args2 = {editorID,String.valueOf(rec_num)}; args=args2; }
            sql = sql + " where rec_num=?";
            this.safeDBUpdateQuery(sql, args);
            
            // send email to employee that booking request was denied
            
            EmailCenter emc = new EmailCenter(dataSource);
            emc.setAppInfo(appinfo);
            emc.generateEmployeeEmails(app[4], 2);
        }

        // true also covers a rejection. false comes only from the permission, finished and deleted
        // checks above.
        return true;
    }
    
    /**
     * True when maid is registered as substitute for a person who is among the active editors.
     */
    public boolean isSubstitution(String maid, String[] actEditors){
            boolean test = false;
            String sql = "select persid from substitution where substitution=?";
            String [][] result = this.executeSelectQuery(sql, new String[] {maid});
            for (String [] row : result)
        		{
        			if (Arrays.asList(actEditors).contains(row[0]))
        					{ test = true; }
        	    }
            return test;
    }
    /**
     * Determine the next instance in line who needs to pass on the rights to decide on an applications
     * @param editorID id of the person who is editing the application at the moment
     * @param fct function code of the application
     * @param maid give the person in whos name the application has actually been created
     * @param instance what is the next instance/path level in line?
     * @return a list of ids of the next in line
     */
    public List<String> personLastInLine (String editorID, String fct, String maid, String instance) {

        // get all employees with the right instance + apgroup id
    	List<String> sendToIDs = this.getsendToID(maid, fct, instance);
        return sendToIDs;
        
    }

    /**
	 * returns the ids of the editors at the given instance of the apgroup assigned to the function code
	 * @param maid
	 * @return
	 */
	public List<String> getsendToID (String maid, String fct, String instance) {
		List<String> editorIDs = new ArrayList<String>();
		
		String sql = "select apgroup_id from mcdef where chlog='F' and code=?";
		String [][] result = this.executeSelectQuery(sql, new String[] {fct});
		if (result.length > 0){
			String apgroup = result[0][0];
			sql = "select persid from apgroup_employee where apgroup_id=? and instance=?";
			result = this.executeSelectQuery(sql, new String[] {apgroup, instance});
			if (result.length > 0){
				for (String[] ids : result) {
					// persid "0" in apgroup_employee stands for the applicant's own adgroup
					// members at this instance. Empty ids are skipped, and duplicates are kept.
					if (ids[0].equals("0")) {
						List<String> idfield = this.getInstanceForGroup(maid, instance); //this calls the apgroup of the person and sorts it
						for (String id : idfield) { editorIDs.add(id); }
					} else {
						if ( !ids[0].isEmpty() ) { editorIDs.add(ids[0]); }
					}
				}
			}
		}
		
		return editorIDs;
	}

    /**
     * Remove plans from calc table when absence regarding that time was applied
     * @param beginn begin date yyyy mm dd
     * @param ende end date yyyy mm dd
     * @param maid workers maid
     */
    public boolean removePlannedEntries (String beginn, String ende, String maid) throws SQLException {

        //remove plans from calc table in specific time period (beginn ... ende)
        int begy = Integer.valueOf(beginn.substring(0, 4));
        int endy = Integer.valueOf(ende.substring(0, 4));
        int begm = Integer.valueOf(beginn.substring(4, 6));
        int endm = Integer.valueOf(ende.substring(4, 6));

        // The walk touches one ct table per month. A period from Y1120 to (Y+1)0205 updates ctY11
        // from day 20, ctY12 and ct(Y+1)01 in full, and ct(Y+1)02 up to day 05.
        for (int i=begy; i<=endy; i++) {
            // months of the current year that lie inside the period
            int fromm = (i == begy) ? begm : 1;
            int tom = (i == endy) ? endm : 12;
            for (int j=fromm; j<=tom; j++) {

                String ym = String.valueOf(i) + String.format("%02d", j);
                String startymd = ym + "01";
                int endday = Tools.getDaysofMonth(Integer.parseInt(ym.substring(4, 6)), Integer.parseInt(ym.substring(0, 4)));
                // Month lengths are always two digits, so endday needs no padding.
                String endymd = ym + String.valueOf(endday);
                
                // first and last month we calculate the exact (not general) end
                if (i == begy && j == begm) {startymd = beginn;}
                if (i == endy && j == endm) {endymd = ende;}

                // Clears the planned value hard18 for the person's days inside the month's slice,
                // bounds inclusive.
                String sqlquery = "update ct" + ym + " set hard18=NULL where datum<=? and datum>=? and cardnr=?";
                this.safeDBUpdateQuery(sqlquery, new String[] {endymd, startymd, maid});

            }
        }
        return true;
    }

    /**
     * new Entry in tabel calcta for Booking Request
     * @param id
     * @param beginn must have format yyyymmdd
     * @param ende must have format yyyymmdd
     * @return true if no errors appear
     */
    public boolean setCalculationFlag(String id, String beginn, String ende, String reqid) throws SQLException {

        String sqlquery = "insert into calcta (persid, date, todate, reqid) values (?, ?, ?, ?)";
        this.safeDBUpdateQuery(sqlquery, new String[] {id, beginn, ende, reqid});
        return true;
    }

    /**
     * converts a list of string values to a cleveel-string value (e.g. "*1*2*")
     * @param ids list of ids as single strings
     * @return generated cleveel string
     */
    public String generateClevelString (List<String> ids) {
        String idstring = "";

        for (String id : ids){
            idstring = idstring.concat("*" + id);
        }

        // ["1","2"] gives "*1*2*"; an empty list gives "*".
        return idstring.concat("*");
    }

    /**
     * executes SQL INSERT quereies
     * @param sql sql query
     * @return true if no errors appear
     */
    public boolean executeInsert(String sql) throws SQLException {

		try (Connection conn = dataSource.getConnection()) {

			Statement statement = conn.createStatement();

			statement.executeUpdate(sql);

            conn.close();

		} catch (SQLException ex) {
                    Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex);
                    // The error is logged and rethrown, so callers still see the failure.
                    throw ex;
		}
        return true;
    }

   	/**
	 * sets the application status (status is the finished-flag)
	 * @param rec_num id of the application
	 * @param status value to set the status to
	 */
	public boolean setApplicationStatus(int rec_num, String status) throws SQLException {

		// status is inserted unquoted, so it must be a numeric literal such as "1" or "2".
		String sqlquery = "update bookcorr set finished=" + status + " where rec_num=" + rec_num;
		this.executeInsert(sqlquery);
        return true;
	}

    /**
     * executing SQL SELECT queries (no parameterized, static queries) and return result
     * @param sqlquery sql query as string
     * @return multi-dimensional String array (first dimension is function data of date), (second dimension are the other data-columns)
     */
    public String[][] executeStaticSelectQuery(String sqlquery){
        return this.executeSelectQuery(sqlquery, new String[0]);
    }

    /**
     * executing parameterized SQL SELECT queries and return result
     * @param sqlquery sql query (with replacer symbols "?" where the values need to be)
     * @param args the values for every "?" in the query as array member
     * @return multi-dimensional String array, one row per result row
     */
    private String[][] executeSelectQuery(String sqlquery, String[] args){
        
    	try (Connection conn = dataSource.getConnection()) {
            
            // execute query
            PreparedStatement ps = conn.prepareStatement(sqlquery);

            for (int i=0; i<args.length; i++) {ps.setString(i+1, args[i]);}

            ResultSet result = ps.executeQuery();
             
            // get column count
            ResultSetMetaData resultmd = result.getMetaData();
            int columnCount = resultmd.getColumnCount();
            
            // create list fot result data
            ArrayList<String[]> rows = new ArrayList<String[]>();
            
            // read data into list
            while (result.next() ) {
                
            	// temporary save row data in "row"
                String[] row = new String[columnCount];
                
                for (int i = 1; i <= columnCount; i++) {
                	// SQL NULL becomes "", so callers can use isEmpty without null checks. An
                	// empty result gives a zero-length array.
                	if (result.getString(i) == null) {row[i-1] = "";} else {row[i-1] = result.getString(i);}
                }
                
                // add row data to rows-array
                rows.add(row);
                
            }
            
            result.close();
            ps.close();
            
            // store ArrayList of rows ("rows") in data-array ("queryData")
            String[][] queryData = rows.toArray(new String[rows.size()][columnCount]);
            
            // return data array
            return queryData;
        
    	} catch (SQLException ex) {
            Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex);
        	// Returns null, not an empty array, when the query fails.
        	return null;
        }

    }
    
	/**
	 * returns the ids of the members of the employee's adgroup at the given instance
	 * (the employee himself if he belongs to no adgroup)
	 * @param maid
	 * @return
	 */
	public List<String> getInstanceForGroup (String maid, String instance) {
		
        List<String> editorIDs = new ArrayList<String>();
		String apgroup = null;
		// The applicant's adgroup is taken from their instance-0 row. Without one, the applicant
		// alone is returned.
		String sql = "select adgroup_id from adgroup_employee where persid=? and instance=0";
		String [][] result = this.executeSelectQuery(sql, new String[] {maid});
		if (result.length < 1){
			editorIDs.add(maid);
		}
		else{
			apgroup = result[0][0];
			sql = "select persid from adgroup_employee where adgroup_id=? and instance=?";
			result = this.executeSelectQuery(sql, new String[] {apgroup, instance});
			if (result.length > 0){
				for (String[] ids : result)
				{
					editorIDs.add(ids[0]);
				}
			}
		}
		return editorIDs;
	}

    /**
     * check if a table with the given name exists in the scheme
     * @param tableName name of the table
     * @return true if the table exists
     */
    public boolean dbTableExists(String tableName) {
    	boolean exists = false;
    	
    	try 
	    {
            Connection conn = dataSource.getConnection();
		    DatabaseMetaData meta = conn.getMetaData();
		    // getTables treats the name as a pattern where _ and % are wildcards. The chmsg names
		    // built above contain neither.
		    ResultSet tables = meta.getTables(null, null, tableName, null);
		    if (tables.next())
		    { exists= true; }
            conn.close();
	    } catch (SQLException ex) { Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex); }
    	
	    return exists;
    }

    /**
     * executes a parameterized SQL write query
     * @param preparedStatement sql query (with replacer symbols "?" where the values need to be)
     * @param args the values for every "?" in the query as array member.
     * @event altered data in DB
     */
    public void safeDBUpdateQuery(String preparedStatement, String[] args) throws SQLException {

        try (Connection conn = dataSource.getConnection()) {

            PreparedStatement ps = conn.prepareStatement(preparedStatement);

            // args must hold exactly one value per placeholder, in order. Every value is bound as
            // a string.
            for (int i=0; i<args.length; i++) {ps.setString(i+1, args[i]);}
            
            ps.executeUpdate();
            ps.close();
            conn.close();

        } catch (SQLException ex) {
            Logger.getLogger(ManageRequest.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }
    
    
}
