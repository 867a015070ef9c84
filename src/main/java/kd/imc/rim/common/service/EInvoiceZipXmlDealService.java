/*
 * Routes an uploaded file to invoice recognition: an xml file goes straight to
 * RecognitionCheckService, and anything else is read as a zip whose matching entries are
 * extracted, uploaded back to the file service and recognized one by one. The zip routine is
 * shared with ElectAccVoucherService, which passes other extensions. Results use ResultContant's
 * errcode/description/data envelope.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 电子专票的 XML 文件（或装有 XML 的 zip）：识别、查验并保存其中的发票
 */
public class EInvoiceZipXmlDealService {

    private EInvoiceZipXmlDealService() {
    }

    /**
     * @return {errcode, description, data: 发票报文}
     */
    public static JSONObject analysisAndCheckSave(String url, String fileName, Long orgId, JSONObject businessParam, Map<String, Object> customParam) {
        // The extension of fileName alone picks the branch, so an XML file stored under another
        // extension is opened as a zip.
        if (FileUtils.checkFileType(fileName, new String[] {"xml"})) {
            return RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, customParam, businessParam);
        }
        return recognitionZip(url, businessParam, new String[] {"xml"});
    }

    /**
     * zip 中扩展名为 types 之一的文件放入文件服务（&lt;url&gt;_&lt;文件名&gt;）后逐个识别查验；一个也没有时为失败
     */
    static JSONObject recognitionZip(String url, JSONObject businessParam, String[] types) {
        JSONArray data = new JSONArray();
        int files = 0;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); ZipInputStream zip = new ZipInputStream(in)) {
            // Entry names are cut after the last '/', so nested folders are flattened; directories
            // and files with other extensions are skipped and not counted.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (entry.isDirectory() || !FileUtils.checkFileType(name, types)) {
                    continue;
                }
                // The stored name is the zip's path, an underscore and the entry name, e.g.
                // a/b.zip with entry x.xml gives a/b.zip_x.xml, so entries with the same name in
                // different folders map to the same stored name.
                String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, url + "_" + name,
                        new ByteArrayInputStream(FileUtils.getByte(zip))));
                files++;
                JSONObject result = RecognitionCheckService.getInstance().recognitionCheckInvoice(path, name, null, businessParam);
                if (ResultContant.isSuccess(result)) {
                    data.addAll(result.getJSONArray(ResultContant.DATA));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure while reading resets the counter, so the call reports no
            // recognizable invoice even if some entries were already processed.
            files = 0;
        }
        // Keeps two failures apart: no matching entry at all, versus matching entries in which no
        // invoice was recognized.
        if (files == 0) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("文件中没有可识别的发票", "EInvoiceZipXmlDealService_0", "imc-rim-common"));
        }
        return data.isEmpty() ? ResultContant.createJSONObject("0001", ResManager.loadKDString("未识别到发票", "EInvoiceZipXmlDealService_1", "imc-rim-common"))
                : ResultContant.createSuccessJSONObject(data);
    }
}
