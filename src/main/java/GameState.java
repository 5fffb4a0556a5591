import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: the front end's shared state and drawing (state), and the running game with its
 * screens (screenId), party, battle, inventory and economy.
 */
public final class GameState implements GameScreen {

    // ---- front end ----
    /** The front end's state, read and set by MainMenuScreen. */
    static int state;
    static Ui display;
    static boolean soundOn;
    static VolumeSettings soundManager = new VolumeSettings();
    static String pageText;
    static int panelScale;
    static int returnState;
    static int tickCount;
    static int introFrame;
    static Image cursorImage;
    /** Up/down arrow strip, 14 x 8 frames. */
    static Image scrollArrowImage;
    static Image coinIcon;
    private static int loadProgress;

    // ---- popups ----
    /** Lines of the dialog drawn over the game; null when none. */
    static String[] overlay;
    static String noticeText;
    static String confirmText;
    static int savedScreen;
    static boolean confirmEscape;
    static int battleExitScreen = 16;

    // ---- screens ----
    static int screenId;
    /** Stack of "screenId@arg" entries; closeScreen pops it. */
    static Vector screenStack = new Vector();
    static int subMenuIndex;
    static boolean needsRefresh;
    static int returnMode;

    // ---- the running game ----
    static GameState instance;
    static Random random = new Random();
    static int frameTick;
    static int partySize = 3;
    static int introStep;

    // ---- economy ----
    static long gold;
    static int points;
    static int reputation;
    static int expMultiplier = 1;
    static int coinMultiplier = 1;
    static boolean flyUnlocked;
    static boolean lockpickUnlocked;
    static boolean rolling;

    BattleScreen battle;
    Fighter[] allies;
    Fighter[] enemies;
    Vector allyReserves = new Vector();
    Vector enemyReserves = new Vector();
    /** The whole party. */
    Vector units = new Vector();
    /** The inventory: SpawnEvent items. */
    Vector items = new Vector();
    Fighter[] actingUnits;
    Fighter actor;
    Fighter target;
    Fighter nextActor;
    Fighter nextTarget;
    Vector actionQueue = new Vector();
    Vector pendingActions = new Vector();
    PendingAction pendingAction = new PendingAction();
    int pendingActionType;
    int actionDelay;
    int phase;
    int afterSlideState;
    int panelHeight;
    int panelMaxHeight = 60;
    int selectedIndex;
    int selectedUnit;
    int menuCursor;
    String[] menuLabels;
    String[] subMenuItems;
    boolean subMenuOpen;
    boolean pickingTarget;
    boolean targetEnemies;
    boolean playerTurn = true;
    boolean turnStarted;
    int turnResult;
    boolean noRisk = true;
    boolean fixedBattle;
    int rightMargin = 40;
    int allyRowOffset;
    int enemyRowOffset;
    int[] allyOffset;
    int[] enemyOffset;
    int[] allyOffsetExtra;
    int[] enemyOffsetExtra;
    int actorX;
    int actorY;
    int targetX;
    int targetY;
    Vector damageLog = new Vector();
    Capture captureState = new Capture();
    Image backgroundImage;
    Image rowImage;
    Image digitImage;
    Image levelImage;
    Image statusImage;
    Image barImage;
    Image barFillImage;
    Image cursorArrow;
    Image menuButton;
    Image menuButtonSelected;
    Vector packetQueue = new Vector();
    Packet currentPacket;
    boolean waiting;
    int expectedKey;
    String notice;
    String confirmLabel;
    /** Story texts; introTexts[1] holds the reward steps in groups of four. */
    String[][] introTexts;
    boolean encounterOn = true;
    boolean noEncounter;
    boolean fresh;
    int combo;
    int returnScreen = 16;
    int returnArg;

    /** State of a capture in progress. */
    static final class Capture {
        int stage;
        int mode;
        int tick;
        int[] typeIds = new int[4];
    }

    GameState(Ui ui) {
        display = ui;
        instance = this;
        battle = new BattleScreen(this, ui);
    }

    // ================= front end =================

    static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Ui.screenWidth, Ui.screenHeight);
        int barWidth = Ui.screenWidth - 60;
        int y = Ui.screenHeight / 2;
        g.setColor(0xFFFFFF);
        g.drawRect(30, y, barWidth, 8);
        g.fillRect(30, y, barWidth * loadProgress / 10, 8);
        g.drawString("载入中...", Ui.screenWidth - Ui.font.stringWidth("载入中...") >> 1, y - Ui.font.getHeight() - 4, 0);
    }

    /** Loads the shared images a step at a time, then shows the sound prompt (state 0). */
    static void updateLoading() {
        switch (loadProgress) {
            case 2:
                cursorImage = ImageUtil.loadImage(cursorImage, "/UI/cursor.png");
                break;
            case 4:
                scrollArrowImage = ImageUtil.loadImage(scrollArrowImage, "/UI/gundong.png");
                break;
            case 6:
                coinIcon = ImageUtil.loadImage(coinIcon, "/UI/coin.png");
                break;
            default:
                break;
        }
        if (++loadProgress > 10) {
            loadProgress = 0;
            state = 0;
        }
    }

    /** A short pause with the loading bar, then the main menu. */
    static void updateTransition() {
        if (++loadProgress > 10) {
            loadProgress = 0;
            state = 21;
        }
    }

    static void playMusic(int track, boolean loop) {
        soundManager.load(track, loop);
    }

    /** Text in colour, outlined one pixel in outline. */
    static void drawText(Graphics g, String s, int x, int y, int color, int outline) {
        g.setFont(Ui.font);
        g.setColor(outline);
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    /** A dark blue panel with a light border; the boolean asks for the border. */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean border) {
        g.setColor(0x10204A);
        g.fillRect(x, y, w, h);
        if (border) {
            g.setColor(0xC8B070);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }

    static void drawBox(Graphics g, int x, int y, int w, int h, boolean border) {
        drawPanel(g, x, y, w, h, border);
    }

    static void drawDarkPanel(Graphics g, int x, int y, int w, int h, boolean border) {
        g.setColor(0x101010);
        g.fillRect(x, y, w, h);
        if (border) {
            g.setColor(0x808080);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    static void drawHeaderPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x6A1010);
        g.fillRect(x, y, w, h);
        g.setColor(0xC8B070);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
    }

    /** A light panel for dark text. */
    static void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xF0E6C8);
        g.fillRect(x, y, w, h);
        g.setColor(0x806030);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void drawNumber(Graphics g, long n, int x, int y) {
        g.setColor(0);
        g.setFont(Ui.font);
        g.drawString(String.valueOf(n), x, y, 0);
    }

    /** The soft-key labels: 确定 bottom-left, 返回 bottom-right. */
    static void drawFrame(Graphics g, boolean left, boolean right) {
        int y = Ui.screenHeight - Ui.font.getHeight() - 2;
        if (left) {
            drawText(g, "确定", 2, y, 0xFFFFFF, 0);
        }
        if (right) {
            drawText(g, "返回", Ui.screenWidth - Ui.font.stringWidth("返回") - 2, y, 0xFFFFFF, 0);
        }
    }

    /** A menu panel with items, the selected one highlighted. */
    void drawMenu(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
        drawPanel(g, x, y, w, h, true);
        int lineHeight = Ui.font.getHeight() + 1;
        int top = y + (h - items.length * lineHeight >> 1);
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                g.setColor(0x3050A0);
                g.fillRect(x + 4, top + i * lineHeight, w - 8, lineHeight);
                if (cursorImage != null) {
                    g.drawImage(cursorImage, x + 6 + frameTick / 5 % 2, top + i * lineHeight + (lineHeight - cursorImage.getHeight() >> 1), 0);
                }
            }
            g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            ImageUtil.drawText(g, items[i], x + 20, top + i * lineHeight);
        }
    }

    // ================= popups =================

    /** The notice (state or screen 15), closed by a key back to savedScreen. */
    static void showNotice(String text, MenuScreen next) {
        noticeText = text;
        if (instance != null && display.gameState == instance) {
            if (screenId != 15) {
                savedScreen = screenId;
            }
            screenId = 15;
        } else {
            if (state != 15) {
                savedScreen = state;
            }
            state = 15;
        }
    }

    static void showNotice(String text) {
        showNotice(text, (MenuScreen) null);
    }

    static void drawNotice(Graphics g) {
        if (noticeText == null) {
            return;
        }
        int w = Ui.screenWidth - 40;
        String[] lines = ImageUtil.wrapText(noticeText, w - 20);
        int lineHeight = Ui.font.getHeight() + 2;
        int h = lines.length * lineHeight + 20;
        int x = Ui.screenWidth - w >> 1;
        int y = Ui.screenHeight - h >> 1;
        fillPanel(g, x, y, w, h);
        g.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            ImageUtil.drawText(g, lines[i], x + 10, y + 10 + i * lineHeight);
        }
        drawFrame(g, true, PaidPromoMenu.noticeShown);
    }

    /** A key on the notice closes it. */
    static void closeNotice(int key) {
        noticeText = null;
        if (instance != null && display.gameState == instance) {
            screenId = savedScreen;
        } else {
            state = savedScreen;
        }
    }

    static void showConfirm(String text) {
        confirmText = text;
        battleExitScreen = screenId;
    }

    static void drawConfirm(Graphics g) {
        if (confirmText == null) {
            return;
        }
        int w = Ui.font.stringWidth(confirmText) + 40;
        int h = Ui.font.getHeight() * 2 + 20;
        int x = Ui.screenWidth - w >> 1;
        int y = Ui.screenHeight - h >> 1;
        drawPanel(g, x, y, w, h, true);
        g.setColor(0xFFFFFF);
        g.drawString(confirmText, x + 20, y + 10, 0);
        int labelY = Ui.screenHeight - Ui.font.getHeight() - 2;
        drawText(g, "是", 2, labelY, 0xFFFFFF, 0);
        drawText(g, "否", Ui.screenWidth - Ui.font.stringWidth("否") - 2, labelY, 0xFFFFFF, 0);
    }

    /** Yes (left soft key, fire, 5) or no (right soft key) on the confirm. */
    static void confirmKey(int key) {
        boolean yes = key == -6 || key == -5 || key == 53;
        if (!yes && key != -7) {
            return;
        }
        confirmText = null;
        if (instance != null && display.gameState == instance) {
            screenId = battleExitScreen;
            if (yes) {
                confirmEscape = true;
                instance.battle.onKeyTarget(-5);
            }
        } else if (yes) {
            MainMenuScreen.getInstance(display).openExitList();
        }
    }

    /** Hands a key from Ui to the confirm, the front end's notice or the current screen. */
    static void handleKey(Ui ui, int key) {
        if (confirmText != null) {
            confirmKey(key);
        } else if (ui.gameState != instance && state == 15) {
            closeNotice(key);
        } else {
            ui.gameState.keyPressed(key);
        }
    }

    /** A dialog over the game, closed by a key. */
    static void showDialog(String text, MenuScreen next) {
        overlay = ImageUtil.wrapText(text, Ui.screenWidth - 40);
    }

    /** A story text with its title, over the game, closed by a key. */
    static void showIntro(String title, String text, MenuScreen next) {
        overlay = ImageUtil.wrapText(new StringBuffer("#").append(title).append("/&").append(text).toString(), Ui.screenWidth - 40);
    }

    void drawOverlay(Graphics g) {
        if (overlay == null) {
            return;
        }
        int lineHeight = Ui.font.getHeight() + 2;
        int w = Ui.screenWidth - 20;
        int h = overlay.length * lineHeight + 20;
        int x = 10;
        int y = Ui.screenHeight - h >> 1;
        fillPanel(g, x, y, w, h);
        g.setColor(0);
        for (int i = 0; i < overlay.length; i++) {
            ImageUtil.drawText(g, overlay[i], x + 10, y + 10 + i * lineHeight);
        }
    }

    // ================= screens =================

    /** Pops the screen stack back to the screen under the current one. */
    static void closeScreen() {
        if (screenStack.size() == 0) {
            screenId = 16;
            return;
        }
        String entry = (String) screenStack.elementAt(screenStack.size() - 1);
        screenStack.removeElementAt(screenStack.size() - 1);
        screenId = Integer.parseInt(entry.substring(0, entry.indexOf('@')));
    }

    /** Opens screen (the unlock's way back); returnMode keeps the mode it was opened in. */
    void openScreen(int screen, int arg, int mode, boolean paid) {
        returnMode = mode;
        screenId = screen;
    }

    /** A key closes the dialog first; otherwise it goes to the current screen's handler. */
    public void keyPressed(int key) {
        if (overlay != null) {
            overlay = null;
            return;
        }
        switch (screenId) {
            case 15:
                closeNotice(key);
                break;
            case 16:
                // 0 on the player's turn with no menu open opens the VIP list.
                if (key == 48 && phase == 1 && playerTurn && !subMenuOpen && !pickingTarget) {
                    screenStack.addElement(screenId + "@0");
                    screenId = 85;
                    PaidPromoMenu.menuIndex = 0;
                    break;
                }
                battle.onKeyTarget(key);
                break;
            case 17:
                battle.onKeyChangeSelect_x(key);
                break;
            case 18:
                battle.onKeyConfirm(key);
                break;
            case 19:
                battle.onKeyItem(key);
                break;
            case 20:
                onKeyItemBag(key);
                break;
            case 21:
                onKeyStatus(key);
                break;
            case 84:
                PaidPromoMenu.handleBoostMenuKey(key, this);
                break;
            case 85:
                PaidPromoMenu.handleVipMenuKey(key, this);
                break;
            case 88:
                battle.onKeyChangeSelect(key);
                break;
            case 113:
                PaidPromoMenu.handleGiftPackSelect(key, this);
                break;
            case 114:
                PaidPromoMenu.handleGiftPackClaim(key, this);
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key) {
    }

    public void paint(Graphics g) {
        paintScreen(g, screenId);
    }

    private void paintScreen(Graphics g, int id) {
        switch (id) {
            case 15:
                paintScreen(g, savedScreen);
                drawNotice(g);
                break;
            case 16:
                battle.paintScene(g);
                break;
            case 17:
                battle.paintScene(g);
                battle.paintItemList(g);
                break;
            case 18:
                battle.paintScene(g);
                battle.paintItemList(g);
                battle.paintSwitchMenu(g);
                break;
            case 19:
                battle.paintScene(g);
                paintSkillList(g);
                break;
            case 20:
                battle.paintScene(g);
                paintItemBag(g);
                break;
            case 21:
                paintStatus(g);
                break;
            case 83:
                battle.paintScene(g);
                PaidPromoMenu.drawWaitingHint(g);
                break;
            case 84:
                battle.paintScene(g);
                PaidPromoMenu.drawExchangeMenu(g, this);
                break;
            case 85:
                battle.paintScene(g);
                PaidPromoMenu.drawVipList(g, this);
                break;
            case 88:
                battle.paintTargetPicker(g);
                break;
            case 103:
                battle.drawRunEffect(g);
                break;
            case 113:
                battle.paintScene(g);
                PaidPromoMenu.drawGiftPackList(g, this);
                break;
            case 114:
                battle.paintScene(g);
                PaidPromoMenu.drawGiftPackStatus(g, this);
                break;
            default:
                break;
        }
    }

    /** The battle goes on under every screen opened over it; 103 plays the kill-all. */
    public void tick() {
        frameTick++;
        int id = screenId == 15 ? savedScreen : screenId;
        if (id == 103) {
            battle.tickRound();
        } else if (id != 83) {
            battle.updateScene();
        }
    }

    public void onPause() {
    }

    public void releaseResources() {
    }

    /** Loads the saved game. */
    void resume() {
        AutoSaveScreen.load(this);
    }

    // ================= battle =================

    BattleScreen skillSet() {
        return battle;
    }

    void startPacket(Packet packet) {
    }

    void skipMessage() {
    }

    void finishMessage() {
    }

    void dispatchKey(int key) {
    }

    void startTurn() {
    }

    void beginRound() {
    }

    void handleDefeat() {
    }

    void endBattle() {
    }

    /** Whether the side (true allies) still has a living fighter. */
    boolean refillSide(boolean allySide) {
        return true;
    }

    static int findSlot(Fighter f, boolean allySide) {
        return -1;
    }

    static Fighter pickReplacement(Vector reserves, Fighter[] row, Vector queue) {
        return null;
    }

    static int computeHitAmount(Fighter actor, int amount, Fighter target) {
        return amount;
    }

    boolean canSwap(Fighter f) {
        return f.alive;
    }

    static int countSkills(Fighter f) {
        return f.skillCount;
    }

    void beginCapture() {
    }

    static Vector getCaptureList(int typeId) {
        return null;
    }

    // ---- skill list (19), item bag (20), status view (21) ----

    void paintSkillList(Graphics g) {
    }

    void openItemMenu() {
    }

    void paintItemBag(Graphics g) {
    }

    void onKeyItemBag(int key) {
    }

    void showStatus(Fighter f) {
    }

    void paintStatus(Graphics g) {
    }

    void onKeyStatus(int key) {
    }

    String nameOf(Fighter f) {
        return "";
    }

    void drawFighterPanel(Graphics g, Fighter f) {
    }

    // ================= economy =================

    void levelUp() {
    }

    void addEvent(SpawnEvent item) {
    }

    void queueSpawn(SpawnEvent item) {
    }

    SpawnEvent spawnById(int id) {
        return new SpawnEvent(this, id, 1);
    }
}
