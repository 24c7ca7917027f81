package tw.wellania.bbsclientfree.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.opening.OpeningView;
import tw.wellania.bbsclientfree.view.system.SystemView;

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
        Engine engine = Robolectric.buildActivity(Engine.class).setup().get();
        try {
            SystemView view = engine.getSession().getSystemView();
            ViewGroup content = engine.findViewById(android.R.id.content);
            assertSame("the view on screen is the session's SystemView", view, content.getChildAt(0));
            runUntil(view, () -> engine.getLoadingProgress() == 100, "loading to reach 100");
            runUntil(view, () -> desktopAndMenuShowing(view), "the opening to hand over to the desktop and menu");
            assertFalse("SystemView error: " + view.getErrorMsg(), view.isError());
        } finally {
            stopTimer(engine);
        }
    }

    /**
     * The opening is over (inactive, layer 1 off) and the layers the Timer sets with no terminal
     * window up are on: 0 desktop and 2 system menu.
     */
    private static boolean desktopAndMenuShowing(SystemView view) {
        OpeningView opening = view.getMainOpening();
        List<Boolean> draw = view.getListDrawFlag();
        return (opening == null || !opening.isActive())
                && !draw.get(1) && draw.get(0) && draw.get(2)
                && view.getSystemMenu() != null && view.getSystemMenu().getActive();
    }

    /** Real time passes while the main looper runs, until done or an error shows (60 s at most). */
    private static void runUntil(SystemView view, BooleanSupplier done, String what) throws InterruptedException {
        long start = System.nanoTime();
        long advanced = 0;
        while (!done.getAsBoolean()) {
            assertFalse("SystemView error while waiting for " + what + ": " + view.getErrorMsg(), view.isError());
            if (advanced > 60_000) {
                fail("timed out after 60 s waiting for " + what + "; draw flags " + view.getListDrawFlag());
            }
            Thread.sleep(10);
            long elapsed = (System.nanoTime() - start) / 1_000_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - advanced));
            advanced = elapsed;
        }
    }

    private static void stopTimer(Engine engine) throws Exception {
        java.lang.reflect.Field timer = Engine.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(engine) != null) {
            ((java.util.Timer) timer.get(engine)).cancel();
        }
    }
}
