/*
 * Checks the crash path. A null lineOffsets on the help page makes the canvas's own loop raise a
 * NullPointerException. The loop sets crashed and paints "Erreur:" followed by the exception text.
 * A key press then leaves the MIDlet's private destroyed flag set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class CrashTest {
    @Test
    public void anExceptionInAFrameShowsTheErrorAndAKeyEndsTheMidlet() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.page(5);
        GameData.lineOffsets = null;
        GameHarness.canvas.start();
        // Polls for up to 100 naps of 20 ms, about two seconds, for the loop to crash.
        for (int i = 0; i < 100 && !RaceCanvas.crashed; i++) {
            Thread.sleep(20);
        }
        assertTrue(RaceCanvas.crashed);
        List<String> text = GameHarness.paintedText();
        assertEquals("Erreur:", text.get(0));
        assertTrue(text.get(1).startsWith("java.lang.NullPointerException"));
        GameHarness.press(GameHarness.KEY_5);
        // The flag is private, so it is read by reflection; a static field takes null as the
        // instance.
        Field destroyed = ChicksWheels.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(null));
    }
}
