/*
 * Acts as the one full-screen surface that draws and routes input for every layer of the client.
 * Those layers are a desktop bitmap, the opening animation, the system menu, the current terminal
 * window with its setting, image, map and panel views, the IME and the message view. Two ten-entry
 * Boolean lists, listDrawFlag and listTouchFlag, are shared with those views. They decide which
 * layers onDraw paints, bottom to top by index, and which one the touch listener feeds. The back
 * key walks the current window back one level, and at the top level it saves the user keyboard
 * tables and shuts the activity down.
 */
package tw.wellania.bbsclientfree.view.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.StrictMode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.MainView.WindowData.ScreenConfig;
import tw.wellania.bbsclientfree.view.opening.OpeningView;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.browse.KanaKeyboardView;
import tw.wellania.bbsclientfree.view.browse.PinyinKeyboardView;
import tw.wellania.bbsclientfree.view.browse.ZhuyinKeyboardView;
import tw.wellania.bbsclientfree.view.menu.system.SystemMenuView;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.main.system.table.SystemTable;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;
import tw.wellania.bbsclientfree.view.main.system.window.setting.WindowSetting;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;

public class SystemView extends View implements GestureDetector.OnGestureListener, 
														GestureDetector.OnDoubleTapListener {
	/**
	 * Set only through setError; when true, onDraw paints errorMsg instead of any layer. Storing a
	 * message with setErrorMsg does not raise it.
	 */
	private boolean errorFlag;
	private String errorMsg;
							
    //layout lists
    private List<TerminalView> windowList;    
    private List<String> sshHostKeys;
        
    //layout group
	private MainView mainView;
	private ScreenConfig config;
	private OpeningView mainOpening;
	private SystemMenuView systemMenu;
	private TextPreview systemText;
	private SystemMessage systemMessage;
	private SystemTable systemTable;
	private ImeView systemIME;
	private TerminalView currentWindow;
	
	/**
	 * Screen size divided by the 800x480 design size, used by scaleX and scaleY to map design
	 * coordinates to pixels.
	 */
	private float ratioX, ratioY;
	private Paint paint;	
	private Bitmap bitmap;
	private Rect dstRect;
	/**
	 * Index meaning, as used by onDraw: 0 desktop, 1 opening, 2 system menu, 3 current window, 4
	 * window setting, 5 IME, 6 system message, 7 window image, 8 window map, 9 window panel.
	 */
	private List<Boolean> listDrawFlag;
	/**
	 * Same indices as listDrawFlag; the touch listener only ever checks 2, 7, 9, 3 and 4.
	 */
	private List<Boolean> listTouchFlag;
	
	public SystemView(MainView mainView, ScreenConfig screenConfig) {
		super(mainView.getActivity().getApplicationContext());
		
		this.mainView = mainView;
		config = screenConfig;
		
		setFocusable(true);
		
		errorFlag = false;
				
		// The view's bounds are set to the full display size in pixels here rather than left to
		// layout.
		Display display = ((WindowManager) (this.mainView.getActivity())
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		
		setActive(true);
		setWillNotDraw(false);
		setLeft(0);
		setTop(0);
		setRight(screenWidth);
		setBottom(screenHeight);
		// ratio against the 800x480 design size
		setRatioX(getRight() / 800.0F);
		setRatioY(getBottom() / 480.0F);
		
		paint = new Paint();
	    paint.setAntiAlias(true);	   
	    paint.setDither(true);
	    paint.setFilterBitmap(true);
	    
	    dstRect = new Rect(0, 0, screenWidth, screenHeight);
	    	    
	    listDrawFlag = new ArrayList<Boolean>();
	    // Both lists must hold ten entries before any view reads or sets them by index. All
	    // entries start false, so nothing draws or takes touches until another view raises a flag.
	    for (int index = 0; index < 10; index++) {
	    	listDrawFlag.add(new Boolean(false));
	    }
	    
	    listTouchFlag = new ArrayList<Boolean>();
	    for (int index = 0; index < 10; index++) {
	    	listTouchFlag.add(new Boolean(false));
	    }
	    	    
	    try {
	    	// format: "fileName:scaledWidth:scaledHeight"
	    	StringTokenizer st = new StringTokenizer(config.desktopImage, ":");
	    	String fileName = st.nextToken();
	    	int scaledWidth = Integer.parseInt(st.nextToken());
	    	int scaledHeight = Integer.parseInt(st.nextToken());
	    	
	    	InputStream ins = this.mainView.getActivity().getAssets().open(fileName);
    		Bitmap bm = BitmapFactory.decodeStream(ins);
    		ins.close();
    		this.bitmap = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);
	    }
	    catch (Exception ex) {
	    	setErrorMsg("[Main.System.MainSystem]" + 
			  			ex.getMessage());
	    }
	    
		// permitAll lifts StrictMode's thread checks, so disk or network work on this thread is
		// not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Each touch goes to at most one layer chosen by listTouchFlag; a missing or empty list
		// consumes nothing.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (null == listTouchFlag || 0 >= listTouchFlag.size())
					return false;					
				
				// the first active touch layer receives the event
				if (true == listTouchFlag.get(2)) {
					if (null != systemMenu && true == systemMenu.getActive())
						return systemMenu.dispatchTouchEvent(event);
				}				
				else if (true == listTouchFlag.get(7)) {
					if (null != currentWindow.getWindowImage() && true == currentWindow.getWindowImage().isActive())
						return currentWindow.getWindowImage().dispatchTouchEvent(event);
				}
				else if (true == listTouchFlag.get(9)) {
					if (null != currentWindow.getWindowPanel() && true == currentWindow.getWindowPanel().isActive())
						return currentWindow.getWindowPanel().dispatchTouchEvent(event);
				}
				else if (true == listTouchFlag.get(3)) {				
					// The window takes touches only while it is active and in state 1.
					if (false == currentWindow.isActive() ||
						1 != currentWindow.getState())
						return false;
					return currentWindow.dispatchTouchEvent(event);
				}
				else if (true == listTouchFlag.get(4)) {
					if (null == currentWindow.getWindowSetting() ||
						false == currentWindow.getWindowSetting().isActive())
						return false;
					return currentWindow.getWindowSetting().dispatchTouchEvent(event);
				}
				
				return false;			
			}
		});
	}	
	
	public int scaleX(float coord) {		
		// Rounds to the nearest pixel: coord 101 at ratio 1.6 gives 1616 + 5 = 1621, and 1621 / 10
		// = 162.
		return ((int)(coord * getRatioX() * 10.0F + 5.0F)) / 10;
	}
	
	public int scaleX(int coord) {			
		return ((int)(coord * getRatioX() * 10.0F + 5.0F)) / 10;
	}
	
	public int scaleY(float coord) {
		return ((int)(coord * getRatioY() * 10.0F + 5.0F)) / 10;
	}	
	
	public int scaleY(int coord) {
		return ((int)(coord * getRatioY() * 10.0F + 5.0F)) / 10;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ScreenConfig getConfig() {
		return config;
	}

	public TerminalView getCurrentWindow() {
		return currentWindow;
	}
	
	/**
	 * Returns the same bitmap as getBitmap; setDesktop and setBitmap likewise write the same
	 * field.
	 */
	public Bitmap getDesktop() {
		return bitmap;
	}

	public Rect getDstRect() {
		return dstRect;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	
	public List<Boolean> getListDrawFlag() {
		return listDrawFlag;
	}

	public List<String> getListSSHHostKey() {
		return sshHostKeys;
	}
	
	public List<Boolean> getListTouchFlag() {
		return listTouchFlag;
	}
	
	public List<TerminalView> getListWindow() {
		return windowList;
	}
	
	public OpeningView getMainOpening() {
		return mainOpening;
	}

	public Paint getPaint() {
		return paint;
	}
	
	public float getRatioX() {
		return ratioX;
	}

	public float getRatioY() {
		return ratioY;
	}
	
	public ImeView getSystemIME() {
		return systemIME;
	}

	public SystemMenuView getSystemMenu() {
		return systemMenu;
	}
	
	public SystemMessage getSystemMessage() {
		return systemMessage;
	}
	
	public SystemTable getSystemTable() {
		return systemTable;
	}
	
	public TextPreview getSystemText() {
		return systemText;
	}
	
	public boolean isError() {
		return errorFlag;
	}	
	   
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {		
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Error mode replaces every layer with a filled screen and errorMsg wrapped to the canvas
		// width at text size 20.
		if (true == errorFlag) {
			Paint paint = new Paint();
			paint.setColor(0xff3c3cfc);
			this.getContext().getResources().getDisplayMetrics();
			canvas.drawRect(0.0F, 0.0F, getRight(), getBottom(), paint);
			
			TextPaint textPaint = new TextPaint();
			textPaint.setDither(true);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(20.0F);
			textPaint.setColor(0xfffcfcfc);
					
			StaticLayout layout = new StaticLayout(errorMsg, textPaint, 
					canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1F, 0.0F, true);
			layout.draw(canvas);
		}
		else {
			// Until loading reaches 100, only the opening layer can be drawn, and only while
			// mainOpening exists and is active.
			if (mainView.getActivity().getLoadingProgress() < 100) {
				//draw opening
				if (null != listDrawFlag && listDrawFlag.size() > 0) {
					if (true == listDrawFlag.get(1)) {
						if (null != mainOpening && true == mainOpening.isActive()) {							
							mainOpening.draw(canvas);
						}
					}
				}
			}
			else {
				//draw layers from bottom to top
				if (null != listDrawFlag && listDrawFlag.size() > 0) {					
					// Layers paint in index order, so a higher index is drawn over a lower one.
					// Several can be raised at once, e.g. the desktop under the fading opening.
					for (int index = 0; index < listDrawFlag.size(); index++) {						
						if (listDrawFlag.get(index) == true) {
							switch (index) {
								case 0:
									if (null != bitmap) {
										canvas.drawBitmap(bitmap, null, dstRect, paint);	
									}
									break;
								case 1:
									mainOpening.draw(canvas);
									break;
								case 2:
									if (null != systemMenu && true == systemMenu.getActive()) {
										systemMenu.draw(canvas);
									}
									break;
								case 3:
									if (true == currentWindow.isActive() &&
										currentWindow.getState() == 1) {
										currentWindow.draw(canvas);
									}
									break;
								case 4:
									if (null != currentWindow.getWindowSetting() &&
										true == currentWindow.getWindowSetting().isActive()) {
										currentWindow.getWindowSetting().draw(canvas);
									}
									break;
								case 5:
									if (null != systemIME && true == systemIME.isActive()) {
										systemIME.draw(canvas);
									}
									break;
								case 6:
									if (null != systemMessage && true == systemMessage.isActive()) {
										systemMessage.draw(canvas);
									}									
									break;
								case 7:
									if (null != currentWindow.getWindowImage() &&
										true == currentWindow.getWindowImage().isActive()) {
										currentWindow.getWindowImage().draw(canvas);
									}
									
									break;
								case 8:
									if (null != currentWindow.getWindowMap() &&
										true == currentWindow.getWindowMap().isActive()) {
										currentWindow.getWindowMap().draw(canvas);
									}									
									break;
								case 9:
									if (null != currentWindow.getWindowPanel() &&
										true == currentWindow.getWindowPanel().isActive()) {
										currentWindow.getWindowPanel().draw(canvas);
									}									
									break;
							}
						}
					}					
				}
			}
		}		
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
							float velocityY) {			
		return false;
	}	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back-key press is handled here; every other key goes to the default View
		// handling.
		if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		
		if (null != currentWindow) {
			// In a type 1 window that is active in state 1, back closes the topmost overlay first:
			// the panel, else the image. Only with neither open does it bring up the system menu
			// and deactivate the window.
			if (currentWindow.getType() == 1) {
				if (currentWindow.isActive() &&
					1 == currentWindow.getState()) {
					if (true == listDrawFlag.get(9)) {										
						// Closing an overlay clears both its flags and hands touches back to the
						// window layer 3.
						listTouchFlag.set(9, new Boolean(false));
						listDrawFlag.set(9, new Boolean(false));
						
						listTouchFlag.set(3, new Boolean(true));
						currentWindow.getWindowPanel().setActive(false);
					}
					else if (true == listDrawFlag.get(7)) {
						listTouchFlag.set(7, new Boolean(false));
						listDrawFlag.set(7, new Boolean(false));
						
						listTouchFlag.set(3, new Boolean(true));
						currentWindow.getWindowImage().setActive(false);
						// The image view is also detached from the window, not just hidden.
						currentWindow.setWindowImage(null);
					}
					else {
						systemMenu.setActive(true);
						systemMenu.setPreviousY(-1);
						currentWindow.setActive(false);
					}
					// Each branch reports the key as unhandled by returning false.
					return false;
				}
			}
			else if (currentWindow.getType() != 0) {
				// For type 3, setting item 30 returns to type 1 and items 10 and 20 return to type
				// 0. Any other item closes the setting and shows the system menu with type 1.
				if (currentWindow.getType() == 3) {							
					WindowSetting setting = currentWindow.getWindowSetting();							
					
					if (null != setting && true == setting.isActive() &&
						 30 == setting.getItemNo()) {									
							setting.setActive(false);
							currentWindow.setType(1);
					}
					else if (
						(null != setting && true == setting.isActive() && 
						 20 == setting.getItemNo()) ||
						(null != setting && true == setting.isActive() &&
						 10 == setting.getItemNo())) {								
							setting.setActive(false);
							currentWindow.setType(0);
					}																							
					else {								
						if (null != setting && true == setting.isActive()) {
							setting.setActive(false);
						}
						
						currentWindow.setType(1);
						systemMenu.setActive(true);
						systemMenu.setPreviousY(-1);
					}
				}
				else if (currentWindow.getType() == 2) {
					WindowSetting setting = currentWindow.getWindowSetting();
			
					if (null != setting && true == setting.isActive()) {	
						int no = setting.getItemNo();
						
						// step back to the parent item
						if (1 <= no && no <= 8) {
							setting.setItemNo(0);
						}
						else if (11 <= no && no <= 15) {
							setting.setItemNo(10);
						}
						else if (21 <= no && no <= 23) {
							setting.setItemNo(20);
						}
						else if (no == 31 || no == 32) {
							setting.setItemNo(30);
						}																		
						// the page shows again, without the keyboard
						currentWindow.setType(3);
					}																				
				}
				// Every window type other than 0 and 1 ends here. Only type 0, a type 1 window not
				// active in state 1, or no current window at all reach the exit path below.
				return false;
			}
		}
		
		//save all user defined key maps and leave
		ZhuyinKeyboardView zhuyin = systemIME.getZhuyin();
		zhuyin.saveUserDefinedTable(zhuyin.getMapUserDefined());
		
		PinyinKeyboardView pinyin = systemIME.getPinyin();
		pinyin.saveUserDefinedTable(pinyin.getMapUserDefined());
		
		KanaKeyboardView kana = systemIME.getKana();
		kana.saveUserDefinedTable(kana.getMapUserDefined());			
				
		this.mainView.getActivity().shutdown();
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {		
		// A long press goes straight to the current window, whatever the touch flags say.
		currentWindow.dispatchTouchEvent(e);
	}	

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, 
							float distanceY) {		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {		
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void setActive(boolean active) {

	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}	

	public void setConfig(ScreenConfig config) {
		this.config = config;
	}

	public void setContentView(boolean contentView) {
		return;
	}	

	public void setCurrentWindow(TerminalView currentWindow) {
		this.currentWindow = currentWindow;
	}

	public void setDesktop(Bitmap desktop) {
		this.bitmap = desktop;
	}

	public void setDstRect(Rect dstRect) {
		this.dstRect = dstRect;
	}
	
	public void setError(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public void setListDrawFlag(List<Boolean> listDrawFlag) {
		this.listDrawFlag = listDrawFlag;
	}
		
	public void setListSSHHostKey(List<String> listKey) {
		this.sshHostKeys = listKey;
	}
	
	public void setListTouchFlag(List<Boolean> listTouchFlag) {
		this.listTouchFlag = listTouchFlag;
	}
	
	public void setListWindow(List<TerminalView> windowList) {
		this.windowList = windowList;
	}

	public void setMainOpening(OpeningView mainOpening) {
		this.mainOpening = mainOpening;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}
	
	public void setRatioX(float ratioX) {
		this.ratioX = ratioX;
	}

	public void setRatioY(float ratioY) {
		this.ratioY = ratioY;
	}

	public void setSystemIME(ImeView systemIME) {
		this.systemIME = systemIME;
	}

	public void setSystemMenu(SystemMenuView systemMenu) {
		this.systemMenu = systemMenu;
	}	
	
	public void setSystemMessage(SystemMessage systemMessage) {
		this.systemMessage = systemMessage;
	}
	
	public void setSystemTable(SystemTable systemTable) {
		this.systemTable = systemTable;
	}
	
	public void setSystemText(TextPreview systemText) {
		this.systemText = systemText;
	}	
}
