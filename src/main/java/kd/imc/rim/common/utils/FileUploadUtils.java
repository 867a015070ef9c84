/*
 * Wraps the platform attachment file service. It builds dated directories per tenant, uploads
 * streams or Base64 text and deletes by path. It also computes SHA-256 digests of stored files by
 * reading them through FileUtils.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件上传到平台附件文件服务
 */
public class FileUploadUtils {

    private FileUploadUtils() {
    }

    /**
     * 收票云文件目录：/租户/rim/类型/yyyyMMdd/
     */
    public static String getInvoiceDir(String type) {
        // Example: tenant t1 and type h5 give "/t1/rim/h5/<today as yyyyMMdd>/". The trailing
        // slash lets callers append a file name directly.
        return "/" + RequestContext.get().getTenantId() + "/rim/" + type + "/" + DateUtils.format(new Date(), "yyyyMMdd") + "/";
    }

    /**
     * @return 文件服务中的路径
     */
    public static String upload(String path, String name, InputStream in) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
    }

    public static String uploadBase64(String url, String name, String base64) {
        // The MIME decoder accepts line breaks inside the Base64 text. The whole file is decoded
        // into memory before the upload.
        return upload(url, name, new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    /**
     * 文件服务中文件（附件地址）内容的 SHA-256 摘要，取不到时为 null
     */
    public static String getSHA256FromAttach(String url) {
        byte[] content = FileUtils.getAttachmentByte(url);
        return content == null ? null : FileUtils.getSHA256(new ByteArrayInputStream(content));
    }

    /**
     * 临时文件缓存中文件内容的 SHA-256 摘要，取不到时为 null
     */
    public static String getSHA256FromCache(String url) {
        // Uses the same read path as getSHA256FromAttach, so both give the same digest for the
        // same address.
        return getSHA256FromAttach(url);
    }

    public static void delete(String path) {
        FileServiceFactory.getAttachmentFileService().delete(path);
    }
}
