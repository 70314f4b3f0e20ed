/*
 * Shows a panel of three action buttons along the bottom edge of the screen and reports which one
 * was tapped. The constructor inflates the panel once and makes this object the click listener for
 * all three buttons. show() places that same view in a dialog as wide as the screen. onClick maps
 * the tapped button's id to a MoreActionEnum constant and passes it to the listener set through
 * setOnMoreActionListener. The listener can be set before or after show().
 */
package com.bravivio.base.easemob.views.control;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bravivio.android.base.extend.dialog.BravivioDialog;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.R;

/**
 * 功能 更多按钮视图
 */
public class BravivioMoreChatActionView implements View.OnClickListener {

    private Context context;
    private Dialog dialog;

    // 视图对象
    private View actionView;

    /**
     * Null until setOnMoreActionListener is called, and onClick checks it before each dispatch, so
     * a tap with no listener set does nothing.
     */
    private OnMoreActionListener onMoreActionListener;


    public BravivioMoreChatActionView(Context context) {
        this.context = context;
        // Inflated with a null parent, so the view has no layout params of its own until show()
        // passes lp to setContentView.
        actionView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_panel_more_action_chat, null);
        // All three buttons share this one listener, and onClick tells them apart by view id.
        actionView.findViewById(R.id.android_base_forward).setOnClickListener(this);
        actionView.findViewById(R.id.android_base_collection).setOnClickListener(this);
        actionView.findViewById(R.id.android_base_remove).setOnClickListener(this);
    }

    // 显示
    public void show() {
        // Each call builds a new dialog around the same actionView, and close() dismisses only the
        // most recent one. The view is taken out of the previous dialog first, since a view can
        // have only one parent.
        dialog = new BravivioDialog(context, com.bravivio.android.base.R.style.AndroidBaseDialogStyleA);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lay = new WindowManager.LayoutParams();
        lay.gravity = Gravity.BOTTOM | Gravity.LEFT;
        window.setAttributes(lay);
        // Setting FLAG_NOT_FOCUSABLE keeps input focus on the window behind the dialog while the
        // panel is open.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, -2);
        // Full screen width in pixels, so the panel fills the bottom edge, while its height wraps
        // the buttons.
        int w = (int) DensityUtils.getWidthInPx();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (actionView.getParent() != null) {
            ((ViewGroup) actionView.getParent()).removeView(actionView);
        }
        dialog.setContentView(actionView, lp);
        dialog.show();
    }

    // 关闭弹窗
    public void close() {
        // Lets close() be called before show() has ever run.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to exactly one enum constant, and an id outside these three is
        // ignored.
        if (v.getId() == R.id.android_base_forward) {
            if (onMoreActionListener != null) {
                onMoreActionListener.onClickAction(MoreActionEnum.转发);
            }
        } else if (v.getId() == R.id.android_base_collection) {
            if (onMoreActionListener != null) {
                onMoreActionListener.onClickAction(MoreActionEnum.收藏);
            }
        } else if (v.getId() == R.id.android_base_remove) {
            if (onMoreActionListener != null) {
                onMoreActionListener.onClickAction(MoreActionEnum.删除);
            }
        }
    }


    /**
     * 更多按钮
     */
    public enum MoreActionEnum {
        转发, 收藏, 删除
    }

    /**
     * 更多按钮监听器
     */
    public interface OnMoreActionListener {
        void onClickAction(MoreActionEnum moreActionEnum);
    }


    public OnMoreActionListener getOnMoreActionListener() {
        return onMoreActionListener;
    }

    public void setOnMoreActionListener(OnMoreActionListener onMoreActionListener) {
        this.onMoreActionListener = onMoreActionListener;
    }

    public View getActionView() {
        return actionView;
    }

    /**
     * Only the constructor attaches click listeners, so a view set here gets no taps routed to
     * onClick unless its caller wires them.
     */
    public void setActionView(View actionView) {
        this.actionView = actionView;
    }
}
