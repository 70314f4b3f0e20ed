/*
 * Plain screen that sets a fixed layout for new friends and its title, with no logic or data
 * handling of its own.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.base.easemob.R;

public class BravivioContactNewActivity extends BravivioBaseSlidingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_contact_new);
        setTitle("新的朋友");
    }
}
