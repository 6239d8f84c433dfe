/**
 * A point of a route. parentId is the next zone's index once StageView has linked the zones.
 */
public class Zone extends Entity {
    public int spawnX;
    public int spawnY;
}
