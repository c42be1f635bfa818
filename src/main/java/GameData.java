/*
 * Keeps the game's shared constants and its save data, which lives in RaceCanvas.saveBuffer and is
 * mirrored to record 1 of a record store. The static block lays out that buffer as owned flags,
 * the current car, track and mode, money, and a high-score table. loadRecords allocates the buffer
 * when it is still null, and the byte and int helpers read and write it by offset. insertRecord
 * and readRecord keep three scores per mode and track. loadData fetches packed resources either
 * directly or through a record store named after the resource.
 */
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
    public static short ownedCarsOffset;
    public static short ownedTracksOffset;
    public static short ownedModesOffset;
    public static short carOffset;
    public static short trackOffset;
    public static short modeOffset;
    public static short moneyOffset;
    public static short recordsOffset;
    public static short recordLength;
    /**
     * The price arrays have 3, 8 and 2 entries, the same as the owned-flag byte counts for cars,
     * tracks and modes.
     */
    public static final short[] carPrices = { 0, 1000, 5000 };
    public static final short[] trackPrices = { 0, 40, 100, 200, 500, 2500, 8000, 15000 };
    public static final short[] modePrices = { 0, 30000 };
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
        ownedCarsOffset = 0;
        // The layout is 3 car flags, 8 track flags, 2 mode flags, 1 byte each for car, track and
        // mode, and a 4-byte money int, so recordsOffset is 20 and recordLength is 212.
        ownedTracksOffset = (short)(ownedCarsOffset + 3);
        ownedModesOffset = (short)(ownedTracksOffset + 8);
        carOffset = (short)(ownedModesOffset + 2);
        trackOffset = (short)(carOffset + 1);
        modeOffset = (short)(trackOffset + 1);
        moneyOffset = (short)(modeOffset + 1);
        recordsOffset = (short)(moneyOffset + 4);
        // 192 bytes hold 2 modes times 8 tracks times 3 ints of 4 bytes each.
        recordLength = (short)(recordsOffset + 192);
    }

    /**
     * Masking to the low 24 bits makes the result non-negative, from 0 to 16777215.
     */
    public static int nextRandom() { return GameData.random.nextInt() & 0xFFFFFF; }

    /**
     * Big-endian: the highest byte goes to buffer[offset].
     */
    public static void writeInt(final int value, final byte[] buffer, final int offset) {
        // The byte cast keeps only the low 8 bits of each shifted value; 0x12345678 is stored as
        // 0x12, 0x34, 0x56, 0x78.
        buffer[offset] = (byte)((value & 0xFF000000) >> 24);
        buffer[offset + 1] = (byte)((value & 0xFF0000) >> 16);
        buffer[offset + 2] = (byte)((value & 0xFF00) >> 8);
        buffer[offset + 3] = (byte)(value & 0xFF);
    }
    
    /**
     * Each byte is masked with 0xFF before shifting, so a negative byte adds no sign bits; this
     * reverses writeInt.
     */
    public static int readInt(final byte[] buffer, final int offset) { return (buffer[offset + 3] & 0xFF) | (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24; }

    public static short readShort(final byte[] buffer, final int offset) { return (short)((buffer[offset + 1] & 0xFF) | (buffer[offset] & 0xFF) << 8); }

    public static void loadRecords() {
        RecordStore recordStore = null;
        try {
            // The shared buffer is created only once, so later loads overwrite it in place.
            if (RaceCanvas.saveBuffer == null) RaceCanvas.saveBuffer = new byte[recordLength];
            // A new store starts owning the first car, track and mode. A stored record of
            // any other length is ignored, so the buffer keeps its current contents.
            if ((recordStore = RecordStore.openRecordStore("Chicks'n Wheels records", true)).getNumRecords() == 0) {
                RaceCanvas.saveBuffer[ownedCarsOffset + 0] = 1;
                RaceCanvas.saveBuffer[ownedTracksOffset + 0] = 1;
                RaceCanvas.saveBuffer[ownedModesOffset + 0] = 1;
            }
            else {
                byte[] record;
                if ((record = recordStore.getRecord(1)) != null && record.length == RaceCanvas.saveBuffer.length) {
                    for (int i = 0; i < RaceCanvas.saveBuffer.length; ++i) {
                        RaceCanvas.saveBuffer[i] = record[i];
                    }
                }
            }

        }
        catch (RecordStoreException ex) {}
        finally {
            if (recordStore != null) {
                // The store is closed in finally so it is released even after a failure, and a
                // close error is ignored.
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ex3) {}
            }
        }
    }

    /**
     * Writes the whole buffer as the store's first record, which MIDP numbers as id 1. A full
     * store sets RaceCanvas.errorText and RaceCanvas.crashed, and other store errors are dropped.
     */
    public static void saveRecords() {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("Chicks'n Wheels records", true)).getNumRecords() == 0) {
                recordStore.addRecord(RaceCanvas.saveBuffer, 0, RaceCanvas.saveBuffer.length);

            }
            else {
                recordStore.setRecord(1, RaceCanvas.saveBuffer, 0, RaceCanvas.saveBuffer.length);
            }

        }
        catch (RecordStoreFullException ex) {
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

    public static void setSaveByte(final int value, final int offset) { RaceCanvas.saveBuffer[offset] = (byte)value; }

    public static byte getSaveByte(final int offset) { return RaceCanvas.saveBuffer[offset]; }

    public static void writeSaveInt(final int value, final int offset) { writeInt(value, RaceCanvas.saveBuffer, offset); }

    public static int readSaveInt(final int offset) { return readInt(RaceCanvas.saveBuffer, offset); }

    /**
     * Zero marks an empty slot. Mode 0 ranks lower values first and other modes rank higher values
     * first; a tie goes after the stored value.
     */
    public static void insertRecord(final int score) {
        int i;
        // find the rank of the new value among the three stored ones
        for (i = 0; i < 3; ++i) {
            final int value;
            if ((value = readRecord(i, getSaveByte(modeOffset), getSaveByte(trackOffset))) == 0) {
                break;
            }
            // Example in mode 0 with stored 50, 60, 0 and score 55: slot 0 holds 50, which is not
            // above 55, so the scan goes on; slot 1 holds 60, so i stops at 1.
            if (getSaveByte(modeOffset) == 0) {
                if (value > score) {
                    break;
                }
                continue;
            }
            else {
                if (value < score) {
                    break;
                }
                continue;
            }
        }
        // Slots from 1 down to i move one place down and the value in slot 2 is lost; with i of 2
        // or 3 nothing moves. In the example the table becomes 50, 60, 60 and then 50, 55, 60.
        for (int slot = 1; slot >= i; --slot) {
            writeSaveInt(readRecord(slot, getSaveByte(modeOffset), getSaveByte(trackOffset)), recordsOffset + (((getSaveByte(modeOffset) << 3) + getSaveByte(trackOffset)) * 3 + (slot + 1) << 2));
        }
        // i of 3 means the score ranks below all three stored values, so it is not kept.
        if (i < 3) {
            writeSaveInt(score, recordsOffset + (((getSaveByte(modeOffset) << 3) + getSaveByte(trackOffset)) * 3 + i << 2));
        }
    }

    /**
     * Byte offset is recordsOffset + ((mode*8 + track)*3 + slot)*4; mode 1, track 2, slot 0 gives
     * recordsOffset + 120.
     */
    public static int readRecord(final int slot, final int mode, final int track) { return readSaveInt(recordsOffset + (((mode << 3) + track) * 3 + slot << 2)); }

    /**
     * A non-zero flag byte means owned; index is not range-checked against the 3, 8 or 2 flag
     * bytes.
     */
    public static boolean isCarOwned(final int index) { return getSaveByte(ownedCarsOffset + index) != 0; }

    public static boolean isTrackOwned(final int index) { return getSaveByte(ownedTracksOffset + index) != 0; }

    public static boolean isModeOwned(final int index) { return getSaveByte(ownedModesOffset + index) != 0; }

    /**
     * With fromStore false the data comes from the packed "/o" resource. With fromStore true it
     * comes from the record store called name, which is filled from name + ".bin" on first use. A
     * store error returns null.
     */
    public static byte[] loadData(final String name, final boolean fromStore) {
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            if (!fromStore) {
                data = RaceCanvas.loadResourceBytes("/o", RaceCanvas.findResource(name), fromStore);
            }
            else {
                if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                    data = RaceCanvas.loadResourceBytes(name + ".bin", RaceCanvas.findResource(name), fromStore);
                    // The bytes read from the resource become the store's first record, so later
                    // calls read them from getRecord(1).
                    recordStore.addRecord(data, 0, data.length);
                }
                else {
                    data = recordStore.getRecord(1);
                }
            }
        }
        catch (RecordStoreException ex) {}
        finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (RecordStoreException ex3) {}
            }
        }
        return data;
    }
}
