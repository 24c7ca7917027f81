/*
 * Draws one connection's setting panel on a Canvas in design units (800 by 480, scaled through
 * SystemView) and turns its touches into changes to the connection's WindowConfig or the shared
 * MenuConfig. itemNo drives both draw() and dispatchTouchEvent(): a multiple of ten is a page of
 * rows, any other value is one open item. open() loads that item into the buffers and raises the
 * keyboard; submit() or confirm() (the check) writes, saves the session and returns to the page.
 * Choice rows write and save on the tap itself. buffer, bufferIndex and curCodePointIndex are
 * shared with the keyboard through the getters and setters, and update() blinks the cursor they
 * draw.
 */
package tw.wellania.bbsclientfree.view.main.system.window.setting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Locale;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.MainView.WindowData.MenuConfig;
import tw.wellania.bbsclientfree.view.MainView.WindowData.WindowConfig;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Layer 4: the setting panel of one TerminalView. itemNo picks what shows: a page (0 the
 * connection's settings, 10 Preference, 20 New Connection, 30 shortcut keys) while the window is
 * type 3, or one item of that page while the window is type 2 with the keyboard showing. The
 * keyboards type into the buffer at bufferIndex (cursor at curCodePointIndex) and submit by
 * pressing the check rectangle; the items that are not text take one of their values with a tap
 * on the page. A submitted value goes into the window's WindowConfig or the preferences (the
 * MenuConfig) and is saved on the device.
 */
public class WindowSetting {
	// rows of a page, in design units
	private static final int ROW_TOP = 100;
	private static final int ROW_HEIGHT = 48;
	// rows of an open item, above the keyboard and its word strip
	private static final int EDIT_TOP = 96;
	/**
	 * Item rows start at 96 and step by 40, so row n of an open item covers design y from 96 + 40n
	 * to 136 + 40n; dispatchTouchEvent inverts the same formula.
	 */
	private static final int EDIT_HEIGHT = 40;
	private static final int LABEL_LEFT = 40;
	private static final int VALUE_LEFT = 290;
	private static final int VALUE_RIGHT = 780;
	// the colour sliders of item 12
	private static final int TRACK_LEFT = 290;
	private static final int TRACK_WIDTH = 390;
	// milliseconds the cursor shows, then hides
	private static final int CURSOR_BLINK = 500;

	// the items of pages 0, 10, 20 and 30, one row each
	private static final int[][] PAGE_ITEMS = {
		{1, 2, 3, 4, 5, 6, 8}, {11, 12, 13, 14}, {21, 22, 23}, {31, 32}};
	// the encodings TerminalView decodes
	private static final String[] ENCODINGS = {"Big5", "GB2312", "UTF-8", "Latin1"};
	// item 23: telnet, SSH
	private static final String[] PORTS = {"23", "22"};
	/**
	 * The stored values of the two-choice preferences; isChinese() compares the language against
	 * "1", the second entry.
	 */
	private static final String[] SWITCHES = {"0", "1"};

	private MainView mainView;
	private TerminalView window;
	private SystemView systemView;
	private Paint backgroundPaint;
	private Paint boxPaint;
	private Paint selectedPaint;
	private Paint titlePaint;
	private Paint labelPaint;
	private Paint textPaint;
	private Paint selectedTextPaint;
	private Rect checkRect;
	private Rect backRect;

	/**
	 * While false, dispatchTouchEvent passes every event on by returning false.
	 */
	private volatile boolean active;
	private volatile int itemNo;
	/**
	 * Three buffers because item 5 edits account, password and prompt at once; every other text
	 * item uses only buffer[0].
	 */
	private StringBuilder[] buffer;
	/**
	 * Index into buffer of the field being typed in; item 5 changes it by tapping a row.
	 */
	private volatile int bufferIndex;
	private volatile int curCodePointIndex;

	// colour adjustment previewed on item 12; 0 leaves the colours unchanged
	private float hueDegree;
	private float saturationDegree;
	private float brightnessDegree;
	private float contrastDegree;

	// the New Connection page keeps its values here until the connection is made
	private String newName;
	private String newHost;
	private String newPort;

	// a gesture that began outside the panel's controls belongs to the keyboard
	private boolean imeGesture;
	/**
	 * Milliseconds gathered from timer ticks since the cursor last flipped.
	 */
	private int blinkTime;
	private volatile boolean cursorShown;

	public WindowSetting(MainView mainView, TerminalView window) {
		this.mainView = mainView;
		this.window = window;
		systemView = mainView.getActivity().getSession().getSystemView();

		buffer = new StringBuilder[] { new StringBuilder(), new StringBuilder(), new StringBuilder() };
		// Back sits at the top left and the check at the top right, each 64 design units high.
		backRect = new Rect(systemView.scaleX(20), systemView.scaleY(20),
				systemView.scaleX(148), systemView.scaleY(84));
		checkRect = new Rect(systemView.scaleX(716), systemView.scaleY(20),
				systemView.scaleX(780), systemView.scaleY(84));

		newName = "";
		newHost = "";
		// A new connection defaults to the first port choice, the telnet entry.
		newPort = PORTS[0];
		cursorShown = true;

		backgroundPaint = new Paint();
		backgroundPaint.setColor(0xffdcdcdc);
		boxPaint = new Paint();
		boxPaint.setColor(0xfffcfcfc);
		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setColor(0xff3c3cfc);

		TextPreview.Setting setting = systemView.getSystemText().getSetting();
		titlePaint = setting.getTitlePaint();
		labelPaint = setting.getLabelPaint();
		textPaint = setting.getTextPaint();
		// A copy, so setting its colour leaves the shared text paint of the setting text
		// unchanged.
		selectedTextPaint = new Paint(textPaint);
		selectedTextPaint.setColor(0xfffcfcfc);
	}

	public void draw(Canvas canvas) {
		// itemNo is read once so one frame draws one state even if a touch changes it mid-draw.
		int item = itemNo;
		// Integer division rounds down to the page, so item 22 gives page 20 and page 20 gives
		// itself.
		int page = item / 10 * 10;

		canvas.drawRect(0.0F, 0.0F, systemView.scaleX(800), systemView.scaleY(480), backgroundPaint);

		Bitmap back = window.getBack();
		if (null != back) {
			canvas.drawBitmap(back, null, backRect, null);
		}
		Bitmap check = window.getCheck();
		if (null != check) {
			canvas.drawBitmap(check, null, checkRect, null);
		}
		String title = title(page);
		canvas.drawText(title, systemView.scaleX(400) - titlePaint.measureText(title) / 2.0F,
				baseline(titlePaint, systemView.scaleY(52)), titlePaint);

		// Equal only for a page, whose rows come from PAGE_ITEMS at page / 10.
		if (item == page) {
			drawPage(canvas, PAGE_ITEMS[page / 10]);
		}
		else if (item == 5) {
			for (int index = 0; index < buffer.length; index++) {
				String value = buffer[index].toString();
				// The password (index 1) shows as stars; the cursor and underline go to the field
				// at bufferIndex.
				drawField(canvas, EDIT_TOP + EDIT_HEIGHT * index, EDIT_HEIGHT, loginLabel(index),
						1 == index ? stars(value) : value, index == bufferIndex);
			}
		}
		else if (item == 12) {
			// Sliders draw the working values held by this panel, not the saved preferences, so a
			// drag previews before submit.
			float[] degrees = {hueDegree, saturationDegree, brightnessDegree, contrastDegree};
			for (int index = 0; index < degrees.length; index++) {
				drawSlider(canvas, index, degrees[index]);
			}
		}
		else {
			drawField(canvas, EDIT_TOP, EDIT_HEIGHT, label(item), buffer[0].toString(), true);
		}
	}

	private void drawPage(Canvas canvas, int[] items) {
		for (int row = 0; row < items.length; row++) {
			int item = items[row];
			int top = ROW_TOP + ROW_HEIGHT * row;
			String[] choices = choices(item);
			if (null == choices) {
				drawField(canvas, top, ROW_HEIGHT, label(item), shown(item), false);
				continue;
			}

			canvas.drawText(label(item), systemView.scaleX(LABEL_LEFT),
					baseline(labelPaint, systemView.scaleY(top + ROW_HEIGHT / 2.0F)), labelPaint);
			String chosen = choice(item);
			// Only item 6 draws pictures; every other choice row draws a box with its label.
			Bitmap[] icons = 6 == item ? icons() : null;
			for (int index = 0; index < choices.length; index++) {
				// Splits the value column evenly among the choices, as dispatchTouchEvent does
				// when hit-testing them.
				Rect rect = choiceRect(row, index, choices.length);
				// The row's stored value picks the highlighted choice; a stored value not in the
				// list highlights none.
				boolean selected = choices[index].equals(chosen);
				if (null != icons) {
					// colour keys show as the ring icons, the chosen one framed
					if (selected) {
						canvas.drawRect(rect, selectedPaint);
					}
					Rect icon = new Rect(rect);
					icon.inset(systemView.scaleX(3), systemView.scaleY(3));
					if (null != icons[index]) {
						canvas.drawBitmap(icons[index], null, icon, null);
					}
					continue;
				}
				canvas.drawRect(rect, selected ? selectedPaint : boxPaint);
				String text = choiceLabel(item, index);
				Paint paint = selected ? selectedTextPaint : textPaint;
				canvas.drawText(text, rect.exactCenterX() - paint.measureText(text) / 2.0F,
						baseline(paint, rect.exactCenterY()), paint);
			}
		}
	}

	/**
	 * One text row: the label, then the value in a box. The open field shows its cursor, and
	 * its text scrolls left to keep the cursor inside the box.
	 */
	private void drawField(Canvas canvas, int top, int height, String label, String value, boolean open) {
		canvas.drawText(label, systemView.scaleX(LABEL_LEFT),
				baseline(labelPaint, systemView.scaleY(top + height / 2.0F)), labelPaint);

		Rect box = new Rect(systemView.scaleX(VALUE_LEFT), systemView.scaleY(top + 6),
				systemView.scaleX(VALUE_RIGHT), systemView.scaleY(top + height - 6));
		canvas.drawRect(box, boxPaint);
		if (open) {
			canvas.drawRect(box.left, box.bottom - systemView.scaleY(3), box.right, box.bottom, selectedPaint);
		}

		float left = box.left + systemView.scaleX(6);
		float cursor = 0.0F;
		if (open) {
			// The cursor is clamped to the value's code-point count, so a stale index past the end
			// puts the cursor after the last character.
			int count = value.codePointCount(0, value.length());
			// Code points are turned into a char offset so a character outside the BMP is never
			// split.
			int end = value.offsetByCodePoints(0, Math.min(curCodePointIndex, count));
			cursor = textPaint.measureText(visible(value.substring(0, end)));
		}
		// Shifts the text left by however far the cursor runs past the box less 12 units of
		// padding; for a cursor 500 px in and 478 px of room the shift is 22 px, and a short value
		// gets 0.
		float shift = Math.max(0.0F, cursor - (box.width() - systemView.scaleX(12)));

		// save() and restore() bracket the clip, so text scrolled past the box edges is cut off
		// there and later drawing is not clipped.
		canvas.save();
		canvas.clipRect(box);
		float y = baseline(textPaint, box.exactCenterY());
		canvas.drawText(visible(value), left - shift, y, textPaint);
		if (open && cursorShown) {
			canvas.drawRect(left - shift + cursor, box.top + systemView.scaleY(4),
					left - shift + cursor + 2.0F, box.bottom - systemView.scaleY(4), textPaint);
		}
		canvas.restore();
	}

	private void drawSlider(Canvas canvas, int index, float degree) {
		int top = EDIT_TOP + EDIT_HEIGHT * index;
		float center = systemView.scaleY(top + EDIT_HEIGHT / 2.0F);
		canvas.drawText(colourLabel(index), systemView.scaleX(LABEL_LEFT), baseline(labelPaint, center), labelPaint);

		canvas.drawRect(systemView.scaleX(TRACK_LEFT), center - 2.0F,
				systemView.scaleX(TRACK_LEFT + TRACK_WIDTH), center + 2.0F, boxPaint);
		float limit = 0 == index ? 180.0F : 100.0F;
		// Maps -limit..limit onto the 390-unit track: a degree of 0 lands at 290 + 195 = 485, +100
		// on a 100 limit at 680.
		float x = systemView.scaleX(TRACK_LEFT + TRACK_WIDTH * (degree + limit) / (2.0F * limit));
		canvas.drawCircle(x, center, systemView.scaleY(12), selectedPaint);

		String text = String.valueOf(Math.round(degree));
		canvas.drawText(text, systemView.scaleX(VALUE_RIGHT) - textPaint.measureText(text),
				baseline(textPaint, center), textPaint);
	}

	/**
	 * Takes the touches while the panel shows. On a page a tap opens a text item (or the colours)
	 * or picks a value; on an open item the check submits it, Back leaves it, and the other
	 * gestures go on to the keyboard.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!active) {
			return false;
		}

		// getActionIndex picks the pointer the event is about, so a second finger's down or up is
		// hit-tested where it touched.
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		int x = (int) event.getX(index);
		int y = (int) event.getY(index);
		// Only ACTION_DOWN counts as the start of a gesture; a second finger's down is not one.
		boolean down = MotionEvent.ACTION_DOWN == action;

		// the keyboards press the check in the middle of their own gesture, which goes on
		if (down && checkRect.contains(x, y)) {
			if (itemNo % 10 != 0) {
				submit();
			}
			else {
				confirm();
			}
			return true;
		}
		// A new gesture forgets where the previous one went.
		if (down) {
			imeGesture = false;
		}
		// Once a gesture has gone to the keyboard, its moves and up follow it there, even over
		// Back.
		if (imeGesture) {
			return getSystemIME().dispatchTouchEvent(event);
		}
		if (down && backRect.contains(x, y)) {
			back();
			return true;
		}

		if (itemNo % 10 != 0) {
			// Raw pixels are divided by the scale ratio to get design units; a touch at design y
			// 150 gives (150 - 96) / 40 = 1.35, row 1.
			float designY = y / systemView.getRatioY();
			int row = (int) Math.floor((designY - EDIT_TOP) / EDIT_HEIGHT);
			// Accepting moves as well as downs lets a drag along a track change the value
			// continuously.
			if (12 == itemNo && 0 <= row && row < 4 &&
				(down || MotionEvent.ACTION_MOVE == action)) {
				slide(row, x / systemView.getRatioX());
				return true;
			}
			// Tapping a login field moves typing there with the cursor at its end.
			if (5 == itemNo && 0 <= row && row < buffer.length && down) {
				bufferIndex = row;
				curCodePointIndex = buffer[row].codePointCount(0, buffer[row].length());
				return true;
			}
			// A down elsewhere on an open item starts a keyboard gesture, which the later events
			// of that gesture follow.
			if (down) {
				imeGesture = true;
				return getSystemIME().dispatchTouchEvent(event);
			}
			// Moves and ups of a gesture that began on a slider or a field row stay with this
			// panel.
			return true;
		}

		// Pages are 0, 10, 20 and 30, so this keeps the PAGE_ITEMS index in range.
		if (down && itemNo <= 30) {
			int[] items = PAGE_ITEMS[itemNo / 10];
			for (int row = 0; row < items.length; row++) {
				String[] choices = choices(items[row]);
				if (null == choices) {
					Rect rect = new Rect(0, systemView.scaleY(ROW_TOP + ROW_HEIGHT * row),
							systemView.scaleX(800), systemView.scaleY(ROW_TOP + ROW_HEIGHT * (row + 1)));
					if (rect.contains(x, y)) {
						open(items[row]);
						break;
					}
					continue;
				}
				// Choice rects do not overlap, so at most one choice of a row matches the tap.
				for (int choice = 0; choice < choices.length; choice++) {
					if (choiceRect(row, choice, choices.length).contains(x, y)) {
						choose(items[row], choice);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Engine calls this on every timer tick while the panel shows: it blinks the cursor.
	 */
	public void update() {
		// Adds the timer's period each tick; with a 50 ms period the cursor flips every 10 ticks.
		blinkTime += mainView.getActivity().getTimerPeriod();
		if (blinkTime >= CURSOR_BLINK) {
			blinkTime = 0;
			cursorShown = !cursorShown;
		}
	}

	/**
	 * Opens a text item, or the colours, with the keyboard sliding up below it: the buffers hold
	 * the current values until the item is submitted.
	 */
	private void open(int item) {
		WindowConfig windowConfig = window.getWindowConfig();
		MenuConfig menuConfig = getMenuConfig();

		// Fresh buffers each time, so a caller holding the old array from getBuffer() no longer
		// sees typing.
		buffer = new StringBuilder[] { new StringBuilder(), new StringBuilder(), new StringBuilder() };
		if (5 == item) {
			buffer[0].append(text(windowConfig.account));
			buffer[1].append(text(windowConfig.password));
			buffer[2].append(text(windowConfig.keyword));
		}
		else if (12 == item) {
			// The stored degrees must parse as floats; Float.parseFloat throws
			// NumberFormatException on any other text.
			hueDegree = Float.parseFloat(menuConfig.hueDegree);
			saturationDegree = Float.parseFloat(menuConfig.saturationDegree);
			brightnessDegree = Float.parseFloat(menuConfig.brightnessDegree);
			contrastDegree = Float.parseFloat(menuConfig.contrastDegree);
		}
		else {
			buffer[0].append(value(item));
		}
		// Typing starts in the first field with the cursor after its last code point.
		bufferIndex = 0;
		curCodePointIndex = buffer[0].codePointCount(0, buffer[0].length());
		// Set after the buffers, so a draw that sees the new item finds its values ready.
		itemNo = item;

		// the keyboard slides up as the IME's top arrow makes it
		ImeView ime = getSystemIME();
		ime.reset();
		ime.setActive(true);
		ime.setStateNo(4);
		ime.startMoveUp();
		// Type 2 is the single-item view with the keyboard; submit() sets type 3 to go back to the
		// page.
		window.setType(2);
	}

	/**
	 * Writes the open item into the connection or the preferences, saves, and goes back to the
	 * page. A port that is not a number from 1 to 65535 is refused and stays open.
	 */
	private void submit() {
		WindowConfig windowConfig = window.getWindowConfig();
		MenuConfig menuConfig = getMenuConfig();
		// The single-buffer items all submit buffer[0]; item 5 reads its three buffers itself.
		String text = buffer[0].toString();

		switch (itemNo) {
			case 1:
				windowConfig.name = text;
				break;
			case 2:
				// Locale.ROOT keeps the lower-casing independent of the device language.
				windowConfig.serverIpAddress = text.toLowerCase(Locale.ROOT);
				// The description is rebuilt from host and port so it always matches the pair just
				// saved.
				windowConfig.description = windowConfig.serverIpAddress + ":" + windowConfig.serverPort;
				break;
			case 3:
				// "0", "65536", an empty field and "abc" all fail, and the item stays open with
				// its text.
				if (!isPort(text)) {
					message("Port: 1 to 65535", "\u9023\u63a5\u57e0\uff1a1 \u5230 65535");
					return;
				}
				windowConfig.serverPort = text;
				windowConfig.description = windowConfig.serverIpAddress + ":" + windowConfig.serverPort;
				break;
			case 5:
				windowConfig.account = buffer[0].toString();
				windowConfig.password = buffer[1].toString();
				windowConfig.keyword = buffer[2].toString();
				break;
			case 8:
				windowConfig.sshUser = text;
				break;
			case 12:
				menuConfig.hueDegree = String.valueOf(Math.round(hueDegree));
				menuConfig.saturationDegree = String.valueOf(Math.round(saturationDegree));
				menuConfig.brightnessDegree = String.valueOf(Math.round(brightnessDegree));
				menuConfig.contrastDegree = String.valueOf(Math.round(contrastDegree));
				break;
			case 21:
				newName = text;
				break;
			case 22:
				newHost = text.toLowerCase(Locale.ROOT);
				break;
			case 31:
				menuConfig.leftShortcutKeys = text;
				break;
			case 32:
				menuConfig.middleShortcutKeys = text;
				break;
			default:
				return;
		}
		if (itemNo <= 8) {
			// the ring shows the name and the description
			systemView.getSystemMenu().updateTitles();
		}
		// Saves the whole session, so changes made on the page but not saved go too.
		save();

		// Drops back to the page: item 22 returns to page 20, item 8 to page 0.
		itemNo = itemNo / 10 * 10;
		window.setType(3);
	}

	/**
	 * The check on a page: New Connection makes its connection; every page then closes as Back
	 * closes it.
	 */
	private void confirm() {
		if (20 != itemNo) {
			back();
			return;
		}
		// The port needs no check here since it can only be one of the two PORTS choices.
		if (0 == newName.length() || 0 == newHost.length()) {
			message("Enter a name and a host", "\u8acb\u8f38\u5165\u540d\u7a31\u8207\u4e3b\u6a5f");
			return;
		}

		MainView.WindowData session = mainView.getActivity().getSession();
		MenuConfig menuConfig = getMenuConfig();
		WindowConfig entry = window.getWindowConfig();
		// New connections take the colours in turn: with 13 connections the index is 3, the fourth
		// entry of colours().
		int colour = session.getConnectionList().size() % 10;

		WindowConfig windowConfig = new WindowConfig();
		windowConfig.type = "1";
		windowConfig.name = newName;
		windowConfig.description = newHost + ":" + newPort;
		windowConfig.icon = colours(menuConfig)[colour];
		windowConfig.iconFocus = focusImages(menuConfig)[colour];
		// The new entry reuses this window's button and dialog images.
		windowConfig.check = entry.check;
		windowConfig.back = entry.back;
		windowConfig.closeIcon = entry.closeIcon;
		windowConfig.dialogImage = entry.dialogImage;
		windowConfig.encoding = ENCODINGS[0];
		windowConfig.serverIpAddress = newHost;
		windowConfig.serverPort = newPort;
		windowConfig.account = "";
		windowConfig.password = "";
		windowConfig.keyword = "";
		windowConfig.sshUser = "";
		// Added before save() so the new connection is written with the session.
		session.addConnection(windowConfig);
		save();

		// Cleared so the next visit to New Connection starts empty with the default port.
		newName = "";
		newHost = "";
		newPort = PORTS[0];
		back();

		// the rebuilt ring starts hidden; it slides in as its right arrow makes it (800 / 4 a step)
		SystemMenuView menu = systemView.getSystemMenu();
		menu.setStateNo(1);
		menu.setDx(800 / 4);
		menu.setRunningX(true);
		menu.setRunningY(false);
	}

	/**
	 * The panel's back button does what the Back key does.
	 */
	private void back() {
		// Only a down event is sent; what it closes depends on SystemView's handling of the Back
		// key.
		systemView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void choose(int item, int index) {
		WindowConfig windowConfig = window.getWindowConfig();
		MenuConfig menuConfig = getMenuConfig();
		// index comes from a hit on choiceRect over the same array, so it is always in range.
		String value = choices(item)[index];

		switch (item) {
			case 4:
				windowConfig.encoding = value;
				break;
			case 6:
				windowConfig.icon = value;
				// icon and iconFocus take the same index, since colours() and focusImages() list
				// the ten colours in the same order.
				windowConfig.iconFocus = focusImages(menuConfig)[index];
				window.applyMenuColor();
				break;
			case 11:
				menuConfig.language = value;
				systemView.getSystemMenu().updateTitles();
				break;
			case 13:
				menuConfig.touchControl = value;
				break;
			case 14:
				menuConfig.textSelection = value;
				break;
			case 23:
				// Kept in memory only until confirm(), so nothing is saved.
				newPort = value;
				return;
			default:
				return;
		}
		// Any choice that changes a config is saved at once; there is no check step for these
		// rows.
		save();
	}

	private void slide(int row, float designX) {
		float limit = 0 == row ? 180.0F : 100.0F;
		// The inverse of drawSlider's mapping, rounded to a whole degree: design x 485 on the hue
		// row gives 195 * 360 / 390 - 180 = 0.
		float degree = Math.round((designX - TRACK_LEFT) * 2.0F * limit / TRACK_WIDTH - limit);
		// Touches past either end of the track pin the value at -limit or +limit.
		degree = Math.max(-limit, Math.min(limit, degree));
		switch (row) {
			case 0:
				hueDegree = degree;
				break;
			case 1:
				saturationDegree = degree;
				break;
			case 2:
				brightnessDegree = degree;
				break;
			default:
				contrastDegree = degree;
		}
	}

	private void save() {
		try {
			// Any failure to save is turned into an error message instead of ending the touch
			// handling.
			mainView.getActivity().getSession().save();
		}
		catch (Exception e) {
			// The message carries the line number of the exception's top stack frame.
			systemView.setErrorMsg("[Main.System.Window.WindowSetting]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
		}
	}

	private void message(String english, String chinese) {
		systemView.getSystemMessage().show(isChinese() ? chinese : english, 1, 2);
	}

	private static boolean isPort(String text) {
		try {
			int port = Integer.parseInt(text);
			// Ports run from 1 to 65535; Integer.parseInt throws on empty or non-digit text, which
			// counts as not a port.
			return port >= 1 && port <= 65535;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	private Rect choiceRect(int row, int index, int count) {
		// 490 design units shared by the choices; four encodings get 122.5 each, so the second
		// spans 415.5 to 532 after its 3-unit gaps.
		float width = (VALUE_RIGHT - VALUE_LEFT) / (float) count;
		int top = ROW_TOP + ROW_HEIGHT * row;
		return new Rect(systemView.scaleX(VALUE_LEFT + width * index + 3.0F), systemView.scaleY(top + 4),
				systemView.scaleX(VALUE_LEFT + width * (index + 1) - 3.0F), systemView.scaleY(top + ROW_HEIGHT - 4));
	}

	private static float baseline(Paint paint, float center) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// ascent is negative, so this lowers the baseline to centre the text: with ascent -20 and
		// descent 5 it lands 7.5 below the centre.
		return center - (metrics.ascent + metrics.descent) / 2.0F;
	}

	/**
	 * Control codes show as ^ and a letter, so a shortcut's line breaks stay on one line.
	 */
	private static String visible(String text) {
		StringBuilder shown = new StringBuilder();
		for (int index = 0; index < text.length(); index++) {
			char c = text.charAt(index);
			if (c < 32 || c == 127) {
				// Flipping bit 6 gives caret notation: a line feed (10) shows as ^J, a carriage
				// return as ^M and 127 as ^?.
				shown.append('^').append((char) (c ^ 64));
			}
			else {
				shown.append(c);
			}
		}
		return shown.toString();
	}

	/**
	 * A password shows as one star a character.
	 */
	private static String stars(String password) {
		StringBuilder stars = new StringBuilder();
		// Counts code points, so a character outside the BMP gets one star, not two.
		for (int index = password.codePointCount(0, password.length()); index > 0; index--) {
			stars.append('*');
		}
		return stars.toString();
	}

	private static String text(String value) {
		// Turns a missing config value into an empty string for buffers and labels.
		return null == value ? "" : value;
	}

	private MenuConfig getMenuConfig() {
		return mainView.getActivity().getSession().getMenuConfig();
	}

	private boolean isChinese() {
		return "1".equals(getMenuConfig().language);
	}

	/**
	 * The values a page row offers, or null for a row that opens.
	 */
	private String[] choices(int item) {
		switch (item) {
			case 4:
				return ENCODINGS;
			case 6:
				return colours(getMenuConfig());
			case 11:
			case 13:
			case 14:
				return SWITCHES;
			case 23:
				return PORTS;
			default:
				return null;
		}
	}

	private String choice(int item) {
		switch (item) {
			case 4:
				return window.getWindowConfig().encoding;
			case 6:
				return window.getWindowConfig().icon;
			case 11:
				return getMenuConfig().language;
			case 13:
				return getMenuConfig().touchControl;
			case 14:
				return getMenuConfig().textSelection;
			default:
				// Item 23 is the only choice row that reaches this default.
				return newPort;
		}
	}

	private String choiceLabel(int item, int index) {
		switch (item) {
			case 4:
				return ENCODINGS[index];
			case 11:
				return 0 == index ? "English" : "\u4e2d\u6587";
			case 23:
				return 0 == index ? "Telnet" : "SSH";
			// Items 13 and 14 take this path; item 6 draws icons and never asks for a label.
			default:
				if (isChinese()) {
					return 0 == index ? "\u95dc" : "\u958b";
				}
				return 0 == index ? "Off" : "On";
		}
	}

	private String value(int item) {
		WindowConfig windowConfig = window.getWindowConfig();
		switch (item) {
			case 1:
				return text(windowConfig.name);
			case 2:
				return text(windowConfig.serverIpAddress);
			case 3:
				return text(windowConfig.serverPort);
			case 8:
				return text(windowConfig.sshUser);
			case 21:
				return newName;
			case 22:
				return newHost;
			case 31:
				return text(getMenuConfig().leftShortcutKeys);
			case 32:
				return text(getMenuConfig().middleShortcutKeys);
			// Items with no single text value, such as 5 and 12, open to an empty buffer[0] here;
			// open() fills those two itself.
			default:
				return "";
		}
	}

	/**
	 * A text row's value on its page.
	 */
	private String shown(int item) {
		if (5 == item) {
			WindowConfig windowConfig = window.getWindowConfig();
			// Account, starred password and prompt, each empty when unset.
			return text(windowConfig.account) + " / " + stars(text(windowConfig.password)) + " / " +
					text(windowConfig.keyword);
		}
		if (12 == item) {
			MenuConfig menuConfig = getMenuConfig();
			return menuConfig.hueDegree + " / " + menuConfig.saturationDegree + " / " +
					menuConfig.brightnessDegree + " / " + menuConfig.contrastDegree;
		}
		return value(item);
	}

	private String title(int page) {
		boolean chinese = isChinese();
		switch (page) {
			case 0:
				return chinese ? "\u9023\u7dda\u8a2d\u5b9a" : "Connection Settings";
			case 10:
				return chinese ? "\u504f\u597d\u8a2d\u5b9a" : "Preference";
			case 20:
				return chinese ? "\u65b0\u9023\u7dda" : "New Connection";
			// Page 30 and any other page number take the shortcut title.
			default:
				return chinese ? "\u5feb\u6377\u9375" : "Shortcut Keys";
		}
	}

	private String label(int item) {
		boolean chinese = isChinese();
		switch (item) {
			case 1:
			case 21:
				return chinese ? "\u540d\u7a31" : "Name";
			case 2:
			case 22:
				return chinese ? "\u4e3b\u6a5f" : "Host";
			case 3:
				return chinese ? "\u9023\u63a5\u57e0" : "Port";
			case 4:
				return chinese ? "\u7de8\u78bc" : "Encoding";
			case 5:
				return chinese ? "\u767b\u5165" : "Login";
			case 6:
				return chinese ? "\u5716\u793a\u984f\u8272" : "Icon colour";
			case 8:
				return chinese ? "SSH \u5e33\u865f" : "SSH user";
			case 11:
				return chinese ? "\u8a9e\u8a00" : "Language";
			case 12:
				return chinese ? "\u9375\u76e4\u8272\u5f69" : "Keyboard colours";
			case 13:
				return chinese ? "\u89f8\u63a7\u64cd\u4f5c" : "Touch control";
			case 14:
				return chinese ? "\u6587\u5b57\u9078\u53d6" : "Text selection";
			case 23:
				return chinese ? "\u901a\u8a0a\u5354\u5b9a" : "Protocol";
			case 31:
				return chinese ? "\u5de6\u5feb\u6377\u9375" : "Left shortcut";
			default:
				return chinese ? "\u4e2d\u5feb\u6377\u9375" : "Middle shortcut";
		}
	}

	private String loginLabel(int index) {
		boolean chinese = isChinese();
		switch (index) {
			case 0:
				return chinese ? "\u5e33\u865f" : "Account";
			case 1:
				return chinese ? "\u5bc6\u78bc" : "Password";
			default:
				return chinese ? "\u63d0\u793a\u5b57\u4e32" : "Prompt";
		}
	}

	private String colourLabel(int index) {
		boolean chinese = isChinese();
		switch (index) {
			case 0:
				return chinese ? "\u8272\u76f8" : "Hue";
			case 1:
				return chinese ? "\u98fd\u548c\u5ea6" : "Saturation";
			case 2:
				return chinese ? "\u4eae\u5ea6" : "Brightness";
			default:
				return chinese ? "\u5c0d\u6bd4" : "Contrast";
		}
	}

	/**
	 * Colour keys in a fixed order; an index here matches focusImages() and icons().
	 */
	private static String[] colours(MenuConfig menuConfig) {
		return new String[] {menuConfig.red, menuConfig.orange, menuConfig.yellow, menuConfig.green,
				menuConfig.blue, menuConfig.indigo, menuConfig.purple, menuConfig.sepia,
				menuConfig.original, menuConfig.grey};
	}

	/**
	 * Focus images in the same ten-colour order as colours().
	 */
	private static String[] focusImages(MenuConfig menuConfig) {
		return new String[] {menuConfig.iconRedFocusImage, menuConfig.iconOrangeFocusImage,
				menuConfig.iconYellowFocusImage, menuConfig.iconGreenFocusImage,
				menuConfig.iconBlueFocusImage, menuConfig.iconIndigoFocusImage,
				menuConfig.iconPurpleFocusImage, menuConfig.iconSepiaFocusImage,
				menuConfig.iconOriginalFocusImage, menuConfig.iconGreyFocusImage};
	}

	/**
	 * Bitmaps in the same order as colours(); drawPage skips an entry that is null.
	 */
	private Bitmap[] icons() {
		SystemMenuView menu = systemView.getSystemMenu();
		return new Bitmap[] {menu.getIconRed(), menu.getIconOrange(), menu.getIconYellow(),
				menu.getIconGreen(), menu.getIconBlue(), menu.getIconIndigo(), menu.getIconPurple(),
				menu.getIconSepia(), menu.getIconOriginal(), menu.getIconGrey()};
	}

	public StringBuilder[] getBuffer() {
		// Returns the live array, so writes through it change what draw() shows and what submit()
		// saves.
		return buffer;
	}

	public int getBufferIndex() {
		return bufferIndex;
	}

	public float getBrightnessDegree() {
		return brightnessDegree;
	}

	public Rect getCheckRect() {
		return checkRect;
	}

	public float getContrastDegree() {
		return contrastDegree;
	}

	public int getCurCodePointIndex() {
		return curCodePointIndex;
	}

	public float getHueDegree() {
		return hueDegree;
	}

	public int getItemNo() {
		return itemNo;
	}

	public float getSaturationDegree() {
		return saturationDegree;
	}

	public ImeView getSystemIME() {
		return systemView.getSystemIME();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setBufferIndex(int bufferIndex) {
		this.bufferIndex = bufferIndex;
	}

	public void setCurCodePointIndex(int curCodePointIndex) {
		this.curCodePointIndex = curCodePointIndex;
	}

	public void setItemNo(int itemNo) {
		this.itemNo = itemNo;
	}
}
