/*
 * Runs an on-screen input area: four keyboard panels, chosen by currentIME values 0, 1, 3 and 10,
 * a browse panel, and four arrow bitmaps that slide the panels in and out. Arrow bitmaps load from
 * asset specs in the constructor. Touches pass through one listener that hit-tests fixed scaled
 * rectangles and either forwards the event to the matching panel or starts a slide by setting
 * stateNo and dx or dy. settleHorizontal and settleVertical must then be called twice: once to
 * snap the panel rectangles and stop the slide, and again to switch mode. onDraw picks what to
 * paint from the current window type, mode and sight, and the arrow fade is driven by
 * resetAnimation and updateAnimation.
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
import tw.wellania.bbsclientfree.view.MainView.WindowData.ImeConfig;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview.Ime;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Holds the panels, the slide and mode state, and the arrow fade state that the touch listener,
 * the settle methods and onDraw all read and change.
 */
public class ImeView extends View {

	/**
	 * A key on one of the keyboard panels: its labels for up to three layers, each with a shifted
	 * form, its position and width, and its press state. The cell size and margin arguments are
	 * accepted but not stored.
	 */
	public class KeyButton extends View {
		/**
		 * Position and width come unchanged from the x, y and w constructor arguments.
		 */
		private float xpos, ypos, widthF;
		/**
		 * value is never set by either value constructor; only setValue or the copy constructor
		 * fill it, so it is null until then.
		 */
		private String alphanumericKey, key, keyShift, key2, keyShift2, key3, keyShift3, value;
		/**
		 * removePressButton puts state and delayCounter back to 0 when the key's press is dropped.
		 */
		private int no, state, delayCounter;
		private char type;
		private boolean active, focus;
		
		/**
		 * Single-layer key: key2, keyShift2, key3 and keyShift3 stay null.
		 */
		public KeyButton(MainView view, int no, char type,
				String alphanumericKey, String key, String keyShift,
				float x, float y, float w,
				float unitX, float alignX, float unitY, float alignY) {
			
			// The context comes from the enclosing ImeView's mainView field, not from the view
			// argument, so that field must be assigned before any key is built.
			super(mainView.getActivity().getApplicationContext());
			
			this.no = no;
			this.type = type;
			this.alphanumericKey = alphanumericKey;
			this.key = key;
			this.keyShift = keyShift;
			
			xpos = x;
			ypos = y;
			widthF = w;
			
			active = true;
			focus = false;
			state = 0; 
			delayCounter = 0;
		}

		/**
		 * Three-layer key: same as the single-layer constructor but also stores the second and
		 * third labels and their shifted forms.
		 */
		public KeyButton(MainView view, int no, char type,
				String alphanumericKey, String key, String keyShift,
				String key2, String keyShift2,
				String key3, String keyShift3,
				float  x, float y, float w, float unitX,
				float alignX, float unitY, float alignY) {
			
			super(mainView.getActivity().getApplicationContext());
			
			this.no = no;
			this.type = type;
			this.alphanumericKey = alphanumericKey;
			this.key = key;
			this.keyShift = keyShift;
			this.key2 = key2;
			this.keyShift2 = keyShift2;
			this.key3 = key3;
			this.keyShift3 = keyShift3;
			
			xpos = x;
			ypos = y;
			widthF = w;
			
			active = true;
			focus = false;
			state = 0; 
			delayCounter = 0;
		}
		
		/**
		 * Copies every field, including press state, focus, delay counter and value, so the copy
		 * starts in the same pressed or released state as the source.
		 */
		public KeyButton(KeyButton keyButton) {
			
			super(mainView.getActivity().getApplicationContext());
			
			no = keyButton.no;
			type = keyButton.type;
			alphanumericKey = keyButton.alphanumericKey;
			key = keyButton.key;
			keyShift = keyButton.keyShift;
			key2 = keyButton.key2;
			keyShift2 = keyButton.keyShift2;
			key3 = keyButton.key3;
			keyShift3 = keyButton.keyShift3;
			
			xpos = keyButton.xpos;
			ypos = keyButton.ypos;
			widthF = keyButton.widthF;
			
			active = keyButton.active;
			focus = keyButton.focus;
			state = keyButton.state;
			delayCounter = keyButton.delayCounter;
			
			value = keyButton.value;
		}
		
		public boolean isActive() {
			return active;
		}

		public boolean isFocus() {
			return focus;
		}

		/**
		 * True when a equals b to within 1e-9, or lies strictly inside (b, b+t). For example, with
		 * b=3 and t=2, a=4 gives true, while a=5 gives false because the upper edge is excluded.
		 */
		public boolean isWithin(float a, float b, float t) {
			
			if (Math.abs(a-b)<0.000000001 || (a>b && a<b+t))
				return true;
			else
				return false;
		}

		public String getAlphanumericKey() {
			return alphanumericKey;
		}
		
		public int getDelayCounter() {
			return delayCounter;
		}

		public String getKey() {
			return key;
		}

		public String getKey2() {
			return key2;
		}

		public String getKey3() {
			return key3;
		}
		
		public String getKeyShift() {
			return keyShift;
		}
		
		public String getKeyShift2() {
			return keyShift2;
		}
		
		public String getKeyShift3() {
			return keyShift3;
		}

		public int getNo() {
			return no;
		}
		
		public int getState() {
			return state;
		}
		
		public char getType() {
			return type;
		}
		
		public String getValue() {
			return value;
		}
		
		public float getWidthF() {
			return widthF;
		}
		
		public float getXpos() {
			return xpos;
		}
		
		public float getYpos() {
			return ypos;
		}
		
		public void setActive(boolean active) {
			this.active = active;
		}
		
		public void setAlphanumericKey(String alphanumericKey) {
			this.alphanumericKey = alphanumericKey;
		}
		
		public void setDelayCounter(int delayCounter) {
			this.delayCounter = delayCounter;
		}
		
		public void setFocus(boolean focus) {
			this.focus = focus;
		}
		
		public void setKey(String key) {
			this.key = key;
		}
		
		public void setKey2(String key2) {
			this.key2 = key2;
		}
		
		public void setKey3(String key3) {
			this.key3 = key3;
		}
		
		public void setKeyShift(String keyShift) {
			this.keyShift = keyShift;
		}
		
		public void setKeyShift2(String keyShift2) {
			this.keyShift2 = keyShift2;
		}
		
		public void setKeyShift3(String keyShift3) {
			this.keyShift3 = keyShift3;
		}

		public void setNo(int no) {
			this.no = no;
		}

		public void setState(int state) {
			this.state = state;
		}
		
		public void setType(char type) {
			this.type = type;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public void setWidthF(float widthF) {
			this.widthF = widthF;
		}
		
		public void setXpos(float xpos) {
			this.xpos = xpos;
		}
		
		public void setYpos(float ypos) {
			this.ypos = ypos;
		}
		
	}
	
	/**
	 * Snapshot of a MotionEvent: the coordinates of every pointer, plus the raw, masked and index
	 * action values, all read once at construction.
	 */
	public class TouchInfo {
		private List<Float> xs;
		private List<Float> ys;
		private int pointerCount, action, actionMasked, actionIndex;
		
		/**
		 * xs and ys are filled in pointer-index order, so xs.get(i) and ys.get(i) belong to the
		 * same pointer as getX(i) and getY(i).
		 */
		public TouchInfo(MotionEvent e) {
			pointerCount = e.getPointerCount();
			
			xs = new ArrayList<Float>();
			ys = new ArrayList<Float>();
			for (int i=0; i<pointerCount; i++) {
				xs.add(new Float(e.getX(i)));
				ys.add(new Float(e.getY(i)));
			}
			
			action = e.getAction();
			actionMasked = e.getActionMasked();
			actionIndex = e.getActionIndex();
		}
		
		public int getAction() {
			return action;
		}
		
		public int getActionIndex() {
			return actionIndex;
		}
		
		public int getActionMasked() {
			return actionMasked;
		}
		
		public int getPointerCount() {
			return pointerCount;
		}
		
		public List<Float> getXs() {
			return xs;
		}
		
		public List<Float> getYs() {
			return ys;
		}
	}
	
	private MainView mainView;
	private SystemView systemView;
	private Ime imeText;
	private TerminalView currentWindow;
	
	/**
	 * The panels are not created here. They are set through the setters, and the touch listener,
	 * reset, removePressButton and onDraw all dereference them without null checks, so they must
	 * be set before this view is touched or drawn.
	 */
	private KeyboardView alphanumericPanel;
	private ZhuyinKeyboardView zhuyinPanel;
	private PinyinKeyboardView pinyinPanel;
	private KanaKeyboardView kanaPanel;
	private BrowseView browsePanel;
	private ImeConfig imeConfig;
	
	private Paint paint;
	private boolean active;
	
	private int currentIME;
	/**
	 * stateNo records the slide in progress or just finished: 1 and 4 are vertical slides, 7 and
	 * 10 are horizontal. settleVertical and settleHorizontal act only on those values and leave 3,
	 * 6, 9 or 12 behind when they switch mode.
	 */
	private int stateNo;
	private int mode;				// 0 - alphanumeric, 1 - browse, 2 - sight view
	private int sight;				// 0 - min, 1 - middle, 2 - max
	/**
	 * dx and dy are the signed slide amounts set by the startMove methods, and their sign picks
	 * the snap position in the settle methods. previousX and previousY hold the touch coordinate
	 * at which the slide began.
	 */
	private int dx, dy, previousX, previousY;
	private boolean runningX, runningY;
	/**
	 * buffer is only created here and exposed through getBuffer and setBuffer; nothing else in
	 * this view reads or writes it.
	 */
	private StringBuilder buffer;
	
	/**
	 * Arrow fade table: the first three entries keep the arrows fully opaque, then opacity drops
	 * in steps of 51 down to 51. updateAnimation advances the index and clamps it at the last
	 * entry.
	 */
	private final int[] alphas = {255, 255, 255, 204, 153, 102, 51};
	/**
	 * updateAnimation advances alphaIndex once loopCounter reaches loopLimit. With a limit of 30,
	 * each step takes 31 calls: the counter counts from 0 to 30, then resets.
	 */
	private int loopLimit, loopCounter, alphaIndex;
	private boolean loop;
	/**
	 * Divisor for slide amounts: 220 / 3 = 73.33, truncated to 73, so the startMove methods set dx
	 * or dy to plus or minus 73.
	 */
	private float speed;

	private Bitmap arrowTop, arrowBottom, arrowLeft, arrowRight;
	/**
	 * Where the arrow bitmaps are drawn. The touch listener tests the same scaled coordinates
	 * directly, so a moved arrow needs both places changed together.
	 */
	private Rect arrowTopRect, arrowBottomRect, arrowLeftRect, arrowRightRect;
	
	/**
	 * The config argument is read only here for the four arrow file specs. The imeConfig field is
	 * not assigned from it and is set separately through setImeConfig.
	 */
	public ImeView(final MainView view, ImeConfig config) {
		super(view.getActivity().getApplicationContext());
		
		mainView = view;
		systemView = mainView.getActivity().getSession().getSystemView();
		systemView.getSystemMessage();
		
		setActive(true);
		setWillNotDraw(false);
		
		// The bounds are copied from the system view so this view covers the same area.
		setLeft(systemView.getLeft());
		setTop(systemView.getTop());
		setRight(systemView.getRight());
		setBottom(systemView.getBottom());
		// Initial state is stateNo 3. mode and sight start at their default of 0, meaning
		// alphanumeric and min arrow visibility, so the first touch only raises sight to max.
		setStateNo(3);
		setCurrentIME(0);
		
		imeText = mainView.getActivity().getSession().getSystemView().getSystemText().getIme();
		// The text paint is shared with imeText, so the alpha set for arrow fading is applied to
		// that paint object itself.
		paint = imeText.getTextPaint();
		
		buffer = new StringBuilder();
		
		loopLimit = 30;
		loopCounter = 0;
		loop = false;
		alphaIndex = 0;
		
		speed = 3f;
		
		// Each of the four loads runs only while systemView.isError() is false. A failed load
		// records its message through setErrorMsg, and the bitmap for that arrow stays null.
		if (!systemView.isError()) {
			try {
				StringTokenizer st =
							new StringTokenizer(config.arrowTopFile, ":");
				
				// The spec has the form "file:width:height". A missing token throws
				// NoSuchElementException and a non-numeric size throws NumberFormatException, and
				// both are caught below.
				String fileName = st.nextToken();
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				
				InputStream inputStream =
							mainView.getActivity().getAssets().open(fileName);
				// The decoded asset is scaled to exactly the configured width and height, with
				// filtering on.
				arrowTop = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(inputStream),
							w, h, true);
				inputStream.close();
						
			} catch (Exception e) {
				// The message combines a fixed tag, the line number from the first stack frame of
				// the exception, and its message.
				systemView.setErrorMsg("[Main.System.IME.SystemIME]"+
						e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		if (!systemView.isError()) {
			try {
				StringTokenizer st =
							new StringTokenizer(config.arrowBottomFile, ":");
				
				String fileName = st.nextToken();
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				
				InputStream inputStream =
							mainView.getActivity().getAssets().open(fileName);
				arrowBottom = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(inputStream),
							w, h, true);
				inputStream.close();
						
			} catch (Exception e) {
				systemView.setErrorMsg("[Main.System.IME.SystemIME]"+
						e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		if (!systemView.isError()) {
			try {
				StringTokenizer st =
							new StringTokenizer(config.arrowLeftFile, ":");
				
				String fileName = st.nextToken();
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				
				InputStream inputStream =
							mainView.getActivity().getAssets().open(fileName);
				arrowLeft = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(inputStream),
							w, h, true);
				inputStream.close();
						
			} catch (Exception e) {
				systemView.setErrorMsg("[Main.System.IME.SystemIME]"+
						e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		if (!systemView.isError()) {
			try {
				StringTokenizer st =
							new StringTokenizer(config.arrowRightFile, ":");
				
				String fileName = st.nextToken();
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				
				InputStream inputStream =
							mainView.getActivity().getAssets().open(fileName);
				arrowRight = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(inputStream),
							w, h, true);
				inputStream.close();
						
			} catch (Exception e) {
				systemView.setErrorMsg("[Main.System.IME.SystemIME]"+
						e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}

		// The top arrow spans design coordinates (384,427)–(416,460) and the bottom arrow
		// (384,207)–(416,240). Both are converted to screen pixels by systemView.scaleX and
		// scaleY.
		arrowTopRect = new Rect(
				systemView.scaleX(384),
				systemView.scaleY(427),
				systemView.scaleX(416),
				systemView.scaleY(460));

		arrowBottomRect = new Rect(
				systemView.scaleX(384),
				systemView.scaleY(207),
				systemView.scaleX(416),
				systemView.scaleY(240));

		// The left arrow is at design x 747–780 and the right arrow at 611–644, both on the y band
		// 364–396.
		arrowLeftRect = new Rect(
				systemView.scaleX(747),
				systemView.scaleY(364),
				systemView.scaleX(780),
				systemView.scaleY(396));

		arrowRightRect = new Rect(
				systemView.scaleX(611.0F),
				systemView.scaleY(364),
				systemView.scaleX(644.0F),
				systemView.scaleY(396));
		
		// Touch flow: a touch while sight is not max only raises sight to max. At max sight, UP
		// events finish taps or start slides, and DOWN, MOVE and POINTER_DOWN events claim the
		// gesture or forward it to a panel.
		OnTouchListener touchListener = new OnTouchListener() {
	        
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The coordinates come from the pointer that caused this action, so a second
				// finger's down or up is tested at that finger's own position.
				int actionIndex = event.getActionIndex();
				int xt = (int)event.getX(actionIndex);
				int yt = (int)event.getY(actionIndex);
				
				// Any touch restarts the arrow fade at full opacity.
				resetAnimation();
				
				SystemView system = 
					mainView.getActivity().getSession().getSystemView();
				
				// sight is checked before any routing, so while the arrows are faded the first
				// touch is not passed to a panel.
				if (getSight()==2) { // max
					View target;
					
					switch (event.getActionMasked()) {
						// Every UP path returns false. Panels get the UP through
						// dispatchTouchEvent, and arrows start a slide here.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
							switch (getMode()) {
								case 0: // alphanumeric
									// Touch flag 3 and touch flag 4 select different routing
									// rules, and flag 3 is checked first. If flag 3 is set, its
									// branch always returns, so flag 4 is only consulted when flag
									// 3 is false.
									if (system.getListTouchFlag().get(3)) {
										switch (getCurrentIME()) {
											case 0:
												// Hit tests use inclusive edges on all four sides,
												// so a touch exactly on the border counts as inside.
												if (xt>=alphanumericPanel.getNormalDstRect().left &&
														xt<=alphanumericPanel.getNormalDstRect().right &&
														yt>=alphanumericPanel.getNormalDstRect().top &&
														yt<=alphanumericPanel.getNormalDstRect().bottom) {
													alphanumericPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// bottom arrow: slide the panel down
												if (alphanumericPanel.getListMotionEvent().size()==0 &&
														xt>=systemView.scaleX(384)&&xt<=systemView.scaleX(416) &&
														yt>=systemView.scaleY(207)&&yt<=systemView.scaleY(240)) {
													// A slide starts only when the panel has no pending
													// motion events. stateNo 1 marks a downward slide
													// for settleVertical, and previousY keeps the start
													// point.
													setStateNo(1);
													startMoveDown();
													setPreviousY(yt);
													return false;
												}
												
												return false;
												
											case 1:
												if (xt>=zhuyinPanel.getNormalDstRect().left &&
														xt<=zhuyinPanel.getNormalDstRect().right &&
														yt>=zhuyinPanel.getNormalDstRect().top &&
														yt<=zhuyinPanel.getNormalDstRect().bottom) {
													zhuyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// The candidate word area takes the tap only while
												// something is being composed, meaning the word
												// buffer or the zhuyin list is non-empty.
												if (((zhuyinPanel.getBufferWord()!=null && zhuyinPanel.getBufferWord().length()>0) ||
														(zhuyinPanel.getBufferZhuyin()!=null && zhuyinPanel.getBufferZhuyin().size()>0)) &&
														xt>=zhuyinPanel.getWordDstRect().left &&
														xt<=zhuyinPanel.getWordDstRect().right &&
														yt>=zhuyinPanel.getWordDstRect().top &&
														yt<=zhuyinPanel.getWordDstRect().bottom) {
													zhuyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// bottom arrow: slide the panel down while nothing is being composed
												if (zhuyinPanel.getListMotionEvent().size()==0 &&
														!((zhuyinPanel.getBufferWord()!=null && zhuyinPanel.getBufferWord().length()>0) ||
														(zhuyinPanel.getBufferZhuyin()!=null && zhuyinPanel.getBufferZhuyin().size()>0)) &&
														xt>=systemView.scaleX(384)&&xt<=systemView.scaleX(416) &&
														yt>=systemView.scaleY(207)&&yt<=systemView.scaleY(240)) {
													// Same slide start as the alphanumeric case, but
													// also blocked while composition is pending, so a
													// pending word cannot be left hidden when the panel
													// slides away.
													setStateNo(1);
													startMoveDown();
													setPreviousY(yt);
													return false;
												}
												
												return false;
												
											case 3:
												if (xt>=kanaPanel.getNormalDstRect().left &&
														xt<=kanaPanel.getNormalDstRect().right &&
														yt>=kanaPanel.getNormalDstRect().top &&
														yt<=kanaPanel.getNormalDstRect().bottom) {
													kanaPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// The kana panel's candidate area is named the kanji
												// rect; here the kana string or the kanji list must
												// be non-empty.
												if (((kanaPanel.getBufferKana()!=null && kanaPanel.getBufferKana().length()>0) ||
														(kanaPanel.getBufferKanji()!=null && kanaPanel.getBufferKanji().size()>0)) &&
														xt>=kanaPanel.getKanjiDstRect().left &&
														xt<=kanaPanel.getKanjiDstRect().right &&
														yt>=kanaPanel.getKanjiDstRect().top &&
														yt<=kanaPanel.getKanjiDstRect().bottom) {
													kanaPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// bottom arrow: slide the panel down while nothing is being composed
												if (kanaPanel.getListMotionEvent().size()==0 &&
														!((kanaPanel.getBufferKana()!=null && kanaPanel.getBufferKana().length()>0) ||
														(kanaPanel.getBufferKanji()!=null && kanaPanel.getBufferKanji().size()>0)) &&
														xt>=systemView.scaleX(384)&&xt<=systemView.scaleX(416) &&
														yt>=systemView.scaleY(207)&&yt<=systemView.scaleY(240)) {
													setStateNo(1);
													startMoveDown();
													setPreviousY(yt);
													return false;
												}
												
												return false;
												
											case 10:
												if (xt>=pinyinPanel.getNormalDstRect().left &&
														xt<=pinyinPanel.getNormalDstRect().right &&
														yt>=pinyinPanel.getNormalDstRect().top &&
														yt<=pinyinPanel.getNormalDstRect().bottom) {
													pinyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// The pinyin panel mirrors the zhuyin rules, using
												// its pinyin list in place of the zhuyin list.
												if (((pinyinPanel.getBufferWord()!=null && pinyinPanel.getBufferWord().length()>0) ||
														(pinyinPanel.getBufferPinyin()!=null && pinyinPanel.getBufferPinyin().size()>0)) &&
														xt>=pinyinPanel.getWordDstRect().left &&
														xt<=pinyinPanel.getWordDstRect().right &&
														yt>=pinyinPanel.getWordDstRect().top &&
														yt<=pinyinPanel.getWordDstRect().bottom) {
													pinyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// bottom arrow: slide the panel down while nothing is being composed
												if (pinyinPanel.getListMotionEvent().size()==0 &&
														!((pinyinPanel.getBufferWord()!=null && pinyinPanel.getBufferWord().length()>0) ||
														(pinyinPanel.getBufferPinyin()!=null && pinyinPanel.getBufferPinyin().size()>0)) &&
														xt>=systemView.scaleX(384)&&xt<=systemView.scaleX(416) &&
														yt>=systemView.scaleY(207)&&yt<=systemView.scaleY(240)) {
													setStateNo(1);
													startMoveDown();
													setPreviousY(yt);
													return false;
												}
												
												return false;
												
											default:
												return false;
										}
									}
									
									// Under touch flag 4, the candidate rects receive taps whether
									// or not anything is being composed, and no arrow slide is
									// offered.
									if (system.getListTouchFlag().get(4)) {
										switch (getCurrentIME()) {
											case 0:
												if (xt>=alphanumericPanel.getNormalDstRect().left &&
														xt<=alphanumericPanel.getNormalDstRect().right &&
														yt>=alphanumericPanel.getNormalDstRect().top &&
														yt<=alphanumericPanel.getNormalDstRect().bottom) {
													alphanumericPanel.dispatchTouchEvent(event);
													return false;
												}
												
												// The break leaves the IME switch and reaches the
												// return false after it.
												break;
												
											case 1:
												if (xt>=zhuyinPanel.getNormalDstRect().left &&
														xt<=zhuyinPanel.getNormalDstRect().right &&
														yt>=zhuyinPanel.getNormalDstRect().top &&
														yt<=zhuyinPanel.getNormalDstRect().bottom) {
													zhuyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												if (xt>=zhuyinPanel.getWordDstRect().left &&
														xt<=zhuyinPanel.getWordDstRect().right &&
														yt>=zhuyinPanel.getWordDstRect().top &&
														yt<=zhuyinPanel.getWordDstRect().bottom) {
													zhuyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												break;
												
											case 3:
												if (xt>=kanaPanel.getNormalDstRect().left &&
														xt<=kanaPanel.getNormalDstRect().right &&
														yt>=kanaPanel.getNormalDstRect().top &&
														yt<=kanaPanel.getNormalDstRect().bottom) {
													kanaPanel.dispatchTouchEvent(event);
													return false;
												}
												
												if (xt>=kanaPanel.getKanjiDstRect().left &&
														xt<=kanaPanel.getKanjiDstRect().right &&
														yt>=kanaPanel.getKanjiDstRect().top &&
														yt<=kanaPanel.getKanjiDstRect().bottom) {
													kanaPanel.dispatchTouchEvent(event);
													return false;
												}
												
												break;
												
											case 10:
												if (xt>=pinyinPanel.getNormalDstRect().left &&
														xt<=pinyinPanel.getNormalDstRect().right &&
														yt>=pinyinPanel.getNormalDstRect().top &&
														yt<=pinyinPanel.getNormalDstRect().bottom) {
													pinyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												if (xt>=pinyinPanel.getWordDstRect().left &&
														xt<=pinyinPanel.getWordDstRect().right &&
														yt>=pinyinPanel.getWordDstRect().top &&
														yt<=pinyinPanel.getWordDstRect().bottom) {
													pinyinPanel.dispatchTouchEvent(event);
													return false;
												}
												
												break;
												
											default:
												break;
										}
									}
									
									return false;
									
								case 1: // browse
									// In browse mode only the right arrow and the browse panel
									// react, and only under touch flag 3.
									if (system.getListTouchFlag().get(3)) {
										// right arrow: slide the browse panel
										if (browsePanel.getListMotionEvent().size()==0 &&
												xt>=systemView.scaleX(611.0F)&&xt<=systemView.scaleX(644.0F) &&
												yt>=systemView.scaleY(364)&&yt<=systemView.scaleY(396)) {
											// stateNo 10 marks a horizontal slide. dx becomes +73,
											// and settleHorizontal later turns this into sight
											// view, mode 2.
											setStateNo(10);
											startMoveRight();
											setPreviousX(xt);
											return false;
										}
										
										if (xt>=browsePanel.getNormalDstRect().left &&
												xt<=browsePanel.getNormalDstRect().right &&
												yt>=browsePanel.getNormalDstRect().top &&
												yt<=browsePanel.getNormalDstRect().bottom) {
											browsePanel.dispatchTouchEvent(event);
											return false;
										}
									}
									
									return false;
									
								case 2: // sight view
									// In sight view, both panels are out of the way and only the
									// top and left arrows act.
									if (!system.getListTouchFlag().get(3))
										return false;
									
									// top arrow
									if (xt>=systemView.scaleX(384)&&xt<=systemView.scaleX(416) && 
											yt>=systemView.scaleY(427)&&yt<=systemView.scaleY(460)) {
										// The top arrow sets dy to −73 with stateNo 4.
										// settleVertical later switches to mode 0, bringing the
										// keyboard up.
										setStateNo(4);
										startMoveUp();
										setPreviousY(yt);
										return false;
									}
									
									// left arrow
									if (xt>=systemView.scaleX(747)&&xt<=systemView.scaleX(780) && 
											yt>=systemView.scaleY(364)&&yt<=systemView.scaleY(396)) {
										// The left arrow sets dx to −73 with stateNo 7.
										// settleHorizontal later switches to browse, mode 1.
										setStateNo(7);
										startMoveLeft();
										setPreviousX(xt);
										return false;
									}
									
									return false;
									
								default:
									return false;
							}
							
						// Returning true from these events claims the gesture, so the later UP
						// reaches this listener. Returning false declines it.
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_POINTER_DOWN:
							switch (getMode()) {
								case 0: // alphanumeric
									if (system.getListTouchFlag().get(3)) {
										// A press on the bottom arrow is claimed without being
										// forwarded, so the UP can start the slide.
										if (xt>=systemView.scaleX(384)&&xt<=systemView.scaleX(416) &&
												yt>=systemView.scaleY(207)&&yt<=systemView.scaleY(240))
											return true;
									} else if (!system.getListTouchFlag().get(4)) {
										return false;
									}
									
									// Touch flag 4 also reaches here. With neither flag set, the
									// method has already returned false.
									switch (getCurrentIME()) {
										case 0:
											if (!(xt>=alphanumericPanel.getNormalDstRect().left &&
													xt<=alphanumericPanel.getNormalDstRect().right &&
													yt>=alphanumericPanel.getNormalDstRect().top &&
													yt<=alphanumericPanel.getNormalDstRect().bottom))
												return false;
											
											target = alphanumericPanel;
											break;
											
										case 1:
											// The zhuyin, kana and pinyin panels receive the event
											// if it lands in either the key area or the candidate
											// area.
											if (!(xt>=zhuyinPanel.getNormalDstRect().left &&
													xt<=zhuyinPanel.getNormalDstRect().right &&
													yt>=zhuyinPanel.getNormalDstRect().top &&
													yt<=zhuyinPanel.getNormalDstRect().bottom) &&
												!(xt>=zhuyinPanel.getWordDstRect().left &&
													xt<=zhuyinPanel.getWordDstRect().right &&
													yt>=zhuyinPanel.getWordDstRect().top &&
													yt<=zhuyinPanel.getWordDstRect().bottom))
												return false;
											
											target = zhuyinPanel;
											break;
											
										case 3:
											if (!(xt>=kanaPanel.getNormalDstRect().left &&
													xt<=kanaPanel.getNormalDstRect().right &&
													yt>=kanaPanel.getNormalDstRect().top &&
													yt<=kanaPanel.getNormalDstRect().bottom) &&
												!(xt>=kanaPanel.getKanjiDstRect().left &&
													xt<=kanaPanel.getKanjiDstRect().right &&
													yt>=kanaPanel.getKanjiDstRect().top &&
													yt<=kanaPanel.getKanjiDstRect().bottom))
												return false;
											
											target = kanaPanel;
											break;
											
										case 10:
											if (!(xt>=pinyinPanel.getNormalDstRect().left &&
													xt<=pinyinPanel.getNormalDstRect().right &&
													yt>=pinyinPanel.getNormalDstRect().top &&
													yt<=pinyinPanel.getNormalDstRect().bottom) &&
												!(xt>=pinyinPanel.getWordDstRect().left &&
													xt<=pinyinPanel.getWordDstRect().right &&
													yt>=pinyinPanel.getWordDstRect().top &&
													yt<=pinyinPanel.getWordDstRect().bottom))
												return false;
											
											target = pinyinPanel;
											break;
											
										default:
											return false;
									}
									
									// target is always assigned when control reaches here, because
									// every other path returns.
									break;
									
								case 1: // browse
									if (!system.getListTouchFlag().get(3))
										return false;
									
									// The right arrow claims the press so its UP can start the
									// horizontal slide.
									if (xt>=systemView.scaleX(611.0F)&&xt<=systemView.scaleX(644.0F) && 
											yt>=systemView.scaleY(364)&&yt<=systemView.scaleY(396))
										return true;
									
									if (!(xt>=browsePanel.getNormalDstRect().left &&
											xt<=browsePanel.getNormalDstRect().right &&
											yt>=browsePanel.getNormalDstRect().top &&
											yt<=browsePanel.getNormalDstRect().bottom))
										return false;
									
									target = browsePanel;
									break;
									
								case 2: // sight view
									if (!system.getListTouchFlag().get(3))
										return false;
									
									if (xt>=systemView.scaleX(384)&&xt<=systemView.scaleX(416) && 
											yt>=systemView.scaleY(427)&&yt<=systemView.scaleY(460))
										return true;
									
									// In sight view, presses are claimed only on the top or left
									// arrow, and nothing is forwarded to a panel.
									return xt>=systemView.scaleX(747)&&xt<=systemView.scaleX(780) && 
											yt>=systemView.scaleY(364)&&yt<=systemView.scaleY(396);
									
								default:
									return false;
							}
							
							// The event is forwarded to the panel chosen above, and the gesture is
							// kept.
							target.dispatchTouchEvent(event);
							return true;
							
						default:
							return false;
					}
				}
				
				// Reached only when sight is not max: the arrows become fully visible again and
				// the event is declined.
				setSight(2);
				return false;
			}
		};
	
		setOnTouchListener(touchListener);

	}
	
	public KeyboardView getAlphanumeric() {
		return alphanumericPanel;
	}
	
	public Bitmap getArrowBottom() {
		return arrowBottom;
	}

	public Rect getArrowBottomRect() {
		return arrowBottomRect;
	}

	public Rect getArrowLeftRect() {
		return arrowLeftRect;
	}

	public Rect getArrowRightRect() {
		return arrowRightRect;
	}

	public Bitmap getArrowTop() {
		return arrowTop;
	}

	public Rect getArrowTopRect() {
		return arrowTopRect;
	}

	public BrowseView getBrowse() {
		return browsePanel;
	}

	public StringBuilder getBuffer() {
		return buffer;
	}

	public int getCurrentIME() {
		return currentIME;
	}

	public int getDx() {
		return dx;
	}

	public int getDy() {
		return dy;
	}

	public ImeConfig getImeConfig() {
		return imeConfig;
	}

	public Ime getImeText() {
		return imeText;
	}

	public KanaKeyboardView getKana() {
		return kanaPanel;
	}

	public int getLoopCounter() {
		return loopCounter;
	}

	public int getMode() {
		return mode;
	}

	public PinyinKeyboardView getPinyin() {
		return pinyinPanel;
	}
	
	public int getPreviousX() {
		return previousX;
	}

	public int getPreviousY() {
		return previousY;
	}

	public int getSight() {
		return sight;
	}

	public int getStateNo() {
		return stateNo;
	}

	public ZhuyinKeyboardView getZhuyin() {
		return zhuyinPanel;
	}
	
	/**
	 * In mode 0 or 2, every keyboard panel's press lists, modifiers and composition buffers are
	 * cleared, not only the current IME's. In mode 1 only the browse panel's press lists are
	 * cleared. The fade restarts in all modes.
	 */
	public void reset() {
		if (getMode()==0 || getMode()==2) {
			alphanumericPanel.getListPressDstRect().clear();
			alphanumericPanel.getListPressSrcRect().clear();
			alphanumericPanel.getListPressNo().clear();
			alphanumericPanel.getListPressButton().clear();
			alphanumericPanel.getListMotionEvent().clear();
			
			alphanumericPanel.setCapslock(false);
			alphanumericPanel.setCtrl(false);
			alphanumericPanel.setShift(false);
			alphanumericPanel.setAltLeft(false);
			alphanumericPanel.setAltRight(false);
			// The numeric flag values are restored as given. They are panel settings whose meaning
			// is defined by the panel classes.
			alphanumericPanel.setFlagFullwidthHalfwidth(9);
			
			zhuyinPanel.getListPressDstRect().clear();
			zhuyinPanel.getListPressSrcRect().clear();
			zhuyinPanel.getListPressNo().clear();
			zhuyinPanel.getListPressButton().clear();
			zhuyinPanel.getListMotionEvent().clear();
			
			zhuyinPanel.setCtrl(false);
			zhuyinPanel.setShift(false);
			zhuyinPanel.setAltLeft(false);
			zhuyinPanel.setAltRight(false);
			zhuyinPanel.setSpread(false);
			
			zhuyinPanel.setBufferWord(new StringBuilder());
			zhuyinPanel.getBufferZhuyin().clear();
			zhuyinPanel.setBufferZhuyinWord(new StringBuilder());
			zhuyinPanel.setBufferZhuyinWordIndex(0);
			zhuyinPanel.setFlagZhuyinZhuyinSymbol(1);
			
			pinyinPanel.getListPressDstRect().clear();
			pinyinPanel.getListPressSrcRect().clear();
			pinyinPanel.getListPressNo().clear();
			pinyinPanel.getListPressButton().clear();
			pinyinPanel.getListMotionEvent().clear();
			
			pinyinPanel.setCapslock(false);
			pinyinPanel.setCtrl(false);
			pinyinPanel.setShift(false);
			pinyinPanel.setAltLeft(false);
			pinyinPanel.setAltRight(false);
			pinyinPanel.setFlagFullwidthHalfwidth(9);
			pinyinPanel.setSpread(false);
			
			pinyinPanel.setBufferWord(new StringBuilder());
			pinyinPanel.getBufferPinyin().clear();
			pinyinPanel.setBufferPinyinWord(new StringBuilder());
			pinyinPanel.setBufferPinyinWordIndex(0);
			
			kanaPanel.getListPressDstRect().clear();
			kanaPanel.getListPressSrcRect().clear();
			kanaPanel.getListPressNo().clear();
			kanaPanel.getListPressButton().clear();
			kanaPanel.getListMotionEvent().clear();

			kanaPanel.setCtrl(false);
			kanaPanel.setShift(false);
			kanaPanel.setAltLeft(false);
			kanaPanel.setAltRight(false);
			kanaPanel.setSpread(false);

			kanaPanel.setBufferKana(new StringBuilder());
			kanaPanel.getBufferKanji().clear();
			kanaPanel.setBufferKanaKanji(new StringBuilder());
			kanaPanel.setBufferKanaKanjiIndex(0);
			kanaPanel.setFlagKanaKanji(3);
			kanaPanel.setFlagHiraKataKataHalf(5);
			
		} else if (getMode()==1) {
			browsePanel.getListPressDstRect().clear();
			browsePanel.getListPressSrcRect().clear();
			browsePanel.getListPressNo().clear();
			browsePanel.getListPressButton().clear();
			browsePanel.getListMotionEvent().clear();
		}
		
		resetAnimation();
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isLoop() {
		return loop;
	}
	
	public boolean isRunningX() {
		return runningX;
	}
	
	public boolean isRunningY() {
		return runningY;
	}
	
	/**
	 * Drops the press entry whose number matches button.getNo() from the current panel, and
	 * returns true if one was found. It only acts in mode 0 or 1; in mode 2, or when no entry
	 * matches, it returns false.
	 */
	public boolean removePressButton(KeyButton button) {
		if (getMode()==0) {
			switch (getCurrentIME()) {
				case 0:
					for (int i=0; i<alphanumericPanel.getListPressNo().size(); i++) {
						if (alphanumericPanel.getListPressNo().get(i)==button.getNo()) {
							// The press lists are parallel: index i in the destination, source,
							// number and button lists describes the same press, so all four are
							// removed at the same index.
							alphanumericPanel.getListPressDstRect().remove(i); 
							alphanumericPanel.getListPressSrcRect().remove(i); 
							alphanumericPanel.getListPressNo().remove(i);
							
							// The button list is shrunk last, so get(i) here still refers to the
							// matched button when its focus, delay counter and state are reset.
							alphanumericPanel.getListPressButton().get(i).setFocus(false);
							alphanumericPanel.getListPressButton().get(i).setDelayCounter(0);
							
							alphanumericPanel.getListPressButton().get(i).setState(0);
							
							alphanumericPanel.getListPressButton().remove(i);
							
							return true;
						}
					}
					
					break;
				
				case 1:
					for (int i=0; i<zhuyinPanel.getListPressNo().size(); i++) {
						if (zhuyinPanel.getListPressNo().get(i)==button.getNo()) {
							zhuyinPanel.getListPressDstRect().remove(i); 
							zhuyinPanel.getListPressSrcRect().remove(i); 
							zhuyinPanel.getListPressNo().remove(i);
							
							zhuyinPanel.getListPressButton().get(i).setFocus(false);
							zhuyinPanel.getListPressButton().get(i).setDelayCounter(0);
							
							zhuyinPanel.getListPressButton().get(i).setState(0);
							
							zhuyinPanel.getListPressButton().remove(i);
							
							return true;
						}
					}
					
					break;
					
				case 10:
					for (int i=0; i<pinyinPanel.getListPressNo().size(); i++) {
						if (pinyinPanel.getListPressNo().get(i)==button.getNo()) {
							pinyinPanel.getListPressDstRect().remove(i); 
							pinyinPanel.getListPressSrcRect().remove(i); 
							pinyinPanel.getListPressNo().remove(i);
							
							pinyinPanel.getListPressButton().get(i).setFocus(false);
							pinyinPanel.getListPressButton().get(i).setDelayCounter(0);
							
							pinyinPanel.getListPressButton().get(i).setState(0);
							
							pinyinPanel.getListPressButton().remove(i);
							
							return true;
						}
					}
					
					break;
					
				case 3:
					for (int i=0; i<kanaPanel.getListPressNo().size(); i++) {
						if (kanaPanel.getListPressNo().get(i)==button.getNo()) {
							kanaPanel.getListPressDstRect().remove(i); 
							kanaPanel.getListPressSrcRect().remove(i); 
							kanaPanel.getListPressNo().remove(i);
							
							kanaPanel.getListPressButton().get(i).setFocus(false);
							kanaPanel.getListPressButton().get(i).setDelayCounter(0);
							
							kanaPanel.getListPressButton().get(i).setState(0);
							
							kanaPanel.getListPressButton().remove(i);
							
							return true;
						}
					}
					
					break;
				
				default:
					break;
			}
			
		} else if (getMode()==1) {
			// The browse panel keeps the same four parallel press lists, removed in the same
			// order.
			for (int i=0; i<browsePanel.getListPressNo().size(); i++) {
				if (browsePanel.getListPressNo().get(i)==button.getNo()) {
					browsePanel.getListPressDstRect().remove(i); 
					browsePanel.getListPressSrcRect().remove(i); 
					browsePanel.getListPressNo().remove(i);
					
					browsePanel.getListPressButton().get(i).setFocus(false);
					browsePanel.getListPressButton().get(i).setDelayCounter(0);
					
					browsePanel.getListPressButton().get(i).setState(0);
					
					browsePanel.getListPressButton().remove(i);
					
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Restarts the fade: the counter and index go to 0, the loop flag is set so onDraw shows the
	 * arrows, and the shared paint is back to fully opaque.
	 */
	public void resetAnimation() {
		loopCounter = 0;
		alphaIndex = 0;
		loop = true;
		paint.setAlpha(255);
	}
	
	/**
	 * Called once per tick. Every loopLimit+1 calls it moves to the next fade step and toggles the
	 * cursor-draw flag of the zhuyin, pinyin or kana panel, whichever is current. When looping is
	 * off it holds the counters at 0.
	 */
	public void updateAnimation () {
		if (isLoop()) {
			if (loopCounter>=loopLimit) {
				loopCounter = 0;
				alphaIndex += 1;
				// Clamped so that the slowest fade step (51) is held instead of running past the
				// table.
				if (alphaIndex>=alphas.length)
					alphaIndex = alphas.length-1;

				// The alphanumeric IME (0) has no cursor toggle, so it has no case here.
				switch (currentIME) {
					case 1:
						zhuyinPanel.setCurDraw(!zhuyinPanel.isCurDraw());
						
						break;
						
					case 10:
						pinyinPanel.setCurDraw(!pinyinPanel.isCurDraw());
						
						break;
						
					case 3:
						kanaPanel.setCurDraw(!kanaPanel.isCurDraw());
						
						break;
				}
				
			} else loopCounter += 1;
			
		} else {
			loopCounter = 0;
			alphaIndex = 0;
		}
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		// The current window is fetched on every draw, and its type alone decides which branch
		// paints.
		currentWindow = mainView.getActivity().getSession().getSystemView().getCurrentWindow();
		
		View view = null;
		
		// Window type 2 paints only the current keyboard, with no arrows or browse panel, and sets
		// the fade step length back to 30 calls.
		if (currentWindow.getType()==2) {
			loopLimit = 30;
			
			switch (currentIME) {
			case 0:
				view = alphanumericPanel;
			
				break;
			
			case 1:
				view = zhuyinPanel;
				
				break;
				
			case 10:
				view = pinyinPanel;
				
				break;
				
			case 3:
				view = kanaPanel;
				
				break;
				
			default:
				return;
			}
		} else if (currentWindow.getType()==1) {
	        // Arrows are hidden during a slide, and also after a settle call has turned looping
	        // off, until the next resetAnimation.
	        if(!isRunningY() && !isRunningX() && isLoop()) {
				
	        	if (getMode()==2) {
	        		if (getSight()==2) { // max
	        			// At max sight, arrows draw at the current fade alpha. Once the alpha
	        			// drops below 255 (alphaIndex 3, about 93 ticks after a reset), sight
	        			// falls to middle.
	        			if (alphaIndex<alphas.length) {
		        			paint.setAlpha(alphas[alphaIndex]);
		    				
		        			canvas.drawBitmap(arrowTop, null, arrowTopRect, paint);
		    				canvas.drawBitmap(arrowLeft, null, arrowLeftRect, paint);
		
		    				if (alphas[alphaIndex]!=255)
		    					setSight(1);
		
		    			} else {
		    				alphaIndex = 0;
		    				setSight(0);
		    			}
	    			
	        		} else if (getSight()==1) { // middle
		    			// Middle sight keeps drawing the arrows as the fade continues.
		    			if(alphaIndex<alphas.length){
		    				paint.setAlpha(alphas[alphaIndex]);
		    				
		    				canvas.drawBitmap(arrowTop, null, arrowTopRect, paint);
		    				canvas.drawBitmap(arrowLeft, null, arrowLeftRect, paint);
		    			}
		    			else {
		    				alphaIndex = 0;
		    				setSight(0);
		    			}
	        		} else if (getSight()==0) {				// min
	        			// Min sight draws the arrows at the faintest alpha, 51.
	        			paint.setAlpha(alphas[alphas.length-1]);

	    				canvas.drawBitmap(arrowTop, null, arrowTopRect, paint);
	    				canvas.drawBitmap(arrowLeft, null, arrowLeftRect, paint);
	    			}
	        		
	        	} else if (getMode()==0) {
	        		// In mode 0 and mode 1 the single arrow is always drawn fully opaque, whatever
	        		// the fade step.
	        		paint.setAlpha(alphas[0]);

	        		canvas.drawBitmap(arrowBottom, null, arrowBottomRect, paint);
	        	
	        	} else if (getMode()==1) {
	        		paint.setAlpha(alphas[0]);
	
	        		canvas.drawBitmap(arrowRight, null, arrowRightRect, paint);
	        	}
	        }
	        
			// Panels are painted only at max or middle sight; at min sight only the faint arrows
			// show.
			if (getSight()==2 || getSight()==1) {			// max, middle
				if (getMode()==2) {
					// Sight view paints the browse panel first, so the current keyboard is drawn
					// over it.
					browsePanel.draw(canvas);

					switch (currentIME) {
					case 0:
						view = alphanumericPanel;
					
						break;
					
					case 1:
						view = zhuyinPanel;
						
						break;
						
					case 10:
						view = pinyinPanel;
						
						break;
						
					case 3:
						view = kanaPanel;
						
						break;
						
					// An unknown IME number paints nothing further, just like an unknown mode or
					// window type.
					default:
						return;
					}
					
				} else if (getMode()==1) {					// browse
					view = browsePanel;
					
				} else if (getMode()==0) {					// alphanumeric
					switch (currentIME) {
					case 0:
						view = alphanumericPanel;
					
						break;
					
					case 1:
						view = zhuyinPanel;
						
						break;
						
					case 10:
						view = pinyinPanel;
						
						break;
						
					case 3:
						view = kanaPanel;
						
						break;
						
					default:
						return;
					}
				} else return;
				
			} else return;
		} else return;
		
        // view is non-null here, since every path that does not assign it has already returned.
        view.draw(canvas);
    }
	
	/**
	 * Completes a horizontal slide in two calls. While runningX is set, the first call stops the
	 * fade loop, snaps the browse rect and clears runningX. The next call switches mode from the
	 * sign of dx and then resets dx, sight and the fade.
	 */
	public void settleHorizontal() {
		if (getStateNo()==7 ||
		    getStateNo()==10) {
			
			if (isRunningX()) {
				setLoop(false);

				Rect r = browsePanel.getNormalDstRect();
				// A negative dx puts the browse rect at design x 664–800. A positive dx puts it at
				// 800–936. With dx of 0 the method returns, and runningX stays set.
				if (dx<0 ){
					r.left = systemView.scaleX(664.0F);
					r.right = systemView.scaleX(800);
				} else if (dx>0) {
					r.left = systemView.scaleX(800);
					r.right = systemView.scaleX(936.0F);
				} else return;
				
				setRunningX(false);
				
			} else {
				// dx +73 (from the right arrow) leads to sight view, stateNo 12. dx −73 (from the
				// left arrow) leads to browse, stateNo 9.
				if (dx>0) {
					setStateNo(12);
					setMode(2);			// switch to sight view
					
				} else if (dx<0) {
					setStateNo(9);
					setMode(1);			// switch to browse view
				} else return ;
				
				setDx(0);
				setSight(2);
				resetAnimation();
			}
		}
	}
	
	/**
	 * Vertical counterpart of settleHorizontal, also taking two calls. It acts only while stateNo
	 * is 4 or 1, moves all four keyboard rects together, and uses the sign of dy to pick the
	 * target.
	 */
	public void settleVertical() {
		if (getStateNo()==4 ||
		    getStateNo()==1) {
			if (isRunningY()) {
				setLoop(false);

				Rect r = alphanumericPanel.getNormalDstRect();
				if (dy<0 ){
					// Moving up, the top is set 220 scaled units above the system view's bottom
					// edge and the bottom goes to design y 480. Moving down, the rect goes to
					// 480–700.
					r.top = systemView.getBottom()-systemView.scaleY(220);
					r.bottom = systemView.scaleY(480);
					setRunningY(false);
				} else if (dy>0) {
					r.top = systemView.scaleY(480);
					r.bottom = systemView.scaleY(700);
					setRunningY(false);
				}
				
				r = zhuyinPanel.getNormalDstRect();
				if (dy<0 ){
					r.top = systemView.getBottom()-systemView.scaleY(220);
					r.bottom = systemView.scaleY(480);
					setRunningY(false);
				} else if (dy>0) {
					r.top = systemView.scaleY(480);
					r.bottom = systemView.scaleY(700);
					setRunningY(false);
				}
				
				r = pinyinPanel.getNormalDstRect();
				if (dy<0 ){
					r.top = systemView.getBottom()-systemView.scaleY(220);
					r.bottom = systemView.scaleY(480);
					setRunningY(false);
				} else if (dy>0) {
					r.top = systemView.scaleY(480);
					r.bottom = systemView.scaleY(700);
					setRunningY(false);
				}

				// The kana panel is moved last. With dy of 0 none of the rects move and the method
				// returns with runningY still set.
				r = kanaPanel.getNormalDstRect();
				if (dy<0 ){
					r.top = systemView.getBottom()-systemView.scaleY(220);
					r.bottom = systemView.scaleY(480);
				} else if (dy>0) {
					r.top = systemView.scaleY(480);
					r.bottom = systemView.scaleY(700);
				} else return;
				
				setRunningY(false);
				
			} else {
				// dy +73 (bottom arrow) leads to sight view, stateNo 3. dy −73 (top arrow) leads
				// to the keyboard mode 0, stateNo 6.
				if (dy>0) {
					setStateNo(3);
					setMode(2);
					
				} else if (dy<0) {
					setStateNo(6);
					setMode(0);
					
				} else return ;
				
				setDy(0);
				setSight(2);
				resetAnimation();
			}
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setAlphanumeric(KeyboardView alphanumeric) {
		this.alphanumericPanel = alphanumeric;
	}
	
	public void setArrowBottom(Bitmap arrowBottom) {
		this.arrowBottom = arrowBottom;
	}

	public void setArrowBottomRect(Rect arrowBottomRect) {
		this.arrowBottomRect = arrowBottomRect;
	}

	public void setArrowLeftRect(Rect arrowLeftRect) {
		this.arrowLeftRect = arrowLeftRect;
	}

	public void setArrowRightRect(Rect arrowRightRect) {
		this.arrowRightRect = arrowRightRect;
	}

	public void setArrowTop(Bitmap arrowTop) {
		this.arrowTop = arrowTop;
	}

	public void setArrowTopRect(Rect arrowTopRect) {
		this.arrowTopRect = arrowTopRect;
	}

	public void setBrowse(BrowseView browse) {
		this.browsePanel = browse;
	}
	
	public void setBuffer(StringBuilder buffer) {
		this.buffer = buffer;
	}

	/**
	 * onDraw recognizes 0, 1, 3 and 10; any other value draws nothing in the keyboard branches.
	 */
	public void setCurrentIME(int currentIME) {
		this.currentIME = currentIME;
	}

	public void setDx(int dx) {
		this.dx = dx;
	}

	public void setDy(int dy) {
		this.dy = dy;
	}

	public void setImeConfig(ImeConfig imeConfig) {
		this.imeConfig = imeConfig;
	}

	public void setImeText(Ime imeText) {
		this.imeText = imeText;
	}

	public void setKana(KanaKeyboardView kana) {
		this.kanaPanel = kana;
	}

	/**
	 * Turning looping off hides the arrows in onDraw and freezes the fade counters in
	 * updateAnimation.
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public void setLoopCounter(int loopCounter) {
		this.loopCounter = loopCounter;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPinyin(PinyinKeyboardView pinyin) {
		this.pinyinPanel = pinyin;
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

	public void setSight(int sight) {
		this.sight = sight;
	}

	public void setStateNo(int stateNo) {
		this.stateNo = stateNo;
	}
	
	public void setZhuyin(ZhuyinKeyboardView zhuyin) {
		this.zhuyinPanel = zhuyin;
	}
	
	/**
	 * Starts a rightward slide: dx = (int)(220 / 3) = 73. Changing speed changes the step size of
	 * every slide the same way.
	 */
	public void startMoveRight() {
		setDx((int)(220.0F/speed));
		setRunningX(true);
	}
	
	/**
	 * Starts a downward slide: dy = +73, with runningY set so onDraw hides the arrows.
	 */
	public void startMoveDown() {
		setDy((int)(220.0F/speed));
		setRunningY(true);
	}
	
	/**
	 * Negates the truncated value, so dx is −73 and not −74.
	 */
	public void startMoveLeft() {
		setDx(-(int)(220.0F/speed));
		setRunningX(true);
	}

	/**
	 * Starts an upward slide: dy = −73.
	 */
	public void startMoveUp() {
		setDy(-(int)(220.0F/speed));
		setRunningY(true);
	}

	
}
