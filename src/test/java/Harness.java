import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Boots the game's MIDlet in MicroEmulator, headless, at 240 x 320 with an in-memory RMS, once
 * per test JVM (each test class runs in its own), and drives it through Ui as a player would.
 */
final class Harness {
    static Ui ui;

    private Harness() {
    }

    /** Starts the MIDlet and waits for the sound prompt (state 0). */
    static synchronized Ui boot() throws Exception {
        if (ui == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320",
                    "--appclassloader", "system", "GameMidlet" });
            for (int i = 0; i < 200 && GameState.display == null; i++) {
                Thread.sleep(20);
            }
            ui = GameState.display;
            waitUntilState(0);
        }
        return ui;
    }

    /** Boots, answers the sound prompt with no sound and waits for the main menu (state 21). */
    static Ui bootToMenu() throws Exception {
        boot();
        if (GameState.state == 0) {
            press(-7);
        }
        waitUntilState(21);
        return ui;
    }

    static void waitUntilState(int state) throws Exception {
        for (int i = 0; i < 500 && GameState.state != state; i++) {
            Thread.sleep(10);
        }
        if (GameState.state != state) {
            throw new AssertionError("state " + GameState.state + ", expected " + state);
        }
    }

    /** Presses a key and waits until the frame loop has handed it on and finished the frame. */
    static void press(int key) throws Exception {
        ui.keyPressed(key);
        Field field = Ui.class.getDeclaredField("keys");
        field.setAccessible(true);
        Vector keys = (Vector) field.get(ui);
        for (int i = 0; i < 500 && keys.size() > 0; i++) {
            Thread.sleep(5);
        }
        waitWhileBusy();
        frames(2);
    }

    /** The thread of Ui's frame loop. */
    private static Thread loop;

    /**
     * Waits (up to 5 s) until the frame loop's thread sleeps (between frames, or in a loop of its
     * own such as the payment screen's), e.g. while a key's handler loads the music.
     */
    static void waitWhileBusy() throws Exception {
        if (loop == null || !loop.isAlive()) {
            java.util.Map stacks = Thread.getAllStackTraces();
            java.util.Iterator threads = stacks.keySet().iterator();
            while (threads.hasNext()) {
                Thread thread = (Thread) threads.next();
                StackTraceElement[] stack = (StackTraceElement[]) stacks.get(thread);
                if (stack.length >= 2 && "Ui".equals(stack[stack.length - 2].getClassName())) {
                    loop = thread;
                }
            }
        }
        for (int i = 0; i < 1000 && loop != null && loop.isAlive() && !sleeping(loop); i++) {
            Thread.sleep(5);
        }
    }

    private static boolean sleeping(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        return stack.length > 0 && "sleep".equals(stack[0].getMethodName()) && "java.lang.Thread".equals(stack[0].getClassName());
    }

    /** Lets n frames pass. */
    static void frames(int n) throws Exception {
        Thread.sleep(n * Ui.FRAME_MILLIS + 10);
    }

    /** The value of field name of target (an object, or a class for a static field), private or not. */
    static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Quits a running game, then 开始游戏 (menu item 0) and fire on the intro; the game at its first turn. */
    static GameState newGame() throws Exception {
        boot();
        if (ui.gameState instanceof GameState) {
            ui.pendingState = 21;
            ui.nextState = 1;
            frames(3);
        }
        bootToMenu();
        for (int i = 0; i < 50 && ((Integer) get(ui.gameState, "phase")).intValue() != 3; i++) {
            press(49);
        }
        press(-5);
        press(-5);
        GameState game = GameState.instance;
        if (game != ui.gameState) {
            throw new AssertionError("no new game");
        }
        ready(game);
        return game;
    }

    /** Waits for the player's choice in battle, closing dialogs and notices with the right soft key. */
    static void ready(GameState game) throws Exception {
        for (int i = 0; i < 600 && !(game.phase == 1 && game.playerTurn && GameState.screenId == 16 && GameState.overlay == null); i++) {
            if (GameState.overlay != null || GameState.screenId == 15) {
                press(-7);
            } else {
                frames(1);
            }
        }
        if (game.phase != 1) {
            throw new AssertionError("no player's turn: phase " + game.phase);
        }
    }

    /** Waits until the payment screen shows state. */
    static void awaitPayment(int state) throws Exception {
        for (int i = 0; i < 1500 && (PaymentCanvas.current == null || PaymentCanvas.state != state); i++) {
            Thread.sleep(10);
        }
        if (PaymentCanvas.state != state) {
            throw new AssertionError("payment state " + PaymentCanvas.state + ", expected " + state);
        }
    }

    /** Presses code on the payment screen and waits until it shows state. */
    static void payKey(int code, int state) throws Exception {
        PaymentCanvas.current.keyPressed(code);
        awaitPayment(state);
    }

    /** Paints the current screen into an image, as the phone would show it. */
    static Image screen() {
        Image image = Image.createImage(Ui.screenWidth, Ui.screenHeight);
        ui.paint(image.getGraphics());
        return image;
    }
}
