/*
 * Wraps a MIDP Graphics context so drawing goes through one object tied to a HelpCanvas. Each
 * primitive passes straight to the package-visible graphics field, and images are fetched by
 * numeric id from the owner. Code in the same package must assign graphics before any draw call,
 * because no method checks it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Drawer
{
    // ----------------------------------------------------------------
    private HelpCanvas owner = null;
    // ----------------------------------------------------------------
    Graphics graphics;
    int width, height;
    int offsetX, offsetY;
    // ----------------------------------------------------------------

	// ----------------------------------------------------------------
    @SuppressWarnings("unused")
    private Drawer() {};

    /**
     * The no-argument constructor is private, so other classes can only create a Drawer with the
     * owner that drawImage uses for lookups.
     */
    public Drawer(HelpCanvas owner)
    { this.owner = owner; }
    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    public final void drawLine(int x1, int y1, int x2, int y2)
    { graphics.drawLine(x1, y1, x2, y2); }

    public final void drawRect(int x, int y, int width, int height)
    { graphics.drawRect(x, y, width, height); }

    /**
     * As in Graphics, arcWidth and arcHeight are the horizontal and vertical diameters of the
     * corner arcs.
     */
    public final void drawRoundRect(int x, int y, int width, int height,  int arcWidth, int arcHeight)
    { graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }

    public final void fillRect(int x, int y, int width, int height)
    { graphics.fillRect(x, y, width, height); }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    { graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }

    /**
     * Replaces the clip on the shared graphics, so it limits every later call until set again.
     */
    public final void setClip(int x, int y, int width, int height)
    { graphics.setClip(x, y, width, height); }

    /**
     * The color is packed as 0xRRGGBB, so 0xFF0000 is red.
     */
    public final void setColor(int color)
    { graphics.setColor(color); }

	public final void fillTriangle (int x1, int y1, int x2, int y2, int x3, int y3)
	{ graphics.fillTriangle(x1, y1, x2, y2, x3, y3); }

	/**
	 * The anchor combines Graphics constants; for example, TOP | LEFT puts the image's top-left
	 * corner at (x, y).
	 */
	public final void drawImage (int id, int x, int y, int anchor)
	{
		Image image = null;
		// If the owner returns null for this id, nothing is drawn and no error is raised.
		if ((image = owner.getImage(id)) != null)
			graphics.drawImage(image, x, y, anchor);
	}
    // ----------------------------------------------------------------
}
