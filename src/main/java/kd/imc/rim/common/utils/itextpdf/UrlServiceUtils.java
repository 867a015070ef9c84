/*
 * Builds the addresses under which attachments kept in the file service are previewed and
 * downloaded, a preview-address-and-extension pair, and a per-session token. Each address builder
 * returns a value that is already an http or https address unchanged, so callers can pass either a
 * stored relative path or a finished address. Preview addresses and one-argument download
 * addresses start from the current request's client context path, while getAttachmentFullUrl
 * starts from the configured attachment server. getAttachmentPreviewUrlAndType calls
 * getAttachmentPreviewUrl, which calls getFileFullUrl.
 */
package kd.imc.rim.common.utils.itextpdf;

import java.io.InputStream;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 附件文件服务的地址与内容
 */
public class UrlServiceUtils {

    private UrlServiceUtils() {
    }

    /**
     * 文件服务取出的附件内容流：本文件服务按原样存放附件（不加密），原流即解码后的内容
     */
    public static InputStream getAttachmentDecodedStream(InputStream in) {
        // Returns the argument itself, so both references point to one stream and closing either
        // closes it; null comes back as null.
        return in;
    }

    /**
     * 文件的预览地址（url）与文件类型（type，扩展名）
     */
    public static java.util.Map<String, String> getAttachmentPreviewUrlAndType(String url) {
        java.util.Map<String, String> map = new java.util.HashMap<>(4);
        // A null url gives an empty map with neither key, not a map of empty strings.
        if (url == null) {
            return map;
        }
        // The query string is cut off before the extension is looked for, e.g. "inv/a.PDF?t=1"
        // gives path "inv/a.PDF" and type "pdf"; a path with no dot gives type "".
        String path = url.split("\\?")[0];
        map.put("url", getAttachmentPreviewUrl(url));
        map.put("type", path.lastIndexOf('.') < 0 ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase());
        return map;
    }

    /**
     * 会话 sessionId 的防跨站令牌（由会话号计算）
     */
    public static String getCsrfToken(String sessionId) {
        // Hashes the UTF-8 bytes of the id into a name-based UUID and drops the dashes, giving 32
        // hex characters; the same id always gives the same token, and a null id is hashed as the
        // text "null".
        return java.util.UUID.nameUUIDFromBytes(String.valueOf(sessionId).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString().replace("-", "");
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

    /**
     * 文件服务中文件的完整地址；已是完整地址（http）或为空时原样返回
     */
    public static String getFileFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        // Needs a current RequestContext; no separator is added, so the context path must end with
        // a slash.
        return RequestContext.get().getClientFullContextPath() + "attachment/preview.do?path=" + path;
    }

    /**
     * 经 baseUrl（以 / 结尾）下载文件服务中文件的地址；完整地址（http）原样返回，无路径时为空串
     */
    public static String getDownloadUrl(String path, String baseUrl) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        if (path.startsWith("http")) {
            return path;
        }
        return baseUrl + "attachment/download.do?path=" + path;
    }

    /**
     * 文件下载地址：完整地址（http）原样返回，文件服务路径经本服务下载
     */
    public static String getDownloadUrl(String path) {
        // Here null stays null and "" stays "", whereas the two-argument overload turns both into
        // "".
        if (StringUtils.isEmpty(path) || path.startsWith("http")) {
            return path;
        }
        return getDownloadUrl(path, RequestContext.get().getClientFullContextPath());
    }

    /**
     * 本服务的图标（如 icons/...）的完整地址
     */
    public static String getLoaclIconFullUrl(String iconUrl, String baseUrl) {
        return iconUrl == null || iconUrl.startsWith("http") ? iconUrl : baseUrl + iconUrl.replaceFirst("^/+", "");
    }

    /**
     * 文件服务中附件的预览地址；为空时为空串
     */
    public static String getAttachmentPreviewUrl(String path) {
        // The empty check turns null into "" before getFileFullUrl, which would return null as is.
        return StringUtils.isEmpty(path) ? "" : getFileFullUrl(path);
    }
}
