/*
 * Draws a Zhuyin touch keyboard from asset bitmaps, turns touches into key presses, and builds
 * text either into the active setting window's edit buffer or onto the terminal's client output
 * stream. The constructor loads the images, parses the button layout string into keyRows and reads
 * the code table. The touch listener filters events and queues them in motionEvents; each onDraw
 * takes the oldest one, updates the pressed-key lists through handleButton, then paints the
 * keyboard, the held keys, the chosen text and the candidates. Typed phonetic keys collect in
 * bufferZhuyin, their candidates in bufferZhuyinWord, and picked characters in bufferWord until
 * the Input key commits them.
 */
package tw.wellania.bbsclientfree.view.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import common.graphics.image.color.filter.util.ColorFilterHelper;
import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.main.system.table.SystemTable;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;
import tw.wellania.bbsclientfree.view.main.system.window.setting.WindowSetting;

/**
 * A View whose input runs in two stages: the touch listener only accepts and queues events, and
 * key actions, key repeat and text trimming all run later in onDraw, so input advances only as
 * often as the view is redrawn.
 */
public class ZhuyinKeyboardView extends View {
    private MainView mainView;
    private SystemView systemView;
    private SystemMessage systemMessage;
    private ImeView imeView;
    private MainView.WindowData.ImeConfig.ZhuyinConfig zhuyinConfig;
    private SystemTable.ZhuyinTable zhuyinTable;
    /**
     * Paint taken from the IME text view; used here both to measure bufferWord against the bar
     * width and to draw all keyboard text.
     */
    private Paint imeTextPaint;
    /**
     * Paint used for every bitmap drawn here; onDraw sets a new color filter on it on each pass
     * before drawing.
     */
    private Paint bitmapPaint;
    /**
     * Queue of touches waiting for onDraw: the touch listener appends to the end, and onDraw
     * handles and removes only the element at index 0, so one event is processed per draw pass.
     */
    private List<ImeView.TouchInfo> motionEvents;
    /**
     * Keys currently held. onDraw adds a copy of the touched key here, and handleButton then
     * appends its source and target rects to listPressSrcRect and listPressDstRect, so the three
     * lists share indexes and drawing pairs button i with rect i.
     */
    private List<ImeView.KeyButton> listPressButton;
    /**
     * Numbers of held keys, appended alongside listPressButton; each number is the key's place in
     * the layout string, counted from 1.
     */
    private List<Integer> listPressNo;
    private List<Rect> listPressSrcRect;
    private List<Rect> listPressDstRect;
    /**
     * Touches that fall inside any key in this list are refused by the touch listener before they
     * reach the queue.
     */
    private List<ImeView.KeyButton> listHighlightButton;
    /**
     * Set to the press lists themselves after an event is handled; until the first event they are
     * empty lists, so nothing pressed is drawn.
     */
    private List<ImeView.KeyButton> drawButtons;
    private List<Rect> drawSrcRects;
    private List<Rect> drawDstRects;
    /**
     * Keys grouped by row, where the row index is the key's y from the layout string. Hit tests
     * take the first key of each row for that row's height band, so every row up to the highest y
     * needs at least one key or get(0) throws.
     */
    private List<List<ImeView.KeyButton>> keyRows;
    /**
     * Modifier flags, set while a Control, Shift or Alt key is held. While ctrl or shift is true,
     * held keys neither repeat nor advance their delay counters.
     */
    private boolean ctrl;
    private boolean shift;
    private boolean spread;
    private boolean altLeft;
    private boolean altRight;
    /**
     * When true, onDraw draws bufferWord followed by an extra marker character; when false,
     * bufferWord alone.
     */
    private boolean curDraw;
    /**
     * Used only by the constructor to read the table file line by line.
     */
    private BufferedReader reader;
    /**
     * Set when a candidate is picked from the spread list; the next up event closes the spread
     * list and clears this flag, so the list stays on screen until the finger lifts.
     */
    private boolean userDefinedAdded;
    /**
     * Copies of the phonetic keys typed so far. Their alphanumeric keys joined in order form the
     * code looked up in mapUserDefined and zhuyinTable; while it is non-empty, most function keys
     * are ignored.
     */
    private List<ImeView.KeyButton> bufferZhuyin;
    /**
     * Candidate characters for the current code, shown ten per row; candidate number row * 10 +
     * column is read with codePointAt.
     */
    private StringBuilder bufferZhuyinWord;
    /**
     * Offset into the candidates in rows of ten. In the single bar it selects the page shown; in
     * the spread list it is the first of seven visible rows. Example: index 2 in the bar shows
     * candidates 20 to 29.
     */
    private int bufferZhuyinWordIndex;
    /**
     * Candidate orders built when a candidate is picked: the picked one is moved to the front and
     * stored under the current code. Lookups try this map before zhuyinTable, so a picked order
     * replaces the table's order for that code from then on.
     */
    private Map<String, String> mapUserDefined;
    /**
     * Code and word pairs read from the table file in the constructor, one per line, up to the
     * first empty line.
     */
    private List<Pair<String, String>> userDefinedPairs;
    /**
     * Keyboard images: normal and pressed for mode 1, symbol and pressed symbol for mode 2. The
     * pressed images are never drawn whole; onDraw cuts one key cell from them per held key.
     */
    private Bitmap normalBitmap;
    private Bitmap symbolBitmap;
    private Bitmap pressedBitmap;
    private Bitmap pressedSymbolBitmap;
    /**
     * Background images for the single candidate bar and for the spread candidate list.
     */
    private Bitmap wordBitmap;
    private Bitmap wordSpreadBitmap;
    /**
     * Screen rects for the keyboard, the candidate bar and the spread list, fixed in the
     * constructor from the system view bounds.
     */
    private Rect normalDstRect;
    private Rect wordDstRect;
    private Rect wordSpreadDstRect;
    /**
     * Input mode: 1 composes phonetic codes and draws normalBitmap, 2 types symbols and draws
     * symbolBitmap. The toggle key flips between the two; any other value draws no keyboard and
     * makes text keys do nothing.
     */
    private int flagZhuyinZhuyinSymbol;
    /**
     * Characters picked from candidates or typed as symbols, held until the Input key commits
     * them; onDraw trims it so it fits the bar.
     */
    private StringBuilder bufferWord;
    /**
     * Layout in design units: a key at column c and row r spans x from alignX + c * unitX for
     * width * unitX, and y from alignY + 260 + r * unitY for one unitY, before systemView.scaleX
     * and scaleY turn those values into pixels.
     */
    private float alignX;
    private float alignY;
    private float unitX;
    private float unitY;
    /**
     * Prefix for messages passed to setErrorMsg, followed by the top stack frame's line number and
     * the exception message.
     */
    private String errorPrefix = "[Main.System.IME.Zhuyin]";

    /**
     * Builds the keyboard from zhuyinConfig. Each image block and the layout parse run only while
     * systemView reports no error, so an early failure skips the later ones; the table file is
     * read and the touch listener installed in every case.
     */
    public ZhuyinKeyboardView(MainView mainView, MainView.WindowData.ImeConfig.ZhuyinConfig zhuyinConfig)  {
        // The view is created on the application context, not on the activity.
        super(mainView.getActivity().getApplicationContext());
        this.mainView = mainView;
        this.systemView = mainView.getActivity().getSession().getSystemView();
        this.systemMessage = systemView.getSystemMessage();
        this.imeView = systemView.getSystemIME();
        this.zhuyinConfig = zhuyinConfig;
        this.zhuyinTable = systemView.getSystemTable().getZhuyinTable();
        this.imeTextPaint = imeView.getImeText().getTextPaint();
        this.bitmapPaint = imeView.getImeText().getBorderPaint();
        this.motionEvents = new ArrayList<>();
        this.listPressSrcRect = new ArrayList<>();
        this.listPressDstRect = new ArrayList<>();
        this.listPressNo = new ArrayList<>();
        this.listPressButton = new ArrayList<>();
        this.listHighlightButton = new ArrayList<>();
        this.drawSrcRects = new ArrayList<>();
        this.drawDstRects = new ArrayList<>();
        this.drawButtons = new ArrayList<>();
        this.bufferZhuyin = new ArrayList<>();
        this.bufferZhuyinWord = new StringBuilder();
        this.bufferWord = new StringBuilder();
        this.bufferZhuyinWordIndex = 0;
        this.mapUserDefined = new HashMap<>();
        this.ctrl = false;
        this.shift = false;
        this.altLeft = false;
        this.altRight = false;
        this.spread = false;
        this.curDraw = false;
        this.userDefinedAdded = false;
        // Starts in Zhuyin mode (1).
        this.flagZhuyinZhuyinSymbol = 1;
        // Image settings have the form file:width:height; the file is opened from the app assets,
        // decoded, and scaled to exactly width by height pixels.
        if (!systemView.isError()) {
            try {
                float ratioY;
                float wordHeight;
                {
                    String setting = zhuyinConfig.keyboardImage;
                    // A setting with fewer than three colon-separated tokens throws
                    // NoSuchElementException, and a non-numeric size throws NumberFormatException;
                    // both land in the catch below.
                    StringTokenizer st = new StringTokenizer(setting, ":");
                    String file = st.nextToken();
                    int width = Integer.parseInt(st.nextToken());
                    int height = Integer.parseInt(st.nextToken());
                    AssetManager am = mainView.getActivity().getAssets();
                    InputStream inputStream = am.open(file);
                    Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    normalBitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
                    // The keyboard spans the system view's full width and 220 scaled design units
                    // of height, starting at the view's bottom edge.
                    normalDstRect = new Rect(systemView.getLeft(), systemView.getBottom(), systemView.getRight(), systemView.getBottom() + systemView.scaleY(220));
                    // The design space is 800 by 220 units, and key cells in the keyboard image
                    // are 80 pixels with a 10-pixel margin, so these ratios turn that pixel grid
                    // into design units. Example: a 1600 by 440 image gives ratios of 0.5, so
                    // alignX = alignY = 5 and unitX = unitY = 40.
                    ratioY = 220f / height;
                    alignY = ratioY * 10f;
                    float ratioX = 800f / width;
                    alignX = ratioX * 10f;
                    unitY = ratioY * 80f;
                    unitX = ratioX * 80f;
                }
                {
                    String setting = zhuyinConfig.wordImage;
                    StringTokenizer st = new StringTokenizer(setting, ":");
                    String file = st.nextToken();
                    int width = Integer.parseInt(st.nextToken());
                    int height = Integer.parseInt(st.nextToken());
                    AssetManager am = mainView.getActivity().getAssets();
                    InputStream inputStream = am.open(file);
                    Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    wordBitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
                    // The bar's height in design units uses the keyboard's vertical ratio, so the
                    // bar keeps its proportion to the keys. Example: a 60-pixel-high word image
                    // with ratioY 0.5 gives 30 units.
                    wordHeight = height * ratioY;
                    // The bar sits directly above a band of 220 scaled units measured up from the
                    // system view's bottom edge, across the same width.
                    wordDstRect = new Rect(systemView.getLeft(), systemView.getBottom() - systemView.scaleY(220) - systemView.scaleY(wordHeight), systemView.getRight(), systemView.getBottom() - systemView.scaleY(220));
                }
                {
                    String setting = zhuyinConfig.wordSpreadImage;
                    StringTokenizer st = new StringTokenizer(setting, ":");
                    String file = st.nextToken();
                    int width = Integer.parseInt(st.nextToken());
                    int height = Integer.parseInt(st.nextToken());
                    AssetManager am = mainView.getActivity().getAssets();
                    InputStream inputStream = am.open(file);
                    Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // The spread rect below shares the bar's top; its height is the scaled
                    // wordHeight times 7 / 2 in integer pixels, so a scaled bar height of 45 gives
                    // 157.
                    wordSpreadBitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
                    // the spread area is three and a half word bars high
                    wordSpreadDstRect = new Rect(systemView.getLeft(), systemView.getBottom() - systemView.scaleY(220) - systemView.scaleY(wordHeight), systemView.getRight(), systemView.getBottom() - systemView.scaleY(220) - systemView.scaleY(wordHeight) + systemView.scaleY(wordHeight) * 7 / 2);
                }
            } catch (Exception e) {
                // The message carries the line number of the exception's top stack frame; every
                // later load block checks isError before it runs.
                systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }
        if (!systemView.isError()) {
            try {
                // The pressed image is scaled like the others but gets no rect of its own;
                // handleButton computes a per-key source cell in it.
                String setting = zhuyinConfig.pressedImage;
                StringTokenizer st = new StringTokenizer(setting, ":");
                String file = st.nextToken();
                int width = Integer.parseInt(st.nextToken());
                int height = Integer.parseInt(st.nextToken());
                AssetManager am = mainView.getActivity().getAssets();
                InputStream inputStream = am.open(file);
                Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                pressedBitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }
        if (!systemView.isError()) {
            try {
                // Drawn in place of normalBitmap while flagZhuyinZhuyinSymbol is 2.
                String setting = zhuyinConfig.symbolImage;
                StringTokenizer st = new StringTokenizer(setting, ":");
                String file = st.nextToken();
                int width = Integer.parseInt(st.nextToken());
                int height = Integer.parseInt(st.nextToken());
                AssetManager am = mainView.getActivity().getAssets();
                InputStream inputStream = am.open(file);
                Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                symbolBitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }
        if (!systemView.isError()) {
            try {
                // Mode 2 counterpart of pressedBitmap, used for held non-modifier keys.
                String setting = zhuyinConfig.pressedSymbolImage;
                StringTokenizer st = new StringTokenizer(setting, ":");
                String file = st.nextToken();
                int width = Integer.parseInt(st.nextToken());
                int height = Integer.parseInt(st.nextToken());
                AssetManager am = mainView.getActivity().getAssets();
                InputStream inputStream = am.open(file);
                Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                pressedSymbolBitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }
        systemView.isError();
        if (!systemView.isError()) {
            try {
                // Parses zhuyinConfig.buttons as a run of entries
                // type:alphanumeric:key:shift:y:x:width-, each ended by '-'. States 0 to 6 collect
                // those seven fields, and reaching state 7 builds one KeyButton. Example:
                // t:a:K:S:0:1.5:1- gives type t, alphanumeric a, key K, shift S, y 0, x 1.5 and
                // width 1.
                keyRows = new ArrayList<>();
                String buttons = zhuyinConfig.buttons;
                StringBuilder alphanumericBuilder = null, keyBuilder = null, keyShiftBuilder = null;
                int state = 0;
                char type = '@';
                int fraction = 0;
                float x = 0, xScale = 0;
                float y = 0, yScale = 0;
                float width = 0, widthScale = 0;
                for (int n = 0, no = 1; n < buttons.length(); n++) {
                    switch (state) {
                        case 0:
                            // Every character before the first colon overwrites type, so only the
                            // last one counts; an entry that starts with a colon keeps the '@'
                            // default.
                            if (buttons.charAt(n) != ':') {
                                type = buttons.charAt(n);
                            } else {
                                state++;
                                alphanumericBuilder = new StringBuilder();
                                keyBuilder = new StringBuilder();
                                keyShiftBuilder = new StringBuilder();
                            }
                            break;
                        case 1:
                            if (buttons.charAt(n) != ':') {
                                alphanumericBuilder.append(buttons.charAt(n));
                            } else {
                                state++;
                            }
                            break;
                        case 2:
                            if (buttons.charAt(n) != ':') {
                                keyBuilder.append(buttons.charAt(n));
                            } else {
                                state++;
                            }
                            break;
                        case 3:
                            // Inside the shift field, a colon with a colon on each side is kept as
                            // text, so a shift character of ':' is written as three colons after
                            // the key field, and an empty shift field as two colons.
                            if (buttons.charAt(n) != ':') {
                                keyShiftBuilder.append(buttons.charAt(n));
                            } else if (buttons.charAt(n) == ':' && buttons.charAt(n - 1) == ':' && buttons.charAt(n + 1) == ':') {
                                keyShiftBuilder.append(buttons.charAt(n));
                            } else {
                                state++;
                            }
                            break;
                        case 4:
                            // Numbers are read digit by digit as the character minus 48; after a
                            // '.', the digits are scaled by 0.1, then 0.01 and so on. Example:
                            // 1.25 becomes 1 + 2 * 0.1 + 5 * 0.01.
                            if (buttons.charAt(n) != ':') {
                                if (buttons.charAt(n) == '.') {
                                    fraction = 1;
                                    yScale = 0.1f;
                                } else {
                                    if (fraction == 0) {
                                        y = y * 10 + (buttons.charAt(n) - 48);
                                    } else {
                                        y = y + (buttons.charAt(n) - 48) * yScale;
                                        yScale /= 10;
                                    }
                                }
                            } else {
                                state++;
                                // fraction is cleared at each field boundary so that the next
                                // number starts in its whole part.
                                fraction = 0;
                            }
                            break;
                        case 5:
                            if (buttons.charAt(n) != ':') {
                                if (buttons.charAt(n) == '.') {
                                    fraction = 1;
                                    xScale = 0.1f;
                                } else {
                                    if (fraction == 0) {
                                        x = x * 10 + (buttons.charAt(n) - 48);
                                    } else {
                                        x = x + (buttons.charAt(n) - 48) * xScale;
                                        xScale /= 10;
                                    }
                                }
                            } else {
                                state++;
                                fraction = 0;
                            }
                            break;
                        case 6:
                            // The width field ends at '-' rather than at a colon; colons inside it
                            // are skipped.
                            if (buttons.charAt(n) == '-') {
                                state++;
                                fraction = 0;
                            } else if (buttons.charAt(n) != ':') {
                                if (buttons.charAt(n) == '.') {
                                    fraction = 1;
                                    widthScale = 0.1f;
                                } else {
                                    if (fraction == 0) {
                                        width = width * 10 + (buttons.charAt(n) - 48);
                                    } else {
                                        width = width + (buttons.charAt(n) - 48) * widthScale;
                                        widthScale /= 10;
                                    }
                                }
                            }
                            break;
                    }
                    if (state == 7) {
                        ImeView.KeyButton key = imeView.new KeyButton(mainView, no, type, alphanumericBuilder.toString(), keyBuilder.toString(), keyShiftBuilder.toString(), x, y, width, unitX, alignX, unitY, alignY);
                        // Rows are added until index y exists, so a key with y 3 on an empty list
                        // creates rows 0 to 3; a row that the layout never fills stays empty.
                        while (keyRows.size() <= y) {
                            keyRows.add(new ArrayList<ImeView.KeyButton>());
                        }
                        // Adding 0.1 before truncating keeps a y just below a whole number, after
                        // float arithmetic, in that row.
                        keyRows.get((int) (y + 0.1f)).add(key);
                        // no counts keys in layout order from 1 and becomes the next key's number.
                        no++;
                        // alphanumericBuilder is not cleared here because a new builder is made when the next
                        // entry's first ':' is read. The type is reset to '@' for entries that
                        // give no type char.
                        keyBuilder = keyShiftBuilder = null;
                        // Clearing the parse fields lets the next entry's numbers start from zero.
                        state = 0;
                        y = 0;
                        width = 0;
                        x = 0;
                        type = '@';
                    }
                }
            } catch (Exception e) {
                systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            }
        }
        // Reads the code table from the assets even when an earlier step failed. Each line is
        // code=word, and reading stops at end of file or at the first empty line. Example: ab=XY=Z
        // stores code ab with word XY, because the tokenizer stops at the next '='. A line without
        // '=' throws on the second token and ends the read, but the pairs already added are kept.
        try {
            InputStream inputStream = mainView.getActivity().getAssets().open(zhuyinConfig.tableFile);
            InputStreamReader isr = new InputStreamReader(inputStream);
            reader = new BufferedReader(isr);
            userDefinedPairs = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null && line.length() != 0) {
                StringTokenizer st = new StringTokenizer(line, "=");
                String code = st.nextToken();
                String word = st.nextToken();
                userDefinedPairs.add(new Pair<String, String>(code, word));
            }
            reader.close();

        } catch (Exception e) {
            systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
        }
        // Runs for each touch, but only decides whether to accept the event and queue it; keys are
        // acted on later in onDraw.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the pointer that caused this event is tested.
                int actionIndex = event.getActionIndex();
                float eventY = event.getY(actionIndex);
                float eventX = event.getX(actionIndex);
                ImeView.KeyButton key;
                // Moves over key 3 of row 4, and key 5 below, are refused, so sliding across them
                // never reaches the queue. Row 4 must hold at least six keys, or this get throws.
                key = keyRows.get(4).get(3);
                // A key spans scaleX(alignX + unitX * x) to scaleX(alignX + unitX * (x + width))
                // across, and one unitY down from alignY + 260 + unitY * y. Example: alignX 5,
                // unitX 40, x 3 and width 1.5 give 125 to 185 design units before scaling.
                if (eventX >= systemView.scaleX(alignX + unitX * key.getXpos()) && eventX < systemView.scaleX(alignX + unitX * (key.getXpos() + key.getWidthF())) && eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                }

                key = keyRows.get(4).get(5);
                if (eventX >= systemView.scaleX(alignX + unitX * key.getXpos()) && eventX < systemView.scaleX(alignX + unitX * (key.getXpos() + key.getWidthF())) && eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                }
                for (int n = 0; n < listHighlightButton.size(); n++) {
                    key = listHighlightButton.get(n);
                    if (eventX >= systemView.scaleX(alignX + unitX * key.getXpos()) && eventX < systemView.scaleX(alignX + unitX * (key.getXpos() + key.getWidthF())) && eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {
                        return false;
                    }
                }

                // While a code is being composed, touches in candidate columns 6 to 15 of the bar,
                // or of seven rows when the list is spread, are accepted only as a first or extra
                // finger down, so moves and lifts there cannot pick a candidate or press a key.
                if (bufferZhuyin.size() > 0) {
                    if (spread) {
                        if (eventX >= systemView.scaleX(alignX + unitX * 6) && eventX < systemView.scaleX(alignX + unitX * 16) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY * 7)) {
                            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
                                return false;
                            }
                        }
                    } else {
                        if (eventX >= systemView.scaleX(alignX + unitX * 6) && eventX < systemView.scaleX(alignX + unitX * 16) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY * 1)) {
                            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
                                return false;
                            }
                        }
                    }
                }
                // Accepted events are wrapped in a TouchInfo and queued for onDraw; returning true
                // marks the event as consumed.
                motionEvents.add(imeView.new TouchInfo(event));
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

    /**
     * The live builders and lists are returned, not copies, so changes made by callers show on the
     * next draw.
     */
    public StringBuilder getBufferWord() {
        return bufferWord;
    }

    public List<ImeView.KeyButton> getBufferZhuyin() {
        return bufferZhuyin;
    }

    public StringBuilder getBufferZhuyinWord() {
        return bufferZhuyinWord;
    }

    public int getBufferZhuyinWordIndex() {
        return bufferZhuyinWordIndex;
    }

    public int getFlagZhuyinZhuyinSymbol() {
        return flagZhuyinZhuyinSymbol;
    }

    /**
     * Returns the live queue that the touch listener fills and onDraw drains.
     */
    public List<ImeView.TouchInfo> getListMotionEvent() {
        return motionEvents;
    }

    /**
     * Callers that change this list must keep listPressSrcRect and listPressDstRect at matching
     * indexes, since onDraw reads all three in parallel.
     */
    public List<ImeView.KeyButton> getListPressButton() {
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

    public Map<String, String> getMapUserDefined() {
        return mapUserDefined;
    }

    public Rect getNormalDstRect() {
        return normalDstRect;
    }

    public SystemMessage getSystemMessage() {
        return systemMessage;
    }

    public float getUnitX() {
        return unitX;
    }

    public float getUnitY() {
        return unitY;
    }

    /**
     * Reads every entry of the private SharedPreferences file named by
     * zhuyinConfig.preferenceName; values keep whatever types were stored.
     */
    public Map<String, ?> getUserDefinedTable() {
        SharedPreferences preferences = getContext().getSharedPreferences(zhuyinConfig.preferenceName, Context.MODE_PRIVATE);
        return preferences.getAll();
    }

    public Rect getWordDstRect() {
        return wordDstRect;
    }

    public Rect getWordSpreadDstRect() {
        return wordSpreadDstRect;
    }

    public MainView.WindowData.ImeConfig.ZhuyinConfig getZhuyinConfig() {
        return zhuyinConfig;
    }

    public SystemTable.ZhuyinTable getZhuyinTable() {
        return zhuyinTable;
    }

    public boolean isCurDraw() {
        return curDraw;
    }

    /**
     * Writes each entry as a String into the same preferences file. A non-String value throws
     * ClassCastException before commit runs, so none of the edits are saved; keys absent from the
     * map are left as stored, and commit writes synchronously.
     */
    public void saveUserDefinedTable(Map<String, ?> mapUserDefined) {
        SharedPreferences preferences = getContext().getSharedPreferences(zhuyinConfig.preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : mapUserDefined.entrySet()) {
            editor.putString(entry.getKey(), (String) entry.getValue());
        }
        editor.commit();
    }

    /**
     * isPress records the pressed-image source and target rects for drawing. runAction performs
     * the key, either against the setting window's text buffer when it takes input, or against the
     * terminal when the window state is 1.
     */
    public void handleButton(ImeView.KeyButton key, boolean isPress, boolean runAction) {
        // Source cells use the pressed image's pixel grid of 80 per unit with a 10-pixel margin,
        // while target rects use the design grid. Example: column 2, row 1 and width 1 cut (170,
        // 90, 250, 170) from the image.
        if (isPress) {
            float keyRow = key.getYpos();
            float keyColumn = key.getXpos();
            float keyWidth = key.getWidthF();
            Rect srcRect = new Rect((int) (10 + keyColumn * 80), (int) (10 + keyRow * 80), (int) (10 + (keyColumn + keyWidth) * 80), (int) (10 + (keyRow + 1) * 80));
            Rect dstRect = new Rect(systemView.scaleX(alignX + keyColumn * unitX), systemView.scaleY(alignY + 260 + keyRow * unitY), systemView.scaleX(alignX + (keyColumn + keyWidth) * unitX), systemView.scaleY(alignY + 260 + (keyRow + 1) * unitY));
            // Both rects are appended after the caller has added the key to listPressButton, which
            // keeps the three lists aligned by index for onDraw.
            listPressSrcRect.add(srcRect);
            listPressDstRect.add(dstRect);
        }

        if (runAction) {
            // With no current window, the action does nothing.
            TerminalView window = systemView.getCurrentWindow();
            if (window != null) {
                WindowSetting setting = window.getWindowSetting();
                // An active setting window comes first: keys edit its current buffer at the
                // code-point cursor. Otherwise keys go to the terminal, and only when the window
                // state is 1.
                if (setting != null && window.getWindowSetting().isActive()) {
                    WindowSetting ws = window.getWindowSetting();
                    // text is the buffer's content before this key; each edit below builds a new
                    // StringBuilder and stores it back into the same buffer slot.
                    String text = ws.getBuffer()[ws.getBufferIndex()].toString();
                    if (key.getType() == 't') {
                        // In mode 1 the new code is the buffered keys' alphanumeric keys plus this
                        // key's. The user map wins over the table; if neither gives words but the
                        // table has the code, the key is kept with no candidates; otherwise the
                        // key is ignored. Example: with a and b buffered, pressing c looks up abc.
                        switch (flagZhuyinZhuyinSymbol) {
                            case 1:
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < bufferZhuyin.size(); i++) {
                                    sb.append(bufferZhuyin.get(i).getAlphanumericKey());
                                }
                                sb.append(key.getAlphanumericKey());
                                String userWords = mapUserDefined.get(sb.toString());
                                if (userWords != null && userWords.length() > 0) {
                                    bufferZhuyin.add(imeView.new KeyButton(key));
                                    bufferZhuyinWord = new StringBuilder(userWords);

                                } else {
                                    String tableWords = zhuyinTable.findWord(sb.toString());
                                    if (tableWords != null && tableWords.length() > 0) {
                                        bufferZhuyin.add(imeView.new KeyButton(key));
                                        bufferZhuyinWord = new StringBuilder(tableWords);

                                    } else {
                                        if (zhuyinTable.hasCode(sb.toString())) {
                                            bufferZhuyin.add(imeView.new KeyButton(key));
                                            bufferZhuyinWord = new StringBuilder();

                                        }
                                    }
                                }
                                break;
                            // In mode 2 a text key types its shift character, but only with no
                            // code in progress and only at the listed places: row 0 columns 0 to
                            // 5, row 1 columns 2 to 11, row 2 columns 9 to 12, and row 3 columns
                            // 9.5, 10.5 and 11.5.
                            case 2:
                                if (bufferZhuyin.size() == 0 && ((key.isWithin(0, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(1, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(2, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(3, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(4, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(5, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(2, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(3, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(4, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(5, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(6, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(7, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(8, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(9, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(10, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(11, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(9, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(10, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(11, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(12, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(9.5f, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(11.5f, key.getXpos(), key.getWidthF())))) {
                                    this.bufferWord.append(key.getKeyShift());
                                }
                                break;
                        }
                    } else if (key.getType() == 'f') {
                        // Backspace first undoes composition, then chosen text, and only then
                        // edits the buffer. Dropping the last phonetic key looks up the shorter
                        // code in the same order; if the table no longer has the code, composition
                        // is cleared and the spread list closed.
                        if (key.isWithin(0, key.getYpos(), 0) && key.isWithin(13, key.getXpos(), key.getWidthF())) {// Backspace KEy
                            if (bufferZhuyin.size() > 0) {
                                bufferZhuyin.remove(bufferZhuyin.size() - 1);
                                String code = "";
                                for (int i = 0; i < bufferZhuyin.size(); i++) {
                                    code += bufferZhuyin.get(i).getAlphanumericKey();
                                }
                                String userWords = mapUserDefined.get(code);
                                if (userWords != null && userWords.length() > 0) {
                                    bufferZhuyinWord = new StringBuilder(userWords);
                                } else {
                                    String tableWords = zhuyinTable.findWord(code);
                                    if (tableWords != null && tableWords.length() > 0) {
                                        bufferZhuyinWord = new StringBuilder(tableWords);
                                    } else {
                                        if (zhuyinTable.hasCode(code)) {
                                            bufferZhuyinWord = new StringBuilder();
                                        } else {
                                            bufferZhuyin.clear();
                                            bufferZhuyinWord = new StringBuilder();
                                            spread = false;
                                        }
                                    }
                                }
                            } else if (bufferWord.length() > 0) {
                                // The copy keeps the positions below the code point count minus
                                // one, read with codePointAt; for three ordinary characters it
                                // keeps indexes 0 and 1.
                                String word = "";
                                for (int i = 0; i < bufferWord.codePointCount(0, bufferWord.length()) - 1; i++) {
                                    word += new String(Character.toChars(bufferWord.codePointAt(i)));
                                }
                                bufferWord = new StringBuilder(word);
                            } else {
                                int length = text.codePointCount(0, text.length());
                                if (text.length() <= 0) {
                                    return;
                                }
                                // With the cursor at 0, move stays 2, the first loop copies
                                // nothing and the second copies everything, so the text is
                                // unchanged and the cursor stays at 0.
                                StringBuilder temp = new StringBuilder();
                                int cursor = ws.getCurCodePointIndex();
                                // a line feed before the cursor is removed together with the character before it
                                int move = 2;
                                if (cursor > 0 && text.codePointAt(cursor - 1) != 0x0a) {
                                    move = 1;
                                }
                                // Example: text a, b, line feed, c with the cursor at 3 gives move
                                // 2; the loops keep index 0 and index 3, leaving a and c with the
                                // cursor at 1.
                                for (int n = 0; n < cursor - move; n++) {
                                    temp.append(new String(Character.toChars(text.codePointAt(n))));
                                }
                                for (int n = cursor; n < length; n++) {
                                    temp.append(new String(Character.toChars(text.codePointAt(n))));
                                }
                                ws.getBuffer()[ws.getBufferIndex()] = temp;
                                // A cursor at 0 is kept; otherwise it moves back by the number of
                                // code points removed.
                                if (ws.getCurCodePointIndex() == 0) {
                                    ws.setCurCodePointIndex(0);
                                } else {
                                    ws.setCurCodePointIndex(ws.getCurCodePointIndex() - move);
                                }
                            }
                        } else if (key.isWithin(1, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) {

                        } else if (key.isWithin(1, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {// Home KEy
                            // Home moves to the start only when nothing is being composed or
                            // chosen.
                            if (bufferZhuyin.size() == 0 && bufferWord.length() == 0) {
                                ws.setCurCodePointIndex(0);
                            }
                        } else if (key.isWithin(0, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) {

                        } else if (key.isWithin(1, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) {// Tab KEy
                            // Tab, like the other editing keys, is ignored while a code or chosen
                            // text is pending.
                            if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                return;
                            }
                            String line = ws.getBuffer()[ws.getBufferIndex()].toString();
                            int length = line.codePointCount(0, line.length());
                            // afterCursor counts the code points after the cursor. When it is 0, the
                            // cursor is at the end, where the loop never inserts, so the spaces
                            // are appended after it.
                            int afterCursor = length - ws.getCurCodePointIndex();
                            StringBuilder temp = new StringBuilder();
                            StringBuilder spaces = new StringBuilder();
                            for (int n = 0; n < length; n++) {
                                if (n == ws.getCurCodePointIndex()) {
                                    for (int i = 0; i < 4; i++) {
                                        spaces.append(new String(Character.toChars(32)));
                                    }
                                    temp.append(spaces);
                                }
                                temp.append(Character.toChars(line.codePointAt(n)));
                            }
                            if (afterCursor == 0) {
                                for (int i = 0; i < 4; i++) {
                                    spaces.append(new String(Character.toChars(32)));
                                }
                                temp.append(spaces);
                            }
                            // The limit depends on the setting item and buffer: items 1 and 21
                            // allow 80, item 5 allows 12 in buffer 1 and 80 in buffer 2. Items 2,
                            // 8 and 22, and item 5 in buffer 0, keep limit -1, which leads to
                            // imeView.reset() below instead of an insert; any other item returns
                            // unchanged.
                            int newLength = length + 4;
                            int itemNo = ws.getItemNo();
                            int limit = -1;
                            if (itemNo == 1 || itemNo == 21) {
                                limit = 80;
                            } else if (itemNo == 5 && ws.getBufferIndex() == 1) {
                                limit = 12;
                            } else if (itemNo == 5 && ws.getBufferIndex() == 2) {
                                limit = 80;
                            } else if (itemNo != 2 && itemNo != 8 && itemNo != 22 && !(itemNo == 5 && ws.getBufferIndex() == 0)) {
                                return;
                            }
                            // Example: item 1 with 78 code points gives 82, over 80, so nothing is
                            // inserted and the IME is reset; with 70 the four spaces go in and the
                            // cursor moves 4.
                            if (limit >= 0 && newLength <= limit) {
                                ws.getBuffer()[ws.getBufferIndex()] = temp;
                                ws.setCurCodePointIndex(ws.getCurCodePointIndex() + 4);
                            } else {
                                imeView.reset();
                            }
                        } else if ((key.isWithin(1, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF()))) {

                        } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(13, key.getXpos(), key.getWidthF())) {// Input KEy
                            // Input with chosen text inserts bufferWord at the cursor; with none,
                            // it moves between buffers or submits the setting form.
                            if (bufferWord.length() > 0) {
                                StringBuilder temp = new StringBuilder();
                                int textLength = text.codePointCount(0, text.length());
                                int wordLength = bufferWord.codePointCount(0, bufferWord.length());
                                // The chosen text goes before the code point at the cursor; a
                                // cursor at the end of the text is handled after the loop.
                                for (int n = 0; n < textLength; n++) {
                                    if (ws.getCurCodePointIndex() < textLength && n == ws.getCurCodePointIndex()) {
                                        temp.append(bufferWord.toString());
                                    }
                                    int code = text.codePointAt(n);
                                    // these items take upper case letters as lower case
                                    if ((ws.getItemNo() == 2 || ws.getItemNo() == 22) && code >= 65 && code <= 90) {
                                        temp.append(new String(Character.toChars(code + 32)));
                                    } else {
                                        temp.append(new String(Character.toChars(code)));
                                    }
                                }
                                if (ws.getCurCodePointIndex() == textLength) {
                                    temp.append(bufferWord.toString());
                                }
                                // Limits by item: 1, 21, 31 and 32 allow 80; 2 and 22 allow 255; 8
                                // allows 12; item 5 allows 12 in buffers 0 and 1 and 80 in buffer
                                // 2. Any other item returns and leaves bufferWord in place.
                                int tempLength = temp.toString().codePointCount(0, temp.toString().length());
                                int itemNo = ws.getItemNo();
                                int limit;
                                if (itemNo == 1 || itemNo == 21 || itemNo == 31 || itemNo == 32) {
                                    limit = 80;
                                } else if (itemNo == 2 || itemNo == 22) {
                                    limit = 255;
                                } else if (itemNo == 8) {
                                    limit = 12;
                                } else if (itemNo == 5 && (ws.getBufferIndex() == 0 || ws.getBufferIndex() == 1)) {
                                    limit = 12;
                                } else if (itemNo == 5 && ws.getBufferIndex() == 2) {
                                    limit = 80;
                                } else {
                                    return;
                                }
                                // Over the limit, the result is cut to its first limit code points
                                // and the cursor is put at limit. Example: limit 12, ten code
                                // points with the cursor at the end and four chosen give 14, so
                                // the last two are dropped and the cursor becomes 12.
                                if (tempLength <= limit) {
                                    ws.getBuffer()[ws.getBufferIndex()] = temp;
                                    ws.setCurCodePointIndex(ws.getCurCodePointIndex() + wordLength);
                                } else {
                                    StringBuilder cut = new StringBuilder();
                                    for (int n = 0; n < tempLength && n < limit; n++) {
                                        cut.append(new String(Character.toChars(temp.codePointAt(n))));
                                    }
                                    ws.getBuffer()[ws.getBufferIndex()] = cut;
                                    ws.setCurCodePointIndex(limit);
                                }
                                // Chosen text is cleared only after it has been stored.
                                bufferWord = new StringBuilder();
                            } else {
                                // With nothing chosen: items 1 and 2 submit at once; item 5 moves
                                // from buffer 0 to 1 to 2, putting the cursor at the end of the
                                // new buffer, and submits only from buffer 2; items 8, 21, 22, 31
                                // and 32 submit; any other item does nothing.
                                int itemNo = ws.getItemNo();
                                if (itemNo != 1 && itemNo != 2) {
                                    if (itemNo == 5) {
                                        if (ws.getBufferIndex() == 0) {
                                            ws.setBufferIndex(1);
                                            String next = ws.getBuffer()[1].toString();
                                            ws.setCurCodePointIndex(next.codePointCount(0, next.length()));
                                            return;
                                        }
                                        if (ws.getBufferIndex() == 1) {
                                            ws.setBufferIndex(2);
                                            String next = ws.getBuffer()[2].toString();
                                            ws.setCurCodePointIndex(next.codePointCount(0, next.length()));
                                            return;
                                        }
                                        if (ws.getBufferIndex() != 2) {
                                            return;
                                        }
                                    } else if (itemNo != 8 && itemNo != 21 && itemNo != 22 && itemNo != 31 && itemNo != 32) {
                                        return;
                                    }
                                }
                                // press the check button of the setting window
                                Rect checkRect = window.getWindowSetting().getCheckRect();
                                // Submitting is done by dispatching a synthetic down event at the
                                // centre of the check rect, so the setting window handles it as a
                                // tap there.
                                window.getWindowSetting().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, (checkRect.left + checkRect.right) / 2.0f, (checkRect.top + checkRect.bottom) / 2.0f, 0));
                            }
                        } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) {// Delete KEy
                            // Delete removes the code point at the cursor and leaves the cursor
                            // where it is; at the end of the text no index matches, so nothing
                            // changes. Example: abc with the cursor at 1 becomes ac.
                            if (bufferZhuyin.size() == 0 && bufferWord.length() == 0) {
                                String line = ws.getBuffer()[ws.getBufferIndex()].toString();
                                int length = line.codePointCount(0, line.length());
                                StringBuilder temp = new StringBuilder();
                                for (int n = 0; n < length; n++) {
                                    if (n != ws.getCurCodePointIndex()) {
                                        temp.append(new String(Character.toChars(line.codePointAt(n))));
                                    }
                                }
                                ws.getBuffer()[ws.getBufferIndex()] = temp;
                            }
                        } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {// End KEy
                            // End puts the cursor after the last code point, only when nothing is
                            // composed or chosen.
                            if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                return;
                            }
                            String line = ws.getBuffer()[ws.getBufferIndex()].toString();
                            ws.setCurCodePointIndex(line.codePointCount(0, line.length()));
                        } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) {

                        } else if (key.isWithin(3, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {// ^ KEy
                            // Moves item 5 back to the previous buffer with the cursor at its end;
                            // ignored in buffer 0, for other items, or while anything is pending.
                            if (bufferZhuyin.size() != 0 || bufferWord.length() != 0 || ws.getItemNo() != 5 || ws.getBufferIndex() == 0) {
                                return;
                            }
                            if (ws.getBufferIndex() == 1) {
                                String line = ws.getBuffer()[0].toString();
                                ws.setCurCodePointIndex(line.codePointCount(0, line.length()));
                                ws.setBufferIndex(0);
                            } else if (ws.getBufferIndex() == 2) {
                                String line = ws.getBuffer()[1].toString();
                                ws.setCurCodePointIndex(line.codePointCount(0, line.length()));
                                ws.setBufferIndex(1);
                            }
                        } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(3, key.getXpos(), key.getWidthF())) {// Zhuyin / Zhuyin Symbol KEy
                            // Flips between modes 1 and 2 and shows the new mode's name; language
                            // values other than 0 and 1 switch without a message. Composition and
                            // chosen text are left as they are.
                            if (flagZhuyinZhuyinSymbol == 1) {
                                flagZhuyinZhuyinSymbol = 2;
                                String language = mainView.getWindowData().getMenuConfig().language;
                                if (language.equals("0")) {
                                    systemMessage.show("Zhuyin Symbol", 0, 30);
                                } else if (language.equals("1")) {
                                    systemMessage.show("\u6ce8\u97f3\u6a19\u9ede\u7b26\u865f", 0, 30);
                                }
                            } else if (flagZhuyinZhuyinSymbol == 2) {
                                flagZhuyinZhuyinSymbol = 1;
                                String language = mainView.getWindowData().getMenuConfig().language;
                                if (language.equals("0")) {
                                    systemMessage.show("Zhuyin", 0, 30);
                                } else if (language.equals("1")) {
                                    systemMessage.show("\u6ce8\u97f3", 0, 30);
                                }
                            }
                        } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(4.5f, key.getXpos(), key.getWidthF())) {//Alt KEy
                            // The Alt flags set here are cleared when the key is released or slid
                            // off; a release can switch the input method in onDraw.
                            altLeft = true;
                        } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) {//Alt KEy
                            altRight = true;
                        } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(6, key.getXpos(), key.getWidthF())) {// Space KEy
                            // Space inserts one space under the same per-item limits as Tab, so
                            // items 2, 8 and 22, and item 5 in buffer 0, reset the IME instead of
                            // inserting.
                            if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                return;
                            }
                            String line = ws.getBuffer()[ws.getBufferIndex()].toString();
                            int length = line.codePointCount(0, line.length());
                            int afterCursor = length - ws.getCurCodePointIndex();
                            StringBuilder temp = new StringBuilder();
                            StringBuilder spaces = new StringBuilder();
                            for (int n = 0; n < length; n++) {
                                if (n == ws.getCurCodePointIndex()) {
                                    for (int i = 0; i < 1; i++) {
                                        spaces.append(new String(Character.toChars(32)));
                                    }
                                    temp.append(spaces);
                                }
                                temp.append(Character.toChars(line.codePointAt(n)));
                            }
                            if (afterCursor == 0) {
                                for (int i = 0; i < 1; i++) {
                                    spaces.append(new String(Character.toChars(32)));
                                }
                                temp.append(spaces);
                            }
                            int newLength = length + 1;
                            int itemNo = ws.getItemNo();
                            int limit = -1;
                            if (itemNo == 1 || itemNo == 21) {
                                limit = 80;
                            } else if (itemNo == 5 && ws.getBufferIndex() == 1) {
                                limit = 12;
                            } else if (itemNo == 5 && ws.getBufferIndex() == 2) {
                                limit = 80;
                            } else if (itemNo != 2 && itemNo != 8 && itemNo != 22 && !(itemNo == 5 && ws.getBufferIndex() == 0)) {
                                return;
                            }
                            if (limit >= 0 && newLength <= limit) {
                                ws.getBuffer()[ws.getBufferIndex()] = temp;
                                ws.setCurCodePointIndex(ws.getCurCodePointIndex() + 1);
                            } else {
                                imeView.reset();
                            }
                        } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) {// <- KEy
                            // Left moves the cursor back one code point and stops at 0.
                            if (bufferZhuyin.size() == 0 && bufferWord.length() == 0 && ws.getCurCodePointIndex() > 0) {
                                ws.setCurCodePointIndex(ws.getCurCodePointIndex() - 1);
                            }
                        } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {// v KEy
                            // Down moves item 5 to its next buffer with the cursor at the end;
                            // from buffer 2 it stays.
                            if (bufferZhuyin.size() != 0 || bufferWord.length() != 0 || ws.getItemNo() != 5) {
                                return;
                            }
                            if (ws.getBufferIndex() == 0) {
                                String line = ws.getBuffer()[1].toString();
                                ws.setCurCodePointIndex(line.codePointCount(0, line.length()));
                                ws.setBufferIndex(1);
                            } else if (ws.getBufferIndex() == 1) {
                                String line = ws.getBuffer()[2].toString();
                                ws.setCurCodePointIndex(line.codePointCount(0, line.length()));
                                ws.setBufferIndex(2);
                            } else {
                                ws.getBufferIndex();
                            }
                        } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) {// -> KEy
                            // Right moves one code point forward and stops at the end of the text.
                            if (bufferZhuyin.size() == 0 && bufferWord.length() == 0) {
                                String line = ws.getBuffer()[ws.getBufferIndex()].toString();
                                if (ws.getCurCodePointIndex() < line.codePointCount(0, line.length())) {
                                    ws.setCurCodePointIndex(ws.getCurCodePointIndex() + 1);
                                }
                            }
                        }
                    }
                } else {
                    // Terminal input is handled only when the window state is 1; keys in other
                    // states do nothing.
                    if (window.getState() == 1) {
                        if (key.getType() == 't') {
                            try {
                                StringBuilder sb = null;
                                switch (flagZhuyinZhuyinSymbol) {
                                    case 1:// Zhuyin
                                        // In mode 1 the space key is typed into bufferWord as its
                                        // key character, not used as a phonetic key.
                                        if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(6, key.getXpos(), key.getWidthF())) {
                                            this.bufferWord.append(key.getKey());
                                        } else {
                                            // Same code building and lookup order as in the
                                            // setting window branch.
                                            sb = new StringBuilder();
                                            for (int i = 0; i < bufferZhuyin.size(); i++) {
                                                sb.append(bufferZhuyin.get(i).getAlphanumericKey());
                                            }
                                            sb.append(key.getAlphanumericKey());
                                            String userWords = mapUserDefined.get(sb.toString());
                                            if (userWords != null && userWords.length() > 0) {
                                                bufferZhuyin.add(imeView.new KeyButton(key));
                                                bufferZhuyinWord = new StringBuilder(userWords);

                                            } else {
                                                String tableWords = zhuyinTable.findWord(sb.toString());
                                                if (tableWords != null && tableWords.length() > 0) {
                                                    bufferZhuyin.add(imeView.new KeyButton(key));
                                                    bufferZhuyinWord = new StringBuilder(tableWords);
                                                } else {
                                                    if (zhuyinTable.hasCode(sb.toString())) {
                                                        bufferZhuyin.add(imeView.new KeyButton(key));
                                                        bufferZhuyinWord = new StringBuilder();
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case 2://Zhuyin Symbol
                                        // Same symbol positions and rule as in the setting window
                                        // branch.
                                        if (bufferZhuyin.size() == 0 && ((key.isWithin(0, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(1, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(2, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(3, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(4, key.getXpos(), key.getWidthF())) || (key.isWithin(0, key.getYpos(), 0) && key.isWithin(5, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(2, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(3, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(4, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(5, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(6, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(7, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(8, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(9, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(10, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(11, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(9, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(10, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(11, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(12, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(9.5f, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(11.5f, key.getXpos(), key.getWidthF())))) {
                                            this.bufferWord.append(key.getKeyShift());
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                            }
                        } else if (key.getType() == 'f') {
                            // Backspace steps back through composition and chosen text first; only
                            // when both are empty does it send the single byte 0x7f to the host.
                            if (key.isWithin(0, key.getYpos(), 0) && key.isWithin(13, key.getXpos(), key.getWidthF())) {// Backspace KEy
                                if (bufferZhuyin.size() > 0) {
                                    bufferZhuyin.remove(bufferZhuyin.size() - 1);
                                    String code = "";
                                    for (int i = 0; i < bufferZhuyin.size(); i++) {
                                        code += bufferZhuyin.get(i).getAlphanumericKey();
                                    }
                                    String userWords = mapUserDefined.get(code);
                                    if (userWords != null && userWords.length() > 0) {
                                        bufferZhuyinWord = new StringBuilder(userWords);
                                    } else {
                                        String tableWords = zhuyinTable.findWord(code);
                                        if (tableWords != null && tableWords.length() > 0) {
                                            bufferZhuyinWord = new StringBuilder(tableWords);
                                        } else {
                                            if (zhuyinTable.hasCode(code)) {
                                                bufferZhuyinWord = new StringBuilder();
                                            } else {
                                                bufferZhuyin.clear();
                                                bufferZhuyinWord = new StringBuilder();
                                                spread = false;
                                            }
                                        }
                                    }
                                } else if (bufferWord.length() > 0) {
                                    String word = "";
                                    for (int i = 0; i < bufferWord.codePointCount(0, bufferWord.length()) - 1; i++) {
                                        word += new String(Character.toChars(bufferWord.codePointAt(i)));
                                    }
                                    bufferWord = new StringBuilder(word);
                                } else {
                                    try {
                                        byte[] bytes = new byte[]{0x7f};
                                        window.getClientThread().getOutputStream().write(bytes);
                                        window.getClientThread().getOutputStream().flush();
                                    } catch (Exception e) {
                                        systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                    }
                                }
                            } else if (key.isWithin(0, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) {
                                try {
                                    // The left and middle shortcut strings from the session's menu
                                    // config are sent in the window's encoding; an unsupported
                                    // encoding or a failed write is reported through setErrorMsg.
                                    byte[] bytes = mainView.getActivity().getSession().getMenuConfig().leftShortcutKeys.getBytes(window.getEncoding());
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }
                            } else if (key.isWithin(0, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {
                                try {
                                    byte[] bytes = mainView.getActivity().getSession().getMenuConfig().middleShortcutKeys.getBytes(window.getEncoding());
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }
                            } else if (key.isWithin(0, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) {
                                try {
                                    byte[] bytes = new byte[]{0x1b};//ESC
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }
                            } else if (key.isWithin(1, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) {
                                // Each of these function keys writes its fixed byte sequence only
                                // when nothing is composed or chosen; otherwise the key is
                                // ignored.
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x32, 0x7e};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(1, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x31, 0x7e};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(1, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) {
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x09};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(1, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) {
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x35, 0x7e};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) {

                            } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(13, key.getXpos(), key.getWidthF())) {// Input KEy
                                // Input first moves chosen text into the window's IME buffer and
                                // clears bufferWord, then sends the whole IME buffer; an empty
                                // buffer sends 0x0d 0x0a instead.
                                window.getSystemIME().getBuffer().append(bufferWord.toString());
                                bufferWord = new StringBuilder();
                                String input = window.getSystemIME().getBuffer().toString();
                                try {
                                    if (input.length() > 0) {
                                        // For Big5 each char is looked up in the window's Big5
                                        // table and written as two bytes, high byte first, so the
                                        // output is always twice the char count; chars with no
                                        // entry become two 0x20 bytes. Example: an entry 0x1234
                                        // writes 0x12 then 0x34.
                                        if ("Big5".equals(window.getEncoding())) {
                                            HashMap<Integer, Integer> table = window.getBig5Table().getMap();
                                            byte[] bytes = new byte[input.length() * 2];
                                            for (int i = 0; i < input.length(); i++) {
                                                char ch = input.charAt(i);
                                                Integer code = table.get(new Integer(ch));
                                                if (code != null) {
                                                    bytes[2 * i] = (byte) ((code.intValue() >> 8) & 0xff);
                                                    bytes[2 * i + 1] = (byte) (code.intValue() & 0xff);
                                                } else {
                                                    bytes[2 * i] = 0x20;
                                                    bytes[2 * i + 1] = 0x20;
                                                }
                                            }
                                            window.getClientThread().getOutputStream().write(bytes);
                                            window.getClientThread().getOutputStream().flush();
                                        } else {
                                            // Other encodings go through String.getBytes with the
                                            // window's encoding name.
                                            window.getClientThread().getOutputStream().write(input.getBytes(window.getEncoding()));
                                            window.getClientThread().getOutputStream().flush();
                                        }
                                        // The IME buffer is cleared only after the write succeeds.
                                        // A failed write leaves the text buffered.
                                        window.getSystemIME().setBuffer(new StringBuilder());
                                    } else {
                                        byte[] bytes = new byte[]{0x0d, 0x0a};
                                        window.getClientThread().getOutputStream().write(bytes);
                                        window.getClientThread().getOutputStream().flush();
                                    }
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }
                            } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) {// Delete KEy
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x33, 0x7e};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {// End KEy
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x34, 0x7e};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(2, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) {//Page Down KEy
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x36, 0x7e};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(3, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF()) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(12.5f, key.getXpos(), key.getWidthF()))) {//Shift KEy
                                // Either Shift position sets the flag; onDraw clears it on
                                // release.
                                this.shift = true;
                            } else if (key.isWithin(3, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x41};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(1.5f, key.getXpos(), key.getWidthF())) {// Menu KEy
                                // Menu hands focus to the system menu and turns off the terminal
                                // window, then empties and resets the IME and starts its downward
                                // move.
                                systemView.getSystemMenu().setActive(true);
                                systemView.getSystemMenu().setPreviousY(-1);
                                systemView.getCurrentWindow().setActive(false);

                                imeView.setBuffer(new StringBuilder());
                                imeView.reset();
                                imeView.setLoop(false);
                                imeView.setStateNo(1);
                                imeView.startMoveDown();
                                imeView.setSight(2);

                            } else if ((key.isWithin(4, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(4, key.getYpos(), 0) && key.isWithin(13.5f, key.getXpos(), key.getWidthF()))) {//Control KEy
                                this.ctrl = true;
                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(3, key.getXpos(), key.getWidthF())) {// Zhuyin / Zhuyin Symbol KEy
                                if (flagZhuyinZhuyinSymbol == 1) {
                                    flagZhuyinZhuyinSymbol = 2;
                                    String language = mainView.getWindowData().getMenuConfig().language;
                                    if (language.equals("0")) {
                                        systemMessage.show("Zhuyin Symbol", 0, 30);
                                    } else if (language.equals("1")) {
                                        systemMessage.show("\u6ce8\u97f3\u6a19\u9ede\u7b26\u865f", 0, 30);
                                    }
                                } else if (flagZhuyinZhuyinSymbol == 2) {
                                    flagZhuyinZhuyinSymbol = 1;
                                    String language = mainView.getWindowData().getMenuConfig().language;
                                    if (language.equals("0")) {
                                        systemMessage.show("Zhuyin", 0, 30);
                                    } else if (language.equals("1")) {
                                        systemMessage.show("\u6ce8\u97f3", 0, 30);
                                    }
                                }
                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(4.5f, key.getXpos(), key.getWidthF())) {//Alt KEy
                                altLeft = true;
                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) {//Alt KEy
                                altRight = true;
                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(6, key.getXpos(), key.getWidthF())) {// Space KEy
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                // With text already in the IME buffer, a space is added to that
                                // buffer; otherwise the single byte 0x20 goes straight to the
                                // host.
                                String input = window.getSystemIME().getBuffer().toString();
                                try {
                                    if (input.length() > 0) {
                                        window.getSystemIME().getBuffer().append(Character.toChars(32));
                                    } else {
                                        byte[] bytes = new byte[]{0x20};
                                        window.getClientThread().getOutputStream().write(bytes);
                                        window.getClientThread().getOutputStream().flush();
                                    }
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(12, key.getXpos(), key.getWidthF())) {
                                // Opens setting item 30 on the current window with its IME active,
                                // and sets the window type to 3.
                                TerminalView currentWindow = systemView.getCurrentWindow();
                                currentWindow.getWindowSetting().setItemNo(30);
                                currentWindow.getWindowSetting().setActive(true);
                                currentWindow.getWindowSetting().getSystemIME().setActive(true);
                                currentWindow.setType(3);

                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) {// <- KEy
                                // The cursor keys write three-byte sequences, again only when
                                // nothing is composed or chosen.
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x44};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(16, key.getXpos(), key.getWidthF())) {// v KEy
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x42};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }

                            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(17, key.getXpos(), key.getWidthF())) {// -> KEy
                                if (bufferZhuyin.size() != 0 || bufferWord.length() != 0) {
                                    return;
                                }
                                try {
                                    byte[] bytes = new byte[]{0x1b, 0x5b, 0x43};
                                    window.getClientThread().getOutputStream().write(bytes);
                                    window.getClientThread().getOutputStream().flush();
                                } catch (Exception e) {
                                    systemView.setErrorMsg(errorPrefix + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles at most one queued touch per call, then draws the keyboard, the held keys, the
     * pending text and the candidates. Key repeat is also counted here, one step per call.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (motionEvents != null && motionEvents.size() > 0) {
            ImeView.TouchInfo touchInfo = motionEvents.get(0);
            TerminalView window = systemView.getCurrentWindow();
            int pointerCount = touchInfo.getPointerCount();
            int actionIndex = touchInfo.getActionIndex();
            int actionMasked = touchInfo.getActionMasked();
            switch (actionMasked) {
                // A move re-checks every held key: all lose focus, each of up to two pointers
                // gives focus back to a held key under it or presses a new key it has slid onto,
                // and keys left without focus are released.
                case MotionEvent.ACTION_MOVE:
                    if (!spread) {
                        for (int i = 0; i < listPressButton.size(); i++) {
                            ImeView.KeyButton key = listPressButton.get(i);
                            key.setFocus(false);
                        }
                        // Only the first two pointers are tracked.
                        if (pointerCount > 2) {
                            pointerCount = 2;
                        }
                        for (int n = 0; n < pointerCount; n++) {
                            float eventX = touchInfo.getXs().get(n);
                            float eventY = touchInfo.getYs().get(n);
                            boolean keyEvent = false;
                            for (int k = 0; k < listPressButton.size(); k++) {
                                ImeView.KeyButton key = listPressButton.get(k);
                                if (key.isActive() && eventX >= systemView.scaleX(alignX + unitX * key.getXpos()) && eventX < systemView.scaleX(alignX + unitX * (key.getXpos() + key.getWidthF())) && eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {
                                    key.setFocus(true);
                                    keyEvent = true;
                                    break;
                                }
                            }
                            if (!keyEvent) {
                                // The row is found by its first key's vertical band, then the key
                                // by a full hit test within that row; a new press is a copy of the
                                // layout key with focus, state 1 and delay 0.
                                for (int p = 0; p < keyRows.size(); p++) {
                                    ImeView.KeyButton key = keyRows.get(p).get(0);
                                    if (eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {
                                        List<ImeView.KeyButton> row = keyRows.get(p);
                                        for (int q = 0; q < row.size(); q++) {
                                            ImeView.KeyButton rowKey = keyRows.get(p).get(q);
                                            if (rowKey.isActive() && eventX >= systemView.scaleX(alignX + unitX * rowKey.getXpos()) && eventX < systemView.scaleX(alignX + unitX * (rowKey.getXpos() + rowKey.getWidthF())) && eventY >= systemView.scaleY(alignY + 260 + unitY * rowKey.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (rowKey.getYpos() + 1))) {
                                                ImeView.KeyButton pressedKey = imeView.new KeyButton(rowKey);
                                                pressedKey.setFocus(true);
                                                pressedKey.setState(1);
                                                pressedKey.setDelayCounter(0);
                                                listPressNo.add(new Integer(pressedKey.getNo()));
                                                listPressButton.add(pressedKey);
                                                // Sliding onto a key types it at once, like a fresh
                                                // touch.
                                                handleButton(pressedKey, true, true);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // removePressButton takes the key out of listPressButton, so the index only advances for kept keys
                        int i = 0;
                        while (i < listPressButton.size()) {
                            ImeView.KeyButton key = listPressButton.get(i);
                            if (!key.isFocus()) {
                                // A released modifier clears its flag; if the other key of the
                                // pair is still held, the loop after the switch sets the flag
                                // again.
                                if ((key.isWithin(4, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(4, key.getYpos(), 0) && key.isWithin(13.5f, key.getXpos(), key.getWidthF()))) {//Control KEy
                                    this.ctrl = false;
                                } else if ((key.isWithin(3, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(12.5f, key.getXpos(), key.getWidthF()))) {//Shift KEy
                                    this.shift = false;
                                } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(4.5f, key.getXpos(), key.getWidthF())) {
                                    altLeft = false;
                                } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) {
                                    altRight = false;
                                }
                                imeView.removePressButton(key);
                                continue;
                            }
                            i++;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    // While the list is spread, a down event only works the list: column 4 closes
                    // it, 16 and 17 scroll by one row, and columns 6 to 15 over seven rows pick a
                    // candidate. No key is pressed in this state.
                    if (spread) {
                        if (bufferZhuyin.size() > 0) {
                            float eventX = touchInfo.getXs().get(actionIndex);
                            float eventY = touchInfo.getYs().get(actionIndex);
                            if (eventX >= systemView.scaleX(alignX + unitX * 4) && eventX < systemView.scaleX(alignX + unitX * 5) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY)) {// close the spread word list
                                spread = false;
                                bufferZhuyinWordIndex = 0;
                            } else if (eventX >= systemView.scaleX(alignX + unitX * 16) && eventX < systemView.scaleX(alignX + unitX * 17) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY)) {// previous row
                                if (bufferZhuyinWordIndex - 1 >= 0) {
                                    bufferZhuyinWordIndex--;
                                }
                            } else if (eventX >= systemView.scaleX(alignX + unitX * 17) && eventX < systemView.scaleX(alignX + unitX * 18) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY)) {// next row
                                // Scrolling down needs a candidate beyond the seven visible rows.
                                // Example: 75 candidates at index 0 give 70 < 75, so the index
                                // becomes 1; at index 1, 80 is not below 75, so it stays.
                                int length = bufferZhuyinWord.codePointCount(0, bufferZhuyinWord.length());
                                if ((bufferZhuyinWordIndex + 7) * 10 < length) {
                                    bufferZhuyinWordIndex++;
                                }
                            } else if (eventX >= systemView.scaleX(alignX + unitX * 6) && eventX < systemView.scaleX(alignX + unitX * 16) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY * 7)) {
                                boolean wordEvent = false;
                                for (int n = 0; n < 7; n++) {
                                    for (int m = 0; m < 10; m++) {
                                        // The candidate number is (index + row) * 10 + column;
                                        // slots past the last candidate do nothing.
                                        if (eventX >= systemView.scaleX(alignX + (6 + m) * unitX) && eventX < systemView.scaleX(alignX + (6 + m + 1) * unitX) && eventY >= wordDstRect.top + systemView.scaleY(unitY * n) && eventY < wordDstRect.top + systemView.scaleY(unitY * (n + 1))) {
                                            int length = bufferZhuyinWord.codePointCount(0, bufferZhuyinWord.length());
                                            if ((bufferZhuyinWordIndex + n) * 10 + m < length) {
                                                StringBuilder temp = new StringBuilder(this.bufferWord);
                                                temp.append(new String(Character.toChars(bufferZhuyinWord.codePointAt((bufferZhuyinWordIndex + n) * 10 + m))));
                                                temp.append("\u21B5");
                                                Rect bounds = new Rect();
                                                // The candidate is taken only if bufferWord plus it
                                                // and the marker, measured with imeTextPaint, still
                                                // fit in the view width after a margin of four
                                                // alignX.
                                                imeTextPaint.getTextBounds(temp.toString(), 0, temp.toString().length(), bounds);
                                                if (systemView.scaleX(alignX + alignX + alignX + alignX) + bounds.width() < systemView.getWidth()) {
                                                    bufferWord.append(new String(Character.toChars(bufferZhuyinWord.codePointAt((bufferZhuyinWordIndex + n) * 10 + m))));
                                                    // the chosen word moves to the front of the user defined list
                                                    String word = "";
                                                    word += new String(Character.toChars(bufferZhuyinWord.codePointAt((bufferZhuyinWordIndex + n) * 10 + m)));
                                                    // Example: candidates A, B, C, D with C picked store
                                                    // C, A, B, D under the current code.
                                                    for (int k = 0; k < length; k++) {
                                                        if (k != (bufferZhuyinWordIndex + n) * 10 + m) {
                                                            word += new String(Character.toChars(bufferZhuyinWord.codePointAt(k)));
                                                        }
                                                    }
                                                    String code = "";
                                                    for (int j = 0; j < bufferZhuyin.size(); j++) {
                                                        code += bufferZhuyin.get(j).getAlphanumericKey();
                                                    }
                                                    mapUserDefined.put(code, word);
                                                    // Picking here clears composition but leaves the
                                                    // list spread; the next up event closes it because
                                                    // userDefinedAdded is set.
                                                    userDefinedAdded = true;
                                                    wordEvent = true;
                                                    bufferZhuyin.clear();
                                                    bufferZhuyinWord = new StringBuilder();
                                                    bufferZhuyinWordIndex = 0;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    if (wordEvent) {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        boolean wordEvent = true;
                        // While composing, a down on the bar is taken by the bar: column 5 opens
                        // the spread list, 16 and 17 page by ten, and 6 to 15 pick from the
                        // current page.
                        if (bufferZhuyin.size() > 0) {
                            float eventX = touchInfo.getXs().get(actionIndex);
                            float eventY = touchInfo.getYs().get(actionIndex);
                            if (eventX >= systemView.scaleX(alignX + unitX * 5) && eventX < systemView.scaleX(alignX + unitX * 6) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY)) {// open the spread word list
                                spread = true;
                                bufferZhuyinWordIndex = 0;
                                wordEvent = false;
                            } else if (eventX >= systemView.scaleX(alignX + unitX * 16) && eventX < systemView.scaleX(alignX + unitX * 17) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY)) {// previous page
                                if (bufferZhuyinWordIndex - 1 >= 0) {
                                    bufferZhuyinWordIndex--;
                                }
                                wordEvent = false;
                            } else if (eventX >= systemView.scaleX(alignX + unitX * 17) && eventX < systemView.scaleX(alignX + unitX * 18) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY)) {// next page
                                int length = bufferZhuyinWord.codePointCount(0, bufferZhuyinWord.length());
                                // Example: with 25 candidates, next moves index 0 to 1 (10 < 25)
                                // and 1 to 2 (20 < 25), then stops at 2.
                                if ((bufferZhuyinWordIndex + 1) * 10 < length) {
                                    bufferZhuyinWordIndex++;
                                }
                                wordEvent = false;
                            } else if (eventX >= systemView.scaleX(alignX + unitX * 6) && eventX < systemView.scaleX(alignX + unitX * 16) && eventY >= wordDstRect.top && eventY < wordDstRect.top + systemView.scaleY(unitY)) {
                                for (int m = 0; m < 10; m++) {
                                    if (eventX >= systemView.scaleX(alignX + (6 + m) * unitX) && eventX < systemView.scaleX(alignX + (6 + m + 1) * unitX)) {
                                        int length = bufferZhuyinWord.codePointCount(0, bufferZhuyinWord.length());
                                        // An empty slot, or a candidate that does not fit, leaves
                                        // wordEvent true, so the touch goes on to key hit testing.
                                        if (bufferZhuyinWordIndex * 10 + m < length) {
                                            StringBuilder temp = new StringBuilder(this.bufferWord);
                                            temp.append(new String(Character.toChars(bufferZhuyinWord.codePointAt(bufferZhuyinWordIndex * 10 + m))));
                                            temp.append("\u21B5");
                                            Rect bounds = new Rect();
                                            imeTextPaint.getTextBounds(temp.toString(), 0, temp.toString().length(), bounds);
                                            if (systemView.scaleX(alignX + alignX + alignX + alignX) + bounds.width() < systemView.getWidth()) {
                                                bufferWord.append(new String(Character.toChars(bufferZhuyinWord.codePointAt(bufferZhuyinWordIndex * 10 + m))));
                                                String word = "";
                                                word += new String(Character.toChars(bufferZhuyinWord.codePointAt(bufferZhuyinWordIndex * 10 + m)));
                                                for (int k = 0; k < length; k++) {
                                                    if (k != bufferZhuyinWordIndex * 10 + m) {
                                                        word += new String(Character.toChars(bufferZhuyinWord.codePointAt(k)));
                                                    }
                                                }
                                                String code = "";
                                                for (int j = 0; j < bufferZhuyin.size(); j++) {
                                                    code += bufferZhuyin.get(j).getAlphanumericKey();
                                                }
                                                // Unlike a pick in the spread list, a pick here does
                                                // not set userDefinedAdded.
                                                this.mapUserDefined.put(code, word);
                                                wordEvent = false;
                                                bufferZhuyin.clear();
                                                bufferZhuyinWord = new StringBuilder();
                                                bufferZhuyinWordIndex = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Every tracked pointer is tested, not only the new one; a pointer already
                        // over a held key is skipped, so that key is not pressed again when
                        // another finger lands.
                        if (wordEvent) {
                            if (pointerCount > 2) {
                                pointerCount = 2;
                            }
                            for (int n = 0; n < pointerCount; n++) {
                                float eventX = touchInfo.getXs().get(n);
                                float eventY = touchInfo.getYs().get(n);
                                boolean keyEvent = false;
                                for (int k = 0; k < listPressButton.size(); k++) {
                                    ImeView.KeyButton key = listPressButton.get(k);
                                    if (key.isActive() && eventX >= systemView.scaleX(alignX + unitX * key.getXpos()) && eventX < systemView.scaleX(alignX + unitX * (key.getXpos() + key.getWidthF())) && eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {
                                        keyEvent = true;
                                        break;
                                    }
                                }
                                if (!keyEvent) {
                                    for (int p = 0; p < keyRows.size(); p++) {
                                        ImeView.KeyButton key = keyRows.get(p).get(0);
                                        if (eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {

                                            List<ImeView.KeyButton> row = keyRows.get(p);
                                            for (int q = 0; q < row.size(); q++) {
                                                ImeView.KeyButton rowKey = keyRows.get(p).get(q);
                                                if (rowKey.isActive() && eventX >= systemView.scaleX(alignX + unitX * rowKey.getXpos()) && eventX < systemView.scaleX(alignX + unitX * (rowKey.getXpos() + rowKey.getWidthF())) && eventY >= systemView.scaleY(alignY + 260 + unitY * rowKey.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (rowKey.getYpos() + 1))) {
                                                    ImeView.KeyButton pressedKey = imeView.new KeyButton(rowKey);
                                                    pressedKey.setFocus(true);
                                                    pressedKey.setState(1);
                                                    pressedKey.setDelayCounter(0);
                                                    listPressNo.add(new Integer(pressedKey.getNo()));
                                                    listPressButton.add(pressedKey);
                                                    handleButton(rowKey, true, true);
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // While spread, an up event closes the list only after a pick.
                    if (spread) {
                        if (userDefinedAdded) {
                            spread = false;
                            userDefinedAdded = false;
                        }
                    } else {
                        if (pointerCount > 2) {
                            pointerCount = 2;
                        }
                        for (int n = 0; n < pointerCount; n++) {
                            // Only the lifted pointer releases keys.
                            if (n != actionIndex) {
                                continue;
                            }
                            float eventX = touchInfo.getXs().get(n);
                            float eventY = touchInfo.getYs().get(n);
                            int k = 0;
                            while (k < listPressButton.size()) {
                                ImeView.KeyButton key = listPressButton.get(k);
                                // A release ends a pressed key whose row the lifted pointer is in,
                                // whatever the x position.
                                if (eventY >= systemView.scaleY(alignY + 260 + unitY * key.getYpos()) && eventY < systemView.scaleY(alignY + 260 + unitY * (key.getYpos() + 1))) {
                                    if ((key.isWithin(4, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(4, key.getYpos(), 0) && key.isWithin(13.5f, key.getXpos(), key.getWidthF()))) {//Control KEy
                                        this.ctrl = false;
                                    } else if ((key.isWithin(3, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(12.5f, key.getXpos(), key.getWidthF()))) {//Shift KEy
                                        this.shift = false;
                                    } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(4.5f, key.getXpos(), key.getWidthF())) {
                                        // Releasing left Alt in a window of type 1 or 2 switches
                                        // to input method 3 with its kana flags, draws it and
                                        // shows its name; releasing right Alt switches to input
                                        // method 0. Each switch happens only if that Alt flag is
                                        // still set.
                                        if (altLeft) {
                                            altLeft = false;
                                            if (window.getType() == 2) {
                                                imeView.reset();
                                                imeView.setCurrentIME(3);
                                                imeView.getKana().setFlagKanaKanji(3);
                                                imeView.getKana().setFlagHiraKataKataHalf(5);
                                                imeView.getKana().draw(canvas);
                                                String language = mainView.getWindowData().getMenuConfig().language;
                                                if (language.equals("0")) {
                                                    systemMessage.show("Hiragana", 0, 30);
                                                } else if (language.equals("1")) {
                                                    systemMessage.show("平假名", 0, 30);
                                                }

                                            } else if (window.getType() == 1) {
                                                imeView.reset();
                                                imeView.setCurrentIME(3);
                                                imeView.getKana().setFlagKanaKanji(3);
                                                imeView.getKana().setFlagHiraKataKataHalf(5);
                                                imeView.getKana().draw(canvas);
                                                String language = mainView.getWindowData().getMenuConfig().language;
                                                if (language.equals("0")) {
                                                    systemMessage.show("Hiragana", 0, 30);
                                                } else if (language.equals("1")) {
                                                    systemMessage.show("平假名", 0, 30);
                                                }
                                                return;
                                            }
                                        }

                                    } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) {
                                        if (altRight) {
                                            altRight = false;
                                            if (window.getType() == 2) {
                                                imeView.reset();
                                                imeView.setCurrentIME(0);
                                                imeView.getAlphanumeric().draw(canvas);
                                                String language = mainView.getWindowData().getMenuConfig().language;
                                                if (language.equals("0")) {
                                                    systemMessage.show("Alphanumeric", 0, 30);
                                                } else if (language.equals("1")) {
                                                    systemMessage.show("英數", 0, 30);
                                                }

                                            } else if (window.getType() == 1) {
                                                imeView.reset();
                                                imeView.setCurrentIME(0);
                                                imeView.getAlphanumeric().draw(canvas);
                                                String language = mainView.getWindowData().getMenuConfig().language;
                                                if (language.equals("0")) {
                                                    systemMessage.show("Alphanumeric", 0, 30);
                                                } else if (language.equals("1")) {
                                                    systemMessage.show("英數", 0, 30);
                                                }
                                                return;
                                            }
                                        }
                                    }
                                    // removePressButton is called until it returns false, so every
                                    // entry for this key is removed.
                                    while (imeView.removePressButton(key)) {
                                    }
                                    continue;
                                }
                                k++;
                            }
                        }
                    }
                    break;
            }
            // The draw lists become the press lists themselves, not copies.
            drawButtons = listPressButton;
            drawSrcRects = listPressSrcRect;
            drawDstRects = listPressDstRect;
            // Modifier flags are set again from the keys still held, so releasing one of two held
            // Shift keys clears shift in the switch and sets it again here.
            for (int i = 0; i < drawButtons.size(); i++) {
                ImeView.KeyButton key = drawButtons.get(i);
                if ((key.isWithin(4, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(4, key.getYpos(), 0) && key.isWithin(13.5f, key.getXpos(), key.getWidthF()))) {//Control KEy
                    this.ctrl = true;
                } else if ((key.isWithin(3, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(12.5f, key.getXpos(), key.getWidthF()))) {//Shift KEy
                    this.shift = true;
                } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(4.5f, key.getXpos(), key.getWidthF())) {
                    altLeft = true;
                } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) {
                    altRight = true;
                }
            }
            // The handled event leaves the queue only here, after every case.
            if (motionEvents != null && motionEvents.size() > 0) {
                motionEvents.remove(0);
            }

        }

        TerminalView window = systemView.getCurrentWindow();
        if (window != null) {
            // Setting item 12 in a type 2 window previews the setting window's hue, saturation,
            // brightness and contrast; otherwise the session's values are parsed as floats. The
            // filter goes on the shared bitmapPaint, so it applies to every image drawn below.
            if (window.getType() == 2 && window.getWindowSetting().getItemNo() == 12) {
                WindowSetting windowSetting = window.getWindowSetting();
                bitmapPaint.setColorFilter(ColorFilterHelper.adjustColor(windowSetting.getHueDegree(), windowSetting.getSaturationDegree(), windowSetting.getBrightnessDegree(), windowSetting.getContrastDegree()));
            } else {
                float hue = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().hueDegree);
                float saturation = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().saturationDegree);
                float brightness = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().brightnessDegree);
                float contrast = Float.parseFloat(mainView.getActivity().getSession().getMenuConfig().contrastDegree);
                bitmapPaint.setColorFilter(ColorFilterHelper.adjustColor(hue, saturation, brightness, contrast));
            }
        }
        // The mode picks the keyboard image, stretched to fill normalDstRect.
        switch (flagZhuyinZhuyinSymbol) {
            case 1:
                canvas.drawBitmap(normalBitmap, null, normalDstRect, bitmapPaint);
                break;
            case 2:
                canvas.drawBitmap(symbolBitmap, null, normalDstRect, bitmapPaint);
                break;
        }
        // Held keys are drawn in list order, each clipped to its own target rect and filled from
        // its cell in the pressed image.
        for (int i = 0; i < drawButtons.size(); i++) {
            ImeView.KeyButton key = drawButtons.get(i);
            Rect srcRect = drawSrcRects.get(i);
            Rect dstRect = drawDstRects.get(i);
            // Modifiers are drawn pressed while focused and never repeat.
            if ((key.isWithin(4, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(4, key.getYpos(), 0) && key.isWithin(13.5f, key.getXpos(), key.getWidthF()))) {//Ctrl KEy
                if (key.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(pressedBitmap, srcRect, dstRect, bitmapPaint);
                    canvas.restore();
                }
            } else if ((key.isWithin(3, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && key.isWithin(12.5f, key.getXpos(), key.getWidthF()))) {//Shift KEy
                if (key.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(pressedBitmap, srcRect, dstRect, bitmapPaint);
                    canvas.restore();
                }
            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(4.5f, key.getXpos(), key.getWidthF())) {//Alt KEy
                if (key.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(pressedBitmap, srcRect, dstRect, bitmapPaint);
                    canvas.restore();
                }
            } else if (key.isWithin(4, key.getYpos(), 0) && key.isWithin(10.5f, key.getXpos(), key.getWidthF())) {//Alt KEy
                if (key.isFocus()) {
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
                    canvas.drawBitmap(pressedBitmap, srcRect, dstRect, bitmapPaint);
                    canvas.restore();
                }
            } else {
                // Repeat for held keys: the counter starts at 0 and the key acts once when
                // pressed. Counts 1 to 39 give state 3 and wait, 40 to 199 give state 2 and the
                // key acts on every draw, and at 200 the state goes back to 1 with the counter at
                // 0, so the wait starts again. Only text keys and Backspace, Tab, Delete and Space
                // repeat.
                if (key.isFocus()) {
                    if (!ctrl && !shift) {
                        // key repeat while the key is held down
                        if (key.getDelayCounter() > 0) {
                            key.setState(3);
                        }
                        if (key.getDelayCounter() >= 40) {
                            key.setState(2);
                        }
                        if (key.getDelayCounter() >= 200) {
                            key.setState(1);
                            key.setDelayCounter(0);
                        }
                        if (key.getState() == 2) {
                            if (key.getType() == 't') {
                                handleButton(key, false, true);
                            } else if (key.getType() == 'f') {
                                if ((key.isWithin(0, key.getYpos(), 0) && key.isWithin(13, key.getXpos(), key.getWidthF())) || (key.isWithin(1, key.getYpos(), 0) && key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(2, key.getYpos(), 0) && key.isWithin(15, key.getXpos(), key.getWidthF())) || (key.isWithin(4, key.getYpos(), 0) && key.isWithin(6, key.getXpos(), key.getWidthF()))) {
                                    handleButton(key, false, true);
                                }
                            }
                        }
                        // The counter advances only while neither ctrl nor shift is set.
                        key.setDelayCounter(key.getDelayCounter() + 1);
                    }
                    // Mode 2 takes the cell from the symbol pressed image instead.
                    canvas.save();
                    canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
                    switch (flagZhuyinZhuyinSymbol) {
                        case 1:
                            canvas.drawBitmap(pressedBitmap, srcRect, dstRect, bitmapPaint);
                            break;
                        case 2:
                            canvas.drawBitmap(pressedSymbolBitmap, srcRect, dstRect, bitmapPaint);
                            break;
                    }
                    canvas.restore();
                }
            }

        }
        // The bar image shows while a code is composed or chosen text is pending.
        if (bufferZhuyin != null && bufferZhuyin.size() > 0) {
            canvas.drawBitmap(wordBitmap, null, wordDstRect, bitmapPaint);
        } else if (bufferWord != null && bufferWord.length() > 0) {
            canvas.drawBitmap(wordBitmap, null, wordDstRect, bitmapPaint);
        }
        // Before drawing, bufferWord itself is cut at the first character whose right edge plus
        // the marker width would pass the bar's right edge, so overflowing text is dropped, not
        // merely hidden. Example: if the third character would pass the edge, only the first two
        // are kept.
        if (bufferWord != null && bufferWord.length() > 0) {
            StringBuilder sb;
            if (curDraw) {
                float enterWidth = imeTextPaint.measureText("\u21B5");
                float textLeft = systemView.scaleX(alignX + alignX) + imeView.getImeText().getLeft();
                int length = bufferWord.codePointCount(0, bufferWord.length());
                sb = new StringBuilder();
                for (int n = 0; n < length; n++) {
                    sb.append(new String(Character.toChars(bufferWord.codePointAt(n))));
                    float textWidth = imeTextPaint.measureText(sb.toString(), 0, sb.toString().length());
                    float textRight = textLeft + textWidth + enterWidth;
                    if (textRight > wordDstRect.right) {
                        StringBuilder truncated = new StringBuilder();
                        for (int i = 0; i < n; i++) {
                            truncated.append(new String(Character.toChars(bufferWord.codePointAt(i))));
                        }
                        bufferWord = new StringBuilder(truncated);
                        break;
                    }
                }
                // With curDraw set, the marker is drawn after the text.
                sb = new StringBuilder();
                sb.append(bufferWord.toString());
                sb.append("\u21B5");
            } else {
                float enterWidth = imeTextPaint.measureText("\u21B5");
                float textLeft = systemView.scaleX(alignX + alignX) + imeView.getImeText().getLeft();
                int length = bufferWord.codePointCount(0, bufferWord.length());
                sb = new StringBuilder();
                for (int n = 0; n < length; n++) {
                    sb.append(new String(Character.toChars(bufferWord.codePointAt(n))));
                    float textWidth = imeTextPaint.measureText(sb.toString(), 0, sb.toString().length());
                    float textRight = textLeft + textWidth + enterWidth;
                    if (textRight > wordDstRect.right) {
                        StringBuilder truncated = new StringBuilder();
                        for (int i = 0; i < n; i++) {
                            truncated.append(new String(Character.toChars(bufferWord.codePointAt(i))));
                        }
                        bufferWord = new StringBuilder(truncated);
                        break;
                    }
                }
                sb = bufferWord;
            }
            // The text starts two alignX in and sits just below the middle of the bar, both offset
            // by the IME text view's left and top.
            canvas.drawText(sb.toString(), systemView.scaleX(alignX + alignX) + imeView.getImeText().getLeft(), wordDstRect.top + wordDstRect.height() / 2 + systemView.scaleY(unitY * 0.15f) + imeView.getImeText().getTop(), imeTextPaint);
        }
        // Phonetic keys are drawn one per column from the left of the bar, near its top.
        if (bufferZhuyin != null && bufferZhuyin.size() > 0) {
            for (int n = 0; n < bufferZhuyin.size(); n++) {
                ImeView.KeyButton key = bufferZhuyin.get(n);
                canvas.drawText(key.getKey(), systemView.scaleX(alignX + n * unitX + unitX * 0.15f) + imeView.getImeText().getLeft(), wordDstRect.top + systemView.scaleY(unitY * 0.15f) + imeView.getImeText().getTop(), imeTextPaint);
            }
            if (bufferZhuyinWord.length() > 0) {
                String word = bufferZhuyinWord.toString();
                int wordLength = word.codePointCount(0, word.length());
                // The spread list draws up to 70 candidates from row index onward; each row sits
                // at the bar height times its offset from index, halved in integer math. Example:
                // bar height 45 and the third visible row (offset 2) give top + 45.
                if (spread) {
                    canvas.drawBitmap(wordSpreadBitmap, null, wordSpreadDstRect, bitmapPaint);
                    for (int a = bufferZhuyinWordIndex * 10; a < wordLength && a < (bufferZhuyinWordIndex + 7) * 10; a++) {
                        canvas.drawText(new String(Character.toChars(word.codePointAt(a))), systemView.scaleX(alignX + (6 + (a % 10)) * unitX + unitX * 0.15f) + imeView.getImeText().getLeft(), wordDstRect.top + wordDstRect.height() * (a / 10 - bufferZhuyinWordIndex) / 2 + systemView.scaleY(unitY * 0.15f) + imeView.getImeText().getTop(), imeTextPaint);
                    }
                } else {
                    // The bar shows at most ten candidates, starting at index * 10, in columns 6
                    // to 15.
                    for (int a = bufferZhuyinWordIndex * 10, counter = 0; a < wordLength && counter < 10; a++, counter++) {
                        canvas.drawText(new String(Character.toChars(word.codePointAt(a))), systemView.scaleX(alignX + (6 + (a % 10)) * unitX + unitX * 0.15f) + imeView.getImeText().getLeft(), wordDstRect.top + systemView.scaleY(unitY * 0.15f) + imeView.getImeText().getTop(), imeTextPaint);
                    }
                }
            }
        }
    }

    /**
     * Changing the layout units affects later hit tests and new press rects; rects already in the
     * press lists keep their old values, and the image rects are not recomputed.
     */
    public void setAlignX(float alignX) {
        this.alignX = alignX;
    }

    public void setAlignY(float alignY) {
        this.alignY = alignY;
    }

    public void setAltLeft(boolean altLeft) {
        this.altLeft = altLeft;
    }

    public void setAltRight(boolean altRight) {
        this.altRight = altRight;
    }

    /**
     * Replaces the pending text; onDraw trims it to the bar width on the next draw.
     */
    public void setBufferWord(StringBuilder bufferWord) {
        this.bufferWord = bufferWord;
    }

    /**
     * The given list is used as is; its size decides whether function keys act and whether
     * candidates are drawn.
     */
    public void setBufferZhuyin(List<ImeView.KeyButton> bufferZhuyin) {
        this.bufferZhuyin = bufferZhuyin;
    }

    public void setBufferZhuyinWord(StringBuilder bufferZhuyinWord) {
        this.bufferZhuyinWord = bufferZhuyinWord;
    }

    /**
     * The index is not range-checked; onDraw draws from index * 10, so an index past the
     * candidates shows none.
     */
    public void setBufferZhuyinWordIndex(int bufferZhuyinWordIndex) {
        this.bufferZhuyinWordIndex = bufferZhuyinWordIndex;
    }

    public void setCtrl(boolean ctrl) {
        this.ctrl = ctrl;
    }

    public void setCurDraw(boolean curDraw) {
        this.curDraw = curDraw;
    }

    /**
     * Only 1 and 2 are handled; any other value draws no keyboard and makes text keys do nothing.
     */
    public void setFlagZhuyinZhuyinSymbol(int flagZhuyinZhuyinSymbol) {
        this.flagZhuyinZhuyinSymbol = flagZhuyinZhuyinSymbol;
    }

    /**
     * The touch listener reads this field on every event, so a new list receives later touches.
     */
    public void setListMotionEvent(List<ImeView.TouchInfo> listMotionEvent) {
        this.motionEvents = listMotionEvent;
    }

    /**
     * Must stay aligned by index with the source and target rect lists, which onDraw reads at the
     * same positions.
     */
    public void setListPressButton(List<ImeView.KeyButton> listPressButton) {
        this.listPressButton = listPressButton;
    }

    public void setListPressDstRect(List<Rect> listPressDstRect) {
        this.listPressDstRect = listPressDstRect;
    }

    public void setListPressNo(List<Integer> listPressNo) {
        this.listPressNo = listPressNo;
    }

    public void setListPressSrcRect(List<Rect> listPressSrcRect) {
        this.listPressSrcRect = listPressSrcRect;
    }

    /**
     * This map is consulted before zhuyinTable and receives the reordered candidates on each pick.
     */
    public void setMapUserDefined(Map<String, String> mapUserDefined) {
        this.mapUserDefined = mapUserDefined;
    }

    public void setNormalDstRect(Rect normalDstRect) {
        this.normalDstRect = normalDstRect;
    }

    public void setShift(boolean shift) {
        this.shift = shift;
    }

    /**
     * Opening the spread list this way does not reset bufferZhuyinWordIndex.
     */
    public void setSpread(boolean spread) {
        this.spread = spread;
    }

    public void setSystemMessage(SystemMessage systemMessage) {
        this.systemMessage = systemMessage;
    }

    public void setUnitX(float unitX) {
        this.unitX = unitX;
    }

    public void setUnitY(float unitY) {
        this.unitY = unitY;
    }

    /**
     * Used both for hit-testing the candidate bar and for placing its image and text.
     */
    public void setWordDstRect(Rect wordDstRect) {
        this.wordDstRect = wordDstRect;
    }

    public void setWordSpreadDstRect(Rect wordSpreadDstRect) {
        this.wordSpreadDstRect = wordSpreadDstRect;
    }

    public void setZhuyinConfig(MainView.WindowData.ImeConfig.ZhuyinConfig zhuyinConfig) {
        this.zhuyinConfig = zhuyinConfig;
    }

    /**
     * The table supplies findWord and hasCode for every code not found in mapUserDefined.
     */
    public void setZhuyinTable(SystemTable.ZhuyinTable zhuyinTable) {
        this.zhuyinTable = zhuyinTable;
    }

}
