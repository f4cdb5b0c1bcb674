/*
 * Runs a WebSocket endpoint at /wss that maps app ids to client sessions so server code can push
 * text to a client. A client sends its app id as a message after connecting, and echo stores it in
 * the static sessions map against the session saved by open. close drops every entry for that
 * session. sendmsg sends only when the registeredusers table holds a serial number for the id and
 * a session is registered under it.
 */
package ConnectionHandling.app;

import com.mysql.jdbc.Driver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint( value = "/wss" )
public class WsServer {

    // store all session info which is possible to get by getBasicRemote 
    public static Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static WsServer INSTANCE = null;

    /**
     * Set by open and read by echo, which pairs the received app id with this session.
     */
    Session currentsession=null;

    public static WsServer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WsServer();
        }
        return INSTANCE;
    }

    @OnOpen
    public void open(Session session) throws SQLException, ClassNotFoundException, InstantiationException, IOException {
        // get appid in the onMessage
        currentsession=session;
    }

    @OnClose
    public void close(Session session) {
        // Removal is by value because the map is keyed by app id, so every id registered for this
        // session is removed.
        sessions.values().removeIf(session::equals);
    }

   
    @OnMessage
    public String echo(String message) {
        // receive and store appid
        sessions.put(message,currentsession);
        return "welcome " + message;
    }

    // method to send message to the client
    public void sendmsg(String id, String message) throws IOException {
           // Stays empty when the lookup fails, which is only logged, and then nothing is sent.
           String sn="";
        try {
            // select serial number with appid
            sn = getSerial(id);       
        } catch (SQLException ex) {
            Logger.getLogger(WsServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(WsServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(WsServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    // find session and send message
        if (!sn.isEmpty()) {        
            Session session = sessions.get(id);
            if (session != null) {
                session.getBasicRemote().sendText(message);
            }
        }
    }
    
    /**
     * Opens a new connection on each call and returns the sn of the first matching row, or an
     * empty string when no row matches.
     */
    private String getSerial(String appid) throws SQLException, ClassNotFoundException, InstantiationException {
        String sn = "";

        Connection c = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            DriverManager.registerDriver((Driver)Class.forName("com.mysql.jdbc.Driver").newInstance());
        } catch (IllegalAccessException ex) {
            Logger.getLogger(WsServer.class.getName()).log(Level.SEVERE, null, ex);
        }       
        String url = System.getProperty("novachron.db.url", "jdbc:mysql://192.168.1.131:3306/novachron");
        c = DriverManager.getConnection(url,"NCUser", "DB_PASSWORD");

        
        String sql = "select sn from registeredusers where appid=?";
        statement = c.prepareStatement(sql);
        statement.setString(1, appid);
        rs = statement.executeQuery();

        if (rs.next()) {
            sn = rs.getString("sn");
        }
        rs.close();
        c.close();
        return sn;
       
    }

}
