/*
 * Drives the settings panel through EngineDriver and PanelSteps with taps and key presses on an
 * 800x480 landscape screen, then checks the panel's buffer, the entry's WindowConfig and the
 * session's MenuConfig. Each test starts its own engine in the shared driver field, and stop()
 * ends whichever engine is running at the end, including the second one started by the restart
 * test. The first test edits Local BBS's fields, the second backs out of unsubmitted input, and
 * the third stops the engine and reads its changes from a fresh start.
 */
package tw.wellania.bbsclientfree.view.main.system.window.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.MainView.WindowData.MenuConfig;
import tw.wellania.bbsclientfree.view.MainView.WindowData.WindowConfig;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * The rules the settings panel keeps: the keyboards' field limits and lower-cased hosts, Enter,
 * the port check, Back, and the saved settings at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsRulesTest {
    /**
     * Stays null if EngineDriver.start throws, which is why stop() checks it before stopping.
     */
    private EngineDriver driver;

    @After
    public void stop() throws Exception {
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void fieldsKeepTheirLimitsAndEnterSubmits() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        driver.showMenu();
        driver.turnTo("Local BBS");
        // Read before the panel opens, so the later asserts show whether Enter writes into this
        // same config object.
        WindowConfig config = steps.window().getWindowConfig();
        steps.tap(PanelSteps.CONNECT);

        // Tab and Space inside a name put the cursor after what they insert
        steps.open(0);
        steps.clear();
        steps.type("ad");
        // Trace: "ad" leaves the cursor after d, and Left moves it between a and d. Tab then
        // inserts four blanks and b, Space inserts one blank and c, and d stays at the end, giving
        // "a    b cd".
        steps.key(4, 15, 1); // Left
        steps.key(1, 0, 1.5F); // Tab
        steps.type("b");
        steps.key(4, 6, 4.5F); // Space
        steps.type("c");
        assertEquals("a    b cd", steps.setting().getBuffer()[0].toString());

        // a name takes 80 characters
        StringBuilder eighty = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            eighty.append('n');
        }
        // Fills the buffer directly and puts the cursor at index 80, so the next key meets the
        // limit without 80 taps; the typed "a" is dropped.
        steps.setting().getBuffer()[0] = new StringBuilder(eighty);
        steps.setting().setCurCodePointIndex(80);
        steps.type("a");
        assertEquals(eighty.toString(), steps.setting().getBuffer()[0].toString());
        driver.back();

        // a host is kept in lower case
        steps.open(1);
        steps.clear();
        steps.type("ab");
        // Caps is on only for "c", and the buffer keeps "abC" as typed; only the submitted value
        // in the config is lower case.
        steps.caps();
        steps.type("c");
        steps.caps();
        assertEquals("abC", steps.setting().getBuffer()[0].toString());
        steps.enter();
        assertEquals("abc", config.serverIpAddress);

        // a port takes 5 digits, and only 1 to 65535 is submitted
        steps.open(2);
        steps.clear();
        // The sixth 9 is dropped at the five-digit limit, leaving 99999, which is above 65535.
        steps.type("999999");
        assertEquals("99999", steps.setting().getBuffer()[0].toString());
        steps.enter();
        // The out-of-range port is refused: the window type stays 2, item 3 stays open, and
        // serverPort keeps its earlier "2323".
        assertEquals(2, steps.window().getType());
        assertEquals(3, steps.setting().getItemNo());
        assertEquals("2323", config.serverPort);
        steps.clear();
        steps.type("2424");
        steps.enter();
        assertEquals("2424", config.serverPort);
        // Once an in-range port is submitted, the item number falls back to 0.
        assertEquals(0, steps.setting().getItemNo());
    }

    @Test
    public void backDiscardsWhatIsNotSubmitted() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        MenuConfig preferences = driver.engine.getSession().getMenuConfig();
        driver.showMenu();
        TerminalView entry = steps.window();

        // New Connection needs a name and a host
        steps.tap(PanelSteps.CENTRE);
        steps.open(0);
        steps.type("abc");
        steps.enter();
        steps.tap(PanelSteps.OK);
        assertEquals(5, driver.view.getListWindow().size());
        assertTrue(steps.setting().isActive());
        assertTrue(driver.view.getSystemMessage().isActive());

        steps.tap(PanelSteps.BACK);
        assertFalse(steps.setting().isActive());
        assertEquals(0, entry.getType());
        // Waits until list flag 2 is set for both drawing and touch, which the until label calls
        // the menu.
        driver.until(() -> driver.view.getListDrawFlag().get(2) && driver.view.getListTouchFlag().get(2), "the menu");

        // the colours being previewed are dropped by Back
        driver.turnTo("Preference");
        steps.tap(PanelSteps.CENTRE);
        steps.open(1);
        // Dragging 200 pixels along y 116 previews a hue of 180 degrees. Back drops it, so the
        // saved hueDegree is still "0".
        driver.drag(500, 116, 700, 116);
        assertEquals(180.0F, steps.setting().getHueDegree(), 0.0F);
        driver.back();
        assertEquals(10, steps.setting().getItemNo());
        assertEquals(3, steps.window().getType());
        assertEquals("0", preferences.hueDegree);
        driver.back();
        assertEquals(0, steps.window().getType());
    }

    @Test
    public void changesSurviveARestart() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        driver.showMenu();
        steps.tap(PanelSteps.CENTRE);
        steps.open(0);
        steps.type("abc");
        steps.enter();
        steps.open(1);
        steps.type("127.0.0.1");
        steps.enter();
        steps.choose(2, 1, 2);
        steps.tap(PanelSteps.OK);
        // Waits for the system menu's state number to reach 3 before the ring is turned again.
        driver.until(() -> driver.view.getSystemMenu().getStateNo() == 3, "the new ring");
        driver.turnTo("Preference");
        steps.tap(PanelSteps.CENTRE);
        steps.choose(0, 1, 2);
        driver.back();
        driver.turnTo("Local BBS");
        steps.tap(PanelSteps.CONNECT);
        steps.choose(3, 1, 4);
        // Stopping the first engine before the second start means the asserts below read only what
        // the first engine left behind. Reassigning driver lets stop() end the second engine.
        driver.stop();

        driver = EngineDriver.start();
        MenuConfig preferences = driver.engine.getSession().getMenuConfig();
        assertEquals("1", preferences.language);
        assertEquals(3, driver.engine.getSession().getConnectionList().size());
        // The window list grows from 5 to 6. The added entry sits at index 2, and "New Connection"
        // moves to index 3.
        assertEquals(6, driver.view.getListWindow().size());
        WindowConfig added = driver.view.getListWindow().get(2).getWindowConfig();
        assertEquals("abc", added.name);
        assertEquals("127.0.0.1", added.serverIpAddress);
        assertEquals("22", added.serverPort);
        assertEquals("GB2312", driver.view.getListWindow().get(0).getWindowConfig().encoding);
        assertEquals("New Connection", driver.view.getListWindow().get(3).getWindowConfig().name);
    }
}

