/*
 * Hold-to-record voice control. An ACTION_DOWN on the first child plays a start sound, vibrates
 * and calls show(). show() posts ACTION_DISABLE_LIST, opens a full-screen dialog and starts an AMR
 * recording in the app's files directory. As the finger moves, onTouchMove switches between the
 * recording and cancel layouts depending on whether the pointer is inside the view or up to 80dp
 * above it. On release or cancel, onTouchUp stops the recorder and calls either onRecordSuccess or
 * onRecordCancel. While recording, a background thread reads the amplitude every 100 ms, and the
 * handler swaps the volume icon. The recorder, isRecording and file are shared by the UI code, the
 * info callback and that thread.
 */
package com.bravivio.base.easemob.views.layout;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.dialog.BravivioDialog;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.views.layout.BravivioTouchListenerFrameLayout;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.listener.OnBravivioRecordVoiceListener;
import com.flyco.roundview.RoundTextView;
import com.hyphenate.chat.EMClient;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能： 录音视图
 */
public class BravivioRecordVoiceLayout extends BravivioTouchListenerFrameLayout implements BravivioTouchListenerFrameLayout.OnTouchActionListener, MediaRecorder.OnInfoListener {

    /**
     * A new one is created for each take in startRecording and released and set to null by
     * stopRecoding, discardRecording or a failed start.
     */
    MediaRecorder recorder;

    static final String EXTENSION = ".amr";
    /**
     * Loop condition of the amplitude thread; stopRecoding or discardRecording clears it, which
     * ends the thread.
     */
    private boolean isRecording = false; // 录音标志
    /**
     * Becomes false after a failed start, so onTouchMove and onTouchUp then ignore the rest of the
     * gesture.
     */
    private boolean isEnable = true; // 录音是否可用标志
    private String voiceFilePath = null;
    private String voiceFileName = null;
    private File file;
    private long startTime;  // 录音开始时间
    /**
     * Whole seconds set by stopRecoding; integer division rounds down, so a 999 ms take gives 0
     * and onTouchUp treats it as too short.
     */
    private int seconds; // 录音时间（秒）
    private boolean isMaxDuration; // 是否录制到最大时间
    /**
     * In milliseconds and passed to setMaxDuration; once show() raises it to Integer.MAX_VALUE,
     * nothing sets it back.
     */
    private int maxDuration = 60000; // 录音最大时间60秒

    private OnBravivioRecordVoiceListener onBravivioRecordVoiceListener;
    /**
     * 0 while the recording layout shows and 1 while the cancel layout shows; onTouchUp offers the
     * file only when it is not 1.
     */
    private int recordState;
    private ImageView voiceImage;

    private View recordView;
    private BravivioDialog dialog;


    public BravivioRecordVoiceLayout(Context context) {
        super(context);
        initView();
    }

    public BravivioRecordVoiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioRecordVoiceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView(){
        // Created on the thread that builds the view, so handleMessage runs there even though the
        // amplitude thread sends the messages.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Clamped to 6, the last index of voiceResource; a full-scale amplitude would give
                // 32767*13/32767 = 13, which is past the end of the array.
                msg.what = Math.min(msg.what, 6);
                if (voiceImage != null){
                    voiceImage.setImageResource(voiceResource[msg.what]);
                }
            }
        };
    }


    // 显示录音视图
    public void show() {
        // Paired with ACTION_ENABLE_LIST, which onTouchUp posts while isEnable is true and a failed
        // start posts at once.
        EventBus.getDefault().post("ACTION_DISABLE_LIST");
        setIsInterceptTouch(true);
        setOnTouchActionListener(this);
        // 从布局文件中获取录音显示布局
        recordView = LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_panel_record_voice, null);
        voiceImage = recordView.findViewById(R.id.android_base_imgVoice);
        dialog = new BravivioDialog(getContext(), com.bravivio.android.base.R.style.AndroidBaseDialogStyleA);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lay = new WindowManager.LayoutParams();
        window.setAttributes(lay);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, -2);
        // Touches outside cannot close the dialog; only onTouchUp or a failed start dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(
                recordView,
                new LinearLayout.LayoutParams(
                        (int) DensityUtils.getWidthInPx(),
                        (int) DensityUtils.getHeightInPx()
                )
        );
        dialog.show();
        // 录音
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音不限时长)){
            maxDuration = Integer.MAX_VALUE; // 最大录音时间
        }
        startRecording();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child starts a take. Returning true keeps the gesture, and show() then
        // makes this layout its own touch action listener for the moves and the release.
        if (getChildCount()>0) {
            View recordBut = getChildAt(0);
            recordBut.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        EConfig.playVoiceStartRecord();
                        BaseAppUtils.vibrator(getContext(), 50L); //录音开始震动提醒
                        show();
                    }
                    return true;
                }
            });
        }
    }

    // 开始录音,返回文件路径
    public String startRecording() {
        // Reset for each take, so a previous take's max-duration flag and length do not carry
        // over.
        file = null;
        isMaxDuration = false;
        seconds = 0;
        try {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 从麦克风源进行录音
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); // 设置输出格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 设置编码格式
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000); // 设置采样频率,这样的频率应该能满足绝大多数的手机
            recorder.setAudioEncodingBitRate(64);
            recorder.setMaxDuration(maxDuration);
            recorder.setOnInfoListener(this);
            // MD5 of the current user plus the current time in milliseconds, so each take gets its
            // own .amr file under files/Bravivio/Voice/.
            voiceFileName = MD5Encrypt.MD5(EMClient.getInstance().getCurrentUser() + System.currentTimeMillis()) + EXTENSION;
            voiceFilePath = getContext().getFilesDir().getAbsolutePath()+"/Bravivio/Voice/"+voiceFileName;
            file = new File(voiceFilePath);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            recorder.setOutputFile(file.getAbsolutePath()); // 设置输出文件路径
            // 准备、开始
            recorder.prepare();
            isRecording = true;
            recorder.start();
            isEnable = true;
            // Resets the dialog to the recording layout and reports state 0 to the listener.
            onRecording();
        } catch (Exception e) {
            // Any setup failure, such as a missing microphone permission, shows an alert, marks
            // recording unavailable and returns null.
            AIntent.doAlert("录音启动失败，请确定录音权限是否已开启！");
            isEnable = false;
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            // The release does nothing while isEnable is false, so the list is enabled again here.
            EventBus.getDefault().post("ACTION_ENABLE_LIST");
            if (dialog != null) {
                dialog.dismiss();
            }
            return null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        android.os.Message msg = new android.os.Message();
                        // Scales the 0 to 32767 amplitude to 0 to 13: for example, 16384 gives
                        // 212992/32767 = 6, and the handler caps anything higher at 6.
                        msg.what = (recorder.getMaxAmplitude() * 13 / 0x7FFF);
                        handler.sendMessage(msg);
                        // If the recorder is set to null while the loop runs, the resulting
                        // exception is caught and ends the thread.
                        SystemClock.sleep(100);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
        // Taken after recorder.start, and stopRecoding measures the take length from this point.
        startTime = new Date().getTime();
        return file != null ? file.getAbsolutePath() : null;
    }

    // 取消录音
    public void discardRecording() {
        // A stop on a recorder that has already stopped or never started may throw, so the
        // exception is swallowed and the release is still attempted.
        if (recorder != null) {
            try{
                recorder.stop();
                recorder.release();
                recorder = null;
            }catch (Exception e){}
            isRecording = false;
        }
        // stopRecoding has usually released the recorder already, so the file is deleted either
        // way.
        if (file != null && file.exists() && !file.isDirectory()) {
            file.delete();
        }
    }

    // 停止录音
    public int stopRecoding() {
        if (recorder != null) {
            isRecording = false;
            try{
                recorder.stop();
            }catch (Exception e){}
            // A stop that fails, as after a very short take, still frees the microphone.
            recorder.release();
            recorder = null;
            // For example, 2500 ms gives 2 seconds; the long difference is cast to int before the
            // division.
            seconds = (int) (new Date().getTime() - startTime) / 1000;
        }
        // When onInfo has already stopped the recorder, the recorder is null here, so the seconds
        // stored at that stop are returned to onTouchUp.
        return seconds;
    }

    private Handler handler;

    // 设置音量图标
    private int[] voiceResource = {
            R.drawable.android_base_easemob_level_0,
            R.drawable.android_base_easemob_level_1,
            R.drawable.android_base_easemob_level_2,
            R.drawable.android_base_easemob_level_3,
            R.drawable.android_base_easemob_level_4,
            R.drawable.android_base_easemob_level_5,
            R.drawable.android_base_easemob_level_6
    };

    // 重置成录音中的样式
    private void onRecording() {
        recordView.findViewById(R.id.android_base_llRecording).setVisibility(View.VISIBLE);
        recordView.findViewById(R.id.android_base_flCancelRecording).setVisibility(View.GONE);
        RoundTextView tvRecord = recordView.findViewById(R.id.android_base_tvRecordTip);
        // After the maximum length is reached, moving back into range shows the release-to-send
        // hint instead of the swipe-up hint.
        if (isMaxDuration) {
            tvRecord.setText("录制完成，松开发送");
        } else {
            tvRecord.setText("手指上滑，取消发送");
        }
        tvRecord.getDelegate().setBackgroundColor(Color.TRANSPARENT);
        recordState = 0;
        if (onBravivioRecordVoiceListener!=null){
            onBravivioRecordVoiceListener.onRecording(0);
        }
    }

    // 重置成取消录音的布局样式
    private void onCancelRecord() {
        recordView.findViewById(R.id.android_base_llRecording).setVisibility(View.GONE);
        recordView.findViewById(R.id.android_base_flCancelRecording).setVisibility(View.VISIBLE);
        RoundTextView tvRecord = recordView.findViewById(R.id.android_base_tvRecordTip);
        tvRecord.setText("松开手指，取消发送");
        tvRecord.getDelegate().setBackgroundColor(Color.parseColor("#66e6292e"));
        recordState = 1;
        if (onBravivioRecordVoiceListener!=null){
            onBravivioRecordVoiceListener.onRecording(1);
        }
    }

    // 达到录音最大时间
    private void onMaxDuration() {
        // In the cancel state nothing changes here and isMaxDuration stays false, so releasing
        // still cancels the take.
        if (recordState != 1) {
            recordView.findViewById(R.id.android_base_llRecording).setVisibility(View.VISIBLE);
            recordView.findViewById(R.id.android_base_flCancelRecording).setVisibility(View.GONE);
            RoundTextView tvRecord = recordView.findViewById(R.id.android_base_tvRecordTip);
            tvRecord.setText("录制完成，松开发送");
            tvRecord.getDelegate().setBackgroundColor(Color.TRANSPARENT);
            recordState = 0;
            isMaxDuration = true;
        }
    }

    /**
     * 录音时触发
     * @param mr
     * @param what
     * @param extra
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The recorder stops at the length limit before the finger lifts, so the later
        // stopRecoding in onTouchUp only reads the stored seconds.
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
            stopRecoding();  // 停止录音
            onMaxDuration(); // 录制到最大时长的操作
        }
    }

    @Override
    public void onTouchDown(MotionEvent motionEvent) {

    }

    /**
     * 松开手后触发
     * @param motionEvent
     */
    @Override
    public void onTouchUp(MotionEvent motionEvent) {
        // Skipped after a failed start, which has already dismissed the dialog and re-enabled the
        // list.
        if (isEnable) {
            if (dialog != null) {
                dialog.dismiss();
            }
            int seconds = stopRecoding();
            if (onBravivioRecordVoiceListener!=null){
                // The take is sent only when it was not cancelled and is at least 1 s long;
                // release at 0.8 s gives 0 seconds and falls through to the cancel branch. If
                // onRecordSuccess returns true, the file is deleted afterwards; if it returns
                // false, the file is left on disk.
                if (recordState != 1 && seconds >= 1) {
                    if (onBravivioRecordVoiceListener.onRecordSuccess(file, seconds)) {
                        discardRecording();
                    }
                } else {
                    onBravivioRecordVoiceListener.onRecordCancel();
                    discardRecording();
                    // The too-short toast is shown only for a short take, not for a deliberate
                    // swipe-up cancel.
                    if (seconds < 1 && recordState != 1) {
                        Toasty.normal(getContext(),"录音时间太短了！",Toast.LENGTH_SHORT).show();
                    }
                }
                // -1 tells the listener that the recording layout is gone, after the earlier 0 and
                // 1 states.
                onBravivioRecordVoiceListener.onRecording(-1);
            }
            EventBus.getDefault().post("ACTION_ENABLE_LIST");
        }
    }


    @Override
    public void onTouchMove(MotionEvent motionEvent) {
        if (isEnable) {
            if (isPointInView(
                    this,
                    motionEvent.getRawX(),
                    motionEvent.getRawY()
            ) ){
                onRecording();
            } else{
                onCancelRecord(); // 手指上划到范围外，取消录制
            }
        }
    }


    /**
     * Hit test in screen coordinates, with the top edge extended 80dp upward. For example, with
     * the view top at y=1000 and 80dp=240px, y=770 counts as inside and y=750 as outside.
     */
    public boolean isPointInView(View view,float x,float y){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];                            // 控件在屏幕上的x坐标
        int viewY = location[1];                            // 控件在屏幕上的y坐标
        int right = viewX + view.getMeasuredWidth();        // 控件右边线的X坐标
        int bottom = viewY + view.getMeasuredHeight();      // 控件底边线的Y坐标
        return (y >= viewY-DensityUtils.dip2px(80.0F)) && (y <= bottom) && (x >= viewX) && (x <= right);
    }

    @Override
    public void onTouchCancel(MotionEvent motionEvent) {
        // A cancelled gesture takes the same path as a release, so a take that is long enough and
        // not in the cancel state is still offered to onRecordSuccess.
        onTouchUp(motionEvent);
    }


    public OnBravivioRecordVoiceListener getOnBravivioRecordVoiceListener() {
        return onBravivioRecordVoiceListener;
    }

    /**
     * May be null; every call site in this class checks it before use.
     */
    public void setOnBravivioRecordVoiceListener(OnBravivioRecordVoiceListener onBravivioRecordVoiceListener) {
        this.onBravivioRecordVoiceListener = onBravivioRecordVoiceListener;
    }
}
