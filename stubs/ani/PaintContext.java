// Stand-in for the chat client's sprite stage (the client is not part of this project).
package ani;

import java.awt.Graphics2D;

/** What a sprite paints with: graphics already translated to its top-left. */
public class PaintContext {
    private final Graphics2D graphics;

    PaintContext(Graphics2D graphics) {
        this.graphics = graphics;
    }

    public Graphics2D getGraphics() {
        return graphics;
    }
}
