/*
 * Drives one car through three laps by setting its segment by hand and calling updateBeat, with no
 * frame loop in between. It checks that the next checkpoint moves only once its segment is reached
 * and that the lap count changes at the last segment. It also checks that the third crossing to
 * segment 0 sets state 2 with the elapsed time as the result text. formatTime is checked on two
 * fixed times.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CarTest {
    @Test
    public void checkpointsCountInOrderLapsAtTheLineAndTheThirdLapFinishes() throws Exception {
        GameHarness.start();
        GameHarness.startRace();
        GameHarness.raceUntilCarState(1, 60);
        Car car = RaceCanvas.car;
        byte[] checkpoints = RaceCanvas.track.checkpoints;
        int segments = RaceCanvas.track.segments.length;
        for (int lap = 0; lap < 3; lap++) {
            car.segment = checkpoints[1] - 1;
            car.updateBeat(0);
            assertEquals("not yet at the checkpoint", 1, car.nextCheckpoint);
            // Moving the start offset back by 5 * 1024 ms puts five seconds on the clock, so the
            // score shown at the checkpoint is that checkpoint's time less 5.
            RaceCanvas.startOffset = RaceCanvas.elapsedMillis - 5 * 1024;
            car.segment = checkpoints[1];
            car.updateBeat(0);
            assertEquals(2, car.nextCheckpoint);
            assertEquals("a second left is a dollar on County 1", car.checkpointTimes[1] - 5, RaceCanvas.scoreValue);
            car.segment = checkpoints[2];
            car.updateBeat(0);
            assertEquals(0, car.nextCheckpoint);
            // Reaching the last segment ends the lap, and the step onto segment 0 that follows
            // starts the next lap or, after the third, finishes the race.
            car.segment = segments - 1;
            car.updateBeat(0);
            assertEquals("the lap ends at the line", lap, car.lap);
            car.segment = 0;
            car.updateBeat(0);
        }
        assertEquals(2, car.state);
        assertEquals(2, car.lap);
        assertEquals(Car.formatTime(RaceCanvas.elapsedMillis, ','), RaceCanvas.resultText);
        // 83456 ms is 1 minute, 23 seconds and 45 hundredths; the separator goes once after the
        // minutes and twice after the seconds, and 5070 ms gives 07 hundredths.
        assertEquals("01,23,,45", Car.formatTime(83456, ','));
        assertEquals("00'05''07", Car.formatTime(5070, '\''));
    }
}
