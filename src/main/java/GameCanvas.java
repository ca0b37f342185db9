/*
 * Runs one play session of a find-the-targets game on a full-screen MIDP canvas: a background
 * thread counts down the level timer and decides pass or fail, while key callbacks move a hand
 * cursor, test hits and drive a pause menu. Target data lives in targets[level][index] as {x, y,
 * found}, and the hit test, the hint and the painter all read the current level from it.
 * remainingTargets, timePenalty and startTime carry results from the key thread to the timer loop.
 * The loop parks on this canvas's monitor while the static suspended flag is true, so code that
 * clears the flag must also notify. screen chooses what paint draws and which keys act: 0 play, 1
 * result, 5 loading.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the same object is both the drawing surface and the body of gameThread;
 * run waits on this instance, and the key handlers notify the same monitor.
 */
public final class GameCanvas extends Canvas implements Runnable {
    //当前关卡的背景图片
    public Image levelImage;
    //手
    Image handImage;
    //画面左下侧的 push 字样
    Image imagepush;
    //画面右下侧的 关卡序号 剩余目标字样
    Image imageWord2;
    //命中判定范围
    static int HIT_RANGE = 8;
    //音效
    SoundManager music;
    //游戏线程是否运行
    boolean threadRunning;
    //当前关卡
    int currentLevel;
    //扣除暂停时间后的当前时间
    long unpausedTimeMillis;
    //目标坐标的微调x和y
    int offsetX = 0, offsetY = 0;
    //各关卡目标数据: x, y, 是否已找到
    public int[][][] targets;
    //摄像机偏移
    int panX, panY;
    //0 游戏界面, 1 结算界面, 5 加载界面
    int screen;
    //下半画面的纵向偏移
    int topHeight = 90;
    //下半画面的额外偏移
    int extraOffset = 0;
    //游戏线程
    Thread gameThread;
    //提示次数已用完
    boolean hintsExhausted;
    //本关剩余秒数
    int secondsLeft;
    /**
     * 手的 y 坐标
     */
    int cursorY = 37;
    //本关得分
    int currentScore;
    //总得分
    public static int totalScore;

    //游戏循环间隔(毫秒)
    static int frameDelay = 100;
    /**
     * 手的 x 坐标
     */
    int cursorX = getWidth() / 2;

    /**
     * 关卡分类
     */
    int category;

    //每关时间(秒)
    long timeThisLevel = 70L;
    /**
     * word1 图片
     */
    Image imagetips;
    //0 为进行中, 1 为通过本关, 2 为本关失败, 3 为全部完成
    int done;
    //本次按键是否没有命中
    boolean missed;
    //暂停菜单选中项
    int selectedMenuItem = 0;
    /**
     * Wall-clock time when the current pause began; set by the pause key and by hideNotify, then
     * subtracted from the resume time to grow totalPausedTime.
     */
    long pauseTime = 0L;
    /**
     * Time of the latest resume; only used to measure the pause that just ended.
     */
    long resumeTime = 0L;
    /**
     * Milliseconds spent paused in this level. run subtracts it from the clock so paused time does
     * not use up secondsLeft, and resetGame zeroes it for each new attempt.
     */
    long totalPausedTime = 0L;
    //加载时是否按当前关卡请求数据
    boolean requestByLevel = false;
    /**
     * Number of levels in targets; index totalLevels - 1 is the last level, which decides between
     * loading the next level and the all-complete screen.
     */
    int totalLevels;
    /**
     * True while the pause menu is open; up and down then move the menu highlight instead of the
     * hand, and left and right only repaint.
     */
    boolean gamePaused = false;
    /**
     * Sound player owned by this canvas; each new sound closes the previous player, and the exit
     * paths close it before returning to the main canvas.
     */
    Player player;
    /**
     * 加载数据条动画的增量
     */
    int frameAnim;
    /**
     * Start of the level timer, in the same clock as unpausedTimeMillis; penalties move it
     * earlier, which lengthens the elapsed time.
     */
    long startTime;
    /**
     * 时间惩罚: 1 为使用提示, 2 为点错
     */
    int timePenalty;
    //提示次数
    int hintCount;
    //已用提示找到的目标数
    int hintedTargets;


    /**
     * Creates a canvas with no targets, no thread and no level; paint on screen 0 and the hit test
     * read targets, so it must be filled before this canvas is shown.
     */
    public GameCanvas() {
    }

    /**
     * Fills the built-in target table for the category when not loading from the network, loads
     * level 0, then starts the loop. Each built-in table holds three levels of six targets, all
     * starting with found = 0; any other category leaves targets null on this path.
     */
    public GameCanvas(int category) {
        this.setFullScreenMode(true);
        this.category = category;
        totalScore = 0;
        if (!MainCanvas.loadFromNetwork) {
            this.targets = null;
            //每个目标: x, y, 是否已找到
            switch (category) {
                case 0:
                    this.targets = new int[][][]{{
                        {38, 47, 0}, {76, 6, 0}, {172, 78, 0}, {125, 85, 0}, {204, 14, 0}, {157, 99, 0}}, {{11, 8, 0},
                        {27, 35, 0}, {59, 3, 0}, {99, 19, 0}, {120, 84, 0}, {190, 19, 0}}, {
                        {116, 77, 0},
                        {72, 84, 0},
                        {32, 78, 0},
                        {98, 2, 0},
                        {200, 51, 0},
                        {84, 16, 0}}};
                    break;
                case 1:
                    this.targets = new int[][][]{{
                        {68, 142, 0}, {209, 129, 0}, {135, 200, 0}, {44, 164, 0}, {37, 117, 0}, {44, 35, 0}},
                        {{96, 184, 0},
                            {174, 127, 0},
                            {88, 112, 0},
                            {89, 149, 0},
                            {155, 194, 0},
                            {209, 57, 0}
                        }, {
                        {51, 183, 0},
                        {202, 170, 0},
                        {85, 168, 0},
                        {208, 109, 0},
                        {149, 196, 0},
                        {106, 135, 0}
                    }};
                    break;
                case 2:
                    this.targets = new int[][][]{{
                        {26, 27, 0}, {124, 19, 0}, {71, 9, 0}, {195, 58, 0}, {190, 26, 0}, {189, 71, 0}}, {
                            {15, 100, 0},
                            {25, 145, 0},
                            {15, 7, 0},
                            {75, 109, 0},
                            {100, 20, 0},
                            {78, 45, 0}
                        }, {
                        {155, 170, 0},
                        {170, 142, 0},
                        {160, 70, 0},
                        {125, 105, 0},
                        {144, 200, 0},
                        {115, 60, 0}
                    }};
                    break;
                case 3:
                    this.targets = new int[][][]{{
                        {31, 2, 0}, {36, 58, 0}, {79, 47, 0}, {114, 70, 0}, {193, 20, 0}, {187, 97, 0}}, {
                            {45, 27, 0},
                            {102, 118, 0},
                            {74, 84, 0},
                            {105, 70, 0},
                            {135, 52, 0},
                            {211, 96, 0}
                        }, {
                            {57, 91, 0},
                            {88, 43, 0},
                            {97, 76, 0},
                            {132, 14, 0},
                            {139, 29, 0},
                            {88, 53, 0}
                        }};
                    break;
                case 4:
                    this.targets = new int[][][]{{
                        {20, 34, 0}, {88, 75, 0}, {69, 125, 0}, {146, 89, 0}, {178, 162, 0}, {131, 55, 0}}, {
                            {170, 14, 0},
                            {82, 50, 0},
                            {27, 81, 0},
                            {89, 72, 0},
                            {124, 55, 0},
                            {190, 41, 0}
                        }, {
                            {41, 97, 0},
                            {88, 25, 0},
                            {75, 85, 0},
                            {11, 94, 0},
                            {147, 80, 0},
                            {185, 10, 0}
                        }};
                    break;
                default:
                    break;
            }
        }
        this.currentLevel = 0;
        this.levelImage = null;
        loadGameLevel();
        // totalLevels is read after loading because the network path replaces targets with 10
        // levels.
        this.totalLevels = this.targets.length;
        // The thread is created only once per canvas. threadRunning is set before start because it
        // defaults to false and the loop would otherwise end on its first check.
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        threadRunning = true;
        gameThread.start();
    }

    /**
     * Loads the level image from /icons/ plus the category plus the level, so category 2 level 1
     * gives /icons/21.png. A failed load leaves levelImage null.
     */
    private void loadGameLevel() {
        // Local path: the old image is released and a collection requested before the new one is
        // created, so the old image is unreferenced while the new one loads. resetGame runs even
        // when the load fails, and then screen is not switched to 0.
        if (!MainCanvas.loadFromNetwork) {
            try {
                this.levelImage = null;
                System.gc();
                this.levelImage = Image.createImage("/icons/" + this.category + this.currentLevel + ".png");
            } catch (Exception ignore) {
            }
            resetGame();
        } else {
            // Network path: shows the loading screen and releases the loop so it animates the
            // progress bar once a second. During the constructor gameThread is still null, so
            // there is no loop to wake yet.
            this.screen = 5;
            repaint();
            serviceRepaints();
            GameCanvas.suspended = false;
            if (gameThread != null) {
                synchronized (this) {
                    notify();
                }
            }
            // Without a per-level request, the table is reallocated as ten levels of six {x, y,
            // found} entries, all zero, so every target starts unfound at (0, 0).
            if (!this.requestByLevel) {
                this.targets = null;
                System.gc();
                this.targets = new int[10][][];
                for (int i = 0; i < targets.length; i++) {
                    targets[i] = new int[6][3];
                }
                StringBuffer bf = new StringBuffer();
                bf.append("Id=").append("0").append("&classId=").append(this.category);
            } else {
                StringBuffer bf = new StringBuffer();
                bf.append("Id=").append(this.currentLevel + 1).append("&classId=").append(this.category);
            }
            System.gc();
        }
        System.gc();
    }

    /**
     * Restores every per-level field and restarts the timer for currentLevel; used after each
     * local load and to retry a failed level. It switches to screen 0 only when a level image
     * exists, otherwise screen keeps its previous value.
     */
    private void resetGame() {
        //重置关卡
        if (this.levelImage != null) {
            this.screen = 0;
        }
        // Camera start position. The arrow keys move panX among 1, 21 and 41 and panY among 1, 8
        // and 15 as the hand nears an edge.
        this.panX = 21;
        this.panY = 8;
        this.totalPausedTime = 0;
        this.done = 0;
        // A press counts as a miss unless checkTargetHit clears this flag; updateSound sets it
        // back to true after a hit.
        this.missed = true;
        this.timePenalty = 0;
        this.hintCount = 0;
        this.hintsExhausted = false;
        // remainingTargets is set before the loop below, which uses it as the number of entries
        // whose found flag is cleared.
        this.remainingTargets = this.targets[this.currentLevel].length;
        this.hintedTargets = 0;
        this.cursorX = getWidth() / 2;
        this.cursorY = 37;
        this.currentScore = 0;
        //所有目标重置
        for (int i = 0; i < this.remainingTargets; i++) {
            this.targets[this.currentLevel][i][2] = 0;
        }
        // With totalPausedTime back at 0 the timer restarts with the full timeThisLevel of 70 s.
        // Clearing suspended and notifying lets a parked loop run again.
        this.startTime = System.currentTimeMillis();
        suspended = false;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Dispatches raw key codes by screen. On screen 0 they steer the hand or the pause menu, on
     * screen 1 they advance, retry, buy or exit, and on screen 5 only -21 acts.
     */
    public final void keyPressed(int keyCode) {

        if (this.screen == 0) {

            switch (keyCode) {
                // -22 closes the pause menu and adds the pause length to totalPausedTime before
                // clearing suspended, so the timer skips the paused span; when not paused it only
                // repaints.
                case -22:
                    //继续游戏
                    if (this.gamePaused) {
                        this.resumeTime = System.currentTimeMillis();
                        this.totalPausedTime += this.resumeTime - this.pauseTime;
                        this.gamePaused = false;
                        suspended = false;
                        synchronized (this) {
                            notify();
                        }
                    }
                    repaint();
                    serviceRepaints();
                    break;
                // -21 opens the pause menu on the first press and records pauseTime; while the
                // menu is open the same key applies the highlighted item.
                case -21:
                    //暂停并打开菜单
                    if (!this.gamePaused) {
                        this.pauseTime = System.currentTimeMillis();
                        this.gamePaused = true;
                        suspended = true;
                        repaint();
                        serviceRepaints();
                        return;
                    }
                    handleMenuSelection();
                    return;
                // -20 tests for a hit while playing and applies the menu item while paused.
                case -20:
                    if (!this.gamePaused) {
                        checkTargetHit();
                        return;
                    }
                    handleMenuSelection();
                    return;
                // -6 moves the hand down 8 px, clamped at 74. Past y 45 the camera steps down 7 px
                // while panY is under 10, so 1 becomes 8 and 8 becomes 15. While paused it moves
                // the highlight down.
                case -6:
                    if (!this.gamePaused) {
                        this.cursorY += 8;
                        if (this.cursorY > 74) {
                            this.cursorY = 74;
                        }
                        if (this.cursorY > 45 && this.panY < 10) {
                            this.panY += 7;
                        }
                    } else {
                        // Item 3 (hint) exists only while fewer than three hints were used, so the
                        // last index is 3 or 2. Example: hintCount 1 and highlight 3 gives 3 +
                        // (-3) = 0, wrapping to the top.
                        int lastItem = (this.hintCount < 3) ? 3 : 2;
                        this.selectedMenuItem += (this.selectedMenuItem == lastItem) ? -lastItem : 1;
                    }
                    repaint();
                    serviceRepaints();
                    return;
                // -5 moves the hand right 8 px, clamped at width - 16. Right of centre + 8 the
                // camera steps right 20 px while panX is under 30, so 1 becomes 21 and 21 becomes
                // 41.
                case -5:
                    if (!this.gamePaused) {
                        this.cursorX += 8;
                        if (this.cursorX > this.getWidth() - 16) {
                            this.cursorX = this.getWidth() - 16;
                        }
                        if (this.cursorX > this.getWidth() / 2 + 8 && this.panX < 30) {
                            this.panX += 20;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    return;
                // -2 moves the hand left 8 px, clamped at 0. Left of centre - 8 the camera steps
                // back 20 px while panX is over 20, so 41 becomes 21 and 21 becomes 1.
                case -2:
                    if (!this.gamePaused) {
                        this.cursorX -= 8;
                        if (this.cursorX < 0) {
                            this.cursorX = 0;
                        }
                        if (this.cursorX < this.getWidth() / 2 - 8 && this.panX > 20) {
                            this.panX -= 20;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    return;
                // -1 moves the hand up 8 px, clamped at 0. Above y 45 the camera steps up 7 px
                // while panY is over 7, so 15 becomes 8 and 8 becomes 1. While paused it moves the
                // highlight up.
                case -1:
                    if (!this.gamePaused) {
                        this.cursorY -= 8;
                        if (this.cursorY < 0) {
                            this.cursorY = 0;
                        }
                        if (this.cursorY < 45 && this.panY > 7) {
                            this.panY -= 7;
                        }
                    } else {
                        int lastItem = (this.hintCount < 3) ? 3 : 2;
                        // Wraps upward: from 0 with hintCount 3 the highlight goes to item 2;
                        // otherwise it moves one step up.
                        this.selectedMenuItem += (this.selectedMenuItem == 0) ? lastItem : -1;
                    }
                    repaint();
                    serviceRepaints();
                    return;
                default:
                    break;
            }
        } else if (this.screen == 1) {
            switch (keyCode) {
                case -22:
                case -20:
                    // After a pass the level image is released, then either the next level loads
                    // or, on the last level, done becomes 3 and the result screen shows the
                    // all-complete message. After a failure the same level restarts; with done 3
                    // these keys do nothing.
                    if (this.done == 1) {
                        this.levelImage = null;
                        System.gc();
                        if (this.currentLevel < this.totalLevels - 1) {
                            this.currentLevel++;
                            loadGameLevel();
                        } else {
                            this.done = 3;
                            this.screen = 1;
                        }
                    } else if (this.done == 2) {
                        // resetGame moves to screen 0 only when a level image is loaded, so screen
                        // is also set here to leave the result screen.
                        resetGame();
                        this.screen = 0;
                    }
                    repaint();
                    serviceRepaints();
                    break;

                // Offered only after a failure (done 2); the confirmation form is given this
                // canvas and request code 1.
                case KEY_NUM1:
                    if (this.done == 2) {
                        /**
                         * 购买关卡
                         */
                        GameMidlet.instance.showScreen(new SmsConfirmForm(this, 1, "更多精彩不能错过，发短信进入下一关(1元/条)", true));
                        return;
                    }
                    break;

                // -21 returns to the main canvas: the sound player is closed, then
                // releaseResources stops the loop and clears the images before the display
                // switches.
                case -21:
                    if (player != null) {
                        if (player.getState() != Player.CLOSED) {
                            player.deallocate();
                            player.close();
                            player = null;
                        }
                    }
                    releaseResources();
                    GameMidlet.instance.showScreen(GameMidlet.instance.mainCanvas);
                    System.gc();
                    break;

                default:
                    break;
            }
        } else if (this.screen == 5) {
            switch (keyCode) {
                // suspended is set first so the loading animation stops repainting, and
                // requestByLevel is reset so a later load rebuilds the whole table.
                case -21:
                    //游戏加载界面退出游戏
                    //销毁资源，加载的游戏关卡界面切换回主界面
                    suspended = true;
                    requestByLevel = false;
                    if (player != null) {
                        if (player.getState() != Player.CLOSED) {
                            player.deallocate();
                            player.close();
                            player = null;
                        }
                    }
                    releaseResources();
                    GameMidlet.instance.showScreen(GameMidlet.instance.mainCanvas);
                    System.gc();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the highlighted pause item. Items 0 and 3 both end the pause; item 3 first uses a
     * hint when GameAssets.unlocked is set, otherwise it opens the purchase form, and the pause
     * still ends. The highlight returns to 0 so the next pause opens on the first item.
     */
    private void handleMenuSelection() {
        //暂停菜单: 0 继续, 1 退出, 2 声音开关, 3 提示
        switch (this.selectedMenuItem) {
            case 0:
            case 3:
                if (this.selectedMenuItem == 3) {
                    if (GameAssets.unlocked) {
                        useHint();
                    } else {
                        GameMidlet.instance.showScreen(new SmsConfirmForm(this, 3, "游戏还未开通提示功能，发短信开通(1元/条)", true));
                    }
                }
                this.resumeTime = System.currentTimeMillis();
                this.totalPausedTime += this.resumeTime - this.pauseTime;
                this.gamePaused = false;
                suspended = false;
                synchronized (this) {
                    notify();
                }
                repaint();
                serviceRepaints();
                this.selectedMenuItem = 0;
                return;
            // Exit from the pause menu, following the same order as the result-screen exit: park
            // the loop, close the player, release resources, switch display.
            case 1:
                suspended = true;
                requestByLevel = false;
                if (player != null) {
                    if (player.getState() != Player.CLOSED) {
                        player.deallocate();
                        player.close();
                        player = null;
                    }
                }
                this.selectedMenuItem = 0;
                releaseResources();
                GameMidlet.instance.showScreen(GameMidlet.instance.mainCanvas);
                System.gc();
                return;
            // Toggles sound and leaves the menu open; the label for item 2 is redrawn from
            // MainCanvas.soundMuted.
            case 2:
                toggleMute();
                this.selectedMenuItem = 0;
                repaint();
                serviceRepaints();
                break;
            default:
                break;
        }
    }

    /**
     * Touch input is not handled; the three pointer callbacks have empty bodies.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {
    }

    protected final void pointerDragged(int pointerX, int pointerY) {
    }

    protected final void pointerReleased(int pointerX, int pointerY) {
    }

    /**
     * Loads the sprites and the SoundManager the first time the canvas is shown and keeps them
     * afterwards. An IOException stops loading at the failing image, leaving it and the later
     * fields null.
     */
    protected final void showNotify() {
        try {
            if (this.handImage == null) {
                this.handImage = Image.createImage("/icons/hand.png");
            }
            if (this.imagepush == null) {
                this.imagepush = Image.createImage("/icons/push.png");
            }
            if (this.imagetips == null) {
                this.imagetips = Image.createImage("/icons/word1.png");
            }
            if (this.imageWord2 == null) {
                this.imageWord2 = Image.createImage("/icons/word2.png");
            }
            if (this.music == null) {
                this.music = new SoundManager();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Time hidden during play counts as paused. An open pause menu or a finished level keeps
        // the loop suspended.
        if (suspended && !this.gamePaused && this.done == 0) {
            // Pairs with hideNotify, which set pauseTime when it hid a running game, so the hidden
            // interval is added to totalPausedTime.
            this.totalPausedTime += System.currentTimeMillis() - this.pauseTime;
        }
        suspended = this.gamePaused || this.done > 0;
        // No thread is started here; only a loop that is already waiting gets woken.
        threadRunning = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Shared by every GameCanvas instance. run waits on this canvas while it is true, and the
     * paths that clear it call notify so a parked loop resumes.
     */
    static boolean suspended = true;

    /**
     * suspended is static, so hiding any GameCanvas pauses the shared loop flag. Hiding during play
     * starts a pause.
     */
    protected final void hideNotify() {
        // Only a running game starts a new pause here; with the menu open or the level over, the
        // earlier pauseTime is kept.
        if (!suspended) {
            this.pauseTime = System.currentTimeMillis();
        }
        suspended = true;
    }

    /**
     * Receives a numeric result. 1 marks the level passed and replays the continue key, which on
     * screen 1 advances to the next level; 2 does nothing; 3 sets GameAssets.unlocked so the hint
     * item can be used.
     */
    public final void handleEvent(int event) {
        //监听支付操作
        switch (event) {
            case 1:
                done = 1;
                keyPressed(-22);
                return;
            case 2:
                return;
            case 3:
                GameAssets.unlocked = true;
                break;
            default:
                break;
        }
    }

    /**
     * Body of gameThread. While not suspended it either animates the loading bar once a second on
     * screen 5 or, every frameDelay ms, recomputes the timer and the level outcome and repaints.
     * While suspended it waits on this canvas until notified. It ends when threadRunning is false
     * at the top of the loop.
     */
    public final void run() {
        while (threadRunning) {
            if (!suspended) {
                if (this.screen == 5) {
                    // frameAnim cycles 0 to 10, so the loading bar grows from 0 to 100 px and
                    // starts over.
                    if (this.frameAnim < 10) {
                        this.frameAnim++;
                    } else {
                        this.frameAnim = 0;
                    }
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                } else {
                    this.unpausedTimeMillis = System.currentTimeMillis() - this.totalPausedTime;
                    // Penalties move startTime back, so they last for the rest of the level.
                    // Example: startTime 0, unpaused clock 20 000 ms, one hint: startTime becomes
                    // -10 000, elapsed is 30 s, secondsLeft is 70 - 30 = 40.
                    if (this.timePenalty == 1) {
                        this.startTime -= 10000;//使用提示扣十秒
                        this.timePenalty = 0;
                    } else if (this.timePenalty == 2) {
                        this.startTime -= 2000;//点错扣两秒
                        this.timePenalty = 0;
                    }
                    //剩余秒数 = 每关时间 - 已用秒数
                    this.secondsLeft = (int) (this.timeThisLevel - (((this.unpausedTimeMillis - this.startTime) / 1000L)));
                    // A timeout with targets still left fails the level (2); all targets found
                    // with time left passes it (1), the last level included. Otherwise done keeps
                    // its value.
                    if ((this.currentLevel >= this.totalLevels - 1) && (this.remainingTargets <= 0) && (this.secondsLeft > 0)) {
                        this.done = 1;
                    } else if (this.secondsLeft <= 0 && this.remainingTargets > 0) {
                        this.done = 2;
                    } else if (this.remainingTargets <= 0 && this.secondsLeft > 0) {
                        this.done = 1;
                    }
                    if (this.done > 0) {
                        if (this.done == 1) {
                            // The pass score is 10 points per second left. With timePenalty 0, 25
                            // s left gives 250; a negative result is clamped to 0. It is added to
                            // the static totalScore, which the constructor resets.
                            this.levelImage = null;
                            System.gc();
                            this.currentScore = this.secondsLeft * 10 - this.timePenalty * 2;
                            if (this.currentScore < 0) {
                                this.currentScore = 0;
                            }
                            totalScore += this.currentScore;
                        }
                        // The result screen is set and the loop parks after this last repaint;
                        // resetGame or a new load wakes it.
                        this.screen = 1;
                        suspended = true;
                    }

                    repaint();
                    serviceRepaints();

                    try {
                        // frameDelay of 100 ms gives about ten timer updates and repaints per
                        // second.
                        Thread.sleep(frameDelay);
                    } catch (InterruptedException ignore) {
                    }
                }
            } else {
                // suspended is checked again while holding the lock, so if another thread cleared
                // it and notified before the lock was taken, the loop does not wait for a notify
                // that has already passed.
                synchronized (this) {
                    try {
                        if (suspended) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Draws by screen. Screen 0 shows the level image as two 176 x 90 views, one above the other,
     * both shifted by the camera, then rings on found targets, the HUD, the hand and the pause
     * menu. Screen 1 shows the result text; screen 5 shows the loading bar.
     */
    public final void paint(Graphics g) {

        switch (this.screen) {
            //游戏界面
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (this.levelImage != null) {
                    // The top view copies the region at (panX, panY); the bottom view copies from
                    // the image's lower half at (panX, height / 2 + panY) and draws it at y 90.
                    // Each clip keeps a view inside its own band.
                    g.setClip(0, 0, 176, 90);
                    g.drawRegion(this.levelImage, this.panX, this.panY, 176, 90, 0, 0, 0,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                    g.setClip(0, 90, 176, 90);
                    g.drawRegion(this.levelImage, this.panX, this.levelImage.getHeight() / 2 + this.panY,
                            176, 90, 0, 0, 90, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.getWidth(), this.getHeight());
                }
                g.setColor(0xFF0000);
                for (int i = 0; i < this.targets[this.currentLevel].length; i++) {
                    if (this.targets[this.currentLevel][i][2] == 1) {
                        g.setClip(0, 0, 176, 90);
                        // Folds a y value above 105 into the upper band by subtracting 105 and
                        // writes it back into targets. Built-in y values are at most 200, so one
                        // pass leaves 95 or less and later passes change nothing; for example 142
                        // becomes 37.
                        this.targets[this.currentLevel][i][1] -= (this.targets[this.currentLevel][i][1] > 105) ? 105 : 0;
                        // A 10 px ring centred on the target in camera space; the same ring is
                        // drawn again in the bottom view, shifted down by topHeight.
                        g.drawArc(//
                                this.targets[this.currentLevel][i][0] - 5 - this.panX,//
                                this.targets[this.currentLevel][i][1] - 5 - this.panY,//
                                10,//
                                10,//
                                0,//
                                360//
                        );
                        g.setClip(0, 0, this.getWidth(), this.getHeight());
                        g.setClip(0, 90, 176, 90);
                        this.targets[this.currentLevel][i][1] -= (this.targets[this.currentLevel][i][1] > 105) ? 105 : 0;
                        g.drawArc(//
                                this.targets[this.currentLevel][i][0] - 5 - this.panX,//
                                this.targets[this.currentLevel][i][1] - 5 - this.panY + this.topHeight,//
                                10,//
                                10,//
                                0,//
                                360//
                        );
                    }
                }
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                //push 图片
                g.drawImage(this.imagepush, 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xFF0000);
                g.setFont(GameAssets.font);
                //关卡与剩余目标文字图片
                g.drawImage(this.imageWord2, this.getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                //关数
                g.drawString("" + (this.currentLevel + 1), this.getWidth() - 82, this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                //剩余目标数
                g.drawString("" + this.remainingTargets, this.getWidth() - 15, this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                //时间条
                g.setColor(0xffffff);
                // The track is 140 px wide and the fill is 2 px per second, so the full 70 s fills
                // it and it shrinks as secondsLeft falls; 40 s left gives 80 px.
                g.fillRect(0, 180, 140, 6);
                g.setColor(0x000000);
                g.drawRect(0, 180, 140, 6);
                g.setColor(0xff0000);
                g.fillRect(1, 181, secondsLeft * 2, 5);
                //手
                g.drawImage(this.handImage, this.cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                //下半画面的手
                g.drawImage(this.handImage, this.cursorX, cursorY + this.topHeight + this.extraOffset, Graphics.TOP | Graphics.LEFT);
                //暂停菜单
                if (this.gamePaused) {
                    // Three fixed button backgrounds at y 100, 121 and 142 for continue, exit and
                    // sound; a fourth at 163 for hints appears while hintsExhausted is false. The
                    // highlight row is 100 + 21 x selectedMenuItem, so item 3 lands on 163.
                    for (int i = 0; i < 3; i++) {
                        g.drawRegion(GameAssets.buttonImage, 0, 2 * 21, 92, 21, 0, this.getWidth() / 2 + 7, 100 + i * 21,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                    if (!this.hintsExhausted) {

                        g.drawRegion(GameAssets.buttonImage, 0, 2 * 21, 92, 21, 0, this.getWidth() / 2 + 7,
                                55 + 108, Graphics.TOP | Graphics.HCENTER);
                        g.drawRegion(GameAssets.wordImage, 0, 11 * 14, 58, 14, 0, this.getWidth() / 2,
                                55 + 111, Graphics.TOP | Graphics.HCENTER);
                    }
                    //热点背景
                    g.drawRegion(GameAssets.buttonImage, 0, 3 * 21, 92, 21, 0, this.getWidth() / 2 + 7,
                            100 + this.selectedMenuItem * 21, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < 3; i++) {
                        if (i == 0) {
                            g.drawRegion(GameAssets.wordImage, 0, 12 * 14, 58, 14, 0, this.getWidth() / 2,
                                    103, Graphics.TOP | Graphics.HCENTER);
                        } else if (i == 1) {
                            g.drawRegion(GameAssets.wordImage, 0, 5 * 14, 58, 14, 0, this.getWidth() / 2,
                                    124, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            // The sound label is one of two strips of wordImage, picked by
                            // MainCanvas.soundMuted.
                            if (!MainCanvas.soundMuted) {
                                g.drawRegion(GameAssets.wordImage, 0, 10 * 14, 58, 14, 0, this.getWidth() / 2,
                                        145, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawRegion(GameAssets.wordImage, 0, 9 * 14, 58, 14, 0, this.getWidth() / 2,
                                        145, Graphics.TOP | Graphics.HCENTER);
                            }
                        }

                    }
                    if (!this.hintsExhausted) {
                        g.drawRegion(GameAssets.wordImage, 0, 11 * 14, 58, 14, 0, this.getWidth() / 2,
                                166, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            //结算界面
            case 1:
                // done 1, 2 and 3 pick the message. The next button is hidden on 3, where the
                // continue keys do nothing, and the back button is always drawn.
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(GameAssets.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                if (this.done == 1) {
                    g.drawString("你已通过本关,请继续", this.getWidth() / 2, 80, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("本次得分" + this.currentScore, this.getWidth() / 2, 100, Graphics.TOP | Graphics.HCENTER);
                } else if (this.done == 2) {
                    g.drawString("本关失败,请继续加油啊", this.getWidth() / 2, 80, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("(按1键发短信进入下一关)", this.getWidth() / 2, 100, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("真棒,你已经完成游戏了", this.getWidth() / 2, 80, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("最后得分" + totalScore, this.getWidth() / 2, 100, Graphics.TOP | Graphics.HCENTER);
                }
                if (this.done < 3) {
                    //下一页
                    g.drawRegion(GameAssets.buttonImage, 0, 2 * 21, 92, 21, 0, this.getWidth()
                            + 17, this.getHeight(),
                            Graphics.BOTTOM | Graphics.RIGHT);

                    g.drawRegion(GameAssets.wordImage, 0, 12 * 14, 58, 14, 0, this.getWidth()
                            - 8, this.getHeight() - 3,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
                g.drawRegion(GameAssets.buttonImage, 0, 2 * 21, 92, 21, 0, 0, this.getHeight(),
                        Graphics.BOTTOM | Graphics.LEFT);
                //返回键
                g.drawRegion(GameAssets.wordImage, 0, 5 * 14, 58, 14, 0, 10, this.getHeight() - 3,
                        Graphics.BOTTOM | Graphics.LEFT);
                break;
            //加载界面
            case 5:
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(GameAssets.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));

                g.drawString("读取数据中...", 20, 80, Graphics.TOP | Graphics.LEFT);

                g.setColor(0x00ff00);
                g.fillRect(27, 120, 100, 8);
                g.setColor(0xff0000);
                // The red fill is frameAnim x 10 px, from 0 to 100, over the 100 px green track.
                g.fillRect(27, 120, this.frameAnim * 10, 7);
                g.drawRegion(GameAssets.buttonImage, 0, 2 * 21, 92, 21, 0, 0, this.getHeight(),
                        Graphics.BOTTOM | Graphics.LEFT);
                //返回键
                g.drawRegion(GameAssets.wordImage, 0, 5 * 14, 58, 14, 0, 10, this.getHeight() - 3,
                        Graphics.BOTTOM | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Unfound targets left in the current level; hits and hints decrement it, resetGame sets it to
     * the level's target count, and run reads it to decide pass or fail.
     */
    public int remainingTargets = 0;

    /**
     * Tests the hand against each unfound target in index order and marks at most one as found per
     * press. Positions are compared in camera space: the target minus the pan, the hand plus
     * HIT_RANGE. Example with zero offsets: x 38 and panX 21 give 17, and |cursorX + 8 - 17| < 8
     * holds for cursorX 2 to 16.
     */
    private void checkTargetHit() {
        for (int i = 0; i < this.targets[this.currentLevel].length; i++) {
            int targetX = this.targets[this.currentLevel][i][0] + this.offsetX
                    - this.panX;
            this.targets[this.currentLevel][i][1] -= (this.targets[this.currentLevel][i][1] > 105) ? 105
                    : 0;
            int targetY = this.targets[this.currentLevel][i][1] + this.offsetY
                    - this.panY;
            int state = this.targets[this.currentLevel][i][2];

            // A hand position below the split at topHeight + offsets is mapped back into the top
            // view, so both views test against the same target coordinates.
            int handY = this.cursorY + HIT_RANGE;
            if (handY > this.topHeight + this.offsetY + this.extraOffset) {
                handY = handY - this.topHeight - this.extraOffset;
            }
            // All three conditions must hold; a target already found is skipped, and break stops
            // at the first hit, so two overlapping targets need two presses.
            if ((Math.abs((this.cursorX + HIT_RANGE) - targetX) < HIT_RANGE)
                    && (Math.abs(handY - targetY) < HIT_RANGE)
                    && state == 0) {
                this.remainingTargets--;
                this.targets[this.currentLevel][i][2] = 1;
                this.missed = false;
                break;
            }
        }
        // A press that found nothing leaves missed true, and the sound step turns that into a 2
        // s penalty.
        updateSound();
        repaint();
        serviceRepaints();
    }

    /**
     * Closes any previous player and starts a new one: SoundManager index 2 after a hit, 3 after a
     * miss. A miss also sets timePenalty 2, which run turns into 2 s by moving startTime. When
     * muted no new player is created, but the penalty and the reset of missed still apply.
     */
    private void updateSound() {
        if (!this.missed) {
            //命中
            if (!MainCanvas.soundMuted) {
                if (player != null) {
                    if (player.getState() != Player.CLOSED) {
                        player.deallocate();
                        player.close();
                    }
                    player = null;
                }
                if (this.player == null) {
                    this.player = this.music.createPlayer(2, 0);
                }
            }
            // missed goes back to true so the next press counts as a miss unless checkTargetHit
            // clears it again.
            this.missed = true;
        } else {
            //点错
            this.timePenalty = 2;
            if (!MainCanvas.soundMuted) {
                if (player != null) {
                    if (player.getState() != Player.CLOSED) {
                        player.deallocate();
                        player.close();
                    }
                    player = null;
                }
                if (this.player == null) {
                    this.player = this.music.createPlayer(3, 0);
                }
            }
        }
        if (player != null) {
            SoundManager.startPlayer(this.player);
        }
    }

    /**
     * Marks the first unfound target as found, as a hit would, and charges 10 s through
     * timePenalty 1. Nothing happens when no target is left, when 10 s or less remain, or after
     * three hints; the third hint sets hintsExhausted, which hides the menu item.
     */
    private void useHint() {
        if (this.remainingTargets <= 0 || this.secondsLeft <= 10 || this.hintCount >= 3) {
            return;
        }
        for (int i = 0; i < this.targets[this.currentLevel].length; i++) {
            this.targets[this.currentLevel][i][1] -= (this.targets[this.currentLevel][i][1] > 105) ? 105
                    : 0;
            int state = this.targets[this.currentLevel][i][2];
            if (state == 0) {
                this.remainingTargets--;
                this.timePenalty = 1;
                this.hintCount++;
                if (this.hintCount >= 3) {
                    this.hintsExhausted = true;
                }
                this.targets[this.currentLevel][i][2] = 1;
                this.hintedTargets++;
                return;
            }
        }
    }

    /**
     * Clearing threadRunning and waking the loop ends it.
     */
    private synchronized void stopThread() {
        threadRunning = false;
        suspended = true;
        // Only the reference is dropped; the thread itself exits once it next reaches the
        // threadRunning check.
        gameThread = null;
        notify();
        System.gc();
    }

    /**
     * Stops the loop first, then clears the level image, the sprites and the SoundManager.
     * showNotify reloads the sprites and sound manager if this canvas is shown again.
     */
    private void releaseResources() {
        stopThread();
        this.levelImage = null;
        this.handImage = null;
        this.imagepush = null;
        this.imageWord2 = null;
        this.music = null;
        System.gc();
    }

    /**
     * Turning sound off stops and closes both the main canvas's player and this canvas's player;
     * turning it back on only flips the flag, and later hits and misses create new players.
     */
    private void toggleMute() {
        if (!MainCanvas.soundMuted) {
            // Player state errors are caught and printed, so the mute flag below still flips.
            try {

                if (GameMidlet.instance.mainCanvas.player != null) {
                    if (GameMidlet.instance.mainCanvas.player.getState() != Player.CLOSED) {
                        GameMidlet.instance.mainCanvas.player.stop();
                        GameMidlet.instance.mainCanvas.player.setMediaTime(0);
                        GameMidlet.instance.mainCanvas.player.deallocate();
                        GameMidlet.instance.mainCanvas.player.close();
                        GameMidlet.instance.mainCanvas.player = null;
                    }
                }
                if (this.player != null) {
                    if (this.player.getState() != Player.CLOSED) {
                        this.player.stop();
                        this.player.deallocate();
                        this.player.close();
                        this.player = null;
                    }
                }
                System.gc();
            } catch (IllegalStateException ise) {
                System.out.println(ise);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MainCanvas.soundMuted = !MainCanvas.soundMuted;
    }
}
