/*
 * Runs the invoice download action from an invoice list. After a permission check, operate reads
 * the selected rows, rejects an empty selection or one above 2000, and asks
 * InvoiceFileDownloadService for the files. Selections of more than 10 rows go to the download
 * center through DownloadCenterHelper. Smaller ones are zipped into a temporary file whose URL is
 * opened directly. confirmCallBack opens the download center list in a new tab once the user
 * answers Yes to the prompt raised for large downloads.
 */
package kd.imc.rim.formplugin.query.operate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.formplugin.downloadcenter.DownloadCenterHelper;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;

public class DownloadOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);
    public DownloadOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (this.checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            int size = selectCollection.size();
            // The limit is inclusive: exactly 2000 rows pass, 2001 are refused before any file
            // lookup.
            if(size > 2000){
                plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000", "DownloadOperateService_1", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // "9" is passed only for the download_xml action; every other type passes null as the
            // second argument.
            String originalType = "download_xml".equals(type) ? "9" : null;
            List<Map<String, String>> map = InvoiceFileDownloadService.getInvoiceList(selectCollection.getPrimaryKeyValues(), originalType);
            if(map == null || map.isEmpty()){
                plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件", "DownloadOperateService_2", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }
            // The list must have been opened with an invoicetype parameter, because both branches
            // below dereference it without a null check.
            Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
            // The branch depends on the number of selected rows, not on the number of files found:
            // 11 selected rows go to the download center even if fewer files came back.
            if(size > 10){
                DownloadCenterHelper.dispatch(map,invoiceType.toString(),originalType);
                DownloadCenterHelper.skipDownloadCenterNotify(plugin,this.type);
            }else{
                //文件名称取出类型
                String name = InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(Long.parseLong(String.valueOf(invoiceType)))).getName();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                // The archive name is the type name followed by a 14-digit timestamp to the
                // second.
                String download = new InvoiceFileDownloadService().downloadTemp(map, name + format.format(new Date()));
                plugin.getView().openUrl(download);
            }
        }else{
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“发票下载”权限，请联系管理员。", "DownloadOperateService_3", "imc-rim-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // No, Cancel and closing the box all leave the view unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center_v1");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }
}
