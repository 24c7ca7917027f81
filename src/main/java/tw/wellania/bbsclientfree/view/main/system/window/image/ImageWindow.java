package tw.wellania.bbsclientfree.view.main.system.window.image;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.wellania.bbsclientfree.view.Engine;
import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;

/**
 * Layer 7: shows the image behind a link picked on the terminal, with a back and a download
 * button. The constructor takes the two button bitmaps the showing terminal window already loaded
 * (its back and check); the loader thread, which WindowPanel starts once the window reports itself
 * loaded, downloads the image.
 */
public class ImageWindow {
	private MainView mainView;
	private SystemView systemView;
	private String url;
	private Thread loader;
	private Bitmap backBitmap;
	private Bitmap downloadBitmap;
	private Rect backDstRect;
	private Rect downloadDstRect;
	private Paint backgroundPaint;
	private Paint bitmapPaint;

	// the downloaded file as it came and the picture decoded from it, both set by the loader thread
	private volatile byte[] data;
	private volatile Bitmap image;
	private volatile Rect imageDstRect;

	private volatile boolean active;
	private volatile boolean displaying;
	private volatile boolean loaded;

	public ImageWindow(MainView mainView, MainView.WindowData.WindowConfig windowConfig, String url) {
		this.mainView = mainView;
		systemView = mainView.getActivity().getSession().getSystemView();
		this.url = url;

		active = true;
		// The thread is only created here; it is started elsewhere, after isLoaded() is true.
		loader = new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});

		backgroundPaint = new Paint();
		backgroundPaint.setColor(0xff3c3c3c);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setFilterBitmap(true);

		// After an earlier error, the buttons stay null and loaded stays false, so this window
		// must not be drawn or touched.
		if (!systemView.isError()) {
			try {
				// The window showing the link has loaded both buttons from its config (back and
				// check); the back button sits in the bottom-left corner and the download button in
				// the bottom-right one, 20 from the edges.
				backBitmap = systemView.getCurrentWindow().getBack();
				// Values are in the 800 by 480 layout before scaling. A back bitmap 60 high puts
				// the button top at 400.
				backDstRect = new Rect(systemView.scaleX(20),
						systemView.scaleY(460 - backBitmap.getHeight()),
						systemView.scaleX(20 + backBitmap.getWidth()), systemView.scaleY(460));

				downloadBitmap = systemView.getCurrentWindow().getCheck();
				downloadDstRect = new Rect(systemView.scaleX(780 - downloadBitmap.getWidth()),
						systemView.scaleY(460 - downloadBitmap.getHeight()),
						systemView.scaleX(780), systemView.scaleY(460));
				loaded = true;
			} catch (Exception e) {
				// The message carries the line number of the frame where the exception arose.
				systemView.setErrorMsg("[Main.System.Window.ImageWindow]" +
						e.getStackTrace()[0].getLineNumber() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Runs on the loader thread: downloads the image and fits it into the screen, keeping its
	 * shape. Any failure (an HTTP error, no connection, data that is no image) leaves the window
	 * with its buttons only, so back still closes it.
	 */
	private void load() {
		// This is set at thread start, even if the download then fails.
		displaying = true;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The connect and read each give up after 10 seconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + connection.getResponseCode());

			InputStream ins = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count = ins.read(buffer); count != -1; count = ins.read(buffer)) {
				bytes.write(buffer, 0, count);
			}
			ins.close();

			byte[] file = bytes.toByteArray();
			Bitmap bm = BitmapFactory.decodeByteArray(file, 0, file.length);
			if (null == bm)
				throw new Exception("not an image");

			float screenWidth = systemView.scaleX(800);
			float screenHeight = systemView.scaleY(480);
			// The image fits the screen while keeping its shape. On an unscaled 800 by 480 screen,
			// a 1600 by 600 image gives ratio min(0.5, 0.8) = 0.5, so it shows as 800 by 300 at
			// top (480 - 300) / 2 = 90.
			float ratio = Math.min(screenWidth / bm.getWidth(), screenHeight / bm.getHeight());
			int width = (int) (bm.getWidth() * ratio);
			int height = (int) (bm.getHeight() * ratio);
			imageDstRect = new Rect((int) (screenWidth - width) / 2, (int) (screenHeight - height) / 2,
					(int) (screenWidth + width) / 2, (int) (screenHeight + height) / 2);
			// data and image are set only after decoding succeeds. data is what enables the
			// download button.
			data = file;
			image = bm;
		} catch (Exception e) {
			// Once back has closed the window, active is false and a failure shows no message.
			if (active) {
				showMessage("This image cannot be loaded", "無法載入圖片", 1);
			}
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Writes the downloaded file unchanged into the device's pictures folder, named after the last
	 * part of the link.
	 */
	private void save() {
		try {
			// The name is the last path segment, or "image" when there is none. An existing file
			// with that name is overwritten.
			String name = Uri.parse(url).getLastPathSegment();
			if (null == name || name.length() == 0) {
				name = "image";
			}
			File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			folder.mkdirs();
			File file = new File(folder, name);

			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			// The scan makes the new file visible to media apps.
			MediaScannerConnection.scanFile(mainView.getActivity().getApplicationContext(),
					new String[] { file.getAbsolutePath() }, null, null);
			showMessage("The image is saved", "圖片已儲存", 0);
		} catch (Exception e) {
			showMessage("This image cannot be saved", "無法儲存圖片", 1);
		}
	}

	/**
	 * A two-second message in the menu language; other language codes show nothing.
	 */
	private void showMessage(String english, String chinese, int kind) {
		String language = systemView.getSystemMenu().getMenuConfig().language;
		// Language "0" is English and "1" is Chinese.
		if (language.equals("0")) {
			systemView.getSystemMessage().show(english, kind, 2);
		} else if (language.equals("1")) {
			systemView.getSystemMessage().show(chinese, kind, 2);
		}
	}

	public void draw(Canvas canvas) {
		canvas.drawRect(0.0F, 0.0F, systemView.scaleX(800), systemView.scaleY(480), backgroundPaint);

		Bitmap shown = image;
		if (null != shown) {
			canvas.drawBitmap(shown, null, imageDstRect, bitmapPaint);
		}
		// The buttons are drawn without a null check, so draw needs isLoaded() to be true.
		canvas.drawBitmap(backBitmap, null, backDstRect, bitmapPaint);
		canvas.drawBitmap(downloadBitmap, null, downloadDstRect, bitmapPaint);

		// The message layer (6) lies under this one, so its messages are drawn again on top.
		if (systemView.getSystemMessage().isActive()) {
			systemView.getSystemMessage().draw(canvas);
		}
	}

	/**
	 * Takes every touch while the window is shown. A release on the back button closes the window
	 * and gives the touches back to the terminal (slot 3); a press on the download button saves the
	 * image, or first asks for the storage permission (Engine replays the press when it is granted,
	 * and a release on back when it is denied).
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Back acts on release and download on press.
		if (event.getAction() == MotionEvent.ACTION_UP && backDstRect.contains(x, y)) {
			systemView.getListTouchFlag().set(7, new Boolean(false));
			systemView.getListDrawFlag().set(7, new Boolean(false));
			// Touch slot 7 is switched off and slot 3 on, so the next touches go to the terminal.
			systemView.getListTouchFlag().set(3, new Boolean(true));
			setActive(false);
			displaying = false;
			systemView.getCurrentWindow().setWindowImage(null);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN && downloadDstRect.contains(x, y)
				&& null != data) {
			Engine activity = mainView.getActivity();
			// Before Android 6 the permission is granted at install time.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				save();
			} else {
				// The request returns at once; the grant or denial arrives later on the activity,
				// not here.
				activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
		}
		// Every touch counts as handled while this window takes touches.
		return true;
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
	public Thread getLoader() {
		return loader;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * True from the start of the loader thread until back closes the window.
	 */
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
