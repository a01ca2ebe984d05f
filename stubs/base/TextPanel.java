// Stand-in for the chat client's text panel (the client is not part of this project). It knows a
// plain part of the client's markup: text between two ° signs is a formatting code and is not shown
// (a code with CENTER centres its line), _ switches bold, # breaks the line, and °>SHOWN|COMMAND<°
// is a link that shows SHOWN (without <>image<> parts) and sends COMMAND when clicked.
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/** A text panel: never added to a container, a TextPanelSprite paints it on a stage. */
public class TextPanel extends Component {
    private static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    public final TextPanelScrollbar schieber = new TextPanelScrollbar();
    public final Content inhalt = new Content();

    private final GroupChat chat;
    private final int inset;
    private String text = "";
    private Color standardColor = Color.BLACK;
    private Color linkHighlightColor = Color.BLUE;
    private List<Line> lines = new ArrayList<Line>();
    private Runnable repaintHook;
    private Runnable textHook;

    /** The inset is the left and right margin; the rest is the client's own and not used here. */
    public TextPanel(GroupChat chat, int inset, int unused, boolean a, boolean b, boolean c) {
        this.chat = chat;
        this.inset = inset;
        schieber.getComponent().addAdjustmentListener(e -> repaint());
    }

    public static boolean isColorDark(Color color) {
        return color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 < 128000;
    }

    /** Fills the rectangle with a vertical gradient from one colour to the other. */
    public static void drawTrendRect(Graphics g, int x, int y, int width, int height, Color from, Color to) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(new GradientPaint(x, y, from, x, y + height, to));
        g2.fillRect(x, y, width, height);
    }

    /** The sprite that paints this panel: told to repaint, and when the text has changed. */
    public void setHooks(Runnable repaintHook, Runnable textHook) {
        this.repaintHook = repaintHook;
        this.textHook = textHook;
    }

    public void print(String s) {
        text = text.isEmpty() ? String.valueOf(s) : text + "#" + s;
        changed();
    }

    public void printReplace(String s, boolean toTop) {
        text = String.valueOf(s);
        if (toTop) {
            schieber.getComponent().setValue(0);
        }
        changed();
    }

    public void clear() {
        text = "";
        changed();
    }

    public void setStandardTextColor(Color color) {
        standardColor = color;
        repaint();
    }

    public void setLinkHighlightColor(Color color) {
        linkHighlightColor = color;
    }

    public void setScrolling(boolean scrolling) {
        schieber.getComponent().setEnabled(scrolling);
    }

    /** Text selection by dragging is not part of the stand-in. */
    public void setDragging(boolean dragging) {
    }

    public void scrollTo(int line) {
        schieber.getComponent().setValue(line);
    }

    public void forceSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
        setSize(width, height);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        changed();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        changed();
    }

    /**
     * Unlike java.awt.Component, whose repaint schedules a paint of the component, this only runs
     * the repaint hook, and does nothing until setHooks has given one.
     */
    @Override
    public void repaint() {
        if (repaintHook != null) {
            repaintHook.run();
        }
    }

    /** The shown text without markup, line by line. */
    public String getShownText() {
        StringBuilder sb = new StringBuilder();
        for (Line line : lines) {
            for (Piece piece : line.pieces) {
                sb.append(piece.text);
            }
            sb.append('\n');
        }
        return sb.toString().trim();
    }

    /** Paints the lines from the scroll position on; the scrollbar's range follows what was painted. */
    public void paintText(Graphics2D g, int width, int height) {
        FontMetrics fm = getFontMetrics(font());
        int visible = Math.max(1, getHeight() / fm.getHeight());
        schieber.getComponent().setValues(Math.min(schieber.getValue(), Math.max(0, lines.size() - visible)),
                visible, 0, Math.max(lines.size(), visible));
        int y = 0;
        for (int n = schieber.getValue(); n < lines.size() && y < height; n++) {
            Line line = lines.get(n);
            int x = lineX(line);
            for (Piece piece : line.pieces) {
                g.setFont(piece.font);
                g.setColor(piece.link == null ? standardColor : linkHighlightColor);
                g.drawString(piece.text, x + piece.x, y + fm.getAscent());
                if (piece.link != null) {
                    g.drawLine(x + piece.x, y + fm.getAscent() + 1, x + piece.x + piece.width, y + fm.getAscent() + 1);
                }
            }
            y += fm.getHeight();
        }
    }

    /** The command of the link at the point, or null. */
    public String linkAt(int px, int py) {
        FontMetrics fm = getFontMetrics(font());
        int n = schieber.getValue() + Math.floorDiv(py, fm.getHeight());
        if (n < schieber.getValue() || n >= lines.size()) {
            return null;
        }
        Line line = lines.get(n);
        int x = lineX(line);
        for (Piece piece : line.pieces) {
            if (piece.link != null && px >= x + piece.x && px < x + piece.x + piece.width) {
                return piece.link;
            }
        }
        return null;
    }

    /** Sends the command of the link at the point; false when there is none. */
    public boolean clickAt(int px, int py) {
        String link = linkAt(px, py);
        if (link != null) {
            chat.send(null, link);
        }
        return link != null;
    }

    /** Left edge of a laid-out line: the inset, or centred for a CENTER line. */
    private int lineX(Line line) {
        return inset + (line.centred ? (getWidth() - 2 * inset - line.width) / 2 : 0);
    }

    private Font font() {
        return getFont() == null ? DEFAULT_FONT : getFont();
    }

    private void changed() {
        layoutText();
        repaint();
        if (textHook != null) {
            textHook.run();
        }
    }

    private void layoutText() {
        List<Line> result = new ArrayList<Line>();
        Line line = new Line();
        result.add(line);
        int max = getWidth() - 2 * inset;
        boolean bold = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\u00b0') {
                int end = text.indexOf('\u00b0', i + 1);
                end = end < 0 ? text.length() : end;
                String code = text.substring(i + 1, end);
                int bar = code.indexOf('|');
                if (code.startsWith(">") && code.endsWith("<") && bar > 0) {
                    String shown = code.substring(1, bar).replaceAll("<>[^<]*<>", "");
                    line = place(result, line, shown, bold, code.substring(bar + 1, code.length() - 1), max);
                } else if (code.contains("CENTER")) {
                    line.centred = true;
                }
                i = end + 1;
                continue;
            }
            int next = i;
            while (next < text.length() && "\u00b0_#\n".indexOf(text.charAt(next)) < 0) {
                next++;
            }
            if (next > i) {
                for (String word : text.substring(i, next).split("(?<= )")) {
                    line = place(result, line, word, bold, null, max);
                }
                i = next;
            } else {
                if (c == '_') {
                    bold = !bold;
                } else {
                    line = new Line();
                    result.add(line);
                }
                i++;
            }
        }
        lines = result;
    }

    private Line place(List<Line> result, Line line, String word, boolean bold, String link, int max) {
        Font font = bold ? font().deriveFont(Font.BOLD) : font();
        int width = getFontMetrics(font).stringWidth(word);
        if (max > 0 && line.width > 0 && line.width + width > max) {
            line = new Line();
            result.add(line);
        }
        line.pieces.add(new Piece(word, font, link, line.width, width));
        line.width += width;
        return line;
    }

    private static class Line {
        final List<Piece> pieces = new ArrayList<Piece>();
        int width;
        boolean centred;
    }

    private static class Piece {
        final String text;
        final Font font;
        final String link;
        final int x;
        final int width;

        Piece(String text, Font font, String link, int x, int width) {
            this.text = text;
            this.font = font;
            this.link = link;
            this.x = x;
            this.width = width;
        }
    }

    /** The laid-out content of the panel. */
    public class Content extends Component {
        public boolean atLeastOncePainted;

        public void reDoLayout(boolean now) {
            layoutText();
        }

        /** Pixel width of the widest laid-out line. */
        public int getTextWidth() {
            int width = 0;
            for (Line line : lines) {
                width = Math.max(width, line.width);
            }
            return width;
        }
    }
}
