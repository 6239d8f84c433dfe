/**
 * The stage's script events: the map objects of type 127, in the order of the level file. An
 * event is armed while its flag is 1 or 3; armEvent arms it and disarmEvent disarms it. One due
 * event runs a tick, and an event that shows a dialogue hands on to the one after it.
 */
public final class Dialog {
    private static Entity[] events = new Entity[20];
    private static int count;
    private BattleScreen screen;
    private int current = -1;

    public Dialog(BattleScreen screen) {
        this.screen = screen;
    }

    public static void addEvent(Entity event) {
        events[count++] = event;
    }

    public void reset() {
        clear();
    }

    public void clear() {
        while (count > 0) {
            events[--count] = null;
        }
    }

    /**
     * True when an event is due now; the loaded stage then starts in its scripted scene.
     */
    public boolean hasDueEvent() {
        return dueEvent() != -1;
    }

    public void runDueEvent() {
        int index = dueEvent();
        if (index != -1) {
            handleEvent(index);
        }
    }

    /**
     * The event after the one running now, which handleEvent runs once its dialogue is over; 20
     * when no event is running or it is the last.
     */
    public int nextEventIndex() {
        if (current == -1 || current + 1 == count) {
            return 20;
        }
        return current + 1;
    }

    public void handleEvent(int index) {
        current = index;
        screen.runScriptEvent(events[index], screen.resolveTarget(events[index], screen.stage.focusIndex, screen.stage.focusIndex), -1);
        current = -1;
    }

    public void armEvent(int id) {
        setFlags(id, (short) 1);
    }

    public void disarmEvent(int id) {
        setFlags(id, (short) 0);
    }

    private void setFlags(int id, short flag) {
        for (int i = 0; i < count; i++) {
            if (events[i].id == id) {
                events[i].flag = flag;
            }
        }
    }

    /**
     * The first armed event whose requirement holds, read as a stage event (type 0), or -1.
     */
    private int dueEvent() {
        for (int i = 0; i < count; i++) {
            if ((events[i].flag == 1 || events[i].flag == 3) && screen.canUseAbility(events[i].requirement, 0)) {
                return i;
            }
        }
        return -1;
    }
}
