/*
 * Checks that when the record store reports no free space, the menu choice made afterwards sets
 * RaceCanvas.crashed and paints "Free some memory!".
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SaveTest {
    @Test
    public void aFullRecordStoreAsksToFreeMemory() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        GameHarness.choose(1, 0);
        assertTrue(RaceCanvas.crashed);
        assertTrue(GameHarness.paintedText().contains("Free some memory!"));
    }
}
