/*
 * Unchecked exception type, caught by several methods of ShopItemRecord.
 */
package itemshop;

public class ShopItemException extends RuntimeException {
}
