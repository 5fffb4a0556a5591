import javax.microedition.lcdui.Graphics;

/**
 * An animation read from a .ani resource: an image and its sequences of frame boxes.
 */
public final class Animation {
    /** frames[seq][frame] = {x, y, width, height} in the image. */
    int[][][] frames = new int[0][][];

    Animation(String path) {
    }

    void drawEffect(Graphics g) {
    }

    static int[] getFrameBox(Animation ani, int seq, int frame) {
        return new int[2];
    }

    static int getFrameLength(Animation ani, int seq) {
        return 0;
    }

    static int getSequenceCount(Animation ani) {
        return 0;
    }

    static void drawAnimation(Animation ani, Graphics g, int x, int y, int seq, int frame, boolean mirror) {
    }

    static void releaseAnimation(Animation ani) {
    }
}
