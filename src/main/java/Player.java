/**
 * The two playable characters: 0 fights with the sword as unit type 0, 1 shoots as type 2. Only
 * the active one is on the stage, as unit; the other keeps its figures here.
 */
public final class Player {
    private static final short[] TYPES = {0, 2};
    private static final int[] BASE_HP = {100, 80};

    public static Unit unit;
    public static byte activeIndex;
    public static boolean abilityEnabled;
    public static boolean musicOn;
    public static byte[] levels;
    /**
     * Experience still needed for the next level.
     */
    public static int[] exp;
    public static int[] hp;
    public static int[] maxHp;
    public static int[] attackLevel;
    public static int[] defenseLevel;
    public static int[] speedLevel;
    public static int[] luckLevel;
    public static int[] magicLevel;
    public static int[] stamina;

    /**
     * Starts a game's figures empty, with no unit bound; the stage's load binds it.
     */
    public static void init() {
        unit = null;
        activeIndex = 0;
        abilityEnabled = false;
        musicOn = true;
        levels = new byte[2];
        exp = new int[2];
        hp = new int[2];
        maxHp = new int[2];
        attackLevel = new int[2];
        defenseLevel = new int[2];
        speedLevel = new int[2];
        luckLevel = new int[2];
        magicLevel = new int[2];
        stamina = new int[2];
    }

    public static void release() {
        unit = null;
    }

    /**
     * A new game: both characters at level 1 with full hit points.
     */
    public static void newGame() {
        for (int i = 0; i < 2; i++) {
            levels[i] = 1;
            exp[i] = expForLevel(1);
        }
        restoreStats();
        for (int i = 0; i < 2; i++) {
            hp[i] = maxHp[i];
        }
        unit.hp = hp[activeIndex];
    }

    /**
     * Rebuilds the stat levels from the levels, which is all a save keeps of them, and puts the
     * active character's figures on the unit.
     */
    public static void restoreStats() {
        for (int i = 0; i < 2; i++) {
            attackLevel[i] = levels[i];
            speedLevel[i] = levels[i];
            magicLevel[i] = levels[i];
            defenseLevel[i] = 0;
            luckLevel[i] = 0;
            stamina[i] = 0;
        }
        recalcStats();
        takeUnit();
        unit.action = 3;
    }

    /**
     * Switches to the other character where it stands.
     */
    public static void switchCharacter() {
        hp[activeIndex] = unit.hp;
        activeIndex = (byte) (1 - activeIndex);
        takeUnit();
    }

    private static void takeUnit() {
        unit.setType(TYPES[activeIndex]);
        ActionTable.assignFigures(unit);
        refreshStats();
        unit.maxHp = maxHp[activeIndex];
        unit.hp = hp[activeIndex];
    }

    /**
     * One level more, up to 40; exp then holds what the new level needs less what was left over.
     */
    public static void levelUp() {
        if (levels[activeIndex] < 40) {
            levels[activeIndex]++;
            exp[activeIndex] += expForLevel(levels[activeIndex]);
            attackLevel[activeIndex]++;
            speedLevel[activeIndex]++;
            magicLevel[activeIndex]++;
            recalcStats();
            refreshStats();
            unit.maxHp = maxHp[activeIndex];
        }
    }

    /**
     * Experience from the start of this level to the next.
     */
    public static int expForLevel(int level) {
        return level * 20;
    }

    /**
     * Maximum hit points of both characters, from their level and luck.
     */
    public static void recalcStats() {
        for (int i = 0; i < 2; i++) {
            maxHp[i] = BASE_HP[i] + (levels[i] - 1) * 10 + luckLevel[i] * 5;
        }
    }

    /**
     * Copies the active character's attack, defense, hit and critical chances and level onto the
     * unit.
     */
    public static void refreshStats() {
        unit.attack = (short) (10 + attackLevel[activeIndex] * 3);
        unit.defense = (short) (5 + defenseLevel[activeIndex] * 3);
        unit.hitChance = (byte) (80 + speedLevel[activeIndex]);
        unit.critChance = (byte) (5 + magicLevel[activeIndex] / 2 + stamina[activeIndex]);
        unit.step = levels[activeIndex];
    }
}
