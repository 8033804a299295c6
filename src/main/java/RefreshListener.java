/**
 * Calls refresh on its menu for each event it handles, whatever the event.
 */
final class RefreshListener
implements Listener {
    private final Menu menu;

    RefreshListener(Menu menu) {
        this.menu = menu;
    }

    @Override
    public final void handle(Event event) {
        this.menu.refresh();
    }
}
