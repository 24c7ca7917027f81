package tw.wellania.bbsclientfree.view.main.system.table;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Big5 table's rule for a character with two codes, which the composing keyboards send through
 * the table's map.
 */
public class SystemTableTest {

    @Test
    public void aCharacterWithTwoBig5CodesIsSentAsTheEncoderWritesIt() {
        SystemTable.Big5Table big5 = new SystemTable.Big5Table();
        // 十 stands at 0xA2CC among the numerals and at 0xA451 among the characters
        assertEquals(Integer.valueOf(0x5341), big5.getCodePoint(0xA2CC));
        // Both codes decode to one character, but the reverse map holds one code, 0xA451, and
        // sending writes that.
        assertEquals(Integer.valueOf(0x5341), big5.getCodePoint(0xA451));
        assertEquals(Integer.valueOf(0xA451), big5.getMap().get(0x5341));
    }
}
