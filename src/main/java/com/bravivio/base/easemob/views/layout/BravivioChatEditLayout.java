/*
 * Runs a chat input bar: it inflates its own edit layout, moves the views declared inside it into
 * a paged grid of extra actions, and switches between typed text, hold-to-record voice, an emoji
 * panel, that action grid and an optional row of web menu buttons. Text, voice, emoji images and
 * @mentions are sent through a BravivioEChatListView, found by the chatListViewId attribute or
 * given with setChatListView, and also passed to an optional edit listener. Attaching to a window
 * calls build, which lays the bar out, looks up the list, asks the server for the mute state and
 * fills the menu row, in that order. The bar listens on the default EventBus for a refresh string
 * and for mention results. The fields editModel, addModel and faceModel record the active mode and
 * panel, and the click, keyboard and touch handlers all read and change them.
 */
package com.bravivio.base.easemob.views.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioFaceListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.BravivioSoftKeyboardHelper;
import com.bravivio.base.easemob.views.layout.BravivioEditText;
import com.bravivio.android.base.views.layout.BravivioGridPagerLayout;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioForwardActivity;
import com.bravivio.base.easemob.entity.EChatMenuEntity;
import com.bravivio.base.easemob.listener.OnBravivioChatEditListener;
import com.bravivio.base.easemob.listener.OnBravivioRecordVoiceListener;
import com.bravivio.base.easemob.listener.impl.OnBravivioChatEditImpl;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEChatListView;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.hyphenate.chat.EMMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The bar is its own click, text, focus, record-voice and face-panel listener, so one instance
 * handles the events of every child view it wires up in relayoutChild.
 */
public class BravivioChatEditLayout extends FrameLayout implements View.OnClickListener, OnBravivioRecordVoiceListener,
        View.OnFocusChangeListener, TextWatcher, OnBravivioFaceListener {
    //编辑模式
    private int editModel;
    //按住录音
    private TextView tvRecord;
    /**
     * A ViewSwitcher holds two children: child 0 is the input row and child 1 is the menu row.
     * refreshChatMenu shows child 1 when menus exist, and appendTarget switches back to child 0.
     */
    private ViewSwitcher chatViewSwitcher;
    //录音布局
    private BravivioRecordVoiceLayout bravivioRecordVoice;
    //表情面板
    private BravivioFaceView bravivioFaceView;
    //底部容器
    private FrameLayout flOtherContainer;
    /**
     * Re-fetched from the inflated layout on every relayoutChild, so most methods need
     * relayoutChild to have run first.
     */
    private BravivioEditText etContent;
    private ImageView imgVoice;
    private ImageView imgFace;
    /**
     * Hidden when the layout had no children to move into the action grid; otherwise it toggles
     * the grid through changeAddModel.
     */
    private ImageView imgAdd;
    //1为展开 0为收缩
    private int addModel;
    /**
     * Uses the same convention as addModel: 1 while the emoji panel is open, 0 otherwise.
     * resetFace puts it back to 0.
     */
    private int faceModel;
    private View editView;
    private OnBravivioChatEditListener onBravivioChatEditListener;
    /**
     * Receives every child view found in this layout at relayout time, plus any view later added
     * with addAction.
     */
    private BravivioGridPagerLayout chatMenuLayout;
    private LinearLayout llChatMenuContainer;
    private LinearLayout llChatMenu;
    /**
     * Each entry becomes one button in the menu row. An entry with children opens a popup of its
     * children; otherwise it opens its own URL.
     */
    private List<EChatMenuEntity> chatMenus = new ArrayList<>();
    private Map<Integer, String> alertCodes = new HashMap<>();
    /**
     * The text length after the previous change. afterTextChanged compares against it so that only
     * typing an "@" opens the member picker, and deleting text back to an "@" does not.
     */
    private int lastContentLength;
    private BravivioEChatListView chatListView;
    /**
     * Stays -1 when the XML gives no chatListViewId attribute, and initViewValue then skips the
     * lookup.
     */
    private int chatListViewId;
    private boolean isMoreFace;
    /**
     * The small faces used in the current draft, newest first and without duplicates. On send they
     * are handed to BravivioFaceView.addUseFace and the list is cleared.
     */
    private List<String> useFace = new ArrayList<>();
    /**
     * Text waiting to be placed into the field the next time relayoutChild inflates it.
     */
    private CharSequence defaultText;
    /**
     * Set from the server's answer in checkMute. While true, incoming CHAT_ACTION_ALERT mention
     * events are ignored.
     */
    private boolean isMute;
    /**
     * Read only inside relayoutChild, so it has to be set before the bar is laid out to take
     * effect.
     */
    private boolean hideMoreAction;
    private boolean hideVoiceAction;

    /**
     * This constructor reads no XML attributes, so no list id is taken from a layout file here.
     */
    public BravivioChatEditLayout(Context context) {
        super(context);
        initView();
    }

    /**
     * initValue runs before initView so that chatListViewId is known before anything else is set
     * up.
     */
    public BravivioChatEditLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initValue(attributeSet);
        initView();
    }

    public BravivioChatEditLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initValue(attributeSet);
        initView();
    }

    /**
     * Runs from every constructor. The EventBus registration made here is undone in
     * onDetachedFromWindow and made again in onAttachedToWindow.
     */
    private void initView() {
        // A background given in XML is kept; otherwise the bar gets a transparent one.
        if (getBackground() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        //需进行广播注册
        EventBus.getDefault().register(this);
        //添加键盘开启关闭监听事件
        new BravivioSoftKeyboardHelper(this).addSoftKeyboardStateListener(new BravivioSoftKeyboardHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // While the keyboard is up, the bottom container takes the keyboard's height and
                // stays INVISIBLE rather than GONE. It keeps that space, so a face or action panel
                // opened next shows at the same height.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) flOtherContainer.getLayoutParams();
                params.height = keyboardHeightInPx;
                flOtherContainer.setLayoutParams(params);
                flOtherContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSoftKeyboardClosed() {
                // If the face or action panel is open, the keyboard closed because that panel took
                // its place, so the container stays. Otherwise the reserved space is released.
                if (addModel != 1 && faceModel != 1) {
                    flOtherContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initValue(AttributeSet attributeSet) {
        if (attributeSet != null) {
            // getResourceId falls back to -1 when the attribute is missing, which is the value
            // initViewValue treats as "no list".
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.BravivioChatEditLayout);
            chatListViewId = typedArray.getResourceId(R.styleable.BravivioChatEditLayout_chatEdit_chatListViewId, -1);
            typedArray.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Runs on every attach, not only the first, so build also runs again when a detached bar
        // is attached once more.
        super.onAttachedToWindow();
        //重新挂上时恢复注册（onDetachedFromWindow 已释放）
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        build();
    }

    /**
     * Public so callers can lay the bar out again after changing settings. The order matters: the
     * list lookup needs the inflated views, checkMute does nothing without a list, and
     * refreshChatMenu needs both the list and the menu views.
     */
    public void build() {
        //重构编辑布局：编辑布局仍在时（如重新挂上）保留它及其中的动作和文字
        if (editView == null || editView.getParent() != this)
            relayoutChild();
        //初始化或重新获取View
        initViewValue();
        //获取禁言状态
        checkMute();
        //刷新聊天菜单
        refreshChatMenu();
    }

    /**
     * Looks the list up in the hosting Activity's view tree, so this works only when the bar's
     * context is itself an Activity.
     */
    private void initViewValue() {
        if (chatListViewId != -1) {
            Context context = getContext();
            if (context instanceof Activity) {
                View view = ((Activity) context).findViewById(chatListViewId);
                // The view is used only if it really is a BravivioEChatListView; otherwise
                // chatListView keeps its earlier value.
                if (view != null && view instanceof BravivioEChatListView) {
                    this.chatListView = (BravivioEChatListView) view;
                    configChatList();
                }
            }
        }
    }

    /**
     * Hooks the list's mask view so that touching the message area collapses the bottom panel and
     * keyboard.
     */
    private void configChatList() {
        if (chatListView != null) {
            chatListView.getMaskView().setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    closeBottomPanel();
                    // Returning false leaves the touch unconsumed, so the list still gets it.
                    return false;
                }
            });
        }
    }

    /**
     * 重定位Child
     */
    private void relayoutChild() {
        List<View> childViews = new ArrayList<>();
        // The edit layout is inflated fresh on each relayout, and every field below is re-fetched
        // from it. Any view set earlier through setEtContent or setBravivioRecordVoice is replaced
        // here.
        editView = LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_chat_edit, null);
        // Children are copied out before removeAllViews because they move into the action grid
        // instead of staying direct children of this FrameLayout.
        for (int i = 0; i < getChildCount(); i++) {
            childViews.add(getChildAt(i));
        }
        removeAllViews();
        //查找默认View
        flOtherContainer = (FrameLayout) editView.findViewById(R.id.android_base_flOtherContainer);
        bravivioFaceView = (BravivioFaceView) editView.findViewById(R.id.android_base_bravivioFaceView);
        bravivioFaceView.setOnBravivioFaceListener(this);
        llChatMenuContainer = (LinearLayout) editView.findViewById(R.id.android_base_llChatMenuContainer);
        llChatMenu = (LinearLayout) editView.findViewById(R.id.android_base_llChatMenu);
        // Until the keyboard has been seen, the container takes the keyboard height
        // BravivioSoftKeyboardHelper last recorded, so panels match the keyboard's size.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) flOtherContainer.getLayoutParams();
        params.height = BravivioSoftKeyboardHelper.getKeyboardHeight();
        flOtherContainer.setLayoutParams(params);
        chatMenuLayout = (BravivioGridPagerLayout) editView.findViewById(R.id.android_base_bravivioGridPagerLayout);
        chatMenuLayout.setItemPadding(DensityUtils.dip2px(20));
        // Only the three built-in send actions get this bar as their click listener, which routes
        // them to the list's image, video and location pickers. Any other moved view keeps
        // whatever listener it already had.
        for (View view : childViews) {
            if (view.getId() == R.id.android_base_send_image) {
                view.setOnClickListener(this);
            }
            if (view.getId() == R.id.android_base_send_video) {
                view.setOnClickListener(this);
            }
            if (view.getId() == R.id.android_base_send_location) {
                view.setOnClickListener(this);
            }
            chatMenuLayout.addView(view);
        }
        flOtherContainer.setVisibility(GONE);
        imgVoice = (ImageView) editView.findViewById(R.id.android_base_imgVoice);
        imgFace = (ImageView) editView.findViewById(R.id.android_base_imgFace);
        imgAdd = (ImageView) editView.findViewById(R.id.android_base_imgAdd);
        tvRecord = (TextView) editView.findViewById(R.id.android_base_tvRecord);
        chatViewSwitcher = (ViewSwitcher) editView.findViewById(R.id.android_base_chatViewSwitcher);
        chatViewSwitcher.setInAnimation(getContext(), R.anim.android_base_easemob_bottom_anim);
        chatViewSwitcher.setOutAnimation(getContext(), R.anim.android_base_easemob_top_anim);
        bravivioRecordVoice = (BravivioRecordVoiceLayout) editView.findViewById(R.id.android_base_bravivioRecordVoice);
        etContent = (BravivioEditText) editView.findViewById(R.id.etContent);
        // The stored setText value is applied here. refreshText is the same call onFaceClick makes
        // after inserting a face placeholder.
        etContent.setText(defaultText);
        etContent.refreshText();
        // The length filter takes its maximum from EConfig. setFilters replaces the field's whole
        // filter array.
        etContent.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(EConfig.getEditMaxLength())
        });
        // Synced to the preset text so the first afterTextChanged compares against it and not
        // against zero.
        lastContentLength = etContent.length();
        // The send button follows the same rule as in afterTextChanged: shown only when there is
        // text.
        if (etContent.length() > 0)
            editView.findViewById(R.id.android_base_sendLayout).setVisibility(VISIBLE);
        else
            editView.findViewById(R.id.android_base_sendLayout).setVisibility(GONE);
        //添加监听事件
        etContent.setOnFocusChangeListener(this);
        etContent.addTextChangedListener(this);
        // When the finger lifts on the field, the face state and icon go back to normal, because
        // the keyboard is about to take over. Returning false lets the EditText still handle the
        // touch.
        etContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    resetFace();
                }
                return false;
            }
        });
        etContent.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Backspace removes a whole mention at once when the cursor sits right after
                    // its span. Example: for "hi @Ann " the span covers 3 to 7. The first delete
                    // at cursor 8 removes the space as usual. At cursor 7, the builder joins "hi "
                    // with the rest, drops alertCodes key 3 and puts the cursor at 3.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        int selection = etContent.getSelectionStart();
                        ClickableSpan[] clickableSpans = etContent.getText().getSpans(0, etContent.length(), ClickableSpan.class);
                        for (ClickableSpan span : clickableSpans) {
                            int spanStart = etContent.getText().getSpanStart(span);
                            int spanEnd = etContent.getText().getSpanEnd(span);
                            if (selection == spanEnd) {
                                CharSequence beforeSpan = etContent.getText().subSequence(0, spanStart);
                                CharSequence afterSpan = etContent.getText().subSequence(spanEnd, etContent.length());
                                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                                stringBuilder.append(beforeSpan);
                                stringBuilder.append(afterSpan);
                                // The mention's code goes with it, keyed by its start as in
                                // onEvent.
                                alertCodes.remove(spanStart);
                                etContent.setText(stringBuilder);
                                etContent.setSelection(beforeSpan.length());
                                // Consuming the event stops the normal delete from also removing a
                                // character after the span has gone.
                                return true;
                            }
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Enter sends only when the cached KEY_RETURN_SEND value parses to true;
                        // parseBoolean treats any other value, including the "false" default, as
                        // false. Otherwise the key goes to the field.
                        if (Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_RETURN_SEND", "false"))) {
                            // Calls the same path as tapping the send button.
                            onClick(editView.findViewById(R.id.android_base_tvSend));
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        imgVoice.setOnClickListener(this);
        imgFace.setOnClickListener(this);
        imgAdd.setOnClickListener(this);
        editView.findViewById(R.id.android_base_llChatMenu).setOnClickListener(this);
        editView.findViewById(R.id.android_base_llChatMenu2).setOnClickListener(this);
        editView.findViewById(R.id.android_base_tvSend).setOnClickListener(this);
        bravivioRecordVoice.setOnBravivioRecordVoiceListener(this);
        if (childViews.size() == 0)
            imgAdd.setVisibility(GONE);
        else
            imgAdd.setVisibility(VISIBLE);
        addView(editView);
        if (isHideMoreAction()) {
            findViewById(R.id.android_base_imgAdd).setVisibility(GONE);
        }
        if (isHideVoiceAction()) {
            findViewById(R.id.android_base_imgVoice).setVisibility(GONE);
        }
        if(isHideMenuAction()){
            findViewById(R.id.android_base_llChatMenu).setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // editModel 0 means the text row is shown and 1 means the voice row is shown; each tap
        // switches to the other.
        if (id == R.id.android_base_imgVoice) {
            if (editModel == 0)
                changeToRecordVoice();
            else
                changeToText(true);
        } else if (id == R.id.android_base_tvSend) {
            // The text goes out first, then one CHAT_ACTION_ALERT_ action message per mentioned
            // user's code. The listener gets the text even when no list is attached.
            if (chatListView != null) {
                chatListView.sendTextMessage(etContent.getText().toString());
                for (Integer cursor : alertCodes.keySet()) {
                    chatListView.sendActionMessage("CHAT_ACTION_ALERT_" + alertCodes.get(cursor));
                }
            }
            if (onBravivioChatEditListener != null)
                onBravivioChatEditListener.onSendTextContent(etContent.getText().toString());
            alertCodes.clear();
            // Clearing the text re-enters afterTextChanged, which hides the send button again.
            etContent.setText(null);
            BravivioFaceView.addUseFace(useFace);
            useFace.clear();
        } else if (id == R.id.android_base_imgAdd) {
            changeAddModel();
        } else if (id == R.id.android_base_send_image) {
            if (chatListView != null)
                chatListView.startSendImage();
        } else if (id == R.id.android_base_send_video) {
            if (chatListView != null)
                chatListView.startSendVideo();
        } else if (id == R.id.android_base_send_location) {
            if (chatListView != null)
                chatListView.startSendLocation();
        } else if (id == R.id.android_base_imgFace) {
            changeFaceModel();
        } else if (id == R.id.android_base_llChatMenu || id == R.id.android_base_llChatMenu2) {
            // With exactly two children, showNext flips between the input row and the menu row.
            // The keyboard is closed only when the menu row (child 1) comes up.
            chatViewSwitcher.showNext();
            closeBottomPanel();
            if (chatViewSwitcher.getDisplayedChild() == 1) {
                ViewUtils.closeKeyboard(etContent);
            }
        }
    }

    /**
     * 切换为录音布局
     */
    public void changeToRecordVoice() {
        // Leaving text mode also leaves face mode, so the face icon is reset before the rows swap.
        resetFace();
        imgVoice.setImageResource(R.drawable.android_base_easemob_keyboard);
        findViewById(R.id.android_base_recordVoice).setVisibility(VISIBLE);
        findViewById(R.id.android_base_llText).setVisibility(GONE);
        editModel = 1;
        ViewUtils.closeKeyboard(etContent);
        flOtherContainer.setVisibility(GONE);
    }

    /**
     * 切换到文字输入布局
     */
    public void changeToText(boolean isEdit) {
        // With isEdit false the keyboard is left alone; the panel toggles use this and open or
        // close the keyboard themselves.
        imgVoice.setImageResource(R.drawable.android_base_easemob_voice);
        findViewById(R.id.android_base_recordVoice).setVisibility(GONE);
        findViewById(R.id.android_base_llText).setVisibility(VISIBLE);
        editModel = 0;
        if (isEdit) {
            ViewUtils.openKeyboard(etContent);
            resetFace();
        }
    }

    /**
     * 变更当前MoreModel
     */
    public void changeAddModel() {
        // The face view and the action grid share flOtherContainer, so showing the grid hides the
        // face view and clears faceModel.
        changeToText(false);
        bravivioFaceView.setVisibility(GONE);
        chatMenuLayout.setVisibility(VISIBLE);
        resetFace();
        // Opening closes the keyboard, shows the container and scrolls the list to its end.
        // Closing only reopens the keyboard, and the keyboard listener then turns the container
        // INVISIBLE at keyboard height.
        if (addModel == 0) {
            addModel = 1;
            ViewUtils.closeKeyboard(etContent);
            flOtherContainer.setVisibility(VISIBLE);
            if (chatListView != null)
                chatListView.scrollToBottom();
        } else {
            addModel = 0;
            ViewUtils.openKeyboard(etContent);
        }
    }

    /**
     * Mirrors changeAddModel for the emoji panel. The icon shows a keyboard while the panel is
     * open, so the next tap returns to typing.
     */
    public void changeFaceModel() {
        changeToText(false);
        addModel = 0;
        bravivioFaceView.setVisibility(VISIBLE);
        chatMenuLayout.setVisibility(GONE);
        if (faceModel == 0) {
            faceModel = 1;
            ViewUtils.closeKeyboard(etContent);
            flOtherContainer.setVisibility(VISIBLE);
            if (chatListView != null)
                chatListView.scrollToBottom();
            imgFace.setImageResource(R.drawable.android_base_easemob_keyboard);
        } else {
            faceModel = 0;
            ViewUtils.openKeyboard(etContent);
            imgFace.setImageResource(R.drawable.android_base_easemob_face);
        }
        // Focus is kept in the field so that faces tapped in the panel are inserted at its cursor.
        etContent.requestFocus();
    }

    public boolean isHideMoreAction() {
        return hideMoreAction;
    }

    /**
     * Takes effect only at the next relayoutChild, like the other hide flags.
     */
    public void setHideMoreAction(boolean hideMoreAction) {
        this.hideMoreAction = hideMoreAction;
    }

    public boolean isHideVoiceAction() {
        return hideVoiceAction;
    }

    /**
     * Like setHideMoreAction, this is read only when the bar is laid out.
     */
    public void setHideVoiceAction(boolean hideVoiceAction) {
        this.hideVoiceAction = hideVoiceAction;
    }

    /**
     * Only the face state is reset; addModel is left alone. imgFace can still be null when this
     * runs before the first layout, for example from closeBottomPanel.
     */
    private void resetFace() {
        //重置关闭表情键盘
        faceModel = 0;
        if (imgFace != null) {
            imgFace.setImageResource(R.drawable.android_base_easemob_face);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit, including programmatic setText calls, so the send button,
        // image-path check, typing notice and @ picker all respond to those edits too.
        if (editable.length() > 0)
            findViewById(R.id.android_base_sendLayout).setVisibility(VISIBLE);
        else
            findViewById(R.id.android_base_sendLayout).setVisibility(GONE);
        // Text that is exactly the path of an existing image file is cleared and offered as an
        // image message through the forward confirmation, which needs the chat list and its loaded
        // target. Clearing the text re-enters this method with empty text.
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.输入复制图片) && chatListView != null && chatListView.getTargetEntity() != null && FileUtils.isImageUrl(editable.toString())) {
            final File file = new File(editable.toString());
            if (file.exists()) {
                etContent.setText(null);
                // The GIF flag comes from the file itself, and the message is tagged with action
                // "image" before it is offered for confirmation.
                EMMessage message = EMMessage.createImageSendMessage(editable.toString(), ImageUtils.isGif(file.getAbsolutePath()), chatListView.getConversationId());
                message.setAttribute("action", "image");
                BravivioForwardActivity.showForwardConfirm(getContext(), message, chatListView.getChatType(), chatListView.getTargetEntity().getHeadImgUrl(), chatListView.getTargetEntity().getName(), null, chatListView.getConversationId());
            }
        }
        if (chatListView != null) {
            // Calling run() on a Thread object runs the Runnable on the current thread; no new
            // thread is started here.
            new Thread(editContentChanged).run();
            // The member picker opens only for group chats with the function on, and only when the
            // text grew and now ends with "@". Example: "hi" (2) to "hi@" (3) opens it; deleting
            // from "hi@x" (4) to "hi@" (3) does not. The picked members come back through
            // onEvent(Intent).
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.提醒用户) && editable.length() > lastContentLength && chatListView.isGroupChat() && editable.toString().endsWith("@")) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(AConstant.BravivioChatGroupUsersActivity.EXTRA_CHECK.name(), true);
                bundle.putString(AConstant.BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE.name(), chatListView.getConversationId());
                bundle.putString("EXTRA_TITLE", "选择提醒人");
                AIntent.startChatGroupUser(getContext(), bundle);
                ViewUtils.closeKeyboard(etContent);
            }
        }
        // Updated last so that the growth check above compares against the previous edit.
        lastContentLength = editable.length();
    }

    /**
     * Sends a typing notice carrying the whole current text, only in one-to-one chats with the
     * function on and only for non-empty text. It reads chatListView without a null check, so
     * callers must make sure a list is set.
     */
    Runnable editContentChanged = new Runnable() {
        @Override
        public void run() {
            if (etContent.length() > 0 && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.对方正在输入)
                    && !chatListView.isGroupChat()) {
                chatListView.sendActionMessage("CHAT_ACTION_EDITING_" + etContent.getText().toString());
            }
        }
    };

    @Override
    public void onFocusChange(View focus, boolean b) {

    }

    @Override
    public void onRecording(int state) {
        // The label follows the recorder state: 0 while recording, 1 while the finger is in the
        // cancel zone, -1 when idle. Any other value leaves the label unchanged.
        if (state == 0)
            tvRecord.setText("松开 结束");
        else if (state == 1)
            tvRecord.setText("松开手指 取消发送");
        else if (state == -1)
            tvRecord.setText("按住 说话");
    }

    @Override
    public void onRecordCancel() {

    }

    /**
     * 录制音频成功录制
     */
    @Override
    public boolean onRecordSuccess(File file, int voiceLength) {
        // The voice message is sent through the list when there is one.
        if (chatListView != null)
            chatListView.sendVoiceMessage(file.getAbsolutePath(), voiceLength);
        // The voice file goes to the listener only when it is an OnBravivioChatEditImpl.
        if (onBravivioChatEditListener != null && onBravivioChatEditListener instanceof OnBravivioChatEditImpl)
            ((OnBravivioChatEditImpl) onBravivioChatEditListener).onSendVoiceFile(file, voiceLength);
        // false keeps the file: the voice message sent above still uploads and plays it.
        return false;
    }

    public BravivioEChatListView getChatListView() {
        return chatListView;
    }

    /**
     * Also hooks the mask view. A later build can still replace this list with one found through
     * the XML id.
     */
    public void setChatListView(BravivioEChatListView chatListView) {
        this.chatListView = chatListView;
        configChatList();
    }

    /**
     * 关闭更多布局
     */
    public void closeBottomPanel() {
        // Hides the panel and keyboard and clears both panel flags. Nothing here changes editModel
        // or the switcher.
        if (flOtherContainer != null)
            flOtherContainer.setVisibility(GONE);
        ViewUtils.closeKeyboard(etContent);
        addModel = 0;
        resetFace();
    }

    /**
     * 获取底部面板是否开启
     */
    public boolean isOpenBottom() {
        // INVISIBLE counts as open, so this also returns true while the keyboard-sized placeholder
        // is shown.
        if (flOtherContainer == null)
            return false;
        return flOtherContainer.getVisibility() != GONE;
    }

    /**
     * 获取禁言状态
     */
    public void checkMute() {
        // Asks the server for this conversation's mute state. While muted, a mask is raised over
        // the bar, the server's message is shown on it, the field is disabled and panels close. A
        // failed request or a false answer lowers the mask and enables the field. Any exception
        // inside the callback is caught and dropped.
        if (chatListView != null) {
            ERequestHelper.checkMute(chatListView.getConversationId(), new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String msg, Object obj) {
                    super.onCallBack(isSuccess, msg, obj);
                    try {
                        View muteMask = findViewById(R.id.android_base_mute_mask);
                        if (isSuccess) {
                            // The result object is read through its string form, so only "true"
                            // (in any case) counts as muted.
                            isMute = Boolean.parseBoolean(obj.toString());
                            if (isMute) {
                                if (muteMask != null) {
                                    muteMask.setVisibility(View.VISIBLE);
                                    muteMask.bringToFront();
                                }
                                if (findViewById(R.id.android_base_mute_text) != null)
                                    EditUtils.setEditOrTextViewValue(findViewById(R.id.android_base_mute_text), msg);
                                if (etContent != null)
                                    etContent.setEnabled(false);
                                closeBottomPanel();
                            } else {
                                if (muteMask != null)
                                    muteMask.setVisibility(View.GONE);
                                if (etContent != null)
                                    etContent.setEnabled(true);
                            }
                        } else {
                            if (muteMask != null)
                                muteMask.setVisibility(View.GONE);
                            if (etContent != null)
                                etContent.setEnabled(true);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public int appendTarget(String name) {
        int cursor = etContent.length();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(etContent.getText());
        stringBuilder.append(name);
        // The span has no click behaviour and draws no underline. It only marks the mention's
        // range for the backspace handler.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {

            }
        }, etContent.length(), etContent.length() + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.append(" ");
        etContent.setText(stringBuilder);
        etContent.setSelection(etContent.length());
        // Switches back to the input row if the menu row was showing, so the mention is visible.
        if (chatViewSwitcher.getDisplayedChild() != 0)
            chatViewSwitcher.setDisplayedChild(0);
        return cursor;
    }

    public boolean isMoreFace() {
        return isMoreFace;
    }

    /**
     * Passes the flag to the face view, so relayoutChild must have created it first.
     */
    public void setMoreFace(boolean moreFace) {
        isMoreFace = moreFace;
        bravivioFaceView.setMore(moreFace);
    }

    @Subscribe
    public void onEvent(String message) {
        // Another component can post ACTION_REFRESH to make the bar fetch the mute state again.
        if (message.equals(ACTION_REFRESH)) {
            checkMute();
        }
    }

    public static final String ACTION_REFRESH = "ACTION_REFRESH_EDIT";

    @Subscribe
    public void onEvent(Intent intent) {
        // Intents without an EXTRA_DO_ACTION extra are ignored.
        String action = intent.getStringExtra("EXTRA_DO_ACTION");
        if (StringUtils.isEmpty(action))
            return;
        if (action.equals(AConstant.BravivioChatGroupUsersActivity.class.getSimpleName())) {
            // The picker result replaces the "@" the user typed to open it. If any names came
            // back, the last character is cut off, then each picked member is appended as a
            // mention. Example: "hi @" with Ann and Bob becomes "hi @Ann @Bob ", with keys 3 and
            // 8.
            String[] names = intent.getStringArrayExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_NAME.name());
            String[] codes = intent.getStringArrayExtra(AConstant.BravivioChatGroupUsersActivity.RESULT_USER_CODE.name());
            if (names.length != 0)
                etContent.setText(etContent.getText().subSequence(0, etContent.length() - 1));
            for (int i = 0; i < names.length; i++) {
                int appendCursor = appendTarget("@" + names[i]);
                // codes must line up with names index by index.
                alertCodes.put(appendCursor, codes[i]);
            }
        } else if (action.equals("CHAT_ACTION_ALERT")) {
            if (isMute)
                return;
            // Adds one mention and brings up the keyboard so the user can keep typing after it.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.提醒用户)) {
                String name = intent.getStringExtra("name");
                String code = intent.getStringExtra("code");
                int appendCursor = appendTarget("@" + name);
                alertCodes.put(appendCursor, code);
                ViewUtils.openKeyboard(etContent);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The layout stays a child when detached, so build on reattach keeps it along with its
        // text and actions.
        ViewUtils.closeKeyboard(etContent);
        //需释放广播
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFaceClick(String face, boolean isSmallFace) {
        // A small face inserts its placeholder text at the cursor and is recorded in useFace once,
        // at the front. A large face is sent straight away as an image message.
        if (isSmallFace) {
            etContent.requestFocus();
            String placeHolder = BravivioFaceView.getFacePlaceHolder(face);
            etContent.getText().insert(etContent.getSelectionEnd(), placeHolder);
            etContent.refreshText();
            if (!useFace.contains(face))
                useFace.add(0, face);
        } else {
            if (chatListView != null)
                chatListView.sendImageMessage(face);
            if (onBravivioChatEditListener != null && onBravivioChatEditListener instanceof OnBravivioChatEditImpl) {
                face = face.replace("file://", "");
                OnBravivioChatEditImpl chatEditListener = (OnBravivioChatEditImpl) onBravivioChatEditListener;
                File file = new File(face);
                if (file.exists())
                    chatEditListener.onSendImageFile(file);
            }
        }
    }

    @Override
    public void onFaceDelete() {
        // Delegates backspace from the face panel to EditUtils, which acts on the field's text.
        EditUtils.deleteEdit(etContent);
    }

    @Override
    public void onMoreFace() {
        // Loading more faces is left to the edit listener; nothing happens without one.
        if (onBravivioChatEditListener != null)
            onBravivioChatEditListener.onLoadMoreFace();
    }

    /**
     * Rebuilds the menu row from chatMenus. It stays hidden when there are no views yet, no list
     * or no menus.
     */
    public void refreshChatMenu() {
        if (llChatMenu == null)
            return;
        llChatMenu.setVisibility(GONE);
        if (chatListView == null)
            return;
        if (chatMenus.size() > 0) {
            llChatMenu.setVisibility(VISIBLE);
            llChatMenuContainer.removeAllViews();
            for (final EChatMenuEntity chatMenu : chatMenus) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_item_chat_menu, null);
                TextView tvName = (TextView) view.findViewById(R.id.android_base_tvName);
                tvName.setText(chatMenu.getMenuName());
                // A width of 0 with weight 1 shares the row equally among all buttons.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                params.weight = 1;
                view.setLayoutParams(params);
                if (chatMenu.getChilds().size() > 0)
                    view.findViewById(R.id.android_base_rightArrow).setVisibility(VISIBLE);
                else
                    view.findViewById(R.id.android_base_rightArrow).setVisibility(GONE);
                tvName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (chatMenu.getChilds().size() > 0) {
                            BravivioPopupMenu menu = BravivioPopupMenu.newInstance(getContext());
                            for (final EChatMenuEntity menuEntity : chatMenu.getChilds()) {
                                menu.addItem(menuEntity.getMenuName(), new OnBravivioMenuClick() {
                                    @Override
                                    public void onClick(BravivioMenuItem item, View view) {
                                        AIntent.startBrowser(getContext(), menuEntity.getMenuUrl());
                                    }
                                });
                            }
                            // A menu with children opens a popup above its button, with one entry
                            // per child URL.
                            menu.setAnimation(false).showAnchorTop(view);
                        } else {
                            AIntent.startBrowser(getContext(), chatMenu.getMenuUrl());
                        }
                    }
                });
                // A 0.5dp grey separator is added before each button.
                View line = new View(getContext());
                line.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dip2px(0.5f), LayoutParams.MATCH_PARENT));
                line.setBackgroundColor(Color.parseColor("#cccccc"));
                llChatMenuContainer.addView(line);
                llChatMenuContainer.addView(view);
            }
            // Dropping the first view removes the leading separator, so separators sit only
            // between buttons. Example: three menus give line,A,line,B,line,C and end as
            // A,line,B,line,C.
            llChatMenuContainer.removeViewAt(0);
            // When menus exist, the bar starts on the menu row.
            chatViewSwitcher.setDisplayedChild(1);
        } else {
            llChatMenu.setVisibility(GONE);
        }
    }

    public void addAction(View view) {
        // The grid must exist, so call this after layout. It does not change imgAdd, whose
        // visibility relayoutChild sets from the number of children it found.
        chatMenuLayout.addView(view);
        chatMenuLayout.relayoutChild();
    }

    public OnBravivioChatEditListener getOnBravivioChatEditListener() {
        return onBravivioChatEditListener;
    }

    public void setOnBravivioChatEditListener(OnBravivioChatEditListener onBravivioChatEditListener) {
        this.onBravivioChatEditListener = onBravivioChatEditListener;
    }

    public BravivioRecordVoiceLayout getBravivioRecordVoice() {
        return bravivioRecordVoice;
    }

    public void setBravivioRecordVoice(BravivioRecordVoiceLayout bravivioRecordVoice) {
        // Like setEtContent, this is replaced when the bar is next laid out.
        this.bravivioRecordVoice = bravivioRecordVoice;
    }

    /**
     * This returns the live list. Changes to it show only after refreshChatMenu or setChatMenus.
     */
    public List<EChatMenuEntity> getChatMenus() {
        return chatMenus;
    }

    /**
     * Replaces the list and rebuilds the row at once.
     */
    public void setChatMenus(List<EChatMenuEntity> chatMenus) {
        this.chatMenus = chatMenus;
        refreshChatMenu();
    }

    public boolean isMute() {
        return isMute;
    }

    /**
     * Only stores the flag. The mask and the field's enabled state change only through checkMute.
     */
    public void setMute(boolean mute) {
        isMute = mute;
    }

    /**
     * Before the first layout there is no field, so an empty string is returned.
     */
    public CharSequence getText() {
        if (etContent != null)
            return etContent.getText();
        return "";
    }

    /**
     * This only stores the text. It reaches the field when the bar is next laid out, on the first
     * attach or on a build after the actions were replaced.
     */
    public void setText(CharSequence defaultText) {
        this.defaultText = defaultText;
    }


    public BravivioEditText getEtContent() {
        return etContent;
    }

    public void setEtContent(BravivioEditText etContent) {
        // This replacement lasts only until the bar is next laid out, which re-fetches the field
        // from the layout.
        this.etContent = etContent;
    }

    /**
     * Read only in relayoutChild to hide the menu toggle, so it must be set before layout.
     */
    private boolean hideMenuAction;

    public boolean isHideMenuAction() {
        return hideMenuAction;
    }

    public void setHideMenuAction(boolean hideMenuAction) {
        this.hideMenuAction = hideMenuAction;
    }
}
