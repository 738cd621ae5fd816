package app.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that, when its last line is ellipsized, allows up to two lines
 * and applies the medium text appearance size.
 */
public class EllipsizingTextView extends TextView {

    /**
     * constructor
     * @param context This view's current context
     */
    public EllipsizingTextView(Context context) {
        super(context);
    }

    /**
     * constructor
     * @param context This view's current context
     * @param attrs The attribute set for this view
     */
    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor
     * @param context This view's current context
     * @param attrs The attribute set for this view
     * @param defStyle The default style
     */
    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first measure produces the layout used to detect ellipsizing.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // Allow a second line if the last line is ellipsized
                boolean ellipsized = layout.getEllipsisCount(lines - 1) > 0;
                // Once applied, two lines and the medium size stay set; later measures do not
                // revert them.
                if (ellipsized) {
                    setSingleLine(false);
                    setMaxLines(2);
                    TypedArray a = getContext().obtainStyledAttributes(null,
                            TextAppearanceAttrs.TextAppearance,
                            android.R.attr.textAppearanceMedium,
                            android.R.style.TextAppearance_Medium);
                    // Reads 0 when the appearance has no text size, and the current size is then
                    // kept.
                    int textSize = a.getDimensionPixelSize(
                            TextAppearanceAttrs.TextAppearance_android_textSize, 0);
                    if (textSize != 0) {
                        // text size in pixels
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    // The TypedArray must be recycled after use.
                    a.recycle();
                    // A second measure is needed so the new line count and text size take effect.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }
}
