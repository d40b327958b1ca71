/*
 * Lays out its children in a 3:4 portrait box whose width comes from the incoming width spec and
 * whose height is four thirds of it.
 */
package com.renlenex.gifsart.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayout3x4 extends RelativeLayout {

    public RelativeLayout3x4(Context context) {
        super(context);
    }

    public RelativeLayout3x4(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout3x4(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec's mode and the height spec are not used; the height is integer-derived,
        // so 300 wide gives 400 tall and 100 gives 133.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width * 4 / 3, MeasureSpec.EXACTLY));
    }
}
