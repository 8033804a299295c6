import javax.microedition.lcdui.Graphics;

/**
 * Follows the ViewPort: the key under the pointer and each paint.
 */
interface ViewListener {
    /**
     * Called with the key under a press or drag.
     */
    void onTargetChanged(Widget widget);

    /**
     * Called last in ViewPort.paint, so it draws over the keys.
     */
    void onRender(Graphics g, Pointer pointer);
}
