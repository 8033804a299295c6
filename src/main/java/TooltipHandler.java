/*
 * Shows one tooltip label above whichever widget the view reports as targeted, painting it during
 * the view's render pass. Each move repaints the old and new label areas with a 2-pixel margin,
 * and hide stops painting until the next target change.
 */
import javax.microedition.lcdui.Graphics;

final class TooltipHandler
implements ViewListener {
    private final ViewPort canvas;
    private TextLabel label;
    private boolean visible;

    public TooltipHandler(ViewPort viewPort) {
        this.visible = true;
        this.canvas = viewPort;
        this.label = new TextLabel();
        this.label.setStyle("VKBtooltip");
    }

    @Override
    public final void onTargetChanged(Widget widget) {
        // The same text while shown means the label is already in place, so nothing is repainted.
        if (this.visible && this.label.getText().equals(widget.getText())) {
            return;
        }
        this.visible = true;
        // repaint the area of the old tooltip
        this.canvas.repaintArea(this.label.getX() - 2, this.label.getY() - 2, this.label.getFullWidth() + 4, this.label.getFullHeight() + 4);
        this.label.setText(widget.getText());
        this.label.setWidth(this.label.getTextWidth());
        // center above the widget
        this.label.setX(widget.getX() + (widget.getWidth() - this.label.getWidth()) / 2);
        // Raises the label by four thirds of its full height: at height 15 its top sits 20 pixels
        // above the widget.
        this.label.setY(widget.getY() - (this.label.getFullHeight() << 2) / 3);
        this.canvas.repaintArea(this.label.getX() - 2, this.label.getY() - 2, this.label.getFullWidth() + 4, this.label.getFullHeight() + 4);
    }

    @Override
    public final void onRender(Graphics g, Pointer pointer) {
        if (this.visible) {
            this.label.paint(g);
        }
    }

    /**
     * After hiding, the next target change shows the label again, even with the same text.
     */
    static void hide(TooltipHandler handler) {
        handler.visible = false;
        handler.canvas.repaint();
    }
}
