/*
 * Static helpers shared across the app fall into a few groups: decoding image bytes into drawables
 * (directly or on an Rx computation thread), hashing and hex text, locating and creating files on
 * external storage, fitting rectangles and resolving measure specs, laying out fixed-width text
 * columns, and lenient parsing of option values. The file helpers build on one another: getFile
 * chooses between uniqueFileIn and recreateFile, and both resolve their folder through
 * externalDir. The text column helpers pad a StringBuilder with spaces up to a start column before
 * writing, and all rely on appendRepeat. Shared state is limited to static fields: the log tag,
 * the temp folder path and the attribute list read by applyTextAppearance.
 */
package com.garvalio.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import rx.Single;
import rx.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garvalio.ArrayIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.views.listBox.ListBoxItem;

public class SailUtils {
    private static String logTag = "SF";
    /**
     * Relative to the external storage root; getSDCardTempFile builds paths inside it and
     * clearReportTemp empties it.
     */
    private static String tempDirPath = "garvalio/reports/temp";
    /**
     * applyTextAppearance reads this array by position (0 size, 1 typeface, 2 style, 3 color), so
     * reordering the entries breaks those lookups.
     */
    public static final int[] textAttrs = {
        android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
        android.R.attr.textColor, android.R.attr.textColorHighlight, android.R.attr.textColorHint, android.R.attr.textColorLink };

    /**
     * Returns null instead of throwing when data is null, cannot be decoded, or decoding runs out
     * of memory. A bitmap carrying a valid nine-patch chunk becomes a stretchable
     * NinePatchDrawable using the padding read from the image; anything else becomes a plain
     * BitmapDrawable.
     */
    public static Drawable decodeDrawable(Resources res, byte[] imageData) {
        Drawable result = null;
        if (imageData != null) {
            try {
                // The decoder fills this with the nine-patch padding, which is then handed to
                // NinePatchDrawable.
                Rect rp = new Rect();
                Options ops = new Options();
                ops.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageData), rp, ops);
                if (bitmap != null) {

                    byte[] chunk = bitmap.getNinePatchChunk();
                    if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
                        result = new NinePatchDrawable(res, bitmap, chunk, rp, null);
                    } else {
                        result = new BitmapDrawable(res, bitmap);
                    }
                } else {
                    Log.d(logTag, "getDrawable failed");
                }
            } catch (OutOfMemoryError me) {
                Log.d(logTag, "getDrawable OutOfMemory " + me.getMessage());
            }
        }

        return result;
    }

    /**
     * Nothing runs until subscription, and the decode then happens on the computation scheduler. A
     * null decode result is turned into an IllegalArgumentException, so subscribers receive
     * onError rather than a null value.
     */
    public static Single<Drawable> decodeDrawableAsync(final Resources res, final byte[] imageData) {
        return Single.fromCallable(() -> {
            Drawable result = decodeDrawable(res, imageData);
            if (result == null) throw new IllegalArgumentException("getDrawable = null");
            return result;
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * The string is encoded with the platform default charset, so the digest of non-ASCII text
     * depends on that setting.
     */
    static public String md5String(String s) {
        return md5Hex(s.getBytes());
    }

    /**
     * Null input gives null, and a missing MD5 provider also yields null rather than an exception.
     */
    static public String md5Hex (byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(b));
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }


    public static File getSDCardFile(String fname) {
        return new File(Environment.getExternalStorageDirectory(), fname);
    }

    public static File getSDCardTempFile(String fname) {
        return new File(Environment.getExternalStorageDirectory(), tempDirPath + "/" + fname);
    }

    /**
     * Compares the display's current width and height, so the answer follows rotation: equal sides
     * give square, taller gives portrait, otherwise landscape. An Activity's own window manager is
     * used when available, else the system window service.
     */
    public static int getOrientation(Context context) {
        Display display = context instanceof Activity ? ((Activity)context).getWindowManager().getDefaultDisplay() : ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getWidth() == display.getHeight() ? Configuration.ORIENTATION_SQUARE  :
                display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Combines the view's on-screen top-left with its drawing-rect size; e.g. a 100x40 view at
     * screen (20,300) gives (20,300,120,340).
     */
    public static Rect getScreenRect(View view) {
        Rect srcRect = new Rect();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        view.getDrawingRect(srcRect);
        srcRect.set(location[0], location[1], location[0] + srcRect.width(), location[  1] + srcRect.height());
        return srcRect;
    }

    /**
     * Converts a point local to the view into screen coordinates by adding the view's screen
     * offset.
     */
    public static int[] getScreenLocation(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        location[0] += x;
        location[1] += y;
        return location;
    }


    /**
     * Reads until read returns no bytes, decoding each chunk of up to 1024 bytes with the default
     * charset, and returns null on an I/O error. The stream is left open for the caller to close.
     */
    public static String readStream(InputStream is) {
        byte[] buffer = new byte[1024];
        StringBuilder sb = new StringBuilder();
        int bytesRead;
        try {
            while((bytesRead = is.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, bytesRead));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    /**
     * Hash of the JSON text, so two arrays with the same serialization hash alike; null maps to
     * the fixed value 31.
     */
    public static int hashJsonArray(JSONArray data) {
        return data != null ? data.toString().hashCode() : 31;
    }

    public static int hashJsonObject(JSONObject data) {
        return data != null ? data.toString().hashCode() : 31;
    }

    /**
     * Passes flag 0; hideKeyboardImplicit is the variant that uses HIDE_NOT_ALWAYS.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Joins list box item labels connected by ", "
     * @param items ListBoxItems to combine
     * @return combined string
     */
    public static String joinListBoxItems(List<ListBoxItem> items) {
        StringBuilder combo = new StringBuilder();
        for(ListBoxItem item : items) {
            if (combo.length() > 0) combo.append(", ");
            combo.append(item.getLabel().toString());
        }
        return combo.toString();
    }

    /**
     * Deletes plain files only; subfolders and their contents stay. Returns the folder, created if
     * absent, or null when external storage is not mounted.
     */
    public static File clearReportTemp() {
        File tempDir = externalDir(tempDirPath);
        if (tempDir != null) {
            File[] files = tempDir.listFiles();
            if (files != null) for(File f : files) {
                if (f.isFile())
                    f.delete();
            }
        }
        return tempDir;
    }


    /**
     * Anti-aliased fill paint whose color, size and typeface come from the given text appearance
     * style resource.
     */
    public static Paint createPaint(Context context, int style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        applyTextAppearance(context, paint, style);
        paint.setStyle(Style.FILL);
        return paint;
    }

    /**
     * Same as createPaint but returns a TextPaint, the type Android text layout classes take.
     */
    public static TextPaint createTextPaint(Context context, int style) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        applyTextAppearance(context, paint, style);
        paint.setStyle(Style.FILL);
        return paint;
    }

    /**
     * Tries stem_YYYYMMDD.type first, then stem_YYYYMMDD_1.type, _2 and so on, returning the first
     * name that does not exist. The last candidate is suffix _9998, after which null is returned;
     * a null folder also gives null. The file is only chosen here, not created.
     */
    public static File uniqueFile(File baseDir, String stem, String type) {
        File result = null;
        if (baseDir != null) {
            Time today = new Time();
            today.setToNow();
            String datePrefix = today.format("%Y%m%d");
            String counter = "";
            int max = 10000;
            for(int i=1;i<max;i++) {
                String path = stem + "_" + datePrefix + counter + "." + type;
                File nextReportFile = new File(baseDir, path);
                if (!nextReportFile.exists()) {
                    result = nextReportFile;
                    break;
                }
                // Set after the check so the first pass has no counter: i=1 tests the bare date
                // name, i=2 tests _1.
                counter = "_" + String.valueOf(i);
            }
        }
        return result;
    }

    /**
     * Like resolveSize, but the spec size is scaled first; e.g. EXACTLY 200 with scale 0.5 gives
     * 100, and AT_MOST 200 at 0.5 with suggested 150 gives 100.
     */
    public static int resolveSizeScaled(int measureSpec, float scale, int suggested) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int sized = (int)(MeasureSpec.getSize(measureSpec) * scale);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                return sized;
            case MeasureSpec.AT_MOST:
                return Math.min(suggested, sized);
            case MeasureSpec.UNSPECIFIED:
                return suggested;
            default:
                return 0;
        }
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the suggested size at the spec size, and
     * UNSPECIFIED takes the suggestion as is.
     */
    public static int resolveSize(int measureSpec, int suggested) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                return Math.min(suggested, specSize);
            case MeasureSpec.UNSPECIFIED:
                return suggested;
            default:
                return 0;
        }
    }

    /**
     * Splits the digits of text into five slots by pattern: letters d, M, y, h and m fill slots 0
     * to 4, and any other pattern character acts as a separator. Each pattern letter consumes one
     * text digit; when the text reaches a non-digit early, the remaining letters of that field are
     * skipped. Returns null for null or empty text, and slots never reached stay null.
     */
    public static StringBuilder[] parseFields(CharSequence text, String pattern) {
        StringBuilder[] result = null;
        if (!TextUtils.isEmpty(text)) {
            result = new StringBuilder[5];
            int len = pattern.length();
            boolean scan = false;
            char c, p;
            int j=0;
            // i walks the pattern and j the text; j moves only when a digit is taken or a
            // separator skips non-digits, and the loop ends once the text is used up. Example:
            // pattern dd/MM/yyyy with text 5/3/2024 gives slot 0 = 5, slot 1 = 3, slot 2 = 2024.
            for (int i=0;i<len && j != text.length();i++) {
                c = text.charAt(j);
                // Marks the current text character as a non-digit, so field letters must not
                // consume it.
                if (!Character.isDigit(c)) scan = true;
                p = pattern.charAt(i);
                switch (p) {
                    case 'y':
                        {
                            if (!scan) {
                                if (result[2]==null) result[2] = new StringBuilder();
                                result[2].append(c);
                                j++;
                            }
                            break;
                        }
                    case 'M':
                        {
                            if (!scan) {
                                if (result[1]==null) result[1] = new StringBuilder();
                                result[1].append(c);
                                j++;
                            }
                            break;
                        }
                    case 'd':
                        {
                            if (!scan) {
                                if (result[0]==null) result[0] = new StringBuilder();
                                result[0].append(c);
                                j++;
                            }
                            break;
                        }
                    case 'h':
                        {
                            if (!scan) {
                                if (result[3]==null) result[3] = new StringBuilder();
                                result[3].append(c);
                                j++;
                            }
                            break;
                        }
                    case 'm':
                        {
                            if (!scan) {
                                if (result[4]==null) result[4] = new StringBuilder();
                                result[4].append(c);
                                j++;
                            }
                            break;
                        }
                    default:
                        {
                            // A separator consumes text only when the text is at a non-digit; if a
                            // digit is showing, nothing is skipped.
                            if (scan) {
                                scan = false;
                                while(!Character.isDigit(text.charAt(j))) {
                                    j++;
                                    if (j == text.length()) {
                                        break;
                                    }
                                }
                            }
                        }
                }
                // Reset every step; it is recomputed from the next text character.
                scan = false;
            }
        }

        return result;
    }


    /**
     * Clears buf first and reuses it as scratch, dropping every ISO control character including
     * tab and newline; null or empty input gives an empty string.
     */
    public static String stripControlChars(StringBuilder buf, String value) {
        buf.setLength(0);
        if (!TextUtils.isEmpty(value)) {
            char c;
            int len = value.length();
            for(int i =0;i < len;i++) {
                c = value.charAt(i);
                if (Character.isISOControl(c)) {
                } else {
                    buf.append(c);
                }
            }
        }
        return buf.toString();
    }

    /**
     * Shrinks srcRect in place to the largest centered region with aspect dw:dh and returns it;
     * offsets are measured from 0,0, so srcRect's own left and top are not kept. Example: 200x100
     * cropped to 1:1 has aspect 2 > 1, so width becomes 100 and dx 50, giving (50,0,150,100).
     */
    public static Rect cropToAspect(Rect srcRect, float dw, float dh) {
        float fht = (float)srcRect.height();
        float fwd = (float)srcRect.width();
        float daspect = dw / dh;
        float saspect = fwd / fht;

        if (saspect > daspect) {
            int newWidth = (int)(fht * daspect);
            int dx = (srcRect.width() - newWidth) / 2;
            srcRect.set(dx, 0, dx+newWidth, srcRect.height());
        } else {
            int newHeight = (int)(fwd / daspect);
            int dy = (srcRect.height() - newHeight) / 2;
            srcRect.set(0, dy, srcRect.width(), dy + newHeight);
        }
        return srcRect;
    }

    public static Rect cropToRect(Rect srcRect, Rect trgRect) {
        return cropToAspect(srcRect, (float)trgRect.width(), (float)trgRect.height());
    }

    /**
     * Centers a width:height box inside aspectRect, changing aspectRect in place: a wider box
     * keeps the full width and centers vertically, otherwise it keeps the full height and centers
     * horizontally. Example: 200x100 into a 100x100 rect gives aspect 2 > 1, height 50, dy 25,
     * result (0,25,100,75).
     */
    public static Rect letterboxRect(float width, float height, Rect aspectRect) {
        float fht = (float)aspectRect.height();
        float fwd = (float)aspectRect.width();
        float aspect = width / height;
        float saspect = fwd / fht;

        if (aspect > saspect) {
            int newHeight = (int)(fwd / aspect);
            int dy = (int)((fht - newHeight) / 2);
            aspectRect.set(0, dy, aspectRect.width(), dy+newHeight);
        } else {
            int newWidth = (int)(fht * aspect);
            int dx = (int)((fwd - newWidth) / 2);
            aspectRect.set(dx, 0, dx+newWidth, aspectRect.height());
        }
        return aspectRect;
    }


    /**
     * Zero or negative counts append nothing.
     */
    public static void appendRepeat(StringBuilder buf, char c, int count) {
        while (count-- > 0) {
            buf.append(c);
        }
    }

    /**
     * trgRect itself is modified and returned.
     */
    public static Rect letterboxInto(Rect srcRect, Rect trgRect) {
        return letterboxRect((float)srcRect.width(), (float)srcRect.height(), trgRect);
    }


	/**
	 * Pads with spaces to column col, then writes len copies of padChar; a buffer already past col
	 * is left as is, not trimmed.
	 */
	public static void padTo(StringBuilder buf, char padChar, int col, int len) {
	    while(buf.length() < col)  {
	    	buf.append(' ');
	    } 
	    appendRepeat(buf, padChar, len);
	}

	public static void applyEntryStyle(Context context, TextView view) {
		view.setBackgroundResource(DrawableIds.entry_states);
		view.setTextAppearance(context, StyleIds.TextAppearance_EntryField);
    }

	/**
	 * Moves to column col with spaces, then writes text as a fixed-width field through
	 * appendField.
	 */
	public static void padField(StringBuilder buf, String text, int col, int len, boolean rightJustify) {
	    while(buf.length() < col)  {
	    	buf.append(' ');
	    } 
		appendField(buf, text, len, rightJustify);
	}

    /**
     * Styles missing an attribute leave the paint's color and size as they were. The TypedArray is
     * recycled at the end and must not be used afterwards.
     */
    public static void applyTextAppearance(Context context, Paint paint, int resid) {
        TypedArray a = context.obtainStyledAttributes(resid, textAttrs);

        ColorStateList textColor = a.getColorStateList(3); // textColor
        if (textColor != null) paint.setColor(textColor.getDefaultColor());

        // 0 means the style gives no size, so the paint keeps its current size.
        int ts = a.getDimensionPixelSize(0, 0); // textSize
        if (ts != 0) paint.setTextSize(ts);


        // Typeface values 1, 2 and 3 select sans, serif and monospace; -1 or any other value
        // leaves tf null, which means the default family.
        int typefaceIndex = a.getInt(1, -1);
        int styleIndex = a.getInt(2, -1);

        Typeface tf = null;
        switch (typefaceIndex) {
            case 1:
                tf = Typeface.SANS_SERIF;
                break;

            case 2:
                tf = Typeface.SERIF;
                break;

            case 3:
                tf = Typeface.MONOSPACE;
                break;
        }

        // textStyle is a bit set (bold 1, italic 2). Bits the chosen typeface lacks are simulated:
        // bold by fake bold, italic by a -0.25 skew. Example: style 3 on a face that is already
        // bold leaves need = 2, so only the skew is applied.
        if (styleIndex > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(styleIndex);
            } else {
                tf = Typeface.create(tf, styleIndex);
            }

            paint.setTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = styleIndex & ~typefaceStyle;
            paint.setFakeBoldText((need & Typeface.BOLD) != 0);
            paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0);
            paint.setTypeface(tf);
        }
        a.recycle();
    }

	/**
	 * Writes text as exactly len characters: longer text is cut to len, and shorter text is padded
	 * with spaces on the left when rightJustify, else on the right; null or empty writes len
	 * spaces. Example: "ab" with len 4 right-justified gives "  ab".
	 */
	public static void appendField(StringBuilder buf, String text, int len, boolean rightJustify) {
		if (TextUtils.isEmpty(text)) {
			appendRepeat(buf, ' ', len);
		} else {
			int space = Math.max(0, len - text.length());
			if (text.length() > len) text = text.substring(0, len);
			if (rightJustify) {
				appendRepeat(buf, ' ', space);
				buf.append(text);
			} else {
				buf.append(text);
				appendRepeat(buf, ' ', space);
			}
		}
	}

    /**
     * The view must already have layout params, e.g. once it has been added to a parent.
     */
    public static void zeroWidth(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = 0;
        view.setLayoutParams(lp);
    }

	/**
	 * Adds a wrapped phrase as one column across rows: line i goes into rows[i], creating rows as
	 * needed, each padded with spaces to col and then filled out to width. Empty lines become
	 * width spaces; a line longer than width is written whole, since the padding is clamped at 0.
	 */
	public static void appendColumns(ArrayList<StringBuilder> rows, TextWrapper phrase, int col, int width, boolean rightJustify) {
		int lines = phrase.getLineCount();
		for(int i=0;i<lines;i++) {
			if (rows.size() < i+1) {
				rows.add(new StringBuilder());
			}
			StringBuilder sb = rows.get(i);

			while(sb.length() < col)  {
		    	sb.append(' ');
		    } 

			int len = phrase.getLineLength(i);
			if (len == 0) {
				appendRepeat(sb, ' ', width);
			} else {
				int space = Math.max(0, width - len);
				if (rightJustify) {
					appendRepeat(sb, ' ', space);
					phrase.appendLine(sb, i);
				} else {
					phrase.appendLine(sb, i);
					appendRepeat(sb, ' ', space);
				}
			}
		}
	}
	
    /**
     * focusAndShowKeyboard requests focus before calling this.
     */
    public static void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    
    /**
     * Keeps the version_strings ids whose index i satisfies version < 200 + i, i.e. from index
     * version - 199 onward; null if none qualify. Example: version 202 with 5 entries keeps
     * indexes 3 and 4. The test only becomes true as i grows, so the array sized at the first
     * match fills exactly.
     */
    public static int[] getVersionResourceIds(Context context, int version) {
		int[] result = null;
		TypedArray tids = context.getResources().obtainTypedArray(ArrayIds.version_strings);
		int count = 0;
		int len = tids.length();
		for(int i=0;i<len;i++) {
			if (version < 200 + i) {
				if (result == null) result = new int[len - i];
				result[count++] = tids.getResourceId(i,0);
			}
		}
		tids.recycle();
		return result;
	}

    /**
     * Logs the full stack trace at debug level.
     */
    public static void logError(String tag, Throwable e) {
    	Log.d(tag, Log.getStackTraceString(e));
    }

	/**
	 * A single footer id when there is any upgrade text, else null.
	 */
	public static int[] getUpgradeFooter(int[] upgradeText) {
		return upgradeText != null && upgradeText.length > 0 ? new int[] {ResourceIds.splash_upgrade_footer} : null;
	}

    /** Extracts a Number as a string from mixed text
	 * @param dataText phrase containing a number
	 * @return just the extracted number or null if none found
	 */
    public static String extractNumber(String dataText) {
		String result = null;
		if (!TextUtils.isEmpty(dataText)) {
			StringBuilder numberPart = new StringBuilder();
			int len = dataText.length();
			for(int i=0;i<len;i++) {
				char c = dataText.charAt(i);
				// A minus sign counts only before any digit, so "-12" keeps it but "1-2" yields
				// "12". Digits separated by other characters are joined: "abc-12x3.5" gives
				// "-123".
				if (c == '-') {
					if (numberPart.length() == 0) numberPart.append(c);
					continue;
				} else if (c == '.') {
					// Stops at the first decimal point, dropping the fraction.
					break;
				} else if (Character.isDigit(c)) {
					numberPart.append(c);
				}
			}
			
			if (numberPart.length() > 0) {
				// A lone minus sign is not a number, so result stays null.
				if (numberPart.length() == 1 && numberPart.charAt(0) == '-') {
				} else {
					result = numberPart.toString();
				}
			}
		}
		return result;
	}

    public static int[] getTitleIds(boolean history) {
	    int[] result = new int[1];
		if (history) {
			result[0] = ResourceIds.splash_history_title;
		} else {
			result[0] = ResourceIds.splash_upgrade_title;
		}
		return result;
	}


	/**
	 * The thread's hash code tells background threads apart in the log.
	 */
	public static void logThread(String tag, String msg) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			Log.d(tag, msg + " >>>  On Main Thread");
		} else {
			Log.d(tag, msg + " >>> On Bkg Thread " + Thread.currentThread().hashCode());
		}
	}

    /**
     * Each byte is written in uppercase hex with no fixed width; a negative byte prints as its
     * unsigned value, so -1 gives FF while 10 gives just A.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for(byte b : bytes) {
            hex.append(String.format("%X", b));
        }
        return hex.toString();
    }

    /** Joins multiple Strings connected by ", "
     * @param items Strings to combine
     * @return combined string
     */
    public static String joinStrings(List<String> items) {
        StringBuilder combo = new StringBuilder();
        for(String item : items) {
            if (combo.length() > 0) combo.append(", ");
            combo.append(item);
        }
        return combo.toString();
    }

    /**
     * Null and empty count as the same, so null versus "" is not a change; otherwise any text
     * difference is.
     */
    public static boolean isChanged(String oldValue, String newValue) {
        boolean result = (!TextUtils.isEmpty(oldValue) || !TextUtils.isEmpty(newValue));
        if (result) {
            result = !TextUtils.equals(oldValue, newValue);
        }
        return result;
    }

    /**
     * Null, non-numeric or out-of-range input returns defaultValue.
     */
    public static int parseIntOr(String intValue, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(intValue);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * Returns subdir under the external storage root, creating missing folders, or null when
	 * storage is not mounted. A failed mkdirs is not reported, so the folder may still be absent.
	 */
	public static File externalDir(String subdir) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File result = new File(Environment.getExternalStorageDirectory(), subdir);
			if (!result.exists()) {
				result.mkdirs();
			}
			return result;
		} 
		return null;
	}

    /**
     * A null builder gives defaultValue without parsing.
     */
    public static int parseIntOrDefault(StringBuilder drnList, int defaultValue) {
        int result = defaultValue;
        if (drnList != null) {
            result = parseIntOr(drnList.toString(), defaultValue);
        }
        return result;
    }


    /**
     * Uses subdir as given rather than under the external storage root, yet returns null unless
     * external storage is mounted; missing folders are created.
     */
    public static File internalDir(String subdir) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File result = new File(subdir);
			if (!result.exists()) {
				result.mkdirs();
			}
			return result;
		} 
		return null;
	}

	/**
	 * Each line of details becomes one entry; trailing empty lines are dropped by split, and a
	 * carriage return before a newline stays on its line.
	 */
	public static void splitLines(List<String> errors, String details) {
        for(String line : details.split("\n")) {
            errors.add(line);
        }
	}

    /**
     * Copies the option into paramMap only when non-empty, but returns the raw value either way,
     * possibly null or empty.
     */
    public static String putString(String key, HashMap<String, String> optionsMap, ContentValues paramMap) {
		String value = optionsMap.get(key);
		if (!TextUtils.isEmpty(value)) {
			paramMap.put(key, value);
		}
		return value;
	}

    /**
     * Splits on any whitespace and drops tokens that are a lone asterisk; returns null rather than
     * an empty list when no word remains. Example: "a * b*" gives [a, b*].
     */
    public static List<String> splitWords(CharSequence s) {
        List<String> result = null;
        if (!TextUtils.isEmpty(s)) {
            StringBuilder word = new StringBuilder();
            int len = s.length();
            for(int i = 0;i<len;i++) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (word.length() > 0) {
                        if (word.length() > 1 || word.charAt(0) != '*') {
                            if (result == null) {
                                result = new ArrayList<String>();
                            }
                            result.add(word.toString());
                        }
                    }
                    word.setLength(0);
                } else {
                    word.append(c);
                }
            }
            // Flushes the last word, which has no trailing whitespace to end it.
            if (word.length() > 0) {
                if (word.length() > 1 || word.charAt(0) != '*') {
                    if (result == null) {
                        result = new ArrayList<String>();
                    }
                    result.add(word.toString());
                }
            }
        }
        return result;
    }

    /**
     * Stores the value as an int when it parses; otherwise logs and leaves paramMap unchanged.
     */
    public static void putInt(String key, HashMap<String, String> optionsMap, ContentValues paramMap) {
		String value = optionsMap.get(key);
		if (!TextUtils.isEmpty(value)) {
			try {
				int intValue = Integer.parseInt(value);
				paramMap.put(key, intValue);
			} catch (NumberFormatException e) {
				Log.d(logTag, "Throw converting value to number " + value);
			}
		}
	}


    /** Splits comma separated list of Strings
     * @param s string with Space Comma separators
     * @return list ot split Strings
     */
    public static List<String> splitCommaList(String s) {
        // Splits only on a comma followed by a space, so "a,b" stays one item; trailing empty
        // items are dropped by split.
        String[] letters = s.split(", ");
        List<String> selected = new ArrayList<String>(letters.length);
        for(String letter : letters) {
            selected.add(letter);
        }
        return selected;
    }

	/**
	 * Parses a decimal, multiplies by scale and truncates toward zero; e.g. "2.5" with scale 10
	 * stores 25. Returns 0 when the key is missing or invalid, which callers cannot tell apart
	 * from a real 0.
	 */
	public static int putScaledInt(String key, HashMap<String, String> optionsMap, ContentValues paramMap, float scale) {
		int result = 0;
		String value = optionsMap.get(key);
		if (!TextUtils.isEmpty(value)) {
			try {
				float floatValue = Float.parseFloat(value);
				result = (int)(floatValue * scale); 
				paramMap.put(key, result);
			} catch (NumberFormatException e) {
				Log.d(logTag, "Throw converting value to number " + value);
			}
		}
		return result;
	}

	/**
	 * Returns the input unchanged when it parses as an int, else null; null input also yields
	 * null, because parseInt rejects it.
	 */
	public static String intOrNull(String value) {
	    String result = value;
	    try {
	        int intVal = Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        result = null;
	    }
	    return result;
	}

	/**
	 * Copies src into dst in 2 KB chunks and returns false on any open, read or write error. dst
	 * is overwritten and may be left partly written on failure; both streams are closed in
	 * finally, ignoring close errors.
	 */
	public static boolean copyFile(File src, File dst) {
		boolean result = true;
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[2048];
			int bytesRead = 0;
			in = new BufferedInputStream(new FileInputStream(src));
			out = new BufferedOutputStream(new FileOutputStream(dst));

			do {

				bytesRead = in.read(buffer);

				if (bytesRead > 0) {
					out.write(buffer, 0, bytesRead);
				}
			} while (bytesRead > 0);
			out.flush();

		} catch (FileNotFoundException e) {
			logError(logTag, e);
			result = false;
		} catch (IOException e) {
			logError(logTag, e);
			result = false;
		} finally {

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Null or empty input is returned as is; non-empty text that is not a valid double becomes
	 * null.
	 */
	public static String doubleOrNull(String doubleValue) {
		if (!TextUtils.isEmpty(doubleValue)) {
			try {
				Double.parseDouble(doubleValue);
			} catch (NumberFormatException e) {
				doubleValue = null;
			}
		}
		return doubleValue;
	}

	/**
	 * Creates an empty .sfg file in garvalio/ on external storage, named from name with
	 * non-alphanumerics turned into underscores. With hasSingleDatum an existing file is deleted
	 * and reused, or null is returned if the delete fails; otherwise a free name is found by
	 * adding _1, _2 and so on. Returns null if the folder is not writable or creation fails.
	 */
	public static File createSfgFile(String name, boolean hasSingleDatum) {
		File path = new File(Environment.getExternalStorageDirectory(), "garvalio/");
		path.mkdirs();

		File result = null;
		if (path.canWrite()) {
			String fileStem = SailUtils.toFileName(name, new StringBuilder());
			result = new File(path, fileStem + ".sfg");

			if (hasSingleDatum) {
				if (!result.exists() || result.delete()) {
				} else {
					result = null;
				}
			} else {
				int i = 1;
				while (result.exists()) {
					// i+++ parses as i++ followed by string concatenation, so the first retry is
					// fileStem_1.
					result = new File(path, fileStem + "_" + i+++ ".sfg");
				}
			}

			if (result != null) {
				try {
					result.createNewFile();
				} catch (IOException e) {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * An empty list writes nothing; otherwise a blank line, an ERRORS heading, and each error
	 * indented four more spaces.
	 */
	public static void writeErrors(FileOutputStream out, int indent, List<String> errors) throws IOException {
		if (errors.size() > 0) {
			writeIndentedLine(out, indent, "");
			writeIndentedLine(out, indent,"ERRORS");
			for(String error : errors) {
				writeIndentedLine(out, indent + 4, error);
			}
		}
	}

	public static boolean externalFileExists(String src) {
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			result = new File(Environment.getExternalStorageDirectory(), src).exists();
		}
		return result;
	}

	/**
	 * Writes indent spaces, the text encoded as ISO-8859-1 (characters outside it become '?'), and
	 * a CRLF line end.
	 */
	public static void writeIndentedLine(FileOutputStream out, int indent, String text) throws IOException {
		for(int i=0;i<indent;i++) {
			out.write(' ');
		}
        out.write(text.getBytes("ISO-8859-1"));
		out.write('\r');
		out.write('\n');
	}

    /**
     * Tabs become four spaces and every other control character, newlines included, becomes a
     * single space.
     */
    public static String sanitizeTabs(String text) {
        int len = text.length();
        StringBuilder buffer = new StringBuilder(len);
        for(int i=0;i<len;i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c)) {
                buffer.append(c);
            } else if (c == '\t') {
                buffer.append("    ");
            } else {
                buffer.append(" ");
            }
        }
        return buffer.toString();
    }

    /**
     * Focus is requested first so the input method has this view to target.
     */
    public static void focusAndShowKeyboard(View v) {
        v.requestFocus();
        showKeyboard(v);
    }

    /** If soft keyboard currently shown, closes it even if implicitly shown
     * @param v Root view containing input fields having focus
     */
    public static void hideKeyboardImplicit(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Keeps letters and digits and turns every other character into an underscore; when the first
     * character is replaced, an extra underscore is prefixed. Examples: "1 a-b" gives "1_a_b", and
     * "-x" gives "__x". buf is cleared and reused.
     */
    public static String toSafeName(String text, StringBuilder buf) {
		buf.setLength(0);
		int tlen = text.length();
		for(int i=0;i<tlen;i++) {
			char c = text.charAt(i);
			if (!Character.isLetter(c) && !Character.isDigit(c) || Character.isWhitespace(c)) {
				if (c == '_') {
					if (i == 0) buf.append('_');
					buf.append(c);
				} else {
					if (i == 0) buf.append('_');
					buf.append('_');
				}
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
    
	/**
	 * Like toSafeName, but without the extra leading underscore: "My Race!" gives "My_Race_".
	 */
	public static String toFileName(String text, StringBuilder buf) {
		buf.setLength(0);
		int tlen = text.length();
		for(int i=0;i<tlen;i++) {
			char c = text.charAt(i);
			if (!Character.isLetter(c) && !Character.isDigit(c) || Character.isWhitespace(c)) {
				buf.append('_');
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}


	/**
	 * Deletes any existing stem.type in the external folder and returns the File without creating
	 * it; the delete result is not checked.
	 */
	public static File recreateFile(String path, String stem, String type) {
		File baseDir = externalDir(path);
		String filePath = stem + "." + type;
		File nextReportFile = new File(baseDir, filePath);
		if (nextReportFile.exists()) {
			nextReportFile.delete();
		}
		return nextReportFile;
	}




	/**
	 * uniqueFile returns null when externalDir gives null because storage is not mounted.
	 */
	public static File uniqueFileIn(String path, String stem, String type) {
		File baseDir = externalDir(path);
		return SailUtils.uniqueFile(baseDir, stem, type);
	}

	/**
	 * startNew picks a fresh dated name and keeps earlier files; otherwise the fixed stem.type is
	 * cleared for reuse.
	 */
	public static File getFile(boolean startNew, String path, String stem, String type) {
		File nextReportFile;
		if (startNew) {
			nextReportFile = SailUtils.uniqueFileIn(path, stem, type);
		} else {
			nextReportFile = SailUtils.recreateFile(path, stem, type);
		}
		return nextReportFile;
	}


}
