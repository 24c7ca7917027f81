/*
 * Robolectric tests that start the app through EngineDriver, connect its first TerminalView to a
 * LoopbackHost speaking Big5, and check rows and cell colours after the host sends escape
 * sequences, split characters and telnet option commands. Each test gets a fresh driver, window
 * and host from connect and releases them in close. Most checks go through show, which ends each
 * payload with a unique mark on row 24 and waits until the window draws it. Every byte before the
 * mark has therefore been parsed when the asserts run. The split-character and telnet tests send
 * raw bytes and wait on row 1 instead.
 */
package tw.wellania.bbsclientfree.view.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static tw.wellania.bbsclientfree.view.terminal.LoopbackHost.colours;
import static tw.wellania.bbsclientfree.view.terminal.LoopbackHost.row;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;

/**
 * What a Big5 telnet connection puts on its 80x24 screen for the host's bytes, parsed on Engine's
 * ticks: cursor moves, erase, scroll region, SGR colours, a character split across two reads and
 * telnet option negotiation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TerminalParserTest {
    private static final String CSI = "\u001b[";
    private EngineDriver driver;
    private TerminalView window;
    private LoopbackHost host;
    /**
     * Counts shows within a test so each mark differs, and a wait cannot be satisfied by a mark
     * that an earlier show left on row 24.
     */
    private int marks;

    /** Opens the first connection entry the way the menu's centre icon does (resetScreen). */
    @Before
    public void connect() throws Exception {
        driver = EngineDriver.start();
        window = driver.view.getListWindow().get(0);
        host = new LoopbackHost(window.getWindowConfig(), "Big5");
        window.resetScreen();
        host.accept();
        // Waits for state 1, the value these tests take as connected, before any test sends bytes.
        driver.until(() -> window.getState() == 1, "the connection");
    }

    @After
    public void close() throws Exception {
        host.close();
        driver.stop();
    }

    /** Sends text, then a mark at row 24, and waits until the window has drawn the mark. */
    private void show(String text) throws Exception {
        String mark = "#" + ++marks;
        // CSI 24;1H puts the cursor at row 24, column 1, so the mark lands there whatever row the
        // payload left the cursor on.
        host.send(text + CSI + "24;1H" + mark, "Big5");
        driver.until(() -> row(window, 24).equals(mark), "the screen after " + text);
    }

    @Test
    public void cursorMovesPlaceText() throws Exception {
        // Trace: A at 5;10 leaves the cursor at column 11; 2B goes to row 7, where B lands at 11;
        // 3D goes back to column 9 for C; 1A goes up to row 6, column 10 for D; 4C goes from 11 to
        // 15 for E; H homes for F; a tab from column 1 reaches 5 for G, and backspace puts H over
        // G.
        show(CSI + "2J" + CSI + "5;10HA" + CSI + "2BB" + CSI + "3DC" + CSI + "1AD" + CSI + "4CE"
                + CSI + "HF\r\n\tG\bH");
        assertEquals("F", row(window, 1));
        assertEquals("tab 4 columns, backspace one", "    H", row(window, 2));
        assertEquals("         A", row(window, 5));
        assertEquals("         D    E", row(window, 6));
        assertEquals("        C B", row(window, 7));
    }

    @Test
    public void eraseInLineAndDisplay() throws Exception {
        // Rows 1-6 hold abcdef. K clears from column 3 to the end, 1K from the start through
        // column 3, 2K the whole row, and J from row 5, column 4 to the end of the screen.
        show(CSI + "2J" + CSI + "H" + "abcdef\r\n".repeat(6) + CSI + "1;3H" + CSI + "K" + CSI + "2;3H" + CSI
                + "1K" + CSI + "3;3H" + CSI + "2K" + CSI + "5;4H" + CSI + "J");
        assertEquals("ab", row(window, 1));
        assertEquals("   def", row(window, 2));
        assertEquals("", row(window, 3));
        assertEquals("abcdef", row(window, 4));
        assertEquals("abc", row(window, 5));
        assertEquals("", row(window, 6));
        // 1J clears from the start of the screen through row 5, column 2, leaving only the c of
        // abc.
        show(CSI + "5;2H" + CSI + "1J");
        assertEquals("", row(window, 4));
        assertEquals("  c", row(window, 5));
    }

    @Test
    public void scrollRegionScrollsItsOwnRows() throws Exception {
        StringBuilder news = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            news.append(i > 1 ? "\r\n" : "").append("news ").append(i);
        }
        // Six lines written from row 15 inside region 12-15 scroll only those four rows, so news 1
        // and 2 leave the top of the region while rows 11 and 16 stay put.
        show(CSI + "2J" + CSI + "Htop" + CSI + "11;1Habove" + CSI + "16;1Hbelow" + CSI + "12;15r" + CSI + "15;1H"
                + news + CSI + "1;24r");
        assertEquals("top", row(window, 1));
        assertEquals("above", row(window, 11));
        assertEquals("news 3", row(window, 12));
        assertEquals("news 6", row(window, 15));
        assertEquals("below", row(window, 16));
        // a reverse index at the region's top; CSI r with no bottom gives the whole screen back
        show(CSI + "12;15r" + CSI + "H\u001bM" + CSI + "r");
        assertEquals("top", row(window, 1));
        assertEquals("above", row(window, 11));
        assertEquals("", row(window, 12));
        assertEquals("news 3", row(window, 13));
        assertEquals("news 5", row(window, 15));
        assertEquals("below", row(window, 16));
    }

    @Test
    public void sgrSetsTextAndBackgroundColours() throws Exception {
        // Each pair is the text then the background colour of row 1, columns 1 to 5. 7m on red
        // text swaps the pair to black on red, and the 0 in 0;32;41 clears reverse before E's
        // colours are set.
        show(CSI + "2J" + CSI + "H" + CSI + "1;33;44mA" + CSI + "mB" + CSI + "31mC" + CSI + "7mD" + CSI
                + "0;32;41mE" + CSI + "m");
        assertArrayEquals("bright yellow on blue", new int[] {0xFFFCFC3C, 0xFF0000AC}, colours(window, 1, 1));
        assertArrayEquals("reset", new int[] {0xFFACACAC, 0xFF000000}, colours(window, 1, 2));
        assertArrayEquals("red", new int[] {0xFFAC0000, 0xFF000000}, colours(window, 1, 3));
        assertArrayEquals("reverse", new int[] {0xFF000000, 0xFFAC0000}, colours(window, 1, 4));
        assertArrayEquals("green on red", new int[] {0xFF00AC00, 0xFFAC0000}, colours(window, 1, 5));
    }

    @Test
    public void big5CharacterSplitAcrossTwoReadsShowsWhole() throws Exception {
        show(CSI + "2J");
        // The Big5 lead byte 0xA4 ends this read. The wait below passes only while row 1 is
        // exactly X, so the half character has to be held back, not drawn.
        host.send(new byte[] {27, '[', 'H', 'X', (byte) 0xA4});
        driver.until(() -> row(window, 1).equals("X"), "the first read");
        // The trail byte arrives in a separate read and must join the held lead byte into one
        // character.
        host.send(new byte[] {(byte) 0xA4, 'Y'});
        driver.until(() -> row(window, 1).length() > 1, "the second read");
        assertEquals("X\u4e2dY", row(window, 1));
    }

    @Test
    public void telnetOptionsAreRefusedAndKeptOffScreen() throws Exception {
        show(CSI + "2J");
        // IAC WILL ECHO, IAC DO NAWS
        host.send(new byte[] {27, '[', 'H', (byte) 255, (byte) 251, 1, (byte) 255, (byte) 253, 31, 'o', 'k'});
        assertArrayEquals("IAC DONT ECHO, IAC WONT NAWS",
                new byte[] {(byte) 255, (byte) 254, 1, (byte) 255, (byte) 252, 31}, host.read(6));
        driver.until(() -> row(window, 1).length() > 0, "the text after the options");
        assertEquals("ok", row(window, 1));
    }
}
