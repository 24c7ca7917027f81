// Stand-in bulletin-board host for the app's local runs and tests; not part of the app.
// SSH side: Apache MINA SSHD on 127.0.0.1, user accepted through the "none" method (the app
// gives JSch no password or key), shell channel driven by the shared BbsSession.
package tw.wellania.bbsclientfree.bbs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthNone;
import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

final class SshSide {
    private SshSide() {
    }

    static void start(InetAddress loopback, int port, int httpPort) throws IOException {
        Path hostKey = Path.of(System.getProperty("bbs.hostKey", "target/bbs-host-key"));
        Files.createDirectories(hostKey.toAbsolutePath().getParent());
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(loopback.getHostAddress());
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        server.setUserAuthFactories(List.of(new UserAuthNoneFactory() {
            @Override
            public UserAuthNone createUserAuth(ServerSession session) {
                return new UserAuthNone() {
                    @Override
                    public Boolean doAuth(Buffer buffer, boolean init) {
                        boolean ok = Host.SSH_USER.equals(getUsername());
                        Host.log("auth " + port + ": user " + getUsername() + " by none " + (ok ? "accepted" : "rejected"));
                        return ok;
                    }
                };
            }
        }));
        server.setShellFactory(channel -> new Shell(String.valueOf(port), httpPort));
        server.start();
    }

    /** The shell channel: a BbsSession without telnet negotiation, on its own thread. */
    private static final class Shell implements Command {
        private final String label;
        private final int httpPort;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        Shell(String label, int httpPort) {
            this.label = label;
            this.httpPort = httpPort;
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
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            Host.log("open " + label + ": shell for " + channel.getSession().getUsername() + ", TERM=" + env.getEnv().get("TERM"));
            new Thread(() -> {
                try {
                    new BbsSession(label, in, out, false, httpPort).run();
                } catch (IOException e) {
                    Host.log("error " + label + ": " + e);
                }
                Host.log("close " + label + ": shell");
                exit.onExit(0);
            }, "ssh-shell").start();
        }

        @Override
        public void destroy(ChannelSession channel) throws IOException {
            in.close();
        }
    }
}
