/**
 * Holds screen-size and mode constants and two pure key helpers. normalizeKey maps -1 to -7 and
 * the keypad characters for 2, 4, 5, 6, 8 and 9 onto small key numbers (2, 8, 4, 6, 5, 10, 11 for
 * -1 to -7) and returns any other code unchanged. toFlag returns 0 for 1 and 1 for anything else.
 */
public final class CodeMapper {
    public static final int screenWidth = 128;
    public static final int screenHeight = 160;

    public static final int modeFirst = 0;
    public static final int modeSecond = 1;

    public static int normalizeKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 11;
            case -6:
                return 10;
            case -5:
            case 53: // KEY_NUM5
                return 5;
            case -4:
            case 54: // KEY_NUM6
                return 6;
            case -3:
            case 52: // KEY_NUM4
                return 4;
            case -2:
            case 56: // KEY_NUM8
                return 8;
            case -1:
            case 50: // KEY_NUM2
                return 2;
            case 57: // KEY_NUM9
                return 9;
        }
        return keyCode;
    }

    public static int toFlag(int value) {
        return value == 1 ? 0 : 1;
    }
}
