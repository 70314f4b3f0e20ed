/*
 * Each test opens group W001 as admin in @Before, then either drives the chat's add panel or
 * delivers a message from U002. The pickers and the camera that the panel starts are answered
 * through Robolectric shadows. Checks read the newest message (index 0 of the list data) and the
 * first row's views. assertStoredAndMirrored fetches the uploaded file over HTTP and looks it up
 * among the work group's files. Further tests cover stickers taken from forwarded images, the
 * order of same-time images in the viewer, and the voice playback queue.
 */
package com.bravivio.fengqiao.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.render.BravivioImageMessageRender;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.bravivio.fengqiao.ChatAppTest;
import com.bravivio.fengqiao.server.ServerRequest;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Image, video and file messages in a group chat: the "+" panel's actions, the screens they start, the message
 * sent (its file uploaded to the IM file store and mirrored to the work group's files), and a tap on the bubble.
 */
public class ChatMediaTest extends ChatAppTest {

    /**
     * Both fields are reset before every test; chat is the admin's W001 screen that every helper
     * reads from.
     */
    private Application app;
    private ChatActivity chat;

    @Before
    public void openGroupChat() {
        app = RuntimeEnvironment.getApplication();
        chat = openChat("admin", "W001", true);
    }

    @Test
    public void albumImageIsSentAndShownOnTap() throws Exception {
        View panel = openPanel();
        // 只有打开的功能：相册、视频、文件（及管理员的发布事件），没有位置、红包、通话、名片、收藏
        assertNotNull(panel.findViewById(R.id.android_base_action_file));
        // Each action outside the enabled set must have no view in the panel at all.
        for (int closed : new int[]{R.id.android_base_action_location, R.id.android_base_action_red,
                R.id.android_base_action_call, R.id.android_base_action_user_card, R.id.android_base_action_collection}) {
            assertNull(panel.findViewById(closed));
        }
        panel.findViewById(R.id.android_base_action_album).performClick();
        // The album tap starts a picker screen, which in turn asks for content with GET_CONTENT;
        // the result goes to that screen, not to the chat.
        Activity album = start(shadowOf(app).getNextStartedActivity());
        Intent picker = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The file's name and bytes are checked again on the server afterwards, so both must
        // survive the upload.
        File photo = write(new File(app.getCacheDir(), "harbour-view.png"), "PNG-bytes");
        shadowOf(album).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();

        EMMessage sent = newest();
        assertEquals(EMMessage.Type.IMAGE, sent.getType());
        assertEquals(EMMessage.Status.SUCCESS, sent.getStatus());
        // The image must be uploaded and listed in W001's files under its original name.
        assertStoredAndMirrored(sent, "harbour-view.png", "PNG-bytes");

        // Tapping the image opens the viewer on the local file's path, and the viewer must stay
        // open.
        row().findViewById(R.id.android_base_tvMessageImage).performClick();
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(BravivioShowImageActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(photo.getPath(), show.getStringExtra(BravivioShowImageActivity.EXTRA_FIRST_PATH));
        assertFalse(start(show).isFinishing());
    }

    @Test
    public void recordedVideoIsSentAndShownOnTap() throws Exception {
        // Camera permission is granted before the tap, so the recorder goes on to the capture
        // intent checked below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openPanel().findViewById(R.id.android_base_action_video).performClick();
        Intent record = shadowOf(app).getNextStartedActivity();
        Activity recorder = start(record);
        ShadowActivity.IntentForResult camera = shadowOf(recorder).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // 相机把 3 秒的视频写到要求的位置
        String path = record.getStringExtra(AConstant.BravivioRecordVideoActivity.EXTRA_RECORD_VIDEO_PATH.name());
        write(new File(path), "MP4-bytes");
        // The shadow retriever reports a duration of 3000 ms and an 8x8 frame at time 0 for the
        // recorded path. The body stores seconds, so 3000 ms gives 3, and the frame becomes the
        // local thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // RESULT_OK with no data: the recorder must read the video from the path it gave the
        // camera.
        shadowOf(recorder).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();

        EMMessage sent = newest();
        EMVideoMessageBody body = (EMVideoMessageBody) sent.getBody();
        assertEquals(3, body.getDuration());
        assertTrue(new File(body.getLocalThumb()).isFile());
        // The thumbnail is uploaded too, and its URL lies under the same files/ store.
        assertTrue(body.getThumbnailUrl().startsWith(ServerRequest.mainUrl + "files/"));
        assertStoredAndMirrored(sent, new File(path).getName(), "MP4-bytes");

        row().findViewById(R.id.android_base_tvMessageImage).performClick();
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(BravivioShowImageActivity.class.getName(), show.getComponent().getClassName());
        // Tapping a video also opens the image viewer, on the video's own path.
        assertEquals(path, show.getStringExtra(BravivioShowImageActivity.EXTRA_FIRST_PATH));
    }

    @Test
    public void pickedFileIsSentAndAReceivedOneIsDownloadedAndOpenedOnTap() throws Exception {
        openPanel().findViewById(R.id.android_base_action_file).performClick();
        // The file action asks for content directly from the chat screen, unlike the album's
        // separate picker.
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File minutes = write(new File(app.getCacheDir(), "minutes-0412.txt"), "会议纪要");
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(minutes)));
        settle();
        EMMessage sent = newest();
        assertEquals(EMMessage.Type.FILE, sent.getType());
        assertStoredAndMirrored(sent, "minutes-0412.txt", "会议纪要");

        // 张三把同一文件转回群里：本机只有它在服务器上的地址
        EMMessage back = receiveFile("minutes-0412.txt", ((EMFileMessageBody) sent.getBody()).getRemoteUrl());
        // The returned message is the list's newest, and its size label says the file has not been
        // downloaded yet.
        assertEquals(back.getMsgId(), newest().getMsgId());
        assertEquals("文件未下载", ((TextView) row().findViewById(R.id.tvFileSize)).getText().toString());
        // Tapping the file row downloads the file and then starts an ACTION_VIEW intent; the
        // downloaded bytes must equal the uploaded text.
        row().findViewById(R.id.llTop).performClick();
        settle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File downloaded = new File(((EMFileMessageBody) back.getBody()).getLocalUrl());
        assertArrayEquals("会议纪要".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void twoReceivedFilesOfOneNameKeepTheirOwnContent() throws Exception {
        // Two files with the same name are uploaded separately, and each is downloaded by tapping
        // its row while it is the newest.
        EMMessage draft = receiveFile("report.txt", upload("report.txt", "first draft"));
        row().findViewById(R.id.llTop).performClick();
        settle();
        EMMessage copy = receiveFile("report.txt", upload("report.txt", "final copy"));
        row().findViewById(R.id.llTop).performClick();
        settle();
        // Each message's local copy keeps its own bytes, so the second download did not overwrite
        // the first.
        assertEquals("first draft", new String(Files.readAllBytes(new File(((EMFileMessageBody) draft.getBody()).getLocalUrl()).toPath())));
        assertEquals("final copy", new String(Files.readAllBytes(new File(((EMFileMessageBody) copy.getBody()).getLocalUrl()).toPath())));
    }

    @Test
    public void aForwardedImageIsAddedAsASticker() {
        // Enables the collected-sticker function before the forwarded image arrives.
        openFunction(EConstant.ChatFunctionEnum.收藏表情);
        // 转发来的图片是一条文字消息，正文是原图片消息
        EMMessage image = EMMessage.createImageSendMessage("/storage/zhangsan/smile.png", false, "W001");
        String url = ServerRequest.mainUrl + "files/smile.png";
        ((EMImageMessageBody) image.getBody()).setRemoteUrl(url);
        // The image message is serialized to JSON and delivered from U002 with the action image,
        // so the row renders it as an image.
        receive("U002", "W001", true, JSON.toJSONString(image), "action", "image");
        row().findViewById(R.id.android_base_tvMessageImage).performLongClick();
        ((View) find(shadowOf(app).getLatestPopupWindow().getContentView(), "添加为表情").getParent()).performClick();
        // The CollectFace sticker set must now hold the image's remote URL.
        assertTrue(BravivioFaceView.getFace(app, "CollectFace").getFaceItems().contains(url));
    }

    @Test
    public void theViewerSortsImagesOfTheSameTime() {
        // 32 张图片，时间只有两个（同一时刻发出的几张）
        List<EMMessage> images = new ArrayList<>();
        // The pattern has 16 zeros and 16 ones; each becomes a time of the base plus 0 or 1000 ms.
        for (char moment : "01010100101011010101101010010101".toCharArray()) {
            EMMessage image = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
            image.setMsgTime(1700000000000L + (moment - '0') * 1000);
            images.add(image);
        }
        // After sorting by time, indexes 0–15 must hold the earlier time and 16–31 the later, so
        // the boundary falls between 15 and 16.
        new BravivioImageMessageRender().sortMessage(images);
        assertEquals(1700000000000L, images.get(15).getMsgTime());
        assertEquals(1700000001000L, images.get(16).getMsgTime());
    }

    @Test
    public void aVoiceTappedWhileAnotherPlaysIsNotCutOffByTheQueue() throws Exception {
        // 张三发来三段未听的语音 3"、7"、5"：听着 3" 时点 5"，3" 之后排队的 7" 不该接着播放
        receiveVoice(3);
        receiveVoice(7);
        EMMessage tapped = receiveVoice(5);
        // Tapping the 3" voice starts it, and idling the main looper lets playback begin.
        row(find(list(chat), "3\"")).findViewById(R.id.android_base_flVoice).performClick();
        ShadowLooper.idleMainLooper();
        // The 5" voice is tapped while 3" plays. One second later, still within the 3", the player
        // must be on the 5" file.
        row(find(list(chat), "5\"")).findViewById(R.id.android_base_flVoice).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DataSource.toDataSource(((EMVoiceMessageBody) tapped.getBody()).getLocalUrl()),
                shadowOf(MediaUtils.getMediaPlayer()).getDataSource());
    }

    @Test
    public void aCollectedVoiceHeardOnTheCollectionScreenLeavesTheChatsQueueAlone() throws Exception {
        // 群里两段未听的语音，其中 3" 的那段也在收藏里：在收藏页把它听完
        EMMessage voice = receiveVoice(3);
        EMMessage next = receiveVoice(4);
        // The collection entry is built from the voice's JSON with its ext copied over, and added
        // on the server for U001. Its id is kept so the finally block can delete it.
        EMessageEntity entity = EMessageEntity.objectFromData(JSON.toJSONString(voice));
        entity.setExt(voice.ext());
        int saved = post("chat/collection/add", "userCode", "U001", "targetUserCode", "U002", "collectionData", JSON.toJSONString(entity))
                .getJSONObject("data").getIntValue("collectionId");
        try {
            AIntent.startCollection(app);
            Activity collection = start(lastStarted());
            row(find(collection.getWindow().getDecorView(), "3\"")).findViewById(R.id.android_base_flVoice).performClick();
            // Four seconds outlast the 3" voice, so its playback has finished.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            // After that no player remains, and the chat's next unheard voice is not flagged
            // doPlay, so finishing on the collection screen did not start the chat's queue.
            assertNull(MediaUtils.getMediaPlayer());
            assertFalse(ARecord.get(next.getMsgId()).getBoolean("doPlay", false));
        } finally {
            post("chat/collection/delete", "userCode", "U001", "collectionId[0]", saved);
        }
    }

    /** A file message from 张三 whose file is only on the server, at url. */
    private static EMMessage receiveFile(String name, String url) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.FILE);
        // The body comes from a send message for a local-looking path and is then pointed at url,
        // so only the remote copy exists.
        message.addBody(EMMessage.createFileSendMessage("/storage/zhangsan/" + name, "W001").getBody());
        ((EMFileMessageBody) message.getBody()).setRemoteUrl(url);
        // Delivered from U002 to group W001 with the file action.
        return deliver(message, "U002", "W001", true, "action", "file");
    }

    /** A voice message from 张三 of this length, its recording here and playable. */
    private EMMessage receiveVoice(int seconds) throws Exception {
        // The recording is written to the cache and registered with the shadow player at
        // seconds*1000 ms, so it can play out; 3 gives 3000 ms.
        File voice = write(new File(app.getCacheDir(), "voice-" + seconds + ".amr"), "#!AMR voice");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.VOICE);
        message.addBody(new EMVoiceMessageBody(new EMAVoiceMessageBody(voice.getPath(), seconds)));
        return deliver(message, "U002", "W001", true, "action", "voice");
    }

    /** Puts a file in the IM file store and returns its URL. */
    private static String upload(String name, String content) throws Exception {
        // Multipart POST of the text, as form field file, to the server's upload endpoint; the URL
        // comes from data.url in the JSON answer.
        okhttp3.MultipartBody form = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", name, okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), content)).build();
        String answer = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(ServerRequest.mainUrl + "upload").post(form).build())
                .execute().body().string();
        return JSON.parseObject(answer).getJSONObject("data").getString("url");
    }

    /** The file's copy in the IM file store (the message's remote URL) and its row in the work group's files. */
    private void assertStoredAndMirrored(EMMessage sent, String fileName, String content) throws Exception {
        String url = ((EMFileMessageBody) sent.getBody()).getRemoteUrl();
        // The remote URL must lie under files/, and fetching it must return exactly the content
        // that was written.
        assertTrue(url, url.startsWith(ServerRequest.mainUrl + "files/"));
        assertEquals(content, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build())
                .execute().body().string());
        JSONObject mirrored = null;
        // Scans the work group's files for a row whose fileUrl matches; if several match, the last
        // one wins.
        for (Object row : post("work/files", "benchCode", "W001").getJSONArray("data")) {
            if (url.equals(((JSONObject) row).getString("fileUrl"))) mirrored = (JSONObject) row;
        }
        assertNotNull("work/addFile " + url, mirrored);
        // The mirrored row carries the original file name and the sender, U001.
        assertEquals(fileName, mirrored.getString("fileName"));
        assertEquals("U001", mirrored.getString("userCode"));
    }

    private View openPanel() {
        // Opens the add panel and returns its action grid once the looper settles.
        chat.findViewById(R.id.android_base_imgAdd).performClick();
        settle();
        return chat.findViewById(R.id.android_base_bravivioGridPagerLayout);
    }

    private EMMessage newest() {
        // Index 0 of the list data is the newest message.
        return (EMMessage) list(chat).getRecyclerView().getData().get(0);
    }

    private View row() {
        // findViewHolderForAdapterPosition returns null for an unbound position, so callers use
        // this right after the list settles.
        return list(chat).getRecyclerView().getSuperRecyclerView().findViewHolderForAdapterPosition(0).itemView;
    }

    private static File write(File file, String content) throws Exception {
        // Creates any missing parent directories, then writes the content as UTF-8, replacing an
        // existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
