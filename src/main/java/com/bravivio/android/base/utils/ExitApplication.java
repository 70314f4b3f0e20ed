package com.bravivio.android.base.utils;

import android.content.Context;

import com.bravivio.android.base.BaseApplication;

/**
 * 应用级上下文的取得处
 */
public class ExitApplication {

    /**
     * @return 应用上下文（不随页面销毁），用于长期存在的对象，如聊天列表缓存
     */
    public static Context getContext() {
        if (BaseApplication.getInstance() != null) {
            return BaseApplication.getInstance();
        }
        return BaseAppUtils.context;
    }
}
