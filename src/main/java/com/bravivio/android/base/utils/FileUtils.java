package com.bravivio.android.base.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 文件工具
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final Set<String> IMAGE_EXT = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> VIDEO_EXT = new HashSet<>(Arrays.asList("mp4", "3gp", "mov", "avi", "mkv", "flv", "wmv", "m4v", "webm", "rmvb"));

    /**
     * 由选择文件得到的 Uri 取本地文件路径。file:// 直接取路径；content:// 先找对应的存储文件，
     * 找不到（例如其他应用提供的内容）时复制到缓存目录（保留原文件名）并返回副本路径；失败时为 null。
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":", 2);
            if ("com.android.externalstorage.documents".equals(authority)) {
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    path = new File(Environment.getExternalStorageDirectory(), split[1]).getAbsolutePath();
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                }
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    path = queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
        } else {
            path = queryDataColumn(context, uri, null, null);
        }
        if (path != null && new File(path).isFile()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /**
     * @return 地址（或文件名）是否为图片（按扩展名，忽略 ? 与 # 之后的部分）
     */
    public static boolean isImageUrl(String url) {
        return IMAGE_EXT.contains(getUrlExt(url));
    }

    /**
     * @return 地址（或文件名）是否为视频（按扩展名，忽略 ? 与 # 之后的部分）
     */
    public static boolean isVideoUrl(String url) {
        return VIDEO_EXT.contains(getUrlExt(url));
    }

    /**
     * @return 文件扩展名（不含点），没有时为 ""
     */
    public static String getFileExtName(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = new File(fileName).getName();
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * 文件大小显示，如 512B、1.5KB、2.35MB、1.2GB
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return Math.max(size, 0) + "B";
        }
        DecimalFormat format = new DecimalFormat("0.##");
        double value = size / 1024d;
        if (value < 1024) {
            return format.format(value) + "KB";
        }
        value /= 1024d;
        if (value < 1024) {
            return format.format(value) + "MB";
        }
        return format.format(value / 1024d) + "GB";
    }

    /**
     * 用系统中能打开该类型文件的应用打开文件（可在任意线程调用）；没有可用应用时提示
     */
    public static void openFile(Context context, File file) {
        String ext = getFileExtName(file.getName()).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = "*/*";
        }
        Uri uri;
        try {
            // 清单中的 FileProvider：<包名>.fileprovider
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "没有可以打开该文件的应用！");
        } catch (RuntimeException e) {
            Log.w(TAG, "open file failed: " + file, e);
            showToast(context, "文件打开失败！");
        }
    }

    //------------------------------------------------------------------------------------------

    private static String getUrlExt(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int index = path.indexOf('?');
        if (index >= 0) {
            path = path.substring(0, index);
        }
        index = path.indexOf('#');
        if (index >= 0) {
            path = path.substring(0, index);
        }
        index = path.lastIndexOf('.');
        if (index < 0 || index < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(index + 1).trim().toLowerCase(Locale.ROOT);
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (Exception e) {
            Log.w(TAG, "query _data failed: " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 把 content:// 的内容复制到缓存目录（每次一个新子目录，保留原文件名）
     */
    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "query name failed: " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name != null) {
            name = new File(name).getName();
        }
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "file_" + System.currentTimeMillis();
        }
        File dir = new File(context.getCacheDir(), "bravivio_select/" + System.nanoTime());
        if (!dir.mkdirs()) {
            return null;
        }
        File target = new File(dir, name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "copy failed: " + uri, e);
            target.delete();
            return null;
        }
    }

    private static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
