// Stand-in bulletin-board host for the app's local runs and tests; not part of the app.
// HTTP side on 127.0.0.1: GET /image.png serves a PNG drawn at start, anything else is 404.
package tw.wellania.bbsclientfree.bbs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

final class WebSide {
    private WebSide() {
    }

    static void start(InetAddress loopback, int port) throws IOException {
        byte[] png = drawPng();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 16);
        server.createContext("/", exchange -> {
            try (exchange) {
                boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().equals("/image.png");
                byte[] body = found ? png : "404 not found\n".getBytes(StandardCharsets.US_ASCII);
                exchange.getResponseHeaders().set("Content-Type", found ? "image/png" : "text/plain");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                log(exchange, found ? 200 : 404, body.length);
            }
        });
        server.start();
    }

    private static void log(HttpExchange exchange, int status, int length) {
        Host.log("http " + exchange.getLocalAddress().getPort() + ": " + exchange.getRequestMethod() + " "
            + exchange.getRequestURI() + " from " + exchange.getRemoteAddress() + " -> " + status + " (" + length + " bytes)");
    }

    /** A 160x64 picture: a dark panel, an orange disc and the word BBS. */
    private static byte[] drawPng() throws IOException {
        BufferedImage image = new BufferedImage(160, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x20, 0x30, 0x60));
        g.fillRect(0, 0, 160, 64);
        g.setColor(new Color(0xF0, 0x90, 0x20));
        g.fillOval(8, 8, 48, 48);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("BBS", 70, 43);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
