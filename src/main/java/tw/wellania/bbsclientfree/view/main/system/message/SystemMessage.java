package tw.wellania.bbsclientfree.view.main.system.message;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.system.screen.metrics.TextPreview;

/**
 * Layer 6: a short message drawn in a band across the middle of the screen for a number of
 * seconds. show() may come from any thread, update() runs on the Engine timer thread and draw()
 * on the UI thread.
 */
public class SystemMessage {
	private MainView mainView;
	private SystemView systemView;
	private Paint bandPaint;
	private Paint textPaint;

	private volatile boolean active;
	private volatile String text;
	// 0 information, 1 error
	private volatile int kind;
	// milliseconds left, counted down by update()
	private int remaining;

	public SystemMessage(MainView mainView) {
		this.mainView = mainView;
		systemView = mainView.getActivity().getSession().getSystemView();

		bandPaint = new Paint();
		bandPaint.setAntiAlias(true);

		// The message paint of TextPreview keeps its default size; the fitted size is kept apart.
		TextPreview.Message message = systemView.getSystemText().getMessage();
		textPaint = new Paint(message.getTextPaint());
		textPaint.setTextSize(message.getSize());
		textPaint.setColor(0xfffcfcfc);
	}

	/**
	 * Shows text for duration seconds; kind 1 marks an error. A new message replaces the one on
	 * screen.
	 */
	public synchronized void show(String text, int kind, int duration) {
		this.text = text;
		this.kind = kind;
		// Seconds become milliseconds: a duration of 2 gives 2000, which is 50 ticks at a 40 ms
		// period.
		remaining = duration * 1000;
		setActive(true);
	}

	/**
	 * One timer tick: counts the display time down and hides the message at zero.
	 */
	public synchronized void update() {
		if (!active)
			return;

		remaining -= mainView.getActivity().getTimerPeriod();
		if (remaining <= 0) {
			setActive(false);
		}
	}

	public void draw(Canvas canvas) {
		String shown = text;
		// The text stays set after the message hides. Whether to draw is decided by the caller,
		// through draw flag 6 or isActive().
		if (shown == null || shown.length() == 0)
			return;

		// The band is twice the text size high, centred on the screen; errors get a red band.
		float size = textPaint.getTextSize();
		// The positions are in an 800 by 480 layout scaled to the screen: 240 is the vertical
		// middle and 400 the horizontal one.
		float centerY = systemView.scaleY(240);
		bandPaint.setColor(kind == 1 ? 0xe0b02828 : 0xe03c3c3c);
		canvas.drawRect(0.0F, centerY - size, systemView.scaleX(800), centerY + size, bandPaint);

		Rect bounds = new Rect();
		textPaint.getTextBounds(shown, 0, shown.length(), bounds);
		// Subtracting the bounds' exact centre puts the centre of the drawn glyphs on the point.
		canvas.drawText(shown, systemView.scaleX(400) - bounds.exactCenterX(),
				centerY - bounds.exactCenterY(), textPaint);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Also switches draw flag 6 of the system view, the layer this message is drawn in.
	 */
	public void setActive(boolean active) {
		this.active = active;
		// This is not synchronized itself; show() and update() call it while holding the lock.
		systemView.getListDrawFlag().set(6, Boolean.valueOf(active));
	}
}
