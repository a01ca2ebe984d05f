/*
 * Unchecked exception type; it carries only what RuntimeException itself provides.
 */
package itemshop;

public class ItemShopModuleInternException extends RuntimeException {
}
