import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: the game as Main starts it, on the headless emulator, driven a frame at a time
 * (one paint is one frame of GameCanvas's loop) instead of by its thread.
 */
public class Play {
    public final GameCanvas canvas;
    public final Image screen = Image.createImage(128, 160);
    public final Graphics g = screen.getGraphics();

    static {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "128", "160"});
        }
    }

    /** Deletes the game's record store, as on a phone where the game never ran. */
    public static void clearSaves() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("Game");
        } catch (Exception e) {
        }
    }

    public Play() {
        Main main = new Main();
        canvas = new GameCanvas(main, Display.getDisplay(main));
    }

    public Play frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(g);
        }
        return this;
    }

    /** A raw key press (MIDP code) and the frame that reads it. */
    public Play press(int code) {
        canvas.keyPressed(code);
        return frames(1);
    }

    public Play release(int code) {
        canvas.keyReleased(code);
        return frames(1);
    }

    /** Frames until the canvas shows the state, at most limit of them. */
    public Play until(int state, int limit) {
        for (int i = 0; i < limit && GameCanvas.currentState != state; i++) {
            frames(1);
        }
        if (GameCanvas.currentState != state) {
            throw new AssertionError("state " + GameCanvas.currentState + ", not " + state);
        }
        return this;
    }

    /** From the logo to the main menu. */
    public Play toMenu() {
        return until(-5, 100).frames(12).press(53).until(-6, 5);
    }

    /** New Game, the middle difficulty, the story skipped: the stage starts loading. */
    public Play newGame() {
        return toMenu().press(-6).until(5, 5).press(-6).until(3, 20).frames(12).press(-6).until(-7, 20);
    }

    public BattleScreen world() {
        return GameCanvas.gameWorld;
    }

    /** Frames until the stage is in the state, at most limit of them. */
    public Play untilStage(int state, int limit) {
        for (int i = 0; i < limit && world().state != state; i++) {
            frames(1);
        }
        if (world().state != state) {
            throw new AssertionError("stage state " + world().state + ", not " + state);
        }
        return this;
    }

    /** How many pixels of the w x h box at (x, y) have the colour. */
    public int count(int rgb, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                n += pixel(i, j) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
