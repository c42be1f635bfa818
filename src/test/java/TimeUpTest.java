/*
 * Lets a race run out of time in each mode and checks the message that follows and the screen
 * painted after KEY_5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUpTest {
    @Test
    public void outOfTimeInTheThreeLapModeIsGameOver() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.choose(3, 0);
        GameHarness.startRace();
        GameHarness.raceUntilCarState(1, 60);
        // KEY_8 is pressed once car state 1 is reached; the race then runs until car state 3, with
        // raceMode 2 as the time-up message.
        GameHarness.press(GameHarness.KEY_8);
        GameHarness.raceUntilCarState(3, 200);
        assertEquals("the time-up message", 2, RaceCanvas.raceMode);
        assertTrue(RaceCanvas.lapTime >= 18);
        // A tap on KEY_5 leaves the message; the three-lap mode goes on to state 4, free ride to
        // state 5.
        GameHarness.tap(GameHarness.KEY_5);
        GameHarness.framesUntil(4, 2);
        GameHarness.frame();
        assertTrue(GameHarness.paintedText().contains("You suck, Gus!"));
    }

    @Test
    public void outOfTimeInFreeRideShowsTheCheckpointsReached() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.savedMoney(30000);
        GameHarness.choose(3, 1);
        GameHarness.startRace();
        // Free ride runs for up to 4000 frames. The checkpoint count must fall between 7 and 39
        // and be stored as record (0, 1, 0), the same number the end screen paints.
        GameHarness.raceUntilCarState(3, 4000);
        int checkpoints = RaceCanvas.trackScore;
        assertTrue("time limits shrink each lap: " + checkpoints, checkpoints > 6 && checkpoints < 40);
        assertEquals(checkpoints, GameData.readRecord(0, 1, 0));
        GameHarness.tap(GameHarness.KEY_5);
        GameHarness.framesUntil(5, 2);
        GameHarness.frame();
        assertTrue(GameHarness.paintedText().contains(checkpoints + " checks"));
    }
}
