/*
 * Drives the game's front screens one frame at a time through Play and checks GameCanvas's static
 * state fields, its instance fields and sampled screen pixels. It also tests key folding,
 * TextScroller's wrapping and paging, and SaveStore records directly. Each Play builds a new
 * GameCanvas, but the state fields are static, so every screen test first walks to a known state
 * with until or toMenu. Only the pause test runs the real MIDlet with its own loop thread, polling
 * it with waitFor and loopThread. The record-store tests clear the store before and after, because
 * saves outlive any single Play.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The screens from the logo to the game, and the rules they rest on. */
public class MenuTest {
    /**
     * Colours are 24-bit RGB, because Play.pixel masks off alpha. WHITE is the title prompt and
     * the unselected menu text, TEXT is the scroll arrows and dialog text, and HIGHLIGHT is the
     * selected menu row.
     */
    static final int WHITE = 0xFFFFFF, TEXT = 0x905028, HIGHLIGHT = 0xC995FE;

    @BeforeClass
    public static void device() throws Exception {
        // Loading Play runs its static initializer, which starts the headless emulator once,
        // before any test creates a canvas or reads a display.
        Class.forName("Play");
    }

    @Test
    public void startShowsLogoThenTitleThenMenu() {
        // A single frame is enough to enter state -2 with the logo image loaded.
        Play p = new Play().frames(1);
        assertEquals(-2, GameCanvas.currentState);
        assertNotNull(GameCanvas.logoImage);
        // A key during the fade-in is ignored and the prompt is not drawn yet
        p.until(-5, 30).frames(9).press(53);
        // The until call stops on the first frame of -5. The 9 frames plus the press's own frame
        // make ten frames with no prompt, and the key has not changed the state.
        assertEquals(-5, GameCanvas.currentState);
        assertEquals(0, p.count(WHITE, 20, 86, 88, 15));
        // The eleventh frame at the title is the first to draw the prompt inside the 88x15 box at
        // (20, 86).
        p.frames(1);
        assertTrue(p.count(WHITE, 20, 86, 88, 15) > 0);
        // It blinks: off five frames in ten
        boolean off = false;
        // Any one of ten consecutive frames with an empty box proves the prompt blinks; a prompt
        // that stayed lit would fail the assertion below.
        for (int i = 0; i < 10; i++) {
            off |= p.frames(1).count(WHITE, 20, 86, 88, 15) == 0;
        }
        assertTrue(off);
        // Once the prompt shows, 5 (code 53) reaches the menu, -6, within the press's own frame.
        p.press(53);
        assertEquals(-6, GameCanvas.currentState);
    }

    @Test
    public void mainMenuMovesWrapsAndOpens() {
        // Up from row 0 wraps to the last row, index 4.
        Play p = new Play().toMenu().press(-1);
        assertEquals(4, p.canvas.menuSelection);
        // Rows are 16 pixels tall from y 24, so row 4's highlight is sampled at y 24 + 64 + 1 = 89
        // while row 0, at y 25, is back to white.
        assertEquals(HIGHLIGHT, p.pixel(10, 24 + 64 + 1));
        assertEquals(WHITE, p.pixel(10, 24 + 1));
        // Down from row 4 wraps back to row 0.
        p.press(-2);
        assertEquals(0, p.canvas.menuSelection);
        assertEquals(HIGHLIGHT, p.pixel(10, 24 + 1));
        p.press(-2).press(-2).press(-2);
        assertEquals(3, p.canvas.menuSelection);
        // The left soft key opens row 3, which leads to state 4 within 12 frames.
        p.press(-6).until(4, 12);
    }

    @Test
    public void newGameChoosesLevelThenStoryThenGame() {
        // New Game opens the level choice, state 5, with the middle option, index 1, preselected.
        Play p = new Play().toMenu().press(-6);
        assertEquals(5, GameCanvas.currentState);
        assertEquals(1, p.canvas.optionIndex);
        // Two downs from index 1 end at 0, and one up from 0 ends at 2. This is consistent with
        // three options that wrap at both ends.
        p.press(-2).press(-2);
        assertEquals(0, p.canvas.optionIndex);
        p.press(-1);
        assertEquals(2, p.canvas.optionIndex);
        // The right soft key backs out to the menu.
        p.press(-7);
        assertEquals(-6, GameCanvas.currentState);
        // Reopening shows index 1 again, even though 2 was chosen before backing out.
        p.press(-6);
        assertEquals(1, p.canvas.optionIndex);
        // The story scrolls by itself once faded in, then the game starts
        p.press(-6).until(3, 12).frames(12);
        // After the 12 fade frames, 5 more frames move the story by 10, which is 2 pixels a frame.
        int offset = p.canvas.scrollOffset;
        p.frames(5);
        assertEquals(offset + 10, p.canvas.scrollOffset);
        // Left alone, the story ends and the stage state -7 begins within 250 frames, with the
        // middle option stored as difficulty 1.
        p.until(-7, 250);
        assertEquals(1, GameCanvas.difficulty);
        BattleScreen first = p.world();
        assertNotNull(first);
        // OK skips the rest of the story
        Play q = new Play().toMenu().press(-6).press(-6).until(3, 12).frames(12);
        q.press(-6).until(-7, 12);
        assertNotSame(first, q.world());
        assertTrue(GameCanvas.gameStarted);
    }

    @Test
    public void helpAndAboutScrollAndFadeBack() {
        textScreen(2, 1);
        textScreen(3, 4);
    }

    /**
     * Opens menu row item and waits for its state. It then checks that each down press (the arrow
     * or keypad 8) adds 2 to scrollSpeed, capped at 4, and that each frame adds the speed to
     * scrollOffset: 2, then 4, then still 4, giving 2 + 4 + 4 = 10. Up presses mirror this down to
     * -4. At either end the offset stops and the speed returns to 0.
     */
    private void textScreen(int item, int state) {
        Play p = new Play().toMenu();
        GameCanvas c = p.canvas;
        for (int i = 0; i < item; i++) p.press(-2);
        p.press(-6).until(state, 12).frames(6);
        arrows(p, false, true);
        p.press(-2).press(56).press(-2);
        assertEquals(4, c.scrollSpeed);
        assertEquals(2 + 4 + 4, c.scrollOffset);
        arrows(p, true, true);
        // 150 frames are enough to reach the bottom, where the offset stops at the text height
        // minus the 96 pixels shown.
        p.frames(150);
        assertEquals(GameCanvas.textScroller.getTextHeight() - 96, c.scrollOffset);
        assertEquals(0, c.scrollSpeed);
        arrows(p, true, false);
        p.press(-1).press(50).press(-1);
        assertEquals(-4, c.scrollSpeed);
        p.frames(150);
        assertEquals(0, c.scrollOffset);
        assertEquals(0, c.scrollSpeed);
        arrows(p, false, true);
        // OK leaves for the menu with the opened row still selected, and stateTimer is then
        // negative.
        p.press(-6).until(-6, 12);
        assertEquals(item, c.menuSelection);
        assertTrue(GameCanvas.stateTimer < 0);
    }

    /**
     * The arrows are sampled at (64, 12) and (64, 116). TEXT colour there means the up or down
     * arrow is drawn.
     */
    private void arrows(Play p, boolean up, boolean down) {
        assertEquals(up, p.pixel(64, 12) == TEXT);
        assertEquals(down, p.pixel(64, 116) == TEXT);
    }

    @Test
    public void exitAsksThenStopsTheLoop() {
        // Up from row 0 reaches row 4. Opening it brings up the confirm dialog, -9, with its text
        // drawn and No focused first.
        Play p = new Play().toMenu().press(-1).press(-6).until(-9, 12).frames(12);
        assertTrue(p.count(TEXT, 16, 16, 44, 14) > 0);
        assertFalse(p.canvas.yesFocused);
        // Left focuses Yes.
        p.press(-3);
        assertTrue(p.canvas.yesFocused);
        // Right moves back to No, and OK on No returns to the menu with the loop still running.
        p.press(-4).press(-6).until(-6, 12).frames(12);
        assertTrue(p.canvas.running);
        // Choosing Yes ends the loop: running is false once state -10 is reached.
        p.press(-6).until(-9, 12).press(-3).press(-6).until(-10, 12);
        assertFalse(p.canvas.running);
    }

    @Test
    public void saveRecordMadeThenReadAndContinueWithoutSave() {
        Play.clearSaves();
        Play p = new Play().toMenu();
        // Reaching the menu has already written record 1: 24 bytes, with -1 in byte 1.
        byte[] record = new SaveStore("Game").read(1);
        assertEquals(24, record.length);
        assertEquals(-1, record[1]);
        // Row 1 with no saved game falls through to the level choice, state 5, with its timer at
        // 0.
        p.press(-2).press(-6);
        assertEquals(5, GameCanvas.currentState);
        assertEquals(0, GameCanvas.stateTimer);
        // Byte 0 carries the difficulty. The next Play's constructor reads the record, and its 2
        // overrides the 0 set just before.
        record[0] = 2;
        new SaveStore("Game").write(1, record);
        GameCanvas.difficulty = 0;
        new Play();
        assertEquals(2, GameCanvas.difficulty);
        // A record of the wrong size is replaced by a blank one
        new SaveStore("Game").write(1, new byte[5]);
        new Play();
        assertEquals(-1, new SaveStore("Game").read(1)[1]);
        Play.clearSaves();
    }

    /**
     * The MIDlet on its own thread, as the host runs it: another screen takes the display, as on
     * a call, then gives it back.
     */
    @Test
    public void pauseShowsAndReturnsToTheScreen() throws Exception {
        // Starting the MIDlet through the emulator's access objects runs the real canvas thread.
        // Keys go through DisplayAccess as a device would send them.
        Main main = new Main();
        MIDletAccess access = MIDletBridge.getMIDletAccess(main);
        Display display = Display.getDisplay(main);
        DisplayAccess keys = access.getDisplayAccess();
        access.startApp();
        // Waits until some thread is inside GameCanvas.run and a screen is current, so the cast
        // below sees the canvas.
        waitFor(() -> loopThread() != null && display.getCurrent() != null);
        Thread loop = loopThread();
        GameCanvas c = (GameCanvas) display.getCurrent();
        try {
            // The key is sent only once the title's timer reads 0, since the first test shows that
            // an earlier key can be ignored.
            waitFor(() -> GameCanvas.currentState == -5 && GameCanvas.stateTimer == 0);
            keys.keyPressed(53);
            waitFor(() -> GameCanvas.currentState == -6);
            keys.keyPressed(-6);
            waitFor(() -> GameCanvas.currentState == 5);
            keys.keyPressed(-2);
            waitFor(() -> c.optionIndex == 2);
            // Making another screen current hides the canvas, which must then set paused.
            display.setCurrent(new Form("Call"));
            waitFor(() -> c.paused);
            Thread.sleep(400);
            display.setCurrent(c);
            // Showing the canvas again lands on state -11. Waiting for frameCounter to pass 3 lets
            // that screen run a few frames before OK resumes the level choice with index 2 intact.
            waitFor(() -> GameCanvas.currentState == -11 && GameCanvas.frameCounter > 3);
            keys.keyPressed(-6);
            waitFor(() -> GameCanvas.currentState == 5);
            assertEquals(2, c.optionIndex);
        } finally {
            // Stopping in finally ends the loop even when an assertion fails. The join waits up to
            // 2 s, so the check below sees a finished thread.
            c.stopRunning();
            loop.join(2000);
        }
        assertFalse(loop.isAlive());
    }

    /**
     * Scans every live thread's stack for a GameCanvas.run frame. It returns null until the loop
     * has entered run, which waitFor relies on at start-up.
     */
    static Thread loopThread() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Polls every 10 ms for at most 300 tries, about 3 s, then asserts the condition once more so
     * a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void normalizeKeyFoldsEachAction() {
        // The arrows -1 to -4 and the keypad codes 50, 56, 52 and 54 fold to the same 2, 8, 4 and
        // 6. Both -5 and 53 give 5, the soft keys -6 and -7 give 10 and 11, and 57 gives 9. Every
        // other code listed, including 0 and -8, comes back unchanged.
        int[][] pairs = {{-1, 2}, {50, 2}, {-2, 8}, {56, 8}, {-3, 4}, {52, 4}, {-4, 6}, {54, 6},
            {-5, 5}, {53, 5}, {-6, 10}, {-7, 11}, {57, 9},
            {48, 48}, {49, 49}, {51, 51}, {55, 55}, {35, 35}, {42, 42}, {-8, -8}, {0, 0}};
        for (int[] k : pairs) {
            assertEquals("code " + k[0], k[1], CodeMapper.normalizeKey(k[0]));
        }
    }

    /** Records what is drawn. */
    static class Rec extends Graphics {
        /**
         * Drawn strings and their y positions, kept in draw order and index for index.
         */
        final List<String> lines = new ArrayList<>();
        final List<Integer> ys = new ArrayList<>();

        /**
         * Font and colour calls are ignored, since the tests look only at the text and its
         * position.
         */
        public void setFont(Font f) {
        }

        public void setColor(int c) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            lines.add(s);
            ys.add(y);
        }
    }

    /**
     * Draws one page of t into a fresh Rec, with lines starting at y 10. Page -1 draws every line,
     * as textScrollerPages shows.
     */
    static Rec draw(TextScroller t, int page) {
        Rec g = new Rec();
        t.draw(g, 0, 10, 0, page);
        return g;
    }

    static Font font(int size) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    }

    @Test
    public void textScrollerWrapsWithinTheWidth() {
        Font f = font(Font.SIZE_SMALL);
        TextScroller t = new TextScroller();
        t.setSize(60, 100);
        // "/n" is the line break, so "ab/ncd/n/ne" gives four lines, one of them empty.
        t.setText("ab/ncd/n/ne");
        t.setFont(f);
        assertEquals(Arrays.asList("ab", "cd", "", "e"), draw(t, -1).lines);
        // The wrapping is greedy: each line fits within 60 px, and the next line's first word
        // would not have fitted on the line before it.
        String words = "one two three four five six seven eight nine ten";
        t.setText(words);
        List<String> l = draw(t, -1).lines;
        assertEquals(words, String.join(" ", l));
        for (int i = 0; i < l.size(); i++) {
            assertTrue(l.get(i), f.stringWidth(l.get(i)) <= 60);
            if (i > 0) {
                assertTrue(f.stringWidth(l.get(i - 1) + " " + l.get(i).split(" ")[0]) > 60);
            }
        }
        // A word wider than the view is split between characters into non-empty pieces that join
        // back into the word.
        String word = "abcdefghijklmnopqrstuvwxyz";
        t.setText(word);
        l = draw(t, -1).lines;
        assertTrue(l.size() > 1);
        assertEquals(word, String.join("", l));
        for (String s : l) {
            assertTrue(s, s.length() > 0 && f.stringWidth(s) <= 60);
        }
        // Changing the font after the text rewraps it, and the larger font needs more lines.
        t.setFont(font(Font.SIZE_LARGE));
        assertTrue(draw(t, -1).lines.size() > l.size());
    }

    @Test
    public void textScrollerPages() {
        Font f = font(Font.SIZE_SMALL);
        int h = f.getHeight();
        TextScroller t = new TextScroller();
        t.setText("a/nb/nc/nd/ne");
        t.setFont(f);
        // A height of 2h + 5 holds two lines a page, so five lines make three pages: 2, 2 and 1.
        t.setSize(96, 2 * h + 5);
        assertEquals(3, t.getLength());
        assertEquals(5 * h, t.getTextHeight());
        // Page 1 holds c and d, drawn from y 10, one line height apart.
        Rec page = draw(t, 1);
        assertEquals(Arrays.asList("c", "d"), page.lines);
        assertEquals(Arrays.asList(10, 10 + h), page.ys);
        assertEquals(Arrays.asList("e"), draw(t, 2).lines);
        // Page -1 draws all five lines, the fifth at 10 + 4h.
        Rec all = draw(t, -1);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), all.lines);
        assertEquals(Integer.valueOf(10 + 4 * h), all.ys.get(4));
        // A view shorter than one line still shows one line a page, giving five pages, while a
        // 100-px view takes all five lines on a single page.
        t.setSize(96, 1);
        assertEquals(5, t.getLength());
        t.setSize(96, 100);
        assertEquals(1, t.getLength());
    }

    @Test
    public void saveStoreAbsentThenWrittenThenReplaced() {
        Play.clearSaves();
        // Reading a record that was never written gives null. Each write replaces the whole record
        // whatever its length, and a new SaveStore opened on the same name sees the change.
        SaveStore s = new SaveStore("Game");
        assertNull(s.read(1));
        s.write(1, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, s.read(1));
        s.write(1, new byte[]{7});
        assertArrayEquals(new byte[]{7}, new SaveStore("Game").read(1));
        assertNull(s.read(2));
        Play.clearSaves();
    }
}
