/*
 * Runs each test on a ConnectedEngine that has received one line from the host, feeding touches
 * through Robolectric's main looper and checking pixels of the drawn screen. Selection is turned
 * on by setting the session's textSelection to "1" before the long press; the last test leaves it
 * alone and expects no border. The helpers build a long press from a down, one second of idle time
 * and an up. They also draw frames until the terminal's touch queue is empty, and place Copy and
 * Paste from the measured width of "Paste".
 */
package tw.wellania.bbsclientfree.view.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import java.nio.charset.Charset;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.ConnectedEngine;

/**
 * Text selection on a connected terminal: a long press starts it, a touch moves its other end,
 * Copy puts the selected text on the clipboard, Paste sends the clipboard to the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SelectionTest {
    /**
     * SELECTED is the pixel colour inside a highlighted selection; BORDER is the colour at pixel
     * (0, 240) while selecting is on.
     */
    private static final int SELECTED = 0xFF005CCC;
    private static final int BORDER = 0xFFFAAC73;

    @Test
    public void longPressSelectsAndCopyPutsTheTextOnTheClipboard() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("copy me\r\n")) {
            run.engine.getSession().getMenuConfig().textSelection = "1";
            Point start = run.cellOf("copy me");
            longPress(run, run.centreOf(start.x, start.y));
            // the other end two blank cells past the text
            PointF end = run.centreOf(start.x + 8, start.y);
            run.tap(end.x, end.y);
            frames(run);
            assertEquals("the selection is highlighted", SELECTED, run.screen().getPixel((int) end.x, (int) end.y));

            tapButton(run, "Copy");
            assertEquals("copy me  ", clipboard(run).getPrimaryClip().getItemAt(0).getText().toString());
            assertNotEquals("selecting is over", BORDER, run.screen().getPixel(0, 240));
        }
    }

    @Test
    public void pasteSendsTheClipboardInTheConnectionsEncodingAndClearsIt() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("paste here\r\n")) {
            run.engine.getSession().getMenuConfig().textSelection = "1";
            // A clip mixing CJK and ASCII, so the bytes the host gets depend on the connection's
            // encoding.
            clipboard(run).setPrimaryClip(ClipData.newPlainText("", "中文 ok"));
            longPress(run, run.centreOf(40, 12));
            frames(run);
            assertEquals("selecting shows the border", BORDER, run.screen().getPixel(0, 240));

            tapButton(run, "Paste");
            // The expected bytes are the Big5 encoding of the clip. waitReceived blocks until that
            // many bytes have arrived, and afterwards the clipboard must be empty.
            byte[] big5 = "中文 ok".getBytes(Charset.forName("Big5"));
            run.waitReceived(big5.length);
            assertArrayEquals(big5, run.received());
            assertEquals("", clipboard(run).getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void withTextSelectionOffALongPressSelectsNothing() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("paste here\r\n")) {
            longPress(run, run.centreOf(40, 12));
            frames(run);
            assertNotEquals(BORDER, run.screen().getPixel(0, 240));
        }
    }

    private static void longPress(ConnectedEngine run, PointF at) {
        long down = run.touch(MotionEvent.ACTION_DOWN, at.x, at.y, 0);
        // Advancing the main looper by 1000 ms between down and up lets the long-press delay pass.
        // The up reuses the down's time as its down time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        run.touch(MotionEvent.ACTION_UP, at.x, at.y, down);
    }

    /** Draws until the terminal has handled every queued touch. */
    private static void frames(ConnectedEngine run) {
        // A do-while, so at least one frame is drawn even when the queue is already empty.
        do {
            run.frame();
        } while (!run.window().getListMotionEvent().isEmpty());
    }

    /** Copy and Paste sit in the top right corner, each as wide as "Paste" plus a margin. */
    private static void tapButton(ConnectedEngine run, String label) {
        Rect bounds = new Rect();
        run.window().getWindowText().getFillPaint().getTextBounds("Paste", 0, 5, bounds);
        int width = bounds.width() + 4;
        // Each button is the text width plus 4. For example, with a text width of 30 the button is
        // 34 wide: Paste is centred at x 781, 2 px from the right edge, and Copy at x 745, one
        // button and a 2 px gap further left.
        float x = label.equals("Paste") ? 800 - 2 - width / 2f : 800 - 2 - width - 2 - width / 2f;
        run.tap(x, 2 + (bounds.height() + 6) / 2f);
        frames(run);
    }

    private static ClipboardManager clipboard(ConnectedEngine run) {
        // Taken from the terminal's own context, so the test reads and sets the clipboard the app
        // uses.
        return (ClipboardManager) run.window().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
