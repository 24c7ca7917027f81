/*
 * Draws an on-screen pinyin keyboard with a candidate word bar, and turns touches on it into text
 * for either a window's settings dialog or a terminal connection. The constructor loads scaled
 * images from assets, parses a key layout string into rows of KeyButton objects, and reads
 * user-defined pinyin pairs. The touch listener only filters and queues touches. onDraw handles
 * the head of that queue, updating held keys, modifiers, the pinyin buffer and the candidate page,
 * then paints everything. handleButton applies one key: it composes pinyin, appends to the word
 * buffer, edits the dialog field or writes bytes to the terminal stream.
 */
package tw.wellania.bbsclientfree.view.browse;

import android.content.SharedPreferences;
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
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import common.graphics.image.color.filter.util.ColorFilterHelper;
import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.MainView.WindowData.ImeConfig.PinyinConfig;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.browse.ImeView.KeyButton;
import tw.wellania.bbsclientfree.view.browse.ImeView.TouchInfo;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.main.system.table.SystemTable.PinyinTable;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;
import tw.wellania.bbsclientfree.view.main.system.window.setting.WindowSetting;

public class PinyinKeyboardView extends View {
   // Fields
   private Rect normalDstRect;
   /**
    * Source rects in the pressed images, one per entry of listPressButton and in the same order.
    * handleButton appends here when addSrcRect is true, and onDraw reads this list by the same
    * index as the button list, so the two must grow and shrink together.
    */
   private List<Rect> listPressSrcRect;
   /**
    * Screen rects for the held keys, appended by handleButton alongside listPressSrcRect and read
    * by onDraw at the same index as listPressButton.
    */
   private List<Rect> listPressDstRect;
   /**
    * Copies of the keys currently held. onDraw adds a copy on each new press or slide onto a key,
    * clears and restores focus on moves, and draws every focused entry. Key-repeat counters and
    * states live on these copies, not on the layout buttons in buttonsByRow.
    */
   private List<KeyButton> listPressButton;
   /**
    * Half-width keyboard image, drawn over normalDstRect in mode 9 when shift and caps lock are
    * both off or both on.
    */
   private Bitmap baseKeyboardBitmap;
   
   /**
    * Pressed-key image for mode 9 without the shifted look. It is also the one image used for held
    * ctrl, shift and alt keys in every mode.
    */
   private Bitmap pressedBitmap;
   /**
    * Shifted keyboard image for mode 9, chosen when exactly one of shift and caps lock is on.
    */
   private Bitmap shiftKeyboardBitmap;
   private Bitmap pressedShiftBitmap;
   /**
    * Fullwidth keyboard image for mode 8, chosen when shift and caps lock agree.
    */
   private Bitmap fullwidthBitmap;
   private Bitmap fullwidthShiftBitmap;
   private Bitmap pressedFullwidthBitmap;
   private Bitmap pressedFullwidthShiftBitmap;
   /**
    * Width mode. Only 9 and 8 are acted on: 9 picks the half-width images and the key and keyShift
    * strings, 8 picks the fullwidth images and the key2 and keyShift2 strings. The row 4, column 3
    * key swaps between the two. With any other value no keyboard image is drawn and direct typing
    * returns without a key.
    */
   private int flagFullwidthHalfwidth;
   
   /**
    * Background of the opened candidate panel, drawn over wordSpreadDstRect only while spread is
    * true and candidates exist.
    */
   private Bitmap wordSpreadBitmap;
   /**
    * Screen rect of the opened panel: same top as the word bar, three and a half bar heights tall.
    */
   private Rect wordSpreadDstRect;
   /**
    * Candidate page counted in rows of seven. The closed bar shows words from index * 7, and the
    * opened panel shows seven rows from there. It returns to 0 when a word is chosen, when the
    * panel is opened from column 8, and when it is closed from column 7.
    */
   private int bufferPinyinWordIndex;
   /**
    * True while the seven-row candidate panel is open. It widens the candidate area the listener
    * filters, changes bar hit tests to a grid, stops moves from changing held keys, and keeps
    * pointer-up from releasing them.
    */
   private boolean spread;
   /**
    * Screen size of one key unit in keyboard design space. Design space is 800 wide, and the
    * keyboard is 220 tall below a 260 offset. Both are passed through systemView.scaleX/scaleY
    * before drawing or hit testing.
    */
   private float unitX;
   /**
    * Vertical counterpart of unitX: 80 design units times 220 over the keyboard image height.
    * Example: an image 440 pixels tall gives 220 / 440 * 80 = 40.
    */
   private float unitY;
   /**
    * Left margin before key column 0: 10 design units times 800 over the image width, so an
    * 800-pixel-wide image gives exactly 10.
    */
   private float alignX;
   /**
    * Margin added after the 260 offset before key row 0, scaled by the image height like unitY.
    */
   private float alignY;
   /**
    * Background of the one-row word bar, drawn while pinyin keys or word text are pending.
    */
   private Bitmap wordBitmap;
   /**
    * Screen rect of the word bar. Its top is the reference for every candidate hit test and text
    * baseline, and its right edge limits how much of bufferWord is kept.
    */
   private Rect wordDstRect;
   /**
    * Text typed or chosen but not yet sent. Enter moves it into the dialog field or to the
    * terminal; onDraw cuts it in place to what fits in the bar.
    */
   private StringBuilder bufferWord;
   /**
    * Candidates for the current pinyin keys, one per code point, taken from mapUserDefined or else
    * from pinyinTable; empty when the keys form only a prefix.
    */
   private StringBuilder bufferPinyinWord;
   /**
    * Set when a word is chosen in the opened panel; the next pointer up then closes the panel and
    * clears this flag.
    */
   private boolean wordCommitted;
   
   /**
    * Touch snapshots queued by the listener. onDraw handles only the head entry per call and
    * removes it afterwards.
    */
   private List<TouchInfo> motionEvents;
   /**
    * Keys whose area the listener leaves unconsumed for every action, down and up included.
    */
   private List<KeyButton> listHighlightButton;
   /**
    * Numbers of pressed keys, appended in the same step that adds a copy to listPressButton.
    */
   private List<Integer> listPressNo;
   /**
    * Reassigned in onDraw to the press lists themselves, not to copies, so drawing always sees the
    * current held keys and rects.
    */
   private List<Rect> drawSrcRects;
   private List<Rect> drawDstRects;
   private List<KeyButton> drawButtons;
   /**
    * Paint from the IME text's border paint. onDraw sets its colour filter before drawing and uses
    * it for every bitmap here.
    */
   private Paint bitmapPaint;
   /**
    * Measures and draws pinyin keys, candidates and word text; the width checks that decide
    * whether a chosen word fits also use it.
    */
   private Paint imeTextPaint;
   /**
    * Held-shift flag. The press scan in onDraw and the terminal shift key set it, releasing a
    * shift key clears it, and it combines with capslock to pick key strings and images. While set,
    * held keys do not repeat.
    */
   private boolean shift;
   /**
    * Held-ctrl flag. With dialog items 31 or 32 it turns a letter into the code point from
    * letterToIndex. While set, held keys do not repeat.
    */
   private boolean ctrl;
   /**
    * Set while the row 4, column 4.5 key is held. Releasing that key while this is still set
    * switches to input method 0.
    */
   private boolean altLeft;
   /**
    * Set while the row 4, column 10.5 key is held. Releasing it while this is still set switches
    * to input method 3.
    */
   private boolean altRight;
   /**
    * Asset specs, layout and preference name this view was built with; the preference methods read
    * preferencesName from it.
    */
   private PinyinConfig pinyinConfig;
   /**
    * Lookup from a string of joined alphanumeric keys to candidate words; hasPrefix decides
    * whether an unmatched string may still grow.
    */
   private PinyinTable pinyinTable;
   /**
    * Toggled by the row 2, column 0 key. Together with shift it picks the shifted image and key
    * strings, so shift with caps lock on types the plain key.
    */
   private boolean capslock;
   /**
    * Copies of the keys in the pinyin being composed, in press order. Their alphanumeric keys
    * joined form the lookup string. While it is non-empty, most editing and arrow keys do nothing
    * and the bar shows candidates.
    */
   private List<KeyButton> bufferPinyin;
   /**
    * Candidate orders learned from choices, keyed by joined alphanumeric keys. A choice stores its
    * word first and the rest in their old order, and every lookup checks this map before
    * pinyinTable.
    */
   private Map<String, String> mapUserDefined;

   /**
    * Layout keys grouped by row, row r at index (int)(row + 0.1). Hit tests find the row by
    * reading the first key of each list, so every row list must be non-empty before touches
    * arrive.
    */
   private List<List<KeyButton>> buttonsByRow;
   /**
    * Reader over the user-defined asset, used only in the constructor and closed there after the
    * last line is read.
    */
   private BufferedReader userDefinedReader;
   /**
    * Pinyin and word pairs from the user-defined asset, in file order.
    */
   private List<Pair<String, String>> userDefinedPairs;

   private int flagPinyinPinyinSymbol;

   /**
    * Host view supplying the activity, assets and menu config. Its language value "0" picks the
    * English status messages and "1" the Chinese ones; any other value shows none.
    */
   private MainView viewHost;

   /**
    * Source of the scale functions, screen bounds, current window and error state. Each asset step
    * in the constructor checks isError first.
    */
   private SystemView systemView;

   /**
    * Outer IME that owns the KeyButton and TouchInfo inner classes; new instances are created
    * through it, and it handles switching to another input method.
    */
   private ImeView systemIME;

   /**
    * Shows the short mode messages, always with the arguments 0 and 30 here.
    */
   private SystemMessage systemMessage;

   /**
    * When true the word bar shows the enter mark after the word text.
    */
   private boolean curDraw;
   
   /**
    * Prefix for every error message this view reports through systemView.setErrorMsg.
    */
   private String errorPrefix = "[Main.System.IME.Pinyin]";
   
   // Constructors
   public PinyinKeyboardView(MainView host, PinyinConfig config) {
      // Every bitmap, rect and layout value below is computed from the system view and its scale
      // functions, so the session's system view must exist before this view is built.
      super(host.getActivity().getApplicationContext());
      this.viewHost = host;
      this.systemView = host.getActivity().getSession().getSystemView();
      this.systemMessage = this.systemView.getSystemMessage();
      this.systemIME = this.systemView.getSystemIME();
      this.pinyinConfig = config;
      this.pinyinTable = this.systemView.getSystemTable().getPinyinTable();
      this.imeTextPaint = this.systemIME.getImeText().getTextPaint();
      this.bitmapPaint = this.systemIME.getImeText().getBorderPaint();
      this.motionEvents = new ArrayList<>();
      this.listPressSrcRect = new ArrayList<>();
      this.listPressDstRect = new ArrayList<>();
      this.listPressNo = new ArrayList<>();
      this.listPressButton = new ArrayList<>();
      this.listHighlightButton = new ArrayList<>();
      this.drawSrcRects = new ArrayList<>();
      this.drawDstRects = new ArrayList<>();
      this.drawButtons = new ArrayList<>();
      this.bufferPinyin = new ArrayList<>();
      this.bufferPinyinWord = new StringBuilder();
      this.bufferWord = new StringBuilder();
      this.bufferPinyinWordIndex = 0;
      this.mapUserDefined = new HashMap<>();
      this.capslock = false;
      this.ctrl = false;
      this.shift = false;
      this.altLeft = false;
      this.altRight = false;
      this.spread = false;
      this.curDraw = false;
      this.wordCommitted = false;
      // Starts in mode 9, the half-width key strings and images.
      this.flagFullwidthHalfwidth = 9;
      // Each asset step runs only while the system view reports no error. The first failure reports
      // its message and skips every later step, leaving those bitmaps and rects null.
      if (!this.systemView.isError()) {
         try {
            // Each image spec is "file:width:height". The bitmap is decoded from the assets and
            // scaled to exactly width by height pixels. A missing token, a non-number or a missing
            // file throws, and the catch below reports it.
            StringTokenizer tokenizer = new StringTokenizer(config.keyboardImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.baseKeyboardBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
            int left = this.systemView.getLeft();
            int bottom = this.systemView.getBottom();
            int right = this.systemView.getRight();
            // The keyboard is 220 design units tall and starts at the system view's bottom edge.
            int normalBottom = this.systemView.getBottom() + this.systemView.scaleY(220.0F);
            this.normalDstRect = new Rect(left, bottom, right, normalBottom);
            // Ratios map image pixels to design units. An 800 by 220 image gives ratios of 1, so
            // keys are 80 units with a 10-unit margin. A 1600 by 440 image gives 0.5, so unitX and
            // unitY are 40 and both aligns are 5.
            float ratioY = 220.0F / height;
            this.alignY = ratioY * 10.0F;
            float ratioX = 800.0F / width;
            this.alignX = ratioX * 10.0F;
            this.unitY = ratioY * 80.0F;
            this.unitX = ratioX * 80.0F;

            // The word bar image's height, converted to design units through ratioY, sets how tall
            // the bar is; its width is stretched to the system view's width.
            tokenizer = new StringTokenizer(config.wordImage, ":");
            fileName = tokenizer.nextToken();
            int wordWidth = Integer.parseInt(tokenizer.nextToken());
            int wordHeight = Integer.parseInt(tokenizer.nextToken());
            stream = host.getActivity().getAssets().open(fileName);
            this.wordBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), wordWidth, wordHeight, true);
            stream.close();
            int wordLeft = this.systemView.getLeft();
            // keyboardTop is the system view's bottom minus the scaled keyboard height, and the
            // bar sits directly above it. Example: with scaleY(220) = 440 and a scaled bar height
            // of 80 pixels, the bar spans bottom - 520 to bottom - 440.
            int keyboardTop = this.systemView.getBottom() - this.systemView.scaleY(220.0F);
            float scaledWordHeight = wordHeight * ratioY;
            int wordTop = keyboardTop - this.systemView.scaleY(scaledWordHeight);
            int wordRight = this.systemView.getRight();
            int wordBottom = this.systemView.getBottom() - this.systemView.scaleY(220.0F);
            this.wordDstRect = new Rect(wordLeft, wordTop, wordRight, wordBottom);

            tokenizer = new StringTokenizer(config.wordSpreadImage, ":");
            fileName = tokenizer.nextToken();
            int spreadWidth = Integer.parseInt(tokenizer.nextToken());
            int spreadHeight = Integer.parseInt(tokenizer.nextToken());
            stream = host.getActivity().getAssets().open(fileName);
            this.wordSpreadBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), spreadWidth, spreadHeight, true);
            stream.close();
            int spreadLeft = this.systemView.getLeft();
            // The opened panel starts at the bar top and is three and a half bar heights tall, h *
            // 7 / 2. This matches seven candidate rows drawn half a bar height apart. Example: an
            // 80-pixel bar gives a 280-pixel panel.
            int spreadTop = this.systemView.getBottom() - this.systemView.scaleY(220.0F)
                  - this.systemView.scaleY(scaledWordHeight);
            int spreadRight = this.systemView.getRight();
            int spreadBottom = this.systemView.getBottom() - this.systemView.scaleY(220.0F)
                  - this.systemView.scaleY(scaledWordHeight)
                  + this.systemView.scaleY(scaledWordHeight) * 7 / 2;
            this.wordSpreadDstRect = new Rect(spreadLeft, spreadTop, spreadRight, spreadBottom);
         } catch (Exception e) {
            // Reports the line number of the top stack frame and the exception message under
            // errorPrefix. The later guarded steps then see isError and are skipped.
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      if (!this.systemView.isError()) {
         try {
            // handleButton takes source rects from this image on a grid of 80-pixel cells after a
            // 10-pixel margin, so the scaled size given here decides which part of it each key
            // shows.
            StringTokenizer tokenizer = new StringTokenizer(config.pressedImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.pressedBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      if (!this.systemView.isError()) {
         try {
            // Shifted keyboard image for mode 9.
            StringTokenizer tokenizer = new StringTokenizer(config.shiftKeyboardImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.shiftKeyboardBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      if (!this.systemView.isError()) {
         try {
            StringTokenizer tokenizer = new StringTokenizer(config.pressedShiftImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.pressedShiftBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      if (!this.systemView.isError()) {
         try {
            // Fullwidth keyboard image for mode 8.
            StringTokenizer tokenizer = new StringTokenizer(config.fullwidthImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.fullwidthBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      if (!this.systemView.isError()) {
         try {
            StringTokenizer tokenizer = new StringTokenizer(config.pressedFullwidthImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.pressedFullwidthBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      if (!this.systemView.isError()) {
         try {
            StringTokenizer tokenizer = new StringTokenizer(config.fullwidthShiftImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.fullwidthShiftBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      if (!this.systemView.isError()) {
         try {
            StringTokenizer tokenizer = new StringTokenizer(config.pressedFullwidthShiftImage, ":");
            String fileName = tokenizer.nextToken();
            int width = Integer.parseInt(tokenizer.nextToken());
            int height = Integer.parseInt(tokenizer.nextToken());
            InputStream stream = host.getActivity().getAssets().open(fileName);
            this.pressedFullwidthShiftBitmap =
                  Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), width, height, true);
            stream.close();
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      this.systemView.isError();
      if (!this.systemView.isError()) {
         try {
            // Layout parse: a state machine over config.keyLayout with one state per field. A
            // colon ends each field, and '-' ends the width field and the entry.
            this.buttonsByRow = new ArrayList<>();
            // layout entries: type:key:key2:keyShift:keyShift2:alphanumeric:row:column:width-
            String layout = config.keyLayout;
            StringBuilder keyBuilder = null;
            StringBuilder key2Builder = null;
            StringBuilder keyShiftBuilder = null;
            StringBuilder keyShift2Builder = null;
            StringBuilder alphanumericBuilder = null;
            int state = 0;
            int decimal = 0;
            float row = 0.0F;
            float rowScale = 0.0F;
            float column = 0.0F;
            float columnScale = 0.0F;
            float width = 0.0F;
            float widthScale = 0.0F;
            // Buttons are numbered from 1 in layout order; buttonType goes back to '@' after each
            // entry.
            int buttonNo = 1;
            char buttonType = '@';
            // Characters are read one at a time. An entry that has not reached its '-' when the
            // string ends is dropped.
            for (int index = 0; index < layout.length(); index++) {
               switch (state) {
               // State 0 keeps the last character before the first colon as the type, so a longer
               // type field leaves only its final character.
               case 0:
                  if (layout.charAt(index) != ':') {
                     buttonType = layout.charAt(index);
                     break;
                  }
                  state++;
                  key2Builder = new StringBuilder();
                  keyShiftBuilder = new StringBuilder();
                  keyShift2Builder = new StringBuilder();
                  alphanumericBuilder = new StringBuilder();
                  keyBuilder = new StringBuilder();
                  break;
               case 1:
                  if (layout.charAt(index) != ':') {
                     keyBuilder.append(layout.charAt(index));
                  } else {
                     state++;
                  }
                  break;
               case 2:
                  if (layout.charAt(index) != ':') {
                     key2Builder.append(layout.charAt(index));
                  } else {
                     state++;
                  }
                  break;
               case 3:
                  // a colon enclosed by colons is the key itself
                  if (layout.charAt(index) != ':'
                        || layout.charAt(index - 1) == ':' && layout.charAt(index + 1) == ':') {
                     // Example: "t:;:;:::x:" reads key ";" and key2 ";". At the first colon of the
                     // run of three, both neighbours are colons, so ":" becomes keyShift. The next
                     // colon, followed by 'x', ends the field, leaving keyShift2 as "x".
                     keyShiftBuilder.append(layout.charAt(index));
                  } else {
                     state++;
                  }
                  break;
               case 4:
                  if (layout.charAt(index) != ':') {
                     keyShift2Builder.append(layout.charAt(index));
                  } else {
                     state++;
                  }
                  break;
               // The alphanumeric field uses the same rule, so a lone colon can be its key. The
               // rule reads index + 1, so such a colon must not be the layout's last character.
               case 5:
                  if (layout.charAt(index) != ':'
                        || layout.charAt(index - 1) == ':' && layout.charAt(index + 1) == ':') {
                     alphanumericBuilder.append(layout.charAt(index));
                  } else {
                     state++;
                  }
                  break;
               // Row, column and width are parsed by hand as decimals. Digits before '.'
               // accumulate as value * 10 + digit; digits after add digit * scale, with scale
               // starting at 0.1 and shrinking tenfold. Example: "3.5" gives 3, then 3 + 5 * 0.1 =
               // 3.5.
               case 6:
                  if (layout.charAt(index) != ':') {
                     if (layout.charAt(index) == '.') {
                        decimal = 1;
                        rowScale = 0.1F;
                     } else if (decimal == 0) {
                        row = row * 10.0F + (layout.charAt(index) - 48);
                     } else {
                        row += (layout.charAt(index) - 48) * rowScale;
                        rowScale /= 10.0F;
                     }
                  } else {
                     // decimal goes back to 0 at each field end; the fraction scale is set again
                     // by the next '.'.
                     state++;
                     decimal = 0;
                  }
                  break;
               case 7:
                  if (layout.charAt(index) != ':') {
                     if (layout.charAt(index) == '.') {
                        decimal = 1;
                        columnScale = 0.1F;
                     } else if (decimal == 0) {
                        column = column * 10.0F + (layout.charAt(index) - 48);
                     } else {
                        column += (layout.charAt(index) - 48) * columnScale;
                        columnScale /= 10.0F;
                     }
                  } else {
                     state++;
                     decimal = 0;
                  }
                  break;
               // The width field ends at '-' rather than a colon, which completes the entry; a
               // colon inside it is skipped.
               case 8:
                  if (layout.charAt(index) == '-') {
                     state++;
                     decimal = 0;
                  } else if (layout.charAt(index) != ':') {
                     if (layout.charAt(index) == '.') {
                        decimal = 1;
                        widthScale = 0.1F;
                     } else if (decimal == 0) {
                        width = width * 10.0F + (layout.charAt(index) - 48);
                     } else {
                        width += (layout.charAt(index) - 48) * widthScale;
                        widthScale /= 10.0F;
                     }
                  }
                  break;
               default:
                  break;
               }

               // State 9 means a whole entry was read. The button takes unitX, alignX, unitY and
               // alignY as computed above, so the keyboard image spec must have parsed first.
               if (state == 9) {
                  KeyButton button =
                        this.systemIME.new KeyButton(this.viewHost, buttonNo, buttonType,
                              keyBuilder.toString(), key2Builder.toString(), keyShiftBuilder.toString(),
                              keyShift2Builder.toString(), alphanumericBuilder.toString(), "", "",
                              column, row, width, this.unitX, this.alignX, this.unitY, this.alignY);

                  // Grows the row list until index row exists, so rows may appear in any order; a
                  // row number that is skipped stays as an empty list.
                  while (this.buttonsByRow.size() <= row) {
                     this.buttonsByRow.add(new ArrayList<>());
                  }

                  // The row index is the parsed row plus 0.1, truncated. Example: a row of 3.95
                  // lands in list 4, and a row of 3.5 in list 3.
                  this.buttonsByRow.get((int) (row + 0.1F)).add(button);
                  buttonNo++;
                  key2Builder = null;
                  keyShiftBuilder = null;
                  keyShift2Builder = null;
                  alphanumericBuilder = null;
                  buttonType = '@';
                  state = 0;
                  // Row, column and width return to 0 because each digit is added onto the
                  // previous value.
                  row = 0.0F;
                  column = 0.0F;
                  width = 0.0F;
               }
            }
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
         }
      }

      // This step runs even after an earlier step failed. Each line is "pinyin=words". Reading
      // stops at the end or at the first empty line. A line without a second token throws, and the
      // pairs read before it are kept.
      try {
         InputStream stream =
               host.getActivity().getAssets().open(config.userDefinedAsset);
         InputStreamReader reader = new InputStreamReader(stream);
         this.userDefinedReader = new BufferedReader(reader);
         this.userDefinedPairs = new ArrayList<>();

         while (true) {
            String line = this.userDefinedReader.readLine();
            if (line == null || line.length() == 0) {
               break;
            }

            StringTokenizer tokenizer = new StringTokenizer(line, "=");
            String pinyin = tokenizer.nextToken();
            String words = tokenizer.nextToken();
            this.userDefinedPairs.add(new Pair<>(pinyin, words));
         }
         this.userDefinedReader.close();
      } catch (Exception e) {
         this.systemView.setErrorMsg(errorPrefix +
               e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
      }

      // The listener decides only whether a touch is consumed; every consumed touch is queued for
      // onDraw.
      this.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            // event information, touch screen position
            int pointerIndex = event.getActionIndex();
            float y = event.getY(pointerIndex);
            float x = event.getX(pointerIndex);
            // A move over the key at row 4, index 3 is not consumed, so it is never
            // queued and never changes the pressed keys.
            KeyButton button =
                  PinyinKeyboardView.this.buttonsByRow.get(4)
                        .get(3);
            if (x >= PinyinKeyboardView.this.systemView.scaleX(
                  PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * button.getXpos()) &&
                  x < PinyinKeyboardView.this.systemView.scaleX(
                        PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * (button.getXpos() + button.getWidthF())) &&
                  y >= PinyinKeyboardView.this.systemView.scaleY(
                        PinyinKeyboardView.this.alignY + 260.0F + PinyinKeyboardView.this.unitY * button.getYpos()) &&
                  y < PinyinKeyboardView.this.systemView.scaleY(
                        PinyinKeyboardView.this.alignY + 260.0F + PinyinKeyboardView.this.unitY * (button.getYpos() + 1.0F)) &&
                  event.getAction() == MotionEvent.ACTION_MOVE) {
               return false;
            }

            // The key at row list 4, index 5 gets the same treatment: moves over it are not
            // consumed.
            button =
                  PinyinKeyboardView.this.buttonsByRow.get(4)
                        .get(5);
            if (x >= PinyinKeyboardView.this.systemView.scaleX(
                  PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * button.getXpos()) &&
                        x < PinyinKeyboardView.this.systemView.scaleX(
                              PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * (button.getXpos() + button.getWidthF())) &&
                        y >= PinyinKeyboardView.this.systemView.scaleY(
                              PinyinKeyboardView.this.alignY + 260.0F + PinyinKeyboardView.this.unitY * button.getYpos()) &&
                        y < PinyinKeyboardView.this.systemView.scaleY(
                              PinyinKeyboardView.this.alignY + 260.0F + PinyinKeyboardView.this.unitY * (button.getYpos() + 1.0F)) &&
                        event.getAction() == MotionEvent.ACTION_MOVE) {
               return false;
            }

            // Any action over a key in listHighlightButton is left unconsumed.
            for (int i = 0; i < PinyinKeyboardView.this.listHighlightButton
                  .size(); ++i) {
               button =
                     PinyinKeyboardView.this.listHighlightButton
                           .get(i);
               if (x >= PinyinKeyboardView.this.systemView.scaleX(
                     PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * button.getXpos()) &&
                     x < PinyinKeyboardView.this.systemView.scaleX(
                           PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * (button.getXpos() + button.getWidthF())) &&
                     y >= PinyinKeyboardView.this.systemView.scaleY(
                           PinyinKeyboardView.this.alignY + 260.0F + PinyinKeyboardView.this.unitY * button.getYpos()) &&
                     y < PinyinKeyboardView.this.systemView.scaleY(
                           PinyinKeyboardView.this.alignY + 260.0F + PinyinKeyboardView.this.unitY * (button.getYpos() + 1.0F))) {
                  return false;
               }
            }

            // While pinyin keys are pending, touches on candidate columns 9 to 16 of the bar are
            // consumed only on a down or pointer down, so a candidate is handled once per tap.
            // With the panel open the area is seven unit rows tall instead of one.
            if (PinyinKeyboardView.this.bufferPinyin.size() > 0) {
               if (PinyinKeyboardView.this.spread) {
                  if (x >= PinyinKeyboardView.this.systemView.scaleX(
                        PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * 9.0F) &&
                        x < PinyinKeyboardView.this.systemView.scaleX(
                              PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * 16.0F) &&
                        y >= PinyinKeyboardView.this.wordDstRect.top &&
                        y < (
                              PinyinKeyboardView.this.wordDstRect.top +
                   PinyinKeyboardView.this.systemView.scaleY(
                                    PinyinKeyboardView.this.unitY * 7.0F)
                              ) &&
                              event.getAction() != MotionEvent.ACTION_DOWN &&
                              event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
                     return false;
                  }
               } else if (x >= PinyinKeyboardView.this.systemView.scaleX(
                  PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * 9.0F) &&
                  x < PinyinKeyboardView.this.systemView.scaleX(
                     PinyinKeyboardView.this.alignX + PinyinKeyboardView.this.unitX * 16.0F) &&
                  y >= PinyinKeyboardView.this.wordDstRect.top &&
                  y < (
                     PinyinKeyboardView.this.wordDstRect.top +
                     PinyinKeyboardView.this.systemView.scaleY(
                                    PinyinKeyboardView.this.unitY)
               ) && event.getAction() != MotionEvent.ACTION_DOWN && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
                  return false;
               }
            }

            // Consumed touches are copied into a TouchInfo and queued. Nothing is handled here.
            // onDraw handles the queue later.
            PinyinKeyboardView.this.motionEvents.add(
                  PinyinKeyboardView.this.systemIME.new TouchInfo(event));
            return true;
         }
      });
   }

   // Methods---------------------
   public Map<String, ?> getUserDefinedTable() {
      return this.getContext()
            .getSharedPreferences(this.pinyinConfig.preferencesName, 0).getAll();
   }

   /**
    * Writes each entry as a string under the same preferences name, casting every value to String,
    * so a value of another type throws ClassCastException before commit. Keys missing from table
    * keep their stored values.
    */
   public void saveUserDefinedTable(Map<String, ?> table) {
      SharedPreferences.Editor editor =
            this.getContext()
                  .getSharedPreferences(this.pinyinConfig.preferencesName, 0).edit();
      for (Map.Entry<String, ?> entry : table.entrySet()) {
         editor.putString(entry.getKey(), (String) entry.getValue());
      }

      editor.commit();
   }

   //------- Method of Draw ------
   @Override
   protected void onDraw(Canvas canvas) {
      // Motion Event
      if (this.motionEvents != null && this.motionEvents.size() > 0) {
         // First Motion Event in Queue
         TouchInfo firstEvent = this.motionEvents.get(0);
         // Only the alt-key releases below use this window's type.
         TerminalView currentWindow = this.systemView.getCurrentWindow();

         // Get POINT count
         int pointerCount = firstEvent.getPointerCount();
         // Get POINT index
         int pointerIndex = firstEvent.getActionIndex();
         // Get event
         int actionMasked = firstEvent.getActionMasked();
         // Labeled blocks route the head event. A move is handled and leaves eventHandled. Up and
         // pointer up run the release code. Down, and pointer down through break pointerDown,
         // reach the press code after pointerDown. Any other action does nothing but is still
         // dequeued.
         eventHandled: {
            pointerDown: {
               if (actionMasked != MotionEvent.ACTION_DOWN) {
                  if (actionMasked != MotionEvent.ACTION_UP) {
                     if (actionMasked == MotionEvent.ACTION_MOVE) {
                        // While the panel is open, moves change nothing, so keys held before it
                        // opened stay held.
                        if (!this.spread) {
                           for (int i = 0; i < this.listPressButton.size(); i++) {
                              // Focus on every held key is cleared first and set again below only
                              // for keys still under a pointer; the loop after that releases the
                              // rest, so sliding off a key releases it.
                              this.listPressButton.get(i).setFocus(false);
                           }
                           // Only the first two pointers are tracked, here and in the press and
                           // release code.
                           if (pointerCount > 1) {
                              pointerCount = 2;
                           }
                           for (int i = 0; i < pointerCount; i++) {
                              float x = firstEvent.getXs().get(i);
                              float y = firstEvent.getYs().get(i);
                              boolean found = false;
                              // A pointer still inside a held key keeps that key. Only when none
                              // matches is a new key looked up, so a finger resting on a key does
                              // not press it again.
                              for (int b = 0; b < this.listPressButton.size(); b++) {
                                 KeyButton button = this.listPressButton.get(b);
                                 if (button.isActive() && x >= this.systemView.scaleX(this.alignX + this.unitX * button.getXpos())
                                       && x < this.systemView.scaleX(this.alignX + this.unitX * (button.getXpos() + button.getWidthF()))
                                       && y >= this.systemView.scaleY(this.alignY + 260.0F + this.unitY * button.getYpos())
                                       && y < this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (button.getYpos() + 1.0F))) {
                                    button.setFocus(true);
                                    found = true;
                                    break;
                                 }
                              }
                              if (!found) {
                                 // Finds the row whose first key's vertical band contains y, then
                                 // the active key in that row whose span contains x.
                                 for (int rowIndex = 0; rowIndex < this.buttonsByRow.size(); rowIndex++) {
                                    KeyButton first = this.buttonsByRow.get(rowIndex).get(0);
                                    if (y >= this.systemView.scaleY(this.alignY + 260.0F + this.unitY * first.getYpos())
                                          && y < this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (first.getYpos() + 1.0F))) {
                                       List<KeyButton> rowButtons = this.buttonsByRow.get(rowIndex);
                                       for (int columnIndex = 0; columnIndex < rowButtons.size(); columnIndex++) {
                                          KeyButton rowButton = this.buttonsByRow.get(rowIndex).get(columnIndex);
                                          if (rowButton.isActive() && x >= this.systemView.scaleX(this.alignX + this.unitX * rowButton.getXpos())
                                                && x < this.systemView.scaleX(this.alignX + this.unitX * (rowButton.getXpos() + rowButton.getWidthF()))
                                                && y >= this.systemView.scaleY(this.alignY + 260.0F + this.unitY * rowButton.getYpos())
                                                && y < this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (rowButton.getYpos() + 1.0F))) {
                                             // Sliding onto a key presses it at once. A copy is
                                             // held with state 1 and a zero counter, and
                                             // handleButton runs with both flags, recording its
                                             // rects and applying the key.
                                             KeyButton pressed = this.systemIME.new KeyButton(rowButton);
                                             pressed.setFocus(true);
                                             pressed.setState(1);
                                             pressed.setDelayCounter(0);
                                             this.listPressNo.add(new Integer(pressed.getNo()));
                                             this.listPressButton.add(pressed);
                                             this.handleButton(pressed, true, true);
                                             break;
                                          }
                                       }
                                       // Stops after the first row whose band contains y, even
                                       // when no key in it matched x.
                                       break;
                                    }
                                 }
                              }
                           }
                           // Releases held keys that lost focus. A released ctrl, shift or alt key
                           // clears its flag; the scan after event handling sets it again if
                           // another such key is still held. The index advances only past kept
                           // keys, since the entry at i is expected to be gone after
                           // removePressButton.
                           int i = 0;
                           while (i < this.listPressButton.size()) {
                              KeyButton buttonPress = this.listPressButton.get(i);
                              if (!buttonPress.isFocus()) {
                                 if (buttonPress.isWithin(4.0F, buttonPress.getYpos(), 0.0F) && buttonPress.isWithin(0.0F, buttonPress.getXpos(), buttonPress.getWidthF())
                                       || buttonPress.isWithin(4.0F, buttonPress.getYpos(), 0.0F) && buttonPress.isWithin(13.5F, buttonPress.getXpos(), buttonPress.getWidthF())) {
                                    this.ctrl = false;
                                 } else if (buttonPress.isWithin(3.0F, buttonPress.getYpos(), 0.0F) && buttonPress.isWithin(0.0F, buttonPress.getXpos(), buttonPress.getWidthF())
                                       || buttonPress.isWithin(3.0F, buttonPress.getYpos(), 0.0F) && buttonPress.isWithin(12.5F, buttonPress.getXpos(), buttonPress.getWidthF())) {
                                    this.shift = false;
                                 } else if (buttonPress.isWithin(4.0F, buttonPress.getYpos(), 0.0F)
                                       && buttonPress.isWithin(4.5F, buttonPress.getXpos(), buttonPress.getWidthF())) {
                                    this.altLeft = false;
                                 } else if (buttonPress.isWithin(4.0F, buttonPress.getYpos(), 0.0F)
                                       && buttonPress.isWithin(10.5F, buttonPress.getXpos(), buttonPress.getWidthF())) {
                                    this.altRight = false;
                                 }
                                 this.systemIME.removePressButton(buttonPress);
                                 continue;
                              }
                              i++;
                           }
                        }
                        break eventHandled;
                     }
                     if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                        break pointerDown;
                     }
                     if (actionMasked != MotionEvent.ACTION_POINTER_UP) {
                        break eventHandled;
                     }
                  }
                  // pointer up
                  if (this.spread) {
                     if (this.wordCommitted) {
                        this.spread = false;
                        this.wordCommitted = false;
                     }
                     break eventHandled;
                  }
                  if (pointerCount > 1) {
                     pointerCount = 2;
                  }
                  // Release: every held key in the row under the lifted pointer, if it is one of
                  // the first two, is released. Its column is not checked, because the x value is
                  // read but not used.
                  for (int i = 0; i < pointerCount; i++) {
                     if (i != pointerIndex) {
                        continue;
                     }
                     firstEvent.getXs().get(i);
                     float y = firstEvent.getYs().get(i);
                     int b = 0;
                     while (b < this.listPressButton.size()) {
                        KeyButton button = this.listPressButton.get(b);
                        if (y >= this.systemView.scaleY(this.alignY + 260.0F + this.unitY * button.getYpos())
                              && y < this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (button.getYpos() + 1.0F))) {
                           if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())
                                 || button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(13.5F, button.getXpos(), button.getWidthF())) {
                              this.ctrl = false;
                           } else if (button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())
                                 || button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(12.5F, button.getXpos(), button.getWidthF())) {
                              this.shift = false;
                           } else if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(4.5F, button.getXpos(), button.getWidthF())) {
                              // The left alt key switches input only if altLeft is still set at
                              // release. For window type 2 it resets the IME to method 0, draws it
                              // and shows the message, then carries on. For type 1 it does the
                              // same and returns from onDraw, skipping the dequeue and the drawing
                              // below. Other types only clear the flag.
                              if (this.altLeft) {
                                 this.altLeft = false;
                                 if (currentWindow.getType() != 2) {
                                    if (currentWindow.getType() == 1) {
                                       this.systemIME.reset();
                                       this.systemIME.setCurrentIME(0);
                                       this.systemIME.getAlphanumeric().draw(canvas);
                                       if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                          this.systemMessage.show("Alphanumeric", 0, 30);
                                       } else if (this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                          this.systemMessage.show("英數", 0, 30);
                                       }
                                       return;
                                    }
                                 } else {
                                    this.systemIME.reset();
                                    this.systemIME.setCurrentIME(0);
                                    this.systemIME.getAlphanumeric().draw(canvas);
                                    if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                       this.systemMessage.show("Alphanumeric", 0, 30);
                                    } else if (this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                       this.systemMessage.show("英數", 0, 30);
                                    }
                                 }
                              }
                           } else if (button.isWithin(4.0F, button.getYpos(), 0.0F)
                                 && button.isWithin(10.5F, button.getXpos(), button.getWidthF()) && this.altRight) {
                              // The right alt key does the same with method 3, after setting the
                              // kana flags to 3 and 5 and drawing that method.
                              this.altRight = false;
                              if (currentWindow.getType() != 2) {
                                 if (currentWindow.getType() == 1) {
                                    this.systemIME.reset();
                                    this.systemIME.setCurrentIME(3);
                                    this.systemIME.getKana().setFlagKanaKanji(3);
                                    this.systemIME.getKana().setFlagHiraKataKataHalf(5);
                                    this.systemIME.getKana().draw(canvas);
                                    if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                       this.systemMessage.show("Hiragana", 0, 30);
                                    } else if (this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                       this.systemMessage.show("平假名", 0, 30);
                                    }
                                    return;
                                 }
                              } else {
                                 this.systemIME.reset();
                                 this.systemIME.setCurrentIME(3);
                                 this.systemIME.getKana().setFlagKanaKanji(3);
                                 this.systemIME.getKana().setFlagHiraKataKataHalf(5);
                                 this.systemIME.getKana().draw(canvas);
                                 if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                    this.systemMessage.show("Hiragana", 0, 30);
                                 } else if (this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                    this.systemMessage.show("平假名", 0, 30);
                                 }
                              }
                           }
                           // removePressButton is called until it returns false. The index is not
                           // advanced, since the entry at b is expected to be removed.
                           while (this.systemIME.removePressButton(button)) {
                           }
                           continue;
                        }
                        b++;
                     }
                  }
                  break eventHandled;
               }
            }
            // pointer down
            if (this.spread) {
               if (this.bufferPinyin.size() > 0) {
                  float x = firstEvent.getXs().get(pointerIndex);
                  float y = firstEvent.getYs().get(pointerIndex);
                  // Column 7 of the bar closes the panel and returns to the first page.
                  if (x >= this.systemView.scaleX(this.alignX + this.unitX * 7.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 8.0F)
                        && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY)) {
                     this.spread = false;
                     this.bufferPinyinWordIndex = 0;
                     break eventHandled;
                  }
                  // Column 16 moves the panel up one row of seven, stopping at row 0.
                  if (x >= this.systemView.scaleX(this.alignX + this.unitX * 16.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 17.0F)
                        && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY)) {
                     if (this.bufferPinyinWordIndex - 1 >= 0) {
                        this.bufferPinyinWordIndex = this.bufferPinyinWordIndex - 1;
                     }
                     break eventHandled;
                  }
                  // Column 17 moves down one row only while words remain after the 49 shown.
                  // Example: 60 candidates at index 0 gives (0 + 7) * 7 = 49 < 60, so index
                  // becomes 1 and words 7 to 55 show. At index 1, 56 < 60 allows one more step; at
                  // index 2, 63 stops it.
                  if (x >= this.systemView.scaleX(this.alignX + this.unitX * 17.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 18.0F)
                        && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY)) {
                     int count = this.bufferPinyinWord.codePointCount(0, this.bufferPinyinWord.length());
                     if ((this.bufferPinyinWordIndex + 7) * 7 < count) {
                        this.bufferPinyinWordIndex = this.bufferPinyinWordIndex + 1;
                     }
                     break eventHandled;
                  }
                  // The grid is seven columns from column 9 by seven unit rows from the bar top.
                  // The cell at row i, column a picks word (index + i) * 7 + a, and a cell past
                  // the last word does nothing. Example: index 1, row 2, column 3 picks word 24.
                  if (x >= this.systemView.scaleX(this.alignX + this.unitX * 9.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 16.0F)
                        && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY * 7.0F)) {
                     boolean chosen = false;
                     for (int i = 0; i < 7; i++) {
                        for (int a = 0; a < 7; a++) {
                           if (x >= this.systemView.scaleX(this.alignX + this.unitX * (a + 9))
                                 && x < this.systemView.scaleX(this.alignX + this.unitX * (a + 10))
                                 && y >= this.wordDstRect.top + this.systemView.scaleY(this.unitY * i)
                                 && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY * (i + 1))) {
                              int count = this.bufferPinyinWord.codePointCount(0, this.bufferPinyinWord.length());
                              int wordIndex = (this.bufferPinyinWordIndex + i) * 7 + a;
                              if (wordIndex < count) {
                                 // The word is taken only if the bar text plus the word and the
                                 // enter mark, after four alignX margins, is narrower than this
                                 // view; otherwise the tap is ignored and the pinyin stays.
                                 StringBuilder candidate = new StringBuilder(this.bufferWord);
                                 candidate.append(new String(Character.toChars(this.bufferPinyinWord.codePointAt(wordIndex))));
                                 candidate.append("↵");
                                 Rect bounds = new Rect();
                                 this.imeTextPaint.getTextBounds(candidate.toString(), 0, candidate.toString().length(), bounds);
                                 if (this.systemView.scaleX(this.alignX + this.alignX + this.alignX + this.alignX) + bounds.width() < this.systemView.getWidth()) {
                                    this.bufferWord.append(new String(Character.toChars(this.bufferPinyinWord.codePointAt(wordIndex))));
                                    // the chosen word moves to the front of the user's list
                                    StringBuilder reordered = new StringBuilder(new String(Character.toChars(this.bufferPinyinWord.codePointAt(wordIndex))));
                                    // Example: candidates "pqrs" with r chosen are stored as
                                    // "rpqs" under the joined keys, so r comes first on the next
                                    // lookup.
                                    for (int d = 0; d < count; d++) {
                                       if (d != wordIndex) {
                                          reordered.append(new String(Character.toChars(this.bufferPinyinWord.codePointAt(d))));
                                       }
                                    }
                                    StringBuilder pinyinKeys = new StringBuilder();
                                    for (int d = 0; d < this.bufferPinyin.size(); d++) {
                                       pinyinKeys.append(this.bufferPinyin.get(d).getAlphanumericKey());
                                    }
                                    this.mapUserDefined.put(pinyinKeys.toString(), reordered.toString());
                                    // wordCommitted lets the next pointer up close the panel; the
                                    // pinyin keys, candidates and page are cleared now.
                                    this.wordCommitted = true;
                                    this.bufferPinyin.clear();
                                    this.bufferPinyinWord = new StringBuilder();
                                    this.bufferPinyinWordIndex = 0;
                                    chosen = true;
                                 }
                                 // Stops scanning columns after the first cell containing x,
                                 // whether or not a word was taken; the outer row loop stops only
                                 // when one was.
                                 break;
                              }
                           }
                        }
                        if (chosen) {
                           break;
                        }
                     }
                  }
               }
            } else {
               // Press with the panel closed. pressKeys is false when the bar used the touch, to
               // open the panel, change the page or take a word; otherwise the touch falls through
               // to the keyboard.
               boolean pressKeys;
               chooseWord: {
                  if (this.bufferPinyin.size() > 0) {
                     float x = firstEvent.getXs().get(pointerIndex);
                     float y = firstEvent.getYs().get(pointerIndex);
                     pageDone: {
                        int newIndex;
                        indexChosen: {
                           // Column 8 of the bar opens the panel at page 0.
                           if (x >= this.systemView.scaleX(this.alignX + this.unitX * 8.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 9.0F)
                                 && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY)) {
                              this.spread = true;
                              newIndex = 0;
                              break indexChosen;
                           }
                           // Column 16 steps back one page when not on the first; on the first
                           // page the touch is used up without change.
                           if (x >= this.systemView.scaleX(this.alignX + this.unitX * 16.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 17.0F)
                                 && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY)) {
                              if (this.bufferPinyinWordIndex - 1 >= 0) {
                                 newIndex = this.bufferPinyinWordIndex - 1;
                                 break indexChosen;
                              }
                              break pageDone;
                           }
                           // Column 17 steps forward while a later page exists. Example: 15
                           // candidates at index 1 gives (1 + 1) * 7 = 14 < 15, so index 2 shows
                           // only word 14.
                           if (x >= this.systemView.scaleX(this.alignX + this.unitX * 17.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 18.0F)
                                 && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY)) {
                              int count = this.bufferPinyinWord.codePointCount(0, this.bufferPinyinWord.length());
                              if ((this.bufferPinyinWordIndex + 1) * 7 < count) {
                                 this.bufferPinyinWordIndex = this.bufferPinyinWordIndex + 1;
                              }
                              break pageDone;
                           }
                           // A tap on bar column 9 + a picks word index * 7 + a if it exists and
                           // fits. It uses the same width check, reordering and clearing as the
                           // panel. A missing or too-wide word lets the touch fall through to the
                           // key presses below.
                           if (x >= this.systemView.scaleX(this.alignX + this.unitX * 9.0F) && x < this.systemView.scaleX(this.alignX + this.unitX * 16.0F)
                                 && y >= this.wordDstRect.top && y < this.wordDstRect.top + this.systemView.scaleY(this.unitY)) {
                              for (int a = 0; a < 7; a++) {
                                 if (x >= this.systemView.scaleX(this.alignX + this.unitX * (a + 9))
                                       && x < this.systemView.scaleX(this.alignX + this.unitX * (a + 10))) {
                                    int count = this.bufferPinyinWord.codePointCount(0, this.bufferPinyinWord.length());
                                    int wordIndex = this.bufferPinyinWordIndex * 7 + a;
                                    if (wordIndex < count) {
                                       StringBuilder candidate = new StringBuilder(this.bufferWord);
                                       candidate.append(new String(Character.toChars(this.bufferPinyinWord.codePointAt(wordIndex))));
                                       candidate.append("↵");
                                       Rect bounds = new Rect();
                                       this.imeTextPaint.getTextBounds(candidate.toString(), 0, candidate.toString().length(), bounds);
                                       if (this.systemView.scaleX(this.alignX + this.alignX + this.alignX + this.alignX) + bounds.width() < this.systemView.getWidth()) {
                                          this.bufferWord.append(new String(Character.toChars(this.bufferPinyinWord.codePointAt(wordIndex))));
                                          // the chosen word moves to the front of the user's list
                                          StringBuilder reordered = new StringBuilder(new String(Character.toChars(this.bufferPinyinWord.codePointAt(wordIndex))));
                                          for (int d = 0; d < count; d++) {
                                             if (d != wordIndex) {
                                                reordered.append(new String(Character.toChars(this.bufferPinyinWord.codePointAt(d))));
                                             }
                                          }
                                          StringBuilder pinyinKeys = new StringBuilder();
                                          for (int d = 0; d < this.bufferPinyin.size(); d++) {
                                             pinyinKeys.append(this.bufferPinyin.get(d).getAlphanumericKey());
                                          }
                                          this.mapUserDefined.put(pinyinKeys.toString(), reordered.toString());
                                          this.bufferPinyin.clear();
                                          this.bufferPinyinWord = new StringBuilder();
                                          this.bufferPinyinWordIndex = 0;
                                          break pageDone;
                                       }
                                       break;
                                    }
                                 }
                              }
                           }
                           pressKeys = true;
                           break chooseWord;
                        }
                        this.bufferPinyinWordIndex = newIndex;
                     }
                     pressKeys = false;
                  } else {
                     pressKeys = true;
                  }
               }
               // Key press: each of the first two pointers not already on a held key holds the
               // active key under it as a copy, and handleButton applies it with both flags. All
               // pointers of the event are checked, so a second finger's down also tests the first
               // finger, which the held-key check skips.
               if (pressKeys) {
                  if (pointerCount > 1) {
                     pointerCount = 2;
                  }
                  for (int i = 0; i < pointerCount; i++) {
                     float x = firstEvent.getXs().get(i);
                     float y = firstEvent.getYs().get(i);
                     boolean found = false;
                     for (int b = 0; b < this.listPressButton.size(); b++) {
                        KeyButton button = this.listPressButton.get(b);
                        if (button.isActive() && x >= this.systemView.scaleX(this.alignX + this.unitX * button.getXpos())
                              && x < this.systemView.scaleX(this.alignX + this.unitX * (button.getXpos() + button.getWidthF()))
                              && y >= this.systemView.scaleY(this.alignY + 260.0F + this.unitY * button.getYpos())
                              && y < this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (button.getYpos() + 1.0F))) {
                           found = true;
                           break;
                        }
                     }
                     if (!found) {
                        for (int rowIndex = 0; rowIndex < this.buttonsByRow.size(); rowIndex++) {
                           KeyButton first = this.buttonsByRow.get(rowIndex).get(0);
                           if (y >= this.systemView.scaleY(this.alignY + 260.0F + this.unitY * first.getYpos())
                                 && y < this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (first.getYpos() + 1.0F))) {
                              List<KeyButton> rowButtons = this.buttonsByRow.get(rowIndex);
                              for (int columnIndex = 0; columnIndex < rowButtons.size(); columnIndex++) {
                                 KeyButton rowButton = this.buttonsByRow.get(rowIndex).get(columnIndex);
                                 if (rowButton.isActive() && x >= this.systemView.scaleX(this.alignX + this.unitX * rowButton.getXpos())
                                       && x < this.systemView.scaleX(this.alignX + this.unitX * (rowButton.getXpos() + rowButton.getWidthF()))
                                       && y >= this.systemView.scaleY(this.alignY + 260.0F + this.unitY * rowButton.getYpos())
                                       && y < this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (rowButton.getYpos() + 1.0F))) {
                                    KeyButton pressed = this.systemIME.new KeyButton(rowButton);
                                    pressed.setFocus(true);
                                    pressed.setState(1);
                                    pressed.setDelayCounter(0);
                                    this.listPressNo.add(new Integer(pressed.getNo()));
                                    this.listPressButton.add(pressed);
                                    this.handleButton(rowButton, true, true);
                                    break;
                                 }
                              }
                              // Stops at the first row whose band contains y.
                              break;
                           }
                        }
                     }
                  }
               }
            }
         }

         // The draw lists are the press lists themselves, so rects recorded by handleButton during
         // this event are drawn in this same call.
         this.drawButtons = this.listPressButton;
         this.drawSrcRects = this.listPressSrcRect;
         this.drawDstRects = this.listPressDstRect;

         // Sets the flag of each held modifier key. This scan only sets flags; releases clear
         // them, so a flag stays on while any key for it remains held.
         for (int i = 0; i < this.drawButtons.size(); ++i) {
            KeyButton button = this.drawButtons.get(i);
            if ((button.isWithin(4.0F, button.getYpos(), 0.0F) &&
                  button.isWithin(0.0F, button.getXpos(), button.getWidthF())) ||
                  (button.isWithin(4.0F, button.getYpos(), 0.0F) &&
                        button.isWithin(13.5F, button.getXpos(), button.getWidthF()))) {
               this.ctrl = true;
            } else if ((button.isWithin(3.0F, button.getYpos(), 0.0F) &&
                  button.isWithin(0.0F, button.getXpos(), button.getWidthF())) ||
                  (button.isWithin(3.0F, button.getYpos(), 0.0F) &&
                        button.isWithin(12.5F, button.getXpos(), button.getWidthF()))) {
               this.shift = true;
            } else if (button.isWithin(4.0F, button.getYpos(), 0.0F) &&
                  button.isWithin(4.5F, button.getXpos(), button.getWidthF())) {
               this.altLeft = true;
            } else if (button.isWithin(4.0F, button.getYpos(), 0.0F) &&
                  button.isWithin(10.5F, button.getXpos(), button.getWidthF())) {
               this.altRight = true;
            }
         }

         // The handled event leaves the queue here, one event per draw.
         if (this.motionEvents != null && this.motionEvents.size() > 0) {
            this.motionEvents.remove(0);
         }
      }

      // Colour filter: a window of type 2 with setting item 12 open uses that dialog's hue,
      // saturation, brightness and contrast. Otherwise the menu config strings are parsed, and a
      // value that is not a float throws NumberFormatException. With no current window the
      // previous filter stays.
      TerminalView window = this.systemView.getCurrentWindow();
      if (window != null) {
         if (window.getType() == 2 && window.getWindowSetting().getItemNo() == 12) {
            this.bitmapPaint.setColorFilter(ColorFilterHelper.adjustColor(window.getWindowSetting().getHueDegree(),
                  window.getWindowSetting().getSaturationDegree(),
                  window.getWindowSetting().getBrightnessDegree(),
                  window.getWindowSetting().getContrastDegree()));
         } else {
            float hue = Float.parseFloat(this.viewHost.getActivity().getSession().getMenuConfig().hueDegree);
            float saturation = Float.parseFloat(this.viewHost.getActivity().getSession().getMenuConfig().saturationDegree);
            float brightness = Float.parseFloat(this.viewHost.getActivity().getSession().getMenuConfig().brightnessDegree);
            float contrast = Float.parseFloat(this.viewHost.getActivity().getSession().getMenuConfig().contrastDegree);
            this.bitmapPaint.setColorFilter(ColorFilterHelper.adjustColor(hue, saturation, brightness, contrast));
         }
      }

      // shift ? !capslock : capslock is true when exactly one of the two is on, which picks the
      // shifted image. Example: shift held with caps lock on draws the plain image.
      if (this.flagFullwidthHalfwidth == 9) {
         Bitmap keyboard = (this.shift ? !this.capslock : this.capslock) ? this.shiftKeyboardBitmap : this.baseKeyboardBitmap;
         canvas.drawBitmap(keyboard, null, this.normalDstRect, this.bitmapPaint);
      } else if (this.flagFullwidthHalfwidth == 8) {
         Bitmap keyboard = (this.shift ? !this.capslock : this.capslock) ? this.fullwidthShiftBitmap : this.fullwidthBitmap;
         canvas.drawBitmap(keyboard, null, this.normalDstRect, this.bitmapPaint);
      }

      // Held keys are drawn by index into the parallel rect lists. Modifier keys draw from
      // pressedBitmap whenever focused, in every mode; other focused keys also run key repeat.
      for (int i = 0; i < this.drawButtons.size(); ++i) {
         KeyButton buttonDraw = this.drawButtons.get(i);
         Rect srcRect = this.drawSrcRects.get(i);
         Rect rect = this.drawDstRects.get(i);
         if ((buttonDraw.isWithin(4.0F, buttonDraw.getYpos(), 0.0F) &&
               buttonDraw.isWithin(0.0F, buttonDraw.getXpos(), buttonDraw.getWidthF())) ||
               (buttonDraw.isWithin(4.0F, buttonDraw.getYpos(), 0.0F) &&
                     buttonDraw.isWithin(13.5F, buttonDraw.getXpos(), buttonDraw.getWidthF()))) {
            if (buttonDraw.isFocus()) {
               canvas.save();
               canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
               canvas.drawBitmap(this.pressedBitmap, srcRect, rect, this.bitmapPaint);
               canvas.restore();
            }
         } else if ((buttonDraw.isWithin(3.0F, buttonDraw.getYpos(), 0.0F) &&
               buttonDraw.isWithin(0.0F, buttonDraw.getXpos(), buttonDraw.getWidthF())) ||
               (buttonDraw.isWithin(3.0F, buttonDraw.getYpos(), 0.0F) &&
                     buttonDraw.isWithin(12.5F, buttonDraw.getXpos(), buttonDraw.getWidthF()))) {
            if (buttonDraw.isFocus()) {
               canvas.save();
               canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
               canvas.drawBitmap(this.pressedBitmap, srcRect, rect, this.bitmapPaint);
               canvas.restore();
            }
         } else if (buttonDraw.isWithin(4.0F, buttonDraw.getYpos(), 0.0F) &&
               buttonDraw.isWithin(4.5F, buttonDraw.getXpos(), buttonDraw.getWidthF())) {
            if (buttonDraw.isFocus()) {
               canvas.save();
               canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
               canvas.drawBitmap(this.pressedBitmap, srcRect, rect, this.bitmapPaint);
               canvas.restore();
            }
         } else if (buttonDraw.isWithin(4.0F, buttonDraw.getYpos(), 0.0F) &&
               buttonDraw.isWithin(10.5F, buttonDraw.getXpos(), buttonDraw.getWidthF())) {
            if (buttonDraw.isFocus()) {
               canvas.save();
               canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
               canvas.drawBitmap(this.pressedBitmap, srcRect, rect, this.bitmapPaint);
               canvas.restore();
            }
         } else if (buttonDraw.isFocus()) {
            if (!this.ctrl && !this.shift) {
               // key repeat while held
               if (buttonDraw.getDelayCounter() > 0) {
                  buttonDraw.setState(3);
               }

               // Repeat timing counts draws. After a press the counter runs 1 to 39 in state 3,
               // then 40 to 199 in state 2, which reapplies the key each draw. At 200 the state
               // returns to 1 and the counter to 0, so repeats come in bursts of 160 draws.
               if (buttonDraw.getDelayCounter() >= 40) {
                  buttonDraw.setState(2);
               }

               if (buttonDraw.getDelayCounter() >= 200) {
                  buttonDraw.setState(1);
                  buttonDraw.setDelayCounter(0);
               }

               // Repeats do not record rects again. Every 't' key repeats; of the 'f' keys only
               // those at row 0 column 13, row 1 column 0, row 2 column 15 and row 4 column 6 do.
               if (buttonDraw.getState() == 2) {
                  if (buttonDraw.getType() == 't') {
                     this.handleButton(buttonDraw, false, true);
                  } else if (buttonDraw.getType() == 'f' && (buttonDraw.isWithin(0.0F, buttonDraw.getYpos(), 0.0F)
                        && buttonDraw.isWithin(13.0F, buttonDraw.getXpos(), buttonDraw.getWidthF())
                        || buttonDraw.isWithin(1.0F, buttonDraw.getYpos(), 0.0F)
                        && buttonDraw.isWithin(0.0F, buttonDraw.getXpos(), buttonDraw.getWidthF())
                        || buttonDraw.isWithin(2.0F, buttonDraw.getYpos(), 0.0F)
                        && buttonDraw.isWithin(15.0F, buttonDraw.getXpos(), buttonDraw.getWidthF())
                        || buttonDraw.isWithin(4.0F, buttonDraw.getYpos(), 0.0F)
                        && buttonDraw.isWithin(6.0F, buttonDraw.getXpos(), buttonDraw.getWidthF()))) {
                     this.handleButton(buttonDraw, false, true);
                  }
               }

               // The counter grows only while neither ctrl nor shift is set, so holding a modifier
               // pauses repeat.
               buttonDraw.setDelayCounter(buttonDraw.getDelayCounter() + 1);
            }

            // The pressed image for the current mode and shift state is drawn clipped to the key's
            // screen rect, from the same cell of that image.
            canvas.save();
            canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
            if (this.flagFullwidthHalfwidth == 9) {
               Bitmap pressed = (this.shift ? !this.capslock : this.capslock) ? this.pressedShiftBitmap : this.pressedBitmap;
               canvas.drawBitmap(pressed, srcRect, rect, this.bitmapPaint);
            } else if (this.flagFullwidthHalfwidth == 8) {
               Bitmap pressed = (this.shift ? !this.capslock : this.capslock) ? this.pressedFullwidthShiftBitmap : this.pressedFullwidthBitmap;
               canvas.drawBitmap(pressed, srcRect, rect, this.bitmapPaint);
            }

            canvas.restore();
         }
      }

      // The bar shows while pinyin keys are pending or word text exists.
      if (this.bufferPinyin == null || this.bufferPinyin.size() <= 0) {
         if (this.bufferWord != null && this.bufferWord.length() > 0) {
            canvas.drawBitmap(this.wordBitmap, null, this.wordDstRect, this.bitmapPaint);
         }
      } else {
         canvas.drawBitmap(this.wordBitmap, null, this.wordDstRect, this.bitmapPaint);
      }

      if (this.bufferWord != null && this.bufferWord.length() > 0) {
         StringBuilder text;
         // Both branches cut bufferWord itself to the code points that fit before the bar's right
         // edge, leaving room for the enter mark; curDraw only decides whether the mark is drawn.
         // Example: if the fourth code point would cross the edge, bufferWord keeps the first
         // three and the rest is dropped.
         if (this.curDraw) {
            float enterWidth = this.imeTextPaint.measureText("↵");
            float textLeft = this.systemView.scaleX(this.alignX + this.alignX) + this.systemIME.getImeText().getLeft();
            int count = this.bufferWord.codePointCount(0, this.bufferWord.length());
            StringBuilder builder = new StringBuilder();
            int i = 0;
            // cut the word buffer where it no longer fits the word bar
            while (i < count) {
               builder.append(new String(Character.toChars(this.bufferWord.codePointAt(i))));
               if (!(this.imeTextPaint.measureText(builder.toString(), 0, builder.toString().length()) + textLeft + enterWidth
                     > this.wordDstRect.right)) {
                  i++;
                  continue;
               }
               StringBuilder result = new StringBuilder();
               for (int j = 0; j < i; j++) {
                  result.append(new String(Character.toChars(this.bufferWord.codePointAt(j))));
               }
               this.bufferWord = new StringBuilder(result);
               break;
            }
            text = new StringBuilder();
            text.append(this.bufferWord.toString());
            text.append("↵");
         } else {
            float enterWidth = this.imeTextPaint.measureText("↵");
            float textLeft = this.systemView.scaleX(this.alignX + this.alignX) + this.systemIME.getImeText().getLeft();
            int count = this.bufferWord.codePointCount(0, this.bufferWord.length());
            StringBuilder builder = new StringBuilder();
            int i = 0;
            while (i < count) {
               builder.append(new String(Character.toChars(this.bufferWord.codePointAt(i))));
               if (!(this.imeTextPaint.measureText(builder.toString(), 0, builder.toString().length()) + textLeft + enterWidth
                     > this.wordDstRect.right)) {
                  i++;
                  continue;
               }
               StringBuilder result = new StringBuilder();
               for (int j = 0; j < i; j++) {
                  result.append(new String(Character.toChars(this.bufferWord.codePointAt(j))));
               }
               this.bufferWord = new StringBuilder(result);
               break;
            }
            text = this.bufferWord;
         }
         float textLeft = this.systemView.scaleX(this.alignX + this.alignX) + this.systemIME.getImeText().getLeft();
         // The baseline sits at the bar's vertical middle plus 0.15 unit, shifted by the IME text
         // offsets.
         canvas.drawText(text.toString(), textLeft, this.wordDstRect.top + this.wordDstRect.height() / 2 + this.systemView.scaleY(this.unitY * 0.15F) + this.systemIME.getImeText().getTop(), this.imeTextPaint);
      }

      // Each pinyin key is drawn in its own unit cell from the bar's left, key i at alignX + i *
      // unitX.
      if (this.bufferPinyin != null && this.bufferPinyin.size() > 0) {
         for (int i = 0; i < this.bufferPinyin.size(); ++i) {
            String key = this.bufferPinyin.get(i).getKey();
            canvas.drawText(key, this.systemView.scaleX(this.alignX + i * this.unitX + this.unitX * 0.15F) + this.systemIME.getImeText().getLeft(), this.wordDstRect.top + this.systemView.scaleY(this.unitY * 0.15F) + this.systemIME.getImeText().getTop(), this.imeTextPaint);
         }

         if (this.bufferPinyinWord.length() > 0) {
            String words = this.bufferPinyinWord.toString();
            int count = words.codePointCount(0, words.length());
            if (this.spread) {
               canvas.drawBitmap(this.wordSpreadBitmap, null, this.wordSpreadDstRect, this.bitmapPaint);

               // Opened panel: drawing starts at page * 7 and stops before (page + 7) * 7.
               // Each row of seven is half a bar height lower than the previous one. Columns are i
               // % 7 + 9, matching the hit grid at columns 9 to 15.
               for (int i = this.bufferPinyinWordIndex * 7; i < count && i < (this.bufferPinyinWordIndex + 7) * 7; ++i) {
                  String word = new String(Character.toChars(words.codePointAt(i)));
                  float wordX = this.systemView.scaleX(this.alignX + (i % 7 + 9) * this.unitX + this.unitX * 0.15F) + this.systemIME.getImeText().getLeft();
                  canvas.drawText(word, wordX, this.wordDstRect.top + (i / 7 - this.bufferPinyinWordIndex) * this.wordDstRect.height() / 2 + this.systemView.scaleY(this.unitY * 0.15F) + this.systemIME.getImeText().getTop(), this.imeTextPaint);
               }
            } else {
               // Closed bar: up to seven words from index * 7, in columns 9 to 15, since i % 7 + 9
               // starts again for each row of seven. Example: index 2 with 17 candidates draws
               // words 14, 15 and 16 in columns 9 to 11.
               int i = this.bufferPinyinWordIndex * 7;
               int shown = 0;
               for (; i < count && shown < 7; i++, shown++) {
                  String word = new String(Character.toChars(words.codePointAt(i)));
                  canvas.drawText(word, this.systemView.scaleX(this.alignX + (i % 7 + 9) * this.unitX + this.unitX * 0.15F) + this.systemIME.getImeText().getLeft(), this.wordDstRect.top + this.systemView.scaleY(this.unitY * 0.15F) + this.systemIME.getImeText().getTop(), this.imeTextPaint);
               }
            }
         }
      }
   }

   /**
    * Turns the enter mark after the word bar text on or off from the next draw.
    */
   public void setCurDraw(boolean curDraw) {
      this.curDraw = curDraw;
   }

   public boolean isCurDraw() {
      return this.curDraw;
   }

   /**
    * Sets the candidate page, in rows of seven, without a range check; a page past the last word
    * draws no candidates.
    */
   public void setBufferPinyinWordIndex(int index) {
      this.bufferPinyinWordIndex = index;
   }

   public int getBufferPinyinWordIndex() {
      return this.bufferPinyinWordIndex;
   }

   public void setSpread(boolean spread) {
      this.spread = spread;
   }

   /**
    * Replaces the pending text object; onDraw skips the text when this is null or empty.
    */
   public void setBufferWord(StringBuilder builder) {
      this.bufferWord = builder;
   }

   public float getAlignY() {
      return this.alignY;
   }

   public float getAlignX() {
      return this.alignX;
   }

   /**
    * Changes key width for hit tests and new destination rects from the next event on; rects
    * already recorded for held keys keep their old size.
    */
   public void setUnitX(float x) {
      this.unitX = x;
   }

   public float getUnitX() {
      return this.unitX;
   }

   /**
    * Changes key height the same way as setUnitX does for width.
    */
   public void setUnitY(float y) {
      this.unitY = y;
   }

   public float getUnitY() {
      return this.unitY;
   }

   public void setAltLeft(boolean altLeft) {
      this.altLeft = altLeft;
   }

   public void setAltRight(boolean altRight) {
      this.altRight = altRight;
   }

   /**
    * Changes both the keyboard image and which key string is typed, from the next draw and press.
    */
   public void setCapslock(boolean capslock) {
      this.capslock = capslock;
   }

   public void setCtrl(boolean ctrl) {
      this.ctrl = ctrl;
   }

   public void setShift(boolean shift) {
      this.shift = shift;
   }

   public void setAlignX(float alignX) {
      this.alignX = alignX;
   }

   public void setAlignY(float alignY) {
      this.alignY = alignY;
   }

   /**
    * Only the keyboard drawing uses this rect. Hit tests use the unit and align values with the
    * 260 offset, so those must change with it for touches and image to line up.
    */
   public void setNormalDstRect(Rect rect) {
      this.normalDstRect = rect;
   }

   public Rect getNormalDstRect() {
      return this.normalDstRect;
   }

   /**
    * Moves the bar; candidate hit tests in the listener and onDraw read its top, so they follow
    * it.
    */
   public void setWordDstRect(Rect rect) {
      this.wordDstRect = rect;
   }

   public Rect getWordDstRect() {
      return this.wordDstRect;
   }

   /**
    * Used only to draw the opened panel's background.
    */
   public void setWordSpreadDstRect(Rect rect) {
      this.wordSpreadDstRect = rect;
   }

   public Rect getWordSpreadDstRect() {
      return this.wordSpreadDstRect;
   }

   /**
    * Replaces the pinyin key list; the listener and onDraw treat any non-empty list as an active
    * composition.
    */
   public void setBufferPinyin(List<KeyButton> buffer) {
      this.bufferPinyin = buffer;
   }

   public List<KeyButton> getBufferPinyin() {
      return this.bufferPinyin;
   }

   public StringBuilder getBufferWord() {
      return this.bufferWord;
   }

   public void setPinyinTable(PinyinTable table) {
      this.pinyinTable = table;
   }

   public PinyinTable getPinyinTable() {
      return this.pinyinTable;
   }

   /**
    * Only 9 and 8 draw a keyboard and type keys.
    */
   public void setFlagFullwidthHalfwidth(int flag) {
      this.flagFullwidthHalfwidth = flag;
   }

   public int getFlagFullwidthHalfwidth() {
      return this.flagFullwidthHalfwidth;
   }

   /**
    * Must stay index-aligned with listPressButton, since onDraw reads all three lists by one
    * index.
    */
   public void setListPressSrcRect(List<Rect> list) {
      this.listPressSrcRect = list;
   }

   public List<Rect> getListPressSrcRect() {
      return this.listPressSrcRect;
   }

   /**
    * Must stay index-aligned with listPressButton, like the source rect list.
    */
   public void setListPressDstRect(List<Rect> list) {
      this.listPressDstRect = list;
   }

   public List<Rect> getListPressDstRect() {
      return this.listPressDstRect;
   }

   public void setListPressNo(List<Integer> listPressNo) {
      this.listPressNo = listPressNo;
   }

   public List<Integer> getListPressNo() {
      return this.listPressNo;
   }

   public void setFlagPinyinPinyinSymbol(int flagPinyinPinyinSymbol) {
      this.flagPinyinPinyinSymbol = flagPinyinPinyinSymbol;
   }

   public int getFlagPinyinPinyinSymbol() {
      return this.flagPinyinPinyinSymbol;
   }

   /**
    * Maps a single letter A to Z, in either case, to 1 to 26, and anything else, longer strings
    * included, to 0. Example: "c" gives 3, "ab" gives 0. Callers treat 0 as no control character
    * and type the key as usual.
    */
   public byte letterToIndex(String letter) {
      byte index;
      if (letter.equalsIgnoreCase("A")) {
         index = 1;
      } else if (letter.equalsIgnoreCase("B")) {
         index = 2;
      } else if (letter.equalsIgnoreCase("C")) {
         index = 3;
      } else if (letter.equalsIgnoreCase("D")) {
         index = 4;
      } else if (letter.equalsIgnoreCase("E")) {
         index = 5;
      } else if (letter.equalsIgnoreCase("F")) {
         index = 6;
      } else if (letter.equalsIgnoreCase("G")) {
         index = 7;
      } else if (letter.equalsIgnoreCase("H")) {
         index = 8;
      } else if (letter.equalsIgnoreCase("I")) {
         index = 9;
      } else if (letter.equalsIgnoreCase("J")) {
         index = 10;
      } else if (letter.equalsIgnoreCase("K")) {
         index = 11;
      } else if (letter.equalsIgnoreCase("L")) {
         index = 12;
      } else if (letter.equalsIgnoreCase("M")) {
         index = 13;
      } else if (letter.equalsIgnoreCase("N")) {
         index = 14;
      } else if (letter.equalsIgnoreCase("O")) {
         index = 15;
      } else if (letter.equalsIgnoreCase("P")) {
         index = 16;
      } else if (letter.equalsIgnoreCase("Q")) {
         index = 17;
      } else if (letter.equalsIgnoreCase("R")) {
         index = 18;
      } else if (letter.equalsIgnoreCase("S")) {
         index = 19;
      } else if (letter.equalsIgnoreCase("T")) {
         index = 20;
      } else if (letter.equalsIgnoreCase("U")) {
         index = 21;
      } else if (letter.equalsIgnoreCase("V")) {
         index = 22;
      } else if (letter.equalsIgnoreCase("W")) {
         index = 23;
      } else if (letter.equalsIgnoreCase("X")) {
         index = 24;
      } else if (letter.equalsIgnoreCase("Y")) {
         index = 25;
      } else if (letter.equalsIgnoreCase("Z")) {
         index = 26;
      } else {
         index = 0;
      }

      return index;
   }

   public void setSystemMessage(SystemMessage systemMessage) {
      this.systemMessage = systemMessage;
   }

   public SystemMessage getSystemMessage() {
      return this.systemMessage;
   }

   public void setPinyinConfig(PinyinConfig config) {
      this.pinyinConfig = config;
   }

   public PinyinConfig getPinyinConfig() {
      return this.pinyinConfig;
   }

   /**
    * Candidates are read by code point, so each candidate must be one code point.
    */
   public void setBufferPinyinWord(StringBuilder builder) {
      this.bufferPinyinWord = builder;
   }

   public StringBuilder getBufferPinyinWord() {
      return this.bufferPinyinWord;
   }

   /**
    * Replaces the learned orders; lookups and choices use the new map at once.
    */
   public void setMapUserDefined(Map<String, String> map) {
      this.mapUserDefined = map;
   }

   public Map<String, String> getMapUserDefined() {
      return this.mapUserDefined;
   }

   /**
    * Replaces the held keys without touching the rect lists, so their sizes must already match.
    */
   public void setListPressButton(List<KeyButton> list) {
      this.listPressButton = list;
   }

   public List<KeyButton> getListPressButton() {
      return this.listPressButton;
   }

   /**
    * onDraw skips event handling when this is null or empty.
    */
   public void setListMotionEvent(List<TouchInfo> motionEvents) {
      this.motionEvents = motionEvents;
   }

   public List<TouchInfo> getListMotionEvent() {
      return this.motionEvents;
   }
   
   /**
    * Applies one key press. With addSrcRect it records the key's source and destination rects for
    * drawing. With runAction it then sends the key to the input field of the current window's setting
    * dialog, if input there is on. Otherwise it sends the key to the terminal connection, but only
    * while the window state is 1.
    */
   public void handleButton(KeyButton button, boolean addSrcRect, boolean runAction) {
      // Source rects are in image pixels on an 80-pixel grid after a 10-pixel margin; destination
      // rects use the same formula as every hit test. Example: a key at row 1, column 2, width 1
      // gets the source rect (170, 90, 250, 170).
      if (addSrcRect) {
         float ypos = button.getYpos();
         float xpos = button.getXpos();
         float widthF = button.getWidthF();
         Rect srcRect = new Rect((int) (80.0F * xpos + 10.0F), (int) (80.0F * ypos + 10.0F),
               (int) (80.0F * (widthF + xpos) + 10.0F), (int) (80.0F * (ypos + 1.0F) + 10.0F));
         Rect dstRect = new Rect(this.systemView.scaleX(this.alignX + this.unitX * xpos),
               this.systemView.scaleY(this.alignY + 260.0F + this.unitY * ypos),
               this.systemView.scaleX(this.alignX + this.unitX * (widthF + xpos)),
               this.systemView.scaleY(this.alignY + 260.0F + this.unitY * (ypos + 1.0F)));
         this.listPressSrcRect.add(srcRect);
         this.listPressDstRect.add(dstRect);
      }

      // A call with runAction false only records the rects.
      if (!runAction) {
         return;
      }
      // With no current window there is nothing to type into.
      TerminalView currentWindow = this.systemView.getCurrentWindow();
      if (currentWindow == null) {
         return;
      }

      // input into a dialog field of the window
      if (currentWindow.getWindowSetting() != null && currentWindow.getWindowSetting().isActive()) {
         // Dialog branch: every path inside it returns, so a key meant for a dialog never reaches
         // the terminal. bufferText is the field being edited, read before any change.
         WindowSetting windowSetting = currentWindow.getWindowSetting();
         String bufferText = windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
         if (button.getType() == 't') {
            // This test comes down to: no pinyin pending and a mode other than 9. The key is then
            // typed straight into bufferWord with no composition, which is how fullwidth mode
            // types.
            if ((this.bufferPinyin.size() != 0 || this.flagFullwidthHalfwidth != 9) && this.bufferPinyin.size() <= 0) {
               String key;
               // Key choice: shift with caps lock types key in mode 9 or key2 in mode 8; shift
               // alone types keyShift or keyShift2; caps lock alone types the same shifted string;
               // neither types key or key2. Any other mode returns without typing.
               if (this.shift) {
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKey();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKey2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKeyShift();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKeyShift2();
                  } else {
                     return;
                  }
               } else if (!this.ctrl || currentWindow.getWindowSetting().getItemNo() != 31
                     && currentWindow.getWindowSetting().getItemNo() != 32) {
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKeyShift();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKeyShift2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKey();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKey2();
                  } else {
                     return;
                  }
               } else {
                  // ctrl + letter gives the control character
                  byte control;
                  if (this.flagFullwidthHalfwidth == 9) {
                     control = this.letterToIndex(button.getKey());
                  } else if (this.flagFullwidthHalfwidth != 8) {
                     control = 0;
                  } else {
                     control = this.letterToIndex(button.getKey2());
                  }
                  // A letter appends code point 1 to 26 from letterToIndex; anything else falls
                  // back to the normal choice, as if ctrl were off.
                  if (control != 0) {
                     this.bufferWord.append(new String(Character.toChars(control)));
                     return;
                  }
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKeyShift();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKeyShift2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKey();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKey2();
                  } else {
                     return;
                  }
               }
               this.bufferWord.append(key);
               return;
            }
            // These keys type directly even in mode 9 with pinyin pending: row 0 columns 0 to 12,
            // row 1 columns 12 to 14, row 2 columns 11 and 12, row 3 columns 9.5, 10.5 and 11.5,
            // and row 4 column 6. Typing one leaves the pending pinyin as it is.
            if (button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(1.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(2.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(3.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(4.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(5.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(6.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(7.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(8.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(9.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(10.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(11.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(12.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(12.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(13.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(14.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(11.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(12.0F, button.getXpos(), button.getWidthF())
                  || button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(9.5F, button.getXpos(), button.getWidthF())
                  || button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(10.5F, button.getXpos(), button.getWidthF())
                  || button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(11.5F, button.getXpos(), button.getWidthF())
                  || button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(6.0F, button.getXpos(), button.getWidthF())) {
               String key;
               if (this.shift) {
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKey();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKey2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKeyShift();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKeyShift2();
                  } else {
                     return;
                  }
               } else if (!this.ctrl || currentWindow.getWindowSetting().getItemNo() != 31
                     && currentWindow.getWindowSetting().getItemNo() != 32) {
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKeyShift();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKeyShift2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKey();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKey2();
                  } else {
                     return;
                  }
               } else {
                  byte control;
                  if (this.flagFullwidthHalfwidth == 9) {
                     control = this.letterToIndex(button.getKey());
                  } else if (this.flagFullwidthHalfwidth != 8) {
                     control = 0;
                  } else {
                     control = this.letterToIndex(button.getKey2());
                  }
                  if (control != 0) {
                     this.bufferWord.append(new String(Character.toChars(control)));
                     return;
                  }
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKeyShift();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKeyShift2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKey();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKey2();
                  } else {
                     return;
                  }
               }
               this.bufferWord.append(key);
               return;
            }
            // Every other 't' key extends the pinyin. The joined keys plus this key's are looked
            // up in mapUserDefined, then pinyinTable. A match sets the candidates; a valid prefix
            // adds the key with no candidates; otherwise the key is dropped. Example: buffered
            // keys a and b with key c look up "abc".
            StringBuilder pinyinKeys = new StringBuilder();
            for (int i = 0; i < this.bufferPinyin.size(); ++i) {
               pinyinKeys.append(this.bufferPinyin.get(i).getAlphanumericKey());
            }
            pinyinKeys.append(button.getAlphanumericKey());
            String userWords = this.mapUserDefined.get(pinyinKeys.toString());
            if (userWords != null && userWords.length() > 0) {
               this.bufferPinyin.add(this.systemIME.new KeyButton(button));
               this.bufferPinyinWord = new StringBuilder(userWords);
            } else {
               String tableWords = this.pinyinTable.getWords(pinyinKeys.toString());
               if (tableWords != null && tableWords.length() > 0) {
                  this.bufferPinyin.add(this.systemIME.new KeyButton(button));
                  this.bufferPinyinWord = new StringBuilder(tableWords);
               } else {
                  if (!this.pinyinTable.hasPrefix(pinyinKeys.toString())) {
                     return;
                  }
                  this.bufferPinyin.add(this.systemIME.new KeyButton(button));
                  this.bufferPinyinWord = new StringBuilder();
               }
            }
            return;
         }
         // 'f' keys in the dialog: each branch below matches one key position, and the branches
         // that compute a cursor fall through to the setCurCodePointIndex call at the end.
         if (button.getType() == 'f') {
            int cursor;
            if (button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(13.0F, button.getXpos(), button.getWidthF())) {
               // backspace
               if (this.bufferPinyin.size() > 0) {
                  // Backspace first shortens the pinyin and repeats the lookup. If the shorter
                  // keys match nothing and are no prefix, the whole composition is dropped and the
                  // panel closed.
                  this.bufferPinyin.remove(this.bufferPinyin.size() - 1);
                  StringBuilder pinyinKeys = new StringBuilder();
                  for (int i = 0; i < this.bufferPinyin.size(); ++i) {
                     pinyinKeys.append(this.bufferPinyin.get(i).getAlphanumericKey());
                  }
                  String userWords = this.mapUserDefined.get(pinyinKeys.toString());
                  if (userWords != null && userWords.length() > 0) {
                     this.bufferPinyinWord = new StringBuilder(userWords);
                     return;
                  }
                  String tableWords = this.pinyinTable.getWords(pinyinKeys.toString());
                  if (tableWords != null && tableWords.length() > 0) {
                     this.bufferPinyinWord = new StringBuilder(tableWords);
                     return;
                  }
                  if (this.pinyinTable.hasPrefix(pinyinKeys.toString())) {
                     this.bufferPinyinWord = new StringBuilder();
                     return;
                  }
                  this.bufferPinyin.clear();
                  this.bufferPinyinWord = new StringBuilder();
                  this.spread = false;
                  return;
               }
               // Without pinyin it removes the last code point of bufferWord; only when both are
               // empty does it edit the field itself.
               if (this.bufferWord.length() > 0) {
                  int count = this.bufferWord.codePointCount(0, this.bufferWord.length());
                  StringBuilder result = new StringBuilder();
                  for (int i = 0; i < count - 1; ++i) {
                     result.append(new String(Character.toChars(this.bufferWord.codePointAt(i))));
                  }
                  this.bufferWord = new StringBuilder(result);
                  return;
               }
               String current = windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
               int count = current.codePointCount(0, current.length());
               if (current.length() <= 0) {
                  return;
               }
               StringBuilder result = new StringBuilder();
               int curCodePointIndex = windowSetting.getCurCodePointIndex();
               int removed;
               // a line break before the cursor is removed as two characters
               if (curCodePointIndex > 0 && current.codePointAt(curCodePointIndex - 1) == 10) {
                  removed = 2;
               } else {
                  removed = 1;
               }
               // Example: "abc" with the cursor at 2 becomes "ac" with the cursor at 1. With the
               // cursor at 0 the text and cursor stay as they are.
               for (int i = 0; i < curCodePointIndex - removed; i++) {
                  result.append(new String(Character.toChars(current.codePointAt(i))));
               }
               for (; curCodePointIndex < count; curCodePointIndex++) {
                  result.append(new String(Character.toChars(current.codePointAt(curCodePointIndex))));
               }
               windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
               if (windowSetting.getCurCodePointIndex() != 0) {
                  cursor = windowSetting.getCurCodePointIndex() - removed;
               } else {
                  cursor = 0;
               }
            } else {
               // Row 1 column 15 does nothing in a dialog.
               if (button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(15.0F, button.getXpos(), button.getWidthF())) {
                  return;
               }
               // Every key except row 1 column 16 goes into this block. That key, home, is handled
               // after it by moving the cursor to 0 when nothing is pending.
               if (!button.isWithin(1.0F, button.getYpos(), 0.0F) || !button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
                  if (button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())) {
                     return;
                  }
                  // Breaking out of noRoom lands on systemIME.reset() below; space and tab use it
                  // when an insert would not fit or the field takes none.
                  noRoom: {
                     if (!button.isWithin(1.0F, button.getYpos(), 0.0F) || !button.isWithin(0.0F, button.getXpos(), button.getWidthF())) {
                        if (button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())) {
                           return;
                        }
                        if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())) {
                           try {
                              // Caps lock flips first, so a language other than "0" or "1", or a
                              // mode other than 8 or 9, leaves it flipped with no message.
                              this.capslock = !this.capslock;
                              String message;
                              if (this.flagFullwidthHalfwidth == 8) {
                                 if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                    message = this.capslock ? "Pinyin Fullwidth Uppercase" : "Pinyin Fullwidth";
                                 } else {
                                    if (!this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                       return;
                                    }
                                    message = this.capslock ? "拼音全形大寫" : "拼音全形";
                                 }
                              } else {
                                 if (this.flagFullwidthHalfwidth != 9) {
                                    return;
                                 }
                                 if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                    message = this.capslock ? "Pinyin Uppercase" : "Pinyin";
                                 } else {
                                    if (!this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                       return;
                                    }
                                    message = this.capslock ? "拼音大寫" : "拼音";
                                 }
                              }
                              this.systemMessage.show(message, 0, 30);
                              return;
                           } catch (Exception e) {
                              this.systemView.setErrorMsg(errorPrefix +
                                    e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                              return;
                           }
                        }
                        if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(13.0F, button.getXpos(), button.getWidthF())) {
                           // enter
                           if (this.bufferWord.length() > 0) {
                              // Enter with pending text inserts bufferWord at the cursor. For
                              // items 2 and 22 the existing field text is lowered on the way: code
                              // points 65 to 90 move up by 32, taking ASCII capitals to lowercase.
                              // The inserted word keeps its case.
                              StringBuilder merged = new StringBuilder();
                              int count = bufferText.codePointCount(0, bufferText.length());
                              int wordCount = this.bufferWord.codePointCount(0, this.bufferWord.length());
                              for (int i = 0; i < count; i++) {
                                 if (windowSetting.getCurCodePointIndex() < count && i == windowSetting.getCurCodePointIndex()) {
                                    merged.append(this.bufferWord.toString());
                                 }
                                 merged.append(windowSetting.getItemNo() == 2 && bufferText.codePointAt(i) >= 65
                                       && bufferText.codePointAt(i) <= 90
                                       ? new String(Character.toChars(bufferText.codePointAt(i) + 32))
                                       : windowSetting.getItemNo() == 22 && bufferText.codePointAt(i) >= 65
                                       && bufferText.codePointAt(i) <= 90
                                       ? new String(Character.toChars(bufferText.codePointAt(i) + 32))
                                       : new String(Character.toChars(bufferText.codePointAt(i))));
                              }
                              // A cursor at the end appends the word after the loop.
                              if (windowSetting.getCurCodePointIndex() == count) {
                                 merged.append(this.bufferWord.toString());
                              }
                              int mergedCount = merged.toString().codePointCount(0, merged.toString().length());
                              int itemNo = windowSetting.getItemNo();
                              // each input item has its own length limit
                              int limit;
                              if (itemNo == 1 || itemNo == 21) {
                                 limit = 80;
                              } else if (itemNo == 2 || itemNo == 22) {
                                 limit = 255;
                              } else if (itemNo == 5) {
                                 if (windowSetting.getBufferIndex() == 0 || windowSetting.getBufferIndex() == 1) {
                                    limit = 12;
                                 } else if (windowSetting.getBufferIndex() == 2) {
                                    limit = 80;
                                 } else {
                                    return;
                                 }
                              } else if (itemNo == 8) {
                                 limit = 12;
                              } else if (itemNo == 31 || itemNo == 32) {
                                 limit = 80;
                              } else {
                                 return;
                              }
                              // Over the limit the merged text is cut to limit code points and the
                              // cursor goes to the limit. Example: 78 code points plus a
                              // 5-code-point word under limit 80 gives 83, cut to 80 with the
                              // cursor at 80. An item with no limit returns and keeps bufferWord.
                              if (mergedCount <= limit) {
                                 windowSetting.getBuffer()[windowSetting.getBufferIndex()] = merged;
                                 windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex() + wordCount);
                              } else {
                                 StringBuilder truncated = new StringBuilder();
                                 for (int i = 0; i < mergedCount && i < limit; i++) {
                                    truncated.append(new String(Character.toChars(merged.codePointAt(i))));
                                 }
                                 windowSetting.getBuffer()[windowSetting.getBufferIndex()] = truncated;
                                 windowSetting.setCurCodePointIndex(limit);
                              }
                              this.bufferWord = new StringBuilder();
                              return;
                           }
                           // Enter with nothing pending: item 5 moves from field 0 to 1 and from 1
                           // to 2, with the cursor at the end of the new field. From field 2, and
                           // for items 1, 2, 8, 21, 22, 31 and 32, it presses the confirm button;
                           // other items do nothing.
                           int itemNo = windowSetting.getItemNo();
                           if (itemNo != 1 && itemNo != 2) {
                              if (itemNo == 5) {
                                 if (windowSetting.getBufferIndex() == 0) {
                                    windowSetting.setBufferIndex(1);
                                    String text = windowSetting.getBuffer()[1].toString();
                                    cursor = text.codePointCount(0, windowSetting.getBuffer()[1].toString().length());
                                    windowSetting.setCurCodePointIndex(cursor);
                                    return;
                                 }
                                 if (windowSetting.getBufferIndex() == 1) {
                                    windowSetting.setBufferIndex(2);
                                    String text = windowSetting.getBuffer()[2].toString();
                                    cursor = text.codePointCount(0, windowSetting.getBuffer()[2].toString().length());
                                    windowSetting.setCurCodePointIndex(cursor);
                                    return;
                                 }
                                 if (windowSetting.getBufferIndex() != 2) {
                                    return;
                                 }
                              } else if (itemNo != 8 && itemNo != 21 && itemNo != 22
                                    && itemNo != 31 && itemNo != 32) {
                                 return;
                              }
                           }
                           // press the dialog's confirm button
                           Rect checkRect = currentWindow.getWindowSetting().getCheckRect();
                           // A single down event, action 0, is dispatched at the centre of the
                           // check rect; no up event follows here.
                           currentWindow.getWindowSetting()
                                 .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                       SystemClock.uptimeMillis(), 0,
                                       (checkRect.left + checkRect.right) / 2.0F,
                                       (checkRect.top + checkRect.bottom) / 2.0F, 0));
                           return;
                        }
                        if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(15.0F, button.getXpos(), button.getWidthF())) {
                           // delete
                           if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
                              // Removes the code point at the cursor and leaves the cursor where
                              // it is; at the end of the field nothing is removed.
                              String current = windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
                              int count = current.codePointCount(0, current.length());
                              StringBuilder result = new StringBuilder();
                              for (int i = 0; i < count; i++) {
                                 if (i != windowSetting.getCurCodePointIndex()) {
                                    result.append(new String(Character.toChars(current.codePointAt(i))));
                                 }
                              }
                              windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
                           }
                           return;
                        }
                        if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
                           // end
                           if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
                              // End moves the cursor past the last code point when nothing is
                              // pending.
                              String current = windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
                              cursor = current.codePointCount(0, current.length());
                              windowSetting.setCurCodePointIndex(cursor);
                              return;
                           }
                           return;
                        }
                        // Row 2 column 17 does nothing in a dialog.
                        if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())) {
                           return;
                        }
                        if (button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
                           // up: previous field
                           if (this.bufferPinyin.size() != 0 || this.bufferWord.length() != 0
                                 || windowSetting.getItemNo() != 5
                                 || windowSetting.getBufferIndex() == 0) {
                              return;
                           }
                           // Field 1 goes to 0 and field 2 to 1, each with the cursor at the end
                           // of the target.
                           if (windowSetting.getBufferIndex() != 1) {
                              if (windowSetting.getBufferIndex() == 2) {
                                 String text = windowSetting.getBuffer()[1].toString();
                                 windowSetting.setCurCodePointIndex(text.codePointCount(0, text.length()));
                                 windowSetting.setBufferIndex(1);
                              }
                              return;
                           }
                           String text = windowSetting.getBuffer()[0].toString();
                           windowSetting.setCurCodePointIndex(text.codePointCount(0, text.length()));
                           windowSetting.setBufferIndex(0);
                           return;
                        }
                        // Row 4 column 3 swaps modes 9 and 8 and reports the new mode with the
                        // caps state; the swap stands even when no message is shown.
                        if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(3.0F, button.getXpos(), button.getWidthF())) {
                           String message;
                           if (this.flagFullwidthHalfwidth == 9) {
                              this.flagFullwidthHalfwidth = 8;
                              if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                 message = this.capslock ? "Pinyin Fullwidth Uppercase" : "Pinyin Fullwidth";
                              } else if (this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                 message = this.capslock ? "拼音全形大寫" : "拼音全形";
                              } else {
                                 return;
                              }
                           } else if (this.flagFullwidthHalfwidth == 8) {
                              this.flagFullwidthHalfwidth = 9;
                              if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                                 message = this.capslock ? "Pinyin Uppercase" : "Pinyin";
                              } else if (this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                                 message = this.capslock ? "拼音大寫" : "拼音";
                              } else {
                                 return;
                              }
                           } else {
                              return;
                           }
                           this.systemMessage.show(message, 0, 30);
                           return;
                        }
                        // In a dialog the alt keys only set their flags; the switch happens on
                        // release in onDraw.
                        if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(4.5F, button.getXpos(), button.getWidthF())) {
                           this.altLeft = true;
                           return;
                        }
                        if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(10.5F, button.getXpos(), button.getWidthF())) {
                           this.altRight = true;
                           return;
                        }
                        // Row 4 column 6 is space, handled after this block; the others here are
                        // left, right and down.
                        if (!button.isWithin(4.0F, button.getYpos(), 0.0F) || !button.isWithin(6.0F, button.getXpos(), button.getWidthF())) {
                           if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(15.0F, button.getXpos(), button.getWidthF())) {
                              // left
                              if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0
                                    && windowSetting.getCurCodePointIndex() > 0) {
                                 // Left steps back one code point when nothing is pending and the
                                 // cursor is past 0.
                                 cursor = windowSetting.getCurCodePointIndex() - 1;
                                 windowSetting.setCurCodePointIndex(cursor);
                                 return;
                              }
                              return;
                           }
                           if (!button.isWithin(4.0F, button.getYpos(), 0.0F) || !button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
                              // right
                              if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())
                                    && this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
                                 // Right steps forward only while the cursor is before the end and
                                 // nothing is pending.
                                 String current = windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
                                 if (windowSetting.getCurCodePointIndex() < current.codePointCount(0, current.length())) {
                                    cursor = windowSetting.getCurCodePointIndex() + 1;
                                    windowSetting.setCurCodePointIndex(cursor);
                                    return;
                                 }
                              }
                              return;
                           }
                           // down: next field
                           if (this.bufferPinyin.size() != 0 || this.bufferWord.length() != 0
                                 || windowSetting.getItemNo() != 5) {
                              return;
                           }
                           // Down works only for item 5 with nothing pending: field 0 goes to 1
                           // and 1 to 2, with the cursor at the end; from field 2 nothing moves.
                           int nextIndex;
                           String text;
                           if (windowSetting.getBufferIndex() == 0) {
                              nextIndex = 1;
                              text = windowSetting.getBuffer()[1].toString();
                           } else {
                              if (windowSetting.getBufferIndex() != 1) {
                                 windowSetting.getBufferIndex();
                                 return;
                              }
                              nextIndex = 2;
                              text = windowSetting.getBuffer()[2].toString();
                           }
                           windowSetting.setCurCodePointIndex(text.codePointCount(0, text.length()));
                           windowSetting.setBufferIndex(nextIndex);
                           return;
                        }
                        // space
                        if (this.bufferPinyin.size() != 0 || this.bufferWord.length() != 0) {
                           return;
                        }
                        // Space inserts one space at the cursor, or appends it when the cursor is
                        // at the end, and the new length decides whether the result is stored.
                        String current = windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
                        int count = current.codePointCount(0, current.length());
                        int after = count - windowSetting.getCurCodePointIndex();
                        StringBuilder result = new StringBuilder();
                        StringBuilder spaces = new StringBuilder();
                        for (int i = 0; i < count; i++) {
                           if (i == windowSetting.getCurCodePointIndex()) {
                              for (int j = 0; j < 1; j++) {
                                 spaces.append(new String(Character.toChars(32)));
                              }
                              result.append(spaces);
                           }
                           result.append(Character.toChars(current.codePointAt(i)));
                        }
                        if (after == 0) {
                           for (int j = 0; j < 1; j++) {
                              spaces.append(new String(Character.toChars(32)));
                           }
                           result.append(spaces);
                        }
                        // Limits for space: items 1 and 21 allow 80; item 5 allows 12 in field 1
                        // and 80 in field 2; items 2, 8 and 22, and field 0 of item 5, always go
                        // to reset; other items return unchanged. Example: 11 code points in field
                        // 1 of item 5 become 12 and the cursor moves by 1.
                        int newCount = count + 1;
                        int itemNo = windowSetting.getItemNo();
                        if (itemNo != 1) {
                           if (itemNo == 2) {
                              break noRoom;
                           }
                           if (itemNo == 5) {
                              if (windowSetting.getBufferIndex() == 0) {
                                 break noRoom;
                              }
                              if (windowSetting.getBufferIndex() == 1) {
                                 if (newCount <= 12) {
                                    windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
                                    windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex() + 1);
                                    return;
                                 }
                                 break noRoom;
                              }
                              if (windowSetting.getBufferIndex() == 2) {
                                 if (newCount <= 80) {
                                    windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
                                    windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex() + 1);
                                    return;
                                 }
                                 break noRoom;
                              }
                              return;
                           }
                           if (itemNo == 8) {
                              break noRoom;
                           }
                           if (itemNo != 21) {
                              if (itemNo != 22) {
                                 return;
                              }
                              break noRoom;
                           }
                        }
                        // Reached for items 1 and 21; over 80 the block ends and the IME is reset.
                        if (newCount <= 80) {
                           windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
                           windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex() + 1);
                           return;
                        }
                     } else {
                        // tab inserts four spaces
                        if (this.bufferPinyin.size() != 0 || this.bufferWord.length() != 0) {
                           return;
                        }
                        String current = windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
                        int count = current.codePointCount(0, current.length());
                        int after = count - windowSetting.getCurCodePointIndex();
                        StringBuilder result = new StringBuilder();
                        StringBuilder spaces = new StringBuilder();
                        for (int i = 0; i < count; i++) {
                           if (i == windowSetting.getCurCodePointIndex()) {
                              for (int j = 0; j < 4; j++) {
                                 spaces.append(new String(Character.toChars(32)));
                              }
                              result.append(spaces);
                           }
                           result.append(Character.toChars(current.codePointAt(i)));
                        }
                        if (after == 0) {
                           for (int j = 0; j < 4; j++) {
                              spaces.append(new String(Character.toChars(32)));
                           }
                           result.append(spaces);
                        }
                        // Tab uses the same limits with four more code points. Example: field 2 of
                        // item 5 holding 77 code points would reach 81, so the IME is reset
                        // instead.
                        int newCount = count + 4;
                        int itemNo = windowSetting.getItemNo();
                        if (itemNo != 1) {
                           if (itemNo == 2) {
                              break noRoom;
                           }
                           if (itemNo == 5) {
                              if (windowSetting.getBufferIndex() == 0) {
                                 break noRoom;
                              }
                              if (windowSetting.getBufferIndex() == 1) {
                                 if (newCount <= 12) {
                                    windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
                                    windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex() + 4);
                                    return;
                                 }
                                 break noRoom;
                              }
                              if (windowSetting.getBufferIndex() == 2) {
                                 if (newCount <= 80) {
                                    windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
                                    windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex() + 4);
                                    return;
                                 }
                                 break noRoom;
                              }
                              return;
                           }
                           if (itemNo == 8) {
                              break noRoom;
                           }
                           if (itemNo != 21) {
                              if (itemNo != 22) {
                                 return;
                              }
                              break noRoom;
                           }
                        }
                        if (newCount <= 80) {
                           windowSetting.getBuffer()[windowSetting.getBufferIndex()] = result;
                           windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex() + 4);
                           return;
                        }
                     }
                  }
                  // Reached when a space or tab does not fit; the field is left as it was.
                  this.systemIME.reset();
                  return;
               }
               // home
               if (this.bufferPinyin.size() != 0 || this.bufferWord.length() != 0) {
                  return;
               }
               cursor = 0;
            }
            // Shared end for backspace and home: stores the cursor they computed.
            windowSetting.setCurCodePointIndex(cursor);
            return;
         }
         // Other key types are ignored in a dialog.
         return;
      }

      // input into the terminal connection
      if (currentWindow.getState() != 1) {
         return;
      }
      if (button.getType() == 't') {
         try {
            String key;
            // Composition applies in mode 9 or when pinyin is already pending. In any other mode
            // with nothing pending, the key is typed straight into bufferWord by the branches
            // after this block.
            if (this.bufferPinyin.size() == 0 && this.flagFullwidthHalfwidth == 9 || this.bufferPinyin.size() > 0) {
               // The same direct-typing keys as in the dialog branch are left out here; every
               // other key goes to the pinyin lookup, user map first.
               if ((!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(0.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(1.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(2.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(3.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(4.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(5.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(6.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(7.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(8.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(9.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(10.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(11.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(0.0F, button.getYpos(), 0.0F) || !button.isWithin(12.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(1.0F, button.getYpos(), 0.0F) || !button.isWithin(12.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(1.0F, button.getYpos(), 0.0F) || !button.isWithin(13.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(1.0F, button.getYpos(), 0.0F) || !button.isWithin(14.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(2.0F, button.getYpos(), 0.0F) || !button.isWithin(11.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(2.0F, button.getYpos(), 0.0F) || !button.isWithin(12.0F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(3.0F, button.getYpos(), 0.0F) || !button.isWithin(9.5F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(3.0F, button.getYpos(), 0.0F) || !button.isWithin(10.5F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(3.0F, button.getYpos(), 0.0F) || !button.isWithin(11.5F, button.getXpos(), button.getWidthF()))
                     && (!button.isWithin(4.0F, button.getYpos(), 0.0F) || !button.isWithin(6.0F, button.getXpos(), button.getWidthF()))) {
                  StringBuilder pinyinKeys = new StringBuilder();
                  for (int i = 0; i < this.bufferPinyin.size(); i++) {
                     pinyinKeys.append(this.bufferPinyin.get(i).getAlphanumericKey());
                  }
                  pinyinKeys.append(button.getAlphanumericKey());
                  String userWords = this.mapUserDefined.get(pinyinKeys.toString());
                  if (userWords != null && userWords.length() > 0) {
                     this.bufferPinyin.add(this.systemIME.new KeyButton(button));
                     this.bufferPinyinWord = new StringBuilder(userWords);
                  } else {
                     String tableWords = this.pinyinTable.getWords(pinyinKeys.toString());
                     if (tableWords != null && tableWords.length() > 0) {
                        this.bufferPinyin.add(this.systemIME.new KeyButton(button));
                        this.bufferPinyinWord = new StringBuilder(tableWords);
                     } else {
                        if (!this.pinyinTable.hasPrefix(pinyinKeys.toString())) {
                           return;
                        }
                        this.bufferPinyin.add(this.systemIME.new KeyButton(button));
                        this.bufferPinyinWord = new StringBuilder();
                     }
                  }
                  return;
               }
               // Direct keys use the same shift, caps lock and ctrl choice as the dialog; the ctrl
               // test reads the window's setting item, and the catch below reports any exception.
               if (this.shift) {
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKey();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKey2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKeyShift();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKeyShift2();
                  } else {
                     return;
                  }
               } else if (!this.ctrl || currentWindow.getWindowSetting().getItemNo() != 31
                     && currentWindow.getWindowSetting().getItemNo() != 32) {
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKeyShift();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKeyShift2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKey();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKey2();
                  } else {
                     return;
                  }
               } else {
                  byte control;
                  if (this.flagFullwidthHalfwidth == 9) {
                     control = this.letterToIndex(button.getKey());
                  } else if (this.flagFullwidthHalfwidth != 8) {
                     control = 0;
                  } else {
                     control = this.letterToIndex(button.getKey2());
                  }
                  if (control != 0) {
                     this.bufferWord.append(new String(Character.toChars(control)));
                     return;
                  }
                  if (this.capslock) {
                     if (this.flagFullwidthHalfwidth == 9) {
                        key = button.getKeyShift();
                     } else if (this.flagFullwidthHalfwidth == 8) {
                        key = button.getKeyShift2();
                     } else {
                        return;
                     }
                  } else if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKey();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKey2();
                  } else {
                     return;
                  }
               }
            } else if (this.shift) {
               if (this.capslock) {
                  if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKey();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKey2();
                  } else {
                     return;
                  }
               } else if (this.flagFullwidthHalfwidth == 9) {
                  key = button.getKeyShift();
               } else if (this.flagFullwidthHalfwidth == 8) {
                  key = button.getKeyShift2();
               } else {
                  return;
               }
            } else if (!this.ctrl || currentWindow.getWindowSetting().getItemNo() != 31
                  && currentWindow.getWindowSetting().getItemNo() != 32) {
               if (this.capslock) {
                  if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKeyShift();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKeyShift2();
                  } else {
                     return;
                  }
               } else if (this.flagFullwidthHalfwidth == 9) {
                  key = button.getKey();
               } else if (this.flagFullwidthHalfwidth == 8) {
                  key = button.getKey2();
               } else {
                  return;
               }
            } else {
               byte control;
               if (this.flagFullwidthHalfwidth == 9) {
                  control = this.letterToIndex(button.getKey());
               } else if (this.flagFullwidthHalfwidth != 8) {
                  control = 0;
               } else {
                  control = this.letterToIndex(button.getKey2());
               }
               if (control != 0) {
                  this.bufferWord.append(new String(Character.toChars(control)));
                  return;
               }
               if (this.capslock) {
                  if (this.flagFullwidthHalfwidth == 9) {
                     key = button.getKeyShift();
                  } else if (this.flagFullwidthHalfwidth == 8) {
                     key = button.getKeyShift2();
                  } else {
                     return;
                  }
               } else if (this.flagFullwidthHalfwidth == 9) {
                  key = button.getKey();
               } else if (this.flagFullwidthHalfwidth == 8) {
                  key = button.getKey2();
               } else {
                  return;
               }
            }
            this.bufferWord.append(key);
            return;
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            return;
         }
      }
      // Apart from 't', only 'f' keys act on the terminal.
      if (button.getType() != 'f') {
         return;
      }
      // Terminal backspace shortens pending pinyin as in the dialog. With no pinyin but pending
      // text, the last code point goes. With nothing pending, the single byte 127 is written and
      // flushed.
      if (button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(13.0F, button.getXpos(), button.getWidthF())) {
         // backspace
         if (this.bufferPinyin.size() > 0) {
            this.bufferPinyin.remove(this.bufferPinyin.size() - 1);
            StringBuilder pinyinKeys = new StringBuilder();
            for (int i = 0; i < this.bufferPinyin.size(); ++i) {
               pinyinKeys.append(this.bufferPinyin.get(i).getAlphanumericKey());
            }
            String userWords = this.mapUserDefined.get(pinyinKeys.toString());
            if (userWords != null && userWords.length() > 0) {
               this.bufferPinyinWord = new StringBuilder(userWords);
            } else {
               String tableWords = this.pinyinTable.getWords(pinyinKeys.toString());
               if (tableWords != null && tableWords.length() > 0) {
                  this.bufferPinyinWord = new StringBuilder(tableWords);
               } else if (this.pinyinTable.hasPrefix(pinyinKeys.toString())) {
                  this.bufferPinyinWord = new StringBuilder();
               } else {
                  this.bufferPinyin.clear();
                  this.bufferPinyinWord = new StringBuilder();
                  this.spread = false;
               }
            }
            return;
         }
         if (this.bufferWord.length() <= 0) {
            try {
               byte[] bytes = {127};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         int count = this.bufferWord.codePointCount(0, this.bufferWord.length());
         StringBuilder result = new StringBuilder();
         for (int i = 0; i < count - 1; ++i) {
            result.append(new String(Character.toChars(this.bufferWord.codePointAt(i))));
         }
         this.bufferWord = new StringBuilder(result);
         return;
      }
      // Row 0 columns 15 and 16 send the menu's left and middle shortcut strings, encoded with the
      // window's encoding, even while text is pending.
      if (button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(15.0F, button.getXpos(), button.getWidthF())) {
         try {
            byte[] bytes = this.viewHost.getActivity().getSession().getMenuConfig().leftShortcutKeys.getBytes(currentWindow.getEncoding());
            currentWindow.getClientThread().getOutputStream().write(bytes);
            currentWindow.getClientThread().getOutputStream().flush();
            return;
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            return;
         }
      }
      if (button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
         try {
            byte[] bytes = this.viewHost.getActivity().getSession().getMenuConfig().middleShortcutKeys.getBytes(currentWindow.getEncoding());
            currentWindow.getClientThread().getOutputStream().write(bytes);
            currentWindow.getClientThread().getOutputStream().flush();
            return;
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            return;
         }
      }
      // Row 0 column 17 writes the single byte 27 at once, whether or not text is pending.
      if (button.isWithin(0.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())) {
         try {
            byte[] bytes = {27};
            currentWindow.getClientThread().getOutputStream().write(bytes);
            currentWindow.getClientThread().getOutputStream().flush();
            return;
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            return;
         }
      }
      // Row 1 columns 15 to 17 and row 2 columns 15 to 17 each write a fixed byte sequence, and
      // row 1 column 0 a single byte, only when nothing is pending; otherwise the key does
      // nothing.
      if (button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(15.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 50, 126};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      if (button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 49, 126};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      if (button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {9};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      if (button.isWithin(1.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 53, 126};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      // Caps lock flips and reports here exactly as in the dialog.
      if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())) {
         try {
            this.capslock = !this.capslock;
            String message;
            if (this.flagFullwidthHalfwidth == 8) {
               if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                  message = this.capslock ? "Pinyin Fullwidth Uppercase" : "Pinyin Fullwidth";
               } else {
                  if (!this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                     return;
                  }
                  message = this.capslock ? "拼音全形大寫" : "拼音全形";
               }
            } else {
               if (this.flagFullwidthHalfwidth != 9) {
                  return;
               }
               if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
                  message = this.capslock ? "Pinyin Uppercase" : "Pinyin";
               } else {
                  if (!this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
                     return;
                  }
                  message = this.capslock ? "拼音大寫" : "拼音";
               }
            }
            this.systemMessage.show(message, 0, 30);
            return;
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            return;
         }
      }
      if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(13.0F, button.getXpos(), button.getWidthF())) {
         // enter: send the collected text, or a line break
         currentWindow.getSystemIME().getBuffer().append(this.bufferWord.toString());
         this.bufferWord = new StringBuilder();
         // The pending word is appended to the window IME buffer first, so enter sends that
         // buffer's whole content, not only the latest word.
         String text = currentWindow.getSystemIME().getBuffer().toString();
         try {
            if (text.length() > 0) {
               OutputStream stream;
               // For "Big5" each UTF-16 char becomes two bytes from the window's table, high byte
               // first; a char not in the table becomes two bytes of 32. Example: a mapped value
               // 0x1234 gives 0x12 then 0x34. The array is always twice the char count.
               if ("Big5".equals(currentWindow.getEncoding())) {
                  HashMap<Integer, Integer> map = currentWindow.getBig5Table().getMap();
                  byte[] bytes = new byte[text.length() * 2];
                  for (int i = 0; i < text.length(); i++) {
                     char ch = text.charAt(i);
                     Integer code = map.get(new Integer(ch));
                     if (code != null) {
                        int index = i * 2;
                        bytes[index] = (byte) (code.intValue() >> 8 & 0xff);
                        bytes[index + 1] = (byte) (code.intValue() & 0xff);
                     } else {
                        int index = i * 2;
                        bytes[index] = 32;
                        bytes[index + 1] = 32;
                     }
                  }
                  currentWindow.getClientThread().getOutputStream().write(bytes);
                  stream = currentWindow.getClientThread().getOutputStream();
               } else {
                  // Other encodings use String.getBytes. An unknown encoding name throws
                  // UnsupportedEncodingException, which the catch reports, and the buffer is kept.
                  currentWindow.getClientThread().getOutputStream()
                        .write(text.getBytes(currentWindow.getEncoding()));
                  stream = currentWindow.getClientThread().getOutputStream();
               }
               stream.flush();
               currentWindow.getSystemIME().setBuffer(new StringBuilder());
               return;
            }
            // With nothing to send, the two bytes 13 and 10 are written.
            byte[] bytes = {13, 10};
            currentWindow.getClientThread().getOutputStream().write(bytes);
            currentWindow.getClientThread().getOutputStream().flush();
            return;
         } catch (Exception e) {
            this.systemView.setErrorMsg(errorPrefix +
                  e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
            return;
         }
      }
      if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(15.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 51, 126};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 52, 126};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      if (button.isWithin(2.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 54, 126};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      // Shift sets its flag on press; onDraw clears it when the key is released.
      if (button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())
            || button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(12.5F, button.getXpos(), button.getWidthF())) {
         this.shift = true;
         return;
      }
      if (button.isWithin(3.0F, button.getYpos(), 0.0F) && button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
         if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 65};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      // Row 4 column 1.5 hands control to the system menu: the menu becomes active, the window
      // inactive, and the IME buffer is emptied and reset before the IME starts moving down.
      if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(1.5F, button.getXpos(), button.getWidthF())) {
         this.systemView.getSystemMenu().setActive(true);
         this.systemView.getSystemMenu().setPreviousY(-1);
         this.systemView.getCurrentWindow().setActive(false);
         this.systemIME.setBuffer(new StringBuilder());
         this.systemIME.reset();
         this.systemIME.setLoop(false);
         this.systemIME.setStateNo(1);
         this.systemIME.startMoveDown();
         this.systemIME.setSight(2);
         return;
      }
      if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(0.0F, button.getXpos(), button.getWidthF())
            || button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(13.5F, button.getXpos(), button.getWidthF())) {
         this.ctrl = true;
         return;
      }
      // Row 4 column 3 skips this block and reaches the width toggle at the end. Every other key
      // is handled inside, and a key matched by none of the tests returns at its end.
      if (!button.isWithin(4.0F, button.getYpos(), 0.0F) || !button.isWithin(3.0F, button.getXpos(), button.getWidthF())) {
         if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(4.5F, button.getXpos(), button.getWidthF())) {
            this.altLeft = true;
            return;
         }
         if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(10.5F, button.getXpos(), button.getWidthF())) {
            this.altRight = true;
            return;
         }
         // Space goes into the window IME buffer when it already holds text, so it is sent with
         // that text on enter; otherwise the single byte 32 is sent at once. With pinyin or a word
         // pending it does nothing.
         if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(6.0F, button.getXpos(), button.getWidthF())) {
            if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
               String text = currentWindow.getSystemIME().getBuffer().toString();
               try {
                  if (text.length() > 0) {
                     currentWindow.getSystemIME().getBuffer().append(Character.toChars(32));
                     return;
                  }
                  byte[] bytes = {32};
                  currentWindow.getClientThread().getOutputStream().write(bytes);
                  currentWindow.getClientThread().getOutputStream().flush();
                  return;
               } catch (Exception e) {
                  this.systemView.setErrorMsg(errorPrefix +
                        e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                  return;
               }
            }
            return;
         }
         // Row 4 column 12 opens the window's setting dialog at item 30 and sets the window type
         // to 3.
         if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(12.0F, button.getXpos(), button.getWidthF())) {
            TerminalView window = this.systemView.getCurrentWindow();
            window.getWindowSetting().setItemNo(30);
            window.getWindowSetting().setActive(true);
            window.getWindowSetting().getSystemIME().setActive(true);
            window.setType(3);
            return;
         }
         // Row 4 columns 15, 16 and 17 write three-byte sequences only when nothing is pending.
         if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(15.0F, button.getXpos(), button.getWidthF())) {
            if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
               try {
                  byte[] bytes = {27, 91, 68};
                  currentWindow.getClientThread().getOutputStream().write(bytes);
                  currentWindow.getClientThread().getOutputStream().flush();
                  return;
               } catch (Exception e) {
                  this.systemView.setErrorMsg(errorPrefix +
                        e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                  return;
               }
            }
            return;
         }
         if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(16.0F, button.getXpos(), button.getWidthF())) {
            if (this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
               try {
                  byte[] bytes = {27, 91, 66};
                  currentWindow.getClientThread().getOutputStream().write(bytes);
                  currentWindow.getClientThread().getOutputStream().flush();
                  return;
               } catch (Exception e) {
                  this.systemView.setErrorMsg(errorPrefix +
                        e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
                  return;
               }
            }
            return;
         }
         if (button.isWithin(4.0F, button.getYpos(), 0.0F) && button.isWithin(17.0F, button.getXpos(), button.getWidthF())
               && this.bufferPinyin.size() == 0 && this.bufferWord.length() == 0) {
            try {
               byte[] bytes = {27, 91, 67};
               currentWindow.getClientThread().getOutputStream().write(bytes);
               currentWindow.getClientThread().getOutputStream().flush();
               return;
            } catch (Exception e) {
               this.systemView.setErrorMsg(errorPrefix +
                     e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
               return;
            }
         }
         return;
      }
      // fullwidth / halfwidth toggle
      String message;
      // Swaps modes 9 and 8 before the message is chosen; any other mode is left as it is, with no
      // message.
      if (this.flagFullwidthHalfwidth == 9) {
         this.flagFullwidthHalfwidth = 8;
         if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
            message = this.capslock ? "Pinyin Fullwidth Uppercase" : "Pinyin Fullwidth";
         } else {
            if (!this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
               return;
            }
            message = this.capslock ? "拼音全形大寫" : "拼音全形";
         }
      } else {
         if (this.flagFullwidthHalfwidth != 8) {
            return;
         }
         this.flagFullwidthHalfwidth = 9;
         if (this.viewHost.getWindowData().getMenuConfig().language.equals("0")) {
            message = this.capslock ? "Pinyin Uppercase" : "Pinyin";
         } else {
            if (!this.viewHost.getWindowData().getMenuConfig().language.equals("1")) {
               return;
            }
            message = this.capslock ? "拼音大寫" : "拼音";
         }
      }
      // Uses the same 0 and 30 arguments as the other mode messages.
      this.systemMessage.show(message, 0, 30);
   }
}
