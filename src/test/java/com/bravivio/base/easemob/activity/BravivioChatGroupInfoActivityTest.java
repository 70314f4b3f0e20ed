/*
 * Four tests of the group info screen. The first two, as owner, check which rows show, renaming,
 * the notice editor and changing the group image. The third, as a member, checks the read-only
 * notice and leaving. The fourth has the owner disband a fresh group. Group W002 is shared, so
 * every test that changes it restores it through direct posts, and disbanding uses a group made
 * for that test.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.activity.image.BravivioAlbumActivity;
import com.bravivio.android.base.activity.image.BravivioCropImageActivity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioChatGroupInfoActivityTest extends EScreenTest {

    /**
     * Opens the info screen with the group code passed as EXTRA_GROUP_CODE.
     */
    private static Activity info(String groupCode) {
        return open("BravivioChatGroupInfoActivity", "EXTRA_GROUP_CODE", groupCode);
    }

    /**
     * Reads the group's details from the server as U001, whichever user the test signed in as.
     */
    private static JSONObject details(String groupCode) {
        return post("mobile/easemob/chat/group/showGroupDetails", "userCode", "U001", "cgroupCode", groupCode).getJSONObject("data");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGroupWithOnlyTheOpenedRowsAndTheOwnerRenamesIt() {
        signIn("admin");
        Activity info = info("W002");
        // The title holds the member count in full-width brackets: two members give "应急处置群（2）".
        assertEquals("应急处置群（2）", info.getTitle().toString());
        assertEquals("应急处置群", text(info, R.id.android_base_tvName));
        assertEquals("突发事件处置", text(info, R.id.android_base_tvDetails));
        // subList(1, 3) skips the first tvTitle match and compares the next two names.
        assertEquals(Arrays.asList("王管理", "张三"), texts(info, R.id.android_base_tvTitle).subList(1, 3));
        assertEquals("解散本群", text(info, R.id.android_base_delete));
        // 显示群成员昵称 is the only opened function among the rows; members can't be added or removed here
        assertEquals(View.VISIBLE, info.findViewById(R.id.android_base_llGroupNickName).getVisibility());
        for (int row : new int[]{R.id.android_base_llNotice, R.id.android_base_llTop, R.id.android_base_llAdmins, R.id.android_base_llMute,
                R.id.android_base_llAllMute, R.id.android_base_llGNickName, R.id.android_base_llClear, R.id.android_base_llChatBg,
                R.id.android_base_llQRCode, R.id.android_base_llComplain, R.id.android_base_llMoreDetails}) {
            assertEquals(View.GONE, info.findViewById(row).getVisibility());
        }
        // The add and remove tiles must not exist in the layout at all; being hidden is not
        // enough.
        assertTrue(info.findViewById(R.id.android_base_add_flItem) == null && info.findViewById(R.id.android_base_del_flItem) == null);

        // Each tap flips the switch and stores "true" or "false" under the key group code plus
        // "NickName". The "false" given to getCacheValue applies only while the key is unset.
        click(info, R.id.android_base_llGroupNickName);
        assertTrue(((Switch) info.findViewById(R.id.android_base_switchGroupNickName)).isChecked());
        assertEquals("true", BaseAppUtils.getCacheValue("W002NickName", "false"));
        click(info, R.id.android_base_llGroupNickName);
        assertEquals("false", BaseAppUtils.getCacheValue("W002NickName", "false"));

        click(info, R.id.android_base_llName);
        // For the owner, the name row opens an input prompt. The positive button saves the name to
        // the field, the title and the server.
        promptInput().setText("应急指挥群");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("应急指挥群", text(info, R.id.android_base_tvName));
        assertEquals("应急指挥群", info.getTitle().toString());
        assertEquals("应急指挥群", details("W002").getString("cgroupName"));
        // The original name is restored so the other tests see "应急处置群".
        post("mobile/easemob/chat/group/updateGroup", "userCode", "U001", "cgroupCode", "W002", "cgroupName", "应急处置群");
    }

    @Test
    public void theOwnerPublishesTheNoticeThroughTheTextEditorAndChangesTheImage() throws IOException {
        signIn("admin");
        Activity info = info("W002");
        // For the owner, the notice row opens the text editor prefilled with the current notice.
        click(info, R.id.android_base_llDetails);
        Activity editor = open(shadowOf(info).getNextStartedActivity());
        assertEquals("发布群公告", editor.getTitle().toString());
        EditText content = editor.findViewById(R.id.android_base_etContent);
        assertEquals("突发事件处置", content.getText().toString());
        // Empty content is refused with a toast, and the editor stays open.
        content.setText("");
        click(editor, R.id.android_base_confirm);
        assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        content.setText("今晚八点集合");
        click(editor, R.id.android_base_confirm);
        assertTrue(editor.isFinishing());
        assertEquals("今晚八点集合", text(info, R.id.android_base_tvDetails));
        assertEquals("今晚八点集合", details("W002").getString("cgroupDetails"));
        // Publishing also sends a text message to W002's conversation: "群公告：" followed by a blank
        // line and the notice.
        EMTextMessageBody notice = (EMTextMessageBody) EMClient.getInstance().chatManager().getConversation("W002").getLastMessage().getBody();
        assertEquals("群公告：\n\n今晚八点集合", notice.getMessage());
        // The original notice is restored because the member test below expects "突发事件处置".
        post("mobile/easemob/chat/group/updateGroup", "userCode", "U001", "cgroupCode", "W002", "cgroupDetails", "突发事件处置");

        // Changing the image takes two rounds. The album returns a path, which is passed to the
        // crop page. The crop result points to the file written below, and its upload must end in
        // a success toast.
        click(info, R.id.android_base_llhead);
        ShadowActivity.IntentForResult album = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(BravivioAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        shadowOf(info).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra(BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH, "/sdcard/head.png"));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("/sdcard/head.png", crop.intent.getStringExtra(BravivioCropImageActivity.EXTRA_IMAGE_PATH));
        File cropped = File.createTempFile("crop", ".png");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(BravivioCropImageActivity.RESULT_IMAGE_PATH, cropped.getPath()));
        settle();
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        // Only the first six characters are compared, so any stored path under "files/" passes. A
        // shorter value would make substring throw.
        assertEquals("files/" , details("W002").getString("cgroupImage").substring(0, 6));
    }

    @Test
    public void aMemberReadsTheNoticeOnlyAndLeavesTheGroup() {
        // As a member, the delete button reads "删除并退出" and the name row starts nothing. The notice
        // opens the editor in read-only form: input and confirm are hidden, and the text is shown
        // in tvContent.
        signIn("zhangsan");
        Activity info = info("W002");
        assertEquals("删除并退出", text(info, R.id.android_base_delete));
        click(info, R.id.android_base_llName);
        assertEquals(null, shadowOf(info).getNextStartedActivity());
        click(info, R.id.android_base_llDetails);
        Activity editor = open(shadowOf(info).getNextStartedActivity());
        assertEquals("查看群公告", editor.getTitle().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.android_base_etContent).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.android_base_confirm_container).getVisibility());
        assertEquals("突发事件处置", text(editor, R.id.android_base_tvContent));

        // finally re-adds U002 even when an assertion fails, so W002 keeps both members for the
        // other tests.
        try {
            click(info, R.id.android_base_delete);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
            assertTrue(info.isFinishing());
            // Membership is checked by searching for U002 in the JSON text of joinGroup.
            assertFalse(details("W002").getJSONArray("joinGroup").toJSONString().contains("U002"));
        } finally {
            post("mobile/easemob/chat/group/addGroupUser", "userCode", "U001", "cgroupCode", "W002", "cgroupMembers[0]", "U002");
        }
    }

    @Test
    public void theOwnerDisbandsTheGroup() {
        signIn("admin");
        // A group created through the server for this test is disbanded, so W002 and W001-style
        // shared groups are untouched and no cleanup is needed.
        String code = post("mobile/easemob/chat/group/addGroup", "userCode", "U001", "cgroupName", "临时群").getJSONObject("data").getString("cgroupCode");
        Activity info = info(code);
        click(info, R.id.android_base_delete);
        assertEquals("您确定解散当前群吗？", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("解散成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
        // Once the group is disbanded, the details request answers with success false.
        assertFalse(post("mobile/easemob/chat/group/showGroupDetails", "userCode", "U001", "cgroupCode", code).getBooleanValue("success"));
    }
}
