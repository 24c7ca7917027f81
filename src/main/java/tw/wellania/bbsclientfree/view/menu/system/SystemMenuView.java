/*
 * Shows a slide-in system menu that lists the session's windows as a vertical carousel of icons,
 * with connection badges, a title line and left/right arrows. The constructor loads each image
 * from the app assets using "file:width:height" strings from the menu config, lays out every
 * window's menu icon and records five fixed slot rectangles in iconRects. A touch listener turns
 * taps and vertical drags into a state number (stateNo) and a step size (dx or dy). A caller must
 * invoke animateHorizontal and animateVertical repeatedly; they advance the slide or scroll one
 * step every few calls and then settle the new current window. onDraw paints the panel, the three
 * central icons and the controls that fit the state, and checkHighlight advances the focused
 * icon's frame only while the menu is active and still.
 */
package tw.wellania.bbsclientfree.view.menu.system;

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
import tw.wellania.bbsclientfree.view.browse.KanaKeyboardView;
import tw.wellania.bbsclientfree.view.browse.PinyinKeyboardView;
import tw.wellania.bbsclientfree.view.browse.ZhuyinKeyboardView;
import tw.wellania.bbsclientfree.view.main.system.menu.icon.MenuIcon;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;

public class SystemMenuView extends View {

	private MainView owner;
	private SystemView systemScreen;
	private MainView.WindowData.MenuConfig menuConfig;

	/**
	 * Windows taken from the system view, in the order used for index arithmetic; getType() 1
	 * marks a connection window and 0 marks a function entry such as "Exit", "New Connection" or
	 * "Preference".
	 */
	private List<TerminalView> windowList;

	/**
	 * Index into windowList of currentWindow. It starts at the number of connections in the
	 * session, and scrolling moves it by one, wrapping modulo the list size.
	 */
	private int menuIconIndex;
	/**
	 * The five windows on show sit at offsets +2, +1, 0, -1 and -2 from menuIconIndex, modulo the
	 * list size, and map in that order to iconRects entries 0 to 4.
	 */
	private TerminalView lowerFarWindow;
	private TerminalView lowerWindow;
	private TerminalView currentWindow;
	private TerminalView upperWindow;
	private TerminalView upperFarWindow;

	/**
	 * Each bitmap below is decoded from an asset and scaled to the width and height given in its
	 * config string; each Rect beside one is the scaled screen area where it is drawn.
	 */
	private Bitmap colorBar;
	private Bitmap bitmap;
	private Bitmap arrowLeft;
	private Rect arrowLeftRect;
	private Bitmap arrowRight;
	private Rect arrowRightRect;
	private Bitmap connectedBitmap;
	private Rect connectedRect;
	private Bitmap disconnectedBitmap;
	private Rect disconnectedRect;
	private Bitmap connectBitmap;
	private Rect connectRect;

	private Bitmap iconRedFocus;
	private Bitmap iconOrangeFocus;
	private Bitmap iconRed;
	private Bitmap iconOrange;
	private Bitmap iconYellowFocus;
	private Bitmap iconYellow;
	private Bitmap iconGreenFocus;
	private Bitmap iconGreen;
	private Bitmap iconBlueFocus;
	private Bitmap iconBlue;
	private Bitmap iconIndigo;
	private Bitmap iconIndigoFocus;
	private Bitmap iconPurple;
	private Bitmap iconPurpleFocus;
	private Bitmap iconSepia;
	private Bitmap iconSepiaFocus;
	private Bitmap iconOriginal;
	private Bitmap iconOriginalFocus;
	private Bitmap iconGrey;
	private Bitmap iconGreyFocus;
	private Bitmap iconBorder;

	/**
	 * Background panel rectangle. It starts one full screen width to the left of the system
	 * screen, so the menu begins hidden; animateHorizontal slides it in and out.
	 */
	private Rect dstRect;
	/**
	 * Vertical band of the current-icon slot (scaled y 107 to 373). updateIconFocus grants focus
	 * only to an icon lying wholly inside it.
	 */
	private Rect focusRect;
	private Paint paint;
	private Paint textPaint;
	private TextPreview.Menu menuText;

	/**
	 * Set when a touch-down lands on no button in a static state; MOVE and UP then test it before
	 * treating vertical travel as a scroll gesture.
	 */
	private boolean dragging;
	/**
	 * Last recorded touch coordinates. previousY is -1 after each animation settles, so the next
	 * touch seeds it with its own y.
	 */
	private int previousX;
	private int previousY;
	/**
	 * Per-step offsets for the horizontal slide (dx) and the vertical scroll (dy). Their signs
	 * pick the direction, and after the motion stops the sign also picks how the animation
	 * settles.
	 */
	private int dx;
	private int dy;

	/**
	 * Menu state: 6 hidden, 1 sliding in, 4 sliding out, 3, 9 and 12 shown and still (after
	 * opening, after scrolling down, after scrolling up), 7 scrolling with dy > 0, 10 scrolling
	 * with dy < 0.
	 */
	private int stateNo;
	/**
	 * Cleared by the animation methods when a motion reaches its end; while either is set, touches
	 * are ignored.
	 */
	private boolean runningX;
	private boolean runningY;
	/**
	 * Counts calls to the animation methods so that geometry moves only when it reaches 4.
	 */
	private int frameCounter;

	/**
	 * Five fixed slot rectangles copied from the icon positions after layout; scroll targets and
	 * settle positions come from these copies and not from the icons' own rectangles.
	 */
	private List<Rect> iconRects;
	/**
	 * Title of the current window as built by updateTitles, drawn centred by onDraw.
	 */
	private String title;

	/**
	 * Divisors for the step sizes: a slide step is 800 / 4 = 200 and a scroll step is (int)(266 /
	 * 3) = 88.
	 */
	private float horizontalScale;
	private float verticalScale;
    /**
     * While false, checkHighlight does nothing; set false when a terminal window takes over from
     * the menu.
     */
    private boolean active;


	/**
	 * Builds the menu with the system screen's bounds. Each loading step runs only if no earlier
	 * step has recorded an error on the system screen, so the first failure skips every later
	 * step, including the icon layout.
	 */
	public SystemMenuView(MainView owner, MainView.WindowData.MenuConfig menuConfig) {
		// The application context is used rather than the activity, so the view holds no reference
		// to the activity through its context.
		super(owner.getActivity().getApplicationContext());

		this.owner = owner;
		this.systemScreen = owner.getActivity().getSession().getSystemView();
		this.menuConfig = menuConfig;

		this.systemScreen.getSystemMessage();
		this.setActive(true);
		this.setWillNotDraw(false);
		// The view's bounds are copied from the system screen so that the dstRect and scaled
		// coordinates used below share its coordinate space.
		this.setLeft(this.systemScreen.getLeft());
		this.setTop(this.systemScreen.getTop());
		this.setRight(this.systemScreen.getRight());
		this.setBottom(this.systemScreen.getBottom());
		this.setRunningX(false);
		this.setRunningY(false);
		this.setDy(0);
		this.setDx(0);
		// State 6 is the hidden state, matching the off-screen dstRect built below: only the right
		// arrow is drawn and only it reacts to touch.
		this.setStateNo(6);
		// A negative previousY tells the touch listener to seed it from the first event it
		// receives.
		this.setPreviousY(-1);
		frameCounter = 0;

		// Places the panel immediately left of the screen: for a screen from 0 to 800 it spans
		// -800 to 0 horizontally.
		dstRect = new Rect(-this.systemScreen.getRight(), this.systemScreen.getTop(),
			this.systemScreen.getLeft(), this.systemScreen.getBottom());
		// Matches the current-icon slot: scaled x 266.67 to 533.33 and scaled y 107 to 373.
		focusRect = new Rect(this.systemScreen.scaleX(266.66666F),
			this.systemScreen.scaleY(107),
			this.systemScreen.scaleX(533.3333F),
			this.systemScreen.scaleY(373));
		// The title paint is used for every bitmap draw and the item paint for the title text,
		// whose color onDraw changes on each frame.
		menuText = this.systemScreen.getSystemText().getMenu();
		paint = menuText.getTitlePaint();
		textPaint = menuText.getItemPaint();

		// Each asset string has the form "name:width:height". A missing token or a non-numeric
		// size throws, and the handler records the message together with the line number of the
		// top stack frame.
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(menuConfig.colorBarImage, ":");
				String fileName = tokenizer.nextToken();
				int width = Integer.parseInt(tokenizer.nextToken());
				int height = Integer.parseInt(tokenizer.nextToken());
				InputStream input = owner.getActivity().getAssets().open(fileName);
				// The decoded asset is scaled with filtering to the configured size; the unscaled
				// decode is not kept.
				colorBar = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(menuConfig.backgroundImage, ":");
				String fileName = tokenizer.nextToken();
				int width = Integer.parseInt(tokenizer.nextToken());
				int height = Integer.parseInt(tokenizer.nextToken());
				InputStream input = owner.getActivity().getAssets().open(fileName);
				bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(menuConfig.arrowLeftImage, ":");
				String fileName = tokenizer.nextToken();
				int width = Integer.parseInt(tokenizer.nextToken());
				int height = Integer.parseInt(tokenizer.nextToken());
				InputStream input = owner.getActivity().getAssets().open(fileName);
				arrowLeft = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
				// The left arrow and its hit box in the touch listener share the same scaled area,
				// x 197 to 230 and y 224 to 256.
				arrowLeftRect = new Rect(this.systemScreen.scaleX(197),
					this.systemScreen.scaleY(224),
					this.systemScreen.scaleX(230),
					this.systemScreen.scaleY(256));
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(menuConfig.arrowRightImage, ":");
				String fileName = tokenizer.nextToken();
				int width = Integer.parseInt(tokenizer.nextToken());
				int height = Integer.parseInt(tokenizer.nextToken());
				InputStream input = owner.getActivity().getAssets().open(fileName);
				arrowRight = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
				// The right arrow is drawn at scaled x 20 to 53 and y 224 to 256, the same area
				// that opens the menu from state 6.
				arrowRightRect = new Rect(this.systemScreen.scaleX(20),
					this.systemScreen.scaleY(224),
					this.systemScreen.scaleX(53),
					this.systemScreen.scaleY(256));
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(menuConfig.connectedImage, ":");
				String fileName = tokenizer.nextToken();
				int width = Integer.parseInt(tokenizer.nextToken());
				int height = Integer.parseInt(tokenizer.nextToken());
				InputStream input = owner.getActivity().getAssets().open(fileName);
				connectedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
				// The connected and disconnected badges share one area, scaled x 566 to 666 and y
				// 190 to 290, which the touch listener also uses as the connect or disconnect
				// toggle.
				connectedRect = new Rect(this.systemScreen.scaleX(566),
					this.systemScreen.scaleY(190),
					this.systemScreen.scaleX(666),
					this.systemScreen.scaleY(290));
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(menuConfig.disconnectedImage, ":");
				String fileName = tokenizer.nextToken();
				int width = Integer.parseInt(tokenizer.nextToken());
				int height = Integer.parseInt(tokenizer.nextToken());
				InputStream input = owner.getActivity().getAssets().open(fileName);
				disconnectedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
				disconnectedRect = new Rect(this.systemScreen.scaleX(566),
					this.systemScreen.scaleY(190),
					this.systemScreen.scaleX(666),
					this.systemScreen.scaleY(290));
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(menuConfig.connectImage, ":");
				String fileName = tokenizer.nextToken();
				int width = Integer.parseInt(tokenizer.nextToken());
				int height = Integer.parseInt(tokenizer.nextToken());
				InputStream input = owner.getActivity().getAssets().open(fileName);
				connectBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
				// The connect button sits to the right of the badge, scaled x 682 to 782, and the
				// touch listener opens the connection settings when it is tapped.
				connectRect = new Rect(this.systemScreen.scaleX(682),
					this.systemScreen.scaleY(190),
					this.systemScreen.scaleX(782),
					this.systemScreen.scaleY(290));
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
		// All twenty-one icon bitmaps load in one try block, so a failure in any one of them
		// leaves every later icon in the sequence unloaded.
		if (!this.systemScreen.isError()) {
			try {
				StringTokenizer tokenizer = null;
				String fileName = null;
				int width = 0;
				int height = 0;
				InputStream input = null;
				tokenizer = new StringTokenizer(menuConfig.iconRedImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconRed = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconRedFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconRedFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconOrangeImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconOrange = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconOrangeFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconOrangeFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconYellowImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconYellow = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconYellowFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconYellowFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconGreenImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconGreen = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconGreenFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconGreenFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconBlueImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconBlue = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconBlueFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconBlueFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconIndigoImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconIndigo = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconIndigoFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconIndigoFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconPurpleImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconPurple = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconPurpleFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconPurpleFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconSepiaImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconSepia = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconSepiaFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconSepiaFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconOriginalImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconOriginal = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconOriginalFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconOriginalFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconGreyImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconGrey = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconGreyFocusImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconGreyFocus = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();

				tokenizer = new StringTokenizer(menuConfig.iconBorderImage, ":");
				fileName = tokenizer.nextToken();
				width = Integer.parseInt(tokenizer.nextToken());
				height = Integer.parseInt(tokenizer.nextToken());
				input = owner.getActivity().getAssets().open(fileName);
				iconBorder = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(input), width, height, true);
				input.close();
			} catch (Exception e) {
				this.systemScreen.setErrorMsg("[Main.System.Menu.SystemMenu]" + e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}


		if (!this.systemScreen.isError()) {

		}

		if (!this.systemScreen.isError()) {

		}
		if (!this.systemScreen.isError()) {

		}
		if (!this.systemScreen.isError()) {
			// Layout needs at least one window; if the list is null or empty, no neighbours,
			// titles or slot rectangles are set.
			windowList = owner.getActivity().getSession().getSystemView().getListWindow();
			if (windowList != null && windowList.size() > 0) {
				// The first current window is the entry right after the connections, so windowList
				// must hold more entries than the session has connections.
				menuIconIndex = owner.getActivity().getSession().getConnectionList().size(); //系統功能圖示設定

				// Entries before menuIconIndex stack from scaled y 373 upward. With 3 connections,
				// index 2 gets top 373, index 1 gets 639 and index 0 gets 905, each 266 high.
				for (int index = 0; index < menuIconIndex; index++) {
					MenuIcon menuIcon = windowList.get(index).getMenuIcon();
					menuIcon.setDstRect(new Rect(
						dstRect.left + this.systemScreen.scaleX(266),
						this.systemScreen.scaleY(373) + this.systemScreen.scaleY(266) * (menuIconIndex - 1 - index),
						dstRect.right - this.systemScreen.scaleX(266),
						this.systemScreen.scaleY(639) + this.systemScreen.scaleY(266) * (menuIconIndex - 1 - index)));
				}//for i

				// Entries from menuIconIndex on stack from scaled y 107 toward negative y. With 3
				// connections in a list of 6, index 3 gets top 107, index 4 gets -159 and index 5
				// gets -425.
				for (int index = menuIconIndex; index < windowList.size(); index++) {
					MenuIcon menuIcon = windowList.get(index).getMenuIcon();
					menuIcon.setDstRect(new Rect(
						dstRect.left + this.systemScreen.scaleX(266),
						this.systemScreen.scaleY(107) - this.systemScreen.scaleY(266) * (index - menuIconIndex),
						dstRect.right - this.systemScreen.scaleX(266),
						this.systemScreen.scaleY(373) - this.systemScreen.scaleY(266) * (index - menuIconIndex)));
				}//for i

				// Adding the list size before the modulo keeps the index non-negative for offsets
				// down to minus the list size; with 6 entries and index 5, the +2 neighbour is (5
				// + 2 + 6) % 6 = 1.
				lowerFarWindow = windowList.get((menuIconIndex + 2 + windowList.size()) % windowList.size());
				lowerWindow = windowList.get((menuIconIndex + 1 + windowList.size()) % windowList.size());
				currentWindow = windowList.get(menuIconIndex);

				//修正疊加
				if (lowerWindow.getMenuIcon().getDstRect().top > currentWindow.getMenuIcon().getDstRect().top) {
					lowerWindow.getMenuIcon().getDstRect().top = currentWindow.getMenuIcon().getDstRect().top - this.systemScreen.scaleY(266);
					lowerWindow.getMenuIcon().getDstRect().bottom = currentWindow.getMenuIcon().getDstRect().bottom - this.systemScreen.scaleY(266);
				}
				if (lowerFarWindow.getMenuIcon().getDstRect().top > lowerWindow.getMenuIcon().getDstRect().top) {
					lowerFarWindow.getMenuIcon().getDstRect().top = lowerWindow.getMenuIcon().getDstRect().top - this.systemScreen.scaleY(266);
					lowerFarWindow.getMenuIcon().getDstRect().bottom = lowerWindow.getMenuIcon().getDstRect().bottom - this.systemScreen.scaleY(266);
				}

				upperWindow = windowList.get((menuIconIndex - 1 + windowList.size()) % windowList.size());
				upperFarWindow = windowList.get((menuIconIndex - 2 + windowList.size()) % windowList.size());

				//修正疊加
				if (upperWindow.getMenuIcon().getDstRect().top < currentWindow.getMenuIcon().getDstRect().top) {
					upperWindow.getMenuIcon().getDstRect().top = currentWindow.getMenuIcon().getDstRect().top + this.systemScreen.scaleY(266);
					upperWindow.getMenuIcon().getDstRect().bottom = currentWindow.getMenuIcon().getDstRect().bottom + this.systemScreen.scaleY(266);
				}
				if (upperFarWindow.getMenuIcon().getDstRect().top < upperWindow.getMenuIcon().getDstRect().top) {
					upperFarWindow.getMenuIcon().getDstRect().top = upperWindow.getMenuIcon().getDstRect().top + this.systemScreen.scaleY(266);
					upperFarWindow.getMenuIcon().getDstRect().bottom = upperWindow.getMenuIcon().getDstRect().bottom + this.systemScreen.scaleY(266);
				}
				// The system view is told which window is current here, and again each time an
				// animation settles.
				owner.getActivity().getSession().getSystemView().setCurrentWindow(currentWindow);

				// Requires all five neighbours to have been chosen, since updateTitles reads each
				// of them.
				updateTitles();

				// New Rect copies, so later moves of the icons leave these slot positions
				// unchanged. Entry 0 is the +2 neighbour and entry 4 the -2 neighbour.
				iconRects = new ArrayList<Rect>();
				iconRects.add(new Rect(
					lowerFarWindow.getMenuIcon().getDstRect().left,
					lowerFarWindow.getMenuIcon().getDstRect().top,
					lowerFarWindow.getMenuIcon().getDstRect().right,
					lowerFarWindow.getMenuIcon().getDstRect().bottom));
				iconRects.add(new Rect(
					lowerWindow.getMenuIcon().getDstRect().left,
					lowerWindow.getMenuIcon().getDstRect().top,
					lowerWindow.getMenuIcon().getDstRect().right,
					lowerWindow.getMenuIcon().getDstRect().bottom));
				iconRects.add(new Rect(
					currentWindow.getMenuIcon().getDstRect().left,
					currentWindow.getMenuIcon().getDstRect().top,
					currentWindow.getMenuIcon().getDstRect().right,
					currentWindow.getMenuIcon().getDstRect().bottom));
				iconRects.add(new Rect(
					upperWindow.getMenuIcon().getDstRect().left,
					upperWindow.getMenuIcon().getDstRect().top,
					upperWindow.getMenuIcon().getDstRect().right,
					upperWindow.getMenuIcon().getDstRect().bottom));
				iconRects.add(new Rect(
					upperFarWindow.getMenuIcon().getDstRect().left,
					upperFarWindow.getMenuIcon().getDstRect().top,
					upperFarWindow.getMenuIcon().getDstRect().right,
					upperFarWindow.getMenuIcon().getDstRect().bottom));

			}//if windowlist
		}

		this.horizontalScale = 4.0f;
		this.verticalScale = 3.0f;

		// Within one gesture, returning true from the listener keeps later events coming to it;
		// returning false after a button action makes it ignore the rest of that gesture.
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
                // While the current window is active it owns touch input, and the menu declines
                // every event.
                if (currentWindow.isActive()) {
                    return false;
                }
				// No new gesture starts while a slide or scroll is in progress.
				if (isRunningX() || isRunningY()) {
					return false;
				}

				event.getPointerCount();
				int x = (int)event.getX(); //screen coordinate
				int y = (int)event.getY(); //screen coordinate

				// Seeds the drag origin after an animation reset previousY to -1.
				if (previousY < 0) {
					previousY = y;
				}

				if (isRunningX() || isRunningY()) {
					return true;
				}

				switch (action) {
					case MotionEvent.ACTION_DOWN: {
						int state = getStateNo();
						switch (state) {
						// Shown and still: the left arrow closes the menu, the central icon area
						// opens the current entry, and the badge and connect areas act on
						// connection windows.
						case 3:
						case 9:
						case 12:
							if (x >= systemScreen.scaleX(197) && x <= systemScreen.scaleX(230) && y >= systemScreen.scaleY(224) && y <= systemScreen.scaleY(256)) {
								setStateNo(4);
								// dx = -(int)(800 / 4) = -200, so animateHorizontal moves the
								// panel left until it leaves the screen.
								setDx(-(int)(800.0f / horizontalScale));
								setRunningX(true);
								setRunningY(false);
								setPreviousX(x);
								return false;
							}
							// Central icon area, scaled x 266 to 533 and y 159 to 425.
							if (x >= systemScreen.scaleX(266) && x <= systemScreen.scaleX(533) && y >= systemScreen.scaleY(159) && y <= systemScreen.scaleY(425)) {
								if (currentWindow.getType() == 1) {
									setPreviousX(x);

									// The window's settings panel is closed so it does not stay
									// open over the terminal.
									if (currentWindow.getWindowSetting() != null && currentWindow.getWindowSetting().isActive()) {
										currentWindow.getWindowSetting().setActive(false);
									}

									// state 0: disconnected, state 1: connected
									if (currentWindow.getState() == 0) {
										currentWindow.resetScreen();
										currentWindow.getSystemIME().reset();
										currentWindow.setActive(true);

										currentWindow.getSystemIME().reset();
										currentWindow.getSystemIME().setActive(true);
										currentWindow.getSystemIME().setStateNo(3);
										currentWindow.getSystemIME().setLoop(true);
										currentWindow.getSystemIME().setMode(2);
										currentWindow.getSystemIME().setSight(2);
										setActive(false);
									}
									else if (currentWindow.getState() == 1) {
										// A connected window is brought forward with the same
										// input-method setup, but its screen is kept and the menu
										// stays active.
										currentWindow.setActive(true);
										currentWindow.getSystemIME().reset();
										currentWindow.getSystemIME().setActive(true);
										currentWindow.getSystemIME().setStateNo(3);
										currentWindow.getSystemIME().setLoop(true);
										currentWindow.getSystemIME().setMode(2);
										currentWindow.getSystemIME().setSight(2);
									}
								}
								else if (currentWindow.getType() == 0 && currentWindow.getWindowConfig() != null) {
									if (currentWindow.getWindowConfig().name.equals("Exit")) {
										// Only connected connection windows (type 1, state 1) are
										// torn down; every other entry is skipped.
										for (int i = 0; i < windowList.size(); i++) {
											if (windowList.get(i).getType() != 1 || windowList.get(i).getState() != 1) {
												continue;
											}
											// Port 23 and ports other than 22 close only the
											// streams; port 22 also disconnects the client
											// thread's session and channel. Each closed object is
											// set to null so it is not reused.
											try {
												if (windowList.get(i).getServerPort() == 23) {
													if (windowList.get(i).getClientThread().getInputStream() != null) {
														windowList.get(i).getClientThread().getInputStream().close();
														windowList.get(i).getClientThread().setInputStream(null);
													}
													if (windowList.get(i).getClientThread().getOutputStream() != null) {
														windowList.get(i).getClientThread().getOutputStream().close();
														windowList.get(i).getClientThread().setOutputStream(null);
													}
												}
												else if (windowList.get(i).getServerPort() == 22) {
													if (windowList.get(i).getClientThread().getInputStream() != null) {
														windowList.get(i).getClientThread().getInputStream().close();
														windowList.get(i).getClientThread().setInputStream(null);
													}
													if (windowList.get(i).getClientThread().getOutputStream() != null) {
														windowList.get(i).getClientThread().getOutputStream().close();
														windowList.get(i).getClientThread().setOutputStream(null);
													}
													if (windowList.get(i).getClientThread().getSession() != null) {
														windowList.get(i).getClientThread().getSession().disconnect();
														windowList.get(i).getClientThread().setSession(null);
													}
													if (windowList.get(i).getClientThread().getChannel() != null) {
														windowList.get(i).getClientThread().getChannel().disconnect();
														windowList.get(i).getClientThread().setChannel(null);
													}
												}
												else {
													if (windowList.get(i).getClientThread().getInputStream() != null) {
														windowList.get(i).getClientThread().getInputStream().close();
														windowList.get(i).getClientThread().setInputStream(null);
													}
													if (windowList.get(i).getClientThread().getOutputStream() != null) {
														windowList.get(i).getClientThread().getOutputStream().close();
														windowList.get(i).getClientThread().setOutputStream(null);
													}
												}
											} catch (Exception e) {
                                            }

											// Leaves the window's input method empty, not looping,
											// in state 1 and moving down, with the login flag
											// cleared.
											windowList.get(i).getSystemIME().reset();
											windowList.get(i).getSystemIME().setBuffer(new StringBuilder());
											windowList.get(i).getSystemIME().setLoop(false);
											windowList.get(i).getSystemIME().setStateNo(1);
											windowList.get(i).getSystemIME().startMoveDown();
											windowList.get(i).getSystemIME().setSight(2);
											windowList.get(i).setLogin(false);
										}
										// User-defined tables of the Zhuyin, Pinyin and Kana
										// keyboards are saved before shutdown so their edits
										// persist.
										ZhuyinKeyboardView zhuyinKeyboard = systemScreen.getSystemIME().getZhuyin();
										zhuyinKeyboard.saveUserDefinedTable(zhuyinKeyboard.getMapUserDefined());

										PinyinKeyboardView pinyinKeyboard = systemScreen.getSystemIME().getPinyin();
										pinyinKeyboard.saveUserDefinedTable(pinyinKeyboard.getMapUserDefined());

										KanaKeyboardView kanaKeyboard = systemScreen.getSystemIME().getKana();
										kanaKeyboard.saveUserDefinedTable(kanaKeyboard.getMapUserDefined());

										// 離開系統
										owner.getActivity().shutdown();
									}
									else {
										// "New Connection" opens the settings panel at item 20 and
										// "Preference" at item 10; any other function name does
										// nothing.
										boolean pass = false;

										if (currentWindow.getWindowConfig().name.equals("New Connection")) { //新連線
											currentWindow.getWindowSetting().setItemNo(20);
											pass = true;
										}
										else if (currentWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
											currentWindow.getWindowSetting().setItemNo(10);
											pass = true;
										}
										if (pass) {
											currentWindow.getWindowSetting().setActive(true);
											// Type 3 marks the window as showing its settings
											// panel.
											currentWindow.setType(3);
										}
									}
								}
								return false;
							}
							// Touches outside the central icon reach the badge and connect areas
							// only for connection windows.
							if (currentWindow.getType() == 1) {
								if (x >= systemScreen.scaleX(566) && x <= systemScreen.scaleX(666) && y >= systemScreen.scaleY(190) && y <= systemScreen.scaleY(290)) {
									// On a disconnected window the badge area starts a session
									// exactly as tapping the icon does.
									if (currentWindow.getState() == 0) {
										setPreviousX(x);
										currentWindow.resetScreen();
										currentWindow.setActive(true);
										currentWindow.getSystemIME().reset();
										currentWindow.getSystemIME().setActive(true);
										currentWindow.getSystemIME().setStateNo(3);
										currentWindow.getSystemIME().setLoop(true);
										currentWindow.getSystemIME().setMode(2);
										currentWindow.getSystemIME().setSight(2);
										setActive(false);
										return false;
									}
									if (currentWindow.getState() == 1) {
										// On a connected window the badge area disconnects it,
										// closing the same objects per port as "Exit" but for this
										// window only, and swallowing errors the same way.
										try {
											// socket
											if (currentWindow.getServerPort() == 23) {
												if (currentWindow.getClientThread().getInputStream() != null) {
													currentWindow.getClientThread().getInputStream().close();
													currentWindow.getClientThread().setInputStream(null);
												}
												if (currentWindow.getClientThread().getOutputStream() != null) {
													currentWindow.getClientThread().getOutputStream().close();
													currentWindow.getClientThread().setOutputStream(null);
												}
											}
											// ssh
											else if (currentWindow.getServerPort() == 22) {
												if (currentWindow.getClientThread().getInputStream() != null) {
													currentWindow.getClientThread().getInputStream().close();
													currentWindow.getClientThread().setInputStream(null);
												}
												if (currentWindow.getClientThread().getOutputStream() != null) {
													currentWindow.getClientThread().getOutputStream().close();
													currentWindow.getClientThread().setOutputStream(null);
												}
												if (currentWindow.getClientThread().getSession() != null) {
													currentWindow.getClientThread().getSession().disconnect();
													currentWindow.getClientThread().setSession(null);
												}
												if (currentWindow.getClientThread().getChannel() != null) {
													currentWindow.getClientThread().getChannel().disconnect();
													currentWindow.getClientThread().setChannel(null);
												}
											}
											else {
												if (currentWindow.getClientThread().getInputStream() != null) {
													currentWindow.getClientThread().getInputStream().close();
													currentWindow.getClientThread().setInputStream(null);
												}
												if (currentWindow.getClientThread().getOutputStream() != null) {
													currentWindow.getClientThread().getOutputStream().close();
													currentWindow.getClientThread().setOutputStream(null);
												}
											}
										} catch (Exception e) {
										}
										currentWindow.getSystemIME().reset();
										currentWindow.getSystemIME().setBuffer(new StringBuilder());
										currentWindow.getSystemIME().setLoop(false);
										currentWindow.getSystemIME().setStateNo(1);
										currentWindow.getSystemIME().startMoveDown();
										currentWindow.getSystemIME().setSight(2);
										currentWindow.setLogin(false);
										return false;
									}
								}
								else if (x >= systemScreen.scaleX(682) && x <= systemScreen.scaleX(782) && y >= systemScreen.scaleY(190) && y <= systemScreen.scaleY(290)) {
									if (currentWindow.getState() == 0) {
										currentWindow.getWindowSetting().setItemNo(0);
										currentWindow.getWindowSetting().setActive(true);
										currentWindow.getWindowSetting().getSystemIME().setActive(true);
										currentWindow.setType(3);
									}
									return false;
								}
							}
							// A touch on no button falls through to start a possible drag.
							break;
						case 6:
							// Only the right arrow acts in the hidden state; dx = +200 slides the
							// panel in from the left.
							if (x >= systemScreen.scaleX(20) && x <= systemScreen.scaleX(53) && y >= systemScreen.scaleY(224) && y <= systemScreen.scaleY(256)) {
								setStateNo(1);
								setDx((int)(800.0f / horizontalScale));
								setRunningX(true);
								setRunningY(false);
								setPreviousX(x);
								return false;
							}
							break;
						// States 1, 4, 7 and 10 are motions in progress, so no drag starts.
						default:
							return false;
						}//switch

						//若沒有上面所切換到的系統訊息或功能變數名稱，執行下面動作
						dragging = true;
						setPreviousY(y);
						break;
					}
					case MotionEvent.ACTION_MOVE:
						if (dragging) {
							// A scroll starts only after more than scaleY(10) of vertical travel
							// in either direction; smaller movement is ignored.
							if (y - previousY > 0 && y - previousY > systemScreen.scaleY(10) ||
								y - previousY < 0 && y - previousY < -systemScreen.scaleY(10)) {
								int state = getStateNo();
								switch (state) {
								case 3: //靜置狀態
								case 9:
								case 12:
									// Dragging toward larger y gives state 7 with dy = (int)(266 /
									// 3) = 88 and later moves the index up by one; dragging toward
									// smaller y gives state 10 with dy = -88.
									if (y - previousY > 0) {
										setStateNo(7);
										setDy((int)(266.0f / verticalScale));
									}
									else {
										setStateNo(10);
										setDy(-(int)(266.0f / verticalScale));
									}
									setRunningY(true);
									setRunningX(false);
									setPreviousY(y);
									return false;
								}
							}
						}
						break;
					// A release that already passed the threshold also starts the scroll, so a
					// quick flick with no qualifying MOVE event still scrolls.
					case MotionEvent.ACTION_UP:
						if (dragging) {
							if (y - previousY > 0 && y - previousY > systemScreen.scaleY(10) ||
								y - previousY < 0 && y - previousY < -systemScreen.scaleY(10)) {
								int state = getStateNo();
								switch (state) {
								case 3:
								case 9:
								case 12:
									if (y - previousY > 0) {
										setStateNo(7);
										setDy((int)(266.0f / verticalScale));
									}
									else {
										setStateNo(10);
										setDy(-(int)(266.0f / verticalScale));
									}
									setRunningY(true);
									setRunningX(false);
									setPreviousY(y);
									return false;
								}
							}
						}
						// Any release ends the drag, whether or not it scrolled.
						dragging = false;
						break;
					} //switch
					// MOVE and UP that start no scroll, and touch-downs that begin a drag, are
					// consumed.
					return true;
				}	
			});
	}

    /**
     * Advances the current icon's animation frame once per call, but only when neither motion is
     * running and the menu is active; with no current window it does nothing.
     */
    public void checkHighlight() {
        if (isRunningY() || isRunningX()) {
            return;
        }
        else if (!active) {
            return;
        }

        if (currentWindow != null){
            currentWindow.getMenuIcon().nextFrame();
        }
    }

	public Bitmap getArrowLeft() {
		return arrowLeft;
	}

	public Bitmap getArrowRight() {
		return arrowRight;
	}

	public Rect getArrowRightRect() {
		return arrowRightRect;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Bitmap getColorBar() {
		return colorBar;
	}

	public Rect getDstRect() {
		return dstRect;
	}

	public int getDx() {
		return dx;
	}

	public int getDy() {
		return dy;
	}

	public Rect getFocusRect() {
		return focusRect;
	}

	public Bitmap getIconBlue() {
		return iconBlue;
	}

	public Bitmap getIconBlueFocus() {
		return iconBlueFocus;
	}

	public Bitmap getIconBorder() {
		return iconBorder;
	}

	public Bitmap getIconGreen() {
		return iconGreen;
	}

	public Bitmap getIconGreenFocus() {
		return iconGreenFocus;
	}

	public Bitmap getIconGrey() {
		return iconGrey;
	}

	public Bitmap getIconGreyFocus() {
		return iconGreyFocus;
	}

	public Bitmap getIconIndigo() {
		return iconIndigo;
	}

	public Bitmap getIconIndigoFocus() {
		return iconIndigoFocus;
	}

	public Bitmap getIconOrange() {
		return iconOrange;
	}

	public Bitmap getIconOrangeFocus() {
		return iconOrangeFocus;
	}

	public Bitmap getIconOriginal() {
		return iconOriginal;
	}

	public Bitmap getIconOriginalFocus() {
		return iconOriginalFocus;
	}

	public Bitmap getIconPurple() {
		return iconPurple;
	}

	public Bitmap getIconPurpleFocus() {
		return iconPurpleFocus;
	}

	public Bitmap getIconRed() {
		return iconRed;
	}

	public Bitmap getIconRedFocus() {
		return iconRedFocus;
	}

	public Bitmap getIconSepia() {
		return iconSepia;
	}

	public Bitmap getIconSepiaFocus() {
		return iconSepiaFocus;
	}

	public Bitmap getIconYellow() {
		return iconYellow;
	}

	public Bitmap getIconYellowFocus() {
		return iconYellowFocus;
	}

	public MainView.WindowData.MenuConfig getMenuConfig() {
		return menuConfig;
	}

	public int getMenuIconIndex() {
		return menuIconIndex;
	}

	public TextPreview.Menu getMenuText() {
		return menuText;
	}

	public Paint getPaint() {
		return paint;
	}

	public int getPreviousX() {
		return previousX;
	}

	public int getPreviousY() {
		return previousY;
	}

	/**
	 * The state number decides which controls onDraw shows and which touches the listener accepts.
	 */
	public int getStateNo() {
		return stateNo;
	}

    /**
     * Reports whether checkHighlight is animating the focused icon.
     */
    public boolean getActive() {
        return active;
    }

	public boolean isRunningX() {
		return runningX;
	}

	public boolean isRunningY() {
		return runningY;
	}

	/**
	 * Draws the panel, then the +1, current and -1 icons in that order, so the current icon and
	 * its controls cover the +1 icon and the -1 icon covers them; the ±2 icons are not drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The panel is drawn wherever dstRect lies, so during a slide it is partly off screen.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, dstRect, paint);
		}

		if (lowerWindow != null && lowerWindow.getMenuIcon().isVisible()) {
			lowerWindow.getMenuIcon().draw(canvas);
		}
		if (currentWindow != null && currentWindow.getMenuIcon().isVisible()) {
			currentWindow.getMenuIcon().draw(canvas);//畫出焦點在目前的區域
			int state = getStateNo();

			// Badges, the connect button and the title appear only in the still states, so nothing
			// is drawn over icons while they move.
			if (state == 3 || state == 9 || state == 12) {
				if (currentWindow.getType() == 1) {
					// A connected window shows the connected badge; a disconnected one shows the
					// disconnected badge plus the connect button.
					if (currentWindow.getState() == 1) {
						//目前分頁是連線的
						canvas.drawBitmap(connectedBitmap, null, connectedRect, paint);

					}
					else if (currentWindow.getState() == 0) {
						//目前分頁是離線的
						canvas.drawBitmap(disconnectedBitmap, null, disconnectedRect, paint);
						canvas.drawBitmap(connectBitmap, null, connectRect, paint);
					}
					// The title text comes from updateTitles, not from the config directly.
					if (currentWindow.getWindowConfig() != null) {
						String data = title;
						Rect bounds = new Rect();
						// Full-string bounds centre the text; the first character's width sets the
						// shadow offset.
						textPaint.getTextBounds(data, 0, data.length(), bounds);
						Rect shadow = new Rect();
						textPaint.getTextBounds(data, 0, 1, shadow);
						// The shadow is drawn first, shifted right by one sixteenth of the first
						// character's width, and the grey text goes on top. For a view from 0 to
						// 800 and bounds of width 200 with left 2, the grey text starts at x = 400
						// - 100 - 2 = 298.
						textPaint.setColor(0xff3c3cfc);
						// Subtracting bounds.top places the top of the glyphs at 80% of the view's
						// bottom coordinate.
						canvas.drawText(data,
							(getLeft() + getRight()) / 2.0f - bounds.width() / 2.0f - bounds.left + shadow.width() / 16.0f,
							getBottom() * 0.8f - bounds.top,
							textPaint);
						textPaint.setColor(0xffacacac);
						canvas.drawText(data,
							(getLeft() + getRight()) / 2.0f - bounds.width() / 2.0f - bounds.left,
							getBottom() * 0.8f - bounds.top,
							textPaint);
					}
				}
				else if (currentWindow.getType() == 0 && currentWindow.getWindowConfig() != null) {
					String data = title;
					Rect bounds = new Rect();
					textPaint.getTextBounds(data, 0, data.length(), bounds);
					Rect shadow = new Rect();
					textPaint.getTextBounds(data, 0, 1, shadow);
					textPaint.setColor(0xff3c3cfc);
					canvas.drawText(data,
						(getLeft() + getRight()) / 2.0f - bounds.width() / 2.0f - bounds.left + shadow.width() / 16.0f,
						getBottom() * 0.8f - bounds.top,
						textPaint);
					textPaint.setColor(0xffacacac);
					canvas.drawText(data,
						(getLeft() + getRight()) / 2.0f - bounds.width() / 2.0f - bounds.left,
						getBottom() * 0.8f - bounds.top,
						textPaint);
				}
			}
		}
		if (upperWindow != null && upperWindow.getMenuIcon().isVisible()) {
			upperWindow.getMenuIcon().draw(canvas);
		}


		// The left arrow, which closes the menu, shows only in the still states; the right arrow,
		// which opens it, shows only in the hidden state 6.
		int state = getStateNo();
		if (state == 3 || state == 9 || state == 12) {
			canvas.drawBitmap(arrowLeft, null, arrowLeftRect, paint);
		}


		if (state == 6) {
			canvas.drawBitmap(arrowRight, null, arrowRightRect, paint);
		}
	}

	/**
	 * Builds titles for the five windows on show. A type-1 window uses its name plus " - " and its
	 * description when the description is non-empty. A type-0 window with a recognised name uses
	 * its English name for language "0" or a fixed Chinese label for language "1". Only the
	 * current window's result is stored in title. All five neighbours must be set first.
	 */
	public void updateTitles() {
		String lowerFarTitle = "";
		if (lowerFarWindow.getType() == 1) {
			lowerFarTitle = lowerFarWindow.getWindowConfig().name;
			if (lowerFarWindow.getWindowConfig().description != null && lowerFarWindow.getWindowConfig().description.length() > 0) {
				lowerFarTitle += " - ";
				lowerFarTitle += lowerFarWindow.getWindowConfig().description;
			}
		}
		else if (lowerFarWindow.getType() == 0) {
			if (menuConfig.language.equals("0")) { //英文
				if (lowerFarWindow.getWindowConfig().name.equals("Exit")) {
					lowerFarTitle = lowerFarWindow.getWindowConfig().name;
				}
				else if (lowerFarWindow.getWindowConfig().name.equals("New Connection")) {
					lowerFarTitle = lowerFarWindow.getWindowConfig().name;
				}
				else if (lowerFarWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					lowerFarTitle = lowerFarWindow.getWindowConfig().name;
				}
			}
			else if (menuConfig.language.equals("1")) { //繁體中文
				if (lowerFarWindow.getWindowConfig().name.equals("Exit")) {
					lowerFarTitle = "結束";
				}
				else if (lowerFarWindow.getWindowConfig().name.equals("New Connection")) {
					lowerFarTitle = "新連線";
				}
				else if (lowerFarWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					lowerFarTitle = "偏好";
				}
			}
		}

		// unmatched titles fall back to the previously computed one
		String lowerTitle = lowerFarTitle;
		if (lowerWindow.getType() == 1) {
			lowerTitle = lowerWindow.getWindowConfig().name;
			if (lowerWindow.getWindowConfig().description != null && lowerWindow.getWindowConfig().description.length() > 0) {
				lowerTitle += " - ";
				lowerTitle += lowerWindow.getWindowConfig().description;
			}
		}
		else if (lowerWindow.getType() == 0) {
			if (menuConfig.language.equals("0")) { //英文
				if (lowerWindow.getWindowConfig().name.equals("Exit")) {
					lowerTitle = lowerWindow.getWindowConfig().name;
				}
				else if (lowerWindow.getWindowConfig().name.equals("New Connection")) {
					lowerTitle = lowerWindow.getWindowConfig().name;
				}
				else if (lowerWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					lowerTitle = "Preference";
				}
			}
			else if (menuConfig.language.equals("1")) { //繁體中文
				if (lowerWindow.getWindowConfig().name.equals("Exit")) {
					lowerTitle = "結束";
				}
				else if (lowerWindow.getWindowConfig().name.equals("New Connection")) {
					lowerTitle = "新連線";
				}
				else if (lowerWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					lowerTitle = "偏好";
				}
			}
		}

		String currentTitle = lowerTitle;
		// For the current window, the branch is chosen by the config's type string rather than by
		// getType(), which becomes 3 while the settings panel is open.
		if (currentWindow.getWindowConfig().type.equals("1")) {
			currentTitle = currentWindow.getWindowConfig().name;
			if (currentWindow.getWindowConfig().description != null && currentWindow.getWindowConfig().description.length() > 0) {
				currentTitle += " - ";
				currentTitle += currentWindow.getWindowConfig().description;
			}
		}
		else if (currentWindow.getWindowConfig().type.equals("0")) {
			if (menuConfig.language.equals("0")) { //英文
				if (currentWindow.getWindowConfig().name.equals("Exit")) {
					currentTitle = currentWindow.getWindowConfig().name;
				}
				else if (currentWindow.getWindowConfig().name.equals("New Connection")) {
					currentTitle = currentWindow.getWindowConfig().name;
				}
				else if (currentWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					currentTitle = currentWindow.getWindowConfig().name;
				}
			}
			else if (menuConfig.language.equals("1")) { //繁體中文
				if (currentWindow.getWindowConfig().name.equals("Exit")) {
					currentTitle = "結束";
				}
				else if (currentWindow.getWindowConfig().name.equals("New Connection")) {
					currentTitle = "新連線";
				}
				else if (currentWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					currentTitle = "偏好";
				}
			}
		}
		title = currentTitle;
		String upperTitle = "";
		if (upperWindow.getType() == 1) {
			upperTitle = upperWindow.getWindowConfig().name;
			if (upperWindow.getWindowConfig().description != null && upperWindow.getWindowConfig().description.length() > 0) {
				upperTitle += " - ";
				upperTitle += upperWindow.getWindowConfig().description;
			}
		}
		else if (upperWindow.getType() == 0) {
			if (menuConfig.language.equals("0")) { //英文
				if (upperWindow.getWindowConfig().name.equals("Exit")) {
					upperTitle = upperWindow.getWindowConfig().name;
				}
				else if (upperWindow.getWindowConfig().name.equals("New Connection")) {
					upperTitle = upperWindow.getWindowConfig().name;
				}
				else if (upperWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					upperTitle = upperWindow.getWindowConfig().name;
				}
			}
			else if (menuConfig.language.equals("1")) { //繁體中文
				if (upperWindow.getWindowConfig().name.equals("Exit")) {
					upperTitle = "結束";
				}
				else if (upperWindow.getWindowConfig().name.equals("New Connection")) {
					upperTitle = "新連線";
				}
				else if (upperWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					upperTitle = "偏好";
				}
			}
		}

		String upperFarTitle = "";
		if (upperFarWindow.getType() == 1) {
			upperFarTitle = upperFarWindow.getWindowConfig().name;
			if (upperFarWindow.getWindowConfig().description != null && upperFarWindow.getWindowConfig().description.length() > 0) {
				upperFarTitle += " - ";
				upperFarTitle += upperFarWindow.getWindowConfig().description;
			}
		}
		else if (upperFarWindow.getType() == 0) {
			if (menuConfig.language.equals("0")) { //英文
				if (upperFarWindow.getWindowConfig().name.equals("Exit")) {
					upperFarTitle = upperFarWindow.getWindowConfig().name;
				}
				else if (upperFarWindow.getWindowConfig().name.equals("New Connection")) {
					upperFarTitle = upperFarWindow.getWindowConfig().name;
				}
				else if (upperFarWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					upperFarTitle = upperFarWindow.getWindowConfig().name;
				}
			}
			else if (menuConfig.language.equals("1")) { //繁體中文
				if (upperFarWindow.getWindowConfig().name.equals("Exit")) {
					upperFarTitle = "結束";
				}
				else if (upperFarWindow.getWindowConfig().name.equals("New Connection")) {
					upperFarTitle = "新連線";
				}
				else if (upperFarWindow.getWindowConfig().name.equals("Preference")) { //偏好設定
					upperFarTitle = "偏好";
				}
			}
		}
	}

	/**
	 * Slides the panel for states 1 (opening) and 4 (closing). Geometry moves by dx on every
	 * fourth call. When the motion stops, the next call settles the menu: it opens into state 3,
	 * or it closes into state 6 and returns to the first entry after the connections.
	 */
	public void animateHorizontal() {
		if (getStateNo() == 1 || getStateNo() == 4) {
			if (isRunningX()) {
				// frameCounter is reset here and then incremented below, so after the first step a
				// move happens every fourth call.
				if (frameCounter == 4) {
					frameCounter = 0;

					int left = dstRect.left;
					int top = dstRect.top;
					int right = dstRect.right;
					int bottom = dstRect.bottom;

					// Opening stops when the next step would reach the screen's right edge, and
					// the panel is snapped to the screen. For a screen from 0 to 800, the right
					// edge goes 0, 200, 400, 600 and then snaps to 800.
					if (right + dx >= systemScreen.getRight()) {
						dstRect.set(systemScreen.getLeft(), top, systemScreen.getRight(), bottom);
						setRunningX(false);
					} else if (right + dx > systemScreen.getLeft()) {
						dstRect.set(left + dx, top, right + dx, bottom);
					} else {
						dstRect.set(-systemScreen.getRight(), systemScreen.getTop(), systemScreen.getLeft(), systemScreen.getBottom());
						setRunningX(false);
					}

					// icons
					for (int i = 0; i < iconRects.size(); i++) {
						Rect rect = iconRects.get(i);
						rect.set(dstRect.left + systemScreen.scaleX(266), rect.top, dstRect.right - systemScreen.scaleX(266), rect.bottom);
					}
					lowerFarWindow.getMenuIcon().moveTo(iconRects.get(0));
					lowerWindow.getMenuIcon().moveTo(iconRects.get(1));
					currentWindow.getMenuIcon().moveTo(iconRects.get(2));
					upperWindow.getMenuIcon().moveTo(iconRects.get(3));
					upperFarWindow.getMenuIcon().moveTo(iconRects.get(4));
					// Focus is cleared while sliding; it is restored only once the menu is open
					// and still.
					updateIconFocus(false);
				}
				frameCounter++;

				// Entries 0 and 2 of the system view's draw-flag list are set on every call during
				// a motion, so a redraw is requested even on calls that do not move anything.
				List<Boolean> drawFlags = owner.getActivity().getSession().getSystemView().getListDrawFlag();
				drawFlags.set(0, new Boolean(true));
				drawFlags.set(2, new Boolean(true));
			} else {//Animation run over
				// dx > 0 means the slide that just ended was an opening.
				if (dx > 0) {
					frameCounter = 0;
					updateIconFocus(true);
					//Menu icon view draw
					lowerFarWindow.getMenuIcon().moveTo(iconRects.get(0));
					lowerWindow.getMenuIcon().moveTo(iconRects.get(1));
					currentWindow.getMenuIcon().moveTo(iconRects.get(2));
					upperWindow.getMenuIcon().moveTo(iconRects.get(3));
					upperFarWindow.getMenuIcon().moveTo(iconRects.get(4));
					// The system view is told the current window once the menu is open and still.
					owner.getActivity().getSession().getSystemView().setCurrentWindow(currentWindow);

					setStateNo(3);//Static
					setDx(0);
					setPreviousY(-1);
				} else if (dx < 0) {
					frameCounter = 0;
					updateIconFocus(false);

					//Menu icon view update
					menuIconIndex = owner.getActivity().getSession().getConnectionList().size();
					lowerFarWindow = windowList.get((menuIconIndex + 2 + windowList.size()) % windowList.size());
					lowerWindow = windowList.get((menuIconIndex + 1 + windowList.size()) % windowList.size());
					currentWindow = windowList.get(menuIconIndex);
					upperWindow = windowList.get((menuIconIndex - 1 + windowList.size()) % windowList.size());
					upperFarWindow = windowList.get((menuIconIndex - 2 + windowList.size()) % windowList.size());

					//Modify titles
					updateTitles();

					//Menu icon view draw
					lowerFarWindow.getMenuIcon().moveTo(iconRects.get(0));
					lowerWindow.getMenuIcon().moveTo(iconRects.get(1));
					currentWindow.getMenuIcon().moveTo(iconRects.get(2));
					upperWindow.getMenuIcon().moveTo(iconRects.get(3));
					upperFarWindow.getMenuIcon().moveTo(iconRects.get(4));

					// Back to the hidden state; dx = 0 prevents this branch from running again on
					// later calls.
					setStateNo(6);
					setDx(0);
					setPreviousY(-1);

					// If the restored current window is connected, the menu goes inactive so
					// checkHighlight stops.
					if (currentWindow.getState() == 1) {
						setActive(false);
						return;
					}
				}
			}
		}
	}

	/**
	 * Scrolls the icons for states 7 (dy > 0) and 10 (dy < 0). Every fourth call moves four
	 * neighbouring icons one step toward the adjacent slot. When the motion stops, the next call
	 * shifts menuIconIndex by one and rebinds the neighbours, titles and slots.
	 */
	public void animateVertical() {
		if (getStateNo() == 10 || getStateNo() == 7) {
			if (isRunningY()) {
				if (frameCounter == 4) {
					frameCounter = 0;

					int start = 0;
					int end = 0;

					// For dy > 0 the offsets +2 to -1 move toward slots 1 to 4 (target index 3 -
					// i): the +1 window moves into the current slot. For dy < 0 the offsets +1 to
					// -2 move toward slots 0 to 3 (target index 1 - i).
					if (dy > 0) {
						start = -1;
						end = 2;
					} else if (dy < 0) {
						start = -2;
						end = 1;
					} 

					for (int i = end; i >= start; i --) {
						// This local dstRect is the icon's own rectangle and hides the panel field
						// of the same name; it is edited in place.
						MenuIcon menuIcon = windowList.get((menuIconIndex + i + windowList.size()) % windowList.size()).getMenuIcon();
						Rect dstRect = menuIcon.getDstRect();
						Rect iconRect = null;
						if (dy > 0) {
							iconRect = iconRects.get(3 - i);
						} else {
							iconRect = iconRects.get(1 - i);
						}

						if (dy > 0) {
							// An icon moves by dy until the next step would reach its target slot,
							// then snaps onto the slot. Any snapping icon clears runningY, but the
							// loop still finishes moving the other icons in this pass.
							if (dstRect.bottom + dy < iconRect.bottom) {
								dstRect.top += dy;
								dstRect.bottom += dy;
							} else {
								dstRect.set(dstRect.left, iconRect.top, dstRect.right, iconRect.bottom);
								setRunningY(false);
							}
						} else {
							if (dstRect.top + dy > iconRect.top) {
								dstRect.top += dy;
								dstRect.bottom += dy;
							} else {
								dstRect.set(dstRect.left, iconRect.top, dstRect.right, iconRect.bottom);
								setRunningY(false);
							}
						}
					}


					// Focus stays cleared while icons are between slots.
					updateIconFocus(false);
				}
				frameCounter++;

				List<Boolean> drawFlags = owner.getActivity().getSession().getSystemView().getListDrawFlag();
				drawFlags.set(0, new Boolean(true));
				drawFlags.set(2, new Boolean(true));
			} else { //Animation run over
				// The index advances by one with wrap-around: in a list of 5, index 4 becomes (4 +
				// 1 + 5) % 5 = 0. State 9 then marks the menu as still.
				if (dy > 0) {
					frameCounter = 0;
					setStateNo(9);
					setDy(0);
					menuIconIndex = (menuIconIndex + 1 + windowList.size()) % windowList.size();

					//Menu icon view update
					lowerFarWindow = windowList.get((menuIconIndex + 2 + windowList.size()) % windowList.size());
					lowerWindow = windowList.get((menuIconIndex + 1 + windowList.size()) % windowList.size());
					currentWindow = windowList.get(menuIconIndex);
					upperWindow = windowList.get((menuIconIndex - 1 + windowList.size()) % windowList.size());
					upperFarWindow = windowList.get((menuIconIndex - 2 + windowList.size()) % windowList.size());

					//Modify titles
					updateTitles();

					//Menu views draw
					lowerFarWindow.getMenuIcon().moveTo(new Rect(iconRects.get(0)));
					lowerWindow.getMenuIcon().moveTo(new Rect(iconRects.get(1)));
					currentWindow.getMenuIcon().moveTo(new Rect(iconRects.get(2)));
					upperWindow.getMenuIcon().moveTo(new Rect(iconRects.get(3)));
					upperFarWindow.getMenuIcon().moveTo(new Rect(iconRects.get(4)));
					owner.getActivity().getSession().getSystemView().setCurrentWindow(currentWindow);
				} else if (dy < 0) {
					frameCounter = 0;
					setStateNo(12);
					setDy(0);
					// Moves back one with wrap-around: index 0 in a list of 5 becomes 4. State 12
					// then marks the menu as still.
					menuIconIndex = (menuIconIndex - 1 + windowList.size()) % windowList.size();

					//Menu icon view update
					lowerFarWindow = windowList.get((menuIconIndex + 2 + windowList.size()) % windowList.size());
					lowerWindow = windowList.get((menuIconIndex + 1 + windowList.size()) % windowList.size());
					currentWindow = windowList.get(menuIconIndex);
					upperWindow = windowList.get((menuIconIndex - 1 + windowList.size()) % windowList.size());
					upperFarWindow = windowList.get((menuIconIndex - 2 + windowList.size()) % windowList.size());

					//Modify titles
					updateTitles();

					//Menu icon view draw
					lowerFarWindow.getMenuIcon().moveTo(new Rect(iconRects.get(0)));
					lowerWindow.getMenuIcon().moveTo(new Rect(iconRects.get(1)));
					currentWindow.getMenuIcon().moveTo(new Rect(iconRects.get(2)));
					upperWindow.getMenuIcon().moveTo(new Rect(iconRects.get(3)));
					upperFarWindow.getMenuIcon().moveTo(new Rect(iconRects.get(4)));
					owner.getActivity().getSession().getSystemView().setCurrentWindow(currentWindow);
				}

				// Focus is restored only once the menu is in a still state; for any other state it
				// stays cleared.
				int state = getStateNo();
				if (state == 3 || state == 9 || state == 12) {//Static
					updateIconFocus(true);
				}
			}
		}
	}

	/**
	 * With atRest false, clears focus and sets the loop index to -1 on each visible window among
	 * +1, current and -1. With atRest true, each of these icons keeps focus only if its top and
	 * bottom both lie within focusRect's vertical band, and the current icon gains focus when it
	 * lies there.
	 */
	private void updateIconFocus(boolean atRest) {
		if (atRest) {
			Rect iconRect = null;
			// The +1 and -1 icons are never given focus here; they only lose it when outside the
			// band.
			MenuIcon menuIcon = lowerWindow.getMenuIcon();
			iconRect = menuIcon.getDstRect();
			if (iconRect.top >= focusRect.top && iconRect.top <= focusRect.bottom &&
				iconRect.bottom >= focusRect.top && iconRect.bottom <= focusRect.bottom) {
			} else {
				menuIcon.setFocus(false);
				menuIcon.setLoopIndex(-1);
			}
			menuIcon = currentWindow.getMenuIcon();
			iconRect = menuIcon.getDstRect();
			if (iconRect.top >= focusRect.top && iconRect.top <= focusRect.bottom &&
				iconRect.bottom >= focusRect.top && iconRect.bottom <= focusRect.bottom) {
				// A loop index of -1 means the focus animation is not running, so it restarts at
				// frame 0 with a 266 by 266 source area; an icon already looping keeps its place.
				if (menuIcon.getLoopIndex() < 0) {
					menuIcon.setFocus(true);
					menuIcon.setLoopIndex(0);
					menuIcon.setLoopSrcRect(new Rect(0, 0, 266, 266));
				}
				// The loop is drawn over a copy of focusRect, so focusRect itself is not handed
				// out.
				menuIcon.setLoopDstRect(new Rect(focusRect.left, focusRect.top, focusRect.right, focusRect.bottom));
			}
			else {
				menuIcon.setFocus(false);
				menuIcon.setLoopIndex(-1);
			}
			menuIcon = upperWindow.getMenuIcon();
			iconRect = menuIcon.getDstRect();
			if (iconRect.top >= focusRect.top && iconRect.top <= focusRect.bottom &&
				iconRect.bottom >= focusRect.top && iconRect.bottom <= focusRect.bottom) {
			} else {
				menuIcon.setFocus(false);
				menuIcon.setLoopIndex(-1);
			}
		} else {
			if (lowerWindow != null && lowerWindow.getMenuIcon().isVisible()) {
				lowerWindow.getMenuIcon().setFocus(false);
				lowerWindow.getMenuIcon().setLoopIndex(-1);
			}
			if (currentWindow != null && currentWindow.getMenuIcon().isVisible()) {
				currentWindow.getMenuIcon().setFocus(false);
				currentWindow.getMenuIcon().setLoopIndex(-1);
			}
			if (upperWindow != null && upperWindow.getMenuIcon().isVisible()) {
				upperWindow.getMenuIcon().setFocus(false);
				upperWindow.getMenuIcon().setLoopIndex(-1);
			}
		}
	}

    /**
     * Clearing this stops checkHighlight. The touch listener and animateHorizontal clear it when a
     * terminal window takes over; the constructor sets it.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

	public void setArrowLeft(Bitmap arrowLeft) {
		this.arrowLeft = arrowLeft;
	}

	public void setArrowRight(Bitmap arrowRight) {
		this.arrowRight = arrowRight;
	}

	public void setArrowRightRect(Rect arrowRightRect) {
		this.arrowRightRect = arrowRightRect;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setColorBar(Bitmap colorBar) {
		this.colorBar = colorBar;
	}

	/**
	 * The panel rectangle is edited in place by animateHorizontal, and slot positions are derived
	 * from it on every slide step.
	 */
	public void setDstRect(Rect dstRect) {
		this.dstRect = dstRect;
	}

	public void setDx(int dx) {
		this.dx = dx;
	}

	public void setDy(int dy) {
		this.dy = dy;
	}

	public void setFocusRect(Rect focusRect) {
		this.focusRect = focusRect;
	}

	public void setIconBlue(Bitmap iconBlue) {
		this.iconBlue = iconBlue;
	}

	public void setIconBlueFocus(Bitmap iconBlueFocus) {
		this.iconBlueFocus = iconBlueFocus;
	}

	public void setIconBorder(Bitmap iconBorder) {
		this.iconBorder = iconBorder;
	}

	public void setIconGreen(Bitmap iconGreen) {
		this.iconGreen = iconGreen;
	}

	public void setIconGreenFocus(Bitmap iconGreenFocus) {
		this.iconGreenFocus = iconGreenFocus;
	}

	public void setIconGrey(Bitmap iconGrey) {
		this.iconGrey = iconGrey;
	}

	public void setIconGreyFocus(Bitmap iconGreyFocus) {
		this.iconGreyFocus = iconGreyFocus;
	}

	public void setIconIndigo(Bitmap iconIndigo) {
		this.iconIndigo = iconIndigo;
	}

	public void setIconIndigoFocus(Bitmap iconIndigoFocus) {
		this.iconIndigoFocus = iconIndigoFocus;
	}

	public void setIconOrange(Bitmap iconOrange) {
		this.iconOrange = iconOrange;
	}

	public void setIconOrangeFocus(Bitmap iconOrangeFocus) {
		this.iconOrangeFocus = iconOrangeFocus;
	}

	public void setIconOriginal(Bitmap iconOriginal) {
		this.iconOriginal = iconOriginal;
	}

	public void setIconOriginalFocus(Bitmap iconOriginalFocus) {
		this.iconOriginalFocus = iconOriginalFocus;
	}

	public void setIconPurple(Bitmap iconPurple) {
		this.iconPurple = iconPurple;
	}

	public void setIconPurpleFocus(Bitmap iconPurpleFocus) {
		this.iconPurpleFocus = iconPurpleFocus;
	}

	public void setIconRed(Bitmap iconRed) {
		this.iconRed = iconRed;
	}

	public void setIconRedFocus(Bitmap iconRedFocus) {
		this.iconRedFocus = iconRedFocus;
	}

	public void setIconSepia(Bitmap iconSepia) {
		this.iconSepia = iconSepia;
	}

	public void setIconSepiaFocus(Bitmap iconSepiaFocus) {
		this.iconSepiaFocus = iconSepiaFocus;
	}

	public void setIconYellow(Bitmap iconYellow) {
		this.iconYellow = iconYellow;
	}

	public void setIconYellowFocus(Bitmap iconYellowFocus) {
		this.iconYellowFocus = iconYellowFocus;
	}

	public void setMenuConfig(MainView.WindowData.MenuConfig menuConfig) {
		this.menuConfig = menuConfig;
	}

	/**
	 * The index must be within windowList's bounds, because the animation methods read windowList
	 * at it directly.
	 */
	public void setMenuIconIndex(int menuIconIndex) {
		this.menuIconIndex = menuIconIndex;
	}

	public void setMenuText(TextPreview.Menu menuText) {
		this.menuText = menuText;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public void setPreviousX(int previousX) {
		this.previousX = previousX;
	}

	public void setPreviousY(int previousY) {
		this.previousY = previousY;
	}

	public void setRunningX(boolean runningX) {
		this.runningX = runningX;
	}

	public void setRunningY(boolean runningY) {
		this.runningY = runningY;
	}

	/**
	 * Changing the state alone starts no motion; the listener also sets dx or dy and a running
	 * flag before the animation methods act.
	 */
	public void setStateNo(int stateNo) {
		this.stateNo = stateNo;
	}
}
