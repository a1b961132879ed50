/*
 * Loads the English language resource, places it in HelpCanvas's private stream, and checks two
 * known strings. It also checks that every id in the listed ranges yields non-empty text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class LanguageFileTest {

	// the ids HelpCanvas, CribbageGame and GameSettings read, as ranges
	private static final int[][] USED_IDS = { { 12, 14 }, { 17, 17 }, { 21, 21 }, { 29, 30 }, { 32, 37 },
	        { 41, 44 }, { 46, 50 }, { 60, 61 }, { 70, 70 }, { 80, 92 }, { 101, 107 }, { 109, 118 }, { 121, 124 },
	        { 136, 171 }, { 180, 202 }, { 204, 206 }, { 209, 209 } };

	@Test
	public void everyTextTheGameReadsIsInTheBuiltLanguageFile() throws Exception {
		// load /language.en-GB as HelpCanvas does when the language is chosen
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/language.en-GB"));
		// The resource begins with an int byte count, followed by that many bytes of text data.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		// babbleStream is a private static field, so reflection sets it with null as the target.
		Field stream = HelpCanvas.class.getDeclaredField("babbleStream");
		stream.setAccessible(true);
		stream.set(null, new DataInputStream(new ByteArrayInputStream(bytes)));

		assertEquals("You", HelpCanvas.getStringById(92));
		assertEquals("Tip:\n", HelpCanvas.getStringById(170));
		for (int[] range : USED_IDS) {
			for (int id = range[0]; id <= range[1]; id++) {
				String text = HelpCanvas.getStringById(id);
				assertTrue("text " + id, text != null && text.length() > 0);
			}
		}
	}
}
