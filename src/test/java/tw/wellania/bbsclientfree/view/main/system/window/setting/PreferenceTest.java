package tw.wellania.bbsclientfree.view.main.system.window.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.MainView.WindowData.MenuConfig;

/**
 * Page 10, from the ring's "Preference" entry: language, keyboard colours, touch control and
 * text selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PreferenceTest {
    private EngineDriver driver;

    @After
    public void stop() throws Exception {
        if (driver != null) {
            driver.stop();
        }
    }

    @Test
    public void preferencesReachTheMenuAndTheKeyboards() throws Exception {
        driver = EngineDriver.start();
        PanelSteps steps = new PanelSteps(driver);
        MenuConfig preferences = driver.engine.getSession().getImeConfig();
        assertSame(preferences, driver.view.getSystemMenu().getMenuConfig());
        steps.showMenu();
        steps.turn(1);
        assertEquals("Preference", steps.window().getWc().name);
        Bitmap english = driver.pass(10);

        steps.tap(PanelSteps.CENTRE);
        assertEquals(10, steps.setting().getItemNo());
        steps.choose(0, 1, 2);
        steps.choose(2, 1, 2);
        steps.choose(3, 1, 2);
        assertEquals("1", preferences.language);
        assertEquals("1", preferences.touchControl);
        assertEquals("1", preferences.textSelection);

        // the keyboard shows in the colours being chosen, the preferences stay until the check
        steps.open(1);
        int space = brightness(driver.pass(10).getPixel(400, 453));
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
        Bitmap chinese = driver.pass(10);
        assertNotEquals(0, differing(english, chinese, 200, 380, 600, 450));
    }

    private static int brightness(int colour) {
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    private static int differing(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }
}
