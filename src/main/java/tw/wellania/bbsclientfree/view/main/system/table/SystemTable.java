package tw.wellania.bbsclientfree.view.main.system.table;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.TreeMap;

import tw.wellania.bbsclientfree.view.MainView;

/**
 * The conversion tables: Big5 and GB2312 double-byte codes to Unicode, built from the platform
 * charsets, and the Zhuyin, Pinyin and Kana input tables. A double-byte code is lead << 8 | trail,
 * both bytes unsigned, as TerminalView forms it. The input tables are read from the assets under
 * "data/table/": one "reading=characters" line per reading, one code point per candidate.
 */
public class SystemTable {
	private Big5Table big5Table;
	private Gb2312Table gb2312Table;
	private ZhuyinTable zhuyinTable;
	private PinyinTable pinyinTable;
	private KanaTable kanaTable;

	public SystemTable(MainView mainView) {
		big5Table = new Big5Table();
		gb2312Table = new Gb2312Table();
		zhuyinTable = new ZhuyinTable(load(mainView, "data/table/zhuyin.txt"));
		pinyinTable = new PinyinTable(load(mainView, "data/table/pinyin.txt"));
		kanaTable = new KanaTable(load(mainView, "data/table/kana.txt"));
	}

	public Big5Table getBig5Table() {
		return big5Table;
	}

	public Gb2312Table getGb2312Table() {
		return gb2312Table;
	}

	public KanaTable getKanaTable() {
		return kanaTable;
	}

	public PinyinTable getPinyinTable() {
		return pinyinTable;
	}

	public ZhuyinTable getZhuyinTable() {
		return zhuyinTable;
	}

	/**
	 * Reads a table asset in UTF-8, a "reading=characters" line per reading. An asset that cannot
	 * be read is reported on the error screen and leaves the table empty.
	 */
	private static TreeMap<String, String> load(MainView mainView, String asset) {
		TreeMap<String, String> words = new TreeMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mainView.getActivity().getAssets().open(asset), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int equals = line.indexOf('=');
				// A line with no '=' throws and ends the read, and the lines read before it are
				// kept. A reading that appears twice keeps its later line.
				words.put(line.substring(0, equals), line.substring(equals + 1));
			}
			reader.close();
		} catch (Exception e) {
			// The error goes to the window data's system view, and the table is returned with
			// whatever was read.
			mainView.getWindowData().getSystemView().setErrorMsg("[SystemTable]" + asset + ": " + e.getMessage());
		}
		return words;
	}

	/**
	 * Decodes every lead/trail pair in the given ranges with the named charset. The result is
	 * indexed by code and holds the code point, or 0 where the pair does not decode to exactly one
	 * character.
	 */
	private static int[] decodePairs(Charset charset, int firstLead, int lastLead, int[][] trailRanges) {
		CharsetDecoder decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		// The buffers are reused for every pair and cleared before each one.
		ByteBuffer in = ByteBuffer.allocate(2);
		CharBuffer out = CharBuffer.allocate(4);
		int[] codePoints = new int[0x10000];

		for (int lead = firstLead; lead <= lastLead; lead++) {
			for (int[] range : trailRanges) {
				for (int trail = range[0]; trail <= range[1]; trail++) {
					in.clear();
					in.put((byte) lead).put((byte) trail).flip();
					out.clear();
					// A decoder that has been given end of input must be reset before its next
					// decode, or it throws IllegalStateException.
					decoder.reset();
					if (decoder.decode(in, out, true).isError() || decoder.flush(out).isError())
						continue;

					out.flip();
					if (out.remaining() == 0)
						continue;
					int codePoint = Character.codePointAt(out, 0);
					// Only one code point is kept. A surrogate pair counts as one (charCount 2
					// equals 2 chars), but a pair that decodes to two characters is skipped.
					if (Character.charCount(codePoint) == out.remaining()) {
						// For example, lead 0xA4 and trail 0x40 give index 0xA440. The largest
						// code, 0xFEFE, fits within the 0x10000 array.
						codePoints[lead << 8 | trail] = codePoint;
					}
				}
			}
		}
		return codePoints;
	}

	private static Integer lookUp(int[] codePoints, int code) {
		// 0 marks an unmapped code, so U+0000 can never be returned.
		if (code < 0 || code >= codePoints.length || codePoints[code] == 0)
			return null;
		return Integer.valueOf(codePoints[code]);
	}

	/**
	 * True when some key of the table starts with prefix (a key equal to it counts).
	 */
	private static boolean hasKeyStartingWith(TreeMap<String, String> table, String prefix) {
		// Keys that start with prefix sort directly at or after it, so checking the smallest key
		// not below prefix is enough. An empty prefix is true for any table that is not empty.
		String key = table.ceilingKey(prefix);
		return key != null && key.startsWith(prefix);
	}

	public static class Big5Table {
		private int[] codePoints;
		private HashMap<Integer, Integer> map;

		public Big5Table() {
			Charset big5 = Charset.forName("Big5");
			// Lead bytes run 0x81 to 0xFE; trail bytes run 0x40 to 0x7E and 0xA1 to 0xFE.
			codePoints = decodePairs(big5, 0x81, 0xFE, new int[][] { { 0x40, 0x7E }, { 0xA1, 0xFE } });

			map = new HashMap<Integer, Integer>();
			for (int code = 0; code < codePoints.length; code++) {
				int codePoint = codePoints[code];
				if (codePoint == 0)
					continue;

				// Codes are visited in ascending order, so the lowest code holds the entry unless
				// the encoder gives a two-byte code for the character.
				if (map.containsKey(codePoint)) {
					// A character with two codes keeps the one the platform encoder writes.
					byte[] bytes = new String(Character.toChars(codePoint)).getBytes(big5);
					if (bytes.length == 2) {
						map.put(codePoint, (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF));
					}
				}
				else {
					map.put(codePoint, code);
				}
			}
		}

		/**
		 * The Unicode code point of a Big5 code, or null when the code is unmapped.
		 */
		public Integer getCodePoint(int code) {
			return lookUp(codePoints, code);
		}

		/**
		 * Unicode code point to Big5 code (high byte is the lead byte).
		 */
		public HashMap<Integer, Integer> getMap() {
			return map;
		}
	}

	public static class Gb2312Table {
		private int[] codePoints;

		public Gb2312Table() {
			// In EUC-CN, both bytes run from 0xA1 to 0xFE.
			codePoints = decodePairs(Charset.forName("GB2312"), 0xA1, 0xFE, new int[][] { { 0xA1, 0xFE } });
		}

		/**
		 * The Unicode code point of a GB2312 (EUC-CN) code, or null when the code is unmapped.
		 */
		public Integer getCodePoint(int code) {
			return lookUp(codePoints, code);
		}
	}

	/**
	 * Zhuyin key sequence (the keys' alphanumeric keys, tone key last; tone 1 has none) to Big5
	 * characters, most frequent first.
	 */
	public static class ZhuyinTable {
		private TreeMap<String, String> words;

		private ZhuyinTable(TreeMap<String, String> words) {
			this.words = words;
		}

		public String findWord(String code) {
			return words.get(code);
		}

		public boolean hasCode(String code) {
			return hasKeyStartingWith(words, code);
		}
	}

	/**
	 * Toneless pinyin as typed (ü typed as v) to Big5 and GB2312 characters, most frequent first.
	 */
	public static class PinyinTable {
		private TreeMap<String, String> words;

		private PinyinTable(TreeMap<String, String> words) {
			this.words = words;
		}

		public String getWords(String pinyin) {
			return words.get(pinyin);
		}

		public boolean hasPrefix(String pinyin) {
			return hasKeyStartingWith(words, pinyin);
		}
	}

	/**
	 * Hiragana reading to Big5 kanji, in the order of the SKK dictionary.
	 */
	public static class KanaTable {
		private TreeMap<String, String> words;

		private KanaTable(TreeMap<String, String> words) {
			this.words = words;
		}

		public String lookup(String reading) {
			return words.get(reading);
		}

		public boolean containsKana(String reading) {
			return hasKeyStartingWith(words, reading);
		}
	}
}
