/*
 * Checks that the menu's last page opens the credits with 5, and that 5 or either soft key closes
 * them back onto that page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void selectShowsTheCreditsAndSelectBackOrFireCloseThem() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // The banner is sized for ten lines of the small font plus 2 pixels.
        assertEquals("the banner holds the ten credit lines", 2 + GameData.smallFont.getHeight() * 10, GameHarness.canvas.banner.height);
        // Each pass goes back to page 6 and reopens the credits, so each of the three keys is
        // tried on open credits.
        for (int key : new int[] {GameHarness.KEY_5, GameHarness.KEY_LEFT_SOFT, GameHarness.KEY_RIGHT_SOFT}) {
            GameHarness.page(6);
            GameHarness.tap(GameHarness.KEY_5);
            assertTrue(GameHarness.canvas.showingResults);
            GameHarness.frames(3);
            // Three frames in, the credits are painted over the page, so its title "CreditZ" is
            // not drawn.
            assertFalse("the credits cover the menu", GameHarness.paintedText().contains("CreditZ"));
            GameHarness.tap(key);
            assertFalse(GameHarness.canvas.showingResults);
            assertEquals(6, RaceCanvas.menuPage);
            assertTrue(GameHarness.paintedText().contains("CreditZ"));
        }
    }
}
