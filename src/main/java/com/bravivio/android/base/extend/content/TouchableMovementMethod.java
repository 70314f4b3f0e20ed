/*
 * Handles touches on clickable spans in a TextView by press and release. ACTION_DOWN over a span
 * records it, shows it pressed and selects its text; moving off the span releases it. ACTION_UP
 * clicks only if the touch is still on that same span. Touches that do not start on a span return
 * false for every action, so this method leaves them unconsumed. The press state sits in
 * pressedSpan on the one instance from getInstance, and release is the only path that clears it
 * along with the selection.
 */
package com.bravivio.android.base.extend.content;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.klinker.android.link_builder.TouchableBaseSpan;

/**
 * 文字中可点击片段（ClickableSpan，如 LinkBuilder 的链接）的点击处理：按下时显示按下状态，抬起时点击；
 * 点在片段以外时事件不消费，文字所在的行/气泡仍可点击、长按
 */
public class TouchableMovementMethod extends LinkMovementMethod {

    /**
     * Created on the first getInstance call without locking; every TextView using it shares one
     * pressedSpan.
     */
    private static TouchableMovementMethod instance;

    /**
     * Non-null only from a DOWN on a span until the matching UP, CANCEL or move off that span.
     */
    private ClickableSpan pressedSpan;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new TouchableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedSpan = findSpan(widget, buffer, event);
                if (pressedSpan != null) {
                    setPressed(pressedSpan, true, widget);
                    // Selecting the span's range highlights it while it is pressed.
                    Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pressedSpan != null) {
                    // After a release, later moves and the UP return false because pressedSpan is
                    // null, so sliding back onto the span does not press it again.
                    if (findSpan(widget, buffer, event) != pressedSpan) {
                        release(widget, buffer);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (pressedSpan != null) {
                    // The span is kept locally because release clears pressedSpan. The event is
                    // consumed whether or not the click fires.
                    ClickableSpan span = pressedSpan;
                    release(widget, buffer);
                    if (findSpan(widget, buffer, event) == span) {
                        span.onClick(widget);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (pressedSpan != null) {
                    release(widget, buffer);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void release(TextView widget, Spannable buffer) {
        if (pressedSpan != null) {
            setPressed(pressedSpan, false, widget);
            pressedSpan = null;
        }
        Selection.removeSelection(buffer);
    }

    private static void setPressed(ClickableSpan span, boolean pressed, TextView widget) {
        // Only a TouchableBaseSpan draws a pressed look; other clickable spans still click but
        // show only the selection.
        if (span instanceof TouchableBaseSpan) {
            ((TouchableBaseSpan) span).setTouched(pressed);
            widget.invalidate();
        }
    }

    /**
     * @return 触摸点上的可点击片段，没有时为 null
     */
    private static ClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        // There is no layout before the first layout pass, so no span can be hit.
        if (layout == null) {
            return null;
        }
        // Moves the touch into layout coordinates by removing padding and adding scroll. Example:
        // x 100 with 20 left padding and scrollX 0 gives 80.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // Blank space beside a line's text, such as after a short last line, returns null instead
        // of hitting the nearest character's span.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        // When spans overlap at the offset, the last one in the returned array is used.
        return spans.length > 0 ? spans[spans.length - 1] : null;
    }
}
