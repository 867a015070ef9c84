package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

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
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), APP_ID, entity, permItem);
    }
}
