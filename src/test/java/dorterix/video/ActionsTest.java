/*
 * Runs the recorder actions against local test servers, GreenMail for SMTP and MockFtpServer for
 * FTP. Each test writes a server table (3601 for mail, 3602 for FTP) and the camera row with the
 * action switched on, starts the program and switches recording on. It then checks mail content,
 * the mail maximum, snapshot files or FTP uploads. Events in table 3610 carry one J/N cell per
 * action, which the assertions read by column. @After stops the program before the servers.
 */
package dorterix.video;

import static dorterix.Programm.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import dorterix.AppContext;
import tmtemplate.databox.DataboxZeile;

public class ActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppContext ac;
    private GreenMail mail;
    private FakeFtpServer ftp;

    @After
    public void ende() throws Exception {
        beende(ac);
        // mail and ftp stay null in tests that do not use that server.
        if (mail != null) {
            mail.stop();
        }
        if (ftp != null) {
            ftp.stop();
        }
    }

    private List<DataboxZeile> ereignisse() {
        return ac.getData().getTabelle(3610, 0).getZeilen();
    }

    /** Startet mit den Server-Tabellen und der Kamera und schaltet die Aufnahme ein. */
    private void starteAufnahme(String tabelle, String server, String... aenderungen) throws Exception {
        ac = starte(tmp.getRoot(), tabelle, server, "3600", kamera(aenderungen));
        aufnahmeEin(ac);
    }

    private void starteMail(String max) throws Exception {
        // ServerSetupTest.SMTP listens on port 3025, the port named in the server row below.
        mail = new GreenMail(ServerSetupTest.SMTP);
        mail.setUser("kamera@localhost", "kamera", "geheim");
        mail.start();
        // The server row is tab-separated; its key smtp is the value put into column 8 of the
        // camera. Period 0 in column 10 allows a mail for every event.
        starteAufnahme("3601", "5\t\t\t\t\tsmtp\tlocalhost\t3025\tkamera\tgeheim\t\tBewegung",
                "7=J", "8=smtp", "9=wache@localhost", "10=0", "11=" + max, "30=0");
    }

    @Test
    public void mailBringtBildUndZeitZumEmpfaenger() throws Exception {
        starteMail("-1");
        warte("Mail", () -> mail.getReceivedMessages().length > 0);
        MimeMessage nachricht = mail.getReceivedMessages()[0];
        assertEquals("Bewegung", nachricht.getSubject());
        assertEquals("wache@localhost", nachricht.getAllRecipients()[0].toString());
        MimeMultipart teile = (MimeMultipart) nachricht.getContent();
        // The HTML part shows the event time as dd.MM.yyyy HH:mm:ss plus a colon, then references
        // the image by its Content-ID.
        assertTrue(teile.getBodyPart(0).getContent().toString().matches(
                "<H1>\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d:</H1><img src=\"cid:image\">"));
        BodyPart bild = teile.getBodyPart(1);
        assertEquals("<image>", bild.getHeader("Content-ID")[0]);
        // ImageIO.read returns null for data it cannot decode, so this proves a readable image was
        // attached.
        assertNotNull(ImageIO.read(bild.getInputStream()));
    }

    @Test
    public void hoechstzahlBegrenztDieMails() throws Exception {
        starteMail("2");
        // Five events with a maximum of 2 must give exactly 2 mails; the pause lets any late mail
        // arrive before counting.
        warte("fuenf Ereignisse", () -> ereignisse().size() >= 5);
        Thread.sleep(1000);
        assertEquals(2, mail.getReceivedMessages().length);
        // Column 4 of the first five events must read J, J, N, N, N: only the events within the
        // maximum are marked.
        assertEquals("JJNNN", ereignisse().stream().limit(5).map(e -> e.get(4)).reduce("", String::concat));
    }

    @Test
    public void schnappschussLandetImOrdnerUndNichtInEinemFehlenden() throws Exception {
        File ordner = tmp.newFolder("schnappschuss");
        // Columns 12 to 15 switch snapshots on, set the folder, period 0 and no maximum; column 30
        // sets the live period to 0.
        ac = starte(tmp.newFolder("daten"), "3600", kamera("12=J", "13=" + ordner, "14=0", "15=-1", "30=0"));
        aufnahmeEin(ac);
        warte("Schnappschuss", () -> !ereignisse().isEmpty() && ereignisse().get(0).get(5).equals("J")
                && new File(ordner, ereignisse().get(0).get(3) + ".jpg").length() > 0);

        // ein fehlender Ordner wird nicht angelegt
        File fehlt = new File(ordner, "fehlt");
        // Recording is switched off, the folder is changed directly in the row, and recording is
        // switched on again; the archive view reads the row on every call.
        klicke(fenster(ac).getArchiveView(zeile(ac, 3600, 0)), "Aufnahme");
        zeile(ac, 3600, 0).set(13, fehlt.getPath());
        int anzahl = ereignisse().size();
        klicke(fenster(ac).getArchiveView(zeile(ac, 3600, 0)), "Aufnahme");
        // Waits for two new events, then expects the second still to mark the snapshot with J
        // although its folder is missing.
        warte("Ereignis", () -> ereignisse().size() > anzahl + 1);
        assertEquals("J", ereignisse().get(anzahl + 1).get(5));
        Thread.sleep(500);
        // After a pause the folder must still not exist, so the snapshot action did not create it.
        assertFalse(fehlt.exists());
    }

    private void starteFtp(String passwort) throws Exception {
        ftp = new FakeFtpServer();
        // The server row names no port, so the fake server listens on the standard FTP port 21.
        ftp.setServerControlPort(21);
        ftp.addUserAccount(new UserAccount("kamera", "geheim", "/"));
        ftp.setFileSystem(new UnixFakeFileSystem());
        // The upload folder named in column 18 must exist on the fake file system.
        ftp.getFileSystem().add(new DirectoryEntry("/upload"));
        ftp.start();
        starteAufnahme("3602", "6\t\t\t\t\tftp\tlocalhost\tkamera\t" + passwort,
                "16=J", "17=ftp", "18=/upload/", "19=0", "20=-1", "30=0");
    }

    @Test
    public void ftpLegtDasBildImOrdnerAb() throws Exception {
        starteFtp("geheim");
        warte("Datei auf dem Server", () -> !ereignisse().isEmpty()
                && ftp.getFileSystem().exists("/upload/" + ereignisse().get(0).get(3) + ".jpg"));
    }

    @Test
    public void falschesFtpPasswortLegtNichtsAb() throws Exception {
        starteFtp("falsch");
        // After three events the pause lets pending uploads end. Column 6 reads J even with a
        // wrong password, yet no file may exist on the server.
        warte("drei Uploads versucht", () -> ereignisse().size() >= 3);
        Thread.sleep(1000);
        assertEquals("J", ereignisse().get(0).get(6));
        for (DataboxZeile e : ereignisse()) {
            assertFalse(ftp.getFileSystem().exists("/upload/" + e.get(3) + ".jpg"));
        }
    }
}
