package kd.imc.rim.formplugin.fpzs;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手主界面
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    /**
     * 附件上传保存,并更新界面附件
     *
     * @param uploadUrls
     */
    private void updateAttachView(JSONArray uploadUrls) {
        if (CollectionUtils.isEmpty(uploadUrls)) {
            return;
        }
        logger.info("附件上传请求参数:{}", uploadUrls);

        // 附件上传绑定单据号
        IPageCache pageCache = new PageCache(this.getView().getPageId());
        String serialNo = pageCache.get("add_attach");
        if (!StringUtils.isEmpty(serialNo)) {
            this.getPageCache().remove("add_attach");
        }

        FpzsMainService.getCustomParam(this);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        Long.valueOf(RequestContext.get().getUserId());
        for (int i = 0; i < uploadUrls.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> urlObj = (Map<String, Object>) uploadUrls.get(i);
            if (CollectionUtils.isEmpty(urlObj)) {
                continue;
            }
            Object resource = urlObj.get("resource");
            DynamicObject attachObject = null;
            String strUrl = urlObj.get("url").toString();
            String originalName = urlObj.get("name").toString();

            String fileName = StringUtils.substring(originalName.substring(0, originalName.lastIndexOf('.')), 0, 80);

            if (StringUtils.isEmpty(fileName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请注意，文件名称不能为空", "FpzsMainPlugin_129", "imc-rim-formplugin"));
                continue;
            }

            String fileExtension = originalName.substring(originalName.lastIndexOf('.') + 1);
            if (StringUtils.isEmpty(fileExtension)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无法识别文件格式，请确认文件是否正常", "FpzsMainPlugin_130", "imc-rim-formplugin"));
                continue;
            }
            String fileFormat = FileUtils.getFileType(originalName);

            String attachHash = null;
            boolean isTempFile = false;
           // 扫描仪
            if (!ObjectUtils.isEmpty(resource) && "scanner".equals(resource.toString())) {
                attachObject = newAttachDynamicObj();
                attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
                logger.info("【发票助手上传附件】-url地址：{}hash值：{},文件名：{}", strUrl, attachHash, originalName);
            } else {
                // 本地上传
                try {
                    isTempFile = strUrl.startsWith("http");
                } catch (Exception e) {
                    logger.error("临时文件判断异常:", e);
                    isTempFile = false;
                }
                if (isTempFile) {
                    attachHash = FileUploadUtils.getSHA256FromCache(strUrl);
                } else {
                    attachHash = FileUploadUtils.getSHA256FromAttach(strUrl);
                }
                attachObject = newAttachDynamicObj();
                logger.info("上传附件临时文件，isTempFlie:{}，url:{}", isTempFile, strUrl);
                if (isTempFile) {
                    InputStream inputStream = null;
                    try {
                        inputStream = tempFileCache.getInputStream(strUrl);
                        strUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("attach") + attachHash + '.' + fileFormat, originalName, inputStream);
                        if (StringUtils.isEmpty(strUrl)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s文件上传失败，请重试", "FpzsMainPlugin_131", "imc-rim-formplugin"), originalName), 2000);
                            continue;
                        }
                    }catch(Exception e) {
                        logger.error("临时文件上传异常:", e);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s文件上传超时，请重试", "FpzsMainPlugin_132", "imc-rim-formplugin"), originalName), 2000);
                        continue;
                    }finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                logger.error("附件文件流关闭失败:", e);
                            }
                        }
                    }
                }
            }
            attachObject.set("update_time", new Date());
            attachObject.set("attach_hash_value", attachHash);
            attachObject.set("attach_url", strUrl);

            if (ObjectUtils.isEmpty(attachObject.get("attach_category"))
                    && ObjectUtils.isEmpty(attachObject.get("attach_category.id"))) {
                attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
            } else if (!ObjectUtils.isEmpty(attachObject.get("attach_category.id"))) {
                attachObject.set("attach_category", attachObject.getLong("attach_category.id"));
            }

            String iconImage = "";
            if ("pdf".equalsIgnoreCase(fileFormat) || "ofd".equalsIgnoreCase(fileFormat)) {
                iconImage = FpzsAttachService.getAttachIconUrl(strUrl);
                attachObject.set("icon_url", iconImage);
                attachObject.set("snapshot_url", iconImage);
                if ("pdf".equalsIgnoreCase(fileFormat)) {
                    attachObject.set("attach_type", "1");
                } else {
                    attachObject.set("attach_type", "4");
                }
            } else if ("doc".equalsIgnoreCase(fileFormat) || "docx".equalsIgnoreCase(fileFormat)) {
                //  此处为docx、doc文件处理
                attachObject.set("attach_type", "5");

            } else if ("xls".equalsIgnoreCase(fileFormat) || "xlsx".equalsIgnoreCase(fileFormat)) {
                //  此处为xlsx、xls文件处理
                attachObject.set("attach_type", "6");
            } else if ("pptx".equalsIgnoreCase(fileFormat)) {
                //  此处为pptx文件处理
                attachObject.set("attach_type", "7");
            } else if ("txt".equalsIgnoreCase(fileFormat)) {
                //  此处为txt文件处理
                attachObject.set("attach_type", "8");
            } else {
                attachObject.set("attach_type", "2");
            }

            attachObject.set("file_extension", fileExtension);
            attachObject.set("attach_name", fileName);
            attachObject.set("remark", urlObj.get("description"));
            attachObject.set("original_name", fileName + '.' + fileExtension);
            DynamicObject attachSaveObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attachObject})[0];

            JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));
            JSONArray attachArray = new JSONArray();
            attachArray.add(attachInfo);

            //保存附件关联关系，发票助手专用
            if (!StringUtils.isEmpty(serialNo)) {
                saveAttachRelation(serialNo, attachObject.getPkValue().toString());
            }

            String pageId = this.getView().getPageId();
            FpzsMainService.cacheAttachList(pageId, SerializationUtils.toJsonString(attachArray));
            updateAttachModel(attachObject, serialNo);

        }
        int attachCount = this.getModel().getEntryRowCount("attach_grid_entry");
        this.showAttachFlex(attachCount);
        this.calculationSum();
    }

    /**
     * 将勾选发票的个人附件查询显示附件列表
     *
     * @param invoiceIds
     */
    private void addPersonalAttach(List<Long> invoiceIds) {
        QFilter qFilter = new QFilter("id", "in", invoiceIds);
        DynamicObjectCollection objects = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
        if (!CollectionUtils.isEmpty(objects)) {
            for (DynamicObject object : objects) {
                addPersonalAttach(object.getString("serial_no"));
            }
        }
    }

    /**
     * 附件查询 + 显示附件列表
     *
     * @param serialNo 业务单据号
     */
    private void addPersonalAttach(String serialNo) {
        AttachQueryService attachQueryService = new AttachQueryService();
        DynamicObject[] attachs = attachQueryService.getAttachsByInvoiceSerialNo(serialNo);
        showAttachs(attachs, serialNo);
    }

    /**
     * 显示附件（附件列表 + 附件卡片）
     *
     * @param attachs
     * @param serialNo
     */
    private void showAttachs(DynamicObject[] attachs, String serialNo) {
        if (!ObjectUtils.isEmpty(attachs)) {
            Set<String> existsSet = new HashSet<>(8);
            int count = this.getModel().getEntryRowCount("attach_grid_entry");
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    existsSet.add(String.valueOf(this.getModel().getValue("attachid", i)));
                }
            }
            JSONArray attachArray = new JSONArray();
            for (DynamicObject attach : attachs) {
                String attachId = String.valueOf(attach.getLong("id"));
                if (!existsSet.add(attachId)) {
                    continue;
                }
                attachArray.add(DynamicObjectUtil.dynamicObject2Map(attach));
                updateAttachModel(attach, serialNo);
            }
            String pageId = this.getView().getPageId();
            FpzsMainService.cacheAttachList(pageId, SerializationUtils.toJsonString(attachArray));
            this.calculationSum();
        }
    }

    /**
     * 返回office转换的pdf链接
     *
     * @param originalFileName
     * @param officeUrl
     * @return
     */
    private String officeToPdf(String originalFileName, String officeUrl) {
        Map<String, Object> preview = FileServiceFactory.getAttachmentFileService().preview(originalFileName, officeUrl, "userAgent");
        this.getView().previewAttachment(preview);
        String pdfUrl = "";
        InputStream pdfInputStream = null;
        try {
            pdfInputStream = (InputStream) preview.get(PreviewParams.RESULT.getEnumName());
            String fileName = originalFileName.substring(0, originalFileName.lastIndexOf('.'));
            String pdfFileName = fileName.concat(".pdf");
            String pdfFilePath = "/rim/attach/pdf/" + pdfFileName;
            pdfUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(pdfFileName, pdfFilePath, pdfInputStream));
        } catch (Exception e) {
            logger.info("发票助手-office文件转pdf失败:" + e);
            this.getView().showErrorNotification(ResManager.loadKDString("office文件转pdf失败，该文件将无法进行预览", "FpzsMainPlugin_133", "imc-rim-formplugin"));
            return pdfUrl;
        } finally {
            IOUtils.closeQuietly(pdfInputStream);
        }
        return pdfUrl;
    }

    /**
     * 保存附件关联关系
     * 仅仅适用于发票助手业务单据
     *
     * @param serialNo     发票助手的业务单据号
     * @param attachPkValue
     */
    private void saveAttachRelation(String serialNo, String attachPkValue) {
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter attachRelationFilter = new QFilter("attach_id", "=", attachPkValue)
                .and("relation_type", "=", "3")
                .and("relation_id", "=", serialNo);
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation", "id", attachRelationFilter.toArray());
        if (relations == null || relations.size() == 0) {
            DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            relationObject.set("attach_id", attachPkValue);
            relationObject.set("relation_type", "3");
            relationObject.set("relation_id", serialNo);
            SaveServiceHelper.save(new DynamicObject[]{relationObject});
        }
    }

    /*
    更新下固定列表中
     */
    private void updateAttachModel(DynamicObject attachObject, String serialNo) {
        Object categoryId = DynamicObjectUtil.getDynamicObjectLongValue(attachObject.get("attach_category"));
        QFilter categoryFilter = new QFilter("id", "=", categoryId);
        DynamicObject attachCategory = QueryServiceHelper.queryOne("bdm_attach_type", "name,simplify_name", categoryFilter.toArray());
        if (attachCategory == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到附件分类", "FpzsMainPlugin_134", "imc-rim-formplugin"));
            return;
        }
        String categorySimplifyName = attachCategory.getString("simplify_name");
        String categoryName = attachCategory.getString("name");
        if (StringUtils.isEmpty(categorySimplifyName)) {
            categorySimplifyName = ResManager.loadKDString("其他", "FpzsMainPlugin_135", "imc-rim-formplugin");
        }
        if (StringUtils.isEmpty(categoryName)) {
            categoryName = ResManager.loadKDString("其他附件", "FpzsMainPlugin_136", "imc-rim-formplugin");
        }

        int attachIndex = this.getModel().createNewEntryRow("attach_grid_entry");

        String attachType = attachObject.getString("attach_type");
        String fileExtension = attachObject.getString("file_extension");

        this.getModel().setValue("attach_no", attachObject.get("attach_no"), attachIndex);
        this.getModel().setValue("attach_type", attachType, attachIndex);
        this.getModel().setValue("attach_name", attachObject.get("attach_name"), attachIndex);
        Date uploadDate = attachObject.getDate("create_time");
        uploadDate = Optional.ofNullable(uploadDate).orElseGet(() -> new Date());
        this.getModel().setValue("upload_date", uploadDate, attachIndex);
        this.getModel().setValue("attach_path", attachObject.get("attach_url"), attachIndex);
        this.getModel().setValue("original_name", attachObject.get("original_name"), attachIndex);
        this.getModel().setValue("attach_icon", attachObject.get("icon_url"), attachIndex);
        this.getModel().setValue("attach_no", attachObject.getString("attach_no"), attachIndex);
        this.getModel().setValue("attach_category_grid", categoryId, attachIndex);
        this.getModel().setValue("attach_categoryid", categoryId, attachIndex);
        this.getModel().setValue("file_extension", fileExtension, attachIndex);

        if (!StringUtils.isEmpty(serialNo)) {
            this.getModel().setValue("serial_no3", serialNo, attachIndex);
        }
        this.getModel().setValue("attachid", attachObject.getPkValue(), attachIndex);
        this.getModel().setValue("attach_remark", attachObject.getString("remark"), attachIndex);
        int attachCardIndex = this.getModel().createNewEntryRow("attach_card_entry");
        this.getModel().setValue("attach_category", categorySimplifyName, attachCardIndex);
        this.getModel().setValue("attach_name_grid", attachObject.get("attach_name"), attachCardIndex);
        String imageUrl = getAttachSnapshotUrl(attachObject);
        this.getModel().setValue("attach_image_grid", imageUrl, attachCardIndex);
    }

    /**
     * 获取固定列表中附件的快照链接
     *
     * @param attachObject
     * @return
     */
    private String getAttachSnapshotUrl(DynamicObject attachObject) {
        String attachType = attachObject.getString("attach_type");
        String imageUrl = "";
        String domain = UrlService.getDomainContextUrl();
        if ("1".equals(attachType) || "4".equals(attachType)) {
            //pdf ofd
            imageUrl = UrlServiceUtils.getDownloadUrl(attachObject.get("icon_url").toString());

        } else if ("8".equals(attachType)) {
            //txt
            imageUrl = domain.concat("/icons/pc/label/fpy_txt.png");
        } else if ("5".equals(attachType)) {
            //word
            imageUrl = domain.concat("/icons/pc/label/fpy_word_doc.png");
        } else if ("6".equals(attachType)) {
            //excel
            imageUrl = domain.concat("/icons/pc/label/fpy_excel_xls.png");
        } else if ("7".equals(attachType)) {
            //pptx
            imageUrl = domain.concat("/icons/pc/label/fpy_ppt.png");
        } else if ("3".equals(attachType)) {
            //link
        } else {
            //图片
            imageUrl = UrlServiceUtils.getDownloadUrl(attachObject.get("attach_url").toString());
        }
        return imageUrl;
    }

    private DynamicObject newAttachDynamicObj() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
        DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attachObject.set("create_time", new Date());
        attachObject.set("update_time", new Date());
        attachObject.set("user", userId);
        attachObject.set("rim_user", customParam.get("rim_user"));
        String attachNo = UUID.randomUUID();
        attachObject.set("attach_no", attachNo);
        attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        return attachObject;
    }

    private void showAttachUpload() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attach_upload");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_attach_upload");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds, JSONArray invoiceArray) {
        JSONArray showArray = new JSONArray();

        if (!CollectionUtils.isEmpty(invoiceIds)) {
            for (Long id : invoiceIds) {
                JSONObject obj = new JSONObject();
                obj.put("mainId", id);
                showArray.add(obj);
            }
        }

        if (!CollectionUtils.isEmpty(unchekInvoiceIds)) {
            for (Long id : unchekInvoiceIds) {
                JSONObject obj = new JSONObject();
                obj.put("unCheckId", id);
                showArray.add(obj);
            }
        }

        if (!CollectionUtils.isEmpty(invoiceArray)) {
            showArray.addAll(invoiceArray);
        }

        refreshInvoiceList(showArray);
        return Boolean.TRUE;
    }

    private void refreshInvoiceList(JSONArray invoiceArray) {
        this.showTipRefresh(invoiceArray, true);
    }

}
