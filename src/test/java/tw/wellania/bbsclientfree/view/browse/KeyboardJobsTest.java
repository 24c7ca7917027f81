package tw.wellania.bbsclientfree.view.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.main.system.table.SystemTable;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * The on-screen keyboards from the start: the ring menu opens the first connection on a host that
 * listens on loopback, the keyboard slides up, and keys and candidates are tapped where the
 * config's key layout puts them (every keyboard is 18 x 5 cells of an 1460 x 420 image drawn
 * over 800 x 220 at the bottom, the candidate bar above it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class KeyboardJobsTest {
    /**
     * Columns on row 4 where the two Alt keys start; key() adds half a cell, so the tap lands in
     * their middle.
     */
    private static final float ALT_LEFT = 4.5F, ALT_RIGHT = 10.5F;

    private EngineDriver driver;
    private ServerSocket host;
    private Socket hostSide;

    @After
    public void stop() throws Exception {
        // Each field is checked because a test can fail before it is set.
        if (driver != null) {
            driver.stop();
        }
        if (host != null) {
            host.close();
        }
        if (hostSide != null) {
            hostSide.close();
        }
    }

    /** Job 1. */
    @Test
    public void zhuyinComposesATonedSyllablePagesPicksAndSendsBig5() throws Exception {
        connect("Big5");
        // One Alt-left from the alphanumeric keyboard brings up Zhuyin.
        key(4, ALT_LEFT);
        ZhuyinKeyboardView zhuyin = ime().getZhuyin();
        SystemTable.ZhuyinTable table = driver.view.getSystemTable().getZhuyinTable();

        key(2, 2.75F); // ㄋ s
        key(1, 7.5F); // ㄧ u
        key(0, 3); // ˇ 3
        // One entry per key typed: two symbols and the tone.
        assertEquals(3, zhuyin.getBufferZhuyin().size());
        assertEquals(table.findWord("su3"), zhuyin.getBufferZhuyinWord().toString());
        assertTrue(zhuyin.getBufferZhuyinWord().toString().startsWith("你"));
        key(0, 13); // Back takes the tone back
        assertEquals(2, zhuyin.getBufferZhuyin().size());
        assertEquals(table.findWord("su"), zhuyin.getBufferZhuyinWord().toString());
        key(0, 3);

        // Zhuyin candidates start at bar column 6; column 17 pages, and index 1 is the second
        // page.
        bar(17, zhuyin.getWordDstRect()); // next ten
        assertEquals(1, zhuyin.getBufferZhuyinWordIndex());
        // The second page starts at candidate 10, so column 6 now picks the eleventh.
        String eleventh = table.findWord("su3").substring(10, 11);
        bar(6, zhuyin.getWordDstRect());
        assertEquals(eleventh, zhuyin.getBufferWord().toString());
        // Picking empties the symbols, ready for the next syllable.
        assertEquals(0, zhuyin.getBufferZhuyin().size());

        key(2, 13); // Enter
        // One Big5 character is two bytes, so the host waits for two.
        assertArrayEquals(eleventh.getBytes("Big5"), received(2));
        typeNi3(); // the pick now comes first, on the first page
        bar(6, zhuyin.getWordDstRect());
        assertEquals(eleventh, zhuyin.getBufferWord().toString());
    }

    /** Job 2: the panel starts full-width, so digits and punctuation come full-width. */
    @Test
    public void pinyinComposesLettersAndDigitsAndPunctuationGoStraightThrough() throws Exception {
        connect("Big5");
        // Alt-right from the alphanumeric keyboard goes straight to Pinyin.
        key(4, ALT_RIGHT);
        PinyinKeyboardView pinyin = ime().getPinyin();

        key(3, 7.25F); // n
        key(1, 8.5F); // i
        assertEquals(driver.view.getSystemTable().getPinyinTable().getWords("ni"), pinyin.getBufferPinyinWord().toString());
        // Pinyin candidates start at bar column 9, so this picks the first.
        bar(9, pinyin.getWordDstRect());
        key(0, 1); // 1
        key(3, 9.25F); // ,
        // The digit and comma are not composed: they join the text at once, full-width.
        assertEquals("你１，", pinyin.getBufferWord().toString());
        assertEquals(0, pinyin.getBufferPinyin().size());

        key(2, 13); // Enter
        // Three full-width characters of two Big5 bytes each make six.
        assertArrayEquals("你１，".getBytes("Big5"), received(6));

        key(3, 7.25F);
        key(1, 8.5F);
        bar(17, pinyin.getWordDstRect()); // next seven
        // Column 9 on the second page picks the eighth candidate; the pick from the first page
        // later must equal it.
        bar(9, pinyin.getWordDstRect());
        key(3, 7.25F);
        key(1, 8.5F);
        bar(9, pinyin.getWordDstRect()); // the pick now comes first, on the first page
        assertEquals("逆逆", pinyin.getBufferWord().toString());
    }

    /** Job 3. */
    @Test
    public void kanaTypesThreeScriptsAndSendsAKanjiLookedUpByItsReading() throws Exception {
        connect("Big5");
        key(4, ALT_LEFT);
        // Two Alt-left presses: Zhuyin, then Kana.
        key(4, ALT_LEFT);
        KanaKeyboardView kana = ime().getKana();

        key(0, 3); // あ
        key(4, 3); // Mode: katakana
        key(0, 3);
        key(4, 3); // half-width katakana
        key(0, 3);
        assertEquals("あアｱ", kana.getBufferKana().toString());
        key(0, 14); // Back
        // Back removed ｱ, leaving あア, and the next Mode press wraps from half-width to hiragana.
        key(4, 3); // hiragana again

        key(0, 0); // Kanji
        assertEquals(4, kana.getFlagKanaKanji());
        key(1, 3.5F); // い
        key(2, 8); // の: いの only begins longer readings
        key(2, 1); // ち
        assertEquals(3, kana.getBufferKanji().size());
        assertEquals("命", kana.getBufferKanaKanji().toString());
        // Kana candidates start at bar column 9, so this picks the first.
        bar(9, kana.getKanjiDstRect());
        // The kanji joins the kana already typed instead of replacing it.
        assertEquals("あア命", kana.getBufferKana().toString());

        key(2, 13); // Enter
        assertArrayEquals("あア命".getBytes("Big5"), received(6));

        key(0, 0); // Kanji off
        rolled(0, 3, 4); // あ, then ぅ with Shift taken while あ was held
        assertEquals("あぅ", kana.getBufferKana().toString());
    }

    /** Job 4: Alt-left runs alphanumeric, Zhuyin, Kana, Pinyin; Alt-right runs back. */
    @Test
    public void altLeftAndAltRightSwitchPanelsEachWithItsMessage() throws Exception {
        connect("Big5");
        // From alphanumeric, four Alt-left presses run a full cycle and end where they started.
        for (int expected : new int[] { 1, 3, 10, 0 }) {
            // The message is reset before each press, so the check sees only what this press
            // showed.
            driver.view.getSystemMessage().setActive(false);
            key(4, ALT_LEFT);
            assertEquals(expected, ime().getCurrentIME());
            assertTrue(driver.view.getSystemMessage().isActive());
        }
        for (int expected : new int[] { 10, 3, 1, 0 }) {
            driver.view.getSystemMessage().setActive(false);
            key(4, ALT_RIGHT);
            assertEquals(expected, ime().getCurrentIME());
            assertTrue(driver.view.getSystemMessage().isActive());
        }
    }

    /** Job 5: the connection's name, from its setting page. */
    @Test
    public void aComposingKeyboardTypesIntoASettingsField() throws Exception {
        startAtLocalBbs();
        // The same spot as PanelSteps.CONNECT; this job never connects.
        driver.tap(732, 240); // the button beside the ring opens the connection's page
        driver.until(() -> window().getType() == 3, "the setting page");
        driver.tap(400, 124); // its first row, the name
        driver.until(() -> window().getType() == 2 && ime().getStateNo() == 6, "the name with the keyboard");
        key(4, ALT_LEFT);

        key(2, 2.75F);
        key(1, 7.5F);
        key(0, 3);
        bar(6, ime().getZhuyin().getWordDstRect());
        key(2, 13); // Enter puts the word into the field
        // The field keeps its old text, and the word goes in at the cursor, at its end.
        assertEquals("Local BBS你", window().getWindowSetting().getBuffer()[0].toString());
        key(4, 15); // Left
        key(4, 8); // Space before 你: the next word goes after it

        key(4, ALT_LEFT); // Kana
        key(0, 0);
        key(1, 3.5F); // い
        key(2, 8); // の
        key(2, 1); // ち
        bar(9, ime().getKana().getKanjiDstRect());
        key(2, 13);
        // 命 lands at the cursor, between the space and 你.
        assertEquals("Local BBS 命你", window().getWindowSetting().getBuffer()[0].toString());
        key(2, 13); // with nothing composed Enter presses the check
        assertEquals("Local BBS 命你", window().getWindowConfig().name);
    }

    /** Job 6: the pick is kept in the user table, which the next start reads back. */
    @Test
    public void aPickedCandidateComesFirstNextTimeAndAfterARestart() throws Exception {
        connect("Big5");
        key(4, ALT_LEFT);
        ZhuyinKeyboardView zhuyin = ime().getZhuyin();
        typeNi3();
        // The third candidate of the list before any pick.
        String third = zhuyin.getBufferZhuyinWord().substring(2, 3);
        // Column 8 is the third Zhuyin slot, counting from column 6.
        bar(8, zhuyin.getWordDstRect());
        key(2, 13);
        typeNi3();
        assertEquals(third, zhuyin.getBufferZhuyinWord().substring(0, 1));
        // Three Backs empty the three symbols typed, so the switch leaves nothing composed.
        key(0, 13);
        key(0, 13);
        key(0, 13);

        // Kana: じ is Shift and し; the pick is kept under the reading typed
        key(4, ALT_LEFT);
        KanaKeyboardView kana = ime().getKana();
        key(0, 0);
        shifted(2, 3);
        // Kana column 10 is the second candidate, counting from column 9.
        String second = kana.getBufferKanaKanji().substring(1, 2);
        bar(10, kana.getKanjiDstRect());
        shifted(2, 3);
        assertEquals(second, kana.getBufferKanaKanji().substring(0, 1));

        // saved as on exit, then a new start
        zhuyin.saveUserDefinedTable(zhuyin.getMapUserDefined());
        driver.stop();
        // The old sockets are closed here because connect() replaces the fields and stop() only
        // closes the latest.
        host.close();
        hostSide.close();
        connect("Big5");
        key(4, ALT_LEFT);
        typeNi3();
        assertEquals(third, ime().getZhuyin().getBufferZhuyinWord().substring(0, 1));
    }

    /** Job 7: a key that makes a reading no table entry starts is not taken. */
    @Test
    public void aKeyThatLeadsToNoReadingIsDropped() throws Exception {
        connect("Big5");
        key(4, ALT_LEFT);
        key(0, 1); // ㄅ
        key(3, 2.25F); // ㄈ: no reading starts ㄅㄈ
        assertEquals(1, ime().getZhuyin().getBufferZhuyin().size());
        assertEquals("", ime().getZhuyin().getBufferZhuyinWord().toString());

        // From Zhuyin one Alt-left reaches Kana.
        key(4, ALT_LEFT);
        key(0, 0); // Kanji
        key(0, 1); // ぬ
        key(1, 6.5F); // ん: no reading starts ぬん
        assertEquals(1, ime().getKana().getBufferKanji().size());

        key(4, ALT_LEFT); // Pinyin
        key(1, 1.5F); // q
        key(1, 1.5F); // qq
        assertEquals(1, ime().getPinyin().getBufferPinyin().size());
    }

    private ImeView ime() {
        return driver.view.getSystemIME();
    }

    private TerminalView window() {
        return driver.view.getCurrentWindow();
    }

    /**
     * Types ㄋㄧˇ, the reading "su3" of Job 1.
     */
    private void typeNi3() throws InterruptedException {
        key(2, 2.75F);
        key(1, 7.5F);
        key(0, 3);
    }

    /** Starts the app and turns the ring to the first connection. */
    private void startAtLocalBbs() throws Exception {
        driver = EngineDriver.start();
        driver.showMenu();
        driver.turnTo("Local BBS");
    }

    /** Connects the first connection to a loopback host and slides the keyboard up. */
    private void connect(String encoding) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 holds the one client.
        host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Bounds accept() to 10 s, so a connection that never comes fails the test instead of
        // hanging it.
        host.setSoTimeout(10000);
        startAtLocalBbs();
        // Set before the centre tap, so the connection it starts goes to this host in this
        // encoding.
        window().getWindowConfig().serverPort = String.valueOf(host.getLocalPort());
        window().getWindowConfig().encoding = encoding;
        driver.tap(400, 290); // the centre icon
        // The listening socket queues the connect made by the tap, so accepting afterwards picks
        // it up.
        hostSide = host.accept();
        driver.until(() -> window().getState() == 1, "the connection");
        driver.tap(400, 443); // the IME's top arrow
        driver.until(() -> ime().getMode() == 0 && !ime().isRunningY(), "the keyboard");
    }

    /** A key at its cell of the layout. */
    private void key(float row, float column) throws InterruptedException {
        // Cells are 80 units with a 10 margin in the 1460 x 420 image, scaled to 800 x 220 at y
        // 260. For key(2, 13): x = (10 + 80 * 13.5) * 800 / 1460 ≈ 597.3, y = 260 + 210 * 220 /
        // 420 = 370.
        driver.tap((10 + 80 * (column + 0.5F)) * 800 / 1460, 260 + (10 + 80 * (row + 0.5F)) * 220 / 420);
        driver.pass(20);
    }

    /** A column of the candidate bar. */
    private void bar(int column, Rect bar) throws InterruptedException {
        // Bar columns share the key grid's x; y is 20 below the bar's top, inside it.
        driver.tap((10 + 80 * (column + 0.5F)) * 800 / 1460, bar.top + 20);
        driver.pass(20);
    }

    /** A key tapped with a second finger while the first holds Shift. */
    private void shifted(float row, float column) throws InterruptedException {
        // Shift is at the left of row 3: shiftX is 32000 / 1460 in int arithmetic, 21, and shiftY
        // = 260 + 290 * 220 / 420 ≈ 411.9.
        float shiftX = 40 * 800 / 1460, shiftY = 260 + (10 + 80 * 3.5F) * 220 / 420;
        float x = (10 + 80 * (column + 0.5F)) * 800 / 1460, y = 260 + (10 + 80 * (row + 0.5F)) * 220 / 420;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, shiftX, shiftY);
        // The index bits name pointer 1, the key; Shift stays down as pointer 0 throughout.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, shiftX, shiftY, x, y);
        touch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, shiftX, shiftY, x, y);
        touch(down, MotionEvent.ACTION_UP, shiftX, shiftY);
    }

    /** A key held, Shift taken with a second finger, the key lifted, then a second key tapped. */
    private void rolled(float row, float first, float second) throws InterruptedException {
        float shiftX = 40 * 800 / 1460, shiftY = 260 + (10 + 80 * 3.5F) * 220 / 420, y = 260 + (10 + 80 * (row + 0.5F)) * 220 / 420;
        float x1 = (10 + 80 * (first + 0.5F)) * 800 / 1460, x2 = (10 + 80 * (second + 0.5F)) * 800 / 1460;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y);
        // Shift joins as pointer 1 while the first key is still held.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x1, y, shiftX, shiftY);
        // With no index bits the action names pointer 0, so the first key lifts and Shift stays
        // held.
        touch(down, MotionEvent.ACTION_POINTER_UP, x1, y, shiftX, shiftY);
        // Pointer 0 comes down again at the second key, Shift still held.
        touch(down, MotionEvent.ACTION_POINTER_DOWN, x2, y, shiftX, shiftY);
        touch(down, MotionEvent.ACTION_POINTER_UP, x2, y, shiftX, shiftY);
        // Only Shift is left, so the last event carries one pointer.
        touch(down, MotionEvent.ACTION_UP, shiftX, shiftY);
    }

    private void touch(long down, int action, float... xy) throws InterruptedException {
        // Arguments are x, y pairs, one per pointer; the array index is also the pointer id.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event shares the first down time, so together they form one gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        driver.engine.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched and is not touched after.
        event.recycle();
        driver.pass(30);
    }

    /** The bytes the host has read once count of them came (5 s at most). */
    private byte[] received(int count) throws Exception {
        // The timeout bounds each read, not the whole wait, so a slow trickle can take longer than
        // 5 s in total.
        hostSide.setSoTimeout(5000);
        InputStream in = hostSide.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            while (bytes.size() < count) {
                bytes.write(in.read());
            }
        } catch (SocketTimeoutException e) {
            // A timeout fails the test with how many bytes came, instead of raising the exception.
            fail("the host got " + bytes.size() + " of " + count + " bytes");
        }
        return bytes.toByteArray();
    }
}
