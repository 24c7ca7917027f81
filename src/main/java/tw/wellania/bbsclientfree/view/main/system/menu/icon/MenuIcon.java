package tw.wellania.bbsclientfree.view.main.system.menu.icon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import tw.wellania.bbsclientfree.view.MainView;

/**
 * The ring icon of one TerminalView in the system menu. SystemMenuView places it (setDstRect,
 * moveTo) and moves its rectangle in place during its animations. While focused, the icon plays
 * its focus strip, a vertical run of loopCount frames, in a loop.
 */
public class MenuIcon {
	// milliseconds per focus frame, the step OpeningView also uses
	private static final int FRAME_TIME = 40;

	private MainView mainView;
	private Paint paint;

	private volatile Bitmap bitmap;
	private volatile Bitmap bitmapFocus;
	private volatile Rect dstRect;
	// frame 0 of the focus strip; frame n lies n frame heights below it
	private volatile Rect loopSrcRect;
	private volatile Rect loopDstRect;
	private volatile int loopCount;
	// -1 while no focus loop runs
	private volatile int loopIndex = -1;
	private volatile boolean focus;
	private int elapsed;

	public MenuIcon(MainView mainView) {
		this.mainView = mainView;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}

	public void draw(Canvas canvas) {
		// Each field is read once into a local, so a frame drawn on the UI thread uses one
		// consistent set even while other threads change them.
		Rect src = loopSrcRect;
		Rect loopDst = loopDstRect;
		Rect dst = dstRect;
		Bitmap strip = bitmapFocus;
		int index = loopIndex;

		if (focus && index >= 0 && strip != null && src != null) {
			Rect frame = new Rect(src);
			// Frame n is frame 0 moved down n heights. With a source height of 100 and index 3,
			// the frame top is 300 below frame 0.
			frame.offset(0, index * src.height());
			// Without a loop rectangle, the frame is drawn in the icon's own rectangle.
			canvas.drawBitmap(strip, frame, null != loopDst ? loopDst : dst, paint);
		}
		else if (bitmap != null && dst != null) {
			canvas.drawBitmap(bitmap, null, dst, paint);
		}
	}

	/**
	 * Called on every timer tick while the menu is idle; steps the focus loop every FRAME_TIME.
	 */
	public void nextFrame() {
		// The loopCount check also keeps the modulo below from dividing by zero.
		if (!focus || loopIndex < 0 || loopCount <= 0)
			return;

		elapsed += mainView.getActivity().getTimerPeriod();
		if (elapsed >= FRAME_TIME) {
			// Leftover time is dropped, not carried over. With a 30 ms period, elapsed goes 30
			// then 60, so a frame lasts 60 ms.
			elapsed = 0;
			loopIndex = (loopIndex + 1) % loopCount;
		}
	}

	/**
	 * The live rectangle: SystemMenuView shifts it in place while the ring scrolls.
	 */
	public Rect getDstRect() {
		return dstRect;
	}

	public int getLoopIndex() {
		return loopIndex;
	}

	public boolean isVisible() {
		return bitmap != null && dstRect != null;
	}

	/**
	 * Puts the icon into a slot. A copy is kept, so moving the icon later leaves the slot as it is.
	 */
	public void moveTo(Rect slot) {
		dstRect = new Rect(slot);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setBitmapFocus(Bitmap bitmapFocus) {
		this.bitmapFocus = bitmapFocus;
	}

	public void setDstRect(Rect dstRect) {
		// Unlike moveTo, this keeps the given rectangle itself, so the caller and the icon share
		// it.
		this.dstRect = dstRect;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public void setLoopDstRect(Rect loopDstRect) {
		this.loopDstRect = loopDstRect;
	}

	public void setLoopIndex(int loopIndex) {
		this.loopIndex = loopIndex;
		// Resetting elapsed gives the newly set frame a full frame time.
		elapsed = 0;
	}

	public void setLoopSrcRect(Rect loopSrcRect) {
		this.loopSrcRect = loopSrcRect;
	}
}
