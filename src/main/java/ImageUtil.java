import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: images, frame strips, marked-up text, small RMS records and random numbers.
 * Texts mark highlighted spans as #…/ (red) and *…/ (blue); & starts a new paragraph.
 */
public final class ImageUtil {

    /** Returns old when it is already loaded, otherwise the image at path (null if missing). */
    static Image loadImage(Image old, String path) {
        if (old != null) {
            return old;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer("missing image ").append(path).toString());
            return null;
        }
    }

    /** Reads the one record of the store named key as text; null when there is none. */
    static String readRecord(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            try {
                if (store.getNumRecords() == 0) {
                    return null;
                }
                return new String(store.getRecord(1), "UTF-8");
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes value as the one record of the store named key. */
    static void writeRecord(String key, String value) {
        try {
            byte[] data = value.getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isMark(char c) {
        return c == '#' || c == '*';
    }

    /** The pieces of text between separators, each trimmed. */
    static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        pieces.addElement(text.substring(start).trim());
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Breaks text into lines no wider than width. Each & and line break starts a new line, and a
     * span cut by a break is closed at the line end and opened again on the next line.
     */
    static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        char open = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '&';
            if (c == '\r') {
                continue;
            }
            boolean lineEnd = c == '&' || c == '\n';
            boolean mark = open == 0 ? isMark(c) : c == '/';
            int w = lineEnd || mark ? 0 : Ui.font.charWidth(c);
            if (lineEnd || lineWidth + w > width && lineWidth > 0) {
                if (open != 0) {
                    line.append('/');
                }
                lines.addElement(line.toString());
                line = new StringBuffer();
                if (open != 0) {
                    line.append(open);
                }
                lineWidth = 0;
                if (lineEnd) {
                    continue;
                }
            }
            if (mark) {
                open = open == 0 ? c : 0;
            }
            line.append(c);
            lineWidth += w;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws a line of marked-up text in the current colour, spans in their own colours. */
    static void drawText(Graphics g, String s, int x, int y) {
        int color = g.getColor();
        g.setFont(Ui.font);
        boolean inSpan = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!inSpan && isMark(c)) {
                inSpan = true;
                g.setColor(c == '#' ? 0xFF0000 : 0x0000FF);
            } else if (inSpan && c == '/') {
                inSpan = false;
                g.setColor(color);
            } else {
                g.drawChar(c, x, y, 0);
                x += Ui.font.charWidth(c);
            }
        }
        g.setColor(color);
    }

    /**
     * Draws frame number frame of a strip of w x h frames, laid out left to right and then top to
     * bottom, at x, y by clipping; the clip is the whole screen afterwards (the battle's status
     * boxes draw their digits while the box's own clip is set, and the level image after them).
     */
    static void drawFrame(Ui ui, Graphics g, Image img, int x, int y, int w, int h, int frame) {
        if (img == null) {
            return;
        }
        int columns = img.getWidth() / w;
        if (columns <= 0) {
            columns = 1;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - frame % columns * w, y - frame / columns * h, 0);
        resetClip(g);
    }

    /** Sets the game's font for the text that follows. */
    static void setGameFont(Graphics g) {
        g.setFont(Ui.font);
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
    }

    static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        if (img != null) {
            g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
        }
    }

    /** A black image of w x h with the given alpha (0..255). */
    static Image createTranslucentImage(int w, int h, int alpha) {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = alpha << 24;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** A number from 0 to n - 1. */
    static int randomInt(Random random, int n) {
        if (n <= 0) {
            return 0;
        }
        return (random.nextInt() >>> 1) % n;
    }
}
