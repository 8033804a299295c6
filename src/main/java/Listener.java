/**
 * Handles the press of a key.
 */
interface Listener {
    /**
     * Each of the seven keys in MainMidlet has its own Listener.
     */
    void handle(Event event);
}
