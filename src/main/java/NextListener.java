/**
 * Calls next on its menu for each event it handles, whatever the event.
 */
final class NextListener
implements Listener {
    private final Menu menu;

    NextListener(Menu menu) {
        this.menu = menu;
    }

    @Override
    public final void handle(Event event) {
        this.menu.next();
    }
}
