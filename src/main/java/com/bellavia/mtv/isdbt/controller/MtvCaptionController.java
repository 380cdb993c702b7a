/*
 * Turns caption data from a listener callback into views placed in four stacked LinearLayout rows
 * inside a host layout. The host calls setCaptionView first to supply the context, root layout and
 * font. It then calls startCaption, which starts captions in Jelly, attaches the rows and
 * registers this object as the listener; stopCaption undoes both. Each callback carries either
 * text, a pattern-character bitmap, or an empty string with a control command that changes colour,
 * row, font size or flashing state for the views that follow. In the JAPAN region text is wrapped
 * row by row against per-orientation limits; elsewhere the whole accumulated caption goes into one
 * view, and a delayed runnable clears everything when data stops arriving.
 */
package com.bellavia.mtv.isdbt.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.RegionMap;

import java.util.ArrayList;

public class MtvCaptionController implements MtvListener.onCaptionListener {
	/**
	 * The constructor stores itself here, so any construction, not only getInstance, replaces the
	 * shared instance.
	 */
	private static MtvCaptionController sInstance = null;
	/**
	 * Context, root layout and font are static and shared; they stay null until setCaptionView and
	 * are nulled again by destory.
	 */
	private static Context mContext = null;
	private static LinearLayout mRootLayout = null;

	private final String TAG = "MtvCaptionController";
	/**
	 * Line width is counted in units: a normal character is one unit, a middle-size string counts
	 * half its length rounded up, and a pattern character counts one. Portrait allows 12 units on
	 * 4 rows and landscape 16 units on 3 rows, so in landscape the fourth row gets no views.
	 */
	private final int MAX_LENGTH_OF_CHAR_ON_PORTRAIT_MODE = 12;
	private final int MAX_LENGTH_OF_CHAR_ON_LANDSCAPE_MODE = 16;
	private final int MAX_LINE_ON_PORTRAIT_MODE = 4;
	private final int MAX_LINE_ON_LANDSCAPE_MODE = 3;

	/**
	 * Created in setCaptionView and attached to the root in order by startCaption;
	 * mCaptionLayoutIndex selects the row that receives the next view.
	 */
	private LinearLayout[] mCaptionLayout;
	/**
	 * Used width per row in units, compared with getMaxLengthOfCaptionEachLine to decide wrapping;
	 * mCountOfRealCaptionString holds the plain character count for the same rows.
	 */
	private int[] mCountOfCaptionString;
	private int[] mCountOfRealCaptionString;
	private TextView mCaptionView;
	private ImageView mPatternCharView;

	private int mCaptionLayoutIndex;
	/**
	 * Applied to each new TextView and to the set pixels of each new pattern bitmap; captionClear
	 * resets it to white.
	 */
	private int mTextColor;
	private String mCaptionStr;
	/**
	 * While flashing is on, new views go to one of these lists depending on mFlashingViewInverted.
	 * mFlashing shows one list while hiding the other, so the two groups blink in opposite phase.
	 */
	private ArrayList<View> mFlashingViewArray;
	private ArrayList<View> mFlashingInvertedViewArray;
	private boolean mIsFlashingData;
	private boolean mFlashingViewInverted;
	private boolean mIsMiddleSize;
	private int mOriginalLengthOfCaptionStr;

	/**
	 * Pixel sizes, applied with COMPLEX_UNIT_PX, for views created afterwards; views already on
	 * screen keep their size.
	 */
	private float mCaptionSize_Portrait;
	private float mCaptionSize_Landscape;

	private boolean mCaptionStarted;
	/**
	 * Accumulated text outside JAPAN: a cmd of 0 starts it afresh, any other cmd appends a new
	 * line, and the whole string is redrawn each time.
	 */
	private String mCaptionstring;
	/**
	 * Created when the class loads; with the no-argument constructor, its runnables run on the
	 * looper of that thread.
	 */
	private static Handler mHandler = new Handler();
	private static Typeface mJapaneseFont = null;

	/**
	 * Every caption callback reschedules this, so it fires only after a gap with no data: 10 s in
	 * JAPAN, 5 s elsewhere, or 14 s after the extend command.
	 */
	private Runnable mRunnableCaptionClear = new Runnable() {
		public void run() {
			captionClear();
		}
	};
	private boolean mFlashingShow;
	/**
	 * mFlashingShow starts false, so the first run ever shows the normal list and hides the
	 * inverted one. Each later run swaps them.
	 */
	private Runnable mFlashing = new Runnable() {
		public void run() {
			if (mFlashingViewArray != null) {
				if (!mFlashingShow) {
					mFlashingShow = true;
					for (int i = 0; i < mFlashingViewArray.size(); i++) {
						mFlashingViewArray.get(i).setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < mFlashingInvertedViewArray.size(); i++) {
						mFlashingInvertedViewArray.get(i).setVisibility(View.INVISIBLE);
					}
				} else {
					mFlashingShow = false;
					for (int i = 0; i < mFlashingViewArray.size(); i++) {
						mFlashingViewArray.get(i).setVisibility(View.INVISIBLE);
					}
					for (int i = 0; i < mFlashingInvertedViewArray.size(); i++) {
						mFlashingInvertedViewArray.get(i).setVisibility(View.VISIBLE);
					}
				}
				// Reposting keeps the once-per-second loop alive until captionClear or
				// setFlahsingDataStart removes the callback.
				mHandler.postDelayed(mFlashing, 1000);
			}
		}
	};

	/**
	 * The constructor publishes itself in sInstance, which is why the new object is not assigned
	 * here.
	 */
	public static MtvCaptionController getInstance() {
		if (sInstance == null) {
			new MtvCaptionController();
		}
		return sInstance;
	}

	/**
	 * Only drops the static references; it neither stops captions in Jelly nor unregisters the
	 * listener, and posted runnables stay queued.
	 */
	public static void destory() {
		mContext = null;
		mRootLayout = null;
		mJapaneseFont = null;
		sInstance = null;
	}

	/**
	 * Allocates arrays and sets defaults. The row layouts and flashing lists stay null until
	 * setCaptionView, so that call must come before startCaption or any caption data.
	 */
	public MtvCaptionController() {
		mCaptionLayout = new LinearLayout[4];
		mCountOfCaptionString = new int[4];
		mCountOfRealCaptionString = new int[4];

		mCaptionView = null;
		mPatternCharView = null;

		mCaptionLayoutIndex = 0;
		mTextColor = Color.WHITE;
		mCaptionStr = null;

		mFlashingViewArray = null;
		mFlashingInvertedViewArray = null;
		mIsFlashingData = false;
		mFlashingViewInverted = false;

		mIsMiddleSize = false;
		mOriginalLengthOfCaptionStr = 0;

		mCaptionSize_Portrait = 25.0f;
		mCaptionSize_Landscape = 27.0f;

		mCaptionStarted = false;
		mCaptionstring = null;

		mFlashingShow = false;

		sInstance = this;
	}

	public void setCaptionView(Context context, LinearLayout rootLayout, Typeface jpFont) {
		mContext = context;
		mRootLayout = rootLayout;
		mJapaneseFont = jpFont;

		// Calling setCaptionView again replaces the rows with new layouts that startCaption
		// attaches only if captions are not already started.
		for (int i = 0; i < 4; i++) {
			mCaptionLayout[i] = new LinearLayout(mContext);
			mCaptionLayout[i].setGravity(Gravity.CENTER_HORIZONTAL);
		}
		for (int i = 0; i < mCountOfCaptionString.length; i++) {
			mCountOfCaptionString[i] = 0;
			mCountOfRealCaptionString[i] = 0;
		}
		mFlashingViewArray = new ArrayList<View>();
		mFlashingInvertedViewArray = new ArrayList<View>();
	}

	/**
	 * Define caption size
	 */
	public void setCaptionSize(int portraitSize, int landscapeSize) {
		mCaptionSize_Portrait = portraitSize;
		mCaptionSize_Landscape = landscapeSize;
	}

	/**
	 * Does work only while stopped; when already started it returns true without asking Jelly
	 * again. On success each row is emptied before it is re-added, so views from an earlier
	 * session do not reappear.
	 */
	public boolean startCaption(int lang) {
		boolean ret = true;
		if (!mCaptionStarted) {
			ret = Jelly.getInstance().startCaption(lang);
			if (ret != false) {
				mCaptionStarted = true;
				if (mRootLayout != null) {
					mRootLayout.removeAllViews();
					for (int i = 0; i < 4; i++) {
						mCaptionLayout[i].removeAllViews();
						mRootLayout.addView(mCaptionLayout[i]);
					}
				}
				if (sInstance != null) {
					MtvListener.setCaptionListener(this);
				}
			}
		}
		return ret;
	}

	/**
	 * Does not check mCaptionStarted, so it also calls Jelly when captions were never started;
	 * pending clear and flashing runnables stay posted.
	 */
	public void stopCaption() {
		Jelly.getInstance().stopCaption();
		if (mRootLayout != null) {
			mRootLayout.removeAllViews();
		}
		MtvListener.setCaptionListener(null);
		mCaptionStarted = false;
	}

	public boolean captionStarted() {
		return mCaptionStarted;
	}

	@Override
	public void onCaptionDataReceived(int cmd, int cmd_arg, String str) {

		int width;
		int height;

		// Restarted on every callback, text or command, so captions disappear only after the
		// region's quiet period.
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnableCaptionClear);
			if (Jelly.getInstance().getArea() == RegionMap.JAPAN) {
				mHandler.postDelayed(mRunnableCaptionClear, 10000);
			} else {
				mHandler.postDelayed(mRunnableCaptionClear, 5000);
			}
		}

		if (str.length() > 0) {
			if (Jelly.getInstance().getArea() == RegionMap.JAPAN) {
				// A cmd above 7 with a positive cmd_arg marks a pattern character whose bitmap is
				// str, one character per pixel; anything else is treated as text.
				if ((cmd > 7) && (cmd_arg > 0)) {
					// Pattern character: cmd is the width, cmd_arg the height
					width = cmd;
					height = cmd_arg;
					// The product is widened to long so a large width times height cannot overflow
					// int and pass the check; a 16x16 pattern needs at least 256 characters.
					if ((long) width * height <= str.length()) {
						setPatternChar(createPatternData(width, height, str));
					} else {
						Log.e(TAG, "Pattern character data is shorter than its size");
					}
				} else {
					mCaptionstring = new String(str);
					setText(mCaptionstring);
				}
			} else {
				if (cmd == 0) {
					mCaptionstring = new String(str);
				}else{
					mCaptionstring +="\n"+str;
				}
				setText(mCaptionstring);
			}
		} else {
			// An empty str with cmd 0 or below does nothing beyond restarting the timer.
			if (cmd > 0) {
				switch (cmd) {
				case Jelly.CAPTION_CMD_CLEAR:
					captionClear();
					break;
				case Jelly.CAPTION_CMD_COLOR:
					setColor(translateArgument2Color(cmd_arg));
					break;
				case Jelly.CAPTION_CMD_NEWLINE:
					setNewLine();
					break;
				case Jelly.CAPTION_CMD_FONTSIZE:
					setFontSize(cmd_arg);
					break;
				case Jelly.CAPTION_CMD_FLASHING:
					// 1 sends later views to the inverted list, 2 to the normal list, 3 stops
					// collecting; other values are ignored.
					if (cmd_arg == 1) {
						setFlahsingDataStart(mHandler,true);
					} else if (cmd_arg == 2) {
						setFlahsingDataStart(mHandler,false);
					} else if (cmd_arg == 3) {
						setFlashingDataEnd();
					}
					break;
				case Jelly.CAPTION_CMD_FOREGROUND_COLOR_CHARACTER: // filled 16x16 white block
					// createPatternData reads the current colour for each set pixel, so white is
					// set before the call. The previous colour is restored afterwards so following
					// text keeps it.
					String msg = new String();
					for (int i = 0; i < 256; i++) {
						msg += "1";
					}
					int color = getColor();
					setColor(0xffffffff);
					width = 16;
					height = 16;
					setPatternChar(createPatternData(width, height, msg));
					setColor(color);
					break;
				case Jelly.CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE: // keep caption on screen longer
					if (mHandler != null) {
						mHandler.removeCallbacks(mRunnableCaptionClear);
						// The 14 s delay lasts only until the next callback, which reschedules the
						// clear with the region timeout.
						mHandler.postDelayed(mRunnableCaptionClear, 14000);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Reads source row-major, character i*w+j for pixel (j,i): '0' gives a transparent pixel and
	 * any other character the current text colour. For w=2, h=2 and "0110", the top-left and
	 * bottom-right pixels are transparent and the other two coloured. source must hold at least
	 * w*h characters.
	 */
	private Drawable createPatternData(int w, int h, String source) {
		Bitmap img = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				if (String.valueOf(source.charAt(i * w + j)).equals("0")) {
					img.setPixel(j, i, 0x00000000);
				} else {
					try {
						img.setPixel(j, i, getColor());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		float ratio = 1;
		// With ratio 1 the scaled copy keeps the w by h size of img.
		Bitmap temp = Bitmap.createScaledBitmap(img, (int) (w * ratio), (int) (h * ratio), false);
		return new BitmapDrawable(mContext.getResources(), temp);
	}

	/**
	 * Unknown arguments fall through to the initial opaque black.
	 */
	private int translateArgument2Color(int cmd_arg) {
		int color = 0xff000000;
		switch (cmd_arg) {
		case Jelly.CAPTION_COLOR_BLACK:
			color = 0xff000000;
			break;
		case Jelly.CAPTION_COLOR_RED:
			color = 0xffff0000;
			break;
		case Jelly.CAPTION_COLOR_GREEN:
			color = 0xff00ff00;
			break;
		case Jelly.CAPTION_COLOR_YELLOW:
			color = 0xffffff00;
			break;
		case Jelly.CAPTION_COLOR_BLUE:
			color = 0xff0000ff;
			break;
		case Jelly.CAPTION_COLOR_MAGENTA:
			color = 0xffff00ff;
			break;
		case Jelly.CAPTION_COLOR_CYAN:
			color = 0xff00ffff;
			break;
		case Jelly.CAPTION_COLOR_WHITE:
			color = 0xffffffff;
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * In JAPAN, places text on the current row and wraps by recursion. The part that fits becomes
	 * one view, the row index advances and the remainder is placed by a recursive call, until the
	 * rest fits or the rows run out, when the remainder is dropped with a log. Outside JAPAN it
	 * clears all rows and shows the whole string in one view in row 0.
	 */
	private void setText(String text) {
		mCaptionStr = text;
		if (Jelly.getInstance().getArea() == RegionMap.JAPAN) {
			Log.i(TAG," Regionmap is japan");
			if (mIsMiddleSize) {
				// Middle-size width is half the length rounded up: 5 characters count as 3 units.
				int tmp = mCaptionStr.length();
				mOriginalLengthOfCaptionStr = (tmp / 2 + tmp % 2);
			} else {
				mOriginalLengthOfCaptionStr = mCaptionStr.length();
			}

			if (mCaptionStr != null && mCountOfCaptionString != null) {
				// One LinearLayout has caption data that amount of caption is number of
				// character which can display in one line
				if (mCaptionLayoutIndex >= getMaxLineOfCaption()) {
					// Can't display caption
					Log.i(TAG, "Caption data overflow. It is spec out!!!");
				} else {
					// Example, portrait and normal size: the row already holds 8 units and a
					// 10-character string arrives. 8+10 exceeds 12, so 4 characters stay on this
					// row, its count reaches 12, and the remaining 6 go to the next row.
					if (mCountOfCaptionString[mCaptionLayoutIndex] + mOriginalLengthOfCaptionStr > getMaxLengthOfCaptionEachLine()) {
						// Print caption string as much as affordable. Then call next line
						// to print out remain string
						// A line filled before a rotation to portrait can hold more than fits now
						int MaxLengthOfCaption = Math.max(0, getMaxLengthOfCaptionEachLine()
								- mCountOfCaptionString[mCaptionLayoutIndex]);
						// In middle size each free unit holds two characters, so the free units
						// are doubled to get a character count.
						if (mIsMiddleSize) {
							MaxLengthOfCaption *= 2;
						}
						String newString = mCaptionStr.substring(MaxLengthOfCaption, mCaptionStr.length());
						mCaptionStr = mCaptionStr.substring(0, MaxLengthOfCaption);
						mCountOfCaptionString[mCaptionLayoutIndex] += MaxLengthOfCaption;
						mCountOfRealCaptionString[mCaptionLayoutIndex] += mCaptionStr.length();
						// Each piece gets its own TextView with the current colour, font and
						// orientation-dependent pixel size; landscape adds a black shadow and bold
						// markup.
						mCaptionView = new TextView(mContext);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(params);
						mCaptionView.setLayoutParams(captionParams);
						mCaptionView.setTextColor(mTextColor);
						mCaptionView.setGravity(Gravity.CENTER_HORIZONTAL);
						if (mJapaneseFont != null) {
							mCaptionView.setTypeface(mJapaneseFont);
						}
						if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCaptionSize_Portrait);
							mCaptionView.setText(mCaptionStr);
							if (mIsMiddleSize) {
								mCaptionView.setTextScaleX(0.5f);
							}
						} else {
							mCaptionView.setShadowLayer(4, 1, 1, Color.BLACK);
							mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCaptionSize_Landscape);
							mCaptionView.setText(Html.fromHtml("<b>" + mCaptionStr + "</b>"));
							if (mIsMiddleSize) {
								mCaptionView.setTextScaleX(0.5f);
							}
						}
						// Views created while flashing is on join the list chosen by the last
						// flashing command, so mFlashing toggles them.
						if (mIsFlashingData) {
							if (!mFlashingViewInverted) {
								mFlashingViewArray.add(mCaptionView);
							}else{
								mFlashingInvertedViewArray.add(mCaptionView);
							}
						}
						mCaptionLayout[mCaptionLayoutIndex].addView(mCaptionView);
						// The row advances before the recursive call so the remainder starts on a
						// fresh row; the line-limit check at the top of setText ends the recursion
						// past the last row.
						++mCaptionLayoutIndex;
						// Call next line for remain string
						setText(newString);
					} else {// current setText data fit to one line
						mCountOfCaptionString[mCaptionLayoutIndex] += mOriginalLengthOfCaptionStr;
						mCountOfRealCaptionString[mCaptionLayoutIndex] += mCaptionStr.length();
						mCaptionView = new TextView(mContext);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(params);
						mCaptionView.setLayoutParams(captionParams);
						mCaptionView.setTextColor(mTextColor);
						mCaptionView.setGravity(Gravity.CENTER_HORIZONTAL);
						if (mJapaneseFont != null) {
							mCaptionView.setTypeface(mJapaneseFont);
						}
						if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCaptionSize_Portrait);
							mCaptionView.setText(mCaptionStr);
							if (mIsMiddleSize) {
								mCaptionView.setTextScaleX(0.5f);
							}
						} else {
							mCaptionView.setShadowLayer(4, 1, 1, Color.BLACK);
							mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCaptionSize_Landscape);
							mCaptionView.setText(Html.fromHtml("<b>" + mCaptionStr + "</b>"));
							if (mIsMiddleSize) {
								mCaptionView.setTextScaleX(0.5f);
							}
						}
						
						if (mIsFlashingData) {
							if (!mFlashingViewInverted) {
								mFlashingViewArray.add(mCaptionView);
							}else{
								mFlashingInvertedViewArray.add(mCaptionView);
							}
						}
						mCaptionLayout[mCaptionLayoutIndex].addView(mCaptionView);
					}
				}
			}
		} else {
			// All rows and counters are cleared first because mCaptionstring already carries every
			// earlier line.
			captionClear();
			mCaptionView = new TextView(mContext);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(params);
			mCaptionView.setLayoutParams(captionParams);
			mCaptionView.setTextColor(mTextColor);
			mCaptionView.setGravity(Gravity.CENTER_HORIZONTAL);
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCaptionSize_Portrait);
			} else {
				mCaptionView.setShadowLayer(4, 1, 1, Color.BLACK);
				mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCaptionSize_Landscape);
				mCaptionView.setText(Html.fromHtml("<b>" + mCaptionStr + "</b>"));
			}
			mCaptionView.setText(mCaptionStr);
			mCaptionLayout[mCaptionLayoutIndex].addView(mCaptionView);
		}
	}

	private void setColor(int color) {
		mTextColor = color;
	}

	private int getColor() {
		return mTextColor;
	}

	private void setNewLine() {
		// The index is not capped here; setText and setPatternChar refuse to place views once it
		// reaches the line limit.
		mCaptionLayoutIndex += 1;
	}

	private void setFontSize(int size) {
		// 2: middle size, 3: normal size
		if (size == 2) {
			mIsMiddleSize = true;
		} else if (size == 3) {
			mIsMiddleSize = false;
		}
	}

	/**
	 * Callers pass mHandler itself. firstView true sends later views to the inverted list.
	 */
	private void setFlahsingDataStart(Handler handler,boolean firstView) {
		if (handler != null) {
			mHandler = handler;
		}
		mIsFlashingData = true;
		mFlashingViewInverted = firstView;
		
		// One blinking loop only: a second one would toggle the views back at once
		mHandler.removeCallbacks(mFlashing);
		mHandler.post(mFlashing);
	}

	/**
	 * Only stops adding views to the lists; mFlashing keeps toggling views already collected until
	 * captionClear removes it.
	 */
	private void setFlashingDataEnd() {
		mIsFlashingData = false;
		mFlashingViewInverted  = false;
	}

	/**
	 * Each pattern character counts one unit regardless of font size. A full row moves it to the
	 * next row first, and it is dropped with a log when no row is left. View sizes in px are 24x24
	 * in portrait (12x24 middle) and 28x28 in landscape (14x28 middle), and the bitmap fills the
	 * view as its background.
	 */
	private void setPatternChar(Drawable pattern) {
		if (mCaptionLayoutIndex >= getMaxLineOfCaption()) {
			// Can't display caption
			Log.e(TAG, "Caption data overflow. It is spec out!!!");
		} else {
			if (mCountOfCaptionString[mCaptionLayoutIndex] + 1 > getMaxLengthOfCaptionEachLine()) {
				// Go to new line caption if current line can not print out all caption
				++mCaptionLayoutIndex;
				if (mCaptionLayoutIndex >= getMaxLineOfCaption()) {
					// Can't display caption
					Log.e(TAG, "Caption data overflow. It is spec out!!!");
				} else {
					++mCountOfCaptionString[mCaptionLayoutIndex];
					++mCountOfRealCaptionString[mCaptionLayoutIndex];
					mPatternCharView = new ImageView(mContext);
					ViewGroup.LayoutParams params;
					if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (mIsMiddleSize) {
							params = new ViewGroup.LayoutParams(12, 24);
						} else {
							params = new ViewGroup.LayoutParams(24, 24);
						}
					} else {
						if (mIsMiddleSize) {
							params = new ViewGroup.LayoutParams(14, 28);
						} else {
							params = new ViewGroup.LayoutParams(28, 28);
						}
					}
					LinearLayout.LayoutParams patternCharParams = new LinearLayout.LayoutParams(params);
					mPatternCharView.setLayoutParams(patternCharParams);
					mPatternCharView.setBackgroundDrawable(pattern);
					
					if (mIsFlashingData) {
						if (!mFlashingViewInverted) {
							mFlashingViewArray.add(mPatternCharView);
						}else{
							mFlashingInvertedViewArray.add(mPatternCharView);
						}
					}
					mCaptionLayout[mCaptionLayoutIndex].addView(mPatternCharView);
				}
			} else {
				++mCountOfCaptionString[mCaptionLayoutIndex];
				++mCountOfRealCaptionString[mCaptionLayoutIndex];
				mPatternCharView = new ImageView(mContext);
				ViewGroup.LayoutParams params;
				if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (mIsMiddleSize) {
						params = new ViewGroup.LayoutParams(12, 24);
					} else {
						params = new ViewGroup.LayoutParams(24, 24);
					}
				} else {
					if (mIsMiddleSize) {
						params = new ViewGroup.LayoutParams(14, 28);
					} else {
						params = new ViewGroup.LayoutParams(28, 28);
					}
				}
				LinearLayout.LayoutParams patternCharParams = new LinearLayout.LayoutParams(params);
				mPatternCharView.setLayoutParams(patternCharParams);
				mPatternCharView.setBackgroundDrawable(pattern);
				
				if (mIsFlashingData) {
					if (!mFlashingViewInverted) {
						mFlashingViewArray.add(mPatternCharView);
					}else{
						mFlashingInvertedViewArray.add(mPatternCharView);
					}
				}
				mCaptionLayout[mCaptionLayoutIndex].addView(mPatternCharView);
			}
		}
	}

	/**
	 * Called by the auto-clear runnable, the clear command and non-JAPAN setText. It resets
	 * counters, rows, row index, colour and font size, stops the flashing loop and empties both
	 * lists.
	 */
	private void captionClear() {
		mIsMiddleSize = false;
		for (int i = 0; i < 4; i++) {
			mCountOfCaptionString[i] = 0;
			mCountOfRealCaptionString[i] = 0;
			try {
				// The catch covers rows not yet created by setCaptionView.
				mCaptionLayout[i].removeAllViews();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		if (mHandler != null) {
			mHandler.removeCallbacks(mFlashing);
			// Removing a list's own contents empties it.
			mFlashingViewArray.removeAll(mFlashingViewArray);
			mFlashingInvertedViewArray.removeAll(mFlashingInvertedViewArray);
		}
		mCaptionLayoutIndex = 0;
		mTextColor = Color.WHITE;
	}

	/**
	 * Orientation is read at every call, so after a rotation the limits apply at once, even to
	 * rows filled earlier.
	 */
	private int getMaxLengthOfCaptionEachLine() {
		return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? MAX_LENGTH_OF_CHAR_ON_PORTRAIT_MODE
				: MAX_LENGTH_OF_CHAR_ON_LANDSCAPE_MODE;
	}

	private int getMaxLineOfCaption() {
		return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? MAX_LINE_ON_PORTRAIT_MODE
				: MAX_LINE_ON_LANDSCAPE_MODE;
	}
}
