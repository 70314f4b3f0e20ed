/*
 * Shows one piece of text either as an editable field with a confirm button or, when EXTRA_EDIT is
 * false, as a read-only label with the confirm area hidden. The launching intent can set a hint
 * and a starting value. EConfig.formatTextContent formats that value into both views before
 * initView decides which one stays visible. Confirming, once EditUtils.checkNull accepts the
 * field, returns the text under RESULT_CONTENT. It is returned both as the activity result and as
 * an intent posted on the default EventBus, then the screen closes.
 */
package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;

import org.greenrobot.eventbus.EventBus;

public class BravivioTextEditorActivity extends BravivioBaseSlidingActivity {

    public static final String EXTRA_EDIT = "EXTRA_EDIT";

    public static final String EXTRA_HINT = "EXTRA_HINT";

    public static final String EXTRA_DEFAULT_VALUE = "EXTRA_DEFAULT_VALUE";

    public static final String RESULT_CONTENT = "RESULT_CONTENT";

    private EditText etContent;

    private TextView tvContent;

    /**
     * Becomes false only when EXTRA_EDIT is present and false; otherwise editing stays on.
     */
    private boolean isEdit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_texteditor);
        etContent = (EditText) getView(R.id.android_base_etContent);
        tvContent = (TextView) getView(R.id.android_base_tvContent);
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_HINT)) {
                etContent.setHint(getIntent().getExtras().getString(EXTRA_HINT));
            }

            if (getIntent().getExtras().containsKey(EXTRA_EDIT)) {
                isEdit = getIntent().getBooleanExtra(EXTRA_EDIT, true);
            }

            if (getIntent().getExtras().containsKey(EXTRA_DEFAULT_VALUE)) {
                String content = getIntent().getExtras().getString(EXTRA_DEFAULT_VALUE);
                etContent.setText(EConfig.formatTextContent(content));
                // Both views get the value because the choice of which one is shown is made
                // afterwards in initView.
                tvContent.setText(EConfig.formatTextContent(content));
            }
        }
        // Must run after the extras are read, since it branches on isEdit.
        initView();
    }


    public void initView() {
        findViewById(R.id.android_base_confirm).setOnClickListener(this);
        if (!isEdit) {
            findViewById(R.id.android_base_confirm_container).setVisibility(View.GONE);
            etContent.setVisibility(View.GONE);
        } else {
            tvContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests the keyboard for the field as soon as the window is attached, whatever the
        // mode.
        ViewUtils.openKeyboard(etContent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_confirm) {
            Object value = EditUtils.checkNull(etContent, "请输入内容！", context);
            // A null result means the check refused the input, so the screen stays open and
            // nothing is returned.
            if (value == null) return;
            Intent intent = new Intent();
            intent.putExtra(RESULT_CONTENT, value.toString());
            intent.putExtra("EXTRA_DO_ACTION", BravivioTextEditorActivity.class.getSimpleName());
            // Caller extras are copied after RESULT_CONTENT and the action tag, so a caller extra
            // with either key would replace them.
            intent.putExtras(getIntent());
            setResult(RESULT_OK,intent);
            EventBus.getDefault().post(intent);
            finish();
        }
    }
}
