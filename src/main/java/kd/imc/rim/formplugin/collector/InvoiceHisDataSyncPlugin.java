/*
 * Lists client records on two tabs and lets the user start history-sync tasks for them or move
 * them in and out of a stored config. The "tabpageap" tab fills grid "entryentity" from
 * InvoiceHisDataSyncService.queryClients(). The "tabpageap1" tab fills grid "entryentity1" from
 * "rim_his_sync_config" rows with status "0". A page-cache flag "sync" records which grid was
 * loaded last. Toolbar clicks either act at once (submit, expense) or open a Yes/No confirm whose
 * callback id routes the confirmed delete or update through confirmCallBack, which then reloads
 * the grid it changed.
 */
package kd.imc.rim.formplugin.collector;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 同步历史数据配置->发起同步任务
 */
public class InvoiceHisDataSyncPlugin extends AbstractFormPlugin implements TabSelectListener {


    /**
     * Both listeners must be registered here so that toolbar clicks reach itemClick and tab
     * switches reach tabSelected; without them neither handler fires.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        Tab detailTab = this.getView().getControl("tabap");
        detailTab.addTabSelectListener(this);
    }

    /**
     * A new form starts on the sync list, so the cache flag is "1" and the submit and update
     * buttons are shown before any tab is clicked.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadSyncList();
    }

    /**
     * Fills the second grid from stored config rows; status "0" is the value updateCallBack
     * writes, so rows added through "update" appear here.
     */
    private void loadUnSyncList() {
        // Read by the expense branch to decide which grid and clientid field to use; "0" means the
        // second grid.
        this.getPageCache().put("sync","0");
        this.getView().setVisible(Boolean.FALSE,"update","submit");
        this.getView().setVisible(Boolean.TRUE,"delete");

        //加载公有云的组织名称税号和clientid
        QFilter filter = new QFilter("status", "=", "0");
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_his_sync_config", "tax_no,company_name,clientid",
                new QFilter[]{filter});

        // Existing rows are cleared first so repeated tab switches or reloads do not append
        // duplicates.
        this.getModel().deleteEntryData("entryentity1");

        for(DynamicObject map : collect){
            int index = this.getModel().createNewEntryRow("entryentity1");
            this.getModel().setValue("tax_no1",map.get("tax_no"),index);
            this.getModel().setValue("clientid1",map.get("clientid"),index);
            this.getModel().setValue("company_name1",map.get("company_name"),index);
        }
    }

    /**
     * Fills the first grid from the client list the service returns, including an org field that
     * the second grid does not carry.
     */
    private void loadSyncList() {
        this.getPageCache().put("sync","1");
        this.getView().setVisible(Boolean.FALSE,"delete");
        this.getView().setVisible(Boolean.TRUE,"update","submit");

        //加载公有云的组织名称税号和clientid
        List<Map<String, Object>> clientList = InvoiceHisDataSyncService.queryClients();

        // As in the other loader, the grid is rebuilt from scratch on every call.
        this.getModel().deleteEntryData("entryentity");

        for(Map<String, Object> map : clientList){
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("org",map.get("org"),index);
            this.getModel().setValue("tax_no",map.get("tax_no"),index);
            this.getModel().setValue("clientid",map.get("clientid"),index);
            this.getModel().setValue("company_name",map.get("company_name"),index);
        }
    }

    /**
     * Handles four toolbar keys; every branch first requires at least one selected row in its
     * grid, and otherwise shows a tip and returns.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("submit".equals(evt.getItemKey())) {
            //发起同步任务
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要操作的记录", "InvoiceHisDataSyncPlugin_18", "imc-rim-formplugin"), 4000);
                return;
            }

            // Client ids of the selected rows, used only to narrow the query for tasks that are
            // already running.
            List<String> clientIdList = new ArrayList<>(selectRows.length);
            for (int rowId : selectRows) {
                clientIdList.add((String) this.getModel().getValue("clientid", rowId));
            }
            //存在相同clientId,并且进行中的记录时,不允许再次同步
            QFilter clientidFilter = new QFilter("clientid", "in", clientIdList);
            // Status "2" with appid "rim" is the same pair this branch writes on new logs, so a
            // client whose task was created here and is still in that state blocks a new one.
            QFilter filter = new QFilter("status", "=", "2");
            QFilter filter2 = new QFilter("appid", "=", "rim");
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_his_sync_log", "clientid",
                    new QFilter[]{clientidFilter, filter, filter2});
            Set<String> existsSet = new HashSet<>();
            for (DynamicObject object : collect) {
                existsSet.add(object.getString("clientid"));
            }
            // Counts rows skipped because their client already has a running task; the rest go
            // into saveList. For 5 selected rows of which 2 match existsSet, failCount ends at 2
            // and 3 logs are saved.
            int failCount = 0;
            List<DynamicObject> saveList = new ArrayList<>(selectRows.length);
            for (int rowId : selectRows) {
                String clientid = (String) this.getModel().getValue("clientid", rowId);
                //需要新增的记录
                String taxNo = (String) this.getModel().getValue("tax_no", rowId);
                String companyName = (String) this.getModel().getValue("company_name", rowId);
                DynamicObject org = (DynamicObject) this.getModel().getValue("org", rowId);
                Date date = (Date) this.getModel().getValue("data_start_time", rowId);

                // The org entry field is read as a DynamicObject and only its id is stored on the
                // log.
                Long orgId = org.getLong("id");
                if (existsSet.contains(clientid)) {
                    failCount++;
                    continue;
                }
                // Each new log starts with zero counters and page number and is stored with status
                // "2", the same value the duplicate check above looks for.
                DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_log");
                logObj.set("deal_times", 0);
                logObj.set("start_time", new Date());
                logObj.set("org", orgId);
                logObj.set("success", 0);
                logObj.set("page_no", 0);
                logObj.set("tax_no", taxNo);
                logObj.set("company_name", companyName);
                logObj.set("clientid", clientid);
                logObj.set("appid", "rim");
                logObj.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                String dateStr = DateUtils.format(date);
                // The data date fields are set only when a start date was entered. The range
                // covers that whole day, from DateUtils.trunc of the date to the formatted date
                // string with 23:59:59 appended and parsed back.
                if (date != null) {
                    logObj.set("data_date", DateUtils.format(date));
                    logObj.set("data_date_start", DateUtils.trunc(date));
                    logObj.set("data_date_end", DateUtils.stringToDate(dateStr + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
                }
                logObj.set("sync_type", "1");
                logObj.set("status", "2");
                saveList.add(logObj);
            }
            // Skips the save call when every selected row was rejected as already running.
            if (!saveList.isEmpty()) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }

            //唤醒定时任务
            InvoiceHisDataSyncService.start();

            // The service start call above runs even when no log was saved. The message then
            // reports both counts: with 3 saved and failCount 2, the tip says 3 were added and 2
            // are already in progress.
            if (failCount > 0) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("成功增加%1$s个同步任务,%2$s个在流程中不能重复增加", "InvoiceHisDataSyncPlugin_16", "imc-rim-formplugin")
                        , saveList.size(), failCount), 4000);
            } else {
                this.getView().showSuccessNotification(String.format(
                        ResManager.loadKDString("成功增加%1$s个同步任务", "InvoiceHisDataSyncPlugin_17", "imc-rim-formplugin")
                        , saveList.size()), 4000);
            }
        } else if ("delete".equals(evt.getItemKey())) {

            // Deletion works only on the second grid; the actual delete waits for the user's
            // answer in confirmCallBack under the id "deleteCallBack".
            EntryGrid entryGrid = this.getControl("entryentity1");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要操作的记录", "InvoiceHisDataSyncPlugin_18", "imc-rim-formplugin"), 4000);
                return;
            }

            // Custom captions for the confirm's No and Yes buttons, keyed by MessageBoxResult
            // values.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceHisDataSyncPlugin_19", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceHisDataSyncPlugin_20", "imc-rim-formplugin"));

            this.getView().showConfirm(ResManager.loadKDString("所选记录删除后将定时同步公有云数据？","InvoiceHisDataSyncPlugin_21","imc-rim-formplugin"),
                    "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("deleteCallBack"), btnNameMaps);


        } else if ("update".equals(evt.getItemKey())) {
            // Works on the first grid; the confirm text says the chosen clients will no longer be
            // synced on schedule, and saving happens in confirmCallBack under "updateCallBack".
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要操作的记录", "InvoiceHisDataSyncPlugin_18", "imc-rim-formplugin"), 4000);
                return;
            }

            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceHisDataSyncPlugin_19", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceHisDataSyncPlugin_20", "imc-rim-formplugin"));

            this.getView().showConfirm(ResManager.loadKDString("所选记录将不会定时同步公有云数据？","InvoiceHisDataSyncPlugin_22","imc-rim-formplugin"),
                    "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("updateCallBack"), btnNameMaps);



        } else if("expense".equals(evt.getItemKey())){

            // Defaults to the first grid's names and switches to the second grid's when the cache
            // flag is anything but "1", including when it was never set.
            String entry = "entryentity";
            String clientid = "clientid";
            if(!"1".equals(this.getPageCache().get("sync"))){
                entry = "entryentity1";
                clientid = "clientid1";
            }

            EntryGrid entryGrid = this.getControl(entry);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要操作的记录", "InvoiceHisDataSyncPlugin_18", "imc-rim-formplugin"), 4000);
                return;
            }

            // Only rows of the first grid have an org field, so for the second grid org stays 0.
            Long org = 0L;
            if("entryentity".equals(entry)){
                org = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org",selectRows[0]));
            }
            // Only the first selected row is used, even when several are selected.
            String clientId = (String) this.getModel().getValue(clientid,selectRows[0]);

            // Opens "rim_his_sync_bill" as a modal dialog and passes the client id and org as
            // custom params; the close callback is tagged with the same form id.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_his_sync_bill");
            showParameter.setCustomParam("clientId", clientId);
            showParameter.setCustomParam("org", org);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_his_sync_bill");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        }
    }

    /**
     * Acts only when the user chose Yes; any other answer leaves data unchanged. Rows are read
     * from the grid's selection at the moment the dialog closes, not at the moment of the click.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            if("deleteCallBack".equals(callBackId)){
                EntryGrid entryGrid = this.getControl("entryentity1");
                int[] selectRows = entryGrid.getSelectRows();

                // The clientid1 values of the selected rows pick which config rows to remove;
                // every config with one of those clientids is deleted, whatever its status, and
                // the second grid is then reloaded.
                List<String> clientids = new ArrayList<>(selectRows.length);
                for (int row : selectRows) {
                    clientids.add((String)this.getModel().getValue("clientid1", row));
                }
                DeleteServiceHelper.delete("rim_his_sync_config",new QFilter[]{ new QFilter("clientid", "in", clientids)});

                //再次加载公有云的组织名称税号和clientid
                loadUnSyncList();
            } else if("updateCallBack".equals(callBackId)){
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // One new config per selected row, filled in the same order as selectRows; the
                // user id is stored as the string from the request context.
                DynamicObject[] configs = new DynamicObject[selectRows.length];
                RequestContext req = RequestContext.get();
                int i = 0;
                for (int row : selectRows) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_config");
                    object.set("creater",req.getUserId());
                    object.set("clientid", this.getModel().getValue("clientid", row));
                    object.set("tax_no", this.getModel().getValue("tax_no", row));
                    object.set("company_name", this.getModel().getValue("company_name", row));
                    object.set("create_time",new Date());
                    // Status "0" is the filter loadUnSyncList uses, so these clients show on the
                    // second tab once saved; the first grid is reloaded afterwards.
                    object.set("status","0");
                    configs[i++] = object;
                }
                SaveServiceHelper.save(configs);

                //再次加载公有云的组织名称税号和clientid
                loadSyncList();

            }

        }
    }

    /**
     * Reloads the grid of the chosen tab each time it is selected, which also resets the cache
     * flag and the visible buttons to match that tab.
     */
    @Override
    public void tabSelected(TabSelectEvent paramTabSelectEvent) {
        String tabKey = paramTabSelectEvent.getTabKey();
        if("tabpageap".equals(tabKey)){
            loadSyncList();
        } else if("tabpageap1".equals(tabKey)) {
            loadUnSyncList();
        }
    }
}
