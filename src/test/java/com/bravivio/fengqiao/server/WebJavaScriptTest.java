/*
 * Calls each JavaScript bridge method from a page in the browser screen, the way the page's script
 * would, using PageTest helpers. call() returns the synchronous answer, such as "true, 2": a
 * success flag, a comma, then a JSON value. A null answer means nothing was answered yet. answer()
 * reads an answer delivered to the page later, after asynchronous work and a settle. Tests that
 * change server state undo it in finally. Location tests install the CityGeocoder shadow together
 * with a GPS fix.
 */
package com.bravivio.fengqiao.server;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.activity.BravivioCollectionActivity;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.map.activity.BravivioMapSelAddressActivity;
import com.bravivio.base.map.activity.BravivioMapShowAddressActivity;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.PageTest;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.activity.BrowserActivity;
import com.bravivio.fengqiao.activity.ChatActivity;
import com.bravivio.fengqiao.activity.LoginActivity;
import com.bravivio.fengqiao.activity.MainActivity;
import com.bravivio.fengqiao.entity.UserEntity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every bridge method, called through BravivioBaseJavaScript's entry from a page in the browser screen as the page's
 * script calls it.
 */
public class WebJavaScriptTest extends PageTest {

    /**
     * Path prefix of the group endpoints that post() uses to set and clear mute.
     */
    private static final String G = "mobile/easemob/chat/group/";
    /**
     * The Robolectric application serves as the context, and next(app) reads activities started
     * from it rather than from a screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getUserIdAndGetUserCodeAnswerTheSignedInUser() {
        signIn("zhangsan");
        BrowserActivity page = open(ServerRequest.editInfoUrl());
        // zhangsan's user id is 2. With no saved user, getUserId answers -1 while still reporting
        // success.
        assertEquals("true, 2", call(page, "getUserId"));
        assertEquals("true, \"U002\"", call(page, "getUserCode"));
        FQApplication.setUser(null);
        assertEquals("true, -1", call(page, "getUserId"));
    }

    @Test
    public void chatOpensTheSingleOrTheGroupChat() {
        signIn("admin");
        BrowserActivity page = open(ServerRequest.userUrl("U002"));
        // Chat type "0" opens a single chat titled with the peer's name; "1" opens a group chat
        // titled with the group's name.
        call(page, "chat", "U002", "0");
        ChatActivity single = next(page);
        assertEquals("U002", single.getIntent().getStringExtra(ChatActivity.EXTRA_CONVERSATION_ID));
        assertEquals(0, single.getIntent().getIntExtra(ChatActivity.EXTRA_CHAT_TYPE, -1));
        assertTrue(single.getTitle().toString().contains("张三"));
        call(page, "chat", "W001", "1");
        ChatActivity group = next(page);
        assertEquals(1, group.getIntent().getIntExtra(ChatActivity.EXTRA_CHAT_TYPE, -1));
        assertTrue(group.getTitle().toString().contains("舆情值班群"));
    }

    @Test
    public void chatConfigSetsTopAndMuteThatGetChatConfigAnswersAndClearsAfterAsking() {
        signIn("admin");
        // A received message gives the clear step below something to remove.
        receive("U003", "U001", EMMessage.ChatType.Chat, "在吗");
        BrowserActivity page = open(ServerRequest.chatSingleUrl("U003"));
        call(page, "chatConfig", "U003", "top", "true");
        call(page, "chatConfig", "U003", "mute", "true");
        assertEquals("true, true", call(page, "getChatConfig", "U003", "top"));
        assertEquals("true, true", call(page, "getChatConfig", "U003", "mute"));
        call(page, "chatConfig", "U003", "top", "false");
        call(page, "chatConfig", "U003", "mute", "false");
        assertEquals("true, false", call(page, "getChatConfig", "U003", "top"));
        assertEquals("true, false", call(page, "getChatConfig", "U003", "mute"));
        // An unknown config key produces no answer at all.
        assertNull(call(page, "getChatConfig", "U003", "other"));

        // clear only asks at this point; the message stays until the confirm button is pressed.
        call(page, "chatConfig", "U003", "clear", "");
        assertEquals("在吗", ((EMTextMessageBody) EMClient.getInstance().chatManager().getConversation("U003").getLastMessage().getBody()).getMessage());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("将清除与该联系人的聊天记录！", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the deletion and the toast that the confirm click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(EMClient.getInstance().chatManager().getConversation("U003").getLastMessage());
        assertEquals("清理成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshMuteSendsACmdToTheGroupWhoseOpenChatRechecksMute() {
        signIn("zhangsan");
        // The chat is started from the application context, so it is read back with next(app).
        AIntent.startChatGroup(app, "W002");
        ChatActivity chat = next(app);
        TextView input = chat.findViewById(R.id.etContent);
        assertTrue(input.isEnabled());
        final List<EMMessage> sent = new ArrayList<>();
        // Records every message the IM layer reports as sent, so the command sent by the bridge
        // can be checked.
        BravivioMessageCallBack onSent = new BravivioMessageCallBack() {
            @Override
            public void onSuccess(EMMessage message) {
                sent.add(message);
            }
        };
        EConfig.addMessageCallBack(onSent);
        // The server mutes U002 in W002 before the page asks the group to refresh.
        assertTrue(post(G + "addMute", "userCode", "U001", "cgroupCode", "W002", "cgroupMembers[0]", "U002").getBooleanValue("success"));
        try {
            BrowserActivity page = open(ServerRequest.groupDetailsUrl("W002"));
            call(page, "refreshMute", "W002");
            settle();
            assertEquals(1, sent.size());
            assertEquals(EMMessage.Type.CMD, sent.get(0).getType());
            assertEquals("W002", sent.get(0).getTo());
            assertEquals("RefreshMute", ((EMCmdMessageBody) sent.get(0).getBody()).action());

            EMMessage cmd = EMMessage.createReceiveMessage(EMMessage.Type.CMD); // the IM server hands it to the members
            cmd.addBody(new EMCmdMessageBody("RefreshMute"));
            cmd.setFrom("U001");
            cmd.setTo("W002");
            cmd.setChatType(EMMessage.ChatType.GroupChat);
            EMClient.getInstance().chatManager().receiveMessage(cmd);
            settle();
            // On the command, the open chat checks mute again and disables input, showing the
            // muted text.
            assertFalse(input.isEnabled());
            assertEquals("您已被禁言", ((TextView) chat.findViewById(R.id.android_base_mute_text)).getText().toString());
        } finally {
            EConfig.removeMessageCallBack(onSent);
            // The group is unmuted even on failure, so later tests find W002 unmuted.
            post(G + "removeMute", "userCode", "U001", "cgroupCode", "W002", "cgroupMembers[0]", "U002");
        }
    }

    @Test
    public void collectOpensTheCollectionScreenAndJumpUrlOpensThePage() {
        signIn("admin");
        BrowserActivity page = open(ServerRequest.editInfoUrl());
        call(page, "collect");
        assertEquals(BravivioCollectionActivity.class, next(page).getClass());
        call(page, "jumpUrl", ServerRequest.eventUrl(11));
        BrowserActivity event = next(page);
        assertEquals(ServerRequest.eventUrl(11), shadowOf(webView(event)).getLastLoadedUrl());
        assertEquals("事件详情", showPage(event));
    }

    @Test
    public void loginFromTheResetPageSignsInOnTheLoginScreenWithThePageAccount() {
        FQApplication.setUser(null);
        LoginActivity login = start(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.tvReset).performClick();
        BrowserActivity page = next(login);
        // login on a browser page finishes that page and signs in on the login screen beneath it.
        // That screen then opens main and finishes.
        call(page, "login", "lisi", "123456");
        assertTrue(page.isFinishing());
        settle();
        assertEquals("U003", FQApplication.getLoginUser().getUserCode());
        assertEquals(MainActivity.class, next(login).getClass());
        assertTrue(login.isFinishing());
    }

    @Test
    public void logoutAsksThenSignsOutToTheLoginScreen() {
        signIn("admin");
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.llUserInfo).performClick();
        BrowserActivity page = next(main);
        // The confirmation comes first, and main stays open until the user confirms.
        call(page, "logout");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出当前登录吗？", shadowOf(confirm).getMessage().toString());
        assertFalse(main.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
        assertNull(FQApplication.getLoginUser());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, next(main).getClass());
    }

    @Test
    public void checkVersionRunsTheCheckAsTheDrawerItemDoes() {
        signIn("admin");
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.llAbout).performClick();
        BrowserActivity page = next(main);
        // Resetting the toasts ensures the asserted toast came from this call.
        ShadowToast.reset();
        call(page, "checkVersion");
        settle();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postEventRefreshUserReloadsTheDrawerUser() {
        UserEntity user = signIn("admin");
        MainActivity main = start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.llUserInfo).performClick();
        BrowserActivity page = next(main);
        // The saved user is made stale; refreshUser makes main reload user info, which restores
        // the current nickname.
        user.setUserNickName("旧昵称");
        FQApplication.setUser(user);
        // postEvent answers with the event name it received.
        assertEquals("true, \"refreshUser\"", call(page, "postEvent", "refreshUser"));
        settle();
        assertEquals("王管理", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void getLocationAnswersThePositionAndItsAddress() {
        fix();
        BrowserActivity page = open(ServerRequest.sendEventUrl("W001"));
        // The address is looked up off the main thread: its answer may come during the call or in the settle after it
        String answer = call(page, "getLocation");
        // The settle lets the background address lookup deliver its answer.
        settle();
        if (answer == null) answer = answer(page);
        // Drops the "true, " prefix so the rest can be parsed as a JSON object.
        JSONObject location = JSON.parseObject(answer.substring("true, ".length()));
        // Latitude and longitude come from fix(). Province, city and area come from CityGeocoder's
        // admin area, locality and sub-locality.
        assertEquals(30.2741, location.getDoubleValue("latitude"), 1e-6);
        assertEquals(120.1551, location.getDoubleValue("longitude"), 1e-6);
        assertEquals("浙江省杭州市西湖区文三路1号", location.getString("address"));
        assertEquals("浙江省", location.getString("province"));
        assertEquals("杭州市", location.getString("city"));
        assertEquals("西湖区", location.getString("area"));
    }

    @Test
    public void getLocationWithoutAFixToastsTheFailureAndDoesNotAnswer() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled there is no fix, so the bridge toasts the failure and never
        // answers the page.
        for (String provider : manager.getAllProviders()) shadowOf(manager).setProviderEnabled(provider, false);
        BrowserActivity page = open(ServerRequest.sendEventUrl("W001"));
        call(page, "getLocation");
        settle();
        assertNull(answer(page));
        assertEquals("定位失败：没有开启的定位服务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showMapShowsTheAddressAndPosition() {
        BrowserActivity page = open(ServerRequest.eventUrl(11));
        // The arguments are address, longitude and latitude, in that order. The map shows latitude
        // first with six decimals.
        call(page, "showMap", "文一路", "120.1300", "30.2592");
        BravivioMapShowAddressActivity map = next(page);
        assertEquals("文一路", ((TextView) map.findViewById(R.id.android_base_map_tvAddress)).getText().toString());
        assertEquals("30.259200, 120.130000", ((TextView) map.findViewById(R.id.android_base_map_tvLatLng)).getText().toString());
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void selectMapHandsTheConfirmedLocationToThePage() {
        // fix() gives the picker a starting position, and CityGeocoder supplies that position's
        // address.
        fix();
        BrowserActivity page = open(ServerRequest.sendEventUrl("W001"));
        call(page, "selectMap");
        BravivioMapSelAddressActivity map = next(page);
        assertEquals("浙江省杭州市西湖区文三路1号", ((TextView) map.findViewById(R.id.android_base_map_tvAddress)).getText().toString());
        map.findViewById(R.id.android_base_map_btnConfirm).performClick();
        assertTrue(map.isFinishing());
        // Confirming finishes the map screen and hands the location back to the page as a JSON
        // answer.
        JSONObject location = JSON.parseObject(answer(page).substring("true, ".length()));
        assertEquals("浙江省杭州市西湖区文三路1号", location.getString("address"));
        assertEquals("西湖区", location.getString("area"));
        assertEquals(30.2741, location.getDoubleValue("latitude"), 1e-6);
    }

    @Test
    public void openFileShowsImagesAndVideosInTheImageScreen() {
        BrowserActivity page = open(ServerRequest.eventUrl(11));
        // Both the .jpg and the .mp4 open the image screen with a single path and name, with no
        // download.
        for (String name : new String[]{"现场.jpg", "现场.mp4"}) {
            String url = ServerRequest.mainUrl + "files/" + name;
            call(page, "openFile", url, name);
            BravivioShowImageActivity show = next(page);
            assertArrayEquals(new String[]{url}, show.getIntent().getStringArrayExtra(BravivioShowImageActivity.EXTRA_IMAGES_PATH));
            assertArrayEquals(new String[]{name}, show.getIntent().getStringArrayExtra(BravivioShowImageActivity.EXTRA_FILE_NAME));
        }
    }

    @Test
    public void openFileDownloadsAnotherFileWithProgressAndOpensIt() throws Exception {
        // 100000 bytes whose values cycle through i cast to byte, so any truncated or reordered
        // download fails the byte comparison.
        byte[] bytes = new byte[100000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        String url = upload("周报.doc", bytes);
        BrowserActivity page = open(ServerRequest.eventUrl(11));
        // The file name is URL-encoded (URLEncoder turns the space into '+') and saved decoded, as
        // the later path check shows. send() is used because the download finishes asynchronously.
        send(page, "openFile", url, URLEncoder.encode("周报 第1期.doc", "utf-8"));
        // The first main-thread task shows the progress dialog.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog progress = ShadowDialog.getLatestDialog();
        List<String> messages = new ArrayList<>(); // what the dialog shows after each step on the main thread
        // The download posts progress to the main looper from another thread. The loop runs one
        // task at a time and records the dialog text after each. When the looper is idle it sleeps
        // 20 ms, for at most 300 rounds, until the dialog closes.
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                messages.add(shadowOf((AlertDialog) progress).getMessage().toString());
            }
        }
        assertFalse(progress.isShowing());
        // At least one recorded message shows a percentage from 1 to 99, which proves progress
        // appeared between the start and the end.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.matches("文件打开中：[1-9]\\d?%")));
        // The file is saved under Bravivio/Files in external storage with its decoded name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Bravivio/Files/周报 第1期.doc");
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("周报 第1期.doc", open.getData().getLastPathSegment());
    }

    @Test
    public void openFileRefusesANameThatEscapesTheDownloadFolder() {
        BrowserActivity page = open(ServerRequest.eventUrl(11));
        // Decoded, the name is ../../escape.txt. The bridge answers false with an invalid-name
        // message before any dialog or file appears.
        String answer = call(page, "openFile", ServerRequest.mainUrl + "files/x.txt", "..%2F..%2Fescape.txt");
        assertTrue(answer, answer.startsWith("false, \"Invalid file name"));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.txt").exists());
    }

    @Test
    public void aPickedFileUploadsAndThePageGetsTheServerAnswer() throws Exception {
        BrowserActivity page = open(ServerRequest.editInfoUrl());
        File file = new File(app.getCacheDir(), "head.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        // The answer carries the picked file's name, its size of 4 bytes and a URL under the
        // server's files path.
        JSONObject answer = JSON.parseObject(pickFile(page, Uri.fromFile(file)).substring("true, ".length()));
        assertEquals("head.png", answer.getString("fileName"));
        assertEquals(4, answer.getIntValue("fileSize"));
        assertTrue(answer.getString("url").startsWith(ServerRequest.mainUrl + "files/"));
    }

    @Test
    public void aPickedFileThatIsMissingAlerts() {
        BrowserActivity page = open(ServerRequest.editInfoUrl());
        // A file that is missing when picked gives the page no answer and shows an alert instead.
        assertNull(pickFile(page, Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        assertEquals("文件不存在！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void selectGroupUsersHandsTheMembersToTheOpenChatsEditBar() {
        signIn("admin");
        AIntent.startChatGroup(app, "W001");
        ChatActivity chat = next(app);
        TextView input = chat.findViewById(R.id.etContent);
        // Typing @ at the end of the input opens the group-user picker page for W001.
        input.setText("请看@");
        BrowserActivity picker = next(app);
        assertEquals(ServerRequest.selectGroupUser("W001"), shadowOf(webView(picker)).getLastLoadedUrl());
        call(picker, "selectGroupUsers", "张三,李四", "U002,U003");
        // The first name fills the typed @, each later name gets its own @, and every name is
        // followed by a space.
        assertEquals("请看@张三 @李四 ", input.getText().toString());
    }

    /** The device has a GPS fix at 30.2741, 120.1551 (its address: CityGeocoder). */
    private void fix() {
        // Both location permissions are granted so the bridge may read the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.2741);
        location.setLongitude(120.1551);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The page's &lt;input type="file"&gt; asks for a file; the system picker answers uri; returns the page's answer. */
    private static String pickFile(BrowserActivity page, Uri uri) {
        // Calls the chrome client's file chooser as the page's file input would. The value
        // callback is ignored because the answer reaches the page through the bridge.
        shadowOf(webView(page)).getWebChromeClient().onShowFileChooser(webView(page), value -> { }, null);
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers the uri as the picker's OK result; the settle lets the upload finish before
        // answer() is read.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        return answer(page);
    }

    private static void receive(String from, String to, EMMessage.ChatType type, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setTo(to);
        message.setChatType(type);
        message.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().receiveMessage(message);
    }

    /** Puts a file on the server stand-in (its upload), returns its address. */
    private static String upload(String name, byte[] bytes) throws Exception {
        // Builds a multipart form with one "file" part carrying the bytes. The answer's data.url
        // is the address of the stored file.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build();
        // Uses a ten-second read timeout so a larger upload is not cut off mid-answer.
        String answer = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().url(ServerRequest.mainUrl + "upload").post(body).build()).execute().body().string();
        return JSON.parseObject(answer).getJSONObject("data").getString("url");
    }

    /** The device's geocoder: every position is a street in Hangzhou. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {

        /**
         * Reporting the geocoder as present lets address lookups run under this shadow.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the position and maxResults and always returns the same single address, so tests
         * can compare fixed province, city and area values.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "浙江省杭州市西湖区文三路1号");
            address.setAdminArea("浙江省");
            address.setLocality("杭州市");
            address.setSubLocality("西湖区");
            return Collections.singletonList(address);
        }
    }
}
