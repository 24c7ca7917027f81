/*
 * Drives the input view of a connected terminal through ConnectedEngine. Taps on its arrows switch
 * it between the sight view (mode 2), the keyboard (mode 0) and the browse pad (mode 1). Presses
 * on the pad's keys must reach the loopback host as bytes. Each touch is followed by frame(),
 * because the views take one queued touch per draw.
 */
package tw.wellania.bbsclientfree.view.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.ConnectedEngine;

/**
 * The IME's arrows on a connected terminal: up to the keyboard, down to the sight view, left to
 * the browse pad and right again; the browse pad's keys go to the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BrowsePadTest {

    @Test
    public void arrowsSlideTheKeyboardAndTheBrowsePadSendsItsKeys() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("browse\r\n")) {
            ImeView ime = run.view.getSystemIME();
            assertEquals("the connection opens on the sight view", 2, ime.getMode());
            assertTrue("the IME is layer 5", run.view.getListDrawFlag().get(5));

            // The up arrow near the bottom edge raises the keyboard until its top is at 260, 220
            // px above the 480 px bottom.
            run.tap(400, 443);
            run.runUntil(() -> ime.getMode() == 0 && ime.getStateNo() == 6, "the keyboard to slide up");
            assertEquals(260, ime.getAlphanumeric().getNormalDstRect().top);
            // The down arrow, now above the raised keyboard, lowers it back to 480, just off
            // screen.
            run.tap(400, 223);
            run.runUntil(() -> ime.getMode() == 2 && ime.getStateNo() == 3, "the keyboard to slide down");
            assertEquals(480, ime.getAlphanumeric().getNormalDstRect().top);
            // The right arrow slides the pad in until its left edge is at 664, leaving the 136 px
            // width that x() scales to.
            run.tap(763, 380);
            run.runUntil(() -> ime.getMode() == 1 && ime.getStateNo() == 9, "the browse pad to slide in");
            assertEquals(664, ime.getBrowse().getNormalDstRect().left);

            // rows: y n Enter / Str1 Str2 Space / PgUp Up PgDn / Left Down Right
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 3; column++) {
                    // Down and up each get their own frame, so the pad takes the press and the
                    // release on separate draws.
                    long down = run.touch(MotionEvent.ACTION_DOWN, x(column), y(row), 0);
                    run.frame();
                    run.touch(MotionEvent.ACTION_UP, x(column), y(row), down);
                    run.frame();
                }
            }
            Charset big5 = Charset.forName("Big5");
            ByteArrayOutputStream keys = new ByteArrayOutputStream();
            // Enter sends CR LF, and Str1 and Str2 send the menu config's left and middle shortcut
            // keys in Big5. The last row's keys send VT escape sequences, such as ESC [ A for Up.
            keys.write(new byte[] {'y', 'n', 13, 10});
            keys.write(run.engine.getSession().getMenuConfig().leftShortcutKeys.getBytes(big5));
            keys.write(run.engine.getSession().getMenuConfig().middleShortcutKeys.getBytes(big5));
            keys.write(" \u001b[5~\u001b[A\u001b[6~\u001b[D\u001b[B\u001b[C".getBytes(big5));
            // The test waits until the host holds the expected count, then requires the same bytes
            // in the same order.
            run.waitReceived(keys.size());
            assertArrayEquals(keys.toByteArray(), run.received());

            // The left arrow, just left of the pad's 664 edge, slides the pad out to 800.
            run.tap(627, 380);
            run.runUntil(() -> ime.getMode() == 2 && ime.getStateNo() == 12, "the browse pad to slide out");
            assertEquals(800, ime.getBrowse().getNormalDstRect().left);
        }
    }

    /** A held key sends once, then from its 41st frame on once a frame. */
    @Test
    public void aHeldKeyRepeats() throws Exception {
        try (ConnectedEngine run = ConnectedEngine.connect("browse\r\n")) {
            ImeView ime = run.view.getSystemIME();
            run.tap(763, 380);
            run.runUntil(() -> ime.getMode() == 1, "the browse pad to slide in");
            // Column 1 of row 2 is Up.
            long down = run.touch(MotionEvent.ACTION_DOWN, x(1), y(2), 0);
            for (int frame = 0; frame < 45; frame++) {
                run.frame();
            }
            run.touch(MotionEvent.ACTION_UP, x(1), y(2), down);
            run.frame();
            run.frame();
            byte[] up = {0x1B, '[', 'A'};
            run.waitReceived(up.length * 6);
            // The extra 200 ms lets any further repeat arrive before the exact length check.
            run.pass(200);
            byte[] received = run.received();
            assertEquals("sent on the press and on frames 41 to 45", up.length * 6, received.length);
            for (int i = 0; i < received.length; i += up.length) {
                assertArrayEquals(up, Arrays.copyOfRange(received, i, i + up.length));
            }
        }
    }

    /** The centre of a key of the 3 x 4 pad (design units: 10 px margin, 80 px keys on 260 x 340). */
    private static float x(int column) {
        // Column 1 centres at 10 + 120 = 130 design units; 130 * 136 / 260 = 68 px, so x = 732.
        return 664 + (10 + 80 * (column + 0.5f)) * 136 / 260f;
    }

    private static float y(int row) {
        // Row 2 centres at 210 units; 210 * 178 / 340 ≈ 110 px, so y ≈ 412, within the pad's 302
        // to 480.
        return 302 + (10 + 80 * (row + 0.5f)) * 178 / 340f;
    }
}
