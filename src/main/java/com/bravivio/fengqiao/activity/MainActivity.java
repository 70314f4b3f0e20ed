package com.bravivio.fengqiao.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioSwipeRefreshRecyclerView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.push.PHConfig;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.entity.UserEntity;
import com.bravivio.fengqiao.entity.WorkEntity;
import com.bravivio.fengqiao.server.ServerRequest;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BravivioBaseActivity implements EConfig.OnChatListener, OnBravivioRecyclerDataListener<WorkEntity>, PHConfig.OnPushListener, DrawerLayout.DrawerListener {

    private DrawerLayout drawerLayout;
    private BravivioSwipeRefreshRecyclerView<WorkEntity> recyclerView;
    private Map<String, EMConversation> conversations;
    private TextView tvNoticeTip, tvUserTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkPermission();
        checkAppVersion();
        drawerLayout = getView(R.id.drawerLayout);
        recyclerView = getView(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setItemPadding(DensityUtils.dip2px(0.5f));
        initView();
        drawerLayout.addDrawerListener(this);
    }

    private void initView() {
        tvNoticeTip = getView(R.id.tvNoticeTip);
        tvUserTip = getView(R.id.tvUserTip);
        tvNoticeTip.setVisibility(View.GONE);
        tvUserTip.setVisibility(View.GONE);
        refreshUserInfo();
        findViewById(R.id.llUserInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                AIntent.startBrowser(context, ServerRequest.editInfoUrl());
            }
        });
        EConfig.setOnChatListener(this);
        EConfig.setOnExitUser(new Runnable() {
            @Override
            public void run() {
                logout();
            }
        });
        EConfig.refreshUnread();
        JPushTagAliasUtils.getInstance(context).setAlias("User" + ServerRequest.getUserId());
        PHConfig.setOnPushListener(this);
        if (FQApplication.getLoginUser().getUserRole() == 0) {
            findViewById(R.id.imgAdd).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imgAdd).setVisibility(View.GONE);
        }
    }

    private void refreshUserInfo() {
        ImageUtils.displayImage((ImageView) getView(R.id.imgHead), FQApplication.getLoginUser().getUserHeadImg());
        ((TextView) getView(R.id.tvUserName)).setText(FQApplication.getLoginUser().getUserNickName());
        ((TextView) getView(R.id.tvPosition)).setText(FQApplication.getLoginUser().getUserRoleStr());
        ((TextView) getView(R.id.tvDepart)).setText(String.format("%s【%s】", FQApplication.getLoginUser().getDepartmentName(), FQApplication.getLoginUser().getPositionName()));
    }

    private void logout() {
        JPushTagAliasUtils.getInstance(context).removeAlias();
        FQApplication.setUser(null);
        EConfig.eUserLogout();
        finish();
        getActivity(LoginActivity.class).startActivity();
    }

    public void onClickByMain(View v) {
        switch (v.getId()) {
            case R.id.llNoticeSet:
                BaseAppUtils.noticeSet(context);
                break;
            case R.id.llNotice:
                AIntent.startBrowser(context, ServerRequest.messageUrl());
                break;
            case R.id.llAbout:
                AIntent.startBrowser(context, ServerRequest.aboutUrl());
                break;
            case R.id.llReset:
                AIntent.startBrowser(context, ServerRequest.resetUrl());
                break;
            case R.id.llClear:
                toast("清除成功！");
                break;
            case R.id.llCheckVersion:
                checkAppVersion(true);
                break;
            case R.id.imgAdd:
                AIntent.startBrowser(context, ServerRequest.groupChatUrl());
                break;
            case R.id.imgMore:
                drawerLayout.openDrawer(GravityCompat.START, true);
                return;
            case R.id.llExit:
                DialogUtils.confirm(context, "系统提醒", "确定退出当前登录吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "退出成功！", Toast.LENGTH_LONG).show();
                        logout();
                    }
                });
                break;
        }
        closeMenu();
    }

    @Subscribe
    public void onEvent(String eventKey) {
        if (eventKey.equalsIgnoreCase("WebViewEvent:refreshUser")) {
            refreshServerUser();
        } else if (eventKey.equalsIgnoreCase("WebViewEvent:refreshWork")) {
            recyclerView.loadData(1);
        } else if (eventKey.equalsIgnoreCase("action_refresh_conversation")) {
            recyclerView.loadData(1);
        } else if (eventKey.equals("Logout")) {
            logout();
        } else if (eventKey.equals("CheckVersion")) {
            checkAppVersion(true);
        }
    }

    private void closeMenu() {
        drawerLayout.closeDrawer(GravityCompat.START, true);
    }

    @Override
    public void onNewContact(int count) {
        recyclerView.loadData(1);
    }

    @Override
    public void onNewMessage(int count) {
        recyclerView.loadData(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUnread();
        refreshServerUser();
    }

    private void refreshUnread() {
        ServerRequest.unread(new SimpleHttpCallBack<List<Map<String, Object>>>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String msg, List<Map<String, Object>> entity) {
                super.onCallBackEntity(isSuccess, msg, entity);
                if (isSuccess) {
                    int count = 0;
                    for (Map<String, Object> map : entity) {
                        count += NumberUtils.formatToInt(map.get("unread"));
                    }
                    if (count > 0) {
                        tvNoticeTip.setText(String.valueOf(count));
                        tvNoticeTip.setVisibility(View.VISIBLE);
                        tvUserTip.setText(String.valueOf(count));
                        tvUserTip.setVisibility(View.VISIBLE);
                    } else {
                        tvNoticeTip.setVisibility(View.GONE);
                        tvUserTip.setVisibility(View.GONE);
                    }
                } else {
                    tvNoticeTip.setVisibility(View.GONE);
                    tvUserTip.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshServerUser() {
        ServerRequest.showUser(new SimpleHttpCallBack<UserEntity>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String msg, UserEntity entity) {
                super.onCallBackEntity(isSuccess, msg, entity);
                if (isSuccess) {
                    FQApplication.setUser(entity);
                    refreshUserInfo();
                }
            }
        });
    }

    //--------------------列表------------------------------

    @Override
    public void getData(int pageIndex, final PageDataCallBack<WorkEntity> callBack) {
        conversations = EMClient.getInstance().chatManager().getAllConversations();
        ServerRequest.works(new SimpleHttpCallBack<List<WorkEntity>>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String msg, List<WorkEntity> entity) {
                super.onCallBackEntity(isSuccess, msg, entity);
                sortData(entity);
                callBack.loadData(entity, true);
            }
        });
    }


    // Newest conversation first; works without any message go last
    private void sortData(List<WorkEntity> data) {
        Collections.sort(data, new Comparator<WorkEntity>() {
            @Override
            public int compare(WorkEntity o1, WorkEntity o2) {
                EMConversation conversation1 = conversations.get(o1.getBenchCode());
                EMConversation conversation2 = conversations.get(o2.getBenchCode());
                boolean noMessage2 = conversation2 == null || conversation2.getLastMessage() == null;
                if (conversation1 == null || conversation1.getLastMessage() == null) {
                    return noMessage2 ? 0 : 1;
                }
                if (noMessage2) {
                    return -1;
                }
                return Long.compare(conversation2.getLastMessage().getMsgTime(), conversation1.getLastMessage().getMsgTime());
            }
        });
    }

    @Override
    public void onRenderView(final WorkEntity obj, int position, int itemType, final BravivioViewHolder holder) {
        holder.setTextView(R.id.tvWorkName, obj.getBenchName());
        holder.displayImage(R.id.imgWorkImg, obj.getBenchHeadImg());
        String text = obj.getBenchUserCount() + "人";
        String extraText = "共" + obj.getCountWait() + "条待办事件！";
        if (obj.getCountWait() > 0) {
            text += "  " + extraText;
        }
        holder.setTextView(R.id.tvSubtitle, LinkBuilder.from(holder.context, text)
                .addLink(new Link(extraText)
                        .setTextColor(Color.parseColor("#2699FA"))
                        .setUnderlined(false))
                .build());
        holder.onClick(R.id.llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.setVisibility(R.id.tvUnread, View.GONE);
                AIntent.startChatGroup(context, obj.getBenchCode());
            }
        });
        final TextView tvUnread = (TextView) holder.getView(R.id.tvUnread);
        EMConversation conversation = conversations.get(obj.getBenchCode());
        if (conversation != null) {
            tvUnread.setText(String.valueOf(conversation.getUnreadMsgCount()));
        } else {
            tvUnread.setText("0");
        }
        if (NumberUtils.formatToInt(tvUnread.getText()) == 0) {
            tvUnread.setVisibility(View.GONE);
        } else {
            tvUnread.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewLayout(WorkEntity workEntity, int position, int itemType) {
        return R.layout.view_work;
    }

    @Override
    public boolean onPush(Context context, Intent intent) {
        refreshUnread();
        return false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeMenu();
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }
}
