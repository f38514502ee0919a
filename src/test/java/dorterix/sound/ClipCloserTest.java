/*
 * Checks that ClipCloser closes its clip only on a STOP event. A dynamic proxy implementing Clip
 * records every method name and returns null, so the test sees exactly which calls the closer
 * makes.
 */
package dorterix.sound;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.junit.Test;

public class ClipCloserTest {

    @Test
    public void schliesstDenClipErstWennErStoppt() {
        List<String> aufrufe = new ArrayList<String>();
        Clip clip = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class},
                (proxy, methode, args) -> {
                    aufrufe.add(methode.getName());
                    return null;
                });
        ClipCloser closer = new ClipCloser(clip);
        closer.update(new LineEvent(clip, LineEvent.Type.START, 0));
        // A START event must leave the clip untouched.
        assertEquals(Arrays.asList(), aufrufe);
        closer.update(new LineEvent(clip, LineEvent.Type.STOP, 0));
        // STOP must lead to exactly one call, close.
        assertEquals(Arrays.asList("close"), aufrufe);
    }
}
