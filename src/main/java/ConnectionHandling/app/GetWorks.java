/*
 * Answers GET and POST requests with a plain-text list of works for a caller identified by an app
 * id. The trimmed request body is split on a tab into the app id and an optional name filter. A
 * licence row is then checked, and the app id is mapped to a person number. Only if both checks
 * pass are the matching rows of works written out. Request data passes between methods through
 * instance fields, and processRequest is synchronized so that one request at a time uses them on
 * this shared servlet instance.
 */
package ConnectionHandling.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class GetWorks extends HttpServlet {

    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;
    /**
     * Per-request state, overwritten at the start of every processRequest call; getBody must run
     * before the body is split, and getPersidByAppID must run before persid is tested.
     */
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String, String[]> params;
    private String persid;
    private String appid;
    private String packageBody;
    private String filter = "";
    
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

        appid = packageBody;
        // Reset on every request so that a filter from an earlier request is not reused when this
        // body has no tab.
        filter = "";

        // For example, "A7\tdrill" gives appid "A7" and filter "drill"; "A7" alone gives a
        // one-element array, so the whole body stays the app id. Any part after a second tab is
        // ignored.
        String explode [] = appid.split("\t");

        if (explode.length >=2 ) {
            appid = explode[0];
            filter = explode[1];
        }
        
        try {
            this.postRequest();
        } catch (SQLException ex) {
            // Database errors are only logged, so the client may receive an empty body.
            Logger.getLogger(GetWorks.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Joins the body lines with CRLF and trims the result, so a trailing newline or tab is
     * removed; if reading fails, whatever was read so far is kept.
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
        cResponse.setContentType("text/plain");
        
        // check license
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        String sql = "select ll from lctmp";

        // Set only when the licence text is longer than 27 characters, its character at index 8 is
        // "C", and its characters at 27 to 28 are "Z;" or "V;"; any other licence, or no row at
        // all, leads to "<not support function>".
        boolean fctsupported = false;

        ResultSet rs = statement.executeQuery(sql);

        if ( rs.next() ) {
            String licence = rs.getString("ll");
            if (licence.length() > 27){
                String version = licence.substring(8,9);
                if (version.equals("C") ) {
                   version = licence.substring(27, 29);
                    if (version.equals("Z;") || version.equals("V;")  ){
                        fctsupported = true;
                    }
                }
            }
        }
            rs.close();
            conn.close();
        
        
        try ( PrintWriter out = cResponse.getWriter()) {
            
            
            if(fctsupported){
                  
            
            
            
            // check application id ...
            this.getPersidByAppID();
            // An empty persid writes nothing, so the response body is empty.
            if ( !persid.isEmpty() ) {
                 
                String returnString = this.getWorks();
    
                out.println(returnString);
            }
            } else { out.println("<not support function>"); }
        }
        }
    }

    private void getPersidByAppID() throws SQLException {

         try (Connection conn = dataSource.getConnection()) {

         // Cleared first so that the value from an earlier request is not reused when no row
         // matches.
         persid = "";
         String sql = "select filenr,atm from persstam "
                + "where appid=?";
         PreparedStatement statement = conn.prepareStatement(sql);
         statement.setString(1, appid);
         
         ResultSet rs = statement.executeQuery();
         if (rs.next()) {
             String mobile = rs.getString("atm");
             // The person is accepted only when atm parses to a non-zero number; a non-numeric
             // value throws NumberFormatException, which processRequest does not catch.
             int isMobile = Integer.parseInt(mobile);
             if (isMobile == 0){
                 persid = "";
             }
             else{
                 persid = rs.getString("filenr");
             }
         }
         
         rs.close();
         conn.close();
         }
    }

    private String getWorks() throws SQLException {
        
 
        try (Connection conn = dataSource.getConnection()) {

        String returnString = "";
        // persid is cleared here because it has already been checked and is not needed any more.
        persid = "";
        
        String condition = "";
        // The placeholder is added only when a filter is present, so that parameter index 1 below
        // always matches it. For example, filter "saw" queries with "%saw%", and any % or _ typed
        // into the filter also acts as a wildcard.
        if (!filter.isEmpty()){
            condition = "name like ? AND ";
        }

        String sql = "select name, code from works "
                + "where " + condition + "name is not null order by name";
        PreparedStatement statement = conn.prepareStatement(sql);
        if (!filter.isEmpty()){
            statement.setString(1, "%" + filter + "%");
        }
         
         ResultSet rs = statement.executeQuery();
        
        while (rs.next()) {
            try {
                
                
                String code = rs.getString("code");
                if (code == null){code = "";}
                // Each UTF-8 byte becomes one ISO-8859-1 character, so for example "ä" (two bytes)
                // turns into two characters.
                code = new String (code.getBytes("UTF-8"), "ISO-8859-1");
                
                String name = rs.getString("name");
                name = new String (name.getBytes("UTF-8"), "ISO-8859-1");
                if (name == null){name = "";}
                
                // All rows are joined on one line, for example "12<#>Drill<CR>15<#>Saw<CR>", and
                // println adds the only real line break.
                returnString = returnString + code + "<#>" + name + "<CR>";
            } catch (UnsupportedEncodingException ex) {
                // A row whose encoding fails is logged and left out, and the remaining rows are
                // still sent.
                Logger.getLogger(GetWorks.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        
        rs.close();
        conn.close();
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
        // GET and POST are handled the same way, so the app id is read from the body in both
        // cases.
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
}
