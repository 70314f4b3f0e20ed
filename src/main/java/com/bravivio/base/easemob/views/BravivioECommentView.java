/*
 * Shows a comment entry box built on the chat edit layout, with its more, voice and menu actions
 * hidden, so only text input and send remain. When the layout reports sent text, the view puts the
 * text into a result Intent under RESULT_COMMENT_CONTENT and closes.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.EditText;

import com.bravivio.android.base.views.BravivioBaseCommentView;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.listener.OnBravivioChatEditListener;
import com.bravivio.base.easemob.views.layout.BravivioChatEditLayout;

public class BravivioECommentView extends BravivioBaseCommentView implements OnBravivioChatEditListener {

    private BravivioChatEditLayout chatEditLayout;

    public BravivioECommentView(Context context) {
        super(context);
    }

    public BravivioECommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioECommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initData() {
        // chatEditLayout stays null until this runs, so getEditView must not be called before
        // initData.
        chatEditLayout = (BravivioChatEditLayout) editView.findViewById(R.id.bravivioChatEdit);
        chatEditLayout.setHideMoreAction(true);
        chatEditLayout.setHideVoiceAction(true);
        chatEditLayout.setHideMenuAction(true);
        chatEditLayout.setOnBravivioChatEditListener(this);
    }

    @Override
    public int getItemViewLayout() {
        return R.layout.android_base_easemob_view_comment;
    }

    @Override
    public EditText getEditView() {
        return chatEditLayout.getEtContent();
    }

    @Override
    public void onLoadMoreFace() {

    }

    /**
     * The result is stored with setResultData before close so that it is in place when the view
     * closes.
     */
    @Override
    public void onSendTextContent(CharSequence content) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_COMMENT_CONTENT, content.toString());

        setResultData(intent);
        close();
    }
}
