/*
 * Container form that, once created, opens the bill named by the entityid and pkId custom params
 * read-only inside its flexpanelap panel, and closes itself when that bill closes. getAppId picks
 * the app the bill is opened under. When the expense_app config is empty or esc, the three expense
 * bill types get the fixed codes exp or tra. Otherwise it uses the bill's own app if that app is
 * open to all users or the user holds permission, else the first qualifying publish app, and
 * finally the same fixed codes.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class ExpenseDetailPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ExpenseDetailPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        BillShowParameter billShowParameter = new BillShowParameter();
        String entityid = (String) customParams.get("entityid");
        billShowParameter.setPkId(customParams.get("pkId"));
        billShowParameter.setFormId(entityid);
        // An empty caption with InContainer shows the bill as content of this form's panel rather
        // than in a separate window; VIEW opens it read-only.
        billShowParameter.setCaption("");
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.setStatus(OperationStatus.VIEW);
        String appId = getAppId(entityid);
        logger.info("打开报销单详情{},{},{}",entityid,appId,customParams.get("pkId"));
        billShowParameter.setAppId(appId);
        billShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        // The detail action id is never checked, so any close of the embedded bill triggers
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "detail");
        billShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(billShowParameter);

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //关闭弹出框架
        getView().close();

    }
    private String getAppId(String formId){
        try {
            String apptype = RimConfigUtils.getConfig("expense_app");
            // With the config unset or esc, the three expense forms map to exp or tra without any
            // metadata or permission lookup; every other form falls through to the checks below.
            if (StringUtils.isEmpty(apptype) || "esc".equals(apptype)){
                if("er_dailyreimbursebill".equals(formId) || "er_publicreimbursebill".equals(formId)){
                    return "exp";
                }else if ("er_tripreimbursebill".equals(formId)){
                    return "tra";
                }
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            //获取当前单据或单据列表的来源appid
            AppInfo app = AppMetadataCache.getAppInfo(mainEntityType.getAppId());
            //如果是全员可用的应用插件，则无需进行权限校验
            boolean isAllUserApp = app.isAllUserApp();
            if (isAllUserApp) {
                return app.getAppId();
            }
            //判断员工是否有应用权限
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            // Permission is checked against the app's internal id, while the value returned is the
            // app id from getAppId.
            boolean isPermission = PermissionServiceHelper.checkUserBizApp(userId, app.getId());
            if (isPermission) {
                return app.getAppId();
            }else{
                //判断是否有使用应用对应的发布插件的权限
                List<String> pubApps = mainEntityType.getPermissionControlType().getPublishApps();
                if(pubApps != null && !pubApps.isEmpty()){
                    // Publish apps are tried in list order, and the first one open to all users or
                    // permitted to the user is returned. For example, [A,B] with only B permitted
                    // returns B's number.
                    for (String appId : pubApps) {
                        app = AppMetadataCache.getAppInfo(appId);
                        isAllUserApp = app.isAllUserApp();
                        if (isAllUserApp) {
                            return app.getAppId();
                        }
                        //判断员工是否有应用权限
                        isPermission = PermissionServiceHelper.checkUserBizApp(userId, appId);
                        if (isPermission) {
                            // checkUserBizApp was given the id, so the app number is looked up for
                            // the return value.
                            return AppMetadataCache.getAppNumberById(appId);
                        }
                    }
                }
            }
            // Fallback for the expense forms when no app qualified through metadata, whatever the
            // config says.
            if("er_dailyreimbursebill".equals(formId) || "er_publicreimbursebill".equals(formId)){
                return "exp";
            }else if ("er_tripreimbursebill".equals(formId)){
                return "tra";
            }
        } catch (Exception exception) {

        }
        // Other forms with no qualifying app, and any exception from the lookups, end here, so
        // setAppId receives null.
        return null;
    }
}
