/*
 * Plays the scripted events of the first two stages through a real new game, and calls
 * BattleScreen's script helpers directly. Each test clears saves, reaches a world with newGame,
 * then fixes GameCanvas.random and BattleScreen.mode before play pages the texts until field play,
 * state 41. The static p and w are shared by the helpers and reassigned by each test. Sprites are
 * found by the command and argument of their script with find and touch, and run fires a made-up
 * Entity through runScriptEvent to test one command alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage scripts, played through BattleScreen on the shipped levels. */
public class ScriptTest {
    /**
     * Shared by the helpers below; each test sets both again through start or its own setup.
     */
    static Play p;
    static BattleScreen w;

    /** A new game on level mode, played on to field play. */
    static void start(int mode) {
        Play.clearSaves();
        p = new Play().newGame();
        w = p.world();
        // A fixed seed makes the random choices repeat from run to run.
        GameCanvas.random = new java.util.Random(5);
        // The mode is set while the stage is still loading, so it chooses the level: the boat test
        // shows 1 is Skull Island.
        BattleScreen.mode = (byte) mode;
        play();
    }

    /** Frames until field play, paging every dialogue and name panel on the way. */
    static void play() {
        // At most 400 frames. Paging before each frame advances a dialogue shown by the previous
        // frame.
        for (int i = 0; i < 400 && w.state != 41; i++) {
            page();
            p.frames(1);
        }
        assertEquals(41, w.state);
    }

    static void page() {
        // States 45 and 47 wait for 5; up to 20 presses page through either one.
        for (int i = 0; i < 20 && (w.state == 45 || w.state == 47); i++) {
            p.press(53);
        }
    }

    /** The stage sprite whose script runs command with argument. */
    static int find(int command, int argument) {
        // The search has no bound, so some sprite must carry exactly that command and argument.
        int i = 0;
        while (w.stage.sprites[i].mover.command != command || w.stage.sprites[i].mover.argument != argument) {
            i++;
        }
        return i;
    }

    /** The player stands on that sprite for three frames. */
    static Unit touch(int command, int argument) {
        // Putting the player on the sprite's position and running three frames lets contact
        // scripts fire.
        Unit u = w.stage.sprites[find(command, argument)];
        Player.unit.posX = u.posX;
        Player.unit.posY = u.posY;
        p.frames(3);
        return u;
    }

    /**
     * Builds an Entity with only command, argument and flag set and runs it with the focus
     * sprite's index and -1. The Entity is returned so the caller can read its flag after the run.
     */
    static Entity run(int command, int argument, int flag) {
        Entity e = new Entity();
        e.command = (byte) command;
        e.argument = argument;
        e.flag = (short) flag;
        w.runScriptEvent(e, w.stage.focusIndex, -1);
        return e;
    }

    /** Width of the speaker's name box over the dialogue box, 0 when none is drawn. */
    static int nameBox() {
        // Counts TEXT-coloured pixels from the left edge along row 108, where the name box sits
        // above the dialogue box.
        int x = 0;
        while (x < 128 && p.pixel(x, 108) == 0x905028) {
            x++;
        }
        return x;
    }

    static int nameWidth(String name) {
        // The expected box width is the name's width in the menu font plus 4.
        return GameCanvas.menuFont.stringWidth(name) + 4;
    }

    @Test
    public void openingShowsTheTitleAndWalksTheRouteIntoPlay() {
        Play.clearSaves();
        p = new Play().newGame();
        w = p.world();
        // In the banner state, 46, and 15 frames on, transitionTimer reads 15 and the band from y
        // 60 to 80 shows the title's blue.
        p.untilStage(46, 60).frames(15);
        assertEquals("Harbor Town", Strings.stageTitles[w.levelIndex]);
        assertEquals(15, w.transitionTimer);
        assertTrue(p.count(0x218FE3, 0, 60, 128, 20) > 0);
        // zone 10 tells the story, zone 11 shows the name panel, zone 12 starts play
        p.untilStage(45, 60);
        // By state 45 the banner is gone and the player has walked to y 112. No name box is drawn
        // until the first 5.
        assertEquals(0, p.count(0x218FE3, 0, 60, 128, 20));
        assertEquals(112, Player.unit.posY);
        assertEquals(0, nameBox());
        p.press(53);
        assertEquals(nameWidth("Heidel"), nameBox());
        page();
        // The name panel, state 47, comes after the player has moved on to x 120.
        p.untilStage(47, 40);
        assertEquals(120, Player.unit.posX);
        page();
        // Field play starts with the player at y 144.
        p.untilStage(41, 40);
        assertEquals(144, Player.unit.posY);
    }

    @Test
    public void talkingToNellRunsHerDialogueThenTheChainedEvents() {
        start(0);
        touch(-6, 4);
        assertEquals(41, w.state); // touching alone does not talk
        // Pressing 5 while standing on Nell opens her dialogue within 3 frames.
        p.press(53).untilStage(45, 3);
        assertEquals(nameWidth("Nell"), nameBox());
        // A second page keeps the dialogue open.
        p.press(53);
        assertEquals(45, w.state);
        // Once the last page is read, the chained events raise skillLevel to 1 at once. Three more
        // frames return to play with the ability enabled and the join message shown.
        page();
        assertEquals(1, BattleScreen.skillLevel);
        p.frames(3);
        assertEquals(41, w.state);
        assertTrue(Player.abilityEnabled);
        assertEquals("Nell joined!", w.message);
    }

    @Test
    public void scriptCommandsDoWhatTheLevelsAsk() {
        start(0);
        // the thorns take 10 on contact, the healer refills, the sign shows its message
        touch(-11, -10);
        // The thorns' -10 lowers both the unit's hp and party slot 0 from 100 to 90.
        assertEquals(90, Player.unit.hp);
        assertEquals(90, Player.hp[0]);
        // The healer acts only on 5, refilling to 100.
        touch(-14, 0);
        p.press(53);
        assertEquals(100, Player.unit.hp);
        assertEquals("HP Restored!", w.message);
        touch(-12, 6);
        p.press(53);
        assertEquals("Harbor Town", w.message);
        // the "Talk with 5" hint is opened and closed by id
        run(-6, 3, 0);
        run(-5, 3, 0);
        w.messageTimer = 0;
        w.message = null;
        p.press(53);
        assertEquals(null, w.message);
        // Once id 3 is armed again, 5 shows its hint.
        run(-6, 3, 0);
        p.press(53);
        assertEquals("Talk with 5", w.message);
        // Command -20 starts a shake: after one frame 6 ticks remain with the offset at ±2, and 7
        // more frames bring the offset back to 0.
        run(-20, 0, 0);
        p.frames(1);
        assertEquals(6, w.shakeTimer);
        assertEquals(2, Math.abs(w.shakeOffset));
        p.frames(7);
        assertEquals(0, w.shakeOffset);
        // Command -4 sets the player's action to its argument.
        run(-4, 2, 0);
        assertEquals(2, Player.unit.action);
        // Command -13 sends the player toward zone id 20: nextPhase holds that zone's index and
        // the action becomes 4, the walking action.
        run(-13, 20, 0);
        assertEquals(20, w.stage.zones[Player.unit.nextPhase].id);
        assertEquals(4, Player.unit.action);
        // Command -21 opens a panel, state 47, drawn in TEXT at (16, 40). Paging it returns to
        // play.
        run(-21, 1, 0);
        p.frames(1);
        assertEquals(47, w.state);
        assertEquals(0x905028, p.pixel(16, 40));
        page();
        p.frames(1);
        assertEquals(41, w.state);
    }

    @Test
    public void theBoatLoadsSkullIslandKeepingThePlayer() {
        start(0);
        // Nell has joined; the player is level 2 and hurt
        BattleScreen.skillLevel = 1;
        Player.levelUp();
        w.changeHp(w.stage.focusIndex, -23);
        Unit player = Player.unit;
        // The boatman's dialogue ends in a load: state 40, then the banner, 46, with mode 1.
        touch(-6, 9);
        p.press(53).untilStage(45, 3);
        assertEquals(nameWidth("Boatman"), nameBox());
        page();
        p.untilStage(40, 5).untilStage(46, 60);
        assertEquals(1, BattleScreen.mode);
        assertEquals("Skull Island", Strings.stageTitles[w.levelIndex]);
        // The same Unit object, its level and its hp survive the load, and the player lands at x
        // 40.
        play();
        assertSame(player, Player.unit);
        assertEquals(2, Player.levels[0]);
        assertEquals(77, Player.unit.hp);
        assertEquals(40, Player.unit.posX); // on the landing
    }

    @Test
    public void theCaptainsDeathEndsTheGame() {
        start(1);
        // a death event acts on its target: target 0 is the player (phase 0), healed by 5
        int guard = 0;
        // Takes the first sprite of type 6; the level must have one.
        while (w.stage.sprites[guard].type != 6) {
            guard++;
        }
        // Rewrites that sprite's death script: -11 adds its argument to the target's hp (-10 for
        // the thorns, +5 here), and target 0 resolves to the player.
        Entity e = w.stage.sprites[guard].mover;
        e.command = -11;
        e.argument = 5;
        e.requirement = 2;
        e.flag = 1;
        // Hurting the player by 10 first leaves room for the +5 to show.
        w.changeHp(w.stage.focusIndex, -10);
        int hp = Player.unit.hp;
        w.changeHp(guard, -999);
        assertEquals(hp + 5, Player.unit.hp);
        // Killing the sprite scripted -6, 11 starts Heidel's dialogue.
        w.changeHp(find(-6, 11), -999);
        p.untilStage(45, 3);
        assertEquals(nameWidth("Heidel"), nameBox());
        page();
        // Then state 43 draws white in the band and black at the corner, and the canvas returns to
        // the title, -5, within 40 frames.
        p.untilStage(43, 5).frames(10);
        assertTrue(p.count(0xFFFFFF, 0, 60, 128, 20) > 0);
        assertEquals(0, p.pixel(2, 2));
        p.until(-5, 40);
    }

    @Test
    public void canUseAbilityChecksTypeFireAndSkill() {
        start(0);
        // Without fire held, the equal pairs (1,1), (2,2) and (0,0) pass, while (1,2), (0,2) and
        // types 5 and 9 fail.
        BattleScreen.firePressed = false;
        assertTrue(w.canUseAbility(1, 1));
        assertFalse(w.canUseAbility(1, 2));
        assertTrue(w.canUseAbility(2, 2));
        assertTrue(w.canUseAbility(0, 0));
        assertFalse(w.canUseAbility(0, 2));
        assertFalse(w.canUseAbility(5, 1));
        assertFalse(w.canUseAbility(9, 1));
        // With fire held, a failed check on type 13 also stops the walking player (action 4
        // becomes 3), and type 5 now passes.
        BattleScreen.firePressed = true;
        Player.unit.action = 4;
        assertFalse(w.canUseAbility(13, 1));
        assertEquals(3, Player.unit.action);
        assertTrue(w.canUseAbility(5, 1));
        // Skill 1 unlocks types 13 and 9 but not 17.
        BattleScreen.skillLevel = 1;
        assertTrue(w.canUseAbility(13, 1));
        assertTrue(w.canUseAbility(9, 1));
        assertFalse(w.canUseAbility(17, 1));
    }

    @Test
    public void resolveTargetPicksTriggerActorOrPhase() {
        start(0);
        Entity e = new Entity();
        e.target = -1;
        // Target -1 gives the third argument, -2 and -3 give the second, and 0 gives the focus
        // sprite.
        assertEquals(7, w.resolveTarget(e, 3, 7));
        e.target = -2;
        assertEquals(3, w.resolveTarget(e, 3, 7));
        e.target = -3;
        assertEquals(3, w.resolveTarget(e, 3, 7));
        e.target = 0;
        assertEquals(w.stage.focusIndex, w.resolveTarget(e, 3, 7));
        // A positive target names a phase. The slot at spriteCount, past the live sprites, is not
        // searched, so 9 falls back to the second argument until sprite 2 carries phase 9.
        e.target = 9;
        w.stage.sprites[w.stage.spriteCount].phase = 9;
        assertEquals(3, w.resolveTarget(e, 3, 7));
        w.stage.sprites[2].phase = 9;
        assertEquals(2, w.resolveTarget(e, 3, 7));
    }

    @Test
    public void flagsAreSpentRearmedApartAndOneShotsExpire() {
        start(0);
        // Touching the thorns sets their flag from 1 to 2, and it stays 2 while the player stands
        // on them.
        Unit thorns = touch(-11, -10);
        assertEquals(2, thorns.mover.flag);
        p.frames(15);
        assertEquals(2, thorns.mover.flag);
        // Stepping 32 px away re-arms the flag to 1, so the next touch costs another 10.
        Player.unit.posX += 32;
        p.frames(15);
        assertEquals(1, thorns.mover.flag);
        int hp = Player.unit.hp;
        touch(-11, -10);
        assertEquals(hp - 10, Player.unit.hp);
        // A run with flag 3 ends at 0, while a run with flag 1 keeps its 1.
        assertEquals(0, run(-20, 0, 3).flag);
        assertEquals(1, run(-1, 0, 1).flag);
    }

    @Test
    public void dialogRunsTheFirstDueEventOnePerTick() {
        start(0);
        // With nothing pending, nextEventIndex reads 20, and arming then disarming id 9 before a
        // tick runs nothing.
        assertEquals(20, w.hud.nextEventIndex());
        w.hud.armEvent(9);
        w.hud.disarmEvent(9);
        p.frames(3);
        assertEquals(41, w.state);
        // the boat's dialogue (id 9) and then the title banner (id 1, earlier in the file)
        w.hud.armEvent(9);
        w.hud.armEvent(1);
        p.frames(1);
        assertEquals(30, w.transitionTimer);
        assertEquals(41, w.pendingState);
        p.frames(2);
        assertEquals(45, w.state);
    }

    @Test
    public void positiveCommandsRaiseSkillOnlyUpwardAndGateEvents() {
        start(0);
        p.frames(3);
        assertFalse(Player.abilityEnabled);
        // Event 4 raises skillLevel to 1 at once, but the ability turns on only after the next
        // frame.
        w.hud.handleEvent(4);
        assertEquals(1, BattleScreen.skillLevel);
        p.frames(1);
        assertTrue(Player.abilityEnabled);
        // A positive command raises skill to its value and never lowers it: 3 holds against 2 and
        // 0.
        run(3, 0, 0);
        run(2, 0, 0);
        run(0, 0, 0);
        assertEquals(3, BattleScreen.skillLevel);
    }
}
