/*
 * Draws an on-screen Japanese kana keypad for a terminal client and turns its touches into
 * composed text, terminal key sequences, or edits to a settings dialog's text fields. The
 * constructor loads keypad bitmaps described as "path:width:height", parses the key layout string
 * into rows of KeyButton, and installs a touch listener that only queues TouchInfo copies. Each
 * onDraw call takes the oldest queued event, hit-tests it against the candidate bar and the key
 * rows, records pressed keys and calls handleButton, then draws the keypad, pressed highlights,
 * composition text and kanji candidates. handleButton and onDraw share mutable state: the
 * composition buffer, the reading keys, the candidate string, the mode flags and the modifier
 * booleans. handleButton either writes bytes to the current window's client stream or edits the
 * active WindowSetting buffer.
 */
package tw.wellania.bbsclientfree.view.browse;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import common.graphics.image.color.filter.util.ColorFilterHelper;
import tw.wellania.bbsclientfree.view.MainView;
import tw.wellania.bbsclientfree.view.MainView.WindowData.ImeConfig.KanaConfig;
import tw.wellania.bbsclientfree.view.system.SystemView;
import tw.wellania.bbsclientfree.view.browse.ImeView.KeyButton;
import tw.wellania.bbsclientfree.view.browse.ImeView.TouchInfo;
import tw.wellania.bbsclientfree.view.main.system.message.SystemMessage;
import tw.wellania.bbsclientfree.view.main.system.table.SystemTable.KanaTable;
import tw.wellania.bbsclientfree.view.terminal.TerminalView;
import tw.wellania.bbsclientfree.view.main.system.window.setting.WindowSetting;

/**
 * A View whose input is handled inside onDraw. The listener only queues events, and onDraw
 * consumes one event per call, so presses, releases and the key-repeat counter advance only as
 * often as the view is redrawn.
 */
public class KanaKeyboardView extends View
{
	/**
	 * Prepended to every error message passed to screen.setErrorMsg, followed by the line number
	 * from the first stack frame of the caught exception and the exception message.
	 */
	private String errorPrefix="[Main.System.IME.Kana]";
	private MainView host;
	private SystemView screen;
	private SystemMessage systemMessage;
	private ImeView systemIME;
	private KanaConfig kanaConfig;
	private KanaTable kanaTable;
	/**
	 * Both paints are taken from the IME text object rather than created here, so the color filter
	 * that onDraw sets on imagePaint also applies wherever else that border paint is used.
	 */
	private Paint textPaint;
	private Paint imagePaint;
	/**
	 * Queue of copied touch events: the touch listener appends, and onDraw reads index 0 and
	 * removes it at the end of the same call.
	 */
	private List<TouchInfo> motionEvents;
	/**
	 * Source rectangles (in keypad image units) and destination rectangles (in screen pixels)
	 * added by handleButton when addSrcDstRects is true. onDraw reads them by the same index as
	 * pressButtons, so the three lists are expected to stay the same length and in the same order.
	 */
	private List<Rect> pressSrcRects;
	private List<Rect> pressDstRects;
	/**
	 * Number of each pressed key, appended next to every button added to pressButtons.
	 */
	private List<Integer> pressNos;
	/**
	 * Copies of the keys currently held down. Each copy carries its own focus flag, repeat state
	 * and delay counter, so several fingers can hold keys at once.
	 */
	private List<KeyButton> pressButtons;
	/**
	 * Set to the same list objects as the press lists on every onDraw that handles an event; they
	 * are references, not snapshots.
	 */
	private List<Rect> drawSrcRects;
	private List<Rect> drawDstRects;
	private List<KeyButton> drawButtons;
	/**
	 * Copies of every layout key whose type is 'x'. Touches over their rectangles are passed back
	 * unconsumed by the touch listener.
	 */
	private List<KeyButton> extraButtons;
	/**
	 * Reading keys typed in kana-kanji mode. Their stored values, concatenated in order, form the
	 * reading that is looked up in mapUserDefined and kanaTable.
	 */
	private List<KeyButton> bufferKanjiList;
	/**
	 * Candidates for the current reading, one code point per candidate, shown seven to a row. The
	 * candidate at position p is in row p/7 and column p%7.
	 */
	private StringBuilder bufferKanaKanji;
	/**
	 * Composed text not yet committed. Enter sends it to the terminal or splices it into a
	 * settings field. It is also cut short during drawing when it would run past the kanji bar.
	 */
	private StringBuilder bufferKana;
	/**
	 * Index of the first candidate row on screen. Page up and page down change it by one row of
	 * seven candidates.
	 */
	private int bufferKanaKanjiIndex;
	/**
	 * Learned readings mapped to reordered candidate strings. Lookups check it before kanaTable,
	 * so a chosen candidate is offered first the next time the same reading is typed.
	 */
	private Map<String, String> mapUserDefined;
	/**
	 * Composition mode: 3 is normal kana entry and 4 is kana-kanji entry with candidate lookup, as
	 * the code's own comments label them.
	 */
	private int flagKanaKanji;
	/**
	 * Script used for text keys: 5 hiragana, 6 katakana, 7 half-width katakana. The toggle key
	 * cycles it 5, 6, 7, 5.
	 */
	private int flagHiraKataKataHalf;
	/**
	 * Modifier states. They are set when the key is pressed or while a pressed copy remains in
	 * pressButtons, and cleared when that key is lifted or a pointer slides off it.
	 */
	private boolean ctrl;
	private boolean shift;
	private boolean altLeft;
	private boolean altRight;
	/**
	 * True while the candidate area is expanded to a seven-row grid. While it is set, a touch-down
	 * only acts on the candidate controls.
	 */
	private boolean spread;
	/**
	 * When true, the composition text is drawn with a trailing marker glyph, and room for that
	 * glyph is reserved when the text is cut to fit.
	 */
	private boolean curDraw;
	/**
	 * Set when a candidate is picked in the expanded grid. The next release then closes the grid
	 * and returns to normal mode.
	 */
	private boolean userDefinedAdded;
	/**
	 * Base keypad image (unshifted hiragana). Its configured width and height also set the unit
	 * and margin sizes used by every hit test.
	 */
	private Bitmap normalBitmap;
	private Rect normalDstRect;
	private Bitmap kanjiBitmap;
	private Bitmap kanjiSpreadBitmap;
	private Bitmap cursorBitmap;
	private Bitmap hiraganaPressBitmap;
	private Bitmap shiftHiraganaBitmap;
	private Bitmap shiftHiraganaPressBitmap;
	private Bitmap katakanaBitmap;
	private Bitmap katakanaPressBitmap;
	private Bitmap shiftKatakanaBitmap;
	private Bitmap shiftKatakanaPressBitmap;
	private Bitmap halfKatakanaBitmap;
	private Bitmap halfKatakanaPressBitmap;
	private Bitmap shiftHalfKatakanaBitmap;
	private Bitmap shiftHalfKatakanaPressBitmap;
	private List<List<KeyButton>> keyRows;
	/**
	 * Used only while the constructor reads the user-defined file; it is closed at the end of a
	 * successful read.
	 */
	private BufferedReader reader;
	/**
	 * Key/value pairs read from the user-defined asset file, one per "key=value" line.
	 */
	private List<Pair<String, String>> userDefinedPairs;
	/**
	 * Keypad geometry in the 800 by 220 design space: alignX and alignY are the margins, unitX and
	 * unitY the size of one key unit, all scaled from the loaded keypad image size.
	 */
	private float alignX;
	private float alignY;
	private float unitX;
	private float unitY;
	/**
	 * Screen rectangle of the one-row kanji bar directly above the keypad. It is the reference for
	 * candidate hit tests and for where composition text is placed.
	 */
	private Rect kanjiDstRect;
	/**
	 * Same top as kanjiDstRect but three and a half bars tall, for the seven-row expanded
	 * candidate grid.
	 */
	private Rect kanjiSpreadDstRect;
	/**
	 * Screen rectangle for the cursor image drawn behind the composition text in normal mode. Its
	 * bottom is shared with the kanji bar.
	 */
	private Rect cursorDstRect;
	
		

	/**
	 * Builds all state in a fixed order: shared references, default modes, bitmaps, the key
	 * layout, extra keys, the user-defined table, then the touch listener. The listener needs
	 * keyRows with at least five rows, and the fifth row needs at least six keys, because it reads
	 * keyRows.get(4).get(3) and get(5) on every touch.
	 */
	public KanaKeyboardView(MainView host, KanaConfig config)
	{
		// The View is built on the application context, so getContext() later returns that
		// context, and the SharedPreferences calls below use it.
		super(host.getActivity().getApplicationContext());
		
		this.host=host;
		screen=host.getActivity().getSession().getSystemView();
		systemMessage=screen.getSystemMessage();
		systemIME=screen.getSystemIME();
		kanaConfig=config;
		kanaTable=screen.getSystemTable().getKanaTable();

		textPaint=systemIME.getImeText().getTextPaint();
		imagePaint=systemIME.getImeText().getBorderPaint();
		motionEvents=new ArrayList<TouchInfo>();
		pressSrcRects=new ArrayList<Rect>();
		pressDstRects=new ArrayList<Rect>();
		pressNos=new ArrayList<Integer>();
		pressButtons=new ArrayList<KeyButton>();
		drawSrcRects=new ArrayList<Rect>();
		drawDstRects=new ArrayList<Rect>();
		drawButtons=new ArrayList<KeyButton>();
		extraButtons=new ArrayList<KeyButton>();
		
		bufferKanjiList=new ArrayList<KeyButton>();
		bufferKanaKanji=new StringBuilder();
		bufferKana=new StringBuilder();
		bufferKanaKanjiIndex=0;
		mapUserDefined=new HashMap<String, String>();
		// Starts in normal composition mode with hiragana, matching the base keypad image drawn
		// when shift is off.
		flagKanaKanji=3;		
		flagHiraKataKataHalf=5;
		ctrl=false;
		shift=false;
		altLeft=false;
		altRight=false;
		spread=false;
		curDraw=false;
				
		userDefinedAdded=false;
		
	
		//Load keypad
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
				
				// Each image setting is "path:width:height". A missing token raises
				// NoSuchElementException and a non-integer size raises NumberFormatException, and
				// the catch below records either one.
				setting=config.normalImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				// The asset is decoded and then resized to the configured width and height with
				// filtering. The scaled size, not the file's own size, is what the geometry below
				// is computed from.
				normalBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
				// The keypad occupies the screen width and extends scaleY(220) down from the
				// screen's bottom coordinate.
				normalDstRect=new Rect(screen.getLeft(), screen.getBottom(), screen.getRight(), screen.getBottom()+screen.scaleY(220));				
				// Worked example: for an 800 by 220 keypad image, alignX = alignY = 10 and unitX =
				// unitY = 80, so key units match the design space. For a 400 by 110 image, alignX
				// becomes 20 and unitX 160.
				float ratioY=220/(float) height;
				alignY=10*(220/(float) height);
				alignX=10*(800/(float) width);
				unitY=80*(220/(float) height);
				unitX=80*(800/(float) width);
				
				setting=config.kanjiImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				kanjiBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
				//Kanji bar height measured in keypad units
				float kanjiHeight=height*ratioY;
				// The bar's height is the kanji image height converted by ratioY and then scaled,
				// and it ends exactly where y = bottom - scaleY(220).
				kanjiDstRect=new Rect(screen.getLeft(), screen.getBottom()-screen.scaleY(220)-screen.scaleY(kanjiHeight), screen.getRight(), screen.getBottom()-screen.scaleY(220));
				
				setting=config.kanjiSpreadImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				kanjiSpreadBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
				// The expanded grid's height is scaleY(kanjiHeight)*7/2 in integer arithmetic. For
				// example, a 40-pixel bar gives 140 pixels, room for seven rows spaced half a bar
				// apart.
				kanjiSpreadDstRect=new Rect(screen.getLeft(), screen.getBottom()-screen.scaleY(220)-screen.scaleY(kanjiHeight), screen.getRight(), screen.getBottom()-screen.scaleY(220)-screen.scaleY(kanjiHeight)+screen.scaleY(kanjiHeight)*7/2);				
				
				setting=config.cursorImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				cursorBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
				// The cursor image height goes through the same ratioY conversion as the kanji
				// bar, so both rectangles share a bottom edge.
				cursorDstRect=new Rect(screen.getLeft(), screen.getBottom()-screen.scaleY(220)-screen.scaleY(height*ratioY), screen.getRight(), screen.getBottom()-screen.scaleY(220));
			}
			catch(Exception e)
			{
				// Records the failure instead of throwing. Every later block checks
				// screen.isError() before it runs, so after the first failure the remaining
				// bitmaps stay null.
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load hiragana pressed image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.hiraganaPressImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				// This pressed-key image is also drawn, clipped, for modifier keys, for the toggle
				// key, and for the mode key in kana-kanji mode, whatever the current script.
				hiraganaPressBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load shift hiragana image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.shiftHiraganaImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				// Used as the base keypad image when shift is held and the script flag is 5.
				shiftHiraganaBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load shift hiragana pressed image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.shiftHiraganaPressImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				shiftHiraganaPressBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load katakana image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.katakanaImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				// Base keypad image for script flag 6 when shift is not held.
				katakanaBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load katakana pressed image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.katakanaPressImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				katakanaPressBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load shift katakana image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.shiftKatakanaImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				shiftKatakanaBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load shift katakana pressed image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.shiftKatakanaPressImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				shiftKatakanaPressBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load half katakana image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.halfKatakanaImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				// Base keypad image for script flag 7 without shift. Each script has a plain,
				// shifted, pressed and shifted-pressed image.
				halfKatakanaBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load half katakana pressed image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.halfKatakanaPressImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				halfKatakanaPressBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load shift half katakana image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.shiftHalfKatakanaImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				shiftHalfKatakanaBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Load shift half katakana pressed image
		if(!screen.isError())
		{
			try
			{
				String setting;
				StringTokenizer st;
				String image;
				int width;
				int height;
								
				setting=config.shiftHalfKatakanaPressImage;
				st=new StringTokenizer(setting, ":");
				image=st.nextToken();
				width=Integer.parseInt(st.nextToken());
				height=Integer.parseInt(st.nextToken());
				shiftHalfKatakanaPressBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeStream(host.getActivity().getAssets().open(image)), width, height, true);
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		
		
		//Create keypad
		if(!screen.isError())
		{
			try
			{
				// keyRows.get(r) holds the keys whose integer row is r, in the order they appear
				// in the layout string.
				keyRows=new ArrayList<List<KeyButton>>();

				// Grammar of one key: type characters, then ':' and seven text fields
				// (alphanumeric, key, shift, key2, shift2, key3, shift3), then ':' row ':' column
				// ':' width, ended by '-'. For example "t:a:b:c:d:e:f:g:1:0.5:1-" gives type 't',
				// key "b", shift "c", row 1, column 0.5 and width 1.
				String layout=kanaConfig.keyLayout;
				
				// state is the index of the field being read: 0 type, 1 to 7 the text fields, 8
				// row, 9 column, 10 width, and 11 means a whole key has been read.
				int state=0;
				// '@' is the type used when no type character appears before the first ':'. The
				// same marker, as a field value, later means a key has no character for that case.
				char type='@';
				int no=1;
				float xpos=0;
				float ypos=0;
				float widthF=0;
				boolean decimal=false;
				float decimalUnit=0.1f;
				StringBuilder alphanumericKeyBuffer=null;
				StringBuilder keyBuffer=null;
				StringBuilder shiftBuffer=null;
				StringBuilder key2Buffer=null;
				StringBuilder shift2Buffer=null;
				StringBuilder key3Buffer=null;
				StringBuilder shift3Buffer=null;
				for(int i=0;i<layout.length();i++)
				{
					if(state==0)
					{
						// Each non-colon character before the first ':' overwrites type, so
						// separators such as line breaks after the previous '-' are ignored and
						// only the last character counts.
						if(layout.charAt(i)==':')
						{
							state++;
							// The field buffers are created new for each key here, so the nulling
							// at the end of a key never leaves a buffer unset when the next key
							// starts.
							alphanumericKeyBuffer=new StringBuilder();
							keyBuffer=new StringBuilder();
							shiftBuffer=new StringBuilder();
							key2Buffer=new StringBuilder();
							shift2Buffer=new StringBuilder();
							key3Buffer=new StringBuilder();
							shift3Buffer=new StringBuilder();
						}
						else
						{
							type=layout.charAt(i);
						}
					}
					else if(state==1)
					{
						if(layout.charAt(i)==':')
						{
							state++;
						}
						else
						{
							alphanumericKeyBuffer.append(layout.charAt(i));
						}
					}
					else if(state==2)
					{
						if(layout.charAt(i)==':')
						{
							state++;
						}
						else
						{
							keyBuffer.append(layout.charAt(i));
						}
					}
					else if(state==3)
					{
						// In the three shift fields, a ':' with ':' on both sides is kept as text,
						// so ":::" encodes a shift value of a single colon.
						if(layout.charAt(i)==':' && layout.charAt(i-1)==':' && layout.charAt(i+1)==':')
						{
							shiftBuffer.append(layout.charAt(i));
						}
						else if(layout.charAt(i)!=':')
						{
							shiftBuffer.append(layout.charAt(i));
						}
						else
						{
							state++;
						}
					}
					else if(state==4)
					{
						if(layout.charAt(i)==':')
						{
							state++;
						}
						else
						{
							key2Buffer.append(layout.charAt(i));
						}
					}
					else if(state==5)
					{
						if(layout.charAt(i)==':' && layout.charAt(i-1)==':' && layout.charAt(i+1)==':')
						{
							shift2Buffer.append(layout.charAt(i));
						}
						else if(layout.charAt(i)!=':')
						{
							shift2Buffer.append(layout.charAt(i));
						}
						else
						{
							state++;
						}
					}
					else if(state==6)
					{
						if(layout.charAt(i)==':')
						{
							state++;
						}
						else
						{
							key3Buffer.append(layout.charAt(i));
						}
					}
					else if(state==7)
					{
						if(layout.charAt(i)==':' && layout.charAt(i-1)==':' && layout.charAt(i+1)==':')
						{
							shift3Buffer.append(layout.charAt(i));
						}
						else if(layout.charAt(i)!=':')
						{
							shift3Buffer.append(layout.charAt(i));
						}
						else
						{
							state++;
						}
					}
					else if(state==8)
					{
						// The row is parsed as a decimal number by hand. For "12.25": 1, then 12,
						// then '.', then 12 + 2*0.1, then + 5*0.01 = 12.25.
						if(layout.charAt(i)==':')
						{
							state++;
							decimal=false;
							decimalUnit=0.1f;
						}
						else
						{
							if(layout.charAt(i)=='.')
							{
								decimal=true;
								decimalUnit=0.1f;
							}
							else
							{
								if(!decimal)
								{
									ypos=ypos*10+(layout.charAt(i)-'0');
								}
								else
								{
									ypos=ypos+(layout.charAt(i)-'0')*decimalUnit;
									decimalUnit=decimalUnit/10f;
								}
							}
						}
					}
					else if(state==9)
					{
						if(layout.charAt(i)==':')
						{
							state++;
							decimal=false;
							decimalUnit=0.1f;
						}
						else
						{
							if(layout.charAt(i)=='.')
							{
								decimal=true;
								decimalUnit=0.1f;
							}
							else
							{
								if(!decimal)
								{
									xpos=xpos*10+(layout.charAt(i)-'0');
								}
								else
								{
									xpos=xpos+(layout.charAt(i)-'0')*decimalUnit;
									decimalUnit=decimalUnit/10f;
								}
							}
						}
					}
					else if(state==10)
					{
						// The width field ends at '-' rather than ':'. Any ':' inside it is
						// skipped, and the same hand-written decimal parsing is used.
						if(layout.charAt(i)=='-')
						{
							state++;
							decimal=false;
							decimalUnit=0.1f;							
						}
						else
						{
							if(layout.charAt(i)==':')
							{
								continue;
							}
							if(layout.charAt(i)=='.')
							{
								decimal=true;
								decimalUnit=0.1f;
							}
							else
							{
								if(!decimal)
								{
									widthF=widthF*10+(layout.charAt(i)-'0');
								}
								else
								{
									widthF=widthF+(layout.charAt(i)-'0')*decimalUnit;
									decimalUnit=decimalUnit/10f;
								}
							}
						}
					}
					
					
					
					// Checked after the field handlers in the same iteration, so the key is built
					// on the very '-' that ends it.
					if(state==11)
					{
						String alphanumericKey=alphanumericKeyBuffer.toString();
						String key=keyBuffer.toString();
						String shift=shiftBuffer.toString();
						String key2=key2Buffer.toString();
						String shift2=shift2Buffer.toString();
						String key3=key3Buffer.toString();
						String shift3=shift3Buffer.toString();
						// KeyButton is an inner class of the IME view, created here with the
						// global unit and margin sizes so each key can place itself in screen
						// space.
						KeyButton button=systemIME. new KeyButton(host, no, type, alphanumericKey, key, shift, key2, shift2, key3, shift3, xpos, ypos, widthF, unitX, alignX, unitY, alignY);
						
						// Adds empty rows until the row index exists. For example, a key with row
						// 3 while keyRows has size 1 adds rows 1, 2 and 3.
						while(keyRows.size()<=ypos)
						{
							keyRows.add(new ArrayList<KeyButton>());
						}
						// Adding 0.1 before truncating keeps a row such as 2.9999 from a float sum
						// landing in row 2 instead of 3.
						keyRows.get((int) (ypos+0.1f)).add(button);
						
						// All per-key fields go back to their defaults and the key number
						// increments, so keys are numbered 1, 2, 3 in layout order.
						state=0;
						no++;
						type='@';
						xpos=0;
						ypos=0;
						widthF=0;
						keyBuffer=null;
						shiftBuffer=null;
						key2Buffer=null;
						shift2Buffer=null;
						key3Buffer=null;
						shift3Buffer=null;
					}
				}
			}
			catch(Exception e)
			{
				screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
			}
		}
		
		

		// keyRows stays null if the layout block did not run, which this check allows for.
		if(keyRows!=null && keyRows.size()>0)
		{
			for(int i=0;i<keyRows.size();i++)
			{
				List<KeyButton> row=keyRows.get(i);
				for(int j=0;j<row.size();j++)
				{
					KeyButton button=row.get(j);
					if(button.getType()=='x')
					{
						// The 'x' keys are stored as copies; only their position and width are
						// read from this list, by the touch listener.
						extraButtons.add(systemIME. new KeyButton(button));
					}
				}
			}
		}
		
		
		//Read user defined table
		try{
			// Read even if an earlier step recorded an error. Any failure here, such as a missing
			// file, is recorded the same way and leaves the remaining lines unread.
			InputStream fin=host.getActivity().getAssets().open(config.userDefinedFile);
			reader=new BufferedReader(new InputStreamReader(fin));			
			userDefinedPairs=new ArrayList<Pair<String,String>>();
			String line;
			while((line=reader.readLine())!=null)
			{
				// An empty line ends the table; lines after it are never read.
				if(line.length()==0)
				{
					break;
				}
				// Each line is split at '=' into exactly the first two tokens. A line with no
				// value makes nextToken throw, which ends the read through the catch.
				StringTokenizer st=new StringTokenizer(line, "=");
				String key=st.nextToken();
				String value=st.nextToken();
				userDefinedPairs.add(new Pair<String, String>(key, value));
			}
			reader.close();
		}catch(Exception e){screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());}
			
		
		
		// The listener does no key handling itself. It only decides whether to consume an event
		// and queues a copy for onDraw.
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Coordinates come from the pointer that caused this action, so a second finger's
				// down or up is tested at its own position.
				int actionIndex=event.getActionIndex();
				float y=event.getY(actionIndex);
				float x=event.getX(actionIndex);
				
				//Let move events over these keys and the extra keys pass through
				KeyButton button=keyRows.get(4).get(3);
				// Hit test used throughout: x must fall in [scaleX(alignX+unitX*xpos),
				// scaleX(alignX+unitX*(xpos+width))) and y in [scaleY(alignY+260+unitY*ypos), the
				// same plus one unit). With alignX 10, unitX 80, xpos 3 and width 1.5, the design
				// span is 250 to 370.
				if(x>=screen.scaleX(alignX+unitX*button.getXpos()) && (x<screen.scaleX(alignX+unitX*(button.getXpos()+button.getWidthF())))){
					if(y>=screen.scaleY(alignY+260+unitY*button.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(button.getYpos()+1)))){
						// Returning false leaves the event unconsumed by this listener, so a drag
						// over this key is not queued and onDraw never sees it.
						if(event.getAction()==MotionEvent.ACTION_MOVE){
							return false;
						}
					}
				}
				button=keyRows.get(4).get(5);
				if(x>=screen.scaleX(alignX+unitX*button.getXpos()) && (x<screen.scaleX(alignX+unitX*(button.getXpos()+button.getWidthF())))){
					if(y>=screen.scaleY(alignY+260+unitY*button.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(button.getYpos()+1)))){
						if(event.getAction()==MotionEvent.ACTION_MOVE){
							return false;
						}
					}
				}
				// For 'x' keys every action, not only moves, is passed through unconsumed.
				for(int i=0;i<extraButtons.size();i++)
				{
					button=extraButtons.get(i);
					if(x>=screen.scaleX(alignX+unitX*button.getXpos()) && (x<screen.scaleX(alignX+unitX*(button.getXpos()+button.getWidthF())))){
						if(y>=screen.scaleY(alignY+260+unitY*button.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(button.getYpos()+1)))){
							return false;
						}
					}
				}
				
				//Let events other than down over the kanji candidates pass through
				if(bufferKanjiList.size()>0){
					// The candidate area spans columns 9 to 16 and is seven unit rows tall in the
					// expanded grid, or one row otherwise, measured down from the kanji bar's top.
					if(spread){
						if(x>=screen.scaleX(alignX+unitX*9) && (x<screen.scaleX(alignX+unitX*16)))
						{
							if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY*7)))
							{
								if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getActionMasked()!=MotionEvent.ACTION_POINTER_DOWN){
									return false;
								}
							}
						}
					}else{
						if(x>=screen.scaleX(alignX+unitX*9) && (x<screen.scaleX(alignX+unitX*16)))
						{
							if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
							{
								if(event.getAction()!=MotionEvent.ACTION_DOWN && event.getActionMasked()!=MotionEvent.ACTION_POINTER_DOWN){
									return false;
								}
							}
						}
					}
				}
				
				// Any event not passed through above is copied and queued, and returning true
				// consumes it so later events for the gesture keep arriving here.
				motionEvents.add(systemIME. new TouchInfo(event));
				return true;
			}
		});
	}
	
	
	
	public float getAlignX()
	{
		return alignX;
	}

	public float getAlignY()
	{
		return alignY;
	}

	/**
	 * Returns the live builder. handleButton and onDraw often replace bufferKana with a new
	 * StringBuilder, so a reference kept from an earlier call can stop reflecting the current
	 * composition.
	 */
	public StringBuilder getBufferKana()
	{
		return bufferKana;
	}

	/**
	 * Live candidate builder. Lookups assign a new builder rather than editing this one, so
	 * callers should fetch it again after each key press.
	 */
	public StringBuilder getBufferKanaKanji()
	{
		return bufferKanaKanji;
	}

	public int getBufferKanaKanjiIndex()
	{
		return bufferKanaKanjiIndex;
	}

	/**
	 * Returns the live reading-key list, which onDraw clears after a candidate is chosen and
	 * handleButton shortens on backspace.
	 */
	public List<KeyButton> getBufferKanji()
	{
		return bufferKanjiList;
	}

	public int getFlagHiraKataKataHalf()
	{
		return flagHiraKataKataHalf;
	}

	public int getFlagKanaKanji()
	{
		return flagKanaKanji;
	}

	public KanaConfig getKanaConfig()
	{
		return kanaConfig;
	}

	public KanaTable getKanaTable()
	{
		return kanaTable;
	}

	public Rect getKanjiDstRect()
	{
		return kanjiDstRect;
	}

	public Rect getKanjiSpreadDstRect()
	{
		return kanjiSpreadDstRect;
	}

	/**
	 * Returns the queue itself, so anything a caller adds here is processed by onDraw like a real
	 * touch.
	 */
	public List<TouchInfo> getListMotionEvent()
	{
		return motionEvents;
	}

	public List<KeyButton> getListPressButton()
	{
		return pressButtons;
	}

	public List<Rect> getListPressDstRect()
	{
		return pressDstRects;
	}

	public List<Integer> getListPressNo()
	{
		return pressNos;
	}

	public List<Rect> getListPressSrcRect()
	{
		return pressSrcRects;
	}

	public Map<String, String> getMapUserDefined()
	{
		return mapUserDefined;
	}

	public Rect getNormalDstRect()
	{
		return normalDstRect;
	}

	public SystemMessage getSystemMessage()
	{
		return systemMessage;
	}

	public float getUnitX()
	{
		return unitX;
	}

	public float getUnitY()
	{
		return unitY;
	}
	
	/**
	 * Reads every entry of the preferences file named in the config. Mode 0 is
	 * Context.MODE_PRIVATE, and the map returned is whatever getAll yields for that file.
	 */
	public Map<String, ?> getUserDefinedTable()
	{
		SharedPreferences preference=getContext().getSharedPreferences(kanaConfig.preferenceName, 0);
		return preference.getAll();
	}
	
	public boolean isCurDraw()
	{
		return curDraw;
	}
	
	/**
	 * Writes each entry as a string, so every value in the table must be a String or the cast
	 * throws ClassCastException. Entries already stored but absent from the table are left as they
	 * are. commit writes synchronously.
	 */
	public void saveUserDefinedTable(Map<String, ?> table)
	{
		SharedPreferences preference=getContext().getSharedPreferences(kanaConfig.preferenceName, 0);
		SharedPreferences.Editor editor=preference.edit();
		for(Map.Entry<String, ?> entry : table.entrySet())
		{
			editor.putString(entry.getKey(), (String) entry.getValue());	
		}
		editor.commit();
	}
	
	/**
	 * Applies one key press. When addSrcDstRects is true, it records the key's source rectangle in
	 * the 800x220 image and its destination rectangle on screen, for drawing the pressed state.
	 * When runAction is true, it runs the key's action. Held-key repeat calls this with
	 * false, true, so no extra rectangles are added.
	 */
	public void handleButton(KeyButton keyButton, boolean addSrcDstRects, boolean runAction)
	{
        if(addSrcDstRects)
        {
			float y=keyButton.getYpos();
			float x=keyButton.getXpos();
			float widthF=keyButton.getWidthF();
			// Source rectangle in keypad image units: a key at column 2, row 1, width 1 gives
			// (170, 90, 250, 170), that is x*80+10 to (x+width)*80+10 across and y*80+10 to
			// (y+1)*80+10 down.
			Rect srcRect=new Rect((int) (x*80+10), (int) (y*80+10), (int) ((x+widthF)*80+10), (int) ((y+1)*80+10));
			// The destination uses the same formula as the touch hit tests, so the highlight
			// covers exactly the area that registers the key.
			Rect dstRect=new Rect(screen.scaleX(alignX+unitX*x), screen.scaleY(alignY+260+unitY*y), screen.scaleX(alignX+unitX*(x+widthF)), screen.scaleY(alignY+260+unitY*(y+1)));
			pressSrcRects.add(srcRect);
			pressDstRects.add(dstRect);
        }
        
        if(runAction)
        {
			TerminalView currentWindow=screen.getCurrentWindow();
			// With no current window there is nothing to send to or edit, so the key press is
			// dropped after its rectangles are recorded.
			if(currentWindow==null)
			{
				return;
			}
			// This branch drives the terminal directly; it runs when the window has no setting
			// dialog or the dialog is not active. The else branch edits the dialog's field
			// instead.
			if(currentWindow.getWindowSetting()==null || !currentWindow.getWindowSetting().isActive())
			{
				// Key actions only reach the terminal while the window's state is 1; in any other
				// state the press is ignored.
				if(currentWindow.getState()!=1)
				{
					return;
				}

				// Type 't' keys produce text. Their output depends on shift and the script flag,
				// choosing key, key2 or key3, or shift, shift2 or shift3 for scripts 5, 6 and 7.
				if(keyButton.getType()=='t')
				{
					try
					{
						// Normal mode appends the character straight to the composition buffer and
						// also records it as the key's value, which is what a later candidate
						// lookup reads from the key.
						if(flagKanaKanji==3)//NORMAL
						{
							if(shift)
							{
								if(flagHiraKataKataHalf==5)//HIRAGANA
								{
									// A shift field of "@" means the key has no shifted character,
									// so the press is ignored rather than appending the marker.
									if("@".equals(keyButton.getKeyShift()))
									{
										return;
									}
									bufferKana.append(keyButton.getKeyShift());
									keyButton.setValue(keyButton.getKeyShift());
								}
								else if(flagHiraKataKataHalf==6)//KATAKANA
								{
									if("@".equals(keyButton.getKeyShift2()))
									{
										return;
									}
									bufferKana.append(keyButton.getKeyShift2());
									keyButton.setValue(keyButton.getKeyShift2());
								}
								else if(flagHiraKataKataHalf==7)//HALF KATAKANA
								{
									if("@".equals(keyButton.getKeyShift3()))
									{
										return;
									}
									bufferKana.append(keyButton.getKeyShift3());
									keyButton.setValue(keyButton.getKeyShift3());
								}
							}
							else
							{
								if(flagHiraKataKataHalf==5)//HIRAGANA
								{
									bufferKana.append(keyButton.getKey());
									keyButton.setValue(keyButton.getKey());
								}
								else if(flagHiraKataKataHalf==6)//KATAKANA
								{
									bufferKana.append(keyButton.getKey2());
									keyButton.setValue(keyButton.getKey2());
								}
								else if(flagHiraKataKataHalf==7)//HALF KATAKANA
								{
									bufferKana.append(keyButton.getKey3());
									keyButton.setValue(keyButton.getKey3());
								}
								else
								{
									return;
								}
							}
							return;
						}
						else if(flagKanaKanji==4)//KANA KANJI
						{
							// Rebuilds the current reading from the values stored on the reading
							// keys, so the new key's character is tested as an extension of what
							// is already typed.
							StringBuilder kanaBuffer=new StringBuilder();
							for(int i=0;i<bufferKanjiList.size();i++)
							{		
								kanaBuffer.append(bufferKanjiList.get(i).getValue());
							}
							
							boolean success=false;
							if(shift)
							{
								if(flagHiraKataKataHalf==5)//HIRAGANA
								{
									if("@".equals(keyButton.getKeyShift()))
									{
										;
									}
									else
									{
										kanaBuffer.append(keyButton.getKeyShift());
										keyButton.setValue(keyButton.getKeyShift());
										success=true;
									}
								}
								else if(flagHiraKataKataHalf==6)//KATAKANA
								{
									if("@".equals(keyButton.getKeyShift2()))
									{
										;
									}
									else
									{
										kanaBuffer.append(keyButton.getKeyShift2());
										keyButton.setValue(keyButton.getKeyShift2());
										success=true;
									}
								}
								else if(flagHiraKataKataHalf==7)//HALF KATAKANA
								{
									if("@".equals(keyButton.getKeyShift3()))
									{
										;
									}
									else
									{
										kanaBuffer.append(keyButton.getKeyShift3());
										keyButton.setValue(keyButton.getKeyShift3());
										success=true;
									}
								}
							}
							else
							{
								if(flagHiraKataKataHalf==5)//HIRAGANA
								{
									kanaBuffer.append(keyButton.getKey());
									keyButton.setValue(keyButton.getKey());
									success=true;
								}
								else if(flagHiraKataKataHalf==6)//KATAKANA
								{
									kanaBuffer.append(keyButton.getKey2());
									keyButton.setValue(keyButton.getKey2());
									success=true;
								}
								else if(flagHiraKataKataHalf==7)//HALF KATAKANA
								{
									kanaBuffer.append(keyButton.getKey3());
									keyButton.setValue(keyButton.getKey3());
									success=true;
								}
								else
								{
									// With a script flag outside 5 to 7, success is set although
									// nothing is appended, so the lookup below runs on the
									// existing reading alone.
									success=true;
								}
							}
								
							
							if(success)
							{
								boolean containsKey;
								// Candidates are found in order: the learned table first, then
								// kanaTable.lookup, then kanaTable.containsKana for readings that
								// are only a prefix. The key joins the reading only if one of them
								// matches.
								String userWords=mapUserDefined.get(kanaBuffer.toString());
								if(userWords!=null && userWords.length()>0)
								{
									containsKey=true;
									if(shift)
									{
										if(flagHiraKataKataHalf==5)//HIRAGANA
										{
											if("@".equals(keyButton.getKeyShift()))
											{
												return;
											}
											// A new KeyButton built from the pressed one is
											// stored, keeping the pressed key object separate from
											// the reading list.
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder(userWords);
										}
										else if(flagHiraKataKataHalf==6)//KATAKANA
										{
											if("@".equals(keyButton.getKeyShift2()))
											{
												return;
											}
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder(userWords);
										}
										else if(flagHiraKataKataHalf==7)//HALF KATAKANA
										{
											if("@".equals(keyButton.getKeyShift3()))
											{
												return;
											}
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder(userWords);
										}
									}
									else
									{
										bufferKanjiList.add(systemIME. new KeyButton(keyButton));
										bufferKanaKanji=new StringBuilder(userWords);
									}
								}
								else
								{
									String value=kanaTable.lookup(kanaBuffer.toString());
									if(value!=null && value.length()>0)
									{
										containsKey=true;
										if(shift)
										{
											if(flagHiraKataKataHalf==5)//HIRAGANA
											{
												if("@".equals(keyButton.getKeyShift()))
												{
													return;
												}
												bufferKanjiList.add(systemIME. new KeyButton(keyButton));
												bufferKanaKanji=new StringBuilder(value);
											}
											else if(flagHiraKataKataHalf==6)//KATAKANA
											{
												if("@".equals(keyButton.getKeyShift2()))
												{
													return;
												}
												bufferKanjiList.add(systemIME. new KeyButton(keyButton));
												bufferKanaKanji=new StringBuilder(value);
											}
											else if(flagHiraKataKataHalf==7)//HALF KATAKANA
											{
												if("@".equals(keyButton.getKeyShift3()))
												{
													return;
												}
												bufferKanjiList.add(systemIME. new KeyButton(keyButton));
												bufferKanaKanji=new StringBuilder(value);
											}
										}
										else
										{
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder(value);
										}
									}
									else
									{
										// A reading that is only a prefix keeps the key but clears
										// the candidates.
										if(kanaTable.containsKana(kanaBuffer.toString()))
										{
											containsKey=true;
											if(shift)
											{
												if(flagHiraKataKataHalf==5)//HIRAGANA
												{
													if("@".equals(keyButton.getKeyShift()))
													{
														return;
													}
													bufferKanjiList.add(systemIME. new KeyButton(keyButton));
													bufferKanaKanji=new StringBuilder();
												}
												else if(flagHiraKataKataHalf==6)//KATAKANA
												{
													if("@".equals(keyButton.getKeyShift2()))
													{
														return;
													}
													bufferKanjiList.add(systemIME. new KeyButton(keyButton));
													bufferKanaKanji=new StringBuilder();
												}
												else if(flagHiraKataKataHalf==7)//HALF KATAKANA
												{
													if("@".equals(keyButton.getKeyShift3()))
													{
														return;
													}
													bufferKanjiList.add(systemIME. new KeyButton(keyButton));
													bufferKanaKanji=new StringBuilder();
												}
											}
											else
											{
												bufferKanjiList.add(systemIME. new KeyButton(keyButton));
												bufferKanaKanji=new StringBuilder();
											}
										}
										else
										{
											containsKey=false;
										}
									}
								}
								
								
								// When nothing matches, the key is not added to the reading and
								// the candidates stay as they were; only the pressed button's
								// value has been updated.
								if(!containsKey)
								{
									return;
								}
							}
						}
						else
						{
							return;
						}
					}
					catch(Exception e)
					{
						screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
					}
					return;
				}
				else if(keyButton.getType()=='f')
				{
					// Type 'f' keys are told apart by their row and column through isWithin. Row
					// 0, column 0 toggles between normal and kana-kanji mode.
					if(keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())))
					{
						if(flagKanaKanji!=3)
						{
							flagKanaKanji=3;
						}
						else
						{
							// Entering kana-kanji mode always switches the script to hiragana and
							// shows a mode message in the menu language, "0" or "1"; other
							// language values show nothing.
							flagKanaKanji=4;
							if(flagHiraKataKataHalf!=5)
							{
								flagHiraKataKataHalf=5;
							}
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Hiragana Kanji", 0, 30);
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("平假名漢字", 0, 30);
							}
						}
					}
					else if((keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(14, keyButton.getXpos(), keyButton.getWidthF()))))//Backspace : delete
					{
						if(flagKanaKanji==3)//When in Normal Mode
						{
							//delete from bufferKana backward
							if(bufferKana.length()>0)
							{
								// Rebuilds the buffer from all but the last character, so "abc"
								// becomes "ab". The empty case below sends a delete to the host
								// instead.
								int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
								StringBuilder tempBuffer=new StringBuilder();
								for(int codePointIndex=0;codePointIndex<bufferLength-1;codePointIndex++)
								{
									tempBuffer.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
								}
								bufferKana=new StringBuilder(tempBuffer);
							}
							else
							{
								try
								{
									// With nothing composed, backspace goes to the remote side as
									// byte 127 (DEL), flushed at once so it is not held in a
									// stream buffer.
									byte data[]=new byte[1];
									data[0]=127;//del
									currentWindow.getClientThread().getOutputStream().write(data);
									currentWindow.getClientThread().getOutputStream().flush();
								}
								catch(Exception e)
								{
									screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
								}
							}
							
							// In normal mode the flag is already 3, so this assignment does not
							// change the mode.
							if(bufferKana.length()==0)
							{
								flagKanaKanji=3;
							}
						}
						else if(flagKanaKanji==4)//KANA KANJI
						{
							if(bufferKanjiList.size()>0)//delete from bufferKanjiList backward
							{
								// Drops the last reading key and looks up the shorter reading
								// again, in the same order as for a key press. For example,
								// removing the last key of a three-key reading leaves the
								// candidates for the first two keys.
								bufferKanjiList.remove(bufferKanjiList.size()-1);
							
								StringBuilder kanaBuffer=new StringBuilder();
								for(int i=0;i<bufferKanjiList.size();i++)
								{
									kanaBuffer.append(bufferKanjiList.get(i).getValue());
								}
								
								String userWords=mapUserDefined.get(kanaBuffer.toString());
								if(userWords!=null && userWords.length()>0)
								{
									bufferKanaKanji=new StringBuilder(userWords);
								}
								else
								{
									String value=kanaTable.lookup(kanaBuffer.toString());
									if(value!=null && value.length()>0)
									{
										bufferKanaKanji=new StringBuilder(value);
									}
									else
									{
										if(kanaTable.containsKana(kanaBuffer.toString()))
										{
											bufferKanaKanji=new StringBuilder();
										}
										else
										{
											// If the shortened reading is not even a known prefix,
											// kana-kanji composition is abandoned: the reading and
											// candidates are cleared, the grid is closed and the
											// mode returns to normal.
											bufferKanjiList.clear();
											bufferKanaKanji=new StringBuilder();
											spread=false;
											flagKanaKanji=3;
										}
									}
								}
							}
							else if(bufferKana.length()>0)//Delete from bufferKana backward
							{
								int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
								StringBuilder tempBuffer=new StringBuilder();
								for(int codePointIndex=0;codePointIndex<bufferLength-1;codePointIndex++)
								{
									tempBuffer.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
								}
								bufferKana=new StringBuilder(tempBuffer);
							}
							
							// This check also runs after a reading key was removed, so with an
							// empty bufferKana the mode drops to normal even while reading keys
							// remain.
							if(bufferKana.length()==0)
							{
								flagKanaKanji=3;
							}
						}
						else
						{
							try
							{
								byte data[]=new byte[1];
								data[0]=127;//del
								currentWindow.getClientThread().getOutputStream().write(data);
								currentWindow.getClientThread().getOutputStream().flush();
							}
							catch(Exception e)
							{
								screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
							}
						}

						
					}
					else if((keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(15, keyButton.getXpos(), keyButton.getWidthF()))))
					{
						try
						{
							// The left shortcut string from the menu configuration is encoded in
							// the window's own character encoding before being written, so it
							// reaches the host in the same encoding as typed text.
							byte bytes[]=host.getActivity().getSession().getMenuConfig().leftShortcutKeys.getBytes(currentWindow.getEncoding());
							currentWindow.getClientThread().getOutputStream().write(bytes);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))
					{
						try
						{
							byte bytes[]=host.getActivity().getSession().getMenuConfig().middleShortcutKeys.getBytes(currentWindow.getEncoding());
							currentWindow.getClientThread().getOutputStream().write(bytes);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))))//ESC
					{
						try
						{
							byte data[]=new byte[1];
							// Byte 27 is ESC, sent alone as a single flushed byte.
							data[0]=27;//esc
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(15, keyButton.getXpos(), keyButton.getWidthF()))))//Insert
					{
						// Editing and navigation keys are ignored while a reading or composed text
						// exists, so they cannot act on the terminal in the middle of a
						// composition.
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							// ESC, '[', a digit, '~' is the VT-style sequence for the named
							// editing key; only the digit differs among Insert, Home, Delete, End,
							// PgUp and PgDn.
							byte data[]=new byte[4];
							data[0]=27;
							data[1]='[';
							data[2]='2';
							data[3]='~';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//Home
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[4];
							data[0]=27;
							data[1]='[';
							data[2]='1';
							data[3]='~';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF()))))//Tab
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[1];
							data[0]=9;
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))))//PgUp
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[4];
							data[0]=27;
							data[1]='[';
							data[2]='5';
							data[3]='~';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF()))))
					{
						// Row 2, column 0 has no action on the terminal.
						return;
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(13, keyButton.getXpos(), keyButton.getWidthF()))))//Enter/Submit
					{	
						// The composed text is moved into the IME buffer first and bufferKana is
						// emptied, so Enter commits the composition before anything is sent.
						currentWindow.getSystemIME().getBuffer().append(bufferKana.toString());
						bufferKana=new StringBuilder();
						String message=currentWindow.getSystemIME().getBuffer().toString();
						
						try{
							if(message.length()>0)
							{
								// For Big5 sessions each char is mapped through the window's Big5
								// table to two bytes, high byte first; a char missing from the
								// table becomes two spaces. For example, a mapped value 0xA440
								// gives bytes 0xA4, 0x40.
								if("Big5".equals(currentWindow.getEncoding()))
								{
									HashMap<Integer, Integer> map=currentWindow.getBig5Table().getMap();
									// The array always holds two bytes per char, so characters the
									// table maps to single-byte values still take two bytes.
									byte[] bytes=new byte[message.length()*2];
									for(int i=0;i<message.length();i++)
									{
										Integer in=new Integer(message.charAt(i));
										Integer big5=map.get(in);
										if(big5!=null)
										{
											bytes[i*2]=(byte)((big5.intValue()>>8)&0xff);
											bytes[i*2+1]=(byte)(big5.intValue()&0xff);
										}
										else
										{
											bytes[i*2]=32;
											bytes[i*2+1]=32;
										}
									}
									currentWindow.getClientThread().getOutputStream().write(bytes);
									currentWindow.getClientThread().getOutputStream().flush();
								}
								else
								{
									// Any other encoding uses String.getBytes with the window's
									// encoding name; an unknown name throws and is recorded below.
									currentWindow.getClientThread().getOutputStream().write(message.getBytes(currentWindow.getEncoding()));
									currentWindow.getClientThread().getOutputStream().flush();
								}

								// The IME buffer is cleared only after a successful write. If the
								// write throws, the text stays there so it can be sent again.
								currentWindow.getSystemIME().setBuffer(new StringBuilder());
							}
							else
							{
								// Enter with nothing to send writes CR LF (13, 10) so the host
								// still receives a line end.
								byte data[]=new byte[2];
								data[0]=13;
								data[1]=10;
								currentWindow.getClientThread().getOutputStream().write(data);
								currentWindow.getClientThread().getOutputStream().flush();
							}
						}catch(Exception e) {
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}		
					}
					else if(keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(15, keyButton.getXpos(), keyButton.getWidthF())))//Delete
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[4];
							data[0]=27;
							data[1]='[';
							data[2]='3';
							data[3]='~';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//End
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[4];
							data[0]=27;
							data[1]='[';
							data[2]='4';
							data[3]='~';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))))//PgDn
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[4];
							data[0]=27;
							data[1]='[';
							data[2]='6';
							data[3]='~';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF()))) || (keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(12.5f, keyButton.getXpos(), keyButton.getWidthF()))))//Shift
					{
						// Shift only turns on here; onDraw turns it off when the key is released
						// or a pointer slides off it, and re-sets it while the key stays in
						// pressButtons.
						shift=true;
					}
					else if((keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//Up
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[3];
							data[0]=27;
							data[1]='[';
							data[2]='A';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(1.5f, keyButton.getXpos(), keyButton.getWidthF()))))//Cancel
					{
						// Cancel hands control back to the system menu, deactivates the terminal
						// window and resets the IME, leaving the IME buffer empty and starting its
						// downward animation.
						screen.getSystemMenu().setActive(true);
						screen.getSystemMenu().setPreviousY(-1);
						screen.getCurrentWindow().setActive(false);
						this.systemIME.setBuffer(new StringBuilder());
						this.systemIME.reset();
						this.systemIME.setLoop(false);
						this.systemIME.setStateNo(1);
						this.systemIME.startMoveDown();
						this.systemIME.setSight(2);
					}
					else if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())) || (keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(13.5f, keyButton.getXpos(), keyButton.getWidthF()))))//Ctrl
					{
						this.ctrl=true;
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(3, keyButton.getXpos(), keyButton.getWidthF()))))//Hira/Kata/Half Kata
					{
						// Cycles the script 5 to 6 to 7 and back to 5, showing the new script's
						// name in the menu language.
						if(flagHiraKataKataHalf==5)
						{
							flagHiraKataKataHalf=6;
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Katakana", 0, 30);								
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("片假名", 0, 30);								
							}
						}
						else if(flagHiraKataKataHalf==6)
						{
							flagHiraKataKataHalf=7;
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Katakana Halfwidth", 0, 30);								
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("半角片假名", 0, 30);								
							}
						}
						else if(flagHiraKataKataHalf==7)
						{													
							flagHiraKataKataHalf=5;
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Hiragana", 0, 30);								
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("平假名", 0, 30);								
							}
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(4.5f, keyButton.getXpos(), keyButton.getWidthF()))))//Left alt
					{
						// The alt keys only set a flag here; the switch to another IME happens
						// when the key is released, in onDraw.
						altLeft=true;
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(10.5f, keyButton.getXpos(), keyButton.getWidthF()))))//Right alt
					{
						altRight=true;
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(6, keyButton.getXpos(), keyButton.getWidthF()))))//Space
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						// With text already in the IME buffer, the space is added to that buffer
						// for the next Enter; otherwise a single space byte is sent at once.
						String message=currentWindow.getSystemIME().getBuffer().toString();
						
						try{
							if(message.length()>0)
							{
								currentWindow.getSystemIME().getBuffer().append(Character.toChars(32));
							}
							else
							{
								byte data[]=new byte[1];
								data[0]=32;
								currentWindow.getClientThread().getOutputStream().write(data);
								currentWindow.getClientThread().getOutputStream().flush();
							}
						}catch(Exception e) {
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}		
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(12, keyButton.getXpos(), keyButton.getWidthF()))))
					{
						// Opens the window's setting dialog on item 30 with its IME active and
						// sets the window type to 3, which also routes later key presses to the
						// dialog branch.
						TerminalView window=screen.getCurrentWindow();
						window.getWindowSetting().setItemNo(30);
						window.getWindowSetting().setActive(true);
						window.getWindowSetting().getSystemIME().setActive(true);
						window.setType(3);
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(15, keyButton.getXpos(), keyButton.getWidthF()))))//Left
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							// ESC, '[' and a final letter form the cursor-key sequences: A up, B
							// down, C right, D left.
							byte data[]=new byte[3];
							data[0]=27;
							data[1]='[';
							data[2]='D';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//Down
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[3];
							data[0]=27;
							data[1]='[';
							data[2]='B';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))))//Right
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						try
						{
							byte data[]=new byte[3];
							data[0]=27;
							data[1]='[';
							data[2]='C';
							currentWindow.getClientThread().getOutputStream().write(data);
							currentWindow.getClientThread().getOutputStream().flush();
						}
						catch(Exception e)
						{
							screen.setErrorMsg(errorPrefix+e.getStackTrace()[0].getLineNumber()+": "+e.getMessage());
						}
					}
				}
			}
			else
			{
				// Dialog branch: keys edit the active field, which is
				// windowSetting.getBuffer()[getBufferIndex()], with the cursor held as a code
				// point index by getCurCodePointIndex.
				WindowSetting windowSetting=currentWindow.getWindowSetting();
				// Snapshot of the active field before this key changes anything; Enter splices the
				// composition into this copy.
				String previousBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();

				if(keyButton.getType()=='t')
				{						
					// Same text-key handling as the terminal branch, except that a "@" shift field
					// is skipped without an early return; both paths end at the return below.
					if(flagKanaKanji==3)//NORMAL
					{
						if(shift)
						{
							if(flagHiraKataKataHalf==5)//HIRAGANA
							{
								if("@".equals(keyButton.getKeyShift()))
								{
									;
								}
								else
								{
									bufferKana.append(keyButton.getKeyShift());
									keyButton.setValue(keyButton.getKeyShift());
								}
							}
							else if(flagHiraKataKataHalf==6)//KATAKANA
							{
								if("@".equals(keyButton.getKeyShift2()))
								{
									;
								}
								else
								{
									bufferKana.append(keyButton.getKeyShift2());
									keyButton.setValue(keyButton.getKeyShift2());
								}
							}
							else if(flagHiraKataKataHalf==7)//HALF KATAKANA
							{
								if("@".equals(keyButton.getKeyShift3()))
								{
									;
								}
								else
								{
									bufferKana.append(keyButton.getKeyShift3());
									keyButton.setValue(keyButton.getKeyShift3());
								}
							}
						}
						else
						{
							if(flagHiraKataKataHalf==5)//HIRAGANA
							{
								bufferKana.append(keyButton.getKey());
								keyButton.setValue(keyButton.getKey());
							}
							else if(flagHiraKataKataHalf==6)//KATAKANA
							{
								bufferKana.append(keyButton.getKey2());
								keyButton.setValue(keyButton.getKey2());
							}
							else if(flagHiraKataKataHalf==7)//HALF KATAKANA
							{
								bufferKana.append(keyButton.getKey3());
								keyButton.setValue(keyButton.getKey3());
							}
							else
							{
								return;
							}
						}
						return;
					}
					else if(flagKanaKanji==4)//KANA KANJI
					{
						// Kana-kanji lookup for dialog fields follows the same rules as the
						// terminal branch: learned table, then kanaTable.lookup, then the prefix
						// test, with the key dropped if none matches.
						StringBuilder kanaBuffer=new StringBuilder();
						for(int i=0;i<bufferKanjiList.size();i++)
						{								
							kanaBuffer.append(bufferKanjiList.get(i).getValue());
						}
						
						boolean success=false;
						if(shift)
						{
							if(flagHiraKataKataHalf==5)//HIRAGANA
							{
								if("@".equals(keyButton.getKeyShift()))
								{
									;
								}
								else
								{
									kanaBuffer.append(keyButton.getKeyShift());
									keyButton.setValue(keyButton.getKeyShift());
									success=true;
								}
							}
							else if(flagHiraKataKataHalf==6)//KATAKANA
							{
								if("@".equals(keyButton.getKeyShift2()))
								{
									;
								}
								else
								{
									kanaBuffer.append(keyButton.getKeyShift2());
									keyButton.setValue(keyButton.getKeyShift2());
									success=true;
								}
							}
							else if(flagHiraKataKataHalf==7)//HALF KATAKANA
							{
								if("@".equals(keyButton.getKeyShift3()))
								{
									;
								}
								else
								{
									kanaBuffer.append(keyButton.getKeyShift3());
									keyButton.setValue(keyButton.getKeyShift3());
									success=true;
								}
							}
						}
						else
						{
							if(flagHiraKataKataHalf==5)//HIRAGANA
							{
								kanaBuffer.append(keyButton.getKey());
								keyButton.setValue(keyButton.getKey());
								success=true;
							}
							else if(flagHiraKataKataHalf==6)//KATAKANA
							{
								kanaBuffer.append(keyButton.getKey2());
								keyButton.setValue(keyButton.getKey2());
								success=true;
							}
							else if(flagHiraKataKataHalf==7)//HALF KATAKANA
							{
								kanaBuffer.append(keyButton.getKey3());
								keyButton.setValue(keyButton.getKey3());
								success=true;
							}
							else
							{
								success=true;
							}
						}
							
						
						if(success)
						{
							boolean containsKey;
							String userWords=mapUserDefined.get(kanaBuffer.toString());
							if(userWords!=null && userWords.length()>0)
							{
								containsKey=true;
								if(shift)
								{
									if(flagHiraKataKataHalf==5)//HIRAGANA
									{
										if("@".equals(keyButton.getKeyShift()))
										{
											return;
										}
										bufferKanjiList.add(systemIME. new KeyButton(keyButton));
										bufferKanaKanji=new StringBuilder(userWords);
									}
									else if(flagHiraKataKataHalf==6)//KATAKANA
									{
										if("@".equals(keyButton.getKeyShift2()))
										{
											return;
										}
										bufferKanjiList.add(systemIME. new KeyButton(keyButton));
										bufferKanaKanji=new StringBuilder(userWords);
									}
									else if(flagHiraKataKataHalf==7)//HALF KATAKANA
									{
										if("@".equals(keyButton.getKeyShift3()))
										{
											return;
										}
										bufferKanjiList.add(systemIME. new KeyButton(keyButton));
										bufferKanaKanji=new StringBuilder(userWords);
									}
								}
								else
								{
									bufferKanjiList.add(systemIME. new KeyButton(keyButton));
									bufferKanaKanji=new StringBuilder(userWords);
								}
							}
							else
							{
								String value=kanaTable.lookup(kanaBuffer.toString());
								if(value!=null && value.length()>0)
								{
									containsKey=true;
									if(shift)
									{
										if(flagHiraKataKataHalf==5)//HIRAGANA
										{
											if("@".equals(keyButton.getKeyShift()))
											{
												return;
											}
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder(value);
										}
										else if(flagHiraKataKataHalf==6)//KATAKANA
										{
											if("@".equals(keyButton.getKeyShift2()))
											{
												return;
											}
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder(value);
										}
										else if(flagHiraKataKataHalf==7)//HALF KATAKANA
										{
											if("@".equals(keyButton.getKeyShift3()))
											{
												return;
											}
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder(value);
										}
									}
									else
									{
										bufferKanjiList.add(systemIME. new KeyButton(keyButton));
										bufferKanaKanji=new StringBuilder(value);
									}
								}
								else
								{
									if(kanaTable.containsKana(kanaBuffer.toString()))
									{
										containsKey=true;
										if(shift)
										{
											if(flagHiraKataKataHalf==5)//HIRAGANA
											{
												if("@".equals(keyButton.getKeyShift()))
												{
													return;
												}
												bufferKanjiList.add(systemIME. new KeyButton(keyButton));
												bufferKanaKanji=new StringBuilder();
											}
											else if(flagHiraKataKataHalf==6)//KATAKANA
											{
												if("@".equals(keyButton.getKeyShift2()))
												{
													return;
												}
												bufferKanjiList.add(systemIME. new KeyButton(keyButton));
												bufferKanaKanji=new StringBuilder();
											}
											else if(flagHiraKataKataHalf==7)//HALF KATAKANA
											{
												if("@".equals(keyButton.getKeyShift3()))
												{
													return;
												}
												bufferKanjiList.add(systemIME. new KeyButton(keyButton));
												bufferKanaKanji=new StringBuilder();
											}
										}
										else
										{
											bufferKanjiList.add(systemIME. new KeyButton(keyButton));
											bufferKanaKanji=new StringBuilder();
										}
									}
									else
									{
										containsKey=false;
									}
								}
							}
							
							
							if(!containsKey)
							{
								return;
							}
						}
					}
					else
					{
						return;
					}
				}
				else if(keyButton.getType()=='f')
				{
					// The mode toggle behaves exactly as in the terminal branch.
					if((keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF()))))
					{
						if(flagKanaKanji!=3)
						{
							flagKanaKanji=3;
						}
						else
						{
							flagKanaKanji=4;
							if(flagHiraKataKataHalf!=5)
							{
								flagHiraKataKataHalf=5;
							}
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Hiragana Kanji", 0, 30);
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("平假名漢字", 0, 30);
							}
						}
					}
					else if((keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(14, keyButton.getXpos(), keyButton.getWidthF()))))//Backspace : delete
					{
						if(flagKanaKanji==3)//When in Normal Mode
						{
							//delete from bufferKana backward
							if(bufferKana.length()>0)
							{
								int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
								StringBuilder tempBuffer=new StringBuilder();
								for(int codePointIndex=0;codePointIndex<bufferLength-1;codePointIndex++)
								{
									tempBuffer.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
								}
								bufferKana=new StringBuilder(tempBuffer);
							}
							else
							{
								//delete from window backward
								String itemBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
								// Deletes the code point before the cursor. For "abc" with the
								// cursor at 2 the result is "ac" and the cursor moves to 1; at
								// cursor 0 the field is copied unchanged and the cursor stays 0.
								int itemBufferLength=itemBuffer.codePointCount(0, itemBuffer.length());
								
								if(itemBuffer.length()>0)
								{
									StringBuilder tempBuffer=new StringBuilder();
									int curItemIndex=windowSetting.getCurCodePointIndex();
									for(int codePointIndex=0;codePointIndex<curItemIndex-1;codePointIndex++)
									{
										tempBuffer.append(new String(Character.toChars(itemBuffer.codePointAt(codePointIndex))));
									}
									for(int codePointIndex=curItemIndex;codePointIndex<itemBufferLength;codePointIndex++)
									{
										tempBuffer.append(new String(Character.toChars(itemBuffer.codePointAt(codePointIndex))));
									}
									windowSetting.getBuffer()[windowSetting.getBufferIndex()]=tempBuffer;
									
									if(windowSetting.getCurCodePointIndex()==0)
									{
										windowSetting.setCurCodePointIndex(0);
									}
									else
									{
										windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()-1);
									}
								}
							}
							
							if(bufferKana.length()==0)
							{
								flagKanaKanji=3;
							}
						}
						else if(flagKanaKanji==4)//KANA KANJI
						{
							// Removing a reading key here re-runs the lookup and may leave
							// kana-kanji mode, the same as in the terminal branch.
							if(bufferKanjiList.size()>0)//delete from bufferKanjiList backward
							{
								bufferKanjiList.remove(bufferKanjiList.size()-1);
							
								StringBuilder kanaBuffer=new StringBuilder();
								for(int i=0;i<bufferKanjiList.size();i++)
								{
									kanaBuffer.append(bufferKanjiList.get(i).getValue());
								}
								
								String userWords=mapUserDefined.get(kanaBuffer.toString());
								if(userWords!=null && userWords.length()>0)
								{
									bufferKanaKanji=new StringBuilder(userWords);
								}
								else
								{
									String value=kanaTable.lookup(kanaBuffer.toString());
									if(value!=null && value.length()>0)
									{
										bufferKanaKanji=new StringBuilder(value);
									}
									else
									{
										if(kanaTable.containsKana(kanaBuffer.toString()))
										{
											bufferKanaKanji=new StringBuilder();
										}
										else
										{
											bufferKanjiList.clear();
											bufferKanaKanji=new StringBuilder();
											spread=false;
											flagKanaKanji=3;
										}
									}
								}
							}
							else if(bufferKana.length()>0)//Delete from bufferKana backward
							{
								int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
								StringBuilder tempBuffer=new StringBuilder();
								for(int codePointIndex=0;codePointIndex<bufferLength-1;codePointIndex++)
								{
									tempBuffer.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
								}
								bufferKana=new StringBuilder(tempBuffer);
							}
							
							if(bufferKana.length()==0)
							{
								flagKanaKanji=3;
							}
						}
						else
						{
							//delete from window backward
							String itemBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
							// For modes other than 3 and 4 the character before the cursor is
							// deleted, together with the one before it when that character is a
							// line feed.
							int itemBufferLength=itemBuffer.codePointCount(0, itemBuffer.length());
							
							if(itemBuffer.length()>0)
							{
								StringBuilder tempBuffer=new StringBuilder();
								int curItemIndex=windowSetting.getCurCodePointIndex();
								// removed is 2 when the code point before the cursor is '\n'. For
								// "ab\nc" with the cursor at 3, the kept parts are "a" and "c",
								// giving "ac" with the cursor at 1.
								int removed=1;
								if(itemBuffer.codePointAt(curItemIndex-1)=='\n')
								{
									removed=2;
								}
								for(int codePointIndex=0;codePointIndex<curItemIndex-removed;codePointIndex++)
								{
									tempBuffer.append(new String(Character.toChars(itemBuffer.codePointAt(codePointIndex))));
								}
								for(int codePointIndex=curItemIndex;codePointIndex<itemBufferLength;codePointIndex++)
								{
									tempBuffer.append(new String(Character.toChars(itemBuffer.codePointAt(codePointIndex))));
								}
								windowSetting.getBuffer()[windowSetting.getBufferIndex()]=tempBuffer;
								
								if(windowSetting.getCurCodePointIndex()==0)
								{
									windowSetting.setCurCodePointIndex(0);
								}
								else
								{
									windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()-removed);
								}
							}
						}
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(15, keyButton.getXpos(), keyButton.getWidthF()))))//Insert
					{
						// Insert has no meaning for a dialog field, so it does nothing.
						return;
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//Home
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						// Home moves the field cursor to the start; the field text is not touched.
						windowSetting.setCurCodePointIndex(0);
					}
					else if((keyButton.isWithin(0, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))))//Esc
					{
						// Esc is ignored in the dialog branch.
						return;
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF()))))//Tab
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						// Inserts four spaces at the cursor. For "ab" with the cursor at 1 the
						// candidate text is "a    b"; with the cursor at the end, remaining is 0
						// and the spaces are appended after the loop.
						String itemBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
						int itemBufferLength=itemBuffer.codePointCount(0, itemBuffer.length());
						int remaining=itemBufferLength-windowSetting.getCurCodePointIndex();
						
						StringBuilder tempBuffer=new StringBuilder();
						StringBuilder updateBuffer=new StringBuilder();
						for(int codePointIndex=0;codePointIndex<itemBufferLength;codePointIndex++)
						{
							if(codePointIndex==windowSetting.getCurCodePointIndex())
							{
								for(int space=0;space<4;space++)
								{
									updateBuffer.append(new String(Character.toChars(32)));
								}
								tempBuffer.append(updateBuffer);
							}
							tempBuffer.append(Character.toChars(itemBuffer.codePointAt(codePointIndex)));
						}
						
						if(remaining==0)
						{
							for(int space=0;space<4;space++)
							{
								updateBuffer.append(new String(Character.toChars(32)));
							}
							tempBuffer.append(updateBuffer);
						}
						
						//Spaces are kept only when the field allows the new length; otherwise the IME is reset
						int newLength=itemBufferLength+4;
						// Items 1 and 21 allow 80 code points, item 5 field 1 allows 12 and field
						// 2 allows 80. Items 2, 8, 22 and item 5 field 0 leave the limit at 0, so
						// their spaces are never kept and the IME is reset instead; other items
						// return unchanged.
						int itemNo=windowSetting.getItemNo();
						int limit=0;
						if(itemNo==1 || itemNo==21)
						{
							limit=80;
						}
						else if(itemNo==5)
						{
							if(windowSetting.getBufferIndex()==1)
							{
								limit=12;
							}
							else if(windowSetting.getBufferIndex()==2)
							{
								limit=80;
							}
							else if(windowSetting.getBufferIndex()!=0)
							{
								return;
							}
						}
						else if(itemNo!=2 && itemNo!=8 && itemNo!=22)
						{
							return;
						}
						
						if(newLength<=limit)
						{
							windowSetting.getBuffer()[windowSetting.getBufferIndex()]=tempBuffer;
							windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+4);
							return;
						}
						systemIME.reset();
					}
					else if((keyButton.isWithin(1, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))) || (keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF()))))
					{
						// Row 1 column 17 and row 2 column 0 have no dialog action.
						return;
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(13, keyButton.getXpos(), keyButton.getWidthF()))))//Enter
					{
						// Enter with composed text splices it into the snapshot at the cursor. For
						// a field "AB", cursor 1 and kana "x" on item 2, the result is "axb" with
						// the cursor at 2.
						if(bufferKana.length()>0)
						{
							StringBuilder message=new StringBuilder();
							int previousBufferLength=previousBuffer.codePointCount(0, previousBuffer.length());
							int currentBufferLength=bufferKana.codePointCount(0, bufferKana.length());
							for(int i=0;i<previousBufferLength;i++)
							{
								// Inside the loop the composition is inserted before the code
								// point at the cursor; when the cursor is at the end, the check
								// after the loop appends it instead.
								if(windowSetting.getCurCodePointIndex()<previousBufferLength)
								{
									if(i==windowSetting.getCurCodePointIndex())
									{
										message.append(bufferKana.toString());
									}
								}

								// Items 2 and 22 fold ASCII capitals A to Z of the existing text
								// to lower case by adding 'a' - 'A' (32). Inserted kana is not
								// changed.
								if(windowSetting.getItemNo()==2 && (previousBuffer.codePointAt(i)>='A' && previousBuffer.codePointAt(i)<='Z'))
								{
									message.append(new String(Character.toChars(previousBuffer.codePointAt(i)+('a'-'A'))));
								}
								else if(windowSetting.getItemNo()==22 && (previousBuffer.codePointAt(i)>='A' && previousBuffer.codePointAt(i)<='Z'))
								{
									message.append(new String(Character.toChars(previousBuffer.codePointAt(i)+('a'-'A'))));
								}
								else
								{
									message.append(new String(Character.toChars(previousBuffer.codePointAt(i))));
								}
							}
							if(windowSetting.getCurCodePointIndex()==previousBufferLength)
							{
								message.append(bufferKana.toString());
							}
							
							// Limits are counted in code points: 80 for items 1, 21, 31, 32; 255
							// for items 2 and 22; 12, 12 and 80 for item 5 fields 0, 1, 2; and 12
							// for item 8. For any other item the field and bufferKana are left
							// unchanged.
							int length=message.toString().codePointCount(0, message.toString().length());
							if(windowSetting.getItemNo()==1 || windowSetting.getItemNo()==21 || windowSetting.getItemNo()==31 || windowSetting.getItemNo()==32)
							{
								if(length<=80)
								{
									windowSetting.getBuffer()[windowSetting.getBufferIndex()]=message;
									windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+currentBufferLength);
									bufferKana=new StringBuilder();
								}
								else
								{
									// Over-long results keep only the first code points up to the
									// limit and put the cursor at the limit. For example, 85 code
									// points on item 1 become 80 with the cursor at 80.
									StringBuilder temp=new StringBuilder();
									for(int index=0;index<length && index<80;index++)
									{
										temp.append(new String(Character.toChars(message.codePointAt(index))));
									}
									windowSetting.getBuffer()[windowSetting.getBufferIndex()]=temp;
									windowSetting.setCurCodePointIndex(80);
									bufferKana=new StringBuilder();
								}
							}
							else if(windowSetting.getItemNo()==2 || windowSetting.getItemNo()==22)
							{
								if(length<=255)
								{
									windowSetting.getBuffer()[windowSetting.getBufferIndex()]=message;
									windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+currentBufferLength);
									bufferKana=new StringBuilder();
								}
								else
								{
									StringBuilder temp=new StringBuilder();
									for(int index=0;index<length && index<255;index++)
									{
										temp.append(new String(Character.toChars(message.codePointAt(index))));
									}
									windowSetting.getBuffer()[windowSetting.getBufferIndex()]=temp;
									windowSetting.setCurCodePointIndex(255);
									bufferKana=new StringBuilder();
								}
							}
							else if(windowSetting.getItemNo()==5)
							{
								if(windowSetting.getBufferIndex()==0)
								{
									if(length<=12)
									{
										windowSetting.getBuffer()[windowSetting.getBufferIndex()]=message;
										windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+currentBufferLength);
										bufferKana=new StringBuilder();
									}
									else
									{
										StringBuilder temp=new StringBuilder();
										for(int index=0;index<length && index<12;index++)
										{
											temp.append(new String(Character.toChars(message.codePointAt(index))));
										}
										windowSetting.getBuffer()[windowSetting.getBufferIndex()]=temp;
										windowSetting.setCurCodePointIndex(12);
										bufferKana=new StringBuilder();
									}
								}
								else if(windowSetting.getBufferIndex()==1)
								{
									if(length<=12)
									{
										windowSetting.getBuffer()[windowSetting.getBufferIndex()]=message;
										windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+currentBufferLength);
										bufferKana=new StringBuilder();
									}
									else
									{
										StringBuilder temp=new StringBuilder();
										for(int index=0;index<length && index<12;index++)
										{
											temp.append(new String(Character.toChars(message.codePointAt(index))));
										}
										windowSetting.getBuffer()[windowSetting.getBufferIndex()]=temp;
										windowSetting.setCurCodePointIndex(12);
										bufferKana=new StringBuilder();
									}
								}
								else if(windowSetting.getBufferIndex()==2)
								{
									if(length<=80)
									{
										windowSetting.getBuffer()[windowSetting.getBufferIndex()]=message;
										windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+currentBufferLength);
										bufferKana=new StringBuilder();
									}
									else
									{
										StringBuilder temp=new StringBuilder();
										for(int index=0;index<length && index<80;index++)
										{
											temp.append(new String(Character.toChars(message.codePointAt(index))));
										}
										windowSetting.getBuffer()[windowSetting.getBufferIndex()]=temp;
										windowSetting.setCurCodePointIndex(80);
										bufferKana=new StringBuilder();
									}
								}
							}
							else if(windowSetting.getItemNo()==8)
							{
								if(length<=12)
								{
									windowSetting.getBuffer()[windowSetting.getBufferIndex()]=message;
									windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+currentBufferLength);
									bufferKana=new StringBuilder();
								}
								else
								{
									StringBuilder temp=new StringBuilder();
									for(int index=0;index<length && index<12;index++)
									{
										temp.append(new String(Character.toChars(message.codePointAt(index))));
									}
									windowSetting.getBuffer()[windowSetting.getBufferIndex()]=temp;
									windowSetting.setCurCodePointIndex(12);
									bufferKana=new StringBuilder();
								}
							}
						}
						else
						{
							// Enter with nothing composed either moves to the next field or
							// presses the dialog's check button.
							int type=windowSetting.getItemNo();
							if(type==1 || type==2)
							{
								Rect checkRect=currentWindow.getWindowSetting().getCheckRect();
								// The check button is pressed by dispatching a synthetic
								// ACTION_DOWN at the centre of its rectangle, with meta state 0,
								// straight to the setting view.
								currentWindow.getWindowSetting().dispatchTouchEvent(MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, (checkRect.left+checkRect.right)/2.0f, (checkRect.top+checkRect.bottom)/2.0f, 0));
							}
							else if(type==5)
							{
								if(windowSetting.getBufferIndex()==0)
								{
									// Item 5 has three fields; Enter moves from field 0 to 1 to 2
									// with the cursor placed at the end of the new field, and only
									// field 2 presses the check button.
									windowSetting.setBufferIndex(1);
									String value=windowSetting.getBuffer()[1].toString();
									int len=value.codePointCount(0, windowSetting.getBuffer()[1].toString().length());
									windowSetting.setCurCodePointIndex(len);
								}
								else if(windowSetting.getBufferIndex()==1)
								{
									windowSetting.setBufferIndex(2);
									String value=windowSetting.getBuffer()[2].toString();
									int len=value.codePointCount(0, windowSetting.getBuffer()[2].toString().length());
									windowSetting.setCurCodePointIndex(len);
								}
								else if(windowSetting.getBufferIndex()==2)
								{
									Rect checkRect=currentWindow.getWindowSetting().getCheckRect();
									currentWindow.getWindowSetting().dispatchTouchEvent(MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, (checkRect.left+checkRect.right)/2.0f, (checkRect.top+checkRect.bottom)/2.0f, 0));
								}
							}
							else if(type==8 || type==21 || type==22 || type==31 || type==32)
							{
								Rect checkRect=currentWindow.getWindowSetting().getCheckRect();
								currentWindow.getWindowSetting().dispatchTouchEvent(MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, (checkRect.left+checkRect.right)/2.0f, (checkRect.top+checkRect.bottom)/2.0f, 0));
							}
						}
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(15, keyButton.getXpos(), keyButton.getWidthF()))))//Delete
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						// Delete removes the code point at the cursor, which stays where it is. At
						// the end of the field nothing is removed.
						String itemBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
						int itemBufferLength=itemBuffer.codePointCount(0, itemBuffer.length());
						
						StringBuilder tempBuffer=new StringBuilder();
						for(int codePointIndex=0;codePointIndex<itemBufferLength;codePointIndex++)
						{
							if(codePointIndex!=windowSetting.getCurCodePointIndex())
							{
								tempBuffer.append(new String(Character.toChars(itemBuffer.codePointAt(codePointIndex))));
							}
						}
						windowSetting.getBuffer()[windowSetting.getBufferIndex()]=tempBuffer;
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//End
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						String itemBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
						int itemBufferLength=itemBuffer.codePointCount(0, itemBuffer.length());
						// End places the cursor after the last code point, counted with
						// codePointCount.
						windowSetting.setCurCodePointIndex(itemBufferLength);
					}
					else if((keyButton.isWithin(2, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))))//PgDn
					{
						// PgDn is ignored in the dialog branch.
						return;
					}
					else if((keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//Up
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						// Up only does anything for item 5, moving to the previous field with the
						// cursor at its end; field 0 stays where it is.
						if(windowSetting.getItemNo()==5)
						{
							if(windowSetting.getBufferIndex()==1)
							{
								String value=windowSetting.getBuffer()[0].toString();
								int len=value.codePointCount(0, value.length());
								windowSetting.setCurCodePointIndex(len);
								windowSetting.setBufferIndex(0);
							}
							else if(windowSetting.getBufferIndex()==2)
							{
								String value=windowSetting.getBuffer()[1].toString();
								int len=value.codePointCount(0, value.length());
								windowSetting.setCurCodePointIndex(len);
								windowSetting.setBufferIndex(1);
							}
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(6, keyButton.getXpos(), keyButton.getWidthF()))))//Space
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						// Inserts one space at the cursor, with the same placement and limit rules
						// as Tab above.
						String itemBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
						int itemBufferLength=itemBuffer.codePointCount(0, itemBuffer.length());
						int remaining=itemBufferLength-windowSetting.getCurCodePointIndex();
						
						StringBuilder tempBuffer=new StringBuilder();
						StringBuilder updateBuffer=new StringBuilder();
						for(int codePointIndex=0;codePointIndex<itemBufferLength;codePointIndex++)
						{
							if(codePointIndex==windowSetting.getCurCodePointIndex())
							{
								for(int space=0;space<1;space++)
								{
									updateBuffer.append(new String(Character.toChars(32)));
								}
								tempBuffer.append(updateBuffer);
							}
							tempBuffer.append(Character.toChars(itemBuffer.codePointAt(codePointIndex)));
						}
						
						if(remaining==0)
						{
							for(int space=0;space<1;space++)
							{
								updateBuffer.append(new String(Character.toChars(32)));
							}
							tempBuffer.append(updateBuffer);
						}
						
						//The space is kept only when the field allows the new length; otherwise the IME is reset
						int newLength=itemBufferLength+1;
						int itemNo=windowSetting.getItemNo();
						int limit=0;
						if(itemNo==1 || itemNo==21)
						{
							limit=80;
						}
						else if(itemNo==5)
						{
							if(windowSetting.getBufferIndex()==1)
							{
								limit=12;
							}
							else if(windowSetting.getBufferIndex()==2)
							{
								limit=80;
							}
							else if(windowSetting.getBufferIndex()!=0)
							{
								return;
							}
						}
						else if(itemNo!=2 && itemNo!=8 && itemNo!=22)
						{
							return;
						}
						
						if(newLength<=limit)
						{
							windowSetting.getBuffer()[windowSetting.getBufferIndex()]=tempBuffer;
							windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+1);
							return;
						}
						systemIME.reset();
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(3, keyButton.getXpos(), keyButton.getWidthF()))))//Hira/Kata/Half Kata
					{
						// The script toggle behaves exactly as in the terminal branch.
						if(flagHiraKataKataHalf==5)
						{
							flagHiraKataKataHalf=6;
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Katakana", 0, 30);
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("片假名", 0, 30);
							}
						}
						else if(flagHiraKataKataHalf==6)
						{
							flagHiraKataKataHalf=7;
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Katakana Halfwidth", 0, 30);
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("半角片假名", 0, 30);
							}
						}
						else if(flagHiraKataKataHalf==7)
						{													
							flagHiraKataKataHalf=5;
							if(host.getWindowData().getMenuConfig().language.equals("0"))
							{
								systemMessage.show("Hiragana", 0, 30);
							}
							else if(host.getWindowData().getMenuConfig().language.equals("1"))
							{
								systemMessage.show("平假名", 0, 30);
							}
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(15, keyButton.getXpos(), keyButton.getWidthF()))))//Left
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						// Left stops at the start of the field; it never sets a negative cursor.
						if(windowSetting.getCurCodePointIndex()>0)
						{
							windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()-1);
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(16, keyButton.getXpos(), keyButton.getWidthF()))))//Down
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						// Down only does anything for item 5, moving from field 0 to 1 or from 1
						// to 2 with the cursor at the end of the new field.
						if(windowSetting.getItemNo()==5)
						{
							int len;
							if(windowSetting.getBufferIndex()==0)
							{
									String value=windowSetting.getBuffer()[1].toString();
									len=value.codePointCount(0, value.length());
									windowSetting.setCurCodePointIndex(len);
									windowSetting.setBufferIndex(1);
							}
							else if(windowSetting.getBufferIndex()==1)
							{
									String value=windowSetting.getBuffer()[2].toString();
									len=value.codePointCount(0, value.length());
									windowSetting.setCurCodePointIndex(len);
									windowSetting.setBufferIndex(2);
							}
						}
					}
					else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(17, keyButton.getXpos(), keyButton.getWidthF()))))//Right
					{
						if(bufferKanjiList.size()!=0 || bufferKana.length()!=0)//do nothing when there are selections
						{
							return;
						}
						
						String itemBuffer=windowSetting.getBuffer()[windowSetting.getBufferIndex()].toString();
						int itemBufferLength=itemBuffer.codePointCount(0, itemBuffer.length());
						// Right stops at the field's code point length, so the cursor can reach
						// the end but not go past it.
						if(windowSetting.getCurCodePointIndex()<itemBufferLength)
						{
							windowSetting.setCurCodePointIndex(windowSetting.getCurCodePointIndex()+1);
						}
					}
				}
			}
        }
	}
	
	/**
	 * Handles at most one queued touch per call, updating press state and running key actions, and
	 * then draws the keypad and the composition area. Drawing uses the state as left by that
	 * event, and held-key repeat also runs here, once per frame.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{		
		TouchInfo touchEvent;
		if(motionEvents!=null && motionEvents.size()>0)
		{
			touchEvent=motionEvents.get(0);
			TerminalView currentWindow=screen.getCurrentWindow();
			int i;
			int j;
			// The pointer count and action index come from the copied event. Only the first two
			// pointers are ever tested against keys.
			int pointerCount=touchEvent.getPointerCount();
			int actionIndex=touchEvent.getActionIndex();
			
			//Determine if touch is within key button
			switch(touchEvent.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// In the expanded grid a touch-down only acts on the candidate controls and
					// always ends with break, so no key can be pressed until the grid is closed.
					if(spread)
					{
						if(bufferKanjiList.size()>0)
						{
							float x=touchEvent.getXs().get(actionIndex);
							float y=touchEvent.getYs().get(actionIndex);
							// Column 7 of the bar closes the grid and returns to the first
							// candidate row.
							if(x>=screen.scaleX(alignX+unitX*7) && (x<screen.scaleX(alignX+unitX*8)))//close spread
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
								{
									spread=false;
									bufferKanaKanjiIndex=0;
									break;
								}
							}
							// Column 16 pages up one row; at row 0 the index stays 0.
							if(x>=screen.scaleX(alignX+unitX*16) && (x<screen.scaleX(alignX+unitX*17)))//page up
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
								{
									int previousIndex=bufferKanaKanjiIndex-1;
									if(previousIndex>=0)
									{
										bufferKanaKanjiIndex=previousIndex;
									}
									break;
								}
							}
							// Paging down is allowed while (index+7)*7 is below the candidate
							// count. With 60 candidates the index goes 0, 1, 2 and stops, where
							// rows 2 to 8 show candidates 14 to 62, covering the last one at 59.
							if(x>=screen.scaleX(alignX+unitX*17) && (x<screen.scaleX(alignX+unitX*18)))//page down
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
								{
									int length=bufferKanaKanji.codePointCount(0, bufferKanaKanji.length());
									if((bufferKanaKanjiIndex+7)*7<length)
									{
										bufferKanaKanjiIndex=bufferKanaKanjiIndex+1;
									}
									break;
								}
							}
							if(x>=screen.scaleX(alignX+unitX*9) && (x<screen.scaleX(alignX+unitX*16)))//select candidate
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY*7)))
								{
									outerloop:
									for(int row=0;row<7;row++)
									{
										for(int col=0;col<7;col++)
										{
											if(x>=screen.scaleX(alignX+unitX*(9+col)) && (x<screen.scaleX(alignX+unitX*(9+col+1))))
											{
												// The tapped cell gives row and column in the grid,
												// and the candidate is at
												// (bufferKanaKanjiIndex+row)*7+col. Tapping a cell
												// past the last candidate does nothing.
												if(y>=kanjiDstRect.top+screen.scaleY(unitY*row) && (y<kanjiDstRect.top+screen.scaleY(unitY*(row+1))))
												{
													int length=bufferKanaKanji.codePointCount(0, bufferKanaKanji.length());
													if((bufferKanaKanjiIndex+row)*7+col<length)
													{
														// The candidate is tried out by measuring the
														// composition plus the chosen character and the
														// marker glyph; it is accepted only if four scaled
														// alignX margins plus that width fit inside the
														// screen width.
														StringBuilder candidate=new StringBuilder(bufferKana);
														candidate.append(new String(Character.toChars(bufferKanaKanji.codePointAt((bufferKanaKanjiIndex+row)*7+col))));
														candidate.append("\u21b5");
														
													    Rect bounds=new Rect();
													    textPaint.getTextBounds(candidate.toString(), 0, candidate.toString().length(), bounds);
													    if(screen.scaleX(alignX+alignX+alignX+alignX)+bounds.width()<screen.getWidth())
													    {
															bufferKana.append(new String(Character.toChars(bufferKanaKanji.codePointAt((bufferKanaKanjiIndex+row)*7+col))));
														    int index=(bufferKanaKanjiIndex+row)*7+col;
														    // The chosen candidate is moved to the front and the
														    // others keep their order. For "ABC" with index 2
														    // chosen, the stored string is "CAB".
														    StringBuilder reordered=new StringBuilder(new String(Character.toChars(bufferKanaKanji.codePointAt(index))));
															for(int codePointIndex=0;codePointIndex<length;codePointIndex++)
															{
																if(codePointIndex!=index)
																{
																	reordered.append(new String(Character.toChars(bufferKanaKanji.codePointAt(codePointIndex))));
																}
															}
														   
														   StringBuilder kanaBuffer=new StringBuilder();
														   for(int k=0;k<bufferKanjiList.size();k++)
														   {
														   	  kanaBuffer.append(bufferKanjiList.get(k).getValue());
														   }
														   // The reordered candidates are stored under the full
														   // reading, so the next lookup of the same reading
														   // offers this choice first; the reading and
														   // candidates are then cleared for the next word.
														   mapUserDefined.put(kanaBuffer.toString(), reordered.toString());
														   // Marks a learned choice so the next release closes
														   // the grid and returns to normal mode.
														   userDefinedAdded=true;
														   
														   bufferKanjiList.clear();
														   bufferKanaKanji=new StringBuilder();
														   bufferKanaKanjiIndex=0;
													     }
													    break outerloop;
												    }
												}
											}
										}
									}
									break;
								}
							}
						}
						break;
					}
					else
					{
						if(bufferKanjiList.size()>0)
						{
							float x=touchEvent.getXs().get(actionIndex);
							float y=touchEvent.getYs().get(actionIndex);
							// Column 8 of the bar opens the expanded grid starting at the first
							// row.
							if(x>=screen.scaleX(alignX+unitX*8) && (x<screen.scaleX(alignX+unitX*9)))//spread
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
								{
									spread=true;
									bufferKanaKanjiIndex=0;
									break;
								}
							}
							if(x>=screen.scaleX(alignX+unitX*16) && (x<screen.scaleX(alignX+unitX*17)))//page up
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
								{
									int previousIndex=bufferKanaKanjiIndex-1;
									if(previousIndex>=0)
									{
										bufferKanaKanjiIndex=previousIndex;
									}
									break;
								}
							}
							if(x>=screen.scaleX(alignX+unitX*17) && (x<screen.scaleX(alignX+unitX*18)))//page down
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
								{
									int length=bufferKanaKanji.codePointCount(0, bufferKanaKanji.length());
									// In the single-row bar, paging down is allowed while the next
									// row starts within the candidates. With 20 candidates the
									// index goes 0, 1, 2 and stops, showing candidates 14 to 19
									// last.
									if((bufferKanaKanjiIndex+1)*7<length)
									{
										bufferKanaKanjiIndex=bufferKanaKanjiIndex+1;
									}
									break;
								}
							}
							if(x>=screen.scaleX(alignX+unitX*9) && (x<screen.scaleX(alignX+unitX*16)))//select candidate
							{
								if(y>=kanjiDstRect.top && (y<kanjiDstRect.top+screen.scaleY(unitY)))
								{
									boolean selected=false;
									for(int col=0;col<7;col++)
									{
										if(x>=screen.scaleX(alignX+unitX*(9+col)) && (x<screen.scaleX(alignX+unitX*(9+col+1))))
										{
											int length=bufferKanaKanji.codePointCount(0, bufferKanaKanji.length());
											// Picks column col of the current row at index
											// bufferKanaKanjiIndex*7+col, under the same width
											// test, reordering and learning as in the grid.
											if(bufferKanaKanjiIndex*7+col<length)
											{
												 StringBuilder candidate=new StringBuilder(bufferKana);
												 candidate.append(new String(Character.toChars(bufferKanaKanji.codePointAt(bufferKanaKanjiIndex*7+col))));
												 candidate.append("\u21b5");
												 Rect bounds=new Rect();
												 textPaint.getTextBounds(candidate.toString(), 0, candidate.toString().length(), bounds);
												 if(screen.scaleX(alignX+alignX+alignX+alignX)+bounds.width() < screen.getWidth() )
												 {
													 bufferKana.append(new String(Character.toChars(bufferKanaKanji.codePointAt(bufferKanaKanjiIndex*7+col))));
    												 int index=bufferKanaKanjiIndex*7+col;
    											    StringBuilder reordered=new StringBuilder(new String(Character.toChars(bufferKanaKanji.codePointAt(index))));
    											    for(int codePointIndex=0;codePointIndex<length;codePointIndex++)
    												{
    												    if(codePointIndex!=index)
    												    {
    													    reordered.append(new String(Character.toChars(bufferKanaKanji.codePointAt(codePointIndex))));
    												    }
    												}
    												
    										    	StringBuilder kanaBuffer=new StringBuilder();
    											   for(int k=0;k<bufferKanjiList.size();k++)
    											    {
    												    kanaBuffer.append(bufferKanjiList.get(k).getValue());
    											    }
    											    mapUserDefined.put(kanaBuffer.toString(), reordered.toString());
    											
    										    	bufferKanjiList.clear();
    											    bufferKanaKanji=new StringBuilder();
    											    bufferKanaKanjiIndex=0;
												    selected=true;
											    }
											    break;
											}
										}
									}
									// Only an accepted candidate ends the event here; any other
									// tap on the bar falls through to the key hit test below.
									if(selected)
									{
										break;
									}
								}
							}
						}
					}
					
					
					// Only the first two pointers are tested, even if more fingers are down.
					if(pointerCount>1){
						pointerCount=2;
					}
					for(j=0;j<pointerCount;j++){
						float x=touchEvent.getXs().get(j);
						float y=touchEvent.getYs().get(j);
						boolean inside=false;
						
						// A pointer over a key that is already held does not press it again, so a
						// second down on the same key adds no duplicate.
						for(i=0;i<pressButtons.size();i++){
							KeyButton keyButton=pressButtons.get(i);
							if(keyButton.isActive()){
								if(x>=screen.scaleX(alignX+unitX*keyButton.getXpos()) && (x<screen.scaleX(alignX+unitX*(keyButton.getXpos()+keyButton.getWidthF())))){
									if(y>=screen.scaleY(alignY+260+unitY*keyButton.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(keyButton.getYpos()+1)))){
										inside=true;
										break;
									}
								}
							}
						}
						if(!inside){
							// Rows are found by testing y against the first key of each row, which
							// assumes every key in a row shares that row's position.
							for(i=0;i<keyRows.size();i++){
								KeyButton key=keyRows.get(i).get(0);
								if(y>=screen.scaleY(alignY+260+unitY*key.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(key.getYpos()+1)))){
									List<KeyButton> row=keyRows.get(i);
									for(int k=0;k<row.size();k++){
										KeyButton keyButton=keyRows.get(i).get(k);
										if(keyButton.isActive()){
											if(x>=screen.scaleX(alignX+unitX*keyButton.getXpos()) && (x<screen.scaleX(alignX+unitX*(keyButton.getXpos()+keyButton.getWidthF())))){
												if(y>=screen.scaleY(alignY+260+unitY*keyButton.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(keyButton.getYpos()+1)))){
													// The stored copy tracks focus, repeat state and
													// delay for this press, while the layout key itself
													// is passed to handleButton and receives the typed
													// value.
													KeyButton button=systemIME. new KeyButton(keyButton);
													button.setFocus(true);
													button.setState(1);
													button.setDelayCounter(0);
													pressNos.add(new Integer(button.getNo()));
													pressButtons.add(button);
													// handleButton is given true for addSrcDstRects
													// here, which appends the rectangles in step with
													// the copy just added to pressButtons.
													handleButton(keyButton, true, true);
													break;
												}
											}
										}
									}
									break;
								}
							}
						}
					}
				break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					// While the grid is open, a release only matters after a learned choice; it
					// then closes the grid and sets normal mode.
					if(spread)
					{
						if(userDefinedAdded)
						{
							spread=false;
							userDefinedAdded=false;
							flagKanaKanji=3;
						}
					}
					else
					{
						if(pointerCount>1){
							pointerCount=2;
						}
						// Only the pointer that was lifted is processed; other fingers keep their
						// keys held.
						for(j=0;j<pointerCount;j++){
							if(j!=actionIndex){
								continue;
							}
							float x=touchEvent.getXs().get(j);
							float y=touchEvent.getYs().get(j);
							
							i=0;
							while(i<pressButtons.size()){
								KeyButton keyButton=pressButtons.get(i);
								// On release, every pressed button in the lifted pointer's row is
								// dropped, and modifiers clear as their key is lifted.
								if(y>=screen.scaleY(alignY+260+unitY*keyButton.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(keyButton.getYpos()+1)))){
									if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())) || (keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(13.5f, keyButton.getXpos(), keyButton.getWidthF()))))
									{
										ctrl=false;
									}
									else if(keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())) || (keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(12.5f, keyButton.getXpos(), keyButton.getWidthF()))))
									{
										shift=false;
									}
									else if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(4.5f, keyButton.getXpos(), keyButton.getWidthF())))//Left alt
									{
										if(altLeft)
										{											
											altLeft=false;
											// Releasing left alt switches to IME 10 and draws its
											// pinyin view; right alt switches to IME 1 and draws
											// its zhuyin view. Each acts only when the window type
											// is 1 or 2 and shows the IME name in the menu
											// language.
											if(currentWindow.getType()==2)
											{
												systemIME.reset();										
												systemIME.setCurrentIME(10);
												systemIME.getPinyin().draw(canvas);
												if(host.getWindowData().getMenuConfig().language.equals("0"))
												{
													systemMessage.show("Pinyin", 0, 30);
												}
												else if(host.getWindowData().getMenuConfig().language.equals("1"))
												{
													systemMessage.show("拼音", 0, 30);
												}
											}
											else if(currentWindow.getType()==1)
											{
												systemIME.reset();										
												systemIME.setCurrentIME(10);
												systemIME.getPinyin().draw(canvas);
												if(host.getWindowData().getMenuConfig().language.equals("0"))
												{
													systemMessage.show("Pinyin", 0, 30);
												}
												else if(host.getWindowData().getMenuConfig().language.equals("1"))
												{
													systemMessage.show("拼音", 0, 30);
												}
												// For window type 1 this return skips the rest of
												// onDraw for this call, including all remaining
												// drawing.
												return;
											}
										}
									}
									else if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(10.5f, keyButton.getXpos(), keyButton.getWidthF())))//Right alt
									{
										if(altRight)
										{											
											altRight=false;
											if(currentWindow.getType()==2)
											{
												systemIME.reset();										
												systemIME.setCurrentIME(1);
												systemIME.getZhuyin().draw(canvas);
												if(host.getWindowData().getMenuConfig().language.equals("0"))
												{
													systemMessage.show("Zhuyin", 0, 30);
												}
												else if(host.getWindowData().getMenuConfig().language.equals("1"))
												{
													systemMessage.show("注音", 0, 30);
												}
											}
											else if(currentWindow.getType()==1)
											{
												systemIME.reset();										
												systemIME.setCurrentIME(1);
												systemIME.getZhuyin().draw(canvas);
												if(host.getWindowData().getMenuConfig().language.equals("0"))
												{
													systemMessage.show("Zhuyin", 0, 30);
												}
												else if(host.getWindowData().getMenuConfig().language.equals("1"))
												{
													systemMessage.show("注音", 0, 30);
												}
												return;
											}
										}
									}
									while(systemIME.removePressButton(keyButton)){};
									continue;
								}
								i++;
							}
						}
					}
				break;
				// A drag first clears focus on every held key, then refocuses the keys still under
				// a pointer, so keys a finger has slid off end up unfocused.
				case MotionEvent.ACTION_MOVE:
					if(!spread)
					{
						for(i=0;i<pressButtons.size();i++){
							pressButtons.get(i).setFocus(false);
						}
						if(pointerCount>1){
							pointerCount=2;
						}
						for(i=0;i<pointerCount;i++){
							float x=touchEvent.getXs().get(i);
							float y=touchEvent.getYs().get(i);
							boolean inside=false;
							
							// A pointer still over a held key only refocuses it; no new press or
							// action happens.
							for(j=0;j<pressButtons.size();j++){
								KeyButton keyButton=pressButtons.get(j);
								if(keyButton.isActive()){
									if(x>=screen.scaleX(alignX+unitX*keyButton.getXpos()) && (x<screen.scaleX(alignX+unitX*(keyButton.getXpos()+keyButton.getWidthF())))){
										if(y>=screen.scaleY(alignY+260+unitY*keyButton.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(keyButton.getYpos()+1)))){
											keyButton.setFocus(true);
											inside=true;
											break;
										}
									}
								}
							}
							if(!inside){
								for(j=0;j<keyRows.size();j++){
									KeyButton key=keyRows.get(j).get(0);
									if(y>=screen.scaleY(alignY+260+unitY*key.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(key.getYpos()+1)))){
										List<KeyButton> row=keyRows.get(j);
										for(int k=0;k<row.size();k++){
											KeyButton keyButton=keyRows.get(j).get(k);
											if(keyButton.isActive()){
												if(x>=screen.scaleX(alignX+unitX*keyButton.getXpos()) && (x<screen.scaleX(alignX+unitX*(keyButton.getXpos()+keyButton.getWidthF())))){
													if(y>=screen.scaleY(alignY+260+unitY*keyButton.getYpos()) && (y<screen.scaleY(alignY+260+unitY*(keyButton.getYpos()+1)))){
														KeyButton button=systemIME. new KeyButton(keyButton);
														button.setFocus(true);
														button.setState(1);
														button.setDelayCounter(0);
														pressNos.add(new Integer(button.getNo()));
														pressButtons.add(button);
														// Sliding onto a new key presses it immediately,
														// unlike the down path, passing the stored copy to
														// handleButton.
														handleButton(button, true, true);
														break;
													}
												}
											}
										}
										break;
									}
								}
							}
						}
						
						//Release pressed buttons the pointers have moved off
						i=0;
						// Every held key left without focus is released here, and any modifier it
						// held is turned off.
						while(i<pressButtons.size()){
							KeyButton keyButton=pressButtons.get(i);
							if(!keyButton.isFocus()){
								if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())) || (keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(13.5f, keyButton.getXpos(), keyButton.getWidthF()))))
								{
									ctrl=false;
								}
								else if(keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())) || (keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(12.5f, keyButton.getXpos(), keyButton.getWidthF()))))
								{
									shift=false;
								}
								else if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(4.5f, keyButton.getXpos(), keyButton.getWidthF())))//Left alt
								{
									altLeft=false;
								}
								else if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(10.5f, keyButton.getXpos(), keyButton.getWidthF())))//Right alt
								{
									altRight=false;
								}
								// Unlike the release path, removal is attempted once per button; i
								// is again not advanced after it.
								systemIME.removePressButton(keyButton);
								continue;
							}
							i++;
						}
					}
				break;
			}
			
			
			// The draw lists become the same objects as the press lists, so the rectangles and
			// buttons drawn below are the live press state.
			drawSrcRects=pressSrcRects;
			drawDstRects=pressDstRects;
			drawButtons=pressButtons;
			
			// Modifiers are set again from the held keys after each event, so ctrl, shift or alt
			// stays on as long as its key remains in pressButtons.
			for(i=0;i<drawButtons.size();i++){
				KeyButton keyButton=drawButtons.get(i);
				if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())) || (keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(13.5f, keyButton.getXpos(), keyButton.getWidthF()))))
				{
					ctrl=true;
				}
				else if(keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(0, keyButton.getXpos(), keyButton.getWidthF())) || (keyButton.isWithin(3, keyButton.getYpos(), 0) && (keyButton.isWithin(12.5f, keyButton.getXpos(), keyButton.getWidthF()))))
				{
					shift=true;			
				}
				else if((keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(4.5f, keyButton.getXpos(), keyButton.getWidthF()))))//Left alt
				{
					altLeft=true;
				}
				else if(keyButton.isWithin(4, keyButton.getYpos(), 0) && (keyButton.isWithin(10.5f, keyButton.getXpos(), keyButton.getWidthF())))//Right alt
				{
					altRight=true;
				}
			}
			
			
			// The event is removed only after it has been fully handled, so each onDraw handles
			// exactly one queued event.
			if(motionEvents!=null && motionEvents.size()>0)
			{
				motionEvents.remove(0);
			}
		}
		
		
		
		TerminalView currentWindow=screen.getCurrentWindow();
		if(currentWindow!=null)
		{
			// While a window of type 2 shows setting item 12, the keypad is tinted with that
			// dialog's current hue, saturation, brightness and contrast; otherwise with the menu
			// configuration values parsed as floats.
			if(currentWindow.getType()==2 && currentWindow.getWindowSetting().getItemNo()==12)
			{
				imagePaint.setColorFilter(ColorFilterHelper.adjustColor(currentWindow.getWindowSetting().getHueDegree(), currentWindow.getWindowSetting().getSaturationDegree(), currentWindow.getWindowSetting().getBrightnessDegree(), currentWindow.getWindowSetting().getContrastDegree()));
			}
			else
			{
				float hue=Float.parseFloat(host.getActivity().getSession().getMenuConfig().hueDegree);
				float saturation=Float.parseFloat(host.getActivity().getSession().getMenuConfig().saturationDegree);
				float brightness=Float.parseFloat(host.getActivity().getSession().getMenuConfig().brightnessDegree);
				float contrast=Float.parseFloat(host.getActivity().getSession().getMenuConfig().contrastDegree);
				
				imagePaint.setColorFilter(ColorFilterHelper.adjustColor(hue, saturation, brightness, contrast));
			}
		}
		
		
		// The base image depends on shift and the script flag: plain or shifted hiragana, katakana
		// or half-width katakana, all stretched to normalDstRect.
		if(shift)
		{
			if(flagHiraKataKataHalf==5)
			{
				canvas.drawBitmap(shiftHiraganaBitmap, null, normalDstRect, imagePaint);
			}
			else if(flagHiraKataKataHalf==6)
			{
				canvas.drawBitmap(shiftKatakanaBitmap, null, normalDstRect, imagePaint);	
			}
			
			if(flagHiraKataKataHalf==7)
			{
				canvas.drawBitmap(shiftHalfKatakanaBitmap, null, normalDstRect, imagePaint);
			}
		}
		else
		{
			if(flagHiraKataKataHalf==5)
			{
				canvas.drawBitmap(normalBitmap, null, normalDstRect, imagePaint);
			}
			else if(flagHiraKataKataHalf==6)
			{
				canvas.drawBitmap(katakanaBitmap, null, normalDstRect, imagePaint);
			}
			
			if(flagHiraKataKataHalf==7)
			{
				canvas.drawBitmap(halfKatakanaBitmap, null, normalDstRect, imagePaint);
			}
		}
		
		
		// In kana-kanji mode the first key of row 0 is drawn from the pressed image as a lasting
		// highlight, clipped to its own rectangle.
		if(flagKanaKanji==4)
		{
			KeyButton button=keyRows.get(0).get(0);
			float y=button.getYpos();
			float x=button.getXpos();
			float widthF=button.getWidthF();
			Rect srcRect=new Rect((int) (x*80+10), (int) (y*80+10), (int) ((x+widthF)*80+10), (int) ((y+1)*80+10));
			Rect dstRect=new Rect(screen.scaleX(alignX+unitX*x), screen.scaleY(alignY+260+unitY*y), screen.scaleX(alignX+unitX*(x+widthF)), screen.scaleY(alignY+260+unitY*(y+1)));
			canvas.save();
			canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
			canvas.drawBitmap(hiraganaPressBitmap, srcRect, dstRect, imagePaint);
			canvas.restore();
		}
		
		
		// drawSrcRects and drawDstRects are read with the same index as drawButtons, so each
		// pressed button is drawn with the rectangles recorded when it was pressed.
		for(int index=0;index<drawButtons.size();index++){
			KeyButton key=drawButtons.get(index);
			Rect srcRect=drawSrcRects.get(index);
			Rect dstRect=drawDstRects.get(index);
		
			// Ctrl, shift, the script toggle and right alt are highlighted only while focused and
			// never repeat.
			if(key.isWithin(4, key.getYpos(), 0) && (key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(4, key.getYpos(), 0) && (key.isWithin(13.5f, key.getXpos(), key.getWidthF()))))
			{
				if(key.isFocus())
				{
					canvas.save();
					canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
					canvas.drawBitmap(hiraganaPressBitmap, srcRect, dstRect, imagePaint);
					canvas.restore();
				}
				
			}
			else if(key.isWithin(3, key.getYpos(), 0) && (key.isWithin(0, key.getXpos(), key.getWidthF())) || (key.isWithin(3, key.getYpos(), 0) && (key.isWithin(12.5f, key.getXpos(), key.getWidthF()))))
			{
				if(key.isFocus())
				{
					canvas.save();
					canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
					canvas.drawBitmap(hiraganaPressBitmap, srcRect, dstRect, imagePaint);
					canvas.restore();
				}		
			}
			else if((key.isWithin(4, key.getYpos(), 0) && (key.isWithin(3, key.getXpos(), key.getWidthF()))))//Hira/Kata/Half Kata
			{
				if(key.isFocus())
				{
					canvas.save();
					canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
					canvas.drawBitmap(hiraganaPressBitmap, srcRect, dstRect, imagePaint);
					canvas.restore();
				}
			}
			else if((key.isWithin(4, key.getYpos(), 0) && (key.isWithin(10.5f, key.getXpos(), key.getWidthF()))))//Right alt
			{
				if(key.isFocus())
				{
					canvas.save();
					canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
					canvas.drawBitmap(hiraganaPressBitmap, srcRect, dstRect, imagePaint);
					canvas.restore();
				}
			}
			else
			{
				if(key.isFocus())
				{
					if(!(ctrl || shift))
					{
						// Repeat timing per held key, counted in frames: counter values 0 to 39 do
						// not repeat and 40 to 199 repeat every frame. At 200 the counter returns
						// to 0, giving a 40-frame pause followed by 160 repeating frames in each
						// 200-frame cycle.
						if(key.getDelayCounter()>0)
						{
							key.setState(3);
						}					
						if(key.getDelayCounter()>=40)
						{
							key.setState(2);
						}
						if(key.getDelayCounter()>=200)
						{
							key.setState(1);
							key.setDelayCounter(0);
						}
						
						//Repeat held keys
						if(key.getState()==2)
						{
							// Text keys repeat, and among function keys only backspace, Tab,
							// Delete and Space. Repeats pass false for addSrcDstRects, so the
							// rectangle lists do not grow.
							if(key.getType()=='t')
							{
								handleButton(key,false,true);
							}
							else if(key.getType()=='f')
							{
								if((key.isWithin(0, key.getYpos(), 0) && (key.isWithin(14, key.getXpos(), key.getWidthF()))) || (key.isWithin(1, key.getYpos(), 0) && (key.isWithin(0, key.getXpos(), key.getWidthF())))
									|| (key.isWithin(2, key.getYpos(), 0) && (key.isWithin(15, key.getXpos(), key.getWidthF()))) || (key.isWithin(4, key.getYpos(), 0) && (key.isWithin(6, key.getXpos(), key.getWidthF()))))
								{
									handleButton(key,false,true);
								}
							}
						}
						
						// The counter only advances while neither ctrl nor shift is held, so
						// holding a modifier freezes repeat for every other key.
						key.setDelayCounter(key.getDelayCounter()+1);
					}
					
					// The whole pressed image for the current script is drawn over the keypad but
					// clipped to this key's rectangle, so only the key itself shows as pressed.
					canvas.save();
					canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);
					if(shift)
					{
						if(flagHiraKataKataHalf==5)//HIRAGANA
						{
							canvas.drawBitmap(shiftHiraganaPressBitmap, null, normalDstRect, imagePaint);
						}
						else if(flagHiraKataKataHalf==6)//KATAKANA
						{
							canvas.drawBitmap(shiftKatakanaPressBitmap, null, normalDstRect, imagePaint);
						}

						if(flagHiraKataKataHalf==7)//HALF KATAKANA
						{
							canvas.drawBitmap(shiftHalfKatakanaPressBitmap, null, normalDstRect, imagePaint);
						}
					}
					else
					{
						if(flagHiraKataKataHalf==5)//HIRAGANA
						{
							canvas.drawBitmap(hiraganaPressBitmap, null, normalDstRect, imagePaint);
						}
						else if(flagHiraKataKataHalf==6)//KATAKANA
						{
							canvas.drawBitmap(katakanaPressBitmap, null, normalDstRect, imagePaint);
						}

						if(flagHiraKataKataHalf==7)//HALF KATAKANA
						{
							canvas.drawBitmap(halfKatakanaPressBitmap, null, normalDstRect, imagePaint);
						}
					}
					canvas.restore();			
				}
			}
		}
		

		// In normal mode the cursor image and composition text appear only while bufferKana has
		// text.
		if(flagKanaKanji==3)
		{
			if(bufferKana!=null && bufferKana.length()>0)
			{
				canvas.drawBitmap(cursorBitmap, null, cursorDstRect, imagePaint);
				
				if(bufferKana!=null && bufferKana.length()>0)
				{
					StringBuilder output;
					if(curDraw){
						// The text is cut at the first character that would push its right edge,
						// plus the marker glyph's width, past the kanji bar's right edge.
						float enterWidth=textPaint.measureText("\u21b5");
						float textLeft=screen.scaleX(alignX+alignX)+systemIME.getImeText().getLeft();
						int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
						StringBuilder sb=new StringBuilder();
						for(int codePointIndex=0;codePointIndex<bufferLength;codePointIndex++){
							sb.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
							if(textLeft+textPaint.measureText(sb.toString(), 0, sb.toString().length())+enterWidth>kanjiDstRect.right){
								StringBuilder truncated=new StringBuilder();
								for(int i=0;i<codePointIndex;i++){
									truncated.append(new String(Character.toChars(bufferKana.codePointAt(i))));
								}
								// The cut replaces bufferKana itself, so characters that do not
								// fit are dropped from the composition, not just hidden.
								bufferKana=new StringBuilder(truncated);
								break;
							}	
						}
						output=new StringBuilder();
						output.append(bufferKana.toString());
						output.append("\u21b5");
					}else{
						float enterWidth=textPaint.measureText("\u21b5");
						float textLeft=screen.scaleX(alignX+alignX)+systemIME.getImeText().getLeft();
						int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
						StringBuilder sb=new StringBuilder();
						for(int codePointIndex=0;codePointIndex<bufferLength;codePointIndex++){
							sb.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
							if(textLeft+textPaint.measureText(sb.toString(), 0, sb.toString().length())+enterWidth>kanjiDstRect.right){
								StringBuilder truncated=new StringBuilder();
								for(int i=0;i<codePointIndex;i++){
									truncated.append(new String(Character.toChars(bufferKana.codePointAt(i))));
								}
								bufferKana=new StringBuilder(truncated);
								break;
							}	
						}
						output=bufferKana;
					}
					float textLeft=screen.scaleX(alignX+alignX)+systemIME.getImeText().getLeft();
					// The text's baseline is the bar's vertical middle plus 0.15 of a scaled unit,
					// moved by the IME text object's offsets.
					canvas.drawText(output.toString(), textLeft, kanjiDstRect.top+kanjiDstRect.height()/2+screen.scaleY(unitY*0.15f)+systemIME.getImeText().getTop(), textPaint);
				}
			}
		}
		else if(flagKanaKanji==4)
		{
			if(bufferKanjiList!=null && bufferKanjiList.size()>0)
			{
				// The kanji bar image is shown whenever a reading or composed text exists in
				// kana-kanji mode.
				canvas.drawBitmap(kanjiBitmap, null, kanjiDstRect, imagePaint);
			}
			else if(bufferKana!=null && bufferKana.length()>0)
			{
				canvas.drawBitmap(kanjiBitmap, null, kanjiDstRect, imagePaint);
			}

			// The composed text is cut to fit and drawn in the same way as in normal mode.
			if(bufferKana!=null && bufferKana.length()>0)
			{
				StringBuilder output;
				if(curDraw){
					float enterWidth=textPaint.measureText("\u21b5");
					float textLeft=screen.scaleX(alignX+alignX)+systemIME.getImeText().getLeft();
					int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
					StringBuilder sb=new StringBuilder();
					for(int codePointIndex=0;codePointIndex<bufferLength;codePointIndex++){
						sb.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
						if(textLeft+textPaint.measureText(sb.toString(), 0, sb.toString().length())+enterWidth>kanjiDstRect.right){
							StringBuilder truncated=new StringBuilder();
							for(int i=0;i<codePointIndex;i++){
								truncated.append(new String(Character.toChars(bufferKana.codePointAt(i))));
							}
							bufferKana=new StringBuilder(truncated);
							break;
						}	
					}
					output=new StringBuilder();
					output.append(bufferKana.toString());
					output.append("\u21b5");
				}else{
					float enterWidth=textPaint.measureText("\u21b5");
					float textLeft=screen.scaleX(alignX+alignX)+systemIME.getImeText().getLeft();
					int bufferLength=bufferKana.codePointCount(0, bufferKana.length());
					StringBuilder sb=new StringBuilder();
					for(int codePointIndex=0;codePointIndex<bufferLength;codePointIndex++){
						sb.append(new String(Character.toChars(bufferKana.codePointAt(codePointIndex))));
						if(textLeft+textPaint.measureText(sb.toString(), 0, sb.toString().length())+enterWidth>kanjiDstRect.right){
							StringBuilder truncated=new StringBuilder();
							for(int i=0;i<codePointIndex;i++){
								truncated.append(new String(Character.toChars(bufferKana.codePointAt(i))));
							}
							bufferKana=new StringBuilder(truncated);
							break;
						}	
					}
					output=bufferKana;
				}
				float textLeft=screen.scaleX(alignX+alignX)+systemIME.getImeText().getLeft();
				canvas.drawText(output.toString(), textLeft, kanjiDstRect.top+kanjiDstRect.height()/2+screen.scaleY(unitY*0.15f)+systemIME.getImeText().getTop(), textPaint);
			}

			if(bufferKanjiList!=null && bufferKanjiList.size()>0)
			{
				// Each reading key's character is drawn in its own unit column from the left, near
				// the bar's top.
				for(int index=0;index<bufferKanjiList.size();index++)
				{
					String key=bufferKanjiList.get(index).getKey();
					canvas.drawText(key, screen.scaleX(alignX+unitX*index+unitX*0.15f)+systemIME.getImeText().getLeft(), kanjiDstRect.top+screen.scaleY(unitY*0.15f)+systemIME.getImeText().getTop(), textPaint);
				}
				
				if(bufferKanaKanji.length()>0)
				{
					String words=bufferKanaKanji.toString();
					int bufferLength=words.length();
					int wordCount=words.codePointCount(0, bufferLength);
					
					if(spread)
					{
						canvas.drawBitmap(kanjiSpreadBitmap, null, kanjiSpreadDstRect, imagePaint);
						// The grid starts at the first candidate of the current page row and draws
						// up to 49 candidates.
						int index=bufferKanaKanjiIndex*7;	
						// In spread view, seven rows are drawn starting at the page row. Each row
						// advances by half the bar height.
						while(index<wordCount && index<(bufferKanaKanjiIndex+7)*7)
						{
							StringBuilder word=new StringBuilder(new String(Character.toChars(words.codePointAt(index))));
							// Each candidate's column is its index modulo 7, offset by 9 units;
							// for example, candidate 10 goes in column 12.
							canvas.drawText(word.toString(), screen.scaleX(alignX+unitX*((index%7)+9)+unitX*0.15f)+systemIME.getImeText().getLeft(), kanjiDstRect.top+(index/7-bufferKanaKanjiIndex)*kanjiDstRect.height()/2+screen.scaleY(unitY*0.15f)+systemIME.getImeText().getTop(), textPaint);
							index++;
						}
					}
					else
					{
						// The single-row bar shows at most seven candidates starting at the
						// current page row.
						int index=bufferKanaKanjiIndex*7;
						int count=0;
						while(index<wordCount && count<7)
						{
							StringBuilder word=new StringBuilder(new String(Character.toChars(words.codePointAt(index))));
							canvas.drawText(word.toString(), screen.scaleX(alignX+unitX*((index%7)+9)+unitX*0.15f)+systemIME.getImeText().getLeft(), kanjiDstRect.top+screen.scaleY(unitY*0.15f)+systemIME.getImeText().getTop(), textPaint);
							index++;
							count++;
						}
					}					
				}
			}
		}
	}

	public void setAlignX(float alignX)
	{
		this.alignX=alignX;
	}

	public void setAlignY(float alignY)
	{
		this.alignY=alignY;
	}

	public void setAltLeft(boolean altLeft)
	{
		this.altLeft=altLeft;
	}

	public void setAltRight(boolean altRight)
	{
		this.altRight=altRight;
	}

	public void setBufferKana(StringBuilder bufferKana)
	{
		this.bufferKana=bufferKana;
	}

	public void setBufferKanaKanji(StringBuilder bufferKanaKanji)
	{
		this.bufferKanaKanji=bufferKanaKanji;
	}

	/**
	 * Sets the first candidate row shown; no range check is made against the number of candidates.
	 */
	public void setBufferKanaKanjiIndex(int bufferKanaKanjiIndex)
	{
		this.bufferKanaKanjiIndex=bufferKanaKanjiIndex;
	}

	/**
	 * Replaces the reading list that onDraw and handleButton read and clear.
	 */
	public void setBufferKanji(List<KeyButton> bufferKanjiList)
	{
		this.bufferKanjiList=bufferKanjiList;
	}

	public void setCtrl(boolean ctrl)
	{
		this.ctrl=ctrl;
	}

	public void setCurDraw(boolean curDraw)
	{
		this.curDraw=curDraw;
	}

	/**
	 * Expected to be 5, 6 or 7; with any other value no base keypad image is drawn and text keys
	 * add nothing.
	 */
	public void setFlagHiraKataKataHalf(int flagHiraKataKataHalf)
	{
		this.flagHiraKataKataHalf=flagHiraKataKataHalf;
	}

	/**
	 * Expected to be 3 or 4; other values make text keys return without effect in handleButton.
	 */
	public void setFlagKanaKanji(int flagKanaKanji)
	{
		this.flagKanaKanji=flagKanaKanji;
	}

	public void setKanaConfig(KanaConfig kanaConfig)
	{
		this.kanaConfig=kanaConfig;
	}

	public void setKanaTable(KanaTable kanaTable)
	{
		this.kanaTable=kanaTable;
	}

	public void setKanjiDstRect(Rect kanjiDstRect)
	{
		this.kanjiDstRect=kanjiDstRect;
	}

	public void setKanjiSpreadDstRect(Rect kanjiSpreadDstRect)
	{
		this.kanjiSpreadDstRect=kanjiSpreadDstRect;
	}

	/**
	 * Replaces the event queue shared with the touch listener, which reads this field each time it
	 * adds an event.
	 */
	public void setListMotionEvent(List<TouchInfo> motionEvents)
	{
		this.motionEvents=motionEvents;
	}

	/**
	 * Replacing one press list without the matching rectangle lists breaks the index pairing that
	 * onDraw relies on.
	 */
	public void setListPressButton(List<KeyButton> pressButtons)
	{
		this.pressButtons=pressButtons;
	}

	public void setListPressDstRect(List<Rect> pressDstRects)
	{
		this.pressDstRects=pressDstRects;
	}

	public void setListPressNo(List<Integer> pressNos)
	{
		this.pressNos=pressNos;
	}

	public void setListPressSrcRect(List<Rect> pressSrcRects)
	{
		this.pressSrcRects=pressSrcRects;
	}

	public void setMapUserDefined(Map<String, String> mapUserDefined)
	{
		this.mapUserDefined=mapUserDefined;
	}

	public void setNormalDstRect(Rect normalDstRect)
	{
		this.normalDstRect=normalDstRect;
	}

	public void setShift(boolean shift)
	{
		this.shift=shift;
	}

	public void setSpread(boolean spread)
	{
		this.spread=spread;
	}

	public void setSystemMessage(SystemMessage systemMessage)
	{
		this.systemMessage=systemMessage;
	}

	public void setUnitX(float unitX)
	{
		this.unitX=unitX;
	}

	public void setUnitY(float unitY)
	{
		this.unitY=unitY;
	}
}
