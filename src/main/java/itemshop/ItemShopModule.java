package itemshop;

/**
 * Adds nothing to its base class; all behaviour comes from unnamed.ItemShopModule.
 */
public class ItemShopModule extends unnamed.ItemShopModule {
}
