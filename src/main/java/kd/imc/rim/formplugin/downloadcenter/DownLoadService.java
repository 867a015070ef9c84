/*
 * Runs background work for the download centers. dealSync hands InvoiceFileDownloadService.deal
 * and InvoiceExportService.deal to the thread pool, and clearSync does the same for clear. clear
 * holds a distributed lock and removes the files of finished records applied for more than seven
 * days ago, first in rim_download_center and then in bdm_download_center. Each fully cleaned
 * record is marked so that later runs skip it. upload stores bytes at a fixed path built from the
 * file name, and doZip writes one zip entry to a stream the caller supplies.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量下载文件生成服务
 */
public class DownLoadService {

    private static Log logger = LogFactory.getLog(DownLoadService.class);

    /**
     * 启动异步处理
     */
    public void dealSync() {
        // Each job gets its own task name and a new service instance, so the download and export
        // jobs run independently.
        ThreadPools.executeOnce("DownLoadService_deal", () -> {
            new InvoiceFileDownloadService().deal();
        });
        ThreadPools.executeOnce("DownLoadService_export", () -> {
            new InvoiceExportService().deal();
        });
    }

    /**
     * 启动异步删除
     */
    public void clearSync() {
        ThreadPools.executeOnce("DownLoadService_clear", () -> {
            clear();
        });
    }


    public void deal() {

    }

    public void clear() {
        // When tryLock fails because another holder has the "downFile_clear" lock, this run
        // deletes nothing. Try-with-resources releases the lock afterwards.
        try (DLock lock = DLock.create("downFile_clear")) {

            if (lock.tryLock()) {
                // Each delete method catches its own exceptions, so a failure in the rim cleanup
                // does not stop the bdm cleanup.
                deleteRimFile();
                deleteBdmFile();
            }

        } catch (Throwable e) {
            throw e;
        }
    }

    private void deleteBdmFile() {
        try {
            // The cutoff is exactly seven days before now, so a run at noon picks records applied
            // before noon seven days earlier.
            Date lastDate = DateUtils.addDay(new Date(), -7);
            QFilter filter1 = new QFilter("applytime", "<", lastDate);
            // Only records with handlestate "2" and delstate "1" are picked; setting delstate to
            // "2" below keeps cleaned records out of later runs.
            QFilter filter2 = new QFilter("handlestate", "=", "2");
            QFilter filter3 = new QFilter("delstate", "=", "1");
            DynamicObjectCollection collect = QueryServiceHelper.query("bdm_download_center", "id", new QFilter[]{filter1, filter2, filter3});
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            List<DynamicObject> updateList = new ArrayList<>(8);
            for (DynamicObject object : collect) {

                // The query returns only ids, so the full record is loaded to read its entries and
                // save it back.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(object.get("id"), "bdm_download_center");

                DynamicObjectCollection fileDetail = obj.getDynamicObjectCollection("file_detail");
                String fileurl = obj.getString("fileurl");

                boolean flag = true;

                // If the main file cannot be deleted, the record is skipped and left with delstate
                // "1", so the next run retries it.
                if (!StringUtils.isEmpty(fileurl)) {
                    try {
                        fileService.delete(fileurl);
                    } catch (Exception e) {
                        flag = false;
                        continue;
                    }
                }

                // A failed detail file marks the record incomplete, but the remaining files are
                // still attempted.
                for (DynamicObject file : fileDetail) {
                    try {
                        fileService.delete(file.getString("detail_url"));
                    } catch (Exception e) {
                        flag = false;
                    }
                }
                // Only records whose every deletion succeeded are saved; partly cleaned records
                // are retried on the next run.
                if (flag) {
                    obj.set("delstate", "2");
                    updateList.add(obj);
                }
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("删除下载文件记录失败", e);
        }
    }

    /**
     * 删除rim下载中心的文件
     */
    private void deleteRimFile() {
        try {
            Date lastDate = DateUtils.addDay(new Date(), -7);
            QFilter filter1 = new QFilter("applytime", "<", lastDate);
            QFilter filter2 = new QFilter("state", "=", "2");
            // Picks finished records (state "2") applied before the seven-day cutoff.
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_download_center", "id", new QFilter[]{filter1, filter2});

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            List<DynamicObject> updateList = new ArrayList<>(8);
            for (DynamicObject object : collect) {

                DynamicObject obj = BusinessDataServiceHelper.loadSingle(object.get("id"), "rim_download_center");
                DynamicObjectCollection fileDetail = obj.getDynamicObjectCollection("upload_detail");
                DynamicObjectCollection detail = obj.getDynamicObjectCollection("detail");
                // The detail entries are cleared only in memory; the change is saved only if every
                // file deletion succeeds.
                detail.clear();

                boolean flag = true;

                for (DynamicObject file : fileDetail) {
                    try {
                        fileService.delete(file.getString("service_url"));
                    } catch (Exception e) {
                        flag = false;
                    }
                }
                if (flag) {
                    // State "4" is the cleaned state that BatchListPlugin reports as already
                    // cleared and skips when deleting.
                    obj.set("state", "4");
                    updateList.add(obj);
                }
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("删除下载文件记录失败", e);
        }
    }

    public String upload(String fileName, byte[] zipByte) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        //上传到金蝶云附件中心
        String storePath = "/rim/downtemp/" + fileName;
        FileItem fileItem = new FileItem(fileName, storePath, new ByteArrayInputStream(zipByte));
        if (fileService.exists(storePath)) {
            fileService.delete(storePath);
        }
        String fileUrl = fileService.upload(fileItem);
        return fileUrl;
    }


    public void doZip(byte[] buffer, ZipOutputStream out, String dir, String entryName) throws IOException {
        // An empty dir puts the entry at the zip root; dir "pdf" with entryName "a.pdf" gives
        // "pdf/a.pdf".
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }
        ZipEntry entry = new ZipEntry(entryName);
        // The entry is opened, written and closed in one call, so the same stream can take the
        // next entry. The caller still has to finish and close the stream.
        out.putNextEntry(entry);
        out.write(buffer);
        out.closeEntry();
    }


}
