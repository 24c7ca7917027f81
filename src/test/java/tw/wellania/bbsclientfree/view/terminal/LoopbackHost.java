package tw.wellania.bbsclientfree.view.terminal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;

/**
 * The far end of a telnet connection in tests: a server on 127.0.0.1 at an ephemeral port that a
 * connection entry's config is pointed at, and helpers to read a TerminalView's screen.
 */
final class LoopbackHost implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
    private Socket peer;

    LoopbackHost(MainView.WindowData.WindowConfig config, String encoding) throws IOException {
        // An app that never dials ends accept() with a SocketTimeoutException after 10 s, not a
        // hung test.
        server.setSoTimeout(10_000);
        // The app is pointed at the port here, so a host must be made before the entry is tapped.
        config.serverPort = String.valueOf(server.getLocalPort());
        config.encoding = encoding;
    }

    /** Takes the next connection from the app. */
    LoopbackHost accept() throws IOException {
        peer = server.accept();
        // Small replies go out at once instead of being held to be merged.
        peer.setTcpNoDelay(true);
        // Bounds read() and readFully() at 5 s unless drain() or ends() set another timeout.
        peer.setSoTimeout(5_000);
        return this;
    }

    void send(String text, String encoding) throws IOException {
        send(text.getBytes(encoding));
    }

    void send(byte[] bytes) throws IOException {
        peer.getOutputStream().write(bytes);
        peer.getOutputStream().flush();
    }

    /** Exactly n bytes from the app. */
    byte[] read(int n) throws IOException {
        byte[] bytes = new byte[n];
        // Blocks until all n bytes arrive. It throws EOFException if the app closes first, or
        // SocketTimeoutException after the read timeout.
        new DataInputStream(peer.getInputStream()).readFully(bytes);
        return bytes;
    }

    /** How many bytes from the app wait to be read. */
    int available() {
        try {
            return peer.getInputStream().available();
        } catch (IOException e) {
            // -1 means the stream could not be asked; it is never a count.
            return -1;
        }
    }

    /** Whatever the app sends until it is quiet for ms or closes the connection. */
    byte[] drain(int ms) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        peer.setSoTimeout(ms);
        try {
            for (int b; (b = peer.getInputStream().read()) != -1; ) {
                got.write(b);
            }
        } catch (SocketTimeoutException e) {
            // quiet for ms
        } finally {
            // Restored even when the read ends by timeout or error, so later reads wait 5 s again.
            peer.setSoTimeout(5_000);
        }
        return got.toByteArray();
    }

    /** Whether the app closes the connection within ms (what it sends first is skipped). */
    boolean ends(int ms) throws IOException {
        peer.setSoTimeout(ms);
        try {
            // read() gives -1 only once the app has closed its side.
            while (peer.getInputStream().read() != -1) {
                // skipped
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /** Ends the connection from the host's side. */
    void hangUp() throws IOException {
        peer.close();
    }

    @Override
    public void close() throws IOException {
        if (peer != null) {
            peer.close();
        }
        server.close();
    }

    /**
     * Row r (1-24) of what the window last drew, blanks as spaces, a double-byte character taking
     * its two columns, trailing blanks cut.
     */
    static String row(TerminalView window, int r) {
        List<List<TerminalView.Cell>> screen = window.getListDrawCellBuffer();
        // Null before the window's first draw.
        if (screen == null) {
            return "";
        }
        StringBuilder line = new StringBuilder();
        for (int c = 1; c <= 80; c++) {
            TerminalView.Cell cell = screen.get(r).get(c);
            line.append(cell.getText().isEmpty() ? " " : cell.getText());
            if (cell.getByteLength() > 1) {
                c++;
            }
        }
        return line.toString().replaceAll(" +$", "");
    }

    /** Where the centre of the cell at row r, column c is drawn on the screen. */
    static int[] centre(TerminalView window, int r, int c) {
        TextPreview.Window grid = window.getWindowText();
        // Column c spans c-1 to c column widths from the offset. With offset 0 and width 10, c = 5
        // gives x = 45.
        return new int[] {(int) (grid.getOffsetX() + (c - 0.5f) * grid.getColumnWidth()),
                (int) (grid.getOffsetY() + (r - 0.5f) * grid.getRowHeight())};
    }

    /** The text and background colour of the cell at row r, column c. */
    static int[] colours(TerminalView window, int r, int c) {
        TerminalView.Cell cell = window.getListDrawCellBuffer().get(r).get(c);
        return new int[] {cell.getColors().get(cell.getColors().size() - 1),
                cell.getBackColors().get(cell.getBackColors().size() - 1)};
    }
}
