package com.bravivio.fengqiao.activity;

import android.view.LayoutInflater;
import android.view.View;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.server.ServerRequest;

import org.greenrobot.eventbus.Subscribe;

public class ChatActivity extends BravivioChatActivity {

    @Override
    public void onInitAction() {
        super.onInitAction();
        if (chatListView.isGroupChat() && FQApplication.getLoginUser().getUserRole() == 0) {
            addAction(buildEventAction());
        }
        BaseAppUtils.setCacheValue(chatListView.getConversationId() + "NickName", true);
    }

    @Subscribe
    public void onEvent(String eventKey) {
        if (eventKey.equalsIgnoreCase("WebViewEvent:refreshWork")) {
            chatListView.refreshTarget();
        }
    }


    private View buildEventAction() {
        View actionView = LayoutInflater.from(context).inflate(R.layout.item_chat_action_event, null);
        actionView.findViewById(R.id.action_shake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(context, ServerRequest.sendEventUrl(conversationId));

            }
        });
        return actionView;
    }

}
