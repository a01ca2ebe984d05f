/*
 * Draws one fixed-size shop item tile on an animation stage, with a price text panel and an item
 * image sprite as companions. loadImages fills the static images once and builds a shadow frame
 * from eight pieces; it has to run before the first render. Each instance caches its tile in
 * baseImage, and optionally a faded reflection in glowImage. doPaint re-renders when the item's
 * revision moves, when a cache is empty, or when needsRefresh reports that the shown countdown
 * text changed. gotInvisible drops the caches, and the selection comes from a shared array whose
 * first element holds the selected item id.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.PaintContext;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import itemshop.ShopItemSpriteException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

public class ShopItemSprite extends Sprite
{

	/**
	 * Static images shared by all instances; loadImages assigns each one only while it is still
	 * null, so later calls keep the first loads.
	 */
	private static KImage	euroImage;
	private static KImage	knuddelImage;
	/**
	 * Gradient endpoints for the reflection rectangles in doPaint; loadImages resets both to white
	 * on every call.
	 */
	private static Color	trendColorStart;
	private static Color	trendColorEnd;

	private static KImage	blueSkirtImage;
	private static KImage	redSkirtImage;
	private static KImage	lockBarImage;
	private static KImage	arrowImage;
	private static KImage	shadowImage;
	private static KImage	productBoxImage;
	/**
	 * When true, renderItemImage formats numbers with US separator symbols instead of the default
	 * locale's, e.g. a stock of 12345 becomes "12,345".
	 */
	public static boolean	useUsLocale		= false;

	/**
	 * Tile size reported by getWidth/getHeight; the rendered bitmaps are 12 px larger in each
	 * direction so they can hold the shadow.
	 */
	public static final int	WIDTH			= 175;
	public static final int	HEIGHT			= 200;
	private static final int	BORDER_INSET	= 2;
	private static final int	TITLE_Y			= 18;
	private static final int	NAME_Y			= 13;
	private static final int	ICON_X			= 39;
	private static final int	ICON_Y			= 55;
	private static final int	ICON_WIDTH		= 98;
	private static final int	ICON_HEIGHT		= 98;
	private static final int	IMAGE_MAX_WIDTH	= 96;
	private static final int	IMAGE_MAX_HEIGHT= 96;
	private static final int	ITEM_NAME_Y		= 41;
	private static final int	COUNT_Y			= 65;
	private static final int	PANEL_RIGHT		= 174;
	private static final int	MIN_STOCK		= 1;
	private static final float	SHADOW_RATIO	= 0.4f;
	private static final int	BADGE_HEIGHT	= 15;

	/**
	 * Baseline of the badge text drawn beneath the tile.
	 */
	private static final int	TEXT_Y			= 195;

	private static Color	yellowTextColor;

	private static Color	whiteColor;
	private static Color	purpleColor;
	private static Color	greenColor;
	private static Color	blackColor;

	/**
	 * Only the constructor assigns this private flag, setting it false, so refreshImages leaves
	 * glowImage null and doPaint skips the reflection.
	 */
	private boolean			glowEnabled;
	private Image			baseImage;
	private Image			glowImage;
	/**
	 * Item revision the cached images were built from; doPaint and gotVisible compare it with
	 * item.getRevision() to detect stale caches.
	 */
	private long			lastUpdate;
	private ShopItemRecord	item;
	/**
	 * Caller-supplied holder; doPaint casts element 0 to Integer and compares it with this item's
	 * id, so every sprite given the same array follows one selection.
	 */
	private Object[]		selectedItemRef;
	/**
	 * Seconds left on the countdown at the last render; needsRefresh compares the current value
	 * with it to decide whether the displayed unit or number changed.
	 */
	private long			remainingSeconds= 0;
	/**
	 * Set when drawImage on a badge skirt returns false (image not fully available); needsRefresh
	 * consumes it to force one more render.
	 */
	private boolean			imageIncomplete	= false;
	private TextPanelSprite	textPanel;
	private ItemDetailSprite	detailSprite;

	/**
	 * renderItemImage draws shadowImage, the skirt images and productBoxImage without null checks,
	 * so this must complete before the first sprite renders.
	 */
	public static void loadImages(Server server)
	{
		if (euroImage == null)
		{
			euroImage = server.getImage("pics/layout/euro.png");
		}
		if (knuddelImage == null)
		{
			knuddelImage = server.getImage("pics/layout/knuddel.png");
		}
		if (blueSkirtImage == null)
			blueSkirtImage = server.getImage("pics/cc/itembox_skirt-blue.png");
		if (redSkirtImage == null)
			redSkirtImage = server.getImage("pics/cc/itembox_skirt-red.png");
		if (lockBarImage == null)
			lockBarImage = server.getImage("pics/cc/lock-bar.png");
		if (arrowImage == null)
			arrowImage = server.getImage("pics/cc/arrow-red.png");
		if (productBoxImage == null)
		{
			productBoxImage = server.getImage("pics/cc/productbox_medium.png");
		}
		if (shadowImage == null)
		{
			KImage[] shadowPieces = new KImage[] {
				server.getImage("pics/cc/itembox-shadow_bl.png"),
				server.getImage("pics/cc/itembox-shadow_bc.png"),
				server.getImage("pics/cc/itembox-shadow_br.png"),
				server.getImage("pics/cc/itembox-shadow_cl.png"),
				server.getImage("pics/cc/itembox-shadow_cr.png"),
				server.getImage("pics/cc/itembox-shadow_tl.png"),
				server.getImage("pics/cc/itembox-shadow_tc.png"),
				server.getImage("pics/cc/itembox-shadow_tr.png")
			};
			// wait until the shadow images have been loaded
			while (shadowPieces[7].getWidth(null) < 5)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e1)
				{
					// An interruption is only printed; the loop keeps polling every 10 ms until
					// the last piece reports a width of at least 5 px.
					e1.printStackTrace();
				}

			}
			// 187 by 212 px canvas, the same size as the tile bitmap, so renderItemImage can draw
			// it at 0,0 before translating.
			shadowImage = KImage.create(new BufferedImage(WIDTH + 12, HEIGHT + 12,
					BufferedImage.TYPE_INT_ARGB), "CCShopItemSprite.init()");
			Graphics g = shadowImage.getImage().getGraphics();
			// Corner pieces keep their natural size; edge pieces are stretched between them, e.g.
			// the top edge starts at x=13 and spans WIDTH-14 = 161 px, and the side edges start at
			// y=13 and span HEIGHT-14 = 186 px.
			g.drawImage(shadowPieces[0].getImage(), 0, HEIGHT - 1, null);
			g.drawImage(shadowPieces[1].getImage(), 13, HEIGHT - 1, WIDTH - 14,
					14 - 1, null);
			g.drawImage(shadowPieces[2].getImage(), WIDTH - 1, HEIGHT - 1, null);
			g.drawImage(shadowPieces[3].getImage(), 0, 14 - 1, 14 - 1, HEIGHT - 14,
					null);
			g.drawImage(shadowPieces[4].getImage(), WIDTH - 1, 14 - 1, 14 - 1,
					HEIGHT - 14, null);
			g.drawImage(shadowPieces[5].getImage(), 0, 0, null);
			g.drawImage(shadowPieces[6].getImage(), 14 - 1, 0, WIDTH - 14, 13, null);
			g.drawImage(shadowPieces[7].getImage(), WIDTH - 1, 0, null);
		}
		trendColorStart = Color.white;
		trendColorEnd = Color.white;
	}

	/**
	 * Each colour is parsed from an "r,g,b" string; if parsing throws, the exception is swallowed
	 * and any colour not yet assigned stays null.
	 */
	static
	{
		try
		{
			yellowTextColor = FontLoader.parseColor("255,250,8");
			whiteColor = Color.white;
			purpleColor = FontLoader.parseColor("162,161,255");
			greenColor = FontLoader.parseColor("16,140,0");
			blackColor = Color.BLACK;
		}
		catch (ShopItemSpriteException e)
		{
			;

		}
	}

	public ShopItemSprite(int layer, String name, ShopItemRecord shopItem, Object[] selectedItemRef, Server server)
	{
		super(layer, name);
		item = shopItem;
		this.selectedItemRef = selectedItemRef;
		// lastUpdate is set before refreshImages so that call sees no revision change and skips
		// updatePriceText, which would need textPanel; textPanel is only created below.
		lastUpdate = item.getRevision();
		glowEnabled = false;
		refreshImages();

		// Price panel WIDTH wide and 30 px high, anchored bottom to bottom and moved 15 px up;
		// sharing the sprite's name as group ID ties it to this tile.
		textPanel = new TextPanelSprite(layer,server,"TP:"+name,WIDTH,30,false,20,100,true);
		textPanel.setGroupID(name);
		textPanel.setAttachmentPoint(AlignmentPoint.BOTTOM);
		textPanel.setAlignmentPoint(AlignmentPoint.BOTTOM);
		textPanel.addAnimationStep(new AnimationStep(0, -15));
		TextPanel tp = textPanel.getPanel();
		tp.setScrolling(false);
		tp.setDragging(false);
		// Runs here because the panel now exists; later rebuilds happen only in refreshImages when
		// the revision changes.
		updatePriceText();

		// The same image name list is passed as both primary and secondary names; doPaint
		// re-pushes both on every frame.
		detailSprite = new ItemDetailSprite(layer, "IMG:"+name, "pics" , item.getImageNames(),  item.getImageNames(), server);
		detailSprite.setGroupID(name);
		// Size, clip and image bounds all use the 96 by 96 icon box, and the sprite is shifted 3
		// px down.
		detailSprite.setSize(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT);
		detailSprite.setClip(new Rectangle(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT));
		detailSprite.setImageBounds(new Rectangle(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT));
		detailSprite.addAnimationStep(new AnimationStep(0, 3));
	}

	/**
	 * Builds the panel markup: a header, then a Knuddel price link with its icon if that price is
	 * positive, " / " only when both prices are positive, then a euro link prefixed with "€ ". If
	 * both prices are 0, only the header is shown. Each link carries the item id with its own shop
	 * command.
	 */
	private final void updatePriceText()
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			int euros = item.getPriceEurocent();
			int knuddels = item.getPriceKnuddels();
			sb.append("_°14>CENTER<+0010°");
			
			if (knuddels > 0) {
				String link = "/shop shop:veribuykn:" + item.itemId;
				sb.append(PriceLinkBuilder.buildLink(knuddels, "", "_h", link));
				sb.append(" °>--<>layout/knuddel.png<>|").append(link).append("<°");
			}
			if ((euros > 0) && (knuddels > 0)) {
				sb.append(" / ");
			}
			if (euros > 0) {
				sb.append("°B°");
				sb.append(PriceLinkBuilder.buildLink(euros, "€ ", "_h",
						"/shop shop:buyeuro:" + item.itemId));
			}
			textPanel.getPanel().printReplace(sb.toString(), true);
		}
		catch (ShopItemSpriteException e)
		{}
	}

	@Override
	public void setStage(Stage stage)
	{
		// Companion sprites are added only when moving from no stage to a stage, so repeated calls
		// do not add them twice; this check has to come before super.setStage changes getStage().
		if ((this.getStage() == null) && (stage != null))
		{
			stage.addSprite(textPanel);
			stage.addSprite(detailSprite);
		}
		super.setStage(stage);
	}

	// Fades out the lower part of the image, used for the mirrored reflection.
	private final Image createGlowImage(final Image img)
	{
		try
		{
			RGBImageFilter rgbF = new RGBImageFilter() {

				@Override
				public final int filterRGB(int x, int y, int i)
				{
					int b = i & 0xFF;
					int g = (i >> 8) & 0xFF;
					int r = (i >> 16) & 0xFF;
					int a = (i >> 24) & 0xFF;
					// Rows above 60 % of the height become fully transparent; below that, alpha is
					// reduced by a falloff, and pixels that are already transparent are left
					// alone. Colour channels pass through unchanged.
					if (y < (img.getHeight(null) * 0.6f))
					{
						a = 0;
					}
					else if (a != 0)
					{
						// For a 100 px image the threshold is 60: at y=90, f = 255*(2-1.5) = 127;
						// at y=100, f = 255*(2-1.667) = 85. Lower rows therefore keep more of
						// their alpha, and a pixel whose alpha is below f becomes transparent.
						int f = (int) (255 * (2 - y / (img.getHeight(null) * 0.6f)));
						if (f > a)
						{
							a = 0;
						}
						else
						{
							a = a - f;
						}
					}
					return (a << 24) | (r << 16) | (g << 8) | b;
				}
			};
			FilteredImageSource p = new FilteredImageSource(img.getSource(), rgbF);
			// Returns null if the filtered image cannot be created.
			return FontLoader.getToolkit().createImage(p);
		}
		catch (ShopItemSpriteException e)
		{}
		return null;
	}

	/**
	 * Always re-renders baseImage. The price text is rebuilt only when the revision moved, and
	 * lastUpdate then catches up so that doPaint and gotVisible stop re-rendering for the same
	 * revision.
	 */
	private final void refreshImages()
	{
		try
		{
			baseImage = renderItemImage();
			long revision = item.getRevision();
			if (revision != lastUpdate)
			{
				updatePriceText();
			}
			lastUpdate = revision;
			if (glowEnabled)
			{
				glowImage = createGlowImage(baseImage);
			}
			else
			{
				glowImage = null;
			}
		}
		catch (ShopItemSpriteException e)
		{}
	}

	private final Image renderItemImage()
	{
		// Holds the item's monitor so all fields read during one render come from a consistent
		// state.
		synchronized (item)
		{
			DecimalFormat decimalFormat = new DecimalFormat(
					"###,##0.00");
			DecimalFormat decimalFormat2 = new DecimalFormat(
					"###,###");
			if (useUsLocale)
			{
				decimalFormat
						.setDecimalFormatSymbols(new DecimalFormatSymbols(
								Locale.US));
				decimalFormat2
						.setDecimalFormatSymbols(new DecimalFormatSymbols(
								Locale.US));
			}
			Image img = new BufferedImage(WIDTH + 12, HEIGHT + 12,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) img.getGraphics();
			g.drawImage(shadowImage.getImage(), 0, 0, null);
			// Moves the tile origin 6 px into the shadow; doPaint draws the bitmap at -6,-6 to
			// cancel this.
			g.translate(BORDER_INSET + 4, BORDER_INSET + 4);
			GraphicsHelper.setAntialiasing(g, true);
			g.setColor(item.getBorderColor());
			// The border is 66 px shorter (134 instead of 200) when stock, the reveal countdown or
			// the out-of-stock countdown is positive.
			g.fillRoundRect(0, 0, WIDTH, HEIGHT
					- (((item.getStockCount() > 0) || (item.getCountdownToReveal() > 0) || (item.getCountdownToOutOfStock() > 0)) ? 66 : 0), 14, 14);
			boolean outOfStock = false;
			// Badge choice, in order: reveal countdown still running gives the blue skirt and
			// "NEU!"; out-of-stock countdown still running gives a red "LIMITIERT!" countdown; an
			// expired non-negative countdown or a stock of zero gives "Nicht mehr Verfügbar!";
			// otherwise a positive stock shows the count. Countdowns are in seconds, and age is
			// converted from milliseconds.
			if (item.getRevision() != -1)
			{
				if (item.getCountdownToReveal() - item.getAgeMillis()/1000 > 0)
				{
					imageIncomplete = !g.drawImage(blueSkirtImage.getImage(), 0, 0, null);
					g.setColor(yellowTextColor);
					g.setFont(FontLoader.getFont(true, false, 11));
					int remaining = (int)(item.getCountdownToReveal() - item.getAgeMillis()/1000);
					int minutesToGo = remaining/60;
					int hours = minutesToGo/60;
					int days = hours/24;
					// Uses the largest unit whose value exceeds 1: 7300 s gives hours 2, so "2
					// Stunden"; 5000 s gives hours 1 and minutes 83, so "83 Minuten"; 90 s gives
					// minutes 1, so "90 Sekunden".
					String countdown = days > 1? days+" Tage" : hours > 1? hours+" Stunden" : minutesToGo > 1? minutesToGo+" Minuten" : remaining+" Sekunden";
					// x centres the full combined text; the label is drawn in yellow at x, and the
					// remainder in white starts at x plus the label's measured width.
					int x = (int) (WIDTH / 2 - g.getFontMetrics().getStringBounds("NEU! noch "+countdown, g).getWidth()/2);
					g.drawString("NEU!", x, TEXT_Y);
					g.setColor(Color.WHITE);
					Rectangle2D boundsNew = g.getFontMetrics().getStringBounds("NEU!", g);
					g.drawString(" noch "+countdown, (int) (x+boundsNew.getWidth()), TEXT_Y);
					// Saved for needsRefresh's unit-change comparison.
					remainingSeconds = remaining;
				}
				else if (item.getCountdownToOutOfStock() - item.getAgeMillis()/1000 > 0)
				{
					imageIncomplete = !g.drawImage(redSkirtImage.getImage(), 0, 0, null);
					int remaining = (int)(item.getCountdownToOutOfStock() - item.getAgeMillis()/1000);
					int minutesToGo = remaining/60;
					int hours = minutesToGo/60;
					int days = hours/24;
					g.setColor(yellowTextColor);
					g.setFont(FontLoader.getFont(true, false, 11));
					
					String countdown = days > 1? days+" Tage" : hours > 1? hours+" Stunden" : minutesToGo > 1? minutesToGo+" Minuten" : remaining+" Sekunden";
					int x = (int) (WIDTH / 2 - g.getFontMetrics().getStringBounds("LIMITIERT! noch "+countdown, g).getWidth()/2);
					g.drawString("LIMITIERT!", x, TEXT_Y);
					g.setColor(Color.WHITE);
					Rectangle2D boundsNew = g.getFontMetrics().getStringBounds("LIMITIERT!", g);
					g.drawString(" noch "+countdown, (int) (x+boundsNew.getWidth()), TEXT_Y);
					remainingSeconds = remaining;
				}
				else if ((item.getCountdownToOutOfStock() >= 0 && item.getCountdownToOutOfStock() - item.getAgeMillis()/1000 < 0) || item.getStockCount() == 0)
				{
					imageIncomplete = !g.drawImage(redSkirtImage.getImage(), 0, 0, null);
					g.setColor(yellowTextColor);
					g.setFont(FontLoader.getFont(true, false, 11));
					
					String countdown = "Nicht mehr Verfügbar!";
					int x = (int) (WIDTH / 2 - g.getFontMetrics().getStringBounds(countdown, g).getWidth()/2);
					g.drawString(countdown, x, TEXT_Y);
					// Also widens the white panel below, even when no countdown or stock value is
					// positive.
					outOfStock = true;
				}
				else if (item.getStockCount() > 0)
				{
					imageIncomplete = !g.drawImage(redSkirtImage.getImage(), 0, 0, null);
					g.setColor(yellowTextColor);
					g.setFont(FontLoader.getFont(true, false, 11));
					int x = (int) (WIDTH / 2 - g.getFontMetrics().getStringBounds("LIMITIERT! noch "+decimalFormat2.format(item.getStockCount())+" Stck.", g).getWidth()/2);
					g.drawString("LIMITIERT!", x, TEXT_Y);
					g.setColor(Color.WHITE);
					Rectangle2D boundsNew = g.getFontMetrics().getStringBounds("LIMITIERT!", g);
					g.drawString(" noch "+decimalFormat2.format(item.getStockCount())+" Stck.", (int) (x+boundsNew.getWidth()), TEXT_Y);
				}
			}

			g.setColor(whiteColor);
			// The white panel starts 18 px down, inset by 2; with a badge its height is
			// 200-(18+15+2) = 165, without one 180.
			g.fillRoundRect(BORDER_INSET, TITLE_Y, WIDTH - 4, HEIGHT
					- (TITLE_Y + ((((item.getStockCount() > 0) || (item.getCountdownToReveal() > 0) || (item.getCountdownToOutOfStock() > 0)) || outOfStock) ? BADGE_HEIGHT : 0)
							+ BORDER_INSET), 10, 10);
			if (item.getRevision() >= 0)
			{
				KImage[] images = item.getImages();

				// Layout is measured from the last image, which needs a non-empty array. Smaller
				// images are centred in the 96 px box, e.g. a 60 px wide image gets xOffset
				// 39+48-30 = 57; larger ones are scaled down to 96. Every image is drawn with the
				// same rectangle, so they stack.
				KImage ki = images[images.length - 1];
				int xOffset = ICON_X + (ki.getWidth(null) < IMAGE_MAX_WIDTH ? IMAGE_MAX_WIDTH / 2 - ki.getWidth(null) / 2 : 0);
				int yOffset = ICON_Y + (ki.getHeight(null) < IMAGE_MAX_HEIGHT ? IMAGE_MAX_HEIGHT / 2 - ki.getHeight(null) / 2 : 0);
				int maxWidth = ki.getWidth(null) > IMAGE_MAX_WIDTH ? IMAGE_MAX_WIDTH : ki.getWidth(null);
				int maxHeight = ki.getHeight(null) > IMAGE_MAX_HEIGHT ? IMAGE_MAX_HEIGHT : ki.getHeight(null);

				g.drawImage(productBoxImage.getImage(), ICON_X - 1, ICON_Y - 1, null);
				
				for (KImage image : images)
				{
					g.drawImage(image.getImage(), xOffset, yOffset, maxWidth, maxHeight, null);
				}
				// On a dark border the label keeps the white set above; on a light one it is drawn
				// in black.
				if (!TextPanel.isColorDark(item.getBorderColor()))
				{
					g.setColor(Color.BLACK);
				}
				g.setFont(FontLoader.getFont(true, false, 11));

				String label = item.getLabel();
				if (label != null)
				{
					g.drawString(label, (int)(WIDTH/2 - g.getFontMetrics().getStringBounds(label, g).getWidth()/2), NAME_Y);
				}
				
				g.setColor(purpleColor);			
				g.drawRect(ICON_X - 1, ICON_Y - 1, ICON_WIDTH, ICON_HEIGHT);
				g.setColor(Color.BLACK);
				
				// Font size starts at 12 and shrinks until the name fits within 173 px.
				g.setFont(fitFont(item.name, 12,Font.BOLD, WIDTH - BORDER_INSET));
				Rectangle2D metrics = g.getFontMetrics().getStringBounds(item.name, g);
				g.drawString(item.name, (int)(WIDTH/2 - metrics.getWidth()/2), ITEM_NAME_Y);
				
				if (item.getOwningCount() > 0)
				{
					g.setColor(greenColor);
					g.setFont(FontLoader.getFont(true, false, 14));
					metrics = g.getFontMetrics().getStringBounds(item.getOwningCount()+""+'\u00d7',g);
					// Owned count such as "3×" in green, centred on x=154.
					g.drawString(item.getOwningCount()+""+'\u00d7', (int)(154-metrics.getWidth()/2), COUNT_Y);
				}

			}
			return img;
		}
	}

	/**
	 * Draws only when the item has a lock text: a bar centred at (87, 95), the text fitted to 155
	 * px and centred on x=87, and the arrow at the text's left edge. The three leading spaces
	 * leave room for the arrow.
	 */
	private final void drawLockOverlay(Graphics g)
	{
		if (item.getLock() != null)
		{
			final int y = 95;
			g.setColor(Color.RED);
			g.setFont(fitFont("   " + item.getLock(), 12, Font.BOLD, 155));
			Rectangle2D bounds = g.getFontMetrics().getStringBounds(
					"   " + item.getLock(), g);
			g.drawImage(lockBarImage.getImage(), 87 - lockBarImage.getWidth(null)/2, y - lockBarImage.getHeight(null)/2, null);
			g.drawString("   " + item.getLock(), (int) (87 - bounds.getWidth() / 2), y + 8);
			g.drawImage(arrowImage.getImage(), (int) (87 - bounds.getWidth() / 2), y, null);
		}
	}

	// Shrinks the font size until the text fits into maxPixels.
	private final Font fitFont(final String string, int maxFontSize, int style,
			int maxPixels)
	{
		Font result;
		do
		{
			result = FontLoader.getFont((style & Font.BOLD) > 0,
					(style & Font.ITALIC) > 0, maxFontSize);
			int stringWidth = FontLoader.getToolkit().getFontMetrics(result)
					.stringWidth(string);
			// Returns the first size that fits; a maxPixels of 0 or less accepts the starting size
			// immediately.
			if (!(maxPixels > 0 && stringWidth > maxPixels))
			{
				break;
			}
			maxFontSize--;
		} while (true);
		return result;
	}

	public void doPaint(PaintContext pc)
	{
		try
		{
			// needsRefresh is evaluated last and only if the cheaper checks are false; it may
			// clear imageIncomplete as a side effect.
			if ((lastUpdate != item.getRevision()) || ((baseImage == null)
					|| (glowEnabled && (glowImage == null))) || needsRefresh())
			{
				refreshImages();
			}
			Graphics2D g = pc.getGraphics();
			if (glowEnabled)
			{
				int h = baseImage.getHeight(null);
				TextPanel.drawTrendRect(g, -6, h - 11, 177, 4, trendColorStart,
						trendColorEnd);
				TextPanel.drawTrendRect(g, -6, h - 8, 181, 80, trendColorStart,
						trendColorEnd);
				g.setColor(trendColorStart);
				g.drawPolygon(new int[] { 171, 171, 172 }, new int[] { h - 10,
						h - 9, h - 9 }, 3);
				// Resets the transform, flips y, then re-applies the original translation so
				// glowImage appears mirrored below the tile; the saved transform is restored
				// afterwards.
				AffineTransform t = g.getTransform();
				g.setTransform(new AffineTransform());
				g.scale(1, -1);
				g.translate(t.getTranslateX(), -t.getTranslateY());
				g.drawImage(glowImage, -6, -h * 2 + 18, null);
				g.setTransform(t);
			}
			// Drawn at -6,-6 to undo the 6 px offset applied inside renderItemImage.
			g.drawImage(baseImage, -6, -6, null);

			// The product box is drawn again over the baked icon area, and the current image names
			// are pushed to detailSprite on every frame.
			g.drawImage(productBoxImage.getImage(), ICON_X - 1, ICON_Y - 1, null);
			if (item.getRevision() >= 0)
			{
				String[] iNames = item.getImageNames();
				detailSprite.setImageNames(iNames);
				detailSprite.setSecondaryImageNames(iNames);
			}
			
			// The selection frame and state follow whichever item id is held in the first element
			// of the shared selection array.
			if ((Integer)selectedItemRef[0] == item.itemId)
			{
				// The black frame covers the purple one drawn in renderItemImage.
				g.setColor(blackColor);
				g.drawRect(ICON_X-1, ICON_Y-1, ICON_WIDTH, ICON_HEIGHT);
				detailSprite.setSelected(true);
			}
			else
			{
				detailSprite.setSelected(false);
			}
			drawLockOverlay(g);
			showExpiryHint();
		}
		catch (ShopItemSpriteException e)
		{}
	}
	
	// True when the rendered image is incomplete or the shown countdown has changed.
	private final boolean needsRefresh()
	{
		try
		{
			if (imageIncomplete)
			{
				// Cleared before returning true, so one incomplete render causes one re-render;
				// that render sets the flag again if the skirt is still unavailable.
				imageIncomplete = false;
				return true;
			}
			else
			{
				// Checked only while the reveal countdown has more than 5 s left or the
				// out-of-stock countdown is positive; otherwise the countdown never forces a
				// re-render.
				if ((item.getCountdownToReveal() >=0 && item.getCountdownToReveal() - item.getAgeMillis()/1000 > 5) || item.getCountdownToOutOfStock() > 0)
				{
					// Uses the reveal countdown when it is positive, otherwise the out-of-stock
					// countdown.
					int remaining = (int)((item.getCountdownToReveal() > 0? item.getCountdownToReveal() : item.getCountdownToOutOfStock()) - item.getAgeMillis()/1000);
					int minutesToGo = remaining/60;
					int hours = minutesToGo/60;
					
					int previousHours = (int)(remainingSeconds)/60/60;
					int previousMinutes = (int)(remainingSeconds)/60;
					
					// Re-renders when the hour count changes, when the minute count changes under
					// 2 hours, on every call under 2 minutes, and once the countdown has passed
					// zero. Example: stored 7300 s (hours 2) and now 7190 s (hours 1) gives true.
					boolean recalc = hours != previousHours;
					if (!recalc)
					{
						recalc = (hours < 2 && minutesToGo != previousMinutes);
						if (!recalc)
						{
							recalc = ((minutesToGo < 2 && remaining > 0) || remaining < 0);
						}
					}					
					return recalc;
				}
				else
				{
					return false;
				}
			}
		}
		catch (ShopItemSpriteException e)
		{
			return false;
		}
	}
	
	/**
	 * Called each paint. If the chosen countdown has run out, it falls back to the out-of-stock
	 * countdown.
	 */
	private final void showExpiryHint()
	{
		if (item.getCountdownToReveal() >= 0 || item.getCountdownToOutOfStock() >= 0)
		{
			int remaining = (int)((item.getCountdownToReveal() > 0? item.getCountdownToReveal() : item.getCountdownToOutOfStock()) - item.getAgeMillis()/1000);
			int minutesToGo = remaining/60;
			int hours = minutesToGo/60;
			
			if (remaining < 1)
			{
				remaining = (int)(item.getCountdownToOutOfStock() - item.getAgeMillis()/1000);
				minutesToGo = remaining/60;
				hours = minutesToGo/60;
			}
			
			// With hours at most 1 (under 7200 s), more than 1 minute left shows the minutes hint,
			// e.g. 3000 s; otherwise more than 1 second left shows the seconds hint, e.g. 90 s.
			if (hours <= 1)
			{
				if (minutesToGo > 1)
				{
					GroupChat.hints.minutesLeft.show(this.getStage());
				}
				else if (remaining > 1)
				{
					GroupChat.hints.secondsLeft.show(this.getStage());
				}
			}
		}		
	}

	@Override
	public int getWidth()
	{
		return WIDTH;
	}

	@Override
	public int getHeight()
	{
		return HEIGHT;
	}

	@Override
	public void gotVisible()
	{
		super.gotVisible();
		// Same staleness checks as doPaint without needsRefresh, so caches dropped by gotInvisible
		// are rebuilt before the next paint.
		if ((lastUpdate != item.getRevision()) || ((baseImage == null)|| (glowEnabled && (glowImage == null))))
		{
			refreshImages();
		}
	}

	@Override
	public void repaint()
	{
		super.repaint();
	}

	public Object getClickFunction()
	{
		try
		{
			// Click token made of the "Item:" prefix and the item id.
			return "Item:" + item.itemId;
		}
		catch (ShopItemSpriteException e)
		{
			return null;
		}
	}

	@Override
	public void gotInvisible()
	{
		try
		{
			// Frees both cached bitmaps; baseImage becoming null makes the next gotVisible or
			// doPaint re-render.
			super.gotInvisible();
			if (baseImage != null)
			{
				baseImage.flush();
				baseImage = null;
			}
			if (glowImage != null)
			{
				glowImage.flush();
				glowImage = null;
			}
		}
		catch (ShopItemSpriteException e)
		{}
	}
	
	public ShopItemRecord getItem()
	{
		return item;
	}

	public void getAllImagesInUse(Set images)
	{
		try
		{
			// Adds the shared static images to the caller's set.
			images.add(euroImage);
			images.add(knuddelImage);
			images.add(blueSkirtImage);
			images.add(redSkirtImage);
			images.add(lockBarImage);
			images.add(arrowImage);
			images.add(shadowImage);
		}
		catch (ShopItemSpriteException e)
		{}
	}
}
