/*
 * Builds an in-app link by appending the URL-encoded content to a prefix. A null prefix or null
 * content is treated as empty, so the content's reserved characters never break the link.
 */
package com.bravivio.android.base.server;

import android.net.Uri;

/**
 * 应用内链接（二维码内容等）：前缀 + 编码后的内容，如 "bravivio://bravivio.add.friend/" + 用户编码
 */
public class BaseAppScheme {

    /**
     * @param schemePrefix 链接前缀（以 / 结尾）
     * @param content      内容（URL 编码后接在前缀后）
     * @return 链接
     */
    public static String buildSchemeContent(String schemePrefix, String content) {
        return (schemePrefix == null ? "" : schemePrefix) + Uri.encode(content == null ? "" : content);
    }
}
