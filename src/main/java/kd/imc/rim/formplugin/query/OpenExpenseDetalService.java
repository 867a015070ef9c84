/*
 * Routes the data returned by a closed child form to one of four actions on the calling list
 * plugin: refresh the "billlistap" list, save an entered-value expense through
 * ExpenseRelationService, reopen the entered-value dialog, or open a generic detail tab. The page
 * cache entry "expense_serialno" supplies the serial number that both the save path and the dialog
 * path use. The detail tab registers a close callback whose action id is the given type.
 */
package kd.imc.rim.formplugin.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 打开详情的统一入口
 *
 */
public class OpenExpenseDetalService {

    /**
     * The order of the checks decides the outcome: a refresh request wins over everything, and a
     * result from "rim_add_expense" is saved before any expense-type field is read. A null
     * returnData does nothing.
     */
    public static void showExpenseDetail(AbstractFormPlugin plugin, Map<String, Object> returnData, String type){
        if (returnData != null) {
            if ("1".equals(returnData.get("updateBillList"))){
                BillList billlist = plugin.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
                return;
            }
            if("rim_add_expense".equals(returnData.get("form_id"))){
                updateEnterExpense(plugin, returnData);
                return;
            }
            // The generic detail path uses "reimbursingId", while the entered-value path below
            // reads the separate "expenseId" key.
            String expenseid = (String) returnData.get("reimbursingId");
            String entityid = (String) returnData.get("entityid");
            String expenseType = (String) returnData.get("expenseType");
            String resource = (String) returnData.get("resource");
            //入账价值单
            if (ExpenseConstant.isEnterExpense(expenseType,resource)){
                String serialNo = plugin.getPageCache().get("expense_serialno");
                // The cached serial number takes precedence, and the "serials" value from
                // returnData is used only when the cache holds none.
                serialNo = Optional.ofNullable(serialNo).orElseGet(() -> (String)returnData.get("serials"));
                String expenseId = (String)returnData.get("expenseId");
                showEnterExpenseDetail(plugin, expenseId, serialNo, type);
                return;
            }
            //显示详情的单据
            showDetail(plugin, expenseid, entityid, type);
        }
    }

    private static void updateEnterExpense(AbstractFormPlugin plugin, Map<String, Object> returnData){
        if (returnData == null) return;
        // serialNo is null when the page cache has no "expense_serialno" entry, and it is passed
        // on unchanged.
        String serialNo = plugin.getPageCache().get("expense_serialno");
        try {
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            expenseRelationService.updateEnterExpense(returnData, serialNo);
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        } catch (MsgException e) {
            plugin.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("操作失败:%1$s","ExpenseDetailHyperLinkService_11", "imc-rim-formplugin"), e.getMessage()));
        }
    }

    /**
     * 显示入账价值详情
     */
    public static void showEnterExpenseDetail(AbstractFormPlugin plugin, String expenseId, String serialNo, String type){
        // The keys "expenseId" and "serials" match the ones showExpenseDetail reads from
        // returnData.
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("expenseId",expenseId);
        customParams.put("serials", serialNo);
        ViewUtil.openDialog(plugin, ResManager.loadKDString("查看报销单信息","ExpenseDetailHyperLinkService_10", "imc-rim-formplugin"), customParams, "rim_add_expense", type);
    }

    /**
     * 打开详情表单
     */
    public static void showDetail(AbstractFormPlugin plugin, String expenseid, String entityid, String type) {
        // The id arrives as a string, so for example "0" gives a pkId of 0, which fails the check
        // below and shows a two-second tip.
        Long pkId = BigDecimalUtil.transDecimal(expenseid).longValue();
        if (pkId < 1 || StringUtils.isEmpty(entityid)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("没有报销单详情", "ExpenseDetailHyperLinkService_8",
                            "imc-rim-formplugin"), 2000);
            return;
        }
        QFilter filter = new QFilter("id", "=", pkId);
        // Only the id field is queried, which makes this a pure existence check, so a missing
        // record produces a tip with the raw id instead of opening an empty form.
        DynamicObject obj = QueryServiceHelper.queryOne(entityid, "id", new QFilter[]{filter});
        if (obj == null) {
            plugin.getView().showTipNotification(String.format(
                    ResManager.loadKDString("id:%1$s单据不存在", "ExpenseDetailHyperLinkService_6",
                            "imc-rim-formplugin"), expenseid), 2000);
            return;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);

        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>( 8 );
        customParams.put("entityid",entityid);
        customParams.put("pkId", pkId);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_expense_detail");
        // Without a display name on the entity, the detail form keeps its own default caption.
        if (mainEntityType.getDisplayName() != null) {
            showParameter.setCaption(mainEntityType.getDisplayName().getLocaleValue());
        }

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The close callback's action id is type, which lets the calling plugin tell which opener
        // the returned data belongs to.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
