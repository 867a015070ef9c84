package kd.imc.rim.common.utils.itextpdf;

import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 附件地址：文件服务器上的路径补全为可下载的完整地址
 */
public class UrlServiceUtils {

    private UrlServiceUtils() {
    }

    /**
     * 已是 http(s) 地址时原样返回；否则前缀为参数 rim_config.attachment_url（附件服务器地址），未配置时为路径本身
     */
    public static String getAttachmentFullUrl(String path) {
        if (StringUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String server = ImcConfigUtil.getValue("rim_config", "attachment_url");
        if (StringUtils.isEmpty(server)) {
            return path;
        }
        return server.replaceAll("/+$", "") + "/" + path.replaceFirst("^/+", "");
    }
}
