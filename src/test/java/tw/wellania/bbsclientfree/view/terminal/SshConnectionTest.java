/*
 * Starts the app through EngineDriver and points the second list window at 127.0.0.1. Most tests
 * then start a MINA SSHD server whose shell command and session listener are one Shell object.
 * Shell records the login user, every byte the app writes on the channel, and when the channel and
 * the session end. Tests push host output with Shell.send and wait with driver.until on the screen
 * text, the received bytes or those flags. The no-server test taps the icon before any server
 * exists and starts one only for the second try. close() stops the server before the driver.
 */
package tw.wellania.bbsclientfree.view.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;

/**
 * The jobs of an SSH connection, run as a user runs them on the 800x480 screen: the ring's
 * "Local BBS (SSH)" entry (port 22, sshUser guest) connects through JSch to an Apache MINA SSHD
 * server of the test's own on 127.0.0.1:22, which accepts the user by the "none" method and
 * serves a shell channel; port 22 is fixed, since ClientThread uses SSH for it only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SshConnectionTest {
    private EngineDriver driver;
    private TerminalView window;
    private SshServer server;
    /**
     * One object serves as both shell command and session listener, so a single instance sees the
     * user, the channel's streams and the session's end.
     */
    private final Shell shell = new Shell();

    @Before
    public void start() throws Exception {
        driver = EngineDriver.start();
        // Only the host of list window 1 is changed; its port is left as configured, and its state
        // and screen are what the tests check.
        window = driver.view.getListWindow().get(1);
        window.getWindowConfig().serverIpAddress = "127.0.0.1";
    }

    /** The test's SSH server on 127.0.0.1:22. */
    private void serve() throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(22);
        // The host key is generated at start, the "none" factory lets the user in without a
        // password, and every shell channel gets the same Shell.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setUserAuthFactories(List.of(UserAuthNoneFactory.INSTANCE));
        server.setShellFactory(channel -> shell);
        server.addSessionListener(shell);
        server.start();
    }

    @After
    public void close() throws Exception {
        if (server != null) {
            server.stop(true);
        }
        driver.stop();
    }

    private SystemMenuView menu() {
        return driver.view.getSystemMenu();
    }

    /** Right arrow, the ring turned to the entry, its centre icon; the shell channel opens. */
    private void connect() throws Exception {
        serve();
        driver.showMenu();
        driver.turnTo("Local BBS (SSH)");
        driver.tap(400, 300);
        // Waits for shell.out too, since Shell.send writes to it and it is set only when the
        // channel opens.
        driver.until(() -> window.getState() == 1 && shell.out != null && driver.view.getListDrawFlag().get(3),
                "the shell channel");
    }

    /** The text of the 24 screen rows. */
    private String screen() {
        StringBuilder text = new StringBuilder();
        List<List<TerminalView.Cell>> rows = window.getListDrawCellBuffer();
        // Null before the first draw, in which case the text is empty. Row 0 and column 0 are
        // skipped, so rows 1 to 24 are read from column 1.
        for (int i = 1; rows != null && i <= 24; i++) {
            for (int j = 1; j < rows.get(i).size(); j++) {
                text.append(rows.get(i).get(j).getText());
            }
            text.append('\n');
        }
        return text.toString();
    }

    private String message() throws Exception {
        // The system message keeps its text in a private field named "text", read here by
        // reflection.
        java.lang.reflect.Field text = driver.view.getSystemMessage().getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(driver.view.getSystemMessage());
    }

    @Test
    public void centreIconConnectsOverSshAndShowsTheHostScreen() throws Exception {
        connect();
        assertEquals("guest", shell.user);
        // Clears the screen and homes the cursor, writes a line, then moves to row 3, column 3.
        // Shell.send encodes it in Big5.
        shell.send("\u001b[2J\u001b[H\u672c\u5730 BBS\u001b[3;3Hover SSH");
        driver.until(() -> screen().contains("over SSH"), "the host's screen");
        assertTrue(screen().contains("\u672c\u5730 BBS"));
        assertFalse("the menu is off", driver.view.getListDrawFlag().get(2));
    }

    @Test
    public void autoLoginAndTypingGoOverTheChannel() throws Exception {
        connect();
        shell.send("login: ");
        // The "login: " prompt makes the app send "guest" plus CRLF twice, the account and the
        // password.
        driver.until(() -> shell.received().equals("guest\r\nguest\r\n"), "the credentials");
        assertTrue(window.isLogin());
        driver.tap(400, 443);
        ImeView ime = driver.view.getSystemIME();
        // A keyboard top of 260 is the until condition's mark that the keyboard is in place. The
        // taps below are q at (93, 328) and Enter at (614, 370), the same spots as in the telnet
        // key table.
        driver.until(() -> ime.getAlphanumeric().getNormalDstRect().top == 260, "the keyboard");
        driver.tap(93, 328);
        driver.tap(614, 370);
        driver.until(() -> shell.received().equals("guest\r\nguest\r\nq\r\n"), "q and Enter");
    }

    @Test
    public void statusBadgeClosesChannelAndSession() throws Exception {
        connect();
        // Taken before the disconnect, because afterwards getSession returns null, as asserted
        // below.
        Session session = window.getClientThread().getSession();
        Channel channel = window.getClientThread().getChannel();
        driver.back();
        driver.until(() -> menu().getActive(), "the menu");
        driver.tap(616, 240);
        driver.until(() -> shell.channelClosed && shell.sessionClosed, "the host to see channel and session end");
        driver.until(() -> window.getState() == 0, "the disconnect");
        assertTrue(channel.isClosed());
        assertFalse(session.isConnected());
        assertNull(window.getClientThread().getSession());
        assertEquals("Connection is closed", message());
    }

    @Test
    public void noServerShowsBadConnectionAndTheMenuStaysUsable() throws Exception {
        driver.showMenu();
        driver.turnTo("Local BBS (SSH)");
        driver.tap(400, 300);
        // With nothing listening on port 22, the window returns to state 0, the menu comes back
        // and the message reads "Bad connection".
        driver.until(() -> window.getState() == 0 && menu().getActive(), "the menu back");
        assertEquals("Bad connection", message());
        serve();
        driver.tap(400, 300);
        driver.until(() -> window.getState() == 1 && shell.out != null, "the second try");
    }

    /** The shell channel: records what the app sends and what ends. */
    private static final class Shell implements Command, SessionListener {
        /**
         * Guarded by its own monitor, because the reader thread writes it while the test thread
         * reads it in received().
         */
        private final ByteArrayOutputStream got = new ByteArrayOutputStream();
        private InputStream in;
        /**
         * Volatile because SSHD's threads write these fields and the test thread polls them in
         * driver.until.
         */
        private volatile OutputStream out;
        private volatile String user;
        private volatile boolean channelClosed;
        private volatile boolean sessionClosed;

        void send(String text) throws IOException {
            out.write(text.getBytes("Big5"));
            out.flush();
        }

        String received() {
            synchronized (got) {
                // Decoded in the platform's default charset, which is enough for the ASCII the
                // tests expect.
                return new String(got.toByteArray());
            }
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            user = channel.getSession().getUsername();
            // Copies the channel's input byte by byte until end of stream or an IOException. As a
            // daemon thread it does not hold the JVM open.
            Thread reader = new Thread(() -> {
                try {
                    for (int b; (b = in.read()) != -1; ) {
                        synchronized (got) {
                            got.write(b);
                        }
                    }
                } catch (IOException e) {
                    // the channel ends
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void destroy(ChannelSession channel) {
            // Called by SSHD when the shell channel is torn down.
            channelClosed = true;
        }

        @Override
        public void sessionClosed(org.apache.sshd.common.session.Session session) {
            sessionClosed = true;
        }
    }
}
