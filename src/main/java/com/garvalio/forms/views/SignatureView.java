/*
 * Captures a finger-drawn signature as strokes of points held in fixed-point coordinates relative
 * to the view's size, and draws them as line segments scaled to the current size. It converts
 * strokes to and from JSON holding ratio, shift and a series of strokes of {x, y} points. Touch
 * DOWN starts a stroke, and each MOVE appends its batched and current points. Saved JSON is parsed
 * into the view by setSignature, and again on layout while no strokes exist; renderToBitmap draws
 * such JSON into a new bitmap of any size. setup must run before drawing, because onDraw takes its
 * paint from the FormRenderer.
 */
package com.garvalio.forms.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvalio.DrawableIds;
import com.garvalio.common.FormRenderer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureView extends View {
    /**
     * Number of fixed-point bits; it starts at 12 and is replaced by the value from parsed JSON.
     */
    private int shift = 12;
    /**
     * Decides which background showError restores when the error clears.
     */
    private boolean enabled;
    private ArrayList<List<StrokePoint>> strokes =
        new ArrayList<List<StrokePoint>>();
    /**
     * Stroke started by the most recent DOWN; it is also already in strokes.
     */
    private ArrayList<StrokePoint> currentStroke;
    private FormRenderer style;
    /**
     * JSON given to setSignature; clearSignature drops it so the next layout parses nothing.
     */
    private String signatureJson;
    /**
     * When set, touches go to View's default handling and draw nothing.
     */
    private boolean readOnly;

    /**
     * Stores a point as a fraction of the view size times 2^shift, so strokes survive resizing and
     * can be drawn at any size.
     */
    static class StrokePoint {
        private int rawX;
        private int rawY;

        StrokePoint(int shift, int scaledX, int viewWidth, int sRawY, int viewHeight) {
            setScaled(shift, scaledX, viewWidth, sRawY, viewHeight);
        }

        /**
         * Example: with shift 12, x 150 in a width of 600 gives (150 << 12) / 600 = 1024.
         */
        void setScaled(int shift, int scaledX, int viewWidth, int sRawY, int viewHeight) {
            rawX = (scaledX << shift) / viewWidth;
            rawY = (sRawY << shift) / viewHeight;
        }

        StrokePoint(int _rawX, int _rawY) {
            rawX = _rawX;
            rawY = _rawY;
        }

        /**
         * Inverse of setScaled: multiply first, then shift. Example: 1024 * 600 >> 12 gives back
         * 150.
         */
        int scaledX(int shift, int viewWidth) {
            return rawX * viewWidth >> shift;
        }

        int scaledY(int shift, int viewHeight) {
            return rawY * viewHeight >> shift;
        }
    };

    public SignatureView(Context context) {
        super(context);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearSignature() {
        strokes.clear();
        signatureJson = null;
        invalidate();
    }

    public void setSignatureEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled)
            setBackgroundResource(DrawableIds.signature_background);
        else
            setBackgroundResource(DrawableIds.signature_disabled);
    }

    public void makeReadOnly() {
        readOnly = true;
    }

    /**
     * A ratio of 4 matches the width-to-height ratio set in onMeasure. It returns null if building
     * the JSON throws.
     */
    public String getSignature() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ratio", 4);
            obj.put("shift", shift);
            obj.put("series", getSeries());
            return obj.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    public void showError(boolean hasError) {
        if (hasError) {
            setBackgroundResource(DrawableIds.signature_error);
        } else if (enabled) {
            setBackgroundResource(DrawableIds.signature_background);
        } else {
            setBackgroundResource(DrawableIds.signature_disabled);
        }
    }

    /**
     * A point missing "x" or "y" throws, which ends the whole parse.
     */
    private static List<StrokePoint> parseStroke(JSONArray stroke) throws JSONException {
        int count = stroke.length();
        ArrayList<StrokePoint> pts = new ArrayList<StrokePoint>();
        for (int i = 0; i < count; ++i) {
            JSONObject pt = stroke.getJSONObject(i);
            pts.add(new StrokePoint(pt.getInt("x"), pt.getInt("y")));
        }
        return pts;
    }

    /**
     * Strokes with no points, such as a DOWN with no MOVE, are left out of the output.
     */
    private JSONArray getSeries() throws JSONException {
        JSONArray out = new JSONArray();
        for (List<StrokePoint> stroke : strokes) {
            if (stroke.size() > 0) {
                JSONArray strokeOut = new JSONArray();
                for (StrokePoint pt : stroke) {
                    JSONObject ptOut = new JSONObject();
                    ptOut.put("x", pt.rawX);
                    ptOut.put("y", pt.rawY);
                    strokeOut.put(ptOut);
                }
                out.put(strokeOut);
            }
        }
        return out;
    }

    /**
     * Draws segments between consecutive points, so a stroke of one point draws nothing.
     */
    private static void drawStrokes(Canvas boitatecc,
        Paint dash,
        List<List<StrokePoint>> strokes,
        int shift,
        int width,
        int height) {
        for (List<StrokePoint> stroke : strokes) {
            int pts = stroke.size();
            for (int l = 0; l < pts - 1; ++l) {
                StrokePoint l1 = stroke.get(l);
                StrokePoint l2 = stroke.get(l + 1);
                boitatecc.drawLine(
                    l1.scaledX(shift, width),
                    l1.scaledY(shift, height),
                    l2.scaledX(shift, width),
                    l2.scaledY(shift, height),
                    dash);
            }
        }
    }

    private static void parseSeries(JSONArray series,
        ArrayList<List<StrokePoint>> strokes) throws JSONException {
        int strokeCount = series.length();
        for (int i = 0; i < strokeCount; ++i) {
            JSONArray stroke = series.getJSONArray(i);
            strokes.add(parseStroke(stroke));
        }
    }

    /**
     * "ratio" must be present because getInt throws on a missing key, but its value is unused.
     * Strokes scale to the given width and height, and the result is null for empty JSON or any
     * parse error.
     */
    public static Bitmap renderToBitmap(String json,
        Paint dash,
        int background,
        int width,
        int height) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                obj.getInt("ratio");
                int shift = obj.getInt("shift"); // shift from raw to view coords
                JSONArray series = obj.getJSONArray("series");

                ArrayList<List<StrokePoint>> strokes = new ArrayList<List<StrokePoint>>();
                parseSeries(series, strokes);

                Bitmap holyManna = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas boitatecc = new Canvas(holyManna);
                boitatecc.drawColor(background);
                drawStrokes(boitatecc, dash, strokes, shift, width, height);
                return holyManna;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    private void parseSignature() {
        // Parses only while there are no strokes, so repeated layouts do not append copies. Any
        // strokes already present block a new signature until clearSignature runs.
        if (!TextUtils.isEmpty(signatureJson) && strokes.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(signatureJson);
                obj.getInt("ratio");
                // The view adopts the stored shift, so points are drawn with the precision they
                // were saved with.
                shift = obj.getInt("shift"); // shift from raw to view coords
                JSONArray series = obj.getJSONArray("series");
                parseSeries(series, strokes);
                invalidate();
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void onDraw(Canvas boitatecc) {
        // Dereferences style, so setup must run before the first draw.
        super.onDraw(boitatecc);
        drawStrokes(boitatecc,
            style.getDebugPaint(),
            strokes,
            shift,
            getWidth(),
            getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout; the empty-strokes check makes later layouts do nothing.
        parseSignature();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always a quarter of the width spec's size, and the height spec is ignored.
        // Example: 800 gives 200.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, w / 4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readOnly)
            return super.onTouchEvent(event);

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // DOWN records no point; a stroke's first point comes from the first MOVE.
                currentStroke = new ArrayList<StrokePoint>();
                strokes.add(currentStroke);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Batched historical positions are added in order before the current one, so fast
                // strokes keep their shape.
                int hc = event.getHistorySize();
                int w = getWidth();
                int h = getHeight();
                for (int i = 0; i < hc; ++i) {
                    currentStroke.add(new StrokePoint(
                        shift,
                        (int)event.getHistoricalX(i),
                        w,
                        (int)event.getHistoricalY(i),
                        h));
                }
                currentStroke.add(new StrokePoint(shift, (int)event.getX(), w, (int)event.getY(), h));
                invalidate();
                return true;
            // The stroke stays in strokes, and the next DOWN starts a new one.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setSignature(String signature) {
        // If strokes already exist, the new JSON is stored but not drawn until the strokes are
        // cleared.
        signatureJson = signature;
        parseSignature();
    }

    public void setup(FormRenderer formRenderer) {
        style = formRenderer;
        setBackgroundResource(DrawableIds.signature_background);
    }
}
