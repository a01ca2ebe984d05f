/*
 * Checks the item shop's rules through a Shop harness that each test drives and that is closed
 * after every test. Item records are built from protocol JSON read by the harness server's
 * transcoder. Single item cards are painted on a stage of their own, and the tests read back
 * either the price panel's text or the yellow badge pixels. Tab, scroll and select-mode tests
 * click sprites by id and inspect the frame that results.
 */
package itemshop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Stage;
import ani.TextPanelSprite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;

import javax.swing.JScrollBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.FontLoader;
import unnamed.GraphicsHelper;
import unnamed.PriceLinkBuilder;
import unnamed.ShopItemRecord;
import unnamed.ShopItemSprite;

/** The rules and branches that the shop's jobs rest on. */
class ShopRulesTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own Shop
     * and close() ends it afterwards.
     */
    private final Shop shop = new Shop();

    @AfterEach
    void close() {
        shop.close();
    }

    @Test
    void itemRecordReadsItsProtocolAndTakesUpdates() {
        // Stock and both countdowns are -1 here, which gives no badge, with prices of 20 points
        // and 150 cents.
        ShopItemRecord read = record(-1, -1, -1, 20, 150);
        assertArrayEquals(new String[] { "a.png", "b.png" }, read.getImageNames());
        // The record's second image is the server's cached image for "pics/" plus its name, the
        // very same object.
        assertSame(shop.server.getImage("pics/b.png"), read.getImages()[1]);
        assertEquals(3, read.getCategory());
        assertEquals(0, read.getRevision());
        // A record made from an id alone starts at revision -1, while one read from the protocol
        // starts at 0.
        ShopItemRecord cached = new ShopItemRecord(9);
        assertEquals(-1, cached.getRevision());
        // Each copy raises the revision by one, so two copies take it from -1 to 1.
        cached.copyFrom(read);
        cached.copyFrom(read);
        assertEquals(9, cached.itemId);
        assertEquals("Probe", cached.name);
        assertEquals(1, cached.getRevision());
        assertEquals(read, cached);
        // The set lookup checks that hashCode agrees with equals for the two records.
        assertTrue(new HashSet<>(List.of(read)).contains(cached));
        assertNotEquals(read, new ShopItemRecord(10));
    }

    @Test
    void cardBadgeBranchesComeInOrder() throws Exception {
        // A reveal countdown wins over an out-of-stock countdown; 7200 s is shown as 2 hours.
        assertBadge(record(-1, 7200, 3600, 1, 0), "NEU!", "NEU! noch 2 Stunden");
        // An out-of-stock countdown wins over the stock count, even at stock 0: 3600 s gives "60
        // Minuten".
        assertBadge(record(0, -1, 3600, 1, 0), "LIMITIERT!", "LIMITIERT! noch 60 Minuten");
        assertBadge(record(25, -1, -1, 1, 0), "LIMITIERT!", "LIMITIERT! noch 25 Stck.");
        // A countdown of 0 s runs out, and the one-second wait lets that time pass before
        // painting.
        ShopItemRecord expired = record(25, -1, 0, 1, 0);
        Thread.sleep(1100);
        assertBadge(expired, "Nicht mehr Verf\u00fcgbar!", "Nicht mehr Verf\u00fcgbar!");
        // With no stock and no countdown the card paints no yellow, so badge() gives null.
        assertNull(badge(record(-1, -1, -1, 1, 0)));
    }

    @Test
    void countdownSwitchesUnitAboveOne() {
        // Integer division picks the unit: 7199/3600 is 1, not above one, so minutes are shown
        // (7199/60 = 119); 119/60 is 1, so seconds are shown.
        assertBadge(record(-1, 7199, -1, 1, 0), "NEU!", "NEU! noch 119 Minuten");
        assertBadge(record(-1, 172800, -1, 1, 0), "NEU!", "NEU! noch 2 Tage");
        assertBadge(record(-1, 119, -1, 1, 0), "NEU!", "NEU! noch 119 Sekunden");
    }

    @Test
    void priceLineShowsEachPositivePrice() {
        // Each price shows only when positive, points as "20 --" and cents as euros with a decimal
        // comma (150 gives "1,50").
        assertEquals("", priceLine(record(-1, -1, -1, 0, 0)));
        assertEquals("20 --", priceLine(record(-1, -1, -1, 20, 0)));
        assertEquals("\u20ac 1,50", priceLine(record(-1, -1, -1, 0, 150)));
    }

    @Test
    void priceLinkShowsCentsAsEuros() {
        assertEquals("\u00b0_h\u00b0\u00b0>\u20ac 1.234,56|/buy<\u00b0", PriceLinkBuilder.buildLink(123456, "\u20ac ", "_h", "/buy"));
        // With an empty prefix the value is not divided by 100: 1234 shows as "1.234".
        assertTrue(PriceLinkBuilder.buildLink(1234, "", "_h", "/kn").endsWith(">1.234|/kn<\u00b0"));
        ShopItemSprite.useUsLocale = true;
        try {
            // The static US-locale flag swaps the separators; finally resets it so later tests see
            // the German format.
            assertTrue(PriceLinkBuilder.buildLink(123456, "\u20ac ", "", "/buy").contains(">\u20ac 1,234.56|"));
        } finally {
            ShopItemSprite.useUsLocale = false;
        }
    }

    @Test
    void eachSubTabKeepsItsScrollPosition() {
        shop.treat("view", "items");
        assertEquals(21, scrollBar().getValue());
        shop.click("SubTab:12");
        assertEquals(11, scrollBar().getValue());
        // The scroll bar is set on the event thread through Shop.edt, as Swing components need.
        Shop.edt(() -> {
            scrollBar().setValue(20);
            return null;
        });
        // Leaving sub-tab 12 at 20 and coming back restores 20, while sub-tab 11 keeps its own 21;
        // another main tab starts at 0.
        shop.click("SubTab:11");
        assertEquals(21, scrollBar().getValue());
        shop.click("SubTab:12");
        assertEquals(20, scrollBar().getValue());
        shop.click("Tab:20");
        assertEquals(0, scrollBar().getValue());
    }

    @Test
    void tabRules() {
        shop.treat("view1button");
        assertNull(shop.sprite("Button:1"));
        assertTrue(shop.center("Tab:10").x < shop.center("Tab:30").x);
        assertTrue(shop.center("Tab:30").x < 392);
        assertTrue(shop.center("Tab:20").x > 392);
        assertNotNull(shop.sprite("Item:6"));
        assertNull(shop.sprite("Item:1"));
    }

    @Test
    void tabWidthFollowsCaptionMarginAndPadding() {
        shop.treat("view");
        // A tab is its caption width plus 20; buttons add 24 plus a margin of 10 on each side, and
        // Button:2 is at least 60 wide.
        assertEquals(width("Blumen", 14) + 20, shop.sprite("Tab:10").getWidth());
        assertEquals(width("Kategorie", 13) + 24 + 2 * 10, shop.sprite("Button:1").getWidth());
        assertEquals(Math.max(60, width("Level", 13) + 32 + 2 * 10), shop.sprite("Button:2").getWidth());
        assertEquals("SubTab:12", shop.sprite("SubTab:12").getClickFunction());
    }

    @Test
    void selectModeAddsArrivingItemsOfItsCategories() {
        shop.treat("view", "selectother");
        assertNull(shop.sprite("Item:5"));
        // In select mode, arriving items are added only for the selected categories: item 3
        // appears but item 5 does not.
        shop.treat("items");
        assertNotNull(shop.sprite("btnItem:1"));
        assertNotNull(shop.sprite("Item:3"));
        assertNull(shop.sprite("Item:5"));
    }

    /**
     * The arguments fill SI_STOCKCOUNT, the two TIMEOUT_SECONDS and the two prices; category 3 and
     * id 9 are fixed.
     */
    private ShopItemRecord record(int stock, int reveal, int outOfStock, int points, int cents) {
        return new ShopItemRecord(shop.server.getProtocolTranscoder().read(String.format(
                "{\"type\":\"SHOP_ITEM\",\"SI_ID\":9,\"SI_NAME\":\"Probe\",\"SI_DESCRIPTION\":\"\",\"IMAGE\":\"a.png<>b.png\","
                        + "\"BORDER_COLOR\":{\"RED\":0,\"GREEN\":0,\"BLUE\":90},\"SI_STOCKCOUNT\":%d,"
                        + "\"SI_COUNTDOWN_TO_REVEAL\":{\"TIMEOUT_SECONDS\":%d},"
                        + "\"SI_COUNTDOWN_TO_OUTOFSTOCK\":{\"TIMEOUT_SECONDS\":%d},"
                        + "\"SI_PRICE_KNUDDELS\":%d,\"SI_PRICE_EUROCENT\":%d,\"SI_CATEGORY\":3}",
                stock, reveal, outOfStock, points, cents)), shop.server);
    }

    private Stage cardStage(ShopItemRecord record) {
        // Card images are loaded before the card is built; the card sits at the stage's top-left
        // through a 0,0 step.
        ShopItemSprite.loadImages(shop.server);
        Stage stage = new Stage(shop.server, 200, 230, 10);
        ShopItemSprite card = new ShopItemSprite(1, "Item:9", record, new Object[] { -1 }, shop.server);
        card.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        card.addAnimationStep(new AnimationStep(0, 0));
        stage.addSprite(card);
        return stage;
    }

    private String priceLine(ShopItemRecord record) {
        // The card registers its price panel as a sprite whose id is "TP:" plus its own id.
        return ((TextPanelSprite) cardStage(record).getSprite("TP:Item:9")).getPanel().getShownText();
    }

    /** First and last column of the yellow badge text, or null. */
    private int[] badge(ShopItemRecord record) {
        // Painting runs on the event thread and returns the filled image.
        BufferedImage image = Shop.edt(() -> {
            BufferedImage painted = new BufferedImage(200, 230, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = painted.createGraphics();
            cardStage(record).paint(g);
            return painted;
        });
        int[] seen = null;
        // x grows in the outer loop, so seen[0] stays the first yellow column and seen[1] ends as
        // the last one.
        for (int x = 0; x < 200; x++) {
            for (int y = 175; y < 200; y++) {
                if (image.getRGB(x, y) == new Color(255, 250, 8).getRGB()) {
                    seen = seen == null ? new int[] { x, x } : new int[] { seen[0], x };
                }
            }
        }
        return seen;
    }

    private void assertBadge(ShopItemRecord record, String yellow, String whole) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        GraphicsHelper.setAntialiasing(g, true);
        g.setFont(FontLoader.getFont(true, false, 11));
        // The whole text is centred in 175 px; 175 / 2 is integer 87, so a 100-px text gives start
        // 37.
        int start = (int) (175 / 2 - g.getFontMetrics().getStringBounds(whole, g).getWidth() / 2);
        int end = start + (int) g.getFontMetrics().getStringBounds(yellow, g).getWidth();
        int[] seen = badge(record);
        assertNotNull(seen, whole);
        // Tolerances of 2 and 3 px absorb antialiasing at the text edges.
        assertEquals(start, seen[0], 2, whole);
        assertEquals(end, seen[1], 3, whole);
    }

    private static int width(String caption, int size) {
        return FontLoader.getToolkit().getFontMetrics(FontLoader.getFont(true, false, size)).stringWidth(caption);
    }

    private JScrollBar scrollBar() {
        // The scroll bar is the second child of the frame's content pane.
        return (JScrollBar) shop.frame().getContentPane().getComponent(1);
    }
}
