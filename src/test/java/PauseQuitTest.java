/*
 * Checks that # stops the race clock and shows "Pause!", and that a second # restarts it. The
 * right soft key asks whether to quit and also stops the clock. The right soft key again answers
 * no, and the left soft key says yes and leaves for the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseQuitTest {
    @Test
    public void poundPausesAndTheRightSoftKeyAsksToQuit() throws Exception {
        GameHarness.start();
        GameHarness.startRace();
        // The race must be running, car state 1, so that elapsedMillis would move if nothing
        // stopped it.
        GameHarness.raceUntilCarState(1, 60);
        GameHarness.tap(GameHarness.KEY_POUND);
        int time = RaceCanvas.elapsedMillis;
        GameHarness.frames(10);
        assertEquals("paused", time, RaceCanvas.elapsedMillis);
        assertTrue(GameHarness.paintedText().contains("Pause!"));
        GameHarness.tap(GameHarness.KEY_POUND);
        GameHarness.frame();
        assertTrue("going on", RaceCanvas.elapsedMillis > time);

        // While the prompt is open, five frames leave elapsedMillis unchanged.
        GameHarness.tap(GameHarness.KEY_RIGHT_SOFT);
        time = RaceCanvas.elapsedMillis;
        GameHarness.frames(5);
        assertEquals(time, RaceCanvas.elapsedMillis);
        assertTrue(GameHarness.paintedText().contains("to quit?"));
        GameHarness.tap(GameHarness.KEY_RIGHT_SOFT);
        GameHarness.frame();
        assertTrue("no: the race goes on", RaceCanvas.elapsedMillis > time && !RaceCanvas.quitPrompt);
        assertEquals(3, GameHarness.state());

        // The quit is asked again and then taken with the left soft key, reaching the menu, state
        // 2, within two frames.
        GameHarness.tap(GameHarness.KEY_RIGHT_SOFT);
        GameHarness.tap(GameHarness.KEY_LEFT_SOFT);
        GameHarness.framesUntil(2, 2);
    }
}
