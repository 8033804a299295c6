/*
 * Decodes a GIF stream into a list of full-screen frame images, each with its delay. read resets
 * the decoder, readHeader takes the screen size and global color table, and readContents walks the
 * blocks. In that walk it records graphic control settings, LZW-decodes each image into palette
 * indices and has composeFrame draw them onto a canvas built from the previous frame according to
 * that frame's disposal method. Errors are recorded in status, not thrown, and the block loop
 * stops at the first one; the decoded frames are then fetched by index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class GifDecoder {
    private DataInputStream input;
    /**
     * Result code returned by read: 0 while decoding succeeds, 1 after a read or format error, 2
     * when read was given no stream.
     */
    private int status;
    private int width;
    private int height;
    private boolean hasGlobalColorTable;
    private int globalColorTableSize;
    private int[] globalColorTable;
    private int[] localColorTable;
    /**
     * Table used by the current image: the local one when present, otherwise the global one;
     * composeFrame looks pixel indices up here.
     */
    private int[] activeColorTable;
    private int bgColorIndex;
    private int bgColor;
    /**
     * bgColor saved after each frame, used as the fill color when that frame's disposal method is
     * 2.
     */
    private int previousBgColor;
    private boolean hasLocalColorTable;
    private boolean interlaced;
    private int localColorTableSize;
    private int frameLeft;
    private int frameTop;
    private int frameWidth;
    private int frameHeight;
    /**
     * Position and size of the last decoded image, the region cleared when its disposal method is
     * 2.
     */
    private int prevLeft;
    private int prevTop;
    private int prevWidth;
    private int prevHeight;
    /**
     * Static, so every decoder instance shares them: currentImage is the frame being built and
     * previousImage the one the next canvas starts from.
     */
    private static Image currentImage;
    private static Image previousImage;
    /**
     * Holds one data sub-block, whose one-byte length allows at most 255 bytes.
     */
    private byte[] blockBuffer = new byte[256];
    private int blockSize = 0;
    private int disposalMethod = 0;
    /**
     * Disposal method of the last decoded frame, applied while composing the next one.
     */
    private int prevDisposal = 0;
    private boolean hasTransparency = false;
    private int frameDelay = 0;
    private int transparentIndex;
    /**
     * LZW dictionary: entry code is the string for prefixTable[code] followed by the byte
     * suffixTable[code]; allocated once and reused for every frame.
     */
    private short[] prefixTable;
    private byte[] suffixTable;
    /**
     * Collects a string's bytes in reverse while a code chain is walked; sized one more than the
     * 4096 table entries.
     */
    private byte[] pixelStack;
    /**
     * Palette indices of the current image in data order, row after row.
     */
    private byte[] pixelIndices;
    private int[] pixels;
    private int[] backgroundPixels;
    /**
     * Frame objects holding each composed image and its delay, in stream order.
     */
    private Vector frames;
    private int frameCount;

    /**
     * Returns the delay in milliseconds recorded for the frame, or -1 when index is outside 0 to
     * frameCount - 1.
     */
    public final int getDelay(int index) {
        int delay = -1;
        if (index >= 0 && index < this.frameCount) {
            delay = ((Frame)this.frames.elementAt(index)).delay;
        }
        return delay;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    public final Image getFirstFrame() {
        return this.getFrame(0);
    }

    /**
     * Builds the full-screen image for the image just decoded: starts from the new currentImage's
     * pixels, replaces them with an earlier frame when the last disposal method asks for it, then
     * writes this image's visible pixels on top. Expects frameCount to already count the current
     * frame.
     */
    private void composeFrame() {
        try {
            this.pixels = new int[this.width * this.height];
            // An exception here leaves the new pixels array all zeros.
            currentImage.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        } catch (Exception e) {
        }

        // 0 only follows a frame without a graphic control extension, and then drawing starts from
        // the new image; 1 keeps the previous frame, 2 also clears its area, 3 goes back one frame
        // further.
        if (this.prevDisposal > 0) {
            if (this.prevDisposal == 3) {
                // restore to the frame before the previous one
                int lastIndex = this.frameCount - 2;
                // frameCount includes the current frame, so lastIndex is the previous frame and
                // lastIndex - 1 the one before it: for the third frame frameCount is 3, lastIndex
                // 1 and frame 0 becomes the background. With fewer frames there is none and the
                // new image is kept.
                if (lastIndex > 0) {
                    previousImage = this.getFrame(lastIndex - 1);
                } else {
                    previousImage = null;
                }
            }

            if (previousImage != null) {
                try {
                    this.backgroundPixels = new int[this.width * this.height];
                    previousImage.getRGB(this.backgroundPixels, 0, this.width, 0, 0, this.width, this.height);
                } catch (Exception e) {
                }

                // If getRGB failed above, the newly allocated backgroundPixels is all zeros and
                // those are copied.
                System.arraycopy(this.backgroundPixels, 0, this.pixels, 0, this.width * this.height);
                if (this.prevDisposal == 2) {
                    // restore the previous frame's area to the background
                    int fillColor = 0;
                    // A frame with transparency clears the area to 0, others to the background
                    // color saved with the previous frame.
                    if (!this.hasTransparency) {
                        fillColor = this.previousBgColor;
                    }

                    for(int row = 0; row < this.prevHeight; ++row) {
                        int fillY = this.prevTop + row;
                        // Rows below the screen end the fill, and each row is clipped at the
                        // screen's right edge.
                        if (fillY >= this.height) {
                            break;
                        }

                        int fillRowStart = fillY * this.width;
                        int start = fillRowStart + this.prevLeft;
                        int end = start + this.prevWidth;
                        if (end > fillRowStart + this.width) {
                            end = fillRowStart + this.width;
                        }

                        for(int pos = start; pos < end; ++pos) {
                            this.pixels[pos] = fillColor;
                        }
                    }
                }
            }
        }

        // Interlaced images store rows in four passes: every 8th row from 0, every 8th from 4,
        // every 4th from 2, every 2nd from 1. line counts rows in data order and sourceLine is
        // where that row belongs; for a height of 10 the rows land on 0, 8, 4, 2, 6, 1, 3, 5, 7,
        // 9.
        int pass = 1;
        int step = 8;
        int nextLine = 0;

        for(int line = 0; line < this.frameHeight; ++line) {
            int sourceLine = line;
            if (this.interlaced) {
                if (nextLine >= this.frameHeight) {
                    ++pass;
                    switch(pass) {
                    case 2:
                        nextLine = 4;
                        break;
                    case 3:
                        nextLine = 2;
                        step = 4;
                        break;
                    case 4:
                        nextLine = 1;
                        step = 2;
                    }
                }

                sourceLine = nextLine;
                nextLine += step;
            }

            int y;
            // Rows below the screen are skipped and each row is clipped at the right edge; src
            // still starts at the data row's own offset, line times frameWidth.
            if ((y = sourceLine + this.frameTop) < this.height) {
                int rowStart = y * this.width;
                int dest = rowStart + this.frameLeft;
                int destEnd = dest + this.frameWidth;
                if (rowStart + this.width < destEnd) {
                    destEnd = rowStart + this.width;
                }

                int src = line * this.frameWidth;

                for(int pos = dest; pos < destEnd; ++pos) {
                    int color = this.pixelIndices[src++] & 255;
                    // A color of 0 leaves the canvas pixel unchanged: the transparent index was
                    // zeroed in the table, and so are table slots past the colors actually read.
                    if ((color = this.activeColorTable[color]) != 0) {
                        this.pixels[pos] = color;
                    }
                }
            }
        }

        // processAlpha is false, so every pixel of the resulting image is opaque.
        currentImage = Image.createRGBImage(this.pixels, this.width, this.height, false);
    }

    /**
     * Returns the composed image at index, or null when index is outside 0 to frameCount - 1.
     */
    public final Image getFrame(int index) {
        Image image = null;
        if (index >= 0 && index < this.frameCount) {
            image = ((Frame)this.frames.elementAt(index)).image;
        }

        return image;
    }

    /**
     * Decodes a whole GIF and returns the status code: 0 on success, 1 on a read or format error,
     * 2 for a null stream. Earlier frames and tables are discarded first, frames decoded before an
     * error stay available, and a given stream is closed before returning, even after an error.
     */
    public final int read(DataInputStream stream) {
        this.status = 0;
        this.frameCount = 0;
        this.prevDisposal = 0;
        previousImage = null;
        this.frames = new Vector();
        this.globalColorTable = null;
        this.localColorTable = null;
        if (stream != null) {
            this.input = stream;
            this.readHeader();
            if (!this.hasError()) {
                this.readContents();
                if (this.frameCount < 0) {
                    this.status = 1;
                }
            }
        } else {
            this.status = 2;
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        return this.status;
    }

    private boolean hasError() {
        return this.status != 0;
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream without setting an error; an
     * IOException sets status 1 and returns 0.
     */
    private int readByte() {
        int value = 0;

        try {
            value = this.input.read();
        } catch (IOException e) {
            this.status = 1;
        }

        return value;
    }

    /**
     * Reads one sub-block, a length byte then that many bytes into blockBuffer, and returns the
     * count read: 0 for a terminator or end of stream. Status becomes 1 when the stream ends
     * inside the block.
     */
    private int readBlock() {
        this.blockSize = this.readByte();
        int total = 0;
        if (this.blockSize > 0) {
            try {
                int count;
                while(total < this.blockSize && (count = this.input.read(this.blockBuffer, total, this.blockSize - total)) != -1) {
                    total += count;
                }
            } catch (IOException e) {
            }

            if (total < this.blockSize) {
                this.status = 1;
            }
        }

        return total;
    }

    /**
     * Reads colorCount RGB triples as opaque ARGB values, so bytes 0x12, 0x34, 0x56 become
     * 0xFF123456. The table always has 256 slots, so any 8-bit index is in range and unused slots
     * stay 0. Returns null and sets status 1 if the bytes run out.
     */
    private int[] readColorTable(int colorCount) {
        int byteCount = colorCount * 3;
        int[] table = null;
        byte[] bytes = new byte[byteCount];
        int read = 0;

        try {
            for(read = 0; read < byteCount; ++read) {
                bytes[read] = this.input.readByte();
            }
        } catch (IOException e) {
        }

        if (read < byteCount) {
            this.status = 1;
        } else {
            table = new int[256];
            int colorIndex = 0;
            int byteIndex = 0;

            while(colorIndex < colorCount) {
                int red = bytes[byteIndex++] & 255;
                int green = bytes[byteIndex++] & 255;
                int blue = bytes[byteIndex++] & 255;
                table[colorIndex++] = 0xFF000000 | red << 16 | green << 8 | blue;
            }
        }

        return table;
    }

    /**
     * Reads blocks by their introducer byte until the trailer (59), an unknown byte or an error; a
     * graphic control extension's settings apply to the next image only.
     */
    private void readContents() {
        boolean done = false;

        while(!done && !this.hasError()) {
            switch(this.readByte()) {
            // Zero bytes, such as stray block terminators, are skipped.
            case 0:
                break;
            case 33: {
                // extension block
                switch(this.readByte()) {
                case 249: {
                    // graphic control extension
                    this.readByte();
                    int packed = this.readByte();
                    this.disposalMethod = (packed & 28) >> 2;
                    if (this.disposalMethod == 0) {
                        // An unspecified disposal method is handled as 1, keeping the frame.
                        this.disposalMethod = 1;
                    }

                    this.hasTransparency = (packed & 1) != 0;
                    // The delay is stored in hundredths of a second; multiplying by 10 gives
                    // milliseconds.
                    this.frameDelay = this.readShort() * 10;
                    this.transparentIndex = this.readByte() & 255;
                    // Consumes the block terminator.
                    this.readByte();
                    break;
                }
                case 255: {
                    // The first sub-block carries the application identifier; the remaining
                    // sub-blocks are consumed whichever way the check goes.
                    this.readBlock();
                    String appId = "";

                    for(int pos = 0; pos < 11; ++pos) {
                        appId += (char)this.blockBuffer[pos];
                    }

                    if (appId.equals("NETSCAPE2.0")) {
                        this.skipApplicationBlocks();
                    } else {
                        this.skipDataBlocks();
                    }
                    break;
                }
                default:
                    this.skipDataBlocks();
                }
                break;
            }
            case 44: {
                // image descriptor
                this.frameLeft = this.readShort();
                this.frameTop = this.readShort();
                this.frameWidth = this.readShort();
                this.frameHeight = this.readShort();
                // readShort returns a negative value when the stream ends, so a negative field
                // means the descriptor was cut short; the long product rejects sizes whose pixel
                // count overflows an int.
                if (this.frameLeft < 0 || this.frameTop < 0 || this.frameWidth < 0 || this.frameHeight < 0
                        || (long)this.frameWidth * this.frameHeight > Integer.MAX_VALUE) {
                    this.status = 1;
                    break;
                }

                int packed = this.readByte();
                this.hasLocalColorTable = (packed & 128) != 0;
                this.interlaced = (packed & 64) != 0;
                // The size is 2 to the power of the field plus one: field 0 gives 2 colors, 7
                // gives 256.
                this.localColorTableSize = 2 << (packed & 7);
                if (this.hasLocalColorTable) {
                    this.localColorTable = this.readColorTable(this.localColorTableSize);
                    this.activeColorTable = this.localColorTable;
                } else {
                    this.activeColorTable = this.globalColorTable;
                    // With no local table, a background index equal to the transparent index makes
                    // the background color transparent.
                    if (this.bgColorIndex == this.transparentIndex) {
                        this.bgColor = 0;
                    }
                }

                int savedColor = 0;
                // The transparent entry is zeroed so composeFrame skips those pixels, and saved so
                // it can be put back after the frame, leaving the shared global table unchanged
                // for later images.
                if (this.hasTransparency && this.activeColorTable != null) {
                    savedColor = this.activeColorTable[this.transparentIndex];
                    this.activeColorTable[this.transparentIndex] = 0;
                }

                // An image with neither a local nor a global table has no colors and fails.
                if (this.activeColorTable == null) {
                    this.status = 1;
                }

                if (!this.hasError()) {
                    // LZW decoding of the image data
                    int pixelCount = this.frameWidth * this.frameHeight;
                    // The index buffer only grows, so later images of equal or smaller size reuse
                    // it.
                    if (this.pixelIndices == null || this.pixelIndices.length < pixelCount) {
                        this.pixelIndices = new byte[pixelCount];
                    }

                    if (this.prefixTable == null) {
                        this.prefixTable = new short[4096];
                    }

                    if (this.suffixTable == null) {
                        this.suffixTable = new byte[4096];
                    }

                    if (this.pixelStack == null) {
                        this.pixelStack = new byte[4097];
                    }

                    // The minimum code size must be at most 11 so codes stay within 12 bits. For 8
                    // the clear code is 256, the end code 257, the first free entry 258, and codes
                    // start at 9 bits with mask 511.
                    int dataSize = this.readByte();
                    if (dataSize < 0 || dataSize > 11) {
                        this.status = 1;
                        break;
                    }

                    int clearCode = 1 << dataSize;
                    int endCode = clearCode + 1;
                    int available = clearCode + 2;
                    int oldCode = -1;
                    int codeSize = dataSize + 1;
                    int codeMask = (1 << codeSize) - 1;

                    // Each root code stands for its own byte value.
                    for(int code = 0; code < clearCode; ++code) {
                        this.prefixTable[code] = 0;
                        this.suffixTable[code] = (byte)code;
                    }

                    int blockPos = 0;
                    int pixelPos = 0;
                    int stackTop = 0;
                    int first = 0;
                    int count = 0;
                    int bits = 0;
                    int datum = 0;
                    int decoded = 0;

                    // Each pass pops one byte from pixelStack into the output, first reading and
                    // expanding the next code onto the stack when it is empty.
                    while(decoded < pixelCount) {
                        if (stackTop == 0) {
                            // Codes are packed least significant bit first, so each byte is added
                            // above the bits already in datum; a new sub-block is read when the
                            // current one is used up, and a terminator or error ends the image.
                            if (bits < codeSize) {
                                if (count == 0) {
                                    if ((count = this.readBlock()) <= 0) {
                                        break;
                                    }

                                    blockPos = 0;
                                }

                                datum += (this.blockBuffer[blockPos] & 255) << bits;
                                bits += 8;
                                ++blockPos;
                                --count;
                                continue;
                            }

                            int code = datum & codeMask;
                            datum >>= codeSize;
                            bits -= codeSize;
                            // A code beyond the next free entry cannot be valid, and the end code
                            // finishes the image.
                            if (code > available || code == endCode) {
                                break;
                            }

                            if (code == clearCode) {
                                codeSize = dataSize + 1;
                                codeMask = (1 << codeSize) - 1;
                                available = clearCode + 2;
                                oldCode = -1;
                                continue;
                            }

                            // The first code after a clear is a root and is output as is.
                            if (oldCode == -1) {
                                this.pixelStack[stackTop++] = this.suffixTable[code];
                                oldCode = code;
                                first = code;
                                continue;
                            }

                            int inCode = code;
                            // A code equal to the next free entry is the one being defined now:
                            // its string is the previous string plus that string's first byte.
                            if (code == available) {
                                this.pixelStack[stackTop++] = (byte)first;
                                code = oldCode;
                            }

                            // Walks the chain down to a root, pushing suffixes so the string comes
                            // out in order when popped.
                            while(code > clearCode) {
                                this.pixelStack[stackTop++] = this.suffixTable[code];
                                code = this.prefixTable[code];
                            }

                            first = this.suffixTable[code] & 255;
                            this.pixelStack[stackTop++] = (byte)first;
                            // a full table takes no new entries until the next clear code
                            if (available < 4096) {
                                this.prefixTable[available] = (short)oldCode;
                                this.suffixTable[available] = (byte)first;
                                ++available;
                            }
                            // When available reaches the next power of two, codes grow by one bit:
                            // at 512 with mask 511 the mask becomes 1023 and codes take 10 bits.
                            // The 4096 cap keeps them at 12 bits.
                            if ((available & codeMask) == 0 && available < 4096) {
                                ++codeSize;
                                codeMask += available;
                            }
                            oldCode = inCode;
                        }

                        --stackTop;
                        this.pixelIndices[pixelPos++] = this.pixelStack[stackTop];
                        ++decoded;
                    }

                    // Pixels the data did not supply are set to index 0.
                    for(int pos = pixelPos; pos < pixelCount; ++pos) {
                        this.pixelIndices[pos] = 0;
                    }

                    // Consumes sub-blocks left after the image data, up to the terminator.
                    this.skipDataBlocks();
                    if (!this.hasError()) {
                        // Counted before composeFrame, whose disposal 3 handling relies on
                        // frameCount including this frame.
                        this.frameCount++;
                        // MIDP fills a new mutable image with white, which is the canvas when no
                        // earlier frame is used.
                        currentImage = Image.createImage(this.width, this.height);
                        this.composeFrame();
                        this.frames.addElement(new Frame(currentImage, this.frameDelay));
                        if (this.hasTransparency) {
                            this.activeColorTable[this.transparentIndex] = savedColor;
                        }

                        // Saves this frame's disposal, area, image and background color for
                        // composing the next frame.
                        this.prevDisposal = this.disposalMethod;
                        this.prevLeft = this.frameLeft;
                        this.prevTop = this.frameTop;
                        this.prevWidth = this.frameWidth;
                        this.prevHeight = this.frameHeight;
                        previousImage = currentImage;
                        this.previousBgColor = this.bgColor;
                        this.localColorTable = null;
                        // a graphic control extension holds for one image only
                        this.disposalMethod = 0;
                        this.hasTransparency = false;
                        this.frameDelay = 0;
                    }
                }
                break;
            }
            case 59:
                done = true;
                break;
            default:
                this.status = 1;
                break;
            }
        }
    }

    /**
     * Checks only that the signature starts with GIF, then reads the screen size, packed flags,
     * background index, the skipped aspect ratio byte and, if flagged, the global color table.
     */
    private void readHeader() {
        String signature = "";

        for(int pos = 0; pos < 6; ++pos) {
            signature += (char)this.readByte();
        }

        if (!signature.startsWith("GIF")) {
            this.status = 1;
        } else {
            this.width = this.readShort();
            this.height = this.readShort();
            if (this.width < 0 || this.height < 0 || (long)this.width * this.height > Integer.MAX_VALUE) {
                this.status = 1;
                return;
            }

            int packed = this.readByte();
            this.hasGlobalColorTable = (packed & 128) != 0;
            this.globalColorTableSize = 2 << (packed & 7);
            this.bgColorIndex = this.readByte() & 255;
            this.readByte();
            if (this.hasGlobalColorTable && !this.hasError()) {
                this.globalColorTable = this.readColorTable(this.globalColorTableSize);
                if (this.globalColorTable != null) {
                    // bgColorIndex is 0 to 255 and the table has 256 slots, so the lookup stays in
                    // range.
                    this.bgColor = this.globalColorTable[this.bgColorIndex];
                }
            }

        }
    }

    /**
     * Reads and discards sub-blocks until a zero-length one, end of stream or an error.
     */
    private void skipApplicationBlocks() {
        do {
            this.readBlock();
        } while(this.blockSize > 0 && !this.hasError());

    }

    /**
     * Reads a 16-bit value stored low byte first.
     */
    private int readShort() {
        return this.readByte() | this.readByte() << 8;
    }

    private void skipDataBlocks() {
        do {
            this.readBlock();
        } while(this.blockSize > 0 && !this.hasError());

    }
}
