import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the README's start command does but
 * headless with an in-memory record store, then stops its frame loop so that a test steps the
 * frames itself, each one an eighth of a second of game time unless a test gives its length.
 */
final class GameHarness {
    static final int KEY_LEFT_SOFT = -6, KEY_RIGHT_SOFT = -7, KEY_UP = -1, KEY_DOWN = -2;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, KEY_9 = 57, KEY_POUND = 35;

    static ChicksWheels midlet;
    static RaceCanvas canvas;

    private GameHarness() {}

    static RaceCanvas start() throws Exception {
        if (canvas != null) {
            return canvas;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "org/microemu/device/default/keypad.xml", "ChicksWheels"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            midlet = (ChicksWheels) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof RaceCanvas) {
                canvas = (RaceCanvas) Display.getDisplay(midlet).getCurrent();
            } else {
                Thread.sleep(50);
            }
        }
        stopLoop();
        return canvas;
    }

    /** The MIDlet's own frame loop, or null when it is stopped. */
    static Thread loop() throws Exception {
        Field thread = RaceCanvas.class.getDeclaredField("thread");
        thread.setAccessible(true);
        return (Thread) thread.get(canvas);
    }

    /** Ends the MIDlet's own frame loop and waits until its last frame is done. */
    static void stopLoop() throws Exception {
        Thread running = loop();
        canvas.stop();
        if (running != null) {
            running.join(5000);
        }
    }

    static void frame() throws Exception {
        frame(125);
    }

    /** One frame of the given length; the MIDlet's own loop runs frames of 20 ms. */
    static void frame(int millis) throws Exception {
        RaceCanvas.lastTickMillis = System.currentTimeMillis() - millis;
        Method tick = RaceCanvas.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        tick.invoke(canvas);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static int state() throws Exception {
        Field state = RaceCanvas.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.getByte(canvas);
    }

    /** Steps frames until the state is reached; fails after the given number of frames. */
    static void framesUntil(int wanted, int most) throws Exception {
        for (int i = 0; i < most && state() != wanted; i++) {
            frame();
        }
        if (state() != wanted) {
            throw new AssertionError("state " + state() + " after " + most + " frames, not " + wanted);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
    }

    static void release(int key) {
        canvas.keyReleased(key);
    }

    /** A key pressed for one frame. */
    static void tap(int key) throws Exception {
        press(key);
        frame();
        release(key);
    }

    /** From any state to the menu's first page: keys through the intro, splash and results, quit a race. */
    static void toMenu() throws Exception {
        for (int i = 0; i < 400 && state() != 2; i++) {
            if (state() == 3) {
                tap(KEY_RIGHT_SOFT);
                tap(KEY_LEFT_SOFT);
            } else {
                tap(KEY_5);
            }
        }
        framesUntil(2, 10);
        frame();
        page(0);
    }

    /** Turns the menu to a page with 4 and 6. */
    static void page(int page) throws Exception {
        while (RaceCanvas.menuPage != page) {
            tap(RaceCanvas.menuPage < page ? KEY_6 : KEY_4);
        }
    }

    /** On a menu page, moves the selection with 2 and 8 to an entry and takes it with 5. */
    static void choose(int page, int index) throws Exception {
        page(page);
        while (RaceCanvas.selectedIndex != index) {
            tap(RaceCanvas.selectedIndex < index ? KEY_8 : KEY_2);
            while (RaceCanvas.displayIndex != RaceCanvas.selectedIndex) {
                frame();
            }
        }
        tap(KEY_5);
    }

    /** Money in the saved record, written and read back by the game's own save code. */
    static void savedMoney(int amount) {
        GameData.writeSaveInt(amount, GameData.moneyOffset);
        GameData.saveRecords();
        RaceCanvas.saveBuffer = null;
        GameData.loadRecords();
    }

    static int money() {
        return GameData.readSaveInt(GameData.moneyOffset);
    }

    /** Go from the menu's first page: the race is loaded and its first frame done. */
    static void startRace() throws Exception {
        toMenu();
        tap(KEY_5);
        framesUntil(3, 5);
        frame();
    }

    /** Race frames, painted as the loop paints them, until the car reaches a state. */
    static void raceUntilCarState(int wanted, int most) throws Exception {
        for (int i = 0; i < most && RaceCanvas.car.state != wanted; i++) {
            frame();
            paintedText();
        }
        if (RaceCanvas.car.state != wanted) {
            throw new AssertionError("car state " + RaceCanvas.car.state + ", not " + wanted);
        }
    }

    /** The strings one paint of the canvas draws. */
    static List<String> paintedText() {
        final List<String> text = new ArrayList<String>();
        J2SEMutableImage screen = new J2SEMutableImage(RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
        Graphics2D g = ((BufferedImage) screen.getImage()).createGraphics();
        g.setClip(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
        canvas.paint(new J2SEDisplayGraphics(g, screen) {
            public void drawString(String str, int x, int y, int anchor) {
                text.add(str);
                super.drawString(str, x, y, anchor);
            }
        });
        return text;
    }
}
