/*
 * Connects the first list window to a LoopbackHost and covers the host screen, auto-login, the
 * keyboard, the idle NOP, disconnect and reconnect, a host hang-up, leaving the app, and other
 * encodings. start() installs a SecurityManager that turns System.exit into a SecurityException,
 * which assertExits catches. close() removes that manager, closes the host and stops the driver.
 * connect() builds the host before tapping, because the constructor writes the host's ephemeral
 * port and the encoding into the window's config that the app dials.
 */
package tw.wellania.bbsclientfree.view.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tw.wellania.bbsclientfree.view.terminal.LoopbackHost.colours;
import static tw.wellania.bbsclientfree.view.terminal.LoopbackHost.row;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;

/**
 * The jobs of a telnet connection, run as a user runs them on the 800x480 screen: the ring menu's
 * centre icon connects the first entry ("Local BBS") to a loopback host, the keyboard types into
 * it, the status badge and the host end it, and "Exit" or Back leave the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TelnetConnectionTest {
    /**
     * Control Sequence Introducer, the prefix of every ANSI escape the host sends.
     */
    private static final String CSI = "\u001b[";
    private EngineDriver driver;
    private TerminalView window;
    private LoopbackHost host;

    /** The app leaves through System.exit; here it throws instead of ending the test JVM. */
    @Before
    public void start() throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The exit status is carried in the message, and the exception unwinds out of the
                // app's exit path to the test.
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        driver = EngineDriver.start();
        window = driver.view.getListWindow().get(0);
    }

    @After
    public void close() throws Exception {
        // Removed first, so the host and driver shutdown below run without the exit check.
        System.setSecurityManager(null);
        if (host != null) {
            host.close();
        }
        driver.stop();
    }

    private SystemMenuView menu() {
        return driver.view.getSystemMenu();
    }

    /** Right arrow, the ring turned to "Local BBS", its centre icon; the host takes the call. */
    private LoopbackHost connect(String encoding) throws Exception {
        host = new LoopbackHost(window.getWindowConfig(), encoding);
        driver.showMenu();
        driver.turnTo(window.getWindowConfig().name);
        driver.tap(400, 300);
        // Blocks until the app dials in, or up to the server's 10-second accept timeout.
        host.accept();
        driver.until(() -> window.getState() == 1 && driver.view.getListDrawFlag().get(3), "the terminal");
        return host;
    }

    private static String text(byte[] bytes) throws Exception {
        return new String(bytes, "Big5");
    }

    @Test
    public void centreIconConnectsAndShowsTheHostScreen() throws Exception {
        // Row 1 is bold yellow on blue (SGR 1;33;44) and then reset; the cursor moves to row 3,
        // column 3 for green text. All bytes go out in Big5.
        connect("Big5").send(CSI + "2J" + CSI + "H" + CSI + "1;33;44m\u672c\u5730 BBS" + CSI + "m" + CSI
                + "3;3H" + CSI + "32m\u6b61\u8fce guest", "Big5");
        driver.until(() -> row(window, 3).length() > 0, "the host's screen");
        assertEquals("\u672c\u5730 BBS", row(window, 1));
        // The two leading blanks come from the cursor move to column 3.
        assertEquals("  \u6b61\u8fce guest", row(window, 3));
        // The cell at row 3, column 3 has text colour 0xFF00AC00 on a black background.
        assertArrayEquals(new int[] {0xFF00AC00, 0xFF000000}, colours(window, 3, 3));
        assertFalse("the menu is off", driver.view.getListDrawFlag().get(2));
        // Column 5 is the blank after the two double-byte characters in columns 1 to 4, so it
        // shows the blue background set by SGR 44.
        int[] at = LoopbackHost.centre(window, 1, 5);
        assertEquals("the blank cell at row 1, column 5 is drawn blue", 0xFF0000AC,
                driver.pass(20).getPixel(at[0], at[1]));
    }

    @Test
    public void autoLoginSendsAccountAndPasswordOnceTheKeywordShows() throws Exception {
        connect("Big5").send(CSI + "2J" + CSI + "Hwelcome", "Big5");
        driver.until(() -> row(window, 1).equals("welcome"), "the welcome line");
        // drain returns once the app has been quiet for 300 ms; the welcome line alone makes it
        // send nothing.
        assertEquals("nothing is sent before the keyword shows", 0, host.drain(300).length);
        host.send("\r\nlogin: ", "Big5");
        // 14 bytes are "guest\r\n" twice: the account, then the password.
        assertEquals("guest\r\nguest\r\n", text(host.read(14)));
        assertTrue(window.isLogin());
        host.send("\r\nlogin: ", "Big5");
        assertEquals("once per connection", 0, host.drain(300).length);
    }

    @Test
    public void alphanumericKeysSendTheirBytes() throws Exception {
        connect("Big5");
        driver.tap(400, 443);
        ImeView ime = driver.view.getSystemIME();
        driver.until(() -> ime.getAlphanumeric().getNormalDstRect().top == 260, "the keyboard");
        // Twelve taps produce 25 bytes: q, 1, A, CR LF, DEL, Tab and ESC make 8, "Hello!" makes 6,
        // "Thank you." makes 10, and Space makes 1.
        float[][] keys = {{93, 328}, {71, 286}, {44, 370}, {104, 370}, {44, 370}, {614, 370}, {619, 286},
            {38, 328}, {773, 286}, {685, 286}, {729, 286}, {367, 454}};
        for (float[] key : keys) {
            driver.tap(key[0], key[1]);
        }
        assertEquals("q 1 Caps a Caps Enter Back Tab Esc Str1 Str2 Space",
                "q1A\r\n\u007f\t\u001bHello!Thank you. ", text(host.read(25)));
        // Holds Shift at (55, 412) while a second finger taps z at (126, 412).
        shifted(55, 412, 126, 412);
        assertEquals("Shift z", "Z", text(host.read(1)));
        touch(MotionEvent.ACTION_DOWN, 181, 328);
        // Keeps e held until more than two bytes wait, so the release comes after the key has
        // repeated.
        driver.until(() -> host.available() > 2, "e to repeat while held");
        touch(MotionEvent.ACTION_UP, 181, 328);
        driver.pass(20);
        // Everything sent while e was held must be e, at least three times.
        assertTrue(text(host.drain(300)).matches("e{3,}"));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        driver.engine.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A second finger taps x2, y2 while the first holds x1, y1; a frame is drawn after each touch. */
    private void shifted(float x1, float y1, float x2, float y2) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        driver.pass(20);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(),
            new MotionEvent.PointerProperties()};
        // The second pointer gets id 1. The first keeps the default id, which Java
        // zero-initialises.
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x1;
        at[0].y = y1;
        at[1].x = x2;
        at[1].y = y2;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
            // Index 1 shifted into the action marks pointer 1, the second finger, as the one going
            // down or up. The event carries two pointers.
            MotionEvent event = MotionEvent.obtain(now, now, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                    2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            driver.engine.dispatchTouchEvent(event);
            event.recycle();
            driver.pass(20);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        driver.pass(20);
    }

    @Test
    public void idleConnectionSendsNopAndCountsAgain() throws Exception {
        connect("Big5");
        // Sets the idle time to 14,990 ms from the timer's side. The host then reads IAC NOP,
        // bytes 255 and 241, and within 100 ms the count has restarted below one second.
        driver.onTimer(() -> window.setIdleTime(14_990));
        assertArrayEquals("IAC NOP", new byte[] {(byte) 255, (byte) 241}, host.read(2));
        driver.pass(100);
        assertTrue("the idle count starts again", window.getIdleTime() > 0 && window.getIdleTime() < 1000);
    }

    @Test
    public void statusBadgeDisconnectsAndTheIconReconnectsOnAFreshScreen() throws Exception {
        loggedIn();
        // IME text typed before the disconnect, so the test can check that disconnecting empties
        // it.
        driver.view.getSystemIME().setBuffer(new StringBuilder("typed"));
        driver.back();
        driver.until(() -> menu().getActive(), "the menu");
        // The status badge at (616, 240) on the menu ends the connection; the host sees the end of
        // stream within 3 s.
        driver.tap(616, 240);
        assertTrue("the host sees the end", host.ends(3000));
        driver.until(() -> window.getState() == 0, "the disconnect");
        assertFalse("login cleared", window.isLogin());
        assertEquals("IME reset", 0, driver.view.getSystemIME().getBuffer().length());
        // The LoopbackHost's server is still listening, so the second tap reconnects to it. Row 1
        // must then be empty, not the old screen.
        driver.tap(400, 300);
        host.accept().send(CSI + "2;1Hnew", "Big5");
        driver.until(() -> row(window, 2).equals("new"), "the second screen");
        assertEquals("", row(window, 1));
    }

    @Test
    public void hostClosingShowsConnectionIsClosedAndReturnsToTheMenu() throws Exception {
        // The host closes its socket right after the app connects; the app returns to the menu
        // with list flag 2 on and flag 3 off.
        connect("Big5").hangUp();
        driver.until(() -> window.getState() == 0 && menu().getActive(), "the menu");
        assertEquals("Connection is closed", message());
        assertTrue(driver.view.getListDrawFlag().get(2));
        assertFalse(driver.view.getListDrawFlag().get(3));
    }

    private String message() throws Exception {
        // The system message keeps its text in a private field named "text", read here by
        // reflection.
        java.lang.reflect.Field text = driver.view.getSystemMessage().getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(driver.view.getSystemMessage());
    }

    /** Connected, the keyword shown and the credentials sent. */
    private void loggedIn() throws Exception {
        // "login:" is on the screen, so the app sends its 14 credential bytes; they are read off
        // before the test goes on.
        connect("Big5").send(CSI + "2J" + CSI + "Hold screen login:", "Big5");
        host.read(14);
        driver.until(window::isLogin, "the login");
    }

    @Test
    public void exitEntryClosesConnectionsSavesTablesAndEnds() throws Exception {
        loggedIn();
        driver.back();
        driver.until(() -> menu().getActive(), "the menu");
        driver.turnTo("Exit");
        // Tapping the "Exit" entry must end the app and close the open connection.
        assertExits(() -> driver.tap(400, 300));
        assertTrue("the host sees the end", host.ends(3000));
        assertFalse("login cleared", window.isLogin());
    }

    @Test
    public void backOnTheDesktopSavesTablesAndEnds() throws Exception {
        assertExits(driver::back);
    }

    private interface Step {
        void run() throws Exception;
    }

    /** The step ends the app after the three user tables are saved. */
    private void assertExits(Step step) throws Exception {
        ImeView ime = driver.view.getSystemIME();
        // One entry goes into each of the Zhuyin, Pinyin and Kana user tables before the step.
        // Afterwards each preferences file must hold its key, which shows all three tables were
        // saved before exit.
        ime.getZhuyin().getMapUserDefined().put("su3", "\u4f60");
        ime.getPinyin().getMapUserDefined().put("ni", "\u4f60");
        ime.getKana().getMapUserDefined().put("\u306b", "\u4e8c");
        SecurityException exit = null;
        try {
            step.run();
        } catch (SecurityException e) {
            exit = e;
        }
        assertNotNull("the app ends", exit);
        String[][] saved = {{"zhuyin_user", "su3"}, {"pinyin_user", "ni"}, {"kana_user", "\u306b"}};
        for (String[] table : saved) {
            assertTrue(table[0], driver.engine.getSharedPreferences(table[0], Context.MODE_PRIVATE).contains(table[1]));
        }
    }

    @Test
    public void gb2312AndUtf8ConnectionsShowTheirText() throws Exception {
        connect("GB2312").send(CSI + "H\u7b80\u4f53 GB2312", "GB2312");
        driver.until(() -> row(window, 1).equals("\u7b80\u4f53 GB2312"), "the GB2312 screen");
        host.hangUp();
        driver.until(() -> window.getState() == 0 && menu().getActive(), "the menu");
        // The host still listens on the same port, so only the encoding changes before the second
        // tap reconnects.
        window.getWindowConfig().encoding = "UTF-8";
        driver.tap(400, 300);
        host.accept().send(CSI + "H\u7e41\u9ad4 UTF-8", "UTF-8");
        driver.until(() -> row(window, 1).equals("\u7e41\u9ad4 UTF-8"), "the UTF-8 screen");
    }
}
