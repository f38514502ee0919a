/*
 * Builds authenticated SMTP sessions and sends HTML mails with one embedded image. createSession
 * puts user and password into the same Properties as the SMTP settings, so that SmtpAuthenticator
 * can read them back when JavaMail asks for credentials. sendMail addresses one recipient, sets
 * the subject, builds a multipart/related body through attachImage and sends it with Transport.
 */
package dorterix.video;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {

	public static Session createSession(String host, String smtpPort, String smtpUser, String smtpPwd) {
		Properties props = new Properties();
		// SmtpAuthenticator reads these two entries back.
		props.setProperty("mail.username", smtpUser);
		props.setProperty("mail.password", smtpPwd);
		configureSession(props, host, smtpPort);

		return Session.getInstance(props, new SmtpAuthenticator(props));
	}

	private static void configureSession(Properties props, String host, String smtpPort) {
		// Authentication is required, STARTTLS is enabled, and only the LOGIN mechanism is
		// offered.
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.starttls.enable", "true");
		props.setProperty("mail.smtp.auth.mechanisms", "login");
		// With quitwait false the connection closes without waiting for the server's reply to
		// QUIT.
		props.setProperty("mail.smtp.quitwait", "false");
		props.setProperty("mail.debug", "false");
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", smtpPort);
		props.setProperty("mail.smtp.protocol", "");
	}

	public static void sendMail(Session session, String recipient, String subject, String text, String filepath,
			String zeitStempel)
			throws MessagingException {

		Message simpleMessage = new MimeMessage(session);

		// To: recipient
		InternetAddress toAddress = new InternetAddress(recipient);
		simpleMessage.setRecipient(Message.RecipientType.TO, toAddress);
		simpleMessage.setSubject(subject);
		attachImage(simpleMessage, filepath, zeitStempel);

		Transport.send(simpleMessage);
	}

	private static void attachImage(Message m, String filename, String zeitStempel) throws MessagingException {
		// HTML-Teil mit Zeitstempel, das Bild wird über die Content-ID "image" eingebettet
		MimeMultipart multipart = new MimeMultipart("related");
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent("<H1>" + zeitStempel + ":</H1>" + "<img src=\"cid:image\">", "text/html");
		multipart.addBodyPart(messageBodyPart);

		// With a null filename the mail carries only the HTML part.
		if (filename != null) {
			BodyPart messageBodyPart2 = new MimeBodyPart();
			FileDataSource fds = new FileDataSource(filename);
			messageBodyPart2.setDataHandler(new DataHandler(fds));
			// The angle brackets form the Content-ID that the HTML part's "cid:image" reference
			// points to.
			messageBodyPart2.setHeader("Content-ID", "<image>");
			multipart.addBodyPart(messageBodyPart2);
		}
		m.setContent(multipart);
	}
}
