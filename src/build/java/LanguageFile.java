import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

/**
 * Build step: writes a plain text file ("<id> <text>" lines) as the language file HelpCanvas.getString reads:
 * an int with the length of the rest; then for every id from 12 an int that leads from the end of that int
 * to the entry; each entry is two unused bytes and the text in DataOutput.writeUTF form.
 * Usage: java LanguageFile.java en-GB.txt target/classes/language.en-GB
 */
public class LanguageFile {
	private static final int FIRST_ID = 12;

	public static void main(String[] args) throws IOException {
		TreeMap<Integer, String> texts = new TreeMap<>();
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			texts.put(id, space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
		}
		int count = texts.lastKey() - FIRST_ID + 1;
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		DataOutputStream entryOut = new DataOutputStream(entries);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream bodyOut = new DataOutputStream(body);
		for (int i = 0; i < count; i++) {
			bodyOut.writeInt(count * 4 + entries.size() - (i * 4 + 4));
			entryOut.writeShort(0);
			entryOut.writeUTF(texts.getOrDefault(FIRST_ID + i, ""));
		}
		bodyOut.write(entries.toByteArray());
		Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
			out.writeInt(body.size());
			out.write(body.toByteArray());
		}
	}
}
