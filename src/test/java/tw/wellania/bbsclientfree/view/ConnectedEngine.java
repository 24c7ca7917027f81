package tw.wellania.bbsclientfree.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;


import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Engine on the test's 800x480 screen, loaded to the desktop and ring menu as in EngineStartTest,
 * and its first connection opened from the ring menu against a loopback host of the test's own.
 * Touches go through the activity; {@link #frame()} draws the screen once, as a phone does after
 * each invalidate (the views handle their queued touches while drawing).
 */
public final class ConnectedEngine implements AutoCloseable {
    public final Engine engine;
    public final SystemView view;
    private final EngineDriver driver;
    private final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ServerSocket server;
    private volatile Socket peer;

    private ConnectedEngine() throws Exception {
        driver = EngineDriver.start();
        engine = driver.engine;
        view = driver.view;
    }

    /** Starts Engine and connects its first connection; the host sends text (in Big5). */
    public static ConnectedEngine connect(String text) throws Exception {
        ConnectedEngine run = new ConnectedEngine();
        run.open(text);
        return run;
    }

    private void open(String text) throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread host = new Thread(() -> {
            try {
                peer = server.accept();
                InputStream in = peer.getInputStream();
                int b;
                while ((b = in.read()) != -1) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (Exception e) {
                // closed by close()
            }
        });
        host.setDaemon(true);
        host.start();
        engine.getSession().getConnectionList().get(0).serverPort = String.valueOf(server.getLocalPort());

        // the right arrow slides the ring in, turned to the first connection
        driver.showMenu();
        driver.turnTo(engine.getSession().getConnectionList().get(0).name);
        tap(400, 300);
        TerminalView window = window();
        runUntil(() -> window.getState() == 1 && peer != null && view.getListDrawFlag().get(3), "the connection");
        peer.getOutputStream().write(text.getBytes(Charset.forName(window.getEncoding())));
        peer.getOutputStream().flush();
        runUntil(() -> !window.isProcessing() && cellOf(text.trim()) != null, "the host's text on screen");
    }

    public TerminalView window() {
        return view.getCurrentWindow();
    }

    /** The screen cell (column 1-80, row 1-24) where the text starts, or null. */
    public Point cellOf(String text) {
        List<List<TerminalView.Cell>> rows = window().getListDrawCellBuffer();
        for (int i = 1; rows != null && i < rows.size() && i <= 24; i++) {
            StringBuilder line = new StringBuilder();
            for (int j = 1; j < rows.get(i).size(); j++) {
                String cell = rows.get(i).get(j).getText();
                line.append(cell == null || cell.isEmpty() ? " " : cell);
            }
            if (line.indexOf(text) >= 0) {
                return new Point(line.indexOf(text) + 1, i);
            }
        }
        return null;
    }

    /** The centre of a screen cell, unzoomed. */
    public PointF centreOf(int column, int row) {
        TextPreview.Window text = window().getWindowText();
        return new PointF(text.getOffsetX() + (column - 0.5f) * text.getColumnWidth(),
                text.getOffsetY() + (row - 0.5f) * text.getRowHeight());
    }

    /** What the host has received so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void waitReceived(int count) throws InterruptedException {
        runUntil(() -> received().length >= count, count + " bytes at the host");
    }

    /** Draws the screen once; the views handle one queued touch per draw. */
    public void frame() {
        view.draw(new Canvas(screen));
    }

    public Bitmap screen() {
        return screen;
    }

    public long touch(int action, float x, float y, long downTime) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(action == MotionEvent.ACTION_DOWN ? now : downTime, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        engine.dispatchTouchEvent(event);
        event.recycle();
        return action == MotionEvent.ACTION_DOWN ? now : downTime;
    }

    public void tap(float x, float y) {
        long down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_UP, x, y, down);
    }

    /** Real time passes while the main looper runs. */
    public void pass(long ms) throws InterruptedException {
        long[] start = {System.nanoTime()};
        runUntil(() -> System.nanoTime() - start[0] >= ms * 1_000_000L, ms + " ms");
    }

    /** Real time passes while the main looper runs, until done or an error shows (20 s at most). */
    public void runUntil(BooleanSupplier done, String what) throws InterruptedException {
        long start = System.nanoTime();
        long advanced = 0;
        while (!done.getAsBoolean()) {
            assertFalse("SystemView error while waiting for " + what + ": " + view.getErrorMsg(), view.isError());
            if (advanced > 20_000) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
            long elapsed = (System.nanoTime() - start) / 1_000_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - advanced));
            advanced = elapsed;
        }
    }

    @Override
    public void close() throws Exception {
        driver.stop();
        if (peer != null) {
            peer.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
