/*
 * Shows a server-driven item shop on a sprite Stage and keeps it in step with the shop protocols
 * and with mouse input. handleProtocol clears the stage for each page protocol. loadShopHeader
 * parses the header into button data and a tree of ShopTreeNode tabs, and setupShop draws the
 * header, the main tabs and a shared description TextPanel. showSubTabs then picks the active sub
 * tab, and showItems fills the ITEMS group, which the scrollbar, dragging and the wheel move
 * sideways. Unknown item ids get placeholder records in itemCache and are fetched with
 * SHOP_REQUEST_ITEMS; UPDATE_SHOP_ITEM copies the answers into those cached records.
 * selectedItemRef and hoveredRecRef are one-element arrays shared with the item sprites, so a
 * selection written here is the one the sprites read.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.ImageBox;
import base.KImage;
import base.TextPanel;
import base.TextPanelScrollbar;
import base.TextPanelText;
import base.module.Protocol;
import base.module.Server;

import itemshop.ItemShopFrameException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ShopFrame is the main window of the item shop. It builds the shop header,
 * the tab rows and the horizontally scrolling item carousel on a {@link Stage}
 * and handles the SHOP_* protocols sent by the server.
 */
public class ShopFrame extends BaseFrame implements MouseListener, MouseMotionListener, WindowListener, AdjustmentListener,
        ChangeListener, ActionListener, MouseWheelListener, PropertyChangeListener {
    // ==========================================================================
    // Constants
    // ==========================================================================

    /** Default shop window title. */
    private static final String SHOP_TITLE = "Knuddels Geschenke-Shop";
    private static final long serialVersionUID = 1L;
    /**
     * Assigned once in the static initializer and given to item and tab sprites as their hover
     * cursor.
     */
    private static final Cursor HAND_CURSOR;
    /** Width of the shop stage. */
    private static final int STAGE_WIDTH = 785;
    /** Height of the shop stage. */
    private static final int STAGE_HEIGHT = 565;

    /**
     * Connection of the owning module, used for images, the nick, chat commands and outgoing
     * protocols.
     */
    private Server server;
    /**
     * Single canvas for every sprite; the groups ALL, MainTabs, SubTabs and ITEMS decide what is
     * removed or moved together.
     */
    private Stage stage;

    /** Shop mode: shop view */
    private static final int MODE_SHOP = 0;
    /** Shop mode: my shop */
    private static final int MODE_MYSHOP = 1;
    /** Shop mode: referrals */
    private static final int MODE_REFERRALS = 2;
    /** Shop mode: item selection */
    private static final int MODE_SELECT = 3;
    private static final int MODE_IDLE = 0;
    /**
     * Left edge used for the text panel in the personal-history view; the shop view adds 5 to it.
     */
    private static final int TEXT_OFFSET_X = 9;
    /**
     * The header box spans the whole 785-pixel stage.
     */
    private static final int CONTENT_WIDTH = STAGE_WIDTH;
    /** Height of the header block. */
    private static final int HEADER_HEIGHT = 97;
    /**
     * Title position inside the TopBox group, applied with top-left alignment.
     */
    private static final int TITLE_X = 73;
    private static final int TITLE_Y = 14;
    /**
     * Left edge of the main tab row and of the left line end piece; the sub tab row starts at the
     * same x.
     */
    private static final int TAB_LEFT_X = 24;
    private static final int BUTTON_Y = 70;
    /**
     * Shared by the main tab sprites and by the filler line between them, so the row has one
     * height.
     */
    private static final int MAIN_TAB_HEIGHT = 37;
    /** Width used for the main tab bar. */
    private static final int MAIN_TAB_LINE_WIDTH = 748;

    private static final int BOX_Y = 23;
    /** Vertical coordinate of the sub tab row. */
    private static final int SUBTAB_Y = 115;

    /** Horizontal coordinate of the sub tab row, aligned with the main tab line. */
    private static final int SUBTAB_X = TAB_LEFT_X;

    /** Y position of the main text panel. */
    private static final int TEXT_PANEL_Y = 140;

    /**
     * 9 + 5 = 14 pixels from the left; with the 757-pixel panel width, the panel center comes out
     * at x 392.
     */
    private static final int TEXT_PANEL_X = TEXT_OFFSET_X + 5;
    /**
     * The panel sprite is 757 pixels wide (a literal in setupShop) and this tall, so its center
     * sits 220 pixels below its top.
     */
    private static final int TEXT_PANEL_HEIGHT = 440;

    /** Size of the user avatar in the header. */
    private static final int USER_IMAGE_SIZE = 23;
    private static final int LABEL_OFFSET = BOX_Y + 3;
    /**
     * Scaled by 1.5 for a header button whose text is "Kategorie" and by 2.0 for any other, giving
     * 24 or 32 as the TabSprite argument.
     */
    private static final int FONT_SIZE_BASE = 16;

    private static final int DEFAULT_ALIGN = 3;
    private static final int ITEM_GAP = 9;

    /** Y position of the personal history text. */
    private static final int PERSONAL_TEXT_Y = TEXT_PANEL_Y - 8;

    /** Horizontal offset of the referral text. */
    private static final int SUBTAB_INDENT = 12;

    /** Y position of the referral info text. */
    private static final int REFERRAL_TEXT_Y = SUBTAB_Y - 9;

    /** Scroll step per item in the carousel. */
    private static final int SCROLL_STEP = 10;
    /** Horizontal center point for item sprites. */
    private static final int ITEMS_CENTER_X = 392;
    /** Top Y coordinate of the carousel item row. */
    private static final int ITEMS_TOP_Y = 229;
    /** Path for auction pictures, used for the reconnect button of the shop. */
    private static final String AUCTION_PICS_PATH = "pics/auction/";

    // ==========================================================================
    // State
    // ==========================================================================

    /** Maximum number of sprites in a shop stage. */
    private static final int MAX_SPRITES = 10000;
    /**
     * The main text panel for item description display.
     */
    private TextPanel textPanel;
    /**
     * Cache of shop items per {@code itemId}.
     */
    private Map<Integer, ShopItemRecord> itemCache;
    /**
     * The main tab tree.
     */
    private List<ShopTreeNode> mainTabs;
    /**
     * Current mode of the shop.
     */
    private int mode = -1;
    /** Currently active main tab. */
    private ShopTreeNode activeMainTab = null;
    /** Currently active sub tab. */
    private ShopTreeNode activeSubTab = null;
    /**
     * Shop status of current user.
     */
    private TextPanel userStatusPanel;
    /**
     * Set by a left press inside the item band in shop or select mode and cleared on release;
     * mouseDragged only moves the carousel while it is set.
     */
    private boolean dragging;
    /**
     * Horizontal offset of the ITEMS group in pixels, kept at 0 or below; each item step is 185
     * pixels (SCROLL_STEP plus a 175-pixel card).
     */
    private int scrollOffset = 0;
    /**
     * Updated on every move and drag event, so the first drag delta is measured from the latest
     * pointer position.
     */
    private int lastMouseX = 0;
    /** {@code true} while the carousel is moved by code or by dragging. */
    private boolean scrollingProgrammatically;
    /**
     * Its value runs from 0 to (items - 1) * 10; dividing by SCROLL_STEP and rounding gives the
     * index of the centered item.
     */
    private JScrollBar scrollBar;
    /** Id of the currently selected item. Shared with {@link ShopItemSprite}. */
    private Object[] selectedItemRef = new Object[] { -1 };
    /** Id of the currently hovered recommended item. Shared with {@link ShopItemSprite}. */
    private Object[] hoveredRecRef = new Object[] { -1 };
    /**
     * Left, center and right pieces of a header button at rest; the hover and pressed arrays below
     * follow the same order.
     */
    private KImage[] headButtonImages;
    /**
     * Ids of the new-item cards on the my-shop page; a card's position in this list is the index
     * used by highlightNewItem.
     */
    private List<Integer> newItemIds;
    /**
     * Ids of the recommended cards on the my-shop page, in on-screen order, used by
     * highlightRecommended and alignRecommendedItems.
     */
    private List<Integer> recommendedItemIds;
    /**
     * Holds the id of the card that was last focused, or -1 for none; it keeps repeated mouse
     * moves over one card from restarting its animation.
     */
    private int lastFocusIndex = -1;
    private KImage[] headHoverImages;
    private KImage[] headPressedImages;
    private KImage[] tabInactiveImages;
    private KImage[] tabImages;
    private KImage[] lineImages;
    private KImage[] userStatsImages;
    /**
     * Edge fades drawn over both ends of the carousel by addFadeSprites.
     */
    private KImage fadeLeftImage;
    private KImage fadeRightImage;
    /**
     * Header row sprites in layout order: status text, its background, the avatar if there is one,
     * then the buttons. setupHeader and stateChanged both align this list.
     */
    private List<Sprite> headSprites;
    /**
     * Nick the cache was filled for; handleProtocol clears itemCache when the server reports a
     * different nick.
     */
    private String nick;
    /**
     * Sprites of the shown items.
     */
    private volatile ArrayList<Sprite> itemSprites;
    /**
     * Whether the shop was opened from the user's own shop.
     */
    private boolean ownShop = false;
    /**
     * Owning module; dispose clears its shopWindow reference when it still points to this frame.
     */
    private ItemShopModule module;

    /**
     * Categories allowed while select mode is active; it is null outside select mode and is
     * cleared by deactivateSelectMode.
     */
    private Vector<Short> categoryFilter;

    /**
     * "select:" followed by the server's CMD; each select button appends its item id, and
     * actionPerformed sends everything after "select:".
     */
    private String selectCommandPrefix;

    /**
     * Text from ACTIVATE_SELECTMODE that is printed above the selectable items.
     */
    private String selectText;

    static {
        // A local variable lets the static final field be assigned exactly once, after the try
        // block, whichever way the block ends.
        Cursor handCursor = null;
        try {
            handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        } catch (ItemShopFrameException e) {
        }
        HAND_CURSOR = handCursor;
    }

    /**
     * Creates the main shop frame associated with a module instance.
     * @param module module owner
     */
    public ShopFrame(ItemShopModule module) {
        super();

        this.module = module;
        server = module.server;
        setTitle(SHOP_TITLE);
        // Remembered so that handleProtocol can detect a nick change and drop cached items of the
        // previous user.
        nick = server.getNick();
        itemCache = new HashMap<>();
        // The map is replaced by its synchronized wrapper, and all later reads and writes go
        // through that wrapper.
        itemCache = Collections.synchronizedMap(itemCache);
        itemSprites = new ArrayList<>();
        // initLayout creates the stage and the scrollbar, so it has to run before the listeners
        // below are attached to the stage.
        initLayout();
        loadImages();
        stage.addMouseListener(this);
        stage.addMouseMotionListener(this);
        stage.addMouseWheelListener(this);
        // Clicks on sprites arrive in actionPerformed as commands such as Tab:, SubTab:, Item:,
        // Button:, select:, reload and reconnect.
        stage.setActionListener(this);
        WindowRegistry.register(this);
        // Registered here and removed again in dispose, so that a close-all broadcast disposes
        // this frame.
        GroupChat.propertySupport.addPropertyChangeListener("CLOSE_ALL_WINDOWS", this);
    }

    /** Creates the core shop frame and its surrounding layout. */
    private final void initLayout() {
        try {
            // Closing hides the frame instead of disposing it; windowClosing still reports
            // SHOP_CLOSED to the server.
            setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            // With no layout manager, components keep their absolute positions: the stage at 0,0
            // and the scrollbar directly below the 565-pixel stage.
            setLayout(null);
            getContentPane().setBackground(Color.WHITE);

            // MAX_SPRITES is the sprite capacity passed to the stage.
            stage = new Stage(server, STAGE_WIDTH, STAGE_HEIGHT, MAX_SPRITES);
            stage.setDoubleBufferingEnabled(true);
            stage.setScalingEnabled(false);
            stage.forceSize(STAGE_WIDTH, STAGE_HEIGHT);
            stage.setSize(STAGE_WIDTH, STAGE_HEIGHT);
            stage.setClipOffscreenSpritesEnabled(true);
            stage.setBackground(Color.white);
            stage.addGroup("ALL");
            stage.getSprite("ALL").addAnimationStep(new AnimationStep(0, 0));// ensures some animation
            ImageBox.setServer(server);
            // Item sprite images are loaded here, before any ShopItemSprite is created.
            ShopItemSprite.loadImages(server);
            getContentPane().add(stage);
            stage.setLocation(0, 0);

            scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
            scrollBar.setSize(STAGE_WIDTH, 18);
            // The scrollbar sits at y 565, directly under the stage, and is 18 pixels high.
            scrollBar.setLocation(0, STAGE_HEIGHT);
            getContentPane().add(scrollBar);
            scrollBar.addAdjustmentListener(this);
            // 791 by 611 leaves room for the scrollbar; handleProtocol switches between 611 in
            // shop mode and 593 (or 807 by 593 for referrals) in the other modes.
            setSize(791, 611);
            setResizable(false);
            addWindowListener(this);
            setVisible(true);
            // When the server is not connected and confirmed, this adds the overlay with the
            // reconnect button.
            setReconnectOverlay(module.server.isConnectedAndConfirmed());
        } catch (ItemShopFrameException ex) {
        }
    }

    /**
     * Loads auxiliary UI images like borders for tabs.
     */
    private final void loadImages() {
        try {
            // Each array holds left, center and right pieces, in that order, as
            // ThreePartBackgroundSprite and TabSprite use them.
            lineImages = new KImage[3];
            lineImages[0] = server.getImage("pics/layout/line-alpha_l.png");
            lineImages[1] = server.getImage("pics/layout/line-alpha_c.png");
            lineImages[2] = server.getImage("pics/layout/line-alpha_r.png");

            headButtonImages = new KImage[3];
            headButtonImages[0] = server.getImage("pics/cc/button_head_l.png");
            headButtonImages[1] = server.getImage("pics/cc/button_head_c.png");
            headButtonImages[2] = server.getImage("pics/cc/button_head_r.png");

            headHoverImages = new KImage[3];
            headHoverImages[0] = server.getImage("pics/cc/buttons_headH_l.png");
            headHoverImages[1] = server.getImage("pics/cc/buttons_headH_c.png");
            headHoverImages[2] = server.getImage("pics/cc/buttons_headH_r.png");

            headPressedImages = new KImage[3];
            headPressedImages[0] = server.getImage("pics/cc/buttons_headP_l.png");
            headPressedImages[1] = server.getImage("pics/cc/buttons_headP_c.png");
            headPressedImages[2] = server.getImage("pics/cc/buttons_headP_r.png");

            tabInactiveImages = new KImage[3];
            tabInactiveImages[0] = server.getImage("pics/layout/tab-alpha-small_i_l.png");
            tabInactiveImages[1] = server.getImage("pics/layout/tab-alpha-small_i_c.png");
            tabInactiveImages[2] = server.getImage("pics/layout/tab-alpha-small_i_r.png");

            tabImages = new KImage[3];
            tabImages[0] = server.getImage("pics/layout/tab-alpha-small_l.png");
            tabImages[1] = server.getImage("pics/layout/tab-alpha-small_c.png");
            tabImages[2] = server.getImage("pics/layout/tab-alpha-small_r.png");

            userStatsImages = new KImage[3];
            userStatsImages[0] = server.getImage("pics/cc/box_userstats_l.png");
            userStatsImages[1] = server.getImage("pics/cc/box_userstats_c.png");
            userStatsImages[2] = server.getImage("pics/cc/box_userstats_r.png");

            // Edge images that addFadeSprites places at x 17 and x 768 over the item row.
            fadeLeftImage = server.getImage("pics/cc/fademargin_shop_allwhite_r.png");
            fadeRightImage = server.getImage("pics/cc/fademargin_shop_allwhite_r...mirror.png");
        } catch (ItemShopFrameException ex) {
        }
    }

    /**
     * Create and show item sprites from item IDs. This method will replace all previous items.
     * @param ids of items
     */
    private final void showItems(List<Integer> ids) {
        // The recursive removal also drops select buttons and anything else grouped under an item
        // sprite.
        stage.removeSpritesOfGroupRecursive("ITEMS");
        stage.addGroup("ITEMS", "ALL");
        stage.getSprite("ITEMS").addAnimationStep(new AnimationStep(0, 0));// ensures some animation
        // A fresh list, so the scroll range, dragging and updateSelectedItem count only the new
        // items.
        itemSprites = new ArrayList<>();
        // Resetting the selection lets addItemSprites mark the first sprite it shows.
        selectedItemRef[0] = -1;

        // The fades are removed here and added again after the items, so there is one pair on top
        // of the new row.
        removeFadeSprites();

        // With no ids the scrollbar collapses to zero and the tab text or the empty-category
        // notice is shown.
        if (ids.isEmpty()) {
            scrollBar.setValues(0, 0, 0, 0);
            refreshTabText();
            updateScrollRange();
            return;
        }
        // created holds the ids that were not cached yet and got placeholder records.
        Set<Integer> created = addItemSprites(ids);

        // The selection becomes the first id of the list, which replaces whatever addItemSprites
        // chose.
        selectedItemRef[0] = ids.get(0);
        // Shop mode prints that item's description; select mode prints the tab text or the
        // selection text instead.
        if (mode == MODE_SHOP) {
            showItemDescription((int) selectedItemRef[0]);
        } else if (mode == MODE_SELECT) {
            textPanel.clear();
            refreshTabText();
        }

        addFadeSprites();

        updateScrollRange();
        // Asks the server for the ids that only have placeholder records.
        requestItems(created);

    }

    private final void removeFadeSprites() {
        try {
            stage.removeSprite("ImageFadeLeft");
            stage.removeSprite("ImageFadeRight");
        } catch (ItemShopFrameException ex) {
        }
    }

    private final void addFadeSprites() {
        try {
            // Both fades are click-through, so clicks on the cards beneath them still reach the
            // cards.
            ImageSprite fadeLeft =
                    new ImageSprite(3, "ImageFadeLeft", fadeLeftImage, null, null, null);
            fadeLeft.setGroupID("SubTabs");
            fadeLeft.setClickThrough(true);
            fadeLeft.addAnimationStep(new AnimationStep(17, 403));
            stage.addSprite(fadeLeft);
            ImageSprite fadeRight =
                    new ImageSprite(3, "ImageFadeRight", fadeRightImage, null, null, null);
            fadeRight.setGroupID("SubTabs");
            fadeRight.setClickThrough(true);
            fadeRight.addAnimationStep(new AnimationStep(768, 403));
            stage.addSprite(fadeRight);
        } catch (ItemShopFrameException ex) {
        }
    }

    /**
     * Update the range of sprites in carousel. Sets a default sorting index if none is set.
     */
    private final void updateScrollRange() {
        try {
            // Requires activeSubTab to be set. A tab without a sort index gets a default: under 3
            // items gives 0 (first item), exactly 3 gives 11 (rounds to index 1) and 4 or more
            // gives 21 (rounds to index 2).
            if (activeSubTab.getSortIndex() < 0) {
                if (itemSprites.size() < 3) {
                    activeSubTab.setSortIndex(0);
                } else if (itemSprites.size() < 4) {
                    activeSubTab.setSortIndex(11);
                } else {
                    activeSubTab.setSortIndex(21);
                }
            }

            // While this flag is true, the adjustment events from the calls below neither store a
            // sort index nor start scrollToItem.
            scrollingProgrammatically = true;
            scrollBar.setValues(0, 0, 0, 0);
            scrollBar.setMinimum(0);
            // With n items the maximum is n * 10 and the visible amount is 10, so the highest
            // value is (n - 1) * 10; for 5 items the values run from 0 to 40.
            scrollBar.setMaximum(itemSprites.size() * SCROLL_STEP);
            scrollBar.setVisibleAmount(SCROLL_STEP);
            scrollBar.setValue(activeSubTab.getSortIndex());
            // For a sort index of 21, jump = round(2.1) = 2 and the offset is -(20 + 350) = -370,
            // which puts the third card in place.
            int jump = Math.round(activeSubTab.getSortIndex() / (float) SCROLL_STEP);
            scrollOffset = -(jump * SCROLL_STEP + jump * 175);
            stage.getSprite("ITEMS").cancelAnimationSteps();
            // Duration 0 moves the group at once to x = scrollOffset; scrollToItem uses the same
            // step shape with a duration of 500.
            AnimationStep animStep = new AnimationStep(0, scrollOffset, 0, 1.0F, 0.0F, -1, false);
            stage.getSprite("ITEMS").addAnimationStep(animStep);
            scrollingProgrammatically = false;
        } catch (ItemShopFrameException ex) {
        }
    }

    private final Set<Integer> addItemSprites(List<Integer> ids) {
        try {
            Set<Integer> created = new HashSet<>();
            // Each id is looked up in the cache; a missing id gets a placeholder record and goes
            // into created, whether or not it passes the filter below.
            for (Integer id : ids) {
                ShopItemRecord item = itemCache.get(id);
                if (item == null) {
                    item = new ShopItemRecord(id);
                    itemCache.put(id, item);
                    created.add(id);
                }

                // In select mode with a filter, items whose category is not listed are cached but
                // get no sprite.
                if (mode == MODE_SELECT && categoryFilter != null && !categoryFilter.contains(item.getCategory())) {
                    continue;
                }

                addItemSprite(id, item);

                // The first sprite shown becomes the selection only when nothing is selected yet.
                if ((int) selectedItemRef[0] == -1) {
                    selectedItemRef[0] = id;
                }
            }

            // Nothing shown and nothing pending leaves only text to print; otherwise the row is
            // laid out starting at x 392, y 329.
            if (itemSprites.isEmpty() && created.isEmpty()) {
                refreshTabText();
            } else {
                // The row starts at the carousel center, so scroll offsets of 185 pixels per item
                // bring each card to the same spot.
                stage.alignSprites(itemSprites, ITEMS_CENTER_X, 329, 0, 10);

                if (mode == MODE_SELECT) {
                    textPanel.printReplace(selectText, true);
                }
            }
            updateScrollRange();

            return created;
        } catch (ItemShopFrameException e) {
            // Callers add this set to others and send it with requestItems.
            return null;
        }
    }

    private final void addItemSprite(Integer id, ShopItemRecord item) {
        // The "Item:" prefix is what mouseMoved, updateItems and actionPerformed look for in
        // sprite ids and commands.
        String name = "Item:" + id;
        // The sprite gets the shared selection array, so a change made through selectedItemRef
        // reaches every card.
        Sprite sprite = new ShopItemSprite(2, name, item, selectedItemRef, server);
        sprite.setGroupID("ITEMS");
        sprite.setMouseCursor(HAND_CURSOR);
        itemSprites.add(sprite);
        stage.addSprite(sprite);

        // In select mode each card gets a button below it whose command is selectCommandPrefix
        // plus the id; grouping it under the card makes it move with the carousel.
        if (mode == MODE_SELECT) {
            ButtonSprite btn = new ButtonSprite(600, "btn" + name, "bluebutton-s",
                    "bluebutton-s_hover", 40, 0, "Ausw\u00e4hlen", 15, Color.WHITE, null,
                    selectCommandPrefix + id);
            btn.addAnimationStep(new AnimationStep(0, 30));
            btn.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btn.setAttachmentPoint(AlignmentPoint.BOTTOM);
            btn.setAlignmentPoint(AlignmentPoint.TOP);
            btn.setSize(150, -1);
            btn.setGroupID(name);
            stage.addSprite(btn);
        }
    }

    private final Set<Integer> addNewItemSprites(List<Integer> newItemIds) {
        try {
            // Removes the old cards together with the item sprites inside them, as showItems
            // does.
            stage.removeSpritesOfGroupRecursive("ITEMS");
            // An empty ITEMS group is created again under ALL to receive the new cards.
            stage.addGroup("ITEMS", "ALL");
            stage.getSprite("ITEMS").addAnimationStep(new AnimationStep(0, 0));// ensures some animation

            Set<Integer> created = new HashSet<>();
            this.newItemIds = newItemIds;

            if (newItemIds.size() > 0) {
                // add new items
                int layer = newItemIds.size() + 1;
                List<Sprite> boxes = new ArrayList<>();
                for (Integer id : newItemIds) {
                    ShopItemRecord item = itemCache.get(id);
                    if (item == null) {
                        item = new ShopItemRecord(id);
                        itemCache.put(id, item);
                        created.add(id);
                    }

                    // A white 175 by 200 box with 14-pixel rounded corners; the item sprite is
                    // grouped under it so the two move as a pair.
                    Sprite parent = new RoundedBoxSprite(layer - 1, "ItemNewWhite:" + id,
                            Color.WHITE,
                            new RoundRectangle2D.Float(0.0F, 0.0F, 175.0F, 200.0F, 14.0F, 14.0F));
                    parent.setGroupID("ITEMS");
                    boxes.add(parent);
                    stage.addSprite(parent);

                    Sprite sprite = new ShopItemSprite(layer--, "Item:" + id, item, selectedItemRef,
                            server);
                    sprite.setGroupID("ItemNewWhite:" + id);
                    // The item sits at offset 0,0 inside its box; the focus animations move it
                    // away from that point and back.
                    sprite.addAnimationStep(new AnimationStep(0, 0));
                    sprite.setMouseCursor(HAND_CURSOR);
                    stage.addSprite(sprite);
                }

                // align new item sprite pair
                stage.alignSprites(boxes, 18 + boxes.get(0).getWidth() / 2, 395, 0, -boxes.get(0).getWidth() / 2);
            }

            return created;
        } catch (ItemShopFrameException ex) {
            return null;
        }
    }

    /**
     * Animates the boxes back to their row positions over animationDuration; with reset, the item
     * sprites inside are also put back at offset 0,0.
     */
    private final void alignNewItems(int animationDuration, boolean reset) {
        if (newItemIds.size() > 0) {
            List<Sprite> boxes = new ArrayList<>();
            for (Integer id : newItemIds) {
                Sprite parent = stage.getSprite("ItemNewWhite:" + id);
                parent.cancelAnimationSteps();
                boxes.add(parent);

                if (reset) {
                    Sprite sprite = stage.getSprite("Item:" + id);
                    sprite.cancelAnimationSteps();
                    sprite.addAnimationStep(new AnimationStep(0, 0));
                }
            }
            stage.alignSprites(boxes, 18 + boxes.get(0).getWidth() / 2, 395, 0, -boxes.get(0).getWidth() / 2,
                    animationDuration);
        }
    }

    /**
     * Recommended-row counterpart of alignNewItems, using the ItemRec names and a row that starts
     * at x 410.
     */
    private final void alignRecommendedItems(int animationDuration, boolean reset) {
        try {
            if (recommendedItemIds.size() > 0) {
                List<Sprite> boxes = new ArrayList<>();
                for (Integer id : recommendedItemIds) {
                    Sprite parent = stage.getSprite("ItemRecWhite:" + id);
                    parent.cancelAnimationSteps();
                    boxes.add(parent);

                    if (reset) {
                        Sprite sprite = stage.getSprite("ItemRec:" + id);
                        sprite.cancelAnimationSteps();
                        sprite.addAnimationStep(new AnimationStep(0, 0));
                    }
                }
                stage.alignSprites(boxes, 410 + boxes.get(0).getWidth() / 2, 395, 0, -boxes.get(0).getWidth() / 2,
                        animationDuration);
            }
        } catch (ItemShopFrameException ex) {
        }
    }

    /**
     * Builds the recommended row in the same way as addNewItemSprites, to the right of the new
     * items, and returns the ids that still need data.
     */
    private final Set<Integer> addRecommendedItemSprites(List<Integer> recommendedItemIds) {
        try {
            Set<Integer> created = new HashSet<>();
            this.recommendedItemIds = recommendedItemIds;

            if (recommendedItemIds.size() > 0) {
                int layer = recommendedItemIds.size() + 1;
                List<Sprite> boxes = new ArrayList<>();
                for (Integer id : recommendedItemIds) {
                    ShopItemRecord item = itemCache.get(id);
                    if (item == null) {
                        item = new ShopItemRecord(id);
                        itemCache.put(id, item);
                        created.add(id);
                    }

                    Sprite parent = new RoundedBoxSprite(layer - 1, "ItemRecWhite:" + id,
                            Color.WHITE,
                            new RoundRectangle2D.Float(0.0F, 0.0F, 175.0F, 200.0F, 14.0F, 14.0F));
                    parent.setGroupID("ITEMS");
                    boxes.add(parent);
                    stage.addSprite(parent);

                    // These cards share hoveredRecRef instead of selectedItemRef, so their hover
                    // state is separate from the new-item row.
                    Sprite sprite = new ShopItemSprite(layer--, "ItemRec:" + id, item, hoveredRecRef,
                            server);
                    sprite.setGroupID("ItemRecWhite:" + id);
                    sprite.addAnimationStep(new AnimationStep(0, 0));
                    sprite.setMouseCursor(HAND_CURSOR);
                    stage.addSprite(sprite);
                }
                stage.alignSprites(boxes, 410 + boxes.get(0).getWidth() / 2, 395, 0, -boxes.get(0).getWidth() / 2);

            }
            return created;
        } catch (ItemShopFrameException ex) {
            return null;
        }
    }

    /**
     * Builds the complete shop layout.
     * @param logoImage logo path
     * @param shopTitle title text shown in the header
     * @param buttonList header button definitions
     * @param mainTabList recursive main tab model
     * @param userImage avatar path, may be {@code null}
     * @param statusText shared status panel text
     */
    private final void setupShop(String logoImage, String shopTitle, List<TabButtonData> buttonList,
            List<ShopTreeNode> mainTabList, String userImage, TextPanelText statusText) {

        // The header comes first; setupMainTabs then builds the tabs and, through showSubTabs, the
        // items, which print into textPanel.
        setupHeader(logoImage, shopTitle, buttonList, userImage, statusText);

        /* Item description */
        if (textPanel == null) {
            textPanel = new TextPanel((GroupChat) server, 5, 50, true, true, true);

			textPanel.setFont(FontLoader.getFont(true, false, statusText.fontSize));
			textPanel.setLinkHighlightColor(Color.RED);
			getContentPane().add(textPanel.schieber.getComponent());
        }
        // The text color follows each header's status text style.
        textPanel.setStandardTextColor(statusText.color);
        textPanel.clear();

        /* Main Tabs */
        setupMainTabs(mainTabList);

        /* Text panel sprite for item descriptions and selection dialog */
		TextPanelSprite textPanelSprite = new TextPanelSprite(1, server, "TextPanel",
				757, TEXT_PANEL_HEIGHT, textPanel);
        textPanelSprite.setGroupID("MainTabs");
        // Positions are given as centers: 14 + 757/2 = 392 and 140 + 440/2 = 360.
        textPanelSprite.addAnimationStep(new AnimationStep(TEXT_PANEL_X + textPanelSprite.getWidth() / 2, TEXT_PANEL_Y + textPanelSprite.getHeight() / 2));
        stage.addSprite(textPanelSprite);
    }

    /**
     * Creates the shared header block, including logo, title, avatar, user
     * status and visible tab buttons.
     */
    private final void setupHeader(String logoImage, String shopTitle, List<TabButtonData> buttonList,
            String userImage, TextPanelText statusText) {
        try {
            // The header box fills the stage width and is drawn on the lowest layer.
            Sprite box =
                    new HeaderSprite(0, "TopBox", CONTENT_WIDTH, HEADER_HEIGHT, ImageBox.getInstance("windowheader"));
            box.setGroupID("ALL");
            // Centered on the box, then shifted down by 9 pixels.
            box.addAnimationStep(new AnimationStep(box.getWidth() / 2, box.getHeight() / 2 + 9));
            stage.addSprite(box);
            // Add logo
            KImage img = server.getImage("pics/" + logoImage);
            Sprite logo = new ImageSprite(1, img, null, null, null);
            logo.setGroupID("TopBox");
            logo.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
            logo.addAnimationStep(new AnimationStep(41, 23));
            stage.addSprite(logo);
            // With logo reload enabled, clicking the logo sends the "reload" command to
            // actionPerformed.
            if (FontLoader.logoReloadEnabled) logo.setClickFunction("reload");

            Sprite title = new TextLabelSprite(1, shopTitle, 20, 1);
            title.setGroupID("TopBox");
            title.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            title.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
            title.addAnimationStep(new AnimationStep(TITLE_X, TITLE_Y));
            stage.addSprite(title);

			headSprites = new ArrayList<>();
			// A new status panel is built on each header load, and the header sprite lists refer
			// to this new one.
			userStatusPanel = new TextPanel((GroupChat) server, 1, 20, true, true, true);
			userStatusPanel.setFont(FontLoader.getFont(true, false, statusText.fontSize));
            userStatusPanel.setStandardTextColor(statusText.color);
            // The panel is laid out at a fixed 500 by 500 so that getTextWidth returns the
            // measured width of the status text before the sprite is sized.
            userStatusPanel.inhalt.atLeastOncePainted = true;
            userStatusPanel.inhalt.reDoLayout(true);
            userStatusPanel.forceSize(500, 500);
            userStatusPanel.setBounds(0, 0, 500, 500);
            userStatusPanel.inhalt.setBounds(0, 0, 500, 500);
            userStatusPanel.print(statusText.text);
            final int textWidth = userStatusPanel.inhalt.getTextWidth();

            TextPanelSprite userStatusTextPanelSprite =
                    new TextPanelSprite(1, server, "UserstatsTextPanel", textWidth + 100, 20, userStatusPanel);
            userStatusTextPanelSprite.setGroupID("TopBox");
            userStatusTextPanelSprite.setChangeListener(this);
            stage.addSprite(userStatusTextPanelSprite);
            headSprites.add(userStatusTextPanelSprite);

            ThreePartBackgroundSprite backgroundSprite =
                    new ThreePartBackgroundSprite(1, "UserStatusBackground", userStatsImages, textWidth + 8, 27);
            backgroundSprite.setGroupID("TopBox");
            stage.addSprite(backgroundSprite);
            headSprites.add(backgroundSprite);

            if (userImage != null) {
                KImage i = server.getImage("pics/" + userImage);
                Sprite userImageSprite =
                        new BorderedImageSprite(1, "UserImage", i, USER_IMAGE_SIZE, USER_IMAGE_SIZE);
                userImageSprite.setGroupID("TopBox");
                stage.addSprite(userImageSprite);
                headSprites.add(userImageSprite);
            }

            // A list with exactly one button draws no buttons; otherwise they are appended from
            // last to first after the status sprites.
            if (buttonList.size() != 1) {
                for (int i = buttonList.size() - 1; i >= 0; i--) {
                    TabSprite button = new TabSprite(
                            1, "Button:" + buttonList.get(i).tabId,
                            buttonList.get(i).text, 33, buttonList.get(i).fontSize,
                            buttonList.get(i).selected, (int) (FONT_SIZE_BASE
                                    * ((buttonList.get(i).text.equals("Kategorie")) ? 1.5 : 2.0)),
                            Color.BLACK, null,
                            headButtonImages, headPressedImages,
                            headHoverImages, null);
                    button.setGroupID("TopBox");
                    styleTab(button);
                    stage.addSprite(button);
                    headSprites.add(button);
                }
            }
            // The row is placed around x 392, with y = -25 plus half the first sprite's height and
            // a spacing value of 3.
            stage.alignSprites(headSprites, ITEMS_CENTER_X, -25 + headSprites.get(0).getHeight() / 2, 1, 3);
        } catch (ItemShopFrameException ex) {
        }
    }

    /**
     * Renders the visible main tab stacks and the active sub tab row.
     * @param mainTabList model tree for the current shop
     */
    private final void setupMainTabs(List<ShopTreeNode> mainTabList) {
        // Main tabs get their own group under ALL, which holds the text panel sprite as well.
        stage.addGroup("MainTabs", "ALL");
        stage.getSprite("MainTabs").addAnimationStep(new AnimationStep(0, 0));// ensures some animation
        TabSprite.loadImages(server);
        List<Sprite> leftTabs = new ArrayList<>();
        List<Sprite> rightTabs = new ArrayList<>();
        int leftWidth = 0, rightWidth = 0;

        for (ShopTreeNode tab : mainTabList) {
            TabSprite mainTab =
                    new TabSprite(2,
                            "Tab:" + tab.tabId, tab.caption, MAIN_TAB_HEIGHT, tab.fontSize, tab.selected,
                            20, new Color(0, 0, 249),
                            null, loadImageArray(tab.getNormalImages()),
                            loadImageArray(tab.getActiveImages()),
                            loadImageArray(tab.getHoverImages()), tab);

            mainTab.setGroupID("MainTabs");
            styleTab(mainTab);
            stage.addSprite(mainTab);

            // An alignment of 0 puts a tab in the left group, any other value in the right group;
            // the widths are summed to size the filler line.
            if (tab.alignment == 0) {
                leftTabs.add(mainTab);
                leftWidth += mainTab.getWidth();
            } else {
                rightTabs.add(mainTab);
                rightWidth += mainTab.getWidth();
            }

            // The selected tab becomes active and its sub tabs and items are built at once; if
            // several tabs are marked selected, the last one wins.
            if (tab.selected) {
                activeMainTab = tab;
                showSubTabs(tab);
            }
        }
        // Tab Line
        Sprite line = new ThreePartBackgroundSprite(2, "MaintabLine", new KImage[] { lineImages[1], lineImages[1],
                rightTabs.isEmpty() ? lineImages[2] : lineImages[1] },
                MAIN_TAB_LINE_WIDTH - (leftWidth + rightWidth), MAIN_TAB_HEIGHT);
        line.setGroupID("MainTabs");
        stage.addSprite(line);
        // The filler joins the left group after the tabs, so it is laid out in the gap between the
        // left and right tabs.
        leftTabs.add(line);
        if (!leftTabs.isEmpty()) {
            // The left row starts at x 24: the first sprite's center is 24 plus half its width, at
            // y 88.
            stage.alignSprites(leftTabs, TAB_LEFT_X + leftTabs.get(0).getWidth() / 2, 88, 0, 0);
        }
        if (!rightTabs.isEmpty()) {
            // The right row is anchored at x 772 minus half the width of its last sprite and is
            // laid out with direction 1.
            stage.alignSprites(rightTabs,
                    772 - (rightTabs.get(rightTabs.size() - 1).getWidth() / 2),
                    88, 1, 0);
        }

        // Left Line
        Sprite line2 = new ImageSprite(0, "lineL", lineImages[0]);
        line2.setGroupID("MainTabs");
        line2.setAlignmentPoint(AlignmentPoint.RIGHT);
        line2.addAnimationStep(new AnimationStep(TAB_LEFT_X, 88));
        stage.addSprite(line2);
    }

    /**
     * Applies the shared hover and click behavior used by all tab sprites.
     */
    private final void styleTab(TabSprite tab) {
        tab.setHoverColor(Color.RED);
        tab.setMouseCursor(HAND_CURSOR);
        // Minimum width and padding apply only to tabs drawn with images.
        if (tab.getImages() != null) {
            tab.setMinWidth(60);
            tab.setPadding(10);
        }
    }

    /**
     * Loads a multi-state image array from resource paths.
     * @param paths resource paths or {@code null}
     * @return loaded image array or {@code null}
     */
    private final KImage[] loadImageArray(String[] paths) {
        // Fewer than three paths give null, so the tab is drawn without images, and styleTab then
        // skips its minimum width and padding.
        if (paths == null || paths.length < 3) {
            return null;
        }
        KImage[] result = new KImage[paths.length];
        for (int i = 0; i < paths.length; i++) {
            result[i] = server.getImage("pics/" + paths[i]);
        }
        return result;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        try {
            if (mode == MODE_MYSHOP) {
                return;
            }
        } catch (ItemShopFrameException ex) {
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        try {
            // A drag may start only in shop or select mode, with the left button, at y 229 or
            // lower; the upper bound 629 lies below the 565-pixel stage.
            if ((mode == MODE_SHOP || mode == MODE_SELECT) && (e.getButton() == MouseEvent.BUTTON1
                    && e.getY() >= ITEMS_TOP_Y && e.getY() <= 629)) {
                dragging = true;
            }
        } catch (ItemShopFrameException ex) {
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // mouseDragged sets scrollingProgrammatically, and while it is set item clicks are
        // ignored; the flag is cleared here when the drag ends.
        if (e.getButton() == MouseEvent.BUTTON1 && dragging) {
            dragging = false;
            scrollingProgrammatically = false;
        }
    }

    /**
     * Animates the item carousel so the requested item becomes visible.
     * @param index index of item
     */
    private final void scrollToItem(int index) {
        // For index 3 the offset is -(30 + 525) = -555, reached with a 500 ms animation.
        scrollOffset = -(index * SCROLL_STEP + index * 175);
        AnimationStep step = new AnimationStep(500, scrollOffset, 0, 1.0F, 0.0F, -1, false);
        Sprite s = stage.getSprite("ITEMS");
        // The animation is replaced only when the target differs, so repeated calls for the same
        // item do not restart it.
        if (s != null && s.lastAnimationStep().looksDifferentTo(step)) {
            s.cancelAnimationSteps();
            s.addAnimationStep(step);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        try {
            if (dragging && itemSprites.size() > 0) {
                // Moving the pointer from x 300 to x 280 gives a delta of 20, so scrollOffset
                // drops by 20 and the row follows the pointer.
                scrollOffset -= lastMouseX - e.getX();

                // 0 is the right limit, where the first item is in place.
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }

                // getMaximum() / 10 - 1 is the index of the last item; for 5 items the left limit
                // is -4 * 185 = -740.
                if (scrollOffset < -(scrollBar.getMaximum() / SCROLL_STEP - 1) * 185) {
                    scrollOffset = -(scrollBar.getMaximum() / SCROLL_STEP - 1) * 185;
                }
                // Converts the offset back to the scrollbar scale: an offset of -370 gives 3700 /
                // 185 = 20.
                int sortIndex = -scrollOffset * SCROLL_STEP / 185;

                // This fires adjustmentValueChanged; once the flag below is set, that handler
                // stores no sort index and starts no animation, and the direct step added next
                // replaces any step it did add.
                scrollBar.setValue(sortIndex);
                Sprite s = stage.getSprite("ITEMS");
                s.cancelAnimationSteps();
                s.addAnimationStep(new AnimationStep(scrollOffset, 0));
                scrollingProgrammatically = true;
                stage.repaint();
            }
            // Updated even when not dragging, so the next drag starts from the current pointer
            // position.
            lastMouseX = e.getX();
        } catch (ItemShopFrameException ex) {
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        try {
            // Nothing happens before the first shop page has created the text panel.
            if (textPanel == null) {
                return;
            }
            // Only the first sprite at the pointer is examined.
            Vector<Sprite> spritesVector = stage.getSpritesAtWithSomeClick(e.getX(), e.getY());
            if (spritesVector.size() > 0) {
                Sprite s = spritesVector.get(0);
                if (s != null) {
                    String spriteId = s.getID();
                    if (spriteId != null) {
                        // "Item:42" splits into id 42; hovering a card selects it and clears the
                        // recommended hover.
                        if (spriteId.startsWith("Item:")) {
                            this.selectedItemRef[0] = Integer.parseInt(spriteId.split(":")[1]);
                            this.hoveredRecRef[0] = -1;

                            if (mode == MODE_SHOP) {
                                textPanel.printReplace(((ShopItemSprite) s).getItem().getDescription(), true);
                            } else if (mode == MODE_MYSHOP) {
                                highlightNewItem(s);
                            }

                            return;
                        } else if (spriteId.startsWith("ItemRec:")) {
                            this.hoveredRecRef[0] = Integer.parseInt(spriteId.split(":")[1]);
                            this.selectedItemRef[0] = -1;

                            alignNewItems(200, true);
                            highlightRecommended(s);

                            return;
                        }
                    }
                }
            }

            // The pointer is over no card, so both shared references are cleared.
            this.selectedItemRef[0] = -1;
            this.hoveredRecRef[0] = -1;

            // In shop mode the selection is taken again from the scrollbar, which also prints that
            // item's description.
            if (mode == MODE_SHOP) {
                updateSelectedItem();
            } else if (mode == MODE_MYSHOP && lastFocusIndex != -1) {
                lastFocusIndex = -1;
                alignNewItems(200, true);
                alignRecommendedItems(200, true);
            }
        } finally {
            // Runs on every return path, including the early ones.
            lastMouseX = e.getX();
        }
    }

    /**
     * Moves the recommendation carousel so the hovered card is promoted to the
     * focused position.
     * @param s hovered or focused recommendation sprite
     */
    private final void highlightRecommended(Sprite s) {
        try {
            int level = 50;
            // index is the card's position in recommendedItemIds; positions 0, 1 and 2 have
            // branches below, and cards from position 3 on change nothing.
            int index = recommendedItemIds.indexOf(((ShopItemSprite) s).getItem().itemId);

            ShopItemRecord item = itemCache.get(recommendedItemIds.get(index));
            Sprite item1 = stage.getSprite("ItemRec:" + item.itemId);

            // For index 1 the other neighbor is index 2, and for index 2 it is index 1; that card
            // exists only when the list is longer than 2 or 1 respectively.
            if (index == 1 || index == 2) {
                item1.cancelAnimationSteps();
                item1.addAnimationStep(new AnimationStep(0, 0));

                Sprite item2 = null;
                Sprite itembox2 = null;
                if (recommendedItemIds.size() <= (index == 1 ? 2 : 1)) {
                    itembox2 = null;
                    item2 = null;
                } else {
                    ShopItemRecord itemSecondLeft = itemCache.get(recommendedItemIds.get(index == 1 ? 2 : 1));
                    itembox2 = stage.getSprite("ItemRecWhite:" + itemSecondLeft.itemId);
                    item2 = stage.getSprite("ItemRec:" + itemSecondLeft.itemId);
                }

                ShopItemRecord itemLeft = itemCache.get(recommendedItemIds.get(0));
                Sprite itembox0 = stage.getSprite("ItemRecWhite:" + itemLeft.itemId);
                Sprite item0 = stage.getSprite("ItemRec:" + itemLeft.itemId);

                // The animation runs only when the focus moves to a different card id.
                if ((lastFocusIndex == -1 || lastFocusIndex != (int) hoveredRecRef[0])) {
                    if (itembox2 != null) {
                        itembox2.cancelAnimationSteps();
                        item2.cancelAnimationSteps();
                        // The neighbor's and the first card's item sprites go back to offset 0,0
                        // inside their boxes over 500 ms.
                        item2.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                    }

                    if (itembox0 != null) {
                        itembox0.cancelAnimationSteps();
                        item0.cancelAnimationSteps();
                        item0.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                    }

                    // The boxes are aligned first, so their last animation step holds the row
                    // position that animateRowShift offsets.
                    alignRecommendedItems(200, false);

                    animateRowShift(itembox2, itembox0, index);

                    lastFocusIndex = (int) hoveredRecRef[0];
                }
            } else if (index == 0 && (lastFocusIndex == -1 || lastFocusIndex != (int) hoveredRecRef[0])) {
                item1.cancelAnimationSteps();
                item1.addAnimationStep(new AnimationStep(0, 0));

                Sprite item2 = null;
                Sprite itembox2 = null;
                if (recommendedItemIds.size() > 1) {
                    itembox2 = stage.getSprite("ItemRecWhite:" + recommendedItemIds.get(1));
                    item2 = stage.getSprite("ItemRec:" + recommendedItemIds.get(1));
                    if (itembox2 != null) {
                        itembox2.cancelAnimationSteps();
                        item2.cancelAnimationSteps();
                        item2.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                    }
                }

                Sprite item3 = null;
                Sprite itembox3 = null;
                if (recommendedItemIds.size() > 2) {
                    itembox3 = stage.getSprite("ItemRecWhite:" + recommendedItemIds.get(2));
                    item3 = stage.getSprite("ItemRec:" + recommendedItemIds.get(2));

                    if (itembox3 != null) {
                        itembox3.cancelAnimationSteps();
                        item3.cancelAnimationSteps();
                        item3.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                    }
                }

                alignRecommendedItems(200, false);
                lastFocusIndex = (int) hoveredRecRef[0];
            }
        } catch (ItemShopFrameException ex) {
        }
    }

    /**
     * Animates the new item carousel so the hovered record becomes the focused card.
     * @param s hovered sprite
     */
    private final void highlightNewItem(Sprite s) {
        int level = 50;
        // index is the card's position in newItemIds; only positions 0 to 2 are handled, as for
        // the recommended row.
        int index = newItemIds.indexOf(((ShopItemSprite) s).getItem().itemId);

        ShopItemRecord item = itemCache.get(newItemIds.get(index));
        Sprite item1 = stage.getSprite("Item:" + item.itemId);

        if (index == 1 || index == 2) {
            Sprite item0 = null;
            Sprite itembox0 = null;

            item1.cancelAnimationSteps();
            item1.addAnimationStep(new AnimationStep(0, 0));

            // With index 1 the neighbor is at position 2, with index 2 at position 1; the neighbor
            // is left null when the list is too short.
            if (newItemIds.size() <= (index == 1 ? 2 : 1)) {
                itembox0 = null;
                item0 = null;
            } else {
                ShopItemRecord item0Obj = itemCache.get(newItemIds.get(index == 1 ? 2 : 1));
                itembox0 = stage.getSprite("ItemNewWhite:" + item0Obj.itemId);
                item0 = stage.getSprite("Item:" + item0Obj.itemId);
            }

            ShopItemRecord item2Obj = itemCache.get(newItemIds.get(0));
            Sprite itembox2 = stage.getSprite("ItemNewWhite:" + item2Obj.itemId);
            Sprite item2 = stage.getSprite("Item:" + item2Obj.itemId);

            if ((lastFocusIndex == -1 || lastFocusIndex != (int) selectedItemRef[0])) {
                if (itembox0 != null) {
                    itembox0.cancelAnimationSteps();
                    item0.cancelAnimationSteps();
                    item0.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                }

                if (itembox2 != null) {
                    itembox2.cancelAnimationSteps();
                    item2.cancelAnimationSteps();
                    item2.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                }

                // The row is aligned before the shift so that animateRowShift offsets the aligned
                // positions.
                alignNewItems(200, false);

                // The neighbor box comes first and the first card's box second, matching the
                // parameter order of animateRowShift.
                animateRowShift(itembox0, itembox2, index);

                lastFocusIndex = (int) selectedItemRef[0];
            }
        } else if (index == 0 && (lastFocusIndex == -1 || lastFocusIndex != (int) selectedItemRef[0])) {
            item1.cancelAnimationSteps();
            item1.addAnimationStep(new AnimationStep(0, 0));

            Sprite item2 = null;
            Sprite itembox2 = null;
            if (newItemIds.size() > 1) {
                itembox2 = stage.getSprite("ItemNewWhite:" + newItemIds.get(1));
                item2 = stage.getSprite("Item:" + newItemIds.get(1));

                if (itembox2 != null) {
                    itembox2.cancelAnimationSteps();
                    item2.cancelAnimationSteps();
                    item2.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                }
            }

            Sprite item3 = null;
            Sprite itembox3 = null;
            if (newItemIds.size() > 2) {
                itembox3 = stage.getSprite("ItemNewWhite:" + newItemIds.get(2));
                item3 = stage.getSprite("Item:" + newItemIds.get(2));

                if (itembox3 != null) {
                    itembox3.cancelAnimationSteps();
                    item3.cancelAnimationSteps();
                    item3.addAnimationStep(new AnimationStep(500, 0, 0, 1.0F, 0.0F, level, false));
                }
            }

            // After the boxes are aligned, cards 1 and 2 get a further 500 ms step that keeps
            // their position and passes -128 as the sixth step argument.
            alignNewItems(200, false);

            if (itembox2 != null) {
                AnimationStep lastStep = itembox2.lastAnimationStep();
                itembox2.addAnimationStep(new AnimationStep(500, lastStep.x, lastStep.y, 1.0F,
                        0.0F, -128, false));
            }

            if (itembox3 != null) {
                AnimationStep lastStep = itembox3.lastAnimationStep();
                itembox3.addAnimationStep(new AnimationStep(500, lastStep.x, lastStep.y, 1.0F,
                        0.0F, -128, false));
            }
            lastFocusIndex = (int) selectedItemRef[0];
        }
    }

    /**
     * Moves the two neighboring carousel entries aside of the focused card.
     * @param box1 neighbor box
     * @param box2 first box of the row
     * @param focusIndex index of the focused card, selects the direction of the shifts
     */
    private final void animateRowShift(Sprite box1, Sprite box2, int focusIndex) {
        // Every step is offset from the same lastStep, so the four steps overshoot and settle
        // instead of adding up: the neighbor goes to +112, then +104, +109 and finally +107.
        int duration = 500;
        int plane = -1;

        if (box1 != null) {
            AnimationStep lastStep = box1.lastAnimationStep();
            // The neighbor moves right for a focus index of 0 or 1 and left for 2; for focus 2 it
            // ends 107 pixels to the left.
            box1.addAnimationStep(new AnimationStep(duration, lastStep.x + 112 * ((focusIndex == 0) ? 1 : ((focusIndex == 1) ? 1 : -1)),
                    lastStep.y, 1.0F, 0.0F, plane, false));
            box1.addAnimationStep(new AnimationStep(200, lastStep.x + 104 * ((focusIndex == 0) ? 1 : ((focusIndex == 1) ? 1 : -1)),
                    lastStep.y, 1.0F, 0.0F, plane, false));
            box1.addAnimationStep(new AnimationStep(150, lastStep.x + 109 * ((focusIndex == 0) ? 1 : ((focusIndex == 1) ? 1 : -1)),
                    lastStep.y, 1.0F, 0.0F, plane, false));
            box1.addAnimationStep(new AnimationStep(100, lastStep.x + 107 * ((focusIndex == 0) ? 1 : ((focusIndex == 1) ? 1 : -1)),
                    lastStep.y, 1.0F, 0.0F, plane, false));
        }

        if (box2 != null) {
            AnimationStep lastStep = box2.lastAnimationStep();
            // The first box moves right by 35 in the end for focus 0, left by 107 for focus 1 and
            // left by 35 for focus 2, each with the same overshoot pattern.
            box2.addAnimationStep(new AnimationStep(duration, lastStep.x - ((focusIndex == 0) ? -40 : ((focusIndex == 1) ? 112 : 40)), lastStep.y,
                    1.0F, 0.0F, plane, false));
            box2.addAnimationStep(new AnimationStep(200, lastStep.x - ((focusIndex == 0) ? -32 : ((focusIndex == 1) ? 104 : 32)), lastStep.y,
                    1.0F, 0.0F, plane, false));
            box2.addAnimationStep(new AnimationStep(150, lastStep.x - ((focusIndex == 0) ? -37 : ((focusIndex == 1) ? 109 : 37)), lastStep.y,
                    1.0F, 0.0F, plane, false));
            box2.addAnimationStep(new AnimationStep(100, lastStep.x - ((focusIndex == 0) ? -35 : ((focusIndex == 1) ? 107 : 35)), lastStep.y,
                    1.0F, 0.0F, plane, false));
        }
    }

    /**
     * Returns true for the shop page and update protocols it handled, false for the select-mode
     * protocols and for unknown types; an exception is printed and counted as handled.
     */
    public boolean handleProtocol(Protocol p) {
        // Records of another user are not kept: a nick change empties the cache before anything is
        // built.
        if (!nick.equals(server.getNick())) {
            nick = server.getNick();
            itemCache.clear();
        }

        // pause the painting while building new stage
        stage.pausePainting(5000);
        // Set to false only when a page protocol changes the mode; the finally block resizes the
        // window only in that case.
        boolean modeUnchanged = true;

        // The scrollbar and its component are captured before the branches run; the referrals
        // branch captures them again once its header has created the text panel, and the finally
        // block uses them.
        TextPanelScrollbar textPanelSchieber = null;
        Component schieberComp = null;
        if (textPanel != null) {
            textPanelSchieber = textPanel.schieber;
            schieberComp = textPanelSchieber.getComponent();
        }

        try {
            if (p.isType("SHOP_VIEW")) {
                setTitle(SHOP_TITLE);

                // The shop view is never the user's own shop, whatever mode the frame was in.
                if (mode != MODE_SHOP) {
                    mode = MODE_SHOP;
                    modeUnchanged = false;
                }
                ownShop = false;

                // The whole stage is rebuilt from the protocol, so the root group is created again
                // first.
                stage.removeAll();
                stage.addGroup("ALL");
                stage.getSprite("ALL").addAnimationStep(new AnimationStep(0, 0));// ensures some animation

                showShopView(p);

                stage.repaint();

                return true;
            } else if (p.isType("ACTIVATE_SELECTMODE")) {
                // Select mode stores its text, category filter and command prefix before the tab
                // is activated, because showItems reads them.
                selectText = p.getString("TEXT");
                categoryFilter = p.getArray("SI_CATEGORY");
                selectCommandPrefix = "select:" + p.getString("CMD");

                // The mode changes without clearing modeUnchanged, so the window keeps its size.
                mode = MODE_SELECT;

                byte mainTab = p.getByte("TAB_ID");
                // Activating the tab rebuilds the sub tabs and items with the filter and the
                // select buttons.
                boolean tabActivated = activateTab(mainTab);

                if (tabActivated) {
                    GroupChat.debug("itemShop: tabActivated: " + mainTab);
                    scrollBar.setValue(0);
                    textPanel.printReplace(selectText, true);
                    stage.repaint();

                    FontLoader.bringToFront(this);
                } else {
                    GroupChat.debug("itemShop: tab not found: " + mainTab);
                }

                return false;
            } else if (p.isType("DEACTIVATE_SELECTMODE")) {
                deactivateSelectMode(p.getByte("TAB_ID"));
                return false;
            } else if (p.isType("SHOP_MYSHOP_ITEM")) {
                setTitle("Career Credits Shop, Nickname: " + server.getNick());
                // Cleared before the rebuild; showItems then selects the first item of the active
                // sub tab.
                selectedItemRef[0] = -1;

                if (mode != MODE_SHOP) {
                    mode = MODE_SHOP;
                    modeUnchanged = false;
                }
                // A shop view opened as the user's own shop; tab clicks then go to the server as
                // SHOP_CALL_OTHER.
                ownShop = true;

                stage.removeAll();
                stage.addGroup("ALL");
                stage.getSprite("ALL").addAnimationStep(new AnimationStep(0, 0));// ensures some animation

                showShopView(p);

                stage.repaint();

                return true;
            } else if (p.isType("SHOP_MYSHOP")) {
                setTitle("Career Credits Shop, Nickname: " + server.getNick());
                selectedItemRef[0] = -1;

                // ownShop is reset only when the mode actually changes.
                if (mode != MODE_MYSHOP) {
                    mode = MODE_MYSHOP;
                    ownShop = false;
                    modeUnchanged = false;
                }

                stage.removeAll();
                stage.addGroup("ALL");
                stage.getSprite("ALL").addAnimationStep(new AnimationStep(0, 0));// ensures some animation

                showMyShop(p);

                stage.repaint();

                return true;
            } else if (p.isType("SHOP_REFERRALS")) {
                setTitle("Career Credits Shop, Nickname: " + server.getNick());

                if (mode != MODE_REFERRALS) {
                    mode = MODE_REFERRALS;
                    ownShop = false;
                    modeUnchanged = false;
                }

                stage.removeAll();
                stage.addGroup("ALL");
                stage.getSprite("ALL").addAnimationStep(new AnimationStep(0, 0));// ensures some animation

                loadShopHeader(p.get("SHOP_HEADER"));
                // The text panel is created by the header when referrals open the window.
                textPanelSchieber = textPanel.schieber;
                schieberComp = textPanelSchieber.getComponent();

                TextPanelText referralsPayments = TextPanelText.getTextPanelText(p
                        .get("REFERRAL_INFOTEXT").get("TEXTPANELTEXT"));

                Sprite textPanelSprite = stage.getSprite("TextPanel");
                // Centers at 12 + half the panel width and 106 + half its height, a few pixels
                // higher and further left than in the shop view.
                textPanelSprite.addAnimationStep(new AnimationStep(SUBTAB_INDENT + textPanelSprite.getWidth() / 2,
                        REFERRAL_TEXT_Y + textPanelSprite.getHeight() / 2));

				// The current scroll position is kept across the refresh unless the protocol asks
				// for a reset.
				int schieberPosition = textPanelSchieber.getValue();
                if (p.getBoolean("RESET_SCROLL_POS")) {
					schieberPosition = 0;
				}
                textPanel.clear();
                textPanel.setStandardTextColor(referralsPayments.color);
				textPanel.setFont(FontLoader.getFont(false, false, referralsPayments.fontSize));
				textPanel.print(referralsPayments.text);
                stage.repaint();

				// Scrolling is applied after the new text is printed, so the position refers to
				// the new content.
				textPanel.scrollTo(schieberPosition);

                return true;
            } else if (p.isType("UPDATE_SHOP_USERSTATUS")) {
                TextPanelText statusText = TextPanelText
                        .getTextPanelText(p.get("SHOP_USERSTATUS").get("TEXTPANELTEXT"));
                // Only the text is replaced here; stateChanged resizes the status sprite and its
                // background when the sprite reports a change.
                userStatusPanel.clear();
                userStatusPanel.print(statusText.text);
                return true;

            } else if (p.isType("SHOP_CLEAR_ITEMCACHE")) {
                // After the cache is cleared every id becomes a placeholder again, so the rebuild
                // below requests them all anew.
                itemCache.clear();

                if (mode == MODE_MYSHOP) {
                    // addNewItemSprites removes the whole ITEMS group, so the recommended cards
                    // are built again next.
                    Set<Integer> created = addNewItemSprites(newItemIds);
                    created.addAll(addRecommendedItemSprites(recommendedItemIds));
                    requestItems(created);
                } else if (mode == MODE_SHOP) {
                    showItems(activeSubTab.getIds());
                }

                return true;
            } else if (p.isType("UPDATE_SHOP_ITEM")) {
                updateItems(p);
                return true;
            } else if (p.isType("UPDATE_SHOP_TAB")) {
                // Only top-level main tabs are searched, and the loop stops at the first matching
                // id.
                Protocol shopTab = p.get("SHOP_TAB");
                byte tabID = shopTab.getByte("TAB_ID");
                String text = shopTab.getString("TEXT");

                for (ShopTreeNode mainTab : mainTabs) {
                    if (mainTab.tabId == tabID) {
                        mainTab.setIds(shopTab.getArray("SI_ID"));
                        mainTab.setText(text);
                        if (p.getBoolean("ACTIVATE")) {
                            activateTab(tabID);
                        }
                        break;
                    }
                }
                // FOCUS defaults to false when the protocol does not carry it.
                if (p.getBoolean("FOCUS", false)) {
                    FontLoader.bringToFront(this);
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        } finally {
            stage.resumePainting();
            // Changing into shop mode restores the 611-pixel height that shows the scrollbar;
            // changing into any other mode uses 593 and clears the recommended hover.
            if (mode == MODE_SHOP && !modeUnchanged) {
                setSize(791, 611);
            } else if (!modeUnchanged) {
                setSize(791, 593);
                hoveredRecRef[0] = -1;
            }

            // Referrals also widen the frame by 16 pixels and turn the text panel scrollbar
            // vertical at x 785, next to the stage.
            if (mode == MODE_REFERRALS && !modeUnchanged) {
                setSize(807, 593);
				schieberComp.setSize(16, STAGE_HEIGHT);
				textPanelSchieber.setOrientation(1);
				schieberComp.setLocation(STAGE_WIDTH, 0);
            }
        }
    }

    private final boolean activateTab(byte tabId) {
        try {
            // Only main tab sprites are named "Tab:", so sub tab ids are not found here and give
            // false.
            TabSprite tab = (TabSprite) stage.getSprite("Tab:" + tabId);
            if (tab != null) {
                selectMainTab(tab);
                return true;
            }
            return false;
        } catch (ItemShopFrameException e) {
            return false;
        }
    }

    private final void showMyShop(Protocol p) {
        // The header build creates the text panel that the history is printed into.
        loadShopHeader(p.get("SHOP_HEADER"));
        showPersonalHistory(TextPanelText.getTextPanelText(p
                .get("PERSONAL_HISTORY").get("TEXTPANELTEXT")));
        List<Integer> newIDs = new ArrayList<>();
        // The protocol returns a raw Vector. The elements are expected to be Integer ids.
        for (Integer id : (Vector<Integer>) p.get("NEW_SHOP_ITEMS").getArray("SI_ID")) {
            newIDs.add(id);
        }
        // The new cards are built first; addRecommendedItemSprites does not clear the ITEMS group,
        // so both rows stay.
        Set<Integer> created = addNewItemSprites(newIDs);

        List<Integer> recIDs = new ArrayList<>();
        for (Integer id : (Vector<Integer>) p.get("RECOMMENDED_SHOP_ITEMS").getArray("SI_ID")) {
            recIDs.add(id);
        }
        created.addAll(addRecommendedItemSprites(recIDs));
        // All missing ids of both rows go out in a single request.
        requestItems(created);

        addFadeSprites();
    }

    private final void requestItems(Set<Integer> created) {
        // An empty set sends nothing; otherwise one protocol carries all ids in its SI_ID array.
        if (created.size() > 0) {
            Protocol pro = server.getProtocolTranscoder().newProtocol("SHOP_REQUEST_ITEMS");
            for (Integer id : created) {
                pro.addToArray("SI_ID", id);
            }
            server.put(pro);
        }
    }

    private final void showPersonalHistory(TextPanelText personalHistory) {
        try {
            textPanel.clear();
            Sprite textPanelSprite = stage.getSprite("TextPanel");
            // Centers the panel at 9 + half its width and 132 + half its height, above its
            // shop-view position.
            textPanelSprite.addAnimationStep(new AnimationStep(TEXT_OFFSET_X + textPanelSprite.getWidth() / 2,
                    PERSONAL_TEXT_Y + textPanelSprite.getHeight() / 2));
            textPanel.setFont(FontLoader.getFont(true, false, personalHistory.fontSize));
            textPanel.setStandardTextColor(personalHistory.color);
            textPanel.print(personalHistory.text);
        } catch (ItemShopFrameException e) {
        }
    }

    /**
     * Initializes the normal core shop view from a SHOP_VIEW protocol.
     * @param p shop protocol
     */
    private final void showShopView(Protocol p) {
        try {
            loadShopHeader(p.get("SHOP_HEADER"));
            // During the header build showItems has already set selectedItemRef to the first item
            // of the selected sub tab, so this prints that item unless the main tab has a text.
            showItemDescription((int) selectedItemRef[0]);
        } catch (ItemShopFrameException e) {
        }
    }

    /**
     * Applies updated item information and pushes visual changes into the
     * current carousel and cache, if present.
     * @param p UPDATE_SHOP_ITEM protocol
     */
    private final void updateItems(Protocol p) {
        boolean changed = false;
        // Each SHOP_ITEM entry is parsed into a complete record.
        for (Protocol siProto : (Vector<Protocol>) p.getArray("SHOP_ITEM")) {
            ShopItemRecord item = new ShopItemRecord(siProto, server);
            // categoryFilter is non-null only between ACTIVATE_SELECTMODE and
            // deactivateSelectMode; a matching item that has no card yet gets one.
            if (categoryFilter != null && categoryFilter.contains(item.getCategory())) {
                String spriteName = "Item:" + item.itemId;
                boolean spriteFound = false;
                for (Sprite sprite : itemSprites) {
                    // Cards are matched by their "Item:" id through a linear search over the shown
                    // sprites.
                    if (sprite.getID().equals(spriteName)) {
                        spriteFound = true;
                        break;
                    }
                }
                if (!spriteFound) {
                    addItemSprite(item.itemId, item);
                    changed = true;
                }
            }

            // Cached records are updated in place, so the cards that hold them show the new data;
            // records for ids that are not cached are dropped.
            if (itemCache.containsKey(item.itemId)) {
                itemCache.get(item.itemId).copyFrom(item);
            }
        }

        // The row is realigned and the scroll range recomputed only when cards were added.
        if (changed) {
            stage.alignSprites(itemSprites, ITEMS_CENTER_X, 329, 0, 10);
            updateScrollRange();
        }

        // The tab text belongs to the tab views; my-shop and referrals keep their own text.
        if (mode == MODE_SHOP || mode == MODE_SELECT) {
            refreshTabText();
        }
        // A shop tab without a text shows the selected item's description again.
        if (mode == MODE_SHOP && !itemSprites.isEmpty()) {
            showItemDescription((int) selectedItemRef[0]);
        }
    }

    /**
     * Loads all header content and rebuilds tabs and main tab trees.
     * @param shopHeader SHOP_HEADER protocol
     */
    private final void loadShopHeader(Protocol shopHeader) {
        // logo + title + buttons
        String logoImage = shopHeader.get("LOGO_IMAGE").getString("IMAGE");
        String shopTitle = shopHeader.get("SHOP_TITLE").getString("TEXT");

        Protocol buttons = shopHeader.get("SHOP_BUTTONS");
        List<TabButtonData> buttonList = new ArrayList<>();

        // Replaced on every header load; UPDATE_SHOP_TAB and the tab sprites refer to this list.
        mainTabs = new ArrayList<>();

        // Add buttons
        for (Protocol button : (Vector<Protocol>) buttons.getArray("SHOP_BUTTON")) {
            byte tabID = button.getByte("TAB_ID");
            String mainTabText = button.getString("TEXT");
            byte fontsize = button.getByte("FONTSIZE");
            boolean active = button.getBoolean("SELECTED");

            buttonList.add(new TabButtonData(tabID, mainTabText, fontsize, active));
        }

        // Add main tabs with sub tabs
        for (Protocol tab : (Vector<Protocol>) buttons.getArray("SHOP_MAINTAB")) {
            // parse (sub) tabs recursively
            ShopTreeNode treeElement = parseMainTab(tab.get("SHOP_TAB"));
            mainTabs.add(treeElement);
        }

        // load userstats
        String userImage = shopHeader.get("USER_IMAGE").getString("IMAGE");
        TextPanelText statusText = TextPanelText
                .getTextPanelText(shopHeader.get("SHOP_USERSTATUS")
                        .get("TEXTPANELTEXT"));

        // A header with LOCALE "EN" sets a static flag shared by all item sprites; any other value
        // clears it.
        if (shopHeader.getString("LOCALE").equals("EN")) {
            ShopItemSprite.useUsLocale = true;
        } else {
            ShopItemSprite.useUsLocale = false;
        }

        setupShop(logoImage, shopTitle, buttonList, mainTabs, userImage, statusText);
    }

    private final ShopTreeNode parseMainTab(Protocol protocol) {
        try {
            byte tabID = protocol.getByte("TAB_ID");
            // The ordinal 0 means left-aligned in setupMainTabs and showSubTabs; any other value
            // means right.
            byte alignment = protocol.getConstAsOrdinal("TAB_ALIGNMENT");
            String label = protocol.getString("LABEL");
            byte fontsize = protocol.getByte("FONTSIZE");
            boolean active = protocol.getBoolean("SELECTED");
            String text = protocol.getString("TEXT");

            List<ShopTreeNode> children = new ArrayList<>();
            // Sub tabs are parsed by the same method, so the tree is as deep as the protocol;
            // showSubTabs draws only the children of the active main tab.
            if (protocol.contains("SHOP_SUBTABS")) {
                for (Protocol subTab : (Vector<Protocol>) protocol.get("SHOP_SUBTABS").getArray("SHOP_TAB")) {
                    children.add(parseMainTab(subTab));
                }
            }
            Protocol images = protocol.get("TAB_IMAGES");
            String[] normalImages =
                    (String[]) images.getArray("TAB_IMAGE_NORMAL").toArray(new String[0]);
            String[] activeImages = (String[]) images.getArray("TAB_IMAGE_ACTIVE").toArray(new String[0]);
            String[] hoverImages = (String[]) images.getArray("TAB_IMAGE_HOVER").toArray(new String[0]);

            ShopTreeNode tree = new ShopTreeNode(tabID, alignment, label, fontsize, active, children, text, normalImages, activeImages,
                    hoverImages);
            // Item ids of this tab, which showItems shows when the tab becomes active.
            tree.setIds(protocol.getArray("SI_ID"));

            return tree;
        } catch (ItemShopFrameException e) {
            return null;
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final String cmd = ae.getActionCommand();
        // After "reconnect" the checks below still run, but none of them matches that command.
        if ("reconnect".equals(cmd)) {
            server.reconnect(null);
        }
        if ("reload".equals(cmd)) {
            // A shift-click on the logo disposes the frame before the shop is requested again.
            if ((ae.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
                dispose();
            }
            server.send(null, "/shop");
        } else if (cmd.startsWith("select:")) {
            server.send(null, cmd.substring("select:".length()));
        } else if (cmd.startsWith("send:")) {
            server.send(null, cmd.substring("send:".length()));
        } else if (cmd.startsWith("Item:") && !scrollingProgrammatically) {
            int id = Integer.parseInt(cmd.split(":")[1]);
            Protocol proto = server.getProtocolTranscoder().newProtocol("SHOP_REQUEST_ITEM_DETAILS");
            proto.setInt("SI_ID", id);
            server.put(proto);
        } else if (cmd.startsWith("Tab:")) {
            TabSprite clicked = (TabSprite) ae.getSource();

            if (!clicked.isActive()) {
                selectMainTab(clicked);
            }
            // In my-shop, referrals or the own shop, a tab is loaded from the server: after
            // selectMainTab the active tab is the clicked one, and its id is sent.
            if (mode == MODE_MYSHOP || mode == MODE_REFERRALS || ownShop) {
                Protocol pro = server.getProtocolTranscoder().newProtocol("SHOP_CALL_OTHER");
                pro.setByte("TAB_ID", activeMainTab.tabId);
                server.put(pro);

                if (textPanel != null) {
                    textPanel.clear();
                }
            }
        } else if (cmd.startsWith("SubTab:")) {
            TabSprite clicked = (TabSprite) ae.getSource();

            // Switching sub tabs updates both the node flags and the sprite states; the old sprite
            // is found by its "SubTab:" name.
            if (!clicked.isActive()) {
                clicked.setActive(true);
                ((ShopTreeNode) clicked.getData()).selected = true;
                activeSubTab.selected = false;
                ((TabSprite) stage.getSprite("SubTab:" + activeSubTab.tabId)).setActive(false);
                activeSubTab = (ShopTreeNode) clicked.getData();

                // Add ItemSprites
                showItems(activeSubTab.getIds());
                // Show first description
                showItemDescription((int) selectedItemRef[0]);
            }
        } else if (cmd.startsWith("Button:")) {
            // "Button:2" yields "2"; ids 1 to 3 send fixed shop commands and any other id is
            // ignored.
            String btn = cmd.split(":")[1];
            if (btn.equals("1")) {
                server.send(null, "/shop sid~shopFrameBtn1:shop:categories");
            } else if (btn.equals("2")) {
                server.send(null, "/shop sid~shopFrameBtn2:shop:level");
            } else if (btn.equals("3")) {
                server.send(null, "/shop sid~shopFrameBtn3:shop:myshop");
            }
        }

    }

    /**
     * Switches the active root tab and rebuilds the dependent sub tab stack.
     * @param clicked new active tab
     */
    private final void selectMainTab(TabSprite clicked) {
        try {
            ShopTreeNode clickedTree = (ShopTreeNode) clicked.getData();

            // Requires activeMainTab to be set, which setupMainTabs does for the selected tab.
            activeMainTab.selected = false;
            // Old sub tab sprites are removed by name before the new tab's sub tabs are built.
            for (ShopTreeNode activeSubMainTab : activeMainTab.getChildren()) {// remove old
                stage.removeSprite("SubTab:" + activeSubMainTab.tabId);
            }
            ((TabSprite) stage.getSprite("Tab:" + activeMainTab.tabId)).setActive(false);// deactivate old
            activeMainTab = clickedTree;
            clickedTree.selected = true;
            clicked.setActive(true);// activate new

            // Rebuilds the sub tab row and shows the items of the new tab's selected sub tab.
            showSubTabs(clickedTree);
        } catch (ItemShopFrameException ex) {
        }
    }

    /**
     * Renders the subordinate tabs of a main tab tree node and shows the items
     * of the selected one.
     * @param activeMainTab active main tab containing the subtabs
     */
    private final void showSubTabs(ShopTreeNode activeMainTab) {
        // The SubTabs group is attached under MainTabs.
        Sprite subTabsSprite = stage.addGroup("SubTabs", "MainTabs");
        subTabsSprite.addAnimationStep(new AnimationStep(0, 0));// ensures some animation

        // A main tab without children acts as its own sub tab and shows its own ids.
        if (activeMainTab.getChildren().isEmpty()) {
            activeSubTab = activeMainTab;
            showItems(activeMainTab.getIds());
        } else {
            List<Sprite> subTabs = new ArrayList<>();
            Sprite previousLeftTab = null;
            for (ShopTreeNode subTab : activeMainTab.getChildren()) {
                TabSprite subTabSprite =
                        new TabSprite(1,
                                "SubTab:" + subTab.tabId, subTab.caption, 23, subTab.fontSize, subTab.selected,
                                15, FontLoader.parseColor("0,0,249"),
                                null, loadImageArray(subTab.getNormalImages()),
                                loadImageArray(subTab.getActiveImages()),
                                loadImageArray(subTab.getHoverImages()), subTab);

                subTabSprite.setSubTab(true);
                subTabSprite.setActiveColor(Color.BLACK);
                styleTab(subTabSprite);

                // Left sub tabs form a chain: the first is placed top-left at (24, 115), and each
                // later one is attached to the right side of the one before it, 2 pixels away,
                // with a 2 by 12 black divider.
                if (subTab.alignment == 0) {

                    if (previousLeftTab == null) {
                        subTabSprite.setGroupID("SubTabs");
                        subTabSprite.addAnimationStep(new AnimationStep(SUBTAB_X, SUBTAB_Y));
                        subTabSprite.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
                    } else {
                        Sprite subTabDivider =
                                new FillSprite(1, "sep" + subTab.tabId,
                                        Color.BLACK, 2, 12);
                        subTabDivider.setGroupID(previousLeftTab.getID());
                        subTabDivider.addAnimationStep(new AnimationStep(0, 2));
                        subTabDivider.setAlignmentPoint(AlignmentPoint.LEFT);
                        subTabDivider.setAttachmentPoint(AlignmentPoint.RIGHT);
                        stage.addSprite(subTabDivider);

                        subTabSprite.setGroupID(previousLeftTab.getID());
                        subTabSprite.addAnimationStep(new AnimationStep(2, 0));
                        subTabSprite.setAlignmentPoint(AlignmentPoint.LEFT);
                        subTabSprite.setAttachmentPoint(AlignmentPoint.RIGHT);
                    }
                    previousLeftTab = subTabSprite;
                } else {
                    // Right-aligned sub tabs are collected and laid out together after the loop,
                    // anchored at x 761.
                    subTabSprite.setGroupID("SubTabs");
                    subTabs.add(subTabSprite);
                }

                stage.addSprite(subTabSprite);

                // A selected child becomes the active sub tab and fills the carousel; if several
                // are marked selected, the last one's items stay.
                if (subTab.selected) {
                    activeSubTab = subTab;
                    showItems(subTab.getIds());
                }
            }
            if (subTabs.size() > 0) {
                stage.alignSprites(subTabs, 761 - subTabs.get(0).getWidth() / 2,
                        SUBTAB_Y + subTabs.get(0).getHeight() / 2, 1, 0);
            }
        }
        // Requires activeSubTab, which is set here by the leaf case or by a selected child, or
        // kept from an earlier call.
        updateScrollRange();
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        try {
            // Closing only hides the frame, so the server is told here that the shop was closed.
            Protocol pro = server.getProtocolTranscoder().newProtocol("SHOP_CLOSED");
            server.put(pro);
        } catch (ItemShopFrameException ex) {
        }
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Scroll events matter only in shop and select mode.
        if (mode == MODE_SHOP || mode == MODE_SELECT) {
            if (!scrollingProgrammatically && activeSubTab != null) {
                // Scrolling done by the user is stored on the tab, so updateScrollRange brings the
                // carousel back to that item when the tab is shown again.
                activeSubTab.setSortIndex(e.getValue());
            }
            updateSelectedItem();
        }
    }

    /**
     * Updates the selected item and related text description.
     */
    private final void updateSelectedItem() {
        if (itemSprites.size() > 0) {
            // A scrollbar value of 24 rounds to index 2; values that map past the last item are
            // ignored.
            int index = Math.round(scrollBar.getValue() / (float) SCROLL_STEP);
            if (index < itemSprites.size()) {
                ShopItemSprite sprite = (ShopItemSprite) itemSprites.get(index);
                if (mode == MODE_SHOP) {
                    textPanel.clear();
                    textPanel.print(sprite.getItem().getDescription());
                }
                selectedItemRef[0] = sprite.getItem().itemId;
                // Moves made by code have already placed the ITEMS group, so only user scrolling
                // starts the animation.
                if (!scrollingProgrammatically) {
                    scrollToItem(index);
                }
            }
        }
    }

    /**
     * Shows the description of a specific item, unless the active tab has a text.
     * @param itemId id of the item to display
     */
    private final void showItemDescription(int itemId) {
        // A tab with its own text shows that text instead of item descriptions.
        String tabText = activeMainTab == null ? null : activeMainTab.getText();
        if (tabText != null) {
            return;
        }
        // The panel is cleared even when no record exists, so an id of -1 leaves it empty.
        textPanel.clear();
        // The cached record is the one that the item's card shows.
        ShopItemRecord item = itemCache.get(itemId);
        if (item != null) {
            textPanel.print(item.getDescription());
        }
    }

    /**
     * Prints the text of the active tab, or the selection text and a notice
     * when there are no items.
     */
    private final void refreshTabText() {
        String tabText = activeMainTab == null ? null : activeMainTab.getText();
        if (tabText != null) {
            // A main tab text takes the place of item descriptions and of the empty notice.
            textPanel.printReplace(tabText, true);
        } else {
            textPanel.clear();
            if (mode == MODE_SELECT) {
                textPanel.print(selectText);
            }
            // With no cards, a centered notice is printed after the selection text.
            if (itemSprites.isEmpty()) {
                textPanel.print("#\u00b0>{alignTop}150<34>CENTER<\u00b0  _Keine Items f\u00fcr diese Kategorie vorhanden._");
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Only the user status sprite has this frame as its change listener.
        if (e.getSource() instanceof TextPanelSprite) {
            final int textWidth = userStatusPanel.inhalt.getTextWidth();
            TextPanelSprite userStatusSprite = (TextPanelSprite) e.getSource();

            // After a change, the header row is realigned around 392 minus half the text width; a
            // 200-pixel text places the row at x 292.
            userStatusSprite.setSize(textWidth + 40, 20);
            ThreePartBackgroundSprite backgroundSprite =
                    (ThreePartBackgroundSprite) stage.getSprite("UserStatusBackground");
            backgroundSprite.setSize(textWidth + 8, -1);
            stage.alignSprites(headSprites, ITEMS_CENTER_X - textWidth / 2, -25 + headSprites.get(0).getHeight() / 2,
                    1, 3);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        if (this.scrollBar.isEnabled()) {
            // Each wheel unit moves the value by 3 on the 10-per-item scale, so 3 units move it by
            // 9, about one item.
            this.scrollBar.setValue(this.scrollBar.getValue() + mwe.getUnitsToScroll() * 3);
        }
    }

    /**
     * Leaves the item selection mode and reactivates the current main tab.
     * @param tabId tab to activate afterwards, or 0
     */
    public void deactivateSelectMode(byte tabId) {
        // Returns to shop mode without resizing; with the filter cleared, reselecting the current
        // tab rebuilds its items without the filter or the select buttons.
        mode = MODE_SHOP;
        categoryFilter = null;
        selectMainTab((TabSprite) stage.getSprite("Tab:" + activeMainTab.tabId));
        // A tab id of 0 keeps the current main tab; any other id is activated after the
        // reselection.
        if (tabId != 0) {
            activateTab(tabId);
        }
        stage.repaint();
    }

    public void setReconnectOverlay(boolean set) {
        // The overlay is created once and then only hidden or shown again; set means the
        // connection is up.
        FillSprite reconnectOverlay = (FillSprite) stage.getSprite("reconnectOverlay");
        if (set) {
            if (reconnectOverlay != null) {
                reconnectOverlay.addAnimationStep(new HideAnimationStep(0, 0, false));
            }
        } else {
            if (reconnectOverlay == null) {
                // Layer 20000 puts it above every other sprite; the translucent white dims the
                // shop, and the "nothing" click function takes clicks meant for the sprites
                // beneath.
                reconnectOverlay = new FillSprite(20000, "reconnectOverlay", new Color(255, 255, 255, 210), 10, 10);
                reconnectOverlay.setClickFunction("nothing");
                reconnectOverlay.setMouseCursor(Cursor.getDefaultCursor());
                stage.addSprite(reconnectOverlay);

                // The label sits 45 pixels above the button, at -65 against the button's -20 from
                // the overlay's position.
                int labelY = -20;
                TextLabelSprite noConnectionLabel = new TextLabelSprite(20001, "Verbindung verloren", 15, 1);
                noConnectionLabel.setGroupID(reconnectOverlay.getID());
                noConnectionLabel.addAnimationStep(
                        new AnimationStep(0, labelY - 45));
                stage.addSprite(noConnectionLabel);

                ImageSprite reconnectButton =
                        new ImageSprite(20001, server.getImage(AUCTION_PICS_PATH + "reconnectButton.png"),
                                server.getImage(AUCTION_PICS_PATH + "reconnectButton_hover.png"), null, "reconnect");
                reconnectButton.setGroupID(reconnectOverlay.getID());
                reconnectButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                reconnectButton.setPushDownEffect(true);
                reconnectButton.addAnimationStep(new AnimationStep(0, labelY));
                stage.addSprite(reconnectButton);
            }

            // The overlay is sized to the stage each time it is shown and anchored top-left at
            // 0,0.
            reconnectOverlay.setSize(stage.getWidth(), stage.getHeight());
            reconnectOverlay.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
            reconnectOverlay.addAnimationStep(new AnimationStep(0, 0));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("CLOSE_ALL_WINDOWS".equals(evt.getPropertyName())) {
            // Disposes this frame when the close-all broadcast registered in the constructor
            // arrives.
            dispose();
        }
    }

    @Override
    public void dispose() {
        // The module's reference is cleared only when it still points to this frame, so a newer
        // shop window keeps its own.
        if (module.shopWindow == this) {
            module.shopWindow = null;
        }
        super.dispose();
        // Removes the listener added in the constructor, so a disposed frame receives no more
        // broadcasts.
        GroupChat.propertySupport.removePropertyChangeListener("CLOSE_ALL_WINDOWS", this);
    }
}
