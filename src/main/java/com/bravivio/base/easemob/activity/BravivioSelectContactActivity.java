/*
 * Shows a contact list in check mode so the user can pick friends. The launching intent can
 * preselect contacts by an array of user codes, pass a group code to the list, and set
 * single-check mode through EXTRA_SINGLE_CHECK. The letter index is turned on only when the 好友字母索引
 * function is enabled in EConfig. Searching runs only on submit, and closing the search view
 * restores the title and clears the filter. On confirm, the checked contacts are packed into an
 * intent as arrays of codes, mark names and head URLs, plus a JSON array of the entities. That
 * intent is set as the result and posted on the default EventBus, and the activity finishes.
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
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.views.BravivioEContactListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BravivioSelectContactActivity extends BravivioBaseSlidingActivity {
    public static String EXTRA_CHECKED = "EXTRA_CHECKED";
    public static String EXTRA_SINGLE_CHECK = "EXTRA_SINGLE_CHECK";

    public static final String EXTRA_CGROUP_CODE = "EXTRA_CGROUP_CODE";

    public static String RESULT_CHECKED_USER_CODE = "RESULT_CHECKED_USER_CODE";

    public static String RESULT_CHECKED_USER_NAME = "RESULT_CHECKED_USER_NAME";

    public static String RESULT_CHECKED_USER_HEAD = "RESULT_CHECKED_USER_HEAD";

    public static String RESULT_CHECKED_USER = "RESULT_CHECKED_USER";

    private BravivioEContactListView contactListView;

    /**
     * Stays false unless the launching intent has extras, and even then it is read with a false
     * default.
     */
    private boolean isSingleCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_select_contact);
        setTitle("选择好友");
        contactListView = (BravivioEContactListView) getView(R.id.android_base_bravivioContactView);
        contactListView.setCheckUser(true);

        contactListView.setLetter(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.好友字母索引));
        if (getIntent().getExtras() != null) {
            // getExtras is null when no extras were sent, which skips preselection, group
            // filtering and the single-check setting altogether.
            if (getIntent().getExtras().containsKey(EXTRA_CHECKED)) {
                String[] checkedCodes = getIntent().getStringArrayExtra(EXTRA_CHECKED);
                contactListView.setDefaultChecked(checkedCodes);
            }

            // Without EXTRA_CGROUP_CODE, no group code is passed to the list view.
            if (getIntent().getExtras().containsKey(EXTRA_CGROUP_CODE)) {
                String cgroupCode = getIntent().getStringExtra(EXTRA_CGROUP_CODE);
                contactListView.setCgroupCode(cgroupCode);
            }
            // getBooleanExtra returns false when the key is absent, so single-check mode is still
            // set explicitly on the list view.
            isSingleCheck = getIntent().getBooleanExtra(EXTRA_SINGLE_CHECK, false);

            contactListView.setSingleCheck(isSingleCheck);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_contact, menu);
        MenuItem item = menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQueryHint("输入关键字搜索");
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                contactListView.searchContact(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not filter; the list updates only on submit, or when the search view
                // closes.
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle("搜索");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                resetTitle();
                // Searching for the empty string on close clears the filter left by the last
                // submitted query.
                contactListView.searchContact("");
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.android_base_ok) {
            Map<String, EContactEntity> checkedUsers = contactListView.getCheckedUsers();
            List<String> userNames = new ArrayList<String>();
            // Mark names and head URLs are listed in the map's order, duplicates kept, so they
            // line up with the code array by index.
            List<String> userHeadImgs = new ArrayList<String>();

            for (EContactEntity eContactEntity : checkedUsers.values()) {
                userNames.add(eContactEntity.getMarkName());
                // getsUser is dereferenced directly, so every checked contact must carry a user
                // object or this loop throws NullPointerException.
                userHeadImgs.add(eContactEntity.getsUser().getUserHeadImgUrl());
            }
            // With nothing checked, no result is set and nothing is posted, so a caller waiting
            // for a result receives RESULT_CANCELED.
            if (checkedUsers.size() != 0) {
                Intent intent = new Intent();
                // The action tag is written before the caller's extras are copied, so a caller
                // extra with this key would replace it. The result keys are written after the copy
                // and take precedence.
                intent.putExtra("EXTRA_DO_ACTION", BravivioSelectContactActivity.class.getSimpleName());
                intent.putExtras(getIntent());

                intent.putExtra(RESULT_CHECKED_USER_CODE, checkedUsers.keySet().toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_USER_NAME, userNames.toArray(new String[0]));
                intent.putExtra(RESULT_CHECKED_USER_HEAD, userHeadImgs.toArray(new String[0]));
                // Gson serialises the map's values collection as a JSON array of the contact
                // entities, giving receivers the full objects beside the three string arrays.
                intent.putExtra(RESULT_CHECKED_USER, new Gson().toJson(checkedUsers.values()));

                setResult(RESULT_OK, intent);
                EventBus.getDefault().post(intent);
            }


            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
