// Stand-in for the Kingdee Cosmic platform: function permissions, answered from the store's grants
// (entity perm_user_perm: user, org, app, entity, permitem; a grant without org holds in every org).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private static List<Long> grantedOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum).and("permitem", "=", permItemId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_user_perm", "org", filter.toArray())) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    /** 1 when the user holds the permission item in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = grantedOrgs(userId, appId, entityNum, permItemId);
        return orgs.contains(orgId) || orgs.contains(0L) ? 1 : 0;
    }

    /** Whether the user holds any permission in the app. */
    public static boolean checkUserBizApp(Long userId, String appId) {
        return kd.bos.servicehelper.QueryServiceHelper.exists("perm_user_perm", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("user", "=", userId), new kd.bos.orm.query.QFilter("app", "=", appId)});
    }

    /** The data rule of the user on the entity: none here (null, all rows). */
    public static kd.bos.orm.query.QFilter getDataPermission(Long userId, String appId, String entityNum) {
        return null;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = grantedOrgs(userId, appId, entityNum, permItemId);
        return new HasPermOrgResult(orgs.contains(0L), orgs);
    }
}
