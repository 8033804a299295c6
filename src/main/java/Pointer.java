/**
 * Where the pointer is.
 */
final class Pointer {
    /**
     * Set by ViewPort.keyAt on each press, drag and release, in canvas pixels.
     */
    int x;
    int y;
}
