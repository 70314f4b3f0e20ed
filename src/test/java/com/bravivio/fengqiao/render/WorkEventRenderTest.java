/*
 * Tests the work-event card that a group chat renders from a JSON message with the action
 * chat_action_work_event. card() builds event 12, sends it into W001 and finds the row by the text
 * the renderer assembles: title, summary, first time, source and one star per level. Each test
 * uses its own summary so find() cannot match a card left by another test. Because the care and
 * wait buttons change server state, that state is posted back afterwards.
 */
package com.bravivio.fengqiao.render;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.fengqiao.ChatAppTest;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.activity.MainActivity;
import com.bravivio.fengqiao.server.ServerRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class WorkEventRenderTest extends ChatAppTest {

    private static final String SOURCE = "https://news.example/weibo/12";

    /** A work-event card (event 12 of W001) as the event pages send it into the group. */
    private static View card(Activity chat, String info) {
        JSONObject event = new JSONObject();
        event.put("eventId", 12);
        event.put("eventName", "停电通知");
        event.put("eventInfo", info);
        event.put("eventFirstTime", "2026-12-14 10:30");
        event.put("eventSource", "论坛");
        event.put("eventLevel", 3);
        event.put("eventSourceUrl", SOURCE);
        receive("U001", "W001", true, event.toJSONString(), "action", "chat_action_work_event");
        // eventLevel 3 renders as three stars after the sensitivity label.
        String text = "标题：停电通知\n摘要：" + info + "\n首发时间：2026-12-14 10:30\n首发来源：论坛\n敏感程度：★★★";
        return row(find(list(chat), text));
    }

    @Test
    public void showsTheEventAndOpensItsDetailAndSource() {
        View card = card(openChat("zhangsan", "W001", true), "城西片区计划停电E1");
        card.findViewById(R.id.tvContent).performClick();
        // Tapping the content opens the event's detail page for id 12, and the see-source link
        // opens eventSourceUrl.
        assertEquals(ServerRequest.eventUrl(12), lastUrl());
        card.findViewById(R.id.tvSeeSource).performClick();
        assertEquals(SOURCE, lastUrl());
    }

    @Test
    public void careAndWaitAnswerWithTheServersMessageAndWaitRefreshesTheWorkList() {
        signIn("zhangsan");
        // The main screen is built first so the test can see the work-list refresh that follows a
        // wait.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View card = card(openChat("zhangsan", "W001", true), "城西片区计划停电E2");
        try {
            card.findViewById(R.id.tvCare).performClick();
            settle();
            assertEquals("关注成功！", lastAlert());
            card.findViewById(R.id.tvWait).performClick();
            settle();
            assertEquals("已添加到待办！", lastAlert());
            // Adding the event to the to-do list updates the W001 row's subtitle to one pending
            // event.
            assertEquals("3人  共1条待办事件！", ((TextView) workRow(main, "舆情值班群").findViewById(R.id.tvSubtitle)).getText().toString());
        } finally {
            // These posts run in finally so that event 12's care and wait state for U002 is put
            // back even when an assertion fails.
            post("work/careEvent", "eventId", 12, "userCode", "U002");
            post("work/removeWait", "eventId", 12, "userCode", "U002");
        }
    }

    @Test
    public void roleTwoSeesNeitherCareNorWait() {
        // For the lisi account, the card hides care and wait but keeps the source link.
        View card = card(openChat("lisi", "W001", true), "城西片区计划停电E3");
        assertEquals(View.GONE, card.findViewById(R.id.tvCare).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.tvWait).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvSeeSource).getVisibility());
    }
}
