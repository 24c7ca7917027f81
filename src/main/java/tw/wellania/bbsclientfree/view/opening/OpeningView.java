/*
 * Plays an opening animation from one tall asset image cut into stacked 480-row frames. The
 * constructor loads and scales the image and sizes the sequence. advance() is called on each timer
 * tick to step the frame or the fade. onDraw copies the current srcRect of the bitmap into the
 * full-screen rect with the current paint. Progress reaches SystemView through its shared
 * draw-flag list: index 1 shows this view, index 0 the desktop behind it, and index 2 the system
 * menu once the animation ends.
 */
package tw.wellania.bbsclientfree.view.opening;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.InputStream;
import java.util.StringTokenizer;

import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.system.SystemView;

public class OpeningView extends View {
	private boolean active = false;
	private Bitmap bitmap;
	private Paint paint;
	private Rect srcRect;
	private Rect dstRect;
	
	private MainView mainView;
	private SystemView systemView;
	
	private boolean running;
	private int elapsed = 0;
	private int loopIndex;
	private int loopCount;
	private int fadeStartIndex;
	/**
	 * Alpha for each fade step, from opaque down to fully transparent; its length adds that many
	 * steps after the last frame.
	 */
	private final int[] alphaList = new int[]{0xff, 0xcc, 0x99, 0x66, 0x33, 0x00};
	
	public OpeningView(MainView mainView, String defineString) {
		super(mainView.getActivity().getApplicationContext());
		
		this.mainView = mainView;
		this.systemView = mainView.getActivity().getSession().getSystemView();
		
		setActive(true);
		setWillNotDraw(false);
		setLeft(systemView.getLeft());
		setTop(systemView.getTop());
		setRight(systemView.getRight());
		setBottom(systemView.getBottom());
		setSrcRect(new Rect(0, 0, 800, 480));
		// The source window starts on the first 800x480 frame at the top of the image, and dstRect
		// covers the same bounds as systemView.
		setDstRect(new Rect(getLeft(), getTop(), getRight(), getBottom()));
				
		// opening image
		elapsed = 0;
		this.paint = new Paint();
	    paint.setAntiAlias(true);	   
	    paint.setDither(true);
	    paint.setFilterBitmap(true);
	    
	    try {
	    	// format: "fileName:scaledWidth:scaledHeight"
	    	StringTokenizer st = new StringTokenizer(defineString, ":");
	    	String fileName = st.nextToken();
	    	int scaledWidth = Integer.parseInt(st.nextToken());
	    	int scaledHeight = Integer.parseInt(st.nextToken());
	    	
	    	InputStream inputs = mainView.getActivity().getAssets().open(fileName);
    		Bitmap bm = BitmapFactory.decodeStream(inputs);
    		inputs.close();
    		this.bitmap = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);
    		
    		loopIndex = 0;
    		// fadeStartIndex counts whole 480-row frames, e.g. a scaled height of 1440 gives 3
    		// frames and loopCount 3 + 6 = 9 steps.
    		fadeStartIndex = scaledHeight / 480;
    		loopCount = fadeStartIndex + alphaList.length;
    		setRunning(true);
    			
    		//set opening view first frame
    		systemView.getListDrawFlag().set(1, new Boolean(true));
	    }
	    catch (Exception ex) {
	    	// On failure the message is stored on systemView, running stays false and the opening
	    	// draw flag is never raised.
	    	systemView.setErrorMsg("[Main.Opening.MainOpening]" +
	    			ex.getStackTrace()[0].getLineNumber() + ": " + 
	    			ex.getMessage());
	    }
	}

	public boolean isActive() {
		return active;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void advance() {
		// Steps at most once per 40 units of accumulated timer periods; elapsed restarts at zero,
		// then this call's period is added at the end.
		if (elapsed >= 40) {
        	elapsed = 0;
			
        	loopIndex++;
    		if (this.loopIndex < loopCount) {
    			
    			// With 3 frames, steps 1 and 2 slide the window to rows 480-960 and 960-1440;
    			// steps 3 to 8 hold the last frame and take alpha 0xff down to 0x00 from
    			// alphaList[step - 3].
    			if (loopIndex < fadeStartIndex) {    				
					srcRect.top = loopIndex * 480;
					srcRect.bottom = (loopIndex + 1) * 480;
    			}
    			else if (loopIndex < loopCount) {
    				srcRect.top = (fadeStartIndex - 1) * 480;
					srcRect.bottom = (fadeStartIndex) * 480;
					
					this.paint = new Paint();
				    paint.setAntiAlias(true);	   
				    paint.setDither(true);
				    paint.setFilterBitmap(true);
				        				    	
		    		paint.setAlpha(alphaList[loopIndex - fadeStartIndex]);
		    		
		    		//show desktop behind the fading last frame
					systemView.getListDrawFlag().set(0, new Boolean(true));
    			}
    		}
			else {
				//close opening view last frames
				setRunning(false);
								
				// At step 9 the animation stops: the opening layer is hidden, leaving the desktop
				// and the system menu raised.
				systemView.getListDrawFlag().set(1, new Boolean(false));
				systemView.getListDrawFlag().set(0, new Boolean(true));
				
				//show system menu view
				systemView.getListDrawFlag().set(2, new Boolean(true));
			}
		}

		elapsed += this.mainView.getActivity().getTimerPeriod();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Rect getDstRect() {
		return dstRect;
	}

	public int getLoopIndex() {
		return loopIndex;
	}

	public Paint getPaint() {
		return this.paint;
	}	
	
	public Rect getSrcRect() {
		return srcRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		// Draws only the srcRect part of the bitmap, stretched into dstRect, so both the current
		// frame and the fade alpha come from advance().
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);		
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setDstRect(Rect dstRect) {
		this.dstRect = dstRect;
	}
	
	public void setLoopIndex(int loopIndex) {
		this.loopIndex = loopIndex;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public void setSrcRect(Rect srcRect) {
		this.srcRect = srcRect;
	}
}
