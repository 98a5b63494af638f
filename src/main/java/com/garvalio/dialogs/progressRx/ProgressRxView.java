/*
 * Shows one progress row inflated from a layout: message, status, bar, percentage, count and
 * paused label. Callers set a max item count and then a current count. The bar itself always runs
 * 0 to 1000, so setProgress converts the count into tenths of a percent.
 */
package com.garvalio.dialogs.progressRx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

import java.util.Locale;

public class ProgressRxView extends LinearLayout {
    /**
     * Last count shown; incrementProgress adds one to it.
     */
    private int currentProgress;
    /**
     * Item total in caller units, not the bar's scale.
     */
    private int max;
    private ProgressBar progressBar;
    private float progress;
    private TextView percentText;
    private TextView countText;
    private TextView pausedText;

    public void hidePaused() {
        pausedText.setVisibility(INVISIBLE);
    }

    public void incrementProgress() {
        setProgress(currentProgress + 1);
    }

    public void showPaused() {
        pausedText.setVisibility(VISIBLE);
    }

    public ProgressRxView(Context context) {
        super(context);
        init(context);
    }

    public void setMax(int totalItems) {
        max = totalItems;
        // The bar's scale stays at 1000 whatever totalItems is; the real total lives in max.
        progressBar.setMax(1000);
    }

    /**
     * The text is parsed as HTML, so markup in messages is rendered.
     */
    public void setMessage(String message) {
        ((TextView)findViewById(ViewIds.message)).setText(android.text.Html.fromHtml(message));
    }

    public void setPausedText(int id) {
        pausedText.setText(id);
    }

    public void setProgress(int progress) {
        // Counts above max are clamped. For example, with max 8 and progress 3 the row shows 37.5%
        // as "38%" and "3/8", and the bar is set to 375.
        progress = Math.min(max , progress);
        // A max of 0 shows 100%, which avoids dividing by zero.
        if (max == 0) {
            this.progress = 100f;
        } else {
            this.progress = (float) progress / (float) max * 100f;
        }
        currentProgress = progress;
        percentText.setText(String.format(Locale.US, "%.0f%%", this.progress));
        countText.setText(String.format("%d/%d", currentProgress, max));
        int prog10 = (int)(this.progress * 10.0f);
        progressBar.setProgress(prog10);
    }

    public void setPausedTextColor(int color) {
        pausedText.setTextColor(color);
    }

    public void setStatus(CharSequence status) {
        ((TextView)findViewById(ViewIds.status)).setText(status);
    }

    public void setMessage(int id) {
        setMessage(getContext().getString(id));
    }

    public void setStatus(int id) {
        setStatus(getContext().getString(id));
    }

    public ProgressRxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Every setter relies on the child views found here, so both constructors call this first.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        View view = inflate(context, ViewIds2.progress_rx, this);
        progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);
        percentText = (TextView)findViewById(ViewIds.percent);
        countText = (TextView)findViewById(ViewIds.count);
        pausedText = (TextView)findViewById(ViewIds.paused);
    }
}
