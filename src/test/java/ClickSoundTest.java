/*
 * Presses the "^" key and follows the MediaPlayerHolder that the click creates through its private
 * fields: first held in activePlayers with a player, then within the wait dropped from the list,
 * marked closed and with its player cleared.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ClickSoundTest {
    @Test
    public void keyPressPlaysTheClickToItsEndThenClosesIt() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: \n");
        Program.press(canvas, "^");
        Vector held = (Vector)Program.field(MediaPlayerHolder.class, null, "activePlayers");
        Object holder = held.lastElement();
        assertNotNull(Program.field(MediaPlayerHolder.class, holder, "player"));
        // Up to 50 polls of 100 ms give the click 5 seconds to finish.
        for (int i = 0; i < 50 && held.contains(holder); i++) {
            Thread.sleep(100);
        }
        assertFalse(held.contains(holder));
        assertTrue(((Boolean)Program.field(MediaPlayerHolder.class, holder, "closed")).booleanValue());
        assertNull(Program.field(MediaPlayerHolder.class, holder, "player"));
    }
}
