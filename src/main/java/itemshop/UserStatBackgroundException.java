/*
 * Unchecked exception type, caught by ThreePartBackgroundSprite's painting and image methods.
 */
package itemshop;

public class UserStatBackgroundException extends RuntimeException {
}
