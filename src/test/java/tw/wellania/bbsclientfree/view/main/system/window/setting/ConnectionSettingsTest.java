package tw.wellania.bbsclientfree.view.main.system.window.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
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
import tw.wellania.bbsclientfree.view.MainView.WindowData.WindowConfig;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Page 0, a connection's settings, opened from the "Connect" button beside a disconnected
 * connection in the ring.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ConnectionSettingsTest {
    private EngineDriver driver;

    @After
    public void stop() throws Exception {
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void theNextConnectUsesTheChangedSettings() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10_000);
            steps.showMenu();
            steps.turn(-2);
            TerminalView window = steps.window();
            WindowConfig config = window.getWc();
            assertEquals("Local BBS", config.name);

            steps.tap(PanelSteps.CONNECT);
            assertEquals(3, window.getType());
            assertEquals(0, steps.setting().getItemNo());

            steps.open(1);
            steps.clear();
            steps.type("127.0.0.1");
            steps.enter();
            steps.open(2);
            steps.clear();
            steps.type(String.valueOf(server.getLocalPort()));
            steps.enter();
            steps.choose(3, 2, 4);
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
            steps.choose(5, 0, 10);
            steps.open(6);
            steps.type("bob");
            steps.enter();

            assertEquals(3, window.getType());
            assertEquals(0, steps.setting().getItemNo());
            assertEquals("127.0.0.1", config.serverIpAddress);
            assertEquals(String.valueOf(server.getLocalPort()), config.serverPort);
            assertEquals("127.0.0.1:" + server.getLocalPort(), config.description);
            assertEquals("UTF-8", config.encoding);
            assertEquals("abc", config.account);
            assertEquals("xyz", config.password);
            assertEquals("ready", config.keyword);
            assertEquals("red", config.icon);
            assertEquals(driver.engine.getSession().getImeConfig().iconRedFocusImage, config.iconFocus);
            assertEquals("bob", config.sshUser);

            driver.back();
            assertFalse(steps.setting().isActive());
            assertTrue(driver.view.getSystemMenu().getActive());

            steps.tap(PanelSteps.CENTRE);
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
        steps.showMenu();
        steps.turn(-2);
        TerminalView window = steps.window();
        steps.tap(PanelSteps.CONNECT);

        steps.open(0);
        steps.type("zz");
        assertEquals("Local BBSzz", steps.setting().getBuffer()[0].toString());
        driver.back();
        assertEquals("Local BBS", window.getWc().name);
        assertEquals(0, steps.setting().getItemNo());
        assertEquals(3, window.getType());
        assertTrue(steps.setting().isActive());

        steps.tap(PanelSteps.BACK);
        assertFalse(steps.setting().isActive());
        assertEquals(1, window.getType());
        assertTrue(driver.view.getSystemMenu().getActive());
        assertSame(window, driver.view.getCurrentWindow());
    }

    /** Reads bytes until count have come, as text. */
    private static String read(InputStream in, int count) throws Exception {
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
}
