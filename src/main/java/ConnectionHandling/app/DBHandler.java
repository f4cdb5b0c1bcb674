/*
 * Looks up the jdbc/novachron data source through JNDI and offers two single-statement operations
 * on it: reading the sn stored for an appid in registeredusers, and inserting a serial number,
 * request type and command into iclockcache. Each operation first calls GetConnection, then takes
 * the connection back from the returned Statement so that try-with-resources closes it when the
 * operation ends.
 */
package ConnectionHandling.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

public class DBHandler extends HttpServlet {
    /**
     * Created by getInstance on the first call and returned unchanged on every later call.
     */
    private static DBHandler INSTANCE = null;
       
    //singleton pattern!
    public static DBHandler getInstance(){
        if(INSTANCE == null){
            INSTANCE = new DBHandler();
        }
        return INSTANCE;        
    }   
     
    /**
     * Opens a new pooled connection on each call but hands back only a Statement on it, so the
     * caller owns that connection and must close it; GetSerial and SaveData do so through
     * statement.getConnection().
     */
    public Statement GetConnection() throws java.sql.SQLException, NamingException{
       
            Context ctx = new InitialContext();
            Context initCtx = (Context) ctx.lookup("java:/comp/env");
            DataSource ds = (DataSource) initCtx.lookup("jdbc/novachron"); 
            Connection c = ds.getConnection();
            Statement statement = c.createStatement();
            return statement;
     
    }
    public String GetSerial(String appid) throws SQLException, NamingException{
        // Stays empty when no row matches appid, so an unknown appid yields "" rather than an
        // exception.
        String sn="";
         Statement statement = GetConnection();
        try (Connection conn = statement.getConnection()) {
        //select the serialnumber by appid
        String sql="select sn from registeredusers where appid=?";
        PreparedStatement query = conn.prepareStatement(sql);
        query.setString(1, appid);
        ResultSet rs = query.executeQuery();
        if (rs.next()){
            sn=rs.getString("sn");
        }
        rs.close();
        return sn;
        }
    }
    public boolean SaveData(String sn, int type, String command) throws SQLException, NamingException{
    Statement statement = GetConnection();
        try (Connection conn = statement.getConnection()) {
        boolean retval = false;
            String sql="INSERT INTO `iclockcache` ( `serialno` ,`reqtype`,`command` )"
                + "VALUES (?, ?, ?)";
            PreparedStatement insert = conn.prepareStatement(sql);
            insert.setString(1, sn);
            insert.setInt(2, type);
            insert.setString(3, command);
        
            insert.executeUpdate();
            // Reached only when executeUpdate did not throw, so the method returns true or raises
            // SQLException and never returns false.
            retval = true;
            
            return retval;
        }
        }
    
}
