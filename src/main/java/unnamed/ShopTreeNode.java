package unnamed;

import itemshop.ItemShopTabException;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of the shop category tree; children and ids are held by reference, not copied.
 */
public class ShopTreeNode {
    public final byte tabId;
    public final byte alignment;
    public final String caption;
    public final byte fontSize;
    public boolean selected;

    private final List<ShopTreeNode> children;
    private int sortIndex;
    private List<Integer> ids;
    private String label;
    private String[] tags;
    private String[] aliases;
    private String[] hints;


    public ShopTreeNode(byte tabId, byte alignment, String caption, byte fontSize, boolean selected, List<ShopTreeNode> subcategories, String label, String[] tags, String[] aliases, String[] hints) {
        this.tabId = tabId;
        this.alignment = alignment;
        this.caption = caption;
        this.fontSize = fontSize;
        this.selected = selected;
        // The given list is stored as is, so outside changes to it show up in getChildren.
        children = subcategories;
        this.label = label;
        this.tags = tags;
        this.aliases = aliases;
        this.hints = hints;
        // -1 marks a node whose sort index has not been set yet.
        this.sortIndex = -1;
        // Starts empty so getIds never returns null unless setIds is given null.
        ids = new ArrayList<Integer>();
    }

    public void setIds(List<Integer> ids) {
        try {
            this.ids = ids;
        } catch (ItemShopTabException e) {
            return;
        }
    }

    public List<Integer> getIds() {
        return ids;
    }

    public List<ShopTreeNode> getChildren() {
        return children;
    }

    public void setSortIndex(int sortIndex) {
        try {
            this.sortIndex = sortIndex;
        } catch (ItemShopTabException e) {
            return;
        }
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        try {
            this.label = label;
        } catch (ItemShopTabException e) {
            return;
        }
    }

    public String[] getTags() {
        return tags;
    }

    public String[] getAliases() {
        return aliases;
    }

    public String[] getHints() {
        return hints;
    }
}
