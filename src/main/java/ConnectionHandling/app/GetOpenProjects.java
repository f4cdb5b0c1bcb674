/*
 * Servlet that answers GET and POST alike with a plain-text list of active projects.
 * processRequest takes the body as an appid with an optional tab-separated name filter and stores
 * both in instance fields. postRequest checks the first lctmp licence row and maps the appid to a
 * persid; only when both succeed does getOpenProjects write the projects with active='1' as
 * code<#>name<CR> rows. The helpers share these fields, so processRequest is synchronized to serve
 * one request at a time per servlet instance.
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

public class GetOpenProjects extends HttpServlet {

    /**
     * Resolved by the container from jdbc/novachron; the licence check, the persid lookup and the
     * project query each take a separate connection from it.
     */
    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;
    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String, String[]> params;
    private String persid;
    private String appid;
    private String packageBody;
    private String filter = "";


    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;



        getBody();
        //Retrieve all parameters from the http-request
        params = cRequest.getParameterMap();
        // The whole body becomes the appid unless a tab splits it.
        appid = packageBody;
        // Must be reset on each call, because the field survives between requests; otherwise a
        // body with no tab would keep the previous filter.
        filter = "";

        //explode the appid to check for additional parameters
        String[] explode = appid.split("\t");
        // A body of the form appid TAB filter sets both; with no tab there is no filter.
        if (explode.length >= 2) {
            // Example: "abc\tRoad" yields appid abc and filter Road; any text after a second tab
            // is ignored.
            appid = explode[0];
            filter = explode[1];
        }
        try {
            // SQL failures are only logged, so the client may get an empty or partial response.
            postRequest();
        } catch (SQLException ex) {
            Logger.getLogger(GetOpenProjects.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Rebuilds the body line by line, with CRLF between lines and no surrounding white space. A
     * read error is printed and leaves a partial body.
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
        
             //do the database connection
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();

        //Retreive the licence.
        String sql = "select ll from lctmp";
        // Stays false when lctmp has no row or its licence has 27 characters or fewer, which leads
        // to the not-supported reply.
        boolean fctsupported = false;
        ResultSet rs = statement.executeQuery(sql);

        if (rs.next()) {
            String licence = rs.getString("ll");
            if( licence.length() > 27 ){
            //Check if the licence supports this function
            String version = licence.substring(8, 9);
            // Example: C at index 8 together with Z; or V; at indexes 27 and 28 enables the
            // function; any other combination does not.
            if (version.equals("C") ) {
                version = licence.substring(27, 29);
                if ( version.equals("Z;") ||  version.equals("V;")) {
                    fctsupported = true;
                 }
            }
            }
        }
        rs.close();
        // Released before getPersidByAppID and getOpenProjects, which open their own connections.
        conn.close();

        try (PrintWriter out = cResponse.getWriter()) {

            if (fctsupported) {
                //Check if appid is valid and get persid from appid
                getPersidByAppID();
                // An appid with no persstam row, or with atm 0, leaves persid empty; the writer is
                // then closed with nothing printed.
                if (!persid.isEmpty()) {
                    out.println(getOpenProjects());
                }
            } else {
                //Function not supported
                out.println("<not support function>");
            }
        }
        }
    }

    private void getPersidByAppID() throws SQLException {
        //do database stuff
        try (Connection conn = dataSource.getConnection()) {
        persid = "";

        String sql = "select filenr,atm from persstam where appid=?";
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setString(1, appid);
        ResultSet rs = statement.executeQuery();
        if (rs.next()) {
            //if atm is 0 the appid is not a mobile appid
            String mobile = rs.getString("atm");
            // A non-numeric atm raises NumberFormatException, which escapes processRequest because
            // only SQLException is caught there.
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

    private String getOpenProjects() throws SQLException {
        //do database stuff
        try (Connection conn = dataSource.getConnection()) {

        //Retrieve the active projects, optionally filtered by name
        String returnString = "";
        // Clears persid as a side effect; postRequest has already made its check, so nothing
        // depends on the old value.
        persid = "";
        String condition = "";
        if (!filter.isEmpty()) {
            condition = "name like ? AND ";
        }

        // The optional condition adds exactly one placeholder, so the setString below is guarded
        // by the same filter test; for example, filter Road binds %Road%.
        String sql = "select name, code from projects where " + condition + "name is not null and active='1' order by name";
        PreparedStatement statement = conn.prepareStatement(sql);
        if (!filter.isEmpty()) {
            statement.setString(1, "%" + filter + "%");
        }
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            try {
                String code = rs.getString("code");
                if (code == null) {
                    code = "";
                }
                //code & name encoding
                code = new String(code.getBytes("UTF-8"), "ISO-8859-1");
                String name = rs.getString("name");
                name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
                if (name == null) {
                    name = "";
                }
                // No matching active project leaves the string empty, and println then sends just
                // a line break.
                returnString = returnString + code + "<#>" + name + "<CR>";
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(GetOpenProjects.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        rs.close();
        conn.close();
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
