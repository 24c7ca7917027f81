/*
 * Shows an on-screen alphanumeric keyboard in a band under the system view and turns touches on it
 * into text-field edits or bytes written to the current terminal window's connection. The
 * constructor loads eight key bitmaps and parses the button layout string into rows of KeyButton
 * objects, and its touch listener only queues TouchInfo copies of motion events. onDraw handles at
 * most the oldest queued touch per pass: it finds the key under each pointer, keeps a pressed
 * clone of it with its source and destination rectangles, and calls handleButton; then it paints
 * the background and the pressed keys and advances auto repeat. handleButton edits the active
 * WindowSetting buffer at its code-point cursor, or, with no active setting, writes to the
 * window's client output stream. The shift, ctrl, alt, caps lock and width-mode fields are shared
 * by all three paths and decide both the text a key produces and the bitmap drawn for it.
 */
package tw.wellania.bbsclientfree.view.browse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import common.graphics.image.color.filter.util.ColorFilterHelper;
import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.MainView.WindowData.ImeConfig.AlphaNumericConfig;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.browse.ImeView.KeyButton;
import tw.wellania.bbsclientfree.view.browse.ImeView.TouchInfo;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;
import tw.wellania.bbsclientfree.view.main.system.window.setting.WindowSetting;

public class KeyboardView extends View {
    /**
     * Prepended to every message this class passes to systemView.setErrorMsg. The line number of
     * the exception's top stack frame and the exception message follow it, so the number can point
     * into a library call rather than into this class.
     */
    private String errorPrefix = "[Main.AlphaNumeric]";

    /**
     * Paint used for every bitmap drawn by this view. onDraw sets a new color filter on it at the
     * start of each pass while a current window exists, so the background and the highlights
     * always share the same hue, saturation, brightness and contrast adjustment.
     */
    private Paint paint;
    /**
     * Supplies the current window, the scaleX and scaleY conversions used by every hit test, and
     * the error state that gates each construction step.
     */
    private SystemView systemView;
    /**
     * Gives access to the activity's assets, the session menu config and the window data's
     * language setting, which selects the message set for mode notices.
     */
    private MainView mainView;
    /**
     * Shows the mode notices raised when caps lock or the width mode changes.
     */
    private SystemMessage msg;
    /**
     * KeyButton and TouchInfo are inner classes of ImeView, so every layout key, pressed clone and
     * queued touch is created through this instance; it also provides reset, removePressButton and
     * the IME switching used on alt release.
     */
    private ImeView ime;

    /**
     * Kept only for getAlphaNumericConfig. The constructor reads the eight image strings and the
     * buttons string from the same object directly through its parameter.
     */
    private AlphaNumericConfig iniAlphaNumeric;
    /**
     * Background images for width mode 9. bmpAlphaNumericShift is drawn when exactly one of shift
     * and capslock is set, bmpAlphaNumeric otherwise, so holding shift with caps lock on shows the
     * plain image again.
     */
    private Bitmap bmpAlphaNumeric;
    private Bitmap bmpAlphaNumericShift;
    /**
     * Highlight images for mode 9, drawn over one pressed key at a time and clipped to its
     * destination. bmpAlphaNumericFocus is also the image used for held modifier keys and the
     * width toggle in both width modes.
     */
    private Bitmap bmpAlphaNumericFocus;
    private Bitmap bmpAlphaNumericFocusShift;
    /**
     * Background images for width mode 8, chosen by the same shift and capslock rule as the mode 9
     * pair.
     */
    private Bitmap bmpAlphaNumericFullwidth;
    private Bitmap bmpAlphaNumericFullwidthShift;
    /**
     * Highlight images for pressed keys in width mode 8, again with the Shift variant for exactly
     * one of shift and capslock.
     */
    private Bitmap bmpAlphaNumericFullwidthFocus;
    private Bitmap bmpAlphaNumericFullwidthFocusShift;

    /**
     * Left and top margin in design units. Derived in the constructor as 10 scaled by 800 over the
     * configured bitmap width, and 10 scaled by 220 over its height, so an 800 by 220 image gives
     * 10 for both.
     */
    private float alignX;
    private float alignY;
    /**
     * Size of one key cell in design units, derived the same way from 80. Every hit test and
     * destination rectangle multiplies a key's xpos, ypos and width by these values before
     * systemView.scaleX or scaleY.
     */
    private float unitX;
    private float unitY;
    /**
     * Screen rectangle the background bitmap is stretched into: as wide as the system view,
     * starting at its bottom edge and 220 design units tall after systemView.scaleY.
     */
    private Rect dstAlphaNumericBg;

    /**
     * Touches queued by the touch listener. onDraw reads the entry at index 0 and removes it after
     * handling, so touches are processed oldest first, one per drawing pass.
     */
    private List<TouchInfo> listMotionEvent;
    /**
     * Clones of the keys currently held. Each new press adds a clone here and, through
     * handleButton, one source and one destination rectangle to the two lists below, so the three
     * lists share indexes and onDraw reads them with a single index.
     */
    private List<KeyButton> listPressButton;
    private List<Rect> listPressSrcRect;
    private List<Rect> listPressDstRect;
    /**
     * Number of each pressed clone, added at the same time as the clone itself.
     */
    private List<Integer> listPressNo;
    /**
     * After each processed touch these three fields are pointed at the press lists themselves, not
     * copies, so drawing reads the live press state.
     */
    private List<KeyButton> currentButtons;
    private List<Rect> listSrcRect;
    private List<Rect> listDstRect;

    /**
     * Modifier flags. ctrl and shift are set when their keys are handled, cleared on release, and
     * set again in onDraw while any matching key stays pressed; altLeft and altRight decide on
     * release whether the input method is switched.
     */
    private boolean shift;
    private boolean ctrl;
    private boolean altLeft;
    private boolean altRight;
    /**
     * Toggled by its key and combined with shift by exclusive or: exactly one of the two selects
     * the shifted key text and the Shift bitmap variants.
     */
    private boolean capslock;
    /**
     * Width mode, starting at 9. Mode 9 uses each key's key and keyShift text with the plain
     * bitmaps, mode 8 uses key2 and keyShift2 with the Fullwidth bitmaps, and the toggle key flips
     * between the two; any other value inserts no text and draws no background.
     */
    private int flagFullwidthHalfwidth;

    /**
     * Layout buttons grouped by row, where the row index comes from each button's ypos. onDraw
     * reads the first button of every row to test a touch's height, so each row must hold at least
     * one button.
     */
    private List<List<KeyButton>> listButton;

    /**
     * Each loading step runs only while systemView reports no error, so the first failure skips
     * every later step and leaves its fields unset, while the touch listener is registered in
     * every case.
     */
    public KeyboardView(final MainView mainView,
            AlphaNumericConfig iniAlphaNumericKeyboard) {
        // The view is created with the application context obtained from the activity rather than
        // with the activity itself.
        super(mainView.getActivity().getApplicationContext());
        this.mainView = mainView;
        this.systemView = mainView.getActivity().getSession().getSystemView();
        this.ime = systemView.getSystemIME();
        this.msg = systemView.getSystemMessage();
        iniAlphaNumeric = iniAlphaNumericKeyboard;

        paint = ime.getImeText().getBorderPaint();
        listMotionEvent = new ArrayList<TouchInfo>();
        listPressSrcRect = new ArrayList<Rect>();
        listPressDstRect = new ArrayList<Rect>();
        listPressNo = new ArrayList<Integer>();
        listPressButton = new ArrayList<KeyButton>();
        listSrcRect = new ArrayList<Rect>();
        listDstRect = new ArrayList<Rect>();

        currentButtons = new ArrayList<KeyButton>();

        capslock = false;
        ctrl = false;
        shift = false;
        altLeft = false;
        altRight = false;
        // Starts in width mode 9 with all modifier flags off.
        flagFullwidthHalfwidth = 9;

        // Each image string has the form path:width:height. The file is opened from the app's
        // assets, decoded and scaled to exactly that size; a missing token throws
        // NoSuchElementException and a non-numeric size throws NumberFormatException, and either
        // lands in the catch below.
        if (!systemView.isError()) {
            try {

                // Only this first image string also fixes the layout geometry; the other seven
                // only produce bitmaps.
                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.normal, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                // The stream is opened from the asset manager by the path token as written in the
                // config, without any prefix added here.
                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                // The third argument is the target width and the fourth the target height, both
                // straight from the config string, with filtering enabled.
                bmpAlphaNumeric = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(inputStream),
                        bitmapWidth, bitmapHeight,
                        true);
                inputStream.close();
                // The background spans the system view horizontally and sits directly under it, so
                // its top equals the system view's bottom.
                int left = systemView.getLeft();
                int top = systemView.getBottom();
                int right = systemView.getRight();
                int bottom = systemView.getBottom() + systemView
                        .scaleY(220.0F);
                // Stored for drawing only; key hit tests compute their own rectangles from alignY
                // plus 260 design units rather than from this rectangle.
                dstAlphaNumericBg = new Rect(left, top, right, bottom);

                // scaleY is 220 over the configured height and scaleX is 800 over the configured
                // width. For a 1600 by 440 image both are 0.5, giving alignX and alignY of 5 and
                // unitX and unitY of 40; for 800 by 220 they are 10 and 80.
                float scaleY = 220.0F / bitmapHeight;
                float scaleX = 800.0F / bitmapWidth;
                alignY = 10 * scaleY;
                alignX = 10 * scaleX;
                unitY = 80 * scaleY;
                unitX = 80 * scaleX;

            } catch (Exception e) {
                // Recording the failure makes systemView report an error, which skips every
                // remaining image load and the button parse.
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Shift background for mode 9, loaded the same way as the normal image but leaving the
        // geometry untouched.
        if (!systemView.isError()) {
            try {

                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.shift, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                bmpAlphaNumericShift = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(inputStream),
                        bitmapWidth, bitmapHeight,
                        true);
                inputStream.close();

            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Focus image, drawn clipped over a pressed key in mode 9 and over held modifier keys in
        // both modes.
        if (!systemView.isError()) {
            try {

                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.focus, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                bmpAlphaNumericFocus = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(inputStream),
                        bitmapWidth, bitmapHeight,
                        true);
                inputStream.close();
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Focus image for the shifted state in mode 9, used when exactly one of shift and capslock
        // is set.
        if (!systemView.isError()) {
            try {

                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.focusShift, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                bmpAlphaNumericFocusShift = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(inputStream),
                        bitmapWidth, bitmapHeight,
                        true);
                inputStream.close();

            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Background for width mode 8 when shift and capslock are both off or both on.
        if (!systemView.isError()) {
            try {

                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.fullwidth, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                bmpAlphaNumericFullwidth = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(inputStream),
                        bitmapWidth, bitmapHeight,
                        true);
                inputStream.close();
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Highlight for pressed keys in mode 8 when shift and capslock agree.
        if (!systemView.isError()) {
            try {

                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.fullwidthFocus, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                bmpAlphaNumericFullwidthFocus = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(inputStream),
                        bitmapWidth, bitmapHeight,
                        true);
                inputStream.close();
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Background for mode 8 when exactly one of shift and capslock is set.
        if (!systemView.isError()) {
            try {

                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.fullwidthShift, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                bmpAlphaNumericFullwidthShift = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeStream(inputStream),
                        bitmapWidth, bitmapHeight,
                        true);
                inputStream.close();
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Highlight for pressed keys in mode 8 when exactly one of shift and capslock is set.
        if (!systemView.isError()) {
            try {

                StringTokenizer st = new StringTokenizer(
                        iniAlphaNumericKeyboard.fullwidthFocusShift, ":");
                String filePath = st.nextToken();
                int bitmapWidth = Integer.parseInt(st
                        .nextToken());
                int bitmapHeight = Integer.parseInt(st
                        .nextToken());

                InputStream inputStream = mainView.getActivity().getAssets()
                        .open(filePath);
                bmpAlphaNumericFullwidthFocusShift = Bitmap
                        .createScaledBitmap(BitmapFactory
                                .decodeStream(inputStream), bitmapWidth,
                                bitmapHeight, true);
                inputStream.close();
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // Parses the buttons string one character at a time with a state machine. Each record
        // holds type, alphanumeric key, key, keyShift, key2, keyShift2, ypos, xpos and width
        // separated by colons and ends with a hyphen, which builds the KeyButton and resets the
        // parse for the next record.
        if (!systemView.isError()) {
            try {

                // Running button number starting at 1, handed to each new KeyButton in order of
                // appearance and later recorded in listPressNo.
                int count = 1;

                // Replaces any earlier layout; rows are added on demand as records arrive.
                listButton = new ArrayList<List<KeyButton>>();
                float width, ypos, xpos;
                char type;
                StringBuilder builderAlphanumericKey = null;
                StringBuilder builderKey = null;
                StringBuilder builderKeyShift = null;
                StringBuilder builderKey2 = null;
                StringBuilder builderKeyShift2 = null;

                // state counts the fields read in the current record, from 0 for the type to 8 for
                // the width, and reaching 9 means the record is complete.
                int state = 0;
                // type is reset to this value after every record and replaced by the record's own
                // type character in state 0.
                type = (char) 64;
                // inFraction and the three decimal factors let states 6 to 8 build numbers digit
                // by digit instead of calling Float.parseFloat.
                boolean inFraction = false;
                float decimalValY = 0.0f;
                float decimalValWidth = 0.0f;
                float decimalValX = 0.0f;
                width = 0.0f;
                ypos = 0.0f;
                xpos = 0.0f;

                // The parse walks this string once; characters after the last hyphen never
                // complete a record and add no button.
                String buttonInfo = iniAlphaNumericKeyboard.buttons;
                for (int i = 0; i < buttonInfo.length(); i++) {
                    switch (state) {
                    // State 0 keeps the last non-colon character as the type, so a record with
                    // several characters before its first colon uses only the final one.
                    case 0:
                        if (buttonInfo.charAt(i) != ':') {
                            type = buttonInfo.charAt(i);
                        } else {
                            // Fresh builders are created at this colon, so each record's text
                            // fields start empty.
                            state++;
                            builderAlphanumericKey = new StringBuilder();
                            builderKey = new StringBuilder();
                            builderKeyShift = new StringBuilder();
                            builderKey2 = new StringBuilder();
                            builderKeyShift2 = new StringBuilder();
                        }
                        break;
                    // States 1 and 2 collect the alphanumeric key and the key text. Every colon
                    // advances the state here, so these two fields cannot contain a colon.
                    case 1:
                        if (buttonInfo.charAt(i) != ':') {
                            builderAlphanumericKey.append(buttonInfo.charAt(i));
                        } else {
                            state++;
                        }
                        break;
                    case 2:
                        if (buttonInfo.charAt(i) != ':') {
                            builderKey.append(buttonInfo.charAt(i));
                        } else {
                            state++;
                        }
                        break;
                    // Example: the key field followed by three colons and then the next field
                    // gives a keyShift of one colon, because the middle colon has colons on both
                    // sides and the last one ends the field. A colon that is the final character
                    // of the string makes charAt(i + 1) throw, which ends the parse in the catch
                    // below.
                    case 3:
                        if (buttonInfo.charAt(i) != ':') {
                            builderKeyShift.append(buttonInfo.charAt(i));
                        } else {
                            // "::" followed by ':' is a literal colon
                            if (((buttonInfo.charAt(i) == ':') && (buttonInfo
                                    .charAt(i - 1) == ':') && (buttonInfo
                                    .charAt(i + 1) == ':'))) {
                                builderKeyShift.append(buttonInfo.charAt(i));
                            } else {
                                state++;
                            }
                        }
                        break;
                    // States 4 and 5 apply the same rules to key2 and keyShift2, including the
                    // literal colon rule for keyShift2.
                    case 4:
                        if (buttonInfo.charAt(i) != ':') {
                            builderKey2.append(buttonInfo.charAt(i));
                        } else {
                            state++;
                        }
                        break;
                    case 5:
                        if (buttonInfo.charAt(i) != ':') {
                            builderKeyShift2.append(buttonInfo.charAt(i));
                        } else {
                            if (((buttonInfo.charAt(i) == ':') && (buttonInfo
                                    .charAt(i - 1) == ':') && (buttonInfo
                                    .charAt(i + 1) == ':'))) {
                                builderKeyShift2.append(buttonInfo.charAt(i));
                            } else {
                                state++;
                            }
                        }
                        break;
                    // Digits build the integer part as value times 10 plus the digit; after a dot
                    // each digit adds digit times a factor that starts at 0.1 and shrinks tenfold.
                    // For 3.25 ypos goes 3, then 3.2, then 3.25 within float precision.
                    case 6:
                        if (buttonInfo.charAt(i) != ':') {
                            // The dot only switches to the fractional part; a second dot would
                            // restart the factor at 0.1.
                            if (buttonInfo.charAt(i) == '.') {
                                inFraction = true;
                                decimalValY = 0.1f;
                            } else {
                                if (!inFraction) {
                                    ypos = ypos
                                            * 10
                                            + (buttonInfo
                                                    .charAt(i) - 48);
                                } else {
                                    ypos = ypos
                                            + (buttonInfo
                                                    .charAt(i) - 48) * decimalValY;
                                    decimalValY = decimalValY
                                            / 10.0f;
                                }
                            }
                        } else {
                            // The colon ends the number and clears inFraction so the next field
                            // starts in its integer part.
                            state++;
                            inFraction = false;
                        }
                        break;
                    // State 7 parses xpos with the same digit and fraction rules, using its own
                    // factor.
                    case 7:
                        if (buttonInfo.charAt(i) != ':') {
                            if (buttonInfo.charAt(i) == '.') {
                                inFraction = true;
                                decimalValX = 0.1f;
                            } else {
                                if (!inFraction) {
                                    xpos = xpos
                                            * 10
                                            + (buttonInfo
                                                    .charAt(i) - 48);
                                } else {
                                    xpos = xpos
                                            + (buttonInfo
                                                    .charAt(i) - 48) * decimalValX;
                                    decimalValX = decimalValX / 10.0f;
                                }
                            }
                        } else {
                            state++;
                            inFraction = false;
                        }
                        break;
                    // State 8 parses the width. It ends only at the hyphen, which moves to state
                    // 9; colons inside the width are skipped without effect.
                    case 8:
                        if (buttonInfo.charAt(i) == '-') {
                            state++;
                            inFraction = false;
                        } else {
                            if (buttonInfo.charAt(i) != ':') {
                                if (buttonInfo.charAt(i) == '.') {
                                    inFraction = true;
                                    decimalValWidth = 0.1f;
                                } else {
                                    if (!inFraction) {
                                        width = width * 10
                                                + (buttonInfo
                                                        .charAt(i) - 48);
                                    } else {
                                        width = width
                                                + (buttonInfo
                                                        .charAt(i) - 48) * decimalValWidth;
                                        decimalValWidth = decimalValWidth
                                                / 10.0f;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // State 9 is reached on the hyphen itself, so the button is built in the same
                    // loop pass that read the hyphen.
                    if (state == 9) {
                        // The current unitX, alignX, unitY and alignY go into every button, so the
                        // normal image must have loaded first for these to be nonzero.
                        KeyButton aButton = ime.new KeyButton(mainView,
                                count, type, builderAlphanumericKey.toString(),
                                builderKey.toString(),
                                builderKeyShift.toString(), builderKey2
                                .toString(), builderKeyShift2
                                .toString(), "", "", xpos, ypos, width,
                                unitX, alignX, unitY, alignY);

                        // Rows are added up to the button's row. The 0.1 margin absorbs float
                        // error, so a ypos parsed as 2.9999 gives 3.0999, four rows exist, and the
                        // button lands in row 3; rows skipped by the layout stay as empty lists.
                        while (listButton.size() <= ypos + 0.1f) {
                            listButton.add(new ArrayList<KeyButton>());
                        }
                        // Buttons keep their order of appearance within a row, and onDraw scans
                        // them in that order, so the first listed key wins where two overlap.
                        listButton.get((int) (ypos + 0.1f))
                                .add(aButton);
                        count++;

                        // Clears the record's values for the next one. builderAlphanumericKey is
                        // not cleared here, but state 0 replaces all builders at the next record's
                        // first colon.
                        builderKey = null;
                        builderKeyShift = null;
                        builderKey2 = null;
                        builderKeyShift2 = null;
                        type = (char) 64;
                        state = 0;
                        ypos = 0.0f;
                        xpos = 0.0f;
                        width = 0.0f;

                    }
                }

            } catch (Exception e) {
                // A parse failure stops the loop here; buttons already added stay in listButton,
                // and the later records are missing from the layout.
                systemView.setErrorMsg(errorPrefix
                        + e.getStackTrace()[0].getLineNumber() + ": "
                        + e.getMessage());
            }
        }

        // The listener only queues events, so hit testing and key handling all happen later in
        // onDraw. It reads row 4 of listButton on every touch, so the layout needs at least five
        // rows with at least six buttons in row 4, or every touch throws.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the pointer that caused this event is tested against the two keys below;
                // the queued TouchInfo is built from the whole event.
                final int pointerIndex = event.getActionIndex();
                float touchY = event.getY(pointerIndex);
                float touchX = event.getX(pointerIndex);

                // moves over the keys 3 and 5 of row 4 are not queued
                KeyButton currentButton = listButton.get(4).get(3);
                // Same hit test as in onDraw: a key spans alignX plus unitX times xpos to alignX
                // plus unitX times xpos plus width across, and one unit down from alignY plus 260
                // plus unitY times ypos, in design units passed through systemView.scaleX and
                // scaleY. With alignX 10, unitX 80, xpos 3 and width 1 the span is 250 to 330.
                if (touchX >= systemView.scaleX(alignX + unitX * currentButton.getXpos())
                        && touchX < systemView.scaleX(alignX + unitX
                                * (currentButton.getXpos() + currentButton.getWidthF()))
                        && touchY >= systemView.scaleY(alignY + 260.0F + unitY * currentButton.getYpos())
                        && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                * (currentButton.getYpos() + 1.0F))
                        && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Returning false leaves this move unqueued and reports it as not consumed.
                    return false;
                }
                // The sixth button of row 4 gets the same move filter as the fourth.
                currentButton = listButton.get(4).get(5);
                if (touchX >= systemView.scaleX(alignX + unitX * currentButton.getXpos())
                        && touchX < systemView.scaleX(alignX + unitX
                                * (currentButton.getXpos() + currentButton.getWidthF()))
                        && touchY >= systemView.scaleY(alignY + 260.0F + unitY * currentButton.getYpos())
                        && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                * (currentButton.getYpos() + 1.0F))
                        && event.getAction() == MotionEvent.ACTION_MOVE) {
                    return false;
                }

                // Every other event is wrapped in a TouchInfo and queued; returning true reports
                // it as consumed, so later events of the gesture keep reaching this listener.
                listMotionEvent.add(ime.new TouchInfo(event));
                return true;
            }
        });
    }

    public float getAlignX() {
        return alignX;
    }

    public float getAlignY() {
        return alignY;
    }

    public AlphaNumericConfig getAlphaNumericConfig() {
        return iniAlphaNumeric;
    }

    public int getFlagFullwidthHalfwidth() {
        return flagFullwidthHalfwidth;
    }

    /**
     * Returns the live row list, so changes by a caller alter the keys that onDraw hit tests.
     */
    public List<List<KeyButton>> getListButton() {
        return listButton;
    }

    /**
     * Returns the queue itself; a caller adding TouchInfo entries here feeds onDraw directly.
     */
    public List<TouchInfo> getListMotionEvent() {
        return listMotionEvent;
    }

    /**
     * Returns the live press list, which currentButtons also points to after the first processed
     * touch.
     */
    public List<KeyButton> getListPressButton() {
        return listPressButton;
    }

    public List<Rect> getListPressDstRect() {
        return listPressDstRect;
    }

    public List<Integer> getListPressNo() {
        return listPressNo;
    }

    public List<Rect> getListPressSrcRect() {
        return listPressSrcRect;
    }

    /**
     * Returns the background rectangle computed in the constructor from the system view's bounds.
     */
    public Rect getNormalDstRect() {
        return dstAlphaNumericBg;
    }

    public float getUnitX() {
        return unitX;
    }

    public float getUnitY() {
        return unitY;
    }

    /**
     * Compares the label, ignoring case, against each branch in order and returns the value of the
     * first match, or 0 when none matches. In text fields a nonzero result is inserted as a single
     * character and 0 falls back to the key text; in terminal mode the result is written as one
     * byte whatever it is.
     */
    public byte keyCodeOf(final String keyString) {
        byte keyCode = 0;

        if (keyString.equalsIgnoreCase("")) {
            keyCode = 1;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 2;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 3;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 4;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 5;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 6;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 7;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 8;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 9;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 10;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 11;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 12;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 13;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 14;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 15;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 16;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 17;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 18;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 19;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 20;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 21;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 22;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 23;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 24;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 25;
        } else if (keyString.equalsIgnoreCase("")) {
            keyCode = 26;
        }

        return keyCode;
    }

    /**
     * isButtonPressed appends the key's source and destination rectangles to the press lists, and
     * isButtonHandle runs the key's action. onDraw passes true for both on a new press and false,
     * true for auto repeat, so repeats add no rectangles; the action edits the active
     * WindowSetting buffer when one is active and otherwise writes to the window's connection.
     */
    public void handleButton(final KeyButton button, boolean isButtonPressed,
            boolean isButtonHandle) {

        if (isButtonPressed) {
            // Position and width are in key units, the same values the layout parse stored.
            float nowY = button.getYpos();
            float nowX = button.getXpos();
            float nowWidth = button.getWidthF();
            // Source rectangle in bitmap pixels on a fixed 80 pixel grid with a 10 pixel margin. A
            // key at xpos 2, ypos 1 and width 1.5 gives left 170, top 90, right 290 and bottom
            // 170.
            Rect src = new Rect((int) (80 * nowX + 10), (int) (80 * nowY + 10),
                    (int) (80 * (nowWidth + nowX) + 10),
                    (int) (80 * (nowY + 1) + 10));
            // Destination uses the same screen formula as the hit tests, so the highlight lands on
            // the key that was touched.
            Rect dst = new Rect(systemView.scaleX(alignX + unitX * nowX),
                    systemView.scaleY(alignY + 260.0F + unitY * nowY),
                    systemView.scaleX(alignX + unitX * (nowWidth + nowX)),
                    systemView.scaleY(alignY + 260.0F + unitY * (nowY + 1)));
            // onDraw adds the pressed clone to listPressButton just before calling here, so
            // appending now keeps the three press lists on matching indexes.
            listPressSrcRect.add(src);
            listPressDstRect.add(dst);
        }

        if (isButtonHandle) {
            // With no current window the press is still recorded for drawing but no action runs.
            TerminalView window = systemView.getCurrentWindow();

            if (window != null) {
                WindowSetting setting = window.getWindowSetting();
                // While the window's WindowSetting is active it takes the keys, which then edit
                // its text buffers instead of reaching the connection.
                if (setting != null && window.getWindowSetting().isActive()) {

                    // The field being edited is picked by getBufferIndex from the setting's buffer
                    // array; the cursor is a code point index into that field.
                    StringBuilder buffer = setting.getBuffer()[setting
                            .getBufferIndex()];
                    String inputString = buffer.toString();
                    //textField
                    if (button.getType() == 't') {
                        // Rebuilds the field with the key's text inserted before the code point at
                        // the cursor. With the field ab, cursor 1 and key x, the loop copies a,
                        // inserts x at index 1, copies b, and the cursor later moves to 2.
                        StringBuilder newBuffer = new StringBuilder();
                        int cp = inputString.codePointCount(0, inputString.length());
                        for (int index = 0; index < cp; index++) {
                            // The inserted text follows shift xor capslock: exactly one of them
                            // picks keyShift or keyShift2, otherwise key or key2, by width mode.
                            // With ctrl held and shift off in items 31 and 32, a nonzero keyCodeOf
                            // result is inserted instead.
                            if (setting.getCurCodePointIndex() < cp
                                    && index == setting.getCurCodePointIndex()) {
                                if (!shift) {
                                    if (ctrl && (window.getWindowSetting().getItemNo() == 31
                                            || window.getWindowSetting().getItemNo() == 32)) {
                                        byte keyCode = 0;
                                        if (flagFullwidthHalfwidth == 9) {
                                            keyCode = keyCodeOf(button.getKey());
                                        } else if (flagFullwidthHalfwidth == 8) {
                                            keyCode = keyCodeOf(button.getKey2());
                                        }
                                        if (keyCode != 0) {
                                            newBuffer.append(new String(Character.toChars(keyCode)));
                                        } else if (!capslock) {
                                            if (flagFullwidthHalfwidth == 9) {
                                                newBuffer.append(button.getKey());
                                            } else if (flagFullwidthHalfwidth == 8) {
                                                newBuffer.append(button.getKey2());
                                            }
                                        } else {
                                            if (flagFullwidthHalfwidth == 9) {
                                                newBuffer.append(button.getKeyShift());
                                            } else if (flagFullwidthHalfwidth == 8) {
                                                newBuffer.append(button.getKeyShift2());
                                            }
                                        }
                                    } else if (!capslock) {
                                        if (flagFullwidthHalfwidth == 9) {
                                            newBuffer.append(button.getKey());
                                        } else if (flagFullwidthHalfwidth == 8) {
                                            newBuffer.append(button.getKey2());
                                        }
                                    } else {
                                        if (flagFullwidthHalfwidth == 9) {
                                            newBuffer.append(button.getKeyShift());
                                        } else if (flagFullwidthHalfwidth == 8) {
                                            newBuffer.append(button.getKeyShift2());
                                        }
                                    }
                                } else if (capslock) {
                                    if (flagFullwidthHalfwidth == 9) {
                                        newBuffer.append(button.getKey());
                                    } else if (flagFullwidthHalfwidth == 8) {
                                        newBuffer.append(button.getKey2());
                                    }
                                } else {
                                    if (flagFullwidthHalfwidth == 9) {
                                        newBuffer.append(button.getKeyShift());
                                    } else if (flagFullwidthHalfwidth == 8) {
                                        newBuffer.append(button.getKeyShift2());
                                    }
                                }
                            }
                            // Each existing character is copied after the insertion check, so the
                            // new text goes before the character at the cursor rather than after
                            // it.
                            int code = inputString.codePointAt(index);
                            // Only characters already in the field are lowered, by adding 32 to
                            // codes 65 to 90; the key text just inserted keeps its case.
                            if ((setting.getItemNo() == 2 || setting.getItemNo() == 22)
                                    && code >= 65 && code <= 90) {
                                // these fields hold upper case letters as lower case
                                newBuffer.append(new String(Character.toChars(code + 32)));
                            } else {
                                newBuffer.append(new String(Character.toChars(code)));
                            }
                        }
                        // A cursor at the end of the field never equals a loop index, so the key
                        // text is appended here with the same selection rules.
                        if (setting.getCurCodePointIndex() == cp) {
                            if (!shift) {
                                if (ctrl && (window.getWindowSetting().getItemNo() == 31
                                        || window.getWindowSetting().getItemNo() == 32)) {
                                    byte keyCode = 0;
                                    if (flagFullwidthHalfwidth == 9) {
                                        keyCode = keyCodeOf(button.getKey());
                                    } else if (flagFullwidthHalfwidth == 8) {
                                        keyCode = keyCodeOf(button.getKey2());
                                    }
                                    if (keyCode != 0) {
                                        newBuffer.append(new String(Character.toChars(keyCode)));
                                    } else if (!capslock) {
                                        if (flagFullwidthHalfwidth == 9) {
                                            newBuffer.append(button.getKey());
                                        } else if (flagFullwidthHalfwidth == 8) {
                                            newBuffer.append(button.getKey2());
                                        }
                                    } else {
                                        if (flagFullwidthHalfwidth == 9) {
                                            newBuffer.append(button.getKeyShift());
                                        } else if (flagFullwidthHalfwidth == 8) {
                                            newBuffer.append(button.getKeyShift2());
                                        }
                                    }
                                } else if (!capslock) {
                                    if (flagFullwidthHalfwidth == 9) {
                                        newBuffer.append(button.getKey());
                                    } else if (flagFullwidthHalfwidth == 8) {
                                        newBuffer.append(button.getKey2());
                                    }
                                } else {
                                    if (flagFullwidthHalfwidth == 9) {
                                        newBuffer.append(button.getKeyShift());
                                    } else if (flagFullwidthHalfwidth == 8) {
                                        newBuffer.append(button.getKeyShift2());
                                    }
                                }
                            } else if (capslock) {
                                if (flagFullwidthHalfwidth == 9) {
                                    newBuffer.append(button.getKey());
                                } else if (flagFullwidthHalfwidth == 8) {
                                    newBuffer.append(button.getKey2());
                                }
                            } else {
                                if (flagFullwidthHalfwidth == 9) {
                                    newBuffer.append(button.getKeyShift());
                                } else if (flagFullwidthHalfwidth == 8) {
                                    newBuffer.append(button.getKeyShift2());
                                }
                            }
                        }

                        // The length is counted in code points, not chars, and checked against a
                        // limit chosen per item.
                        int newLength = newBuffer.toString().codePointCount(0,
                                newBuffer.toString().length());
                        int maxLength;
                        // Items without a case here return without changing the field or the
                        // cursor.
                        switch (setting.getItemNo()) {
                        case 1:
                            maxLength = 80;
                            break;
                        case 2:
                            maxLength = 255;
                            break;
                        case 3:
                            maxLength = 5;
                            break;
                        case 5:
                            // Item 5 has three fields: the first two take up to 12 code points and
                            // the third up to 80; any other buffer index leaves the field
                            // unchanged.
                            if (setting.getBufferIndex() == 0
                                    || setting.getBufferIndex() == 1) {
                                maxLength = 12;
                            } else if (setting.getBufferIndex() == 2) {
                                maxLength = 80;
                            } else {
                                return;
                            }
                            break;
                        case 8:
                            maxLength = 12;
                            break;
                        case 21:
                            maxLength = 80;
                            break;
                        case 22:
                            maxLength = 255;
                            break;
                        case 31:
                        case 32:
                            maxLength = 80;
                            break;
                        default:
                            return;
                        }

                        // On success the field is replaced and the cursor moves one place,
                        // whatever the length of the inserted text.
                        if (newLength <= maxLength) {
                            setting.getBuffer()[setting.getBufferIndex()] = newBuffer;
                            setting.setCurCodePointIndex(setting.getCurCodePointIndex() + 1);
                        } else {
                            // Over the limit the field and cursor stay as they were and the IME is
                            // reset.
                            ime.reset();
                        }

                    } else if (button.getType() == 'f') {
                        // Function keys are told apart by the row and column values passed to
                        // isWithin. Row 0 column 13 deletes backwards from the cursor.
                        if ((button.isWithin(0, button.getYpos(),
                                0) && button.isWithin(13, button
                                .getXpos(), button.getWidthF()))) {
                            // An empty field is left unchanged.
                            if (buffer.length() > 0) {
                                int cp = buffer.codePointCount(0, buffer
                                        .length());

                                StringBuilder newBuffer = new StringBuilder();

                                // sub is how many code points are removed: the text before offset
                                // minus sub and the text from offset on are copied. With a, b, a
                                // line feed and c and the cursor at 3, sub is 2, the result is ac
                                // and the cursor moves to 1.
                                int offset = setting
                                        .getCurCodePointIndex();
                                // a line break is removed together with the character before it
                                int sub = (offset > 0 && buffer
                                        .codePointAt(offset - 1) == 10 ? 2
                                        : 1);
                                int index = 0;
                                // First copy: everything up to the removed span.
                                for (index = 0; index < offset - sub; index++) {
                                    newBuffer
                                            .append(new String(
                                                    Character
                                                            .toChars(buffer
                                                                    .codePointAt(index))));
                                }
                                // Second copy: everything from the cursor to the end.
                                for (index = offset; index < cp; index++) {
                                    newBuffer
                                            .append(new String(
                                                    Character
                                                            .toChars(buffer
                                                                    .codePointAt(index))));
                                }

                                setting.getBuffer()[setting
                                        .getBufferIndex()] = newBuffer;

                                // At cursor 0 the second copy covers the whole field, so nothing
                                // is removed and the cursor stays 0.
                                if (setting.getCurCodePointIndex() != 0) {
                                    setting.setCurCodePointIndex(setting
                                            .getCurCodePointIndex()
                                            - sub);
                                } else {
                                    setting.setCurCodePointIndex(0);
                                }
                            }

                        } else if (button.isWithin(1, button.getYpos(),
                                0) && button.isWithin(15, button.getXpos(), button
                                .getWidthF())) {
                            // no action in text fields

                        } else if (button.isWithin(1, button.getYpos(),
                                0) && button.isWithin(16, button.getXpos(), button
                                .getWidthF())) {
                            // Row 1 column 16 moves the cursor to the start of the field.
                            setting.setCurCodePointIndex(0);

                        } else if (button.isWithin(0, button.getYpos(),
                                0) && button.isWithin(17, button.getXpos(), button
                                .getWidthF())) {
                            // no action in text fields

                        } else if (button.isWithin(1, button.getYpos(),
                                0) && button.isWithin(0, button.getXpos(), button
                                .getWidthF())) {
                            // Row 1 column 0 inserts four spaces at the cursor. With abc and
                            // cursor 1 the field becomes a, four spaces and bc, and the cursor is
                            // set to 7 minus 2, which is 5, just after the spaces.
                            String str = setting.getBuffer()[setting.getBufferIndex()].toString();
                            int cp = str.codePointCount(0, str.length());
                            int remain = cp - setting.getCurCodePointIndex();
                            StringBuilder newBuffer = new StringBuilder();
                            StringBuilder spaces = new StringBuilder();
                            // The spaces are added on reaching the cursor index, so they land
                            // before the character under the cursor.
                            for (int index = 0; index < cp; index++) {
                                if (index == setting.getCurCodePointIndex()) {
                                    for (int k = 0; k < 4; k++) {
                                        spaces.append(new String(Character.toChars(32)));
                                    }
                                    newBuffer.append(spaces);
                                }
                                newBuffer.append(Character.toChars(str.codePointAt(index)));
                            }
                            // remain is 0 only when the cursor sits at the end, where the loop
                            // never meets it, so the spaces are appended instead.
                            if (remain == 0) {
                                for (int k = 0; k < 4; k++) {
                                    spaces.append(new String(Character.toChars(32)));
                                }
                                newBuffer.append(spaces);
                            }
                            // The new length adds exactly the four spaces to the old code point
                            // count.
                            int newLength = cp + 4;
                            int maxLength;
                            switch (setting.getItemNo()) {
                            case 1:
                            case 21:
                                maxLength = 80;
                                break;
                            case 5:
                                if (setting.getBufferIndex() == 0) {
                                    maxLength = 0;
                                } else if (setting.getBufferIndex() == 1) {
                                    maxLength = 12;
                                } else if (setting.getBufferIndex() == 2) {
                                    maxLength = 80;
                                } else {
                                    return;
                                }
                                break;
                            case 2:
                            case 8:
                            case 22:
                                // these fields take no inserted spaces
                                maxLength = 0;
                                break;
                            case 31:
                            case 32:
                                maxLength = 80;
                                break;
                            default:
                                return;
                            }
                            // Since newLength is at least 4, a limit of 0 can never be met, so
                            // those items fall to ime.reset and keep their text.
                            if (newLength <= maxLength) {
                                setting.getBuffer()[setting.getBufferIndex()] = newBuffer;
                                setting.setCurCodePointIndex(newLength - remain);
                            } else {
                                ime.reset();
                            }

                        } else if (button.isWithin(1, button.getYpos(),
                                0) && button.isWithin(17, button.getXpos(), button
                                .getWidthF())) {
                            // no action in text fields

                        } else if (button.isWithin(2, button.getYpos(),
                                0) && button.isWithin(0, button.getXpos(), button
                                .getWidthF())) {
                            // Row 2 column 0 toggles caps lock and shows a notice for the
                            // resulting mode; language 0 and 1 of the window data's menu config
                            // pick the message set, and any other language shows nothing.
                            try {
                                capslock = !capslock;

                                // The notice reflects both the width mode and the new caps lock
                                // state.
                                if (flagFullwidthHalfwidth == 8) {
                                    if (mainView.getWindowData().getMenuConfig().language
                                            .equals("0")) {
                                        if (capslock) {
                                            msg.show("Alphanumeric Fullwidth Uppercase", 0, 30);
                                        } else {
                                            msg.show("Alphanumeric Fullwidth", 0, 30);
                                        }
                                    } else if (mainView.getWindowData().getMenuConfig().language
                                            .equals("1")) {
                                        if (capslock) {
                                            msg.show("\u82f1\u6578\u5168\u5f62\u5927\u5beb", 0, 30);
                                        } else {
                                            msg.show("", 0, 30);
                                        }
                                    }
                                } else if (flagFullwidthHalfwidth == 9) {
                                    if (mainView.getWindowData().getMenuConfig().language
                                            .equals("0")) {
                                        if (capslock) {
                                            msg.show("Alphanumeric Uppercase", 0, 30);
                                        } else {
                                            msg.show("Alphanumeric", 0, 30);
                                        }
                                    } else if (mainView.getWindowData().getMenuConfig().language
                                            .equals("1")) {
                                        if (capslock) {
                                            msg.show("", 0, 30);
                                        } else {
                                            msg.show("", 0, 30);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failing notice is reported through systemView instead of being
                                // thrown, and caps lock stays toggled.
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if (button.isWithin(2, button.getYpos(),
                                0) && button.isWithin(13, button.getXpos(), button
                                .getWidthF())) {
                            // Row 2 column 13 depends on the item. Item 5 steps to its next field
                            // with the cursor at that field's end, and only from its last field
                            // falls through to submit like the single field items.
                            switch (setting.getItemNo()) {
                            case 5:
                                // Each step ends with break, so one press moves only one field.
                                if (setting.getBufferIndex() == 0) {
                                    setting.setBufferIndex(1);
                                    String str = setting.getBuffer()[1].toString();
                                    setting.setCurCodePointIndex(str.codePointCount(0, str.length()));
                                    break;
                                } else if (setting.getBufferIndex() == 1) {
                                    setting.setBufferIndex(2);
                                    String str = setting.getBuffer()[2].toString();
                                    setting.setCurCodePointIndex(str.codePointCount(0, str.length()));
                                    break;
                                } else if (setting.getBufferIndex() != 2) {
                                    break;
                                }
                                // the last field submits like the single field items
                            case 1:
                            case 2:
                            case 3:
                            case 8:
                            case 21:
                            case 22: {
                                // Submits by faking a tap: a down event at the centre of the
                                // setting's check rectangle is dispatched to the WindowSetting.
                                Rect checkRect = window.getWindowSetting()
                                        .getCheckRect();
                                // The event uses the current uptime for both down and event time
                                // and a meta state of 0; no matching up event is sent.
                                MotionEvent down = MotionEvent.obtain(
                                        SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_DOWN,
                                        (checkRect.left + checkRect.right) / 2.0F,
                                        (checkRect.top + checkRect.bottom) / 2.0F, 0);
                                // The event is recycled right after dispatch, so whatever handles
                                // it must not keep a reference to it.
                                window.getWindowSetting().dispatchTouchEvent(down);
                                down.recycle();
                                break;
                            }
                            case 31:
                            case 32: {
                                // Items 31 and 32 rebuild the field around the cursor and count
                                // the result as two code points longer against a limit of 80.
                                String str = setting.getBuffer()[setting.getBufferIndex()].toString();
                                int cp = str.codePointCount(0, str.length());
                                int remain = cp - setting.getCurCodePointIndex();
                                StringBuilder newBuffer = new StringBuilder();
                                StringBuilder lineBreak = new StringBuilder();
                                for (int index = 0; index < cp; index++) {
                                    if (index == setting.getCurCodePointIndex()) {
                                        lineBreak.append(new String(new byte[]{}));
                                        newBuffer.append(lineBreak);
                                    }
                                    newBuffer.append(Character.toChars(str.codePointAt(index)));
                                }
                                if (remain == 0) {
                                    newBuffer.append(lineBreak.append(new String(new byte[]{})));
                                }
                                // The cursor moves to the new length only when it was already at
                                // the end; otherwise it keeps its index.
                                int newLength = cp + 2;
                                if (newLength <= 80) {
                                    setting.getBuffer()[setting.getBufferIndex()] = newBuffer;
                                    if (remain == 0) {
                                        setting.setCurCodePointIndex(newLength);
                                    }
                                } else {
                                    ime.reset();
                                }
                                break;
                            }
                            default:
                                break;
                            }

                        } else if (button.isWithin(2, button.getYpos(),
                                0) && button.isWithin(15, button.getXpos(), button
                                .getWidthF())) {
                            // Row 2 column 15 drops the code point at the cursor and leaves the
                            // cursor in place, so it deletes forward; with the cursor at the end
                            // nothing is removed.
                            String str = setting.getBuffer()[setting.getBufferIndex()].toString();
                            int cp = str.codePointCount(0, str.length());
                            StringBuilder newBuffer = new StringBuilder();
                            for (int index = 0; index < cp; index++) {
                                if (index != setting.getCurCodePointIndex()) {
                                    newBuffer.append(new String(Character.toChars(str.codePointAt(index))));
                                }
                            }
                            setting.getBuffer()[setting.getBufferIndex()] = newBuffer;

                        } else if (button.isWithin(2, button.getYpos(),
                                0) && button.isWithin(16, button.getXpos(), button
                                .getWidthF())) {
                            // Row 2 column 16 moves the cursor to the end of the field.
                            String str = setting.getBuffer()[setting.getBufferIndex()].toString();
                            setting.setCurCodePointIndex(str.codePointCount(0, str.length()));

                        } else if (button.isWithin(2, button.getYpos(),
                                0) && button.isWithin(17, button.getXpos(), button
                                .getWidthF())) {
                            // no action in text fields

                        } else if ((button.isWithin(3, button.getYpos(),
                                0) && button.isWithin(0, button.getXpos(), button
                                .getWidthF()))
                                || (button.isWithin(3, button.getYpos(),
                                        0) && button.isWithin(12.5f, button
                                        .getXpos(), button.getWidthF()))) {
                            // Shift stays set until its key is released in onDraw; the next text
                            // key then uses the shifted text unless caps lock is also on.
                            shift = true;

                        } else if (button.isWithin(3, button.getYpos(),
                                0) && button.isWithin(16, button.getXpos(), button
                                .getWidthF())) {

                            // Row 3 column 16 matters only for item 5, stepping back one field;
                            // every other item ignores it.
                            switch (setting.getItemNo()) {
                            case 1:
                                break;
                            case 2:
                                break;
                            case 3:
                                break;
                            case 5:
                                // From field 1 the cursor moves to the end of field 0, from field
                                // 2 to the end of field 1, and field 0 stays where it is.
                                if (setting.getBufferIndex() != 0) {

                                    if (setting.getBufferIndex() == 1) {
                                        String str = setting.getBuffer()[0].toString();
                                        int cp = str.codePointCount(0,
                                                str.length());
                                        setting.setCurCodePointIndex(cp);
                                        setting.setBufferIndex(0);
                                    } else if (setting.getBufferIndex() != 2) {

                                    } else {
                                        String str = setting.getBuffer()[1].toString();
                                        int cp = str.codePointCount(0,
                                                str.length());
                                        setting.setCurCodePointIndex(cp);
                                        setting.setBufferIndex(1);
                                    }

                                }
                                break;
                            case 8:
                                break;
                            case 21:
                                break;
                            case 22:
                                break;
                            case 31:
                                break;
                            case 32:
                                break;
                            default:
                                break;
                            }

                        } else if (button.isWithin(4, button.getYpos(),
                                0) && button.isWithin(3, button.getXpos(), button
                                .getWidthF())) {
                            // Row 4 column 3 flips the width mode between 9 and 8 and shows a
                            // notice for the new mode together with the caps lock state.
                            if (flagFullwidthHalfwidth == 9) {
                                flagFullwidthHalfwidth = 8;
                                if (mainView.getWindowData().getMenuConfig().language
                                        .equals("0")) {
                                    if (capslock) {
                                        msg.show("Alphanumeric Fullwidth Uppercase", 0, 30);
                                    } else {
                                        msg.show("Alphanumeric Fullwidth", 0, 30);
                                    }
                                } else if (mainView.getWindowData().getMenuConfig().language
                                        .equals("1")) {
                                    if (capslock) {
                                        msg.show("\u82f1\u6578\u5168\u5f62\u5927\u5beb", 0, 30);
                                    } else {
                                        msg.show("", 0, 30);
                                    }
                                }
                            } else if (flagFullwidthHalfwidth == 8) {
                                flagFullwidthHalfwidth = 9;
                                if (mainView.getWindowData().getMenuConfig().language
                                        .equals("0")) {
                                    if (capslock) {
                                        msg.show("Alphanumeric Uppercase", 0, 30);
                                    } else {
                                        msg.show("Alphanumeric", 0, 30);
                                    }
                                } else if (mainView.getWindowData().getMenuConfig().language
                                        .equals("1")) {
                                    if (capslock) {
                                        msg.show("", 0, 30);
                                    } else {
                                        msg.show("", 0, 30);
                                    }
                                }
                            }

                        } else if ((button.isWithin(4, button.getYpos(),
                                0) && button.isWithin(4.5f, button
                                .getXpos(), button.getWidthF()))) {
                            // The alt flags are set here and read on release in onDraw, where they
                            // switch the input method.
                            altLeft = true;

                        } else if ((button.isWithin(4, button.getYpos(),
                                0) && button.isWithin(10.5f, button
                                .getXpos(), button.getWidthF()))) {
                            altRight = true;

                        } else if ((button.isWithin(4, button.getYpos(),
                                0) && button.isWithin(6, button.getXpos(),
                                button.getWidthF()))) {
                            // Row 4 column 6 inserts one space with the same cursor and limit
                            // rules as the four-space insert; with abc and cursor 1 the cursor
                            // ends at 4 minus 2, which is 2.
                            String str = setting.getBuffer()[setting.getBufferIndex()].toString();
                            int cp = str.codePointCount(0, str.length());
                            int remain = cp - setting.getCurCodePointIndex();
                            StringBuilder newBuffer = new StringBuilder();
                            StringBuilder spaces = new StringBuilder();
                            for (int index = 0; index < cp; index++) {
                                if (index == setting.getCurCodePointIndex()) {
                                    for (int k = 0; k < 1; k++) {
                                        spaces.append(new String(Character.toChars(32)));
                                    }
                                    newBuffer.append(spaces);
                                }
                                newBuffer.append(Character.toChars(str.codePointAt(index)));
                            }
                            if (remain == 0) {
                                for (int k = 0; k < 1; k++) {
                                    spaces.append(new String(Character.toChars(32)));
                                }
                                newBuffer.append(spaces);
                            }
                            // One space means at most one code point more, and limit 0 rejects it
                            // just as it rejects the four spaces.
                            int newLength = cp + 1;
                            int maxLength;
                            switch (setting.getItemNo()) {
                            case 1:
                            case 21:
                                maxLength = 80;
                                break;
                            case 5:
                                if (setting.getBufferIndex() == 0) {
                                    maxLength = 0;
                                } else if (setting.getBufferIndex() == 1) {
                                    maxLength = 12;
                                } else if (setting.getBufferIndex() == 2) {
                                    maxLength = 80;
                                } else {
                                    return;
                                }
                                break;
                            case 2:
                            case 8:
                            case 22:
                                // these fields take no inserted spaces
                                maxLength = 0;
                                break;
                            case 31:
                            case 32:
                                maxLength = 80;
                                break;
                            default:
                                return;
                            }
                            if (newLength <= maxLength) {
                                setting.getBuffer()[setting.getBufferIndex()] = newBuffer;
                                setting.setCurCodePointIndex(newLength - remain);
                            } else {
                                ime.reset();
                            }

                        } else if ((button.isWithin(4, button.getYpos(),
                                0) && button.isWithin(15, button.getXpos(),
                                button.getWidthF()))) {
                            // Row 4 column 15 moves the cursor left and stops at 0.
                            if (setting.getCurCodePointIndex() > 0) {
                                setting.setCurCodePointIndex(setting.getCurCodePointIndex() - 1);
                            }

                        } else if ((button.isWithin(4, button.getYpos(),
                                0) && button.isWithin(16, button.getXpos(),
                                button.getWidthF()))) {
                            // Row 4 column 16 steps item 5 forward one field with the cursor at
                            // that field's end; unlike row 2 column 13 it never submits from the
                            // last field.
                            if (setting.getItemNo() == 5) {
                                if (setting.getBufferIndex() == 0) {
                                    String str = setting.getBuffer()[1].toString();
                                    setting.setCurCodePointIndex(str.codePointCount(0, str.length()));
                                    setting.setBufferIndex(1);
                                } else if (setting.getBufferIndex() == 1) {
                                    String str = setting.getBuffer()[2].toString();
                                    setting.setCurCodePointIndex(str.codePointCount(0, str.length()));
                                    setting.setBufferIndex(2);
                                }
                            }

                        } else if ((button.isWithin(4, button.getYpos(),
                                0) && button.isWithin(17, button.getXpos(),
                                button.getWidthF()))) {
                            // Row 4 column 17 moves the cursor right and stops at the field's code
                            // point count.
                            String str = setting.getBuffer()[setting.getBufferIndex()].toString();
                            if (setting.getCurCodePointIndex() < str.codePointCount(0, str.length())) {
                                setting.setCurCodePointIndex(setting.getCurCodePointIndex() + 1);
                            }
                        }

                    }

                } else {

                    // With no active setting, keys go to the connection, and only while the
                    // window's state is 1; in any other state the press does nothing beyond its
                    // rectangles.
                    if (window.getState() != 1) {
                        return;
                    }

                    // Text keys write their bytes straight to the client thread's stream and flush
                    // at once; failures are reported, not thrown.
                    if (button.getType() == 't') {
                        // Ctrl takes priority over shift and sends the single byte keyCodeOf gives
                        // for the key's shifted label.
                        if (ctrl) {
                            try {
                                window.getClientThread().getOutputStream().write(
                                        new byte[]{keyCodeOf(button.getKeyShift())});
                                window.getClientThread().getOutputStream().flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }
                        } else if (shift) {
                            // As in text fields, exactly one of shift and capslock sends keyShift;
                            // the text is encoded with the window's encoding before writing.
                            if (capslock) {
                                try {
                                    window.getClientThread()
                                            .getOutputStream()
                                            .write(button.getKey()
                                                    .getBytes(
                                                            window.getEncoding()));
                                    window.getClientThread().getOutputStream()
                                            .flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix
                                            + e.getStackTrace()[0]
                                                    .getLineNumber()
                                            + ": " + e.getMessage());
                                }
                            } else {
                                try {
                                    window.getClientThread()
                                            .getOutputStream()
                                            .write(button.getKeyShift()
                                                    .getBytes(
                                                            window.getEncoding()));
                                    window.getClientThread().getOutputStream()
                                            .flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix
                                            + e.getStackTrace()[0]
                                                    .getLineNumber()
                                            + ": " + e.getMessage());
                                }
                            }
                        } else {
                            // Without shift, caps lock alone selects the shifted text and neither
                            // selects the plain key.
                            if (capslock) {
                                try {
                                    window.getClientThread()
                                            .getOutputStream()
                                            .write(button.getKeyShift()
                                                    .getBytes(
                                                            window.getEncoding()));
                                    window.getClientThread().getOutputStream()
                                            .flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix
                                            + e.getStackTrace()[0]
                                                    .getLineNumber()
                                            + ": " + e.getMessage());
                                }
                            } else {
                                try {
                                    window.getClientThread()
                                            .getOutputStream()
                                            .write(button.getKey()
                                                    .getBytes(
                                                            window.getEncoding()));
                                    window.getClientThread().getOutputStream()
                                            .flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix
                                            + e.getStackTrace()[0]
                                                    .getLineNumber()
                                            + ": " + e.getMessage());
                                }
                            }
                        }

                    } else if (button.getType() == 'f') {

                        // Function keys send fixed bytes or act locally. Row 0 column 13 sends
                        // byte 127.
                        if ((button.isWithin(0, button
                                .getYpos(), 0) && button.isWithin(13,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{127});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(0, button
                                .getYpos(), 0) && button.isWithin(15,
                                button.getXpos(), button
                                        .getWidthF()))) {

                            // Row 0 column 15 sends the session menu config's left shortcut key
                            // string in the window's encoding.
                            try {
                                window.getClientThread()
                                        .getOutputStream()
                                        .write(mainView
                                                .getActivity()
                                                .getSession()
                                                .getMenuConfig().leftShortcutKeys
                                                .getBytes(window.getEncoding()));
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(0, button
                                .getYpos(), 0) && button.isWithin(16,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            // Row 0 column 16 sends the middle shortcut key string the same way.
                            try {
                                window.getClientThread()
                                        .getOutputStream()
                                        .write(mainView
                                                .getActivity()
                                                .getSession()
                                                .getMenuConfig().middleShortcutKeys
                                                .getBytes(window.getEncoding()));
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(0, button
                                .getYpos(), 0) && button.isWithin(17,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                //ESC
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{27});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(1, button
                                .getYpos(), 0) && button.isWithin(15,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(1, button
                                .getYpos(), 0) && button.isWithin(16,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(1, button
                                .getYpos(), 0) && button.isWithin(0,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                //Tab
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{9});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(1, button
                                .getYpos(), 0) && button.isWithin(17,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(2, button
                                .getYpos(), 0) && button.isWithin(0,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            // Caps lock toggles here exactly as in text fields, and nothing is
                            // sent.
                            try {
                                capslock = !capslock;

                                if (flagFullwidthHalfwidth == 8) {
                                    if (mainView.getWindowData().getMenuConfig().language
                                            .equals("0")) {
                                        if (capslock) {
                                            msg.show("Alphanumeric Fullwidth Uppercase", 0, 30);
                                        } else {
                                            msg.show("Alphanumeric Fullwidth", 0, 30);
                                        }
                                    } else if (mainView.getWindowData().getMenuConfig().language
                                            .equals("1")) {
                                        if (capslock) {
                                            msg.show("\u82f1\u6578\u5168\u5f62\u5927\u5beb", 0, 30);
                                        } else {
                                            msg.show("", 0, 30);
                                        }
                                    }
                                } else if (flagFullwidthHalfwidth == 9) {
                                    if (mainView.getWindowData().getMenuConfig().language
                                            .equals("0")) {
                                        if (capslock) {
                                            msg.show("Alphanumeric Uppercase", 0, 30);
                                        } else {
                                            msg.show("Alphanumeric", 0, 30);
                                        }
                                    } else if (mainView.getWindowData().getMenuConfig().language
                                            .equals("1")) {
                                        if (capslock) {
                                            msg.show("", 0, 30);
                                        } else {
                                            msg.show("", 0, 30);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(2, button
                                .getYpos(), 0) && button.isWithin(13,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            // Row 2 column 13 sends the text collected in the window's IME buffer,
                            // or a carriage return and line feed when that buffer is empty.
                            String bufferText = window.getSystemIME()
                                    .getBuffer().toString();
                            try {
                                // The length is checked in chars; any collected text is sent
                                // whole.
                                if (bufferText.length() > 0) {
                                    //send
                                    window.getClientThread()
                                            .getOutputStream().write(bufferText
                                                    .getBytes(window.getEncoding()));
                                    window.getClientThread()
                                            .getOutputStream().flush();
                                    // The buffer is replaced only after a successful write and
                                    // flush, so text that failed to send stays collected.
                                    window.getSystemIME()
                                            .setBuffer(
                                                    new StringBuilder());
                                } else {
                                    // 0D 0A
                                    window.getClientThread().getOutputStream()
                                            .write(new byte[]{13, 10});
                                    window.getClientThread().getOutputStream()
                                            .flush();
                                }
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(2, button
                                .getYpos(), 0) && button.isWithin(15,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(2, button
                                .getYpos(), 0) && button.isWithin(16,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(2, button
                                .getYpos(), 0) && button.isWithin(17,
                                button.getXpos(), button
                                        .getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(3, button
                                .getYpos(), 0) && button.isWithin(0,
                                button.getXpos(), button
                                        .getWidthF()))
                                || (button.isWithin(3, button
                                        .getYpos(), 0) && button
                                        .isWithin(12.5f, button
                                                .getXpos(), button
                                                .getWidthF()))) {
                            // The same shift rule as in text fields, so the next text key sends
                            // its shifted label.
                            shift = true;

                        } else if (button.isWithin(3, button
                                .getYpos(), 0) && button.isWithin(16,
                                button.getXpos(), button.getWidthF())) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(1.5f, button
                                .getXpos(), button.getWidthF()))) {
                            // Row 4 column 1.5 hands input to the system menu: the menu becomes
                            // active with previous Y set to -1 and the current window is
                            // deactivated.
                            systemView.getSystemMenu().setActive(true);
                            systemView.getSystemMenu().setPreviousY(-1);
                            systemView.getCurrentWindow().setActive(false);
                            ime.setBuffer(new StringBuilder());
                            // The IME is cleared, reset and put into state 1 before it is told to
                            // move down and its sight is set to 2.
                            ime.reset();
                            ime.setLoop(false);
                            ime.setStateNo(1);
                            ime.startMoveDown();
                            ime.setSight(2);

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(0,
                                button.getXpos(), button
                                        .getWidthF()))
                                || (button.isWithin(4, button
                                        .getYpos(), 0) && button
                                        .isWithin(13.5f, button
                                                .getXpos(), button
                                                .getWidthF()))) {
                            // Ctrl is held until release; while set, text keys send keyCodeOf
                            // bytes and auto repeat in onDraw pauses.
                            ctrl = true;

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(3, button
                                .getXpos(), button.getWidthF()))) {
                            if (flagFullwidthHalfwidth == 9) {
                                flagFullwidthHalfwidth = 8;
                                if (mainView.getWindowData().getMenuConfig().language
                                        .equals("0")) {
                                    if (capslock) {
                                        msg.show("Alphanumeric Fullwidth Uppercase", 0, 30);
                                    } else {
                                        msg.show("Alphanumeric Fullwidth", 0, 30);
                                    }
                                } else if (mainView.getWindowData().getMenuConfig().language
                                        .equals("1")) {
                                    if (capslock) {
                                        msg.show("\u82f1\u6578\u5168\u5f62\u5927\u5beb", 0, 30);
                                    } else {
                                        msg.show("", 0, 30);
                                    }
                                }
                            } else if (flagFullwidthHalfwidth == 8) {
                                flagFullwidthHalfwidth = 9;
                                if (mainView.getWindowData().getMenuConfig().language
                                        .equals("0")) {
                                    if (capslock) {
                                        msg.show("Alphanumeric Uppercase", 0, 30);
                                    } else {
                                        msg.show("Alphanumeric", 0, 30);
                                    }
                                } else if (mainView.getWindowData().getMenuConfig().language
                                        .equals("1")) {
                                    if (capslock) {
                                        msg.show("", 0, 30);
                                    } else {
                                        msg.show("", 0, 30);
                                    }
                                }
                            }

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(4.5f, button
                                .getXpos(), button.getWidthF()))) {
                            altLeft = true;

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(10.5f, button
                                .getXpos(), button.getWidthF()))) {
                            altRight = true;

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(6, button
                                .getXpos(), button.getWidthF()))) {
                            // While the IME buffer holds text the space is appended to it and goes
                            // out with the next send; otherwise byte 32 is written at once.
                            String inputString = window
                                    .getSystemIME().getBuffer()
                                    .toString();
                            try {
                                if (inputString.length() > 0) {
                                    window.getSystemIME()
                                            .getBuffer()
                                            .append(Character.toChars(32));
                                } else {
                                    window.getClientThread().getOutputStream()
                                            .write(new byte[]{32});
                                    window.getClientThread().getOutputStream()
                                            .flush();
                                }
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(12, button
                                .getXpos(), button.getWidthF()))) {
                            //IME
                            TerminalView window2 = systemView
                                    .getCurrentWindow();
                            // Row 4 column 12 sets the current window's setting to item 30 and
                            // makes it and its IME active, then sets window type 3; with the
                            // setting active, later keys take the text field path.
                            window2.getWindowSetting().setItemNo(30);
                            window2.getWindowSetting().setActive(true);
                            window2.getWindowSetting().getSystemIME()
                                    .setActive(true);
                            window2.setType(3);

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(15, button
                                .getXpos(), button.getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(16, button
                                .getXpos(), button.getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        } else if ((button.isWithin(4, button
                                .getYpos(), 0) && button.isWithin(17, button
                                .getXpos(), button.getWidthF()))) {
                            try {
                                window.getClientThread().getOutputStream()
                                        .write(new byte[]{});
                                window.getClientThread().getOutputStream()
                                        .flush();
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix
                                        + e.getStackTrace()[0]
                                                .getLineNumber()
                                        + ": " + e.getMessage());
                            }

                        }

                    }

                }

            }
        }

    }

    /**
     * Each pass handles at most the oldest queued touch, repaints the background and the pressed
     * keys, and advances auto repeat by one step, so repeat timing is counted in drawing passes
     * rather than in time.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // With an empty queue the touch handling is skipped and the view is only drawn.
        if ((listMotionEvent != null) && (listMotionEvent.size() > 0)) {
            TouchInfo aTouchInfo = listMotionEvent.get(0);
            TerminalView window = systemView.getCurrentWindow();

            // The pointer count and coordinates come from the queued copy, not from a live event.
            int pointerCount = aTouchInfo.getPointerCount();
            float touchX = 0;
            float touchY = 0;
            boolean foundButton = false;

            switch (aTouchInfo.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // At most two pointers are examined; a third finger is ignored.
                if (pointerCount > 1) {
                    pointerCount = 2;
                }
                for (int pid = 0; pid < pointerCount; pid++) {

                    touchX = aTouchInfo.getXs().get(pid);
                    touchY = aTouchInfo.getYs().get(pid);
                    foundButton = false;

                    // A pointer already over a pressed key adds nothing, so a repeated down does
                    // not press that key twice.
                    for (int i = 0; i < listPressButton.size(); i++) {
                        KeyButton aButton = listPressButton.get(i);

                        if (aButton.isActive()
                                && touchX >= systemView.scaleX(alignX + unitX * aButton.getXpos())
                                && touchX < systemView.scaleX(alignX + unitX
                                        * (aButton.getXpos() + aButton.getWidthF()))
                                && touchY >= systemView.scaleY(alignY + 260.0F + unitY * aButton.getYpos())
                                && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                        * (aButton.getYpos() + 1.0F))) {
                            foundButton = true;
                            break;
                        }
                    }

                    if (!foundButton) {
                        // The row is found from the height of each row's first button, then only
                        // that row is scanned for an active key under the pointer.
                        for (int i = 0; i < listButton.size(); i++) {
                            KeyButton aButton = listButton.get(i).get(0);

                            if (touchY >= systemView.scaleY(alignY + 260.0F + unitY * aButton.getYpos())
                                    && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                            * (aButton.getYpos() + 1.0F))) {
                                List<KeyButton> rowButton = listButton
                                        .get(i);
                                // Keys are tested in layout order and the first match wins.
                                for (int j = 0; j < rowButton.size(); j++) {
                                    KeyButton currentButton = listButton.get(i)
                                            .get(j);
                                    if (currentButton.isActive()
                                            && touchX >= systemView.scaleX(alignX + unitX
                                                    * currentButton.getXpos())
                                            && touchX < systemView.scaleX(alignX + unitX
                                                    * (currentButton.getXpos() + currentButton.getWidthF()))
                                            && touchY >= systemView.scaleY(alignY + 260.0F + unitY
                                                    * currentButton.getYpos())
                                            && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                                    * (currentButton.getYpos() + 1.0F))) {
                                        // clone button
                                        KeyButton cloneButton = ime.new KeyButton(
                                                currentButton);
                                        // The pressed state lives on a clone, so focus, state and
                                        // delay counter never change the layout's own button; the
                                        // clone starts focused in state 1 with a zero delay.
                                        cloneButton.setFocus(true);
                                        cloneButton.setState(1);
                                        cloneButton.setDelayCounter(0);

                                        // The number is recorded next to the clone.
                                        listPressNo.add(new Integer(
                                                cloneButton.getNo()));
                                        listPressButton
                                                .add(cloneButton);
                                        // The layout button is handed over here while the move
                                        // case hands over the clone; handleButton reads only
                                        // position, width, type and key texts, so either gives the
                                        // same action.
                                        handleButton(currentButton,
                                                true, true);
                                        break;
                                    }
                                }
                                // The search stops at the first row whose height matches the
                                // pointer.
                                break;
                            }
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Focus is cleared on every pressed key and given back only to those still under a
                // pointer, which marks the rest for release below.
                for (int i = 0; i < listPressButton.size(); i++) {
                    listPressButton.get(i).setFocus(false);
                }
                if (pointerCount > 1) {
                    pointerCount = 2;
                }
                // Each of up to two pointers refocuses the pressed key under it or presses a new
                // one.
                for (int pid = 0; pid < pointerCount; pid++) {

                    touchX = aTouchInfo.getXs().get(pid);
                    touchY = aTouchInfo.getYs().get(pid);
                    foundButton = false;

                    for (int i = 0; i < listPressButton.size(); i++) {
                        KeyButton aButton = listPressButton.get(i);

                        // Only keys still active can keep their focus.
                        if (aButton.isActive()
                                && touchX >= systemView.scaleX(alignX + unitX * aButton.getXpos())
                                && touchX < systemView.scaleX(alignX + unitX
                                        * (aButton.getXpos() + aButton.getWidthF()))
                                && touchY >= systemView.scaleY(alignY + 260.0F + unitY * aButton.getYpos())
                                && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                        * (aButton.getYpos() + 1.0F))) {
                            aButton.setFocus(true);
                            foundButton = true;
                            break;
                        }
                    }

                    // Sliding onto a key that is not pressed yet presses it as a new key, and its
                    // action runs at once.
                    if (!foundButton) {
                        for (int i = 0; i < listButton.size(); i++) {
                            KeyButton aButton = listButton.get(i).get(0);

                            if (touchY >= systemView.scaleY(alignY + 260.0F + unitY * aButton.getYpos())
                                    && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                            * (aButton.getYpos() + 1.0F))) {
                                List<KeyButton> rowButton = listButton
                                        .get(i);
                                for (int j = 0; j < rowButton.size(); j++) {
                                    KeyButton currentButton = listButton.get(i)
                                            .get(j);
                                    if (currentButton.isActive()
                                            && touchX >= systemView.scaleX(alignX + unitX
                                                    * currentButton.getXpos())
                                            && touchX < systemView.scaleX(alignX + unitX
                                                    * (currentButton.getXpos() + currentButton.getWidthF()))
                                            && touchY >= systemView.scaleY(alignY + 260.0F + unitY
                                                    * currentButton.getYpos())
                                            && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                                    * (currentButton.getYpos() + 1.0F))) {
                                        // clone button
                                        KeyButton cloneButton = ime.new KeyButton(
                                                currentButton);
                                        // The new clone starts focused, so it survives the release
                                        // pass below.
                                        cloneButton.setFocus(true);
                                        cloneButton.setState(1);
                                        cloneButton.setDelayCounter(0);

                                        listPressNo.add(new Integer(
                                                cloneButton.getNo()));
                                        listPressButton
                                                .add(cloneButton);
                                        // New presses during a move run their action immediately,
                                        // like a down.
                                        handleButton(cloneButton,
                                                true, true);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                // keys the pointer moved away from are released
                int index = 0;
                // The index is not advanced after a release, so removePressButton must take the
                // key out of listPressButton or this loop never ends.
                while (index < listPressButton.size()) {
                    KeyButton currentButton = listPressButton.get(index);
                    // Releasing a ctrl, shift or alt key clears its flag before the key is
                    // removed.
                    if (!currentButton.isFocus()) {
                        if ((currentButton.isWithin(4, currentButton
                                .getYpos(), 0) && currentButton.isWithin(0,
                                currentButton.getXpos(), currentButton
                                        .getWidthF()))
                                || (currentButton.isWithin(4, currentButton
                                        .getYpos(), 0) && currentButton.isWithin(13.5f,
                                        currentButton.getXpos(),
                                        currentButton.getWidthF()))) {
                            ctrl = false;
                        } else if ((currentButton.isWithin(3, currentButton
                                .getYpos(), 0) && currentButton.isWithin(0,
                                currentButton.getXpos(), currentButton
                                        .getWidthF()))
                                || (currentButton.isWithin(3, currentButton
                                        .getYpos(), 0) && currentButton.isWithin(12.5f,
                                        currentButton.getXpos(),
                                        currentButton.getWidthF()))) {
                            shift = false;
                        } else if ((currentButton.isWithin(4, currentButton
                                .getYpos(), 0) && currentButton.isWithin(4.5f,
                                currentButton.getXpos(),
                                currentButton.getWidthF()))) {
                            altLeft = false;
                        } else if ((currentButton.isWithin(4, currentButton
                                .getYpos(), 0) && currentButton.isWithin(10.5f,
                                currentButton.getXpos(),
                                currentButton.getWidthF()))) {
                            altRight = false;
                        }
                        // The release goes through the IME, which owns the press bookkeeping.
                        ime.removePressButton(currentButton);
                        continue;
                    }
                    index++;
                }
                break;
            }

            // On up, every pressed key in the same row as a lifting pointer is released; only the
            // height is compared, so lifting anywhere on a row releases all its pressed keys.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                if (pointerCount > 1) {
                    pointerCount = 2;
                }
                for (int pid = 0; pid < pointerCount; pid++) {
                    touchX = aTouchInfo.getXs().get(pid);
                    touchY = aTouchInfo.getYs().get(pid);

                    int j = 0;
                    // Keys in other rows are skipped by advancing j; released keys are removed
                    // instead, so j then stays put.
                    while (j < listPressButton.size()) {

                        KeyButton currentButton = listPressButton
                                .get(j);
                        // Tests only whether the pointer's height lies within the key's row band.
                        if (!(touchY >= systemView.scaleY(alignY + 260.0F + unitY * currentButton.getYpos())
                                && touchY < systemView.scaleY(alignY + 260.0F + unitY
                                        * (currentButton.getYpos() + 1.0F)))) {
                            j++;
                            continue;
                        }

                        // Releasing ctrl or shift clears its flag; the flag can be set again
                        // further down if another matching key is still pressed.
                        if ((currentButton.isWithin(4, currentButton
                                .getYpos(), 0) && currentButton.isWithin(0,
                                currentButton.getXpos(),
                                currentButton.getWidthF()))
                                || (currentButton.isWithin(4, currentButton
                                        .getYpos(), 0) && currentButton.isWithin(
                                        13.5f, currentButton
                                                .getXpos(), currentButton
                                                .getWidthF()))) {
                            ctrl = false;
                        } else if ((currentButton.isWithin(3, currentButton
                                .getYpos(), 0) && currentButton.isWithin(0,
                                currentButton.getXpos(),
                                currentButton.getWidthF()))
                                || (currentButton.isWithin(3, currentButton
                                        .getYpos(), 0) && currentButton.isWithin(
                                        12.5f, currentButton
                                                .getXpos(), currentButton
                                                .getWidthF()))) {
                            shift = false;
                        } else if ((currentButton.isWithin(4, currentButton
                                .getYpos(), 0) && currentButton.isWithin(4.5f,
                                currentButton.getXpos(),
                                currentButton.getWidthF()))) {
                            // Releasing left alt after it was set switches the IME to number 1 and
                            // draws its Zhuyin view, for window types 1 and 2.
                            if (altLeft) {
                                altLeft = false;
                                // Window types other than 1 and 2 only clear the flag.
                                if (window.getType() == 2) {
                                    ime.reset();
                                    ime.setCurrentIME(1);
                                    ime.getZhuyin().draw(canvas);
                                    if (mainView.getWindowData().getMenuConfig().language.equals("0")) {
                                        msg.show("", 0, 30);
                                    } else if (mainView.getWindowData().getMenuConfig().language.equals("1")) {
                                        msg.show("", 0, 30);
                                    }
                                } else if (window.getType() == 1) {
                                    ime.reset();
                                    ime.setCurrentIME(1);
                                    ime.getZhuyin().draw(canvas);
                                    if (mainView.getWindowData().getMenuConfig().language.equals("0")) {
                                        msg.show("", 0, 30);
                                    } else if (mainView.getWindowData().getMenuConfig().language.equals("1")) {
                                        msg.show("", 0, 30);
                                    }
                                    return;
                                }
                            }
                        } else if ((currentButton.isWithin(4, currentButton
                                .getYpos(), 0) && currentButton.isWithin(10.5f,
                                currentButton.getXpos(),
                                currentButton.getWidthF())) && altRight) {
                            // Right alt, when set, switches to IME 10 and draws its Pinyin view in
                            // the same way.
                            altRight = false;
                            if (window.getType() == 2) {
                                ime.reset();
                                ime.setCurrentIME(10);
                                ime.getPinyin().draw(canvas);
                                if (mainView.getWindowData().getMenuConfig().language.equals("0")) {
                                    msg.show("Pinyin", 0, 30);
                                } else if (mainView.getWindowData().getMenuConfig().language.equals("1")) {
                                    msg.show("", 0, 30);
                                }
                            } else if (window.getType() == 1) {
                                ime.reset();
                                ime.setCurrentIME(10);
                                ime.getPinyin().draw(canvas);
                                if (mainView.getWindowData().getMenuConfig().language.equals("0")) {
                                    msg.show("Pinyin", 0, 30);
                                } else if (mainView.getWindowData().getMenuConfig().language.equals("1")) {
                                    msg.show("", 0, 30);
                                }
                                return;
                            }
                        }
                        // Every entry for this key is removed; the loop body is empty because
                        // removePressButton reports whether it removed one.
                        while (ime.removePressButton(currentButton)) {
                        }
                    }
                }
                break;
            }
            }

            // From here on drawing reads the press lists through these aliases.
            currentButtons = listPressButton;
            listSrcRect = listPressSrcRect;
            listDstRect = listPressDstRect;

            // Flags are set again from every key still held, so releasing one of two held shift
            // keys leaves shift on.
            for (int i = 0; i < currentButtons.size(); i++) {
                KeyButton currentButton = currentButtons.get(i);
                if ((currentButton.isWithin(4, currentButton
                        .getYpos(), 0) && currentButton.isWithin(0,
                        currentButton.getXpos(), currentButton
                                .getWidthF()))
                        || (currentButton.isWithin(4, currentButton
                                .getYpos(), 0) && currentButton.isWithin(13.5f,
                                currentButton.getXpos(),
                                currentButton.getWidthF()))) {
                    ctrl = true;
                } else if ((currentButton.isWithin(3, currentButton
                        .getYpos(), 0) && currentButton.isWithin(0,
                        currentButton.getXpos(), currentButton
                                .getWidthF()))
                        || (currentButton.isWithin(3, currentButton
                                .getYpos(), 0) && currentButton.isWithin(12.5f,
                                currentButton.getXpos(),
                                currentButton.getWidthF()))) {
                    shift = true;
                } else if ((currentButton.isWithin(4, currentButton
                        .getYpos(), 0) && currentButton.isWithin(4.5f,
                        currentButton.getXpos(),
                        currentButton.getWidthF()))) {
                    altLeft = true;
                } else if ((currentButton.isWithin(4, currentButton
                        .getYpos(), 0) && currentButton.isWithin(10.5f,
                        currentButton.getXpos(),
                        currentButton.getWidthF()))) {
                    altRight = true;
                }
            }

            // The processed touch is dropped only now, after all handling above.
            if ((listMotionEvent != null) && (listMotionEvent.size() > 0)) {
                listMotionEvent.remove(0);
            }
        }

        // The color filter is refreshed on each pass while a current window exists; with none, the
        // filter from the last pass stays.
        TerminalView window = systemView.getCurrentWindow();
        if (window != null) {
            // While setting item 12 is open in a type 2 window, the filter follows that setting's
            // live values, so changes show before they are saved.
            if (window.getType() == 2
                    && window.getWindowSetting().getItemNo() == 12) {
                paint.setColorFilter(ColorFilterHelper.adjustColor(
                        window.getWindowSetting().getHueDegree(), window
                                .getWindowSetting().getSaturationDegree(),
                        window.getWindowSetting().getBrightnessDegree(),
                        window.getWindowSetting().getContrastDegree()));
            } else {
                // Otherwise the four menu config strings go through Float.parseFloat, which throws
                // NumberFormatException on non-numeric text; onDraw has no catch around it.
                float hue = Float.parseFloat(mainView
                        .getActivity().getSession().getMenuConfig().hueDegree);
                float saturation = Float.parseFloat(mainView
                        .getActivity().getSession().getMenuConfig().saturationDegree);
                float brightness = Float.parseFloat(mainView
                        .getActivity().getSession().getMenuConfig().brightnessDegree);
                float contrast = Float.parseFloat(mainView
                        .getActivity().getSession().getMenuConfig().contrastDegree);
                paint.setColorFilter(ColorFilterHelper.adjustColor(hue, saturation, brightness,
                        contrast));
            }
        }

        // Exactly one of shift and capslock selects the Shift image; with both set the plain image
        // is drawn.
        Bitmap background = null;
        if (flagFullwidthHalfwidth == 9) {
            if (shift) {
                if (capslock) {
                    background = bmpAlphaNumeric;
                } else {
                    background = bmpAlphaNumericShift;
                }
            } else {
                if (capslock) {
                    background = bmpAlphaNumericShift;
                } else {
                    background = bmpAlphaNumeric;
                }
            }
            // A null source rectangle stretches the whole bitmap over the background band.
            canvas.drawBitmap(background, null, dstAlphaNumericBg, paint);
        } else if (flagFullwidthHalfwidth == 8) {
            if (shift) {
                if (capslock) {
                    background = bmpAlphaNumericFullwidth;
                } else {
                    background = bmpAlphaNumericFullwidthShift;
                }
            } else {
                if (capslock) {
                    background = bmpAlphaNumericFullwidthShift;
                } else {
                    background = bmpAlphaNumericFullwidth;
                }
            }
            canvas.drawBitmap(background, null, dstAlphaNumericBg, paint);
        }

        // Pressed keys are drawn from the aliased lists; the i-th button uses the i-th source and
        // destination rectangles.
        for (int i = 0; i < currentButtons.size(); i++) {
            KeyButton currentButton = currentButtons.get(i);
            Rect srcRect = listSrcRect.get(i);
            Rect dstRect = listDstRect.get(i);

            // Ctrl, shift, the width toggle and right alt are drawn with the plain Focus image in
            // both modes and never repeat.
            if ((currentButton.isWithin(4, currentButton.getYpos(),
                    0)
                    && currentButton.isWithin(0, currentButton
                            .getXpos(), currentButton.getWidthF()))
                    || (currentButton.isWithin(4, currentButton.getYpos(),
                            0)
                    && currentButton.isWithin(13.5f, currentButton
                            .getXpos(), currentButton.getWidthF()))) {
                // Each highlight is drawn under a saved clip and restored, so the clip never
                // outlives the key.
                if (currentButton.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top,
                            dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(bmpAlphaNumericFocus, srcRect,
                            dstRect, paint);
                    canvas.restore();
                }
            } else if ((currentButton.isWithin(3, currentButton
                    .getYpos(), 0) && currentButton.isWithin(0, currentButton
                    .getXpos(), currentButton.getWidthF()))
                    || (currentButton.isWithin(3, currentButton
                            .getYpos(), 0) && currentButton.isWithin(12.5f,
                            currentButton.getXpos(), currentButton.getWidthF()))) {
                if (currentButton.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top,
                            dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(bmpAlphaNumericFocus, srcRect,
                            dstRect, paint);
                    canvas.restore();
                }
            } else if ((currentButton.isWithin(4, currentButton
                    .getYpos(), 0) && currentButton.isWithin(3, currentButton
                    .getXpos(), currentButton.getWidthF()))) {
                if (currentButton.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top,
                            dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(bmpAlphaNumericFocus, srcRect,
                            dstRect, paint);
                    canvas.restore();
                }
            } else if ((currentButton.isWithin(4, currentButton
                    .getYpos(), 0) && currentButton.isWithin(10.5f, currentButton
                    .getXpos(), currentButton.getWidthF()))) {
                if (currentButton.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top,
                            dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(bmpAlphaNumericFocus, srcRect,
                            dstRect, paint);
                    canvas.restore();
                }
            } else if ((currentButton.isFocus())) {

                // held keys repeat after a delay
                if ((!ctrl) && (!shift)) {
                    // For other focused keys, while neither ctrl nor shift is held, the counter
                    // grows by one per pass. At 40 the key enters state 2 and fires each pass; in
                    // state 2 at 200 it drops to state 0 with the counter at 0, so repeats run for
                    // 160 passes and pause for 40.
                    if ((currentButton.getState() == 2)
                            && (currentButton.getDelayCounter() >= 200)) {

                        // Resetting here means this pass fires nothing and the key needs 40 more
                        // passes to fire again.
                        currentButton.setState(0);
                        currentButton.setDelayCounter(0);

                    } else {
                        // Below 40 the key keeps state 1 and fires nothing, so a short tap never
                        // repeats.
                        if (currentButton.getDelayCounter() >= 40) {
                            currentButton
                                    .setState(2);
                        }
                    }
                    // Only state 2 fires; states 0 and 1 just count.
                    if (currentButton.getState() == 2) {
                        if (currentButton.getType() == 't') {
                            // Repeats pass false for isButtonPressed, so no further rectangles are
                            // queued.
                            handleButton(currentButton, false, true);
                        } else if (currentButton.getType() == 'f') {
                            if ((currentButton.isWithin(0,
                                    currentButton.getYpos(), 0) && currentButton
                                    .isWithin(13, currentButton.getXpos(),
                                            currentButton.getWidthF()))
                                    || (currentButton.isWithin(1,
                                            currentButton.getYpos(), 0) && currentButton
                                            .isWithin(0,
                                                    currentButton
                                                            .getXpos(),
                                                    currentButton
                                                            .getWidthF()))
                                    || (currentButton.isWithin(2,
                                            currentButton.getYpos(), 0) && currentButton
                                            .isWithin(15,
                                                    currentButton
                                                            .getXpos(),
                                                    currentButton
                                                            .getWidthF()))
                                    || (currentButton.isWithin(4,
                                            currentButton.getYpos(), 0) && currentButton
                                            .isWithin(6,
                                                    currentButton
                                                            .getXpos(),
                                                    currentButton
                                                            .getWidthF()))) {
                                // Among function keys only row 0 column 13, row 1 column 0, row 2
                                // column 15 and row 4 column 6 repeat.
                                handleButton(currentButton, false, true);
                            }
                        }
                    }

                    // The counter advances after the action, so the first repeat fires on the pass
                    // where the counter reads 40.
                    currentButton.setDelayCounter(currentButton.getDelayCounter() + 1);
                }
                // The highlight is clipped to the key so neighbouring keys keep the background.
                canvas.save();
                canvas.clipRect(dstRect.left, dstRect.top,
                        dstRect.right, dstRect.bottom);
                // The highlight image follows the same width mode and shift xor capslock rule as
                // the background.
                if (flagFullwidthHalfwidth == 9) {
                    if (shift) {
                        if (capslock) {
                            background = bmpAlphaNumericFocus;
                        } else {
                            background = bmpAlphaNumericFocusShift;
                        }
                    } else {
                        if (capslock) {
                            background = bmpAlphaNumericFocusShift;
                        } else {
                            background = bmpAlphaNumericFocus;
                        }
                    }
                    canvas.drawBitmap(background, srcRect,
                            dstRect, paint);
                } else if (flagFullwidthHalfwidth == 8) {
                    // Mode 8 uses the Fullwidth focus images with the same selection.
                    if (shift) {
                        if (capslock) {
                            background = bmpAlphaNumericFullwidthFocus;
                        } else {
                            background = bmpAlphaNumericFullwidthFocusShift;
                        }
                    } else {
                        if (capslock) {
                            background = bmpAlphaNumericFullwidthFocusShift;
                        } else {
                            background = bmpAlphaNumericFullwidthFocus;
                        }
                    }
                    canvas.drawBitmap(background, srcRect,
                            dstRect, paint);
                }
                // Restores the clip saved above before the next key is drawn.
                canvas.restore();
            }
        }

    }

    public void setAlignX(float alignX) {
        this.alignX = alignX;
    }

    public void setAlignY(float alignY) {
        this.alignY = alignY;
    }

    public void setAlphaNumericConfig(AlphaNumericConfig iniAlphaNumericKeyboard) {
        this.iniAlphaNumeric = iniAlphaNumericKeyboard;
    }

    public void setAltLeft(boolean altLeft) {
        this.altLeft = altLeft;
    }

    public void setAltRight(boolean altRight) {
        this.altRight = altRight;
    }

    public void setCapslock(boolean capslock) {
        this.capslock = capslock;
    }

    public void setCtrl(boolean ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * Accepts any value; only 9 and 8 produce key text and a background.
     */
    public void setFlagFullwidthHalfwidth(int flagFullwidthHalfwidth) {
        this.flagFullwidthHalfwidth = flagFullwidthHalfwidth;
    }

    public void setListButton(List<List<KeyButton>> listButton) {
        this.listButton = listButton;
    }

    /**
     * Replacing the queue drops touches still waiting; the touch listener reads this field on each
     * event, so it adds to the new list.
     */
    public void setListMotionEvent(List<TouchInfo> listTouchInfo) {
        this.listMotionEvent = listTouchInfo;
    }

    /**
     * The press lists are read together by index, so replacing one needs the others replaced to
     * match.
     */
    public void setListPressButton(List<KeyButton> listPressButton) {
        this.listPressButton = listPressButton;
    }

    public void setListPressDstRect(List<Rect> listRect) {
        this.listPressDstRect = listRect;
    }

    public void setListPressNo(List<Integer> listButtonNo) {
        this.listPressNo = listButtonNo;
    }

    public void setListPressSrcRect(List<Rect> listRect) {
        this.listPressSrcRect = listRect;
    }

    /**
     * Only the background uses this rectangle; key highlights compute their own destinations.
     */
    public void setNormalDstRect(Rect normalDstRect) {
        this.dstAlphaNumericBg = normalDstRect;
    }

    public void setShift(boolean shift) {
        this.shift = shift;
    }

    public void setUnitX(float unitX) {
        this.unitX = unitX;
    }

    public void setUnitY(float unitY) {
        this.unitY = unitY;
    }

}
