/**
 * Calls previous on its menu for each event it handles, whatever the event.
 */
final class PreviousListener
implements Listener {
    private final Menu menu;

    PreviousListener(Menu menu) {
        this.menu = menu;
    }

    @Override
    public final void handle(Event event) {
        this.menu.previous();
    }
}
