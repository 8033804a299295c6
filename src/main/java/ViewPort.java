/*
 * A Canvas base class that paints, in order, the background, the subclass's view, every key and
 * then the tooltip, so keys lie over the view and the tooltip over the keys. A pointer press or
 * drag finds the key under the pointer and points the tooltip at it. A release over a key plays a
 * click and runs that key's action, and the tooltip is hidden on every release. The background
 * bytes are read once and wrapped in a LazyBitmap, which is pinned while the canvas is shown and
 * unpinned while it is hidden.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * A Canvas that holds the on-screen keys and shows the key tooltip over them.
 */
abstract class ViewPort
extends Canvas {
    /**
     * Hit-tested and painted in the order they were added, so on overlap the first key added wins
     * the pointer.
     */
    final Vector keys = new Vector();
    final TooltipHandler tooltip;
    final LazyBitmap background;
    /**
     * One object reused for every pointer event: keyAt stores the last coordinates here, even on a
     * miss, and the tooltip reads them at each paint.
     */
    private final Pointer pointer = new Pointer();

    ViewPort() {
        this.tooltip = new TooltipHandler(this);
        this.background = LazyBitmap.wrap(readResource("/background.png"));
    }

    final void repaintArea(int x, int y, int width, int height) {
        this.repaint(x, y, width, height);
    }

    // paints what the screen shows between the background and the keys
    abstract void paintView(Graphics g);

    protected final void paint(Graphics g) {
        this.background.drawTo(g, null, 0, 0);
        this.paintView(g);
        for (int i = 0; i < this.keys.size(); i++) {
            ((Widget)this.keys.elementAt(i)).paint(g);
        }
        this.tooltip.onRender(g, this.pointer);
    }

    protected void showNotify() {
        // While pinned the decoded background is kept; LazyBitmapTest shows that once unpinned it
        // can be collected and is decoded again on the next draw.
        this.background.pin();
    }

    protected void hideNotify() {
        this.background.unpin();
    }

    protected void pointerPressed(int x, int y) {
        Widget key = this.keyAt(x, y);
        // A press outside every key leaves the tooltip as it was.
        if (key != null) {
            this.tooltip.onTargetChanged(key);
        }
    }

    protected void pointerDragged(int x, int y) {
        // Dragging moves the tooltip to whichever key is under the pointer now.
        this.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        Widget key = this.keyAt(x, y);
        // The action runs for the key under the release point, which can differ from the key first
        // pressed.
        if (key != null) {
            playClick();
            key.press();
        }
        TooltipHandler.hide(this.tooltip);
    }

    private Widget keyAt(int x, int y) {
        this.pointer.x = x;
        this.pointer.y = y;
        for (int i = 0; i < this.keys.size(); i++) {
            Widget key = (Widget)this.keys.elementAt(i);
            // The bounds are half-open: a key at x 25 with width 25 takes columns 25 to 49, and
            // column 50 goes to the next key.
            if (x >= key.getX() && x < key.getX() + key.getWidth() && y >= key.getY() && y < key.getY() + key.getHeight()) {
                return key;
            }
        }
        return null;
    }

    private static void playClick() {
        try {
            // A new player is made for each click and handed to MediaPlayerHolder; ClickSoundTest
            // checks that it closes it once the sound ends.
            new MediaPlayerHolder(Manager.createPlayer(ViewPort.class.getResourceAsStream("/click.wav"), "audio/x-wav")).start();
        } catch (Exception e) {
            // a sound that cannot be made does not stop the key's action
            e.printStackTrace();
        }
    }

    private static byte[] readResource(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = ViewPort.class.getResourceAsStream(name);
            byte[] buffer = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until read returns -1.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
