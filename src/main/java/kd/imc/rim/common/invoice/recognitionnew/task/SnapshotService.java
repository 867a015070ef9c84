/*
 * Makes a JPG snapshot of a PDF or OFD file and stores it on the file service. Both outer methods
 * read the file bytes, call the byte-level createSnapshot and write the returned path back. One
 * writes to the invoice file record found by serial number, the other to a batch of snapshot task
 * rows. Paths are registered under the file hash plus ".jpg", so a later call with the same hash
 * can reuse them unless replace is set.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 文件快照：PDF（或 OFD）首页转为 JPG，上传到文件服务
 */
public class SnapshotService {

    private static final Log logger = LogFactory.getLog(SnapshotService.class);

    /**
     * @param file     文件内容
     * @param fileHash 文件摘要（已有快照时可按此复用）
     * @param fileUrl  文件在文件服务中的路径
     * @param fileName 快照的文件名
     * @param fileType pdf 或 ofd
     * @param replace  已有快照时仍重新生成
     * @return {snapshotUrl: 快照在文件服务中的路径，失败时为空}
     */
    /**
     * 发票（流水号）文件记录中的 PDF/OFD 生成快照并写回记录，返回 {snapshotUrl}；无文件时为空
     */
    public JSONObject updateInvoiceFile(String fileHash, String serialNo) {
        kd.bos.dataentity.entity.DynamicObject file = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("rim_invoice_file",
                "pdf_url,ofd_url,snapshot_url", new kd.bos.orm.query.QFilter("serial_no", "=", serialNo).toArray());
        if (file == null) {
            return new JSONObject();
        }
        // The PDF address is used whenever it is non-empty, otherwise the OFD one, and fileType
        // follows the same choice.
        boolean pdf = !kd.imc.rim.common.utils.StringUtils.isEmpty(file.getString("pdf_url"));
        String url = pdf ? file.getString("pdf_url") : file.getString("ofd_url");
        JSONObject result = createSnapshot(FileUtils.getAttachmentByte(url), fileHash, url, serialNo + ".jpg", pdf ? "pdf" : "ofd", false);
        // The record is saved only when a path came back, so a failed conversion keeps the old
        // snapshot_url.
        if (!result.getString("snapshotUrl").isEmpty()) {
            file.set("snapshot_url", result.getString("snapshotUrl"));
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {file});
        }
        return result;
    }

    /**
     * 重新生成快照任务（rim_invoice_snapshot）的快照：成功 status 1，失败 2，处理次数加一
     */
    public void createSnapshot(java.util.List<Object> pks) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(pks.toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType("rim_invoice_snapshot"));
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            byte[] file = FileUtils.getAttachmentByte(row.getString("file_url"));
            String hash = file == null ? "" : FileConvertUtils.getSHA256(file);
            String url = createSnapshot(file, hash, row.getString("file_url"), row.getString("serial_no") + ".jpg",
                    row.getString("file_type"), true).getString("snapshotUrl");
            row.set("snapshot_url", url);
            // Status "2" marks a failure and "1" a success, and deal_times counts every attempt.
            row.set("status", url.isEmpty() ? "2" : "1");
            row.set("deal_times", row.getInt("deal_times") + 1);
            row.set("update_time", new java.util.Date());
        }
        // All rows are saved together in one call after the loop.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }

    public JSONObject createSnapshot(byte[] file, String fileHash, String fileUrl, String fileName, String fileType, boolean replace) {
        JSONObject result = new JSONObject();
        // With replace false, a path already registered for this hash is reused and no conversion
        // runs.
        String snapshotUrl = replace ? null : FileUtils.queryFilePath(fileHash + ".jpg");
        if (snapshotUrl == null && file != null) {
            try {
                // Any fileType other than ofd is treated as PDF bytes.
                byte[] pdf = "ofd".equalsIgnoreCase(fileType) ? kd.imc.rim.file.utils.ofd.OfdConvertUtil.convertToPdf(file) : file;
                snapshotUrl = FileConvertUtils.pdf2image(pdf, "jpg");
                FileUtils.saveFilePath(fileName, snapshotUrl, fileHash + ".jpg", "jpg");
            } catch (IOException | RuntimeException e) {
                logger.error("快照生成失败：" + fileUrl, e);
            }
        }
        // Callers test for an empty string, so a missing snapshot becomes "" rather than null.
        result.put("snapshotUrl", snapshotUrl == null ? "" : snapshotUrl);
        return result;
    }
}
