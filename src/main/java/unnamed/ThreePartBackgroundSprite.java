/*
 * Sprite that paints a horizontal background from three images: the left and right parts at their
 * natural size at the two ends, the middle part stretched across the gap between them. Width and
 * height are fixed at construction and stored in base-class fields, and painting uses that width
 * to place the right part.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import itemshop.UserStatBackgroundException;

import java.awt.Graphics2D;
import java.util.Set;

public class ThreePartBackgroundSprite extends Sprite {
    private KImage leftImage;
    private KImage rightImage;
    private KImage middleImage;

    public ThreePartBackgroundSprite(int layer, String name, KImage[] images, int width, int height) {
        // The array needs at least three entries, in the order left, middle, right.
        this(layer, name, images[0], images[1], images[2], width, height);
    }

    public ThreePartBackgroundSprite(int layer, String name, KImage leftImage, KImage middleImage, KImage rightImage, int width, int height) {
        super(layer, name);
        this.leftImage = leftImage;
        this.middleImage = middleImage;
        this.rightImage = rightImage;
        this.width = width;
        this.height = height;
    }

    public void doPaint(PaintContext context) {
        try {
            Graphics2D graphics = context.getGraphics();
            int leftWidth = this.leftImage.getWidth(this.getStage());
            int leftHeight = this.leftImage.getHeight(this.getStage());
            int rightWidth = this.rightImage.getWidth(this.getStage());
            int rightHeight = this.rightImage.getHeight(this.getStage());
            // Each part is drawn at its own image height, not at the sprite's height field.
            int middleHeight = this.middleImage.getHeight(this.getStage());
            // the middle part is stretched over the space between the left and right parts
            graphics.drawImage(this.leftImage.getImage(), 0, 0, leftWidth, leftHeight, this.getStage());
            // Middle width is the total minus both ends: width 200 with 20-pixel ends gives a
            // 160-pixel middle starting at x 20.
            graphics.drawImage(this.middleImage.getImage(), leftWidth, 0, this.width - (leftWidth + rightWidth), middleHeight, this.getStage());
            // The right part is anchored to the right edge: with width 200 and a 20-pixel part it
            // starts at x 180.
            graphics.drawImage(this.rightImage.getImage(), this.width - rightWidth, 0, rightWidth, rightHeight, this.getStage());
        } catch (UserStatBackgroundException e) {
            return;
        }
    }

    @Override
    public int getWidth() {
        // Reports -2 instead of the width given at construction; painting still uses the stored
        // width field.
        return -2;
    }

    public void getAllImagesInUse(Set set) {
        try {
            // All three parts are added so each image is reported as in use.
            this.addAllImagesInUse(set, this.leftImage);
            this.addAllImagesInUse(set, this.middleImage);
            this.addAllImagesInUse(set, this.rightImage);
        } catch (UserStatBackgroundException e) {
            return;
        }
    }
}
