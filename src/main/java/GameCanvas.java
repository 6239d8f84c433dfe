/*
 * Runs a 128 by 128 screen state machine for a J2ME game: a logo sequence, title, main menu,
 * options, story, help and about pages, yes/no dialogs, a pause screen and an exit state, with the
 * battle itself handed to a BattleScreen. The run loop only requests repaints at a fixed pace.
 * Each paint does all the work: it consumes buffered keys for the current state, runs cleanup for
 * the state being left, runs the entry method when nextState differs from currentState, advances
 * the current state's timer, and then draws. States are plain integers held in the static
 * nextState and currentState, and most screens share stateTimer, whose sign marks fade-in, idle or
 * fade-out. A 24-byte save record is loaded or created once in the constructor; this class uses
 * byte 0 for the chosen option and byte 1 as the no-save marker.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 定义游戏画布类，继承自Canvas并实现Runnable接口（多线程）
public class GameCanvas extends Canvas implements Runnable {

    private Main mainApp;                // 游戏主应用实例，用于退出时调用
    Display display;                     // 显示设备接口，用于控制屏幕
    public static Random random;         // 程序全局随机数生成器
    public boolean running;              // 标志游戏主循环是否在运行
    public volatile boolean paused;      // 标志游戏是否暂停（例如来电、切换应用）
    /**
     * Counts from 1 to 2520 and then wraps to 0. updateState zeroes it on each state change and
     * updateTimers bumps it in the same paint, so a new state's first drawn frame sees 1.
     */
    public static int frameCounter;       // 帧计数器，用于动画和时序控制
    /**
     * Shared sign convention: negative values count up to 0 during a fade-in, and positive values
     * count down during a fade-out until the screen's tick method hands off at 1. Most key
     * handlers act only at 0. The logo screen instead counts it upward from 0 as a frame index.
     */
    public static int stateTimer;         // 状态计时器，用于各种延时和动画
    public static byte difficulty;        // 选项界面选中的索引（0,1,2），保存在存档数据第0字节
    public static Image logoImage;        // 当前显示的Logo或标题图片
    /**
     * Written by handlers and tick methods to request a state, and made current by updateState
     * during a paint. A change set in handleInput applies in the same paint; one set in
     * updateTimers applies in the next.
     */
    public static int nextState;          // 下一个游戏状态，用于状态切换
    public static int currentState;       // 当前游戏状态
    /**
     * The state before the last change; the pause screen returns to it on OK.
     */
    public int previousState;             // 前一个游戏状态，用于暂停恢复等
    /**
     * Destination requested when a fade-out countdown reaches 1 in tickTransition or
     * tickExitDialog.
     */
    public int targetState;                // 目标状态，如选择后要进入的状态
    public static ImageCache imageCache;   // 图片加载器
    public static BattleScreen gameWorld;   // 游戏世界实例，包含所有游戏逻辑
    public static TextScroller textScroller; // 文本滚动器，用于显示大段文字
    public static SaveStore recordStore;   // 本地存档存储
    public boolean continueChosen;         // 主菜单选择继续存档时置为true，选项确认时置为false
    /**
     * Record 1 as exactly 24 bytes; byte 0 mirrors difficulty and byte 1 equal to -1 marks that no
     * save exists.
     */
    public static byte[] saveBytes;         // 存档数据，用于读写RMS记录存储
    public static Font smallFont;          // 小号字体，用于界面文字
    public static Font menuFont;        // 默认字体
    private int keyIndex;                  // 当前处理的按键索引（用于批量按键）
    /**
     * Number of buffered releases since the last paint, capped at 5 and reset to 0 by each
     * handleInput.
     */
    private int keyCount;                   // 从上次处理后按键累积的次数
    private int[] keyBuffer;                // 按键缓冲区，存储转换后的按键值
    /**
     * Last normalized press, or -1 once handleInput has used it; a newer press before the next
     * paint overwrites an older one.
     */
    private int pressedKey;                 // 当前按下的键（已转换）
    public boolean yesFocused;               // 为true时对话框焦点在“Yes”上，否则在“No”上
    public byte dialogType;                 // 当前弹窗类型（0=退出程序,1=退出游戏,2=游戏内提示）
    private int yesWidth;                   // “是”按钮宽度
    private int noWidth;                    // “否”按钮宽度
    private int lineHeight;                  // 行高
    public static boolean gameStarted;       // 标志游戏是否已启动
    /**
     * Time the current loop iteration began; run waits until 62 ms have passed since it.
     */
    private static long frameStartTime;       // 每帧开始时间，用于计算帧时间
    /**
     * Ranges 0 to 4 before a game starts and 0 to 3 after, because the started menu has four rows.
     */
    public byte menuSelection;               // 主菜单中当前选中的索引（0-4）
    /**
     * Ranges 0 to 2 with wraparound; confirming stores it as difficulty.
     */
    public int optionIndex;                   // 选项菜单索引
    public int scrollOffset;                  // 文本滚动偏移量（用于帮助/关于/故事页面）
    public int selectedMode;                  // 故事界面按确认键时设为3
    /**
     * Pixels per frame on help and about, one of -4, -2, 0, 2 or 4 since keys step it by 2 within
     * those bounds; scrolling continues until a text edge is reached.
     */
    public byte scrollSpeed;                   // 滚动速度（负数表示向上滚动）
    public int postAction;                     // pages of the in-game text shown so far
    public int pauseFlag;                       // 未使用

    // 构造函数：初始化游戏系统，创建资源、加载存档
    public GameCanvas(Main mainApp, Display display) {
        this.display = display;
        this.mainApp = mainApp;
        // Starting from -1, which no switch handles, makes the first paint run resetTimer and
        // enter the logo state -2.
        currentState = -1;                  // 初始状态
        nextState = -2;                      // 下一个状态（即将切换到Logo画面）
        previousState = currentState;         // 保存前一个状态
        keyCount = 0;                         // 重置按键计数
        // Five releases fit per frame; keyReleased drops any later ones until the next paint.
        keyBuffer = new int[5];               // 创建按键缓冲区（最多容纳5个按键）
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        imageCache = new ImageCache();        // 创建图片加载器
        gameStarted = false;                   // 标记游戏未开始
        
        textScroller = new TextScroller();     // 创建文本滚动器
        menuSelection = 0;                     // 默认选中第一项菜单
        // These sizes are fixed once here and used by drawDialog to place the buttons and size the
        // focus box.
        yesWidth = smallFont.stringWidth("Yes") + 2;  // 计算“是”按钮宽度（预留边距）
        noWidth = smallFont.stringWidth("No") + 2;    // 计算“否”按钮宽度
        lineHeight = smallFont.getHeight() + 2;       // 计算行高
        setFullScreenMode(true);               // 设置全屏模式
        
        recordStore = new SaveStore("Game");   // 打开RMS记录存储，名称为"Game"
        saveBytes = recordStore.read(1);        // 读取ID为1的记录（假设存档在第一条记录）
        // A record that is missing or not exactly 24 bytes is replaced by a blank one and written
        // back at once. In that case difficulty keeps its default of 0.
        if (saveBytes == null || saveBytes.length != 24) {
            // 如果记录不存在或长度不对，创建新的24字节数组
            saveBytes = new byte[24];
            saveBytes[1] = -1;                  // 将第2个字节设为-1，表示无存档（用于标志）
            recordStore.write(1, saveBytes);    // 写入新记录
        } else {
            // 存档有效，将第一个字节作为选中的选项
            difficulty = saveBytes[0];
        }
        // Sets running so that run, once invoked on a thread, keeps looping.
        startRunning();                        // 标记主循环可以运行
    }

    // 释放游戏世界资源（当退出当前游戏但不离开程序时）
    public void releaseGame() {
        // tickExit calls this after the exit dialog, which the menu offers only when no game is
        // started, so the world is released there.
        if (!gameStarted && gameWorld != null) { // 只有在游戏未启动且gameWorld存在时才释放
            gameWorld.dispose();               // 释放游戏世界（内部资源）
            gameWorld = null;                  // 置空引用
        }
    }

    // 设置主循环运行标志
    public void startRunning() {
        running = true;
        // Also clears paused so the loop requests paints at once.
        paused = false;
    }

    // 停止主循环
    public void stopRunning() {
        // run finishes its current iteration, leaves the loop and then calls destroyApp.
        running = false;
    }

    // 当应用被隐藏（如来电、切换到后台）时调用
    protected void hideNotify() {
        paused = true;                         // 设置暂停标志
        // In this class gameStarted becomes true only after startGame has built the world, and the
        // quit dialog clears it before endGame drops the world, so gameWorld is set here.
        if (gameStarted) {
            gameWorld.idleTicks = 0;            // 重置空闲计时器
            gameWorld.active = false;           // 使游戏世界非激活状态
        }
        // No entry method runs for -11; updateState just records the interrupted state in
        // previousState, and the pause screen appears once showNotify lets the loop paint again.
        nextState = -11;                        // 切换到暂停状态
    }

    // 当应用重新显示时调用
    protected void showNotify() {
        // Painting resumes, but the state stays at pause until the player presses OK.
        paused = false;                        // 取消暂停
    }
    
    // 主循环（线程运行）
    public void run() {
        while (running) {
            // While paused no repaint is requested, so no input, state or timer advances.
            if (!paused) {                       // 如果没有暂停
                frameStartTime = System.currentTimeMillis(); // 记录当前帧开始时间
                // repaint only queues a paint; all input, state and timer work happens inside
                // paint.
                repaint();                      // 请求重绘（触发paint）
                // 等待直到达到目标帧时间（约62ms，约16fps）
                while (System.currentTimeMillis() - frameStartTime < 62L) {
                    Thread.yield();             // 让出CPU
                }
                try {
                    Thread.sleep(10L);          // 额外休眠10ms，避免CPU过度占用
                } catch (Exception e) {}
            }
        }
        // destroyApp is called from this thread once running is false; tickExit clears it
        // through stopRunning.
        mainApp.destroyApp(true);                 // 循环结束后调用主程序的销毁方法
    }

    // 状态更新：检查是否需要切换状态并调用对应的初始化方法
    public void updateState() {
        // 如果下一个状态是游戏状态（-7）且游戏世界存在，则更新游戏世界
        if (nextState == -7 && gameWorld != null) {
            // This runs before the equality test, so the world is updated on every paint while the
            // game state is pending or current. On entry with an existing world this is that
            // paint's update; a fresh world gets its first update in startGame instead, because a
            // null gameWorld skips it here.
            gameWorld.update();
        }
        if (nextState == currentState) return;  // 状态未变化，直接返回
        
        // Zeroed before the entry method so each screen's animation restarts.
        frameCounter = 0;                      // 重置帧计数器
        // Pause (-11) and exit (-10) have no case, so they change with no setup and keep whatever
        // stateTimer value they inherit.
        switch (nextState) {                    // 根据下一个状态调用初始化
            case -9: openExitDialog(); break;    // 打开确认对话框
            case -7: startGame(); break;          // 开始游戏（创建GameWorld）
            case -6: resetMenu(); break;          // 重置菜单
            case -5: openTitle(); break;          // 打开标题界面
            case -2: resetTimer(); break;         // 重置计时器（Logo界面）
            case 1: openHelp(); break;            // 打开帮助界面
            case 3: openStory(); break;           // 打开故事界面
            case 4: openAbout(); break;           // 打开关于界面
            case 5: openOptions(); break;         // 打开选项界面
        }
        // Recorded after the entry method runs, so entry methods still see the old state in
        // currentState; their currentState != -11 guards use this to avoid resetting a screen that
        // is resumed from pause.
        previousState = currentState;          // 保存前一个状态
        currentState = nextState;               // 更新当前状态
    }

    // 定时器更新：每帧调用，更新动画、状态计时器等
    public void updateTimers() {
        // Keeps the counter within 0 to 2520.
        if (frameCounter < 2520) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        // Only the current state's tick runs; pause (-11) has none, so every timer holds still
        // while it is shown.
        switch (currentState) {
            case -10: tickExit(); break;       // 退出状态
            case -9: tickExitDialog(); break;     // 确认对话框状态
            case -7: updateGame(); break;          // 游戏状态：更新游戏逻辑
            case -6: tickTransition(); break;      // 主菜单过渡
            case -5: fadeIn(); break;               // 渐入效果（标题界面）
            case -2: updateLogo(); break;           // Logo更新
            case 1: updateHelpScroll(); break;      // 帮助界面滚动
            case 3: updateStory(); break;            // 故事界面滚动
            case 4: updateAbout(); break;            // 关于界面滚动
            case 5: tickWait(); break;                // 选项界面等待状态
        }
    }

    // 绘制函数：由主循环调用，负责实际绘制
    protected void paint(Graphics graphics) {
        // Order matters: input may set nextState, cleanup must see the old currentState before
        // updateState overwrites it, and the tick must follow the entry method so a new screen's
        // timer starts from the value its entry method set.
        handleInput();                           // 先处理输入事件（可能更改状态）
        checkMenuTransition();                    // 离开状态时的清理
        updateState();                            // 更新状态机（处理初始化）
        updateTimers();                           // 更新计时器（处理动画）
        
        // Reset each frame because drawStory, drawHelp and drawAbout narrow the clip to their text
        // window.
        graphics.setClip(0, 0, 128, 128);         // 设置剪裁区域为整个屏幕
        switch (currentState) {                    // 根据当前状态调用对应的绘制函数
            case -11: drawPause(graphics); break;   // 暂停画面
            case -10: drawBlackScreen(graphics); break; // 黑屏（退出时）
            case -9: drawDialog(graphics); break;    // 确认对话框
            case -7: drawGame(graphics); break;        // 游戏主画面
            case -6: drawMainMenu(graphics); break;     // 主菜单
            case -5: drawTitle(graphics); break;         // 标题界面
            case -2: drawLogo(graphics); break;           // Logo界面
            case 1: drawHelp(graphics); break;            // 帮助界面
            case 3: drawStory(graphics); break;           // 故事界面
            case 4: drawAbout(graphics); break;            // 关于界面
            case 5: drawOptions(graphics); break;           // 选项界面
        }
    }

    // 检查状态切换时的清理工作
    public void checkMenuTransition() {
        // Runs before updateState, while currentState still names the screen being left, including
        // when the target is pause.
        if (nextState == currentState) return;
        switch (currentState) {
            // endGame does nothing while gameStarted is true, so leaving the game for the menu or
            // for pause keeps the world alive.
            case -7:                               // 从游戏界面离开时结束游戏
                endGame();
                break;
            case -5:                               // 从标题界面离开时释放图片
                // The title image is dropped even when leaving for pause; openTitle loads it again
                // on return.
                clearLogo();
                break;
        }
    }

    // 按键按下事件处理
    public void keyPressed(int key) {
        // Only the latest press is kept until the next paint consumes it.
        pressedKey = CodeMapper.normalizeKey(key);     // 将系统键码转换为游戏键码
    }

    // 按键释放事件处理
    public void keyReleased(int key) {
        // Releases accumulate between paints; handleInput forwards them only in the game state and
        // discards them in every other state.
        if (keyCount < 5) {                      // 防止缓冲区溢出
            keyBuffer[keyCount++] = CodeMapper.normalizeKey(key);
        }
    }

    // 输入处理：根据当前状态分发按键事件
    public void handleInput() {
        // Each screen sees at most one press per frame, and releases reach only the game.
        keyIndex = 0;
        switch (currentState) {
            case -11:                              // 暂停界面
                if (pressedKey > -1) handlePauseKey(pressedKey);
                break;
            case -9:                               // 对话框
                if (pressedKey > -1) handleDialogKey(pressedKey);
                break;
            case -7:                               // 游戏界面
                if (pressedKey > -1) gameKey(pressedKey);
                // 处理累积的按键释放事件
                while (keyIndex < keyCount) {
                    gameKeyRelease(keyBuffer[keyIndex++]);
                }
                break;
            case -6:                               // 主菜单
                if (pressedKey > -1) handleMainMenuKey(pressedKey);
                break;
            case -5:                               // 标题界面
                if (pressedKey > -1) handleTitleKey(pressedKey);
                break;
            case -2:                               // Logo界面
                if (pressedKey > -1) handleLogoKey(pressedKey);
                break;
            case 1:                                // 帮助界面
                if (pressedKey > -1) handleHelpKey(pressedKey);
                break;
            case 3:                                // 故事界面
                if (pressedKey > -1) handleStoryKey(pressedKey);
                break;
            case 4:                                // 关于界面
                if (pressedKey > -1) handleAboutKey(pressedKey);
                break;
            case 5:                                // 选项界面
                if (pressedKey > -1) handleOptionKey(pressedKey);
                break;
        }
        // Cleared after dispatch so a press is handled once even by a screen that ignored it;
        // input arriving during a fade is lost rather than queued.
        keyCount = 0;
        pressedKey = -1;
    }

    // 重置计时器（用于初始界面）
    private void resetTimer() {
        // On return from pause the logo frame index is kept, so the sequence resumes where it
        // stopped.
        if (currentState != -11) {              // 非暂停状态才重置
            stateTimer = 0;
        }
    }

    // 更新Logo图片（每16帧更换一张）
    private void updateLogo() {
        // Frame 0 loads Logo1, frame 16 Logo2, and so on, by (stateTimer >> 4) + 1. The first name
        // imageCache cannot load leaves logoImage null, so drawLogo draws nothing that frame while
        // the switch to the title is pending.
        if ((stateTimer & 0xF) == 0) {            // 每16次更新换一张Logo
            // 编号从1开始：Logo1, Logo2, ...
            logoImage = imageCache.load("Logo" + ((stateTimer >> 4) + 1));
            if (logoImage == null) {               // 如果Logo图片全部播放完毕，进入标题
                nextState = -5;
            }
        }
        stateTimer++;                              // 计时器递增
    }

    // 绘制Logo界面
    private void drawLogo(Graphics graphics) {
        if (logoImage == null) return;
        graphics.setColor(0xFFFFFF);               // 白色背景
        // Shift binds looser than minus, so each offset is (128 - size) / 2; a 100-pixel-wide
        // image lands at x 14.
        graphics.fillRect(0, 0, 128, 128);
        // 居中绘制Logo
        graphics.drawImage(logoImage, 
            128 - logoImage.getWidth() >> 1, 
            128 - logoImage.getHeight() >> 1, 
            Graphics.TOP | Graphics.LEFT);
    }

    // 处理Logo界面的按键（进入标题）
    private void handleLogoKey(int key) {
        if (stateTimer != 0) return;               // 计时器不为0时不处理
        nextState = -5;                             // 进入标题界面
    }

    // 打开标题界面：加载标题图片
    private void openTitle() {
        // Loaded even when resuming from pause, because checkMenuTransition cleared the image when
        // the title was left.
        logoImage = imageCache.load("title");
        if (currentState != -11) {                 // 非暂停状态，设置渐入计时器
            stateTimer = -12;                       // 负数表示淡入倒计时
        }
    }

    // 渐入效果（标题界面）
    private void fadeIn() {
        // Climbs from -12 to 0 in 12 frames; handleTitleKey waits for 0.
        if (stateTimer < 0) {                       // 渐入期间
            stateTimer++;                            // 计时器递增（向0靠近）
        }
    }

    // 绘制标题界面
    private void drawTitle(Graphics graphics) {
        // Cleared each frame, so the blinking prompt below the image goes off.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(logoImage, 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
        if (stateTimer < 0) {                       // 渐入效果
            // drawWipe gets the negative timer while fading in. At 0 the prompt blinks, drawn
            // while frameCounter / 5 is even: five frames on, five off.
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        } else {
            graphics.setFont(smallFont);
            // 每5帧切换一次“Press Any Key”的显示
            if ((frameCounter / 5) % 2 == 0) { 
                Gfx.drawOutlinedText(graphics, "Press Any Key", 64, 100, 
                    (Graphics.BOTTOM | Graphics.HCENTER), 0xFFFFFF, 0x000000);
            }
            graphics.setColor(0xFFFFFF);
        }
    }

    // 清理Logo图片（释放内存）
    private void clearLogo() {
        logoImage = null;
    }

    // 处理标题界面的按键（按任意键进入主菜单）
    private void handleTitleKey(int key) {
        if (stateTimer != 0) return;
        nextState = -6;                             // 进入主菜单
    }

    // 重置菜单（进入主菜单时）
    private void resetMenu() {
        // Back from help, about or a dialog, the menu fades in over 12 frames and keeps the
        // highlighted row. From any other state except pause it starts on row 0 with no fade. From
        // pause nothing changes, so a fade in progress resumes.
        if (currentState == 1 || currentState == 4 || currentState == -9) {
            stateTimer = -12;                       // 设置淡入
        } else if (currentState != -11) {
            stateTimer = 0;                          // 普通进入，无过渡
            menuSelection = 0;                       // 默认选第一项
        }
    }

    // 菜单过渡动画：处理状态切换时的淡入淡出
    private void tickTransition() {
        // A fade-out set to 11 counts 10, 9, ... 1; at 1 the target is requested, so the switch
        // happens in the next paint after ten ticks.
        if (stateTimer > 0) {                        // 正常过渡（向着0）
            stateTimer--;
            if (stateTimer == 1) {                    // 即将结束，切换到目标状态
                nextState = targetState;
            }
        } else if (stateTimer < 0) {                 // 淡入效果（负数）
            stateTimer++;
        }
    }

    // 绘制主菜单
    private void drawMainMenu(Graphics graphics) {
        // Here nextState is -7 only when tickTransition requested the game in this same paint, so
        // that last menu frame is drawn black.
        if (nextState == -7) {                        // 即将进入游戏，黑屏
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 128);
            return;
        }
        graphics.setFont(smallFont);
        Gfx.drawPanel(graphics, 0, 0, 128, 128); // 绘制背景
        
        // 绘制选中项高亮背景（采用不同的Y计算）
        graphics.setColor(0xC995FE);                  // 选中框颜色
        // The started menu has four rows from y 32 and the fresh one five rows from y 24, both 16
        // pixels apart. The highlight uses the text row formula, so row 2 of a fresh menu is at 24
        // + 32 = 56.
        if (gameStarted) {
            // 游戏已开始，菜单项从Y=32开始，每项间隔16
            graphics.fillRect(8, 32 + (menuSelection << 4), 112, 16);
        } else {
            // 游戏未开始，从Y=24开始
            graphics.fillRect(8, 24 + (menuSelection << 4), 112, 16);
        }

        graphics.setColor(0x905028);                   // 普通文字颜色
        // With a game started, mainItems[5] takes row 0 and mainItems[2] to [4] fill rows 1 to 3
        // at y 48, 64 and 80; mainItems[0] and [1] are not shown.
        if (gameStarted) {
            // 游戏已开始，显示“继续”项和其他项
            graphics.drawString(Strings.mainItems[5], 64, 32, Graphics.TOP | Graphics.HCENTER);
            for (int i = 2; i < 5; i++) {
                graphics.drawString(Strings.mainItems[i], 64, 32 + (i - 1 << 4), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // 游戏未开始，显示所有标准项
            for (int i = 0; i < 5; i++) {
                graphics.drawString(Strings.mainItems[i], 64, 24 + (i << 4), Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.drawString("OK", 2, 126, Graphics.BOTTOM | Graphics.LEFT); // 显示“OK”按钮
        
        // 处理淡入淡出效果（正负值）
        if (stateTimer > 0) {
            // drawWipe receives the signed timer, covering both the fade-out to another screen and
            // the fade-in back from one.
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        } else if (stateTimer < 0) {
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        }
    }

    // 处理主菜单按键
    private void handleMainMenuKey(int key) {
        // Keys are ignored during any fade, so a second choice cannot restart the countdown or
        // change the target.
        if (stateTimer != 0) return;                 // 过渡动画中不响应
        switch (key) {
            case 2:                                   // “上”键
                // Up from row 0 wraps to the last row, 3 or 4 depending on gameStarted, and Down
                // from the last row wraps back to 0.
                if (menuSelection > 0) menuSelection--;
                else menuSelection = (byte)(gameStarted ? 3 : 4);
                break;
            case 8:                                   // “下”键
                if (menuSelection < (gameStarted ? 3 : 4)) menuSelection++;
                else menuSelection = 0;
                break;
            // Without a started game this key does nothing on the menu.
            case 11:                                  // 软右键（取消/返回）
                if (gameStarted) {                     // 游戏中有“继续”选项
                    targetState = -7;
                    stateTimer = 11;
                }
                break;
            case 10:                                  // 软左键（确认/选择）
                // Row meanings depend on gameStarted. On the started menu rows 1 to 3 lead to
                // help, about and the quit dialog. On the fresh menu rows 2 to 4 lead to help,
                // about and the exit dialog.
                switch (menuSelection) {
                    // Row 0 switches at once with no fade: back into the running game, or to the
                    // options screen to begin a new one.
                    case 0:                            // 第一项：开始游戏/继续
                        if (gameStarted) {
                            nextState = -7;
                        } else {
                            nextState = 5;              // 打开选项界面
                        }
                        break;
                    // The constructor writes -1 into saveBytes[1] for a fresh record, and that
                    // value means "no save" here. Any other value starts the game through the
                    // fade.
                    case 1:                            // 第二项：继续存档（或帮助）
                        if (gameStarted) {
                            targetState = 1;            // 帮助界面
                        } else if (saveBytes[1] == -1) { // 无存档时进入选项界面
                            nextState = 5;
                        } else {                          // 有存档时直接进入游戏
                            // handleOptionKey sets continueChosen back to false when a new game is
                            // confirmed.
                            continueChosen = true;
                            targetState = -7;             // 进入游戏（继续存档）
                        }
                        // In the no-save branch nextState is already 5, and openOptions zeroes
                        // this timer within the same paint, so no fade plays.
                        stateTimer = 11;                   // 设置过渡（11帧）
                        break;
                    case 2:                            // 第三项：帮助 / 关于
                        if (gameStarted) {
                            targetState = 4;            // 关于界面
                        } else {
                            targetState = 1;            // 帮助界面
                        }
                        stateTimer = 11;
                        break;
                    case 3:                            // 第四项：关于 / 退出游戏
                        if (gameStarted) {
                            // dialogType must be set before the switch, because openExitDialog
                            // picks the text and the fade from it.
                            targetState = -9;            // 退出游戏确认框
                            dialogType = 1;               // 类型1：退出游戏
                        } else {
                            targetState = 4;            // 关于界面
                        }
                        stateTimer = 11;
                        break;
                    case 4:                            // 第五项：退出程序（仅未开始状态）
                        targetState = -9;
                        dialogType = 0;                  // 类型0：退出程序
                        stateTimer = 11;
                        break;
                }
                break;
        }
    }

    // 打开选项界面：重置状态计时器
    private void openOptions() {
        // Every entry sets optionIndex to 1, whatever the saved difficulty. Returning from pause
        // keeps the current row.
        stateTimer = 0;
        if (currentState != -11) {
            optionIndex = 1;                           // 默认选中第二项
        }
    }

    // 选项界面的等待逻辑（倒计时后进入故事）
    private void tickWait() {
        // Counts down the 11 set by a confirmed option; at 1 it requests the story screen.
        if (stateTimer > 0) {
            stateTimer--;
            if (stateTimer == 1) {
                nextState = 3;                           // 进入故事界面
            }
        }
    }

    // 绘制选项界面
    private void drawOptions(Graphics graphics) {
        if (nextState == -7) {                        // 即将进入游戏，黑屏
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 128);
            return;
        }
        Gfx.drawPanel(graphics, 0, 0, 128, 128);
        graphics.setColor(0xC995FE);
        // Items sit 32 pixels apart at y 24, 56 and 88. The box starts 2 pixels above its item, so
        // for index 1 it spans y 54 to 74.
        graphics.fillRect(8, 24 + (optionIndex << 5) - 2, 112, 20); // 选中框（y=24+optionIndex*32）
        // All three labels are first drawn in the highlight colour still set above. The selected
        // one is then redrawn in brown on top of its box.
        for (int i = 0; i < 3; i++) {
            graphics.drawString(Strings.optionItems[i], 64, 24 + (i << 5), 
                Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(0x905028);
        graphics.drawString(Strings.optionItems[optionIndex], 64, 24 + (optionIndex << 5), 
            Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("OK", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("Back", 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
        // Only a fade-out is drawn here; options have no fade-in because openOptions sets
        // stateTimer to 0.
        if (stateTimer > 0) {
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        }
    }

    // 处理选项界面的按键
    private void handleOptionKey(int key) {
        if (stateTimer != 0) return;
        switch (key) {
            case 2:                                   // 上
                if (optionIndex > 0) optionIndex--;
                else optionIndex = 2;
                break;
            case 8:                                   // 下
                if (optionIndex < 2) optionIndex++;
                else optionIndex = 0;
                break;
            case 10:                                  // 确认选择
                // The index becomes the difficulty, 0, 1 or 2.
                difficulty = (byte)optionIndex;
                // Only the in-memory copy changes; nothing in this method writes saveBytes back to
                // recordStore.
                saveBytes[0] = difficulty;           // 更新存档数据中的选项
                continueChosen = false;
                // tickWait turns this into the story screen after ten ticks.
                stateTimer = 11;                        // 触发过渡到故事界面
                break;
            case 11:                                  // 软右键：返回主菜单
                // Back switches at once, and resetMenu then returns the menu to row 0.
                nextState = -6;
                break;
        }
    }

    // 打开故事界面：初始化文本和滚动
    private void openStory() {
        // When resumed from pause the scroll position and text are kept.
        if (currentState != -11) {
            stateTimer = -12;                        // 淡入倒计时
            scrollOffset = 0;                         // 滚动起始位置
            // 106 rows tall, so the window drawn by drawStory spans y 16 to 122.
            textScroller.setSize(96, 106);             // 设置文本区域大小
            textScroller.setFont(smallFont);            // 设置字体
            // 故事文本
            textScroller.setText(
                "When Blackbeard died, the secret of his treasure died with him. Heidel dreams of finding the lost treasure and on his journey finds himself chasing a wholly different treasure with a unique ally. Their adventure begins.."
            );
        }
    }

    // 故事界面更新逻辑：处理过渡和滚动
    private void updateStory() {
        if (stateTimer > 0) {                        // 过渡中（正数）
            stateTimer--;
            if (stateTimer == 1) {
                nextState = -7;                           // 进入游戏
            }
        } else if (stateTimer < 0) {                    // 淡入中（负数）
            stateTimer++;
        } else {                                       // 正常状态：滚动文本
            // Text starts with its top at y 108 and rises 2 pixels per frame. The story ends once
            // the offset reaches textHeight + 128, when the text bottom is at y -20, above the
            // window. For text 200 pixels tall that takes 164 frames.
            scrollOffset += 2;                         // 每帧向上滚动2像素
            if (scrollOffset >= textScroller.getTextHeight() + 128) { // 滚动完毕
                // Same countdown as a skip: at 1 the game is requested.
                stateTimer = 11;                        // 触发过渡到游戏
            }
        }
    }

    // 绘制故事界面
    private void drawStory(Graphics graphics) {
        if (stateTimer > 0) {                         // 淡出动画中
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        } else if (stateTimer == 0) {                   // 正常显示
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            graphics.setFont(smallFont);
            graphics.setColor(0x905028);
            graphics.drawString("OK", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
            
            // 设置剪裁区域（显示文本滚动窗口）
            graphics.setClip(16, 16, 96, 106);
            // 绘制滚动文本（x=16, y=108-scrollOffset，从底部向上滚入）
            textScroller.draw(graphics, 16, 108 - scrollOffset, 0x905028);
        } else if (stateTimer < 0) {                    // 淡入动画中
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        }
    }

    // 处理故事界面的按键（确认键跳过）
    private void handleStoryKey(int key) {
        if (stateTimer != 0) return;
        // Skipping uses the same 11-tick countdown as reaching the end, so the game starts ten
        // ticks later.
        if (key == 10) {                              // 确认键
            selectedMode = 3;
            stateTimer = 11;                            // 触发过渡
        }
    }

    // 打开帮助界面
    private void openHelp() {
        // Resuming from pause keeps the scroll position and speed.
        if (currentState != -11) {
            scrollOffset = 0;
            scrollSpeed = 0;
            textScroller.setSize(96, 96);
            textScroller.setText(
                    "[INTRODUCTION]/n Infamous throughout the pirate world, Blackbeard was the most revered and feared pirate of the seven seas. Pirates looking for fame and fortune now travel far and wide in search of the famous buried treasure of Blackbeard./n/n"
                            + "[CONTROL]/nLeft Softkey-Menu/nRight Softkey-Cancel/nDirectional key-Move/n5-Attack/Select/n9-Switch Character/n2/4/6/8-Move");
            textScroller.setFont(smallFont);
            // Help and about fade in two steps per frame, so -12 reaches 0 in 6 frames.
            stateTimer = -12;                        // 淡入倒计时
        }
    }

    // 帮助界面滚动更新（处理过渡和速度滚动）
    private void updateHelpScroll() {
        if (stateTimer > 0) {                         // 过渡中（准备返回菜单）
            stateTimer--;
            if (stateTimer == 1) {
                nextState = -6;                         // 返回主菜单
            }
        } else if (stateTimer < 0) {                    // 淡入中
            stateTimer += 2;                            // 每帧增加2（加速淡入）
        } else if (scrollSpeed > 0) {                    // 持续向下滚动
            // The offset moves by the full speed only if it stays within the last position,
            // textHeight - 96; otherwise it lands exactly there and stops. With text 300 tall and
            // speed 4, offset 200 goes to 204, and on the next frame it is fixed at 204 and the
            // speed is zeroed.
            if (scrollOffset <= textScroller.getTextHeight() - 96 - scrollSpeed) {
                scrollOffset += scrollSpeed;
            } else {
                scrollOffset = textScroller.getTextHeight() - 96; // 滚动到底部
                scrollSpeed = 0;                            // 停止滚动
            }
        } else if (scrollSpeed < 0) {                    // 持续向上滚动
            // Upward, a step larger than the remaining offset is replaced by a jump to 0: offset 3
            // with speed -4 becomes 0 and stops.
            if (scrollOffset >= -scrollSpeed) {
                scrollOffset += scrollSpeed;
            } else {
                scrollOffset = 0;                           // 滚动到顶部
                scrollSpeed = 0;
            }
        }
    }

    // 绘制帮助界面
    private void drawHelp(Graphics graphics) {
        if (stateTimer > 0) {                         // 淡出
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        } else if (stateTimer == 0) {                   // 正常显示
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            graphics.setFont(smallFont);
            graphics.setColor(0x905028);
            // 绘制滚动指示器（上下箭头）
            if (scrollOffset > 0) {
                // Each arrow is a fan of ten lines from a tip to a base 10 pixels wide. The up
                // arrow points to y 8 with its base at 16; the down arrow points to y 120 with its
                // base at 112.
                for (int i = -5; i < 5; i++) graphics.drawLine(64, 8, 64 + i, 16);
            }
            // The down arrow shows while the offset is below the last position, textHeight - 96.
            if (scrollOffset < textScroller.getTextHeight() - 96) {
                for (int i = -5; i < 5; i++) graphics.drawLine(64, 120, 64 + i, 112);
            }
            graphics.drawString("OK", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
            
            graphics.setClip(16, 16, 96, 96);
            // Text is placed at 16 - scrollOffset, so offset 0 aligns its top with the window top.
            textScroller.draw(graphics, 16, 16 - scrollOffset, 0x905028);
        } else if (stateTimer < 0) {                    // 淡入
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        }
    }

    // 处理帮助界面按键（上下键控制滚动速度，确认键返回）
    private void handleHelpKey(int key) {
        if (stateTimer != 0) return;
        switch (key) {
            // Presses change speed, not position. One Down scrolls continuously at 2 and a second
            // one at 4, while an Up during a scroll down at 2 stops it.
            case 2:                                   // 上：加速向上滚动
                if (scrollSpeed > -4) scrollSpeed -= 2;
                break;
            case 8:                                   // 下：加速向下滚动
                if (scrollSpeed < 4) scrollSpeed += 2;
                break;
            case 10:                                  // 确认键：返回主菜单
                // Leads back to the menu through updateHelpScroll's countdown; resetMenu then
                // fades in and keeps the row.
                stateTimer = 11;
                break;
        }
    }

    // 打开关于界面
    private void openAbout() {
        // Same setup as help with a different text, so updateAbout and drawAbout follow the same
        // scroll and arrow rules.
        if (currentState != -11) {
            scrollOffset = 0;
            scrollSpeed = 0;
            textScroller.setSize(96, 96);
            textScroller.setText(
                "[ABOUT]/n/nBlackbeard Treasure/n/nv1.0.2/n/n[SUPPORT]/n/n[HARBOR GAMES]/n/nwww.harborgames.example/nsupport@harborgames.example/n/n"
            );
            textScroller.setFont(smallFont);
            stateTimer = -12;
        }
    }

    // 关于界面更新（处理过渡和滚动）
    private void updateAbout() {
        // Mirrors updateHelpScroll step for step.
        if (stateTimer > 0) {
            stateTimer--;
            if (stateTimer == 1) {
                nextState = -6;
            }
        } else if (stateTimer < 0) {
            stateTimer += 2;
        } else if (scrollSpeed > 0) {
            if (scrollOffset <= textScroller.getTextHeight() - 96 - scrollSpeed) {
                scrollOffset += scrollSpeed;
            } else {
                scrollOffset = textScroller.getTextHeight() - 96;
                scrollSpeed = 0;
            }
        } else if (scrollSpeed < 0) {
            if (scrollOffset >= -scrollSpeed) {
                scrollOffset += scrollSpeed;
            } else {
                scrollOffset = 0;
                scrollSpeed = 0;
            }
        }
    }

    // 绘制关于界面
    private void drawAbout(Graphics graphics) {
        if (stateTimer > 0) {
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        } else if (stateTimer == 0) {
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            if (scrollOffset > 0) {
                for (int i = -5; i < 5; i++) graphics.drawLine(64, 8, 64 + i, 16);
            }
            if (scrollOffset < textScroller.getTextHeight() - 96) {
                for (int i = -5; i < 5; i++) graphics.drawLine(64, 120, 64 + i, 112);
            }
            graphics.setFont(smallFont);
            graphics.setColor(0x905028);
            graphics.drawString("OK", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
            
            graphics.setClip(16, 16, 96, 96);
            textScroller.draw(graphics, 16, 16 - scrollOffset, 0x905028);
        } else if (stateTimer < 0) {
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        }
    }

    // 处理关于界面按键（同帮助界面）
    private void handleAboutKey(int key) {
        if (stateTimer != 0) return;
        switch (key) {
            case 2:                 // UP向上滚动
                if (scrollSpeed > -4) scrollSpeed -= 2;
                break;
            case 8:                 // DOWN向下滚动
                if (scrollSpeed < 4) scrollSpeed += 2;
                break;
            case 10:                // 确认键返回主菜单
                stateTimer = 11;
                break;
        }
    }

    // 开始游戏：创建GameWorld实例
    private void startGame() {
        menuSelection = 0;
        // Resuming a started game keeps the world and its state; only the idle counter is cleared.
        if (gameStarted) {
            gameWorld.idleTicks = 0;                // 重置空闲计时器
            return;
        }
        // A fresh generator for each new game, held in a static field shared across the program.
        random = new Random();                        // 初始化随机数
        // Any world left over is disposed before the replacement is built.
        if (gameWorld != null) {
            gameWorld.dispose();                       // 释放旧的游戏世界
            gameWorld = null;
        }
        // The world receives this canvas, and its first update runs here because updateState
        // skipped the update while gameWorld was null.
        gameWorld = new BattleScreen(this);             // 创建新的游戏世界
        gameWorld.update();                          // 初始更新
        gameStarted = true;                           // 标记游戏已开始
    }

    // 更新游戏逻辑（委托给GameWorld）
    private void updateGame() {
        gameWorld.tick();
    }

    // 绘制游戏画面（委托给GameWorld）
    private void drawGame(Graphics graphics) {
        gameWorld.render(graphics);
    }

    // 结束游戏：释放游戏世界资源
    private void endGame() {
        // Called both when the game state is left and from the quit dialog after it clears
        // gameStarted; it disposes the world only when gameStarted is already false.
        if (gameStarted) return;                     // 如果游戏已开始，不能直接释放
        if (gameWorld != null) {
            gameWorld.dispose();
        }
        gameWorld = null;
    }

    // 游戏按键处理：委托给GameWorld
    private void gameKey(int key) {
        gameWorld.onKeyPressed(key);
    }

    // 游戏按键释放处理：委托给GameWorld
    private void gameKeyRelease(int key) {
        gameWorld.onKeyReleased(key);
    }

    // 绘制暂停画面
    private void drawPause(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(smallFont);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("PAUSE", 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("OK", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
    }

    // 处理暂停画面的按键（确认键继续）
    private void handlePauseKey(int key) {
        if (key == 10) {
            // Entry methods run again for the restored state, but their currentState != -11 checks
            // keep the screen's timers and scroll. openTitle still reloads its image, and
            // startGame still resets idle time.
            nextState = previousState;                // 返回之前的状态
        }
    }

    // 打开确认对话框
    public void openExitDialog() {
        // A dialog resumed from pause keeps its text and focus.
        if (currentState != -11) {
            // Type 2 appears at once with no fade, matching handleDialogKey, which also leaves it
            // with no fade.
            if (dialogType != 2) {
                stateTimer = -12;                      // 非类型2对话框：设置淡入倒计时
            } else {
                stateTimer = 0;
            }
            yesFocused = false;                        // 默认焦点在“No”上
            textScroller.setSize(96, 96);
            textScroller.setFont(smallFont);           // 文本显示字体
            
            // 根据对话框类型设置文本
            if (dialogType == 0) {
                textScroller.setText("Exit?");
            } else if (dialogType == 1) {
                textScroller.setText("Quit Game?");
            } else if (dialogType == 2) {
                textScroller.setText(Strings.dialogItems[7]); // 游戏内提示文字
            }
        }
    }

    // 对话框过渡动画
    public void tickExitDialog() {
        // On reaching 1 the chosen target is requested. That 1 is still in stateTimer when the
        // exit state -10 begins, because -10 has no entry method.
        if (stateTimer > 0) {                        // 淡出中
            stateTimer--;
            if (stateTimer == 1) {
                nextState = targetState;
            }
        } else if (stateTimer < 0) {                   // 淡入中
            stateTimer++;
        }
    }

    // 绘制对话框
    public void drawDialog(Graphics graphics) {
        if (stateTimer > 0) {                         // 淡出动画
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        } else if (stateTimer == 0) {                  // 正常显示
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            graphics.setColor(0x905028);
            graphics.setFont(smallFont);
            textScroller.draw(graphics, 16, 16, 0x905028, -1); // 绘制提示文字
            
            // Works out to 112 - floor(lineHeight / 2), since 128 - (128 + lineHeight) is
            // -lineHeight and the shift rounds down. With lineHeight 14 the buttons sit at y 105,
            // and the box is lineHeight tall.
            int yesY = 112 - (128 - (128 + lineHeight) >> 1) - lineHeight;
            // Yes is centred on x 42 and No on x 85, and only the focused button gets a box. Each
            // label sits 2 pixels inside a box as wide as its text plus 2; a yesWidth of 20 gives
            // a box from x 32 to 52 with text at 34.
            if (yesFocused) {                           // “Yes”获得焦点
                graphics.drawRect(42 - (yesWidth >> 1), yesY, yesWidth, lineHeight); // 矩形框“Yes”
                graphics.drawString("No", 85 - (noWidth >> 1) + 2, yesY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("Yes", 42 - (yesWidth >> 1) + 2, yesY + 1, Graphics.TOP | Graphics.LEFT);
            } else {                                    // “No”获得焦点
                graphics.drawRect(85 - (noWidth >> 1), yesY, noWidth, lineHeight); // 矩形框“No”
                graphics.drawString("Yes", 42 - (yesWidth >> 1) + 2, yesY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("No", 85 - (noWidth >> 1) + 2, yesY + 1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString("OK", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
        } else if (stateTimer < 0) {                   // 淡入动画
            Gfx.drawPanel(graphics, 0, 0, 128, 128);
            Gfx.drawWipe(graphics, 0, 0, 128, 128, 0, stateTimer);
        }
    }

    // 处理对话框按键
    public void handleDialogKey(int key) {
        switch (key) {
            // Left and right both toggle, since there are only two buttons.
            case 4:                                   // 左方向键：切换焦点
            case 6:                                   // 右方向键：切换焦点
                if (yesFocused) yesFocused = false;
                else yesFocused = true;
                break;
            case 5:                                   // 确认选择
            // Keys 5 and 10 both confirm.
            case 10:
                if (yesFocused) {                        // 焦点在“Yes”上
                    switch (dialogType) {
                        case 0:                          // 退出程序
                            targetState = -10;
                            break;
                        case 1:                          // 退出游戏，回到标题界面
                            // gameStarted must be cleared first, because endGame does nothing
                            // while it is true; the world is then gone before the title fades in.
                            gameStarted = false;
                            endGame();
                            targetState = -5;
                            break;
                        case 2:                          // 重置游戏世界并回到游戏
                            // Yes on the in-game prompt calls BattleScreen.saveState and then
                            // returns to the game with messages[4] set as the world's message.
                            BattleScreen.saveState();
                            gameWorld.messageTimer = 10;
                            gameWorld.message = Strings.messages[4];
                            targetState = -7;
                            break;
                    }
                } else {                                // 焦点在“No”上
                    switch (dialogType) {
                        case 0:
                        case 1:
                            // No on either quit prompt returns to the menu, which then fades in
                            // and keeps its row.
                            targetState = -6;             // 返回主菜单
                            break;
                        case 2:
                            targetState = -7;             // 继续游戏
                            break;
                    }
                }
                // Types 0 and 1 leave through tickExitDialog's 11-tick fade; type 2 switches
                // within this same paint.
                if (dialogType != 2) {
                    stateTimer = 11;                    // 设置过渡（11帧）
                } else {
                    nextState = targetState;             // 立即切换到目标
                }
                break;
        }
    }

    // 退出状态：计时结束后释放游戏并停止主循环
    private void tickExit() {
        // Because the dialog hands over stateTimer at 1, this reaches 0 on the first tick in the
        // exit state; releaseGame then frees any world and stopRunning ends the run loop.
        if (stateTimer > 0) {
            stateTimer--;
            if (stateTimer == 0) {
                releaseGame();                             // 释放游戏世界
                stopRunning();                              // 停止主循环
            }
        }
    }

    // 绘制黑屏（退出时）
    private void drawBlackScreen(Graphics graphics) {
        // Fills the screen black for the exit state's last frame before run stops requesting
        // paints.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
    }
}
