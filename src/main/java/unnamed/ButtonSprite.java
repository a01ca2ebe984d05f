/*
 * Draws a text button: the constructor sizes it from the caption's width and the given height, and
 * each paint picks the normal or hover box by pointer state and centres the caption on it.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.ImageBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** A button drawn with a named image box, the hover box under the pointer, and its text centred. */
public class ButtonSprite extends Sprite {
    private final ImageBox box;
    private final ImageBox hoverBox;
    private final int textOffset;
    private final String text;
    private final Font font;
    private final Color textColor;

    public ButtonSprite(int layer, String id, String box, String hoverBox, int height, int textOffset, String text,
            int fontSize, Color textColor, Font font, String clickFunction) {
        super(layer, id);
        this.box = ImageBox.getInstance(box);
        this.hoverBox = ImageBox.getInstance(hoverBox);
        this.textOffset = textOffset;
        this.text = text;
        this.font = font != null ? font : FontLoader.getFont(true, false, fontSize);
        this.textColor = textColor;
        this.height = height;
        // Width adds the height to the caption width, leaving half the height on each side: a 60
        // px caption at height 30 gives 90, with the text starting at x 15.
        this.width = FontLoader.getToolkit().getFontMetrics(this.font).stringWidth(text) + height;
        setClickFunction(clickFunction);
    }

    public void doPaint(PaintContext context) {
        Graphics2D g = context.getGraphics();
        (isMouseOver() ? hoverBox : box).draw(g, 0, 0, width, height, getStage());
        GraphicsHelper.setAntialiasing(g, true);
        g.setFont(font);
        g.setColor(textColor);
        FontMetrics metrics = g.getFontMetrics();
        // The baseline (height + ascent - descent) / 2 centres the glyphs vertically: height 30,
        // ascent 12 and descent 3 give 19, and textOffset is then added.
        g.drawString(text, (width - metrics.stringWidth(text)) / 2,
                (height + metrics.getAscent() - metrics.getDescent()) / 2 + textOffset);
    }
}
