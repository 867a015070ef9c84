/*
 * Processes pending invoice export tasks from the download center (handle state "1", file type
 * "1", app "rim"). For each task it builds Excel workbooks from the invoice ids in the task's
 * detail rows, zips them in memory, uploads the zip and records the result. deal() takes a lock
 * and repeatedly fetches up to 100 pending task keys, passing each to downloadByTaskId. That
 * method locks the task, splits its ids into batches of 5000 and zips one buildXSSFWorkbook result
 * per batch. buildXSSFWorkbook queries header and body rows and fills the sheets, falling back to
 * getCellValue when the extension service returns null. A task ends in state "2" after upload, or
 * "3" when no id qualifies or an exception is caught.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 发票导出处理类
 *
 */
public class InvoiceExportService extends DownLoadService {
    private static Log LOGGER = LogFactory.getLog(InvoiceExportService.class);


    /**
     * Computed once when the class loads and appended to the lock name in deal, so every deal call
     * in this class loader contends for the same lock name.
     */
    private static final String lockId = UUID.randomUUIDZero();

    @Override
    public void deal(){
        long time = System.currentTimeMillis();
        LOGGER.info("Export_deal-lockId:{}", lockId);
        // try-with-resources releases the lock however the loop exits.
        try (DLock lock = DLock.create("export" + lockId)) {
            if (lock.tryLock()) {
                LOGGER.info("Export_deal-{}", time);
                int i = 0;
                while (true) {
                    i++;
                    QFilter filter1 = new QFilter("handlestate", "=", "1");
                    QFilter filter2 = new QFilter("file_type", "=", "1");
                    QFilter filter3 = new QFilter("appid", "=", "rim");
                    List<Object> pklist = QueryServiceHelper.queryPrimaryKeys("bdm_download_center", new QFilter[]{filter1, filter2, filter3}, "id", 100);
                    if (pklist == null || pklist.isEmpty()) {
                        break;
                    }
                    for (Object pk : pklist) {
                        LOGGER.info("Export_deal-{},{}" ,time , pk);
                        downloadByTaskId(pk, time);
                    }
                }
                LOGGER.info("Export_deal-{},{}",time, i);
            } else {
                LOGGER.info("Export_deal-{}不处理", time);
            }
        }
    }

    /**
     * Serialises work per task through a lock keyed by the task id, so two callers never export
     * the same task at once. Returns true both when the task was handled and when the lock was not
     * obtained. Exceptions from building, zipping or uploading are caught and stored as state "3".
     */
    public boolean downloadByTaskId(Object pk, long time) {
        try (DLock lock = DLock.create("ExportHelper-" + pk)) {
            if (lock.tryLock()) {
                LOGGER.info("Export_deal-{}-{}down", time, pk);
                long start = System.currentTimeMillis();
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
                List<QFilter> qfilters = null;
                try {
                    // qfilter_tag holds a JSON list of serialized QFilter strings, which are
                    // rebuilt in order. If parsing fails the error is only logged, and the export
                    // goes on with the filters built before the failure, or null if none were
                    // built.
                    String qfilterCache = obj.getString("qfilter_tag");
                    if (StringUtils.isNotEmpty(qfilterCache)) {
                        List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(qfilterCache, String.class);
                        qfilters = new ArrayList<>(qfilterCacheStrList.size());
                        for (int i = 0; i < qfilterCacheStrList.size(); i++) {
                            String json = qfilterCacheStrList.get(i);
                            QFilter qFilter = QFilter.fromSerializedString(json);
                            qfilters.add(qFilter);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.info("条件转换错误" + e.getMessage());
                }
                // The task is reloaded after the polling query, so its state is checked again and
                // only state "1" is exported; a task already finished elsewhere is skipped.
                String state = obj.getString("handlestate");
                Long userId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("applicant"));
                int fileNum = 0;
                if ("1".equals(state)) {
                    ByteArrayOutputStream out = null;
                    ZipOutputStream zipOut = null;
                    String zipName = obj.getString("filename");
                    try {
                        // The extension is stripped and re-added on upload, so the stored name
                        // ends in ".zip" once: "inv.zip" becomes "inv", then is uploaded as
                        // "inv.zip".
                        zipName = zipName.replace(".zip", "");
                        DynamicObjectCollection serialNos = obj.getDynamicObjectCollection("invoice_detail");
                        List<Long> pkList = new ArrayList<Long>(8);
                        int row = 0;
                        String queryType = null, invoiceType = null, exportType = null;
                        String expParam = obj.getString("exp_param");
                        // exp_param must be "queryType|invoiceType|exportType". With fewer than
                        // three parts the indexing throws, and the catch below marks the task "3".
                        String[] params = expParam.split("\\|");
                        queryType = params[0];
                        invoiceType = params[1];
                        exportType = params[2];
                        int count = 0;
                        // Only detail rows with deal_result "0" are exported; serial_no is read as
                        // a number, and only positive values count as invoice ids.
                        for (DynamicObject entry : serialNos) {
                            String dealresult = entry.getString("deal_result");
                            if ("0".equals(dealresult)) {
                                String serial = entry.getString("serial_no");
                                Long pkId = BigDecimalUtil.transDecimal(serial).longValue();
                                if (pkId > 0) {
                                    pkList.add(pkId);
                                    row++;
                                    count++;
                                }
                                // A batch is flushed when row reaches a multiple of 5000. The
                                // isEmpty guard stops a second, empty flush when a non-positive id
                                // leaves row at that multiple. Example: 12000 ids give 1.xlsx and
                                // 2.xlsx here with 5000 each; the remaining 2000 become 3.xlsx
                                // after the loop.
                                if (row > 0 && row % 5000 == 0 && !pkList.isEmpty()) {
                                    // The zip stream is created lazily, so nothing is zipped or
                                    // uploaded when no id qualifies.
                                    if (zipOut == null) {
                                        out = new ByteArrayOutputStream();
                                        zipOut = new ZipOutputStream(out);
                                    }
                                    byte[] excelByte = buildXSSFWorkbook(queryType, invoiceType, exportType, pkList.toArray(), qfilters, userId);
                                    fileNum++;
                                    doZip(excelByte, zipOut, "", fileNum + ".xlsx");
                                    pkList.clear();
                                }
                            }
                        }
                        // Writes the last partial batch, which holds fewer than 5000 ids.
                        if (!pkList.isEmpty()) {
                            if (zipOut == null) {
                                out = new ByteArrayOutputStream();//用于存储zip文件的流
                                zipOut = new ZipOutputStream(out);
                            }
                            fileNum++;
                            byte[] excelByte = buildXSSFWorkbook(queryType, invoiceType, exportType, pkList.toArray(), qfilters, userId);
                            doZip(excelByte, zipOut, "", fileNum + ".xlsx");
                            pkList.clear();
                        }

                        // No qualifying id means no zip was opened, so the task is closed as state
                        // "3" and the upload block below is skipped.
                        if (count == 0) {
                            obj.set("handlestate", "3");
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                        }
                        if (zipOut != null && out != null) {
                            // The zip must be closed before out.toByteArray() so its trailing
                            // directory is written; otherwise the uploaded archive is incomplete.
                            zipOut.flush();
                            zipOut.close();
                            String url = upload(zipName + ".zip", out.toByteArray());
                            //修改状态
                            obj.set("handlestate", "2");
                            // The upload result is stored as a new file_detail row holding the
                            // returned URL and the zip name.
                            DynamicObjectCollection uploaddetail = obj.getDynamicObjectCollection("file_detail");
                            DynamicObject upDetail = uploaddetail.addNew();
                            upDetail.set("detail_url", url);
                            upDetail.set("detail_file_name", zipName + ".zip");
                            SaveServiceHelper.save(new DynamicObject[]{obj});
                        }
                    } catch (Exception e) {
                        LOGGER.error("Export_deal-" + time + "导出失败", e);
                        obj.set("handlestate", "3");
                        SaveServiceHelper.save(new DynamicObject[]{obj});
                    } finally {
                        // Also closes the stream on the failure path; an IOException from this
                        // second close is ignored.
                        if (zipOut != null) {
                            try {
                                zipOut.flush();
                                zipOut.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                // fileNum is the number of workbooks zipped for this task.
                LOGGER.info("Export_deal-{}-{}处理{}个文件耗时{}ms", time, pk, fileNum, System.currentTimeMillis() - start);
            } else {
                LOGGER.info("Export_deal-{}-{}down不处理", time, pk);
            }
            return true;
        }
    }


    /**
     * Returns the bytes of one .xlsx file for the invoice ids in pkList, or null when the header
     * list config has no columns. It throws KDBizException when no config exists. Any exportType
     * other than "export_head" also loads the "<invoiceType>_item" config for a second, detail
     * sheet.
     */
    public byte[] buildXSSFWorkbook(String queryType, String invoiceType, String exportType, Object[] pkList, List<QFilter> qfilters, Long userId) {
        long start = System.currentTimeMillis();
        String item = invoiceType + "_item";
        ListConfig listConfig = getListConfig(queryType,invoiceType,userId);

        if (listConfig == null) {
            throw new KDBizException(new ErrorCode("0030", ResManager.loadKDString("未配置导出字段", "InvoiceExportService_11", "imc-rim-formplugin")));
        }
        ListConfig itemListConfig = null;
        if (!"export_head".equals(exportType)) {
            itemListConfig = getListConfig(queryType,item,userId);
        }

        List<ColumnConfig> columnList = listConfig.getListColumn();
        // Matches the batch size in downloadByTaskId, so a full batch fits in one header query.
        int maxSize = 5000;
        if (!CollectionUtils.isEmpty(columnList)) {
            byte[] bytes = null;
            // Limits the query to this batch's ids; it is applied together with the task's saved
            // filters.
            QFilter fidFilter = new QFilter("id", "in", pkList);
            try (XSSFWorkbook wb = new XSSFWorkbook();) {
                XSSFSheet sheet = wb.createSheet(ResManager.loadKDString("发票信息", "InvoiceExportService_12", "imc-rim-formplugin"));
                XSSFSheet itemsheet = null;
                int rowId = 0;
                int itemRowId = 0;
                XSSFRow row = sheet.createRow(rowId++);
                int i = 0;
                Set<String> mainFields = new HashSet<>();
                Set<String> bodyFields = new HashSet<>();
                List<ColumnConfig> excelFields = new ArrayList<>(16);
                List<ColumnConfig> itemFields = new ArrayList<>(8);
                int index = 0;
                // invoiceType must be numeric; it selects the entity that holds the invoice body
                // rows.
                String entity = InputInvoiceTypeEnum.getEntity(Long.valueOf(invoiceType));
                // Every column, visible or not, adds its field to the query: columns without
                // refField read rim_invoice, and columns with refField read the body entity, where
                // the field must exist or the call throws. Only columns with visible equal to 11
                // become Excel columns.
                for (ColumnConfig column : columnList) {
                    if (StringUtils.isEmpty(column.getRefField())){
                        mainFields.add(column.getFieldKey());
                    }else {
                        if (MetadataUtil.getFieldType(entity, column.getRefField()) == null) {
                            throw new KDBizException(new ErrorCode("0030", String.format(ResManager.loadKDString("%1$s字段错误", "InvoiceExportService_10", "imc-rim-formplugin"), column.getRefField())));
                        }
                        bodyFields.add(column.getRefField());
                    }

                    if (column.getVisible() != 11) {
                        continue;
                    }
                    excelFields.add(column);
                    XSSFCell hSSFCell = row.createCell(i++);
                    String text = column.getName();
                    hSSFCell.setCellValue(text);
                    // The width is the configured width times 32, capped to POI's column limit of
                    // 255*256 = 65280. Example: width 100 gives 3200, while width 3000 gives
                    // 96000, which is out of range and so falls back to 3200.
                    int width = (BigDecimalUtil.transDecimal(column.getWidth()).intValue()) * 32;
                    if (width < 1 || width > 65280) {
                        width = 3200;
                    }
                    sheet.setColumnWidth(index++, width);
                }
                // Every item column is exported, whatever its visibility, and item refFields are
                // not checked against metadata here.
                if (itemListConfig != null && !CollectionUtils.isEmpty(itemListConfig.getListColumn())) {
                    i = 0;
                    List<ColumnConfig> itemColumnList = itemListConfig.getListColumn();
                    itemsheet = wb.createSheet(ResManager.loadKDString("发票明细", "InvoiceExportService_13", "imc-rim-formplugin"));
                    itemsheet.setDefaultColumnWidth(20);
                    itemRowId = 0;
                    index = 0;
                    XSSFRow itemRow = itemsheet.createRow(itemRowId++);
                    for (ColumnConfig column : itemColumnList) {
                        if (StringUtils.isEmpty(column.getRefField())){
                            mainFields.add(column.getFieldKey());
                        }else {
                            bodyFields.add(column.getRefField());
                        }
                        itemFields.add(column);
                        XSSFCell hSSFCell = itemRow.createCell(i++);
                        String text = column.getName();
                        hSSFCell.setCellValue(text);
                        int width = (BigDecimalUtil.transDecimal(column.getWidth()).intValue()) * 32;
                        if (width < 1 || width > 65280) {
                            width = 3200;
                        }
                        itemsheet.setColumnWidth(index++, width);
                    }
                }

                // serial_no links header rows to body rows, so it is queried on both sides;
                // invoice_type and tenant_no are always read from the header.
                bodyFields.add("serial_no");
                mainFields.add("serial_no");
                mainFields.add("invoice_type");
                mainFields.add("tenant_no");
                List<QFilter> qfilters1 = new ArrayList<>(2);
                if (qfilters != null) {
                    qfilters1.addAll(qfilters);
                }
                if (fidFilter != null) {
                    qfilters1.add(fidFilter);
                }

                // Fetches at most maxSize header rows, restricted by the saved filters and the id
                // batch.
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", String.join(",", mainFields), qfilters1.toArray(new QFilter[0]), null, maxSize);
                Map<String, List<DynamicObject>> bodyMap = new HashMap<>();
                // bodyFields always holds serial_no at this point, so the body query always runs.
                // tenant_no comes from the last header row, so all body rows are matched under
                // that one tenant value.
                if (!CollectionUtils.isEmpty(bodyFields)) {
                    List<String> serialNoList = new ArrayList<>();
                    String tenant_no = "";
                    for (DynamicObject object : collection) {
                        serialNoList.add(object.getString("serial_no"));
                        tenant_no = object.getString("tenant_no");
                    }
                    QFilter filter1 = new QFilter("tenant_no", "=", tenant_no);
                    QFilter filter2 = new QFilter("serial_no", "in", serialNoList);
                    DynamicObjectCollection bodyCollection = QueryServiceHelper.query(entity, String.join(",", bodyFields), new QFilter[]{filter1, filter2});
                    // Groups body rows by serial_no, keeping the order the query returns them in.
                    for (DynamicObject object : bodyCollection) {
                        String serialNo = object.getString("serial_no");
                        List<DynamicObject> list = bodyMap.get(serialNo);
                        if (list == null) {
                            list = new ArrayList<>(8);
                        }
                        list.add(object);
                        bodyMap.put(serialNo, list);
                    }
                }
                InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
                // Each header row becomes one row of the main sheet. formatExp gets the first
                // chance to format each cell, and getCellValue runs only when it returns null.
                // Body columns on the main sheet show only the first body row of the invoice.
                for (DynamicObject object : collection) {
                    String serial_no = object.getString("serial_no");
                    List<DynamicObject> bodyList = bodyMap.get(serial_no);
                    row = sheet.createRow(rowId++);
                    int cellId = 0;
                    for (ColumnConfig column : excelFields) {
                        XSSFCell hSSFCell = row.createCell(cellId++);
                        DynamicObject bodyObject = null;
                        if (!CollectionUtils.isEmpty(bodyList)) {
                            bodyObject = bodyList.get(0);
                        }
                        String value = ekService.formatExp(queryType + "_export",invoiceType,object,bodyObject,column);
                        if (value == null) {
                            if (StringUtils.isEmpty(column.getRefField())) {
                                value = getCellValue(object, "rim_invoice",column);
                            } else {
                                if (bodyObject != null) {
                                    value = getCellValue(bodyObject, entity,column);
                                } else {
                                    value = "";
                                }
                            }
                        }
                        hSSFCell.setCellValue(value);
                    }
                    // Each body row gets its own row on the detail sheet, and any header fields in
                    // the item config repeat the parent invoice's values.
                    if (null != itemsheet && !itemFields.isEmpty() && !CollectionUtils.isEmpty(bodyList)) {
                        for (DynamicObject body : bodyList) {
                            cellId = 0;
                            XSSFRow itemRow = itemsheet.createRow(itemRowId++);
                            for (ColumnConfig column : itemFields) {
                                XSSFCell hSSFCell = itemRow.createCell(cellId++);
                                String value = ekService.formatExp(queryType +"_export",item,object, body,column);
                                if (value == null) {
                                    if (StringUtils.isEmpty(column.getRefField())) {
                                        value = getCellValue(object, "rim_invoice", column);
                                    } else {
                                        value = getCellValue(body, entity, column);
                                    }
                                }
                                hSSFCell.setCellValue(value);
                            }
                        }
                    }
                }
                try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
                    wb.write(os);
                    bytes = os.toByteArray();
                    LOGGER.info("生成excle成功耗时{}", System.currentTimeMillis() - start);
                } catch (IOException e1) {
                    throw new KDBizException(e1, new ErrorCode("0031", ResManager.loadKDString("生成excel错误", "InvoiceExportService_14", "imc-rim-formplugin")));
                }
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("0032",  ResManager.loadKDString("生成excel错误", "InvoiceExportService_14", "imc-rim-formplugin")));
            }
            return bytes;
        }
        return null;
    }

    /**
     * Item configs are found under queryType plus "_export", e.g. "xyz" looks up "xyz_export".
     */
    private ListConfig getListConfig(Object queryType, String item,Long userId) {
        return ListConfigUtil.getListConfig(queryType.toString()+"_export", item,userId);
    }


    /**
     * Turns one field into cell text, trying rules in order. A null object or null value gives "".
     * refField replaces fieldKey, and combo names on ref fields come first. Then come the display
     * format for dates or DecimalListColumn, the value map, a combo column and the metadata date
     * format. A Date with no format becomes "yyyy-MM-dd HH:mm:ss", and an encrypted column is
     * encrypted; otherwise the value's toString() is used.
     */
    private String getCellValue(DynamicObject object, String entityId, ColumnConfig column) {
        if (null == object) {
            return "";
        }
        String fieldKey = column.getFieldKey();
        if (StringUtils.isNotEmpty(column.getRefField())) {
            fieldKey = column.getRefField();
        }
        Object value = object.get(fieldKey);
        if (value == null) {
            return "";
        }
        if (StringUtils.isNotEmpty(column.getRefField())) {
            String comboValue = MetadataUtil.getComboItemName(entityId, fieldKey, value.toString());
            if (StringUtils.isNotEmpty(comboValue)) {
                return comboValue;
            }
        }
        String dateformat = column.getDisplayFormatString();
        if (StringUtils.isNotEmpty(dateformat)) {
            if (value instanceof java.util.Date) {
                return DateUtils.format((Date) value, dateformat);
            }
            if ("DecimalListColumn".equals(column.getColumnType())) {
                DecimalFormat decimalFormat = new DecimalFormat(dateformat);
                return decimalFormat.format(value);
            }
        }
        // If a value map exists but has no entry for the value, the later rules run; the combo
        // lookup only runs when there is no value map.
        if (column.getValueMap() != null) {
            String val = column.getValueMap().get(value.toString());
            if (val != null) {
                return val;
            }
        } else if ("ComboListColumn".equals(column.getColumnType())) {
            return MetadataUtil.getComboItemName(entityId, fieldKey, value.toString());
        }

        Format format = MetadataUtil.getDateFormat(entityId, fieldKey);
        if (format != null) {
            return format.format(value);
        } else if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        }
        // Only values that no earlier rule returned reach encryption.
        if (column.isEncrypt()) {
            return InvoiceConvertService.encrypt(value).toString();
        }
        return value.toString();
    }
}
