/*
 * Registers the app's Glide module so that Glide's annotation processor generates the GlideApp
 * entry point in this package. Scanning the manifest for older module declarations is switched
 * off.
 */
package com.bravivio.android.base.extend.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * 应用的 Glide 模块：Glide 的注解处理器据此在本包生成 GlideApp（GlideApp.with(...) 等）
 */
@GlideModule
public final class BravivioGlideModule extends AppGlideModule {

    /**
     * 不再读取清单中的旧式 Glide 模块
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
