package tw.wellania.bbsclientfree.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import tw.wellania.bbsclientfree.view.main.system.window.image.ImageWindow;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Links on the terminal: a loopback telnet host shows two links on row 3 (an image the test's HTTP
 * server serves, and one it answers with 404); the app is started, the ring menu opens a connection
 * entry pointed at that host, and the links are tapped as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LinkTapTest {
    private static final int IMAGE_COLOR = 0xFF20A040;
    // first columns of the two links on row 3
    private static final int IMAGE_COLUMN = 2;
    private static final int MISSING_COLUMN = 42;

    private HttpServer http;
    private ServerSocket telnet;
    private volatile Socket session;
    private byte[] png;
    private String imageUrl;
    private String missingUrl;
    private EngineDriver app;
    private Engine engine;
    private SystemView view;

    @Before
    public void startHostsAndOpenTheTerminal() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(IMAGE_COLOR);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
        http.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            byte[] body = found ? png : "not found".getBytes("US-ASCII");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        imageUrl = base + "/image.png";
        missingUrl = base + "/missing.png";

        telnet = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread host = new Thread(() -> {
            try {
                session = telnet.accept();
                StringBuilder row = new StringBuilder(" " + imageUrl);
                while (row.length() < MISSING_COLUMN - 1) {
                    row.append(' ');
                }
                row.append(missingUrl).append(' ');
                session.getOutputStream().write(("\r\n\r\n" + row + "\r\n").getBytes("US-ASCII"));
                session.getOutputStream().flush();
            } catch (Exception e) {
                // the test fails on its own when the screen never shows
            }
        });
        host.setDaemon(true);
        host.start();

        app = EngineDriver.start();
        engine = app.engine;
        view = app.view;
        for (MainView.WindowData.WindowConfig entry : engine.getSession().getConnectionList()) {
            entry.serverPort = String.valueOf(telnet.getLocalPort());
        }

        // the right arrow opens the ring, turned to a connection entry; a tap on it connects it
        app.showMenu();
        app.turnTo("Local BBS");
        app.tap(400, 290);
        app.until(() -> terminalShowing() && null != session, "the terminal");
        app.pass(300);
    }

    @After
    public void stop() throws Exception {
        if (null != app) {
            app.stop();
        }
        if (null != session) {
            session.close();
        }
        telnet.close();
        http.stop(0);
    }

    /** Job 1: a tap on a link opens the panel; its close icon closes it. */
    @Test
    public void tapOnALinkOpensThePanelAndTheCloseIconClosesIt() throws Exception {
        tapLink(IMAGE_COLUMN, imageUrl);
        assertTrue("panel active", window().getWindowPanel().isActive());
        assertTrue("panel drawn (layer 9)", view.getListDrawFlag().get(9));

        // the close icon: a text-size square in the bottom-right corner, inset by the margin
        TextPreview.Setting setting = view.getSystemText().getSetting();
        float half = setting.getTextPaint().getTextSize() / 2.0f;
        app.tap(view.scaleX(800) - setting.getSpacingX() - half, view.getHeight() - setting.getSpacingX() - half);

        assertFalse("panel closed", window().getWindowPanel().isActive());
        assertFalse(view.getListDrawFlag().get(9));
        assertFalse(view.getListTouchFlag().get(9));
        assertTrue("the terminal takes touches again", view.getListTouchFlag().get(3));
    }

    /**
     * Job 2: the left half shows the image. Download asks for the storage permission with request
     * code 1; on a grant Engine replays the press, which saves the served file to the pictures
     * folder; on a denial Engine releases back, which returns to the terminal.
     */
    @Test
    public void leftHalfShowsTheImageAndDownloadSavesItOnceThePermissionIsGranted() throws Exception {
        ImageWindow image = openImage(imageUrl);
        for (int frames = 0; app.pass(10).getPixel(400, 240) != IMAGE_COLOR; frames++) {
            assertTrue("the image shows", frames < 500);
        }
        assertTrue(image.isDisplaying());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "image.png");

        touch(MotionEvent.ACTION_DOWN, image.getDownloadDstRect());
        ShadowActivity.PermissionsRequest request = shadowOf(engine).getLastRequestedPermission();
        assertNotNull("permission asked", request);
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse("nothing saved yet", saved.exists());

        shadowOf(engine.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        engine.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals("the served file, unchanged", png, Files.readAllBytes(saved.toPath()));

        engine.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTerminalBack(image);
    }

    /** Job 3: the right half starts an ACTION_VIEW intent for the link. */
    @Test
    public void rightHalfOpensTheLinkInAnotherApp() throws Exception {
        tapLink(IMAGE_COLUMN, imageUrl);
        app.tap(480, 240);

        Intent intent = shadowOf(engine).getNextStartedActivity();
        assertNotNull("an activity started", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(imageUrl, intent.getDataString());
        assertFalse("panel closed", window().getWindowPanel().isActive());
        assertNull("no image window", window().getWindowImage());
    }

    /**
     * Job 4: an image the host answers with 404 shows an error, back still closes the window, and
     * the terminal takes taps again (its other link opens the panel).
     */
    @Test
    public void anImageThatCannotBeFetchedLeavesTheWindowClosableByBack() throws Exception {
        ImageWindow image = openImage(missingUrl);
        app.until(() -> view.getSystemMessage().isActive(), "the error message");
        Bitmap screen = app.pass(10);
        assertEquals("no picture, the window's background", 0xff3c3c3c, screen.getPixel(400, 100));
        int band = screen.getPixel(5, 240);
        assertTrue("the red error band over the window", Color.red(band) > 0x80 && Color.green(band) < 0x60);

        back(image);
        tapLink(IMAGE_COLUMN, imageUrl);
    }

    private TerminalView window() {
        return view.getCurrentWindow();
    }

    private boolean terminalShowing() {
        TerminalView window = window();
        return null != window && window.isActive() && window.getState() == 1
                && view.getListDrawFlag().get(3) && view.getListTouchFlag().get(3);
    }

    /** Taps the middle of the link that starts at column on row 3; the panel opens with it. */
    private void tapLink(int column, String url) throws Exception {
        TextPreview.Window cells = view.getSystemText().getTextWindow();
        app.tap(cells.getOffsetX() + (column - 1 + url.length() / 2.0f) * cells.getColumnWidth(),
                cells.getOffsetY() + 2.5f * cells.getRowHeight());
        app.until(() -> null != window().getWindowPanel() && window().getWindowPanel().isActive(), "the panel");
        assertTrue("panel takes touches (layer 9)", view.getListTouchFlag().get(9));
    }

    /** Opens the link's panel and its left half, the image window. */
    private ImageWindow openImage(String url) throws Exception {
        tapLink(url.equals(imageUrl) ? IMAGE_COLUMN : MISSING_COLUMN, url);
        app.tap(320, 240);
        ImageWindow image = window().getWindowImage();
        assertNotNull("image window handed over", image);
        assertTrue("image window drawn and touched (layer 7)",
                view.getListDrawFlag().get(7) && view.getListTouchFlag().get(7));
        assertFalse("panel gone", view.getListDrawFlag().get(9));
        return image;
    }

    private void back(ImageWindow image) throws Exception {
        touch(MotionEvent.ACTION_DOWN, image.getBackDstRect());
        touch(MotionEvent.ACTION_UP, image.getBackDstRect());
        assertTerminalBack(image);
    }

    private void assertTerminalBack(ImageWindow image) throws Exception {
        assertFalse(image.isActive());
        assertFalse(image.isDisplaying());
        assertNull(window().getWindowImage());
        assertFalse(view.getListDrawFlag().get(7));
        assertFalse(view.getListTouchFlag().get(7));
        app.pass(100);
        assertTrue("the terminal shows and takes touches", terminalShowing());
    }

    private void touch(int action, Rect rect) throws Exception {
        long now = SystemClock.uptimeMillis();
        engine.dispatchTouchEvent(MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0));
        app.pass(20);
    }
}
