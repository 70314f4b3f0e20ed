/*
 * Shows a group list in check mode so the user can pick chat groups, optionally with some
 * preselected from a string array of group codes passed in the intent. A search view in the action
 * bar filters the list as text is typed or submitted, and opening it clears the filter. When the
 * confirm item is chosen, the checked groups are read from the list view as a map keyed by code.
 * Their codes, names and image URLs are packed into an intent as three arrays. That intent is
 * posted on the default EventBus and also set as the activity result, then the activity finishes.
 */
package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.views.BravivioEGroupListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BravivioSelectChatGroupActivity extends BravivioBaseSlidingActivity {

    public static String EXTRA_CHECKED = "EXTRA_CHECKED";

    public static String RESULT_CHECKED_GROUP_CODE = "RESULT_CHECKED_GROUP_CODE";

    public static String RESULT_CHECKED_GROUP_NAME = "RESULT_CHECKED_GROUP_NAME";

    public static String RESULT_CHECKED_GROUP_HEAD = "RESULT_CHECKED_GROUP_HEAD";

    private BravivioEGroupListView groupListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_select_chat_group);
        getSupportActionBar().setTitle("选择群组");
        groupListView = (BravivioEGroupListView) getView(R.id.android_base_bravivioGroupView);
        groupListView.setCheckGroup(true);
        // getExtras is null when the launching intent carries no extras, so this check guards the
        // key lookup. Without EXTRA_CHECKED nothing is preselected.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_CHECKED)) {
                String[] checkedCodes = getIntent().getStringArrayExtra(EXTRA_CHECKED);
                groupListView.setDefaultChecked(checkedCodes);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_contact, menu);
        MenuItem item = menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQueryHint("输入关键字搜索");
        // Max width is set to the screen width in pixels so the expanded search view can span the
        // whole bar.
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                groupListView.searchGroup(query);
                // Returning false in both callbacks leaves the search view's default handling in
                // place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                groupListView.searchGroup(newText);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle("搜索");
                // Expanding the search view clears any filter by searching for the empty string.
                groupListView.searchGroup("");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing only restores the title; the list keeps whatever filter the last query
                // applied.
                setTitle("选择群组");
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_ok) {
            Map<String, EChatGroupEntity> checkedGroup = groupListView.getCheckedGroups();
            List<String> groupNames = new ArrayList<String>();
            // Names and image URLs are listed in the map's order, duplicates kept, so they line up
            // with the code array by index.
            List<String> groupHeadImgs = new ArrayList<String>();

            for (EChatGroupEntity eChatGroupEntity : checkedGroup.values()) {
                groupNames.add(eChatGroupEntity.getCgroupName());
                groupHeadImgs.add(eChatGroupEntity.getCgroupImageUrl());
            }
            // With nothing checked, no result is set and nothing is posted. A caller that started
            // this screen for a result then receives RESULT_CANCELED, the default when finish runs
            // without setResult.
            if (checkedGroup.size() != 0) {
                Intent intent = new Intent();
                // Caller extras are copied first, so the action tag and the three result arrays
                // written afterwards take precedence over any caller extra with the same key.
                intent.putExtras(getIntent());
                intent.putExtra("EXTRA_DO_ACTION", BravivioSelectChatGroupActivity.class.getSimpleName());

                intent.putExtra(RESULT_CHECKED_GROUP_CODE, checkedGroup.keySet().toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_GROUP_NAME, groupNames.toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_GROUP_HEAD, groupHeadImgs.toArray(new String[0]));
                EventBus.getDefault().post(intent);
                setResult(RESULT_OK, intent);
            }


            // Runs whether or not anything was checked; the super call below still follows.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
