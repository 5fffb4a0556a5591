import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the main menu, played through the keys in order (play 8 ends the MIDlet, so it
 * runs last among the plays; the rule tests after it need no frame loop).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * There is one menu instance, and the tests read its private fields through this.
     */
    static MainMenuScreen menu() {
        return MainMenuScreen.getInstance(Harness.ui);
    }

    static int selected() throws Exception {
        return ((Integer) Harness.get(menu(), "selectedIndex")).intValue();
    }

    /** From the main menu, moves down to item and presses fire. */
    static void choose(int item) throws Exception {
        // Stops after six presses. With the six items and the wrapping that play2 shows, that
        // reaches any item. The assert below reports the state when it fails.
        for (int i = 0; i < 6 && selected() != item; i++) {
            Harness.press(-2);
        }
        assertEquals("menu item, in state " + GameState.state, item, selected());
        Harness.press(-5);
    }

    static Player music() {
        return GameState.soundManager.music;
    }

    /** The music runs: its player is started and its media time moves on. */
    static void assertPlaying() throws Exception {
        assertEquals(Player.STARTED, music().getState());
        // A STARTED state alone doesn't prove sound. The media time must also change within 300
        // ms.
        long t = music().getMediaTime();
        Thread.sleep(300);
        assertTrue("media time moves", music().getMediaTime() != t);
    }

    /** True when a pixel of the region differs from its top-left corner's. */
    static boolean inked(Image img, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        // Copies the w by h pixels at (x, y) into px, one row of w values after another.
        img.getRGB(px, 0, w, x, y, w, h);
        // Compares each pixel with the first one. A region of a single colour returns false,
        // meaning nothing was drawn there.
        for (int i = 1; i < px.length; i++) {
            if (px[i] != px[0]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void play1StartLoadsThenAsksForSound() throws Exception {
        Harness.boot();
        assertEquals(240, Ui.screenWidth);
        assertEquals(320, Ui.screenHeight);
        assertEquals(28, GameState.scrollArrowImage.getWidth());
        int lh = Ui.font.getHeight();
        Image s = Harness.screen();
        // The three checks cover the bottom strip, one font line high, at the left corner, around
        // the centre and at the right corner.
        assertTrue(inked(s, 0, 320 - lh, lh, lh));
        assertTrue(inked(s, 120 - lh, 320 - lh, 2 * lh, lh));
        assertTrue(inked(s, 240 - lh, 320 - lh, lh, lh));
        // Key -6 answers the sound prompt with sound on: the menu is reached at volume step 2 with
        // the music playing.
        Harness.press(-6);
        assertEquals(21, GameState.state);
        assertTrue(GameState.soundOn);
        assertEquals(2, VolumeSettings.step);
        assertNotNull(VolumeSettings.player);
        assertPlaying();
        MainMenuScreen.goToTitle();
        // From the prompt again, key 53 reaches the menu with sound off and step 0. The player is
        // only prefetched, not closed.
        Harness.press(53);
        assertEquals(21, GameState.state);
        assertFalse(GameState.soundOn);
        assertEquals(0, VolumeSettings.step);
        assertEquals(Player.PREFETCHED, music().getState());
    }

    @Test
    public void play2MenuMovesAndWraps() throws Exception {
        Harness.bootToMenu();
        assertEquals(0, selected());
        // Up from item 0 wraps to 5, and key 56 wraps back down to 0.
        Harness.press(-1);
        assertEquals(5, selected());
        Harness.press(56);
        assertEquals(0, selected());
        // Keys 54 and -4 each move down one item (0 to 2), and keys 52 and 50 each move up one (2
        // to 0).
        Harness.press(54);
        Harness.press(-4);
        assertEquals(2, selected());
        Harness.press(52);
        Harness.press(50);
        assertEquals(0, selected());
    }

    @Test
    public void play3IntroRisesThenStartsTheGame() throws Exception {
        choose(0);
        assertEquals(77, GameState.state);
        Harness.frames(3);
        assertTrue(MainMenuScreen.wrappedLines[0].startsWith("乱世之中"));
        int y = ((Integer) Harness.get(menu(), "textY")).intValue();
        Harness.frames(3);
        assertTrue(((Integer) Harness.get(menu(), "textY")).intValue() < y);
        // With its last line at the top of the text band, the intro rises until that line has
        // left the band, and only then starts again at the bottom.
        int step = Ui.font.getHeight() + 10;
        int lastLine = (MainMenuScreen.wrappedLines.length - 1) * step;
        java.lang.reflect.Field textY = MainMenuScreen.class.getDeclaredField("textY");
        textY.setAccessible(true);
        // Sets the first line's y so that the last line sits at y 240.
        textY.setInt(menu(), 240 - lastLine);
        int highest = 240 - lastLine;
        // Polls for up to about 15 s until pageCount turns 1, keeping the lowest textY reached.
        for (int i = 0; i < 3000 && ((Integer) Harness.get(menu(), "pageCount")).intValue() == 0; i++) {
            highest = Math.min(highest, textY.getInt(menu()));
            Thread.sleep(5);
        }
        assertEquals(1, ((Integer) Harness.get(menu(), "pageCount")).intValue());
        // The last line must have risen a full font height above 240 before the restart. With a
        // 16-pixel font and 10 lines, lastLine is 234 and the text starts at y 6, so it must reach
        // y -10 or less.
        assertTrue(highest + lastLine <= 240 - Ui.font.getHeight());
        // Key -7 leaves the intro for the menu. Fire and -6 from there start a GameState, and
        // pendingState 21 with nextState 1 quits it back to the menu.
        Harness.press(-7);
        assertEquals(21, GameState.state);
        Harness.press(-5);
        Harness.press(-6);
        assertTrue(Harness.ui.gameState instanceof GameState);
        Harness.ui.pendingState = 21;
        Harness.ui.nextState = 1;
        Harness.frames(3);
        assertTrue(Harness.ui.gameState instanceof MainMenuScreen);
        assertEquals(21, GameState.state);
        try {
            // Deletes the game's store so that play4 finds no save. A store that isn't there only
            // throws, and the exception is ignored.
            RecordStore.deleteRecordStore(Ui.storePrefix + "Game");
        } catch (Exception e) {
        }
    }

    @Test
    public void play4ContinueWithoutSaveShowsNotice() throws Exception {
        choose(1);
        assertEquals(15, GameState.state);
        assertEquals("游戏暂无存档！", GameState.noticeText);
        // Fire dismisses the notice and leaves the MainMenuScreen active.
        Harness.press(-5);
        assertEquals(21, GameState.state);
        assertTrue(Harness.ui.gameState instanceof MainMenuScreen);
    }

    @Test
    public void play5SoundSettingsStartTheMusic() throws Exception {
        choose(2);
        assertEquals(80, GameState.state);
        // Fire here sets step 1 and starts the music even though play1 left the sound off.
        Harness.press(-5);
        assertEquals(1, VolumeSettings.step);
        assertTrue(GameState.soundOn);
        assertPlaying();
        Harness.press(-2);
        Harness.press(-5);
        assertEquals(21, GameState.state);
        choose(2);
        // -7 leaves the settings straight back to the menu.
        Harness.press(-7);
        assertEquals(21, GameState.state);
    }

    @Test
    public void play6HelpOpensAndScrollsSections() throws Exception {
        choose(3);
        assertEquals(78, GameState.state);
        // Up from the first entry selects menuIndex 2.
        Harness.press(-1);
        assertEquals(2, ((Integer) Harness.get(MainMenuScreen.class, "menuIndex")).intValue());
        Harness.press(-2);
        Harness.press(-5);
        assertTrue(GameState.pageText.startsWith("方向键"));
        // Six frames give the page time to be wrapped into lines before it scrolls.
        Harness.frames(6);
        assertTrue(MainMenuScreen.wrappedLines.length > 20);
        Harness.press(-2);
        assertEquals(1, MainMenuScreen.scrollPos);
        // The first -7 returns from the page to the section list, and the second returns to the
        // menu.
        Harness.press(-7);
        assertEquals(78, GameState.state);
        Harness.press(-7);
        assertEquals(21, GameState.state);
    }

    @Test
    public void play7AboutScrolls() throws Exception {
        choose(4);
        assertEquals(79, GameState.state);
        assertTrue(GameState.pageText.startsWith("关于本游戏&"));
        Harness.frames(6);
        // Each down press scrolls one line and each up press scrolls back one.
        Harness.press(-2);
        Harness.press(-2);
        assertEquals(2, MainMenuScreen.scrollPos);
        Harness.press(-1);
        assertEquals(1, MainMenuScreen.scrollPos);
        Harness.press(-7);
        assertEquals(21, GameState.state);
    }

    @Test
    public void play8ExitListEndsTheMidletAndOpensItsUrl() throws Exception {
        final String[] shown = new String[1];
        // Catches the text of the message MicroEmulator shows when the MIDlet opens the link.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown[0] = text;
            }
        });
        choose(5);
        assertEquals("确认退出游戏？", GameState.confirmText);
        // -7 on the confirmation clears it and stays in the menu, where fire opens it again and a
        // second fire accepts it.
        Harness.press(-7);
        assertNull(GameState.confirmText);
        assertEquals(21, GameState.state);
        Harness.press(-5);
        Harness.press(-5);
        assertEquals(93, GameState.state);
        assertEquals("http://wap.example.com/more", Harness.get(menu(), "url"));
        assertEquals("按去看看访问，按退出离开。", ((String[]) Harness.get(menu(), "labels"))[1]);
        // -6 on the list destroys the MIDlet, closes the music player and opens the url. The
        // message can arrive later, so the loop waits up to about 1 s for it.
        Harness.press(-6);
        for (int i = 0; i < 50 && shown[0] == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(((Boolean) Harness.get(Harness.ui.midlet, "destroyed")).booleanValue());
        assertEquals(Player.CLOSED, music().getState());
        assertTrue(shown[0].endsWith("http://wap.example.com/more"));
    }

    @Test
    public void ruleWrapBreaksAtWidthAndMarksAndKeepsSpans() throws Exception {
        Harness.boot();
        int w = Ui.font.charWidth('字');
        String[] lines = ImageUtil.wrapText("一二三&四\r\n#五六七/", 2 * w);
        assertArrayEquals(new String[] { "一二", "三", "四", "#五六/", "#七/" }, lines);
    }

    @Test
    public void ruleHelpSectionsAreCutAtTheirMarkers() throws Exception {
        Harness.boot();
        // Loads the help text and cuts it into sections at their markers. Section 2 keeps its
        // inner & and #/ marks.
        MainMenuScreen.loadHelp(Harness.ui);
        String[] help = (String[]) Harness.get(MainMenuScreen.class, "helpTexts");
        assertTrue(help[1].startsWith("军帐中") && help[1].endsWith("补给。"));
        assertEquals("传说深山之中藏有一条秘密龙道，&只有身怀#龙鳞/的勇士才能通过。", help[2]);
    }

    @Test
    public void ruleExitListReadsEveryEntry() throws Exception {
        Harness.boot();
        // The exit list has two entries, each with its url, image and intro at the same index.
        MainMenuScreen.loadExitList(Harness.ui);
        assertEquals(2, ((String[]) Harness.get(MainMenuScreen.class, "urls")).length);
        assertEquals("http://wap.example.com/news", ((String[]) Harness.get(MainMenuScreen.class, "urls"))[1]);
        assertEquals("/mainmenu/2.png", ((String[]) Harness.get(MainMenuScreen.class, "images"))[1]);
        assertEquals("新游戏上线预告。", ((String[]) Harness.get(MainMenuScreen.class, "intros"))[1]);
    }

    @Test
    public void ruleVolumeStepsWrapAndStepZeroStopsTheMusic() throws Exception {
        Harness.boot();
        GameState.soundOn = true;
        VolumeSettings.step = 4;
        // With sound on at step 4, -4 wraps to step 0 and turns the sound off. From 0, key 52
        // wraps to 4 and turns it on again, and -3 lowers 4 to 3.
        MainMenuScreen.handleSoundKey(-4);
        assertEquals(0, VolumeSettings.step);
        assertFalse(GameState.soundOn);
        MainMenuScreen.handleSoundKey(52);
        assertEquals(4, VolumeSettings.step);
        assertTrue(GameState.soundOn);
        MainMenuScreen.handleSoundKey(-3);
        assertEquals(3, VolumeSettings.step);
    }
}
