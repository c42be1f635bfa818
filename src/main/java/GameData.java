import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class GameData
{
    public static Font smallFont;
    public static Font mediumFont;
    public static Random random;
    public static int[] lineOffsets;
    public static short rankOffset;
    public static short unlockOffset;
    public static short bestTimeOffset;
    public static short lapOffset;
    public static short carOffset;
    public static short modeOffset;
    public static short trackOffset;
    public static short recordsOffset;
    public static short recordLength;
    public static final short[] timeBonuses = { 0, 1000, 5000 };
    public static final short[] scoreThresholds = { 0, 40, 100, 200, 500, 2500, 8000, 15000 };
    public static final short[] prizeScores = { 0, 30000 };
    public static final short[] multipliers = { 1, 2, 5, 10, 25, 50, 100, 200 };
    public static final short[] pointTable = { 0, 0, 0, 0, 0, 0, 0, 0, 20, 40, 100, 200, 500, 1000, 2000, 4000, 40, 80, 200, 400, 1000, 2000, 4000, 8000 };
    public static final String[] resourceNames = {"race4", "race2", "race3", "race1", "Car01", "Car03", "Car02", null, null, null, null, "Back1_2", "Back1_1", "Back2_2", "Back2_1", null, null, null, null, null, "bitume", "terre_eau", "terre_boue", "terre", "bitume_sand", "bitume_eau", null, null, null, null, "Icon", null, "RockOut01", "GrassOut01", null, null};
    public static final String[] menuItems = { "Go", "Car", "Track", "Mode", "High scores", "Help", "CreditZ" };
    public static final String[] driverNames = { "Ashley's", "Brenda's", "Cyndy's" };
    public static final String[] trackTitles = { "County 1", "1 ytnuoC", "Vegas 1", "1 sageV", "County 2", "2 ytnuoC", "Vegas 2", "2 sageV" };
    public static final String[] raceModes = { "3 laps", "Free ride" };
    public static final String[] praiseMessages = { "Just on time, Gus!", "Well done, Gus!", "Excellent race, Gus!", "Perfect ride, Gus!" };
    public static String lineText;
    public static final byte[] templateA = { 2, 74, 58, 64, 4, 0, 27, 28, -126, 48, 32, -62, 16, 35, 2, 12, 33, 66, 48, 32, -123, 17, -127, 54, -128, 0 };
    public static final byte[] templateB = { 2, 74, 58, 64, 4, 0, 25, 28, -125, 16, 32, -62, 16, 49, 2, 12, 33, 3, 16, 32, -62, 16, 39, 0, 0 };
    public static final byte[] templateC = { 2, 74, 58, 64, 4, 0, 11, 0, -125, 84, 73, 58, 0, 0 };

    static
    {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        random = new Random(System.currentTimeMillis());
        // byte offsets of the fields in the saved record
        rankOffset = 0;
        unlockOffset = (short)(rankOffset + 3);
        bestTimeOffset = (short)(unlockOffset + 8);
        lapOffset = (short)(bestTimeOffset + 2);
        carOffset = (short)(lapOffset + 1);
        modeOffset = (short)(carOffset + 1);
        trackOffset = (short)(modeOffset + 1);
        recordsOffset = (short)(trackOffset + 4);
        // 192 bytes hold 2 modes times 8 cars times 3 ints of 4 bytes each.
        recordLength = (short)(recordsOffset + 192);
    }

    /**
     * The mask keeps the result non-negative and below 2^24.
     */
    public static int nextRandom() { return GameData.random.nextInt() & 0xFFFFFF; }

    /**
     * Big-endian: the highest byte goes to a[n].
     */
    public static void writeInt(final int i, final byte[] a, final int n) {
        a[n] = (byte)((i & 0xFF000000) >> 24);
        a[n + 1] = (byte)((i & 0xFF0000) >> 16);
        a[n + 2] = (byte)((i & 0xFF00) >> 8);
        a[n + 3] = (byte)(i & 0xFF);
    }
    
    /**
     * Each byte is masked so sign extension does not spread into the higher bits.
     */
    public static int readInt(final byte[] a, final int n) { return (a[n + 3] & 0xFF) | (a[n + 2] & 0xFF) << 8 | (a[n + 1] & 0xFF) << 16 | (a[n] & 0xFF) << 24; }

    public static short readShort(final byte[] a, final int n) { return (short)((a[n + 1] & 0xFF) | (a[n] & 0xFF) << 8); }

    public static void loadRecords() {
        RecordStore recordStore = null;
        try {
            if (RaceCanvas.cellBuffer == null) RaceCanvas.cellBuffer = new byte[recordLength];
            // A new store starts with the first rank, unlock and best flag set. A stored record of
            // any other length is ignored, so the buffer keeps its current contents.
            if ((recordStore = RecordStore.openRecordStore("Chicks'n Wheels records", true)).getNumRecords() == 0) {
                RaceCanvas.cellBuffer[rankOffset + 0] = 1;
                RaceCanvas.cellBuffer[unlockOffset + 0] = 1;
                RaceCanvas.cellBuffer[bestTimeOffset + 0] = 1;
            }
            else {
                byte[] array;
                if ((array = recordStore.getRecord(1)) != null && array.length == RaceCanvas.cellBuffer.length) {
                    for (int n = 0; n < RaceCanvas.cellBuffer.length; ++n) {
                        RaceCanvas.cellBuffer[n] = array[n];
                    }
                }
            }

        }
        catch (RecordStoreException ex) {}
        finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ex3) {}
            }
        }
    }

    public static void saveRecords() {
        RecordStore recordStore = null;
        try {
            // The buffer is always kept as record 1, added the first time and overwritten
            // afterwards.
            if ((recordStore = RecordStore.openRecordStore("Chicks'n Wheels records", true)).getNumRecords() == 0) {
                recordStore.addRecord(RaceCanvas.cellBuffer, 0, RaceCanvas.cellBuffer.length);

            }
            else {
                recordStore.setRecord(1, RaceCanvas.cellBuffer, 0, RaceCanvas.cellBuffer.length);
            }

        }
        catch (RecordStoreFullException ex) {
            // A full store sets the crash flag with a message, while other store errors are
            // silently dropped.
            RaceCanvas.errorText = "Free some memory!";
            RaceCanvas.crashed = true;

        }
        catch (RecordStoreException ex2) {}
        finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ex3) {}
            }
        }
    }

    /**
     * Argument order is value, then offset.
     */
    public static void setSaveByte(final int i, final int j) { RaceCanvas.cellBuffer[j] = (byte)i; }

    public static byte getSaveByte(final int n) { return RaceCanvas.cellBuffer[n]; }

    public static void writeSaveInt(final int n, final int n2) { writeInt(n, RaceCanvas.cellBuffer, n2); }

    public static int readSaveInt(final int n) { return readInt(RaceCanvas.cellBuffer, n); }

    /**
     * Mode 0 keeps scores in ascending order (lowest first) and other modes in descending order; a
     * stored 0 marks an empty slot. Scores at or below the found rank shift down one slot and the
     * third is dropped. If no slot qualifies, i is 3 and nothing changes.
     */
    public static void insertRecord(final int n) {
        int i;
        // find the rank of the new value among the three stored ones
        for (i = 0; i < 3; ++i) {
            final int value;
            if ((value = readRecord(i, getSaveByte(modeOffset), getSaveByte(carOffset))) == 0) {
                break;
            }
            if (getSaveByte(modeOffset) == 0) {
                if (value > n) {
                    break;
                }
                continue;
            }
            else {
                if (value < n) {
                    break;
                }
                continue;
            }
        }
        for (int n2 = 1; n2 >= i; --n2) {
            writeSaveInt(readRecord(n2, getSaveByte(modeOffset), getSaveByte(carOffset)), recordsOffset + (((getSaveByte(modeOffset) << 3) + getSaveByte(carOffset)) * 3 + (n2 + 1) << 2));
        }
        if (i < 3) {
            writeSaveInt(n, recordsOffset + (((getSaveByte(modeOffset) << 3) + getSaveByte(carOffset)) * 3 + i << 2));
        }
    }

    /**
     * Byte offset is recordsOffset + ((mode*8 + car)*3 + slot)*4; mode 1, car 2, slot 0 gives
     * recordsOffset + 120.
     */
    public static int readRecord(final int n, final int n2, final int n3) { return readSaveInt(recordsOffset + (((n2 << 3) + n3) * 3 + n << 2)); }

    public static boolean isRankSet(final int n) { return getSaveByte(rankOffset + n) != 0; }

    public static boolean isUnlockSet(final int n) { return getSaveByte(unlockOffset + n) != 0; }

    public static boolean isBestSet(final int n) { return getSaveByte(bestTimeOffset + n) != 0; }

    /**
     * With b false the data comes from the packed "/o" resource. With b true it comes from a
     * record store named s, which is filled from s + ".bin" on first use. A store error returns
     * null.
     */
    public static byte[] loadData(final String s, final boolean b) {
        byte[] recordStore = null;
        RecordStore openRecordStore = null;
        try {
            if (!b) {
                recordStore = RaceCanvas.loadResourceBytes("/o", RaceCanvas.findResource(s), b);
            }
            else {
                if ((openRecordStore = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
                    recordStore = RaceCanvas.loadResourceBytes(s + ".bin", RaceCanvas.findResource(s), b);
                    openRecordStore.addRecord(recordStore, 0, recordStore.length);
                }
                else {
                    recordStore = openRecordStore.getRecord(1);
                }
            }
        }
        catch (RecordStoreException ex) {}
        finally {
            if (openRecordStore != null) {
                try { openRecordStore.closeRecordStore(); } catch (RecordStoreException ex3) {}
            }
        }
        return recordStore;
    }
}
