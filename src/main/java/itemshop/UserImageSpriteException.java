/*
 * Unchecked exception type, caught by BorderedImageSprite's painting and sizing methods.
 */
package itemshop;

public class UserImageSpriteException extends RuntimeException {
}
