package tw.wellania.bbsclientfree.view.main.system.window.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.MainView.WindowData.MenuConfig;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Page 30, opened by the keyboard's IME key during a session: the two shortcut strings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShortcutKeysTest {
    private EngineDriver driver;

    @After
    public void stop() throws Exception {
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void theKeyboardSendsTheShortcutsSetDuringASession() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        MenuConfig preferences = driver.engine.getSession().getImeConfig();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10_000);
            steps.showMenu();
            steps.turn(-2);
            TerminalView window = steps.window();
            steps.tap(PanelSteps.CONNECT);
            steps.open(2);
            steps.clear();
            steps.type(String.valueOf(server.getLocalPort()));
            steps.enter();
            driver.back();
            steps.tap(PanelSteps.CENTRE);
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10_000);
                driver.until(() -> window.getState() == 1 && driver.view.getListDrawFlag().get(3), "the session");

                // the top arrow raises the keyboard, whose IME key opens the shortcut page
                driver.tap(400, 443);
                driver.until(() -> driver.view.getSystemIME().getStateNo() == 6, "the keyboard");
                steps.key(4, 12, 1.5F);
                assertEquals(3, window.getType());
                assertEquals(30, steps.setting().getItemNo());
                steps.open(0);
                steps.clear();
                steps.type("hi");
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
                steps.key(0, 15, 1);
                steps.key(0, 16, 1);
                assertEquals("hiyo", read(socket.getInputStream(), "hiyo"));
            }
        }
    }

    /** Reads until the text has come, skipping what comes before it (telnet replies). */
    private static String read(InputStream in, String text) throws Exception {
        StringBuilder got = new StringBuilder();
        while (got.indexOf(text) < 0) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            got.append((char) b);
        }
        return got.indexOf(text) < 0 ? got.toString() : text;
    }
}
