/*
 * Lets the user pick images, plus videos when EXTRA_VIDEO is set, through the system content
 * picker, then turns each returned URI into a local path. onActivityResult gathers up to the
 * maximum number of URIs on the main thread, a background thread resolves them and sorts them into
 * images and videos, and onPicked builds the result back on the main thread. The picker opens only
 * on first creation, so a recreated activity waits for the pending result instead of opening a
 * second one.
 */
package com.bravivio.android.base.activity.image;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册：用系统的选择器选图片（EXTRA_VIDEO 为 true 时也可选视频），最多 EXTRA_MAX_SELECT 个，取得本地路径后返回。
 * <p>
 * 参数：EXTRA_MAX_SELECT（int，默认 9），EXTRA_VIDEO（boolean），"EXTRA_DO_ACTION"（可选）。
 * 结果：RESULT_IMAGES_PATH（String[] 图片路径）、RESULT_SINGLE_IMAGES_PATH（String 第一张图片路径）、
 * RESULT_VIDEO_PATH（String[] 视频路径）；以 setResult(RESULT_OK) 返回，启动参数带 "EXTRA_DO_ACTION" 时
 * 再由 EventBus 发出带同一 "EXTRA_DO_ACTION" 的 Intent。取消时不返回结果。
 */
public class BravivioAlbumActivity extends BravivioBaseActivity {

    public static final String EXTRA_MAX_SELECT = "EXTRA_MAX_SELECT";
    public static final String EXTRA_VIDEO = "EXTRA_VIDEO";
    public static final String RESULT_IMAGES_PATH = "RESULT_IMAGES_PATH";
    public static final String RESULT_SINGLE_IMAGES_PATH = "RESULT_SINGLE_IMAGES_PATH";
    public static final String RESULT_VIDEO_PATH = "RESULT_VIDEO_PATH";

    private static final int DEFAULT_MAX_SELECT = 9;
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startPick();
        }
    }

    private int getMaxSelect() {
        // Values below 1, e.g. 0 or -3, become 1, which also turns off multiple selection.
        return Math.max(1, getIntent().getIntExtra(EXTRA_MAX_SELECT, DEFAULT_MAX_SELECT));
    }

    private void startPick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (getIntent().getBooleanExtra(EXTRA_VIDEO, false)) {
            // The wildcard type is needed to allow both kinds; EXTRA_MIME_TYPES then narrows it to
            // images and videos.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType("image/*");
        }
        // The multiple flag carries no count, so the limit is enforced after the result comes
        // back.
        if (getMaxSelect() > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可以选择图片的应用！", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        // A missing data Intent is treated as a cancel since there is nothing to read.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        // Multiple picks arrive in ClipData and a single pick in getData; items without a URI are
        // skipped.
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                if (clipData.getItemAt(i).getUri() != null) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Extra picks are dropped from the end: 12 picks with the default 9 keep the first 9.
        while (uris.size() > getMaxSelect()) {
            uris.remove(uris.size() - 1);
        }
        //取路径时可能要把内容复制到缓存目录，放到后台线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> images = new ArrayList<>();
                final List<String> videos = new ArrayList<>();
                for (Uri uri : uris) {
                    String path = FileUtils.getPath(getApplicationContext(), uri);
                    // Items whose path cannot be resolved are skipped silently.
                    if (path == null) {
                        continue;
                    }
                    String type = getContentResolver().getType(uri);
                    // The resolver's MIME type decides; only when it reports none does
                    // FileUtils.isVideoUrl on the path decide.
                    boolean isVideo = type != null ? type.startsWith("video/") : FileUtils.isVideoUrl(path);
                    if (isVideo) {
                        videos.add(path);
                    } else {
                        images.add(path);
                    }
                }
                // Back on the main thread because onPicked shows a Toast and finishes the
                // activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPicked(images, videos);
                    }
                });
            }
        }).start();
    }

    private void onPicked(List<String> images, List<String> videos) {
        // Cancels only when nothing resolved; a partial failure still returns what succeeded.
        if (images.isEmpty() && videos.isEmpty()) {
            Toast.makeText(this, "文件读取失败！", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(RESULT_IMAGES_PATH, images.toArray(new String[0]));
        // The single path is null when only videos were picked.
        result.putExtra(RESULT_SINGLE_IMAGES_PATH, images.isEmpty() ? null : images.get(0));
        result.putExtra(RESULT_VIDEO_PATH, videos.toArray(new String[0]));
        finishWithResult(result);
    }
}
