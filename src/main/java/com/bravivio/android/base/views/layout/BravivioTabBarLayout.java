/*
 * Builds a title bar from an inflated layout holding a back button and a title. applyColors
 * recomputes the colors from three pieces of state (light, alphaTitle and backgroundAlpha), and
 * each setter updates one of them and reapplies. When the hosting activity draws under the status
 * bar, the top padding grows by the system status bar height once, either on attach or at the
 * first getBarHeight call. In that case setLight also switches the status bar icon color.
 * setOnInitDone runs a callback once the bar's height is known.
 */
package com.bravivio.android.base.views.layout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bravivio.android.base.R;

/**
 * 标题栏：左边返回键（点击即返回），中间标题；布局里写在标题栏中的其他控件叠放在上面。
 * 背景可调透明度（setBackgroundAlpha，setAlphaTitle 时标题随之淡入淡出），
 * 默认彩色底白字，setLight(true) 时白底深色字。
 * 所在页面铺到状态栏下面（透明状态栏）时，标题栏自动让出状态栏的高度。
 */
public class BravivioTabBarLayout extends FrameLayout {

    private ImageView imgNavigation;
    private TextView tvTitle;

    private boolean light;
    private boolean alphaTitle;
    /**
     * Starts fully opaque; setBackgroundAlpha keeps it within 0 to 255.
     */
    private int backgroundAlpha = 0xff;
    /**
     * Guards padStatusBar, so a reattach or another getBarHeight call does not add the status bar
     * height twice.
     */
    private boolean statusBarPadded;

    public BravivioTabBarLayout(Context context) {
        super(context);
        initView();
    }

    public BravivioTabBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioTabBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.base_views_tab_bar, this);
        // Keeps the bar at least the standard height even if the inflated content is shorter.
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.base_views_tab_bar_height));
        imgNavigation = findViewById(R.id.android_base_imgNavigation);
        tvTitle = findViewById(R.id.android_base_tvTabTitle);
        imgNavigation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is passed to the activity so its own back handling runs; outside an
                // activity the click does nothing.
                Activity activity = findActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        applyColors();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        padStatusBar();
    }

    /**
     * 页面铺到状态栏下面时，顶部留出状态栏的高度（只做一次）
     */
    private void padStatusBar() {
        if (statusBarPadded || !isUnderStatusBar()) {
            return;
        }
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Padding is added only if the system resource exists. Otherwise the flag stays false and
        // a later call tries again.
        if (resId > 0) {
            statusBarPadded = true;
            setPadding(getPaddingLeft(), getPaddingTop() + getResources().getDimensionPixelSize(resId), getPaddingRight(), getPaddingBottom());
        }
    }

    private boolean isUnderStatusBar() {
        Activity activity = findActivity();
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        // Either the translucent window flag or the layout-fullscreen UI flag means content starts
        // at the very top of the screen.
        boolean translucent = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        boolean layoutFullScreen = (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        return translucent || layoutFullScreen;
    }

    /**
     * 按深浅与透明度设置背景、标题与返回键的颜色
     */
    private void applyColors() {
        int background = ContextCompat.getColor(getContext(), light ? R.color.base_views_tab_bar_light : R.color.base_views_tab_bar);
        // Only the RGB of the resource color is kept; its alpha is replaced by backgroundAlpha.
        setBackgroundColor(Color.argb(backgroundAlpha, Color.red(background), Color.green(background), Color.blue(background)));
        int foreground = ContextCompat.getColor(getContext(), light ? R.color.base_views_tab_bar_text_light : R.color.base_views_tab_bar_text);
        tvTitle.setTextColor(foreground);
        imgNavigation.setColorFilter(foreground);
        // With alphaTitle on, the title fades with the background. For example, backgroundAlpha
        // 128 gives a title alpha of about 0.5.
        tvTitle.setAlpha(alphaTitle ? backgroundAlpha / 255f : 1f);
    }

    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    /**
     * @param alphaTitle 标题是否随背景透明度一起变化
     */
    public void setAlphaTitle(boolean alphaTitle) {
        this.alphaTitle = alphaTitle;
        applyColors();
    }

    /**
     * @param alpha 背景不透明度 0（全透明）~ 255（不透明）
     */
    public void setBackgroundAlpha(int alpha) {
        // Clamped, so 300 becomes 255 and -5 becomes 0.
        backgroundAlpha = Math.max(0, Math.min(alpha, 0xff));
        applyColors();
    }

    /**
     * @param light true：白底深色字（状态栏在标题栏下时也用深色图标）；false：彩色底白字
     */
    public void setLight(boolean light) {
        this.light = light;
        applyColors();
        // The light status bar flag needs Android M or later. It is changed only when the bar sits
        // under the status bar, a check that also ensures findActivity returns an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isUnderStatusBar()) {
            View decorView = findActivity().getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * @return 标题栏的高度（含状态栏留白）；尚未布局时为预计高度
     */
    public int getBarHeight() {
        if (getHeight() > 0) {
            return getHeight();
        }
        // Before layout, the status bar padding is applied now, so the estimate already includes
        // it.
        padStatusBar();
        return getPaddingTop() + getPaddingBottom() + getResources().getDimensionPixelSize(R.dimen.base_views_tab_bar_height);
    }

    /**
     * 标题栏第一次布局完成（高度已定）后运行 onInitDone
     */
    public void setOnInitDone(final Runnable onInitDone) {
        if (onInitDone == null) {
            return;
        }
        // Already laid out means the height is known, so the callback is posted rather than
        // waiting for a layout pass that may not come.
        if (ViewCompat.isLaidOut(this)) {
            post(onInitDone);
            return;
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before running, so the callback fires only for the first layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onInitDone.run();
            }
        });
    }

    /**
     * @return 返回键
     */
    public View getNavigationView() {
        return imgNavigation;
    }

    /**
     * @return 标题
     */
    public View getTitleView() {
        return tvTitle;
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
