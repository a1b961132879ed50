/*
 * Builds a BitmapFont whose glyph metrics are all alike, writing its private arrays by reflection.
 * It then draws text into a Graphics subclass that only records the clip. The test checks the
 * packed value drawText returns when the text is taller than its box, and that the clip ends as it
 * began.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class BitmapFontTest {

	// keeps the clip the font sets; the glyph image itself is not drawn headless
	private static final class ClipGraphics extends Graphics {
		/**
		 * Starts as a full 176 by 220 area, so the last assertion can tell whether drawText put
		 * back the clip it found.
		 */
		int[] clip = { 0, 0, 176, 220 };

		public void setClip(int x, int y, int w, int h) {
			clip = new int[] { x, y, w, h };
		}

		public int getClipX() {
			return clip[0];
		}

		public int getClipY() {
			return clip[1];
		}

		public int getClipWidth() {
			return clip[2];
		}

		public int getClipHeight() {
			return clip[3];
		}

		public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
		}
	}

	// a font of 96 glyphs, each 5 wide and 7 high, 10 to a line; the metrics file is read only in the host
	private static BitmapFont monospaceFont() throws Exception {
		BitmapFont font = new BitmapFont("/font");
		font.lineHeight = 10;
		font.spacing = 1;
		font.charIndex = new byte[255];
		Arrays.fill(font.charIndex, (byte) 6);
		// These metric arrays are private, so each is replaced by reflection with 96 copies of its
		// value: advance 5, height 7, and zero ascent and offsets.
		String[] names = { "advances", "heights", "ascents", "xOffsets", "yOffsets" };
		byte[] values = { 5, 7, 0, 0, 0 };
		for (int i = 0; i < names.length; i++) {
			Field field = BitmapFont.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			byte[] metric = new byte[96];
			Arrays.fill(metric, values[i]);
			field.set(font, metric);
		}
		Field count = BitmapFont.class.getDeclaredField("asciiCount");
		count.setAccessible(true);
		count.setInt(font, 96);
		return font;
	}

	@Test
	public void textCutOffByItsBoxReportsTheWidestLineAndLeavesTheCallersClip() throws Exception {
		BitmapFont font = monospaceFont();
		ClipGraphics g = new ClipGraphics();
		// Draws the single line with -1 as the fifth argument, and keeps bits 10 and up of the
		// packed result as the width to compare against.
		int wide = font.drawText(g, font.encode("Hearts and Spades"), 10, 20, -1, -1, 0, 20) >> 10;

		// The same text plus a second line, with font.lineHeight in place of that -1. The result
		// must set bit 22, hold one line's height in the low 10 bits, and hold the same width in
		// the 12 bits above them.
		int result = font.drawText(g, font.encode("Hearts and Spades\nGin"), 10, 20, -1, font.lineHeight, 0, 20);

		assertEquals(0x400000, result & 0x400000);
		assertEquals(font.lineHeight, result & 0x3ff);
		assertEquals(wide, (result >> 10) & 0xfff);
		assertArrayEquals(new int[] { 0, 0, 176, 220 }, g.clip);
	}
}
