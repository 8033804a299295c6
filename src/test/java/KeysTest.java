/*
 * Checks the tooltip shown over a pressed key and what each menu key does to the selection, the
 * drawn menu and the URL opened, by counting colours in painted frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class KeysTest {
    private static final int TOOLTIP = 0xFFFFC0;
    private static final int SELECTED = 0x000080;

    @Test
    public void pressShowsTheKeyLabelAboveItOnEveryPress() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: \n");
        Widget key = Program.key(canvas, "OK");
        int x = key.getX() + key.getWidth() / 2;
        int y = key.getY() + key.getHeight() / 2;
        for (int press = 0; press < 2; press++) {
            canvas.pointerPressed(x, y);
            // The tooltip colour must lie in the 30-pixel band above the key, widened by 10 on
            // each side, and nowhere above that band.
            assertTrue(Program.count(canvas, TOOLTIP, key.getX() - 10, key.getY() - 30, key.getWidth() + 20, 30) > 0);
            assertEquals(0, Program.count(canvas, TOOLTIP, 0, 0, canvas.getWidth(), key.getY() - 30));
            canvas.pointerReleased(x, y);
            // After the release no tooltip pixel is left anywhere.
            assertEquals(0, Program.count(canvas, TOOLTIP, 0, 0, canvas.getWidth(), canvas.getHeight()));
        }
    }

    @Test
    public void menuKeysRunTheirActions() throws Exception {
        final Vector opened = new Vector();
        // Collects the text of every message the host shows; the test expects the opened URL at
        // the end of the last one.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                opened.addElement(text);
            }
        });
        AdCanvas canvas = Program.start("IA-X-appID: menu\nIA-X-distID: 7\n");
        Program.press(canvas, "+");
        Program.press(canvas, "+");
        assertEquals(4, canvas.adItems.size());
        String newest = (String)canvas.adItems.elementAt(1);
        String older = (String)canvas.adItems.elementAt(3);
        // adItems is newest first, and the test expects the newer URL to compare greater.
        assertTrue(newest + " " + older, newest.compareTo(older) > 0);

        Program.press(canvas, ">");
        assertEquals(1, canvas.menu.selected);
        Program.press(canvas, ">");
        // With two banners ">" wraps: (1 + 1 + 2) % 2 = 0; then "<" gives (0 - 1 + 2) % 2 = 1.
        assertEquals(0, canvas.menu.selected);
        Program.press(canvas, "<");
        assertEquals(1, canvas.menu.selected);

        Program.press(canvas, "v");
        int line = canvas.getHeight() / 10;
        // Looks in the top fifth of the screen for the selected row's navy, since the selection is
        // the second menu line.
        assertTrue(Program.count(canvas, SELECTED, 0, 0, canvas.getWidth(), 2 * line) > 0);
        Program.press(canvas, "OK");
        Thread.sleep(200);
        // OK with selection 1 opens the older banner's URL.
        assertTrue(opened.toString(), opened.lastElement().toString().endsWith(older));

        Program.press(canvas, "X");
        assertFalse(canvas.menu.shown);
        // "X" hides the menu and resets the selection to 0.
        assertEquals(0, canvas.menu.selected);
        Program.press(canvas, "v");
        assertTrue(canvas.menu.shown);
        Program.press(canvas, "^");
        assertFalse(canvas.menu.shown);
        assertEquals(0, Program.count(canvas, SELECTED, 0, 0, canvas.getWidth(), canvas.getHeight()));
    }
}
