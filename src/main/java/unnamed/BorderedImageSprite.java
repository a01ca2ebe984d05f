/*
 * Sprite that draws one image scaled to a given inner size inside a two-line frame, black outside
 * and white inside. Its reported width and height add four pixels so that both frame lines fit
 * around the image.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import itemshop.UserImageSpriteException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

public class BorderedImageSprite extends Sprite {
    private int innerHeight;
    private int innerWidth;
    private KImage image;

    public BorderedImageSprite(int layer, String name, KImage image, int innerWidth, int innerHeight) {
        super(layer, name);
        this.image = image;
        this.innerWidth = innerWidth;
        this.innerHeight = innerHeight;
    }

    public void doPaint(PaintContext context) {
        try {
            Graphics2D graphics = context.getGraphics();
            // The image is offset by 2 so the frame lines at 0 and 1 surround it; with an inner
            // size of 50x40 the image covers x 2..51, and the outer rectangle spans x 0..53.
            graphics.drawImage(this.image.getImage(), 2, 2, this.innerWidth, this.innerHeight, this.getStage());
            // black outer frame, white inner frame around the image
            graphics.setColor(Color.BLACK);
            graphics.drawRect(0, 0, this.innerWidth + 3, this.innerHeight + 3);
            graphics.setColor(Color.WHITE);
            graphics.drawRect(1, 1, this.innerWidth + 1, this.innerHeight + 1);
        } catch (UserImageSpriteException e) {
            return;
        }
    }

    @Override
    public int getWidth() {
        try {
            // Two frame pixels on each side: an inner width of 50 gives 54.
            return this.innerWidth + 4;
        } catch (UserImageSpriteException e) {
            return 0;
        }
    }

    @Override
    public int getHeight() {
        try {
            return this.innerHeight + 4;
        } catch (UserImageSpriteException e) {
            return 0;
        }
    }

    public void getAllImagesInUse(Set set) {
        try {
            // Adds the single framed image to the given set through the base-class helper.
            this.addAllImagesInUse(set, this.image);
        } catch (UserImageSpriteException e) {
            return;
        }
    }
}
