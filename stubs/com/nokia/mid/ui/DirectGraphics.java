// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls. Draws 16-bit pixels through the MIDP 2 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
    private static final int FLIP_HORIZONTAL = 8192;
    private static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /**
     * Formats 444 (opaque) and 4444 (alpha 0 is see-through when transparency is set); manipulation
     * 0 or FLIP_HORIZONTAL. Only the part inside the Graphics clip is drawn, as on the phone.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format)
    {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int[] argb = new int[w * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int column = (manipulation & FLIP_HORIZONTAL) != 0 ? x + width - 1 - col : col - x;
                int p = pixels[offset + (row - y) * scanlength + column];
                int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? p >> 12 & 0xF : 0xF;
                argb[(row - top) * w + col - left] = (alpha * 0x11) << 24 | (p >> 8 & 0xF) * 0x110000
                        | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        g.drawRGB(argb, 0, w, left, top, w, bottom - top, true);
    }
}
