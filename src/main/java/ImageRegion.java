/*
 * Wraps an MIDP Image, or a rectangle of one, for drawing at a position. One constructor decodes a
 * PNG from the archive, one cuts a grid cell out of an existing sprite, and one copies a sprite
 * with a transform. Drawing uses drawImage when there is neither a region nor a transform, and
 * drawRegion otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageRegion {
	public Image image;
	public int width;
	public int height;
	private int srcX;
	private int srcY;
	private int transform = 0;
	public boolean isRegion;

	/**
	 * Picks cell (column, row) measured from the source's own origin and shares its image; column
	 * 2 with width 16 starts 32 pixels right of the source.
	 */
	public ImageRegion(ImageRegion sprite, int column, int row, int width, int height) {
		this.width = width;
		this.height = height;
		this.srcX = sprite.srcX + (column * width);
		this.srcY = sprite.srcY + (row * height);
		this.image = sprite.image;
		this.isRegion = true;
	}

	/**
	 * Only the lowest set flag counts: 1 gives TRANS_MIRROR, 2 TRANS_MIRROR_ROT180, 4
	 * TRANS_ROT270, 8 TRANS_ROT180 and 16 TRANS_ROT90; no flag keeps TRANS_NONE.
	 */
	public ImageRegion(ImageRegion sprite, int transformFlags) {
		this.image = sprite.image;
		this.width = sprite.width;
		this.height = sprite.height;
		this.srcX = sprite.srcX;
		this.srcY = sprite.srcY;
		this.isRegion = sprite.isRegion;
		if ((transformFlags & 1) != 0) {
			this.transform = 2;
		} else if ((transformFlags & 2) != 0) {
			this.transform = 1;
		} else if ((transformFlags & 4) != 0) {
			this.transform = 6;
		} else if ((transformFlags & 8) != 0) {
			this.transform = 3;
		} else if ((transformFlags & 16) != 0) {
			this.transform = 5;
		}
	}

	/**
	 *  Loads an image from PAK data with locale fallback.
	 */
	public ImageRegion(String imageName, boolean localized) throws Exception {
		// Tries "<name>_<language>.png" and then "<name>.png"; when neither exists, imgData stays
		// null and reading its length throws NullPointerException.
		byte[] imgData = null;
		if (localized) {
			imgData = GameCanvas.getResource(new StringBuffer().append(imageName).append("_").append(GameCanvas.language).append(".png").toString());
		}
		if (imgData == null) {
			imgData = GameCanvas.getResource(new StringBuffer().append(imageName).append(".png").toString());
		}
		this.image = Image.createImage(imgData, 0, imgData.length);
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
		this.isRegion = false;
	}

	/**
	 * Anchor 20 is TOP | LEFT.
	 */
	final public void draw(Graphics g, int x, int y) {
		if (!this.isRegion && this.transform == 0) {
			g.drawImage(this.image, x, y, 20);
		} else {
			g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, this.transform, x, y, 20);
		}
	}

	final public void drawWithAnchor(Graphics g, int x, int y, int anchor) {
		if (!this.isRegion && this.transform == 0) {
			g.drawImage(this.image, x, y, anchor);
		} else {
			g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, this.transform, x, y, anchor);
		}
	}
}
