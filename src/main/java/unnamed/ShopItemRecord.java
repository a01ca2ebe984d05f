/*
 * Holds one shop item's data, created either bare from an id or from a server protocol message
 * whose fields are read by key and whose image names are resolved to images. Identity rests on the
 * item id alone, so equals and hashCode treat any two records with one id as the same entry.
 * copyFrom overwrites all item data except the id from another record under this record's lock,
 * restarts its age clock and raises its revision, so whoever holds this object sees the update in
 * place.
 */
package unnamed;

import base.KImage;
import base.module.Protocol;
import base.module.Server;

import itemshop.ShopItemException;

import java.awt.Color;

public class ShopItemRecord {
    /**
     * The only field used by equals and hashCode, and the only one copyFrom leaves alone.
     */
    public final int itemId;
    public String name = "";
    private String description = "";
    private byte level;
    /**
     * Parallel to imageNames: images[i] is the image loaded for imageNames[i].
     */
    private KImage[] images;
    private Color borderColor;
    private int stockCount;
    private int countdownToReveal;
    private int countdownToOutOfStock;
    private int priceEurocent;
    private int priceKnuddels;
    private byte owningCount;
    private String lock;

    /**
     * @see #getAgeMillis()
     * @see #copyFrom(ShopItemRecord)
     */
    private long createdMillis;
    private short category;
    private long revision;
    private String label;

    private String[] imageNames;

    public ShopItemRecord(Integer itemId) {
        this.itemId = itemId;
        // -1 marks a record built from an id alone; the protocol constructor sets 0 and each
        // copyFrom adds 1, so a bare record updated twice reads 1.
        this.revision = -1L;
        // Start point for getAgeMillis; copyFrom resets it to the copy time.
        this.createdMillis = System.currentTimeMillis();
    }

    public ShopItemRecord(Protocol protocol, Server server) {
        this(protocol.getInt("SI_ID"));
        this.name = protocol.getString("SI_NAME");
        this.description = protocol.getString("SI_DESCRIPTION");
        this.level = protocol.getByte("SI_LEVEL");
        // IMAGE joins several names with "<>"; "a.png<>b.png" gives two names, and an empty value
        // still gives one empty name.
        this.imageNames = protocol.getString("IMAGE").split("<>");
        this.images = new KImage[this.imageNames.length];

        for(int i = 0; i < this.imageNames.length; ++i) {
            // Each name is looked up under the pics/ path, keeping both arrays the same length and
            // order.
            this.images[i] = server.getImage("pics/" + this.imageNames[i]);
        }

        this.label = protocol.getString("LABEL");
        this.borderColor = protocol.get("BORDER_COLOR").getColor();
        this.stockCount = protocol.getInt("SI_STOCKCOUNT");
        // Both countdowns come from the TIMEOUT_SECONDS field of a nested protocol entry, so they
        // are counts of seconds.
        this.countdownToReveal = protocol.get("SI_COUNTDOWN_TO_REVEAL").getInt("TIMEOUT_SECONDS");
        this.countdownToOutOfStock = protocol.get("SI_COUNTDOWN_TO_OUTOFSTOCK").getInt("TIMEOUT_SECONDS");
        this.priceEurocent = protocol.getInt("SI_PRICE_EUROCENT");
        this.priceKnuddels = protocol.getInt("SI_PRICE_KNUDDELS");
        this.owningCount = protocol.getByte("SI_OWNINGCOUNT");
        this.lock = protocol.getString("SI_LOCK");
        this.category = protocol.getShort("SI_CATEGORY");
        // Set after the delegated constructor's -1, distinguishing protocol-built records.
        this.revision = 0L;
    }

    public String getDescription() {
        return this.description;
    }

    public byte getLevel() {
        return this.level;
    }

    public KImage[] getImages() {
        return this.images;
    }

    public String[] getImageNames() {
        return this.imageNames;
    }

    public Color getBorderColor() {
        return this.borderColor;
    }

    public int getStockCount() {
        return this.stockCount;
    }

    public int getCountdownToReveal() {
        return this.countdownToReveal;
    }

    public void setCountdownToReveal(int countdownToReveal) {
        try {
            this.countdownToReveal = countdownToReveal;
        } catch (ShopItemException e) {
            return;
        }
    }

    public int getCountdownToOutOfStock() {
        return this.countdownToOutOfStock;
    }

    public int getPriceEurocent() {
        return this.priceEurocent;
    }

    public int getPriceKnuddels() {
        return this.priceKnuddels;
    }

    public byte getOwningCount() {
        return this.owningCount;
    }

    public String getLock() {
        return this.lock;
    }

    public long getRevision() {
        return this.revision;
    }

    /**
     * Milliseconds since construction or the last copyFrom, whichever came later.
     */
    public long getAgeMillis() {
        try {
            return System.currentTimeMillis() - this.createdMillis;
        } catch (ShopItemException e) {
            return 0L;
        }
    }

    public short getCategory() {
        return this.category;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Equal records, those with the same item id, also hash alike in hash-based collections.
     */
    @Override
    public boolean equals(Object other) {
        // Only itemId is compared; null or any other type gives false.
        return other instanceof ShopItemRecord ? this.itemId == ((ShopItemRecord)other).itemId : false;
    }

    @Override
    public int hashCode() {
        return this.itemId;
    }

    /**
     * Locks only this record, not other; the arrays are assigned by reference, so afterwards both
     * records share the same images and imageNames arrays.
     */
    public synchronized void copyFrom(ShopItemRecord other) {
        try {
            this.name = other.name;
            this.description = other.description;
            this.level = other.level;
            this.imageNames = other.imageNames;
            this.images = other.images;
            this.label = other.label;
            this.borderColor = other.borderColor;
            this.stockCount = other.stockCount;
            this.countdownToReveal = other.countdownToReveal;
            this.countdownToOutOfStock = other.countdownToOutOfStock;
            this.priceEurocent = other.priceEurocent;
            this.priceKnuddels = other.priceKnuddels;
            this.owningCount = other.owningCount;
            this.category = other.category;
            this.lock = other.lock;
            this.createdMillis = System.currentTimeMillis();
            // Each successful copy raises the revision by one, letting holders detect that the
            // data changed.
            ++this.revision;
        } catch (ShopItemException e) {
            return;
        }
    }
}
