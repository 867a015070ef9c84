/*
 * Downloads pending invoice files listed in rim_invoice_file_aws on worker threads, each taking
 * the rows whose id modulo the configured thread count equals its own number. Each row is fetched
 * by URL. On success the bytes go to the attachment file service, and the path and a SHA-256 hash
 * are written into rim_invoice_file. A missing file or an error raises deal_times and marks the
 * row failed after three tries. The cache key stop-downAwsFile is checked before starting and
 * before each row, so setting it halts work between rows.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 发票云发票文件下载（rim_invoice_file_aws）：待下载（status 0）的文件按地址取回，存到文件服务器并记入发票文件表
 * rim_invoice_file；失败累计处理次数，3 次后记为失败（status 2）。缓存 stop-downAwsFile 存在时停止
 */
public class FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleService.class);
    private static final String STOP_KEY = "stop-downAwsFile";
    private static final int MAX_DEAL_TIMES = 3;

    private FileHandleService() {
    }

    /**
     * 启动一个下载线程；线程号 threadNo 只处理 id 按线程数取模后为它的行（参数 down_invoice_thread 为线程数）
     */
    public static void startDownAwsFile(String threadNo) {
        if (CacheHelper.get(STOP_KEY) != null) {
            LOGGER.info("发票文件下载已停止");
            return;
        }
        // The task name includes the thread number, and executeOnceIncludeRequestContext carries
        // the request context to the worker.
        ThreadPools.executeOnceIncludeRequestContext("downAwsFile" + threadNo, () -> downFiles(threadNo));
    }

    private static void downFiles(String threadNo) {
        // A thread setting below one is raised to one, so the modulo below never divides by zero.
        int threads = Math.max(1, BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("down_invoice_thread")).intValue());
        // E.g. with 4 threads, threadNo "6" gives 2, and this worker then handles only ids such as
        // 2, 6 and 10.
        long no = Long.parseLong(threadNo) % threads;
        // Only pending rows with fewer than three attempts are loaded, ordered by id.
        QFilter filter = new QFilter("status", "=", "0").and("deal_times", "<", MAX_DEAL_TIMES);
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice_file_aws", "serial_no,file_type,file_url,status,deal_times,msg,modifytime",
                filter.toArray(), "id");
        for (DynamicObject row : rows) {
            if (CacheHelper.get(STOP_KEY) != null) {
                return;
            }
            if (row.getLong("id") % threads != no) {
                continue;
            }
            Pair<String, byte[]> content = FileUtils.getFileContent(row.getString("file_url"));
            // The attempt is counted before the outcome is known, so a row at 2 attempts that
            // fails now reaches 3, is set to status 2 and is no longer loaded.
            row.set("deal_times", row.getInt("deal_times") + 1);
            row.set("modifytime", new Date());
            if (content == null) {
                row.set("msg", String.format(ResManager.loadKDString("文件不存在：%s", "FileHandleService_0", "imc-rim-common"), row.getString("file_url")));
                row.set("status", row.getInt("deal_times") >= MAX_DEAL_TIMES ? "2" : "0");
            } else {
                try {
                    saveFile(row.getString("serial_no"), row.getString("file_type"), content);
                    row.set("status", "1");
                    row.set("msg", "");
                } catch (Exception e) {
                    LOGGER.error("发票文件保存异常：" + row.getString("serial_no"), e);
                    row.set("msg", e.getMessage());
                    row.set("status", row.getInt("deal_times") >= MAX_DEAL_TIMES ? "2" : "0");
                }
            }
            // Each row is saved right after processing, so progress survives a stop between rows.
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** 存到 /rim/invoice/<流水号>.<类型>，记入发票文件表的 <类型>_url（pdf、ofd、xml，其余为 image）与文件内容的摘要 file_hash */
    private static void saveFile(String serialNo, String fileType, Pair<String, byte[]> content) {
        // An explicit file type is lower-cased; without one, the type returned with the downloaded
        // content is used.
        String type = fileType == null || fileType.isEmpty() ? content.getLeft() : fileType.toLowerCase();
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(serialNo + "." + type,
                "/rim/invoice/" + serialNo + "." + type, new ByteArrayInputStream(content.getRight())));
        DynamicObject file = BusinessDataServiceHelper.loadSingle("rim_invoice_file", "serial_no,pdf_url,ofd_url,xml_url,image_url,file_hash",
                new QFilter("serial_no", "=", serialNo).toArray());
        if (file == null) {
            file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            file.set("serial_no", serialNo);
        }
        // pdf, ofd and xml go to their own URL field, e.g. "PDF" writes pdf_url; any other type,
        // such as png, overwrites image_url.
        file.set("pdf".equals(type) || "ofd".equals(type) || "xml".equals(type) ? type + "_url" : "image_url", path);
        file.set("file_hash", FileConvertUtils.getSHA256(content.getRight()));
        SaveServiceHelper.save(new DynamicObject[]{file});
    }
}
