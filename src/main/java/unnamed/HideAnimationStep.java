package unnamed;

import ani.AnimationStep;

/** A step that moves its sprite and hides it, with its members, unless it is to stay visible. */
public class HideAnimationStep extends AnimationStep {
    public HideAnimationStep(int x, int y, boolean visible) {
        // The last argument hides the sprite exactly when visible is false.
        super(0, x, y, 1.0F, 0.0F, -1, !visible);
    }
}
