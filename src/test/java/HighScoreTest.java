/*
 * Checks the high-score page. Times for one track are shown fastest first, and in mode 1
 * checkpoint counts are shown highest first. Each list keeps three entries, and an unused slot
 * shows dashes.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HighScoreTest {
    /**
     * Waits on displayIndex rather than selectedIndex, since the shown entry follows the selection
     * over frames. Only lines beginning "1/", "2/" or "3/" are kept, once each, as a paint can
     * draw a line more than once.
     */
    private static List<String> recordLines(int track) throws Exception {
        GameHarness.toMenu();
        GameHarness.page(4);
        while (RaceCanvas.displayIndex != track) {
            GameHarness.tap(RaceCanvas.selectedIndex < track ? GameHarness.KEY_8 : GameHarness.KEY_2);
            GameHarness.frames(6);
        }
        List<String> lines = new ArrayList<String>();
        for (String text : GameHarness.paintedText()) {
            if (text.matches("[123]/.*") && !lines.contains(text)) {
                lines.add(text);
            }
        }
        return lines;
    }

    @Test
    public void timesRankFastestFirstAndCheckpointsMostFirst() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // Money is saved before the choices below, which take entries other than the first on
        // pages 2 and 3.
        GameHarness.savedMoney(30040);
        // With track 1 chosen, insertRecord files the times under track 1, and track 0 stays
        // empty.
        GameHarness.choose(2, 1);
        for (int time : new int[] {50000, 40000, 60000, 45000}) {
            GameData.insertRecord(time);
        }
        assertEquals("[1/   00'40''00, 2/   00'45''00, 3/   00'50''00]", recordLines(1).toString());
        assertEquals("other tracks keep their own", "[1/   ----------, 2/   ----------, 3/   ----------]", recordLines(0).toString());

        // In mode 1 the value is a checkpoint count and more ranks higher, so of 5, 12, 8 and 1
        // the 1 is dropped.
        GameHarness.choose(3, 1);
        for (int checks : new int[] {5, 12, 8, 1}) {
            GameData.insertRecord(checks);
        }
        assertEquals("[1/  12 checks, 2/  8 checks, 3/  5 checks]", recordLines(1).toString());
    }
}
