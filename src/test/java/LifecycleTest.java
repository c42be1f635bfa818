/*
 * Checks the MIDlet lifecycle against the canvas's thread field. startApp runs a loop thread and
 * pauseApp ends it, and startApp starts it again. The first destroyApp ends it, a second one
 * changes nothing, and later starts are ignored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifecycleTest {
    @Test
    public void pauseStopsTheLoopStartGoesOnDestroyEndsItOnce() throws Exception {
        GameHarness.start();
        GameHarness.midlet.startApp();
        Thread loop = GameHarness.loop();
        assertTrue(loop.isAlive());
        GameHarness.midlet.pauseApp();
        assertNull(GameHarness.loop());
        // pauseApp clears the thread field at once, and join waits up to two seconds for the old
        // thread to leave its last frame.
        loop.join(2000);
        assertFalse("the loop ended", loop.isAlive());
        GameHarness.midlet.startApp();
        assertNotNull(GameHarness.loop());
        GameHarness.midlet.destroyApp(true);
        assertNull(GameHarness.loop());
        // errorText is set after the first destroy, so it stays unchanged only if the second
        // destroyApp does no work.
        RaceCanvas.errorText = "kept";
        GameHarness.midlet.destroyApp(true);
        assertEquals("a second destroy does nothing", "kept", RaceCanvas.errorText);
        GameHarness.midlet.startApp();
        assertNull("no start after the end", GameHarness.loop());
    }
}
