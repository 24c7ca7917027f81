/*
 * Computes, once in the constructor, the text sizes, glyph offsets and Paint objects used to draw
 * an 80-column by 24-row character grid and several overlays on a SystemView. A base size comes
 * from the screen, the smaller of twice a column width and a row height. A step search then tunes
 * a fitted size so that the scaled bounds of one wide glyph tile the screen 40 across and 24 down.
 * That fitted size feeds the Window, Setting, Menu and Message groups, while the Ime group runs
 * its own search against a square cell. Callers read the groups through getters, and this class
 * does not recompute them afterwards.
 */
package tw.wellania.bbsclientfree.view.system.screen.metrics;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;

public class TextPreview extends View {

	/**
	 * Every size below derives from this view's width and height, which are read only while the
	 * constructor runs.
	 */
	private SystemView screen;
	private Window window;
	private Ime ime;
	private Menu menu;
	private Message message;
	private Setting setting;

	public TextPreview(MainView view) {
		// The view is bound to the application context, so getContext() later returns that context
		// when loading font assets.
		super(view.getActivity().getApplicationContext());

		screen = view.getActivity().getSession().getSystemView();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// A wide glyph spans two of the 80 columns, hence the doubling. On 800x480 both candidates
		// are 20, and a tie keeps the row height.
		float baseSize = screen.getWidth() * 1.0f / 80.0f * 2.0f;
		float rowHeight = screen.getHeight() * 1.0f / 24.0f;

		if (!(baseSize < rowHeight)) {
			baseSize = rowHeight;
		}

		paint.setTextSize(baseSize);
		float size = baseSize;

		Rect bounds = new Rect();
		// The glyph is measured with the default typeface: the asset typeface is set on this paint
		// only after the search ends.
		paint.getTextBounds("\u95d4", 0, 1, bounds);

		// The offsets are scaled by the same 1.16 factor as the bounds tests, so they match the
		// size the loop compares.
		float offsetX = scale(-bounds.left);
		float offsetY = scale(-bounds.top);
		// fit records the search direction: 0 before any step, 1 while shrinking, 2 while growing.
		// A chosen direction never reverses, and that is what makes the loop end.
		int fit = 0;

		// Step the text size by 0.01 until 24 rows of 40 wide glyphs just fit on the screen
		while (true) {

			// Too big if either scaled dimension overflows. With a glyph height of 26 on a
			// 720-high screen, 30.16 * 24 = 723.84 > 720, so the size shrinks. Bounds are whole
			// pixels, so many 0.01 steps can pass with no change in the test.
			if (scale(bounds.height()) * 24 > screen.getHeight() || scale(bounds.width()) * 40 > screen.getWidth()) {

				// Growing has just overshot, so the size steps back once and the loop stops with
				// bounds re-read at that final size.
				if (fit == 2) {
					size -= 0.01;
					paint.setTextSize(size);

					paint.getTextBounds("\u95d4", 0, 1, bounds);
					offsetX = scale(-bounds.left);
					offsetY = scale(-bounds.top);
					break;
				}

				if (fit != 1) {
					fit = 1;
				}

				size -= 0.01;
				paint.setTextSize(size);

				paint.getTextBounds("\u95d4", 0, 1, bounds);
				offsetX = scale(-bounds.left);
				offsetY = scale(-bounds.top);
			} else if (scale(bounds.height()) * 24 < screen.getHeight() && scale(bounds.width()) * 40 < screen.getWidth()) {

				// Shrinking has reached a size where both dimensions are strictly under the
				// screen, so the current size is kept.
				if (fit == 1) {
					break;
				}

				if (fit != 2) {
					fit = 2;
				}

				size += 0.01;
				paint.setTextSize(size);

				paint.getTextBounds("\u95d4", 0, 1, bounds);
				offsetX = scale(-bounds.left);
				offsetY = scale(-bounds.top);
			} else
				break;
		}

		// The grid is laid out from baseSize, not from the fitted size. Columns are half the base
		// size wide. With baseSize 30 on 1280x720, columnWidth = 15, startX = (1280 - 15*80)/2 = 40 and
		// startY = (720 - 30*24)/2 = 0. A negative value means the grid is wider or taller than
		// the screen.
		float columnWidth = baseSize / 2.0f;
		float startX = (screen.getWidth() - (columnWidth * 80)) / 2.0f;
		float startY = (screen.getHeight() - (baseSize * 24)) / 2.0f;

		this.window = new Window();
		this.window.setOffsetX(startX);
		this.window.setOffsetY(startY);
		// Rows and columns use baseSize, not the fitted size, so text drawn at the fitted size can
		// be smaller or larger than its cell.
		this.window.setRowHeight(baseSize);
		this.window.setColumnWidth(columnWidth);

		// The glyph's left and top offsets: callers add getGlyphOffsetX to a cell's left and
		// getGlyphOffsetY (the ascent) to its top to place the text.
		this.window.setGlyphOffsetX(offsetX);
		this.window.setGlyphOffsetY(offsetY);
		// The fitted size is kept in textSize. The fill paint, setting, menu and message sizes below
		// all read it back from there, so this must be set before they are built.
		this.window.setTextSize(size);

		// The border paint is the paint the search used, so it keeps the fitted text size. The
		// stored glyph offsets, though, were measured with the default face.
		paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/HanaMinA.ttf"));
		this.window.setBorderPaint(paint);

		// The fill paint has the fitted size and the default typeface.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setTextSize(this.window.getTextSize());
		this.window.setFillPaint(paint);

		// ------------------------

		this.setting = new Setting();
		// Setting sizes scale from the fitted size: at 28, the title is 44.8, the label 36.4,
		// spacingY 14.93, spacingX 12.13 and lineHeight 9.33.
		this.setting.setBaseSize(this.window.getTextSize());
		this.setting.setTitleSize(1.6f * this.setting.getBaseSize());
		this.setting.setLabelSize(1.3f * this.setting.getBaseSize());

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setColor(-14804478);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setTextSize(this.setting.getTitleSize());

		bounds = new Rect();
		paint.getTextBounds("\u95d4", 0, 1, bounds);

		// Negating the bounds moves the glyph's top-left ink corner to the drawing point. Unlike
		// the grid, these offsets carry no 1.16 scale.
		float titleOffsetY = -bounds.top;
		float titleOffsetX = -bounds.left;
		this.setting.setTitleOffsetY(titleOffsetY);
		this.setting.setTitleOffsetX(titleOffsetX);
		this.setting.setSpacingY(this.setting.getTitleSize() / 3.0f);

		this.setting.setTitlePaint(paint);

		// ------------------------

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setColor(-14804478);
		paint.setTextSize(this.setting.getLabelSize());

		bounds = new Rect();
		paint.getTextBounds("\u95d4", 0, 1, bounds);

		float labelOffsetY = -bounds.top;
		float labelOffsetX = -bounds.left;
		final float advanceWidth = paint.measureText("\u95d4");

		// Tracking is the advance width minus the ink width. It is the side bearing space around
		// the glyph at the label size.
		this.setting.setTracking(advanceWidth - bounds.width());
		this.setting.setLabelOffsetY(labelOffsetY);
		this.setting.setLabelOffsetX(labelOffsetX);
		this.setting.setSpacingX(this.setting.getLabelSize() / 3.0f);

		this.setting.setLabelPaint(paint);

		// ------------------------

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setColor(-14804478);
		// The plain text paint uses the setting base size, which is the fitted grid size.
		paint.setTextSize(getSetting().getBaseSize());

		bounds = new Rect();
		paint.getTextBounds("\u95d4", 0, 1, bounds);

		float textOffsetY = -bounds.top;
		float textOffsetX = -bounds.left;

		this.setting.setUnderlineOffsetX(textOffsetY);
		this.setting.setUnderlineOffsetY(textOffsetX);
		this.setting.setLineHeight(this.setting.getBaseSize() / 3.0f);

		this.setting.setTextPaint(paint);

		// ------------------------

		this.menu = new Menu();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// Menu titles use the fitted size. Items use 1.8 times it, so a fitted size of 28 gives
		// 50.4.
		this.menu.setTitleSize(this.window.getTextSize());
		this.menu.setMarginY(this.window.getGlyphOffsetY());

		this.menu.setBaseSize(this.window.getGlyphOffsetX());
		this.menu.setMarginX((this.window.getColumnWidth() / 2.0f));
		paint.setTextSize(this.menu.getTitleSize());

		this.menu.setTitlePaint(paint);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		this.menu.setItemSize(this.window.getTextSize() * 1.8f);
		paint.setTextSize(this.menu.getItemSize());

		this.menu.setItemPaint(paint);

		// ------------------------

		this.ime = new Ime();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		this.ime.setPaddingX(this.window.getOffsetX());
		this.ime.setPaddingY(this.window.getOffsetY());

		// The Ime border and text paints use the row height, which is baseSize, rather than the
		// fitted size.
		this.ime.setSize(this.window.getRowHeight());
		this.ime.setMarginX((this.window.getColumnWidth() / 2.0f));
		this.ime.setMarginY(this.window.getColumnWidth());
		// The left and top set here are replaced by the searched glyph offsets after the loop
		// below.
		this.ime.setLeft(0);
		this.ime.setTop(this.window.getGlyphOffsetX());

		paint.setTextSize(this.ime.getSize());
		paint.setColor(-14804478);
		this.ime.setBorderPaint(paint);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setTextSize(this.ime.getSize());
		paint.setColor(-14804478);
		this.ime.setTextPaint(paint);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// The width of one of 18 cells left after subtracting twice the scaleX margin from the
		// screen width. The target square is 70% of that cell.
		final float width = (screen.getWidth() * 1.0f - (screen.scaleX(5.479452f) * 2)) / (1.0f * 18);
		// For a 1280-wide screen and a scaleX result of 10, width = (1280 - 20) / 18 = 70 and
		// maxSize = 49. The search starts at 49.
		final float maxSize = width * 0.7f;
		size = maxSize;
		paint.setTextSize(size);

		// This uses the same direction flags as the grid search, but on unscaled bounds and in 0.1
		// steps.
		fit = 0;

		// Step the text size by 0.1 until one glyph just fits inside a maxSize square
		while (true) {

			// A fresh Rect is filled on every pass, and the offsets are taken from it before the
			// size test.
			bounds = new Rect();
			paint.getTextBounds("\u95d4", 0, 1, bounds);
			textOffsetY = -bounds.top;
			textOffsetX = -bounds.left;

			if (bounds.width() > maxSize || bounds.height() > maxSize) {

				// The compound assignment narrows the double result back to float. The size drops
				// before the direction check, so an overshoot while growing leaves size one step
				// back, and the bounds are re-read at that size.
				size -= 0.1;
				paint.setTextSize(size);

				if (fit == 2) {
					paint.getTextBounds("\u95d4", 0, 1, bounds);
					textOffsetY = -bounds.top;
					textOffsetX = -bounds.left;
					break;
				}

				fit = 1;

			} else if (bounds.width() < maxSize && bounds.height() < maxSize) {

				// The shrink that produced this fit happened on the previous pass, so the offsets
				// read at the top of this pass already match the final size.
				if (fit == 1) {
					paint.getTextBounds("\u95d4", 0, 1, bounds);
					break;
				}

				if (fit != 2) {
					fit = 2;
				}

				size += 0.1;
				paint.setTextSize(size);

			} else
				break;
		}

		// These replace the earlier left and top with the searched glyph's offsets.
		this.ime.setLeft(textOffsetX);
		this.ime.setTop(textOffsetY);

		// The shadow paint is the searched paint, so it carries the fitted Ime size. The typeface
		// is applied after measuring, as for the window.
		paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/HanaMinA.ttf"));
		paint.setColor(-16777216);
		this.ime.setShadowPaint(paint);

		// ------------------------

		this.message = new Message();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setTextSize(this.window.getTextSize());
		this.message.setShadowPaint(paint);
		// The message size mirrors its shadow paint, which is the fitted window size.
		this.message.setSize(paint.getTextSize());

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		this.message.setTextPaint(paint);
	}

	/**
	 * Multiplies by 1.16. In this file the grid search pads measured glyph bounds with it, so a
	 * 26-pixel glyph counts as 30.16.
	 */
	public static float scale(float size) {
		return size * 1.16f;
	}

	public Ime getIme() {
		return ime;
	}

	public Menu getMenu() {
		return menu;
	}

	public Message getMessage() {
		return message;
	}

	public Setting getSetting() {
		return setting;
	}

	/**
	 * This getter and setWindow both use the window field.
	 */
	public Window getTextWindow() {
		return window;
	}

	/**
	 * Each setter replaces a whole group. The constructor does not rerun, so a replacement must
	 * bring its own sizes and paints.
	 */
	public void setIme(Ime ime) {
		this.ime = ime;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public void setSetting(Setting setting) {
		this.setting = setting;
	}

	public void setWindow(Window window) {
		this.window = window;
	}

	/**
	 * This holds values derived for the 80x24 grid.
	 */
	public class Window {

		/**
		 * These are the top-left corner of the centered grid, in pixels.
		 */
		private float offsetX;
		private float offsetY;
		/**
		 * textSize holds the fitted size from the search, while rowHeight holds the unfitted base
		 * size.
		 */
		private float textSize;
		private float rowHeight;
		private float columnWidth;
		private float glyphOffsetX;
		private float glyphOffsetY;

		private Paint borderPaint;
		private Paint fillPaint;

		public float getGlyphOffsetX() {
			return glyphOffsetX;
		}

		public float getGlyphOffsetY() {
			return glyphOffsetY;
		}

		public Paint getBorderPaint() {
			return borderPaint;
		}

		public float getColumnWidth() {
			return columnWidth;
		}

		public Paint getFillPaint() {
			return fillPaint;
		}

		public float getOffsetX() {
			return offsetX;
		}

		public float getOffsetY() {
			return offsetY;
		}

		public float getTextSize() {
			return textSize;
		}

		public float getRowHeight() {
			return rowHeight;
		}

		public void setGlyphOffsetX(float glyphOffsetX) {
			this.glyphOffsetX = glyphOffsetX;
		}

		public void setGlyphOffsetY(float glyphOffsetY) {
			this.glyphOffsetY = glyphOffsetY;
		}

		public void setBorderPaint(Paint borderPaint) {
			this.borderPaint = borderPaint;
		}

		public void setFillPaint(Paint fillPaint) {
			this.fillPaint = fillPaint;
		}

		public void setColumnWidth(float columnWidth) {
			this.columnWidth = columnWidth;
		}

		public void setOffsetX(float x) {
			this.offsetX = x;
		}

		public void setOffsetY(float y) {
			this.offsetY = y;
		}

		public void setTextSize(float textSize) {
			this.textSize = textSize;
		}

		public void setRowHeight(float rowHeight) {
			this.rowHeight = rowHeight;
		}

	}

	/**
	 * The groups are non-static inner classes, so each instance needs an enclosing TextPreview.
	 * The constructor builds one of each group.
	 */
	public class Ime {

		/**
		 * left and top hold the negated ink bounds of the glyph at the searched shadow size.
		 */
		private float left;
		private float top;
		/**
		 * size is the grid row height, which both the border and text paints use.
		 */
		private float size;
		private Paint borderPaint;
		private Paint textPaint;
		private Paint shadowPaint;

		public Paint getBorderPaint() {
			return borderPaint;
		}

		public float getLeft() {
			return left;
		}

		public float getSize() {
			return size;
		}

		public Paint getTextPaint() {
			return textPaint;
		}

		public float getTop() {
			return top;
		}

		public Paint getShadowPaint() {
			return shadowPaint;
		}

		public void setMarginX(float marginX) {

		}

		public void setMarginY(float marginY) {

		}

		public void setBorderPaint(Paint borderPaint) {
			this.borderPaint = borderPaint;
		}

		public void setLeft(float left) {
			this.left = left;
		}

		public void setPaddingX(float paddingX) {

		}

		public void setPaddingY(float paddingY) {

		}

		public void setSize(float size) {
			this.size = size;
		}

		public void setTextPaint(Paint textPaint) {
			this.textPaint = textPaint;
		}

		public void setTop(float top) {
			this.top = top;
		}

		public void setShadowPaint(Paint shadowPaint) {
			this.shadowPaint = shadowPaint;
		}
	}

	public class Menu {

		private Paint itemPaint;
		private Paint titlePaint;
		/**
		 * titleSize is the fitted window size, and itemSize is 1.8 times it.
		 */
		private float titleSize;
		private float itemSize;

		public Paint getItemPaint() {
			return itemPaint;
		}

		public float getTitleSize() {
			return titleSize;
		}

		public float getItemSize() {
			return itemSize;
		}

		public Paint getTitlePaint() {
			return titlePaint;
		}

		public void setBaseSize(float baseSize) {

		}

		public void setItemPaint(Paint itemPaint) {
			this.itemPaint = itemPaint;
		}

		public void setMarginX(float menuOffsetX) {

		}

		public void setMarginY(float menuOffsetY) {

		}

		public void setTitleSize(float titleSize) {
			this.titleSize = titleSize;
		}

		public void setItemSize(float itemSize) {
			this.itemSize = itemSize;
		}

		public void setTitlePaint(Paint titlePaint) {
			this.titlePaint = titlePaint;
		}
	}

	public class Message {

		private Paint textPaint;
		private Paint shadowPaint;

		/**
		 * size equals the shadow paint's text size at construction.
		 */
		private float size;

		public float getSize() {
			return size;
		}

		public Paint getTextPaint() {
			return textPaint;
		}

		public Paint getShadowPaint() {
			return shadowPaint;
		}

		public void setSize(float size) {
			this.size = size;
		}

		public void setTextPaint(Paint textPaint) {
			this.textPaint = textPaint;
		}

		public void setShadowPaint(Paint shadowPaint) {
			this.shadowPaint = shadowPaint;
		}
	}

	public class Setting {

		/**
		 * tracking is measured at the label size, and labels, titles and plain text each have
		 * their own paint sized from baseSize.
		 */
		private float tracking;
		private float baseSize;
		private float titleSize;
		private float labelSize;
		private float lineHeight;
		private float spacingX;
		private float spacingY;
		private float titleOffsetX;
		private float titleOffsetY;
		private float labelOffsetX;
		private float labelOffsetY;
		private float underlineOffsetX;
		private float underlineOffsetY;
		private Paint textPaint;
		private Paint titlePaint;
		private Paint labelPaint;

		public float getBaseSize() {
			return baseSize;
		}

		public float getTitleOffsetX() {
			return titleOffsetX;
		}

		public float getTitleOffsetY() {
			return titleOffsetY;
		}

		public Paint getTitlePaint() {
			return titlePaint;
		}

		public float getLabelSize() {
			return labelSize;
		}

		public float getLineHeight() {
			return lineHeight;
		}

		public float getTitleSize() {
			return titleSize;
		}

		public float getLabelOffsetX() {
			return labelOffsetX;
		}

		public float getLabelOffsetY() {
			return labelOffsetY;
		}

		public Paint getLabelPaint() {
			return labelPaint;
		}

		public float getSpacingX() {
			return spacingX;
		}

		public float getSpacingY() {
			return spacingY;
		}

		public Paint getTextPaint() {
			return textPaint;
		}

		public float getTracking() {
			return tracking;
		}

		public float getUnderlineOffsetX() {
			return underlineOffsetX;
		}

		public float getUnderlineOffsetY() {
			return underlineOffsetY;
		}

		public void setBaseSize(float baseSize) {
			this.baseSize = baseSize;
		}

		public void setTitleOffsetX(float titleOffsetX) {
			this.titleOffsetX = titleOffsetX;
		}

		public void setTitleOffsetY(float titleOffsetY) {
			this.titleOffsetY = titleOffsetY;
		}

		public void setTitlePaint(Paint titlePaint) {
			this.titlePaint = titlePaint;
		}

		public void setLabelSize(float labelSize) {
			this.labelSize = labelSize;
		}

		public void setLineHeight(float lineHeight) {
			this.lineHeight = lineHeight;
		}

		public void setTitleSize(float titleSize) {
			this.titleSize = titleSize;
		}

		public void setLabelOffsetX(float labelOffsetX) {
			this.labelOffsetX = labelOffsetX;
		}

		public void setLabelOffsetY(float labelOffsetY) {
			this.labelOffsetY = labelOffsetY;
		}

		public void setLabelPaint(Paint labelPaint) {
			this.labelPaint = labelPaint;
		}

		public void setSpacingX(float spacingX) {
			this.spacingX = spacingX;
		}

		public void setSpacingY(float spacingY) {
			this.spacingY = spacingY;
		}

		public void setTextPaint(Paint textPaint) {
			this.textPaint = textPaint;
		}

		public void setTracking(float tracking) {
			this.tracking = tracking;
		}

		public void setUnderlineOffsetX(float underlineOffsetX) {
			this.underlineOffsetX = underlineOffsetX;
		}

		public void setUnderlineOffsetY(float underlineOffsetY) {
			this.underlineOffsetY = underlineOffsetY;
		}
	}
}
