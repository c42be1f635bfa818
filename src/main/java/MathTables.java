/*
 * Renders a scanline road view into a short pixel buffer from a ring of track segments, then draws
 * it with a scrolling background, fog colour, two drifting overlay images, an animated sprite
 * trail and roadside sprites. renderRoad resets the stepping state from RaceCanvas.car and calls
 * advance once per screen row to walk along the segments. It stores each row's edge, width, depth
 * and segment, fills pixelBuffer, then calls scanTrack to turn lane samples into roadside markers
 * on those rows. update runs fades, scrolling and the trail using horizonLine from the last
 * renderRoad, and paint draws everything back to front. advance, renderRoad and paint share
 * curSegment, currentSegment and distanceAccum, which is why renderRoad reloads them before
 * stepping.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class MathTables {
    public int gravity;
    public int baseDrag;
    public int roadWidth;
    public int roadHalf;
    public int roadOffset;
    public int leftSkew;
    public int rightSkew;
    /**
     * Lane sample tables share one layout: each lane owns a section starting at its baseOffset,
     * and slot base+offset holds a track id here, the segment index in segmentIds, the depth
     * inside that segment in segmentDepths and that depth as a 15-bit fraction of the segment
     * width in segmentScales; placeObject writes all four together.
     */
    public byte[] trackIds;
    public int[] segmentIds;
    public int[] segmentDepths;
    /**
     * scanTrack treats a value of -1 here as an empty slot and walks half a segment past it.
     */
    public int[] segmentScales;
    /**
     * Start of the lane 0, 1 and 2 sections inside the four sample arrays, picked by lane in
     * placeObject and per pass in scanTrack.
     */
    public int baseOffsetA;
    public int baseOffsetB;
    public int baseOffsetC;
    /**
     * Per-lane slot where the last scanTrack pass found the first sample ahead of the car; the
     * next pass resumes its search from here.
     */
    public int cursorA;
    public int cursorB;
    public int cursorC;
    /**
     * Track segments in driving order; advance and scanTrack wrap from the last one back to index
     * 0.
     */
    public CarSpec[] segments;
    public PixelImage currentTexture;
    public PixelImage nextTexture;
    public PixelImage carTexture;
    /**
     * Indexed by the current segment's power, grip, wheelBase and radiusX fields in renderRoad,
     * which masks with their heights and, for the verges, widths minus one, so the wrap only works
     * for power-of-two sizes.
     */
    public PixelImage[] textures;
    /**
     * Three sizes per roadside sprite: slot 0 is the loaded image, slots 1 and 2 are built by
     * addVariants at two thirds and one third of its size.
     */
    public PixelImage[][] spriteFrames;
    public PixelImage[] bandSprites;
    /**
     * Up to 50 rows of gameWidth pixels, filled by renderRoad from row 49 upwards and handed to
     * DirectGraphics.drawPixels in paint.
     */
    public short[] pixelBuffer;
    /**
     * Number of road rows renderRoad filled on its last call; zero skips the road pass in paint,
     * and update anchors the background on it.
     */
    public short horizonLine;
    /**
     * After layoutBands, maps each id 0 to 5 to its index in bandSprites, or holds 127 for ids no
     * segment uses; during layoutBands it doubles as a seen flag.
     */
    public byte[] segmentState;
    /**
     * Sheet row each id was cut from (0, 1 or 2), or 127 when the id is unused.
     */
    public byte[] segmentAlpha;
    public byte bandHeight;
    public byte bandWidth;
    /**
     * Colour filled above the background texture; update blends it between the colour1 and colour2
     * triples while a fade runs.
     */
    public int fogR;
    public int fogG;
    public int fogB;
    public int colorR1;
    public int colorG1;
    public int colorB1;
    public int colorR2;
    public int colorG2;
    public int colorB2;
    /**
     * Chooses the blend direction: false blends colour1 toward colour2, true the reverse; flipped
     * each time a fade completes, together with the texture swap.
     */
    public boolean colorSwapped;
    /**
     * Overlay positions in 24.8 fixed-point texture columns, advanced in update by scrollSpeedA
     * and scrollSpeedB and wrapped by one texture width.
     */
    public int skyOffset;
    public int carX;
    public int scrollX;
    public int baseY;
    /**
     * Screen rows of the two overlay images, randomised once in the constructor to a few rows
     * below gameY.
     */
    public short sceneOffset;
    public short sceneOffsetB;
    public short scrollSpeedA;
    public short scrollSpeedB;
    /**
     * fadeStep counts update calls since startFade; fadeTimer is the step count of the running
     * fade, and zero means no fade is active.
     */
    public short fadeStep;
    public short fadeTimer;
    public byte[] checkpoints;
    public byte lapCount;
    public int turnSpeed;
    public int depthScale;
    public CarSpec currentSegment;
    /**
     * Trail sprite drawn repeatedly by paintCar; its index picks one of three variants for each
     * animation frame.
     */
    SpriteStrip carSprite;
    /**
     * Head position of the trail in 24.8 fixed point: X in background texture columns, Y relative
     * to baseY.
     */
    int carSkewX;
    int carY;
    /**
     * Direction of travel per 256 units of carAlpha-scaled time, set on each launch to plus or
     * minus 243 across and -81 vertically.
     */
    int carVelX;
    int carVelY;
    int carAlpha;
    /**
     * Per-sprite offsets in 24.8 pixels along the two trails behind the head, derived from the
     * velocity rotated by 5 and by -7 table steps.
     */
    int carDX;
    int carDY;
    int carDX2;
    int carDY2;
    /**
     * Accumulates elapsed time; before launch it is compared with carTimeout, afterwards paintCar
     * uses it to time animation frames.
     */
    int carTimer;
    int carTimeout;
    /**
     * carFrames is one less than the sprite count of the main trail, carBurst the sprite count of
     * the second trail, carFrame the animation frame from 0 to 2.
     */
    byte carFrames;
    byte carBurst;
    byte carFrame;
    boolean carActive;
    public int curSegment;
    public int nextSegment;
    /**
     * Position inside the current segment as a 15-bit fraction; advance always leaves it below
     * 32768.
     */
    public int segmentProgress;
    /**
     * Depth of the row being stepped, with 1 << 22 as the far limit where renderRoad stops; paint
     * reuses the field for each row's stored depth.
     */
    public int distanceAccum;
    /**
     * Sum of negDepth over the segments passed since renderRoad started, which drives the sideways
     * shift of farther rows.
     */
    public int heightAccum;
    /**
     * Refreshed in advance: curSlope and depth are the two projections of the car's
     * trackBase/trackLimit vector onto the segment direction, scale is 2^30 / depth times
     * depthScale >> 8, and stepSize the progress per width unit.
     */
    public int curSlope;
    public int depth;
    public int scale;
    public int stepSize;
    public int stepAdvance;
    /**
     * Per screen row, written by renderRoad: road left edge, road width, depth (distanceAccum >>
     * 15, so 0 to 127) and segment index.
     */
    public short[] xCoords;
    public short[] widths;
    public short[] depths;
    public byte[] segIdx;
    /**
     * Per screen row, written by scanTrack: track id plus one of the roadside sprite at that row
     * (0 for none) and its depth on the same 0 to 127 scale as depths.
     */
    public byte[] leftBand;
    public byte[] rightBand;
    public byte[] leftDepth;
    public byte[] rightDepth;
    /**
     * Indexed by a band depth shifted right by 3; scanTrack stores only depths below 128, so the
     * 16 entries cover every index, each naming one of the three sprite sizes.
     */
    public final byte[] bandFrameIndex = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2};
    /**
     * Entries are 1.15 fixed point; every product with them in this class is shifted right by 15
     * to return to the other factor's scale.
     */
    public static final short[] sineTable = {0, 1029, 2057, 3083, 4106, 5126, 6140, 7148, 8149, 9141, 10125, 11099, 12062,
            13013, 13951, 14876, 15786, 16680, 17557, 18418, 19260, 20083, 20887, 21669, 22431, 23170, 23886, 24579,
            25248, 25891, 26509, 27101, 27666, 28204, 28714, 29196, 29649, 30072, 30466, 30830, 31164, 31466, 31738,
            31978, 32187, 32364, 32509, 32622, 32703, 32751, 32767, 32751, 32703, 32622, 32509, 32364, 32187, 31978,
            31738, 31466, 31164, 30830, 30466, 30072, 29649, 29196, 28714, 28204, 27666, 27101, 26509, 25891, 25248,
            24579, 23886, 23170, 22431, 21669, 20887, 20083, 19260, 18418, 17557, 16680, 15786, 14876, 13951, 13013,
            12062, 11099, 10125, 9141, 8149, 7148, 6140, 5126, 4106, 3083, 2057, 1029, 0, -1029, -2057, -3083, -4106,
            -5126, -6140, -7148, -8149, -9141, -10125, -11099, -12062, -13013, -13951, -14876, -15786, -16680, -17557,
            -18418, -19260, -20083, -20887, -21669, -22431, -23170, -23886, -24579, -25248, -25891, -26509, -27101,
            -27666, -28204, -28714, -29196, -29649, -30072, -30466, -30830, -31164, -31466, -31738, -31978, -32187,
            -32364, -32509, -32622, -32703, -32751, -32767, -32751, -32703, -32622, -32509, -32364, -32187, -31978,
            -31738, -31466, -31164, -30830, -30466, -30072, -29649, -29196, -28714, -28204, -27666, -27101, -26509,
            -25891, -25248, -24579, -23886, -23170, -22431, -21669, -20887, -20083, -19260, -18418, -17557, -16680,
            -15786, -14876, -13951, -13013, -12062, -11099, -10125, -9141, -8149, -7148, -6140, -5126, -4106, -3083,
            -2057, -1029};
    /**
     * trackLength is the table length and so the number of angle steps in a full turn; advance
     * wraps negative angles by adding it.
     */
    public static final int trackLength = sineTable.length;
    public static final int angleSteps = sineTable.length / 2;
    public static final int QUARTER_TABLE = sineTable.length / 4;

    // Reads the table a quarter period ahead of the given angle
    public static short cosine(int angle) {
        // The single subtraction loop handles any non-negative angle; angle 180, for example,
        // reads index 230, wrapped to 30.
        int index = angle + QUARTER_TABLE;
        while (index >= trackLength)
            index -= trackLength;
        return sineTable[index];
    }

    /**
     * Leaves every field at its Java default, with all arrays null and all numbers zero.
     */
    public MathTables(int unused) {
    }

    public MathTables() {
        this.gravity = 10;
        this.baseDrag = 4;
        // Random row offsets for the two overlays and random scroll speeds, each from
        // GameData.nextRandom() reduced by a modulus.
        this.sceneOffset = (short)(RaceCanvas.gameY + 3 + GameData.nextRandom() % 5);
        this.carX = RaceCanvas.gameX + RaceCanvas.halfWidth;
        this.sceneOffsetB = (short)(RaceCanvas.gameY + 10 + GameData.nextRandom() % 10);
        int speed = 5 + GameData.nextRandom() % 5;
        // Speeds are 8-bit fixed point: speed 7 is stored as 1792 and moves an overlay 7 columns
        // per 1024 units of elapsed time in update.
        this.scrollSpeedA = (short)(speed << 8);
        speed = 5 + GameData.nextRandom() % 5;
        this.scrollSpeedB = (short)(speed << 8);
        // Six entries: ids 0 to 4 read from the segments plus the fixed extra id 5 that
        // layoutBands adds.
        this.segmentState = new byte[5 + 1];
        this.segmentAlpha = new byte[5 + 1];
        // Road width at the near limit is twice the view width and narrows to roadHalf, an eighth
        // of it, at the far limit; with gameWidth 176 that is 352 down to 44, and roadOffset -308
        // is the difference renderRoad scales by depth.
        this.roadWidth = RaceCanvas.gameWidth << 1;
        this.roadHalf = this.roadWidth << 4 >> 7;
        this.roadOffset = this.roadHalf - this.roadWidth;
        this.leftSkew = 32768 * 7168 / 7384;
        this.rightSkew = -32768 * 3072 / 7384;
        this.turnSpeed = 60;
        // Horizontal scale in 8-bit fixed point, gameWidth over turnSpeed percent of gameHeight;
        // for 176 by 208 it is 45056 / 124 = 363. advance and scanTrack multiply by it and shift
        // right by 8.
        this.depthScale = (RaceCanvas.gameWidth << 8) / (this.turnSpeed * RaceCanvas.gameHeight / 100);
        // One entry per screen row, though renderRoad fills at most the bottom 50.
        this.xCoords = new short[RaceCanvas.gameHeight];
        this.widths = new short[RaceCanvas.gameHeight];
        this.depths = new short[RaceCanvas.gameHeight];
        this.segIdx = new byte[RaceCanvas.gameHeight];
        this.leftBand = new byte[RaceCanvas.gameHeight];
        this.rightBand = new byte[RaceCanvas.gameHeight];
        this.leftDepth = new byte[RaceCanvas.gameHeight];
        this.rightDepth = new byte[RaceCanvas.gameHeight];
        this.checkpoints = new byte[3];
    }

    /**
     * Releases the pixel data of every texture and sprite, then drops the references; every array
     * and image must be assigned, and each spriteFrames entry must hold the three images
     * addVariants builds.
     */
    public void release() {
        int i;

        for (i = 0; i < textures.length; i++) {
            textures[i].releasePixels();
            textures[i] = null;
        }
        textures = null;

        for (i = 0; i < spriteFrames.length; i++) {
            for (int j = 0; j < 3; j++) {
                spriteFrames[i][j].releasePixels();
                spriteFrames[i][j] = null;
            }
            spriteFrames[i] = null;
        }
        spriteFrames = null;

        for (i = 0; i < segments.length; i++) {
            segments[i] = null;
        }
        segments = null;
        trackIds = null;
        segmentIds = null;
        segmentDepths = null;
        segmentScales = null;
        xCoords = null;
        widths = null;
        depths = null;
        segIdx = null;
        leftBand = null;
        rightBand = null;
        leftDepth = null;
        rightDepth = null;
        pixelBuffer = null;
        currentTexture.releasePixels();
        currentTexture = null;
        nextTexture.releasePixels();
        nextTexture = null;
        carTexture.releasePixels();
        carTexture = null;
        for (i = 0; i < bandSprites.length; i++) {
            bandSprites[i].releasePixels();
            bandSprites[i] = null;
        }
        bandSprites = null;
        segmentState = null;
        segmentAlpha = null;
        carSprite.dispose();
        checkpoints = null;
    }

    /**
     * Builds frames 1 and 2 of a roadside sprite from frame 0 at two thirds and one third of its
     * size, giving paint smaller images for distant rows.
     */
    public void addVariants(int index) {
        int w, h;
        for (int k = 1; k < 3; k++) {
            w = spriteFrames[index][0].width * (3 - k) / 3;
            // For width 10, frame 1 is 6 wide and frame 2 is 3; a 1-pixel side would become 0 in
            // frame 2 and is clamped to 1.
            if (w == 0)
                w = 1;
            h = spriteFrames[index][0].height * (3 - k) / 3;
            if (h == 0)
                h = 1;
            spriteFrames[index][k] = new PixelImage(spriteFrames[index][0], w, h);
        }
    }

    /**
     * Replaces frame 0 and rebuilds the two smaller frames from it, so all three stay in step.
     */
    public void setScenery(int index, PixelImage frame) {
        spriteFrames[index][0] = frame;
        addVariants(index);
    }

    /**
     * Copies a sheet image into frame 0 of a roadside sprite and builds the smaller frames, then
     * releases the source and leaves its slot in RaceCanvas.sprites null.
     */
    public void loadFrame(int index, int sourceIndex) {
        byte[] palIdx = {1, 2, 0, 2, 0, 1};
        PixelImage source = RaceCanvas.sprites[sourceIndex];
        spriteFrames[index][0] = new PixelImage(source.width, source.height);
        spriteFrames[index][0].copyFrom(source, 0, 0);
        addVariants(index);
        source.releasePixels();
        RaceCanvas.sprites[sourceIndex] = null;
    }

    /**
     * Cuts and tints one band sprite for each distinct id 0 to 4 used by any segment's torque,
     * brake, steer or lift field, plus one for the extra id 5, and records in segmentState where
     * each id's sprite sits. Needs segments set and the sheet in RaceCanvas.sprites[spriteIndex],
     * which it releases at the end.
     */
    public void layoutBands(int spriteIndex, int height, int width) {
        byte id;
        int red, green, blue;

        int j;
        for (j = 0; j < segmentState.length; j++) {
            segmentState[j] = 127;
        }
        // First pass only counts distinct ids, with 127 in segmentState meaning not yet seen, so
        // bandSprites can be sized before any sprite is made; ids of 5 or more are ignored here
        // and in the second pass.
        int count = 0;
        for (int k = 0; k < segments.length; k++) {
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        id = segments[k].torque;
                        break;
                    case 1:
                        id = segments[k].brake;
                        break;
                    case 2:
                        id = segments[k].steer;
                        break;
                    default:
                        id = segments[k].lift;
                        break;
                }
                if (id < 5) {
                    if (this.segmentState[id] == 127) {
                        count++;
                        this.segmentState[id] = 0;
                    }
                }
            }
        }
        // Reset both tables before the second pass, which reuses 127 as the unseen marker and then
        // overwrites it with the sprite index.
        for (j = 0; j < this.segmentState.length; j++) {
            this.segmentState[j] = 127;
            this.segmentAlpha[j] = 127;
        }
        this.bandHeight = (byte)height;
        this.bandWidth = (byte)width;
        // One slot per distinct id plus one for id 5. If the segments use only ids 0 and 3, count
        // is 2, bandSprites has 3 slots and segmentState ends as 0, 127, 127, 1, 127, 2.
        this.bandSprites = new PixelImage[count + 1];
        int index = 0;
        for (int k = 0; k < this.segments.length; k++) {
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0:
                        id = segments[k].torque;
                        break;
                    case 1:
                        id = segments[k].brake;
                        break;
                    case 2:
                        id = segments[k].steer;
                        break;
                    default:
                        id = segments[k].lift;
                        break;
                }
                if (id < 5) {
                    if (this.segmentState[id] == 127) {
                        // Each id gets a fixed tint and a sheet row in segmentAlpha; ids 2 and 3
                        // share row 2 and ids 0 and 4 share row 0, differing only in tint.
                        switch (id) {
                            case 0:
                                red = 252;
                                green = 212;
                                blue = 68;
                                this.segmentAlpha[id] = 0;
                                break;
                            case 1:
                                red = 170;
                                green = 255;
                                blue = 9;
                                this.segmentAlpha[id] = 1;
                                break;
                            case 2:
                                red = 97;
                                green = 196;
                                blue = 243;
                                this.segmentAlpha[id] = 2;
                                break;
                            case 3:
                                red = 207;
                                green = 142;
                                blue = 41;
                                this.segmentAlpha[id] = 2;
                                break;
                            default:
                                red = 196;
                                green = 224;
                                blue = 229;
                                this.segmentAlpha[id] = 0;
                        }
                        // Image is bandHeight*3 by bandWidth, copied from the sheet at offset
                        // segmentAlpha*bandWidth and then tinted.
                        this.bandSprites[index] = new PixelImage(this.bandHeight * 3, this.bandWidth);
                        this.bandSprites[index].copyFrom(RaceCanvas.sprites[spriteIndex], 0, this.segmentAlpha[id] * this.bandWidth);
                        this.bandSprites[index].tintPixels(red, green, blue, 255, 255, 255);
                        this.segmentState[id] = (byte)index;
                        index++;
                    }
                }
            }
        }
        // Id 5 always gets the last slot, sheet row 0 and its own tint, whether or not any segment
        // uses it.
        int extraId = 5;
        this.segmentAlpha[extraId] = 0;
        this.bandSprites[index] = new PixelImage(this.bandHeight * 3, this.bandWidth);
        this.bandSprites[index].copyFrom(RaceCanvas.sprites[spriteIndex], 0, this.segmentAlpha[extraId] * this.bandWidth);
        this.bandSprites[index].tintPixels(130, 127, 115, 255, 255, 255);
        this.segmentState[extraId] = (byte)index;
        index++;
        RaceCanvas.sprites[spriteIndex].releasePixels();
        RaceCanvas.sprites[spriteIndex] = null;
    }

    /**
     * Gives each segment a height equal to the sum of scaleByCos(width) over all earlier segments,
     * so the first gets 0; the running total is cast to short and wraps past 32767.
     */
    public void computeOffsets() {
        int offset = 0;
        for (int i = 0; i < this.segments.length; i++) {
            this.segments[i].height = (short)offset;
            offset += this.segments[i].scaleByCos(this.segments[i].width);
        }
    }

    /**
     * Steps one screen row farther along the track: adds scale*stepSize to segmentProgress and
     * stepAdvance to distanceAccum, crossing as many segment ends as the step covers. Relies on
     * the segment, stepSize, scale and projections set by renderRoad or an earlier call.
     */
    public void advance() {
        int angleIdx;
        int dirX;
        int dirY;

        // Blend towards the next segment's direction during the last quarter of a segment
        if (this.segmentProgress > 24576 && this.currentSegment.angle != this.segments[this.nextSegment].angle) {
            // The factor (segmentProgress*4 - 98304) grows from 0 to 32768 over the last quarter,
            // so angleIdx is the angle difference scaled from 0 to 1; a difference of 10 steps at
            // progress 28672 gives 10*16384 >> 15 = 5. A negative result is wrapped by adding
            // trackLength.
            if ((angleIdx = (this.currentSegment.angle - this.segments[this.nextSegment].angle) * ((this.segmentProgress << 2) - 98304) >> 15) < 0)
                angleIdx += trackLength;

            // Rotates the current segment's (sinHalf, cosHalf) direction by angleIdx, with cosine()
            // supplying the quarter-shifted column and sineTable the direct one.
            dirX = ((this.currentSegment.sinHalf * cosine(angleIdx))
                      + (this.currentSegment.cosHalf * sineTable[angleIdx])) >> 15;
            dirY = ((this.currentSegment.cosHalf * cosine(angleIdx))
                      - (this.currentSegment.sinHalf * sineTable[angleIdx])) >> 15;
            // Same projections and scale as at a segment change but along the blended direction,
            // so the road bends gradually into the next segment.
            this.curSlope = ((RaceCanvas.car.trackBase * dirX) + (RaceCanvas.car.trackLimit * dirY)) >> 15;
            this.depth = (-RaceCanvas.car.trackLimit * dirX) + (RaceCanvas.car.trackBase * dirY);
            this.scale = (1073741824 / this.depth) * this.depthScale >> 8;
            this.stepAdvance = this.curSlope * this.scale;
        }

        // step is in progress units: scale 2 in a segment of width 64 (stepSize 512) gives a step
        // of 1024.
        int step = this.scale * this.stepSize;
        int advanceStep = this.stepAdvance;
        while (true) {
            if (this.segmentProgress + step < 32768) {
                this.segmentProgress += step;
                this.distanceAccum += advanceStep;
                break;
            } else {
                // Consume the part of the step up to the segment end, count the width units it
                // covers, add the segment's negDepth to the curve sum, then move to the next
                // segment (wrapping to 0) and recompute its step values before looping for the
                // rest.
                int toBoundary = 32768 - this.segmentProgress;
                step -= toBoundary;
                int partial = toBoundary * this.currentSegment.width >> 15;
                this.distanceAccum += this.curSlope * partial;
                this.heightAccum += this.currentSegment.negDepth;
                this.segmentProgress = 0;
                this.curSegment = this.nextSegment;
                this.nextSegment = this.curSegment + 1;
                if (this.nextSegment >= this.segments.length) {
                    this.nextSegment = 0;
                }
                this.currentSegment = this.segments[this.curSegment];
                this.stepSize = 32768 / this.currentSegment.width;
                this.curSlope = ((RaceCanvas.car.trackBase * this.currentSegment.sinHalf) + (RaceCanvas.car.trackLimit * this.currentSegment.cosHalf)) >> 15;
                this.depth = (-RaceCanvas.car.trackLimit * this.currentSegment.sinHalf) + (RaceCanvas.car.trackBase * this.currentSegment.cosHalf);
                this.scale = ((1073741824 / this.depth) * this.depthScale) >> 8;
                this.stepAdvance = this.curSlope * this.scale;
                // The rest of this row's distance uses the new segment's slope on what remains of
                // scale after the partial distance.
                int remaining = this.scale - partial;
                advanceStep = this.curSlope * remaining;
            }
        }
    }

    /**
     * Draws in order: fog above the background, the background tiled across the view (with
     * nextTexture over it during a fade), the trail from paintCar, both overlays, the road buffer
     * and finally the roadside sprites. Uses scrollX, baseY and horizonLine from the latest update
     * and renderRoad.
     */
    public void paint(Graphics graphics) {
        int x = -this.scrollX;
        int top = this.baseY;
        int right = x + this.currentTexture.width;
        int bottom = top + this.currentTexture.height;
        // Clamp the drawn band of the background to the view; the fog rectangle fills everything
        // above its top.
        if (top < 0)
            top = 0;
        if (bottom > RaceCanvas.gameHeight)
            bottom = RaceCanvas.gameHeight;
        if ((bottom + RaceCanvas.gameY >= 0) && (top < RaceCanvas.gameHeight)) {
            graphics.setColor(this.fogR, this.fogG, this.fogB);
            graphics.fillRect(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, top);
            // Tiles leftwards from -scrollX until a tile's right edge passes 0, then the second
            // loop tiles rightwards across the view; both start at the same tile, and with scrollX
            // 0 the first loop also draws one tile wholly left of the view.
            for (; right >= 0; right -= this.currentTexture.width) {
                this.currentTexture.drawRegion(graphics, 0, top - this.baseY, RaceCanvas.gameX + x, RaceCanvas.gameY + top, this.currentTexture.width, bottom - top, 0);
                if (this.fadeTimer > 0)
                    this.nextTexture.drawRegion(graphics, 0, top - this.baseY, RaceCanvas.gameX + x, RaceCanvas.gameY + top, this.currentTexture.width, bottom - top, 0);
                x -= this.currentTexture.width;
            }
            for (int tx = -this.scrollX; tx < RaceCanvas.gameWidth; tx += this.currentTexture.width) {
                this.currentTexture.drawRegion(graphics, 0, top - this.baseY, RaceCanvas.gameX + tx, RaceCanvas.gameY + top, this.currentTexture.width, bottom - top, 0);
                if (this.fadeTimer > 0)
                    this.nextTexture.drawRegion(graphics, 0, top - this.baseY, RaceCanvas.gameX + tx, RaceCanvas.gameY + top, this.currentTexture.width, bottom - top, 0);
            }
        }
        int i;
        paintCar(graphics);
        i = this.skyOffset;
        // Maps the overlay's column (24.8, hence >> 8) relative to scrollX onto a span twice the
        // view width, minus half a view, then wraps once into -gameWidth/2 up to 1.5*gameWidth.
        // With gameWidth 176, texture width 256, column 100 and scrollX 20: 80*352/256 = 110,
        // minus 88 gives 22.
        if ((i = ((i >> 8) - this.scrollX) * (RaceCanvas.gameWidth << 1) / this.currentTexture.width - (RaceCanvas.gameWidth >> 1)) < -RaceCanvas.gameWidth >> 1)
            i += RaceCanvas.gameWidth << 1;
        if (i >= RaceCanvas.gameWidth + (RaceCanvas.gameWidth >> 1))
            i -= RaceCanvas.gameWidth << 1;
        // Drawn only when some part falls inside the view horizontally.
        if ((i > -this.carTexture.width) && (i < RaceCanvas.gameWidth))
            this.carTexture.drawRegion(graphics, 0, 0, RaceCanvas.gameX + i, this.sceneOffset + this.baseY, this.carTexture.width, this.carTexture.height, 0);
        i = this.carX;
        if ((i = ((i >> 8) - this.scrollX) * (RaceCanvas.gameWidth << 1) / this.currentTexture.width - (RaceCanvas.gameWidth >> 1)) < -RaceCanvas.gameWidth >> 1)
            i += RaceCanvas.gameWidth << 1;
        if (i >= RaceCanvas.gameWidth + (RaceCanvas.gameWidth >> 1))
            i -= RaceCanvas.gameWidth << 1;
        if ((i > -this.carTexture.width) && (i < RaceCanvas.gameWidth))
            this.carTexture.drawRegion(graphics, 0, 0, RaceCanvas.gameX + i, this.sceneOffsetB + this.baseY, this.carTexture.width, this.carTexture.height, 0);
        if (this.horizonLine > 0) {
            // The road occupies the last horizonLine rows of pixelBuffer, from row 50 -
            // horizonLine; its bottom meets the view bottom, moved down by car.frame rows with
            // that many rows cut.
            if (this.horizonLine - RaceCanvas.car.frame > 0)
                DirectUtils.getDirectGraphics(graphics).drawPixels(this.pixelBuffer, false, RaceCanvas.gameWidth * (50 - this.horizonLine), RaceCanvas.gameWidth, RaceCanvas.gameX, RaceCanvas.gameY + RaceCanvas.gameHeight - this.horizonLine + RaceCanvas.car.frame, RaceCanvas.gameWidth, this.horizonLine - RaceCanvas.car.frame, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            // Walks road rows from the farthest (top) to the nearest; depths shrink down the
            // screen, so the two band cursors release sprites far to near and nearer sprites cover
            // farther ones.
            int startRow = RaceCanvas.gameHeight - this.horizonLine;
            this.currentSegment = this.segments[this.segIdx[startRow]];
            int rowA = startRow;
            int rowB = startRow;
            int py;
            for (; startRow < RaceCanvas.gameHeight && (py = RaceCanvas.gameY + startRow + RaceCanvas.car.frame) < RaceCanvas.gameY + RaceCanvas.gameHeight; startRow++) {
                short x0 = this.xCoords[startRow];
                short w0 = this.widths[startRow];
                // These writes overwrite the stepping fields that advance uses, so renderRoad must
                // reload them before stepping again.
                this.distanceAccum = this.depths[startRow];
                this.curSegment = this.segIdx[startRow];
                if (this.currentSegment != this.segments[this.curSegment])
                    this.currentSegment = this.segments[this.curSegment];
                // Draw roadside sprites that lie at or beyond this row's depth
                for (; rowB < RaceCanvas.gameHeight && (this.leftBand[rowB] == 0 || this.leftDepth[rowB] >= this.distanceAccum); rowB++) {
                    if ((this.leftBand[rowB] != 0) && (x0 >= 0)) {
                        PixelImage lf = this.spriteFrames[this.leftBand[rowB] - 1][this.bandFrameIndex[this.leftDepth[rowB] >> 3]];
                        lf.drawRegion(graphics, 0, 0, RaceCanvas.gameX + x0 - lf.width, py - lf.height, lf.width, lf.height, 0);
                    }
                }
                // Same for the right band, placed just past the road's right edge and skipped when
                // that edge is at or beyond the view's right side.
                for (; rowA < RaceCanvas.gameHeight && (this.rightBand[rowA] == 0 || this.rightDepth[rowA] >= this.distanceAccum); rowA++) {
                    if ((this.rightBand[rowA] != 0) && (x0 + w0 < RaceCanvas.gameX + RaceCanvas.gameWidth)) {
                        PixelImage lf = this.spriteFrames[this.rightBand[rowA] - 1][this.bandFrameIndex[this.rightDepth[rowA] >> 3]];
                        lf.drawRegion(graphics, 0, 0, RaceCanvas.gameX + x0 + w0, py - lf.height, lf.width, lf.height, 0);
                    }
                }
            }
            return;
        }
    }

    // Renders up to 50 road rows into pixelBuffer, from the bottom of the screen upwards
    public void renderRoad() {
        // The buffer is allocated once and reused on later calls.
        if (this.pixelBuffer == null)
            this.pixelBuffer = new short[RaceCanvas.gameWidth * 50];
        // Restart stepping at the car: segment and position from RaceCanvas.car, depth at 983040 (15
        // << 16), the curve sum at -interpFactor, and the first segment's step values computed as
        // advance does at a segment change.
        this.curSegment = RaceCanvas.car.segment;
        this.nextSegment = this.curSegment + 1;
        if (this.nextSegment >= this.segments.length)
            this.nextSegment = 0;
        this.currentSegment = this.segments[this.curSegment];
        this.distanceAccum = 983040;
        this.heightAccum = -RaceCanvas.car.interpFactor;
        this.stepSize = 32768 / this.currentSegment.width;
        this.segmentProgress = RaceCanvas.car.segmentPos * this.stepSize;
        this.curSlope = ((RaceCanvas.car.trackBase * this.currentSegment.sinHalf) + (RaceCanvas.car.trackLimit * this.currentSegment.cosHalf)) >> 15;
        this.depth = (-RaceCanvas.car.trackLimit * this.currentSegment.sinHalf) + (RaceCanvas.car.trackBase * this.currentSegment.cosHalf);
        this.scale = (1073741824 / this.depth) * this.depthScale >> 8;
        this.stepAdvance = this.curSlope * this.scale;
        // Buffer row 49 is the bottom screen row; each road row is written left to right, then
        // pixIndex moves back to the start of the row above.
        int pixIndex = RaceCanvas.gameWidth * 49;
        this.horizonLine = 0;
        int row = RaceCanvas.gameHeight - 1;
        while (row >= RaceCanvas.gameHeight - 50) {
            advance();
            // Stops before 50 rows once depth reaches 1 << 22, where span has narrowed to
            // roadHalf.
            if (this.distanceAccum >= 4194304)
                break;
            // Road width narrows linearly with depth: at distanceAccum 983040 and gameWidth 176,
            // span = 352 + (-308*983040 >> 22) = 352 - 73 = 279.
            int span = this.roadWidth
                      + (this.roadOffset * this.distanceAccum >> 22);
            // Sideways shift from the accumulated curve plus the current segment's share at its
            // progress, multiplied by depth so farther rows move further.
            int shift = (this.heightAccum
                      + (this.currentSegment.negDepth * this.segmentProgress >> 15)) * this.distanceAccum >> 22;
            // Left road edge centred on halfWidth, moved by the curve and by car.smoothLateral
            // weighted by (128 - (distanceAccum >> 16)) / 128, which is 113/128 at the start depth
            // and 65/128 near the far limit.
            this.xCoords[row] = (short)(RaceCanvas.halfWidth + shift - (span >> 1) - (RaceCanvas.car.smoothLateral * (128 - (this.distanceAccum >> 16)) >> 7));
            this.widths[row] = (short)span;
            this.depths[row] = (short)(this.distanceAccum >> 15);
            this.segIdx[row] = (byte)this.curSegment;
            // Texture row for this line comes from how far into the segment it lies, wrapped by
            // each texture's height mask.
            int texPos = this.segmentProgress * this.currentSegment.width >> 16;
            int texX = texPos & this.textures[this.currentSegment.power].height - 1;
            int texY = texPos & this.textures[this.currentSegment.grip].height - 1;
            short x0 = this.xCoords[row];
            // Left verge: fills columns x0-1 down to 0 (or the whole row when x0 is past the view)
            // from the wheelBase texture, written right to left so the pattern starts at the road
            // edge; the post-increment leaves pixIndex just past the verge.
            if (x0 > 0) {
                short[] pixels = this.textures[this.currentSegment.wheelBase].pixels;
                int offset = this.textures[this.currentSegment.wheelBase].width * (texX & this.textures[this.currentSegment.wheelBase].height - 1);
                int localLen;
                if (x0 > RaceCanvas.gameWidth)
                    localLen = RaceCanvas.gameWidth;
                else
                    localLen = x0;
                int phase = x0 - localLen;
                pixIndex += localLen - 1;
                drawTexturedStrip(pixels, pixIndex++, localLen, phase, offset, this.textures[this.currentSegment.wheelBase].width - 1, true);
            }
            // The surface is two halves, left from the power texture and right from the grip
            // texture, each stretching one texture row across its half in 16.16 steps; startA and
            // startB select rows texX and texY.
            int halfA = span / 2;
            int halfB = span - halfA;
            int stepA = this.textures[this.currentSegment.power].width << 16;
            int stepB = this.textures[this.currentSegment.grip].width << 16;
            int incA = stepA / halfA;
            int incB = stepB / halfB;
            int startA = stepA * texX;
            int startB = stepB * texY;
            int countA = halfA;
            int countB = halfB;
            int offA = 0;
            int offB = 0;
            // Left clipping: skip -x0 samples of the left half, and if that half lies wholly off
            // screen, skip the remainder in the right half. For span 100 and x0 -70, countA 50
            // becomes -20, so offB skips 20 samples and countB is 30.
            if (x0 < 0) {
                offA = -incA * x0;
                if ((countA += x0) < 0) {
                    offB = -incB * countA;
                    countB += countA;
                    countA = 0;
                }
                x0 = 0;
            }
            if (x0 < RaceCanvas.gameWidth) {
                if (countA > 0) {
                    short[] pixelsA = this.textures[this.currentSegment.power].pixels;
                    // Right clipping; when the left half already reaches the view edge the right
                    // half is dropped.
                    if (x0 + countA > RaceCanvas.gameWidth) {
                        countA = RaceCanvas.gameWidth - x0;
                        countB = 0;
                    }
                    // The segment's active and flipped flags choose whether each half is mirrored.
                    drawStrip(pixelsA, pixIndex, countA, halfA, incA, startA, offA, this.currentSegment.active);
                    pixIndex += countA;
                }
                int edgePhase;
                if (countB > 0) {
                    short[] pixelsB = this.textures[this.currentSegment.grip].pixels;
                    if (x0 + countA + countB > RaceCanvas.gameWidth)
                        countB = RaceCanvas.gameWidth - (x0 + countA);
                    drawStrip(pixelsB, pixIndex, countB, halfB, incB, startB, offB, this.currentSegment.flipped);
                    pixIndex += countB;
                    edgePhase = 0;
                } else {
                    edgePhase = -countB;
                    countB = 0;
                }
                int covered = countA + countB;
                // Right verge from the radiusX texture fills from the road's right edge to the
                // view's right side.
                if (x0 + covered < RaceCanvas.gameWidth) {
                    short[] c = this.textures[this.currentSegment.radiusX].pixels;
                    int cpos = this.textures[this.currentSegment.radiusX].width * (texY & this.textures[this.currentSegment.radiusX].height - 1);
                    int cpix = RaceCanvas.gameWidth - (x0 + covered);
                    drawTexturedStrip(c, pixIndex, cpix, edgePhase, cpos, this.textures[this.currentSegment.radiusX].width - 1, false);
                    pixIndex += cpix;
                }
            }
            // A completed row leaves pixIndex at its end, which is the start of the row below;
            // stepping back two rows lands on the start of the row above.
            pixIndex -= RaceCanvas.gameWidth << 1;
            row--;
            this.horizonLine++;
        }
        // row + 1 is the topmost row written, so scanTrack marks only rows that hold road.
        scanTrack(row + 1);
    }

    /**
     * Rebuilds leftBand, rightBand and their depths from the lane samples: each pass finds the
     * first sample ahead of the car, then walks segments forward while tracking a depth counter
     * and a screen row, marking the row of each sample it reaches until the counter hits 128.
     */
    public void scanTrack(int minRow) {
        byte[] bandOut;
        byte[] depthOut;
        int base;
        int end;
        int pos;

        // Clears markers for every row; depth entries keep old values and are only read where a
        // marker is set.
        for (int j = 0; j < RaceCanvas.gameHeight; j++) {
            this.leftBand[j] = 0;
            this.rightBand[j] = 0;
        }
        for (int i = 0; i < 3; i++) {
            // lane 1 fills the right-hand band, the other passes the left-hand band
            switch (i) {
                case 1:
                    base = this.baseOffsetB;
                    end = this.baseOffsetB;
                    pos = this.cursorB;
                    bandOut = this.rightBand;
                    depthOut = this.rightDepth;
                    break;
                case 2:
                    base = this.baseOffsetC;
                    end = this.baseOffsetB;
                    pos = this.cursorC;
                    bandOut = this.leftBand;
                    depthOut = this.leftDepth;
                    break;
                default:
                    base = this.baseOffsetA;
                    end = this.baseOffsetB;
                    pos = this.cursorA;
                    bandOut = this.leftBand;
                    depthOut = this.leftDepth;
                    break;
            }
            int segStart = RaceCanvas.car.segment;
            int segPos = RaceCanvas.car.segmentPos;
            int row = RaceCanvas.gameHeight - 1;
            int slot = base + pos;
            int hit = 0;
            int startDone = 0;
            // Search from the saved cursor for the first filled slot past the car's segment and
            // position; if none is found before end, start over at slot 0.
            for (; pos < end; pos++) {
                slot = base + pos;
                if ((this.segmentScales[slot] != -1) && ((this.segmentIds[slot] > segStart) ||
                                                         (this.segmentIds[slot] == segStart && this.segmentDepths[slot] > segPos)))
                    break;
            }
            if (pos >= end) {
                pos = 0;
                slot = base + pos;
            }
            int seg = segStart;
            // acc starts at 30 and grows with forward distance scaled by depthScale; the walk ends
            // once it reaches 128, so every stored depth is below 128.
            int acc = 30;
            int cur = pos;
            while (true) {
                CarSpec lc = this.segments[seg];
                int lead = 0;
                // In the starting segment the walk begins at the car's, or the last sample's,
                // position instead of the segment start.
                if (seg == segStart && startDone == 0) {
                    lead -= segPos;
                    startDone = 1;
                }
                int step;
                // Step length: half the segment for an empty slot, up to the sample's depth when
                // the sample lies in this segment, otherwise the whole segment.
                if (this.segmentScales[slot] == -1) {
                    step = lead + (lc.width >> 1);
                } else if (seg == this.segmentIds[slot]) {
                    step = lead + this.segmentDepths[slot];
                    hit = 1;
                } else {
                    step = lead + lc.width;
                }
                // Projects the step onto the forward axis, converts it to depth units and stops
                // once the total reaches 128.
                if ((acc += (step * (RaceCanvas.car.trackBase * lc.sinHalf + RaceCanvas.car.trackLimit * lc.cosHalf >> 15) >> 15) * this.depthScale >> 8) >= 128) {
                    break;
                }
                // Moves up the screen by the step's other projection.
                row -= step * (-RaceCanvas.car.trackLimit * lc.sinHalf + RaceCanvas.car.trackBase * lc.cosHalf >> 15) >> 15;
                // At a sample, mark the row if it is inside the drawn road, then continue from the
                // sample's own position in the same segment with the next slot, wrapping to 0 at
                // end.
                if (hit == 1) {
                    if (row >= minRow && row < RaceCanvas.gameHeight) {
                        bandOut[row] = (byte)(this.trackIds[slot] + 1);
                        depthOut[row] = (byte)acc;
                    }
                    segStart = seg;
                    segPos = this.segmentDepths[slot];
                    if (++cur >= end)
                        cur = 0;
                    slot = base + cur;
                    startDone = 0;
                    hit = 0;
                    continue;
                }
                seg++;
                if (seg >= this.segments.length)
                    seg = 0;
            }
            // Pass 1 saves its search result to cursorB, pass 2 to cursorC and pass 0 to cursorA.
            switch (i) {
                case 1:
                    this.cursorB = pos;
                    break;
                case 2:
                    this.cursorC = pos;
                    break;
                default:
                    this.cursorA = pos;
                    break;
            }
        }
    }

    /**
     * Stores one sample in the section of the given lane (0, 1, any other value meaning 2).
     * segmentScales gets depth as a 15-bit fraction of the segment width: depth 32 in a 64-wide
     * segment gives 16384.
     */
    public void placeObject(int lane, int offset, int trackId, int segmentIndex, int depth) {
        int base;
        switch (lane) {
            case 0:
                base = this.baseOffsetA;
                break;
            case 1:
                base = this.baseOffsetB;
                break;
            default:
                base = this.baseOffsetC;
        }
        this.trackIds[base + offset] = (byte)trackId;
        this.segmentIds[base + offset] = segmentIndex;
        this.segmentDepths[base + offset] = depth;
        this.segmentScales[base + offset] = (depth << 15) / this.segments[segmentIndex].width;
    }

    /**
     * Advances a running fade by one step, derives scrollX and baseY from the car and the last
     * renderRoad, moves both overlays, then updates the trail.
     */
    public void update(int elapsed) {
        int i;
        if (this.fadeTimer > 0) {
            if (this.fadeStep < this.fadeTimer) {
                // i holds the fade stage 0 to 15 in bits 12 and up: fadeStep 100 of 200 gives
                // 1600/200 = 8, stored as 32768. Fog and texture key change only when the stage
                // differs from nextTexture's key, so each of the 16 stages is applied once.
                i = (this.fadeStep << 4) / this.fadeTimer << 12;
                if (i != (this.nextTexture.xorKey & 0xffff)) {
                    if (!this.colorSwapped) {
                        // Stage 8 puts the fog 8/15 of the way from the first colour toward the
                        // second.
                        this.fogR = this.colorR1 + (this.colorR2 - this.colorR1) * (i >> 12) / 15;
                        this.fogG = this.colorG1 + (this.colorG2 - this.colorG1) * (i >> 12) / 15;
                        this.fogB = this.colorB1 + (this.colorB2 - this.colorB1) * (i >> 12) / 15;
                    } else {
                        this.fogR = this.colorR2 + (this.colorR1 - this.colorR2) * (i >> 12) / 15;
                        this.fogG = this.colorG2 + (this.colorG1 - this.colorG2) * (i >> 12) / 15;
                        this.fogB = this.colorB2 + (this.colorB1 - this.colorB2) * (i >> 12) / 15;
                    }
                    this.nextTexture.applyXorKey(i);
                }
                this.fadeStep++;
            } else {
                // Fade done: swap the textures and reverse the blend direction so the next fade
                // goes back.
                this.fadeTimer = 0;
                PixelImage t = this.currentTexture;
                this.currentTexture = this.nextTexture;
                this.nextTexture = t;
                this.colorSwapped = !this.colorSwapped;
            }
        }
        // Maps the car's wrapped position onto texture columns, trackLength positions per texture
        // width, then brings negative results into range.
        this.scrollX = (short)(RaceCanvas.car.wrappedPos * this.currentTexture.width / trackLength);
        while (this.scrollX < 0)
            this.scrollX += this.currentTexture.width;
        // Places the background so its bottom sits on the top road row, moved by car.frame like
        // the road.
        this.baseY = (short)(RaceCanvas.gameHeight - this.horizonLine - this.currentTexture.height + RaceCanvas.car.frame);
        this.skyOffset += this.scrollSpeedA * elapsed >> 10;
        // Wraps by one texture width, held in 24.8 form as width << 8.
        if (this.skyOffset >> 8 >= this.currentTexture.width) {
            this.skyOffset -= this.currentTexture.width << 8;
        }
        this.carX += this.scrollSpeedB * elapsed >> 10;
        if (this.carX >> 8 >= this.currentTexture.width) {
            this.carX -= this.currentTexture.width << 8;
        }
        updateCar(elapsed);
    }

    /**
     * While the trail is active it moves along its velocity scaled by carAlpha; otherwise, once
     * carTimer passes carTimeout, it is launched from a random side in the top third of the view
     * with new offsets, counts and timer.
     */
    public void updateCar(int elapsed) {
        int x;
        int y;

        this.carTimer += elapsed;
        if (this.carActive) {
            // delta is carAlpha per 1024 units of elapsed: carAlpha 128 and elapsed 64 give 8, and
            // X then moves by 8*243 >> 8 = 7 in 24.8 units.
            int delta = this.carAlpha * elapsed >> 10;
            this.carSkewX += delta * this.carVelX >> 8;
            // Only X wraps around the texture width; Y keeps running.
            if (this.carSkewX >> 8 >= this.currentTexture.width)
                this.carSkewX -= this.currentTexture.width << 8;
            this.carY += delta * this.carVelY >> 8;
        } else if (this.carTimer > this.carTimeout) {
            int speedX, speedY;
            switch (GameData.nextRandom() & 1) {
                case 0:
                    x = 0;
                    // gameY plus a random row within the top third, shifted into 24.8 fixed point
                    // after the addition.
                    y = RaceCanvas.gameY + GameData.nextRandom() % (RaceCanvas.gameHeight / 3) << 8;
                    speedX = 243;
                    speedY = -81;
                    break;
                default:
                    x = this.currentTexture.width - 1 << 8;
                    y = RaceCanvas.gameY + GameData.nextRandom() % (RaceCanvas.gameHeight / 3) << 8;
                    speedX = -243;
                    speedY = -81;
            }
            this.carSkewX = x;
            this.carY = y;
            this.carVelX = speedX;
            this.carVelY = speedY;
            this.carAlpha = 128;
            // Rotates the velocity by 5 table steps, negates it to point back from the head and
            // multiplies by 5 to space the sprites; the second pair uses -7 steps for a trail
            // splaying the other way.
            this.carDX = (speedX * cosine(5) + (speedY * sineTable[5]));
            this.carDX >>= 15;
            this.carDX = -this.carDX;
            this.carDX *= 5;
            this.carDY = (speedY * cosine(5) - (speedX * sineTable[5]));
            this.carDY >>= 15;
            this.carDY = -this.carDY;
            this.carDY *= 5;
            this.carDX2 = (speedX * cosine(trackLength - 7) + (speedY * sineTable[trackLength - 7]));
            this.carDX2 >>= 15;
            this.carDX2 = -this.carDX2;
            this.carDX2 *= 5;
            this.carDY2 = (speedY * cosine(trackLength - 7) - (speedX * sineTable[trackLength - 7]));
            this.carDY2 >>= 15;
            this.carDY2 = -this.carDY2;
            this.carDY2 *= 5;
            this.carTimer = 0;
            // From here carTimeout is the animation frame period paintCar uses.
            this.carTimeout = 1024;
            this.carFrames = (byte)(2 + (GameData.nextRandom() & 1));
            this.carBurst = (byte)(2 + (GameData.nextRandom() & 1));
            this.carActive = true;
            this.carFrame = 0;
        }
    }

    /**
     * Draws the trail: maps the head's texture column relative to scrollX onto a span three view
     * widths wide, minus one view width and wrapped once, then draws carFrames+1 sprites from the
     * head along (carDX, carDY) and carBurst sprites along (carDX2, carDY2).
     */
    public void paintCar(Graphics graphics) {
        if (this.carActive) {
            int x;
            x = this.carSkewX;
            x -= (this.scrollX << 8);
            if ((x = x * (RaceCanvas.gameWidth * 3) / this.currentTexture.width - (RaceCanvas.gameWidth << 8)) >> 8 < -RaceCanvas.gameWidth)
                x += RaceCanvas.gameWidth * 3 << 8;
            if (x >> 8 >= RaceCanvas.gameWidth * 3)
                x -= RaceCanvas.gameWidth * 3 << 8;
            x += RaceCanvas.gameX << 8;
            int y = this.carY + (this.baseY << 8);
            int firstX = x;
            int firstY = y;
            // Advances the animation frame through 0, 1, 2 each time carTimer passes carTimeout,
            // resetting the timer.
            if (this.carTimer >= this.carTimeout) {
                this.carTimer = 0;
                this.carFrame++;
                if (this.carFrame > 2) {
                    this.carFrame = 0;
                }
            }
            graphics.setColor(0, 0, 0);
            // Tint follows the horizontal direction of travel.
            if (this.carVelX >= 0)
                this.carSprite.tint = 0;
            else
                this.carSprite.tint = DirectGraphics.FLIP_HORIZONTAL;
            for (int i = 0; i <= this.carFrames; i++) {
                this.carSprite.originX = x >> 8;
                this.carSprite.originY = y >> 8;
                // Sprite index is the frame times 3 plus nextRandom() % 3, picking a variant of
                // that frame.
                this.carSprite.setIndex(this.carFrame * 3 + GameData.nextRandom() % 3);
                this.carSprite.draw(graphics);
                x += this.carDX;
                y += this.carDY;
            }
            x = firstX;
            y = firstY;
            // The second trail starts one offset away from the head rather than at it.
            for (int i = 0; i < this.carBurst; i++) {
                x += this.carDX2;
                y += this.carDY2;
                this.carSprite.originX = x >> 8;
                this.carSprite.originY = y >> 8;
                this.carSprite.setIndex(this.carFrame * 3 + GameData.nextRandom() % 3);
                this.carSprite.draw(graphics);
            }
        }
    }

    /**
     * Starts a 200-step fade unless one is running; resetting nextTexture's key to 0 makes update
     * treat stage 0 as already applied.
     */
    public void startFade() {
        if (this.fadeTimer == 0) {
            this.nextTexture.applyXorKey(0);
            this.fadeStep = 0;
            this.fadeTimer = 200;
        }
    }

    // Copies count scaled samples (16.16 fixed point) into pixelBuffer, mirrored when flipped
    public void drawStrip(short[] samples, int dst, int count, int length, int step, int start, int offset, boolean flipped) {
        // The 8-sample loop covers count rounded down to a multiple of 8 and the 4, 2 and 1 blocks
        // take the remaining bits, so 13 runs one block of 8, then 4 and 1.
        int pos;
        if (!flipped) {
            pos = start + offset;
            for (int n = 0; n + 7 < count; n += 8) {
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
            }
            if ((count & 4) != 0) {
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
            }
            if ((count & 2) != 0) {
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos += step;
            }
            if ((count & 0x1) != 0)
                this.pixelBuffer[dst++] = samples[pos >> 16];
        } else {
            // Mirrored reading starts offset samples before the last of length samples and walks
            // backwards, so clipping still removes the screen-left side.
            pos = start + (step * (length - 1) - offset);
            for (int n = 0; n + 7 < count; n += 8) {
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
            }
            if ((count & 4) != 0) {
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
            }
            if ((count & 2) != 0) {
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
                this.pixelBuffer[dst++] = samples[pos >> 16];
                pos -= step;
            }
            if ((count & 0x1) != 0)
                this.pixelBuffer[dst++] = samples[pos >> 16];
        }
    }

    // Copies count samples from a wrapping texture row into pixelBuffer, writing backwards when reversed
    public void drawTexturedStrip(short[] samples, int dst, int count, int phase, int base, int mask, boolean reversed) {
        // mask is the row width minus one, so phase wraps within a power-of-two row starting at
        // base; reversed writes from dst down to dst - count + 1.
        if (reversed) {
            for (int n = 0; n + 7 < count; n += 8) {
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
            }
            if ((count & 4) != 0) {
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
            }
            if ((count & 2) != 0) {
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
            }
            if ((count & 0x1) != 0)
                this.pixelBuffer[dst--] = samples[base + (phase++ & mask)];
            return;
        }
        // Forward copy in the same blocks of 8, 4, 2 and 1.
        for (int n = 0; n + 7 < count; n += 8) {
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
        }
        if ((count & 4) != 0) {
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
        }
        if ((count & 2) != 0) {
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
        }
        if ((count & 0x1) != 0)
            this.pixelBuffer[dst++] = samples[base + (phase++ & mask)];
    }
}
