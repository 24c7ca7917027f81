/*
 * Draws a minimap in the top-right corner: a grey plate with a red frame marking which part of the
 * full view is visible at the zoom scale and offsets that callers set. Callers push these values
 * through the setters and read them back through the getters; the view only draws from them.
 */
package tw.wellania.bbsclientfree.view.system.core.terminal.viewport;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.MainView.WindowData.WindowConfig;
import tw.wellania.bbsclientfree.view.system.SystemView;

public class ViewportOverlay extends View {
	
	// 系統對外訊號變數
	private SystemView screen;
	
	// 圖形繪製變數
	private Paint paint;
	private Rect bounds;
	private boolean active;
	/**
	 * Stays zero until setScale is called, and onDraw divides by it, so it must be set before the
	 * first draw.
	 */
	private float scale;
	private float translateX;
	private float translateY;
	
	public ViewportOverlay(MainView mainView, WindowConfig windowConfig){
		super(mainView.getActivity().getApplicationContext());

		// 取得系統簡單訊號
		screen = mainView.getWindowData().getSystemView();
				
		setActive(true);
		setWillNotDraw(false);
		setLeft(screen.getLeft());
		setTop(screen.getTop());
		setRight(screen.getRight());
		setBottom(screen.getBottom());
		// The corner box spans the right eighth and the top eighth. For a view of 800×480 at
		// origin, it is (700,0)-(800,60).
		bounds = new Rect(
			(int)(getRight()*0.875f),
			getTop(),
			getRight(),
			(int)(getBottom()*0.125f)
		);
		
		// 繪圖資產調整
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setStrokeWidth(5.0f);
	}
	
	// 前台取狀態
	public boolean isActive(){
		return active;
	}
	
	// 前台取資料相關函式
	public float getScale(){
		return scale;
	}
	public float getTranslateX(){
		return translateX;
	}
	public float getTranslateY(){
		return translateY;
	}
	
	// 同框Draw
	@Override
	protected void onDraw(Canvas canvas){
		// 畫背板
		paint.setColor(0xFF3C3C3C);
		// The plate's bottom extends by height×0.75/scale; with the box above and a scale of 2,
		// that is 60+22.5=82.5.
		canvas.drawRect(
			bounds.left,
			bounds.top,
			bounds.right,
			bounds.bottom+bounds.height()*(0.75f/scale),
			paint
		);
		
		// 畫框
		paint.setColor(0xFFFC3C3C);
		// Maps view edges, shifted by the translation, into the box, with the full extent scaled
		// by scale. For right=800, scale=2 and translateX=400: left=700+100×400/1600=725 and
		// right=700+100×1200/1600=775.
		float left = bounds.left + bounds.width()*(getLeft()+translateX)/(getRight()*scale);
		float right = bounds.left + bounds.width()*(getRight()+translateX)/(getRight()*scale);
		float top = bounds.top + bounds.height()*(getTop()+translateY)/(getBottom()*scale);
		float bottom = bounds.top + bounds.height()*(getBottom()+translateY)/(getBottom()*scale);
		canvas.drawLine(
			left,top,right,top,paint
		);
		canvas.drawLine(
			left,bottom,right,bottom,paint
		);
		canvas.drawLine(
			left,top,left,bottom,paint
		);
		canvas.drawLine(
			right,top,right,bottom,paint
		);
	}
	
	// 後台存取
	public void setActive(boolean active){
		this.active = active;
	}
	public void setScale(float scale){
		this.scale = scale;
	}
	public void setTranslateX(float translateX){
		this.translateX = translateX;
	}
	public void setTranslateY(float translateY){
		this.translateY = translateY;
	}
	
}
