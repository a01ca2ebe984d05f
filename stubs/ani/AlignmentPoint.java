// Stand-in for the chat client's sprite stage (the client is not part of this project).
package ani;

/** A point of a sprite's bounds, in halves of its width and height. */
public enum AlignmentPoint {
    CENTER(1, 1), TOP_LEFT(0, 0), TOP(1, 0), BOTTOM(1, 2), LEFT(0, 1), RIGHT(2, 1);

    private final int halfX;
    private final int halfY;

    AlignmentPoint(int halfX, int halfY) {
        this.halfX = halfX;
        this.halfY = halfY;
    }

    int x(int width) {
        return width * halfX / 2;
    }

    int y(int height) {
        return height * halfY / 2;
    }
}
