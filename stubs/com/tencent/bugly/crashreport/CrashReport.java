/*
 * Stand-in for the Bugly crash-report SDK's CrashReport (com.tencent.bugly.crashreport), written from this
 * project's callers. The real service uploads crash reports to the vendor's servers; this one sends nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Bugly's own initCrashReport also installs handlers that catch crashes; this empty one installs
 * none, so crashes go wherever they would go without Bugly.
 */
public class CrashReport {

    /**
     * 初始化崩溃上报（此处不上报任何内容）
     *
     * @param appId   应用在崩溃上报服务中的 ID
     * @param isDebug 调试模式
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
