/*
 * An abstract sliding screen that acts on one other user, named by userCode. From it the user can
 * remove that person as a contact, open the add-contact flow, or start a one-to-one chat.
 * Subclasses must fill userCode and userEntity before calling deleteContact, because the warning
 * text reads the nickname and the server call uses the code. A deletion goes through a confirm
 * dialog, then a progress dialog and a server request. If the request succeeds, the local
 * conversation is removed, two EventBus events are posted, and a notice closes the screen once the
 * user dismisses it.
 */
package com.bravivio.base.easemob.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户信息
 */
public abstract class BravivioUserInfoActivity extends BravivioBaseSlidingActivity {

    /**
     * Key of the user shown here, used both as the server's contact key and as the Hyphenate
     * conversation id and chat target.
     */
    protected String userCode;
    /**
     * Supplies the name in the warning dialog through getUserNickName, which prefers a remark
     * name, then a group nickname. deleteContact dereferences it, so it must not be null.
     */
    protected EUserEntity userEntity;

    /**
     * 删除好友
     */
    public void deleteContact() {
        DialogUtils.confirm(context, "删除联系人", "将联系人" + userEntity.getUserNickName() + "删除，将同时删除与该联系人的聊天记录！", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Created inside the confirm handler, so the spinner appears only after the user
                // agrees. It is final so the request callback can dismiss it.
                final ProgressDialog mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage("删除好友中，请稍后……");
                mProgressDialog.show();
                ERequestHelper.deleteContact(userCode, new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String returnMessage, Object returnData) {
                        super.onCallBack(isSuccess, returnMessage, returnData);
                        // The spinner is dismissed before branching, so it closes on both success
                        // and failure.
                        mProgressDialog.dismiss();
                        if (isSuccess) {
                            // The true argument asks the SDK to drop the stored messages as well,
                            // matching the chat-history warning in the dialog.
                            EMClient.getInstance().chatManager().deleteConversation(userCode, true);
                            // An Intent is used only as an event payload; it carries the removed
                            // code under the same key as its action name.
                            Intent action = new Intent("DELETE_CONTACT");
                            action.putExtra("DELETE_CONTACT", userCode);
                            EventBus.getDefault().post(action);
                            // A second, plain-string event, separate from the Intent, for
                            // subscribers that refresh the conversation list.
                            EventBus.getDefault().post("action_refresh_conversation");
                            // Shows the server's message; the screen closes only when the user
                            // confirms this notice.
                            DialogUtils.confirm(context, "系统提醒", returnMessage, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        } else {
                            // On failure no local data is touched and the screen stays open.
                            toast(returnMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * 添加好友
     */
    public void addContact() {
        // Only navigates; nothing on this screen changes until that flow reports back.
        AIntent.startDoAddContact(context, userCode);
    }


    /**
     * 发送消息
     */
    public void sendMessage() {
        // userCode doubles as the single-chat target id.
        AIntent.startSingleChat(context, userCode);
    }


}
