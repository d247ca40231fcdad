/*
 * Builds a background layer wider than the screen and draws a window of it, scrolled horizontally
 * by sourceX. Data comes either from an image resource drawn through lcdui Graphics, or from a
 * tile-map resource. The map's 8 by 8 tiles are decoded once into one 16-bit pixel array with
 * stride pixels per row, which is then drawn by DirectGraphics.drawPixels or copied row by row
 * into BaseScreen.pixels. Layers built from another layer read its image or pixels through parent
 * and keep their own offsets, scroll position and visibility.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class TileLayer
{
    /**
     * Owner of the pixels or image every draw reads; loaded layers point at themselves.
     */
    private TileLayer parent;
    /**
     * Screen position of the window's top-left corner; drawClipped clips negative or overflowing
     * values.
     */
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    /**
     * Pixels per source row (the map width in pixels, or the image width), used as the scan
     * length.
     */
    private int stride;
    /**
     * Horizontal scroll: index of the first source pixel drawn, counted from the start of row 0.
     */
    private int sourceX;
    public int visible;
    public int transform;
    private short[] pixels;
    private byte[] wordBuf;
    private byte[] byteBuf;
    public Image image;
    public static boolean loaded;
    
    /**
     * Shares the parent's data, height and stride. Width stays 0, so draw and drawClipped copy
     * nothing until a caller sets it.
     */
    public TileLayer(TileLayer parent, final boolean b) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = 1;
        this.transform = 0;
        this.pixels = null;
        this.parent = parent;
        this.height = this.parent.height;
        this.stride = this.parent.stride;
    }
    
    /**
     * Same sharing as the two-argument form.
     */
    public TileLayer(final TileLayer tileLayer) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = 1;
        this.transform = 0;
        this.pixels = null;
        this.parent = tileLayer;
        this.height = this.parent.height;
        this.stride = this.parent.stride;
    }
    
    /**
     * Loads an image resource from the resource root; stride and height come from the image.
     * drawScrolled is the draw method that reads this image.
     */
    public TileLayer(String filename, final boolean b) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = 1;
        this.transform = 0;
        this.pixels = null;
        System.gc();
        try {
            filename = "/" + filename;
            this.image = Image.createImage(filename);
        }
        catch (Exception ex) {
            System.gc();
        }
        this.parent = this;
        this.height = this.image.getHeight();
        this.stride = this.image.getWidth();
    }
    
    /**
     * Decodes a tile map laid out as: a colour-count byte, a palette count, a 16-bit tile count,
     * tile width and height bytes, 16-bit map columns and rows, the palettes as little-endian
     * colours, the packed tiles, then three bytes per map cell.
     */
    public TileLayer(final String s) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = 1;
        this.transform = 0;
        this.pixels = null;
        System.gc();
        this.byteBuf = new byte[1];
        this.wordBuf = new byte[2];
        try {
            DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            resourceAsStream.read(this.byteBuf);
            final byte colors = this.readByte();
            resourceAsStream.read(this.byteBuf);
            final byte paletteCount = this.readByte();
            resourceAsStream.read(this.wordBuf);
            final int tileCount = this.readUnsignedShort();
            resourceAsStream.read(this.byteBuf);
            final byte tileWidth = this.readByte();
            resourceAsStream.read(this.byteBuf);
            final byte tileHeight = this.readByte();
            resourceAsStream.read(this.wordBuf);
            final int mapColumns = this.readUnsignedShort();
            resourceAsStream.read(this.wordBuf);
            final int mapRows = this.readUnsignedShort();
            final short[][] palettes = new short[paletteCount][colors];
            for (int i = 0; i < paletteCount; ++i) {
                for (int j = 0; j < colors; ++j) {
                    resourceAsStream.read(this.wordBuf);
                    palettes[i][j] = this.readShort();
                }
            }
            // Each tile takes 16 bytes at 4 colours or 32 at 16, which is 64 pixels at 2 or 4 bits
            // each. The decode and flip loops below therefore assume 8 by 8 tiles.
            final byte[] tileData = new byte[tileCount << ((colors == 4) ? 4 : 5)];
            resourceAsStream.readFully(tileData);
            final byte[] mapData = new byte[mapColumns * mapRows * 3];
            resourceAsStream.readFully(mapData);
            resourceAsStream.close();
            // The decoded image holds the whole map side by side; for example, 40 columns of
            // 8-pixel tiles give a stride of 320.
            this.stride = mapColumns * tileWidth;
            byte rowBytes;
            if (colors == 4) {
                rowBytes = 2;
            }
            else {
                rowBytes = 4;
            }
            this.pixels = new short[this.stride * mapRows * tileHeight];
            final int[][] tile = new int[tileHeight][tileWidth];
            final int[][] flipped = new int[tileHeight][tileWidth];
            final int[] rowData = new int[rowBytes];
            for (int k = 0; k < mapRows; ++k) {
                for (int l = 0; l < mapColumns; ++l) {
                    // Index of the cell's top-left pixel. With stride 320 and 8-pixel tiles, cell
                    // row 2, column 3 starts at 2*8*320 + 24 = 5144.
                    int n = k * tileHeight * this.stride + l * tileWidth;
                    final int cell = (k * mapColumns + l) * 3;
                    // Cell byte 1 packs the palette number in its upper six bits and the top two
                    // bits of the tile number in its lower two.
                    final int paletteIndex = toUnsigned(mapData[cell + 1]) >> 2;
                    // flip and rotation code of the tile
                    final int flip = mapData[cell + 2] & 0xF;
                    // Tile number is byte 0 plus those two bits times 256, scaled to a byte
                    // offset. For example, cell bytes 0x05, 0x0D give tile 261, palette 3 and
                    // offset 261 << 4 = 4176 at 4 colours.
                    int dataOffset = toUnsigned(mapData[cell]) + ((toUnsigned(mapData[cell + 1]) & 0x3) << 8) << ((colors == 4) ? 4 : 5);
                    for (int n5 = 0; n5 < tileHeight; ++n5) {
                        if (colors == 4) {
                            // Two bytes per row, with the leftmost pixel in each byte's top bits.
                            rowData[0] = toUnsigned(tileData[dataOffset]);
                            rowData[1] = toUnsigned(tileData[dataOffset + 1]);
                            dataOffset += 2;
                            for (int n6 = 0; n6 < 4; ++n6) {
                                tile[n5][n6] = (rowData[0] >> 6 - n6 * 2 & 0x3);
                                tile[n5][4 + n6] = (rowData[1] >> 6 - n6 * 2 & 0x3);
                            }
                        }
                        else {
                            // Four bytes per row, high nibble first.
                            for (int n7 = 0; n7 < 4; ++n7) {
                                rowData[n7] = toUnsigned(tileData[dataOffset + n7]);
                            }
                            dataOffset += 4;
                            for (int n8 = 0; n8 < 2; ++n8) {
                                tile[n5][n8] = (rowData[0] >> 4 - n8 * 4 & 0xF);
                                tile[n5][2 + n8] = (rowData[1] >> 4 - n8 * 4 & 0xF);
                                tile[n5][4 + n8] = (rowData[2] >> 4 - n8 * 4 & 0xF);
                                tile[n5][6 + n8] = (rowData[3] >> 4 - n8 * 4 & 0xF);
                            }
                        }
                    }
                    // Remaps the tile into flipped: 1 mirrors left-right, 2 top-bottom, 3 both, 5
                    // transposes, 6 anti-transposes, and 4 and 12 are the two quarter turns. Code
                    // 0 keeps the tile as decoded.
                    switch (flip) {
                        case 1: {
                            for (int n9 = 0; n9 < 8; ++n9) {
                                for (int n10 = 0; n10 < 8; ++n10) {
                                    flipped[n9][7 - n10] = tile[n9][n10];
                                }
                            }
                            break;
                        }
                        case 2: {
                            for (int n11 = 0; n11 < 8; ++n11) {
                                for (int n12 = 0; n12 < 8; ++n12) {
                                    flipped[7 - n11][n12] = tile[n11][n12];
                                }
                            }
                            break;
                        }
                        case 3: {
                            for (int n13 = 0; n13 < 8; ++n13) {
                                for (int n14 = 0; n14 < 8; ++n14) {
                                    flipped[7 - n13][7 - n14] = tile[n13][n14];
                                }
                            }
                            break;
                        }
                        // Row r, column c lands at row c, column 7-r.
                        case 4: {
                            for (int n15 = 0; n15 < 8; ++n15) {
                                for (int n16 = 0; n16 < 8; ++n16) {
                                    flipped[n16][7 - n15] = tile[n15][n16];
                                }
                            }
                            break;
                        }
                        case 5: {
                            for (int n17 = 0; n17 < 8; ++n17) {
                                for (int n18 = 0; n18 < 8; ++n18) {
                                    flipped[n18][n17] = tile[n17][n18];
                                }
                            }
                            break;
                        }
                        case 6: {
                            for (int n19 = 0; n19 < 8; ++n19) {
                                for (int n20 = 0; n20 < 8; ++n20) {
                                    flipped[7 - n20][7 - n19] = tile[n19][n20];
                                }
                            }
                            break;
                        }
                        // Row r, column c lands at row 7-c, column r.
                        case 12: {
                            for (int n21 = 0; n21 < 8; ++n21) {
                                for (int n22 = 0; n22 < 8; ++n22) {
                                    flipped[7 - n22][n21] = tile[n21][n22];
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The palette lookup turns indices into colours while n steps one stride per
                    // tile row.
                    for (int n23 = 0; n23 < 8; ++n23) {
                        for (int n24 = 0; n24 < 8; ++n24) {
                            if (flip == 0) {
                                this.pixels[n + n24] = palettes[paletteIndex][tile[n23][n24]];
                            }
                            else {
                                this.pixels[n + n24] = palettes[paletteIndex][flipped[n23][n24]];
                            }
                        }
                        n += this.stride;
                    }
                }
            }
        }
        catch (Exception ex) {}
        this.parent = this;
        this.sourceX = 0;
        // The drawn window is fixed to the full 176 by 208 screen.
        this.width = 176;
        this.height = 208;
        System.gc();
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
    
    private byte readByte() {
        return this.byteBuf[0];
    }
    
    /**
     * Little-endian 16-bit value from wordBuf, low byte unsigned: bytes 0x34, 0x12 give 0x1234.
     */
    private short readShort() {
        short n;
        if (this.wordBuf[0] < 0) {
            n = (short)((this.wordBuf[0] & 0x7F) + 128);
        }
        else {
            n = this.wordBuf[0];
        }
        return (short)(n | (short)(this.wordBuf[1] << 8));
    }
    
    /**
     * Same as readShort but unsigned in an int: bytes 0xFF, 0xFF give 65535.
     */
    private int readUnsignedShort() {
        int n;
        if (this.wordBuf[0] < 0) {
            n = (this.wordBuf[0] & 0x7F) + 128;
        }
        else {
            n = this.wordBuf[0];
        }
        if (this.wordBuf[1] < 0) {
            n |= (this.wordBuf[1] & 0xFF) << 8;
        }
        else {
            n |= this.wordBuf[1] << 8;
        }
        return n;
    }
    
    /**
     * Scrolls by choosing the first source column; with stride 320, sourceX 100 shows columns 100
     * to 275.
     */
    public void setSourceX(final int sourceX) {
        this.sourceX = sourceX;
    }
    
    public int getSourceX() {
        return this.sourceX;
    }
    
    /**
     * DirectGraphics draws width by height pixels starting at sourceX, stepping stride per row, in
     * the library's 4-4-4 RGB short format.
     */
    public void draw() {
        if (this.visible != 0) {
            BaseScreen.directGraphics.drawPixels(this.parent.pixels, true, this.sourceX, this.stride, this.offsetX, this.offsetY, this.width, this.height, this.transform, 444);
        }
    }
    
    /**
     * Places the image so that its column sourceX sits at the screen's left edge; the whole image
     * is drawn and the current clip limits it.
     */
    public void drawScrolled() {
        if (this.visible != 0) {
            BaseScreen.graphics.drawImage(this.parent.image, -this.sourceX, 0, 0);
        }
    }
    
    /**
     * Copies the window straight into BaseScreen.pixels without transparency, clipping against the
     * 176 by 208 screen first.
     */
    public void drawClipped() {
        if (this.visible != 0) {
            final int sourceX = this.sourceX;
            int copyWidth = this.width;
            int copyHeight = this.height;
            int destX = this.offsetX;
            int destY = this.offsetY;
            int source;
            // Left overflow drops the off-screen columns and starts the source that many pixels
            // further right. For example, offsetX -10 with width 176 copies 166 pixels from
            // sourceX + 10 to screen column 0.
            if (this.offsetX < 0) {
                copyWidth += this.offsetX;
                if (copyWidth < 0) {
                    return;
                }
                source = sourceX - this.offsetX;
                destX = 0;
            }
            else {
                source = sourceX;
                if (this.offsetX > 176) {
                    return;
                }
                // Right overflow trims the copy so it ends at the screen edge.
                if (this.offsetX + this.width >= 176) {
                    copyWidth -= this.offsetX + this.width - 176;
                }
            }
            if (this.offsetY < 0) {
                copyHeight += this.offsetY;
                if (copyHeight < 0) {
                    return;
                }
                // Top overflow skips whole source rows, one stride each: offsetY -4 moves the
                // source down by 4 * stride.
                source -= this.offsetY * this.stride;
                destY = 0;
            }
            else {
                if (this.offsetY > 208) {
                    return;
                }
                if (this.offsetY + this.height >= 208) {
                    copyHeight -= this.offsetY + this.height - 208;
                }
            }
            // One arraycopy per row; the screen index advances 176 and the source one stride.
            int target = destY * 176 + destX;
            for (int i = 0; i < copyHeight; ++i) {
                System.arraycopy(this.parent.pixels, source, BaseScreen.pixels, target, copyWidth);
                target += 176;
                source += this.stride;
            }
        }
    }
}
