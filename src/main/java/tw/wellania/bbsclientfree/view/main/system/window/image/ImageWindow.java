package tw.wellania.bbsclientfree.view.main.system.window.image;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;

/**
 * Layer 7: shows the image behind a link picked on the terminal, with a back and a download
 * button. Loading the image is later work: the loader thread has nothing to run yet and the window
 * never reports itself loaded, so WindowPanel keeps its dialog instead of switching to this layer.
 */
public class ImageWindow {
	private SystemView systemView;
	private MainView.WindowData.WindowConfig windowConfig;
	private String url;
	private Thread it;
	private Rect backDstRect;
	private Rect downloadDstRect;
	private Paint backgroundPaint;

	private volatile boolean active;
	private volatile boolean displaying;
	private volatile boolean loaded;

	public ImageWindow(MainView mainView, MainView.WindowData.WindowConfig windowConfig, String url) {
		systemView = mainView.getActivity().getSession().getSystemView();
		this.windowConfig = windowConfig;
		this.url = url;

		active = true;
		it = new Thread();

		backDstRect = new Rect(systemView.scaleX(20), systemView.scaleY(400),
				systemView.scaleX(80), systemView.scaleY(460));
		downloadDstRect = new Rect(systemView.scaleX(720), systemView.scaleY(400),
				systemView.scaleX(780), systemView.scaleY(460));

		backgroundPaint = new Paint();
		backgroundPaint.setColor(0xff3c3c3c);
	}

	public void draw(Canvas canvas) {
		canvas.drawRect(0.0F, 0.0F, systemView.scaleX(800), systemView.scaleY(480), backgroundPaint);
	}

	/**
	 * Takes the touches while the window is shown; the buttons do nothing yet.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		return active;
	}

	public Rect getBackDstRect() {
		return backDstRect;
	}

	public Rect getDownloadDstRect() {
		return downloadDstRect;
	}

	/**
	 * The loader thread; WindowPanel starts it once the window reports itself loaded.
	 */
	public Thread getIt() {
		return it;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDisplaying() {
		return displaying;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
