package tw.wellania.bbsclientfree.view.main.system.window.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Page 20, from the ring's "New Connection" entry: a name, a host and the protocol make a
 * connection that joins the ring before the built-in entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NewConnectionTest {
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
        steps.showMenu();
        TerminalView entry = steps.window();
        assertEquals("New Connection", entry.getWc().name);
        SystemMenuView menu = driver.view.getSystemMenu();

        steps.tap(PanelSteps.CENTRE);
        assertEquals(20, steps.setting().getItemNo());
        steps.open(0);
        steps.type("abc");
        steps.enter();
        steps.open(1);
        steps.type("127.0.0.1");
        steps.enter();
        steps.choose(2, 1, 2);
        steps.choose(2, 0, 2);
        steps.tap(PanelSteps.OK);

        List<TerminalView> windows = driver.view.getListWindow();
        assertEquals(6, windows.size());
        TerminalView added = windows.get(2);
        assertEquals("1", added.getWc().type);
        assertEquals("abc", added.getWc().name);
        assertEquals("127.0.0.1", added.getWc().serverIpAddress);
        assertEquals("23", added.getWc().serverPort);
        assertEquals(3, driver.engine.getSession().getConnectionList().size());
        assertEquals(0, entry.getType());
        // the ring is built again around the new entry and slides in
        assertNotSame(menu, driver.view.getSystemMenu());
        driver.until(() -> driver.view.getSystemMenu().getStateNo() == 3, "the new ring to slide in");
        assertEquals(entry, steps.window());

        steps.turn(-1);
        assertEquals(added, steps.window());
        assertTrue(added.getMenuIcon().isVisible());
        assertTrue(driver.view.getSystemMenu().getFocusRect().contains(
                added.getMenuIcon().getDstRect().centerX(), added.getMenuIcon().getDstRect().centerY()));

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10_000);
            steps.tap(PanelSteps.CONNECT);
            steps.open(2);
            steps.clear();
            steps.type(String.valueOf(server.getLocalPort()));
            steps.enter();
            driver.back();
            steps.tap(PanelSteps.CENTRE);
            try (Socket socket = server.accept()) {
                assertEquals(server.getLocalPort(), added.getServerPort());
                driver.until(() -> added.getState() == 1, "the new connection to connect");
            }
        }
    }
}
