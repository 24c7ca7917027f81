/*
 * Robolectric tests that dispatch synthetic touch events through a connected engine and check how
 * TerminalView's scale and translation change. The ViewportOverlay from getWindowMap must hold the
 * same values, and draw-flag entry 8 must be true only while a finger is down. pinch and lift
 * build two-finger gestures and share the pinchDown time with send, so each lift belongs to the
 * pinch before it. One-finger drags go through run.touch instead. Gestures act only after
 * touchControl is set to "1"; the third test leaves it unset to check that nothing moves.
 */
package tw.wellania.bbsclientfree.view.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.device.Device;
import tw.wellania.bbsclientfree.view.ConnectedEngine;
import tw.wellania.bbsclientfree.view.system.core.terminal.viewport.ViewportOverlay;

/**
 * Touch control on a connected terminal (in its sight view, as the connection opens): a pinch
 * zooms, a drag pans, and the window map (layer 8) follows while a finger is down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TerminalGestureTest {

    @Test
    public void pinchZoomsAndDragPansWithTheWindowMapShowing() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("hello world\r\n")) {
            // Set before any event is sent; without it the same gestures leave scale and
            // translation unchanged.
            run.engine.getSession().getMenuConfig().touchControl = "1";
            TerminalView window = run.window();
            ViewportOverlay map = window.getWindowMap();
            // The same list is read again after each gesture below, so the asserts rely on it
            // reflecting the view's later changes rather than being a snapshot.
            List<Boolean> layers = run.view.getListDrawFlag();

            // second finger 200 px from the first, then spread to 300 px: 1.5x
            pinch(run, 200, 300);
            assertTrue("the window map shows while fingers are down", layers.get(8));
            assertEquals(1.5f, window.getScale(), 0.01f);
            // Zero tolerance: the map must carry exactly the window's scale, not merely a close
            // one.
            assertEquals(window.getScale(), map.getScale(), 0f);
            lift(run);
            assertFalse("the window map hides when the fingers lift", layers.get(8));

            // a finger moving 80 px right moves the view 80 px x 1.5 across the zoomed screen
            long down = run.touch(MotionEvent.ACTION_DOWN, 300, 200, 0);
            for (int x = 320; x <= 400; x += 20) {
                run.touch(MotionEvent.ACTION_MOVE, x, 200, down);
            }
            assertTrue(layers.get(8));
            // 120 at 1.5x is 80 px of finger travel, the distance from the first move at 320 to
            // 400, so the 20 px from the down at 300 to the first move is not counted.
            assertEquals(120f, window.getTranslateX(), 0.01f);
            assertEquals(window.getTranslateX(), map.getTranslateX(), 0f);
            run.touch(MotionEvent.ACTION_UP, 400, 200, down);
            assertFalse(layers.get(8));
        }
    }

    @Test
    public void eachPinchZoomsOnFromTheLastBetween1xAnd2x() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("hello world\r\n")) {
            run.engine.getSession().getMenuConfig().touchControl = "1";
            TerminalView window = run.window();
            pinch(run, 200, 300);
            lift(run);
            pinch(run, 200, 260);
            lift(run);
            assertEquals("1.5 x 1.3", 1.95f, window.getScale(), 0.01f);
            pinch(run, 200, 300);
            lift(run);
            // 1.95 x 1.5 = 2.925, held at the 2x upper bound.
            assertEquals(2f, window.getScale(), 0f);
            // A span shrinking from 400 to 200 halves the scale: 2 x 0.5 = 1.
            pinch(run, 400, 200);
            lift(run);
            pinch(run, 400, 200);
            // 1 x 0.5 = 0.5 is held at the 1x lower bound, and the check runs before lift, so the
            // bound already applies while the fingers are down.
            assertEquals(1f, window.getScale(), 0f);
            assertEquals(1f, window.getWindowMap().getScale(), 0f);
            lift(run);
        }
    }

    @Test
    public void withTouchControlOffNothingZoomsPansOrShowsTheMap() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("hello world\r\n")) {
            TerminalView window = run.window();
            pinch(run, 200, 300);
            assertFalse(run.view.getListDrawFlag().get(8));
            lift(run);
            long down = run.touch(MotionEvent.ACTION_DOWN, 300, 200, 0);
            for (int x = 320; x <= 400; x += 20) {
                // The moves are at y 300 while the down was at y 200, so the drag travels on both
                // axes and neither translation may change.
                run.touch(MotionEvent.ACTION_MOVE, x, 300, down);
            }
            assertFalse(run.view.getListDrawFlag().get(8));
            run.touch(MotionEvent.ACTION_UP, 400, 300, down);
            assertEquals(1f, window.getScale(), 0f);
            assertEquals(0f, window.getTranslateX(), 0f);
            assertEquals(0f, window.getTranslateY(), 0f);
        }
    }

    /** A drag past the end of the range stops at the end (0.75 of a screen below, at 1x). */
    @Test
    public void aPanPastTheEdgeStopsAtTheEdge() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("hello world\r\n")) {
            run.engine.getSession().getMenuConfig().touchControl = "1";
            TerminalView window = run.window();
            long down = run.touch(MotionEvent.ACTION_DOWN, 200, 10, 0);
            run.touch(MotionEvent.ACTION_MOVE, 200, 30, down);
            run.touch(MotionEvent.ACTION_MOVE, 200, 230, down);
            // At 1x the view moves by the finger's travel from the first move: 230 - 30 = 200.
            assertEquals(200f, window.getTranslateY(), 0.01f);
            run.touch(MotionEvent.ACTION_MOVE, 200, 430, down);
            // 430 - 30 = 400 would overshoot; it stops at 360, which is 0.75 x 480, the screen
            // height in this test's qualifiers at mdpi.
            assertEquals(360f, window.getTranslateY(), 0.01f);
            assertEquals(360f, window.getWindowMap().getTranslateY(), 0f);
            run.touch(MotionEvent.ACTION_UP, 200, 430, down);
        }
    }

    /**
     * Down time for every event that pinch and lift send; it is set at the start of each pinch and
     * reused by the lift that follows.
     */
    private long pinchDown;

    /** Two fingers on row y 200, from span {@code from} to {@code to} px, moved in 20 px steps. */
    private void pinch(ConnectedEngine run, int from, int to) {
        int step = to > from ? 20 : -20;
        pinchDown = SystemClock.uptimeMillis();
        send(run, MotionEvent.ACTION_DOWN, 300);
        // The second finger comes down at 300 + from, with pointer index 1 packed into the action
        // bits.
        send(run, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300 + from);
        // both fingers move 10 px so that the focus moves and the gesture starts at the first span
        send(run, MotionEvent.ACTION_MOVE, 310, 310 + from);
        // The span moves in 20 px steps from from + step up to and including to; for pinch(200,
        // 300) that gives 220, 240 … 300, ending the second finger at x 610. The loop stops only
        // when span equals to + step exactly, so to - from must be a multiple of 20.
        for (int span = from + step; span != to + step; span += step) {
            send(run, MotionEvent.ACTION_MOVE, 310, 310 + span);
        }
    }

    private void lift(ConnectedEngine run) {
        // Pointer 1 goes up first with ACTION_POINTER_UP, then the primary finger with ACTION_UP,
        // which ends the gesture so layer 8 can clear.
        send(run, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 310, 500);
        send(run, MotionEvent.ACTION_UP, 310);
    }

    private void send(ConnectedEngine run, int action, float... xs) {
        // Every finger sits on y 200 and uses pinchDown as its down time, with one x value per
        // finger.
        MotionEvent event = Device.event(pinchDown, action, 200, xs);
        run.engine.dispatchTouchEvent(event);
        // Recycled right after dispatch, so the engine must not hold on to the event after
        // dispatchTouchEvent returns.
        event.recycle();
    }
}
