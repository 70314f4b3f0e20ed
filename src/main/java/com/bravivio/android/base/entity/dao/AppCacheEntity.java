/*
 * Immutable row of the local cache table holding tag, key and content, as built by
 * AppCacheHelper.getCache from one query result; it has no setters.
 */
package com.bravivio.android.base.entity.dao;

/**
 * 一条本地缓存：按 cacheKey 存取，cacheTag 用于成组删除
 */
public class AppCacheEntity {

    private String cacheTag;      // 分组标记
    private String cacheKey;      // 缓存键
    private String cacheContent;  // 缓存内容

    public AppCacheEntity(String cacheTag, String cacheKey, String cacheContent) {
        this.cacheTag = cacheTag;
        this.cacheKey = cacheKey;
        this.cacheContent = cacheContent;
    }

    public String getCacheTag() {
        return cacheTag;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getCacheContent() {
        return cacheContent;
    }
}
