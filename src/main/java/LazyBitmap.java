/*
 * Stands in for a Bitmap given as encoded bytes, decoding them only when a drawing or size query
 * needs the image and forwarding those calls to the result. The decoded bitmap is put in the
 * shared ObjectCache, and each later use asks the cache again, decoding anew if it has nothing for
 * the key. pin holds a direct reference that bypasses the cache until unpin hands it back. Width
 * and height are remembered after their first query.
 */
import javax.microedition.lcdui.Graphics;

public final class LazyBitmap
extends Bitmap {
    /**
     * Encoded bytes, kept so the image can be decoded again whenever the cache has nothing.
     */
    private byte[] data;
    /**
     * -1 until the first size query, then the decoded bitmap's size.
     */
    private int cachedWidth;
    private int cachedHeight;
    private boolean isFrozen;
    private boolean cachedTransparency;
    /**
     * Key from ObjectCache.put for the last decoded result; null until the first decode.
     */
    private Object cacheKey;
    private Bitmap resolved;
    private boolean keepResolved;

    private LazyBitmap(byte[] imageData) {
        super(null);
        this.cachedWidth = -1;
        this.cachedHeight = -1;
        this.isFrozen = false;
        this.cachedTransparency = false;
        this.data = imageData;
    }

    /**
     * Rejects null here, so a missing image fails at once instead of at first use.
     */
    public static LazyBitmap wrap(byte[] imageData) {
        if (imageData == null) {
            throw new NullPointerException();
        }
        return new LazyBitmap(imageData);
    }

    /**
     * Uses the pinned bitmap if there is one, otherwise the cached or newly decoded one, which is
     * kept only while pinned.
     */
    private Bitmap resolve() {
        if (this.resolved != null) {
            return this.resolved;
        }
        Bitmap result = this.loadDelegate();
        if (this.keepResolved) {
            this.resolved = result;
        }
        return result;
    }

    private Bitmap loadDelegate() {
        Bitmap cached;
        if (this.cacheKey != null && (cached = (Bitmap)ObjectCache.getInstance().get(this.cacheKey)) != null) {
            return cached;
        }
        Bitmap result;
        try {
            result = Bitmap.decode(this.data, 0, this.data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            // small placeholder when the data cannot be decoded
            result = Bitmap.create(5, 5, -1);
        }
        // Each decode, the placeholder included, is stored under a new key that replaces the old
        // one.
        this.cacheKey = ObjectCache.getInstance().put(result);
        return result;
    }

    /**
     * Holds the bitmap at once if the cache still has it; otherwise the next use decodes it and
     * keeps it.
     */
    public final void pin() {
        this.keepResolved = true;
        if (this.cacheKey != null) {
            this.resolved = (Bitmap)ObjectCache.getInstance().get(this.cacheKey);
        }
    }

    /**
     * Puts the held bitmap back when the cache no longer has it under the key, so it is not
     * decoded again, then drops the reference.
     */
    public final void unpin() {
        if (this.resolved != null && (this.cacheKey == null || ObjectCache.getInstance().get(this.cacheKey) == null)) {
            this.cacheKey = ObjectCache.getInstance().put(this.resolved);
        }
        this.keepResolved = false;
        this.resolved = null;
    }

    public final Bitmap getRegion(int srcX, int srcY, int width, int height, boolean flip) {
        return this.resolve().getRegion(srcX, srcY, width, height, flip);
    }

    public final Bitmap getFrame(int index) {
        return this.resolve().getFrame(index);
    }

    public final Bitmap withPalette(byte mode, int replacement) {
        return this.resolve().withPalette(mode, replacement);
    }

    /**
     * getPalette and isOpaque answer without decoding.
     */
    public final Graphics getPalette() {
        return null;
    }

    public final int getWidth() {
        if (this.cachedWidth >= 0) {
            return this.cachedWidth;
        }
        this.cachedWidth = this.resolve().getWidth();
        return this.cachedWidth;
    }

    public final int getHeight() {
        if (this.cachedHeight >= 0) {
            return this.cachedHeight;
        }
        this.cachedHeight = this.resolve().getHeight();
        return this.cachedHeight;
    }

    protected final void drawTo(Graphics c, Object surface, int x, int y) {
        this.resolve().drawTo(c, surface, x, y);
    }

    final void renderPixels(int[] buffer, int start, int stride, int bufX, int bufY, int length) {
        this.resolve().renderPixels(buffer, start, stride, bufX, bufY, length);
    }

    public final Bitmap getSlice(int sliceIndex) {
        return this.resolve().getSlice(sliceIndex);
    }

    public final Bitmap getColumn(int columnIndex) {
        return this.resolve().getColumn(columnIndex);
    }

    public final Bitmap getSection(int startY, int endY) {
        return this.resolve().getSection(startY, endY);
    }

    public final void scaleTo(int newWidth, int newHeight) {
        this.resolve().scaleTo(newWidth, newHeight);
    }

    public final boolean isOpaque() {
        return false;
    }

    public final boolean hasAlpha() {
        this.cachedTransparency = this.resolve().hasAlpha();
        return this.cachedTransparency;
    }
}
