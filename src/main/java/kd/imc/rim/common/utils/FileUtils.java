/*
 * File helpers: image and Excel checks by extension, and a registry entity that maps a content
 * digest to an uploaded path. They also read content from web addresses or the file service and
 * upload downloaded files again. getFileContent is the one reader that getAttachmentByte,
 * getInputStreamByGet and downLoadAndUpload build on, and it turns read failures into null.
 */
package kd.imc.rim.common.utils;

import java.net.URL;
import org.apache.commons.lang3.tuple.Pair;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 文件类型判断、已上传文件路径登记、流读取
 */
public class FileUtils {

    private static final String ENTITY = "rim_file_path";
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");

    private FileUtils() {
    }

    /**
     * @param fileType 文件类型或文件名
     */
    public static boolean isImage(String fileType) {
        // The extension is the text after the last dot, so both "png" and "a.PNG" match. A value
        // with no dot is compared whole.
        return fileType != null && IMAGE_TYPES.contains(fileType.substring(fileType.lastIndexOf('.') + 1).toLowerCase());
    }

    /**
     * 内容摘要为 fileId 的文件已上传时的路径，未上传为 null
     */
    public static String queryFilePath(String fileId) {
        // Looks up the registry row by file_id. When no row matches, the result is null.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "file_path", new QFilter("file_id", "=", fileId).toArray());
        return row == null ? null : row.getString("file_path");
    }

    public static void saveFilePath(String fileName, String path, String fileId, String fileType) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("file_id", fileId);
        row.set("file_path", path);
        row.set("file_type", fileType);
        row.set("file_name", fileName);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    public static byte[] getByte(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 按地址取文件内容：http(s)、file 地址按地址读取，其余为文件服务器上的路径；取不到时为 null
     * @return 文件类型（扩展名）与内容
     */
    public static Pair<String, byte[]> getFileContent(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        String path = url.split("\\?")[0];
        String fileType = path.lastIndexOf('.') > 0 ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "";
        try {
            // Only these schemes are opened as URLs. Anything else is treated as a file service
            // path and checked for existence first, so a missing file returns null.
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) {
                try (InputStream in = new URL(url).openStream()) {
                    return Pair.of(fileType, IOUtils.toByteArray(in));
                }
            }
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            if (!fileService.exists(url)) {
                return null;
            }
            try (InputStream in = fileService.getInputStream(url)) {
                return Pair.of(fileType, IOUtils.toByteArray(in));
            }
        } catch (IOException | UncheckedIOException e) {
            return null;
        }
    }

    /**
     * 内容的 SHA-256 摘要（十六进制）
     */
    public static String getSHA256(InputStream in) {
        try {
            return org.apache.commons.codec.digest.DigestUtils.sha256Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 文件名或地址的扩展名（小写），无扩展名时为空串
     */
    public static String getFileType(String fileName) {
        // Unlike getFileContent, this counts a dot at position 0, so ".pdf" gives "pdf". Null
        // gives "".
        String path = fileName == null ? "" : fileName.split("\\?")[0];
        return path.lastIndexOf('.') < 0 ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * 文件的扩展名是否为 types 之一
     */
    public static boolean checkFileType(String fileName, String[] types) {
        // The lookup in types is case-sensitive while getFileType lower-cases, so types must be
        // given in lower case.
        return java.util.Arrays.asList(types).contains(getFileType(fileName));
    }

    /**
     * 文件服务中文件的内容；取不到时为 null
     */
    public static byte[] getAttachmentByte(String path) {
        Pair<String, byte[]> content = getFileContent(path);
        return content == null ? null : content.getValue();
    }

    /**
     * 下载外部地址的文件，再上传到文件服务（目录 dir，为空时为收票云的 h5 目录）
     * @return 文件服务中的路径；下载失败时为 null
     */
    public static String downLoadAndUpload(String url, String dir, boolean keepName) {
        Pair<String, byte[]> content = getFileContent(url);
        if (content == null) {
            return null;
        }
        // The name is the last path segment without the query string. When keepName is false it is
        // replaced by a random UUID plus the detected extension, such as "<uuid>.pdf".
        String name = url.split("\\?")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        if (!keepName) {
            name = UUID.randomUUID() + (content.getKey().isEmpty() ? "" : "." + content.getKey());
        }
        // The name is appended directly to dir, so dir must end with a slash, as getInvoiceDir's
        // result does.
        String path = (StringUtils.isEmpty(dir) ? FileUploadUtils.getInvoiceDir("h5") : dir) + name;
        return FileUploadUtils.upload(path, name, new java.io.ByteArrayInputStream(content.getValue()));
    }

    /** 下载文件再上传到收票云的 h5 目录（文件名随机） */
    public static String downLoadAndUpload(String url) {
        return downLoadAndUpload(url, null, false);
    }

    /** 文件内容的输入流（http 地址或文件服务路径），取不到时为 null */
    public static InputStream getInputStreamByGet(String url) {
        Pair<String, byte[]> content = getFileContent(url);
        // The whole file is loaded into memory, and the returned stream reads from that array.
        return content == null ? null : new java.io.ByteArrayInputStream(content.getValue());
    }

    public static String downLoadAndUploadTemp(String url, String dir) {
        return downLoadAndUpload(url, dir, false);
    }

    public static boolean isExcel(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase();
        // Matching uses the lower-cased suffix, so "A.XLSX" counts.
        return name.endsWith(".xls") || name.endsWith(".xlsx");
    }
}
