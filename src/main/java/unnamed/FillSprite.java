/*
 * Paints a solid rectangle of one colour over the width and height fixed at construction, starting
 * at the sprite's own origin.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;

/** Fills its size with one colour. */
public class FillSprite extends Sprite {
    private final Color color;

    public FillSprite(int layer, String id, Color color, int width, int height) {
        super(layer, id);
        this.color = color;
        this.width = width;
        this.height = height;
    }

    public void doPaint(PaintContext context) {
        Graphics2D g = context.getGraphics();
        g.setColor(color);
        // The fill starts at the origin, so the sprite's position alone places the rectangle.
        g.fillRect(0, 0, width, height);
    }
}
