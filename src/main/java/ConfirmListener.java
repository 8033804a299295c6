/**
 * Forwards each handled event to its menu's confirm action, ignoring the event itself.
 */
final class ConfirmListener
implements Listener {
    private final Menu menu;

    ConfirmListener(Menu menu) {
        this.menu = menu;
    }

    @Override
    public final void handle(Event event) {
        this.menu.confirm();
    }
}
