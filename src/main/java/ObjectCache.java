import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Keeps objects under keys, weakly: an object that nothing else holds may be let go.
 */
final class ObjectCache {
    private static ObjectCache instance;
    private final Hashtable entries = new Hashtable();
    private int nextKey;

    static synchronized ObjectCache getInstance() {
        if (instance == null) {
            instance = new ObjectCache();
        }
        return instance;
    }

    synchronized Object put(Object value) {
        // Each put gets a new key, even for an object already held.
        Integer key = new Integer(this.nextKey++);
        // The entry stays after its object is let go; get then gives null.
        this.entries.put(key, new WeakReference(value));
        return key;
    }

    // the object, or null once the cache has let it go
    synchronized Object get(Object key) {
        WeakReference reference = (WeakReference)this.entries.get(key);
        return reference == null ? null : reference.get();
    }
}
