/*
 * A key on screen: a rectangle, its text and the Listener it calls. paint draws a white box with a
 * black frame and the text centred. press wraps the key in an Event and calls the listener at
 * once, on the caller's thread.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A key on the screen: a framed box with its text. When pressed it hands an Event to its Listener.
 */
class Widget {
    String text;
    int x;
    int y;
    int width;
    int height;
    private final Listener listener;

    Widget(String text, int x, int y, int width, int height, Listener listener) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    final String getText() {
        return this.text;
    }

    final int getX() {
        return this.x;
    }

    final int getY() {
        return this.y;
    }

    final int getWidth() {
        return this.width;
    }

    /**
     * Not final, so TextLabel can work out its height from the font.
     */
    int getHeight() {
        return this.height;
    }

    void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(0);
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        // The text is centred vertically: height 20 with a 14-pixel font puts its top at y + 3.
        g.drawString(this.text, this.x + this.width / 2, this.y + (this.height - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    final void press() {
        this.listener.handle(new Event(this));
    }
}
