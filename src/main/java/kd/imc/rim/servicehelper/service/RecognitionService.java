/*
 * Offers map-in, map-out operations on invoice files: recognition with optional verification,
 * verification from invoice fields, conversion of an OFD file to a JPEG snapshot plus a PDF, and
 * reading PDF invoice content without recognition. Each method starts from a success result and
 * overwrites errcode and description on failure instead of throwing, except that analysis lets
 * non-IO exceptions through. Each operation uses its own failure codes: 9999 for recognition, 9998
 * for verification, 9996 or 9997 for conversion and 9995 for PDF reading. Incoming maps are
 * serialised with SerializationUtils and reparsed as fastjson objects before their fields are
 * read.
 */
package kd.imc.rim.servicehelper.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * @description: 识别校验扩展服务
 */
public class RecognitionService {

    /**
     * Loads the file, recognises it and verifies the recognised invoices for recognitionCheck; one
     * helper is shared by all calls on the same service instance.
     */
    private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();

    // region 识别方法

    /**
     * 识别查验
     */
    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        // DATA is only filled on success; on failure the result keeps its default fields with
        // errcode and description overwritten.
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        com.alibaba.fastjson.JSONObject jsonObj = JSONObject.parseObject(json);
        com.alibaba.fastjson.JSONObject businessParam = new com.alibaba.fastjson.JSONObject();
        // The org comes from the current request context, not from the parameters.
        businessParam.put("orgId", RequestContext.get().getOrgId());
        // 是否查验 0-默认查验 1-不查验
        String notCheck = jsonObj.getString("notCheck");
        // fileHash and pageNo are concatenated so each page gets its own hash, e.g. "abc" and "2"
        // give "abc2"; an absent pageNo is null and Java string concatenation appends "null".
        String fileHash = jsonObj.getString("fileHash");
        String pageNo = jsonObj.getString("pageNo");
        try {
            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(jsonObj.getString("fileUrl"),
                    jsonObj.getString("fileName"));
            if (!StringUtils.isEmpty(fileHash)) {
                fileEntity.setFileHash(fileHash + pageNo);
            }
            List<com.alibaba.fastjson.JSONObject> recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, businessParam);
            // 校验
            if (!"1".equals(notCheck)) {
                List<com.alibaba.fastjson.JSONObject> checkResultList = recognitionCheckHelper
                        .checkInvoiceByRecognitionInfo(recognitionResultList, businessParam);
                result.put(ResultContant.DATA, checkResultList);
            } else {
                result.put(ResultContant.DATA, recognitionResultList);
            }
        } catch (MsgException msgEx) {
            result.put(ResultContant.ERRCODE, msgEx.getErrorCode());
            result.put(ResultContant.DESCRIPTION, msgEx.getErrorMsg());
        } catch (Exception ex) {
            result.put(ResultContant.ERRCODE, "9999");
            result.put(ResultContant.DESCRIPTION, ResManager.loadKDString("识别失败", "RecognitionService_0",
                    "imc-rim-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * 查验
     */
    public Map<String, Object> check(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        // When the parameters cannot be turned into a CheckParam, the bare success result is
        // returned without checkStatus.
        CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(JSONObject.parseObject(json));
        if (checkParam != null) {
            try {
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, 0L, "");
                if (CheckContant.SUCCESS.equals(checkResult.getErrcode()) && checkResult.getData() != null) {
                    Object invoiceEntity = checkResult.getData();
                    // 转换格式
                    String invoiceCheckStr = com.alibaba.fastjson.JSONObject.toJSONString(invoiceEntity);
                    com.alibaba.fastjson.JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
                    // checkStatus is "1" for a verified invoice with data and "2" when the service
                    // returns another code or no data; an exception sets 9998 and leaves
                    // checkStatus unset.
                    result.put("checkStatus", "1");
                    result.put(ResultContant.DATA, invoiceCheckInfo);
                } else {
                    result.put("checkStatus", "2");
                    result.put(ResultContant.ERRCODE, checkResult.getErrcode());
                    result.put(ResultContant.DESCRIPTION, checkResult.getDescription());
                }
            } catch (Exception ex) {
                result.put(ResultContant.ERRCODE, "9998");
                result.put(ResultContant.DESCRIPTION, ResManager.loadKDString("查验失败", "RecognitionService_1",
                        "imc-rim-formplugin", new Object[0]));
            }
        }

        return result;
    }

    /**
     * ofd转换成快照
     */
    public Map<String, Object> ofdConvert(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        com.alibaba.fastjson.JSONObject jsonObj = JSONObject.parseObject(json);
        String ofdUrl = jsonObj.getString("ofdUrl");
        String fileName = jsonObj.getString("fileName");
        // Without a name a random id is used; otherwise the text after the last dot is dropped,
        // e.g. "inv.2.ofd" becomes "inv.2", while ".ofd", whose dot is at index 0, is kept whole.
        if (fileName == null) {
            fileName = UUID.randomUUIDZero();
        } else {
            if (fileName.lastIndexOf('.') > 0) {
                int indx = fileName.lastIndexOf('.');
                if (indx > 0) {
                    fileName = fileName.substring(0, indx);
                }
            }
        }
        // Both the .jpg snapshot and the .pdf are stored as savePath/fileName with their
        // extension.
        String savePath = jsonObj.getString("savePath");
        Map<String, String> map = new HashMap<>(2);
        try (InputStream fileInputStream = UrlServiceUtils
                .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(ofdUrl))) {
            // The OFD bytes are read once and reused for both the image and the PDF conversion.
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            byte[] imageByte = OfdConvertUtil.convertToImage(streamByte, 1f, 2, 0);
            try (ByteArrayInputStream stream = new ByteArrayInputStream(imageByte)) {
                String path = FileUploadUtils.upload(savePath + "/" + fileName + ".jpg",
                        fileName + ".jpg", stream);
                // An empty upload path sets 9996 but does not stop the method: the PDF is still
                // made and DATA is still set, with no image key.
                if (StringUtils.isEmpty(path)) {
                    result.put(ResultContant.ERRCODE, "9996");
                    result.put(ResultContant.DESCRIPTION, ResManager.loadKDString("ofd生成快照失败",
                            "RecognitionService_2", "imc-rim-formplugin", new Object[0]));
                } else {
                    map.put("image", path);
                }
            }
            String pdf = FileConvertUtils.ofd2pdf(streamByte, fileName + ".pdf", savePath + "/" + fileName + ".pdf");
            map.put("pdf", pdf);
            result.put(ResultContant.DATA, map);
        } catch (Exception e) {
            result.put(ResultContant.ERRCODE, "9997");
            result.put(ResultContant.DESCRIPTION, ResManager.loadKDString("ofd生成快照失败",
                    "RecognitionService_2", "imc-rim-formplugin", new Object[0]));
        }
        return result;
    }


    /**
     * 解析pdf发票内容，不识别
     */
    public Map<String, Object> analysis(Map<String, Object> param) {
        String fileUrl = (String) param.get("fileUrl");
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        try (InputStream fileInputStream = UrlServiceUtils
                .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            // 先读出字节，PDDocument.load会读完整个流
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            // The page count only decides the isMore flag passed to ItextPdfUtils.analysis, which
            // is given the same bytes.
            try (PDDocument document = PDDocument.load(streamByte)) {
                int numberOfPages = document.getNumberOfPages();
                boolean isMore = false;
                if (numberOfPages > 1) {
                    isMore = true;
                }
                JSONObject pdfInvoice = ItextPdfUtils.analysis(streamByte, isMore);
                // A null analysis leaves a success result without DATA.
                if (pdfInvoice != null) {
                    result.put(ResultContant.DATA, pdfInvoice);
                }
            }
        } catch (IOException e) {
            result.put(ResultContant.ERRCODE, "9995");
            result.put(ResultContant.DESCRIPTION, ResManager.loadKDString("解析失败",
                    "RecognitionService_3", "imc-rim-formplugin", new Object[0]));
        }
        return result;
    }

    //endregion

}
