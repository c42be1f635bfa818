/*
 * Drives the shop through GameHarness with a chosen amount of saved money, then checks the menu
 * page, the saved car, track and mode bytes, and the money left. Refusals leave the page and the
 * save byte unchanged, and purchases take the price off the money.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    @Test
    public void driversOwnedAreFreeDearOnesRefusedAffordableOnesBoughtAndSaved() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // 1200 is not enough for driver 2, whose price the assertion message gives as 5000.
        GameHarness.savedMoney(1200);
        GameHarness.choose(1, 2);
        assertEquals("5000$ is refused", 1, RaceCanvas.menuPage);
        assertEquals(0, GameData.getSaveByte(GameData.carOffset));
        assertEquals(1200, GameHarness.money());
        assertFalse(GameData.isCarOwned(2));

        // Buying driver 1 takes 1200 down to 200, so its price is 1000, and its index becomes the
        // saved car byte.
        GameHarness.choose(1, 1);
        assertEquals("a purchase goes back to the first page", 0, RaceCanvas.menuPage);
        assertEquals(200, GameHarness.money());
        assertEquals(1, GameData.getSaveByte(GameData.carOffset));

        // Choosing driver 0 and then driver 1 again must leave the money at 200, because a driver
        // already owned is not charged twice.
        GameHarness.choose(1, 0);
        GameHarness.choose(1, 1);
        assertEquals("owned drivers cost nothing", 200, GameHarness.money());

        // With the buffer cleared, loadRecords has to rebuild the values from the record store, so
        // the assertions below check what was really saved.
        RaceCanvas.saveBuffer = null;
        GameData.loadRecords();
        assertEquals(200, GameHarness.money());
        assertEquals(1, GameData.getSaveByte(GameData.carOffset));
        assertTrue(GameData.isCarOwned(1));
    }

    @Test
    public void aBoughtTrackStaysOwned() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.savedMoney(50);
        // Track 1 costs 40, so 50 drops to 10, and switching to track 0 and back must not charge
        // it again.
        GameHarness.choose(2, 1);
        assertEquals(10, GameHarness.money());
        assertEquals(1, GameData.getSaveByte(GameData.trackOffset));
        GameHarness.choose(2, 0);
        GameHarness.choose(2, 1);
        assertEquals(1, GameData.getSaveByte(GameData.trackOffset));
        assertEquals(10, GameHarness.money());
        // With 10 left, track 2 at 100 is refused: the page stays at 2 and the track byte keeps 1.
        GameHarness.choose(2, 2);
        assertEquals("100$ is refused", 2, RaceCanvas.menuPage);
        assertEquals(1, GameData.getSaveByte(GameData.trackOffset));
    }

    @Test
    public void freeRideCostsThirtyThousand() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // At 29999 the purchase is refused and the mode byte stays 0. At exactly 30000 it succeeds
        // and leaves 0, so having just the price is enough.
        GameHarness.savedMoney(29999);
        GameHarness.choose(3, 1);
        assertEquals(3, RaceCanvas.menuPage);
        assertEquals(0, GameData.getSaveByte(GameData.modeOffset));
        GameHarness.savedMoney(30000);
        GameHarness.choose(3, 1);
        assertEquals(1, GameData.getSaveByte(GameData.modeOffset));
        assertEquals(0, GameHarness.money());
        // Choosing mode 0 and then mode 1 again must still leave 1 in the mode byte.
        GameHarness.choose(3, 0);
        GameHarness.choose(3, 1);
        assertEquals(1, GameData.getSaveByte(GameData.modeOffset));
    }
}
