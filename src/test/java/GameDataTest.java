/*
 * Checks the big-endian int and short helpers on byte arrays, and the record table in the save
 * buffer. The table keeps up to three results per mode and track. Its list is chosen by the mode
 * and track bytes, and insertRecord only lets in a result better than those kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameDataTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void intsAndShortsAreBigEndianAndMasked() {
        byte[] bytes = new byte[6];
        // Writing at offset 1 leaves bytes 0 and 5 untouched and puts the high byte first.
        GameData.writeInt(0x12345678, bytes, 1);
        assertArrayEquals(new byte[] {0, 0x12, 0x34, 0x56, 0x78, 0}, bytes);
        assertEquals(0x12345678, GameData.readInt(bytes, 1));
        GameData.writeInt(-2, bytes, 2);
        assertEquals(-2, GameData.readInt(bytes, 2));
        // -2 written at offset 2 fills bytes 2 to 5 as FF FF FF FE, and reads back as -2.
        assertEquals((byte) 0xFE, bytes[5]);
        // 0x01 0x80 reads as 256 + 128 = 384, with the low byte masked so it is not taken as
        // negative, while FF FE comes back as -2, so shorts are signed.
        assertEquals(384, GameData.readShort(new byte[] {1, (byte) 0x80}, 0));
        assertEquals(-2, GameData.readShort(new byte[] {(byte) 0xFF, (byte) 0xFE}, 0));
    }

    @Test
    public void recordsSitPerModeAndTrackAndOnlyBetterOnesEnter() {
        // An int written 120 bytes past recordsOffset is what readRecord(0, 1, 2) returns.
        GameData.writeSaveInt(77, GameData.recordsOffset + 120);
        assertEquals(77, GameData.readRecord(0, 1, 2));

        // Mode 0 and track 3 pick the list that insertRecord fills below.
        GameData.setSaveByte(0, GameData.modeOffset);
        GameData.setSaveByte(3, GameData.trackOffset);
        // After 45000, 40000 and 50000 fill the three slots, 70000 is slower than all of them and
        // is dropped.
        for (int time : new int[] {45000, 40000, 50000, 70000}) {
            GameData.insertRecord(time);
        }
        int[] times = {GameData.readRecord(0, 0, 3), GameData.readRecord(1, 0, 3), GameData.readRecord(2, 0, 3)};
        assertArrayEquals("a slower fourth time changes nothing", new int[] {40000, 45000, 50000}, times);
        // 30000 goes first and pushes 50000 out, so 45000 ends up third.
        GameData.insertRecord(30000);
        assertEquals(30000, GameData.readRecord(0, 0, 3));
        assertEquals(45000, GameData.readRecord(2, 0, 3));
        assertEquals("the next track is untouched", 0, GameData.readRecord(0, 0, 4));
    }
}
