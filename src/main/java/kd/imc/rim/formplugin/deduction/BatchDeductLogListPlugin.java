/*
 * Backs the list of batch-deduction log records (rim_select_log), limited to rows whose
 * operate_type is "9". Toolbar clicks either rerun batch deduction over the selected logs through
 * BatchDeductService or stop it. When the login dialog tagged deduct_login_batch_deduct closes,
 * the plugin settles the log that needed the login, then resumes with the selected logs after it.
 * The export_batch_deduct operation builds an xlsx workbook: one summary sheet of the selected
 * logs and one statistics sheet per qualifying log. The workbook is stored in the temp file cache
 * and opened by URL.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BatchDeductLogListPlugin extends LicenseListPlugin {
    /**
     * Returns the six localized column titles of the summary sheet, in the column order that
     * exportSelectResult writes cells 0 to 5.
     */
    private static List<String> getITEMS_HEADERS() {
        List<String> list = new ArrayList<>(8);
        list.add(ResManager.loadKDString("序号", "BatchDeductLogListPlugin_32", "imc-rim-formplugin"));
        list.add(ResManager.loadKDString("税款所属期", "BatchDeductLogListPlugin_33", "imc-rim-formplugin"));
        list.add(ResManager.loadKDString("企业名称", "BatchDeductLogListPlugin_34", "imc-rim-formplugin"));
        list.add(ResManager.loadKDString("企业税号", "BatchDeductLogListPlugin_35", "imc-rim-formplugin"));
        list.add(ResManager.loadKDString("操作结果", "BatchDeductLogListPlugin_36", "imc-rim-formplugin"));
        list.add(ResManager.loadKDString("企业当前状态", "BatchDeductLogListPlugin_37", "imc-rim-formplugin"));
        return list;
    }
    private static Log LOGGER = LogFactory.getLog(BatchDeductLogListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registers for clicks on the "toolbarap" toolbar so that itemClick receives the retry and
        // stop items.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }
    /**
     * Queries the selected logs, writes one summary row per log, and adds a statistics sheet for
     * each log that has usable statistics JSON. It then serializes the workbook and opens a
     * download URL. An empty selection only shows a tip.
     */
    public void exportSelectResult() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据","BatchDeductLogListPlugin_38", "imc-rim-formplugin"),2000);
            return;
        }
        // Only selected primary keys are loaded; the aliases orgId and orgName are how the fields
        // are read back from each row below.
        QFilter idFilter = new QFilter("id", QCP.in,selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log", "tax_period,org.id AS orgId,org.name AS orgName,tax_no,handle_status,statistics_status,result_json_tag", new QFilter[]{idFilter});

        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet itemsSheet = wb.createSheet(ResManager.loadKDString("批量抵扣操作结果","BatchDeductLogListPlugin_39", "imc-rim-formplugin"));
            XSSFRow itemsRow = itemsSheet.createRow(0);
            List<String> heads = getITEMS_HEADERS();
            for (int i = 0; i < heads.size(); i ++) {
                XSSFCell cell = itemsRow.createCell(i);
                XSSFRichTextString text = new XSSFRichTextString(heads.get(i));
                cell.setCellValue(text);
                // Column width is in 1/256 of a character and is taken from the header's byte
                // length in the default charset. Under UTF-8 the two-character header "序号" is 6
                // bytes, so its width is 6 * 256 = 1536.
                itemsSheet.setColumnWidth(i,heads.get(i).getBytes().length * 256);
            }
            // Row 0 holds the headers, so data starts at row 1, and the same counter is written as
            // the sequence number in column 0.
            int itemRowId = 1;
            for (DynamicObject log : logs) {
                XSSFRow row = itemsSheet.createRow(itemRowId);
                row.createCell(0).setCellValue(itemRowId);
                Date taxPeriod = log.getDate("tax_period");
                if (taxPeriod != null){
                    row.createCell(1).setCellValue(DateUtils.format(taxPeriod,"yyyyMM"));
                }else {
                    row.createCell(1).setCellValue("");
                }
                // The counter advances before the statistics checks below, so a later continue
                // cannot break numbering. That is why the sheet name uses itemRowId - 1: the first
                // log is row 1, the counter becomes 2, and its sheet is suffixed 1.
                itemRowId++;
                String orgName = log.getString("orgName");
                row.createCell(2).setCellValue(orgName);
                row.createCell(3).setCellValue(log.getString("tax_no"));
                String handleStatus = MetadataUtil.getComboItemName("rim_select_log", "handle_status", log.getString("handle_status"));
                String statisticsStatus = log.getString("statistics_status");
                row.createCell(4).setCellValue(handleStatus);
                row.createCell(5).setCellValue(MetadataUtil.getComboItemName("rim_select_log", "statistics_status", statisticsStatus));
                String statisticsTag = log.getString("result_json_tag");
                // Only logs with non-empty result JSON and one of these four statistics statuses
                // get a statistics sheet; every other log keeps only its summary row.
                if (StringUtils.isNotEmpty(statisticsTag) && (StatisticsStatusEnum.CONFIRMED.getCode().equals(statisticsStatus) || StatisticsStatusEnum.PRE_CREATED.getCode().equals(statisticsStatus) || StatisticsStatusEnum.CREATED_UNCONFIRM.getCode().equals(statisticsStatus) || StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(statisticsStatus))) {
                    JSONObject statisticsData = JSON.parseObject(statisticsTag);
                    if (ObjectUtils.isEmpty(statisticsData)) {
                        // Skips just the statistics sheet; this log's summary row has already been
                        // written.
                        continue;
                    }
                    // Statistics rows are read from "tjxx" first, falling back to "tjInfoArr" when
                    // that array is missing or empty.
                    JSONArray statisticsArray = statisticsData.getJSONArray("tjxx");
                    if (CollectionUtils.isEmpty(statisticsArray)) {
                        statisticsArray = statisticsData.getJSONArray("tjInfoArr");
                    }
                    if(CollectionUtils.isEmpty(statisticsArray)){
                        continue;
                    }
                    Date updateTime = statisticsData.getDate("updateTime");
                    // The sheet name combines the organization name with the row sequence number,
                    // so two logs for the same organization get distinct sheet names.
                    DeductStatisticsService.createStatisticsSheet(wb,
                            String.format(ResManager.loadKDString("%1$s统计表%2$s","BatchDeductLogListPlugin_30", "imc-rim-formplugin"),orgName,itemRowId - 1),
                            updateTime,
                            orgName,
                            log.getString("tax_no"),
                            statisticsData.getString("taxPeriod"),
                            statisticsArray
                    );
                }
            }
            // Stays null when writing the workbook fails, which sends control to the failure
            // notification below instead of the download.
            byte[] bytes = null;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                wb.write(os);
                bytes =  os.toByteArray();
            } catch (IOException ioException) {
                LOGGER.error("导出Excel失败", ioException);
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。","BatchDeductLogListPlugin_9", "imc-rim-formplugin"));
            }
           if(bytes != null){
               try (InputStream in = new ByteArrayInputStream(bytes)) {
                   String fileName = String.format(ResManager.loadKDString("批量抵扣统计_%1$s.xlsx","BatchDeductLogListPlugin_31", "imc-rim-formplugin"),DateUtils.format(new Date(),"yyyy-MM-dd"));
                   // The bytes are stored in the temp file cache under a date-stamped name, and
                   // the returned URL is opened so the browser downloads the file.
                   String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                   this.getView().openUrl(urls);
               }
           }else {
               this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。","BatchDeductLogListPlugin_9", "imc-rim-formplugin"));
           }
        } catch (IOException e) {
            LOGGER.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败。","BatchDeductLogListPlugin_9", "imc-rim-formplugin"));
        }
    }
    /**
     * Appends to the list's filters so only logs with operate_type "9" are shown.
     */
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = new QFilter("operate_type", QCP.equals, "9");
        e.getQFilters().add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Retry runs batch deduction over the selected logs; success notice and refresh happen
        // only when batchDeduct returns true.
        if ("retry".equals(evt.getItemKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectCollection = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据","BatchDeductLogListPlugin_38", "imc-rim-formplugin"),2000);
                return;
            }
            if (BatchDeductService.batchDeduct(selectCollection.getPrimaryKeyValues(),this)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("处理完成","BatchDeductLogListPlugin_40", "imc-rim-formplugin"));
                billList.refresh();
            }
        } else if ("stop".equals(evt.getItemKey())) {
            // Stop is delegated to BatchDeductService, and the tip is shown regardless of its
            // effect.
            BatchDeductService.stop();
            this.getView().showTipNotification(ResManager.loadKDString("操作成功","BatchDeductLogListPlugin_41", "imc-rim-formplugin"),2000);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the return from the login dialog opened during batch deduction. The id of the
        // log that needed the login is read from page cache key "loginTaxNo".
        if ("deduct_login_batch_deduct".equals(closedCallBackEvent.getActionId())) {
            // The cached string is parsed as a decimal and narrowed to long to get the log id.
            Long logId = BigDecimalUtil.transDecimal(getPageCache().get("loginTaxNo")).longValue();
            // Non-blank return data is treated as a successful login, so deduction is rerun for
            // that log. Otherwise the log is marked with handle status "2" and a login-failed
            // message, then saved.
            if(StringUtils.isNotBlank(closedCallBackEvent.getReturnData())){
                BatchDeductService.deduct(logId, this,true);
            }else {
                DynamicObject logObject = BusinessDataServiceHelper.loadSingle(logId, "rim_select_log");
                BatchDeductService.setHandleStatus(logObject, "2", ResManager.loadKDString("登录失败", "BatchDeductLogListPlugin_42", "imc-rim-formplugin"));
                SaveServiceHelper.update(logObject);
            }
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectCollection = billList.getSelectedRows();
            Object[] pkList = selectCollection.getPrimaryKeyValues();
            boolean start = false;
            List<Object> list = new ArrayList<>(pkList.length);
            // continue with the selected logs that follow the one just logged in
            for (Object pk : pkList) {
                // Collects only the keys after the matching one. With selection [5, 7, 9] and
                // logId 7, list becomes [9]; if logId is the last key, list stays empty.
                if (logId.equals(pk)) {
                    start = true;
                } else if (start) {
                    list.add(pk);
                }
            }
            // An empty remainder skips the service call and goes straight to the success notice
            // and refresh.
            if (list.isEmpty() || BatchDeductService.batchDeduct(list.toArray(), this)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("处理完成", "BatchDeductLogListPlugin_40", "imc-rim-formplugin"));
                billList.refresh();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Export runs after the export_batch_deduct operation finishes and uses the rows selected
        // at that moment.
        if ("export_batch_deduct".equals(operateKey)) {
            exportSelectResult();
        }
    }
}
