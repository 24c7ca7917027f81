/*
 * Draws a browse keypad from bitmaps and turns touches on it into bytes written to the current
 * terminal window's connection. The constructor loads the normal and pressed bitmaps from assets
 * and parses the button layout string into buttonGrid, with rows indexed by ypos; any failure is
 * reported through systemView.setErrorMsg and skips the later setup steps. The touch listener only
 * queues TouchInfo objects. onDraw takes the oldest one, updates pressButtons and the rect lists
 * through handleButton and ImeView, then draws the background plus the pressed-bitmap slice of
 * each held button. While a button stays focused, a counter advanced once per onDraw call drives
 * repeated sends through handleButton.
 */
package tw.wellania.bbsclientfree.view.browse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

public class BrowseView extends View {
    /**
     * Prefix of every error message this view passes to systemView.setErrorMsg; the top stack
     * frame's getLineNumber() and the exception message are appended after it.
     */
    private String logTag = "[Main.System.IME.Browse]";
    private MainView mainView;
    private SystemView systemView;
    private ImeView imeView;
    private MainView.WindowData.ImeConfig.BrowseConfig browseConfig;
    /**
     * Queue of touch snapshots filled by the touch listener; onDraw handles and removes only the
     * first entry per call, so events are processed oldest first.
     */
    private List<ImeView.TouchInfo> motionEvents;
    /**
     * Button numbers appended in step with pressButtons whenever a press starts.
     */
    private List<Integer> pressNos;
    /**
     * Buttons currently held, as copies of grid buttons. handleButton appends one source and one
     * destination rect per press, and onDraw reads the three lists by the same index, so they must
     * stay aligned.
     */
    private List<ImeView.KeyButton> pressButtons;
    /**
     * After each handled event these point to the very same list objects as the press lists, not
     * to copies, so drawing sees later changes made through either reference.
     */
    private List<ImeView.KeyButton> lastButtons;
    private List<Rect> pressSrcRects;
    private List<Rect> pressDstRects;
    private List<Rect> lastSrcRects;
    private List<Rect> lastDstRects;
    private Paint paint;
    private Bitmap background, pressedBackground;
    /**
     * Screen rect for the normal bitmap: design coordinates 800 to 936 by 302 to 480, that is 136
     * by 178 units, converted by systemView.scaleX and scaleY.
     */
    private Rect normalDstRect;
    /**
     * Grid margin and cell size in design units, derived in the constructor from the bitmap size
     * given in the config.
     */
    private float offsetX, offsetY, cellWidth, cellHeight;
    /**
     * Rows of buttons; a button's row index is its ypos plus 0.1, truncated.
     */
    private List<List<ImeView.KeyButton>> buttonGrid;

    /**
     * Needs the session's SystemView and its IME to exist already. Each of the three setup blocks
     * runs only while systemView reports no error, so one failure leaves later fields such as
     * pressedBackground or buttonGrid unset.
     */
    public BrowseView(MainView mainView, MainView.WindowData.ImeConfig.BrowseConfig browseConfig) {
        super(mainView.getActivity().getApplicationContext());
        this.mainView = mainView;
        systemView = mainView.getActivity().getSession().getSystemView();
        imeView = systemView.getSystemIME();
        this.browseConfig = browseConfig;

        // Keeps onDraw enabled, because all touch handling and every send happen there.
        setWillNotDraw(false);

        // Bitmap filtering and dithering smooth the scaled bitmaps drawn into normalDstRect and
        // the pressed slices.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        motionEvents = new ArrayList<>();
        pressSrcRects = new ArrayList<>();
        pressDstRects = new ArrayList<>();
        pressNos = new ArrayList<>();
        pressButtons = new ArrayList<>();
        lastSrcRects = new ArrayList<>();
        lastDstRects = new ArrayList<>();
        lastButtons = new ArrayList<>();

        if (systemView.isError() == false) {
            try {
                // normalBitmapInfo has the form "asset:width:height"; a missing token throws
                // NoSuchElementException and a non-numeric size throws NumberFormatException, both
                // caught below.
                String bgInfo = browseConfig.normalBitmapInfo;
                StringTokenizer st = new StringTokenizer(bgInfo, ":");
                String fileBg = st.nextToken();
                int bgWidth = Integer.parseInt(st.nextToken());
                int bgHeight = Integer.parseInt(st.nextToken());
                InputStream inputStream = mainView.getActivity().getAssets().open(fileBg);
                Bitmap bmpBg = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // The decoded bitmap is resized to the configured width and height, and the
                // geometry below uses these configured numbers, not the asset's own size.
                background = Bitmap.createScaledBitmap(bmpBg, bgWidth, bgHeight, true);
                normalDstRect = new Rect(systemView.scaleX(800), systemView.scaleY(302.0F), systemView.scaleX(936.0F), systemView.scaleY(480));

                // offsets and cell sizes scaled to the bitmap size
                float scaleY = (float) 178 / (float) bgHeight;
                // The layout assumes a 136 by 178 area with a 10 unit margin and 80 unit cells;
                // for example bgHeight 356 gives scaleY 0.5, offsetY 5 and cellHeight 40, while
                // bgWidth 136 gives scaleX 1, offsetX 10 and cellWidth 80.
                offsetY = 10 * scaleY;
                float scaleX = (float) 136 / (float) bgWidth;
                offsetX = 10 * scaleX;
                cellHeight = 80 * scaleY;
                cellWidth = 80 * scaleX;
            } catch (Exception e) {
                // After this report the isError checks that follow skip the remaining setup.
                systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }

        if (systemView.isError() == false) {
            try {
                // Same "asset:width:height" format as the normal bitmap; handleButton later reads
                // slices of this bitmap with fixed 10 pixel margins and 80 pixel cells.
                String bgInfo = browseConfig.pressedBitmapInfo;
                StringTokenizer st = new StringTokenizer(bgInfo, ":");
                String fileBg = st.nextToken();
                int bgWidth = Integer.parseInt(st.nextToken());
                int bgHeight = Integer.parseInt(st.nextToken());
                InputStream inputStream = mainView.getActivity().getAssets().open(fileBg);
                Bitmap bmpBg = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                pressedBackground = Bitmap.createScaledBitmap(bmpBg, bgWidth, bgHeight, true);
            } catch (Exception e) {
                systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }

        if (systemView.isError() == false) {
            try {
                // buttonInfo is parsed by a character state machine: states 0 to 3 collect type,
                // caption, value and status, states 4 to 6 build ypos, xpos and widthF digit by
                // digit, and '-' moves to state 7, which creates the button. For example
                // "t:Up:x:s:2:1:1-" gives type 't', caption "Up", value "x", status "s", ypos 2,
                // xpos 1 and widthF 1.
                buttonGrid = new ArrayList<>();
                String buttonInfo = browseConfig.buttonInfo;
                // Button numbers count from 1 in definition order.
                int no = 1;
                // '@' is the type a definition gets when it has no character before its first ':'.
                char type = '@';
                float xpos = 0, ypos = 0, widthF = 0;
                StringBuilder caption = null, value = null, status = null;
                boolean inFraction = false;
                float fractionPlace = 0;
                int state = 0;
                for (int i = 0; i < buttonInfo.length(); i++) {
                    // each button is defined as Type:Caption:Value:Status:Ypos:Xpos:WidthF-
                    switch (state) {
                        case 0:
                            if (buttonInfo.charAt(i) == ':') {
                                state++;
                                caption = new StringBuilder();
                                value = new StringBuilder();
                                status = new StringBuilder();
                            } else {
                                // Each non-colon character overwrites type, so "ab:" yields type
                                // 'b'.
                                type = buttonInfo.charAt(i);
                            }
                            break;
                        case 1:
                            if (buttonInfo.charAt(i) == ':') {
                                state++;
                            } else {
                                caption.append(buttonInfo.charAt(i));
                            }
                            break;
                        case 2:
                            if (buttonInfo.charAt(i) == ':') {
                                state++;
                            } else {
                                value.append(buttonInfo.charAt(i));
                            }
                            break;
                        case 3:
                            // A ':' with colons on both sides is kept as status text: "Value:::2"
                            // ends the value at the first colon, stores the middle one as status
                            // ":", and the third moves on to ypos. charAt(i - 1) cannot underflow
                            // because state 3 is entered only after a colon; a colon as the last
                            // character makes charAt(i + 1) throw, and the catch below reports it.
                            if (buttonInfo.charAt(i) == ':'
                                    && buttonInfo.charAt(i - 1) == ':'
                                    && buttonInfo.charAt(i + 1) == ':') {
                                status.append(buttonInfo.charAt(i));
                            } else if (buttonInfo.charAt(i) == ':') {
                                state++;
                            } else {
                                status.append(buttonInfo.charAt(i));
                            }
                            break;
                        case 4:
                            // Leaving a numeric field clears inFraction so that the next field
                            // starts in its integer part.
                            if (buttonInfo.charAt(i) == ':') {
                                state++;
                                inFraction = false;
                            } else if (buttonInfo.charAt(i) == '.') {
                                inFraction = true;
                                fractionPlace = 0.1f;
                            } else if (inFraction == false) {
                                // Digits are turned into a number by subtracting 48, the code of
                                // '0'. For "2.5" the integer part gives 2, then '.' sets
                                // fractionPlace to 0.1 and '5' adds 0.5, giving 2.5. Any other
                                // character is folded in the same way, with no validation.
                                ypos = ypos * 10 + (buttonInfo.charAt(i) - 48);
                            } else {
                                ypos = ypos + (buttonInfo.charAt(i) - 48) * fractionPlace;
                                fractionPlace = fractionPlace / 10;
                            }
                            break;
                        case 5:
                            if (buttonInfo.charAt(i) == ':') {
                                state++;
                                inFraction = false;
                            } else if (buttonInfo.charAt(i) == '.') {
                                inFraction = true;
                                fractionPlace = 0.1f;
                            } else if (inFraction == false) {
                                // xpos is accumulated the same way as ypos: "1.25" gives 1, then
                                // adds 0.2, then 0.05, ending at 1.25.
                                xpos = xpos * 10 + (buttonInfo.charAt(i) - 48);
                            } else {
                                xpos = xpos + (buttonInfo.charAt(i) - 48) * fractionPlace;
                                fractionPlace = fractionPlace / 10;
                            }
                            break;
                        case 6:
                            // widthF ends at '-' rather than ':', and colons inside the width are
                            // skipped; "1.5-" gives 1.5.
                            if (buttonInfo.charAt(i) == '-') {
                                state++;
                                inFraction = false;
                            } else if (buttonInfo.charAt(i) == ':') {
                            } else if (buttonInfo.charAt(i) == '.') {
                                inFraction = true;
                                fractionPlace = 0.1f;
                            } else if (inFraction == false) {
                                widthF = widthF * 10 + (buttonInfo.charAt(i) - 48);
                            } else {
                                widthF = widthF + (buttonInfo.charAt(i) - 48) * fractionPlace;
                                fractionPlace = fractionPlace / 10;
                            }
                            break;
                        default:
                            break;
                    }
                    // State 7 is reached only through '-', so a trailing definition without '-'
                    // creates no button, and characters after a '-' start the next definition at
                    // state 0.
                    if (state == 7) {
                        // if this is a full definition of the button, then create a button
                        ImeView.KeyButton btn = imeView.new KeyButton(
                                mainView, no, type,
                                caption.toString(), value.toString(), status.toString(),
                                xpos, ypos, widthF,
                                cellWidth, offsetX, cellHeight, offsetY);

                        // add the button to the matrix located by ypos
                        while (buttonGrid.size() <= ypos + 0.1f) {
                            buttonGrid.add(new ArrayList<>());
                        }
                        // Adding 0.1 before truncating absorbs float error: ypos 1.95 and ypos 2
                        // both land in row 2. The loop above grows the list to at least index + 1
                        // rows, and rows that no button names stay as empty lists.
                        buttonGrid.get((int) (ypos + 0.1f)).add(btn);

                        // signal to parse next button definition
                        xpos = ypos = widthF = 0;
                        no++;
                        caption = value = status = null;
                        state = 0;
                        type = '@';
                    }
                }
            } catch (Exception e) {
                systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }

        // The listener only queues the event and returns true to consume it, so the rest of the
        // gesture keeps arriving; hit testing, presses and sends all happen later in onDraw.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Store motion event data into { motionEvents }.
                motionEvents.add(imeView.new TouchInfo(motionEvent));
                return true;
            }
        });
    }

    /**
     * onDraw calls this when a press starts, to record rects and send, and on auto-repeat, to send
     * only. The action is chosen by isWithin tests on row and column in a fixed order, and only
     * the first matching branch sends; a button that matches none sends nothing.
     */
    public void handleButton(ImeView.KeyButton btn, boolean isNormalHandling, boolean isActionHandling) {
        // isNormalHandling: record the rects of the pressed button.
        // isActionHandling: send the button value to remote.

        if (isNormalHandling) {
            // Record source and destination rects of the pressed bitmap.
            float y = btn.getYpos();
            float x = btn.getXpos();
            // r and b are the right and bottom edges in cell units: a button spans widthF columns
            // and exactly one row.
            float r = btn.getXpos() + btn.getWidthF();
            float b = btn.getYpos() + 1;
            // Source rect in pressed-bitmap pixels with a fixed 10 pixel margin and 80 pixel
            // cells; x 1, y 2 and widthF 1 give (90, 170, 170, 250).
            Rect srcRect = new Rect((int) (10 + 80 * x), (int) (10 + 80 * y), (int) (10 + 80 * r), (int) (10 + 80 * b));
            // Destination rect in design units from the origin 664, 302 plus the margin and scaled
            // cells, then converted by systemView.scaleX and scaleY; with offsetX 10 and cellWidth
            // 80, x 1 starts at 754.
            Rect dstRect = new Rect(systemView.scaleX(offsetX + 664 + cellWidth * x), systemView.scaleY(offsetY + 302 + cellHeight * y),
                    systemView.scaleX(offsetX + 664 + cellWidth * r), systemView.scaleY(offsetY + 302 + cellHeight * b));
            // Both rects are appended together so their index matches the press that onDraw added
            // to pressButtons just before this call.
            pressSrcRects.add(srcRect);
            pressDstRects.add(dstRect);
        }

        if (isActionHandling) {
            // Button handling: send button value to remote.
            TerminalView window = systemView.getCurrentWindow();
            if (btn.isWithin(0, btn.getYpos(), 0) && btn.isWithin(0, btn.getXpos(), btn.getWidthF())) {
                // Press key y.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x79};
                    // Each send writes and then flushes so the bytes leave at once; an exception
                    // is only reported through setErrorMsg, and the press itself stays recorded.
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(0, btn.getYpos(), 0) && btn.isWithin(1, btn.getXpos(), btn.getWidthF())) {
                // Press key n.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x6E};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(0, btn.getYpos(), 0) && btn.isWithin(2, btn.getXpos(), btn.getWidthF())) {
                // Press key Enter.
                if (window.getState() != 1) return;
                try {
                    // Enter is sent as CR followed by LF.
                    byte[] bs = {0x0D, 0x0A};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(1, btn.getYpos(), 0) && btn.isWithin(0, btn.getXpos(), btn.getWidthF())) {
                // Send the left shortcut keys of the menu config.
                if (window.getState() != 1) return;
                try {
                    // The shortcut string is encoded with the window's encoding name, so the bytes
                    // sent depend on that encoding; an unsupported name throws and is reported
                    // like a failed write.
                    byte[] bs = systemView.getSystemMenu().getMenuConfig().leftShortcutKeys.getBytes(window.getEncoding());
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(1, btn.getYpos(), 0) && btn.isWithin(1, btn.getXpos(), btn.getWidthF())) {
                // Send the middle shortcut keys of the menu config.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = systemView.getSystemMenu().getMenuConfig().middleShortcutKeys.getBytes(window.getEncoding());
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if ((int) btn.getYpos() == 1 && btn.isWithin(2, btn.getXpos(), btn.getWidthF())) {
                // Press key Space.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x20};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(2, btn.getYpos(), 0) && btn.isWithin(0, btn.getXpos(), btn.getWidthF())) {
                // Press key PgUp.
                if (window.getState() != 1) return;
                try {
                    // ESC [ 5 ~ and ESC [ 6 ~ are the VT escape sequences for Page Up and Page
                    // Down, and the arrows below use ESC [ A, B, C and D.
                    byte[] bs = {0x1B, 0x5B, 0x35, 0x7E};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(2, btn.getYpos(), 0) && btn.isWithin(1, btn.getXpos(), btn.getWidthF())) {
                // Press key Up.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x1B, 0x5B, 0x41};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(2, btn.getYpos(), 0) && btn.isWithin(2, btn.getXpos(), btn.getWidthF())) {
                // Press key PgDn.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x1B, 0x5B, 0x36, 0x7E};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(3, btn.getYpos(), 0) && btn.isWithin(0, btn.getXpos(), btn.getWidthF())) {
                // Press key Left.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x1B, 0x5B, 0x44};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(3, btn.getYpos(), 0) && btn.isWithin(1, btn.getXpos(), btn.getWidthF())) {
                // Press key Down.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x1B, 0x5B, 0x42};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            } else if (btn.isWithin(3, btn.getYpos(), 0) && btn.isWithin(2, btn.getXpos(), btn.getWidthF())) {
                // Press key Right.
                if (window.getState() != 1) return;
                try {
                    byte[] bs = {0x1B, 0x5B, 0x43};
                    window.getClientThread().getOutputStream().write(bs);
                    window.getClientThread().getOutputStream().flush();
                } catch (Exception e) {
                    systemView.setErrorMsg(logTag + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
            }
        }
    }

    public MainView.WindowData.ImeConfig.BrowseConfig getBrowseConfig() {
        return browseConfig;
    }

    /**
     * Returns the live queue, not a copy, so anything added to it is handled by onDraw directly.
     */
    public List<ImeView.TouchInfo> getListMotionEvent() {
        return motionEvents;
    }

    /**
     * Live list of held buttons, shared with onDraw and, after each handled event, with
     * lastButtons.
     */
    public List<ImeView.KeyButton> getListPressButton() {
        return pressButtons;
    }

    public List<Rect> getListPressDstRect() {
        return pressDstRects;
    }

    public List<Integer> getListPressNo() {
        return pressNos;
    }

    /**
     * Live list kept index-aligned with getListPressButton and getListPressDstRect.
     */
    public List<Rect> getListPressSrcRect() {
        return pressSrcRects;
    }

    public Rect getNormalDstRect() {
        return normalDstRect;
    }

    /**
     * Handles at most one queued touch event per call, then draws the background and the pressed
     * slices and advances the auto-repeat counters; queued events beyond the first wait for later
     * draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (motionEvents != null && motionEvents.size() > 0) {
            ImeView.TouchInfo motionEvent = motionEvents.get(0);
            // Every case below caps pointerCount at 2, so only the first two pointers are ever
            // examined.
            int pointerCount = motionEvent.getPointerCount();
            int actionMasked = motionEvent.getActionMasked();
            switch (actionMasked) {
                case MotionEvent.ACTION_MOVE:
                    // Clear the focus of the pressed buttons, then refocus the ones still touched.
                    for (int i = 0; i < pressButtons.size(); i++) {
                        pressButtons.get(i).setFocus(false);
                    }
                    if (pointerCount > 2) pointerCount = 2;
                    for (int i = 0; i < pointerCount; i++) {
                        float pointerX = motionEvent.getXs().get(i);
                        float pointerY = motionEvent.getYs().get(i);

                        // check whether the pointer hits one of the active buttons
                        // if not then find the buttons in the row
                        boolean hit = false;
                        // A pointer still over an active held button keeps it focused without
                        // creating a new press or sending again.
                        for (int j = 0; j < pressButtons.size(); j++) {
                            ImeView.KeyButton btn = pressButtons.get(j);
                            if (btn.isActive() == false) continue;
                            if (pointerX >= systemView.scaleX(offsetX + 664 + cellWidth * btn.getXpos())
                                    && pointerX < systemView.scaleX(offsetX + 664 + cellWidth * (btn.getXpos() + btn.getWidthF()))
                                    && pointerY >= systemView.scaleY(offsetY + 302 + cellHeight * btn.getYpos())
                                    && pointerY < systemView.scaleY(offsetY + 302 + cellHeight * (btn.getYpos() + 1))) {
                                btn.setFocus(true);
                                hit = true;
                                break;
                            }
                        }

                        // the pointer doesn't touch any of the active button,
                        // find the row grid and check x position
                        if (hit == false) {
                            // The row is found by y using each row's first button, then the button
                            // by x within that row; a pointer that slides onto a new button starts
                            // a fresh press here.
                            for (int j = 0; j < buttonGrid.size(); j++) {
                                // find the row grid being touched is which one
                                ImeView.KeyButton btn = buttonGrid.get(j).get(0);
                                if (pointerY >= systemView.scaleY(offsetY + 302 + cellHeight * btn.getYpos())
                                        && pointerY < systemView.scaleY(offsetY + 302 + cellHeight * (btn.getYpos() + 1))) {
                                    // once the row has been found, check x position
                                    List<ImeView.KeyButton> btns = buttonGrid.get(j);
                                    for (int k = 0; k < btns.size(); k++) {
                                        btn = buttonGrid.get(j).get(k);
                                        if (btn.isActive() == false) continue;
                                        if (pointerX >= systemView.scaleX(offsetX + 664 + cellWidth * btn.getXpos())
                                                && pointerX < systemView.scaleX(offsetX + 664 + cellWidth * (btn.getXpos() + btn.getWidthF()))
                                                && pointerY >= systemView.scaleY(offsetY + 302 + cellHeight * btn.getYpos())
                                                && pointerY < systemView.scaleY(offsetY + 302 + cellHeight * (btn.getYpos() + 1))) {
                                            // The grid button is copied so focus, state and delay
                                            // counter change only on the held copy, and this copy
                                            // is what handleButton measures and sends.
                                            btn = imeView.new KeyButton(btn);
                                            btn.setFocus(true);
                                            // State 1 with counter 0 starts the auto-repeat delay
                                            // that the drawing loop below counts.
                                            btn.setState(1);
                                            btn.setDelayCounter(0);
                                            pressNos.add(new Integer(btn.getNo()));
                                            pressButtons.add(btn);
                                            handleButton(btn, true, true);
                                            break;
                                        }
                                    }
                                    // Only one row can contain the pointer, so the row search
                                    // stops there whether or not a button was hit.
                                    break;
                                }
                            }
                        }
                    }
                    // remove pressed buttons that lost focus
                    for (int i = 0; i < pressButtons.size(); ) {
                        ImeView.KeyButton btn = pressButtons.get(i);
                        if (btn.isFocus() == false) {
                            imeView.removePressButton(btn);
                            continue;
                        } else {
                            i++;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (pointerCount > 2) pointerCount = 2;
                    for (int i = 0; i < pointerCount; i++) {
                        float pointerX = motionEvent.getXs().get(i);
                        float pointerY = motionEvent.getYs().get(i);

                        // release the pressed buttons in the row of the pointer
                        for (int j = 0; j < pressButtons.size(); ) {
                            ImeView.KeyButton btn = pressButtons.get(j);
                            if (pointerY >= systemView.scaleY(offsetY + 302 + cellHeight * btn.getYpos())
                                    && pointerY < systemView.scaleY(offsetY + 302 + cellHeight * (btn.getYpos() + 1))) {
                                while (imeView.removePressButton(btn)) {
                                }
                                continue;
                            }
                            j++;
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (pointerCount > 2) pointerCount = 2;
                    for (int i = 0; i < pointerCount; i++) {
                        float pointerX = motionEvent.getXs().get(i);
                        float pointerY = motionEvent.getYs().get(i);

                        // check whether the pointer hits one of the active buttons
                        // if not then find the buttons in the row
                        boolean hit = false;
                        // On a new press, an active held button under the pointer counts as a hit,
                        // and nothing new is pressed or sent.
                        for (int j = 0; j < pressButtons.size(); j++) {
                            ImeView.KeyButton btn = pressButtons.get(j);
                            if (btn.isActive() == false) continue;
                            if (pointerX >= systemView.scaleX(offsetX + 664 + cellWidth * btn.getXpos())
                                    && pointerX < systemView.scaleX(offsetX + 664 + cellWidth * (btn.getXpos() + btn.getWidthF()))
                                    && pointerY >= systemView.scaleY(offsetY + 302 + cellHeight * btn.getYpos())
                                    && pointerY < systemView.scaleY(offsetY + 302 + cellHeight * (btn.getYpos() + 1))) {
                                hit = true;
                                break;
                            }
                        }

                        // the pointer doesn't touch any of the active button,
                        // find the row grid and check x position
                        if (hit == false) {
                            for (int j = 0; j < buttonGrid.size(); j++) {
                                // find the row grid being touched is which one
                                ImeView.KeyButton btn = buttonGrid.get(j).get(0);
                                if (pointerY >= systemView.scaleY(offsetY + 302 + cellHeight * btn.getYpos())
                                        && pointerY < systemView.scaleY(offsetY + 302 + cellHeight * (btn.getYpos() + 1))) {
                                    List<ImeView.KeyButton> btns = buttonGrid.get(j);
                                    for (int k = 0; k < btns.size(); k++) {
                                        btn = buttonGrid.get(j).get(k);
                                        if (btn.isActive() == false) continue;
                                        if (pointerX >= systemView.scaleX(offsetX + 664 + cellWidth * btn.getXpos())
                                                && pointerX < systemView.scaleX(offsetX + 664 + cellWidth * (btn.getXpos() + btn.getWidthF()))
                                                && pointerY >= systemView.scaleY(offsetY + 302 + cellHeight * btn.getYpos())
                                                && pointerY < systemView.scaleY(offsetY + 302 + cellHeight * (btn.getYpos() + 1))) {
                                            ImeView.KeyButton pressed = imeView.new KeyButton(btn);
                                            pressed.setFocus(true);
                                            pressed.setState(1);
                                            pressed.setDelayCounter(0);
                                            pressNos.add(new Integer(pressed.getNo()));
                                            pressButtons.add(pressed);
                                            // handleButton is given the grid button itself here,
                                            // while the held copy goes into pressButtons.
                                            handleButton(btn, true, true);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // These are plain reference assignments: afterwards the last lists are the press lists
            // themselves, so later removals made through pressButtons also change what is drawn.
            lastButtons = pressButtons;
            lastSrcRects = pressSrcRects;
            lastDstRects = pressDstRects;

            // Remove the motion event being handled.
            if (motionEvents != null && motionEvents.size() > 0) {
                motionEvents.remove(0);
            }
        }

        // Apply the color filter and draw the background bitmap.
        TerminalView window = systemView.getCurrentWindow();
        // With no current window, the paint keeps whatever color filter the previous draw set.
        if (window != null) {
            // Type 2 with setting item 12 takes hue, saturation, brightness and contrast from the
            // window's own settings; every other case parses them with Float.parseFloat from the
            // session menu config strings.
            if (window.getType() == 2
                    && window.getWindowSetting().getItemNo() == 12) {
                paint.setColorFilter(common.graphics.image.color.filter.util.ColorFilterHelper.adjustColor(window.getWindowSetting().getHueDegree(), window.getWindowSetting().getSaturationDegree(), window.getWindowSetting().getBrightnessDegree(), window.getWindowSetting().getContrastDegree()));
            } else {
                float hue = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().hueDegree);
                float saturation = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().saturationDegree);
                float brightness = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().brightnessDegree);
                float contrast = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().contrastDegree);
                paint.setColorFilter(common.graphics.image.color.filter.util.ColorFilterHelper.adjustColor(hue, saturation, brightness, contrast));
            }
        }
        // A null source rect draws the whole bitmap scaled into normalDstRect.
        canvas.drawBitmap(background, null, normalDstRect, paint);

        // Draw pressed buttons.
        for (int i = 0; i < lastButtons.size(); i++) {
            // Get the button.
            ImeView.KeyButton btn = lastButtons.get(i);
            // The rects are read at the same index as the button, relying on the alignment that
            // handleButton keeps.
            Rect src = lastSrcRects.get(i);
            Rect dst = lastDstRects.get(i);

            if (btn.isFocus()) {
                // Auto-repeat runs per draw while the button is focused. At counter 40 the state
                // becomes 2 and handleButton sends on each draw through counter 199; at 200 state
                // and counter reset to 0, and sending resumes 40 draws later. A hold therefore
                // gives a 40-draw delay, then bursts of 160 sends separated by 40-draw pauses.
                if (btn.getState() == 2
                        && btn.getDelayCounter() >= 200) {
                    btn.setState(0);
                    btn.setDelayCounter(0);
                } else if (btn.getDelayCounter() >= 40) {
                    btn.setState(2);
                }
                if (btn.getState() == 2) {
                    // Type 't' buttons repeat, type 'f' buttons repeat only at the four grid
                    // positions tested here, and buttons of any other type never repeat.
                    if (btn.getType() == 't') {
                        // Passing false for normal handling skips rect recording, so repeats add
                        // no extra rects.
                        handleButton(btn, false, true);
                    } else if (btn.getType() == 'f') {
                        if (btn.isWithin(0, btn.getYpos(), 0) && btn.isWithin(13, btn.getXpos(), btn.getWidthF())
                                || btn.isWithin(1, btn.getYpos(), 0) && btn.isWithin(0, btn.getXpos(), btn.getWidthF())
                                || btn.isWithin(2, btn.getYpos(), 0) && btn.isWithin(15, btn.getXpos(), btn.getWidthF())
                                || btn.isWithin(4, btn.getYpos(), 0) && btn.isWithin(4, btn.getXpos(), btn.getWidthF())
                        ) {
                            handleButton(btn, false, true);
                        }
                    }
                }
                // The counter advances only for focused buttons, so a button that lost focus stops
                // repeating even before it is removed.
                btn.setDelayCounter(btn.getDelayCounter() + 1);
            }

            // Clipping to dst keeps the pressed slice inside the button's own cell, and save and
            // restore undo the clip before the next button; held buttons are drawn whether focused
            // or not.
            canvas.save();
            canvas.clipRect(dst.left, dst.top, dst.right, dst.bottom);
            canvas.drawBitmap(pressedBackground, src, dst, paint);
            canvas.restore();
        }
    }

    /**
     * Replaces the stored config only; the bitmaps, geometry and buttonGrid built from the old one
     * are kept.
     */
    public void setBrowseConfig(MainView.WindowData.ImeConfig.BrowseConfig browseConfig) {
        this.browseConfig = browseConfig;
    }

    /**
     * The touch listener and onDraw read this field on each call, so the new list is used from the
     * next event on.
     */
    public void setListMotionEvent(List<ImeView.TouchInfo> motionEvents) {
        this.motionEvents = motionEvents;
    }

    /**
     * lastButtons keeps pointing to the previous list until the next handled event reassigns it.
     */
    public void setListPressButton(List<ImeView.KeyButton> pressButtons) {
        this.pressButtons = pressButtons;
    }

    public void setListPressDstRect(List<Rect> pressDstRects) {
        this.pressDstRects = pressDstRects;
    }

    public void setListPressNo(List<Integer> pressNos) {
        this.pressNos = pressNos;
    }

    public void setListPressSrcRect(List<Rect> pressSrcRects) {
        this.pressSrcRects = pressSrcRects;
    }

    /**
     * Changes only where the normal bitmap is drawn; pressed slices and hit tests still use the
     * 664, 302 origin.
     */
    public void setNormalDstRect(Rect normalDstRect) {
        this.normalDstRect = normalDstRect;
    }
}
