/*
 * Turns the five texts given to setAppInfo into German notification mails and sends one mail per
 * person whose persstam row holds a non-empty email. Both generate methods build a subject and
 * body from appInfo. Each address is fetched through getEmail on a fresh connection and handed to
 * send, which skips empty addresses and logs mail failures instead of throwing them. setAppInfo
 * must be called before either generate method, since the subjects and describe index into
 * appInfo.
 */
package ConnectionHandling.app.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

/**
 * Sends the e-mails about a request, built from the texts of
 * RequestTools.generateHumanReadableAppInfo, through JavaMail with the JVM's system properties
 * (mail.smtp.host, mail.smtp.port, mail.from).
 */
public class EmailCenter {

    private final DataSource dataSource;
    /**
     * Needs at least five entries in the order {name, kind, dates, function name, info}; a shorter
     * array makes describe throw ArrayIndexOutOfBoundsException.
     */
    private String[] appInfo;

    public EmailCenter(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setAppInfo(String[] appInfo) {
        this.appInfo = appInfo;
    }

    /** One mail to each of these editors that has an address: the request waits for them. */
    public void generateEditorEmails(List<String> persids) throws SQLException {
        // For example, kind "Abwesenheitsantrag" and name N give the subject "Abwesenheitsantrag
        // von N".
        String subject = appInfo[1] + " von " + appInfo[0];
        // The body is built once and reused for every editor in the list.
        String text = "Ein Antrag wartet auf Ihre Entscheidung.\n\n" + describe();
        // An empty list sends nothing, and a persid that appears twice gets the mail twice.
        for (String persid : persids) {
            send(getEmail(persid), subject, text);
        }
    }

    /** One mail to the employee: status 1 the request was approved, 2 it was rejected. */
    public void generateEmployeeEmails(String persid, int status) throws SQLException {
        // Any status other than 1, not only 2, is worded as rejected.
        String decision = (status == 1 ? "genehmigt" : "abgelehnt");
        String subject = appInfo[1] + " " + decision;
        String text = "Ihr Antrag wurde " + decision + ".\n\n" + describe();
        send(getEmail(persid), subject, text);
    }

    private String describe() {
        return "Mitarbeiter: " + appInfo[0] + "\n"
                + "Antrag: " + appInfo[1] + "\n"
                + "Datum: " + appInfo[2] + "\n"
                + "Funktion: " + appInfo[3] + "\n"
                + "Info: " + appInfo[4] + "\n";
    }

    private String getEmail(String persid) throws SQLException {
        // Stays "" when no row matches or the column is NULL, and send treats "" as "no mail".
        String email = "";
        Connection conn = dataSource.getConnection();
        PreparedStatement statement = conn.prepareStatement("select email from persstam where filenr=?");
        statement.setString(1, persid);
        ResultSet rs = statement.executeQuery();
        // Only the first matching row is read; trim turns a blank-only address into "", which is
        // then skipped.
        if (rs.next() && rs.getString("email") != null) {
            email = rs.getString("email").trim();
        }
        rs.close();
        conn.close();
        return email;
    }

    private void send(String email, String subject, String text) {
        // Persons without an address end here quietly, so the remaining recipients are still
        // mailed.
        if (email.isEmpty()) {
            return;
        }
        try {
            // The session is built from the JVM's system properties at each send, so
            // mail.smtp.host, mail.smtp.port and mail.from must be set before a mail is sent.
            MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
            // Without an argument, setFrom takes the sender from the session's mail.from property.
            message.setFrom();
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
            message.setSubject(subject, "UTF-8");
            message.setText(text, "UTF-8");
            Transport.send(message);
        } catch (MessagingException ex) {
            Logger.getLogger(EmailCenter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
