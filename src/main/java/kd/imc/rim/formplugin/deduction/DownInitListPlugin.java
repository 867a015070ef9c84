/*
 * Backs a list of invoice-download configurations (rim_down_init) with toolbar actions and an
 * invoice-file import. Enable and disable clicks check a permission, then flip usestate on the
 * selected records that are not already in the target state and save them. New and delete clicks
 * only run a permission check. Uploads from the toolbar reach afterUpload, which needs exactly one
 * selected configuration and passes the file URLs with that record's userorg collection to the
 * Excel analysis service. The returned batch numbers go into the page cache before the summary
 * dialog opens, so that confirmCallBack can later read them and open the imported records.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.download.excel.UnzipAndAnalysisExcelService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * @description: 发票下载初始化配置
 */
public class DownInitListPlugin extends LicenseListPlugin implements UploadListener {

    /**
     * Toolbar item keys that itemClick compares against; the same strings are passed as the
     * permission item names.
     */
    private static final String ITEM_ENABLE = "enable";
    private static final String ITEM_DISABLE = "disable";
    /**
     * Toolbar item that afterCreateNewData hides.
     */
    private static final String toolBarExit = "tblclose";

    /**
     * Page-cache key written by afterUpload and read by confirmCallBack; its value is a
     * comma-separated batch number list, split on "," when the result list is opened.
     */
    private static final String BATCH_NO_CACHE = "batch_no_cache";

    @Override
    public void registerListener(EventObject e) {
        // Registering here lets uploads started from the toolbar reach afterUpload.
        Toolbar functionToolBarLeft = (Toolbar) getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ViewUtil.hideToolbar(this, new String[]{toolBarExit});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the four keys below are handled and any other item key is ignored; new and delete
        // get a permission check here but no further work.
        String key = evt.getItemKey();
        if (ITEM_ENABLE.equals(key)) {
            //校验权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_ENABLE, ITEM_ENABLE);
            // true asks updateUseState to enable the selected rows that are currently disabled.
            updateUseState(true);
        } else if (ITEM_DISABLE.equals(key)) {
            //校验权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DISABLE, ITEM_DISABLE);
            updateUseState(false);
        } else if ("tblnew".equals(key)) {
            //校验权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_NEW, "tblnew");
        } else if ("tbldel".equals(key)) {
            //校验权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DELETE, "tbldel");
        }
    }


    /**
     * Checks the upload permission, requires exactly one selected configuration, then analyses the
     * uploaded files and reports the result either as a tip, as a warning list or as a confirm
     * dialog.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        //导入发票文件 前提校验用户是否有权限
        PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_UPLOAD, "export");

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        // The keys are read before the emptiness check but are only used after both selection
        // checks pass.
        Object[] pks = selectCollection.getPrimaryKeyValues();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条配置", "DownInitListPlugin_23", "imc-rim-formplugin"), 2000);
            return;
        }
        // More than one selected row is rejected, because only one configuration's userorg
        // collection can go to the analysis service.
        if (pks.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条配置", "DownInitListPlugin_24", "imc-rim-formplugin"), 2000);
            return;
        }

        Object[] urls = evt.getUrls();
        if (!ObjectUtils.isEmpty(urls)) {
            //加载当前配置组织信息
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pks[0], EntityMetadataCache.getDataEntityType("rim_down_init"));
            DynamicObjectCollection userorgs = dynamicObject.getDynamicObjectCollection("userorg");
            JSONObject result = UnzipAndAnalysisExcelService.analysisExcel(urls, userorgs);
            //提示上传结果
            int total = result.getIntValue("total");
            int success = result.getIntValue("success");
            int successNum = result.getIntValue("successNum");
            String message = result.getString("message");
            String batchNos = result.getString("batchNos");
            // The batch numbers are cached whatever the outcome, and they are read only if the
            // user later picks "view details".
            getPageCache().put(BATCH_NO_CACHE, batchNos);

            // success == 0 means nothing was imported; the message is split on line separators,
            // and a single line goes to a plain tip.
            if (success == 0) {
                String[] messages = message.split(ViewUtil.LINE_SEPARATOR);
                if (messages.length == 1) {
                    getView().showTipNotification(message);
                } else {
                    getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage("");
                    // Each message line becomes its own warning entry, so a three-line message
                    // shows as three rows in the operation-result dialog.
                    for (String msg : messages) {
                        //导入发票文件错误的校验提示信息
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Warning);
                        errorInfo.setMessage(msg);
                        errorInfo.setTitle(ResManager.loadKDString("导入发票文件", "DownInitListPlugin_25", "imc-rim-formplugin"));
                        operationResult.addErrorInfo(errorInfo);
                    }
                    operationResult.setShowMessage(false);
                    operationResult.setBillCount(total);
                    // Here success is 0, so this is an empty list and the result reports no
                    // successful keys.
                    List<Object> successPkIds = new ArrayList<>(success);
                    operationResult.setSuccessPkIds(successPkIds);
                    getView().showOperationResult(operationResult,
                            ResManager.loadKDString("导入发票文件", "DownInitListPlugin_25", "imc-rim-formplugin"));
                }
            } else {
                // The Yes button is relabelled "view details"; confirmCallBack reacts only to that
                // button under the id "show_result".
                Map<Integer, String> btnNameMaps = new HashMap<>(8);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DownInitListPlugin_26", "imc-rim-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看详情", "DownInitListPlugin_27", "imc-rim-formplugin"));
                // The failed count is total minus success; for example total 10 and success 7
                // gives "10 records, 7 succeeded, 3 failed".
                getView().showConfirm(String.format(ResManager.loadKDString("共%1$s条单据，导入发票文件成功%2$s条，失败%3$s条", "DownInitListPlugin_22", "imc-rim-formplugin"), total, success, total - success), message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("show_result"), btnNameMaps);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择税局发票Excel文件", "DownInitListPlugin_28", "imc-rim-formplugin"));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes on the "show_result" dialog opens the list; any other callback id or button
        // does nothing.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("show_result".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String batchNos = getPageCache().get(BATCH_NO_CACHE);
            // When no batch numbers are cached, or the cached value is empty, no list is opened.
            if (StringUtils.isNotEmpty(batchNos)) {
                ListShowParameter showParameter = new ListShowParameter();
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                showParameter.setFormId("bos_list");
                showParameter.setBillFormId("rim_down_account_layout");
                List<QFilter> filters = Lists.newArrayList();
                // A cached value such as "B1,B2" becomes the filter batch_no in [B1, B2].
                filters.add(new QFilter("batch_no", "in", batchNos.split(",")));
                listFilterParameter.setQFilters(filters);
                // Closing the opened list calls back into this plugin with the id
                // "rim_down_account".
                showParameter.setCloseCallBack(new CloseCallBack(this, "rim_down_account"));
                showParameter.setListFilterParameter(listFilterParameter);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Sets usestate to useState on the selected records that are not already in that state, stamps
     * modifydate, saves them and refreshes the list; for example, enabling three selected rows of
     * which one is already enabled saves two.
     */
    private void updateUseState(boolean useState) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "DownInitListPlugin_29", "imc-rim-formplugin"), 2000);
            return;
        }
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // The query fetches only id and usestate, which is enough to pick which rows still need
        // the change.
        DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_init", "id,usestate", new QFilter[]{filte});
        Iterator<DynamicObject> iterator = initCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            boolean usestate = dynamicObject.getBoolean("usestate");
            if (useState) {
                if (usestate) {
                    // Rows already in the target state are removed through the iterator, which
                    // avoids the concurrent-modification failure a direct collection removal would
                    // cause during iteration.
                    iterator.remove();
                }
            } else {
                if (!usestate) {
                    iterator.remove();
                }
            }
        }

        // When every selected row is already in the target state, the tip asks for rows in the
        // opposite state and nothing is saved.
        if (CollectionUtils.isEmpty(initCollection)) {
            if (useState) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择已禁用的数据", "DownInitListPlugin_30", "imc-rim-formplugin"), 2000);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择已启用的数据", "DownInitListPlugin_31", "imc-rim-formplugin"), 2000);
            }
            return;
        }
        Object[] idList = initCollection.stream().map(s -> s.get("id")).toArray();
        // The query rows hold only two fields, so the remaining records are loaded in full before
        // they are modified and saved.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList, EntityMetadataCache.getDataEntityType("rim_down_init"));
        for (DynamicObject object : dynamicObjects) {
            object.set("usestate", useState);
            object.set("modifydate", new Date());
        }
        SaveServiceHelper.save(dynamicObjects);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "DownInitListPlugin_32", "imc-rim-formplugin"));
        // Refreshing makes the list show the new state of the saved records.
        billList.refresh();
    }
}
