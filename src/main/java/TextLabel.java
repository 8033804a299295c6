/*
 * A Widget with no listener, whose text, place and width are set after it is built. When it has a
 * style it is painted as a pale box with a black frame, 2 pixels wider on each side than its text
 * area. Its height comes from the default font and not from the height field.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Widget for text. A styled label is drawn as a filled, framed box with a small padding.
 */
final class TextLabel
extends Widget {
    private static final int PADDING = 2;
    private String style;

    TextLabel() {
        // Starts with empty text, at the origin, with zero size; the setters fill these in later.
        super("", 0, 0, 0, 0, null);
    }

    void setText(String text) {
        this.text = text;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setStyle(String style) {
        this.style = style;
    }

    int getTextWidth() {
        return Font.getDefaultFont().stringWidth(this.text);
    }

    /**
     * Overrides Widget.getHeight, so the label is always one default-font line tall.
     */
    int getHeight() {
        return Font.getDefaultFont().getHeight();
    }

    private int getPadding() {
        // Any style that is not null, whatever its value, gives the padding of 2.
        return this.style == null ? 0 : PADDING;
    }

    int getFullWidth() {
        // For example, width 40 with a style gives 40 + 2 * 2 = 44; without a style it stays 40.
        return this.width + 2 * this.getPadding();
    }

    int getFullHeight() {
        return this.getHeight() + 2 * this.getPadding();
    }

    void paint(Graphics g) {
        // Empty text paints nothing, not even the styled box.
        if (this.text.length() == 0) {
            return;
        }
        if (this.style != null) {
            g.setColor(0xFFFFC0);
            g.fillRect(this.x, this.y, this.getFullWidth(), this.getFullHeight());
            g.setColor(0);
            // drawRect covers width + 1 pixels, so the -1 keeps the frame inside the filled box.
            g.drawRect(this.x, this.y, this.getFullWidth() - 1, this.getFullHeight() - 1);
        }
        g.setColor(0);
        g.drawString(this.text, this.x + this.getPadding(), this.y + this.getPadding(), Graphics.TOP | Graphics.LEFT);
    }
}
