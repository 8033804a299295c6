/*
 * Checks that the canvas background is decoded once, kept while pinned even across a garbage
 * collection, and after hideNotify collected and decoded again under a new cache key. Also checks
 * that bytes that do not decode give a 5 by 5 placeholder, and traces Bitmap's regions, frames,
 * slices, columns, sections, palette modes, alpha test and scaling on small grids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LazyBitmapTest {
    private static final int BACKGROUND = 0xE0E0E0;

    @Test
    public void backgroundIsDecodedOnceKeptWhilePinnedAndDecodedAgainOnceLetGo() throws Exception {
        AdCanvas canvas = Program.start("IA-X-appID: \n");
        // the host shows and paints the canvas on its own thread: wait until that has pinned the background
        for (int i = 0; i < 50 && Program.field(LazyBitmap.class, canvas.background, "resolved") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(BACKGROUND, Program.pixel(canvas, 2, 130));
        Object key = Program.field(LazyBitmap.class, canvas.background, "cacheKey");
        // While pinned, a collection must neither clear the cache entry nor change the key.
        System.gc();
        assertEquals(BACKGROUND, Program.pixel(canvas, 2, 130));
        assertEquals(key, Program.field(LazyBitmap.class, canvas.background, "cacheKey"));
        assertNotNull(ObjectCache.getInstance().get(key));

        canvas.hideNotify();
        // Up to 50 rounds of collection and 20 ms sleeps, until the weak reference in ObjectCache
        // is cleared.
        for (int i = 0; i < 50 && ObjectCache.getInstance().get(key) != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ObjectCache.getInstance().get(key));
        // Painting after the loss still shows the background, decoded anew under a different key.
        assertEquals(BACKGROUND, Program.pixel(canvas, 2, 130));
        assertFalse(key.equals(Program.field(LazyBitmap.class, canvas.background, "cacheKey")));
    }

    @Test
    public void bytesThatDoNotDecodeGiveThePlaceholder() {
        LazyBitmap bitmap = LazyBitmap.wrap(new byte[] {1, 2, 3});
        assertEquals(5, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Reads one row at a time through renderPixels, row y landing at offset y * width.
            bitmap.renderPixels(pixels, y * bitmap.getWidth(), bitmap.getWidth(), 0, y, bitmap.getWidth());
        }
        return pixels;
    }

    @Test
    public void bitmapMembersFollowTheirRules() {
        // Opaque pixels numbered 0 to 7 in the low byte: wide is 4 by 2 with rows 0-3 and 4-7,
        // tall is 2 by 4.
        int[] values = {0xFF000000, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006, 0xFF000007};
        Bitmap wide = new Bitmap(Image.createRGBImage(values, 4, 2, true));
        Bitmap tall = new Bitmap(Image.createRGBImage(values, 2, 4, true));

        // The 2 by 2 region at x 1 holds rows [1,2] and [5,6]; mirroring gives [2,1] and [6,5].
        assertArrayEquals(new int[] {0xFF000002, 0xFF000001, 0xFF000006, 0xFF000005}, pixels(wide.getRegion(1, 0, 2, 2, true)));
        // Frames are as wide as the height, 2, so frame 1 starts at x 2: [2,3] and [6,7].
        assertArrayEquals(new int[] {0xFF000002, 0xFF000003, 0xFF000006, 0xFF000007}, pixels(wide.getFrame(1)));
        // Slices are as tall as the width, 2, so slice 1 is rows 2 and 3 of tall.
        assertArrayEquals(new int[] {0xFF000004, 0xFF000005, 0xFF000006, 0xFF000007}, pixels(tall.getSlice(1)));
        assertArrayEquals(new int[] {0xFF000003, 0xFF000007}, pixels(wide.getColumn(3)));
        assertArrayEquals(new int[] {0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005}, pixels(tall.getSection(1, 3)));

        Bitmap shade = new Bitmap(Image.createRGBImage(new int[] {0x00000000, 0x80FF0000, 0xFF00FF00}, 3, 1, true));
        int[] painted = pixels(shade.withPalette((byte)0, 0x0000FF));
        // Mode 0 leaves the transparent pixel alone and recolours the others to blue, keeping
        // alpha 0x80 and 0xFF.
        assertEquals(0, painted[0] >>> 24);
        assertEquals(0x800000FF, painted[1]);
        assertEquals(0xFF0000FF, painted[2]);
        // Mode 1 replaces only the fully transparent first pixel.
        assertArrayEquals(new int[] {0xFF123456, 0x80FF0000, 0xFF00FF00}, pixels(shade.withPalette((byte)1, 0xFF123456)));
        assertTrue(shade.hasAlpha());
        assertFalse(wide.hasAlpha());

        wide.scaleTo(8, 1);
        // Each new column x reads old column x * 4 / 8, giving 0, 0, 1, 1, 2, 2, 3, 3; the one row
        // reads old row 0.
        assertArrayEquals(new int[] {0xFF000000, 0xFF000000, 0xFF000001, 0xFF000001, 0xFF000002, 0xFF000002, 0xFF000003, 0xFF000003}, pixels(wide));
        assertArrayEquals(new int[] {0xFF123456, 0xFF123456}, pixels(Bitmap.create(2, 1, 0xFF123456)));
    }
}
