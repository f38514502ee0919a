/*
 * Keeps one VideoRecorder for each connected camera that has a matching row in camera table 3600.
 * A polling thread lists the cameras every second and numbers cameras of the same name 0, 1, 2 in
 * list order. It starts a recorder when a row exists but no recorder does, and stops it when the
 * row is gone. Recorders whose camera is no longer listed are also stopped. Recorders and rows are
 * matched by camera name (column 6) and index (column 31). GUI calls find a recorder by its row
 * and forward the toggles.
 */
package dorterix.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dorterix.AppContext;

import tmtemplate.databox.DataboxZeile;
import tmtemplate.tmUtils.TmLog;

public class VideoWatcher implements Runnable {

	private AppContext appContext;
	/**
	 * Copy-on-write iterators walk a snapshot, so the polling thread can remove entries inside its
	 * loops while GUI calls iterate at the same time.
	 */
	private List<VideoRecorder> recorders = new CopyOnWriteArrayList<VideoRecorder>();
	private volatile boolean running = true;

	public VideoWatcher(AppContext ac) {
		this.appContext = ac;
		Thread t = new Thread(this);
		t.start();
	}

	public void run() {
		try {
			while (running) {
				// Counts are rebuilt on every pass, so the index depends on list order: cameras
				// "Cam", "Cam" get indexes 0 and 1.
				Map<String, Integer> countnames = new HashMap<String, Integer>();
				List<CameraInfo> cameras = CameraDevice.listCameras();
				List<VideoRecorder> seen = new ArrayList<VideoRecorder>();
				for (Iterator<CameraInfo> it = cameras.iterator(); it.hasNext();) {
					CameraInfo ci = it.next();
					String name = ci.name;
					Integer nr = nextCount(countnames, name);

					VideoRecorder recorder = findRecorder(name, nr);
					if (recorder == null && rowExists(name, nr)) {
						// The VideoRecorder constructor already starts its capture thread.
						recorder = new VideoRecorder(appContext, ci, nr);
						recorders.add(recorder);
					} else if (recorder != null && !rowExists(name, nr)) {
						// stop only clears the recorder's flags, so its thread finishes its
						// current step before ending.
						recorder.stop();
						recorders.remove(recorder);
					} else if (recorder != null && recorder.getCameraIndex() == -1) {
						recorders.remove(recorder);
					}
					// The recorder may be null here, or may already be removed. The sweep below
					// checks only recorders still in the list, so neither case affects it.
					seen.add(recorder);
				}
				// A recorder whose camera is no longer listed is stopped and dropped.
				for (Iterator<VideoRecorder> it = recorders.iterator(); it.hasNext();) {
					VideoRecorder rec = it.next();
					if (!seen.contains(rec)) {
						rec.stop();
						recorders.remove(rec);
					}
				}
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TmLog.log(e.toString());
		}
	}

	// laufende Nummer für Kameras mit gleichem Namen
	private Integer nextCount(Map<String, Integer> map, String name) {
		// The first occurrence of a name gets 0 and each later one gets one more: names A, B, A
		// give 0, 0, 1.
		Integer p = map.get(name);
		if (p == null) {
			map.put(name, p = 0);
		} else {
			map.put(name, p = p + 1);
		}
		return p;
	}

	private boolean rowExists(String name, int nr) {
		for (Iterator<DataboxZeile> it = appContext.getData().getTabelle(3600, 0).getZeilen().iterator(); it.hasNext();) {
			DataboxZeile zeile = it.next();
			// The index is compared as text: nr 1 matches "1" but not "01".
			if (zeile.get(6).equals(name) && zeile.get(31).equals(nr + "")) {
				return true;
			}
		}
		return false;
	}

	private VideoRecorder findRecorder(String name, int nr) {
		for (Iterator<VideoRecorder> it = recorders.iterator(); it.hasNext();) {
			VideoRecorder rec = it.next();
			if (rec.getCameraName().equals(name) && rec.getCameraIndex() == nr) {
				return rec;
			}
		}
		return null;
	}

	/**
	 * Aufnahme umschalten; beim Einschalten gelten die geänderten Einstellungen
	 * 
	 * @param row DataboxZeile
	 */
	public void toggleRecording(DataboxZeile row) {
		VideoRecorder recorder = findRecorderFor(row);
		if (recorder != null) {
			recorder.toggleRecording();
		}
	}

	public void toggleDetection(DataboxZeile row) {
		VideoRecorder recorder = findRecorderFor(row);
		if (recorder != null) {
			recorder.toggleDetection();
		}
	}

	/**
	 * Returns null when no recorder matches, and the toggle methods then do nothing.
	 */
	public VideoRecorder findRecorderFor(DataboxZeile row) {
		for (Iterator<VideoRecorder> it = recorders.iterator(); it.hasNext();) {
			VideoRecorder rec = it.next();
			// Name and index (column 31) together pick the camera among those of one name.
			if (rec.getCameraName().equals(row.get(6)) && row.get(31).equals(rec.getCameraIndex() + "")) {
				return rec;
			}
		}
		return null;
	}

	public void stopAll() {
		// Stop alle Threads!
		System.out.println("Stop al threads.");
		// stop only sets flags, so each thread ends on its own, the polling thread after its pass.
		running = false;
		for (Iterator<VideoRecorder> it = recorders.iterator(); it.hasNext();) {
			VideoRecorder rec = it.next();
			rec.stop();
		}
	}

	public void reloadAll() {
		// Each recorder looks up its live and archive panels again.
		for (Iterator<VideoRecorder> it = recorders.iterator(); it.hasNext();) {
			VideoRecorder rec = it.next();
			rec.findPanels();
		}
	}
}
