/*
 * Holds an image as a row-major array of 16-bit 4444 ARGB pixels read through the Nokia
 * DirectGraphics API, with alpha in the top nibble. Constructors size the array through setSize
 * and then fill it from a decoded resource, an Image, a window of another PixelImage or a scaled
 * copy; the size-only constructor leaves the pixels at zero. copyFrom, tintPixels and applyXorKey
 * change the array in place, and drawRegion draws straight from it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage
{
    public short[]  pixels;
    public short    width;
    public short    height;
    /**
     * Set from log2, so it is non-zero only for power-of-two sizes from 2 to 128.
     */
    public short    widthShift;
    public short    heightShift;
    /**
     * applyXorKey treats this as the key already applied to the pixels; setSize starts it at
     * 0xF000, so a first applyXorKey(0xF000) changes no pixel.
     */
    public short    xorKey;

    public PixelImage() {}

    public void setSize(int w, int h)
    {
        this.width = (short) w;
        this.height = (short) h;
        this.widthShift = (short) log2(this.width);
        this.heightShift = (short) log2(this.height);
        // A new zeroed array replaces any earlier pixels.
        this.pixels = new short[this.width * this.height];
        this.xorKey = (short) 0xF000;
    }

    public PixelImage(int w, int h) { setSize(w, h); }

    public PixelImage(int resourceId, Image img, int w, int h, int x, int y, boolean memStore)
    {
        // With no Image given, one is decoded from the "/o" resource.
        if (img == null)
        {
            byte[] data = RaceCanvas.loadResourceBytes("/o", resourceId, memStore);
            img = DirectUtils.createImage(data, 0, data.length);
        }
        // A zero w means the whole image is read; otherwise a w by h window starting at x, y is
        // read.
        if (w == 0) setSize(img.getWidth(), img.getHeight());
        else setSize(w, h);
        DirectUtils.getDirectGraphics(img.getGraphics())
                    .getPixels(this.pixels, 0, this.width, x, y, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public PixelImage(byte[] data) {
        final Image image = DirectUtils.createImage(data, 0, data.length);
        setSize(image.getWidth(), image.getHeight());
        DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public PixelImage(final PixelImage source, final int w, final int h, final int x, final int y) {
        setSize(w, h);
        copyFrom(source, x, y);
    }

    public PixelImage(final int resourceId, final Image img, final boolean memStore) {
        this(resourceId, img, 0, 0, 0, 0, memStore);
    }

    public PixelImage(final Image image) {
        setSize(image.getWidth(), image.getHeight());
        DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    // Scaled copy in 16.16 fixed point; pixels with alpha up to 0xB become fully transparent
    public PixelImage(final PixelImage pi2, final int n, final int n2) {
        setSize(n, n2);
        // The steps are the source-to-target size ratios in 16.16; a 64-wide source scaled to 32
        // gives 0x20000, so every second source column is sampled.
        final int n3 = (pi2.width << 16) / this.width;
        final int n4 = (pi2.height << 16) / this.height;
        int n5 = 0;
        for (int i = 0; i < this.height; ++i) {
            int n6 = 0;
            for (int j = 0; j < this.width; ++j) {
                final short n7;
                // 45056 is 0xB000, the threshold compared against the masked alpha nibble.
                if (((n7 = pi2.pixels[(n6 >> 16) + (n5 >> 16) * pi2.width]) & 0xF000) <= 45056) {
                    this.pixels[j + i * this.width] = 0;
                }
                else {
                    this.pixels[j + i * this.width] = n7;
                }
                n6 += n3;
            }
            n5 += n4;
        }
    }

    public void releasePixels() { this.pixels = null; }

    /**
     * Any size that is not a power of two from 2 to 128, including 1 and 256, gives 0.
     */
    public int log2(final int n) {
        switch (n) {
            case 2:   return 1;
            case 4:   return 2;
            case 8:   return 3;
            case 16:  return 4;
            case 32:  return 5;
            case 64:  return 6;
            case 128: return 7;
            default:  return 0;
        }
    }

    /**
     * Copies a width by height window whose top-left is at offset, offset2 in the source; the
     * source must extend at least that far, or the array access throws.
     */
    public void copyFrom(final PixelImage pixelImage, final int offset, final int offset2) {
        int i = 0;
        while (i < this.height) {
            int j = 0;
            while (j < this.width) {
                this.pixels[j + i * this.width] = pixelImage.pixels[offset + j + (offset2 + i) * pixelImage.width];
                ++j;
            }
            ++i;
        }
    }

    // Non-opaque pixels turn white keeping their alpha; opaque ones are scaled by (n, n2, n3)
    // when (n4, n5, n6) is white, otherwise those matching (n4, n5, n6) are recoloured to (n, n2, n3)
    public void tintPixels(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Each 0 to 255 component is cut to 4 bits to match the nibbles; 200 becomes 12.
        final int n7 = n >> 4;
        final int n8 = n2 >> 4;
        final int n9 = n3 >> 4;
        final int n10 = n4 >> 4;
        final int n11 = n5 >> 4;
        final int n12 = n6 >> 4;
        for (int i = 0; i < this.width * this.height; ++i) {
            if ((this.pixels[i] & 0xF000) != 0xF000) {
                this.pixels[i] = (short)((this.pixels[i] & 0xF000) | 0xFFF);
            }
            else {
                final int n13 = (this.pixels[i] & 0xF000) >> 12;
                final int n14 = (this.pixels[i] & 0xF00) >> 8;
                final int n15 = (this.pixels[i] & 0xF0) >> 4;
                final int n16 = this.pixels[i] & 0xF;
                if (n4 == 255 && n5 == 255 && n6 == 255) {
                    if (n != 255 || n2 != 255 || n3 != 255) {
                        // Each nibble is scaled by the component out of 256; nibble 15 with 128
                        // gives 15 * 128 >> 8 = 7. All three at 255 leave the pixel unchanged.
                        this.pixels[i] = (short)((n13 << 12) | (n14 * n >> 8 << 8) | (n15 * n2 >> 8 << 4) | (n16 * n3 >> 8));
                    }
                }
                else if (n10 == n14 && n11 == n15 && n12 == n16) {
                    this.pixels[i] = (short)((n13 << 12) | (n7 << 8) | (n8 << 4) | n9);
                }
            }
        }
    }

    // Removes the current XOR key from all pixels and applies the new one
    public void applyXorKey(final int n) {
        int n2 = 0;
        final int length = this.pixels.length;
        // Since (p ^ old) ^ (old ^ new) equals p ^ new, one pass with the combined key both
        // removes and applies.
        final short n3 = (short)(n ^ this.xorKey);
        // The array is worked in blocks of eight, then 4, 2 and 1 as the length bits demand;
        // length 13 gives one block of 8, then 4 more, then 1.
        for (int i = 0; i + 7 < length; i += 8) {
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
        }
        if ((length & 0x4) != 0x0) {
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
        }
        if ((length & 0x2) != 0x0) {
            this.pixels[n2++] ^= n3;
            this.pixels[n2++] ^= n3;
        }
        if ((length & 0x1) != 0x0) {
            this.pixels[n2++] ^= n3;
        }
        this.xorKey = (short)n;
    }

    /**
     * The source offset is srcX + srcY*width into pixels; x and y are the screen position passed
     * to drawPixels.
     */
    public void drawRegion(final Graphics graphics, final int srcX, final int srcY, final int x, final int y, final int width, final int height, final int manipulation) {
        // The transparency flag is true, manipulation goes straight to drawPixels, and the scan
        // length is the full image width, so width and height select a sub-rectangle.
        DirectUtils.getDirectGraphics(graphics).drawPixels(this.pixels, true, srcX + srcY * this.width, this.width,
                                                    x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
