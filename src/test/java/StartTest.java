/*
 * Steps the start-up states: state 1 comes first, then state 6 within 400 frames, which holds
 * until five seconds pass and then gives state 2 with "Go" painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introPlaysThenSplashThenMenu() throws Exception {
        GameHarness.start();
        assertEquals(1, GameHarness.state());
        GameHarness.framesUntil(6, 400);
        GameHarness.frames(3);
        assertEquals("the splash waits for a key or five seconds", 6, GameHarness.state());
        // Moving the timestamp back 5001 ms makes five seconds seem to have passed without
        // waiting.
        RaceCanvas.lastChangeMillis -= 5001;
        GameHarness.framesUntil(2, 3);
        GameHarness.frame();
        assertTrue(GameHarness.paintedText().contains("Go"));
    }
}
