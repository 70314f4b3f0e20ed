/*
 * Base for emoji panels. It holds a click listener that subclasses reach through the protected
 * field, and it turns a face image path into the bracketed text placeholder used in messages.
 */
package com.bravivio.android.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bravivio.android.base.listener.OnBravivioFaceListener;

/**
 * 表情面板的基类：持有表情点击的监听，并约定小表情在文字中的占位符（getFacePlaceHolder）。
 * 面板内容由子类构建。
 */
public abstract class BravivioBaseFaceView extends FrameLayout {

    protected OnBravivioFaceListener onBravivioFaceListener;

    public BravivioBaseFaceView(Context context) {
        super(context);
    }

    public BravivioBaseFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioBaseFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 小表情插入文字时使用的占位符：[表情文件名（不含扩展名）]，
     * 如 file:///android_asset/face/smile.png → [smile]。显示时再由占位符换回表情图片。
     *
     * @param face 表情图片地址
     */
    public static String getFacePlaceHolder(String face) {
        // Null yields an empty string rather than empty brackets.
        if (face == null) {
            return "";
        }
        String name = face;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, and only the last extension is removed. For
        // example, a/b.c.png gives [b.c] and a/.png gives [.png]. A dot in a directory name is
        // ignored because the path is cut at the slash first.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return "[" + name + "]";
    }

    public OnBravivioFaceListener getOnBravivioFaceListener() {
        return onBravivioFaceListener;
    }

    public void setOnBravivioFaceListener(OnBravivioFaceListener onBravivioFaceListener) {
        this.onBravivioFaceListener = onBravivioFaceListener;
    }
}
