/*
 * Runs the in-game screen as a state machine over states 40 to 47. update() applies a queued
 * pendingState once per frame by calling that state's begin routine, and tick(), render() and the
 * key handlers then dispatch on the current state. A request below 40 is passed out to
 * game.nextState. In field play each tick snapshots positions and then, in order, moves the focus
 * sprite from held keys, runs monster AI, aggro and pairwise collision checks, and recenters the
 * camera. Hits go through tryAttack or applyHit into changeHp, which can fire scripted commands
 * through runScriptEvent. saveState and loadState pack progress into GameCanvas.saveBytes.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    /**
     * Owning canvas. The shared stateTimer, frameCounter, postAction counter, fonts and text
     * scroller used by every state live on it.
     */
    GameCanvas game;
    int idleTicks;
    /**
     * Requested next state. A value of 40 or more is applied by update() on the next frame. A
     * value below 40 is copied to game.nextState at the end of tick() and then overwritten with
     * the current state.
     */
    protected int pendingState;
    /**
     * previousState is what lets the message and name panel states return to the state that opened
     * them.
     */
    protected int state, previousState;
    StageView stage;
    Dialog hud;

    /**
     * Taken from the target of script command -3 when a new stage is requested. It is -1 when a
     * saved game is continued.
     */
    public static int modeParam;
    /**
     * Stage number passed to stage.load and stored in saveBytes[1]. While it is 0, the fire key
     * never starts an attack.
     */
    public static byte mode;
    public boolean active;
    public int cursorPos;

    private int[] visibleIndices;          // indices of on-screen sprites (sorted)
    private int visibleCount;
    public byte keyFlags;                  // bitmask: bit0=up, bit1=right, bit2=down, bit3=left
    private int scriptIndex;               // active dialogue/script index
    private int scriptStep;                // current text segment within dialogue
    private int eventIndex;                // event handed to the hud once the dialogue ends
    private int bottomBarHeight;           // height of the text box drawn at screen bottom
    private int[] movingBounds;            // bounds of the sprite being moved
    private int spareTimer;
    private int frame;
    private int moveX, moveY;              // per-axis step of the current move
    private int cooldown;
    /**
     * Only raiseSkillLevel raises it. canUseAbility compares it with the upper bits of a
     * requirement.
     */
    public static byte skillLevel;         // highest script progress reached
    /**
     * State chosen at the end of loading, either 46 or 41, and applied once the fade-in finishes.
     */
    public byte afterLoadState;
    public static boolean firePressed;     // set while the fire key was pressed this frame
    /**
     * One buffer that every computeHitBox call overwrites, so a returned box has to be used before
     * the next call.
     */
    private int[] hitBox;                  // [x, y, w, h]
    /**
     * Scratch values of tryAttack and applyHit, kept as fields and not locals.
     */
    private int randomRoll;
    private int damage;
    public String message;
    /**
     * Counts down once per renderWorld call in drawMessage. Script commands and bonuses set it to
     * 10, so a message stays on screen for 10 drawn frames.
     */
    public int messageTimer;
    private int flashTimer;                // level-up flash countdown
    private int nameIndex;
    /**
     * Stage-title banner countdown. Command -19 sets it to 30, and it drops by one per tick in
     * states 41 and 46.
     */
    public int transitionTimer;
    public int levelIndex;
    public int phase;
    /**
     * viewX and viewY are the top-left of the 128 x 160 view in world pixels, clamped to
     * 0..maxViewX and 0..maxViewY.
     */
    public int viewX, viewY, lastViewX, lastViewY, maxViewX, maxViewY;
    /**
     * While shakeTimer runs, shakeOffset alternates between +2 and -2 and shifts the drawn world
     * sideways.
     */
    public int shakeTimer, shakeOffset;

    /**
     * Starts with pendingState 40, so the first update() begins loading. A continued game takes
     * mode and skillLevel from the save only when saveBytes[1] is not -1. Otherwise it starts
     * fresh at mode 0.
     */
    public BattleScreen(GameCanvas owner) {
        game = owner;
        // Both start at -1, so update() sees a difference from pendingState 40 on the first frame.
        previousState = -1;
        state = -1;
        pendingState = 40;
        hud = new Dialog(this);
        keyFlags = 0;
        shakeTimer = 0;

        bottomBarHeight = 36;
        // The same test appears in updateLoad, which then reads the rest of the save through
        // loadState.
        if (game.continueChosen && game.saveBytes[1] != -1) {
            mode = game.saveBytes[1];
            modeParam = -1;
            skillLevel = game.saveBytes[2];
        } else {
            mode = 0;
            modeParam = 0;
            skillLevel = 0;
        }

        active = true;
        firePressed = false;
        stage = new StageView();
        Player.init();
        hitBox = new int[4];
    }

    /**
     * Drops the stage, hud and visible list and releases Player data. The screen cannot be used
     * afterwards, because stage and hud are null.
     */
    public void dispose() {
        stage.release();
        stage = null;
        hud.clear();
        hud = null;
        visibleIndices = null;
        Player.release();
    }

    /**
     * Runs once per frame before tick(). Only requests of 40 or more are handled here. States 41
     * and 44 have no begin routine and are simply entered.
     */
    public void update() {
        if (pendingState != state && pendingState >= 40) {
            // Clearing held directions stops a key held in the old state from walking the focus
            // sprite in the new one.
            keyFlags = 0;
            game.frameCounter = 0;

            switch (pendingState) {
                case 40:
                    beginLoad();
                    break;
                case 42:
                    beginFade();
                    break;
                case 43:
                    beginFadeBars();
                    break;
                case 45:
                    beginMessage();
                    break;
                case 46:
                    resetEntities();
                    break;
                case 47:
                    beginNamePanel();
                    break;
            }

            // Recorded before the switch, so message (45) and name panel (47) can later set
            // pendingState back to it.
            previousState = state;
            state = pendingState;
        }
    }

    public void tick() {
        switch (state) {
            case 40:
                updateLoad();
                break;
            case 41:
                updateField();
                break;
            case 42:
                updateFade();
                break;
            case 43:
                updateFadeBars();
                break;
            case 44:
                returnToTitle();
                break;
            case 45:
                updateMessage();
                break;
            case 46:
                updateScene();
                break;
            case 47:
                updateNamePanel();
                break;
        }

        // Requests below 40 leave this screen. For example, key 10 sets -6 in field play, and this
        // step hands -6 to the game and restores pendingState so update() does not react to it.
        if (pendingState < 40) {
            game.nextState = pendingState;
            pendingState = state;
        }
    }

    /**
     * A state outside 40..47, such as the initial -1, draws nothing.
     */
    public void render(Graphics g) {
        switch (state) {
            case 40:
                renderLoad(g);
                break;
            case 41:
                renderField(g);
                break;
            case 42:
                renderWipe(g);
                break;
            case 43:
                renderEnding(g);
                break;
            case 44:
                renderBlack(g);
                break;
            case 45:
                renderMessage(g);
                break;
            case 46:
                renderScene(g);
                break;
            case 47:
                renderNamePanel(g);
                break;
        }
    }

    /**
     * Only field play (41), message boxes (45) and the name panel (47) react to key presses.
     */
    public void onKeyPressed(int key) {
        switch (state) {
            case 41:
                handleKeyAction(key);
                break;
            case 45:
                handleMessageKey(key);
                break;
            case 47:
                handleNamePanelKey(key);
                break;
        }
    }

    /**
     * Clears the same bit that handleKeyAction sets: key 2 bit 0, key 4 bit 3, key 6 bit 1 and key
     * 8 bit 2. Releases are ignored outside field play, and update() clears every bit on each
     * state change anyway.
     */
    public void onKeyReleased(int key) {
        if (state == 41) {
            switch (key) {
                case 2:
                    keyFlags &= ~1;
                    break;
                case 4:
                    keyFlags &= ~8;
                    break;
                case 6:
                    keyFlags &= ~2;
                    break;
                case 8:
                    keyFlags &= ~4;
                    break;
            }
        }
    }

    /**
     * Twelve frames of wipe come first. Phase -1 marks that no loading step has run yet.
     */
    private void beginLoad() {
        game.stateTimer = 12;
        phase = -1;
    }

    /**
     * stateTimer selects the stage. A positive value counts down the wipe-in, zero runs one
     * loading step per frame by phase, and a negative value fades the world in. The phases are: -1
     * loads the stage, 0..stepCount-1 report progress, stepCount binds the player, stepCount+1
     * sets the camera limits, stepCount+2 builds the visible list and stepCount+3 picks the next
     * state.
     */
    private void updateLoad() {
        if (game.stateTimer > 0) {
            game.stateTimer--;
        } else if (game.stateTimer == 0) {
            if (phase == -1) {
                hud.reset();
                stage.load(mode);
                phase = 0;
                return;
            }
            if (phase < stage.stepCount) {
                stage.updateProgress(phase++);
                return;
            }
            if (phase == stage.stepCount) {
                // Ten extra entries cover the spawn slots spriteCount..spriteCount+9, which
                // spawnEntity, resetEntities and buildVisibleList also use.
                visibleIndices = new int[stage.spriteCount + 10];
                // The player unit is bound, and the save or new-game data applied, only when no
                // unit exists yet. Loading a later stage through command -3 keeps the existing
                // unit.
                if (Player.unit == null) {
                    Player.unit = stage.sprites[stage.focusIndex];
                    if (game.continueChosen && game.saveBytes[1] != -1) {
                        loadState();
                    } else {
                        Player.newGame();
                    }
                }
                // Unfrozen on every load, so updateEncounter accepts input for the focus sprite
                // again.
                stage.sprites[stage.focusIndex].frozen = false;
                phase++;
                return;
            }
            if (phase == stage.stepCount + 1) {
                // Largest scroll offsets for the 128 x 160 view. Example: 40 columns with
                // shiftX 4 give 640 - 128 = 512.
                maxViewX = (stage.gridSize << stage.shiftX) - 128;
                maxViewY = (stage.depth << stage.shiftY) - 160;
                // Centers the view on the focus sprite and clamps it to the map. Example: posX 30
                // gives max(-34, 0) = 0, and posX 600 with maxViewX 512 gives 512.
                viewX = Math.min(Math.max(stage.sprites[stage.focusIndex].posX - 64, 0), maxViewX);
                viewY = Math.min(Math.max(stage.sprites[stage.focusIndex].posY - 80, 0), maxViewY);
                phase++;
                return;
            }
            if (phase == stage.stepCount + 2) {
                buildVisibleList();
                phase++;
                return;
            }
            if (phase == stage.stepCount + 3) {
                // hud.hasDueEvent() sends the loaded stage to state 46 instead of 41.
                if (hud.hasDueEvent()) {
                    afterLoadState = 46;
                } else {
                    afterLoadState = 41;
                }
                // The negative branch adds 2 per frame, -11, -9, -7, -5, -3, -1, so the odd start
                // lands exactly on -1 after five frames. An even start would step past -1 and
                // never switch state.
                game.stateTimer = -11;
            }
        } else if (game.stateTimer < 0) {
            game.stateTimer++;
            game.stateTimer++;
            if (game.stateTimer == -1) {
                pendingState = afterLoadState;
            }
        }
    }

    /**
     * Uses the same three stateTimer stages as updateLoad, so the picture always matches the
     * current loading step.
     */
    private void renderLoad(Graphics g) {
        if (game.stateTimer > 0) {
            Gfx.drawWipe(g, 0, 0, 128, 160, 0, game.stateTimer);
        } else if (game.stateTimer == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            g.setColor(0xFFFFFF);
            g.drawRect(12, 82, 104, 12);
            // Bar length is phase * 100 / (stepCount + 4) pixels. Phase never exceeds stepCount +
            // 3 here, so the bar stays under 100 px inside the 104 px frame. Example: stepCount 6
            // and phase 5 give 50 px. At phase -1 the bound is negative, so nothing is drawn.
            for (int i = 0; i < (phase * 100) / (stage.stepCount + 4); i++) {
                // Gives a triangle shading with a 64 px period. i 0 gives 0x40 + 128 = 0xC0, and i
                // 32 gives 0x40.
                int intensity = 0x40 + (Math.abs(32 - (i & 0x3F)) << 2);
                g.setColor(intensity, intensity, intensity);
                g.fillRect(14 + i, 84, 1, 9);
            }
            stage.drawSelection(g, 0, 0, phase);
        } else if (game.stateTimer < 0) {
            // The world behind the opening wipe has already been positioned by phases stepCount+1
            // and stepCount+2.
            renderWorld(g);
            Gfx.drawWipe(g, 0, 0, 128, 160, 0, game.stateTimer);
        }
    }

    /**
     * The order matters. Timers and the visible list come first, updateEntityTimers snapshots
     * prevX and prevY before anything moves, and movement and combat follow. The camera follows
     * the final positions, and firePressed is cleared last so one key press counts for exactly one
     * tick.
     */
    private void updateField() {
        if (transitionTimer > 0) {
            transitionTimer--;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
            // Even frames give 2 - 0 = 2 and odd frames give 2 - 4 = -2.
            shakeOffset = 2 - ((game.frameCounter % 2) << 2);
        } else {
            shakeOffset = 0;
        }
        hud.runDueEvent();
        buildVisibleList();
        updateEntityTimers();
        updateEncounter();
        updateEntities();
        updateCamera();
        firePressed = false;
    }

    /**
     * The banner opens, holds, then closes by transitionTimer. Values 29..23 show a clip strip
     * ending at y 80 that grows 2 px per tick with the text rising in it, 22..8 show the full
     * title at y 64, and 7..1 shrink the strip again. Example: timer 25 gives strip height 10 and
     * text top 70.
     */
    public void renderField(Graphics g) {
        renderWorld(g);
        renderStatusBar(g);
        if (transitionTimer > 0x16) {
            g.setClip(0, 0x50 - ((0x1E - transitionTimer) << 1), 128, (0x1E - transitionTimer) << 1);
            g.setFont(game.smallFont);
            // The shift binds after the subtraction, so x is (128 - width) / 2, which centers the
            // title.
            Gfx.drawOutlinedText(g, Strings.stageTitles[levelIndex], 128 - game.smallFont.stringWidth(Strings.stageTitles[levelIndex]) >> 1, 0x50 - ((0x1E - transitionTimer) << 1), 0x14, 0x218FE3, 0xFFFFFF);
        } else if (transitionTimer > 7) {
            g.setClip(0, 0, 128, 160);
            g.setFont(game.smallFont);
            Gfx.drawOutlinedText(g, Strings.stageTitles[levelIndex], 128 - game.smallFont.stringWidth(Strings.stageTitles[levelIndex]) >> 1, 64, 0x14, 0x218FE3, 0xFFFFFF);
        } else if (transitionTimer > 0) {
            g.setClip(0, 0x50 - (transitionTimer << 1), 128, transitionTimer << 1);
            g.setFont(game.smallFont);
            Gfx.drawOutlinedText(g, Strings.stageTitles[levelIndex], 128 - game.smallFont.stringWidth(Strings.stageTitles[levelIndex]) >> 1, 0x50 - (transitionTimer << 1), 0x14, 0x218FE3, 0xFFFFFF);
        }
    }

    /**
     * Direction keys register only while the focus action is 4 or less, so a held key is not
     * recorded during an attack (5) or death (6). The bit mapping matches onKeyReleased.
     */
    private void handleKeyAction(int action) {
        switch (action) {
            case 2:
                if (stage.sprites[stage.focusIndex].action <= 4) {
                    keyFlags |= 1;
                }
                break;
            case 4:
                if (stage.sprites[stage.focusIndex].action <= 4) {
                    keyFlags |= 8;
                }
                break;
            case 6:
                if (stage.sprites[stage.focusIndex].action <= 4) {
                    keyFlags |= 2;
                }
                break;
            case 8:
                if (stage.sprites[stage.focusIndex].action <= 4) {
                    keyFlags |= 4;
                }
                break;
            case 5:
                // An attack needs the focus idle or walking, no pendingAction and any mode other
                // than 0, and a type 2 sprite also fires a spawned sprite. firePressed is set even
                // when no attack starts. It stays true until the end of the next updateField,
                // which is when requirement bit 2 in canUseAbility reads it.
                if (stage.sprites[stage.focusIndex].pendingAction == 0 && mode != 0 && (stage.sprites[stage.focusIndex].action == 3 || stage.sprites[stage.focusIndex].action == 4)) {
                    stage.sprites[stage.focusIndex].action = 5;
                    if (stage.sprites[stage.focusIndex].type == 2) {
                        spawnEntity(stage.focusIndex, stage.sprites[stage.focusIndex].posX, stage.sprites[stage.focusIndex].posY, stage.sprites[stage.focusIndex].side);
                    }
                }
                firePressed = true;
                break;
            case 9:
                // Switching needs Player.abilityEnabled, which only command -16 or a loaded save
                // sets, and the focus sprite idle (3) or walking (4).
                if (Player.abilityEnabled && (stage.sprites[stage.focusIndex].action == 3 || stage.sprites[stage.focusIndex].action == 4)) {
                    // switchCharacter runs only when stage.isPathClear(); otherwise message 7 is
                    // shown instead.
                    if (stage.isPathClear()) {
                        Player.switchCharacter();
                        // Sets the same effect 12 for 4 ticks that setEffect would.
                        stage.sprites[stage.focusIndex].effectType = 12;
                        stage.sprites[stage.focusIndex].effectTimer = 4;
                    } else {
                        messageTimer = 10;
                        message = Strings.messages[7];
                    }
                }
                break;
            case 10:
                // Below 40, so tick() passes -6 on to the game instead of changing this screen's
                // state.
                pendingState = -6;
                break;
        }
    }

    /**
     * Each row of ActionTable.table[scriptIndex] is one text segment. Column 1 indexes
     * Strings.actionTexts and column 0 a speaker label, or -1 for none. game.postAction counts
     * advance-key presses for the current segment.
     */
    private void beginMessage() {
        game.textScroller.setSize(108, 32);
        game.textScroller.setFont(game.menuFont);
        game.postAction = 0;
        scriptStep = 0;
        game.textScroller.setText(Strings.actionTexts[ActionTable.table[scriptIndex][scriptStep][1]]);
    }

    /**
     * A segment ends once the press count reaches textScroller.getLength(). The next segment then
     * loads with the count reset, and after the last segment the stored event goes to the hud.
     */
    private void updateMessage() {
        if (game.postAction >= game.textScroller.getLength()) {
            if (scriptStep < ActionTable.table[scriptIndex].length - 1) {
                scriptStep++;
                game.postAction = 0;
                game.textScroller.setText(Strings.actionTexts[ActionTable.table[scriptIndex][scriptStep][1]]);
            } else {
                if (eventIndex < 20) {
                    hud.handleEvent(eventIndex);
                }
                // Returns to the state that was current when 45 was applied. Re-entering 46 runs
                // resetEntities again, which clears the spawn slots.
                pendingState = previousState;
            }
        }
    }

    private void renderMessage(Graphics g) {
        renderWorld(g);

        g.setClip(0, 0, 128, 160);

        if (ActionTable.table[scriptIndex][scriptStep][0] != -1) {
            g.setFont(game.menuFont);
            // The label panel sits directly above the text box, and its width is the label width
            // plus 4 px of padding.
            Gfx.drawPanel(g, 0, 160 - bottomBarHeight - 16, game.menuFont.stringWidth(Strings.labels[ActionTable.table[scriptIndex][scriptStep][0]]) + 4, 16);
            g.drawString(Strings.labels[ActionTable.table[scriptIndex][scriptStep][0]], 2, 160 - bottomBarHeight - 14, Graphics.TOP | Graphics.LEFT);
        }

        Gfx.drawPanel(g, 0, 160 - bottomBarHeight, 128, bottomBarHeight);
        // Text is drawn only while presses remain, so for the frame after the last press the box
        // stays empty until update() switches state.
        if (game.postAction < game.textScroller.getLength()) {
            game.textScroller.draw(g, 2, 160 - bottomBarHeight + 2, 0x905028, game.postAction);
        }

        g.setColor(0xFF);
        g.fillArc(112, 144, 16, 16, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawString("5", 120, 147, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Both key 5 and key 11 advance the text. The name panel accepts only key 5.
     */
    private void handleMessageKey(int action) {
        switch (action) {
            case 5:
            case 11:
                game.postAction++;
                break;
        }
    }

    /**
     * Action 0 marks a spawn slot as free for spawnEntity, so this empties all ten of them.
     */
    private void resetEntities() {
        for (int i = stage.spriteCount; i < stage.spriteCount + 10; i++) {
            stage.sprites[i].action = 0;
        }
    }

    /**
     * Scripted scene. While the banner runs nothing moves. Afterwards, walking sprites with a zone
     * target head for that zone's spawn point, and each arrival may run the zone's script before
     * moving on to the next zone. There is no player input, and recoverTimer and pendingAction
     * stay paused.
     */
    private void updateScene() {
        if (transitionTimer > 0) {
            transitionTimer--;
        } else {
            hud.runDueEvent();
            buildVisibleList();
            updateEntityTimers();
            int index = visibleCount - 1;
            while (index >= 0) {
                int unitIndex = visibleIndices[index];
                if (stage.sprites[unitIndex].action == 4 && stage.sprites[unitIndex].nextPhase > -1) {
                    // moveEntity returns false only when the sprite stands exactly on the zone's
                    // spawn point, that is, when it has arrived.
                    if (!moveEntity(unitIndex, stage.zones[stage.sprites[unitIndex].nextPhase].spawnX, stage.zones[stage.sprites[unitIndex].nextPhase].spawnY, stage.sprites[unitIndex].cooldown)) {
                        // Requirement kind 1 is needed, the same kind a touch trigger uses in
                        // triggerEvent.
                        if (canUseAbility(stage.zones[stage.sprites[unitIndex].nextPhase].requirement, 0x00000001)) {
                            runScriptEvent(stage.zones[stage.sprites[unitIndex].nextPhase], resolveTarget(stage.zones[stage.sprites[unitIndex].nextPhase], unitIndex, 0xFFFFFFFF), 0xFFFFFFFF);
                        }
                        // parentId is used directly as the next index into stage.zones, which
                        // chains a path. Once the value is -1, the test above skips the sprite.
                        stage.sprites[unitIndex].nextPhase = stage.zones[stage.sprites[unitIndex].nextPhase].parentId;
                    }
                }
                index--;
            }
            updateCamera();
        }
    }

    private void renderScene(Graphics g) {
        renderWorld(g);

        g.setColor(0);
        g.setClip(0, 0, 128, 160);

        // Same banner as renderField, without the status bar.
        if (transitionTimer > 0x16) {
            g.setClip(0, 0x50 - ((0x1E - transitionTimer) << 1), 128, (0x1E - transitionTimer) << 1);
            g.setFont(game.smallFont);
            Gfx.drawOutlinedText(g, Strings.stageTitles[levelIndex], 128 - game.smallFont.stringWidth(Strings.stageTitles[levelIndex]) >> 1, 0x50 - ((0x1E - transitionTimer) << 1), 0x14, 0x218FE3, 0xFFFFFF);
        } else if (transitionTimer > 7) {
            g.setFont(game.smallFont);
            Gfx.drawOutlinedText(g, Strings.stageTitles[levelIndex], 128 - game.smallFont.stringWidth(Strings.stageTitles[levelIndex]) >> 1, 64, 0x14, 0x218FE3, 0xFFFFFF);
        } else if (transitionTimer > 0) {
            g.setClip(0, 0x50 - (transitionTimer << 1), 128, transitionTimer << 1);
            g.setFont(game.smallFont);
            Gfx.drawOutlinedText(g, Strings.stageTitles[levelIndex], 128 - game.smallFont.stringWidth(Strings.stageTitles[levelIndex]) >> 1, 0x50 - (transitionTimer << 1), 0x14, 0x218FE3, 0xFFFFFF);
        }
    }

    /**
     * The character text picked by command -21 is shown in an 80 x 80 scroller, and the press
     * count starts from zero.
     */
    private void beginNamePanel() {
        game.postAction = 0;
        game.textScroller.setSize(80, 80);
        game.textScroller.setFont(game.menuFont);
        game.textScroller.setText(Strings.characterNames[nameIndex]);
    }

    /**
     * Only timers run, so the world stays still, and recoverTimer does not count down because the
     * state is not 41.
     */
    private void updateNamePanel() {
        if (game.postAction >= game.textScroller.getLength()) {
            pendingState = previousState;
        }
        updateEntityTimers();
    }

    /**
     * The panel and the "5" prompt circle are drawn over the frozen world.
     */
    private void renderNamePanel(Graphics g) {
        renderWorld(g);

        g.setClip(0, 0, 128, 160);

        g.setFont(game.menuFont);
        Gfx.drawPanel(g, 16, 40, 96, 80);
        g.setColor(0xFF);
        g.fillArc(96, 0x68, 16, 16, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawString("5", 104, 107, Graphics.TOP | Graphics.HCENTER);
        game.textScroller.draw(g, 24, 40, 0x905028, game.postAction);
    }

    private void handleNamePanelKey(int action) {
        switch (action) {
            case 5:
                game.postAction++;
                break;
        }
    }

    /**
     * Eight frames of closing bars lead to the black state 44. updateEncounter starts this when
     * the focus sprite is dead.
     */
    private void beginFade() {
        game.stateTimer = 8;
    }

    private void updateFade() {
        if (game.stateTimer > 0) {
            game.stateTimer--;
            if (game.stateTimer == 0) {
                // State 44's tick then calls returnToTitle.
                pendingState = 44;
            }
        }
    }

    private void renderWipe(Graphics g) {
        g.setColor(0);
        // Each bar grows 10 px per frame as stateTimer drops from 8, so both reach 80 px and meet
        // at 0.
        g.fillRect(0, 0, 128, (8 - game.stateTimer) * 10);
        g.fillRect(0, 160 - ((8 - game.stateTimer) * 10), 128, (8 - game.stateTimer) * 10);
    }

    /**
     * Ending sequence, started by command -2. stateTimer climbs from -8 while bars close, then
     * jumps to 20 for the end text, then falls to 0 and state 44.
     */
    private void beginFadeBars() {
        game.stateTimer = -8;
    }

    private void updateFadeBars() {
        if (game.stateTimer > 0) {
            game.stateTimer--;
            if (game.stateTimer == 0) {
                pendingState = 44;
            }
        } else if (game.stateTimer < 0) {
            game.stateTimer++;
            if (game.stateTimer == 0) {
                // This happens in the same tick that reaches 0, so renderEnding never sees 0 and
                // goes straight from bars to text.
                game.stateTimer = 20;
            }
        }
    }

    private void renderEnding(Graphics g) {
        if (game.stateTimer < 0) {
            g.setColor(0);
            // Bars are (8 + stateTimer) * 10 px. Example: -8 gives 0 and -1 gives 70 each.
            g.fillRect(0, 0, 128, (8 + game.stateTimer) * 10);
            g.fillRect(0, 0xA0 - ((8 + game.stateTimer) * 10), 128, (8 + game.stateTimer) * 10);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xFFFFFF);
            g.drawString("~ The End ~", 64, 80, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Sets game.nextState directly, without going through pendingState, and marks the game as not
     * started.
     */
    private void returnToTitle() {
        game.gameStarted = false;
        game.nextState = -5;
    }

    private void renderBlack(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    public void updateEncounter() {
        // The fade to state 42 starts only once the focus sprite has both hp 0 and action 0.
        if (stage.sprites[stage.focusIndex].hp == 0 && stage.sprites[stage.focusIndex].action == 0) {
            pendingState = 42;
        } else if (!stage.sprites[stage.focusIndex].frozen) {
            // A frozen focus sprite ignores held keys but can still be hit.
            updatePlayerMovement();
        }
    }

    /**
     * Only one direction acts per tick, in the priority up (bit 0), down (bit 2), right (bit 1),
     * left (bit 3). An idle sprite first faces the key's side and starts walking. A walking sprite
     * then steps by its cooldown field in that direction.
     */
    public void updatePlayerMovement() {
        // With no direction held, a walking focus sprite goes back to idle, and an attacking one
        // is left alone.
        if ((keyFlags & 0x0F) == 0) {
            if (stage.sprites[stage.focusIndex].action == 4) {
                stage.sprites[stage.focusIndex].action = 3;
            }
        } else if ((keyFlags & 1) == 1) {
            if (stage.sprites[stage.focusIndex].action == 3) {
                if (stage.sprites[stage.focusIndex].side != 0) {
                    stage.sprites[stage.focusIndex].side = 0;
                }
                stage.sprites[stage.focusIndex].action = 4;
            }
            if (stage.sprites[stage.focusIndex].action == 4) {
                moveEntity(stage.focusIndex, stage.sprites[stage.focusIndex].posX, stage.sprites[stage.focusIndex].posY - stage.sprites[stage.focusIndex].cooldown, stage.sprites[stage.focusIndex].cooldown);
            }
        } else if ((keyFlags & 4) == 4) {
            if (stage.sprites[stage.focusIndex].action == 3) {
                if (stage.sprites[stage.focusIndex].side != 2) {
                    stage.sprites[stage.focusIndex].side = 2;
                }
                stage.sprites[stage.focusIndex].action = 4;
            }
            if (stage.sprites[stage.focusIndex].action == 4) {
                moveEntity(stage.focusIndex, stage.sprites[stage.focusIndex].posX, stage.sprites[stage.focusIndex].posY + stage.sprites[stage.focusIndex].cooldown, stage.sprites[stage.focusIndex].cooldown);
            }
        } else if ((keyFlags & 2) == 2) {
            if (stage.sprites[stage.focusIndex].action == 3) {
                if (stage.sprites[stage.focusIndex].side != 1) {
                    stage.sprites[stage.focusIndex].side = 1;
                }
                stage.sprites[stage.focusIndex].action = 4;
            }
            if (stage.sprites[stage.focusIndex].action == 4) {
                moveEntity(stage.focusIndex, stage.sprites[stage.focusIndex].posX + stage.sprites[stage.focusIndex].cooldown, stage.sprites[stage.focusIndex].posY, stage.sprites[stage.focusIndex].cooldown);
            }
        } else if ((keyFlags & 8) == 8) {
            if (stage.sprites[stage.focusIndex].action == 3) {
                if (stage.sprites[stage.focusIndex].side != 3) {
                    stage.sprites[stage.focusIndex].side = 3;
                }
                stage.sprites[stage.focusIndex].action = 4;
            }
            if (stage.sprites[stage.focusIndex].action == 4) {
                moveEntity(stage.focusIndex, stage.sprites[stage.focusIndex].posX - stage.sprites[stage.focusIndex].cooldown, stage.sprites[stage.focusIndex].posY, stage.sprites[stage.focusIndex].cooldown);
            }
        }
    }

    /**
     * Walks every non-spawn sprite, not just the visible ones. A sprite whose nextMode countdown
     * reaches 0 jumps back to its spawn point with effect 12, except in mode 4. Then AI, aggro and
     * collisions run in that order.
     */
    public void updateEntities() {
        int index;

        index = 0;
        while (index < stage.spriteCount) {
            if (stage.sprites[index].nextMode > 0) {
                stage.sprites[index].nextMode--;
                if (stage.sprites[index].nextMode == 0 && mode != 4) {
                    stage.sprites[index].posX = stage.sprites[index].spawnX;
                    stage.sprites[index].posY = stage.sprites[index].spawnY;
                    stage.sprites[index].effectType = 12;
                    stage.sprites[index].effectTimer = 4;
                }
            }
            index++;
        }

        updateMonsterAI();
        updateAggro();
        resolveCollisions();
    }

    /**
     * Type 6 sprites follow the focus and keep about 46 px away from it. Other non-focus sprites
     * in state 1 chase the focus inside their area or wander. A walking type 60 sprite is switched
     * off once its step is cut short.
     */
    public void updateMonsterAI() {
        int unitIndex, index = visibleCount - 1;
        boolean moved = true;
        while (index >= 0) {
            unitIndex = visibleIndices[index];
            if (stage.sprites[unitIndex].action == 3 || stage.sprites[unitIndex].action == 4) {
                if (stage.sprites[unitIndex].type == 6) {
                    // Range also sets the length of this sprite's attack box through getAttackBox.
                    stage.sprites[unitIndex].range = 46;
                    // moved is reset to true for each sprite, so a sprite already in position that
                    // makes no move counts as moved and keeps walking.
                    moved = true;
                    // Following happens only while activeIndex is 1 or the focus's recoverTimer is
                    // 0; otherwise the sprite backs off.
                    if (Player.activeIndex == 1 || stage.sprites[stage.focusIndex].recoverTimer == 0) {
                        // A vertically facing sprite within 16 px of the focus's x closes in
                        // vertically to range distance. Otherwise it first matches the focus's y
                        // and then stops range away on x. The else branch below is the same with
                        // the axes swapped.
                        if (stage.sprites[unitIndex].side == 0x00000000 || stage.sprites[unitIndex].side == 0x00000002) {
                            if (stage.sprites[unitIndex].posX > stage.sprites[stage.focusIndex].posX - 16 && stage.sprites[unitIndex].posX < stage.sprites[stage.focusIndex].posX + 16) {
                                if (stage.sprites[unitIndex].posY > (stage.sprites[stage.focusIndex].posY + stage.sprites[unitIndex].range)) {
                                    moved = moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[stage.focusIndex].posY + stage.sprites[unitIndex].range, stage.sprites[unitIndex].cooldown);
                                } else if (stage.sprites[unitIndex].posY < (stage.sprites[stage.focusIndex].posY - stage.sprites[unitIndex].range)) {
                                    moved = moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[stage.focusIndex].posY - stage.sprites[unitIndex].range, stage.sprites[unitIndex].cooldown);
                                }
                            } else {
                                if (stage.sprites[unitIndex].posY != stage.sprites[stage.focusIndex].posY) {
                                    moved = moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[stage.focusIndex].posY, stage.sprites[unitIndex].cooldown);
                                }
                                // The x approach also runs when the y move was cut short (moved
                                // false), which lets the sprite slide along an obstacle.
                                if (stage.sprites[unitIndex].posY == stage.sprites[stage.focusIndex].posY || (!moved)) {
                                    if (stage.sprites[unitIndex].posX > (stage.sprites[stage.focusIndex].posX + stage.sprites[unitIndex].range)) {
                                        moved = moveEntity(unitIndex, stage.sprites[stage.focusIndex].posX + stage.sprites[unitIndex].range, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                                    } else if (stage.sprites[unitIndex].posX < (stage.sprites[stage.focusIndex].posX - stage.sprites[unitIndex].range)) {
                                        moved = moveEntity(unitIndex, stage.sprites[stage.focusIndex].posX - stage.sprites[unitIndex].range, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                                    }
                                }
                            }
                        } else {
                            if (stage.sprites[unitIndex].posY > stage.sprites[stage.focusIndex].posY - 16 && stage.sprites[unitIndex].posY < stage.sprites[stage.focusIndex].posY + 16) {
                                if (stage.sprites[unitIndex].posX > stage.sprites[stage.focusIndex].posX + stage.sprites[unitIndex].range) {
                                    moved = moveEntity(unitIndex, stage.sprites[stage.focusIndex].posX + stage.sprites[unitIndex].range, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                                } else if (stage.sprites[unitIndex].posX < stage.sprites[stage.focusIndex].posX - stage.sprites[unitIndex].range) {
                                    moved = moveEntity(unitIndex, stage.sprites[stage.focusIndex].posX - stage.sprites[unitIndex].range, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                                }
                            } else {
                                if (stage.sprites[unitIndex].posX != stage.sprites[stage.focusIndex].posX) {
                                    moved = moveEntity(unitIndex, stage.sprites[stage.focusIndex].posX, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                                }
                                if (stage.sprites[unitIndex].posX == stage.sprites[stage.focusIndex].posX || (!moved)) {
                                    if (stage.sprites[unitIndex].posY > stage.sprites[stage.focusIndex].posY + stage.sprites[unitIndex].range) {
                                        moved = moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[stage.focusIndex].posY + stage.sprites[unitIndex].range, stage.sprites[unitIndex].cooldown);
                                    } else if (stage.sprites[unitIndex].posY < stage.sprites[stage.focusIndex].posY - stage.sprites[unitIndex].range) {
                                        moved = moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[stage.focusIndex].posY - stage.sprites[unitIndex].range, stage.sprites[unitIndex].cooldown);
                                    }
                                }
                            }
                        }
                        if (moved) {
                            if (stage.sprites[unitIndex].action == 3) {
                                stage.sprites[unitIndex].action = 4;
                            }
                        } else if (stage.sprites[unitIndex].action == 4) {
                            if (Math.abs(stage.sprites[unitIndex].posX - stage.sprites[stage.focusIndex].posX) > Math.abs(stage.sprites[unitIndex].posY - stage.sprites[stage.focusIndex].posY)) {
                                if (stage.sprites[unitIndex].posX > stage.sprites[stage.focusIndex].posX) {
                                    stage.sprites[unitIndex].side = 0x00000003;
                                } else {
                                    stage.sprites[unitIndex].side = 0x00000001;
                                }
                            } else {
                                if (stage.sprites[unitIndex].posY > stage.sprites[stage.focusIndex].posY) {
                                    stage.sprites[unitIndex].side = 0x00000000;
                                } else {
                                    stage.sprites[unitIndex].side = 0x00000002;
                                }
                            }
                            stage.sprites[unitIndex].action = 3;
                        }
                    } else {
                        moveAwayFromFocus(unitIndex);
                    }
                } else if (unitIndex != stage.focusIndex) {
                    if (stage.sprites[unitIndex].state == 1) {
                        // Chasing needs no pending attack delay, walking, and the focus inside a
                        // square of wanderRadius around this sprite's spawn point. For example,
                        // radius 40 and spawn (100, 100) admit focus positions from 60 to 140 on
                        // both axes.
                        if (stage.sprites[unitIndex].pendingAction == 0 && stage.sprites[unitIndex].action == 4 && Math.abs(stage.sprites[stage.focusIndex].posX - stage.sprites[unitIndex].spawnX) <= stage.sprites[unitIndex].wanderRadius && Math.abs(stage.sprites[stage.focusIndex].posY - stage.sprites[unitIndex].spawnY) <= stage.sprites[unitIndex].wanderRadius) {
                            if (stage.sprites[stage.focusIndex].recoverTimer == 0) {
                                moveEntity(unitIndex, stage.sprites[stage.focusIndex].posX, stage.sprites[stage.focusIndex].posY, stage.sprites[unitIndex].cooldown);
                            } else {
                                moveAwayFromFocus(unitIndex);
                            }
                        } else {
                            // An idle wanderer has a 1 in 10 chance per tick of starting to walk.
                            if (stage.sprites[unitIndex].action == 3 && Gfx.randomInt(10) == 0) {
                                stage.sprites[unitIndex].action = 4;
                            }
                            if (stage.sprites[unitIndex].action == 4) {
                                // Leaving the square of wanderRadius around spawn turns the sprite
                                // back toward it. Inside the square it may pick a random side on
                                // frames divisible by 18 + (unitIndex & 3), which staggers the
                                // sprites, with a further 1 in 3 chance.
                                if (stage.sprites[unitIndex].posX - stage.sprites[unitIndex].spawnX > stage.sprites[unitIndex].wanderRadius) {
                                    stage.sprites[unitIndex].side = 0x00000003;
                                } else if (stage.sprites[unitIndex].spawnX - stage.sprites[unitIndex].posX > stage.sprites[unitIndex].wanderRadius) {
                                    stage.sprites[unitIndex].side = 0x00000001;
                                } else if (stage.sprites[unitIndex].posY - stage.sprites[unitIndex].spawnY > stage.sprites[unitIndex].wanderRadius) {
                                    stage.sprites[unitIndex].side = 0x00000000;
                                } else if (stage.sprites[unitIndex].spawnY - stage.sprites[unitIndex].posY > stage.sprites[unitIndex].wanderRadius) {
                                    stage.sprites[unitIndex].side = 0x00000002;
                                } else if (game.frameCounter % (18 + (unitIndex & 3)) == 0 && Gfx.randomInt(3) == 0) {
                                    stage.sprites[unitIndex].side = (byte) Gfx.randomInt(4);
                                }
                                // With no zone target, stepMonster is true when the step was cut
                                // short, so a blocked wanderer turns to a random side.
                                if (stepMonster(unitIndex)) {
                                    stage.sprites[unitIndex].side = (byte) Gfx.randomInt(4);
                                }
                                // A walking wanderer has a 1 in 100 chance per tick of stopping.
                                if (Gfx.randomInt(100) == 0) {
                                    stage.sprites[unitIndex].action = 3;
                                }
                            }
                        }
                    } else if (stage.sprites[unitIndex].type == 60 && stage.sprites[unitIndex].action == 4 && stepMonster(unitIndex)) {
                        stage.sprites[unitIndex].action = 0;
                    }
                }
            }
            index--;
        }
    }

    /**
     * Non-focus sprites that are idle or walking, not type 60, and have no pending delay attack in
     * melee when the focus overlaps a 16 px box on their facing side. Failing that, a sprite with
     * an even step above 10 and the focus within 127 px on that side fires a spawn and waits
     * defaultAction ticks.
     */
    public void updateAggro() {
        int unitIndex, index = visibleCount - 1;
        while (index >= 0) {
            unitIndex = visibleIndices[index];
            if ((stage.sprites[unitIndex].action == 3 || stage.sprites[unitIndex].action == 4) && unitIndex != stage.focusIndex && stage.sprites[unitIndex].type != 60 && stage.sprites[unitIndex].pendingAction == 0) {
                if ((Gfx.collides(stage.sprites[stage.focusIndex].getBounds(), computeHitBox(unitIndex, 16))) > 0) {
                    stage.sprites[unitIndex].action = 5;
                } else if (stage.sprites[unitIndex].step > 10 && (stage.sprites[unitIndex].step & 1) == 0 && Gfx.collides(stage.sprites[stage.focusIndex].getBounds(), computeHitBox(unitIndex, 127)) > 0) {
                    stage.sprites[unitIndex].pendingAction = stage.sprites[unitIndex].defaultAction;
                    spawnEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].side);
                }
            }
            index--;
        }
    }

    /**
     * Every pair of visible live sprites is checked once, skipping actions 0 and 6. compareKinds
     * on their state values decides which one is the intruder, and pairs scoring 0 do not
     * interact. The cost grows with the square of the visible count.
     */
    public void resolveCollisions() {
        int earlier, unitIndex, defender, index = visibleCount - 1;
        while (index >= 0) {
            unitIndex = visibleIndices[index];
            if (stage.sprites[unitIndex].action != 0 && stage.sprites[unitIndex].action != 6) {
                for (earlier = index - 1; earlier >= 0; earlier--) {
                    defender = visibleIndices[earlier];
                    if (stage.sprites[defender].action != 0 && stage.sprites[defender].action != 6) {
                        byte result = compareKinds(stage.sprites[unitIndex].state, stage.sprites[defender].state);
                        if (result > 0) {
                            resolveAttack(unitIndex, defender);
                        }
                        if (result < 0) {
                            resolveAttack(defender, unitIndex);
                        }
                    }
                }
            }
            index--;
        }
    }

    /**
     * Type 2 intruders ignore state 3 defenders entirely. Overlap applies blocking, contact damage
     * and touch scripts. Without overlap a fired touch event (flag 2) is re-armed to 1, so it
     * fires once per contact. Either side that is attacking (action 5) then tries to hit the
     * other.
     */
    public void resolveAttack(int intruder, int defender) {
        if (!(stage.sprites[intruder].type == 2 && stage.sprites[defender].state == 3)) {
            if (Gfx.collides(stage.sprites[intruder].getBounds(), stage.sprites[defender].getBounds()) > 0) {
                applyHit(intruder, defender);
            } else if (stage.sprites[defender].mover.flag == 2) {
                stage.sprites[defender].mover.flag = 1;
            }
            if (stage.sprites[intruder].action == 5) {
                tryAttack(intruder, defender);
            }
            if (stage.sprites[defender].action == 5) {
                tryAttack(defender, intruder);
            }
        }
    }

    /**
     * Type 60 intruders hit on body overlap. Other intruders need the defender's bounds inside
     * their facing attack box of length range.
     */
    public void tryAttack(int intruder, int defender) {
        boolean canAttack;

        // A defender whose recoverTimer is still running, or whose maxHp or hp is -1,
        // takes no damage.
        if (stage.sprites[defender].recoverTimer <= 0) {
            if (stage.sprites[defender].maxHp != -1 && stage.sprites[defender].hp != -1) {
                canAttack = false;
                if (stage.sprites[intruder].type == 60) {
                    if (Gfx.collides(stage.sprites[intruder].getBounds(), stage.sprites[defender].getBounds()) > 0) {
                        canAttack = true;
                    }
                } else if (Gfx.collides(getAttackBox(intruder), stage.sprites[defender].getBounds()) > 0) {
                    canAttack = true;
                }
                if (!canAttack) {
                    return;
                }

                // Base damage is (attack - defense) scaled by 90 + randomInt(21) percent. Example:
                // attack 30, defense 10 and a roll of 10 give 20 * 100 / 100 = 20.
                damage = (stage.sprites[intruder].attack - stage.sprites[defender].defense) * (90 + Gfx.randomInt(21)) / 100;
                randomRoll = Gfx.randomInt(100);
                // Each level of step difference moves the hit chance by 3 points and the critical
                // chance by 2. Example: hitChance 80 with the attacker two steps higher hits on
                // rolls up to 86.
                if (randomRoll <= stage.sprites[intruder].hitChance + (stage.sprites[intruder].step - stage.sprites[defender].step) * 3) {
                    randomRoll = Gfx.randomInt(100);
                    if (randomRoll <= stage.sprites[intruder].critChance + (stage.sprites[intruder].step - stage.sprites[defender].step) * 2) {
                        // A critical hit doubles damage and shows popup kind 2. A normal hit shows
                        // kind 0.
                        damage <<= 1;
                        spawnDamageNumber(Math.max(1, damage), stage.sprites[defender].posX, stage.sprites[defender].posY - stage.sprites[defender].height + 2, 0x00000002);
                    } else {
                        spawnDamageNumber(Math.max(1, damage), stage.sprites[defender].posX, stage.sprites[defender].posY - stage.sprites[defender].height + 2, 0x00000000);
                    }
                } else {
                    // A miss still hurts, scaled to 30 + randomInt(31) percent. Example: 20 with a
                    // roll of 15 gives 9. It shows popup kind 1.
                    damage = damage * (30 + Gfx.randomInt(31)) / 100;
                    spawnDamageNumber(Math.max(1, damage), stage.sprites[defender].posX, stage.sprites[defender].posY - stage.sprites[defender].height + 2, 0x00000001);
                }
                // At least 1 point is always removed. When defense exceeds attack, damage is
                // negative and min(-1, -damage) gives -1.
                changeHp(defender, Math.min(-1, -damage));
                // changeHp sets action 6 when hp reaches 0. Experience is paid only for
                // defenders whose state is not 0.
                if (stage.sprites[defender].action == 6 && stage.sprites[defender].state != 0) {
                    // Experience goes to the active character whichever sprite made the kill.
                    rewardAttacker(defender);
                }
            }
        }
    }

    /**
     * unitIndex is the intruder and hitIndex the sprite it ran into. A defender that hurtsOnTouch
     * deals contact damage to an intruder at recoverTimer 0. The damage is 5% of the intruder's
     * own maxHp plus at least 1 from the attack/defense formula; for example, maxHp 200
     * contributes 10. The defender then gets pendingAction = defaultAction, which blocks its own
     * attacks in updateAggro until the countdown ends.
     */
    public void applyHit(int unitIndex, int hitIndex) {
        applyBlocking(unitIndex, hitIndex);
        if (stage.sprites[hitIndex].hurtsOnTouch && stage.sprites[unitIndex].recoverTimer == 0) {
            damage = stage.sprites[unitIndex].maxHp * 5 / 100 + Math.max(1, ((stage.sprites[hitIndex].attack - stage.sprites[unitIndex].defense) * (90 + Gfx.randomInt(21)) / 100));
            changeHp(unitIndex, -damage);
            spawnDamageNumber(damage, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY - stage.sprites[unitIndex].height + 2, 0x00000000);
            stage.sprites[hitIndex].pendingAction = stage.sprites[hitIndex].defaultAction;
        }
        // A mover with a command and flag 1 (armed) runs its touch script when touched.
        if (stage.sprites[hitIndex].mover.command != -1 && stage.sprites[hitIndex].mover.flag == 0x00000001) {
            triggerEvent(unitIndex, hitIndex);
        }
        // A type 60 sprite that is run into strikes the intruder once and is then switched off.
        if (stage.sprites[hitIndex].type == 60) {
            tryAttack(hitIndex, unitIndex);
            stage.sprites[hitIndex].action = 0;
        }
    }

    /**
     * Runs the touched sprite's mover script only when its requirement kind is 1 and any fire or
     * skill-level conditions pass. The touching sprite is the actor for target resolution.
     */
    public void triggerEvent(int unitIndex, int entityIndex) {
        int target;

        if (!canUseAbility(stage.sprites[entityIndex].mover.requirement, 0x00000001)) {
            return;
        }
        target = resolveTarget(stage.sprites[entityIndex].mover, unitIndex, entityIndex);
        runScriptEvent(stage.sprites[entityIndex].mover, target, entityIndex);
    }

    /**
     * Slot bits on the other sprite mark solid sides, and each bit blocks motion in one direction
     * by comparing with the tick's prevX and prevY. Example: bit 1 with the other at y 100 and the
     * mover going from 90 to 95 snaps it back to 92.
     */
    public void applyBlocking(int unitIndex, int otherIndex) {
        if ((stage.sprites[otherIndex].slot & 1) == 1 && stage.sprites[unitIndex].posY > stage.sprites[unitIndex].prevY) {
            stage.sprites[unitIndex].posY = stage.sprites[otherIndex].posY - 8;
        }
        if ((stage.sprites[otherIndex].slot & 4) == 4 && stage.sprites[unitIndex].posY < stage.sprites[unitIndex].prevY) {
            stage.sprites[unitIndex].posY = stage.sprites[otherIndex].posY + 8;
        }
        if ((stage.sprites[otherIndex].slot & 2) == 2 && stage.sprites[unitIndex].posX < stage.sprites[unitIndex].prevX) {
            stage.sprites[unitIndex].posX = stage.sprites[otherIndex].posX + 8;
        }
        if ((stage.sprites[otherIndex].slot & 8) == 8 && stage.sprites[unitIndex].posX > stage.sprites[unitIndex].prevX) {
            stage.sprites[unitIndex].posX = stage.sprites[otherIndex].posX - 8;
        }
    }

    /**
     * Player.exp holds the experience still needed for the next level, so a kill subtracts the
     * score. A score that covers it levels up, and level 40 pins the remainder at 0. State 1
     * victims also roll a bonus: below 3 defense, below 6 luck and max hp, below 9 stamina, below
     * 13 a 10% heal, below 20 a 30% heal, below 30 a 50% heal. Higher rolls give nothing.
     */
    public void rewardAttacker(int defender) {
        int roll;

        if (stage.sprites[defender].score >= Player.exp[Player.activeIndex]) {
            Player.exp[Player.activeIndex] -= stage.sprites[defender].score;
            Player.levelUp();
            if (Player.levels[Player.activeIndex] == 40) {
                Player.exp[Player.activeIndex] = 0;
                flashTimer = 20;
            } else {
                flashTimer = 20;
            }
        } else {
            Player.exp[Player.activeIndex] -= stage.sprites[defender].score;
        }
        if (stage.sprites[defender].state == 1) {
            roll = Gfx.randomInt(100);
            if (roll < 3) {
                if (Player.attackLevel[Player.activeIndex] + Player.defenseLevel[Player.activeIndex] < 99) {
                    Player.defenseLevel[Player.activeIndex]++;
                    Player.recalcStats();
                    Player.refreshStats();
                    messageTimer = 10;
                    message = Strings.messages[1];
                }
            } else if (roll < 6) {
                if (Player.speedLevel[Player.activeIndex] + Player.luckLevel[Player.activeIndex] < 99) {
                    Player.luckLevel[Player.activeIndex]++;
                    Player.recalcStats();
                    Player.refreshStats();
                    // After the recalculation, the focus sprite's maxHp is copied from
                    // Player.maxHp.
                    Player.unit.maxHp = Player.maxHp[Player.activeIndex];
                    messageTimer = 10;
                    message = Strings.messages[2];
                }
            } else if (roll < 9) {
                if (Player.magicLevel[Player.activeIndex] < 99) {
                    Player.stamina[Player.activeIndex]++;
                    Player.recalcStats();
                    Player.refreshStats();
                    messageTimer = 10;
                    message = Strings.messages[3];
                }
            } else if (roll < 13) {
                // Healing is capped at maxHp. Example: maxHp 120 and hp 100 give
                // min(120, 112) = 112.
                Player.unit.hp = Math.min(Player.unit.maxHp, Player.unit.hp + Player.unit.maxHp / 10);
                messageTimer = 10;
                message = Strings.messages[10];
            } else if (roll < 20) {
                Player.unit.hp = (Math.min(Player.unit.maxHp, Player.unit.hp + (Player.unit.maxHp * 3 / 10)));
                messageTimer = 10;
                message = Strings.messages[9];
            } else if (roll < 30) {
                Player.unit.hp = Math.min(Player.unit.maxHp, Player.unit.hp + (Player.unit.maxHp >> 1));
                messageTimer = 10;
                message = Strings.messages[8];
            }
        }
    }

    /**
     * The reach is the sprite's own range field.
     */
    public int[] getAttackBox(int unitIndex) {
        return (computeHitBox(unitIndex, stage.sprites[unitIndex].range));
    }

    /**
     * Takes the body box, centered on posX with its bottom at posY, and stretches it by range
     * toward the facing side. Example: facing up, posX 50, posY 100, width 16, height 20, range 16
     * give [42, 64, 16, 36]. A side outside 0..3 returns the previous contents unchanged.
     */
    public int[] computeHitBox(int unitIndex, int range) {
        switch (stage.sprites[unitIndex].side) {
            case 0x00000000:
                hitBox[0] = stage.sprites[unitIndex].posX - (stage.sprites[unitIndex].bounds[2] >> 1);
                hitBox[1] = stage.sprites[unitIndex].posY - stage.sprites[unitIndex].bounds[3] - range;
                hitBox[2] = stage.sprites[unitIndex].bounds[2];
                hitBox[3] = range + stage.sprites[unitIndex].bounds[3];
                break;
            case 0x00000001:
                hitBox[0] = stage.sprites[unitIndex].posX - (stage.sprites[unitIndex].bounds[2] >> 1);
                hitBox[1] = stage.sprites[unitIndex].posY - stage.sprites[unitIndex].bounds[3];
                hitBox[2] = stage.sprites[unitIndex].bounds[2] + range;
                hitBox[3] = stage.sprites[unitIndex].bounds[3];
                break;
            case 0x00000002:
                hitBox[0] = stage.sprites[unitIndex].posX - (stage.sprites[unitIndex].bounds[2] >> 1);
                hitBox[1] = stage.sprites[unitIndex].posY - stage.sprites[unitIndex].bounds[3];
                hitBox[2] = stage.sprites[unitIndex].bounds[2];
                hitBox[3] = range + stage.sprites[unitIndex].bounds[3];
                break;
            case 0x00000003:
                hitBox[0] = (stage.sprites[unitIndex].posX - (stage.sprites[unitIndex].bounds[2] >> 1)) - range;
                hitBox[1] = stage.sprites[unitIndex].posY - stage.sprites[unitIndex].bounds[3];
                hitBox[2] = stage.sprites[unitIndex].bounds[2] + range;
                hitBox[3] = stage.sprites[unitIndex].bounds[3];
                break;
        }
        return hitBox;
    }

    /**
     * Each step adds cooldown on the side that widens the gap to the focus sprite, along the axis
     * with the larger gap, so the sprite moves away from it. Only when that step does not fully
     * complete (moveEntity returns true) is the other axis tried, again away from the focus. Both
     * callers use this only while the focus sprite's recoverTimer is non-zero.
     */
    public void moveAwayFromFocus(int unitIndex) {
        // Equal gaps choose the vertical axis. A sprite level with the focus on the chosen axis
        // moves toward negative coordinates.
        if (Math.abs(stage.sprites[unitIndex].posX - stage.sprites[stage.focusIndex].posX) > Math.abs(stage.sprites[unitIndex].posY - stage.sprites[stage.focusIndex].posY)) {
            if (stage.sprites[unitIndex].posX > stage.sprites[stage.focusIndex].posX) {
                if (moveEntity(unitIndex, stage.sprites[unitIndex].posX + stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown)) {
                    if (stage.sprites[unitIndex].posY > stage.sprites[stage.focusIndex].posY) {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY + stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].cooldown);
                    } else {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY - stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].cooldown);
                    }
                }
            } else {
                if (moveEntity(unitIndex, stage.sprites[unitIndex].posX - stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown)) {
                    if (stage.sprites[unitIndex].posY > stage.sprites[stage.focusIndex].posY) {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY + stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].cooldown);
                    } else {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY - stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].cooldown);
                    }
                }
            }
        } else {
            if (stage.sprites[unitIndex].posY > stage.sprites[stage.focusIndex].posY) {
                if (moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY + stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].cooldown)) {
                    if (stage.sprites[unitIndex].posX > stage.sprites[stage.focusIndex].posX) {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX + stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                    } else {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX - stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                    }
                }
            } else {
                if (moveEntity(unitIndex, stage.sprites[unitIndex].posX, stage.sprites[unitIndex].posY - stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].cooldown)) {
                    if (stage.sprites[unitIndex].posX > stage.sprites[stage.focusIndex].posX) {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX + stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                    } else {
                        moveEntity(unitIndex, stage.sprites[unitIndex].posX - stage.sprites[unitIndex].cooldown, stage.sprites[unitIndex].posY, stage.sprites[unitIndex].cooldown);
                    }
                }
            }
        }
    }

    /**
     * Moves a sprite toward (x, y) by at most speed pixels, and stage.clampDistance decides how
     * much of each axis step is allowed. The result is true while the target is not yet reached,
     * so it is also true when the step was shortened or blocked. False means the sprite now stands
     * exactly on (x, y), or already did. With a negative speed, x and y are signed offsets rather
     * than a target, both axes move independently and the result is always true.
     */
    public boolean moveEntity(int unitIndex, int x, int y, int speed) {
        if (speed > -1 && stage.sprites[unitIndex].posX == x && stage.sprites[unitIndex].posY == y) {
            return false;
        }
        // The bounds are taken once, before either axis moves, and are passed to clampDistance for
        // both axes.
        movingBounds = stage.sprites[unitIndex].getBounds();
        if (speed > -1) {
            // If x already matches, all speed goes to y, and if y matches, all goes to x. Sprites
            // of state 2 or less otherwise move on y first. Others split speed by the remaining
            // gaps. Example: dx 30, dy 10, speed 4 give moveY 10 * 4 / 40 = 1 and moveX 3.
            if (stage.sprites[unitIndex].posX == x) {
                moveX = 0;
                moveY = speed;
            } else if (stage.sprites[unitIndex].posY == y) {
                moveX = speed;
                moveY = 0;
            } else if (stage.sprites[unitIndex].state <= 2) {
                moveX = 0;
                moveY = speed;
            } else {
                moveY = Math.abs(y - stage.sprites[unitIndex].posY) * speed / (Math.abs(x - stage.sprites[unitIndex].posX) + Math.abs(y - stage.sprites[unitIndex].posY));
                moveX = speed - moveY;
            }

            if (stage.sprites[unitIndex].posY > y) {
                if (stage.sprites[unitIndex].side != 0) {
                    stage.sprites[unitIndex].side = 0x00000000;
                }
                // Math.max with the target stops the step on y rather than passing it. Direction
                // numbers 0..3 match the side values up, right, down, left.
                stage.sprites[unitIndex].posY = Math.max(y, (stage.sprites[unitIndex].posY - stage.clampDistance(movingBounds, 0, moveY, stage.sprites[unitIndex].speed)));
            } else if (stage.sprites[unitIndex].posY < y) {
                if (stage.sprites[unitIndex].side != 2) {
                    stage.sprites[unitIndex].side = 0x00000002;
                }
                stage.sprites[unitIndex].posY = Math.min(y, (stage.sprites[unitIndex].posY + stage.clampDistance(movingBounds, 2, moveY, stage.sprites[unitIndex].speed)));
            }
            // prevY is the snapshot from the start of the tick. A state 0 or 1 sprite whose y has
            // not changed this tick, whether it is done or blocked, sends the full speed to x
            // instead, so diagonal targets are walked as vertical then horizontal.
            if (stage.sprites[unitIndex].state < 2 && stage.sprites[unitIndex].posX != x && stage.sprites[unitIndex].posY == stage.sprites[unitIndex].prevY) {
                moveX = speed;
                moveY = 0;
            }
            if (moveX != 0) {
                if (stage.sprites[unitIndex].posX > x) {
                    if (stage.sprites[unitIndex].side != 3) {
                        stage.sprites[unitIndex].side = 0x00000003;
                    }
                    stage.sprites[unitIndex].posX = Math.max(x, (stage.sprites[unitIndex].posX - stage.clampDistance(movingBounds, 3, moveX, stage.sprites[unitIndex].speed)));
                } else if (stage.sprites[unitIndex].posX < x) {
                    if (stage.sprites[unitIndex].side != 1) {
                        stage.sprites[unitIndex].side = 0x00000001;
                    }
                    stage.sprites[unitIndex].posX = Math.min(x, (stage.sprites[unitIndex].posX + stage.clampDistance(movingBounds, 1, moveX, stage.sprites[unitIndex].speed)));
                }
            }
        } else {
            // Offset mode moves by the given signed amounts, still limited by clampDistance, and
            // never faces the sprite.
            moveX = x;
            moveY = y;
            if (moveX > 0) {
                stage.sprites[unitIndex].posX += stage.clampDistance(movingBounds, 1, moveX, stage.sprites[unitIndex].speed);
            } else if (moveX < 0) {
                stage.sprites[unitIndex].posX -= stage.clampDistance(movingBounds, 3, -moveX, stage.sprites[unitIndex].speed);
            }
            if (moveY > 0) {
                stage.sprites[unitIndex].posY += stage.clampDistance(movingBounds, 2, moveY, stage.sprites[unitIndex].speed);
            } else if (moveY < 0) {
                stage.sprites[unitIndex].posY -= stage.clampDistance(movingBounds, 0, -moveY, stage.sprites[unitIndex].speed);
            }
        }
        return (speed <= -1 || stage.sprites[unitIndex].posX != x || stage.sprites[unitIndex].posY != y);
    }

    /**
     * The meaning of the result depends on nextPhase. With none (-1), the sprite steps cooldown
     * pixels in its facing direction, and true means the step was cut short. With a zone target,
     * the sprite heads for that zone's spawn, and true means it has arrived.
     */
    public boolean stepMonster(int spriteIndex) {
        if (stage.sprites[spriteIndex].nextPhase == -1) {
            switch (stage.sprites[spriteIndex].side) {
                case 0x00000000:
                    return moveEntity(spriteIndex, stage.sprites[spriteIndex].posX, stage.sprites[spriteIndex].posY - stage.sprites[spriteIndex].cooldown, stage.sprites[spriteIndex].cooldown);
                case 0x00000001:
                    return moveEntity(spriteIndex, stage.sprites[spriteIndex].posX + stage.sprites[spriteIndex].cooldown, stage.sprites[spriteIndex].posY, stage.sprites[spriteIndex].cooldown);
                case 0x00000002:
                    return moveEntity(spriteIndex, stage.sprites[spriteIndex].posX, stage.sprites[spriteIndex].posY + stage.sprites[spriteIndex].cooldown, stage.sprites[spriteIndex].cooldown);
                case 0x00000003:
                    return moveEntity(spriteIndex, stage.sprites[spriteIndex].posX - stage.sprites[spriteIndex].cooldown, stage.sprites[spriteIndex].posY, stage.sprites[spriteIndex].cooldown);
            }
            return false;
        }

        return (!(moveEntity(spriteIndex, stage.zones[stage.sprites[spriteIndex].nextPhase].spawnX, stage.zones[stage.sprites[spriteIndex].nextPhase].spawnY, stage.sprites[spriteIndex].cooldown)));
    }

    /**
     * Recenters the view on the focus sprite and clamps it exactly as the load phase does, then
     * records the new view in lastViewX and lastViewY.
     */
    public void updateCamera() {
        int cameraShiftX = 0;
        viewX = Math.min(Math.max(stage.sprites[stage.focusIndex].posX - 64, 0), maxViewX);
        viewY = Math.min(Math.max(stage.sprites[stage.focusIndex].posY - 80, 0), maxViewY);
        if (viewX != 0 && viewX != maxViewX) {
            if (stage.sprites[stage.focusIndex].posX > stage.sprites[stage.focusIndex].prevX) {
                cameraShiftX |= 2;
                cameraShiftX &= ~8;
            } else if (stage.sprites[stage.focusIndex].posX < Player.unit.prevX) {
                cameraShiftX |= 8;
                cameraShiftX &= ~2;
            } else {
                cameraShiftX &= ~2;
                cameraShiftX &= ~8;
            }
        }
        if (viewY != 0 && viewY != maxViewY) {
            if (stage.sprites[stage.focusIndex].posY > stage.sprites[stage.focusIndex].prevY) {
                cameraShiftX |= 4;
                cameraShiftX &= ~1;
            } else if (stage.sprites[stage.focusIndex].posY < stage.sprites[stage.focusIndex].prevY) {
                cameraShiftX |= 1;
                cameraShiftX &= ~4;
            } else {
                cameraShiftX &= ~1;
                cameraShiftX &= ~4;
            }
        }
        if (lastViewX != viewX || lastViewY != viewY) {
            lastViewX = viewX;
            lastViewY = viewY;

        }
    }

    /**
     * A requirement packs three rules. Bits 0 and 1 must equal the trigger kind: 1 for touch or
     * zone arrival, 2 for death in changeHp. Bit 2 requires the fire key this tick. Bits 3 and up
     * give the minimum skillLevel. Example: 29 (binary 11101) needs kind 1, fire and skillLevel 3
     * or more.
     */
    public boolean canUseAbility(int requirement, int entityState) {
        if ((requirement & 3) != entityState) {
            return false;
        } else if ((requirement & 4) == 4) {
            if (firePressed) {
                // With bit 2 set and fire pressed, the focus sprite is stopped to idle even when
                // the level check then fails.
                stage.sprites[stage.focusIndex].action = 3;
                if (skillLevel >= requirement >>> 3) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (skillLevel >= requirement >>> 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Target -1 picks the triggering sprite, and -2 and -3 pick the actor. Any other value finds
     * the first regular sprite whose phase equals it, falling back to the actor when none matches.
     */
    public int resolveTarget(Entity source, int actorIndex, int triggerIndex) {
        if (source.target == -1) {
            return triggerIndex;
        }
        if (source.target == -2) {
            return actorIndex;
        }
        if (source.target == -3) {
            return actorIndex;
        }
        for (int targetIndex = 0; targetIndex < stage.spriteCount; targetIndex++) {
            if (stage.sprites[targetIndex].phase == source.target) {
                return targetIndex;
            }
        }
        return actorIndex;
    }

    /**
     * A negative command selects a built-in action. Any command not listed, including 0, goes to
     * raiseSkillLevel, which acts only on positive values. After the command runs, an armed event
     * (flag 1) becomes fired (2), and flag 3 becomes 0 for good.
     */
    public void runScriptEvent(Entity source, int targetIndex, int invokerIndex) {
        switch (source.command) {
            case -1:
                return;
            default:
                raiseSkillLevel(source);
                break;
            case -2:
                pendingState = 43;
                break;
            case -3:
                // Loading a new stage restarts state 40. beginLoad runs again, and the existing
                // player unit is kept.
                mode = (byte) source.argument;
                modeParam = source.target;
                pendingState = 40;
                break;
            case -4:
                stage.sprites[targetIndex].action = (byte) source.argument;
                break;
            case -5:
                hud.disarmEvent(source.argument);
                break;
            case -6:
                hud.armEvent(source.argument);
                break;
            case -7:
                scriptIndex = source.argument;
                // The event for the hud is fetched now and handed over by updateMessage when the
                // dialogue ends, unless its index is 20 or more.
                eventIndex = hud.nextEventIndex();
                pendingState = 45;
                break;
            case -10:
                pendingState = 41;
                break;
            case -9:
                pendingState = 46;
                break;
            case -12:
                messageTimer = 10;
                message = Strings.messages[source.argument];
                break;
            case -13: {
                short zone;
                // The search has no upper bound, so some zone must have an id equal to the
                // argument. The index found becomes the sprite's path target for updateScene and
                // stepMonster.
                for (zone = 0; source.argument != stage.zones[zone].id; zone++) {
                }
                stage.sprites[targetIndex].nextPhase = zone;
                // Only sprites of state 2 or less are set walking. Others keep their action until
                // something else starts them.
                if (stage.sprites[targetIndex].state <= 2) {
                    stage.sprites[targetIndex].action = 4;
                }
                break;
            }
            case -21:
                nameIndex = source.argument;
                pendingState = 47;
                break;
            case -19:
                transitionTimer = 30;
                levelIndex = source.argument;
                break;
            case -11:
                // A positive argument always heals. A negative one is ignored while the target's
                // recoverTimer runs.
                changeHp(targetIndex, source.argument);
                break;
            case -15:
                game.dialogType = 2;
                // Below 40, so tick() hands -9 to the game, after dialogType 2 has been set for
                // it.
                pendingState = -9;
                break;
            case -14:
                // Both characters are fully healed, and the active unit copies its restored value.
                for (int i = 0; i < 2; i++) {
                    Player.hp[i] = Player.maxHp[i];
                }
                Player.unit.hp = Player.hp[Player.activeIndex];
                messageTimer = 10;
                message = Strings.messages[5];
                break;
            case -16:
                Player.abilityEnabled = true;
                break;
            case -20:
                shakeTimer = 7;
                break;
            case -22:
                if (Player.activeIndex == 1) {
                    Player.switchCharacter();
                }
                break;
        }
        if (source.flag == 1) {
            source.flag = 2;
        } else if (source.flag == 3) {
            source.flag = 0;
        }
    }

    public void raiseSkillLevel(Entity event) {
        // skillLevel only rises, keeping the highest positive command seen.
        if (event.command > 0 && event.command > skillLevel) {
            skillLevel = event.command;
        }
    }

    /**
     * A sprite with hp 0 is ignored. Damage lands only at recoverTimer 0; healing always applies.
     * The result is clamped to 0..maxHp.
     */
    public void changeHp(int unitIndex, int amount) {
        if (stage.sprites[unitIndex].hp > 0 && (stage.sprites[unitIndex].recoverTimer == 0 || amount > 0)) {
            stage.sprites[unitIndex].hp = Math.max(0, Math.min(stage.sprites[unitIndex].maxHp, stage.sprites[unitIndex].hp + amount));
            // The focus sprite's hp is mirrored into the active character's record.
            if (unitIndex == stage.focusIndex) {
                Player.hp[Player.activeIndex] = stage.sprites[unitIndex].hp;
            }
            if (amount < 0) {
                if (stage.sprites[unitIndex].hp > 0) {
                    // Surviving damage sets recoverTimer to recoverTime ticks, which count down
                    // only in state 41. Further damage is ignored until it ends.
                    stage.sprites[unitIndex].recoverTimer = stage.sprites[unitIndex].recoverTime;
                    setEffect((short) 10, unitIndex);
                } else {
                    stage.sprites[unitIndex].action = 6;
                    setEffect((short) 11, unitIndex);
                    // On death, a mover that has a command, is armed and has requirement kind 2
                    // runs its script. The dying sprite is the trigger and the actor is -1.
                    if (stage.sprites[unitIndex].mover.command != -1 && stage.sprites[unitIndex].mover.flag == 1 && canUseAbility(stage.sprites[unitIndex].mover.requirement, 2)) {
                        int target = resolveTarget(stage.sprites[unitIndex].mover, -1, unitIndex);
                        runScriptEvent(stage.sprites[unitIndex].mover, target, unitIndex);
                    }
                }
            }
        }
    }

    /**
     * Sprites are drawn from the end of visibleIndices to the start, which is by increasing depth
     * and then increasing y, so nearer sprites cover farther ones. Popups and the message are
     * advanced here, once per drawn frame.
     */
    public void renderWorld(Graphics g) {
        stage.render(g, viewX + shakeOffset, viewY, 128);
        for (int index = visibleCount - 1; index >= 0; index--) {
            int unitIndex = visibleIndices[index];
            // The world is shaken by shakeOffset sideways, and sprites also by half of it
            // vertically.
            stage.sprites[unitIndex].paint(g, viewX + shakeOffset, viewY + (shakeOffset >> 1));
            // health bar over living monsters while on the field
            if (stage.sprites[unitIndex].state == 1 && stage.sprites[unitIndex].hp > 0 && stage.sprites[unitIndex].action != 0 && state == 41) {
                g.setColor(0xFF0000);
                // The bar width (hp << 5) / maxHp is at most 32 px inside the 34 px
                // frame. Example: hp 15 of 60 gives 8 px.
                g.fillRect(stage.sprites[unitIndex].posX - viewX - 16, stage.sprites[unitIndex].posY - viewY - stage.sprites[unitIndex].height - 5, (stage.sprites[unitIndex].hp << 5) / stage.sprites[unitIndex].maxHp, 3);
                g.setColor(0);
                g.drawRect(stage.sprites[unitIndex].posX - viewX - 17, stage.sprites[unitIndex].posY - viewY - stage.sprites[unitIndex].height - 6, 33, 4);
            }
        }
        // Each of the 5 popups starts at timer 6 and rises 2 px per drawn frame. The first frame,
        // timer 5, draws at the origin, and the last, timer 0, draws 10 px higher. Kinds 0 and 1
        // use the menu font in the banner colors, and kind 2 uses the small font in red. Other
        // kinds only run their timer out.
        for (int i = 0; i < 5; i++) {
            if (stage.popupTimers[i] > 0) {
                stage.popupTimers[i]--;
                if (stage.popupKinds[i] != 0 && stage.popupKinds[i] != 1) {
                    if (stage.popupKinds[i] == 2) {
                        g.setFont(game.smallFont);
                        Gfx.drawOutlinedText(g, stage.popupValues[i] + "", stage.popupX[i] - viewX, stage.popupY[i] - viewY - ((5 - stage.popupTimers[i]) << 1), 33, 0xFF0000, 0xFFFFFF);
                    }
                } else {
                    g.setFont(game.menuFont);
                    Gfx.drawOutlinedText(g, stage.popupValues[i] + "", stage.popupX[i] - viewX, stage.popupY[i] - viewY - ((5 - stage.popupTimers[i]) << 1), 33, 0x218FE3, 0xFFFFFF);
                }
            }
        }
        if (messageTimer > 0) {
            drawMessage(g);
        }
    }

    public void renderStatusBar(Graphics g) {
        g.setFont(game.menuFont);
        // Hp comes from the unit, which bonus heals change directly.
        Gfx.drawOutlinedText(g, "HP:" + Player.unit.hp + "/" + Player.unit.maxHp, 2, 2, 20, 0xFFFFFF, 0);
        Gfx.drawOutlinedText(g, "LV:" + Player.levels[Player.activeIndex], 98, 150, 36, 0xFFFFFF, 0);
        g.setColor(0);
        g.fillRect(76, 152, 50, 6);
        g.setColor(0xFFFF00);
        // The yellow fill grows as the remaining experience falls. Example: 50 remaining of 200
        // needed gives 50 - 2500 / 200 = 50 - 12 = 38 px.
        g.fillRect(76, 152, 50 - Player.exp[Player.activeIndex] * 50 / Player.expForLevel(Player.levels[Player.activeIndex]), 6);
        g.setColor(0xFFFFFF);
        g.drawRect(76, 152, 49, 5);
        // The level-up flash runs 20 drawn frames, swapping its two colors every 2 frames.
        if (flashTimer > 0) {
            flashTimer--;
            if ((game.frameCounter >> 1) % 2 == 0) {
                Gfx.drawOutlinedText(g, Strings.messages[0], 96, 150, 40, 0xFF0000, 0xFFFF00);
            } else {
                Gfx.drawOutlinedText(g, Strings.messages[0], 96, 150, 40, 0xFFFF00, 0xFF0000);
            }
        }
    }

    public void drawMessage(Graphics g) {
        messageTimer--;
        Gfx.drawMessageBox(g, message, game.menuFont);
    }

    /**
     * Takes the first free slot of five. When all five are busy, the number is not shown.
     */
    public void spawnDamageNumber(int value, int x, int y, int kind) {
        int slot = 0;
        while (slot < 5) {
            if (stage.popupTimers[slot] != 0) {
                slot++;
                continue;
            }
            stage.popupTimers[slot] = 6;
            stage.popupKinds[slot] = (byte) kind;
            stage.popupValues[slot] = (short) value;
            stage.popupX[slot] = x;
            stage.popupY[slot] = y;
            break;
        }
    }

    /**
     * Effects 10, 11 and 12 get 2, 4 and 4 ticks. Any other effect keeps whatever timer the sprite
     * had.
     */
    public void setEffect(short effect, int entityIndex) {
        stage.sprites[entityIndex].effectType = (byte) effect;
        if (stage.sprites[entityIndex].effectType == 10) {
            stage.sprites[entityIndex].effectTimer = 2;
        } else if (stage.sprites[entityIndex].effectType == 11) {
            stage.sprites[entityIndex].effectTimer = 4;
        } else if (stage.sprites[entityIndex].effectType == 12) {
            stage.sprites[entityIndex].effectTimer = 4;
        }
    }

    /**
     * Takes the first spawn slot with action 0 or less. If the first nine are all busy, the loop
     * stops at the last slot, spriteCount + 9, and overwrites it whatever its state.
     */
    public int spawnEntity(int ownerIndex, int x, int y, int side) {
        int slot = stage.spriteCount;
        while (stage.sprites[slot].action > 0) {
            slot++;
            if (slot == stage.spriteCount + 10 - 1) {
                break;
            }
        }
        // A state 0 owner yields state 5, which compareKinds pairs with 1 and 4. Any other owner
        // yields state 6, which pairs with 0 and 4. The spawn copies the owner's reach, step and
        // attack and starts walking.
        if (stage.sprites[ownerIndex].state == 0) {
            stage.sprites[slot].state = 5;
            stage.sprites[slot].hitChance = stage.sprites[ownerIndex].hitChance;
            stage.sprites[slot].critChance = stage.sprites[ownerIndex].critChance;
        } else {
            stage.sprites[slot].state = 6;
            stage.sprites[slot].hitChance = 90;
            stage.sprites[slot].critChance = 5;
        }
        stage.sprites[slot].posX = x;
        stage.sprites[slot].posY = y;
        stage.sprites[slot].side = (byte) side;
        stage.sprites[slot].range = stage.sprites[ownerIndex].range;
        stage.sprites[slot].step = stage.sprites[ownerIndex].step;
        stage.sprites[slot].attack = stage.sprites[ownerIndex].attack;
        stage.sprites[slot].action = 4;
        return slot;
    }

    /**
     * Must run at the start of a tick, before any movement, because the prevX and prevY snapshots
     * feed applyBlocking, moveEntity and the camera. recoverTimer and pendingAction count down
     * only in state 41 and pause in scripted states.
     */
    public void updateEntityTimers() {
        for (int index = visibleCount - 1; index >= 0; index--) {
            int unitIndex = visibleIndices[index];
            stage.sprites[unitIndex].prevX = stage.sprites[unitIndex].posX;
            stage.sprites[unitIndex].prevY = stage.sprites[unitIndex].posY;
            if (state == 41) {
                if (stage.sprites[unitIndex].recoverTimer > 0) {
                    stage.sprites[unitIndex].recoverTimer--;
                }
                if (stage.sprites[unitIndex].pendingAction > 0) {
                    stage.sprites[unitIndex].pendingAction--;
                }
            }
        }
    }

    /**
     * Takes every sprite, spawn slots included, whose position lies in the view widened by half a
     * view on each side: 64 px horizontally and 80 px vertically.
     */
    public void buildVisibleList() {
        visibleCount = 0;
        for (int i = stage.spriteCount + 10 - 1; i >= 0; i--) {
            if (stage.sprites[i].posX >= viewX - 64 && stage.sprites[i].posX <= viewX + 128 + 64 && stage.sprites[i].posY >= viewY - 80 && stage.sprites[i].posY <= viewY + 160 + 80) {
                visibleIndices[visibleCount++] = i;
            }
        }
        // order by depth, then by y
        for (int i = visibleCount - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                // After the swaps, index 0 holds the highest depth and, within a depth, the
                // largest y, so loops that run from the end reach far sprites first.
                if (stage.sprites[visibleIndices[i]].depth > stage.sprites[visibleIndices[j]].depth
                        || stage.sprites[visibleIndices[i]].depth == stage.sprites[visibleIndices[j]].depth && stage.sprites[visibleIndices[i]].posY > stage.sprites[visibleIndices[j]].posY) {
                    int swap = visibleIndices[i];
                    visibleIndices[i] = visibleIndices[j];
                    visibleIndices[j] = swap;
                }
            }
        }
    }

    /**
     * Returns 1 when kind1 acts as intruder, -1 when kind2 does, and 0 when the pair ignores each
     * other. Swapping the arguments negates the answer in every listed case, and equal kinds
     * always give 0.
     */
    public byte compareKinds(short kind1, short kind2) {

        if (kind1 == 0) {
            if (kind2 == 1 || kind2 == 2 || kind2 == 3 || kind2 == 4 || kind2 == 6 || kind2 == 9) {
                return 1;
            }
        } else if (kind1 == 1) {
            if (kind2 == 0) {
                return -1;
            } else if (kind2 == 4 || kind2 == 5) {
                return 1;
            }
        } else if (kind1 == 2) {
            if (kind2 == 0) {
                return -1;
            }
        } else if (kind1 == 3) {
            if (kind2 == 4) {
                return 1;
            } else if (kind2 == 0) {
                return -1;
            }
        } else if (kind1 == 4) {
            if (kind2 == 0 || kind2 == 1 || kind2 == 3) {
                return -1;
            } else if (kind2 == 6 || kind2 == 5) {
                return 1;
            }
        } else if (kind1 == 5) {
            if (kind2 == 4 || kind2 == 1) {
                return -1;
            }
        } else if (kind1 == 6) {
            if (kind2 == 4 || kind2 == 0) {
                return -1;
            }
        } else if (kind1 == 9) {
            if (kind2 == 0) {
                return -1;
            }
        }
        return 0;
    }

    public static void saveState() {
        int index = 1;
        // Bonus heals change only the unit, so the active character's hp is taken from it.
        Player.hp[Player.activeIndex] = Player.unit.hp;
        // Layout: byte 0 untouched, 1 mode, 2 skillLevel, 3 active character, 4 ability flag (0
        // means enabled), 5 music flag (0 means on). Each of the two characters then takes nine
        // bytes: level, 4-byte big-endian exp and 4-byte big-endian hp, ending at byte 23.
        GameCanvas.saveBytes[index++] = mode;
        GameCanvas.saveBytes[index++] = skillLevel;
        GameCanvas.saveBytes[index++] = Player.activeIndex;
        if (Player.abilityEnabled) {
            GameCanvas.saveBytes[index++] = 0;
        } else {
            GameCanvas.saveBytes[index++] = 1;
        }
        if (Player.musicOn) {
            GameCanvas.saveBytes[index++] = 0;
        } else {
            GameCanvas.saveBytes[index++] = 1;
        }
        for (int i = 0; i < 2; i++) {
            GameCanvas.saveBytes[index++] = Player.levels[i];
            GameCanvas.saveBytes[index++] = (byte) (Player.exp[i] >>> 24 & 0x000000FF);
            GameCanvas.saveBytes[index++] = (byte) (Player.exp[i] >>> 16 & 0x000000FF);
            GameCanvas.saveBytes[index++] = (byte) (Player.exp[i] >>> 8 & 0x000000FF);
            GameCanvas.saveBytes[index++] = (byte) (Player.exp[i] & 0x000000FF);
            GameCanvas.saveBytes[index++] = (byte) (Player.hp[i] >>> 24 & 0x000000FF);
            GameCanvas.saveBytes[index++] = (byte) (Player.hp[i] >>> 16 & 0x000000FF);
            GameCanvas.saveBytes[index++] = (byte) (Player.hp[i] >>> 8 & 0x000000FF);
            GameCanvas.saveBytes[index++] = (byte) (Player.hp[i] & 0x000000FF);
        }
        // Written to record 1 of the game's record store.
        GameCanvas.recordStore.write(1, GameCanvas.saveBytes);
    }

    public static void loadState() {
        // Reading starts at byte 3, because the constructor already took mode and skillLevel from
        // bytes 1 and 2.
        int index = 3;
        Player.activeIndex = GameCanvas.saveBytes[index++];
        if (GameCanvas.saveBytes[index++] == 0) {
            Player.abilityEnabled = true;
        } else {
            Player.abilityEnabled = false;
        }
        if (GameCanvas.saveBytes[index++] == 0) {
            Player.musicOn = true;
        } else {
            Player.musicOn = false;
        }
        for (int i = 0; i < 2; i++) {
            Player.levels[i] = GameCanvas.saveBytes[index++];
            // Adding 256 and masking turns each signed byte back into 0..255 before shifting.
            // Example: byte -1 becomes 255, and bytes 0, 0, 1, 44 give exp 300.
            Player.exp[i] = (((GameCanvas.saveBytes[index++] + 256) & 0x000000FF) << 24) + (((GameCanvas.saveBytes[index++] + 256) & 0x000000FF) << 16) + (((GameCanvas.saveBytes[index++] + 256) & 0x000000FF) << 8) + ((GameCanvas.saveBytes[index++] + 256) & 0x000000FF);
            Player.hp[i] = (((GameCanvas.saveBytes[index++] + 256) & 0x000000FF) << 24) + (((GameCanvas.saveBytes[index++] + 256) & 0x000000FF) << 16) + (((GameCanvas.saveBytes[index++] + 256) & 0x000000FF) << 8) + ((GameCanvas.saveBytes[index++] + 256) & 0x000000FF);
        }
        // Only levels, exp, hp and the flags are stored, so the remaining character values are
        // rebuilt by Player.restoreStats.
        Player.restoreStats();
    }
}
