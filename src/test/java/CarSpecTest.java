/*
 * Checks that a CarSpec turns its slope from degrees into table steps, with 90 degrees making 50
 * steps and so 200 steps a full turn. Its half-angle fields and scaleByCos read the sine table at
 * the wrapped step, and setAngle changes the step that scaleByCos climbs at.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CarSpecTest {
    private static CarSpec sloped(int degrees) {
        // Only the fifth argument, the slope in degrees, varies between specs; the sixth is 100
        // and the rest are zero or false.
        return new CarSpec(0, 0, 0, 0, degrees, 100, 0, 0, 0, 0, 0, false, false, 0, 0, 0, 0);
    }

    @Test
    public void degreesBecomeTableStepsAndNegativeStepsWrap() {
        assertEquals(50, sloped(90).angle);
        CarSpec down = sloped(-36);
        // The stored step keeps its sign, so -36 degrees is -20 steps; only the table lookups wrap
        // it to index 180, which is 200 minus 20.
        assertEquals(-20, down.angle);
        assertEquals(MathTables.cosine(180) / 2, down.sinHalf);
        assertEquals(MathTables.sineTable[180] / 2, down.cosHalf);
        assertEquals(100 * MathTables.sineTable[180] >> 15, down.scaleByCos(100));
        down.setAngle(25);
        assertEquals("a new angle is climbed at", 100 * MathTables.sineTable[25] >> 15, down.scaleByCos(100));
        assertEquals("flat segments do not climb", 0, sloped(0).scaleByCos(100));
        // A quarter turn is 50 steps, so the cosine at 10 reads the sine at 60, and the cosine at
        // 180 wraps to the sine at 30.
        assertEquals("a quarter turn ahead reads the cosine", MathTables.sineTable[60], MathTables.cosine(10));
        assertEquals(MathTables.sineTable[30], MathTables.cosine(180));
    }
}
