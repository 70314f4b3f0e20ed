/*
 * Robolectric tests of the contact picker. One test goes from the forward screen into the picker,
 * searches, clears the search, ticks two contacts and confirms, then sends the forwarded text to
 * both users from the forward screen's confirm panel. The other tests start the picker through
 * AIntent with or without single check and read the result intent: in single-check mode only the
 * last pick comes back, and a ticked row must stay ticked across the rebinding a search causes.
 * searchView and ticked are shared with the group picker test.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.base.easemob.R;
import com.bravivio.fengqiao.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioSelectContactActivityTest extends AppTest {

    /**
     * The search field is the action view of the options menu item, so it exists only after the
     * picker has built its menu.
     */
    static SearchView searchView(Activity picker) {
        return (SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.android_base_contact_search).getActionView();
    }

    @Test
    public void searchesThenSendsToTheCheckedContactsFromTheForwardScreen() {
        signIn("admin");
        // openForward gives a forward screen already holding the text to forward, which is checked
        // as the last message of each chosen user.
        BravivioForwardActivity forward = BravivioForwardActivityTest.openForward("转发：群发通知");
        ShareViews.click(forward.getWindow().getDecorView(), "选择好友");
        BravivioSelectContactActivity picker = next(forward);
        View root = picker.getWindow().getDecorView();
        ShareViews.text(root, "张三");
        ShareViews.text(root, "李四");

        SearchView search = searchView(picker);
        View searchButton = search.findViewById(androidx.appcompat.R.id.search_button);
        assertTrue(searchButton.isShown());   // the search icon sits in the title bar
        searchButton.performClick();
        assertEquals("搜索", picker.getTitle().toString());
        // Submitting the query filters the rows; after settle only the matching contact may still
        // show.
        search.setQuery("张", true);
        settle();
        ShareViews.text(root, "张三");
        assertTrue(ShareViews.withText(root, "李四").isEmpty());
        // The query is emptied before the close button is pressed, and the title must go back to
        // the picker's own title once the search ends.
        search.setQuery("", false);
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        settle();
        assertEquals("选择好友", picker.getTitle().toString());

        // Each click is settled before the next, so the second tick is made on rows rebound after
        // the first.
        ShareViews.click(root, "张三");
        settle();
        ShareViews.click(root, "李四");
        settle();
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());

        // the forward screen got the picks and asks to confirm them
        View panel = ShareViews.popup();
        String names = ((android.widget.TextView) panel.findViewById(R.id.android_base_tvName)).getText().toString();
        // The picker does not keep a fixed order for its picks, so either order of the two names
        // passes.
        assertTrue(names, names.equals("张三,李四") || names.equals("李四,张三"));
        panel.findViewById(R.id.android_base_send).performClick();
        settle();
        // U002 and U003 are the codes of the two contacts (see the result tests below); each
        // conversation must end with the forwarded text.
        assertEquals("转发：群发通知|", BravivioForwardActivityTest.lastTexts("U002", 1));
        assertEquals("转发：群发通知|", BravivioForwardActivityTest.lastTexts("U003", 1));
        assertTrue(forward.isFinishing());
    }

    /** Checks 张三, then 李四 in the contact picker (single-check or not) and confirms: the picker's result. */
    private static Intent pickZhangsanThenLisi(boolean singleCheck) {
        signIn("admin");
        Bundle bundle = new Bundle();
        // The extra is keyed by the enum constant's name, the same key form used to read
        // RESULT_CHECKED_USER_CODE below.
        bundle.putBoolean(AConstant.BravivioSelectContactActivity.EXTRA_SINGLE_CHECK.name(), singleCheck);
        AIntent.startSelectContact(RuntimeEnvironment.getApplication(), bundle);
        BravivioSelectContactActivity picker = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        View root = picker.getWindow().getDecorView();

        ShareViews.click(root, "张三");
        settle();
        ShareViews.click(root, "李四");
        settle();
        // Only single-check mode is searched here, because it must untick the first pick when the
        // second is made, even on rows bound again later.
        if (singleCheck) {
            // a search and its end bind the rows again, to other contacts: the pick stays the one ticked
            SearchView search = searchView(picker);
            search.setQuery("张", true);
            settle();
            // While filtered only the first contact's row shows, and it must not be ticked, since
            // the second click replaced that pick.
            assertFalse(ticked(picker, "张三"));
            search.setQuery("", false);
            search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
            settle();
            assertTrue(ticked(picker, "李四"));
            assertFalse(ticked(picker, "张三"));
        }
        shadowOf(picker).clickMenuItem(R.id.android_base_ok);
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void singleCheckReturnsOnlyTheLastPick() {
        Intent result = pickZhangsanThenLisi(true);
        // Single check keeps only the last pick, so both arrays hold one entry, U003 and its name.
        assertArrayEquals(new String[]{"U003"}, result.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE.name()));
        assertArrayEquals(new String[]{"李四"}, result.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME.name()));
        // The result also names the picker in EXTRA_DO_ACTION and carries a JSON-like
        // RESULT_CHECKED_USER text that includes the quoted code.
        assertEquals("BravivioSelectContactActivity", result.getStringExtra("EXTRA_DO_ACTION"));
        assertTrue(result.getStringExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER).contains("\"U003\""));
    }

    @Test
    public void eachPickComesBackWithItsNameAndHeadAtItsCodesIndex() {
        // Without single check both picks come back; the first contact has code U002 and the
        // second U003.
        ShareViews.assertLinedUp(pickZhangsanThenLisi(false), "RESULT_CHECKED_USER_", "U002", "张三", "U003", "李四");
    }

    /** Whether the check box of the row showing text is ticked. */
    static boolean ticked(Activity picker, String text) {
        // rowOf climbs from the text to its list row, and the row's check box tells whether the
        // row is ticked.
        return ((CheckBox) EScreenTest.rowOf(picker, text).findViewById(R.id.android_base_checkBox)).isChecked();
    }
}
