/*
 * Shows a modal prompt for a link over the system view: a translucent backdrop, a dialog image
 * whose left and right halves act as two buttons, and a close icon. The constructor sizes the
 * panel to the system view and loads both images from assets. It also flips shared draw and touch
 * flags in the system view so that this panel takes input. The touch listener then takes one of
 * three paths: it hands an ImageWindow to the current window and starts its loader, opens the link
 * in another app, or dismisses the prompt. Each of these paths clears both index 9 flags and sets
 * active to false, which stops onDraw from drawing the images.
 */
package tw.wellania.bbsclientfree.view.system.core.terminal.panel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.StringTokenizer;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.MainView.WindowData.WindowConfig;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;
import tw.wellania.bbsclientfree.view.main.system.window.image.ImageWindow;

public class WindowPanel extends View {
	
	// 本物件主體參考
	private MainView mainView;
	
	// 系統訊號變數
	private WindowConfig windowConfig;
	/**
	 * The link both buttons act on: it is passed to ImageWindow or parsed into a Uri for an
	 * external viewer.
	 */
	private String url;
	private SystemView systemView;
	private TextPreview.Setting setting;
	private SystemMessage systemMessage;
	
	// 圖形繪製變數
	private Paint backgroundPaint;
	private Paint bitmapPaint;
	/**
	 * Only the images depend on this flag in onDraw; the backdrop is painted either way.
	 */
	private boolean active;
	private Bitmap closeIconBitmap;
	private Bitmap dialogBitmap;
	/**
	 * These rectangles serve as both draw targets and hit areas in the touch listener.
	 */
	private Rect closeIconBounds;
	private Rect dialogBounds;
	
	// 延用Window變數
	private ImageWindow imageWindow;
	
	public WindowPanel(MainView mainView, WindowConfig windowConfig, String url) throws Exception{
		super(mainView.getActivity().getApplicationContext());
		
		// 取得系統可調用物件參考
		this.mainView = mainView;
		
		// 取得初始設定值
		this.windowConfig = windowConfig;
		this.url = url;
		
		// 取得系統簡單訊號
		systemView = mainView.getWindowData().getSystemView();
		setting = mainView.getWindowData().getSystemView().getSystemText().getSetting();
		systemMessage = mainView.getWindowData().getSystemView().getSystemMessage();
				
		setActive(true);
		setWillNotDraw(false);
		// Copies the system view's edges so the panel covers the same area.
		setLeft(systemView.getLeft());
		setTop(systemView.getTop());
		setRight(systemView.getRight());
		setBottom(systemView.getBottom());
		
		// 繪圖資產調整
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setFilterBitmap(true);
		
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setDither(true);
		backgroundPaint.setFilterBitmap(true);
		backgroundPaint.setColor(0xFF3C3C3C);
		// Alpha 0xCC over the grey lets the screen behind show through faintly.
		backgroundPaint.setAlpha(0xCC);
		
		// Each asset load runs only while the system view reports no error, so an earlier failure
		// skips it.
		if(!systemView.isError()){
			try{
				// The config value has the form "asset:width:height", for example "x.png:32:32". A
				// missing field throws NoSuchElementException and a non-numeric size throws
				// NumberFormatException; both are caught below.
				StringTokenizer stringTokenizer = new StringTokenizer(windowConfig.closeIcon,":");
				String assetName = stringTokenizer.nextToken();
				int width = Integer.parseInt(stringTokenizer.nextToken());
				int height = Integer.parseInt(stringTokenizer.nextToken());
				
				InputStream inputStream = mainView.getActivity().getAssets().open(assetName);
				closeIconBitmap = Bitmap.createScaledBitmap(
					BitmapFactory.decodeStream(inputStream),width,height,true
				);
				inputStream.close();
				// A square one text size wide, inset by spacingX from the scaled right edge and
				// the bottom. With textSize 30, spacing 10, scaleX(800)=800 and height 480, it
				// spans (760,440)-(790,470).
				closeIconBounds = new Rect(
					(int)(systemView.scaleX(800)-setting.getTextPaint().getTextSize()-setting.getSpacingX()),
					(int)(systemView.getHeight()-setting.getSpacingX()-setting.getTextPaint().getTextSize()),
					(int)(systemView.scaleX(800)-setting.getSpacingX()),
					(int)(systemView.getHeight()-setting.getSpacingX())
				);
			}catch(Exception e){
				// Records a tag, the line from the first stack frame and the message on the system
				// view, then throws so the panel is never finished.
				systemView.setErrorMsg(
					"[Main.System.Window.SystemWindow.WindowPanel]"+
					e.getStackTrace()[0].getLineNumber()+": "+
					e.getMessage()
				);
				throw new Exception();
			}
		}
		if(!systemView.isError()){
			try{
				StringTokenizer stringTokenizer = new StringTokenizer(windowConfig.dialogImage,":");
				String assetName = stringTokenizer.nextToken();
				int width = Integer.parseInt(stringTokenizer.nextToken());
				int height = Integer.parseInt(stringTokenizer.nextToken());
				
				InputStream inputStream = mainView.getActivity().getAssets().open(assetName);
				dialogBitmap = Bitmap.createScaledBitmap(
					BitmapFactory.decodeStream(inputStream),width,height,true
				);
				inputStream.close();
				// The dialog spans scaled x 240 to 560; the touch listener splits it at 400 into a
				// left and a right button.
				dialogBounds = new Rect(
					systemView.scaleX(240.00002f),
					systemView.scaleY(107),
					systemView.scaleX(560.0f),
					systemView.scaleY(373)
				);
			}catch(Exception e){
				systemView.setErrorMsg(
					"[Main.System.Window.SystemWindow.WindowPanel]"+
					e.getStackTrace()[0].getLineNumber()+": "+
					e.getMessage()
				);
				throw new Exception();
			}
		}
		
		// Touch flag 3 stays off while the prompt is up; each dismissal path turns it back on.
		systemView.getListTouchFlag().set(3, new Boolean(false));
		systemView.getListDrawFlag().set(8, new Boolean(false));
		

		systemView.getListDrawFlag().set(9, new Boolean(true));
		systemView.getListTouchFlag().set(9, new Boolean(true));
		setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				try{
					float x = motionEvent.getX();
					float y = motionEvent.getY();
					
					switch(motionEvent.getAction()){
						case MotionEvent.ACTION_DOWN :
						{
							// Left half: the image window takes over only when it has a loader and
							// reports loaded; otherwise the prompt stays.
							if(x>=systemView.scaleX(240.00002f)&&x<=systemView.scaleX(400.0f)&&y>=dialogBounds.top&&y<=dialogBounds.bottom){
								imageWindow = new ImageWindow(mainView, windowConfig, url);
								if(imageWindow!=null&&imageWindow.getLoader()!=null&&imageWindow.isLoaded()){
									systemView.getCurrentWindow().setWindowImage(imageWindow);
									
									systemView.getListDrawFlag().set(8, new Boolean(false));
									systemView.getListTouchFlag().set(9, new Boolean(false));
									systemView.getListDrawFlag().set(9, new Boolean(false));
									setActive(false);
									systemView.getListDrawFlag().set(7, new Boolean(true));
									systemView.getListTouchFlag().set(7, new Boolean(true));
									// The loader is started last, after the window is registered
									// and both index 7 flags are on.
									imageWindow.getLoader().start();
								}
							}else if(x>=systemView.scaleX(400.0f)&&x<=systemView.scaleX(560.0f)&&y>=dialogBounds.top&&y<=dialogBounds.bottom){
								systemView.getListTouchFlag().set(9, new Boolean(false));
								systemView.getListDrawFlag().set(9, new Boolean(false));
								systemView.getListTouchFlag().set(3, new Boolean(true));
								setActive(false);
								
								Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
								// The view was built on the application context, not an activity,
								// and starting an activity from such a context requires
								// FLAG_ACTIVITY_NEW_TASK.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getContext().startActivity(intent);
							}else if(x>=closeIconBounds.left&&x<=closeIconBounds.right&&y>=closeIconBounds.top&&y<=closeIconBounds.bottom){
								// A press on the icon is consumed at once so the matching
								// ACTION_UP reaches this listener, where the dismissal below runs.
								return true;
							}
							break;
						}
						case MotionEvent.ACTION_UP :
							break;
						// Moves and other actions are not consumed.
						default :
							return false;
					}
					
					// 按下與放開皆再檢查按鈕範圍
					if((
						x>=systemView.scaleX(240.00002f)&&x<=systemView.scaleX(400.0f)&&y>=dialogBounds.top&&y<=dialogBounds.bottom
						)||(
						x>=systemView.scaleX(400.0f)&&x<=systemView.scaleX(560.0f)&&y>=dialogBounds.top&&y<=dialogBounds.bottom
					)){
					
						return true;
					}else if(
						x>=closeIconBounds.left&&x<=closeIconBounds.right&&y>=closeIconBounds.top&&y<=closeIconBounds.bottom
					){
						// Reached only on release, since a press on the icon returns early, so
						// closing happens when the finger lifts over the icon.
						systemView.getListTouchFlag().set(9, new Boolean(false));
						systemView.getListDrawFlag().set(9, new Boolean(false));
						systemView.getListTouchFlag().set(3, new Boolean(true));
						setActive(false);
						
						imageWindow = null;
						systemView.getCurrentWindow().setWindowImage(null);
					}
					// A release outside every target is not consumed.
					return false;
				}catch(Exception ex){
					// Any exception, such as startActivity failing because no app handles the Uri,
					// lands here. A message appears only for language "0" or "1", but the prompt
					// is dismissed for any language.
					if(systemView.getSystemMenu().getMenuConfig().language.equals("0")){
						systemMessage.show(
							"This link is unsupported",
							1, 30
						);
					}else if(systemView.getSystemMenu().getMenuConfig().language.equals("1")){
						systemMessage.show(
							"未支援的連結",
							1, 30
						);
					}
					setActive(false);
					systemView.getListTouchFlag().set(9, new Boolean(false));
					systemView.getListDrawFlag().set(9, new Boolean(false));
					systemView.getListTouchFlag().set(3, new Boolean(true));
					return false;
				}
			}
		});
	}
	
	// 前台存取狀態函式
	public boolean isActive(){
		return active;
	}
	
	// 同框Draw
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The backdrop fills the system view's full extent on every pass.
		canvas.drawRect(
			0,
			0,
			systemView.getRight(),
			systemView.getBottom(),
			backgroundPaint
		);
		if(active){
			canvas.drawBitmap(closeIconBitmap, null, closeIconBounds, bitmapPaint);
			canvas.drawBitmap(dialogBitmap, null, dialogBounds, bitmapPaint);
		}
	}
	
	// 後台存取函式
	public void setActive(boolean active){
		this.active = active;
	}
}
