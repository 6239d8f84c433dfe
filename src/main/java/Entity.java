/**
 * A script event: the mover of a sprite, a zone of a route, or a stage event kept by Dialog.
 * command is what runs (BattleScreen.runScriptEvent), argument its value, requirement when it may
 * run (BattleScreen.canUseAbility) and flag whether it is armed.
 */
public class Entity {
    public short id;
    public short parentId;
    public byte command = -1;
    public int argument;
    public int requirement;
    public short flag;
    public int target;
}
