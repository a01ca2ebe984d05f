/*
 * Checks the shop module end to end. Each test gets a fresh Shop and replays named protocol lines.
 * It then checks sprites, text, painted pixels and the PUT and SEND lines the server kept, driving
 * clicks and scroll bars as a user would.
 */
package itemshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.KImage;
import base.module.Channel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JScrollBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.LevelBoxSprite;
import unnamed.ShopFrame;
import unnamed.ShopItemSprite;
import unnamed.TabSprite;

/** One test a job of ../shared/JOBS.md, each started as the host example starts the module. */
class ShopJobsTest {
    private final Shop shop = new Shop();

    @AfterEach
    void close() {
        // Disposes the window each test opened, so it does not stay open into the next test.
        shop.close();
    }

    private static final String REQUEST_ROSES = "PUT {\"type\":\"SHOP_REQUEST_ITEMS\",\"SI_ID\":[1,2,3,4]}";

    @Test
    void loadTheModule() {
        assertTrue(shop.started);
        assertSame(shop.module, shop.server.observers.get("shop"));
        ItemShopModule second = new ItemShopModule();
        // A second module's init fails while the first still holds the "shop" observer; after
        // kill, a third module takes it.
        assertFalse(Shop.edt(() -> second.init("ItemShop", shop.server, new Channel(), null, new Hashtable())));
        assertSame(shop.module, shop.server.observers.get("shop"));
        shop.module.kill();
        ItemShopModule third = new ItemShopModule();
        assertTrue(Shop.edt(() -> third.init("ItemShop", shop.server, new Channel(), null, new Hashtable())));
        assertSame(third, shop.server.observers.get("shop"));
    }

    @Test
    void openTheShop() {
        shop.treat("view");
        assertTrue(shop.frame().isVisible());
        assertFalse(shop.frame().getTitle().isEmpty());
        for (String id : new String[] { "TopBox", "UserImage", "UserStatusBackground", "Button:1", "Button:2",
                "Button:3", "Tab:20", "Tab:30", "SubTab:12", "Item:1", "Item:4" }) {
            assertNotNull(shop.sprite(id), id);
        }
        assertEquals("Mia: Level 7, 880 Punkte", shop.text("UserstatsTextPanel"));
        shop.paint();
        TextPanelSprite status = (TextPanelSprite) shop.sprite("UserstatsTextPanel");
        // Checked after paint: the status text must end left of x 785, the width of the image that
        // paint draws into.
        assertTrue(shop.stage().getPosition(status).x + status.getPanel().inhalt.getTextWidth() < 785);
        assertTrue(((TabSprite) shop.sprite("Tab:10")).isActive());
        assertTrue(((TabSprite) shop.sprite("SubTab:11")).isActive());
        // Only items 1 to 4 get cards, matching the single request checked below.
        assertNull(shop.sprite("Item:5"));
        assertEquals(List.of(REQUEST_ROSES), shop.out("PUT"));
    }

    @Test
    void showItemData() {
        shop.treat("view", "items");
        BufferedImage image = shop.paint();
        assertEquals("Nelke", ((ShopItemSprite) shop.sprite("Item:3")).getItem().name);
        // Prices show the euro with a decimal comma, as PriceLinkBuilder writes them under the
        // German locale.
        assertEquals("20 -- / \u20ac 1,50", shop.text("TP:Item:1"));
        assertEquals("\u20ac 4,99", shop.text("TP:Item:3"));
        Point card = shop.stage().getPosition(shop.sprite("Item:3"));
        // The pixel 87 px in, which is 175 / 2 rounded down, and 5 px down the card must be the
        // red (200, 0, 0).
        assertEquals(new Color(200, 0, 0).getRGB(), image.getRGB(card.x + 87, card.y + 5));
        boolean badge = false;
        // Scans the card's full 175 px width over rows 185 to 195 for any yellow (255, 250, 8)
        // pixel.
        for (int x = card.x; x < card.x + 175; x++) {
            for (int y = card.y + 185; y < card.y + 196; y++) {
                badge |= image.getRGB(x, y) == new Color(255, 250, 8).getRGB();
            }
        }
        assertTrue(badge);
    }

    @Test
    void readAnItemsDescription() {
        shop.treat("view", "items");
        assertEquals("Text Nelke", shop.text("TextPanel"));
        // Hovering a card swaps the description to that item's text.
        shop.move(shop.center("Item:4"));
        assertEquals("Text Mohn", shop.text("TextPanel"));
        Shop.edt(() -> {
            // Setting the carousel bar to 0 changes the described item again.
            scrollBar().setValue(0);
            return null;
        });
        assertEquals("Text Rose", shop.text("TextPanel"));
    }

    @Test
    void browseTheCarousel() {
        shop.treat("view", "items");
        // Once the items arrive, the ITEMS strip's last step sits at x -370.
        assertEquals(-370, shop.sprite("ITEMS").lastAnimationStep().x);
        Shop.edt(() -> {
            scrollBar().setValue(30);
            return null;
        });
        // A bar value of 30 moves the strip a further 185 px left, to -555, and puts Item:4's
        // centre at 392, half the 785 px stage rounded down.
        assertEquals(-555, shop.sprite("ITEMS").lastAnimationStep().x);
        assertEquals(392, shop.center("Item:4").x);
    }

    @Test
    void switchTabs() {
        shop.treat("view", "items");
        // Clicking the tab activates it, drops the old tab's cards and sends a second request, for
        // items 5 and 6.
        shop.click("Tab:20");
        assertTrue(((TabSprite) shop.sprite("Tab:20")).isActive());
        assertFalse(((TabSprite) shop.sprite("Tab:10")).isActive());
        assertNotNull(shop.sprite("Item:6"));
        assertNull(shop.sprite("Item:1"));
        assertEquals("PUT {\"type\":\"SHOP_REQUEST_ITEMS\",\"SI_ID\":[5,6]}", shop.out("PUT").get(1));
    }

    @Test
    void askForAnItemsDetails() {
        shop.treat("view", "items");
        shop.click("Item:3");
        // A card click sends a details request with that item's id as the second PUT.
        assertEquals("PUT {\"type\":\"SHOP_REQUEST_ITEM_DETAILS\",\"SI_ID\":3}", shop.out("PUT").get(1));
    }

    @Test
    void buyThroughAPriceLink() {
        shop.treat("view", "items");
        // The stage is painted before the link search, so the cards are current when it runs.
        shop.paint();
        shop.click(shop.link("TP:Item:2"), 0);
        shop.click(shop.link("TP:Item:3"), 0);
        // Each link click sends its own command through SEND, in click order.
        assertEquals(List.of("SEND /shop shop:veribuykn:2", "SEND /shop shop:buyeuro:3"), shop.out("SEND"));
    }

    @Test
    void headerButtonsAndLogo() {
        shop.treat("view");
        shop.click("Button:1");
        shop.click("Button:2");
        shop.click("Button:3");
        // (41, 32) falls on the logo, and a plain click there resends "/shop", the reload that
        // FontLoader.logoReloadEnabled turns on.
        shop.click(new Point(41, 32), 0);
        assertEquals(List.of("SEND /shop sid~shopFrameBtn1:shop:categories", "SEND /shop sid~shopFrameBtn2:shop:level",
                "SEND /shop sid~shopFrameBtn3:shop:myshop", "SEND /shop"), shop.out("SEND"));
        ShopFrame frame = shop.frame();
        // A shift-click on the logo closes and disposes the window, and the count of 5 shows that
        // it still adds one more SEND line.
        shop.click(new Point(41, 32), InputEvent.SHIFT_DOWN_MASK);
        assertNull(shop.frame());
        assertFalse(frame.isDisplayable());
        assertEquals(5, shop.out("SEND").size());
    }

    @Test
    void myShop() {
        shop.treat("myshop", "items");
        assertEquals("Schon 3 gekauft", shop.text("TextPanel"));
        assertNotNull(shop.sprite("ItemRecWhite:7"));
        // The new-item markers start at x 105 and 193; hovering 20 px right of Item:3's centre
        // shifts them to 70 and 86.
        assertEquals(105, shop.sprite("ItemNewWhite:1").lastAnimationStep().x);
        assertEquals(193, shop.sprite("ItemNewWhite:2").lastAnimationStep().x);
        Point third = shop.center("Item:3");
        shop.move(new Point(third.x + 20, third.y));
        assertEquals(70, shop.sprite("ItemNewWhite:1").lastAnimationStep().x);
        assertEquals(86, shop.sprite("ItemNewWhite:2").lastAnimationStep().x);
    }

    @Test
    void ownShopView() {
        shop.treat("myshop", "myshopitem", "items");
        shop.click("Tab:20");
        List<String> puts = shop.out("PUT");
        // In the own-shop view, Tab:20 sends SHOP_CALL_OTHER with its tab id and empties the
        // description.
        assertEquals("PUT {\"type\":\"SHOP_CALL_OTHER\",\"TAB_ID\":20}", puts.get(puts.size() - 1));
        assertEquals("", shop.text("TextPanel"));
        shop.treat("view");
        shop.click("Tab:20");
        // After a plain view the tab click sends no further call, so the count stays 1; after
        // myshopitem it sends again.
        assertEquals(1, shop.out("PUT {\"type\":\"SHOP_CALL_OTHER\"").size());
        shop.treat("myshopitem");
        shop.click("Tab:20");
        assertEquals(2, shop.out("PUT {\"type\":\"SHOP_CALL_OTHER\"").size());
    }

    @Test
    void referrals() {
        shop.treat("referrals");
        assertTrue(shop.text("TextPanel").startsWith("Freund 1\nFreund 2"));
        // The content pane's third component is a vertical bar placed at x 785, right of the
        // stage, and 16 px wide.
        JScrollBar bar = (JScrollBar) shop.frame().getContentPane().getComponent(2);
        assertEquals(JScrollBar.VERTICAL, bar.getOrientation());
        assertEquals(785, bar.getX());
        assertEquals(16, bar.getWidth());
        Shop.edt(() -> {
            bar.setValue(10);
            return null;
        });
        shop.treat("referrals");
        // A repeated referrals line keeps the scroll position, and referralsreset puts it back to
        // 0.
        assertEquals(10, bar.getValue());
        shop.treat("referralsreset");
        assertEquals(0, bar.getValue());
    }

    @Test
    void selectMode() {
        shop.treat("view", "items", "select");
        assertNotNull(shop.sprite("Item:3"));
        assertNull(shop.sprite("Item:4"));
        assertEquals("Waehle", shop.text("TextPanel"));
        // Select mode hides Item:4 and adds buttons per item; clicking btnItem:1 sends "/gift 1".
        shop.click("btnItem:1");
        assertEquals(List.of("SEND /gift 1"), shop.out("SEND"));
        shop.treat("deselect");
        assertNotNull(shop.sprite("Item:4"));
        assertNull(shop.sprite("btnItem:1"));
    }

    @Test
    void userStatusUpdate() {
        shop.treat("view", "status");
        TextPanelSprite status = (TextPanelSprite) shop.sprite("UserstatsTextPanel");
        assertEquals("Level 4 mit einem viel laengeren Status", shop.text("UserstatsTextPanel"));
        int textWidth = status.getPanel().inhalt.getTextWidth();
        // The status sprite is 40 px wider than its text and starts at 392 minus half the text
        // width: a 200 px text gives width 240 at x 292.
        assertEquals(textWidth + 40, status.getWidth());
        assertEquals(392 - textWidth / 2, status.lastAnimationStep().x);
    }

    @Test
    void tabUpdate() {
        shop.treat("view", "items");
        Shop.edt(() -> {
            // Hides the window, so the tab line below must show it again.
            shop.frame().setVisible(false);
            return null;
        });
        shop.treat("tab");
        assertTrue(((TabSprite) shop.sprite("Tab:20")).isActive());
        assertNotNull(shop.sprite("Item:7"));
        assertTrue(shop.frame().isVisible());
        shop.treat("items");
        assertEquals("Neu hier", shop.text("TextPanel"));
    }

    @Test
    void clearTheItemCache() {
        shop.treat("view", "items", "clear");
        // Clearing marks cached items with revision -1 and makes the module request items 1 to 4
        // again.
        assertEquals(-1, ((ShopItemSprite) shop.sprite("Item:1")).getItem().getRevision());
        assertEquals(List.of(REQUEST_ROSES, REQUEST_ROSES), shop.out("PUT"));
    }

    @Test
    void connectionLostAndBack() {
        shop.treat("view");
        Shop.edt(() -> {
            shop.server.setConnected(false);
            return null;
        });
        Sprite overlay = shop.sprite("reconnectOverlay");
        // While the connection is down, the overlay is the topmost clickable sprite at (392, 100),
        // and the sprite at (392, 262) has the click function reconnect.
        assertSame(overlay, shop.stage().getSpritesAtWithSomeClick(392, 100).get(0));
        Sprite button = shop.stage().getSpritesAtWithSomeClick(392, 262).get(0);
        assertEquals("reconnect", button.getClickFunction());
        shop.click(new Point(392, 262), 0);
        assertTrue(shop.server.isConnectedAndConfirmed());
        // Clicking it reconnects the server and takes the overlay off the stage, so the overlay
        // has no position.
        assertNull(shop.stage().getPosition(overlay));
    }

    @Test
    void closeTheWindow() {
        shop.treat("view");
        ShopFrame frame = shop.frame();
        Shop.edt(() -> {
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // Closing through the window's close event sends SHOP_CLOSED and only hides the frame,
        // which the next view shows again as the same object.
        assertEquals("PUT {\"type\":\"SHOP_CLOSED\"}", shop.out("PUT").get(1));
        assertFalse(frame.isVisible());
        shop.treat("view");
        assertSame(frame, shop.frame());
        assertTrue(frame.isVisible());
        Shop.edt(() -> {
            // The shared CLOSE_ALL_WINDOWS property change drops the frame, so the next view
            // builds a new one.
            GroupChat.propertySupport.firePropertyChange("CLOSE_ALL_WINDOWS", false, true);
            return null;
        });
        assertNull(shop.frame());
        shop.treat("view");
        assertNotSame(frame, shop.frame());
    }

    @Test
    void anotherUserLogsIn() {
        shop.treat("view", "items", "view");
        assertEquals(List.of(REQUEST_ROSES), shop.out("PUT"));
        shop.server.setNick("Anna");
        shop.treat("view");
        // Once the nick changes, the same view line requests items 1 to 4 again.
        assertEquals(List.of(REQUEST_ROSES, REQUEST_ROSES), shop.out("PUT"));
    }

    @Test
    void levelBoxSprite() {
        // The default images are loaded before the box is built, and the box is then painted alone
        // on a fresh 400 by 450 stage.
        LevelBoxSprite.loadImages(shop.server);
        BufferedImage image = Shop.edt(() -> {
            Stage stage = new Stage(shop.server, 400, 450, 10);
            LevelBoxSprite box = new LevelBoxSprite(1, "Box", 300, new Color(0, 0, 160), (byte) 7);
            box.addAnimationStep(new ani.AnimationStep(0, 0));
            stage.addSprite(box);
            BufferedImage painted = new BufferedImage(400, 450, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = painted.createGraphics();
            stage.paint(g);
            return painted;
        });
        // The pixel at (26, 34), 5 px in and 20 px down from the (21, 14) corner used below, must
        // have the box colour.
        assertEquals(new Color(0, 0, 160).getRGB(), image.getRGB(21 + 5, 14 + 20));
        int white = 0;
        for (int x = 21; x < 21 + 175; x++) {
            for (int y = 14; y < 14 + 20; y++) {
                // Counts the white pixels in the 175 by 20 area where the label is drawn.
                white += image.getRGB(x, y) == Color.WHITE.getRGB() ? 1 : 0;
            }
        }
        assertTrue(white > 10, "the Level label is drawn white on the dark tab");
    }

    /**
     * The carousel's scroll bar is the content pane's second component.
     */
    private JScrollBar scrollBar() {
        return (JScrollBar) shop.frame().getContentPane().getComponent(1);
    }
}
