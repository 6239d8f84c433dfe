/*
 * Checks loading a stage, walking it and the in-game menu through Play, and tests StageView and
 * TileMap directly on the shipped levels. The whole-game tests start with newGame, set
 * BattleScreen.mode and a seeded GameCanvas.random while the stage is still loading, then press 5
 * on texts until field play. The direct tests use load, which seeds random, calls Player.init,
 * clears a Dialog and sets modeParam before StageView.load. Pixel checks compare the hero's and
 * villager's colours at map positions minus the camera's viewX and viewY.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** Loading a stage, walking it, the in-game menu, and the map and sprite rules. */
public class StageTest {
    /**
     * Body colours of the hero and the villager, used to tell which sprite is drawn on top.
     */
    static final int HERO = 0x2060C0, VILLAGER = 0x60A060;

    /** A new game played, paging its texts with 5, until the stage is in field play. */
    static Play field(int mode) {
        Play p = new Play().newGame();
        BattleScreen.mode = (byte) mode; // still in state 40, phase -1
        GameCanvas.random = new Random(3);
        // Presses 5 on the dialogue and panel states, 45 and 47, and otherwise runs a frame, for
        // at most 400 steps.
        for (int i = 0; i < 400 && p.world().state != 41; i++) {
            int s = p.world().state;
            if (s == 45 || s == 47) {
                p.press(53);
            } else {
                p.frames(1);
            }
        }
        assertEquals(41, p.world().state);
        return p;
    }

    /**
     * Counts the pixels on row y from x from up to but not including to that are black, or, with
     * black false, that are not black.
     */
    static int count(Play p, int y, int from, int to, boolean black) {
        int n = 0;
        for (int x = from; x < to; x++) {
            n += (p.pixel(x, y) == 0) == black ? 1 : 0;
        }
        return n;
    }

    @Test
    public void stageLoadsThroughWipeBarRunnerAndReveal() {
        Play p = new Play().newGame();
        BattleScreen w = p.world();
        assertEquals(40, w.state);
        assertEquals(11, GameCanvas.stateTimer); // entered at 12, one tick run
        int black = 0;
        // Each of the ten remaining ticks is drawn over a white screen, so row 150 shows only this
        // frame's paint. The wipe's black must grow every tick and cover all 128 px by the end.
        for (int t = 10; t > 0; t--) {
            p.g.setClip(0, 0, 128, 160);
            p.g.setColor(0xFFFFFF);
            p.g.fillRect(0, 0, 128, 160);
            p.frames(1);
            assertEquals(t, GameCanvas.stateTimer);
            int now = count(p, 150, 0, 128, true);
            assertTrue("wipe sweeps on", now > black);
            black = now;
        }
        assertEquals(128, black);
        int bar = 0, runner = -1;
        // Runs one load phase per frame while stateTimer stays 0. The non-black part of row 88
        // between x 14 and 114 must grow, and for phases 1 to stepCount-1 the runner sits at x =
        // 128 * phase / steps (phase 5 of 10 is x 64), in hero colour at y 68 with black at y 52.
        do {
            p.frames(1);
            if (GameCanvas.stateTimer != 0) {
                break;
            }
            int now = count(p, 88, 14, 114, false);
            int steps = w.stage.stepCount;
            if (w.phase > 0) {
                assertTrue("bar grows", now > bar);
            }
            bar = now;
            if (w.phase > 0 && w.phase < steps) {
                int x = 128 * w.phase / steps;
                assertEquals(HERO, p.pixel(x, 68));
                assertEquals(0, p.pixel(x, 52));
                assertTrue("runner moves right", x > runner);
                runner = x;
            }
        } while (true);
        // Loading ends three phases past stepCount, with the runner last drawn beyond x 100.
        assertEquals(w.stage.stepCount + 3, w.phase);
        assertTrue(runner > 100);
        // Each of the 13 image slots flagged as needed is loaded.
        for (int i = 0; i < 13; i++) {
            assertTrue(!StageView.imageNeeded[i] || StageView.images[i] != null);
        }
        // the reveal uncovers the map from the left
        int shown = -1;
        // Row 120 only gains non-black pixels while the state is 40, ending above 100.
        while (w.state == 40) {
            int now = count(p, 120, 0, 128, false);
            assertTrue(now >= shown);
            shown = now;
            p.frames(1);
        }
        assertTrue(shown > 100);
        // level 0 opens with its scene: the title banner, then the hero walks his route
        assertEquals(46, w.state);
        p.frames(10);
        assertTrue(w.transitionTimer > 0);
        assertEquals(0, w.levelIndex);
        // A right press during the scene does not end it: the state stays 46 and the hero walks
        // his route at x 56, moving down past y 48.
        p.frames(25).press(-4).frames(5);
        assertEquals(46, w.state);
        assertEquals(4, Player.unit.action);
        assertEquals(56, Player.unit.posX);
        assertTrue(Player.unit.posY > 48);
    }

    /**
     * Puts the hero at (x, y), walks in the key's direction for twelve frames (the press, ten
     * frames and the release) and returns the unit so its stopping point can be read.
     */
    static Unit walk(Play p, int x, int y, int key) {
        Player.unit.posX = x;
        Player.unit.posY = y;
        p.press(key).frames(10).release(key);
        return Player.unit;
    }

    @Test
    public void arrowsWalkTheHeroToWallsAndWaterWithTheCameraFollowing() {
        Play p = field(0);
        BattleScreen w = p.world();
        Unit u = Player.unit;
        int x = u.posX, y = u.posY;
        // One frame of right turns the hero to side 1, sets the walking action and moves him 4 px.
        p.press(-4);
        assertEquals(1, u.side);
        assertEquals(4, u.action);
        assertEquals(x + 4, u.posX);
        // Two more frames reach +12, and the camera keeps the hero at (64, 80) of the 128x160
        // screen.
        p.frames(2);
        assertEquals(x + 12, u.posX);
        assertEquals(u.posX - 64, w.viewX);
        assertEquals(u.posY - 80, w.viewY);
        // Releasing sets action 3, and no further movement happens.
        p.release(-4);
        assertEquals(3, u.action);
        assertEquals(x + 12, u.posX);
        // Up turns to side 0 and moves 4 px.
        p.press(-1).release(-1);
        assertEquals(0, u.side);
        assertEquals(y - 4, u.posY);
        // the walls: column 0 ends at x 16, row 0 at y 16, column 23 starts at 368, row 19 at 304
        assertEquals(24, walk(p, 40, 144, -3).posX);
        assertEquals(3, u.side);
        assertEquals(0, w.viewX);
        assertEquals(24, walk(p, 120, 40, -1).posY);
        assertEquals(0, w.viewY);
        assertEquals(360, walk(p, 340, 144, -4).posX);
        // With 16-px tiles the map is 384 by 320, so the camera's limits are 384 - 128 = 256 and
        // 320 - 160 = 160.
        assertEquals(256, w.maxViewX);
        assertEquals(256, w.viewX);
        assertEquals(304, walk(p, 120, 280, -2).posY);
        assertEquals(160, w.maxViewY);
        assertEquals(160, w.viewY);
        // the pond starts at y 208
        assertEquals(208, walk(p, 260, 190, -2).posY);
        // a lower sprite covers a higher one, and the thorns (depth -1) lie under all
        u.posX = 104;
        // At y 80 the hero is below the villager at 72, so his colour wins where they overlap; at
        // y 64, above it, the villager's does.
        u.posY = 80;
        p.frames(2);
        assertEquals(HERO, p.pixel(104 - w.viewX, 64 - w.viewY));
        u.posY = 64;
        p.frames(2);
        assertEquals(VILLAGER, p.pixel(104 - w.viewX, 56 - w.viewY));
        // At (88, 224) the hero's colour shows at (88, 220).
        u.posX = 88;
        u.posY = 224;
        p.frames(2);
        assertEquals(HERO, p.pixel(88 - w.viewX, 220 - w.viewY));
    }

    @Test
    public void islandEnemiesWanderHomeWhileTheOthersStand() {
        Play p = field(1);
        StageView s = p.world().stage;
        Player.unit.posX = 250; // in sight of three enemies, out of their reach
        Player.unit.posY = 40;
        int n = s.spriteCount;
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = s.sprites[i].posX;
            ys[i] = s.sprites[i].posY;
        }
        // After 80 frames, every enemy (state 1) is within wanderRadius plus cooldown of its spawn
        // on both axes, and at least two have moved. Every other sprite except the player is still
        // where it started.
        p.frames(80);
        int moved = 0;
        for (int i = 0; i < n; i++) {
            Unit u = s.sprites[i];
            if (u.state == 1) {
                moved += u.posX != xs[i] || u.posY != ys[i] ? 1 : 0;
                assertTrue(Math.abs(u.posX - u.spawnX) <= u.wanderRadius + u.cooldown);
                assertTrue(Math.abs(u.posY - u.spawnY) <= u.wanderRadius + u.cooldown);
            } else if (i != s.focusIndex) {
                assertEquals(xs[i], u.posX);
                assertEquals(ys[i], u.posY);
            }
        }
        assertTrue("enemies wander", moved >= 2);
        // Enemies out of reach leave the stage in field play.
        assertEquals(41, p.world().state);
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndResumeReturnsToTheSpot() {
        // After a walk, the left soft key leaves field play for the menu. gameStarted is now set,
        // so row 0 is Resume.
        Play p = field(0);
        BattleScreen w = p.world();
        p.press(-4).frames(3).release(-4);
        int x = Player.unit.posX, y = Player.unit.posY;
        p.press(-6).until(-6, 3);
        assertTrue(GameCanvas.gameStarted);
        assertEquals(0, p.canvas.menuSelection);
        assertEquals(0xC995FE, p.pixel(10, 44)); // Resume's row, y 32 to 47
        // Resume returns to the same BattleScreen in field play at the same spot, and keys act at
        // once: right moves 4 px.
        p.press(-6).until(-7, 3).frames(3);
        assertSame(w, p.world());
        assertEquals(41, w.state);
        assertEquals(x, Player.unit.posX);
        assertEquals(y, Player.unit.posY);
        p.press(-4);
        assertEquals(x + 4, Player.unit.posX);
    }

    @Test
    public void tileMapReadsTheLevelAndWallsOffTheOutside() {
        TileMap m = new TileMap(128, 160);
        m.loadLevel(0);
        // Header of level 0. The 24 by 20 matches the walls at column 23 and row 19 in the walking
        // test.
        assertArrayEquals(new int[]{24, 20, 0, 1, 1, 24, 10},
                new int[]{m.gridSize, m.depth, m.sortKey, m.threshold, m.groupCount, m.objectCount, m.stepCount});
        // object 8, the villager: 5 104 72 6  6315 2  -8251 15  -10037 -7  6438 2 ...
        assertEquals(5, m.objectTypes[8]);
        assertEquals(104, m.spawnXs[8]);
        assertEquals(72, m.spawnYs[8]);
        assertEquals(6, m.childCounts[8]);
        assertEquals(-10037, m.propTypes[8][2]);
        assertEquals(-7, m.values[8][2]);
        assertEquals(-7, m.ids[8][2]);
        assertEquals(15, m.props[8][1]);
        // Object 22 has type 127 and four children.
        assertEquals(127, m.objectTypes[22]);
        assertEquals(4, m.childCounts[22]);
        assertEquals(0, m.tileAt(1, 1));
        assertEquals(1, m.tileAt(14, 3));
        assertEquals(8, m.tileAt(20, 16));
        // Every cell outside the grid, corners included, reads 1.
        int[][] outside = {{-1, 5}, {5, -1}, {24, 5}, {5, 20}, {-1, -1}, {24, 20}};
        for (int[] c : outside) {
            assertEquals(1, m.tileAt(c[0], c[1]));
        }
    }

    /**
     * Builds a StageView without a running game. modeParam is set before load because it chooses
     * the focus marker.
     */
    static StageView load(int level, int modeParam) {
        GameCanvas.random = new Random(1);
        Player.init();
        new Dialog(null).clear();
        BattleScreen.modeParam = modeParam;
        StageView s = new StageView();
        s.load(level);
        return s;
    }

    @Test
    public void clampDistanceStopsAtWallsAndAtWaterForNonSwimmers() {
        StageView s = load(0, 0);
        // {x, y, direction, limit, tileCost, allowed}
        int[][] cases = {
            {100, 20, 0, 10, 0, 4}, {345, 100, 1, 10, 0, 7}, {100, 290, 2, 10, 0, 6}, {20, 100, 3, 10, 0, 4},
            {200, 60, 1, 20, 1, 8},
            {250, 276, 0, 10, 0, 4}, {220, 220, 1, 10, 0, 4}, {250, 190, 2, 20, 0, 10}, {340, 220, 3, 10, 0, 4},
            {250, 276, 0, 10, 1, 10}, {220, 220, 1, 10, 1, 10}, {250, 190, 2, 20, 1, 20}, {340, 220, 3, 10, 1, 10},
            {100, 100, 2, 40, 0, 40}, {100, 100, 7, 40, 0, 40}
        };
        // Each case is a 16x8 box at (x, y), moving in direction 0 to 3 (up, right, down, left) by
        // at most limit. Tile cost 0 stops at water and 1 crosses it. Direction 7 is not clamped
        // and gets the full 40.
        for (int[] c : cases) {
            int got = s.clampDistance(new int[]{c[0], c[1], 16, 8}, c[2], c[3], (byte) c[4]);
            assertEquals(c[0] + "," + c[1] + " dir " + c[2] + " cost " + c[4], c[5], got);
        }
        // A null box gets the full limit back.
        assertEquals(12, s.clampDistance(null, 0, 12, (byte) 0));
    }

    /**
     * Spawn coordinates must not decrease along the sprite array; equal keys pass.
     */
    static void assertSorted(StageView s, boolean byX) {
        for (int i = 1; i < s.spriteCount; i++) {
            Unit a = s.sprites[i - 1], b = s.sprites[i];
            assertTrue(byX ? a.spawnX <= b.spawnX : a.spawnY <= b.spawnY);
        }
    }

    @Test
    public void stageViewBuildsSpritesRoutesAndTheFocus() {
        // Types 0 to 9 map to these kinds, and type 60 falls outside them and gives 9.
        byte[] kinds = {2, 9, 2, 2, 2, 2, 1, 1, 4, 3};
        StageView s = load(0, 0);
        for (short t = 0; t < 10; t++) {
            assertEquals(kinds[t], s.kindOf(t));
        }
        assertEquals(9, s.kindOf((short) 60));
        // markers, zones and events take no sprite slot
        assertEquals(8, s.spriteCount);
        // zone ids 10 11 12 20 21 lead to 11 12 -1 21 20: indices, the unknown -1 kept
        assertEquals(5, s.zoneCount);
        // Zone ids 10, 11 and 12 lead on to indices 1 and 2, and the unknown id is kept as -1.
        int[] next = {1, 2, -1, 4, 3};
        for (int i = 0; i < 5; i++) {
            assertEquals(next[i], s.zones[i].parentId);
        }
        // The focus sprite starts in state 0 at the hero's start, (56, 48).
        Unit f = s.sprites[s.focusIndex];
        assertEquals(0, f.state);
        assertEquals(56, f.spawnX);
        assertEquals(48, f.spawnY);
        assertSorted(s, false); // sortKey 0 < threshold 1: by y
        // level 1 (sortKey 1 = threshold: by x); modeParam -1 picks the second marker
        s = load(1, -1);
        assertSorted(s, true);
        f = s.sprites[s.focusIndex];
        assertEquals(104, f.spawnX);
        assertEquals(0, f.state);
        // Every sprite but the focus has its kind as its state, and level 1 has seven enemies.
        int enemies = 0;
        for (int i = 0; i < s.spriteCount; i++) {
            Unit u = s.sprites[i];
            if (i != s.focusIndex) {
                assertEquals(s.kindOf(u.type), u.state);
            }
            enemies += u.state == 1 ? 1 : 0;
        }
        assertEquals(7, enemies);
        // no marker for modeParam 5: the first type 0 or 2 sprite, Nell, takes the focus
        s = load(0, 5);
        assertEquals(7, s.spriteCount);
        f = s.sprites[s.focusIndex];
        assertEquals(2, f.type);
        assertEquals(0, f.state);
    }
}
