package dorterix.video;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

import dorterix.AppContext;
import dorterix.gui.MainWindow;
import dorterix.gui.archive.ArchiveViewPanel;
import dorterix.camerasetup.LiveViewPanel;
import dorterix.gui.settings.PollSettings;
import dorterix.sound.DebugTrace;

import tmtemplate.databox.DataboxZeile;
import tmtemplate.databox.images.ScalablePane;
import tmtemplate.databox.images.TmImage;
import tmtemplate.tmUtils.TmLog;
import tmtemplate.tmUtils.TmTimestamp;

/**
 * Dies ist eine Klasse, die einen (einen!) Videoeingang überwacht. Die Klasse wird erzeugt, WENN es für den Eingang wenigstens einen Eintrag gibt (in der Kamera-Tabelle)
 * und endet, wenn dieser Eintrag gelöscht wird (der VideoWatcher prüft dies regelmäßig).
 *
 * Der VideoRecorder baut auf die LiveView und die ArchiveView auf.
 *
 * In der Hauptschleife nehmen wir ein Bild von der Kamera auf und zeichnen einen Frame auf die LiveView,
 * so wie auf die ArchiveView - sobald Einstellungen für die Detektion geladen sind, werden die Bilder verglichen.
 *
 * Die Einstellungen aus der ArchiveView bestimmen, welche Actions ausgelöst werden.
 */
public class VideoRecorder implements Runnable {

	// Referenz unserer globalen Daten
	private AppContext appContext;

	// Die Kamera
	private CameraInfo cameraInfo;
	private String cameraName;
	private int cameraIndex;
	/**
	 * lastError holds the text of the last logged exception, so a camera failing the same way on
	 * every retry is logged only once.
	 */
	private String lastError;

	/**
	 * Hiermit kann der Thread von außen signalisieren dass er beendet werden möchte.
	 */
	private volatile boolean running = true;

	/**
	 * Hiermit kann der Thread von außen signalisieren dass er die Aufnahme einstellen soll!
	 */
	private volatile boolean capturing = true;

	/**
	 * Aktuell laden wir noch keine Einstellungen. Sobald die geladen werden ist saving = true
	 */
	private volatile boolean saving = false;

	private BufferedImage previousImage = null; // das ist die vorige aufnahme

	private Date lastSaveTime = null; // hier merken wir uns wann wir zuletzt gespeichert haben
	/**
	 * These defaults apply only until loadSettings, which writes the same values again.
	 */
	private long minIntervalMs = 10; // Abstand zw speicherungen (unabhängig von Bewegungen)

	/**
	 * A frame counts as motion only when the comparer returns more than diffThreshold.
	 */
	private int diffWindow = 100;
	private int diffThreshold = 100;

	// ID der Kamera-Zeile dieses Recorders
	private String recordId;

	// Betriebsweise nach den beiden Einstellpanels
	private boolean useWindow = false;
	/**
	 * -1 on either bound means that side is open. Both bounds are compared with currentTimeMillis.
	 */
	private long windowStart = -1;
	private long windowEnd = -1;

	// Mail-Einstellungen
	private boolean mailEnabled = false;
	private String mailKey;
	private String mailRecipient;
	private int mailPeriod;
	/**
	 * A max of -1 means unlimited. Otherwise the count caps how often the action fires after each
	 * loadSettings.
	 */
	private int mailMax;
	private Date mailStart;
	private int mailCount;

	// Snapshot Einstellungen
	private boolean snapshotEnabled = false;
	private String imageDir;
	private int snapshotPeriod;
	private int snapshotMax;
	private Date snapshotStart;
	private int snapshotCount;

	// FTP Konfiguration
	private boolean ftpEnabled = false;
	private String ftpKey;
	private String ftpFolder;
	private int ftpPeriod;
	private int ftpMax;
	private Date ftpStart;
	private int ftpCount;

	// Livesnapshot
	private int livePeriod;
	private Date liveStart;

	// die Panels für die Anzeige
	private LiveViewPanel liveView;
	private ArchiveViewPanel archiveView;

	private Thread thread;

	/**
	 * Konstruktor.
	 *
	 * @param ac AppContext
	 * @param info CameraInfo
	 * @param nr laufende Nummer der Kamera
	 */
	public VideoRecorder(AppContext ac, CameraInfo info, int nr) {
		this.appContext = ac;
		this.cameraInfo = info;
		this.cameraName = info.name;
		this.cameraIndex = nr;
		// The panels are looked up before the thread starts, so the first loop pass already sees
		// them.
		this.findPanels(); // initial suchen wir die Panels, o. Öffnen der Kamera.
		this.thread = new Thread(this);
		try {
			this.thread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Sucht die Panels neu.
	 */
	public void findPanels() {
		// Either panel stays null when no matching row or panel is found. run then waits in 100 ms
		// steps while liveView is null.
		this.liveView = findLiveView(cameraName, cameraIndex);
		this.archiveView = findArchiveView(cameraName, cameraIndex);
	}

	/**
	 * der eigentliche Hauptthread für die Aufnahme.
	 * Passiert ein bild, das vom vorigen abweicht, so lösen wir ein ArchivEvent aus. abhängig von den einstellungen
	 */
	public void run() {
		// The outer loop reopens the camera after every failure, one second apart, until stop is
		// called.
		while (running) {
			CameraDevice cam = CameraDevice.createCamera(cameraInfo);
			try {
				cam.open();
				while (capturing) {
					if (liveView != null) {
						BufferedImage img = cam.grabFrame();
						if (img != null) {
							drawPanels(img);
							// The sleep sits between drawing and detection, so the poll interval
							// sets the frame rate.
							Thread.sleep(PollSettings.getInterval());
							if (saving) {
								processFrame(img);
							}
						}
					} else {
						Thread.sleep(100);
					}
				}
				// Clearing lastError after a clean exit lets the same error be logged again later.
				lastError = null;
			} catch (Exception e) {
				if (!e.toString().equals(lastError)) {
					lastError = e.toString();
					e.printStackTrace();
					TmLog.log(e.toString());
				}
			} finally {
				// close runs after every attempt, including when open itself threw.
				cam.close();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				TmLog.log(ex.toString());
			}
		}
	}

	/**
	 * Sobald das Kamerabild vorliegt wird es hier weiterverarbeitet.
	 *
	 * @param img BufferedImage
	 */
	private void processFrame(BufferedImage img) {
		// 1. Entfallen wir, wenn wir nicht im Zeitfenster liegen.
		if (useWindow) {
			if (windowStart != -1 && windowStart > System.currentTimeMillis()) {
				return; // vor recording Start
			}
			if (windowEnd != -1 && windowEnd < System.currentTimeMillis()) {
				return; // nach recording ende
			}
		}

		// 2. Wenn wir das Minimum-interval nicht überschreiten ignorieren wir erkannte Bewegungen einfach
		// ACHTUNG dann wird auch nix gespeichert!
		if (lastSaveTime != null) {
			// Returning here also skips the update of previousImage, so the next comparison is
			// made against an older frame.
			long jetztMin = lastSaveTime.getTime() + minIntervalMs;
			if (System.currentTimeMillis() < jetztMin) {
				return;
			}
		}

		// 3. Detektion
		if (previousImage != null) {
			int diff = ImageComparer.countDifferentPixels(img, previousImage, diffWindow);
			if (diff > diffThreshold) {
				// Kandidat für ein archiv event!
				recordEvent(img);
			}
		}
		// aktuelles bild für den nächsten vergleich sichern!
		previousImage = img;
	}

	/**
	 * Es wurde ein Ereignis detektiert! Das wird nun in der Archivdatei gespeichert.
	 *
	 * @param img BufferedImage
	 */
	private void recordEvent(BufferedImage img) {
		// detecting only adds trace output and does not decide whether anything is recorded.
		if (detecting) {
			DebugTrace.print();
		}
		// Actions bestimmen
		boolean doMail = false;
		boolean doLiveSnapshot = false;
		boolean doFtp = false;
		boolean doSnapshot = false;

		// Zunächst per t-Stamp prüfen, was würden wir alles gern tun
		String tStamp = TmTimestamp.getCurTimeStamp();
		// One timestamp feeds the row, the archive JPEG, the snapshot and the FTP name, so all of
		// them share a base name.
		String tstamp_dateiname = sanitizeFileName(tStamp);
		if (mailEnabled) {
			// Once the period has passed, the window restarts even when the max is used up, so the
			// count caps the sends and not the windows. With period 60 and max 3 there is at most
			// one mail per minute and three in total. mailPeriod * 1000 is int arithmetic and
			// wraps above 2147483 seconds.
			if ((mailStart == null) || (mailStart.getTime() + mailPeriod * 1000) < System.currentTimeMillis()) {
				if (mailMax == -1) {
					doMail = true;
				} else {
					if (mailCount < mailMax) {
						doMail = true;
						mailCount++;
					}
				}
				mailStart = new Date();
			}
		}
		if (snapshotEnabled) {
			if ((snapshotStart == null) || (snapshotStart.getTime() + snapshotPeriod * 1000) < System.currentTimeMillis()) {
				if (snapshotMax == -1) {
					doSnapshot = true;
				} else {
					if (snapshotCount < snapshotMax) {
						doSnapshot = true;
						snapshotCount++;
					}
				}
				snapshotStart = new Date();
			}
		}
		if (ftpEnabled) {
			if ((ftpStart == null) || (ftpStart.getTime() + ftpPeriod * 1000) < System.currentTimeMillis()) {
				if (ftpMax == -1) {
					doFtp = true;
				} else {
					if (ftpCount < ftpMax) {
						doFtp = true;
						ftpCount++;
					}
				}
				ftpStart = new Date();
			}
		}
		// The live snapshot has no flag and no max. Every event after livePeriod has elapsed
		// writes a row, and a period of 0 means every event.
		if ((liveStart == null) || (liveStart.getTime() + livePeriod * 1000) < System.currentTimeMillis()) {
			doLiveSnapshot = true;
			liveStart = new Date();
		}

		// A row and a JPEG are written only when at least one action is due.
		if ((doMail || doLiveSnapshot || doFtp || doSnapshot)) {
			// Erzeuge einen Archiv-Eintrag
			DataboxZeile nze = appContext.newDto();
			nze.set(0, recordId);
			nze.set(1, tStamp);
			nze.set(3, tstamp_dateiname);
			// Columns 4, 5 and 6 record as "J" or "N" which actions this row triggered.
			if (doMail) {
				nze.set(4, "J");
			} else {
				nze.set(4, "N");
			}
			if (doSnapshot) {
				nze.set(5, "J");
			} else {
				nze.set(5, "N");
			}
			if (doFtp) {
				nze.set(6, "J");
			} else {
				nze.set(6, "N");
			}
			nze.set(7, tstamp_dateiname);
			// The JPEG is written before the mail and FTP threads start, because both read the
			// file from this path.
			String pfad = writeJpeg(img, tstamp_dateiname);
			lastSaveTime = new Date();
			appContext.getData().add(3610, nze);
			// folgezeilen in der View anlegen!
			archiveView.addArchiveRow(nze);

			if (doMail) {
				startMailTask(img, pfad, tStamp);
			}
			if (doSnapshot) {
				saveSnapshot(img, tstamp_dateiname);
			}
			if (doFtp) {
				startUpload(img, tstamp_dateiname, pfad);
			}
		}
	}

	/**
	 * Schaltet die Aufnahme um; beim Einschalten werden die Einstellungen neu geladen.
	 */
	public void toggleRecording() {
		// Switching on only takes effect once archiveView is ready. Otherwise saving stays false.
		loadSettings(!this.saving);
	}

	/**
	 * Schaltet die Aufnahme ab.
	 */
	public void resetSettings() {
		loadSettings(false);
	}

	/**
	 * Schaltet die Detektions-Ausgabe um.
	 */
	public void toggleDetection() {
		detecting = !detecting;
		liveView.setDetecting(detecting);
		archiveView.setDetecting(detecting);
	}

	/**
	 * Lade-Prozess wird gestartet.
	 *
	 * @param mitAblauf boolean: true schaltet die Aufnahme ein, false schaltet sie ab
	 */
	private void loadSettings(boolean mitAblauf) {
		// 1. Laden nur, wenn... bzw. ausschalten immer
		if ((mitAblauf) && (!archiveView.isReady())) {
			return; // Daten nicht vollständig geladen
		}

		// 2. machen wir gerade was? oder nicht?
		this.saving = mitAblauf;

		// 3. Parameter für den Bilder-diff Vergleich (nicht persistent)
		this.lastSaveTime = null;
		this.previousImage = null;
		this.minIntervalMs = 10; // Abstand zw speicherungen (unabhängig von Bewegungen)
		this.diffWindow = 100;
		this.diffThreshold = 100;

		// 4. ZUGEHÖRIGE RECORDID holen
		this.recordId = findRecordId();

		// 5. Betriebsweise nach den beiden Einstellpanels
		this.useWindow = archiveView.isTimeWindowEnabled();
		this.windowStart = archiveView.getWindowStart();
		this.windowEnd = archiveView.getWindowEnd();

		// Mail-Einstellungen
		this.mailEnabled = archiveView.isMailEnabled();
		this.mailKey = archiveView.getMailKey();
		this.mailRecipient = archiveView.getMailRecipient();
		this.mailPeriod = archiveView.getMailPeriod();
		this.mailMax = archiveView.getMailMax();
		// Start and count are cleared, so every action may fire at the very next event.
		this.mailStart = null;
		this.mailCount = 0;

		// Snapshot-Einstellungen
		this.snapshotEnabled = archiveView.isSnapshotEnabled();
		this.imageDir = archiveView.getSnapshotDir();
		this.snapshotPeriod = archiveView.getSnapshotPeriod();
		this.snapshotMax = archiveView.getSnapshotMax();
		this.snapshotStart = null;
		this.snapshotCount = 0;

		// FTP Konfiguration
		this.ftpEnabled = archiveView.isFtpEnabled();
		this.ftpKey = archiveView.getFtpKey();
		this.ftpFolder = archiveView.getFtpFolder();
		this.ftpPeriod = archiveView.getFtpPeriod();
		this.ftpMax = archiveView.getFtpMax();
		this.ftpStart = null;
		this.ftpCount = 0;

		// Livesnapshot
		this.livePeriod = archiveView.getLivePeriod();
		this.liveStart = null;

		// 6. SETZE DIE Controls in den Panels
		liveView.setRecording(saving);
		archiveView.setRecording(saving);
	}

	/**
	 * This only changes trace output and the panel display, and it is flipped by toggleDetection.
	 */
	private boolean detecting = false;

	/**
	 * Die Mailkonfiguration holen und dann den Mailsender als thread starten
	 *
	 * @param img BufferedImage
	 * @param filepath String
	 * @param tstamp String
	 */
	private void startMailTask(BufferedImage img, String filepath, String tstamp) {
		// wir benötigen die Mailadresse
		MailNotifier notifier = new MailNotifier(appContext, img, mailKey, mailRecipient, filepath, tstamp);
		notifier.start();
	}

	/**
	 * Bild im Snapshot-Verzeichnis speichern
	 *
	 * @param img BufferedImage
	 * @param tstamp_dateiname String
	 */
	private void saveSnapshot(BufferedImage img, String tstamp_dateiname) {
		String fileName = imageDir + File.separator + tstamp_dateiname + ".jpg";
		ImageSaver imgSaver = new ImageSaver(appContext, img, fileName);
		imgSaver.start();
	}

	/**
	 * Upload starten
	 *
	 * @param img BufferedImage
	 * @param tstamp_dateiname String
	 * @param lokalerDateiname String
	 */
	private void startUpload(BufferedImage img, String tstamp_dateiname, String lokalerDateiname) {
		FtpUploader uploader = new FtpUploader(appContext, img, ftpKey, ftpFolder, tstamp_dateiname, lokalerDateiname);
		uploader.start();
	}

	public String getCameraName() {
		return cameraName;
	}

	public int getCameraIndex() {
		return cameraIndex;
	}

	// ==================################## Hilfsmethoden
	/**
	 * Suche das LivePanel für unseren Recorder.
	 *
	 * @param name String
	 * @param nr int
	 * @return LiveViewPanel
	 */
	private LiveViewPanel findLiveView(String name, int nr) {
		LiveViewPanel res = null;
		for (Iterator<DataboxZeile> it = appContext.getData().getTabelle(3600, 0).getZeilen().iterator(); it.hasNext();) {
			DataboxZeile zeile = it.next();
			if (zeile.get(6).equals(name) && zeile.get(31).equals(nr + "")) {
				// The first matching row wins and later duplicates are ignored.
				res = ((MainWindow) appContext.getGui()).getCameraSetup().getLiveView(zeile);
				break;
			}
		}
		return res;
	}

	/**
	 * Suche das ArchiveViewPanel für unseren Recorder.
	 *
	 * @param name String
	 * @param nr int
	 * @return ArchiveViewPanel
	 */
	private ArchiveViewPanel findArchiveView(String name, int nr) {
		ArchiveViewPanel res = null;
		for (Iterator<DataboxZeile> it = appContext.getData().getTabelle(3600, 0).getZeilen().iterator(); it.hasNext();) {
			DataboxZeile zeile = it.next();
			if (zeile.get(6).equals(name) && zeile.get(31).equals(nr + "")) {
				res = ((MainWindow) appContext.getGui()).getArchiveView(zeile);
				break;
			}
		}
		return res;
	}

	/**
	 * Suche die Kamera-Zeilen-ID für unseren Recorder. Diese ID ist die Basis für alle Archivereignisse einer
	 * Kamera.
	 *
	 * @return String
	 */
	private String findRecordId() {
		// This stays empty when no row matches name and index, and the archive rows then carry an
		// empty id.
		String res = "";
		for (Iterator<DataboxZeile> it = appContext.getData().getTabelle(3600, 0).getZeilen().iterator(); it.hasNext();) {
			DataboxZeile zeile = it.next();
			if (zeile.get(6).equals(cameraName) && zeile.get(31).equals(cameraIndex + "")) {
				res = zeile.getId() + "";
				break;
			}
		}
		return res;
	}

	/**
	 * draw a frame into all panels
	 *
	 * @param img BufferedImage
	 */
	private void drawPanels(final BufferedImage img) {
		// Swing components are changed on the event thread only.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Frames are drawn only into panels that are currently on screen.
				if (liveView != null && liveView.isShowing()) {
					showFrame(img, liveView.getImagePanel());
				}

				if (archiveView != null &&
						archiveView.isShowing()) {
					showFrame(img, archiveView.getImagePanel());
				}
			}
		});
	}

	private static void showFrame(BufferedImage img, JPanel panel) {
		try {
			// OverlayLayout setzen, damit die Komponenten übereinander liegen
			if (!(panel.getLayout() instanceof BorderLayout)) {
				panel.setLayout(new OverlayLayout(panel));
			}

			// resize für die gegebene Fenstergröße
			BufferedImage scaledBi = TmImage.resize(img, panel);
			// The new frame goes to index 0 on top. Each call adds one component and removes at
			// most one, so a panel already at two components stays at two: the new frame and the
			// previous one.
			panel.add(new ScalablePane(scaledBi), 0); // on-Top ist ok
			if (panel.getComponentCount() > 2) {
				panel.remove(2); // lösche den ältesten (rest) panel
			}
			panel.updateUI();
		} catch (Exception ex) {
			// A failing panel is only printed, and the capture loop goes on.
			ex.printStackTrace();
		}
	}

	/**
	 * Alles aufräumen
	 */
	public void stop() {
		// Only flags are set. run leaves the inner loop, closes the camera, sleeps one second and
		// ends.
		running = false;
		capturing = false;
	}

	// Zeitstempel in einen Dateinamen umwandeln
	public static String sanitizeFileName(String fileName) {
		// For example, "12:05:09.7" becomes "120509_7".
		return fileName.replace("-", "").replace(" ", "_").replace(":", "").replace(".", "_");
	}

	private String writeJpeg(BufferedImage img, String fdateiname) {
		String bilderfolder = appContext.getImageVerz();

		File f = new File(bilderfolder);
		// The folder is created when missing. The path is returned even if the write fails, so the
		// file may not exist.
		f.mkdirs();
		bilderfolder = "" + f;

		String fileName = bilderfolder + File.separator + fdateiname + ".jpg";
		f = new File(fileName);
		try {
			ImageIO.write(img, "jpg", f);
		} catch (IOException ex) {
			Logger.getLogger(VideoRecorder.class.getName()).log(Level.SEVERE, null, ex);
			TmLog.log("Error2: " + ex);
		}
		return fileName;
	}
}
