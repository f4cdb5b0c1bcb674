/*
 * Starts the web application lazily in one embedded Jetty server per JVM and gives the tests
 * helpers for HTTP calls and direct SQL against the same MySQL database. start is synchronized and
 * runs the setup only once. url calls start first, and request, get and post all go through url,
 * so tests may use any helper in any order. The static context and port are the only shared state.
 * dataSource, connect, sql, query and clear open a connection of their own on each call.
 */
package ConnectionHandling;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.sql.DataSource;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web application once per test JVM in an embedded Jetty, as jetty:run does, and gives
 * the tests plain HTTP and SQL access to it.
 */
public final class TestApp {

    /**
     * The novachron.db.url system property overrides this default; start sets the property to the
     * value chosen here, so code in the same JVM sees the same URL.
     */
    public static final String DB_URL = System.getProperty("novachron.db.url", "jdbc:mysql://127.0.0.1:3306/novachron");
    /**
     * Computed once at class load in yyyyMMdd form, for example 20261212; a run that crosses
     * midnight keeps the earlier day.
     */
    public static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    public static final String YESTERDAY = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

    /**
     * Non-null once start has run, which makes it the started flag.
     */
    private static WebAppContext context;
    private static int port;

    private TestApp() {
    }

    public static synchronized WebAppContext start() throws Exception {
        if (context == null) {
            System.setProperty("novachron.db.url", DB_URL);
            // Port 0 lets the operating system choose a free port; the real port is read after the
            // server has started.
            Server server = new Server(0);
            context = new WebAppContext("src/main/webapp", "/");
            // The annotation configuration finds annotated servlets and endpoints, and the Env and
            // Plus configurations bind the JNDI entries of jetty-env.xml, as jetty:run does.
            context.setConfigurationClasses(new String[]{
                "org.eclipse.jetty.annotations.AnnotationConfiguration",
                "org.eclipse.jetty.webapp.WebInfConfiguration",
                "org.eclipse.jetty.webapp.WebXmlConfiguration",
                "org.eclipse.jetty.webapp.MetaInfConfiguration",
                "org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration",
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration"});
            // Only paths containing /classes/, that is the compiled project classes, are scanned
            // for annotations.
            context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*");
            // Parent-first class loading lets the test and the web application share the classes
            // loaded by the test's loader, including their static state.
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            // The bound port is only known after server.start.
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return context;
    }

    public static String url(String path) throws Exception {
        start();
        return "http://127.0.0.1:" + port + path;
    }

    /** GET (body null) or POST of a text body; returns the answer, error pages included. */
    public static String request(String path, String body, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // ISO-8859-1 maps each character to one byte, and the answer is decoded the same way,
            // so characters up to U+00FF round-trip unchanged.
            conn.setRequestProperty("Content-Type", "text/plain; charset=ISO-8859-1");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // For codes of 400 and above, getInputStream would throw, so the error stream is read and
        // tests can assert on error pages.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        in.transferTo(answer);
        in.close();
        return answer.toString(StandardCharsets.ISO_8859_1);
    }

    public static String get(String path) throws Exception {
        return request(path, null, null);
    }

    public static String post(String path, String body) throws Exception {
        return request(path, body, null);
    }

    /** The database as jetty-env.xml binds it. */
    public static DataSource dataSource() {
        // A new, unpooled data source is created on each call.
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setUrl(DB_URL);
        dataSource.setUser("NCUser");
        dataSource.setPassword("DB_PASSWORD");
        return dataSource;
    }

    public static Connection connect() throws SQLException {
        return dataSource().getConnection();
    }

    /** Runs each statement against the application's database. */
    public static void sql(String... statements) throws SQLException {
        // All statements run in order on one connection; the first failure throws, and the later
        // statements are not run.
        try (Connection conn = connect(); Statement statement = conn.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

    /** The first column of every row, joined by "|"; "" for no row. */
    public static String query(String sql) throws SQLException {
        StringBuilder rows = new StringBuilder();
        try (Connection conn = connect(); Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                // The separator goes only between rows, so rows "1" and "2" give "1|2"; a NULL
                // value is appended as "null".
                rows.append(rows.length() == 0 ? "" : "|").append(rs.getString(1));
            }
        }
        return rows.toString();
    }

    /** Empties the given tables. */
    public static void clear(String... tables) throws SQLException {
        String[] statements = new String[tables.length];
        for (int i = 0; i < tables.length; i++) {
            // Table names are put straight into the SQL, so only plain table names from the tests
            // belong here.
            statements[i] = "delete from " + tables[i];
        }
        sql(statements);
    }
}
