/*
 * Records a video through whatever app handles the system capture intent, first asking for camera
 * permission where runtime grants exist. The target path is chosen once in onCreate and carried
 * through saved state, so a recreated activity does not start recording again and onActivityResult
 * still checks the same file. The result is accepted only when a non-empty file exists at that
 * path or at the URI the camera returned, and goes back with its duration.
 */
package com.bravivio.android.base.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.NumberUtils;

import java.io.File;

/**
 * 录制视频：交给系统相机录制（MediaStore.ACTION_VIDEO_CAPTURE），视频写到 EXTRA_RECORD_VIDEO_PATH。
 * <p>
 * 参数：EXTRA_RECORD_VIDEO_PATH（String，视频保存路径；没有时存到缓存目录），"EXTRA_DO_ACTION"（可选）。
 * 结果：RESULT_VIDEO_PATH（String 视频路径）、RESULT_VIDEO_DURATION（long 时长，毫秒）；以 setResult(RESULT_OK)
 * 返回，启动参数带 "EXTRA_DO_ACTION" 时再由 EventBus 发出带同一 "EXTRA_DO_ACTION" 的 Intent。取消时不返回结果。
 */
public class BravivioRecordVideoActivity extends BravivioBaseActivity {

    public static final String EXTRA_RECORD_VIDEO_PATH = "EXTRA_RECORD_VIDEO_PATH";
    public static final String RESULT_VIDEO_PATH = "RESULT_VIDEO_PATH";
    public static final String RESULT_VIDEO_DURATION = "RESULT_VIDEO_DURATION";

    private static final String STATE_VIDEO_PATH = "videoPath";
    private static final int REQUEST_RECORD = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    /**
     * Absolute path the camera is asked to write to; survives recreation through STATE_VIDEO_PATH.
     */
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString(STATE_VIDEO_PATH);
            // On recreation the capture is already under way, so nothing is started again.
            return;
        }
        videoPath = getIntent().getStringExtra(EXTRA_RECORD_VIDEO_PATH);
        if (videoPath == null || videoPath.isEmpty()) {
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            // Default name is the current time in milliseconds, as <cache>/video/<millis>.mp4,
            // preferring external cache when it exists.
            videoPath = new File(new File(dir, "video"), System.currentTimeMillis() + ".mp4").getAbsolutePath();
        }
        // Runtime permissions only exist from API 23; below that recording starts at once.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            startRecord();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_VIDEO_PATH, videoPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // Only the first entry is checked because only CAMERA was requested; an empty array counts
        // as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecord();
        } else {
            Toast.makeText(this, "没有相机权限，无法录制视频！", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startRecord() {
        File file = new File(videoPath);
        // Parent folders are created so the file can be written at this path.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Uri output;
        try {
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the file; a plain file URI is used then.
            output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            output = Uri.fromFile(file);
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // These flags give the camera app access to the output URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_RECORD);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可以录制视频的应用！", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_RECORD) {
            return;
        }
        // Anything but RESULT_OK, such as backing out of the camera, cancels.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String path = videoPath;
        File file = new File(path);
        // The returned URI is used only when the target file is missing or empty and the camera
        // supplied one.
        if ((!file.isFile() || file.length() == 0) && data != null && data.getData() != null) {
            //相机没有写到指定位置，取它返回的视频
            path = FileUtils.getPath(getApplicationContext(), data.getData());
        }
        // Both the original and the fallback path pass this check; a null, missing or empty file
        // counts as a failed recording.
        if (path == null || !new File(path).isFile() || new File(path).length() == 0) {
            Toast.makeText(this, "视频录制失败！", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(RESULT_VIDEO_PATH, path);
        result.putExtra(RESULT_VIDEO_DURATION, getDuration(path));
        finishWithResult(result);
    }

    /**
     * @return 视频时长（毫秒），读不到时为 0
     */
    private static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any runtime failure while reading yields 0; release runs in finally and its own
            // exceptions are swallowed so they never replace the returned value.
            retriever.setDataSource(path);
            return NumberUtils.formatToLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
