/*
 * Robolectric tests of recording voice messages in group chat W001. Setup switches the input bar
 * to voice mode; touch sends touch events to the record layout, recorded writes a file at the
 * recorder's output path, and the tests then check the button text, the recorder's state, the sent
 * message and whether the file still exists. Custom MediaRecorder shadows make stop or start
 * throw, to check that the microphone is still released and that the chat list takes touches
 * again. Playback uses ShadowMediaPlayer with a registered duration and is driven forward by
 * idling the main looper.
 */
package com.bravivio.base.easemob.views.layout;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.base.easemob.R;
import com.bravivio.fengqiao.ChatAppTest;
import com.bravivio.fengqiao.server.ServerRequest;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice messages in a group chat: hold the record button to talk, release to send, tap the bubble to hear it.
 * The microphone and the player are Robolectric's: the test writes what the microphone would have recorded.
 */
public class BravivioRecordVoiceLayoutTest extends ChatAppTest {

    private Activity chat;
    private BravivioRecordVoiceLayout recordVoice;
    private TextView tvRecord;

    @Before
    public void holdToTalk() {
        chat = openChat("admin", "W001", true);
        // 输入栏的切换按钮（语音气泡里也有同 id 的图标）
        chat.findViewById(R.id.android_base_chatEdit).findViewById(R.id.android_base_imgVoice).performClick();
        // The layout is only looked up after the mode switch has settled.
        settle();
        recordVoice = chat.findViewById(R.id.android_base_bravivioRecordVoice);
        tvRecord = chat.findViewById(R.id.android_base_tvRecord);
    }

    @Test
    public void holdRecordsReleaseSendsAndTapPlays() throws Exception {
        // y = 5 is on the record button, so pressing starts a recording and changes the button
        // text.
        touch(MotionEvent.ACTION_DOWN, 5);
        assertEquals("松开 结束", tvRecord.getText().toString());
        // The layout's recorder field is read directly to check the source and the 60000 ms limit
        // it was set up with.
        ShadowMediaRecorder mic = shadowOf(recordVoice.recorder);
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        assertEquals(60000, mic.getMaxDuration());
        // The file has to exist now, while recording, because a release may delete it.
        File voice = recorded();
        // Real time must pass beyond one second, since the next test shows that releasing at once
        // is turned down as too short.
        Thread.sleep(1100);
        // 到了 60 秒上限，录音机自己停下
        mic.getInfoListener().onInfo(recordVoice.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals("录制完成，松开发送",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.android_base_tvRecordTip)).getText().toString());
        // Releasing after the limit sends the finished recording, and the button goes back to its
        // idle text.
        touch(MotionEvent.ACTION_UP, 5);
        settle();

        assertEquals("按住 说话", tvRecord.getText().toString());
        EMMessage sent = newest();
        EMVoiceMessageBody body = (EMVoiceMessageBody) sent.getBody();
        assertEquals(voice.getPath(), body.getLocalUrl());
        // The body's length of 1 matches the time the button was held, just over a second.
        assertEquals(1, body.getLength());
        assertEquals(EMMessage.Status.SUCCESS, sent.getStatus());
        // The remote URL lies under the server's files/ path, so the voice file was uploaded
        // before the message succeeded.
        assertTrue(body.getRemoteUrl().startsWith(ServerRequest.mainUrl + "files/"));

        // Registers a 1000 ms length for the file so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row().findViewById(R.id.android_base_flVoice).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(MediaUtils.getMediaPlayer()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MediaUtils.getMediaPlayer()).getState());
        // 1100 ms of looper time passes the 1000 ms end of playback, after which the player is let
        // go.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertNull(MediaUtils.getMediaPlayer());
    }

    @Test
    public void releaseUnderASecondOrAfterSlidingAwaySendsNothing() throws Exception {
        EMMessage before = newest();
        touch(MotionEvent.ACTION_DOWN, 5);
        // Releasing straight away shows the too-short toast, sends nothing and deletes the file.
        File tooShort = recorded();
        touch(MotionEvent.ACTION_UP, 5);
        settle();
        assertEquals("录音时间太短了！", ShadowToast.getTextOfLatestToast());
        assertEquals(before, newest());
        assertFalse(tooShort.exists());

        int toasts = ShadowToast.shownToastCount();
        touch(MotionEvent.ACTION_DOWN, 5);
        File cancelled = recorded();
        // y = -2000 is far above the button; sliding there changes the hint to cancel.
        touch(MotionEvent.ACTION_MOVE, -2000);
        assertEquals("松开手指 取消发送", tvRecord.getText().toString());
        touch(MotionEvent.ACTION_UP, -2000);
        settle();
        // A cancelled recording shows no toast, so the toast count must not change.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(before, newest());
        assertEquals("按住 说话", tvRecord.getText().toString());
        assertFalse(cancelled.exists());
    }

    /** A tap so short that the recorder cannot stop (it throws): the microphone is still freed and the file dropped. */
    @Test
    @Config(shadows = StopFails.class)
    public void aTapTooShortToStopStillFreesTheMicrophone() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 5);
        // Held in a local so its state can be read after the release.
        MediaRecorder recorder = recordVoice.recorder;
        File tooShort = recorded();
        touch(MotionEvent.ACTION_UP, 5);
        settle();
        // Even when stop throws, the recorder must end up released and the file must be gone.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(tooShort.exists());
    }

    /** A microphone that will not start (permission denied): the chat list, disabled while recording, takes touches again. */
    @Test
    @Config(shadows = StartFails.class)
    public void aMicrophoneThatWillNotStartLeavesTheListUsable() {
        touch(MotionEvent.ACTION_DOWN, 5);
        touch(MotionEvent.ACTION_UP, 5);
        settle();
        // The mask view blocks the list while recording; once it is no longer clickable, the list
        // takes touches again.
        assertFalse(list(chat).getMaskView().isClickable());
    }

    @Implements(MediaRecorder.class)
    public static class StopFails extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Implements(MediaRecorder.class)
    public static class StartFails extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    /** What the microphone wrote for the recording under way. */
    private File recorded() throws Exception {
        File voice = new File(shadowOf(recordVoice.recorder).getOutputPath());
        // Puts a few bytes at the output path so a file exists; the tests then check whether the
        // layout deleted it.
        Files.write(voice.toPath(), "#!AMR voice".getBytes());
        return voice;
    }

    /** A finger on the record button (y = 5) or far above it (y = -2000), the slide that cancels. */
    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x = 5 and the given y, dispatched to the layout itself, which handles the record
        // button's touches.
        recordVoice.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    private EMMessage newest() {
        // Null when the list is empty, so comparing newest() before and after still works with no
        // messages.
        return list(chat).getRecyclerView().getData().isEmpty() ? null : (EMMessage) list(chat).getRecyclerView().getData().get(0);
    }

    private View row() {
        // Row 0 is the newest message, the voice message just sent.
        return list(chat).getRecyclerView().getSuperRecyclerView().findViewHolderForAdapterPosition(0).itemView;
    }
}
