/*
 * Queues invoice file downloads in bdm_download_center. dispatch creates one download-center
 * record with one invoice_detail row per invoice, saves it, and then starts
 * InvoiceFileDownloadService processing and cleanup. skipDownloadCenterNotify shows a Yes/No
 * confirm telling the user that the export is running and can be followed in the download center,
 * and it passes the given type to the confirm callback listener.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class DownloadCenterHelper {

    private static Log LOGGER = LogFactory.getLog(DownloadCenterHelper.class);

    private static final String STATE = "state";
    private static final String SERIAL_NO = "serial_no";
    private static final String OFD_URL = "ofd_url";
    private static final String PDF_URL = "pdf_url";
    private static final String IMAGE_URL = "image_url";



    public static void skipDownloadCenterNotify(AbstractFormPlugin plugin, String type) {
        // No is labelled "Cancel" and Yes is labelled "Go now" in place of the default button
        // texts.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "DownloadCenterHelper_0", "imc-rim-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),  ResManager.loadKDString("立刻前往", "DownloadCenterHelper_1", "imc-rim-formplugin", new Object[0]));

        plugin.getView().showConfirm(ResManager.loadKDString("发票数据导出处理中，由于数据量较大，您可以前往下载中心查看进度", "DownloadCenterHelper_2", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener(type), btnNameMaps);
    }


    public static void dispatch(List<Map<String, String>> invoiceList, String invoiceType) {
        // Passes null as originalType, so the saved record has no original type.
        dispatch(invoiceList, invoiceType, null);
    }

    public static void dispatch(List<Map<String, String>> invoiceList, String invoiceType, String originalType) {
        // invoiceType must be a decimal number string; "1" becomes 1L, and a non-numeric value
        // throws NumberFormatException.
        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(Long.parseLong(String.valueOf(invoiceType))));
        String name = typeEnum.getName();
        Date currentDate = new Date();
        DynamicObject centerData = BusinessDataServiceHelper.newDynamicObject("bdm_download_center");
        // A new formatter is created on each call. It gives a 14-digit timestamp, so filenames
        // look like "<type name>_<timestamp>.zip".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        centerData.set("file_type", "2");
        centerData.set("applytime", currentDate);
        centerData.set("source", "发票文件下载");
        centerData.set("filename", name + "_" + format.format(currentDate) + ".zip");
        // Both states start at "1". deleteBdmFile only picks records with handlestate "2", so a
        // new record is not cleaned up before it is processed.
        centerData.set("delstate", "1");
        centerData.set("handlestate", "1");
        centerData.set("appid", "rim");
        centerData.set("original_type", originalType);
        centerData.set("applicant", RequestContext.get().getUserId());
        DynamicObjectCollection detail = centerData.getDynamicObjectCollection("invoice_detail");
        // Adds one row per map, taking serial_no from the "id" key with deal_result "0". An empty
        // list saves a record with no rows, and repeated ids give repeated rows.
        for (Map<String, String> map : invoiceList) {
            DynamicObject entity = detail.addNew();
            entity.set("serial_no", map.get("id"));
            entity.set("deal_result", "0");
        }
        // The record is saved before the services start, so the processing job can find it.
        SaveServiceHelper.save(new DynamicObject[]{centerData});
        new InvoiceFileDownloadService().dealSync();
        // Cleanup is started on every dispatch, not only on a schedule.
        new InvoiceFileDownloadService().clearSync();
    }
}
