/*
 * Handles three toolbar buttons on the AWS invoice file task list. "stop" stores a cache flag, and
 * "start" removes that flag and starts the configured number of download workers through
 * FileHandleService. "reset" sets status to "0" and deal_times to 0 on the selected records and
 * saves them.
 */
package kd.imc.rim.formplugin.downloadcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票文件下载任务列表插件：停止、启动下载及重置状态
 *
 */
public class InvoiceFileAwsListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceFileAwsListPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("stop".equals(evt.getItemKey())) {
            // The flag is stored with a timeout of 10800; "start" removes the same key.
            CacheHelper.put("stop-downAwsFile", "stop", 10800);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceFileAwsListPlugin_0", "imc-rim-formplugin"), 5_000);
        }
        if ("start".equals(evt.getItemKey())) {
            CacheHelper.remove("stop-downAwsFile");
            String threads = RimConfigUtils.getConfig("down_invoice_thread");
            // Values below 1 become 1; "4" starts four workers with ids "0" to "3".
            int nThread = BigDecimalUtil.transDecimal(threads).intValue();
            if (nThread < 1) {
                nThread = 1;
            }
            for (int i = 0; i < nThread; i++) {
                FileHandleService.startDownAwsFile(String.valueOf(i));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceFileAwsListPlugin_0", "imc-rim-formplugin"), 5_000);
        }
        if ("reset".equals(evt.getItemKey())) {
            // Reset needs at least one selected row; otherwise it shows a tip and returns.
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceFileAwsListPlugin_1", "imc-rim-formplugin"), 2_000);
                return;
            }

            // The selected records are loaded in full, so their status and deal_times can be
            // changed and saved back.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice_file_aws");
            DynamicObject[] objs = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), mainEntityType);
            for (DynamicObject obj : objs) {
                obj.set("status", "0");
                obj.set("deal_times", 0);
            }
            SaveServiceHelper.save(objs);
        }
    }
}
