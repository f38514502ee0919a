/*
 * Listens to a clip's line events and closes that clip once a STOP event arrives, releasing the
 * line after playback.
 */
package dorterix.sound;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Schliesst den Clip, sobald die Wiedergabe stoppt.
 */
class ClipCloser implements LineListener {

    final Clip clip;

    ClipCloser(Clip clip) {
        this.clip = clip;
    }

    @Override
    public void update(LineEvent le) {
        if (le.getType() == LineEvent.Type.STOP) {
            clip.close();
        }
    }

}
