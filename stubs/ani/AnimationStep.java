// Stand-in for the chat client's sprite stage (the client is not part of this project). The stage
// stand-in does not animate: a sprite takes the place of its last step at once.
package ani;

/** A place for a sprite, relative to its parent, with the layer it moves to and whether it hides. */
public class AnimationStep {
    public final int x;
    public final int y;
    final int duration;
    final float alpha;
    final float angle;
    /** The layer the sprite moves to; a negative one keeps its layer. */
    final int plane;
    final boolean hidden;

    public AnimationStep(int x, int y) {
        this(0, x, y, 1.0F, 0.0F, -1, false);
    }

    public AnimationStep(int duration, int x, int y, float alpha, float angle, int plane, boolean hidden) {
        this.duration = duration;
        this.x = x;
        this.y = y;
        this.alpha = alpha;
        this.angle = angle;
        this.plane = plane;
        this.hidden = hidden;
    }

    public boolean looksDifferentTo(AnimationStep other) {
        return other == null || x != other.x || y != other.y || alpha != other.alpha || angle != other.angle
                || plane != other.plane || hidden != other.hidden;
    }
}
