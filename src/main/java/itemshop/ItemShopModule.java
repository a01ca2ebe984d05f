package itemshop;

import unnamed.ItemShopModuleBase;

/**
 * Adds nothing to its base class; all behaviour comes from ItemShopModuleBase.
 */
public class ItemShopModule extends ItemShopModuleBase {
}
