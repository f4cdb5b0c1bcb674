/*
 * Sends EmailCenter's mails to an in-process GreenMail SMTP server and inspects what arrives.
 * setUp points the JVM's mail properties at GreenMail, because EmailCenter reads them when it
 * sends. It also seeds persstam with one person per address case: a valid address, NULL, an empty
 * string, and the employee. GreenMail is started before and stopped after each test, so received
 * messages do not carry over between tests.
 */
package ConnectionHandling.app.tools;

import static ConnectionHandling.TestApp.clear;
import static ConnectionHandling.TestApp.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConnectionHandling.TestApp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailCenterTest {

    /**
     * The five texts in the order describe reads them: name, kind, dates, function name and info.
     */
    private static final String[] APPINFO = {"Erika Muster", "Abwesenheitsantrag", "28.12.2026 - 02.01.2027", "Urlaub", "Ski"};

    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
    private EmailCenter emc;

    @BeforeEach
    void setUp() throws Exception {
        greenMail.start();
        // These are set before any mail goes out, because EmailCenter builds each Session from
        // System.getProperties at send time.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        System.setProperty("mail.from", "zeit@example.org");
        clear("persstam");
        // Persons 2 (NULL) and 3 ('') have no usable address; person 7 is the employee who
        // receives the decision mails.
        sql("insert into persstam (filenr, name, email) values ('1', 'Chef', 'chef@example.org'), ('2', 'Ohne', NULL), ('3', 'Leer', ''), ('7', 'Erika Muster', 'erika@example.org')");
        emc = new EmailCenter(TestApp.dataSource());
        emc.setAppInfo(APPINFO);
    }

    @AfterEach
    void tearDown() {
        greenMail.stop();
    }

    @Test
    void editorMailsReachOnlyPersonsWithAnAddress() throws Exception {
        // "" matches no filenr, and persons 2 and 3 have no address, so of the four ids only
        // person 1 gets a mail.
        emc.generateEditorEmails(Arrays.asList("", "1", "2", "3"));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("chef@example.org", mails[0].getAllRecipients()[0].toString());
        assertEquals("zeit@example.org", mails[0].getFrom()[0].toString());
        assertEquals("Abwesenheitsantrag von Erika Muster", mails[0].getSubject());
        String text = GreenMailUtil.getBody(mails[0]);
        assertTrue(text.contains("28.12.2026 - 02.01.2027") && text.contains("Urlaub") && text.contains("Ski"), text);
    }

    @Test
    void employeeMailSaysApprovedOrRejected() throws Exception {
        emc.generateEmployeeEmails("7", 1);
        // Status 2 is the rejection case; the messages are expected to arrive in send order.
        emc.generateEmployeeEmails("7", 2);
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(2, mails.length);
        assertEquals("erika@example.org", mails[0].getAllRecipients()[0].toString());
        assertEquals("Abwesenheitsantrag genehmigt", mails[0].getSubject());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("Ihr Antrag wurde genehmigt."));
        assertEquals("Abwesenheitsantrag abgelehnt", mails[1].getSubject());
        assertTrue(GreenMailUtil.getBody(mails[1]).contains("Ihr Antrag wurde abgelehnt."));
    }
}
