package com.bravivio.android.base.utils;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 输入框工具
 */
public class EditUtils {

    /**
     * 检查输入框是否为空
     *
     * @param view         输入框（TextView/EditText）
     * @param emptyMessage 为空时提示的内容
     * @return 输入的内容；为空（或只有空白）时提示 emptyMessage 并返回 null
     */
    public static Object checkNull(View view, String emptyMessage, Context context) {
        String value = view instanceof TextView ? getEditOrTextViewValue((TextView) view) : "";
        if (value.trim().length() == 0) {
            if (emptyMessage != null) {
                Toast.makeText(context, emptyMessage, Toast.LENGTH_SHORT).show();
            }
            if (view != null) {
                view.requestFocus();
            }
            return null;
        }
        return value;
    }

    /**
     * @return 输入框或文本框的内容，没有时为 ""
     */
    public static String getEditOrTextViewValue(TextView textView) {
        if (textView == null || textView.getText() == null) {
            return "";
        }
        return textView.getText().toString();
    }

    /**
     * 设置输入框或文本框的内容
     */
    public static void setEditOrTextViewValue(View view, String value) {
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
            if (view instanceof EditText && value != null) {
                ((EditText) view).setSelection(((EditText) view).length());
            }
        }
    }

    /**
     * 删除光标前的一个字（退格）：选中内容时删除选中内容；光标前是一个图片占位（如表情）时整个删除
     */
    public static void deleteEdit(EditText editText) {
        Editable text = editText.getText();
        if (text == null) {
            return;
        }
        int start = Math.max(0, Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text)));
        int end = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
        if (end < 0) {
            end = text.length();
            start = end;
        }
        if (start != end) {
            text.delete(start, end);
            return;
        }
        if (start == 0) {
            return;
        }
        // 以光标结尾的图片占位整个删除
        Object[] spans = text.getSpans(start, start, android.text.style.ImageSpan.class);
        for (Object span : spans) {
            if (text.getSpanEnd(span) == start) {
                int spanStart = text.getSpanStart(span);
                text.removeSpan(span);
                text.delete(spanStart, start);
                return;
            }
        }
        int deleteFrom = Character.offsetByCodePoints(text, start, -1);
        text.delete(deleteFrom, start);
    }
}
