/*
 * Shared helpers for tests of the chat library's screens, all working on the live view tree of a
 * started activity. open builds an intent from an action suffix and key/value extras and starts it
 * through AppTest.start. texts walks a view tree depth-first and collects visible texts by view
 * id, and rowOf climbs from a text to its list row. Dialog and popup helpers read the latest one
 * Robolectric recorded, and every helper that clicks calls settle so that server replies are
 * handled before the test checks anything.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravivio.base.easemob.R;
import com.bravivio.fengqiao.AppTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the chat library's screens: start one by its action, find views by text, answer dialogs and popups.
 */
abstract class EScreenTest extends AppTest {

    /** Starts the screen whose action is "com.bravivio.fengqiao.action." + screen, with String/boolean/int[] extras. */
    static <T extends Activity> T open(String screen, Object... extras) {
        // The action prefix plus the screen name must match the intent filter the screen declares,
        // or start cannot resolve it.
        Intent intent = new Intent("com.bravivio.fengqiao.action." + screen);
        // Extras come in key, value pairs, so an even count is needed: an odd count reads past the
        // array's end.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // Booleans and int arrays keep their types; any other value is cast to String, so a
            // number other than these fails with a ClassCastException.
            if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
            else if (value instanceof int[]) intent.putExtra((String) extras[i], (int[]) value);
            else intent.putExtra((String) extras[i], (String) value);
        }
        return open(intent);
    }

    /** Starts a screen from an Intent (AppTest closes it after the test). */
    static <T extends Activity> T open(Intent intent) {
        return start(intent);
    }

    static TextView byText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Texts of the visible views with this id under root (list rows), in order. */
    static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (root.getVisibility() != View.VISIBLE) return texts;
        if (root.getId() == id && root instanceof TextView) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            // Children are visited in index order, giving texts in the order rows sit on screen.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return texts;
    }

    static List<String> texts(Activity activity, int id) {
        return texts(activity.getWindow().getDecorView(), id);
    }

    /** Long-presses the list row showing text. */
    static void longPress(Activity activity, String text) {
        rowOf(activity, text).performLongClick();
    }

    /** The list row (android_base_llItem) showing text. */
    static View rowOf(Activity activity, String text) {
        View row = byText(activity, text);
        // Fails with the text as the message when no view shows it, before the climb can reach a
        // null parent.
        assertNotNull(text, row);
        while (row.getId() != R.id.android_base_llItem) row = (View) row.getParent();
        return row;
    }

    /** Clicks the view with this id in the list row showing text, then waits for the server. */
    static void clickInRow(Activity activity, String text, int id) {
        // The id is searched only inside that row, so the same id in other rows is never hit.
        rowOf(activity, text).findViewById(id).performClick();
        settle();
    }

    /** The text field of the prompt dialog showing now. */
    static EditText promptInput() {
        return findEdit(dialog().getWindow().getDecorView());
    }

    private static EditText findEdit(View root) {
        // Depth-first, the first EditText found wins, which is the prompt's only input field.
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the item titled text in the popup menu showing now, then waits for the server. */
    static void clickPopup(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        View item = find(popup.getContentView(), text);
        assertNotNull(text, item);
        ((View) item.getParent()).performClick();
        settle();
    }

    /** The dialog showing now. */
    static AlertDialog dialog() {
        // Reads the latest AlertDialog Robolectric recorded, which may already have been
        // dismissed; the helpers act on it all the same.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Presses the dialog's button (BUTTON_POSITIVE …), then waits for the server. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** Clicks the view, then waits for the server. */
    static void click(Activity activity, int id) {
        // Unlike clickInRow, the id is looked up in the whole activity, so it must be unique
        // there.
        activity.findViewById(id).performClick();
        settle();
    }
}
