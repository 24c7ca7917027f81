package tw.wellania.bbsclientfree.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import tw.wellania.bbsclientfree.view.Engine;
import tw.wellania.bbsclientfree.view.system.SystemView;

/**
 * A stand-in for the phone: an 800x480 landscape screen at density 1 that runs the real Engine
 * activity and follows a script of touches, keys, waits and screenshots.
 *
 * <pre>mvn -q test -Dtest=Device -Ddevice.script=stubs/device/example.script</pre>
 *
 * Script steps, one a line ('#' comments and blank lines are skipped):
 * <pre>
 * wait MS                 let MS ms of real time pass while the main looper runs
 * tap X Y                 finger down, ~50 ms, finger up
 * press X Y MS            finger down, hold MS ms, finger up
 * drag X1 Y1 X2 Y2        finger down, 10 moves over ~200 ms, finger up
 * pinch X Y FROM TO       two fingers down on row Y centred at X, FROM apart; the second moves
 *                         10 times over ~200 ms until TO apart; they lift one after the other
 * back                    the Back key (down and up) through the activity
 * grant | deny            answer the activity's pending permission request
 * shot FILE               the screen as an 800x480 PNG (parent folders are made)
 * </pre>
 * After each step every activity the app started during it is printed: started: ACTION DATA.
 * Relative paths are taken from the project folder. Surefire leaves this class out of normal runs
 * (it excludes **&#47;Device.java); -Dtest=Device picks it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Device {
    static final int WIDTH = 800;
    static final int HEIGHT = 480;

    private Engine activity;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        String scriptName = System.getProperty("device.script");
        assertNotNull("no script: run with -Ddevice.script=FILE", scriptName);
        File script = file(scriptName);
        List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        System.out.println("script: " + script.getPath());

        List<String[]> steps = new ArrayList<>();
        List<Integer> lineNos = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            String problem = check(words);
            if (problem != null) {
                System.out.println("step: " + line);
                fail(script.getName() + ":" + (i + 1) + ": " + problem + ": " + line);
            }
            steps.add(words);
            lineNos.add(i + 1);
        }

        activity = Robolectric.buildActivity(Engine.class).setup().get();
        ExitTrap trap = ExitTrap.install();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            View content = activity.findViewById(android.R.id.content);
            int[] at = new int[2];
            content.getLocationInWindow(at);
            System.out.println("screen: " + content.getWidth() + "x" + content.getHeight()
                    + " at " + at[0] + "," + at[1] + ", density "
                    + activity.getResources().getDisplayMetrics().density);
            assertEquals("content view width", WIDTH, content.getWidth());
            assertEquals("content view height", HEIGHT, content.getHeight());

            for (int i = 0; i < steps.size(); i++) {
                System.out.println("step: " + String.join(" ", steps.get(i)));
                try {
                    step(steps.get(i));
                } catch (ExitTrap.Exited e) {
                    // reported below
                }
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("started: " + started.getAction() + " " + started.getDataString());
                }
                if (trap.status != null) {
                    System.out.println("app exit: the app called System.exit(" + trap.status
                            + ") during line " + lineNos.get(i) + "; the steps after it are skipped");
                    break;
                }
            }
        } finally {
            trap.remove();
            report();
            stopTimer(activity);
        }
    }

    /** Returns what is wrong with a step, or null. */
    private static String check(String[] w) {
        int numbers;
        switch (w[0]) {
            case "wait": numbers = 1; break;
            case "tap": numbers = 2; break;
            case "press": numbers = 3; break;
            case "drag": case "pinch": numbers = 4; break;
            case "back": case "grant": case "deny": numbers = 0; break;
            case "shot":
                return w.length == 2 ? null : "shot takes one file name";
            default:
                return "unknown step";
        }
        if (w.length != numbers + 1) {
            return w[0] + " takes " + numbers + " numbers";
        }
        for (int i = 1; i < w.length; i++) {
            try {
                if (Float.parseFloat(w[i]) < 0) {
                    return "negative number";
                }
            } catch (NumberFormatException e) {
                return "not a number: " + w[i];
            }
        }
        return null;
    }

    private void step(String[] w) throws Exception {
        switch (w[0]) {
            case "wait":
                pass(Math.round(Double.parseDouble(w[1])));
                break;
            case "tap": {
                float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                long down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
                pass(50);
                touch(MotionEvent.ACTION_UP, x, y, down);
                pass(10);
                break;
            }
            case "press": {
                float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                long down = touch(MotionEvent.ACTION_DOWN, x, y, 0);
                pass(Math.round(Double.parseDouble(w[3])));
                touch(MotionEvent.ACTION_UP, x, y, down);
                pass(10);
                break;
            }
            case "drag": {
                float x1 = Float.parseFloat(w[1]), y1 = Float.parseFloat(w[2]);
                float x2 = Float.parseFloat(w[3]), y2 = Float.parseFloat(w[4]);
                long down = touch(MotionEvent.ACTION_DOWN, x1, y1, 0);
                for (int i = 1; i <= 10; i++) {
                    pass(20);
                    touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, down);
                }
                touch(MotionEvent.ACTION_UP, x2, y2, down);
                pass(10);
                break;
            }
            case "pinch": {
                float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
                float from = Float.parseFloat(w[3]), to = Float.parseFloat(w[4]), left = x - from / 2;
                int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                long down = touch(MotionEvent.ACTION_DOWN, left, y, 0);
                pass(20);
                fingers(MotionEvent.ACTION_POINTER_DOWN | second, y, down, left, left + from);
                for (int i = 1; i <= 10; i++) {
                    pass(20);
                    fingers(MotionEvent.ACTION_MOVE, y, down, left, left + from + (to - from) * i / 10);
                }
                pass(20);
                fingers(MotionEvent.ACTION_POINTER_UP | second, y, down, left, left + to);
                pass(20);
                touch(MotionEvent.ACTION_UP, left, y, down);
                pass(10);
                break;
            }
            case "back":
                // This KeyEvent constructor leaves the down and event times at 0, while a Back
                // press on a phone carries the uptime of the press.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                pass(20);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                pass(10);
                break;
            case "grant":
            case "deny":
                answer(w[0].equals("grant"));
                break;
            case "shot":
                shot(file(w[1]));
                break;
            default:
                fail("unknown step: " + String.join(" ", w));
        }
    }

    /**
     * Real time passes while the main looper runs; its clock follows the real one. The screen is
     * drawn after every slice, as a phone draws its frames: the keyboards take their queued
     * touches while they draw.
     */
    private void pass(long ms) throws InterruptedException {
        long start = System.nanoTime();
        long advanced = 0;
        do {
            Thread.sleep(10);
            long elapsed = (System.nanoTime() - start) / 1_000_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - advanced));
            advanced = elapsed;
            activity.getWindow().getDecorView().draw(frame);
        } while (advanced < ms);
    }

    /** Sends one touch to the activity's window; returns the gesture's down time. */
    private long touch(int action, float x, float y, long downTime) {
        return fingers(action, y, downTime, x);
    }

    /** Sends one touch with a finger at each x on row y. */
    private long fingers(int action, float y, long downTime, float... xs) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = event(downTime, action, y, xs);
        try {
            activity.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
        return downTime;
    }

    /** A touchscreen event, now, with a finger (pointer id 0, 1, ...) at each x on row y. */
    public static MotionEvent event(long downTime, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each finger reports pressure 1 and size 1, and the event has device id 0, precision 1
        // and no meta or button state. On a phone these values come from the touchscreen.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.length, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void answer(boolean grant) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            fail((grant ? "grant" : "deny") + ": the app has no permission request pending");
        }
        answered = request;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        // Every permission in the request gets the same answer, while the phone's dialog can grant
        // some permissions of a request and deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permissions);
        }
        System.out.println((grant ? "granted" : "denied") + " request " + request.requestCode
                + ": " + Arrays.toString(permissions));
        // The result comes back the way the system's permission dialog sends it, through
        // Activity.dispatchActivityResult: that also clears the activity's "request in progress"
        // mark (without it a second requestPermissions is refused at once with empty arrays)
        // and then calls onRequestPermissionsResult(code, permissions, results).
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        pass(10);
    }

    private void shot(File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // Only this window's view tree is drawn into a software bitmap. Dialogs and popups in
        // their own windows, and the system bars, are not in the picture, unlike a phone's
        // screenshot.
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmap.recycle();
        System.out.println("shot: " + png.getPath());
    }

    private void report() {
        SystemView view = activity.getSession() == null ? null : activity.getSession().getSystemView();
        if (view == null) {
            System.out.println("error: no SystemView");
        } else if (view.isError()) {
            System.out.println("error: " + view.getErrorMsg());
        } else {
            System.out.println("no error");
            if (view.getErrorMsg() != null) {
                System.out.println("(the error flag is off, but the SystemView holds a message: "
                        + view.getErrorMsg() + ")");
            }
        }
    }

    /** Relative paths are taken from the project folder (surefire's basedir). */
    private static File file(String name) {
        File file = new File(name);
        String base = System.getProperty("basedir");
        return file.isAbsolute() || base == null ? file : new File(base, name);
    }

    /** Stops Engine's Timer thread so that it does not outlive this test in the forked JVM. */
    static void stopTimer(Object engine) throws IllegalAccessException {
        if (engine == null) {
            return;
        }
        for (Field field : engine.getClass().getDeclaredFields()) {
            if (java.util.Timer.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                java.util.Timer timer = (java.util.Timer) field.get(engine);
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * The app leaves through System.exit(0) (Back on the system menu, the Exit entry); on the phone
     * that closes the app, here it would end the test JVM. While the script runs, System.exit
     * throws {@link Exited} instead, so the run can report and finish.
     */
    static final class ExitTrap extends SecurityManager {
        static final class Exited extends SecurityException {
            final int status;

            Exited(int status) {
                super("System.exit(" + status + ")");
                this.status = status;
            }
        }

        private final SecurityManager previous = System.getSecurityManager();
        private boolean installed;
        volatile Integer status;

        static ExitTrap install() {
            ExitTrap trap = new ExitTrap();
            try {
                System.setSecurityManager(trap);
                trap.installed = true;
            } catch (UnsupportedOperationException e) {
                System.out.println("(System.exit is not trapped: " + e.getMessage() + ")");
            }
            return trap;
        }

        void remove() {
            if (installed) {
                System.setSecurityManager(previous);
            }
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new Exited(status);
        }

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }
    }
}
