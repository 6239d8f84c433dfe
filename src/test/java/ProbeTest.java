import org.junit.Test;

public class ProbeTest {
    static void dump(Play p, String what) {
        BattleScreen w = p.world();
        System.out.println(what + ": stage " + w.state + " mode " + BattleScreen.mode + " skill " + BattleScreen.skillLevel + " msg " + (w.messageTimer > 0 ? w.message : "-") + " canvas " + GameCanvas.currentState + " player " + Player.unit.posX + "," + Player.unit.posY + " type " + Player.unit.type + " act " + Player.unit.action + " hp " + Player.unit.travel + "/" + Player.unit.travelSpeed + " ability " + Player.abilityEnabled);
    }
    static void skipTalk(Play p, int limit) {
        for (int i = 0; i < limit; i++) {
            p.frames(1);
            if (p.world().state == 45 || p.world().state == 47) { p.press(53).release(53); }
        }
    }
    // walk against sprite s from above while pressing 5
    static void talk(Play p, Unit s) {
        Player.unit.posX = s.posX; Player.unit.posY = s.posY - 12;
        p.press(-2).frames(1).press(53).release(53).release(-2);
    }
    static Unit sp(Play p, int i) { return p.world().stage.sprites[i]; }
    @Test
    public void probe() {
        Play p = new Play().newGame();
        p.untilStage(46, 100);
        skipTalk(p, 200);
        dump(p, "after opening");
        Unit[] sp = p.world().stage.sprites;
        talk(p, sp[2]);
        dump(p, "talk nell");
        skipTalk(p, 40);
        dump(p, "after nell");
        p.press(57).frames(2);
        dump(p, "after 9");
        p.press(57).frames(2);
        dump(p, "after 9 again");
        talk(p, sp[6]);
        skipTalk(p, 10);
        dump(p, "boat");
        p.untilStage(46, 200);
        dump(p, "mode1");
        skipTalk(p, 60);
        dump(p, "mode1 play");
        // fight enemy 10
        Unit e = sp(p, 10);
        Player.unit.posX = e.posX - 20; Player.unit.posY = e.posY; Player.unit.side = 1;
        e.posX = e.spawnX; e.posY = e.spawnY;
        for (int i = 0; i < 12; i++) { p.press(53).release(53).frames(3); System.out.println("  enemy hp " + e.travel + " act " + e.action + " player hp " + Player.unit.travel + " exp " + Player.exp[0] + " lv " + Player.levels[0] + " msg " + (p.world().messageTimer > 0 ? p.world().message : "-") + " pos " + e.posX + "," + e.posY + " popups " + p.world().stage.popupTimers[0]+"/"+p.world().stage.popupValues[0]); }
        // save stone
        Player.unit.posX = sp(p, 3).posX; Player.unit.posY = sp(p, 3).posY; p.press(53).release(53);
        dump(p, "save stone");
        p.frames(2);
        System.out.println("canvas " + GameCanvas.currentState + " dialogType " + p.canvas.dialogType);
        p.press(-3).press(-6).frames(2);
        dump(p, "after yes");
        System.out.println("save " + java.util.Arrays.toString(GameCanvas.recordStore.read(1)));
        // boss
        Unit boss = sp(p, 12);
        boss.travel = 1;
        Player.unit.posX = boss.posX - 20; Player.unit.posY = boss.posY; Player.unit.side = 1; boss.posX = boss.spawnX; boss.posY = boss.spawnY;
        p.press(53).release(53).frames(3);
        dump(p, "boss hit");
        skipTalk(p, 30);
        dump(p, "after victory");
        for (int i = 0; i < 60 && GameCanvas.currentState == -7; i++) p.frames(1);
        System.out.println("canvas " + GameCanvas.currentState);
        if (false) for (int i = 0; i < p.world().stage.spriteCount; i++) { Unit s = p.world().stage.sprites[i]; System.out.println(" sprite " + i + " type " + s.type + " state " + s.state + " at " + s.posX + "," + s.posY + " action " + s.action + " hp " + s.travel + "/" + s.travelSpeed + " atk " + s.attack + " def " + s.defense + " step " + s.step); }
    }
}
