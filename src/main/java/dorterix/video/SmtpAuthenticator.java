/*
 * Supplies SMTP credentials to JavaMail by reading mail.username and mail.password from the
 * Properties it shares with MailSender.createSession, at the moment authentication is requested.
 */
package dorterix.video;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Liest Benutzer und Passwort aus den Mail-Properties.
 */
class SmtpAuthenticator extends Authenticator {
	final Properties props;

	SmtpAuthenticator(Properties props) {
		this.props = props;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		String username = props.getProperty("mail.username");
		String password = props.getProperty("mail.password");
		return new PasswordAuthentication(username, password);
	}
}
