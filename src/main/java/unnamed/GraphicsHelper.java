/*
 * Switches shape and text antialiasing on or off together on one graphics context, for the shop's
 * sprites to call before drawing.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Rendering settings shared by the shop's sprites. */
public class GraphicsHelper {
    public static void setAntialiasing(Graphics2D g, boolean on) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
}
