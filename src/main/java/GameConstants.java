/**
 * Gathers named numeric constants shared across the program and declares nothing but static
 * finals. Several groups match literals in the other classes here: the KEY_ values equal results
 * of CodeMapper.normalizeKey, the OBJECT_ and PROP_ values are the object types and property keys
 * StageView matches while building a level, IMAGE_COUNT sizes its image arrays, and KIND_ values
 * include what StageView.kindOf returns. Because these are compile-time constants, Java inlines
 * them into the code that uses them, so changing one means recompiling every class that reads it.
 */
public final class GameConstants {

    /**
     * The codes -1 to -7 are the same values CodeMapper.normalizeKey folds onto key numbers; -9,
     * -10 and -11 have no case there and pass through it unchanged.
     */
    public static final byte CODE_MINUS_2 = -2;
    public static final byte CODE_MINUS_3 = -3;
    public static final byte CODE_MINUS_4 = -4;
    public static final byte CODE_MINUS_5 = -5;
    public static final byte CODE_MINUS_6 = -6;
    public static final byte CODE_MINUS_7 = -7;
    public static final byte CODE_MINUS_9 = -9;
    public static final byte CODE_MINUS_10 = -10;
    public static final byte CODE_MINUS_11 = -11;
    public static final byte CODE_MINUS_1 = -1;
    public static final byte CODE_1 = 1;
    public static final byte CODE_3 = 3;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;

    public static final byte ID_40 = 40;
    public static final byte ID_41 = 41;
    public static final byte ID_42 = 42;
    public static final byte ID_43 = 43;
    public static final byte ID_44 = 44;
    public static final byte ID_45 = 45;
    public static final byte ID_46 = 46;
    public static final byte ID_47 = 47;
    /**
     * These equal normalizeKey's outputs: 2, 4, 6, 8 for -1/50, -3/52, -4/54 and -2/56, 10 and 11
     * for -6 and -7, 5 for -5/53, and 9 for 57.
     */
    public static final byte KEY_2 = 2;
    public static final byte KEY_4 = 4;
    public static final byte KEY_6 = 6;
    public static final byte KEY_8 = 8;
    public static final byte KEY_10 = 10;
    public static final byte KEY_11 = 11;
    public static final byte KEY_5 = 5;
    public static final byte KEY_9 = 9;
    public static final byte STEP_5 = 5;

    public static final byte STEP_1 = 1;
    public static final byte STEP_2 = 2;

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_0 = 0;

    /**
     * Number of slots in StageView's static images and imageNeeded arrays, so image ids run 0 to
     * 12; StageView marks 10, 11 and 12 as needed on every level.
     */
    public static final byte IMAGE_COUNT = 13;
    public static final byte SIZE_62 = 62;
    public static final byte SIZE_10 = 10;

    public static final int LENGTH_7 = 7;
    public static final byte LENGTH_40 = 40;
    public static final byte LENGTH_9 = 9;

    /**
     * Half of the 128 by 160 screen, so the HALF_ and CENTER_ pairs describe the same point, (64,
     * 80), which is also the baseline StageView.drawSelection draws on.
     */
    public static final int HALF_HEIGHT = 80;
    public static final int HALF_WIDTH = 64;

    public static final int CENTER_X = 64;
    public static final int CENTER_Y = 80;
    /**
     * Each FLAG_ value is a distinct single bit, so they can be combined with | and tested with &.
     */
    public static final byte FLAG_1 = 1;
    public static final byte FLAG_2 = 2;
    public static final byte FLAG_4 = 4;
    public static final byte FLAG_8 = 8;
    /**
     * UNIT_TYPE_60 is the type StageView gives the ten spare units it appends after a level's
     * sprites; types 0 and 2 are the ones StageView.ensureSelection can pick as the focus.
     */
    public static final short UNIT_TYPE_0 = 0;
    public static final short UNIT_TYPE_2 = 2;
    public static final short UNIT_TYPE_3 = 3;
    public static final short UNIT_TYPE_4 = 4;
    public static final short UNIT_TYPE_5 = 5;
    public static final short UNIT_TYPE_6 = 6;
    public static final short UNIT_TYPE_7 = 7;
    public static final short UNIT_TYPE_8 = 8;
    public static final short UNIT_TYPE_9 = 9;
    public static final short UNIT_TYPE_10 = 10;
    public static final short UNIT_TYPE_11 = 11;
    public static final short UNIT_TYPE_12 = 12;
    public static final short UNIT_TYPE_60 = 60;
    /**
     * StageView.buildObjects branches on these object types: 100 becomes a Zone, 102 a possible
     * focus sprite, 127 a Dialog event; 101 and 103 have no branch of their own, so kindOf gives
     * them kind 9.
     */
    public static final short OBJECT_ZONE = 100;
    public static final short OBJECT_FOCUS = 102;
    public static final short OBJECT_TYPE_101 = 101;
    public static final short OBJECT_TYPE_103 = 103;
    public static final short OBJECT_DIALOG = 127;
    public static final byte STATE_0 = 0;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte STATE_3 = 3;
    public static final byte STATE_4 = 4;
    public static final byte STATE_5 = 5;
    public static final byte STATE_6 = 6;
    /**
     * KIND_1 to KIND_4 and KIND_9 are the values StageView.kindOf can return.
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;

    /**
     * Same width as CodeMapper.screenWidth and the 128 StageView passes to its tile map and uses
     * in drawSelection.
     */
    public static final int SCREEN_WIDTH = 128;
    /**
     * 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the anchor StageView.drawSelection passes to
     * drawImage.
     */
    public static final int DRAW_ANCHOR = 20;
    public static final byte DIRECTION_0 = 0;
    public static final byte DIRECTION_1 = 1;
    public static final byte DIRECTION_2 = 2;
    public static final byte DIRECTION_3 = 3;
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte TIME_10 = 10;
    public static final byte TIME_5 = 5;
    public static final byte COUNT_10 = 10;

    /**
     * COLOR_WHITE and COLOR_BRIGHT hold the same value, 0xFFFFFF.
     */
    public static final int COLOR_BLUE = 2199523;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_BRIGHT = 16777215;
    public static final int COLOR_BROWN = 9457704;
    public static final int COLOR_LILAC = 13211134;
    public static final int GAP_24 = 24;

    public static final int GAP_1 = 1;

    /**
     * RESULT_MINUS_1 to RESULT_MINUS_7 repeat the CODE_MINUS_ values; the rest extend the series
     * down to -22, skipping -8, -17 and -18.
     */
    public static final byte RESULT_MINUS_1 = -1;
    public static final byte RESULT_MINUS_2 = -2;
    public static final byte RESULT_MINUS_3 = -3;
    public static final byte RESULT_MINUS_4 = -4;
    public static final byte RESULT_MINUS_5 = -5;
    public static final byte RESULT_MINUS_6 = -6;
    public static final byte RESULT_MINUS_7 = -7;
    public static final byte RESULT_MINUS_9 = -9;
    public static final byte RESULT_MINUS_10 = -10;
    public static final byte RESULT_MINUS_11 = -11;
    public static final byte RESULT_MINUS_12 = -12;
    public static final byte RESULT_MINUS_13 = -13;
    public static final byte RESULT_MINUS_14 = -14;
    public static final byte RESULT_MINUS_15 = -15;
    public static final byte RESULT_MINUS_16 = -16;
    public static final byte RESULT_MINUS_19 = -19;
    public static final byte RESULT_MINUS_20 = -20;
    public static final byte RESULT_MINUS_21 = -21;
    public static final byte RESULT_MINUS_22 = -22;
    /**
     * Property keys matched by the switch in StageView.applyProperty; they must stay distinct
     * constant values because they serve as case labels there, and a key matching none of them is
     * ignored.
     */
    public static final short PROP_ID = -2271;
    public static final short PROP_PARENT = -3641;
    public static final short PROP_DEFAULT_MODE = 6315;
    public static final short PROP_STEP = 8658;
    public static final short PROP_SLOT = -8251;
    public static final short PROP_BOUNDS_2 = 15463;
    public static final short PROP_BOUNDS_3 = -12178;
    public static final short PROP_COMMAND = -10037;
    public static final short PROP_REQUIREMENT = -9785;
    public static final short PROP_FLAG = 3427;
    public static final short PROP_VALUE = 6438;
}
