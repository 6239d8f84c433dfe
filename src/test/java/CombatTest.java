/*
 * Plays whole games through Play, which presses keys, steps frames and reads screen pixels, and
 * checks combat on the live BattleScreen and the static Player figures: the status bar, strikes
 * and kills, enemy moves, switching characters, saving and continuing, the in-game menu,
 * difficulty, and the arithmetic of tryAttack, changeHp and rewardAttacker. Rolls are pinned by
 * putting an R in GameCanvas.random, so every expected number can be worked out by hand. Most
 * tests start from island(), so the enemies begin idle under roll 1.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Status bar, combat, enemies, switching, saving, in-game menu, difficulty. */
public class CombatTest {
    /** Every nextInt() gives v, so Gfx.randomInt(n) is v % n. */
    static class R extends Random {
        int v;
        R(int v) { this.v = v; }
        /**
         * Only the no-argument nextInt is replaced, so the pin holds only for calls to that
         * method; other Random methods still draw from the real generator.
         */
        public int nextInt() { return v; }
    }

    static void roll(int v) {
        // A fresh R replaces the generator for every reader of GameCanvas.random, so a later
        // roll(...) changes outcomes from the next draw on.
        GameCanvas.random = new R(v);
    }

    /** A new game on Skull Island, in play with idle enemies (roll 1 never starts a walk). */
    static Play island() {
        Play p = new Play().newGame();
        // Set after newGame and before untilStage, so the stage that untilStage waits for is
        // entered with mode 1.
        BattleScreen.mode = 1;
        p.untilStage(41, 300);
        roll(1);
        return p.frames(8);
    }

    static void run(BattleScreen w, int command) {
        // A bare Entity: only command is set, so argument, requirement and flag keep their
        // defaults of 0.
        Entity e = new Entity();
        e.command = (byte) command;
        // The focus unit is the target, with -1 as the last argument, as Dialog.handleEvent
        // passes.
        w.runScriptEvent(e, w.stage.focusIndex, -1);
    }

    static int hash(Play p, int x, int y, int w, int h) {
        int[] a = new int[w * h];
        // Reads the w by h block at (x, y) row by row, scan length w, so equal hashes mean the
        // block was drawn the same.
        p.screen.getRGB(a, 0, w, x, y, w, h);
        return Arrays.hashCode(a);
    }

    @Test
    public void statusBarShowsHpLevelAndExperience() {
        Play p = island();
        int hp = hash(p, 0, 0, 70, 16), lv = hash(p, 96, 132, 32, 19);
        // Player.exp is what is still needed: level 1 needs expForLevel(1) = 20, so setting 10
        // below fills half the bar, yellow at x 80 but not at x 110; exp 0 fills it to x 110.
        assertEquals(0, p.pixel(80, 154));
        Player.unit.hp = 50;
        Player.exp[0] = 10;
        p.frames(1);
        assertNotEquals(hp, hash(p, 0, 0, 70, 16));
        assertEquals(0xFFFF00, p.pixel(80, 154));
        assertEquals(0, p.pixel(110, 154));
        Player.levels[0] = 2;
        Player.exp[0] = 0;
        p.frames(1);
        assertNotEquals(lv, hash(p, 96, 132, 32, 19));
        assertEquals(0xFFFF00, p.pixel(110, 154));
    }

    /**
     * Puts the enemy at a fixed spot and gives it and the player side 2, so each strike in a test
     * starts from the same layout.
     */
    static void place(Unit e) {
        e.posX = 40;
        e.posY = 68;
        e.side = 2;
        Player.unit.side = 2;
    }

    @Test
    public void strikesHitKillAndPayExperience() {
        Play p = island();
        BattleScreen w = p.world();
        Unit me = Player.unit, e = w.stage.sprites[7];
        // Roll 1: a critical of 20 kills at once, and the kill's bonus raises defense.
        place(e);
        // Under mode 0 the press starts the strike (pendingAction 0) and red is drawn, yet the
        // enemy keeps all 20 hit points; the same press under mode 1 kills.
        BattleScreen.mode = 0;
        p.press(53);
        assertEquals(0, me.pendingAction);
        // 20 is the enemy's full hp: type 6 or 7 at step 2 gets 10 + 2 * 5.
        assertEquals(20, e.hp);
        assertEquals(0xFF0000, p.pixel(26, 48));
        BattleScreen.mode = 1;
        p.press(53);
        assertEquals(0, e.hp);
        assertEquals(2, w.stage.popupKinds[0]);
        assertEquals(20, w.stage.popupValues[0]);
        assertEquals(6, e.action);
        // The enemy's score is step * 5 = 10, so 20 needed falls to 10.
        assertEquals(10, Player.exp[0]);
        assertEquals(Strings.messages[1], w.message);
        // Base defense 5 plus one defense level at 3 each.
        assertEquals(8, me.defense);
        p.frames(4);
        assertEquals(0, e.action);
        assertEquals(0, p.count(0xFF0000, 30, 130, 67, 21));
        // A second kill covers the 10 still needed: level 2, and "Level Up!" flashes.
        place(w.stage.sprites[10]);
        p.press(53).frames(5).press(53);
        assertEquals(2, Player.levels[0]);
        assertTrue(p.count(0xFF0000, 30, 130, 67, 21) > 0);
    }

    @Test
    public void enemiesWanderChaseStrikeAndShoot() {
        Play p = island();
        BattleScreen w = p.world();
        Unit me = Player.unit, e = w.stage.sprites[11], home = w.stage.sprites[10];
        Unit shooter = w.stage.sprites[13], shot = w.stage.sprites[w.stage.spriteCount];
        // Roll 11: idle enemies stay idle, hits land without criticals.
        roll(11);
        shooter.side = 0;
        me.posX = 264;
        me.posY = 120;
        e.posX = 264;
        e.posY = 132;
        e.side = 0;
        p.frames(2);
        // Its strike (1), not contact (6).
        assertEquals(99, me.hp);
        assertEquals(me.recoverTime, me.recoverTimer);
        p.frames(6);
        // Blinking: the player is drawn on every other frame.
        int a = hash(p, 56, 56, 16, 12);
        p.frames(1);
        assertNotEquals(a, hash(p, 56, 56, 16, 12));
        p.frames(6);
        assertEquals(0, me.recoverTimer);
        e.posY = 120;
        p.frames(1);
        assertEquals(93, me.hp);
        // Moved away so it no longer touches the player while the shooter is tested.
        e.posX = 312;
        e.posY = 216;
        p.frames(12);
        // Facing the player, the step 12 enemy fires a pool unit, which hits critically (12).
        shooter.side = 3;
        p.frames(1);
        assertEquals(60, shot.type);
        assertEquals(4, shot.action);
        p.frames(7);
        assertEquals(0, shot.action);
        assertEquals(81, me.hp);
        // Roll 10 starts walks; out of its radius the enemy wanders, within it it closes in.
        roll(10);
        me.posY = 100;
        p.frames(12);
        assertTrue(home.posY != 168 || home.posX != 264);
        // The wandering enemy starts at (264, 168) and must move yet stay within 50 px on each
        // axis of it.
        assertTrue(Math.abs(home.posY - 168) <= 50 && Math.abs(home.posX - 264) <= 50);
        me.posY = 130;
        int d = Math.abs(home.posY - 130) + Math.abs(home.posX - 264);
        p.frames(2);
        // With the player at y 130, within its radius, two frames must bring it closer by the sum
        // of the axis distances.
        assertTrue(Math.abs(home.posY - 130) + Math.abs(home.posX - 264) < d);
        // One hit point left, so the next hit is fatal and the run must move on within the frame
        // limits given.
        me.hp = 1;
        p.untilStage(42, 80).until(-5, 40);
    }

    @Test
    public void switchesCharacterWhereGroundIsClear() {
        Play p = island();
        BattleScreen w = p.world();
        Unit me = Player.unit, shot = w.stage.sprites[w.stage.spriteCount];
        // Refused while abilityEnabled is false; command -16 sets it.
        p.press(57);
        assertEquals(0, me.type);
        run(w, -16);
        assertTrue(Player.abilityEnabled);
        p.press(57);
        assertEquals(2, me.type);
        assertEquals(12, me.effectType);
        p.press(53);
        // Nell fires.
        assertEquals(60, shot.type);
        assertEquals(4, shot.action);
        assertEquals(5, shot.state);
        me.posX = 96;
        me.posY = 248;
        // On water Heidel cannot stand.
        p.frames(1).press(57);
        assertEquals(2, me.type);
        assertEquals(Strings.messages[7], w.message);
        me.posY = 200;
        p.frames(4).press(57);
        assertEquals(0, me.type);
        p.frames(4).press(57);
        assertEquals(2, me.type);
        // Command -22 forces Heidel back, both the unit type and activeIndex.
        run(w, -22);
        assertEquals(0, me.type);
        assertEquals(0, Player.activeIndex);
    }

    @Test
    public void savePromptWritesTheRecordThatContinueResumes() {
        Play.clearSaves();
        Play p = island();
        BattleScreen w = p.world();
        run(w, -16);
        p.press(57);
        // Nell's 80 base hp less 25 gives the 55 checked after Continue.
        w.changeHp(w.stage.focusIndex, -25);
        Player.levels[0] = 3;
        Player.exp[0] = 17;
        run(w, -15);
        p.until(-9, 5);
        assertEquals(2, p.canvas.dialogType);
        // No: back to play, nothing saved.
        p.press(53).until(-7, 1);
        // The record's byte 1 still holds -1, not what a save would write there.
        assertEquals(-1, new SaveStore("Game").read(1)[1]);
        run(w, -15);
        p.until(-9, 5).press(-4).press(53).until(-7, 1);
        assertEquals(Strings.messages[4], w.message);
        BattleScreen.mode = 0;
        // The MIDlet restarted: Continue.
        new Play().toMenu().press(-2).press(-6).until(-7, 20).untilStage(41, 300);
        assertEquals(1, BattleScreen.mode);
        assertEquals(1, Player.activeIndex);
        assertEquals(2, Player.unit.type);
        assertTrue(Player.abilityEnabled);
        assertEquals(55, Player.unit.hp);
        // The inactive character's hp is kept from Player.hp and is not rebuilt from its level.
        assertEquals(100, Player.hp[0]);
        assertEquals(3, Player.levels[0]);
        assertEquals(17, Player.exp[0]);
        assertEquals(1, Player.levels[1]);
    }

    @Test
    public void inGameMenuHelpAboutAndQuit() {
        Play p = island();
        BattleScreen old = p.world();
        Player.levels[0] = 5;
        p.press(-6).until(-6, 5);
        p.press(-2).press(-6).until(1, 20).frames(8).press(-6).until(-6, 20).frames(12);
        p.press(-2).press(-6).until(4, 20).frames(8).press(-6).until(-6, 20).frames(12);
        p.press(-2).press(-6).until(-9, 20);
        assertEquals(1, p.canvas.dialogType);
        p.press(-4).press(-6).until(-5, 20);
        assertNull(p.world());
        p.newGame();
        assertNotSame(old, p.world());
        assertEquals(0, BattleScreen.mode);
        p.untilStage(46, 300);
        // The level set to 5 in the old game is back to 1, so a new game after quitting rebuilds
        // Player's figures.
        assertEquals(1, Player.levels[0]);
    }

    @Test
    public void difficultyScalesEnemies() {
        // d takes 0 (Easy) and then 2 (Hard); -1 or -2 picks the option before -6 confirms.
        for (int d = 0; d < 3; d += 2) {
            Play p = new Play().toMenu().press(-6).until(5, 5).press(d == 0 ? -1 : -2).press(-6);
            p.until(3, 20).frames(12).press(-6).until(-7, 20);
            BattleScreen.mode = 1;
            Unit e = p.untilStage(41, 300).world().stage.sprites[7];
            assertEquals(d == 0 ? 16 : 30, e.maxHp);
            assertEquals(e.maxHp, e.hp);
            assertEquals(d == 0 ? 4 : 8, e.attack);
            // Easy takes defense below zero, so scaling is not floored at 0.
            assertEquals(d == 0 ? -1 : 3, e.defense);
        }
    }

    @Test
    public void tryAttackRollsHitCriticalOrMiss() {
        BattleScreen w = island().world();
        Unit e = w.stage.sprites[7];
        e.posX = Player.unit.posX;
        e.posY = Player.unit.posY;
        // Hit chance 81 - 3, critical chance 5 - 2, base damage 12 * (90 + roll % 21) / 100.
        int[] rolls = {0, 50, 99}, kinds = {2, 0, 1}, hits = {20, 11, 4};
        for (int i = 0; i < 3; i++) {
            roll(rolls[i]);
            e.hp = 20;
            e.recoverTimer = 0;
            e.action = 3;
            w.tryAttack(0, 7);
            assertEquals(kinds[i], w.stage.popupKinds[i]);
            assertEquals(hits[i], w.stage.popupValues[i]);
            assertEquals(20 - hits[i], e.hp);
        }
        // Still recovering: no damage; then defense above attack: 1.
        w.tryAttack(0, 7);
        assertEquals(16, e.hp);
        e.recoverTimer = 0;
        e.defense = 99;
        w.tryAttack(0, 7);
        // Defense 99 outweighs attack 13, yet the damage floors at 1.
        assertEquals(15, e.hp);
        assertEquals(1, w.stage.popupValues[3]);
    }

    @Test
    public void changeHpClampsAndKills() {
        BattleScreen w = island().world();
        Unit e = w.stage.sprites[7];
        w.changeHp(7, -5);
        assertEquals(15, e.hp);
        assertEquals(e.recoverTime, e.recoverTimer);
        // Ignored: the first hit set recoverTimer to recoverTime, and no damage lands until it
        // reaches 0.
        w.changeHp(7, -5);
        assertEquals(15, e.hp);
        // Healing stops at maxHp 20.
        w.changeHp(7, 100);
        assertEquals(20, e.hp);
        e.recoverTimer = 0;
        w.changeHp(7, -100);
        assertEquals(0, e.hp);
        assertEquals(6, e.action);
        // A dead unit is not healed back.
        w.changeHp(7, 5);
        assertEquals(0, e.hp);
        w.changeHp(0, -30);
        // Index 0 is the player, whose unit hp is mirrored in Player.hp: 100 - 30.
        assertEquals(70, Player.hp[0]);
    }

    @Test
    public void rewardLevelsUpAndStopsAt40() {
        BattleScreen w = island().world();
        roll(99);
        w.rewardAttacker(7);
        assertEquals(10, Player.exp[0]);
        w.rewardAttacker(7);
        assertEquals(2, Player.levels[0]);
        // The second reward covers the 10 still needed; level 2 then needs expForLevel(2) = 40,
        // with max hp 100 + 10 = 110 and attack 10 + 2 * 3 = 16.
        assertEquals(40, Player.exp[0]);
        assertEquals(110, Player.unit.maxHp);
        assertEquals(16, Player.unit.attack);
        Player.levels[0] = 39;
        Player.exp[0] = 5;
        for (int i = 0; i < 2; i++) {
            w.rewardAttacker(7);
            assertEquals(40, Player.levels[0]);
            // From 39 with 5 needed one reward reaches 40; from then on exp stays 0 however much
            // is earned.
            assertEquals(0, Player.exp[0]);
        }
        // Bonus roll 20 heals half of 490.
        roll(20);
        Player.unit.hp = 10;
        w.rewardAttacker(7);
        // Max hp at level 40 is 100 + 39 * 10 = 490; half of it, 245, is added to 10.
        assertEquals(255, Player.unit.hp);
        assertEquals(Strings.messages[8], w.message);
    }

    @Test
    public void saveStateRoundTripsThroughTheRecordStore() {
        Play.clearSaves();
        island();
        BattleScreen.skillLevel = 5;
        Player.activeIndex = 1;
        Player.abilityEnabled = true;
        Player.musicOn = false;
        Player.levels = new byte[] {7, 39};
        // 70000 is above 65535, so exp must survive the record wider than two bytes.
        Player.exp = new int[] {70000, 200};
        Player.hp = new int[] {300, 0};
        Player.unit.hp = 129; // the active character's hp is its unit's
        BattleScreen.saveState();
        byte[] saved = GameCanvas.saveBytes.clone();
        Player.activeIndex = 0;
        Player.abilityEnabled = false;
        Player.musicOn = true;
        Player.levels = new byte[2];
        Player.exp = new int[2];
        Player.hp = new int[2];
        GameCanvas.saveBytes = new SaveStore("Game").read(1);
        assertArrayEquals(saved, GameCanvas.saveBytes);
        assertEquals(1, saved[1]);
        assertEquals(5, saved[2]);
        BattleScreen.loadState();
        assertEquals(1, Player.activeIndex);
        assertTrue(Player.abilityEnabled);
        assertFalse(Player.musicOn);
        assertArrayEquals(new byte[] {7, 39}, Player.levels);
        assertArrayEquals(new int[] {70000, 200}, Player.exp);
        // The active character's hp is saved from its unit (129), not from Player.hp[1] (0).
        assertArrayEquals(new int[] {300, 129}, Player.hp);
        assertEquals(129, Player.unit.hp);
        assertEquals(2, Player.unit.type);
    }

    @Test
    public void compareKindsIsAntisymmetric() {
        BattleScreen w = new Play().newGame().world();
        for (short a = -1; a < 12; a++) {
            for (short b = -1; b < 12; b++) {
                // Covers every pair from -1 to 11, so swapping the arguments always flips the
                // sign.
                assertEquals(-w.compareKinds(a, b), w.compareKinds(b, a));
            }
        }
        assertEquals(1, w.compareKinds((short) 0, (short) 6));
        assertEquals(1, w.compareKinds((short) 1, (short) 5));
        assertEquals(0, w.compareKinds((short) 0, (short) 5));
    }
}
