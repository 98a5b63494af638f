/*
 * View that draws nothing and only takes up space. onMeasure resolves width and height separately
 * through resolveDimension, from the suggested minimums and the parent's measure specs.
 */
package support.legacy.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View that draws nothing and measures to its suggested minimum size within the constraints of its container.
 */
@Deprecated
public class MeasuredView extends View
{
    public MeasuredView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Example with min 100: EXACTLY 50 gives 50, AT_MOST 80 gives 80, AT_MOST 200 gives 100, and
     * UNSPECIFIED gives 100 whatever the size.
     */
    private static int resolveDimension(int min, int measureSpec)
    {
        int result;

        int mode = MeasureSpec.getMode(measureSpec);//保存测量模式
        int size = MeasureSpec.getSize(measureSpec);//要创建的视图大小

        switch (mode)//根据模式
        {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(min, size);//创建图大小的最小值
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                result = min;//非精准模式使用指定大小
                break;
        }
        return result;
    }

    @Deprecated
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = resolveDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveDimension(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * Overridden without calling super, so nothing is painted, not even a background set on the
     * view; lint's missing-super-call check is suppressed.
     */
    @Deprecated
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas)
    {
    }
}
