// Stand-in for Flyco RoundView's com.flyco.roundview.RoundViewDelegate, written from its callers in this project
// (RoundTextView.getDelegate().setBackgroundColor(int)): keeps the view's rounded solid background.
package com.flyco.roundview;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class RoundViewDelegate {

    private final View view;
    private final GradientDrawable background = new GradientDrawable();

    public RoundViewDelegate(View view, int backgroundColor, int cornerRadius) {
        this.view = view;
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(cornerRadius);
        background.setColor(backgroundColor);
        view.setBackground(background);
    }

    /**
     * 设置圆角背景的填充色
     */
    public void setBackgroundColor(int backgroundColor) {
        // This keeps one solid drawable with no pressed-state color, unlike the library's selector
        // background.
        background.setColor(backgroundColor);
        view.setBackground(background);
        view.invalidate();
    }
}
