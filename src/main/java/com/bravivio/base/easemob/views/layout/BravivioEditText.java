/*
 * An EditText that runs its whole content through EConfig.formatTextContent after a paste from the
 * text context menu, and also on demand through refreshText. The cursor is put back near where it
 * was.
 */
package com.bravivio.base.easemob.views.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.bravivio.base.easemob.EConfig;

/**
 * 功能： 支持发送表情的EditText控件
 */
public class BravivioEditText extends AppCompatEditText {

    public BravivioEditText(Context context) {
        super(context);
    }

    public BravivioEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 如果贴文本就格式化文本
     * @param id
     * @return
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        // The paste is handled by super first, so the pasted text is already in place when it is
        // formatted.
        boolean isSuccess = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste) {
            refreshText();
        }
        return isSuccess;
    }

    /**
     * 格式化表情
     */
    public void refreshText() {
        try {
            // The caret is read before setText, which replaces the content, and is then clamped to
            // the new length: for example, index 10 with formatted length 6 gives 6. Any exception
            // is swallowed, leaving the text as it was.
            int index = getSelectionEnd();
            setText(EConfig.formatTextContent(getText()));
            index = Math.min(Math.max(index, 0), length());
            setSelection(index);
        } catch (Exception e) {
        }
    }

}
