/*
 * Uploads a JPEG that already exists on disk to an FTP server, on its own thread. start looks up
 * server, user and password by key and starts the thread only when a row matches. run builds the
 * remote path, connects, logs in, checks the reply, switches to passive binary mode and stores the
 * local file. Failures are printed and end the upload without reaching the caller.
 */
package dorterix.video;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.Util;

import dorterix.AppContext;

import tmtemplate.databox.DataboxZeile;

public class FtpUploader implements Runnable {

	private AppContext appContext;
	private BufferedImage image;

	private String ftpKey;
	private String folder;
	private String filename;
	private String localPath;

	private String ftpServer;
	private String ftpUser;
	private String ftpPwd;
	private Thread worker;

	public FtpUploader(AppContext ac, BufferedImage image, String key, String folder, String filename, String localPath) {
		this.appContext = ac;
		this.image = image;

		this.ftpKey = key;
		this.folder = folder;
		this.filename = filename;
		this.localPath = localPath;
	}

	/**
	 * Lädt die FTP-Konfiguration und startet den Upload.
	 */
	public void start() {
		// The key is matched against column 4 of table 3602, and columns 5, 6 and 7 of that row
		// hold server, user and password.
		DataboxZeile keyRow = appContext.getData().getTabelle(3602, 0).suchen(4, ftpKey); // FTP daten suchen
		if (keyRow == null) {
			// Without a matching row no thread is started, so nothing is uploaded.
			return;
		}

		this.ftpServer = keyRow.get(5);
		this.ftpUser = keyRow.get(6);
		this.ftpPwd = keyRow.get(7);

		// ECHT senden
		worker = new Thread(this);
		worker.start();
	}

	@Override
	public void run() {
		// The folder is joined without a separator, so it must end with one: folder "cam/" and
		// filename "x1" give "cam/x1.jpg", while "cam" would give "camx1.jpg".
		String remotePath = folder + filename + ".jpg";
		System.out.println("Remote: " + remotePath);
		System.out.println("Local: " + localPath);

		FTPClient client = new FTPClient();
		FileInputStream fis = null;

		try {
			System.out.println("Connecting");
			client.connect(ftpServer);
			boolean login = client.login(ftpUser, ftpPwd);
			if (!login) {
				System.out.println("Login failed");
				client.logout();
				return;
			}
			int reply = client.getReplyCode();
			System.out.println("Connect returned: " + reply);

			if (!FTPReply.isPositiveCompletion(reply)) {
				client.disconnect();
				System.out.println("Connection failed");
				return;
			}
			client.enterLocalPassiveMode();

			fis = new FileInputStream(localPath);
			// Binary type keeps the JPEG bytes unchanged, where ASCII mode could alter line-ending
			// bytes.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			System.out.println("Downloading File");
			if (!client.storeFile(remotePath, fis)) {
				System.out.println("Upload failed: " + client.getReplyString());
			}
			fis.close();

			client.logout();
			client.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// File and connection are closed on every path, failures included.
			Util.closeQuietly(fis);
			try {
				client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
