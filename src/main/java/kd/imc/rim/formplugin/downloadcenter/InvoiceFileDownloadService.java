/*
 * Batch-exports invoice files into zip archives for download-center tasks. deal() takes a lock and
 * repeatedly queries up to 100 pending tasks (handlestate "1", file_type "2", appid "rim"),
 * calling downloadByTaskId on each until it reports done. Each call reads the task's invoice
 * entries still at deal_result "0" and passes their ids to download. download resolves file URLs
 * through getInvoiceList and getDownUrl, fetches the contents, zips them up to roughly 50 MB and
 * uploads the archive. The returned URL and processed ids are written back to the task, so a large
 * task is split over several numbered zip files across successive calls.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class InvoiceFileDownloadService extends DownLoadService {


    private static Log LOGGER = LogFactory.getLog(InvoiceFileDownloadService.class);

    // 锁的id
    private final static String lockId = UUID.randomUUIDZero();

    /**
     * Byte threshold of 52,428,800. Once the running total of fetched bytes exceeds it, download
     * stops adding files, so one archive can overshoot by up to the size of the last file added.
     */
    private final static int zipSize = 50 * 1024 * 1024;

    /**
     * Value written to deal_result for entries that download reports as handled; entries still at
     * "0" are picked up on the next call.
     */
    private final static String success = "10";

    @Override
    public void deal() {
        try (DLock lock = DLock.create("downFile" + lockId)) {
            LOGGER.info("BatchDownloadHelper-start");
            if (lock.tryLock()) {
                int i = 0;
                do {
                    i++;
                    QFilter filter1 = new QFilter("handlestate", "=", "1");
                    QFilter filter2 = new QFilter("file_type", "=", "2");
                    QFilter filter3 = new QFilter("appid", "=", "rim");
                    // Tasks that reach state "2" drop out of the next query, so each round sees
                    // only the remaining work.
                    List<Object> pklist = QueryServiceHelper.queryPrimaryKeys("bdm_download_center",
                            new QFilter[] { filter1, filter2, filter3 }, "id", 100);
                    if (pklist == null || pklist.isEmpty()) {
                        break;
                    }
                    // 逐个处理下载任务，直到任务完成
                    for (Object pk : pklist) {
                        // Each task is called again until downloadByTaskId returns true: when the
                        // task is finished, already handled, or its per-task lock is held
                        // elsewhere.
                        boolean finish = downloadByTaskId(pk);
                        while (!finish) {
                            finish = downloadByTaskId(pk);
                        }
                    }
                } while (true);
                LOGGER.info("BatchDownloadHelper-finish" + i);
            } else {
                LOGGER.info("BatchDownloadHelper-运行中");
            }
        }
    }

    /**
     * Processes one archive's worth of a single task and returns whether the task needs no further
     * calls. A per-task lock keeps concurrent runs apart; if it cannot be taken, true is returned
     * so the caller moves on.
     */
    public boolean downloadByTaskId(Object pk) {
        LOGGER.info("BatchDownloadHelper-" + pk);
        boolean finish = false;
        try (DLock lock = DLock.create("downFile" + pk)) {
            if (lock.tryLock()) {
                // 加载下载任务，判断状态，已处理直接返回
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
                String state = obj.getString("handlestate");

                // Any state other than "1" means the task was completed earlier, so it is reported
                // finished without saving.
                if (!"1".equals(state)) {
                    LOGGER.info("BatchDownloadHelper-" + pk + "已经处理2");
                    return true;
                }
                DynamicObjectCollection serialNos = obj.getDynamicObjectCollection("invoice_detail");
                List<Long> pkList = new ArrayList<>(8);
                Map<Long, DynamicObject> fileMap = new HashMap<>(8);
                for (DynamicObject entry : serialNos) {
                    String dealresult = entry.getString("deal_result");
                    // Only entries still at "0" are pending; serial_no holds the invoice id as a
                    // decimal string.
                    if ("0".equals(dealresult)) {
                        String serial = entry.getString("serial_no");
                        Long pkId = BigDecimalUtil.transDecimal(serial).longValue();
                        // Non-positive ids are kept in fileMap but not sent to download, so they
                        // are never marked and do not keep the task open.
                        if (pkId > 0) {
                            pkList.add(pkId);
                        }
                        fileMap.put(pkId, entry);
                    }
                }
                // No positive pending ids left means the task is closed as state "2".
                if (pkList.isEmpty()) {
                    obj.set("handlestate", "2");
                    finish = true;
                } else {
                    DynamicObjectCollection uploaddetail = obj.getDynamicObjectCollection("file_detail");
                    // Archive names are numbered from the existing file_detail row count: with
                    // filename "a.zip" and two rows already, this batch is "a3.zip" and download
                    // receives "a3".
                    int index = uploaddetail.size() + 1;
                    String fileName = obj.getString("filename");
                    String billno = fileName.replace(".zip", "") + index + ".zip";
                    LOGGER.info("BatchDownloadHelper-" + pk + billno + "需要处理" + pkList.size());
                    Map<String, Object> result = download(pkList.toArray(new Long[0]), billno.replace(".zip", ""),obj.getString("original_type"));
                    String url = (String)result.get("url");
                    List<Long> dealList = (List<Long>)result.get("ids");
                    // An empty URL closes the task as state "2", which ends the caller's retry
                    // loop even if entries remain at "0".
                    if (StringUtils.isNotEmpty(url)) {
                        LOGGER.info("BatchDownloadHelper-" + pk + billno + "处理成功" + dealList.size());
                        // The ids from download cover zipped files as well as ids with no file or
                        // a failed fetch; each is marked so the next call skips it.
                        for (Long id : dealList) {
                            DynamicObject entry = fileMap.get(id);
                            entry.set("deal_result", success);
                        }
                        DynamicObject upDetail = uploaddetail.addNew();
                        upDetail.set("detail_url", url);
                        upDetail.set("detail_file_name", billno);
                        // If the size cap stopped download early, fewer ids come back, the task
                        // stays at "1", and the next call builds the next numbered archive from
                        // the remaining entries.
                        if (dealList.size() == pkList.size()) {
                            obj.set("handlestate", "2");
                            finish = true;
                        }
                    } else {
                        obj.set("handlestate", "2");
                        finish = true;
                    }
                }
                // Saving persists the task state, the entry results and the new file_detail row
                // together.
                SaveServiceHelper.save(new DynamicObject[] { obj });
                LOGGER.info("BatchDownloadHelper-" + pk + "已经处理1");
            } else {
                finish = true;
            }
        }
        return finish;
    }

    /**
     * Returns a map with "url" (the uploaded archive, null when no file entry was found), "ids"
     * (every id treated as handled) and "size" (fetched bytes divided by 1024).
     */
    public Map<String,Object> download(Long[] pkList, String zipName,String originalType) {
        //所有下载成功、失败的发票
        List<Long> list = new ArrayList<>(4);
        List<Map<String, String>> fileList = getInvoiceList(pkList,originalType);
        List<Long> existsId = new ArrayList<>(4);
        // Requested ids with no resolvable file are counted as handled up front, so they are
        // marked and not retried.
        fileList.stream().forEach(map -> existsId.add(Long.valueOf(map.get("id"))));
        for (Long id : pkList) {
            if (!existsId.contains(id)) {
                list.add(id);
            }
        }
        int total = 0;
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        try {
            for (Map<String, String> map : fileList) {
                // The zip stream is created lazily, so an empty file list leaves zipOut null and
                // nothing is uploaded.
                if (zipOut == null) {
                    out = new ByteArrayOutputStream();
                    zipOut = new ZipOutputStream(out);
                }
                String url = map.get("url");
                Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
                if (fileContent != null) {
                    total += fileContent.getRight().length;
                    try {
                        doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));
                        list.add(Long.valueOf(map.get("id")));
                    } catch (IOException ee) {
                        list.add(Long.valueOf(map.get("id")));
                    }
                    // The check runs after the file is added, so the file that crosses the cap
                    // stays in this archive. With files of 30 MB and 25 MB the total reaches 55 MB
                    // after the second and the loop stops; later entries stay out of list for a
                    // later call.
                    if (total > zipSize) {
                        break;
                    }
                } else {
                    LOGGER.info("BatchDownloadHelper-" + url + "下载内容为空");
                    list.add(Long.valueOf(map.get("id")));
                }
            }
        } finally {
            // Closing writes the zip's trailing data, so out holds the complete archive before it
            // is uploaded below.
            if (zipOut != null) {
                try {
                    zipOut.flush();
                    zipOut.close();
                } catch (IOException ignored) {
                }
            }
        }
        Map<String,Object> downResult = new HashMap<>(8);
        String url = null;
        if (zipOut != null && out != null) {
            // The archive is handed to the inherited upload with the ".zip" suffix added back.
            url = upload(zipName + ".zip", out.toByteArray());
        }
        downResult.put("size",total/(1024));
        downResult.put("url",url);
        downResult.put("ids",list);
        return downResult;
    }

    /**
     * Zips every fetchable file in the list with no size cap and stores the archive in the
     * temporary file cache, returning its URL. Files with no content or a zip write error are
     * skipped; null comes back for an empty list or a failed cache save.
     */
    public String downloadTemp(List<Map<String, String>> fileList, String zipName) {
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        for (Map<String, String> map : fileList) {
            if (zipOut == null) {
                out = new ByteArrayOutputStream();
                zipOut = new ZipOutputStream(out);
            }
            Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
            if (fileContent == null || fileContent.getRight() == null) {
                continue;
            }
            try {
                doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));
            } catch (IOException e) {
                continue;
            }
        }
        if (zipOut != null) {
            try {
                zipOut.flush();
                zipOut.close();
            } catch (IOException ignored) {
            }

            if (out != null) {
                try (InputStream bytein = new ByteArrayInputStream(out.toByteArray())) {
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + ".zip",
                            bytein, 50 * 1000);
                    return urls;
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * 根据发票id获得文件列表
     * 
     * @param pkList 发票id
     * @return 文件信息列表
     */
    public static List<Map<String, String>> getInvoiceList(Object[] pkList) {
        // Passing no original type makes getDownUrl use its default format order.
        return getInvoiceList(pkList,null);
    }

    /**
     * 根据发票id获得文件列表
     * 
     * @param pkList 发票id
     * @param originalType 原件类型，为空时按默认顺序取文件
     * @return 文件信息列表
     */
    public static List<Map<String, String>> getInvoiceList(Object[] pkList ,String originalType) {
        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect =
            QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_code,invoice_no,billno", new QFilter[] {filter});
        List<String> serialNoList = new ArrayList<>(collect.size());
        // 发票流水号，和需要存储的文件信息
        Map<String, Map<String, String>> invoiceMap = new HashMap<>(pkList.length);
        // 保存文件名
        List<String> repetKey = new ArrayList<>();
        for (DynamicObject invoice : collect) {
            Map<String, String> map = new HashMap<>();
            map.put("id", invoice.get("id").toString());
            map.put("serialNo", invoice.getString("serial_no"));
            //发票代码+发票号码
            String serialNo = invoice.getString("serial_no");
            String invoice_code = invoice.getString("invoice_code");
            String invocie_no = invoice.getString("invoice_no");
            // The base file name is invoice_code_invoice_no, falling back to serial_no when both
            // are empty.
            String key = invoice_code + "_" + invocie_no;
            if(StringUtils.isEmpty(invoice_code) && StringUtils.isEmpty(invocie_no)) {
                key = serialNo;
            }
            int i = 0;
            // Duplicate base names get a count suffix: the third invoice keyed "A_1" becomes
            // "A_1(2)", since two earlier occurrences are already in repetKey.
            if(repetKey.contains(key)) {
                for(String str : repetKey) {
                    if(key.equals(str)) {
                        i++;
                    }
                }
            }
            repetKey.add(key);
            if(i > 0) {
                key += "("+i+")";
            }
            map.put("fileName", key);
            // Keyed by serial number because file rows carry only serial_no and are joined back
            // through it.
            invoiceMap.put(serialNo, map);
            serialNoList.add(invoice.getString("serial_no"));
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        DynamicObjectCollection fileCollect = QueryServiceHelper.query("rim_invoice_file",
            "pdf_url,ofd_url,image_url,snapshot_url,xml_url,serial_no", new QFilter[] {serialFilter});
        List<Map<String, String>> fileList = new ArrayList<>(pkList.length);
        Set<String> urlSet = new HashSet<>(8);
        for (DynamicObject invoice : fileCollect) {
            String serialNo = invoice.getString("serial_no");
            Map<String, String> map = invoiceMap.get(serialNo);
            Pair<String, String> urlFile = getDownUrl(invoice,originalType);
            if(urlFile != null) {
                String url = urlFile.getLeft();
                // urlSet drops rows whose chosen URL was already taken, so a shared file is zipped
                // once; the extension from getDownUrl is appended to the base name.
                if(urlSet.add(url)) {
                    map.put("fileName",map.get("fileName") + '.'+ urlFile.getRight());
                    map.put("url",url);
                    fileList.add(map);
                }
            }


        }
        return fileList;
    }

    /**
     * 获取文件路径
     * 
     * @param fileObject 发票文件数据
     * @param originalType 原件类型
     * @return 文件路径和文件类型，无可用文件时返回null
     */
    private static Pair<String, String> getDownUrl(DynamicObject fileObject,String originalType) {
        String ofdUrl = fileObject.getString("ofd_url");
        String pdf_url = fileObject.getString("pdf_url");
        String image_url = fileObject.getString("image_url");
        String snapshot_url = fileObject.getString("snapshot_url");
        String xml_url = fileObject.getString("xml_url");
        // With no original type, the first non-empty URL in the order ofd, pdf, image, snapshot,
        // xml is used; image and snapshot both get extension jpg.
        if(StringUtils.isEmpty(originalType)) {
            if (StringUtils.isNotEmpty(ofdUrl)) {
                return Pair.of(ofdUrl, "ofd");
            } else if (StringUtils.isNotEmpty(pdf_url)) {
                return Pair.of(pdf_url, "pdf");
            } else if (StringUtils.isNotEmpty(image_url)) {
                return Pair.of(image_url, "jpg");
            }  else if (StringUtils.isNotEmpty(snapshot_url)) {
                return Pair.of(snapshot_url, "jpg");
            } else if (StringUtils.isNotEmpty(xml_url)) {
                return Pair.of(xml_url, "xml");
            } else {
                return null;
            }
        }else {
            // With a type, only that format is accepted ("4" ofd, "1" pdf, "2" image then
            // snapshot, "9" xml); another code or an empty URL yields null, leaving that invoice
            // out of the list.
            if("4".equals(originalType)) {
                return Optional.ofNullable(ofdUrl).filter(StringUtils::isNotEmpty).map(s-> Pair.of(s,"ofd")).orElse(null);
            }else if("1".equals(originalType)) {
                return Optional.ofNullable(pdf_url).filter(StringUtils::isNotEmpty).map(s-> Pair.of(s,"pdf")).orElse(null);
            }else if("2".equals(originalType)) {
                if (StringUtils.isNotEmpty(image_url)) {
                    return Pair.of(image_url, "jpg");
                }  else if (StringUtils.isNotEmpty(snapshot_url)) {
                    return Pair.of(snapshot_url, "jpg");
                }else {
                    return null;
                }
            }else if("9".equals(originalType)) {
                return Optional.ofNullable(xml_url).filter(StringUtils::isNotEmpty).map(s-> Pair.of(s,"xml")).orElse(null);
            }else {
                return null;
            }
        }
    }

    /**
     * 按文件类型替换文件名后缀
     *
     * @param defaultFile 原文件名（可能带有或者不带后缀）
     * @param fileType 文件类型
     * @return 根据fileType调整后的文件名
     */
    private static String getFileName(String defaultFile, String fileType) {
        if (StringUtils.isEmpty(fileType) || StringUtils.isEmpty(defaultFile)) {
            return defaultFile;
        }

        // Only the text after the last dot is replaced, so "A_1.pdf" with "ofd" becomes "A_1.ofd",
        // and "A_1(2).pdf" keeps its suffix.
        int index = defaultFile.lastIndexOf('.');
        if (index < 0) {
            // 无后缀
            return defaultFile;
        }
        return defaultFile.substring(0, index + 1) + fileType;
    }


}
