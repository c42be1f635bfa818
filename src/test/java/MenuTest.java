/*
 * Checks the menu keys. 6 and 4 walk seven titled pages and stop at the first and last. 8 and 2
 * move the selection within a page and stop at its ends, and on page 1 the selection starts at
 * entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void rightAndLeftWalkTheSevenPages() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        String[] titles = {"Go", "Car", "Track", "Mode", "High scores", "Help", "CreditZ"};
        for (int page = 0; page < 7; page++) {
            assertEquals(page, RaceCanvas.menuPage);
            // A frame runs before painting so the page just turned to is drawn.
            GameHarness.frame();
            assertTrue(GameHarness.paintedText().contains(titles[page]));
            // The tap on the last page is a press past the end, which the check below shows is
            // ignored.
            GameHarness.tap(GameHarness.KEY_6);
        }
        assertEquals("the last page stays", 6, RaceCanvas.menuPage);
        GameHarness.tap(GameHarness.KEY_4);
        assertEquals(5, RaceCanvas.menuPage);
        GameHarness.page(0);
        GameHarness.tap(GameHarness.KEY_4);
        assertEquals("the first page stays", 0, RaceCanvas.menuPage);
    }

    @Test
    public void upAndDownMoveWithinAPageAndStopAtItsEnds() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.page(4);
        // Nine moves down on the high-score page stop at the eighth track, index 7.
        for (int i = 0; i < 9; i++) {
            GameHarness.tap(GameHarness.KEY_8);
            GameHarness.frames(6);
        }
        assertEquals("eight tracks in the records", 7, RaceCanvas.selectedIndex);
        assertTrue(GameHarness.paintedText().contains("2V"));
        GameHarness.tap(GameHarness.KEY_2);
        // Six frames let displayIndex reach the selection before both are checked.
        GameHarness.frames(6);
        assertEquals(6, RaceCanvas.selectedIndex);
        assertEquals(6, RaceCanvas.displayIndex);
        // On page 1 a move up from entry 0 leaves the selection at 0.
        GameHarness.page(1);
        GameHarness.tap(GameHarness.KEY_2);
        assertEquals("the driver page starts at the driver taken", 0, RaceCanvas.selectedIndex);
    }
}
