/*
 * Runs the game as a frame loop on its own thread, with a byte state choosing one of seven sets of
 * enter, leave, update and paint methods: a sliced-picture intro, a splash picture, the menu
 * pages, the race, two end screens, and a rotating point cloud with a scrolling text banner. run
 * calls tick about every 20 ms and then repaints. tick feeds the key flags set by keyPressed and
 * keyReleased to the current state's update. When an update returns a non-zero state, the old
 * state is left at once but the new one is entered only on the next tick. Resources come from one
 * packed stream of length-prefixed entries: each enter method marks the entries it needs in
 * spriteUsed, loadSprites decodes them into the static sprites array while a progress bar is
 * painted, and the leave methods release them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable
{
    /**
     * The MIDlet passed to the constructor; it is used only to destroy the application when a key
     * is pressed after a crash.
     */
    private static ChicksWheels game;
    private Display display;
    /**
     * Volatile so that run sees stop setting it to null; the loop then ends after the frame in
     * progress, and start creates a new thread only when this is null.
     */
    private volatile Thread thread;
    public boolean useFire;
    /**
     * anyKeyHeld is set by every press and release of any key, so releasing one key clears it even
     * while another key is still down.
     */
    public static boolean anyKeyHeld, keyUpHeld;
    public static boolean keyDownHeld, keyLeftHeld;
    public static boolean keyRightHeld, keySelectHeld;
    public static boolean keyLeftSoftHeld, keyRightSoftHeld;
    public static boolean keyArrowUpHeld, keyArrowDownHeld;
    public static boolean keyGameAHeld, keyPauseHeld;
    /**
     * canPause is false while the menu runs, and keyReleased drops releases then, so held flags
     * stay set until clearKeys; updateMenu calls clearKeys every frame, which makes each press
     * count once.
     */
    public static boolean keyResetHeld, canPause = true;
    public static String errorText;
    /**
     * Once crashed is set, run stops calling tick but keeps repainting, paint shows only the error
     * text, and the next key press ends the application.
     */
    public static boolean crashed;
    public static long lastTickMillis, frameStartMillis;
    /**
     * Time since the previous tick in 1/1024 s, capped by tick at 127 (about 124 ms) so that one
     * slow frame cannot make an update jump far.
     */
    public static int frameDelta;
    /**
     * Layout set by the constructor: the game area is the canvas inset by 3 pixels on each side,
     * and centerX, centerY are its middle.
     */
    public static int canvasWidth, canvasHeight;
    public static int gameX, gameY;
    public static int gameWidth, gameHeight;
    public static int centerX, centerY;
    public static int halfWidth, halfHeight;
    private static RaceCanvas instance;
    /**
     * While busy is set, paint draws only the progress bar; barValue runs from 0 to barMax, and
     * endProgress sets it to 127 to ask paint for one full black clear.
     */
    private static boolean busy;
    private static int barValue, barMax;
    private static int barX, barY, barWidth, barHeight;
    public static boolean quitPrompt, paused;
    /**
     * Current state, 1 to 7; the constructor enters state 1 directly.
     */
    private byte state = 1;
    /**
     * Non-zero between the tick that leaves a state and the tick that enters the next one; paint
     * skips the state painters while it is set, also during the new state's loading, so no painter
     * runs on released or half-built data.
     */
    private byte stateChangePending;
    /**
     * Start time for waitOver and the splash timeout; set when the splash or an end screen is
     * entered and when a race ends.
     */
    public static long lastChangeMillis;
    public static long startOffset, lapTime;
    public static int raceMode;
    public static int frameCount;
    /**
     * Duration of the message chosen by raceMode, in the 1/1024 s units of frameDelta; 0 means no
     * message is running. frameCount counts up towards it.
     */
    public static int raceTimer;
    /**
     * raceFlag has three uses: in the intro it marks a skip, in the menu it asks paintCredits for
     * one full clear, and in a race it lets the current message blink.
     */
    public static boolean blinkFlag, raceFlag;
    public static String resultText;
    public static int resultX, resultY;
    public static String scoreText;
    public static int textX, textY;
    public static int maxScore;
    public static int scoreValue;
    private byte loadStage;
    private PixelImage[] stripes;
    /**
     * Shared by two states: in the intro it holds one sideways shift per pair of stripe rows, in
     * the credits animation the projected x of each of the 35 points.
     */
    private short[] offsets;
    /**
     * stepCounter and stepLimit are shared in the same way: the intro counts its sweep steps with
     * them, and the credits animation counts hold and morph steps.
     */
    private short stepCounter, stepLimit, sweepLength;
    private short stripWidth, stripHeight;
    private boolean loadDone;
    public static int elapsedMillis;
    public static int trackScore;
    /**
     * The loaded track, rebuilt by loadTrack for each race and released in leaveRace.
     */
    public static MathTables track;
    public static Car car;
    public static SpriteStrip digitFont;
    public PixelImage uiSprite;
    public PixelImage carSprite;
    public PixelImage previewSprite;
    public static byte[] saveBuffer;
    public static long flashStart;
    public static short menuPage;
    public static short displayIndex;
    public static short selectedIndex;
    public static short savedSelection;
    public static byte redLevel, blueLevel, greenLevel;
    public static boolean flashPhase;
    /**
     * Vertical shift of the menu checkerboard, stepping from 0 down to -23 and back; its low two
     * bits also give the 0 to 3 pixel bob of the menu arrows.
     */
    public short scrollPhase;
    /**
     * Index into MathTables.sineTable for the list slide on the car, track and mode pages; 0 means
     * the list is settled.
     */
    public short scrollAngle;
    public boolean scrolling;
    /**
     * Scratch buffer for resource names and HUD numbers; each user empties it after reading it, so
     * the next user starts from an empty buffer.
     */
    StringBuffer textBuffer = new StringBuffer(32);
    /**
     * One slot per entry of GameData.resourceNames, and so per entry of the packed resource stream
     * in the same order; spriteUsed marks the slots the current state wants loaded.
     */
    public static PixelImage[] sprites = new PixelImage[GameData.resourceNames.length];
    public boolean[] spriteUsed = new boolean[GameData.resourceNames.length];
    public byte[] resourceBytes;
    public int readPosition;
    /**
     * showingResults makes the menu show the credits animation instead of its pages until select
     * or a soft key is pressed.
     */
    public boolean repaintAll, showingResults;
    public PixelImage stripeSprite, banner;
    /**
     * Despite its name, this is the banner's vertical offset inside the 96-pixel credits box; it
     * starts at 96, just below the box, and counts down.
     */
    public int bannerX;
    public boolean bannerToggle;
    public int bannerHeight;
    /**
     * Per-point arrays of the 35-point animation: offsets, offsetsY and depths receive the rotated
     * result, while trackX..Z, angleX..Z, rollX..Z and yawX..Z hold four shapes.
     */
    private short[] offsetsY, depths, trackX, trackY, trackZ, angleX, angleY, angleZ, rollX, rollY, rollZ, yawX, yawY, yawZ;
    /**
     * Rotation angles for the three axes as sine table indices; updateCredits advances phaseB and
     * phaseC by 2 per tick, and nothing shown here changes phaseA from 0.
     */
    private short phaseA, phaseB, phaseC;
    /**
     * fromX..Z is the shape being held or morphed from, and toX..Z the morph target; both only
     * point at the shape arrays and their elements are not written.
     */
    private short[] fromX, fromY, fromZ, toX, toY, toZ;
    /**
     * keyframe 0 to 7 steps through the hold and morph phases; interpolating is true during a
     * morph.
     */
    private short keyframe;
    private boolean interpolating;
    
    /**
     * Works out the whole screen layout from the canvas size, loads saved data and enters the
     * intro before the thread runs. With a 128 by 128 canvas the game area is 122 by 122 at (3, 3)
     * with centre (64, 64), and the progress bar is 106 wide at (11, 124).
     */
    public RaceCanvas(ChicksWheels midlet, Display display) {
        RaceCanvas.game = midlet;
        this.display = display;
        RaceCanvas.lastTickMillis = System.currentTimeMillis();
        RaceCanvas.canvasWidth = this.getWidth();
        RaceCanvas.canvasHeight = this.getHeight();
        RaceCanvas.gameWidth = RaceCanvas.canvasWidth - 6;
        RaceCanvas.gameHeight = RaceCanvas.canvasHeight - 6;
        RaceCanvas.halfWidth = RaceCanvas.gameWidth >> 1;
        RaceCanvas.halfHeight = RaceCanvas.gameHeight >> 1;
        // Shift binds more loosely than subtraction, so this is (canvasWidth - gameWidth) >> 1,
        // the 3-pixel margin.
        RaceCanvas.gameX = RaceCanvas.canvasWidth - RaceCanvas.gameWidth >> 1;
        RaceCanvas.gameY = RaceCanvas.canvasHeight - RaceCanvas.gameHeight >> 1;
        RaceCanvas.centerX = RaceCanvas.gameX + RaceCanvas.halfWidth;
        RaceCanvas.centerY = RaceCanvas.gameY + RaceCanvas.halfHeight;
        RaceCanvas.busy = false;
        RaceCanvas.instance = this;
        RaceCanvas.barWidth = RaceCanvas.gameWidth - 16;
        RaceCanvas.barHeight = 2;
        RaceCanvas.barX = RaceCanvas.centerX - (RaceCanvas.barWidth >> 1);
        RaceCanvas.barY = RaceCanvas.canvasHeight - RaceCanvas.barHeight - 2;
        GameData.loadRecords();
        // The intro is entered here rather than by tick, so stateChangePending stays 0 and the
        // first tick goes straight to updateIntro.
        this.enterState(this.state);
        new MathTables(0);
        new Car();
        new CarSpec();
        new SpriteStrip();
        new PixelImage();
        // When key 5 is not the FIRE action, fire is taken from another key and help
        // text digits are remapped.
        this.useFire = (this.getGameAction(KEY_NUM5) != FIRE);
    }
    
    public void start() {
        // A second call while a thread is running does nothing; after stop has cleared the field,
        // start creates a fresh thread.
        if (this.thread == null) {
            (this.thread = new Thread(this)).start();
        }
    }
    
    public void stop() {
        this.thread = null;
        RaceCanvas.errorText = null;
    }
    
    /**
     * Called before a load with the number of stepProgress calls to expect; with count 10, barMax
     * is 9 and the ninth step fills the bar.
     */
    public static void beginProgress(final int count) {
        RaceCanvas.busy = true;
        RaceCanvas.barValue = 0;
        RaceCanvas.barMax = count - 1;
    }
    
    public static void stepProgress() {
        if (RaceCanvas.barValue < RaceCanvas.barMax) {
            ++RaceCanvas.barValue;
        }
        // Repaints only the bar and waits for that paint, so the bar moves even though loading
        // blocks the game thread; paint shows only the bar while stateChangePending is set.
        RaceCanvas.instance.repaint(RaceCanvas.barX, RaceCanvas.barY, RaceCanvas.barWidth + 1, RaceCanvas.barHeight + 1);
        RaceCanvas.instance.serviceRepaints();
    }
    
    public static void endProgress() {
        // 127 is a marker: the next paint clears the whole canvas to black once and resets
        // barValue to 0, so the bar and the old frame are gone before the new state draws.
        RaceCanvas.barValue = 127;
        RaceCanvas.busy = false;
        RaceCanvas.instance.repaint(RaceCanvas.barX, RaceCanvas.barY, RaceCanvas.barWidth + 1, RaceCanvas.barHeight + 1);
        RaceCanvas.instance.serviceRepaints();
    }
    
    /**
     * Fixed-step loop: each pass runs tick unless crashed, repaints the whole canvas and waits for
     * the paint, then yields until at least 20 ms have passed since the pass began. A pass taking
     * 8 ms waits about 12 ms more, and one taking 30 ms starts the next pass at once.
     */
    public void run() {
        while (this.thread != null) {
            final long startMillis = System.currentTimeMillis();
            if (!RaceCanvas.crashed) {
                try {
                    this.tick();
                }
                catch (Exception exception) {
                    RaceCanvas.errorText = exception.toString();
                    RaceCanvas.crashed = true;
                }
            }
            this.repaint(0, 0, this.getWidth(), this.getHeight());
            this.serviceRepaints();
            final long elapsed = System.currentTimeMillis() - startMillis;
            final int frameTime = 20;
            if (elapsed < frameTime) {
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - startMillis < frameTime);
            }
        }
    }
    
    /**
     * Lets a screen time out or be skipped: true when select or either soft key is held, or when
     * more than the given seconds have passed since lastChangeMillis; waitOver(6) needs more than
     * 6000 ms.
     */
    public boolean waitOver(final int seconds) {
        return RaceCanvas.keySelectHeld || RaceCanvas.keyLeftSoftHeld || RaceCanvas.keyRightSoftHeld || System.currentTimeMillis() - RaceCanvas.lastChangeMillis > seconds * 1000;
    }
    
    /**
     * Maps a key code to one held flag. The negative codes -7, -6, -2 and -1 and the keys # and 9
     * are matched first, so they do not reach getGameAction; any other key goes through its game
     * action.
     */
    public void setKey(final int n, final boolean b) {
        RaceCanvas.anyKeyHeld = b;
        switch (n) {
            case -7: {
                RaceCanvas.keyRightSoftHeld = b;
                return;
            }
            case -6: {
                RaceCanvas.keyLeftSoftHeld = b;
                return;
            }
            case -2: {
                RaceCanvas.keyArrowDownHeld = b;
                return;
            }
            case -1: {
                RaceCanvas.keyArrowUpHeld = b;
                return;
            }
            case KEY_POUND: {
                RaceCanvas.keyPauseHeld = b;
                return;
            }
            case KEY_NUM9: {
                RaceCanvas.keyResetHeld = b;
                return;
            }
            default: {
                switch (this.getGameAction(n)) {
                    case UP: {
                        RaceCanvas.keyUpHeld = b;
                        return;
                    }
                    case LEFT: {
                        RaceCanvas.keyLeftHeld = b;
                        return;
                    }
                    case RIGHT: {
                        RaceCanvas.keyRightHeld = b;
                        return;
                    }
                    case DOWN: {
                        RaceCanvas.keyDownHeld = b;
                        return;
                    }
                    case FIRE: {
                        RaceCanvas.keySelectHeld = b;
                        return;
                    }
                    case GAME_A: {
                        RaceCanvas.keyGameAHeld = b;
                        break;
                    }
                }
                return;
            }
        }
    }
    
    protected void keyPressed(final int n) {
        // After a crash a key press stops the loop and destroys the MIDlet instead of recording
        // the key.
        if (RaceCanvas.crashed) {
            this.stop();
            RaceCanvas.game.destroyApp(true);
        }
        else {
            this.setKey(n, true);
        }
    }
    
    protected void keyReleased(final int n) {
        // Releases are dropped while crashed, and while canPause is false, as described at
        // canPause.
        if (!RaceCanvas.crashed && RaceCanvas.canPause) {
            this.setKey(n, false);
        }
    }
    
    public static void clearKeys() {
        // Resets all thirteen held flags; called after each state entry and by updates that
        // consume a key, so a key still held across a change does not act again.
        RaceCanvas.keyLeftSoftHeld = (RaceCanvas.keyRightSoftHeld = (RaceCanvas.keySelectHeld = (RaceCanvas.keyDownHeld = (RaceCanvas.keyLeftHeld = (RaceCanvas.keyUpHeld = (RaceCanvas.anyKeyHeld = false))))));
        RaceCanvas.keyArrowDownHeld = (RaceCanvas.keyArrowUpHeld = (RaceCanvas.keyRightHeld = false));
        RaceCanvas.keyPauseHeld = (RaceCanvas.keyGameAHeld = (RaceCanvas.keyResetHeld = false));
    }
    
    /**
     * Runs the entry method for the given state, then records the entry time and clears the keys.
     * lastTickMillis is not reset here, so the first tick after a long load sees a large gap,
     * which the cap in tick limits to 127; enterMenu resets it itself.
     */
    public void enterState(final int newState) {
        switch (newState) {
            case 1: {
                this.enterIntro();
                break;
            }
            case 2: {
                this.enterMenu();
                break;
            }
            case 3: {
                this.enterRace();
                break;
            }
            case 4: {
                this.enterGameOver();
                break;
            }
            case 5: {
                this.enterResults();
                break;
            }
            case 6: {
                this.enterSplash();
                break;
            }
            case 7: {
                this.enterCredits();
                break;
            }
        }
        // Taken after the entry method returns, so any loading time is already behind it.
        RaceCanvas.frameStartMillis = System.currentTimeMillis();
        clearKeys();
    }
    
    public void leaveState(final int oldState) {
        switch (oldState) {
            case 1: {
                this.leaveIntro();
                break;
            }
            case 2: {
                this.leaveMenu();
                break;
            }
            case 3: {
                this.leaveRace();
                break;
            }
            case 4: {
                this.leaveGameOver();
                break;
            }
            case 5: {
                this.leaveResults();
                break;
            }
            case 6: {
                this.leaveSplash();
                break;
            }
            case 7: {
                this.leaveCredits();
                break;
            }
        }
        // Collects garbage after the leave method drops its images, before the next state loads
        // its own.
        System.gc();
    }
    
    public void paint(final Graphics graphics) {
        graphics.setFont(GameData.mediumFont);
        // Crash screen: a black canvas with the label "Erreur:" and the exception text, drawn
        // without the game-area clip.
        if (RaceCanvas.crashed) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("Erreur:", 0, 10, 0);
            if (RaceCanvas.errorText != null) {
                graphics.drawString(RaceCanvas.errorText, 0, 20, 0);
            }
            return;
        }
        // State painters draw only inside the game area; the 3-pixel border changes only through
        // full-canvas clears such as clearScreen and the end-of-load clear.
        graphics.setClip(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, RaceCanvas.gameHeight);
        if (this.stateChangePending == 0) {
            switch (this.state) {
                case 1: {
                    this.paintIntro(graphics);
                    break;
                }
                case 2: {
                    this.paintMenu(graphics);
                    break;
                }
                case 3: {
                    this.paintRace(graphics);
                    break;
                }
                case 4: {
                    this.paintGameOver(graphics);
                    break;
                }
                case 5: {
                    this.paintResults(graphics);
                    break;
                }
                case 6: {
                    this.paintSplash(graphics);
                    break;
                }
                case 7: {
                    this.paintCredits(graphics);
                    break;
                }
            }
        }
        // The bar lies near the bottom edge, partly in the border, so the clip is widened for it
        // and narrowed again afterwards.
        if (RaceCanvas.busy) {
            graphics.setClip(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
            graphics.setColor(255, 255, 0);
            graphics.fillRect(RaceCanvas.barX, RaceCanvas.barY, RaceCanvas.barWidth, RaceCanvas.barHeight);
            graphics.drawRect(RaceCanvas.barX, RaceCanvas.barY, RaceCanvas.barWidth, RaceCanvas.barHeight);
            graphics.setColor(0);
            // The filled width is barValue * (barWidth - 1) / barMax: with barWidth 106 and barMax
            // 9, step 3 fills 3 * 105 / 9 = 35 pixels.
            graphics.fillRect(RaceCanvas.barX + 1, RaceCanvas.barY + 1, RaceCanvas.barValue * (RaceCanvas.barWidth - 1) / RaceCanvas.barMax, RaceCanvas.barHeight - 1);
            graphics.setClip(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, RaceCanvas.gameHeight);
            return;
        }
        if (RaceCanvas.barValue == 127) {
            RaceCanvas.barValue = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
            graphics.fillRect(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
            graphics.setClip(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, RaceCanvas.gameHeight);
        }
    }
    
    /**
     * Synchronized per-frame update. A state change takes two ticks: the tick whose update returns
     * a state leaves the old one and sets stateChangePending, the next tick only enters the new
     * state, and updates resume on the tick after that.
     */
    private synchronized void tick() {
        final long now = System.currentTimeMillis();
        // elapsed time in 1/1024 s, capped
        RaceCanvas.frameDelta = (int)((now - RaceCanvas.lastTickMillis) * 1024L / 1000L);
        // For example, a 50 ms gap gives 50 * 1024 / 1000 = 51, and a 200 ms gap gives 204, which
        // is cut to 127.
        if (RaceCanvas.frameDelta > 127) {
            RaceCanvas.frameDelta = 127;
        }
        RaceCanvas.lastTickMillis = now;
        // Enters the state chosen in the previous tick; no update runs in this tick.
        if (this.stateChangePending != 0) {
            this.enterState(this.state);
            this.stateChangePending = 0;
            return;
        }
        byte nextState = 0;
        switch (this.state) {
            case 1: {
                nextState = this.updateIntro();
                break;
            }
            case 2: {
                nextState = this.updateMenu();
                break;
            }
            case 3: {
                nextState = this.updateRace();
                break;
            }
            case 4: {
                nextState = this.updateGameOver();
                break;
            }
            case 5: {
                nextState = this.updateResults();
                break;
            }
            case 6: {
                nextState = this.updateSplash();
                break;
            }
            case 7: {
                nextState = this.updateCredits();
                break;
            }
        }
        // The old state's resources are released in this same tick, and the repaint that follows
        // skips the painters because stateChangePending is now set.
        if (nextState != 0) {
            this.stateChangePending = 1;
            this.leaveState(this.state);
            this.state = nextState;
        }
    }
    
    /**
     * Sets a 96 by 66 strip area and builds the sliced picture; enterState ignores the return
     * value.
     */
    boolean enterIntro() {
        this.loadStage = 0;
        this.stripWidth = 96;
        this.stripHeight = 66;
        this.buildCarSprites();
        return true;
    }
    
    void leaveIntro() {
        int i = 0;
        while (i < this.stripes.length) {
            this.stripes[i].releasePixels();
            this.stripes[i] = null;
            ++i;
        }
        this.stripes = null;
        this.offsets = null;
    }
    
    void buildCarSprites() {
        // Draws two resource images on a white 96 by 66 image, one centred 4 pixels above the
        // bottom and one centred 7 pixels above the middle, frees each after drawing, then cuts
        // the result into one-pixel rows.
        final Image stripImage = DirectUtils.createImage(this.stripWidth, this.stripHeight, 0);
        final Graphics graphics = stripImage.getGraphics();
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.stripWidth, this.stripHeight);
        final PixelImage wheel3;
        (wheel3 = new PixelImage(27, null, false)).drawRegion(graphics, 0, 0, (stripImage.getWidth() - wheel3.width) / 2, stripImage.getHeight() - wheel3.height - 4, wheel3.width, wheel3.height, 0);
        wheel3.releasePixels();
        final PixelImage wheel4;
        (wheel4 = new PixelImage(17, null, false)).drawRegion(graphics, 0, 0, (stripImage.getWidth() - wheel4.width) / 2, (stripImage.getHeight() - wheel4.height) / 2 - 7, wheel4.width, wheel4.height, 0);
        wheel4.releasePixels();
        // one single-pixel-high strip per row, shifted sideways while the intro runs
        this.stripes = new PixelImage[this.stripHeight];
        int i = 0;
        while (i < this.stripHeight) {
            this.stripes[i] = new PixelImage(-1, stripImage, this.stripWidth, 1, 0, i, false);
            ++i;
        }
        // 33 shifts, one per pair of rows, all starting at 96, the full strip width, so every row
        // starts outside the clip and the picture is invisible.
        this.offsets = new short[this.stripHeight >> 1];
        int offset_i = 0;
        while (offset_i < this.stripHeight >> 1) {
            this.offsets[offset_i] = this.stripWidth;
            ++offset_i;
        }
        this.stepCounter = 0;
        this.stepLimit = 25;
        // A quarter of MathTables.trackLength, the length the credits animation uses as a full
        // turn of angle, so the sine indices here run from 0 to a quarter turn.
        this.sweepLength = (short)(90 * MathTables.trackLength / 360);
        this.loadDone = false;
    }
    
    /**
     * Draws each even row shifted right and the following odd row shifted left by the same amount,
     * so non-zero shifts pull the picture apart into two interleaved combs and a shift of 0 shows
     * it whole. This relies on an even strip height: with 66 rows, i + 1 is at most 65.
     */
    void paintIntro(final Graphics graphics) {
        final int drawX = RaceCanvas.centerX - this.stripWidth / 2;
        final int drawY = RaceCanvas.centerY - this.stripHeight / 2;
        graphics.setClip(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
        graphics.setClip(drawX, drawY, this.stripWidth, this.stripHeight);
        int i = 0;
        while (i < this.stripHeight) {
            this.stripes[i].drawRegion(graphics, 0, 0, drawX + this.offsets[i >> 1], drawY + i, this.stripes[i].width, this.stripes[i].height, 0);
            this.stripes[i + 1].drawRegion(graphics, 0, 0, drawX - this.offsets[i >> 1], drawY + i + 1, this.stripes[i].width, this.stripes[i].height, 0);
            i += 2;
        }
    }
    
    byte updateIntro() {
        // Set by a key press in an earlier frame; the intro ends here with the picture assembled.
        if (RaceCanvas.raceFlag) {
            return 6;
        }
        int i = 0;
        // Each shift becomes the average of itself and the one after it, so a value written into
        // the last slot spreads step by step towards slot 0 as a travelling wave; after the loop i
        // is 32, the last slot.
        while (i < (this.stripHeight >> 1) - 1) {
            this.offsets[i] = (short)(this.offsets[i] + this.offsets[i + 1] >> 1);
            ++i;
        }
        if (!this.loadDone) {
            // After 26 sweep-in steps (counter 0 to 25), waits until the averaging has made every
            // shift equal, then starts the sweep out with stepCounter left at 26.
            if (this.stepCounter > this.stepLimit) {
                final short last_offset = this.offsets[0];
                int k = 1;
                while (k < this.stripHeight >> 1) {
                    if (last_offset != this.offsets[k]) {
                        break;
                    }
                    ++k;
                }
                if (k >= this.stripHeight >> 1) {
                    this.loadDone = true;
                }
            }
            else {
                // Sweep in: the last shift is sin((25 - stepCounter) * sweepLength / 25) * 96 >>
                // 15, about 96 at step 0 and 0 at step 25, so the rows slide in from full width
                // until aligned.
                this.offsets[i] = (short)(MathTables.sineTable[(this.stepLimit - this.stepCounter) * this.sweepLength / this.stepLimit] * this.stripWidth >> 15);
                ++this.stepCounter;
            }
        }
        else if (this.stepCounter <= 0) {
            // Sweep out finished: waits until every shift is at least 96, meaning every row lies
            // outside the clip, then paints that empty frame and moves to state 6.
            int j = 0;
            while (j < this.stripHeight >> 1) {
                if (this.offsets[j] < this.stripWidth) {
                    break;
                }
                ++j;
            }
            if (j >= this.stripHeight >> 1) {
                this.loadDone = true;
                this.repaint(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
                this.serviceRepaints();
                return 6;
            }
        }
        else {
            // Sweep out: stepCounter falls from 26, and the last shift rises from 0 at counter 25
            // to about 192 at counter 0, twice the width, pushing the rows out.
            --this.stepCounter;
            this.offsets[i] = (short)(MathTables.sineTable[(this.stepLimit - this.stepCounter) * this.sweepLength / this.stepLimit] * (this.stripWidth << 1) >> 15);
        }
        // Any key zeroes every shift so the whole picture shows for one frame, and sets raceFlag;
        // the next tick leaves through the check at the top.
        if (RaceCanvas.anyKeyHeld) {
            clearKeys();
            RaceCanvas.raceFlag = true;
            int m = 0;
            while (m < this.stripHeight >> 1) {
                this.offsets[m] = 0;
                ++m;
            }
            return 0;
        }
        return 0;
    }
    
    boolean enterSplash() {
        // Marks entries 7 and 8, loads them with no extra progress steps, and keeps references in
        // carSprite and uiSprite; those are the same objects that releaseSprites frees when the
        // state is left.
        this.spriteUsed[7] = true;
        this.spriteUsed[8] = true;
        this.loadSprites(null, 0);
        endProgress();
        this.carSprite = RaceCanvas.sprites[7];
        this.uiSprite = RaceCanvas.sprites[8];
        RaceCanvas.lastChangeMillis = System.currentTimeMillis();
        return true;
    }
    
    void leaveSplash() {
        this.releaseSprites();
    }
    
    void paintSplash(final Graphics graphics) {
        final int drawX = RaceCanvas.centerX - (this.carSprite.width >> 1);
        final int drawY = RaceCanvas.centerY - (this.carSprite.height >> 1);
        this.carSprite.drawRegion(graphics, 0, 0, drawX, drawY, this.carSprite.width, this.carSprite.height, 0);
        this.paintSparks(graphics, drawX + 6, drawX + 20, drawX + 34, drawY + 15);
    }
    
    byte updateSplash() {
        // Moves to the menu on any key or after 5 s.
        if (RaceCanvas.anyKeyHeld || System.currentTimeMillis() - RaceCanvas.lastChangeMillis > 5000L) {
            clearKeys();
            return 2;
        }
        return 0;
    }
    
    boolean enterResults() {
        this.spriteUsed[11] = true;
        this.spriteUsed[8] = true;
        this.loadSprites(null, 0);
        endProgress();
        this.carSprite = RaceCanvas.sprites[11];
        this.uiSprite = RaceCanvas.sprites[8];
        RaceCanvas.lastChangeMillis = System.currentTimeMillis();
        int score_i;
        // A rating from 0 to 3 picks a praise message. In mode 0 it uses the margin of trackScore
        // over the elapsed seconds: trackScore 90 with elapsedMillis 75000 gives a margin of 15,
        // which rates 2.
        if (GameData.getSaveByte(GameData.modeOffset) == 0) {
            if (RaceCanvas.trackScore - RaceCanvas.elapsedMillis / 1000 >= 20) {
                score_i = 3;
            }
            else if (RaceCanvas.trackScore - RaceCanvas.elapsedMillis / 1000 >= 12) {
                score_i = 2;
            }
            else if (RaceCanvas.trackScore - RaceCanvas.elapsedMillis / 1000 >= 5) {
                score_i = 1;
            }
            else {
                score_i = 0;
            }
        }
        else if (RaceCanvas.trackScore >= 15) {
            score_i = 3;
        }
        else if (RaceCanvas.trackScore >= 6) {
            score_i = RaceCanvas.trackScore / 6;
        }
        else {
            score_i = -1;
        }
        RaceCanvas.resultText = ((score_i == -1) ? "You suck, Gus!" : GameData.praiseMessages[score_i]);
        return true;
    }
    
    void leaveResults() {
        this.releaseSprites();
        RaceCanvas.resultText = null;
    }
    
    /**
     * Blackens the whole canvas, border included, and leaves the clip on the game area again.
     */
    void clearScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
        graphics.fillRect(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
        graphics.setClip(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, RaceCanvas.gameHeight);
    }
    
    void paintResultFrame(final Graphics graphics, final boolean b) {
        // Draws the carSprite picture without its top 9 rows, centred, then a 47 by 16 piece of
        // uiSprite with sparks across its upper edge, and below it one of two 12-pixel-high labels
        // chosen by b.
        final int drawY = RaceCanvas.centerY - (this.carSprite.height - 9 >> 1);
        this.carSprite.drawRegion(graphics, 0, 9, RaceCanvas.centerX - (this.carSprite.width >> 1), drawY, this.carSprite.width, this.carSprite.height - 9, 0);
        final int drawX = RaceCanvas.centerX - 23;
        this.uiSprite.drawRegion(graphics, 93, 27, drawX, drawY + 10 - 16, 47, 16, 0);
        this.paintSparks(graphics, drawX + 36, drawX + 25, drawX + 8, drawY + 10 - 16 + 8);
        if (b) {
            this.uiSprite.drawRegion(graphics, 0, 31, RaceCanvas.centerX - 22, drawY + 10, 44, 12, 0);
            return;
        }
        this.uiSprite.drawRegion(graphics, 0, 7, RaceCanvas.centerX - 26, drawY + 10, 52, 12, 0);
    }
    
    void paintResults(final Graphics graphics) {
        // b is true in mode 0, which shows the money earned as "$" and maxScore; other modes show
        // the checkpoint count, with "check" made plural above 1, as in "1 check" and "3 checks".
        final boolean b = GameData.getSaveByte(GameData.modeOffset) == 0;
        this.paintResultFrame(graphics, b);
        final int height = this.carSprite.height - 9;
        final int drawY = RaceCanvas.centerY - (height >> 1);
        String s;
        if (b) {
            s = new StringBuffer().append("$").append(RaceCanvas.maxScore).toString();
        }
        else {
            s = new StringBuffer().append(RaceCanvas.trackScore).append(" ").append("check").toString();
            if (RaceCanvas.trackScore > 1) {
                s = new StringBuffer().append(s).append("s").toString();
            }
        }
        this.drawShadowText(graphics, s, RaceCanvas.centerX - (graphics.getFont().stringWidth(s) >> 1), drawY + 24, 255, 255, 0);
        // Centres the message in the gap between the picture's bottom and the game area's bottom:
        // y is the average of those two edges minus a font height, halved with them.
        this.drawShadowText(graphics, RaceCanvas.resultText, RaceCanvas.centerX - (graphics.getFont().stringWidth(RaceCanvas.resultText) >> 1), (RaceCanvas.gameY + RaceCanvas.gameHeight + drawY + height - graphics.getFont().getHeight()) / 2, 240, 240, 240);
    }
    
    byte updateResults() {
        // Both end screens return to the menu after 6 s, or at once on select or a soft key.
        if (this.waitOver(6)) {
            clearKeys();
            return 2;
        }
        return 0;
    }
    
    boolean enterGameOver() {
        this.spriteUsed[11] = true;
        this.spriteUsed[8] = true;
        this.loadSprites(null, 0);
        endProgress();
        this.carSprite = RaceCanvas.sprites[11];
        this.uiSprite = RaceCanvas.sprites[8];
        RaceCanvas.lastChangeMillis = System.currentTimeMillis();
        return true;
    }
    
    void leaveGameOver() {
        this.releaseSprites();
    }
    
    void paintGameOver(final Graphics graphics) {
        final int height = this.carSprite.height - 9;
        final int drawY = RaceCanvas.centerY - (height >> 1);
        this.paintResultFrame(graphics, false);
        graphics.setColor(240, 240, 240);
        graphics.drawString("You suck, Gus!", RaceCanvas.centerX - (graphics.getFont().stringWidth("You suck, Gus!") >> 1), (RaceCanvas.gameY + RaceCanvas.gameHeight + drawY + height - graphics.getFont().getHeight()) / 2, 0);
    }
    
    byte updateGameOver() {
        if (this.waitOver(6)) {
            clearKeys();
            return 2;
        }
        return 0;
    }
    
    /**
     * Loads three entries with four extra progress steps, one after the credits animation is built
     * and one per car preview. Pausing is turned off while the menu runs, as described at
     * canPause.
     */
    boolean enterMenu() {
        RaceCanvas.canPause = false;
        RaceCanvas.menuPage = 0;
        RaceCanvas.selectedIndex = 0;
        this.spriteUsed[8] = true;
        this.spriteUsed[10] = true;
        this.spriteUsed[31] = true;
        this.loadSprites(null, 4);
        this.uiSprite = RaceCanvas.sprites[8];
        this.carSprite = RaceCanvas.sprites[10];
        this.stripeSprite = RaceCanvas.sprites[31];
        this.enterCredits();
        stepProgress();
        // Builds one 50 by 66 preview holding three 22-pixel rows, one per car: frame 9 of each
        // car's 3 by 4 sprite strip is drawn centred in its row.
        final Image previewImage = DirectUtils.createImage(50, 66, 0);
        int i = 0;
        while (i < 3) {
            final SpriteStrip carStrip;
            (carStrip = new SpriteStrip(new PixelImage(findResource(new StringBuffer().append("Car0").append(i + 1).toString()), null, false), null, 0, 0, 3, 4)).setIndex(9);
            carStrip.originX = 0 + (50 - carStrip.cellWidth) / 2;
            carStrip.originY = 22 * i + (22 - carStrip.cellHeight) / 2;
            carStrip.draw(previewImage.getGraphics());
            // Each car strip is freed and collected before the next one is loaded, so only one
            // full car image is held at a time.
            carStrip.dispose();
            System.gc();
            stepProgress();
            ++i;
        }
        this.previewSprite = new PixelImage(previewImage);
        // Digit font cut from uiSprite: twelve cells on one row for the characters "1234567890,/".
        RaceCanvas.digitFont = new SpriteStrip(new PixelImage(this.uiSprite, 72, 7, 0, 0), "1234567890,/", 255, 255, 12, 1);
        endProgress();
        RaceCanvas.redLevel = 127;
        RaceCanvas.blueLevel = 127;
        RaceCanvas.greenLevel = 127;
        RaceCanvas.flashPhase = true;
        // Starts the colour cycle of the main page and resets the tick clock, so the loading time
        // does not show up as the first menu frameDelta.
        RaceCanvas.lastTickMillis = (RaceCanvas.flashStart = System.currentTimeMillis());
        return true;
    }
    
    void leaveMenu() {
        RaceCanvas.canPause = true;
        this.leaveCredits();
        this.releaseSprites();
        this.uiSprite.releasePixels();
        this.uiSprite = null;
        this.carSprite.releasePixels();
        this.carSprite = null;
        // The preview and the digit font are built in enterMenu rather than loaded as entries, so
        // they are freed here separately.
        this.previewSprite.releasePixels();
        this.previewSprite = null;
        RaceCanvas.digitFont.dispose();
        RaceCanvas.digitFont = null;
    }
    
    /**
     * Fills the game area above the bottom text line with 12-pixel squares alternating black and
     * grey, each row starting with the other colour from the row above.
     */
    void paintCheckerboard(final Graphics graphics) {
        final int bottomY = RaceCanvas.gameY + RaceCanvas.gameHeight - graphics.getFont().getHeight();
        // Centres the columns: with gameWidth 122, 122 - 120 leaves 2, so the columns start 11
        // pixels left of gameX and a 1-pixel sliver shows at each side. When the width is a
        // multiple of 12 they start at gameX.
        int startOffset = RaceCanvas.gameWidth - RaceCanvas.gameWidth / 12 * 12;
        if (startOffset != 0) {
            startOffset = -12 + (startOffset >> 1);
        }
        int y = RaceCanvas.gameY + this.scrollPhase;
        int row_i = 0;
        while (y < bottomY) {
            if (y + 12 >= 0) {
                int rowHeight = 12;
                if (y + 12 >= bottomY) {
                    rowHeight = bottomY - y;
                }
                int col_i = row_i & 0x1;
                int x = RaceCanvas.gameX + startOffset;
                while (x < RaceCanvas.gameX + RaceCanvas.gameWidth) {
                    if (col_i == 0) {
                        graphics.setColor(0, 0, 0);
                    }
                    else {
                        graphics.setColor(127, 127, 127);
                    }
                    graphics.fillRect(x, y, 12, rowHeight);
                    col_i ^= 1;
                    x += 12;
                }
            }
            y += 12;
            ++row_i;
        }
        // Moves the pattern up one pixel per paint; wrapping after 24 pixels, two rows, keeps the
        // colour order unbroken.
        --this.scrollPhase;
        if (this.scrollPhase <= -24) {
            this.scrollPhase += 24;
        }
    }
    
    void paintSparks(final Graphics graphics, int right_x, int middle_x, int left_x, final int y) {
        // Each call draws each of three 6 by 3 spark pieces by chance, the first when two random
        // bits are both set (1 in 4) and the others when three are (1 in 8), so the sparks flicker
        // from frame to frame.
        if ((GameData.nextRandom() & 0x3) == 0x3) {
            this.uiSprite.drawRegion(graphics, 86, 9, right_x, y, 6, 3, 0);
        }
        if ((GameData.nextRandom() & 0x7) == 0x7) {
            this.uiSprite.drawRegion(graphics, 75, 9, middle_x, y, 6, 3, 0);
        }
        if ((GameData.nextRandom() & 0x7) == 0x7) {
            this.uiSprite.drawRegion(graphics, 58, 9, left_x, y, 6, 3, 0);
        }
    }
    
    void paintLogo(final Graphics graphics) {
        final int drawX = RaceCanvas.gameX + RaceCanvas.gameWidth - 47;
        final int drawY = RaceCanvas.gameY;
        this.uiSprite.drawRegion(graphics, 93, 32, drawX, drawY, 47, 11, 0);
        this.paintSparks(graphics, drawX + 36, drawX + 25, drawX + 8, drawY + 3);
    }
    
    /**
     * Draws a 32-pixel-wide patch from two rows of four 8 by 3 tiles, edged by a dark and a light
     * line on each side reaching 10 pixels down. The pages draw it over items that are not owned
     * and cost more than the saved money.
     */
    void paintLock(final Graphics graphics, final int drawX, final int drawY) {
        int i = 0;
        while (i < 4) {
            this.carSprite.drawRegion(graphics, 63, 22, drawX + 2 + (i << 3), drawY + 2, 8, 3, 0);
            ++i;
        }
        i = 0;
        while (i < 4) {
            this.carSprite.drawRegion(graphics, 63, 22, drawX + 2 + (i << 3), drawY + 2 + 3, 8, 3, 0);
            ++i;
        }
        final int wheel_h = drawY + 2 + 6 + 2;
        graphics.setColor(16, 16, 16);
        graphics.drawLine(drawX + 1, drawY, drawX + 2, wheel_h);
        graphics.drawLine(drawX + 32 + 2, drawY, drawX + 32, wheel_h);
        graphics.setColor(200, 200, 200);
        graphics.drawLine(drawX, drawY, drawX + 1, wheel_h);
        graphics.drawLine(drawX + 32 + 3, drawY, drawX + 32 + 1, wheel_h);
    }
    
    /**
     * Main page: a colour bar across the top with the saved money, then the saved driver, track
     * and mode names centred on three lines, each with a small marker at the right edge.
     */
    void paintMainPage(final Graphics graphics) {
        final int duration = 2048;
        // Every 2048 ms flashPhase flips, and within a phase the levels move linearly, so red
        // swings from 127 to 255 and back while the other two swing from 127 to 0 and back, over
        // 4096 ms in all.
        if (RaceCanvas.lastTickMillis - RaceCanvas.flashStart >= duration) {
            RaceCanvas.flashStart = RaceCanvas.lastTickMillis;
            if (RaceCanvas.flashPhase) {
                RaceCanvas.flashPhase = false;
            }
            else {
                RaceCanvas.flashPhase = true;
            }
        }
        if (RaceCanvas.flashPhase) {
            // For example, 1024 ms into the first phase red is 127 + 128 * 1024 / 2048 = 191 and
            // the other two are 127 - 63 = 64, since long division truncates -63.5 to -63.
            RaceCanvas.redLevel = (byte)(127L + 128L * (RaceCanvas.lastTickMillis - RaceCanvas.flashStart) / duration);
            RaceCanvas.blueLevel = (byte)(127L + -127L * (RaceCanvas.lastTickMillis - RaceCanvas.flashStart) / duration);
            RaceCanvas.greenLevel = (byte)(127L + -127L * (RaceCanvas.lastTickMillis - RaceCanvas.flashStart) / duration);
        }
        else {
            RaceCanvas.redLevel = (byte)(255L + -128L * (RaceCanvas.lastTickMillis - RaceCanvas.flashStart) / duration);
            RaceCanvas.blueLevel = (byte)(0L + 127L * (RaceCanvas.lastTickMillis - RaceCanvas.flashStart) / duration);
            RaceCanvas.greenLevel = (byte)(0L + 127L * (RaceCanvas.lastTickMillis - RaceCanvas.flashStart) / duration);
        }
        final int bar_h = 18;
        final int text_y = (18 - RaceCanvas.digitFont.cellHeight) / 2;
        final int icon_y = (bar_h - 9) / 2;
        // The top byte of the constant is the alpha. redLevel reaches 255, which is negative as a
        // byte, so it is masked, while the other two stay within 0 to 127. By position blueLevel
        // fills the green byte and greenLevel the blue one.
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1073741824 + ((RaceCanvas.redLevel & 0xff) << 16) + (RaceCanvas.blueLevel << 8) + RaceCanvas.greenLevel);
        graphics.fillRect(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, bar_h);
        graphics.setColor(0, 0, 0);
        final String str = new StringBuffer().append("").append(GameData.readSaveInt(GameData.moneyOffset)).toString();
        // Centres the 6-pixel money icon, a 2-pixel gap and the digits as one group.
        final int digits_x = RaceCanvas.centerX - (6 + RaceCanvas.digitFont.cellWidth * str.length() + 2) / 2;
        RaceCanvas.digitFont.drawText(graphics, str, digits_x + 6 + 2, RaceCanvas.gameY + text_y);
        this.uiSprite.drawRegion(graphics, 72, 0, digits_x, RaceCanvas.gameY + icon_y, 6, 9, 0);
        // Starts the three lines so that a block of three line heights is centred on centerY.
        final int seg_y = RaceCanvas.centerY - (graphics.getFont().getHeight() + 2) * 3 / 2;
        final int sep_w = 7;
        final String carStr = GameData.driverNames[GameData.getSaveByte(GameData.carOffset)];
        this.drawShadowText(graphics, carStr, RaceCanvas.centerX - (graphics.getFont().stringWidth(carStr) >> 1), seg_y, 255, 192, 0);
        this.uiSprite.drawRegion(graphics, 52, 7, RaceCanvas.gameX + RaceCanvas.gameWidth - 10, seg_y + sep_w, 6, 5, 0);
        final int trackLineY = seg_y + (graphics.getFont().getHeight() + 2);
        final String trackStr = GameData.trackTitles[GameData.getSaveByte(GameData.trackOffset)];
        this.drawShadowText(graphics, trackStr, RaceCanvas.centerX - (graphics.getFont().stringWidth(trackStr) >> 1), trackLineY, 255, 192, 0);
        this.uiSprite.drawRegion(graphics, 52, 7, RaceCanvas.gameX + RaceCanvas.gameWidth - 10, trackLineY + sep_w, 6, 5, 0);
        final int modeY = trackLineY + (graphics.getFont().getHeight() + 2);
        final String modeStr = GameData.raceModes[GameData.getSaveByte(GameData.modeOffset)];
        this.drawShadowText(graphics, modeStr, RaceCanvas.centerX - (graphics.getFont().stringWidth(modeStr) >> 1), modeY, 255, 192, 0);
        this.uiSprite.drawRegion(graphics, 52, 7, RaceCanvas.gameX + RaceCanvas.gameWidth - 10, modeY + sep_w, 6, 5, 0);
    }
    
    void paintCarPage(final Graphics graphics) {
        final int drawX = RaceCanvas.gameX + 2;
        final int drawY = RaceCanvas.centerY - 11;
        final int cursor_x = drawX - 5;
        this.paintLogo(graphics);
        // The preview row moves with the sine of scrollAngle: heading from car 0 to car 1 at an
        // entry of -23170 (about -0.707 of 1 << 15), the source y is 0 - (-23170 * 22 >> 15) = 16,
        // most of the way to car 1's row.
        this.previewSprite.drawRegion(graphics, 0, RaceCanvas.displayIndex * 22 - (MathTables.sineTable[this.scrollAngle] * 22 >> 15), cursor_x, drawY, 50, 22, 0);
        // The tick marker shows only when the list has settled on the car already chosen in the
        // save.
        if (RaceCanvas.displayIndex == RaceCanvas.selectedIndex && RaceCanvas.selectedIndex == GameData.getSaveByte(GameData.carOffset)) {
            this.uiSprite.drawRegion(graphics, 52, 7, cursor_x + 50 - 6, drawY + 22, 6, 5, 0);
        }
        if (!GameData.isCarOwned(RaceCanvas.selectedIndex) && GameData.readSaveInt(GameData.moneyOffset) < GameData.carPrices[RaceCanvas.selectedIndex] && RaceCanvas.displayIndex == RaceCanvas.selectedIndex) {
            this.paintLock(graphics, cursor_x + 7, drawY + 6);
        }
        if (RaceCanvas.selectedIndex != 0) {
            // The up and down arrows hide at the two ends of the three-car list, and bob by
            // scrollPhase & 3 only while the list is moving.
            this.carSprite.drawRegion(graphics, 0, 8, cursor_x + 20, drawY - 8 - (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_90);
        }
        if (RaceCanvas.selectedIndex != 2) {
            this.carSprite.drawRegion(graphics, 0, 8, cursor_x + 20, drawY + 22 + (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_270);
        }
        final int right_x = RaceCanvas.gameX + RaceCanvas.gameWidth - 57;
        this.drawShadowText(graphics, GameData.driverNames[RaceCanvas.selectedIndex], right_x, drawY, 255, 255, 255);
        // The price shows only for a car that is not owned and has a positive price.
        if (!GameData.isCarOwned(RaceCanvas.selectedIndex) && GameData.carPrices[RaceCanvas.selectedIndex] > 0) {
            final int price_y = drawY + (graphics.getFont().getHeight() + 2);
            this.drawShadowText(graphics, new StringBuffer().append("").append(GameData.carPrices[RaceCanvas.selectedIndex]).append("$").toString(), right_x, price_y, 255, 255, 255);
        }
    }
    
    void paintTrackPage(final Graphics graphics) {
        final int drawX = RaceCanvas.gameX + 2 + 10;
        final int drawY = RaceCanvas.centerY - 11;
        final int cursor_x = drawX - 5;
        this.paintLogo(graphics);
        final int clip_x = graphics.getClipX();
        final int clip_y = graphics.getClipY();
        final int clip_w = graphics.getClipWidth();
        final int clip_h = graphics.getClipHeight();
        // Narrows the clip to the 30 by 22 thumbnail window so that a neighbour sliding in is cut
        // at the window edge; the old clip is restored afterwards.
        graphics.setClip(cursor_x, drawY, 30, 22);
        final int prev_offset = -(MathTables.sineTable[this.scrollAngle] * 22 >> 15);
        // Thumbnails sit in the carSprite sheet 30 pixels apart from x 8, two track indices per
        // column; odd indices use the same picture flipped vertically.
        if (RaceCanvas.displayIndex > RaceCanvas.selectedIndex) {
            // Neighbouring items are drawn above or below so the slide shows both; odd indices are
            // mirrored with FLIP_VERTICAL.
            this.carSprite.drawRegion(graphics, 8 + (RaceCanvas.selectedIndex >> 1) * 30, 0, cursor_x, drawY - prev_offset - 22, 30, 22, ((RaceCanvas.selectedIndex & 0x1) != 0x0) ? DirectGraphics.FLIP_VERTICAL : 0);
        }
        this.carSprite.drawRegion(graphics, 8 + (RaceCanvas.displayIndex >> 1) * 30, 0, cursor_x, drawY - prev_offset, 30, 22, ((RaceCanvas.displayIndex & 0x1) != 0x0) ? DirectGraphics.FLIP_VERTICAL : 0);
        if (RaceCanvas.displayIndex < RaceCanvas.selectedIndex) {
            this.carSprite.drawRegion(graphics, 8 + (RaceCanvas.selectedIndex >> 1) * 30, 0, cursor_x, drawY - prev_offset + 22, 30, 22, ((RaceCanvas.selectedIndex & 0x1) != 0x0) ? DirectGraphics.FLIP_VERTICAL : 0);
        }
        graphics.setClip(clip_x, clip_y, clip_w, clip_h);
        // The lock patch and the tick marker follow the same rules as on the car page, over eight
        // tracks.
        if (!GameData.isTrackOwned(RaceCanvas.selectedIndex) && GameData.readSaveInt(GameData.moneyOffset) < GameData.trackPrices[RaceCanvas.selectedIndex] && RaceCanvas.displayIndex == RaceCanvas.selectedIndex) {
            this.paintLock(graphics, cursor_x - 3, drawY + 6);
        }
        if (RaceCanvas.displayIndex == RaceCanvas.selectedIndex && RaceCanvas.selectedIndex == GameData.getSaveByte(GameData.trackOffset)) {
            this.uiSprite.drawRegion(graphics, 52, 7, cursor_x + 30, drawY + 22, 6, 5, 0);
        }
        if (RaceCanvas.selectedIndex != 0) {
            this.carSprite.drawRegion(graphics, 0, 8, cursor_x + 10, drawY - 8 - (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_90);
        }
        if (RaceCanvas.selectedIndex != 7) {
            this.carSprite.drawRegion(graphics, 0, 8, cursor_x + 10, drawY + 22 + (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_270);
        }
        final int right_x = RaceCanvas.gameX + RaceCanvas.gameWidth - 57;
        this.drawShadowText(graphics, GameData.trackTitles[RaceCanvas.selectedIndex], right_x, drawY, 255, 255, 255);
        if (!GameData.isTrackOwned(RaceCanvas.selectedIndex) && GameData.trackPrices[RaceCanvas.selectedIndex] > 0) {
            final int price_y = drawY + (graphics.getFont().getHeight() + 2);
            this.drawShadowText(graphics, new StringBuffer().append("").append(GameData.trackPrices[RaceCanvas.selectedIndex]).append("$").toString(), right_x, price_y, 255, 255, 255);
        }
    }
    
    void paintModePage(final Graphics graphics) {
        final int selection_x = RaceCanvas.centerX;
        final int selection_y = RaceCanvas.centerY - (graphics.getFont().getHeight() + 2) / 2;
        // The clip is as wide as the wider of the shown and the target mode names, so neither is
        // cut during the slide.
        int halfWidth = graphics.getFont().stringWidth(GameData.raceModes[RaceCanvas.displayIndex]) >> 1;
        int halfWidth_i = graphics.getFont().stringWidth(GameData.raceModes[RaceCanvas.selectedIndex]) >> 1;
        int max_halfwidth = (halfWidth_i <= halfWidth) ? halfWidth : halfWidth_i;
        int halfPrice = graphics.getFont().stringWidth(new StringBuffer().append("").append(GameData.modePrices[RaceCanvas.selectedIndex]).append("$").toString()) >> 1;
        final int clip_x = graphics.getClipX();
        final int clip_y = graphics.getClipY();
        final int clip_w = graphics.getClipWidth();
        final int clip_h = graphics.getClipHeight();
        graphics.setClip(RaceCanvas.centerX - max_halfwidth, selection_y, 1 + (max_halfwidth << 1), graphics.getFont().getHeight());
        // The same slide as the thumbnails, but by one font height instead of 22 pixels.
        final int offset = -(MathTables.sineTable[this.scrollAngle] * graphics.getFont().getHeight() >> 15);
        if (RaceCanvas.displayIndex > RaceCanvas.selectedIndex) {
            this.drawShadowText(graphics, GameData.raceModes[RaceCanvas.selectedIndex], RaceCanvas.centerX - halfWidth_i, selection_y - offset - graphics.getFont().getHeight(), 255, 255, 255);
        }
        this.drawShadowText(graphics, GameData.raceModes[RaceCanvas.displayIndex], RaceCanvas.centerX - halfWidth, selection_y - offset, 255, 255, 255);
        if (RaceCanvas.displayIndex < RaceCanvas.selectedIndex) {
            this.drawShadowText(graphics, GameData.raceModes[RaceCanvas.selectedIndex], RaceCanvas.centerX - halfWidth_i, selection_y - offset + graphics.getFont().getHeight(), 255, 255, 255);
        }
        graphics.setClip(clip_x, clip_y, clip_w, clip_h);
        if (RaceCanvas.displayIndex == RaceCanvas.selectedIndex && RaceCanvas.selectedIndex == GameData.getSaveByte(GameData.modeOffset)) {
            this.uiSprite.drawRegion(graphics, 52, 7, RaceCanvas.centerX + halfWidth + 5, selection_y + 7, 6, 5, 0);
        }
        if (!GameData.isModeOwned(RaceCanvas.selectedIndex) && GameData.modePrices[RaceCanvas.selectedIndex] > 0) {
            this.drawShadowText(graphics, new StringBuffer().append("").append(GameData.modePrices[RaceCanvas.selectedIndex]).append("$").toString(), RaceCanvas.centerX - halfPrice, selection_y + (graphics.getFont().getHeight() + 2 + 5), 255, 255, 255);
        }
        if (!GameData.isModeOwned(RaceCanvas.selectedIndex) && GameData.readSaveInt(GameData.moneyOffset) < GameData.modePrices[RaceCanvas.selectedIndex] && RaceCanvas.displayIndex == RaceCanvas.selectedIndex) {
            this.paintLock(graphics, selection_x - 18, selection_y + (graphics.getFont().getHeight() - 6 - 4) / 2);
        }
        if (RaceCanvas.selectedIndex != 0) {
            this.carSprite.drawRegion(graphics, 0, 8, selection_x - 4, selection_y - 8 - 2 - (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_90);
        }
        if (RaceCanvas.selectedIndex != 1) {
            this.carSprite.drawRegion(graphics, 0, 8, selection_x - 4, selection_y + graphics.getFont().getHeight() + 2 + 2 + (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_270);
        }
    }
    
    void paintRecordsPage(final Graphics graphics) {
        // The heading is the first and last character of the selected track's title, drawn against
        // the right edge.
        final String head = new StringBuffer().append("").append(GameData.trackTitles[RaceCanvas.selectedIndex].charAt(0)).append(GameData.trackTitles[RaceCanvas.selectedIndex].charAt(GameData.trackTitles[RaceCanvas.selectedIndex].length() - 1)).toString();
        final int head_x = RaceCanvas.gameX + RaceCanvas.gameWidth;
        final int vt_x = graphics.getFont().stringWidth(head);
        this.carSprite.drawRegion(graphics, 0, 22, RaceCanvas.centerX - 31, RaceCanvas.gameY + 2, 62, 12, 0);
        final int track_y = RaceCanvas.centerY - (graphics.getFont().getHeight() + 2) / 2;
        this.drawShadowText(graphics, head, head_x - vt_x, track_y, 255, 255, 255);
        if (RaceCanvas.selectedIndex != 0) {
            this.carSprite.drawRegion(graphics, 0, 8, head_x - (vt_x + 9) / 2, track_y - 8 - 2 - (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_90);
        }
        if (RaceCanvas.selectedIndex != 7) {
            this.carSprite.drawRegion(graphics, 0, 8, head_x - (vt_x + 9) / 2, track_y + graphics.getFont().getHeight() + 2 + (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_270);
        }
        int timeStr_y = RaceCanvas.centerY - (graphics.getFont().getHeight() + 2) * 3 / 2;
        for (int j = 0; j < 3; ++j) {
            // Three records per mode and track; 0 marks an empty slot and shows dashes. Mode 0
            // records are shown as times, others as checkpoint counts.
            final int record = GameData.readRecord(j, GameData.getSaveByte(GameData.modeOffset), RaceCanvas.selectedIndex);
            String timeStr;
            if (record == 0) {
                timeStr = new StringBuffer().append("").append(j + 1).append("/").append("   ").append("----------").toString();
            }
            else if (GameData.getSaveByte(GameData.modeOffset) == 0) {
                timeStr = new StringBuffer().append("").append(j + 1).append("/").append("   ").append(Car.formatTime(record, '\'')).toString();
            }
            else {
                timeStr = new StringBuffer().append("").append(j + 1).append("/").append("  ").append(record).append(" ").append("check").toString();
                if (record > 1) {
                    timeStr = new StringBuffer().append(timeStr).append("s").toString();
                }
            }
            this.drawShadowText(graphics, timeStr, RaceCanvas.gameX + 4, timeStr_y, 192, 192, 192);
            timeStr_y += graphics.getFont().getHeight() + 2;
        }
    }
    
    void paintHelpPage(final Graphics graphics) {
        int line_y = RaceCanvas.centerY - (graphics.getFont().getHeight() + 2) * 5 / 2;
        if (RaceCanvas.selectedIndex != 0) {
            this.carSprite.drawRegion(graphics, 0, 8, RaceCanvas.centerX - 4, line_y - 8 - (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_90);
        }
        int lastLine = 4 + (RaceCanvas.selectedIndex << 2);
        if (lastLine >= GameData.lineOffsets.length) {
            lastLine = GameData.lineOffsets.length;
        }
        int lastpos;
        int i = RaceCanvas.selectedIndex << 2;
        if (i > 0) {
            lastpos = GameData.lineOffsets[i - 1];
        }
        else {
            lastpos = 0;
        }
        while (i < lastLine) {
            final String line = GameData.lineText.substring(lastpos, GameData.lineOffsets[i]);
            lastpos = GameData.lineOffsets[i];
            final int text_x = RaceCanvas.centerX - (graphics.getFont().stringWidth(line) >> 1);
            // lines 0, 18, 28 and 31 are headings
            if (i != 0 && i != 18 && i != 28 && i != 31) {
                this.drawShadowText(graphics, line, text_x, line_y, 192, 192, 192);
            }
            else {
                this.drawShadowText(graphics, line, text_x, line_y, 255, 192, 0);
            }
            line_y += graphics.getFont().getHeight() + 2;
            ++i;
        }
        line_y += 2;
        // The down arrow shows only when lines exist beyond this page.
        if (4 + (RaceCanvas.selectedIndex << 2) < GameData.lineOffsets.length) {
            this.carSprite.drawRegion(graphics, 0, 8, RaceCanvas.centerX - 4, line_y + (this.scrolling ? (this.scrollPhase & 0x3) : 0), 8, 9, DirectGraphics.ROTATE_270);
        }
    }
    
    void paintStartPage(final Graphics graphics) {
        // The key number shown follows useFire, matching the digit remapping applied to the help
        // text.
        final String msg = new StringBuffer().append("Press ").append(this.useFire ? 6 : 5).toString();
        final int msg_x = RaceCanvas.centerX - (graphics.getFont().stringWidth(msg) >> 1);
        this.drawShadowText(graphics, msg, msg_x, RaceCanvas.centerY - 10, 255, 192, 0);
    }
    
    /**
     * Clears the whole canvas every frame, then draws either the credits animation or the
     * checkerboard, the page title with left and right arrows, and the page itself.
     */
    void paintMenu(final Graphics graphics) {
        this.clearScreen(graphics);
        if (this.showingResults) {
            this.paintCredits(graphics);
            return;
        }
        this.paintCheckerboard(graphics);
        final int title_half = graphics.getFont().stringWidth(GameData.menuItems[RaceCanvas.menuPage]) >> 1;
        this.drawShadowText(graphics, GameData.menuItems[RaceCanvas.menuPage], RaceCanvas.centerX - title_half, RaceCanvas.gameY + RaceCanvas.gameHeight - graphics.getFont().getHeight(), 255, 255, 255);
        if (RaceCanvas.menuPage != 0) {
            // These page arrows bob while the list is not sliding, the reverse of the list arrows
            // on the pages.
            this.carSprite.drawRegion(graphics, 0, 8, RaceCanvas.centerX - (title_half + 8 + 4) - (this.scrolling ? 0 : (this.scrollPhase & 0x3)), RaceCanvas.gameY + RaceCanvas.gameHeight - (graphics.getFont().getHeight() + 9) / 2, 8, 9, DirectGraphics.FLIP_HORIZONTAL);
        }
        if (RaceCanvas.menuPage != GameData.menuItems.length - 1) {
            this.carSprite.drawRegion(graphics, 0, 8, RaceCanvas.centerX + (title_half + 4) + (this.scrolling ? 0 : (this.scrollPhase & 0x3)), RaceCanvas.gameY + RaceCanvas.gameHeight - (graphics.getFont().getHeight() + 9) / 2, 8, 9, 0);
        }
        switch (RaceCanvas.menuPage) {
            case 0: {
                this.paintMainPage(graphics);
                return;
            }
            case 1: {
                this.paintCarPage(graphics);
                return;
            }
            case 2: {
                this.paintTrackPage(graphics);
                return;
            }
            case 3: {
                this.paintModePage(graphics);
                return;
            }
            case 4: {
                this.paintRecordsPage(graphics);
                return;
            }
            case 5: {
                this.paintHelpPage(graphics);
                return;
            }
            case 6: {
                this.paintStartPage(graphics);
                return;
            }
        }
    }
    
    /**
     * Runs one menu frame: the list slide, page changes and selection moves, then per-page
     * clamping and buying. Frames that reach the page code end with clearKeys, so each press acts
     * once, as described at canPause.
     */
    byte updateMenu() {
        boolean rebuild = false;
        if (this.showingResults) {
            this.updateCredits();
            if (RaceCanvas.keySelectHeld || RaceCanvas.keyLeftSoftHeld || RaceCanvas.keyRightSoftHeld) {
                clearKeys();
                this.showingResults = false;
            }
            return 0;
        }
        // scroll the entry list towards the selection
        if (RaceCanvas.displayIndex < RaceCanvas.selectedIndex) {
            // scrollAngle walks back from a full sine period toward three quarters, i.e. from 0 to
            // -1 in sine, and snaps to 0 when the list lands on the selection.
            this.scrollAngle -= 100 * RaceCanvas.frameDelta >> 10;
            while (this.scrollAngle < 0) {
                this.scrollAngle += MathTables.sineTable.length;
            }
            if (this.scrollAngle <= 3 * MathTables.sineTable.length / 4) {
                this.scrollAngle = 0;
                RaceCanvas.displayIndex = RaceCanvas.selectedIndex;
            }
        }
        else if (RaceCanvas.displayIndex > RaceCanvas.selectedIndex) {
            // The speed comes from frameDelta: a 20 ms frame is 20 units of 1/1024 s, and 100 * 20
            // >> 10 = 1 table step, while a capped delta of 127 gives 12. Sliding this way ends
            // once the angle reaches a quarter of the table.
            this.scrollAngle += 100 * RaceCanvas.frameDelta >> 10;
            if (this.scrollAngle >= MathTables.sineTable.length / 4) {
                this.scrollAngle = 0;
                RaceCanvas.displayIndex = RaceCanvas.selectedIndex;
            }
        }
        // A page change drops the help text when leaving page 5, and sets rebuild so that the new
        // page starts on its saved item.
        if (RaceCanvas.keyLeftHeld || RaceCanvas.keyLeftSoftHeld) {
            if (RaceCanvas.menuPage > 0) {
                if (RaceCanvas.menuPage == 5) {
                    GameData.lineOffsets = null;
                    GameData.lineText = null;
                }
                this.scrolling = false;
                rebuild = true;
                --RaceCanvas.menuPage;
            }
        }
        else if (RaceCanvas.keyRightHeld || RaceCanvas.keyRightSoftHeld) {
            if (RaceCanvas.menuPage < GameData.menuItems.length - 1) {
                if (RaceCanvas.menuPage == 5) {
                    GameData.lineOffsets = null;
                    GameData.lineText = null;
                }
                this.scrolling = false;
                rebuild = true;
                ++RaceCanvas.menuPage;
            }
        }
        else if (RaceCanvas.keyUpHeld || RaceCanvas.keyArrowUpHeld) {
            // A new move is taken only once the slide has finished, one per frame; on the list
            // pages the clamping below pulls the index back at either end, so no slide starts
            // there.
            if (RaceCanvas.selectedIndex == RaceCanvas.displayIndex) {
                this.scrolling = true;
                --RaceCanvas.selectedIndex;
            }
        }
        else if ((RaceCanvas.keyDownHeld || RaceCanvas.keyArrowDownHeld) && RaceCanvas.selectedIndex == RaceCanvas.displayIndex) {
            this.scrolling = true;
            ++RaceCanvas.selectedIndex;
        }
        switch (RaceCanvas.menuPage) {
            case 0: {
                if (RaceCanvas.keySelectHeld) {
                    clearKeys();
                    return 3;
                }
                break;
            }
            case 1: {
                // On arrival the list starts settled on the car chosen in the save.
                if (rebuild) {
                    RaceCanvas.selectedIndex = (short)GameData.getSaveByte(GameData.carOffset);
                    RaceCanvas.displayIndex = RaceCanvas.selectedIndex;
                    this.scrollAngle = 0;
                }
                // Clamping to the three cars also undoes a move past either end in the same frame,
                // before anything is painted.
                if (RaceCanvas.selectedIndex < 0) {
                    RaceCanvas.selectedIndex = 0;
                }
                if (RaceCanvas.selectedIndex >= 3) {
                    RaceCanvas.selectedIndex = 2;
                }
                // Choosing works when the item is owned or affordable; an unowned item's price
                // comes off the saved money (500 with price 300 leaves 200), then the item is
                // marked owned and chosen, the menu returns to the main page, and the data is
                // saved.
                if (RaceCanvas.keySelectHeld && (GameData.isCarOwned(RaceCanvas.selectedIndex) || GameData.readSaveInt(GameData.moneyOffset) >= GameData.carPrices[RaceCanvas.selectedIndex])) {
                    if (!GameData.isCarOwned(RaceCanvas.selectedIndex)) {
                        GameData.writeSaveInt(GameData.readSaveInt(GameData.moneyOffset) - GameData.carPrices[RaceCanvas.selectedIndex], GameData.moneyOffset);
                    }
                    GameData.setSaveByte(1, GameData.ownedCarsOffset + RaceCanvas.selectedIndex);
                    GameData.setSaveByte(RaceCanvas.selectedIndex, GameData.carOffset);
                    RaceCanvas.menuPage = 0;
                    GameData.saveRecords();
                }
                break;
            }
            case 2: {
                if (rebuild) {
                    RaceCanvas.selectedIndex = (short)GameData.getSaveByte(GameData.trackOffset);
                    RaceCanvas.displayIndex = RaceCanvas.selectedIndex;
                    this.scrollAngle = 0;
                }
                if (RaceCanvas.selectedIndex < 0) {
                    RaceCanvas.selectedIndex = 0;
                }
                if (RaceCanvas.selectedIndex >= 8) {
                    RaceCanvas.selectedIndex = 7;
                }
                if (RaceCanvas.keySelectHeld && (GameData.isTrackOwned(RaceCanvas.selectedIndex) || GameData.readSaveInt(GameData.moneyOffset) >= GameData.trackPrices[RaceCanvas.selectedIndex])) {
                    if (!GameData.isTrackOwned(RaceCanvas.selectedIndex)) {
                        GameData.writeSaveInt(GameData.readSaveInt(GameData.moneyOffset) - GameData.trackPrices[RaceCanvas.selectedIndex], GameData.moneyOffset);
                    }
                    GameData.setSaveByte(1, GameData.ownedTracksOffset + RaceCanvas.selectedIndex);
                    GameData.setSaveByte(RaceCanvas.selectedIndex, GameData.trackOffset);
                    RaceCanvas.menuPage = 0;
                    GameData.saveRecords();
                }
                break;
            }
            case 3: {
                if (rebuild) {
                    RaceCanvas.selectedIndex = (short)GameData.getSaveByte(GameData.modeOffset);
                    RaceCanvas.displayIndex = RaceCanvas.selectedIndex;
                    this.scrollAngle = 0;
                }
                if (RaceCanvas.selectedIndex < 0) {
                    RaceCanvas.selectedIndex = 0;
                }
                if (RaceCanvas.selectedIndex >= 2) {
                    RaceCanvas.selectedIndex = 1;
                }
                if (RaceCanvas.keySelectHeld && (GameData.isModeOwned(RaceCanvas.selectedIndex) || GameData.readSaveInt(GameData.moneyOffset) >= GameData.modePrices[RaceCanvas.selectedIndex])) {
                    if (!GameData.isModeOwned(RaceCanvas.selectedIndex)) {
                        GameData.writeSaveInt(GameData.readSaveInt(GameData.moneyOffset) - GameData.modePrices[RaceCanvas.selectedIndex], GameData.moneyOffset);
                    }
                    GameData.setSaveByte(1, GameData.ownedModesOffset + RaceCanvas.selectedIndex);
                    GameData.setSaveByte(RaceCanvas.selectedIndex, GameData.modeOffset);
                    RaceCanvas.menuPage = 0;
                    GameData.saveRecords();
                }
                break;
            }
            case 4: {
                if (rebuild) {
                    // The records page keeps its own last track in savedSelection across visits.
                    RaceCanvas.selectedIndex = RaceCanvas.savedSelection;
                    RaceCanvas.displayIndex = RaceCanvas.selectedIndex;
                    this.scrollAngle = 0;
                }
                if (RaceCanvas.selectedIndex < 0) {
                    RaceCanvas.selectedIndex = 0;
                }
                if (RaceCanvas.selectedIndex >= 8) {
                    RaceCanvas.selectedIndex = 7;
                }
                RaceCanvas.savedSelection = RaceCanvas.selectedIndex;
                break;
            }
            case 5: {
                if (GameData.lineText == null) {
                    final StringBuffer sb = new StringBuffer(512);
                    GameData.lineOffsets = this.readTextLines("/h", sb, 20, 28);
                    GameData.lineText = sb.toString();
                }
                if (rebuild) {
                    RaceCanvas.selectedIndex = 0;
                }
                if (RaceCanvas.selectedIndex < 0) {
                    RaceCanvas.selectedIndex = 0;
                }
                if (RaceCanvas.selectedIndex >= (GameData.lineOffsets.length - 1) / 4) {
                    RaceCanvas.selectedIndex = (short)((GameData.lineOffsets.length - 1) / 4);
                }
                break;
            }
            case 6: {
                // Select on the last page shows the credits animation; raceFlag makes paintCredits
                // clear the whole canvas once first.
                if (RaceCanvas.keySelectHeld) {
                    this.showingResults = true;
                    RaceCanvas.raceFlag = true;
                }
                break;
            }
        }
        clearKeys();
        return 0;
    }
    
    /**
     * Exchange sort, ascending on keys, moving the matching entries of the two other arrays along
     * with them; 35 points take 595 comparisons. Sorting changes which point each index holds,
     * which does no harm because updateCredits recomputes all three arrays from the shape arrays
     * each frame.
     */
    private void sortByDepth(final short[] keys, final short[] vals_y, final short[] vals_z) {
        final int count = keys.length;
        int i = 0;
        while (i < count - 1) {
            int j = i + 1;
            while (j < count) {
                if (keys[i] > keys[j]) {
                    final short tmp_k = keys[i];
                    final short tmp_y = vals_y[i];
                    final short tmp_z = vals_z[i];
                    keys[i] = keys[j];
                    keys[j] = tmp_k;
                    vals_y[i] = vals_y[j];
                    vals_y[j] = tmp_y;
                    vals_z[i] = vals_z[j];
                    vals_z[j] = tmp_z;
                }
                ++j;
            }
            ++i;
        }
    }
    
    /**
     * Prepares the credits animation: renders a text resource into a 96-pixel-wide banner image,
     * and computes four 35-point shapes that updateCredits rotates and morphs between.
     */
    public void enterCredits() {
        int segX = 0;
        final StringBuffer sb = new StringBuffer(512);
        final int[] lineEnds = this.readTextLines("/c", sb, -1, -1);
        final String fullText = sb.toString();
        // The two extra pixels leave room for the downward shift of the second drawing pass.
        this.bannerHeight = 2 + GameData.smallFont.getHeight() * lineEnds.length;
        final Image bannerImg = DirectUtils.createImage(96, this.bannerHeight, 0);
        final Graphics g = bannerImg.getGraphics();
        g.setFont(GameData.smallFont);
        g.setColor(0);
        int startA = 0;
        int bi1 = 0;
        while (bi1 < lineEnds.length) {
            final String chunk = fullText.substring(startA, lineEnds[bi1]);
            startA = lineEnds[bi1];
            // The first pass draws every line in black at its centred x; the second pass draws it
            // again 2 pixels lower and 1 pixel further right in colour, since (2 + 96 - w) >> 1 is
            // one more than (96 - w) >> 1, leaving the black copy as a shadow.
            g.drawString(chunk, 96 - GameData.smallFont.stringWidth(chunk) >> 1, segX, 0);
            segX += GameData.smallFont.getHeight();
            ++bi1;
        }
        int shadowY = 2;
        int startB = 0;
        for (int bi2 = 0; bi2 < lineEnds.length; ++bi2) {
            final String chunk2 = fullText.substring(startB, lineEnds[bi2]);
            startB = lineEnds[bi2];
            // Lines ending in ':' are drawn in dark yellow, the rest in white.
            if (chunk2.length() > 0 && chunk2.charAt(chunk2.length() - 1) == ':') {
                g.setColor(200, 200, 0);
            }
            else {
                g.setColor(255, 255, 255);
            }
            g.drawString(chunk2, 2 + (96 - GameData.smallFont.stringWidth(chunk2)) >> 1, shadowY, 0);
            shadowY += GameData.smallFont.getHeight();
        }
        this.banner = new PixelImage(-1, bannerImg, false);
        // The banner starts at offset 96, just below the box, and scrolls up from there.
        this.bannerX = 96;
        this.offsets = new short[35];
        this.offsetsY = new short[35];
        this.depths = new short[35];
        this.trackX = new short[35];
        this.trackY = new short[35];
        this.trackZ = new short[35];
        this.angleX = new short[35];
        this.angleY = new short[35];
        this.angleZ = new short[35];
        this.rollX = new short[35];
        this.rollY = new short[35];
        this.rollZ = new short[35];
        this.yawX = new short[35];
        this.yawY = new short[35];
        this.yawZ = new short[35];
        int ci = 0;
        // Every point starts at -1000, far outside the 96-pixel box; the loops below then assign
        // every index.
        while (ci < 35) {
            this.angleX[ci] = -1000;
            this.angleY[ci] = -1000;
            this.angleZ[ci] = 0;
            ++ci;
        }
        int ri1 = 0;
        // Points 0 to 4 form a vertical line at x 0 with y 0, 4, 8, 12 and 16.
        while (ri1 < 5) {
            this.angleX[ri1] = 0;
            this.angleY[ri1] = (short)(20 * ri1 / 5);
            ++ri1;
        }
        ri1 = 0;
        // Points 5 to 14 and 15 to 24 form two arcs of ten points each at angles (ri % 10) *
        // MathTables.angleSteps / 9: the first has x radius 30 around y 30 with the sine
        // subtracted, the second x radius 20 around y -10 with the sine added, both 10 deep in y.
        while (ri1 < 20) {
            final int ang_ri = ri1 % 10 * MathTables.angleSteps / 9;
            this.angleX[ri1 + 5] = (short)(MathTables.cosine(ang_ri) * ((ri1 < 10) ? 30 : 20) >> 15);
            this.angleY[ri1 + 5] = (short)(((ri1 < 10) ? 30 : -10) + (MathTables.sineTable[ang_ri] * 10 >> 15) * ((ri1 < 10) ? -1 : 1));
            ++ri1;
        }
        // Points 25 and 26 are fixed at (-10, -25) and (10, -25).
        this.angleX[25] = -10;
        this.angleY[25] = -25;
        this.angleX[26] = 10;
        this.angleY[26] = -25;
        ri1 = 27;
        // Points 27 to 34 repeat points 0 to 7, since 27 % 27 is 0 and 34 % 27 is 7.
        while (ri1 < 35) {
            this.angleX[ri1] = this.angleX[ri1 % 27];
            this.angleY[ri1] = this.angleY[ri1 % 27];
            this.angleZ[ri1] = this.angleZ[ri1 % 27];
            ++ri1;
        }
        ri1 = 0;
        // Circle shape: 35 points spaced evenly around a radius-35 circle in the x-y plane, with z
        // 0.
        while (ri1 < 35) {
            final int ang_ti = ri1 * MathTables.trackLength / 35;
            this.trackX[ri1] = (short)(MathTables.cosine(ang_ti) * 35 >> 15);
            this.trackY[ri1] = (short)(MathTables.sineTable[ang_ti] * 35 >> 15);
            this.trackZ[ri1] = 0;
            ++ri1;
        }
        int ra = 0;
        ri1 = 0;
        // Spiral shape: the angle advances 15 steps per point, the radius shrinks from 35 to 35 -
        // 34 * 30 / 35 = 6, and z rises by 4 per point from -70 to 66.
        while (ri1 < 35) {
            this.rollX[ri1] = (short)(MathTables.cosine(ra) * (35 - ri1 * 30 / 35) >> 15);
            this.rollY[ri1] = (short)(MathTables.sineTable[ra] * (35 - ri1 * 30 / 35) >> 15);
            this.rollZ[ri1] = (short)((ri1 << 2) - 70);
            if ((ra += 15) >= MathTables.trackLength) {
                ra -= MathTables.trackLength;
            }
            ++ri1;
        }
        int ry = 0;
        ri1 = 0;
        // Third shape: the radius falls from 50 to 50 - 29 = 21 and the angle advances 10 steps
        // per point; x is scaled by both the cosine and the sine of that angle, and z stays within
        // 6 of zero.
        while (ri1 < 35) {
            final int radius = MathTables.cosine(ry) * (50 - ri1 * 30 / 35) >> 15;
            this.yawX[ri1] = (short)(radius * MathTables.sineTable[ry] >> 15);
            this.yawY[ri1] = (short)(MathTables.sineTable[ry] * (50 - ri1 * 30 / 35) >> 15);
            this.yawZ[ri1] = (short)(MathTables.cosine(ry) * (6 - (ri1 << 2) / 35) >> 15);
            if ((ry += 10) >= MathTables.trackLength) {
                ry -= MathTables.trackLength;
            }
            ++ri1;
        }
        // The first shape is held for 200 steps before the first morph.
        this.fromX = this.angleX;
        this.fromY = this.angleY;
        this.fromZ = this.angleZ;
        this.phaseA = 0;
        this.phaseB = 0;
        this.phaseC = 0;
        this.interpolating = false;
        this.keyframe = 0;
        this.stepCounter = 0;
        this.stepLimit = 200;
    }
    
    /**
     * Frees the stripe sprite and the banner built by enterCredits, so enterCredits must have run
     * before this.
     */
    public void leaveCredits() {
        this.stripeSprite.releasePixels();
        this.stripeSprite = null;
        this.banner.releasePixels();
        this.banner = null;
        this.offsets = null;
        this.offsetsY = null;
        this.depths = null;
        this.fromX = null;
        this.fromY = null;
        this.fromZ = null;
        this.toX = null;
        this.toY = null;
        this.toZ = null;
        this.trackX = null;
        this.trackY = null;
        this.trackZ = null;
        this.angleX = null;
        this.angleY = null;
        this.angleZ = null;
    }
    
    /**
     * Draws a 96-pixel-high grey box across the game area, then every point as the stripe sprite
     * centred on its projected position in sorted depth order, then the banner at its current
     * offset; the clip stays on the box.
     */
    void paintCredits(final Graphics graphics) {
        final int drawY = RaceCanvas.centerY - 48;
        // One full-canvas clear when raceFlag asks for it, removing the menu's checkerboard and
        // border before the animation.
        if (RaceCanvas.raceFlag) {
            RaceCanvas.raceFlag = false;
            this.clearScreen(graphics);
        }
        graphics.setClip(RaceCanvas.gameX, drawY, RaceCanvas.gameWidth, 96);
        graphics.setColor(80, 80, 80);
        graphics.fillRect(RaceCanvas.gameX, drawY, RaceCanvas.gameWidth, 96);
        for (int k = 0; k < 35; ++k) {
            this.stripeSprite.drawRegion(graphics, 0, 0, RaceCanvas.centerX + this.offsets[k] - (this.stripeSprite.width >> 1), RaceCanvas.centerY + this.offsetsY[k] - (this.stripeSprite.height >> 1), this.stripeSprite.width, this.stripeSprite.height, 0);
        }
        this.banner.drawRegion(graphics, 0, 0, RaceCanvas.centerX - 48, drawY + this.bannerX, this.banner.width, this.banner.height, 0);
    }
    
    /**
     * Rotates (a, b) by angle ang in the 1 << 15 fixed-point scale and stores the result at idx of
     * w and h; a quarter turn, with cosine 0 and sine near 1 << 15, maps (a, b) to about (b, -a).
     */
    public void rotate(final short[] w, final short[] h, final int idx, final int ang, final int a, final int b) {
        w[idx] = (short)(MathTables.cosine(ang) * a + MathTables.sineTable[ang] * b >> 15);
        h[idx] = (short)(-MathTables.sineTable[ang] * a + MathTables.cosine(ang) * b >> 15);
    }
    
    public byte updateCredits() {
        int i = 0;
        while (i < 35) {
            int fx;
            int fy;
            int fz;
            // During a morph each coordinate moves linearly: from 0 towards 35 at step 25 of 50
            // gives 0 + 35 * 25 / 50 = 17.
            if (!this.interpolating) {
                fx = this.fromX[i];
                fy = this.fromY[i];
                fz = this.fromZ[i];
            }
            else {
                fx = this.fromX[i] + (this.toX[i] - this.fromX[i]) * this.stepCounter / this.stepLimit;
                fy = this.fromY[i] + (this.toY[i] - this.fromY[i]) * this.stepCounter / this.stepLimit;
                fz = this.fromZ[i] + (this.toZ[i] - this.fromZ[i]) * this.stepCounter / this.stepLimit;
            }
            // Three rotations in turn: y and z by phaseA, then x and the new depth by phaseB, then
            // x and y by phaseC; each call reads the values the one before it just wrote at the
            // same index.
            this.rotate(this.offsetsY, this.depths, i, this.phaseA, fy, fz);
            this.rotate(this.offsets, this.depths, i, this.phaseB, fx, this.depths[i]);
            this.rotate(this.offsets, this.offsetsY, i, this.phaseC, this.offsets[i], this.offsetsY[i]);
            ++i;
        }
        // Painting follows array order, so after this sort points with greater depth are drawn
        // over points with lesser depth.
        this.sortByDepth(this.depths, this.offsets, this.offsetsY);
        this.phaseB += 2;
        this.phaseC += 2;
        if (this.phaseB >= MathTables.trackLength) {
            this.phaseB -= MathTables.trackLength;
        }
        if (this.phaseC >= MathTables.trackLength) {
            this.phaseC -= MathTables.trackLength;
        }
        ++this.stepCounter;
        // A cycle of eight phases: morph 50 steps to the circle, hold 150, morph to the spiral,
        // hold, morph to the third shape, hold, morph back to the first shape, hold, and repeat;
        // only the very first hold lasts 200 steps.
        if (this.stepCounter >= this.stepLimit) {
            this.stepCounter = 0;
            // alternate between morphing towards the next shape and holding it
            switch (this.keyframe) {
                case 0: {
                    this.interpolating = true;
                    this.stepLimit = 50;
                    this.toX = this.trackX;
                    this.toY = this.trackY;
                    this.toZ = this.trackZ;
                    ++this.keyframe;
                    break;
                }
                case 1: {
                    this.interpolating = false;
                    this.stepLimit = 150;
                    this.fromX = this.trackX;
                    this.fromY = this.trackY;
                    this.fromZ = this.trackZ;
                    ++this.keyframe;
                    break;
                }
                case 2: {
                    this.interpolating = true;
                    this.stepLimit = 50;
                    this.toX = this.rollX;
                    this.toY = this.rollY;
                    this.toZ = this.rollZ;
                    ++this.keyframe;
                    break;
                }
                case 3: {
                    this.interpolating = false;
                    this.stepLimit = 150;
                    this.fromX = this.rollX;
                    this.fromY = this.rollY;
                    this.fromZ = this.rollZ;
                    ++this.keyframe;
                    break;
                }
                case 4: {
                    this.interpolating = true;
                    this.stepLimit = 50;
                    this.toX = this.yawX;
                    this.toY = this.yawY;
                    this.toZ = this.yawZ;
                    ++this.keyframe;
                    break;
                }
                case 5: {
                    this.interpolating = false;
                    this.stepLimit = 150;
                    this.fromX = this.yawX;
                    this.fromY = this.yawY;
                    this.fromZ = this.yawZ;
                    ++this.keyframe;
                    break;
                }
                case 6: {
                    this.interpolating = true;
                    this.stepLimit = 50;
                    this.toX = this.angleX;
                    this.toY = this.angleY;
                    this.toZ = this.angleZ;
                    ++this.keyframe;
                    break;
                }
                case 7: {
                    this.interpolating = false;
                    this.stepLimit = 150;
                    this.fromX = this.angleX;
                    this.fromY = this.angleY;
                    this.fromZ = this.angleZ;
                    this.keyframe = 0;
                    break;
                }
            }
        }
        // The banner rises one pixel every second tick and restarts at 96 once bannerX +
        // bannerHeight is below -48; with bannerHeight 50 that happens at bannerX -99, after 195
        // pixels or 390 ticks, about 7.8 s at 20 ms per tick.
        this.bannerToggle = !this.bannerToggle;
        if (this.bannerToggle) {
            --this.bannerX;
            if (this.bannerX + this.bannerHeight < -48) {
                this.bannerX = 96;
            }
        }
        return 0;
    }
    
    /**
     * Builds a race: marks the needed entries, then loadSprites reads the race file for the chosen
     * track into resourceBytes and loads the textures it names, so loadTrack, which parses those
     * same bytes, must come after it. Eight progress steps are announced for the building done
     * after loading.
     */
    public void enterRace() {
        final String carSpriteName = new StringBuffer().append("Car0").append(GameData.getSaveByte(GameData.carOffset) + 1).toString();
        this.spriteUsed[findResource(carSpriteName)] = true;
        this.spriteUsed[8] = true;
        this.spriteUsed[9] = true;
        // Tracks pair as normal and reversed, so trackOffset >> 1 picks the scenery set and the low
        // bit picks the direction.
        if (GameData.getSaveByte(GameData.trackOffset) >> 1 == 0) {
            this.spriteUsed[28] = true;
            this.spriteUsed[26] = true;
        }
        else {
            this.spriteUsed[19] = true;
            this.spriteUsed[18] = true;
        }
        this.spriteUsed[29] = true;
        this.spriteUsed[16] = true;
        this.spriteUsed[15] = true;
        this.spriteUsed[34] = true;
        this.spriteUsed[35] = true;
        this.loadSprites(new StringBuffer().append("race").append((GameData.getSaveByte(GameData.trackOffset) >> 1) + 1).toString(), 8);
        this.previewSprite = RaceCanvas.sprites[findResource(carSpriteName)];
        this.loadTrack((GameData.getSaveByte(GameData.trackOffset) & 0x1) == 0x1);
        // The race file is dropped once parsed, before the car and the roadside objects are built.
        this.resourceBytes = null;
        // Per-car values for the Car constructor, indexed by the saved car, 0 to 2.
        final int[] enginePower = { 120, 100, 110 };
        final int[] mass = { 180, 200, 220 };
        final int[] tireSize = { 5, 5, 5 };
        final int[] suspension = { 1, 2, 3 };
        RaceCanvas.car = new Car(enginePower[GameData.getSaveByte(GameData.carOffset)], mass[GameData.getSaveByte(GameData.carOffset)], tireSize[GameData.getSaveByte(GameData.carOffset)], suspension[GameData.getSaveByte(GameData.carOffset)], (GameData.getSaveByte(GameData.trackOffset) & 0x1) == 0x1);
        RaceCanvas.car.sprite = new SpriteStrip(this.previewSprite, null, 0, 0, 3, 4);
        this.uiSprite = RaceCanvas.sprites[8];
        stepProgress();
        RaceCanvas.track.layoutBands(9, 23, 22);
        stepProgress();
        RaceCanvas.track.spriteFrames = new PixelImage[3][3];
        if (GameData.getSaveByte(GameData.trackOffset) >> 1 == 0) {
            RaceCanvas.track.setScenery(0, RaceCanvas.sprites[28]);
            RaceCanvas.track.setScenery(1, RaceCanvas.sprites[26]);
        }
        else {
            RaceCanvas.track.setScenery(0, RaceCanvas.sprites[19]);
            RaceCanvas.track.setScenery(1, RaceCanvas.sprites[18]);
        }
        stepProgress();
        RaceCanvas.track.loadFrame(2, 29);
        stepProgress();
        int r;
        int g;
        int b;
        switch (GameData.getSaveByte(GameData.carOffset)) {
            case 0: {
                r = 16;
                g = 16;
                b = 127;
                break;
            }
            case 1: {
                r = 255;
                g = 0;
                b = 0;
                break;
            }
            default: {
                r = 255;
                g = 255;
                b = 0;
                break;
            }
        }
        RaceCanvas.car.imageSet = RaceCanvas.sprites[16];
        // The shared image is tinted with one colour per saved car: dark blue for car 0, red for
        // car 1, yellow for any other.
        RaceCanvas.car.imageSet.tintPixels(r, g, b, 240, 0, 96);
        RaceCanvas.car.shadow = new SpriteStrip(RaceCanvas.sprites[15], null, 0, 0, 1, 4);
        stepProgress();
        final int spriteCount = RaceCanvas.track.segments.length;
        // Object arrays hold two sides of (segments + 3) entries each, and baseOffsetB marks where
        // the second side begins.
        RaceCanvas.track.trackIds = new byte[spriteCount + 3 << 1];
        RaceCanvas.track.segmentIds = new int[spriteCount + 3 << 1];
        RaceCanvas.track.segmentDepths = new int[spriteCount + 3 << 1];
        RaceCanvas.track.segmentScales = new int[spriteCount + 3 << 1];
        RaceCanvas.track.baseOffsetA = 0;
        RaceCanvas.track.baseOffsetB = (spriteCount + 3) * 1;
        // roadside objects for both sides of the track
        int spriteOrderCounter = 0;
        // Roadside objects for side 0. carSlot ends at the index of the matching checkpoint, or 3
        // when none matches: a checkpoint segment gets an extra type-1 object, and every segment
        // gets a type-0 object at half its width, except the segment of checkpoints[0], which gets
        // a type-2 object at 10 instead. With three distinct checkpoints this fills exactly
        // segments + 3 slots.
        for (int slotx = 0; slotx < spriteCount; ++slotx) {
            int carSlot = 0;
            while (carSlot < 3) {
                if (slotx == RaceCanvas.track.checkpoints[carSlot]) {
                    RaceCanvas.track.placeObject(0, spriteOrderCounter++, 1, slotx % RaceCanvas.track.segments.length, 0);
                    break;
                }
                ++carSlot;
            }
            if (carSlot != 0) {
                RaceCanvas.track.placeObject(0, spriteOrderCounter++, 0, slotx % RaceCanvas.track.segments.length, RaceCanvas.track.segments[slotx % RaceCanvas.track.segments.length].width / 2);
            }
            else {
                RaceCanvas.track.placeObject(0, spriteOrderCounter++, 2, slotx % RaceCanvas.track.segments.length, 10);
            }
        }
        int spriteOrderCounterB = 0;
        // Side 1 repeats the same placement into its own half of the arrays.
        for (int slotx = 0; slotx < spriteCount; ++slotx) {
            int carSlot2 = 0;
            while (carSlot2 < 3) {
                if (slotx == RaceCanvas.track.checkpoints[carSlot2]) {
                    RaceCanvas.track.placeObject(1, spriteOrderCounterB++, 1, slotx % RaceCanvas.track.segments.length, 0);
                    break;
                }
                ++carSlot2;
            }
            if (carSlot2 != 0) {
                RaceCanvas.track.placeObject(1, spriteOrderCounterB++, 0, slotx % RaceCanvas.track.segments.length, RaceCanvas.track.segments[slotx % RaceCanvas.track.segments.length].width / 2);
            }
            else {
                RaceCanvas.track.placeObject(1, spriteOrderCounterB++, 2, slotx % RaceCanvas.track.segments.length, 10);
            }
        }
        stepProgress();
        RaceCanvas.digitFont = new SpriteStrip(new PixelImage(RaceCanvas.sprites[8], 72, 7, 0, 0), "1234567890,/", 255, 255, 12, 1);
        stepProgress();
        RaceCanvas.track.carSprite = new SpriteStrip(RaceCanvas.sprites[35], null, 0, 0, 6, 1);
        RaceCanvas.track.carActive = false;
        stepProgress();
        endProgress();
        RaceCanvas.paused = false;
        RaceCanvas.quitPrompt = false;
        RaceCanvas.raceTimer = 0;
        RaceCanvas.blinkFlag = false;
        RaceCanvas.lapTime = 0L;
        RaceCanvas.maxScore = 0;
        RaceCanvas.elapsedMillis = 0;
        RaceCanvas.trackScore = 0;
        if (GameData.getSaveByte(GameData.modeOffset) == 0) {
            RaceCanvas.track.lapCount = 3;
        }
        else {
            RaceCanvas.track.lapCount = 64;
        }
        // One update before the first frame so that road and car state are computed. Then, in mode
        // 0, trackScore becomes the par time: the three checkpoint limits for this car and track
        // summed and multiplied by the 3 laps; car 1 on track 2 uses entries (8 + 2) * 3 = 30 to
        // 32.
        this.updateRace();
        if (GameData.getSaveByte(GameData.modeOffset) == 0) {
            for (int v = 0; v < 3; ++v) {
                RaceCanvas.trackScore += RaceCanvas.car.checkpointTimes[((GameData.getSaveByte(GameData.carOffset) << 3) + GameData.getSaveByte(GameData.trackOffset)) * 3 + v];
            }
            RaceCanvas.trackScore *= RaceCanvas.track.lapCount;
        }
    }
    
    /**
     * Frees the track, the car, the car picture, the digit font and the result texts.
     */
    void leaveRace() {
        this.releaseSprites();
        RaceCanvas.track.release();
        RaceCanvas.track = null;
        RaceCanvas.car.release();
        RaceCanvas.car = null;
        this.previewSprite.releasePixels();
        this.previewSprite = null;
        this.uiSprite.releasePixels();
        this.uiSprite = null;
        RaceCanvas.digitFont.dispose();
        RaceCanvas.digitFont = null;
        RaceCanvas.resultText = null;
        RaceCanvas.scoreText = null;
    }
    
    void paintRace(final Graphics graphics) {
        // While paused or asking to quit, the scene and overlay are drawn only in the frame where
        // repaintAll is set, and later paints draw nothing in this state.
        if (this.repaintAll || (!RaceCanvas.paused && !RaceCanvas.quitPrompt)) {
            graphics.setClip(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, RaceCanvas.gameHeight);
            RaceCanvas.track.paint(graphics);
            RaceCanvas.car.paint(graphics);
            this.paintHud(graphics);
            if (RaceCanvas.paused) {
                // A translucent ARGB fill over the frozen scene, under the pause text.
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1069531072);
                graphics.fillRect(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, RaceCanvas.gameHeight);
                final int text_y = RaceCanvas.centerY - (graphics.getFont().getHeight() + 2 << 1);
                this.drawShadowText(graphics, GameData.driverNames[GameData.getSaveByte(GameData.carOffset)], RaceCanvas.centerX - (graphics.getFont().stringWidth(GameData.driverNames[GameData.getSaveByte(GameData.carOffset)]) >> 1), text_y, 255, 192, 0);
                final int track_y = text_y + (graphics.getFont().getHeight() + 4);
                this.drawShadowText(graphics, GameData.trackTitles[GameData.getSaveByte(GameData.trackOffset)], RaceCanvas.centerX - (graphics.getFont().stringWidth(GameData.trackTitles[GameData.getSaveByte(GameData.trackOffset)]) >> 1), track_y, 255, 192, 0);
                final int pause_y = track_y + (graphics.getFont().getHeight() + 8);
                this.drawShadowText(graphics, "Pause!", RaceCanvas.centerX - (graphics.getFont().stringWidth("Pause!") >> 1), pause_y, 255, 192, 0);
                this.repaintAll = false;
            }
            if (RaceCanvas.quitPrompt) {
                final int text_y = RaceCanvas.centerY - (graphics.getFont().getHeight() + 2);
                DirectUtils.getDirectGraphics(graphics).setARGBColor(-1069531072);
                graphics.fillRect(RaceCanvas.gameX, RaceCanvas.gameY, RaceCanvas.gameWidth, RaceCanvas.gameHeight);
                this.drawShadowText(graphics, "Do you want", RaceCanvas.centerX - (graphics.getFont().stringWidth("Do you want") >> 1), text_y, 255, 192, 0);
                this.drawShadowText(graphics, "to quit?", RaceCanvas.centerX - (graphics.getFont().stringWidth("to quit?") >> 1), text_y + graphics.getFont().getHeight() + 2, 255, 192, 0);
                this.drawShadowText(graphics, "Yes", RaceCanvas.gameX + 2, RaceCanvas.gameY + RaceCanvas.gameHeight - (graphics.getFont().getHeight() + 2), 255, 192, 0);
                this.drawShadowText(graphics, "No", RaceCanvas.gameX + RaceCanvas.gameWidth - 2 - graphics.getFont().stringWidth("No"), RaceCanvas.gameY + RaceCanvas.gameHeight - (graphics.getFont().getHeight() + 2), 255, 192, 0);
                this.repaintAll = false;
            }
        }
    }
    
    /**
     * Race update. The # key toggles pause, and while paused nothing else runs. The right soft key
     * opens the quit prompt: the left soft key then quits to the menu, and the right one again
     * resumes.
     */
    byte updateRace() {
        if (!RaceCanvas.quitPrompt && RaceCanvas.keyPauseHeld) {
            RaceCanvas.keyPauseHeld = false;
            if ((RaceCanvas.paused = !RaceCanvas.paused)) {
                this.repaintAll = true;
            }
        }
        if (RaceCanvas.paused) {
            return 0;
        }
        if (!RaceCanvas.quitPrompt && RaceCanvas.keyRightSoftHeld) {
            RaceCanvas.keyRightSoftHeld = false;
            this.repaintAll = true;
            RaceCanvas.quitPrompt = true;
        }
        if (RaceCanvas.quitPrompt) {
            // In the quit prompt the right soft key again means "no" and the left one "yes, quit".
            if (!RaceCanvas.keyRightSoftHeld) {
                if (RaceCanvas.keyLeftSoftHeld) {
                    RaceCanvas.quitPrompt = false;
                    RaceCanvas.keyLeftSoftHeld = false;
                    return 2;
                }
                return 0;
            }
            RaceCanvas.keyRightSoftHeld = false;
            RaceCanvas.quitPrompt = false;
        }
        // In state 1 the limit comes from the table entry ((car << 3) + track) * 3 +
        // nextCheckpoint, and lapTime is the elapsed time since startOffset divided by 1024.
        if (RaceCanvas.car.state == 1) {
            final byte timeLimit = RaceCanvas.car.checkpointTimes[((GameData.getSaveByte(GameData.carOffset) << 3) + GameData.getSaveByte(GameData.trackOffset)) * 3 + RaceCanvas.car.nextCheckpoint];
            RaceCanvas.lapTime = RaceCanvas.elapsedMillis - RaceCanvas.startOffset >> 10;
            // On time out the car moves to state 3, message 2 shows for 2048 units with blinking,
            // and in checkpoint modes a positive checkpoint count is stored as a record.
            if (RaceCanvas.lapTime >= timeLimit) {
                RaceCanvas.lastChangeMillis = System.currentTimeMillis();
                RaceCanvas.car.state = 3;
                setRaceState(2, 2048, true);
                if (GameData.getSaveByte(GameData.modeOffset) != 0 && RaceCanvas.trackScore > 0) {
                    GameData.insertRecord(RaceCanvas.trackScore);
                    GameData.saveRecords();
                }
            }
            else if (RaceCanvas.lapTime >= timeLimit - 3) {
                // Over the last three units of the limit, messages 4, 5 and 6 count down: with
                // limit 20, lapTime 17 gives 4, 18 gives 5 and 19 gives 6. setRaceState ignores a
                // repeat of the running message, so each one starts once.
                setRaceState((int)(4L + RaceCanvas.lapTime - (timeLimit - 3)), 2048, false);
            }
        }
        else {
            switch (RaceCanvas.car.state) {
                case 2: {
                    // Finished (state 2): after 8 s, or on select or a soft key, the race money is
                    // added, elapsedMillis is stored as a record, the data is saved and the
                    // results follow.
                    if (this.waitOver(8)) {
                        GameData.writeSaveInt(GameData.readSaveInt(GameData.moneyOffset) + RaceCanvas.maxScore, GameData.moneyOffset);
                        GameData.insertRecord(RaceCanvas.elapsedMillis);
                        GameData.saveRecords();
                        return 5;
                    }
                    break;
                }
                case 3: {
                    // Out of time (state 3): after 4 s, mode 0 goes to the game-over screen and
                    // the other modes to the results.
                    if (this.waitOver(4)) {
                        return (GameData.getSaveByte(GameData.modeOffset) == 0) ? (byte) 4 : (byte) 5;
                    }
                    break;
                }
            }
        }
        // Road, car and track advance only when not paused and no prompt is open, all by the same
        // frameDelta.
        RaceCanvas.track.renderRoad();
        RaceCanvas.car.update(RaceCanvas.frameDelta);
        RaceCanvas.track.update(RaceCanvas.frameDelta);
        // Message timer: frameCount adds up frameDelta until it reaches raceTimer, and then the
        // message ends. With raceFlag set the message is hidden for 80 of every 200 units during
        // the first three quarters: for raceTimer 2048 it blinks until 1536 and then stays on.
        if (RaceCanvas.raceTimer != 0) {
            if (RaceCanvas.frameCount < RaceCanvas.raceTimer) {
                RaceCanvas.frameCount += RaceCanvas.frameDelta;
                if (RaceCanvas.raceFlag && RaceCanvas.frameCount % 200 >= 120 && RaceCanvas.frameCount < 3 * RaceCanvas.raceTimer / 4) {
                    RaceCanvas.blinkFlag = false;
                }
                else {
                    RaceCanvas.blinkFlag = true;
                }
            }
            else {
                RaceCanvas.raceTimer = 0;
                RaceCanvas.blinkFlag = false;
            }
        }
        return 0;
    }
    
    /**
     * Draws the race overlay: the running message chosen by raceMode, a strip of scenery at the
     * bottom in some car states, and the time, speed gauge and lap or checkpoint counters until
     * the car finishes; after a finish with message 3 it counts the score up instead.
     */
    void paintHud(final Graphics graphics) {
        RaceCanvas.digitFont.drawAt(this.uiSprite, 0, 0, 255, 255, 255);
        if (RaceCanvas.raceTimer != 0) {
            // Message 3 shows its 34 by 19 piece only after 2000 units; messages 0 and 7 show it
            // higher up from the start.
            switch (RaceCanvas.raceMode) {
                case 3: {
                    if (RaceCanvas.frameCount >= 2000) {
                        this.uiSprite.drawRegion(graphics, 106, 8, RaceCanvas.centerX - 17, RaceCanvas.centerY - 7, 34, 19, 0);
                    }
                    break;
                }
                case 0:
                case 7: {
                    this.uiSprite.drawRegion(graphics, 106, 8, RaceCanvas.centerX - 17, RaceCanvas.centerY - 20, 34, 19, 0);
                    break;
                }
            }
            if (RaceCanvas.blinkFlag) {
                switch (RaceCanvas.raceMode) {
                    case 0: {
                        this.uiSprite.drawRegion(graphics, 0, 19, RaceCanvas.centerX - 29, RaceCanvas.centerY - 12, 59, 12, 0);
                        // In mode 0, messages 0 and 7 also show scoreValue with the money icon,
                        // centred as one group.
                        if (GameData.getSaveByte(GameData.modeOffset) == 0) {
                            RaceCanvas.scoreText = new StringBuffer().append("").append(RaceCanvas.scoreValue).toString();
                            RaceCanvas.textX = RaceCanvas.centerX - (RaceCanvas.scoreText.length() * RaceCanvas.digitFont.cellWidth + 6 + 2) / 2;
                            this.uiSprite.drawRegion(graphics, 72, 0, RaceCanvas.textX, RaceCanvas.centerY - 12 + 12, 6, 9, 0);
                            RaceCanvas.digitFont.drawText(graphics, RaceCanvas.scoreText, RaceCanvas.textX + 6 + 2, RaceCanvas.centerY - 12 + 12 + (9 - RaceCanvas.digitFont.cellHeight) / 2);
                        }
                        break;
                    }
                    case 1: {
                        this.uiSprite.drawRegion(graphics, 88, 14, RaceCanvas.centerX - 9, RaceCanvas.centerY - 18, 18, 13, 0);
                        break;
                    }
                    case 2: {
                        this.uiSprite.drawRegion(graphics, 0, 7, RaceCanvas.centerX - 26, RaceCanvas.centerY - 18, 52, 12, 0);
                        break;
                    }
                    case 3: {
                        this.uiSprite.drawRegion(graphics, 0, 31, RaceCanvas.centerX - 22, RaceCanvas.centerY - 18, 44, 12, 0);
                        break;
                    }
                    case 4: {
                        this.uiSprite.drawRegion(graphics, 73, 15, RaceCanvas.centerX - 3, RaceCanvas.centerY - 18, 7, 13, 0);
                        break;
                    }
                    case 5: {
                        this.uiSprite.drawRegion(graphics, 66, 15, RaceCanvas.centerX - 3, RaceCanvas.centerY - 18, 7, 13, 0);
                        break;
                    }
                    case 6: {
                        this.uiSprite.drawRegion(graphics, 59, 15, RaceCanvas.centerX - 3, RaceCanvas.centerY - 18, 7, 13, 0);
                        break;
                    }
                    case 7: {
                        this.uiSprite.drawRegion(graphics, 44, 31, RaceCanvas.centerX - 24, RaceCanvas.centerY - 12, 48, 12, 0);
                        if (GameData.getSaveByte(GameData.modeOffset) == 0) {
                            RaceCanvas.scoreText = new StringBuffer().append("").append(RaceCanvas.scoreValue).toString();
                            RaceCanvas.textX = RaceCanvas.centerX - (RaceCanvas.scoreText.length() * RaceCanvas.digitFont.cellWidth + 6 + 2) / 2;
                            this.uiSprite.drawRegion(graphics, 72, 0, RaceCanvas.textX, RaceCanvas.centerY - 12 + 12, 6, 9, 0);
                            RaceCanvas.digitFont.drawText(graphics, RaceCanvas.scoreText, RaceCanvas.textX + 6 + 2, RaceCanvas.centerY - 12 + 12 + (9 - RaceCanvas.digitFont.cellHeight) / 2);
                        }
                        break;
                    }
                }
            }
        }
        // Bottom strip in state 0, or after a finish with message 3: one scenery frame at the left
        // and one small frame drawn twice, each copy mirrored when nextRandom() % 3 is 0.
        if (RaceCanvas.car.state == 0 || (RaceCanvas.car.state == 2 && RaceCanvas.raceMode == 3)) {
            final PixelImage scenery = RaceCanvas.track.spriteFrames[1][0];
            final PixelImage leftSprite = RaceCanvas.track.spriteFrames[2][0];
            final PixelImage rightSprite = RaceCanvas.track.spriteFrames[2][0];
            scenery.drawRegion(graphics, 0, 0, RaceCanvas.gameX, RaceCanvas.gameY + RaceCanvas.gameHeight - scenery.height, scenery.width, scenery.height, 0);
            // FLIP_HORIZONTAL mirrors the sprite on random frames.
            leftSprite.drawRegion(graphics, 0, 0, RaceCanvas.gameX + scenery.width / 2 - 5, RaceCanvas.gameY + RaceCanvas.gameHeight - leftSprite.height, leftSprite.width, leftSprite.height, (GameData.nextRandom() % 3 == 0) ? DirectGraphics.FLIP_HORIZONTAL : 0);
            rightSprite.drawRegion(graphics, 0, 0, RaceCanvas.gameX + RaceCanvas.gameWidth - scenery.width / 2 - rightSprite.width + 5, RaceCanvas.gameY + RaceCanvas.gameHeight - rightSprite.height, rightSprite.width, rightSprite.height, (GameData.nextRandom() % 3 == 0) ? DirectGraphics.FLIP_HORIZONTAL : 0);
        }
        if (RaceCanvas.car.state != 2) {
            if (RaceCanvas.car.state != 3) {
                final int timeIndex = ((GameData.getSaveByte(GameData.carOffset) << 3) + GameData.getSaveByte(GameData.trackOffset)) * 3 + RaceCanvas.car.nextCheckpoint;
                if (RaceCanvas.car.state == 1) {
                    // The remaining time is padded to two digits: limit 20 with lapTime 13 gives
                    // "07".
                    final long remaining = RaceCanvas.car.checkpointTimes[timeIndex] - RaceCanvas.lapTime;
                    if (remaining < 10L) {
                        this.textBuffer.append('0');
                    }
                    this.textBuffer.append(remaining);
                }
                else {
                    this.textBuffer.append(RaceCanvas.car.checkpointTimes[timeIndex]);
                }
                // Speed gauge of 15 full-height bars filled up to car.speed * 15 / car.maxCut,
                // shading from yellow towards orange.
                this.paintGauge(graphics, RaceCanvas.gameX + 2 + 13, RaceCanvas.gameY + 2 + 1, 15, 2, 3, RaceCanvas.car.speed * 15 / RaceCanvas.car.maxCut, 254, 255, 20, 255, 119, 22, true, false);
            }
            else {
                this.textBuffer.append("00");
            }
            RaceCanvas.digitFont.drawText(graphics, this.textBuffer.toString(), RaceCanvas.gameX + RaceCanvas.gameWidth - (RaceCanvas.digitFont.cellWidth << 1) - 2, RaceCanvas.gameY + 2);
            this.textBuffer.delete(0, this.textBuffer.length());
            // The second counter shows "lap/laps", such as "2/3", in mode 0; otherwise it shows
            // the checkpoint count, which also updates trackScore here.
            if (GameData.getSaveByte(GameData.modeOffset) == 0) {
                this.textBuffer.append(RaceCanvas.car.lap + 1);
                this.textBuffer.append('/');
                this.textBuffer.append(RaceCanvas.track.lapCount);
            }
            else {
                // Checkpoint count is three per lap plus those passed in this lap; a next
                // checkpoint of 0 means 2 were passed.
                final int passedThisLap = (RaceCanvas.car.nextCheckpoint == 0) ? 2 : (RaceCanvas.car.nextCheckpoint - 1);
                RaceCanvas.trackScore = RaceCanvas.car.lap * 3 + passedThisLap;
                this.textBuffer.append(RaceCanvas.trackScore);
            }
            final String text = this.textBuffer.toString();
            RaceCanvas.digitFont.drawText(graphics, text, RaceCanvas.gameX + RaceCanvas.gameWidth - 2 - text.length() * RaceCanvas.digitFont.cellWidth, RaceCanvas.gameY + 1 + 2 + RaceCanvas.digitFont.cellHeight);
            this.textBuffer.delete(0, this.textBuffer.length());
            this.uiSprite.drawRegion(graphics, 101, 0, RaceCanvas.gameX + 2, RaceCanvas.gameY + 2, 13, 7, 0);
            this.uiSprite.drawRegion(graphics, 114, 0, RaceCanvas.gameX + RaceCanvas.gameWidth - (RaceCanvas.digitFont.cellWidth << 1) - 13 - 2, RaceCanvas.gameY + 2, 13, 7, 0);
            return;
        }
        if (RaceCanvas.raceMode == 3) {
            if (RaceCanvas.frameCount >= 2000) {
                if (RaceCanvas.frameCount <= 4000) {
                    // Between 2000 and 4000 units the shown score rises linearly, so maxScore 300
                    // at frameCount 3000 shows 150; after that it stays at maxScore.
                    RaceCanvas.scoreValue = (RaceCanvas.frameCount - 2000) * RaceCanvas.maxScore / 2000;
                    RaceCanvas.scoreText = new StringBuffer().append("").append(RaceCanvas.scoreValue).toString();
                    RaceCanvas.textX = RaceCanvas.centerX - RaceCanvas.scoreText.length() * RaceCanvas.digitFont.cellWidth / 2;
                }
                else if (RaceCanvas.scoreValue != RaceCanvas.maxScore) {
                    RaceCanvas.scoreValue = RaceCanvas.maxScore;
                    RaceCanvas.scoreText = new StringBuffer().append("").append(RaceCanvas.scoreValue).toString();
                    RaceCanvas.textX = RaceCanvas.centerX - RaceCanvas.scoreText.length() * RaceCanvas.digitFont.cellWidth / 2;
                }
                RaceCanvas.digitFont.drawText(graphics, RaceCanvas.scoreText, RaceCanvas.textX, RaceCanvas.textY);
            }
            if (RaceCanvas.frameCount >= 4000) {
                RaceCanvas.digitFont.drawText(graphics, RaceCanvas.resultText, RaceCanvas.resultX, RaceCanvas.resultY);
            }
        }
    }
    
    /**
     * Draws steps bars, each thickness wide, from left to right. remaining_active gives every bar
     * the full length; otherwise bar i is length * i / steps high, aligned at the bottom. The
     * first bar past current_step ends the drawing unless remaining_inactive is set, in which case
     * the rest are drawn grey.
     */
    void paintGauge(final Graphics graphics, int left_x, final int left_y, final int steps, final int length, final int thickness, final int current_step, final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final boolean remaining_active, final boolean remaining_inactive) {
        int step_length = current_step;
        int step_height = 0;
        int i = 1;
        while (i <= steps) {
            if (remaining_active) {
                step_height = length;
            }
            else {
                step_height = length * i / steps;
            }
            if (i <= step_length) {
                // The colour moves linearly from the first to the second RGB: with the race
                // gauge's colours, bar 8 of 15 has green 255 + (119 - 255) * 8 / 15 = 183.
                graphics.setColor(r1 + (r2 - r1) * i / steps, g1 + (g2 - g1) * i / steps, b1 + (b2 - b1) * i / steps);
            }
            else {
                if (!remaining_inactive) {
                    return;
                }
                graphics.setColor(127, 127, 127);
            }
            graphics.fillRect(left_x, left_y + length - step_height, thickness, step_height);
            ++i;
            left_x += thickness;
        }
    }
    
    /**
     * Starts message value for timeLimit units along with its sound, unless that same message is
     * already running, so calling it every frame with the same value does not restart it.
     */
    public static void setRaceState(final int value, final int timeLimit, final boolean flag) {
        if (RaceCanvas.raceMode != value || RaceCanvas.raceTimer == 0) {
            RaceCanvas.frameCount = 0;
            RaceCanvas.raceTimer = timeLimit;
            RaceCanvas.raceMode = value;
            RaceCanvas.raceFlag = flag;
            switch (value) {
                case 0: {
                    RaceCanvas.car.playSound(4, 1, true, false);
                    return;
                }
                case 1: {
                    RaceCanvas.car.playSound(3, 1, true, false);
                    return;
                }
                case 2: {
                    RaceCanvas.car.playSound(7, 1, true, false);
                    return;
                }
                case 3: {
                    RaceCanvas.car.playSound(6, 1, true, false);
                    break;
                }
                case 4: {
                    RaceCanvas.car.playSound(2, 1, true, false);
                    return;
                }
                case 5: {
                    RaceCanvas.car.playSound(1, 1, true, false);
                    return;
                }
                case 6: {
                    RaceCanvas.car.playSound(0, 1, true, false);
                    return;
                }
                case 7: {
                    RaceCanvas.car.playSound(5, 1, true, false);
                    return;
                }
            }
        }
    }
    
    /**
     * Reads a zero-terminated name from resourceBytes at readPosition, leaving readPosition just
     * past the zero, then removes its last four characters; every name must therefore have at
     * least four.
     */
    public void readName(final StringBuffer sb) {
        byte data;
        while ((data = this.resourceBytes[this.readPosition++]) != 0) {
            sb.append((char)data);
        }
        // drop the four-character file extension
        sb.delete(sb.length() - 4, sb.length());
    }
    
    /**
     * Reads the two bytes at readPosition through GameData.readShort and moves past them.
     */
    public short readShort() {
        this.readPosition += 2;
        return GameData.readShort(this.resourceBytes, this.readPosition - 2);
    }
    
    public byte readByte() {
        return this.resourceBytes[this.readPosition++];
    }
    
    /**
     * Parses the race file already in resourceBytes: two names each followed by an RGB triple, a
     * frame count and that many frame names, three checkpoint segment numbers, a segment count,
     * and 20 bytes per segment (three shorts, then fourteen bytes). With flag set the track is
     * built reversed. Every name must match a GameData.resourceNames entry whose sprite is loaded.
     */
    public void loadTrack(final boolean flag) {
        this.readPosition = 0;
        RaceCanvas.track = new MathTables();
        this.readName(this.textBuffer);
        RaceCanvas.track.colorR1 = (this.readByte() & 0xFF);
        RaceCanvas.track.colorG1 = (this.readByte() & 0xFF);
        RaceCanvas.track.colorB1 = (this.readByte() & 0xFF);
        RaceCanvas.track.currentTexture = RaceCanvas.sprites[findResource(this.textBuffer.toString())];
        this.textBuffer.delete(0, this.textBuffer.length());
        this.readName(this.textBuffer);
        RaceCanvas.track.colorR2 = (this.readByte() & 0xFF);
        RaceCanvas.track.colorG2 = (this.readByte() & 0xFF);
        RaceCanvas.track.colorB2 = (this.readByte() & 0xFF);
        RaceCanvas.track.nextTexture = RaceCanvas.sprites[findResource(this.textBuffer.toString())];
        this.textBuffer.delete(0, this.textBuffer.length());
        RaceCanvas.track.carTexture = RaceCanvas.sprites[34];
        RaceCanvas.track.carTexture.tintPixels(255, 255, 255, 255, 255, 255);
        final int frameCountLocal = this.readByte() & 0xFF;
        RaceCanvas.track.textures = new PixelImage[frameCountLocal];
        for (int i = 0; i < frameCountLocal; ++i) {
            this.readName(this.textBuffer);
            RaceCanvas.track.textures[i] = RaceCanvas.sprites[findResource(this.textBuffer.toString())];
            this.textBuffer.delete(0, this.textBuffer.length());
        }
        RaceCanvas.track.checkpoints[0] = this.readByte();
        RaceCanvas.track.checkpoints[1] = this.readByte();
        RaceCanvas.track.checkpoints[2] = this.readByte();
        final int segmentCount = this.readByte() & 0xFF;
        RaceCanvas.track.segments = new CarSpec[segmentCount];
        // Reversal keeps checkpoint 0, swaps 1 and 2, and mirrors each as (n - c) % n: with 40
        // segments, 10 becomes 30 and 0 stays 0. segments must already be allocated, since n is
        // its length.
        if (flag) {
            final byte swap = RaceCanvas.track.checkpoints[2];
            RaceCanvas.track.checkpoints[2] = RaceCanvas.track.checkpoints[1];
            RaceCanvas.track.checkpoints[1] = swap;
            for (int j = 0; j < RaceCanvas.track.checkpoints.length; ++j) {
                RaceCanvas.track.checkpoints[j] = (byte)((RaceCanvas.track.segments.length - RaceCanvas.track.checkpoints[j]) % RaceCanvas.track.segments.length);
            }
        }
        for (int j = 0; j < RaceCanvas.track.segments.length; ++j) {
            final short spriteA = this.readShort();
            final short spriteB = this.readShort();
            final short angle = this.readShort();
            final int v1 = this.readByte() & 0xFF;
            final int v2 = this.readByte() & 0xFF;
            final int v3 = this.readByte() & 0xFF;
            final int v4 = this.readByte() & 0xFF;
            final int v5 = this.readByte() & 0xFF;
            final int v6 = this.readByte() & 0xFF;
            final int v7 = this.readByte() & 0xFF;
            final int v8 = this.readByte() & 0xFF;
            final int v9 = this.readByte() & 0xFF;
            final int v10 = this.readByte() & 0xFF;
            final int v11 = this.readByte() & 0xFF;
            final int v12 = this.readByte() & 0xFF;
            final int v13 = this.readByte() & 0xFF;
            final int v14 = this.readByte() & 0xFF;
            // For a reversed track the first two pairs of values trade places, the two flags trade
            // places and are inverted, and v5 to v8 and v11 to v14 run in reverse order.
            if (!flag) {
                RaceCanvas.track.segments[j] = new CarSpec(v2, v3, v1, v4, angle, spriteB, spriteA, v5, v6, v7, v8, v9 != 0, v10 != 0, v11, v12, v13, v14);
            }
            else {
                // reversed track: mirror the segment and store it back to front
                RaceCanvas.track.segments[RaceCanvas.track.segments.length - j - 1] = new CarSpec(v3, v2, v4, v1, -angle, spriteB, -spriteA, v8, v7, v6, v5, v10 == 0, v9 == 0, v14, v13, v12, v11);
            }
        }
        // The two colour and texture sets trade places too when the track is reversed.
        if (flag) {
            int tmp = RaceCanvas.track.colorR1;
            RaceCanvas.track.colorR1 = RaceCanvas.track.colorR2;
            RaceCanvas.track.colorR2 = tmp;
            tmp = RaceCanvas.track.colorG1;
            RaceCanvas.track.colorG1 = RaceCanvas.track.colorG2;
            RaceCanvas.track.colorG2 = tmp;
            tmp = RaceCanvas.track.colorB1;
            RaceCanvas.track.colorB1 = RaceCanvas.track.colorB2;
            RaceCanvas.track.colorB2 = tmp;
            final PixelImage tmpImage = RaceCanvas.track.currentTexture;
            RaceCanvas.track.currentTexture = RaceCanvas.track.nextTexture;
            RaceCanvas.track.nextTexture = tmpImage;
        }
        // The fog colour starts at the first colour set, after any swap.
        RaceCanvas.track.colorSwapped = false;
        RaceCanvas.track.fadeStep = 0;
        RaceCanvas.track.fadeTimer = 0;
        RaceCanvas.track.fogR = RaceCanvas.track.colorR1;
        RaceCanvas.track.fogG = RaceCanvas.track.colorG1;
        RaceCanvas.track.fogB = RaceCanvas.track.colorB1;
        RaceCanvas.track.computeOffsets();
    }
    
    /**
     * Linear search by exact name; returns -1 when no entry matches.
     */
    public static int findResource(final String str) {
        for (int i = 0; i < GameData.resourceNames.length; ++i) {
            if (GameData.resourceNames[i] != null && GameData.resourceNames[i].compareTo(str) == 0) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Skips resourceCount length-prefixed entries of the packed stream and returns the next
     * entry's bytes, or null when reading fails before the buffer exists. The flag is not read.
     */
    public static byte[] loadResourceBytes(final String resourceName, final int resourceCount, final boolean flag) {
        byte[] data = null;
        try {
            final DataInputStream dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream("/o"));
            for (int i = 0; i < resourceCount; ++i) {
                dis.skipBytes(dis.readInt());
            }
            data = new byte[dis.readInt()];
            dis.readFully(data);
            dis.close();
            return data;
        }
        catch (IOException ex) {}
        return data;
    }
    
    /**
     * Frees every loaded sprite and clears every mark, so each state's entry starts from an empty
     * set.
     */
    public void releaseSprites() {
        for (int length = GameData.resourceNames.length, i = 0; i < length; ++i) {
            if (RaceCanvas.sprites[i] != null) {
                RaceCanvas.sprites[i].releasePixels();
                RaceCanvas.sprites[i] = null;
            }
            this.spriteUsed[i] = false;
        }
    }
    
    /**
     * Loads every marked entry that is not already loaded, in one pass over the packed stream.
     * When track_sprites is given, it first loads that file into resourceBytes and marks the names
     * it lists, following loadTrack's layout. The bar gets two steps per marked entry plus
     * car_count for the caller's own steps.
     */
    public void loadSprites(final String track_sprites, final int car_count) {
        int needed = 0;
        int read_offset = 0;
        int read_count = 0;
        final int length = GameData.resourceNames.length;
        try {
            // Two names each followed by three colour bytes, then a count and that many names.
            if (track_sprites != null) {
                this.readPosition = 0;
                this.resourceBytes = GameData.loadData(track_sprites, false);
                for (int j = 0; j < 2; ++j) {
                    this.readName(this.textBuffer);
                    this.spriteUsed[findResource(this.textBuffer.toString())] = true;
                    this.readPosition += 3;
                    this.textBuffer.delete(0, this.textBuffer.length());
                }
                final int nameCount = this.readByte() & 0xFF;
                for (int j = 0; j < nameCount; ++j) {
                    this.readName(this.textBuffer);
                    this.spriteUsed[findResource(this.textBuffer.toString())] = true;
                    this.textBuffer.delete(0, this.textBuffer.length());
                }
            }
            for (int j = 0; j < length; ++j) {
                if (this.spriteUsed[j]) {
                    ++needed;
                }
            }
            // For example, three marked entries with car_count 4 announce 10 steps.
            beginProgress((needed << 1) + car_count);
            DataInputStream dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream("/o"));
            boolean ok = true;
            for (int j = 0; j < length; ++j) {
                if (RaceCanvas.sprites[j] == null && this.spriteUsed[j]) {
                    // Reopening skips forward to entry j: read_offset is every byte consumed so
                    // far, including the 4-byte length prefixes, and the entries from read_count
                    // up to j are then walked one by one. With entries 0 to 2 consumed and j at 5,
                    // it skips their bytes and then walks entries 3 and 4.
                    if (!ok) {
                        // the stream was dropped to free memory: reopen it and skip to entry j
                        dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream("/o"));
                        ok = true;
                        if (read_offset != 0) {
                            dis.skipBytes(read_offset);
                            for (int m = read_count; m < j; ++m) {
                                final int skip = dis.readInt();
                                read_offset += skip + 4;
                                ++read_count;
                                dis.skipBytes(skip);
                            }
                        }
                        else {
                            for (int m = 0; m < j; ++m) {
                                final int skip = dis.readInt();
                                read_offset += skip + 4;
                                ++read_count;
                                dis.skipBytes(skip);
                            }
                        }
                    }
                    final int length2 = dis.readInt();
                    read_offset += length2 + 4;
                    ++read_count;
                    final byte[] data = new byte[length2];
                    dis.readFully(data);
                    stepProgress();
                    System.gc();
                    // The ints at offsets 16 and 20 of the entry are multiplied and shifted left
                    // by 3, since * binds tighter than <<, so 50 and 40 need 16000 free bytes;
                    // with less, the stream is closed before decoding so that its buffers can be
                    // collected.
                    if (Runtime.getRuntime().freeMemory() < GameData.readInt(data, 16) * GameData.readInt(data, 20) << 1 << 2) {
                        dis.close();
                        dis = null;
                        ok = false;
                    }
                    RaceCanvas.sprites[j] = new PixelImage(data);
                    stepProgress();
                }
                else if (ok) {
                    final int skip = dis.readInt();
                    read_offset += skip + 4;
                    ++read_count;
                    dis.skipBytes(skip);
                }
            }
            // An IOException ends loading quietly, keeping the sprites read so far.
            if (ok) dis.close();
            return;
        }
        catch (IOException ex) {
            return;
        }
    }
    
    /**
     * Draws the text in navy 2 pixels right and down, then in the given colour on top.
     */
    public void drawShadowText(final Graphics graphics, final String text, final int left_x, final int left_y, final int r, final int g, final int b) {
        graphics.setColor(0, 0, 127);
        graphics.drawString(text, left_x + 2, left_y + 2, 0);
        graphics.setColor(r, g, b);
        graphics.drawString(text, left_x, left_y, 0);
    }
    
    /**
     * Reads a text resource: a decimal line count ending in byte 13 and followed by one more byte,
     * then that many lines, each ending in '@'. Text is appended to out_text without separators,
     * and the returned array holds each line's cumulative end offset: a count of 2 with "Hi@Yo@"
     * gives "HiYo" and {2, 4}.
     */
    public int[] readTextLines(final String resource_path, final StringBuffer out_text, final int first_line, final int last_line) {
        int[] out_offsets = null;
        final DataInputStream dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream(resource_path));
        try {
            byte header;
            // the first line holds the number of text lines
            while ((header = dis.readByte()) != 13) {
                out_text.append((char)header);
            }
            dis.readByte();
            // out_text first holds the count's digits and is emptied so they do not become part of
            // the text; a count that is not a decimal number throws NumberFormatException, which
            // is not caught here.
            out_offsets = new int[Integer.parseInt(out_text.toString())];
            out_text.delete(0, out_text.length());
            int char_count = 0;
            for (int line = 0; line < out_offsets.length; ++line) {
                // Lines first_line to last_line are remapped only when useFire is set; -1, -1
                // selects no line.
                final int is_alt = (this.useFire && line <= last_line && line >= first_line) ? 1 : 0;
                byte token;
                while ((token = dis.readByte()) != 64) {
                    if (is_alt != 0) {
                        // key digits in these lines follow the alternate key layout
                        switch (token) {
                            // Character codes: '4' becomes '1', '5' becomes '6', '6' becomes '3'
                            // and '8' becomes '5'.
                            case 52: {
                                token = 49;
                                break;
                            }
                            case 53: {
                                token = 54;
                                break;
                            }
                            case 54: {
                                token = 51;
                                break;
                            }
                            case 56: {
                                token = 53;
                                break;
                            }
                        }
                    }
                    // '|' becomes the single character ©, so the cumulative offsets still count
                    // one per source character.
                    if (token == 124) {
                        out_text.append("\u00a9");
                    }
                    else {
                        out_text.append((char)token);
                    }
                    ++char_count;
                }
                out_offsets[line] = char_count;
            }
            dis.close();
            return out_offsets;
        }
        catch (IOException ex) {}
        // null when reading fails before the count is known; otherwise the array as far as it was
        // filled.
        return out_offsets;
    }
}
