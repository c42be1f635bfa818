/*
 * Runs full races through the harness. One race checks the countdown, the checkpoint order over
 * three laps, the prize paid and the best time saved. Another checks steering, braking and the
 * reset key on track 0. A third loads and drives each of the eight tracks after buying them all
 * with exactly the money saved. Frames are 1/8 s unless steer asks for the loop's 20 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RaceTest {
    @Test
    public void countdownCheckpointsAndThreeLapsEndInTheResults() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // Track 0 is chosen, so the best time is later read under track 0.
        GameHarness.choose(2, 0);
        GameHarness.startRace();
        int moneyBefore = GameHarness.money();
        List<Integer> countdown = new ArrayList<Integer>();
        boolean startEffect = false;
        // While the car is in state 0, each new raceMode seen with raceTimer nonzero is recorded
        // once in order. The countdown shows 4, 5 and 6, then 1 as the race starts.
        while (RaceCanvas.car.state == 0) {
            GameHarness.frame();
            GameHarness.paintedText();
            // The start effect counts as drawn if effectState is 0 in any countdown frame.
            startEffect |= RaceCanvas.car.effectState == 0;
            if (RaceCanvas.raceTimer != 0 && (countdown.isEmpty() || countdown.get(countdown.size() - 1) != RaceCanvas.raceMode)) {
                countdown.add(RaceCanvas.raceMode);
            }
        }
        assertEquals("[4, 5, 6, 1]", countdown.toString());

        List<Integer> checkpoints = new ArrayList<Integer>();
        boolean dust = false;
        // At most 3000 frames of 1/8 s, 375 s of race time, for three laps.
        for (int i = 0; i < 3000 && RaceCanvas.car.state == 1; i++) {
            int before = RaceCanvas.car.nextCheckpoint;
            GameHarness.frame();
            GameHarness.paintedText();
            // A nonzero pendingCount in any frame counts as dust drawn.
            dust |= RaceCanvas.car.pendingCount != 0;
            if (RaceCanvas.car.nextCheckpoint != before) {
                // The checkpoint just passed is logged, so each lap adds 1, 2 and then 0, the
                // line.
                checkpoints.add(before);
            }
        }
        assertEquals("the car finished", 2, RaceCanvas.car.state);
        assertEquals("[1, 2, 0, 1, 2, 0, 1, 2, 0]", checkpoints.toString());
        assertEquals(2, RaceCanvas.car.lap);
        assertTrue("dust and the start effect were drawn", dust && startEffect);
        int prize = RaceCanvas.maxScore;
        int time = RaceCanvas.elapsedMillis;
        // Three laps take more than 60 s of race time.
        assertTrue(prize > 0 && time > 60000);

        // 5 on the finished race reaches the results, state 5, within two frames.
        GameHarness.tap(GameHarness.KEY_5);
        GameHarness.framesUntil(5, 2);
        GameHarness.frame();
        assertTrue(GameHarness.paintedText().contains("$" + prize));
        assertEquals(moneyBefore + prize, GameHarness.money());
        // With saveBuffer cleared, loadRecords reads back what was stored, so the checks below see
        // the saved data and not the buffer in memory.
        RaceCanvas.saveBuffer = null;
        GameData.loadRecords();
        assertEquals("the money is saved", moneyBefore + prize, GameHarness.money());
        assertEquals("so is the time", time, GameData.readRecord(0, 0, 0));
    }

    @Test
    public void fourAndSixSteerEightBrakesNinePutsTheCarBack() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.choose(2, 0);
        GameHarness.startRace();
        GameHarness.raceUntilCarState(1, 60);
        // On the way to segment 5, steering into the bend at 20 ms frames must show effect 2.
        driveTo(5);
        assertEquals("steering 4 into a left bend turns hard", 2, steer(GameHarness.KEY_4, 50));
        driveTo(34);
        // On the straight at segment 34, 25 frames of 6 must move lateral more than 8 to the
        // right, and 25 of 4 more than 8 back.
        int before = RaceCanvas.car.lateral;
        steer(GameHarness.KEY_6, 25);
        int right = RaceCanvas.car.lateral;
        assertTrue("on the straight, 6 steers right", right > before + 8);
        steer(GameHarness.KEY_4, 25);
        assertTrue("and 4 steers left", RaceCanvas.car.lateral < right - 8);

        // 9 puts the car back in the middle before it drives on to the right bend.
        GameHarness.tap(GameHarness.KEY_9);
        driveTo(38);
        assertEquals("steering 6 into a right bend turns hard", 1, steer(GameHarness.KEY_6, 50));
        GameHarness.press(GameHarness.KEY_8);
        // 24 frames of 8, three seconds, bring the speed to 0.
        GameHarness.frames(24);
        GameHarness.release(GameHarness.KEY_8);
        assertEquals("8 brakes to a stop", 0, RaceCanvas.car.speed);

        // At the loop's own 20 ms frames the car takes some 17 s to leave the road; 1/8 s frames steer harder.
        GameHarness.press(GameHarness.KEY_4);
        GameHarness.frames(34);
        GameHarness.release(GameHarness.KEY_4);
        // Left of minus half the road width is off the road.
        assertTrue("off the road", RaceCanvas.car.lateral < -RaceCanvas.track.roadWidth / 2);
        GameHarness.tap(GameHarness.KEY_9);
        assertEquals("9 puts the car back in the middle", 0, RaceCanvas.car.lateral);
        // The reset leaves a warmup count above 0 and clears keyResetHeld, so a held 9 does not
        // reset again.
        assertTrue(RaceCanvas.car.warmup > 0);
        assertTrue("and the key is taken", !RaceCanvas.keyResetHeld);
    }

    @Test
    public void everyTrackLoadsAndRuns() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // 26340 is enough to buy all eight tracks and leaves exactly 0, as checked at the end.
        GameHarness.savedMoney(26340);
        for (int track = 0; track < 8; track++) {
            GameHarness.toMenu();
            GameHarness.choose(2, track);
            GameHarness.startRace();
            assertTrue(RaceCanvas.track.segments.length > 40);
            GameHarness.raceUntilCarState(1, 60);
            // 40 frames of 1/8 s, five seconds, must take the car past segment 3 on every track.
            GameHarness.frames(40);
            GameHarness.paintedText();
            assertTrue("track " + track + " is driven", RaceCanvas.car.segment > 3);
        }
        assertEquals("all bought", 0, GameHarness.money());
    }

    /**
     * Steps 1/8 s frames until the car reaches the given segment.
     */
    private static void driveTo(int segment) throws Exception {
        while (RaceCanvas.car.segment < segment) {
            GameHarness.frame();
        }
    }

    /** Holds a key for some frames of the loop's own length, painted; returns the hard-turn effect (1 or 2) drawn, or 0. */
    private static int steer(int key, int frames) throws Exception {
        // If both hard-turn effects show, the last one seen is returned.
        int side = 0;
        GameHarness.press(key);
        for (int i = 0; i < frames; i++) {
            GameHarness.frame(20);
            GameHarness.paintedText();
            if (RaceCanvas.car.effectState == 1 || RaceCanvas.car.effectState == 2) {
                side = RaceCanvas.car.effectState;
            }
        }
        GameHarness.release(key);
        return side;
    }
}
