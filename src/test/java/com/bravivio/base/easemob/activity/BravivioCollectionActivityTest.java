/*
 * Tests the collection screen that a web page opens. collect stores a text message on the server
 * for a user, the way the chat screen's save action does, and returns the server's record with its
 * collectionId and time. openCollection reaches the screen through the browser's JavaScript
 * bridge. listed checks the server's first page. One test shows a saved item and deletes it from a
 * long-press pop-up. The other rebinds a recycled row twice before its sender lookup finishes and
 * checks that the row still shows its own sender.
 */
package com.bravivio.base.easemob.activity;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.fengqiao.AppTest;
import com.bravivio.fengqiao.server.ServerRequest;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BravivioCollectionActivityTest extends AppTest {

    /** Saves a text message from zhangsan into the user's collection on the server, as the chat screen's 收藏 does. */
    static JSONObject collect(String userCode, String text) {
        // Uses U002 as the sender, which the screen shows as 张三.
        return collect(userCode, "U002", text);
    }

    static JSONObject collect(String userCode, String from, String text) {
        // The message is addressed to userCode; the sender is then replaced with from, so the
        // saved item names from and not the signed-in account.
        EMMessage message = EMMessage.createTxtSendMessage(text, userCode);
        message.setFrom(from);
        message.setAttribute("action", "text");
        // The message is turned into JSON and then into an EMessageEntity. The attributes,
        // including action=text, are set on the entity from message.ext() so that the text render
        // draws the item.
        EMessageEntity entity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        entity.setExt(message.ext());
        // Only the "data" object of the reply is returned; callers read collectionId from it, and
        // one test also reads collectionDateTime.
        return post("chat/collection/add", "userCode", userCode, "targetUserCode", from,
                "collectionData", JSON.toJSONString(entity)).getJSONObject("data");
    }

    /** Opens the collection screen as a web page does: bravivio.call("collect", "", "[]"). */
    static BravivioCollectionActivity openCollection() {
        AIntent.startBrowser(RuntimeEnvironment.getApplication(), ServerRequest.messageUrl());
        // The browser activity that startBrowser asked for is started here; the next line finds
        // its web view.
        Activity browser = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        BravivioWebView webView = ShareViews.find(browser.getWindow().getDecorView(), BravivioWebView.class);
        ((BravivioBaseJavaScript) shadowOf(webView).getJavascriptInterface(BravivioBaseJavaScript.JS_NAME)).call("collect", "", "[]");
        settle();
        // The collection screen is the activity the browser started in answer to the call.
        return next(browser);
    }

    private static boolean listed(String userCode, int collectionId) {
        // Looks only at page 1 of the list, which is enough for the few items these tests create.
        return post("chat/collection/list", "userCode", userCode, "page", 1).getJSONArray("data").stream()
                .anyMatch(c -> ((JSONObject) c).getIntValue("collectionId") == collectionId);
    }

    @Test
    public void showsSavedItemsAndDeletesOneOnLongPress() {
        signIn("lisi");
        JSONObject saved = collect("U003", "收藏：文一路积水");
        View root = openCollection().getWindow().getDecorView();

        View row = ShareViews.text(root, "收藏：文一路积水");   // drawn by the text message render
        while (row.getId() != R.id.android_base_rootTouch) row = (View) row.getParent();
        assertEquals("张三", ((TextView) row.findViewById(R.id.android_base_tvName)).getText().toString());
        // The row shows the server's collectionDateTime cut down to minutes by formatDateMinute.
        assertEquals(SelfDateTimeUtils.formatDateMinute(saved.getString("collectionDateTime")),
                ((TextView) row.findViewById(R.id.android_base_tvTime)).getText().toString());

        ShareViews.longClick(root, "收藏：文一路积水");
        ShareViews.click(ShareViews.popup(), "删除此收藏");
        settle();
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        // The delete is checked on the server by id, not only on screen.
        assertFalse(listed("U003", saved.getIntValue("collectionId")));
        assertTrue(ShareViews.withText(root, "收藏：文一路积水").isEmpty());
        // With its only item gone, the list is expected to show its empty-state text.
        ShareViews.text(root, "暂无数据");
    }

    @Test
    public void aRowRecycledBeforeItsLookupReturnsKeepsItsOwnUser() {
        signIn("lisi");
        int first = collect("U003", "收藏：甲").getIntValue("collectionId");
        // The second item has U001 as sender, so the two rows need different name lookups.
        int second = collect("U003", "U001", "收藏：乙").getIntValue("collectionId");
        try {
            RecyclerView list = ShareViews.find(openCollection().getWindow().getDecorView(), RecyclerView.class);
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
            TextView name = holder.itemView.findViewById(R.id.android_base_tvName);
            String own = name.getText().toString();
            List<String> shown = new ArrayList<>();
            // Records every text the name view ever shows, so a wrong sender that flashes up and
            // is then replaced still shows in the list.
            name.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
            });
            // scrolled away and back: the row is bound to the other item, then to its own, before either lookup returns
            int position = holder.getAdapterPosition();
            // With the two items, 1 - position is the other row: position 0 binds item 1, and
            // position 1 binds item 0.
            list.getAdapter().bindViewHolder(holder, 1 - position);
            list.getAdapter().bindViewHolder(holder, position);
            settle();
            // The other item's sender is 王管理 if this row's own name is 张三, and 张三 otherwise. It
            // must never have been shown, even for a moment, and the list of shown texts is the
            // failure message.
            assertFalse(shown.toString(), shown.contains(own.equals("张三") ? "王管理" : "张三"));
            assertEquals(own, name.getText().toString());
        } finally {
            // Both items are removed whatever the outcome, so other tests see only their own
            // collections.
            post("chat/collection/delete", "userCode", "U003", "collectionId[0]", first, "collectionId[1]", second);
        }
    }
}
