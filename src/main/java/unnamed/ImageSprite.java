package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

/**
 * Draws an image, or its hover or pressed image while the pointer is over it or presses it; its
 * size is its image's. A click function makes it a button.
 */
public class ImageSprite extends Sprite {
    private final KImage image;
    private final KImage hoverImage;
    private final KImage pressedImage;
    private boolean pushDownEffect;

    public ImageSprite(int layer, String id, KImage image, KImage hoverImage, KImage pressedImage,
            String clickFunction) {
        super(layer, id);
        this.image = image;
        this.hoverImage = hoverImage;
        this.pressedImage = pressedImage;
        // Size comes from the main image, so image must not be null; hover and pressed images are
        // drawn at this size.
        this.width = image.getWidth(null);
        this.height = image.getHeight(null);
        setClickFunction(clickFunction);
    }

    public ImageSprite(int layer, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
        this(layer, null, image, hoverImage, pressedImage, clickFunction);
    }

    /**
     * A plain image with no hover image, no pressed image and no click function.
     */
    public ImageSprite(int layer, String id, KImage image) {
        this(layer, id, image, null, null, null);
    }

    /** Shifts the image a pixel down while it is pressed. */
    public void setPushDownEffect(boolean pushDownEffect) {
        this.pushDownEffect = pushDownEffect;
    }

    public void doPaint(PaintContext context) {
        KImage shown = image;
        // Pressed wins over hover; a missing alternate image falls back to the main one.
        if (isMousePressed() && pressedImage != null) {
            shown = pressedImage;
        } else if (isMouseOver() && hoverImage != null) {
            shown = hoverImage;
        }
        // The one-pixel shift needs both the effect and a press.
        int y = pushDownEffect && isMousePressed() ? 1 : 0;
        context.getGraphics().drawImage(shown.getImage(), 0, y, width, height, getStage());
    }
}
