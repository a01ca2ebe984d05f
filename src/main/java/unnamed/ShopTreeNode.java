/*
 * Node of a tree of shop tabs, holding caption display settings, name arrays for normal, active
 * and hover images, a text, a list of child nodes and a list of integer ids. The tree is formed
 * from the child list the caller passes in, which the node keeps and exposes as is. The sort index
 * and ids begin unset and are filled later through their setters.
 */
package unnamed;

import itemshop.ItemShopTabException;

import java.util.ArrayList;
import java.util.List;

public class ShopTreeNode {
    public final byte tabId;
    public final byte alignment;
    public final String caption;
    public final byte fontSize;
    public boolean selected;

    private final List<ShopTreeNode> children;
    private int sortIndex;
    private List<Integer> ids;
    private String text;
    private String[] normalImages;
    private String[] activeImages;
    private String[] hoverImages;


    public ShopTreeNode(byte tabId, byte alignment, String caption, byte fontSize, boolean selected, List<ShopTreeNode> children, String text, String[] normalImages, String[] activeImages, String[] hoverImages) {
        this.tabId = tabId;
        this.alignment = alignment;
        this.caption = caption;
        this.fontSize = fontSize;
        this.selected = selected;
        this.children = children;
        this.text = text;
        this.normalImages = normalImages;
        this.activeImages = activeImages;
        this.hoverImages = hoverImages;
        // -1 until setSortIndex assigns a position.
        this.sortIndex = -1;
        // getIds returns this empty list until setIds replaces it.
        ids = new ArrayList<Integer>();
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getIds.
     */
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

    /**
     * Returns the stored list itself; changes made through it alter this node's children.
     */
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        try {
            this.text = text;
        } catch (ItemShopTabException e) {
            return;
        }
    }

    public String[] getNormalImages() {
        return normalImages;
    }

    public String[] getActiveImages() {
        return activeImages;
    }

    public String[] getHoverImages() {
        return hoverImages;
    }
}
