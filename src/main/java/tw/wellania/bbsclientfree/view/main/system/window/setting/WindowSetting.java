package tw.wellania.bbsclientfree.view.main.system.window.setting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.browse.ImeView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;

/**
 * Layer 4: the setting screen of one TerminalView. The keyboards type into its three text buffers
 * (the one at bufferIndex, cursor at curCodePointIndex) and confirm by tapping the check rectangle;
 * itemNo selects the page. For now it holds that state and shows the buffers; its pages are later
 * work.
 */
public class WindowSetting {
	private TerminalView window;
	private SystemView systemView;
	private Paint backgroundPaint;
	private Paint textPaint;
	private Rect checkRect;

	private volatile boolean active;
	private volatile int itemNo;
	private StringBuilder[] buffer;
	private volatile int bufferIndex;
	private volatile int curCodePointIndex;

	// colour adjustment previewed on page 12; 0 leaves the colours unchanged
	private float hueDegree;
	private float saturationDegree;
	private float brightnessDegree;
	private float contrastDegree;

	public WindowSetting(MainView mainView, TerminalView window) {
		this.window = window;
		systemView = mainView.getActivity().getSession().getSystemView();

		buffer = new StringBuilder[] { new StringBuilder(), new StringBuilder(), new StringBuilder() };
		checkRect = new Rect(systemView.scaleX(700), systemView.scaleY(20),
				systemView.scaleX(780), systemView.scaleY(100));

		backgroundPaint = new Paint();
		backgroundPaint.setColor(0xffdcdcdc);
		textPaint = systemView.getSystemText().getSetting().getTextPaint();
	}

	public void draw(Canvas canvas) {
		canvas.drawRect(0.0F, 0.0F, systemView.scaleX(800), systemView.scaleY(480), backgroundPaint);

		float lineHeight = textPaint.getTextSize() * 1.6F;
		for (int index = 0; index < buffer.length; index++) {
			canvas.drawText(buffer[index].toString(), systemView.scaleX(20),
					systemView.scaleY(20) + lineHeight * (index + 1), textPaint);
		}

		Bitmap check = window.getCheck();
		if (null != check) {
			canvas.drawBitmap(check, null, checkRect, null);
		}
	}

	/**
	 * Takes the touches while the screen is shown; no page acts on them yet.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		return active;
	}

	/**
	 * Engine calls this on every timer tick while the screen is shown; nothing moves yet.
	 */
	public void update() {
	}

	public StringBuilder[] getBuffer() {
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
