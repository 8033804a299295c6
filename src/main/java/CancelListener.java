/**
 * Forwards each handled event to its menu's cancel action, ignoring the event itself.
 */
final class CancelListener
implements Listener {
    private final Menu menu;

    CancelListener(Menu menu) {
        this.menu = menu;
    }

    @Override
    public final void handle(Event event) {
        this.menu.cancel();
    }
}
