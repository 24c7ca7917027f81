package tw.wellania.bbsclientfree.view.main.system.window.setting;

import tw.wellania.bbsclientfree.view.EngineDriver;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Where the menu, the setting panel and the alphanumeric keyboard take their taps, in the 800x480
 * design units the test screen has, and the steps the tests repeat.
 */
final class PanelSteps {
    /**
     * Centres of the panel's check and back buttons.
     */
    static final float[] OK = {748, 52};
    static final float[] BACK = {84, 52};
    // the ring's centre icon, and the status badge and "Connect" button beside a connection
    static final float[] CENTRE = {400, 290};
    static final float[] BADGE = {616, 240};
    static final float[] CONNECT = {732, 240};

    private final EngineDriver driver;

    PanelSteps(EngineDriver driver) {
        this.driver = driver;
    }

    void tap(float[] at) throws InterruptedException {
        driver.tap(at[0], at[1]);
    }

    /** A row of the page showing. */
    void row(int row) throws InterruptedException {
        // Rows are 48 tall from y 100, and the tap hits the middle: row 2 is at y 220.
        driver.tap(400, 100 + 48 * row + 24);
        driver.pass(100);
    }

    /** A value of a row that offers count values. */
    void choose(int row, int index, int count) throws InterruptedException {
        // The values share 490 units from x 290: choose(2, 1, 2) taps x = 290 + 245 * 1.5 = 657.5.
        float width = 490.0F / count;
        driver.tap(290 + width * (index + 0.5F), 100 + 48 * row + 24);
    }

    /** A row of an open item, above the keyboard. */
    void field(int row) throws InterruptedException {
        // Rows of an open item are 40 tall from y 96, so row 1 is at y 156.
        driver.tap(400, 96 + 40 * row + 20);
    }

    TerminalView window() {
        return driver.view.getCurrentWindow();
    }

    WindowSetting setting() {
        return window().getWindowSetting();
    }

    /** The key of the alphanumeric keyboard at a row, column and width of its config line. */
    void key(float row, float column, float width) throws InterruptedException {
        // Centring on column + width / 2 hits a wide key in its middle: Enter at 12.75, 2.25 wide,
        // lands at x ≈ 613.7.
        driver.tap((10 + 80 * (column + width / 2)) * 800 / 1460, 260 + (10 + 80 * (row + 0.5F)) * 220 / 420);
    }

    void enter() throws InterruptedException {
        key(2, 12.75F, 2.25F);
    }

    void backspace() throws InterruptedException {
        key(0, 13, 2);
    }

    void caps() throws InterruptedException {
        key(2, 0, 1.75F);
    }

    /** Types digits, lower-case letters, '.' and ':' on the alphanumeric keyboard. */
    void type(String text) throws InterruptedException {
        // Each letter row starts further right, at columns 1.5, 1.75 and 2.25.
        String rows = "qwertyuiop";
        String home = "asdfghjkl";
        String bottom = "zxcvbnm,./";
        for (char c : text.toCharArray()) {
            // 1 to 9 sit in columns 1 to 9, and 0 in column 10.
            if (c >= '1' && c <= '9') {
                key(0, c - '0', 1);
            } else if (c == '0') {
                key(0, 10, 1);
            } else if (rows.indexOf(c) >= 0) {
                key(1, 1.5F + rows.indexOf(c), 1);
            } else if (home.indexOf(c) >= 0) {
                key(2, 1.75F + home.indexOf(c), 1);
            } else if (bottom.indexOf(c) >= 0) {
                key(3, 2.25F + bottom.indexOf(c), 1);
            } else {
                // Anything else, such as an upper-case letter, has no key here.
                throw new IllegalArgumentException("no key for " + c);
            }
        }
    }

    /** Opens a page row's text item and waits for the keyboard to slide up. */
    void open(int row) throws InterruptedException {
        row(row);
        driver.until(() -> window().getType() == 2 && driver.view.getSystemIME().getStateNo() == 6,
                "the item to open with the keyboard");
        driver.pass(50);
    }

    /** Sets the port on the focused connection's page 0, steps back to the ring and connects. */
    void connectOnPort(int port) throws InterruptedException {
        tap(CONNECT);
        // Row 2 of page 0 holds the port.
        open(2);
        clear();
        type(String.valueOf(port));
        enter();
        // Leaves the page for the ring, where the centre icon connects the focused entry.
        driver.back();
        tap(CENTRE);
    }

    /** Empties the open field with the keyboard's Back key. */
    void clear() throws InterruptedException {
        // Checks the field at the buffer index, the one open; an empty field gets no key at all.
        while (setting().getBuffer()[setting().getBufferIndex()].length() > 0) {
            backspace();
        }
    }
}
