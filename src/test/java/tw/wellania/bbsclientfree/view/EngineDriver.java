package tw.wellania.bbsclientfree.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Starts Engine and drives it as a finger and the Back key would, letting
 * real time pass for its Timer. Every step ends with the screen drawn once, as a phone draws a
 * frame: the keyboards take their queued touches while they draw.
 */
public final class EngineDriver {
    public final Engine engine;
    public final SystemView view;

    private EngineDriver(Engine engine) {
        this.engine = engine;
        this.view = engine.getSession().getSystemView();
    }

    /** Starts Engine and waits until loading and the opening are over and the desktop shows. */
    public static EngineDriver start() throws InterruptedException {
        return start(Robolectric.buildActivity(Engine.class).setup().get());
    }

    /** Waits until the started engine has loaded and played the opening and the desktop shows. */
    public static EngineDriver start(Engine engine) throws InterruptedException {
        EngineDriver driver = new EngineDriver(engine);
        driver.until(() -> driver.engine.getLoadingProgress() == 100
                && (driver.view.getMainOpening() == null || !driver.view.getMainOpening().isActive())
                && driver.view.getListDrawFlag().get(0) && driver.view.getSystemMenu() != null,
                "the desktop after loading and the opening");
        return driver;
    }

    /** Real time passes while the main looper runs; then the screen is drawn. */
    public Bitmap pass(long ms) throws InterruptedException {
        long start = System.nanoTime();
        long advanced = 0;
        do {
            Thread.sleep(10);
            long elapsed = (System.nanoTime() - start) / 1_000_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - advanced));
            advanced = elapsed;
        } while (advanced < ms);
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        engine.getWindow().getDecorView().draw(new Canvas(screen));
        return screen;
    }

    /** Waits (10 s at most) until done, failing on the error screen. */
    public void until(BooleanSupplier done, String what) throws InterruptedException {
        long start = System.nanoTime();
        while (!done.getAsBoolean()) {
            assertFalse("SystemView error while waiting for " + what + ": " + view.getErrorMsg(), view.isError());
            if (System.nanoTime() - start > 10_000_000_000L) {
                fail("timed out waiting for " + what);
            }
            pass(10);
        }
    }

    public void tap(float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        pass(30);
        touch(down, MotionEvent.ACTION_UP, x, y);
        pass(20);
    }

    /** Down, a move halfway, a move to the end and up there. */
    public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        pass(20);
        touch(down, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        pass(20);
        touch(down, MotionEvent.ACTION_MOVE, x2, y2);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        pass(20);
    }

    /** The right arrow slides the ring menu in; the focus is on the first built-in entry. */
    public void showMenu() throws InterruptedException {
        tap(36, 240);
        until(() -> view.getSystemMenu().getStateNo() == 3, "the menu to slide in");
    }

    /**
     * Short drags beside the icons turn the shown ring menu an entry at a time, the shorter way
     * round, until name is in front. The ring takes no touches while it turns.
     */
    public void turnTo(String name) throws InterruptedException {
        for (int i = 0; i < 10 && !view.getCurrentWindow().getWindowConfig().name.equals(name); i++) {
            List<TerminalView> windows = view.getListWindow();
            int index = view.getSystemMenu().getMenuIconIndex();
            int target = 0;
            while (target < windows.size() - 1 && !windows.get(target).getWindowConfig().name.equals(name)) {
                target++;
            }
            if ((target - index + windows.size()) % windows.size() <= windows.size() / 2) {
                drag(150, 300, 150, 340);
            } else {
                drag(150, 340, 150, 300);
            }
            until(() -> view.getSystemMenu().getMenuIconIndex() != index && ringIdle(), "the ring to turn");
        }
        assertEquals("in front", name, view.getCurrentWindow().getWindowConfig().name);
    }

    /** The ring menu shows and stands still. */
    private boolean ringIdle() {
        int state = view.getSystemMenu().getStateNo();
        return state == 3 || state == 9 || state == 12;
    }

    /** The title that the ring shows under its focused entry. */
    public String title() throws ReflectiveOperationException {
        java.lang.reflect.Field title = SystemMenuView.class.getDeclaredField("title");
        title.setAccessible(true);
        return (String) title.get(view.getSystemMenu());
    }

    public void back() throws InterruptedException {
        engine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        engine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pass(20);
    }

    /** Runs step on Engine's Timer thread, between two of its ticks. */
    public void onTimer(Runnable step) throws ReflectiveOperationException {
        timer().schedule(new TimerTask() {
            @Override
            public void run() {
                step.run();
            }
        }, 0);
    }

    /** Stops Engine's Timer thread, so that it does not outlive the test. */
    public void stop() throws Exception {
        Timer timer = timer();
        if (timer != null) {
            timer.cancel();
        }
    }

    private Timer timer() throws ReflectiveOperationException {
        java.lang.reflect.Field timer = Engine.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return (Timer) timer.get(engine);
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        engine.dispatchTouchEvent(event);
        event.recycle();
    }
}
