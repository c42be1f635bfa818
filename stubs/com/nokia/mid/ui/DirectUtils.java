/*
 * Stand-in for the handset maker's UI extension API (com.nokia.mid.ui), which no package
 * registry serves: only the members this game calls, running on MicroEmulator.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public final class DirectUtils {
    private DirectUtils() {}

    /** Decodes an image file (PNG) into a mutable image that keeps its pixels and alpha. */
    public static Image createImage(byte[] data, int offset, int length) {
        Image decoded = Image.createImage(data, offset, length);
        Image image = createImage(decoded.getWidth(), decoded.getHeight(), 0);
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    /** A mutable image of the given size filled with one ARGB colour. */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    /**
     * MicroEmulator's own mutable images are opaque; this one keeps an alpha channel, so pixels
     * that nothing draws on stay the colour it was filled with, transparency included.
     */
    static final class ArgbImage extends J2SEMutableImage {
        private final BufferedImage pixels;

        ArgbImage(int width, int height, int argb) {
            super(width, height);
            pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] row = new int[width];
            java.util.Arrays.fill(row, argb);
            for (int y = 0; y < height; y++) {
                pixels.setRGB(0, y, width, 1, row, 0, width);
            }
        }

        public java.awt.Image getImage() {
            return pixels;
        }

        public Graphics getGraphics() {
            Graphics2D g = pixels.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
            pixels.getRGB(x, y, width, height, argb, offset, scanlength);
        }

        public int[] getData() {
            int[] argb = new int[getWidth() * getHeight()];
            getRGB(argb, 0, getWidth(), 0, 0, getWidth(), getHeight());
            return argb;
        }
    }
}
