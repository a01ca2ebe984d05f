/*
 * Registers a single ItemShopModule per Server in a static map and routes shop traffic to one
 * lazily created ShopFrame. The first init for a server claims the map slot and observes "shop"
 * applet commands. Later inits for that server hand their options to the registered instance and
 * return false. treat opens or re-shows the frame for view, my-shop and referrals protocols, then
 * forwards each protocol to the frame once it exists. kill frees the slot for a later init.
 */
package unnamed;

import base.AppletCommandObserver;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import itemshop.ItemShopModuleInternException;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/** Module that opens the item shop window and forwards shop protocols to it. */
public class ItemShopModule implements Module, ModuleHooks, AppletCommandObserver {
    public Server server;
    public ShopFrame shopWindow;

    /**
     * Shared by all servers; every access locks the map itself.
     */
    private static Map<Server, ItemShopModule> instances = new HashMap<Server, ItemShopModule>();

    public boolean init(String s, Server server, Channel channel, Protocol protocol, Hashtable hashtable) {
        ItemShopModule old;
        // Lookup and put under one lock, so two concurrent inits for one server cannot both see
        // null and both register.
        synchronized (instances) {
            old = instances.get(server);
            if (old == null)
                instances.put(server, this);
        }
        if (old != null) {
            // there already is an instance of this module for this server
            old.applyOptions(hashtable);
            // A duplicate never gets a server field or observer; only the registered instance
            // keeps state.
            return false;
        } else {
            // this is the first instance of this module for this server
            this.server = server;
            server.addAppletCommandObserver("shop", this);
            this.applyOptions(hashtable);

            return true;
        }
    }

    private final void applyOptions(Hashtable hashtable) {
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public void onMessage(Protocol protocol) {
    }

    public void onReset() {
    }

    public synchronized void treat(Protocol protocol){
        // These three types create or show the frame before the forward below, so they reach it
        // unless construction failed.
        if (protocol.isType("SHOP_VIEW") || protocol.isType("SHOP_MYSHOP") || protocol.isType("SHOP_REFERRALS"))
            this.openShopWindow();
        // Other types arriving before any window exists are dropped.
        if (shopWindow != null)
            shopWindow.handleProtocol(protocol);
    }

    public void kill() {
        // Frees this server's slot, so that a later init for the same server starts anew.
        synchronized (instances) {
            // The two-argument remove deletes the entry only while it still maps to this object,
            // so killing a duplicate, whose server is null, leaves the registered instance alone.
            instances.remove(server, this);
        }
    }


    public String getModuleID() {
        return "ItemShop";
    }

    public boolean ignoreForReuseWindowCount() {
        return false;
    }

    public boolean makesLayoutChanges() {
        return true;
    }

    /**
     * When the constructor throws, null is returned and shopWindow stays null, so the next call
     * tries again.
     */
    public synchronized ShopFrame openShopWindow() {
        try
        {
        if (shopWindow == null)
            shopWindow = new ShopFrame(this);
        else
            shopWindow.setVisible(true);
        
        return shopWindow;
        }
        catch(ItemShopModuleInternException e)
        {
            return null;
        }
    }

    public synchronized void setShopWindow(ShopFrame shopFrame) {
    }

    public boolean handle(String cmd1, String cmd2, String cmd3, Frame frame, String s) {
        try
        {
        if ("shop".equals(cmd1)){
        }
        }
        catch(ItemShopModuleInternException e)
        {
        }
        return false;
    }

    public void setConnected(boolean connected) {
        // No effect until a frame exists.
        if (this.shopWindow != null)
            this.shopWindow.setReconnectOverlay(connected);
    }
}
