/*
 * Loads a bitmap font from a metrics resource (name.hf) and a glyph atlas image (name.png), turns
 * strings into byte codes and draws those codes clipped into a Graphics. Encoded text holds four
 * leading bytes that measuring and drawing skip, then one byte per character: printable ASCII as
 * itself, 128 plus a slot number for extended glyphs, and codes past those for kerned pairs listed
 * in charMap. drawText walks the bytes line by line and places each glyph through drawGlyph, which
 * narrows the clip with clipTo against the rectangle captured by saveClip and then restores the
 * caller's clip.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	// ----------------------------------------------------------------
	private Image image;
	private int  asciiCount;
	private int  extendedCount;
	private int  totalCount;

	/**
	 * Bare advance widths, ASCII glyphs first (index = code - 32), then extended glyphs, then one
	 * extra slot per kerned pair past totalCount.
	 */
	private byte[] advances;
	/**
	 * Full advance including spacing, looked up by unsigned byte code; filled from code 32 up, so
	 * control and line-break codes add zero width when a line is measured.
	 */
	byte[] charIndex;

	private byte[] heights;
	private byte[] ascents;

	private byte[] xOffsets;
	private byte[] yOffsets;
	// ----------------------------------------------------------------
	private char[] charMap = null;
	// ----------------------------------------------------------------
	int  lineHeight;
	int  spacing;
	// ----------------------------------------------------------------
	private int  kernCount;
	// ----------------------------------------------------------------

	boolean loaded;

	// ----------------------------------------------------------------
	private int  clipX;
	private int  clipY;
	private int  clipWidth;
	private int  clipHeight;
	private int  clipRight;
	private int  clipBottom;
	// the caller's clip, restored after each glyph
	private int  callerX;
	private int  callerY;
	private int  callerWidth;
	private int  callerHeight;

	// ----------------------------------------------------------------
	public BitmapFont(String name)
	{
		new Hashtable();

		loaded = false;
		loadMetrics(name);
		// True only when metrics parsing got as far as creating charIndex; a failed image load
		// below clears it again.
		loaded = charIndex != null;

		try
		{ image = Image.createImage(name + ".png"); }
		catch (Exception exception)
		{
			loaded = false;
			System.out.println("createImage " + name + " Exception " + exception);
		}

		System.out.println("Loading Font: " + name);
	}
	// ----------------------------------------------------------------
	private void loadMetrics(String name)
	{
		InputStream stream = null;
		try
		{
			stream = "".getClass().getResourceAsStream(name + ".hf");
			// Layout: three ignored bytes, then one byte each for spacing, line height, ASCII
			// glyph count, extended glyph count and kern pair count, then four bytes per kern pair
			// and five per-glyph tables.
			stream.read();
			stream.read();
			stream.read();

			spacing = stream.read();
			lineHeight = stream.read();

			asciiCount = stream.read();
			extendedCount = stream.read();
			totalCount = asciiCount + extendedCount;

			kernCount = stream.read();
			// Two chars per kern pair: the UTF-8-style key the pair stands for, then its two glyph
			// codes packed high and low.
			charMap = new char[kernCount << 1];
			byte[] kernMap = new byte[kernCount << 2];
			stream.read(kernMap);

			xOffsets = new byte[totalCount];
			stream.read(xOffsets, 0, totalCount);

			yOffsets = new byte[totalCount];
			stream.read(yOffsets, 0, totalCount);

			heights = new byte[totalCount];
			stream.read(heights, 0, totalCount);

			advances = new byte[totalCount + kernCount];
			stream.read(advances, 0, totalCount);

			ascents = new byte[totalCount];
			stream.read(ascents, 0, totalCount);

			int glyphCount = kernCount << 1;
			for (int i = 0, j = totalCount, k = 0; i < glyphCount;)
			{
				// Each kern entry is a big-endian two-byte key followed by the first and second
				// glyph codes.
				char key = (char) (((kernMap[k++] & 255) << 8) | (kernMap[k++] & 255));
				byte first = kernMap[k++];
				byte second = kernMap[k++];

				// A pair is as wide as its wider glyph; getAdvance adds spacing, so subtracting it
				// stores the bare advance. Example: advances 5 and 7 with spacing 1 give max(6, 8)
				// - 1 = 7.
				advances[j++] = (byte) (Math.max(getAdvance(first), getAdvance(second)) - spacing);
				charMap[i++] = key;
				charMap[i++] = (char) (((first & 255) << 8) | (second & 255));
			}

			charIndex = new byte[255];
			// Codes 32 to 127 are ASCII, then extendedCount codes from 128, then one per kern
			// pair; e.g. 3 extended glyphs and 2 pairs fill codes up to 132.
			int count = 128 + extendedCount + kernCount;
			for (int i = 32; i < count; i++)
			{ charIndex[i] = (byte) getAdvance((byte) i); }
		}
		catch (Exception exception)
		{
			System.out.println("HFONT ERROR " + exception.toString() + " : " + name);
		}
		finally
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (IOException ioexception)
			{}
		}
	}
	// ----------------------------------------------------------------
	public final byte[] encode(String text)
	{
		if (text == null)
		{ return null; }

		int i = 0;
		char[] chars = new char[i = text.length()];
		// The four leading bytes stay zero; character codes start at index 4.
		byte[] data = new byte[i + 4];

		text.getChars(0, i, chars, 0);
		for (i = 0; i < chars.length; i++)
		{
			if (chars[i] >= 128)
			{
				// Repacks the code point into two-byte UTF-8 form to match kern keys; e.g. U+00E9
				// gives 0x300 | 0x29 | 0xC080 = 0xC3A9.
				chars[i] = (char) (((chars[i] << 2) & 0x1f00) | (chars[i] & 0x3f) | 0xc080);
				for (int kern_i = 0; kern_i < kernCount << 1; kern_i += 2)
				{
					if (chars[i] == charMap[kern_i])
					{
						// Key entry n becomes unsigned code 128 + extendedCount + n. A character
						// with no matching key, or ASCII at or above asciiCount + 32, stays 0,
						// which drawing passes over as a control code.
						data[i + 4] = (byte) (-128 + (kern_i >> 1) + extendedCount);
						break;
					}
				}
			}
			else
			if (chars[i] < asciiCount + 32)
			{ data[i + 4] = (byte) (chars[i] & 0x7f); }
		}
		return data;
	}
	// ----------------------------------------------------------------
	final String decode(byte[] text, int start, int length)
	{
		char[] chars = new char[length];
		for (int k = 0; k < length; k++)
		{
			if ((text[start + k] & 255) < 128)
			{ chars[k] = (char) (text[start + k] & 0x7f); }
			else
			{
				// XOR with 0xffffff80 turns the sign-extended byte into its unsigned value minus
				// 128; subtracting extendedCount gives the kern entry, doubled to reach its key.
				chars[k] = charMap[(text[start + k] ^ 0xffffff80) - extendedCount << 1];
				// Undoes encode's packing: 0xC3A9 gives (0x0300 >> 2) | 0x29 = 0xE9.
				chars[k] = (char) (((chars[k] & 0x1f00) >> 2) | (chars[k] & 0x3f));
			}
		}
		return new String(chars);
	}
	// ----------------------------------------------------------------
	private int getAdvance(byte ch)
	{
		if (ch >= 0 && ch < 32)
		{ return 0; }
		if ((ch & 128) == 0)
		{ return advances[ch - 32] + spacing; }
		// A negative byte is a code of 128 or more; its unsigned value minus 128, plus asciiCount,
		// reaches an extended glyph or, past totalCount, a pair advance. Example: byte 0x81 with
		// asciiCount 95 reads advances[96].
		return advances[(ch ^ 0xffffff80) + asciiCount] + spacing;
	}
	// ----------------------------------------------------------------
	public final int measureHeight(byte[] chars)
	{
		// One line plus one per CR or LF byte; no bytes after the header measures 0.
		int height = lineHeight;
		int bytes = chars.length;
		if (4 >= bytes)
		{ return 0; }
		for (int i = 4; i < bytes; i++)
		{
			if (chars[i] == '\n' || chars[i] == '\r')
			{ height += lineHeight; }
		}
		return height;
	}
	// ----------------------------------------------------------------
	// Result: drawn height in the low 10 bits, widest line above them;
	// 0x200000 marks lines hidden above the box, 0x400000 lines cut off below it.
	public final int drawText(Graphics g, byte[] chars, int posX, int posY, int leftX, int boxh, int scry, int anchor)
	{
		int flags = 0;
		int originX = posX;
		int startY = posY;
		int offset = 4;
		int len = chars.length;
		int fontHeight = lineHeight;
		int maxLineWidth = 0;
		int boxTop, lineW = 0;
		if (offset >= len)
		{ return 0; }
		if (anchor == 0)
		{ anchor = Graphics.LEFT | Graphics.TOP; }
		// Bottom and baseline anchors lift the text by its full height, VCENTER by half, so startY
		// becomes the top of the first line.
		if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM)) != 0)
		{ startY -= measureHeight(chars); }
		else
		if ((anchor & Graphics.VCENTER) != 0)
		{ startY -= measureHeight(chars) >> 1; }
		boxTop = startY;
		// boxTop stays in screen space while startY moves up by the scroll amount; e.g. boxTop 40,
		// scry 30 and line height 10 put the first line at 10, so three lines are skipped below.
		startY = -scry + startY;
		saveClip(g);
		if ((anchor & Graphics.RIGHT) != 0)
		{ posX = originX - clipWidth; }
		else
		if ((anchor & Graphics.HCENTER) != 0)
		{ posX = originX - (clipWidth >> 1); }
		// Kept so drawGlyph can restore the caller's clip after every glyph.
		callerX = clipX;
		callerY = clipY;
		callerWidth = clipWidth;
		callerHeight = clipHeight;
		if (boxh > 0)
		{ clipTo(g, posX, boxTop, clipWidth, boxh); }
		// When the box overlaps the caller's clip, this second snapshot holds their intersection,
		// which bounds every glyph; the Graphics clip is put back at once.
		saveClip(g);
		g.setClip(callerX, callerY, callerWidth, callerHeight);
		if (boxh > 0)
		{
			// Not even one whole line fits between startY and the box bottom, so nothing is drawn.
			if (startY > (boxTop + boxh) - fontHeight)
			{ return 0x200000; }
			// Each pass consumes one line's bytes through its break; running out of text returns
			// only the hidden flag.
			for (; startY <= boxTop - fontHeight; startY += fontHeight)
			{
				flags |= 0x200000;
				int chr;
				do
				{ chr = chars[offset++] & 255; }
				while (offset < len && chr != '\r' && chr != '\n');
				if (offset >= len)
				{ return 0x200000; }
			}
			if (startY < boxTop)
			{ flags |= 0x200000; }
		}
		// Right or centred text measures its first line before drawing it
		boolean firstLinePass = false;
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0)
		{ firstLinePass = true; }
		lines:
		while (true)
		{
			for (; offset < len; offset++)
			{
				int ch = chars[offset] & 255;
				if (!firstLinePass && ch >= 32)
				{
					if (ch == 32)
					{
						posX = posX + advances[0] + spacing;
					}
					else
					// Draw a character
					if (ch < 128)
					{
						// drawGlyph returns the bare advance; spacing is added after it.
						posX = posX + drawGlyph(g, ch - 32, posX, startY) + spacing;
					}
					else
					{
						ch -= 128;

						if (ch < extendedCount)
						{ // Extended ASCII
							posX = posX + drawGlyph(g, ch + asciiCount, posX, startY) + spacing;
						}
						else
						{
							// Kern character pair, both glyphs centred on the pair's advance
							int letter = ch - extendedCount;
							int referenced = totalCount + letter;

							for (int shift = 8; shift >= 0; shift -= 8)
							{
								// High byte (first glyph) then low byte (second) of the packed
								// pair; codes under 32 are not drawn.
								int code = (charMap[(letter << 1) + 1] >> shift) & 255;
								if (code >= 32)
								{
									code = (code < 128) ? code - 32 : code - (128 - asciiCount);

									if (code < totalCount)
									{
										// Centres each glyph in the pair's width; pair advance 8
										// and glyph advance 6 draw it 1 pixel right of posX.
										drawGlyph(g, code, posX + ((advances[referenced] - advances[code]) >> 1), startY);
									}
								}
							}
							posX += advances[referenced] + spacing;
						}
					}
				}
				else
				if (firstLinePass || ch == '\n' || ch == '\r')
				{
					// Right and centred lines sum charIndex from this byte to the next break; the
					// break byte itself adds 0.
					if ((anchor & Graphics.LEFT) == 0)
					{
						int i = offset;
						int _lineW = charIndex[chars[i] & 255];
						for (; (++i < len) && (chars[i] != '\n') && (chars[i] != '\r');)
						{ _lineW += charIndex[chars[i] & 255]; }
						lineW = _lineW;
						// Drops the spacing after the last glyph: advances 5 and 6 with spacing 1
						// sum to 13, giving width 12 and, for RIGHT, posX = originX - 12.
						lineW -= spacing;
						if (lineW > maxLineWidth)
						{ maxLineWidth = lineW; }

						if ((anchor & Graphics.RIGHT) != 0)
						{ posX = originX - lineW; }
						else
						if ((anchor & Graphics.HCENTER) != 0)
						{ posX = originX - (lineW >> 1); }
						else
						{ posX = originX; }
					}
					else
					{
						lineW = posX - originX;
						if (lineW > maxLineWidth)
						{ maxLineWidth = lineW; }
						posX = originX;
					}
					// The measuring pass leaves offset unchanged, so continue lines re-enters the
					// byte loop on the same byte and draws it, without moving down a line.
					if (firstLinePass)
					{
						firstLinePass = false;
						continue lines;
					}
					startY += fontHeight;
					// A next line starting at or below the box bottom ends drawing; the height
					// part reports the whole box.
					if (boxh > 0 && startY >= boxTop + boxh)
					{ return flags | 0x400000 | boxh | (maxLineWidth << 10); }
				}
			}
			if ((anchor & Graphics.LEFT) != 0)
			{
				lineW = posX - originX;
				if (lineW > maxLineWidth)
				{ maxLineWidth = lineW; }
			}
			if (boxh > 0 && (startY + fontHeight > boxTop + boxh))
			{ return flags | 0x400000 | boxh | (maxLineWidth << 10); }
			// Height runs from boxTop to the bottom of the last line.
			return flags | ((startY + fontHeight) - boxTop) | (maxLineWidth << 10);
		}
	}
	// ----------------------------------------------------------------
	private int drawGlyph(Graphics g, int index, int x, int y)
	{
		int w = advances[index];
		int h = heights[index];
		// The glyph cell sits ascents[index] below the line top, advance wide and heights[index]
		// tall.
		y += ascents[index];
		int ox = xOffsets[index] & 255, oy = yOffsets[index] & 255;
		// The whole atlas is drawn shifted so the glyph's unsigned atlas offsets land at (x, y);
		// the cell clip hides the other glyphs, and nothing is drawn when the cell misses the
		// saved clip.
		if (clipTo(g, x, y, w, h))
		{ g.drawImage(image, x - ox, y - oy, Graphics.TOP | Graphics.LEFT); }
		g.setClip(callerX, callerY, callerWidth, callerHeight);
		return w;
	}
	// ----------------------------------------------------------------
	private void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		clipRight = clipX + clipWidth;
		clipBottom = clipY + clipHeight;
	}
	// ----------------------------------------------------------------
	private boolean clipTo(Graphics g, int x, int y, int w, int h)
	{
		// Intersects with the saved clip: clip 0 to 100 with x 95 and w 10 leaves width 5; an
		// empty overlap returns false without touching the Graphics clip.
		int rightX = x + w, bottomY = y + h;
		if (x < clipX)
		{ x = clipX; }
		if (rightX > clipRight)
		{ rightX = clipRight; }
		if (rightX <= x)
		{ return false; }
		if (y < clipY)
		{ y = clipY; }
		if (bottomY > clipBottom)
		{ bottomY = clipBottom; }
		if (bottomY <= y)
		{ return false; }
		g.setClip(x, y, rightX - x, bottomY - y);
		return true;
	}
}
