/*
 * Holds an animation strip and draws one frame of it at a position. A strip comes either from an
 * image resource, drawn through lcdui Graphics with a clip window, or from a packed palette
 * resource decoded into 16-bit pixels. Decoded pixels are drawn by DirectGraphics.drawPixels or
 * copied by blit into BaseScreen.pixels, a 176-wide screen buffer. Sprites built from another
 * sprite reach its image and pixels through parent and keep their own position, frame, visibility
 * and transform, so one decoded strip serves many objects. The decoder reads every header field
 * through the shared static buffers byteBuf and shortBuf.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Sprite
{
    private int palette;
    /**
     * Owner of the image or pixel data that every draw path reads. Loaded sprites point at
     * themselves and derived ones at their source.
     */
    private Sprite parent;
    /**
     * Decoded strip, stored row-major with pitch shorts per row. Only the packed-resource
     * constructor fills it; derived sprites read parent.pixels instead.
     */
    private short[] pixels;
    public Image image;
    public int scaleX;
    public int frame;
    /**
     * Number of frames across the strip. For example, a 96-pixel-wide image cut into 16-wide
     * frames gives 6.
     */
    public int columns;
    public int x;
    public int y;
    public int frameWidth;
    public int frameHeight;
    /**
     * Shorts per row of the parent's pixel array, used as the scan length when stepping from one
     * frame row to the next.
     */
    public int pitch;
    /**
     * Index into parent.pixels of the current frame's top-left pixel.
     */
    public int offset;
    /**
     * Every draw method skips the sprite while this is 0.
     */
    public int visible;
    /**
     * Manipulation value handed to drawPixels and interpreted by the remap switch in blit; 0 means
     * the frame is drawn as stored.
     */
    public int transform;
    /**
     * Scratch buffers for the resource decoder: a field is read into one, then readByte, readShort
     * or readUnsignedShort interprets it.
     */
    private static byte[] shortBuf;
    private static byte[] byteBuf;
    public static boolean loaded;
    
    /**
     * Derives a sprite with a given frame size that shares the source's data. Pitch and columns
     * come from the source, so frame offsets index the same rows.
     */
    public Sprite(final Sprite source, final int width, final int height) {
        this.pixels = null;
        this.scaleX = 1;
        this.x = 0;
        this.y = 0;
        this.visible = 1;
        this.transform = 0;
        this.frameWidth = width;
        this.frameHeight = height;
        this.parent = source;
        this.scaleX = this.parent.scaleX;
        this.setFrame(0);
        this.columns = this.parent.columns;
        this.pitch = this.parent.pitch;
    }
    
    /**
     * Loads an image resource, prefixing a slash so the name is looked up from the resource root.
     * The frame height is the whole image height.
     */
    public Sprite(String filename, final int width, final int visible, final boolean transparent) {
        this.pixels = null;
        this.scaleX = 1;
        this.x = 0;
        this.y = 0;
        this.visible = 1;
        this.transform = 0;
        System.gc();
        try {
            filename = "/" + filename;
            this.image = Image.createImage(filename);
        }
        catch (Exception ex) {}
        this.frameWidth = width;
        this.frameHeight = this.image.getHeight();
        this.visible = visible;
        this.parent = this;
        this.columns = this.image.getWidth() / width;
        this.setFrame(0);
    }
    
    /**
     * Copies the source's frame size, scale, columns and pitch, so the result draws the same
     * frames with its own visibility and position.
     */
    public Sprite(final Sprite source, final int width, final int visible, final boolean transparent) {
        this.pixels = null;
        this.scaleX = 1;
        this.x = 0;
        this.y = 0;
        this.visible = 1;
        this.transform = 0;
        this.parent = source;
        this.frameWidth = this.parent.frameWidth;
        this.frameHeight = this.parent.frameHeight;
        this.scaleX = this.parent.scaleX;
        this.visible = visible;
        this.columns = this.parent.columns;
        this.pitch = this.parent.pitch;
        this.setFrame(0);
    }
    
    /**
     * Same as the frame-size copy constructor, but with an explicit visibility instead of 1.
     */
    public Sprite(final Sprite source, final int width, final int height, final int visible) {
        this(source, width, height);
        this.visible = visible;
    }
    
    /**
     * Decodes a packed resource laid out as: a colour-count byte, a palette-size byte, that many
     * little-endian 16-bit colours, frame width and height bytes, a 16-bit pitch, a column byte, a
     * 16-bit data length, then the packed indices. The name is used as given, without the slash
     * prefix the image constructor adds.
     */
    public Sprite(final String filename, final int visible) {
        this.pixels = null;
        this.scaleX = 1;
        this.x = 0;
        this.y = 0;
        this.visible = 1;
        this.transform = 0;
        System.gc();
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(filename));
            stream.read(Sprite.byteBuf);
            final byte colors = this.readByte();
            stream.read(Sprite.byteBuf);
            final byte numPaletteEntries = this.readByte();
            final short[] colorTable = new short[numPaletteEntries];
            for (int i = 0; i < numPaletteEntries; ++i) {
                stream.read(Sprite.shortBuf);
                colorTable[i] = this.readShort();
            }
            stream.read(Sprite.byteBuf);
            this.frameWidth = toUnsigned(this.readByte());
            stream.read(Sprite.byteBuf);
            this.frameHeight = toUnsigned(this.readByte());
            stream.read(Sprite.shortBuf);
            this.pitch = this.readUnsignedShort();
            stream.read(Sprite.byteBuf);
            this.columns = toUnsigned(this.readByte());
            stream.read(Sprite.shortBuf);
            final int dataLength = this.readUnsignedShort();
            final byte[] pixels8bpp = new byte[dataLength];
            stream.readFully(pixels8bpp);
            // Bytes per packed row, found by spreading the data evenly over the rows. For example,
            // 512 bytes over 16 rows gives 32, enough for 128 pixels at 4 colours or 64 at 16.
            final int pixelsPitch = dataLength / this.frameHeight;
            this.pixels = new short[this.pitch * this.frameHeight];
            for (int y = 0; y < this.frameHeight; ++y) {
                // Any colour count but 4 or 16 leaves every pixel zero, and blit never draws zero
                // because its top bit is clear.
                if (colors == 4) {
                    // four 2-bit palette indices per byte
                    for (int x2 = 0; x2 < this.pitch >> 2; ++x2) {
                        // The leftmost pixel sits in the byte's top bits: 0xE4 (binary 11 10 01
                        // 00) yields indices 3, 2, 1, 0.
                        final int k = toUnsigned(pixels8bpp[y * pixelsPitch + x2]);
                        for (int n = 0; n < 4; ++n) {
                            this.pixels[y * this.pitch + (x2 << 2) + n] = colorTable[k >> 6 - 2 * n & 0x3];
                        }
                    }
                }
                else if (colors == 16) {
                    // two 4-bit palette indices per byte
                    for (int x2 = 0; x2 < this.pitch >> 1; ++x2) {
                        // High nibble first: 0xA5 gives index 10, then 5.
                        final int k = toUnsigned(pixels8bpp[y * pixelsPitch + x2]);
                        for (int n = 0; n < 2; ++n) {
                            this.pixels[y * this.pitch + (x2 << 1) + n] = colorTable[k >> 4 - 4 * n & 0xF];
                        }
                    }
                }
            }
            stream.close();
            stream = null;
        }
        catch (Exception ex2) {}
        this.parent = this;
        this.offset = 0;
        this.scaleX = 1;
        this.setFrame(0);
        this.visible = visible;
        System.gc();
    }
    
    /**
     * Derives a same-size sprite from source with the given visibility.
     */
    public Sprite(final Sprite source, final int visible) {
        this(source, source.frameWidth, source.frameHeight);
        this.visible = visible;
    }
    
    /**
     * Frames lie side by side along the strip, so the offset is just frameWidth times frame; for
     * example, a 16-wide frame 3 starts at index 48. Columns is not used to wrap.
     */
    public void setFrame(final int frame) {
        this.frame = frame;
        this.offset = this.frameWidth * this.frame;
    }
    
    /**
     * Moves by n frames with no bounds check or wrap, so callers keep frame within range
     * themselves. Returns the new index.
     */
    public int advanceFrame(final int n) {
        this.frame += n;
        this.offset = this.frameWidth * this.frame;
        return this.frame;
    }
    
    public int nextFrame() {
        return this.advanceFrame(1);
    }
    
    public int prevFrame() {
        return this.advanceFrame(-1);
    }
    
    /**
     * Sets the frame offset directly, so a caller can point at any pixel of the strip rather than
     * one derived from frame.
     */
    public void setOffset(final int offset) {
        this.offset = offset;
    }
    
    public int getOffset() {
        return this.offset;
    }
    
    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * DirectGraphics draws the current frame from the parent's shorts with transparency on,
     * stepping pitch shorts per row and applying transform. 4444 is the library's 4-4-4-4 ARGB
     * short format.
     */
    public void draw() {
        if (this.visible != 0) {
            BaseScreen.directGraphics.drawPixels(this.parent.pixels, true, this.offset, this.pitch, this.x, this.y, this.frameWidth, this.frameHeight, this.transform, 4444);
        }
    }
    
    /**
     * Draws one frame of the image strip. Translation places the strip so the current frame's left
     * edge lands at x, and the clip keeps only that frame; both are then reset to the full 176 by
     * 208 screen. Example: x 50, frame 2, width 16 gives origin 18 and clip 32 to 48, so the frame
     * shows at 50 to 66.
     */
    public void drawOnCanvas() {
        if (this.visible != 0) {
            // Subtracting the current translation makes the move absolute, since translate adds to
            // the existing origin.
            BaseScreen.graphics.translate(this.x - BaseScreen.graphics.getTranslateX() - this.frame * this.frameWidth, this.y - BaseScreen.graphics.getTranslateY());
            BaseScreen.graphics.setClip(this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight);
            BaseScreen.graphics.drawImage(this.parent.image, 0, 0, 0);
            BaseScreen.graphics.translate(-BaseScreen.graphics.getTranslateX(), -BaseScreen.graphics.getTranslateY());
            BaseScreen.graphics.setClip(0, 0, 176, 208);
        }
    }
    
    /**
     * Software path: clips against the screen, copies the frame into a 2-D array, remaps it for
     * transform, then writes only the pixels whose value is negative into BaseScreen.pixels.
     */
    public void blit() {
        if (this.visible != 0) {
            int skipX = 0;
            int skipY = 0;
            int clipWidth = this.frameWidth;
            int clipHeight = this.frameHeight;
            // quarter turns swap the drawn width and height
            if ((this.transform & 0x1FFF) == 0x5A || (this.transform & 0x1FFF) == 0x10E) {
                clipWidth = this.frameHeight;
                clipHeight = this.frameWidth;
            }
            int destX = this.x;
            int destY = this.y;
            // Left or top overflow trims the size and skips that many source columns or rows. For
            // example, x -5 with width 16 draws 11 columns, from source column 5, at screen column
            // 0.
            if (this.x < 0) {
                clipWidth += this.x;
                if (clipWidth <= 0) {
                    return;
                }
                skipX = -this.x;
                destX = 0;
            }
            else {
                if (this.x >= 176) {
                    return;
                }
                // Right overflow trims the width to the screen edge: x 170 with width 16 keeps 6
                // columns.
                if (this.x + clipWidth >= 176) {
                    clipWidth -= this.x + clipWidth - 176;
                }
            }
            if (this.y < 0) {
                clipHeight += this.y;
                if (clipHeight <= 0) {
                    return;
                }
                skipY = -this.y;
                destY = 0;
            }
            else {
                if (this.y >= 208) {
                    return;
                }
                if (this.y + clipHeight >= 208) {
                    clipHeight -= this.y + clipHeight - 208;
                }
            }
            // Copies the current frame out of the strip one pitch-spaced row at a time.
            short[][] array = new short[this.frameHeight][this.frameWidth];
            for (int i = 0, n6 = this.offset; i < this.frameHeight; ++i, n6 += this.pitch) {
                System.arraycopy(this.parent.pixels, n6, array[i], 0, this.frameWidth);
            }
            short[][] array2 = null;
            if (this.transform != 0) {
                // The remap target is square on the larger side, so quarter turns, which swap
                // width and height, still fit.
                final int n7 = (this.frameWidth > this.frameHeight) ? this.frameWidth : this.frameHeight;
                array2 = new short[n7][n7];
                switch (this.transform) {
                    case 90:
                    case 24846: {
                        // Row j, column k lands at row k, column frameHeight-1-j: a quarter turn
                        // that leaves the frame frameHeight wide.
                        for (int j = 0; j < this.frameHeight; ++j) {
                            for (int k = 0; k < this.frameWidth; ++k) {
                                array2[k][this.frameHeight - 1 - j] = array[j][k];
                            }
                        }
                        break;
                    }
                    case 180:
                    case 24576: {
                        // Both axes reversed: a half turn.
                        for (int j = 0; j < this.frameHeight; ++j) {
                            for (int k = 0; k < this.frameWidth; ++k) {
                                array2[j][k] = array[this.frameHeight - 1 - j][this.frameWidth - 1 - k];
                            }
                        }
                        break;
                    }
                    case 270:
                    case 24666: {
                        // Row j, column k lands at row frameWidth-1-k, column j: the opposite
                        // quarter turn.
                        for (int j = 0; j < this.frameHeight; ++j) {
                            for (int k = 0; k < this.frameWidth; ++k) {
                                array2[this.frameWidth - 1 - k][j] = array[j][k];
                            }
                        }
                        break;
                    }
                    case 8192:
                    case 16564: {
                        // Columns reversed within each row: a left-right mirror.
                        for (int j = 0; j < this.frameHeight; ++j) {
                            for (int k = 0; k < this.frameWidth; ++k) {
                                array2[j][k] = array[j][this.frameWidth - 1 - k];
                            }
                        }
                        break;
                    }
                    case 8282:
                    case 16654: {
                        // Transpose: rows become columns.
                        for (int j = 0; j < this.frameHeight; ++j) {
                            for (int k = 0; k < this.frameWidth; ++k) {
                                array2[k][j] = array[j][k];
                            }
                        }
                        break;
                    }
                    case 8372:
                    case 16384: {
                        // Rows copied in reverse order: a top-bottom mirror.
                        for (int j = 0; j < this.frameHeight; ++j) {
                            System.arraycopy(array[this.frameHeight - 1 - j], 0, array2[j], 0, this.frameWidth);
                        }
                        break;
                    }
                    case 8462:
                    case 16474: {
                        // Anti-transpose: row j, column k lands at row frameWidth-1-k, column
                        // frameHeight-1-j.
                        for (int j = 0; j < this.frameHeight; ++j) {
                            for (int k = 0; k < this.frameWidth; ++k) {
                                array2[this.frameWidth - 1 - k][this.frameHeight - 1 - j] = array[j][k];
                            }
                        }
                        break;
                    }
                    // Any other non-zero value leaves the remap array all zero, and zero pixels
                    // are never written.
                    default: {
                        break;
                    }
                }
            }
            // Target walks the 176-wide screen buffer; after each row it skips past the columns to
            // the right of the clipped span.
            int target = destY * 176 + destX;
            for (int row = 0; row < clipHeight; ++row) {
                for (int col = 0; col < clipWidth; ++col) {
                    short pixel;
                    if (this.transform == 0) {
                        pixel = array[row + skipY][col + skipX];
                    }
                    else {
                        pixel = array2[row + skipY][col + skipX];
                    }
                    // only pixels with the top alpha bit set are drawn
                    if (pixel < 0) {
                        BaseScreen.pixels[target] = pixel;
                    }
                    ++target;
                }
                target += 176 - clipWidth;
            }
            if (this.transform != 0) {
                array2 = null;
            }
            array = null;
            System.gc();
        }
    }
    
    private byte readByte() {
        return Sprite.byteBuf[0];
    }
    
    /**
     * Assembles a little-endian 16-bit value from shortBuf, with the low byte unsigned and the
     * high byte shifted up. For example, bytes 0x34, 0x12 give 0x1234.
     */
    private short readShort() {
        short n;
        if (Sprite.shortBuf[0] < 0) {
            n = (short)((Sprite.shortBuf[0] & 0x7F) + 128);
        }
        else {
            n = Sprite.shortBuf[0];
        }
        return (short)(n | (short)(Sprite.shortBuf[1] << 8));
    }
    
    /**
     * Same as readShort but kept unsigned in an int, so bytes 0xFF, 0xFF give 65535 rather than
     * -1.
     */
    private int readUnsignedShort() {
        int n;
        if (Sprite.shortBuf[0] < 0) {
            n = (Sprite.shortBuf[0] & 0x7F) + 128;
        }
        else {
            n = Sprite.shortBuf[0];
        }
        if (Sprite.shortBuf[1] < 0) {
            n |= (Sprite.shortBuf[1] & 0xFF) << 8;
        }
        else {
            n |= Sprite.shortBuf[1] << 8;
        }
        return n;
    }
    
    /**
     * Maps a signed byte to 0..255: -1 becomes 127 + 128 = 255.
     */
    private int toUnsigned(final byte b) {
        int n = b;
        if (b < 0) {
            n = (b & 0x7F) + 128;
        }
        return n;
    }
    
    static {
        shortBuf = new byte[2];
        byteBuf = new byte[1];
        Sprite.loaded = false;
    }
}
