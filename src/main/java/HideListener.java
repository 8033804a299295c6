/**
 * Calls hide on its menu for each event it handles, whatever the event.
 */
final class HideListener
implements Listener {
    private final Menu menu;

    HideListener(Menu menu) {
        this.menu = menu;
    }

    @Override
    public final void handle(Event event) {
        this.menu.hide();
    }
}
