/*
 * Draws one black line of text in a cached font and takes its size from that font's metrics at
 * construction.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** One line of text; its size is the text's. */
public class TextLabelSprite extends Sprite {
    private final String text;
    private final Font font;

    public TextLabelSprite(int layer, String text, int fontSize, int style) {
        super(layer, null);
        this.text = text;
        // Only the BOLD and ITALIC bits of style are read, and the font comes from the shared
        // cache.
        this.font = FontLoader.getFont((style & Font.BOLD) != 0, (style & Font.ITALIC) != 0, fontSize);
        FontMetrics metrics = FontLoader.getToolkit().getFontMetrics(font);
        this.width = metrics.stringWidth(text);
        this.height = metrics.getHeight();
    }

    public void doPaint(PaintContext context) {
        Graphics2D g = context.getGraphics();
        GraphicsHelper.setAntialiasing(g, true);
        g.setFont(font);
        g.setColor(Color.BLACK);
        // Putting the baseline at the ascent puts the top of the text at y 0.
        g.drawString(text, 0, g.getFontMetrics().getAscent());
    }
}
