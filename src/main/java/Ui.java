import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. Its own thread runs the frame loop: it hands the pressed keys to the current
 * screen, acts on nextState, ticks the screen and repaints. Keys reach the screen on this thread,
 * never on the event thread, because a purchase blocks its caller until the payment screen, which
 * takes its keys from the event thread, is done.
 */
public final class Ui extends Canvas implements Runnable {
    static Font font;
    static int screenWidth;
    static int screenHeight;
    /** x where the battle tip starts scrolling. */
    static int textStartX;
    static String appId = "rpg";
    static String storePrefix = "rpg";
    static String downloadUrl = "";
    static boolean compactMode;

    /** Milliseconds a frame lasts. */
    static final int FRAME_MILLIS = 50;

    MIDlet midlet;
    GameScreen gameState;
    /** -1 none, 0 new game, 10 continue, 1 the screen of pendingState. */
    int nextState = -1;
    int pendingState;
    int lastKey;
    private final Vector keys = new Vector();
    private volatile boolean running;

    Ui(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        screenWidth = getWidth();
        screenHeight = getHeight();
        textStartX = screenWidth;
        compactMode = screenHeight < 300;
        String url = midlet.getAppProperty("MIDlet-Info-URL");
        if (url != null) {
            downloadUrl = url;
        }
        GameState.display = this;
        GameState.state = 7;
        gameState = MainMenuScreen.getInstance(this);
    }

    void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // One key a frame, so the screen is painted between two keys.
            if (keys.size() > 0) {
                int key = ((Integer) keys.elementAt(0)).intValue();
                keys.removeElementAt(0);
                lastKey = key;
                GameState.handleKey(this, key);
            }
            if (nextState != -1) {
                int next = nextState;
                nextState = -1;
                if (next == 0) {
                    startGame();
                } else if (next == 1) {
                    gameState.releaseResources();
                    MainMenuScreen menu = MainMenuScreen.getInstance(this);
                    gameState = menu;
                    if (pendingState == 21) {
                        menu.initialize();
                    } else {
                        GameState.state = pendingState;
                    }
                }
            }
            gameState.tick();
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            if (spent < FRAME_MILLIS) {
                try {
                    Thread.sleep(FRAME_MILLIS - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        gameState.paint(g);
        GameState.drawConfirm(g);
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        gameState.keyReleased(keyCode);
    }

    protected void hideNotify() {
        gameState.onPause();
    }

    /** Makes a new game the current screen. */
    void startGame() {
        gameState.releaseResources();
        gameState = new GameState(this);
    }

    /** Ends the MIDlet. */
    void back() {
        running = false;
        midlet.notifyDestroyed();
    }

    void stop() {
        running = false;
    }

    /** Reads a UTF-8 resource as a String; "" when it is missing. */
    static String readText(String path) {
        if (!path.startsWith("/")) {
            path = "/".concat(path);
        }
        try {
            InputStream in = Ui.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            return text;
        } catch (Exception e) {
            return "";
        }
    }
}
