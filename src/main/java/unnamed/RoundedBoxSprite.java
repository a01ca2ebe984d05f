/*
 * Fills one rounded rectangle in a colour with antialiasing on, and sizes the sprite so the shape
 * fits from the sprite's origin.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

/** Fills a rounded box; its size is the box's. */
public class RoundedBoxSprite extends Sprite {
    private final Color color;
    private final RoundRectangle2D.Float box;

    public RoundedBoxSprite(int layer, String id, Color color, RoundRectangle2D.Float box) {
        super(layer, id);
        this.color = color;
        this.box = box;
        // The size reaches the box's far edge, rounded up: a box at x 2.5 with width 10 gives
        // width 13.
        this.width = (int) Math.ceil(box.x + box.width);
        this.height = (int) Math.ceil(box.y + box.height);
    }

    public void doPaint(PaintContext context) {
        Graphics2D g = context.getGraphics();
        GraphicsHelper.setAntialiasing(g, true);
        g.setColor(color);
        g.fill(box);
    }
}
