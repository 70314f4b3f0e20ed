package com.bravivio.android.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具（加载用 Glide）
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * 加载图片到 ImageView（网络地址、file://、content:// 或本地路径）
     */
    public static void displayImage(ImageView imageView, String url) {
        displayImage(imageView, url, 0);
    }

    /**
     * 加载图片到 ImageView，加载中、失败或地址为空时显示 placeholderRes（为 0 时不显示）
     */
    public static void displayImage(ImageView imageView, String url, int placeholderRes) {
        if (imageView == null || isDestroyed(imageView.getContext())) {
            return;
        }
        RequestBuilder<Drawable> builder = Glide.with(imageView).load(formatImagePath(url));
        if (placeholderRes != 0) {
            builder = builder.placeholder(placeholderRes).error(placeholderRes).fallback(placeholderRes);
        }
        builder.into(imageView);
    }

    /**
     * 用 Glide 加载图片到 ImageView（同 displayImage）
     */
    public static void glideImage(ImageView imageView, String url) {
        displayImage(imageView, url, 0);
    }

    /**
     * 图片地址转为 Glide 的加载对象：本地绝对路径转为 file:// 地址，其余原样
     */
    public static String formatImagePath(String path) {
        if (path != null && path.startsWith("/")) {
            return "file://" + path;
        }
        return path;
    }

    /**
     * @return 是否为 GIF：文件存在时看文件头，否则看扩展名
     */
    public static boolean isGif(String path) {
        if (path == null) {
            return false;
        }
        String filePath = path.startsWith("file://") ? path.substring("file://".length()) : path;
        File file = new File(filePath);
        if (file.isFile()) {
            byte[] head = new byte[4];
            try {
                InputStream in = new FileInputStream(file);
                try {
                    return in.read(head) == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "read " + path + " failed", e);
            }
        }
        String lower = filePath.toLowerCase();
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        return lower.endsWith(".gif");
    }

    /**
     * 把图片以 JPEG（quality 0-100）保存到 outPath，自动创建目录；bitmap 为 null 时不做任何事
     */
    public static void compressImage(Bitmap bitmap, String outPath, int quality) {
        if (bitmap == null || outPath == null) {
            return;
        }
        File file = new File(outPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "save " + outPath + " failed", e);
        }
    }

    /**
     * @return 视频第一帧，取不到时为 null
     */
    public static Bitmap getVideoFirstImage(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime(0);
        } catch (Exception e) {
            Log.w(TAG, "read frame of " + videoPath + " failed", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 给图片着色（就地修改：先 mutate，不影响同一资源的其他图片）
     *
     * @return 着色后的图片（即传入的图片），传入 null 时为 null
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        if (drawable == null) {
            return null;
        }
        Drawable mutated = drawable.mutate();
        mutated.setTintList(colors);
        return mutated;
    }

    private static boolean isDestroyed(Context context) {
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }
}
