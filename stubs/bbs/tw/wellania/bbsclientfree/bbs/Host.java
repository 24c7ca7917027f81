// Stand-in bulletin-board host for the app's local runs and tests; not part of the app.
// Serves telnet, SSH and HTTP on 127.0.0.1 only and runs until killed.
package tw.wellania.bbsclientfree.bbs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/** Entry point: {@code Host [telnetPort] [sshPort] [httpPort]}, defaults 2323, 22, 8080. */
public final class Host {
    static final String ACCOUNT = System.getProperty("bbs.account", "guest");
    static final String PASSWORD = System.getProperty("bbs.password", "guest");
    static final String SSH_USER = System.getProperty("bbs.sshUser", "guest");
    static final Charset ENCODING = Charset.forName(System.getProperty("bbs.encoding", "Big5"));

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int telnetPort = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
        int sshPort = args.length > 1 ? Integer.parseInt(args[1]) : 22;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        WebSide.start(loopback, httpPort);
        SshSide.start(loopback, sshPort, httpPort);
        try (ServerSocket server = new ServerSocket(telnetPort, 16, loopback)) {
            log("host: telnet 127.0.0.1:" + telnetPort + ", ssh 127.0.0.1:" + sshPort + " (user " + SSH_USER
                + "), http 127.0.0.1:" + httpPort + ", account " + ACCOUNT + ", encoding " + ENCODING.name());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serveTelnet(socket, telnetPort, httpPort), "telnet-" + socket.getPort()).start();
            }
        }
    }

    private static void serveTelnet(Socket socket, int port, int httpPort) {
        String label = String.valueOf(port);
        log("open " + label + ": " + socket.getRemoteSocketAddress());
        try (socket) {
            socket.setTcpNoDelay(true);
            new BbsSession(label, socket.getInputStream(), socket.getOutputStream(), true, httpPort).run();
        } catch (IOException e) {
            log("error " + label + ": " + e);
        }
        log("close " + label + ": " + socket.getRemoteSocketAddress());
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Hex bytes, then the same bytes as text with non-printable ones shown as dots. */
    static String dump(byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int b = bytes[i] & 0xFF;
            hex.append(String.format("%02x ", b));
            text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return hex + "| " + text;
    }
}
