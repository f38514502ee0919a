/*
 * Sends one alert mail with an embedded image on a background thread. start finds the SMTP row by
 * key and copies host, port, user, password and subject from it, then starts the thread. If no row
 * matches, nothing is sent. run opens a session through MailSender, formats the timestamp for
 * display and passes everything to MailSender.sendMail.
 */
package dorterix.video;

import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.Session;

import dorterix.AppContext;

import tmtemplate.databox.DataboxZeile;
import tmtemplate.tmUtils.TmDatum;
import tmtemplate.tmUtils.TmLog;
import tmtemplate.tmUtils.TmZeit;

public class MailNotifier implements Runnable {
	private AppContext appContext;
	private BufferedImage image;

	private String smtpKey;
	private String recipient;
	private String imagePath;
	private String timestamp;

	private String smtpHost;
	private String smtpPort;
	private String smtpUser;
	private String smtpPwd;
	private String subject;
	private Thread worker;

	public MailNotifier(AppContext ac, BufferedImage image, String key, String recipient, String imagePath, String timestamp) {
		this.appContext = ac;
		this.image = image;

		this.smtpKey = key;
		this.recipient = recipient;
		this.imagePath = imagePath;
		this.timestamp = timestamp;
	}

	public void start() {
		// Column 4 of table 3601 holds the key, columns 5 to 8 the connection data, and column 10
		// the subject.
		DataboxZeile keyRow = appContext.getData().getTabelle(3601, 0).suchen(4, smtpKey); // SMTP daten suchen
		if (keyRow == null) {
			return;
		}
		this.smtpHost = keyRow.get(5);
		this.smtpPort = keyRow.get(6);
		this.smtpUser = keyRow.get(7);
		this.smtpPwd = keyRow.get(8);
		this.subject = keyRow.get(10);

		// ECHT senden
		worker = new Thread(this);
		worker.start();
	}

	@Override
	public void run() {
		Session session = MailSender.createSession(smtpHost, smtpPort, smtpUser, smtpPwd);

		try {
			// GUI date and long time format are joined with a space, and the result becomes the
			// heading of the mail's HTML body.
			String zeit = TmDatum.getGuiDatumAusTS(appContext, timestamp) + " " + TmZeit.getGuiZeitAusTS(appContext.getFormatTmZeitLang(), timestamp);
			MailSender.sendMail(session, recipient, subject, "", imagePath, zeit);
		} catch (MessagingException ex) {
			// Only MessagingException is caught here.
			Logger.getLogger(MailNotifier.class.getName()).log(Level.SEVERE, null, ex);
			TmLog.log("E-Mail error: " + ex);
		}
	}
}
