// Stand-in for Flyco RoundView's com.flyco.roundview.RoundTextView, written from its callers in this project
// (BravivioRecordVoiceLayout: getDelegate().setBackgroundColor(int)): a TextView whose background is a solid
// rounded rectangle. Layout attributes: rv_backgroundColor (color), rv_cornerRadius (dimension).
package com.flyco.roundview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravivio.android.base.R;

public class RoundTextView extends TextView {

    private final RoundViewDelegate delegate;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int backgroundColor = Color.TRANSPARENT;
        int cornerRadius = 0;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView);
            // Only rv_backgroundColor and rv_cornerRadius are read. The library's stroke,
            // pressed-color and half-height-radius attributes are ignored here.
            backgroundColor = ta.getColor(R.styleable.RoundTextView_rv_backgroundColor, Color.TRANSPARENT);
            cornerRadius = ta.getDimensionPixelSize(R.styleable.RoundTextView_rv_cornerRadius, 0);
            ta.recycle();
        }
        delegate = new RoundViewDelegate(this, backgroundColor, cornerRadius);
    }

    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}
