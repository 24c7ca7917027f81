/*
 * Connects to a host, turns the byte stream it receives into a 24-row, 80-column grid of coloured
 * character cells, and paints that grid on an Android View with pinch zoom, panning, link taps and
 * a copy/paste selection mode. The inner ClientThread, started by resetScreen, opens a plain
 * socket or a JSch shell channel and hands every byte it reads to addByte. processBytes, called
 * from outside this class, replays the queued bytes through a three-state parser (plain, after
 * ESC, inside CSI) into screenBuffer, then publishes drawCellBuffer and clears lockCanvas. onDraw
 * paints only while lockCanvas is false, so resetScreen has to build the buffers and processBytes
 * has to finish one batch before anything appears. Touches are either forwarded to the
 * input-method view or queued in motionEvents, and onDraw takes one queued touch per frame for
 * link taps, selection and the Copy/Paste buttons.
 */
package tw.wellania.bbsclientfree.view.terminal;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.browse.BrowseView;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.browse.KanaKeyboardView;
import tw.wellania.bbsclientfree.view.browse.KeyboardView;
import tw.wellania.bbsclientfree.view.browse.PinyinKeyboardView;
import tw.wellania.bbsclientfree.view.browse.ZhuyinKeyboardView;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.main.system.menu.icon.MenuIcon;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.main.system.table.SystemTable;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;
import tw.wellania.bbsclientfree.view.main.system.window.image.ImageWindow;
import tw.wellania.bbsclientfree.view.system.core.terminal.viewport.ViewportOverlay;
import tw.wellania.bbsclientfree.view.system.core.terminal.panel.WindowPanel;
import tw.wellania.bbsclientfree.view.main.system.window.setting.WindowSetting;

public class TerminalView extends View
{
  /**
   * Number being built from the digits of the current CSI parameter; processBytes multiplies it by
   * ten per digit and pushes it to csiParams at each ';'.
   */
  private int csiValue;
  /**
   * Second CSI parameter, read only by the H, f and r handlers after handleCsi has pushed the
   * final value.
   */
  private int csiSecondValue;
  /**
   * Column of the next character, 1-based; handlers clamp it to firstColumn on the left and to 80
   * on the right, so index 0 of a row is never written by them.
   */
  private int cursorColumn;
  /**
   * Row of the next character, 1-based index into screenBuffer; motion handlers keep it between
   * firstRow and lastRow.
   */
  private int cursorRow;
  /**
   * Index in byteList where the next processBytes call resumes; stays 0 unless the previous batch
   * ended inside an escape sequence.
   */
  private int bytePosition;
  /**
   * Counter raised by increaseIdleTime and cleared by resetScreen; nothing in this class reads it.
   */
  private int idleTime;
  /**
   * Left edge of the writable area; resetScreen sets it to 1 and no handler changes it, so it also
   * serves as the carriage-return column.
   */
  private int firstColumn;
  /**
   * Top of the scrolling region set by CSI r; line feeds and index escapes scroll only rows
   * firstRow..lastRow.
   */
  private int firstRow;
  /**
   * Bottom of the scrolling region; a line feed on this row scrolls instead of moving down.
   */
  private int lastRow;
  private int backColor;
  private int serverPort;
  private int textColor;
  /**
   * Numeric form of windowConfig.type; type "1" selects menu-colour icons and reads the server
   * settings in the constructor.
   */
  private int type;
  /**
   * Connection state as set by ClientThread: 0 before connecting, 1 while reading, 2 after the
   * connection ends or fails.
   */
  private int state;
  /**
   * Parser state used by processBytes: 0 for plain bytes, 1 right after ESC, 2 inside a CSI
   * sequence.
   */
  private int parseState;
  /**
   * Cell index, row * 80 + column, under the first selection touch; -1 until onDraw finds the cell
   * that contains selectStartX/Y.
   */
  private int selectStart;
  /**
   * Cell index under the moving selection touch, resolved by onDraw the same way as selectStart.
   */
  private int selectEnd;
  /**
   * Frames per blink phase; SGR 5 and 25 set 4, SGR 6 sets 6, and each processBytes call starts at
   * 4.
   */
  private float blinkThreshold;
  /**
   * Frame counter advanced at the end of each unlocked onDraw and wrapped at blinkThreshold.
   */
  private float blinkCounter;
  /**
   * Last x of the finger while panning; 0 means no anchor, so the next move only records a
   * position.
   */
  private float lastScrollX;
  /**
   * Last y of the finger while panning, with the same 0 meaning as lastScrollX.
   */
  private float lastScrollY;
  /**
   * Scale recorded at the first onScaleEnd of a gesture; the touch listener resets it to 0 on
   * ACTION_UP.
   */
  private float lastScale;
  /**
   * Lower bound of the zoom; with 1.0 the content is never drawn smaller than the view.
   */
  private float minScale;
  /**
   * Upper bound of the zoom used by the scale listener.
   */
  private float maxScale;
  /**
   * Horizontal pan in pixels; onDraw translates by its negative before scaling.
   */
  private float translateX;
  /**
   * Vertical pan in pixels, applied the same way as translateX.
   */
  private float translateY;
  /**
   * View x of the long press that began a selection; onDraw maps it to selectStart.
   */
  private float selectStartX;
  private float selectStartY;
  /**
   * View x of the latest touch that moves the selection end.
   */
  private float selectEndX;
  private float selectEndY;
  /**
   * Zoom factor applied to the canvas outside editing mode, kept between minScale and maxScale.
   */
  private float scale;
  /**
   * Cursor rectangle computed in onDraw from cursorRow and cursorColumn each time the cursor is
   * drawn.
   */
  private float cursorTop;
  private float cursorBottom;
  private float cursorLeft;
  private float cursorRight;
  /**
   * Name that chooses the decoder in handleCharacter ("Big5", "GB2312", "UTF-8" or "Latin1") and
   * the charset used to encode pasted text; other names leave printable bytes unstored.
   */
  private String encoding;
  private String password;
  private String loginId;
  private String serverIpAddress;
  /**
   * Blink attribute from SGR; stored into the flags list of each byte written afterwards.
   */
  private boolean blink;
  /**
   * Bold attribute from SGR 1; colours 30-37 pick the second palette while it is set.
   */
  private boolean brighter;
  private boolean active;
  private boolean login;
  /**
   * When true the reader thread shows no connection messages; set through setRestore.
   */
  private boolean restoring;
  /**
   * Selection mode toggled by a long press; onDraw then skips the zoom transform and draws the
   * Copy and Paste buttons.
   */
  private boolean editing;
  /**
   * Set in onDraw when the queued ACTION_DOWN falls on the Copy button; cleared again at the start
   * of each editing frame.
   */
  private boolean copyPressed;
  private boolean pastePressed;
  /**
   * Written by the reader thread after every read: false after a read that filled the 32768-byte
   * buffer, true after a shorter one; processBytes sets it false.
   */
  private boolean processing;
  /**
   * Telnet state: the previous byte was IAC (0xFF).
   */
  private boolean iacReceived;
  /**
   * Telnet state: IAC DO was received, so the next byte is an option code to refuse.
   */
  private boolean doReceived;
  /**
   * Telnet state: IAC WILL was received, so the next byte is an option code to refuse.
   */
  private boolean willReceived;
  /**
   * While true onDraw paints nothing; only processBytes clears it, after a full batch has been
   * parsed.
   */
  private boolean lockCanvas;
  /**
   * Cursor blink phase: 3 draws the cursor block, 4 hides it; onDraw swaps the two at each blink
   * boundary.
   */
  private Integer drawCursor;
  /**
   * Template row of 81 empty cells, index 0 unused, so columns 1..80 index directly; rows are
   * shallow copies of it, which share its Cell objects, so handlers replace cells with set rather
   * than editing them.
   */
  private List<Cell> blankRow;
  /**
   * Cells in parse order; the last element is the cell being filled, and handlers append a fresh
   * cell once a character or control is done.
   */
  private List<Cell> dataCells;
  /**
   * Bytes from the reader thread waiting for processBytes; both sides touch it only in
   * synchronized methods.
   */
  private List<Byte> byteList;
  /**
   * Completed CSI parameters of the current sequence, in order.
   */
  private List<Integer> csiParams;
  /**
   * Rows that onDraw paints, published by processBytes.
   */
  private List<List<Cell>> drawCellBuffer;
  /**
   * Outer list copied from screenBuffer at the end of processBytes; drawCellBuffer points at the
   * same list.
   */
  private List<List<Cell>> drawCellCopy;
  /**
   * Rows 0..24 of the terminal, each with 81 cells; drawing and search use rows 1..24.
   */
  private List<List<Cell>> screenBuffer;
  /**
   * 52 slots, one per ASCII letter; resetScreen fills every slot with the same list, so clearing
   * any slot empties the one SGR reads.
   */
  private List<List<Integer>> letterBuffers;
  private List<List<TextSegment>> linkRows;
  /**
   * Touch events waiting for onDraw, which removes the first one on each unlocked frame.
   */
  private List<ImeView.TouchInfo> motionEvents;

  /**
   * Text of the selected cells, rebuilt on each editing frame and put on the clipboard by Copy.
   */
  private StringBuilder selectedText;
  /**
   * paint draws cells, text, links and the cursor; borderPaint draws the editing border and button
   * labels.
   */
  private Paint paint, borderPaint;
  private TextPreview.Window windowText;

  /**
   * Reader thread created by resetScreen; its output stream also carries telnet replies and pasted
   * text.
   */
  private ClientThread clientThread;
  private SystemMessage systemMessage;
  private ImeView systemIme;
  private MenuIcon menuIcon;
  private SystemView systemDisplay;
  private ImageWindow windowImage;
  private WindowSetting windowSetting;
  private WindowPanel windowPanel;
  private MainView.WindowData.WindowConfig windowConfig;
  private MainView owner;
  private Bitmap back;
  private Bitmap check;
  private Bitmap bar;

  private ScaleGestureDetector scaleDetector;
  private GestureDetector gestureDetector;

  private SystemTable.Big5Table big5Table;
  private SystemTable.Gb2312Table gb2312Table;
  private ViewportOverlay windowMap;

  /**
   * Loads the icon, check and back bitmaps named in the window config, reads the server settings
   * for type "1", and installs the touch listener that routes touches to the input-method view or
   * the queue.
   */
  public TerminalView(MainView mainView, MainView.WindowData.WindowConfig newWindowConfig)
  {
    // The View uses the application context, and so do both gesture detectors, which post to the
    // main looper.
    super(mainView.getActivity().getApplicationContext());
    this.owner = mainView;
    this.systemDisplay = mainView.getActivity().getSession().getSystemView();
    this.systemMessage = this.systemDisplay.getSystemMessage();
    this.windowConfig = newWindowConfig;
    this.restoring = false;
    this.editing = false;
    this.copyPressed = false;
    this.pastePressed = false;
    // The bounds copy the system display's, so view coordinates and display coordinates match.
    this.setActive(false);
    this.setWillNotDraw(false);
    this.setLeft(this.systemDisplay.getLeft());
    this.setTop(this.systemDisplay.getTop());
    this.setRight(this.systemDisplay.getRight());
    this.setBottom(this.systemDisplay.getBottom());
    this.motionEvents = new ArrayList<ImeView.TouchInfo>();
    this.windowText = this.systemDisplay.getSystemText().getTextWindow();
    // Both paints come from the shared text window, so text size and style changes there reach
    // this view.
    this.paint = this.windowText.getBorderPaint();
    this.borderPaint = this.windowText.getFillPaint();
    this.scale = 1.0f;
    this.lastScrollX = 0.0f;
    this.lastScrollY = 0.0f;
    this.lastScale = 0.0f;
    this.minScale = 1.0f;
    this.maxScale = 2.0f;
    this.translateX = 0.0f;
    this.translateY = 0.0f;
    this.scaleDetector = new ScaleGestureDetector(mainView.getActivity().getApplicationContext(), new ScaleListener(), new Handler(mainView.getActivity().getApplicationContext().getMainLooper()));
    this.gestureDetector = new GestureDetector(this.getContext(), new GestureListener(), new Handler(mainView.getActivity().getApplicationContext().getMainLooper()));

    // Each asset block runs only if no error is recorded yet, so the first failure stops the later
    // blocks and its message is the one kept.
    if (!this.systemDisplay.isError())
    {
      try
      {
        this.menuIcon = new MenuIcon(mainView);

        // Type "1" takes its icon bitmaps from the system menu; other types load them from assets
        // named in the config.
        if (this.windowConfig.type.equals("1"))
        {
          this.applyMenuColor();
        }
        else
        {
          // The config value has the form name:width:height; "a:64:64" gives the asset "a" scaled
          // to 64 by 64, and a missing token or a non-number lands in the catch below.
          StringTokenizer iconTokenizer = new StringTokenizer(this.windowConfig.icon, ":");
          String iconString = iconTokenizer.nextToken();
          int iconWidth = Integer.parseInt(iconTokenizer.nextToken());
          int iconHeight = Integer.parseInt(iconTokenizer.nextToken());
          this.menuIcon.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(mainView.getActivity().getAssets().open(iconString)), iconWidth, iconHeight, true));
          StringTokenizer focusTokenizer = new StringTokenizer(this.windowConfig.iconFocus, ":");
          String focusString = focusTokenizer.nextToken();
          int focusWidth = Integer.parseInt(focusTokenizer.nextToken());
          int focusHeight = Integer.parseInt(focusTokenizer.nextToken());
          this.menuIcon.setBitmapFocus(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(mainView.getActivity().getAssets().open(focusString)), focusWidth, focusHeight, true));
          // Frame count of the focus strip is its height divided by its width, so a 64 by 320
          // strip gives 5; a width of 0 throws and is recorded as an error.
          this.menuIcon.setLoopCount(focusHeight / focusWidth);
        }
      }
      catch (Exception e)
      {
        // The message carries the line number of the topmost stack frame of the failure.
        this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
      }
    }

    if (!this.systemDisplay.isError())
    {
      try
      {
        // Same name:width:height format as the icon strings.
        StringTokenizer checkTokenizer = new StringTokenizer(this.windowConfig.check, ":");
        String checkString = checkTokenizer.nextToken();
        int checkWidth = Integer.parseInt(checkTokenizer.nextToken());
        int checkHeight = Integer.parseInt(checkTokenizer.nextToken());
        this.check = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(mainView.getActivity().getAssets().open(checkString)), checkWidth, checkHeight, true);
      }
      catch (Exception e)
      {
        this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
      }
    }

    if (!this.systemDisplay.isError())
    {
      try
      {
        StringTokenizer backTokenizer = new StringTokenizer(this.windowConfig.back, ":");
        String backString = backTokenizer.nextToken();
        int backWidth = Integer.parseInt(backTokenizer.nextToken());
        int backHeight = Integer.parseInt(backTokenizer.nextToken());
        this.back = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(mainView.getActivity().getAssets().open(backString)), backWidth, backHeight, true);
      }
      catch (Exception e)
      {
        this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
      }
    }

    // The constructor reads connection fields only for type "1"; resetScreen reads them again for
    // every type.
    if (this.windowConfig.type.equals("1"))
    {
      this.serverIpAddress = this.windowConfig.serverIpAddress;
      this.serverPort = Integer.parseInt(this.windowConfig.serverPort);
      this.encoding = this.windowConfig.encoding;
      this.loginId = this.windowConfig.account;
      this.password = this.windowConfig.password;
      this.login = false;
    }

    // windowConfig.type must be an integer string, or parseInt throws from the constructor.
    this.type = Integer.parseInt(this.windowConfig.type);
    this.state = 0;
    // Starts in the visible cursor phase.
    this.drawCursor = new Integer(3);
    this.brighter = false;
    this.blink = false;
    // Keeps onDraw from touching buffers that only resetScreen creates.
    this.lockCanvas = true;
    this.processing = false;
    this.cursorBottom = 0.0f;
    this.cursorLeft = 0.0f;
    this.cursorRight = 0.0f;
    this.cursorTop = 0.0f;
    this.blinkCounter = 0.0f;
    this.blinkThreshold = 4.0f;
    this.byteList = new ArrayList<Byte>();
    // Returns true for every touch it forwards or queues, and false only when it has no branch for
    // the current editing, IME mode or state.
    this.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // Outside editing mode the IME decides: touches on its visible parts go to it, the rest
        // may drive gestures and are queued for onDraw.
        if (!TerminalView.this.editing)
        {
          // Coordinates of the pointer that caused this action, in unscaled view pixels.
          int pointerIndex = event.getActionIndex();
          int touchX = (int) event.getX(pointerIndex);
          int touchY = (int) event.getY(pointerIndex);
          int currentIme;

          if (TerminalView.this.systemIme != null && TerminalView.this.systemIme.isActive())
          {
            if (TerminalView.this.systemIme.getMode() == 0)
            {
              // IME mode 0: the bottom arrow always belongs to the IME.
              if (touchX >= TerminalView.this.systemIme.getArrowBottomRect().left && touchX <= TerminalView.this.systemIme.getArrowBottomRect().right && touchY >= TerminalView.this.systemIme.getArrowBottomRect().top && touchY <= TerminalView.this.systemIme.getArrowBottomRect().bottom)
              {
                TerminalView.this.systemIme.dispatchTouchEvent(event);
                return true;
              }

              // IME values 0, 1, 3 and 10 have branches; any other value falls through to return
              // false.
              currentIme = TerminalView.this.systemIme.getCurrentIME();

              if (currentIme == 0)
              {
                KeyboardView alphanumericView = TerminalView.this.systemIme.getAlphanumeric();

                // Touches inside the keyboard's drawn rectangle go to the IME and never reach the
                // gesture detector.
                if (touchX >= alphanumericView.getNormalDstRect().left && touchX <= alphanumericView.getNormalDstRect().right && touchY >= alphanumericView.getNormalDstRect().top && touchY <= alphanumericView.getNormalDstRect().bottom)
                {
                  TerminalView.this.systemIme.dispatchTouchEvent(event);
                  return true;
                }
                else
                {
                  // With touch control "1" the touch feeds the gesture detector and draw-flag
                  // entry 8 marks a gesture in progress, except while an image window is showing.
                  if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
                  {
                    TerminalView.this.gestureDetector.onTouchEvent(event);

                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                      boolean ignoreScroll = false;

                      if (TerminalView.this.windowImage != null && TerminalView.this.windowImage.getLoader() != null)
                      {
                        if (TerminalView.this.windowImage.isDisplaying())
                        {
                          ignoreScroll = true;
                        }
                      }

                      if (!ignoreScroll)
                      {
                        TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(true));
                      }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                      // On ACTION_UP the scale detector sees the lift and the pan and zoom anchors
                      // are cleared, so the next gesture starts without a jump.
                      TerminalView.this.scaleDetector.onTouchEvent(event);
                      TerminalView.this.lastScrollX = 0.0f;
                      TerminalView.this.lastScrollY = 0.0f;
                      TerminalView.this.lastScale = 0.0f;
                      TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                    }
                  }

                  // The touch is queued whether or not touch control is on; onDraw uses the queue
                  // for link taps.
                  TerminalView.this.motionEvents.add(TerminalView.this.systemIme.new TouchInfo(event));
                  return true;
                }
              }
              else if (currentIme == 1)
              {
                ZhuyinKeyboardView zhuyinKeyboardView = TerminalView.this.systemIme.getZhuyin();

                if (touchX >= zhuyinKeyboardView.getNormalDstRect().left && touchX <= zhuyinKeyboardView.getNormalDstRect().right && touchY >= zhuyinKeyboardView.getNormalDstRect().top && touchY <= zhuyinKeyboardView.getNormalDstRect().bottom)
                {
                  TerminalView.this.systemIme.dispatchTouchEvent(event);
                  return true;
                }
                else if ((zhuyinKeyboardView.getBufferZhuyin().size() > 0 || zhuyinKeyboardView.getBufferWord().length() > 0 || zhuyinKeyboardView.getBufferZhuyinWord().length() > 0) && touchX >= zhuyinKeyboardView.getWordSpreadDstRect().left && touchX <= zhuyinKeyboardView.getWordSpreadDstRect().right && touchY >= zhuyinKeyboardView.getWordSpreadDstRect().top && touchY <= zhuyinKeyboardView.getWordSpreadDstRect().bottom)
                {
                  // The word-spread strip counts as IME area only while a Zhuyin composition
                  // buffer holds something; otherwise the same spot falls to the terminal.
                  TerminalView.this.systemIme.dispatchTouchEvent(event);
                  return true;
                }
                else
                {
                  if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
                  {
                    TerminalView.this.gestureDetector.onTouchEvent(event);

                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                      boolean ignoreScroll = false;

                      if (TerminalView.this.windowImage != null && TerminalView.this.windowImage.getLoader() != null)
                      {
                        if (TerminalView.this.windowImage.isDisplaying())
                        {
                          ignoreScroll = true;
                        }
                      }

                      if (!ignoreScroll)
                      {
                        TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(true));
                      }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                      TerminalView.this.scaleDetector.onTouchEvent(event);
                      TerminalView.this.lastScrollX = 0.0f;
                      TerminalView.this.lastScrollY = 0.0f;
                      TerminalView.this.lastScale = 0.0f;
                      TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                    }
                  }

                  // Same gesture and queue handling as the alphanumeric keyboard.
                  TerminalView.this.motionEvents.add(TerminalView.this.systemIme.new TouchInfo(event));
                  return true;
                }
              }
              else if (currentIme == 3)
              {
                KanaKeyboardView kanaKeyboardView = TerminalView.this.systemIme.getKana();

                if (touchX >= kanaKeyboardView.getNormalDstRect().left && touchX <= kanaKeyboardView.getNormalDstRect().right && touchY >= kanaKeyboardView.getNormalDstRect().top && touchY <= kanaKeyboardView.getNormalDstRect().bottom)
                {
                  TerminalView.this.systemIme.dispatchTouchEvent(event);
                  return true;
                }
                else if ((kanaKeyboardView.getBufferKana().length() > 0 || kanaKeyboardView.getBufferKanji().size() > 0 || kanaKeyboardView.getBufferKanaKanji().length() > 0) && touchX >= kanaKeyboardView.getKanjiSpreadDstRect().left && touchX <= kanaKeyboardView.getKanjiSpreadDstRect().right && touchY >= kanaKeyboardView.getKanjiSpreadDstRect().top && touchY <= kanaKeyboardView.getKanjiSpreadDstRect().bottom)
                {
                  // The kanji strip counts as IME area only while a kana composition buffer holds
                  // something.
                  TerminalView.this.systemIme.dispatchTouchEvent(event);
                  return true;
                }
                else
                {
                  if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
                  {
                    TerminalView.this.gestureDetector.onTouchEvent(event);

                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                      boolean ignoreScroll = false;

                      if (TerminalView.this.windowImage != null && TerminalView.this.windowImage.getLoader() != null)
                      {
                        if (TerminalView.this.windowImage.isDisplaying())
                        {
                          ignoreScroll = true;
                        }
                      }

                      if (!ignoreScroll)
                      {
                        TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(true));
                      }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                      TerminalView.this.scaleDetector.onTouchEvent(event);
                      TerminalView.this.lastScrollX = 0.0f;
                      TerminalView.this.lastScrollY = 0.0f;
                      TerminalView.this.lastScale = 0.0f;
                      TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                    }
                  }

                  TerminalView.this.motionEvents.add(TerminalView.this.systemIme.new TouchInfo(event));
                  return true;
                }
              }
              else if (currentIme == 10)
              {
                PinyinKeyboardView pinyinKeyboardView = TerminalView.this.systemIme.getPinyin();

                if (touchX >= pinyinKeyboardView.getNormalDstRect().left && touchX <= pinyinKeyboardView.getNormalDstRect().right && touchY >= pinyinKeyboardView.getNormalDstRect().top && touchY <= pinyinKeyboardView.getNormalDstRect().bottom)
                {
                  TerminalView.this.systemIme.dispatchTouchEvent(event);
                  return true;
                }
                else if ((pinyinKeyboardView.getBufferPinyin().size() > 0 || pinyinKeyboardView.getBufferWord().length() > 0 || pinyinKeyboardView.getBufferPinyinWord().length() > 0) && touchX >= pinyinKeyboardView.getWordSpreadDstRect().left && touchX <= pinyinKeyboardView.getWordSpreadDstRect().right && touchY >= pinyinKeyboardView.getWordSpreadDstRect().top && touchY <= pinyinKeyboardView.getWordSpreadDstRect().bottom)
                {
                  // The word strip counts as IME area only while a pinyin composition buffer holds
                  // something.
                  TerminalView.this.systemIme.dispatchTouchEvent(event);
                  return true;
                }
                else
                {
                  if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
                  {
                    TerminalView.this.gestureDetector.onTouchEvent(event);

                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                      boolean ignoreScroll = false;

                      if (TerminalView.this.windowImage != null && TerminalView.this.windowImage.getLoader() != null)
                      {
                        if (TerminalView.this.windowImage.isDisplaying())
                        {
                          ignoreScroll = true;
                        }
                      }

                      if (!ignoreScroll)
                      {
                        TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(true));
                      }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                      TerminalView.this.scaleDetector.onTouchEvent(event);
                      TerminalView.this.lastScrollX = 0.0f;
                      TerminalView.this.lastScrollY = 0.0f;
                      TerminalView.this.lastScale = 0.0f;
                      TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                    }
                  }

                  TerminalView.this.motionEvents.add(TerminalView.this.systemIme.new TouchInfo(event));
                  return true;
                }
              }
            }
            else if (TerminalView.this.systemIme.getMode() == 1)
            {
              // IME mode 1: the browse panel and the right arrow belong to the IME.
              BrowseView browseView = TerminalView.this.systemIme.getBrowse();

              if (touchX >= browseView.getNormalDstRect().left && touchX <= browseView.getNormalDstRect().right && touchY >= browseView.getNormalDstRect().top && touchY <= browseView.getNormalDstRect().bottom)
              {
                TerminalView.this.systemIme.dispatchTouchEvent(event);
                return true;
              }
              else if (touchX >= TerminalView.this.systemIme.getArrowRightRect().left && touchX <= TerminalView.this.systemIme.getArrowRightRect().right && touchY >= TerminalView.this.systemIme.getArrowRightRect().top && touchY <= TerminalView.this.systemIme.getArrowRightRect().bottom)
              {
                // The right arrow resets the IME before it receives the touch.
                TerminalView.this.systemIme.reset();
                TerminalView.this.systemIme.dispatchTouchEvent(event);
                return true;
              }
              else
              {
                if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
                {
                  TerminalView.this.gestureDetector.onTouchEvent(event);

                  if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
                  {
                    boolean ignoreScroll = false;

                    if (TerminalView.this.windowImage != null && TerminalView.this.windowImage.getLoader() != null)
                    {
                      if (TerminalView.this.windowImage.isDisplaying())
                      {
                        ignoreScroll = true;
                      }
                    }

                    if (!ignoreScroll)
                    {
                      TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(true));
                    }
                  }
                  else if (event.getAction() == MotionEvent.ACTION_UP)
                  {
                    TerminalView.this.scaleDetector.onTouchEvent(event);
                    TerminalView.this.lastScrollX = 0.0f;
                    TerminalView.this.lastScrollY = 0.0f;
                    TerminalView.this.lastScale = 0.0f;
                    TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                  }
                }

                TerminalView.this.motionEvents.add(TerminalView.this.systemIme.new TouchInfo(event));
                return true;
              }
            }
            else if (TerminalView.this.systemIme.getMode() == 2)
            {
              // IME mode 2: only the top and left arrows belong to the IME; the rest of the screen
              // can zoom, pan or start a selection.
              if (touchX >= TerminalView.this.systemIme.getArrowTopRect().left && touchX <= TerminalView.this.systemIme.getArrowTopRect().right && touchY >= TerminalView.this.systemIme.getArrowTopRect().top && touchY <= TerminalView.this.systemIme.getArrowTopRect().bottom)
              {
                TerminalView.this.systemIme.dispatchTouchEvent(event);
                return true;
              }
              else if (touchX >= TerminalView.this.systemIme.getArrowLeftRect().left && touchX <= TerminalView.this.systemIme.getArrowLeftRect().right && touchY >= TerminalView.this.systemIme.getArrowLeftRect().top && touchY <= TerminalView.this.systemIme.getArrowLeftRect().bottom)
              {
                TerminalView.this.systemIme.dispatchTouchEvent(event);
                return true;
              }
              else
              {
                // The gesture detector also runs when only text selection is on, because the long
                // press that enters selection mode comes from it.
                if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1") || TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().textSelection.equals("1"))
                {
                  TerminalView.this.gestureDetector.onTouchEvent(event);

                  if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
                  {
                    if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                      boolean ignoreScroll = false;

                      if (TerminalView.this.windowImage != null && TerminalView.this.windowImage.getLoader() != null)
                      {
                        if (TerminalView.this.windowImage.isDisplaying())
                        {
                          ignoreScroll = true;
                        }
                      }

                      if (!ignoreScroll)
                      {
                        TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(true));
                      }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                      TerminalView.this.scaleDetector.onTouchEvent(event);
                      TerminalView.this.lastScrollX = 0.0f;
                      TerminalView.this.lastScrollY = 0.0f;
                      TerminalView.this.lastScale = 0.0f;
                      TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                    }
                    else
                    {
                      // Any other action, such as a second pointer going up, also drops the
                      // anchors and ends the gesture flag.
                      TerminalView.this.lastScrollX = 0.0f;
                      TerminalView.this.lastScrollY = 0.0f;
                      TerminalView.this.lastScale = 0.0f;
                      TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                    }
                  }
                  else if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().textSelection.equals("1"))
                  {
                    // With selection but no touch control the gesture flag stays off.
                    TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
                  }
                }

                TerminalView.this.motionEvents.add(TerminalView.this.systemIme.new TouchInfo(event));
                return true;
              }
            }
          }
        }
        else if (TerminalView.this.getState() == 1)
        {
          // In editing mode touches reach here only while connected; with selection on they feed
          // the gesture detector so a long press can leave editing mode.
          if (TerminalView.this.systemDisplay.getSystemMenu().getMenuConfig().textSelection.equals("1"))
          {
            TerminalView.this.gestureDetector.onTouchEvent(event);
            TerminalView.this.systemDisplay.getListDrawFlag().set(8, new Boolean(false));
          }

          // Queued for onDraw, which turns it into a button press or a new selection end.
          TerminalView.this.motionEvents.add(TerminalView.this.systemIme.new TouchInfo(event));
          return true;
        }

        // Lets other handlers see the touch.
        return false;
      }
    });
  }

  /**
   * Reader thread that owns the connection objects; its streams are also used from other threads
   * to send bytes.
   */
  public class ClientThread extends Thread
  {
    private Socket socket;
    private Session session;
    private Channel channel;
    private InputStream input;
    private OutputStream output;

    /**
     * Null until run has connected.
     */
    public InputStream getInputStream()
    {
      return this.input;
    }

    public OutputStream getOutputStream()
    {
      return this.output;
    }

    public void setInputStream(InputStream input)
    {
      this.input = input;
    }

    public void setOutputStream(OutputStream output)
    {
      this.output = output;
    }

    public Session getSession()
    {
      return this.session;
    }

    public void setSession(Session session)
    {
      this.session = session;
    }

    public Channel getChannel()
    {
      return this.channel;
    }

    public void setChannel(Channel channel)
    {
      this.channel = channel;
    }

    /**
     * Port 23 and any port other than 22 use a plain socket, port 22 an SSH shell; each copies
     * 32768-byte reads into addByte until end of stream and then marks the view closed.
     */
    @Override
    public void run()
    {
      try
      {
        if (TerminalView.this.serverPort == 23)
        {
          // Name lookup and connect happen on this thread; failures go to the outer catch.
          InetAddress serverAddress = InetAddress.getByName(TerminalView.this.serverIpAddress);
          this.socket = new Socket(serverAddress, TerminalView.this.serverPort);
          // State 1 is set once the socket is connected, before any byte is read.
          TerminalView.this.state = 1;

          try
          {
            // Each read may return fewer bytes than the buffer holds; only the first length bytes
            // are queued.
            byte[] buffer = new byte[32768];
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
            int length;

            while ((length = this.input.read(buffer)) != -1)
            {
              // A read that fills the whole buffer sets processing false, a shorter read sets it
              // true.
              if (length == 32768)
              {
                for (int i = 0; i < length; i++)
                {
                  TerminalView.this.addByte(buffer[i]);
                }

                TerminalView.this.setProcess(false);
              }
              else
              {
                for (int i = 0; i < length; i++)
                {
                  TerminalView.this.addByte(buffer[i]);
                }

                TerminalView.this.setProcess(true);
              }
            }

            if (this.input != null)
            {
              this.input.close();
            }

            if (this.output != null)
            {
              this.output.close();
            }
          }
          catch (Exception e)
          {
            // A read failure shows the error message only when not restoring and the state is not
            // 0.
            if (!TerminalView.this.restoring)
            {
              MainView.WindowData.MenuConfig menuConfig = TerminalView.this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

              if (TerminalView.this.getState() != 0)
              {
                if (menuConfig.language.equals("0"))
                {
                  TerminalView.this.systemMessage.show("Bad connection", 1, 2);
                }
                else if (menuConfig.language.equals("1"))
                {
                  TerminalView.this.systemMessage.show("連線失敗", 1, 2);
                }
              }
            }
          }

          // The socket is closed after a normal end or a read failure, and both paths then set
          // state 2, log out and lock the canvas.
          this.socket.close();
          TerminalView.this.state = 2;
          TerminalView.this.setLogin(false);
          TerminalView.this.processing = false;
          TerminalView.this.lockCanvas = true;

          // The closed message is shown as active unless the view is restoring.
          if (!TerminalView.this.restoring)
          {
            MainView.WindowData.MenuConfig menuConfig = TerminalView.this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

            if (menuConfig.language.equals("0"))
            {
              TerminalView.this.systemMessage.show("Connection is closed", 0, 2);
              TerminalView.this.systemMessage.setActive(true);
            }
            else if (menuConfig.language.equals("1"))
            {
              TerminalView.this.systemMessage.show("連線已關閉", 0, 2);
              TerminalView.this.systemMessage.setActive(true);
            }
          }
        }
        else if (TerminalView.this.serverPort == 22)
        {
          int length;
          // The user name comes from windowConfig.sshUser; the connection uses the same host and
          // port fields as the socket path.
          JSch jsch = new JSch();
          this.session = null;
          this.session = jsch.getSession(TerminalView.this.windowConfig.sshUser, TerminalView.this.serverIpAddress, TerminalView.this.serverPort);
          // Turns off JSch's known-hosts check, so connect does not stop on an unknown host key.
          this.session.setConfig("StrictHostKeyChecking", "no");
          this.session.connect();

          if (this.session.isConnected())
          {
            // The shell channel's streams are taken before channel.connect.
            this.channel = this.session.openChannel("shell");
            this.input = this.channel.getInputStream();
            this.output = this.channel.getOutputStream();
            this.channel.connect();

            // If the channel does not connect, reading is skipped and the streams, channel and
            // session are closed right away.
            if (this.channel.isConnected())
            {
              TerminalView.this.state = 1;
              byte[] buffer = new byte[32768];

              while ((length = this.input.read(buffer)) != -1)
              {
                if (length == 32768)
                {
                  for (int i = 0; i < length; i++)
                  {
                    TerminalView.this.addByte(buffer[i]);
                  }

                  TerminalView.this.setProcess(false);
                }
                else
                {
                  for (int i = 0; i < length; i++)
                  {
                    TerminalView.this.addByte(buffer[i]);
                  }

                  TerminalView.this.setProcess(true);
                }
              }
            }

            if (this.input != null)
            {
              this.input.close();
            }

            if (this.output != null)
            {
              this.output.close();
            }

            if (this.channel != null)
            {
              this.channel.disconnect();
            }

            if (this.session != null)
            {
              this.session.disconnect();
            }
          }

          // Same closing steps as the socket path, reached whether or not the session connected.
          TerminalView.this.state = 2;
          TerminalView.this.setLogin(false);
          TerminalView.this.processing = false;
          TerminalView.this.lockCanvas = true;

          if (!TerminalView.this.restoring)
          {
            MainView.WindowData.MenuConfig menuConfig = TerminalView.this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

            if (menuConfig.language.equals("0"))
            {
              TerminalView.this.systemMessage.show("Connection is closed", 0, 2);
              TerminalView.this.systemMessage.setActive(true);
            }
            else if (menuConfig.language.equals("1"))
            {
              TerminalView.this.systemMessage.show("連線已關閉", 0, 2);
              TerminalView.this.systemMessage.setActive(true);
            }
          }
        }
        else
        {
          // Ports other than 22 and 23 follow the same steps as the telnet path.
          InetAddress serverAddress = InetAddress.getByName(TerminalView.this.serverIpAddress);
          this.socket = new Socket(serverAddress, TerminalView.this.serverPort);
          TerminalView.this.state = 1;

          try
          {
            byte[] buffer = new byte[32768];
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
            int length;

            while ((length = this.input.read(buffer)) != -1)
            {
              if (length == 32768)
              {
                for (int i = 0; i < length; i++)
                {
                  TerminalView.this.addByte(buffer[i]);
                }

                TerminalView.this.setProcess(false);
              }
              else
              {
                for (int i = 0; i < length; i++)
                {
                  TerminalView.this.addByte(buffer[i]);
                }

                TerminalView.this.setProcess(true);
              }
            }

            if (this.input != null)
            {
              this.input.close();
            }

            if (this.output != null)
            {
              this.output.close();
            }
          }
          catch (Exception e)
          {
            if (!TerminalView.this.restoring)
            {
              MainView.WindowData.MenuConfig menuConfig = TerminalView.this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

              if (TerminalView.this.getState() != 0)
              {
                if (menuConfig.language.equals("0"))
                {
                  TerminalView.this.systemMessage.show("Bad connection", 1, 2);
                }
                else if (menuConfig.language.equals("1"))
                {
                  TerminalView.this.systemMessage.show("連線失敗", 1, 2);
                }
              }
            }
          }

          this.socket.close();
          TerminalView.this.state = 2;
          TerminalView.this.setLogin(false);
          TerminalView.this.processing = false;
          TerminalView.this.lockCanvas = true;

          if (!TerminalView.this.restoring)
          {
            MainView.WindowData.MenuConfig menuConfig = TerminalView.this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

            if (menuConfig.language.equals("0"))
            {
              TerminalView.this.systemMessage.show("Connection is closed", 0, 2);
              TerminalView.this.systemMessage.setActive(true);
            }
            else if (menuConfig.language.equals("1"))
            {
              TerminalView.this.systemMessage.show("連線已關閉", 0, 2);
              TerminalView.this.systemMessage.setActive(true);
            }
          }
        }
      }
      catch (Exception e)
      {
        // Reached when lookup, connect or the SSH handshake throws; the error message does not
        // depend on state here.
        if (!TerminalView.this.restoring)
        {
          MainView.WindowData.MenuConfig menuConfig = TerminalView.this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

          if (menuConfig.language.equals("0"))
          {
            TerminalView.this.systemMessage.show("Bad connection", 1, 2);
          }
          else if (menuConfig.language.equals("1"))
          {
            TerminalView.this.systemMessage.show("連線失敗", 1, 2);
          }
        }

        // The session is disconnected when one exists; state becomes 2, while login and lockCanvas
        // keep their values.
        if (this.session != null)
        {
          this.session.disconnect();
        }

        TerminalView.this.state = 2;
      }
    }
  }

  /**
   * A new list replaces the old one, so a list taken earlier is not emptied.
   */
  private void clearCsiParams()
  {
    this.csiParams = new ArrayList<Integer>();
  }

  /**
   * Maps 'A'..'Z' to slots 0..25 and 'a'..'z' to 26..51, so 'H' gives 7 and 'm' gives 38; as every
   * slot holds the same list, any call empties the SGR parameters too.
   */
  private void clearLetterBuffer(char letter)
  {
    if (letter >= 'a')
    {
      this.letterBuffers.get(letter - 'a' + 26).clear();
    }
    else
    {
      this.letterBuffers.get(letter - 'A').clear();
    }

    this.clearCsiParams();
  }

  /**
   * The cast keeps the low 8 bits: (char) 0xFF becomes byte -1.
   */
  private byte toByte(char value)
  {
    return (byte) value;
  }

  /**
   * The mask reads the byte as unsigned: byte -1 gives 255, which the range and case checks rely
   * on.
   */
  private char toChar(byte value)
  {
    return (char) (value & 0xFF);
  }

  private boolean isBig5Lead(byte value)
  {
    // Lead-byte range 0x81..0xFE, inclusive, checked on the unsigned value.
    if (this.toChar(value) >= 0x81 && this.toChar(value) <= 0xFE)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private boolean isGb2312Lead(byte value)
  {
    // Lead-byte range 0xA1..0xF7, inclusive, checked on the unsigned value.
    if (this.toChar(value) >= 0xA1 && this.toChar(value) <= 0xF7)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // Answers telnet negotiation: IAC WILL x is refused with IAC DONT x, IAC DO x with IAC WONT x (current is x).
  private boolean refuseTelnetOption(boolean iacReceived, boolean doReceived, boolean willReceived, byte current)
  {
    // Sends 0xFF 0xFE with the option byte, writing straight to the reader thread's output stream.
    if (iacReceived && willReceived)
    {
      byte[] reply = new byte[3];
      reply[0] = this.toByte((char) 0xFF);
      reply[1] = this.toByte((char) 0xFE);
      reply[2] = current;

      try
      {
        this.clientThread.getOutputStream().write(reply);
        this.clientThread.getOutputStream().flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // An empty cell follows so the option byte never joins a character.
      this.dataCells.add(new Cell());
      return true;
    }
    else if (iacReceived && doReceived)
    {
      // Sends 0xFF 0xFC with the option byte.
      byte[] reply = new byte[3];
      reply[0] = this.toByte((char) 0xFF);
      reply[1] = this.toByte((char) 0xFC);
      reply[2] = current;

      try
      {
        this.clientThread.getOutputStream().write(reply);
        this.clientThread.getOutputStream().flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      this.dataCells.add(new Cell());
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Handles one byte in plain state: telnet negotiation first, then control codes, then printable
   * bytes decoded by the current encoding; index is only put into error messages.
   */
  private void handleCharacter(byte current, int index)
  {
    Cell cell, tempCell;

    // When IAC DO or IAC WILL came before, this byte is the option code; it is refused and
    // consumed.
    if (this.refuseTelnetOption(this.iacReceived, this.doReceived, this.willReceived, current))
    {
      this.iacReceived = false;
      this.doReceived = false;
      this.willReceived = false;
      return;
    }

    // An IAC byte only sets state; the next byte decides what it means.
    if (this.toChar(current) == 0xFF)
    {
      this.iacReceived = true;
      return;
    }

    // DO and WILL are remembered only right after IAC.
    if (this.iacReceived && this.toChar(current) == 0xFD)
    {
      this.doReceived = true;
      return;
    }

    if (this.iacReceived && this.toChar(current) == 0xFB)
    {
      this.willReceived = true;
      return;
    }

    if (this.toChar(current) != 0xFF)
    {
      // Any other byte ends negotiation state, and a byte after a lone IAC is then handled as
      // ordinary data.
      this.iacReceived = false;
      this.doReceived = false;
      this.willReceived = false;
    }

    switch (this.toChar(current))
    {
      // These control bytes are dropped with no cell and no cursor change.
      case 0x00:

      case 0x01:

      case 0x02:

      case 0x03:

      case 0x04:

      case 0x05:

      case 0x06:

      case 0x07:

      case 0x0E:

      case 0x0F:

      case 0x10:

      case 0x11:

      case 0x12:

      case 0x13:

      case 0x14:

      case 0x15:

      case 0x16:

      case 0x17:

      case 0x19:

      case 0x1C:

      case 0x1D:

      case 0x1E:

      case 0x1F:

      case 0x7F:
        return;
      // Backspace only moves left, down to firstColumn; the cell stays as it was.
      case 0x08:
        this.cursorColumn--;

        if (this.cursorColumn < this.firstColumn)
        {
          this.cursorColumn = this.firstColumn;
        }

        index = this.dataCells.size();
        this.dataCells.add(new Cell());
        break;
      // Tab moves four columns, not to a tab stop, capped at 80: column 78 gives 82, which becomes
      // 80.
      case 0x09:
        this.cursorColumn += 4;

        if (this.cursorColumn > 80)
        {
          this.cursorColumn = 80;
        }

        index = this.dataCells.size();
        this.dataCells.add(new Cell());
        break;
      // Line feed keeps the column; on lastRow it scrolls the region: with firstRow 1 and lastRow
      // 24 each row 1..23 takes a copy of the row below and row 24 becomes blank, while rows
      // outside the region stay put.
      case 0x0A:
        index = this.dataCells.size();

        if (this.cursorRow + 1 > this.lastRow)
        {
          this.cursorRow = this.lastRow;

          for (int j = this.firstRow; j < this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.screenBuffer.get(j + 1)));
          }

          this.screenBuffer.set(this.lastRow, new ArrayList<Cell>(this.blankRow));
        }
        else
        {
          this.cursorRow++;
        }

        this.dataCells.add(new Cell());
        break;
      // Vertical tab moves down or scrolls exactly like line feed.
      case 0x0B:
        index = this.dataCells.size();

        if (this.cursorRow + 1 > this.lastRow)
        {
          this.cursorRow = this.lastRow;

          for (int j = this.firstRow; j < this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.screenBuffer.get(j + 1)));
          }

          this.screenBuffer.set(this.lastRow, new ArrayList<Cell>(this.blankRow));
        }
        else
        {
          this.cursorRow++;
        }

        this.dataCells.add(new Cell());
        break;
      // Form feed also acts as a line feed; it does not clear the screen.
      case 0x0C:
        index = this.dataCells.size();

        if (this.cursorRow + 1 > this.lastRow)
        {
          this.cursorRow = this.lastRow;

          for (int j = this.firstRow; j < this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.screenBuffer.get(j + 1)));
          }

          this.screenBuffer.set(this.lastRow, new ArrayList<Cell>(this.blankRow));
        }
        else
        {
          this.cursorRow++;
        }

        this.dataCells.add(new Cell());
        break;
      // Carriage return goes back to firstColumn and keeps the row.
      case 0x0D:
        index = this.dataCells.size();
        this.cursorColumn = this.firstColumn;
        this.dataCells.add(new Cell());
        break;
      // CAN and SUB return parsing to plain state, which ends an escape sequence that handleEscape
      // or handleCsi passed here.
      case 0x18:

      case 0x1A:
        this.parseState = 0;
        return;
      // ESC starts a sequence; the CSI accumulators are cleared so the new sequence starts empty.
      case 0x1B:
        this.parseState = 1;
        this.csiValue = 0;
        this.csiSecondValue = 0;
        this.clearCsiParams();
        break;
      // Printable byte: the last element of dataCells is the cell in progress, which may already
      // hold a lead byte from an earlier call or an earlier read.
      default:
        int last = this.dataCells.size() - 1;

        if (this.encoding.equals("Big5"))
        {
          // Big5 uses two steps: a lead byte in an empty cell records itself and waits, and the
          // next byte completes the pair.
          cell = this.dataCells.get(last);

          // True exactly while the cell waits for its trail byte: two bytes expected and one
          // stored.
          if (cell.getByteLength() == 2 && cell.getByteLength() == cell.getBytes().size() + 1)
          {
            try
            {
              // The loop builds lead << 8 | trail from single bits, which reads both bytes as
              // unsigned: lead 0xA4 and trail 0x40 give index 0xA440.
              byte[] big5 = new byte[2];
              big5[0] = cell.getBytes().get(0);
              big5[1] = current;
              int big5Index = 0;
              int shift = 8;

              for (int i = 0; i < 2; )
              {
                for (int j = 0; j < 8; j++)
                {
                  if (((big5[i] >> j) & 0x01) != 0)
                  {
                    big5Index = big5Index | 0x01 << shift + j;
                  }
                }

                i++;
                shift = shift - 8;
              }

              // A pair the table does not know gives null: nothing is stored, the cursor stays,
              // and the fresh cell below drops both bytes.
              Integer codePoint = this.big5Table.getCodePoint(big5Index);

              if (codePoint != null)
              {
                // The code point becomes a one-character string, including code points above
                // 0xFFFF.
                String character = new String(new int[]{codePoint.intValue()}, 0, 1);
                cell.getBytes().add(new Byte(current));
                cell.getColors().add(new Integer(this.getTextColor()));
                cell.getBackColors().add(new Integer(this.getBackColor()));
                cell.getFlags().add(new Boolean(this.isBlink()));
                cell.getFontTypes().add(new Integer(3));
                cell.setText(character);
                cell.setByteLength(2);
                cell.setDoubleByte(false);

                // The cell is copied field by field into the grid only while the cursor is inside
                // 24 rows and 80 columns, so later changes to the dataCells entry do not reach the
                // screen.
                if (this.cursorRow <= 24 && this.cursorColumn <= 80)
                {
                  this.screenBuffer.get(this.cursorRow).set(this.cursorColumn, new Cell());
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBytes(new ArrayList<Byte>(cell.getBytes()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setByteLength(cell.getByteLength());
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setText(new String(cell.getText()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setColors(new ArrayList<Integer>(cell.getColors()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBackColors(new ArrayList<Integer>(cell.getBackColors()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFlags(new ArrayList<Boolean>(cell.getFlags()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFontTypes(new ArrayList<Integer>(cell.getFontTypes()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(false);

                  // multiColor is true when two neighbouring bytes differ in colour: a lead byte
                  // written in one colour and a trail byte after an SGR change in another makes
                  // onDraw paint each half separately.
                  if (cell.getColors().size() > 1)
                  {
                    for (int j = 0; j < cell.getColors().size(); j++)
                    {
                      if (j > 0)
                      {
                        if (cell.getColors().get(j - 1).intValue() != cell.getColors().get(j).intValue())
                        {
                          this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(true);
                          break;
                        }
                      }
                    }
                  }

                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(false);

                  if (cell.getBackColors().size() > 1)
                  {
                    for (int j = 0; j < cell.getBackColors().size(); j++)
                    {
                      if (j > 0)
                      {
                        if (cell.getBackColors().get(j - 1).intValue() != cell.getBackColors().get(j).intValue())
                        {
                          this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(true);
                          break;
                        }
                      }
                    }
                  }
                }

                // A double-byte character takes two columns; the column after it is skipped by
                // onDraw and search, not cleared.
                this.cursorColumn += 2;
              }

              this.dataCells.add(new Cell());
            }
            catch (Exception e)
            {
              // This message uses the third stack frame and appends the index of the byte being
              // parsed.
              this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[2].getLineNumber() + ": " + e.getMessage() + ":type0:" + index);
            }
          }
          else
          {
            // A lead byte only starts a pair when the cell is empty; the pair is not shown until
            // the trail byte arrives.
            if (cell.getByteLength() == 0 && this.isBig5Lead(current))
            {
              cell.setDoubleByte(true);
              cell.setByteLength(2);
              cell.setBytes(new ArrayList<Byte>());
              cell.getBytes().add(new Byte(current));
              cell.setColors(new ArrayList<Integer>());
              cell.setBackColors(new ArrayList<Integer>());
              cell.setFlags(new ArrayList<Boolean>());
              cell.setFontTypes(new ArrayList<Integer>());
              cell.getColors().add(new Integer(this.getTextColor()));
              cell.getBackColors().add(new Integer(this.getBackColor()));
              cell.getFlags().add(new Boolean(this.isBlink()));
              cell.getFontTypes().add(new Integer(3));
            }
            else
            {
              // Any other byte becomes a one-column cell whose text is the unsigned byte value
              // taken as a char, so 0x41 gives "A".
              cell.setBytes(new ArrayList<Byte>());
              cell.getBytes().add(new Byte(current));
              cell.setColors(new ArrayList<Integer>());
              cell.setBackColors(new ArrayList<Integer>());
              cell.setFlags(new ArrayList<Boolean>());
              cell.setFontTypes(new ArrayList<Integer>());
              String s = String.valueOf(this.toChar(current));
              cell.getColors().add(new Integer(this.getTextColor()));
              cell.getBackColors().add(new Integer(this.getBackColor()));
              cell.getFlags().add(new Boolean(this.isBlink()));
              cell.getFontTypes().add(new Integer(3));
              cell.setText(s);
              cell.setByteLength(1);

              // Same bounds check and copy as for the double-byte case.
              if (this.cursorRow <= 24 && this.cursorColumn <= 80)
              {
                this.screenBuffer.get(this.cursorRow).set(this.cursorColumn, new Cell());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBytes(new ArrayList<Byte>(cell.getBytes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setByteLength(cell.getByteLength());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setText(new String(cell.getText()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setColors(new ArrayList<Integer>(cell.getColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBackColors(new ArrayList<Integer>(cell.getBackColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFlags(new ArrayList<Boolean>(cell.getFlags()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFontTypes(new ArrayList<Integer>(cell.getFontTypes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(false);

                if (cell.getColors().size() > 1)
                {
                  for (int j = 0; j < cell.getColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (cell.getColors().get(j - 1).intValue() != cell.getColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(true);
                        break;
                      }
                    }
                  }
                }

                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(false);

                if (cell.getBackColors().size() > 1)
                {
                  for (int j = 0; j < cell.getBackColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (cell.getBackColors().get(j - 1).intValue() != cell.getBackColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(true);
                        break;
                      }
                    }
                  }
                }
              }

              // The cursor may reach 81 here; the bounds check above then keeps further bytes out
              // of the row.
              this.cursorColumn++;
              this.dataCells.add(new Cell());
            }
          }
        }
        else if (this.encoding.equals("GB2312"))
        {
          // Same two-step scheme with GB2312 lead bytes 0xA1..0xF7 and its own table: 0xB0
          // followed by 0xA1 gives index 0xB0A1.
          cell = this.dataCells.get(last);

          if (cell.getByteLength() == 2 && cell.getByteLength() == cell.getBytes().size() + 1)
          {
            try
            {
              byte[] gb2312Bytes = new byte[2];
              gb2312Bytes[0] = cell.getBytes().get(0);
              gb2312Bytes[1] = current;
              int gb2312Index = 0;
              int shift = 8;

              for (int i = 0; i < 2; )
              {
                for (int j = 0; j < 8; j++)
                {
                  if (((gb2312Bytes[i] >> j) & 0x01) != 0)
                  {
                    gb2312Index = gb2312Index | 0x01 << shift + j;
                  }
                }

                i++;
                shift = shift - 8;
              }

              // Unknown pairs are dropped the same way as in the Big5 path.
              Integer codePoint = this.gb2312Table.getCodePoint(gb2312Index);

              if (codePoint != null)
              {
                String character = new String(new int[]{codePoint.intValue()}, 0, 1);
                cell.getBytes().add(new Byte(current));
                cell.getColors().add(new Integer(this.getTextColor()));
                cell.getBackColors().add(new Integer(this.getBackColor()));
                cell.getFlags().add(new Boolean(this.isBlink()));
                cell.getFontTypes().add(new Integer(3));
                cell.setText(character);
                cell.setByteLength(2);
                cell.setDoubleByte(false);

                if (this.cursorRow <= 24 && this.cursorColumn <= 80)
                {
                  this.screenBuffer.get(this.cursorRow).set(this.cursorColumn, new Cell());
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBytes(new ArrayList<Byte>(cell.getBytes()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setByteLength(cell.getByteLength());
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setText(new String(cell.getText()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setColors(new ArrayList<Integer>(cell.getColors()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBackColors(new ArrayList<Integer>(cell.getBackColors()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFlags(new ArrayList<Boolean>(cell.getFlags()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFontTypes(new ArrayList<Integer>(cell.getFontTypes()));
                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(false);

                  if (cell.getColors().size() > 1)
                  {
                    for (int j = 0; j < cell.getColors().size(); j++)
                    {
                      if (j > 0)
                      {
                        if (cell.getColors().get(j - 1).intValue() != cell.getColors().get(j).intValue())
                        {
                          this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(true);
                          break;
                        }
                      }
                    }
                  }

                  this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(false);

                  if (cell.getBackColors().size() > 1)
                  {
                    for (int j = 0; j < cell.getBackColors().size(); j++)
                    {
                      if (j > 0)
                      {
                        if (cell.getBackColors().get(j - 1).intValue() != cell.getBackColors().get(j).intValue())
                        {
                          this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(true);
                          break;
                        }
                      }
                    }
                  }
                }

                this.cursorColumn += 2;
              }

              this.dataCells.add(new Cell());
            }
            catch (Exception e)
            {
              this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[2].getLineNumber() + ": " + e.getMessage() + ":type0:" + index);
            }
          }
          else
          {
            // A lead byte in an empty cell waits for its second byte.
            if (cell.getByteLength() == 0 && this.isGb2312Lead(current))
            {
              cell.setDoubleByte(true);
              cell.setByteLength(2);
              cell.setBytes(new ArrayList<Byte>());
              cell.getBytes().add(new Byte(current));
              cell.setColors(new ArrayList<Integer>());
              cell.setBackColors(new ArrayList<Integer>());
              cell.setFlags(new ArrayList<Boolean>());
              cell.setFontTypes(new ArrayList<Integer>());
              cell.getColors().add(new Integer(this.getTextColor()));
              cell.getBackColors().add(new Integer(this.getBackColor()));
              cell.getFlags().add(new Boolean(this.isBlink()));
              cell.getFontTypes().add(new Integer(3));
            }
            else
            {
              cell.setBytes(new ArrayList<Byte>());
              cell.getBytes().add(new Byte(current));
              cell.setColors(new ArrayList<Integer>());
              cell.setBackColors(new ArrayList<Integer>());
              cell.setFlags(new ArrayList<Boolean>());
              cell.setFontTypes(new ArrayList<Integer>());
              String s = String.valueOf(this.toChar(current));
              cell.getColors().add(new Integer(this.getTextColor()));
              cell.getBackColors().add(new Integer(this.getBackColor()));
              cell.getFlags().add(new Boolean(this.isBlink()));
              cell.getFontTypes().add(new Integer(3));
              cell.setText(s);
              cell.setByteLength(1);

              if (this.cursorRow <= 24 && this.cursorColumn <= 80)
              {
                this.screenBuffer.get(this.cursorRow).set(this.cursorColumn, new Cell());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBytes(new ArrayList<Byte>(cell.getBytes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setByteLength(cell.getByteLength());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setText(new String(cell.getText()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setColors(new ArrayList<Integer>(cell.getColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBackColors(new ArrayList<Integer>(cell.getBackColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFlags(new ArrayList<Boolean>(cell.getFlags()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFontTypes(new ArrayList<Integer>(cell.getFontTypes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(false);

                if (cell.getColors().size() > 1)
                {
                  for (int j = 0; j < cell.getColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (cell.getColors().get(j - 1).intValue() != cell.getColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(true);
                        break;
                      }
                    }
                  }
                }

                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(false);

                if (cell.getBackColors().size() > 1)
                {
                  for (int j = 0; j < cell.getBackColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (cell.getBackColors().get(j - 1).intValue() != cell.getBackColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(true);
                        break;
                      }
                    }
                  }
                }
              }

              this.cursorColumn++;
              this.dataCells.add(new Cell());
            }
          }
        }
        else if (this.encoding.equals("UTF-8"))
        {
          // UTF-8 decides by the byte's shape: a lead byte opens a new cell sized to the sequence,
          // a one-byte character is finished at once, and continuation bytes fill the open cell.
          try
          {
            cell = this.dataCells.get(last);

            // A lead byte replaces the last cell, so an unfinished sequence still in it is
            // discarded; 0xE4 starts a cell expecting 3 bytes.
            if (this.utf8Length(current) > 1)
            {
              this.dataCells.set(last, new Cell());
              tempCell = this.dataCells.get(last);
              tempCell.getBytes().add(new Byte(current));
              tempCell.setByteLength(this.utf8Length(current));
              tempCell.setMultiByte(true);
              tempCell.getColors().add(Integer.valueOf(this.getTextColor()));
              tempCell.getBackColors().add(Integer.valueOf(this.getBackColor()));
              tempCell.getFlags().add(new Boolean(this.isBlink()));
              tempCell.getFontTypes().add(new Integer(3));
            }
            else if (this.utf8Length(current) == 1)
            {
              // An ASCII byte also replaces the last cell and becomes a finished one-column
              // character.
              this.dataCells.set(last, new Cell());
              tempCell = this.dataCells.get(last);
              tempCell.getBytes().add(new Byte(current));
              tempCell.setText(String.valueOf(this.toChar(current)));
              tempCell.setByteLength(1);
              tempCell.getColors().add(Integer.valueOf(this.getTextColor()));
              tempCell.getBackColors().add(Integer.valueOf(this.getBackColor()));
              tempCell.getFlags().add(new Boolean(this.isBlink()));
              tempCell.getFontTypes().add(new Integer(3));
              tempCell.setMultiByte(false);

              if (this.cursorRow <= 24 && this.cursorColumn <= 80)
              {
                this.screenBuffer.get(this.cursorRow).set(this.cursorColumn, new Cell());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBytes(new ArrayList<Byte>(tempCell.getBytes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setByteLength(tempCell.getByteLength());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setText(new String(tempCell.getText()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setColors(new ArrayList<Integer>(tempCell.getColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBackColors(new ArrayList<Integer>(tempCell.getBackColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFlags(new ArrayList<Boolean>(tempCell.getFlags()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFontTypes(new ArrayList<Integer>(tempCell.getFontTypes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(false);

                if (tempCell.getColors().size() > 1)
                {
                  for (int j = 0; j < tempCell.getColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (tempCell.getColors().get(j - 1).intValue() != tempCell.getColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(true);
                        break;
                      }
                    }
                  }
                }

                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(false);

                if (tempCell.getBackColors().size() > 1)
                {
                  for (int j = 0; j < tempCell.getBackColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (tempCell.getBackColors().get(j - 1).intValue() != tempCell.getBackColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(true);
                        break;
                      }
                    }
                  }
                }
              }

              this.cursorColumn++;
              this.dataCells.add(new Cell());
            }
            else if (cell.getByteLength() == cell.getBytes().size() + 1)
            {
              cell.getBytes().add(new Byte(current));
              cell.getColors().add(Integer.valueOf(this.getTextColor()));
              cell.getBackColors().add(Integer.valueOf(this.getBackColor()));
              cell.getFlags().add(new Boolean(this.isBlink()));
              cell.getFontTypes().add(new Integer(3));
              // The array is sized to byteLength and filled from the stored bytes, then decoded as
              // UTF-8.
              byte[] tempBytes = new byte[cell.getByteLength()];

              for (int j = 0; j < cell.getBytes().size(); j++)
              {
                tempBytes[j] = cell.getBytes().get(j);
              }

              cell.setText(new String(tempBytes, "UTF-8"));
              cell.setMultiByte(false);

              if (this.cursorRow <= 24 && this.cursorColumn <= 80)
              {
                this.screenBuffer.get(this.cursorRow).set(this.cursorColumn, new Cell());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBytes(new ArrayList<Byte>(cell.getBytes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setByteLength(cell.getByteLength());
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setText(new String(cell.getText()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setColors(new ArrayList<Integer>(cell.getColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBackColors(new ArrayList<Integer>(cell.getBackColors()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFlags(new ArrayList<Boolean>(cell.getFlags()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFontTypes(new ArrayList<Integer>(cell.getFontTypes()));
                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(false);

                if (cell.getColors().size() > 1)
                {
                  for (int j = 0; j < cell.getColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (cell.getColors().get(j - 1).intValue() != cell.getColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(true);
                        break;
                      }
                    }
                  }
                }

                this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(false);

                if (cell.getBackColors().size() > 1)
                {
                  for (int j = 0; j < cell.getBackColors().size(); j++)
                  {
                    if (j > 0)
                    {
                      if (cell.getBackColors().get(j - 1).intValue() != cell.getBackColors().get(j).intValue())
                      {
                        this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(true);
                        break;
                      }
                    }
                  }
                }
              }

              // Every completed multi-byte sequence advances two columns, whatever its length.
              this.cursorColumn += 2;
              this.dataCells.add(new Cell());
            }
            else
            {
              // Continuation bytes before the last one are only appended; a continuation with no
              // open sequence is appended to whatever the last cell holds.
              cell.getBytes().add(new Byte(current));
              cell.getColors().add(Integer.valueOf(this.getTextColor()));
              cell.getBackColors().add(Integer.valueOf(this.getBackColor()));
              cell.getFlags().add(new Boolean(this.isBlink()));
              cell.getFontTypes().add(new Integer(3));
            }
          }
          catch (Exception e)
          {
            this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[2].getLineNumber() + ": " + e.getMessage() + ":type0:" + index);
          }
        }
        else if (this.encoding.equals("Latin1"))
        {
          // Every byte becomes a one-column cell decoded through the IBM-437 charset.
          cell = this.dataCells.get(last);
          cell.setBytes(new ArrayList<Byte>());
          cell.getBytes().add(new Byte(current));
          cell.setColors(new ArrayList<Integer>());
          cell.setBackColors(new ArrayList<Integer>());
          cell.setFlags(new ArrayList<Boolean>());
          cell.setFontTypes(new ArrayList<Integer>());
          byte[] tempBytes = new byte[1];
          tempBytes[0] = current;
          String s = new String(tempBytes, Charset.forName("IBM-437"));
          cell.getColors().add(new Integer(this.getTextColor()));
          cell.getBackColors().add(new Integer(this.getBackColor()));
          cell.getFlags().add(new Boolean(this.isBlink()));
          cell.getFontTypes().add(new Integer(3));
          cell.setText(s);
          cell.setByteLength(1);

          if (this.cursorRow <= 24 && this.cursorColumn <= 80)
          {
            this.screenBuffer.get(this.cursorRow).set(this.cursorColumn, new Cell());
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBytes(new ArrayList<Byte>(cell.getBytes()));
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setByteLength(cell.getByteLength());
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setText(new String(cell.getText()));
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setColors(new ArrayList<Integer>(cell.getColors()));
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setBackColors(new ArrayList<Integer>(cell.getBackColors()));
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFlags(new ArrayList<Boolean>(cell.getFlags()));
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setFontTypes(new ArrayList<Integer>(cell.getFontTypes()));
            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(false);

            if (cell.getColors().size() > 1)
            {
              for (int j = 0; j < cell.getColors().size(); j++)
              {
                if (j > 0)
                {
                  if (cell.getColors().get(j - 1).intValue() != cell.getColors().get(j).intValue())
                  {
                    this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiColor(true);
                    break;
                  }
                }
              }
            }

            this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(false);

            if (cell.getBackColors().size() > 1)
            {
              for (int j = 0; j < cell.getBackColors().size(); j++)
              {
                if (j > 0)
                {
                  if (cell.getBackColors().get(j - 1).intValue() != cell.getBackColors().get(j).intValue())
                  {
                    this.screenBuffer.get(this.cursorRow).get(this.cursorColumn).setMultiBackground(true);
                    break;
                  }
                }
              }
            }
          }

          this.cursorColumn++;
          this.dataCells.add(new Cell());
        }

        break;
    }
  }

  private void handleEscape(byte current, int index)
  {
    switch (this.toChar(current))
    {
      // ESC D moves down one row, scrolling the region on lastRow like a line feed.
      case 'D':
        if (this.cursorRow + 1 > this.lastRow)
        {
          this.cursorRow = this.lastRow;

          for (int j = this.firstRow; j < this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.screenBuffer.get(j + 1)));
          }

          this.screenBuffer.set(this.lastRow, new ArrayList<Cell>(this.blankRow));
        }
        else
        {
          this.cursorRow++;
        }

        this.dataCells.add(new Cell());
        break;
      // ESC E is ESC D plus a return to firstColumn.
      case 'E':
        if (this.cursorRow + 1 > this.lastRow)
        {
          this.cursorRow = this.lastRow;

          for (int j = this.firstRow; j < this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.screenBuffer.get(j + 1)));
          }

          this.screenBuffer.set(this.lastRow, new ArrayList<Cell>(this.blankRow));
        }
        else
        {
          this.cursorRow++;
        }

        this.cursorColumn = this.firstColumn;
        this.dataCells.add(new Cell());
        break;
      // ESC H is turned into a tab byte, so it moves four columns.
      case 'H':
        current = 0x09;
        this.handleCharacter(current, index);
        break;
      // ESC M moves up one row; on firstRow it scrolls the region down: rows from lastRow down to
      // firstRow + 1 take a copy of the row above and firstRow becomes blank.
      case 'M':
        if (this.cursorRow - 1 < this.firstRow)
        {
          this.cursorRow = this.firstRow;

          // The loop runs bottom-up so each row is copied before it is overwritten.
          for (int j = this.lastRow; j > this.firstRow; j--)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.screenBuffer.get(j - 1)));
          }

          this.screenBuffer.set(this.firstRow, new ArrayList<Cell>(this.blankRow));
        }
        else
        {
          this.cursorRow--;
        }

        this.dataCells.add(new Cell());
        break;
      // Any other byte after ESC is handled as a plain byte, so it may be printed.
      default:
        this.handleCharacter(current, index);
        break;
    }
  }

  /**
   * Runs on the final byte of a CSI sequence, after processBytes has gathered the parameters;
   * "ESC[5;10H" reaches here with csiParams [5] and csiValue 10, which each case pushes first.
   */
  private void handleCsi(byte current, int index)
  {
    switch (this.toChar(current))
    {
      case 'A':
        // After the push the list is never empty, so the first parameter wins: "ESC[3;7A" moves up
        // 3 rows.
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        // A missing or zero count means 1.
        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        this.cursorRow -= this.csiValue;

        if (this.cursorRow < this.firstRow)
        {
          this.cursorRow = this.firstRow;
        }

        this.dataCells.add(new Cell());
        this.clearLetterBuffer('A');
        break;
      case 'B':
        // Cursor down, clamped at lastRow.
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        this.cursorRow += this.csiValue;

        if (this.cursorRow > this.lastRow)
        {
          this.cursorRow = this.lastRow;
        }

        this.dataCells.add(new Cell());
        this.clearLetterBuffer('B');
        break;
      case 'C':
        // Cursor right, clamped at column 80.
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        this.cursorColumn += this.csiValue;

        if (this.cursorColumn > 80)
        {
          this.cursorColumn = 80;
        }

        this.dataCells.add(new Cell());
        this.clearLetterBuffer('C');
        break;
      case 'D':
        // Cursor left, clamped at firstColumn.
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        this.cursorColumn -= this.csiValue;

        if (this.cursorColumn < this.firstColumn)
        {
          this.cursorColumn = this.firstColumn;
        }

        this.dataCells.add(new Cell());
        this.clearLetterBuffer('D');
        break;
      // Positions count from the top of the scrolling region: with firstRow 3, "ESC[5;10H" gives
      // row 7, column 10; rows are clamped to lastRow and columns to 80, and missing values mean
      // 1.
      case 'H':
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 1)
        {
          this.csiValue = this.csiParams.get(0).intValue();
          this.csiSecondValue = this.csiParams.get(1).intValue();
        }
        else if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
          this.csiSecondValue = 0;
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        if (this.csiSecondValue == 0)
        {
          this.csiSecondValue = 1;
        }

        this.cursorRow = this.firstRow + this.csiValue - 1;
        this.cursorColumn = this.firstColumn + this.csiSecondValue - 1;

        if (this.cursorRow > this.lastRow)
        {
          this.cursorRow = this.lastRow;
        }

        if (this.cursorColumn > 80)
        {
          this.cursorColumn = 80;
        }

        this.dataCells.add(new Cell());
        this.clearLetterBuffer('H');
        break;
      // Erase in display: 0 clears from the cursor to the end of its row and all rows below up to
      // lastRow, 1 clears rows above the cursor and the row up to it, 2 rebuilds all 25 rows;
      // other values change nothing.
      case 'J':
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        index = this.dataCells.size();
        int row = this.cursorRow;
        int column = this.cursorColumn;

        switch (this.csiValue)
        {
          case 0:
            for (int j = column; j <= 80; j++)
            {
              this.screenBuffer.get(row).set(j, new Cell());
            }

            for (int j = row + 1; j <= this.lastRow; j++)
            {
              this.screenBuffer.set(j, new ArrayList<Cell>(this.blankRow));
            }

            break;
          case 1:
            // Mode 1 starts at row 1 and column 1, not at the scrolling region.
            for (int j = 1; j < row; j++)
            {
              this.screenBuffer.set(j, new ArrayList<Cell>(this.blankRow));
            }

            for (int j = 1; j <= column; j++)
            {
              this.screenBuffer.get(row).set(j, new Cell());
            }

            break;
          // Mode 2 builds a new row list, so a snapshot published earlier keeps the old rows.
          case 2:
            this.screenBuffer = new ArrayList<List<Cell>>();

            for (int j = 0; j <= 24; j++)
            {
              this.screenBuffer.add(new ArrayList<Cell>(this.blankRow));
            }

            break;
        }

        this.clearLetterBuffer('J');
        break;
      // Erase in line: 0 from the cursor to column 80, 1 from column 1 through the cursor, 2 the
      // whole row; the cursor does not move.
      case 'K':
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        index = this.dataCells.size();
        row = this.cursorRow;
        column = this.cursorColumn;

        switch (this.csiValue)
        {
          case 0:
            for (int j = column; j <= 80; j++)
            {
              this.screenBuffer.get(row).set(j, new Cell());
            }

            break;
          case 1:
            for (int j = 1; j <= column; j++)
            {
              this.screenBuffer.get(row).set(j, new Cell());
            }

            break;
          case 2:
            this.screenBuffer.set(row, new ArrayList<Cell>(this.blankRow));
            break;
        }

        this.clearLetterBuffer('K');
        break;
      // Insert lines: with the cursor on row 5, a count of 2 and lastRow 24, rows 5..22 move to
      // 7..24 and rows 5 and 6 become blank; a count that reaches past lastRow clears from the
      // cursor row to lastRow.
      case 'L':
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        row = this.cursorRow;
        int nrow = this.csiValue;

        if (row + nrow <= this.lastRow)
        {
          // Runs bottom-up so no row is overwritten before it has been copied.
          for (int j = this.lastRow - nrow; j >= row; j--)
          {
            this.screenBuffer.set(j + this.csiValue, new ArrayList<Cell>(this.screenBuffer.get(j)));
          }

          for (int j = row; j < row + this.csiValue; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.blankRow));
          }
        }
        else
        {
          for (int j = row; j <= this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.blankRow));
          }
        }

        // The column returns to firstColumn after the insert.
        this.cursorColumn = this.firstColumn;
        index = this.dataCells.size();
        this.dataCells.add(new Cell());
        this.clearLetterBuffer('L');
        break;
      // Delete lines: with the cursor on row 5, a count of 2 and lastRow 24, rows 7..24 move up to
      // 5..22 and rows 23 and 24 become blank.
      case 'M':
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        row = this.cursorRow;
        nrow = this.csiValue;

        if (row + nrow <= this.lastRow)
        {
          // Runs top-down, the safe order when rows move up.
          for (int j = row + nrow; j <= this.lastRow; j++)
          {
            this.screenBuffer.set(j - this.csiValue, new ArrayList<Cell>(this.screenBuffer.get(j)));
          }

          for (int j = this.lastRow - this.csiValue + 1; j <= this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.blankRow));
          }
        }
        else
        {
          for (int j = row; j <= this.lastRow; j++)
          {
            this.screenBuffer.set(j, new ArrayList<Cell>(this.blankRow));
          }
        }

        this.cursorColumn = this.firstColumn;
        index = this.dataCells.size();
        this.dataCells.add(new Cell());
        this.clearLetterBuffer('M');
        break;
      // Same handling as H, with the same defaults and clamps.
      case 'f':
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 1)
        {
          this.csiValue = this.csiParams.get(0).intValue();
          this.csiSecondValue = this.csiParams.get(1).intValue();
        }
        else if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
          this.csiSecondValue = 0;
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        if (this.csiSecondValue == 0)
        {
          this.csiSecondValue = 1;
        }

        this.cursorRow = this.firstRow + this.csiValue - 1;
        this.cursorColumn = this.firstColumn + this.csiSecondValue - 1;

        if (this.cursorRow > this.lastRow)
        {
          this.cursorRow = this.lastRow;
        }

        if (this.cursorColumn > 80)
        {
          this.cursorColumn = 80;
        }

        this.dataCells.add(new Cell());
        this.clearLetterBuffer('f');
        break;
      // SGR applies its parameters in order, so order matters: "ESC[1;31m" sets bold and then the
      // bright red text, while "ESC[31;1m" sets the normal red and bold affects only later colour
      // codes.
      case 'm':
        this.csiParams.add(new Integer(this.csiValue));

        for (int j = 0; j < this.csiParams.size(); j++)
        {
          // The values go into slot 38, the slot clearLetterBuffer('m') maps to, which is the
          // shared list.
          this.letterBuffers.get(38).add(new Integer(this.csiParams.get(j).intValue()));
        }

        for (int j = 0; j < this.letterBuffers.get(38).size(); j++)
        {
          switch (this.letterBuffers.get(38).get(j).intValue())
          {
            // 0 restores the defaults that resetScreen sets and turns off bold and blink.
            case 0:
              this.setBackColor(0xFF000000);
              this.setTextColor(0xFFACACAC);
              this.setBrighter(false);
              this.setBlink(false);
              break;
            case 1:
              this.setBrighter(true);
              break;
            case 2:
              this.setBrighter(false);
              break;
            case 3:
              this.setBrighter(false);
              break;
            // 5 and 6 turn blink on with phases of 4 and 6 frames.
            case 5:
              this.setBlink(true);
              this.blinkThreshold = 4.0f;
              break;
            case 6:
              this.setBlink(true);
              this.blinkThreshold = 6.0f;
              break;
            // 7 swaps the current text and background colours once; applying it twice swaps them
            // back.
            case 7:
            {
              int color = this.getBackColor();
              this.setBackColor(this.getTextColor());
              this.setTextColor(color);
              break;
            }
            // 25 turns blink off and restores the 4-frame phase.
            case 25:
              this.setBlink(false);
              this.blinkThreshold = 4.0f;
              break;
            // Codes 30..37 pick from two eight-colour palettes depending on bold; background codes
            // 40..47 have only one palette.
            case 30:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFF000000);
              }
              else
              {
                this.setTextColor(0xFF3C3C3C);
              }

              break;
            case 31:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFFAC0000);
              }
              else
              {
                this.setTextColor(0xFFFC3C3C);
              }

              break;
            case 32:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFF00AC00);
              }
              else
              {
                this.setTextColor(0xFF3CFC3C);
              }

              break;
            case 33:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFFACAC00);
              }
              else
              {
                this.setTextColor(0xFFFCFC3C);
              }

              break;
            case 34:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFF0000AC);
              }
              else
              {
                this.setTextColor(0xFF3C3CFC);
              }

              break;
            case 35:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFFAC00AC);
              }
              else
              {
                this.setTextColor(0xFFFC3CFC);
              }

              break;
            case 36:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFF00ACAC);
              }
              else
              {
                this.setTextColor(0xFF3CFCFC);
              }

              break;
            case 37:
              if (!this.isBrighter())
              {
                this.setTextColor(0xFFACACAC);
              }
              else
              {
                this.setTextColor(0xFFFCFCFC);
              }

              break;
            // 39 and 49 restore the default text and background colours.
            case 39:
              this.setTextColor(0xFFACACAC);
              break;
            case 40:
              this.setBackColor(0xFF000000);
              break;
            case 41:
              this.setBackColor(0xFFAC0000);
              break;
            case 42:
              this.setBackColor(0xFF00AC00);
              break;
            case 43:
              this.setBackColor(0xFFACAC00);
              break;
            case 44:
              this.setBackColor(0xFF0000AC);
              break;
            case 45:
              this.setBackColor(0xFFAC00AC);
              break;
            case 46:
              this.setBackColor(0xFF00ACAC);
              break;
            case 47:
              this.setBackColor(0xFFACACAC);
              break;
            case 49:
              this.setBackColor(0xFF000000);
              break;
          }
        }

        // Empties the shared list, so the next SGR starts only with its own parameters.
        this.clearLetterBuffer('m');
        break;
      // Sets the scrolling region: missing values mean rows 1..24, the bottom is limited to 24,
      // and a top below the bottom is raised to it; "ESC[5;30r" gives 5..24 and "ESC[30;10r" gives
      // 10..10.
      case 'r':
        this.csiParams.add(new Integer(this.csiValue));

        if (this.csiParams.size() > 1)
        {
          this.csiValue = this.csiParams.get(0).intValue();
          this.csiSecondValue = this.csiParams.get(1).intValue();
        }
        else if (this.csiParams.size() > 0)
        {
          this.csiValue = this.csiParams.get(0).intValue();
          this.csiSecondValue = 0;
        }

        if (this.csiValue == 0)
        {
          this.csiValue = 1;
        }

        if (this.csiSecondValue == 0)
        {
          this.csiSecondValue = 24;
        }

        if (this.csiValue < 1)
        {
          this.csiValue = 1;
        }

        if (this.csiSecondValue < 1)
        {
          this.csiSecondValue = 1;
        }

        if (this.csiSecondValue > 24)
        {
          this.csiSecondValue = 24;
        }

        if (this.csiValue > this.csiSecondValue)
        {
          this.csiValue = this.csiSecondValue;
        }

        this.firstRow = this.csiValue;
        this.lastRow = this.csiSecondValue;

        // The cursor is moved into the new region when it lies outside; it is not sent home.
        if (this.cursorRow < this.firstRow)
        {
          this.cursorRow = this.firstRow;
        }
        else if (this.cursorRow > this.lastRow)
        {
          this.cursorRow = this.lastRow;
        }

        this.clearLetterBuffer('r');
        break;
      // Any other final byte is handled as a plain byte, so it may be printed.
      default:
        this.handleCharacter(current, index);
        break;
    }
  }

  /**
   * Counts the leading one bits of a UTF-8 byte: 0xxxxxxx gives 1, 10xxxxxx gives 0
   * (continuation), 110 gives 2, 1110 gives 3, up to 6; 0xFE and 0xFF give 0, so they are treated
   * as continuation bytes.
   */
  private int utf8Length(byte value)
  {
    // Shifting the sign-extended byte right still leaves bits 0..7 intact, so each test reads the
    // original bit; 0xE4 is 1110 0100 and gives 3.
    int leadBit = (value >> 7) & 0x01;

    if (leadBit == 0)
    {
      return 1;
    }
    else if (leadBit == 1 && ((value >> 6) & 0x01) == 0)
    {
      return 0;
    }
    else if (leadBit == 1 && ((value >> 6) & 0x01) == 1 && ((value >> 5) & 0x01) == 0)
    {
      return 2;
    }
    else if (leadBit == 1 && ((value >> 6) & 0x01) == 1 && ((value >> 5) & 0x01) == 1 && ((value >> 4) & 0x01) == 0)
    {
      return 3;
    }
    else if (leadBit == 1 && ((value >> 6) & 0x01) == 1 && ((value >> 5) & 0x01) == 1 && ((value >> 4) & 0x01) == 1 && ((value >> 3) & 0x01) == 0)
    {
      return 4;
    }
    else if (leadBit == 1 && ((value >> 6) & 0x01) == 1 && ((value >> 5) & 0x01) == 1 && ((value >> 4) & 0x01) == 1 && ((value >> 3) & 0x01) == 1 && ((value >> 2) & 0x01) == 0)
    {
      return 5;
    }
    else if (leadBit == 1 && ((value >> 6) & 0x01) == 1 && ((value >> 5) & 0x01) == 1 && ((value >> 4) & 0x01) == 1 && ((value >> 3) & 0x01) == 1 && ((value >> 2) & 0x01) == 1 && ((value >> 1) & 0x01) == 0)
    {
      return 6;
    }

    return 0;
  }

  public void increaseIdleTime()
  {
    this.idleTime++;
  }

  /**
   * Searches row by row for windowConfig.keyword; a null or empty keyword always matches, and text
   * that wraps across two rows is not found.
   */
  public boolean containsSearchText()
  {
    if (this.getWindowConfig().keyword == null)
    {
      return true;
    }
    else if (this.getWindowConfig().keyword.length() == 0)
    {
      return true;
    }

    int rowIndex, column;
    Cell cell;

    // Rows are searched from firstRow down to row 24, starting at firstColumn.
    for (rowIndex = this.firstRow; rowIndex <= 24; rowIndex++)
    {
      List<Cell> row = this.screenBuffer.get(rowIndex);
      StringBuilder line = new StringBuilder();

      for (column = this.firstColumn; column <= 80; column++)
      {
        cell = row.get(column);
        line.append(cell.getText());

        // The column after a double-byte character belongs to that character, so it is skipped.
        if (cell.getByteLength() > 1)
        {
          column++;
        }
      }

      if (line.toString().contains(this.getWindowConfig().keyword))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the view to its first state, rebuilds the buffers, rereads the connection settings and
   * starts a new reader thread; it must run before processBytes or the first unlocked onDraw.
   */
  public void resetScreen()
  {
    this.state = 0;
    this.byteList = new ArrayList<Byte>();
    this.clearCsiParams();
    this.parseState = 0;
    this.bytePosition = 0;
    this.setTextColor(0xFFACACAC);
    this.setBackColor(0xFF000000);
    this.setBlink(false);
    this.setBrighter(false);
    this.editing = false;
    this.copyPressed = false;
    this.pastePressed = false;
    this.scale = 1.0f;
    this.lastScrollX = 0.0f;
    this.lastScrollY = 0.0f;
    this.translateX = 0.0f;
    this.translateY = 0.0f;
    this.lastScale = 0.0f;
    // Zoom and pan are cleared here and mirrored to the overview map when one is set.
    this.idleTime = 0;

    if (this.windowMap != null)
    {
      this.windowMap.setScale(1.0f);
      this.windowMap.setTranslateX(this.translateX);
      this.windowMap.setTranslateY(this.translateY);
    }

    // The scrolling region again covers the full 24 rows.
    this.firstColumn = 1;
    this.firstRow = 1;
    this.lastRow = 24;
    // The connection fields are reread from windowConfig on every reset, so config changes apply
    // to the next connection.
    this.serverIpAddress = this.windowConfig.serverIpAddress;
    this.serverPort = Integer.parseInt(this.windowConfig.serverPort);
    this.encoding = this.windowConfig.encoding;
    this.loginId = this.windowConfig.account;
    this.password = this.windowConfig.password;
    this.login = false;
    this.letterBuffers = new ArrayList<List<Integer>>();
    List<Integer> subList = new ArrayList<Integer>();

    // Every letter shares the same parameter list
    for (int i = 0; i < 52; i++)
    {
      this.letterBuffers.add(subList);
    }

    // 81 cells so that columns 1..80 index the row directly.
    this.blankRow = new ArrayList<Cell>();

    for (int i = 0; i <= 80; i++)
    {
      this.blankRow.add(new Cell());
    }

    // Handlers always read the last element, so the list starts with one empty cell.
    this.dataCells = new ArrayList<Cell>();
    this.dataCells.add(new Cell());
    this.linkRows = new ArrayList<List<TextSegment>>();
    this.drawCellCopy = new ArrayList<List<Cell>>();
    this.screenBuffer = new ArrayList<List<Cell>>();

    // Rows 0..24, 25 in all, so rows 1..24 index directly.
    for (int i = 0; i <= this.lastRow; i++)
    {
      this.screenBuffer.add(new ArrayList<Cell>(this.blankRow));
    }

    this.cursorColumn = 1;
    this.cursorRow = 1;
    this.lockCanvas = true;
    this.iacReceived = false;
    this.doReceived = false;
    this.willReceived = false;
    this.systemDisplay.getListDrawFlag().set(3, new Boolean(true));
    this.paint.setTextSize(this.owner.getActivity().getSession().getSystemView().getSystemText().getTextWindow().getTextSize());

    // With the alphanumeric keyboard active, its recorded key-press rectangles are emptied.
    if (this.systemIme != null && this.systemIme.isActive())
    {
      if (this.systemIme.getCurrentIME() == 0)
      {
        this.systemIme.getAlphanumeric().getListPressDstRect().clear();
        this.systemIme.getAlphanumeric().getListPressSrcRect().clear();
      }
    }

    // A new thread is created and started on each call; the old thread object is replaced here.
    this.clientThread = new ClientThread();
    this.clientThread.start();
  }

  // The reader thread adds through this while processBytes runs on the Timer thread: a byte
  // lands either before processBytes starts or in the list that it leaves behind.
  private synchronized void addByte(byte value)
  {
    this.byteList.add(new Byte(value));
  }

  /**
   * Runs all queued bytes through the parser, then publishes the grid for onDraw; being
   * synchronized with addByte, the reader cannot add bytes during a pass.
   */
  public synchronized void processBytes()
  {
    int j;
    // Each batch starts with a 4-frame blink phase; an SGR 6 inside the batch raises it until the
    // next call.
    this.blinkThreshold = 4.0f;

    // Bytes before bytePosition were parsed in an earlier call that ended inside an escape
    // sequence.
    for (j = this.bytePosition; j < this.byteList.size(); j++)
    {
      byte current = this.byteList.get(j);

      // Inside CSI, digits and ';' build parameters and any other byte ends the sequence as its
      // final byte.
      if (this.parseState == 2)
      {
        if (this.toChar(current) >= 0x30 && this.toChar(current) <= 0x39)
        {
          this.parseState = 2;
          // Subtracting 48 turns an ASCII digit into its value: "12" gives 1 and then 1 * 10 + 2 =
          // 12.
          this.csiValue = this.csiValue * 10 + (current - 48);
        }
        else if (this.toChar(current) == 0x3B)
        {
          this.parseState = 2;
          // ';' pushes the finished value and starts the next one at 0, so an empty parameter
          // becomes 0.
          this.csiParams.add(new Integer(this.csiValue));
          this.csiValue = 0;
        }
        else
        {
          // Any non-digit, non-';' byte, including '?', is passed as the final byte and ends the
          // sequence.
          this.handleCsi(current, j);
          this.parseState = 0;
        }
      }
      else if (this.parseState == 1)
      {
        // ESC followed by '[' enters CSI; any other byte is a two-byte escape.
        if (current == '[')
        {
          this.parseState = 2;
        }
        else
        {
          this.handleEscape(current, j);
          this.parseState = 0;
        }
      }
      else if (this.parseState == 0)
      {
        // Plain state hands the byte to the character handler, which may switch to ESC state.
        this.handleCharacter(current, j);
      }
    }

    // The loop has no break, so this holds on every call.
    if (j == this.byteList.size())
    {
      this.setProcess(false);
      // The outer list is new but its rows are the same lists as screenBuffer; whole-row
      // replacements later do not reach the snapshot, while cell writes into an existing row do.
      this.drawCellCopy = new ArrayList<List<Cell>>(this.screenBuffer);
      this.drawCellBuffer = this.drawCellCopy;

      // In plain state the parsed bytes are dropped and dataCells shrinks to its last cell.
      if (this.parseState == 0)
      {
        this.bytePosition = 0;
        this.byteList = new ArrayList<Byte>();
        // The last cell is kept: it holds the first bytes of a character the next read completes
        this.dataCells = new ArrayList<Cell>(this.dataCells.subList(this.dataCells.size() - 1, this.dataCells.size()));
      }
      else
      {
        // Inside a sequence the bytes are kept and parsing resumes after them next time, so a
        // sequence split across two reads is parsed as one.
        this.bytePosition = this.byteList.size();
      }

      // Lets onDraw paint the snapshot.
      this.lockCanvas = false;
    }
  }

  public boolean isActive()
  {
    return this.active;
  }

  public boolean isBlink()
  {
    return this.blink;
  }

  public boolean isBrighter()
  {
    return this.brighter;
  }

  public Bitmap getBack()
  {
    return this.back;
  }

  public int getBackColor()
  {
    return this.backColor;
  }

  public Bitmap getBar()
  {
    return this.bar;
  }

  public SystemTable.Big5Table getBig5Table()
  {
    return this.big5Table;
  }

  public Bitmap getCheck()
  {
    return this.check;
  }

  public ClientThread getClientThread()
  {
    return this.clientThread;
  }

  public Integer getDrawCursor()
  {
    return this.drawCursor;
  }

  public String getEncoding()
  {
    return this.encoding;
  }

  public SystemTable.Gb2312Table getGb2312Table()
  {
    return this.gb2312Table;
  }

  public int getIdleTime()
  {
    return this.idleTime;
  }

  /**
   * Returns the live list shared with the reader thread.
   */
  public List<Byte> getListByte()
  {
    return this.byteList;
  }

  public List<Cell> getListDataCell()
  {
    return this.dataCells;
  }

  public List<List<Cell>> getListDrawCellBuffer()
  {
    return this.drawCellBuffer;
  }

  public List<ImeView.TouchInfo> getListMotionEvent()
  {
    return this.motionEvents;
  }

  public String getLoginId()
  {
    return this.loginId;
  }

  public MenuIcon getMenuIcon()
  {
    return this.menuIcon;
  }

  public Paint getPaint()
  {
    return this.paint;
  }

  public String getPassword()
  {
    return this.password;
  }

  public float getScale()
  {
    return this.scale;
  }

  public String getServerIpAddress()
  {
    return this.serverIpAddress;
  }

  public int getServerPort()
  {
    return this.serverPort;
  }

  /**
   * 0 before connecting, 1 while connected, 2 after the reader thread ends.
   */
  public int getState()
  {
    return this.state;
  }

  public ImeView getSystemIME()
  {
    return this.systemIme;
  }

  public SystemMessage getSystemMessage()
  {
    return this.systemMessage;
  }

  public int getTextColor()
  {
    return this.textColor;
  }

  public float getTranslateX()
  {
    return this.translateX;
  }

  public float getTranslateY()
  {
    return this.translateY;
  }

  public int getType()
  {
    return this.type;
  }

  /**
   * Returns the same list as getListByte.
   */
  public List<Byte> getUnsignedListByte()
  {
    return this.byteList;
  }

  public MainView.WindowData.WindowConfig getWindowConfig()
  {
    return this.windowConfig;
  }

  public ImageWindow getWindowImage()
  {
    return this.windowImage;
  }

  public ViewportOverlay getWindowMap()
  {
    return this.windowMap;
  }

  public WindowPanel getWindowPanel()
  {
    return this.windowPanel;
  }

  public WindowSetting getWindowSetting()
  {
    return this.windowSetting;
  }

  public TextPreview.Window getWindowText()
  {
    return this.windowText;
  }

  public boolean isLogin()
  {
    return this.login;
  }

  public boolean isProcessing()
  {
    return this.processing;
  }

  /**
   * Picks the icon pair from the system menu whose colour name equals windowConfig.icon; the first
   * match wins and no match keeps the current bitmaps.
   */
  public void applyMenuColor()
  {
    SystemMenuView sysMenuView = this.systemDisplay.getSystemMenu();

    // Without a system menu nothing changes, including the loop count.
    if (sysMenuView != null)
    {
      MainView.WindowData.MenuConfig menuConfig = this.systemDisplay.getSystemMenu().getMenuConfig();

      if (this.windowConfig.icon.equals(menuConfig.red))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconRed());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconRedFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.orange))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconOrange());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconOrangeFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.yellow))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconYellow());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconYellowFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.green))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconGreen());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconGreenFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.blue))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconBlue());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconBlueFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.indigo))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconIndigo());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconIndigoFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.purple))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconPurple());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconPurpleFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.sepia))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconSepia());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconSepiaFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.original))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconOriginal());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconOriginalFocus());
      }
      else if (this.windowConfig.icon.equals(menuConfig.grey))
      {
        this.menuIcon.setBitmap(sysMenuView.getIconGrey());
        this.menuIcon.setBitmapFocus(sysMenuView.getIconGreyFocus());
      }

      // Only the size tokens of iconFocus are used; the first token, the name, is skipped.
      StringTokenizer stringTokenizer = new StringTokenizer(this.windowConfig.iconFocus, ":");
      stringTokenizer.nextToken();
      int focusWidth = Integer.parseInt(stringTokenizer.nextToken());
      int focusHeight = Integer.parseInt(stringTokenizer.nextToken());
      this.menuIcon.setLoopCount(focusHeight / focusWidth);
    }
  }

  /**
   * Paints one frame from drawCellBuffer in passes: backgrounds, then text with link detection and
   * selection hit tests, link underlines, cursor, selection highlight, link taps, and the editing
   * panel; each frame then advances the blink counter and takes one queued touch.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    canvas.save();

    if (!this.editing)
    {
      // Zoom and pan apply only outside editing, so selection touches in view coordinates line up
      // with the cells.
      canvas.translate(-this.translateX, -this.translateY);
      canvas.scale(this.scale, this.scale);
    }

    // While locked the frame stays as saved and queued touches are not consumed.
    if (!this.lockCanvas)
    {
      int i, j, t, byteLength, offset, cellIndex;
      float top, left, right, textX, textY;
      boolean link = false;
      boolean selected;
      List<Cell> dataCell;
      List<TextSegment> linkList = null;
      Cell cell;
      Rect bounds;
      StringBuilder tempBuilder;
      canvas.drawColor(0xFF000000);
      // Row i is painted at offsetY + (i - 1) * rowHeight, so row 1 starts at offsetY.
      top = this.windowText.getOffsetY();
      this.linkRows = new ArrayList<List<TextSegment>>();

      // Cell backgrounds
      for (i = 1; i <= 24; i++, top += this.windowText.getRowHeight())
      {
        left = this.windowText.getOffsetX();

        // Rows that are missing or empty are painted black cell by cell.
        if (i >= this.drawCellBuffer.size() || this.drawCellBuffer.get(i).size() == 0)
        {
          for (j = 1; j <= 80; j++, left += this.windowText.getColumnWidth())
          {
            right = left + this.windowText.getColumnWidth();
            this.paint.setColor(0xFF000000);
            canvas.save();
            canvas.clipRect(left, top, right, top + this.windowText.getRowHeight());
            canvas.drawRect(left, top, right, top + this.windowText.getRowHeight(), this.paint);
            canvas.restore();
          }
        }
        else
        {
          // Rows that start below the view's bottom edge are not painted.
          if (top >= this.getBottom())
          {
            break;
          }

          dataCell = this.drawCellBuffer.get(i);
          left = this.windowText.getOffsetX();

          for (j = 1; j <= 80; )
          {
            if (left >= this.getRight())
            {
              break;
            }

            // Rows built from blankRow hold 81 cells, so columns 1..80 are always inside the row.
            if (j < dataCell.size())
            {
              cell = dataCell.get(j);

              try
              {
                byteLength = cell.getByteLength();
                right = this.windowText.getColumnWidth() + left;

                if (byteLength > 1)
                {
                  right += this.windowText.getColumnWidth();
                }

                // A single background, or several equal ones, fills the whole cell with the last
                // colour.
                if (cell.getBackColors().size() == 1 || cell.getBackColors().size() > 1 && !cell.isMultiBackground())
                {
                  this.paint.setColor(cell.getBackColors().get(cell.getBackColors().size() - 1));
                  canvas.save();
                  canvas.clipRect(left, top, right, top + this.windowText.getRowHeight());
                  canvas.drawRect(left, top, right, top + this.windowText.getRowHeight(), this.paint);
                  canvas.restore();
                }
                else if (cell.getBackColors().size() > 1)
                {
                  // Otherwise each byte's background fills an equal slice: a two-column cell with
                  // byteLength 2 and columns w wide gives slices left..left+w and left+w..left+2w.
                  for (offset = 0; offset < cell.getBackColors().size(); offset++)
                  {
                    this.paint.setColor(cell.getBackColors().get(offset));
                    canvas.save();
                    canvas.clipRect((right - left) * offset * 1.0f / byteLength + left, top, (right - left) * (offset + 1) * 1.0f / byteLength + left, top + this.windowText.getRowHeight());
                    canvas.drawRect(left, top, right, top + this.windowText.getRowHeight(), this.paint);
                    canvas.restore();
                  }
                }
                else if (cell.getBackColors().size() > 1)
                {
                  this.paint.setColor(0xFF000000);
                  canvas.save();
                  canvas.clipRect(left, top, left + this.windowText.getColumnWidth(), top + this.windowText.getRowHeight());
                  canvas.drawRect(left, top, left + this.windowText.getColumnWidth(), top + this.windowText.getRowHeight(), this.paint);
                  canvas.restore();
                }

                // A double-byte cell covers this column and the next one.
                if (byteLength > 1)
                {
                  j += 2;
                  left += this.windowText.getColumnWidth() + this.windowText.getColumnWidth();
                }
                else
                {
                  j++;
                  left += this.windowText.getColumnWidth();
                }
              }
              catch (Exception e)
              {
                this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
              }
            }
            else
            {
              right = left + this.windowText.getColumnWidth();
              this.paint.setColor(0xFF000000);
              canvas.save();
              canvas.clipRect(left, top, right, top + this.windowText.getRowHeight());
              canvas.drawRect(left, top, right, top + this.windowText.getRowHeight(), this.paint);
              canvas.restore();
              j++;
              left += this.windowText.getColumnWidth();
            }
          }
        }
      }

      top = this.windowText.getOffsetY();
      // The selected text is rebuilt from scratch on every frame.
      this.selectedText = new StringBuilder();

      // Text, links and the cells under the selection touches
      for (i = 1; i <= 24; i++, top += this.windowText.getRowHeight())
      {
        // Empty rows paint no text, but selection hit tests still run per column.
        if (i >= this.drawCellBuffer.size() || this.drawCellBuffer.get(i).size() == 0)
        {
          left = this.windowText.getOffsetX();
          right = this.windowText.getColumnWidth() + left;

          for (j = 1; j <= 80; j++)
          {
            if (this.selectStart == -1)
            {
              // The first cell whose rectangle holds the touch sets the index row * 80 + column:
              // row 2, column 5 gives 165, and every index of row 2 falls in 161..240.
              if (left <= this.selectStartX && this.selectStartX <= right && top <= this.selectStartY && this.selectStartY <= this.windowText.getRowHeight() + top)
              {
                this.selectStart = i * 80 + j;
              }
            }

            if (this.selectEnd == -1)
            {
              if (left <= this.selectEndX && this.selectEndX <= right && top <= this.selectEndY && this.selectEndY <= this.windowText.getRowHeight() + top)
              {
                this.selectEnd = i * 80 + j;
              }
            }

            left += this.windowText.getColumnWidth();
            right = this.windowText.getColumnWidth() + left;
          }
        }
        else
        {
          if (top >= this.getBottom())
          {
            break;
          }

          dataCell = this.drawCellBuffer.get(i);
          left = this.windowText.getOffsetX();

          for (j = 1; j <= 80; )
          {
            if (left >= this.getRight())
            {
              break;
            }

            // Only cells with text are drawn; others go to the branch below.
            if (j < dataCell.size() && dataCell.get(j).getText() != null && dataCell.get(j).getText().length() > 0)
            {
              cell = dataCell.get(j);

              try
              {
                byteLength = cell.getByteLength();
                right = left + this.windowText.getColumnWidth();

                // A single colour, or several equal ones, draws the glyph once in the last colour.
                if (cell.getColors().size() == 1 || cell.getColors().size() > 1 && !cell.isMultiColor())
                {
                  bounds = new Rect();
                  this.paint.getTextBounds(cell.getText(), 0, cell.getText().length(), bounds);

                  if (byteLength > 1)
                  {
                    right += this.windowText.getColumnWidth();
                  }

                  // Link candidates start at a one-column "h" and collect one-column cells until a
                  // space, a double-byte cell, an empty cell or the row end.
                  if (byteLength == 1)
                  {
                    if (!link)
                    {
                      if ("h".equals(cell.getText()))
                      {
                        linkList = new ArrayList<TextSegment>();
                        linkList.add(new TextSegment(cell.getText(), left, top, right, top + this.windowText.getRowHeight()));
                        link = true;
                      }
                    }
                    else if (" ".equals(cell.getText()))
                    {
                      tempBuilder = new StringBuilder();

                      if (linkList != null && linkList.size() > 7)
                      {
                        for (t = 0; t < 7; t++)
                        {
                          tempBuilder.append(linkList.get(t).getText());
                        }
                      }

                      if (tempBuilder.toString().equals("http://"))
                      {
                        this.linkRows.add(new ArrayList<TextSegment>(linkList));
                      }

                      tempBuilder = new StringBuilder();

                      if (linkList != null && linkList.size() > 8)
                      {
                        for (t = 0; t < 8; t++)
                        {
                          tempBuilder.append(linkList.get(t).getText());
                        }
                      }

                      if (tempBuilder.toString().equals("https://"))
                      {
                        this.linkRows.add(new ArrayList<TextSegment>(linkList));
                      }

                      linkList = null;
                      link = false;
                    }
                    else
                    {
                      // linkList is never null here, because link is set only together with a new
                      // list.
                      linkList.add(new TextSegment(cell.getText(), left, top, right, top + this.windowText.getRowHeight()));
                    }
                  }
                  else if (link)
                  {
                    // A double-byte cell ends a link run with the same keep test.
                    tempBuilder = new StringBuilder();

                    if (linkList != null && linkList.size() > 7)
                    {
                      for (t = 0; t < 7; t++)
                      {
                        tempBuilder.append(linkList.get(t).getText());
                      }
                    }

                    if (tempBuilder.toString().equals("http://"))
                    {
                      this.linkRows.add(new ArrayList<TextSegment>(linkList));
                    }

                    tempBuilder = new StringBuilder();

                    if (linkList != null && linkList.size() > 8)
                    {
                      for (t = 0; t < 8; t++)
                      {
                        tempBuilder.append(linkList.get(t).getText());
                      }
                    }

                    if (tempBuilder.toString().equals("https://"))
                    {
                      this.linkRows.add(new ArrayList<TextSegment>(linkList));
                    }

                    linkList = null;
                    link = false;
                  }

                  // Font type 3 is the visible phase of blinking text
                  if (cell.getFontTypes().get(0) == 3)
                  {
                    // The glyph is moved left by its left bearing, so its ink starts at the cell's
                    // left edge.
                    textY = this.windowText.getGlyphOffsetY() + top;
                    bounds = new Rect();
                    this.paint.getTextBounds(cell.getText(), 0, cell.getText().length(), bounds);
                    textX = left - bounds.left;

                    // Selection hit tests in this branch run only while the cell is in its visible
                    // phase.
                    if (this.selectStart == -1)
                    {
                      if (left <= this.selectStartX && this.selectStartX <= right && top <= this.selectStartY && this.selectStartY <= this.windowText.getRowHeight() + top)
                      {
                        this.selectStart = i * 80 + j;
                      }
                    }

                    if (this.selectEnd == -1)
                    {
                      if (left <= this.selectEndX && this.selectEndX <= right && top <= this.selectEndY && this.selectEndY <= this.windowText.getRowHeight() + top)
                      {
                        this.selectEnd = i * 80 + j;
                      }
                    }

                    this.paint.setColor(cell.getColors().get(cell.getColors().size() - 1));
                    canvas.drawText(cell.getText(), textX, textY, this.paint);
                  }

                  // A blinking cell flips phase on the last frame of each period: with threshold 4
                  // the counter runs 0, 1, 2, 3 and flips at 3, since 3 + 1 >= 4.
                  if (cell.getFlags().get(0) && this.blinkCounter + 1.0f >= this.blinkThreshold)
                  {
                    if (cell.getFontTypes().get(0) == 3)
                    {
                      cell.getFontTypes().set(0, new Integer(4));
                    }
                    else if (cell.getFontTypes().get(0) == 4)
                    {
                      cell.getFontTypes().set(0, new Integer(3));
                    }
                  }
                }
                else if (cell.getColors().size() > 1)
                {
                  // A cell with several colours is always drawn two columns wide.
                  right += this.windowText.getColumnWidth();

                  if (link)
                  {
                    tempBuilder = new StringBuilder();

                    if (linkList != null && linkList.size() > 7)
                    {
                      for (t = 0; t < 7; t++)
                      {
                        tempBuilder.append(linkList.get(t).getText());
                      }
                    }

                    if (tempBuilder.toString().equals("http://"))
                    {
                      this.linkRows.add(new ArrayList<TextSegment>(linkList));
                    }

                    tempBuilder = new StringBuilder();

                    if (linkList != null && linkList.size() > 8)
                    {
                      for (t = 0; t < 8; t++)
                      {
                        tempBuilder.append(linkList.get(t).getText());
                      }
                    }

                    if (tempBuilder.toString().equals("https://"))
                    {
                      this.linkRows.add(new ArrayList<TextSegment>(linkList));
                    }

                    linkList = null;
                    link = false;
                  }

                  if (this.selectStart == -1)
                  {
                    if (left <= this.selectStartX && this.selectStartX <= right && top <= this.selectStartY && this.selectStartY <= this.windowText.getRowHeight() + top)
                    {
                      this.selectStart = i * 80 + j;
                    }
                  }

                  if (this.selectEnd == -1)
                  {
                    if (left <= this.selectEndX && this.selectEndX <= right && top <= this.selectEndY && this.selectEndY <= this.windowText.getRowHeight() + top)
                    {
                      this.selectEnd = i * 80 + j;
                    }
                  }

                  bounds = new Rect();
                  this.paint.getTextBounds(cell.getText(), 0, cell.getText().length(), bounds);

                  // Each byte of the character is drawn in its own color slice
                  for (offset = 0; offset < cell.getColors().size(); offset++)
                  {
                    if (cell.getFontTypes().get(offset) == 3)
                    {
                      canvas.save();
                      // Each byte gets an equal slice of the glyph: three colours across two
                      // columns give slices of two thirds of a column each.
                      canvas.clipRect(left + offset * (right - left) * 1.0f / cell.getColors().size(), top, left + (right - left) * (offset + 1) * 1.0f / cell.getColors().size(), this.windowText.getRowHeight() + top);
                      this.paint.setColor(cell.getColors().get(offset));
                      textY = this.windowText.getGlyphOffsetY() + top;
                      bounds = new Rect();
                      this.paint.getTextBounds(cell.getText(), 0, cell.getText().length(), bounds);
                      canvas.drawText(cell.getText(), left - bounds.left, textY, this.paint);
                      canvas.restore();
                    }

                    // Each byte's blink phase flips on its own flag.
                    if (cell.getFlags().get(offset) && this.blinkCounter + 1.0f >= this.blinkThreshold)
                    {
                      if (cell.getFontTypes().get(offset) == 3)
                      {
                        cell.getFontTypes().set(offset, new Integer(4));
                      }
                      else if (cell.getFontTypes().get(offset) == 4)
                      {
                        cell.getFontTypes().set(offset, new Integer(3));
                      }
                    }
                  }
                }

                if (byteLength > 1)
                {
                  j += 2;
                  left += this.windowText.getColumnWidth() + this.windowText.getColumnWidth();
                }
                else
                {
                  j++;
                  left += this.windowText.getColumnWidth();
                }
              }
              catch (Exception e)
              {
                this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
              }
            }
            else
            {
              // Empty cell or past the end of the row
              right = left + this.windowText.getColumnWidth();

              if (this.selectStart == -1)
              {
                if (left <= this.selectStartX && this.selectStartX <= right && top <= this.selectStartY && this.selectStartY <= this.windowText.getRowHeight() + top)
                {
                  this.selectStart = i * 80 + j;
                }
              }

              if (this.selectEnd == -1)
              {
                if (left <= this.selectEndX && this.selectEndX <= right && top <= this.selectEndY && this.selectEndY <= this.windowText.getRowHeight() + top)
                {
                  this.selectEnd = i * 80 + j;
                }
              }

              j++;
              left += this.windowText.getColumnWidth();

              if (link)
              {
                tempBuilder = new StringBuilder();

                if (linkList != null && linkList.size() > 7)
                {
                  for (t = 0; t < 7; t++)
                  {
                    tempBuilder.append(linkList.get(t).getText());
                  }
                }

                if (tempBuilder.toString().equals("http://"))
                {
                  this.linkRows.add(new ArrayList<TextSegment>(linkList));
                }

                tempBuilder = new StringBuilder();

                if (linkList != null && linkList.size() > 8)
                {
                  for (t = 0; t < 8; t++)
                  {
                    tempBuilder.append(linkList.get(t).getText());
                  }
                }

                if (tempBuilder.toString().equals("https://"))
                {
                  this.linkRows.add(new ArrayList<TextSegment>(linkList));
                }

                linkList = null;
                link = false;
              }
            }
          }

          // A run still open at the row end is closed here, so links never span rows.
          if (link)
          {
            tempBuilder = new StringBuilder();

            if (linkList != null && linkList.size() > 7)
            {
              for (t = 0; t < 7; t++)
              {
                tempBuilder.append(linkList.get(t).getText());
              }
            }

            if (tempBuilder.toString().equals("http://"))
            {
              this.linkRows.add(new ArrayList<TextSegment>(linkList));
            }

            tempBuilder = new StringBuilder();

            if (linkList != null && linkList.size() > 8)
            {
              for (t = 0; t < 8; t++)
              {
                tempBuilder.append(linkList.get(t).getText());
              }
            }

            if (tempBuilder.toString().equals("https://"))
            {
              this.linkRows.add(new ArrayList<TextSegment>(linkList));
            }

            linkList = null;
            link = false;
          }
        }
      }

      // Underline links
      if (!this.editing && this.linkRows != null && this.linkRows.size() > 0)
      {
        List<TextSegment> linkRow;

        for (i = 0; i < this.linkRows.size(); i++)
        {
          linkRow = this.linkRows.get(i);

          if (linkRow != null && linkRow.size() > 0)
          {
            this.paint.setColor(0xFFFAAC73);
            // The underline runs from the first piece's left to the last piece's right along the
            // bottom of the row.
            canvas.drawLine(linkRow.get(0).getLeft(), linkRow.get(0).getBottom(), linkRow.get(linkRow.size() - 1).getRight(), linkRow.get(0).getBottom(), this.paint);
          }
        }
      }

      if (this.drawCursor.intValue() == 3)
      {
        this.paint.setColor(0xFF00AC00);
        this.cursorLeft = this.windowText.getOffsetX() + (this.cursorColumn - 1) * this.windowText.getColumnWidth();
        this.cursorRight = this.windowText.getOffsetX() + this.cursorColumn * this.windowText.getColumnWidth();
        // The cursor row is measured from firstRow: with firstRow 1 and cursorRow 3 its top is
        // offsetY + 2 * rowHeight.
        this.cursorTop = this.windowText.getOffsetY() + (this.cursorRow - this.firstRow) * this.windowText.getRowHeight();
        this.cursorBottom = this.windowText.getOffsetY() + (this.cursorRow - this.firstRow + 1) * this.windowText.getRowHeight();
        canvas.drawRect(this.cursorLeft, this.cursorTop, this.cursorRight, this.cursorBottom, this.paint);
      }

      // The cursor flips on the same frames as blinking text.
      if (this.blinkCounter + 1.0f >= this.blinkThreshold)
      {
        if (this.drawCursor.intValue() == 3)
        {
          this.drawCursor = new Integer(4);
        }
        else if (this.drawCursor.intValue() == 4)
        {
          this.drawCursor = new Integer(3);
        }
      }

      // Selection highlight and selected text
      if (this.editing && this.selectStart != -1)
      {
        // An unresolved end makes the selection a single cell.
        if (this.selectEnd == -1)
        {
          this.selectEnd = this.selectStart;
        }

        this.selectedText = new StringBuilder();
        left = this.windowText.getOffsetX();
        top = this.windowText.getOffsetY();

        for (i = 1; i <= 24; i++, top += this.windowText.getRowHeight())
        {
          if (i >= this.drawCellBuffer.size() || this.drawCellBuffer.get(i).size() == 0)
          {
            left = this.windowText.getOffsetX();
            right = this.windowText.getColumnWidth() + left;

            for (j = 1; j <= 80; j++)
            {
              cellIndex = i * 80 + j;
              // Selection is inclusive in either direction: start 245 and end 163 select cells 163
              // through 245.
              selected = this.selectStart <= this.selectEnd ? this.selectStart <= cellIndex && cellIndex <= this.selectEnd : this.selectEnd <= cellIndex && cellIndex <= this.selectStart;

              if (selected)
              {
                canvas.save();
                canvas.clipRect(left, top, right, top + this.windowText.getRowHeight());
                this.paint.setColor(0xFF005CCC);
                canvas.drawRect(left, top, right, top + this.windowText.getRowHeight(), this.paint);
                canvas.restore();
              }

              left += this.windowText.getColumnWidth();
              right = left + this.windowText.getColumnWidth();
            }
          }
          else
          {
            if (top >= this.getBottom())
            {
              break;
            }

            dataCell = this.drawCellBuffer.get(i);
            left = this.windowText.getOffsetX();

            for (j = 1; j <= 80; )
            {
              if (left >= this.getRight())
              {
                break;
              }

              cellIndex = i * 80 + j;
              selected = this.selectStart <= this.selectEnd ? this.selectStart <= cellIndex && cellIndex <= this.selectEnd : this.selectEnd <= cellIndex && cellIndex <= this.selectStart;

              if (j < dataCell.size() && dataCell.get(j).getText() != null && dataCell.get(j).getText().length() > 0)
              {
                cell = dataCell.get(j);

                try
                {
                  byteLength = cell.getByteLength();
                  right = this.windowText.getColumnWidth() + left;

                  // A multi-coloured cell, or a double-byte one, is highlighted two columns wide.
                  if (cell.getColors().size() != 1 && (cell.getColors().size() <= 1 || cell.isMultiColor()))
                  {
                    if (cell.getColors().size() > 1)
                    {
                      right += this.windowText.getColumnWidth();
                    }
                  }
                  else if (byteLength > 1)
                  {
                    right += this.windowText.getColumnWidth();
                  }

                  textY = this.windowText.getGlyphOffsetY() + top;
                  // The glyph starts at glyphOffsetX unless its left bearing reaches further, and
                  // the baseline likewise.
                  textX = this.windowText.getGlyphOffsetX() + left;
                  bounds = new Rect();
                  this.paint.getTextBounds(cell.getText(), 0, cell.getText().length(), bounds);

                  if (-bounds.left > this.windowText.getGlyphOffsetX())
                  {
                    textX = left - bounds.left;
                  }

                  if (-bounds.top > this.windowText.getGlyphOffsetY())
                  {
                    textY = top - bounds.top;
                  }

                  if (selected)
                  {
                    canvas.save();
                    canvas.clipRect(left, top, right, this.windowText.getRowHeight() + top);
                    this.paint.setColor(0xFF005CCC);
                    canvas.drawRect(left, top, right, this.windowText.getRowHeight() + top, this.paint);
                    this.paint.setColor(0xFFFCFCFC);
                    canvas.drawText(cell.getText(), textX, textY, this.paint);
                    canvas.restore();
                    // Selected text is gathered in screen order.
                    this.selectedText.append(cell.getText());
                  }

                  if (byteLength == 1)
                  {
                    j++;
                    left += this.windowText.getColumnWidth();
                  }
                  else if (byteLength > 1)
                  {
                    j += 2;
                    left += this.windowText.getColumnWidth() + this.windowText.getColumnWidth();
                  }
                }
                catch (Exception e)
                {
                  this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }
              }
              else
              {
                right = left + this.windowText.getColumnWidth();

                if (selected)
                {
                  canvas.save();
                  canvas.clipRect(left, top, right, top + this.windowText.getRowHeight());
                  this.paint.setColor(0xFF005CCC);
                  canvas.drawRect(left, top, right, top + this.windowText.getRowHeight(), this.paint);
                  canvas.restore();

                  // Empty selected cells inside the row add spaces.
                  if (j < dataCell.size())
                  {
                    this.selectedText.append(" ");
                  }
                }

                j++;
                left += this.windowText.getColumnWidth();
              }
            }

            // With 81 cells a row's end index is row * 80 + 81: for row 2 that is 241, the index
            // of row 3 column 1, so the line break is added when the selection reaches the next
            // row.
            cellIndex = i * 80 + dataCell.size();
            selected = this.selectStart <= this.selectEnd ? this.selectStart <= cellIndex && cellIndex <= this.selectEnd : this.selectEnd <= cellIndex && cellIndex <= this.selectStart;

            if (selected)
            {
              // Bytes 13 and 10 give "\r\n".
              this.selectedText.append(new String(new byte[]{13, 10}));
            }
          }
        }
      }

      // Open a tapped link
      if (!this.editing)
      {
        // Links ignore taps while an image window is showing.
        if (this.windowImage == null || !this.windowImage.isDisplaying())
        {
          if (this.motionEvents != null && this.motionEvents.size() > 0)
          {
            // Only the oldest queued touch is checked, and only when it is an ACTION_DOWN.
            ImeView.TouchInfo touchInfo = this.motionEvents.get(0);

            if (touchInfo.getAction() == MotionEvent.ACTION_DOWN)
            {
              if (this.linkRows != null && this.linkRows.size() > 0)
              {
                for (i = 0; i < this.linkRows.size(); i++)
                {
                  List<TextSegment> linkRow = this.linkRows.get(i);

                  // Link bounds are mapped to the screen by scale and pan: a left edge of 100 at
                  // scale 2 with translateX 50 lies at 150.
                  if (linkRow != null && linkRow.size() > 0 && touchInfo.getXs().get(0) >= linkRow.get(0).getLeft() * this.scale - this.translateX && touchInfo.getXs().get(0) <= linkRow.get(linkRow.size() - 1).getRight() * this.scale - this.translateX && touchInfo.getYs().get(0) >= linkRow.get(0).getTop() * this.scale - this.translateY && touchInfo.getYs().get(0) <= linkRow.get(0).getBottom() * this.scale - this.translateY)
                  {
                    tempBuilder = new StringBuilder();

                    for (TextSegment segment : linkRow)
                    {
                      tempBuilder.append(segment.getText());
                    }

                    try
                    {
                      // The link text is joined from its pieces and opened in a new panel; any
                      // exception shows the unsupported-link message.
                      this.windowPanel = new WindowPanel(this.owner, this.windowConfig, tempBuilder.toString());
                    }
                    catch (Exception e)
                    {
                      MainView.WindowData.MenuConfig menuConfig = this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

                      if (menuConfig.language.equals("0"))
                      {
                        this.systemMessage.show("This link is unsupported", 1, 30);
                      }
                      else if (menuConfig.language.equals("1"))
                      {
                        this.systemMessage.show("未支援的連結", 1, 30);
                      }
                    }

                    break;
                  }
                }
              }
            }
          }
        }
      }

      if (this.editing)
      {
        // Draw panel border
        this.borderPaint.setColor(0xFFFAAC73);
        float defaultWidth = this.borderPaint.getStrokeWidth();
        // The border stroke is widened for these four lines and then restored.
        this.borderPaint.setStrokeWidth(this.systemDisplay.scaleY(2));
        canvas.drawLine(this.systemDisplay.getLeft(), this.systemDisplay.getTop(), this.systemDisplay.getLeft(), this.systemDisplay.getBottom(), this.borderPaint);
        canvas.drawLine(this.systemDisplay.getLeft(), this.systemDisplay.getTop(), this.systemDisplay.getRight(), this.systemDisplay.getTop(), this.borderPaint);
        canvas.drawLine(this.systemDisplay.getRight(), this.systemDisplay.getTop(), this.systemDisplay.getRight(), this.systemDisplay.getBottom(), this.borderPaint);
        canvas.drawLine(this.systemDisplay.getLeft(), this.systemDisplay.getBottom(), this.systemDisplay.getRight(), this.systemDisplay.getBottom(), this.borderPaint);
        this.borderPaint.setStrokeWidth(defaultWidth);
        bounds = new Rect();
        // Both buttons are sized from the bounds of "Paste" plus 2 scaled pixels on each side, so
        // they are equal.
        this.borderPaint.getTextBounds("Paste", 0, 5, bounds);
        Rect smallBackgroundBounds = new Rect(bounds);
        smallBackgroundBounds.left -= this.systemDisplay.scaleX(2);
        smallBackgroundBounds.right += this.systemDisplay.scaleX(2);
        smallBackgroundBounds.top -= this.systemDisplay.scaleY(2);
        smallBackgroundBounds.bottom += this.systemDisplay.scaleY(2);
        // Copy and Paste button backgrounds
        canvas.drawRect(this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width(), this.systemDisplay.getTop() + this.systemDisplay.scaleY(2), this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() - this.systemDisplay.scaleX(2), this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() + this.systemDisplay.scaleY(2), this.borderPaint);
        canvas.drawRect(this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width(), this.systemDisplay.getTop() + this.systemDisplay.scaleY(2), this.systemDisplay.getRight() - this.systemDisplay.scaleX(2), this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() + this.systemDisplay.scaleY(2), this.borderPaint);
        this.borderPaint.setColor(0xFFFCFCFC);
        // The label is centred in the Paste button by taking the text bounds' left and top offsets
        // off.
        canvas.drawText("Paste", this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() / 2.0f - bounds.width() / 2.0f - bounds.left, this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() / 2.0f - bounds.height() / 2.0f - bounds.top, this.borderPaint);
        float halfHeight = bounds.height() / 2.0f;
        this.borderPaint.setColor(0xFFFCFCFC);
        Rect copyBounds = new Rect();
        this.borderPaint.getTextBounds("Copy", 0, 4, copyBounds);
        canvas.drawText("Copy", this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() / 2.0f - copyBounds.width() / 2.0f - copyBounds.left, this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() / 2.0f - halfHeight - copyBounds.top, this.borderPaint);
        // The pressed flags reset every editing frame and are set again only by a queued
        // ACTION_DOWN.
        this.copyPressed = false;
        this.pastePressed = false;

        if (this.motionEvents != null && this.motionEvents.size() > 0)
        {
          ImeView.TouchInfo touchInfo = this.motionEvents.get(0);
          ClipboardManager clipboard;
          int touchX = (int) touchInfo.getXs().get(0).floatValue();
          int touchY = (int) touchInfo.getYs().get(0).floatValue();

          // Only ACTION_DOWN can press a button, and the hit areas match the drawn rectangles.
          if (touchInfo.getAction() == MotionEvent.ACTION_DOWN)
          {
            if (this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() <= touchX && touchX <= this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() - this.systemDisplay.scaleX(2) && this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) <= touchY && touchY <= this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() + this.systemDisplay.scaleY(2))
            {
              this.copyPressed = true;
              this.pastePressed = false;
            }
            else if (this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() <= touchX && touchX <= this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) && this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) <= touchY && touchY <= this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() + this.systemDisplay.scaleY(2))
            {
              this.pastePressed = true;
              this.copyPressed = false;
            }
          }

          // Pressed button label
          if (this.pastePressed)
          {
            this.borderPaint.setColor(0xFF000000);
            canvas.drawText("Paste", this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() / 2.0f - bounds.width() / 2.0f - bounds.left, this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() / 2.0f - bounds.height() / 2.0f - bounds.top, this.borderPaint);
          }
          else if (this.copyPressed)
          {
            this.borderPaint.setColor(0xFF000000);
            canvas.drawText("Copy", this.systemDisplay.getRight() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() - this.systemDisplay.scaleX(2) - smallBackgroundBounds.width() / 2.0f - copyBounds.width() / 2.0f - copyBounds.left, this.systemDisplay.getTop() + this.systemDisplay.scaleY(2) + smallBackgroundBounds.height() / 2.0f - halfHeight - copyBounds.top, this.borderPaint);
          }

          if (this.pastePressed)
          {
            clipboard = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard.hasPrimaryClip())
            {
              // An HTML clip is turned into plain text first; both kinds are encoded in the
              // connection's encoding and written to the server.
              if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
              {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                try
                {
                  byte[] commandBytes = Html.fromHtml(item.getHtmlText()).toString().getBytes(this.getEncoding());
                  this.getClientThread().getOutputStream().write(commandBytes);
                  this.getClientThread().getOutputStream().flush();
                }
                catch (Exception e)
                {
                  this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }

                // The clipboard is emptied after pasting, so the same clip is not pasted twice.
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));

                if (!this.systemDisplay.getSystemMenu().getMenuConfig().language.equals("0"))
                {
                  if (this.systemDisplay.getSystemMenu().getMenuConfig().language.equals("1"))
                  {
                    this.systemMessage.show("資料已黏貼", 0, 30);
                  }
                }
                else
                {
                  this.systemMessage.show("Data has been pasted", 0, 30);
                }
              }
              else if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
              {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                try
                {
                  byte[] commandBytes = item.getText().toString().getBytes(this.getEncoding());
                  this.getClientThread().getOutputStream().write(commandBytes);
                  this.getClientThread().getOutputStream().flush();
                }
                catch (Exception e)
                {
                  this.systemDisplay.setErrorMsg("[Main.System.Window.SystemWindow]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                }

                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));

                if (!this.systemDisplay.getSystemMenu().getMenuConfig().language.equals("0"))
                {
                  if (this.systemDisplay.getSystemMenu().getMenuConfig().language.equals("1"))
                  {
                    this.systemMessage.show("資料已黏貼", 0, 30);
                  }
                }
                else
                {
                  this.systemMessage.show("Data has been pasted", 0, 30);
                }
              }
            }

            // Pasting ends editing mode.
            this.editing = false;
          }
          else if (!this.copyPressed)
          {
            // A touch that presses no button moves the selection end; -1 makes the next frame find
            // the cell under it.
            int action = touchInfo.getAction();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
            {
              this.selectEndX = touchInfo.getXs().get(0);
              this.selectEndY = touchInfo.getYs().get(0);
              this.selectEnd = -1;
            }
          }
          else
          {
            // Copy uses the text gathered earlier in this same frame.
            clipboard = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("", this.selectedText.toString()));

            if (this.systemDisplay.getSystemMenu().getMenuConfig().language.equals("0"))
            {
              this.systemMessage.show("Data has been copied", 0, 30);
            }
            else if (this.systemDisplay.getSystemMenu().getMenuConfig().language.equals("1"))
            {
              this.systemMessage.show("資料已複製", 0, 30);
            }

            // Copying ends editing mode.
            this.editing = false;
          }
        }
      }

      // The counter wraps on the frame where phases flip: with threshold 4 it runs 0, 1, 2, 3, 0.
      this.blinkCounter = this.blinkCounter + 1.0f >= this.blinkThreshold ? 0.0f : this.blinkCounter + 1.0f;

      // One queued touch is used per unlocked frame, so touches queued while locked wait their
      // turn.
      if (this.motionEvents != null && this.motionEvents.size() > 0)
      {
        this.motionEvents.remove(0);
      }
    }

    canvas.restore();
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public void setBack(Bitmap back)
  {
    this.back = back;
  }

  public void setBackColor(int backColor)
  {
    this.backColor = backColor;
  }

  public void setBar(Bitmap bar)
  {
    this.bar = bar;
  }

  public void setBig5Table(SystemTable.Big5Table big5Table)
  {
    this.big5Table = big5Table;
  }

  public void setBlink(boolean blink)
  {
    this.blink = blink;
  }

  public void setBrighter(boolean brighter)
  {
    this.brighter = brighter;
  }

  public void setCheck(Bitmap check)
  {
    this.check = check;
  }

  public void setClientThread(ClientThread clientThread)
  {
    this.clientThread = clientThread;
  }

  public void setCurrentIME(String name)
  {
    // Only "Alphanumeric" and "Zhuyin" are known, mapping to 0 and 1 under either language; other
    // names or languages leave the IME as it is.
    MainView.WindowData.MenuConfig menuConfig = this.owner.getActivity().getSession().getSystemView().getSystemMenu().getMenuConfig();

    if (menuConfig.language.equals("0"))
    {
      if (name.equals("Alphanumeric"))
      {
        this.systemIme.setCurrentIME(0);
      }
      else if (name.equals("Zhuyin"))
      {
        this.systemIme.setCurrentIME(1);
      }
    }
    else if (menuConfig.language.equals("1"))
    {
      if (name.equals("Alphanumeric"))
      {
        this.systemIme.setCurrentIME(0);
      }
      else if (name.equals("Zhuyin"))
      {
        this.systemIme.setCurrentIME(1);
      }
    }
  }

  public void setDraw(boolean draw)
  {
  }

  /**
   * 3 shows the cursor and 4 hides it.
   */
  public void setDrawCursor(Integer drawCursor)
  {
    this.drawCursor = drawCursor;
  }

  public void setEdit(boolean edit)
  {
    this.editing = edit;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public void setGb2312Table(SystemTable.Gb2312Table gb2312Table)
  {
    this.gb2312Table = gb2312Table;
  }

  public void setIdleTime(int idleTime)
  {
    this.idleTime = idleTime;
  }

  /**
   * Replaces the list the reader thread adds to.
   */
  public void setListByte(List<Byte> listByte)
  {
    this.byteList = listByte;
  }

  public void setListDataCell(List<Cell> listDataCell)
  {
    this.dataCells = listDataCell;
  }

  public void setListDrawCellBuffer(List<List<Cell>> listDrawCellBuffer)
  {
    this.drawCellBuffer = listDrawCellBuffer;
  }

  public void setListMotionEvent(List<ImeView.TouchInfo> listMotionEvent)
  {
    this.motionEvents = listMotionEvent;
  }

  public void setLockCanvas(boolean lockCanvas)
  {
    this.lockCanvas = lockCanvas;
  }

  public void setLogin(boolean login)
  {
    this.login = login;
  }

  public void setLoginId(String loginId)
  {
    this.loginId = loginId;
  }

  public void setMenuIcon(MenuIcon menuIcon)
  {
    this.menuIcon = menuIcon;
  }

  public void setPaint(Paint paint)
  {
    this.paint = paint;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * Called by the reader thread after each read and by processBytes.
   */
  public void setProcess(boolean process)
  {
    this.processing = process;
  }

  /**
   * While true the reader thread shows no messages.
   */
  public void setRestore(boolean restore)
  {
    this.restoring = restore;
  }

  public void setScale(float scale)
  {
    this.scale = scale;
  }

  public void setServerIpAddress(String serverIpAddress)
  {
    this.serverIpAddress = serverIpAddress;
  }

  public void setServerPort(int serverPort)
  {
    this.serverPort = serverPort;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public void setSystemIME(ImeView imeView)
  {
    this.systemIme = imeView;
  }

  public void setSystemMessage(SystemMessage systemMessage)
  {
    this.systemMessage = systemMessage;
  }

  public void setTextColor(int textColor)
  {
    this.textColor = textColor;
  }

  public void setTranslateX(float translateX)
  {
    this.translateX = translateX;
  }

  public void setTranslateY(float translateY)
  {
    this.translateY = translateY;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  /**
   * Sets the same field as setListByte.
   */
  public void setUnsignedListByte(List<Byte> unsignedListByte)
  {
    this.byteList = unsignedListByte;
  }

  public void setWindowConfig(MainView.WindowData.WindowConfig windowConfig)
  {
    this.windowConfig = windowConfig;
  }

  public void setWindowImage(ImageWindow windowImage)
  {
    this.windowImage = windowImage;
  }

  public void setWindowMap(ViewportOverlay windowMap)
  {
    this.windowMap = windowMap;
  }

  public void setWindowPanel(WindowPanel windowPanel)
  {
    this.windowPanel = windowPanel;
  }

  public void setWindowSetting(WindowSetting windowSetting)
  {
    this.windowSetting = windowSetting;
  }

  public void setWindowText(TextPreview.Window windowText)
  {
    this.windowText = windowText;
  }

  /**
   * One character on screen; the four per-byte lists grow together, one entry per stored byte, so
   * a double-byte character has two colours, two backgrounds, two blink flags and two phases.
   */
  public class Cell
  {
    private List<Byte> bytes = new ArrayList<Byte>();
    private List<Boolean> flags = new ArrayList<Boolean>();
    // 3 while the text is visible, 4 while blinking hides it
    private List<Integer> fontTypes = new ArrayList<Integer>();
    private List<Integer> colors = new ArrayList<Integer>();
    private List<Integer> backColors = new ArrayList<Integer>();
    /**
     * Bytes the character needs: 0 for a fresh cell, 1 for one byte, 2 for a double-byte pair, or
     * the UTF-8 sequence length.
     */
    private int byteLength = 0;
    /**
     * Set when neighbouring byte colours differ, which makes onDraw paint one slice per byte.
     */
    private boolean multiColor = false;
    private boolean multiBackground = false;
    /**
     * Starts empty; onDraw treats empty text as a blank cell.
     */
    private String text = "";

    public List<Integer> getBackColors()
    {
      return this.backColors;
    }

    public List<Boolean> getFlags()
    {
      return this.flags;
    }

    public List<Byte> getBytes()
    {
      return this.bytes;
    }

    public List<Integer> getFontTypes()
    {
      return this.fontTypes;
    }

    public List<Integer> getColors()
    {
      return this.colors;
    }

    public int getByteLength()
    {
      return this.byteLength;
    }

    public String getText()
    {
      return this.text;
    }

    public boolean isMultiBackground()
    {
      return this.multiBackground;
    }

    public boolean isMultiColor()
    {
      return this.multiColor;
    }

    // Not stored
    public void setMultiByte(boolean multiByte)
    {
    }

    // Not stored
    public void setDoubleByte(boolean doubleByte)
    {
    }

    public void setBackColors(List<Integer> backColors)
    {
      this.backColors = backColors;
    }

    public void setFlags(List<Boolean> flags)
    {
      this.flags = flags;
    }

    public void setBytes(List<Byte> bytes)
    {
      this.bytes = bytes;
    }

    public void setFontTypes(List<Integer> fontTypes)
    {
      this.fontTypes = fontTypes;
    }

    public void setColors(List<Integer> colors)
    {
      this.colors = colors;
    }

    public void setMultiBackground(boolean multiBackground)
    {
      this.multiBackground = multiBackground;
    }

    public void setMultiColor(boolean multiColor)
    {
      this.multiColor = multiColor;
    }

    public void setByteLength(int byteLength)
    {
      this.byteLength = byteLength;
    }

    public void setText(String text)
    {
      this.text = text;
    }
  }

  /**
   * One column of a link candidate, with its rectangle in unscaled canvas coordinates.
   */
  public class TextSegment
  {
    private String text;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public TextSegment(String text, float left, float top, float right, float bottom)
    {
      this.text = text;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public float getBottom()
    {
      return this.bottom;
    }

    public float getLeft()
    {
      return this.left;
    }

    public float getRight()
    {
      return this.right;
    }

    public String getText()
    {
      return this.text;
    }

    public float getTop()
    {
      return this.top;
    }
  }

  private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
  {
    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
    {
      return true;
    }

    /**
     * Rescales around the current pan and clamps the pan to the enlarged content; factors below
     * 0.01 are ignored.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector)
    {
      if (scaleGestureDetector.getScaleFactor() < 0.01)
      {
        return false;
      }

      float oldScale = scale;
      // The new scale stays within minScale..maxScale.
      scale = Math.min(Math.max(scale * scaleGestureDetector.getScaleFactor(), minScale), maxScale);

      if (scale > 1.0f)
      {
        // The pan grows with the zoom: 100 at scale 1.0 becomes 150 at 1.5.
        translateX = translateX * (scale / oldScale);

        // The pan stays in 0..(scale - 1) * width; width 1000 at scale 1.5 allows 0..500, and
        // hitting a limit drops the pan anchor.
        if (translateX > (scale - 1.0f) * systemDisplay.getWidth())
        {
          translateX = (scale - 1.0f) * systemDisplay.getWidth();
          lastScrollX = 0.0f;
        }
        else if (translateX < 0.0f)
        {
          translateX = 0.0f;
          lastScrollX = 0.0f;
        }

        translateY = translateY * (scale / oldScale);

        if (translateY > (scale - 1.0f) * systemDisplay.getHeight())
        {
          translateY = (scale - 1.0f) * systemDisplay.getHeight();
          lastScrollY = 0.0f;
        }
        else if (translateY < 0.0f)
        {
          translateY = 0.0f;
          lastScrollY = 0.0f;
        }
      }
      else if (Math.abs(scale - 1.0f) < 1e-09)
      {
        // Back at scale 1 the pan and anchors return to 0.
        translateX = 0.0f;
        translateY = 0.0f;
        lastScrollX = 0.0f;
        lastScrollY = 0.0f;
      }
      else
      {
        return true;
      }

      // windowMap has to be set by now, as it is used without a null check.
      windowMap.setTranslateX(translateX);
      windowMap.setTranslateY(translateY);
      return true;
    }

    /**
     * Applies the gesture's last factor once more; the first end of a gesture only records the
     * scale, and later ends rescale the pan by scale / lastScale.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
    {
      scale = Math.min(Math.max(scale * scaleGestureDetector.getScaleFactor(), minScale), maxScale);

      // lastScale is 0 after each finger lift, so the first end of a gesture only records it.
      if (Math.abs(lastScale) < 1e-09)
      {
        lastScale = scale;
      }
      else
      {
        translateX = translateX * (scale / lastScale);

        if (translateX > (scale - 1.0f) * systemDisplay.getWidth())
        {
          translateX = (scale - 1.0f) * systemDisplay.getWidth();
          lastScrollX = 0.0f;
        }
        else if (translateX < 0.0f)
        {
          translateX = 0.0f;
          lastScrollX = 0.0f;
        }

        translateY = translateY * (scale / lastScale);

        if (translateY > (scale - 1.0f) * systemDisplay.getHeight())
        {
          translateY = (scale - 1.0f) * systemDisplay.getHeight();
          lastScrollY = 0.0f;
        }
        else if (translateY < 0.0f)
        {
          translateY = 0.0f;
          lastScrollY = 0.0f;
        }

        windowMap.setTranslateX(translateX);
        windowMap.setTranslateY(translateY);
      }
    }
  }

  /**
   * One-finger pan, two-finger zoom and the long press that toggles selection mode.
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
      if (systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
      {
        // Connected single taps are queued again here, in addition to the copy the touch listener
        // queued.
        if (getState() == 1)
        {
          motionEvents.add(systemIme.new TouchInfo(event));
        }
      }

      return true;
    }

    /**
     * Long press toggles editing mode, but only with text selection on and the IME in mode 2.
     */
    @Override
    public void onLongPress(MotionEvent event)
    {
      super.onLongPress(event);

      if (systemDisplay.getSystemMenu().getMenuConfig().textSelection.equals("1"))
      {
        if (systemIme.getMode() == 2)
        {
          editing = !editing;

          // Entering editing sets both selection points to the press and leaves both indexes for
          // onDraw to resolve.
          if (editing)
          {
            selectedText = new StringBuilder();
            selectStartX = event.getX();
            selectStartY = event.getY();
            selectEndX = selectStartX;
            selectEndY = selectStartY;
            selectStart = -1;
            selectEnd = -1;
            // The pan is cleared, while onDraw skips zoom and pan anyway in editing mode.
            translateX = 0.0f;
            translateY = 0.0f;
            lastScrollX = 0.0f;
            lastScrollY = 0.0f;
          }
        }
      }
    }

    /**
     * Moves the pan from positions of e2, not from the detector's distances; those parameters are
     * overwritten.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
      int e1PointerCount = 0;
      int e2PointerCount = 0;

      if (systemDisplay.getSystemMenu().getMenuConfig().touchControl.equals("1"))
      {
        if (e1 != null)
        {
          e1PointerCount = e1.getPointerCount();
        }

        if (e2 != null)
        {
          e2PointerCount = e2.getPointerCount();
        }

        // Two pointers in the current event drive the zoom and update the overview map's scale.
        if (e2PointerCount == 2)
        {
          if (!editing)
          {
            // Two fingers scale the window
            scaleDetector.onTouchEvent(e2);

            if (e2.getAction() == MotionEvent.ACTION_MOVE || e2.getAction() == MotionEvent.ACTION_DOWN)
            {
              windowMap.setScale(scale);
            }
          }
        }
        else if (e1PointerCount == 1)
        {
          // One finger moves the window
          if (!editing)
          {
            // One pointer at the start of the gesture pans, outside editing mode.
            if (e2.getAction() == MotionEvent.ACTION_MOVE || e2.getAction() == MotionEvent.ACTION_DOWN)
            {
              float positionX = e2.getX();
              float positionY = e2.getY();

              // Without an anchor on either axis the position is recorded and nothing moves on
              // this event.
              if (Math.abs(lastScrollX) < 1e-09 || Math.abs(lastScrollY) < 1e-09)
              {
                lastScrollX = Math.abs(lastScrollX) < 1e-09 ? positionX : lastScrollX;
                lastScrollY = Math.abs(lastScrollY) < 1e-09 ? positionY : lastScrollY;
              }
              else
              {
                distanceX = positionX - lastScrollX;
                distanceY = positionY - lastScrollY;
                // Finger movement is multiplied by the scale: 10 pixels at scale 2 add 20 to the
                // pan, which moves the content 20 pixels the other way.
                distanceX = distanceX * scale;
                distanceY = distanceY * scale;
                translateX += distanceX;
                translateY += distanceY;

                // Horizontal pan is clamped like the zoom limits; a clamp drops the anchor so the
                // next move re-anchors.
                if (translateX > (scale - 1.0f) * systemDisplay.getWidth())
                {
                  translateX = (scale - 1.0f) * systemDisplay.getWidth();
                  lastScrollX = 0.0f;
                }
                else if (translateX < 0.0f)
                {
                  translateX = 0.0f;
                  lastScrollX = 0.0f;
                }
                else
                {
                  lastScrollX = positionX;
                }

                // Vertical pan may go 0.75 view heights further than the zoom allows: height 800
                // at scale 1 allows 0..600.
                if (translateY > (scale - 1.0) * systemDisplay.getHeight() + systemDisplay.getHeight() * 0.75f)
                {
                  translateY = (scale - 1.0f) * systemDisplay.getHeight() + systemDisplay.getHeight() * 0.75f;
                  lastScrollY = 0.0f;
                }
                else if (translateY < 0.0f)
                {
                  translateY = 0.0f;
                  lastScrollY = 0.0f;
                }
                else
                {
                  lastScrollY = positionY;
                }

                // The overview map follows every applied pan step.
                windowMap.setTranslateX(translateX);
                windowMap.setTranslateY(translateY);
              }
            }
            else if (e2.getAction() == MotionEvent.ACTION_UP)
            {
              // Lifting the finger drops both anchors.
              lastScrollX = 0.0f;
              lastScrollY = 0.0f;
            }
          }
        }
      }

      return true;
    }
  }
}
