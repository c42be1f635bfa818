/*
 * Checks the road projection and roadside samples on a loaded race. Going up from the bottom row
 * to the horizon, the road narrows and its depth grows. The road is centred on a straight and
 * shifts against the car's lateral position. Placed samples mark rows on their side by depth, and
 * the car's trail sprite lands mid-view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

public class MathTablesTest {
    /**
     * A race is started once for the class, so RaceCanvas.track holds a loaded road and
     * RaceCanvas.car a car.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.startRace();
    }

    @Test
    public void roadRowsNarrowWithDepthAndFollowTheCar() {
        MathTables road = RaceCanvas.track;
        road.renderRoad();
        int bottom = RaceCanvas.gameHeight - 1;
        // The horizon row is horizonLine rows down from the top of the game area, and the loop
        // runs from the bottom row up to it.
        int top = RaceCanvas.gameHeight - road.horizonLine;
        assertTrue(road.horizonLine > 10 && road.horizonLine <= 50);
        for (int row = bottom; row > top; row--) {
            assertTrue(road.widths[row] >= road.widths[row - 1]);
            assertTrue(road.depths[row] <= road.depths[row - 1]);
        }
        // The depth at the horizon stays below 128.
        assertTrue(road.depths[top] < 128);
        // With no lateral offset, the left edge plus half the width at the bottom row lies within
        // one pixel of halfWidth.
        assertEquals("a straight ahead is centred", RaceCanvas.halfWidth, road.xCoords[bottom] + road.widths[bottom] / 2, 1);
        int centred = road.xCoords[bottom];
        // A lateral of 40 moves the bottom row more than 30 pixels left.
        RaceCanvas.car.smoothLateral = 40;
        road.renderRoad();
        assertTrue("the road moves left as the car goes right", road.xCoords[bottom] < centred - 30);
        // Put back, since the car and track are static and shared by the other tests in this
        // class.
        RaceCanvas.car.smoothLateral = 0;
    }

    @Test
    public void samplesMarkTheRowsAtTheirDepthOnTheirSide() {
        MathTables road = RaceCanvas.track;
        // Both cursors and segmentScales are reset so that only the two samples placed below can
        // mark rows.
        Arrays.fill(road.segmentScales, -1);
        road.cursorA = 0;
        road.cursorB = 0;
        // The sample placed at 10 is the near one and marks its rows 3; the one at 50 is farther
        // and marks 1. Neither marks the left band.
        road.placeObject(1, 0, 2, 2, 10);
        road.placeObject(1, 1, 0, 2, 50);
        road.renderRoad();
        int near = -1, far = -1;
        for (int row = 0; row < RaceCanvas.gameHeight; row++) {
            assertEquals("nothing on the left", 0, road.leftBand[row]);
            if (road.rightBand[row] == 3) {
                near = row;
            } else if (road.rightBand[row] == 1) {
                far = row;
            } else {
                assertEquals(0, road.rightBand[row]);
            }
        }
        // The far row lies at or below the horizon row and above the near row.
        assertTrue("both marked, the farther one higher: " + near + " " + far, far >= RaceCanvas.gameHeight - road.horizonLine && far < near);
        assertTrue(road.rightDepth[far] > road.rightDepth[near] && road.rightDepth[far] < 128);
    }

    @Test
    public void theTrailHeadMapsOntoThreeViewWidthsLessOne() {
        MathTables road = RaceCanvas.track;
        road.carActive = true;
        road.carFrames = 0;
        road.carBurst = 0;
        // Shift binds after addition, so the whole of scrollX plus half the texture width is
        // multiplied by 256.
        road.carSkewX = road.scrollX + road.currentTexture.width / 2 << 8;
        road.paintCar(DirectUtils.createImage(RaceCanvas.canvasWidth, RaceCanvas.canvasHeight, 0).getGraphics());
        // The sprite origin must be within one pixel of the horizontal middle of the game view.
        assertEquals("half the texture ahead is the middle of the view", RaceCanvas.gameX + RaceCanvas.gameWidth / 2, road.carSprite.originX, 1);
    }
}
