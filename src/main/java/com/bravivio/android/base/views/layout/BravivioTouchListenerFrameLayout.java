/*
 * Extends FrameLayout so that, once interception is switched on, touch events go to an
 * OnTouchActionListener instead of the children. isTakeOver decides for each event.
 * dispatchTouchEvent reports and consumes the events taken over. onInterceptTouchEvent and
 * onTouchEvent return true for the same events, so the framework routes them here and cancels any
 * child that held the gesture.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 可拦截触摸的 FrameLayout：开启拦截（setIsInterceptTouch(true)）后，触摸事件不再交给子控件，
 * 而是按按下、移动、抬起、取消报告给 OnTouchActionListener。
 * <p>
 * 默认只拦截按下之后的事件：按下仍交给子控件（例如按住录音按钮时由它开启拦截），之后的移动与抬起由本控件接管，
 * 这次触摸结束（抬起或取消）后拦截随之结束；
 * setStillIntercept(true) 时连按下也拦截，整次触摸都不到子控件，且拦截一直保持到调用方关闭
 * （例如多选时点整行勾选，气泡不响应点击）。
 * 未开启拦截时本控件与普通 FrameLayout 相同，不报告事件。
 */
public class BravivioTouchListenerFrameLayout extends FrameLayout {

    /**
     * Cleared automatically at the end of a gesture unless stillIntercept is set.
     */
    private boolean isInterceptTouch;
    private boolean stillIntercept;
    private OnTouchActionListener onTouchActionListener;

    public BravivioTouchListenerFrameLayout(Context context) {
        super(context);
    }

    public BravivioTouchListenerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioTouchListenerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 该事件是否由本控件接管
     */
    private boolean isTakeOver(MotionEvent event) {
        // Without stillIntercept a DOWN is never taken over, so the child still receives the start
        // of the gesture.
        return isInterceptTouch && (stillIntercept || event.getActionMasked() != MotionEvent.ACTION_DOWN);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 在分发前判断：子控件在处理按下时开启的拦截从下一个事件起生效
        boolean takeOver = isTakeOver(event);
        // super still runs for events taken over. onInterceptTouchEvent returning true makes the
        // framework send the child a cancel and route the rest of the gesture to onTouchEvent.
        boolean handled = super.dispatchTouchEvent(event);
        if (takeOver) {
            int action = event.getActionMasked();
            // For example, a child enables interception on DOWN; MOVE events are then reported,
            // and the UP is reported and ends interception, so the next gesture reaches the
            // children again.
            if (!stillIntercept && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                isInterceptTouch = false;
            }
            notifyTouchAction(event);
            // Always consumed, whatever super returned, so the rest of the gesture keeps coming to
            // this layout.
            return true;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isTakeOver(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isTakeOver(event)) {
            // 消费掉，后续事件继续交给本控件
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyTouchAction(MotionEvent event) {
        if (onTouchActionListener == null) {
            return;
        }
        // Other actions, such as a second finger going down, are consumed but not reported.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchActionListener.onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchActionListener.onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchActionListener.onTouchUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchActionListener.onTouchCancel(event);
                break;
            default:
                break;
        }
    }

    /**
     * @param isInterceptTouch 是否拦截触摸并报告给 OnTouchActionListener
     */
    public void setIsInterceptTouch(boolean isInterceptTouch) {
        this.isInterceptTouch = isInterceptTouch;
    }

    /**
     * @param stillIntercept 拦截时是否连按下事件也拦截（整次触摸都不交给子控件）
     */
    public void setStillIntercept(boolean stillIntercept) {
        this.stillIntercept = stillIntercept;
    }

    public void setOnTouchActionListener(OnTouchActionListener onTouchActionListener) {
        this.onTouchActionListener = onTouchActionListener;
    }

    /**
     * 接管的触摸事件
     */
    public interface OnTouchActionListener {
        void onTouchDown(MotionEvent event);

        void onTouchUp(MotionEvent event);

        void onTouchMove(MotionEvent event);

        void onTouchCancel(MotionEvent event);
    }

    /**
     * 空实现，按需重写其中的方法
     */
    public static class SimpleTouchListener implements OnTouchActionListener {
        @Override
        public void onTouchDown(MotionEvent event) {
        }

        @Override
        public void onTouchUp(MotionEvent event) {
        }

        @Override
        public void onTouchMove(MotionEvent event) {
        }

        @Override
        public void onTouchCancel(MotionEvent event) {
        }
    }
}
