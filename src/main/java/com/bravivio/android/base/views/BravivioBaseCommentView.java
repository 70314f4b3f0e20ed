/*
 * Base for comment input overlays hosted in an Activity. Each constructor inflates the subclass
 * layout, pins it to the bottom and calls initData. On attach, the subclass EditText gets focus
 * and the keyboard opens. On submit, a subclass calls setResultData to set RESULT_OK with its
 * Intent, then close to hide the keyboard and finish the Activity found by walking the context
 * chain.
 */
package com.bravivio.android.base.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * 评论输入控件的基类：把子类给出的输入布局（getItemViewLayout）放在底部作为 editView，随后调用 initData；
 * 显示时输入框获得焦点并弹出键盘。子类在用户提交时用 setResultData 交回结果
 * （所在页面以 RESULT_OK 返回该 Intent，内容放在 RESULT_COMMENT_CONTENT），再 close 关闭。
 */
public abstract class BravivioBaseCommentView extends FrameLayout {

    /**
     * 结果中评论内容的键
     */
    public static final String RESULT_COMMENT_CONTENT = "RESULT_COMMENT_CONTENT";

    /**
     * getItemViewLayout 加载出的输入布局
     */
    protected View editView;

    public BravivioBaseCommentView(Context context) {
        super(context);
        initView();
    }

    public BravivioBaseCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioBaseCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // This runs inside the superclass constructor, so subclass fields are not yet set when
        // getItemViewLayout and initData are called. Explicit subclass field initializers run
        // afterwards and overwrite anything initData stored.
        editView = LayoutInflater.from(getContext()).inflate(getItemViewLayout(), this, false);
        // The layout is inflated with attachToRoot false and added with these params, so the
        // FrameLayout gravity pins it to the bottom whatever the layout's own params say.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(editView, params);
        initData();
    }

    /**
     * editView 加载完成后调用，子类在此查找控件、设置监听
     */
    public abstract void initData();

    /**
     * @return 输入布局
     */
    public abstract int getItemViewLayout();

    /**
     * @return 输入框
     */
    public abstract EditText getEditView();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 子控件（输入布局）在本控件之后才进入窗口，等它们就绪后再取输入框
        post(new Runnable() {
            @Override
            public void run() {
                EditText editText = getEditView();
                // If the subclass returns a null EditText, focusing and showing the keyboard are
                // skipped.
                if (editText == null) {
                    return;
                }
                editText.requestFocus();
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * 交回结果：所在页面以 RESULT_OK 返回 data
     */
    public void setResultData(Intent data) {
        // This only records the result, which reaches the caller when the Activity finishes, so
        // call it before close.
        Activity activity = findActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
        }
    }

    /**
     * 收起键盘并关闭所在页面
     */
    public void close() {
        EditText editText = getEditView();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Falls back to this view's window token when the subclass returns no EditText.
            manager.hideSoftInputFromWindow(editText != null ? editText.getWindowToken() : getWindowToken(), 0);
        }
        Activity activity = findActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private Activity findActivity() {
        Context context = getContext();
        // Unwraps wrappers such as ContextThemeWrapper until an Activity appears. An application
        // context ends the loop with null, so setResultData and close then leave the Activity
        // alone.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
