/*
 * Shows the user's friends in a contact list view, with keyword search and an optional entry for
 * adding a friend. initView turns the letter index on or off from EConfig. onCreateOptionsMenu
 * wires a SearchView: submitting it runs a search, and closing it restores the title and searches
 * with an empty string. Once the options menu is ready, the add item is hidden when the add-friend
 * function is switched off.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.views.BravivioEContactListView;

public class BravivioContactActivity extends BravivioBaseSlidingActivity {

    public static final String EXTRA_CGROUP_CODE = "EXTRA_CGROUP_CODE";

    private BravivioEContactListView contactListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_contact);
        setTitle("我的好友");
        initView();
    }

    public void initView() {
        contactListView = (BravivioEContactListView) getView(R.id.android_base_bravivioContactView);
        contactListView.setLetter(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.好友字母索引));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.android_base_menu_group, menu);
        // The search item's id comes from the base library's R class, not from this module's.
        SearchView searchView = (SearchView) menu.findItem(com.bravivio.android.base.R.id.android_base_contact_search).getActionView();
        searchView.setQueryHint("输入关键字搜索");
        // The maximum width is set to the screen width in pixels, so that the expanded search
        // field can use the whole toolbar.
        searchView.setMaxWidth((int) DensityUtils.getWidthInPx());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                contactListView.searchContact(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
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
                contactListView.searchContact("");
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens the add-contact screen, and the event is still passed on to the base
        // class.
        if (item.getItemId() == R.id.android_base_add) {
            //添加好友
            AIntent.startAddContact(context);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuInitDone() {
        super.onOptionsMenuInitDone();
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.添加好友)) {
            optionMenu.findItem(R.id.android_base_add).setVisible(false);
        }
    }
}
