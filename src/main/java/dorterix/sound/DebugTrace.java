/*
 * Reports a detection by logging a line and playing a short tone. The static block computes the
 * tone once as signed 8-bit mono samples. Each print opens a fresh Clip and hands it to a
 * ClipCloser listener, which closes it again.
 */
package dorterix.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import tmtemplate.tmUtils.TmLog;

/**
 * Detektions-Ausgabe: eine Trace-Zeile und ein kurzer Ton je Ereignis.
 */
public class DebugTrace {

    /** Abtastrate des Tons. */
    private static final float RATE = 8000f;
    /** 0,2 s Sinus mit 880 Hz, 8 Bit mono. */
    private static final byte[] TON = new byte[(int) RATE / 5];

    static {
        for (int i = 0; i < TON.length; i++) {
            // RATE/5 gives 1600 samples, which last 0.2 s at 8000 Hz; amplitude 100 stays inside
            // the signed byte range -128..127.
            TON[i] = (byte) (Math.sin(2 * Math.PI * 880 * i / RATE) * 100);
        }
    }

    public static void print() {
        TmLog.log("Bewegung erkannt");
        try {
            Clip clip = AudioSystem.getClip();
            clip.addLineListener(new ClipCloser(clip));
            // The format, signed and little-endian with 8 bits and one channel, matches how the
            // samples were written.
            clip.open(new AudioFormat(RATE, 8, 1, true, false), TON, 0, TON.length);
            clip.start();
        } catch (Exception e) {
            // ohne Audioleitung kein Ton, die Aufnahme laeuft weiter
            TmLog.log("Kein Ton: " + e);
        }
    }
}
