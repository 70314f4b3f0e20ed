/*
 * A thin Dialog subclass whose only constructor forwards the context and theme resource to Dialog;
 * callers supply the content view and behaviour.
 */
package com.bravivio.android.base.extend.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 自定义内容的对话框（如底部面板、录音浮层），样式一般用 R.style.AndroidBaseDialogStyleA（无标题、透明背景）
 */
public class BravivioDialog extends Dialog {

    public BravivioDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
