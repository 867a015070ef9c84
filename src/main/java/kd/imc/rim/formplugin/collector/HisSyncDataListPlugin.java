/*
 * Runs a queue of historical sync jobs, stored as rim_his_sync_data rows, from a list view.
 * Uploading a JSON array file adds pending rows (status "0"), typed "1" when an expenseId is given
 * and "2" otherwise. The start button first drains pending bill rows and then pending invoice rows
 * in batches, marking each row synced ("1") or, for bills, failed ("2"). Progress text and the
 * stop flag pass through fixed CacheHelper keys, so the stop and message buttons reach a run in
 * progress. The reset button puts selected rows back to pending so a later run picks them up.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

public class HisSyncDataListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Row type for jobs keyed by an expenseId; these are synced one row at a time.
     */
    private String type_bill = "1";

    private String type_invoice = "2";

    /**
     * Row statuses: "0" is pending and is the only status a run selects, "1" is synced, "2" means
     * the bill sync threw an exception.
     */
    private String status0 = "0";

    private String status1 = "1";

    private String status2 = "2";

    /**
     * Shows the last cached progress message, if one is still cached, when the list opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        showMsg();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both the upload and the button clicks of this toolbar are routed to this plugin.
        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);
    }
    
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is read; its bytes are decoded as UTF-8 and parsed as a
        // JSON array of objects.
        byte[] byt = FileUtils.getAttachmentByte(urls[0].toString());
        String json = null;
        try {
            json = new String(byt, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }      
        JSONArray array = JSONArray.parseArray(json);
        List<DynamicObject> list = new ArrayList<>(1000);
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String expenseid = obj.getString("expenseId");
            String clientid = obj.getString("clientId");
            String serialNo = obj.getString("serialNo");
            // A row needs a clientId plus at least one of expenseId or serialNo; e.g.
            // {"clientId":"c1","serialNo":"s9"} is kept as an invoice row of type "2", while
            // {"expenseId":"e1"} is skipped.
            if (StringUtils.isEmpty(clientid) || (StringUtils.isEmpty(expenseid) && StringUtils.isEmpty(serialNo))) {

                continue;
            }
            DynamicObject dobject = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_data");
            dobject.set("clientid", clientid);
            dobject.set("expenseid", expenseid);
            dobject.set("serialno", serialNo);
            dobject.set("status", status0);
            if (StringUtils.isEmpty(expenseid)){
                dobject.set("type", type_invoice);
            }else{
                dobject.set("type", type_bill);
            }
            
            dobject.set("modifydatefield", new Date());
            list.add(dobject);
        }
        // All kept rows are saved in one call, after which the uploaded file is deleted from the
        // attachment store.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        FileService service = FileServiceFactory.getAttachmentFileService();
        service.delete(urls[0].toString());
        this.getView().showTipNotification("成功");

    }
    
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("start".startsWith(evt.getItemKey())) {
            // 获取锁
            try (DLock lock = DLock.create("HisSyncDataListPlugin", "HisSyncDataListPlugin")) {
                if (lock.tryLock()) {
                    // Clears a stop flag left by an earlier stop click so this run is not halted
                    // at once.
                    CacheHelper.remove("HisSyncDataListPlugin");
                    //先执行单据
                    int times = 0;
                    int count = 1;
                    // Each round handles up to 300 pending rows, and processed rows leave status
                    // "0", so rounds go on until a query returns none or 1000 rounds have run, at
                    // most 300,000 rows per type.
                    while (times < 1000 && count > 0){
                       count = sync(type_bill);
                       times++;
                    }
                    //执行发票
                    times = 0;
                    count = 1;
                    while (times < 1000 && count > 0){
                        count = sync(type_invoice);
                        times++;
                     }
                    this.setMsg("处理完成");
                                  
                }
            }
            this.refresh();
        }
        if ("stop".startsWith(evt.getItemKey())) {
            setMsg("停止操作");
            // Stores the stop flag with an expiry of 600; the running loop checks it before each
            // bill row and each invoice batch.
            CacheHelper.put("HisSyncDataListPlugin", "stop", 600);
        }

        if ("showmsg".equals(evt.getItemKey())) {
            this.showMsg();
            this.refresh();
        }
        if ("reset".equals(evt.getItemKey())) {
            // Rows not at status "0" are set back to pending with a fresh modify date; the whole
            // selection is saved, including rows left unchanged.
            ListSelectedRowCollection selectCollection = ((IListView)getView()).getSelectedRows();
            if (selectCollection.size() > 0) {
                DynamicObject[] dataList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("rim_his_sync_data"));
                for (DynamicObject obj : dataList) {
                    if (!status0.equals(obj.get("status"))) {
                        obj.set("status", status0);
                        obj.set("modifydatefield", new Date());
                    }
                }
                SaveServiceHelper.save(dataList);
                refresh();
            }            
        }
    }
    
    private void refresh(){
        BillList billlist = (BillList) this.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
    
    /**
     * Returns the batch size, not the number of rows that succeeded, so the caller's loop stops
     * only on an empty query or its round limit.
     */
    private int sync(String type) {
        DynamicObjectCollection collect = getData(type);
        if (collect == null || collect.isEmpty()) {
            return 0;
        }
        if (type_bill.equals(type)){
            for (DynamicObject obj : collect) {
                syncBill(obj.getLong("id"));
            }
        }else{
            List<Long> id = new ArrayList<>(10);
            for (DynamicObject obj : collect) {               
                    id.add(obj.getLong("id"));
            }
            syncSerial(id);
        }

        return collect.size();
    }
    
    private void syncBill(Long id) {
        // Throwing here ends both loops in itemClick, so rows not yet reached stay pending for a
        // later start.
        if ("stop".equals(CacheHelper.get("HisSyncDataListPlugin"))) {
            setMsg("强制停止");           
            throw new KDException(new ErrorCode("1001","强制停止"));
        }
        
        // The row is reloaded and skipped unless still pending, because its status may have
        // changed since the batch was queried.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "rim_his_sync_data");
        if (!isContinue(obj)) {
            return;
        }
        
        // Each bill runs in its own new transaction, so one bill's save is independent of the
        // others; an exception from the service marks only that row "2".
        try (TXHandle h = TX.requiresNew()) {
            try {
                setMsg("正在处理单据" + obj.getString("expenseid"));           
                int count = InvoiceHisDataSyncService.syncExpenseInfo(null, obj.getString("clientid"),
                    obj.getString("expenseid"), null);
                
                obj.set("count", count);
                obj.set("status", status1);
            } catch (Exception e) {
                obj.set("status", status2);          
            }
            obj.set("modifydatefield", new Date());
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
     
    }
    
    /**
     * Groups the batch's serial numbers by clientId and calls the service once per client.
     */
    private void syncSerial(List<Long> idList) {
        if ("stop".equals(CacheHelper.get("HisSyncDataListPlugin"))) {
            setMsg("强制停止");
            throw new KDException(new ErrorCode("1001", "强制停止"));
        }
 
        try (TXHandle h = TX.requiresNew()) {
            DynamicObject[] dataList = BusinessDataServiceHelper.load(idList.toArray(),
                EntityMetadataCache.getDataEntityType("rim_his_sync_data"));
            java.util.Map<String, JSONArray> clientSerials = new java.util.HashMap<>(4);
            for (DynamicObject obj : dataList) {
                clientSerials.computeIfAbsent(obj.getString("clientid"), k -> new JSONArray()).add(obj.get("serialno"));
                // Rows are marked synced with count 1 before the service calls, but the save runs
                // only after every call returns, so an exception skips it and the rows remain
                // pending.
                obj.set("status", status1);
                obj.set("count", 1);
                obj.set("modifydatefield", new Date());
            }
            setMsg("正在同步发票");
            clientSerials.forEach((clietId, array) -> InvoiceHisDataSyncService.syncExpenseInfo(null, clietId,
                null, array));
            SaveServiceHelper.save(dataList);
        }
    }

    

    private boolean isContinue(DynamicObject obj) {

        return status0.equals(obj.get("status"));

    }
    
    /**
     * Selects pending rows of the given type ordered by modifydatefield, at most 300 per call.
     */
    private DynamicObjectCollection getData(String type) {
        QFilter filter1 = new QFilter("type","=",type);
        QFilter filter2 = new QFilter("status","=",status0);
        return QueryServiceHelper.query("rim_his_sync_data",
            "clientid,expenseid,serialno,id,status,type", new QFilter[]{filter1,filter2},
            "modifydatefield", 300);
    }

    private void setMsg(String msg) {  
        // The message is prefixed with the current time and cached with an expiry of 100 under a
        // fixed key, so any view of this list that calls showMsg reads it.
        CacheHelper.put("HisSyncDataListPlugin-msg", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss") + msg, 100);

    }
    
    private void showMsg(){
        // Nothing is shown once the cached message has expired or was never set.
        String msg = CacheHelper.get("HisSyncDataListPlugin-msg");
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg, 10000);
        }
        
    }
}
