/*
 * Shows a chat group's settings screen and carries out the edits a member may make to the group.
 * onCreate reads the group code from the intent and hides rows whose features are turned off.
 * showDetails then fetches the group, and only when that succeeds does initValue fill the header,
 * member grid, switches and role-dependent rows; until then every click is ignored because
 * groupEntity is still null. Clicks are routed by view id in onClick, switch flips go to
 * onCheckedChanged, and results return through onActivityResult (request codes 1, 3 and 4) or
 * onDefaultEvent, keyed by an event name. Successful changes post string events on the EventBus
 * default bus, and several settings live in the app cache under keys made of the group code plus a
 * suffix.
 */
package com.bravivio.base.easemob.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.activity.image.BravivioAlbumActivity;
import com.bravivio.android.base.activity.image.BravivioCropImageActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.server.BaseAppScheme;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class BravivioChatGroupInfoActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Intent extra key for the group code. Its value is the name of the matching AConstant
     * constant, so any screen that launches this one must use the same key.
     */
    public static String EXTRA_GROUP_CODE = AConstant.BravivioChatGroupInfoActivity.EXTRA_GROUP_CODE.name();

    private GridLayout gridLayout;

    private TextView tvName;

    private TextView tvDetails;

    private ImageView imgHead;

    private Switch switchNotice;

    private Switch switchTop;

    private Switch switchGroupNickName;

    private Switch switchAllMute;

    private TextView tvCountMute;

    private TextView tvCountAdmin;

    private TextView tvDelete;

    private TextView tvGNickName;


    /**
     * Group code read from the launching intent. It names the remote group and the local
     * conversation, and it is the prefix of every cache key used here. It stays null if the intent
     * has no extras.
     */
    private String groupCode;
    /**
     * Last successfully loaded group. It is null until the first showDetails call succeeds, and
     * every handler checks it before acting.
     */
    private EChatGroupEntity groupEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_chat_group_details);
        isEvent = true;
        if (getIntent().getExtras() != null)
            groupCode = getIntent().getStringExtra(EXTRA_GROUP_CODE);
        setTitle("群组详情");
        // initView must run before showDetails, because initValue writes into the view fields that
        // initView looks up.
        initView();
        showDetails();
    }

    public void initView() {
        gridLayout = (GridLayout) getView(R.id.android_base_grid_layout);
        tvName = (TextView) getView(R.id.android_base_tvName);
        tvDetails = (TextView) getView(R.id.android_base_tvDetails);
        imgHead = (ImageView) getView(R.id.android_base_imgHead);
        switchNotice = (Switch) getView(R.id.android_base_switchNotice);
        switchTop = (Switch) getView(R.id.android_base_switchTop);
        switchGroupNickName = (Switch) getView(R.id.android_base_switchGroupNickName);
        switchAllMute = (Switch) getView(R.id.android_base_switchAllMute);
        tvCountMute = (TextView) getView(R.id.android_base_tvCountMute);
        tvCountAdmin = (TextView) getView(R.id.android_base_tvCountAdmin);
        tvDelete = (TextView) getView(R.id.android_base_delete);
        tvGNickName = (TextView) getView(R.id.android_base_tvGNickName);

        // Every row, plus the delete and more buttons, sends its clicks to this activity's
        // onClick, which tells them apart by view id.
        findViewById(R.id.android_base_llName).setOnClickListener(this);
        findViewById(R.id.android_base_llDetails).setOnClickListener(this);
        findViewById(R.id.android_base_llhead).setOnClickListener(this);
        findViewById(R.id.android_base_llNotice).setOnClickListener(this);
        findViewById(R.id.android_base_llTop).setOnClickListener(this);
        findViewById(R.id.android_base_llAdmins).setOnClickListener(this);
        findViewById(R.id.android_base_llMute).setOnClickListener(this);
        findViewById(R.id.android_base_llComplain).setOnClickListener(this);
        findViewById(R.id.android_base_llClear).setOnClickListener(this);
        findViewById(R.id.android_base_delete).setOnClickListener(this);
        findViewById(R.id.android_base_more).setOnClickListener(this);
        findViewById(R.id.android_base_llGroupNickName).setOnClickListener(this);
        findViewById(R.id.android_base_llMoreDetails).setOnClickListener(this);
        findViewById(R.id.android_base_llGNickName).setOnClickListener(this);
        findViewById(R.id.android_base_llQRCode).setOnClickListener(this);
        findViewById(R.id.android_base_llChatBg).setOnClickListener(this);
        findViewById(R.id.android_base_llAllMute).setOnClickListener(this);

        // 根据功能配置显示或隐藏功能
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息免打扰)) {
            findViewById(R.id.android_base_llNotice).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.置顶聊天)) {
            findViewById(R.id.android_base_llTop).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.投诉)) {
            findViewById(R.id.android_base_llComplain).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.显示群成员昵称)) {
            findViewById(R.id.android_base_llGroupNickName).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.清空聊天记录)) {
            findViewById(R.id.android_base_llClear).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群管理员)) {
            findViewById(R.id.android_base_llAdmins).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群禁言)) {
            findViewById(R.id.android_base_llMute).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.我的群昵称)) {
            findViewById(R.id.android_base_llGNickName).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群详情)) {
            findViewById(R.id.android_base_llMoreDetails).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群二维码)) {
            findViewById(R.id.android_base_llQRCode).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天背景)) {
            findViewById(R.id.android_base_llChatBg).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.全体禁言)) {
            findViewById(R.id.android_base_llAllMute).setVisibility(View.GONE);
        }
    }

    public void showDetails() {
        // The progress dialog is closed in the callback whether the request succeeds or not. On
        // failure, groupEntity and the screen keep their previous state.
        showProgress("获得群组详情中，请稍后……");
        ERequestHelper.showGroupDetails(groupCode, new SimpleHttpCallBack<EChatGroupEntity>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String errorMsg, EChatGroupEntity data) {
                super.onCallBackEntity(isSuccess, errorMsg, data);
                hideProgress();
                if (isSuccess) {
                    groupEntity = data;
                    initValue();
                }
            }
        });
    }

    private void initValue() {
        // Guards against a success callback that carried no data.
        if (groupEntity == null)
            return;
        // The title shows the name and the member count, e.g. the group name followed by (12) in
        // full-width brackets.
        setTitle(groupEntity.getCgroupName() + "（" + groupEntity.getCountUser() + "）");
        tvName.setText(groupEntity.getCgroupName());
        tvDetails.setText(EConfig.formatTextContent(groupEntity.getCgroupDetails()));
        // Loading through the application context means the image request is not tied to this
        // activity's lifecycle.
        GlideApp.with(context.getApplicationContext()).load(groupEntity.getCgroupImageUrl()).into(imgHead);
        // The grid is cleared first because initValue runs again after members are added or
        // removed, and the old cells would otherwise remain.
        gridLayout.removeAllViews();

        // 我的群昵称显示
        if (groupEntity.getCurrUser() != null) {
            // A non-empty group nickname wins; otherwise the account nickname is shown.
            if (StringUtils.isNotEmpty(groupEntity.getCurrUser().getUserGNickName())) {
                tvGNickName.setText(groupEntity.getCurrUser().getUserGNickName());
            } else {
                tvGNickName.setText(groupEntity.getCurrUser().getUserNickName());
            }
        } else {
            // Without a current-user record there is nothing to show or edit, so the row is
            // hidden.
            findViewById(R.id.android_base_llGNickName).setVisibility(View.GONE);
        }

        // Number of grid slots reserved after the members: 2 for the owner or an admin (add and
        // remove tiles), 1 for everyone else (add tile only). The admin check below can only raise
        // the count, never lower it.
        int actionCount;
        // 群组：群主加踢好友
        if (groupEntity.isOwner()) {
            tvDelete.setText("解散本群");
            actionCount = 2;
        } else {
            actionCount = 1;
        }

        // 群组：管理加踢好友
        if (groupEntity.isAdmin()) {
            actionCount = 2;
        }

        // Ceiling division of the cell count by the column count. With 5 columns, 7 members plus 2
        // action slots give 9 cells; 9 % 5 is 4, so rowCount is 9 / 5 + 1 = 2. With 8 members and
        // 2 slots, 10 % 5 is 0, so rowCount is exactly 2.
        int rowCount = (groupEntity.getJoinGroup().size() + actionCount) % gridLayout.getColumnCount() == 0 ? (groupEntity.getJoinGroup().size() + actionCount) / gridLayout.getColumnCount() : (groupEntity.getJoinGroup().size() + actionCount) / gridLayout.getColumnCount() + 1;

        // Every cell of the last row is filled so the columns keep their widths. In the 7-member
        // example, indexes 0 to 6 are members, 7 is the add tile, 8 is the remove tile and 9 is a
        // blank View.
        for (int i = 0; i < gridLayout.getColumnCount() * rowCount; i++) {
            // The column index is i modulo the column count. Weight 1.0 with width 0 splits each
            // row evenly, and the height is the screen width divided by the columns, so each cell
            // is roughly square.
            GridLayout.Spec colSpec = GridLayout.spec(i % gridLayout.getColumnCount(), 1.0F);
            GridLayout.LayoutParams layParams = new GridLayout.LayoutParams();
            layParams.columnSpec = colSpec;
            layParams.width = 0;
            layParams.height = (int) (DensityUtils.getWidthInPx() / gridLayout.getColumnCount());
            View view;
            // Member cells come first, in the order returned by getJoinGroup.
            if (i < groupEntity.getJoinGroup().size()) {
                EUserEntity eUserEntity = groupEntity.getJoinGroup().get(i);

                view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_item_group_user, null);
                ImageUtils.glideImage((ImageView) view.findViewById(R.id.android_base_imgIcon), eUserEntity.getUserHeadImgUrl());
                TextView tvTitle = view.findViewById(R.id.android_base_tvTitle);
                tvTitle.setText(eUserEntity.getUserNickName());
                // The listener captures this member. The profile feature flag is checked at click
                // time, not when the grid is built.
                view.findViewById(R.id.android_base_llItem).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                            AIntent.startUserInfo(context, eUserEntity.getUserCode());
                        }
                    }
                });
                // Label priority after these overrides: the group nickname if non-empty, then the
                // contact's mark name when a contact record exists, then the account nickname.
                if (eUserEntity.getContact() != null) {
                    tvTitle.setText(eUserEntity.getContact().getMarkName());
                }
                if (StringUtils.isNotEmpty(eUserEntity.getUserGNickName())) {
                    tvTitle.setText(eUserEntity.getUserGNickName());
                }
            } else if (i == groupEntity.getJoinGroup().size() && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群组加好友)) {
                view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_item_action_add, null);
                // Here this is the activity, so the tile's click reaches onClick under the add
                // tile id.
                view.findViewById(R.id.android_base_add_flItem).setOnClickListener(this);
            } else if (i == groupEntity.getJoinGroup().size() + 1 && (groupEntity.isOwner() || groupEntity.isAdmin()) && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群组踢好友)) {
                // Second action slot, only for the owner or an admin with the remove feature on.
                // onClick checks the role again before acting.
                view = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_item_action_del, null);
                view.findViewById(R.id.android_base_del_flItem).setOnClickListener(this);
            } else {
                // A plain empty View keeps the grid position occupied.
                view = new View(context);
            }
            gridLayout.addView(view, layParams);
        }

        // getConversation can return null for this code. Pinning is stored in the conversation's
        // ext field, so without a conversation the pin row is hidden.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupCode);
        if (conversation != null) {
            // A conversation counts as pinned when its ext field starts with TOP, the form that
            // onCheckedChanged writes.
            switchTop.setChecked(conversation.getExtField().startsWith("TOP"));
        } else {
            findViewById(R.id.android_base_llTop).setVisibility(View.GONE);
        }
        // Both flags are stored as text. A missing key falls back to false, so a group with no
        // saved value shows both switches off.
        switchNotice.setChecked(Boolean.parseBoolean(BaseAppUtils.getCacheValue(groupCode + "Notice", "false")));
        switchGroupNickName.setChecked(Boolean.parseBoolean(BaseAppUtils.getCacheValue(groupCode + "NickName", "false")));
        // Mute-all comes from the server entity, not from the AllMute cache key that
        // onCheckedChanged writes.
        switchAllMute.setChecked(groupEntity.isAllMute());

        // Listeners are attached after the states above are set, so on the first load applying the
        // initial values does not run onCheckedChanged.
        switchTop.setOnCheckedChangeListener(this);
        switchNotice.setOnCheckedChangeListener(this);
        switchGroupNickName.setOnCheckedChangeListener(this);
        switchAllMute.setOnCheckedChangeListener(this);

        tvCountMute.setText(String.valueOf(groupEntity.getCountMute()));
        tvCountAdmin.setText(String.valueOf(groupEntity.getCountAdmin()));

        // Only the owner manages admins, and only the owner or an admin sees the mute rows. These
        // lines only hide rows, so rows hidden by feature flags stay hidden.
        if (!groupEntity.isOwner()) {
            findViewById(R.id.android_base_llAdmins).setVisibility(View.GONE);
        }
        if (!(groupEntity.isOwner() || groupEntity.isAdmin())) {
            findViewById(R.id.android_base_llMute).setVisibility(View.GONE);
            findViewById(R.id.android_base_llAllMute).setVisibility(View.GONE);
        }
        // At 20 or more members the more button is shown, which opens the full member list.
        if (groupEntity.getJoinGroup().size() >= 20) {
            findViewById(R.id.android_base_more).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_more).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first. Nothing below runs until the group details are
        // loaded.
        super.onClick(v);
        if (groupEntity == null)
            return;
        // Remove-member flow. It opens the member picker in select mode, and the result comes back
        // to onActivityResult with request code 1. The role check repeats the one used to build
        // the tile.
        if (v.getId() == R.id.android_base_del_flItem && (groupEntity.isOwner() || groupEntity.isAdmin())) {
            getActivity(BravivioChatGroupUsersActivity.class)
                    .putExtra("EXTRA_TITLE", "选择需要移除的成员")
                    .putExtra(BravivioChatGroupUsersActivity.EXTRA_CHECK, true)
                    .putExtra(BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE, groupCode)
                    .putExtra(BravivioChatGroupUsersActivity.EXTRA_READ_ONLY_ROLE, new int[]{2})
                    .startActivityForResult(1);
        } else if (v.getId() == R.id.android_base_add_flItem) {
            // Add-member flow. The contact picker reports back through onDefaultEvent under the
            // picker's simple class name, not through onActivityResult.
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_CGROUP_CODE", groupCode);
            bundle.putString("EXTRA_TITLE", "选择好友");
            AIntent.startSelectContact(context, bundle);
        } else if (v.getId() == R.id.android_base_llhead && groupEntity.isOwner()) {
            // Only the owner can change the avatar. The chain is album pick (request 3), then crop
            // (request 4), then upload, all handled in onActivityResult.
            getActivity(BravivioAlbumActivity.class)
                    .putExtra(BravivioAlbumActivity.EXTRA_MAX_SELECT, 1)
                    .startActivityForResult(3);
        } else if (v.getId() == R.id.android_base_llDetails) {
            // The announcement editor opens editable for the owner and read-only for others. Saved
            // text comes back through onDefaultEvent under the editor's simple class name.
            Intent intent = new Intent(context, BravivioTextEditorActivity.class);
            intent.putExtra("EXTRA_HINT", "请输入群公告……");
            if (groupEntity.isOwner()) {
                intent.putExtra("EXTRA_TITLE", "发布群公告");
            } else {
                intent.putExtra("EXTRA_TITLE", "查看群公告");
            }
            intent.putExtra("EXTRA_EDIT", groupEntity.isOwner());
            intent.putExtra("EXTRA_DEFAULT_VALUE", groupEntity.getCgroupDetails());
            startActivity(intent);
        } else if (v.getId() == R.id.android_base_llName && groupEntity.isOwner()) {
            // Only the owner can rename. On success the label and title are updated locally, the
            // targets cache is cleared and three refresh events are posted.
            DialogUtils.prompt(context, "群组名称", "请输入群名称", 8, new DialogUtils.OnPromptCallBack() {

                @Override
                public void promptResult(boolean isConfirm, String result) {
                    if (isConfirm) {
                        ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("请稍后……");
                        progressDialog.show();
                        ERequestHelper.updateGroup(groupCode, null, result, null, new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                                super.onCallBack(isSuccess, errorMsg, data);
                                progressDialog.dismiss();
                                if (isSuccess) {
                                    tvName.setText(result);
                                    setTitle(result);
                                    toast(errorMsg);
                                    ERequestHelper.clearTargetsCache();
                                    EventBus.getDefault().post("action_refresh_group");
                                    EventBus.getDefault().post("ACTION_REFRESH_AND_TARGET");
                                    EventBus.getDefault().post("action_refresh_conversation");
                                } else {
                                    DialogUtils.alert(context, "系统提醒", errorMsg);
                                }
                            }
                        });
                    }
                }
            });
        } else if (v.getId() == R.id.android_base_llTop) {
            // Row clicks only flip the switch; the switch's listener in onCheckedChanged does the
            // actual work.
            switchTop.setChecked(!switchTop.isChecked());
        } else if (v.getId() == R.id.android_base_llNotice) {
            switchNotice.setChecked(!switchNotice.isChecked());
        } else if (v.getId() == R.id.android_base_llGroupNickName) {
            switchGroupNickName.setChecked(!switchGroupNickName.isChecked());
        } else if (v.getId() == R.id.android_base_llAllMute) {
            switchAllMute.setChecked(!switchAllMute.isChecked());
        } else if (v.getId() == R.id.android_base_llClear) {
            // Clearing is local: it empties the stored messages of this conversation. The success
            // toast appears even when no conversation exists.
            DialogUtils.confirm(context, "系统提醒", "您确定清除当前所有聊天记录吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupCode);
                    if (conversation != null) {
                        conversation.clearAllMessages();
                    }
                    toast("清除成功！");
                }
            });
        } else if (v.getId() == R.id.android_base_llAdmins) {
            getActivity(BravivioChatGroupAdminsActivity.class).putExtra(BravivioChatGroupAdminsActivity.EXTRA_GROUP_CODE, groupCode).startActivity();
        } else if (v.getId() == R.id.android_base_llMute) {
            getActivity(BravivioChatGroupMuteActivity.class).putExtra(BravivioChatGroupMuteActivity.EXTRA_GROUP_CODE, groupCode).startActivity();
        } else if (v.getId() == R.id.android_base_llComplain) {
            // If no complaint URL is set, the in-app complaint screen opens for this conversation;
            // otherwise the URL opens in a browser.
            if (StringUtils.isEmpty(ERequestHelper.complainUrl)) {
                Bundle bundle = new Bundle();
                bundle.putString(AConstant.BravivioComplainChatActivity.EXTRA_CONVERSATION_ID.name(), groupCode);
                AIntent.startComplainChat(context, bundle);
            } else {
                AIntent.startBrowser(context, ERequestHelper.complainUrl);
            }
        } else if (v.getId() == R.id.android_base_delete) {
            // deleteExit chooses between dissolving and leaving based on the owner flag.
            deleteExit();
        } else if (v.getId() == R.id.android_base_more) {
            getActivity(BravivioChatGroupUsersActivity.class)
                    .putExtra("EXTRA_TITLE", "群成员")
                    .putExtra(BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE, groupCode)
                    .startActivity();
        } else if (v.getId() == R.id.android_base_llMoreDetails) {
            AIntent.startGroupDetails(context, groupCode);
        } else if (v.getId() == R.id.android_base_llGNickName) {
            // Edits the current user's nickname in this group. On success the targets cache is
            // cleared and the label updated before the refresh event is posted.
            DialogUtils.prompt(context, "我的群昵称", "请输入您的昵称", new DialogUtils.OnPromptCallBack() {
                @Override
                public void promptResult(boolean isConfirm, String result) {
                    if (isConfirm) {
                        ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage("请稍后……");
                        progressDialog.show();
                        ERequestHelper.updateUserGNickName(result, groupCode, new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                                super.onCallBack(isSuccess, errorMsg, data);
                                progressDialog.dismiss();
                                if (isSuccess) {
                                    ERequestHelper.clearTargetsCache();
                                    tvGNickName.setText(result);
                                    toast(errorMsg);
                                    EventBus.getDefault().post("ACTION_REFRESH_AND_TARGET");
                                } else {
                                    DialogUtils.alert(context, "系统提醒", errorMsg);
                                }
                            }
                        });
                    }
                }
            });
        } else if (v.getId() == R.id.android_base_llQRCode) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_TITLE", "查看群二维码");
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_TITLE.name(), groupEntity.getCgroupName());
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_SUBTITLE.name(), "用" + getApplicationName() + "软件，扫一扫加入本群");
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_LOGO.name(), groupEntity.getCgroupImageUrl());
            // The QR content is built by BaseAppScheme from the join-group scheme base and this
            // group code.
            String qrCode = BaseAppScheme.buildSchemeContent("bravivio://bravivio.join.chat.group/", groupCode);
            AIntent.startShowQRCode(context, qrCode, bundle);
        } else if (v.getId() == R.id.android_base_llChatBg) {
            // The menu offers two items. Reset deletes this group's background cache entry.
            // Picking from the album opens it with EXTRA_DO_ACTION set to SetChatBg, so the chosen
            // path returns to onDefaultEvent under that name. Both items post
            // ACTION_REFRESH_CHAT_BG.
            BravivioPopupMenu.newInstance(context)
                    .setTitle("设置聊天背景")
                    .setLineColor(Color.parseColor("#cccccc"))
                    .addItem("重置当前聊天背景", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                            AppCacheHelper.deleteCache(groupCode + "ChatBg");
                            toast("聊天背景重置成功！");
                            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                        }
                    })
                    .addItem("从相册中选择图片", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                            Bundle bundle = new Bundle();
                            bundle.putInt(AConstant.BravivioAlbumActivity.EXTRA_MAX_SELECT.name(), 1);
                            bundle.putString("EXTRA_DO_ACTION", "SetChatBg");
                            AIntent.startAlbum(context, bundle);
                        }
                    })
                    .showFromCenterMask();
        }
    }

    /**
     * The owner dissolves the group; anyone else leaves it by removing only the current user. Both
     * paths ask for confirmation. On success each deletes the local conversation, posts a
     * DELETE_CONTACT intent and a conversation refresh, then closes this screen.
     */
    public void deleteExit() {
        if (groupEntity == null)
            return;

        if (groupEntity.isOwner()) {
            DialogUtils.confirm(context, "系统提醒", "您确定解散当前群吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The callback is built before the progress dialog so that the dialog's cancel
                    // listener can call cancelRequest on it.
                    SimpleHttpCallBack callBack = new SimpleHttpCallBack() {
                        @Override
                        public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                            super.onCallBack(isSuccess, errorMsg, data);
                            hideProgress();
                            if (isSuccess) {
                                // The true argument asks the SDK to delete the conversation's
                                // stored messages as well.
                                EMClient.getInstance().chatManager().deleteConversation(groupCode, true);
                                Intent intent = new Intent("DELETE_CONTACT");
                                intent.putExtra("DELETE_CONTACT", groupCode);
                                EventBus.getDefault().post(intent);
                                EventBus.getDefault().post("action_refresh_conversation");
                                toast("解散成功！");
                                finish();
                            } else {
                                DialogUtils.alert(context, "系统提醒", errorMsg);
                            }
                        }
                    };
                    // Cancelling the progress dialog cancels the dissolve request.
                    showProgress("正在解散中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callBack.cancelRequest();
                        }
                    });
                    ERequestHelper.deleteGroup(groupCode, callBack);
                }
            });
        } else {
            DialogUtils.confirm(context, "系统提醒", "您确定退出当前群吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The leave path uses a plain ProgressDialog with no cancel hook, so the
                    // request cannot be cancelled from here.
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("正在退出群，请稍后……");
                    progressDialog.show();
                    // The current SDK user is the only code in the removal list.
                    ERequestHelper.removeGroupUsers(groupCode, new String[]{EMClient.getInstance().getCurrentUser()},
                            new SimpleHttpCallBack() {
                                @Override
                                public void onCallBack(boolean isSuccess, String errorMsg,
                                                       Object data) {
                                    super.onCallBack(isSuccess, errorMsg, data);
                                    progressDialog.dismiss();
                                    if (isSuccess) {
                                        EMClient.getInstance().chatManager().deleteConversation(groupCode, true);
                                        Intent intent = new Intent("DELETE_CONTACT");
                                        intent.putExtra("DELETE_CONTACT", groupCode);
                                        EventBus.getDefault().post(intent);
                                        EventBus.getDefault().post("action_refresh_conversation");
                                        toast("退出成功！");
                                        finish();
                                    } else {
                                        DialogUtils.alert(context, "系统提醒", errorMsg);
                                    }
                                }
                            });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only confirmed results are handled, and each branch reads its extras from data.
        if (resultCode == RESULT_OK) {
            // Request 1 is checked apart from the 3/4 chain below. The codes are distinct, so at
            // most one branch runs.
            if (requestCode == 1) {
                String[] userCodes = data.getStringArrayExtra(BravivioChatGroupUsersActivity.RESULT_USER_CODE);
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("移除好友中，请稍后……");
                progressDialog.show();
                // After removal, the cached details are cleared and showDetails reloads, which
                // rebuilds the grid from the new member list.
                ERequestHelper.removeGroupUsers(groupCode, userCodes, new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                        super.onCallBack(isSuccess, errorMsg, data);
                        progressDialog.dismiss();
                        if (isSuccess) {
                            toast(errorMsg);
                            ERequestHelper.clearGroupDetailsCache(groupCode);
                            showDetails();
                        } else {
                            alert(errorMsg);
                        }
                    }
                });
            }
            if (requestCode == 3) {
                // Step two of the avatar flow: the single picked image goes to the crop screen
                // with request code 4.
                String filePath = data.getStringExtra(BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH);
                getActivity(BravivioCropImageActivity.class)
                        .putExtra(BravivioCropImageActivity.EXTRA_IMAGE_PATH, filePath)
                        .startActivityForResult(4);
            } else if (requestCode == 4) {
                // Step three: the cropped file is uploaded as the new group image, with the name
                // and details arguments left null.
                String groupHeadImg = data.getStringExtra(BravivioCropImageActivity.RESULT_IMAGE_PATH);
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("请稍后……");
                progressDialog.show();
                ERequestHelper.updateGroup(groupCode, new File(groupHeadImg), null, null, new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                        super.onCallBack(isSuccess, errorMsg, data);
                        progressDialog.dismiss();
                        if (isSuccess) {
                            GlideApp.with(context.getApplicationContext()).load("file://" + groupHeadImg).into(imgHead);
                            toast(errorMsg);
                            ERequestHelper.clearTargetsCache();
                            EventBus.getDefault().post("action_refresh_conversation");
                        } else {
                            DialogUtils.alert(context, "系统提醒", errorMsg);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch is handled by its id. All of them save or send at once, with no confirm
        // step.
        if (buttonView.getId() == R.id.android_base_switchTop) {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupCode);
            if (conversation != null) {
                if (isChecked) {
                    // Pinning writes TOP plus the current time in milliseconds, and only the
                    // prefix is read on this screen. Unpinning writes an empty string. With no
                    // conversation, nothing is stored and no event is posted.
                    conversation.setExtField("TOP" + System.currentTimeMillis());
                } else {
                    conversation.setExtField("");
                }
                EventBus.getDefault().post("action_refresh_conversation");
            }
        } else if (buttonView.getId() == R.id.android_base_switchNotice) {
            // These per-group flags go to the app cache under the group code plus Notice or
            // NickName, and initValue reads them back as text.
            BaseAppUtils.setCacheValue(groupCode + "Notice", isChecked);
            EventBus.getDefault().post("action_refresh_conversation");
        } else if (buttonView.getId() == R.id.android_base_switchGroupNickName) {
            BaseAppUtils.setCacheValue(groupCode + "NickName", isChecked);
            EventBus.getDefault().post("action_refresh_chat");
        } else if (buttonView.getId() == R.id.android_base_switchAllMute) {
            // The local value is written before the request is sent. A failed request puts the
            // switch and the cache back, with the listener off so no second request goes out.
            BaseAppUtils.setCacheValue(groupCode + "AllMute", isChecked);
            // The mute-all flag goes to the server as 1 or 0. Only a failure is handled; success
            // needs no further change.
            ERequestHelper.updateGroup(groupCode, null, null, null, isChecked ? 1 : 0, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                    super.onCallBack(isSuccess, errorMsg, data);
                    if (!isSuccess) {
                        BaseAppUtils.setCacheValue(groupCode + "AllMute", !isChecked);
                        switchAllMute.setOnCheckedChangeListener(null);
                        switchAllMute.setChecked(!isChecked);
                        switchAllMute.setOnCheckedChangeListener(BravivioChatGroupInfoActivity.this);
                        DialogUtils.alert(context, "系统提醒", errorMsg);
                    }
                }
            });
        }
    }


    @Override
    public void onDefaultEvent(String event, Intent data) {
        super.onDefaultEvent(event, data);
        // Results from other screens arrive here keyed by event name, with their extras in data.
        if (event.equals(BravivioTextEditorActivity.class.getSimpleName())) {
            String content = data.getStringExtra("RESULT_CONTENT");
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("请稍后……");
            progressDialog.show();
            // Only the details argument is set, so only the announcement changes. On success the
            // text is also sent to the group as a message with tipChat set to true.
            ERequestHelper.updateGroup(groupCode, null, null, content, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                    super.onCallBack(isSuccess, errorMsg, data);
                    progressDialog.dismiss();
                    if (isSuccess) {
                        tvDetails.setText(content);
                        Map<String, Object> attributes = new HashMap<>();
                        attributes.put("tipChat", true);
                        EMessage.sendTextMessage(EMMessage.ChatType.GroupChat, groupCode, "群公告：\n\n" + content, attributes);
                        toast(errorMsg);
                    } else {
                        DialogUtils.alert(context, "系统提醒", errorMsg);
                    }
                }
            });
        } else if (event.equals(BravivioSelectContactActivity.class.getSimpleName())) {
            String[] userCodes = data.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE);
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("添加到群组中，请稍后……");
            progressDialog.show();
            // A CHAT_JOIN_GROUP action message is sent for each selected user before the add
            // request is issued.
            for (String userCode : userCodes) {
                Map<String, Object> map = new HashMap<>();
                map.put("groupId", groupCode);
                EMessage.sendActionMessage(EMMessage.ChatType.GroupChat, "CHAT_JOIN_GROUP", userCode, map);
            }
            SimpleHttpCallBack callBack = new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String errorMsg, Object data) {
                    super.onCallBack(isSuccess, errorMsg, data);
                    progressDialog.dismiss();
                    if (isSuccess) {
                        toast(errorMsg);
                        ERequestHelper.clearGroupDetailsCache(groupCode);
                        showDetails();
                    } else {
                        alert(errorMsg);
                    }
                }
            };
            // Cancelling the dialog cancels the add request through the same callback.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callBack.cancelRequest();
                }
            });
            // On success the details cache is cleared and showDetails reloads the grid with the
            // new members.
            ERequestHelper.addGroupUsers(groupCode, userCodes, callBack);
        } else if (event.equals("SetChatBg")) {
            String filePath = data.getStringExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name());
            // The path is stored under category ChatBg with key group code plus ChatBg, the same
            // key the reset item deletes.
            AppCacheHelper.setCache("ChatBg", groupCode + "ChatBg", filePath);
            toast("聊天背景设置成功！");
            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
        }
    }
}
