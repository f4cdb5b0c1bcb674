/*
 * Answers a polling request from a terminal identified by the SN parameter with a text reply.
 * Unless an INFO parameter is present, getCommand gathers the terminal's pending commandq rows and
 * marks them executed, and the reply is those commands or OK. Each request also stamps the
 * terminal's last access time in termdef; when no termdef row matches, the reply becomes C:0:CHECK
 * instead. The shared command field carries the reply between the methods and is cleared after
 * each request.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class getrequest extends HttpServlet {

    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;
    
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;

    private Map<String, String[]> params;
    
      /**
       * Request state lives in fields of the servlet instance, which is why processRequest is
       * synchronized. command is filled by getCommand and read back by processRequest.
       */
      String terminalsn;
      String command = "";
      String info = "";

    
    
    /**
     * Processes requests for both HTTP <code>GET</code> and
     * <code>POST</code> methods.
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
        cResponse.setContentType("text/plain");
        cResponse.setBufferSize(60000);
        
        getHeaderKeyMap(); 
        params = cRequest.getParameterMap();
        
          // SN is required. INFO is optional, and when present with a non-empty value it skips
          // fetching commands.
          terminalsn = params.get("SN")[0];
          info  = "";
          if (params.containsKey("INFO")) {
                info = params.get("INFO")[0];
          }
           
        
        try (PrintWriter out = response.getWriter()) {  
                    if (info.isEmpty()) {
                             command = getCommand();                              
                    } 
                    // An empty command, whether from no pending rows or from an INFO request, is
                    // answered with OK.
                    if (command.isEmpty()) {
                        command = "OK";
                    }
                    try (Connection conn = dataSource.getConnection()) {
           
                    String timestamp = Tools.getTimeStamp();
                     String sql = "update termdef set l_access=? where termnr=?";
                    PreparedStatement statement = conn.prepareStatement(sql);
                    statement.setString(1, timestamp);
                    statement.setString(2, terminalsn);
           
                    int rows = statement.executeUpdate();
                    // When no row is updated, the serial number is not in termdef, and the reply
                    // is replaced with C:0:CHECK.
                    if ( rows == 0) {
                        command = "C:0:CHECK";
                    }
                    
                    out.println(command);
                    }
        } catch (SQLException ex) {
            Logger.getLogger(getrequest.class.getName()).log(Level.SEVERE, null, ex);
        }
        
          // Cleared after the reply, and also after an SQLException, so the next request does not
          // start with this terminal's commands.
          command="";
           

    }
    
     /**
      * Reads unexecuted commands for the terminal in numeric jobid order, so job 10 comes after
      * job 9. Each row's twenty command columns are joined and ended with a newline. If MySQL's
      * concat yields null because a column is null, the row adds only the newline.
      */
     private String getCommand() throws SQLException {
            
            try (Connection conn = dataSource.getConnection()) {
            Statement statement = conn.createStatement();
            String sql  = "select rec_num, concat(command1,command2,command3,command4,command5,command6,command7,command8,command9,command10,command11,command12,command13,command14,command15,command16,command17,command18,command19,command20)as command from commandq "
                            + "where executed=\"F\" and sn=? order by cast(jobid as unsigned)";              
            PreparedStatement query = conn.prepareStatement(sql);
            query.setString(1, terminalsn);
            
            ResultSet rs = query.executeQuery();
            String recnum ="";
           
            boolean quit = false;
            command = "";
            while (!quit && rs.next()) {
           
                recnum = recnum.concat((recnum.isEmpty() ? "" : ",") + rs.getString("rec_num"));
                command = command.concat((rs.getString("command")==null ? "" : rs.getString("command")));
                command = command.concat("\n");
                
                // The loop stops after the row that pushes the text past 5000 characters, and that
                // row is still included; for example, 4990 characters plus a row adding 30 gives
                // 5020 and ends the loop.
                if (command.length() > 5000) {
                    quit = true;
                }  
                
            }
            
            rs.close();
            query.close();
            if (!recnum.isEmpty()) {
                String timestamp = Tools.getTimeStamp();
                // Every row read, including the one that ended the loop, is marked executed with
                // the same timestamp; recnum holds their rec_num values joined by commas.
                sql = "update commandq set executed= \"T\",exec_ts=\"" + timestamp + "\" where rec_num in (" + recnum + ")";
                statement.executeUpdate(sql);
            } 
                
            statement.close();
            conn.close();
            return command;
            }
    }
    
    
    
 
    /**
     * Unlike the version in getClocks, keys keep the case the client sent.
     */
    private Map<String, String> getHeaderKeyMap() {
        Map<String, String> map = new HashMap<>();
        try {
            for (Enumeration headerNames = cRequest.getHeaderNames(); headerNames.hasMoreElements();) {
                String key = (String) headerNames.nextElement();
                String value = cRequest.getHeader(key);
                map.put(key, value);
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
        return "Short description";
    }// </editor-fold>

}
