/*
 * Static view-tree helpers for the collection, forward and picker tests. Text lookups walk only
 * visible views and match whole text, clicks climb from a text to the nearest ancestor that takes
 * the click, and popup returns the content of the showing popup. assertLinedUp checks a picker's
 * result intent whose parallel CODE, NAME and HEAD arrays share one prefix.
 */
package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravivio.fengqiao.AppTest;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** View-tree helpers for the collection, forward and picker screen tests, and a check of a picker's result. */
final class ShareViews {

    /**
     * Only static helpers; the private constructor keeps the class from being made.
     */
    private ShareViews() {
    }

    /** Shown TextViews under root whose text is exactly the given one. */
    static List<TextView> withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    /** The one shown TextView with this text (fails when none). */
    static TextView text(View root, String text) {
        List<TextView> found = withText(root, text);
        // Several views can show the same text; the first in depth-first order is taken.
        if (found.isEmpty()) throw new AssertionError("no view shows \"" + text + "\"");
        return found.get(0);
    }

    /** The first view of this type under root (fails when none). */
    static <T extends View> T find(View root, Class<T> type) {
        // AppTest.find gives null when nothing matches, which is turned into a failed assertion.
        T found = AppTest.find(root, type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    /** Taps the row (or button) that shows this text: the nearest ancestor with a click listener. */
    static void click(View root, String text) {
        View view = text(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Long-presses the nearest ancestor of this text that reacts to a long press. */
    static void longClick(View root, String text) {
        View view = text(root, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
    }

    /** The content of the latest popup (menu or confirm panel) that is showing. */
    static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that was shown and then dismissed also fails, so a closed menu cannot stand for
        // a new one.
        if (window == null || !window.isShowing()) throw new AssertionError("no popup is showing");
        return window.getContentView();
    }

    /** A picker's result (keys prefix + CODE, NAME, HEAD) holds these code, name pairs, each name and a head at its code's index. */
    static void assertLinedUp(Intent result, String prefix, String... codeNames) {
        String[] codes = result.getStringArrayExtra(prefix + "CODE");
        String[] names = result.getStringArrayExtra(prefix + "NAME");
        // The pairs come flat, so four strings mean two picks; HEAD must have as many entries as
        // CODE.
        assertEquals(codeNames.length / 2, codes.length);
        assertEquals(codes.length, result.getStringArrayExtra(prefix + "HEAD").length);
        for (int i = 0; i < codeNames.length; i += 2) {
            // Matches by code index: for W001, W002 returned as [W002, W001], W001 is at index 1
            // and its name must be names[1].
            assertEquals(codeNames[i + 1], names[Arrays.asList(codes).indexOf(codeNames[i])]);
        }
    }

    private static void collect(View view, String text, List<TextView> found) {
        // Views that are not VISIBLE are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals compares with the view's CharSequence, so styled text matches on its
        // characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }
}
