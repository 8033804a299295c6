import javax.microedition.lcdui.Image;

/**
 * One decoded frame of a GIF and how long it shows, in milliseconds.
 */
final class Frame {
    final Image image;
    final int delay;

    /**
     * delay is kept as given. GifDecoder passes the control-extension value times ten.
     */
    Frame(Image image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
