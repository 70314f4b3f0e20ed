/*
 * Checks the contact details screen for a known user and an unknown code. For U002 it checks the
 * title and name, that every row closed in this app is GONE, and that only the head image opens
 * something. For U999 it checks the error dialog and that the head image then starts nothing.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.base.easemob.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BravivioChatContactDetailsActivityTest extends EScreenTest {

    @Test
    public void showsTheUserWithTheClosedRowsHiddenAndOpensTheHeadImage() {
        signIn("admin");
        Activity details = open("BravivioChatContactActivity", "EXTRA_USER_CODE", "U002");
        assertEquals("聊天信息", details.getTitle().toString());
        assertEquals("张三", ((TextView) details.findViewById(R.id.android_base_tvName)).getText().toString());
        // 设置备注名, 置顶聊天, 消息免打扰, 清空聊天记录, 聊天背景 … are all closed in this app
        for (int row : new int[]{R.id.android_base_llMarkName, R.id.android_base_llTop, R.id.android_base_llNotice, R.id.android_base_llClear,
                R.id.android_base_llChatBg, R.id.android_base_llClearSync, R.id.android_base_llQRCode, R.id.android_base_llComplain}) {
            assertEquals(View.GONE, details.findViewById(row).getVisibility());
        }
        click(details, R.id.android_base_llhead); // 用户详情 is closed: nothing opens
        assertNull(shadowOf(details).getNextStartedActivity());

        // The image viewer is started by an action built from the app prefix and the viewer's
        // simple class name, with exactly one image path.
        click(details, R.id.android_base_imgHead);
        Intent image = shadowOf(details).getNextStartedActivity();
        assertEquals("com.bravivio.fengqiao.action." + BravivioShowImageActivity.class.getSimpleName(), image.getAction());
        assertEquals(1, image.getStringArrayExtra(BravivioShowImageActivity.EXTRA_IMAGES_PATH).length);
    }

    @Test
    public void tellsWhenTheUserIsUnknown() {
        signIn("admin");
        Activity details = open("BravivioChatContactDetailsActivity", "EXTRA_USER_CODE", "U999");
        // The unknown code yields a dialog with this message instead of a filled screen.
        assertEquals("用户不存在！", shadowOf(dialog()).getMessage().toString());
        click(details, R.id.android_base_imgHead); // no user to show: nothing opens
        assertNull(shadowOf(details).getNextStartedActivity());
    }
}
