/*
 * Runs the game's front-end screens as one state machine keyed on GameState.state. These are the
 * sound yes/no prompt (0), the animated main menu (21), the scrolling intro story (77), the help
 * menu (78), a text page (79), the volume menu (80), rolling credits (81/82) and a scrolling exit
 * list (93). keyPressed moves between states and sets fields, tick advances counters and
 * animations, and paint draws the current state from those fields. The static
 * wrappedLines/scrollPos pair is shared by every text view: setting wrappedLines to null makes the
 * next paint rewrap the current text and restart scrolling. One instance is built through
 * getInstance, and releaseResources drops it together with its images.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen implements GameScreen {

    /**
     * Screen supplying width, height, text resources, back navigation and the next/pending state
     * fields that this class writes.
     */
    private Ui host;

    /**
     * Intro story text, read when the first menu item is chosen and wrapped by paint in state 77;
     * it is null outside that view.
     */
    private String text = null;
    /**
     * images, urls and intros are parallel arrays filled by loadExitList, so index i of each
     * belongs to the same exit-list entry.
     */
    private static String[] images = null;
    private static String[] urls = null;
    private static String[] intros = null;
    private Image logo = null;
    /**
     * Address opened by the confirm keys in state 93; openExitList sets it to the first entry's
     * url.
     */
    private String url = "";
    /**
     * Y position of the first exit-list line; tick lowers it by one pixel each call, and it
     * restarts at the screen height after the last line has passed the top band.
     */
    private int scrollOffset = 0;
    /**
     * Exit-list intro wrapped into lines that fit the screen width minus 10 pixels.
     */
    private String[] labels = null;
    private static MainMenuScreen instance = null;
    /**
     * Shared counter from 0 to 1000 that tick advances; paint methods divide it to make arrows and
     * prompts blink or bob.
     */
    private static int frameCounter = 0;
    /**
     * Main-menu sub-phase inside state 21: 0 fades the background in, 1 waits for any key, and 3
     * shows the selectable menu.
     */
    private int phase = 0;
    private int selectedIndex = 0;
    /**
     * Lines of whichever text is on show, shared by the help, text page, intro and credits views;
     * null means the next paint must wrap the text again.
     */
    static String[] wrappedLines = null;
    /**
     * Index of the first wrapped line drawn; key handlers clamp it and every rewrap resets it to
     * 0.
     */
    static int scrollPos;
    /**
     * Width in pixels of the wipe strips drawn before the credits start, counted down once per
     * paint from 10.
     */
    private int countdown;
    /**
     * Y of the first line of the intro or credits text; any value at or below -900 hides the text,
     * which the skip keys use by setting -9999.
     */
    private int textY;
    /**
     * Number of times the intro text has scrolled off and restarted from the bottom.
     */
    private int pageCount;
    /**
     * Cursor row in the volume menu: 0 is the volume bar, 1 is the return row.
     */
    private static int subIndex;
    private int animTick = 0;

    /**
     * Number of main-menu items that up/down navigation cycles through.
     */
    private int itemCount = 6;
    private static Image menuImage;
    private Image tabImage;
    private Image frameImage;
    private static boolean firstLoad = true;
    /**
     * Optional picture drawn centred behind the sound prompt; both answers clear it before the
     * menu opens.
     */
    public static Image screenshot = null;
    private Image bgImage = null;
    /**
     * ARGB copy of the menu background whose alpha is raised step by step during the fade-in;
     * bgWidth and bgHeight are its size.
     */
    private int[] pixels;
    private int bgWidth;
    private int bgHeight;
    /**
     * Original alpha of each background pixel, the target the fade-in stops at.
     */
    private int[] alphas;
    private Image arrowImage = null;
    private Image icon1 = null;
    private Image icon2 = null;
    private Image icon3 = null;

    /**
     * Lines a full page of text can hold, keeping one line spare; a 320-pixel screen with a
     * 16-pixel font gives 320 / 16 - 1 = 19.
     */
    private static int linesPerPage = Ui.screenHeight / Ui.font.getHeight() - 1;
    /**
     * State to go back to when a help, about or intro view is closed.
     */
    private static int savedState;
    private static Image rowCapImage;
    private static Image rowTileImage;
    private static Image scrollImage;
    /**
     * -1 while the help section list is shown, otherwise the index of the section whose text is
     * open.
     */
    private static int openSection = -1;
    /**
     * Highlighted row of the help section list, kept between 0 and the number of menuNames minus
     * one.
     */
    private static int menuIndex = 0;
    /**
     * Body text of each help section, in the same order as menuNames; filled by loadHelp.
     */
    private static String[] helpTexts;
    private static String[] menuNames = { "关于操作", "军帐说明", "秘密龙道" };
    private int icon1X;
    private int icon1Y;
    private int icon2X;
    private int icon2Y;
    private int icon3X;
    private int icon3Y;
    /**
     * Counter that the later main-menu phases step down towards -10.
     */
    private int fadeStep;
    /**
     * Each wobble value cycles from -4 to 4 in tick; paint adds its absolute value, so the icon it
     * belongs to bobs between 0 and 4 pixels down.
     */
    private static int wobble1;
    private static int wobble2;
    private static int wobble3;
    private static int wobble4;
    private Image cgImage = null;
    /**
     * Holds the 25 Sprite objects created by initMainMenu, cleared and refilled on each call.
     */
    private Vector sprites = new Vector();

    // Reads "@count=N" followed by N entries of "@img=", "@url=" and "@intro=" lines.
    static void loadExitList(Ui ui) {
        // Each search starts from where the previous one ended, so entries must appear in order
        // and every value line must end with CRLF. For "@count=2\r\n", end points at the '=' and
        // pos at the CRLF, so "2" is parsed. A missing CRLF makes indexOf return -1 and substring
        // throw.
        String config = ui.readText("/exiturl.txt");
        int pos = config.indexOf("@count", 0);
        int end = config.indexOf("=", pos);
        pos = config.indexOf("\r\n", end);
        int count = Integer.parseInt(config.substring(end + 1, pos));
        images = new String[count];
        urls = new String[count];
        intros = new String[count];
        for (int i = 0; i < count; i++) {
            // Searching for "=" from the start of "@img=" finds the sign inside that tag, so the
            // value is the text between it and the following CRLF.
            end = config.indexOf("=", config.indexOf("@img=", pos));
            String imgUrl = config.substring(end + 1, config.indexOf("\r\n", end));
            end = config.indexOf("=", config.indexOf("@url=", end));
            String url = config.substring(end + 1, config.indexOf("\r\n", end));
            end = config.indexOf("=", config.indexOf("@intro=", end));
            pos = config.indexOf("\r\n", end);
            String intro = config.substring(end + 1, pos);
            images[i] = imgUrl;
            urls[i] = url;
            intros[i] = intro;
        }
    }

    /** Shows the exit list (state 93): the first entry's intro rising as lines, and its url. */
    final void openExitList() {
        // Only the first entry is shown; its intro is wrapped 10 pixels narrower than the screen,
        // and starting scrollOffset at the screen height makes it rise in from below.
        loadExitList(host);
        labels = ImageUtil.wrapText(intros[0], host.getWidth() - 10);
        url = urls[0];
        scrollOffset = host.getHeight();
        GameState.state = 93;
    }

    private MainMenuScreen(Ui ui) {
        host = ui;
        if (Ui.compactMode) {
            itemCount = 6;
        }
    }

    /**
     * Lazily builds the single shared screen; the Ui passed to later calls is ignored until
     * releaseResources clears the instance.
     */
    public static MainMenuScreen getInstance(Ui ui) {
        if (instance == null) {
            instance = new MainMenuScreen(ui);
        }
        return instance;
    }

    public final void onPause() {
    }

    /**
     * Key handler for the plain text page (state 79): -7 clears the page text and returns to
     * savedState, and the other cases scroll one line while staying in range.
     */
    static void handleScrollKey(int key) {
        switch (key) {
            case -7:
                GameState.pageText = null;
                wrappedLines = null;
                GameState.state = savedState;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // Scrolling down stops once scrollPos passes length minus linesPerPage: with 30
                // lines and 19 per page it can go up to 12, and no further.
                if (wrappedLines == null || scrollPos > wrappedLines.length - linesPerPage) {
                    break;
                }
                ++scrollPos;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (wrappedLines == null || scrollPos <= 0) {
                    break;
                }
                --scrollPos;
        }
    }

    /**
     * Key handler for the help screen (state 78), which has two levels: the section list while
     * openSection is -1, and the scrolling text of the open section otherwise.
     */
    static void handleHelpKey(int key) {
        switch (key) {
            case -7:
                // -7 closes the open section back to the list, and only from the list does it
                // leave help for savedState.
                if (openSection == -1) {
                    GameState.pageText = null;
                    wrappedLines = null;
                    GameState.state = savedState;
                    break;
                }

                openSection = -1;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Opening a section copies its text to GameState.pageText and clears wrappedLines,
                // so drawHelpMenu wraps it afresh on the next paint.
                if (openSection == -1) {
                    openSection = menuIndex;
                    wrappedLines = null;
                    GameState.pageText = helpTexts[menuIndex];
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // In the list, down wraps from the last row to the first: with three names, index
                // 2 becomes 0.
                if (openSection == -1) {
                    ++menuIndex;
                    if (menuIndex <= menuNames.length - 1) {
                        break;
                    }

                    menuIndex = 0;
                    return;
                }

                if (wrappedLines == null || scrollPos > wrappedLines.length - linesPerPage) {
                    break;
                }

                ++scrollPos;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (openSection == -1) {
                    --menuIndex;
                    if (menuIndex >= 0) {
                        break;
                    }

                    menuIndex = menuNames.length - 1;
                    return;
                }

                if (wrappedLines == null || scrollPos <= 0) {
                    break;
                }

                --scrollPos;
        }
    }

    /**
     * Dispatches each key to the current state. Several branches change GameState.state, and the
     * next tick and paint then act on that new state.
     */
    public final void keyPressed(int key) {
        switch (GameState.state) {
            // The sound prompt: one group of keys turns sound off at volume step 0, and -6 turns
            // it on at step 2; both then open the main menu.
            case 0:
                switch (key) {
                    case -7:
                    case -5:
                    case Canvas.KEY_NUM5:
                        GameState.soundOn = false;
                        VolumeSettings.step = 0;
                        screenshot = null;
                        initMainMenu();
                        break;
                    case -6:
                        GameState.soundOn = true;
                        VolumeSettings.step = 2;
                        screenshot = null;
                        initMainMenu();
                }
                break;
            case 7:
            // Any key during loading moves straight to the main menu state.
            case 8:
                GameState.state = 21;
                if (phase == 5) {
                    switch (key) {
                        case -6:
                        case Canvas.KEY_NUM5:
                            host.back();
                        default:
                    }
                }
                break;
            case 21:
                // In phase 1 any key in this list moves on to the selectable menu; other key codes
                // are ignored.
                if (phase == 1) {
                    switch (key) {
                        case -7:
                        case -6:
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case Canvas.KEY_NUM0:
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM7:
                        case Canvas.KEY_NUM8:
                        case Canvas.KEY_NUM9:
                            phase = 3;
                            return;
                        default:
                    }
                }

                if (phase == 3) {
                    switch (key) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // selectedIndex matches the frame of the menu strip drawn in paint.
                            switch (selectedIndex) {
                                case 0:
                                    hasSaveData();
                                    GameState.introFrame = 0;
                                    // savedState becomes 21 here, so -7 in the intro returns to
                                    // the main menu.
                                    savedState = GameState.state;
                                    text = host.readText("/intro");
                                    cgImage = ImageUtil.loadImage(cgImage, "/mainmenu/cg.png");
                                    // The first character of the intro resource is dropped before
                                    // wrapping.
                                    text = text.substring(1, text.length());
                                    // Setting wrappedLines to null and countdown to 10 makes the
                                    // first paint in state 77 wrap the text and start it at the
                                    // bottom of the screen.
                                    GameState.state = 77;
                                    wrappedLines = null;
                                    textY = 0;
                                    pageCount = 0;
                                    countdown = 10;
                                    return;
                                case 1:
                                    // Continue only starts the game if the save store holds at
                                    // least one record; otherwise a notice is shown and the menu
                                    // stays.
                                    if (!hasSaveData()) {
                                        GameState.showNotice("游戏暂无存档！", (MenuScreen) null);
                                        break;
                                    }

                                    host.nextState = 10;
                                    host.startGame();
                                    ((GameState) host.gameState).resume();
                                    break;
                                case 2:
                                    openSoundMenu(GameState.state);
                                    break;
                                case 3:
                                    loadHelp(host);
                                    break;
                                case 4:
                                    savedState = GameState.state;
                                    String about = host.readText("/tt");
                                    int aboutPos;
                                    // The about text runs from just after "@about=" (7 characters)
                                    // to the next CRLF in the resource.
                                    GameState.pageText = about.substring((aboutPos = about.indexOf("@about=", 0)) + 7, about.indexOf("\r\n", aboutPos));
                                    GameState.state = 79;
                                    wrappedLines = null;
                                    GameState.panelScale = 1;
                                    return;
                                case 5:
                                    GameState.showConfirm("确认退出游戏？");
                                    break;
                                case 6:
                                    // A failed platform request is ignored and the menu stays as
                                    // it was.
                                    try {
                                        host.midlet.platformRequest(Ui.downloadUrl);
                                    } catch (ConnectionNotFoundException e) {
                                    }
                                    return;
                            }
                            break;
                        case -4:
                        case -2:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM8:
                            // Selection wraps in both directions within itemCount: with 6 items,
                            // down from 5 goes to 0 and up from 0 goes to 5.
                            ++selectedIndex;
                            if (selectedIndex >= itemCount) {
                                selectedIndex = 0;
                                return;
                            }
                            break;
                        case -3:
                        case -1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM4:
                            --selectedIndex;
                            if (selectedIndex < 0) {
                                selectedIndex = itemCount - 1;
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                }
                break;
            case 77:
                switch (key) {
                    case -7:
                        // Setting textY to -9999 stops the text being drawn, and dropping text and
                        // cgImage lets them be freed before returning to savedState.
                        textY = -9999;
                        wrappedLines = null;
                        text = null;
                        cgImage = null;
                        GameState.state = savedState;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Confirm also clears the intro, but hands over by setting host.nextState
                        // instead of changing the state here.
                        textY = -9999;
                        wrappedLines = null;
                        text = null;
                        cgImage = null;
                        host.nextState = 0;
                        return;
                    default:
                }
                break;
            case 78:
                handleHelpKey(key);
                return;
            case 79:
                handleScrollKey(key);
                return;
            case 80:
                handleSoundKey(key);
                return;
            case 81:
            case 82:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Skipping credits sets textY so low that the next paint after the wipe
                        // draws nothing and finds the end condition already met, so the credits
                        // finish at once.
                        textY = -9999;
                        return;
                    default:
                }
                break;
            case 93:
                switch (key) {
                    case -7:
                        try {
                            host.back();
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The screen is left before the url is requested, and errors from either
                        // step are ignored.
                        try {
                            host.back();
                        } catch (Exception e) {
                        }

                        try {
                            host.midlet.platformRequest(url);
                        } catch (ConnectionNotFoundException e) {
                        }
                    default:
                }
                break;
            case 108:
                break;
            default:
                break;
        }
    }

    /**
     * Opens or creates the store named storePrefix plus "Game" and reports whether it holds any
     * record; any exception counts as no save.
     */
    private static boolean hasSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(Ui.storePrefix)).append("Game").toString(), true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            } else {
                store.closeRecordStore();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final void keyReleased(int key) {
    }

    /**
     * Splits the help resource into one text per menuNames entry and enters state 78 with the list
     * showing. On an exception the trace is printed and the state stays as it was.
     */
    static void loadHelp(Ui ui) {
        try {
            savedState = GameState.state;
            String helpText = ui.readText("help");
            helpTexts = new String[menuNames.length];

            // Sections in the help text are marked <1>, <2>, ...
            for (int section = 1; section <= menuNames.length; ++section) {
                // Section n runs from its marker "<n>" to the marker "<n+1>", or to the end of the
                // text for the last section.
                int start = helpText.indexOf(new StringBuffer("<").append(section).append(">").toString());
                int end = helpText.indexOf(new StringBuffer("<").append(section + 1).append(">").toString());
                // A missing start marker makes the section start at the top of the text.
                if (start == -1) {
                    start = 0;
                }

                if (end == -1) {
                    end = helpText.length();
                }

                // When the text contains CRLF line breaks, the last two characters before the next
                // marker are cut, which removes the line break ending the section.
                if (helpText.indexOf("\r\n") != -1) {
                    end -= 2;
                }

                // The +3 skips the three characters of a one-digit marker such as "<2>".
                helpTexts[section - 1] = helpText.substring(start + 3, end);
            }

            openSection = -1;
            menuIndex = 0;
            if (menuImage == null) {
                menuImage = ImageUtil.loadImage(menuImage, "/mainmenu/menu.png");
            }

            rowCapImage = ImageUtil.loadImage(rowCapImage, "/UI/kuang1.png");
            rowTileImage = ImageUtil.loadImage(rowTileImage, "/UI/kuang2.png");
            scrollImage = ImageUtil.loadImage(scrollImage, "/UI/gundong1.png");
            // Clearing wrappedLines forces drawHelpMenu to rewrap, and panelScale 1 restarts the
            // grow-in.
            GameState.state = 78;
            wrappedLines = null;
            GameState.panelScale = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static void drawHelpMenu(Graphics graphics) {
        // Draws either the section list or the open section's text, depending on openSection.
        if (openSection == -1) {
            int rowY = 0;
            // Shift binds looser than subtraction, so "a - b >> 1" halves the whole difference.
            // This centres three rows of rowCapImage height with two 20-pixel gaps between them. The
            // same pattern centres things throughout this class.
            rowY = GameState.display.getHeight() - (rowCapImage.getHeight() * 3 + 40) >> 1;
            int rowWidth = Ui.screenWidth - 16;
            GameState.drawPanel(graphics, 0, 0, Ui.screenWidth, Ui.screenHeight, true);
            graphics.drawRegion(menuImage, 0, 63, menuImage.getWidth(), 21, 0, GameState.display.getWidth() - menuImage.getWidth() >> 1, 25, 0);
            // Ceiling division gives enough rowTileImage tiles to fill the row between the two end
            // caps. With rowWidth 224, cap width 20 and tile width 16 this is (224 - 40 + 15) / 16
            // = 12 tiles, which is 192 pixels over a 184-pixel gap.
            int tileCount = (rowWidth - (rowCapImage.getWidth() << 1) + rowTileImage.getWidth() - 1) / rowTileImage.getWidth();
            int selectedY = rowY;

            for (int item = 0; item < menuNames.length; ++item) {
                for (int tile = 0; tile < tileCount; ++tile) {
                    graphics.drawImage(rowTileImage, 8 + rowCapImage.getWidth() + tile * rowTileImage.getWidth(), rowY, 0);
                }

                graphics.setColor(16514816);
                ImageUtil.drawText(graphics, menuNames[item], Ui.screenWidth - Ui.font.stringWidth(menuNames[item]) >> 1, rowY + (rowCapImage.getHeight() - Ui.font.getHeight() >> 1));
                graphics.drawImage(rowCapImage, 8, rowY, 0);
                // Transform 2 mirrors the left end cap, and drawing it at rowWidth + 8 minus its
                // width puts its right edge 8 pixels from the screen edge.
                graphics.drawRegion(rowCapImage, 0, 0, rowCapImage.getWidth(), rowCapImage.getHeight(), 2, rowWidth + 8 - rowCapImage.getWidth(), rowY, 0);
                if (menuIndex == item) {
                    selectedY = rowY;
                }

                rowY += rowCapImage.getHeight() + 20;
            }

            // The two arrows frame the selected row and shift one pixel every two frames; their x
            // comes from the width of the first menu name.
            graphics.drawImage(scrollImage, (Ui.screenWidth - Ui.font.stringWidth(menuNames[0]) >> 1) - 40 + frameCounter / 2 % 2,
                    selectedY + (rowCapImage.getHeight() - scrollImage.getHeight() >> 1), 0);
            graphics.drawRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), 2,
                    (Ui.screenWidth + Ui.font.stringWidth(menuNames[0]) >> 1) + 20 + frameCounter / 2 % 2,
                    selectedY + (rowCapImage.getHeight() - scrollImage.getHeight() >> 1), 0);
            GameState.drawFrame(graphics, true, true);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Ui.screenWidth, Ui.screenHeight);
            int height = GameState.display.getHeight() - 10;
            int width = GameState.display.getWidth() - 10;
            int panelX = GameState.display.getWidth() - width >> 1;
            int panelY = GameState.display.getHeight() - height >> 1;
            int lineHeight = Ui.font.getHeight();
            // The panel grows from a fifth of full size at panelScale 1 to full size at 5: a
            // 230-pixel width is drawn 46 pixels wide at scale 1.
            GameState.drawPanel(graphics, GameState.display.getWidth() - width * GameState.panelScale / 5 >> 1, GameState.display.getHeight() - height * GameState.panelScale / 5 >> 1,
                    width * GameState.panelScale / 5, height * GameState.panelScale / 5, true);
            // Wrapping happens only after something cleared wrappedLines, and it always resets
            // scrolling to the top.
            if (wrappedLines == null) {
                wrappedLines = ImageUtil.wrapText(GameState.pageText, width - 24);
                scrollPos = 0;
            }

            if (scrollPos > 0) {
                ImageUtil.drawFrame(GameState.display, graphics, GameState.scrollArrowImage, panelX + (width - 14 >> 1), panelY + frameCounter / 6 % 2, 14, 8, 0);
            }

            // The down arrow appears while the down key would still scroll, and also only while at
            // least one line lies below the top line.
            if (scrollPos <= wrappedLines.length - linesPerPage && scrollPos < wrappedLines.length - 1) {
                ImageUtil.drawFrame(GameState.display, graphics, GameState.scrollArrowImage, panelX + (width - 14 >> 1), panelY + height - 8 - frameCounter / 6 % 2, 14, 8, 1);
            }

            // Spare pixels under the last whole line are split above and below the text: 294
            // usable pixels with 16-pixel lines give 18 lines, leaving 6, so the text moves down
            // 3.
            int maxLines = (height - 16) / lineHeight;
            int lineYOffset = height - 16 - maxLines * lineHeight;
            graphics.setColor(16777215);
            // Text is drawn only once the panel has finished growing; panelScale goes up by one
            // per paint, so four paints pass first.
            if (GameState.panelScale >= 5) {
                for (int i = 0; i < maxLines; ++i) {
                    if (scrollPos + i < wrappedLines.length) {
                        ImageUtil.drawText(graphics, wrappedLines[scrollPos + i], panelX + 14, panelY + 8 + i * lineHeight + lineYOffset / 2);
                    }
                }

                GameState.drawFrame(graphics, false, true);
            }

            if (GameState.panelScale < 5) {
                GameState.panelScale++;
            }

        }
    }

    /**
     * Same panel, arrows and paging as an open help section, but each line is centred on the
     * screen instead of starting at a fixed margin.
     */
    static void drawTextPage(Graphics graphics) {
        int height = GameState.display.getHeight() - 10;
        int width = GameState.display.getWidth() - 10;
        int panelX = (GameState.display.getWidth() - width) / 2;
        int panelY = (GameState.display.getHeight() - height) / 2;
        int lineHeight = Ui.font.getHeight();
        GameState.drawPanel(graphics, (GameState.display.getWidth() - ((width * GameState.panelScale) / 5)) / 2,
                (GameState.display.getHeight() - ((height * GameState.panelScale) / 5)) / 2,
                (width * GameState.panelScale) / 5, (height * GameState.panelScale) / 5, true);
        if (wrappedLines == null) {
            wrappedLines = ImageUtil.wrapText(GameState.pageText, width - 24);
            scrollPos = 0;
        }
        if (scrollPos > 0) {
            ImageUtil.drawFrame(GameState.display, graphics, GameState.scrollArrowImage, panelX + ((width - 14) / 2), panelY + (frameCounter / 6) % 2, 14, 8, 0);
        }
        if (scrollPos <= wrappedLines.length - linesPerPage && scrollPos < wrappedLines.length - 1) {
            ImageUtil.drawFrame(GameState.display, graphics, GameState.scrollArrowImage, panelX + ((width - 14) / 2), (panelY + height) - 8 - (frameCounter / 6) % 2, 14, 8, 1);
        }
        int maxLines = (height - 16) / lineHeight;
        int lineYOffset = (height - 16) - (maxLines * lineHeight);
        graphics.setColor(16777215);
        if (GameState.panelScale >= 5) {
            for (int i = 0; i < maxLines; i++) {
                if ((scrollPos + i) < wrappedLines.length) {
                    ImageUtil.drawText(graphics,
                            wrappedLines[scrollPos + i],
                            Ui.screenWidth - Ui.font.stringWidth(wrappedLines[scrollPos + i]) >> 1,
                            (panelY + 8) + (i * lineHeight) + (lineYOffset / 2));
                }
            }
            GameState.drawFrame(graphics, false, true);
        }
        if (GameState.panelScale < 5) {
            GameState.panelScale++;
        }
    }

    /**
     * Draws the view for the current state from the fields that keyPressed and tick maintain;
     * states it does not list draw nothing.
     */
    public final void paint(Graphics graphics) {
        switch (GameState.state) {
            // The sound prompt: white background, optional screenshot, and three labels along the
            // bottom line at left, right and centre.
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
                if (screenshot != null) {
                    graphics.drawImage(screenshot, host.getWidth() - screenshot.getWidth() >> 1, host.getHeight() - screenshot.getHeight() >> 1, 0);
                }

                graphics.setColor(3947658);
                int lineHeight = Ui.font.getHeight();
                graphics.drawString("是", 0, host.getHeight() - lineHeight, 0);
                String label = "否";
                graphics.drawString(label, host.getWidth() - Ui.font.stringWidth(label), host.getHeight() - lineHeight, 0);
                label = "默认否";
                graphics.drawString(label, host.getWidth() - Ui.font.stringWidth(label) >> 1, host.getHeight() - lineHeight, 0);
                return;
            }
            case 7:
                GameState.drawLoading(graphics);
                break;
            case 8:
                GameState.drawLoading(graphics);
                break;
            case 15:
                GameState.drawNotice(graphics);
                break;
            case 21:
                switch (phase) {
                    case 0:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
                        // Phase 0 draws the alpha-faded pixel copy with alpha processing on, so
                        // the background appears gradually over black.
                        graphics.drawRGB(pixels, 0, bgWidth, (host.getWidth() - bgWidth) / 2, (host.getHeight() - bgHeight) / 2, bgWidth, bgHeight, true);
                        return;
                    case 1:
                        graphics.drawImage(bgImage, (host.getWidth() - bgImage.getWidth()) / 2, (host.getHeight() - bgImage.getHeight()) / 2, 0);
                        graphics.drawImage(icon3, icon3X, icon3Y + abs(wobble3), 0);
                        graphics.drawImage(icon2, icon2X, icon2Y + abs(wobble2), 0);
                        graphics.drawImage(icon1, icon1X, icon1Y + abs(wobble1), 0);
                        graphics.drawImage(tabImage, 7, 10 + abs(wobble4), 0);
                        graphics.drawImage(frameImage, 104, 46, 0);
                        if (frameCounter % 8 > 3) {
                            GameState.drawText(graphics, "按任意键开始故事", host.getWidth() - Ui.font.stringWidth("按任意键开始故事") >> 1, host.getHeight() - Ui.font.getHeight() - 5, 16777215, 0);
                        }

                        return;
                    case 3:
                        graphics.drawImage(bgImage, (host.getWidth() - bgImage.getWidth()) / 2, (host.getHeight() - bgImage.getHeight()) / 2, 0);
                        graphics.drawImage(icon3, icon3X, icon3Y + abs(wobble3), 0);
                        graphics.drawImage(icon2, icon2X, icon2Y + abs(wobble2), 0);
                        graphics.drawImage(icon1, icon1X, icon1Y + abs(wobble1), 0);
                        graphics.drawImage(tabImage, 7, 10 + abs(wobble4), 0);
                        graphics.drawImage(frameImage, 104, 46, 0);
                        // menuImage is a vertical strip of seven equal frames, one per item: a
                        // 140-pixel-tall strip gives 20-pixel frames, and item 2 is cut from y 40.
                        ImageUtil.drawRegion(graphics, menuImage, 0, selectedIndex * (menuImage.getHeight() / 7), menuImage.getWidth(), menuImage.getHeight() / 7, 0, host.getWidth() - menuImage.getWidth() >> 1, host.getHeight() - 40, 0);
                        graphics.drawImage(arrowImage, (host.getWidth() - arrowImage.getWidth()) / 2, host.getHeight() - 45 - arrowImage.getHeight() + frameCounter / 2 % 2, 0);
                        // Transform 3 turns the arrow by 180 degrees, so one arrow points up above
                        // the item and one points down below it, each bobbing one pixel.
                        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, (host.getWidth() - arrowImage.getWidth()) / 2, host.getHeight() + 5 - arrowImage.getHeight() - frameCounter / 2 % 2, 0);
                        return;
                    case 2:
                    default:
                        return;
                }
            case 77: {
                int color = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 0, Ui.screenWidth, Ui.screenHeight);
                if (cgImage != null) {
                    // Anchor 24 is TOP | RIGHT, so the picture's top-right corner sits at the
                    // display's top-right.
                    graphics.drawImage(cgImage, GameState.display.getWidth(), 0, 24);
                }

                int lineHeight = Ui.font.getHeight();
                int textWidth = host.getWidth() - 10;
                // The story is clipped to the band from y 240 to the bottom of the screen.
                int clipHeight = host.getHeight() - 240;
                if (text != null && wrappedLines == null) {
                    wrappedLines = ImageUtil.wrapText(text, textWidth);
                    scrollPos = 0;
                    textY = host.getHeight();
                }

                int textX = host.getWidth() - textWidth >> 1;
                if (textY > -900) {
                    graphics.setClip(0, 240, host.getWidth(), clipHeight);
                    graphics.setColor(599368);

                    for (int line = 0; line < wrappedLines.length; ++line) {
                        if (textY + line * (lineHeight + 10) > 240 - lineHeight && textY + line * (lineHeight + 10) < host.getHeight() + lineHeight) {
                            GameState.drawText(graphics, wrappedLines[scrollPos + line], textX, textY + line * (lineHeight + 10), 4269836, 13687551);
                        }
                    }

                    graphics.setClip(0, 0, host.getWidth(), host.getHeight());
                }

                --textY;
                // When the last line has risen past the limit, the text restarts at the bottom: 12
                // lines with a 16-pixel font restart once textY reaches 190 - 12 * 26 = -122.
                if (wrappedLines != null && textY <= 190 - wrappedLines.length * (Ui.font.getHeight() + 10)) {
                    pageCount++;
                    textY = host.getHeight();
                }

                GameState.drawFrame(graphics, true, true);
                graphics.setColor(color);
                return;
            }
            case 78:
                drawHelpMenu(graphics);
                break;
            case 79:
                drawTextPage(graphics);
                break;
            case 80:
                drawSoundMenu(graphics);
                break;
            case 81:
            case 82: {
                int color = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
                int lineHeight = Ui.font.getHeight();
                int textWidth = host.getWidth() - 10;
                // Strip count is the ceiling of width / 10: 240 pixels give 24 strips and 245 give
                // 25.
                int stripCount = host.getWidth() / 10;
                if (host.getWidth() % 10 != 0) {
                    ++stripCount;
                }

                // While countdown is 0 or more, the wipe runs instead of the credits, so 11 paints
                // pass before the text appears.
                if (countdown >= 0) {
                    for (int strip = 0; strip < stripCount; ++strip) {
                        graphics.fillRect(strip * 10, 0, countdown, 5);
                    }

                    --countdown;
                    break;
                }

                // The credits are wrapped on their first frame after the wipe.
                if (wrappedLines == null) {
                    wrappedLines = ImageUtil.wrapText(Ui.readText("/credits.txt"), textWidth);
                }

                int clipHeight = host.getHeight() - 5;
                int textX = host.getWidth() - textWidth >> 1;
                if (textY > -900) {
                    graphics.setClip(0, 5, host.getWidth(), clipHeight);
                    graphics.setColor(255, 255, 255);

                    for (int line = 0; line < wrappedLines.length; ++line) {
                        // Lines are drawn only while some part of them lies between y 5 and one
                        // line below the screen.
                        if (textY + line * lineHeight > 5 - lineHeight && (textY + line * lineHeight < host.getHeight() + lineHeight)) {
                            graphics.drawString(wrappedLines[scrollPos + line], textX, textY + line * lineHeight, 0);
                        }
                    }

                    graphics.setClip(0, 0, host.getWidth(), host.getHeight());
                }

                // Credits rise two pixels per paint, starting from the textY set by startCredits.
                textY -= 2;
                // Once the last line has passed y 5, the wrap is dropped and state changes are
                // handed to host through nextState 1 and pendingState 21.
                if (textY < 5 - wrappedLines.length * lineHeight) {
                    wrappedLines = null;
                    host.nextState = 1;
                    host.pendingState = 21;
                }

                GameState.drawFrame(graphics, true, true);
                graphics.setColor(color);
                return;
            }
            case 83:
                PaidPromoMenu.drawWaitingHint(graphics);
                return;
            case 93: {
                int color = graphics.getColor();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, host.getWidth(), host.getHeight());
                graphics.setColor(255, 255, 255);
                int lineHeight = Ui.font.getHeight();

                // Lines are drawn first, then the top 60 pixels and the bottom line are painted
                // black over them, so the text shows only in the band between.
                for (int line = 0; line < labels.length; ++line) {
                    graphics.drawString(labels[line], 5, scrollOffset + line * lineHeight, 0);
                }

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, host.getWidth(), 60);
                graphics.fillRect(0, host.getHeight() - lineHeight, host.getWidth(), lineHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawString("去看看", 0, host.getHeight() - lineHeight, 0);
                graphics.drawString("退出", host.getWidth() - Ui.font.stringWidth("退出"), host.getHeight() - lineHeight, 0);
                graphics.setColor(color);
                return;
            }
            case 108:
                return;
            default:
                break;
        }

    }

    /**
     * Drops the menu images and pixel buffers and clears the singleton, so the next getInstance
     * builds a fresh screen that must be set up again.
     */
    public final void releaseResources() {
        this.bgImage = null;
        this.pixels = null;
        this.alphas = null;
        this.arrowImage = null;
        menuImage = null;
        this.tabImage = null;
        this.frameImage = null;
        this.icon3 = null;
        this.icon2 = null;
        this.icon1 = null;
        wrappedLines = null;
        instance = null;
        System.gc();
    }

    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Advances the shared counters, then the animation of the current state; states it does not
     * list only get the counter updates.
     */
    public final void tick() {
        // frameCounter / 2 % 2 is 0 when frameCounter mod 4 is 0 or 1, so the wobble values step
        // on two of every four ticks.
        if (frameCounter / 2 % 2 == 0) {
            if (wobble1 < 4) {
                ++wobble1;
            } else {
                wobble1 = -4;
            }

            if (wobble2 < 4) {
                ++wobble2;
            } else {
                wobble2 = -4;
            }

            if (wobble3 < 4) {
                ++wobble3;
            } else {
                wobble3 = -4;
            }

            if (wobble4 < 4) {
                ++wobble4;
            } else {
                wobble4 = -4;
            }
        }

        // The counter goes from 0 to 1000 and then back to 0.
        if (++frameCounter > 1000) {
            frameCounter = 0;
        }

        switch (GameState.state) {
            case 7:
                GameState.updateLoading();
                return;
            case 8:
                GameState.updateTransition();
                return;
            case 21:
                ++animTick;
                if (animTick > 1000) {
                    animTick = 0;
                }

                switch (phase) {
                    case 0:
                        // Fade the background in by raising each pixel's alpha towards its original value
                        for (int i = 0; i < pixels.length; ++i) {
                            int alpha;
                            // The top-byte mask and >>> 24 give the current alpha from 0 to 255.
                            if ((alpha = (pixels[i] & -16777216) >>> 24) < alphas[i] - 10) {
                                // Addition binds before the shift, so the raised alpha goes back
                                // in the top byte and the colour bits stay the same.
                                pixels[i] = alpha + 10 << 24 | pixels[i] & 16777215;
                            } else {
                                // The phase ends as soon as any one pixel is within 10 of its
                                // stored alpha: a stored 255 starting from 0 reaches 250 after 25
                                // ticks and then stops the fade.
                                phase = 1;
                                fadeStep = -5;
                            }
                        }
                        return;
                    case 1:
                        return;
                    case 2:
                        // The phase moves on only when fadeStep is exactly 0; otherwise it counts
                        // down to -10 and stays there.
                        if (fadeStep == 0) {
                            fadeStep = 0;
                            ++phase;
                        }

                        if (fadeStep > -10) {
                            --fadeStep;
                        }

                        return;
                    default:
                        return;
                }

            case 80:
                // tickCount drives the cursor bob in drawSoundMenu and goes back to 0 after 1000.
                if (++GameState.tickCount > 1000) {
                    GameState.tickCount = 0;
                    return;
                }
                return;
            case 93:
                --scrollOffset;
                int lineHeight = Ui.font.getHeight();
                // The list restarts at the bottom once its last line has passed y 60: five
                // 16-pixel lines restart below y -20.
                if (scrollOffset < 60 - labels.length * lineHeight) {
                    scrollOffset = host.getHeight();
                }

                return;
            default:
                return;
        }

    }

    /**
     * Resets the menu's selection, positions and images, rebuilds the sprites, starts music
     * according to soundOn, and enters state 21 last, once everything paint needs is loaded.
     */
    private void initMainMenu() {
        this.selectedIndex = 0;
        this.phase = 0;
        // Starting the wobble values at 1, 2, 3 and 4 keeps the four images bobbing out of step.
        wobble1 = 1;
        wobble2 = 2;
        wobble3 = 3;
        wobble4 = 4;
        this.icon1X = 4;
        this.icon1Y = 86;
        this.icon2X = 125;
        this.icon2Y = 253;
        this.icon3X = 4;
        this.icon3Y = 226;
        this.tabImage = ImageUtil.loadImage(this.tabImage, "/mainmenu/biao1.png");
        this.frameImage = ImageUtil.loadImage(this.frameImage, "/mainmenu/biao.png");
        menuImage = ImageUtil.loadImage(menuImage, "/mainmenu/menu.png");
        this.bgImage = ImageUtil.loadImage(this.bgImage, "/mainmenu/bg.png");
        this.arrowImage = ImageUtil.loadImage(this.arrowImage, "/UI/gundong2.png");
        this.icon1 = ImageUtil.loadImage(this.icon1, "/mainmenu/1.png");
        this.icon2 = ImageUtil.loadImage(this.icon2, "/mainmenu/2.png");
        this.icon3 = ImageUtil.loadImage(this.icon3, "/mainmenu/3.png");
        // firstLoad is cleared just before the test, so the else branch is the one taken and the
        // menu opens at phase 3.
        firstLoad = false;
        if (firstLoad != false) {
            this.bgWidth = this.bgImage.getWidth();
            this.bgHeight = this.bgImage.getHeight();
            // The fade buffer records each pixel's alpha, then clears all alphas so the image
            // starts fully transparent.
            this.pixels = new int[this.bgWidth * this.bgHeight];
            this.bgImage.getRGB(this.pixels, 0, this.bgWidth, 0, 0, this.bgWidth, this.bgHeight);
            this.alphas = new int[this.pixels.length];

            for (int i = 0; i < this.pixels.length; ++i) {
                this.alphas[i] = (this.pixels[i] & -16777216) >>> 24;
            }

            for (int i = 0; i < this.pixels.length; ++i) {
                this.pixels[i] &= 16777215;
            }

            firstLoad = false;
        } else {
            this.phase = 3;
            this.fadeStep = 0;
        }

        if (this.sprites != null) {
            this.sprites.removeAllElements();
        } else {
            this.sprites = new Vector();
        }

        for (byte count = 0; count < 25; ++count) {
            Sprite sprite = new Sprite();
            this.sprites.addElement(sprite);
        }

        // Music 1 is selected, then played or stopped according to the sound choice.
        GameState.playMusic(1, true);
        if (GameState.soundOn) {
            GameState.soundManager.play(1);
        } else {
            GameState.soundManager.stop();
        }

        GameState.state = 21;
    }

    final void initialize() {
        this.initMainMenu();
    }

    static void goToTitle() {
        GameState.state = 0;
    }

    /**
     * Draws a 140-pixel box with a volume row (label, small and large marks, four bars) and a
     * return row, with the cursor beside the row given by subIndex.
     */
    static void drawSoundMenu(Graphics graphics) {
        int color = graphics.getColor();
        int lineHeight = Ui.font.getHeight();
        int boxHeight = (lineHeight << 1) + 10;
        int boxX = GameState.display.getWidth() - 140 >> 1;
        int boxY = GameState.display.getHeight() - boxHeight >> 1;
        GameState.drawBox(graphics, boxX, boxY - 5, 140, boxHeight + 10, false);
        int textX = boxX + 20;
        ImageUtil.setGameFont(graphics);
        GameState.drawText(graphics, "音乐", textX, boxY + 5, 16777215, 0);
        textX += 40;
        graphics.setColor(16777215);
        GameState.drawText(graphics, "小", textX, boxY + 5, 15400704, 0);
        int barX = textX + (Ui.font.stringWidth("小") + 5);
        GameState.drawText(graphics, "大", barX + 30, boxY + 5, 16711680, 0);
        graphics.setColor(0);
        // Bar i is filled when step is greater than i, so step 2 fills bars 0 and 1; each bar is 2
        // * (i + 1) pixels tall and all share the same bottom.
        for (byte i = 0; i < 4; ++i) {
            if (VolumeSettings.step - 1 >= i) {
                graphics.fillRect(barX + i * 7, boxY + Ui.font.getHeight() - 2 * (i + 1), 5, 2 * (i + 1) + 1);
            } else {
                graphics.drawRect(barX + i * 7, boxY + Ui.font.getHeight() - 2 * (i + 1), 5, 2 * (i + 1));
            }
        }
        graphics.setColor(16777215);
        GameState.drawText(graphics, "返回", boxX + 20, boxY + 5 + lineHeight, 16777215, 0);
        // The cursor moves one pixel every five ticks of tickCount and steps down one line for the
        // return row.
        graphics.drawImage(GameState.cursorImage, boxX + 3 + GameState.tickCount / 5 % 2, boxY + 5 + (lineHeight - GameState.cursorImage.getHeight() >> 1) + subIndex * lineHeight, 0);
        GameState.drawFrame(graphics, true, true);
        graphics.setColor(color);
    }

    /**
     * Records where the volume menu returns to and opens it with the cursor on the volume row.
     */
    static void openSoundMenu(int returnState) {
        GameState.returnState = returnState;
        subIndex = 0;
        GameState.state = 80;
    }

    /**
     * Key handler for state 80. -7, or confirm on the return row, goes back to returnState; left
     * and right change the volume step on the volume row; up and down move between the two rows,
     * wrapping.
     */
    static void handleSoundKey(int key) {
        switch (key) {
            case -7:
                GameState.state = GameState.returnState;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (subIndex) {
                    case 0:
                        // Raising the step wraps from 4 back to 0, so repeated presses cycle
                        // through off and the four levels.
                        if (VolumeSettings.step < 4) {
                            VolumeSettings.step++;
                        } else {
                            VolumeSettings.step = 0;
                        }
                        // Step 0 turns sound off and stops playback; any other step turns sound
                        // back on if needed and sets the level to step * 25, giving 25, 50, 75 or
                        // 100.
                        if (VolumeSettings.step == 0) {
                            GameState.soundOn = false;
                            GameState.soundManager.stop();
                        } else {
                            if (!GameState.soundOn) {
                                GameState.soundOn = true;
                                GameState.soundManager.play(-1);
                            }
                            VolumeSettings.player.setLevel(VolumeSettings.step * 25);
                        }
                        break;
                    case 1:
                        GameState.state = GameState.returnState;
                        break;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                switch (subIndex) {
                    case 0:
                        if (VolumeSettings.step < 4) {
                            VolumeSettings.step++;
                        } else {
                            VolumeSettings.step = 0;
                        }
                        if (VolumeSettings.step == 0) {
                            GameState.soundOn = false;
                            GameState.soundManager.stop();
                        } else {
                            if (!GameState.soundOn) {
                                GameState.soundOn = true;
                                GameState.soundManager.play(-1);
                            }
                            VolumeSettings.player.setLevel(VolumeSettings.step * 25);
                        }
                        break;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                switch (subIndex) {
                    case 0:
                        // Lowering wraps from 0 to 4, the reverse of raising.
                        if (VolumeSettings.step > 0) {
                            VolumeSettings.step--;
                        } else {
                            VolumeSettings.step = 4;
                        }
                        if (VolumeSettings.step == 0) {
                            GameState.soundOn = false;
                            GameState.soundManager.stop();
                        } else {
                            if (!GameState.soundOn) {
                                GameState.soundOn = true;
                                GameState.soundManager.play(-1);
                            }
                            VolumeSettings.player.setLevel(VolumeSettings.step * 25);
                        }
                        break;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                ++subIndex;
                if (subIndex > 1) {
                    subIndex = 0;
                    return;
                }
                return;
            case -1:
            case Canvas.KEY_NUM2:
                --subIndex;
                if (subIndex < 0) {
                    subIndex = 1;
                    return;
                }
                return;
        }
    }

    /**
     * Enters credit state 82. Clearing the wrap and setting countdown to 10 makes paint run the
     * wipe first and then read and wrap the credits.
     */
    final void startCredits() {
        GameState.state = 82;
        wrappedLines = null;
        this.textY = 0;
        this.countdown = 10;
    }

    /**
     * Sets state 1 and resets the wrap, text position and wipe countdown the same way as
     * startCredits.
     */
    final void resetState() {
        GameState.state = 1;
        wrappedLines = null;
        this.textY = 0;
        this.countdown = 10;
    }
}
