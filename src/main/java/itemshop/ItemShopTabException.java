/*
 * Unchecked exception type, caught by the setters of ShopTreeNode.
 */
package itemshop;

public class ItemShopTabException extends RuntimeException {
}
