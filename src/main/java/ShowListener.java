/**
 * Calls show on its menu for each event it handles, whatever the event.
 */
final class ShowListener
implements Listener {
    private final Menu menu;

    ShowListener(Menu menu) {
        this.menu = menu;
    }

    @Override
    public final void handle(Event event) {
        this.menu.show();
    }
}
