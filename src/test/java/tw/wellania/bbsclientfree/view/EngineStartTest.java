/*
 * Starts Engine under Robolectric on an 800x480 landscape screen and checks the state left once
 * loading and the opening end. Each test waits in EngineDriver.start, then reads the opening, the
 * draw flags and the menu. It cancels Engine's Timer in finally, so its thread does not outlive
 * the test.
 */
package tw.wellania.bbsclientfree.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.opening.OpeningView;

/**
 * Starts Engine on an 800x480 landscape screen and lets its Timer load everything and play the
 * opening, until the desktop (draw flag 0) and the system menu (draw flag 2) show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EngineStartTest {

    @Test
    public void loadsAndHandsOverToTheDesktopAndMenu() throws Exception {
        EngineDriver driver = EngineDriver.start();
        try {
            OpeningView opening = driver.view.getMainOpening();
            // A source rectangle whose top is the bitmap height minus 480 means the screen-high
            // band has reached the bitmap's bottom; a 1440-high bitmap would end at top 960.
            assertEquals("the opening played down to its last band", opening.getBitmap().getHeight() - 480,
                    opening.getSrcRect().top);
            assertEquals("and faded out", 0, opening.getPaint().getAlpha());
            List<Boolean> draw = driver.view.getListDrawFlag();
            assertFalse("opening layer still on", draw.get(1));
            assertTrue("desktop and menu layers", draw.get(0) && draw.get(2));
            assertTrue("menu active", driver.view.getSystemMenu().getActive());
            assertFalse("SystemView error: " + driver.view.getErrorMsg(), driver.view.isError());
        } finally {
            // This runs even when an assertion fails, so a failing test still cancels the Timer.
            driver.stop();
        }
    }

    /** The system recreates the activity from its saved state: it loads again and shows its view. */
    @Test
    public void aRecreatedActivityLoadsAgain() throws Exception {
        ActivityController<Engine> controller = Robolectric.buildActivity(Engine.class).setup();
        // After recreate, controller.get() returns the new activity, so the driver waits for that
        // instance to load.
        controller.recreate();
        EngineDriver driver = EngineDriver.start(controller.get());
        try {
            // The content's first child must be the very object that the session reports as its
            // SystemView.
            assertSame("content view", driver.view,
                    ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0));
            assertTrue("menu active", driver.view.getSystemMenu().getActive());
        } finally {
            driver.stop();
        }
    }
}
