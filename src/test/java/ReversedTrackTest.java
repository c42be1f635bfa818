/*
 * Checks that track 1 is track 0 run backwards. Segment j of the forward track becomes segment n -
 * 1 - j, with angle and negDepth negated and the other fields paired or inverted. Checkpoint
 * positions are measured from the other end, with the first and second swapped and 0 kept. The two
 * colour sets and the two sky textures change places.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ReversedTrackTest {
    @Test
    public void anOddTrackIsItsEvenTrackMirroredWithStartAndEndSwapped() throws Exception {
        GameHarness.start();
        GameHarness.startRace();
        MathTables forward = RaceCanvas.track;
        // The forward segments and checkpoints are copied before the reversed track replaces
        // RaceCanvas.track.
        CarSpec[] ahead = forward.segments.clone();
        int n = ahead.length;
        byte[] checkpoints = forward.checkpoints.clone();
        int[] colours = {forward.colorR1, forward.colorG1, forward.colorB1, forward.colorR2, forward.colorG2, forward.colorB2};

        GameHarness.toMenu();
        // Money of 40 is saved before track 1 is chosen.
        GameHarness.savedMoney(40);
        GameHarness.choose(2, 1);
        GameHarness.startRace();
        MathTables reversed = RaceCanvas.track;
        assertEquals(n, reversed.segments.length);
        // Width carries over as it is, while power, wheelBase, weight and torque go to grip,
        // radiusX, drag and lift, and flipped is inverted into active.
        for (int j = 0; j < n; j++) {
            CarSpec a = ahead[j];
            CarSpec b = reversed.segments[n - 1 - j];
            assertEquals(-a.angle, b.angle);
            assertEquals(-a.negDepth, b.negDepth);
            assertEquals(a.width, b.width);
            assertEquals(a.power, b.grip);
            assertEquals(a.wheelBase, b.radiusX);
            assertEquals(a.weight, b.drag);
            assertEquals(a.torque, b.lift);
            assertEquals(!a.flipped, b.active);
        }
        assertEquals(0, reversed.checkpoints[0]);
        // A forward checkpoint at c sits at n - c reversed, so with n = 60 a second checkpoint at
        // 40 becomes the first at 20.
        assertEquals(n - checkpoints[2], reversed.checkpoints[1]);
        assertEquals(n - checkpoints[1], reversed.checkpoints[2]);
        // The second colour set comes first and the first second, shown here by R1 from R2 and G2
        // from G1.
        assertEquals(colours[3], reversed.colorR1);
        assertEquals(colours[1], reversed.colorG2);
        // Resources are looked up by name and compared as the same objects, not equal ones.
        assertSame("the track's second sky comes first", RaceCanvas.sprites[RaceCanvas.findResource("Back1_2")], reversed.currentTexture);
        assertSame(RaceCanvas.sprites[RaceCanvas.findResource("Back1_1")], reversed.nextTexture);
    }
}
