/*
 * Lists chat groups in a BravivioEGroupListView, optionally limited to a tag passed in the intent.
 * The search view in the options menu sends every submitted and changed query to searchGroup.
 * Opening the search view switches the title to 搜索 and runs an empty query, and closing it
 * restores the title. Tapping a group opens its chat by group code. The add item starts the group
 * creation screen and is hidden when 创建群 is closed.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.listener.OnBravivioGroupListener;
import com.bravivio.base.easemob.views.BravivioEGroupListView;

public class BravivioChatGroupActivity extends BravivioBaseSlidingActivity implements OnBravivioGroupListener {

    private BravivioEGroupListView bravivioEGroupListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_group);
        setTitle("群组");
        initView();
    }

    public void initView() {
        bravivioEGroupListView = (BravivioEGroupListView) getView(R.id.android_base_bravivioGroupView);
        bravivioEGroupListView.setOnBravivioGroupListener(this);
        if (getIntent().getExtras() != null) {
            // setGroupTag is called only when the intent carries the tag key.
            if (getIntent().getExtras().containsKey(AConstant.BravivioChatGroupActivity.EXTRA_TAG.name())) {
                bravivioEGroupListView.setGroupTag(getIntent().getStringExtra(AConstant.BravivioChatGroupActivity.EXTRA_TAG.name()));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_group, menu);
        MenuItem item = menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search);
        SearchView sv = (SearchView) item.getActionView();
        sv.setQueryHint("输入关键字搜索");
        // Lets the expanded search view span the full screen width in pixels.
        sv.setMaxWidth((int) DensityUtils.getWidthInPx());
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                bravivioEGroupListView.searchGroup(query);
                // Returning false from both query callbacks keeps SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                bravivioEGroupListView.searchGroup(newText);
                return false;
            }
        });
        sv.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle("搜索");
                // Opening search runs an empty query before any text is typed.
                bravivioEGroupListView.searchGroup("");
            }
        });

        sv.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                resetTitle();
                // Returning false lets SearchView clear and collapse as usual.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_add) {
            getActivity(BravivioChatGroupCreateActivity.class).startActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onGroupClick(EChatGroupEntity groupEntity) {
        AIntent.startChatGroup(context, groupEntity.getCgroupCode());
        // Returning true marks the group click as handled.
        return true;
    }

    @Override
    public void onOptionsMenuInitDone() {
        super.onOptionsMenuInitDone();
        // The add item is hidden through optionMenu once the base class reports the menu ready.
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.创建群)) {
            optionMenu.findItem(R.id.android_base_add).setVisible(false);
        }
    }
}
