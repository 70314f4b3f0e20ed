/*
 * Application base class that stores itself as a static instance and initialises BaseAppUtils in
 * onCreate; other classes depend on that for a context.
 */
package com.bravivio.android.base;

import android.app.Application;

import com.bravivio.android.base.utils.BaseAppUtils;

/**
 * 基础库的 Application：应用的 Application 继承它，基础库由此取得应用上下文
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    /**
     * @return 当前应用（onCreate 之后可用）
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 应用上下文与本地存储（memoryDataInfo 等）
        BaseAppUtils.init(this);
    }
}
