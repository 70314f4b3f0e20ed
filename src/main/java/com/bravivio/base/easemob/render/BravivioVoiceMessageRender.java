/*
 * Shows voice messages as a bubble whose width grows with duration, plays them on tap through
 * MediaUtils, animates a three-frame wave icon while playing, and can auto-play the next unheard
 * received voice. Per-message state lives in ARecord, keyed by message id: "play" marks a voice as
 * heard, "listening" as currently playing, and "doPlay" as a request to start on the next render.
 * Unheard received voices wait in the static voiceMessage queue. When a received voice finishes,
 * the completion callback picks the next key, sets its doPlay flag, and refreshes the adapter, so
 * that row's render fires its own click handler. When enabled, playback progress is broadcast as
 * EventBus strings prefixed with the ACTION_ constants.
 */
package com.bravivio.base.easemob.render;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioChatActivity;
import com.bravivio.base.easemob.entity.message.EMVoiceEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class BravivioVoiceMessageRender extends BravivioBaseMessageRender {

    /**
     * Created by startProgressNotify for each playback start and cancelled by stopProgress.
     */
    private Timer timer;

    /**
     * EventBus message prefixes: play and max-duration posts append "|" and a value in
     * milliseconds, while stop is posted bare.
     */
    public static String ACTION_PLAY = "ACTION_PLAY";
    public static String ACTION_MAX_DURATION = "ACTION_MAX_DURATION";
    public static String ACTION_STOP = "ACTION_STOP";

    /**
     * Icon view of the most recently rendered row; startPlay animates this view on every frame.
     */
    private ImageView imgVoice;

    /**
     * Main-looper handler, so animation frames and the auto-next delay run on the UI thread even
     * when posted from the media completion callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Three wave frames per direction; index 2 doubles as the resting frame shown when nothing is
     * playing.
     */
    private int[] rightVoice = new int[]{
            R.drawable.android_base_easemob_right_voice_0,
            R.drawable.android_base_easemob_right_voice_1,
            R.drawable.android_base_easemob_right_voice_2,
    };
    private int[] leftVoice = new int[]{
            R.drawable.android_base_easemob_left_voice_0,
            R.drawable.android_base_easemob_left_voice_1,
            R.drawable.android_base_easemob_left_voice_2,
    };


    /**
     * Voice messages are never shared: the entity explicitly disables sharing instead of deferring
     * to the base class.
     */
    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setDoShare(false);
        return shareEntity;
    }

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        // Selection uses the message type, while the tip text below is chosen by the action
        // string.
        return message.getType() == EMMessage.Type.VOICE;
    }

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage message) {
        if (action.equals("voice")) {
            return "[语音]";
        } else {
            return super.onMessageTipRender(action, message);
        }
    }

    @Override
    public int getChatLayout(String action, EMMessage message) {
        // Each direction gets its own layout, unlike the video renderer's single layout.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            return R.layout.android_base_easemob_message_voice_left;
        } else {
            return R.layout.android_base_easemob_message_voice_right;
        }
    }

    /**
     * Static queue shared by every renderer instance, keyed by message id in insertion order and
     * holding unheard received voices; entries leave only by removal here or through
     * clearAutoPool.
     */
    private static LinkedHashMap<String, EMMessage> voiceMessage = new LinkedHashMap<>();
    /**
     * Static switch read by the completion callback: a user stop sets it false so the queue does
     * not advance, and every new start sets it true.
     */
    private static boolean autoNext = true;

    @Override
    public void onChatRender(String action, final EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        EMVoiceMessageBody body;
        if (message.getType() == EMMessage.Type.VOICE) {
            body = (EMVoiceMessageBody) (message.getBody());
        } else {
            EMessageEntity entity = EMessageEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            body = (EMVoiceMessageBody) entity.checkEMMessageBody();
        }
        // The duration is shown with a seconds mark, e.g. 12".
        holder.setTextView(R.id.android_base_tvMessage, body.getLength() + "\"");
        imgVoice = holder.getView(R.id.android_base_imgVoice);
        FrameLayout flVoice = holder.getView(R.id.android_base_flVoice);
        // The bubble width is the share of 60 seconds (capped at 1) times maxWidth, with minWidth
        // as a floor. For example, on a 1080px screen at density 3, maxWidth = (1080-150)*0.8 =
        // 744. A 15s voice gives 186, which is raised to 300; a 45s voice gives 558; a 90s voice
        // caps at 744.
        int maxWidth = (int) ((DensityUtils.getWidthInPx() - DensityUtils.dip2px(50)) * 0.8);
        int minWidth = DensityUtils.dip2px(100);
        double percent = Math.min(NumberUtils.formatToDouble(body.getLength()) / 60, 1d);
        ViewGroup.LayoutParams layoutParams = flVoice.getLayoutParams();
        layoutParams.width = Math.max((int) (percent * maxWidth), minWidth);
        flVoice.setLayoutParams(layoutParams);
        LinearLayout llVoiceContainer = holder.getView(R.id.android_base_llVoiceContainer);
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            //已播放过的语音不显示红点，未播放的加入自动播放队列
            if (ARecord.get(message.getMsgId()).getBoolean("play", false)) {
                holder.setVisibility(R.id.android_base_red, View.GONE);
                voiceMessage.remove(message.getMsgId());
            } else {
                holder.setVisibility(R.id.android_base_red, View.VISIBLE);
                voiceMessage.put(message.getMsgId(), message);
            }
            llVoiceContainer.setBackgroundColor(EConfig.getLeftChatBackgroundColor());
            ImageUtils.tintDrawable(imgVoice.getDrawable(), ColorStateList.valueOf(EConfig.getLeftChatVoiceImageColor()));
        } else {
            llVoiceContainer.setBackgroundColor(EConfig.getRightChatBackgroundColor());
            ImageUtils.tintDrawable(imgVoice.getDrawable(), ColorStateList.valueOf(EConfig.getRightChatVoiceImageColor()));
        }
        final EMVoiceMessageBody messageBody = body;

        // One handler toggles playback. A tap on a playing voice stops it; any other tap starts
        // it. The same handler is reused to start queued voices automatically.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached flag, default false, is passed to playUrl and triggers the mode toast
                // below.
                boolean playInCall = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_IN_CALL_VOICE", "false"));
                if (ARecord.get(message.getMsgId()).getBoolean("listening", false)) {
                    // Cleared before stopping, so that if the completion callback runs after
                    // stopMedia, it does not advance the queue.
                    autoNext = false;
                    ARecord.get(message.getMsgId()).setAttr("listening", false);
                    MediaUtils.stopMedia(v.getContext());
                } else {
                    if (playInCall) {
                        Toasty.normal(holder.context, "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                    }
                    // The message is marked heard and playing, and its red dot is hidden, before
                    // playback begins, so a re-render during playback already sees these flags.
                    autoNext = true;
                    ARecord.get(message.getMsgId()).setAttr("play", true);
                    ARecord.get(message.getMsgId()).setAttr("listening", true);
                    holder.setVisibility(R.id.android_base_red, View.GONE);
                    String voiceUrl = EMVoiceEntity.checkVoiceUrl(messageBody);
                    MediaUtils.playUrl(v.getContext(), voiceUrl, false, playInCall, new Runnable() {
                        @Override
                        public void run() {
                            // The completion callback resets the playing flag, ends the progress
                            // broadcast, notifies EConfig, and only for received voices considers
                            // auto-advancing.
                            ARecord.get(message.getMsgId()).setAttr("listening", false);
                            stopProgress();
                            EConfig.playVoicePlayDone();
                            if (message.direct() == EMMessage.Direct.RECEIVE) {
                                boolean autoNextVoice = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_AUTO_NEXT_VOICE", "true"));
                                // Auto-advance needs three things: the chat screen is active, the
                                // cached auto-next setting (default true) is on, and no user stop
                                // has cleared autoNext.
                                if (BravivioChatActivity.ISCHATING && autoNextVoice && autoNext) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The next key is found before this message is
                                            // removed, because getNextVoiceKey locates the current
                                            // id in the queue to pick its successor.
                                            String nextKey = getNextVoiceKey(message.getMsgId());
                                            voiceMessage.remove(message.getMsgId());
                                            // A voice the user tapped meanwhile (its start stopped this
                                            // one) is playing, and the queue does not cut it off. A row
                                            // outside a chat list (the collection screen) has no
                                            // adapter to refresh, and leaves the chat's queue alone.
                                            if (nextKey != null && voiceMessage.get(nextKey) != null && !ARecord.get(voiceMessage.get(nextKey).getMsgId()).getBoolean("listening", false) && MediaUtils.getMediaPlayer() == null && holder.getAdapter() != null) {
                                                // The flag is consumed when the adapter rebinds that
                                                // row, where it simulates a tap.
                                                ARecord.get(voiceMessage.get(nextKey).getMsgId()).setAttr("doPlay", true);
                                                holder.getAdapter().notifyDataSetChanged();
                                            }
                                        }
                                    }, 300);
                                }
                            }
                        }
                    });
                    // The wave animation starts from frame 0, and the progress timer starts right
                    // after playback is requested.
                    startPlay(message.direct() == EMMessage.Direct.RECEIVE, message.getMsgId(), 0);
                    startProgressNotify();
                }
            }
        };
        flVoice.setOnClickListener(onClickListener);

        // The click runs first and the flag is cleared after, so each request plays once. The
        // auto-advance only flags a queued voice that is not listening, so this click starts
        // playback rather than stopping it.
        if (ARecord.get(message.getMsgId()).getBoolean("doPlay", false)) {
            onClickListener.onClick(flVoice);
            ARecord.get(message.getMsgId()).setAttr("doPlay", false);
        }

        // chatAction may be null; then no long-press menu or forward handler is bound.
        if (chatAction != null) {
            chatAction.getLongClickMenu(message.getMsgId()).bindLongClick(flVoice);
            chatAction.setOnForwardClick(new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                    EMessage.forwardVoiceMessage(EMVoiceEntity.checkVoiceUrl(messageBody), messageBody.getLength());
                }
            });
        }
        // A row rebuilt while its voice is still playing resumes the wave animation on the freshly
        // rendered icon.
        if (ARecord.get(message.getMsgId()).getBoolean("listening", false)) {
            startPlay(message.direct() == EMMessage.Direct.RECEIVE, message.getMsgId(), 0);
        }
    }


    /**
     * Draws frame index, then, while the message is still listening, tints it with the play color
     * and reschedules every 300ms, cycling 0, 1, 2, 0. Once listening is false, it shows resting
     * frame 2 with the idle tint and stops rescheduling; this is how the animation ends. Any
     * exception ends the animation silently.
     */
    private void startPlay(boolean isReceive, String msgId, int index) {
        try {
            if (imgVoice == null) {
                return;
            }
            if (isReceive) {
                imgVoice.setImageResource(leftVoice[index]);
                if (!ARecord.get(msgId).getBoolean("listening", false)) {
                    imgVoice.setImageResource(leftVoice[2]);
                    ImageUtils.tintDrawable(imgVoice.getDrawable(), ColorStateList.valueOf(EConfig.getLeftChatVoiceImageColor()));
                    return;
                } else {
                    ImageUtils.tintDrawable(imgVoice.getDrawable(), ColorStateList.valueOf(EConfig.getLeftChatVoicePlayImageColor()));
                }
            } else {
                imgVoice.setImageResource(rightVoice[index]);
                if (!ARecord.get(msgId).getBoolean("listening", false)) {
                    imgVoice.setImageResource(rightVoice[2]);
                    ImageUtils.tintDrawable(imgVoice.getDrawable(), ColorStateList.valueOf(EConfig.getRightChatVoiceImageColor()));
                    return;
                } else {
                    ImageUtils.tintDrawable(imgVoice.getDrawable(), ColorStateList.valueOf(EConfig.getRightChatVoicePlayImageColor()));
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both frame arrays have three entries, so the right-side length serves as the
                    // wrap bound for either direction.
                    if (index + 1 >= rightVoice.length) {
                        startPlay(isReceive, msgId, 0);
                    } else {
                        startPlay(isReceive, msgId, index + 1);
                    }
                }
            }, 300);
        } catch (Exception e) {

        }
    }

    /**
     * Runs only when the EConfig progress-bar function is open and the cached KEY_VOICE_PLAY_BAR
     * setting (default true) is on. Every 50ms it posts the duration and the current position,
     * e.g. "ACTION_PLAY|1250", from the Timer's background thread.
     */
    private void startProgressNotify() {
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音进度条)) {
            return;
        }
        boolean value = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_VOICE_PLAY_BAR", "true"));
        if (!value) {
            return;
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // With no player, the tick is skipped, but the timer keeps running until
                // stopProgress cancels it.
                if (MediaUtils.getMediaPlayer() == null) {
                    return;
                }
                try {
                    if (MediaUtils.getMediaPlayer().isPlaying()) {
                        EventBus.getDefault().post(ACTION_MAX_DURATION + "|" + MediaUtils.getMediaPlayer().getDuration());
                        EventBus.getDefault().post(ACTION_PLAY + "|" + MediaUtils.getMediaPlayer().getCurrentPosition());
                    }
                } catch (Exception e) {

                }
            }
        };
        timer.schedule(timerTask, 0, 50);
    }

    /**
     * ACTION_STOP is posted even when no timer was started, so listeners always get a stop signal.
     */
    private void stopProgress() {
        if (timer != null) {
            timer.cancel();
        }
        EventBus.getDefault().post(ACTION_STOP);
    }

    /**
     * Copies the queue, orders it with the inherited sortMessage, and returns the id after msgId.
     * If msgId is last or absent, it wraps to the first entry; it returns null for an empty queue.
     * Sorted [A,B,C] gives B→C, C→A, and X→A. With only msgId queued, it returns msgId itself,
     * which the caller then removes, so nothing plays.
     */
    private String getNextVoiceKey(String msgId) {
        List<EMMessage> messages = new ArrayList<>();
        for (Map.Entry<String, EMMessage> entry : voiceMessage.entrySet()) {
            messages.add(entry.getValue());
        }
        sortMessage(messages);
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                if (i < messages.size() - 1) {
                    return messages.get(i + 1).getMsgId();
                }
            }
        }
        if (messages.size() > 0) {
            return messages.get(0).getMsgId();
        }
        return null;
    }

    /**
     * Empties the shared queue for every renderer instance.
     */
    public static void clearAutoPool() {
        voiceMessage.clear();
    }
}
