/*
 * Holds an Image, or a rectangle of one, together with a transform, and draws it at a given
 * position. One constructor decodes a PNG from the resource pack held by GameCanvas. The others
 * derive a frame from an existing one, either as a grid cell of its image or as a transformed
 * copy, and share the same Image. Drawing uses drawImage for a whole untransformed image and
 * drawRegion in every other case.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame
{

    /**
     * Takes cell (col, row) of a grid of width-by-height cells measured from the parent's offset:
     * col 2 and row 1 of 16-by-16 cells from offset (0, 0) gives source (32, 16); transform stays
     * 0.
     */
    public ImageFrame(ImageFrame imageframe, int col, int row, int width, int height)
    {
        this.width = width;
        this.height = height;
        x = imageframe.x + col * width;
        y = imageframe.y + row * height;
        image = imageframe.image;
        fullImage = true;
    }

    public ImageFrame(ImageFrame imageframe, int flags)
    {
        transform = 0;
        image = imageframe.image;
        width = imageframe.width;
        height = imageframe.height;
        x = imageframe.x;
        y = imageframe.y;
        fullImage = imageframe.fullImage;
        // Only the lowest set flag counts. The values are Sprite transform constants: 2 MIRROR, 1
        // MIRROR_ROT180, 6 ROT270, 3 ROT180 and 5 ROT90; with no flag set, the copy stays
        // untransformed.
        if((flags & 1) != 0)
        {
            transform = 2;
        } else
        if((flags & 2) != 0)
        {
            transform = 1;
        } else
        if((flags & 4) != 0)
        {
            transform = 6;
        } else
        if((flags & 8) != 0)
        {
            transform = 3;
        } else
        if((flags & 0x10) != 0)
            transform = 5;
    } // Copy constructor with flags

    public ImageFrame(String name, boolean isLogo) // Loads PNG from pak
            throws Exception
    {
        transform = 0; // No transformation
        System.out.println((new StringBuffer()).append("loading image ").append(name).toString());
        byte[] imageData = null;
        if(isLogo) { // Try language-specific version first
            // getResource returns null for a missing name, and that null is what makes the
            // fallback below fire.
            imageData = GameCanvas.getResource((new StringBuffer()).append(name).append("_").append(GameCanvas.language).append(".png").toString());
        }
        if(imageData == null) { // Fallback to generic
            imageData = GameCanvas.getResource((new StringBuffer()).append(name).append(".png").toString());
        }
        // Whole-image frame with source offset 0, so draw uses plain drawImage unless a
        // transformed copy is made from it.
        image = Image.createImage(imageData, 0, imageData.length);
        width = image.getWidth();
        height = image.getHeight();
        fullImage = false;
        System.out.println((new StringBuffer()).append("end loading image ").append(name).toString());
    } // End ImageFrame(String)

    public final void draw(Graphics g, int x, int y) // Draws at top-left
    {
        if(fullImage || transform != 0) { // Transformed or region draw using anchor 20 (top-left)
            g.drawRegion(image, this.x, this.y, width, height, transform, x, y, 20);
        } else {
            g.drawImage(image, x, y, 20);
        }
    } // Convenience: draws with LEFT|TOP anchor (20)

    public final void drawWithAnchor(Graphics g, int x, int y, int anchor) // Draws with custom anchor
    {
        if(fullImage || transform != 0) {
            g.drawRegion(image, this.x, this.y, width, height, transform, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    } // End drawWithAnchor(Graphics, x, y, anchor)

    public Image image; // Source image
    public int width; // Frame width in pixels
    public int height; // Frame height in pixels
    private int x; // Source X offset in atlas
    private int y; // Source Y offset in atlas
    private int transform; // Region transform constant
    public boolean fullImage; // True = draw as a region of the source image
}
