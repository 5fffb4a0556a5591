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
        Vector rows = Fighter.readTable(path, ' ');
        String imagePath = rows.size() > 0 ? ((String[]) rows.elementAt(0))[0] : null;
        Vector sequences = new Vector();
        for (int i = 1; i < rows.size(); i++) {
            String[] boxes = (String[]) rows.elementAt(i);
            Vector seq = new Vector();
            for (int j = 0; j < boxes.length; j++) {
                String[] box = ImageUtil.split(boxes[j], ',');
                if (box.length == 4) {
                    seq.addElement(new int[] { Integer.parseInt(box[0]), Integer.parseInt(box[1]), Integer.parseInt(box[2]), Integer.parseInt(box[3]) });
                }
            }
            int[][] frameBoxes = new int[seq.size()][];
            seq.copyInto(frameBoxes);
            sequences.addElement(frameBoxes);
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
