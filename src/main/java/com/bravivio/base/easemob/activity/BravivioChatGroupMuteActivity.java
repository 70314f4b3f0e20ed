package com.bravivio.base.easemob.activity;

import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;

import java.util.List;

/**
 * 群禁言成员列表（ERequestHelper.showMuteUser）。菜单“添加”从群成员中选择并禁言（addMute），
 * 长按一行“解除禁言”（removeMute）。
 */
public class BravivioChatGroupMuteActivity extends BravivioChatGroupMarkedUsersActivity {

    public BravivioChatGroupMuteActivity() {
        super("禁言成员", "解除禁言", "选择禁言成员");
    }

    @Override
    protected void requestUsers(SimpleHttpCallBack<List<EUserEntity>> callBack) {
        ERequestHelper.showMuteUser(groupCode, callBack);
    }

    @Override
    protected void requestChange(boolean add, String[] userCodes, SimpleHttpCallBack callBack) {
        if (add) {
            ERequestHelper.addMute(groupCode, userCodes, callBack);
        } else {
            ERequestHelper.removeMute(groupCode, userCodes, callBack);
        }
    }

    @Override
    protected void clearListCache() {
        ERequestHelper.clearMuteCache();
    }
}
