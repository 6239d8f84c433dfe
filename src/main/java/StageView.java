/*
 * Loads a level through TileMap and turns its object records into Unit sprites, Zone records and
 * Dialog events, while tracking which of the 13 shared images the level needs. load must come
 * first; afterwards updateProgress is driven with rising progress values, whose first steps each
 * fetch one missing image and whose remaining steps forward to the map. isPathClear and
 * clampDistance read the tile types under pixel rectangles, converted to tiles with shiftX and
 * shiftY, to test or shorten movement. render and drawSelection draw from the loaded map and
 * images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageView {
    /**
     * Owned by this view: created at 128 by 160 in the constructor, released and set to null by
     * release().
     */
    private TileMap map;
    private ImageCache imageLoader;
    /**
     * Scratch rectangle for clampDistance, in pixels with exclusive right and bottom edges;
     * sweepLimit holds the distance it returns.
     */
    private int sweepLeft;
    private int sweepRight;
    private int sweepTop;
    private int sweepBottom;
    private int sweepLimit;
    /**
     * Tile type last read by isPathClear or clampDistance.
     */
    private int tileType;
    /**
     * Copied from the map by load; sortSprites orders by spawnX when sortKey >= threshold and by
     * spawnY otherwise.
     */
    public int sortKey;
    public int threshold;
    public int depth;
    public int gridSize;
    /**
     * Pixel-to-tile shifts: 4 means 16-pixel tiles, so pixel x 37 falls in tile 37 >> 4 = 2.
     */
    public int shiftX = 4;
    public int shiftY = 4;
    /**
     * Number of flagA groups; it sizes maxIndexes, so every sprite's flagA must be below it.
     */
    public int groupCount;
    /**
     * Total load steps for updateProgress: the map's own steps plus one for each needed image
     * requireImage found unloaded.
     */
    public int stepCount;
    /**
     * Static and indexed by image id 0 to 12, so all instances share the loaded images and the
     * needed flags.
     */
    public static Image[] images;
    public static boolean[] imageNeeded;
    /**
     * Dialog event under construction; non-null only inside the dialog branch of buildObjects,
     * where applyProperty writes to it.
     */
    private Entity tempGroup;
    /**
     * Count of level sprites, and also the slot applyProperty writes to while a sprite is being
     * built.
     */
    public int spriteCount;
    public Unit[] sprites;
    public int zoneCount;
    public Zone[] zones;
    /**
     * Per flagA group, one more than the highest facing among that group's sprites.
     */
    public int[] maxIndexes;
    /**
     * -1 means no focus sprite has been chosen yet.
     */
    public int focusIndex = -1;
    /**
     * Five parallel slots; one index picks the matching entry in each of these five arrays.
     */
    public short[] popupValues = new short[5];
    public byte[] popupKinds = new byte[5];
    public byte[] popupTimers = new byte[5];
    public int[] popupX = new int[5];
    public int[] popupY = new int[5];

    /**
     * Replaces the shared static image arrays, so images loaded by an earlier instance are
     * dropped.
     */
    public StageView() {
        this.map = new TileMap(128, 160);
        this.imageLoader = new ImageCache();
        images = new Image[GameConstants.IMAGE_COUNT];
        imageNeeded = new boolean[GameConstants.IMAGE_COUNT];
    }

    /**
     * Adds a load step only when the image was neither marked nor loaded, so repeat calls cost
     * nothing: on a fresh level requireImage(0) adds 2 (images 0 and 1) and a second call adds 0.
     * The id must be 0 to 12.
     */
    private void requireImage(short id) {
        if (!imageNeeded[id] && images[id] == null) {
            stepCount++;
        }
        imageNeeded[id] = true;

        // Image 0 always brings image 1 with it, and image 6 brings image 5.
        if (id == 0) {
            if (!imageNeeded[id + 1] && images[id + 1] == null) {
                stepCount++;
            }
            imageNeeded[id + 1] = true;
        } else if (id == 6) {
            if (!imageNeeded[id - 1] && images[id - 1] == null) {
                stepCount++;
            }
            imageNeeded[id - 1] = true;
        }
    }

    public void release() {
        sprites = null;
        // The null check makes a second release call leave the map alone.
        if (map != null) {
            map.release();
            map = null;
        }
    }

    /**
     * The order matters: the map loads first so its counts can be copied, flags are cleared before
     * buildObjects marks this level's images, and only then are unneeded images freed. Images
     * already cached and still needed add no load step.
     */
    public void load(int level) {
        focusIndex = -1;
        map.loadLevel(level);

        sortKey = map.sortKey;
        threshold = map.threshold;
        depth = map.depth;
        gridSize = map.gridSize;
        groupCount = map.groupCount;
        stepCount = map.stepCount;

        // Clear every mark so only images marked by this level's objects count.
        for (int i = 0; i < GameConstants.IMAGE_COUNT; i++) {
            imageNeeded[i] = false;
        }

        buildObjects();

        // Drop cached images the new level does not mark, keeping those it reuses.
        for (int i = 0; i < GameConstants.IMAGE_COUNT; i++) {
            if (!imageNeeded[i]
                    && images[i] != null) {
                images[i] = null;
            }
        }
    }

    /**
     * Maps one progress value to one load step. Example: map.stepCount 20 and 3 images to fetch
     * give stepCount 23; progress 0 to 2 each load an image, 3 to 22 call map.stepAt(0) to
     * map.stepAt(19), and 23 or more does nothing.
     */
    public void updateProgress(int progress) {
        if (progress < 0) {
            return;
        }

        if (progress < stepCount - map.stepCount) {
            for (int i = 0; i < GameConstants.IMAGE_COUNT; i++) {
                // Loads the lowest-indexed missing image rather than one chosen by progress, so
                // each call fetches exactly one until none remain.
                if (imageNeeded[i]
                        && images[i] == null) {
                    // The resource name is the decimal index, for example 7 for image 7.
                    images[i] = imageLoader.load(i + "");
                    return;
                }
            }
        } else if (progress < stepCount) {
            map.stepAt(progress - (stepCount - map.stepCount));
        }
    }

    public void render(Graphics g, int cameraX, int cameraY, int viewWidth) {
        map.draw(g, cameraX, cameraY, viewWidth);
    }

    /**
     * Returns false if any tile under the player's bounds is type 1 or 8, and an activeIndex of 0
     * skips the check. Bounds are read as {x, y, width, height}.
     */
    public boolean isPathClear() {
        if (Player.activeIndex == 0) {
            return true;
        }

        int[] bounds = Player.unit.getBounds();

        // Shift binds looser than + and -, so the last tile is (x + width - 1) >> shiftX: x 10 and
        // width 16 cover pixels 10 to 25, tiles 0 to 1.
        for (int x = bounds[0] >> shiftX; x <= bounds[0] + bounds[2] - 1 >> shiftX; x++) {
            for (int y = bounds[1] >> shiftY; y <= bounds[1] + bounds[3] - 1 >> shiftY; y++) {
                tileType = map.tileAt(x, y);
                if (tileType == 1 || tileType == 8) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Shortens a move of up to limit pixels in direction 0 to 3 so the bounds stop before a
     * blocking tile. The strip of depth limit beside that side is scanned, and each tile of type
     * 1, or of type 8 when tileCost is 0, lowers the result to the gap between the bounds' edge
     * and that tile. Null bounds or any other direction return limit unchanged.
     */
    public int clampDistance(int[] bounds, int direction, int limit, byte tileCost) {
        if (bounds == null) {
            return limit;
        }

        sweepLimit = limit;

        switch (direction) {
            case 0: // UP
                sweepLeft = bounds[0];
                sweepRight = bounds[0] + bounds[2];
                sweepTop = bounds[1] - limit;
                sweepBottom = bounds[1];
                break;
            case 1: // RIGHT
                sweepLeft = bounds[0] + bounds[2];
                sweepRight = bounds[0] + bounds[2] + limit;
                sweepTop = bounds[1];
                sweepBottom = bounds[1] + bounds[3];
                break;
            case 2: // DOWN
                sweepLeft = bounds[0];
                sweepRight = bounds[0] + bounds[2];
                sweepTop = bounds[1] + bounds[3];
                sweepBottom = bounds[1] + bounds[3] + limit;
                break;
            case 3: // LEFT
                sweepLeft = bounds[0] - limit;
                sweepRight = bounds[0];
                sweepTop = bounds[1];
                sweepBottom = bounds[1] + bounds[3];
                break;
            default:
                return limit;
        }

        // Every tile in the strip is checked and the smallest limit kept, so scan order does not
        // change the result.
        for (int x = sweepLeft >> shiftX; x <= sweepRight - 1 >> shiftX; x++) {
            for (int y = sweepTop >> shiftY; y <= sweepBottom - 1 >> shiftY; y++) {
                tileType = map.tileAt(x, y);
                if (tileType == 1
                        || (tileCost == 0 && tileType == 8)) {
                    switch (direction) {
                        case 0:
                            // Up: with y 48 and limit 8 the strip is 40 to 48; a blocking tile 2
                            // (pixels 32 to 47) gives 8 - (48 - 40) = 0.
                            sweepLimit = Math.min(sweepLimit, limit - ((y + 1 << shiftY) - sweepTop));
                            break;
                        case 1:
                            // Right: with x 10, width 16 and limit 8 the strip is 26 to 34; a
                            // blocking tile 2 starting at pixel 32 gives 8 - (34 - 32) = 6, moving
                            // the right edge from 26 to 32.
                            sweepLimit = Math.min(sweepLimit, limit - (sweepRight - (x << shiftX)));
                            break;
                        case 2:
                            // Down mirrors right, measuring from the bounds' bottom to the tile's
                            // top edge.
                            sweepLimit = Math.min(sweepLimit, limit - (sweepBottom - (y << shiftY)));
                            break;
                        case 3:
                            // Left mirrors up, measuring from the bounds' left edge to the tile's
                            // right edge.
                            sweepLimit = Math.min(sweepLimit, limit - ((x + 1 << shiftX) - sweepLeft));
                            break;
                    }
                }
            }
        }

        return sweepLimit;
    }

    /**
     * Draws the focused sprite's animation moving across the 128-pixel width as tickCount runs
     * from 0 to stepCount. stepCount must be nonzero and focusIndex valid. The image is at index
     * activeIndex * 2, and nothing is drawn until it is loaded.
     */
    public void drawSelection(Graphics g, int r, int p, int tickCount) {
        if (images[(Player.activeIndex << 1)] == null) {
            return;
        }

        // The clip is one frame wide, centred on x = 128 * tickCount / stepCount and resting on y
        // 80. Example: tickCount 4, stepCount 8 and a 16-pixel frame give x 64 - 8 = 56.
        g.setClip(128 * tickCount / stepCount - (sprites[focusIndex].width >> 1), 80 - sprites[focusIndex].height,
                sprites[focusIndex].width, sprites[focusIndex].height);

        // Shifting the sheet left by tickCount % 3 frame widths picks one of three frames, and
        // drawing it two heights above 80 puts its second row in the clip; tick 4 shows sheet
        // column 16 at x 56.
        g.drawImage(images[(Player.activeIndex << 1)],
                128 * tickCount / stepCount - (sprites[focusIndex].width >> 1) - tickCount % 3 * sprites[focusIndex].width,
                80 - (sprites[focusIndex].height << 1),
                20); // Graphics.TOP | Graphics.LEFT
    }

    /**
     * Turns each map object, in map order, into a Zone, a Dialog event or a sprite, applying its
     * properties while the counter for that item still points at it; the counter grows only
     * afterwards.
     */
    private void buildObjects() {
        spriteCount = 0;
        // The ten extra slots hold the spare type-60 units added after the level sprites.
        sprites = new Unit[map.objectCount + 10];

        zoneCount = 0;
        zones = new Zone[map.objectCount];

        maxIndexes = new int[groupCount];

        for (int i = 0; i < map.objectCount; i++) {
            if (map.objectTypes[i] == GameConstants.OBJECT_ZONE) {
                zones[zoneCount] = new Zone();
                zones[zoneCount].spawnX = map.spawnXs[i];
                zones[zoneCount].spawnY = map.spawnYs[i];

                // Properties go to zones[zoneCount], so zoneCount must not change until all of
                // them are applied.
                for (int j = 0; j < map.childCounts[i]; j++) {
                    applyProperty(i, j);
                }

                zoneCount++;
            } else if (map.objectTypes[i] == GameConstants.OBJECT_FOCUS) {
                // A focus object is kept only when its first property equals
                // BattleScreen.modeParam; other focus objects add nothing.
                if (map.props[i][0] == BattleScreen.modeParam) {
                    focusIndex = spriteCount;

                    // The player's existing unit is reused, taking its action as default mode and
                    // its side as variant; otherwise a fresh type-0 unit in state 0 is made.
                    if (Player.unit != null) {
                        sprites[spriteCount] = Player.unit;
                        sprites[spriteCount].defaultMode = sprites[spriteCount].action;
                        sprites[spriteCount].variant = sprites[spriteCount].side;
                    } else {
                        sprites[spriteCount] = new Unit((short) 0);
                        sprites[spriteCount].state = 0;
                        ActionTable.assignFigures(sprites[spriteCount]);
                    }

                    // Image 0 also marks image 1.
                    requireImage((short) 0);
                    requireImage((short) 2);
                    sprites[spriteCount].spawnX = map.spawnXs[i];
                    sprites[spriteCount].spawnY = map.spawnYs[i];

                    // Keeps maxIndexes[flagA] one above the highest facing seen; facings 0 and 3
                    // in group 1 leave 4.
                    if (sprites[spriteCount].facing >= maxIndexes[sprites[spriteCount].flagA]) {
                        maxIndexes[sprites[spriteCount].flagA] = sprites[spriteCount].facing + 1;
                    }

                    spriteCount++;
                }
            } else if (map.objectTypes[i] == GameConstants.OBJECT_DIALOG) {
                // Stage events are handed to Dialog as soon as they are built and are not kept here.
                tempGroup = new Entity();

                for (int j = 0; j < map.childCounts[i]; j++) {
                    applyProperty(i, j);
                }

                Dialog.addEvent(tempGroup);

                tempGroup = null;
            } else if (kindOf(map.objectTypes[i]) == 9) {
                sprites[spriteCount] = new Unit(map.objectTypes[i]);
                sprites[spriteCount].state = 9;
                sprites[spriteCount].spawnX = map.spawnXs[i];
                sprites[spriteCount].spawnY = map.spawnYs[i];

                for (int j = 0; j < map.childCounts[i]; j++) {
                    applyProperty(i, j);
                }

                spriteCount++;
            } else {
                sprites[spriteCount] = new Unit(map.objectTypes[i]);
                sprites[spriteCount].state = kindOf(map.objectTypes[i]);
                sprites[spriteCount].spawnX = map.spawnXs[i];
                sprites[spriteCount].spawnY = map.spawnYs[i];

                // Figures are assigned before properties so a PROP_STEP entry can reassign them.
                ActionTable.assignFigures(sprites[spriteCount]);

                // The object type doubles as the image id; only types 0 and 2 to 9 reach this
                // branch, all within the 13 images.
                requireImage(map.objectTypes[i]);

                for (int j = 0; j < map.childCounts[i]; j++) {
                    applyProperty(i, j);
                }

                if (sprites[spriteCount].facing >= maxIndexes[sprites[spriteCount].flagA]) {
                    maxIndexes[sprites[spriteCount].flagA] = sprites[spriteCount].facing + 1;
                }

                spriteCount++;
            }
        }

        // ensureSelection needs the built sprites, sortSprites moves them and re-picks focusIndex,
        // and the spares come last so sorting leaves them out.
        ensureSelection();

        map.finishLoad();

        markExtraImages();

        sortSprites();

        linkZones();

        for (int i = 0; i < spriteCount; i++) {
            sprites[i].update();
        }

        // Spares fill the ten slots past spriteCount with fixed stats; spriteCount itself does not
        // grow.
        for (int i = spriteCount; i < spriteCount + 10; i++) {
            sprites[i] = new Unit((short) 60);
            sprites[i].defaultMode = 0;
            sprites[i].update();

            sprites[i].health = 3;
            sprites[i].speed = 1;
            sprites[i].flagA = 0;
            sprites[i].facing = 1;
            sprites[i].cooldown = 8;
        }
    }

    private void ensureSelection() {
        // Falls back to the first sprite of type 0 or 2 and puts it in state 0. The level needs a
        // focus object or such a sprite, because focusIndex is used as an index right after.
        if (focusIndex == -1) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].type == 0
                        || sprites[i].type == 2) {
                    focusIndex = i;
                    sprites[i].state = 0;
                    break;
                }
            }
        }
        sprites[focusIndex].phase = 0;
    }

    private void markExtraImages() {
        // Images 10 to 12 are marked on every level, so load never frees them.
        requireImage((short) 10);
        requireImage((short) 11);
        requireImage((short) 12);
    }

    /**
     * Rewrites each zone's parentId from a zone id to the array index of the first zone with that
     * id; ids {5, 9} and a parent of 5 give 0. A parentId matching no zone stays as it was, and
     * ids are never changed, so earlier rewrites do not affect later searches.
     */
    private void linkZones() {
        for (int i = 0; i < zoneCount; i++) {
            short search = 0;
            while (zones[i].parentId != zones[search].id) {
                if (++search == zoneCount) {
                    break;
                }
            }
            if (search != zoneCount) {
                zones[i].parentId = search;
            }
        }
    }

    /**
     * Orders the level sprites by spawnX or spawnY with a pairwise exchange sort, O(n²)
     * comparisons; sprites with equal keys may swap order.
     */
    private void sortSprites() {
        if (sortKey >= threshold) {
            for (int i = 0; i < spriteCount - 1; i++) {
                for (int j = i + 1; j < spriteCount; j++) {
                    if (sprites[i].spawnX > sprites[j].spawnX) {
                        Unit tmp = sprites[i];
                        sprites[i] = sprites[j];
                        sprites[j] = tmp;
                    }
                }
            }
        } else {
            for (int i = 0; i < spriteCount - 1; i++) {
                for (int j = i + 1; j < spriteCount; j++) {
                    if (sprites[i].spawnY > sprites[j].spawnY) {
                        Unit tmp = sprites[i];
                        sprites[i] = sprites[j];
                        sprites[j] = tmp;
                    }
                }
            }
        }

        // Sorting moves sprites, so the focus is re-bound to the first sprite now in state 0.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state == 0) {
                focusIndex = i;
                break;
            }
        }
    }

    /**
     * Groups object types: 0 and 2 to 5 give 2, 6 and 7 give 1, 9 gives 3, 8 gives 4, and every
     * other type gives 9.
     */
    public byte kindOf(short objType) {
        if (objType == 0
                || objType == 2
                || objType == 3
                || objType == 4
                || objType == 5) {
            return 2;
        } else if (objType == 7
                || objType == 6) {
            return 1;
        } else if (objType == 9) {
            return 3;
        } else if (objType == 8) {
            return 4;
        } else {
            return 9;
        }
    }

    /**
     * Applies property propIdx of object objIdx, reading props, ids or values depending on the
     * key. Keys that check the object type write to zones[zoneCount] or tempGroup for zones and
     * dialogs; every other write goes to sprites[spriteCount]. Unmatched keys are ignored.
     */
    private void applyProperty(int objIdx, int propIdx) {
        switch (map.propTypes[objIdx][propIdx]) {
            case GameConstants.PROP_ID:
                if (map.objectTypes[objIdx] == GameConstants.OBJECT_ZONE) {
                    zones[zoneCount].id = map.props[objIdx][propIdx];
                } else if (map.objectTypes[objIdx] == GameConstants.OBJECT_DIALOG) {
                    tempGroup.id = map.props[objIdx][propIdx];
                } else {
                    sprites[spriteCount].phase = map.props[objIdx][propIdx];
                }
                break;
            case GameConstants.PROP_PARENT:
                if (map.objectTypes[objIdx] == GameConstants.OBJECT_ZONE) {
                    zones[zoneCount].parentId = map.props[objIdx][propIdx];
                } else if (map.objectTypes[objIdx] == GameConstants.OBJECT_DIALOG) {
                    tempGroup.parentId = map.props[objIdx][propIdx];
                } else {
                    sprites[spriteCount].defaultPhase = map.props[objIdx][propIdx];
                }
                break;
            case GameConstants.PROP_DEFAULT_MODE:
                sprites[spriteCount].defaultMode = map.ids[objIdx][propIdx];
                break;
            case GameConstants.PROP_STEP:
                sprites[spriteCount].step = map.ids[objIdx][propIdx];

                // The figures depend on step, so they are reassigned after every step change.
                ActionTable.assignFigures(sprites[spriteCount]);
                break;
            case GameConstants.PROP_SLOT:
                sprites[spriteCount].slot = map.ids[objIdx][propIdx];
                break;
            case GameConstants.PROP_VALUE:
                if (map.objectTypes[objIdx] == GameConstants.OBJECT_ZONE) {
                    zones[zoneCount].argument = map.values[objIdx][propIdx];
                } else if (map.objectTypes[objIdx] == GameConstants.OBJECT_DIALOG) {
                    tempGroup.argument = map.values[objIdx][propIdx];
                } else {
                    sprites[spriteCount].mover.argument = map.values[objIdx][propIdx];
                }
                break;
            case GameConstants.PROP_BOUNDS_3:
                sprites[spriteCount].bounds[3] = map.values[objIdx][propIdx];
                break;
            case GameConstants.PROP_BOUNDS_2:
                sprites[spriteCount].bounds[2] = map.values[objIdx][propIdx];
                break;
            case GameConstants.PROP_COMMAND:
                if (map.objectTypes[objIdx] == GameConstants.OBJECT_ZONE) {
                    zones[zoneCount].command = map.ids[objIdx][propIdx];
                } else if (map.objectTypes[objIdx] == GameConstants.OBJECT_DIALOG) {
                    tempGroup.command = map.ids[objIdx][propIdx];
                } else {
                    sprites[spriteCount].mover.command = map.ids[objIdx][propIdx];
                }
                break;
            case GameConstants.PROP_REQUIREMENT:
                if (map.objectTypes[objIdx] == GameConstants.OBJECT_ZONE) {
                    zones[zoneCount].requirement = map.values[objIdx][propIdx];
                } else if (map.objectTypes[objIdx] == GameConstants.OBJECT_DIALOG) {
                    tempGroup.requirement = map.values[objIdx][propIdx];
                } else {
                    sprites[spriteCount].mover.requirement = map.values[objIdx][propIdx];
                }
                break;
            case GameConstants.PROP_FLAG:
                if (map.objectTypes[objIdx] == GameConstants.OBJECT_ZONE) {
                    zones[zoneCount].flag = map.props[objIdx][propIdx];
                } else if (map.objectTypes[objIdx] == GameConstants.OBJECT_DIALOG) {
                    tempGroup.flag = map.props[objIdx][propIdx];
                } else {
                    sprites[spriteCount].mover.flag = map.props[objIdx][propIdx];
                }
                break;
            default:
        }
    }
}
