/*
 * Checks that the help page pages are built from the help text, four lines each. When useFire is
 * set, the key lines name other digits while the other lines stay as written.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class HelpTest {
    /**
     * Goes down one help page per tap, with six frames after each so the shown page catches up
     * before the paint is read.
     */
    private static List<String> helpPage(int index) throws Exception {
        GameHarness.toMenu();
        GameHarness.page(5);
        for (int i = 0; i < index; i++) {
            GameHarness.tap(GameHarness.KEY_8);
            GameHarness.frames(6);
        }
        return GameHarness.paintedText();
    }

    @Test
    public void pagesComeFromTheHelpTextWithKeyDigitsRemappedWhenFiveIsNotFire() throws Exception {
        GameHarness.start();
        List<String> first = helpPage(0);
        assertTrue(first.contains("How to play"));
        assertTrue(first.contains("3 laps mode: each"));
        assertTrue(helpPage(5).contains("4 and 6 turn pages,"));
        assertTrue(helpPage(6).contains("4 and 6 steer,"));
        // Nine moves down stop at the last of eight pages, index 7.
        helpPage(9);
        assertEquals("eight pages of four lines", 7, RaceCanvas.selectedIndex);

        // With useFire the turn, choose and select keys become 1 and 3, 2 and 5, and 6.
        GameHarness.canvas.useFire = true;
        List<String> keys = helpPage(5);
        assertTrue(keys.contains("1 and 3 turn pages,"));
        assertTrue(keys.contains("2 and 5 choose,"));
        assertTrue(keys.contains("6 selects."));
        // Page 7 and the first page read the same with useFire set.
        assertTrue("lines past the keys keep their digits", helpPage(7).contains("Right soft key asks,"));
        assertTrue(helpPage(0).contains("3 laps mode: each"));
    }
}
