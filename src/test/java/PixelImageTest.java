/*
 * Checks PixelImage's scaling, tinting and XOR key passes on 16-bit pixels whose top nibble is
 * alpha. Each test builds small images from hex values through two helpers and compares the whole
 * pixel array.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PixelImageTest {
    /**
     * The height is the pixel count divided by the width, and the values fill the image row by
     * row.
     */
    private static PixelImage image(int width, int... pixels) {
        PixelImage image = new PixelImage(width, pixels.length / width);
        for (int i = 0; i < pixels.length; i++) {
            image.pixels[i] = (short) pixels[i];
        }
        return image;
    }

    private static short[] shorts(int... values) {
        short[] out = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (short) values[i];
        }
        return out;
    }

    @Test
    public void scalingPicksNearestPixelsAndClearsMostlyTransparentOnes() {
        PixelImage source = image(4, 0xF111, 0xF222, 0xC333, 0xF444, 0xF555, 0xF666, 0xB777, 0xF888);
        // Halving 4x2 to 2x2 takes columns 0 and 2 of each row, so F111 and C333 come from row 0
        // and F555 and B777 from row 1. B777 becomes 0 while C333 is kept.
        assertArrayEquals(shorts(0xF111, 0xC333, 0xF555, 0), new PixelImage(source, 2, 2).pixels);
        // At full width, 4x1 keeps the first row as it was.
        assertArrayEquals(shorts(0xF111, 0xF222, 0xC333, 0xF444), new PixelImage(source, 4, 1).pixels);
    }

    @Test
    public void tintingRecoloursScalesAndWhitensTranslucentPixels() {
        PixelImage sheet = image(3, 0xFF06, 0xF123, 0x8123);
        // Only the first pixel, the key colour, is recoloured to F123. The opaque F123 is left
        // alone, and the translucent 8123 becomes white with its alpha kept.
        sheet.tintPixels(16, 32, 48, 240, 0, 96);
        assertArrayEquals("only the key colour changes", shorts(0xF123, 0xF123, 0x8FFF), sheet.pixels);
        PixelImage dim = image(1, 0xFFFF);
        dim.tintPixels(128, 255, 0, 255, 255, 255);
        assertArrayEquals(shorts(0xF7E0), dim.pixels);
    }

    @Test
    public void theXorKeyIsSwappedOverEveryPixelWhateverTheLength() {
        // One pass is run on an image of 13 pixels and one on 7, so odd lengths are covered.
        for (int length : new int[] {13, 7}) {
            PixelImage image = new PixelImage(length, 1);
            image.applyXorKey(0x3000);
            // Any pixel that differs fails with the length and its hex value in the message.
            for (short pixel : image.pixels) {
                if (pixel != (short) 0xC000) {
                    throw new AssertionError(length + " pixels: " + Integer.toHexString(pixel));
                }
            }
            // The second pass with 0xF000 brings every pixel back to zero.
            image.applyXorKey(0xF000);
            assertArrayEquals(new short[length], image.pixels);
        }
    }
}
