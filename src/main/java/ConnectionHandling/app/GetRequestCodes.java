/*
 * Returns a plain-text list of function codes to a client named by the SN request parameter, but
 * only when a stored licence row passes a fixed character check. processRequest stores the
 * request, response, parameter map and derived appid in instance fields, then calls
 * postBookingRequest. That method reads the licence, resolves appid to persid through
 * getPersidByAppID and writes the output of getEnabledFunctioncodes. The helpers exchange data
 * only through those fields, and each one opens its own connection from the injected data source.
 */
package ConnectionHandling.app;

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

public class GetRequestCodes extends HttpServlet {

    @Resource(name = "jdbc/novachron")
    private DataSource dataSource;

    private HttpServletRequest cRequest;
    private HttpServletResponse cResponse;
    private Map<String, String[]> params;
    private String persid;
    private String appid;
    private String packageBody;
    
    /**
     * Synchronized because the request data lives in instance fields that every request to this
     * servlet instance shares; without the lock, two concurrent calls could mix one request's
     * appid or persid with another's.
     */
    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        cRequest = request;
        cResponse = response;
        params = cRequest.getParameterMap();
        // The first SN value, with every occurrence of MACTEL removed, becomes appid; for example
        // SN=MACTEL123 gives appid 123.
        appid = params.get("SN")[0].replace("MACTEL","");
        if (!params.isEmpty()) {
            try {
                postBookingRequest();

            } catch (SQLException ex) {
                // Database failures are only logged, so the client receives whatever had been
                // written before the exception.
                Logger.getLogger(GetRequestCodes.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Buchungsanträge">
    private void postBookingRequest() throws IOException, SQLException {
        cResponse.setContentType("text/plain");
        try (Connection conn = dataSource.getConnection()) {

        Statement statement = conn.createStatement();

        String sql = "select ll from lctmp";
        boolean fctsupported = false;
        ResultSet rs = statement.executeQuery(sql);
        // Only the first lctmp row is read: the function counts as supported only when character 8
        // of ll is C and characters 27 and 28 read Z;. In every other case the client gets <not
        // support function>.
        if (rs.next()) {
            String licence = rs.getString("ll");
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

        try (PrintWriter out = cResponse.getWriter()) {
            if (fctsupported) {
                getPersidByAppID();
                // When no persstam row matches appid, persid stays empty, nothing is printed and
                // the response body is empty.
                if (!persid.isEmpty()) {
                    out.println(getEnabledFunctioncodes());
                }
            }
            else
                out.println("<not support function>");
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

    /**
     * Builds one code<#>name<CR> record for each mcdef row with a positive code, an apgroup_id
     * that is not null and greater than '0', function 0 or 1, and chlog F, sorted by name. For
     * example, code 12 named Leave gives 12<#>Leave<CR>. With no matching rows the result is an
     * empty string. persid is cleared first, so it is empty once this method returns.
     */
    private String getEnabledFunctioncodes() throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
        Statement statement = conn.createStatement();
        String returnString = "";


        persid = "";
        String sql = "select name, code from mcdef where code > 0 AND apgroup_id>'0' AND apgroup_id is not null"
                + " AND (function=0 OR function=1) AND chlog='F' order by name";
                
        ResultSet rs = statement.executeQuery(sql);
        while (rs.next()) {
            try {
                String code = rs.getString("code");
                String name = rs.getString("name");
                // The UTF-8 bytes of the name are read back as ISO-8859-1 characters, so each
                // non-ASCII character turns into two or more characters (ü becomes two). The
                // writer's encoding then decides which bytes reach the client.
                name = new String(name.getBytes("UTF-8"), "ISO-8859-1");
                returnString += code + "<#>" + name + "<CR>";
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(GetRequestCodes.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        rs.close();
        conn.close();
        
        return returnString;
        }
    }

    
    /**
     * GET and POST are handled the same way.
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
    }// </editor-fold>

    
}
