/**
 * What was pressed: the key.
 */
final class Event {
    final Widget widget;

    /**
     * The pressed key. It is set once and never changes.
     */
    Event(Widget widget) {
        this.widget = widget;
    }
}
