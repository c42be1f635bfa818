/*
 * Tests SpriteStrip's cell arithmetic on a grid and its text drawing onto a transparent image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

public class SpriteStripTest {
    @Test
    public void cellsAreLaidOutRowByRowAndOutOfRangeFallsBackToTheFirst() {
        // A 64x32 image in 4 columns and 2 rows gives 16x16 cells offset by (5, 7). Index 6 is row
        // 1, column 2, so x = 5 + 2*16 and y = 7 + 1*16.
        SpriteStrip strip = new SpriteStrip(new PixelImage(64, 32), null, 5, 7, 4, 2);
        assertEquals(16, strip.cellWidth);
        strip.setIndex(6);
        assertEquals(5 + 32, strip.curX);
        assertEquals(7 + 16, strip.curY);
        // Index 8 is one past the last of the 8 cells, so the strip falls back to cell 0.
        strip.setIndex(8);
        assertEquals(0, strip.index);
        assertEquals(5, strip.curX);
        assertEquals(7, strip.curY);
    }

    @Test
    public void textAdvancesOneCellPerCharacterAndSkipsUnknownOnes() throws Exception {
        GameHarness.start();
        PixelImage glyphs = new PixelImage(4, 2);
        for (int i = 0; i < 8; i++) {
            // Columns 0-1 hold 0xFF00 and columns 2-3 hold 0xF0F0 in 4444 ARGB, so glyph a is
            // opaque red and glyph b is opaque green.
            glyphs.pixels[i] = (short) (i % 4 < 2 ? 0xFF00 : 0xF0F0);
        }
        SpriteStrip font = new SpriteStrip(glyphs, "ab", 0, 0, 2, 1);
        Image image = DirectUtils.createImage(10, 2, 0);
        // Starting at x=1, b fills pixels 1-2, x has no glyph and leaves 3-4 transparent, and a
        // fills 5-6.
        font.drawText(image.getGraphics(), "bxa", 1, 0);
        int[] row = new int[10];
        image.getRGB(row, 0, 10, 0, 0, 10, 1);
        assertEquals("b is the second cell", 0xFF00FF00, row[1]);
        assertEquals(0, row[3]);
        assertEquals("x leaves a gap, a comes after it", 0xFFFF0000, row[5]);
        assertEquals(0, row[7]);
    }
}
