import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LifecycleTest {
    @Test
    public void pauseStopsTheLoopStartGoesOnDestroyEndsItOnce() throws Exception {
        GameHarness.start();
        Field field = RaceCanvas.class.getDeclaredField("thread");
        field.setAccessible(true);
        GameHarness.midlet.startApp();
        Thread loop = (Thread) field.get(GameHarness.canvas);
        assertTrue(loop.isAlive());
        GameHarness.midlet.pauseApp();
        assertNull(field.get(GameHarness.canvas));
        loop.join(2000);
        assertFalse("the loop ended", loop.isAlive());
        GameHarness.midlet.startApp();
        assertNotNull(field.get(GameHarness.canvas));
        GameHarness.midlet.destroyApp(true);
        assertNull(field.get(GameHarness.canvas));
        RaceCanvas.errorText = "kept";
        GameHarness.midlet.destroyApp(true);
        assertEquals("a second destroy does nothing", "kept", RaceCanvas.errorText);
        GameHarness.midlet.startApp();
        assertNull("no start after the end", field.get(GameHarness.canvas));
    }
}
