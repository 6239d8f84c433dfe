/**
 * The dialogue scripts, and the figures each kind of unit starts with.
 */
public final class ActionTable {
    /**
     * table[script][step] is {label index or -1 for no name box, text index}; command -7 picks the
     * script.
     */
    public static final byte[][][] table = {
        {{-1, 9}, {0, 0}, {0, 1}},
        {{1, 2}, {1, 3}},
        {{2, 4}},
        {{3, 5}},
        {{4, 6}},
        {{0, 7}, {1, 8}}
    };

    /**
     * By type 0 to 9: frame width and height, move step (cooldown), tile cost (speed), attack
     * range, ticks between attacks (defaultAction), ticks of recovery after a hit, home radius and
     * draw depth. Type 1 is no unit.
     */
    private static final byte[][] FIGURES = {
        {16, 24, 4, 0, 12, 3, 12, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0},
        {16, 24, 4, 1, 8, 3, 12, 0, 0},
        {16, 24, 0, 0, 0, 0, 0, 0, 0},
        {16, 16, 0, 0, 0, 0, 0, 0, 0},
        {16, 24, 2, 0, 0, 0, 0, 0, 0},
        {16, 24, 2, 0, 46, 24, 4, 64, 0},
        {16, 16, 2, 0, 8, 16, 4, 48, 0},
        {16, 16, 0, 0, 0, 0, 4, 0, 0},
        {16, 16, 0, 0, 0, 0, 0, 0, -1}
    };

    /**
     * Sets a unit's figures from its type and step (its level). Enemies (types 6 and 7) and crates
     * (type 8) get hit points; the others keep maxHp -1 and take no damage. The playable
     * characters' combat figures come from Player.
     */
    public static void assignFigures(Unit unit) {
        byte[] figures = FIGURES[unit.type];
        unit.width = figures[0];
        unit.height = figures[1];
        unit.cooldown = figures[2];
        unit.speed = figures[3];
        unit.range = figures[4];
        unit.defaultAction = figures[5];
        unit.recoverTime = figures[6];
        unit.wanderRadius = figures[7];
        unit.depth = figures[8];
        unit.controller = (byte) (unit.type == 0 || unit.type == 6 || unit.type == 7 ? 1 : -1);
        if (unit.type == 6 || unit.type == 7) {
            unit.maxHp = 10 + unit.step * 5;
            unit.attack = (short) (5 + unit.step / 2);
            unit.defense = (short) (unit.step / 2);
            unit.hitChance = 70;
            unit.critChance = 5;
            unit.score = (short) (unit.step * 5);
            unit.hurtsOnTouch = true;
            // A beaten type 7 comes back home after this many ticks.
            unit.savedMode = unit.type == 7 ? 150 : -1;
        } else if (unit.type == 8) {
            unit.maxHp = unit.step * 10;
            unit.score = (short) unit.step;
        }
    }
}
