/*
 * Starts the app through EngineDriver, taps the ring and the setting panel at PanelSteps' fixed
 * points, and checks what each page writes into the connection or menu config. Tests that connect
 * open a ServerSocket on a free loopback port and accept the app's socket, so they can check the
 * port and encoding it used and the bytes it sent. A text row must be opened before typing, and
 * Enter commits what was typed. Each test makes its own driver, which the @After method stops.
 */
package tw.wellania.bbsclientfree.view.main.system.window.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.MainView.WindowData.MenuConfig;
import tw.wellania.bbsclientfree.view.MainView.WindowData.WindowConfig;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * The settings panel's pages as the menu and the keyboards open them: page 20 from the ring's
 * "New Connection" entry, page 0 from the "Connect" button beside a disconnected connection,
 * page 10 from the "Preference" entry, and page 30, the shortcut keys, from the keyboard's IME key
 * during a session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsJobsTest {
    /**
     * Set by each test; stop() skips it when a test failed before starting the app.
     */
    private EngineDriver driver;

    @After
    public void stop() throws Exception {
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void aNewConnectionJoinsTheRingAndConnects() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        driver.showMenu();
        TerminalView entry = steps.window();
        assertEquals("New Connection", entry.getWindowConfig().name);
        SystemMenuView menu = driver.view.getSystemMenu();

        // On the "New Connection" entry the centre icon opens page 20 instead of connecting.
        steps.tap(PanelSteps.CENTRE);
        assertEquals(20, steps.setting().getItemNo());
        steps.open(0);
        steps.type("abc");
        steps.enter();
        steps.open(1);
        steps.type("127.0.0.1");
        steps.enter();
        // Row 2 has two values; the last tap leaves the first one chosen.
        steps.choose(2, 1, 2);
        steps.choose(2, 0, 2);
        steps.tap(PanelSteps.OK);

        List<TerminalView> windows = driver.view.getListWindow();
        // After the check the window list holds six entries with the new one at index 2, and the
        // session holds three connections.
        assertEquals(6, windows.size());
        TerminalView added = windows.get(2);
        assertEquals("1", added.getWindowConfig().type);
        assertEquals("abc", added.getWindowConfig().name);
        assertEquals("127.0.0.1", added.getWindowConfig().serverIpAddress);
        assertEquals("23", added.getWindowConfig().serverPort);
        assertEquals(3, driver.engine.getSession().getConnectionList().size());
        assertEquals(0, entry.getType());
        // the ring is built again around the new entry and slides in
        assertNotSame(menu, driver.view.getSystemMenu());
        driver.until(() -> driver.view.getSystemMenu().getStateNo() == 3, "the new ring to slide in");
        assertEquals(entry, steps.window());
        assertEquals("the title under the focused entry", "New Connection", driver.title());

        driver.turnTo("abc");
        assertEquals(added, steps.window());
        assertTrue(added.getMenuIcon().isVisible());
        assertTrue(driver.view.getSystemMenu().getFocusRect().contains(
                added.getMenuIcon().getDstRect().centerX(), added.getMenuIcon().getDstRect().centerY()));

        // Port 0 lets the system pick a free port and a backlog of 1 is enough. The 10 s timeout
        // makes accept() fail instead of hanging if the app never connects, and try-with-resources
        // closes the server either way.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10_000);
            steps.connectOnPort(server.getLocalPort());
            try (Socket socket = server.accept()) {
                assertEquals(server.getLocalPort(), added.getServerPort());
                driver.until(() -> added.getState() == 1, "the new connection to connect");
            }
        }
    }

    @Test
    public void theNextConnectUsesTheChangedSettings() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10_000);
            driver.showMenu();
            driver.turnTo("Local BBS");
            TerminalView window = steps.window();
            WindowConfig config = window.getWindowConfig();
            assertEquals("Local BBS", config.name);

            // The button beside a disconnected connection opens page 0 and puts the window in type
            // 3.
            steps.tap(PanelSteps.CONNECT);
            assertEquals(3, window.getType());
            assertEquals(0, steps.setting().getItemNo());

            // Each field keeps its old text and typing appends to it, as the later test shows, so
            // every field is cleared first.
            steps.open(1);
            steps.clear();
            steps.type("127.0.0.1");
            steps.enter();
            steps.open(2);
            steps.clear();
            steps.type(String.valueOf(server.getLocalPort()));
            steps.enter();
            // Third of four values: each is 490 / 4 = 122.5 wide, so the tap lands at x = 290 +
            // 122.5 * 2.5 = 596.25, y = 100 + 48 * 3 + 24 = 268. The asserts show this row sets
            // the encoding to UTF-8.
            steps.choose(3, 2, 4);
            // Row 4 is opened only once. The three values typed after it land in account, password
            // and keyword, as the asserts show, so Enter here moves on to the item's next field
            // without closing it.
            steps.open(4);
            steps.clear();
            steps.type("abc");
            steps.enter();
            steps.clear();
            steps.type("xyz");
            steps.enter();
            steps.clear();
            steps.type("ready");
            steps.enter();
            // First of ten values, 49 wide, tapped at x = 314.5; it sets the icon to "red" and its
            // focus image.
            steps.choose(5, 0, 10);
            steps.open(6);
            steps.type("bob");
            steps.enter();

            assertEquals(3, window.getType());
            assertEquals(0, steps.setting().getItemNo());
            assertEquals("127.0.0.1", config.serverIpAddress);
            assertEquals(String.valueOf(server.getLocalPort()), config.serverPort);
            // The description is built from the address and port typed above.
            assertEquals("127.0.0.1:" + server.getLocalPort(), config.description);
            assertEquals("UTF-8", config.encoding);
            assertEquals("abc", config.account);
            assertEquals("xyz", config.password);
            assertEquals("ready", config.keyword);
            assertEquals("red", config.icon);
            assertEquals(driver.engine.getSession().getMenuConfig().iconRedFocusImage, config.iconFocus);
            assertEquals("bob", config.sshUser);

            driver.back();
            assertFalse(steps.setting().isActive());
            assertTrue(driver.view.getSystemMenu().getActive());

            steps.tap(PanelSteps.CENTRE);
            // The host sends the keyword line "ready". The app answers with account and password,
            // each ending in CRLF: 3 + 2 + 3 + 2 = 10 bytes, which is why exactly 10 are read.
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10_000);
                assertEquals(server.getLocalPort(), window.getServerPort());
                assertEquals("UTF-8", window.getEncoding());
                OutputStream out = socket.getOutputStream();
                out.write("ready\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                assertEquals("abc\r\nxyz\r\n", read(socket.getInputStream(), 10));
            }
        }
    }

    @Test
    public void backLeavesAFieldUnchangedThenThePage() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        driver.showMenu();
        driver.turnTo("Local BBS");
        TerminalView window = steps.window();
        steps.tap(PanelSteps.CONNECT);

        steps.open(0);
        steps.type("zz");
        // Typing appends to the buffer, but the config keeps its name until the item is committed.
        assertEquals("Local BBSzz", steps.setting().getBuffer()[0].toString());
        // Back drops the edit and closes only the item, so the page stays open.
        driver.back();
        assertEquals("Local BBS", window.getWindowConfig().name);
        assertEquals(0, steps.setting().getItemNo());
        assertEquals(3, window.getType());
        assertTrue(steps.setting().isActive());

        // The page's own Back button closes the panel and returns the window to type 1 with the
        // menu active.
        steps.tap(PanelSteps.BACK);
        assertFalse(steps.setting().isActive());
        assertEquals(1, window.getType());
        assertTrue(driver.view.getSystemMenu().getActive());
        assertSame(window, driver.view.getCurrentWindow());
    }

    /** Reads bytes until count have come, as text. */
    private static String read(InputStream in, int count) throws Exception {
        // A single read may return fewer bytes than asked, so the loop keeps filling the array. At
        // end of stream it returns what came, so the assertion shows any short reply.
        byte[] bytes = new byte[count];
        int length = 0;
        while (length < count) {
            int read = in.read(bytes, length, count - length);
            if (read < 0) {
                break;
            }
            length += read;
        }
        return new String(bytes, 0, length, StandardCharsets.US_ASCII);
    }

    @Test
    public void preferencesReachTheMenuAndTheKeyboards() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        MenuConfig preferences = driver.engine.getSession().getMenuConfig();
        driver.showMenu();
        driver.turnTo("Preference");
        assertEquals("Preference", driver.title());

        steps.tap(PanelSteps.CENTRE);
        assertEquals(10, steps.setting().getItemNo());
        // These rows update the preferences as soon as they are tapped, unlike the brightness
        // below.
        steps.choose(0, 1, 2);
        steps.choose(2, 1, 2);
        steps.choose(3, 1, 2);
        assertEquals("1", preferences.language);
        assertEquals("1", preferences.touchControl);
        assertEquals("1", preferences.textSelection);

        // the keyboard shows in the colours being chosen, the preferences stay until the check
        steps.open(1);
        // The pixel at (400, 453) lies on the keyboard; its channel sum is compared before and
        // after the drag.
        int space = brightness(driver.pass(10).getPixel(400, 453));
        // Dragging the slider to x = 700 sets the degree to 100, but the preference keeps "0"
        // until OK is pressed.
        driver.drag(500, 196, 700, 196);
        assertEquals(100.0F, steps.setting().getBrightnessDegree(), 0.0F);
        assertEquals("0", preferences.brightnessDegree);
        assertTrue(brightness(driver.pass(10).getPixel(400, 453)) > space);
        steps.tap(PanelSteps.OK);
        assertEquals("100", preferences.brightnessDegree);
        assertEquals(10, steps.setting().getItemNo());
        assertEquals(3, steps.window().getType());

        // the menu's title follows the language
        driver.back();
        assertEquals(0, steps.window().getType());
        // With language "1" the title comes from the other language's text.
        assertEquals("\u504f\u597d", driver.title());
    }

    /**
     * Sum of the three channels, 0 to 765, used only to compare two samples.
     */
    private static int brightness(int colour) {
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    @Test
    public void theKeyboardSendsTheShortcutsSetDuringASession() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        MenuConfig preferences = driver.engine.getSession().getMenuConfig();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10_000);
            driver.showMenu();
            driver.turnTo("Local BBS");
            TerminalView window = steps.window();
            steps.connectOnPort(server.getLocalPort());
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10_000);
                driver.until(() -> window.getState() == 1 && driver.view.getListDrawFlag().get(3), "the session");

                // the top arrow raises the keyboard, whose IME key opens the shortcut page
                driver.tap(400, 443);
                driver.until(() -> driver.view.getSystemIME().getStateNo() == 6, "the keyboard");
                // The IME key: x = (10 + 80 * (12 + 0.75)) * 800 / 1460 ≈ 564.4, y = 260 + (10 +
                // 80 * 4.5) * 220 / 420 ≈ 453.8. It opens page 30.
                steps.key(4, 12, 1.5F);
                assertEquals(3, window.getType());
                assertEquals(30, steps.setting().getItemNo());
                steps.open(0);
                steps.clear();
                steps.type("hi");
                // OK commits the field; the asserts below show both shortcut strings reached the
                // preferences.
                steps.tap(PanelSteps.OK);
                steps.open(1);
                steps.clear();
                steps.type("yo");
                steps.tap(PanelSteps.OK);
                assertEquals("hi", preferences.leftShortcutKeys);
                assertEquals("yo", preferences.middleShortcutKeys);

                driver.back();
                assertFalse(steps.setting().isActive());
                driver.until(() -> window.getType() == 1 && driver.view.getListDrawFlag().get(3), "the terminal");
                // Row 0, columns 15 and 16 send the left and middle shortcuts, so the host should
                // see "hiyo".
                steps.key(0, 15, 1);
                steps.key(0, 16, 1);
                assertEquals("hiyo", read(socket.getInputStream(), "hiyo"));
            }
        }
    }

    /** Reads until the text has come, skipping what comes before it (telnet replies). */
    private static String read(InputStream in, String text) throws Exception {
        // Each byte is cast straight to a char, which is enough for the ASCII text awaited. Telnet
        // negotiation bytes that come first are kept in the builder but skipped by indexOf.
        StringBuilder got = new StringBuilder();
        while (got.indexOf(text) < 0) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            got.append((char) b);
        }
        // Returns the awaited text once it is found, otherwise everything that came before the
        // stream ended, so a failed assertion shows what arrived.
        return got.indexOf(text) < 0 ? got.toString() : text;
    }
}
