package com.bravivio.android.base.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * 系统对话框：提示、确认、输入
 */
public class DialogUtils {

    /**
     * 提示框（只有“确定”）
     */
    public static void alert(Context context, String title, String message) {
        alert(context, title, message, null);
    }

    /**
     * 提示框，点“确定”时回调 onOk
     */
    public static void alert(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", onOk)
                .show();
    }

    /**
     * 确认框：“确定”回调 onOk，“取消”关闭
     */
    public static void confirm(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", onOk)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 输入框
     */
    public static void prompt(Context context, String title, String hint, OnPromptCallBack callBack) {
        prompt(context, title, null, hint, 0, callBack);
    }

    /**
     * 输入框，最多 maxLength 个字
     */
    public static void prompt(Context context, String title, String hint, int maxLength, OnPromptCallBack callBack) {
        prompt(context, title, null, hint, maxLength, callBack);
    }

    /**
     * 输入框，预先填入 defaultText
     */
    public static void prompt(Context context, String title, String defaultText, String hint, OnPromptCallBack callBack) {
        prompt(context, title, defaultText, hint, 0, callBack);
    }

    private static void prompt(Context context, String title, String defaultText, String hint, int maxLength, final OnPromptCallBack callBack) {
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(hint);
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (defaultText != null) {
            editText.setText(defaultText);
            editText.setSelection(editText.length());
        }
        FrameLayout container = new FrameLayout(context);
        int padding = DensityUtils.dip2px(20);
        container.setPadding(padding, DensityUtils.dip2px(8), padding, 0);
        container.addView(editText);
        final boolean[] answered = {false};
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(container)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        if (callBack != null) {
                            callBack.promptResult(true, editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 取消、返回键、点外部关闭都算未确认
                        if (!answered[0] && callBack != null) {
                            answered[0] = true;
                            callBack.promptResult(false, editText.getText().toString());
                        }
                    }
                })
                .show();
    }

    /**
     * 输入框结果
     */
    public interface OnPromptCallBack {
        /**
         * @param success 是否点了“确定”
         * @param value   输入的内容
         */
        void promptResult(boolean success, String value);
    }
}
