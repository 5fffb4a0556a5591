import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a .ani resource: an image and its sequences of frame boxes. The text
 * gives the image's path on its first line and then one sequence a line, each frame as x,y,w,h
 * and frames parted by spaces; lines that start with # are left out. A frame is drawn with its
 * bottom centre at the point given.
 */
public final class Animation {
    /** frames[seq][frame] = {x, y, width, height} in the image. */
    int[][][] frames = new int[0][][];
    Image image;
    /** drawEffect's frame of sequence 0 and the points it is drawn at. */
    int frame;
    int[] pointX = new int[0];
    int[] pointY = new int[0];

    Animation(String path) {
        String imagePath = null;
        Vector sequences = new Vector();
        String text = Ui.readText(path);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (imagePath == null) {
                imagePath = line;
                continue;
            }
            Vector boxes = new Vector();
            int from = 0;
            while (from < line.length()) {
                int space = line.indexOf(' ', from);
                if (space < 0) {
                    space = line.length();
                }
                String box = line.substring(from, space).trim();
                from = space + 1;
                if (box.length() == 0) {
                    continue;
                }
                int[] b = new int[4];
                int at = 0;
                for (int k = 0; k < 4; k++) {
                    int comma = k < 3 ? box.indexOf(',', at) : box.length();
                    b[k] = Integer.parseInt(box.substring(at, comma).trim());
                    at = comma + 1;
                }
                boxes.addElement(b);
            }
            int[][] seq = new int[boxes.size()][];
            boxes.copyInto(seq);
            sequences.addElement(seq);
        }
        frames = new int[sequences.size()][][];
        sequences.copyInto(frames);
        if (imagePath != null) {
            image = ImageUtil.loadImage(null, imagePath);
        }
    }

    /** Draws the effect's current frame at each of its points. */
    void drawEffect(Graphics g) {
        for (int i = 0; i < pointX.length; i++) {
            drawAnimation(this, g, pointX[i], pointY[i], 0, frame, false);
        }
    }

    /** {width, height} of the frame (the sequence's last frame when frame is past its end). */
    static int[] getFrameBox(Animation ani, int seq, int frame) {
        int len = getFrameLength(ani, seq);
        if (len == 0) {
            return new int[2];
        }
        int[] box = ani.frames[seq][Math.max(0, Math.min(frame, len - 1))];
        return new int[] { box[2], box[3] };
    }

    static int getFrameLength(Animation ani, int seq) {
        if (ani == null || seq < 0 || seq >= ani.frames.length) {
            return 0;
        }
        return ani.frames[seq].length;
    }

    static int getSequenceCount(Animation ani) {
        return ani == null ? 0 : ani.frames.length;
    }

    /** Draws frame of seq with its bottom centre at x, y, mirrored if asked; nothing past the end. */
    static void drawAnimation(Animation ani, Graphics g, int x, int y, int seq, int frame, boolean mirror) {
        if (ani == null || ani.image == null || frame < 0 || frame >= getFrameLength(ani, seq)) {
            return;
        }
        int[] box = ani.frames[seq][frame];
        // Transform 2 is Sprite.TRANS_MIRROR.
        ImageUtil.drawRegion(g, ani.image, box[0], box[1], box[2], box[3], mirror ? 2 : 0,
                x - box[2] / 2, y - box[3], Graphics.TOP | Graphics.LEFT);
    }

    /** Lets the image go; the frame boxes stay. */
    static void releaseAnimation(Animation ani) {
        if (ani != null) {
            ani.image = null;
        }
    }
}
