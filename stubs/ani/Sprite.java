// Stand-in for the chat client's sprite stage (the client is not part of this project).
package ani;

import base.KImage;

import java.awt.Cursor;
import java.util.Set;

/**
 * Something painted on a stage. Its last animation step places its alignment point at its parent's
 * attachment point plus the step's x and y; without a step it is not drawn.
 */
public class Sprite {
    int layer;
    int order;
    String groupId;
    AnimationStep place;
    AlignmentPoint attachment = AlignmentPoint.CENTER;
    AlignmentPoint alignment = AlignmentPoint.CENTER;
    Cursor cursor;
    boolean onStage = true;
    protected int width;
    protected int height;
    private final String id;
    private Stage stage;
    private Object clickFunction;
    private boolean clickThrough;

    public Sprite(int layer, String id) {
        this.layer = layer;
        this.id = id;
    }

    public String getID() {
        return id;
    }

    /** Its parent: a group or any other sprite of the stage. */
    public void setGroupID(String groupId) {
        this.groupId = groupId;
    }

    /** The stand-in does not animate: the step is taken at once. */
    public void addAnimationStep(AnimationStep step) {
        place = step;
        if (step.plane >= 0) {
            layer = step.plane;
        }
        repaint();
    }

    /** Steps are taken at once, so none is pending: the sprite stays where it is. */
    public void cancelAnimationSteps() {
    }

    public AnimationStep lastAnimationStep() {
        return place;
    }

    public void setAttachmentPoint(AlignmentPoint point) {
        attachment = point;
    }

    public void setAlignmentPoint(AlignmentPoint point) {
        alignment = point;
    }

    /** -1 keeps that side. */
    public void setSize(int width, int height) {
        if (width != -1) {
            this.width = width;
        }
        if (height != -1) {
            this.height = height;
        }
        repaint();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void doPaint(PaintContext context) {
    }

    public void setClickFunction(Object clickFunction) {
        this.clickFunction = clickFunction;
    }

    public Object getClickFunction() {
        return clickFunction;
    }

    public void setClickThrough(boolean clickThrough) {
        this.clickThrough = clickThrough;
    }

    boolean isClickThrough() {
        return clickThrough;
    }

    public void setMouseCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void repaint() {
        if (stage != null) {
            stage.repaint();
        }
    }

    public void gotVisible() {
    }

    public void gotInvisible() {
    }

    protected void addAllImagesInUse(Set set, KImage... images) {
        for (KImage image : images) {
            if (image != null) {
                set.add(image);
            }
        }
    }

    protected boolean isMouseOver() {
        return stage != null && stage.hovered == this;
    }

    protected boolean isMousePressed() {
        return stage != null && stage.pressed == this;
    }

    /** Whether the point, relative to the sprite's top-left, is on it. */
    protected boolean hit(int x, int y) {
        return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }

    /** A click at the point that the sprite handles itself; false hands it to the stage's listener. */
    protected boolean click(int x, int y) {
        return false;
    }
}
