/*
 * Chat settings screen that keeps four on/off options and a chat background in the app's string
 * cache through BaseAppUtils. Switch states are read from the cache on creation, and each toggle
 * writes its new state back straight away. Two rows trigger actions: clearing the messages of
 * every local conversation, and a menu that resets, picks or applies a chat background. Background
 * changes are stored under KEY_CHAT_BG and announced with an ACTION_REFRESH_CHAT_BG EventBus post
 * so other screens can redraw.
 */
package com.bravivio.base.easemob.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BravivioMessageChatSetActivity extends BravivioBaseSlidingActivity implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * Cache keys; other screens reading these settings must use the same strings.
     */
    public static final String KEY_IN_CALL_VOICE = "KEY_IN_CALL_VOICE";
    public static final String KEY_RETURN_SEND = "KEY_RETURN_SEND";

    public static final String KEY_AUTO_NEXT_VOICE = "KEY_AUTO_NEXT_VOICE";

    public static final String KEY_VOICE_PLAY_BAR = "KEY_VOICE_PLAY_BAR";

    public static final String KEY_CHAT_BG = "KEY_CHAT_BG";

    private Switch stInCallVoice;
    private Switch stReturnSend;
    private Switch stAutoNextVoice;
    private Switch stPlayBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.android_base_easemob_activity_message_chat_set);
        initView();
    }

    /**
     * Listeners are attached before initValue runs, so each setChecked there that changes a switch
     * writes the same value straight back to the cache.
     */
    public void initView() {
        stInCallVoice = getView(R.id.android_base_stInCallVoice);
        stReturnSend = getView(R.id.android_base_stReturnSend);
        stAutoNextVoice = getView(R.id.android_base_stAutoNextVoice);
        stPlayBar = getView(R.id.android_base_stPlayBar);

        stInCallVoice.setOnCheckedChangeListener(this);
        stReturnSend.setOnCheckedChangeListener(this);
        stAutoNextVoice.setOnCheckedChangeListener(this);
        stPlayBar.setOnCheckedChangeListener(this);

        findViewById(R.id.android_base_llClearAll).setOnClickListener(this);
        findViewById(R.id.android_base_llChatBg).setOnClickListener(this);

        initValue();
    }

    public void initValue() {
        // Values are stored as strings, so anything other than "true" (ignoring case) reads as
        // false; the defaults are off for in-call voice and return-to-send, and on for auto-next
        // voice and the play bar.
        boolean inCallVoice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_IN_CALL_VOICE, "false"));
        boolean returnSend = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_RETURN_SEND, "false"));
        boolean autoNextVoice = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_AUTO_NEXT_VOICE, "true"));
        boolean playBar = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_VOICE_PLAY_BAR, "true"));

        stInCallVoice.setChecked(inCallVoice);
        stReturnSend.setChecked(returnSend);
        stAutoNextVoice.setChecked(autoNextVoice);
        stPlayBar.setChecked(playBar);

        // Only the row is hidden when the feature is off; the switch is still loaded and still
        // persists changes.
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音进度条)) {
            findViewById(R.id.android_base_llPlayBar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Buttons are matched by identity against the four fields; any other compound button is
        // ignored.
        if (buttonView == stInCallVoice) {
            BaseAppUtils.setCacheValue(KEY_IN_CALL_VOICE, isChecked);
        } else if (buttonView == stReturnSend) {
            BaseAppUtils.setCacheValue(KEY_RETURN_SEND, isChecked);
        } else if (buttonView == stAutoNextVoice) {
            BaseAppUtils.setCacheValue(KEY_AUTO_NEXT_VOICE, isChecked);
        } else if (buttonView == stPlayBar) {
            BaseAppUtils.setCacheValue(KEY_VOICE_PLAY_BAR, isChecked);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llClearAll) {
            // Only after confirmation are messages cleared; the conversations themselves stay in
            // the map, so the list is refreshed to show them empty.
            DialogUtils.confirm(context, "清空聊天记录", "将清空所有个人和群的聊天记录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Map<String, EMConversation> conversationsMap = EMClient.getInstance().chatManager().getAllConversations();
                    for (Map.Entry<String, EMConversation> entry : conversationsMap.entrySet()) {
                        entry.getValue().clearAllMessages();
                    }
                    toast("清空成功！");
                    EventBus.getDefault().post("action_refresh_conversation");
                }
            });
        } else if (v.getId() == R.id.android_base_llChatBg) {
            BravivioPopupMenu.newInstance(context)
                    .setTitle("设置聊天背景")
                    .setLineColor(Color.parseColor("#cccccc"))
                    .addItem("重置聊天背景", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View v) {
                            // Storing null clears the global background, and the refresh event
                            // tells chat screens to reload it.
                            BaseAppUtils.setCacheValue(KEY_CHAT_BG, null);
                            toast("聊天背景重置成功！");
                            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                        }
                    })
                    .addItem("从相册中选择图片", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View v) {
                            Bundle bundle = new Bundle();
                            // The album is limited to one image, and the "SetChatBg" action tag
                            // makes its result come back through onDefaultEvent below.
                            bundle.putInt(AConstant.BravivioAlbumActivity.EXTRA_MAX_SELECT.name(), 1);
                            bundle.putString("EXTRA_DO_ACTION", "SetChatBg");
                            AIntent.startAlbum(context, bundle);
                        }
                    }).addItem("将已选择的背景图应用到所有聊天场景", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View v) {
                            toast("已将当前聊天应用到所有聊天场景！");
                            // Removes cache entries tagged "ChatBg" and then posts the same
                            // refresh event as the other background options.
                            AppCacheHelper.deleteCacheByTag("ChatBg");
                            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                        }
                    }).showFromCenterMask();
        }
    }

    @Override
    public void onDefaultEvent(String type, Intent data) {
        super.onDefaultEvent(type, data);
        // Matches the action tag set when the album was opened; the chosen path becomes the global
        // background value.
        if (type.equals("SetChatBg")) {
            String path = data.getStringExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name());
            BaseAppUtils.setCacheValue(KEY_CHAT_BG, path);
            toast("聊天背景设置成功！");
            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
        }
    }
}
