/*
 * Turns a file already stored in the attachment file service into a saved "rim_attach" record, and
 * works out preview image paths for such records. saveAttach splits the name into base name and
 * extension, taking it from the URL when no original name is given. It checks the extension
 * against an allow list, hashes the stored content with SHA-256, maps the extension to an
 * attach_type code, and saves the record with the current user and the form's "rim_user"
 * parameter. For PDFs it calls getAttachIconUrl, which renders a JPG snapshot or falls back to a
 * shared icon. getPreviewIconUrl picks a preview from a stored entity or from a JSON object with
 * camel-case keys; the full-URL variants pass that path to UrlServiceUtils.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

public class FpzsAttachService {

    private static Log logger = LogFactory.getLog(FpzsAttachService.class);

    /**
     *   pdf_icon图片名称
     */
    private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";

    /**
     *   pdf_icon图片存放的服务器路径
     */
    private static final String ATTACH_PDF_ICON_URL = "/rim/attach/" + ATTACH_PDF_ICON_NAME;

    /**
     * 允许的文件类型
     */
    private static final String[] ALLOW_FILE_TYPE = new String[]{"png", "bmp", "jpg", "jpeg", "webp", "pdf", "doc", "docx", "xls", "xlsx", "pptx", "txt"};

    /**
     * Renders the stored file with pdf2image and returns that result. If rendering fails or yields
     * nothing, it returns the shared icon path, uploading the icon from the classpath when it is
     * not yet stored. If that upload also throws, the result stays empty.
     */
    public static String getAttachIconUrl(String attachUrl) {
        // Declared outside the try so the finally block can close it whatever step failed.
        InputStream fileInputStream = null;
        // 默认使用 没有加载到对应图片资源 就使用本默认的 icon
        String iconImage = "";
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(attachUrl);
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            iconImage = FileConvertUtils.pdf2image(streamByte, "jpg");
        } catch (Exception e) {
            logger.error("pdf附件生成快照信息错误,使用本地icon", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("关闭附件流失败", e);
                }
            }
        }
        if (StringUtils.isEmpty(iconImage)) {// 快照生成失败，使用默认icon，默认icon不存在则上传本地icon
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The existence check lets every later call reuse the icon uploaded by the first
            // fallback instead of uploading it again.
            boolean fileExist = service.exists(ATTACH_PDF_ICON_URL);
            if (fileExist) {
                iconImage = ATTACH_PDF_ICON_URL;
            } else {
                InputStream in = null;
                try {
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    in = classLoader.getResourceAsStream("templates".concat("/").concat(ATTACH_PDF_ICON_NAME));

                    // Uploads the classpath resource templates/fpy_icon_pdf.png to the fixed icon
                    // path, and whatever the upload returns becomes the icon.
                    iconImage = FileUploadUtils.upload(ATTACH_PDF_ICON_URL, ATTACH_PDF_ICON_NAME, in);
                } catch (Exception e) {
                    logger.error("上传本地附件icon失败", e);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        logger.error("关闭附件pdf_icon错误", e);
                    }
                }
            }

        }
        return iconImage;
    }

    /**
     * Returns null after showing a notification when the name or type is rejected; otherwise it
     * returns the saved entity.
     */
    public static DynamicObject saveAttach(String originalFileName, String urlPath, AbstractFormPlugin plugin) {

        String fileName = null;
        String fileType = null;
        if (StringUtils.isEmpty(originalFileName)) {
            // With no original name, the last URL segment is used: "/x/y/scan.PDF" gives fileName
            // "scan" and fileType "PDF". A segment without a dot gets a random UUID name and a
            // null type, and the type check below then rejects it.
            originalFileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
            if (StringUtils.isNotBlank(originalFileName) && originalFileName.lastIndexOf('.') != -1) {
                fileName = originalFileName.substring(0, originalFileName.lastIndexOf('.'));
                fileType = originalFileName.substring(originalFileName.lastIndexOf('.') + 1);
            } else {
                fileName = UUID.randomUUID();
            }
        } else {
            // A caller-supplied name must contain a dot, so "report" is refused here before any
            // type check.
            if (originalFileName.lastIndexOf('.') == -1) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("无法识别的文件类型", "FpzsAttachService_0", "imc-rim-formplugin", new Object[0]));
                return null;
            }
            fileName = originalFileName.substring(0, originalFileName.lastIndexOf('.'));
            fileType = originalFileName.substring(originalFileName.lastIndexOf('.') + 1);
        }
        // Names longer than 50 characters are cut to their first 30, so a 60-character base name
        // is stored as 30 characters.
        if (fileName.length() > 50) {
            plugin.getView().showTipNotification(ResManager.loadKDString("文件名过长，已自动为您截取前30个字符", "FpzsAttachService_1", "imc-rim-formplugin", new Object[0]));
            fileName = fileName.substring(0, 30);
        }

        // The check is case-insensitive ("PDF" passes as "pdf"), but file_extension keeps the
        // spelling as given.
        if (fileType == null || !Arrays.asList(ALLOW_FILE_TYPE).contains(fileType.toLowerCase())) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("目前只支持图片/PDF/office文档/txt等格式作为附件", "FpzsAttachService_2", "imc-rim-formplugin", new Object[0]));
            return null;
        }

        Date createTime = new Date();

        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream fileInputStream = service.getInputStream(urlPath);
        // The stored content is read to compute its SHA-256 hash, which is saved as
        // attach_hash_value.
        String attachHash = FileUtils.getSHA256(fileInputStream);

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // Same "rim_user" custom parameter the list filters on, so the record shows up in that
        // list when the parameter matches.
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        String iconImage = "";
        //判断文件的类型并保存
        if ("ofd".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "4");
            iconImage = getAttachIconUrl(urlPath);
            dynamicObject.set("icon_url", iconImage);
            dynamicObject.set("snapshot_url", iconImage);
        } else if ("pdf".equalsIgnoreCase(fileType)) {
            // PDFs get type "1", and both icon_url and snapshot_url point at the rendered image or
            // the fallback icon.
            dynamicObject.set("attach_type", "1");
            iconImage = getAttachIconUrl(urlPath);
            dynamicObject.set("icon_url", iconImage);
            dynamicObject.set("snapshot_url", iconImage);
        } else if ("doc".equalsIgnoreCase(fileType) || "docx".equalsIgnoreCase(fileType)) {
            // Office and text types get fixed codes 5 to 8 and no icon or snapshot here, so
            // previews fall back to the per-type icon.
            dynamicObject.set("attach_type", "5");
        } else if ("xls".equalsIgnoreCase(fileType) || "xlsx".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "6");
        } else if ("pptx".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "7");
        } else if ("txt".equalsIgnoreCase(fileType)) {
            dynamicObject.set("attach_type", "8");
        } else {
            // The allowed types that reach this branch are png, bmp, jpg, jpeg and webp. These
            // images get type "2" and use the file itself as their snapshot.
            dynamicObject.set("snapshot_url", urlPath);
            dynamicObject.set("attach_type", "2");
        }
        // New attachments always start in the "other" category.
        dynamicObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        dynamicObject.set("original_name", originalFileName);
        dynamicObject.set("attach_hash_value", attachHash);
        dynamicObject.set("update_time", new Date());
        dynamicObject.set("create_time", createTime);
        dynamicObject.set("attach_name", fileName);
        dynamicObject.set("user", userId);
        dynamicObject.set("file_extension", fileType);
        dynamicObject.set("rim_user", rim_user);

        // attach_no is a random UUID, unrelated to the file name or its hash.
        String attachNo = UUID.randomUUID();
        dynamicObject.set("attach_no", attachNo);
        dynamicObject.set("attach_url", urlPath);

        // save returns an array, and its first element, the saved entity, replaces the local
        // object.
        dynamicObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{dynamicObject})[0];

        return dynamicObject;
    }

    /**
     * 获取DynamicObject预览地址（缩略图优先；其次icon；固定icon）
     */
    public static String getPreviewIconUrl(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        String iconImage;
        // Order of preference is snapshot_url, then icon_url, then the fixed icon for attach_type.
        if (StringUtils.isNotEmpty(dynamicObject.getString("snapshot_url"))) {
            iconImage = dynamicObject.getString("snapshot_url");
        } else if (StringUtils.isNotEmpty(dynamicObject.getString("icon_url"))) {
            iconImage = dynamicObject.getString("icon_url");
        } else {
            iconImage = AttachConstant.getAttachIconUrl(dynamicObject.getString("attach_type"));
        }
        // For images (type "2") the original file URL overrides whatever was chosen above, even a
        // non-empty snapshot.
        if ("2".equals(dynamicObject.getString("attach_type"))) {
            iconImage = dynamicObject.getString("attach_url");
        }
        return iconImage;
    }

    /**
     * 获取JSONObject预览地址（缩略图优先；其次icon；固定icon）
     */
    public static String getPreviewIconUrl(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String iconImage;
        // Same choice as the entity version, but it reads camel-case keys: snapshotUrl, iconUrl,
        // attachType and attachUrl.
        if (StringUtils.isNotEmpty(jsonObject.getString("snapshotUrl"))) {
            iconImage = jsonObject.getString("snapshotUrl");
        } else if (StringUtils.isNotEmpty(jsonObject.getString("iconUrl"))) {
            iconImage = jsonObject.getString("iconUrl");
        } else {
            iconImage = AttachConstant.getAttachIconUrl(jsonObject.getString("attachType"));
        }
        if ("2".equals(jsonObject.getString("attachType"))) {
            iconImage = jsonObject.getString("attachUrl");
        }
        return iconImage;
    }

    /**
     * 获取DynamicObject预览完整地址
     */
    public static String getPreviewIconFullUrl(DynamicObject dynamicObject) {
        String iconImage = getPreviewIconUrl(dynamicObject);
        // Turns the relative path chosen above into a full file URL.
        return UrlServiceUtils.getFileFullUrl(iconImage);
    }

    /**
     * 获取JSONObject预览完整地址
     */
    public static String getPreviewIconFullUrl(JSONObject jsonObject) {
        String iconImage = getPreviewIconUrl(jsonObject);
        // JSON counterpart of the method above.
        return UrlServiceUtils.getFileFullUrl(iconImage);
    }
}
