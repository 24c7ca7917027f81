// Stand-in bulletin-board host for the app's local runs and tests; not part of the app.
// One session (welcome screen, login, echoing main screen) over an InputStream/OutputStream
// pair, shared by the telnet and SSH sides.
package tw.wellania.bbsclientfree.bbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class BbsSession {
    private static final String CSI = "\u001b[";
    private static final int IAC = 255;

    private enum Stage { ACCOUNT, PASSWORD, MAIN }

    private final String label;
    private final InputStream in;
    private final OutputStream out;
    private final boolean telnet;
    private final int httpPort;
    private final boolean simplified = Host.ENCODING.name().equals("GB2312");
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private Stage stage = Stage.ACCOUNT;
    private String typedAccount = "";
    private int iacState; // 0 data, 1 after IAC, 2 after IAC verb, 3 inside SB, 4 IAC inside SB
    private int iacVerb;
    private int escState; // 0 data, 1 after ESC, 2 inside a CSI/SS3 key sequence
    private boolean afterCr;

    BbsSession(String label, InputStream in, OutputStream out, boolean telnet, int httpPort) {
        this.label = label;
        this.in = in;
        this.out = out;
        this.telnet = telnet;
        this.httpPort = httpPort;
    }

    /** Runs until the peer leaves, types {@code bye} or sends Ctrl-D. */
    void run() throws IOException {
        if (telnet) { // IAC WILL ECHO, IAC WILL SUPPRESS-GO-AHEAD, IAC DO NAWS
            out.write(new byte[] {(byte) IAC, (byte) 251, 1, (byte) IAC, (byte) 251, 3, (byte) IAC, (byte) 253, 31});
        }
        send(welcomeScreen());
        byte[] buffer = new byte[2048];
        for (int n; (n = in.read(buffer)) > 0; ) {
            Host.log("recv " + label + ": " + Host.dump(buffer, n));
            for (int i = 0; i < n; i++) {
                if (!accept(buffer[i] & 0xFF)) {
                    out.flush();
                    return;
                }
            }
            out.flush();
        }
        Host.log("eof " + label);
    }

    /** Handles one received byte; false ends the session. */
    private boolean accept(int b) throws IOException {
        if (iacState > 0 || b == IAC) {
            telnetCommand(b);
            return true;
        }
        if (escState == 1) { // a key sequence such as ESC [ A is skipped, never typed
            escState = b == '[' || b == 'O' ? 2 : 0;
            return true;
        }
        if (escState == 2) {
            escState = b >= 0x40 && b <= 0x7E ? 0 : 2;
            return true;
        }
        boolean crBefore = afterCr;
        afterCr = b == '\r';
        if (b == 0x04) {
            Host.log("bye " + label + ": Ctrl-D");
            return false;
        }
        if (b == '\r' || b == '\n' && !crBefore) {
            return enter();
        }
        if (b == 0x1B) {
            escState = 1;
        } else if (b == 0x08 || b == 0x7F) {
            backspace();
        } else if (b >= 0x20 && line.size() < 256) {
            line.write(b);
            if (stage != Stage.PASSWORD) {
                out.write(b);
            }
        }
        return true;
    }

    private void telnetCommand(int b) {
        switch (iacState) {
            case 0 -> iacState = 1;
            case 1 -> {
                // Option commands from the peer are logged and dropped with no reply. A client
                // request that is not an answer to the offers sent in run() therefore stays
                // unanswered, whereas a standard telnet peer answers each new request with an
                // accept or a refusal.
                if (b >= 251 && b <= 254) {
                    iacVerb = b;
                    iacState = 2;
                } else {
                    iacState = b == 250 ? 3 : 0;
                    if (b != 250) {
                        Host.log("iac " + label + ": IAC " + commandName(b) + " (skipped)");
                    }
                }
            }
            case 2 -> {
                Host.log("iac " + label + ": IAC " + commandName(iacVerb) + " " + b + " (skipped)");
                iacState = 0;
            }
            case 3 -> iacState = b == IAC ? 4 : 3;
            default -> {
                iacState = b == 240 ? 0 : 3;
                if (b == 240) {
                    Host.log("iac " + label + ": IAC SB ... IAC SE (skipped)");
                }
            }
        }
    }

    private static String commandName(int b) {
        return switch (b) {
            case 241 -> "NOP";
            case 244 -> "IP";
            case 246 -> "AYT";
            case 251 -> "WILL";
            case 252 -> "WONT";
            case 253 -> "DO";
            case 254 -> "DONT";
            case 255 -> "IAC";
            default -> String.valueOf(b);
        };
    }

    private void backspace() throws IOException {
        String text = new String(line.toByteArray(), Host.ENCODING);
        if (text.isEmpty()) {
            return;
        }
        char last = text.charAt(text.length() - 1);
        line.reset();
        line.write(text.substring(0, text.length() - 1).getBytes(Host.ENCODING));
        if (stage != Stage.PASSWORD) {
            send(last < 0x80 ? "\b \b" : "\b\b  \b\b");
        }
    }

    private boolean enter() throws IOException {
        String text = new String(line.toByteArray(), Host.ENCODING);
        line.reset();
        if (stage != Stage.PASSWORD && text.trim().equalsIgnoreCase("bye")) {
            send("\r\n" + zh("再見", "再见") + " Goodbye!\r\n");
            Host.log("bye " + label + ": line bye");
            return false;
        }
        switch (stage) {
            case ACCOUNT -> {
                typedAccount = text.trim();
                stage = typedAccount.isEmpty() ? Stage.ACCOUNT : Stage.PASSWORD;
                send(typedAccount.isEmpty() ? "\r\nlogin: " : "\r\npassword: ");
            }
            case PASSWORD -> {
                boolean ok = typedAccount.equals(Host.ACCOUNT) && text.equals(Host.PASSWORD);
                Host.log("login " + label + ": account " + typedAccount + (ok ? " accepted" : " rejected"));
                stage = ok ? Stage.MAIN : Stage.ACCOUNT;
                send(ok ? mainScreen() : "\r\n" + CSI + "1;31m" + zh("登入失敗", "登录失败")
                    + " Login incorrect." + CSI + "m\r\n\r\nlogin: ");
            }
            default -> send("\r\n> ");
        }
        return true;
    }

    private String welcomeScreen() {
        StringBuilder s = new StringBuilder();
        s.append(CSI).append("1;24r").append(CSI).append("2J").append(CSI).append("H");
        // Scroll region: six lines written into rows 12-15 leave lines 3 to 6 there.
        s.append(CSI).append("12;15r").append(CSI).append("15;1H");
        for (int i = 1; i <= 6; i++) {
            s.append(i > 1 ? "\r\n" : "").append(CSI).append("36m  ").append(zh("公告", "公告"))
                .append(" news ").append(i).append("/6, scrolled inside CSI 12;15 r").append(CSI).append("m");
        }
        s.append(CSI).append("1;24r");
        s.append(CSI).append("1;1H").append(CSI).append("1;33;44m")
            .append(pad(" " + zh("本地測試站", "本地测试站") + "  Local BBS stand-in")).append(CSI).append("m");
        s.append(CSI).append("3;3H").append(CSI).append("1;32m").append(zh("歡迎光臨", "欢迎光临"))
            .append(CSI).append("0;37m  Welcome to the local stand-in host.").append(CSI).append("m");
        s.append(CSI).append("5;3H").append(CSI).append("33;40m").append(zh("中文與", "中文与"))
            .append(" English, encoding ").append(Host.ENCODING.name()).append(CSI).append("m");
        // A box drawn with relative cursor moves (CSI B, D, A, C).
        s.append(CSI).append("7;3H+--------+").append(CSI).append("B").append(CSI).append("10D|  news  |")
            .append(CSI).append("B").append(CSI).append("10D+--------+").append(CSI).append("2A")
            .append(CSI).append("2C").append(CSI).append("35mdrawn with CSI A/B/C/D").append(CSI).append("m");
        s.append(CSI).append("10;1H").append(CSI).append("K").append(CSI).append("11;1H").append(CSI).append("K");
        s.append(CSI).append("17;1H").append(CSI).append("J");
        s.append(CSI).append("18;3H").append(CSI).append("1;37;41m ").append(zh("請登入", "请登录"))
            .append(" Please log in (").append(Host.ACCOUNT).append(") ").append(CSI).append("m");
        s.append(CSI).append("20;3Hlogin: ");
        return s.toString();
    }

    private String mainScreen() {
        String link = "http://127.0.0.1:" + httpPort;
        return CSI + "2J" + CSI + "H" + CSI + "1;37;42m"
            + pad(" " + zh("主選單", "主选单") + "  Main menu - " + typedAccount) + CSI + "m"
            + CSI + "3;3H" + zh("你好", "你好") + " " + typedAccount + zh("，登入成功", "，登录成功") + ". Logged in."
            + CSI + "5;3H" + CSI + "1;36m" + zh("圖片", "图片") + " Image:   " + CSI + "0;36m" + link + "/image.png"
            + CSI + "6;3H" + CSI + "1;36m" + zh("缺圖", "缺图") + " Missing: " + CSI + "0;36m" + link + "/missing.png"
            + CSI + "8;3H" + CSI + "33mType: text is echoed, Enter = new line, bye or Ctrl-D = leave." + CSI + "m"
            + CSI + "10;1H> ";
    }

    private String zh(String traditional, String simplifiedText) {
        return simplified ? simplifiedText : traditional;
    }

    /** Pads to 80 columns, counting CJK characters as two. */
    private static String pad(String text) {
        int columns = text.chars().map(c -> c < 0x80 ? 1 : 2).sum();
        return text + " ".repeat(Math.max(0, 80 - columns));
    }

    private void send(String text) throws IOException {
        out.write(text.getBytes(Host.ENCODING));
        out.flush();
    }
}
