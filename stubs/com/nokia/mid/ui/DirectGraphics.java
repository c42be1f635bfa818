/*
 * Stand-in for the handset maker's UI extension API (com.nokia.mid.ui), which no package
 * registry serves: only the members this game calls, running on MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

/** Draws and reads 16-bit pixels through a MIDP Graphics. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    /** 4 bits each of alpha, red, green and blue. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    /** 4 bits each of red, green and blue, always opaque. */
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    /**
     * Draws width by height pixels read from offset with the given scanlength, mirrored or turned
     * counter-clockwise by manipulation. MicroEmulator's drawRGB ignores the clip, the translation
     * and alpha, so the pixels go through an ARGB image and drawImage instead.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean turned = manipulation == ROTATE_90 || manipulation == ROTATE_270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int[] argb = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int dx = sx;
                int dy = sy;
                switch (manipulation) {
                    case FLIP_HORIZONTAL: dx = width - 1 - sx; break;
                    case FLIP_VERTICAL: dy = height - 1 - sy; break;
                    case ROTATE_90: dx = sy; dy = width - 1 - sx; break;
                    case ROTATE_180: dx = width - 1 - sx; dy = height - 1 - sy; break;
                    case ROTATE_270: dx = height - 1 - sy; dy = sx; break;
                    default: break;
                }
                argb[dy * outWidth + dx] = toArgb(pixels[offset + sy * scanlength + sx], format, transparency);
            }
        }
        Image image = Image.createRGBImage(argb, outWidth, outHeight, true);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads pixels back from the image this Graphics draws on, packed as 4444 ARGB. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xF000) | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF));
            }
        }
    }

    static int toArgb(short pixel, int format, boolean transparency) {
        int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (pixel >> 12 & 0xF) * 17 : 255;
        return alpha << 24 | (pixel >> 8 & 0xF) * 17 << 16 | (pixel >> 4 & 0xF) * 17 << 8 | (pixel & 0xF) * 17;
    }
}
