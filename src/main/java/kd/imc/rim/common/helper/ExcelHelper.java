/*
 * Sends a workbook template from the classpath to the browser by copying it into the temporary
 * file cache and opening the URL that cache returns.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Excel 模板下载
 */
public class ExcelHelper {

    private ExcelHelper() {
    }

    /**
     * 类路径 dir/name 的模板放入临时文件并打开下载
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String name) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + name)) {
            // A missing resource is reported with the template name, and nothing is opened.
            if (in == null) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("模板%s不存在", "ExcelHelper_0", "imc-rim-common"), name));
                return;
            }
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 5000);
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            plugin.getView().showErrorNotification(e.getMessage());
        }
    }
}
