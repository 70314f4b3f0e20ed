/*
 * Holds the process-wide application context and two SharedPreferences files, both opened by init,
 * along with static helpers around them and around system services. Cache and setting accessors
 * return defaults or do nothing until init has run. The other helpers open notification settings
 * with a fallback, cancel notifications, copy text, read the app label, map file extensions to
 * icon resources, vibrate, and scope action intents to this package before handing them to
 * AIntent.
 */
package com.bravivio.android.base.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.R;

import java.util.Locale;

/**
 * 应用级工具：应用上下文、本地存储、系统设置、剪贴板、震动等
 */
public class BaseAppUtils {

    private static final String TAG = "BaseAppUtils";

    /**
     * 应用上下文（BaseApplication.onCreate 中设置）
     */
    public static Context context;

    /**
     * 常驻数据与设置项（SharedPreferences "BravivioMemoryData"），getCacheValue/setCacheValue 也存在这里
     */
    public static SharedPreferences memoryDataInfo;

    /**
     * 内容缓存（SharedPreferences "BravivioCache"）：草稿、常用表情等，getCache/setCache 使用
     */
    private static SharedPreferences cacheInfo;

    /**
     * 由 BaseApplication.onCreate 调用
     */
    public static void init(Context appContext) {
        // The application context is kept instead of the caller's, so the static field does not
        // hold on to an activity. The fallback covers a getApplicationContext that returns null.
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        memoryDataInfo = context.getSharedPreferences("BravivioMemoryData", Context.MODE_PRIVATE);
        cacheInfo = context.getSharedPreferences("BravivioCache", Context.MODE_PRIVATE);
    }

    /**
     * 读取内容缓存
     */
    public static String getCache(String key, String defValue) {
        // Before init, or with a null key, the default is returned unchanged.
        if (cacheInfo == null || key == null) {
            return defValue;
        }
        return cacheInfo.getString(key, defValue);
    }

    /**
     * 保存内容缓存，value 为 null 时删除
     */
    public static void setCache(String key, String value) {
        if (cacheInfo == null || key == null) {
            return;
        }
        // Both branches use apply, which writes to disk asynchronously after updating the
        // in-memory map.
        if (value == null) {
            cacheInfo.edit().remove(key).apply();
        } else {
            cacheInfo.edit().putString(key, value).apply();
        }
    }

    /**
     * 读取设置项（按字符串保存，布尔/数字由调用方解析）
     */
    public static String getCacheValue(String key, String defValue) {
        if (memoryDataInfo == null || key == null) {
            return defValue;
        }
        // A value stored earlier as a non-string, such as a boolean, makes getString throw
        // ClassCastException. The catch reads the raw map entry and returns it as text, so a
        // stored true comes back as "true".
        try {
            return memoryDataInfo.getString(key, defValue);
        } catch (ClassCastException e) {
            Object value = memoryDataInfo.getAll().get(key);
            return value == null ? defValue : String.valueOf(value);
        }
    }

    /**
     * 保存设置项：保存 String.valueOf(value)，value 为 null 时删除
     */
    public static void setCacheValue(String key, Object value) {
        if (memoryDataInfo == null || key == null) {
            return;
        }
        if (value == null) {
            memoryDataInfo.edit().remove(key).apply();
        } else {
            // Every setting is stored as text: setCacheValue(key, 3) stores "3", which
            // getCacheValue returns for the caller to parse.
            memoryDataInfo.edit().putString(key, String.valueOf(value)).apply();
        }
    }

    /**
     * 打开本应用的系统通知设置
     */
    public static void noticeSet(Context ctx) {
        String packageName = ctx.getPackageName();
        Intent intent;
        // From Android O there is a per-app notification settings screen; earlier versions open
        // the app details screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        }
        // A non-activity context has no task to launch into, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK there or it throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 部分系统没有通知设置页，退到应用详情页
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
            if (!(ctx instanceof Activity)) {
                details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // If the details screen is missing as well, the failure is only logged.
            try {
                ctx.startActivity(details);
            } catch (ActivityNotFoundException ex) {
                Log.w(TAG, "no settings screen", ex);
            }
        }
    }

    /**
     * 取消一条通知
     */
    public static void cancelNotify(Context ctx, int notifyId) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notifyId);
        }
    }

    /**
     * 复制文本到剪贴板
     */
    public static void copyText(Context ctx, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Null text is copied as an empty clip instead of failing.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        }
    }

    /**
     * @return 应用名称（清单中的 label）
     */
    public static String getApplicationName(Context ctx) {
        // A null context falls back to the stored application context, and an empty name is
        // returned before init.
        if (ctx == null) {
            ctx = context;
        }
        if (ctx == null) {
            return "";
        }
        ApplicationInfo info = ctx.getApplicationInfo();
        CharSequence label = info.loadLabel(ctx.getPackageManager());
        // If the app has no label, the package name is returned instead.
        return label != null ? label.toString() : ctx.getPackageName();
    }

    /**
     * @return 按文件扩展名选择的文件图标
     */
    public static int getFileIconResource(Context ctx, String fileName) {
        String ext = "";
        // Takes the text after the last dot, lowercased with Locale.ROOT so that the device locale
        // cannot change matching. report.PDF gives pdf; a name with no dot or ending in a dot gets
        // the generic icon.
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        switch (ext) {
            case "doc":
            case "docx":
            case "wps":
                return R.drawable.android_base_core_file_word;
            case "xls":
            case "xlsx":
            case "csv":
                return R.drawable.android_base_core_file_excel;
            case "ppt":
            case "pptx":
                return R.drawable.android_base_core_file_ppt;
            case "pdf":
                return R.drawable.android_base_core_file_pdf;
            case "zip":
            case "rar":
            case "7z":
            case "tar":
            case "gz":
                return R.drawable.android_base_core_file_zip;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return R.drawable.android_base_core_file_image;
            case "mp3":
            case "amr":
            case "wav":
            case "aac":
            case "m4a":
                return R.drawable.android_base_core_file_audio;
            case "mp4":
            case "3gp":
            case "avi":
            case "mov":
            case "mkv":
                return R.drawable.android_base_core_file_video;
            case "txt":
            case "log":
                return R.drawable.android_base_core_file_text;
            default:
                return R.drawable.android_base_core_file_other;
        }
    }

    /**
     * 震动 milliseconds 毫秒
     */
    public static void vibrator(Context ctx, long milliseconds) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices with no vibrator service or hardware are skipped silently.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // From Android O the call uses a one-shot VibrationEffect at default amplitude; older
        // versions use the duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * 按 action 打开页面：action 只写页面名（如 "BravivioBrowserActivity"）时补成 "包名.action.页面名"；
     * 先交给 AIntent 的 OnIntentListener（返回 true 则由它处理），否则打开
     */
    public static void startActionIntent(Context ctx, Intent intent) {
        String action = intent.getAction();
        // A bare page name gets the package prefix: for package a.b, BravivioBrowserActivity
        // becomes a.b.action.BravivioBrowserActivity. An action that already contains a dot is
        // kept as it is.
        if (action != null && !action.contains(".")) {
            intent.setAction(ctx.getPackageName() + ".action." + action);
        }
        // An intent with no explicit component or package is limited to this app's package, so
        // only its own activities can resolve it.
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(ctx.getPackageName());
        }
        AIntent.startIntent(ctx, intent);
    }
}
