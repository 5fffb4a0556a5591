import javax.microedition.lcdui.Graphics;

/**
 * A screen that Ui shows: it takes the keys, ticks once per frame and paints.
 */
public interface GameScreen {
    void keyPressed(int key);

    void keyReleased(int key);

    void paint(Graphics graphics);

    void tick();

    void onPause();

    void releaseResources();
}
