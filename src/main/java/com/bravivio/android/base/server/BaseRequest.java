/*
 * Posts the installed package's version details to checkVersionUrl and reads fields from the
 * version object the server returns. isNewVersion prefers a positive numeric versionCode and
 * otherwise compares versionName strings segment by segment. All installed-version values come
 * from the PackageManager entry for this package.
 */
package com.bravivio.android.base.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.utils.OKHttpUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 基础库的服务器请求：版本检测
 * <p>
 * 请求 checkVersionUrl，参数 platform=android、packageName、versionCode、versionName；
 * 返回的 data：{"versionCode": 整数, "versionName": "1.2.0", "downloadUrl": "下载地址", "content": "更新说明"}
 * （versionCode 与 versionName 至少有一个）。
 */
public class BaseRequest {

    /**
     * 版本检测地址（应用启动时设置）
     */
    public static String checkVersionUrl;

    /**
     * 提交当前版本信息，回调得到服务器返回的版本（data）
     */
    public static void checkVersion(Context context, OKHttpUtils.HttpCallBack callBack) {
        // checkVersionUrl must be set before this call. A missing installed version name is sent
        // as empty, and a missing package entry is sent as versionCode 0.
        Map<String, Object> params = new HashMap<>();
        params.put("platform", "android");
        params.put("packageName", context.getPackageName());
        params.put("versionCode", getAppVersionCode(context));
        String versionName = getAppVersionName(context);
        params.put("versionName", versionName == null ? "" : versionName);
        OKHttpUtils.getInstance().post(checkVersionUrl, params, callBack);
    }

    /**
     * @return 服务器返回的版本是否比已安装的新：有 versionCode 时比较 versionCode，否则逐段比较 versionName
     */
    public static boolean isNewVersion(Context context, JSONObject version) {
        // getLongValue gives 0 when the key is absent, so a server that sends only versionName
        // uses the name comparison. A remote code of 57 against an installed 56 counts as newer.
        long remoteCode = version.getLongValue("versionCode");
        if (remoteCode > 0) {
            return remoteCode > getAppVersionCode(context);
        }
        String remoteName = getVersionName(version);
        // With neither a positive code nor a name, the server version is never reported as newer.
        if (StringUtils.isEmpty(remoteName)) {
            return false;
        }
        return compareVersionName(remoteName, getAppVersionName(context)) > 0;
    }

    public static String getVersionName(JSONObject version) {
        return version.getString("versionName");
    }

    public static String getDownloadUrl(JSONObject version) {
        return version.getString("downloadUrl");
    }

    public static String getVersionContent(JSONObject version) {
        return version.getString("content");
    }

    /**
     * 逐段比较 "1.2.10" 形式的版本号（非数字部分按 0）
     */
    private static int compareVersionName(String a, String b) {
        // Shorter versions are padded with zero segments, so 1.2 equals 1.2.0. Segments compare as
        // numbers, so 1.2.10 beats 1.2.9. A null installed name counts as all zeros, so any remote
        // name with a non-zero segment is newer.
        String[] pa = a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parseSegment(pa[i]) : 0;
            long vb = i < pb.length ? parseSegment(pb[i]) : 0;
            if (va != vb) {
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parseSegment(String segment) {
        // Keeps only the leading digits: 10-beta gives 10 and rc1 gives 0. A digit run too large
        // for a long also counts as 0.
        String digits = segment.replaceAll("[^0-9].*$", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry makes the version getters fall back to code 0 and name null.
            return null;
        }
    }

    private static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // PackageInfoCompat gives the full long version code on platforms that have one and the
        // plain versionCode on older ones.
        return info == null ? 0 : PackageInfoCompat.getLongVersionCode(info);
    }

    private static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }
}
