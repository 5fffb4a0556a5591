import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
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

    /** A new game: the battle images, the story texts, the party, then the first battle (screen 16). */
    GameState(Ui ui) {
        display = ui;
        instance = this;
        battle = new BattleScreen(this, ui);
        introStep = 0;
        gold = 0;
        points = 0;
        reputation = 0;
        expMultiplier = 1;
        coinMultiplier = 1;
        lockpickUnlocked = false;
        rolling = false;
        overlay = null;
        confirmEscape = false;
        screenStack.removeAllElements();
        screenId = 16;
        backgroundImage = ImageUtil.loadImage(null, "/battle/bg.png");
        rowImage = ImageUtil.loadImage(null, "/battle/row.png");
        digitImage = ImageUtil.loadImage(null, "/battle/digits.png");
        levelImage = ImageUtil.loadImage(null, "/battle/level.png");
        statusImage = ImageUtil.loadImage(null, "/battle/names.png");
        barImage = ImageUtil.loadImage(null, "/battle/bar.png");
        barFillImage = ImageUtil.loadImage(null, "/battle/slider.png");
        cursorArrow = ImageUtil.loadImage(null, "/battle/arrow.png");
        menuButton = ImageUtil.loadImage(null, "/battle/menu.png");
        menuButtonSelected = ImageUtil.loadImage(null, "/battle/menu2.png");
        introTexts = readTalk(Ui.readText("/talk.txt"));
        int[] party = Fighter.partyTypes();
        for (int i = 0; i < party.length; i++) {
            units.addElement(Fighter.create(party[i], 1, -1));
        }
        PaidPromoMenu.loadFlyState();
        beginRound();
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
        g.setColor(0x7088B8);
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

    /**
     * A key on the notice closes it, back to savedScreen (the battle with no screen over it when a
     * notice was saved over a notice). In the game, a two-step SMS notice
     * (PaidPromoMenu.noticeShown) waits for confirm (left soft key, fire, 5) or back (right soft
     * key); other keys leave it up. Confirm sends one
     * message (appId, the notice's text) through SmsBilling; paid, rolling turns true and the
     * pending step runs; refused, the send error shows. Refused or backed out, the pending step is
     * dropped.
     */
    static void closeNotice(int key) {
        boolean inGame = instance != null && display.gameState == instance;
        boolean costNotice = inGame && PaidPromoMenu.noticeShown;
        boolean confirm = key == -6 || key == -5 || key == Canvas.KEY_NUM5;
        if (costNotice && !confirm && key != -7) {
            return;
        }
        String text = noticeText;
        noticeText = null;
        if (inGame) {
            screenId = savedScreen;
            if (savedScreen == 15) {
                screenStack.removeAllElements();
                savedScreen = 16;
                screenId = 16;
            }
            if (!costNotice) {
                return;
            }
            PaidPromoMenu.noticeShown = false;
            if (confirm && SmsBilling.send(Ui.appId, text)) {
                rolling = true;
                if (PaidPromoMenu.inProgress) {
                    PaidPromoMenu.finishUnlockStep(instance);
                } else if (PaidPromoMenu.noEncounterStarted) {
                    PaidPromoMenu.enableNoEncounter(instance);
                } else if (PaidPromoMenu.levelCapTarget != null) {
                    PaidPromoMenu.clearLevelCap(instance);
                } else if (PaidPromoMenu.skillLearning) {
                    // The last message counted pays the 1000 gold the notice promises, then saves.
                    if (PaidPromoMenu.finishSkillLearning(instance)) {
                        gold += 1000;
                        new AutoSaveScreen(instance, display).save(false);
                    }
                } else {
                    PaidPromoMenu.handlePromoPurchase(40, instance);
                }
                return;
            }
            PaidPromoMenu.inProgress = false;
            PaidPromoMenu.noEncounterStarted = false;
            PaidPromoMenu.levelCapTarget = null;
            PaidPromoMenu.skillLearning = false;
            if (confirm) {
                showNotice("信息发送失败，请重新发送。");
            }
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
        boolean yes = key == -6 || key == -5 || key == Canvas.KEY_NUM5;
        if (!yes && key != -7) {
            return;
        }
        confirmText = null;
        if (instance != null && display.gameState == instance) {
            screenId = battleExitScreen;
            if (yes) {
                confirmEscape = true;
                instance.battle.onKeyBattle(-5);
            }
        } else if (yes) {
            MainMenuScreen.getInstance(display).openExitList();
        }
    }

    /** Hands a key from Ui to the confirm, the front end's notice or the current screen (none while the start loads). */
    static void handleKey(Ui ui, int key) {
        if (confirmText != null) {
            confirmKey(key);
        } else if (ui.gameState != instance && state == 15) {
            closeNotice(key);
        } else if (ui.gameState != instance && state == 7) {
            // The start's loading takes no keys: the menu it would open is not set up yet.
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
                if (key == Canvas.KEY_NUM0 && phase == 1 && playerTurn && !subMenuOpen && !pickingTarget) {
                    screenStack.addElement(screenId + "@0");
                    screenId = 85;
                    PaidPromoMenu.menuIndex = 0;
                    break;
                }
                battle.onKeyBattle(key);
                break;
            case 17:
                battle.onKeyReserveList(key);
                break;
            case 18:
                battle.onKeySwitchMenu(key);
                break;
            case 19:
                battle.onKeySkillList(key);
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
                battle.onKeyTargetPicker(key);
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
                // A notice shown over a notice may have saved 15 (PaidPromoMenu's savedState): the battle is under it.
                paintScreen(g, savedScreen == 15 ? 16 : savedScreen);
                drawNotice(g);
                break;
            case 16:
                battle.paintScene(g);
                break;
            case 17:
                battle.paintScene(g);
                battle.paintReserveList(g);
                break;
            case 18:
                battle.paintScene(g);
                battle.paintReserveList(g);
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
                PaidPromoMenu.drawBoostMenu(g, this);
                break;
            case 85:
                battle.paintScene(g);
                PaidPromoMenu.drawVipList(g, this);
                break;
            case 88:
                battle.paintTargetPicker(g);
                break;
            case 103:
                battle.paintKillAll(g);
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
            battle.tickKillAll();
        } else if (id != 83) {
            battle.updateScene();
        }
    }

    /** The music stops while the game is hidden. */
    public void onPause() {
        soundManager.stop();
    }

    /** Drops the battle's images and the fighters' animations; the game is no longer the running one. */
    public void releaseResources() {
        backgroundImage = null;
        rowImage = null;
        digitImage = null;
        levelImage = null;
        statusImage = null;
        barImage = null;
        barFillImage = null;
        cursorArrow = null;
        menuButton = null;
        menuButtonSelected = null;
        ResourceHolder.cache.clear();
        if (instance == this) {
            instance = null;
        }
    }

    /** Loads the saved game. */
    void resume() {
        AutoSaveScreen.load(this);
    }

    // ================= battle =================

    /** Pixels each row's fighter slides in from at a battle's start. */
    private static final int SLIDE = 80;
    /** Level and number of the enemies of the battle under way, which its rewards follow. */
    private int foeLevel;
    private int foeCount;

    BattleScreen skillSet() {
        return battle;
    }

    /**
     * The talk text: a line "[n]" starts section n, and each line after it is one entry of that
     * section (blank lines too); lines before the first section are comments.
     */
    static String[][] readTalk(String text) {
        Vector sections = new Vector();
        Vector entries = null;
        String[] lines = ImageUtil.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("[") && line.indexOf(']') > 0) {
                int n = Integer.parseInt(line.substring(1, line.indexOf(']')));
                while (sections.size() <= n) {
                    sections.addElement(new Vector());
                }
                entries = (Vector) sections.elementAt(n);
            } else if (entries != null) {
                entries.addElement(line);
            }
        }
        String[][] talk = new String[sections.size()][];
        for (int i = 0; i < talk.length; i++) {
            Vector section = (Vector) sections.elementAt(i);
            talk[i] = new String[section.size()];
            section.copyInto(talk[i]);
        }
        return talk;
    }

    /**
     * Starts an event. A tip (TipEvent, type 1) shows its text and waits for its key; a confirm
     * (TipEvent, type 2) shows its text as the label to confirm.
     */
    void startPacket(Packet packet) {
        if (packet instanceof TipEvent) {
            TipEvent tip = (TipEvent) packet;
            if (tip.type == 2) {
                confirmLabel = tip.text;
            } else {
                notice = tip.text;
            }
            expectedKey = tip.expectedKey;
            waiting = true;
        }
    }

    /** A key on a message (type 0) closes its dialog. */
    void skipMessage() {
        overlay = null;
    }

    /**
     * A message (type 0) holds the battle until its dialog and notice are closed. Then it ends:
     * after the game's end (phase 20) the main menu follows, after the story's end (phase 30)
     * the credits.
     */
    void finishMessage() {
        if (overlay != null || screenId == 15) {
            return;
        }
        battle.advanceEvent();
        if (phase == 20) {
            display.nextState = 1;
            display.pendingState = 21;
        } else if (phase == 30) {
            rollCredits();
        }
    }

    /** A tip that got its key lets its text go. */
    void dispatchKey(int key) {
        if (currentPacket != null && currentPacket.type == 1 && expectedKey == 0) {
            notice = null;
        }
    }

    /** Starts a message (type 0) at once. */
    private void startMessage() {
        packetQueue.insertElementAt(new Packet(0), 0);
        battle.advanceEvent();
    }

    /**
     * Runs on each update of the player's choice until the battle's turn has started. In the
     * first battle (introStep 0) it waits until the player starts press mode (强袭 on a picked
     * enemy: the attacker and its target are set, no menu is open and the attack is not queued
     * yet) and then queues the type-7 event, whose tips ask for each digit's key in turn.
     */
    void startTurn() {
        if (introStep != 0) {
            turnStarted = true;
            return;
        }
        if (screenId == 16 && currentPacket == null && actor != null && target != null && !actor.acted
                && !pickingTarget && !subMenuOpen && pendingActionType == 0 && battle.attackIndex == 0) {
            turnStarted = true;
            packetQueue.addElement(new Packet(7));
            battle.advanceEvent();
        }
    }

    /**
     * The next battle. A won one (its victory pose, phase 100, or the kill-all, which strikes
     * during the player's choice, phase 1) is paid first; the ring's kill-all adds 1500 gold once
     * (fresh). The party is made whole in its row and reserves, fresh enemies scaled by the
     * story's progress (introStep) take the other side with more of them in reserve, and both
     * rows slide in (phase 0). A won battle is saved; after the last story step the credits
     * follow once the story's dialog is closed.
     */
    void beginRound() {
        boolean won = allies != null && (phase == 100 || phase == 1);
        boolean storyEnd = won && phase == 100 && introStep == 100;
        StringBuffer text = new StringBuffer();
        Fighter capped = won ? payRewards(text) : null;
        if (fresh) {
            fresh = false;
            gold += 1500;
            text.append("&主角光环奖励1500金币！");
        }
        actionQueue.removeAllElements();
        pendingActions.removeAllElements();
        packetQueue.removeAllElements();
        damageLog.removeAllElements();
        screenStack.removeAllElements();
        currentPacket = null;
        waiting = false;
        actor = null;
        target = null;
        nextActor = null;
        nextTarget = null;
        actingUnits = null;
        pendingAction = new PendingAction();
        subMenuOpen = false;
        pickingTarget = false;
        menuLabels = null;
        selectedIndex = 0;
        selectedUnit = 0;
        panelHeight = 0;
        playerTurn = true;
        turnStarted = false;
        turnResult = 0;
        fixedBattle = false;
        confirmEscape = false;

        // The row as it stood, then the reserves, then the rest of the party.
        Vector lineup = new Vector();
        for (int i = 0; allies != null && i < allies.length; i++) {
            if (allies[i] != null && units.contains(allies[i])) {
                lineup.addElement(allies[i]);
            }
        }
        for (int i = 0; i < allyReserves.size() + units.size(); i++) {
            Object f = i < allyReserves.size() ? allyReserves.elementAt(i) : units.elementAt(i - allyReserves.size());
            if (!lineup.contains(f) && units.contains(f)) {
                lineup.addElement(f);
            }
        }
        allies = new Fighter[partySize];
        allyReserves.removeAllElements();
        for (int i = 0; i < lineup.size(); i++) {
            Fighter f = (Fighter) lineup.elementAt(i);
            f.hp = f.maxHp;
            f.energy = f.maxMp;
            f.buff = null;
            f.debuff = null;
            Fighter.clearBuff(f);
            Fighter.refill(f);
            Fighter.setFacing(f, -1);
            if (i < partySize) {
                allies[i] = f;
            } else {
                allyReserves.addElement(f);
            }
        }

        int[] types = Fighter.enemyTypes(introStep);
        foeLevel = 1 + introStep / 3;
        foeCount = partySize + 1 + ImageUtil.randomInt(random, 2);
        enemies = new Fighter[partySize];
        enemyReserves.removeAllElements();
        for (int i = 0; i < foeCount; i++) {
            Fighter f = Fighter.create(types[ImageUtil.randomInt(random, types.length)], foeLevel, 1);
            if (i < partySize) {
                enemies[i] = f;
            } else {
                enemyReserves.addElement(f);
            }
        }
        allyOffset = new int[partySize];
        enemyOffset = new int[partySize];
        allyOffsetExtra = new int[partySize];
        enemyOffsetExtra = new int[partySize];
        for (int i = 0; i < partySize; i++) {
            allyOffset[i] = SLIDE;
            enemyOffset[i] = SLIDE;
        }
        phase = 0;

        if (capped != null) {
            PaidPromoMenu.showLevelCapNotice(this, capped);
        } else if (text.length() > 0) {
            showNotice(text.toString().substring(1));
        }
        if (won) {
            new AutoSaveScreen(this, display).save(true);
        }
        if (storyEnd) {
            phase = 30;
            startMessage();
        }
    }

    /**
     * The party has fallen: the revive of a fallen ally is offered (PaidPromoMenu.offerRevive).
     * Paid, the ally stands again in the row and the battle goes on; refused, the game is over:
     * a notice, then the main menu (phase 20).
     */
    void handleDefeat() {
        Fighter fallen = null;
        for (int i = 0; i < units.size() && fallen == null; i++) {
            Fighter f = (Fighter) units.elementAt(i);
            if (!f.alive) {
                fallen = f;
            }
        }
        if (fallen != null) {
            PaidPromoMenu.offerRevive(this, fallen);
        }
        if (fallen != null && fallen.alive) {
            int slot = findSlot(fallen, true);
            for (int i = 0; slot < 0 && i < allies.length; i++) {
                if (allies[i] == null) {
                    slot = i;
                }
            }
            allies[slot] = fallen;
            allyOffset[slot] = 0;
            Fighter.setFacing(fallen, -1);
            allyReserves.removeElement(fallen);
            actor = null;
            target = null;
            turnResult = 0;
            return;
        }
        phase = 20;
        showNotice("全军覆没，游戏结束！");
        startMessage();
    }

    /** Leaves the battle without a win (a successful escape): the next battle begins. */
    void endBattle() {
        phase = 0;
        beginRound();
    }

    /**
     * Fills the side's row during the fight: a fighter that has joined it slides into its slot
     * (10 px an update), and leaves the reserves, and an ally that has left the row (fallen or
     * swapped out) is back among them. Returns whether the side still has a living fighter in
     * its row or its reserves.
     */
    boolean refillSide(boolean allySide) {
        Fighter[] row = allySide ? allies : enemies;
        int[] offsets = allySide ? allyOffset : enemyOffset;
        Vector reserves = allySide ? allyReserves : enemyReserves;
        boolean alive = false;
        for (int i = 0; i < row.length; i++) {
            if (row[i] != null) {
                offsets[i] = offsets[i] > 10 ? offsets[i] - 10 : 0;
                reserves.removeElement(row[i]);
                alive |= row[i].alive;
            }
        }
        for (int i = 0; allySide && i < units.size(); i++) {
            Object f = units.elementAt(i);
            if (findSlot((Fighter) f, true) < 0 && !reserves.contains(f)) {
                reserves.addElement(f);
            }
        }
        for (int i = 0; i < reserves.size(); i++) {
            alive |= ((Fighter) reserves.elementAt(i)).alive;
        }
        return alive;
    }

    /** The slot of f in the running battle's row of allies (true) or enemies; -1 when it has none. */
    static int findSlot(Fighter f, boolean allySide) {
        Fighter[] row = instance == null ? null : allySide ? instance.allies : instance.enemies;
        for (int i = 0; f != null && row != null && i < row.length; i++) {
            if (row[i] == f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first living reserve that is not on the row and not already called in (by a queued
     * record, or waiting to join as nextActor or nextTarget); null when there is none.
     */
    static Fighter pickReplacement(Vector reserves, Fighter[] row, Vector queue) {
        for (int i = 0; i < reserves.size(); i++) {
            Fighter f = (Fighter) reserves.elementAt(i);
            boolean taken = !f.alive || instance != null && (f == instance.nextActor || f == instance.nextTarget);
            for (int j = 0; !taken && j < row.length; j++) {
                taken = row[j] == f;
            }
            for (int j = 0; !taken && j < queue.size(); j++) {
                taken = ((AttackRecord) queue.elementAt(j)).target == f;
            }
            if (!taken) {
                return f;
            }
        }
        return null;
    }

    /** The hp that a hit of amount takes from target: no more than it has. */
    static int computeHitAmount(Fighter actor, int amount, Fighter target) {
        return amount > target.hp ? target.hp : amount;
    }

    /** A reserve may come in while it lives. */
    boolean canSwap(Fighter f) {
        return f.alive;
    }

    static int countSkills(Fighter f) {
        return f.skillCount;
    }

    /** A capture starts over, aimed at the target's type. */
    void beginCapture() {
        captureState = new Capture();
        for (int i = 0; i < captureState.typeIds.length; i++) {
            captureState.typeIds[i] = target.typeId;
        }
    }

    /** The fighters a capture of typeId may bring: the game holds none. */
    static Vector getCaptureList(int typeId) {
        return null;
    }

    /** Hands the screen to the main menu's credits (its state 82), which end in the main menu. */
    private void rollCredits() {
        MainMenuScreen menu = MainMenuScreen.getInstance(display);
        releaseResources();
        display.gameState = menu;
        menu.startCredits();
    }

    // ---- skill list (19), item bag (20), status view (21) ----

    /** The fighter shown by the status view. */
    Fighter statusFighter;

    /** Rows of the skill list and item bag shown at once. */
    private static final int LIST_ROWS = 6;

    /** The first row shown of a list of n rows with the cursor at cursor; draws the scroll arrows. */
    private static int listTop(Graphics g, int cursor, int n, int y, int h) {
        int from = cursor < LIST_ROWS ? 0 : cursor - LIST_ROWS + 1;
        int bob = frameTick / 6 % 2 << 1;
        if (from > 0) {
            ImageUtil.drawFrame(display, g, scrollArrowImage, Ui.screenWidth - 14 >> 1, y - 6 - bob, 14, 8, 0);
        }
        if (from + LIST_ROWS < n) {
            ImageUtil.drawFrame(display, g, scrollArrowImage, Ui.screenWidth - 14 >> 1, y + h - 2 - bob, 14, 8, 1);
        }
        return from;
    }

    /** Draws the cursor before the row at y. */
    private static void drawCursor(Graphics g, int x, int y) {
        if (cursorImage != null) {
            g.drawImage(cursorImage, x + frameTick / 6 % 2 * 3, y + (Ui.font.getHeight() - cursorImage.getHeight()) / 2, 0);
        }
    }

    /** The skill list over the battle: name, level and cost of each skill, the highlighted one's description below. */
    void paintSkillList(Graphics g) {
        int n = countSkills(actor);
        int lineHeight = Ui.font.getHeight() + 2;
        int x = 10;
        int w = Ui.screenWidth - 20;
        int h = Math.min(n, LIST_ROWS) * lineHeight + 8;
        int y = 30;
        drawDarkPanel(g, x, y, w, h, true);
        int from = listTop(g, menuCursor, n, y, h);
        for (int i = from; i < n && i < from + LIST_ROWS; i++) {
            int id = actor.skills[i][0];
            int py = y + 4 + (i - from) * lineHeight;
            if (i == menuCursor) {
                drawCursor(g, x + 2, py);
            }
            g.setColor(i == menuCursor ? 0xFFFF00 : 0xFFFFFF);
            ImageUtil.drawText(g, SkillInfo.skillName(id, this) + " LV" + actor.skills[i][1], x + 20, py);
            String cost = id >= 49 && id <= 58 ? "被动" : "法力" + SkillInfo.skillCost(id, this);
            ImageUtil.drawText(g, cost, x + w - 6 - Ui.font.stringWidth(cost), py);
        }
        if (n > 0) {
            if (MainMenuScreen.wrappedLines == null) {
                MainMenuScreen.wrappedLines = ImageUtil.wrapText(SkillInfo.description(actor.skills[menuCursor][0], this), w - 60);
                MainMenuScreen.scrollPos = 0;
            }
            String[] lines = MainMenuScreen.wrappedLines;
            int dy = y + h + 6;
            drawDarkPanel(g, x, dy, w, lineHeight + 8, true);
            g.setColor(0xFFFFFF);
            ImageUtil.drawText(g, lines[MainMenuScreen.scrollPos % lines.length], x + 8, dy + 4);
            if (lines.length > 1) {
                String page = "<" + (MainMenuScreen.scrollPos + 1) + "/" + lines.length + ">";
                g.drawString(page, x + w - 6 - Ui.font.stringWidth(page), dy + 4, 0);
            }
        }
        drawFrame(g, true, true);
        drawOverlay(g);
    }

    /** Opens the item bag (screen 20) over the battle. */
    void openItemMenu() {
        screenStack.addElement(screenId + "@0");
        screenId = 20;
        menuCursor = 0;
    }

    /** The inventory: each item's name and amount, or 无 when it is empty. */
    void paintItemBag(Graphics g) {
        int n = items.size();
        int lineHeight = Ui.font.getHeight() + 2;
        int x = 10;
        int w = Ui.screenWidth - 20;
        int h = LIST_ROWS * lineHeight + 8;
        int y = Ui.screenHeight - h >> 1;
        drawDarkPanel(g, x, y, w, h, true);
        g.setColor(0xFFFFFF);
        if (n == 0) {
            g.drawString("无", x + (w - Ui.font.stringWidth("无") >> 1), y + 20, 0);
        }
        int from = listTop(g, menuCursor, n, y, h);
        for (int i = from; i < n && i < from + LIST_ROWS; i++) {
            SpawnEvent item = (SpawnEvent) items.elementAt(i);
            int py = y + 4 + (i - from) * lineHeight;
            if (i == menuCursor) {
                drawCursor(g, x + 2, py);
            }
            g.setColor(i == menuCursor ? 0xFFFF00 : 0xFFFFFF);
            ImageUtil.drawText(g, SpawnEvent.describe(null, item.id, this), x + 20, py);
            String amount = "x" + item.value;
            g.drawString(amount, x + w - 6 - Ui.font.stringWidth(amount), py, 0);
        }
        drawFrame(g, n > 0, true);
        drawOverlay(g);
    }

    /** Up/down move (wrapping), fire uses the highlighted item on the actor, right soft key closes. */
    void onKeyItemBag(int key) {
        int n = items.size();
        if (key == -7) {
            closeScreen();
        } else if (n == 0) {
            return;
        } else if (key == -1 || key == Canvas.KEY_NUM2) {
            menuCursor = (menuCursor + n - 1) % n;
        } else if (key == -2 || key == Canvas.KEY_NUM8) {
            menuCursor = (menuCursor + 1) % n;
        } else if (key == -5 || key == -6 || key == Canvas.KEY_NUM5) {
            useItem((SpawnEvent) items.elementAt(menuCursor));
        }
    }

    /** Uses item on the actor as the item data says: a consumable restores hp or energy up to the maximum and is spent. */
    void useItem(SpawnEvent item) {
        String name = SpawnEvent.describe(null, item.id, this);
        int[] use = SpawnEvent.useOf(item.id);
        if (use == null) {
            showDialog(name + "无法在这里使用", null);
            return;
        }
        Fighter f = actor;
        int before = use[0] == 1 ? f.hp : f.energy;
        SpawnEvent.applyEvent(item.id, this);
        int gain = (use[0] == 1 ? f.hp : f.energy) - before;
        if (--item.value <= 0) {
            items.removeElement(item);
            if (menuCursor >= items.size() && menuCursor > 0) {
                menuCursor--;
            }
        }
        showDialog(new StringBuffer(nameOf(f)).append("使用了").append(name).append("，").append(use[0] == 1 ? "体力" : "法力")
                .append("恢复").append(gain).append("点").toString(), null);
    }

    /** Opens the status view (screen 21) of f. */
    void showStatus(Fighter f) {
        screenStack.addElement(screenId + "@0");
        screenId = 21;
        statusFighter = f;
    }

    /** The fighter's name, level, hp, energy, stats, element and skills. */
    void paintStatus(Graphics g) {
        Fighter f = statusFighter;
        drawPanel(g, 0, 0, Ui.screenWidth, Ui.screenHeight, true);
        int lineHeight = Ui.font.getHeight() + 2;
        int x = 16;
        int y = 10;
        drawText(g, nameOf(f), Ui.screenWidth - Ui.font.stringWidth(nameOf(f)) >> 1, y, 0xFFFF00, 0);
        String[] rows = { "等级  " + f.level, "体力  " + f.hp + "/" + f.maxHp, "法力  " + f.energy + "/" + f.maxMp,
                "攻击  " + f.attack, "防御  " + f.defense, "敏捷  " + f.agility, "幸运  " + f.luck, "魔力  " + f.magic,
                "属性  " + Fighter.elementOf(f.typeId) };
        g.setColor(0xFFFFFF);
        for (int i = 0; i < rows.length; i++) {
            ImageUtil.drawText(g, rows[i], x, y += lineHeight);
        }
        StringBuffer sb = new StringBuffer("特技  ");
        for (int i = 0; i < countSkills(f); i++) {
            sb.append(i > 0 ? "、" : "").append(SkillInfo.skillName(f.skills[i][0], this)).append(" LV").append(f.skills[i][1]);
        }
        if (countSkills(f) == 0) {
            sb.append("无");
        }
        String[] lines = ImageUtil.wrapText(sb.toString(), Ui.screenWidth - 2 * x);
        for (int i = 0; i < lines.length; i++) {
            ImageUtil.drawText(g, lines[i], x, y += lineHeight);
        }
        drawFrame(g, false, true);
    }

    /** Right soft key closes the status view. */
    void onKeyStatus(int key) {
        if (key == -7) {
            closeScreen();
        }
    }

    /** The fighter's name: its type's. */
    String nameOf(Fighter f) {
        return Fighter.typeName(f.typeId);
    }

    /** The panel under the battle: the fighter's name and level, hp and energy. */
    void drawFighterPanel(Graphics g, Fighter f) {
        if (f == null) {
            return;
        }
        int y = Ui.screenHeight - panelMaxHeight;
        int lineHeight = Ui.font.getHeight() + 4;
        drawDarkPanel(g, 0, y, Ui.screenWidth, panelMaxHeight, true);
        y += panelMaxHeight - 2 * lineHeight >> 1;
        int half = Ui.screenWidth / 2;
        drawText(g, nameOf(f), 10, y, 0xFFFF00, 0);
        drawText(g, new StringBuffer("等级 ").append(f.level).toString(), half, y, 0xFFFFFF, 0);
        drawText(g, new StringBuffer("体力 ").append(f.hp).append('/').append(f.maxHp).toString(), 10, y + lineHeight, 0xFF8080, 0);
        drawText(g, new StringBuffer("法力 ").append(f.energy).append('/').append(f.maxMp).toString(), half, y + lineHeight, 0x80C0FF, 0);
    }

    // ================= economy =================

    /** Experience a unit needs at level for the next. */
    static int expToNext(int level) {
        return level * 100;
    }

    /**
     * Pays a won battle: every living unit gains experience and the party gold, both by the
     * enemies' number and level and scaled by expMultiplier and coinMultiplier; the level-ups
     * follow. Writes what it paid into text (each part after an &) and returns the first unit
     * that stays at its level cap, or null.
     */
    private Fighter payRewards(StringBuffer text) {
        int exp = foeLevel * foeCount * 15 * expMultiplier;
        int coins = foeLevel * foeCount * 20 * coinMultiplier;
        gold += coins;
        text.append("&战斗胜利！获得经验").append(exp).append("，金币").append(coins);
        Fighter capped = null;
        for (int i = 0; i < units.size(); i++) {
            Fighter f = (Fighter) units.elementAt(i);
            if (!f.alive) {
                continue;
            }
            f.exp += exp;
            while (f.exp >= expToNext(f.level)) {
                int need = expToNext(f.level);
                if (!raise(f)) {
                    capped = capped == null ? f : capped;
                    break;
                }
                f.exp -= need;
                text.append('&').append(nameOf(f)).append("升到").append(f.level).append("级！");
            }
        }
        return capped;
    }

    /** One level up for f, with its type's stats at the new level; false when f is at its level cap and not sealed. */
    private static boolean raise(Fighter f) {
        if (!f.sealed && f.level >= Fighter.levelCap(f.typeId)) {
            return false;
        }
        Fighter.setLevel(f, f.level + 1);
        return true;
    }

    /** Every unit one level up; a unit at its level cap without sealed stays, and the cap's notice is shown for it. */
    void levelUp() {
        Fighter capped = null;
        for (int i = 0; i < units.size(); i++) {
            Fighter f = (Fighter) units.elementAt(i);
            if (!raise(f) && capped == null) {
                capped = f;
            }
        }
        if (capped != null) {
            PaidPromoMenu.showLevelCapNotice(this, capped);
        }
    }

    /** Adds the item's amount to the inventory's item of the same id, or a new item of it. */
    void addEvent(SpawnEvent item) {
        for (int i = 0; i < items.size(); i++) {
            SpawnEvent held = (SpawnEvent) items.elementAt(i);
            if (held.id == item.id) {
                held.value += item.value;
                return;
            }
        }
        items.addElement(new SpawnEvent(this, item.id, item.value));
    }

    /** A reward's item into the inventory. */
    void queueSpawn(SpawnEvent item) {
        addEvent(item);
    }

    /** An item of id with its rolled amount. */
    SpawnEvent spawnById(int id) {
        return new SpawnEvent(this, id, SpawnEvent.rollValue(id, this));
    }
}
