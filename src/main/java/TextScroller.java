import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps a text to a width and draws it whole or a page at a time. "/n" in the text is a line
 * break. The lines are worked out when first needed, so the font may be set after the text.
 */
public class TextScroller {
    private int width;
    private int height;
    private Font font;
    private String text = "";
    private Vector lines;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        lines = null;
    }

    public void setFont(Font font) {
        this.font = font;
        lines = null;
    }

    public void setText(String text) {
        this.text = text;
        lines = null;
    }

    public int getTextHeight() {
        return getLines().size() * font.getHeight();
    }

    /**
     * The number of pages the lines fill at the set height, at least one line a page.
     */
    public int getLength() {
        return (getLines().size() + linesPerPage() - 1) / linesPerPage();
    }

    public void draw(Graphics g, int x, int y, int color) {
        draw(g, x, y, color, -1);
    }

    /**
     * Draws one page from y, or every line when page is -1.
     */
    public void draw(Graphics g, int x, int y, int color, int page) {
        int first = 0;
        int last = getLines().size();
        if (page != -1) {
            first = page * linesPerPage();
            last = Math.min(last, first + linesPerPage());
        }
        g.setFont(font);
        g.setColor(color);
        for (int i = first; i < last; i++) {
            g.drawString((String) lines.elementAt(i), x, y + (i - first) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private int linesPerPage() {
        return Math.max(1, height / font.getHeight());
    }

    /**
     * Breaks each paragraph at the last space that keeps a line within the width, or inside a
     * word that is wider than the width on its own.
     */
    private Vector getLines() {
        if (lines != null) {
            return lines;
        }
        lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("/n", start);
            String paragraph = end == -1 ? text.substring(start) : text.substring(start, end);
            int lineStart = 0;
            while (font.stringWidth(paragraph.substring(lineStart)) > width) {
                int cut = lineStart + 1;
                while (font.stringWidth(paragraph.substring(lineStart, cut + 1)) <= width) {
                    cut++;
                }
                int space = paragraph.lastIndexOf(' ', cut);
                if (space > lineStart) {
                    cut = space;
                }
                lines.addElement(paragraph.substring(lineStart, cut));
                lineStart = cut;
                while (lineStart < paragraph.length() && paragraph.charAt(lineStart) == ' ') {
                    lineStart++;
                }
            }
            lines.addElement(paragraph.substring(lineStart));
            if (end == -1) {
                return lines;
            }
            start = end + 2;
        }
    }
}
