/*
 * Stores app, form and permission item as one comma-joined string in the distributed sessionless
 * cache under filepermission: plus the url.
 */
package kd.mmc.mrp.common.util;

import kd.bos.cache.CacheFactory;

/**
 * 导出文件的下载权限
 */
public class FilePermissionUtil {

    /**
     * 为临时文件地址登记下载权限：应用、表单及权限项，下载时按此校验
     */
    public static void addFilePermission(String url, String appId, String formId, String permItemId) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
                .put("filepermission:" + url, appId + "," + formId + "," + permItemId);
    }
}
