/*
 * Shows a title bar with up to three action icons and a title that goes in either a narrow slot or
 * a wide container. The setters only store values and return this for chaining; the title and its
 * icon are applied in onMeasure. That method first lays the title out narrow and switches to the
 * wide container when the narrow title measures below minTitleWidth, measuring again afterwards.
 */
package com.garvalio.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvalio.DimenIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

public class TitleBarView extends ViewGroup {

  private ViewGroup mainLayout;
  private ViewGroup wideContainer;

  private String title;

  private ImageView wideIcon;
  private ImageView narrowIcon;

  private SFResizeTextView narrowTitle;
  private SFResizeTextView wideTitle;

  private ImageView icon1;
  private ImageView icon2;
  private ImageView icon3;
  private int minTitleWidth;
  private int titleIconId;

  public TitleBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  private void initViews(Context context) {
    // Inflates the bar's layout into this view, so every id looked up below must exist in that
    // layout.
    inflate(context, ViewIds2.title_bar_view, this);
    mainLayout = (ViewGroup)findViewById(ViewIds.mainLayout);
    wideContainer = (ViewGroup)findViewById(ViewIds.wideContainer);
    wideIcon = (ImageView)findViewById(ViewIds.wideIcon);
    narrowIcon = (ImageView)findViewById(ViewIds.narrowIcon);
    narrowTitle = (SFResizeTextView)findViewById(ViewIds.narrowTitle);
    wideTitle = (SFResizeTextView)findViewById(ViewIds.wideTitle);

    icon1 = (ImageView)findViewById(ViewIds.icon1);
    icon2 = (ImageView)findViewById(ViewIds.icon2);
    icon3 = (ImageView)findViewById(ViewIds.icon3);

    Resources res = getResources();
    minTitleWidth = res.getDimensionPixelSize(DimenIds.minTitleWidth);
  }

  /**
   * Icons are made visible here, so an icon whose setter is never called keeps the layout's own
   * visibility.
   */
  public TitleBarView setIcon1(int resId, OnClickListener listener) {
    icon1.setVisibility(VISIBLE);
    icon1.setImageResource(resId);
    icon1.setOnClickListener(listener);
    return this;
  }
  public TitleBarView setIcon2(int resId, OnClickListener listener) {
    icon2.setVisibility(VISIBLE);
    icon2.setImageResource(resId);
    icon2.setOnClickListener(listener);
    return this;
  }
  public TitleBarView setIcon3(int resId, OnClickListener listener) {
    icon3.setVisibility(VISIBLE);
    icon3.setImageResource(resId);
    icon3.setOnClickListener(listener);
    return this;
  }

  /**
   * Only positive ids are applied, so 0 means no title icon.
   */
  public TitleBarView setTitleIconId(int id) {
    this.titleIconId = id;
    return this;
  }

  public TitleBarView setTitleResource(int resId) {
    return setTitle(getResources().getString(resId));
  }

  /**
   * Only stores the title; this does not request a layout, so it appears at the next measure pass.
   */
  public TitleBarView setTitle(String title) {
    this.title = title;
    return this;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    mainLayout.layout(0, 0, r - l, b - t);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A null or empty title skips all title handling and just measures the layout as is.
    if (!TextUtils.isEmpty(title)) {
      if (titleIconId > 0) {
        narrowIcon.setImageResource(titleIconId);
        narrowIcon.setVisibility(VISIBLE);
      }
      // Each pass begins with the narrow title shown and the wide container hidden, so the width
      // test below runs on the narrow layout.
      narrowTitle.setVisibility(VISIBLE);
      narrowTitle.setText(title);
      wideContainer.setVisibility(GONE);
      mainLayout.measure(widthMeasureSpec, heightMeasureSpec);
      // Switch to the wide layout when the narrow title has too little room
      if (narrowTitle.getMeasuredWidth() < minTitleWidth) {
        wideTitle.setText(narrowTitle.getText());
        wideTitle.setVisibility(VISIBLE);
        narrowTitle.setVisibility(GONE);
        narrowIcon.setVisibility(GONE);
        wideContainer.setVisibility(VISIBLE);
        if (titleIconId > 0) {
          wideIcon.setImageResource(titleIconId);
          wideIcon.setVisibility(VISIBLE);
        }
        // Measures again because changing visibilities alters the layout's size.
        mainLayout.measure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      mainLayout.measure(widthMeasureSpec, heightMeasureSpec);
    }

    // Takes the main layout's size as is; onLayout then fills the bar with it.
    setMeasuredDimension(mainLayout.getMeasuredWidth(), mainLayout.getMeasuredHeight());
  }
}
