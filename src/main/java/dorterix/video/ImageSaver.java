/*
 * Writes one image as a JPEG to a given path on a separate thread: start creates and starts the
 * thread, and run does the write.
 */
package dorterix.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import dorterix.AppContext;

import tmtemplate.tmUtils.TmLog;

public class ImageSaver implements Runnable {

	private AppContext appContext;
	private BufferedImage image;

	private String filePath;
	private Thread worker;

	public ImageSaver(AppContext ac, BufferedImage image, String filePath) {
		this.appContext = ac;
		this.image = image;
		this.filePath = filePath;
	}

	public void start() {
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Store the actual image in an existing folder.
	 */
	@Override
	public void run() {
		try {
			File outputFile = new File(filePath);
			ImageIO.write(image, "jpg", outputFile);
		} catch (IOException ex) {
			// The error is logged twice and then dropped, so the caller is never told the write
			// failed.
			Logger.getLogger(ImageSaver.class.getName()).log(Level.SEVERE, null, ex);
			TmLog.log("Error1: " + ex);
		}
	}

}
