/*
 * Wraps the platform permission service for the rim app. It lists the organizations where the
 * current user holds a permission item, and it checks one item on one organization, either
 * returning a boolean or throwing a business exception. Page checks take the permission entity
 * from the view, using its entity id when there is one and its form id otherwise.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * 收票云功能权限
 */
public class PermissionUtils {

    private static final String APP_ID = "rim";

    private PermissionUtils() {
    }

    /**
     * 当前用户在收票云某表单的某权限项上有权的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entity, String permItem) {
        // The user id from the request context is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), APP_ID, entity, permItem);
    }

    /**
     * 当前用户在收票云发票上有查询权的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // Uses the fixed rim_invoice entity and a fixed permission item id.
        return getAllPermOrgs(view, "rim_invoice", "47150e89000000ac");
    }

    /** 页面权限控制的实体：单据的实体，无时为表单 */
    public static String getEntityIdByView(IFormView view) {
        return view.getEntityId() != null ? view.getEntityId() : view.getFormId();
    }

    /**
     * 用户在组织上是否有页面（表单）的权限项
     */
    public static boolean checkPermission(String userId, long orgId, IFormView view, String permItemId) {
        String entity = view.getEntityId() != null ? view.getEntityId() : view.getFormId();
        // The service returns a number, and only a result above zero counts as permitted.
        return PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, APP_ID, entity, permItemId) > 0;
    }

    /**
     * 校验当前用户在页面组织上的权限项，无权时抛出异常
     */
    public static void checkPermission(AbstractFormPlugin plugin, RimPermItemEnum item, String operate) {
        RequestContext context = RequestContext.get();
        String entity = plugin.getView().getEntityId() != null ? plugin.getView().getEntityId() : plugin.getView().getFormId();
        // The organization checked is the current org of the request context. The operate text
        // only fills the error message.
        if (PermissionServiceHelper.checkPermission(Long.parseLong(context.getUserId()), context.getOrgId(), APP_ID, entity, item.getId()) <= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有%s的权限", "PermissionUtils_0", "imc-rim-common"), operate));
        }
    }
}
