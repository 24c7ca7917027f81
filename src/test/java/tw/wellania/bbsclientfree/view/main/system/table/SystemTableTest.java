package tw.wellania.bbsclientfree.view.main.system.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.Engine;
import tw.wellania.bbsclientfree.view.MainView;

/**
 * The input tables as the shipped assets fill them: the prefix tests the keyboards ask while a
 * reading grows, the order of the candidates, an unknown reading, and what the candidates can be
 * sent as.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SystemTableTest {
    private Engine engine;
    private SystemTable table;

    /** Built as WindowData builds it, on an activity whose loading never starts. */
    @Before
    public void load() {
        engine = Robolectric.buildActivity(Engine.class).get();
        table = new SystemTable(new MainView(engine));
    }

    @Test
    public void aProperPrefixOrAWholeReadingIsKnownAndNothingElse() {
        SystemTable.ZhuyinTable zhuyin = table.getZhuyinTable();
        assertTrue("ㄋ", zhuyin.hasCode("s"));
        assertTrue("ㄋㄧˇ, a whole reading", zhuyin.hasCode("su3"));
        assertFalse("ㄅㄈ", zhuyin.hasCode("1z"));
        assertTrue(table.getPinyinTable().hasPrefix("zh"));
        assertTrue(table.getPinyinTable().hasPrefix("zhuang"));
        assertFalse(table.getPinyinTable().hasPrefix("zv"));
        assertTrue("いの leads only to longer readings", table.getKanaTable().containsKana("いの"));
        assertNull(table.getKanaTable().lookup("いの"));
        assertFalse(table.getKanaTable().containsKana("ぬん"));
    }

    @Test
    public void candidatesComeMostFrequentFirstUnderTheKeysTheKeyboardsPass() {
        // tone keys: none for tone 1, 6 ˊ, 3 ˇ, 4 ˋ, 7 ˙
        assertEquals("你", first(table.getZhuyinTable().findWord("su3")));
        assertEquals("媽", first(table.getZhuyinTable().findWord("a8")));
        assertEquals("麻", first(table.getZhuyinTable().findWord("a86")));
        assertEquals("罵", first(table.getZhuyinTable().findWord("a84")));
        assertEquals("的地得", table.getZhuyinTable().findWord("2k7").substring(0, 3));
        assertEquals("中", first(table.getZhuyinTable().findWord("5j/")));
        // toneless pinyin, ü typed as v; simplified and traditional forms both
        assertEquals("你", first(table.getPinyinTable().getWords("ni")));
        assertEquals("律", first(table.getPinyinTable().getWords("lv")));
        assertEquals("虐", first(table.getPinyinTable().getWords("nve")));
        assertTrue(table.getPinyinTable().getWords("men").startsWith("们們"));
        // the order of the SKK dictionary
        assertEquals("山", first(table.getKanaTable().lookup("やま")));
        assertEquals("命", table.getKanaTable().lookup("いのち"));
    }

    @Test
    public void anUnknownReadingHasNoCandidates() {
        assertNull(table.getZhuyinTable().findWord("1z"));
        assertNull(table.getZhuyinTable().findWord("s"));
        assertNull(table.getPinyinTable().getWords("zv"));
        assertNull(table.getKanaTable().lookup("ぬん"));
    }

    /** Zhuyin and Kana candidates go to Big5 hosts; Pinyin ones to Big5 or GB2312 hosts. */
    @Test
    public void everyCandidateIsACharacterTheConnectionsCanSend() throws Exception {
        Map<Integer, Integer> big5 = table.getBig5Table().getMap();
        CharsetEncoder gb2312 = Charset.forName("GB2312").newEncoder();
        for (String asset : new String[] { "zhuyin", "pinyin", "kana" }) {
            BufferedReader lines = new BufferedReader(new InputStreamReader(
                    engine.getAssets().open("data/table/" + asset + ".txt"), "UTF-8"));
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                String words = line.substring(line.indexOf('=') + 1);
                for (char c : words.toCharArray()) {
                    assertTrue(asset + ": " + line, big5.containsKey((int) c)
                            || asset.equals("pinyin") && gb2312.canEncode(c));
                }
            }
            lines.close();
        }
    }

    private static String first(String words) {
        return words.substring(0, words.offsetByCodePoints(0, 1));
    }
}
