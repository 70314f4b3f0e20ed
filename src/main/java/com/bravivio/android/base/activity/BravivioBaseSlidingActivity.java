/*
 * Implements edge swipe-to-close by handling every touch in dispatchTouchEvent before the view
 * hierarchy sees it, and puts the standard title bar above layouts that have none. One gesture is
 * tracked across calls in the shared fields: DOWN decides whether to track, MOVE decides between
 * sliding and leaving the touch to the children, and UP or CANCEL decides between finishing and
 * animating back. initTitleBar only wraps when android.R.id.content already holds exactly one
 * child, so it depends on the layout being set first.
 */
package com.bravivio.android.base.activity;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.R;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;

/**
 * 可侧滑返回的页面：手指在距左边缘 AConfig.getSlideMaxTouchX() 以内按下并向右滑动，页面跟随手指，
 * 滑过三分之一屏宽（或快速右滑）后关闭，否则回到原位。
 * 布局没有自己的标题栏（BravivioTabBarLayout、Toolbar 或 android_base_tvTitle）时，在顶部加上标准标题栏
 * （android_base_title_bar：返回按钮、标题、菜单）。
 */
public class BravivioBaseSlidingActivity extends BravivioBaseActivity {

    /**
     * 快速右滑关闭的速度（dp/s）
     */
    private static final int FLING_VELOCITY_DP = 1000;

    /**
     * Raw screen coordinates of the tracked ACTION_DOWN; every MOVE measures its offset from
     * these.
     */
    private float downX, downY;
    /**
     * isTracking means the press began in the edge zone and has not been given up; isSliding means
     * a horizontal drag is confirmed and events no longer reach the children.
     */
    private boolean isTracking, isSliding;
    private int touchSlop;
    /**
     * Obtained on each tracked DOWN and recycled in stopTracking; null while nothing is tracked.
     */
    private VelocityTracker velocityTracker;

    @Override
    protected void initTitleBar() {
        ViewGroup content = findViewById(android.R.id.content);
        // Any other shape of content, or a layout with its own title bar, is left untouched and
        // only the base setup runs.
        if (content != null && content.getChildCount() == 1 && !hasOwnTitleBar(content)) {
            View page = content.getChildAt(0);
            // The page must be detached before it can be re-parented into the wrapper.
            content.removeView(page);
            LinearLayout wrapper = new LinearLayout(this);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater.from(this).inflate(R.layout.android_base_title_bar, wrapper, true);
            // Height 0 with weight 1 makes the page fill whatever height the title bar leaves.
            wrapper.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            content.addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Runs after wrapping, so the inflated title bar is already in the hierarchy.
        super.initTitleBar();
    }

    private static boolean hasOwnTitleBar(View view) {
        // Any one of the three checks is enough to skip adding the standard bar.
        return findViewOfType(view, BravivioTabBarLayout.class) != null
                || findViewOfType(view, Toolbar.class) != null
                || view.findViewById(R.id.android_base_tvTitle) != null;
    }

    /**
     * 随手指移动的视图：整个窗口内容
     */
    private View getSlideView() {
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // Falls back to the decor view itself when it has no children.
        return decor.getChildCount() > 0 ? decor.getChildAt(0) : decor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press always clears the previous slide; tracking starts only at or left of
                // the configured limit, e.g. with a limit of 40 a press at raw x 30 is tracked and
                // one at 50 is not.
                isSliding = false;
                isTracking = ev.getRawX() <= AConfig.getSlideMaxTouchX();
                if (isTracking) {
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isTracking) {
                    break;
                }
                velocityTracker.addMovement(ev);
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                if (!isSliding) {
                    // Sliding starts only on a rightward drag past the slop that is more
                    // horizontal than vertical: with slop 8, dx 20 and dy 5 starts it, dx 20 and
                    // dy 25 does not.
                    if (dx > touchSlop && dx > Math.abs(dy)) {
                        isSliding = true;
                        // 子视图收到取消，之后的事件都用于滑动
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        // The cancel copy goes through normal dispatch so children drop pressed
                        // states and pending clicks; it came from the pool, so it is recycled.
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else if (Math.abs(dy) > touchSlop && Math.abs(dy) > dx) {
                        // A mainly vertical drag gives the gesture up, leaving the rest of it to
                        // scrolling children.
                        stopTracking();
                        break;
                    }
                }
                if (isSliding) {
                    // Drags back past the start clamp to 0 so the window never leaves its left
                    // edge; returning true keeps the MOVE from the children.
                    getSlideView().setTranslationX(Math.max(0, dx));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSliding) {
                    velocityTracker.addMovement(ev);
                    // Pixels per second, matching the threshold below, which converts dp/s to
                    // pixels: 1000 dp/s at density 3 is 3000 px/s.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    View slideView = getSlideView();
                    float moved = slideView.getTranslationX();
                    float width = slideView.getWidth();
                    // A CANCEL never closes; an UP closes past a third of the width (over 360 px
                    // on a 1080 px view) or on a fast rightward fling.
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (moved > width / 3f || velocityX > FLING_VELOCITY_DP * getResources().getDisplayMetrics().density);
                    // State is reset before either outcome so the next DOWN starts clean.
                    stopTracking();
                    if (close) {
                        finish();
                        // No transition animation is played, since the window has already been
                        // dragged aside.
                        overridePendingTransition(0, 0);
                    } else {
                        slideView.animate().translationX(0).setDuration(150).start();
                    }
                    return true;
                }
                // UP or CANCEL that never became a slide still clears state, then reaches the
                // children normally.
                stopTracking();
                break;
            default:
                // Other actions, such as extra pointers, are swallowed while sliding.
                if (isSliding) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void stopTracking() {
        isTracking = false;
        isSliding = false;
        // The null check lets stopTracking run when nothing is tracked without recycling the
        // tracker twice.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
