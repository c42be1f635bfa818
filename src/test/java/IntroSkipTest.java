/*
 * Checks that one key moves the intro in state 1 to state 6 within two frames, and that one more
 * key moves state 6 to the menu, state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroSkipTest {
    @Test
    public void aKeySkipsTheIntroAndTheSplash() throws Exception {
        GameHarness.start();
        GameHarness.frame();
        assertEquals(1, GameHarness.state());
        GameHarness.tap(GameHarness.KEY_8);
        GameHarness.framesUntil(6, 2);
        GameHarness.frame();
        GameHarness.tap(GameHarness.KEY_8);
        GameHarness.framesUntil(2, 2);
    }
}
