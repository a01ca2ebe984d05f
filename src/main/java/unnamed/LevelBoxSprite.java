/*
 * Paints an item box with a tab on top: doPaint draws a nine-piece shadow border, fills a
 * tab-and-body outline in the given color, and centers "Level n" on the tab. loadImages fills a
 * static image array once, and it must run before painting, since drawBorder reads that array.
 * getAllImagesInUse reports the same shared images. The right-hand shadow pieces and the body
 * width follow boxWidth; the tab and left side are fixed.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.TextPanel;
import base.module.Server;

import itemshop.ImageDetailBorderException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Set;

/** Item box with a "Level x" label on its top tab and a shadow border around it. */
public class LevelBoxSprite extends Sprite
{
	private static final int BOX_WIDTH=175, BOX_HEIGHT=23;
	private static final int CORNER_WIDTH=11, CORNER_HEIGHT=11;
	private static final int TOP_BAR_WIDTH=181, TOP_BAR_HEIGHT=11;
	private static final int SIDE_INSET=42, BODY_HEIGHT=369;
	private static final int SHADOW_INSET=3, SHADOW_STRIP=13, SHADOW_OFFSET=6;

	/**
	 * Null until loadImages. Indices: 0-2 bottom left, centre, right; 3-4 left and right sides;
	 * 5-7 top left, centre, right; 8 the inverse corner at the tab step.
	 */
	private static KImage[] shadowImages=null;

	/** Loads the shadow border images once; they are shared by all instances. */
	public static void loadImages(Server server)
	{
		// Only the first Server passed supplies the images; later calls do nothing.
		if(shadowImages==null)
		{
			shadowImages=new KImage[9];
			shadowImages[0]=server.getImage("pics/cc/itembox-shadow_bl.png");
			shadowImages[1]=server.getImage("pics/cc/itembox-shadow_bc.png");
			shadowImages[2]=server.getImage("pics/cc/itembox-shadow_br.png");
			shadowImages[3]=server.getImage("pics/cc/itembox-shadow_cl.png");
			shadowImages[4]=server.getImage("pics/cc/itembox-shadow_cr.png");
			shadowImages[5]=server.getImage("pics/cc/itembox-shadow_tl.png");
			shadowImages[6]=server.getImage("pics/cc/itembox-shadow_tc.png");
			shadowImages[7]=server.getImage("pics/cc/itembox-shadow_tr.png");
			shadowImages[8]=server.getImage("pics/cc/itembox-shadow_tr-inverse.png");
		}
	}

	/**
	 * Outer width; the body fills boxWidth-SIDE_INSET, e.g. 300 gives 258.
	 */
	private int boxWidth;
	private Color color;
	/**
	 * A byte, so the label shows -128 to 127.
	 */
	private byte level;

	public LevelBoxSprite(int layer,String name,int boxWidth,
		Color color,byte level)
	{
		super(layer,name);
		this.boxWidth=boxWidth;
		this.color=color;
		this.level=level;
	}

	public void doPaint(PaintContext paintContext)
	{
		Graphics2D graphics=paintContext.getGraphics();
		GraphicsHelper.setAntialiasing(graphics,true);
		graphics.setColor(color);
		// Shadow pieces at -6 then land at (15,8) in sprite coordinates.
		graphics.translate(21,14);

		// Border first, so the fill below covers the shadow's inner edges.
		drawBorder(graphics);

		// Solid area top
		Area solid = new Area(new RoundRectangle2D.Double(0,0,BOX_WIDTH,BOX_HEIGHT,CORNER_WIDTH,CORNER_HEIGHT));
		// Bar spanning y 17 to 28 joins the tab bottom (23) to the body top with square corners.
		solid.add(new Area(new Rectangle(0,17,TOP_BAR_WIDTH,TOP_BAR_HEIGHT)));
		// Solid area bottom
		solid.add(new Area(new RoundRectangle2D.Double(0,BOX_HEIGHT,boxWidth-SIDE_INSET,BODY_HEIGHT,CORNER_WIDTH,CORNER_HEIGHT)));

		// Minus: rounded cut beside the top tab
		solid.subtract(new Area(new RoundRectangle2D.Double(BOX_WIDTH,0,20,BOX_HEIGHT,CORNER_WIDTH,CORNER_HEIGHT)));
		// Minus: inner area
		solid.subtract(new Area(new RoundRectangle2D.Double(SHADOW_INSET-1,BOX_HEIGHT+2,boxWidth-SIDE_INSET-4,BODY_HEIGHT-3,CORNER_WIDTH-3,CORNER_HEIGHT-3)));
		// After the inner hollow is subtracted, the body is an outline 2px thick on the sides and
		// top and 1px at the bottom (inner ends at 391, outer at 392).
		graphics.fill(solid);

		// Text colour is picked for contrast with the fill.
		if (TextPanel.isColorDark(color))
			graphics.setColor(Color.WHITE);
		else
			graphics.setColor(Color.BLACK);
		graphics.setFont(FontLoader.getFont(true, false, 11));
		Rectangle2D r = graphics.getFontMetrics().getStringBounds("Level "+level, graphics);
		// x 87 is about half the 175 tab, e.g. a 40px label starts at 67.
		graphics.drawString("Level "+level, (int)(87-r.getWidth()/2), (int)(11+r.getHeight()/2));
	}

	/** Paints the shadow border around the box. */
	private final void drawBorder(Graphics graphics)
	{
		try
		{
		// Right-side pieces sit at boxWidth-49; 13px wide, they end at boxWidth-36, 6px past the
		// body edge at boxWidth-42, matching the -6 offset on the left.
		graphics.drawImage(shadowImages[ 5].getImage(),-SHADOW_OFFSET,-SHADOW_OFFSET,getStage());
		graphics.drawImage(shadowImages[ 6].getImage(),
			7,-SHADOW_OFFSET,
			161,
			SHADOW_STRIP,getStage());
		graphics.drawImage(shadowImages[ 7].getImage(),168,
			-SHADOW_OFFSET,getStage());
		graphics.drawImage(shadowImages[ 4].getImage(),
			168,7,
			SHADOW_STRIP,9,
			getStage());
		graphics.drawImage(shadowImages[ 8].getImage(),168,
			16,getStage());
		// Starts at 181 and spans boxWidth-230, so it ends at boxWidth-49, where the top-right
		// corner begins.
		graphics.drawImage(shadowImages[ 6].getImage(),
			TOP_BAR_WIDTH,
			16,
			boxWidth-230,
			SHADOW_STRIP,getStage());
		graphics.drawImage(shadowImages[ 7].getImage(),
			boxWidth-49,
			16,getStage());
		graphics.drawImage(shadowImages[ 4].getImage(),
			boxWidth-49,
			29,SHADOW_STRIP,
			356,getStage());
		graphics.drawImage(shadowImages[ 2].getImage(),
			boxWidth-49,
			385,getStage());
		// Spans 7 to boxWidth-49, meeting both bottom corners.
		graphics.drawImage(shadowImages[ 1].getImage(),
			7,
			385,
			boxWidth-SIDE_INSET-14,SHADOW_STRIP,
			getStage());
		graphics.drawImage(shadowImages[ 0].getImage(),-SHADOW_OFFSET,
			385,getStage());
		// From 7 down 378 to 385, where the bottom-left corner starts; the right side likewise
		// runs 29 to 385.
		graphics.drawImage(shadowImages[ 3].getImage(),
			-SHADOW_OFFSET,7,SHADOW_STRIP,
			378,getStage());
		}
		catch(ImageDetailBorderException e)
		{
		}
	}

	/**
	 * Reported as 1x1 whatever boxWidth is.
	 */
	@Override
	public int getWidth() {return 1;}

	@Override
	public int getHeight() {return 1;}

	/** Adds the shadow border images to the set of images in use. */
	public void getAllImagesInUse(Set images)
	{
		try
		{
		// The array is static, so every instance reports the same nine images.
		addAllImagesInUse(images, shadowImages);
		}
		catch(ImageDetailBorderException e)
		{
		}
	}
}
