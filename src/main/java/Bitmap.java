import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap over an Image.
 */
public class Bitmap {
    private Image image;

    Bitmap(Image image) {
        this.image = image;
    }

    public static Bitmap decode(byte[] data, int offset, int length) {
        return new Bitmap(Image.createImage(data, offset, length));
    }

    // filled with the ARGB colour
    public static Bitmap create(int width, int height, int color) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        // true keeps the alpha byte of color, so a colour 0x00xxxxxx gives a fully transparent
        // bitmap.
        return new Bitmap(Image.createRGBImage(pixels, width, height, true));
    }

    /**
     * ARGB values row by row, width entries per row.
     */
    private int[] getPixels() {
        int[] pixels = new int[this.getWidth() * this.getHeight()];
        this.image.getRGB(pixels, 0, this.getWidth(), 0, 0, this.getWidth(), this.getHeight());
        return pixels;
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    protected void drawTo(Graphics g, Object surface, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // copies length pixels of row y from column x into buffer at start
    void renderPixels(int[] buffer, int start, int stride, int x, int y, int length) {
        this.image.getRGB(buffer, start, stride, x, y, length, 1);
    }

    // the rectangle, mirrored left to right when flip
    public Bitmap getRegion(int x, int y, int width, int height, boolean flip) {
        return new Bitmap(Image.createImage(this.image, x, y, width, height, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE));
    }

    // the index-th square frame of a strip laid left to right
    public Bitmap getFrame(int index) {
        // Frames are as wide as the strip is high. For example, a 96x32 strip holds 3 frames, and
        // frame 2 starts at x = 64.
        int size = this.getHeight();
        return this.getRegion(index * size, 0, size, size, false);
    }

    // the index-th square tile of a strip laid top to bottom
    public Bitmap getSlice(int index) {
        int size = this.getWidth();
        return this.getRegion(0, index * size, size, size, false);
    }

    public Bitmap getColumn(int index) {
        return this.getRegion(index, 0, 1, this.getHeight(), false);
    }

    public Bitmap getSection(int startY, int endY) {
        return this.getRegion(0, startY, this.getWidth(), endY - startY, false);
    }

    // mode 0 paints every visible pixel in the replacement colour, keeping its alpha;
    // mode 1 fills the fully transparent pixels with it
    public Bitmap withPalette(byte mode, int replacement) {
        int[] pixels = this.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift gives 0..255. A signed shift would give -1 for an opaque pixel.
            int alpha = pixels[i] >>> 24;
            if (mode == 0 && alpha != 0) {
                pixels[i] = (pixels[i] & 0xFF000000) | (replacement & 0xFFFFFF);
            } else if (mode == 1 && alpha == 0) {
                pixels[i] = replacement;
            }
        }
        return new Bitmap(Image.createRGBImage(pixels, this.getWidth(), this.getHeight(), true));
    }

    // resizes this bitmap to the nearest pixel
    public void scaleTo(int newWidth, int newHeight) {
        int width = this.getWidth();
        int height = this.getHeight();
        int[] pixels = this.getPixels();
        int[] scaled = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // Nearest source pixel by integer division. For example, 4 wide scaled to 2 wide
                // reads source columns 0 and 2.
                scaled[y * newWidth + x] = pixels[y * height / newHeight * width + x * width / newWidth];
            }
        }
        // Replaces this bitmap's image in place. getRegion and withPalette instead return new
        // bitmaps.
        this.image = Image.createRGBImage(scaled, newWidth, newHeight, true);
    }

    // whether any pixel is not fully opaque
    public boolean hasAlpha() {
        int[] pixels = this.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] >>> 24 != 0xFF) {
                return true;
            }
        }
        return false;
    }
}
