package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.ImageBox;

/** Draws an image box stretched over its size: the shop header. */
public class HeaderSprite extends Sprite {
    private final ImageBox box;

    public HeaderSprite(int layer, String id, int width, int height, ImageBox box) {
        super(layer, id);
        this.box = box;
        this.width = width;
        this.height = height;
    }

    public void doPaint(PaintContext context) {
        // Stretched to the sprite's full size, with the stage as image observer.
        box.draw(context.getGraphics(), 0, 0, width, height, getStage());
    }
}
