/*
 * Accepts a base64-encoded file in a JSON request, stores it and returns its download location as
 * fileDownUrl. The request is mapped onto RecognitionCheckParam, and a random UUID file name gets
 * an extension chosen from fileType. upFileOfBase64 reuses an already stored copy when the same
 * type and content were uploaded before, and otherwise uploads and records a new one. Missing
 * data, empty base64 and an unknown file type all abort with a thrown MsgException rather than a
 * fail result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;

/**
 * 文件上传
 *
 */
public class UploadFileService extends AbstractMessageServie {

    private static Log logger = LogFactory.getLog(UploadFileService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
    	long start = System.currentTimeMillis();
    	JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        if (data == null) {
            // Rejections here are thrown rather than returned, with code 0009 for a missing body
            // and 0010 for empty base64.
            throw new MsgException("0009",ResManager.loadKDString("参数为空","UploadFileService_0", "imc-rim-formplugin", new Object[0]));
        }
        String base64 = data.getString("base64");
        if(StringUtils.isEmpty(base64)) {
        	throw new MsgException("0010",ResManager.loadKDString("参数为空","UploadFileService_0", "imc-rim-formplugin", new Object[0]));
        }
        RecognitionCheckAPIService.RecognitionCheckParam rcParam = JSONObject.toJavaObject(data, RecognitionCheckAPIService.RecognitionCheckParam.class);
		String fileName = fileName(rcParam.getFileType());
        String fileUrl = upFile(rcParam, fileName);
        //返回结果，成功
        ApiResult result = successResult();
        JSONObject attachData = new JSONObject();
        attachData.put("fileDownUrl", fileUrl);
        result.setData(attachData);
        // The elapsed time covers parsing, naming, and either the upload or the lookup of an
        // existing copy.
        logger.info("【发票云API】识别查验，识别查验耗时{}",System.currentTimeMillis() - start);
        return result;
    }

    /**
     * 生成文件名
     */
    private String fileName(String fileType){
		// Numeric codes and names both map to extensions; e.g. "2" gives .png and "OFD" gives
		// .ofd, while any type FileUtils.isImage accepts becomes .jpg. A type matching none of
		// these leaves filePix empty and is rejected.
		String fileName = String.valueOf(UUID.randomUUID());
		String filePix = "";
		if(StringUtils.equals(fileType, "1")){
			filePix = ".pdf";
		}else if(StringUtils.equals(fileType, "2")){
			filePix = ".png";
		}else if(StringUtils.equals(fileType, "4")){
			filePix = ".ofd";
		}else if(StringUtils.equalsIgnoreCase(fileType, "pdf")){
			filePix = ".pdf";
		}else if(StringUtils.equalsIgnoreCase(fileType, "ofd")){
			filePix = ".ofd";
		}else if(FileUtils.isImage(fileType)){
			filePix = ".jpg";
		}
		if(StringUtils.isEmpty(filePix)) {
			throw new MsgException("0009",ResManager.loadKDString("文件类型错误","UploadFileService_1", "imc-rim-formplugin", new Object[0]));
		}
		return fileName + filePix;
	}

    private String upFile(RecognitionCheckAPIService.RecognitionCheckParam rcParam, String fileName){
		return upFileOfBase64(rcParam.getBase64(), rcParam.getFileType(), fileName);
	}

    /**
     * 上传base64文件，相同内容已上传过时直接返回已有路径
     */
    private String upFileOfBase64(String base64, String fileType, String fileName){
		// The file id is a SHA-256 of fileType followed by the base64 text, so identical content
		// sent under different types is stored twice.
		String url = FileUploadUtils.getInvoiceDir("invoice") + fileName;
		String fileId = MD5.SHA256Hex(fileType + base64);
		String path = FileUtils.queryFilePath(fileId);
		// When a stored path exists for this id it is returned as is, and the freshly built url
		// and fileName go unused. Otherwise the new upload path is saved against the id for later
		// reuse.
		if(StringUtils.isEmpty(path)){
			path = FileUploadUtils.uploadBase64(url, fileName, base64);
			FileUtils.saveFilePath("", path, fileId, fileType);
		}
		// The logged url is the newly built one, even when an existing path is what gets returned.
		logger.info("上传服务器：fileName：" + fileName + ", url：" + url + ", fileId: " + fileId);
		return path;
	}

}
