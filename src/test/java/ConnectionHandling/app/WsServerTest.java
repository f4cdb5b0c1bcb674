/*
 * Connects real WebSocket clients to the /wss endpoint of the embedded application and checks
 * WsServer's push, its static sessions map and DBHandler against the database. Each client sends
 * its app id first and must receive "welcome <id>" within five seconds before the test goes on.
 * The test reads WsServer.sessions and calls WsServer.getInstance directly, so it relies on test
 * and web application sharing one WsServer class.
 */
package ConnectionHandling.app;

import static ConnectionHandling.TestApp.clear;
import static ConnectionHandling.TestApp.query;
import static ConnectionHandling.TestApp.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConnectionHandling.TestApp;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The WebSocket push to a registered app and the DBHandler singleton, inside the running application. */
class WsServerTest {

    @ClientEndpoint
    public static class AppClient {
        /**
         * Filled on the container's thread and polled with a timeout on the test thread, which is
         * why a thread-safe queue is used.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session;

        @OnMessage
        public void onMessage(String message) {
            received.add(message);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        // registeredusers then holds only APP00001 with serial SN0001, so APP00002 counts as
        // unregistered.
        clear("registeredusers", "iclockcache");
        sql("insert into registeredusers (appid, sn) values ('APP00001', 'SN0001')");
    }

    private AppClient connect(String appid) throws Exception {
        AppClient client = new AppClient();
        Session session = ContainerProvider.getWebSocketContainer()
            .connectToServer(client, URI.create(TestApp.url("/wss").replace("http:", "ws:")));
        client.session = session;
        // The first text message is the app id, and the session is registered under it.
        session.getBasicRemote().sendText(appid);
        assertEquals("welcome " + appid, client.received.poll(5, TimeUnit.SECONDS));
        return client;
    }

    @Test
    void pushReachesOnlyRegisteredApp() throws Exception {
        AppClient registered = connect("APP00001");
        // The unregistered app still gets its welcome; the difference only shows in the push.
        AppClient unregistered = connect("APP00002");
        WsServer.getInstance().sendmsg("APP00001", "Antrag genehmigt");
        WsServer.getInstance().sendmsg("APP00002", "niemand");
        assertEquals("Antrag genehmigt", registered.received.poll(5, TimeUnit.SECONDS));
        // Half a second of silence is taken as proof that nothing reached the unregistered client.
        assertNull(unregistered.received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void closedSessionIsForgotten() throws Exception {
        connect("APP00003").session.close();
        // The session is removed asynchronously after close, so the map is polled up to 50 times
        // 100 ms, about five seconds.
        for (int i = 0; i < 50 && WsServer.sessions.containsKey("APP00003"); i++) {
            Thread.sleep(100);
        }
        assertFalse(WsServer.sessions.containsKey("APP00003"));
        // Besides the closed app id, the key "test" must also be absent from the map.
        assertFalse(WsServer.sessions.containsKey("test"));
    }

    @Test
    void dbHandlerReadsSerialAndSavesCommand() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader own = thread.getContextClassLoader();
        // DBHandler runs under the web application's class loader; finally restores the original
        // loader so that later tests are not affected.
        thread.setContextClassLoader(TestApp.start().getClassLoader());
        try {
            DBHandler handler = DBHandler.getInstance();
            assertEquals("SN0001", handler.GetSerial("APP00001"));
            // An app id without a registeredusers row gives "", not null.
            assertEquals("", handler.GetSerial("APP00002"));
            assertTrue(handler.SaveData("SN0001", 2, "C:1:INFO"));
        } finally {
            thread.setContextClassLoader(own);
        }
        // Checked after the loader is restored and through the test's own connection, which shows
        // the row really reached the database.
        assertEquals("SN0001:2:C:1:INFO", query("select concat(serialno, ':', reqtype, ':', command) from iclockcache"));
    }
}
